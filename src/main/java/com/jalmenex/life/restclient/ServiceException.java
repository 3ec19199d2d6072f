package com.jalmenex.life.restclient;

/**
 * An exception indicating an error while processing a REST request, carrying the type of the
 * underlying error.
 */
public class ServiceException extends RuntimeException {
  private static final long serialVersionUID = 3426280724240999857L;

  /**
   * The type used when no cause is known.
   */
  public static final String UNKNOWN = "Unknown";

  /**
   * The type of the underlying exception.
   */
  private final String type;

  public ServiceException() {
    this("", "");
  }

  public ServiceException(String type, String message) {
    super(message);
    this.type = type;
  }

  public ServiceException(Throwable cause) {
    super(cause == null ? "" : cause.getLocalizedMessage(), cause);
    type = errorType(cause);
  }

  public ServiceException(String message, Throwable cause) {
    this(errorType(cause), message, cause);
  }

  public ServiceException(String type, String message, Throwable cause) {
    super(message, cause);
    this.type = type;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    return getType() + ": " + getLocalizedMessage();
  }

  private static String errorType(Throwable t) {
    return t == null ? UNKNOWN : t.getClass().getName();
  }

}

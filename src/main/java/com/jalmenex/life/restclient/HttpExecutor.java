package com.jalmenex.life.restclient;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executor for HTTP requests.
 */
public interface HttpExecutor {

  /** The default timeout for {@link #setConnectionTimeout(int)} in milliseconds. */
  public static final int DEFAULT_CONNECTION_TIMEOUT = 60 * 1000;

  /**
   * Set the timeouts for making connections to the servers and reading from the servers.
   * The default value is {@link #DEFAULT_CONNECTION_TIMEOUT} milliseconds.
   *
   * @param connectionTimeout the connection timeout in milliseconds.
   */
  void setConnectionTimeout(int connectionTimeout);

  /**
   * Returns <code>true</code> if this executor allows multiple concurrent HTTP requests.
   * @return <code>true</code> if this executor allows multiple concurrent HTTP requests.
   */
  boolean supportsConcurrentRequests();

  /**
   * Returns the version to be reported from this implementation.
   * @return the version string.
   */
  String getVersion();

  /**
   * Define that the certificate used by the specified server must match the specified certificate.
   * 
   * @param server the target domain to pin certificates for.
   * @param certificate the certificate to allow for this domain.
   */
  void pinCertificate(
      @Nonnull String server,
      @Nonnull byte[] certificate);

  /**
   * Define that the certificate used by the specified server must match the specified certificates.
   * 
   * @param server the target domain to pin certificates for.
   * @param certificates the collection of certificates to allow for this domain (let's say the chain).
   */
  void pinCertificate(
      @Nonnull String server,
      @Nonnull Collection<byte[]> certificates);

  void setAuthorization(String server, String authorization);

  /**
   * Sends a GET request to the specified target URL.
   * 
   * @param url the target URL.
   * @param headers optional header fields to add to the request.
   * @return the result received from the server.
   * @throws IOException
   */
  @Nonnull
  HttpResult get(@Nonnull String url, @Nullable Map<String, String> headers) throws IOException;

  /**
   * Sends a POST request to the specified target URL.
   * @param url the target URL.
   * @param content optional content to send to the server.
   * @param contentType the mime-type for the content or<code>null</code> if <code>content</code>
   *        is <code>null</code> as well.
   * @param headers optional header fields to add to the request.
   * @return the result received from the server.
   * @throws IOException
   */
  @Nonnull
  HttpResult post(
      @Nonnull String url,
      @Nullable byte[] content,
      @Nullable String contentType,
      @Nullable Map<String, String> headers)
          throws IOException;

  /**
   * Call this when the object is not needed any longer to allow for any resources being released.
   */
  void shutdown();

}

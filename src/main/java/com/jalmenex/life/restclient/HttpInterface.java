package com.jalmenex.life.restclient;

import java.net.ConnectException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Boilerplate class encapsulating common HTTP functionality.
 */
public abstract class HttpInterface {
  private static final Logger LOG = LoggerFactory.getLogger(HttpInterface.class);

  @FunctionalInterface
  protected static interface RepeatableCall {
    public Object exec() throws RetryAttemptExpected, Throwable;
  }

  static protected class RetryAttemptExpected extends Exception {
    static final long serialVersionUID = 338751699314229948L;

    public RetryAttemptExpected() {}
  }

  /**
   * The name of the authorization lock.
   */
  public final static String AUTH_LOCKNAME = "OAuth";

  /**
   * The header to send with the request identifying this user.
   */
  public final static String IDENTITY_HEADER = "CGM-Identity";

  /**
   * The optional header to set for requesting the server to require credentials via http 401.
   */
  public final static String AUTH_REQUIRED_HEADER = "CGM-Auth-Required";

  /**
   * The max delay between repeated requests in case of server-side slow down (milliseconds).
   */
  protected static final long MAX_SERVER_REQUEST_DELAY = TimeUnit.SECONDS.toMillis(10);

  /**
   * Header communicating the amount of back off suggested by the server in milliseconds.
   */
  public static final String BACKPRESSURE_REQUEST_DELAY_HEADER = "X-Request-Delay";

  /**
   * Returned by the server as a confirmation, that client slowed down the requests based on the
   * value communicated in the {@value #BACKPRESSURE_REQUEST_DELAY_HEADER} header.
   */
  public static final String BACKPRESSURE_REQUEST_DELAYED_HEADER = "X-Request-Delayed";

  /**
   * Client can set this header to allow server to hard-throttle (e.g. with http status code 503)
   * all or part the traffic.
   */
  public static final String BACKPRESSURE_HARD_ALLOWED_HEADER = "X-Allow-Hard-Backpressure";

  private BackoffStrategy retryBackoffStrategy =
      ExponentialBackoff.builder().jitter(0.4).build();

  private RetryStrategy shouldRetryStrategy =
      (attempt, totalWaitDuration) -> true;

  protected final Object callWithRetry(RepeatableCall cmd) throws Throwable {
    int attempt = 0;
    long time = System.currentTimeMillis();

    for ( ;; ) {
      try {
        return cmd.exec();
      } catch (RetryAttemptExpected e) {
        attempt++;
        long totalWaitDuration = System.currentTimeMillis() - time;
        if (!getShouldRetryStrategy().shouldRetry(attempt, totalWaitDuration)) {
          throw signalAbortException(attempt, totalWaitDuration);
        }
      }
      sleepBeforeRetry(attempt);
    }
  }

  /**
   * Create an exception in case of an abort during a retry operation.
   *
   * @param attempts the no. of attempts used.
   * @param totalWaitDuration the total time used in milliseconds.
   * @return the exception to throw.
   */
  protected Exception signalAbortException(int attempts, long totalWaitDuration) {
    return new ConnectException("Service not reachable (" + attempts + " attempts; "
        + (totalWaitDuration / 1000) + " seconds waited). Status 503");
  }

  /**
   * Sets the strategy to use for backing off on failing requests to the server (only applies to
   * errors where retries make sense, e.g. {@value java.net.HttpURLConnection#HTTP_UNAVAILABLE}). The
   * default backoff strategy is an {@link ExponentialBackoff} with jitter set to 0.4, e.g. random
   * delays between 60% and 100% of the computed backoff duration.
   * 
   * @param backoffByAttempt the backoff strategy.
   */
  public void setRetryBackoffStrategy(BackoffStrategy backoffByAttempt) {
    Objects.requireNonNull(backoffByAttempt);
    this.retryBackoffStrategy = backoffByAttempt;
  }

  public BackoffStrategy getRetryBackoffStrategy() {
    return retryBackoffStrategy;
  }

  /**
   * Sets a strategy to decide if a retry makes sense for arbitrary reasons or not. For
   * convenience, you can pass a lambda of {@link RetryStrategy#shouldRetry(int, long)}. For
   * example, if you want to stop retrying after 30 minutes, this is how you would restrict
   * retrying:<br/>
   * <code>yourClient.setShouldRetryStrategy((attempt, totalDuration) -> totalDuration < TimeUnit.MINUTES.toMillis(30))</code>
   * 
   * @param shouldRetryStrategy the callback doing the decision.
   */
  public void setShouldRetryStrategy(RetryStrategy shouldRetryStrategy) {
    Objects.requireNonNull(shouldRetryStrategy);
    this.shouldRetryStrategy = shouldRetryStrategy;
  }

  public RetryStrategy getShouldRetryStrategy() {
    return shouldRetryStrategy;
  }

  private void sleepBeforeRetry(int attempt) {
    long sleepAmount = getRetryBackoffStrategy().computeBackoff(attempt);
    LOG.debug("Last executed call hit an overloaded server (HTTP Status 503), attempt {}; "
        + "waiting for {}ms...", attempt, sleepAmount);
    try {
      Thread.sleep(sleepAmount);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ServiceException(e);
    }
  }
}

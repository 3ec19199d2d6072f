package com.jalmenex.life.restclient;

/**
 * Interface for defining a backoff strategy to use in case the server sends repeated retries.
 * This will be applied in libs using error code 503 {@link java.net.HttpURLConnection#HTTP_UNAVAILABLE}
 */
public interface BackoffStrategy {

  /**
   * This method computes the backoff time in milliseconds for a given number of attempts.
   * @param attempt the number of unsuccessful attempts up to now, starting with 1.
   * @return the backoff time in milliseconds.
   */
  long computeBackoff(int attempt);

}

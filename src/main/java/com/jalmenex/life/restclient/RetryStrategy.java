package com.jalmenex.life.restclient;

/**
 * This provides the possibility to specify the details when retrying a certain action should be
 * aborted.
 * 
 * @see HttpInterface#setShouldRetryStrategy
 */
public interface RetryStrategy {

  /**
   * Decides whether a retry should happen or not. This can describe more complicated behaviour
   * like "only retry for 30 minutes and after that only 5 times".
   * 
   * @param attemptAmount the amount of attempts at the time of calling.
   * @param totalRetryDuration the total duration from calling the service till now, including
   *        waiting after each failed attempt.
   * @return <code>true</code> for allowing the retry.
   */
  boolean shouldRetry(int attemptAmount, long totalRetryDuration);

}

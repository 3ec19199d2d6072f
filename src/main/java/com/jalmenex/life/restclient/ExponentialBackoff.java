package com.jalmenex.life.restclient;

import java.util.concurrent.TimeUnit;

/**
 * Default implementation of a {@link BackoffStrategy}. The computed backoff duration is bounded
 * between <code>minDuration</code> and <code>maxDuration</code>. It follows the common recipe of
 * exponential backoff in that the increase of the delay is exponential in the number of attempts.
 * The base of the exponential growth is controlled by <code>exponentBase</code> and defaults to
 * 1.5.<br/>
 * By default, <code>jitterFraction</code> is 0.0, meaning there is no jitter added. Set it to e.g.
 * 0.3 to get the backoff duration modified by a random number that is up to 30% of the computed
 * backoff duration in question.
 */
public class ExponentialBackoff implements BackoffStrategy {
  private final long minDuration;
  private final double exponentBase;
  private final long durationFactor;
  private final long maxDuration;
  private final double jitterFraction;

  /**
   * Creates a new backoff strategy with the given parameters. Use {@link #builder()} if you
   * want to get default values for the parameters.
   * @param minDuration the minimum duration to return.
   * @param exponentBase this controls the exponential growth and has a default value of 1.5.
   * @param durationFactor the factor used in the computation is needed to get a lower or higher
   *                       number for the same number of attempts.
   * @param maxDuration the maximum backoff time to be returned.
   * @param jitterFraction the fraction of the computed backoff time added as jitter. As an example,
   *                       backoff of 1 second with a jitter fraction of 0.4 will return
   *                       ranges between 0.6 second and 1.0 second.
   */
  public ExponentialBackoff(
      long minDuration,
      double exponentBase,
      long durationFactor,
      long maxDuration,
      double jitterFraction) {
    if (minDuration < 0) {
      throw new IllegalArgumentException("minDuration must be >= 0");
    }
    if (exponentBase <= 0.0) {
      throw new IllegalArgumentException("exponentBase must be > 0");
    }

    if (maxDuration < minDuration) {
      throw new IllegalArgumentException("maxDuration must be > minDuration");
    }
    
    if (jitterFraction < 0.0 || jitterFraction > 1.0) {
      throw new IllegalArgumentException("jitterFraction must be in [0.0,1.0]");
    }

    this.minDuration = minDuration;
    this.exponentBase = exponentBase;
    this.durationFactor = durationFactor;
    this.maxDuration = maxDuration;
    this.jitterFraction = jitterFraction;
  }

  @Override
  public long computeBackoff(int attempt) {
    double exponentialGrowth =
        Math.min(durationFactor * Math.pow(exponentBase, attempt - 1), Integer.MAX_VALUE);
    // Note the '- durationFactor' term, it sets 1 as the first attempt
    long sleep = (long) (minDuration - durationFactor + exponentialGrowth);

    if (jitterFraction > 0.0) {
      final long random = (long) (jitterFraction * sleep);
      final long base = sleep - random;
      sleep = (long) (base + Math.random() * random);
    }

    return Math.min(sleep, maxDuration);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private long minDuration;
    private double exponentBase;
    private long durationFactor;
    private long maxDuration;
    private double jitterFraction;

    private Builder() {
      minDuration = TimeUnit.SECONDS.toMillis(5);
      exponentBase = 1.5;
      durationFactor = TimeUnit.MILLISECONDS.toMillis(500);
      maxDuration = TimeUnit.MINUTES.toMillis(2);
      jitterFraction = 0.0;
    }

    public Builder minDuration(long minDuration) {
      this.minDuration = minDuration;
      return this;
    }

    public Builder exponentBase(double exponentBase) {
      this.exponentBase = exponentBase;
      return this;
    }

    public Builder durationFactor(long durationFactor) {
      this.durationFactor = durationFactor;
      return this;
    }

    public Builder maxDuration(long maxDuration) {
      this.maxDuration = maxDuration;
      return this;
    }

    /**
     * Set the jitter fraction. A fraction of 0.5 will cause computed backoff times to be scaled
     * randomly between 50% and 100% of what would be returned if no jitter were used at all
     * (including <code>minDuration</code>).
     * 
     * @param jitterFraction A value between 0.0 and 1.0
     * @return this builder.
     */
    public Builder jitter(double jitterFraction) {
      this.jitterFraction = jitterFraction;
      return this;
    }

    public ExponentialBackoff build() {
      return new ExponentialBackoff(minDuration, exponentBase, durationFactor, maxDuration,
          jitterFraction);
    }
  }
}

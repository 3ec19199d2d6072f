package com.jalmenex.life.restclient;

/**
 * Flags to specify additional prereqs for HTTP requests.
 */
public enum RequestFlag {
  /**
   * Tell server that its allowed to hard throttle client requests (e.g. http 503 ...)
   */
  ALLOW_HARD_BACKPRESSURE
}

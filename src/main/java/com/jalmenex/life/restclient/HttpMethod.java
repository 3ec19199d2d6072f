package com.jalmenex.life.restclient;

/**
 * Identifies the method used for getting the request to the server.
 */
public enum HttpMethod {

  /**
   * A GET request.
   */
  GET,

  /**
   * A POST request.
   */
  POST;

}

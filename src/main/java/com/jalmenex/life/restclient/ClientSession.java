package com.jalmenex.life.restclient;

/**
 * The session identity that the client sends to the server and keeps from its answers.
 */
public class ClientSession {

  private String sessionId;

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

}

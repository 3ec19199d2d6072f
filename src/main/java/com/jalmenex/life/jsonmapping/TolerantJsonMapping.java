package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.databind.DeserializationFeature;

/**
 * A {@link JsonMapping} that reads the server's answers tolerantly: properties that the Java
 * type lacks are ignored instead of failing.
 */
public class TolerantJsonMapping extends JsonMapping {
  private static final long serialVersionUID = 1L;

  public TolerantJsonMapping() {
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

}

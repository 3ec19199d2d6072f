package com.jalmenex.life.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Runs against the packaged jar, where Maven has put pom.properties. */
class VersionIT {

  @Test
  void reportsTheProjectVersion() {
    String version = System.getProperty("project.version");
    assertEquals(version, new RestClient().getVersion());
    assertEquals(version, new UrlConnectionExecutor().getVersion());
  }
}

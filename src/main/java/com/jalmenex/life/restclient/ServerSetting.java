package com.jalmenex.life.restclient;

import java.util.regex.Pattern;

/**
 * Wrapper for {@link AbstractHttpExecutor} implementations to allow for server specific settings.
 * 
 * @param <T> the type of the settings.
 */
public class ServerSetting<T> {

  private final Pattern pattern;
  private final T setting;

  public ServerSetting(Pattern pattern, T setting) {
    this.pattern = pattern;
    this.setting = setting;
  }

  public Pattern getPattern() {
    return pattern;
  }

  public T getSetting() {
    return setting;
  }

}

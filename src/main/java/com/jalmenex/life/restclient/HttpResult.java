/*
 * Gives one HTTP response's status, headers and body, and extends Closeable so callers can release
 * the body stream or connection when done; close declares no IOException.
 */
package com.jalmenex.life.restclient;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The wrapper for the HTTP response code, headers and content.
 */
public interface HttpResult extends Closeable {

  int getStatus() throws IOException;

  @Nullable
  InputStream getContent() throws IOException;

  @Nullable
  String getContentAsString() throws IOException;

  long getContentLength();

  @Nullable
  String getHeader(@Nonnull String name);

  @Nonnull
  Map<String, List<String>> getHeaders();

  @Override
  void close();

}

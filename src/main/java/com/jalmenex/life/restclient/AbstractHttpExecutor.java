/*
 * Stores per-server settings under normalized host, port and path strings together with compiled
 * wildcard patterns, and picks the most specific one for a request URI. setAuthorization
 * normalizes the server with normalizeUrl, compiles it with parseWildcardUrl and puts both into
 * authorizationHeaders, which subclasses look up with getBestSetting when building a request. read
 * turns a response stream into a string.
 */
package com.jalmenex.life.restclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of HttpExecutor offering some common utility functions.
 */
public abstract class AbstractHttpExecutor implements HttpExecutor {

  /**
   * Group 4 is the host (a bracketed IPv6 literal or text up to the first '/' or ':'), group 7 is
   * the port with its colon and group 8 is the path; the optional scheme is dropped.
   */
  private static final Pattern URL_PATTERN =
      Pattern.compile("^((http(s?))://)?((\\[[^]]+\\])|([^\\[][^/:]*))(\\:[^/]+)?(/.*)?");

  /**
   * Keyed by the normalized server string, so setting the same server again replaces its entry.
   */
  protected Map<String, ServerSetting<String>> authorizationHeaders =
      new ConcurrentHashMap<>();

  @Override
  public void pinCertificate(@Nonnull String server, @Nonnull byte[] certificate) {
    pinCertificate(server, Collections.singleton(certificate));
  }

  @Override
  public void setAuthorization(@Nonnull String server, @Nullable String authorization) {
    if (server == null) {
      throw new IllegalArgumentException("Missing server name");
    }

    server = normalizeUrl(server, true, true);

    if ((authorization == null) || authorization.isEmpty()) {
      authorizationHeaders.remove(server);
    } else {
      Pattern pattern = parseWildcardUrl(server);
      authorizationHeaders.put(server, new ServerSetting<String>(pattern, authorization));
    }
  }

  @Nonnull
  protected static String normalizeUrl(
      @Nonnull String url, boolean keepPort, boolean keepPath) {

    url = url.toLowerCase();

    StringBuilder urlBuilder = new StringBuilder();
    Matcher urlMatcher = URL_PATTERN.matcher(url);
    urlMatcher.matches();

    urlBuilder.append(urlMatcher.group(4));

    if (keepPort && (urlMatcher.group(7) != null)) {
      urlBuilder.append(urlMatcher.group(7));
    }

    if (keepPath && (urlMatcher.group(8) != null)) {
      urlBuilder.append(urlMatcher.group(8));
    }

    return urlBuilder.toString();
  }

  @Nonnull
  protected static Pattern parseWildcardUrl(@Nonnull String s) {
    // Example: "*.example.com" becomes ^(.*)\Q.example.com\E(.*)$, where the trailing group also
    // accepts any port or path after the given text.
    String regexp = s
        // Quote everything except '*'
        .replaceAll("[^*]+", "\\\\Q$0\\\\E")
        // Replace wildcards with expressions
        .replaceAll("\\*+", "(.*)");
    return Pattern.compile("^" + regexp + "(.*)$");
  }

  /**
   * Adds up the lengths of all capture groups, which is the text taken by wildcards and the
   * trailing (.*); -1 means no match. Example: the pattern for "*.example.com" on
   * "api.example.com:443" gives 3 for "api" plus 4 for ":443", so 7.
   */
  protected static int match(
      @Nonnull Pattern pattern,
      @Nonnull String s) {
    Matcher matcher = pattern.matcher(s);
    if (matcher.matches()) {
      int n = 0;
      for (int i=0; i<matcher.groupCount(); i++) {
        n += matcher.group(i+1).length();
      }
      return n;
    } else {
      return -1;
    }
  }

  protected static <T> T getBestSetting(
      URI uri,
      Map<String, ServerSetting<T>> settings,
      T defaultValue) {

    T result = defaultValue;
    int wildcardCount = Integer.MAX_VALUE;
    String server = uri.getHost().toLowerCase();
    int port = uri.getPort();
    // Fills in the scheme's port so that entries stored with ":443" or ":80" also match URLs that
    // omit it.
    if ((port < 0) && "https".equalsIgnoreCase(uri.getScheme())) {
      port = 443;
    }
    if ((port < 0) && "http".equalsIgnoreCase(uri.getScheme())) {
      port = 80;
    }
    String path = uri.getPath();
    final String[] variants;
    if ((path != null) && !path.isEmpty()) {
      variants = new String[] {
          server + ":" + port + path,
          server + path,
          server + ":" + port,
          server
      };
    } else {
      variants = new String[] {
          server + ":" + port,
          server
      };
    }

    for (ServerSetting<T> entry : settings.values()) {
      int c = -1;
      for (int i=0; (i<variants.length) && (c<0); i++) {
        // Variants run from most to least specific, and each entry stops at its first matching
        // variant. Score is matched length times the variant count plus the variant index, so less
        // wildcard text wins and ties go to the earlier variant. A miss gives -count + i, which
        // stays negative and keeps the loop going. Example with path "/v1": "api.example.com:443"
        // scores 3*4+0=12 and beats "api.example.com" at 7*4+0=28.
        c = match(entry.getPattern(), variants[i]) * variants.length + i;
      }

      // Strict < keeps the first entry met in map iteration on equal scores; defaultValue is
      // returned when nothing matches.
      if ((c >= 0) && (c < wildcardCount)) {
        wildcardCount = c;
        result = entry.getSetting();
      }
    }

    return result;
  }

  protected static String read(@Nullable InputStream in, @Nullable String encoding)
      throws IOException {
    // The stream is read to its end in 4096-char chunks and is left open.
    if (in == null) {
      return null;
    }

    if (encoding == null) {
      encoding = "UTF-8";
    }

    Reader r = new InputStreamReader(in, Charset.forName(encoding));
    StringWriter w = new StringWriter();

    char[] buffer = new char[4096];
    int charsRead;
    while ((charsRead = r.read(buffer)) >= 0) {
      w.write(buffer, 0, charsRead);
    }

    return w.toString();
  }

}

/*
 * Sends GET and POST requests over HttpURLConnection, opening one connection per call. For each
 * request the URL is parsed, then openConnection chooses the trust setup for HTTPS and sets both
 * timeouts. That setup is accept-all when verifySSL is false; otherwise it is the best pinned
 * trust manager from getBestSetting, or the DynamicTrustManager default. configureHeaders adds the
 * inherited per-server Authorization value, the caller's headers and stored cookies. createResult
 * then records response cookies and wraps the connection in an HttpResult that reads lazily. The
 * cookie manager and the pinned-certificate map are shared by all requests.
 */
package com.jalmenex.life.restclient;

import com.jalmenex.life.ssl.AbstractTrustManager;
import com.jalmenex.life.ssl.AcceptAllTrustManager;
import com.jalmenex.life.ssl.DynamicTrustManager;
import com.jalmenex.life.ssl.PinningTrustManager;
import com.jalmenex.life.versioning.Maven;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

/**
 * A very basic implementation of the {@link HttpExecutor} interface using
 * {@link HttpURLConnection}.<br/>
 * If required, an arbitrary server certificate's trust chain can be (pinned)
 * validated individually.
 * 
 * @see HttpURLConnection
 */
public class UrlConnectionExecutor extends AbstractHttpExecutor {

  /**
   * Accepts every cookie, reading from and writing to the store given to the constructor, or a new
   * DefaultCookieStore.
   */
  private final CookieManager cookieManager;

  /**
   * Used as both connect and read timeout; a value of 0 makes every request fail in
   * configureHeaders.
   */
  private int connectionTimeout = HttpExecutor.DEFAULT_CONNECTION_TIMEOUT;

  private final boolean verifySSL;
  private final AbstractTrustManager defaultTrustManager;
  private final AbstractTrustManager acceptAllTrustManager;
  /**
   * Keyed by normalized host and port, without path.
   */
  private final Map<String, ServerSetting<AbstractTrustManager>> pinnedContexts;

  /**
   * When null, connections are opened with URL.openConnection() and no explicit proxy.
   */
  private Proxy proxy;

  public UrlConnectionExecutor() {
    this(true, null);
  }

  public UrlConnectionExecutor(boolean verifySSL) {
    this(verifySSL, null);
  }

  public UrlConnectionExecutor(CookieStore cookieStore) {
    this(true, cookieStore);
  }

  public UrlConnectionExecutor(boolean verifySSL, CookieStore cookieStore) {

    if (cookieStore == null) {
      cookieStore = new DefaultCookieStore();
    }

    cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);

    this.verifySSL = verifySSL;
    acceptAllTrustManager = new AcceptAllTrustManager();
    defaultTrustManager = new DynamicTrustManager();
    pinnedContexts = new ConcurrentHashMap<String, ServerSetting<AbstractTrustManager>>();
  }

  public void setProxy(Proxy proxy) {
    this.proxy = proxy;
  }

  /**
   * Applies to connections opened afterwards; a negative value makes
   * HttpURLConnection.setConnectTimeout throw IllegalArgumentException.
   */
  @Override
  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  @Override
  public boolean supportsConcurrentRequests() {
    return true;
  }

  @Override
  public void pinCertificate(@Nonnull String server, @Nonnull Collection<byte[]> certificates) {
    if ((server == null) || server.isEmpty()) {
      throw new IllegalArgumentException("Missing server name");
    }
    if ((certificates == null) || certificates.isEmpty()) {
      throw new IllegalArgumentException("Missing certificates");
    }

    server = normalizeUrl(server, true, false);
    Pattern pattern = parseWildcardUrl(server);

    PinningTrustManager trustManager =
        new PinningTrustManager(server, defaultTrustManager, certificates);

    pinnedContexts.put(server, new ServerSetting<AbstractTrustManager>(pattern, trustManager));
  }

  @Override
  public String getVersion() {
    return Maven.getVersion("com.jalmenex.life", "cgm-life-restclient-core");
  }

  public CookieStore getCookieStore() {
    return cookieManager.getCookieStore();
  }

  /**
   * Subclasses may override this; a URL whose connection is not an HttpURLConnection fails the
   * cast with ClassCastException.
   */
  protected HttpURLConnection createConnection(URL url) throws IOException {
    return (HttpURLConnection) ((proxy == null) ? url.openConnection() : url.openConnection(proxy));
  }

  protected HttpURLConnection openConnection(String urlString) throws IOException {
    URL url = new URL(urlString);
    HttpURLConnection connection = createConnection(url);

    // Only HTTPS connections get a trust manager; plain HTTP skips this block.
    if (connection instanceof HttpsURLConnection) {
      if (!verifySSL) {
        acceptAllTrustManager.configure(connection);
      } else {
        try {
          URI uri = url.toURI();

          // Servers with no matching pin use defaultTrustManager.
          AbstractTrustManager trustManager =
              getBestSetting(uri, pinnedContexts, defaultTrustManager);
          trustManager.configure(connection);
        } catch (URISyntaxException exn) {
          throw new IOException("Unable to parse URL: " + exn.getLocalizedMessage());
        }
      }
    }

    connection.setConnectTimeout(connectionTimeout);
    connection.setReadTimeout(connectionTimeout);

    return connection;
  }

  @Override
  @Nonnull
  public HttpResult get(@Nonnull String url, @Nullable Map<String, String> headers)
      throws IOException {

    URI uri;
    try {
      // Parsed before the connection is opened, since configureHeaders and createResult need the
      // URI for the authorization lookup and for cookies; a malformed URL fails here with
      // IllegalArgumentException.
      uri = new URI(url);
    } catch (URISyntaxException exn) {
      throw new IllegalArgumentException("Invalid target URL");
    }

    HttpURLConnection connection = openConnection(url);
    connection.setRequestMethod("GET");

    configureHeaders(uri, connection, headers);

    connection.setDoInput(true);

    return createResult(uri, connection);
  }

  @Override
  @Nonnull
  public HttpResult post(
      @Nonnull String url,
      @Nullable byte[] content,
      @Nullable String contentType,
      @Nullable Map<String, String> headers)
          throws IOException {

    URI uri;
    try {
      uri = new URI(url);
    } catch (URISyntaxException exn) {
      throw new IllegalArgumentException("Invalid target URL");
    }

    HttpURLConnection connection = openConnection(url);
    connection.setRequestMethod("POST");

    configureHeaders(uri, connection, headers);

    connection.setDoInput(true);

    // Headers are set before getOutputStream because it opens the connection, after which request
    // properties can no longer be changed. Null content sends no body and no Content-Type.
    if (content != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Length", String.valueOf(content.length));
      if (contentType != null) {
        connection.setRequestProperty("Content-Type", contentType);
      }

      OutputStream body = connection.getOutputStream();
      try {
        body.write(content);
      } finally {
        body.close();
      }
    }

    return createResult(uri, connection);
  }

  private void configureHeaders(URI uri, HttpURLConnection connection, Map<String, String> headers)
      throws IOException {
    // openConnection sets both timeouts from connectionTimeout, so this rejects a configured
    // timeout of 0.
    final boolean connectionHasTimeout =
        (connection.getConnectTimeout() > 0) && (connection.getReadTimeout() > 0);
    if (!connectionHasTimeout) {
      throw new IllegalStateException(
          "You are not allowed to set the connection or read timeout to 0 (infinite)");
    }

    // Set before the caller's headers, which are added with addRequestProperty, so a caller-given
    // Authorization is sent as a further value and does not replace this one.
    String authorization = getBestSetting(uri, authorizationHeaders, null);
    if (authorization != null) {
      connection.setRequestProperty("Authorization", authorization);
    }

    if (headers != null) {
      for (String name : headers.keySet()) {
        connection.addRequestProperty(name, headers.get(name));
      }
    }

    if (cookieManager != null) {
      Map<String, List<String>> cookieHeaders =
          cookieManager.get(uri, connection.getRequestProperties());
      for (String name : cookieHeaders.keySet()) {
        for (String value : cookieHeaders.get(name)) {
          connection.addRequestProperty(name, value);
        }
      }
    }

    // Redirects are not followed, so 3xx responses reach the caller unchanged.
    connection.setInstanceFollowRedirects(false);
  }

  private HttpResult createResult(URI uri, HttpURLConnection connection) throws IOException {
    if (cookieManager != null) {
      // Reading the header fields forces the request to be sent if it has not been yet; response
      // cookies are stored before the result is returned.
      Map<String, List<String>> headers = connection.getHeaderFields();
      cookieManager.put(uri, headers);
    }

    // An anonymous HttpResult for the connection passed to this call
    return new HttpResult() {
      // Cached body stream, set on the first getContent call and closed by close.
      InputStream content = null;

      @Override
      public int getStatus() throws IOException {
        return connection.getResponseCode();
      }

      @Override
      @Nullable
      public InputStream getContent() throws IOException {
        if (content == null) {
          int status = getStatus();
          // Statuses 200 to 206 use the normal stream; any other status uses the error stream,
          // which can be null when the server sent no body.
          if ((status >= HttpURLConnection.HTTP_OK)
              && (status <= HttpURLConnection.HTTP_PARTIAL)) {
            content = connection.getInputStream();
          } else {
            content = connection.getErrorStream();
          }
        }

        return content;
      }

      @Override
      @Nullable
      public String getContentAsString() throws IOException {
        return read(getContent(), connection.getContentEncoding());
      }

      @Override
      public long getContentLength() {
        // Returns -1 when the length is unknown.
        return connection.getContentLengthLong();
      }

      @Override
      @Nullable
      public String getHeader(@Nonnull String name) {
        return connection.getHeaderField(name);
      }

      @Override
      @Nonnull
      public Map<String, List<String>> getHeaders() {
        return connection.getHeaderFields();
      }

      @Override
      public void close() {
        // Once getContent has been called, close only closes that stream; disconnect runs only
        // when no body was fetched.
        if (content != null) {
          try {
            content.close();
          } catch (Exception exn) {
            // Nothing to do
          }
        } else {
          connection.disconnect();
        }
      }
    };
  }

  /**
   * Nothing is held between requests except the cookie store, which is kept; each connection is
   * released through its HttpResult.
   */
  @Override
  public void shutdown() {}

}

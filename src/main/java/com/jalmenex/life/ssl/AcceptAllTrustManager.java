/*
 * Adds trust checks that return without throwing and an empty issuer list to AbstractTrustManager,
 * and on HTTPS connections also sets a host name verifier that returns true.
 */
package com.jalmenex.life.ssl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.net.ssl.HttpsURLConnection;

/**
 * Accepts every certificate chain and every host name.
 */
public class AcceptAllTrustManager extends AbstractTrustManager {

  @Override
  public void configure(@Nonnull HttpURLConnection connection) throws IOException {
    // The superclass first installs the socket factory built on this manager; only then is the
    // verifier set, and both steps happen only for an HttpsURLConnection.
    super.configure(connection);
    if (connection instanceof HttpsURLConnection) {
      ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) {}

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) {}

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // An empty array rather than null, so callers can iterate the result without a null check.
    return new X509Certificate[0];
  }

}

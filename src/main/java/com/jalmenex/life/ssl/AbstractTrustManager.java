package com.jalmenex.life.ssl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An {@link X509TrustManager} that can configure an HTTPS connection to trust through it.
 */
public abstract class AbstractTrustManager implements X509TrustManager {

  private SSLSocketFactory socketFactory;

  /**
   * Makes the connection, if it is an {@link HttpsURLConnection}, use an SSL context that trusts
   * through this manager.
   *
   * @param connection the connection to configure.
   * @throws IOException if the SSL context cannot be set up.
   */
  public void configure(@Nonnull HttpURLConnection connection) throws IOException {
    if (connection instanceof HttpsURLConnection) {
      ((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory());
    }
  }

  private synchronized SSLSocketFactory getSocketFactory() throws IOException {
    if (socketFactory == null) {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { this }, null);
        socketFactory = context.getSocketFactory();
      } catch (GeneralSecurityException exn) {
        throw new IOException("Unable to set up the SSL context", exn);
      }
    }
    return socketFactory;
  }

}

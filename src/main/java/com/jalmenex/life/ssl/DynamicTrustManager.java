/*
 * Hands each trust check to the platform's default X509TrustManager, which is loaded on first use
 * and then kept. Because it extends AbstractTrustManager, it can install itself on HTTPS
 * connections.
 */
package com.jalmenex.life.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificate chains against the platform's default trust store.
 */
public class DynamicTrustManager extends AbstractTrustManager {

  /**
   * Stays null until the first successful load; it is read and written only inside the
   * synchronized getter.
   */
  private X509TrustManager platformTrustManager;

  private synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
    if (platformTrustManager == null) {
      try {
        TrustManagerFactory factory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK's default trust store.
        factory.init((KeyStore) null);
        // The loop does not break, so if several X509 managers are returned, the last one is kept.
        for (TrustManager trustManager : factory.getTrustManagers()) {
          if (trustManager instanceof X509TrustManager) {
            platformTrustManager = (X509TrustManager) trustManager;
          }
        }
      } catch (GeneralSecurityException exn) {
        // The field stays null here, so the next call tries the load again.
        throw new CertificateException("Unable to load the platform's trust store", exn);
      }
      if (platformTrustManager == null) {
        throw new CertificateException("The platform has no X.509 trust manager");
      }
    }
    return platformTrustManager;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    getPlatformTrustManager().checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    getPlatformTrustManager().checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    try {
      return getPlatformTrustManager().getAcceptedIssuers();
    } catch (CertificateException exn) {
      // getAcceptedIssuers cannot throw CertificateException, so a failed load reports no issuers
      // instead.
      return new X509Certificate[0];
    }
  }

}

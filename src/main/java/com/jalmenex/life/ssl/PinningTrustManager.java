package com.jalmenex.life.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Trusts a server's certificate chain only if it holds one of the pinned certificates. Client
 * checks and the accepted issuers are left to the default trust manager.
 */
public class PinningTrustManager extends AbstractTrustManager {

  private final String server;
  private final AbstractTrustManager defaultTrustManager;
  private final Collection<byte[]> certificates;

  /**
   * @param server the server the certificates are pinned for.
   * @param defaultTrustManager the trust manager for client checks and accepted issuers.
   * @param certificates the pinned certificates (DER encoded).
   */
  public PinningTrustManager(@Nonnull String server,
      @Nonnull AbstractTrustManager defaultTrustManager,
      @Nonnull Collection<byte[]> certificates) {
    this.server = server;
    this.defaultTrustManager = defaultTrustManager;
    this.certificates = new ArrayList<byte[]>(certificates);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    defaultTrustManager.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    if (chain != null) {
      for (X509Certificate certificate : chain) {
        byte[] encoded = certificate.getEncoded();
        for (byte[] pinned : certificates) {
          if (Arrays.equals(encoded, pinned)) {
            return;
          }
        }
      }
    }
    throw new CertificateException("The certificate of " + server + " is not pinned");
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return defaultTrustManager.getAcceptedIssuers();
  }

}

/*
 * Tests UrlConnectionExecutor through RestClient against local back ends. It covers keeping
 * cookies, checking HTTPS certificates with the default checks, with a pinned certificate and with
 * checks off, and refusing a pin that does not match. It also covers sending requests through a
 * proxy and refusing a zero connection timeout. The service setup reuses RestClientTest.connect.
 */
package com.jalmenex.life.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalmenex.life.restclient.RestClientTest.Shapes;
import com.jalmenex.life.restclient.RestClientTest.ShapesService;
import com.jalmenex.life.stub.StandInBackEnd;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class UrlConnectionExecutorTest {

  /**
   * Opens the test key store, and the back end uses the same password to unlock its key.
   */
  private static final char[] PASSWORD = "changeit".toCharArray();

  private static Shapes shapes(RestClient client, StandInBackEnd backEnd) {
    return RestClientTest.connect(client, backEnd, new ShapesService());
  }

  @Test
  void keepsCookiesAndSendsThemBack() throws Exception {
    try (StandInBackEnd backEnd = new StandInBackEnd()) {
      RestClient client = new RestClient();
      Shapes shapes = shapes(client, backEnd);
      shapes.clear();
      UrlConnectionExecutor executor = (UrlConnectionExecutor) client.getHttpClient();
      List<HttpCookie> cookies = executor.getCookieStore().getCookies();
      // The back end sets a session cookie on the first request, because that request carries no
      // known identity, and the executor's store keeps it.
      assertEquals("session", cookies.get(0).getName());

      shapes.clear();
      // The stored cookie goes back in the Cookie header in HttpCookie's name=value form.
      assertEquals(cookies.get(0).toString(), backEnd.getLastRequestHeaders().getFirst("Cookie"));
    }
  }

  private static KeyStore keyStore() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = UrlConnectionExecutorTest.class.getResourceAsStream("/localhost.p12")) {
      keyStore.load(in, PASSWORD);
    }
    return keyStore;
  }

  @Test
  void checksServerCertificatesUnlessPinnedOrTurnedOff() throws Exception {
    KeyStore keyStore = keyStore();
    try (StandInBackEnd backEnd = new StandInBackEnd(keyStore, PASSWORD)) {
      RestClient client = new RestClient();
      Shapes shapes = shapes(client, backEnd);
      // The platform's default checks do not trust the key store's certificate, so the handshake
      // fails and the client wraps the failure in a ServiceException.
      ServiceException refused = assertThrows(ServiceException.class, shapes::clear);
      assertInstanceOf(SSLHandshakeException.class, refused.getCause());

      byte[] certificate = keyStore.getCertificate("localhost").getEncoded();
      // Pins the server's own certificate as PEM text for its host and port, after which the same
      // call succeeds.
      client.pinCertificate("127.0.0.1:" + backEnd.getPort(), "-----BEGIN CERTIFICATE-----\n"
          + Base64.getMimeEncoder().encodeToString(certificate) + "\n-----END CERTIFICATE-----\n");
      shapes.clear();

      // A new executor built with false reaches the same server without any pin.
      shapes(new RestClient(new UrlConnectionExecutor(false)), backEnd).clear();
    }
  }

  @Test
  void refusesAServerWhoseCertificateIsNotPinned() throws Exception {
    TrustManagerFactory factory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    // Takes any certificate from the platform's trust store, which the back end does not present.
    X509Certificate other =
        ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];
    try (StandInBackEnd backEnd = new StandInBackEnd(keyStore(), PASSWORD)) {
      UrlConnectionExecutor executor = new UrlConnectionExecutor();
      // The pin does not match the back end's certificate, so the handshake is refused.
      executor.pinCertificate("127.0.0.1:" + backEnd.getPort(), other.getEncoded());
      Shapes shapes = shapes(new RestClient(executor), backEnd);
      ServiceException refused = assertThrows(ServiceException.class, shapes::clear);
      assertInstanceOf(SSLHandshakeException.class, refused.getCause());
    }
  }

  @Test
  void goesThroughTheProxyAndRefusesAZeroTimeout() throws Exception {
    try (StandInBackEnd backEnd = new StandInBackEnd()) {
      UrlConnectionExecutor executor = new UrlConnectionExecutor();
      // An HTTP proxy that points at the back end itself, so a request for a host that never
      // resolves still arrives there.
      executor.setProxy(
          new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", backEnd.getPort())));
      RestClient client = new RestClient(executor);
      Shapes shapes = shapes(client, backEnd);
      client.setServer("http://backend.invalid");
      shapes.clear();
      // The Host header keeps the server name the client was set to, not the proxy's address.
      assertEquals("backend.invalid", backEnd.getLastRequestHeaders().getFirst("Host"));

      // A timeout of zero makes the next get throw IllegalStateException.
      client.setConnectionTimeout(0);
      String url = backEnd.getBaseUrl() + "/files/x";
      assertThrows(IllegalStateException.class, () -> client.get(url));
    }
  }
}

/*
 * Tests RestClient end to end against a local StandInBackEnd. start gives each test a fresh back
 * end, ShapesService and client, and connect registers the service as geo/Shapes and returns a
 * proxy for it. stop disposes the client, closes the back end and resets the static request flags
 * and tracing switch, which would otherwise stay set for later tests on the same thread. The tests
 * cover typed calls, session identity, the login redirect, rebuilt server exceptions, status
 * mapping, back pressure, retry limits, backoff bounds, tracing, downloads and authorization
 * matching.
 */
package com.jalmenex.life.restclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmenex.life.stub.StandInBackEnd;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestClientTest {

  public interface Shapes {
    List<Point> move(List<Point> points, Point by);

    void clear();

    Point check(Point point);
  }

  /**
   * The public fields and public no-argument constructor let plain Jackson mappers read and write
   * a Point on both the client and the server side.
   */
  public static class Point {
    public int x;
    public int y;

    public Point() {}

    Point(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  /** Written as the declared Point, the label does not reach the server. */
  public static class Labelled extends Point {
    /**
     * The back end's ObjectMapper keeps Jackson's default of failing on unknown properties, so if
     * this field were sent, converting the argument would fail and the move call would get status
     * 500.
     */
    public String label = "by";

    Labelled(int x, int y) {
      super(x, y);
    }
  }

  /**
   * Package-private, which is why the back end calls setAccessible before invoking its public
   * methods.
   */
  static class ShapesService implements Shapes {
    /**
     * Set on the server's handler thread and read by the test only after the call has returned.
     */
    boolean cleared;

    @Override
    public List<Point> move(List<Point> points, Point by) {
      List<Point> moved = new ArrayList<>();
      for (Point point : points) {
        moved.add(new Point(point.x + by.x, point.y + by.y));
      }
      return moved;
    }

    @Override
    public void clear() {
      cleared = true;
    }

    @Override
    public Point check(Point point) {
      if (point.x < 0) {
        // The nested cause lets rebuildsTheServerExceptionWithItsCause check that a cause chain
        // survives the trip back to the client.
        throw new IllegalArgumentException("negative", new ArithmeticException("below zero"));
      }
      return point;
    }
  }

  private StandInBackEnd backEnd;
  private ShapesService service;
  private RestClient client;
  private Shapes shapes;

  @BeforeEach
  void start() throws Exception {
    backEnd = new StandInBackEnd();
    service = new ShapesService();
    client = new RestClient();
    // Keeps every retry wait between the builder's minimum of 1 and maximum of 5, so tests that
    // meet busy answers finish quickly.
    client.setRetryBackoffStrategy(
        ExponentialBackoff.builder().minDuration(1).durationFactor(1).maxDuration(5).build());
    // connect is static so that UrlConnectionExecutorTest can reuse the same setup with other
    // clients.
    shapes = connect(client, backEnd, service);
  }

  /** Serves the service on the back end and points the client at it. */
  static Shapes connect(RestClient client, StandInBackEnd backEnd, ShapesService service) {
    backEnd.register("geo", "Shapes", service);
    client.setServer(backEnd.getBaseUrl());
    client.setAppId("app", "1.0", "test");
    return client.createProxy("geo", Shapes.class);
  }

  @AfterEach
  void stop() {
    client.dispose();
    backEnd.close();
    // The request flags are kept per thread, so a flag enabled by one test would stay enabled for
    // the next test run on this thread.
    RestClient.clearRequestFlags();
    RestClient.setEnableRequestTracing(false);
  }

  private String sent(String header) {
    // Returns only the first value, or null when the last request lacked the header; the session
    // test relies on that null.
    return backEnd.getLastRequestHeaders().getFirst(header);
  }

  @Test
  void callsTheServiceWithTypedArgumentsAndResults() {
    List<Point> points = Arrays.asList(new Point(1, 2), new Point(3, 4));
    // Each point is shifted by (10, 20), so the second point (3, 4) becomes (13, 24); the Labelled
    // argument goes through as its declared type Point.
    List<Point> moved = shapes.move(points, new Labelled(10, 20));
    assertEquals(2, moved.size());
    assertEquals(13, moved.get(1).x);
    assertEquals(24, moved.get(1).y);

    shapes.clear();
    assertTrue(service.cleared);
  }

  @Test
  void refusesCallsWithoutAppIdAndBadServerAddresses() {
    RestClient fresh = new RestClient();
    fresh.setServer(backEnd.getBaseUrl());
    // With no setAppId, the call on the fresh client fails with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> fresh.createProxy("geo", Shapes.class).clear());
    assertThrows(IllegalArgumentException.class, () -> fresh.setServer(""));
    // Both an empty address and a malformed one are refused when the server is set, before any
    // call is made.
    assertThrows(IllegalArgumentException.class, () -> fresh.setServer("127.0.0.1:http"));
  }

  @Test
  void keepsTheSessionIdentityUntilTheAppChanges() {
    ClientSession session = new ClientSession();
    client.setClientSession(session);
    shapes.clear();
    // The first call sends "new"; the back end answers with a fresh id, and the client stores that
    // id in the session object.
    assertEquals("new", sent(HttpInterface.IDENTITY_HEADER));
    String given = session.getSessionId();
    assertNotEquals("new", given);

    shapes.clear();
    assertEquals(given, sent(HttpInterface.IDENTITY_HEADER));

    client.setAppId("other", "1.0", "test");
    shapes.clear();
    // Changing the app id drops the kept id, so the next call asks for a new one again.
    assertEquals("new", sent(HttpInterface.IDENTITY_HEADER));

    client.setEnableCustomSessionManagement(false);
    shapes.clear();
    // With custom session management off, the identity header is not sent at all.
    assertNull(sent(HttpInterface.IDENTITY_HEADER));
  }

  @Test
  void logsInAndFollowsTheRedirect() {
    backEnd.setLoginRequired(true);
    RestClient.setEnableRequestTracing(true);
    // The back end holds the POST and answers 401 with a login link. The client posts the login
    // form and gets a 302, then follows the redirect with a GET that runs the held call.
    assertEquals(5, shapes.check(new Point(5, 6)).x);

    List<RequestTrace> traces = RestClient.pullRequestTraces();
    assertEquals(3, traces.size());
    assertEquals(401, traces.get(0).getStatus());
    assertEquals(302, traces.get(1).getStatus());
    assertEquals(200, traces.get(2).getStatus());
    assertEquals(HttpMethod.GET, traces.get(2).getMethod());
  }

  @Test
  void rebuildsTheServerExceptionWithItsCause() {
    IllegalArgumentException exn =
        assertThrows(IllegalArgumentException.class, () -> shapes.check(new Point(-1, 0)));
    assertEquals("negative", exn.getMessage());
    Throwable server = exn.getCause();
    assertInstanceOf(IllegalArgumentException.class, server);
    // The cause is rebuilt from the error object's stack trace, so its top frame names
    // ShapesService.
    assertEquals(ShapesService.class.getName(), server.getStackTrace()[0].getClassName());
    assertInstanceOf(ArithmeticException.class, server.getCause());
    assertEquals("below zero", server.getCause().getMessage());
  }

  public interface Missing {
    void nothing();
  }

  @Test
  void mapsOtherStatusesToServiceExceptions() throws Throwable {
    Missing missing = client.createProxy("geo", Missing.class);
    // The back end has no geo/Missing service and answers 404; the test expects a ServiceException
    // caused by a ConnectException.
    ServiceException notFound = assertThrows(ServiceException.class, missing::nothing);
    assertInstanceOf(ConnectException.class, notFound.getCause());

    ClientSession session = new ClientSession();
    client.setClientSession(session);
    Object[] badArgs = { "text", 1 };
    Type[] badTypes = { String.class, int.class };
    ServiceException unexpected = assertThrows(ServiceException.class,
        () -> client.call("geo", "Shapes", "move", Point.class, badArgs, badTypes));
    String message = unexpected.getMessage();
    assertTrue(message.startsWith("Received unexpected status 500"), message);
    assertTrue(message.contains("***"), message);
    // The message shows "***" and never the session id the client received.
    assertFalse(message.contains(session.getSessionId()), message);
  }

  @Test
  void honoursBackPressure() throws Exception {
    RestClient.enableRequestFlags(RequestFlag.ALLOW_HARD_BACKPRESSURE);
    backEnd.setBusy(2, 0);
    shapes.clear();
    assertTrue(service.cleared);
    // Both busy answers are 503, and the client retries until the third attempt goes through; the
    // header tells the back end that hard back pressure is allowed.
    assertEquals("1", sent(HttpInterface.BACKPRESSURE_HARD_ALLOWED_HEADER));

    RestClient.clearRequestFlags();
    backEnd.setBusy(1, 300);
    // This call gets the delay header with 300 but still succeeds; the next call must then wait
    // before it is sent.
    shapes.clear();
    long start = System.currentTimeMillis();
    shapes.clear();
    assertTrue(System.currentTimeMillis() - start >= 200);
    // The checks allow some slack: at least 200 ms elapsed, and a reported delay above 200,
    // against the 300 that was asked for.
    assertTrue(Long.parseLong(sent(HttpInterface.BACKPRESSURE_REQUEST_DELAYED_HEADER)) > 200);
  }

  @Test
  void stopsRetryingWhenTheStrategySaysSo() {
    RestClient.enableRequestFlags(RequestFlag.ALLOW_HARD_BACKPRESSURE);
    backEnd.setBusy(10, 0);
    // The strategy allows attempts 1 and 2 only, while the back end is busy for all ten, so the
    // call gives up after two attempts.
    client.setShouldRetryStrategy((attempt, waited) -> attempt < 2);
    ConnectException exn = assertThrows(ConnectException.class,
        () -> client.call("geo", "Shapes", "clear", void.class, new Object[0], new Type[0]));
    assertTrue(exn.getMessage().startsWith("Service not reachable (2 attempts"), exn.getMessage());
  }

  @Test
  void exponentialBackoffKeepsItsBounds() {
    ExponentialBackoff backoff = new ExponentialBackoff(100, 2.0, 10, 1000, 0.0);
    // Worked bounds: attempt 1 gives 100, attempt 2 gives 110, and attempt 30 is capped at the
    // maximum of 1000.
    assertEquals(100, backoff.computeBackoff(1));
    assertEquals(110, backoff.computeBackoff(2));
    assertEquals(1000, backoff.computeBackoff(30));
    Class<IllegalArgumentException> refused = IllegalArgumentException.class;
    assertThrows(refused, () -> new ExponentialBackoff(-1, 2.0, 10, 1000, 0));
    // The constructor refuses a negative first value, a maximum of 50 below the minimum of 100,
    // and a last argument of 2.
    assertThrows(refused, () -> new ExponentialBackoff(100, 2.0, 10, 50, 0));
    assertThrows(refused, () -> new ExponentialBackoff(100, 2.0, 10, 1000, 2));
  }

  @Test
  void tracesRequestsAndKeepsFlagsPerThread() throws Exception {
    RestClient.setEnableRequestTracing(true);
    shapes.clear();
    List<RequestTrace> traces = RestClient.pullRequestTraces();
    assertEquals(1, traces.size());
    assertEquals(HttpMethod.POST, traces.get(0).getMethod());
    assertEquals(backEnd.getBaseUrl() + "/geo/Shapes/clear", traces.get(0).getUrl());
    assertEquals(200, traces.get(0).getStatus());
    // Pulling empties the list, so a second pull finds nothing.
    assertTrue(RestClient.pullRequestTraces().isEmpty());

    RestClient.setEnableRequestTracing(false);
    shapes.clear();
    assertTrue(RestClient.pullRequestTraces().isEmpty());

    RestClient.enableRequestFlags(RequestFlag.ALLOW_HARD_BACKPRESSURE);
    AtomicBoolean elsewhere = new AtomicBoolean(true);
    Thread thread = new Thread(
        () -> elsewhere.set(RestClient.isRequestFlagEnabled(RequestFlag.ALLOW_HARD_BACKPRESSURE)));
    thread.start();
    thread.join();
    assertTrue(RestClient.isRequestFlagEnabled(RequestFlag.ALLOW_HARD_BACKPRESSURE));
    // The flag enabled on this thread is not visible from a new thread.
    assertFalse(elsewhere.get());
  }

  @Test
  void downloadsWholeFilesAndRanges() throws Exception {
    byte[] data = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    backEnd.addFile("data.bin", data);
    String url = backEnd.getBaseUrl() + "/files/data.bin";
    assertArrayEquals(data, client.get(url));
    // The range end is exclusive on the client side: get(url, 2, 5) returns the bytes at indexes
    // 2, 3 and 4.
    assertArrayEquals(new byte[] { 2, 3, 4 }, client.get(url, 2, 5));

    IOException missing =
        assertThrows(IOException.class, () -> client.get(backEnd.getBaseUrl() + "/files/none"));
    // The message is the body of the back end's 404 answer.
    assertEquals("No such file: /files/none", missing.getMessage());

    // An empty range is ignored and the whole file comes with 200: the answer is closed unread
    List<HttpURLConnection> opened = new ArrayList<>();
    // The subclass records each connection it opens, so the test can check that connection after
    // the call has failed.
    RestClient watched = new RestClient(new UrlConnectionExecutor() {
      @Override
      protected HttpURLConnection createConnection(URL target) throws IOException {
        HttpURLConnection connection = super.createConnection(target);
        opened.add(connection);
        return connection;
      }
    });
    IOException whole = assertThrows(IOException.class, () -> watched.get(url, 0, 0));
    assertEquals("Unexpected response code from the server: 200", whole.getMessage());
    // Reading now fails, which shows that the client did not leave the connection open.
    assertThrows(IOException.class, () -> opened.get(0).getInputStream().read());
  }

  @Test
  void sendsAuthorizationToMatchingServers() {
    backEnd.setRequiredAuthorization("Bearer right");
    ServiceException denied = assertThrows(ServiceException.class, shapes::clear);
    // With no Authorization header, the back end answers 401, and the client reports it as access
    // denied.
    assertTrue(denied.getMessage().startsWith("HTTP access denied"), denied.getMessage());

    // The pattern 127.0.0.* matches the back end's address on any port.
    client.setAuthorization("127.0.0.*", "Bearer right");
    shapes.clear();
    assertTrue(service.cleared);
  }

  @Test
  void sendsTheClosestAuthorizationAndRemovesIt() {
    client.setAuthorization("127.0.0.*", "Bearer wide");
    client.setAuthorization("127.0.0.1:" + backEnd.getPort(), "Bearer close");
    shapes.clear();
    // The entry with the exact host and port wins over the wildcard entry.
    assertEquals("Bearer close", sent("Authorization"));

    client.setAuthorization("127.0.0.1:" + backEnd.getPort(), null);
    shapes.clear();
    // Setting null removes the exact entry, so the wildcard entry applies again.
    assertEquals("Bearer wide", sent("Authorization"));
  }
}

/*
 * STAND-IN for the remote back end, which can't be had here. A small server on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1 only, that answers RestClient the way the back
 * end does: service calls, error objects, sessions, the login flow, authorization, overload and
 * file downloads. It is compiled with the tests and used by them and by the example; it is not
 * part of the library.
 */
package com.jalmenex.life.stub;

import com.jalmenex.life.restclient.HttpInterface;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInBackEnd implements AutoCloseable {

  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final String baseUrl;
  private final Map<String, Object> services = new ConcurrentHashMap<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
  private final Map<String, HeldCall> heldCalls = new ConcurrentHashMap<>();
  private final AtomicInteger busyRequests = new AtomicInteger();
  private volatile long busyDelay;
  private volatile boolean loginRequired;
  private volatile String requiredAuthorization;
  private volatile Headers lastRequestHeaders = new Headers();

  /** Starts the stand-in over HTTP. */
  public StandInBackEnd() throws IOException, GeneralSecurityException {
    this(null, null);
  }

  /** Starts the stand-in over HTTPS with the key and certificate of the key store. */
  public StandInBackEnd(@Nullable KeyStore keyStore, @Nullable char[] password)
      throws IOException, GeneralSecurityException {
    InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
    if (keyStore == null) {
      server = HttpServer.create(address, 0);
    } else {
      KeyManagerFactory keys =
          KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      HttpsServer httpsServer = HttpsServer.create(address, 0);
      httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
      server = httpsServer;
    }
    server.createContext("/", this::handle);
    server.start();
    baseUrl = (keyStore == null ? "http" : "https") + "://127.0.0.1:" + getPort();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  /** Serves the public methods of the implementation at /module/service/method. */
  public void register(String module, String service, Object implementation) {
    services.put(module + "/" + service, implementation);
  }

  /** Serves the data at /files/name. */
  public void addFile(String name, byte[] data) {
    files.put(name, data);
  }

  /** Holds calls without a logged-in session until the client has logged in. */
  public void setLoginRequired(boolean loginRequired) {
    this.loginRequired = loginRequired;
  }

  /** Refuses requests that lack this Authorization value (null: none is required). */
  public void setRequiredAuthorization(@Nullable String authorization) {
    this.requiredAuthorization = authorization;
  }

  /** The next requests find the server busy and ask the client to wait delayMillis. */
  public void setBusy(int requests, long delayMillis) {
    busyDelay = delayMillis;
    busyRequests.set(requests);
  }

  /** The headers of the last request received. */
  public Headers getLastRequestHeaders() {
    return lastRequestHeaders;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Headers request = new Headers();
      request.putAll(exchange.getRequestHeaders());
      lastRequestHeaders = request;
      byte[] body = readAll(exchange.getRequestBody());
      Headers response = exchange.getResponseHeaders();

      String session = request.getFirst(HttpInterface.IDENTITY_HEADER);
      if (session == null || !sessions.contains(session)) {
        session = UUID.randomUUID().toString();
        sessions.add(session);
        response.add("Set-Cookie", "session=" + session + "; Path=/");
      }
      response.set(HttpInterface.IDENTITY_HEADER, session);

      if (requiredAuthorization != null
          && !requiredAuthorization.equals(request.getFirst("Authorization"))) {
        send(exchange, 401, text("Authorization required"));
        return;
      }
      if (busyRequests.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
        if (request.containsKey(HttpInterface.BACKPRESSURE_HARD_ALLOWED_HEADER)) {
          send(exchange, 503, text("Busy"));
          return;
        }
        response.set(HttpInterface.BACKPRESSURE_REQUEST_DELAY_HEADER, String.valueOf(busyDelay));
      }

      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      String[] parts = path.substring(1).split("/");
      if ("GET".equals(method) && path.startsWith("/files/")) {
        byte[] file = files.get(path.substring("/files/".length()));
        download(exchange, file, request.getFirst("Range"));
      } else if ("POST".equals(method) && parts.length == 2 && "login".equals(parts[0])) {
        login(exchange, session, parts[1], new String(body, StandardCharsets.UTF_8));
      } else if ("GET".equals(method) && parts.length == 3 && "held".equals(parts[1])) {
        HeldCall call = heldCalls.remove(parts[2]);
        if (call == null) {
          send(exchange, 404, text("No held call " + parts[2]));
        } else {
          send(exchange, invoke(call.module, call.service, call.method, call.body));
        }
      } else if ("POST".equals(method) && parts.length == 3) {
        if (loginRequired && !loggedIn.contains(session)) {
          String id = UUID.randomUUID().toString();
          heldCalls.put(id, new HeldCall(parts[0], parts[1], parts[2], body));
          response.set(HttpInterface.AUTH_REQUIRED_HEADER, baseUrl + "/login/" + id);
          send(exchange, 401, text("Login required"));
        } else {
          send(exchange, invoke(parts[0], parts[1], parts[2], body));
        }
      } else {
        send(exchange, 404, text("Not found: " + path));
      }
    } catch (RuntimeException | IOException exn) {
      send(exchange, 500, text(exn.toString()));
    } finally {
      exchange.close();
    }
  }

  private void login(HttpExchange exchange, String session, String heldId, String form)
      throws IOException {
    Map<String, String> fields = new HashMap<>();
    for (String field : form.split("&")) {
      String[] pair = field.split("=", 2);
      if (pair.length == 2) {
        fields.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
      }
    }
    HeldCall call = heldCalls.get(heldId);
    if (!fields.containsKey("app_id")) {
      send(exchange, error(400, new IllegalArgumentException("app_id is missing")));
    } else if (call == null) {
      send(exchange, 404, text("No held call " + heldId));
    } else {
      loggedIn.add(session);
      exchange.getResponseHeaders().set("Location", baseUrl + "/" + call.module + "/held/" + heldId);
      send(exchange, 302, null);
    }
  }

  private void download(HttpExchange exchange, byte[] data, String range) throws IOException {
    if (data == null) {
      send(exchange, 404, text("No such file: " + exchange.getRequestURI().getPath()));
      return;
    }
    Matcher matcher = range == null ? null : RANGE.matcher(range);
    if (matcher != null && matcher.matches()) {
      int start = Integer.parseInt(matcher.group(1));
      int end = Math.min(Integer.parseInt(matcher.group(2)), data.length - 1);
      exchange.getResponseHeaders().set("Content-Range",
          "bytes " + start + "-" + end + "/" + data.length);
      send(exchange, 206, Arrays.copyOfRange(data, start, end + 1));
    } else {
      send(exchange, 200, data);
    }
  }

  /** A call held until the client has logged in. */
  private static final class HeldCall {
    final String module;
    final String service;
    final String method;
    final byte[] body;

    HeldCall(String module, String service, String method, byte[] body) {
      this.module = module;
      this.service = service;
      this.method = method;
      this.body = body;
    }
  }

  /** A status and body to answer with. */
  private static final class Answer {
    final int status;
    final byte[] body;

    Answer(int status, @Nullable byte[] body) {
      this.status = status;
      this.body = body;
    }
  }

  /** Calls the service method and returns its answer. */
  private Answer invoke(String module, String service, String name, byte[] body)
      throws IOException {
    Object implementation = services.get(module + "/" + service);
    JsonNode args = body.length == 0 ? mapper.createArrayNode() : mapper.readTree(body);
    Method method = null;
    if (implementation != null) {
      for (Method candidate : implementation.getClass().getMethods()) {
        if (candidate.getName().equals(name) && candidate.getParameterCount() == args.size()) {
          method = candidate;
        }
      }
    }
    if (method == null) {
      return new Answer(404, text("Unknown method " + module + "/" + service + "/" + name));
    }
    Object[] values = new Object[args.size()];
    try {
      for (int i = 0; i < values.length; i++) {
        values[i] = mapper.convertValue(args.get(i),
            mapper.constructType(method.getGenericParameterTypes()[i]));
      }
    } catch (IllegalArgumentException exn) {
      return new Answer(500, text("Arguments do not convert: " + exn.getMessage()));
    }
    try {
      method.setAccessible(true);
      Object result = method.invoke(implementation, values);
      boolean isVoid = method.getReturnType() == void.class;
      return new Answer(200, isVoid ? null : mapper.writeValueAsBytes(result));
    } catch (InvocationTargetException exn) {
      return error(400, exn.getCause());
    } catch (IllegalAccessException exn) {
      return new Answer(500, text(exn.toString()));
    }
  }

  private Answer error(int status, Throwable exn) throws IOException {
    Map<String, Object> answer = new HashMap<>();
    answer.put("error", errorObject(exn));
    return new Answer(status, mapper.writeValueAsBytes(answer));
  }

  private static Map<String, Object> errorObject(Throwable exn) {
    Map<String, Object> error = new LinkedHashMap<>();
    error.put("type", exn.getClass().getName());
    error.put("message", exn.getMessage());
    List<Map<String, Object>> stackTrace = new ArrayList<>();
    for (StackTraceElement element : exn.getStackTrace()) {
      Map<String, Object> line = new LinkedHashMap<>();
      line.put("declaringClass", element.getClassName());
      line.put("methodName", element.getMethodName());
      line.put("fileName", element.getFileName());
      line.put("lineNumber", element.getLineNumber());
      stackTrace.add(line);
    }
    error.put("stackTrace", stackTrace);
    if (exn.getCause() != null) {
      error.put("cause", errorObject(exn.getCause()));
    }
    return error;
  }

  private static byte[] text(String message) {
    return message.getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) >= 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static void send(HttpExchange exchange, Answer answer) throws IOException {
    send(exchange, answer.status, answer.body);
  }

  private static void send(HttpExchange exchange, int status, @Nullable byte[] body)
      throws IOException {
    if (body == null || body.length == 0) {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

}

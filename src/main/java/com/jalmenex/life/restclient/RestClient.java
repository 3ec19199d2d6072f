package com.jalmenex.life.restclient;

import com.jalmenex.life.jsonmapping.JsonMapping;
import com.jalmenex.life.jsonmapping.TolerantJsonMapping;
import com.jalmenex.life.versioning.Maven;
import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient extends HttpInterface {

	private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

	/**
	 * Lock name used for every request when the executor cannot run concurrent requests, so all
	 * calls are serialized on one lock.
	 */
	private static final String GLOBAL_LOCKNAME = "__globalLock";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	@Nonnull
	private final HttpExecutor http;

	/**
	 * True when the executor was supplied by the caller; dispose then leaves it running.
	 */
	private final boolean externalClient;

	private String protocol;

	private String server;

	/**
	 * Zero means no port is appended to the request URL, so the protocol's default applies.
	 */
	private int port = 0;

	private OAuthInfo oauthInfo;

	protected final JsonMapping jsonMapper;

	/**
	 * Read once from the executor at construction; it chooses between per-module locks and the
	 * single global lock in lock().
	 */
	private final boolean supportConcurrentRequests;

	/**
	 * One lock per module name (or GLOBAL_LOCKNAME), created lazily and never removed.
	 */
	private final ConcurrentMap<String, ReentrantLock> moduleLocks = new ConcurrentHashMap<String, ReentrantLock>();

	private ClientSession session = new ClientSession();

	/**
	 * When true, the stored session id is sent in the identity header on every call.
	 */
	private boolean enableCustomSessionManagement = true;

	/**
	 * Earliest wall-clock time in milliseconds at which the next call may be sent, as requested by
	 * the server; shared by all threads using this client, and zero or a past time means no wait.
	 */
	private volatile long nextRequestTimestamp;

	/**
	 * Per-thread flags read by repeatableCall; each thread starts with an empty set and does not
	 * see another thread's changes.
	 */
	private static final ThreadLocal<Set<RequestFlag>> currentRequestFlags = new ThreadLocal<Set<RequestFlag>>() {
		protected Set<RequestFlag> initialValue() {
			return EnumSet.noneOf(RequestFlag.class);
		}
	};

	public RestClient() {
		this(null);
	}

	/**
	 * A null executor makes the client create and own a UrlConnectionExecutor.
	 */
	public RestClient(@Nullable HttpExecutor httpClient) {
		if (httpClient == null) {
			http = new UrlConnectionExecutor();
			externalClient = false;
		} else {
			http = httpClient;
			externalClient = true;
		}
		supportConcurrentRequests = http.supportsConcurrentRequests();
		oauthInfo = new OAuthInfo();
		jsonMapper = new TolerantJsonMapping();
	}

	public void setClientSession(ClientSession session) {
		if (session == null)
			session = new ClientSession();
		this.session = session;
	}

	/**
	 * putIfAbsent settles the race where two threads both miss the get: the loser drops its new
	 * lock and uses the stored one, so each name maps to exactly one lock.
	 */
	private ReentrantLock getModuleLock(String module) {
		ReentrantLock lock = moduleLocks.get(module);
		if (lock == null) {
			ReentrantLock newLock = new ReentrantLock();
			lock = moduleLocks.putIfAbsent(module, newLock);
			if (lock == null) {
				lock = newLock;
			}
		}
		return lock;
	}

	/**
	 * Acquires the lock for a module and records it in locks so repeatableCall's finally block can
	 * release it. Once an SSO session exists, per-module locks are skipped and only the auth and
	 * global locks are still taken. A lock the thread already holds is neither taken nor recorded
	 * again, so a redirect to the same module adds no second hold needing a second unlock.
	 */
	private void lock(Map<Lock, String> locks, String module) {
		String lockName = supportConcurrentRequests ? module : GLOBAL_LOCKNAME;
		if (hasSsoCookie() && !AUTH_LOCKNAME.equals(lockName) && !GLOBAL_LOCKNAME.equals(lockName))
			return;
		ReentrantLock lock = getModuleLock(lockName);
		if (!lock.isHeldByCurrentThread()) {
			lock.lock();
			locks.put(lock, lockName);
		}
	}

	public String getVersion() {
		return Maven.getVersion("com.jalmenex.life", "cgm-life-restclient-core");
	}

	public void setConnectionTimeout(int connectionTimeout) {
		http.setConnectionTimeout(connectionTimeout);
	}

	/**
	 * A change in any of the three values resets the session; the first assignment does not,
	 * because isChange treats a null old value as no change.
	 */
	public void setAppId(@Nonnull String appId, @Nonnull String appVersion, @Nonnull String appPlatform) {
		if (isChange(oauthInfo.getAppId(), appId) || isChange(oauthInfo.getAppVersion(), appVersion)
				|| isChange(oauthInfo.getAppPlatform(), appPlatform))
			resetSession();
		oauthInfo.setAppId(appId);
		oauthInfo.setAppVersion(appVersion);
		oauthInfo.setAppPlatform(appPlatform);
	}

	public void setDeviceId(String deviceId) {
		if (isChange(oauthInfo.getDeviceId(), deviceId))
			resetSession();
		oauthInfo.setDeviceId(deviceId);
	}

	public void setApiKey(String apiKey) {
		oauthInfo.setApiKey(apiKey);
	}

	public void setSdkVersion(@Nonnull String sdkVersion, @Nonnull String sdkType) {
		oauthInfo.setSdkVersion(sdkVersion);
		oauthInfo.setSdkType(sdkType);
	}

	public String getLocale() {
		return oauthInfo.getLocale();
	}

	public void setLocale(String locale) {
		oauthInfo.setLocale(locale);
	}

	public OAuthInfo getOauthInfo() {
		return oauthInfo.clone();
	}

	public void setOauthInfo(@Nonnull OAuthInfo oauthInfo) {
		this.oauthInfo = oauthInfo.clone();
		resetSession();
	}

	public String getServer() {
		return server;
	}

	public void setServer(@Nonnull String server) {
		if (server == null || server.isEmpty())
			throw new IllegalArgumentException("Server name cannot be empty");
		Matcher matcher = Pattern.compile("^((http(s?))://)?([^:]*)(:(\\d{1,5}))?/?$").matcher(server);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid server address");
		}
		String protocol = matcher.group(2);
		if (protocol == null || protocol.isEmpty())
			protocol = "https";
		server = matcher.group(4);
		String portString = matcher.group(6);
		int port;
		if (portString != null && !portString.isEmpty())
			port = Integer.parseInt(portString);
		else
			port = 0;
		if (port != this.port || !server.equalsIgnoreCase(this.server) || !protocol.equals(this.protocol)) {
			if (isChange(this.server, server))
				resetSession();
			this.protocol = protocol;
			this.server = server;
			this.port = port;
		}
	}

	/**
	 * A null old value counts as no change, so initial setup never resets the session; a non-null
	 * old value with a null new one counts as a change.
	 */
	private <T> boolean isChange(T oldValue, T newValue) {
		if (oldValue != null)
			return !oldValue.equals(newValue);
		else
			return false;
	}

	public void setAuthorization(String server, String authorization) {
		http.setAuthorization(server, authorization);
	}

	public void pinCertificate(@Nonnull String server, @Nonnull String certificate) {
		pinCertificate(server, Collections.singleton(certificate));
	}

	/**
	 * Every certificate is decoded before any is pinned, so one malformed entry rejects the whole
	 * set with IllegalArgumentException.
	 */
	public void pinCertificate(@Nonnull String server, @Nonnull Collection<String> certificates) {
		Collection<byte[]> certificateData = new ArrayList<byte[]>(certificates.size());
		try {
			for (String certificate : certificates) {
				certificateData.add(decodePEM(certificate));
			}
		} catch (IOException exn) {
			throw new IllegalArgumentException("Failed to decode certificate data", exn);
		}
		http.pinCertificate(server, certificateData);
	}

	/**
	 * Decode a PEM-encoded certificate by decoding base64 body and
	 * discarding the first and last lines.
	 *
	 * @param certificate  data to decode
	 *
	 * @return the certificate body as byte array
	 */
	private byte[] decodePEM(String certificate) throws IOException {
		BufferedReader r = new BufferedReader(new StringReader(certificate));
		StringBuilder result = new StringBuilder();

		String line;
		while ((line = r.readLine()) != null) {
			// A BEGIN marker restarts the buffer, so only the body after the last BEGIN before the
			// first END line is decoded; text without markers is decoded whole.
			if (line.startsWith("-----BEGIN ")) {
				result = new StringBuilder();
				continue;
			}
			if (line.startsWith("-----END "))
				break;
			result.append(line);
		}
		return Base64Variants.getDefaultVariant().decode(result.toString());
	}

	/**
	 * Marks the session as new rather than clearing it, so hasSsoCookie reports false and the next
	 * request sends "new" in the identity header.
	 */
	private void resetSession() {
		session.setSessionId("new");
	}

	public boolean isEnableCustomSessionManagement() {
		return enableCustomSessionManagement;
	}

	public void setEnableCustomSessionManagement(boolean enableCustomSessionManagement) {
		this.enableCustomSessionManagement = enableCustomSessionManagement;
	}

	public HttpExecutor getHttpClient() {
		return http;
	}

	/**
	 * Only an executor this client created is shut down.
	 */
	public void dispose() {
		if (!externalClient)
			http.shutdown();
	}

	/**
	 * Execute server call
	 *
	 * @return Server result object
	 */
	public Object call(final String module, final String service, final String method, final Type returnType,
			final Object[] args, final Type[] paramTypes) throws Throwable {
		// The lambda captures every argument, so the identical request can be executed more than
		// once.
		RepeatableCall cmd = () -> repeatableCall(module, service, method, returnType, args, paramTypes);
		return callWithRetry(cmd);
	}

	private Object repeatableCall(final String module, final String service, final String method, final Type returnType,
			final Object[] args, final Type[] paramTypes) throws Throwable {
		if (oauthInfo.getAppId() == null || oauthInfo.getAppVersion() == null || oauthInfo.getAppPlatform() == null) {
			// Applications should always set the appId
			throw new IllegalStateException("You must set appId and appVersion before calling any function.");
		}
		String url = protocol + "://" + server;
		if (port > 0) {
			url += ":" + String.valueOf(port);
		}
		url += '/' + module + '/' + service + '/' + method;

		Throwable error = null;
		Object result = null;
		// Keyed by lock identity; collects every lock acquired during this call for release in the
		// finally block.
		Map<Lock, String> locks = new IdentityHashMap<Lock, String>();
		HttpResult response = null;

		try {
			byte[] body = toJson(args, paramTypes);
			if (LOG.isTraceEnabled())
				LOG.trace("{}:\n-> {}", url, new String(body, UTF_8));
			else
				LOG.debug("{}", url);
			boolean done = false;

			// Build the request headers and delay the request if necessary

			final Map<String, String> headers = new HashMap<String, String>();
			if (enableCustomSessionManagement) {
				String sessionId = session.getSessionId();
				if (sessionId == null || sessionId.isEmpty()) {
					// An absent or empty session id is sent as "new".
					sessionId = "new";
				}
				headers.put(IDENTITY_HEADER, sessionId);
			}
			// A deadline that is zero or already past gives no delay; a deadline 300 ms ahead
			// sleeps 300 ms and reports 300 in the delayed header.
			final long actualRequestDelay = Math.max(0, nextRequestTimestamp - System.currentTimeMillis());
			if (actualRequestDelay > 0) {
				Thread.sleep(actualRequestDelay);
				headers.put(BACKPRESSURE_REQUEST_DELAYED_HEADER, String.valueOf(actualRequestDelay));
			}

			final boolean hardBackpressureSupported = currentRequestFlags.get()
					.contains(RequestFlag.ALLOW_HARD_BACKPRESSURE);
			if (hardBackpressureSupported) {
				headers.put(BACKPRESSURE_HARD_ALLOWED_HEADER, "1");
			}

			// Repeat the request until we reach the final result or a HTTP error. This can take several steps
			// in case of redirects and authentication requests
			lock(locks, module);
			// The module lock is already held here, so the first POST and every follow-up request
			// run under it.
			response = http.post(url, body, "application/json", headers);
			reportTrace(HttpMethod.POST, url, response, actualRequestDelay);

			while (!done) {
				// A non-empty identity from any response in the chain replaces the stored session
				// and is sent with the following redirect or auth request.
				String ssoIdentity = response.getHeader(IDENTITY_HEADER);
				if (ssoIdentity != null && !ssoIdentity.isEmpty()) {
					// Retain SSO cookie
					session.setSessionId(ssoIdentity);
					headers.put(IDENTITY_HEADER, ssoIdentity);
				}

				final String requestedDelay = response.getHeader(BACKPRESSURE_REQUEST_DELAY_HEADER);
				if (requestedDelay != null) {
					try {
						long requestDelay = Long.parseLong(requestedDelay);
						// A header of 2500 puts the deadline 2500 ms ahead; negative values become
						// 0 and values above MAX_SERVER_REQUEST_DELAY are capped. An unparsable
						// value keeps the previous deadline, while an absent header clears it.
						requestDelay = Math.max(0, Math.min(requestDelay, MAX_SERVER_REQUEST_DELAY));
						nextRequestTimestamp = System.currentTimeMillis() + requestDelay;
					} catch (NumberFormatException e) {
						// Ignore
					}
				} else {
					nextRequestTimestamp = 0L;
				}

				// Checked in this order: 302 or 202 with a location is followed by GET; any
				// response asking for authorization triggers the auth POST; 401 and 403 fail; 200
				// and 400 end the loop; 503 is a retry signal only when hard backpressure is
				// allowed; 404, 405, 502 and other 503s count as unreachable; anything else fails
				// with a header dump.
				int status = response.getStatus();
				if ((status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_ACCEPTED)
						&& response.getHeader("location") != null) {
					// Redirect request
					String location = response.getHeader("location");
					assert location != null;
					response.close();
					String redirectModule = location.replaceAll("^(http(s?):\\/\\/[^\\/]+)?/([^\\/?#]+).*$", "$3");
					// The redirect target may belong to another module, so its lock is taken as
					// well; all held locks are released together at the end.
					lock(locks, redirectModule);
					response = http.get(location, headers);
					reportTrace(HttpMethod.GET, location, response, actualRequestDelay);

				} else if (response.getHeader(AUTH_REQUIRED_HEADER) != null) {
					// Authorize
					String authHeader = response.getHeader(AUTH_REQUIRED_HEADER);
					assert authHeader != null;
					response.close();

					// addUrlParam drops null values, so an unset locale, device id, API key or SDK
					// field is omitted rather than sent empty.
					StringBuilder b = new StringBuilder();
					String encoding = "UTF-8";
					addUrlParam(b, "app_id", oauthInfo.getAppId(), encoding);
					addUrlParam(b, "app_version", oauthInfo.getAppVersion(), encoding);
					addUrlParam(b, "app_platform", oauthInfo.getAppPlatform(), encoding);
					addUrlParam(b, "locale", oauthInfo.getLocale(), encoding);
					addUrlParam(b, "device_id", oauthInfo.getDeviceId(), encoding);
					addUrlParam(b, "api_key", oauthInfo.getApiKey(), encoding);
					addUrlParam(b, "sdk_version", oauthInfo.getSdkVersion(), encoding);
					addUrlParam(b, "sdk_type", oauthInfo.getSdkType(), encoding);
					addUrlParam(b, "sdk_platform", "Java", encoding);

					// Auth requests are serialized on their own lock, which lock() still takes
					// when an SSO cookie exists.
					lock(locks, AUTH_LOCKNAME);
					response = http.post(authHeader, b.toString().getBytes(Charset.forName(encoding)),
							"application/x-www-form-urlencoded",
							headers);
					reportTrace(HttpMethod.POST, authHeader, response, actualRequestDelay);

				} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new ServiceException("HTTP Protocol Error",
							"HTTP access denied (status " + status + "), please check your credentials",
							readError(response));
				} else if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_BAD_REQUEST) {
					// 400 is a final answer whose body is turned into an exception after the loop.
					done = true;
				} else if (status == HttpURLConnection.HTTP_UNAVAILABLE && hardBackpressureSupported) {
					throw new RetryAttemptExpected();
				} else if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_BAD_METHOD
						|| status == HttpURLConnection.HTTP_BAD_GATEWAY || status == HttpURLConnection.HTTP_UNAVAILABLE) {
					throw new ConnectException("Service not reachable. Status " + status);
				} else {
					Map<String, List<String>> responseHeaders = response.getHeaders();
					StringBuilder b = new StringBuilder();
					b.append("Received unexpected status ").append(status).append(" for url ").append(url)
							.append("\nHeaders:\n");
					// Authorization, cookie and identity values are masked before the dump goes
					// into the exception message.
					for (String header : responseHeaders.keySet()) {
						for (String value : responseHeaders.get(header)) {
							if ("Authorization".equalsIgnoreCase(header) || "Set-Cookie".equalsIgnoreCase(header)
									|| IDENTITY_HEADER.equalsIgnoreCase(header))
								value = "***";
							b.append("  ").append(header).append(": ").append(value).append("\n");
						}
					}
					throw new ServiceException("HTTP Protocol Error", b.toString(), readError(response));
				}
			}

			if (response.getStatus() == HttpURLConnection.HTTP_OK) {
				InputStream data = response.getContent();
				// A null stream or a void return type leaves the result null without parsing.
				if (data != null && !Void.TYPE.equals(returnType)) {
					result = fromJson(data, returnType);
				}
			} else {
				error = readError(response);
			}

		} catch (ServiceException exn) {
			// ServiceException and RetryAttemptExpected pass through unchanged; any other
			// exception, including an interrupted sleep, is wrapped with the URL appended.
			throw exn;
		} catch (RetryAttemptExpected retry) {
			throw retry;
		} catch (Exception exn) {
			LOG.debug("Unexpected error in server communication", exn);
			throw new ServiceException(exn.toString() + "(" + url + ")", exn);
		} finally {
			// Runs on every exit path: releases each lock this call acquired, then closes the last
			// response, ignoring close failures.
			for (Lock lock : locks.keySet()) {
				lock.unlock();
			}
			try {
				if (response != null) {
					response.close();
				}
			} catch (Exception ignore) {
				// Ignore
			}
		}

		// The server error is thrown only after the locks are released and the response is closed.
		if (error != null) {
			if (LOG.isDebugEnabled())
				LOG.debug("<- {}\n", error.getMessage());
			throw error;
		}
		// The decoded result is serialized again only for trace logging.
		if (LOG.isTraceEnabled()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			jsonMapper.writeValue(out, result);
			LOG.trace("<- {}\n", new String(out.toByteArray(), UTF_8));
		}
		return result;
	}

	private boolean hasSsoCookie() {
		String sessionId = session.getSessionId();
		// A stored id of "new", in any case, means no server-issued session yet.
		return sessionId != null && !sessionId.isEmpty() && !sessionId.equalsIgnoreCase("new");
	}

	/**
	 * Expects a body such as {"error":{"type":"java.lang.IllegalStateException","message":"..."}}
	 * and tries to rebuild that exception class. If the class cannot be rebuilt, it returns a
	 * ServiceException with the given type and message; if the body is not JSON of that shape, it
	 * returns one with UNKNOWN and the raw body.
	 */
	@SuppressWarnings("unchecked")
	@Nonnull
	private Throwable readError(@Nonnull HttpResult response) {
		String data = null;
		try {
			data = response.getContentAsString();
		} catch (Exception ignore) {
			return new ServiceException(ServiceException.UNKNOWN, "Could not read server response");
		}
		if (data == null) {
			return new ServiceException(ServiceException.UNKNOWN, "No server response");
		}

		String type = ServiceException.UNKNOWN;
		String message = data;
		Throwable exn = null;
		try {
			Object errorObject = jsonMapper.readValue(data, Object.class);
			if (errorObject instanceof Map) {
				Object error = ((Map) errorObject).get("error");
				if (error instanceof Map && ((Map) error).containsKey("type")) {
					type = (String) ((Map) error).get("type");
					message = (String) ((Map) error).get("message");

					exn = fromErrorObject((Map<String, ?>) error, true);
				}
			}
		} catch (Exception ignore) {
			// No detailed error - this will just return the raw server response
		}

		if (exn == null)
			exn = new ServiceException(type, message);
		return exn;
	}

	/**
	 * Rebuilds one level of the JSON error tree and recurses into "cause". At the top level a
	 * second instance of the same type becomes the cause and receives the server stack trace, so
	 * the thrown exception keeps the client trace while its cause shows the server frames. Nested
	 * levels get the server trace set directly. A failure partway returns what was built so far,
	 * or null when the type could not be instantiated.
	 */
	@SuppressWarnings("unchecked")
	private Throwable fromErrorObject(Map<String, ?> json, boolean first) {
		Throwable exn = null;
		try {
			String type = (String) json.get("type");
			String message = (String) json.get("message");
			exn = reconstructError(type, message);

			if (exn != null) {
				Throwable serverException = exn;
				if (json.containsKey("stackTrace")) {
					if (first) {
						serverException = reconstructError(type, message);
						exn.initCause(serverException);
					}

					List<Map<String, ?>> stackTrace = (List<Map<String, ?>>) json.get("stackTrace");
					StackTraceElement[] st = new StackTraceElement[stackTrace.size()];
					int n = 0;
					for (Map<String, ?> line : stackTrace) {
						StackTraceElement e = new StackTraceElement((String) line.get("declaringClass"),
								(String) line.get("methodName"), (String) line.get("fileName"),
								((Number) line.get("lineNumber")).intValue());
						st[n++] = e;
					}

					// Written through Throwable's private field; if reflective access is refused,
					// the catch below leaves the exception without the server trace.
					Field stackTraceField = Throwable.class.getDeclaredField("stackTrace");
					stackTraceField.setAccessible(true);
					stackTraceField.set(serverException, st);
				}

				if (json.containsKey("cause")) {
					serverException.initCause(fromErrorObject((Map<String, ?>) json.get("cause"), false));
				}
			}

		} catch (Exception ignore) {
		}
		return exn;
	}

	/**
	 * Loads the class without initializing it and builds it only if it is a Throwable, preferring
	 * a (String) constructor and otherwise using the no-arg constructor and setting the message
	 * field reflectively. Returns null when the class is unknown, not a Throwable, or cannot be
	 * instantiated.
	 */
	private Throwable reconstructError(String type, String message) {
		Throwable exn = null;
		try {
			Class<?> errorClass = Class.forName(type, false, RestClient.class.getClassLoader());
			if (Throwable.class.isAssignableFrom(errorClass)) {
				try {
					Constructor<?> constructor = errorClass.getConstructor(String.class);
					exn = (Throwable) constructor.newInstance(message);

				} catch (Exception ignore) {
					// Fall back to the default constructor and set the message directly
					exn = (Throwable) errorClass.newInstance();

					if (message != null && message.length() > 0) {
						Field detailMessage = Throwable.class.getDeclaredField("detailMessage");
						detailMessage.setAccessible(true);
						detailMessage.set(exn, message);
					}

				} catch (AssertionError ignore) {
					// Fall back to the default constructor and set the message directly
					exn = (Throwable) errorClass.newInstance();

					if (message != null && message.length() > 0) {
						Field detailMessage = Throwable.class.getDeclaredField("detailMessage");
						detailMessage.setAccessible(true);
						detailMessage.set(exn, message);
					}
				}
			}

		} catch (Exception ignore) {
		}
		return exn;
	}

	/**
	 * Create JSON encoded binary of the given object
	 *
	 * @return JSON encoded parameter data
	 */
	protected final byte[] toJson(@Nullable Object[] args, @Nullable Type[] paramTypes) throws IOException {
		// Writes the arguments as one JSON array in parameter order, so ("a", 3) gives ["a",3].
		// Each value uses its declared parameter type when one exists at that index and its
		// runtime type otherwise; null args give [].
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JsonFactory jsonFactory = jsonMapper.getFactory();
		JsonGenerator w = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
		w.writeStartArray();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				final Object arg = args[i];
				if (paramTypes != null && paramTypes.length > i) {
					jsonMapper.writeObject(w, arg, paramTypes[i]);
				} else {
					w.writeObject(arg);
				}
			}
		}
		w.writeEndArray();
		// Closing the generator flushes its buffered output into out; reading out before this
		// could yield a truncated array.
		w.close();

		return out.toByteArray();
	}

	/**
	 * Decode JSON object from given stream and return the object
	 *
	 * @param data
	 *          to decode
	 *
	 * @return the data converted to a Java object
	 */
	protected final Object fromJson(@Nonnull InputStream data, @Nonnull Type type) throws IOException {
		// The reflective Type, which may be generic such as List<Foo>, becomes a Jackson JavaType
		// so element types are kept during decoding.
		return jsonMapper.readValue(data, TypeFactory.defaultInstance().constructType(type));
	}

	protected final String toUrlParam(String s, String encoding) throws UnsupportedEncodingException {
		if (s == null) {
			return "";
		}
		return URLEncoder.encode(s, encoding);
	}

	protected final StringBuilder addUrlParam(StringBuilder b, String key, String value, String encoding)
			throws UnsupportedEncodingException {
		// Null values are skipped entirely and separators appear only between written pairs, for
		// example app_id=a&locale=de.
		if (value != null) {
			if (b.length() > 0)
				b.append("&");
			b.append(key);
			b.append("=");
			b.append(toUrlParam(value, encoding));
		}
		return b;
	}

	public byte[] get(String url) throws IOException {
		return download(url, null, HttpURLConnection.HTTP_OK, -1);
	}

	/**
	 * dataEnd is exclusive: (10, 20) requests "bytes=10-19", expects 206 Partial Content and reads
	 * exactly 10 bytes.
	 */
	public byte[] get(String url, int dataStart, int dataEnd) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Range", "bytes=" + dataStart + "-" + (dataEnd - 1));
		return download(url, headers, HttpURLConnection.HTTP_PARTIAL, dataEnd - dataStart);
	}

	/**
	 * Fetches without locks or session headers. Any status other than expectedStatus throws
	 * IOException, with the body as the message when the status is 400 or higher and the declared
	 * content length is positive. An expectedLength of -1 defers to the response's content length.
	 */
	private byte[] download(String url, Map<String, String> headers, int expectedStatus, long expectedLength)
			throws IOException {
		int status;
		HttpResult response;

		try {
			response = http.get(url, headers);
			reportTrace(HttpMethod.GET, url, response, 0L);
			status = response.getStatus();

		} catch (IOException e) {
			throw new IOException("Could not download the data from the server", e);
		}

		if (status != expectedStatus) {
			String message = "Unexpected response code from the server: " + status;
			try {
				if (status >= 400 && response.getContentLength() > 0)
					message = response.getContentAsString();
			} catch (Exception exn) {
				// Ignore
			}
			response.close();
			throw new IOException(message);
		}

		try {
			return readContent(response, expectedLength);
		} finally {
			response.close();
		}
	}

	/**
	 * With a known length, given or from the content length, it fills an exact-size array and
	 * throws EOFException if the stream ends early, for example after 6 of 10 bytes. With no
	 * length it reads to the end of the stream in 4096-byte chunks. A missing stream returns null.
	 */
	private byte[] readContent(HttpResult response, long length) throws IOException {
		if (length < 0)
			length = response.getContentLength();
		InputStream content = response.getContent();
		if (content == null)
			return null;

		try {
			if (length >= 0) {
				if (length > Integer.MAX_VALUE) {
					throw new IOException("File too large");
				}
				byte[] result = new byte[(int) length];
				for (int pos = 0; pos < result.length;) {
					int bytesRead = content.read(result, pos, result.length - pos);
					if (bytesRead < 0)
						throw new EOFException(
								"Unexpected end of data. Expected " + length + " bytes but got only " + pos);
					pos += bytesRead;
				}
				return result;

			} else {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = content.read(buffer)) >= 0) {
					result.write(buffer, 0, bytesRead);
				}
				return result.toByteArray();
			}

		} finally {
			content.close();
		}
	}

	/**
	 * Each interface method maps to a service call named after the interface's simple name: module
	 * "m", interface Foo and method bar post to .../m/Foo/bar with the method's generic return and
	 * parameter types.
	 */
	public <API> API createProxy(final String module, final Class<API> interfaceClass) {
		@SuppressWarnings("unchecked")
		API result = interfaceClass.cast(
				Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { interfaceClass },
						new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				return call(module, interfaceClass.getSimpleName(), method.getName(),
						method.getGenericReturnType(), args, method.getGenericParameterTypes());
			}
		}));
		return result;
	}

	/**
	 * Tracing is per thread and off by default; reportTrace records nothing unless the calling
	 * thread enabled it.
	 */
	private static final ThreadLocal<Boolean> enableRequestTracing = new ThreadLocal<Boolean>() {
			protected Boolean initialValue() {
				return false;
			}
		};
	private static final ThreadLocal<List<RequestTrace>> traces = new ThreadLocal<List<RequestTrace>>() {
		protected List<RequestTrace> initialValue() {
			return new ArrayList<RequestTrace>();
		}
	};

	private static void reportTrace(HttpMethod method, String url, HttpResult response, long actualRequestDelay)
			throws IOException {
		if (!enableRequestTracing.get()) {
			return;
		}

		Map<String, List<String>> headers = response.getHeaders();
		if (actualRequestDelay > 0) {
			// The headers are copied before the delayed-header entry is added, so the response's
			// own header map is left untouched.
			headers = new HashMap<>(headers);
			headers.put(BACKPRESSURE_REQUEST_DELAYED_HEADER,
					Collections.singletonList(String.valueOf(actualRequestDelay)));
		}

		RequestTrace requestTrace = new RequestTrace(method, url, response.getStatus(), headers);
		traces.get().add(requestTrace);
	}

	/**
	 * Hands over the thread's collected traces and removes the thread-local, so later traces start
	 * a fresh list; with tracing off it returns an empty list.
	 */
	public static List<RequestTrace> pullRequestTraces() {
		if (!enableRequestTracing.get()) {
			LOG.debug("Enable diagnostics on the {} for the current thread to pull request traces.",
							RestClient.class.getSimpleName());
			return Collections.emptyList();
		}

		try {
			return traces.get();
		} finally {
			traces.remove();
		}
	}

	/**
	 * Disabling also discards traces not yet pulled.
	 */
	public static void setEnableRequestTracing(boolean enableRequestTracing) {
		RestClient.enableRequestTracing.set(enableRequestTracing);
		if (!enableRequestTracing) {
			traces.remove();
		}
	}

	public static boolean isRequestFlagEnabled(RequestFlag flag) {
		return currentRequestFlags.get().contains(flag);
	}

	/**
	 * Flags stay set for the thread until disabled or cleared, so they apply to every later call
	 * that thread makes through any RestClient.
	 */
	public static void enableRequestFlags(RequestFlag... flags) {
		currentRequestFlags.get().addAll(Arrays.asList(flags));
	}

	public static void disableRequestFlags(RequestFlag... flags) {
		currentRequestFlags.get().removeAll(Arrays.asList(flags));
	}

	public static void clearRequestFlags() {
		currentRequestFlags.get().clear();
	}
}

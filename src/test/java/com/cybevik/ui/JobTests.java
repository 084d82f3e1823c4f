package com.cybevik.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.BaseApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.User;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What the job tests share: running Robolectric's paused main looper, and signing a user in as the login page does. */
public final class JobTests {
	private JobTests() {
	}

	/** How long a wait lasts unless a step says otherwise. */
	private static final long WAIT_MILLIS = 30000;

	public static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, its clock advancing, until the condition holds; the server and the chat answer on other threads. */
	public static void await(BooleanSupplier condition) {
		await(condition, WAIT_MILLIS);
	}

	/** The same, waiting up to millis. */
	public static void await(BooleanSupplier condition, long millis) {
		waitFor(condition, () -> idle(20), millis);
	}

	/** The same, running only what is due now, without moving the looper's clock. */
	public static void awaitIdle(BooleanSupplier condition) {
		waitFor(condition, ShadowLooper::idleMainLooper, WAIT_MILLIS);
	}

	private static void waitFor(BooleanSupplier condition, Runnable step, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			step.run();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		step.run();
	}

	/** Signs the user of this WeChat code in through the app's client and keeps it current; waiter runs the looper. */
	public static User signIn(String code, Consumer<BooleanSupplier> waiter) {
		final String[] json = new String[1];
		ApiClient.getInstance().loginWithOAuth("weixin", "device", "robolectric", code, "app", 1, new ApiCallback() {
			public void onSuccess(ApiResponse res) {
				json[0] = res.getString("user");
			}

			public void onError2(ApiResponse res) {
			}

			public void onFailure(int code, Header[] headers, byte[] body, Throwable e) {
			}

			public void onNetworkError() {
			}

			public void onFinish() {
			}
		});
		waiter.accept(() -> json[0] != null);
		return User.current(User.fromJSON(json[0]));
	}

	/** The session cookie the server set at sign-in, as a Cookie header value. */
	public static String sessionCookie() {
		for (Cookie c : BaseApiClient.getCookieStore(RuntimeEnvironment.getApplication()).getCookies()) {
			if ("sid".equals(c.getName())) {
				return "sid=" + c.getValue();
			}
		}
		return null;
	}

	/**
	 * A form-encoded call to the server at base over plain HTTP, as another user or phone makes it, with that cookie;
	 * setCookie, when given, takes the session cookie the server sets. Returns the whole answer.
	 */
	public static JsonObject http(String base, String method, String path, String cookie, String[] setCookie, String... kv) {
		try {
			StringBuilder q = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2) {
				q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(base + path + ("GET".equals(method) ? "?" + q : "")).openConnection();
			c.setRequestMethod(method);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			if ("POST".equals(method)) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(q.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			if (setCookie != null) {
				setCookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(body);
			}
			return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException(path, e);
		}
	}
}

package com.cybevik.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.BaseApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.User;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What the job tests share: running Robolectric's paused main looper, and signing a user in as the login page does. */
public final class JobTests {
	private JobTests() {
	}

	public static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, its clock advancing, until the condition holds; the server and the chat answer on other threads. */
	public static void await(BooleanSupplier condition) {
		waitFor(condition, () -> idle(20));
	}

	/** The same, running only what is due now, without moving the looper's clock. */
	public static void awaitIdle(BooleanSupplier condition) {
		waitFor(condition, ShadowLooper::idleMainLooper);
	}

	private static void waitFor(BooleanSupplier condition, Runnable step) {
		long end = System.currentTimeMillis() + 8000;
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
}

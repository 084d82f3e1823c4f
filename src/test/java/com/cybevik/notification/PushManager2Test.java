/*
 * Checks that the push manager keeps retrying to bind its client id to the current user until the
 * server accepts the bind. Each test instance starts a stub ApiServer on a free port, and the test
 * points the app's API base at it through a system property. pollStatus asks the stub's push-poll
 * endpoint whether the id is bound. pollAfter repeats that while advancing Robolectric's paused
 * main looper, so the manager's scheduled retries get to run. The test first sees the binds
 * refused, then signs in over OAuth and expects a later retry to land.
 */
package com.cybevik.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushManager2Test {
    /**
     * Port 0 lets the server pick a free port. Field initialisers run in textual order, so server
     * must stay above base, which reads its port.
     */
    private final ApiServer server = ApiServer.start(0);
    private final String base = "http://localhost:" + server.port();

    @After
    public void stop() {
        // Clears the user made current by the test and the base-URL property, so neither carries
        // into a later test in the same process.
        User.logout();
        System.clearProperty("cybevik.api.base");
        server.stop();
    }

    /** The server's answer to polling for this client id: 404 until a user has bound it. */
    private int pollStatus(String clientId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/stub/push/poll?clientId=" + clientId).openConnection();
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    /**
     * Polls once per 50 ms of looper time until the id is bound or millis of looper time have
     * passed, then polls once more for the result. For example, millis 600 gives at most 12 rounds
     * (t = 0, 50, …, 550). idleFor only moves the looper clock, so the real sleep gives the
     * server's threads time to answer.
     */
    private int pollAfter(long millis, String clientId) throws Exception {
        for (long t = 0; t < millis && pollStatus(clientId) != HttpURLConnection.HTTP_OK; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return pollStatus(clientId);
    }

    @Test
    public void bindingIsRetriedUntilTheServerTakesIt() throws Exception {
        // Set before the first setToken, so the manager's bind requests already go to this stub.
        System.setProperty("cybevik.api.base", base);
        User user = new User();
        user.id = 1;
        // A current user with id 1 gives the manager someone to bind the id to, even though no
        // sign-in has reached the server.
        User.current(user);
        PushManager2.getInstance().setToken("client-1");
        // no server session yet: each bind is refused and tried again
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, pollAfter(600, "client-1"));

        // Every callback is empty because the outcome of the sign-in is observed only through the
        // poll status below.
        ApiClient.getInstance().loginWithOAuth("weixin", "device", "phone", "code-1", "", 1, new ApiCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            }

            @Override
            public void onNetworkError() {
            }

            @Override
            public void onSuccess(ApiResponse res) {
            }

            @Override
            public void onError2(ApiResponse res) {
            }

            @Override
            public void onFinish() {
            }
        });
        // A much longer window than the first wait: the next retry has to fire after the sign-in
        // has completed on the server's threads.
        assertEquals(HttpURLConnection.HTTP_OK, pollAfter(10000, "client-1"));
    }
}

/*
 * Integration tests of ApiServer through the app's own ApiClient over real HTTP. One server is
 * started for the whole class and the client's base URLs point at it, so users and posts made by
 * one test stay on the server for the next. call turns each asynchronous request into a blocking
 * answer by pumping the main looper, and login and profile build on it. Every test starts logged
 * out. Each test that logs in uses an OAuth code no other test uses, so it gets its own user.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

/** The replacement server as the app reaches it: through ApiClient, its cookie session and its envelope. */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {
    private static ApiServer server;
    private ApiClient client;
    private boolean viaError2;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start(0);
        // The URLs use server.port() rather than the 0 passed in, so they follow the port the
        // server actually bound. They are set here, before setUp builds any ApiClient.
        System.setProperty("cybevik.api.base", "http://localhost:" + server.port());
        System.setProperty("cybevik.api.baseV2", "http://localhost:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        client = new ApiClient(RuntimeEnvironment.getApplication());
        client.clearSession();
    }

    /** Runs one call and waits for its answer: the response of onSuccess or onError2 (null on a transport failure). */
    private ApiResponse call(Consumer<ApiCallback> request) throws InterruptedException {
        // One-element arrays let the anonymous callback write results that this method reads after
        // the wait.
        final ApiResponse[] answer = new ApiResponse[1];
        final boolean[] done = new boolean[1];
        // Reset on every call, since onError2 is the only callback that sets it.
        viaError2 = false;
        request.accept(new ApiCallback() {
            // A failure or network error ends the wait but leaves the answer null.
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                done[0] = true;
            }

            public void onNetworkError() {
                done[0] = true;
            }

            public void onSuccess(ApiResponse res) {
                answer[0] = res;
                done[0] = true;
            }

            public void onError2(ApiResponse res) {
                viaError2 = true;
                answer[0] = res;
                done[0] = true;
            }

            public void onFinish() {
            }
        });
        // A callback posted to the main looper only runs when the test idles it, so this idles and
        // then sleeps 10 ms, up to 1000 times, about 10 seconds in all.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no answer", done[0]);
        return answer[0];
    }

    private int login(String code) throws InterruptedException {
        ApiResponse res = call(cb -> client.loginWithOAuth("weixin", "device", "test", code, "", 1, cb));
        // A code of 1 marks success throughout these tests.
        assertEquals(1, res.getCode());
        return res.getResult().optJSONObject("user").optInt("id");
    }

    private JSONObject profile() throws Exception {
        ApiResponse res = call(cb -> client.updateProfile(cb));
        assertEquals(1, res.getCode());
        // updateProfiles holds the profile as a JSON string, so it is parsed a second time.
        return new JSONObject(res.getString("updateProfiles"));
    }

    @Test
    public void loginKeepsTheSessionByCookieAndTheSameCodeIsTheSameUser() throws Exception {
        int id = login("code-a");
        assertEquals(id, profile().getInt("id"));
        // After the cookie is cleared, logging in with the same code must give back the same user
        // id, and a new code must give a different one.
        client.clearSession();
        assertEquals(id, login("code-a"));
        assertTrue(login("code-b") != id);
    }

    @Test
    public void aCallWithoutSessionIsToldToLogIn() throws Exception {
        ApiResponse res = call(cb -> client.getContactList(cb));
        assertTrue(viaError2);
        assertEquals(AppApi.LOGIN_REQUIRED, res.getCode());
        assertTrue(res.isLoginRequired());
    }

    @Test
    public void aValueSetIsReadBack() throws Exception {
        login("code-c");
        assertEquals(1, call(cb -> client.setAbout("hello there", cb)).getCode());
        assertEquals(1, call(cb -> client.setBirthday("2000-02-29", cb)).getCode());
        JSONObject me = profile();
        assertEquals("hello there", me.getString("about"));
        assertEquals("2000-02-29", me.getString("birthday"));
    }

    @Test
    public void genderAndSchoolAreSetOnce() throws Exception {
        login("code-f");
        assertEquals(1, call(cb -> client.setGender(2, cb)).getCode());
        assertEquals(1, call(cb -> client.setSchoolId(5, cb)).getCode());
        // Second attempts come back with an error description, and the profile read below shows
        // that the first values were kept.
        assertEquals("性别只能设置一次", call(cb -> client.setGender(1, cb)).getErrorDescription());
        assertEquals("学校已设置为复旦大学，不能修改", call(cb -> client.setSchoolId(1, cb)).getErrorDescription());
        JSONObject me = profile();
        assertEquals(2, me.getInt("gender"));
        assertEquals(5, me.getInt("schoolId"));
    }

    @Test
    public void feedsPageByLastId() throws Exception {
        login("code-d");
        for (int i = 0; i < 12; i++) {
            final int n = i;
            call(cb -> client.addPicture("http://localhost/p" + n + ".png", "picture " + n, 10, 10, cb));
        }
        // Twelve posts at ten per page leave at least two for the page after lastId. That page's
        // first feed must be older, with a smaller id.
        ApiResponse first = call(cb -> client.getFeeds(0, cb));
        assertEquals(10, first.getResult().getJSONArray("feeds").length());
        int lastId = first.getInt("lastId");
        ApiResponse second = call(cb -> client.getFeeds(lastId, cb));
        assertTrue(second.getResult().getJSONArray("feeds").length() >= 2);
        assertTrue(second.getResult().getJSONArray("feeds").getJSONObject(0).getInt("id") < lastId);
    }

    @Test
    public void aBadParameterComesBackAsAnErrorEnvelope() throws Exception {
        login("code-e");
        // Gender 7 is outside the values the server accepts, so the answer comes through onError2
        // with BAD_PARAM.
        ApiResponse res = call(cb -> client.setGender(7, cb));
        assertTrue(viaError2);
        assertEquals(AppApi.BAD_PARAM, res.getCode());
        assertTrue(res.getErrorDescription().length() > 0);
        assertEquals(AppApi.NOT_FOUND, call(cb -> client.getUserHomeByShowId("no-such-user", cb)).getCode());
    }
}

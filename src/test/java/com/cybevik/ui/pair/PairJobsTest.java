package com.cybevik.ui.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.Contact;
import com.cybevik.model.Pair;
import com.cybevik.model.User;
import com.cybevik.notification.PushHandler;
import com.cybevik.ui.LauncherUI;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.chat.TalkUI;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** The pairing jobs, run as a user runs them against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PairJobsTest {
    private final ApiServer server = ApiServer.start(0);
    private final String base = "http://localhost:" + server.port();

    @Before
    public void pointAtServer() {
        System.setProperty("cybevik.api.base", base);
        System.setProperty("cybevik.api.baseV2", base);
    }

    @After
    public void stop() {
        EMChatManager.getInstance().logout(null); // the login page signs in to the chat too
        User.logout();
        System.clearProperty("cybevik.api.base");
        System.clearProperty("cybevik.api.baseV2");
        server.stop();
    }

    // ---- the world around the app ----

    /** Another user, signed in on its own session: one picture, a school and a birthday. */
    private static final class Peer {
        int id;
        String cookie;
    }

    private String[] http(String path, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return new String[] {body.toString("UTF-8"), c.getHeaderField("Set-Cookie")};
    }

    private Peer peer(String code, int schoolId) throws Exception {
        Peer p = new Peer();
        // a numeric code signs in with Renren (that Renren user id), any other with WeChat
        String[] login = http("/service/oauthlogin", code.matches("\\d+") ? "type=renren&token={\"user\":{\"id\":" + code + "}}"
                : "type=weixin&code=" + code, null);
        p.cookie = login[1].split(";")[0];
        p.id = JsonParser.parseString(login[0]).getAsJsonObject().getAsJsonObject("result")
                .getAsJsonObject("user").get("id").getAsInt();
        http("/service/user/addPicture", "url=" + base + "/stub/files/1/" + code + ".png", p.cookie);
        http("/service/setting", "schoolId=" + schoolId, p.cookie);
        http("/service/setting", "birthday=2000-01-01", p.cookie);
        return p;
    }

    private void likes(Peer p, int userId) throws Exception {
        http("/service/likeornot", "id=" + userId + "&type=yes", p.cookie);
    }

    /** A callback that records the answer (null result for an error). */
    private static class Answer extends ApiCallback {
        ApiResponse response;
        boolean done;

        public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
            done = true;
        }

        public void onNetworkError() {
            done = true;
        }

        public void onSuccess(ApiResponse res) {
            response = res;
        }

        public void onError2(ApiResponse res) {
        }

        public void onFinish() {
            done = true;
        }
    }

    private ApiResponse await(Answer answer) {
        waitFor(() -> answer.done);
        return answer.response;
    }

    /** Signs the app's user in through its own client, as the login page does. */
    private User signIn(String type, String code) throws Exception {
        Answer answer = new Answer();
        if ("renren".equals(type)) {
            ApiClient.getInstance().loginWithToken(type, "device", "phone", new JSONObject("{\"user\":{\"id\":" + code + "}}"), 1, answer);
        } else {
            ApiClient.getInstance().loginWithOAuth(type, "device", "phone", code, "", 1, answer);
        }
        User user = User.fromJSON(await(answer).getString("user"));
        User.current(user);
        return user;
    }

    /** The notices the server queued for the app's user, handed to the push handlers as MainTabUI does. */
    private void takeNotices() {
        Answer answer = new Answer();
        ApiClient.getInstance().getUnreadNotifications(answer);
        PushHandler.consumeMessages(await(answer).getString("notifications"));
    }

    private List<String> history(String type) {
        Answer answer = new Answer();
        ApiClient.getInstance().getPmHistory(answer);
        List<String> ids = new ArrayList<>();
        for (com.google.gson.JsonElement e : JsonParser.parseString(await(answer).getString("history")).getAsJsonArray()) {
            JsonObject h = e.getAsJsonObject();
            if (type.equals(h.get("type").getAsString())) ids.add(h.getAsJsonObject("model").get("id").getAsString());
        }
        return ids;
    }

    /** The default value the server holds for a filter row. */
    private String filter(int filter, int row) {
        Answer answer = new Answer();
        ApiClient.getInstance().getFilterDescription(2, answer);
        return JsonParser.parseString(await(answer).getString("json")).getAsJsonArray().get(filter).getAsJsonObject()
                .getAsJsonArray("rows").get(row).getAsJsonObject().get("defaultValue").getAsString();
    }

    /** The next activity the app started of that class. */
    private static Intent started(Class<?> type) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier done) {
        for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // ---- the pair tab ----

    private ActivityController<MainTabUI> mainTab;

    private CardStackView startPairTab() {
        mainTab = Robolectric.buildActivity(MainTabUI.class).setup();
        mainTab.get().findViewById(R.id.id_tab_bottom_pair).performClick();
        CardStackView stack = (CardStackView) mainTab.get().findViewById(R.id.pair_card_stack);
        waitFor(() -> stack.isShown() && !stack.cardQueue.isEmpty());
        return stack;
    }

    private static List<String> ids(List<Pair> pairs) {
        List<String> ids = new ArrayList<>();
        for (Pair p : pairs) ids.add(p.id);
        return ids;
    }

    /** Clicks the confirm button of the dialog on top, if one is showing (the first-time tips). */
    private static void confirmIfAsked() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.positive_button) != null) {
            dialog.findViewById(R.id.positive_button).performClick();
        }
        idle(100);
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void cardsShowTheUsersRecommendedForThePosition() throws Exception {
        Peer a = peer("a", 1);
        Peer b = peer("b", 2);
        signIn("weixin", "me");

        CardStackView stack = startPairTab();

        assertEquals(2, stack.cardQueue.size());
        assertTrue(ids(stack.getPairs()).containsAll(List.of(String.valueOf(a.id), String.valueOf(b.id))));
        assertEquals(View.GONE, mainTab.get().findViewById(R.id.pair_loading_view).getVisibility());
        idle(100);
        TextView school = (TextView) stack.cardQueue.peek().findViewById(R.id.text_school);
        assertTrue(school.getText().toString().matches("北京大学|清华大学"));
        assertEquals("1张照片", ((TextView) stack.cardQueue.peek().findViewById(R.id.text_picture_num)).getText().toString());
    }

    @Test
    public void likeAndNopeReachTheServerAndTheNextCardComes() throws Exception {
        peer("a", 1);
        peer("b", 2);
        User me = signIn("weixin", "me");
        CardStackView stack = startPairTab();
        String first = stack.cardQueue.peek().getModel().id;

        stack.findViewById(R.id.btn_like).performClick();
        confirmIfAsked();
        waitFor(() -> stack.cardQueue.size() == 1 && stack.findViewById(R.id.btn_nope).isEnabled());
        String second = stack.cardQueue.peek().getModel().id;
        stack.findViewById(R.id.btn_nope).performClick();
        confirmIfAsked();
        waitFor(() -> history("ignore").contains(second));

        assertEquals(List.of(first), history("like"));
        // the stack ran out: the tab asks again and says there is no one left
        TextView loadingText = (TextView) mainTab.get().findViewById(R.id.loading_text);
        waitFor(() -> mainTab.get().getString(R.string.pair_no_more).equals(loadingText.getText().toString()));
        // e, new, likes me: the push queues e on the empty tab, and the retry deals e
        Peer e = peer("e", 1);
        likes(e, me.id);
        // n, without a picture, likes me too: no card deals n
        Peer n = new Peer();
        n.cookie = http("/service/oauthlogin", "type=weixin&code=n", null)[1].split(";")[0];
        likes(n, me.id);
        takeNotices();
        mainTab.get().findViewById(R.id.pair_loading_view).performClick();
        waitFor(() -> ids(stack.getPairsInCardQueue()).equals(List.of(String.valueOf(e.id))));
    }

    @Test
    public void aCardsProfileLikeActsOnTheTopCard() throws Exception {
        Peer a = peer("a", 1);
        signIn("weixin", "me");
        CardStackView stack = startPairTab();

        tap(stack.cardQueue.peek());
        Intent profile = started(ProfileUI.class);
        assertEquals(String.valueOf(a.id), ((Pair) profile.getParcelableExtra("contact")).id);

        shadowOf(mainTab.get()).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("like", true));
        confirmIfAsked();
        waitFor(() -> stack.cardQueue.isEmpty());
        // the profile screen sent the like; the card only leaves
        assertTrue(history("like").isEmpty());
    }

    @Test
    public void aUserListPushAddsAndRemovesCardsAndAPairSuccessOpensTheChat() throws Exception {
        Peer a = peer("a", 1);
        Peer b = peer("b", 1);
        User me = signIn("weixin", "me");
        CardStackView stack = startPairTab();
        assertEquals(List.of(String.valueOf(a.id), String.valueOf(b.id)), ids(stack.getPairsInCardQueue()));

        // c, new to the server, and a like me: the server pushes them; c takes the card behind the top one
        Peer c = peer("c", 2);
        likes(c, me.id);
        likes(a, me.id);
        takeNotices();
        waitFor(() -> ids(stack.getPairsInCardQueue()).equals(List.of(String.valueOf(a.id), String.valueOf(c.id))));
        assertEquals(List.of(String.valueOf(b.id), String.valueOf(a.id), String.valueOf(c.id)), ids(stack.getPairs()));

        // c takes the like back from the history: the server's push takes c off the cards and b comes back;
        // the tab asks again and deals d, new, but not c, whom the push dealt already
        Peer d = peer("d", 2);
        http("/service/likeornot", "id=" + me.id + "&type=no&fromHistory=1", c.cookie);
        takeNotices();
        waitFor(() -> stack.cardQueue.size() == 3);
        assertEquals(List.of(String.valueOf(a.id), String.valueOf(b.id), String.valueOf(d.id)), ids(stack.getPairsInCardQueue()));
        // d, on the third card, and e, new, like me: d keeps its one card, e takes the card behind the top one
        Peer e = peer("e", 2);
        likes(d, me.id);
        likes(e, me.id);
        takeNotices();
        waitFor(() -> ids(stack.getPairs()).equals(List.of(String.valueOf(b.id), String.valueOf(a.id), String.valueOf(e.id), String.valueOf(d.id))));

        // I like a, who liked me: the server pairs us and pushes the talk
        stack.findViewById(R.id.btn_like).performClick();
        confirmIfAsked();
        waitFor(() -> history("like").contains(String.valueOf(a.id)));
        takeNotices();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ta_name) != null);
        Dialog matched = ShadowDialog.getLatestDialog();
        assertEquals("用户" + (100000 + a.id), ((TextView) matched.findViewById(R.id.ta_name)).getText().toString());
        matched.findViewById(R.id.send_msg).performClick();
        Intent talk = started(TalkUI.class);
        assertEquals(a.id, talk.getIntExtra("id", 0));
    }

    @Test
    public void filtersAreSavedAndTheCardsReloadWithThem() throws Exception {
        Peer a = peer("10002", 1);
        peer("b", 1);
        peer("10003", 2);
        signIn("renren", "10001");
        CardStackView stack = startPairTab();
        assertEquals(3, stack.getPairs().size());

        mainTab.get().findViewById(R.id.select).performClick();
        Intent request = started(PairSettingUI.class);
        PairSettingUI settings = Robolectric.buildActivity(PairSettingUI.class, request).setup().get();
        TextView footer = (TextView) settings.findViewById(R.id.set_school);
        waitFor(() -> "只推荐同一学校的同学".equals(footer.getText().toString()));

        settings.findViewById(R.id.btn_switch_gfriend).performClick();
        waitFor(() -> "true".equals(filter(0, 0)));
        // a school comes back from the school screen, then the school switch saves it
        settings.findViewById(R.id.add_school).performClick();
        Intent school = new Intent().putExtra("id", 1).putExtra("name", "北京大学");
        shadowOf(settings).receiveResult(started(SelectSchoolUI.class), 3001, school);
        settings.findViewById(R.id.btn_switch_school).performClick();
        waitFor(() -> "北京大学".equals(filter(1, 1)));

        // Home hands RESULT_OK back: the pair tab starts over with the filters
        shadowOf(settings).clickMenuItem(android.R.id.home);
        shadowOf(mainTab.get()).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Renren friends only, at 北京大学
        waitFor(() -> stack.isShown() && ids(stack.getPairs()).equals(List.of(String.valueOf(a.id))));
    }

    @Test
    public void schoolsAreListedSearchedChosenAndSaved() throws Exception {
        signIn("weixin", "me");
        ActivityController<SelectSchoolUI> select = Robolectric.buildActivity(SelectSchoolUI.class).setup();
        ListView list = (ListView) select.get().findViewById(R.id.school_list);
        waitFor(() -> list.getAdapter().getCount() == 10);

        ((EditText) select.get().findViewById(R.id.search)).setText("交通");
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        assertEquals(3001, shadowOf(select.get()).getResultCode());
        assertEquals("上海交通大学", shadowOf(select.get()).getResultIntent().getStringExtra("name"));

        // set mode saves the school as the user's own
        Intent setMode = new Intent().putExtra("setMode", true);
        select = Robolectric.buildActivity(SelectSchoolUI.class, setMode).setup();
        ListView list2 = (ListView) select.get().findViewById(R.id.school_list);
        ((EditText) select.get().findViewById(R.id.search)).setText("复旦");
        waitFor(() -> list2.getAdapter().getCount() == 1);
        shadowOf(list2).performItemClick(0);
        SelectSchoolUI done = select.get();
        waitFor(done::isFinishing);
        assertEquals(5, User.current().schoolId);
        assertEquals("复旦大学", User.current().school);
    }

    @Test
    public void historyListsDecisionsAndReversingALikeRemovesTheContact() throws Exception {
        Peer a = peer("a", 1);
        Peer b = peer("b", 2);
        User me = signIn("weixin", "me");
        likes(a, me.id);
        Answer like = new Answer();
        ApiClient.getInstance().likePair(String.valueOf(a.id), like);
        await(like);
        Answer nope = new Answer();
        ApiClient.getInstance().nopePair(String.valueOf(b.id), nope);
        await(nope);
        mainTab = Robolectric.buildActivity(MainTabUI.class).setup();
        takeNotices();
        waitFor(() -> Contact.fetch(a.id) != null);

        mainTab.get().findViewById(R.id.history).performClick();
        ActivityController<PairHistoryUI> history = Robolectric.buildActivity(PairHistoryUI.class, started(PairHistoryUI.class)).setup();
        ListView list = (ListView) history.get().findViewById(R.id.pair_history_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3); // two rows and the footer tip
        layOut(list);
        // newest first: b (ignored), then a (liked)
        View aRow = list.getChildAt(1);
        assertEquals(View.VISIBLE, aRow.findViewById(R.id.like_type).getVisibility());

        aRow.findViewById(R.id.un_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitFor(() -> history("ignore").contains(String.valueOf(a.id)));
        waitFor(() -> Contact.fetch(a.id) == null);
        layOut(list); // the row is gone from the list the ListView shows
        assertEquals(2, list.getChildCount());
        Answer contacts = new Answer();
        ApiClient.getInstance().getContactList(contacts);
        assertEquals("[]", await(contacts).getString("contacts"));
    }

    @Test
    public void theFirstAlertAsksANewUserAndOnlyRenrenFriendsBindsRenren() throws Exception {
        Peer f1 = peer("10002", 1), f2 = peer("10003", 2);
        peer("b", 1);
        // WeChat hands the login page the code of a new user; the server asks its first question with the sign-in
        Robolectric.buildActivity(LauncherUI.class, new Intent().putExtra("code", "me")).setup();
        waitFor(() -> User.current() != null);
        mainTab = Robolectric.buildActivity(MainTabUI.class).setup();
        mainTab.get().findViewById(R.id.id_tab_bottom_pair).performClick();
        // the first dialog with buttons: the sign-in's progress shows before it
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.nagative_button) != null);

        Dialog first = ShadowDialog.getLatestDialog();
        // the cards of all users come while the question waits: b and two Renren users (and the hint on small pictures)
        CardStackView stack = (CardStackView) mainTab.get().findViewById(R.id.pair_card_stack);
        waitFor(() -> stack.cardQueue.size() == 3);
        assertEquals("推荐给你的人，要显示全部，还是只看人人好友？", ((TextView) first.findViewById(R.id.message)).getText().toString());
        first.findViewById(R.id.nagative_button).performClick(); // 只看人人好友, with no Renren account bound
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        Dialog bind = ShadowDialog.getLatestDialog();
        assertEquals("显示人人好友需要绑定人人账号", ((TextView) bind.findViewById(R.id.message)).getText().toString());
        bind.findViewById(R.id.positive_button).performClick();
        waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10001L, User.current().rennId);
        assertEquals(1, User.current().showFriend);
        assertNull(User.current().firstAlertMessage);
        // the tab starts over with the friends only
        waitFor(() -> stack.isShown() && ids(stack.getPairs()).equals(List.of(String.valueOf(f1.id), String.valueOf(f2.id))));
        // and the filter screen's 只看人人好友 switch is on
        assertEquals("true", filter(0, 0));
    }
}

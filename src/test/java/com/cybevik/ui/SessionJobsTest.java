/*
 * Robolectric tests that drive the app's activities as a user would, against a stub ApiServer
 * started fresh for each test on a free port, with both API base properties pointing at it. follow
 * moves between screens: it idles the main looper, takes the intent the current activity started
 * and builds that activity. JobTests.await keeps the looper running until a condition fed by
 * server or chat threads holds. Most tests first sign in through the launcher's guide page. Push
 * traffic is simulated by broadcasting the push action with a clientid or payload extra. stop logs
 * out of chat and app and stops the server, so no user or session reaches the next test.
 */
package com.cybevik.ui;

import static com.cybevik.ui.JobTests.await;
import static com.cybevik.ui.JobTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cybevik.R;
import com.cybevik.model.User;
import com.cybevik.ui.chat.ContactListUI;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.setting.EditSettingUI;
import com.cybevik.wxapi.WXEntryActivity;
import com.easemob.chat.EMChatManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import server.ApiServer;

/** Start, sign-in, session, logout, update check and push, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
	/**
	 * A new server for each test; start and stop run around every test method.
	 */
	private ApiServer server;

	@Before
	public void start() {
		// Logs out first, so a user left current by an earlier test does not send a new LauncherUI
		// straight on to the main screen.
		User.logout();
		server = ApiServer.start(0);
		// Both properties point to the same stub, so calls made through either base reach this
		// server.
		System.setProperty("cybevik.api.base", "http://localhost:" + server.port());
		System.setProperty("cybevik.api.baseV2", "http://localhost:" + server.port());
		// the contact list starts as in a new process (a relogin's logout leaves it null)
		ContactListUI.contacts = new java.util.ArrayList<>();
	}

	@After
	public void stop() {
		// Chat logout with no callback, before the app logout, so a chat login made during the
		// test does not survive into the next one.
		EMChatManager.getInstance().logout(null);
		User.logout();
		server.stop();
	}

	@Test
	public void startReachesTheLoginPageOfTheGuide() {
		// The welcome screen starts the launcher only after a delay; follow idles 2500 ms of
		// looper time so that the start has happened.
		LauncherUI launcher = (LauncherUI) follow(Robolectric.setupActivity(WelcomeUI.class), 2500);
		ViewPager pager = (ViewPager) launcher.findViewById(R.id.profile_image_pager);
		// Page 4 of the guide pager is where the test expects the sign-in buttons. The 100 ms idle
		// lets the page change take effect.
		pager.setCurrentItem(4);
		idle(100);
		assertNotNull(launcher.findViewById(R.id.btn_wx_login));
		assertNotNull(launcher.findViewById(R.id.btn_renren_login));
	}

	@Test
	public void weChatSignInOpensTheMainScreen() {
		LauncherUI launcher = loginPage();
		launcher.findViewById(R.id.btn_wx_login).performClick();
		// The button starts the WXEntryActivity callback screen, which follow builds. The second
		// follow builds whatever that screen starts next.
		Activity callback = follow(launcher, 0);
		assertTrue(callback instanceof WXEntryActivity);
		Activity relaunched = follow(callback, 0);
		// Sign-in completes on other threads, so the test waits for a current user before reading
		// what the callback started.
		await(() -> User.current() != null);
		Intent main = nextStarted(relaunched);
		assertEquals(MainTabUI.class.getName(), main.getComponent().getClassName());
		// The chat login follows the app sign-in asynchronously, and it must use the emName of the
		// user just signed in.
		await(() -> EMChatManager.getInstance().getCurrentUser() != null);
		assertEquals(User.current().emName, EMChatManager.getInstance().getCurrentUser());
		// Signed in without an avatar: the settings tab asks for one.
		View tab = Robolectric.buildActivity(MainTabUI.class, main).setup().get().findViewById(R.id.setting_fragment);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.click_to_set).getVisibility());
	}

	@Test
	public void cancelledWeChatSignInStaysOnTheLoginPage() {
		// With errCode -2 the test expects the callback screen to show the errcode_cancel toast
		// and go back to the launcher.
		Intent answer = new Intent().putExtra("errCode", -2);
		Activity callback = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errcode_cancel), ShadowToast.getTextOfLatestToast());
		Activity launcher = follow(callback, 0);
		idle(300);
		// Nothing is started within 300 ms: the launcher stays on its guide pager.
		assertNull(nextStarted(launcher));
		assertNotNull(launcher.findViewById(R.id.profile_image_pager));
	}

	@Test
	public void renrenSignInOpensTheMainScreen() {
		LauncherUI launcher = loginPage();
		// This button starts no intermediate screen; the launcher itself starts MainTabUI once the
		// user is set.
		launcher.findViewById(R.id.btn_renren_login).performClick();
		await(() -> User.current() != null);
		assertEquals(MainTabUI.class.getName(), nextStarted(launcher).getComponent().getClassName());
	}

	@Test
	public void storedSessionResumesIntoTheMainScreen() {
		signInWithWeChat();
		// With the user from the previous sign-in still current, a new launcher starts MainTabUI
		// and finishes itself.
		Activity resumed = Robolectric.setupActivity(LauncherUI.class);
		assertEquals(MainTabUI.class.getName(), nextStarted(resumed).getComponent().getClassName());
		assertTrue(resumed.isFinishing());
	}

	@Test
	public void sessionExpiresAfterThirtyDaysWithoutSync() {
		// A stored user is set directly, with no sign-in at the server, so only the launcher's
		// check decides what happens.
		User.current(User.fromJSON("{\"id\":5,\"name\":\"stored\"}"));
		// Stores a last sync 31 days back, in seconds since the epoch cast to int. For example, a
		// now of 1,700,000,000 s stores 1,697,321,600, which is 2,678,400 s earlier.
		PrefsStore.getPrefs().edit().putInt(lastSyncKey(), (int) (System.currentTimeMillis() / 1000) - 31 * 86400).commit();
		Activity guide = Robolectric.setupActivity(LauncherUI.class);
		// The launcher drops the expired user and, unlike the resumed case, keeps the guide open
		// instead of finishing.
		assertNull(User.current());
		assertFalse(guide.isFinishing());
		assertNotNull(guide.findViewById(R.id.profile_image_pager));
	}

	@Test
	public void logoutFromSettingsClosesTheScreensAndShowsTheLoginPage() {
		signInWithWeChat();
		// The push client is bound first, so the end of the test can check what the logout did to
		// that binding.
		bindPushClient();
		int firstUser = User.current().id;
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		EditSettingUI settings = Robolectric.setupActivity(EditSettingUI.class);
		await(() -> EMChatManager.getInstance().getCurrentUser() != null);
		settings.findViewById(R.id.settting_exit).performClick();
		// The positive button of the confirm dialog is the one that logs out.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		await(() -> User.current() == null);
		assertNull(EMChatManager.getInstance().getCurrentUser());
		// The 100 ms idle lets the screens' finish calls run before the test checks them.
		idle(100);
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
		assertEquals(LauncherUI.class.getName(), nextStarted(settings).getComponent().getClassName());
		// The stored cookies are gone, so the second sign-in starts a new session instead of
		// reusing the first.
		assertTrue(com.cybevik.api.BaseApiClient.getCookieStore(settings).getCookies().isEmpty());
		// Gives the server something to push after the logout; the final poll checks that none of
		// it reached phone-1.
		server.addSystemNotification(0, "", "for the first account");

		// The property gives the second sign-in a different code, so it signs in to another
		// account. It is cleared right away, so later sign-ins go back to the code used without
		// it.
		System.setProperty("cybevik.wechat.code", "second-account");
		signInWithWeChat();
		System.clearProperty("cybevik.wechat.code");
		assertTrue(User.current().id != firstUser);
		// Each account opens its own database, named donever_ followed by the user id.
		assertEquals("donever_" + User.current().id, com.cybevik.db.DatabaseManager.currentHelper().getDatabaseName());
		// the logout unbound the phone's push client: the first account's pushes don't reach it
		assertEquals(0, call("/stub/push/poll?clientId=phone-1").getAsJsonArray("payloads").size());
	}

	@Test
	public void signInOnAnotherDeviceLogsThisOneOut() throws Exception {
		signInWithWeChat();
		bindPushClient();
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		await(() -> EMChatManager.getInstance().getCurrentUser() != null);
		// another phone logs in to the chat with the account, and a second later signs in to the server
		call("/stub/chat/login?username=" + User.current().emName + "&password=" + User.current().emPassword);
		// Waits until the main screen reports that the conflict dialog has been shown.
		await(() -> main.conflictShown);
		String conflict = main.getString(R.string.connect_conflict);
		assertEquals(conflict, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		Thread.sleep(1000);
		// A server sign-in from deviceId phone-2 is what makes the server queue payloads for
		// phone-1's push client.
		call("/service/oauthlogin?type=weixin&code=wechat-code-1&deviceId=phone-2");
		// The test hands each queued payload to the app itself, as the push client would after
		// polling.
		for (JsonElement payload : call("/stub/push/poll?clientId=phone-1").getAsJsonArray("payloads")) {
			push("payload", payload.getAsString());
		}
		await(() -> User.current() == null);
		idle(100);
		assertTrue(main.isFinishing());
		// Building the launcher that the finishing main screen started must show the same conflict
		// message on the login page.
		Robolectric.buildActivity(LauncherUI.class, nextStarted(main)).setup();
		assertEquals(conflict, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void conflictsReloginWithTheNetworkDownStillReachesTheLoginPage() {
		signInWithWeChat();
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		await(() -> EMChatManager.getInstance().getCurrentUser() != null);
		call("/stub/chat/login?username=" + User.current().emName + "&password=" + User.current().emPassword);
		await(() -> main.conflictShown);
		// Nothing listens on port 1, so the app's server calls fail. The dialog's negative button
		// must still log the user out and reach LauncherUI.
		System.setProperty("cybevik.api.base", "http://localhost:1");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(() -> User.current() == null);
		assertEquals(LauncherUI.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void updateCheckAtStartOffersTheServersNewerVersion() {
		signInWithWeChat();
		// Version 99 is added on the server so that MainTabUI's start-up check has a newer version
		// to offer in a dialog.
		server.addVersion(99, "9.9", "http://localhost/app.apk", "new version");
		Robolectric.setupActivity(MainTabUI.class);
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fanCountPushCountsNotifiesAndOpensItsTab() {
		signInWithWeChat();
		// The launched flag is set before the push arrives, as if the app had already been
		// started.
		LauncherUI.launched = true;
		// A type 17 payload with newFanCount 2. The test expects its notification under id 14,
		// with a tap intent whose action extra is 14.
		push("payload", "{\"type\":17,\"id\":7,\"newFanCount\":2,\"silence\":0,\"title\":\"fans\",\"description\":\"2 new fans\"}");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).getNotification(14) != null);
		assertEquals(2, PrefsStore.getUnreadFanCount());
		Notification shown = shadowOf(nm).getNotification(14);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(14, tap.getIntExtra("action", 0));
		// Opening MainTabUI with the saved tap intent must show the settings tab, where the fan
		// count is.
		MainTabUI main = Robolectric.buildActivity(MainTabUI.class, tap).setup().get();
		idle(100);
		assertTrue(main.findViewById(R.id.setting_fragment).isShown());
	}

	@Test
	public void tabsSwitchAndBadgesShowThePushedCounts() {
		signInWithWeChat();
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		// A type 14 payload with num 3 must set the chat tab's unread badge to "3".
		push("payload", "{\"type\":14,\"id\":8,\"num\":3}");
		await(() -> main.findViewById(R.id.main_tab_chat_unread_tv).isShown());
		assertEquals("3", ((android.widget.TextView) main.findViewById(R.id.main_tab_chat_unread_tv)).getText().toString());

		main.findViewById(R.id.id_tab_bottom_pair).performClick();
		idle(100);
		assertTrue(main.findViewById(R.id.pair_fragment).isShown());
		assertFalse(main.findViewById(R.id.discovery_fragment).isShown());
	}

	// ---- helpers ----

	/** A call to the server as another phone or this phone's push client makes it; null when the server refuses it. */
	private JsonObject call(String pathAndQuery) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + pathAndQuery).openConnection();
			// Any status of 400 or above returns null without reading the body, which
			// bindPushClient reads as "not bound yet". Every other answer is parsed as a JSON
			// object.
			return c.getResponseCode() >= 400 ? null
					: JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Hands the app this phone's push client id "phone-1" as the push client does, until the app has bound it at the
	 * server (a bind still in flight drops a new one); the test then polls it for the payloads, as the push client would.
	 */
	private void bindPushClient() {
		// The id is sent again on every round, not just once. The wait ends when the poll for
		// phone-1 stops being refused.
		await(() -> {
			push("clientid", "phone-1");
			return call("/stub/push/poll?clientId=phone-1") != null;
		});
	}

	/** A client id or a payload as the push client hands it to the app. */
	private static void push(String extra, String value) {
		// The 10 ms idle lets any receiver registered for the action handle the broadcast on the
		// main looper.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.PUSH").putExtra(extra, value));
		idle(10);
	}

	private LauncherUI loginPage() {
		LauncherUI launcher = Robolectric.setupActivity(LauncherUI.class);
		((ViewPager) launcher.findViewById(R.id.profile_image_pager)).setCurrentItem(4);
		idle(100);
		return launcher;
	}

	private void signInWithWeChat() {
		LauncherUI launcher = loginPage();
		launcher.findViewById(R.id.btn_wx_login).performClick();
		// The inner follow builds the callback screen the button started; the outer one builds the
		// screen that callback starts.
		follow(follow(launcher, 0), 0);
		await(() -> User.current() != null);
	}

	private static String lastSyncKey() {
		// The prefs key under which sessionExpiresAfterThirtyDaysWithoutSync writes the last sync
		// time, in seconds.
		return String.valueOf(13);
	}

	/** Builds the activity that the given one started last, after the given delay. */
	private static Activity follow(Activity from, int delayMillis) {
		// Idles first so a delayed start has happened. With 0, only tasks already due run.
		idle(delayMillis);
		Intent next = nextStarted(from);
		assertNotNull("nothing started", next);
		try {
			// The class is loaded from the intent's component name and built with the same intent,
			// so it gets the extras it was started with. setup runs it through create, start and
			// resume.
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Intent nextStarted(Activity activity) {
		// Each call takes the next started intent off the shadow's queue, so two calls read two
		// different starts, or null once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}
}

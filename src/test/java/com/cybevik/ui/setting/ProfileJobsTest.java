/*
 * Robolectric tests that drive the app's profile, picture, follow, fan, settings and web screens
 * against a fresh local ApiServer, with both API base properties pointed at it. Each test calls
 * login() first, which signs a new numbered user into the app and keeps that user's session cookie
 * as the Peer mine, so the test can check on the server what the app changed. Other users are
 * Peers that sign in over plain HTTP, and call() unwraps the result object of every answer. Static
 * adapters are reset before each test, and waits poll through JobTests.awaitIdle.
 */
package com.cybevik.ui.setting;

import com.cybevik.ui.JobTests;
import static com.cybevik.ui.JobTests.signIn;
import static com.cybevik.ui.JobTests.sessionCookie;
import static com.cybevik.ui.JobTests.awaitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.BaseModel;
import com.cybevik.model.ContactBase;
import com.cybevik.model.Feed;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.feed.FeedUI;
import com.cybevik.crop.CropImageActivity;
import com.cybevik.ui.MainTabUI;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.umeng.socialize.controller.l;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.ApiServer;

/** Profiles, pictures, follows and settings, each job run as a user runs it against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	/**
	 * Shared by login() and Peer() and never reset, so every sign-in code in a run is distinct:
	 * the first login uses "me1", and a peer made right after it uses "peer2".
	 */
	private static int users;
	private ApiServer server;
	private String base;
	/**
	 * The app's signed-in user, as the sign-in returned it; later checks read the live copy from
	 * User.current().
	 */
	private User me;
	/**
	 * The same user seen from the server: it carries the app's session cookie, so its calls read
	 * and change exactly what the app sees.
	 */
	private Peer mine;

	/**
	 * Each test gets its own server, so users, pictures and follows never carry over from one test
	 * to the next.
	 */
	@Before
	public void startServer() {
		server = ApiServer.start(0);
		base = "http://localhost:" + server.port();
		System.setProperty("cybevik.api.base", base);
		System.setProperty("cybevik.api.baseV2", base);
		// As after a tap on a device: lists keep their scroll when a dialog closes.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// Emptied because the share tests wait for this list to become non-empty and then read its
		// first entry.
		l.shared.clear();
		// These adapters are static and outlive a test; tests wait for them to be non-null, so a
		// leftover adapter would let that wait pass at once with another test's rows.
		PicturesUI.adapter = null;
		FollowsUI.adapter = null;
		FansUI.adapter = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * The new-fan figure starts from the stored count the pushes add to, not from the server's fan
	 * total.
	 */
	@Test
	public void settingsTabShowsTheOwnProfileAndNewFans() {
		login();
		// One picture and one follower make both tab buttons start with "1", which the wait below
		// needs.
		mine.post("/service/user/addPicture", "url", base + "/a.jpg", "width", "400", "height", "400");
		new Peer().get("/service/user/addFollowUser", "userShowId", me.showId);
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		SettingFragmentUI tab = (SettingFragmentUI) main.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
		awaitIdle(() -> tab.fansButton.getText().toString().startsWith("1")
				&& tab.picturesButton.getText().toString().startsWith("1"));
		assertEquals(me.name, text(tab.getView(), R.id.name));
		assertEquals("ID：" + me.showId, text(tab.getView(), R.id.show_id));
		// Signed in without an avatar: the hint to set one shows.
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.click_to_set).getVisibility());
		// Two new-fan pushes, as the push client hands them: the tab shows the stored count.
		for (int i = 0; i < 2; i++) {
			// Sent as a broadcast with the push action, so it travels the same receiver path a
			// real push would; each payload carries a count of 1.
			tab.getActivity().sendBroadcast(new Intent("com.igexin.sdk.action.PUSH").putExtra("payload", "{\"type\":17,\"newFanCount\":1,\"silence\":1}"));
		}
		// Two pushes of 1 each sum to "+2".
		awaitIdle(() -> "+2".equals(text(tab.getView(), R.id.fans_count_add)));
	}

	@Test
	public void myPicturesPageOpenAndDelete() {
		login();
		JsonObject added = null;
		// Thirteen pictures, one more than the first page holds; added keeps the server's answer
		// for the last one.
		for (int i = 0; i < 13; i++) {
			added = mine.post("/service/user/addPicture", "url", base + "/p" + i + ".jpg", "width", "400", "height", "400");
		}
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		// The last one came from the publish menu, before the list was first shown.
		main.findViewById(R.id.add_publish).performClick();
		main.findViewById(R.id.take_picture).performClick();
		// The take-picture request is answered with result code 333 and the last picture, the code
		// that AddPictureUI returns after an upload.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 333,
				new Intent().putExtra("picture", BaseModel.gson().fromJson(added.get("picture"), ContactBase.Picture.class)));
		main.findViewById(R.id.id_tab_bottom_setting).performClick();
		// At first the adapter holds 12 of the 13 pictures.
		awaitIdle(() -> PicturesUI.adapter != null && PicturesUI.adapter.getCount() == 12);
		settle();
		SettingFragmentUI tab = (SettingFragmentUI) main.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
		PicturesUI pictures = (PicturesUI) tab.fragments.get(0);
		pictures.r();
		awaitIdle(() -> PicturesUI.adapter.getCount() == 13);

		ListView list = (ListView) pictures.getView().findViewById(R.id.pictures_gridview);
		// The test expects list position 1 to open the adapter's first picture, checked by id
		// below.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		awaitIdle(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		Feed feed = open.getParcelableExtra("trend");
		assertEquals(PicturesUI.adapter.pictures.get(0).id, feed.id);

		// The feed screen's delete answer comes back through the main screen.
		shadowOf(main).receiveResult(open, FeedUI.RESULT_DELETED, new Intent().putExtra("picture", feed).putExtra("position", 0));
		awaitIdle(() -> PicturesUI.adapter.getCount() == 12);
		// The server splits the pictures into pages, so both pages are added up: 12 in total
		// proves the delete reached the server.
		assertEquals(12, mine.get("/service/user/listmypicture", "page", "1").getAsJsonArray("pictures").size()
				+ mine.get("/service/user/listmypicture", "page", "2").getAsJsonArray("pictures").size());
	}

	/**
	 * Native graphics make compress() write a real JPEG, which ExifInterface then edits in place.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addPictureFromTheAlbumUprightAsTheFirstAvatar() throws Exception {
		login();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
		// A wide 800x400 image tagged as rotated 90 degrees must come out 400 wide and 800 high,
		// which the asserts at the end check.
		Bitmap wide = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		// An album answer without a picture closes the screen.
		AddPictureUI empty = Robolectric.buildActivity(AddPictureUI.class, new Intent().putExtra("isFrom", 1)).setup().get();
		// A RESULT_OK with no data URI gives the screen nothing to show, and the test expects it
		// to finish.
		shadowOf(empty).receiveResult(shadowOf(empty).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(empty.isFinishing());

		AddPictureUI ui = Robolectric.buildActivity(AddPictureUI.class, new Intent().putExtra("isFrom", 1)).setup().get();
		Intent album = shadowOf(ui).getNextStartedActivityForResult().intent;
		shadowOf(ui).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		awaitIdle(() -> ((ImageView) ui.findViewById(R.id.image)).getDrawable() != null);
		// The upload fails with the network down; sending again works.
		ui.findViewById(R.id.btn_send).performClick();
		// The base is changed only after the send has started; the test expects the upload-failure
		// toast before the base is restored.
		System.setProperty("cybevik.api.base", "http://localhost:1");
		awaitIdle(() -> ui.getString(R.string.upload_picture_failure).equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("cybevik.api.base", base);
		ui.findViewById(R.id.btn_send).performClick();
		awaitIdle(ui::isFinishing);

		// 333 is the result code the main screen's take-picture request accepts.
		assertEquals(333, shadowOf(ui).getResultCode());
		ContactBase.Picture picture = shadowOf(ui).getResultIntent().getParcelableExtra("picture");
		assertEquals(400, picture.width);
		assertEquals(800, picture.height);
		assertTrue(picture.url.startsWith(base + "/stub/files/"));
		// The user had no avatar, so the first uploaded picture also becomes the avatar.
		assertEquals(picture.url, User.current().avatar);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addPictureFromTheCameraAfterTheScreenIsRecreated() throws Exception {
		login();
		ActivityController<AddPictureUI> screen = Robolectric.buildActivity(AddPictureUI.class, new Intent().putExtra("isFrom", 1)).setup();
		// The album is cancelled; back on the screen, the user takes a photo instead.
		shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// The test expects the pause and resume after the cancelled album to leave a chooser
		// dialog showing, from which it picks the camera.
		screen.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.photograph_layout).performClick();
		// The camera intent names its output file under the "output" extra; the test writes a
		// small JPEG there itself.
		Uri photo = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra("output");
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The system recreates the screen while the camera is open, then hands it the photo.
		screen.recreate();
		screen.get().onActivityResult(2, Activity.RESULT_OK, null);
		awaitIdle(() -> ((ImageView) screen.get().findViewById(R.id.image)).getDrawable() != null);
	}

	@Test
	public void followsPageUnfollowAndTheProfileAnswer() {
		login();
		Peer friend = null;
		// Eleven follows, one more than a page; friend ends as the last one followed.
		for (int i = 0; i < 11; i++) {
			mine.get("/service/user/addFollowUser", "userShowId", (friend = new Peer()).showId());
		}
		EMConversation chat = friendWithChat(friend);
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		main.findViewById(R.id.id_tab_bottom_setting).performClick();
		SettingFragmentUI tab = (SettingFragmentUI) main.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
		tab.followsButton.performClick();
		awaitIdle(() -> FollowsUI.adapter != null && FollowsUI.adapter.getCount() == 10);
		FollowsUI follows = (FollowsUI) tab.fragments.get(1);
		ListView list = follows.listView;
		awaitIdle(() -> list.getChildCount() > 0);
		// Row 0 must be the friend: unfollowing it empties the friend's chat and the contact list
		// below.
		Button button = (Button) list.getChildAt(0).findViewById(R.id.follows_state);
		assertEquals("取消关注", button.getText());
		// A friend: Cancel keeps the chat; confirming unfollows, and the server drops the contact too.
		button.performClick();
		// The negative button cancels, so nothing changes and the imported message stays.
		ShadowDialog.getLatestDialog().findViewById(R.id.nagative_button).performClick();
		assertEquals(1, chat.getMsgCount());
		button.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		awaitIdle(() -> "关注".contentEquals(button.getText()));
		assertEquals(0, chat.getMsgCount());
		assertEquals(0, mine.get("/service/user/getContactList").getAsJsonArray("contacts").size());
		// Ten follows remain of the eleven.
		assertEquals(10, mine.get("/service/user/getFollows", "lastId", "0").getAsJsonArray("users").size());

		// The row opens the profile; following there comes back to the row.
		list.getChildAt(0).findViewById(R.id.simple_info).performClick();
		Intent profile = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ProfileUI.class.getName(), profile.getComponent().getClassName());
		// Result code 1122 carries the row's position and its new follow state, which the test
		// expects to reset the button's label.
		shadowOf(main).receiveResult(profile, 1122, new Intent().putExtra("acposition", 0).putExtra("isfollow", 1).putExtra("from", "follow"));
		awaitIdle(() -> "取消关注".contentEquals(button.getText()));

		// The next page brings the eleventh follow.
		follows.onLoadMore();
		awaitIdle(() -> FollowsUI.adapter.getCount() == 11);
	}

	@Test
	public void fansPageFollowBackAndClearTheNewFanCount() {
		login();
		Peer friend = null;
		for (int i = 0; i < 11; i++) {
			(friend = new Peer()).get("/service/user/addFollowUser", "userShowId", me.showId);
		}
		EMConversation chat = friendWithChat(friend);
		// The stored unread count is set so the check below can show that opening the fans page
		// clears it to 0.
		PrefsStore.setUnreadFanCount(11);
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		main.findViewById(R.id.id_tab_bottom_setting).performClick();
		SettingFragmentUI tab = (SettingFragmentUI) main.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
		tab.fansButton.performClick();
		awaitIdle(() -> FansUI.adapter != null && FansUI.adapter.getCount() == 10);
		assertEquals(0, PrefsStore.getUnreadFanCount());
		FansUI fans = (FansUI) tab.fragments.get(2);
		fans.onLoadMore();
		awaitIdle(() -> FansUI.adapter.getCount() == 11);

		awaitIdle(() -> fans.listView.getChildCount() > 0);
		Button button = (Button) fans.listView.getChildAt(0).findViewById(R.id.follows_state);
		button.performClick();
		awaitIdle(() -> "取消关注".contentEquals(button.getText()));
		// Following back adds exactly one follow on the server.
		assertEquals(1, mine.get("/service/user/getFollows", "lastId", "0").getAsJsonArray("users").size());
		// Unfollowing the friend again, then Cancel: the chat stays.
		button.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.nagative_button).performClick();
		assertEquals(1, chat.getMsgCount());
	}

	@Test
	public void anotherUsersProfileFollowAndReport() {
		login();
		Peer b = new Peer();
		// Thirteen pictures again: the profile's first page shows 12, and loading more brings the
		// 13th.
		for (int i = 0; i < 13; i++) {
			b.post("/service/user/addPicture", "url", base + "/b" + i + ".jpg", "width", "400", "height", "400");
		}
		JsonObject user = b.get("/service/user/updateProfile").getAsJsonObject("updateProfiles");
		ProfileUI ui = Robolectric.buildActivity(ProfileUI.class, new Intent().putExtra("uid", user.get("id").getAsInt())).setup().get();
		awaitIdle(() -> rows(ui.picturesList) == 12);
		assertEquals(user.get("name").getAsString(), text(ui.getWindow().getDecorView(), R.id.user_name));
		ui.onLoadMore();
		awaitIdle(() -> rows(ui.picturesList) == 13);

		Button follow = (Button) ui.findViewById(R.id.title_follow);
		awaitIdle(() -> "关注".contentEquals(follow.getText()));
		// With the network down the follow fails: the dialog closes and the own follow count stays.
		int follows = User.current().followCount;
		System.setProperty("cybevik.api.base", "http://localhost:1");
		follow.performClick();
		awaitIdle(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(follows, User.current().followCount);
		System.setProperty("cybevik.api.base", base);
		follow.performClick();
		awaitIdle(() -> "已关注".contentEquals(follow.getText()));
		// The server records the successful follow as b's only fan.
		assertEquals(1, b.get("/service/user/getFans", "lastId", "0").getAsJsonArray("users").size());

		ui.findViewById(R.id.title_report).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.report_thread).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		((RadioGroup) ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.radioGroup1)).check(R.id.report_type_2);
		awaitIdle(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editProfileSavesEachFieldAndPromptsWhenIncomplete() throws Exception {
		login();
		EditProfileUI ui = Robolectric.setupActivity(EditProfileUI.class);
		// Each value is checked on the server's profile, not only in the app: a one-letter name is
		// refused with its toast, and "Alice" is saved.
		assertEquals("Alice", edit(ui, R.id.set_name, "A", "Alice", ui.getString(R.string.name_too_short)).name);
		// Forty-nine copies of one character, long enough to be refused for the about text.
		String tooLong = new String(new char[49]).replace("\0", "长");
		assertEquals("hi", edit(ui, R.id.set_about, tooLong, "hi", ui.getString(R.string.about_too_long)).about);
		assertEquals("hi", text(ui.getWindow().getDecorView(), R.id.about_tv));

		// Gender takes a confirm, a choice, then a second confirm before the server stores 2.
		ui.findViewById(R.id.set_gender).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.select_girl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		awaitIdle(() -> User.current().gender == 2);
		assertEquals(2, profile().get("gender").getAsInt());

		// The avatar: picked from the album, cropped, uploaded and set.
		File file = new File(ui.getCacheDir(), "face.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Cleared so that the zero-toast check below covers only the avatar steps.
		ShadowToast.reset();
		ui.findViewById(R.id.avatar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.select_from_album_layout).performClick();
		shadowOf(ui).receiveResult(shadowOf(ui).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		settle();
		Intent crop = shadowOf(ui).getNextStartedActivityForResult().intent;
		// Only created, which is enough for the cropper to set its result; that result goes back
		// to the edit screen as if the cropper had closed.
		Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
		shadowOf(ui).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		awaitIdle(() -> User.current().avatar != null && User.current().avatar.startsWith(base + "/stub/files/"));
		assertEquals(User.current().avatar, profile().get("avatar").getAsString());
		assertEquals(0, ShadowToast.shownToastCount());

		// The test never fills every field, so going back prompts about the profile, and the
		// message is checked for the missing field's name.
		ui.onBackPressed();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().contains("生日"));
	}

	@Test
	public void settingsShareSwitchesFaqAndCache() {
		login();
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		main.findViewById(R.id.id_tab_bottom_setting).performClick();
		SettingFragmentUI tab = (SettingFragmentUI) main.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
		// Sharing does nothing until the server's share info has arrived.
		awaitIdle(() -> {
			tab.getView().findViewById(R.id.share).performClick();
			return !l.shared.isEmpty();
		});
		assertTrue(l.shared.get(0).url.endsWith("id=" + me.showId));

		tab.getView().findViewById(R.id.set).performClick();
		// Built from the intent the settings row started, so the screen gets the same extras the
		// app sent.
		EditSettingUI ui = Robolectric.buildActivity(EditSettingUI.class, shadowOf(main).getNextStartedActivity()).setup().get();
		boolean notify = PrefsStore.isNotifyEnabled();
		// One tap flips both the stored preference and its checkbox.
		ui.findViewById(R.id.settting_should_send_notification).performClick();
		assertEquals(!notify, PrefsStore.isNotifyEnabled());
		assertEquals(!notify, ((CheckBox) ui.findViewById(R.id.checkbox_should_send_notification)).isChecked());
		ui.findViewById(R.id.setting_faq).performClick();
		assertEquals(WebUI.class.getName(), shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
		ui.findViewById(R.id.clear_cache).performClick();
		assertEquals(ui.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageCarriesTheSessionAndItsBridgeShares() {
		login();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = base + "/faq";
		WebUI ui = Robolectric.buildActivity(WebUI.class, new Intent().putExtra("url", url)).setup().get();
		// The page must carry the app's session, so the cookie store holds the user's cookie for
		// the page's address.
		assertTrue(CookieManager.getInstance().getCookie(url).contains(mine.cookie));
		WebView web = ((PullToRefreshWebView) ui.findViewById(R.id.webview)).getRefreshableView();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The bridge is reached through the name the page script uses, and its share must end up
		// in the shared list.
		JsShareBridge bridge = (JsShareBridge) shadowOf(web).getJavascriptInterface("AppInterface");
		bridge.share("{\"title\":\"week\",\"url\":\"" + url + "\",\"description\":\"d\"}");
		awaitIdle(() -> !l.shared.isEmpty());
		assertEquals("week", l.shared.get(0).title);
	}

	// ---- the user and the others on the server ----

	private void login() {
		// Each login uses a new code, so every test starts as a user the server has never seen.
		me = signIn("me" + (++users), JobTests::awaitIdle);
		mine = new Peer(sessionCookie());
	}

	/** Pairs the user with p, as each liking the other does, and a message of p's is in the user's chat. */
	private EMConversation friendWithChat(Peer p) {
		// The peer's own profile gives the server id used for the like and the chat name used for
		// the message.
		JsonObject u = p.get("/service/user/updateProfile").getAsJsonObject("updateProfiles");
		// Likes in both directions pair the two users, which gives the user a contact.
		mine.post("/service/likeornot", "id", u.get("id").getAsString(), "type", "yes");
		p.post("/service/likeornot", "id", String.valueOf(me.id), "type", "yes");
		// One received text message in the peer's conversation; tests use its count, 1, to see
		// whether an unfollow cleared the chat.
		EMMessage hello = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		hello.setFrom(u.get("emName").getAsString());
		EMChatManager.getInstance().importMessage(hello, true);
		return EMChatManager.getInstance().getConversation(hello.getFrom());
	}

	/** A user of the server over plain HTTP. */
	private class Peer {
		final String cookie;

		/**
		 * Signs in a new WeChat user with the next counter value; the one-element array receives
		 * the session cookie from the answer.
		 */
		Peer() {
			String[] c = new String[1];
			call("POST", "/service/oauthlogin", null, c, "type", "weixin", "code", "peer" + (++users));
			cookie = c[0];
		}

		/**
		 * Wraps an existing session, as login() does for the app's own user.
		 */
		Peer(String cookie) {
			this.cookie = cookie;
		}

		JsonObject post(String path, String... kv) {
			return call("POST", path, cookie, null, kv);
		}

		JsonObject get(String path, String... kv) {
			return call("GET", path, cookie, null, kv);
		}

		/**
		 * Read from the server each time, so it always matches what follow requests expect.
		 */
		String showId() {
			return get("/service/user/updateProfile").getAsJsonObject("updateProfiles").get("showId").getAsString();
		}
	}

	/**
	 * Returns only the result member of the JSON answer; setCookie, when given, is where the
	 * session cookie comes back.
	 */
	private JsonObject call(String method, String path, String cookie, String[] setCookie, String... kv) {
		return JobTests.http(base, method, path, cookie, setCookie, kv).getAsJsonObject("result");
	}

	// ---- waiting on the app ----

	/** Types into a profile field's dialog: first a rejected value (its toast shows), then one the server keeps. */
	private User edit(EditProfileUI ui, int row, String rejected, String kept, String toast) {
		// The same dialog is used twice: a refused value leaves it open with a toast, and the
		// accepted value closes it.
		ui.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = (EditText) ((ViewGroup) dialog.findViewById(R.id.content)).getChildAt(0);
		input.setText(rejected);
		dialog.findViewById(R.id.positive_button).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		input.setText(kept);
		dialog.findViewById(R.id.positive_button).performClick();
		// Waits for the dialog to close and for the server's profile to hold the accepted value as
		// a quoted JSON string.
		awaitIdle(() -> !dialog.isShowing() && profile().toString().contains("\"" + kept + "\""));
		return User.current();
	}

	private JsonObject profile() {
		return mine.get("/service/user/updateProfile").getAsJsonObject("updateProfiles");
	}

	/**
	 * Counts only the rows of the wrapped adapter, leaving out header and footer views; -1 while
	 * no adapter is set, so waits for a count keep polling.
	 */
	private static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		a = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
		return a == null ? -1 : a.getCount();
	}

	/** Lets answers to anything the app sent come back. */
	private static void settle() {
		// Half a second of wall time, during which awaitIdle keeps running the looper so pending
		// answers are handled.
		long end = System.currentTimeMillis() + 500;
		awaitIdle(() -> System.currentTimeMillis() > end);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

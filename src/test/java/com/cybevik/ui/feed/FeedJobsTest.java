package com.cybevik.ui.feed;

import com.cybevik.ui.JobTests;
import static com.cybevik.ui.JobTests.signIn;
import static com.cybevik.ui.JobTests.sessionCookie;
import static com.cybevik.ui.JobTests.await;
import static com.cybevik.ui.JobTests.awaitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.event.FeedUpdateEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Feed;
import com.cybevik.model.User;
import com.cybevik.notification.PushHandler;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.SearchUserUI;
import com.cybevik.ui.chat.FeedNotificationUI;
import com.cybevik.ui.chat.SystemNotificationUI;
import com.cybevik.ui.setting.PicturesUI;
import com.cybevik.ui.setting.WebUI;
import com.google.gson.JsonObject;
import com.umeng.socialize.controller.l;
import com.umeng.socialize.media.ShareContent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import server.ApiServer;

/** Feeds, discovery and notifications, each job run as a user runs it against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
	private static ApiServer server;
	private static String base;
	private static int users;
	private static String cookieA;
	private static String codeA;

	@Before
	public void startServer() {
		server = ApiServer.start(0);
		base = "http://localhost:" + server.port();
		System.setProperty("cybevik.api.base", base);
		System.setProperty("cybevik.api.baseV2", base);
		// the screens' shared state starts as in a new process: no photo published yet, so the feed list loads once
		FeedListUI.loadFinished = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void discoveryTabPagesTheFeedsAndShowsTheTips() {
		Peer b = new Peer();
		for (int i = 0; i < 12; i++) {
			b.post("/service/user/addPicture", "url", base + "/p" + i + ".jpg", "width", "300", "height", "400", "description", "pic " + i);
		}
		login();
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		FeedDiscoveryUI tab = FeedDiscoveryUI.instance;
		assertEquals(1, ((android.support.v4.view.ViewPager) tab.getView().findViewById(R.id.viewpager)).getCurrentItem());
		assertTrue(tab.getView().findViewById(R.id.button_two).getBackground() instanceof android.graphics.drawable.StateListDrawable);
		awaitIdle(() -> rows(DiscoveryListUI.listView) == 10 && rows(FeedListUI.listView) == 10);
		DiscoveryListUI discovery = (DiscoveryListUI) tab.discoveryListFragment;
		discovery.r();
		awaitIdle(() -> rows(DiscoveryListUI.listView) == 12);
		ListView list = DiscoveryListUI.listView;
		// One column: a tile's picture is as wide as the list.
		assertEquals(list.getWidth(), adapter(list).getView(0, null, list).findViewById(R.id.image).getLayoutParams().width);
		// A drag that starts 150 px down pulls only 70 px past the top: too little to refresh.
		list.scrollListBy(150);
		pull(list, 220);
		assertEquals(View.GONE, discovery.getView().findViewById(R.id.loading_view).getVisibility());
		PrefsStore.setHasNewFeeds(true);
		pull(list, 400);
		awaitIdle(() -> rows(DiscoveryListUI.listView) == 10 && !PrefsStore.hasNewFeeds());

		// A followed user's new feed (the push handler's part) shows the tip; tapping it reloads.
		PrefsStore.setHasNewFeeds(true);
		EventBus.getDefault().post(new FeedUpdateEvent());
		ShadowLooper.idleMainLooper();
		FeedListUI feeds = (FeedListUI) tab.feedListFragment;
		View tip = feeds.rootView.findViewById(R.id.new_message_warm);
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.performClick();
		awaitIdle(() -> !PrefsStore.hasNewFeeds() && rows(FeedListUI.listView) == 10);

		MainTabUI.feedHandler.sendEmptyMessage(0);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, feeds.rootView.findViewById(R.id.new_message_warm2).getVisibility());
		MainTabUI.feedHandler.sendEmptyMessage(1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, feeds.rootView.findViewById(R.id.new_message_warm2).getVisibility());

		// A tile opens the feed for a result that names the list it came from.
		Intent open = openTile(main, 0);
		assertEquals("dis", open.getStringExtra("from"));
		assertEquals(FeedUI.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void leavingTheFeedTabsBeforeAFailedLoadAnswers() throws Exception {
		login();
		// The feed server takes the requests and holds them until the user has left.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("cybevik.api.baseV2", "http://localhost:" + silent.getLocalPort());
			Robolectric.buildActivity(MainTabUI.class).setup().pause().stop().destroy();
		}
		// Closing the socket fails them; their answers come back to the left screens.
		long answered = System.currentTimeMillis() + 3000;
		await(() -> System.currentTimeMillis() > answered);
	}

	@Test
	public void tagListPagesFloorsAndRepliesInTheFullFloor() {
		Peer b = new Peer();
		int feed = b.post("/service/user/addPicture", "url", base + "/cat.jpg", "width", "300", "height", "300",
				"description", "#cats").getAsJsonObject("picture").get("id").getAsInt();
		int first = 0;
		for (int i = 1; i <= 5; i++) {
			int id = b.post("/feed/reply", "feedId", "" + feed, "content", "floor " + i, "toId", "0").getAsJsonObject("reply").get("id").getAsInt();
			first = first == 0 ? id : first;
		}
		b.post("/feed/reply", "feedId", "" + feed, "content", "under floor 1", "toId", "" + first);
		login();
		FeedTagListUI ui = Robolectric.buildActivity(FeedTagListUI.class, new Intent().putExtra("id", "cats")).setup().get();
		awaitIdle(() -> ui.adapter.getCount() == 1);
		View row = ui.adapter.getView(0, null, ui.feedListView);
		FeedTagAdapter.ViewHolder holder = (FeedTagAdapter.ViewHolder) row.getTag();
		assertEquals(3, holder.floorContainer.getChildCount());
		holder.moreText.performClick();
		awaitIdle(() -> holder.floorContainer.getChildCount() == 5);

		// The first floor opened in full shows its replies, and a reply sent there joins them.
		((FeedListOfView) holder.floorContainer.getChildAt(0)).contentLayout.performClick();
		FeedTagListFullFloorView panel = ui.adapter.replyPanel;
		assertTrue(ui.adapter.hasReplyPanelOpen());
		awaitIdle(() -> panel.replyAdapter.getCount() == 1);
		FeedTagListUI.replyEditText.setText("me too");
		ui.findViewById(R.id.btn_reply).performClick();
		awaitIdle(() -> panel.replyAdapter.getCount() == 2);
		assertEquals(2, b.get("/service/feed/getFloorReply", "id", "" + first).getAsJsonArray("replies").size());
		ui.goBack();
		assertTrue(!ui.adapter.hasReplyPanelOpen());
	}

	@Test
	public void anEmptyTagKeepsOneNoMoreFooter() {
		login();
		FeedTagListUI ui = Robolectric.buildActivity(FeedTagListUI.class, new Intent().putExtra("id", "none")).setup().get();
		awaitIdle(() -> ui.noMoreFooter != null);
		int footers = ui.feedListView.getFooterViewsCount();
		ui.onLoadMore();
		settle();
		assertEquals(footers, ui.feedListView.getFooterViewsCount());
	}

	/** Opened as the notification lists open it, without "from". */
	@Test
	public void feedDetailLikesRepliesSharesAndReports() {
		Peer b = new Peer();
		int id = b.post("/service/user/addPicture", "url", base + "/dog.jpg", "width", "300", "height", "300",
				"description", "dog").getAsJsonObject("picture").get("id").getAsInt();
		for (int i = 0; i < 12; i++) {
			b.post("/feed/reply", "feedId", "" + id, "content", "r" + i, "toId", "0");
		}
		login();
		FeedUI ui = Robolectric.buildActivity(FeedUI.class, new Intent().putExtra("trend", feedAsA(id))).setup().get();
		awaitIdle(() -> ui.replyAdapter.getCount() == 10);
		settle();
		// Reply rows hold a view of the same id, so the screen's own is taken beside its spinner.
		ViewGroup column = (ViewGroup) ui.findViewById(R.id.loading_more).getParent();
		column.getChildAt(column.indexOfChild(ui.findViewById(R.id.loading_more)) - 1).performClick();
		awaitIdle(() -> ui.replyAdapter.getCount() == 12);

		// One like from the button, three taps on the picture sent as one batch of three; each sends a heart.
		int[] hearts = new int[1];
		FeedUI.heartLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				hearts[0]++;
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		ui.findViewById(R.id.like_layout).performClick();
		for (int i = 0; i < 3; i++) {
			ui.findViewById(R.id.click_img2).performClick();
		}
		assertEquals("4", ((TextView) ui.findViewById(R.id.praise_count)).getText().toString());
		ShadowLooper.idleMainLooper();
		assertEquals(4, hearts[0]);
		awaitIdle(() -> b.get("/feed/view", "id", "" + id).getAsJsonObject("feed").get("likeCount").getAsInt() == 4);

		l.shared.clear();
		awaitIdle(() -> {
			ui.findViewById(R.id.share).performClick();
			return !l.shared.isEmpty();
		});
		ShareContent shared = l.shared.get(0);
		assertEquals(base + "/dog.jpg", shared.url);

		ui.findViewById(R.id.report).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.hide_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		awaitIdle(ui::isFinishing);
		assertEquals(FeedUI.RESULT_UPDATED, shadowOf(ui).getResultCode());
		assertEquals("[]", new Peer(cookieA).get("/feed/list").getAsJsonArray("feeds").toString());
	}

	/** FeedUI's reply gate reads the permission the server computes: no picture of one's own, no reply to non-friends. */
	@Test
	public void replyGateRefusesAUserWithoutAPicture() {
		new Peer().post("/service/user/addPicture", "url", base + "/cat.jpg", "width", "300", "height", "300");
		login();
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		awaitIdle(() -> rows(DiscoveryListUI.listView) == 1);
		FeedUI ui = Robolectric.buildActivity(FeedUI.class, openTile(main, 0)).setup().get();
		((EditText) ui.findViewById(R.id.edit)).setText("nice cat");
		ui.findViewById(R.id.btn_reply).performClick();
		assertEquals("上传一张照片后才能回复", ShadowToast.getTextOfLatestToast());
		// With a picture, whose permission the server pushes (taken as MainTabUI takes the unread notices), the reply goes.
		postAsA("/service/user/addPicture", "url", base + "/me.jpg", "width", "300", "height", "300");
		takeNotices();
		await(() -> User.current().permission.forumCommentAnonymous.value);
		ui.findViewById(R.id.btn_reply).performClick();
		awaitIdle(() -> ui.replyAdapter.getCount() == 1);
	}

	/** The owner deletes from the feed page a feed-tab tile opens; "my pictures" drops it, the settings tab opened or not. */
	@Test
	public void deletingOwnPictureFromItsFeedPageDropsItFromMyPictures() {
		PicturesUI.adapter = null;
		login();
		for (int i = 0; i < 3; i++) {
			postAsA("/service/user/addPicture", "url", base + "/m" + i + ".jpg", "width", "300", "height", "300");
		}
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		awaitIdle(() -> rows(DiscoveryListUI.listView) == 3);
		deleteFromTile(main, 0);
		main.findViewById(R.id.id_tab_bottom_setting).performClick();
		awaitIdle(() -> PicturesUI.adapter != null && PicturesUI.adapter.getCount() == 2);
		int gone = deleteFromTile(main, 2);
		awaitIdle(() -> PicturesUI.adapter.getCount() == 1);
		assertTrue(PicturesUI.adapter.pictures.get(0).id != gone);
		assertFalse(ShadowToast.showedToast("服务器出错了，请稍后再试"));
	}

	@Test
	public void feedNotificationsListAndReplyInline() {
		login();
		int mine = postAsA("/service/user/addPicture", "url", base + "/me.jpg", "width", "300", "height", "300")
				.getAsJsonObject("picture").get("id").getAsInt();
		Peer b = new Peer();
		b.get("/service/user/likePicture", "id", "" + mine, "from", "feedList", "addCount", "1");
		int reply = b.post("/feed/reply", "feedId", "" + mine, "content", "hello", "toId", "0").getAsJsonObject("reply").get("id").getAsInt();
		// Tapping the feed-notice notification starts the main screen with action 8.
		MainTabUI main = Robolectric.buildActivity(MainTabUI.class, new Intent().putExtra("action", 8)).setup().get();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedNotificationUI.class.getName(), open.getComponent().getClassName());
		FeedNotificationUI ui = Robolectric.buildActivity(FeedNotificationUI.class, open).setup().get();
		awaitIdle(() -> rows(listOf(ui, R.id.trend_notification_list)) == 2);
		ListAdapter adapter = adapter(listOf(ui, R.id.trend_notification_list));
		View replyRow = adapter.getView(0, null, null);
		replyRow.findViewById(R.id.content).performClick();
		EditText edit = (EditText) ui.findViewById(R.id.view_reply_bar).findViewById(R.id.edit);
		edit.setText("thanks");
		ui.findViewById(R.id.view_reply_bar).findViewById(R.id.btn_reply).performClick();
		awaitIdle(() -> b.get("/feed/get-reply", "id", "" + mine).getAsJsonArray("replies").size() == 2);
		JsonObject answer = b.get("/feed/get-reply", "id", "" + mine).getAsJsonArray("replies").get(1).getAsJsonObject();
		assertEquals(reply, answer.get("toId").getAsInt());
		adapter.getView(1, null, null).findViewById(R.id.trend_images).performClick();
		assertEquals(FeedUI.class.getName(), shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void systemNotificationsOpenTheirFeedTagAndPage() {
		login();
		Peer b = new Peer();
		int feed = b.post("/service/user/addPicture", "url", base + "/x.jpg", "width", "300", "height", "300")
				.getAsJsonObject("picture").get("id").getAsInt();
		server.addSystemNotification(1, "" + feed, "new feed");
		server.addSystemNotification(2, "cats", "cat week");
		server.addSystemNotification(3, base + "/stats", "your month");
		// The three notices' pushes post notification 15 and count them apart from the likes and replies.
		PrefsStore.setUnreadLikeCount(2);
		takeNotices();
		NotificationManager notices = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		await(() -> PrefsStore.getUnreadCount() == 3 && shadowOf(notices).getNotification(15) != null);
		// Tapping the type-18 push's notification starts the main screen with action 15.
		MainTabUI main = Robolectric.buildActivity(MainTabUI.class, new Intent().putExtra("action", 15)).setup().get();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(SystemNotificationUI.class.getName(), open.getComponent().getClassName());
		SystemNotificationUI ui = Robolectric.buildActivity(SystemNotificationUI.class, open).setup().get();
		awaitIdle(() -> rows(listOf(ui, R.id.trend_notification_list)) == 3);
		assertNull(shadowOf(notices).getNotification(15));
		assertEquals(0, PrefsStore.getUnreadCount());
		assertEquals(2, PrefsStore.getUnreadLikeCount());
		ListAdapter adapter = adapter(listOf(ui, R.id.trend_notification_list));
		adapter.getView(0, null, null).findViewById(R.id.content).performClick();
		assertEquals(WebUI.class.getName(), shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
		adapter.getView(1, null, null).findViewById(R.id.content).performClick();
		assertEquals("cats", shadowOf(ui).getNextStartedActivity().getStringExtra("id"));
		adapter.getView(2, null, null).findViewById(R.id.content).performClick();
		awaitIdle(() -> shadowOf(ui).peekNextStartedActivity() != null);
		Feed opened = shadowOf(ui).getNextStartedActivity().getParcelableExtra("trend");
		assertEquals(feed, opened.id);
	}

	@Test
	public void searchUserByIdOpensTheProfileOrSaysNotFound() {
		Peer b = new Peer();
		JsonObject me = b.post("/service/user/updateProfile").getAsJsonObject("updateProfiles");
		login();
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		FeedDiscoveryUI.instance.getView().findViewById(R.id.title_left_image_btn).performClick();
		SearchUserUI ui = Robolectric.buildActivity(SearchUserUI.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView history = (ListView) ui.findViewById(R.id.thread_list);
		((EditText) ui.findViewById(R.id.search)).setText(me.get("showId").getAsString());
		history.performItemClick(null, 0, 0);
		awaitIdle(() -> shadowOf(ui).peekNextStartedActivity() != null);
		settle();
		Intent profile = shadowOf(ui).getNextStartedActivity();
		assertEquals(ProfileUI.class.getName(), profile.getComponent().getClassName());
		assertEquals(me.get("id").getAsInt(), profile.getIntExtra("uid", 0));

		((EditText) ui.findViewById(R.id.search)).setText("99999999");
		history.performItemClick(null, 0, 0);
		awaitIdle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog notFound = ShadowDialog.getLatestDialog();
		assertEquals("没有找到此ID用户", ((TextView) notFound.findViewById(R.id.message)).getText().toString());

		// Cleared by its button, the box searches nothing on Enter.
		notFound.dismiss();
		ui.findViewById(R.id.close).performClick();
		ui.findViewById(R.id.search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		assertSame(notFound, ShadowDialog.getLatestDialog());
	}

	// ---- the app's session and other users ----

	/** Signs a new user in through the app's client, as the login page does, and keeps it current. */
	private void login() {
		codeA = "feed-a" + (++users);
		signIn(codeA, JobTests::awaitIdle);
		cookieA = sessionCookie();
	}

	private JsonObject postAsA(String path, String... kv) {
		return new Peer(cookieA).post(path, kv);
	}

	private Feed feedAsA(int id) {
		return BaseModel.gson().fromJson(new Peer(cookieA).get("/feed/view", "id", "" + id).get("feed"), Feed.class);
	}

	/** Another user of the server, signed in over plain HTTP. */
	private static class Peer {
		final String cookie;

		Peer() {
			String[] c = new String[1];
			call("POST", "/service/oauthlogin", null, c, "type", "weixin", "code", "peer" + (++users));
			cookie = c[0];
		}

		Peer(String cookie) {
			this.cookie = cookie;
		}

		JsonObject post(String path, String... kv) {
			return call("POST", path, cookie, null, kv);
		}

		JsonObject get(String path, String... kv) {
			return call("GET", path, cookie, null, kv);
		}
	}

	private static JsonObject call(String method, String path, String cookie, String[] setCookie, String... kv) {
		return JobTests.http(base, method, path, cookie, setCookie, kv).getAsJsonObject("result");
	}

	// ---- the app's gestures ----

	/** A tile of the discovery list clicked, as the feed tab opens a feed: the intent it starts for a result. */
	private static Intent openTile(MainTabUI main, int position) {
		ListView list = DiscoveryListUI.listView;
		adapter(list).getView(position, null, list).performClick();
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** A's queued pushes, taken as MainTabUI takes the unread notices. */
	private static void takeNotices() {
		PushHandler.consumeMessages(new Peer(cookieA).get("/service/user/getUnreadNotification").get("notifications").toString());
	}

	/** The owner's delete on that feed's page, its answer handed back to the main screen; the feed's id. */
	private static int deleteFromTile(MainTabUI main, int position) {
		Intent open = openTile(main, position);
		FeedUI ui = Robolectric.buildActivity(FeedUI.class, open).setup().get();
		ui.findViewById(R.id.report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		shadowOf(main).receiveResult(open, shadowOf(ui).getResultCode(), shadowOf(ui).getResultIntent());
		Dialog deleting = ShadowDialog.getLatestDialog();
		awaitIdle(() -> !deleting.isShowing());
		return ((Feed) open.getParcelableExtra("trend")).id;
	}

	/** A finger dragged down from the first tile: the tile takes the DOWN, the list the MOVEs. */
	private static void pull(ListView list, int px) {
		View tile = list.getChildAt(list.getHeaderViewsCount());
		float x = tile.getLeft() + 10, y = tile.getTop() + 10;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x, y + px * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x, y + px, 0));
	}

	// ---- waiting on the app ----

	/** Lets answers already on their way arrive. */
	private static void settle() {
		long end = System.currentTimeMillis() + 300;
		awaitIdle(() -> System.currentTimeMillis() > end);
	}

	private static ListView listOf(Activity ui, int id) {
		return ((com.cybevik.ui.base.widget.PullToRefreshLoadMoreListView) ui.findViewById(id)).getRefreshableView();
	}

	private static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static int rows(ListView list) {
		return list == null || list.getAdapter() == null ? -1 : adapter(list).getCount();
	}
}

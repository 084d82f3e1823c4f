/*
 * Robolectric tests of contacts and chat. Each test signs in a new user A through the app and
 * pairs A with a user B created over HTTP, both against a stub ApiServer started for that test. B
 * acts only through JobTests.http against the server's /stub/chat endpoints: send posts a message
 * from B, while inbox and acks read what reached B. The tests drive A's screens and use await
 * until the chat's threads have delivered. users grows across tests, so each test signs in with
 * codes not used before in the run. start resets the static screen state, and stop logs out of
 * chat and app.
 */
package com.cybevik.ui.chat;

import com.cybevik.ui.JobTests;
import static com.cybevik.ui.JobTests.sessionCookie;
import static com.cybevik.ui.JobTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.db.MessageDao;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.model.Message;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.cybevik.ui.MainTabUI;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import server.ApiServer;

/**
 * Contacts and chat, each job run as a user runs it against the replacement server and
 * the chat replacement: A is the app's user, B the contact A paired with, who acts over plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * Static, so it keeps counting across all tests of a run. Each signIn increments it so its
	 * codes differ from every earlier test.
	 */
	private static int users;
	private ApiServer server;
	private String base;
	private User me;
	private String myCookie;
	/**
	 * B as the server returned it at sign-in; the tests read its id, name and emName.
	 */
	private JsonObject peer;
	private String peerEm;
	private String peerCookie;
	private String peerPicture;

	@Before
	public void start() {
		server = ApiServer.start(0);
		base = "http://localhost:" + server.port();
		System.setProperty("cybevik.api.base", base);
		System.setProperty("cybevik.api.baseV2", base);
		// External storage is reported as mounted, so code that checks its state before writing
		// files finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the chat keeps its files in this run's app (the app starts it once per process)
		EMChat.getInstance().init(RuntimeEnvironment.getApplication());
		// the screens' shared state starts as in a new process
		ContactListUI.contacts = new ArrayList<Contact>();
		// Cleared so that no TalkUI from an earlier test counts as the open chat.
		TalkUI.currentInstance = null;
	}

	@After
	public void stop() {
		EMChatManager.getInstance().logout(null);
		User.logout();
		server.stop();
	}

	@Test
	public void conversationListShowsEachChatAndOpensIt() {
		signIn();
		storePeer();
		MainTabUI main = Robolectric.setupActivity(MainTabUI.class);
		// A signs in to the chat again with two messages waiting: one poll brings both
		EMChatManager.getInstance().logout(null);
		send("hi A");
		send("hello A");
		EMChatManager.getInstance().login(me.emName, me.emPassword, null);
		ListView list = (ListView) ChatUI.getInstance().getView().findViewById(R.id.list);
		// Two unread messages from one sender must make a single conversation row.
		await(() -> EMChatManager.getInstance().getUnreadMsgsCount() == 2 && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(peer.get("name").getAsString(), text(row, R.id.dialog_list_item_name));
		// The row shows the latest of the two messages and an unread count of 2; the tab badge
		// shows the same total.
		assertEquals("hello A", text(row, R.id.dialog_list_item_msg));
		assertEquals("2", text(row, R.id.unread_num));
		assertEquals("2", text(main.findViewById(R.id.main_tab_nav), R.id.main_tab_chat_unread_tv));

		// Clicking the row must open TalkUI for B's emName.
		row.findViewById(R.id.root).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(TalkUI.class.getName(), open.getComponent().getClassName());
		assertEquals(peerEm, open.getStringExtra("emName"));

		// The long click opens a dialog whose first item removes the conversation from the list.
		row.findViewById(R.id.root).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void messageFromASenderNotYetStoredIsNotifiedInTheBackground() {
		signIn();
		Context app = RuntimeEnvironment.getApplication();
		// A single process entry with importance CACHED makes the app appear to run in the
		// background.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(background));
		// storePeer is not called in this test, so B is not yet in A's local contacts when the
		// message arrives.
		send("hello A");
		await(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0x7fff) != null);
	}

	@Test
	public void chatTabShowsTheServerBarOnlyWhileTheChatIsCutOff() {
		signIn();
		Robolectric.setupActivity(MainTabUI.class);
		// The chat tab's error bar, which must be shown only while the chat cannot reach the
		// server.
		View bar = ChatUI.getInstance().errorItem;
		int port = server.port();
		// The port is kept so the restarted server takes the address the app already uses.
		server.stop();
		await(() -> bar.getVisibility() == View.VISIBLE);
		// Restarted on the same port, so the base properties set in start still point at it.
		server = ApiServer.start(port);
		// a poll caught by the stop waits out the relay's 30 s read timeout; the next poll gets through
		await(() -> bar.getVisibility() == View.GONE, 45000);
	}

	@Test
	public void chatSendsTextEmojiPictureAndVoiceAndShowsTheReply() throws Exception {
		signIn();
		TalkUI talk = openTalk(storePeer());
		EditText edit = (EditText) talk.findViewById(R.id.edit);
		// The text is typed first and the first emoji appended after it, so the sent text must be
		// "hi " followed by that emoji.
		edit.setText("hi ");
		talk.findViewById(R.id.iv_emoticons_normal).performClick();
		ViewPager emojiPages = (ViewPager) talk.findViewById(R.id.vPager);
		// The emoji pages are filled asynchronously; a grid exists only once the pager has a
		// child.
		await(() -> emojiPages.getChildCount() > 0);
		((GridView) emojiPages.getChildAt(0)).performItemClick(null, 0, 0);
		String emoji = talk.getResources().getStringArray(R.array.emojis_list)[0];
		talk.findViewById(R.id.btn_send).performClick();

		talk.findViewById(R.id.btn_more).performClick();
		talk.findViewById(R.id.btn_picture).performClick();
		// The picture button starts a gallery pick for a result; the test answers it with a file
		// Uri.
		Intent gallery = shadowOf(talk).getNextStartedActivityForResult().intent;
		File shot = new File(talk.getCacheDir(), "shot.png");
		try (OutputStream out = new FileOutputStream(shot)) {
			// An 8x8 PNG in the cache directory; its file length is later compared with the size
			// of the uploaded image.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(talk).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));

		talk.findViewById(R.id.btn_set_mode_voice).performClick();
		View speak = talk.findViewById(R.id.btn_press_to_speak);
		// Touch down, two seconds of looper time, then touch up records a voice message that must
		// reach B with length 2.
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

		// The three sends must reach B in order: text, image, then voice.
		await(() -> inbox().size() == 3);
		JsonArray inbox = inbox();
		assertEquals("hi " + emoji, body(inbox, 0).get("text").getAsString());
		assertEquals("IMAGE", body(inbox, 1).get("type").getAsString());
		// Only the size is compared: the downloaded byte count against the PNG file's length.
		assertEquals(shot.length(), download(body(inbox, 1).get("url").getAsString()));
		assertEquals(2, body(inbox, 2).get("length").getAsInt());

		// B's reply shows in the open chat and, once shown, is read
		String reply = send("hello back");
		// Four rows means the three sent messages plus the reply. B's acks must also include a
		// read receipt for the reply's id.
		await(() -> talk.getMessageList().getAdapter().getCount() == 4 && acks().contains(reply + ":read"));
		assertEquals(0, EMChatManager.getInstance().getConversation(peerEm).getUnreadMsgCount());
	}

	@Test
	public void failedSendShowsOnItsRowAndIsResentThenCopiedAndDeleted() {
		signIn();
		TalkUI talk = openTalk(storePeer());
		// Nothing listens on port 1, so this send fails; the base is restored before the resend.
		System.setProperty("cybevik.api.base", "http://localhost:1");
		((EditText) talk.findViewById(R.id.edit)).setText("lost");
		talk.findViewById(R.id.btn_send).performClick();
		EMConversation conversation = EMChatManager.getInstance().getConversation(peerEm);
		// The message is kept in the conversation even though the send failed, with status FAIL,
		// and its row shows msg_status.
		await(() -> conversation.getMsgCount() == 1 && conversation.getLastMessage().status == EMMessage.Status.FAIL);
		View row = row(talk, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.msg_status).getVisibility());

		System.setProperty("cybevik.api.base", base);
		// Tapping the status icon asks whether to resend, and the dialog's positive button
		// confirms.
		row.findViewById(R.id.msg_status).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		await(() -> inbox().size() == 1);
		assertEquals("lost", body(inbox(), 0).get("text").getAsString());

		row(talk, 0).findViewById(R.id.text).performLongClick();
		// A long click on the text starts ContextMenu for a result, with the message type ordinal
		// as the type extra.
		Intent menu = shadowOf(talk).getNextStartedActivityForResult().intent;
		assertEquals(EMMessage.Type.TXT.ordinal(), menu.getIntExtra("type", -1));
		ContextMenu copy = Robolectric.buildActivity(ContextMenu.class, menu).setup().get();
		// copy(null) is called as the menu button's handler with no view; its result intent goes
		// back to the talk screen, and the text ends up on the clipboard.
		copy.copy(null);
		shadowOf(talk).receiveResult(menu, shadowOf(copy).getResultCode(), shadowOf(copy).getResultIntent());
		ClipboardManager clipboard = (ClipboardManager) talk.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("lost", clipboard.getText().toString());

		row(talk, 0).findViewById(R.id.text).performLongClick();
		menu = shadowOf(talk).getNextStartedActivityForResult().intent;
		ContextMenu delete = Robolectric.buildActivity(ContextMenu.class, menu).setup().get();
		delete.delete(null);
		shadowOf(talk).receiveResult(menu, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
		assertEquals(0, conversation.getMsgCount());
	}

	@Test
	public void receiptsMarkTheSentMessage() {
		signIn();
		TalkUI talk = openTalk(storePeer());
		((EditText) talk.findViewById(R.id.edit)).setText("ping");
		talk.findViewById(R.id.btn_send).performClick();
		await(() -> inbox().size() == 1);
		// The id is taken from B's inbox, so the receipts name the message that A sent.
		String id = inbox().get(0).getAsJsonObject().get("msgId").getAsString();

		// B's receipts go through the relay, delivered first and then read, and the row's receipt
		// text must change after each.
		http("POST", "/stub/chat/ack", null, "user", peerEm, "msgId", id, "type", "delivered");
		await(() -> "已送达".equals(text(row(talk, 0), R.id.receipt)));
		http("POST", "/stub/chat/ack", null, "user", peerEm, "msgId", id, "type", "read");
		await(() -> "已读".equals(text(row(talk, 0), R.id.receipt)));
	}

	@Test
	public void contactListFetchesWhenEmptySearchesAndOpensAContact() {
		signIn();
		// B has removed their only picture: A stores B without pictures
		http("POST", "/service/user/delPicture", peerCookie, "id", peerPicture);
		ContactListUI ui = Robolectric.setupActivity(ContactListUI.class);
		StickyListHeadersListView list = (StickyListHeadersListView) ui.findViewById(R.id.list);
		// With no contacts loaded, the list shows its error view; clicking it makes the list fetch
		// contacts from the server.
		await(() -> ui.findViewById(R.id.error).getVisibility() == View.VISIBLE);
		ui.findViewById(R.id.error).performClick();
		await(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list.getWrappedList());
		assertEquals(peer.get("name").getAsString(), text(row, R.id.name));

		// The search box is nested: the first child of the search container holds an EditText with
		// the same id.
		EditText search = (EditText) ((ViewGroup) ui.findViewById(R.id.search)).getChildAt(0).findViewById(R.id.search);
		search.setText("nobody");
		assertEquals(0, list.getAdapter().getCount());
		// The first two characters of B's name are enough for B to match again.
		search.setText(peer.get("name").getAsString().substring(0, 2));
		assertEquals(1, list.getAdapter().getCount());

		list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.root).performClick();
		Intent open = shadowOf(ui).getNextStartedActivity();
		assertEquals(ContactUI.class.getName(), open.getComponent().getClassName());
		// The contact travels as a Parcelable extra and must come back with B's emName.
		assertEquals(peerEm, ((Contact) open.getParcelableExtra("contact")).emName);
		ContactUI contact = Robolectric.buildActivity(ContactUI.class, open).setup().get();
		assertEquals(peer.get("name").getAsString(), text(contact.getWindow().getDecorView(), R.id.name));
	}

	@Test
	public void contactDetailOpensTheChatReportsAndDeletesEverywhere() {
		signIn();
		Contact b = storePeer();
		// A message from B comes first, so there is a conversation for the delete to remove.
		send("before the delete");
		await(() -> EMChatManager.getInstance().getAllConversations().size() == 1);
		Intent open = new Intent().putExtra("contact", (Parcelable) b);
		ContactUI first = Robolectric.buildActivity(ContactUI.class, open).setup().get();
		assertEquals(b.name, text(first.getWindow().getDecorView(), R.id.name));
		// The more menu opens a dialog: report, then confirm, then choosing report_type_2 sends
		// the report, which ends in the report-plus-success toast.
		first.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
		ShadowDialog.getLatestDialog().findViewById(R.id.report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.report_type_2)).setChecked(true);
		await(() -> (first.getString(R.string.report) + first.getString(R.string.success)).equals(ShadowToast.getTextOfLatestToast()));

		// after the report, sending a message still opens the chat
		first.findViewById(R.id.send_msg).performClick();
		Intent talk = shadowOf(first).getNextStartedActivity();
		assertEquals(TalkUI.class.getName(), talk.getComponent().getClassName());
		assertEquals(b.id, talk.getIntExtra("id", -1));

		// A new ContactUI built from the same intent carries out the delete.
		ContactUI ui = Robolectric.buildActivity(ContactUI.class, open).setup().get();
		ui.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		await(ui::isFinishing);
		// The delete must reach the local contact store, the chat's conversations, the contact
		// list's dirty flag and the server's contact list.
		assertFalse(Contact.storage().exists(b.id));
		assertTrue(EMChatManager.getInstance().getAllConversations().isEmpty());
		assertTrue(ContactListUI.contactsDirty);
		assertEquals(0, http("GET", "/service/user/getContactList", myCookie).getAsJsonObject("result").getAsJsonArray("contacts").size());
	}

	@Test
	public void historyServiceMovesStoredMessagesIntoTheChat() {
		signIn();
		Contact b = storePeer();
		// A stored dialog with id 7 to B; the two messages below are written to the local database
		// under it.
		Talk talk = new Talk();
		talk.id = 7;
		talk.toId = b.id;
		talk.emName = b.emName;
		talk.insert();
		for (int i = 0; i < 2; i++) {
			Message m = new Message();
			m.dialogId = talk.id;
			m.content = i == 0 ? "old question" : "old answer";
			// The first message is from B (OTHER) and the second from A (SELF); times 1000 and
			// 1001 keep that order.
			m.type = (i == 0 ? Message.MessageType.OTHER : Message.MessageType.SELF).ordinal();
			m.time = 1000 + i;
			m.insert();
		}
		// startCommand with flags 0 and start id 1. The test then waits until the service has
		// moved both messages and stopped itself.
		ServiceController<MessageHistoryService> service = Robolectric.buildService(MessageHistoryService.class).create().startCommand(0, 1);
		EMConversation conversation = EMChatManager.getInstance().getConversation(peerEm);
		await(() -> conversation.getMsgCount() == 2 && shadowOf(service.get()).isStoppedBySelf());
		// OTHER becomes a received message and SELF a sent one, the old rows are gone, and neither
		// counts as unread.
		assertEquals(EMMessage.Direct.RECEIVE, conversation.getMessage(0).direct);
		assertEquals(EMMessage.Direct.SEND, conversation.getMessage(1).direct);
		assertEquals(0, MessageDao.findByDialog(talk.id).size());
		assertEquals(0, conversation.getUnreadMsgCount());
	}

	@Test
	public void contactsStandUnderTheirLettersAndTheSidebarMovesTheList() {
		signIn();
		String[] cookie = new String[1];
		// A third user, also paired with A, is renamed so that the two contacts fall under two
		// different letter headers.
		pairWithMe("chat-c" + users, cookie);
		http("POST", "/service/setting", cookie[0], "username", "安娜");
		ContactListUI ui = Robolectric.setupActivity(ContactListUI.class);
		StickyListHeadersListView list = (StickyListHeadersListView) ui.findViewById(R.id.list);
		await(() -> ui.findViewById(R.id.error).getVisibility() == View.VISIBLE);
		ui.findViewById(R.id.error).performClick();
		await(() -> list.getAdapter().getCount() == 2);
		StickyListHeadersAdapter adapter = list.getAdapter();
		assertEquals("A", text(adapter.getHeaderView(0, null, list), R.id.name));
		assertEquals("Y", text(adapter.getHeaderView(1, null, list), R.id.name)); // B, "用户…"

		View letters = ui.findViewById(R.id.MyLetterListView01);
		// A touch at 25.5/27 of the letter bar's height, near its bottom, must move the list so
		// that position 1 is selected.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 25.5f / 27, 0));
		assertEquals(1, list.getWrappedList().getSelectedItemPosition());
	}

	// ---- the two users ----

	/** A signs in through the app and to the chat; B over HTTP; each likes the other, so they are contacts. */
	private void signIn() {
		// Increments users first, so A's, B's and any third user's codes in this test share a
		// number not used earlier in the run.
		me = JobTests.signIn("chat-a" + (++users), JobTests::await);
		myCookie = sessionCookie();
		String[] cookie = new String[1];
		peer = pairWithMe("chat-b" + users, cookie);
		peerEm = peer.get("emName").getAsString();
		peerCookie = cookie[0];
		// B is given a birthday and a picture. The picture's id is kept for the test that deletes
		// it.
		http("POST", "/service/setting", cookie[0], "birthday", "2000-05-20");
		peerPicture = http("POST", "/service/user/addPicture", cookie[0], "url", base + "/b.jpg", "width", "300", "height", "300", "description", "me")
				.getAsJsonObject("result").getAsJsonObject("picture").get("id").getAsString();
		// A logs in to the chat with the credentials the server returned at sign-in; the await
		// holds until the chat reports a current user.
		EMChatManager.getInstance().login(me.emName, me.emPassword, null);
		await(() -> EMChatManager.getInstance().getCurrentUser() != null);
	}

	/** A user of that WeChat code, signed in over HTTP (its cookie set), who and A each like the other, so they are contacts. */
	private JsonObject pairWithMe(String code, String[] cookie) {
		// setCookie receives the new user's session cookie from the oauthlogin answer.
		JsonObject user = http("POST", "/service/oauthlogin", null, cookie, "type", "weixin", "code", code)
				.getAsJsonObject("result").getAsJsonObject("user");
		// Both likes are needed: A likes the user, then the user likes A, and only then are they
		// contacts.
		http("POST", "/service/likeornot", myCookie, "id", user.get("id").getAsString(), "type", "yes");
		http("POST", "/service/likeornot", cookie[0], "id", String.valueOf(me.id), "type", "yes");
		return user;
	}

	/** B in A's local contacts, as the server gives it. */
	private Contact storePeer() {
		// Reads B as A's contact from the server, parses it with the model's Gson and inserts it
		// into A's local store.
		JsonObject answer = http("GET", "/service/user/getContact", myCookie, "id", peer.get("id").getAsString());
		Contact b = BaseModel.gson().fromJson(answer.getAsJsonObject("result").get("contact"), Contact.class);
		b.insert();
		return b;
	}

	private TalkUI openTalk(Contact b) {
		// TalkUI is opened by contact id, so the contact must already be stored locally.
		return Robolectric.buildActivity(TalkUI.class, new Intent().putExtra("id", b.id)).setup().get();
	}

	/** B sends a text to A through the chat relay; returns its id. */
	private String send(String text) {
		// The nanosecond time keeps ids distinct across the sends in one test, so receipts can be
		// matched to the right message.
		String id = "b" + System.nanoTime();
		JsonObject body = new JsonObject();
		body.addProperty("type", "TXT");
		body.addProperty("text", text);
		// No cookie is needed: the relay endpoint takes sender, receiver and message id as form
		// fields.
		http("POST", "/stub/chat/send", null, "from", peerEm, "to", me.emName, "msgId", id, "body", body.toString());
		return id;
	}

	/** What reached B so far. */
	private JsonArray inbox() {
		// after 0 asks for everything from the start each time, so the array holds every message
		// so far.
		return http("GET", "/stub/chat/poll", null, "user", peerEm, "after", "0").getAsJsonArray("messages");
	}

	private static JsonObject body(JsonArray inbox, int i) {
		// Each message's body is a JSON string inside the JSON answer, so it is parsed a second
		// time.
		return JsonParser.parseString(inbox.get(i).getAsJsonObject().get("body").getAsString()).getAsJsonObject();
	}

	/** The receipts B got, as "msgId:type". */
	private List<String> acks() {
		List<String> acks = new ArrayList<String>();
		for (com.google.gson.JsonElement a : http("GET", "/stub/chat/poll", null, "user", peerEm, "after", "0").getAsJsonArray("acks")) {
			acks.add(a.getAsJsonObject().get("msgId").getAsString() + ":" + a.getAsJsonObject().get("type").getAsString());
		}
		return acks;
	}

	private JsonObject http(String method, String path, String cookie, String... kv) {
		return http(method, path, cookie, null, kv);
	}

	private JsonObject http(String method, String path, String cookie, String[] setCookie, String... kv) {
		// JobTests.http throws IllegalStateException naming the path on any failure, including an
		// error status, which fails the test.
		return JobTests.http(base, method, path, cookie, setCookie, kv);
	}

	private static long download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Returns only the length, which the send test compares with the picture file's size.
			return in.readAllBytes().length;
		}
	}

	// ---- the screen ----

	private static View row(TalkUI talk, int position) {
		ListView list = talk.getMessageList();
		// Asks the adapter for a new view with no view to reuse, so the row reflects the message's
		// current state.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

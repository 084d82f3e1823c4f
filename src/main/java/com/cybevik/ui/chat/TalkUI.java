/*
 * Runs a one-to-one chat screen with a single contact, built on the chat SDK's EMChatManager
 * conversation store. onCreate resolves the contact from the "id" extra, or else the "emName"
 * extra, and finishes when neither matches. Otherwise it calls bindContact, initViews and
 * setupChat in that order: setupChat needs the list view that bindContact finds and the input
 * widgets that onCreate and initViews set up. Text, image and voice sends all follow one path: add
 * the message to the conversation, refresh the adapter and select the last row. Three priority-5
 * receivers update the list on new messages and acks, and onDestroy unregisters them. Static
 * fields (active, instance, currentInstance, currentTalk) expose this screen's state to other
 * classes.
 */
package com.cybevik.ui.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.EasyUtils;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;
import com.cybevik.app.DoNeverApplication;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.util.AppUtils;
import com.cybevik.model.Contact;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.widget.ExpandGridView;
import com.umeng.analytics.MobclickAgent;
import com.ywqc.libview.CirclePageIndicator;
import com.ywqc.show.core.StickerInfo;
import com.ywqc.show.sdk.StickerConfig;
import com.ywqc.show.sdk.StickerEditText;
import com.ywqc.show.sdk.StickerInputView.StickerInputListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

import de.greenrobot.event.EventBus;

/**
 * Serves as the click listener for the send, camera, gallery and emoticon toggle buttons, which
 * all route through onClick by view id; it also takes sticker-selection callbacks from the sticker
 * input view.
 */
public class TalkUI extends CommonUI implements OnClickListener, StickerInputListener {
    /**
     * Static, so it is shared by every instance; resendMessage uses it both as the index passed to
     * conversation.getMessage and as the list row to select.
     */
    static int selectedPosition;

    /**
     * Points at the most recently created screen; onCreate sets it, and unlike currentInstance it
     * is not reset in onDestroy.
     */
    public static TalkUI instance;

    /**
     * Resolved in onCreate and never null once setup continues past that point; its type and
     * emEnabled fields decide whether sending, recording and picture buttons proceed or only show
     * a toast.
     */
    public Contact contact;
    /**
     * Stays null when the user had no chat name and password at setupChat time, or when no
     * conversation exists; addTextMessage and sendImageMessage return early in that case.
     */
    private EMConversation conversation;
    private StickerEditText messageEditText;
    private ListView messageList;
    private MessageAdapter adapter;
    private ProgressBar loadMoreProgress;
    private Button sendButton;
    private Button moreButton;
    /**
     * Set from the contact in setupChat; it is the receipt of every outgoing message and the key
     * for conversation lookups. The local emName in onCreate only shadows it.
     */
    private String emName;
    private View moreView;
    private NewMessageReceiver newMessageReceiver;
    private ClipboardManager clipboard;
    private InputMethodManager inputMethodManager;
    private NotificationManager notificationManager;
    /**
     * Target file for the camera app's output; it is saved in onSaveInstanceState and restored in
     * onCreate so a photo can still be sent after the screen is recreated.
     */
    private File cameraImageFile;
    /**
     * Checked together with hasMoreMessages before the scroll listener pages in older messages.
     */
    private boolean loadingMore;
    private RelativeLayout faceContainer;
    private LinearLayout bottomContainer;
    private ViewPager expressionPager;
    private ImageView emoticonsNormalButton;
    private ImageView emoticonsCheckedButton;
    private String[] emojiArray;
    private List<String> emojiList;
    private CirclePageIndicator pageIndicator;
    public LinearLayout newFriendLayout;
    /**
     * Read from the "position" extra in onCreate and passed on to ContactUI in openContactDetail.
     */
    private int position;
    public String talkName;
    /**
     * Id of the voice message VoiceMessagePlayer is playing, null while none plays.
     */
    public String playingMsgId;
    private View newMessageHint;
    /**
     * Static and inverted relative to the screen's life: onCreate sets it to false and onDestroy
     * sets it back to true, so isActive() is true only when no TalkUI has been created since the
     * last onDestroy.
     */
    private static boolean active = true;
    /**
     * Set when setupChat runs and cleared in onDestroy, so it stays null for a screen that
     * finished before setupChat because no contact was found.
     */
    public static TalkUI currentInstance = null;
    /**
     * Set in onResume and cleared in onPause, so currentContactId returns the contact's talk id
     * only while this screen is in the foreground, and -1 otherwise.
     */
    private static Talk currentTalk;

    /**
     * Holds the size of the in-memory message list at setupChat time (0 when that list is null);
     * it decides whether a first page is loaded from the database and whether to scroll to the
     * bottom.
     */
    private static int messageCount = 0;

    private AsyncTask<Void, List<EMMessage>, List<EMMessage>> loadTask;

    /**
     * Built during construction, so it is bound to the main thread; VoiceRecorder receives it in
     * initViews and posts frames whose what field indexes recordDrawables, 0 through 13 for the
     * fourteen microphone images.
     */
    private Handler animationHandler = new Handler() {
        public void handleMessage(Message msg) {
            micImage.setImageDrawable(recordDrawables[msg.what]);
        }
    };
    private VoiceRecorder voiceRecorder;
    private PowerManager.WakeLock wakeLock;
    private View recordingContainer;
    private Drawable[] recordDrawables;
    private ImageView micImage;
    private TextView recordingHint;
    private View keyboardModeButton;
    private View voiceModeButton;
    private RelativeLayout editLayout;
    private View pressToSpeakButton;

    /**
     * When true and the main tab screen is not active, goBack returns the contact id with result
     * code 1 instead of starting the main tab.
     */
    private boolean forwardMode;

    private int loadLimit = 20;

    @Override
    public void didSelectSticker(StickerInfo info) {
        info.stickerID();
    }

    /**
     * Loads the conversation and wires list behaviour and broadcast receivers. It must run after
     * bindContact has set messageList and after initViews has found moreView and bottomContainer,
     * because the listeners below use them.
     */
    private void setupChat(Contact contact) {

        currentInstance = this;
        emoticonsNormalButton.setOnClickListener(this);
        emoticonsCheckedButton.setOnClickListener(this);
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the chat window first appears, so the message list
        // is fully visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock that VoiceTouchListener acquires while recording; it is released
        // on finger up, on cancel, on a failed start and in onPause.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");

        emName = contact.getEmName();
        User user = User.current();
        Log.d("TalkUIuser", user.toString());
        // Requests chat credentials only when both are missing. If either is still null at the
        // next check, conversation stays null, no adapter is built and the list shows nothing.
        if (user.emName == null && user.emPassword == null) {
            loadAccountCredentials();
        }

        List<EMMessage> msgs = null;

        if (user.emName != null && user.emPassword != null) {
            // Loads all stored conversations first so that getConversation returns this peer's
            // saved history rather than an empty one.
            EMChatManager.getInstance().loadAllConversations();
            conversation = EMChatManager.getInstance().getConversation(emName);
        }

        Log.d("TalkUIconversation", String.valueOf(conversation));

        if (conversation != null) {
            conversation.resetUnreadMsgCount();
            msgs = conversation.getAllMessages();
            messages = msgs;
            messageCount = msgs != null ? msgs.size() : 0;
            // Preloads one database page only when memory holds fewer messages than the database
            // and fewer than pageSize. For example, 5 in memory and 50 stored loads 20 messages
            // older than the first one; with an empty list the id is null.
            if (messageCount < conversation.getAllMsgCount() && messageCount < pageSize) {
                String msgId = msgs != null && msgs.size() > 0 ? msgs.get(0).getMsgId() : null;
                conversation.loadMoreMsgFromDB(msgId, pageSize);
            }
            // The adapter is created only when a conversation exists, which keeps adapter non-null
            // wherever conversation is non-null after setup.
            adapter = new MessageAdapter(this, emName, contact, 1);
        }

        if (adapter != null) {
            messageList.setAdapter(adapter);
        }

        messageList.setOnScrollListener(new MessageScrollListener());

        // Jumps to the newest message only when there is at least one, so an empty chat does not
        // post a selection of -1.
        if (adapter != null && messageCount > 0) {
            scrollToBottom();
        }

        // Any touch on the list closes the keyboard and every input panel; returning false lets
        // the list still handle the same touch for scrolling and item clicks.
        messageList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(messageEditText);
                moreView.setVisibility(View.GONE);
                emoticonsNormalButton.setVisibility(View.VISIBLE);
                emoticonsCheckedButton.setVisibility(View.INVISIBLE);
                faceContainer.setVisibility(View.GONE);
                bottomContainer.setVisibility(View.GONE);
                return false;
            }

        });

        // Each of the three receivers is registered at priority 5 and calls abortBroadcast, so
        // once one of them handles the SDK's ordered broadcast, lower-priority receivers do not
        // get it.
        newMessageReceiver = new NewMessageReceiver();
        IntentFilter newMessageFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        newMessageFilter.setPriority(5);
        registerReceiver(newMessageReceiver, newMessageFilter);

        IntentFilter ackFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
        ackFilter.setPriority(5);
        registerReceiver(ackReceiver, ackFilter);

        IntentFilter deliveryAckFilter = new IntentFilter(EMChatManager.getInstance().getDeliveryAckMessageBroadcastAction());
        deliveryAckFilter.setPriority(5);
        registerReceiver(deliveryAckReceiver, deliveryAckFilter);

        String forward_msg_id = getIntent().getStringExtra("forward_msg_id");
        if (forward_msg_id != null) {
        }
    }

    /**
     * Resolves a picked image to a file path. A content uri with a cursor is read through the
     * MediaStore DATA column; without a cursor the uri's path is treated as a local file. Both
     * failures show a centered "cannot find picture" toast instead of sending.
     */
    private void loadImageFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String st8 = getResources().getString(com.cybevik.R.string.cant_find_pictures);
        if (cursor != null) {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String picturePath = null;
            try {
                // If reading the column throws IllegalStateException, picturePath stays null and
                // the check below shows the toast.
                picturePath = cursor.getString(column_index);
            } catch (IllegalStateException e) {
            }
            cursor.close();
            // Treats the literal text "null" the same as a missing path.
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(this, st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendImageMessage(picturePath);
        } else {
            File file = new File(uri.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(this, st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            sendImageMessage(file.getAbsolutePath());
        }

    }

    /**
     * Sends a recorded voice file: it returns silently when the file is missing, and otherwise
     * parses length as whole seconds for the body. Any exception, including a non-numeric length,
     * is only printed and nothing is added.
     */
    private void sendVoiceMessage(String filePath, String fileName,
                                  String length, boolean isResend) {
        if (!(new File(filePath).exists())) {
            return;
        }
        try {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
            message.setReceipt(emName);
            int len = Integer.parseInt(length);
            VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
            message.addBody(body);
            conversation.addMessage(message);
            adapter.refresh();
            // Selecting the last row scrolls the list so the new message is visible.
            messageList.setSelection(messageList.getCount() - 1);
            // Marks the screen's result OK so the launching screen can tell that the conversation
            // changed.
            setResult(RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the contact to the screen: it clears its unread count and notifications when there
     * are unread messages, sets the title and finds the message list. onNewIntent calls it again
     * with the same contact.
     */
    private void bindContact(Contact contact) {
        this.contact = contact;

        if (this.contact.unreadCount > 0) {
            this.contact.clearUnread();
            cancelNotifications();
        }

        showTitle(this.contact.name);

        messageList = (ListView) findViewById(com.cybevik.R.id.message_listview);
    }

    /**
     * Ignores empty input; otherwise it clears the field and adds the text to the local
     * conversation. Contacts with emEnabled other than 1 also get the text through ApiClient with
     * type 0, and errors only raise a toast while the local copy stays in the list.
     */
    private void sendText(String content) {
        if (content.length() > 0) {
            messageEditText.setText("");
            if (contact.emEnabled == 1) {
                addTextMessage(content);
            } else {
                addTextMessage(content);
                ApiClient.getInstance().sendMessageToContact(content, 0, contact.getEmName(), new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                    }

                    @Override
                    public void onError2(ApiResponse response) {
                        Toast.makeText(TalkUI.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNetworkError() {
                        Toast.makeText(TalkUI.this, com.cybevik.R.string.network_error, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        Toast.makeText(TalkUI.this, com.cybevik.R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Builds one emoji grid page. Page n shows entries 8(n-1) to 8n-1, so page 3 shows indices 16
     * to 23, and page 6 shows everything from index 40 to the end. A trailing empty entry acts as
     * the delete key.
     */
    private View createExpressionPage(int position) {
        View gv = View.inflate(this, com.cybevik.R.layout.expression_gridview, null);
        ExpandGridView gridView = (ExpandGridView) gv.findViewById(com.cybevik.R.id.gridview);
        // The full emoji array is reloaded for each page and must have at least 40 entries, since
        // subList throws for shorter lists.
        emojiArray = getResources().getStringArray(com.cybevik.R.array.emojis_list);
        emojiList = new ArrayList();
        for (String emoji : emojiArray) {
            emojiList.add(emoji);
        }

        List<String> list = new ArrayList<String>();

        if (position == 1) {
            list.addAll(emojiList.subList(0, 8));
        } else if (position == 2) {
            list.addAll(emojiList.subList(8, 16));
        } else if (position == 3) {
            list.addAll(emojiList.subList(16, 24));
        } else if (position == 4) {
            list.addAll(emojiList.subList(24, 32));
        } else if (position == 5) {
            list.addAll(emojiList.subList(32, 40));
        } else if (position == 6) {
            list.addAll(emojiList.subList(40, emojiList.size()));
        }

        // This empty string is the delete key; the click handler below tests for it with isEmpty.
        list.add("");

        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
        expressionAdapter.addExpressions(list);

        gridView.setAdapter(expressionAdapter);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = expressionAdapter.getExpression(position);

                try {
                    // Emoji clicks only edit the text while the keyboard-mode button is hidden,
                    // that is, while the text field rather than the voice button is shown.
                    if (keyboardModeButton.getVisibility() != View.VISIBLE) {
                        if (!filename.isEmpty()) {
                            // Loads the EmojiUtils class before appending; a missing class throws
                            // here and is caught and logged below, so nothing is appended.
                            Class.forName("com.cybevik.ui.base.EmojiUtils");
                            messageEditText.append(filename);
                        } else {
                            if (!TextUtils.isEmpty(messageEditText.getText())) {
                                int selectionStart = messageEditText.getSelectionStart();
                                if (selectionStart > 0) {
                                    String body = messageEditText.getText().toString();
                                    String subStr = body.substring(0, selectionStart);
                                    // Deletes a whole bracketed token when the text just before
                                    // the cursor ends in one. With "hi[ab]" and the cursor at 6,
                                    // start is 2 and name is "[ab]": if containsEmoji accepts it,
                                    // characters 2 to 6 go and "hi" remains. Otherwise only one
                                    // character before the cursor is removed.
                                    int start = subStr.lastIndexOf("[");
                                    if (start != -1) {
                                        CharSequence name = subStr.substring(start, selectionStart);
                                        if (com.cybevik.ui.base.EmojiUtils.containsEmoji(name.toString())) {
                                            messageEditText.getEditableText().delete(start, selectionStart);
                                            return;
                                        }
                                    }
                                    messageEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("Exception", e.toString());
                }

            }

        });

        return gv;
    }

    /**
     * Creates an outgoing text message for emName and adds it to the conversation, which the
     * adapter then shows after refresh; it is a no-op when no conversation was loaded.
     */
    private void addTextMessage(String content) {
        if (conversation == null) {
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(content));
        message.setReceipt(emName);
        conversation.addMessage(message);
        adapter.refresh();
        messageList.setSelection(messageList.getCount() - 1);
        setResult(RESULT_OK);
    }

    /**
     * Adds an outgoing image message for the given path, with the original image sent rather than
     * a compressed copy. The adapter is set on the list again before refresh and the last row is
     * selected.
     */
    private void sendImageMessage(String imagePath) {
        if (conversation == null) {
            return;
        }
        String to = emName;
        final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        message.setReceipt(to);
        ImageMessageBody body = new ImageMessageBody(new File(imagePath));
        message.addBody(body);
        body.setSendOriginalImage(true);

        conversation.addMessage(message);

        messageList.setAdapter(adapter);
        adapter.refresh();
        messageList.setSelection(messageList.getCount() - 1);
        setResult(RESULT_OK);
    }

    /**
     * Returns the inverted flag described at the field: true only when no TalkUI exists between an
     * onCreate and its onDestroy.
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * Returns the foreground talk's id, or -1 when no TalkUI is resumed or when Talk.fetchByToId
     * found none.
     */
    public static int currentContactId() {
        return currentTalk != null ? currentTalk.id : -1;
    }

    /**
     * Sets up the recording overlay, the six emoji pages and the input bar listeners. It relies on
     * the emoticon buttons, pager, indicator, face container and edit text that onCreate has
     * already found.
     */
    private void initViews() {
        // Fourteen frames, indexed 0 to 13 by the what field of the messages VoiceRecorder posts
        // to animationHandler.
        recordDrawables = new Drawable[]{getResources().getDrawable(com.cybevik.R.drawable.record_animate_01), getResources().getDrawable(com.cybevik.R.drawable.record_animate_02), getResources().getDrawable(com.cybevik.R.drawable.record_animate_03), getResources().getDrawable(com.cybevik.R.drawable.record_animate_04), getResources().getDrawable(com.cybevik.R.drawable.record_animate_05), getResources().getDrawable(com.cybevik.R.drawable.record_animate_06), getResources().getDrawable(com.cybevik.R.drawable.record_animate_07), getResources().getDrawable(com.cybevik.R.drawable.record_animate_08), getResources().getDrawable(com.cybevik.R.drawable.record_animate_09), getResources().getDrawable(com.cybevik.R.drawable.record_animate_10), getResources().getDrawable(com.cybevik.R.drawable.record_animate_11), getResources().getDrawable(com.cybevik.R.drawable.record_animate_12), getResources().getDrawable(com.cybevik.R.drawable.record_animate_13), getResources().getDrawable(com.cybevik.R.drawable.record_animate_14)};
        recordingContainer = findViewById(com.cybevik.R.id.recording_container);
        micImage = (ImageView) findViewById(com.cybevik.R.id.mic_image);
        recordingHint = (TextView) findViewById(com.cybevik.R.id.recording_hint);
        keyboardModeButton = findViewById(com.cybevik.R.id.btn_set_mode_keyboard);
        editLayout = (RelativeLayout) findViewById(com.cybevik.R.id.edittext_layout);
        voiceModeButton = findViewById(com.cybevik.R.id.btn_set_mode_voice);
        pressToSpeakButton = findViewById(com.cybevik.R.id.btn_press_to_speak);

        List<View> views = new ArrayList<View>();
        View gv1 = createExpressionPage(1);
        View gv2 = createExpressionPage(2);
        View gv3 = createExpressionPage(3);
        View gv4 = createExpressionPage(4);
        View gv5 = createExpressionPage(5);
        View gv6 = createExpressionPage(6);

        views.add(gv1);
        views.add(gv2);
        views.add(gv3);
        views.add(gv4);
        views.add(gv5);
        views.add(gv6);

        // Pages 1 to 6 map to pager indices 0 to 5, and the indicator follows the pager's
        // position.
        expressionPager.setAdapter(new ViewPagerAdapter(views));
        pageIndicator.setViewPager(expressionPager);
        pageIndicator.setPageColor(0x880000FF);
        pageIndicator.setFillColor(0xFF888888);

        bottomContainer = (LinearLayout) findViewById(com.cybevik.R.id.ll_btn_container);
        emoticonsNormalButton.setVisibility(View.VISIBLE);
        emoticonsCheckedButton.setVisibility(View.INVISIBLE);

        loadMoreProgress = (ProgressBar) findViewById(com.cybevik.R.id.pb_load_more);
        moreButton = (Button) findViewById(com.cybevik.R.id.btn_more);
        moreView = findViewById(com.cybevik.R.id.more);

        initSendButton();

        editLayout.requestFocus();
        // The recorder posts amplitude frames to animationHandler, which swaps the microphone
        // image.
        voiceRecorder = new VoiceRecorder(animationHandler);
        pressToSpeakButton.setOnTouchListener(new VoiceTouchListener());

        messageEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editLayout.setBackgroundResource(com.cybevik.R.drawable.input_bar_bg_active);
                } else {
                    editLayout.setBackgroundResource(com.cybevik.R.drawable.input_bar_bg_normal);
                }

            }
        });
        messageEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editLayout.setBackgroundResource(com.cybevik.R.drawable.input_bar_bg_active);
                moreView.setVisibility(View.GONE);
                emoticonsNormalButton.setVisibility(View.VISIBLE);
                emoticonsCheckedButton.setVisibility(View.INVISIBLE);
                faceContainer.setVisibility(View.GONE);
                bottomContainer.setVisibility(View.GONE);
            }
        });
        // Swaps the more button for the send button whenever the field holds text, and back when
        // it is empty.
        messageEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!TextUtils.isEmpty(s)) {
                    moreButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Asks the server for the user's chat name and password and stores them on the current user
     * through User.current(user). Errors and network failures are ignored, and nothing here
     * retries the conversation lookup.
     */
    private void loadAccountCredentials() {
        ApiClient.getInstance().bindEmChat(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                String emName = response.getString("emName");
                String emPassword = response.getString("emPassword");
                User user = User.current();
                // Skips storing when no user is logged in by the time the response arrives.
                if (user == null)
                    return;
                user.emName = emName;
                user.emPassword = emPassword;
                User.current(user);
            }

            @Override
            public void onError2(ApiResponse response) {
            }

            @Override
            public void onNetworkError() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Cancels notifications for this contact. The untagged notification with id 2 is removed only
     * once no contact has unread messages, while the one tagged with this contact's id is always
     * cancelled.
     */
    private void cancelNotifications() {
        if (this.contact != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Contact.getTotalUnreadCount() == 0) {
                nm.cancel(2);
            }

            nm.cancel(String.valueOf(this.contact.id), 2);
            nm.cancel(String.valueOf(this.contact.id), 2);
        }
    }

    private void initSendButton() {
        sendButton = (Button) findViewById(com.cybevik.R.id.btn_send);
        sendButton.setOnClickListener(this);
    }

    /**
     * Keeps the newest message in view when the edit field is tapped and closes the more panel if
     * it is open.
     */
    public void editClick(View v) {
        messageList.setSelection(messageList.getCount() - 1);
        if (moreView.getVisibility() == View.VISIBLE) {
            moreView.setVisibility(View.GONE);
            emoticonsNormalButton.setVisibility(View.VISIBLE);
            emoticonsCheckedButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 重发消息
     */
    private void resendMessage() {
        // Resetting the status to CREATE and refreshing redraws the row at selectedPosition in its
        // created state, and the list then scrolls to that row.
        EMMessage msg = conversation.getMessage(selectedPosition);
        msg.status = EMMessage.Status.CREATE;
        adapter.refresh();
        messageList.setSelection(selectedPosition);
    }

    /**
     * Opens ContactUI for this contact, filling a missing showId from the current user; it returns
     * early when no user is logged in. The result comes back through the REQUEST_CODE_EDIT_USER
     * branch of onActivityResult.
     */
    private void openContactDetail() {
        if (this.contact.showId == null) {
            User user = User.current();
            if (user == null)
                return;

            contact.showId = user.showId;
        }

        Intent intent = new Intent(this, ContactUI.class);
        intent.putExtra("contact", (Parcelable) this.contact);
        intent.putExtra("contactId", ((Contact) contact).id);
        intent.putExtra("type", "user");
        intent.putExtra("position", position);
        intent.putExtra("showId", contact.showId);
        startActivityForResult(intent, REQUEST_CODE_EDIT_USER);
    }

    /**
     * Handles new-message broadcasts. A message from another peer produces a system notification;
     * one from this screen's peer reloads the conversation, refreshes the adapter and scrolls to
     * the end.
     */
    private class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborting stops lower-priority receivers of the ordered broadcast from handling the
            // same message again.
            abortBroadcast();
            // Runs before the sender is checked, so messages from any peer can show the
            // new-message hint.
            showNewMessageHint();

            String usename = intent.getStringExtra("from");
            String messageId = intent.getStringExtra("msgid");
            EMMessage message = EMChatManager.getInstance().getMessage(messageId);
            EMChatOptions options = EMChatManager.getInstance().getChatOptions();

            // Applies the app's notice settings to the SDK chat options for each incoming message.
            DoNeverApplication.applyChatNotice(options);

            EMChatManager.getInstance().loadAllConversations();
            if (!usename.equals(emName)) {
                showNotification(message);
            } else {
                conversation = EMChatManager.getInstance().getConversation(emName);
                conversation.getMsgCount();
                adapter.refresh();
                messageList.setSelection(messageList.getCount() - 1);
            }
        }
    }

    /**
     * Page size for database loads both at setup and when scrolling to the top; a page shorter
     * than this ends paging.
     */
    private final int pageSize = 20;

    /**
     * Posts a notification only while the app is in the foreground and the sender is a known
     * contact. Text messages have short bracket tokens of 2 or 3 characters replaced by the
     * localized "expression" word, so "hi[ab]" becomes "hi" followed by that word.
     */
    protected void showNotification(EMMessage message) {
        if (EasyUtils.isAppRunningForeground(this)) {
            String tickerText = ConversationAdapter.describeMessage(message, this);
            String st = getResources().getString(com.cybevik.R.string.expression);
            if (message.getType() == EMMessage.Type.TXT) {
                tickerText = tickerText.replaceAll("\\[.{2,3}\\]", st);
            }

            Contact contact = Contact.fetchByEmName(message.getFrom());

            if (contact != null) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(this.getApplicationInfo().icon)
                        .setContentTitle(contact.getName())
                        .setContentText(tickerText)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);

                mBuilder.setTicker(contact.getName() + ": " + tickerText);
                Intent intent = new Intent(this, MainTabUI.class);

                intent.putExtra("emName", message.getFrom());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Request code 11 with FLAG_ONE_SHOT, so the intent opening the main tab for this
                // sender can fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 11, intent, PendingIntent.FLAG_ONE_SHOT);

                // Finishes this screen only when the static active flag is true; see that field
                // for when that holds.
                if (isActive()) {
                    finish();
                }

                mBuilder.setContentIntent(pendingIntent);
                Notification notification = mBuilder.build();

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (PrefsStore.isSoundEnabled()) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                if (PrefsStore.isVibrateEnabled()) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }

                // A fixed id of 11 means each new notification replaces the previous one rather
                // than stacking.
                manager.notify(11, notification);
            }
        }
    }

    /**
     * Returns to the main tab with action 1 when it is active; otherwise, in forward mode, it
     * hands the contact id back with result code 1. In every case it hides the keyboard and
     * finishes.
     */
    @Override
    protected void goBack() {
        if (MainTabUI.isActive()) {
            Intent intent = new Intent(this, MainTabUI.class);
            intent.putExtra("action", 1);
            startActivity(intent);
        } else if (forwardMode) {
            Intent intent = new Intent();
            intent.putExtra("contactId", this.contact.id);
            setResult(1, intent);
        }
        hideKeyboard(messageEditText);
        finish();
    }

    /**
     * Drives press-to-talk: down starts recording after the contact and storage checks, move
     * switches the cancel hint, up either discards or sends, and any other action discards.
     * Returning true on down keeps the move and up events coming to this listener.
     */
    class VoiceTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A negative type marks someone who is not a contact; disabled chat or missing
                    // storage also return false, so no recording starts.
                    if (contact.type < 0) {
                        Toast.makeText(TalkUI.this, com.cybevik.R.string.not_contact, Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    if (contact.emEnabled == 0) {
                        Toast.makeText(TalkUI.this, com.cybevik.R.string.send_failure_version, Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    if (!AppUtils.isSdCardMounted()) {
                        String st5 = getResources().getString(com.cybevik.R.string.Send_voice_need_sdcard_support);
                        Toast.makeText(TalkUI.this, st5, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    try {
                        v.setPressed(true);
                        wakeLock.acquire();
                        // Stops any voice message playback so the recording does not pick up the
                        // playback.
                        if (VoiceMessagePlayer.isPlaying)
                            VoiceMessagePlayer.currentPlayer.stopPlayback();
                        recordingContainer.setVisibility(View.VISIBLE);
                        recordingHint.setText(getString(com.cybevik.R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                        voiceRecorder.startRecording(null, emName, getApplicationContext());
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        if (voiceRecorder != null)
                            voiceRecorder.discardRecording();
                        recordingContainer.setVisibility(View.INVISIBLE);
                        Toast.makeText(TalkUI.this, com.cybevik.R.string.recoding_fail, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                case MotionEvent.ACTION_MOVE: {
                    // A negative y means the finger is above the button's top edge; releasing
                    // there cancels.
                    if (event.getY() < 0) {
                        recordingHint.setText(getString(com.cybevik.R.string.release_to_cancel));
                        recordingHint.setBackgroundResource(com.cybevik.R.drawable.recording_text_hint_bg);
                    } else {
                        recordingHint.setText(getString(com.cybevik.R.string.move_up_to_cancel));
                        recordingHint.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    // Same rule as on move: lifting above the button discards the recording.
                    if (event.getY() < 0) {
                        // discard the recorded audio.
                        voiceRecorder.discardRecording();

                    } else {
                        // stop recording and send voice file
                        // 发送语音文件
                        String st1 = getResources().getString(com.cybevik.R.string.Recording_without_permission);
                        String st2 = getResources().getString(com.cybevik.R.string.The_recording_time_is_too_short);
                        String st3 = getResources().getString(com.cybevik.R.string.send_failure_please);
                        try {
                            // A positive length sends the file; -1011 shows the st1 toast; zero or
                            // any other value shows the too-short toast.
                            int length = voiceRecorder.stopRecoding();
                            if (length > 0) {
                                sendVoiceMessage(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(emName), Integer.toString(length), false);
                            } else if (length == -1011) {
                                Toast.makeText(getApplicationContext(), st1, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), st2, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(TalkUI.this, st3, Toast.LENGTH_SHORT).show();

                        }
                    }
                    return true;
                // Covers ACTION_CANCEL and other actions by cleaning up like a failed start but
                // without a toast.
                default:
                    v.setPressed(false);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    recordingContainer.setVisibility(View.INVISIBLE);
                    if (voiceRecorder != null)
                        voiceRecorder.discardRecording();
                    return false;
            }
        }

    }

    /**
     * Exposes the list so other classes can select or scroll rows.
     */
    public ListView getMessageList() {
        return messageList;
    }

    /**
     * Exposes the peer's chat name; it is null until setupChat runs.
     */
    public String getEmName() {
        return emName;
    }

    /**
     * 消息列表滚动监听，滚动到顶部时加载更多
     */
    private class MessageScrollListener implements OnScrollListener {

        /**
         * Pages in older messages once scrolling stops with the first row visible. A full page of
         * 20 keeps paging enabled, while a shorter or empty page sets hasMoreMessages to false for
         * good.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    break;
                case SCROLL_STATE_FLING:
                    break;
                case SCROLL_STATE_IDLE:
                    // 滚动到顶部时加载更多
                    if (view.getFirstVisiblePosition() == 0 && !loadingMore && hasMoreMessages) {
                        loadMoreProgress.setVisibility(View.VISIBLE);
                        try {
                            conversation.getMsgCount();
                            List<EMMessage> msgs = conversation.getAllMessages();
                            // An empty list throws here; the catch below hides the progress bar
                            // and leaves hasMoreMessages unchanged.
                            String firstMsgId = msgs.get(0).getMsgId();

                            List<EMMessage> newMessages = conversation.loadMoreMsgFromDB(firstMsgId, pageSize);

                            try {
                                // Pauses the calling thread for 300 ms before the list is updated.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                            }

                            if (newMessages.size() != 0) {
                                if (newMessages.size() > 0) {
                                    // Passes the index of the last prepended message so the
                                    // adapter can keep the user's place; for 20 loaded messages
                                    // that is 19.
                                    adapter.notifyPrepended(newMessages.size() - 1);
                                }

                                if (newMessages.size() != pageSize) {
                                    hasMoreMessages = false;
                                }

                            } else {
                                hasMoreMessages = false;
                            }
                        } catch (Exception e1) {
                            loadMoreProgress.setVisibility(View.GONE);
                            break;
                        }
                        loadMoreProgress.setVisibility(View.GONE);
                        loadingMore = false;
                    }
                    break;
            }
        }

        /**
         * Hides the new-message hint once the last row comes into view, that is, when first
         * visible plus visible count reaches the total.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (newMessageHint != null && messages != null && newMessageHint.getVisibility() == View.VISIBLE && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                newMessageHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches the input bar to text mode and sets the send or more button from whether the field
     * already holds text.
     */
    public void setModeKeyboard(View v) {
        editLayout.setVisibility(View.VISIBLE);
        moreView.setVisibility(View.GONE);
        v.setVisibility(View.GONE);
        voiceModeButton.setVisibility(View.VISIBLE);
        messageEditText.requestFocus();
        pressToSpeakButton.setVisibility(View.GONE);
        if (TextUtils.isEmpty(messageEditText.getText())) {
            moreButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the input bar to voice mode: it hides the keyboard and text field, shows the
     * press-to-speak button and the button bar, and resets the emoticon toggle.
     */
    public void setModeVoice(View v) {
        hideKeyboard(messageEditText);
        editLayout.setVisibility(View.GONE);
        moreView.setVisibility(View.GONE);
        v.setVisibility(View.GONE);
        keyboardModeButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
        pressToSpeakButton.setVisibility(View.VISIBLE);
        emoticonsNormalButton.setVisibility(View.VISIBLE);
        emoticonsCheckedButton.setVisibility(View.INVISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        faceContainer.setVisibility(View.GONE);
    }

    /**
     * Asks the camera app to write a full-size photo to a new file named from the user's name and
     * the current time in milliseconds, creating the folder first. The result is handled under
     * REQUEST_CODE_CAMERA and needs external storage mounted.
     */
    public void openCamera() {
        if (!AppUtils.isSdCardMounted()) {
            String st4 = getResources().getString(com.cybevik.R.string.sd_card_does_not_exist);
            Toast.makeText(getApplicationContext(), st4, Toast.LENGTH_SHORT).show();
        } else {
            User user = User.current();
            cameraImageFile = new File(PathUtil.getInstance().getImagePath(), user.name + System.currentTimeMillis() + ".jpg");
            cameraImageFile.getParentFile().mkdirs();
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile)), REQUEST_CODE_CAMERA);
        }
    }

    public void pickImage() {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    /**
     * Shows the tappable hint only when the user is more than three rows above the end: with 30
     * messages, a last visible position of 25 is below 27 and shows it, while 27 does not.
     */
    public void showNewMessageHint() {
        newMessageHint = findViewById(com.cybevik.R.id.new_message_warm);
        if (messages != null && messageList.getLastVisiblePosition() < (messages.size() - 3)) {
            newMessageHint.setVisibility(View.VISIBLE);
            newMessageHint.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    newMessageHint.setVisibility(View.GONE);
                    scrollToBottom();
                }
            });
        }
    }

    /**
     * Posting defers the selection until the list has laid out the adapter's current count.
     */
    public void scrollToBottom() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageList.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Toggles the attachment panel. From closed it opens the button bar; when open with emoji
     * showing it switches back to the buttons; otherwise it closes the panel.
     */
    public void more(View view) {
        if (moreView.getVisibility() == View.GONE) {
            System.out.println("more gone");
            hideKeyboard(messageEditText);
            moreView.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            faceContainer.setVisibility(View.GONE);
        } else {
            if (faceContainer.getVisibility() == View.VISIBLE) {
                faceContainer.setVisibility(View.GONE);
                bottomContainer.setVisibility(View.VISIBLE);
                emoticonsNormalButton.setVisibility(View.VISIBLE);
                emoticonsCheckedButton.setVisibility(View.INVISIBLE);
            } else {
                moreView.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Dispatches results: context-menu delete and copy, then OK results for clear history, camera,
     * gallery, resend (codes 5 to 7), paste and a default refresh, then the contact edit result
     * whatever its code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CONTEXT_MENU_REQUEST_CODE) {
            switch (resultCode) {
                case RESULT_DELETE: // 删除
                    // Assumes the menu screen returned a valid "position" extra; -1 is only the
                    // default when it is absent.
                    EMMessage deleteMsg = adapter.getMessage(data.getIntExtra("position", -1));
                    conversation.removeMessage(deleteMsg.getMsgId());
                    adapter.refresh();
                    // Keeps the view near the deleted row; without a position it falls back to the
                    // last row.
                    messageList.setSelection(data.getIntExtra("position", adapter.getCount()) - 1);
                    break;
                case RESULT_COPY: // 复制
                    EMMessage copyMsg = adapter.getMessage(data.getIntExtra("position", -1));
                    // Assumes the copied message has a text body; other body types throw
                    // ClassCastException here.
                    clipboard.setText(((TextMessageBody) copyMsg.getBody()).getMessage());
                    break;
                default:
                    break;
            }
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_EMPTY_HISTORY) {
                // 清空会话
                EMChatManager.getInstance().clearConversation(emName);
                adapter.refresh();
            } else if (requestCode == REQUEST_CODE_CAMERA) { // 发送照片
                if (cameraImageFile != null && cameraImageFile.exists())
                    sendImageMessage(cameraImageFile.getAbsolutePath());
            } else if (requestCode == REQUEST_CODE_LOCAL) { // 发送本地图片
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        loadImageFromUri(selectedImage);
                    }
                }

            } else if (requestCode == 5 || requestCode == 6 || requestCode == 7) {
                // 重发消息
                resendMessage();
            } else if (requestCode == REQUEST_CODE_COPY_AND_PASTE) {
                // 粘贴

                if (!TextUtils.isEmpty(clipboard.getText())) {
                    String pasteText = clipboard.getText().toString();
                    // Clipboard text starting with the PHOTO prefix is treated as an image path,
                    // so "EASEMOBIMG/sdcard/a.jpg" sends "/sdcard/a.jpg".
                    if (pasteText.startsWith(PHOTO)) {
                        sendImageMessage(pasteText.replace(PHOTO, ""));

                    }
                }

            } else {
                // Any other OK result refreshes when messages exist; with none, only request code
                // 21 still refreshes.
                if (conversation.getMsgCount() > 0) {
                    adapter.refresh();
                    setResult(RESULT_OK);
                } else {
                    if (requestCode == 21) {
                        adapter.refresh();
                    }
                }
            }
        }

        if (requestCode == REQUEST_CODE_EDIT_USER) {
            if (data != null) {
                // A true "delete" extra deletes and clears this conversation and closes the
                // screen; the result is passed up to the caller either way.
                boolean isBlock = data.getExtras().getBoolean("delete");
                setResult(RESULT_OK, data);
                if (isBlock) {
                    EMChatManager.getInstance().deleteConversation(conversation.getUserName(), conversation.isGroup(), true);
                    EMChatManager.getInstance().clearConversation(conversation.getUserName());
                    this.finish();
                }
            }
        }
    }

    /**
     * Back first closes the more panel and resets the emoticon toggle, and only a second press
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (moreView.getVisibility() == View.VISIBLE) {
            moreView.setVisibility(View.GONE);
            emoticonsNormalButton.setVisibility(View.VISIBLE);
            emoticonsCheckedButton.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Send, camera and gallery all refuse non-contacts (negative type), and camera and gallery
     * also refuse contacts with chat disabled. The two emoticon buttons show or hide the emoji
     * pager in place of the button bar.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == com.cybevik.R.id.btn_send) {
            String s = messageEditText.getText().toString();
            // Scrolls to the newest row before the checks, so even a refused send leaves the list
            // at the bottom.
            messageList.setSelection(messageList.getCount() - 1);
            if (contact.type < 0) {
                Toast.makeText(TalkUI.this, com.cybevik.R.string.not_contact, Toast.LENGTH_SHORT).show();
                return;
            }
            sendText(s);
        } else if (viewId == com.cybevik.R.id.btn_take_picture) {
            if (contact.emEnabled == 1) {
                if (contact.type < 0) {
                    Toast.makeText(TalkUI.this, com.cybevik.R.string.not_contact, Toast.LENGTH_SHORT).show();
                    return;
                }
                openCamera();
            } else {
                Toast.makeText(TalkUI.this, com.cybevik.R.string.send_failure_version, Toast.LENGTH_SHORT).show();

            }
        } else if (viewId == com.cybevik.R.id.btn_picture) {
            if (contact.emEnabled == 1) {
                if (contact.type < 0) {
                    Toast.makeText(TalkUI.this, com.cybevik.R.string.not_contact, Toast.LENGTH_SHORT).show();
                    return;
                }
                pickImage();
            } else {
                Toast.makeText(TalkUI.this, com.cybevik.R.string.send_failure_version, Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == com.cybevik.R.id.iv_emoticons_normal) { // 点击显示表情框
            moreView.setVisibility(View.VISIBLE);
            emoticonsNormalButton.setVisibility(View.INVISIBLE);
            emoticonsCheckedButton.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.GONE);
            faceContainer.setVisibility(View.VISIBLE);
            hideKeyboard(messageEditText);
        } else if (viewId == com.cybevik.R.id.iv_emoticons_checked) { // 点击隐藏表情框
            emoticonsNormalButton.setVisibility(View.VISIBLE);
            emoticonsCheckedButton.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            faceContainer.setVisibility(View.GONE);
            moreView.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the camera file, marks the screen as created and finds the views that initViews and
     * setupChat use. It then resolves the contact by id first and by chat name second, and
     * finishes when neither matches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen may have been recreated while the camera was open.
        if (savedInstanceState != null) {
            cameraImageFile = (File) savedInstanceState.getSerializable("cameraImageFile");
        }
        // Flips the static flag read by isActive; onDestroy sets it back.
        active = false;
        instance = this;
        setContentView(com.cybevik.R.layout.activity_talk);
        newFriendLayout = (LinearLayout) findViewById(com.cybevik.R.id.new_friend);
        CircularImage avatar = (CircularImage) findViewById(com.cybevik.R.id.avatar);

        emoticonsNormalButton = (ImageView) findViewById(com.cybevik.R.id.iv_emoticons_normal);
        emoticonsCheckedButton = (ImageView) findViewById(com.cybevik.R.id.iv_emoticons_checked);
        expressionPager = (ViewPager) findViewById(com.cybevik.R.id.vPager);
        pageIndicator = (CirclePageIndicator) findViewById(com.cybevik.R.id.indicator);
        faceContainer = (RelativeLayout) findViewById(com.cybevik.R.id.ll_face_container);
        messageEditText = (StickerEditText) findViewById(com.cybevik.R.id.edit);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        setMenuIcon(com.cybevik.R.drawable.titlebar_more);
        int contactID = getIntent().getIntExtra("id", -1);
        String emName = getIntent().getStringExtra("emName");
        position = getIntent().getIntExtra("position", 0);
        int isNewFriend = getIntent().getIntExtra("isNewFriend", 0);
        ChatUI.isForeground = true;

        if (contactID != -1) {
            Log.d("TalkUIemName", contactID + "");
            contact = Contact.storage().findById(contactID);
            if (contact != null) {
                Log.d("TalkUIcontact", contact.toString());
            }
        } else if (emName != null) {
            Log.d("TalkUIemName", emName);
            contact = Contact.storage().findByEmName(emName);
            if (contact != null) {
                Log.d("TalkUIcontact", contact.toString());
            }
        }

        if (contact == null) {
            finish();
        } else {
            // The new-friend banner shows the contact's avatar, and tapping it opens the contact
            // detail screen.
            if (isNewFriend == 1) {
                newFriendLayout.setVisibility(View.VISIBLE);
                avatar.setImageUrl(contact.avatar);
                avatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContactDetail();
                    }
                });
            } else {
                newFriendLayout.setVisibility(View.GONE);
            }

            bindContact(contact);

            // A failed sticker registration is only logged, so the chat still opens.
            try {
                StickerConfig.registerApp(this, "YOUR_STICKER_APP_ID", "YOUR_STICKER_APP_SECRET");
            } catch (Exception ex) {
                Log.e("TalkUI", "StickerConfig.registerApp", ex);
            }
            initViews();


            setupChat(contact);
        }
    }

    /**
     * Releases what setupChat registered. Each unregister sits in a try block because it throws
     * when the screen finished before setupChat ever registered the receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        currentInstance = null;
        try {
            unregisterReceiver(newMessageReceiver);
            newMessageReceiver = null;
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(ackReceiver);
            ackReceiver = null;

            unregisterReceiver(deliveryAckReceiver);
            deliveryAckReceiver = null;
        } catch (Exception e) {
        }

        // Cancels a pending load task if one was assigned, interrupting it.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Resets the static flag and drops the message list so showNewMessageHint and onScroll
        // skip their checks.
        active = true;
        messages = null;
    }

    /**
     * The new intent's extras are not read; the screen stays on its current contact and only
     * rebinds it, or finishes if there is none.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (contact == null) {
            finish();
        } else {
            this.messages = null;
            bindContact(this.contact);
        }
    }

    /**
     * The title-bar "more" action opens the contact detail screen; other items go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case com.cybevik.R.id.action_more:
                openContactDetail();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Cleared when a database page comes back shorter than pageSize or empty, after which
     * scrolling to the top loads nothing more.
     */
    private boolean hasMoreMessages = true;

    private static final int REQUEST_CODE_EMPTY_HISTORY = 2;
    private static final int REQUEST_CODE_CAMERA = 18;
    private static final int REQUEST_CODE_LOCAL = 19;

    /**
     * Result code of ContactUI; its branch in onActivityResult runs whatever result code comes
     * back.
     */
    private static final int REQUEST_CODE_EDIT_USER = 2131;
    private static final int CONTEXT_MENU_REQUEST_CODE = 3;
    private static final int REQUEST_CODE_COPY_AND_PASTE = 11;

    /**
     * Result codes from the message context menu, checked only when the request code is
     * CONTEXT_MENU_REQUEST_CODE.
     */
    private static final int RESULT_DELETE = 2;
    private static final int RESULT_COPY = 1;

    /**
     * Prefix that marks clipboard text as an image path in the paste branch of onActivityResult.
     */
    private static final String PHOTO = "EASEMOBIMG";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target so onCreate can restore it if the screen is recreated while the
        // camera app is open.
        outState.putSerializable("cameraImageFile", cameraImageFile);
    }

    @Override
    protected void onPause() {
        // Cleared before anything else so that currentContactId reports -1 as soon as the screen
        // leaves the foreground.
        currentTalk = null;
        super.onPause();

        // Releases a wake lock and stops playback or recording left running by a press-to-talk
        // gesture interrupted by pausing.
        if (wakeLock.isHeld())
            wakeLock.release();
        if (VoiceMessagePlayer.isPlaying && VoiceMessagePlayer.currentPlayer != null)
            VoiceMessagePlayer.currentPlayer.stopPlayback();

        // Exceptions from checking or discarding the recording are swallowed so the pause
        // callbacks below still run.
        try {
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();
                recordingContainer.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }

        StickerConfig.onPause(this);

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StickerConfig.onResume(this);
        // The open dialog, whose incoming messages are not counted as unread.
        currentTalk = contact != null ? Talk.fetchByToId(contact.id) : null;

        if (adapter != null)
            adapter.refresh();
        // Messages that arrived while paused are marked read, and their notifications cancelled,
        // once the screen is visible again.
        if (contact != null && contact.unreadCount > 0) {
            cancelNotifications();
            contact.clearUnread();
        }

        MobclickAgent.onResume(this);
    }

    /**
     * Marks the acked message in the sender's conversation, if it is found, and then redraws the
     * list whether or not a message matched.
     */
    private BroadcastReceiver ackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                EMMessage msg = conversation.getMessage(msgid);
                if (msg != null) {
                    msg.isAcked = true;
                }
            }
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Same as ackReceiver but sets isDelivered, so rows can show delivery separately from read
     * acks.
     */
    private BroadcastReceiver deliveryAckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                EMMessage msg = conversation.getMessage(msgid);
                if (msg != null) {
                    msg.isDelivered = true;
                }
            }
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * The message list taken from the conversation in setupChat; it is null before that and after
     * onDestroy or onNewIntent.
     */
    private List<EMMessage> messages;
}

// Chat replacement (EaseMob's called members): signs in to the server's chat relay, sends, polls and keeps conversations.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EasyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EMChatManager {
    static final int ERROR_NETWORK = -1, ERROR_CONFLICT = -1014;
    static final long POLL_MILLIS = 500;

    private static final EMChatManager instance = new EMChatManager();

    final ChatStore store = new ChatStore();
    private final EMChatOptions options = new EMChatOptions();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    /** Conversations of the signed-in user, touched on the main thread only. */
    private final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
    /** Ordered broadcasts of this session still to finish, the first in flight; main thread only. */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final ExecutorService network = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "chat-send");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String currentUser;
    /** Bumped at each login and logout; a poller of an older session stops. */
    private volatile int session;
    private boolean loaded;

    public static EMChatManager getInstance() {
        return instance;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatOptions getChatOptions() {
        return options;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public String getNewMessageBroadcastAction() {
        return "com.easemob.chat.NEW_MESSAGE";
    }

    public String getAckMessageBroadcastAction() {
        return "com.easemob.chat.ACK_MESSAGE";
    }

    public String getDeliveryAckMessageBroadcastAction() {
        return "com.easemob.chat.DELIVERY_ACK_MESSAGE";
    }

    public String getCmdMessageBroadcastAction() {
        return "com.easemob.chat.CMD_MESSAGE";
    }

    // ---- session ----

    /** Checks the account with the relay; on success the user's conversations are loaded and polling starts. */
    public void login(final String username, final String password, final EMCallBack callback) {
        network.execute(() -> {
            String login;
            try {
                login = Relay.post("/stub/chat/login", "username", username, "password", password).optString("session");
            } catch (IOException e) {
                int code = e instanceof Relay.RelayException ? ((Relay.RelayException) e).code : ERROR_NETWORK;
                onMain(() -> {
                    if (callback != null) callback.onError(code, e.getMessage());
                });
                return;
            }
            // Login callbacks run on the main thread in this stub, unlike EaseMob, which calls
            // them from its own worker thread.
            onMain(() -> {
                startSession(username, login);
                if (callback != null) callback.onSuccess();
            });
        });
    }

    public void logout(final EMCallBack callback) {
        onMain(() -> {
            endSession();
            if (callback != null) callback.onSuccess();
        });
    }

    private synchronized void startSession(String username, String login) {
        endSession();
        currentUser = username;
        store.open(username);
        final int id = session;
        final long after = store.lastSeq();
        Thread poller = new Thread(() -> poll(id, username, login, after), "chat-poll");
        poller.setDaemon(true);
        poller.start();
    }

    private synchronized void endSession() {
        session++;
        currentUser = null;
        conversations.clear();
        broadcasts.clear();
        loaded = false;
        store.open(null);
    }

    // ---- conversations ----

    public void loadAllConversations() {
        ensureLoaded();
    }

    public void loadAllConversations(EMCallBack callback) {
        ensureLoaded();
        if (callback != null) callback.onSuccess();
    }

    private synchronized void ensureLoaded() {
        if (loaded || currentUser == null) return;
        loaded = true;
        for (EMConversation stored : store.load().values()) {
            EMConversation held = conversations.get(stored.getUserName());
            if (held == null) {
                conversations.put(stored.getUserName(), stored);
            } else {
                List<EMMessage> messages = new ArrayList<EMMessage>(stored.stored);
                for (EMMessage message : held.stored) {
                    if (stored.getMessage(message.msgId) == null) messages.add(message);
                }
                held.clear();
                held.restore(messages);
            }
        }
    }

    /** The conversations that hold messages, by peer. */
    public synchronized Map<String, EMConversation> getAllConversations() {
        ensureLoaded();
        Map<String, EMConversation> all = new LinkedHashMap<String, EMConversation>();
        for (EMConversation conversation : conversations.values()) {
            if (conversation.getAllMsgCount() > 0) all.put(conversation.getUserName(), conversation);
        }
        return all;
    }

    public synchronized EMConversation getConversation(String username) {
        ensureLoaded();
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    public synchronized EMMessage getMessage(String msgId) {
        ensureLoaded();
        for (EMConversation conversation : conversations.values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) return message;
        }
        return null;
    }

    /**
     * The isGroup argument is ignored in this stub, which looks the conversation up by name alone,
     * unlike EaseMob, where it tells a group conversation apart from a one-to-one one.
     */
    public synchronized boolean deleteConversation(String username, boolean isGroup, boolean deleteMessages) {
        ensureLoaded();
        EMConversation conversation = conversations.remove(username);
        if (conversation != null && deleteMessages) {
            conversation.clear();
            store.save(conversation);
        }
        return conversation != null;
    }

    public synchronized boolean clearConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) return false;
        conversation.clear();
        store.save(conversation);
        return true;
    }

    public synchronized int getUnreadMsgsCount() {
        ensureLoaded();
        int count = 0;
        for (EMConversation conversation : conversations.values()) count += conversation.getUnreadMsgCount();
        return count;
    }

    public synchronized void markAllConversationsAsRead() {
        ensureLoaded();
        for (EMConversation conversation : conversations.values()) conversation.resetUnreadMsgCount();
    }

    /** Stores a message made elsewhere (earlier history) as a finished one. */
    public void importMessage(EMMessage message, boolean addToConversation) {
        // This stub ignores addToConversation and always adds the message to its conversation in
        // memory, unlike EaseMob, which with false only writes the message to its database.
        message.status = EMMessage.Status.SUCCESS;
        getConversation(message.peer()).addMessage(message);
    }

    public void setMessageListened(EMMessage message) {
        message.listened = true;
        save(message);
    }

    private void save(EMMessage message) {
        EMConversation conversation = conversations.get(message.peer());
        if (conversation != null && conversation.getMessage(message.msgId) == message) conversation.save();
    }

    // ---- sending and receipts ----

    /** Sends a message through the relay (files first through the upload); the callback comes on the main thread. */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        if (message.from == null) message.from = currentUser;
        message.status = EMMessage.Status.INPROGRESS;
        onMain(() -> {
            EMConversation conversation = getConversation(message.to);
            if (conversation.getMessage(message.msgId) == null) conversation.addMessage(message);
            else conversation.save();
        });
        network.execute(() -> {
            String error = null;
            int code = 0;
            try {
                if (message.body instanceof FileMessageBody) {
                    FileMessageBody body = (FileMessageBody) message.body;
                    if (body.remoteUrl == null) body.remoteUrl = Relay.upload(body.localUrl);
                }
                JSONObject sent = message.bodyJson();
                sent.remove("localUrl");
                Relay.post("/stub/chat/send", "from", message.from, "to", message.to,
                        "msgId", message.msgId, "body", sent.toString());
            } catch (Relay.RelayException e) {
                code = e.code;
                error = e.getMessage();
            } catch (IOException | JSONException e) {
                code = ERROR_NETWORK;
                error = String.valueOf(e.getMessage());
            }
            final String failure = error;
            final int failureCode = code;
            onMain(() -> {
                message.status = failure == null ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
                save(message);
                if (callback == null) return;
                if (failure == null) {
                    callback.onProgress(100, null);
                    callback.onSuccess();
                } else {
                    callback.onError(failureCode, failure);
                }
            });
        });
    }

    /** Marks a received message read here and sends the read receipt to its sender. */
    public void ackMessageRead(String from, final String msgId) throws EaseMobException {
        final String user = currentUser;
        if (user == null) throw new EaseMobException("not logged in");
        onMain(() -> {
            EMMessage message = getMessage(msgId);
            if (message == null) return;
            message.isAcked = true;
            message.unread = false;
            save(message);
        });
        network.execute(() -> {
            try {
                Relay.post("/stub/chat/ack", "user", user, "msgId", msgId, "type", "read");
            } catch (IOException e) {
                android.util.Log.w("chat", "read receipt not sent: " + e.getMessage());
            }
        });
    }

    /** Fetches a received message's file again. */
    public void asyncFetchMessage(final EMMessage message) {
        network.execute(() -> {
            fetchFile(message);
            onMain(() -> save(message));
        });
    }

    private void fetchFile(EMMessage message) {
        message.status = EMMessage.Status.SUCCESS;
        if (!(message.body instanceof FileMessageBody)) return;
        FileMessageBody body = (FileMessageBody) message.body;
        File file = new File(store.filesDir(message.type.name().toLowerCase()), message.msgId + "_" + body.fileName);
        body.localUrl = file.getAbsolutePath();
        try {
            if (!file.exists()) Relay.download(body.remoteUrl, file);
        } catch (IOException e) {
            file.delete();
            message.status = EMMessage.Status.FAIL;
        }
    }

    // ---- polling ----

    /** Polls as this login; when the account logs in elsewhere, the relay refuses it and the listeners hear ERROR_CONFLICT. */
    private void poll(int id, String user, String login, long after) {
        boolean connected = false;
        boolean first = true;
        while (id == session) {
            try {
                JSONObject answer = Relay.get("/stub/chat/poll?user=" + Relay.enc(user) + "&session=" + Relay.enc(login) + "&after=" + after);
                if (!connected) fireConnection(id, 0);
                connected = true;
                long seq = after;
                final List<EMMessage> received = new ArrayList<EMMessage>();
                JSONArray messages = answer.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject item = messages.getJSONObject(i);
                    seq = Math.max(seq, item.optLong("seq"));
                    EMMessage message = EMMessage.fromBodyJson(new JSONObject(item.getString("body")), EMMessage.Direct.RECEIVE);
                    message.msgId = item.getString("msgId");
                    message.from = item.optString("from");
                    message.to = item.optString("to");
                    message.msgTime = item.optLong("time", System.currentTimeMillis());
                    message.unread = true;
                    fetchFile(message);
                    received.add(message);
                    try {
                        Relay.post("/stub/chat/ack", "user", user, "msgId", message.msgId, "type", "delivered");
                    } catch (IOException e) {
                        android.util.Log.w("chat", "delivery receipt not sent: " + e.getMessage());
                    }
                }
                final List<String[]> receipts = new ArrayList<String[]>();
                JSONArray acks = answer.optJSONArray("acks");
                for (int i = 0; acks != null && i < acks.length(); i++) {
                    JSONObject item = acks.getJSONObject(i);
                    seq = Math.max(seq, item.optLong("seq"));
                    receipts.add(new String[]{item.optString("msgId"), item.optString("type")});
                }
                if (seq > after) {
                    final long last = seq;
                    onMain(() -> {
                        if (id != session) return;
                        deliver(received, receipts);
                        store.setLastSeq(last);
                    });
                }
                after = seq;
            } catch (IOException | JSONException e) {
                boolean replaced = e instanceof Relay.RelayException && ((Relay.RelayException) e).code == 409;
                if (connected || first || replaced) fireConnection(id, replaced ? ERROR_CONFLICT : ERROR_NETWORK);
                if (replaced) return;
                connected = false;
            }
            first = false;
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** error 0: connected; else disconnected with that code. */
    private void fireConnection(final int id, final int error) {
        onMain(() -> {
            if (id != session) return;
            for (EMConnectionListener listener : connectionListeners) {
                if (error == 0) listener.onConnected();
                else listener.onDisconnected(error);
            }
        });
    }

    /** Stores what polling brought and raises the ordered broadcasts the app listens to. */
    private void deliver(List<EMMessage> received, List<String[]> receipts) {
        Context context = EMChat.context();
        for (EMMessage message : received) {
            Intent intent;
            if (message.type == EMMessage.Type.CMD) {
                intent = new Intent(getCmdMessageBroadcastAction()).putExtra("message", message);
            } else {
                getConversation(message.from).addMessage(message);
                intent = new Intent(getNewMessageBroadcastAction());
            }
            intent.setPackage(context.getPackageName());
            intent.putExtra("msgid", message.msgId).putExtra("from", message.from).putExtra("type", message.type.ordinal());
            broadcast(intent);
            if (message.type != EMMessage.Type.CMD && !EasyUtils.isAppRunningForeground(context)) notify(context, message);
        }
        for (String[] receipt : receipts) {
            EMMessage message = getMessage(receipt[0]);
            if (message == null) continue;
            boolean read = "read".equals(receipt[1]);
            if (read) message.isAcked = true;
            else message.isDelivered = true;
            save(message);
            Intent intent = new Intent(read ? getAckMessageBroadcastAction() : getDeliveryAckMessageBroadcastAction());
            intent.setPackage(context.getPackageName());
            intent.putExtra("msgid", message.msgId).putExtra("from", message.to);
            broadcast(intent);
        }
    }

    /** As a device hands its receivers one ordered broadcast after another, raises this one when those before have finished. */
    private void broadcast(Intent intent) {
        broadcasts.add(intent);
        if (broadcasts.size() == 1) raise(intent);
    }

    /**
     * Once the broadcast has finished, its result receiver is called on this handler, which then raises the next
     * (under Robolectric a receiver's abortBroadcast skips the result receiver's onReceive, not its turn on the handler).
     */
    private void raise(final Intent intent) {
        EMChat.context().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
            }
        }, new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message message) {
                super.dispatchMessage(message);
                if (broadcasts.remove(intent) && !broadcasts.isEmpty()) raise(broadcasts.get(0));
            }
        }, 0, null, null);
    }

    /** Shows a new message while the app is in the background, in the texts the app's listener gives. */
    private void notify(Context context, EMMessage message) {
        OnMessageNotifyListener texts = options.notifyListener;
        int senders = 0;
        for (EMConversation conversation : conversations.values()) {
            if (conversation.getUnreadMsgCount() > 0) senders++;
        }
        String ticker = texts == null ? null : texts.onNewMessageNotify(message);
        String summary = texts == null ? null : texts.onLatestMessageNotify(message, senders, getUnreadMsgsCount());
        String title = texts == null ? null : texts.onSetNotificationTitle(message);
        int icon = texts == null ? 0 : texts.onSetSmallIcon(message);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("chat", "chat", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "chat");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(title != null ? title : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()))
                .setContentText(summary != null ? summary : message.from)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setWhen(message.msgTime)
                .setDefaults((options.noticeBySound ? Notification.DEFAULT_SOUND : 0)
                        | (options.noticedByVibrate ? Notification.DEFAULT_VIBRATE : 0));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(0x7fff, builder.build());
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }
}

// Chat replacement (EaseMob's called members): the messages with one peer; a page of them in memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    static final int PAGE = 20;

    private final String username;
    /** Every stored message, oldest first. */
    final List<EMMessage> stored = new ArrayList<EMMessage>();
    /** The newest messages loaded so far, oldest first. */
    private final List<EMMessage> loaded = new ArrayList<EMMessage>();

    EMConversation(String username) {
        this.username = username;
    }

    /** Fills the conversation from the store and loads its newest page. */
    void restore(List<EMMessage> messages) {
        stored.addAll(messages);
        loaded.addAll(stored.subList(Math.max(0, stored.size() - PAGE), stored.size()));
    }

    public String getUserName() {
        return username;
    }

    public boolean isGroup() {
        return false;
    }

    public int getMsgCount() {
        return loaded.size();
    }

    public int getAllMsgCount() {
        return stored.size();
    }

    public List<EMMessage> getAllMessages() {
        return loaded;
    }

    public EMMessage getLastMessage() {
        return stored.isEmpty() ? null : stored.get(stored.size() - 1);
    }

    public EMMessage getMessage(int position) {
        return loaded.get(position);
    }

    public EMMessage getMessage(String msgId) {
        for (EMMessage message : stored) {
            if (message.msgId.equals(msgId)) return message;
        }
        return null;
    }

    public int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : stored) {
            if (message.unread) count++;
        }
        return count;
    }

    public void resetUnreadMsgCount() {
        for (EMMessage message : stored) {
            message.unread = false;
        }
        save();
    }

    /** Adds a message in time order; a message already held is left as it is. */
    public void addMessage(EMMessage message) {
        if (getMessage(message.msgId) != null) return;
        int at = stored.size();
        while (at > 0 && stored.get(at - 1).msgTime > message.msgTime) at--;
        stored.add(at, message);
        if (loaded.isEmpty() || message.msgTime >= loaded.get(0).msgTime) {
            int in = loaded.size();
            while (in > 0 && loaded.get(in - 1).msgTime > message.msgTime) in--;
            loaded.add(in, message);
        }
        save();
    }

    /** Loads up to count stored messages older than the one named (the newest when null) and returns them. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int count) {
        int end = stored.size();
        EMMessage start = startMsgId == null ? null : getMessage(startMsgId);
        if (start != null) end = stored.indexOf(start);
        List<EMMessage> older = new ArrayList<EMMessage>();
        for (int i = end - 1; i >= 0 && older.size() < count; i--) {
            if (!loaded.contains(stored.get(i))) older.add(0, stored.get(i));
        }
        loaded.addAll(0, older);
        return older;
    }

    public void removeMessage(String msgId) {
        EMMessage message = getMessage(msgId);
        if (message == null) return;
        stored.remove(message);
        loaded.remove(message);
        save();
    }

    void clear() {
        stored.clear();
        loaded.clear();
    }

    void save() {
        EMChatManager.getInstance().store.save(this);
    }
}

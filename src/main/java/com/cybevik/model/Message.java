/*
 * Holds one chat message and stores it through a lazily created MessageDao. Status, type and
 * format live in int fields as enum ordinals, so both the helpers and the stored rows depend on
 * the order of the enum constants. Changes of status are also passed to the dialog's Talk when the
 * message is that talk's last sent one, so the conversation summary stays in step.
 */
package com.cybevik.model;

import com.cybevik.db.MessageDao;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Message extends BaseModel {
    /**
     * Stored as ordinal(), so reordering or inserting constants changes the meaning of saved rows.
     * Ordinal 0 means INVALID.
     */
    public enum MessageStatus {
        INVALID,
        SENDING,
        SEND_SUCCESS,
        SEND_FAILED,
        UNREAD,
        READ,
    }

    public enum MessageType {
        INVALID,
        SELF,
        OTHER,
        SYSTEM
    }

    public enum MessageFormat {
        INVALID,
        TEXT,
        IMAGE,
        STICKER,
        VOICE,
        VIDEO
    }

    private static final long serialVersionUID = -4570299500823051371L;
    @Expose(serialize = false, deserialize = false)
    private static MessageDao _storage = null;
    public int id;
    public int svrId;
    public int dialogId;
    public int type;
    public int format;
    public int time;
    public int notificationId;
    @Expose(serialize = false, deserialize = false)
    public boolean showTime;
    public String imgPath;
    public String content;
    public int status;

    {
        showTime = false;
    }

    public Message() {
    }

    /**
     * Marks the dialog's UNREAD rows READ.
     */
    public static void clearUnread(int dialogId) {
        Message.storage().updateStatusWhere(
                "dialogId=" + dialogId + " AND status = " + MessageStatus.UNREAD.ordinal(),
                MessageStatus.READ.ordinal()
        );
    }

    /**
     * Pages backwards from aboveId. For dialog 3, aboveId 120 and limit 20, it asks for
     * "dialogId=3 AND id < 120" at offset 0, 20 rows. An aboveId of 0 or less drops the id bound,
     * so the first page is returned.
     */
    public static List<Message> fetchByDialog(int dialogId, int aboveId, int limit) {
        String cond = "dialogId=" + dialogId;
        if (aboveId > 0) {
            cond += " AND id < " + aboveId;
        }
        return Message.storage().queryPage(cond, 0, limit);
    }

    /**
     * Returns null for null input and for messages lacking a positive svrId and dialogId. A
     * missing status (0) becomes UNREAD, so incoming messages count as unread by default.
     */
    public static Message fromJSON(String json) {
        Message msg = gson().fromJson(json, Message.class);

        if (msg == null || !msg.isValid()) {
            return null;
        } else {
            if (msg.status == 0) {
                msg.status = Message.MessageStatus.UNREAD.ordinal();
            }
            return msg;
        }
    }

    public static void saveStatus(List<Integer> ids, MessageStatus newStatus) {
        storage().updateStatusByIds(ids, newStatus.ordinal());
    }

    /**
     * Created on first use and shared by all messages; there is no synchronization.
     */
    public static MessageDao storage() {
        if (_storage == null) {
            _storage = new MessageDao();
        }
        return _storage;
    }

    /**
     * If the deleted row was the talk's last sent message, status 0 (INVALID) is pushed to the
     * talk, so the summary no longer shows its send state.
     */
    public void delete() {
        Message.storage().delete(this.id);

        Talk talk = Talk.get(this.dialogId);
        if (talk != null && talk.lastSentId == this.id) {
            this.status = 0;
            talk.saveLastStatus(this);
        }
    }

    /**
     * Deduplicates on the server id, not on the local id.
     */
    public boolean exist() {
        return storage().existsBySvrId(this.svrId);
    }

    public String getContent() {
        return content;
    }

    @Override
    public boolean insert() {
        return storage().insert(this);
    }

    public boolean isOther() {
        return this.type == MessageType.OTHER.ordinal();
    }

    public boolean isSelf() {
        return this.type == MessageType.SELF.ordinal();
    }

    public boolean isSending() {
        return this.status == MessageStatus.SENDING.ordinal();
    }

    public boolean isSticker() {
        return this.format == MessageFormat.STICKER.ordinal();
    }

    /**
     * Both ids must be positive; fromJSON rejects anything else.
     */
    public boolean isValid() {
        return this.svrId > 0 && this.dialogId > 0;
    }

    /**
     * The field is set before the storage write so that the talk update below sees the new value.
     */
    public void updateStatus(MessageStatus newStatus) {
        this.status = newStatus.ordinal();
        storage().updateStatusWhere("id=" + this.id, this.status);
        Talk talk = Talk.get(this.dialogId);
        if (talk != null && talk.lastSentId == this.id) {
            talk.saveLastStatus(this);
        }
    }
}

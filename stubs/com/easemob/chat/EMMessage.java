// Chat replacement (EaseMob's called members): one chat message with its body, state and receipts.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class EMMessage implements Parcelable {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    public enum ChatType { Chat, GroupChat }

    public Direct direct;
    public Status status = Status.CREATE;
    public boolean isAcked;
    public boolean isDelivered;
    boolean listened;
    boolean unread;
    String msgId = UUID.randomUUID().toString();
    String from;
    String to;
    long msgTime = System.currentTimeMillis();
    Type type;
    ChatType chatType = ChatType.Chat;
    MessageBody body;
    JSONObject attributes = new JSONObject();

    EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.to = EMChatManager.getInstance().getCurrentUser();
        message.unread = true;
        return message;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    /** Names the receiver of a message to send. */
    public void setReceipt(String username) {
        to = username;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setMsgTime(long time) {
        msgTime = time;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public boolean isListened() {
        return listened;
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        return attributes.optBoolean(name, defaultValue);
    }

    public int getIntAttribute(String name) throws EaseMobException {
        if (!attributes.has(name)) throw new EaseMobException("no attribute " + name);
        try {
            return attributes.getInt(name);
        } catch (JSONException e) {
            throw new EaseMobException(e.getMessage());
        }
    }

    /** The peer whose conversation holds this message. */
    String peer() {
        return direct == Direct.SEND ? to : from;
    }

    /** The body alone, as it travels through the relay. */
    JSONObject bodyJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        body.write(json);
        json.put("attrs", attributes);
        return json;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = bodyJson();
        json.put("id", msgId).put("direct", direct.name()).put("status", status.name())
                .put("from", from).put("to", to).put("time", msgTime).put("chatType", chatType.name())
                .put("acked", isAcked).put("delivered", isDelivered)
                .put("listened", listened).put("unread", unread);
        return json;
    }

    /** Builds a message from its body as sent through the relay (direct and ids set by the caller). */
    static EMMessage fromBodyJson(JSONObject json, Direct direct) {
        EMMessage message = new EMMessage(Type.valueOf(json.optString("type", "TXT")), direct);
        message.body = MessageBody.create(message.type);
        message.body.read(json);
        JSONObject attrs = json.optJSONObject("attrs");
        if (attrs != null) message.attributes = attrs;
        return message;
    }

    static EMMessage fromJson(JSONObject json) {
        EMMessage message = fromBodyJson(json, Direct.valueOf(json.optString("direct")));
        message.msgId = json.optString("id");
        message.status = Status.valueOf(json.optString("status", "SUCCESS"));
        message.from = json.optString("from", null);
        message.to = json.optString("to", null);
        message.msgTime = json.optLong("time");
        message.chatType = ChatType.valueOf(json.optString("chatType", "Chat"));
        message.isAcked = json.optBoolean("acked");
        message.isDelivered = json.optBoolean("delivered");
        message.listened = json.optBoolean("listened");
        message.unread = json.optBoolean("unread");
        return message;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "msg " + msgId;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}

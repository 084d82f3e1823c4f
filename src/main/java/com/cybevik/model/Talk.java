package com.cybevik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cybevik.db.ContactDao;
import com.cybevik.db.DialogDao;
import com.google.gson.annotations.Expose;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chat dialog. Static state caches the dialog list and an id map, and keeps a running unread total
 * over dialogs flagged countIn.
 */
public class Talk extends BaseModel implements Parcelable {

    public static final Creator<Talk> CREATOR = new Creator<Talk>() {

        public Talk createFromParcel(Parcel source) {
            return new Talk(source);
        }

        public Talk[] newArray(int size) {
            return new Talk[size];
        }
    };
    private static final long serialVersionUID = 7684935664435521304L;
    private static DialogDao _storage = null;
    private static List<Talk> talkList = null;
    private static ConcurrentHashMap<Integer, Talk> talkMap = null;
    /**
     * -1 means not computed yet. fetchTalkList sets it when it loads the list.
     */
    public static int totalUnreadCount = -1;
    @Expose(serialize = false, deserialize = true)
    public com.google.gson.JsonElement contact;
    @Expose(serialize = false, deserialize = false)
    public boolean countIn;
    public String emName;
    public int id;
    public String lastContent;
    public int lastTime;
    public int lastActive;
    public int toId;
    public int type;
    public int unreadCount;
    @Expose(serialize = false, deserialize = false)
    public int lastSentId;
    @Expose(serialize = false, deserialize = false)
    public int lastStatus;
    @Expose(serialize = false, deserialize = false)
    public Contact _contact;

    {
        countIn = false;
    }

    public Talk() {
    }

    /**
     * Field order must match writeToParcel. contact and countIn are not parcelled.
     */
    private Talk(Parcel in) {
        this.id = in.readInt();
        this.toId = in.readInt();
        this.type = in.readInt();
        this.lastTime = in.readInt();
        this.lastActive = in.readInt();
        this.unreadCount = in.readInt();
        this.lastContent = in.readString();
        this.lastSentId = in.readInt();
        this.lastStatus = in.readInt();
        this.emName = in.readString();
        this._contact = in.readParcelable(Contact.class.getClassLoader());
    }

    /**
     * Only drops the id map. talkList stays cached, so a later fetchTalkList does not repopulate
     * the map until clearDialogList is also called.
     */
    public static void clearAll() {
        synchronized (Talk.class) {
            talkMap = null;
        }
    }

    public static void clearDialogList() {
        talkList = null;
    }

    public static Talk fetchByEmName(String emName) {
        return storage().findByEmName(emName);
    }

    public static Talk fetchByToId(int toId) {
        return storage().findByToId(toId);
    }

    public static List<Talk> fetchTalkList() {
        synchronized (Talk.class) {
            if (talkList == null) {
                talkList = storage().load();
                totalUnreadCount = 0;
                // Unix seconds. 86400 is one day, so a dialog last active 90000 s ago is loaded
                // with countIn false.
                int now = (int) (System.currentTimeMillis() / 1000L);
                for (Talk talk : talkList) {
                    map().put(talk.id, talk);
                    // only talks active within the last day count towards the unread total
                    if (now - talk.lastActive <= 86400) {
                        totalUnreadCount += talk.unreadCount;
                        talk.countIn = true;
                    } else {
                        talk.countIn = false;
                    }
                }
            }
        }
        return talkList;
    }

    public static Talk fromJSON(String json) {
        Talk talk = gson().fromJson(json, Talk.class);
        // Dialogs without a positive id and toId are rejected as null.
        return (talk == null || talk.toId <= 0 || talk.id <= 0) ? null : talk;
    }

    public static Talk get(int id) {
        fetchTalkList();
        return map().get(id);
    }

    public static Talk getByEmName(String emName) {
        fetchTalkList();
        for (Talk talk : map().values()) {
            // A null emName never matches, even a dialog whose emName is null.
            if (emName != null && emName.equals(talk.emName)) {
                return talk;
            }
        }
        return null;
    }

    public static int getTotalUnreadCount() {
        if (totalUnreadCount < 0) {
            totalUnreadCount = 0;
        }
        return totalUnreadCount;
    }

    public static ConcurrentHashMap<Integer, Talk> map() {
        if (talkMap == null) {
            talkMap = new ConcurrentHashMap<Integer, Talk>();
        }
        return talkMap;
    }

    /**
     * Sums every cached dialog regardless of countIn, unlike fetchTalkList. If no list is loaded,
     * the total becomes 0.
     */
    public static int refreshTotalUnreadCount() {
        int cnt = 0;
        if (talkList != null) {
            synchronized (Talk.class) {
                for (Talk talk : talkList) {
                    cnt += talk.unreadCount;
                }
            }
        }
        totalUnreadCount = cnt;
        return cnt;
    }

    public static DialogDao storage() {
        if (_storage == null) {
            _storage = new DialogDao();
        }

        return _storage;
    }

    /**
     * The dialog's unread count is subtracted only if it was already part of the total. It is then
     * marked counted at zero so later increments stay consistent.
     */
    public void clearUnread() {
        if (this.countIn) {
            Talk.totalUnreadCount -= this.unreadCount;
        }

        this.countIn = true;
        this.unreadCount = 0;
        Talk.storage().setUnreadCount(this.id, 0);
        Message.clearUnread(this.id);
    }

    public void delete() {
        if (this.id > 0) {
            if (Talk.storage().delete(this.toId)) {
                synchronized (Talk.class) {
                    map().remove(this.id);
                    Talk.totalUnreadCount -= this.unreadCount;
                    if (talkList != null) {
                        talkList.remove(this);
                    }
                }
            }

            Contact.storage();
            // Removes the contact and all messages of the dialog even when the dialog row's delete
            // returned false.
            ContactDao.delete(this.toId);
            Message.storage().deleteByDialog(this.id);
        }
    }

    public int describeContents() {
        return 0;
    }

    public boolean exist() {
        return this.toId > 0 ? storage().existsByToId(this.toId) : false;
    }

    public String getAvatarUrl() {
        Contact c = getContact();
        return c != null ? c.getAvatar() : null;
    }

    /**
     * Prefers the embedded JSON contact and discards the raw element once it parses. Without one,
     * it falls back to the stored contact for toId. A null result is retried on the next call.
     */
    public Contact getContact() {
        if (this._contact == null) {
            if (this.contact != null) {
                try {
                    this._contact = gson().fromJson(this.contact, Contact.class);
                    this.contact = null;
                } catch (JsonSyntaxException e) {
                    // keep the raw contact when it cannot be parsed
                }
            } else {
                this._contact = Contact.fetch(this.toId);
            }
        }

        return this._contact;
    }

    public String getEmName() {
        return emName;
    }

    public int getId() {
        return id;
    }

    public String getLastContent() {
        return lastContent;
    }

    public int getLastTime() {
        return lastTime;
    }

    public String getName() {
        Contact c = getContact();
        return c != null ? c.getName() : null;
    }

    public int getToId() {
        return toId;
    }

    public int getType() {
        return type;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * For a dialog not yet counted, the existing unread count plus this one is added. Example:
     * unreadCount 3 adds 4 to the total.
     */
    public void incrementUnread() {
        if (this.countIn) {
            Talk.totalUnreadCount++;
        } else {
            Talk.totalUnreadCount += this.unreadCount + 1;
        }

        this.countIn = true;
        this.unreadCount++;

        Talk.storage().incrementUnread(this.id);
    }

    @Override
    public boolean insert() {
        // On success the cached list puts this dialog first, replacing any entry with the same id.
        // The map entry is replaced too.
        boolean success = Talk.storage().save(this);

        if (success) {
            synchronized (Talk.class) {
                Talk existTalk = map().get(this.id);
                if (talkList != null) {
                    if (existTalk != null) {
                        talkList.remove(existTalk);
                    }
                    talkList.add(0, this);
                }

                map().put(this.id, this);
                // A replaced entry's count leaves the total before this one's comes in.
                if (existTalk != null && existTalk.countIn) {
                    Talk.totalUnreadCount -= existTalk.unreadCount;
                }
                Talk.totalUnreadCount += this.unreadCount;
                this.countIn = true;
            }
        }

        return success;
    }

    public boolean isValid() {
        // Calling this may load or parse the contact as a side effect.
        return this.id > 0 && this.toId > 0 && this.getContact() != null;
    }

    public void moveToFirst() {
        if (talkList != null)
            synchronized (Talk.class) {
                talkList.remove(this);
                talkList.add(0, this);
            }
    }

    /**
     * For stickers, a fixed label replaces the content, chosen by whether the message was sent or
     * received. lastActive is stamped with the current Unix seconds.
     */
    public boolean saveLastInfo(Message msg) {
        if (msg.isSticker()) {
            if (msg.isSelf()) {
                this.lastContent = "[表情]";
            } else {
                this.lastContent = "发来一个表情";
            }
        } else {
            this.lastContent = msg.content;
        }

        this.lastTime = msg.time;
        this.lastActive = (int) (System.currentTimeMillis() / 1000L);
        this.lastStatus = msg.status;

        return Talk.storage().updateLast(this);
    }

    public void saveLastStatus(Message msg) {
        this.lastStatus = msg.status;
        Talk.storage().setLastStatus(this.id, msg.status);
    }

    public void setEmName(String emName) {
        this.emName = emName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastContent(String lastContent) {
        this.lastContent = lastContent;
    }

    public void setLastTime(int lastTime) {
        this.lastTime = lastTime;
    }

    public void setToId(int toId) {
        this.toId = toId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(toId);
        dest.writeInt(type);
        dest.writeInt(lastTime);
        dest.writeInt(lastActive);
        dest.writeInt(unreadCount);
        dest.writeString(lastContent);
        dest.writeInt(lastSentId);
        dest.writeInt(lastStatus);
        dest.writeString(emName);
        dest.writeParcelable(_contact, 0);
    }

}

/*
 * Contact rows are read and written through one lazily created ContactDao held statically. The
 * static fetch methods and getTotalUnreadCount query it. Instance methods such as clearUnread and
 * updatePictures change the object first and then the stored row. Parcelling writes the whole
 * object as Gson JSON text and CREATOR reads it back, so both sides rely on the field names.
 */
package com.cybevik.model;

import android.os.Parcel;

import com.cybevik.db.ContactDao;

/**
 * A chat contact, stored in the per-user contact table; also the base of the signed-in User.
 */
public class Contact extends ContactBase {
    private static final long serialVersionUID = 1L;

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return gson().fromJson(in.readString(), Contact.class);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
    private static ContactDao _storage = null;

    public int id;
    public String namePY;
    public String location;
    public String year;
    public int schoolId;
    public int type;
    public String department;
    public int emotionalState;
    public int emEnabled;
    public int unreadCount;
    public String lastContent;
    public int lastTime;
    public int lastActive;
    public int lastStatus;
    public int isFan;
    public int isFollow;
    public int isFriend;
    public int followCount;

    public Contact() {
    }

    public static ContactDao storage() {
        if (_storage == null) {
            _storage = new ContactDao();
        }
        return _storage;
    }

    public static Contact fetch(int id) {
        return storage().findById(id);
    }

    public static Contact fetchByEmName(String emName) {
        return storage().findByEmName(emName);
    }

    /**
     * The unread messages of all stored contacts.
     */
    public static int getTotalUnreadCount() {
        int total = 0;
        // Sums unreadCount over the contacts getRecentContacts returns; with none the total is 0.
        for (Contact contact : storage().getRecentContacts()) {
            total += contact.unreadCount;
        }
        return total;
    }

    public void clearUnread() {
        // The in-memory count is zeroed first, so the object agrees with the row written next.
        this.unreadCount = 0;
        storage().updateUnreadCount(this.id, 0);
    }

    @Override
    public void updatePictures(Picture[] pictures) {
        // The parent replaces the picture list, then the same pictures are stored under this
        // contact's id.
        super.updatePictures(pictures);
        storage().updatePictures(this.id, pictures);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmName() {
        return emName;
    }

    @Override
    public boolean insert() {
        return storage().save(this);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gson().toJson(this));
    }
}

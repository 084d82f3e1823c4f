/*
 * Holds a forum thread and can be passed between Android components as a Parcelable. writeToParcel
 * writes a fixed sequence of fields, and the private Parcel constructor reads them back in that
 * same order. Only some fields take part, so floors, voices, singleLargeImage and updateTime come
 * back with default values after a parcel round trip. It does not save itself: insert() reports
 * false.
 */
package com.cybevik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ForumThread extends BaseModel implements Parcelable {

    /**
     * Android uses this creator to rebuild threads, one at a time through the private constructor,
     * or as empty arrays of the requested size.
     */
    public static final Creator<ForumThread> CREATOR = new Creator<ForumThread>() {

        public ForumThread createFromParcel(Parcel source) {
            return new ForumThread(source);
        }

        public ForumThread[] newArray(int size) {
            return new ForumThread[size];
        }
    };
    private static final long serialVersionUID = -141632691342108534L;

    public String avatar;
    public List<ForumButton> buttons;
    public int floorCount;
    public List<Object> floors;
    public Forum forum;
    public int gender;
    public List<ForumImage> images;
    public boolean singleLargeImage;

    public int id;
    public int isAnonymity;
    public int likeCount;
    public int liked;
    public String name;
    public int permission;
    public int replyCount;
    public String school;
    public String region;
    public int time;
    public int updateTime;
    public String title;
    public int userId;
    public String content;
    public List<Object> voices;

    /**
     * Reads must match writeToParcel one for one, in type and order. Moving or adding a field on
     * one side alone shifts every later read.
     */
    private ForumThread(Parcel in) {
        id = in.readInt();
        name = in.readString();
        gender = in.readInt();
        userId = in.readInt();
        region = in.readString();
        school = in.readString();
        avatar = in.readString();
        title = in.readString();
        content = in.readString();
        // Each list's elements are loaded with its element class's loader, which must match the
        // objects writeList stored.
        images = in.readArrayList(ForumImage.class.getClassLoader());
        buttons = in.readArrayList(ForumButton.class.getClassLoader());
        floorCount = in.readInt();
        replyCount = in.readInt();
        likeCount = in.readInt();
        time = in.readInt();
        permission = in.readInt();
        // Forum must itself be Parcelable so writeParcelable can write it and this read can
        // restore it.
        forum = in.readParcelable(Forum.class.getClassLoader());
        liked = in.readInt();
        isAnonymity = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public boolean insert() {
        // Threads are not saved locally, so this always reports failure.
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the private constructor reads against.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(gender);
        dest.writeInt(userId);
        dest.writeString(region);
        dest.writeString(school);
        dest.writeString(avatar);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeList(images);
        dest.writeList(buttons);
        dest.writeInt(floorCount);
        dest.writeInt(replyCount);
        dest.writeInt(likeCount);
        dest.writeInt(time);
        dest.writeInt(permission);
        // Flags of 0 write the forum as a plain value, with no return-value handling.
        dest.writeParcelable(forum, 0);
        dest.writeInt(liked);
        dest.writeInt(isAnonymity);
    }

}

/*
 * Holds a contact shown as a pair; it extends ContactBase, which supplies the name, profile and
 * picture fields. It converts to and from JSON with the shared Gson, can be built from a User
 * through a JSON round trip, and travels in Parcels with a fixed field order. Pairs sort by an
 * integer weight.
 */
package com.cybevik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Pair extends ContactBase implements Comparable<Pair> {

    /**
     * Every parcel read goes through fromParcel, so its order must track writeToParcel.
     */
    public static final Parcelable.Creator<Pair> CREATOR = new Parcelable.Creator<Pair>() {
        public Pair createFromParcel(Parcel source) {
            return Pair.fromParcel(source);
        }

        public Pair[] newArray(int size) {
            return new Pair[size];
        }
    };
    private static final long serialVersionUID = -518282644968465003L;

    public int contactId;
    public int isFan;
    public String id;
    public String title;
    @Expose(serialize = false, deserialize = false)
    public int weight;

    /**
     * The pictures list is created here so that fromParcel can read into it directly.
     */
    public Pair() {
        super();
        this.weight = 0;
        this.pictures = new ArrayList<Picture>();
    }

    public static Pair fromJSON(String json) {
        return gson().fromJson(json, Pair.class);
    }

    /**
     * Reads must mirror writeToParcel field for field. contactId and weight are not written, so
     * they come back as 0.
     */
    public static Pair fromParcel(Parcel in) {
        Pair p = new Pair();
        p.id = in.readString();
        p.name = in.readString();
        p.school = in.readString();
        p.title = in.readString();
        p.about = in.readString();
        p.age = in.readString();
        p.hobby = in.readString();
        p.birthday = in.readString();
        p.isFan = in.readInt();
        p.fanCount = in.readInt();
        p.feedLikeCount = in.readInt();
        // Fills the existing list rather than replacing it; this relies on the constructor having
        // made one.
        in.readList(p.pictures, Picture.class.getClassLoader());
        p.avatar = in.readString();
        return p;
    }

    /**
     * Serializes the user and parses the text as a Pair, so only JSON keys that match Pair's
     * fields are carried over and the rest are dropped.
     */
    public static Pair fromUser(User user) {
        return gson().fromJson(user.toJSON(), Pair.class);
    }

    /**
     * Sorts by ascending weight: weight 3 against 5 gives -2, so the first pair comes first.
     */
    public int compareTo(Pair another) {
        return this.weight - another.weight;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean insert() {
        // Pairs are never saved locally; this always returns false.
        return false;
    }

    public String toJSON() {
        return gson().toJson(this);
    }

    /**
     * The field order written here is the contract that fromParcel reads back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(school);
        dest.writeString(title);
        dest.writeString(about);
        dest.writeString(age);
        dest.writeString(hobby);
        dest.writeString(birthday);
        dest.writeInt(isFan);
        dest.writeInt(fanCount);
        dest.writeInt(feedLikeCount);
        dest.writeList(pictures);
        dest.writeString(avatar);
    }
}

/*
 * Parcelled by hand, carrying only the forum's name.
 */
package com.cybevik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The forum a thread belongs to.
 */
public class Forum implements Parcelable {
    public static final Creator<Forum> CREATOR = new Creator<Forum>() {
        public Forum createFromParcel(Parcel in) {
            // Reads fields in the order writeToParcel writes them, so a new field must go into
            // both at the same position.
            Forum forum = new Forum();
            forum.name = in.readString();
            return forum;
        }

        public Forum[] newArray(int size) {
            return new Forum[size];
        }
    };

    public String name;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }
}

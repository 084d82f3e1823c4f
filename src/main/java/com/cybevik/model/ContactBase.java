package com.cybevik.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cybevik.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Profile fields shared by contacts and pair cards. No id here: Pair keeps a String id, Contact an
 * int id, and the field names are the JSON keys.
 */
public abstract class ContactBase extends BaseModel implements Parcelable {
    private static final long serialVersionUID = 1L;
    private static final int[] SIGNS = {R.string.capricorn, R.string.aquarius, R.string.pisces,
            R.string.aries, R.string.taurus, R.string.gemini, R.string.cancer, R.string.leo,
            R.string.virgo, R.string.libra, R.string.scorpio, R.string.sagittarius};
    // last day of each month that still has the sign the month starts in
    private static final int[] SIGN_LAST_DAYS = {19, 18, 20, 19, 20, 21, 22, 22, 22, 23, 22, 21};

    public String name;
    public int gender;
    public String emName;
    public String school;
    public String about;
    public String age;
    public String hobby;
    public String birthday;
    public String avatar;
    public String showId;
    public int fanCount;
    public int feedLikeCount;
    public List<Picture> pictures;

    public String getSchool() {
        return school;
    }

    /**
     * The zodiac sign of a "year-month-day" birthday, by the same day table as EditProfileUI.
     */
    public String constellation(String birthday, Context context) {
        String[] parts = birthday.split("-");
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        return context.getString(SIGNS[day <= SIGN_LAST_DAYS[month - 1] ? month - 1 : month % 12]);
    }

    public void updatePictures(Picture[] pictures) {
        this.pictures = new ArrayList<Picture>(Arrays.asList(pictures));
    }

    /**
     * One picture of a profile, as the server sends it.
     */
    public static class Picture implements Parcelable {
        public static final Creator<Picture> CREATOR = new Creator<Picture>() {
            public Picture createFromParcel(Parcel in) {
                Picture p = new Picture();
                p.id = in.readInt();
                p.url = in.readString();
                p.width = in.readInt();
                p.height = in.readInt();
                p.time = in.readInt();
                p.description = in.readString();
                p.likeCount = in.readInt();
                p.position = in.readInt();
                return p;
            }

            public Picture[] newArray(int size) {
                return new Picture[size];
            }
        };

        public int id;
        public String url;
        public int width;
        public int height;
        public int time;
        public String description;
        public int likeCount;
        public int position;

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(url);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeInt(time);
            dest.writeString(description);
            dest.writeInt(likeCount);
            dest.writeInt(position);
        }
    }
}

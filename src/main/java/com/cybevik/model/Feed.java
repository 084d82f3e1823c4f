/*
 * Holds a post's data as public fields filled from JSON. It crosses a Parcel as one Gson string:
 * writeToParcel serialises the whole object and CREATOR rebuilds it, so the lists of likers,
 * replies and tags travel with it.
 */
package com.cybevik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One post of the feed: a picture (type 1) or a video (type 2) with its likes and replies.
 * Parcelled as its JSON text.
 */
public class Feed implements Parcelable {
    /**
     * Reads exactly the one string writeToParcel wrote, so a change to either side must be made to
     * both.
     */
    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        public Feed createFromParcel(Parcel in) {
            return BaseModel.gson().fromJson(in.readString(), Feed.class);
        }

        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    public int id;
    public int type;
    public int userId;
    public String name;
    public String avatar;
    public String description;
    public String url;
    public String videoUrl;
    public int width;
    public int height;
    public int time;
    public int likeCount;
    public int userLiked;
    public int replyCount;
    public int floorCount;
    public int isFriend;
    public List<UserBrief> likeUsers;
    public List<FeedReply> replies;
    public List<String> tags;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(BaseModel.gson().toJson(this));
    }
}

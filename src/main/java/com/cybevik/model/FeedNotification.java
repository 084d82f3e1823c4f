/*
 * Holds one notification: who acted, the feed or reply involved, and counts and time.
 */
package com.cybevik.model;

public class FeedNotification {
    public String avatar;
    public Feed feed;
    public int id;
    public int likeNum;
    public String name;
    public ForumReply reply;
    public int time;
    public int type;
    public int userId;

    public FeedNotification() {
    }
}

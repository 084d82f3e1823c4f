/*
 * Holds one reply on a feed, with a copy constructor that duplicates another reply field by field.
 */
package com.cybevik.model;

public class FeedReply {
    public String avatar;
    public String content;
    public int id;
    public int gender;
    public String name;
    public int replyCount;
    public int permission;
    public int relpyId;
    public int relpyNum;
    public int time;
    public int toId;
    public int toUserId;
    public String toName;
    public int feedId;
    public int userId;

    /**
     * Strings are copied by reference, so this is a shallow copy. A null argument throws
     * NullPointerException on the first field read.
     */
    public FeedReply(FeedReply reply) {
        this.id = reply.id;
        this.relpyNum = reply.relpyNum;
        this.replyCount = reply.replyCount;
        this.relpyId = reply.relpyId;
        this.toId = reply.toId;
        this.toUserId = reply.toUserId;
        this.toName = reply.toName;
        this.feedId = reply.feedId;
        this.content = reply.content;
        this.time = reply.time;
        this.userId = reply.userId;
        this.gender = reply.gender;
        this.name = reply.name;
        this.avatar = reply.avatar;
        this.permission = reply.permission;
    }
}

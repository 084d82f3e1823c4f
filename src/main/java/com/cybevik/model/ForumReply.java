/*
 * Holds one reply inside a forum floor, tied to its floor by floorId and to its target by toId and
 * toName. The copy constructor copies each field.
 */
package com.cybevik.model;

public class ForumReply {

    public String avatar;
    public String content;
    public int floorId;
    public int gender;
    public int id;
    public String name;
    public int permission;
    public int pictureId;
    public String school;
    public String region;
    public int time;
    public String toName;
    public int toId;
    public int userId;

    /**
     * This is a shallow copy: string fields are shared with the source. A null argument throws
     * NullPointerException.
     */
    public ForumReply(ForumReply reply) {
        this.floorId = reply.floorId;
        this.toId = reply.toId;
        this.toName = reply.toName;
        this.id = reply.id;
        this.pictureId = reply.pictureId;
        this.userId = reply.userId;
        this.gender = reply.gender;
        this.name = reply.name;
        this.avatar = reply.avatar;
        this.content = reply.content;
        this.time = reply.time;
        this.permission = reply.permission;
        this.school = reply.school;
        this.region = reply.region;
    }
}

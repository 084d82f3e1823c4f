/*
 * Holds one floor of a forum thread, with its author details and its replies. The copy constructor
 * gives the copy its own replies list that holds the same ForumReply objects.
 */
package com.cybevik.model;

import java.util.ArrayList;
import java.util.List;

public class ForumFloor {

    public String avatar;
    public String content;
    public int floorNum;
    public int gender;
    public int id;
    public String name;
    public int permission;
    public int pictureId;
    public String school;
    public String region;
    public int replyCount;
    public int time;
    public List<ForumReply> replies;
    public int userId;

    /**
     * The copy gets a new ArrayList filled from the source. Adding or removing replies on one
     * object leaves the other's list alone, but the reply objects themselves are shared. A null
     * source, or a source whose replies is null, throws NullPointerException.
     */
    public ForumFloor(ForumFloor floor) {
        this.floorNum = floor.floorNum;
        this.replies = new ArrayList<>();

        this.replyCount = floor.replyCount;
        this.school = floor.school;
        this.region = floor.region;
        this.id = floor.id;
        this.pictureId = floor.pictureId;
        this.userId = floor.userId;
        this.gender = floor.gender;
        this.name = floor.name;
        this.avatar = floor.avatar;
        this.content = floor.content;
        this.time = floor.time;
        this.permission = floor.permission;
        this.replies.addAll(floor.replies);
    }

}

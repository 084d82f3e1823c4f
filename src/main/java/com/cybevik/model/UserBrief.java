/*
 * Holds the short form of a user: id, display id, name, gender and avatar.
 */
package com.cybevik.model;

public class UserBrief {

    public String avatar;
    public int gender;
    public int id;
    public String name;
    public String showId;

    public UserBrief() {
    }
}

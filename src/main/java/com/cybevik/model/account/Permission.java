package com.cybevik.model.account;

import java.io.Serializable;

/**
 * What the signed-in user may do; each entry says whether it is allowed and the text shown when
 * it is not.
 */
public class Permission implements Serializable {
    public Item forumCommentAnonymous;

    public static class Item implements Serializable {
        public boolean value;
        public String text;
    }
}

/*
 * Holds the text, image, link and key used to share something.
 */
package com.cybevik.model;

public class ShareInfo {
    public String description;
    public String descriptionForRenren;
    public String image;
    public String key;
    public String title;
    public String url;

    public ShareInfo() {
    }
}

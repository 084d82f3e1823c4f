package com.cybevik.model;

/**
 * Image or video item. videourl is set for videos, and uploaded records upload state.
 */
public class MediaItem {

    public int width;
    public int height;
    public String url;
    public String videourl;
    public boolean uploaded;

    public MediaItem() {
    }
}

package com.cybevik.event;

/**
 * New meets and picture feeds (push types 1 and 15).
 */
public class FeedUpdateEvent {
    public int newMeetCount;
    public int pictureFeedCount;
}

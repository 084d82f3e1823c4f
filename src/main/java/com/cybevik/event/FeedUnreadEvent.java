package com.cybevik.event;

/**
 * New system notifications (push type 18).
 */
public class FeedUnreadEvent {
    public final int count;

    public FeedUnreadEvent(int count) {
        this.count = count;
    }
}

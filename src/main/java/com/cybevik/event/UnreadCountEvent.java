package com.cybevik.event;

/**
 * The new like count (push type 14).
 */
public class UnreadCountEvent {
    public final int count;

    public UnreadCountEvent(int count) {
        this.count = count;
    }
}

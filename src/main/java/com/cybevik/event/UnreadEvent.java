package com.cybevik.event;

/**
 * The pair screen's unread count changed.
 */
public class UnreadEvent {
    public int count;
}

package com.cybevik.event;

/**
 * New fans since the last look.
 */
public class FanCountEvent {
    public final int count;

    public FanCountEvent(int count) {
        this.count = count;
    }
}

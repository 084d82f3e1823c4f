package com.cybevik.event;

/**
 * New fans since the last look; the field keeps the name its readers use.
 */
public class FanCountEvent {
    public final int a;

    public FanCountEvent(int count) {
        this.a = count;
    }
}

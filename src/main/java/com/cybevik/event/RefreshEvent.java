package com.cybevik.event;

/**
 * Asks the feed screens to refresh their new-content marks.
 */
public class RefreshEvent {
}

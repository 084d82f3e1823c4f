package com.cybevik.event;

import com.cybevik.model.Talk;

import java.util.List;

/**
 * Posted when a pairing succeeds; talks holds the new talks, newest match first.
 */
public class MatchedEvent {
    public List<Talk> talks;
}

package com.cybevik.event;

import com.cybevik.model.Talk;

import java.util.List;

/**
 * Posted when pair-success talks were stored. It is a MatchedEvent too, so the pair screen's
 * match dialog and the chat list both hear it.
 */
public class ConversationChangedEvent extends MatchedEvent {
    public ConversationChangedEvent(List<Talk> talks) {
        this.talks = talks;
    }
}

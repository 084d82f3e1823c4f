package com.cybevik.event;

import com.cybevik.model.Message;

import java.util.List;

/**
 * Messages just stored from a message push (type 3).
 */
public class MessageListEvent {
    public final List<Message> messages;

    public MessageListEvent(List<Message> messages) {
        this.messages = messages;
    }
}

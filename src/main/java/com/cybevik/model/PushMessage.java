/*
 * Holds one push notification: its content, time, an action code and that action's parameters.
 */
package com.cybevik.model;

public class PushMessage {
    public int id;
    public int time;
    public int action;
    public String actionParams;
    public String content;

    public PushMessage() {
    }
}

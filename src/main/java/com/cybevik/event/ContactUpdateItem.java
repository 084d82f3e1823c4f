package com.cybevik.event;

/**
 * One changed column of a contact, as the contact update push (type 16) lists them.
 */
public class ContactUpdateItem {
    public String key;
    public String value;
}

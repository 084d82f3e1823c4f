/*
 * Holds a named style with an id and an integer style value.
 */
package com.cybevik.model;

public class Style {
    public String id;
    public String name;
    public int style;
}

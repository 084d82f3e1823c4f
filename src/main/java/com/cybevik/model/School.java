package com.cybevik.model;

/**
 * A university as the school search and recommendation lists send it.
 */
public class School {
    public int id;
    public String name;

    public String getName() {
        return name;
    }
}

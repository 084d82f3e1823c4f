package com.cybevik.model;

import java.io.Serializable;

/**
 * An image of a forum thread.
 */
public class ForumImage implements Serializable {
}

package com.cybevik.model;

import java.io.Serializable;

/**
 * A button shown under a forum thread.
 */
public class ForumButton implements Serializable {
}

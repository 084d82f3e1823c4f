package com.cybevik.util;

/**
 * Checks on user and server text.
 */
public class SensitiveWords {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isNullOrEmpty(text);
    }
}

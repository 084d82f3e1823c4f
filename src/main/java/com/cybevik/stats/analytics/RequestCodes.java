/*
 * Holds one shared, non-final request code, 10001, as a static field.
 */
package com.cybevik.stats.analytics;

public class RequestCodes {

    public static int editRequestCode = 10001;
}

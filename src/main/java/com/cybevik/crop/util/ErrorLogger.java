/*
 * Logs throwables at error level under one fixed log tag.
 */
package com.cybevik.crop.util;

import android.util.Log;

public class ErrorLogger {
    public static final void logError(String tag, Throwable e) {
        Log.e("android-crop", tag, e);
    }
}

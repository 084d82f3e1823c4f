/*
 * Reads the editor result bundle from an intent's "qupai.edit.result" extra; without that extra
 * the bundle is null and both getters throw NullPointerException.
 */
package com.cybevik.stats.analytics;

import android.content.Intent;
import android.os.Bundle;

public class EditResult {
    private final Bundle bundle;

    public EditResult(Intent intent) {
        bundle = intent.getBundleExtra("qupai.edit.result");
    }

    public String getPath(){
        return bundle.getString("path");
    }

    public String[] getThumbnails(){
        return bundle.getStringArray("thumbnail");
    }
}

// Stand-in for the video SDK's global settings: flags kept in the app's shared preferences.
package com.duanqu.qupai.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppGlobalSetting {
    private final SharedPreferences prefs;

    public AppGlobalSetting(Context context) {
        prefs = context.getSharedPreferences("qupai_global", Context.MODE_PRIVATE);
    }

    public boolean getBooleanGlobalItem(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void saveGlobalConfigItem(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}

/*
 * Handles a push payload that carries a version record. It compares that record's version code
 * with the installed package's code. Only when the payload's code is greater does it post a
 * notification built from the payload's title and description. If the package manager cannot find
 * the package, handling ends silently.
 */
package com.cybevik.notification;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cybevik.model.BaseModel;
import com.cybevik.model.VersionInfo;

import org.json.JSONObject;

public class VersionUpdateNotifier extends PushHandler {
    @Override
    protected void handle(Context context, JSONObject notification) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Integer currentVersionCode = info.versionCode;
            String jsonString = notification.optString("version");
            if (jsonString != null) {
                // The "version" value is itself a JSON string, so it is parsed a second time
                // through the shared Gson into a VersionInfo.
                VersionInfo versionInfo = BaseModel.gson().fromJson(jsonString, VersionInfo.class);
                Integer newVersionCode = versionInfo.getVersionCode();
                // The comparison is strict, so an equal code posts nothing: a payload code of 12
                // against an installed 11 shows the notification, while 11 against 11 does not.
                if (newVersionCode > currentVersionCode) {
                    //发现新版本
                    String title = notification.optString("title");
                    String description = notification.optString("description");
                    int id = notification.optInt("id");
                    showNotification(context, title, description, 7, null);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

    }
}

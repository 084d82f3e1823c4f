// Plain stand-in for the sticker SDK's setup calls: registering and the pause/resume hooks do nothing here.
package com.ywqc.show.sdk;

import android.content.Context;

public class StickerConfig {

    public static void registerApp(Context context, String appId, String appSecret) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}

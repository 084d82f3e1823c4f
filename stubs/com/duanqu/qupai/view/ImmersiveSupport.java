// Stand-in for the video SDK's full-screen helper: hides the system bars while the page has focus.
package com.duanqu.qupai.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ImmersiveSupport {
    public static void attachBaseContext(Activity activity, Context base) {
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (hasFocus) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}

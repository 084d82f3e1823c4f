// Stand-in for the video SDK's usage tracking: events are only logged.
package com.duanqu.qupai.tracking;

import android.util.Log;
import android.view.View;

public class Tracker {
    private static final String TAG = "Tracker";

    public void track(int event) {
        Log.d(TAG, "event " + event);
    }

    public void onClick(View view) {
        track(view.getId());
    }

    public void onDoubleTap(View view) {
        track(view.getId());
    }
}

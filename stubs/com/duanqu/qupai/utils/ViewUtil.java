// Stand-in for the video SDK's view helpers.
package com.duanqu.qupai.utils;

import android.view.View;

public class ViewUtil {
    public static void bringToFront(View view) {
        view.bringToFront();
    }
}

// Small replacement for the view-animation helper: places a view, through nineoldandroids' ViewHelper.
package com.animation.view;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class ViewAnimUtils {

    public static void setX(View view, float x) {
        ViewHelper.setX(view, x);
    }

    public static void setY(View view, float y) {
        ViewHelper.setY(view, y);
    }
}

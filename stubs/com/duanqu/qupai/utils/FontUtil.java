// Stand-in for the video SDK's layout inflater (the SDK's own font is not shipped: the system font stays).
package com.duanqu.qupai.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FontUtil {
    public static View applyFontByInflate(Context context, int layout, ViewGroup root) {
        return LayoutInflater.from(context).inflate(layout, root);
    }

    public static View applyFontByInflate(Context context, int layout, ViewGroup root, boolean attach) {
        return LayoutInflater.from(context).inflate(layout, root, attach);
    }
}

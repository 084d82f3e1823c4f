// Stand-in for the video SDK's font cache: a font from assets/fonts/<name>.ttf, else the system family of that name.
package com.duanqu.qupai.android.graphics;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface load(Context context, String name) {
        Typeface face = cache.get(name);
        if (face == null) {
            try {
                face = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                face = Typeface.create(name, Typeface.NORMAL);
            }
            cache.put(name, face);
        }
        return face;
    }
}

// Location stand-in (a device): the position comes from system properties cybevik.location.lat / .lng.
package com.tencent.d.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class d {
    private static final d instance = new d();
    private final Set<c_2> listeners = new HashSet<c_2>();

    public static d a(Context context) {
        return instance;
    }

    /** Starts updates for the listener: one fix is posted to the main thread; returns 0 (accepted). */
    public int a(e request, final c_2 listener) {
        listeners.add(listener);
        final b fix = new b(Double.parseDouble(System.getProperty("cybevik.location.lat", "39.9042")),
                Double.parseDouble(System.getProperty("cybevik.location.lng", "116.4074")));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.a(fix, 0, "");
            }
        });
        return 0;
    }

    /** Stops updates for the listener. */
    public void a(c_2 listener) {
        listeners.remove(listener);
    }
}

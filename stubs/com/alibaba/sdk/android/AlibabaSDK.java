// Stand-in for the Alibaba plugin host (not rebuilt): starts its plugins (the video SDK, media upload) and holds the services they register.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.duanqu.qupai.sdk.android.impl.QupaiComponent;

import java.util.Collections;

public class AlibabaSDK {
    private static volatile AppContext appContext;

    public static void turnOnDebug() {
    }

    /** Starts the plugins, then reports success on the main thread. */
    public static void asyncInit(Context context, InitResultCallback callback) {
        AppContext app = new AppContext(context.getApplicationContext());
        new QupaiComponent().start(app, new PluginContext());
        app.registerService(new Class<?>[]{MediaService.class}, new MediaService(), Collections.<String, String>emptyMap());
        appContext = app;
        new Handler(Looper.getMainLooper()).post(callback::onSuccess);
    }

    /** Null until asyncInit has run, or when no plugin registered that type. */
    public static <T> T getService(Class<T> type) {
        AppContext app = appContext;
        return app == null ? null : app.getService(type);
    }
}

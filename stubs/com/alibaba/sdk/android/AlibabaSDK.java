// Stand-in for the Alibaba plugin host (not rebuilt): holds the services that plugins register.
package com.alibaba.sdk.android;

import android.content.Context;

import com.alibaba.sdk.android.callback.InitResultCallback;

import java.util.HashMap;
import java.util.Map;

public class AlibabaSDK {
    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static void turnOnDebug() {
    }

    public static void asyncInit(Context context, InitResultCallback callback) {
        callback.onSuccess();
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public static void registerService(Class<?> type, Object service) {
        services.put(type, service);
    }
}

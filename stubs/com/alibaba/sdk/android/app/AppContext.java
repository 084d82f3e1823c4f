// Stand-in for the Alibaba plugin host's context: the Android context, and the registry of the plugins' services.
package com.alibaba.sdk.android.app;

import android.content.Context;

import com.alibaba.sdk.android.registry.ServiceRegistration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppContext {
    private final Context context;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public AppContext(Context context) {
        this.context = context;
    }

    public Context getAndroidContext() {
        return context;
    }

    public ServiceRegistration registerService(final Class<?>[] types, final Object service, Map<String, String> properties) {
        for (Class<?> type : types) services.put(type, service);
        return new ServiceRegistration() {
            @Override
            public void unregister() {
                for (Class<?> type : types) services.remove(type, service);
            }
        };
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}

// Stand-in for the Alibaba plugin host's service registration handle.
package com.alibaba.sdk.android.registry;

public interface ServiceRegistration {
    void unregister();
}

// Stand-in for the Umeng share service factory: one share service per descriptor.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class k {
    private static final Map<String, l> services = new HashMap<String, l>();

    public static synchronized l a(String descriptor) {
        l service = services.get(descriptor);
        if (service == null) {
            service = new l();
            services.put(descriptor, service);
        }
        return service;
    }
}

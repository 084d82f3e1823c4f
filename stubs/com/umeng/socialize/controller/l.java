// Stand-in for the Umeng share service: it keeps the content given for each platform and, when the share panel would open, records that content as shared.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.ShareContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class l {
    /**
     * What would have been shared, oldest first.
     */
    public static final List<ShareContent> shared = new ArrayList<ShareContent>();

    private final Config config = new Config();
    private final Map<Class<?>, ShareContent> contents = new LinkedHashMap<Class<?>, ShareContent>();

    public Config a() {
        return config;
    }

    public void a(ShareContent content) {
        contents.put(content.getClass(), content);
    }

    public void a(Context context, boolean forceLogin) {
        synchronized (shared) {
            shared.addAll(contents.values());
        }
    }

    public static class Config {
        public final List<SHARE_MEDIA> removed = new ArrayList<SHARE_MEDIA>();

        public void a(SHARE_MEDIA... platforms) {
            removed.addAll(Arrays.asList(platforms));
        }
    }
}

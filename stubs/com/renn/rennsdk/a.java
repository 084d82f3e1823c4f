// Renren sign-in stand-in: no Renren service; login succeeds at once with a token of its own making
// for the Renren user id in cybevik.renren.uid (default 10001).
package com.renn.rennsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class a {
    /** Told how a login ended: a() cancelled, b() succeeded. */
    public interface a_2 {
        void a();

        void b();
    }

    private static final a instance = new a();
    private String scope = "";
    private String tokenType = "bearer";
    private a_2 listener;
    private AccessToken token;
    private Long uid;

    public static a a(Context context) {
        return instance;
    }

    /** Sets the app's id, key and secret. */
    public void a(String appId, String apiKey, String secretKey) {
    }

    public void a(String scope) {
        this.scope = scope;
    }

    public void c(String tokenType) {
        this.tokenType = tokenType;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Logs in: the user agrees at once; the listener hears it on the main thread. */
    public void a(Activity activity) {
        uid = Long.getLong("cybevik.renren.uid", 10001L);
        token = new AccessToken();
        token.b = "renren-token-" + uid;
        token.c = "renren-refresh-" + uid;
        token.d = tokenType + "-key-" + uid;
        token.e = "hmac-sha-1";
        token.f = scope;
        token.g = 30L * 24 * 3600;
        final a_2 told = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (told != null) told.b();
            }
        });
    }

    public AccessToken a() {
        return token;
    }

    public Long b() {
        return uid;
    }
}

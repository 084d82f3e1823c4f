// WeChat sign-in stand-in: no WeChat app; a sign-in request returns at once to the app's
// <package>.wxapi.WXEntryActivity with extras "code" (cybevik.wechat.code, default "wechat-code-1"),
// "state" and "errCode" 0, as WeChat would after the user agreed.
package com.tencent.mm.sdk.f;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class a {
    private final Context context;

    a(Context context) {
        this.context = context;
    }

    /** Registers the app id; always accepted. */
    public boolean a(String appId) {
        return true;
    }

    /** Whether WeChat is installed (cybevik.wechat.installed, default true). */
    public boolean a() {
        return Boolean.parseBoolean(System.getProperty("cybevik.wechat.installed", "true"));
    }

    /** Whether the installed WeChat supports the API. */
    public boolean b() {
        return true;
    }

    /** Sends the sign-in request: the answer comes back through the app's callback activity. */
    public boolean a(com.tencent.mm.sdk.modelmsg.c_2.a request) {
        String pkg = context.getPackageName();
        Intent intent = new Intent().setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"))
                .putExtra("code", System.getProperty("cybevik.wechat.code", "wechat-code-1"))
                .putExtra("state", request.a_4)
                .putExtra("errCode", 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}

// Stand-in for the Umeng WeChat share handler (not rebuilt): it keeps its settings and reaches no WeChat app.
package com.umeng.socialize.weixin.a;

import android.content.Context;

public class a {
    public final String appId;
    public boolean toCircle;

    public a(Context context, String appId, String appSecret) {
        this.appId = appId;
    }

    public void b(boolean toCircle) {
        this.toCircle = toCircle;
    }

    public void h() {
    }
}

// Stand-in for a Umeng QQ share handler (not rebuilt): it reaches no QQ app.
package com.umeng.socialize.c;

import android.content.Context;

public class a {
    public final String appId;

    public a(Context context, String appId, String appKey) {
        this.appId = appId;
    }

    public void h() {
    }
}

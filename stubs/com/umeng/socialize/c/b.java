// Stand-in for a Umeng QQ share handler (not rebuilt): it reaches no QQ app.
package com.umeng.socialize.c;

import android.content.Context;

public class b {
    public final String appId;

    public b(Context context, String appId, String appKey) {
        this.appId = appId;
    }

    public void h() {
    }
}

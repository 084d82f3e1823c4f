// WeChat sign-in stand-in: makes the app's handle on the (absent) WeChat app.
package com.tencent.mm.sdk.f;

import android.content.Context;

public class c_2 {
    public static a a(Context context, String appId) {
        return new a(context);
    }

    public static a a(Context context, String appId, boolean checkSignature) {
        return new a(context);
    }
}

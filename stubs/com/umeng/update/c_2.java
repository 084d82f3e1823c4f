// Stand-in for the Umeng update prompt (not rebuilt): it asks nothing; the app's own update check does that job.
package com.umeng.update;

import android.content.Context;

public class c_2 {
    public static void a(Context context) {
    }
}

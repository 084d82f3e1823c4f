// Stand-in for the video SDK's bootstrap: the one session of the process.
package com.duanqu.qupai.engine.session;

import android.content.Context;

public class Bootstrap {
    private static VideoSessionClient client;

    public static synchronized VideoSessionClient getVideoSessionClient(Context context) {
        if (client == null) client = new VideoSessionClient();
        return client;
    }
}

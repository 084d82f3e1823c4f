// Chat replacement (EaseMob's called members): holds the application context the chat works in.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();
    private Context context;
    boolean appInited;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setAppInited() {
        appInited = true;
    }

    /** The context given to init, else the running application's. */
    static Context context() {
        if (instance.context == null) {
            try {
                instance.context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("chat used before EMChat.init", e);
            }
        }
        return instance.context;
    }
}

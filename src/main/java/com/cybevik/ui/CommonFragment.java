/*
 * Base fragment that reports each page view to MobclickAgent analytics, starting the page on
 * resume and ending it on pause, keyed by the runtime subclass's simple name.
 */
package com.cybevik.ui;

import android.support.v4.app.Fragment;

public class CommonFragment extends Fragment {
    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }


    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }
}

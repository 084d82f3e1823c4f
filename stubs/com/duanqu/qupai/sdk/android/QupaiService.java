// Stand-in for the video SDK's service interface, with the members the app calls.
package com.duanqu.qupai.sdk.android;

import android.app.Activity;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;

public interface QupaiService {
    void initRecord(VideoSessionCreateInfo info);

    void hasMroeMusic(Object moreMusic);

    void addMusic(int index, String name, String path);

    void showRecordPage(Activity activity, int requestCode, boolean hasExist, FailureCallback callback);
}

// Stand-in for the video SDK's service: keeps the session settings and opens the stand-in record page.
package com.duanqu.qupai.sdk.android.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.recorder.RecordPageActivity;
import com.duanqu.qupai.sdk.android.QupaiService;

public class QupaiServiceImpl implements QupaiService {
    public static final int FAILURE_NOT_INITIALIZED = 1;

    private final Context context;
    private boolean initialized;

    public QupaiServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void initRecord(VideoSessionCreateInfo info) {
        Bootstrap.getVideoSessionClient(context).setCreateInfo(info);
        initialized = true;
    }

    /** The stand-in record page has no music page: music settings are not kept. */
    @Override
    public void hasMroeMusic(Object moreMusic) {
    }

    @Override
    public void addMusic(int index, String name, String path) {
    }

    @Override
    public void showRecordPage(Activity activity, int requestCode, boolean hasExist, FailureCallback callback) {
        if (!initialized) {
            callback.onFailure(FAILURE_NOT_INITIALIZED, "initRecord first");
            return;
        }
        activity.startActivityForResult(new Intent(activity, RecordPageActivity.class), requestCode);
    }

    public void stop(Context context) {
        initialized = false;
    }
}

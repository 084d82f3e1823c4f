// Stand-in for the video SDK's render page dagger module: the page's project connection and context.
package com.duanqu.qupai.recorder;

import android.content.Context;

import com.duanqu.qupai.project.ProjectConnection;

public class RenderActivityModule {
    private final RenderProgressActivity activity;

    public RenderActivityModule(RenderProgressActivity activity) {
        this.activity = activity;
    }

    public ProjectConnection provideProjectConnection() {
        return activity._ProjectConnection;
    }

    public Context provideContext() {
        return activity;
    }
}

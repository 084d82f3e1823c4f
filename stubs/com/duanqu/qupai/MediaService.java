// Stand-in for the video SDK's media service binder: gives the bound client the project store.
package com.duanqu.qupai;

import android.os.Binder;

import com.duanqu.qupai.project.ProjectManager;

public class MediaService extends Binder {
    private final ProjectManager projectManager;

    public MediaService(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public ProjectManager getProjectManager() {
        return projectManager;
    }
}

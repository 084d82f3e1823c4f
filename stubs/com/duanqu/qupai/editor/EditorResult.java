// Stand-in for the video SDK's editor result: the "qupai.edit.result" bundle (path, thumbnail[], ...).
package com.duanqu.qupai.editor;

import android.os.Bundle;

import com.duanqu.qupai.project.Project;

public class EditorResult {
    private final Bundle bundle = new Bundle();

    public void setDurationNano(long duration) {
        bundle.putLong("duration", duration);
    }

    public void setTimestamp() {
        bundle.putLong("timestamp", System.currentTimeMillis());
    }

    public void fromProject(Project project) {
        bundle.putString("project", String.valueOf(project.getUri()));
    }

    public void setExportPath(String path) {
        bundle.putString("path", path);
    }

    public void setExportThumbnail(String[] thumbnails) {
        bundle.putStringArray("thumbnail", thumbnails);
    }

    public void setExportThumbnailWithoutAnimation(String[] thumbnails) {
        bundle.putStringArray("thumbnailWithoutAnimation", thumbnails);
    }

    public Bundle get() {
        return bundle;
    }
}

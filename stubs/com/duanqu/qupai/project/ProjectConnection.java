// Stand-in for the video SDK's project connection: loads the project a Uri names and tells the listeners.
package com.duanqu.qupai.project;

import android.content.Context;
import android.net.Uri;

import com.duanqu.qupai.project.jackson.ProjectMarshaller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectConnection {
    public interface OnChangeListener {
        void onChange(ProjectConnection connection, Project project);
    }

    private final List<OnChangeListener> listeners = new ArrayList<>();
    private Project project;

    public ProjectConnection(Context context, ProjectManagerClient client) {
    }

    public void addOnChangeListener(OnChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnChangeListener(OnChangeListener listener) {
        listeners.remove(listener);
    }

    public Project getProject() {
        return project;
    }

    /** Loads the project file now; listeners hear of it only if it reads and validates. */
    public void setProjectUri(Uri uri) {
        project = uri == null ? null : new ProjectMarshaller().unmarshall(new File(uri.getPath()));
        if (project == null) return;
        project.setUri(uri);
        for (OnChangeListener listener : new ArrayList<>(listeners)) listener.onChange(this, project);
    }
}

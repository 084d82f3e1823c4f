// Stand-in for the video SDK's recorder session: saves the recorded clips as a project and hands it to the next step.
package com.duanqu.qupai.recorder;

import android.net.Uri;

import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.jackson.ProjectMarshaller;
import com.duanqu.qupai.utils.Observable;

import java.io.File;

public class RecorderSession extends Observable {
    public interface Client {
        void cancelSession();

        void nextStep(Uri project);
    }

    private final Client client;
    private final ClipManager clips;
    private final File dir;
    private boolean locked;

    public RecorderSession(Client client, ClipManager clips, File dir) {
        this.client = client;
        this.clips = clips;
        this.dir = dir;
    }

    public Client getClient() {
        return client;
    }

    public ClipManager getClipManager() {
        return clips;
    }

    /** Locked while the next step has the project. */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        notifyObservers(null);
    }

    /** Clips come in whole: nothing is ever left to finish writing. */
    public boolean isPublishCompleted() {
        return true;
    }

    /** Writes the project file; null when it can't be written. */
    public Uri save() {
        Project project = new Project();
        project.dir = dir;
        project.clips.addAll(clips.getClips());
        File file = new File(dir, "project.json");
        return new ProjectMarshaller().marshall(project, file) ? Uri.fromFile(file) : null;
    }

    public boolean requestNextStep() {
        if (locked || !clips.isMinDurationReached()) return false;
        Uri project = save();
        if (project == null) return false;
        setLocked(true);
        client.nextStep(project);
        return true;
    }
}

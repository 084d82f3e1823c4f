// Stand-in for the video SDK's project: the clips, the overlays and where the render goes; saved by ProjectMarshaller.
package com.duanqu.qupai.project;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Project {
    @JsonProperty public File dir;
    @JsonProperty public List<Clip> clips = new ArrayList<>();
    @JsonProperty public List<DIYOverlayDescriptor> overlays = new ArrayList<>();
    private Uri uri;

    public boolean validate() {
        if (dir == null || clips.isEmpty()) return false;
        for (Clip clip : clips) {
            if (clip.videoFile == null || clip.durationNano <= 0) return false;
        }
        return true;
    }

    public long getDurationNano() {
        long duration = 0;
        for (Clip clip : clips) duration += clip.getDurationNano();
        return duration;
    }

    public String getExportPath() {
        return new File(dir, "export.mp4").getAbsolutePath();
    }

    /** Patterns filled with the frame number 1, 2, ... */
    public String getExportThumbnailPath() {
        return new File(dir, "thumb%d.jpg").getAbsolutePath();
    }

    public String getExportThumbnailWithoutAnimationPath() {
        return new File(dir, "thumb-plain%d.jpg").getAbsolutePath();
    }

    public String getPreviewThumbnailPath() {
        return new File(dir, "preview%d.jpg").getAbsolutePath();
    }

    public List<DIYOverlayDescriptor> getDIYOverlays() {
        return overlays;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}

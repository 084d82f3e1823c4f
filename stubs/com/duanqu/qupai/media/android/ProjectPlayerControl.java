// Stand-in for the video SDK's project player control: holds the progress callback a player reports to.
package com.duanqu.qupai.media.android;

public class ProjectPlayerControl {
    private ProjectPlayer.OnProgressCallback callback;

    public void setOnProgressCallback(ProjectPlayer.OnProgressCallback callback) {
        this.callback = callback;
    }
}

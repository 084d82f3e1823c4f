// Stand-in for the video SDK's project player (not rebuilt): only its progress callback type.
package com.duanqu.qupai.media.android;

public class ProjectPlayer {
    public interface OnProgressCallback {
        void onProgress(ProjectPlayer player, long timeNano);
    }
}

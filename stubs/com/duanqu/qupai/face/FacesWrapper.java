// Stand-in for the video SDK's face track of one clip placed on the timeline.
package com.duanqu.qupai.face;

import android.graphics.Matrix;

public class FacesWrapper {
    public final String videoFile;
    public final long startTimeNano, finishTimeNano;
    public final Matrix transform;
    public FaceTemplate faceTemplate;

    public FacesWrapper(String videoFile, long startTimeNano, long finishTimeNano, Matrix transform) {
        this.videoFile = videoFile;
        this.startTimeNano = startTimeNano;
        this.finishTimeNano = finishTimeNano;
        this.transform = transform;
    }
}

// Stand-in for the video SDK's face analysis tools (not rebuilt): no face track is ever found.
package com.duanqu.qupai.face;

public class FaceToolSets {
    public FaceTemplate readFaceTemplate(String path) {
        return null;
    }

    public FaceSet findFaceSet(FaceTemplate template, long time) {
        return null;
    }
}

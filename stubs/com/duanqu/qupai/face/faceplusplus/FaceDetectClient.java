// Stand-in for the video SDK's face detector (not rebuilt): it finds no face.
package com.duanqu.qupai.face.faceplusplus;

import com.duanqu.qupai.face.Face;

public class FaceDetectClient {
    public Face getBigFace(long timeNano) {
        return null;
    }
}

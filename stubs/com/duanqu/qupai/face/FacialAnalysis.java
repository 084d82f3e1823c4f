// Stand-in for the video SDK's face analysis interface.
package com.duanqu.qupai.face;

public interface FacialAnalysis {
    boolean finish();

    FaceSet getFaceSet(long time);

    boolean haveFace(long time, int beginIndex, int endIndex);

    Face getFace(long time, int index);
}

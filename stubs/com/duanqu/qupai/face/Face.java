// Stand-in for the video SDK's detected face: key points (x, y pairs) in a width x height frame.
package com.duanqu.qupai.face;

public class Face {
    public float[] keyPoint;
    public int width, height;
}

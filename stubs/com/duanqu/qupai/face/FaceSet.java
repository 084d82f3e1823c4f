// Stand-in for the video SDK's faces found in one frame.
package com.duanqu.qupai.face;

public class FaceSet {
}

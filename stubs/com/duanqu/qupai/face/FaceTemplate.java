// Stand-in for the video SDK's per-clip face track.
package com.duanqu.qupai.face;

public class FaceTemplate {
}

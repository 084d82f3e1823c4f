// Stand-in for the video SDK's camera capture request: the session it is meant for.
package com.duanqu.qupai.android.camera;

public class CaptureRequest {
    public Object target;
}

// Stand-in for the video SDK's camera capture session (a device, not rebuilt): the operations DefaultCallback runs.
package com.duanqu.qupai.android.camera.impl;

import com.duanqu.qupai.android.camera.CaptureRequest;

public abstract class DefaultCaptureSession {
    abstract void doSetCaptureRequest(CaptureRequest request);

    abstract void doConfigure();

    abstract void doAutoFocus();

    abstract void doBufferAvailable();
}

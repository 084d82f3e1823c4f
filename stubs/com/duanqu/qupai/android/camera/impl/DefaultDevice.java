// Stand-in for the video SDK's camera device (a device, not rebuilt): the operations DefaultCallback runs.
package com.duanqu.qupai.android.camera.impl;

import android.os.Handler;

public abstract class DefaultDevice {
    public abstract Handler getHandler();

    abstract void doOpen();

    abstract void doClose();
}

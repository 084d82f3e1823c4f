// Stand-in for the video SDK's camera preview sink.
package com.duanqu.qupai.android.camera;

import android.graphics.SurfaceTexture;

public interface SurfaceTextureCameraSink {
    void onSurfaceTextureAvailable(SurfaceTexture texture);

    void onSurfaceTextureDestroyed(SurfaceTexture texture);
}

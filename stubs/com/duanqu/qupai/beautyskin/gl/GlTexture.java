// Stand-in for the video SDK's GL texture: a texture name, empty or filled from a bitmap.
package com.duanqu.qupai.beautyskin.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class GlTexture extends GLObject {
    private final int[] id = new int[1];

    public GlTexture(int target) {
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(target, id[0]);
    }

    public GlTexture(Bitmap bitmap) {
        this(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public int getID() {
        return id[0];
    }
}

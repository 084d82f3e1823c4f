// Stand-in for the video SDK's skin-smoothing passes: each pass draws its input texture into the target framebuffer.
package com.duanqu.qupai.beautyskin.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class BeautySkinning {
    public void drawFirstCameraTexture(GlProgram program, int frameBuffer, int texture, FloatBuffer vertices,
                                       FloatBuffer coords, float[] stMatrix, float[] scaleTranslation) {
        draw(program, frameBuffer, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, vertices, coords);
    }

    public void drawSecondGaussTexture(GlProgram program, int frameBuffer, int texture, FloatBuffer vertices,
                                       FloatBuffer coords, float dx, float dy) {
        draw(program, frameBuffer, GLES20.GL_TEXTURE_2D, texture, vertices, coords);
    }

    public void drawThirdSmoothLevelTexture(GlProgram program, int frameBuffer, int texture, int blurred, int level,
                                            FloatBuffer vertices, FloatBuffer coords) {
        draw(program, frameBuffer, GLES20.GL_TEXTURE_2D, texture, vertices, coords);
    }

    private static void draw(GlProgram program, int frameBuffer, int target, int texture, FloatBuffer vertices, FloatBuffer coords) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glUseProgram(program.id);
        GLES20.glBindTexture(target, texture);
        int position = GLES20.glGetAttribLocation(program.id, "aPosition");
        int coord = GLES20.glGetAttribLocation(program.id, "aTexCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}

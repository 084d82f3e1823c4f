/*
 * Creates a GL framebuffer whose color attachment is the given texture, so drawing into it renders
 * into that texture. getID exposes the handle and release deletes it. The constructor and release
 * make GLES20 calls, so they need a current GL context on the calling thread.
 */
package com.duanqu.qupai.beautyskin.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

public class GlFrameBuffer extends GLObject{

    private static String tag = "GlFrameBuffer";

    private IntBuffer mFrameBuffer = IntBuffer.allocate(1);

    public GlFrameBuffer(int textureId){
        GLES20.glGenFramebuffers(1, mFrameBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer.get(0));
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

        // If the attachment is incomplete, the buffer is deleted and the stored id is reset to 0,
        // so getID then returns the default framebuffer's id.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer);
            mFrameBuffer.put(0, 0);
            Log.e(tag, "GlFrameBuffer complete failed");
        }

        // Unbinds again, so later draws go to the default framebuffer until a caller binds getID()
        // itself.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getID(){
        return mFrameBuffer.get(0);
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, mFrameBuffer);
    }

}

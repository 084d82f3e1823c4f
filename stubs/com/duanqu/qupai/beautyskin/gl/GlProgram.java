// Stand-in for the video SDK's GL program: compiles and links two shaders; full-screen quad arrays.
package com.duanqu.qupai.beautyskin.gl;

import android.graphics.Rect;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlProgram extends GLObject {
    public static final FloatBuffer mVertexLocation = buffer(-1, -1, 1, -1, -1, 1, 1, 1);
    public static final FloatBuffer mTextureCoord = buffer(0, 0, 1, 0, 0, 1, 1, 1);

    public final int id;

    public GlProgram(String vertexShader, String fragmentShader) {
        id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, compile(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(id, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(id);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    static FloatBuffer buffer(float... values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    /** The quad for a preview of this size: full screen (the stand-in keeps the aspect to the crop). */
    public static FloatBuffer getVertexArray(int width, int height) {
        return mVertexLocation;
    }

    /** Scale and offset (sx, sy, tx, ty) of the crop within a 480-wide preview. */
    public static float[] getScaleTranslation(Rect crop) {
        return new float[]{crop.width() / 480f, crop.height() / 480f, crop.left / 480f, crop.top / 480f};
    }
}

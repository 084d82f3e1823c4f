// Stand-in for the video SDK's shader sources: plain pass-through shaders (no blur or smoothing).
package com.duanqu.qupai.beautyskin.gl;

public class GlFilter {
    private static final String VERT = "attribute vec4 aPosition; attribute vec4 aTexCoord; varying vec2 vTexCoord;"
            + " void main() { gl_Position = aPosition; vTexCoord = aTexCoord.xy; }";
    private static final String FRAG = "precision mediump float; varying vec2 vTexCoord; uniform sampler2D sTexture;"
            + " void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }";

    public static String getStandardVertShader() {
        return VERT;
    }

    public static String getStandardFragShader() {
        return "#extension GL_OES_EGL_image_external : require\n" + FRAG.replace("sampler2D", "samplerExternalOES");
    }

    public static String getBeautySkinningVertShader() {
        return VERT;
    }

    public static String getBeautySkinningFragShader() {
        return FRAG;
    }

    public static String getVertexShaderForOptimizedBlurOfRadius(int radius, float sigma) {
        return VERT;
    }

    public static String getFragmentShaderForOptimizedBlurOfRadius(int radius, float sigma) {
        return FRAG;
    }
}

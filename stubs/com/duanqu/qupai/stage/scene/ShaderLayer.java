// Stand-in for the video SDK's render layer: a named offscreen image of a group.
package com.duanqu.qupai.stage.scene;

public class ShaderLayer {
    public final String name;
    public final int width, height;

    public ShaderLayer(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }
}

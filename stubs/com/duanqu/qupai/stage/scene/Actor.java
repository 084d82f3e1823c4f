// Stand-in for the video SDK's scene graph node: its kind, size and time span (seconds).
package com.duanqu.qupai.stage.scene;

public class Actor {
    public final String type;
    public float width, height, inPoint, outPoint;

    protected Actor(String type) {
        this.type = type;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}

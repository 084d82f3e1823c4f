// Stand-in for the video SDK's scene image node: an image placed by a 3x3 matrix.
package com.duanqu.qupai.stage.scene;

public class ImageView extends Actor {
    public String src;
    public float[] transform;

    public ImageView() {
        super("image");
    }
}

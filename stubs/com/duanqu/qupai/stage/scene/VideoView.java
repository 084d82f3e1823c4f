// Stand-in for the video SDK's scene video node: a video file played in the scene.
package com.duanqu.qupai.stage.scene;

public class VideoView extends Actor {
    public String src;
    public MaterialBlendMode blendMode;

    public VideoView() {
        super("video");
    }
}

// Stand-in for the video SDK's scene: the root actor and what to render from it (size, and frames for thumbnails).
package com.duanqu.qupai.stage.scene;

import com.duanqu.qupai.stage.SceneFactory;

public class Scene {
    public final Actor root;
    public final int width, height, frameCount, flags;

    public Scene(Actor root, SceneFactory.SceneOptions options) {
        this.root = root;
        width = options.width;
        height = options.height;
        frameCount = options.frameCount;
        flags = options.flags;
    }
}

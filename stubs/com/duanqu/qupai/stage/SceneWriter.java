// Stand-in for the video SDK's scene writer interface: writes a scene and the images it uses.
package com.duanqu.qupai.stage;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.scene.Scene;

import java.io.File;

public abstract class SceneWriter {
    public abstract String writeImage(String uri, String key, int width, int height, boolean circle);

    public abstract File writeScene(Scene scene);

    public abstract String writeText(String name, Text text, TypefaceConfig typeface, int width, int height);

    public abstract String writeTextLine(String name, Text text, TypefaceConfig typeface, int width, int height);
}

// Stand-in for the video SDK's scene factory: scene settings, and the client that resolves template images and texts.
package com.duanqu.qupai.stage;

import com.duanqu.qupai.project.Text;

public class SceneFactory {
    public interface Client {
        String getImage(String format, String defaultValue);

        String getParameter(String key, String defaultValue);
    }

    public static class SceneOptions {
        public int flags, frameCount;
        public int width = 480, height = 480;
    }

    private final Client client;

    public SceneFactory(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    public String writeTextLineImage(SceneWriter writer, String name, Text text, TypefaceConfig typeface, int width, int height) {
        return writer.writeTextLine(name, text, typeface != null ? typeface : new TypefaceConfig(), width, height);
    }
}

// Stand-in for the video SDK's texture taken from an image file.
package com.duanqu.qupai.stage.scene;

public class ImageTextureProvider extends TextureProvider {
    public final String uri;

    public ImageTextureProvider(String uri) {
        this.uri = uri;
    }
}

// Stand-in for the video SDK's texture source of a shader pass.
package com.duanqu.qupai.stage.scene;

public abstract class TextureProvider {
}

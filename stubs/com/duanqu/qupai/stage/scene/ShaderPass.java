// Stand-in for the video SDK's shader pass: shaders, definitions and textures drawn into a layer.
package com.duanqu.qupai.stage.scene;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShaderPass {
    public String layer;
    public float[] geometry;
    public MaterialBlendMode blendMode;
    public final List<String> vertexShaders = new ArrayList<>();
    public final List<String> fragmentShaders = new ArrayList<>();
    public final Map<String, Object> definitions = new LinkedHashMap<>();
    public final Map<String, TextureProvider> textures = new LinkedHashMap<>();

    public void addVertexShader(String uri) {
        vertexShaders.add(uri);
    }

    public void addFragmentShader(String uri) {
        fragmentShaders.add(uri);
    }

    public void addDefinition(String name, Object value) {
        definitions.put(name, value);
    }

    public void addTexture(String name, ActorGroup actor, ShaderLayer layer) {
        addTexture(name, new ActorTextureProvider(actor, layer));
    }

    public void addTexture(String name, String uri) {
        addTexture(name, new ImageTextureProvider(uri));
    }

    public void addTexture(String name, TextureProvider texture) {
        textures.put(name, texture);
    }
}

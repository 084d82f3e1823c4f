// Stand-in for the video SDK's texture taken from a group's layer (named, so the scene stays a tree).
package com.duanqu.qupai.stage.scene;

public class ActorTextureProvider extends TextureProvider {
    public final String actor, layer;

    public ActorTextureProvider(String actor, String layer) {
        this.actor = actor;
        this.layer = layer;
    }

    public ActorTextureProvider(ActorGroup actor, ShaderLayer layer) {
        this(actor.getName(), layer.name);
    }
}

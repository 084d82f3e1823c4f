// Stand-in for the video SDK's scene group: children drawn together, with its layers, passes and time remapping.
package com.duanqu.qupai.stage.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ActorGroup extends Actor {
    private static final AtomicInteger count = new AtomicInteger();

    private final String name = "group" + count.incrementAndGet();
    public final List<Actor> children = new ArrayList<>();
    public final List<ShaderLayer> layers = new ArrayList<>();
    public final List<ShaderPass> passes = new ArrayList<>();
    public float[] timeRemapper;

    public ActorGroup() {
        super("group");
    }

    public String getName() {
        return name;
    }

    public void addChild(Actor actor) {
        children.add(actor);
    }

    public ShaderPass addPass() {
        ShaderPass pass = new ShaderPass();
        addPass(pass);
        return pass;
    }

    public void addPass(ShaderPass pass) {
        passes.add(pass);
    }

    public ShaderLayer addLayer(String name, int width, int height) {
        ShaderLayer layer = new ShaderLayer(name, width, height);
        layers.add(layer);
        return layer;
    }

    public ShaderLayer capture(int width, int height) {
        return addLayer("capture" + layers.size(), width, height);
    }

    public ShaderLayer lastLayer() {
        return layers.isEmpty() ? null : layers.get(layers.size() - 1);
    }

    public boolean hasLayer() {
        return !layers.isEmpty();
    }

    public boolean hasPass() {
        return !passes.isEmpty();
    }

    public void setTimeRemmaper(float[] remapper) {
        timeRemapper = remapper;
    }
}

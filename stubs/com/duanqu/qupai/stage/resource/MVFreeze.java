// Stand-in for the video SDK's MV freeze: a time map (pairs of scene time, source time) that holds a frame.
package com.duanqu.qupai.stage.resource;

public class MVFreeze {
    public String name;
    public float[] timeMap;

    public float[] getTimeRemapper() {
        return timeMap;
    }
}

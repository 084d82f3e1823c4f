// Stand-in for the video SDK's MV animation: named tracks, each a quad (x, y pairs in 0..1) shown over a time span.
package com.duanqu.qupai.stage.resource;

import java.util.LinkedHashMap;

public class MVAnimation {
    public String name;
    public LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();

    public String[] getTrackList() {
        return tracks.keySet().toArray(new String[0]);
    }

    public Track getTrack(String key) {
        return tracks.get(key);
    }

    /** An animation without tracks leaves its source as it is. */
    public boolean isTrivial(int width, int height) {
        return tracks.isEmpty();
    }

    public static class Track {
        public float inPoint, outPoint;
        public String filter;
        public boolean translucent;
        public float[] quad = {0, 0, 1, 0, 0, 1, 1, 1};

        public float[] getGeometry(int width, int height, boolean highPrecision) {
            float[] out = new float[quad.length];
            for (int i = 0; i < quad.length; i++) out[i] = quad[i] * (i % 2 == 0 ? width : height);
            return out;
        }
    }
}

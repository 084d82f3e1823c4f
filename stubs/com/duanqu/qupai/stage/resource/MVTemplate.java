// Stand-in for the video SDK's MV template: its size, effects (in build order), filters, animations and freezes.
package com.duanqu.qupai.stage.resource;

import java.net.URI;
import java.util.ArrayList;

public class MVTemplate {
    public int width, height;
    public ArrayList<MVEffect> effects = new ArrayList<>();
    public ArrayList<MVFilter> filters = new ArrayList<>();
    public ArrayList<MVAnimation> animations = new ArrayList<>();
    public ArrayList<MVFreeze> freeze = new ArrayList<>();
    public URI uri;

    public URI getURI() {
        return uri;
    }
}

// Stand-in for the video SDK's MV filter: its name (which picks the shader) and its images.
package com.duanqu.qupai.stage.resource;

public class MVFilter {
    public String name;
    public String[] images;
}

// Stand-in for the video SDK's font choice for a text image.
package com.duanqu.qupai.stage;

public class TypefaceConfig {
    public String name = "sans-serif";
    public boolean fakeBold;
}

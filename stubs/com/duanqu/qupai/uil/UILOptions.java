// Stand-in for the video SDK's image loader settings for local images.
package com.duanqu.qupai.uil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class UILOptions {
    public static final DisplayImageOptions LOCAL = new DisplayImageOptions.Builder().cacheInMemory(true).build();
}

// Stand-in for the video SDK's editor resource entry (a font or paster to download).
package com.duanqu.qupai.bean;

import java.io.Serializable;

public class VideoEditBean implements Serializable {
    private String title;
    private String iconURIString;

    public String getTitle() {
        return title;
    }

    public String getIconURIString() {
        return iconURIString;
    }
}

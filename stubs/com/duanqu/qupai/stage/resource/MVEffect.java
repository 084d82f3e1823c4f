// Stand-in for the video SDK's MV effect: a node built from earlier effects (src) or a video.
package com.duanqu.qupai.stage.resource;

public class MVEffect {
    public int eid;
    public MVEffect[] src = new MVEffect[0];
    public String filterName, video;
    public Info info;

    public static class Info {
        public String animation, freeze, serverParam, picture, text;
        public int textWidth, textHeight, textAlign;
        public boolean round;
        public long textColor;

        public boolean isImage() {
            return picture != null;
        }
    }
}

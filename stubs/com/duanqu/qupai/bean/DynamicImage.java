// Stand-in for the video SDK's overlay template (sizes in a 640-wide frame, times in seconds).
package com.duanqu.qupai.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DynamicImage implements Serializable {
    public int type, w, h, x, y, tWidth, tHeight, tLeft, tTop, strokeWidth;
    public float a, du, tBegin, tEnd, tAngle, tSize;
    public boolean pExtend;
    public String n, tFont, pText;
    public int textColor, textStrokeColor;
    public List<FrameTime> timeArry = new ArrayList<>();

    public int getTextColor() {
        return textColor;
    }

    public int getTextStrokeColor() {
        return textStrokeColor;
    }
}

// Stand-in for the video SDK's text item: what a text image is drawn from.
package com.duanqu.qupai.project;

public class Text {
    public String text;
    public int textColor, textStrokeColor;
    public int textAlignment;

    public int getTextAlignment() {
        return textAlignment;
    }
}

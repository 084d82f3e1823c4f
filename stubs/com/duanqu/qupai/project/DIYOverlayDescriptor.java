// Stand-in for the video SDK's saved overlay: its content, text, placement and time span.
package com.duanqu.qupai.project;

import android.graphics.Matrix;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DIYOverlayDescriptor {
    @JsonProperty public String uri, text;
    @JsonProperty public Matrix transform;
    @JsonProperty public int textColor, textStrokeColor, textWidth, textHeight;
    @JsonProperty public long start, end;
}

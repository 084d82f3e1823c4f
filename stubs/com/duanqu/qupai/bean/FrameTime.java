// Stand-in for the video SDK's overlay animation segment timing (seconds).
package com.duanqu.qupai.bean;

import java.io.Serializable;

public class FrameTime implements Serializable {
    public float beginTime, endTime, minTime, maxTime;
    public boolean shrink;
}

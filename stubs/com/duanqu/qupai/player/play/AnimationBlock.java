// Stand-in for the video SDK's overlay animation segment (milliseconds).
package com.duanqu.qupai.player.play;

public class AnimationBlock {
    public final long begin, end, min, max;
    public final boolean shrink;

    public AnimationBlock(long begin, long end, long min, long max, boolean shrink) {
        this.begin = begin;
        this.end = end;
        this.min = min;
        this.max = max;
        this.shrink = shrink;
    }
}

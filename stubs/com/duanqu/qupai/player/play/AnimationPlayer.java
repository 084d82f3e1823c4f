// Stand-in for the video SDK's overlay animation player: the clock it follows.
package com.duanqu.qupai.player.play;

public class AnimationPlayer {
    public interface VideoPlay {
        long getTime();
    }
}

// Stand-in for the video SDK's animated overlay view (a renderer, not rebuilt): keeps its play window and follows the video clock.
package com.duanqu.qupai.player.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class AnimPlayerView extends View {
    private long start, end, defaultDuration;
    private String path;
    private boolean playing;
    private AnimationPlayer.VideoPlay clock;

    public AnimPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayTime(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public String getAnimationPath() {
        return path;
    }

    public void setAnimationPath(String path) {
        this.path = path;
    }

    /** The position within the animation, from the video clock. */
    public long getCurrentPosition() {
        return clock == null ? 0 : Math.max(0, Math.min(end, clock.getTime()) - start);
    }

    public void start() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void setPreview(boolean preview) {
    }

    public void setAnimationBlocks(List<AnimationBlock> blocks) {
    }

    public void setDefaltDuration(long duration) {
        defaultDuration = duration;
    }

    public void setOnVideoPlayListener(AnimationPlayer.VideoPlay clock) {
        this.clock = clock;
    }
}

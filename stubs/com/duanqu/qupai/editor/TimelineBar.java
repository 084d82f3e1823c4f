// Stand-in for the video SDK's editor timeline: a view spanning the clip's duration, holding the overlays' edit bars.
package com.duanqu.qupai.editor;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TimelineBar {
    public interface InitAnimationDuration {
        void initAnimationDuration(long start, long end);
    }

    public interface SeekToNextPosition {
        void seekToNextPosition(float progress);
    }

    public interface CompletedEditBarDelay {
        void completedEditBar();
    }

    public interface GuideTimeline {
        void guideStart();

        void guideCompleted();
    }

    private final View view;
    private final long duration;
    private final List<DynamicEditBar> bars = new ArrayList<>();
    private long progress;

    public TimelineBar(View view, long duration) {
        this.view = view;
        this.duration = duration;
    }

    public View getView() {
        return view;
    }

    public int getWidth() {
        return view.getWidth();
    }

    public long getDuration() {
        return duration;
    }

    public long getProgress() {
        return progress;
    }

    /** left < 0 puts the bar at the current progress; length is in seconds. */
    public DynamicEditBar newEditbar(float left, float maxTime, float minTime, float length, boolean extend,
                                     boolean completed, InitAnimationDuration listener) {
        long start = left < 0 || getWidth() == 0 ? progress : (long) (left * duration / getWidth());
        DynamicEditBar bar = new DynamicEditBar(start, Math.min(duration, start + (long) (length * 1000)), completed);
        bars.add(bar);
        return bar;
    }

    public void removeEditbar(DynamicEditBar bar) {
        bars.remove(bar);
    }

    public void setEditbarGuide(boolean guide) {
    }

    public void setEnabled(boolean enabled, int reason) {
        view.setEnabled(enabled);
    }

    public void setProgressVisible(boolean visible) {
    }
}

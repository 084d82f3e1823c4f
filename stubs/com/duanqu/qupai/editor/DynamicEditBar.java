// Stand-in for the video SDK's overlay edit bar: the overlay's time span on the timeline.
package com.duanqu.qupai.editor;

public class DynamicEditBar {
    private final long start, end;
    private boolean completed;
    private int visibility;

    DynamicEditBar(long start, long end, boolean completed) {
        this.start = start;
        this.end = end;
        this.completed = completed;
    }

    public void setSeekListener(TimelineBar.SeekToNextPosition listener) {
    }

    public void setCompletedListener(TimelineBar.CompletedEditBarDelay listener) {
    }

    public void setGuideListwener(TimelineBar.GuideTimeline listener) {
    }

    public long getStartTime() {
        return start;
    }

    public long getEndTime() {
        return end;
    }

    public void editStart() {
        completed = false;
    }

    public void editCompleted() {
        completed = true;
    }

    public boolean isEditCompleted() {
        return completed;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}

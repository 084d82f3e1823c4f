// Stand-in for the video SDK's recorded clip list: tells its listeners of each clip recorded.
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.project.Clip;

import java.util.ArrayList;
import java.util.List;

public class ClipManager {
    public interface Listener {
        void onClipListChange(ClipManager clips, int action);
    }

    public interface OnClipChangeListener {
        void onClipChange(ClipManager clips, Clip clip);
    }

    public static final int ACTION_ADD = 1;

    private final List<Clip> clips = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<OnClipChangeListener> clipListeners = new ArrayList<>();
    private final long minDurationNano;

    public ClipManager(long minDurationNano) {
        this.minDurationNano = minDurationNano;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void addClipChangeListener(OnClipChangeListener listener) {
        clipListeners.add(listener);
    }

    /** A clip comes in whole: it changes once (finished), then the list grows. */
    public void addClip(Clip clip) {
        clips.add(clip);
        for (OnClipChangeListener listener : clipListeners) listener.onClipChange(this, clip);
        for (Listener listener : listeners) listener.onClipListChange(this, ACTION_ADD);
    }

    public List<Clip> getClips() {
        return clips;
    }

    public boolean isEmpty() {
        return clips.isEmpty();
    }

    public boolean isMinDurationReached() {
        long duration = 0;
        for (Clip clip : clips) duration += clip.getDurationNano();
        return !clips.isEmpty() && duration >= minDurationNano;
    }
}

// Stand-in for the video SDK's recorder binding: lets the page's buttons follow the session and its clips.
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.utils.Observer;

public class RecorderBinding {
    private final RecorderSession session;

    public RecorderBinding(RecorderSession session) {
        this.session = session;
    }

    public RecorderSession getSession() {
        return session;
    }

    public void addObserver(Observer observer) {
        session.addObserver(observer);
    }

    public void addListener(ClipManager.Listener listener) {
        session.getClipManager().addListener(listener);
    }

    public void addClipChangeListener(ClipManager.OnClipChangeListener listener) {
        session.getClipManager().addClipChangeListener(listener);
    }
}

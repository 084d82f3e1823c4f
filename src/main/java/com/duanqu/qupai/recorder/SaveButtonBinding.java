/*
 * Keeps a save button's enabled state in step with the recorder session, and turns clicks into a
 * save. The constructor registers the binding as the view's click listener and as both a clip-list
 * listener and an observer on the recorder binding. Either kind of notification recomputes the
 * enabled state, and a click is reported to the tracker before the session saves.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

class SaveButtonBinding implements View.OnClickListener, ClipManager.Listener, Observer {

    private final View _View;

    private final ClipManager _ClipManager;

    private final Tracker _Tracker;

    private final RecorderSession _Session;

    public SaveButtonBinding(
            View                view,
            RecorderBinding     binding,
            Tracker             tracker) {
        _View = view;
        _View.setOnClickListener(this);
        _Tracker = tracker;

        _Session = binding.getSession();
        _ClipManager = _Session.getClipManager();
        binding.addListener(this);
        binding.addObserver(this);
    }

    private void update(){
        // Enabled only when at least one clip exists, the session is unlocked and publishing has
        // completed; if any one of these fails, the button is disabled.
        _View.setEnabled(!_ClipManager.isEmpty() && !_Session.isLocked() && _Session.isPublishCompleted());
    }

    @Override
    public void onClick(View v) {
        _Tracker.onClick(v);
        _Session.save();
    }

    @Override
    public void onClipListChange(ClipManager mgr, int length) {
        update();
    }

    @Override
    public void update(Observable observable, Object data) {
        update();
    }
}

/*
 * Ties a next-step view to the recording session: the view is enabled only while the clip manager
 * reports the minimum duration reached, and a click asks the session for the next step. The
 * constructor registers for both clip callbacks, each of which re-runs update, so the enabled
 * state stays unchanged until the first callback.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.tracking.Tracker;

/**
    负责录制界面的下一步按钮
    决定下一步按钮是否可点击：达到最小录制时长
 */
class NextStepButtonBinding
        implements View.OnClickListener
        , ClipManager.Listener
        , ClipManager.OnClipChangeListener {
    private final View _View;

    private final RecorderSession _Session;

    public NextStepButtonBinding(final View view, Tracker tracker, final RecorderBinding recording) {
        this._View = view;
        this._Session = recording.getSession();
        this._Tracker = tracker;

        recording.addListener(this);
        recording.addClipChangeListener(this);

        this._View.setOnClickListener(this);
    }

    private final Tracker _Tracker;

    @Override
    public void onClick(View v) {
        // The event is tracked only when the session reports that the step started.
        final boolean started = this._Session.requestNextStep();
        if (started ) this._Tracker.track(R.id.qupai_event_record_manualnext);
    }

    public void update(final ClipManager clips) {
        this._View.setEnabled(clips.isMinDurationReached());
    }

    @Override
    public void onClipChange(final ClipManager clips, final Clip entry) {
        update(clips);
    }

    @Override
    public void onClipListChange(final ClipManager clips, final int action) {
        update(clips);
    }
}

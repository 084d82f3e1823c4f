/*
 * Turns a view into the recorder's cancel button: clicks call cancelSession on the session's
 * client, and each notification from the RecorderBinding decides again whether the button is
 * enabled.
 */
package com.duanqu.qupai.recorder;

import android.view.View;

import com.duanqu.qupai.utils.Observable;
import com.duanqu.qupai.utils.Observer;

public class CancelButtonBinding implements View.OnClickListener, Observer {

    private final View _View;

    private final RecorderSession _Session;

    public CancelButtonBinding(View view, RecorderBinding binding) {
        _View = view;
        _Session = binding.getSession();

        _View.setOnClickListener(this);
        binding.addObserver(this);
    }

    @Override
    public void onClick(View v) {
        _Session.getClient().cancelSession();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Enabled only while the session is unlocked and publishing has completed; the constructor
        // sets no initial state.
        _View.setEnabled(!_Session.isLocked() && _Session.isPublishCompleted());
    }
}

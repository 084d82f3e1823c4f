package com.cybevik.app.update;

/**
 * How a found update is offered; 0, the only kind the app asks for, is a dialog.
 */
public class UpdateOption {
    public final int type;

    public UpdateOption(int type) {
        this.type = type;
    }
}

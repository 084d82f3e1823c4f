package com.cybevik.app.update;

/**
 * Steps of an update check; each caller overrides the ones it wants.
 */
public abstract class UpdateCallback {
    public void onStart() {
    }

    public void onFinish() {
    }

    /**
     * An update was offered and the user turned it down.
     */
    public void onCancel() {
    }

    public void onNoUpdate() {
    }
}

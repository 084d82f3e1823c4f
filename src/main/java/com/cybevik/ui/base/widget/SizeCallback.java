package com.cybevik.ui.base.widget;

/**
 * get view size when onSizeChanged
 */
public interface SizeCallback {
    /**
     * Receives the width and height passed to onSizeChanged.
     */
    void onSizeChanged(int w, int h);
}

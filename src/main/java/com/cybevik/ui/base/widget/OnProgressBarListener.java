package com.cybevik.ui.base.widget;

/**
 * Told by NumberProgressBar whenever its progress changes: a(progress, max).
 */
public interface OnProgressBarListener {
	void a(int progress, int max);
}

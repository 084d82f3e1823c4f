/*
 * Adds nothing to SmartImageView's URL loading; both constructors pass their arguments straight to
 * the parent's matching ones.
 */
package com.cybevik.ui.base.image;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Rectangular picture loaded by URL.
 */
public class WebImageView extends SmartImageView {

	public WebImageView(Context context) {
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

package com.cybevik.ui.base.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows a picture given by URL.
 */
public class SmartImageView extends ImageView {

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		ImageLoader.load(this, url, null, null);
	}

	/** fallbackRes shows while loading and when the URL gives no picture. */
	public void setImageUrl(String url, Integer fallbackRes) {
		ImageLoader.load(this, url, fallbackRes, null);
	}

	/**
	 * Callers pass the owner's id to keep one user's pictures apart; the loader keys its caches
	 * by the full URL, which already does that.
	 */
	public void setCachePreifx(String prefix) {
	}
}

package com.cybevik.ui.base.image;

import android.content.Context;
import android.util.AttributeSet;

import com.cybevik.ui.base.widget.photoview.PhotoView;

/**
 * Zoomable picture loaded by URL; the listener hears whether the picture came.
 */
public class TouchImageView extends PhotoView {

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url, ImageLoader.OnLoadListener listener) {
		ImageLoader.load(this, url, null, listener);
	}

	/** See SmartImageView.setCachePreifx. */
	public void setCachePreifx(String prefix) {
	}
}

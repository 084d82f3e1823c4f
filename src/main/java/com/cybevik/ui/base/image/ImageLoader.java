package com.cybevik.ui.base.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.cybevik.util.ImageUtils2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows a picture by URL in an image view through the app's Universal Image Loader, cached in
 * memory and on disk.
 */
public class ImageLoader {

	/** Gets the loaded bitmap, or null when the picture could not be had. */
	public interface OnLoadListener {
		void onLoad(Bitmap bitmap);
	}

	/**
	 * fallbackRes, when given, shows while loading, for an empty URL and after a failure.
	 */
	public static void load(ImageView view, String url, Integer fallbackRes, final OnLoadListener listener) {
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true);
		if (fallbackRes != null) {
			options.showImageOnLoading(fallbackRes).showImageForEmptyUri(fallbackRes).showImageOnFail(fallbackRes);
		}
		ImageUtils2.initImageLoader(view.getContext()).displayImage(url, view, options.build(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
						if (listener != null) {
							listener.onLoad(bitmap);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View v, FailReason reason) {
						if (listener != null) {
							listener.onLoad(null);
						}
					}
				});
	}
}

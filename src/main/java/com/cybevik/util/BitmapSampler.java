/*
 * Decodes a drawable in two passes: the first reads only its size, the second decodes the pixels
 * at the chosen sample size.
 */
package com.cybevik.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable at the smallest power-of-two reduction that still covers the wanted size.
 */
public class BitmapSampler {

	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		// Example: a 1600×1200 source asked for 400×300 doubles to 2 (800×600), then to 4
		// (400×300), then stops. A zero or negative wanted size keeps the sample at 1, which is
		// full size.
		while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (sample * 2) >= reqWidth
				&& options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}

/*
 * Reads the display metrics from a context's resources to give the screen size in pixels and to
 * convert dp to pixels.
 */
package com.cybevik.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

	public static int getScreenWidth(Context context) {
		return metrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return metrics(context).heightPixels;
	}

	/** Rounds to the nearest pixel: 40 dp at density 1.5 gives 60. */
	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the cast rounds instead of truncating.
		return (int) (dp * metrics(context).density + 0.5f);
	}

	private static DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}

/*
 * Schedules a Runnable for a view's next animation frame on API 16 and up, and after a 16 ms delay
 * below that.
 */
package com.cybevik.ui.base.widget.photoview;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class PostCompat {

	public static void post(final View view, final Runnable runnable) {
		if (Build.VERSION.SDK_INT >= 16) {
			ViewCompat.postOnAnimation(view, runnable);
		} else {
			view.postDelayed(runnable, 16);
		}
	}
}

/*
 * Image view for a single heart whose look is set from a drawable resource id. The heart and
 * border bitmaps, paint and canvas are static and so shared by every instance.
 */
package com.cybevik.ui.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cybevik.R;

public class HeartView extends ImageView {

	private int heartRes = R.drawable.heart;
	private int borderRes = R.drawable.heart_border;

	private static Bitmap heartBitmap;
	private static Bitmap borderBitmap;
    private static final Paint paint = new Paint(3);
    private static final Canvas canvas = new Canvas();
	
	public HeartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HeartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HeartView(Context context) {
		super(context);
	}
	
	public void setColor(int colorRes) {
		setImageResource(colorRes);
	}
	
	public void setColorAndDrawables(int colorRes, int _heartRes, int _borderRes) {
		// The ids are compared with this instance's own, but the cached bitmaps are shared, so a
		// change here drops them for all heart views.
		if (_heartRes != heartRes) {
			heartBitmap = null;
		}
		
		if (_borderRes != borderRes) {
			borderBitmap = null;
		}
		heartRes = _heartRes;
		borderRes = _borderRes;
		setColor(colorRes);
	}
}

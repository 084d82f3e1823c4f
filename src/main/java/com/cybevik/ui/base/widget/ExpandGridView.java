package com.cybevik.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandGridView extends GridView {

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ExpandGridView(Context context) {
		super(context);
	}

	/**
	 * Integer.MAX_VALUE >> 2 is the largest size that fits in a measure spec's 30-bit size field,
	 * so the grid reports its full height and never scrolls inside a parent.
	 */
	@Override 

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 

		// measure with the largest possible height so every row is shown
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST)); 

	}
}

/*
 * Grid view that measures to the full height of all its rows, for use inside a scrolling parent.
 * The size is Integer.MAX_VALUE shifted right by two because a measure spec keeps its mode in the
 * top two bits.
 */
package com.cybevik.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NonScrollGridView extends GridView {

	public NonScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NonScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonScrollGridView(Context context) {
		super(context);
	}
	
	@Override 

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 

	// measure with the largest possible height so every row is shown
	int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

	super.onMeasure(widthMeasureSpec, expandSpec);

	} 
}

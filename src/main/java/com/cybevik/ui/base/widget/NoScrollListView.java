package com.cybevik.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListView extends ListView {

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override 
	
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
	
	// measure with the largest possible height so every item is shown
	int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	
	// Integer.MAX_VALUE >> 2 is the largest size a measure spec holds, so all rows are measured
	// for nesting in a scroll view.
	super.onMeasure(widthMeasureSpec, expandSpec);
	
	} 
}

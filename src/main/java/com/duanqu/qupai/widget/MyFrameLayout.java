/*
 * Frame layout that measures its children at a fixed size, taken from mWidth and mHeight and set
 * through setmWidth and setmHeight, while it measures itself from the parent's specs as usual.
 */
package com.duanqu.qupai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MyFrameLayout extends FrameLayout {

    /**
     * Both sizes start at 0, so until the setters run the children are measured at zero size. The
     * setters do not request a layout, so a new size takes effect at the next measure pass.
     */
    private int mWidth;
    private int mHeight;

    public MyFrameLayout(Context context) {
        super(context);
    }

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getmHeight() {
        return mHeight;
    }

    public int getmWidth() {
        return mWidth;
    }

    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public void setmWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("EDIT", "MY Measure width : " + MeasureSpec.getSize(widthMeasureSpec) + " MY Measure height : " + MeasureSpec.getSize(heightMeasureSpec));
        int childWidthSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        // super.onMeasure runs first and sets this layout's own measured size; measureChildren
        // then overwrites the child sizes it computed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // children are measured with the exact size set through setmWidth/setmHeight
        measureChildren(childWidthSpec, childHeightSpec);
    }
}

/*
 * Hosts floating heart animations: each emitHeart call builds a fresh animator from the layout's
 * styled attributes and the given point, then hands it a new HeartView to add to this layout. The
 * attribute set and style from construction are kept so they can be read again on every emit.
 */
package com.cybevik.ui.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cybevik.R;

import java.util.Random;

public class HeartLayout extends RelativeLayout{

    private HeartAnimator animator;
    private AttributeSet attrs = null;
    
    private int defStyle = 0;
    
    public HeartLayout(Context context) {
        super(context);
    }
    
    public HeartLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.attrs = attrs;
    }
    
    public HeartLayout(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	this.attrs = attrs;
    	this.defStyle  = defStyle;
    }
    
    private void initAnimator(AttributeSet attrs, int defStyle, float Xpos, float bottomY) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HeartLayout, defStyle, 0);
        // Random offset in the range -100 to 99, so for x = 300 the extra x value passed to the
        // config lies between 200 and 399.
        int xRand = new Random().nextInt(200) - 100;
        animator = new BezierHeartAnimator(HeartAnimator.HeartConfig.fromTypedArray(a, Xpos, bottomY, (int)Xpos + xRand));
        a.recycle();
    }

    public void emitHeart(int colorRes, float x, float y) {
    	initAnimator(attrs, defStyle, x, y);
        HeartView heartView = new HeartView(getContext());
        heartView.setColor(colorRes);
        animator.addHeart(heartView, HeartLayout.this);
    }
    
    /**
     * Cancels each child's animation, then removes every child from the layout.
     */
    public void clearAnimation() {
        for(int i=0; i<getChildCount(); i++){
            View heart = getChildAt(i);
            heart.clearAnimation();
        }
        this.removeAllViews();
    }
    
    public HeartAnimator getAnimator() {
        return animator;
    }

    public void setAnimator(HeartAnimator animator) {
        clearAnimation();
        this.animator = animator;
    }

}

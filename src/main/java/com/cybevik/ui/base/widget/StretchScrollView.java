/*
 * A ScrollView whose only child can be dragged past the top or bottom edge with resistance, and
 * which springs back when the finger lifts. onTouchEvent passes each event to handleTouch. While
 * this view sits at an edge, handleTouch scrolls the child's own content by 40% of the finger
 * movement. On release, a Handler steps the child's offset back toward zero every 20 ms.
 * onInterceptTouchEvent records the press position so that the first move has a baseline.
 */
package com.cybevik.ui.base.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 拉伸ScrollView
 */
public class StretchScrollView extends ScrollView {
    private View scrollChild;
    private float lastTouchY;
    private boolean releasing = false;
    private int scrollOffset = 0;
    private int scrollStep = 0;

    /**
     * Created without a Looper, so it runs on the thread that constructs the view.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Stepping stops once the offset reaches 0, or when a new drag clears releasing.
                if (scrollOffset != 0 && releasing) {
                    // Example: offset 95 gives step 9, so the offset runs 95, 86, … 5; the next
                    // value, −4, crosses zero and is clamped to 0.
                    scrollOffset -= scrollStep;
                    // 回弹越过原点时归零
                    if ((scrollStep < 0 && scrollOffset > 0) || (scrollStep > 0 && scrollOffset < 0)) {
                        scrollOffset = 0;
                    }
                    // Scrolls the child's drawn content; this ScrollView's own scroll position is
                    // unchanged.
                    scrollChild.scrollTo(0, scrollOffset);
                    sendEmptyMessageDelayed(1, 20);
                }
            }
        }
    };


    public StretchScrollView(Context context) {
        super(context);
        init();
    }

    public StretchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StretchScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private void handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float curTouchY = ev.getY();
                // deltaY is positive when the finger moves up.
                int deltaY = (int) (lastTouchY - curTouchY);
                lastTouchY = curTouchY;
                if (isAtEdge()) {
                    int scrollY = scrollChild.getScrollY();
                    // Stretching is only allowed while the offset is between −400 and 400; one
                    // large move can still step past that bound.
                    if (scrollY < 400 && scrollY > -400) {
                        // Example: a 10 px finger move shifts the content by 4 px.
                        scrollChild.scrollBy(0, (int) (deltaY * 0.4f));
                        releasing = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                this.scrollOffset = scrollChild.getScrollY();
                if (this.scrollOffset != 0) {
                    releasing = true;
                    // One tenth of the offset, so the return takes about ten ticks of 20 ms each.
                    this.scrollStep = (int) (this.scrollOffset / 10f);
                    if (this.scrollStep == 0) {
                        // 偏移不足10像素时每次至少回退1像素
                        this.scrollStep = this.scrollOffset > 0 ? 1 : -1;
                    }
                    scrollHandler.sendEmptyMessage(1);
                }
                break;
        }
    }


    private boolean isAtEdge() {
        int innerHeight = scrollChild.getMeasuredHeight();
        int scrollViewHeight = getHeight();
        int outerHeight = innerHeight - scrollViewHeight;

        int scrollY = getScrollY();
        // outerHeight is the scroll range. If the child is shorter than this view, that range is
        // negative and only scrollY 0 counts as an edge.
        if (scrollY == 0 || scrollY == outerHeight) {
            return true;
        }

        return false;
    }

    @Override
    protected void onFinishInflate() {
        // The child is only picked up when the view is inflated; without it, onTouchEvent skips
        // stretching and behaves as a plain ScrollView.
        if (getChildCount() > 0) {
            scrollChild = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.lastTouchY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollChild != null) {
            handleTouch(ev);
        }

        return super.onTouchEvent(ev);
    }
}

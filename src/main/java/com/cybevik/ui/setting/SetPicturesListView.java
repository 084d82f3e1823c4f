/*
 * A ListView that decides which drags it takes over: it sums horizontal and vertical finger travel
 * since the last down event, and once horizontal travel leads it stops intercepting so child views
 * receive the gesture. Other moves go through the normal ListView check. Header, footer and shadow
 * views are reached through fields and touched only when those fields are non-null. A scroll
 * listener set on it is kept in a field instead of being installed on the list.
 */
package com.cybevik.ui.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class SetPicturesListView extends ListView {

	/**
	 * Declares no methods; setOnLoadMoreListener only stores an instance of it.
	 */
	public static interface OnLoadMoreListener {

	}

	// Quintic ease-out curve
	private static final Interpolator quintOutInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(final float input) {
			// With f = input - 1 the result is 1 + f^5, which maps 0 to 0 and 1 to 1; at 0.5, f =
			// -0.5 and the result is 1 - 0.03125 = 0.96875, so most of the motion happens early.
			final float f = input - 1.0F;
			return 1.0F + f * (f * (f * (f * f)));
		}
	};

	private FrameLayout headerContainer;
	private int headerHeight;
	private ImageView headerView;

	int activePointerId = -1;
	float initialX = -1;
	float initialY = -1;
	float downY = -1;

	private boolean loadMoreEnabled = true;
	private boolean loading = false;

	// The listener set through setOnScrollListener
	private AbsListView.OnScrollListener scrollListener;

	private Context context;

	private int loadMoreThreshold = 100;

	private OnLoadMoreListener onLoadMoreListener;

	private RelativeLayout footerView;
	private ImageView shadowView;

	public SetPicturesListView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public SetPicturesListView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SetPicturesListView(final Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Works only when the view already has margin-aware layout params; any other params, or none,
	 * leave the view unchanged. requestLayout makes the new margins take effect.
	 */
	public static void setMargins(final View view, final int left, final int top, final int right,
			final int bottom) {
		if ((view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
			((ViewGroup.MarginLayoutParams) view.getLayoutParams())
					.setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	private float lastX;
	private float lastY;
    /**
     * Running sums of absolute movement on each axis, reset on every ACTION_DOWN; lastX and lastY
     * hold the previous sample.
     */
    private float totalDeltaX;
    private float totalDeltaY;

	public void checkFooter() {
		if (this.footerView == null);
	}

	/**
	 * Goes to the parent directly because this class's setOnScrollListener only stores its
	 * argument, so this is how the list's own listener gets cleared.
	 */
	public void clearScrollListener() {
		super.setOnScrollListener(null);
	}

	/**
	 * Hide the shown footer view
	 */
	public void hideFooter() {
		loading = false;
		if (this.footerView != null)
			this.footerView.setVisibility(View.GONE);
	}

	public ImageView getHeaderView() {
		return this.headerView;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
            totalDeltaX = totalDeltaY = 0;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float x = event.getX();
			final float y = event.getY();
			// Travel is summed rather than measured from the start point, so back-and-forth motion
			// still counts: moves of (5, 2) then (3, 4) give totals 8 and 6, and the check below
			// returns false.
			totalDeltaX += Math.abs(x - lastX);
			totalDeltaY += Math.abs(y - lastY);
			lastX = x;
			lastY = y;
			// Mostly horizontal drags are left to the children
			if (totalDeltaX > totalDeltaY)
                return false;
            break;
            default:break;
		}

		// Down events, moves where vertical travel is at least the horizontal, and all other
		// actions use the ListView's own interception logic.
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onLayout(final boolean changed, final int left,
                            final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * Does nothing until headerContainer has been set, and headerHeight changes only when the
	 * resize is applied.
	 */
	public void setHeaderViewSize(final int width, final int height) {
		if (this.headerContainer == null)
			return;
		ViewGroup.LayoutParams layoutParams = this.headerContainer.getLayoutParams();
		if (layoutParams == null)
			layoutParams = new AbsListView.LayoutParams(width, height);
		layoutParams.width = width;
		layoutParams.height = height;
		this.headerContainer.setLayoutParams(layoutParams);
		this.headerHeight = height;
	}

	/**
	 * Register the load-more listener.
	 *
	 * @param listener
	 *            The listener to store
	 */
	public void setOnLoadMoreListener(final OnLoadMoreListener listener) {
		this.onLoadMoreListener = listener;
	}

	/**
	 * Store the given scroll listener; it is not passed on to the list.
	 *
	 * @param listener
	 *            The scroll listener.
	 */
	@Override
	public void setOnScrollListener(final OnScrollListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * Ignored while shadowView is null.
	 */
	public void setShadow(final int resType) {
		if (this.shadowView != null)
			this.shadowView.setBackgroundResource(resType);
	}
}

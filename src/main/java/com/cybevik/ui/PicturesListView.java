/*
 * A ListView with a stretchable header: dragging down at the top enlarges a header frame, and
 * releasing it animates the frame back to its resting height. The frame sits inside the
 * profile-head layout, which is added as a list header. onTouchEvent grows the frame while a pull
 * is in progress, and BounceRunnable shrinks it frame by frame through post(). onScroll shifts the
 * header image by 65% of how far the frame has scrolled off, for a parallax effect. The view is
 * its own scroll listener and forwards events to an outside listener; it also uses them to show a
 * footer and call a load-more listener near the list's end.
 */
package com.cybevik.ui;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybevik.R;

public class PicturesListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Animates the header frame from its stretched height back to headerHeight; start captures the
	 * starting ratio and posts the runnable, and each run either posts itself again or marks
	 * itself finished.
	 */
	class BounceRunnable implements Runnable {

		long duration;
		/**
		 * Starts true, so onTouchEvent only stops an animation that is actually running.
		 */
		boolean finished = true;
		float startRatio;
		long startTime;

		public void stop() {
			this.finished = true;
		}

		public void start(long duration) {
			// Uses thread CPU time; run reads the same clock, so the elapsed fraction stays
			// consistent.
			this.startTime = SystemClock.currentThreadTimeMillis();
			this.duration = duration;
			// Ratio of the frame's bottom edge to its resting height; for example a bottom of 530
			// with headerHeight 265 gives 2.0, and run does nothing when the ratio is at most 1.
			this.startRatio = ((float) headerContainer.getBottom())
					/ ((float) headerHeight);
			this.finished = false;
			PicturesListView.this.post(this);
		}

		public void run() {
			if (!this.finished && ((double) this.startRatio) > 1.0d) {
				// Eases from startRatio toward 1 by passing the elapsed fraction through the curve
				// and scaling the excess; with startRatio 2.0 and half the duration gone the curve
				// gives 1 - 0.5^5 = 0.969, so the ratio is about 1.03.
				float currentRatio = this.startRatio
						- (PicturesListView.easeOutQuartInterpolator
								.getInterpolation(((float) SystemClock.currentThreadTimeMillis() - this.startTime)
										/ this.duration) * (this.startRatio - 1.0f));
				ViewGroup.LayoutParams layoutParams = headerContainer.getLayoutParams();
				// Reposts itself while the ratio is above 1; at or below 1 it only marks itself
				// finished.
				if (currentRatio > 1.0f) {
					layoutParams.height = headerHeight;
					layoutParams.height = (int) (headerHeight * currentRatio);
					headerContainer.setLayoutParams(layoutParams);
					PicturesListView.this.post(this);
					return;
				}
				this.finished = true;
			}
		}
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * f(t) = (t - 1)^5 + 1 maps 0 to 0 and 1 to 1, moving fast at first and flattening toward the
	 * end.
	 */
	private static final Interpolator easeOutQuartInterpolator = new Interpolator() {

		public float getInterpolation(float input) {
			input -= 1.0f;
			return input * (input * input * input * input) + 1.0f;
		}
	};
	/**
	 * Id of the pointer whose movement drives the pull; -1 means none, as set by resetTouch.
	 */
	int activePointerId = -1;
	private BounceRunnable bounceTask;
	private View profileHead;
	private Context context;

	private FrameLayout headerContainer;
	private int headerHeight;
	private ImageView headerImage;
	private boolean headerVisible = true;
	private LayoutInflater inflater;
	private boolean loadingMore = false;
	private boolean loadMoreEnabled = false;
	private float lastX;
	private float lastY;
	private OnLoadMoreListener loadMoreListener;
	/**
	 * maxPullRatio caps the stretch at screenHeight / headerHeight, and pullRatio is the current
	 * frame-to-resting height ratio during a drag; both are -1 outside a touch.
	 */
	float maxPullRatio = -1.0f;
	float pullRatio = -1.0f;
	private RelativeLayout footerView;
	private ProgressBar footerProgress;
	private int screenHeight;
	private OnScrollListener scrollListener;
	private int scrollState;
	private int firstVisibleItem = 100;
	private ImageView shadowView;
	private float totalDeltaX;
	private float totalDeltaY;
	/**
	 * Y of the last processed move of the active pointer; -1 tells the move handler to take the
	 * current position as its starting point.
	 */
	float lastTouchY = -1.0f;

	public PicturesListView(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	public PicturesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public PicturesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView(context);
	}

	/**
	 * Needs an Activity context for the window manager cast. It sizes the header frame to the
	 * screen width and 265 dp, then stacks the header image and a bottom-aligned shadow image
	 * inside it.
	 */
	private void initView(Context context) {
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		profileHead = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.activity_profile_head, null);
		addHeaderView(profileHead);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		this.screenHeight = dm.heightPixels;
		this.headerContainer = ((FrameLayout) findViewById(R.id.icon_background_framelaout));
		this.headerImage = new ImageView(context);
		setHeaderViewSize(dm.widthPixels, dpToPx(context, 265));
		shadowView = new ImageView(context);
		FrameLayout.LayoutParams shadowLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		shadowLp.gravity = Gravity.BOTTOM;
		shadowView.setLayoutParams(shadowLp);
		this.headerContainer.addView(this.headerImage);
		this.headerContainer.addView(shadowView);
		this.bounceTask = new BounceRunnable();
		// The overridden setOnScrollListener below only stores an outside listener, so this view
		// keeps receiving scroll events and runs the parallax before forwarding them.
		super.setOnScrollListener(this);
		this.setOnLoadMoreListener(loadMoreListener);
	}

	/**
	 * Called on ACTION_POINTER_DOWN. If the pointer in the action bits is the active one and is
	 * not at index 0, tracking switches to pointer 0 and its Y.
	 */
	private void updateActivePointer(MotionEvent mEv) {
		int pointIndex = (mEv.getAction() & MotionEvent.INVALID_POINTER_ID) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (mEv.getPointerId(pointIndex) == activePointerId) {
			if (pointIndex != 0) {
				lastTouchY = mEv.getY(0);
				activePointerId = mEv.getPointerId(0);
			}
		}
	}

	/**
	 * Starts the 200 ms bounce only when the frame's bottom is at least its resting height; a
	 * header scrolled partly off screen is left alone.
	 */
	private void onTouchRelease() {
		if (headerContainer.getBottom() >= headerHeight) {
			bounceTask.start(200);
		}
	}

	/**
	 * Runs before onTouchRelease on ACTION_UP; the bounce reads only the frame's bottom, so
	 * clearing the ratios here does not affect it.
	 */
	private void resetTouch() {
		activePointerId = -1;
		lastTouchY = -1;
		maxPullRatio = -1;
		pullRatio = -1;
	}

	/**
	 * Does nothing unless the view's layout params support margins; otherwise it requests a layout
	 * so the new margins take effect.
	 */
	public static void setMargins(View view, int left, int top, int right,
			int bottom) {
		if (view.getLayoutParams() instanceof MarginLayoutParams) {
			MarginLayoutParams lp = (MarginLayoutParams) view
					.getLayoutParams();
			lp.setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	public int dpToPx(Context context, float dp) {
		float sd = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 265 dp at density 1.5 is 397.5, plus 0.5 gives 398.
		return (int) (dp * sd + 0.5f);
	}

	/**
	 * Inflates and adds the footer only on the first call, so repeated calls don't stack footers;
	 * onScroll touches footerView whenever load-more is on, and this guarantees it exists.
	 */
	public void enableLoadMore() {
		if (this.footerView == null) {
			this.footerView = (RelativeLayout) this.inflater.inflate(
					R.layout.view_load_more_footer, this, false);
			this.footerProgress = (ProgressBar) this.footerView
					.findViewById(R.id.load_more_progressBar);
			addFooterView(this.footerView);
		}
		this.loadMoreEnabled = true;
		super.setOnScrollListener(this);
	}

	/** Stops load-more only; the header parallax and the outside scroll listener keep running. */
	public void disableLoadMore() {
		this.loadMoreEnabled = false;
	}

	/**
	 * Calls the listener without touching loadingMore or the footer; onScroll sets those before
	 * calling it.
	 */
	public void triggerLoadMore() {
		if (this.loadMoreListener != null) {
			this.loadMoreListener.onLoadMore();
		}
	}

	/**
	 * Until this is called, loadingMore stays true and onScroll won't request another page.
	 */
	public void finishLoadMore() {
		this.loadingMore = false;
		if (this.footerView != null) {
			this.footerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the image placed inside the header frame; getHeaderView2 returns the inflated
	 * profile head instead.
	 */
	public ImageView getHeaderView() {
		return this.headerImage;
	}

	public View getHeaderView2() {
		return profileHead;
	}

	/**
	 * Sums horizontal and vertical travel since the down event. While horizontal travel is larger,
	 * for example 30 px sideways against 10 px down, the list declines to intercept, so children
	 * can take sideways gestures.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			totalDeltaY = 0.0f;
			totalDeltaX = 0.0f;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float curX = ev.getX();
			float curY = ev.getY();
			totalDeltaX += Math.abs(curX - this.lastX);
			totalDeltaY += Math.abs(curY - this.lastY);
			this.lastX = curX;
			this.lastY = curY;
			if (totalDeltaX > totalDeltaY) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Fallback only: setHeaderViewSize normally sets headerHeight during construction, and the
		// measured height is taken only while it is still 0.
		if (this.headerHeight == 0) {
			this.headerHeight = this.headerContainer.getHeight();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// Pixels of the frame's height scrolled above the list top; 100 px off scrolls the image
		// content to -65, so the image lags behind the frame.
		float addProgress = (float) (this.headerHeight - this.headerContainer
				.getBottom());
		float headProgress = (float) Math.abs(this.headerImage.getScrollY());
		float aboveProgress = (float) Math.abs(this.profileHead.getScrollY());
		// Only a partly hidden frame gets the offset; an unscrolled, stretched or fully hidden
		// frame resets the image offset to 0.
		if (addProgress > 0.0f && addProgress < ((float) this.headerHeight)) {
			this.headerImage.scrollTo(0,
					-((int) (((double) addProgress) * 0.65d)));
		} else if (this.headerImage.getScrollY() != 0) {
			this.headerImage.scrollTo(0, 0);
		}
		if (this.scrollListener != null) {
			this.scrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
		if (this.loadMoreListener != null && this.loadMoreEnabled) {
			// When the first visible position equals the item count, the footer is hidden and no
			// load is started.
			if (firstVisibleItem == totalItemCount) {
				this.footerView.setVisibility(View.GONE);
				return;
			}
			// The end is reached when the last visible row hits the item count; a load starts only
			// when none is pending and the list is not idle (scrollState 0).
			boolean timeReady = firstVisibleItem + visibleItemCount >= totalItemCount;
			if (!this.loadingMore && timeReady && this.scrollState != 0) {
				this.footerView.setVisibility(View.VISIBLE);
				this.loadingMore = true;
				triggerLoadMore();
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// State 0 is SCROLL_STATE_IDLE, so rows are redrawn once scrolling stops; the stored state
		// gates load-more in onScroll.
		if (scrollState == 0) {
			view.invalidateViews();
		}
		this.scrollState = scrollState;
		if (this.scrollListener != null) {
			this.scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public boolean onTouchEvent(MotionEvent mEv) {
		// Pulling is allowed only while the profile head's top is less than 100 px above the list
		// top.
		if (profileHead.getTop() > -100) {
			headerVisible = true;
		} else {
			headerVisible = false;
		}
		switch (mEv.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_OUTSIDE:
			if (!this.bounceTask.finished) {
				this.bounceTask.stop();
			}
			lastTouchY = mEv.getY();
			this.activePointerId = mEv.getPointerId(0);
			// For example, screenHeight 1920 and headerHeight 530 cap the ratio at about 3.62.
			this.maxPullRatio = (float) this.screenHeight / this.headerHeight;
			this.pullRatio = (float) this.headerContainer.getBottom() / this.headerHeight;
			break;
		case MotionEvent.ACTION_UP:
			resetTouch();
			onTouchRelease();
			break;
		case MotionEvent.ACTION_MOVE:
			int pointerIndex = mEv
					.findPointerIndex(this.activePointerId);
			// Forcing -1 skips all pull handling, so the list just scrolls.
			if (!headerVisible) {
				pointerIndex = -1;
			}
			if (pointerIndex != -1) {
				if (lastTouchY == -1) {
					lastTouchY = mEv.getY(pointerIndex);
				}
				// Only a frame at or above its resting height is stretched; otherwise the list
				// scrolls while lastTouchY keeps tracking.
				if (this.headerContainer.getBottom() >= this.headerHeight) {
					ViewGroup.LayoutParams lp = this.headerContainer.getLayoutParams();
					// Applies half the finger travel. With bottom 530, headerHeight 530, pullRatio
					// 1 and a 100 px move, (630/530 - 1)/2 + 1 gives about 1.094.
					float newPullRatio = ((float) (((mEv.getY(pointerIndex) - lastTouchY) + ((float) this.headerContainer
							.getBottom())) / ((float) this.headerHeight))
							- this.pullRatio)
							/ 2.0f + this.pullRatio;
					// Pushing up while not stretched restores the resting height and passes the
					// event to the list so it scrolls instead.
					if (((double) this.pullRatio) <= 1.0d
							&& newPullRatio < this.pullRatio) {
						lp.height = this.headerHeight;
						this.headerContainer.setLayoutParams(lp);
						return super.onTouchEvent(mEv);
					}
					// Clamped to the range 1 to maxPullRatio, so dragging never shrinks the frame
					// below its resting height.
					this.pullRatio = Math.min(Math.max(newPullRatio, 1.0f),
							this.maxPullRatio);
					lp.height = (int) (((float) this.headerHeight) * this.pullRatio);
					// Heights that reach the screen height are not applied.
					if (lp.height < this.screenHeight) {
						this.headerContainer.setLayoutParams(lp);
					}
					lastTouchY = mEv.getY(pointerIndex);
					// Consumes the move so the list does not scroll while the header stretches.
					return true;
				}
				lastTouchY = mEv.getY(pointerIndex);
				break;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pointerIndex = mEv.getActionIndex();
			lastTouchY = mEv.getY(pointerIndex);
			this.activePointerId = mEv.getPointerId(pointerIndex);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			updateActivePointer(mEv);
			// If the active pointer is absent, its index is -1; catching IllegalArgumentException
			// from getY still lets the event reach super.onTouchEvent.
			try {
				lastTouchY = mEv.getY(mEv
						.findPointerIndex(this.activePointerId));
			} catch (IllegalArgumentException e) {
				break;
			}
			break;
		}
		return super.onTouchEvent(mEv);
	}

	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * Creates list-item params when the frame has none. headerHeight is the denominator of every
	 * pull and bounce ratio.
	 */
	public void setHeaderViewSize(int width, int height) {
		ViewGroup.LayoutParams layoutParams = this.headerContainer.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new AbsListView.LayoutParams(width, height);
		}
		layoutParams.width = width;
		layoutParams.height = height;
		this.headerContainer.setLayoutParams(layoutParams);
		this.headerHeight = height;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	/**
	 * Stores the listener instead of replacing this view's own scroll handling; onScroll and
	 * onScrollStateChanged forward to it.
	 */
	public void setOnScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Sets the background of the bottom-aligned shadow image in the header frame.
	 */
	public void setShadow(int res) {
		shadowView.setBackgroundResource(res);
	}
}

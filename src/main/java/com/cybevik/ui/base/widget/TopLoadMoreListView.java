/*
 * A ListView that asks its listener for older items when the user reaches the top. A progress
 * header is added above the rows. loadMore runs when the user drags down while that header is
 * fully in view, or when a fling reaches the first position. loadMore records the first visible
 * position, its top offset and the item count, shows the progress bar, sets loading and notifies
 * the OnLoadMoreListener. The caller must call finishLoading to hide the bar and allow the next
 * load.
 */
package com.cybevik.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybevik.R;

public class TopLoadMoreListView extends ListView implements AbsListView.OnScrollListener {
	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	protected LayoutInflater inflater;
	private RelativeLayout footerView;
	private ProgressBar progressBar;

	private OnScrollListener scrollListener;
	private OnLoadMoreListener loadMoreListener;

	/**
	 * The latest state from onScrollStateChanged; onScroll only loads while this is a fling.
	 */
	protected int scrollState;
	private int totalCount;

	private int firstVisiblePosition;
	private int firstVisibleTop;
	private int touchStartY;
	private boolean pullEnabled;

	private boolean loading = false;

	public TopLoadMoreListView(Context context) {
		super(context);
		pullEnabled = true;
		initView(context);
	}

	public TopLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullEnabled = true;
		initView(context);
	}

	public TopLoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pullEnabled = true;
		initView(context);
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A parent spec of 0 is UNSPECIFIED, so a MATCH_PARENT width measures unconstrained, while
		// a positive width is used exactly.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive height is forced exactly; otherwise the header measures at its natural
		// height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		child.measure(childWidthSpec, childHeightSpec);
	}

	private void dispatchLoadMore() {
		Log.d("PullToLoadListView", "onLoad");
		totalCount = getCount();
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	public void loadMore() {
		firstVisiblePosition = getFirstVisiblePosition();
		View v = getChildAt(0);
		// The top offset of the first child, or 0 when no rows are laid out.
		firstVisibleTop = (v == null) ? 0 : v.getTop();
		totalCount = getCount();

		progressBar.setVisibility(VISIBLE);
		loading = true;

		dispatchLoadMore();
	}

	public void finishLoading() {
		loading = false;
		progressBar.setVisibility(GONE);
	}

	protected void initView(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = (RelativeLayout) inflater.inflate(R.layout.load_more_loading, this, false);
		progressBar = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);

		// This must go to super, because the overridden setOnScrollListener only stores an outside
		// listener. That listener is then forwarded from onScroll and onScrollStateChanged.
		super.setOnScrollListener(this);

		// As a header, the progress view sits at position 0 and scrolls with the rows.
		addHeaderView(footerView);
		measureView(footerView);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (pullEnabled) {
			// getTop() >= 0 means the header is not scrolled above the list's top, and !loading
			// stops repeated triggers while a load is still pending.
			if (firstVisibleItem == 0 && !loading && (footerView.getTop() >= 0) && scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				loadMore();
			}
		}

		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;

		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pullEnabled) {
			int action = event.getAction();
			int y = (int) event.getY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchStartY = y;
				break;
			case MotionEvent.ACTION_UP:
				// Restores the scrollbar on release in case it was turned off.
				if (!isVerticalScrollBarEnabled()) {
					setVerticalScrollBarEnabled(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Any downward movement from the press point, even 1 px, triggers a load while the
				// header is fully visible.
				if (getFirstVisiblePosition() == 0 && !loading && (footerView.getTop() >= 0) 
						&& y - touchStartY > 0) {
					loadMore();
				}
				break;
			default:
				break;
			}
		}

		return super.onTouchEvent(event);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMore) {
		loadMoreListener = onLoadMore;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// Passing null only stops the forwarding; the list's own load trigger keeps working.
		scrollListener = listener;
	}

	/**
	 * Disables both the touch trigger and the fling trigger; loadMore can still be called
	 * directly.
	 */
	public void setPullEnabled(boolean pullEnabled) {
		this.pullEnabled = pullEnabled;
	}
}

/*
 * List view that shows a footer with a progress bar and asks a listener for more rows when the
 * user scrolls to the end. It registers itself as its own scroll listener through the superclass,
 * while the public setOnScrollListener only stores a caller's listener, which receives every
 * forwarded scroll event. The loading flag blocks repeat requests until finishLoading clears it
 * and hides the footer.
 */
package com.cybevik.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybevik.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
	
	private AbsListView.OnScrollListener scrollListener;
	private LayoutInflater inflater;
	private RelativeLayout footerView;
	private ProgressBar progressBar;
	private OnLoadMoreListener loadMoreListener;
	private boolean loading = false;
	private int scrollState;

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initInflater(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInflater(context);
	}

	public LoadMoreListView(Context context) {
		super(context);
		initInflater(context);
	}

	private void initInflater(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The footer is inflated and added only once; inflating with this list as parent but not
	 * attached gives it the right layout params.
	 */
	public void enableLoadMore() {
		if(footerView == null){
			footerView = (RelativeLayout) inflater.inflate(R.layout.view_load_more_footer, this, false);
			progressBar = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);		
			addFooterView(footerView);
		}
		super.setOnScrollListener(this);
	}
	
	public void disableLoadMore(){
		if(footerView != null){
			removeFooterView(footerView);
			footerView = null;
		}
		super.setOnScrollListener(null);
	}
	
	public void notifyLoadMore() {
		Log.d("LoadMoreListView", "onLoadMore");
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	public void finishLoading() {
		loading = false;
		if (footerView != null) {
			footerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		// The footer is touched here only after enableLoadMore, since only that registers this
		// scroll callback; when every row fits on screen the footer is hidden and no load starts.
		if (loadMoreListener != null) {
			if (visibleItemCount == totalItemCount) {
				footerView.setVisibility(View.GONE);
				return;
			}

			// True once the last visible position reaches the total, e.g. first 10 plus 5 visible
			// against 15 items; a load starts only while the list is scrolling or flinging, not
			// when idle.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			if (!loading && loadMore && scrollState != SCROLL_STATE_IDLE) {
				footerView.setVisibility(View.VISIBLE);
				loading = true;
				notifyLoadMore();
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Zero is SCROLL_STATE_IDLE; rows are redrawn once scrolling stops.
		if(scrollState == 0){
			view.invalidateViews();
		}
		this.scrollState = scrollState;
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
	}
}

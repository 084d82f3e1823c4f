package com.cybevik.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh wrapper around a LoadMoreListView, so one list both refreshes from the top and
 * loads more at the end.
 */
public class PullToRefreshLoadMoreListView extends PullToRefreshBase<LoadMoreListView> {

	public PullToRefreshLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LoadMoreListView createRefreshableView(Context context, AttributeSet attrs) {
		return new LoadMoreListView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		LoadMoreListView list = getRefreshableView();
		View first = list.getChildAt(0);
		return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop());
	}
}

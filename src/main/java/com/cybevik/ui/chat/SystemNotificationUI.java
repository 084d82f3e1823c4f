/*
 * Lists system push notifications page by page from the API, with pull-to-refresh reloading from
 * page 1. A footer lets the user tap to fetch the next page. The page field is the shared state.
 * loadNotifications requests it, onSuccess increments it after adding items, and refresh resets it
 * to 1. A first page clears the adapter and the notification badge before its items are added. The
 * footer switches to a plain "no more" text once page passes the server's pageCount.
 */
package com.cybevik.ui.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.PushMessage;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.base.widget.LoadMoreListView;
import com.cybevik.ui.base.widget.PullToRefreshLoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class SystemNotificationUI extends CommonUI {
	protected static final String TAG = null;
	private PullToRefreshLoadMoreListView refreshLayout;
	private LoadMoreListView listView;
	private LinearLayout emptyView;
	private LinearLayout loadingView;
	private TextView noMoreText;
	private View noMoreView;
	/**
	 * The next page to request, starting at 1.
	 */
	private int page = 1;
	private int lastNotificationId;
	private SystemNotificationAdapter adapter;
	private LinearLayout loadMoreLayout;
	private EditText inputBox;
	private ProgressBar loadMoreBar;
	
	/**
	 * The footer is inflated and added to the list once, on first call; later calls only change
	 * its text. Passing loadMore false removes any click listener set earlier.
	 */
	private void showNoMore(boolean loadMore, int textResId) {
		if (noMoreView == null) {
			noMoreView = LayoutInflater.from(this).inflate(R.layout.view_no_more, null);
			noMoreText = (TextView)noMoreView.findViewById(R.id.no_more);
			loadMoreBar = (ProgressBar)noMoreView.findViewById(R.id.load_more_progressBar);
			loadMoreBar.setVisibility(View.GONE);
			listView.addFooterView(noMoreView);
		}
		
		noMoreText.setText(textResId);
		noMoreText.setVisibility(View.VISIBLE);

		if (loadMore) {
			noMoreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadMoreBar.setVisibility(View.VISIBLE);
					noMoreText.setVisibility(View.GONE);
					loadNotifications();
				}
			});
		} else {
			noMoreView.setOnClickListener(null);
		}
	}
	/**
	 * Requests the current page. onFinish hides the loading views and ends load-more at once, but
	 * completes the pull-to-refresh no sooner than one second after the request started.
	 */
	private void loadNotifications() {
		ApiClient client = ApiClient.getInstance();
		final long start = System.currentTimeMillis();
		client.getNotificationList(page, new ApiCallback() {
			@Override
			public void onFinish() {
				loadingView.setVisibility(View.GONE);
				if (loadMoreBar != null) {
					loadMoreBar.setVisibility(View.GONE);
				}
				listView.finishLoading();
				// A response after 300 ms gives a delay of 700 ms; one after 1500 ms gives 0.
				long offset = System.currentTimeMillis() - start;
				long delay = 0;
				if (offset < 1000) {
					delay = 1000 - offset;
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshLayout.onRefreshComplete();
					}
				}, delay);
			}

			@Override
			public void onSuccess(ApiResponse apiResponse) {
				String json = apiResponse.getString("notifications");

				try {
					PushMessage[] items = BaseModel.gson().fromJson(json, PushMessage[].class);
					if (items != null) {
						// The empty view appears only when page 1 comes back empty. An empty later
						// page leaves it as it was.
						if (items.length != 0) {
							emptyView.setVisibility(View.GONE);
						} else {
							if (page == 1) {
								emptyView.setVisibility(View.VISIBLE);
							}
						}
						listView.setVisibility(View.VISIBLE);
						// On page 1 the adapter is cleared and the posted notification cancelled,
						// so a refresh replaces the list instead of appending.
						if (page == 1) {
							adapter.clear();
							cancelSystemNotification();
						}
						adapter.addItems(items);
						// lastNotificationId is only updated when the adapter holds items (a first
						// page with zero items leaves it as is).
						if (adapter.items.size() > 0)
							lastNotificationId = adapter.items.get(adapter.items.size()-1).id;
						// Advances after every successful parse, even when the page was empty.
						page++;
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						
						// With pageCount 3, loading page 1 moves page to 2; 2 is not above 3, so
						// the footer offers a tap to fetch more if items came back. Loading page 3
						// moves page to 4, which is above 3, so the footer shows the no-more text
						// with no listener. An empty page that is not past pageCount leaves the
						// footer untouched.
						int pageCount = apiResponse.getInt("pageCount");
						if (page > pageCount) {
							showNoMore(false, R.string.no_more_notification);
						} else if (items.length > 0) {
							showNoMore(true, R.string.click_to_fetch_notification);
						}
						
					}
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()), e);
				}
			}

			@Override
			public void onError2(ApiResponse apiResponse) {	
			}

			@Override
			public void onNetworkError() {		
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {			
			}
		});
	}
	
	/**
	 * 返回
	 */
	@Override
	protected void goBack() {
		hideKeyboard(inputBox);
		super.goBack();
	}
	
	/**
	 * 清除Push Notification badge
	 */
	protected void cancelSystemNotification() {
		// Cancels the posted notification with the id 15 and resets the stored unread count to 0.
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(15);
        PrefsStore.setUnreadCount(0);
	}

	public void hideLoadingView() {
		if (loadMoreLayout != null) {
			hideKeyboard(inputBox);
			loadMoreLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trend_notification);
		setTitle(R.string.notification);
		refreshLayout = (PullToRefreshLoadMoreListView) findViewById(R.id.trend_notification_list);
		loadingView = (LinearLayout) findViewById(R.id.loading_view);
		emptyView = (LinearLayout) findViewById(R.id.no_notification);
		
		listView = refreshLayout.getRefreshableView();
		listView.setCacheColorHint(0);
		listView.enableLoadMore();

		adapter = new SystemNotificationAdapter(this);
		listView.setAdapter(adapter);
		// A refresh disables load-more on the list and restarts paging from page 1.
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
				listView.disableLoadMore();
				page = 1;
				loadNotifications();
				Log.d(TAG,"==oo==start refresh, " + refreshLayout);
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Idle and fling both call hideLoadingView; touch scrolling only logs.
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						hideLoadingView();
						System.out.println("停止...");
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						System.out.println("正在滑动...");
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						hideLoadingView();
						System.out.println("开始滚动...");
						break;
				}
			}
		});
		
		// First load; the loading view is shown right after the request is started.
		loadNotifications();
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics sessions are paused and resumed in step with the activity's lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}

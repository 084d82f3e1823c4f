/*
 * Shows feed notifications page by page with pull-to-refresh and a tappable footer for more, and
 * lets the user reply to one through a bar attached at the bottom. loadNotifications is the single
 * fetch path: the page and lastId fields form the paging cursor, page 1 clears the adapter and the
 * notification state, and each parsed response advances the page. replyTo builds or reuses the
 * reply bar, and sendReply posts the text with a ReplyCallback that clears the input and dismisses
 * the shared progress dialog. Idle and fling scroll states hide the bar again.
 */
package com.cybevik.ui.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.FeedNotification;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.base.widget.LoadMoreListView;
import com.cybevik.ui.base.widget.PullToRefreshLoadMoreListView;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class FeedNotificationUI extends CommonUI {
	protected static final String TAG = null;
	/**
	 * Overwritten from each successful response; while it is nonzero the next fetch sends 0 as its
	 * cursor instead of lastId.
	 */
	protected int unreadCount;
	/**
	 * Next page to request: starts at 1, is reset to 1 by pull-to-refresh and goes up by one after
	 * every parsed response.
	 */
	private int page = 1;
	private LoadMoreListView listView;
	private PullToRefreshLoadMoreListView pullToRefreshView;
	private NotificationAdapter adapter;
	private View footerView;
	private ProgressBar footerProgressBar;
	private TextView noMoreText;
	private LinearLayout loadingView;
	private LinearLayout noNotificationView;
	private LinearLayout replyBar;
	private View replyBarView;
	private EditText replyEdit;
	private Button replyButton;
	private CustomProgressDialog progressDialog;
	/**
	 * Id of the last notification held by the adapter, used as the cursor for pages after the
	 * first.
	 */
	private int lastId;
	
	/**
	 * The footer is inflated and added to the list only once; later calls reuse it and only change
	 * its text and click behaviour.
	 */
	private void showFooter(boolean clickable, int resId) {
		if (footerView == null) {
			footerView = LayoutInflater.from(this).inflate(R.layout.view_no_more, null);
			noMoreText = (TextView) footerView.findViewById(R.id.no_more);
			footerProgressBar = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);
			footerProgressBar.setVisibility(View.GONE);
			this.listView.addFooterView(footerView);
		}
		noMoreText.setText(resId);
		noMoreText.setVisibility(View.VISIBLE);
		// When clickable is false, any listener from an earlier call is removed.
		if (!clickable)
			footerView.setOnClickListener(null);
		else
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 当数据未加载完使用
					footerProgressBar.setVisibility(View.VISIBLE);
					noMoreText.setVisibility(View.GONE);
					// Fetches using the current page value; the spinner shown above is hidden
					// again in the request's onFinish.
					loadNotifications();
				}
			});
	}
	/**
	 * The bar's views are created and attached only on the first call, but the click listener is
	 * replaced every time, so the button sends to the most recent replyId, feedId and nickname.
	 */
	private void setupReplyBar(final int replyId, final int feedId, final String nickname) {
		if (replyBar == null) {
			replyBar = (LinearLayout) findViewById(R.id.view_reply_bar);
			replyBarView = LayoutInflater.from(this).inflate(R.layout.view_reply_bar, null);
			ImageView isAnonymousView = (ImageView) replyBarView.findViewById(R.id.isAnonymity);
			isAnonymousView.setVisibility(View.GONE);
			replyEdit = (EditText) replyBarView.findViewById(R.id.edit);
			replyButton = (Button) replyBarView.findViewById(R.id.btn_reply);
			replyBar.setVisibility(View.VISIBLE);
			replyBar.addView(replyBarView);
		}

		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println(replyId + feedId + nickname);
				sendReply(replyId, feedId, nickname);
			}
		});

	}

	@Override
	protected void goBack() {
		hideKeyboard(replyEdit);
		super.goBack();
	}

	/**
	 * Cancels the status-bar notification with id 8 and resets the stored like count. This runs
	 * when the first page loads.
	 */
	protected void cancelNotificationAndMarkRead() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(8);
		PrefsStore.setUnreadLikeCount(0);
	}

	/**
	 * Does nothing until replyTo has created the bar.
	 */
	public void hideReplyBar() {
		if (this.replyBar != null) {
			hideKeyboard(replyEdit);
			this.replyBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The reply callback is given the first argument (replyId), and it later reads that value
	 * as its "position".
	 */
	private void sendReply(final int replyId, final int feedId, final String nickname) {
		final String text = this.replyEdit.getEditableText().toString().trim();

		if (text.length() == 0 || this.replyEdit == null) {
			Toast.makeText(this, R.string.confession_content_length_hint, Toast.LENGTH_SHORT).show();
			showKeyboard(this.replyEdit);
			return;
		}

		ReplyCallback replyCallback = new ReplyCallback(replyId);
		// A new dialog is created for each reply and kept in the field so ReplyCallback.onFinish
		// can dismiss it and clear the field.
		this.progressDialog = new CustomProgressDialog(this);
		String progressText = getString(R.string.replying);
		this.progressDialog.setMessage(progressText);
		this.progressDialog.show();

		// Arguments go in the order feedId, text, replyId, unlike the order this method receives
		// them.
		ApiClient.getInstance().replyToFeed(feedId, text, replyId, replyCallback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trend_notification);
		setTitle(R.string.notification);

		this.pullToRefreshView = (PullToRefreshLoadMoreListView) findViewById(R.id.trend_notification_list);
		this.loadingView = (LinearLayout) findViewById(R.id.loading_view);
		this.noNotificationView = (LinearLayout) findViewById(R.id.no_notification);
		// The list being paged lives inside the pull-to-refresh wrapper; both are kept, because
		// refresh completion is signalled on the wrapper and loading state on the list.
		this.listView = (LoadMoreListView) pullToRefreshView.getRefreshableView();
		this.listView.setCacheColorHint(0);
		this.listView.enableLoadMore();
		this.adapter = new NotificationAdapter(this);
		this.listView.setAdapter(adapter);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
				// Do work to refresh the list here.
				listView.disableLoadMore();
				// Resetting to 1 makes the response clear the adapter and makes the cursor 0
				// rather than lastId.
				page = 1;
				loadNotifications();

				Log.d(TAG, "==oo==start refresh, " + pullToRefreshView);
			}
		});
		this.listView.setOnScrollListener( new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_TOUCH_SCROLL:
					System.out.println("正在滑动...");
					break;
				// Only idle and fling hide the reply bar; an ongoing touch scroll leaves it
				// showing.
				case SCROLL_STATE_IDLE:
					hideReplyBar();
					System.out.println("停止...");
					break;
				case SCROLL_STATE_FLING:
					hideReplyBar();
					System.out.println("开始滚动...");
					
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		
		});

		loadNotifications();
		// Hidden again both in onSuccess and in onFinish.
		this.loadingView.setVisibility(View.VISIBLE);
	}

	private void loadNotifications() {
		ApiClient api = ApiClient.getInstance();

		final long startTime = System.currentTimeMillis();
		// Page 1 always sends 0; later pages send lastId (for page 3 with lastId 120, the tag is
		// 120).
		int currentTag = (page == 1) ? 0 : ((lastId != 0) ? lastId : 0);

		// A nonzero unreadCount from the previous response overrides the cursor, e.g. unreadCount
		// 2 sends 0 even when lastId is 120.
		api.getNotifications(unreadCount == 0 ? currentTag : 0, page,
				new ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						String resultString = response
								.getString("notifications");

						FeedNotification[] items = null;
						try {
							items = BaseModel.gson().fromJson(resultString,
									FeedNotification[].class);
							// A null parse result returns without touching the list or advancing
							// the page.
							if (items == null) {
								return;
							} else {
								// The empty-state view is shown only for an empty first page; an
								// empty later page leaves it hidden.
								if (items.length != 0)
									noNotificationView.setVisibility(View.GONE);
								else if (page == 1)
									noNotificationView
											.setVisibility(View.VISIBLE);

								listView.setVisibility(View.VISIBLE);

								// Only the first page clears earlier items and calls
								// cancelNotificationAndMarkRead.
								if (page == 1) {
									adapter.clear();
									cancelNotificationAndMarkRead();
								}

								adapter.addNotifications(items);
								// lastId is only updated when the adapter holds items (a first
								// page with zero items leaves it as is).
								if (adapter.notifications.size() > 0)
									lastId = adapter.notifications.get(
											adapter.notifications.size() - 1).id;
								// Advances even when the page returned no items.
								page += 1;

								if (loadingView != null)
									loadingView.setVisibility(View.GONE);

								int notifiCount = response
										.getInt("count");
								unreadCount = response
										.getInt("unreadCount");

								// The footer stays tappable only when this page returned items and
								// count is positive; for example 5 items with count 0 gives the
								// non-clickable no-more footer.
								if (items.length > 0 && notifiCount > 0)
									showFooter(true,
											R.string.click_to_fetch_notification);
								else
									showFooter(false, R.string.no_more_notification);
								
							}
						} catch (Exception e) {
							// Any exception while parsing or updating the views is logged, so the
							// page may or may not have advanced, depending on where it was thrown.
							Log.e(TAG, String.valueOf(e.getMessage()), e);
						}
					}

					@Override
					public void onNetworkError() {
					}

					@Override
					public void onError2(ApiResponse response) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
					}

					@Override
					public void onFinish() {
						// Clears both the initial loading view and the footer spinner, whichever
						// of the two started this request.
						loadingView.setVisibility(View.GONE);
						if (footerProgressBar != null)
							footerProgressBar.setVisibility(View.GONE);
						listView.finishLoading();

						long endTime = System.currentTimeMillis();
						long diff = endTime - startTime;
						// Keeps the refresh indicator up for at least one second from the start of
						// the request: a 300 ms response waits 700 ms, and a 1500 ms response
						// waits 0.
						long delayMillis = diff < 1000 ? 1000 - diff : 0;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pullToRefreshView.onRefreshComplete();
							}
						}, delayMillis);
					}
				});
	}

	/**
	 * A null nickname gives an empty hint; otherwise the hint names the person being replied to.
	 */
	public void replyTo(int replyId, int feedId, String nickname) {
		setupReplyBar(replyId, feedId, nickname);
		if (this.replyEdit != null) {
			if (nickname != null)
				this.replyEdit.setHint("回复" + nickname + ":");
			else
				this.replyEdit.setHint("");
		}

		this.replyBar.setVisibility(View.VISIBLE);
		showKeyboard(this.replyEdit);
	}

	/**
	 * Posted to the edit view's queue, so the reset runs on the UI thread after the network
	 * callback returns.
	 */
	public void clearReplyInput(ApiResponse response, final int position) {
		this.replyEdit.post(new Runnable() {
			@Override
			public void run() {
				replyEdit.setText("");
				replyEdit.setHint("");
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
				replyEdit.clearFocus();

				// position is the replyId passed to ReplyCallback, so a replyId of 0 or less
				// clears the input but keeps the bar visible.
				if (position > 0)
					replyBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Each outcome shows a toast; onFinish closes the dialog opened by sendReply.
	 */
	public class ReplyCallback extends ApiCallback {
		private int position;

		public ReplyCallback(int position) {
			this.position = position;
		}

		@Override
		public void onSuccess(ApiResponse response) {
			Toast.makeText(FeedNotificationUI.this, FeedNotificationUI.this.getString(R.string.reply_success), Toast.LENGTH_SHORT).show();
			clearReplyInput(response, this.position);
		}

		@Override
		public void onNetworkError() {
			Toast.makeText(FeedNotificationUI.this,	FeedNotificationUI.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError2(ApiResponse response) {
			Toast.makeText(FeedNotificationUI.this, 
					response.getErrorDescription(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] errorResponse, Throwable e) {
			Toast.makeText(FeedNotificationUI.this, FeedNotificationUI.this.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			// The field may already have been cleared by an earlier onFinish.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the analytics session; it is paired with MobclickAgent.onResume in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}

/*
 * A fragment that shows a feed list fetched from the API one page at a time, where id 0 asks for
 * the first page and `lastId` from each answer is the cursor for the next page. `loadFeeds` sends
 * the request; a successful parse stores the page in `feeds` and posts message 1 to `feedHandler`,
 * which hands the page to the adapter on the main thread. A static `progressHandler` drives the
 * progress bar in the most recently created view: message 1 shows it and starts a 400 ms timer
 * that posts tick messages, and message 0 fills it and stops the timer. Between `onResume` and
 * `onPause` the fragment is registered on the event bus, and it shows the new-feeds tip and tab
 * badge from the `PrefsStore` flag.
 */
package com.cybevik.ui.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.event.FeedUpdateEvent;
import com.cybevik.event.RefreshEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Feed;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.base.widget.HeartLayout;
import com.cybevik.ui.base.widget.NumberProgressBar;
import com.cybevik.ui.base.widget.OnProgressBarListener;
import com.huewu.pla.lib.view.XListView;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class FeedListUI extends Fragment implements OnProgressBarListener,
		XListView.a {
	public static final String TAG = DiscoveryListUI.class.getSimpleName();
	private FeedListAdapter feedAdapter;
	/**
	 * Static and shared by every instance; `onDestroy` sets it to null, so the request callbacks
	 * and `feedHandler` check it before use.
	 */
	public static XListView listView;
	private LinearLayout loadingView;
	private TextView noTrendText;
	private RelativeLayout statusLayout;
	private TextView statusText;
	public View rootView;

	/**
	 * Holds the last page parsed in `onSuccess`; `feedHandler` reads it when message 1 arrives, so
	 * it sees whichever page was parsed most recently.
	 */
	private Feed[] feeds;
	private boolean pulling;
	private DisplayMetrics displayMetrics;
	private float screenHeight;

	public TextView title;
	public LinearLayout rootLayout;
	public RelativeLayout listViewLayout;
	public HeartLayout heartLayout;
	public View newMessageView;
	public TextView clickToTop;
	/**
	 * Set by message 0 of `progressHandler`; `onStart` reloads the first page with a fresh adapter
	 * once it is set.
	 */
	public static boolean loadFinished;
	/**
	 * Created by message 1 and cancelled and cleared by message 0.
	 */
	private static Timer progressTimer;
	private static int startPage = 1;
	public static boolean loading = false;
	public static boolean canLoad = true;
	private final Context context;
	private static int refreshCount = 0;
	public static XListView sharedListView;
	/**
	 * Cached by message 1 so that each tick message can read and advance the bar without another
	 * lookup.
	 */
	private static NumberProgressBar progressBar;
	// 0: loading finished, 1: loading started, 2: progress tick
	public static Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 0 expects an earlier message 1, because `progressTimer` is cancelled without
			// a null check; `currentView` must already have been set by `onCreateView`.
			case 0:
				((NumberProgressBar) currentView
						.findViewById(R.id.numberbar1)).setProgress(100);
				currentView.findViewById(R.id.new_message_warm2)
						.setVisibility(View.GONE);
				loadFinished = true;
				progressTimer.cancel();
				progressTimer = null;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (sharedListView != null) {
						}
					}
				}, 0);
				break;
			case 1:
				currentView.findViewById(R.id.new_message_warm2)
						.setVisibility(View.VISIBLE);
				progressBar = ((NumberProgressBar) currentView
						.findViewById(R.id.numberbar1));
				progressBar.setProgress(30);
				progressTimer = new Timer();
				// The timer thread does not touch the bar itself; it only posts message 2, so
				// every tick runs on the handler's looper.
				progressTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						progressHandler.sendEmptyMessage(2);
					}
				}, 0, 400);
				break;
			case 2:
				// Ticks stop advancing once the bar reports 99 or more, so only message 0 brings
				// it to 100.
				if (progressBar.getProgress() < 99) {
					progressBar.a(1);
				}
				break;
			default:
				break;
			}
		}

	};
	private NumberProgressBar headerProgressBar;
	public RelativeLayout contentLayout;
	public int lastId = 0;
	private int lastRequestedId = 0;
	private static View currentView;

	/**
	 * The Context is passed in rather than read from the host; `showError(int)` resolves string
	 * resources with it.
	 */
	public FeedListUI(Context context) {
		this.context = context;
	}

	public static Fragment newInstance(Context context) {
		return new FeedListUI(context);
	}

	/**
	 * An id of 0 starts the bar with message 1; any other id finishes it with message 0.
	 */
	public static void sendProgressMessage(int id) {
		if (id == 0) {
			progressHandler.sendEmptyMessage(1);
		} else {
			progressHandler.sendEmptyMessage(0);

		}

	}

	@Override
	public void a(int progress, int total) {

	}

	/**
	 * With `refresh` set, a new adapter replaces the old one before the request is sent, so the
	 * list shows no rows while the request runs. Each error path hides the loading view and goes
	 * through `showError`.
	 */
	public void loadFeeds(final int id, final boolean refresh) {
		if (refresh) {
			feedAdapter = new FeedListAdapter(listView, getActivity(), this,
					screenHeight);
			listView.setAdapter(feedAdapter);
		}

		ApiClient client = ApiClient.getInstance();
		final long start = System.currentTimeMillis();
		client.getFeeds(id, new ApiCallback() {
			@Override
			public void onNetworkError() {
				showError(R.string.network_error);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable e) {
				showError(R.string.server_error);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}

			}

			@Override
			public void onSuccess(ApiResponse json) {
				String trendString = json.getString("feeds");
				try {
					Feed[] trendArray = BaseModel.gson()
							.fromJson(trendString, Feed[].class);
					feeds = trendArray;
					// A requested id of 0 asks for the first page (a first load or a refresh), so
					// the list is cleared and treated as a first load.
					if (id == 0) {
						feedAdapter.clear();
						onFeedsLoaded();
					}
					// The views are updated by the handler rather than here, and the handler
					// checks them again in case `onDestroy` ran in the meantime.
					Message msg = feedHandler.obtainMessage(1);
					feedHandler.sendMessage(msg);
					// The cursors are recorded only after the page has parsed. `r()` compares them
					// to avoid asking again for the same cursor.
					lastRequestedId = id;
					lastId = json.getInt("lastId");
				} catch (Exception e) {
					// A failed parse, or a missing `lastId`, ends up here and leaves both cursors
					// as they were.
					Log.e(TAG, String.valueOf(e.getMessage()), e);
					if (feedAdapter != null)
						showError(R.string.server_error);
				}
			}

			@Override
			public void onFinish() {
				// listView may already have been cleared by onDestroy, so it is only used after
				// the null check below.
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				if (listView != null) {
					listView.a();
					long now = System.currentTimeMillis();
					long spent = now - start;
					if (spent < 1000) {
						long remaining = 1000 - spent;
					}
				}
			}

			@Override
			public void onError2(ApiResponse json) {
				showError(json.getErrorDescription());
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
		});
	}

	public void showError(int messageId) {
		showError(context.getString(messageId));
	}

	/**
	 * With an empty list, a tappable status panel shows the message, and tapping it retries from
	 * `lastId`, which is 0 when no page has loaded yet. With rows present, a toast is shown
	 * instead. After `onDestroy` clears the adapter, nothing is shown.
	 */
	protected void showError(String message) {
		if (feedAdapter != null) {
			int count = feedAdapter.getCount();
			if (count == 0) {
				if (statusLayout == null) {
					statusLayout = (RelativeLayout) rootView
							.findViewById(R.id.status_layout);
				}

				if (statusText == null) {
					statusText = (TextView) rootView
							.findViewById(R.id.status_text);
				}

				statusLayout.setVisibility(View.VISIBLE);
				statusText.setText(message);
				statusLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						statusLayout.setVisibility(View.GONE);
						loadFeeds(lastId, false);
					}
				});
			} else {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void onSelected() {
	}

	/**
	 * Called from `onResume`; it only refreshes a list that already has rows.
	 */
	public void onReturn() {
		if (feedAdapter != null && feedAdapter.getCount() != 0) {
			refreshIfLoggedIn();
		}
	}

	public void refreshIfLoggedIn() {
		if (PrefsStore.hasNewFeeds()) {
			refreshOrPull();
		}
	}

	/**
	 * An empty list shows the spinner and loads the first page in place; otherwise, unless
	 * `pulling` is set, the call is passed to the list view.
	 */
	public void refreshOrPull() {
		if (feedAdapter != null && feedAdapter.getCount() == 0) {
			loadingView.setVisibility(View.VISIBLE);
			loadFeeds(0, false);
		} else if (!pulling) {
			if (listView != null) {
				listView.p();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_trend_list, container,
				false);
		rootLayout = (LinearLayout) rootView.findViewById(R.id.root);
		clickToTop = (TextView) rootView.findViewById(R.id.click_to_top);
		title = (TextView) rootView.findViewById(R.id.title);
		listView = (XListView) rootView.findViewById(R.id.list);
		listViewLayout = (RelativeLayout) rootView
				.findViewById(R.id.listview_layout);
		heartLayout = (HeartLayout) rootView.findViewById(R.id.heart_layout);
		headerProgressBar = (NumberProgressBar) rootView
				.findViewById(R.id.numberbar1);
		headerProgressBar.setOnProgressBarListener(this);
		loadingView = (LinearLayout) rootView.findViewById(R.id.loading_view);
		noTrendText = (TextView) rootView.findViewById(R.id.no_trend);
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// The screen height in pixels is handed to every adapter this fragment creates.
		screenHeight = displayMetrics.heightPixels;
		feedAdapter = new FeedListAdapter(listView, getActivity(), this,
				screenHeight);
		listView.setAdapter(feedAdapter);

		listView.setPullLoadEnable(true);
		// Routes the list view's `q()` and `r()` callbacks to this fragment.
		listView.setXListViewListener(this);
		RelativeLayout numberLy = (RelativeLayout) rootView
				.findViewById(R.id.listview_layout);

		// loadFeeds is posted to the main thread here, so the callback methods touch the views
		// there. canLoad is false only while the request is being issued, not until it completes.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				canLoad = false;
				loadFeeds(0, false);
				canLoad = true;
			}
		});
		// These static references point at the views of the most recently created instance, so
		// `progressHandler` updates that instance's bar.
		sharedListView = listView;
		onSelected();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		currentView = rootView;
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pulling = false;
		feedAdapter = null;
		contentLayout = null;
		listView = null;
		loadingView = null;

	}

	public void onEvent(FeedUpdateEvent event) {
		// The update is posted to the main looper so that it touches views on that thread,
		// whichever thread posted the event.
		new Handler(getActivity().getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				updateNewMessageState();
			}
		});
	}

	/**
	 * `onFeedsLoaded` posts this event after clearing the new-feeds flag, so a first-page load by
	 * this fragment hides its own tip and badge.
	 */
	public void onEvent(RefreshEvent event) {
		updateNewMessageState();
	}

	@Override
	public void onPause() {
		super.onPause();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		com.umeng.analytics.MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		de.greenrobot.event.EventBus.getDefault().register(this);
		// The tip and badge are updated before `onReturn` may start a refresh, which it does only
		// if the same flag is set.
		updateNewMessageState();
		onReturn();
		com.umeng.analytics.MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after `onCreateView`, so once a progress cycle has finished, a restart replaces the
		// adapter and reloads the first page.
		if (FeedListUI.loadFinished) {
			loadFeeds(0, true);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void updateNewMessageState() {
		// When the flag is set, the tab badge text is set and the tip is shown; otherwise the tip,
		// if one was found before, and the badge view are hidden.
		if (PrefsStore.hasNewFeeds()) {
			MainTabUI.setBadgeText(R.id.main_tab_forum_new_tv, 0);
			showNewMessageTip();
		} else {
			if (newMessageView != null) {
				newMessageView.setVisibility(View.GONE);
			}
			MainTabUI.hideView(R.id.main_tab_forum_new_tv);
		}

	}

	// Pull-to-refresh callback
	@Override
	public void q() {
		// Shows the spinner and reloads the first page with a fresh adapter.
		loadingView.setVisibility(View.VISIBLE);
		loadFeeds(0, true);

	}

	// Load-more callback
	@Override
	public void r() {
		// Stops repeated requests for the same cursor. For example, a request with id 20 that
		// answers `lastId` 40 leads to a request for 40; if that answer also has `lastId` 40, both
		// values are 40 and nothing more is requested.
		if (lastId != 0) {
			if (lastRequestedId == lastId) {
				return;
			}
		}
		// A `lastId` of 0 means that no cursor has been received yet, so the first page is
		// requested.
		if (lastId == 0) {
			loadFeeds(0, false);
		} else {
			loadFeeds(lastId, false);
		}

	}

	public void showNewMessageTip() {
		// The tip view is looked up again on each call, and it is shown only while the list view
		// still exists.
		newMessageView = rootView.findViewById(R.id.new_message_warm);
		if (listView != null) {
			newMessageView.setVisibility(View.VISIBLE);
			newMessageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					newMessageView.setVisibility(View.GONE);
					listView.p();
				}
			});
		}
	}

	protected void onFeedsLoaded() {
		// Clears the new-feeds flag before posting the event, so listeners that read the flag see
		// it cleared.
		PrefsStore.setHasNewFeeds(false);
		de.greenrobot.event.EventBus.getDefault().post(new RefreshEvent());
	}

	@SuppressLint("HandlerLeak")
	Handler feedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// An answer that arrives after onDestroy cleared the views is dropped.
				if (listView == null || feedAdapter == null)
					break;
				// Only a non-empty page reaches the adapter; it also hides the empty-list text and
				// the loading view.
				if (feeds != null) {
					if (feeds.length > 0) {
						noTrendText.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						feedAdapter.setFeeds(feeds);
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}

					}
				}

				// A null or empty page goes to the list view's `o()` and leaves the adapter and
				// `noTrendText` as they were.
				if (feeds == null || feeds.length == 0) {
					listView.o();
					break;
				}
				break;

			}
		}
	};
}

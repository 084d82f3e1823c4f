/*
 * Shows a paged list of feeds fetched from ApiClient.getTagFeeds, using the last id reported by
 * the server as the cursor for the next page. onCreateView builds a FeedListAdapter and posts the
 * first loadFeeds(0, false). Each successful response is parsed into the feeds field and handed to
 * uiHandler, which either fills the adapter or adds a "no more" footer. Errors go through
 * showStatus, which shows a tappable retry panel while the list is empty and a toast otherwise.
 * Registration with EventBus between onResume and onPause lets feed events refresh the tab badge
 * through updateNewTip.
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
import android.view.View.OnClickListener;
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
import com.huewu.pla.lib.view.XListView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class DiscoveryListUI extends Fragment implements XListView.a {
	public static final String TAG = DiscoveryListUI.class.getSimpleName();
	/**
	 * Cursor for the next page, taken from the "lastId" field of the last successful response; 0
	 * means no page has been read yet.
	 */
	public int lastLoadedId = 0;
	public TextView clickToTop;
	public TextView titleView;
	public LinearLayout rootLayout;
	/**
	 * Most recent parsed page; written in the API callback and read later by uiHandler.
	 */
	private Feed[] feeds;
	public RelativeLayout listLayout;
	public RelativeLayout listContainer;
	/**
	 * Static, so every instance shares one list view, and onDestroy of any instance clears it for
	 * all.
	 */
	public  static XListView listView;
	private long lastTapTime = 0;
	public HeartLayout heartLayout;
	private static int pageIndex = 1;
	public View noMoreView;
	/**
	 * When true, onStart discards the adapter and reloads from the first page.
	 */
	public static boolean needReload;
	private  FeedListAdapter adapter;
	private static View rootView;
	private  final Context context;
	public static boolean isLoading = false;
	public static boolean canRefresh = true;
	public View rootView2;
	public View newForumTip;
	private static int pageCounter = 0;
	private boolean hasPendingLoad;
	private TextView noTrendView;
	private LinearLayout loadingView;
	private RelativeLayout statusLayout;
	private TextView statusText;
	private float screenHeight;
	private DisplayMetrics displayMetrics;
	/**
	 * The lastId sent with the most recent successful request; r compares it with lastLoadedId to
	 * decide whether another page exists.
	 */
	private int lastRequestId = 0;
	
	@SuppressLint("ValidFragment")
	public DiscoveryListUI(Context context){
		this.context=context;
	}
	
	public static Fragment newInstance(Context context){
		return new DiscoveryListUI(context);
	}
	
	public void showMessageRes(int resId){
		showStatus(context.getString(resId));
	}
	
	/**
	 * lastId 0 asks for the first page. refresh true installs a fresh adapter before the request,
	 * so old rows vanish at once. Every error path hides loadingView.
	 */
	public void loadFeeds(final int lastId,boolean refresh){
		if(refresh){
			adapter=new FeedListAdapter(listView, getActivity(),this, screenHeight);
			listView.setAdapter(adapter);
		}
		ApiClient client=ApiClient.getInstance();
		final long startTime=System.currentTimeMillis();
		client.getTagFeeds("6",lastId, new ApiCallback(){

			@Override
			public void onNetworkError() {
				showMessageRes(R.string.network_error);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseData, Throwable error) {
				showMessageRes(R.string.server_error);
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onSuccess(ApiResponse apiResponse){
				String json=apiResponse.getString("feeds");
				try{
						Feed[] feeds=BaseModel.gson().fromJson(json, Feed[].class);
						DiscoveryListUI.this.feeds=feeds;
						// arg1 carries the requested lastId, so the handler can tell a first page
						// (0) from a later one.
						Message message=uiHandler.obtainMessage(1, lastId, 0);
						uiHandler.sendMessage(message);
						// Example: a request with lastId 0 whose response has lastId 40 leaves
						// lastRequestId 0 and lastLoadedId 40, so r next loads from 40.
						lastRequestId=lastId;
						int requestLastId=apiResponse.getInt("requestLastId");
						lastLoadedId=apiResponse.getInt("lastId");
						if(requestLastId==lastLoadedId){
							Log.d("",lastRequestId+"");
						}
				}catch(Exception ex){
					Log.e(TAG, String.valueOf(ex.getMessage()), ex);
				}
			}
			
			@Override
			public void onFinish(){
				if (listView != null) {
					listView.a();
				}
				if ( loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
				if (listView != null) {
					long costTime=System.currentTimeMillis()-startTime;
					if (costTime < 1000) {
						long remaining = 1000 - costTime;
					}
				}

			}
			
			@Override
			public void onError2(ApiResponse apiResponse){
				showStatus(apiResponse.getErrorDescription());
				if (loadingView != null) {
					loadingView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Does nothing once onDestroy has nulled the adapter. The status views are looked up from
	 * rootView2 on first use and cached. Tapping the panel hides it and retries from lastLoadedId.
	 */
	protected void showStatus(String message) {
		if (adapter != null) {
			if (adapter.getCount() == 0) {
				if (statusLayout == null) {
					statusLayout = (RelativeLayout) rootView2.findViewById(R.id.status_layout);
				}
				if (statusText == null) {
					statusText = (TextView) rootView2.findViewById(R.id.status_text);
				}
				statusLayout.setVisibility(View.VISIBLE);
				statusText.setText(message);
				statusLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						statusLayout.setVisibility(View.GONE);
						loadFeeds(lastLoadedId, false);
					}
				});
			} else {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Acts only when the adapter already holds rows.
	 */
	public void refreshIfLoaded() {
		if (adapter != null && adapter.getCount() != 0) {
			loadIfLoggedIn();
		}
	}

	/**
	 * Goes on to loadWhenEmpty only while PrefsStore reports new feeds.
	 */
	public void loadIfLoggedIn() {
		if (PrefsStore.hasNewFeeds()) {
			loadWhenEmpty();
		}
	}

	/**
	 * 加载话题
	 */
	public void loadWhenEmpty() {
		// Shows the spinner and loads the first page only when the adapter exists and has no rows.
		if (adapter!=null && adapter.getCount() == 0) {
			loadingView.setVisibility(View.VISIBLE);
			loadFeeds(0, false);
		} else {
			if (!hasPendingLoad) {
			}
		}
	}
	/**
	 * 没有浏览已经刷新的话题
	 * 显示红点
	 */
	public void updateNewTip(){
		// 最新话题小红点处理逻辑
		if (PrefsStore.hasNewFeeds()) {
			MainTabUI.setBadgeText(R.id.main_tab_forum_new_tv, 0);
		} else {
			if (newForumTip != null) {
				newForumTip.setVisibility(View.GONE);
			}
			MainTabUI.hideView(R.id.main_tab_forum_new_tv);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * A Handler built with no looper binds to the looper of the thread that constructs the
	 * fragment, so list updates run on that thread.
	 */
	Handler uiHandler=new Handler(){
		public void handleMessage(android.os.Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// An answer that arrives after onDestroy cleared the views is dropped.
				if (listView == null || adapter == null)
					break;
				if(feeds!=null && feeds.length>0){
					noTrendView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// A requested lastId of 0 (arg1) means the first page, so old rows are
					// cleared and the first-page flag is reset before the new feeds are set.
					if (msg.arg1 == 0) {
						adapter.clear();
						markFirstPageLoaded();
					}
					adapter.setFeeds(feeds);
					if (loadingView != null)
						loadingView.setVisibility(View.GONE);
					break;
				}
				// An empty or missing result puts the "no more" footer under the list; the footer
				// view is inflated and added once.
				if(feeds==null || feeds.length==0){
					listView.o();
					if(noMoreView==null){
						noMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.view_no_more, null);
						TextView tvText=(TextView) noMoreView.findViewById(R.id.no_more);
						tvText.setText(R.string.no_trend);
						listView.e(noMoreView);
					}
				}
				break;
			default:break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// rootView2 holds the view for showStatus, which finds the status panel in it.
		rootView2 = inflater.inflate(R.layout.activity_dis_list, container,false);
		rootLayout = (LinearLayout) rootView2.findViewById(R.id.root);
		clickToTop = (TextView) rootView2.findViewById(R.id.click_to_top);
		titleView = (TextView) rootView2.findViewById(R.id.title);
		listView = (XListView) rootView2.findViewById(R.id.list);
		listContainer = (RelativeLayout) rootView2.findViewById(R.id.listview_layout);
		heartLayout = (HeartLayout) rootView2.findViewById(R.id.heart_layout);
		loadingView = (LinearLayout) rootView2.findViewById(R.id.loading_view);
		noTrendView= (TextView) rootView2.findViewById(R.id.no_trend);
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The screen height in pixels is passed to every FeedListAdapter this class creates.
		screenHeight = (float) displayMetrics.heightPixels;
		adapter=new FeedListAdapter(listView, getActivity(),this, screenHeight);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		RelativeLayout layout=(RelativeLayout) rootView2.findViewById(R.id.listview_layout);
		// The first load is posted to the main thread, so its callbacks touch the views there;
		// canRefresh is false only while loadFeeds queues the request, not until the response arrives.
		new Handler().post(new Runnable(){
			@Override
			public void run() {
					canRefresh=false;
					loadFeeds(0,false);
					canRefresh=true;
			}
		});
		// Keeps the soft keyboard hidden on entry and lets the window resize when it does show.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		rootView=rootView2;
		return rootView2;
	}
	
	/**
	 * Views and adapter are nulled so callbacks that arrive later meet the null checks in the
	 * handler and callbacks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		hasPendingLoad = false;
		adapter = null;
		listLayout = null;
		listView = null;
		loadingView = null;
	}
	
	/**
	 * The update is posted to the main looper, so this event may be delivered on another thread.
	 */
	public void onEvent(FeedUpdateEvent event) {
		// 话题更新刷新小红点
		new Handler(getActivity().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				DiscoveryListUI.this.updateNewTip();
			}
		});
	}
	
	/**
	 * Unlike FeedUpdateEvent, this runs updateNewTip on the thread that delivers the event.
	 */
	public void onEvent(RefreshEvent event) {
		// 话题状态改变刷新小红点
		updateNewTip();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here means feed events are received only while the fragment is resumed.
		EventBus.getDefault().unregister(this);
		MobclickAgent.onPause(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered before updateNewTip and refreshIfLoaded, so events posted while they run are
		// already delivered.
		EventBus.getDefault().register(this);
		updateNewTip();
		refreshIfLoaded();
		MobclickAgent.onResume(getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (needReload) {
			adapter=new FeedListAdapter(listView, getActivity(), this, screenHeight);
			listView.setAdapter(adapter);
			loadFeeds(0, false);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Clears the new-feeds flag and broadcasts RefreshEvent, which makes updateNewTip hide the
	 * new-topic badge.
	 */
	public void markFirstPageLoaded() {
		PrefsStore.setHasNewFeeds(false);
		EventBus.getDefault().post(new RefreshEvent());
	}

	@Override
	public void q() {
		loadingView.setVisibility(View.VISIBLE);
		loadFeeds(0, true);
	}

	@Override
	public void r() {
		if(lastLoadedId==0 || lastRequestId!=lastLoadedId){
			if(lastLoadedId==0){
				loadFeeds(0, false);
			}else{
				loadFeeds(lastLoadedId, false);
			}
		}
	}
	
}

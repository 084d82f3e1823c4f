/*
 * Shows the fans list returned by ApiClient.getFans in a pull-to-refresh list that pages through
 * the server with a cursor. loadFans sends the current lastId. Its onSuccess either replaces the
 * rows (cursor 0) or appends them to the static adapter. It then stores the server's next cursor,
 * shows the empty-state layout or a "no more" footer, and clears the unread-fan notice. The first
 * onCreateView, pull-to-refresh and onResume with unread fans all restart from cursor 0.
 * onLoadMore asks for the next page only after a finished load and only when the cursor moved.
 * Both delay helpers keep the indicators up for at least DURATION ms after the request started.
 */
package com.cybevik.ui.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.event.FanCountEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.base.widget.LoadMoreListView;
import com.cybevik.ui.base.widget.PullToRefreshLoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class FansUI extends Fragment implements LoadMoreListView.OnLoadMoreListener {
	/**
	 * Minimum time in ms the refresh and load-more indicators stay visible, counted from
	 * lastRefreshTime; a response after 300 ms leaves them up another 700 ms.
	 */
	private static final long DURATION = 1000; 
	public LoadMoreListView listView;
	private View rootView;
	public PullToRefreshLoadMoreListView refreshLayout;
	/**
	 * Static so refreshItem can reach it without an instance; each onCreateView that inflates a
	 * new root replaces it, so it points at the adapter of the most recently built view.
	 */
	public static FollowListAdapter adapter;
	private LinearLayout loadingView;
	private LinearLayout noFansLayout;
	private Context context;
	private RequestHandle requestHandle;
	public View footerView;
	public Dialog loadingDialog;
	public long lastRefreshTime;
	/**
	 * True from a successful onSuccess until the next onLoadMore or refresh clears it; onLoadMore
	 * starts a page request only while it is true.
	 */
	private boolean hasLoaded = false;
	/**
	 * Paging cursor sent to getFans: 0 asks for the first page, and after each success it holds
	 * the server's "lastId" value.
	 */
	public int lastId = 0;
 	@SuppressWarnings("unused")
	private boolean neterror = false;
	/**
	 * Size of the last parsed page; 0 makes stopLoadMoreDelayed end the load-more indicator
	 * without waiting.
	 */
	private int pageSize = 1;
	/**
	 * Cursor of the request before the latest success, compared with lastId in onLoadMore to tell
	 * whether the server moved the cursor.
	 */
	private int previousLastId = 0;
	private TextView noMoreText;
	
	/**
	 * A Handler built with no Looper argument uses the creating thread's Looper, so message 1 sent
	 * from the background thread in onCreateView runs the first-page load back on that thread.
	 */
	Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {   
		        super.handleMessage(msg);   
		        switch (msg.what) {   
		            case 1:
		            	lastId = 0;
		            	loadFans();
		            	break;
		        }   
		   } 
	};
	
	public static Fragment newInstance(Context context) {

		return new FansUI(context);
	}

	public FansUI(Context context) {
		this.context = context;
	}
	 
    /**
     * Requires onCreateView to have created the static adapter; the change goes to whichever
     * adapter was created last.
     */
    public static void refreshItem(int position, int isLike) {
    	adapter.updateFollowButton(position, isLike);
	}
    
    @Override
	public void onLoadMore() {
    	// While a request is pending, hasLoaded is false, so nothing is sent, but the indicators
    	// are still finished below.
    	if (hasLoaded) {
    		// Example: a request sent with cursor 20 got 20 back, so previousLastId == lastId ==
    		// 20 and the same page is not requested again.
    		if (lastId == 0 || previousLastId != lastId) {
        		loadFans();
        	}
        	// Cleared even when no request is sent, so further scroll events do nothing until a
        	// later onSuccess sets it again.
        	hasLoaded = false;
    	}
    	
		refreshLayout.onRefreshComplete();
		stopLoadMoreDelayed();
	}
	
	public void setupRefresh() {
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
				if(footerView != null) {
					footerView.setVisibility(View.GONE);
				}
				
				// Cursor 0 makes onSuccess clear the adapter before adding the page, so refreshing
				// does not duplicate rows.
				lastId = 0;
				// Load-more stays off until onSuccess re-enables it for a non-empty page.
				listView.disableLoadMore();
				hasLoaded = false;
				loadFans();
				stopRefreshDelayed();
			}
		});
	}
	
	/**
	 * Cancels the notification with id 14, zeroes the stored unread count and posts
	 * FanCountEvent(0) on the default EventBus so its subscribers see zero unread fans.
	 */
	protected void clearNewFansNotice() {
		NotificationManager notificationManager = (NotificationManager)getActivity().  
                getSystemService(Context.NOTIFICATION_SERVICE); 
		notificationManager.cancel(14);
		
		PrefsStore.setUnreadFanCount(0);
		
		de.greenrobot.event.EventBus.getDefault().post(new FanCountEvent(0));
	}
	
	public void loadFans() {
		ApiClient apiClient = ApiClient.getInstance();
		// Recorded before the request goes out so both delay helpers measure from the request
		// start.
		lastRefreshTime = System.currentTimeMillis();
	    requestHandle = apiClient.getFans(lastId, new ApiCallback() {
	    	 
           @Override
           public void onNetworkError() {
        	   Toast.makeText(getActivity(), R.string.the_current_network, Toast.LENGTH_SHORT).show();
        	   Log.d("User", "onNetworkFailre");
        	   // hasLoaded is not set on this path, so onLoadMore sends nothing until a later load
        	   // succeeds.
        	   stopLoadMoreDelayed();
           }
           
           @Override
           public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        	     Log.d("User", "onFailure");
           }

	       @Override
	       public void onSuccess(ApiResponse response) {
	    	    
	    	    String users = response.getString("users");
	    	    // The "users" field arrives as a JSON string and is parsed with the shared Gson
	    	    // into a User array.
	    	    User[] newUsers = BaseModel.gson().fromJson(users, User[].class);
    			if (newUsers != null && newUsers.length > 0) {
    				noFansLayout.setVisibility(View.GONE);
    				pageSize = newUsers.length;
    				// A first-page response replaces the list; later pages append to it.
    				if(lastId == 0) {
	    				adapter.clearUsers();
	    			}
	    			
	    			adapter.addUsers(newUsers);
    				listView.enableLoadMore();
    			} 
    			
    			if(loadingView != null) {
	        		loadingView.setVisibility(View.GONE);
	        	}
    			
    			// nothing more to load: show the "no more" footer
    			if ((lastId != 0 && newUsers == null)
    					|| newUsers.length == 0) {
    				// Reached for an empty page, so pageSize becomes 0 and stopLoadMoreDelayed
    				// ends the indicator at once.
    				pageSize = newUsers.length;
    				listView.disableLoadMore();
    				// One footer view is created and added once, then only shown again, so copies
    				// never stack under the list.
    				if(footerView == null) {
    					
	        			LayoutInflater inflater = LayoutInflater.from(getActivity());
	        			footerView = inflater.inflate(R.layout.view_no_more, null);
	        			noMoreText = (TextView)footerView.findViewById((R.id.no_more));
	        			noMoreText.setText(R.string.no_more);
	        			listView.addFooterView(footerView);
	        		}else {
	        			footerView.setVisibility(View.VISIBLE);
	        		}
    			}
    			
    			// Only paging requests end the load-more indicator here; the refresh path ends
    			// through stopRefreshDelayed.
    			if (lastId != 0) {
    				stopLoadMoreDelayed();
    			}
    			
    			// Saved before the overwrite; e.g. sent 0 and got 37 back gives previousLastId 0
    			// and lastId 37.
    			previousLastId = lastId;
    			String id = response.getString("lastId");
    			lastId = Integer.valueOf(id);
    			
    			// The server returning cursor 0 shows the no-fans layout.
    			if(lastId == 0) {
    				noFansLayout.setVisibility(View.VISIBLE);
    			}
				
    			adapter.notifyDataSetChanged();
    			hasLoaded = true;
    			
    			// Each successful response, empty or not, clears the unread-fan notice.
    			clearNewFansNotice();
	       }

	       @Override
	       public void onFinish() {
	    	   Log.d("User", "onComplete");
	       }

	       @Override
	       public void onError2(ApiResponse error) {
	    	   Log.d("User", "onError");
	       }
   	 
	    });
	}
	
	protected void stopRefreshDelayed() {
		// Example: a request sent 250 ms ago gives a delay of 750 ms; after 1200 ms the result is
		// -200, clamped to 0 so the runnable posts at once.
		long delay = DURATION - (System.currentTimeMillis() - lastRefreshTime);
		if(delay < 0){
			delay = 0;
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(refreshLayout != null) {
					refreshLayout.onRefreshComplete();
				}
				
			}
		}, delay);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so a kept root is detached from its old container and
		// returned as is; no new adapter or load is created on this path.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.follows_listview, null);
			loadingView = (LinearLayout)rootView.findViewById(R.id.loading_view);
			noFansLayout = (LinearLayout)rootView.findViewById(R.id.no_fans_layout);
		    
			// Built once with a transparent window background and no cancel by back press.
			loadingDialog = new Dialog(getActivity(), R.style.progress_dialog);
			loadingDialog.setContentView(R.layout.dialog);
			loadingDialog.setCancelable(false);
			loadingDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			refreshLayout = (PullToRefreshLoadMoreListView)rootView.findViewById(R.id.list_view);
			listView = refreshLayout.getRefreshableView();
			
			listView.setCacheColorHint(0);
			listView.enableLoadMore();
			adapter = new FollowListAdapter(listView, getActivity(), this);
			listView.setAdapter(adapter);
			listView.setOnLoadMoreListener(this);
			loadingView = (LinearLayout)rootView.findViewById(R.id.loading_view);
        	loadingView.setVisibility(View.VISIBLE);
				// Queuing message 1 from a new thread makes loadFans run on the handler's thread
				// after the work in progress there, rather than inside this call.
				if(!hasLoaded) {
					new Thread(new Runnable(){
	                         @Override
	                         public void run() {
	                           Message msg = handler.obtainMessage(1);   
	                           handler.sendMessage(msg); 
	                         }
	               	 }).start();
				}
			
			setupRefresh();
		}

		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		
		// Unread fans force a reload from the first page each time the fragment is resumed, once
		// a load has finished: the first resume follows onCreateView's own first-page load, and a
		// second one at the same time would append the same fans again.
		// listView is assigned in onCreateView, which runs before onResume.
		if(hasLoaded && PrefsStore.getUnreadFanCount() > 0) {
			lastId = 0;
			listView.disableLoadMore();
			hasLoaded = false;
			loadFans();
			stopRefreshDelayed();
		}
		
		if(footerView != null) {
			footerView.setVisibility(View.GONE);
		}
		
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	protected void stopLoadMoreDelayed() {
		// Same minimum-display rule as stopRefreshDelayed, except that an empty last page skips
		// the wait.
		long delay = DURATION - (System.currentTimeMillis() - lastRefreshTime);
		if(delay < 0){
			delay = 0;
		}
		
		if(pageSize == 0) {
			delay = 0;
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The runnable can fire after the fragment has changed, so it checks listView
				// before use.
				if(listView != null) {
					listView.finishLoading();
				}
			}
		}, delay);
	}
}

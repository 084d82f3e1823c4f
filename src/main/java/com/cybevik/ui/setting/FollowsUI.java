/*
 * Shows the follows list returned by ApiClient.getFollows in a paged pull-to-refresh list driven
 * by a cursor. loadFollows sends lastId, and its onSuccess replaces (cursor 0) or appends rows in
 * the static adapter. The cursor advances only when the page has users, and the callback shows the
 * empty-state layout or a "no more" footer. The first onCreateView and pull-to-refresh restart
 * from cursor 0, and onLoadMore asks for another page once a load has finished and the cursor
 * moved. The delay helpers keep the indicators up for at least 1000 ms after the request started.
 */
package com.cybevik.ui.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.User;
import com.cybevik.ui.base.widget.LoadMoreListView;
import com.cybevik.ui.base.widget.PullToRefreshLoadMoreListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class FollowsUI extends Fragment implements LoadMoreListView.OnLoadMoreListener {
	public LoadMoreListView listView;
	private View rootView;
	public PullToRefreshLoadMoreListView refreshLayout;
	/**
	 * Static so refreshItem works without an instance; replaced by each onCreateView that inflates
	 * a new root.
	 */
	public static FollowsAdapter adapter;
	private Context context;
	private RequestHandle requestHandle;
	private LinearLayout loadingView;
	private LinearLayout noFollowsLayout;
	public View footerView;
	public Dialog loadingDialog;
	/**
	 * Set by each successful onSuccess and cleared by a refresh; onLoadMore leaves it as it is.
	 */
	private boolean hasLoaded = false;
	/**
	 * Paging cursor sent to getFollows; 0 means first page, later the server's "lastId" from a
	 * non-empty response.
	 */
	public int lastId = 0;
	private boolean unusedFlag = false;
	/**
	 * Size of the last non-empty page, or 0 after an empty one; 0 lets stopLoadMoreDelayed skip
	 * its wait.
	 */
	private int itemCount = 1;
	public long lastRefreshTime;
	/**
	 * Cursor of the request before the last non-empty success, compared with lastId to see whether
	 * paging moved.
	 */
	private int previousLastId = 0;
	
	/**
	 * Bound to the creating thread's Looper, so message 1 from onCreateView's background thread
	 * runs loadFollows on that thread.
	 */
	Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {   
		        super.handleMessage(msg);   
		        switch (msg.what) {   
		            case 1:
		            	lastId = 0;
		            	loadFollows();
		            	break;
		        }   
		   } 
	};
	
	public static Fragment newInstance(Context context) {

		return new FollowsUI(context);
	}

	public FollowsUI(Context context) {
		this.context = context;
	}
	 
    /**
     * Needs onCreateView to have created the adapter first.
     */
    public static void refreshItem(int position, int isLike) {
    	adapter.updateFollowButton(position, isLike);
	}
    
    @Override
	public void onLoadMore() {
    	if(hasLoaded) {
    		// Example: a request with cursor 20 that got 40 back leaves previousLastId 20 and
    		// lastId 40, so the next call asks for the page after 40.
    		if (lastId == 0 || previousLastId != lastId) {
        		loadFollows();
        	}
        	refreshLayout.onRefreshComplete();
    	}
		
	}
	
	public void setupRefresh() {
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<LoadMoreListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<LoadMoreListView> refreshView) {
				if(footerView != null) {
					footerView.setVisibility(View.GONE);
				}
				
				// Cursor 0 makes onSuccess clear the adapter before adding the page.
				lastId = 0;
				listView.disableLoadMore();
				hasLoaded = false;
				loadFollows();
				stopRefreshDelayed();
			}
		});
	}
	
	public void loadFollows() {
		ApiClient apiClient = ApiClient.getInstance();
		lastRefreshTime = System.currentTimeMillis();
	    requestHandle = apiClient.getFollows(lastId, new ApiCallback() {
	    	 
           @Override
           public void onNetworkError() {
        	   Toast.makeText(getActivity(), R.string.the_current_network, Toast.LENGTH_SHORT).show();
        	   // hasLoaded is not set here, so onLoadMore sends nothing until a later load
        	   // succeeds.
        	   stopLoadMoreDelayed();
        	   Log.d("User", "onNetworkFailre");
           }
           
           @Override
           public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        	     Log.d("User", "onFailure");
           }

	       @Override
	       public void onSuccess(ApiResponse response) {
	    	    String users = response.getString("users");
	    	    User[] newUsers = BaseModel.gson().fromJson(users, User[].class);
    			if (newUsers != null && newUsers.length > 0) {
    				noFollowsLayout.setVisibility(View.GONE);
    				itemCount = newUsers.length;
    				// A first-page response replaces the rows; later pages append.
    				if(lastId == 0) {
	    				adapter.clear();
	    			}
	    			
	    			adapter.addUsers(newUsers);
    				listView.enableLoadMore();
    				
    				// The cursor advances only for a non-empty page, so an empty response keeps
    				// both lastId and previousLastId.
    				previousLastId = lastId;
        			String id = response.getString("lastId");
        			lastId = Integer.valueOf(id);
    			} 
    			
    			// Shows the empty-state layout when the cursor is still 0 after this response, as
    			// when the first page came back empty.
    			if(lastId == 0) {
    				noFollowsLayout.setVisibility(View.VISIBLE);
    			}
    			
    			if(loadingView != null) {
	        		loadingView.setVisibility(View.GONE);
	        	}
    			
    			// nothing more to load: show the "no more" footer
    			if ((lastId != 0 && newUsers == null)
    					|| newUsers.length == 0) {
    				// An empty page sets itemCount to 0, disables load-more and shows the single
    				// footer view, which is inflated and added only the first time.
    				itemCount = newUsers.length;
    				listView.disableLoadMore();
    				if(footerView == null) {
	        			LayoutInflater inflater = LayoutInflater.from(getActivity());
	        			footerView = inflater.inflate(R.layout.view_no_more, null);
	        			TextView nomore = (TextView)footerView.findViewById(R.id.no_more);
	        			nomore.setText(R.string.no_more);
	        			listView.addFooterView(footerView);
	        		}else {
	        			footerView.setVisibility(View.VISIBLE);
	        		}
    			}
    			
    			// Paging requests end the load-more indicator here; refreshes end through
    			// stopRefreshDelayed.
    			if (lastId != 0) {
    				stopLoadMoreDelayed();
    			}
    			
    			hasLoaded = true;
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
		// Example: a response 400 ms after the request waits 600 ms more; anything past 1000 ms is
		// clamped to 0.
		long delay = 1000 - (System.currentTimeMillis() - lastRefreshTime);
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
		// The kept root is detached from its old parent so it can be returned again; no new
		// adapter or load is created on this path.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.follows_listview, null);
			loadingView = (LinearLayout)rootView.findViewById(R.id.loading_view);
        	loadingView.setVisibility(View.VISIBLE);
			// Reuses the fans layout's empty-state views and swaps in the follows image and texts.
			noFollowsLayout = (LinearLayout)rootView.findViewById(R.id.no_fans_layout);
			ImageView onfans = (ImageView)rootView.findViewById(R.id.image);
			onfans.setImageResource(R.drawable.follows);
			TextView nofans = (TextView)rootView.findViewById(R.id.no_fans);
			nofans.setText(R.string.no_follows);
			TextView tip = (TextView)rootView.findViewById(R.id.no_fans_tip);
			tip.setText(R.string.no_follows_tip);
		    
			loadingDialog = new Dialog(getActivity(), R.style.progress_dialog);
			loadingDialog.setContentView(R.layout.dialog);
			loadingDialog.setCancelable(false);
			loadingDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);

			refreshLayout = (PullToRefreshLoadMoreListView)rootView.findViewById(R.id.list_view);
			refreshLayout.setEnabled(false);
			listView = refreshLayout.getRefreshableView();
			
			listView.setCacheColorHint(0);
			listView.enableLoadMore();
			adapter = new FollowsAdapter(listView, getActivity(), this);
			listView.setAdapter(adapter);
			listView.setOnLoadMoreListener(this);
			
			// On a fresh instance hasLoaded is false and lastId is 0, so the first load is always
			// queued.
			if (!hasLoaded && (lastId == 0 || previousLastId != lastId)) {
				new Thread(new Runnable() {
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
		// The "no more" footer is hidden on each resume; the next empty page shows it again.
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
		// Same rule as stopRefreshDelayed, but an empty last page skips the wait.
		long delay = 1000 - (System.currentTimeMillis() - lastRefreshTime);
		if(delay < 0){
			delay = 0;
		}
		
		if(itemCount == 0) {
			delay = 0;
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(listView != null) {
					listView.finishLoading();
				}
			}
		}, delay);
	}
}

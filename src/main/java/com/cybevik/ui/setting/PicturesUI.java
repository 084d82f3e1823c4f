/*
 * Shows the signed-in user's own pictures in a list that can be pulled to refresh or scrolled to
 * load more, fetched one page at a time from the API. loadPictures asks for the page held in
 * `page`. On success it stores the parsed array in the shared `pictures` field and sends message
 * 0, whose handler appends that array to the adapter. It then advances the page counters. The
 * `loading` flag is set before each request and cleared in onFinish, and it gates the load-more
 * callback. The adapter is static, so deletePicture and onResume can reach it, remove entries and
 * copy them into User.current().
 */
package com.cybevik.ui.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.ContactBase;
import com.cybevik.model.Feed;
import com.cybevik.model.User;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.feed.FeedUI;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.huewu.pla.lib.view.XListView;

import java.util.List;

import org.apache.http.Header;

/**
 * The fragment takes its Context through a constructor with an argument, which this lint check
 * would otherwise flag.
 */
@SuppressLint("ValidFragment")
public class PicturesUI extends Fragment 
	implements View.OnClickListener, View.OnKeyListener, XListView.a {
	private View rootView;
	
	private SparseIntArray clickMap = new SparseIntArray();
	
	private EditText aboutEdit;    
    private Button saveButton;
	private Context context;    
    private ImageView emptyView;        
	private XListView listView;
	private LinearLayout loadingView;
	private TextView tipView;
	
	/**
	 * One-based index of the next page to request; it goes up by one after each successful
	 * response, even when that page is empty.
	 */
	private int page = 1;
	public static PicturesGridViewAdapter adapter;
	/**
	 * Starts true, so r() does nothing until the first request's onFinish clears it.
	 */
	Boolean loading = true;
	/**
	 * Holds the page that was last loaded. After a success it is always one less than `page`: a
	 * first load gives lastPage 1 and page 2, so r() may fetch page 2.
	 */
	private int lastPage = 1;
	
	/**
	 * Latest page from the server, written in onSuccess and read when handler message 0 runs.
	 */
	private ContactBase.Picture[] pictures;
	/**
	 * Screen width in pixels minus 20; for example, a 1080-pixel-wide display gives 1060.
	 */
	private int pageWidth;
	/**
	 * Set from outside while no list exists; reset when the list is made, as its own first load
	 * covers it, so onResume does not load page 1 a second time.
	 */
	public static boolean needReload = false;
	boolean pending = false;
	/**
	 * Becomes true after the first successful response; until then refreshIfLoaded does not start
	 * a request.
	 */
	private boolean pageLoaded;
	
	private boolean visible = false;
	
	/**
	 * Message 0 appends whatever array is in `pictures` when it runs and hides the loading view,
	 * whether or not any pictures arrived.
	 */
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {            	
                	if (pictures != null && pictures.length > 0) {
                		if (page == 1) adapter.clear();                		
                		adapter.addPictures(pictures);                		
                	}    
                	
                	if (loadingView != null) loadingView.setVisibility(View.GONE);
                }
            }
        }
    };
    
    /**
     * The stored context is used by openFeedDetail to build the Intent that opens the feed screen.
     */
    public PicturesUI(Context context) {
    	this.context = context;
    }

    public static Fragment newInstance(Context context) {
        PicturesUI f = new PicturesUI(context);     

        return f;
    }
    
    private boolean initialized = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a later onCreateView the existing view tree is detached from its old parent and
		// returned again, so the list, the adapter and the first load are set up only once.
		if (rootView != null) {
	        ViewGroup parent = (ViewGroup) rootView.getParent();
	        if (parent != null) {
	            parent.removeView(rootView);
	        }
	    } else {			
	        rootView = inflater.inflate(R.layout.activity_pictures, null);	        
	        
	        loadingView = (LinearLayout) rootView.findViewById(R.id.loading_view);
	        loadingView.setVisibility(View.VISIBLE);	        
	        listView = (XListView) rootView.findViewById(R.id.pictures_gridview);
	        // A transparent color drawable as the selector, so pressed rows get no highlight.
	        listView.setSelector(new ColorDrawable(0));	        
	        tipView = (TextView) rootView.findViewById(R.id.tip_tv);
	        emptyView = (ImageView) rootView.findViewById(R.id.image);
	        
	        android.view.Display display = getActivity().getWindowManager().getDefaultDisplay(); 
	        DisplayMetrics dMetrics = new DisplayMetrics();         
	        display.getMetrics(dMetrics);
	        pageWidth = dMetrics.widthPixels - 20;
	        
	        // The static adapter is replaced each time a new view tree is built, and needReload is
	        // cleared because the first load below covers it.
	        adapter = new PicturesGridViewAdapter(getActivity());
	        needReload = false;
	        listView.setAdapter(adapter);
	        
	        listView.setPullLoadEnable(true);
	        listView.setXListViewListener(this);
	        listView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(PLA_AdapterView<?> parent, View view,
						int position, long id) {
					List<ContactBase.Picture> pictures = adapter.pictures;
					// The id equal to the list size lies past the last picture and opens nothing;
					// with 5 pictures, ids 0 to 4 open a detail and id 5 is ignored.
					if (id != pictures.size()) {
						ContactBase.Picture pic = pictures.get((int)id);
						openFeedDetail(pic.id, (int)id);	
					}
				}
	        });
	        
	        // Posted to the main-thread handler, so the request's callbacks (which touch the list,
	        // the empty view and toasts) come back on the UI thread; page 1 is shown through it.
	        handler.post(new Runnable() {
				@Override
				public void run() {
					loadPictures();					
				}
			});
	    }               
		return rootView;
	}
	
	/**
	 * Marks a request as running, but a page is requested only once a first page has arrived.
	 */
	private void refreshIfLoaded() {
		loading = true;
		
		if (pageLoaded) loadPictures();
	}
	
	// Loads the next page unless a request is still running
	@Override
    public void r() {
    	if (!loading) {
    		// Page 1 or a page not yet loaded may be requested; nothing starts while `loading` is
    		// true.
    		if (page == 1 || lastPage != page) {
    			refreshIfLoaded();
    		}
    	} 		
    }
    
    // Reloads from the first page
    @Override
    public void q() {    	    	
    	// After a reset to page 1, onSuccess clears the adapter before the new first page is
    	// appended.
    	page = 1;
    	loadPictures();    	 	        
    }
    
    /**
     * Fetches the full feed by id and opens FeedUI with it as the "trend" extra and the list
     * position as "position", using request code 1003.
     */
    public void openFeedDetail(int id, int pos) {    	
        ApiClient.getInstance().viewFeed(id, new ApiCallback() {
			
			@Override
			public void onSuccess(ApiResponse apiResponse) {
				String feedJson = apiResponse.getString("feed");
				Feed feed = BaseModel.gson().fromJson(feedJson, Feed.class);
				// These three lists are dropped so they are not parcelled into the Intent extra.
				feed.likeUsers = null;
				feed.tags = null;
				feed.replies = null;
				
				Intent intent = new Intent(context, FeedUI.class);
				intent.putExtra("trend", (Parcelable) feed);
				intent.putExtra("position", pos);
				
				startActivityForResult(intent, 1003);									
			}
			
			@Override
			public void onNetworkError() {
				Log.d("User", "onNetworkFailre");				
			}
			
			@Override
			public void onFinish() {
				Log.d("User", "onComplete");
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.d("User", "onFailure");				
			}

			@Override
			public void onError2(ApiResponse apiResponse) {
				Log.d("User", "onError");			
			}
		});
    }
    
    /**
     * Shows a progress dialog while the server deletes the picture taken from the "picture" extra;
     * the dialog message is null when this fragment is not attached.
     */
    public void deletePicture(Intent intent, final Context context) {     	
    	final CustomProgressDialog progress = new CustomProgressDialog(context);
    	progress.setMessage(isAdded() ? getResources().getString(R.string.deleting) : null);
        progress.show();    		
		
    	final Feed picture = (Feed) intent.getParcelableExtra("picture");
    	ApiClient.getInstance().deletePicture(
    			picture.id, 
			new ApiCallback() {
				@Override
				public void onSuccess(ApiResponse apiResponse) {
					// Found by id: the position is the calling list's, and with the settings tab
					// never opened there is no grid yet (it loads fresh when opened). The save runs
					// after removal, so the stored user matches the list. If that removes the last
					// picture, savePictures returns early and the stored list keeps its old contents.
					if (adapter != null) {
						// Walks backwards, so removing index i does not shift the entries still to
						// be visited; every entry with the matching id is removed.
						for (int i = adapter.getCount() - 1; i >= 0; i--) {
							if (adapter.pictures.get(i).id == picture.id) adapter.removeAt(i);
						}
						savePictures();
					}
				}
				
				@Override
				public void onNetworkError() {
					progress.dismiss();
	    			Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onFinish() {
					progress.dismiss();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					progress.dismiss();
	    			Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onError2(ApiResponse apiResponse) {
					progress.dismiss();
	    			Toast.makeText(context, apiResponse.getErrorDescription(), Toast.LENGTH_SHORT).show();
				}
			}
		);    	
    }
    
    /**
     * Requests the page held in `page`; the error toasts carry a null message when this fragment
     * is not attached to an activity.
     */
    public void loadPictures() {
    	loading = true;
    	ApiClient.getInstance().listMyPictures(
    			page,
    			new ApiCallback() {
					@Override
					public void onNetworkError() {		     			
		     			String msg = (PicturesUI.this.isAdded()) ? getResources().getString(R.string.network_error) : null;
		     			Toast.makeText(MainTabUI.getCurrentContext(), msg, Toast.LENGTH_SHORT).show();    			
					}
					
					public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {				 		     			
		     			String msg = PicturesUI.this.isAdded() ? getResources().getString(R.string.server_error) : null;
		     			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onSuccess(ApiResponse apiResponse) {
						String picturesJson = apiResponse.getString("pictures");												
						ContactBase.Picture[] fetchedPictures = BaseModel.gson().fromJson(picturesJson, ContactBase.Picture[].class);
						pictures = fetchedPictures;						
						// An empty first page shows the empty image; an empty later page leaves
						// the list as it is.
						if (pictures != null && pictures.length > 0) {
							if (page == 1) adapter.clear();
							
			 				handler.sendEmptyMessage(0);
		                } else {
		                	if (page == 1) {
		                		emptyView.setVisibility(View.VISIBLE);
		                	}
		                }	
						lastPage = page;
			 			page ++;	
						pageLoaded = true;						
	 					
	 					int pageCount = apiResponse.getInt("pageCount");	 					
	 					// `page` has just been incremented, so it is past the last page once it
	 					// exceeds pageCount; for example, with pageCount 3, loading page 3 makes
	 					// page 4 and listView.o() is called.
	 					if (pageCount < page) {
	 						listView.o();
		                }	 														
					}

					@Override
					public void onError2(ApiResponse apiResponse) {
						Toast.makeText(getActivity(), apiResponse.getErrorDescription(), Toast.LENGTH_SHORT).show();								
					}
					
					@Override
					public void onFinish() {
						// Clears the flag so r() can start the next page, and calls listView.a()
						// after every request, whatever its outcome.
						loading = false;
		    			listView.a();
					}
    			}
    		);    	    	
    }
    
    //Save the adapter's pictures into the current user
	public void savePictures() {		
		if (adapter.getCount() == 0) return;
    	
		// The adapter's list becomes the user's picture list and is written back through
		// User.current(user).
		User user = User.current();
		if (user != null) {
			user.pictures = adapter.pictures;			
			User.current(user);						
		}
    }
	
	@Override
	public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onResume() {
		super.onResume();

		// Loads the page held in `page`, not necessarily page 1; when no list was ever built, the
		// adapter is created on MainTabUI's current context first.
		if (needReload) {    		
    		if (PicturesUI.adapter == null) {
    			PicturesUI.adapter = new PicturesGridViewAdapter(MainTabUI.getCurrentContext());    			    		
    		}	    		 
    		savePictures();
    		loadPictures();    		    		
    	}
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Shows the save button once the typed text differs from the stored about text; returning
		// false lets the key event reach the view as usual.
		String about = aboutEdit.getText().toString();
		if (((about.length() > 0 && User.current().about == null) || 
			(about.equals(User.current().about) == false)) &&
			saveButton.getVisibility() != View.VISIBLE) {
			this.saveButton.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int key = v.getId();
		int clickedFlag = clickMap.get(key);
		if (clickedFlag >= 0) return;
	}
	
}

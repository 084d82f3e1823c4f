/*
 * Shows a user's profile, with a header of avatar, ID, follower and like counts, an info line and
 * about text, above a paged, editable picture list. onCreateView builds the view once, takes the
 * signed-in User and some intent extras, and calls initView. initView wires the list and adapter.
 * It then either shows the user's stored pictures and calls loadPictures, or, with only a userId,
 * calls fetchProfile. fetchProfile fills each header view the first time, appends the contact's
 * pictures and calls fetchFollowStatus for the follow flags. Both loaders advance a page counter
 * and show or hide the list footer by comparing it with the response's pageCount.
 */
package com.cybevik.ui.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.cybevik.model.Contact;
import com.cybevik.model.ContactBase;
import com.cybevik.model.User;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.ui.base.widget.HeartLayout;
import com.cybevik.ui.feed.FeedListUI;
import com.cybevik.util.BitmapSampler;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestHandle;

import java.util.List;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class ProfileFragmentUI extends Fragment implements SetPicturesListView.OnLoadMoreListener {
    private ProfilePicturesAdapter picturesAdapter;        
    private RequestHandle profileRequest;
	private View rootView;
    @SuppressWarnings("unused")
	private Dialog progressDialog;    
	public SetPicturesListView picturesList;
	private TextView idView;
	public User user;
	private RequestHandle likeRequest;
	private RequestHandle replyRequest;
	private RequestHandle contactRequest;
	private RequestHandle infoRequest;
	private RequestHandle photoRequest;
	private RequestHandle picRequest;
	private RequestHandle followStatusRequest;
	Handler handler = new Handler();
	public ImageView avatarView;
	
	private TextView infoView;
	private TextView nameView;
	private TextView aboutView;	
	private int actionPosition; 
	private boolean showAction;
	
	/**
	 * sortField and showIdKey are set only when displayShowId is known; until then null values are
	 * sent to listPictures.
	 */
	private String sortField;
	private String showIdKey;	
	private int contactId; 
	/**
	 * Raw screen coordinates of the last ACTION_DOWN on the heart layout, shared statically.
	 */
	public static float touchX;
	public static float touchY;
	/**
	 * Static reference to the current heart layout; onDestroy clears it only when it still belongs
	 * to this fragment.
	 */
	public static HeartLayout heartLayout;
	private LinearLayout loadingView;
	/**
	 * Page passed to getUserHome; it starts at the int default 0 and is reset to 0 on a rebuild in
	 * onResume.
	 */
	private int profilePage;
	/**
	 * One-based page for listPictures. fetchProfile also reads it to decide whether to clear the
	 * adapter.
	 */
	private int pageNumber = 1;
	/**
	 * Lets the first onResume, which follows view creation, pass without a rebuild.
	 */
	private boolean resumedBefore;
	private int userId;
	private int friendFlag;
	private int followFlag;
	private int fanFlag;
	private WebImageView avatarImage;
	private TextView likeCountView;
	private TextView followsCountView;
	
	private String type;
	private String displayShowId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							ViewGroup container, Bundle savedInstanceState) {
	    // A later onCreateView detaches the existing view tree from its old parent and returns it,
	    // so initView runs only once from here.
	    if (rootView != null) {
	        ViewGroup parent = (ViewGroup) rootView.getParent();
	        if (parent != null) {
	            parent.removeView(rootView);
	        }
	    } else {
	    	
	        rootView = inflater.inflate(R.layout.activity_profile_fragment, null);
						
			progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
	        progressDialog.setContentView(R.layout.dialog);
	        progressDialog.setCancelable(true);
	        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    
	        // userId and displayShowId start from the signed-in user; fetchProfile and
	        // fetchFollowStatus may replace them later.
	        user = User.current();			
		
			Intent intent = getActivity().getIntent();				
			contactId = intent.getIntExtra("contactId", 0);			
			type = intent.getStringExtra("type");	
			
			userId = user.id;						
			displayShowId =user.showId;
			
			String acPosition = intent.getStringExtra("acposition");
			// The "acposition" extra arrives as a string and is parsed to an int; a non-numeric
			// value makes Integer.valueOf throw NumberFormatException.
			if (acPosition != null) {
				actionPosition = Integer.valueOf(acPosition);
			}
			showAction = intent.getBooleanExtra("showAction", false);
			
			initView();
		}
	    return rootView;
	}
	
	/**
	 * Loads the profile page given by profilePage for userId and fills the header and picture list
	 * from the returned "user" object.
	 */
	private void fetchProfile() {
		profileRequest = ApiClient.getInstance().getUserHome(userId, profilePage,
            new ApiCallback() {
                @Override
                public void onNetworkError() {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e("ProfileUI", new String(responseBody));
                    showLoadError();
                }

                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    String userJson = apiResponse.getString("user");
                    // A missing or empty "user" string ends here, and the loading view stays
                    // visible.
                    if (TextUtils.isEmpty(userJson)) return;
                    
                    try {
	                    Contact contact = BaseModel.gson().fromJson(userJson, Contact.class);
	                    if (loadingView!=null) loadingView.setVisibility(View.GONE);

	                    if (contact == null) return;
	                    
	                    // `user` now refers to the fetched contact; the adapter and displayShowId
	                    // follow it before the follow status is requested by showId.
	                    user = (User) contact;
	                    picturesAdapter.setContact(contact);
	                    picturesAdapter.setShowId(contact.showId);
	                    displayShowId = contact.showId;
	                    
	                    fetchFollowStatus(displayShowId);
	                    
	                    // Each header view is looked up and filled only while its field is null,
	                    // so the header is written once and later pages do not touch it.
	                    if (avatarImage==null) {                                      
	                        avatarImage = (WebImageView)rootView.findViewById(R.id.avatar);                   
	                        avatarImage.setImageUrl(contact.avatar + "!200");             
	                    }
	                    avatarView = null;                              
	                      	                    
	                    if (idView==null) {
		                    idView = (TextView)rootView.findViewById(R.id.user_id);
		                    idView.setText("ID号：" + displayShowId);                    
	                    }
	                    
	                    // Html.fromHtml renders the count in black and the label in grey; with
	                    // fanCount 12, the black part reads 12.
	                    String followsCountExtra = "<font color=\"#000000\">" + String.valueOf(user.fanCount) + "</font>&nbsp;" + "<font color=\"#C2C2C2\">个关注者</font>";                                                                                                    
	                    if (followsCountView == null) {	                                      
		                    followsCountView = (TextView) rootView.findViewById(R.id.follows_count);
		                    followsCountView.setText(Html.fromHtml(followsCountExtra));	                    
	                    }
	                    
	                    String likeCountExtra = "<font color=\"#000000\">" + String.valueOf(user.feedLikeCount) + "</font>&nbsp;" + "<font color=\"#C2C2C2\">个赞</font>";                                                                    
	                    if (likeCountView == null) {
		                    likeCountView = (TextView) rootView.findViewById(R.id.feedLikeCount);	                   
		                    likeCountView.setText(Html.fromHtml(likeCountExtra));
	                    }
	                    
	                    if (infoView==null) {
		                    infoView = (TextView)rootView.findViewById(R.id.user_info);
		                    nameView = (TextView)rootView.findViewById(R.id.user_name);
		                    aboutView = (TextView)rootView.findViewById(R.id.user_about);
		                    String gender = "";
		                    // Gender 1 and 2 map to the two symbols; any other value leaves the
		                    // segment empty.
		                    if (contact.gender == 1) {          
		                        gender = "♂";   
		                    } else if (contact.gender == 2) {                   
		                        gender = "♀";
		                    }               
		                    
		                    String about;
		                    if (contact.about != null && !contact.about.equals("")) {
		                        about = contact.about;                                              
		                    } else {
		                        about = "主人很懒,没有留下什么签名^_^";
		                    }
		                    nameView.setText(contact.name);
		                    // With a birthday, the info line includes the constellation that
		                    // contact.constellation works out; without one it reads school, gender
		                    // and age, for example "X|♂|20" followed by the age suffix.
		                    if (!"".equals(contact.birthday) && contact.birthday != null) {
		                      infoView.setText(contact.school + "|"  + gender + "|"+ contact.constellation(contact.birthday, getActivity())+ "|" + contact.age + "岁");  
		                    } else {
		                      infoView.setText(contact.school + "|" + gender + "|" + contact.age + "岁");
		                    }
		                    		                    
		                    aboutView.setText(about);               	                    
		                    nameView.setGravity(Gravity.CENTER);
		                    infoView.setGravity(Gravity.CENTER);
		                    aboutView.setGravity(Gravity.CENTER);	                      
	                    }
	
	                    // Only a non-empty list changes the adapter; whether it is cleared depends
	                    // on pageNumber, the counter loadPictures uses, not on profilePage.
	                    if (contact.pictures != null  && contact.pictures.size() > 0) {
	                    	if (pageNumber == 1) picturesAdapter.clear();
	                    	
	                        List<ContactBase.Picture> pictures = contact.pictures;	             
	                    	picturesAdapter.addPictureList(pictures);	                                
	                        
	                        int pageCount = apiResponse.getInt("pageCount");	                                
	                        // The counter goes up before the check. With pageCount 2, the first
	                        // pages take it from 0 to 1 and from 1 to 2, keeping the footer each
	                        // time. The next takes it to 3, which hides the footer and drops the
	                        // scroll listener.
	                        profilePage ++;	                                
	                        if (pageCount >= profilePage) {	                                    	
	                            picturesList.checkFooter();
	                        } else {
	                            picturesList.hideFooter();
	                            picturesList.clearScrollListener();
	                        }
	                        if (contact.pictures==null || contact.pictures.size() == 0) {
	                            picturesList.hideFooter();
	                            picturesList.clearScrollListener();
	                        } 	                                                                        
	                    }
                    } catch (JsonSyntaxException ex) {
                    	showLoadError();
                    }  
                }
                    
                @Override
                public void onFinish() {
                   
                    // The footer is hidden after every request, whatever its outcome.
                    picturesList.hideFooter();                                      
                }

                @Override
                public void onError2(ApiResponse apiResponse) {
                    Toast.makeText(getActivity(), apiResponse.getErrorDescription(), Toast.LENGTH_SHORT).show();
                }               
            }               
    	);              
	}
	
	/**
	 * Appends the user's stored pictures without clearing the adapter, so they show before the
	 * network page arrives.
	 */
	private void showSavedPictures() {     
		if (this.user.pictures != null && this.user.pictures.size() > 0) {
			if (this.user.pictures != null) {      		
				picturesAdapter.addPictureList(user.pictures);        		
	    	}
		}
	}
	
	/**
	 * Decodes the drawable resource downsampled for the given target size through BitmapSampler.
	 */
	public Bitmap getBackground(int backgroundResource, int dstWidth, int dstHeight) {
		return BitmapSampler.decodeSampledBitmap(getResources(), backgroundResource, dstWidth, dstHeight);
	}
	
	
	/**
	 * Looks the user up by showId and stores its follow, friend and fan flags; userId is
	 * overwritten with the returned id.
	 */
	public void fetchFollowStatus(String showId) {
		followStatusRequest = ApiClient.getInstance().getUserHomeByShowId(showId, new ApiCallback() {
			@Override
			public void onNetworkError() {
				Log.d("ffcont", "onNetworkFailre");				
			}

			@Override
			public void onSuccess(ApiResponse apiResponse) {
				String userJson= apiResponse.getString("user");
				User user = BaseModel.gson().fromJson(userJson, User.class);
				if (user == null) return;
				 followFlag = user.isFollow;
				 friendFlag = user.isFriend;
				 userId = user.id;
				 fanFlag = user.isFan;				 					      
		         // The message is sent from a fresh thread to the handler.
		         new Thread(new Runnable(){
		         	public void run() {
		         		handler.sendEmptyMessage(0x101);	
		         	}
		         }).start();         					
			}
			
			@Override
			public void onFinish() {				
			}
			
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("ffcont", "onFailure");		
			}
			
			@Override
			public void onError2(ApiResponse apiResponse) {
				Log.d("ffcont", "onError");
			}
		});
	}
	
	public void initView() {      
		heartLayout = (HeartLayout) rootView.findViewById(R.id.heart_layout);		
		// Records the raw touch point on ACTION_DOWN. It returns false, so the touch still goes on
		// to the layout's children.
		heartLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {								
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchX = event.getRawX();
					touchY = event.getRawY();
					break;
				}
				return false;
			}
		});			

		
	    loadingView = (LinearLayout) rootView.findViewById(R.id.loading_view);
        picturesList = (SetPicturesListView) rootView.findViewById(R.id.profile_list);
        picturesAdapter = new ProfilePicturesAdapter(picturesList, getActivity(), this.user);
        picturesList.setOnLoadMoreListener(this);
        
        if (displayShowId != null) {      
        	picturesAdapter.setShowId(displayShowId);                	
        }
        
        
        // (int)(Math.random() * 10) gives 0 to 9, and % 6 folds that to 0 to 5; for example, 7
        // becomes 1 and 9 becomes 3.
        switch((int) (Math.random() * 10) % 6) {
        case 0:
            getBackground(R.drawable.icon_background_0, 685, 370);
            break;
        case 1:
            getBackground(R.drawable.icon_background_1, 685, 370);
            break;
        case 2:
            getBackground(R.drawable.icon_background_2, 685, 370);
            break;
        case 3:
            getBackground(R.drawable.icon_background_3, 685, 370);
            break;
        case 4:
            getBackground(R.drawable.icon_background_4, 685, 370);
            break;
        case 5:
            getBackground(R.drawable.icon_background_5, 685, 370);
            break;
        case 6:
        	getBackground(R.drawable.icon_background_6, 685, 370);
            break;
        }
        
        
        picturesList.setAdapter(picturesAdapter);       
        
        picturesAdapter.setEditable(true);
        picturesList.checkFooter();
        
        // With a user, stored pictures are shown at once and the first page is fetched by showId.
        // Only with no user but a nonzero userId is the whole profile fetched, with the loading
        // view shown.
        if (user != null || userId != 0){               
            if (user != null) {
            	
                if (user.pictures != null && user.pictures.size() > 0) {
                    showSavedPictures();  
                }
                loadPictures();
            } else {  
            	if (userId != 0){
                    loadingView.setVisibility(View.VISIBLE);
                    fetchProfile();
            	}
            }                
        }
	}
	
		
		
	/**
	 * Keys the request by showId whenever displayShowId is known; otherwise the earlier showIdKey
	 * and sortField are sent unchanged.
	 */
	public void loadPictures() {
		
		ApiClient client = ApiClient.getInstance();

		if (displayShowId != null) {
			showIdKey = displayShowId;			
			picturesAdapter.setShowId(displayShowId);								
			sortField = "showId";			
		}
		client.listPictures(showIdKey, sortField, pageNumber, new ApiCallback() {
	        @Override
	        public void onNetworkError() {
	            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	            Log.e("ProfileUI", new String(responseBody));
	            showLoadError();
	        }

	        @Override
	        public void onSuccess(ApiResponse apiResponse) {
	            String picturesJson = apiResponse.getString("pictures");
	            ContactBase.Picture[] pictures = BaseModel.gson().fromJson(picturesJson, ContactBase.Picture[].class);
	            // A null or empty page changes nothing, not even pageNumber, so the next request
	            // asks for the same page again.
	            if(null != pictures && pictures.length > 0) { 
	                
	            	// The first page replaces the adapter and the user's stored pictures.
	            	if (pageNumber == 1) {
	            		picturesAdapter.clear();
	            		// Page 1 also replaces the pictures stored on `user`.
	            		user.updatePictures(pictures);	
	            	}
                    picturesAdapter.addPictures(pictures); 
                    int pageCount = apiResponse.getInt("pageCount");                                
                    pageNumber ++;                                  
                    // With pageCount 3, loading page 3 makes pageNumber 4; the footer is then
                    // hidden and the scroll listener removed, so no more pages are asked for.
                    if (pageCount >= pageNumber) {                                   
                        picturesList.checkFooter();                                 
                    } else {                                    
                        picturesList.hideFooter();
                        picturesList.clearScrollListener();                                 
                    }
                    if (pictures == null || pictures.length == 0) {
                        picturesList.hideFooter();
                        picturesList.clearScrollListener();
                    }                                                                                                                                           
                }
	        }

	        @Override
	        public void onFinish() {
	            picturesList.hideFooter();	            	        
	        }	  
	        
	        @Override
	        public void onError2(ApiResponse apiResponse) {
	            Toast.makeText(getActivity(), apiResponse.getErrorDescription(), Toast.LENGTH_SHORT).show();
	        }
	    });
    }
	

	
	protected void showLoadError() {
	    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
	}
	  

	@Override
	public void onDestroy() {
		// cancel(true) stops the profile and follow-status requests if they are still running; the
		// other handles are only dropped.
		if (profileRequest != null) profileRequest.cancel(true);
		if (followStatusRequest != null) followStatusRequest.cancel(true);
		// The static heartLayout is cleared only when it is this fragment's view, so a newer
		// fragment's reference is kept.
		if (rootView != null && heartLayout == rootView.findViewById(R.id.heart_layout)) heartLayout = null;
		picRequest = null;
		profileRequest = null;
		likeRequest = null;
		replyRequest = null;
		followStatusRequest = null;
		photoRequest = null;
		infoRequest = null;
		contactRequest = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After the first resume, onResume runs initView again from the first page whenever the
		// flag is set. That rebuilds the adapter, replacing the listeners, the adapter and the loaded list.
		if (FeedListUI.loadFinished && resumedBefore) {
			pageNumber = 1;
			profilePage = 0;
			initView();
		}
		// Set after the check, so the resume right after view creation never triggers the rebuild.
		resumedBefore = true;
	}

}

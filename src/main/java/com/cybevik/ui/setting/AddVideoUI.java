/*
 * Posts a recorded video: it loops a preview of the clip and, when the release row is tapped, runs
 * a chain of two uploads and a server call. The thumbnail goes up first and its URL is stored in
 * post.url. Only that completion starts the video upload, whose URL goes into post.videourl, and
 * only then does submitPost send both URLs, the typed description and a fixed size to the API. The
 * screen closes right after the first upload starts, so the later steps run inside the upload
 * listeners. MainTabUI.videoReady is true while the chain runs; it is reset when an upload fails
 * or is cancelled, when the API call finishes, or when the user backs out.
 */
package com.cybevik.ui.setting;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.media.MediaService;
import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.util.FileUtils;
import com.cybevik.model.MediaItem;
import com.cybevik.model.User;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.MainTabUI;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.apache.http.Header;

public class AddVideoUI extends CommonUI {
	private VideoView videoView;
	private EditText contentEdit;
	private ProgressBar loadingBar;
	private CustomProgressDialog progressDialog;
	private RelativeLayout videoContainer;
	private RelativeLayout titleWrapper;
	private Button sendButton;
	protected static final String TAG = AddVideoUI.class.getSimpleName();
	/**
	 * Carries the thumbnail URL, video URL and size across the upload callbacks; each step fills
	 * in part of it before submitPost reads it.
	 */
	private MediaItem post;
	private static String imagePath;
	private static String videoPath;
	/**
	 * Per-user upload folder built from the current user's id in onCreate; the thumbnail goes
	 * under userpic/ plus this value, the video directly under it.
	 */
	private  String userDir;
	
	/**
	 * Last step of the chain, called from the video upload listener, so post.url and post.videourl
	 * must both be set by then.
	 */
	private void submitPost(MediaItem newMedia) {
		ApiClient client = ApiClient.getInstance();
		String description = contentEdit.getEditableText().toString();
		
		 client.addVideo(newMedia.url, description, newMedia .width,
		  newMedia .height,newMedia.videourl,new ApiCallback() {
		 
		  @Override
		  public void onNetworkError() {
		 Toast.makeText(AddVideoUI.this,
		 getString(R.string.network_error), Toast.LENGTH_SHORT)
		 .show();
		  }
		 
		  @Override
		  public void onFailure(int statusCode, Header[] headers, byte[] responseBody 
		    , Throwable error) {
		  Log.e(TAG, new String(responseBody), error);
		  Toast.makeText(AddVideoUI .this,
		  getString (R.string.server_error), Toast.LENGTH_SHORT).show();
		  }	 
		  @Override
		  public void onSuccess(ApiResponse response) {
		  Toast.makeText(AddVideoUI .this,
		  getString(R.string.push_ok), Toast.LENGTH_SHORT) .show();	  
		  }	 
		  @Override
		  public void onFinish() {
			  // onFinish runs after every outcome, so the feed always gets message 1 and the flag
			  // is always cleared once the API call ends.
			  if (progressDialog!=null) {
					progressDialog.dismiss();
				}  
		  MainTabUI.feedHandler .sendEmptyMessage(1);
		  MainTabUI.videoReady=false;
		 }	 
		  @Override
		  public void onError2(ApiResponse response) {
		  Toast.makeText(AddVideoUI.this, response.getErrorDescription(),
		  Toast.LENGTH_SHORT).show();
		 }
		 });
		  }
		  

	protected void finishActivity() {
		finish();
	}
	/**
	 * Only state 2 starts an upload: videoPath goes to the dnvideo namespace under userDir. It is
	 * called with 2 from the thumbnail listener once post.url holds the thumbnail URL.
	 */
	protected void uploadVideo(int state) {
		MediaService mediaService = AlibabaSDK.getService(MediaService.class);
		switch (state) {
		case 1:
			
			break;
		case 2:
			UploadListener listener = new UploadListener() {
			      @Override
			      public void onUploading(com.alibaba.sdk.android.media.upload.UploadTask task) {
			    	  Log.e("listener", "---上传中---"+"已上传大小："+task.getCurrent()+" 总文件大小："+task.getTotal());
			      }
			      @Override
			      public void onUploadFailed(com.alibaba.sdk.android.media.upload.UploadTask task, FailReason
			reason) {
			    	  Log.e("", "---上传失败---");
			    	  // A failed video upload ends the chain here: the flag is cleared and
			    	  // submitPost never runs.
			    	  MainTabUI.videoReady=false;
			    	  Toast.makeText(AddVideoUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			    	  
			     }
			      @Override
			      public void onUploadCancelled(com.alibaba.sdk.android.media.upload.UploadTask task) {
			    	  Log.e("", "---上传取消---");
			    	  MainTabUI.videoReady=false;
			}
			      @Override
			      public void onUploadComplete(com.alibaba.sdk.android.media.upload.UploadTask task) {
			    	  
			    	  Log.e("", "---上传成功---"+"URL:"+task.getResult().url);
			    	  // Both URLs are set at this point, so the post can be sent.
			    	  post.videourl=task.getResult().url;
			    	  submitPost(post);
			    
			     }
			   };
				UploadOptions uploadOptions = new UploadOptions.Builder().dir(userDir).build();
				mediaService.upload(new
						File(videoPath), "dnvideo", uploadOptions, listener);
			break;
		}
	
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_video);
		userDir=FileUtils.formatIdAsPath(User.current().id);
		post=new MediaItem();
		// Every post is sent as 480 by 480; nothing here reads the clip's real dimensions.
		post.width=480;
		post.height=480;
		Bundle data=getIntent().getExtras();
		// The paths are replaced only when both extras are present; otherwise the static values
		// left by an earlier launch of this screen are used.
		if (data.getString("imagepath")!=null&&data.getString("videopath")!=null) {
			imagePath=data.getString("imagepath");
			videoPath=data.getString("videopath");
		}
		titleWrapper = (RelativeLayout) findViewById(R.id.root);
		videoView = (VideoView) findViewById(R.id.videoTv);
		videoContainer = (RelativeLayout) videoView.getParent();
		contentEdit=(EditText) findViewById(R.id.content_edit);
		hideKeyboard(contentEdit);
		loadingBar=(ProgressBar) findViewById(R.id.loading);
		sendButton = (Button) findViewById(R.id.btn_send);
		// Replaces the root view found above, so the back listener below is attached to the title
		// view.
		titleWrapper = (RelativeLayout) findViewById(R.id.title_wrapper);
		RelativeLayout releaseBtn = (RelativeLayout) findViewById(R.id.release);
		releaseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks a post as in progress before any upload starts; each failure, cancel or
				// final API result clears it again.
				MainTabUI.videoReady=true;
				Intent intent = new Intent(AddVideoUI.this, MainTabUI.class);
				PendingIntent contentIntent = PendingIntent.getActivity(AddVideoUI.this, 0,
						new Intent(), 0);
				MediaService mediaService = AlibabaSDK.getService(MediaService.class);
				UploadListener listener = new UploadListener() {
			      @Override
			      public void onUploading(com.alibaba.sdk.android.media.upload.UploadTask task) {
			    	  Log.e("listener", "-image--上传中---"+"已上传大小："+task.getCurrent()+" 总文件大小："+task.getTotal());
			      }
			      @Override
			      public void onUploadFailed(com.alibaba.sdk.android.media.upload.UploadTask task, FailReason
			reason) {
			    	 Log.e("", "---上传失败---");
			    	  Toast.makeText(AddVideoUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			    	  MainTabUI.videoReady=false;
			     }
			      @Override
			      public void onUploadCancelled(com.alibaba.sdk.android.media.upload.UploadTask task) {
			    	  Log.e("", "---上传取消---");
			    	  MainTabUI.videoReady=false;
			}
			      @Override
			      public void onUploadComplete(com.alibaba.sdk.android.media.upload.UploadTask task) {
			    	  Log.e("", "---上传成功---"+"URL:"+task.getResult().url);
			    	  // The thumbnail URL must be stored before the video upload starts, because
			    	  // submitPost reads it only after that second upload completes.
			    	  post.url=task.getResult().url;
			    	  uploadVideo(2);
			     }
			   };
				UploadOptions uploadOptions = new UploadOptions.Builder().dir( "userpic/"+userDir).build();
				mediaService.upload(new
						File(imagePath), "dnvideothumbnail", uploadOptions, listener);
				// Does not wait for the uploads: the feed is signalled with message 0 and the
				// screen closes while the listeners carry the chain on.
				MainTabUI.feedHandler.sendEmptyMessage(0);
				finishActivity();
			}
		});
			titleWrapper.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Backing out starts no upload and clears the in-progress flag.
							finishActivity();
							MainTabUI.videoReady=false;
						}
					});
			// Playback is started here and again in onPrepared, where looping is switched on so
			// the preview repeats.
			videoView.setVideoPath(videoPath);
			videoView.start();
			videoView.seekTo(0);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					mp.setLooping(true);
				}
			});
			contentEdit.setHint(R.string.click_to_write_description);
			contentEdit.setHintTextColor(Color.GRAY);
		}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call so the analytics agent records each period this screen is
		// visible.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}

/*
 * Lets the user choose a picture from the gallery or camera, decodes and checks it on a background
 * thread, previews it at full layout width, and publishes it with the typed description. Control
 * runs from onCreate or the picker dialog to onActivityResult, then loadPicture, then showPicture,
 * which fills uploadPicture. submit then gets upload credentials, UploadTask uploads the file,
 * and publishPicture sends the result. handlePictureResponse returns the published picture to the
 * caller with result code 333 and closes the screen. The shared state is uploadPicture, the four
 * credential strings, the uploadable flag and progressDialog.
 */
package com.cybevik.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.ContactBase;
import com.cybevik.model.MediaItem;
import com.cybevik.model.User;
import com.cybevik.ui.CommonUI;
import com.cybevik.util.ImageUtils2;
import com.cybevik.util.ScreenUtils;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;

public class AddPictureUI extends CommonUI {
	
	protected static final String TAG = AddPictureUI.class.getSimpleName();
	/**
	 * Guards submit against running twice. Set false when a submit starts and set true again when
	 * no picture is chosen, or when the credential request, the upload or the publish fails.
	 */
	private boolean uploadable = true;
	/**
	 * policy, signature, bucket and picSignature come from getUploadSecret. A non-null
	 * picSignature lets submit reuse them, and handlePictureResponse clears it so the next submit
	 * fetches fresh ones.
	 */
	private String policy;
	private String signature;
	private String bucket;
	private String picSignature;
	
	private int screenWidth;
	private RelativeLayout root;
	private ImageView imageView;
	private RelativeLayout contentLayout;
	private EditText contentEdit;
	private ProgressBar loadingBar;
	/**
	 * Created empty in onCreate and filled by showPicture. UploadTask then changes url and size
	 * in place and sets uploaded, so a later submit does not upload the same picture again.
	 */
	private MediaItem uploadPicture;
	private CustomProgressDialog progressDialog;
	private Button sendButton;
	/**
	 * The file the camera is asked to write to. onActivityResult reads it for request code 2
	 * because the camera result intent is not used for the image. It is kept in the saved state,
	 * because the screen may be recreated while the camera is open.
	 */
	private Uri cameraUri;
	/**
	 * Set by loadPicture. While it is null, onResume treats the screen as having no picture yet.
	 */
	private String currentPath;
	private AlertDialog selectDialog;
	/**
	 * Becomes true at the first onPause, so the picker reopens in onResume only after returning,
	 * not at first launch.
	 */
	private boolean paused;
	private int screenHeight;
	
	/**
	 * Sends the uploaded URL, the final width and height, and the current description text.
	 * Success goes to handlePictureResponse, and onFinish dismisses the progress dialog whatever
	 * the outcome.
	 */
	private void publishPicture(MediaItem picture){
		ApiClient api = ApiClient.getInstance();
		String content = contentEdit.getEditableText().toString();
		
		api.addPicture(picture.url, content, picture.width, picture.height, new ApiCallback() {
			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(AddPictureUI.this, response.getErrorDescription(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetworkError() {
				Toast.makeText(AddPictureUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] bodyBytes, Throwable throwable) {
				Log.e(TAG, new String(bodyBytes), throwable);
				Toast.makeText(AddPictureUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ApiResponse response) {
				handlePictureResponse(response);
			}
			
			@Override
			public void onFinish() {
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				uploadable = true;
			}
		});
	}
	
	/**
	 * Sends the tag id and the intent's data URI as text through recordError. Nothing is sent when
	 * the intent or its URI is null. Every callback ignores the answer except success, which only
	 * logs the path.
	 */
	private void reportPicked(final String id, final Intent data) {
		if(data != null){
			final Uri uri = data.getData();
			if(uri != null){
				final String path = uri.toString();
				ApiClient.getInstance().recordError(id, path, new ApiCallback() {
					@Override
					public void onError2(ApiResponse response) {
					}
					
					@Override
					public void onNetworkError() {
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,	byte[] bodyBytes, Throwable throwable) {
					}
					
					@Override
					public void onSuccess(ApiResponse response) {
						Log.e("info",path);
						
					}
					
					@Override
					public void onFinish() {
					}
				});
			}
		}
	}
	
	/**
	 * Same as reportPicked but takes the path directly, for the camera case where the intent
	 * carries no URI.
	 */
	private void reportPath(final String  id, final String path){
		ApiClient.getInstance().recordError(id, path, new ApiCallback() {
			
			@Override
			public void onError2(ApiResponse response) {
			}
			
			@Override
			public void onNetworkError() {
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] bodyBytes, Throwable throwable) {
			}
			
			@Override
			public void onSuccess(ApiResponse response) {
				Log.e("info",path);
			}
			
			@Override
			public void onFinish() {
			}
		});
	}
	/**
	 * Carries the decode outcome from the background thread to the UI thread. errorRes greater
	 * than zero is a string resource marking failure, and otherwise bitmap, path and size are set.
	 */
	private class DecodeResult{
		Bitmap bitmap;
		int errorRes;
		int width;
		int height;
		String path;
	}
	
	/**
	 * Records the path and shows the spinner, then decodes in an AsyncTask. doInBackground calls
	 * decodeImage and onPostExecute calls showDecoded on the UI thread.
	 */
	private void loadPicture(String path){
		currentPath = path;
		loadingBar.setVisibility(View.VISIBLE);
		new AsyncTask(){
			protected DecodeResult decodeImage(String... paths){
				String path = paths[0];
				DecodeResult decodeResult = new DecodeResult();
				try {
					// An EXIF orientation above ORIENTATION_NORMAL means the stored pixels are
					// turned or flipped. The path ImageUtils2 returns is used from then on, and an
					// IOException keeps the original path.
					ExifInterface parser = new ExifInterface(path);
		            int rotation = parser.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		            if(rotation>ExifInterface.ORIENTATION_NORMAL){
		            	path = ImageUtils2.rotateImageFile(path, rotation);
		            }
				} catch (IOException e) {
					
				}
						
				
				Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the size without allocating pixels, so the real
				// decode can be subsampled.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				
				 int srcHeight = options.outHeight;
				 int srcWidth = options.outWidth;
				 if(srcWidth > 0 && srcHeight > 0){
					 
					 // The target height keeps the aspect ratio at screen width. For a 3000x4000
					 // source on a 1080-wide screen the target is 1080x1440.
					 options.inSampleSize = ImageUtils2.calculateInSampleSize(options, screenWidth, 
							 srcHeight*screenWidth/srcWidth);
					 options.inJustDecodeBounds = false;
					 Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					 if(bitmap == null){
						 decodeResult.errorRes = R.string.cant_decode_image;
					 }else{
						 int width= bitmap.getWidth();
						 int height= bitmap.getHeight();
						 // The limits apply to the subsampled bitmap, not the source. If
						 // subsampling yields 375x125, the picture is rejected even though the
						 // file is larger.
						 if(width==0||height==0){
							decodeResult.errorRes=R.string.cant_compress_image;
						 }else if(width<400||height<200){
							decodeResult.errorRes=R.string.picture_to_small;	 
						 }else{
							 decodeResult.bitmap = bitmap;
							 decodeResult.path = path;
							 decodeResult.width = width;
							 decodeResult.height = height;
						 }
						
					 }
		        }else{
		        	// A size of zero means the bounds pass could not read the file, so the error
		        	// is recorded and the activity is asked to finish.
		        	decodeResult.errorRes = R.string.cant_decode_image;
		        	finish();
		        }
				return decodeResult;
			}
			
			// On error it shows the message and reopens the picker so the user can choose again.
			// The spinner is hidden in both cases.
			protected void showDecoded(DecodeResult result){
				if(result.errorRes > 0 ){
					Toast.makeText(AddPictureUI.this, result.errorRes, Toast.LENGTH_SHORT).show();
					showPickerDialog();
				}else{
					showPicture(result.bitmap, result.width, result.height, result.path);
				}
				loadingBar.setVisibility(View.GONE);
			}

			@Override
			protected Object doInBackground(Object... params) {
				return decodeImage((String[])params);
			}

			@Override
			protected void onPostExecute(Object result) {
				showDecoded((DecodeResult)result);
			}
		}.execute(new String[]{path});
		
	}
	
	
	/**
	 * show() must come before setContentView on the dialog window, so the option views exist for
	 * findViewById. The dialog is kept in selectDialog so the camera result can dismiss it.
	 */
	private void showPickerDialog() {
		selectDialog=new AlertDialog.Builder(this).create();
		selectDialog.show();
		Window window = selectDialog.getWindow();
		window.setContentView(R.layout.option_select_picture);
		
		LinearLayout selectFromAlbumLayout=(LinearLayout) window.findViewById(R.id.select_from_album_layout);
		selectFromAlbumLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectDialog.dismiss();
				pickFromAlbum();
			}
		});
		
		LinearLayout photographLayout=(LinearLayout) window.findViewById(R.id.photograph_layout);
		photographLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectDialog.dismiss();
				takePhoto();
			}
		});
		
	}

	/**
	 * Makes a new timestamped jpg in the pictures folder and passes its Uri as the "output" extra,
	 * so the camera writes there. Any exception shows a short failure toast and reopens the
	 * picker.
	 */
	private void takePhoto() {
		try {
			Intent intent = new Intent();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			File file = new File(ImageUtils2.getPicturesDir(), "picture_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
			if(file.exists()){
				file.delete();
			}
			Uri localUri = Uri.fromFile(file);
			cameraUri = Uri.fromFile(file);
			// The intent has no data URI at this point, so reportPicked sends nothing here.
			reportPicked("photograph", intent);
			intent.putExtra("output", localUri);
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			Toast.makeText(this,"失败",Toast.LENGTH_SHORT).show();
			showPickerDialog();
			e.printStackTrace();
		}
	}
		
	/**
	 * Opens a chooser for any image type under request code 1, and a failure reopens the picker.
	 */
	private void pickFromAlbum() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 1);
		} catch (Exception e) {
			Toast.makeText(this,"失败",Toast.LENGTH_SHORT).show();
			showPickerDialog();
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries the MediaStore DATA column for the URI synchronously through
	 * CursorLoader.loadInBackground. It returns null and shows a toast if there is no cursor or
	 * the column cannot be read. startManagingCursor ties the cursor to the activity lifecycle.
	 */
	public String resolveImagePath(final Context cxt, final Uri contentUri) {
		String filePath = null;
		String[] filePathColumn={MediaStore.Images.Media.DATA};
		CursorLoader cur=new CursorLoader(cxt, contentUri, filePathColumn, null, null, null);
		Cursor cursor =cur.loadInBackground();
		if(cursor!=null){
			try{
				startManagingCursor(cursor);
				int columnIndex = 0;
				columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				filePath = cursor.getString(columnIndex);
				
			}catch(Exception e){
				Log.d("AddPictureUI", e.toString());
				Toast.makeText(this, "无法获取该照片，换一张吧o(╯□╰)o", Toast.LENGTH_SHORT).show();
				
			}
		}else{
			Toast.makeText(this, "无法获取该照片，换一张吧o(╯□╰)o", Toast.LENGTH_SHORT).show();
		}
		
		return filePath;
	}
	
	
	
	/**
	 * Sizes the image view to the root width and keeps the aspect ratio. With a 1080-wide root and
	 * an 800x600 picture, the height is 1080*600/800 = 810.
	 */
	protected void showPicture(Bitmap bitmap, int width, int height, String path) {
		int layoutWidth = root.getWidth();
		int layoutHeight = layoutWidth * height/ width;
		
		int rootHeight = root.getHeight();
		
		LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
		layoutParams.width = layoutWidth;
		layoutParams.height= layoutHeight;
		
		
		// When the picture is shorter than the root, contentLayout is stretched to root height and
		// the image is centered a little high. With a root 1700 tall the top margin is
		// (1700-810)/2-10 = 435.
		if(rootHeight > layoutHeight){
			LayoutParams layoutParams2 = (LayoutParams) contentLayout.getLayoutParams();
			layoutParams2.height = rootHeight;
			contentLayout.setLayoutParams(layoutParams2);
			
			layoutParams.topMargin = (rootHeight - layoutHeight)/2 - 10;
		}
		imageView.setLayoutParams(layoutParams);
		imageView.setImageBitmap(bitmap);
		
		// url holds the local file path until UploadTask replaces it with the upload result.
		uploadPicture.width = width;
		uploadPicture.height = height;
		uploadPicture.url = path;
		
		contentEdit.setHint(R.string.click_to_write_description);
		contentEdit.setHintTextColor(Color.GRAY);
	}
	
	/**
	 * Parses the "picture" JSON into ContactBase.Picture, returns it to the caller with result
	 * code 333 and finishes. A missing key or a parse failure leaves the screen open with no
	 * message.
	 */
	protected void handlePictureResponse(ApiResponse response){
		String pictureJson = response.getString("picture");

		// Cleared before parsing, so the next submit always asks for new credentials.
		picSignature = null;
		if(pictureJson != null){
			try{
				ContactBase.Picture picture = BaseModel.gson().fromJson(pictureJson, ContactBase.Picture.class);
				if(picture != null){
					Intent intent = new Intent();
					intent.putExtra("picture", picture);
					setResult(333,intent);
					finish();
					// Position 1 makes the picture the current user's avatar and replaces the
					// whole picture list with this one picture before saving the user.
					if(picture.position  == 1){
						User user = User.current();
						if(user != null){
							user.avatar = picture.url;
							user.pictures = new ArrayList<ContactBase.Picture>();
							user.pictures.add(picture);
							User.current(user);
						}
					
					}
				}
			}catch(JsonSyntaxException e){
				
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Detects the soft keyboard from the gap between the window's root view and root. A gap over
	 * 160 px counts as shown, and contentLayout moves up by half of it. With a 1920 root view and
	 * an 1100 root, the gap is 820 and the margin is -410.
	 */
	public void registerLayoutListener() {
        root.getViewTreeObserver()
        .addOnGlobalLayoutListener(
        		new OnGlobalLayoutListener() {
        			@Override
        			public void onGlobalLayout() {
        				int heightDiff = root.getRootView().getHeight() - root.getHeight();

        				if (heightDiff > 160) { 
        					// keyboardShown makes the shift happen once per keyboard appearance,
        					// not on every layout pass. The hide branch resets the margin only
        					// when the keyboard was up.
        					if(keyboardShown == false){
        						LayoutParams layoutParams2 = (LayoutParams) contentLayout.getLayoutParams();
        						layoutParams2.topMargin = -heightDiff/2;
        						contentLayout.setLayoutParams(layoutParams2);
        					}
        					
        					keyboardShown = true;
        				} else {
        					if(keyboardShown){
        						keyboardShown = false;
        						LayoutParams layoutParams2 = (LayoutParams) contentLayout.getLayoutParams();
        						layoutParams2.topMargin = 0;
        						contentLayout.setLayoutParams(layoutParams2);
        					}
        					
        				}
        			}
        		});
	}

    boolean keyboardShown = false;
    
    /**
     * With no picture chosen it reopens the picker and re-enables submit. Otherwise it shows the
     * progress dialog, hides the keyboard and uploads with cached or freshly fetched credentials.
     */
    protected void submit() {
		if(!uploadable){
			return;
		}
		uploadable = false;
		//判断图片是否能上传
		if(uploadPicture.url==null){
			showPickerDialog();
			uploadable = true;
			return ;
		}
		progressDialog=new CustomProgressDialog(this);
		String message=getString(R.string.uploading_picture);
		progressDialog.setMessage(message);
		progressDialog.show();
		
		ApiClient api = ApiClient.getInstance();
		
		hideKeyboard(contentEdit);
		
		if(picSignature != null){
			new UploadTask().execute(new MediaItem[]{uploadPicture});
			return;
		}
			// On success the four values are stored for reuse and the upload starts. Every failure
			// path dismisses the dialog and sets uploadable back to true.
			api.getUploadSecret("socialAvatar", new ApiCallback() {

				@Override
				public void onError2(ApiResponse response) {
					Toast.makeText(AddPictureUI.this, response.getErrorDescription(), Toast.LENGTH_SHORT).show();
					if(progressDialog != null){
					progressDialog.dismiss();
					}
					uploadable = true;
				}

				@Override
				public void onNetworkError() {
					Toast.makeText(AddPictureUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					uploadable = true;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,	byte[] bodyBytes, Throwable throwable) {
					Log.e(TAG, new String(bodyBytes), throwable);
					Toast.makeText(AddPictureUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					uploadable = true;
				}

				@Override
				public void onSuccess(ApiResponse response) {
					policy = response.getString("policy");
					signature = response.getString("signature");
					bucket = response.getString("bucket");
					picSignature = response.getString("picSignature");
					new UploadTask().execute(new MediaItem[]{uploadPicture});
				}
				
				@Override
				public void onFinish() {
				}
			});
		
	}
	    
	/**
	 * Uploads the given items in place on a background thread and returns the first one, or null
	 * if any step fails.
	 */
	public class UploadTask extends AsyncTask {
		protected MediaItem uploadPictures(MediaItem... pictures) {
			MediaItem uploadedPicture = null;
			try {
				if (pictures != null) {
					for(MediaItem p : pictures){
						if(p != null&&p.url.indexOf("http://")<0&& !p.uploaded){
								
							// Each ImageUtils2 helper returns the path it produced, and that path
							// replaces url in turn.
							p.url = ImageUtils2.copyJpegToCache(p.url);
							p.url = ImageUtils2.copyBmpToCache(p.url);
							// Pictures wider than 750 are reduced to 750 wide with proportional
							// height, so 1000x1500 becomes 750x1125. Subsampling first keeps
							// memory low, and createScaledBitmap then gives the exact size.
							if(p.width>750)
							{
								Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(p.url, options);
								int biHeight = 750*p.height/p.width;
								
								options.inSampleSize = ImageUtils2.calculateInSampleSize(options, 750, 
										biHeight);
								options.inJustDecodeBounds = false;
								Bitmap bitmap = BitmapFactory.decodeFile(p.url, options);
								bitmap= Bitmap.createScaledBitmap(bitmap, 750, biHeight, false);
								// The size is updated before the file is written, so
								// publishPicture reports the reduced dimensions.
								p.width=750;
								p.height=biHeight;
								if(bitmap==null){
									return uploadedPicture;
								}
								File dir = new File(Environment.getExternalStorageDirectory().toString() + "/donever/cache/");
                                File file = new File(dir, "picture_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                                if(!dir.exists()){
                                	dir.mkdirs();
                                }
                                try {
									FileOutputStream out = new FileOutputStream(file);
									// The scaled bitmap is saved as a JPEG at quality 80 under
									// external storage, and that file's path becomes url.
									bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
									out.close();
									p.url = file.getPath();
								} catch (FileNotFoundException e) {
									return uploadedPicture;
								} catch (IOException e) {
									return uploadedPicture;
								}
							}
							// The returned value replaces url, and null ends the task with a null
							// result, which onUploaded reports as a failure.
							p.url = com.d.a.a_2.a(policy, signature, bucket, p.url);
							if (p.url == null) {
								return uploadedPicture;
							} else {
								p.uploaded = true;
							}	
						}
					}
				}
				uploadedPicture = pictures[0];
			} catch (com.upyun.exception.UpYunException e) {

			}
			return uploadedPicture;
		}
		
		/**
		 * Runs on the UI thread. A picture goes on to publishPicture, and null dismisses the
		 * dialog and shows the upload failure message.
		 */
		protected void onUploaded(MediaItem picture){
			super.onPostExecute(picture);
			if(picture != null){
				Log.d(TAG, "Uploader:成功"+picture);
				publishPicture(picture);
			}else{
				progressDialog.dismiss();
				uploadable = true;
				Toast.makeText(getApplicationContext(), getString(R.string.upload_picture_failure), Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return uploadPictures((MediaItem[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onUploaded((MediaItem)result);
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An album result that comes back without a data URI closes the activity.
		if (requestCode == 1) {
			if (data != null) {
				Uri selectedImage = data.getData();
				
				if (selectedImage != null) {
					String contentPath = resolveImagePath(this, selectedImage);
					
					if(contentPath != null){
						Uri.parse(contentPath);
						
					}
				}else{
					finish();
					return;
				}
			}
		}
		// Every result is reported, including cancelled ones, before RESULT_OK is checked.
		reportPicked("result", data);
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 1:
				if(data != null){
					Uri uri = data.getData();
					reportPicked("result_pic", data);
					Log.e("uri", uri.toString());
					String path = null;
					// File-scheme URIs already hold the path, and other schemes are resolved
					// through ImageUtils2 using the intent as well.
					if("file".equals(uri.getScheme())){
						path = uri.getPath();
					}else{
						path = ImageUtils2.getImagePathFromUri(uri, data,this);
					}
					if(path != null){
						loadPicture(path);
					}else{
						Toast.makeText(this, R.string.cant_fetch_image, Toast.LENGTH_SHORT).show();
					}
					

				}
				break;

			case 2:
				// The camera writes to the file given in takePhoto, so the path comes from
				// cameraUri, not from data.
				String path = cameraUri.getPath();
				reportPath("result_camera", path);
				if(path != null){
					if(selectDialog != null){
						selectDialog.dismiss();
					}
					loadPicture(path);
				}else{
					Toast.makeText(this, R.string.cant_fetch_image, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_picture);
		setTitle(R.string.pub_picture);
		setMenuIcon(R.drawable.btn_confirm);
		
		root = (RelativeLayout) findViewById(R.id.root);
		imageView = (ImageView) findViewById(R.id.image);
		contentLayout = (RelativeLayout) imageView.getParent();
		contentEdit = (EditText) findViewById(R.id.content_edit);
		hideKeyboard(contentEdit);
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		// "path" and "pictureUrl" load a picture directly, while "isFrom" 1 opens the album and 2
		// opens the camera.
		Bundle bundle = getIntent().getExtras();
		String path = bundle.getString("path");
		if(path != null){
			loadPicture(path);
		}
		int code = bundle.getInt("isFrom");
		if(code==1){
			pickFromAlbum();
		}else if(code==2){
			takePhoto();
		}
		String url = bundle.getString("pictureUrl");
		if(url!= null){
			loadPicture(url);
		}

		screenWidth =ScreenUtils.getScreenWidth(this);
		screenHeight = ScreenUtils.getScreenHeight(this);
		
		// uploadPicture must exist before any decode finishes, because showPicture writes into it.
		uploadPicture = new MediaItem();

		registerLayoutListener();
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable("cameraUri");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraUri", cameraUri);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_more:
			submit();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		com.umeng.analytics.MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the picker when the user comes back with nothing loaded, for example after
		// cancelling the gallery or camera.
		if(currentPath == null && paused){
			showPickerDialog();
		}
		com.umeng.analytics.MobclickAgent.onResume(this);
		
	}
	
}

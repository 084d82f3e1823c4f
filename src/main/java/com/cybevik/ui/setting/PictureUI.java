/*
 * Shows one picture passed in the starting intent's "picture" extra, sized to the screen width
 * with its aspect ratio, with its time, like count and description when they are set. The menu
 * action opens a confirmation dialog. Confirming returns the picture and its "position" extra with
 * result code deleteResultCode and finishes the activity, so the deletion itself is left to the
 * activity that started this one.
 */
package com.cybevik.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.util.ImageUtils2;
import com.cybevik.util.ScreenUtils;
import com.cybevik.util.TimeUtils;
import com.cybevik.model.ContactBase;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.base.image.SmartImageView;
import com.cybevik.ui.base.widget.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class PictureUI extends CommonUI {
	private SmartImageView imageView;
	private int imageWidth;
	private ContactBase.Picture picture;
	private String imageUrl;
	private int position;
	private TextView timeView;
	/**
	 * Result code set only when deletion is confirmed; the result intent carries "picture" and
	 * "position".
	 */
	public static int deleteResultCode = 222;
	
	/**
	 * The position argument is the one read from the intent, passed through from
	 * onOptionsItemSelected.
	 */
	private void showDeleteDialog(final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.delete_this_picture);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
		        		intent.putExtra("picture", picture);
		        		intent.putExtra("position", position);
		              	// Setting the result before finish makes it reach the starting activity.
		              	setResult(deleteResultCode, intent);
		              	finish();
					}
				});

		builder.setNegativeButton(R.string.give_up,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	 }
	
	private DisplayImageOptions displayOptions;
	
	/**
	 * Built on first use and reused: memory and disk caching, EXIF ignored, power-of-two
	 * downsampling and a 1500 ms fade-in.
	 */
	public DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(1500))
					.build();
		}

		return displayOptions;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_ui);
		setTitle(R.string.photo);
		imageView = (SmartImageView)findViewById(R.id.image);
		timeView = (TextView)findViewById(R.id.time);
		TextView likeCount = (TextView)findViewById(R.id.profile_like_count);
		TextView description = (TextView)findViewById(R.id.description_tv);
		
		Bundle bundle = getIntent().getExtras();
		picture = (ContactBase.Picture)bundle.getParcelable("picture");
		position = bundle.getInt("position");
		
		setMenuIcon(R.drawable.btn_del);
		
		// imageWidth starts at 0 on each new instance, so the screen width is used here.
		if (imageWidth == 0) {
			imageWidth = ScreenUtils.getScreenWidth(this);
		}
		
		// Height keeps the picture's aspect ratio with integer math, multiplying first: a 1080 px
		// screen and an 800x600 picture give 1080 * 600 / 800 = 810.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageWidth, imageWidth * picture.height / picture.width);
		imageView.setLayoutParams(lp);
		
		// imageUrl is null on first create, so the image is always requested here; the check skips
		// a reload of the same URL.
		if (imageUrl == null || !imageUrl.equals(picture.url)) {
			ImageLoader imageLoader = ImageUtils2.initImageLoader(this);
			// Loads the sized URL that ImageUtils2 derives from picture.url and 750; the view is
			// then also given the unsized URL through its own setImageUrl.
			imageLoader.displayImage(ImageUtils2.getSizedImageUrl(
					picture.url, 750), imageView, getDisplayOptions());
			imageUrl = picture.url;
			imageView.setImageUrl(picture.url);
		}
		
		// Zero or null values leave the layout's default text in place.
		if(picture.time != 0) {
			timeView.setText(TimeUtils.formatTime(picture.time));
		}
		
		if(picture.likeCount != 0) {
			// Concatenating with "" makes the count a String; passing the int alone would call
			// setText(int), which expects a resource id.
			likeCount.setText("" + picture.likeCount);
		}
		
		if(picture.description != null) {
			description.setText(picture.description);
		}
	}
	
	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action_more item, shown with the delete icon set in onCreate, opens the delete
            // confirmation for this picture's position.
            case R.id.action_more:
            	showDeleteDialog(position);
            	break;
            default:
               return super.onOptionsItemSelected(item);
        }

       return true;
	}
}

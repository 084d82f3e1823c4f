package com.cybevik.ui.chat;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

import com.cybevik.R;
import com.cybevik.ui.base.widget.photoview.PhotoView;
import com.cybevik.util.ImageUtils2;

/**
 * A chat picture full screen: the local file named by the "uri" extra, decoded to the screen's
 * size by PhotoLoadTask, or the picture at "remotepath" while no local copy exists.
 */
public class ShowBigImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		PhotoView photoView = (PhotoView) findViewById(R.id.image);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
		Uri uri = getIntent().getParcelableExtra("uri");
		if (uri != null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			new PhotoLoadTask(this, uri.getPath(), photoView, progressBar, metrics.widthPixels, metrics.heightPixels).execute();
		} else {
			ImageUtils2.initImageLoader(this).displayImage(getIntent().getStringExtra("remotepath"), photoView);
		}
	}
}

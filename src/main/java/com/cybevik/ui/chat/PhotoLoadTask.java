/*
 * Decodes an image file in the background, scaled to fit maxWidth by maxHeight, and shows it in a
 * PhotoView in place of a progress bar. A decoded bitmap is cached under its path. If decoding
 * fails, a placeholder drawable is shown instead and is not cached. Before decoding, the image's
 * rotation angle is read on the UI thread. A rotated image keeps the progress bar up until the
 * result arrives; an unrotated one shows the photo view at once.
 */
package com.cybevik.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.easemob.util.ImageUtils;
import com.cybevik.R;
import com.cybevik.util.BitmapCache;
import com.cybevik.ui.base.widget.photoview.PhotoView;

public class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
	
	private String path;
	private PhotoView photoView;
	private Context context;
	private int maxWidth, maxHeight;
	private ProgressBar progressBar;
	
	public PhotoLoadTask(Context context, String path, PhotoView photoView, ProgressBar progressBar, int maxWidth, int maxHeight) {
		this.context = context;
		this.path = path;
		this.photoView = photoView;
		this.progressBar = progressBar;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	protected Bitmap decodeImage(Void... params) {
		return ImageUtils.decodeScaleImage(path, maxWidth, maxHeight);
	};
	

	/**
	 * In both cases the progress bar is hidden and the photo view shown, whatever onPreExecute
	 * chose.
	 */
	protected void showImage(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		progressBar.setVisibility(View.INVISIBLE);
		photoView.setVisibility(View.VISIBLE);
		
		if (bitmap != null) {
			BitmapCache.getInstance().put(path, bitmap);
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.signin_local_gallry);
		}
		photoView.setImageBitmap(bitmap);
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		return decodeImage(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		showImage(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// A non-zero angle means the image carries a rotation.
		int angle = ImageUtils.readPictureDegree(path);
		if (angle != 0) {
			progressBar.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.INVISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.VISIBLE);
		}
	}
}

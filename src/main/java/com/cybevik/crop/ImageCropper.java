package com.cybevik.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.cybevik.crop.util.ErrorLogger;

/**
 * Picks a picture from the album (result REQUEST_PICK) and crops one into a file (result
 * REQUEST_CROP, whose data carries the output Uri under MediaStore.EXTRA_OUTPUT).
 */
public class ImageCropper {

	public static final int REQUEST_PICK = 9162;
	public static final int REQUEST_CROP = 6709;

	private final Intent cropIntent = new Intent();

	/**
	 * from names where the picture came from ("album" or "camera"), for the log.
	 */
	public ImageCropper(Uri source, String from) {
		cropIntent.setData(source);
		cropIntent.putExtra(CropImageActivity.EXTRA_FROM, from);
	}

	public ImageCropper output(Uri output) {
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	/** A square from the middle of the picture, at most 640 pixels wide. */
	public ImageCropper withDefaults() {
		cropIntent.putExtra(CropImageActivity.EXTRA_SQUARE, true);
		cropIntent.putExtra(CropImageActivity.EXTRA_MAX_SIZE, 640);
		return this;
	}

	public void start(Activity activity) {
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}

	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		try {
			activity.startActivityForResult(intent, REQUEST_PICK);
		} catch (ActivityNotFoundException e) {
			ErrorLogger.logError("pickImage", e);
		}
	}
}

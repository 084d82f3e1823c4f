/*
 * Runs the whole crop inside onCreate with no layout and finishes at once, so the caller sees only
 * the result. crop decodes twice, first for the size alone and then shrunk by a power of two. It
 * then turns the picture upright, cuts the centre square when asked, scales to maxSize and writes
 * JPEG at quality 90.
 */
package com.cybevik.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.Intent;

import com.cybevik.crop.util.ErrorLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picture in the intent's data into the EXTRA_OUTPUT file Uri, upright as its EXIF data
 * says, and hands the output back; a picture that cannot be read or written cancels.
 */
public class CropImageActivity extends Activity {

	static final String EXTRA_FROM = "from";
	static final String EXTRA_SQUARE = "square";
	static final String EXTRA_MAX_SIZE = "maxSize";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			crop(intent.getData(), output, intent.getBooleanExtra(EXTRA_SQUARE, false),
					intent.getIntExtra(EXTRA_MAX_SIZE, 0));
			setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		} catch (IOException | RuntimeException e) {
			ErrorLogger.logError("crop " + intent.getStringExtra(EXTRA_FROM), e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private void crop(Uri source, Uri output, boolean square, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass returns no bitmap and only fills outWidth and outHeight, which the sample loop
		// reads.
		options.inJustDecodeBounds = true;
		decode(source, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Example with maxSize 640 and a 4000x3000 picture: 3000/2=1500 and 3000/4=750 are at
		// least 640, but 3000/8=375 is not. So inSampleSize ends at 4 and about 1000x750 is
		// decoded; a maxSize of 0 skips the loop.
		while (maxSize > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(source, options);
		if (bitmap == null) {
			throw new IOException("cannot decode " + source);
		}
		RotateBitmap rotated = new RotateBitmap(bitmap, readRotation(source));
		int width = rotated.getDisplayWidth();
		int height = rotated.getDisplayHeight();
		int outWidth = square ? Math.min(width, height) : width;
		int outHeight = square ? outWidth : height;
		// Continuing the example with square set, the 750 side gives scale 640/750 and a 640x640
		// output. The cap at 1 keeps smaller pictures from being enlarged.
		float scale = maxSize > 0 ? Math.min(1f, (float) maxSize / Math.max(outWidth, outHeight)) : 1f;
		Bitmap cropped = Bitmap.createBitmap(Math.round(outWidth * scale), Math.round(outHeight * scale),
				Bitmap.Config.ARGB_8888);
		Matrix matrix = rotated.getMatrix();
		// Applied after the rotation, in display coordinates, this moves the centred crop window
		// to the origin before scaling.
		matrix.postTranslate(-(width - outWidth) / 2f, -(height - outHeight) / 2f);
		matrix.postScale(scale, scale);
		new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		rotated.recycle();
		// Only the Uri's path is opened, so output must be a file Uri.
		OutputStream out = new FileOutputStream(output.getPath());
		try {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private int readRotation(Uri uri) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			// Orientations other than the three plain rotations, mirrored ones included, read as
			// 0.
			switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} finally {
			in.close();
		}
	}
}

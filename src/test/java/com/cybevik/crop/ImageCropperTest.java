/*
 * Checks the crop round trip under Robolectric. The test writes a 1600×900 JPEG into the caller's
 * cache and starts ImageCropper with an output uri and its defaults. It checks that the request
 * code is REQUEST_CROP, then replays the started intent into CropImageActivity. The result must be
 * OK, must carry the output uri back, and the file written there must be 640×640.
 */
package com.cybevik.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropperTest {

	@Test
	public void cropHandsBackTheSquareFileItWrote() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).create().get();
		File source = new File(caller.getCacheDir(), "source.jpg");
		FileOutputStream out = new FileOutputStream(source);
		// The pixels are left blank; only the size matters, since the crop has to cut a square out
		// of a wider-than-tall picture.
		Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		File cropped = new File(caller.getCacheDir(), "cropped.jpg");

		new ImageCropper(Uri.fromFile(source), "album").output(Uri.fromFile(cropped)).withDefaults().start(caller);
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(ImageCropper.REQUEST_CROP, started.requestCode);
		// The activity is only created, never resumed, so the crop and its result must all come
		// out of onCreate.
		Activity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).create().get();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertEquals(Uri.fromFile(cropped), shadowOf(crop).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap written = BitmapFactory.decodeStream(new FileInputStream(cropped));
		// The defaults are expected to give a 640-pixel square from the 1600×900 source, whatever
		// its aspect ratio.
		assertEquals(640, written.getWidth());
		assertEquals(640, written.getHeight());
	}
}

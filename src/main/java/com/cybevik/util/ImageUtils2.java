package com.cybevik.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers: sized image urls, the shared image loader, and local picture files (rotate,
 * copy into the app's picture folder, sample size).
 */
public class ImageUtils2 {

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The server's copy of an image at a size: the url plus "!" and the size. Empty urls and urls
     * that already name a size are returned as they are.
     */
    public static String getSizedImageUrl(String url, int size) {
        if (url == null || url.length() == 0 || url.indexOf('!') >= 0) {
            return url;
        }
        return url + "!" + size;
    }

    public static ImageLoader initImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
    }

    public static ImageLoader getInstance(Context context) {
        return initImageLoader(context);
    }

    public static File getPicturesDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "donever/pictures");
        dir.mkdirs();
        return dir;
    }

    /**
     * The file path behind a picked image's content uri, or null.
     */
    public static String getImagePathFromUri(Uri uri, Intent data, Context context) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the picture turned upright by its EXIF orientation into the picture folder and
     * returns the new path.
     */
    public static String rotateImageFile(String path, int orientation) throws IOException {
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (degrees == 0 || bitmap == null) {
            return path;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return writeJpeg(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true));
    }

    /**
     * A JPEG is copied into the picture folder so it can be changed there; other files stay.
     */
    public static String copyJpegToCache(String path) {
        return "image/jpeg".equals(mimeType(path)) ? copyToCache(path) : path;
    }

    /**
     * A bitmap file is turned into a JPEG in the picture folder; other files stay.
     */
    public static String copyBmpToCache(String path) {
        return "image/bmp".equals(mimeType(path)) || "image/x-ms-bmp".equals(mimeType(path))
                ? copyToCache(path) : path;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static String mimeType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    private static String copyToCache(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        try {
            return bitmap == null ? path : writeJpeg(bitmap);
        } catch (IOException e) {
            return path;
        }
    }

    private static String writeJpeg(Bitmap bitmap) throws IOException {
        File file = new File(getPicturesDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file.getPath();
    }
}

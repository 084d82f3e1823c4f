/*
 * Pairs a bitmap with a rotation in degrees, deriving the drawing matrix and on-screen size for
 * the rotated image; width and height swap at odd multiples of 90.
 */
package com.cybevik.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotateBitmap {

    // The bitmap to rotate
    private Bitmap bitmap;

    // Degrees of rotation
    private int rotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // Only the constructor reduces the rotation, so 450 becomes 90, while setRotation keeps
        // its value unchanged.
        this.rotation = rotation % 360;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * For a 100x50 bitmap at 90 degrees, the matrix shifts by (-50,-25), rotates, then shifts by
     * (25,50).
     */
    public Matrix getMatrix() {
        Matrix matrix = new Matrix();

        if (bitmap == null || rotation == 0) {
            return matrix;
        }

        // Translate the bitmap to be centered on (0,0)
        matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
        // Rotate the bitmap
        matrix.postRotate(rotation);
        // Translate the bitmap back to be centered on (width/2, height/2)
        matrix.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
        return matrix;
    }

    public boolean isOrientationSwapped() {
        // For example, 270 gives 3, so it is swapped, while 45 gives 0, so it is not.
        return (rotation / 90) % 2 != 0;
    }

    public int getDisplayHeight() {
        return bitmap == null ? 0 : isOrientationSwapped() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public int getDisplayWidth() {
        return bitmap == null ? 0 : isOrientationSwapped() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}

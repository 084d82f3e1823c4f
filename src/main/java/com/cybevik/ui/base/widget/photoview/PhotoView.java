/*
 * Shows a picture through two matrices: baseMatrix fits it centred in the view, and zoomMatrix
 * holds the user's pinch zoom and drag, applied after the fit. Every change rebuilds drawMatrix in
 * apply() as base followed by zoom. A new drawable resets the zoom and refits, while a resize
 * refits and keeps the zoom.
 */
package com.cybevik.ui.base.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture in the view and lets the user pinch to zoom up to maxZoom times
 * and drag the zoomed picture; a double tap goes back to the fitted size.
 */
public class PhotoView extends ImageView {

	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private float maxZoom = 3f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = getZoom();
				// Clamps the step so the total zoom stays between 1 and maxZoom. At zoom 2.5 with
				// maxZoom 3, a factor of 1.5 becomes 1.2 and ends at 3; pinching out at zoom 1
				// gives a factor of 1.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Dragging moves the picture only while zoomed in; at fitted size the scroll is
				// consumed but ignored.
				if (getZoom() > 1f) {
					zoomMatrix.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomMatrix.reset();
				apply();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public float getZoom() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		// zoomMatrix only ever gets uniform postScale and postTranslate calls, so its X scale is
		// the total zoom.
		return values[Matrix.MSCALE_X];
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The check covers a call made from ImageView's own constructor, which runs before this
		// class's fields are assigned.
		if (zoomMatrix != null) {
			zoomMatrix.reset();
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Scales the picture to fit the view, centred. */
	private void fit() {
		Drawable d = getDrawable();
		// Needs a laid-out view and a drawable with a known size; otherwise the matrix is left
		// unchanged until onSizeChanged or a new drawable calls fit again.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		apply();
	}

	private void apply() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always consumes the touch, so both detectors see every event of the gesture.
		return true;
	}
}

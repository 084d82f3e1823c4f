// Stand-in for the video SDK's overlay editor view: its first child is the content, moved, rotated and scaled by a matrix.
package com.duanqu.qupai.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.duanqu.qupai.editor.TimelineBar;

public abstract class AbstractEditOverlay extends FrameLayout {
    public interface GestureTracker {
        void onMove(AbstractEditOverlay view);

        void onRotate(AbstractEditOverlay view);
    }

    private final Matrix transform = new Matrix();
    private GestureTracker tracker;
    protected int contentWidth, contentHeight;

    public AbstractEditOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTracker(GestureTracker tracker) {
        this.tracker = tracker;
    }

    public void setCompletedListener(TimelineBar.CompletedEditBarDelay listener) {
    }

    public View getContentView() {
        return getChildAt(0);
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public boolean contentContains(float x, float y) {
        View content = getContentView();
        return x >= content.getX() && x < content.getX() + content.getWidth()
                && y >= content.getY() && y < content.getY() + content.getHeight();
    }

    public void getTransform(Matrix out) {
        out.set(transform);
    }

    public void setTransform(Matrix matrix) {
        transform.set(matrix);
        float[] v = new float[9];
        transform.getValues(v);
        View content = getContentView();
        content.setTranslationX(v[Matrix.MTRANS_X]);
        content.setTranslationY(v[Matrix.MTRANS_Y]);
        content.setScaleX((float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]));
        content.setScaleY(content.getScaleX());
        content.setRotation((float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])));
    }

    public void moveContent(float dx, float dy) {
        transform.postTranslate(dx, dy);
        setTransform(transform);
        if (tracker != null) tracker.onMove(this);
    }

    public void moveToTop() {
        moveContent(0, -getContentView().getY());
    }

    public void moveToBottom() {
        moveContent(0, getHeight() - getContentView().getY() - getContentView().getHeight());
    }

    public void reset() {
        setTransform(new Matrix());
    }

    /** Shows the edit buttons again. */
    public void resore() {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(VISIBLE);
    }

    /** Dragging the given handle rotates and scales the content about its centre. */
    public class RotationScaleBinding implements View.OnTouchListener {
        private float lastX, lastY;

        @SuppressLint("ClickableViewAccessibility")
        public RotationScaleBinding(View handle) {
            handle.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View content = getContentView();
            float cx = content.getX() + content.getWidth() / 2f, cy = content.getY() + content.getHeight() / 2f;
            float x = event.getRawX(), y = event.getRawY();
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float degrees = (float) Math.toDegrees(Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx));
                float scale = (float) (Math.hypot(x - cx, y - cy) / Math.max(1, Math.hypot(lastX - cx, lastY - cy)));
                transform.postRotate(degrees, cx, cy);
                transform.postScale(scale, scale, cx, cy);
                setTransform(transform);
                if (tracker != null) tracker.onRotate(AbstractEditOverlay.this);
            }
            lastX = x;
            lastY = y;
            return true;
        }
    }
}

/*
 * Draws, left to right within the padding, the reached line up to the progress point, the "N%"
 * text, then the unreached line. setProgress keeps progress within 0 to 100, redraws and tells the
 * listener, and a(by) goes through it. The wanted height comes from the text size alone.
 */
package com.cybevik.ui.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin horizontal progress bar with the percentage drawn where the reached part ends.
 */
public class NumberProgressBar extends View {

	private static final int MAX = 100;
	private int progress;
	private OnProgressBarListener listener;
	private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes are in dp times the screen density: at density 2 the reached line is 4 px thick
		// and the text 20 px.
		float density = context.getResources().getDisplayMetrics().density;
		reachedPaint.setColor(0xFFFF3D7F);
		reachedPaint.setStrokeWidth(2 * density);
		unreachedPaint.setColor(0xFFCCCCCC);
		unreachedPaint.setStrokeWidth(density);
		textPaint.setColor(0xFFFF3D7F);
		textPaint.setTextSize(10 * density);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// Values outside 0 to 100, including an a(by) that overshoots, are dropped with no redraw
		// and no listener call.
		if (progress >= 0 && progress <= MAX) {
			this.progress = progress;
			invalidate();
			if (listener != null) {
				listener.a(progress, MAX);
			}
		}
	}

	/** Adds by to the progress. */
	public void a(int by) {
		setProgress(progress + by);
	}

	public void setOnProgressBarListener(OnProgressBarListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = progress + "%";
		float textWidth = textPaint.measureText(text);
		float gap = textWidth / 4;
		// This is the line space left after the text and a quarter-text-width gap on each side.
		// For example, 300 px wide, no padding and a 40 px text give 240, so 50% ends the reached
		// line at 120 and the text starts at 130.
		float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * gap;
		float y = getHeight() / 2f;
		float reachedEnd = getPaddingLeft() + width * progress / MAX;
		if (progress > 0) {
			canvas.drawLine(getPaddingLeft(), y, reachedEnd, y, reachedPaint);
		}
		canvas.drawText(text, reachedEnd + gap, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		float unreachedStart = reachedEnd + textWidth + 2 * gap;
		// At 100% the text ends exactly at the right edge, so the unreached line is skipped.
		if (unreachedStart < getWidth() - getPaddingRight()) {
			canvas.drawLine(unreachedStart, y, getWidth() - getPaddingRight(), y, unreachedPaint);
		}
	}
}

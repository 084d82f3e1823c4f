// Stand-in for the video SDK's text box image: the text, filled and stroked, at the largest size that fits the box.
package com.duanqu.qupai.stage.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextBoxDrawable extends Drawable {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private int width, height, fillColor, strokeColor;
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private StaticLayout layout;

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    /** Layout.Alignment's order: 0 normal, 1 opposite, 2 centre. */
    public void setAlignment(int alignment) {
        this.alignment = Layout.Alignment.values()[alignment];
    }

    public void setStrokeJoin(Paint.Join join) {
        paint.setStrokeJoin(join);
    }

    public void setFakeBoldText(boolean fakeBold) {
        paint.setFakeBoldText(fakeBold);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    protected boolean fits(StaticLayout layout) {
        return layout.getHeight() <= height;
    }

    public void layout() {
        float size = height;
        do {
            paint.setTextSize(size);
            layout = new StaticLayout(text, paint, Math.max(1, width), alignment, 1f, 0f, false);
            size *= 0.9f;
        } while (size > 1 && !fits(layout));
    }

    @Override
    public void draw(Canvas canvas) {
        if (layout == null) layout();
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top + (getBounds().height() - layout.getHeight()) / 2f);
        if (paint.getStrokeWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            layout.draw(canvas);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

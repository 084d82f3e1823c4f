// Stand-in for the video SDK's overlay text layout: the overlay's TextView with its colours, stroke and padding.
package com.duanqu.qupai.editor;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

public class TextDynamicLayout {
    private final TextView view;
    private final int defaultColor, defaultStrokeColor;
    private int strokeColor;
    private final float strokeWidth;
    private int left, top, right, bottom;

    public TextDynamicLayout(TextView view, Typeface typeface, int defaultColor, int color, int defaultStrokeColor,
                             int strokeColor, float strokeWidth, float angle, float size, boolean textOnly) {
        this.view = view;
        this.defaultColor = defaultColor;
        this.defaultStrokeColor = defaultStrokeColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        view.setTypeface(typeface);
        view.setTextColor(color);
        view.setRotation(angle);
        if (size > 0) view.setTextSize(size);
    }

    public static StaticLayout generateStaticLayout(CharSequence text, TextPaint paint, int width,
                                                    Layout.Alignment align, float spacingMult, float spacingAdd, boolean includePad) {
        return new StaticLayout(text, paint, width, align, spacingMult, spacingAdd, includePad);
    }

    public int getTextColor() {
        return view.getCurrentTextColor();
    }

    public int getTextStrokeColor() {
        return strokeColor;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public int getDefaulStrokeColor() {
        return defaultStrokeColor;
    }

    public CharSequence getText() {
        return view.getText();
    }

    public float getTextSize() {
        return view.getTextSize();
    }

    public float getTextStrokeWidth() {
        return strokeWidth;
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    public void setText(CharSequence text) {
        view.setText(text);
    }

    public void setTextColor(int color) {
        view.setTextColor(color);
    }

    public void setTextStrokeColor(int color) {
        strokeColor = color;
    }

    public void setmWidth(int width) {
        view.setWidth(width);
    }

    public void setmHeight(int height) {
        view.setHeight(height);
    }

    public void setmTop(int top) {
        view.setPadding(left, this.top = top, right, bottom);
    }

    public void setmLeft(int left) {
        view.setPadding(this.left = left, top, right, bottom);
    }

    public void setmRight(int right) {
        view.setPadding(left, top, this.right = right, bottom);
    }

    public void setmBottom(int bottom) {
        view.setPadding(left, top, right, this.bottom = bottom);
    }

    /** Restores a saved overlay's text box size. */
    public void resore(int width, int height) {
        view.setWidth(width);
        view.setHeight(height);
    }

    public void setEditCompleted(boolean completed) {
        view.setEnabled(!completed);
    }
}

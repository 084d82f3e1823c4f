// Stand-in for the video SDK's text overlay editor.
package com.duanqu.qupai.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextOnlyEditOverlay extends AbstractEditOverlay {
    public TextOnlyEditOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent_width(int width) {
        contentWidth = width;
    }

    public void setContent_height(int height) {
        contentHeight = height;
    }

    public void setEditCompleted(boolean completed) {
        getContentView().setEnabled(!completed);
    }
}

// Stand-in for the video SDK's animated-image overlay editor.
package com.duanqu.qupai.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditImageWithPlay extends AbstractEditOverlay {
    public EditImageWithPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent_width(int width) {
        contentWidth = width;
    }

    public void setContent_height(int height) {
        contentHeight = height;
    }
}

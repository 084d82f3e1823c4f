// Stand-in for the video SDK's editor track line view.
package com.duanqu.qupai.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TrackLineView extends View {
    public TrackLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

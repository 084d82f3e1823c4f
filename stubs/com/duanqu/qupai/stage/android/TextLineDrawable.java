// Stand-in for the video SDK's text line image: a text box whose text stays on one line.
package com.duanqu.qupai.stage.android;

import android.text.StaticLayout;

public class TextLineDrawable extends TextBoxDrawable {
    @Override
    protected boolean fits(StaticLayout layout) {
        return layout.getLineCount() <= 1 && super.fits(layout);
    }
}

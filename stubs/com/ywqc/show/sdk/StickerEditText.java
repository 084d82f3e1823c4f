// Small replacement for the sticker SDK's input field: a plain EditText.
package com.ywqc.show.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class StickerEditText extends EditText {

    public StickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

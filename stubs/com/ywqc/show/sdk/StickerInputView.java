// Small replacement for the sticker SDK's sticker panel: an empty panel; its listener type is what the chat screen implements.
package com.ywqc.show.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ywqc.show.core.StickerInfo;

public class StickerInputView extends LinearLayout {

    public interface StickerInputListener {
        void didSelectSticker(StickerInfo info);
    }

    public StickerInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

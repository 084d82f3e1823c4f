// Small replacement for the sticker SDK's sticker record: the id of one sticker.
package com.ywqc.show.core;

public class StickerInfo {
    private final String id;

    public StickerInfo(String id) {
        this.id = id;
    }

    public String stickerID() {
        return id;
    }
}

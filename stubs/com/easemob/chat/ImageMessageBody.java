// Chat replacement (EaseMob's called members): an image message's content.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    boolean sendOriginalImage;

    ImageMessageBody() {
    }

    public ImageMessageBody(File file) {
        super(file);
    }

    public void setSendOriginalImage(boolean original) {
        sendOriginalImage = original;
    }

    /** The image's address on the relay; the relay keeps one size only. */
    public String getThumbnailUrl() {
        return remoteUrl;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        super.write(json);
        json.put("original", sendOriginalImage);
    }

    @Override
    void read(JSONObject json) {
        super.read(json);
        sendOriginalImage = json.optBoolean("original");
    }
}

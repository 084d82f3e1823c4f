// Chat replacement (EaseMob's called members): the content of a message; one subclass per type.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageBody {
    abstract void write(JSONObject json) throws JSONException;

    abstract void read(JSONObject json);

    static MessageBody create(EMMessage.Type type) {
        switch (type) {
            case TXT: return new TextMessageBody("");
            case IMAGE: return new ImageMessageBody();
            case VOICE: return new VoiceMessageBody();
            case CMD: return new CmdMessageBody("");
            default: return new FileMessageBody();
        }
    }
}

// Chat replacement (EaseMob's called members): a command message, an action name shown to no user.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdMessageBody extends MessageBody {
    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("action", action);
    }

    @Override
    void read(JSONObject json) {
        action = json.optString("action");
    }
}

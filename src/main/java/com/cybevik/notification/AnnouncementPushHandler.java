/*
 * Ends the signed-in session when an announcement push is newer than the current login, and passes
 * the push's description as the message.
 */
package com.cybevik.notification;

import android.content.Context;

import com.cybevik.app.DoNeverApplication;
import com.cybevik.model.User;

import org.json.JSONObject;

public class AnnouncementPushHandler extends PushHandler {

  @Override
  protected void handle(Context context, JSONObject json) {
    User user = User.current();
    if(user != null) {
      // Pushes whose time is not after loginTime are skipped and not acknowledged; a missing
      // "time" reads as 0.
      if(json.optInt("time", 0) > user.loginTime) {
        int id = json.optInt("id");
        String error = json.optString("description");
        acknowledge(id);
        DoNeverApplication.getInstance().onSessionExpired(error);
      }
    }
  }
}

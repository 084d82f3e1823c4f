/*
 * Stores the dialogs pushed in the "dialogs" field. Each Gson-parsed Talk is inserted, together
 * with its contact when it has one. Every insert result is ANDed into saved. The push is
 * acknowledged only when all inserts succeeded and no error was thrown, so a partial save leaves
 * it unacknowledged. Nothing runs while no user is logged in.
 */
package com.cybevik.notification;

import android.content.Context;
import android.util.Log;

import com.cybevik.model.Contact;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSyncPushHandler extends PushHandler {

  @Override
  protected void handle(Context context, JSONObject json) {
    if(User.isLoggedIn()) {
      boolean saved = true;
      try {
        String dialogJson = json.getString("dialogs");
        Talk[] talks = Talk.gson().fromJson(dialogJson, Talk[].class);
        if(talks != null && talks.length > 0) {
          for(Talk talk : talks) {
            // The non-short-circuit &= still calls insert after a failure, so later talks are
            // stored even though saved stays false.
            saved &= talk.insert();
            Contact contact = talk.getContact();
            if(contact != null) {
              saved &= contact.insert();
            }
          }
        }
      } catch(JSONException e) {
        // A parse failure clears saved, so the push is not acknowledged.
        saved = false;
        Log.e(TAG, "Parse json error", e);
      } catch(JsonSyntaxException gsonException) {
        saved = false;
        Log.e(TAG, "gson error", gsonException);
      } catch(Exception e) {
        saved = false;
        Log.e(TAG, "Dialog sync error", e);
      }
      if(saved) {
        acknowledge(json.optInt("id"));
      }
    }
  }
}

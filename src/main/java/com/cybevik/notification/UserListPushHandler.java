/*
 * Relays pair-list changes from a push. Users under "addUsers" are parsed with Gson into Pair
 * objects, and ids under "deleteIds" are collected as strings. Both are posted together in one
 * PairUpdateEvent. Errors are logged, and the push is acknowledged either way while a user is
 * current.
 */
package com.cybevik.notification;

import android.content.Context;
import android.util.Log;

import com.cybevik.event.PairUpdateEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Pair;
import com.cybevik.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListPushHandler extends PushHandler {

  @Override
  protected void handle(Context context, JSONObject json) {
    if(User.current() != null) {
      try {
        // Without "addUsers" the event carries only the removals.
        String addUsers = json.optString("addUsers", null);
        PairUpdateEvent event = new PairUpdateEvent();
        if(addUsers != null) {
          // If Gson throws here, no event is posted at all, even when deleteIds is valid.
          Pair[] pairs = BaseModel.gson().fromJson(addUsers, Pair[].class);

          if(pairs != null) {
            event.newPairs = pairs;
          }
        }
        JSONArray array = json.optJSONArray("deleteIds");
        if(array != null) {
          List<String> list = new ArrayList<String>();
          for(int i = 0; i < array.length(); i++) {
            // Each entry is taken in its string form, so numeric ids become strings.
            list.add(array.optString(i));
          }
          event.removedIds = list;
        }

        de.greenrobot.event.EventBus.getDefault().post(event);
      } catch(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
      }

      // Reached after success and after a logged failure, so a malformed push is still
      // acknowledged.
      acknowledge(json.optInt("id"));
    }
  }
}

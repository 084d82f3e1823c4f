/*
 * Adds a pushed count of new fans to the stored unread fan total, then posts a FanCountEvent
 * carrying the increment.
 */
package com.cybevik.notification;

import android.content.Context;

import com.cybevik.event.FanCountEvent;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.util.SensitiveWords;

import org.json.JSONObject;

public class FanCountPushHandler extends PushHandler {

  @Override
  protected void handle(Context context, JSONObject json) {
    if(User.isLoggedIn()) {
      String title = json.optString("title");
      String description = json.optString("description");
      int id = json.optInt("id");
      int newFanCount = json.optInt("newFanCount");
      int silence = json.optInt("silence");
      PrefsStore.setUnreadFanCount(PrefsStore.getUnreadFanCount() + newFanCount);
      de.greenrobot.event.EventBus.getDefault().post(new FanCountEvent(newFanCount));
      // A non-zero "silence" still updates the counter and posts the event, but shows nothing and
      // sends no acknowledgment. A missing "silence" reads as 0, so the push notifies.
      if(silence == 0) {
        if(SensitiveWords.isNotEmpty(description)) {
          // Notification id 14 replaces any earlier fan notification still shown.
          showNotification(context, title, description, 14, null);
        }
        acknowledge(id);
      }
    }
  }
}

/*
 * Records a pushed unread like count, posts it in an UnreadCountEvent, and shows a notification
 * when the description has text.
 */
package com.cybevik.notification;

import android.content.Context;

import com.cybevik.event.UnreadCountEvent;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.util.SensitiveWords;

import org.json.JSONObject;

public class LikeCountPushHandler extends PushHandler {

  @Override
  protected void handle(Context context, JSONObject json) {
    // Sets the like count to the new count instead of adding to it, unlike the other counters.
    if(User.isLoggedIn()) {
      int newLikesCount = json.optInt("num", 0);
      // A missing or zero "num" leaves the stored count untouched and the push unacknowledged.
      if(newLikesCount > 0) {
        String title = json.optString("title");
        String message = json.optString("description");
        int id = json.optInt("id");
        PrefsStore.setUnreadLikeCount(newLikesCount);
        de.greenrobot.event.EventBus.getDefault().post(new UnreadCountEvent(newLikesCount));

        if(SensitiveWords.isNotEmpty(message)) {
          // Notification id 8 replaces any earlier like notification.
          showNotification(context, title, message, 8, null);
        }
        acknowledge(id);
      }
    }
  }
}

/*
 * Adds a pushed count of system notices to the stored unread total, posts the increment in a
 * FeedUnreadEvent, shows a notification titled with the new total, and then acknowledges. A zero
 * or missing count does nothing.
 */
package com.cybevik.notification;

import android.content.Context;

import com.cybevik.R;
import com.cybevik.event.FeedUnreadEvent;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;

import org.json.JSONObject;

public class SystemCountPushHandler extends PushHandler {

  @Override
  protected void handle(Context context, JSONObject json) {
    if(User.current() != null) {
      int newSystemCount = json.optInt("num", 0);
      if(newSystemCount > 0) {
        int id = json.optInt("id", 0);
        String message = json.optString("description", "");
        PrefsStore.setUnreadCount(PrefsStore.getUnreadCount()+newSystemCount);
        int unreadCount = PrefsStore.getUnreadCount();
        de.greenrobot.event.EventBus.getDefault().post(new FeedUnreadEvent(newSystemCount));
        // The title uses the total after adding, e.g. 3 stored plus 2 new gives 5. Notification id
        // 15 replaces the previous system notification.
        String title = String.format(context.getString(R.string.system_notification_with_num),unreadCount);
        showNotification(context, title, message, 15, null);
        acknowledge(id);
      }
    }
  }
}

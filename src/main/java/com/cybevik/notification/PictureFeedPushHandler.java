package com.cybevik.notification;

import android.content.Context;

import com.cybevik.R;
import com.cybevik.event.FeedUpdateEvent;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.pair.PairUI;
import com.cybevik.util.SensitiveWords;

import org.json.JSONObject;

public class PictureFeedPushHandler extends PushHandler {

  @Override
  protected void handle(Context context, JSONObject json) {
    if(User.isLoggedIn()) {
      int what = 0;
      int pictureCount = json.optInt("pictureFeed", 0);
      int meetCount = json.optInt("newMeetNum", 0);
      FeedUpdateEvent event = new FeedUpdateEvent();

      if(meetCount > 0) {
        PrefsStore.setUnreadMeetCount(PrefsStore.getUnreadMeetCount() + meetCount);
        event.newMeetCount = meetCount;
        what = 13;
      }
      if(pictureCount > 0) {
        PrefsStore.setHasNewFeeds(true);
        event.pictureFeedCount = pictureCount;
        // When both counts are positive, the picture-feed id 9 takes precedence over 13.
        what = 9;
      }
      de.greenrobot.event.EventBus.getDefault().post(event);

      // A missing silence field defaults to 1, which means silent.
      int silence = json.optInt("silence", 1);
      if(silence == 0 && what > 0) {
        String title = json.optString("title");
        String message = json.optString("description");
        if(SensitiveWords.isNullOrEmpty(title)) {
          title = context.getString(R.string.app_name);
        }
        // The text is stored so the pair screen can read it after the notification is opened.
        PairUI.pendingMessage = message;
        showNotification(context, title, message, what, null);
      }
    }
  }
}

/*
 * Shows a notification whose intent extras carry a pushed URL with action 3, then acknowledges the
 * push.
 */
package com.cybevik.notification;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class UrlPushHandler extends PushHandler {

  private void showUrlNotification(Context context, String url, String title, String description) {
    if(!TextUtils.isEmpty(url)) {
      Bundle bundle = new Bundle();
      // Action 3 matches the notification id, so this notification replaces an earlier one with
      // that id.
      bundle.putInt("action", 3);
      bundle.putString("url", url);
      super.showNotification(context, title, description, 3, bundle);
    }
  }

  @Override
  protected void handle(Context context, JSONObject json) {
    try {
      // getString throws when "url" is absent, which skips both the notification and the
      // acknowledgment. An empty url still acknowledges, without notifying.
      String url = json.getString("url");
      String title = json.optString("title");
      String message = json.optString("description");
      int id = json.optInt("id");
      showUrlNotification(context, url, title, message);
      acknowledge(id);
    } catch(Exception e) {
      // body is null or not exists url attribute
    }
  }
}

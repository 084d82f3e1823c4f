package com.cybevik.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the push client's broadcasts: the client id goes to PushManager2 to be bound to the user,
 * each payload to PushHandler.
 */
public class PushReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String clientId = intent.getStringExtra("clientid");
    if(clientId != null) {
      PushManager2.getInstance().setToken(clientId);
    }
    String payload = intent.getStringExtra("payload");
    if(payload != null) {
      PushHandler.consumeMessage(payload);
    }
  }
}

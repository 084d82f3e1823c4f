/*
 * Base class for push handlers, and the entry point for raw push JSON. consumeMessage and
 * consumeMessages parse inside tasks given to BackgroundExecutor, read each object's "type", and
 * dispatch to the handler that getHandler picks for that type. Subclasses implement handle, show
 * system notifications through showNotification, and confirm processed pushes with acknowledge.
 * acknowledge batches the id with any earlier failed ids and sends them through
 * ApiClient.markNotificationsRead. Ids from failed requests wait in a static list until the next
 * acknowledgment.
 */
package com.cybevik.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.app.DoNeverApplication;
import com.cybevik.notification.executor.BackgroundExecutor;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.LauncherUI;
import com.cybevik.ui.MainTabUI;
import com.cybevik.util.ImageUtils2;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PushHandler {
  public static final String TAG = PushHandler.class.getSimpleName();

  /**
   * Handler instances keyed by push type, filled lazily by getHandler. Cached handlers, and any
   * fields they hold, stay in this static map for the life of the process.
   */
  private static SparseArray<PushHandler> handlers = new SparseArray<PushHandler>();
  /**
   * Message ids whose acknowledgment request failed. getPendingIds creates it on first use as a
   * synchronized list.
   */
  private static List<Integer> pendingIds;

  protected abstract void handle(Context context, JSONObject json);

  public static List<Integer> getPendingIds() {
    if(pendingIds == null) {
      pendingIds = Collections.synchronizedList(new LinkedList<Integer>());
    }
    return pendingIds;
  }

  /**
   * Parsing and handling run in a task given to BackgroundExecutor, and every failure there,
   * including non-Exception throwables, is logged and swallowed.
   */
  public static void consumeMessage(final String json) {
    BackgroundExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // A malformed string throws JSONException, which the Exception clause catches; the
          // JsonSyntaxException clause only sees Gson errors thrown inside handlers.
          JSONObject object = new JSONObject(json);
          int type = object.optInt("type");
          // optInt gives 0 for a missing or non-numeric "type", so such pushes are dropped.
          if(type > 0) {
            PushHandler.dispatch(DoNeverApplication.getInstance(), type, object);
          }
        } catch(JsonSyntaxException gsonException) {
          Log.e(TAG, "Can't parse message json string : " + json);
        } catch(Exception e) {
          Log.e(TAG, "consumeMessage : ", e);
        } catch(Throwable t) {
          Log.e(TAG, "Throwable : ", t);
        }
      }
    });
  }

  /**
   * Returns the cached handler for a type or builds a new one; unknown types give null, and
   * dispatch then does nothing. For example, type 15 builds a new PictureFeedPushHandler on every
   * call, while type 1 reuses a single cached one.
   */
  private static PushHandler getHandler(int messageType) {
    PushHandler handler = handlers.get(messageType);
    if(handler == null) {
      switch(messageType) {
      case 10:
        handler = new UserListPushHandler();
        break;
      case 6:
        handler = new UrlPushHandler();
        break;
      case 1:
      case 15:
        handler = new PictureFeedPushHandler();
        break;
      case 14:
        handler = new LikeCountPushHandler();
        break;
      case 8:
        handler = new AnnouncementPushHandler();
        break;
      case 4:
        handler = new PairSuccessPushHandler();
        break;
      case 3:
        handler = new MessagePushHandler();
        break;
      case 5:
        handler = new DialogSyncPushHandler();
        break;
      case 17:
        handler = new FanCountPushHandler();
        break;
      case 16:
        handler = new ContactUpdatePushHandler();
        break;
      case 13:
        handler = new VersionUpdateNotifier();
        break;
      case 18:
        handler = new SystemCountPushHandler();
        break;
      }
      // only handlers for types below 13 are cached
      if(handler != null && messageType < 13) {
        handlers.put(messageType, handler);
      }
    }
    return handler;
  }

  private static void dispatch(Context context, int type, JSONObject body) {
    PushHandler handler = PushHandler.getHandler(type);
    if(handler != null) {
      handler.handle(context, body);
    }
  }

  /**
   * Handles a JSON array of pushes; a malformed entry or failing handler is logged and skipped.
   */
  public static void consumeMessages(final String json) {
    BackgroundExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          JSONArray array = new JSONArray(json);
          for(int i = 0; i < array.length(); i++) {
            try {
              JSONObject object = array.getJSONObject(i);
              int type = object.optInt("type", 0);
              if(object != null && type > 0) {
                PushHandler.dispatch(DoNeverApplication.getInstance(), type, object);
              }
            } catch(Exception e) {
              Log.e(TAG, "consumeMessages item " + i + " : ", e);
            }
          }
        } catch(JsonSyntaxException e) {
          Log.e(TAG, "Can't parse messages json string : " + json);
        } catch(Exception e) {
          Log.e(TAG, "consumeMessages : ", e);
        } catch(Throwable t) {
          Log.e(TAG, "Throwable : ", t);
        }
      }
    });
  }

  /**
   * Ids of 0 or less, which is what optInt returns for a missing "id", send no request. Any other
   * id goes out together with the pending ones.
   */
  public void acknowledge(int messageId) {
    if(messageId > 0) {
      List<Integer> ids = new ArrayList<Integer>();
      ids.add(messageId);
      acknowledgeAll(ids);
    }
  }

  /**
   * notificationId is the notify id, and the "action" extra unless the bundle names one, so a newer
   * notification with the same id replaces the older one.
   */
  protected void showNotification(Context context, String title, String message, int notificationId,
      Bundle bundle) {
    // With notifications turned off in settings, nothing is built or shown.
    if(PrefsStore.isNotifyEnabled()) {
      Intent intent;
      if (LauncherUI.launched) {
        intent = new Intent(context, MainTabUI.class);
      }else {
        intent = new Intent(context, LauncherUI.class);
      }
      if(bundle != null) {
        // An "action" set by the caller wins; for example, PairSuccessPushHandler passes action 2
        // with notification id 11.
        if (!bundle.containsKey("action")) {
          bundle.putInt("action", notificationId);
        }
        intent.putExtras(bundle);
      } else {
        intent.putExtra("action", notificationId);
      }
      PendingIntent pendingIntent =
          PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);
      Notification notification =
          new NotificationCompat.Builder(context)
              .setContentIntent(pendingIntent)
              .setSmallIcon(R.drawable.white_logo)
              .setLargeIcon(
                  ImageUtils2.toBitmap(ContextCompat.getDrawable(context,
                      R.drawable.ic_launcher))).setTicker(message)
              .setAutoCancel(true).setContentTitle(title).setWhen(System.currentTimeMillis())
              .setContentText(message).build();

      NotificationManager nm =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Sound and vibration follow the user's settings, while lights are always added: a green LED
      // that is on for 300 ms and off for 1000 ms.
      if(PrefsStore.isSoundEnabled()) {
        notification.defaults |= Notification.DEFAULT_SOUND;
      }
      if(PrefsStore.isVibrateEnabled()) {
        notification.defaults |= Notification.DEFAULT_VIBRATE;
      }
      notification.defaults |= Notification.DEFAULT_LIGHTS;
      notification.ledARGB = Color.GREEN;
      notification.ledOffMS = 1000;
      notification.ledOnMS = 300;
      notification.flags |= Notification.FLAG_SHOW_LIGHTS;
      // Reusing an id replaces the notification already shown under it.
      nm.notify(notificationId, notification);
    }
  }

  /**
   * messageIds is extended in place, so callers must pass a list they own; acknowledge builds a
   * fresh one for this reason.
   */
  public synchronized void acknowledgeAll(final List<Integer> messageIds) {
    final List<Integer> pending = PushHandler.getPendingIds();
    // Pending ids move into this request; a failure puts them all back.
    messageIds.addAll(pending);
    pending.clear();
    // Ids returned to pending go out again with the next acknowledgeAll call; success and finish
    // need no action.
    ApiClient.getInstance().markNotificationsRead(messageIds, new ApiCallback() {
      @Override
      public void onSuccess(ApiResponse response) {
      }

      @Override
      public void onError2(ApiResponse response) {
        pending.addAll(messageIds);
      }

      @Override
      public void onNetworkError() {
        pending.addAll(messageIds);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        pending.addAll(messageIds);
      }

      @Override
      public void onFinish() {

      }
    });
  }

  /**
   * Returns false while MainTabUI reports its tab as resumed; PairSuccessPushHandler uses this to
   * skip its notification.
   */
  public boolean shouldNotifyUser() {
    return !MainTabUI.isTabResumed();
  }
}

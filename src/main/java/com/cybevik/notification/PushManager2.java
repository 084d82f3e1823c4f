/*
 * Keeps the device's push token bound to the signed-in account. setToken and onUserLogin store the
 * token in PrefsStore and send it through ApiClient.bindPushClient, and unbind cancels the request
 * and forgets the token on logout. The status field moves from INIT through SENDING_TO_SERVER to
 * BIND_SUCCESS; a failed request moves it to RETRYING and sends again after a growing delay.
 * USER_LOGOUT stops retries and makes a late success callback do nothing. getInstance returns one
 * shared instance.
 */
package com.cybevik.notification;

import android.content.Context;
import android.os.Handler;

import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.util.SensitiveWords;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

public class PushManager2 {
  private static PushManager2 instance;
  /**
   * Read by the callbacks and by the retry runnable to decide whether a result or a retry still
   * applies.
   */
  private NotificationPushManagerStatus status;
  /**
   * Last token seen, kept in memory so that a later login or retry can bind it.
   */
  private String token;
  private boolean bound;
  private int retryCount;
  /**
   * Non-null while a bind request is in flight; bindToken does nothing then, so only one request
   * runs at a time.
   */
  private RequestHandle requestHandle;
  public static final String TAG = PushManager2.class.getSimpleName();

  public static PushManager2 getInstance() {
    if(instance == null) {
      instance = new PushManager2();
      instance.status = NotificationPushManagerStatus.INIT;
      instance.retryCount = 0;
    }
    return instance;
  }

  private void bindToken(String token) {
    if(requestHandle == null) {
      status = NotificationPushManagerStatus.SENDING_TO_SERVER;
      requestHandle = ApiClient.getInstance().bindPushClient(token, new ApiCallback() {

        @Override
        public void onSuccess(ApiResponse response) {
          // A logout during the request wins: the result is dropped and status stays USER_LOGOUT.
          if(status == NotificationPushManagerStatus.USER_LOGOUT) {
            return;
          }
          bound = true;
          PrefsStore.setAutoDownload(true);
          retryCount = 0;
          status = NotificationPushManagerStatus.BIND_SUCCESS;
        }

        @Override
        public void onError2(ApiResponse response) {
          scheduleRetry();
        }

        @Override
        public void onNetworkError() {
          scheduleRetry();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
          scheduleRetry();
        }

        @Override
        public void onFinish() {
          // Clearing the handle here reopens bindToken for the next attempt, whatever the outcome.
          requestHandle = null;
        }
      });
    }
  }

  public void unbind(Context context) {
    // Set first, so callbacks and pending retries that run afterwards see the logout.
    status = NotificationPushManagerStatus.USER_LOGOUT;
    if(requestHandle != null) {
      requestHandle.cancel(true);
      requestHandle = null;
    }
    // Both the stored and the in-memory token are dropped, so a later login binds only after a new
    // setToken.
    PrefsStore.setPushClientId(null);
    PrefsStore.setAutoDownload(false);
    token = null;
  }

  public void onUserLogin(User user) {
    // A token held in memory is saved; otherwise the stored one is loaded, so a token received
    // before login still binds now.
    if(SensitiveWords.isNullOrEmpty(token)) {
      token = PrefsStore.getPushClientId();
    } else {
      PrefsStore.setPushClientId(token);
    }
    if(!SensitiveWords.isNullOrEmpty(token)) {
      bindToken(token);
    }
  }

  public void setToken(String token) {
    this.token = token;
    // Before login, the token is only kept in memory, and onUserLogin saves and binds it later.
    if(User.isLoggedIn()) {
      PrefsStore.setPushClientId(token);
      bindToken(token);
    }
  }

  protected void scheduleRetry() {
    // Once bound or logged out, failures schedule nothing.
    if(status != NotificationPushManagerStatus.USER_LOGOUT
        && status != NotificationPushManagerStatus.BIND_SUCCESS) {
      status = NotificationPushManagerStatus.RETRYING;
      this.retryCount++;
      // The Handler is tied to the Looper of the thread running the failure callback.
      Handler handler = new Handler();
      // The delay is in milliseconds and doubles with each failure: 2 ms after the first, 4 after
      // the second, 32 after the fifth. retryCount resets only on success.
      final long retry = (long) Math.pow(2, retryCount);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // A logout, or a newer attempt that moved status on, cancels this retry.
          if(status == NotificationPushManagerStatus.RETRYING) {
            bindToken(token);
          }
        }
      }, retry);
    }
  }
}

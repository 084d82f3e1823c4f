/*
 * States of push-token binding, moved through by PushManager2 across bind, retry and logout.
 */
package com.cybevik.notification;

enum NotificationPushManagerStatus {
  INIT, SENDING_TO_SERVER, RETRYING, BIND_SUCCESS, USER_LOGOUT;
}

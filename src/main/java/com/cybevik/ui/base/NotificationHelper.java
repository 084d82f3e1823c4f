/*
 * Cancels every notification the app has posted through the system NotificationManager, and
 * exposes a mutable public action string.
 */
package com.cybevik.ui.base;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {
	public static String logoutAction = "com.donever.ACTION_USER_LOGOUT";
	
	public static void cancelAllNotifications(Context context){
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

}

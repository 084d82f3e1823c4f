/*
 * Sends an analytics event for the current user, with a gender suffix added to the event id and
 * the user id as the label; nothing is sent when there is no user.
 */
package com.cybevik.stats.analytics;

import android.content.Context;

import com.cybevik.model.User;

public class AnalyticsHelper {
    public static void logEvent(Context ctx, String eventId) {
        String finalEvent = eventId;
        User user = User.current();
        if (user != null && user.gender != 0) {
            // gender 2 is female, any other set gender counts as male
            if (user.gender != 2) {
                // For example, gender 1 turns "pair_like_byclick" into "pair_like_byclick_boy",
                // while gender 0 leaves the id unchanged.
                finalEvent += "_boy";
            } else {
                finalEvent += "_girl";
            }
        }
        if (user != null)
            com.umeng.analytics.MobclickAgent.onEvent(ctx, finalEvent, String.valueOf(user.id));
    }
   
}

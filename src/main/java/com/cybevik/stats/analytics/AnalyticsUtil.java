/*
 * Named shortcuts for the pair_ like, nope, filter and picture events. Each passes a fixed event
 * id to the inherited logEvent, which adds the gender suffix and skips logging when no user is
 * signed in.
 */
package com.cybevik.stats.analytics;

import android.content.Context;

public class AnalyticsUtil extends AnalyticsHelper {
    // Analytics tasks
    public static void logPairLikeByClick(Context ctx) {
        logEvent(ctx, "pair_like_byclick");
    }

    public static void logPairLikeBySwipe(Context ctx) {
        logEvent(ctx, "pair_like_byswipe");
    }

    public static void logPairNopeByClick(Context ctx) {
        logEvent(ctx, "pair_nope_byclick");
    }

    public static void logPairNopeBySwipe(Context ctx) {
        logEvent(ctx, "pair_nope_byswipe");
    }

    public static void logPairFilterClicked(Context ctx) {
        logEvent(ctx, "pair_filter_clicked");
    }

    public static void logPairPictureClicked(Context ctx) {
        logEvent(ctx, "pair_picture_clicked");
    }
}

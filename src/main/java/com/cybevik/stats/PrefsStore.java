/*
 * Typed get and set methods for settings, unread counts, the token, the push id and feed flags,
 * all kept in SharedPreferences. Each call picks its file through getPrefs, so values are kept per
 * current user, and with no user they go to the default prefs. Keys are int constants stored as
 * their decimal string, and each write is committed at once. Only the new-feeds flag is also
 * cached in static fields.
 */
package com.cybevik.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybevik.app.DoNeverApplication;
import com.cybevik.model.User;

public class PrefsStore {
	/**
	 * Each key is stored as Integer.toString of its value, so 0b1010 becomes "10" and 0x1d becomes
	 * "29". The values must stay distinct, and changing one leaves the data under the old key
	 * unread.
	 */
	private static final int KEY_TOKEN = 0b1010;
	private static final int KEY_PUSH_CLIENT_ID = 0b11111;
	private static final int KEY_LAST_SYNC_TIME = 0b1101;
	private static final int KEY_NOTIFY_ENABLED = 7;
	private static final int KEY_VIBRATE_ENABLED = 9;
	private static final int KEY_SOUND_ENABLED = 8;
	private static final int KEY_UNREAD_LIKE_COUNT = 0x1d;
	private static final int KEY_UNREAD_MEET_COUNT = 0x22;
	private static final int KEY_UNREAD_COUNT = 0x20;
	private static final int KEY_UNREAD_FAN_COUNT = 0x21;
	private static final int KEY_SHOW_TIPS = 15;
	private static final int KEY_AUTO_LOGIN = 16;
	private static final int KEY_SHOW_RECOMMEND = 17;
	private static final int KEY_VIDEO_AUTO_PLAY = 18;
	private static final int KEY_AUTO_DOWNLOAD = 19;
	private static final int KEY_SHOW_BANNER = 21;
	private static final int KEY_SHOW_POPUP = 23;
	private static final int KEY_SHOW_GUIDE = 24;
	private static final int KEY_HAS_NEW_FEEDS = 30;
	private static final int KEY_FIRST_RUN = 27;
	
	static boolean loadedSoundFlag = false;
	static boolean loadedVibrateFlag = false;
	static boolean loadedFlagC = false;
	/**
	 * Cache used by hasNewFeeds and setHasNewFeeds and shared by every user in the process;
	 * newFeedsFlagLoaded tells whether newFeedsFlag holds a loaded value.
	 */
	static boolean newFeedsFlag;
	static boolean newFeedsFlagLoaded = false;
	static boolean loadedFlagF = false;
	
	/**
	 * The context comes from DoNeverApplication's instance, so onCreate must already have run. A
	 * user with id 42 reads and writes "prefs_42"; with no user the default prefs are used, so
	 * values set before login are not seen after it.
	 */
	public static SharedPreferences getPrefs(){
		Context context = DoNeverApplication.getInstance();
		
		User user = User.current();
		if (user != null)
			return context.getSharedPreferences("prefs_" + user.getId(), Context.MODE_PRIVATE);
		else // 使用默认的prefs
			return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static int getInt(int key, int value) {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(Integer.toString(key), value);
	}
	
	private static void putInt(int key, int value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(Integer.toString(key), value);
		// As in every put method here, commit writes synchronously on the calling thread, and its
		// success result is ignored.
		editor.commit();
	}

	private static void putBoolean(int key, boolean value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(Integer.toString(key), value);
		editor.commit();
	}
	
	private static void putString(int key, String value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(Integer.toString(key), value);
		editor.commit();
	}

	private static boolean getBoolean(int key, boolean defVal) {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(Integer.toString(key), defVal);
	}
	
	private static String getString(int key, String defVal) {
		SharedPreferences prefs = getPrefs();
		return prefs.getString(Integer.toString(key), defVal);
	}
	
	public static void setNotifyEnabled(boolean b)
	{
		putBoolean(KEY_NOTIFY_ENABLED, b);
	}

	/**
	 * Notify, vibrate and sound all default to true when they have never been set.
	 */
	public static boolean isNotifyEnabled()
	{
		return getBoolean(KEY_NOTIFY_ENABLED, true);
	}
	
	public static void setVibrateEnabled(boolean b)
	{
		putBoolean(KEY_VIBRATE_ENABLED, b);
	}
	
	public static void setUnreadCount(int count)
	{
		putInt(KEY_UNREAD_COUNT, count);
	}

	public static boolean isVibrateEnabled()
	{
		return getBoolean(KEY_VIBRATE_ENABLED, true);
	}

	public static void setSoundEnabled(boolean b)
	{
		putBoolean(KEY_SOUND_ENABLED, b);
	}

	public static boolean isSoundEnabled()
	{
		return getBoolean(KEY_SOUND_ENABLED, true);
	}

	public static void setLastSyncTime() {
		// Stores seconds since the epoch, cast to int.
		int time = (int)(System.currentTimeMillis() / 1000);
		putInt(KEY_LAST_SYNC_TIME, time);
	}

	/**
	 * When no sync time was ever stored, the current time comes back, so a first caller sees no
	 * time elapsed since the last sync.
	 */
	public static int getLastSyncTime() {
		int now = (int)(System.currentTimeMillis() / 1000);
		return getInt(KEY_LAST_SYNC_TIME, now);
	}

	public static void setToken(String token) {
		putString(KEY_TOKEN, token);
	}

	public static String getToken() {
		// Returns null when no token has been stored.
		return getString(KEY_TOKEN, null);
	}

	public static void setPushClientId(String clientId) {
		putString(KEY_PUSH_CLIENT_ID, clientId);
	}

	public static void setUnreadLikeCount(int count) {
		putInt(KEY_UNREAD_LIKE_COUNT, count);
	}
	
	public static int getUnreadLikeCount() {
		return getInt(KEY_UNREAD_LIKE_COUNT, 0);
	}

	public static String getPushClientId() {
		return getString(KEY_PUSH_CLIENT_ID, null);
	}

	public static void setShowTips(boolean b)
	{
		putBoolean(KEY_SHOW_TIPS, b);
	}

	public static boolean isShowTips()
	{
		return getBoolean(KEY_SHOW_TIPS, true);
	}
	
	public static void setAutoLogin(boolean newValue)
	{
		putBoolean(KEY_AUTO_LOGIN, newValue);
	}

	/**
	 * Defaults to false, as do the banner, popup and guide flags below.
	 */
	public static boolean isAutoLogin()
	{
		return getBoolean(KEY_AUTO_LOGIN, false);
	}
	
	public static void setShowRecommend(boolean newValue)
	{
		putBoolean(KEY_SHOW_RECOMMEND, newValue);
	}

	public static boolean isShowRecommend()
	{
		return getBoolean(KEY_SHOW_RECOMMEND, true);
	}

	/**
	 * Reads the same key with the same default as isShowRecommend, so both return the same value.
	 */
	public static boolean isShowRecommendCopy()
	{
		return getBoolean(KEY_SHOW_RECOMMEND, true);
	}
	
	public static void setVideoAutoPlay(boolean newValue)
	{
		putBoolean(KEY_VIDEO_AUTO_PLAY, newValue);
	}

	public static void setAutoDownload(boolean newValue)
	{
		putBoolean(KEY_AUTO_DOWNLOAD, newValue);
	}

	public static void setShowBanner(boolean shown)
	{
		putBoolean(KEY_SHOW_BANNER, shown);
	}
	
	public static boolean isShowBanner()
	{
		return getBoolean(KEY_SHOW_BANNER, false);
	}

	public static void setShowPopup(boolean shown)
	{
		putBoolean(KEY_SHOW_POPUP, shown);
	}

	public static boolean isShowPopup()
	{
		return getBoolean(KEY_SHOW_POPUP, false);
	}

	public static void setShowGuide(boolean newValue)
	{
		putBoolean(KEY_SHOW_GUIDE, newValue);
	}
	
	public static boolean isShowGuide()
	{
		return getBoolean(KEY_SHOW_GUIDE, false);
	}

	public static void setUnreadMeetCount(int count)
	{
		putInt(KEY_UNREAD_MEET_COUNT, count);
	}

	public static int getUnreadCount()
	{
		return getInt(KEY_UNREAD_COUNT, 0);
	}
	
	public static int getUnreadMeetCount()
	{
		return getInt(KEY_UNREAD_MEET_COUNT, 0);
	}
	
	public static int getUnreadFanCount()
	{
		return getInt(KEY_UNREAD_FAN_COUNT, 0);
	}
	
	public static void setUnreadFanCount(int val)
	{
		putInt(KEY_UNREAD_FAN_COUNT, val);
	}

	
	public static void setHasNewFeeds(boolean b)
	{
		// Writes only when the cache is not loaded yet or the value changes; for example, with
		// true cached, setHasNewFeeds(true) skips the write. Either way the cache then holds b and
		// counts as loaded.
		if(newFeedsFlagLoaded == false || b != newFeedsFlag)
		{
			putBoolean(KEY_HAS_NEW_FEEDS, b);
		}
		newFeedsFlag = b;
		newFeedsFlagLoaded = true;
	}
	
	/**
	 * The value is cached in static fields, not per user. After a user switch, the earlier value
	 * is returned until setHasNewFeeds runs.
	 */
	public static boolean hasNewFeeds()
	{
		// This read does not set newFeedsFlagLoaded, so each call reads prefs again until
		// setHasNewFeeds has run once.
		if(newFeedsFlagLoaded == false)
		{
			newFeedsFlag = getBoolean(KEY_HAS_NEW_FEEDS, false);
		}
		return newFeedsFlag;
	}

	/**
	 * Defaults to true for any prefs file where clearFirstRun has not run, so first run is tracked
	 * per user file.
	 */
	public static boolean isFirstRun() {
		return getBoolean(KEY_FIRST_RUN, true);
	}
	
	public static void clearFirstRun() {
		putBoolean(KEY_FIRST_RUN, false);
	}
}

package com.cybevik.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * How the lists show a server time (Unix seconds): how long ago within a day, else the date.
 */
public class TimeUtils {

	public static String formatTime(int time) {
		long millis = time * 1000L;
		long ago = (System.currentTimeMillis() - millis) / 1000;
		if (ago < 60) {
			return "刚刚";
		} else if (ago < 3600) {
			return ago / 60 + "分钟前";
		} else if (ago < 24 * 3600) {
			return ago / 3600 + "小时前";
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
		return new SimpleDateFormat(thisYear ? "MM-dd" : "yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
	}
}

/*
 * Checks that formatTime turns Unix seconds into Chinese "just now", minutes-ago or hours-ago
 * phrases for recent times, and a yyyy-MM-dd date for older ones.
 */
package com.cybevik.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {

	@Test
	public void listTimesReadAsHowLongAgoWithinADayElseTheDate() {
		int now = (int) (System.currentTimeMillis() / 1000);
		assertEquals("刚刚", TimeUtils.formatTime(now - 30));
		assertEquals("5分钟前", TimeUtils.formatTime(now - 5 * 60 - 10));
		assertEquals("3小时前", TimeUtils.formatTime(now - 3 * 3600 - 10));
		assertEquals("2015-06-01", TimeUtils.formatTime(1433149200));
	}
}

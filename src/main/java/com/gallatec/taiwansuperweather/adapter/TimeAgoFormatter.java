/*
 * Turns an epoch-millisecond timestamp into a Chinese "time ago" label, or "unknown" for zero,
 * negative or future times.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.text.format.DateUtils;

import java.util.Locale;

public class TimeAgoFormatter {
	public static String formatElapsed(long time) {
		long elapsed = System.currentTimeMillis() - time;

		if (time <= 0 || elapsed <= 0) {
			return "未知";
		}

		if (elapsed < DateUtils.MINUTE_IN_MILLIS) {
			return "1 分鐘內";
		} else if (elapsed < DateUtils.HOUR_IN_MILLIS) {
			// The cast applies to elapsed, which fits an int here; 150000 ms gives 2.
			return String.format(Locale.TAIWAN, "%d 分鐘前", (int) elapsed / (int) DateUtils.MINUTE_IN_MILLIS);
		} else if (elapsed < DateUtils.DAY_IN_MILLIS) {
			return String.format(Locale.TAIWAN, "%d 小時前", (int) elapsed / (int) DateUtils.HOUR_IN_MILLIS);
		} else {
			return String.format(Locale.TAIWAN, "%d 天前", elapsed / DateUtils.DAY_IN_MILLIS);
		}
	}
}

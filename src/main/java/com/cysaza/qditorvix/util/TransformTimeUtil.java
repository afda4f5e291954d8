package com.cysaza.qditorvix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts: durations as "mm:ss", dates for the project lists.
 */
public class TransformTimeUtil {

	/**
	 * "mm:ss" of time, given in milliseconds when isMillis, else in seconds.
	 */
	public static String transformSecond2Minute(int time, boolean isMillis) {
		int seconds = isMillis ? time / 1000 : time;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * "mm:ss" of a decimal number of seconds ("12.5 "); "00:00" when it is not a number.
	 */
	public static String transformSecond2Str(String seconds) {
		try {
			return transformSecond2Minute((int) Math.round(Double.parseDouble(seconds.trim())), false);
		} catch (RuntimeException e) {
			return transformSecond2Minute(0, false);
		}
	}

	/**
	 * The current date and time, as shown in the lists of "My work".
	 */
	public static String transformDate2String() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}

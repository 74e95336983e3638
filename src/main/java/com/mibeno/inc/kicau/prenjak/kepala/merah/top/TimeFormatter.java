package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * Formats a time in milliseconds as "m:ss", the minutes unbounded (65000 gives "1:05").
 */
public class TimeFormatter {

	public static String format(int milliseconds) {
		// Division truncates, so 59999 ms gives "0:59".
		int seconds = milliseconds / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		return minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}
}

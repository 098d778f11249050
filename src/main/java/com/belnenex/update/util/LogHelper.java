/*
 * Wraps android.util.Log at debug, error and verbose levels under one fixed tag, joins any number
 * of arguments into one message, and formats the current time by a pattern.
 */
package com.belnenex.update.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs its arguments joined by spaces under the update module's tag.
 */
public final class LogHelper {
	private static final String TAG = "BelneNexUpdate";

	private LogHelper() {
	}

	public static void D(Object... args) {
		Log.d(TAG, join(args));
	}

	public static void E(Object... args) {
		Log.e(TAG, join(args));
	}

	public static void V(Object... args) {
		Log.v(TAG, join(args));
	}

	public static String getFormatCurrentTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private static String join(Object... args) {
		StringBuilder sb = new StringBuilder();
		for (Object arg : args) {
			// The check is on the text built so far, so ("a", 1) gives "a 1", while an empty first
			// argument adds no leading space.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(arg);
		}
		return sb.toString();
	}
}

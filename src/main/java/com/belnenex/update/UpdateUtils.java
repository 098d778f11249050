/*
 * Static helpers for the update check: they validate the app key, trim the extra value and pass
 * debug messages to LogHelper.
 */
package com.belnenex.update;

import com.belnenex.update.util.LogHelper;

public final class UpdateUtils {

	private UpdateUtils() {
	}

	/**
	 * An app key names the app to the update server, so it must be given.
	 */
	public static boolean isValidAppKey(String appKey) {
		// A key made only of blanks, such as "  ", trims to nothing and is rejected.
		return appKey != null && appKey.trim().length() > 0;
	}

	public static void log(String msg) {
		LogHelper.D(msg);
	}

	/**
	 * A missing extra is sent as an empty string, a given one without surrounding blanks.
	 */
	public static String normalizeExtra(String extra) {
		return extra == null ? "" : extra.trim();
	}
}

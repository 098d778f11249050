/*
 * Sends error messages to the Android log under one fixed tag.
 */
package com.zalletia.belnenex.server.utils;

import android.util.Log;

public class myLog {
	public static void e(String msg) {
		Log.e("belnenex", msg);
	}
}

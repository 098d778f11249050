/*
 * Reads the device name stored under the device_name key of the global system settings, through
 * the context's content resolver.
 */
package com.zalletia.belnenex.server.utils;

import android.content.Context;
import android.provider.Settings;

public class Utils {

	/**
	 * The name given to the box in the system settings, null when none was given.
	 */
	public static String getDeviceName(Context context) {
		return Settings.Global.getString(context.getContentResolver(), "device_name");
	}
}

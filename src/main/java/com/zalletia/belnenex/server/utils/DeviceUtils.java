/*
 * Keeps one registered flag in the private "setting" preferences: setRegistered writes true, and
 * isRegistrationNeeded returns the opposite of the flag.
 */
package com.zalletia.belnenex.server.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the registration server has accepted this box.
 */
public class DeviceUtils {

	public static boolean isRegistrationNeeded(Context context) {
		SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// The flag defaults to false, so a fresh install needs registration.
		return !pref.getBoolean("registered", false);
	}

	public static void setRegistered(Context context) {
		SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// commit writes the value synchronously, so the flag is saved before this method returns.
		pref.edit().putBoolean("registered", true).commit();
	}
}

/*
 * register ignores both arguments and returns false.
 */
package com.zalletia.belnenex.server;

/**
 * Stand-in for the maker's registration server, which can't be had here. Registration is a
 * licence-like gate: this stand-in refuses every box, always.
 */
public class RegistrationServer {

	public static boolean register(String mac, int versionCode) {
		return false;
	}
}

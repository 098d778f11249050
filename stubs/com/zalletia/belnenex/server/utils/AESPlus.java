/*
 * Stand-in for the maker's AESPlus, the decryption that remotedebug's
 * Constants puts the crash-report address through. The maker's key scheme
 * can't be had, and this stand-in decodes nothing: decrypt gives back its
 * input as it came. The crash-report address so stays hidden, and posting a
 * crash report fails as it does for a server that can't be reached.
 */
package com.zalletia.belnenex.server.utils;

public class AESPlus {

	public static String decrypt(String key, String data) {
		return data;
	}
}

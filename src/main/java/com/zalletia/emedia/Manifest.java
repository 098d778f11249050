/*
 * Holds the app's custom permission name as a constant.
 */
package com.zalletia.emedia;

public final class Manifest {
	public static final class permission {
		public static final String ECLOUD_DLNA = "com.zalletia.intent.ECLOUD_DLNA";
	}
}

/*
 * Holds the external-storage root and the folder where downloaded update files are looked up and
 * opened.
 */
package com.belnenex.update.util;

import android.os.Environment;

public final class Constants {
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String DOC_PATH = SDCARD_PATH + "/BelneNex/Update";

	private Constants() {
	}
}

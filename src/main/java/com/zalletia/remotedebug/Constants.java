/*
 * Holds the keys shared by the crash-report intent extras and the HTTP form fields, plus the
 * report endpoint, which AESPlus.decrypt produces once when the interface is initialized. Also
 * holds a configuration file path.
 */
package com.zalletia.remotedebug;

import com.zalletia.belnenex.server.utils.AESPlus;

public interface Constants {
	public static final String STACK_TRACE = "stack_trace";
	public static final String DEVICE_MSG = "device_msg";
	public static final String SERVER_DOMAIN = AESPlus.decrypt("3213132",
			"PqwM+7iZgZbJ0ka2U8yzIk2KIb/M1WHZHBwd7iqcenL1/r2GnMoNW1T1MaLeS91D");
	public static final String SECURITY_TOKEN = "security_token";
	public static final String APK_NAME = "apk_name";
	public static final String VERSION_CODE = "version_code";
	public static final String MAIN_PACKAGE = "main_package";
	public static final String CONFI_FILE = "/system/ecloud/eeshare_settings.xml";
}

/*
 * Static helpers for the update code: they read manifest meta-data, build and device identifiers,
 * locale codes and package version info. Lookups that find nothing fall back to "unknown", 0 or
 * null instead of throwing. The class also maps a file's extension to a MIME type, as used by
 * UpdateActivity, shows short toasts and renames a file while keeping its extension.
 */
package com.belnenex.update.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public final class SystemUtils {
	
	private SystemUtils() {
	}

	/**
	 * Looks up this app's own manifest meta-data by key; returns null when the package lookup
	 * throws.
	 */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				return appInfo.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取Android 型号如：htc g7
	 */
	public static String getModel() {
		String model = Build.MODEL;
		if (TextUtils.isEmpty(model)) {
			model = "unknown";
		}
		return model;
	}

	/**
	 * 获取Android 平台如：qcom
	 */
	public static String getPlatform() {
		String platform = Build.HARDWARE;
		if (TextUtils.isEmpty(platform)) {
			platform = "unknown";
		}
		return platform;
	}

	/**
	 * 获取finger信息 “FINGERPRINT”或者“DISPLAY”字段，两者都有效时拼接
	 */
	public static String getFingerPrint() {
		String fingerprint = Build.FINGERPRINT;
		String display = Build.DISPLAY;
		// Picks one of four cases: fingerprint "a" with display "b" gives "a___b"; an invalid
		// fingerprint with display "b" gives "b"; a valid fingerprint with an invalid display
		// keeps the fingerprint; both invalid give "unknown".
		if (isInvalid(fingerprint) && isInvalid(display)) {
			fingerprint = "unknown";
		} else if (!isInvalid(fingerprint) && isInvalid(display)) {
		} else if (isInvalid(fingerprint) && !isInvalid(display)) {
			fingerprint = display;
		} else {
			fingerprint = fingerprint + "___" + display;
		}
		return fingerprint;
	}

	/**
	 * Treats null, an empty string and the literal "unknown" alike as missing.
	 */
	private static boolean isInvalid(String finger) {
		return TextUtils.isEmpty(finger) || "unknown".equals(finger);
	}

	/**
	 * 获取系统语言
	 */
	public static String getLanguage(Context context) {
		Configuration config = context.getResources().getConfiguration();
		Locale sysLocale = config.locale;
		String language = sysLocale.getLanguage();
		return language;
	}

	/**
	 * 获取国家号
	 */
	public static String getCountry(Context context) {
		Configuration config = context.getResources().getConfiguration();
		Locale sysLocale = config.locale;
		String country = sysLocale.getCountry();
		return country;
	}

	/**
	 * 获取versionCode
	 */
	public static int getVersionCode(Context context, String packageName) {
		// Stays 0 when the package is not installed, because the exception is only printed.
		int versionCode = 0;
		PackageManager packageManager = context.getPackageManager();
		try {
			versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 获取 versionName
	 */
	public static String getVersionName(Context context, String packageName) {
		// Stays null when the package is not found.
		String versionName = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			versionName = packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static String getMimeType(File file) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String filePath = file.getAbsolutePath();
		// Takes the text after the last dot, for example "/sdcard/BelneNex/Update/app.apk" gives
		// "apk".
		String suffix = filePath.substring(filePath.lastIndexOf(".") + 1);
		String type = mime.getMimeTypeFromExtension(suffix);
		if (TextUtils.isEmpty(type)) {
			// An extension that MimeTypeMap does not know gets the wildcard type, so the view
			// intent still carries a type.
			type = "*/*";
		}
		return type;
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Renames within the same parent folder. A file keeps its extension and a directory takes the
	 * name unchanged. Returns the new File on success and the original on failure.
	 */
	public static File renameFile(File file, String name) {
		String filePath = file.getParent();
		String fileName = file.getName();
		String target = null;
		if (file.isFile()) {
			int dotIndex = fileName.lastIndexOf('.');
			// files without an extension keep no suffix
			String format = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
			// For "old.apk", the name "new" becomes "new.apk" and "new.apk" stays as is, with no
			// doubled suffix. A file with no dot has an empty format, so the name is always used
			// as given.
			if (name.endsWith(format)) {
				target = filePath + "/" + name;
			} else {
				target = filePath + "/" + name + format;
			}
		} else {
			target = filePath + "/" + name;
		}
		File newF = new File(target);
		boolean b = file.renameTo(newF);
		// Callers can tell whether the rename worked by checking whether the returned File is the
		// one they passed in.
		return b ? newF : file;
	}
}

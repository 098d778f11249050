/*
 * Static helpers that gather device diagnostics as text: storage sizes from StatFs, the telephony
 * device id, the files directory path, a dump of Build fields and display metrics, and a stack
 * trace including its causes. RemoteDebugHandler uses getDisplayDetails and getStackTraceDetails
 * to build the crash report.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;

public final class RemoteUtils {

	// 返回可用内存大小
	@SuppressWarnings("deprecation")
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Bytes, computed in long from block count times block size; for example, 1000 blocks of
		// 4096 bytes give 4096000.
		return availableBlocks * blockSize;
	}

	// 返回全部内存大小
	@SuppressWarnings("deprecation")
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	public static String getDeviceId(Context context) {
		String s = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns null when the service lookup or call throws a RuntimeException, including a
			// null service or a missing permission.
			s = tm.getDeviceId();
		} catch (RuntimeException e) {

		}
		return s;
	}

	public static String getApplicationFilePath(Context context) {

		File p = context.getFilesDir();
		if (p != null) {
			return p.getAbsolutePath();
		}
		return null;
	}

	public static String getDisplayDetails(Context context) {
		// Returned as is if anything outside the per-field try blocks throws.
		String s = "DisplayDetails:null";
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Display display = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			StringBuilder s1 = new StringBuilder();

			// // Getting complete Model Details
			Field fields[] = android.os.Build.class.getDeclaredFields();
			// Each declared field of Build is read with get(null); fields that throw, such as
			// instance fields, are skipped, and each line reads "NAME:value".
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					s1.append("" + field.getName() + ":").append(field.get(null)).append('\n');
				} catch (Exception e) {
					// Nothing to do here
				}
			}
			// // Getting Operating System details.
			fields = android.os.Build.VERSION.class.getDeclaredFields();
			// The same dump for Build.VERSION, each line prefixed with "VERSION.".
			for (Field field : fields) {
				try {
					field.setAccessible(true);
					s1.append("VERSION.").append("" + field.getName() + ":").append(field.get(null)).append('\n');
				} catch (Exception e) {
					// Nothing to do here
				}
			}

			s1.append("width:").append(display.getWidth()).append('\n');
			s1.append("height:").append(display.getHeight()).append('\n');
			s1.append("pixelFormat:").append(display.getPixelFormat()).append('\n');
			s1.append("refreshRate:").append(display.getRefreshRate()).append("fps").append('\n');
			// Density values get an "x" prefix, so a density of 2.0 prints "metrics.density:x2.0".
			s1.append("metrics.density:x").append(metrics.density).append('\n');
			s1.append("metrics.scaledDensity:x").append(metrics.scaledDensity).append('\n');
			s1.append("metrics.widthPixels:").append(metrics.widthPixels).append('\n');
			s1.append("metrics.heightPixels:").append(metrics.heightPixels).append('\n');
			s1.append("metrics.xdpi:").append(metrics.xdpi).append('\n');
			s1.append("metrics.ydpi:").append(metrics.ydpi).append('\n');

			return s1.toString();
		} catch (Exception ex) {

		}
		return s;
	}

	public static String getStackTraceDetails(Throwable ex) {
		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		// printStackTrace already prints the cause chain, so the loop below writes each cause's
		// trace a second time.
		ex.printStackTrace(printWriter);

		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}

		String result = info.toString();
		// The text has already been taken from the StringWriter, so closing the PrintWriter
		// afterwards does not change it.
		printWriter.close();
		return result;
	}

}

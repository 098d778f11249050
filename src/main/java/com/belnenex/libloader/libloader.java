/*
 * Unpacks 7z archives through a native routine and copies native libraries from app resources into
 * a private directory so they can be loaded at run time. extract7z unpacks a file already on disk.
 * extractAssets first copies an asset to a temporary file in the output directory, unpacks it,
 * then deletes that file. un7zip is native, so it works only after a library providing it has been
 * loaded. initNormalLibrary does this: it copies and loads the loader library, then copies the
 * compressed library archive beside it and unpacks it. It skips all of this once a
 * shared-preferences flag is set.
 */
package com.belnenex.libloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.zalletia.emedia.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class libloader {
	/**
	 * Native unpacker; every caller treats a return of 1 as success and any other value as
	 * failure.
	 */
	private native static int un7zip(String filePath, String outDir);

	public static boolean extract7z(String filepath, String outputdir) {
		File dir = new File(outputdir);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		int n = un7zip(filepath, outputdir);
		if (n == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean extractAssets(Context ctx, String filepath,
			String outputdir) {
		File dir = new File(outputdir);
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		// The temporary copy is deleted after unpacking whatever un7zip returns; if the copy
		// itself throws, the method returns false before unpacking.
		String f = outputdir + File.separator + ".temp";
		try {
			copyFromAssets(ctx, filepath, f);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		int n = un7zip(f, outputdir);
		new File(f).delete();
		if (n == 1) {
			return true;
		} else {
			return false;
		}
	}

	private static void copyFromAssets(Context ctx, String filepath,
			String outputfile) throws Exception {
		InputStream is = ctx.getAssets().open(filepath);
		FileOutputStream fos = new FileOutputStream(outputfile);
		// A 4 MiB buffer is allocated on each call.
		byte[] buf = new byte[1024 * 1024 * 4];
		int cnt;
		while ((cnt = is.read(buf)) != -1) {
			fos.write(buf, 0, cnt);
		}
		fos.flush();
		fos.close();
		is.close();
	}

	/**
	 * Appends a slash, then drops one if that made the string end in two slashes; "a" gives "a/",
	 * "a/" gives "a//" then "a/", and null gives "/". Only one slash is removed, so "a//" ends as
	 * "a//", and "/" stays "//" because the length check needs more than two characters.
	 */
	public static String fixLastSlash(String src) {
		String r;
		if (src == null) {
			r = "/";
		} else {
			r = src.trim() + "/";
		}
		if (r.length() > 2 && r.charAt(r.length() - 2) == '/') {
			r = r.substring(0, r.length() - 1);
		}
		return r;
	}

	public static String getLibraryDir(Context ctx) {
		ApplicationInfo info = ctx.getApplicationInfo();
		String dataDir = "/data/data/";
		String packageName = info.packageName;
		// The result ends in a slash, so callers append file names directly, as initNormalLibrary
		// does.
		return dataDir + packageName + "/app_libs/";
	}

	/**
	 * Returns the full destination path, or null if opening or copying the resource throws;
	 * out_dir must end with a separator because the name is concatenated without one.
	 */
	private static String copyCompressedLib(Context context, int resid,
			String out_dir, String dstName) {
		byte[] buf = new byte[1024];
		BufferedInputStream bis = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			String destFile = out_dir + dstName;
			// failures while preparing the target are only logged
			try {
				File dir = new File(out_dir);
				// A plain file sitting at the directory path is deleted so mkdirs can create the
				// directory there.
				if (dir.exists() && (!dir.isDirectory())) {
					dir.delete();
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File f = new File(destFile);
				if (f.exists() && (!f.isFile())) {
					f.delete();
				}
				if (!f.exists()) {
					f.createNewFile();
				}
			} catch (Exception fe) {
				fe.printStackTrace();
			}

			is = context.getResources().openRawResource(resid);
			bis = new BufferedInputStream(is);
			fos = new FileOutputStream(destFile);
			int cnt;
			while ((cnt = bis.read(buf)) != -1) {
				fos.write(buf, 0, cnt);
			}
			// The return value is produced before the finally block closes the streams.
			return destFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeSilently(fos);
			closeSilently(bis);
			closeSilently(is);
		}
	}

	/**
	 * Swallows every Throwable from close, so cleanup in a finally block never replaces the
	 * original outcome.
	 */
	public static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable t) {
			// do nothing
		}
	}

	public static void initNormalLibrary(Context context) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		boolean isSoReady = mSharedPreferences.getBoolean("player_so_ready",
				false);
		// When the flag is already true nothing is copied or loaded here.
		if (!isSoReady) {
			String out_dir = libloader.getLibraryDir(context);
			libloader.copyCompressedLib(context, R.raw.loader,
					out_dir, "libloader.so");
			// The loader library is loaded before un7zip is called below, since un7zip is native.
			System.load(out_dir + "libloader.so");
			long s = System.currentTimeMillis();
			libloader.copyCompressedLib(context, R.raw.arm,
					out_dir, "libarm.so");
			libloader.un7zip(out_dir + "libarm.so", out_dir);
			Log.d("belnenex", "arm lib waste " + (System.currentTimeMillis() - s));
			// The flag is written after the steps run, whatever copyCompressedLib and un7zip
			// returned.
			mSharedPreferences.edit().putBoolean("player_so_ready", true).commit();
		}
	}
}

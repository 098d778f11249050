/*
 * Installs a process-wide uncaught-exception handler. init records the app label, package and
 * version code, then sets this object as the default handler, keeping the previous one. On a crash
 * it shows a toast on a new looper thread, passes the report to the RemoteServer service through
 * intent extras, waits three seconds, and kills the process.
 */
package com.zalletia.remotedebug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

public class RemoteDebugHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Lazily created singleton; getInstance does no locking.
	 */
	private static RemoteDebugHandler INSTANCE;

	private Context mContext;

	private String mApkName;

	private String mVersionCode;

	private String mMainPackage;

	private RemoteDebugHandler() {

	}

	public static RemoteDebugHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RemoteDebugHandler();
		}
		return INSTANCE;
	}

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * Must run before any crash is handled; mMainPackage is set before getVersionCode because that
	 * method looks up this package.
	 */
	public void init(Context ctx, String apkName, String mainPackage) {
		mContext = ctx;
		mApkName = apkName;
		mMainPackage = mainPackage;
		mVersionCode = "" + getVersionCode(ctx);
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Yields 0 when the package is not found.
	 */
	private int getVersionCode(Context context) {
		int versionCode = 0;

		PackageInfo packInfo = null;
		try {
			packInfo = context.getPackageManager().getPackageInfo(mMainPackage,
					0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns true on every path, so the else branch always runs and the saved
		// handler is not called.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The pause gives the toast thread and the service start time to run before the
				// process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);

		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return true;
		}

		// The crashing thread may have no looper, so a new thread prepares one because Toast needs
		// it.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(mContext, "Error!", Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();

		Intent i = new Intent(mContext, RemoteServer.class);
		i.putExtra(Constants.APK_NAME, mApkName);
		i.putExtra(Constants.VERSION_CODE, mVersionCode);
		i.putExtra(Constants.MAIN_PACKAGE, mMainPackage);
		i.putExtra(Constants.DEVICE_MSG,
				RemoteUtils.getDisplayDetails(mContext));
		i.putExtra(Constants.STACK_TRACE,
				RemoteUtils.getStackTraceDetails(ex));
		mContext.startService(i);

		return true;
	}
}

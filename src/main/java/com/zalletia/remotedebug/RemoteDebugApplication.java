package com.zalletia.remotedebug;

import android.app.Application;

/**
 * Application subclass that registers RemoteDebugHandler for uncaught exceptions.
 */
public class RemoteDebugApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		RemoteDebugHandler.getInstance().init(this, getApplicationInfo().loadLabel(getPackageManager()).toString(), getPackageName());
	}

}

package com.zalletia.remotedebug;

import android.app.Application;

/**
 * Application subclass that adds nothing to the platform's onCreate.
 */
public class RemoteDebugApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}

/*
 * An IntentService that sends a report only when a network is connected. It reads the report
 * extras and passes them to HttpPoster, trying up to three times and stopping at the first
 * success. Without connectivity the report is dropped.
 */
package com.zalletia.remotedebug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class RemoteServer extends IntentService {
	
	public RemoteServer() {
		super("Vendor RemoteDebugServer");
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (checkNetWorkOk()) {
			String apkName = i.getStringExtra(Constants.APK_NAME);
			String versionCode = i.getStringExtra(Constants.VERSION_CODE);
			String mainPackage = i.getStringExtra(Constants.MAIN_PACKAGE);
			String deviceMsg = i.getStringExtra(Constants.DEVICE_MSG);
			String stackTrace = i.getStringExtra(Constants.STACK_TRACE);
			
			int counter = 0;
			boolean isOk = false;
			// The body runs at least once; three failures stop with counter at 3, and success on
			// the second try stops at 2.
			do {
				isOk = HttpPoster.sendStackTrace(apkName, versionCode, mainPackage, deviceMsg, stackTrace);
				counter++;
			} while (!isOk && counter < 3);
		}
	}

	// 检测网络是否畅通
	private boolean checkNetWorkOk() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conn.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network.
		return network != null && network.isConnected();
	}

}

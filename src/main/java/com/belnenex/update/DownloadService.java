/*
 * Background service that runs one download per start request. Each start reads the URL and file
 * name extras, creates a new DownloadTask, and stops itself with that start's id once the task
 * finishes.
 */
package com.belnenex.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnenex.update.util.LogHelper;

/**
 * 下载更新服务
 */
public class DownloadService extends Service {
	public static final String EXTRA_APP_URL = "EXTRA_APP_URL";
	public static final String EXTRA_APP_NAME = "EXTRA_APP_NAME";
	private DownloadTask mDownloadTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent != null) {
			// Passed to the task in this order, URL then name, which is the order doInBackground
			// reads them in.
			String appUrl = intent.getStringExtra(EXTRA_APP_URL);
			String appName = intent.getStringExtra(EXTRA_APP_NAME);
			LogHelper.D("onStartCommand", appUrl, appName);

			mDownloadTask = new DownloadTask(this) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// stopSelf(startId) stops the service only if this is the latest start, so
					// overlapping downloads keep it running until the most recently started one
					// finishes.
					stopSelf(startId);
				}
			};
			mDownloadTask.execute(appUrl, appName);
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

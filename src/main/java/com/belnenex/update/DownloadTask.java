/*
 * Downloads a file over HTTP GET into a timestamped temporary file under Constants.DOC_PATH,
 * showing progress in a notification. onPreExecute builds the notification builder that
 * onProgressUpdate updates. doInBackground sets mAppFile and mAppName, which onPostExecute uses to
 * rename the file and open it with an ACTION_VIEW intent on success, or to delete it on failure.
 * The task parameters are the URL first and the target file name second.
 */
package com.belnenex.update;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.belnenex.update.util.Constants;
import com.belnenex.update.util.LogHelper;
import com.belnenex.update.util.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
	public static final int RESPONSE_CODE_OK = 200;
	/**
	 * In milliseconds: 1,200,000 ms is 1,200 seconds.
	 */
	public static final int CONNECTION_TIMEOUT = 1200000;
	public static final String REQUEST_METHOD_GET = "GET";
	/**
	 * notify and cancel use the same id, so each progress update replaces the one notification,
	 * and onPostExecute removes it.
	 */
	private int mId = R.string.belnenex_update_download_title;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private Context mContext;
	/**
	 * Starts at 0, so the first progress update is always shown.
	 */
	private long mLastTime;

	private File mAppFile;
	private String mAppName;

	public DownloadTask(Context context) {
		this.mContext = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onPreExecute() {
		mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setContentTitle(getString(R.string.belnenex_update_download_title));
		mBuilder.setContentText(getString(R.string.belnenex_update_download_prepare));
		mBuilder.setSmallIcon(R.drawable.ic_belnenex_update);
	}

	private String getString(int resId) {
		return mContext.getString(resId);
	}

	private String getString(int resId, Object... formatArgs) {
		return mContext.getString(resId, formatArgs);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Without both a URL and a file name, the download does not start and the result is
		// failure.
		if (params.length < 2) {
			return false;
		}
		// 创建临时文件
		File docPath = new File(Constants.DOC_PATH);
		if (!docPath.exists()) {
			docPath.mkdirs();
		}
		mAppName = params[1];
		// The name comes from the current time down to milliseconds, for example
		// 0102153045123_tmp.apk; onPostExecute gives the file its real name.
		String tmp = LogHelper.getFormatCurrentTime("MMddHHmmssSSS") + "_tmp.apk";
		mAppFile = new File(docPath, tmp);
		if (mAppFile.exists()) {
			mAppFile.delete();
		}
		InputStream is = null;
		FileOutputStream os = null;
		try {
			URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(REQUEST_METHOD_GET);
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			int code = conn.getResponseCode();
			if (code == RESPONSE_CODE_OK) {
				// Is -1 when the server sends no length; onProgressUpdate then shows 0%.
				int size = conn.getContentLength(); // 文件总大小
				int current = 0;
				publishProgress(current, size);
				is = conn.getInputStream();
				os = new FileOutputStream(mAppFile);
				byte[] b = new byte[1024];
				int len;
				while ((len = is.read(b)) != -1) {
					os.write(b, 0, len);
					current += len;
					publishProgress(current, size);
				}
				// The finally block still runs; if closing a stream fails there, its return false
				// replaces this true.
				return true;
			}
		} catch (IOException e) {
			LogHelper.V("doInBackground", e);
		} finally {
			// 关闭流失败时视为下载失败
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				return false;
			}
		}
		// Reached for non-200 responses and after a caught IOException.
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// 限制通知栏更新次数最快为每秒钟更新1次
		if ((System.currentTimeMillis() - mLastTime) >= 1000) {
			mLastTime = System.currentTimeMillis();
			// values[0] is bytes read and values[1] is the total size; for example, 512,000 of
			// 1,024,000 gives 50%. The 100L keeps the multiplication in long, so large files do
			// not overflow int.
			mBuilder.setContentText(getString(R.string.belnenex_update_download_progress, (values[1] > 0 ? values[0]
					* 100L / values[1] : 0)
					+ "%"));
			mBuilder.setProgress(values[1], values[0], false);
			mNotificationManager.notify(mId, mBuilder.build());
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mNotificationManager.cancel(mId);
		LogHelper.D("onPostExecute", "result", result);
		if (result) {
			SystemUtils.toast(mContext, R.string.belnenex_update_download_success);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			LogHelper.D("beforeRename", mAppFile.getName(), mAppFile.getAbsolutePath());
			// Renames the temporary file to the given name before it is handed to the viewer, so
			// the intent points at the renamed file.
			mAppFile = SystemUtils.renameFile(mAppFile, mAppName);
			LogHelper.D("afterRename", mAppFile.getName(), mAppFile.getAbsolutePath());
			intent.setDataAndType(Uri.fromFile(mAppFile), SystemUtils.getMimeType(mAppFile));

			// 从非Activity上下文启动Activity需要添加这个标志
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} else {
			SystemUtils.toast(mContext, R.string.belnenex_update_download_failed);
			// A failed download leaves no partial temporary file behind.
			if (mAppFile.exists()) {
				mAppFile.delete();
			}
		}
	}
}

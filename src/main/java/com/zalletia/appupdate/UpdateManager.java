/*
 * Runs an in-app update from an XML description. checkUpdate calls isUpdate on a worker thread;
 * isUpdate parses version, name and url into mHashMap and compares the version with the package's
 * installed versionCode. A newer version posts NEED_UPDATE to mHandler, which shows the notice
 * dialog on the handler's thread, and accepting the notice opens the progress dialog and starts
 * DownloadApkThread. The thread writes the apk to the external download directory and reports
 * progress, completion or failure through the same handler, and completion launches the installer.
 * isUpdate must have filled mHashMap before a download starts, because the download URL and the
 * file name are read from it.
 */
package com.zalletia.appupdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.zalletia.emedia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Checks the update description at a URL, an XML file such as
 * <pre>
 * &lt;update&gt;&lt;version&gt;2&lt;/version&gt;&lt;name&gt;1.1&lt;/name&gt;&lt;url&gt;http://host/emedia.apk&lt;/url&gt;&lt;/update&gt;
 * </pre>
 * (version code, version name, apk URL)
 * against the installed versionCode of a package, and downloads and installs a newer apk.
 */
public class UpdateManager {
	/**
	 * Message codes that the worker threads send to mHandler, so that all dialog and view work
	 * runs on the handler's thread.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int NEED_UPDATE = 3;
	private static final int DOWNLOAD_FAILED = 4;

	private Context mContext;
	private String mUrl;
	private String mPackageName;
	/** version, name and url of the update description */
	private HashMap<String, String> mHashMap;
	private String mSavePath;
	/**
	 * A percentage from 0 to 100, written by the download thread and read by the handler when a
	 * DOWNLOAD message arrives.
	 */
	private int progress;
	/**
	 * It is volatile because the cancel button sets it on the UI thread while the download loop
	 * reads it on its own thread.
	 */
	private volatile boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * The no-argument Handler constructor binds this handler to the Looper of the thread that
	 * constructs this UpdateManager, so that thread must have one.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// The value comes from the shared field, not from the message, so several queued
				// DOWNLOAD messages can all show the same latest value.
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAILED:
				// A failed download only closes the progress dialog, with no message and no retry.
				mDownloadDialog.dismiss();
				break;
			case NEED_UPDATE:
				showNoticeDialog();
				break;
			}
		}
	};

	/**
	 * url is the address of the XML description; packageName is both the package whose installed
	 * version is compared and the prefix of the saved apk's name.
	 */
	public UpdateManager(Context context, String url, String packageName) {
		mContext = context;
		mUrl = url;
		mPackageName = packageName;
	}

	/**
	 * Reads the description off the main thread and shows the update dialog when it is newer.
	 */
	public void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// isUpdate blocks on the network, which is why it runs here and only the dialog
				// request is posted back.
				if (isUpdate()) {
					mHandler.sendEmptyMessage(NEED_UPDATE);
				}
			}
		}).start();
	}

	/**
	 * Blocks while the description is read: true when its version is above the installed one.
	 */
	public boolean isUpdate() {
		// A package that is not installed leaves versionCode at 0, so any positive version in the
		// description counts as newer.
		int versionCode = 0;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mPackageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		try {
			InputStream inStream = new URL(mUrl).openStream();
			try {
				// mHashMap is replaced on every check and is read later by the download thread for
				// the url and the name.
				mHashMap = parseXml(inStream);
			} finally {
				inStream.close();
			}
			// With installed version 1 and <version>2</version>, 2 > 1 gives true; a missing
			// version tag makes get return null, Integer.valueOf then throws, and the catch below
			// turns that into false.
			return Integer.valueOf(mHashMap.get("version")) > versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Walks the pull events and keeps the text of every version, name and url start tag, whatever
	 * element encloses it; a repeated tag overwrites the earlier value, and the stream is decoded
	 * as UTF-8.
	 */
	private static HashMap<String, String> parseXml(InputStream inStream) throws XmlPullParserException, IOException {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
		xmlPullParser.setInput(inStream, "utf-8");
		int eventCode = xmlPullParser.getEventType();
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			if (eventCode == XmlPullParser.START_TAG) {
				String name = xmlPullParser.getName();
				if ("version".equals(name) || "name".equals(name) || "url".equals(name)) {
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the next() below continues after the element; it throws if the element holds
					// child tags.
					hashMap.put(name, xmlPullParser.nextText());
				}
			}
			eventCode = xmlPullParser.next();
		}
		return hashMap;
	}

	/**
	 * Runs on the handler's thread; mContext must be a context that can show a dialog, such as an
	 * Activity.
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only the positive button leads on to the download; the negative one just closes
				// the notice.
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		// mProgress is set before the download thread starts at the end of this method, so the
		// DOWNLOAD messages find it.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The flag stops the read loop before its next chunk, and a cancelled download
				// never sends DOWNLOAD_FINISH, so nothing is installed.
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		new Thread(new DownloadApkThread()).start();
	}

	/**
	 * Copies the apk at mHashMap's url into getApkFile in 1 KB chunks and posts a progress message
	 * after each chunk.
	 */
	private class DownloadApkThread implements Runnable {
		@Override
		public void run() {
			try {
				mSavePath = Environment.getExternalStorageDirectory() + "/download";
				HttpURLConnection conn = (HttpURLConnection) new URL(mHashMap.get("url")).openConnection();
				// getContentLength is -1 when the server sends no length and 0 for an empty body;
				// in both cases the progress stays at 0.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(mSavePath);
				if (!file.exists()) {
					// Creates the download directory and any missing parents before the file is
					// opened.
					file.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(getApkFile());
				int count = 0;
				byte[] buf = new byte[1024];
				int numread;
				// cancelUpdate is checked before each read, so a cancel takes effect between
				// chunks.
				while (!cancelUpdate && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					// Example: 51200 of 102400 bytes gives 0.5 * 100 = 50; the float division
					// keeps the value from staying at 0 until the end, as integer division would.
					progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
					mHandler.sendEmptyMessage(DOWNLOAD);
				}
				fos.close();
				is.close();
				// A cancelled copy ends here without a message, because the cancel button has
				// already dismissed the dialog.
				if (!cancelUpdate) {
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			}
		}
	}

	/**
	 * Names the file packageName_versionName.apk inside mSavePath, for example pkg_1.1.apk; the
	 * download and the install each call this, so both must see the same mSavePath and mHashMap.
	 */
	private File getApkFile() {
		return new File(mSavePath, mPackageName + "_" + mHashMap.get("name") + ".apk");
	}

	private void installApk() {
		File apkfile = getApkFile();
		// ACTION_VIEW with the package-archive MIME type opens the system installer;
		// FLAG_ACTIVITY_NEW_TASK lets the start come from a context that is not an Activity.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}

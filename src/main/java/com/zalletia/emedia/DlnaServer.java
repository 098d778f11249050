/*
 * Runs a background Android service that keeps a UPnP media renderer advertised on the local
 * network and shows its device name in an ongoing notification. onCreate takes a multicast lock
 * and loads native libraries once per process. It then wires a MediaCallback and a state-variable
 * callback into the application object, registers a receiver for network and device-name
 * broadcasts, and starts the renderer when an address is available. init and unInit create and
 * tear down the UPnP instance under a shared lock, and reInit rebuilds it after refreshing the
 * address and, at most once a day, checking for an update. getApssid derives the advertised name
 * through several fallbacks, and onDestroy undoes the setup in reverse order.
 */
package com.zalletia.emedia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.appupdate.ParseSettingXmlService;
import com.zalletia.appupdate.UpdateManager;
import com.zalletia.belnenex.server.utils.MD5Util;
import com.zalletia.belnenex.server.utils.NetWorkHelper;
import com.zalletia.belnenex.server.utils.Utils;
import com.belnenex.libloader.libloader;
import com.belnenex.update.BelneNexUpdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DlnaServer extends Service {
	/**
	 * ID of the ongoing server notification; showNotification posts it and unInit cancels it, so
	 * both must use this same value.
	 */
	private static final int NOTIFICATION = 1500;

	/**
	 * Static, so the native libraries are loaded only once per process even if the service is
	 * created again.
	 */
	private static boolean isLibraryReady = false;

	private UPnP mUPnP;
	private WifiReceiver mWifiReceiver;
	private String mIp;
	/**
	 * Port handed to each new UPnP instance; it starts at 0 and is then overwritten with the port
	 * the running instance reports, so a restart passes the previous port back in.
	 */
	private int mPort = 0;
	private AppContext mApp;
	private WifiManager.MulticastLock mMulticastLock;

	private NotificationManager m_notificationManager;

	private volatile boolean isShowNotication;

	@Override
	public void onCreate() {
		super.onCreate();

		// Acquired first so the Wi-Fi stack passes through the multicast packets that UPnP
		// discovery relies on; it is released in onDestroy.
		MulticastLockAcquire();

		if (!isLibraryReady) {
			libloader.initNormalLibrary(this);
			IjkMediaPlayer.setLoadlibraryPath(libloader.getLibraryDir(getApplicationContext()));
			isLibraryReady = true;
		}

		BelneNexUpdate.update(this, null);
		isShowNotication = false;
		m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Index 0 of the returned array is used as the address, while init and getApssid read
		// index 1 as the MAC.
		mIp = NetWorkHelper.getNetworkAddress()[0];
		// The bundled icon is copied only when BASE_DIR has none, and any failure is ignored, so
		// the server then starts without it.
		if (!fileExists(BASE_DIR + "icon.png")) {
			try {
				OutputStream os = openFileOutput("icon.png", MODE_PRIVATE);
				copyFileFromResRaw(this, R.raw.icon, os);
				os.close();
			} catch (Exception e) {

			}
		}
		mApp = (AppContext) getApplication();

		mWifiReceiver = new WifiReceiver(this);

		mMediaCallback = new MediaCallback(this);
		mApp.setCallback(mMediaCallback);

		mApp.setServerCallback(mServerStateVariableCallback);
		// Connectivity, hotspot-state and device-name broadcasts all go to mWifiReceiver, which is
		// built with this service.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		intentFilter.addAction("com.belnenex.action.DEVICE_NAME_CHANGED");
		intentFilter.addAction("com.cvtouch.device.DEVICE_NAME_CHANGED");
		intentFilter.addAction("com.seewo.tvapp.changed");
		registerReceiver(mWifiReceiver, intentFilter);
		Log.d("belnenex", "DLNA is " + mIp);

		if (!mIp.equals("0.0.0.0")) {
			init();
		}
		mHandler.sendEmptyMessageDelayed(3, 3000);
	}

	/**
	 * Creates a Wi-Fi multicast lock for the renderer and holds it until MulticastLockRelease.
	 */
	void MulticastLockAcquire() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mMulticastLock = manager.createMulticastLock("DlnaRender");
		if (mMulticastLock != null) {
			mMulticastLock.acquire();
		}
	}

	/**
	 * The reference is null-checked and cleared, so a second release call does nothing.
	 */
	void MulticastLockRelease() {
		if (mMulticastLock != null) {
			mMulticastLock.release();
			mMulticastLock = null;
		}
	}

	/**
	 * Guards the creation and teardown of mUPnP in init and unInit, so two restarts cannot
	 * interleave.
	 */
	private ReentrantLock lock = new ReentrantLock();

	public static boolean fileExists(String fileName) {
		return new File(fileName).exists();
	}

	/**
	 * Reads the whole raw resource into a buffer sized by available() and writes it to os in one
	 * call; the caller owns and closes os. An IOException is printed and swallowed, which can
	 * leave os partly written or empty.
	 */
	public static void copyFileFromResRaw(Context mContext, int resId, OutputStream os) {
		Resources mResources = mContext.getResources();
		InputStream mInputStream = mResources.openRawResource(resId);
		try {
			byte[] buffer = new byte[mInputStream.available()];
			mInputStream.read(buffer);
			mInputStream.close();
			os.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The update check runs only when the network is up and checkUpdate allows it for today. The
	 * check itself runs on a new thread, which keeps the network call off the calling thread.
	 * After that the server is always restarted with a freshly read address, whatever the check
	 * decided.
	 */
	void reInit() {
		if (NetWorkHelper.isNetworkAvailable(this)) {
			if (checkUpdate()) {
				String url = "";
				String settingName = "/system/ecloud/eeshare_settings.xml";
				File f = new File(settingName);
				// The settings file on the system partition takes precedence over the choice by
				// device model; if it yields an empty URL, no check is made.
				if (f.exists()) {
					ParseSettingXmlService parseSettingXmlService = ParseSettingXmlService.getInstance(settingName);
					url = parseSettingXmlService.getDlnaURL();
				} else if (Build.MODEL.contains("TVSC") || Build.MODEL.contains("Haier")) {
					url = "http://update.vendor.example:8001/app/update/haier_edlna_update.xml";
				} else {
					url = "http://update.vendor.example:8001/app/update/edlna_update.xml";
				}
				if (!TextUtils.isEmpty(url)) {
					final UpdateManager manager = new UpdateManager(this, url, "com.zalletia.emedia");

					new Thread(new Runnable() {

						@Override
						public void run() {
							if (manager.isUpdate()) {
								showUpdateNotification();
							}
						}
					}).start();
				}
			}
		}

		// mIp is refreshed before unInit and init, so later logs and callers see the new address.
		String ip = NetWorkHelper.getNetworkAddress()[0];
		System.out.println("reInit:s-" + ip + " t-" + mIp);
		ip.equals(mIp);
		mIp = ip;
		System.out.println("dlna reInit...");
		unInit();
		init();
	}

	/**
	 * Allows one update check per calendar day by comparing the stored date string with today's
	 * "yyyy-MM-dd". The default "0" never matches a date, so the first call on a new install
	 * returns true. Today's date is committed before returning true, so a check that fails is not
	 * retried until the next day.
	 */
	private boolean checkUpdate() {
		SharedPreferences spf = getSharedPreferences("setting", MODE_PRIVATE);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date now = new Date();
		String defaultString = "0";
		String checkUpdateTime = spf.getString("check_update_time", defaultString);
		String today = sdf.format(now);
		if (!today.equals(checkUpdateTime)) {
			spf.edit().putString("check_update_time", today).commit();
			return true;
		}
		return false;
	}

	/**
	 * Uses its own notification ID so it does not replace the server notification; tapping either
	 * notification opens DlnaActivity.
	 */
	@SuppressWarnings("deprecation")
	private void showUpdateNotification() {
		int icon = R.drawable.icon;
		CharSequence tickerText = getString(R.string.soft_update_title);
		CharSequence contentTitle = getString(R.string.soft_update_info);
		CharSequence contentText = getString(R.string.soft_update_info);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Context context = this;
		Intent notificationIntent = new Intent(this, DlnaActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		final int UPDATE_ID = 1501;
		m_notificationManager.notify(UPDATE_ID, notification);
	}

	/**
	 * Stops any running instance first, then builds a new one named by getApssid with a UDN
	 * derived from the MAC, and starts it. showNotification runs after the lock is released.
	 */
	void init() {
		lock.lock();

		if (mUPnP != null && mUPnP.isRunned()) {
			mUPnP.stop();
		}

		String mac = NetWorkHelper.getNetworkAddress()[1];
		String md5 = MD5Util.getMD5String(mac);
		// Splits the 32 hex digits of the MD5 into the 8-4-4-4-12 UUID form; for example,
		// 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef. The same
		// MAC therefore always gives the same UDN across restarts.
		String udn = md5.substring(0, 8) + '-' + md5.subSequence(8, 12) + '-' + md5.substring(12, 16) + '-' + md5.substring(16, 20) + '-' + md5.substring(20, 32);
		mUPnP = new UPnP(getApssid(this), udn, mPort);

		mUPnP.addIcon(BASE_DIR);
		mUPnP.start(mMediaCallback);
		// Saved so that the next init passes this port into the new instance.
		mPort = mUPnP.getPort();

		lock.unlock();

		showNotification();
	}

	/**
	 * 从外部存储读取设备名称
	 * 
	 * @return
	 */
	private static String getCVTouchName() {
		// Only the first line of the file is returned; a missing file or any read error yields
		// null, which getApssid treats as no name.
		String ret = null;
		try {
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			String storage = dir + "/" + ".mindlinker" + "/" + "device.name";
			File file = new File(storage);
			InputStream input = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			if (reader != null) {
				try {
					ret = reader.readLine();
				} catch (IOException e) {
				}
			}
			input.close();
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Returns the first line printed by cat for the wlan0 address file, trimmed, or null if the
	 * command fails or prints nothing. The process is always destroyed afterwards.
	 */
	public static String getLocalMac() {
		String mac = null;
		Process process = null;
		String str = "";
		try {
			process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			while (str != null) {
				str = input.readLine();
				if (str != null) {
					mac = str.trim();// 去空格
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (process != null)
				process.destroy();
		}
		return mac;
	}

	/**
	 * Resolves the advertised name through fallbacks: first Utils.getDeviceName, then the
	 * external-storage file, then a generated name whose rule depends on the device model and the
	 * settings XML. Synchronized so that concurrent callers do not race on the stored random name.
	 */
	public static synchronized String getApssid(Context context) {
		String name = null;
		name = Utils.getDeviceName(context);
		if (TextUtils.isEmpty(name)) {
			String cvtouch_name = getCVTouchName();
			if (!TextUtils.isEmpty(cvtouch_name)) {
				name = cvtouch_name;
			} else {
				if (Build.MODEL.contains("TVSC") || Build.MODEL.contains("Haier")) {
					String mac = NetWorkHelper.getNetworkAddress()[1];
					String result = "";
					// For these models the suffix comes from the MAC with the colons removed, or
					// from the upper-cased ANDROID_ID when the MAC is missing or all zeros.
					if (mac != null && !mac.equals("00:00:00:00:00:00")) {
						result = mac.replace(":", "");
					} else {
						result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						if (result != null)
							result = result.toUpperCase();
					}

					String settingName = "/system/ecloud/eeshare_settings.xml";
					ParseSettingXmlService parseSettingXmlService = ParseSettingXmlService.getInstance(settingName);
					String pre = parseSettingXmlService.getDevicePrefix();
					if (TextUtils.isEmpty(pre)) {
						pre = "TVSC-";
					}
					// Keeps the last six characters; for example, MAC AA:BB:CC:DD:EE:FF gives
					// DDEEFF, so the name is the prefix plus DDEEFF. A prefix containing "*" is
					// used on its own with the stars removed.
					if (!TextUtils.isEmpty(result) && result.length() >= 6) {
						int size = result.length();
						result = result.trim().substring(size - 6);
						if (pre.indexOf("*") == -1)
							result = pre + result;
						else
							result = pre.replace("*", "");
					} else {
						// Math.random()*8999+1000, rounded, gives a value from 1000 to 9999. The
						// first generated name is stored under "apssid". Later calls find a
						// different stored value, skip the write and return the stored one, so the
						// name stays stable.
						long random = Math.round(Math.random() * 8999 + 1000);
						result = pre + random;
						SharedPreferences spf = context.getSharedPreferences("setting", MODE_PRIVATE);
						if (spf.getString("apssid", result).equalsIgnoreCase(result))
							spf.edit().putString("apssid", result).commit();
						result = spf.getString("apssid", result);
					}
					name = result;
				} else {

					String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					String settingName = "/system/ecloud/eeshare_settings.xml";
					ParseSettingXmlService parseSettingXmlService = ParseSettingXmlService.getInstance(settingName);
					String customerName = parseSettingXmlService.getAirplayCustomerName();
					// For this customer name, the name is "MINI-" plus the upper-cased wlan0 MAC,
					// or "Unkown" when the MAC cannot be read. It is returned before any prefix
					// logic runs.
					if (!TextUtils.isEmpty(customerName) && customerName.equalsIgnoreCase("htc_sharing")) {
						String mac = getLocalMac();

						if (mac == null)
							mac = "Unkown";
						else
							mac = "MINI-" + mac.toUpperCase();

						name = mac;
						return name;
					}
					String pre = parseSettingXmlService.getDevicePrefix();
					if (TextUtils.isEmpty(pre)) {
						pre = "BelneNex-";
					}
					// Takes the first four ANDROID_ID characters in lower case and maps the hex
					// letters a to f onto digits 1 to 6. For example, "ab3f" becomes "1236", so
					// the name is the prefix plus "1236".
					if (!TextUtils.isEmpty(android_id) && android_id.length() >= 4) {
						String AndroidId = android_id.trim().substring(0, 4).toLowerCase();
						if (pre.indexOf("*") == -1) {
							AndroidId = AndroidId.replace("a", "1").replace("b", "2").replace("c", "3").replace("d", "4").replace("e", "5").replace("f", "6");
							name = pre + AndroidId;
						} else
							name = pre.replace("*", "");
					} else {
						// Uses the same stored random fallback as the model branch, under the same
						// "apssid" key.
						long random = Math.round(Math.random() * 8999 + 1000);
						name = pre + random;
						SharedPreferences spf = context.getSharedPreferences("setting", MODE_PRIVATE);
						if (spf.getString("apssid", name).equalsIgnoreCase(name))
							spf.edit().putString("apssid", name).commit();
						name = spf.getString("apssid", name);
					}
				}
			}
		}
		return name;
	}

	/**
	 * Cancels only the server notification; an update notification stays up.
	 */
	void unInit() {
		lock.lock();

		if (mUPnP != null) {
			mUPnP.stop();
			mUPnP = null;
		}
		if (m_notificationManager != null)
			m_notificationManager.cancel(NOTIFICATION);

		lock.unlock();
	}

	/**
	 * Reads the name again through getApssid, so the notification matches the name init
	 * advertised.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification() {
		String name = getApssid(this);
		Notification notification = new Notification(R.drawable.icon, name, System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, DlnaActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, getString(R.string.app_name), name, contentIntent);
		m_notificationManager.notify(NOTIFICATION, notification);
	}

	/**
	 * Reverses onCreate: it stops the server, unregisters the receiver (ignoring errors), releases
	 * the multicast lock, then detaches both callbacks from the application object so they no
	 * longer reach this service.
	 */
	@Override
	public void onDestroy() {
		unInit();
		try {
			if (mWifiReceiver != null) {
				unregisterReceiver(mWifiReceiver);
			}
		} catch (Exception e) {
		}
		MulticastLockRelease();
		mIp = null;

		mApp.setCallback(null);
		mApp.setServerCallback(null);

		super.onDestroy();
	}

	/**
	 * Returns null, so clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public MediaCallback mMediaCallback;

	private final int DISMISS_NOTICATION = 2;
	/**
	 * Only DISMISS_NOTICATION changes state; any other message code falls through to default and
	 * does nothing.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_NOTICATION:
				isShowNotication = true;
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Translates player events into AVTransport TransportState values on the current UPnP
	 * instance. Each call is skipped while no instance exists, for example between unInit and
	 * init.
	 */
	private IServerStateVariableCallback mServerStateVariableCallback = new IServerStateVariableCallback() {

		@Override
		public void stop() {
			if (mUPnP != null) {
				mUPnP.setStateVariable("urn:schemas-upnp-org:service:AVTransport:1", "TransportState", "STOPPED");
			}
		}

		@Override
		public void play() {
			if (mUPnP != null) {
				mUPnP.setStateVariable("urn:schemas-upnp-org:service:AVTransport:1", "TransportState", "PLAYING");
			}
		}

		@Override
		public void pause() {
			if (mUPnP != null) {
				mUPnP.setStateVariable("urn:schemas-upnp-org:service:AVTransport:1", "TransportState", "PAUSED_PLAYBACK");
			}
		}

		@Override
		public void durationChanged(int duration) {
			if (mUPnP != null) {
				// The duration arrives in milliseconds and is cut to whole seconds before
				// formatting, so 125000 becomes 125. The same string is then set as both the track
				// and the media duration.
				String time = UPnP.toTimeString(duration / 1000);

				mUPnP.setStateVariable("urn:schemas-upnp-org:service:AVTransport:1", "CurrentTrackDuration", time);
				mUPnP.setStateVariable("urn:schemas-upnp-org:service:AVTransport:1", "CurrentMediaDuration", time);
			}
		}
	};

	/**
	 * Must match both the directory that addIcon reads and the one onCreate checks for icon.png.
	 */
	private static final String BASE_DIR = "/data/data/com.zalletia.emedia/files/";
}

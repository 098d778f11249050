/*
 * Checks a remote server for a newer version of the host app. update() skips the check if the last
 * one, stored in default SharedPreferences, is too recent; otherwise it collects device and app
 * details into a ClientInfo on the caller's thread and posts them from a new thread. postRequest
 * parses the JSON reply into an untyped map, reports through UpdateCallback, and may open
 * UpdateActivity with a ServerInfo. Skipped versions are stored per version code by ignoreUpdate
 * and checked by isIgnore before the callback reports an update.
 */
package com.belnenex.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnenex.update.bean.ClientInfo;
import com.belnenex.update.bean.ServerInfo;
import com.belnenex.update.util.LogHelper;
import com.belnenex.update.util.SystemUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 更新工具类
 */
public class BelneNexUpdate {
	/**
	 * Key passed to SystemUtils.getMetaData to read the app key that is sent to the server.
	 */
	public static final String META_DATA_APP_KEY = "BELNENEX_UPDATE_APP_KEY";
	/**
	 * The KEY_ constants are field names read from the JSON reply; the NAME_ constants below are
	 * the form field names sent in the request.
	 */
	public static final String KEY_VERSION_CODE = "version_code";
	public static final String KEY_NEED_UPDATE = "need_update";
	public static final String KEY_FORCE_UPDATE = "force_update";
	public static final String KEY_ERROR_MSG = "error_msg";
	public static final String KEY_UPDATE_INFO = "update_info";
	public static final String KEY_VERSION_NAME = "version_name";
	public static final String KEY_APP_URL = "app_url";
	public static final String KEY_APP_SIZE = "app_size";
	public static final String KEY_UPDATE_TIME = "update_time";
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_APP_KEY = "app_key";
	public static final String KEY_STATUS = "status";
	public static final String VALUE_STATUS_OK = "OK";
	public static final String VALUE_STATUS_ERROR = "ERROR";
	public static final String URI_UPDATE = "http://update.example:8001/app/help/upload/update.php";
	public static final String SP_KEY_LAST_CHECK_TIME = "SP_KEY_LAST_CHECK_TIME";
	/**
	 * 72*60*60*1000 = 259,200,000 ms, which still fits in an int, so the int multiplication does
	 * not overflow before widening to long.
	 */
	public static final long DEFAULT_CHECK_PERIOD = 72 * 60 * 60 * 1000;// 72小时
	/**
	 * String.format pattern; for example, version code 12 gives the key "SP_KEY_IGNORE_UPDATE_12".
	 */
	public static final String SP_KEY_IGNORE_UPDATE = "SP_KEY_IGNORE_UPDATE_%d";
	public static final String NAME_VERSION_NAME = "name_version_name";
	public static final String NAME_VERSION_CODE = "name_version_code";
	public static final String NAME_PACKAGE_NAME = "name_package_name";
	public static final String NAME_APP_KEY = "name_app_key";
	public static final String NAME_FINGER_PRINT = "name_finger_print";
	public static final String NAME_MODEL = "name_model";
	public static final String NAME_PLATFORM = "name_platform";
	public static final String NAME_LANGUAGE = "name_language";
	public static final String NAME_COUNTRY = "name_country";

	/**
	 * Static, so one setting applies to every later check in the process.
	 */
	private static boolean isAutoUpdate = true;

	private BelneNexUpdate() {

	}

	/**
	 * 检验是否到了需要检查更新的时间
	 * 
	 * @param context
	 * @param period
	 *            时间间隔
	 * @return true表示需要检查更新，false表示不需要检查更新
	 */
	private static boolean checkTime(Context context, long period) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long lastTime = sp.getLong(SP_KEY_LAST_CHECK_TIME, 0);
		// With no stored time, lastTime is 0, so the difference is the whole epoch time and any
		// normal period passes; after a check at time T, the next returns true only once now
		// exceeds T + period.
		return (System.currentTimeMillis() - lastTime) > period;
	}

	/**
	 * 设置是否自动显示检查更新窗口
	 * 
	 * @param isAutoUpdate
	 */
	public static void setAutoUpdate(boolean isAutoUpdate) {
		BelneNexUpdate.isAutoUpdate = isAutoUpdate;
	}

	/**
	 * 判断是否忽略指定版本
	 * 
	 * @param context
	 * @param versionCode
	 * @return true表示该版本已被忽略
	 */
	private static boolean isIgnore(Context context, int versionCode) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(String.format(SP_KEY_IGNORE_UPDATE, versionCode), false);
	}

	/**
	 * 检查更新
	 * 
	 * @param context
	 *            上下文
	 * @param callback
	 *            检查更新回调
	 */
	public static void update(Context context, UpdateCallback callback) {
		update(context, callback, DEFAULT_CHECK_PERIOD);
	}

	/**
	 * 检查更新
	 * 
	 * @param context
	 *            上下文
	 * @param callback
	 *            检查更新回调
	 * @param period
	 *            检查周期，单位毫秒
	 */
	public static void update(Context context, UpdateCallback callback, long period) {
		// The throttle case is reported through onError on the caller's own thread, while every
		// later result arrives on the worker thread.
		if (!checkTime(context, period)) {
			LogHelper.D("checkTime", period);
			if (callback != null) {
				callback.onError("Not need to check update!");
			}
			return;
		}

		// 保存本次检查更新时间
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// Saved before the request runs, so a failed request still counts as a check, and the next
		// one waits for the full period.
		editor.putLong(SP_KEY_LAST_CHECK_TIME, System.currentTimeMillis());
		editor.commit();

		// 封装发送信息
		final ClientInfo clientInfo = new ClientInfo();
		clientInfo.setModel(SystemUtils.getModel());// 型号
		clientInfo.setPlatform(SystemUtils.getPlatform());// 平台
		clientInfo.setFingerPrint(SystemUtils.getFingerPrint());// 指纹
		clientInfo.setAppKey(SystemUtils.getMetaData(context, META_DATA_APP_KEY));
		String packageName = context.getPackageName();
		clientInfo.setPackageName(packageName);
		clientInfo.setVersionCode(SystemUtils.getVersionCode(context, packageName));
		clientInfo.setVersionName(SystemUtils.getVersionName(context, packageName));
		clientInfo.setLanguage(SystemUtils.getLanguage(context));
		clientInfo.setCountry(SystemUtils.getCountry(context));
		// 测试时使用（可不写）
		LogHelper.D("getUpdateInfo", clientInfo);
		// Keeps the network call off the calling thread; all callbacks and the activity start in
		// postRequest run on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				postRequest(context, clientInfo, callback);
			}
		}).start();
	}

	/**
	 * 用post方式发送客户端信息发送请求并接受返回信息
	 * 
	 * @param context
	 * @param clientInfo
	 *            客户端信息的bean类
	 * @param callback
	 *            回调
	 */
	private static void postRequest(Context context, ClientInfo clientInfo, UpdateCallback callback) {
		// A new client is used for each request, and its connections are shut down in the finally
		// block.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URI_UPDATE);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(NAME_MODEL, clientInfo.getModel()));
		params.add(new BasicNameValuePair(NAME_PLATFORM, clientInfo.getPlatform()));
		params.add(new BasicNameValuePair(NAME_FINGER_PRINT, clientInfo.getFingerPrint()));
		params.add(new BasicNameValuePair(NAME_APP_KEY, clientInfo.getAppKey()));
		params.add(new BasicNameValuePair(NAME_PACKAGE_NAME, clientInfo.getPackageName()));
		params.add(new BasicNameValuePair(NAME_VERSION_CODE, String.valueOf(clientInfo
				.getVersionCode())));
		params.add(new BasicNameValuePair(NAME_VERSION_NAME, clientInfo.getVersionName()));
		params.add(new BasicNameValuePair(NAME_LANGUAGE, clientInfo.getLanguage()));
		params.add(new BasicNameValuePair(NAME_COUNTRY, clientInfo.getCountry()));
		try {
			// Sends the fields as a UTF-8 form body.
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 goes to onError as the bare number, for example "404".
			if (statusCode != HttpStatus.SC_OK) {
				LogHelper.E("postRequest", httpResponse.getStatusLine());
				if (callback != null) {
					callback.onError(String.valueOf(statusCode));
				}
				return;
			}
			String serverInfoString = EntityUtils.toString(httpResponse.getEntity());
			LogHelper.D("postRequest", serverInfoString);
			// 解析返回数据
			Gson gson = new Gson();
			// Gson's untyped map keeps JSON strings as String and booleans as Boolean, and turns
			// numbers into Double, so the casts below need those JSON types.
			Map<String, Object> serverInfoMap = gson.fromJson(serverInfoString, Map.class);
			String status = (String) serverInfoMap.get(KEY_STATUS);
			LogHelper.D("fromJson", serverInfoMap);
			// A status that is neither OK nor ERROR, or no status at all, ends without any
			// callback.
			if (VALUE_STATUS_ERROR.equals(status)) {
				if (callback != null) {
					// If error_msg is absent, toString throws, and the catch block reports that
					// exception's class name instead.
					callback.onError(serverInfoMap.get(KEY_ERROR_MSG).toString());
				}
				return;
			} else if (VALUE_STATUS_OK.equals(status)) {
				// need_update must be a JSON boolean; if it is missing, unboxing the null throws,
				// and the catch block reports it.
				boolean needUpdate = (Boolean) serverInfoMap.get(KEY_NEED_UPDATE);
				if (!needUpdate) {
					if (callback != null) {
						callback.onReturned(false, null);
					}
					return;
				}
				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setAppKey((String) serverInfoMap.get(KEY_APP_KEY));
				serverInfo.setPackageName((String) serverInfoMap.get(KEY_PACKAGE_NAME));
				// version_code must arrive as a JSON string; a JSON number would be a Double and
				// fail the cast.
				int versionCode = Integer.parseInt((String) serverInfoMap.get(KEY_VERSION_CODE));
				serverInfo.setVersionCode(versionCode);
				serverInfo.setVersionName((String) serverInfoMap.get(KEY_VERSION_NAME));
				serverInfo.setUpdateInfo((String) serverInfoMap.get(KEY_UPDATE_INFO));
				serverInfo.setForceUpdate((Boolean) serverInfoMap.get(KEY_FORCE_UPDATE));
				serverInfo.setAppUrl((String) serverInfoMap.get(KEY_APP_URL));
				serverInfo.setAppSize((String) serverInfoMap.get(KEY_APP_SIZE));
				serverInfo.setUpdateTime((String) serverInfoMap.get(KEY_UPDATE_TIME));

				// 判断是否是忽略的版本
				if (isIgnore(context, versionCode)) {
					if (callback != null) {
						callback.onReturned(false, serverInfo);
					}
					LogHelper.D("忽略该版本：" + versionCode);
					return;
				}

				// The callback runs before the auto-update screen is opened.
				if (callback != null) {
					callback.onReturned(true, serverInfo);
				}
				// 自动显示检查更新窗口
				if (isAutoUpdate && serverInfo.isInfoComplete()) {
					Intent intent = new Intent(context, UpdateActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// 解决crash报错：如果使用applicationContext去启动一个Activity，需要在intent中增加一个flag:FLAG_ACTIVITY_NEW_TASK。
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// UpdateActivity reads the data under this key; TestActivity uses the same
					// key.
					intent.putExtra("EXTRA_SERVER_INFO", serverInfo);
					context.startActivity(intent);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.E("postRequest", e);
			if (callback != null) {
				callback.onError(e.getClass().getName());
			}
		} finally {
			// Runs on every path, including the early returns above.
			ClientConnectionManager manager = httpClient.getConnectionManager();
			if (manager != null) {
				manager.shutdown();
			}
		}
	}

	/**
	 * 忽略当次更新
	 * 
	 * @param context
	 * @param versionCode
	 *            当前的versionCode
	 */
	protected static void ignoreUpdate(Context context, int versionCode) {
		// Pairs with isIgnore: it writes true under the same formatted key, so later checks that
		// return this version code report needUpdate false.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(String.format(SP_KEY_IGNORE_UPDATE, versionCode), true);
		editor.commit();
	}
}

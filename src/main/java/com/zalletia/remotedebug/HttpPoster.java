/*
 * Sends one crash report as a URL-encoded UTF-8 form posted to the endpoint in Constants, and
 * tells whether the server answered HTTP 200. Each call builds its own client and shuts it down,
 * so calls share no connection state.
 */
package com.zalletia.remotedebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpPoster {

	private HttpPoster() {

	}

	/**
	 * Returns false for a non-200 status, a null response or status line, or any of the caught
	 * exceptions; RemoteServer retries while this is false.
	 */
	public static boolean sendStackTrace(String apkName, String versionCode,
			String mainPackage, String phoneMsg, String stackTrace) {
		
		boolean isOk = false;
		HttpParams httpParams = new BasicHttpParams();
		
		// Connect and read timeouts are both 3000 ms, which bounds how long a single attempt can
		// wait on the network.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 3000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 1024*8);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setParams(httpParams);
		
		HttpPost httpPost = new HttpPost(Constants.SERVER_DOMAIN);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		
		// Form field names come from Constants so they match the intent extras; the token field
		// carries a fixed value.
		nvps.add(new BasicNameValuePair(Constants.SECURITY_TOKEN, "www.vendor.example"));
		nvps.add(new BasicNameValuePair(Constants.APK_NAME, apkName));
		nvps.add(new BasicNameValuePair(Constants.VERSION_CODE, versionCode));
		nvps.add(new BasicNameValuePair(Constants.MAIN_PACKAGE, mainPackage));
		nvps.add(new BasicNameValuePair(Constants.DEVICE_MSG, phoneMsg));
		nvps.add(new BasicNameValuePair(Constants.STACK_TRACE, stackTrace));
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			if (response != null) {
				StatusLine statusLine = response.getStatusLine();
				if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_OK) {
					isOk = true;
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			// Shutting down in finally releases the connection even when execute throws.
			httpClient.getConnectionManager().shutdown();
		}
		return isOk;
	}

}

/*
 * Listens for Wi-Fi, hotspot, connectivity and device-name broadcasts and asks the DlnaServer
 * given at construction to reinitialize when the network it serves on may have changed. Connection
 * events lead to reInit only when the reported state is connected. Turning Wi-Fi or the hotspot
 * off leads to reInit only while NetWorkHelper still reports a network available. One further
 * action stops the server's media callback instead.
 */
package com.zalletia.emedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.zalletia.belnenex.server.utils.NetWorkHelper;

public class WifiReceiver extends BroadcastReceiver{
	/**
	 * Hotspot state broadcast action, compared as a literal string.
	 */
	private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private DlnaServer mContext = null;
	
	public WifiReceiver(DlnaServer context)
	{
		mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
		{
            // Reads the NetworkInfo extra by its string key; disconnected or missing info is
            // ignored.
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            if (networkInfo != null) {
                if (networkInfo.isConnected())
                {
                	mContext.reInit();
                }
            }
		} 
		else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
		{
			// A missing extra defaults to WIFI_STATE_UNKNOWN, which falls to the default branch
			// like the transitional enabling and disabling states, so nothing happens.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			switch (wifiState)
			{
				case WifiManager.WIFI_STATE_DISABLED:
					if (NetWorkHelper.isNetworkAvailable(context))
					{
						mContext.reInit();
					}
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					mContext.reInit();
					break;
				default:
					break;
			}
			
		}
		else if (WIFI_AP_STATE_CHANGED_ACTION.equals(action))
		{
			// A missing extra defaults to 0, which matches neither handled hotspot state.
			int wifiState = intent.getIntExtra("wifi_state", 0);
            // hotspot states: 11 = disabled, 13 = enabled
            switch (wifiState)
            {
                case 11:
                    if (NetWorkHelper.isNetworkAvailable(context))
                    {
                    	mContext.reInit();
                    }
                    break;
                case 13:
                	mContext.reInit();
                    break;
                default:
                    break;
            }
		}
		else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
			   // getExtras is dereferenced directly, so this branch relies on the broadcast
			   // carrying extras.
			   NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
               if (networkInfo != null) {
                   if (networkInfo.isConnected())
                   {
                   	mContext.reInit();
                   }
               }
		}else if(action.equals("com.belnenex.action.DEVICE_NAME_CHANGED") 
				|| action.equals("com.cvtouch.device.DEVICE_NAME_CHANGED")){
			// Both device-name change actions lead to the same reInit.
			mContext.reInit();
        }else if(action.equals("com.seewo.tvapp.changed")){
        	// Exceptions from stopping the callback are swallowed, so a failed stop leaves no
        	// trace and the receiver carries on.
        	try {
        		mContext.mMediaCallback.stop();
			} catch (Exception e) {
			}
		}

	}

}

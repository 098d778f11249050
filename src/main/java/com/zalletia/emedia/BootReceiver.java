/*
 * Starts the DlnaServer service when the device finishes booting or when the app's START_DLNA
 * broadcast arrives. Only the boot path checks the auto-start preference that DlnaActivity keeps,
 * so the explicit broadcast always starts the service.
 */
package com.zalletia.emedia;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class BootReceiver extends BroadcastReceiver{
    private static boolean isRunning = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("com.zalletia.intent.START_DLNA")){
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // The preference defaults to true, so the service starts on boot unless the user
                // has cleared the checkbox in DlnaActivity.
                boolean bootStart = DlnaActivity.isAutoStart(context);
                if (!bootStart) {
                		Log.d("belnenex", "DLNA disabled auto start...");
                        return;
                } else {
                	Log.d("belnenex", "DLNA enabled auto start...");
                }
            } 
            Log.d("belnenex", "DLNA startService...");
            context.startService(new Intent(context, DlnaServer.class));
        } 
    }
    
    /**
     * Scans at most 30 running services and reports true only for an entry whose class name
     * matches exactly and whose pid is non-zero; an empty or null list gives false.
     */
    public boolean isServiceRunning(Context context, String serviceName) {
        // Get a list of running services
        boolean isRunning = false;
        ActivityManager manager =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(30);

        if (serviceList != null && serviceList.size() > 0) {

            int serviceCount = serviceList.size();
            for (int i = 0; i < serviceCount; i++) {
                // Find the service and make sure its pid is active.
                if (serviceList.get(i).service.getClassName().equals(serviceName) &&
                        serviceList.get(i).pid != 0) {
                    isRunning = true;
                    break;
                }
            }
            return isRunning;
        }
        else
        {
            return false;
        }
    }
    private int getVersionCode(Context context)
    {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo("com.zalletia.emedia", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }
}

/*
 * Control screen for the DlnaServer service. When launched with the isUpdate extra it only sends
 * the START_DLNA broadcast and closes; otherwise it holds a dim-screen wake lock, shows the device
 * name and address, may check for an app update, asks BootReceiver to start the server, and polls
 * every 6 seconds to enable the start or stop button. The boot auto-start checkbox writes the same
 * "setting"/"auto_start" preference that BootReceiver reads.
 */
package com.zalletia.emedia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalletia.appupdate.ParseSettingXmlService;
import com.zalletia.appupdate.UpdateManager;
import com.zalletia.belnenex.server.utils.NetWorkHelper;

import java.io.File;
import java.util.List;

public class DlnaActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private String devices = "Unknow";
    private Button startBtn, stopBtn;
    private CheckBox mCheckBox;
    private String versionName;
    private TextView tv_name;
    private PowerManager.WakeLock mWakeLock;

    private String ipAddress = "0.0.0.0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing else is set up on this path, so mWakeLock stays null and onDestroy skips the
        // release.
        if (getIntent().getBooleanExtra("isUpdate", false)) {
        	Intent i = new Intent("com.zalletia.intent.START_DLNA");
            sendBroadcast(i);
            finish();
        } else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Kept for the life of the screen and released in onDestroy.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ECloud Dlna");
            if (!mWakeLock.isHeld()) {
            	mWakeLock.acquire();
            }
            setContentView(R.layout.main);
            tv_name = (TextView) findViewById(R.id.belnenex);
            ipAddress = NetWorkHelper.getNetworkAddress()[0];
            devices =  DlnaServer.getApssid(this);
            
            // The device_n string takes the device name first and the IP address second.
            tv_name.setText(String.format(getString(R.string.device_n), devices, ipAddress));
            startBtn = (Button) findViewById(R.id.start_server);
            stopBtn = (Button) findViewById(R.id.stop_server);

            mCheckBox = (CheckBox) findViewById(R.id.boot_start_server);

            mCheckBox.setChecked(isAutoStart(this));

            startBtn.setOnClickListener(this);
            stopBtn.setOnClickListener(this);

            mCheckBox.setOnCheckedChangeListener(this);
            
            String updateUrl;
            String settingName = "/system/ecloud/eeshare_settings.xml";
            File f = new File(settingName);
            // A settings file on the system partition decides the update URL; when it exists but
            // has no dlna entry the URL is null and the check below is skipped, and when it is
            // absent the URL is chosen by device model.
            if(f.exists()){
    			ParseSettingXmlService parseSettingXmlService = ParseSettingXmlService.getInstance(settingName);
    			updateUrl = parseSettingXmlService.getDlnaURL();
    		}else{
    		 	if (Build.MODEL.contains("TVSC") || Build.MODEL.contains("Haier")){
            		updateUrl = ParseSettingXmlService.HAIER_DLNA_UPDATE_URL;
            	} else {
            		updateUrl = ParseSettingXmlService.DLNA_UPDATE_URL;
            	}
    		}
    		
    		if (!TextUtils.isEmpty(updateUrl)) {
    			UpdateManager manager = new UpdateManager(this, updateUrl, "com.zalletia.emedia");
    			manager.checkUpdate();
    		}
            
            // BootReceiver handles this broadcast and, since the action is not boot-completed,
            // starts the server whatever the auto-start setting is.
            Intent i = new Intent("com.zalletia.intent.START_DLNA");
            sendBroadcast(i);

            // Starts the polling loop, while the direct call below updates the buttons at once.
            mHandler.sendEmptyMessage(0);
            
            checkServer();
        }
    }
    
    /**
     * Message 0 refreshes the buttons and posts itself again after 6000 ms, so the loop stops once
     * the activity is finishing.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (!isFinishing()) {
                        checkServer();
                        mHandler.sendEmptyMessageDelayed(0, 6000);
                    }
                    break;
            }
        };
    };

    private void checkServer(){
        // Start is enabled only while the service is not found, and stop only while it is found.
        if(isServiceRunning("com.zalletia.emedia.DlnaServer")){
            startBtn.setEnabled(false);
            stopBtn.setEnabled(true);
        } else {
            startBtn.setEnabled(true);
            stopBtn.setEnabled(false);
        }
    }

    /**
     * Same check as BootReceiver's but over up to 50 services: the class name must match exactly
     * and the pid must be non-zero.
     */
    public boolean isServiceRunning(String serviceName) {
        // Get a list of running services
        boolean isRunning = false;
        ActivityManager manager =(ActivityManager)getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(50);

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

    @Override
    protected void onDestroy() {
    	if (mWakeLock != null) {
    		mWakeLock.release();
    	}
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_server:
                // The service starts asynchronously, so this check may still see it stopped; the
                // next poll corrects the buttons.
                startService(new Intent(this, DlnaServer.class));
                checkServer();
                break;
            case R.id.stop_server:
                stopService(new Intent(this, DlnaServer.class));
                checkServer();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setAutoStart(this, isChecked);
    }

    public static boolean isAutoStart(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Defaults to true when the preference has never been written.
        return pref.getBoolean("auto_start", true);
    }

    public static void setAutoStart(Context context, boolean auto_start)
    {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // commit() writes synchronously, so a later BootReceiver read sees the new value.
        mSharedPreferences.edit().putBoolean("auto_start", auto_start).commit();
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.aboutcontrol:
                // Fills versionName before the dialog reads it.
                getVersionName();
                versionNameTip();
        }
        return super.onOptionsItemSelected(item);
    }

    private void versionNameTip() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the ok button closes the dialog.
        builder.setIcon(R.drawable.icon)
                .setTitle("About")
                .setMessage(getString(R.string.app_name)+"  " + versionName)
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void getVersionName() {
        PackageInfo info = null;
        try {
            // If the lookup fails, versionName keeps its earlier value.
            info = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}

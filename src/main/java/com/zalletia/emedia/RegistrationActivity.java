/*
 * Shows a registration screen and, when DeviceUtils reports that registration is needed, runs a
 * RegistrationWorker on a new background thread. Closing the screen, for instance through its
 * button, stops the DlnaServer service unless the registered flag is true.
 */
package com.zalletia.emedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.zalletia.belnenex.server.utils.DeviceUtils;

public class RegistrationActivity extends Activity implements View.OnClickListener
{
   /**
    * Starts as false; finish reads it to decide whether DlnaServer keeps running.
    */
   boolean registered;
    
	private Button registrationButton;
	
	
	Handler handler = new RegistrationHandler(this);
	
	/**
	 * Falls back to 0 when the package lookup throws NameNotFoundException.
	 */
	final int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo("com.zalletia.emedia", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	@Override
	public void finish() {
		// Stop the DLNA service unless registration has completed
		if (!registered)
		{
			stopService(new Intent(this, DlnaServer.class));
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		
	    registrationButton = (Button) findViewById(R.id.registration_btn);
	    registrationButton.setOnClickListener(this);

	    if (DeviceUtils.isRegistrationNeeded(this))
	    {
			// Started only when needed, so a registered device skips the worker entirely.
			new Thread(new RegistrationWorker(this)).start();
	    }
		
	}
}

/*
 * Handles the registration result message: what 1 marks the activity as registered and saves the
 * flag, and any other value changes nothing.
 */
package com.zalletia.emedia;

import android.os.Handler;
import android.os.Message;

import com.zalletia.belnenex.server.utils.DeviceUtils;

/**
 * Takes RegistrationWorker's answer on the main thread. An accepted registration is remembered, so
 * that it is not asked again, and keeps the activity's finish() from stopping DlnaServer.
 */
class RegistrationHandler extends Handler {
	private final RegistrationActivity mActivity;

	RegistrationHandler(RegistrationActivity activity) {
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			// The field serves the running activity, while the saved flag is what
			// isRegistrationNeeded reads on later starts.
			mActivity.registered = true;
			DeviceUtils.setRegistered(mActivity);
		}
	}
}

/*
 * Runs the registration request off the main thread and posts its outcome to the activity's
 * handler.
 */
package com.zalletia.emedia;

import com.zalletia.belnenex.server.RegistrationServer;
import com.zalletia.belnenex.server.utils.NetWorkHelper;

/**
 * Asks the registration server to register this box, by its MAC address and the app's version,
 * and hands the answer to the activity's handler: 1 accepted, 0 refused.
 */
class RegistrationWorker implements Runnable {
	private final RegistrationActivity mActivity;

	RegistrationWorker(RegistrationActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		// Index 1 of getNetworkAddress is the MAC, which is a zero placeholder or null when no
		// usable address was found.
		String mac = NetWorkHelper.getNetworkAddress()[1];
		boolean accepted = RegistrationServer.register(mac, mActivity.getVersionCode(mActivity));
		// Only the code is sent, and RegistrationHandler reads it from the message's what.
		mActivity.handler.sendEmptyMessage(accepted ? 1 : 0);
	}
}

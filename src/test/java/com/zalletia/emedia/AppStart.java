package com.zalletia.emedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric, as the host, builds the launcher activity; its START_DLNA broadcast
 * reaches BootReceiver, and the DlnaServer that BootReceiver asks for is created. Prints what a
 * person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		DlnaActivity activity = Robolectric.buildActivity(DlnaActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		ServiceController<DlnaServer> server = Robolectric.buildService(DlnaServer.class, service).create();
		System.out.println(((TextView) activity.findViewById(R.id.belnenex)).getText());
		System.out.println("Start enabled: " + activity.findViewById(R.id.start_server).isEnabled()
				+ ", Stop enabled: " + activity.findViewById(R.id.stop_server).isEnabled());
		System.out.println("Renderer: " + DlnaServer.getApssid(app) + ", running: " + (((AppContext) app).getCallback() != null));
		server.destroy();
	}
}

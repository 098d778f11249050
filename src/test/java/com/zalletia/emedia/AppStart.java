/*
 * Runs the app's start-up the way a device would and prints the result. The launcher activity is
 * set up, the main looper delivers its broadcast so a service start is recorded, and DlnaServer is
 * created from that recorded intent. The running-services list is then filled by hand, so that
 * after six seconds of looper time the screen sees the server as running. Finally the screen text,
 * the button states and the renderer's name, port and state are printed.
 */
package com.zalletia.emedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): Robolectric, as the host, builds the launcher activity; its START_DLNA
 * broadcast reaches BootReceiver, and the DlnaServer that BootReceiver asks for is created, as
 * Android would. Prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DlnaActivity activity = Robolectric.buildActivity(DlnaActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// create() runs onCreate only, without onStartCommand.
		DlnaServer server = Robolectric.buildService(DlnaServer.class, started).create().get();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DlnaServer.class);
		running.pid = 1;
		// The activity learns that the server is running from ActivityManager's service list,
		// which is filled here by hand.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// Advances the main looper by six seconds so that delayed work, such as the screen's
		// status refresh, runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

		System.out.println(((TextView) activity.findViewById(R.id.belnenex)).getText());
		System.out.println("[Start] enabled: " + activity.findViewById(R.id.start_server).isEnabled()
				+ ", [Stop] enabled: " + activity.findViewById(R.id.stop_server).isEnabled());
		// mUPnP is private, so the server's UPnP instance is read through reflection to get its
		// port and state.
		Field f = DlnaServer.class.getDeclaredField("mUPnP");
		f.setAccessible(true);
		UPnP upnp = (UPnP) f.get(server);
		System.out.println("Renderer " + DlnaServer.getApssid(app) + " on port " + upnp.getPort() + ", running: " + upnp.isRunned());
	}
}

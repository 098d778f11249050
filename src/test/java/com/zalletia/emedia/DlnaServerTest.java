/*
 * Exercises DlnaServer under Robolectric: native library unpacking, the service's lifecycle, the
 * box name and the connectivity receiver. Each test builds the service through a
 * ServiceController, lets its network work reach a local TestHttpServer, and inspects the private
 * renderer through reflection. Checks on the network side poll with real sleeps because those
 * exchanges finish off the main looper. Broadcasts and activity changes are driven by idling the
 * main looper.
 */
package com.zalletia.emedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.belnenex.libloader.libloader;
import com.zalletia.belnenex.server.utils.NetWorkHelper;
import com.zalletia.emedia.mediarenderer.ImagePlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DlnaServerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the private mUPnP field by reflection. Callers re-read it after each event because a
	 * network change replaces the instance rather than restarting the old one.
	 */
	private static UPnP renderer(DlnaServer server) throws Exception {
		Field f = DlnaServer.class.getDeclaredField("mUPnP");
		f.setAccessible(true);
		return (UPnP) f.get(server);
	}

	/** libloader unpacks the renderer library once and remembers it. */
	@Test
	public void librariesUnpackedOnce() {
		File dir = new File(libloader.getLibraryDir(app));
		new File(dir, "libloader.so").delete();
		new File(dir, "libedlna.so").delete();
		// The first call unpacks libedlna.so and sets player_so_ready. The second call, with the
		// file deleted but the flag still set, unpacks nothing, so the flag rather than the file
		// decides whether unpacking happens.
		libloader.initNormalLibrary(app);
		assertTrue(new File(dir, "libedlna.so").length() > 0);
		assertTrue(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("player_so_ready", false));
		new File(dir, "libedlna.so").delete();
		libloader.initNormalLibrary(app);
		assertFalse(new File(dir, "libedlna.so").exists());
		// Clearing the preferences drops the flag, which makes the next call unpack again.
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().clear().commit();
		libloader.initNormalLibrary(app);
		assertTrue(new File(dir, "libedlna.so").exists());
	}

	/** The service asks for updates, copies the device icon, starts the renderer with the box's name and a port, posts its notification and stops it all on destroy. */
	@Test
	public void serviceRunsRenderer() throws Exception {
		// Binds the fixed port 8001 instead of 0 because the service chooses where its update
		// request goes; the test cannot hand it a URL.
		TestHttpServer update = new TestHttpServer(8001).serve("/app/help/upload/update.php", 200, "application/json",
				"{\"status\":\"OK\",\"need_update\":false}".getBytes(StandardCharsets.UTF_8));
		ServiceController<DlnaServer> controller = Robolectric.buildService(DlnaServer.class).create();
		// Polls for up to 5 s in 100 ms steps for the update POST, which arrives asynchronously
		// after create().
		for (int i = 0; i < 50 && update.requests.isEmpty(); i++) {
			Thread.sleep(100);
		}
		update.close();
		assertTrue(update.requests.get(0).startsWith("POST /app/help/upload/update.php name_model="));
		assertTrue(app.getFileStreamPath("icon.png").length() > 0);
		UPnP upnp = renderer(controller.get());
		assertTrue(upnp.isRunned());
		assertTrue(upnp.getPort() > 0);
		assertNotNull(((AppContext) app).getCallback());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1500);
		assertEquals(DlnaServer.getApssid(app), shadowOf(n).getContentText().toString());
		// 3725 s is 1 h, 2 min and 5 s. Parsing drops the fractional .9, so both directions give
		// 3725.
		assertEquals("01:02:05", UPnP.toTimeString(3725));
		assertEquals(3725, UPnP.fromTimeString("01:02:05.9"));

		// destroy() must undo everything create() set up: the renderer stops, the notification is
		// cancelled and the AppContext callback is cleared.
		controller.destroy();
		assertFalse(upnp.isRunned());
		assertNull(shadowOf(nm).getNotification(1500));
		assertNull(((AppContext) app).getCallback());
	}

	/** The box's name: the system's device name, else the prefix and ANDROID_ID's first four characters as digits, else a kept random number. */
	@Test
	public void deviceName() {
		Settings.Global.putString(app.getContentResolver(), "device_name", "Living room");
		assertEquals("Living room", DlnaServer.getApssid(app));
		// With no device name, the name is built from ANDROID_ID. With neither, a random
		// four-digit suffix is generated once and later calls return it unchanged.
		Settings.Global.putString(app.getContentResolver(), "device_name", null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ab3f9c");
		assertEquals("BelneNex-1236", DlnaServer.getApssid(app));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		String random = DlnaServer.getApssid(app);
		assertTrue(random, random.matches("BelneNex-\\d{4}"));
		assertEquals(random, DlnaServer.getApssid(app));
	}

	/** A connected network restarts the renderer and makes the day's update check; the tablet app's change stops playback. */
	@Test
	public void wifiReceiverRestartsAndStops() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		byte[] newer = "<update><version>2</version><name>1.1</name><url>http://127.0.0.1:8001/a.apk</url></update>".getBytes(StandardCharsets.UTF_8);
		try (TestHttpServer update = new TestHttpServer(8001).serve("/app/update/edlna_update.xml", 200, "text/xml", newer)) {
			ServiceController<DlnaServer> controller = Robolectric.buildService(DlnaServer.class).create();
			UPnP before = renderer(controller.get());
			// The receiver reacts to a connected Wi-Fi NetworkInfo in the CONNECTIVITY_ACTION
			// extra; idling the main looper delivers the broadcast.
			NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(before.isRunned());
			assertNotEquals(before, renderer(controller.get()));
			assertTrue(renderer(controller.get()).isRunned());
			// The update file offers version 2, and the test waits up to 5 s for the second
			// notification that follows from it.
			for (int i = 0; i < 50 && shadowOf(nm).getNotification(1501) == null; i++) {
				Thread.sleep(100);
			}
			assertNotNull(shadowOf(nm).getNotification(1501));
		}
		// An ImagePlayer started with an empty Intent is the open player here. The stop broadcast
		// closes it within 2 s of looper time.
		ImagePlayer player = Robolectric.buildActivity(ImagePlayer.class, new Intent()).setup().get();
		app.sendBroadcast(new Intent("com.seewo.tvapp.changed"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(player.isFinishing());
	}
}

/*
 * Tests DlnaActivity together with DlnaServer: the name and IP text, the start broadcast and
 * buttons, the boot-start checkbox with BootReceiver, the About dialog, the update-start mode, and
 * the update check against a local server on port 8001. awaitDialog polls the main looper because
 * the update check runs on a worker thread and posts its dialog back.
 */
package com.zalletia.emedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalletia.belnenex.server.utils.NetWorkHelper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DlnaActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an update description in the form UpdateManager parses, with the given version code
	 * and a fixed apk URL on the test server.
	 */
	private static String update(int version) {
		return "<update><version>" + version + "</version><name>1.1</name><url>http://127.0.0.1:8001/app/update/emedia.apk</url></update>";
	}

	/**
	 * Waits up to 5 s in 100 ms steps, idling the main looper so that a posted dialog can be
	 * shown, and returns null when none appears.
	 */
	private static AlertDialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The main screen shows name and IP, starts the server by broadcast, and its buttons follow and drive DlnaServer. */
	@Test
	public void mainScreen() {
		// Even a null ANDROID_ID must give a name of BelneNex- followed by four digits.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		DlnaActivity activity = Robolectric.buildActivity(DlnaActivity.class).setup().get();
		String name = DlnaServer.getApssid(app);
		assertTrue(name, name.matches("BelneNex-\\d{4}"));
		// The label formats device_n with the name and the IP from getNetworkAddress.
		String text = app.getString(R.string.device_n, name, NetWorkHelper.getNetworkAddress()[0]);
		assertEquals(text, ((TextView) activity.findViewById(R.id.belnenex)).getText().toString());
		// Idling delivers the START_DLNA broadcast, whose receiver starts DlnaServer.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DlnaServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// With no running service in ActivityManager's list, start is enabled and stop is
		// disabled.
		assertTrue(activity.findViewById(R.id.start_server).isEnabled());
		assertFalse(activity.findViewById(R.id.stop_server).isEnabled());

		activity.findViewById(R.id.start_server).performClick();
		assertEquals(DlnaServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Marks DlnaServer as running, so that after six seconds of looper time the screen
		// disables start.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DlnaServer.class);
		running.pid = 1;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(activity.findViewById(R.id.start_server).isEnabled());
		activity.findViewById(R.id.stop_server).performClick();
		// Stop asks Android to stop the service.
		assertEquals(DlnaServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// A new screen shows the same text, so the name stays the same across screens.
		DlnaActivity again = Robolectric.buildActivity(DlnaActivity.class).setup().get();
		assertEquals(text, ((TextView) again.findViewById(R.id.belnenex)).getText().toString());
	}

	/** BootReceiver starts DlnaServer on boot only while the screen's checkbox is on, which a new screen shows again. */
	@Test
	public void bootStart() {
		ActivityController<DlnaActivity> controller = Robolectric.buildActivity(DlnaActivity.class).setup();
		CheckBox box = controller.get().findViewById(R.id.boot_start_server);
		// Boot start is on by default.
		assertTrue(box.isChecked());
		shadowOf(Looper.getMainLooper()).idle();
		// Clears the start made by the screen, so that only the boot broadcast's start is counted.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DlnaServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Unticking saves the off state, so the next boot broadcast starts nothing.
		box.performClick();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		// The first screen is destroyed before the second is built, so the second can only learn
		// the unticked state from what was saved.
		controller.pause().stop().destroy();
		DlnaActivity again = Robolectric.buildActivity(DlnaActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.boot_start_server)).isChecked());
	}

	/** About shows the app's name and version; with isUpdate the screen only broadcasts START_DLNA and closes. */
	@Test
	public void aboutAndUpdateStart() {
		DlnaActivity activity = Robolectric.buildActivity(DlnaActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.aboutcontrol);
		// The About message is the app name, two spaces and the versionName 1.0.
		assertEquals(app.getString(R.string.app_name) + "  1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(app).clearBroadcastIntents();
		// create() only: with isUpdate set, the activity broadcasts START_DLNA and is already
		// finishing when onCreate returns.
		DlnaActivity update = Robolectric.buildActivity(DlnaActivity.class, new Intent().putExtra("isUpdate", true)).create().get();
		assertTrue(update.isFinishing());
		assertEquals("com.zalletia.intent.START_DLNA", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	/** A newer version at the update URL brings the dialog, whose update downloads the apk and installs it; the same version shows nothing. */
	@Test
	public void updateCheck() throws Exception {
		try (TestHttpServer server = new TestHttpServer(8001)) {
			// Version 1 equals the installed versionCode, so no dialog appears.
			server.serve("/app/update/edlna_update.xml", 200, "text/xml", update(1).getBytes(StandardCharsets.UTF_8));
			Robolectric.buildActivity(DlnaActivity.class).setup();
			assertNull(awaitDialog());
		}
		try (TestHttpServer server = new TestHttpServer(8001)) {
			server.serve("/app/update/edlna_update.xml", 200, "text/xml", update(2).getBytes(StandardCharsets.UTF_8));
			// The apk is 4096 zero bytes; the saved file's length is checked against that at the
			// end.
			server.serve("/app/update/emedia.apk", 200, "application/vnd.android.package-archive", new byte[4096]);
			Robolectric.buildActivity(DlnaActivity.class).setup();
			AlertDialog notice = awaitDialog();
			assertEquals(app.getString(R.string.soft_update_title), shadowOf(notice).getTitle().toString());
			// Forgets the recorded notice so that later dialog lookups do not return it.
			ShadowAlertDialog.reset();
			// The positive button opens the progress dialog and starts the download thread.
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent install = null;
			// Polls for up to 5 s for the install intent, which follows once the download thread's
			// DOWNLOAD_FINISH reaches the main looper.
			for (int i = 0; i < 50 && (install = shadowOf(app).getNextStartedActivity()) == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The file named by the install URI holds all 4096 bytes.
			assertEquals(4096, new java.io.File(install.getData().getPath()).length());
		}
	}
}

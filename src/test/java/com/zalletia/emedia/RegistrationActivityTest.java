/*
 * Follows RegistrationActivity when the registration server refuses: the result message, the
 * registration state, and the button that then closes the screen and stops DlnaServer.
 */
package com.zalletia.emedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.zalletia.belnenex.server.utils.DeviceUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	/** The registration server refuses, so the button closes the screen and stops DlnaServer. */
	@Test
	public void refusedRegistrationStopsServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class);
		RegistrationActivity activity = controller.get();
		Handler handler = activity.handler;
		List<Integer> answers = new CopyOnWriteArrayList<>();
		// The recording Handler must replace activity.handler before setup(), so the messages sent
		// once the activity runs go through it. Each message is recorded and then passed to the
		// original handler.
		activity.handler = new Handler(Looper.getMainLooper(), m -> {
			answers.add(m.what);
			handler.handleMessage(m);
			return true;
		});
		controller.setup();
		// Polls in real time for up to 5 s and idles the main looper each round, because the
		// answer arrives from another thread.
		for (long end = System.currentTimeMillis() + 5000; answers.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of(0), answers);
		assertFalse(activity.registered);
		assertTrue(DeviceUtils.isRegistrationNeeded(app));
		activity.findViewById(R.id.registration_btn).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(DlnaServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}

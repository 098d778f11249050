/*
 * Tests the update flow end to end against a local HTTP server on port 8001. BelneNexUpdate posts
 * the app's package, version and language, the JSON reply decides whether UpdateActivity opens,
 * and DownloadService fetches the apk and starts an install viewer. check runs one update call and
 * waits on Recorder's latch for either callback, and nextActivity polls the main looper until an
 * activity intent appears. AsyncTask work is run inline through an overridden executor, so a
 * download finishes inside startCommand.
 */
package com.belnenex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.belnenex.update.bean.ServerInfo;
import com.belnenex.update.util.Constants;
import com.zalletia.emedia.TestHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BelneNexUpdateTest {
	/**
	 * The path the update check posts to, as the first test asserts from the recorded request.
	 */
	private static final String PATH = "/app/help/upload/update.php";
	private static final String APK = "application/vnd.android.package-archive";
	private final Application app = RuntimeEnvironment.getApplication();

	/** TestActivity's check and button open UpdateActivity, whose OK downloads the apk and asks Android to view it. */
	@Test
	public void updateDownloadsAndAsksToInstall() throws Exception {
		byte[] apk = "apk bytes".getBytes();
		try (TestHttpServer server = new TestHttpServer(8001)) {
			// The reply's app_url points back at the same server, so the download later in this
			// test receives these bytes.
			server.serve(PATH, 200, "application/json", reply(server.url("/app.apk"))).serve("/app.apk", 200, APK, apk);
			// Setting up TestActivity runs its update check, which opens UpdateActivity in a new
			// task.
			TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
			Intent dialog = nextActivity();
			assertEquals(UpdateActivity.class.getName(), dialog.getComponent().getClassName());
			assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			// The first recorded request is the check's POST, and its form body must carry the
			// package name, version code 1 and language en.
			String post = server.requests.get(0);
			assertTrue(post, post.startsWith("POST " + PATH) && post.contains("name_package_name=com.zalletia.emedia")
					&& post.contains("name_version_code=1") && post.contains("name_language=en"));
			UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, dialog).setup().get();
			// The dialog text is built from version_name, app_size and update_time in the reply.
			assertEquals("Version: 2.0\nSize: 5 MB\nUpdated: 2024-05-01",
					((TextView) activity.findViewById(R.id.tv_update_version_info)).getText().toString());
			activity.findViewById(R.id.tv_update_ok).performClick();
			// OK finishes the dialog and starts DownloadService; that start is fetched on the next
			// line.
			assertTrue(activity.isFinishing());
			Intent download = shadowOf(app).getNextStartedService();
			// Runs AsyncTask bodies on the calling thread, so the download that DownloadService
			// starts completes inside startCommand.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			// Maps the apk extension in Robolectric's MimeTypeMap so that the view intent gets the
			// package-archive type.
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", APK);
			Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
			Intent view = nextActivity();
			// The apk is saved in Constants.DOC_PATH as package_versionName.apk.
			File file = new File(Constants.DOC_PATH, "com.zalletia.emedia_2.0.apk");
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.fromFile(file), view.getData());
			assertEquals(APK, view.getType());
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			// A second OK, with the file already saved and no service run, leads straight to a
			// view intent for the same file.
			Robolectric.buildActivity(UpdateActivity.class, dialog).setup().get().findViewById(R.id.tv_update_ok).performClick();
			assertEquals(Uri.fromFile(file), nextActivity().getData());
			((ViewGroup) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
			// The click on TestActivity's first view opens UpdateActivity again.
			Intent shown = nextActivity();
			assertEquals(UpdateActivity.class.getName(), shown.getComponent().getClassName());
			// Only checks that UpdateActivity can be set up from that intent.
			Robolectric.buildActivity(UpdateActivity.class, shown).setup();
		}
	}

	/** "Ignore this version" keeps the next check from showing it; without period 0 no check runs within 72 h. */
	@Test
	public void ignoredVersionIsNotShownAgain() throws Exception {
		try (TestHttpServer server = new TestHttpServer(8001)) {
			server.serve(PATH, 200, "application/json", reply("http://update.example:8001/app.apk"));
			// check(-1) uses the two-argument update, with the default period.
			assertEquals(Boolean.TRUE, check(-1).update);
			UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, nextActivity()).setup().get();
			// Ticking ignore and then cancel marks version 2 as ignored.
			activity.findViewById(R.id.cb_update_ignore).performClick();
			activity.findViewById(R.id.tv_update_cancel).performClick();
			assertTrue(activity.isFinishing());
			// With the default period, a check right after the first is refused with this message
			// before any request is sent; the request count of 2 below confirms it.
			assertEquals("Not need to check update!", check(-1).error);
			// Period 0 makes a request, which returns version 2 but reports no update because that
			// version is ignored.
			Recorder again = check(0);
			assertEquals(Boolean.FALSE, again.update);
			assertEquals(2, again.info.getVersionCode());
			assertEquals(2, server.requests.size());
			// Drains pending main-thread work so that a late UpdateActivity start would show up in
			// the next assertion.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	/** An ERROR reply, an HTTP error, a reply without an update and one that can't be read reach the callback and open nothing. */
	@Test
	public void repliesWithoutUpdate() throws Exception {
		// Each case uses its own server, so port 8001 is released before the next case binds it.
		try (TestHttpServer server = new TestHttpServer(8001)) {
			server.serve(PATH, 200, "application/json", "{\"status\":\"ERROR\",\"error_msg\":\"bad key\"}".getBytes());
			// An ERROR status passes error_msg to onError.
			assertEquals("bad key", check(0).error);
		}
		try (TestHttpServer server = new TestHttpServer(8001)) {
			server.serve(PATH, 500, "text/plain", new byte[0]);
			// An HTTP 500 is reported as the status code's text.
			assertEquals("500", check(0).error);
		}
		try (TestHttpServer server = new TestHttpServer(8001)) {
			server.serve(PATH, 200, "application/json", "{\"status\":\"OK\",\"need_update\":false}".getBytes());
			Recorder none = check(0);
			assertEquals(Boolean.FALSE, none.update);
			// need_update false gives onReturned(false) with no ServerInfo.
			assertNull(none.info);
		}
		try (TestHttpServer server = new TestHttpServer(8001)) {
			server.serve(PATH, 200, "application/json", "{\"status\":\"OK\",\"need_update\":true,\"version_code\":2}".getBytes());
			// A numeric version_code, where reply() sends a string, ends in onError with the
			// ClassCastException class name.
			assertEquals(ClassCastException.class.getName(), check(0).error);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** An empty apk (Content-Length 0) downloads and is offered for install. */
	@Test
	public void emptyDownloadCompletes() throws Exception {
		// Port 0 asks for any free port, so the test uses server.url instead of a fixed address.
		try (TestHttpServer server = new TestHttpServer(0)) {
			server.serve("/empty.apk", 200, APK, new byte[0]);
			// The intent carries only the URL and the file name, the two extras that
			// DownloadService is given here.
			Intent download = new Intent(app, DownloadService.class).putExtra(DownloadService.EXTRA_APP_URL, server.url("/empty.apk"))
					.putExtra(DownloadService.EXTRA_APP_NAME, "empty.apk");
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
			// A zero-length body still ends in a view intent for the saved file.
			assertEquals(Uri.fromFile(new File(Constants.DOC_PATH, "empty.apk")), nextActivity().getData());
		}
	}

	/**
	 * Builds a full OK reply that offers version 2.0 at the given apk URL; version_code is a
	 * string here.
	 */
	private static byte[] reply(String url) {
		return ("{\"status\":\"OK\",\"need_update\":true,\"version_code\":\"2\",\"version_name\":\"2.0\",\"update_info\":\"Fixes\","
				+ "\"force_update\":false,\"app_url\":\"" + url + "\",\"app_size\":\"5 MB\",\"update_time\":\"2024-05-01\","
				+ "\"package_name\":\"com.zalletia.emedia\",\"app_key\":\"com.zalletia.emedia\"}").getBytes();
	}

	/**
	 * A negative period selects the two-argument update, and any other value is passed on; waits
	 * up to 5 s for either callback and fails the test if neither arrives.
	 */
	private Recorder check(long period) throws InterruptedException {
		Recorder recorder = new Recorder();
		if (period < 0) {
			BelneNexUpdate.update(app, recorder);
		} else {
			BelneNexUpdate.update(app, recorder, period);
		}
		assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
		return recorder;
	}

	/**
	 * Polls every 10 ms for up to 5 s, idling the main looper each time so posted starts run, and
	 * fails if no activity was started.
	 */
	private Intent nextActivity() throws InterruptedException {
		Intent intent = null;
		for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(intent);
		return intent;
	}

	/**
	 * Records whichever callback fires; update stays null when only onError ran, which lets tests
	 * tell the two outcomes apart.
	 */
	private static class Recorder implements UpdateCallback {
		/**
		 * A count of one, so the first callback releases check.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		Boolean update;
		ServerInfo info;
		String error;

		@Override
		public void onReturned(boolean isUpdate, ServerInfo serverInfo) {
			update = isUpdate;
			info = serverInfo;
			done.countDown();
		}

		@Override
		public void onError(String msg) {
			error = msg;
			done.countDown();
		}
	}
}

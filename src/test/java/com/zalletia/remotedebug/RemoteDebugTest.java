/*
 * Robolectric tests that run the crash-reporting path through its visible effects. The default
 * uncaught-exception handler, present once the app has started, is called directly. The test then
 * reads back the service intent it started, the recorded process kill and the toast. A second test
 * hands a report intent to RemoteServer.onHandleIntent and counts the HttpPoster.sendStackTrace
 * frames it prints to System.err, to tell how many posts were tried.
 */
package com.zalletia.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteDebugTest {

	/** After the app's start an uncaught exception shows "Error!", starts RemoteServer with the report and ends the process. */
	@Test
	public void uncaughtExceptionIsReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Holding the very same instance shows that app start made RemoteDebugHandler the default
		// handler, rather than chaining or wrapping it.
		assertSame(RemoteDebugHandler.getInstance(), handler);
		SecurityManager previous = System.getSecurityManager();
		// On Java 18 and later this call throws UnsupportedOperationException unless the JVM runs
		// with java.security.manager=allow.
		System.setSecurityManager(new SecurityManager() {
			// Every other permission check passes, so only exiting is blocked.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The message carries the status, so System.exit(10) inside the handler becomes
				// the "exit 10" checked below instead of ending the test JVM.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// With the interrupt flag set, any sleep or wait the handler does on this thread
			// throws InterruptedException at once instead of blocking.
			Thread.currentThread().interrupt();
			assertEquals("exit 10", assertThrows(SecurityException.class,
					() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"))).getMessage());
		} finally {
			// Restored even when the assertion fails, so later tests run without the exit-blocking
			// manager.
			System.setSecurityManager(previous);
		}
		// Under Robolectric, killProcess only records the pid, which is what this reads.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Intents come back in startService order and are consumed, and null when none was started
		// makes the next line throw.
		Intent report = shadowOf(app).getNextStartedService();
		assertEquals(RemoteServer.class.getName(), report.getComponent().getClassName());
		assertEquals("eMedia DLNA", report.getStringExtra(Constants.APK_NAME));
		assertEquals("1", report.getStringExtra(Constants.VERSION_CODE));
		assertEquals("com.zalletia.emedia", report.getStringExtra(Constants.MAIN_PACKAGE));
		assertTrue(report.getStringExtra(Constants.DEVICE_MSG).contains("metrics.widthPixels:"));
		assertTrue(report.getStringExtra(Constants.STACK_TRACE).contains("IllegalStateException: boom"));
		// The toast can come after the handler returns, so this polls every 10 ms for up to 5000
		// ms, and the assert after it fails if it never came.
		for (long end = System.currentTimeMillis() + 5000; !ShadowToast.showedToast("Error!") && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertTrue(ShadowToast.showedToast("Error!"));
	}

	/** RemoteServer tries to post a report 3 times while a network is up and drops it at once when none is. */
	@Test
	public void remoteServerPostsOnlyWithNetwork() {
		Application app = RuntimeEnvironment.getApplication();
		Intent report = new Intent(app, RemoteServer.class).putExtra(Constants.STACK_TRACE, "trace");
		// Only onCreate runs; onHandleIntent is then called directly, so each post runs on the
		// test thread, bypassing the service's worker thread.
		RemoteServer server = Robolectric.buildService(RemoteServer.class, report).create().get();
		assertEquals(3, posts(server, report));
		// getActiveNetworkInfo now returns null, the no-network case, on the same server instance.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, posts(server, report));
	}

	/**
	 * Returns how many failed sendStackTrace calls printed a stack trace during one
	 * onHandleIntent, with System.err swapped out for the call and put back afterwards.
	 */
	private static int posts(RemoteServer server, Intent report) {
		PrintStream err = System.err;
		ByteArrayOutputStream failures = new ByteArrayOutputStream();
		System.setErr(new PrintStream(failures, true));
		try {
			server.onHandleIntent(report);
		} finally {
			System.setErr(err);
		}
		// Limit -1 keeps trailing empty pieces, so pieces minus one always equals the matches; two
		// traces give three pieces and the result 2.
		return failures.toString().split("at com.zalletia.remotedebug.HttpPoster.sendStackTrace\\(", -1).length - 1;
	}
}

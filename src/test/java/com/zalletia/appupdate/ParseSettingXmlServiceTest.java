/*
 * Tests that ParseSettingXmlService reads every section of a settings file and that DlnaServer
 * names the box with the configured prefix.
 */
package com.zalletia.appupdate;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.zalletia.emedia.DlnaServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseSettingXmlServiceTest {
	/**
	 * Covers each section the service reads: prefix, update URL, player codec, customer name, app
	 * list, Wi-Fi entries and stream MIME types. Home and TS are written in mixed or upper case to
	 * show that lookups use lower-case keys.
	 */
	private static final String SETTINGS = "<settings><device_prefix>Hall-</device_prefix>"
			+ "<dlna>http://127.0.0.1/edlna_update.xml</dlna><player_codec>2</player_codec>"
			+ "<airplay_customer>acme</airplay_customer>"
			+ "<apps_en><item bg=\"b.png\" package_name=\"com.a\">A</item></apps_en>"
			+ "<wifis_setting><item ssid=\"Home\" passwd=\"pw\"/></wifis_setting>"
			+ "<http_stream_mimes><item extension=\"TS\" mime=\"video/mp2t\"/></http_stream_mimes></settings>";

	/** The process's settings file is read once: a new process is the host's part. */
	@After
	public void newProcess() throws Exception {
		// Clears the private static singleton through reflection, so the next getInstance parses
		// the given file instead of returning an earlier instance.
		Field f = ParseSettingXmlService.class.getDeclaredField("mParseSettingXmlService");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The settings file gives the prefix, URL, codec, customer and lists, and the box's name takes the prefix. */
	@Test
	public void readsSettings() throws Exception {
		// Also called first, so a singleton left by another test class in the same process is
		// dropped.
		newProcess();
		File file = File.createTempFile("eeshare_settings", ".xml");
		Files.write(file.toPath(), SETTINGS.getBytes(StandardCharsets.UTF_8));
		// getInstance takes the file path on first use.
		ParseSettingXmlService settings = ParseSettingXmlService.getInstance(file.getPath());
		assertEquals("Hall-", settings.getDevicePrefix());
		assertEquals("http://127.0.0.1/edlna_update.xml", settings.getDlnaURL());
		assertEquals(2, settings.getPlayerCodec());
		assertEquals("acme", settings.getAirplayCustomerName());
		assertEquals("A", settings.getEnApps().get("com.a").displayName);
		// The SSID Home is found under home, so the keys are stored in lower case.
		assertEquals("pw", settings.getWifisSetting().get("home"));
		assertEquals("video/mp2t", settings.getHttpStreamMines().get("ts"));

		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0c1d");
		// The expected name is the prefix followed by the four digits that getApssid gives for
		// this ANDROID_ID.
		assertEquals("Hall-0314", DlnaServer.getApssid(app));
	}
}

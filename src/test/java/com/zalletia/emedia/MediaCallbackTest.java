/*
 * Drives the MediaCallback that DlnaServer installs in AppContext the way the renderer would. It
 * checks which player activity each pushed URI opens and how transport, volume and mute calls
 * reach that player. setUp starts the service, serves media from a local TestHttpServer, registers
 * durations with ShadowMediaPlayer, and wraps the server callback so every state report is
 * recorded before it is forwarded. push() feeds in a URI and metadata and returns the Intent it
 * started, build() turns that Intent into a live activity, and renderer() makes calls from a
 * background thread and then idles the main looper.
 */
package com.zalletia.emedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalletia.emedia.mediarenderer.AudioPlayer;
import com.zalletia.emedia.mediarenderer.ImagePlayer;
import com.zalletia.emedia.mediarenderer.VideoPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaCallbackTest {
	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
	/**
	 * A thread-safe list, because state reports can come from the background thread that
	 * renderer() uses as well as from the main looper.
	 */
	private final List<String> told = new CopyOnWriteArrayList<>();
	/**
	 * Holds every ShadowMediaPlayer in creation order; the last one belongs to the most recently
	 * opened player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * Activities built by build(); tearDown finishes them before it destroys the service.
	 */
	private final List<Activity> screens = new ArrayList<>();
	private ServiceController<DlnaServer> server;
	private TestHttpServer http;
	private MediaCallback cb;

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// One 8x8 PNG serves every image path. /q&r.jpg contains a literal ampersand so the test
		// can see that &amp; in a pushed URI is decoded before the fetch.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		http = new TestHttpServer(0);
		for (String p : new String[] { "/art.png", "/p.jpg", "/q&r.jpg" })
			http.serve(p, 200, "image/png", png.toByteArray());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(http.url("/v.mp4"))), new ShadowMediaPlayer.MediaInfo(120000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(http.url("/a.mp3"))), new ShadowMediaPlayer.MediaInfo(200000, 0));
		// Durations in ms are keyed by the decoded URL. The b.mp3 key uses a plain & although that
		// URL is pushed with &amp;, so a matching data source proves the decoding.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(http.url("/b.mp3?id=7&fmt=mp3"))), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		server = Robolectric.buildService(DlnaServer.class).create();
		// Read after create(), since the service is what installs the callback.
		cb = app.getCallback();
		final IServerStateVariableCallback renderer = app.getServerCallback();
		// The wrapper keeps forwarding to the renderer's own callback, so recording does not cut
		// off the state the renderer reports.
		app.setServerCallback(new IServerStateVariableCallback() {
			public void durationChanged(int duration) { told.add("duration " + duration); renderer.durationChanged(duration); }
			public void pause() { told.add("PAUSED_PLAYBACK"); renderer.pause(); }
			public void play() { told.add("PLAYING"); renderer.play(); }
			public void stop() { told.add("STOPPED"); renderer.stop(); }
		});
	}

	@After
	public void tearDown() {
		for (Activity a : screens)
			a.finish();
		server.destroy();
		http.close();
	}

	/** DIDL-Lite items open the player of their upnp:class (video without one) with title and art; the next audio or image item goes to the open player. */
	@Test
	public void pushedItemOpensPlayerOfItsClass() throws Exception {
		Intent video = push(http.url("/v.mp4"), didl("object.item.videoItem", "Film", null));
		assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals(Uri.parse(http.url("/v.mp4")), video.getData());
		assertEquals("Film", video.getStringExtra("file_title"));
		Intent classless = push(http.url("/v.mp4"), didl(null, "Clip", null));
		assertEquals(VideoPlayer.class.getName(), classless.getComponent().getClassName());
		assertEquals("Clip", classless.getStringExtra("file_title"));
		Intent audio = push(http.url("/a.mp3"), didl("object.item.audioItem.musicTrack", "Song", http.url("/art.png")));
		assertEquals(AudioPlayer.class.getName(), audio.getComponent().getClassName());
		assertEquals(http.url("/art.png"), audio.getStringExtra("albumArtURI"));
		// Building the AudioPlayer makes it the open player, so the next audio push starts no
		// activity and push() returns null.
		AudioPlayer music = build(AudioPlayer.class, audio);
		assertNull(push(http.url("/b.mp3?id=7&amp;fmt=mp3"), didl("object.item.audioItem.musicTrack", "Next", null)));
		assertEquals("Next", ((TextView) music.findViewById(R.id.musictitle)).getText().toString());
		// The new track is checked through the data source of the last shadow player created,
		// which carries the URL with &amp; decoded.
		assertEquals(DataSource.toDataSource(app, Uri.parse(http.url("/b.mp3?id=7&fmt=mp3"))), players.get(players.size() - 1).getDataSource());
		Intent image = push(http.url("/p.jpg"), didl("object.item.imageItem.photo", "Pic", null));
		assertEquals(ImagePlayer.class.getName(), image.getComponent().getClassName());
		build(ImagePlayer.class, image);
		assertNull(push(http.url("/q&amp;r.jpg"), didl("object.item.imageItem.photo", "Pic 2", null)));
		// The second image also goes to the open ImagePlayer. Its fetch shows up as a GET for the
		// decoded path, logged with a trailing space because the body is empty.
		for (long end = System.currentTimeMillis() + 5000; !http.requests.contains("GET /q&r.jpg ") && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(http.requests.contains("GET /q&r.jpg "));
	}

	/** Without metadata the URL's MIME type picks the player (an mp3 name in the query counts, unknown is video) and &amp; is undone. */
	@Test
	public void urlWithoutMetadataPicksPlayerByMimeType() {
		// /p.JPG shows that case does not matter, the query's x.mp3 selects audio, and /live,
		// which has no known type, falls back to video.
		Object[][] cases = { { "/v.mp4", VideoPlayer.class }, { "/a.mp3", AudioPlayer.class }, { "/p.JPG", ImagePlayer.class },
				{ "/get?id=1&amp;f=x.mp3", AudioPlayer.class }, { "/live", VideoPlayer.class } };
		for (Object[] c : cases) {
			Intent intent = push(http.url((String) c[0]), null);
			assertEquals((String) c[0], ((Class<?>) c[1]).getName(), intent.getComponent().getClassName());
			assertEquals("dlna", intent.getStringExtra("file_title"));
			assertEquals(http.url(((String) c[0]).replace("&amp;", "&")), intent.getDataString());
		}
	}

	/** Transport calls from the renderer reach the bound VideoPlayer; it reports duration, PLAYING, PAUSED_PLAYBACK and STOPPED and unbinds. */
	@Test
	public void transportReachesVideoPlayer() throws Exception {
		VideoPlayer player = build(VideoPlayer.class, push(http.url("/v.mp4"), didl("object.item.videoItem", "Film", null)));
		ShadowMediaPlayer mp = players.get(players.size() - 1);
		assertEquals("video", cb.getType());
		// Opening the player reports only the duration; the initial start adds no PLAYING entry.
		assertEquals(Arrays.asList("duration 120000"), told);
		// 120000 ms is 120 s, formatted as 00:02:00.
		assertEquals("00:02:00", cb.getDuration());
		assertEquals(State.STARTED, mp.getState());
		renderer(() -> { cb.pause(); return null; });
		assertEquals(State.PAUSED, mp.getState());
		assertEquals("PAUSED_PLAYBACK", told.get(told.size() - 1));
		renderer(() -> { cb.play(); return null; });
		assertEquals(State.STARTED, mp.getState());
		assertEquals("PLAYING", told.get(told.size() - 1));
		renderer(() -> { cb.seek("00:01:30"); return null; });
		// The asserted position comes from a second read, made after the first read and the looper
		// idle in renderer() have run.
		renderer(cb::getPosition);
		assertEquals("00:01:30", renderer(cb::getPosition));
		renderer(() -> { cb.stop(); return null; });
		assertTrue(player.isFinishing());
		assertEquals("STOPPED", told.get(told.size() - 1));
		// After stop the callback is unbound: type goes back to * and position to 00:00:00.
		assertEquals("*", cb.getType());
		assertEquals("00:00:00", cb.getPosition());
	}

	/** Transport calls reach the bound AudioPlayer, which shows play/pause on its buttons, reports duration, PLAYING, PAUSED_PLAYBACK and STOPPED, and closes 4.5 s after stop. */
	@Test
	public void transportReachesAudioPlayer() throws Exception {
		AudioPlayer player = build(AudioPlayer.class, push(http.url("/a.mp3"), didl("object.item.audioItem", "Song", null)));
		ShadowMediaPlayer mp = players.get(players.size() - 1);
		assertEquals("audio", cb.getType());
		assertEquals(Arrays.asList("duration 200000"), told);
		// 200000 ms is 200 s, which is 3 min 20 s.
		assertEquals("00:03:20", cb.getDuration());
		assertEquals(State.STARTED, mp.getState());
		renderer(() -> { cb.pause(); return null; });
		assertEquals(State.PAUSED, mp.getState());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		assertEquals("PAUSED_PLAYBACK", told.get(told.size() - 1));
		renderer(() -> { cb.play(); return null; });
		assertEquals(State.STARTED, mp.getState());
		assertEquals("PLAYING", told.get(told.size() - 1));
		assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
		renderer(() -> { cb.seek("00:01:30"); return null; });
		renderer(cb::getPosition);
		assertEquals("00:01:30", renderer(cb::getPosition));
		renderer(() -> { cb.stop(); return null; });
		assertEquals("STOPPED", told.get(told.size() - 1));
		// Right after stop the screen is still open; only the 4.5 s idle below closes it.
		assertFalse(player.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertTrue(player.isFinishing());
		assertEquals("*", cb.getType());
	}

	/** Volume and mute from the controller set the music stream and read back as percent and mute flag. */
	@Test
	public void volumeAndMuteSetTheMusicStream() {
		AudioManager audio = app.getSystemService(AudioManager.class);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The expected percent is derived from the integer stream index rather than taken as 50.
		// With a maximum of 15 the index is 7, and 7*100/15 gives 46.
		String half = String.valueOf(max / 2 * 100 / max);
		cb.setVolume("50");
		assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(half, cb.getVolume());
		assertEquals(half, cb.getVolumeDB());
		assertEquals("0", cb.getMute());
		// Muting sets the stream to 0, and unmuting restores the index it held before, here max/2.
		cb.setMute("1");
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("1", cb.getMute());
		cb.setMute("0");
		assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("0", cb.getMute());
		cb.setMute("true");
		cb.setVolume("100");
		assertEquals("100", cb.getVolume());
		assertEquals("0", cb.getMute());
	}

	/**
	 * Builds a one-item DIDL-Lite document. Title and URLs are inserted unescaped, so callers pass
	 * text without XML special characters; a null class or art leaves that element out.
	 */
	private static String didl(String cls, String title, String art) {
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>" + title
				+ "</dc:title>" + (cls == null ? "" : "<upnp:class>" + cls + "</upnp:class>") + (art == null ? "" : "<upnp:albumArtURI>" + art + "</upnp:albumArtURI>")
				+ "</item></DIDL-Lite>";
	}

	/**
	 * Returns the Intent of the activity the push started, or null when the item went to a player
	 * that was already open. The idle lets posted work start the activity first.
	 */
	private Intent push(String uri, String metadata) {
		cb.setAVTransportURI(uri, metadata);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * setup() takes the activity through create, start and resume. The idle lets the work it posts
	 * run before the assertions.
	 */
	private <T extends Activity> T build(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		screens.add(activity);
		return activity;
	}

	/**
	 * Runs the call on a new thread, as the renderer calls in from outside the main thread, and
	 * waits at most 5 s. The main looper is idled only after the result arrives, so a call that
	 * waits on the main thread times out.
	 */
	private String renderer(Callable<String> call) throws Exception {
		FutureTask<String> task = new FutureTask<>(call);
		new Thread(task).start();
		String result = task.get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}
}

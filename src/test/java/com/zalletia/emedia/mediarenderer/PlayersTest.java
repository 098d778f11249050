/*
 * Tests the three player activities directly, without going through DlnaServer's push path. Each
 * test starts a player with an ACTION_VIEW Intent that carries the URL, title and art. It then
 * checks the player's views, its ShadowMediaPlayer and the state reports sent to a recording
 * server callback. Durations and preparation delays are registered with ShadowMediaPlayer, images
 * come from a local TestHttpServer, and idleFor advances time on the main looper. Image loads
 * finish asynchronously, so waitFor polls in real time while it idles the looper.
 */
package com.zalletia.emedia.mediarenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.emedia.AppContext;
import com.zalletia.emedia.DlnaServer;
import com.zalletia.emedia.IServerStateVariableCallback;
import com.zalletia.emedia.R;
import com.zalletia.emedia.TestHttpServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
	/**
	 * Server callback reports in order. The recorder does not forward them anywhere.
	 */
	private final List<String> server = new CopyOnWriteArrayList<>();
	/**
	 * Controllers of the started screens, which tearDown takes through pause, stop and destroy.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private Application app;
	/**
	 * The create listener reassigns this, so it always refers to the latest MediaPlayer.
	 */
	private ShadowMediaPlayer player;
	private TestHttpServer http;
	private ServiceController<DlnaServer> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// As in the app, the renderer service (which unpacks the native libraries) runs before a player opens.
		service = Robolectric.buildService(DlnaServer.class).create();
		http = new TestHttpServer(0);
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		((AppContext) app).setServerCallback(new IServerStateVariableCallback() {
			public void durationChanged(int duration) { server.add("duration " + duration); }
			public void pause() { server.add("pause"); }
			public void play() { server.add("play"); }
			public void stop() { server.add("stop"); }
		});
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		service.destroy();
		http.close();
	}

	/** VideoPlayer spins until prepared, replays a seek made before that, reports the duration and closes on completion. */
	@Test
	public void videoSpinsUntilPreparedReplaysEarlySeekAndClosesOnCompletion() {
		String url = media("/movie.mp4", 60000, 500);
		VideoPlayer video = start(VideoPlayer.class, url, "Movie", null);
		View spinner = video.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		video.seek("00:00:30");
		// Preparation takes 500 ms of looper time. The seek made before that is applied once the
		// player is prepared, as the position read below shows.
		idleFor(500);
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals("[duration 60000]", server.toString());
		// The first read comes before an idle; the asserted value comes from the second read, as
		// in the MediaCallback tests.
		video.getPosition();
		idle();
		assertEquals("00:00:30", video.getPosition());
		assertFalse(video.isFinishing());
		// Playback stood at 30 s of 60 s, so 31 s more passes the end. That fires completion and
		// closes the screen with a stop report.
		idleFor(31000);
		assertTrue(video.isFinishing());
		assertTrue(server.contains("stop"));
	}

	/** A player error closes VideoPlayer and tells the server it stopped. */
	@Test
	public void videoClosesOnError() {
		String url = media("/broken.mp4", 60000, 0);
		VideoPlayer video = start(VideoPlayer.class, url, "Movie", null);
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertTrue(video.isFinishing());
		assertTrue(server.contains("stop"));
	}

	/** AudioPlayer shows the title, the album art, duration and progress times, swaps play and pause, and sets the volume. */
	@Test
	public void audioShowsTitleArtTimesButtonsAndVolume() throws Exception {
		http.serve("/art.png", 200, "image/png", image(120, 90, Bitmap.CompressFormat.PNG));
		String url = media("/song.mp3", 65000, 0);
		AudioPlayer audio = start(AudioPlayer.class, url, "Song", http.url("/art.png"));
		assertEquals("Song", text(audio, R.id.musictitle));
		ImageView icon = audio.findViewById(R.id.musicicon);
		// The art is 120x90 and is fetched asynchronously. Waiting until the drawable's bitmap is
		// 120 pixels wide tells the fetched art apart from whatever the view showed before.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 120);
		assertEquals(90, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
		// 65000 ms is 65 s, shown as 01:05.
		assertEquals("01:05", text(audio, R.id.time));
		// Ten seconds of looper time move playback to 00:10, and the progress text is polled until
		// it shows that.
		idleFor(10000);
		waitFor(() -> "00:10".equals(text(audio, R.id.time_current)));
		View play = audio.findViewById(R.id.play), pause = audio.findViewById(R.id.pause);
		pause.performClick();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		play.performClick();
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		((SeekBar) audio.findViewById(R.id.volumn_progress)).setProgress(5);
		assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** open() after stop() shows and plays the next track, keeps the screen open, and shows musicphoto when its art fails. */
	@Test
	public void audioTakesNextTrackThroughOpen() {
		String first = media("/one.mp3", 65000, 0), second = media("/two.mp3", 30000, 0);
		AudioPlayer audio = start(AudioPlayer.class, first, "One", null);
		ImageView icon = audio.findViewById(R.id.musicicon);
		Drawable before = icon.getDrawable();
		// stop() alone does not close the screen within the 1000 ms idled here.
		audio.stop();
		idleFor(1000);
		assertEquals("[duration 65000, stop]", server.toString());
		audio.open(second, "Two", http.url("/missing.png"));
		// Runs main-looper tasks one at a time, up to 20, until open() has replaced the icon. This
		// catches the reset drawable before the failed art fetch replaces it again.
		for (int i = 0; i < 20 && icon.getDrawable() == before; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Drawable reset = icon.getDrawable();
		assertNotSame(before, reset);
		waitFor(() -> icon.getDrawable() != reset);
		// /missing.png has no context on the test server, so the fetch fails and the icon falls
		// back to musicphoto.
		assertEquals(R.drawable.musicphoto, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// 5 s of looper time runs past the 4.5 s close that stop() would cause, so a screen that
		// is still open shows that open() cancelled it.
		idleFor(5000);
		assertEquals("Two", text(audio, R.id.musictitle));
		assertEquals(DataSource.toDataSource(app, Uri.parse(second)), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertFalse(audio.isFinishing());
	}

	/** ImagePlayer fetches the image fitted to 1920x1080 under a loading dialog and closes 2 s after stop. */
	@Test
	public void imageLoadsFittedUnderDialogAndClosesAfterStop() throws Exception {
		http.serve("/photo.jpg", 200, "image/jpeg", image(4000, 1200, Bitmap.CompressFormat.JPEG));
		ImagePlayer image = start(ImagePlayer.class, http.url("/photo.jpg"), "Photo", null);
		// Passing null as the old bitmap waits for the first bitmap shown.
		Bitmap shown = waitForBitmap(image.findViewById(R.id.image_view), null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
		assertEquals("Loading Photo", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
		// 4000x1200 divided by 3 gives 1333x400; dividing by 2 would leave a width of 2000, above
		// 1920.
		assertEquals(1333, shown.getWidth());
		assertEquals(400, shown.getHeight());
		image.stop();
		// The close after stop() comes at exactly 2000 ms: 1999 ms leave the screen open, and one
		// more closes it.
		idleFor(1999);
		assertFalse(image.isFinishing());
		idleFor(1);
		assertTrue(image.isFinishing());
		assertTrue(server.contains("stop"));
	}

	/** open() after a failed image changes to the next one, fitted by its height, with an animation, and cancels a pending close. */
	@Test
	public void imageAnimatesToNextImageAndOpenKeepsItOpen() throws Exception {
		http.serve("/a.png", 200, "image/png", image(300, 200, Bitmap.CompressFormat.PNG));
		http.serve("/b.png", 200, "image/png", image(1000, 2500, Bitmap.CompressFormat.PNG));
		// Here /missing.png is served, as a 404 with a body.
		http.serve("/missing.png", 404, "text/plain", "Not found".getBytes());
		ImagePlayer image = start(ImagePlayer.class, http.url("/a.png"), "A", null);
		MyImageView view = image.findViewById(R.id.image_view), next = image.findViewById(R.id.image_next);
		Bitmap first = waitForBitmap(view, null);
		image.stop();
		idleFor(1000);
		image.open(http.url("/missing.png"), "Missing", null);
		// Waits for four recorded requests, so the failed load has finished before the next
		// open().
		waitFor(() -> http.requests.size() == 4);
		image.open(http.url("/b.png"), "B", null);
		// Waits for a bitmap other than the first, since the view keeps showing the first one
		// until the change.
		Bitmap second = waitForBitmap(view, first);
		// 1000x2500 divided by 3 gives 333x833; dividing by 2 would leave a height of 1250, above
		// 1080.
		assertEquals(333, second.getWidth());
		assertEquals(833, second.getHeight());
		assertEquals(1, shadowOf(next).getAnimations().size());
		assertEquals(1, shadowOf(view).getAnimations().size());
		// More than 4 s have passed since stop(), well beyond its 2 s close, so an open screen
		// shows that the opens cancelled it.
		idleFor(3000);
		assertFalse(image.isFinishing());
		assertEquals(View.VISIBLE, view.getVisibility());
		// After the animation, image_view is shown again and image_next is hidden while it still
		// holds the new bitmap.
		assertEquals(View.GONE, next.getVisibility());
		assertEquals(second, ((BitmapDrawable) next.getDrawable()).getBitmap());
		assertEquals(View.GONE, image.findViewById(R.id.loading_view).getVisibility());
	}

	/** An ImagePlayer started without an image shows the one that open() then gives it. */
	@Test
	public void imageStartedEmptyShowsImageFromOpen() throws Exception {
		http.serve("/a.png", 200, "image/png", image(300, 200, Bitmap.CompressFormat.PNG));
		// An Intent without data starts the screen with nothing to load.
		ActivityController<ImagePlayer> screen = Robolectric.buildActivity(ImagePlayer.class, new Intent()).setup();
		screens.add(screen);
		screen.get().open(http.url("/a.png"), "A", null);
		assertEquals(300, waitForBitmap(screen.get().findViewById(R.id.image_view), null).getWidth());
	}

	/**
	 * Registers the duration and preparation delay, both in ms, for the URL's data source so the
	 * shadow player can prepare and play it.
	 */
	private String media(String path, int duration, int preparation) {
		String url = http.url(path);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(duration, preparation));
		return url;
	}

	private <T extends Activity> T start(Class<T> type, String url, String title, String art) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).putExtra("file_title", title).putExtra("albumArtURI", art);
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		return out.toByteArray();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Bitmap waitForBitmap(ImageView view, Bitmap old) {
		// Compares by identity, so the same bitmap drawn again does not count as a change.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != old);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * Polls every 20 ms for up to 5 s of wall time and fails with "timed out" after that. It idles
	 * the main looper each round so results posted from loading threads run.
	 */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(int ms) {
		// Advances the main looper's clock and runs the tasks that fall due up to that point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}

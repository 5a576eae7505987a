/*
 * Robolectric tests for the episode screen Podcast26785_Episode, run against the Android helper's
 * services and a local HTTP server. setUp starts the server and builds a three-episode playlist,
 * giving each stream URI and its cache path fake media info. It then makes that playlist current
 * and selects the podcast's cache, as the list screen would. Each test opens the screen with
 * open(), drives it with click, contextMenu or menuShows, and then has android.run() carry out the
 * service work that followed. Downloads run on FileDownloader's own thread, so tests poll with
 * waitFor, and the release latch lets a test decide when episode 3's download may finish.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The episode screen opened as the list opens it, on the Android helper's services.
 * Episode 3's download halts at 164 kB until the test releases it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	/**
	 * Counted down once. tearDown also counts it down, so a test that never releases it does not
	 * leave the server thread waiting out its 10 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Android android;
	private Playlist playlist;
	private ActivityController<Podcast26785_Episode> controller;
	private Podcast26785_Episode screen;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which the proxy property below reads back. A
		// backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so episode 3's handler, blocked on the
		// latch, cannot hold up requests for the other episodes.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// Only ep3.mp3 is throttled; every other path is served at once.
			boolean slow = exchange.getRequestURI().getPath().endsWith("3.mp3");
			try (OutputStream out = exchange.getResponseBody()) {
				// The declared length is 204800 bytes, the sum of the three chunks. The download
				// test reads it as a progress max of 200 and a status of "205 kB".
				exchange.sendResponseHeaders(200, 200 * 1024);
				// Chunks go out in this order. After 64 kB the slow response pauses 300 ms, and
				// after 164 kB it waits for release, so the last 36 kB come only once the test
				// allows.
				for (int kb : new int[] { 64, 100, 36 }) {
					out.write(new byte[kb * 1024]);
					out.flush();
					if (slow && kb == 64) Thread.sleep(300);
					if (slow && kb == 100) release.await(10, TimeUnit.SECONDS);
				}
			} catch (Exception e) {
			}
			exchange.close();
		});
		server.start();
		// The podcast.test host is reserved and never resolves. Naming this server as the HTTP
		// proxy sends those requests here instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		android = new Android();
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Podcast26785/podcast_playlist_26785", "Chip Podcast");
		pe.items = new ArrayList<AudioItem>();
		for (int n = 1; n <= 3; n++) {
			AudioItem.Builder b = new AudioItem.Builder();
			b.uri = "http://podcast.test/ep" + n + ".mp3";
			b.title = "Episode " + n;
			// Episode 2 has no description, and broadcastsSwitchTheScreen expects the screen to
			// show "No description" for it.
			b.description = (n == 2 ? null : "About " + n);
			b.album = "Chip Podcast";
			b.artist = "Chip";
			// The date is three days and one minute before now, so date_text reads "3 days ago".
			// The extra minute keeps it clear of the boundary.
			b.date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - 3 * 86400000L - 60000));
			b.duration = 120;
			pe.items.add(b.build());
			// Both sources are registered, so the stream and the cached copy can each be prepared.
			// MediaInfo(120000, 100) gives a 120 s duration, which is the "2:00" total, and a 100
			// ms preparation delay.
			for (String source : new String[] { b.uri, new AudioCacheMap().createPath(b.uri) }) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(120000, 100));
			}
		}
		playlist = pe.build();
		Podcast26785_PlaylistManager.setCurrentPlaylist(playlist);
		// The list screen has selected the podcast's cache before an episode opens.
		cache().selectCache("Podcast26785_cache.dat");
		// Carries out the services started so far, so the cache selection is done before any test
		// opens a screen.
		android.run();
	}

	@After
	public void tearDown() {
		release.countDown();
		// Stops without waiting for exchanges still running.
		server.stop(0);
		// Clearing the properties keeps later tests in the same JVM from routing through a stopped
		// server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * setup() runs the activity through create, start and resume. The TRACK_INDEX extra picks the
	 * playlist position to show, and android.run() then lets the bound services connect and
	 * report.
	 */
	private void open(int index) {
		controller = Robolectric.buildActivity(Podcast26785_Episode.class,
			new Intent(android.app, Podcast26785_Episode.class).putExtra("TRACK_INDEX", index)).setup();
		screen = controller.get();
		android.run();
	}

	private void reopen(int index) {
		// The old screen is torn down, and its service work run, before the new one is built, so
		// the reopened screen sees only stored state.
		controller.pause().stop().destroy();
		android.run();
		open(index);
	}

	private AudioService audio() {
		return android.service(AudioService.class);
	}

	private AudioCacheService cache() {
		return android.service(AudioCacheService.class);
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private SeekBar bar() {
		return screen.findViewById(R.id.seekbar);
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task that falls due, such
		// as the pause blink and the player's preparation delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the button or menu item and lets the services do what it asked. */
	private void click(int id) {
		// Buttons are views. When no view has the id, it is taken to be a toolbar menu item and
		// clicked through the activity shadow.
		if (screen.findViewById(id) != null) {
			screen.findViewById(id).performClick();
		} else {
			shadowOf(screen).clickMenuItem(id);
		}
		android.run();
		idle(100);
	}

	/** Starts what was started up to the downloader, which runs on its own thread. */
	private void startDownloader() {
		// Delivers started services in the order they were started, stopping just after
		// FileDownloader's, so later starts stay queued. If no FileDownloader start is queued, i
		// becomes null before the loop ends.
		Intent i;
		do {
			android.deliver(i = shadowOf(android.app).getNextStartedService());
		} while (!i.getComponent().getClassName().equals(FileDownloader.class.getName()));
	}

	private void waitFor(BooleanSupplier done) {
		// The deadline is wall-clock time, because the downloader runs on a real thread. Each
		// round also runs the main looper, so broadcasts posted from that thread are handled, then
		// parks 5 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(5000000);
		}
	}

	/** Long-presses the view, picks an item and returns the menu's titles. */
	private List<String> contextMenu(int id, String pick) {
		assertTrue(screen.findViewById(id).performLongClick());
		// The long press opens the context menu as an AlertDialog whose list rows are MenuItems.
		ListView list = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for (int n = 0; n < list.getCount(); n++) {
			titles.add(((MenuItem)list.getItemAtPosition(n)).getTitle().toString());
		}
		list.performItemClick(null, titles.indexOf(pick), 0);
		android.run();
		idle(100);
		return titles;
	}

	private boolean menuShows(int id) {
		// Invalidating and then idling lets the screen prepare its menu again, so visibility
		// reflects the current state.
		screen.invalidateOptionsMenu();
		idle(10);
		return ((android.widget.Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
	}

	@Test
	public void showsTheEpisodeWithItsCacheState() {
		// The status is set before the screen opens, so the screen reads it when the cache binds.
		cache().setStatus(playlist.getUri(0), CacheItem.CacheState.CANCELLED);
		open(0);

		assertEquals("Episode 1", text(R.id.title_text));
		assertEquals("About 1", text(R.id.description_text));
		assertEquals("1 of 3", text(R.id.track_text));
		assertEquals("3 days ago", text(R.id.date_text));
		assertEquals("2:00", text(R.id.time_total));
		assertEquals("Cancelled", text(R.id.status_text));
		assertEquals(View.VISIBLE, shown(R.id.play));
		assertEquals(View.GONE, shown(R.id.pause));
		// each button's word, in the tint colour on its oval
		assertNotNull(((android.widget.ImageButton)screen.findViewById(R.id.play)).getDrawable());
		assertNotNull(((android.widget.ImageButton)screen.findViewById(R.id.pause)).getDrawable());
	}

	@Test
	public void opensWithoutATrackIndexAndPlaysALocalEpisodeBeforeTheCacheBinds() {
		// No track index: the cache service connects to a screen that shows no item.
		controller = Robolectric.buildActivity(Podcast26785_Episode.class, new Intent(android.app, Podcast26785_Episode.class)).setup();
		android.run();
		controller.pause().stop().destroy();

		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = "/sdcard/Podcasts/local.mp3";
		b.title = "Local episode";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b.uri), new ShadowMediaPlayer.MediaInfo(60000, 100));
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Podcast26785/local", "Local");
		pe.items = new ArrayList<AudioItem>(List.of(b.build()));
		Podcast26785_PlaylistManager.setCurrentPlaylist(pe.build());
		// AudioCacheService binding now fails, so the local file must play without the cache
		// service ever connecting.
		shadowOf(android.app).declareComponentUnbindable(new ComponentName(android.app, AudioCacheService.class));
		open(0);
		click(R.id.play);
		assertTrue(audio().isPlaying() && audio().isPlayingLocalFile());
	}

	@Test
	public void playStreamsFromTheSeekBarPositionAndKeepsIt() {
		// A stored position of 30000 ms puts the bar at 30000 and the current time at "0:30" when
		// the screen opens.
		cache().setProgress(playlist.getUri(0), 30000);
		open(0);
		assertEquals(30000, bar().getProgress());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.play);
		assertTrue(audio().isStreaming() && audio().isPlaying());
		assertTrue(audio().getCurrentPosition() >= 30000);
		// Starting playback leaves the stored progress at the 30000 it started from.
		assertEquals(30000, cache().getProgress(playlist.getUri(0)));
		assertEquals("Streaming", text(R.id.status_text));
		assertEquals(View.GONE, shown(R.id.play));
		assertEquals(View.VISIBLE, shown(R.id.pause));
	}

	@Test
	public void downloadModeShowsProgressThenPlaysTheCachedFile() {
		// In DOWNLOAD mode, play fetches the file first and then plays the cached copy.
		PreferenceManager.getDefaultSharedPreferences(android.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open(2);
		// The click is not followed by android.run(); startDownloader delivers what was started,
		// up to the downloader, whose thread then blocks on the server.
		screen.findViewById(R.id.play).performClick();
		startDownloader();
		ProgressBar progress = screen.findViewById(R.id.download_progress);
		// Progress past 64 means the first chunk has arrived. The server then holds at 164 kB, so
		// the status must read 1xx kB.
		waitFor(() -> progress.getProgress() > 64);
		assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Downloading 1\\d\\d kB of 205 kB"));
		assertEquals(200, progress.getMax());

		// Lets the final 36 kB through so the download completes.
		release.countDown();
		waitFor(() -> cache().isCached(playlist.getUri(2)));
		android.run();
		idle(100);
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(audio().isPlaying() && audio().isPlayingLocalFile());
		// The cached file is the full declared length, 200 × 1024 bytes.
		assertEquals(200 * 1024, new File(cache().getPath(playlist.getUri(2))).length());

		click(R.id.stop);
		assertTrue(audio().isStopped());
		// After stop, play starts the cached copy again, so the status is "Playing" rather than
		// "Streaming".
		click(R.id.play);
		assertTrue(audio().isPlayingLocalFile());
		assertEquals("Playing", text(R.id.status_text));
	}

	@Test
	public void pauseBlinksTheTimeUntilPlaybackResumes() {
		open(0);
		click(R.id.play);
		click(R.id.pause);
		assertTrue(audio().isPaused());
		assertEquals(View.VISIBLE, shown(R.id.play));
		assertEquals(View.GONE, shown(R.id.pause));
		assertEquals("Paused", text(R.id.status_text));
		List<Integer> seen = new ArrayList<Integer>();
		// With the screen paused, time_current toggles every 500 ms, hidden first, so four samples
		// alternate.
		for (int n = 0; n < 4; n++) {
			idle(500);
			seen.add(shown(R.id.time_current));
		}
		assertEquals(List.of(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);

		// One more half second brings the blink to its hidden phase, so the check below shows that
		// resuming makes the time visible again.
		idle(500);
		click(R.id.play);
		assertTrue(audio().isPlaying());
		assertEquals("Streaming", text(R.id.status_text));
		idle(1500);
		assertEquals(View.VISIBLE, shown(R.id.time_current));
	}

	@Test
	public void draggingTheBarSeeksAndReopeningShowsThePosition() {
		open(0);
		click(R.id.play);
		click(R.id.pause);
		SeekBar bar = bar();
		// The x position of the middle of the track inside the paddings. Tapping there sets about
		// half of the 120000 ms max, 60000 give or take 1000.
		float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, middle, 5, 0));
		idle(10);
		int position = bar.getProgress();
		assertEquals(60000, position, 1000);
		// The tap must reach both the player and the stored progress, and the reopened screen
		// restores it from the cache.
		assertEquals(position, audio().getCurrentPosition());
		assertEquals(position, cache().getProgress(playlist.getUri(0)));

		reopen(0);
		assertEquals(position, bar().getProgress());
		assertEquals(FormatUtils.formatTime(position), text(R.id.time_current));
	}

	@Test
	public void optionsMenuItemsShowWhenTheyApplyAndWork() {
		open(0);
		// Episode 1 is not cached, not downloading and already shown, so only Download applies.
		assertTrue(menuShows(R.id.download));
		assertFalse(menuShows(R.id.cancel_download) || menuShows(R.id.delete) || menuShows(R.id.goto_current_track));
		// Share and preferences start activities directly, so no service work needs to run.
		shadowOf(screen).clickMenuItem(R.id.share);
		String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.matches("Listening to Episode 1 \\(Chip, Chip Podcast, .+\\) http://podcast.test/ep1.mp3"));
		shadowOf(screen).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		click(R.id.download);
		// No latch holds episode 1, but the download still runs on its own thread, so the test
		// polls.
		waitFor(() -> cache().isCached(playlist.getUri(0)));
		assertEquals("Downloaded", text(R.id.status_text));
		assertFalse(menuShows(R.id.download));
		assertTrue(menuShows(R.id.delete));
		click(R.id.delete);
		waitFor(() -> "Deleted".equals(text(R.id.status_text)));
		assertFalse(new File(cache().getPath(playlist.getUri(0))).exists());

		// Episode 1 plays while episode 2 is open.
		click(R.id.play);
		reopen(1);
		assertTrue(menuShows(R.id.goto_current_track));
		click(R.id.goto_current_track);
		assertEquals("Episode 1", text(R.id.title_text));
		// Five seconds of playback, so the check after rewind proves the position went back below
		// one second.
		idle(5000);
		click(R.id.rewind);
		assertTrue(audio().getCurrentPosition() < 1000 && bar().getProgress() < 1000);
		click(R.id.stop);
		assertTrue(audio().isStopped());
	}

	@Test
	public void optionsMenuOffersCancelWhileDownloading() {
		open(2);
		// The menu click is not followed by android.run(); startDownloader delivers up to the
		// downloader, which then blocks at 164 kB, leaving the state DOWNLOADING.
		shadowOf(screen).clickMenuItem(R.id.download);
		startDownloader();
		waitFor(() -> cache().getStatus(playlist.getUri(2)) == CacheItem.CacheState.DOWNLOADING);
		assertTrue(menuShows(R.id.cancel_download) && !menuShows(R.id.download));
		shadowOf(screen).clickMenuItem(R.id.cancel_download);
		// The cancel request is the next service start, taken from the queue without being
		// delivered.
		Intent cancel = shadowOf(android.app).getNextStartedService();
		assertEquals("com.GalviTia.Chip.FileDownloader.action.CANCEL", cancel.getAction());
		// The cancel was never delivered, so once released the download still completes and its
		// thread ends before tearDown.
		release.countDown();
		waitFor(() -> cache().isCached(playlist.getUri(2)));
	}

	@Test
	public void contextMenuOffersWhatTheStateAllows() {
		open(0);
		// The order of the uncached, stopped menu.
		assertEquals(List.of("Download and play", "Download", "Stream"), contextMenu(R.id.play, "Stream"));
		assertTrue(audio().isStreaming());
		assertTrue(contextMenu(R.id.pause, "Pause").containsAll(List.of("Pause", "Stop")));
		assertTrue(audio().isPaused());
		// Long-pressing the button bar while paused offers Stop and Rewind, but neither Pause nor
		// Stream.
		List<String> paused = contextMenu(R.id.buttons, "Stop");
		assertTrue(paused.toString(), paused.containsAll(List.of("Stop", "Rewind")) && !paused.contains("Pause") && !paused.contains("Stream"));
		assertTrue(audio().isStopped());

		click(R.id.download);
		waitFor(() -> cache().isCached(playlist.getUri(0)));
		// Another cache in between: the podcast's cache loads again after the screen opens, and
		// its LOADED broadcast sets the menu.
		controller.pause().stop().destroy();
		cache().selectCache("other_cache.dat");
		waitFor(() -> { android.run(); return !cache().contains(playlist.getUri(0)); });
		// Opening the screen selects the podcast's cache again. The menu is set by that cache's
		// LOADED broadcast once it finishes, not when the screen opens.
		open(0);
		waitFor(() -> { android.run(); return cache().isCached(playlist.getUri(0)); });
		android.view.Menu menu = ((android.widget.Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.delete).isVisible() && !menu.findItem(R.id.download).isVisible());
		// Once the episode is cached, the play button's menu offers only playing it and deleting
		// the copy.
		assertEquals(List.of("Play", "Delete cached copy"), contextMenu(R.id.play, "Play"));
		assertTrue(audio().isPlayingLocalFile());
	}

	@Test
	public void broadcastsSwitchTheScreen() {
		open(0);
		// No looper time has passed yet, so the player's 100 ms preparation has not finished and
		// the status still shows buffering.
		screen.findViewById(R.id.play).performClick();
		android.run();
		assertEquals("Buffering…", text(R.id.status_text));
		idle(100);
		assertEquals(View.VISIBLE, shown(R.id.pause));

		// The service moves on (the list screen's Next sends SKIP).
		android.deliver(new Intent("com.GalviTia.Chip.audio.action.SKIP", null, android.app, AudioService.class));
		Android.idle();
		assertEquals("Episode 2", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
		assertEquals("No description", text(R.id.description_text));

		// A position broadcast for the shown file moves the bar and the time text to 42000 ms.
		android.app.sendBroadcast(new Intent("com.GalviTia.Chip.broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.GalviTia.Chip.extra.FILE", playlist.getUri(1)).putExtra("com.GalviTia.Chip.extra.SEEK_POSITION", 42000));
		Android.idle();
		assertEquals(42000, bar().getProgress());
		assertEquals("0:42", text(R.id.time_current));

		click(R.id.download);
		waitFor(() -> cache().isCached(playlist.getUri(1)));
		// Deleting the playing episode's copy shows "Deleted" only for a while. After 4.5 s of
		// looper time the status returns to the playback state.
		cache().deleteItem(playlist.getUri(1));
		waitFor(() -> "Deleted".equals(text(R.id.status_text)));
		idle(4500);
		assertEquals("Playing", text(R.id.status_text));
	}
}

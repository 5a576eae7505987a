package com.GalviTia.Chip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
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

/**
 * The episode screen (issue 7), opened as the list opens it, with the bound services of the Android
 * helper; episodes stream from the shadow MediaPlayer (2 minutes, prepared in 100 ms) and download
 * from a local server standing in for podcast.test.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	static final String EXTRA = "com.GalviTia.Chip.extra.";
	static final String CACHE_FILE = "Podcast26785_cache.dat";

	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Android android;
	private Playlist playlist;
	private ActivityController<Podcast26785_Episode> controller;
	private Podcast26785_Episode screen;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try (OutputStream out = exchange.getResponseBody()) {
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 200 * 1024);
				out.write(new byte[100 * 1024]);
				out.flush();
				// The slow episode waits here until the test has looked at the progress.
				if (exchange.getRequestURI().getPath().endsWith("3.mp3")) release.await(10, TimeUnit.SECONDS);
				out.write(new byte[100 * 1024]);
			} catch (Exception e) {
				// cancelled
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

		android = new Android();
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Podcast26785/podcast_playlist_26785", "Chip Podcast");
		pe.items = new ArrayList<AudioItem>();
		String threeDaysAgo = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
			.format(new Date(System.currentTimeMillis() - 3 * 86400000L - 60000));
		for (int n = 1; n <= 3; n++) {
			AudioItem.Builder b = new AudioItem.Builder();
			b.uri = "http://podcast.test/ep" + n + ".mp3";
			b.title = "Episode " + n;
			b.description = (n == 2 ? null : "About " + n);
			b.album = "Chip Podcast";
			b.artist = "Chip";
			b.date = threeDaysAgo;
			b.duration = 120;
			pe.items.add(b.build());
			for (String source : new String[] { b.uri, new AudioCacheMap().createPath(b.uri) }) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(120000, 100));
			}
		}
		playlist = pe.build();
		Podcast26785_PlaylistManager.setCurrentPlaylist(playlist);
		// The list screen has selected the podcast's cache before an episode opens.
		cache().selectCache(CACHE_FILE);
		android.run();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void open(int index) {
		controller = Robolectric.buildActivity(Podcast26785_Episode.class,
			new Intent(android.app, Podcast26785_Episode.class).putExtra("TRACK_INDEX", index)).setup();
		screen = controller.get();
		android.run();
	}

	private void leave() {
		controller.pause().stop().destroy();
		android.run();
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

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private SeekBar seekBar() {
		return (SeekBar)screen.findViewById(R.id.seekbar);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a button and lets the services do what it asked; a playing episode is prepared. */
	private void click(int id) {
		screen.findViewById(id).performClick();
		android.run();
		idle(100);
	}

	private void download(String uri, boolean autoPlay) {
		cache().download(uri, false, autoPlay);
		android.run();
		waitFor(() -> cache().isCached(uri));
	}

	/** Carries out what was started up to the downloader, which is left running on its own thread. */
	private void startDownloader() {
		Intent i;
		while (!(i = shadowOf(android.app).getNextStartedService()).getComponent().getClassName().equals(FileDownloader.class.getName())) {
			android.deliver(i);
		}
		android.deliver(i);
	}

	private void waitFor(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Android.idle();
			SystemClock.sleep(5);
		}
	}

	/** Long-presses the view and returns the context menu's titles; a title given is then chosen. */
	private List<String> contextMenu(int id, String choose) {
		assertTrue(screen.findViewById(id).performLongClick());
		ListView list = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for (int n = 0; n < list.getCount(); n++) {
			titles.add(((MenuItem)list.getItemAtPosition(n)).getTitle().toString());
		}
		if (choose != null) {
			list.performItemClick(null, titles.indexOf(choose), 0);
			android.run();
			idle(100);
		}
		return titles;
	}

	private MenuItem menuItem(int id) {
		screen.invalidateOptionsMenu();
		idle(10);
		return ((android.widget.Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	@Test
	public void showsTheEpisodeWithItsCacheState() {
		cache().setStatus(playlist.getUri(0), CacheItem.CacheState.CANCELLED);
		open(0);

		assertEquals("Episode 1", text(R.id.title_text));
		assertEquals("About 1", text(R.id.description_text));
		assertEquals("1 of 3", text(R.id.track_text));
		assertEquals("3 days ago", text(R.id.date_text));
		assertEquals("2:00", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("Cancelled", text(R.id.status_text));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
	}

	@Test
	public void playStreamsFromTheSeekBarPositionAndKeepsIt() {
		cache().setProgress(playlist.getUri(0), 30000);
		open(0);
		assertEquals(30000, seekBar().getProgress());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.play);
		assertTrue(audio().isPlaying());
		assertTrue(audio().isStreaming());
		assertEquals(0, audio().currentTrackIndex);
		assertTrue(audio().getCurrentPosition() >= 30000);
		assertEquals(30000, cache().getProgress(playlist.getUri(0)));
		assertEquals("Playing", text(R.id.status_text));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void downloadModeShowsTheProgressThenPlaysTheFileAndACachedEpisodePlaysItsFile() {
		PreferenceManager.getDefaultSharedPreferences(android.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		String uri = playlist.getUri(2);
		open(2);
		screen.findViewById(R.id.play).performClick();
		startDownloader();
		waitFor(() -> text(R.id.status_text).startsWith("Downloading "));
		assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Downloading .+ of 205 kB"));
		ProgressBar bar = (ProgressBar)screen.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(200, bar.getMax());
		assertEquals(100, bar.getProgress());

		release.countDown();
		waitFor(() -> cache().isCached(uri));
		android.run();
		idle(100);
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(audio().isPlaying());
		assertTrue(audio().isPlayingLocalFile());
		assertEquals("Playing", text(R.id.status_text));

		audio().onStartCommand(new Intent("com.GalviTia.Chip.audio.action.STOP"), 0, 99);
		android.run();
		assertTrue(audio().isStopped());
		click(R.id.play);
		assertTrue(audio().isPlaying());
		assertTrue(audio().isPlayingLocalFile());
		assertEquals(new File(cache().getPath(uri)).length(), 200 * 1024);
	}

	@Test
	public void pauseShowsPlayAndBlinksTheTimeUntilPlaybackResumes() {
		open(0);
		click(R.id.play);
		idle(5000);
		click(R.id.pause);
		assertTrue(audio().isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		assertEquals("Paused", text(R.id.status_text));
		List<Integer> seen = new ArrayList<Integer>();
		for (int n = 0; n < 4; n++) {
			idle(500);
			seen.add(visibility(R.id.time_current));
		}
		assertEquals(List.of(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);

		idle(500);
		click(R.id.play);
		assertTrue(audio().isPlaying());
		idle(1500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void draggingTheBarSeeksAndReopeningShowsThePosition() {
		open(0);
		click(R.id.play);
		click(R.id.pause);
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		SeekBar bar = seekBar();
		float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, middle, 5, 0));
		System.err.println("DBG " + bar.getWidth() + " " + bar.getMax() + " " + middle + " " + bar.isEnabled());
		assertEquals(60000, bar.getProgress(), 1000);
		assertEquals(bar.getProgress(), audio().getCurrentPosition());
		assertEquals(bar.getProgress(), cache().getProgress(playlist.getUri(0)));
		int position = bar.getProgress();

		leave();
		open(0);
		assertEquals(position, seekBar().getProgress());
		assertEquals(FormatUtils.formatTime(position), text(R.id.time_current));
	}

	@Test
	public void optionsMenuItemsShowWhenTheyApplyAndDoTheirWork() {
		open(0);
		assertTrue(menuItem(R.id.download).isVisible());
		assertFalse(menuItem(R.id.cancel_download).isVisible());
		assertFalse(menuItem(R.id.delete).isVisible());
		assertFalse(menuItem(R.id.goto_current_track).isVisible());

		shadowOf(screen).clickMenuItem(R.id.share);
		String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Episode 1 (Chip, Chip Podcast, "));
		assertTrue(text, text.endsWith(") http://podcast.test/ep1.mp3"));
		shadowOf(screen).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		shadowOf(screen).clickMenuItem(R.id.download);
		android.run();
		waitFor(() -> cache().isCached(playlist.getUri(0)));
		Android.idle();
		assertEquals("Downloaded", text(R.id.status_text));
		assertFalse(menuItem(R.id.download).isVisible());
		assertTrue(menuItem(R.id.delete).isVisible());
		shadowOf(screen).clickMenuItem(R.id.delete);
		waitFor(() -> "Deleted".equals(text(R.id.status_text)));
		assertFalse(new File(cache().getPath(playlist.getUri(0))).exists());

		// Another episode plays: Go to brings it back, Rewind starts it over, Stop stops it.
		click(R.id.play);
		screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		assertEquals("Episode 2", text(R.id.title_text));
		assertTrue(menuItem(R.id.goto_current_track).isVisible());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("Episode 1", text(R.id.title_text));
		idle(5000);
		shadowOf(screen).clickMenuItem(R.id.rewind);
		assertTrue(audio().getCurrentPosition() < 1000);
		assertEquals(0, seekBar().getProgress());
		shadowOf(screen).clickMenuItem(R.id.stop);
		android.run();
		assertTrue(audio().isStopped());
	}

	@Test
	public void optionsMenuOffersCancelWhileDownloading() {
		open(2);
		shadowOf(screen).clickMenuItem(R.id.download);
		startDownloader();
		waitFor(() -> cache().getStatus(playlist.getUri(2)) == CacheItem.CacheState.DOWNLOADING);
		assertTrue(menuItem(R.id.cancel_download).isVisible());
		assertFalse(menuItem(R.id.download).isVisible());
		shadowOf(screen).clickMenuItem(R.id.cancel_download);
		Intent cancel = shadowOf(android.app).getNextStartedService();
		assertEquals("com.GalviTia.Chip.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(playlist.getUri(2), cancel.getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void contextMenuOffersWhatTheStateAllows() {
		open(0);
		assertEquals(List.of("Download and play", "Download", "Stream"), contextMenu(R.id.play, "Stream"));
		assertTrue(audio().isStreaming());
		assertEquals(List.of("Pause", "Stop"), contextMenu(R.id.pause, "Pause"));
		assertTrue(audio().isPaused());
		assertEquals(List.of("Stop", "Rewind"), contextMenu(R.id.buttons, "Stop"));
		assertTrue(audio().isStopped());

		download(playlist.getUri(1), false);
		screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		assertEquals(List.of("Play", "Delete cached copy"), contextMenu(R.id.play, "Play"));
		assertTrue(audio().isPlayingLocalFile());
	}

	@Test
	public void broadcastsSwitchTheScreen() {
		open(0);
		screen.findViewById(R.id.play).performClick();
		android.run();
		assertEquals("Buffering…", text(R.id.status_text));
		idle(100);
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		// The service moves on (as the notification's skip asks): the screen follows.
		android.deliver(new Intent("com.GalviTia.Chip.audio.action.SKIP", null, android.app, AudioService.class));
		Android.idle();
		assertEquals("Episode 2", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
		assertEquals("No description", text(R.id.description_text));

		android.app.sendBroadcast(new Intent("com.GalviTia.Chip.broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "FILE", playlist.getUri(1)).putExtra(EXTRA + "SEEK_POSITION", 42000));
		Android.idle();
		assertEquals(42000, seekBar().getProgress());
		assertEquals("0:42", text(R.id.time_current));

		download(playlist.getUri(1), false);
		cache().deleteItem(playlist.getUri(1));
		waitFor(() -> "Deleted".equals(text(R.id.status_text)));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		idle(4500);
		assertEquals("Playing", text(R.id.status_text));
	}
}

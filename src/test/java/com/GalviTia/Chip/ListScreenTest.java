/*
 * Robolectric tests for the podcast list screen Podcast26785, started as Android starts it. setUp
 * builds a 30-episode playlist with fake 60 s media info, starts the screen and makes the playlist
 * current. loaded() then answers the screen's LOAD as the playlist manager would, with a
 * PLAYLIST_LOADED broadcast. started() carries out every queued service start except the playlist
 * manager's, so no feed is fetched. rows() lays the window out at a fixed size so tests can read
 * the RecyclerView's visible rows, and the last test checks DateParser and FormatUtils directly.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The podcast list screen, started as Android starts it, with the bound services of the
 * Android helper; its playlist arrives through the playlist manager's PLAYLIST_LOADED broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	/**
	 * The playlist path every test's playlist is built with.
	 */
	static final String PATH = "Podcast26785/podcast_playlist_681674_483435_26785";
	/**
	 * The prefix shared by the extras the services and broadcasts carry.
	 */
	static final String EXTRA = "com.GalviTia.Chip.extra.";

	private Android android;
	private ActivityController<Podcast26785> controller;
	private Podcast26785 screen;
	private Playlist playlist;

	@Before
	public void setUp() {
		android = new Android();
		// Thirty episodes are more than fit in 800 px, so the scroll position is worth saving.
		playlist = episodes(30);
		for (AudioItem item : playlist.items) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(60000, 100));
		}
		controller = Robolectric.buildActivity(Podcast26785.class).setup();
		screen = controller.get();
		// The playlist is set only after the screen is up, so the screen gets it through the
		// loaded broadcast, not at creation.
		Podcast26785_PlaylistManager.setCurrentPlaylist(playlist);
		loaded();
	}

	/** The manager's answer to the screen's LOAD, as it broadcasts it; the cache's file is read. */
	private void loaded() {
		// The screen's service starts run first so the cache and audio services are bound before
		// the broadcast arrives.
		Android.idle();
		started();
		android.app.sendBroadcast(new Intent("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_LOADED")
			.addCategory(Intent.CATEGORY_DEFAULT));
		Android.idle();
	}

	/**
	 * All episodes share one date, album and artist and differ by number, so episode n has
	 * playlist index n - 1.
	 */
	static Playlist episodes(int count) {
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(PATH, "Chip Podcast");
		pe.items = new ArrayList<AudioItem>();
		for (int n = 1; n <= count; n++) {
			AudioItem.Builder b = new AudioItem.Builder();
			b.uri = "http://127.0.0.1/ep" + n + ".mp3";
			b.title = "Episode " + n;
			b.album = "Chip Podcast";
			b.artist = "Chip";
			b.date = "Tue, 05 Mar 2019 10:00:00 +0000";
			pe.items.add(b.build());
		}
		return pe.build();
	}

	/** Lays the screen out (480 x 800) and returns the rows on screen. */
	private List<View> rows() {
		Android.idle();
		View root = screen.getWindow().getDecorView();
		// The activity is never laid out on its own here, so measuring and laying out the decor
		// view makes the RecyclerView create its rows.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		android.support.v7.widget.RecyclerView recycler = screen.findViewById(R.id.recycler);
		List<View> rows = new ArrayList<View>();
		for (int n = 0; n < recycler.getChildCount(); n++) {
			rows.add(recycler.getChildAt(n));
		}
		return rows;
	}

	private static String title(View row) {
		return ((TextView)row.findViewById(R.id.list_item_title)).getText().toString();
	}

	/**
	 * The index among the rows on screen, not the adapter position, or -1 when no row is
	 * activated.
	 */
	private int markedRow() {
		List<View> rows = rows();
		for (int n = 0; n < rows.size(); n++) {
			if (rows.get(n).isActivated()) {
				return n;
			}
		}
		return -1;
	}

	/** Carries out the services started since the last call, but the playlist manager's (no feed is fetched). */
	private void started() {
		Intent i;
		// Drains the whole queue. The playlist manager's starts are dropped, and every other start
		// is delivered and its work run at once.
		while ((i = shadowOf(android.app).getNextStartedService()) != null) {
			if (!i.getComponent().getClassName().equals(Podcast26785_PlaylistManager.class.getName())) {
				android.deliver(i);
				Android.idle();
			}
		}
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		started();
		// 200 ms is past the player's 100 ms preparation delay, so playback has started when click
		// returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private AudioService audio() {
		return android.service(AudioService.class);
	}

	@Test
	public void listShowsEpisodesWithCacheStateMarksCurrentAndKeepsScroll() {
		android.service(AudioCacheService.class).setStatus(playlist.getUri(1), CacheItem.CacheState.DOWNLOADED);
		// The broadcast makes the list redraw with the status just set.
		android.app.sendBroadcast(new Intent("com.GalviTia.Chip.AudioCache.broadcast.STATUS_CHANGE").addCategory(Intent.CATEGORY_DEFAULT));

		assertEquals("Podcast", screen.getActionBar().getTitle().toString());
		// The list is the top screen, so Up is not shown.
		assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		List<View> rows = rows();
		assertEquals("Episode 1", title(rows.get(0)));
		assertEquals("Episode 2", title(rows.get(1)));
		assertEquals("Downloaded", ((TextView)rows.get(1).findViewById(R.id.list_item_status)).getText().toString());
		assertEquals(0, markedRow());
		assertFalse(rows.get(1).isActivated());

		// Scrolled down, left and opened again: the list starts at the row it was left at.
		android.support.v7.widget.RecyclerView recycler = screen.findViewById(R.id.recycler);
		// rows() lays the list out after the scroll. The destroy then stores the first visible row
		// under listIndex, and more than 5 shows the scroll moved it.
		recycler.scrollToPosition(20);
		rows();
		controller.pause().stop().destroy();
		int saved = screen.getPreferences(0).getInt("listIndex", 0);
		assertTrue(saved > 5);
		screen = Robolectric.buildActivity(Podcast26785.class).setup().get();
		loaded();
		// Episodes are numbered from 1, so the saved index n shows "Episode n+1".
		assertEquals("Episode " + (saved + 1), title(rows().get(0)));
	}

	@Test
	public void tapOpensTheEpisodeScreenOnThatEpisode() {
		rows().get(1).performClick();

		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName(screen, Podcast26785_Episode.class), started.getComponent());
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
		// The episode screen is handed the same playlist object, not a copy.
		assertSame(playlist, Podcast26785_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void longPressShareSendsTheEpisodeText() {
		assertTrue(rows().get(0).performLongClick());
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListView list = menu.getListView();
		List<String> titles = new ArrayList<String>();
		for (int n = 0; n < list.getCount(); n++) {
			titles.add(((MenuItem)list.getItemAtPosition(n)).getTitle().toString());
		}
		assertTrue(titles.toString(), titles.contains("Download and play"));
		assertTrue(titles.toString(), titles.contains("Stream"));
		list.performItemClick(null, titles.indexOf("Share"), 0);

		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The list's share text puts the album before the artist, the opposite of the episode
		// screen's.
		assertTrue(text, text.startsWith("Listening to Episode 1 (Chip Podcast, Chip, "));
		assertTrue(text, text.endsWith(") http://127.0.0.1/ep1.mp3"));
	}

	@Test
	public void optionsRepeatAllAndGoToCurrentTrack() {
		// The menu sets the mode without a toast; the Repeat button goes on from that mode, with its toast.
		ShadowToast.reset();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.GalviTia.Chip.SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
		// The button goes on from ALL_TRACKS, and the next mode after it is OFF.
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

		shadowOf(screen).clickMenuItem(R.id.share);
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 1 ("));
		shadowOf(screen).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Streams episode 3, at index 2, from its row's context menu.
		rows().get(2).performLongClick();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListView list = menu.getListView();
		for (int n = 0; n < list.getCount(); n++) {
			if ("Stream".equals(((MenuItem)list.getItemAtPosition(n)).getTitle().toString())) {
				list.performItemClick(null, n, 0);
			}
		}
		started();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(audio().isPlaying());
		// Something plays, so Go to current shows.
		assertTrue(gotoItem().isVisible());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast26785_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
	}

	private MenuItem gotoItem() {
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((android.widget.Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track);
	}

	@Test
	public void controlBarDrivesTheServiceAndCyclesRepeat() {
		// The service holds the loaded list, so Next and Prev go to it: it moves and plays.
		click(R.id.next);
		assertTrue(audio().isPlaying());
		assertEquals("Episode 2", audio().getCurrentItem().title);
		assertEquals(1, markedRow());
		click(R.id.next);
		assertEquals("Episode 3", audio().getCurrentItem().title);
		assertEquals(2, markedRow());
		click(R.id.prev);
		assertEquals("Episode 2", audio().getCurrentItem().title);
		assertEquals(1, markedRow());

		click(R.id.pause);
		assertTrue(audio().isPaused());
		click(R.id.play);
		assertTrue(audio().isPlaying());
		click(R.id.stop);
		assertTrue(audio().isStopped());
		// Stopped, the service still holds the list and its episode: Go to opens the marked row's.
		assertTrue(gotoItem().isVisible());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

		// From OFF the button cycles to current song, then all songs, then off.
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
	}

	/** Long-presses the row, picks an item and returns the menu's titles. */
	private List<String> contextMenu(int row, String pick) {
		assertTrue(rows().get(row).performLongClick());
		ListView list = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for (int n = 0; n < list.getCount(); n++) {
			titles.add(((MenuItem)list.getItemAtPosition(n)).getTitle().toString());
		}
		list.performItemClick(null, titles.indexOf(pick), 0);
		started();
		// Two seconds let a stream advance, which the resume check below relies on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return titles;
	}

	private String status(int row) {
		return ((TextView)rows().get(row).findViewById(R.id.list_item_status)).getText().toString();
	}

	@Test
	public void playbackStateShowsInTheRowAndDecidesItsMenu() {
		assertTrue(contextMenu(1, "Stream").contains("Download and play"));
		assertEquals("Streaming", status(1));
		List<String> streaming = contextMenu(1, "Pause");
		assertTrue(streaming.toString(), streaming.containsAll(List.of("Pause", "Stop", "Rewind", "Share")));
		assertFalse(streaming.toString(), streaming.contains("Stream") || streaming.contains("Download and play"));
		assertEquals("Paused", status(1));

		// Position at the pause. Streaming again resumes from it, and two seconds later it is
		// about 2000 ms on, within 300.
		int paused = audio().getCurrentPosition();
		assertTrue(contextMenu(1, "Stream").contains("Stream"));
		assertTrue(audio().isPlaying());
		assertEquals(paused + 2000, audio().getCurrentPosition(), 300);
		assertEquals("Streaming", status(1));
		contextMenu(1, "Stop");
		assertEquals("Stopped", status(1));
	}

	@Test
	public void broadcastsRedrawRowsAndShowErrors() {
		// The index is set directly, and STATE_CHANGED alone makes the list move its mark to row
		// 3.
		playlist.setCurrentIndex(3);
		android.app.sendBroadcast(new Intent("com.GalviTia.Chip.broadcast.STATE_CHANGED")
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "STATE", "Playing"));
		assertEquals(3, markedRow());

		android.app.sendBroadcast(new Intent("com.GalviTia.Chip.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "ERROR_MESSAGE", "Cannot play"));
		Android.idle();
		// The error message replaces the title in the control bar.
		assertEquals("Cannot play", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void cacheCleanupMarksVanishedFilesResumesQueuedAndStopsStaleMarks() throws Exception {
		AudioCacheService cache = android.service(AudioCacheService.class);
		// Loading the cache checks three things: a path with no file behind it becomes
		// unavailable, a QUEUED episode gets a download started, and a PLAYING mark with nothing
		// playing becomes STOPPED.
		cache.setPath(playlist.getUri(0), "/nowhere/ep1.mp3");
		cache.setAvailable(playlist.getUri(0), true);
		cache.setStatus(playlist.getUri(1), CacheItem.CacheState.QUEUED);
		cache.setStatus(playlist.getUri(2), CacheItem.CacheState.PLAYING);
		android.app.sendBroadcast(new Intent("com.GalviTia.Chip.AudioCache.broadcast.LOADED")
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "Podcast26785_cache.dat"));

		// The cleanup is not done when the broadcast returns, so the test polls for up to 500 × 10
		// ms.
		for (int n = 0; n < 500 && cache.getStatus(playlist.getUri(2)) != CacheItem.CacheState.STOPPED; n++) {
			Thread.sleep(10);
			Android.idle();
		}
		assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(playlist.getUri(2)));
		assertFalse(cache.getItem(playlist.getUri(0)).available);
		Intent download;
		// Skips other service starts until the downloader's, which must fetch episode 2.
		do {
			download = shadowOf(android.app).getNextStartedService();
		} while (!download.getComponent().getClassName().equals(FileDownloader.class.getName()));
		assertEquals(playlist.getUri(1), download.getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void datesAndTimesReadAndWrite() {
		// These strings name the same instant, including the +01:00 form, so its .250 s fraction
		// is dropped. A date-only form parses too, and text in none of these forms gives null.
		assertEquals(new Date(1551780000000L), DateParser.parse("Tue, 05 Mar 2019 10:00:00 +0000"));
		assertEquals(new Date(1551780000000L), DateParser.parse("Tue, 5 Mar 2019 10:00:00 GMT"));
		assertEquals(new Date(1551780000000L), DateParser.parse("2019-03-05T11:00:00.250+01:00"));
		assertEquals(new Date(1551744000000L), DateParser.parse("2019-03-05"));
		assertNull(DateParser.parse("last Tuesday"));
		// 7999 ms truncates to 7 s, not rounding up. 3723 s is 1 h 2 min 3 s, so hours appear with
		// zero-padded minutes.
		assertEquals("0:07", FormatUtils.formatTime(7999));
		assertEquals("1:02:03", FormatUtils.formatSeconds(3723));
	}
}

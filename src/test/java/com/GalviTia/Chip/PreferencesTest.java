/*
 * Exercises PodcastPreferences through the app's own routes: open() clicks the list screen's
 * Preferences item and starts the screen from the intent that click produced. The play mode is
 * kept in the default shared preferences under DEFAULT_PLAY_MODE, STREAM when nothing is stored,
 * and the single row's summary shows the chosen mode's label. Other cases cover the choice dialog,
 * summary updates across pause and resume, the episode screen's menu and download-first play, and
 * Up.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** The preferences screen chooses the default play mode. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Robolectric gives each test a fresh application, so these start empty and each test sees
	 * STREAM until it writes DOWNLOAD.
	 */
	private final SharedPreferences prefs =
			android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Opens the screen as the list screen's Preferences item does. */
	private ActivityController<PodcastPreferences> open() {
		// Only constructing Android is needed here; the instance is not kept.
		new Android();
		Podcast26785 list = Robolectric.buildActivity(Podcast26785.class).setup().get();
		assertTrue(shadowOf(list).clickMenuItem(R.id.preferences));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
		// Robolectric records the start without launching it, so the captured intent is checked
		// and then used to build the screen.
		ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
		// Advancing the main looper 100 ms runs what was posted in that time before the tests read
		// the views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return screen;
	}

	private static ViewGroup rows(PodcastPreferences screen) {
		// The rows sit in the first child of the fragment's root view; row 0, the only one, is the
		// play-mode row.
		View view = screen.getFragmentManager().findFragmentById(R.id.podcast_pref_content).getView();
		return (ViewGroup) ((ViewGroup) view).getChildAt(0);
	}

	private static String text(PodcastPreferences screen, int id) {
		return ((TextView) rows(screen).getChildAt(0).findViewById(id)).getText().toString();
	}

	@Test
	public void preferencesItemOpensScreenWithTitleUpAndPlayModeRow() {
		PodcastPreferences screen = open().get();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertEquals("Preferences", toolbar.getTitle().toString());
		assertNotNull(toolbar.getNavigationIcon());
		assertEquals(1, rows(screen).getChildCount());
		assertEquals("Default play mode", text(screen, android.R.id.text1));
		assertEquals("Stream", text(screen, android.R.id.text2));
	}

	@Test
	public void tappingTheRowOffersBothModesAndTheChoiceIsStoredAndShown() {
		PodcastPreferences screen = open().get();
		rows(screen).getChildAt(0).performClick();
		// Clicking the row shows an AlertDialog, taken as the latest one Robolectric saw.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = dialog.getListView();
		assertEquals(2, choices.getAdapter().getCount());
		assertEquals("Stream", choices.getAdapter().getItem(0).toString());
		assertEquals("Download and play", choices.getAdapter().getItem(1).toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("DOWNLOAD", prefs.getString("DEFAULT_PLAY_MODE", null));
		assertEquals("Download and play", text(screen, android.R.id.text2));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void summaryFollowsChangesOnlyWhileResumedAndCatchesUpOnResume() {
		ActivityController<PodcastPreferences> screen = open();
		// While paused the screen does not follow the stored value, so the summary still reads
		// Stream until resume refreshes it.
		screen.pause();
		prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		assertEquals("Stream", text(screen.get(), android.R.id.text2));
		screen.resume();
		assertEquals("Download and play", text(screen.get(), android.R.id.text2));
	}

	@Test
	public void defaultPlayModeIsTheStoredModeElseStream() {
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
		prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void episodeScreenOpensPreferencesAndItsPlayDownloadsFirstUnderDownload() {
		// With DOWNLOAD stored before the episode screen opens, its play button must start
		// FileDownloader for the episode's URI and never send the PLAY action.
		prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Android android = new Android();
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Podcast26785/podcast_playlist_681674_483435_26785", "Chip Podcast");
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = "http://127.0.0.1/ep1.mp3";
		b.title = "Episode 1";
		// A one-row playlist is made current directly, so no feed is needed; TRACK_INDEX 0 below
		// opens that row.
		pe.items = new ArrayList<AudioItem>(Collections.singletonList(b.build()));
		Podcast26785_PlaylistManager.setCurrentPlaylist(pe.build());
		android.service(AudioCacheService.class).selectCache("Podcast26785_cache.json");
		android.run();
		Intent intent = new Intent(android.app, Podcast26785_Episode.class).putExtra("TRACK_INDEX", 0);
		Podcast26785_Episode episode = Robolectric.buildActivity(Podcast26785_Episode.class, intent).setup().get();
		android.run();
		assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
		episode.findViewById(R.id.play).performClick();
		String downloaded = null;
		// Drains every service start the play caused; none may carry the PLAY action, and the
		// FileDownloader one gives the source URI.
		for (Intent i; (i = shadowOf(android.app).getNextStartedService()) != null; ) {
			assertNotEquals("com.GalviTia.Chip.audio.action.PLAY", i.getAction());
			if (i.getComponent().getClassName().equals(FileDownloader.class.getName()))
				downloaded = i.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
		}
		assertEquals(b.uri, downloaded);
	}

	@Test
	public void upClosesTheScreen() {
		PodcastPreferences screen = open().get();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// Up is clicked through the toolbar's ImageButton child, found by type.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(screen.isFinishing());
	}
}

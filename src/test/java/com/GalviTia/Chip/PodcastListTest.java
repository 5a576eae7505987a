/*
 * Drives the Podcast26785 list screen against a FeedServer that lists a temporary folder of WAV
 * files. setUp points HTTP at that server through the proxy system properties, which tearDown
 * clears again. Each start and refresh is followed by android.run() before rows are read, and
 * server.requests shows whether the feed was fetched.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import feed.FeedServer;

/** The list screen gets its episodes from the feed, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
	private File folder;
	private FeedServer server;
	private Android android;

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("feed").toFile();
		for (int n = 1; n <= 3; n++) {
			// Each file lasts one second; the rows show the file names without extension as
			// titles.
			PlaylistManagerTest.wav(new File(folder, "ep" + n + ".wav"), 1);
		}
		server = new FeedServer(folder, 0);
		server.start();
		PlaylistManagerTest.proxy(server.port());
		android = new Android();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private Podcast26785 start() {
		Podcast26785 screen = Robolectric.buildActivity(Podcast26785.class).setup().get();
		android.run();
		return screen;
	}

	/**
	 * Every adapter position is bound into a fresh holder instead of reading laid-out children, so
	 * all rows count; titles end with a semicolon each, as in ep1;ep2;.
	 */
	private static String rows(Podcast26785 screen) {
		android.support.v7.widget.RecyclerView recycler = screen.findViewById(R.id.recycler);
		AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int n = 0; n < adapter.getItemCount(); n++) {
			AudioListAdapter.RowHolder holder = adapter.createViewHolder(recycler, 0);
			adapter.bindViewHolder(holder, n);
			titles.append(((TextView)holder.itemView.findViewById(R.id.list_item_title)).getText()).append(";");
		}
		return titles.toString();
	}

	private static MenuItem refresh(Podcast26785 screen) {
		return ((android.widget.Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	@Test
	public void firstStartShowsTheFeedAndRefreshShowsItAsItIsNow() throws Exception {
		Podcast26785 screen = start();
		assertEquals("ep1;ep2;ep3;", rows(screen));
		assertEquals(1, server.requests.size());

		PlaylistManagerTest.wav(new File(folder, "ep4.wav"), 1);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh is pending its menu item carries an action view, which is gone once
		// the work has run.
		assertNotNull(refresh(screen).getActionView());
		android.run();
		assertNull(refresh(screen).getActionView());
		assertEquals("ep1;ep2;ep3;ep4;", rows(screen));

		// The feed can't be reached: the spinner ends and the rows stay.
		server.stop();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		android.run();
		assertNull(refresh(screen).getActionView());
		assertEquals("ep1;ep2;ep3;ep4;", rows(screen));
	}

	@Test
	public void aStartWithinADayUsesTheSavedPlaylist() {
		start();
		server.requests.clear();
		// The second start comes right after the first, well within a day, so the saved playlist
		// serves it and no request reaches the server.
		assertEquals("ep1;ep2;ep3;", rows(start()));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void offlineTheListIsBuiltFromTheArrays() {
		// A null active network counts as offline, so the list comes from the app's arrays and the
		// server is never asked.
		shadowOf((ConnectivityManager)android.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("Chip Podcast;", rows(start()));
		assertTrue(server.requests.isEmpty());
	}
}

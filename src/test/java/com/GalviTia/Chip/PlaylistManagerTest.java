/*
 * Drives Podcast26785_PlaylistManager through its LOAD, EXPAND, CANCEL and SAVE commands as
 * service starts, each carrying the same file name, one-day age limit and track resource extras.
 * Setup writes three short WAV episodes into a temporary folder, serves them with FeedServer and
 * routes HTTP through it as a proxy, so feed fetches stay on the machine. After each command the
 * worker looper and then the main looper are idled, and the first broadcast since the command, the
 * static current playlist and the load status are checked. The current playlist is static and
 * outlives the service, so it is cleared before each test.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Podcast26785_PlaylistManager's jobs, started the way Podcast26785 starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file name, playlist path and the action, extra and broadcast prefixes the manager uses;
     * broadcast() strips BROADCAST so only the suffix is compared.
     */
    static final String FILE = "Podcast26785_playlist.json";
    static final String PATH = "Podcast26785/podcast_playlist_681674_483435_26785";
    static final String ACTION = "com.GalviTia.Chip.Podcast26785.PlaylistManager.action.";
    static final String EXTRA = "com.GalviTia.Chip.PlaylistManager.extra.";
    static final String BROADCAST = "com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.";

    /**
     * Each test gets a fresh folder, which is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;
    private FeedServer server;
    /**
     * One controller per test, created by the first command and reused, so later commands reach
     * the same running service.
     */
    private ServiceController<Podcast26785_PlaylistManager> manager;

    @Before
    public void setUp() throws IOException {
        // The folder name becomes each episode's album, as the EXPAND test checks.
        folder = tmp.newFolder("Chip Podcast");
        for (int n = 1; n <= 3; n++) {
            // Episode n lasts n seconds, so ep2 reports a duration of 2.
            wav(new File(folder, "ep" + n + ".wav"), n);
        }
        server = new FeedServer(folder, 0);
        server.start();
        // Routes every HTTP request to the local feed server, whatever host it names.
        proxy(server.port());
        // Clears any playlist left by an earlier test in the same JVM.
        Podcast26785_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.destroy();
        }
        server.stop();
        // Proxy properties are JVM-wide, so they are cleared to keep them out of later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A WAV file of 8-bit mono at 1000 bytes a second. */
    static void wav(File file, int seconds) throws IOException {
        // A 44-byte header plus 1000 data bytes per second.
        ByteBuffer b = ByteBuffer.allocate(44 + 1000 * seconds).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF length is 36 plus the data; the fmt chunk gives PCM (1), one channel, 1000 samples
        // and 1000 bytes a second, block size 1 and 8 bits; then comes the data chunk length.
        b.put("RIFF".getBytes()).putInt(36 + 1000 * seconds).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(1000 * seconds);
        Files.write(file.toPath(), b.array());
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Sends a command to the manager (one instance per test) without waiting for it. */
    private void send(String action) {
        // An explicit component makes startCommand target the manager.
        Intent intent = new Intent(ACTION + action, null, app, Podcast26785_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast26785_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast26785_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast26785_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast26785_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // For EXPAND, a current playlist carrying only the feed path is set before the service
        // starts.
        if ("EXPAND".equals(action)) {
            // What refreshPlaylist hands the manager before starting it.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
            pe.path = PATH;
            Podcast26785_PlaylistManager.setCurrentPlaylist(pe.build());
        }
        // Cleared so broadcast() sees only what this command sends.
        shadowOf(app).clearBroadcastIntents();
        if (manager == null) {
            manager = Robolectric.buildService(Podcast26785_PlaylistManager.class, intent).create();
        }
        // The command is handed to the service but not run until idle() drains its worker.
        manager.withIntent(intent).startCommand(0, 1);
    }

    private void run(String action) {
        send(action);
        idle();
    }

    /** Runs the manager's worker and then the main thread until both are idle. */
    private static void idle() {
        // Only live non-main loopers are idled, the worker first, so its posted broadcasts are in
        // place before the main looper is drained.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action of the first broadcast after the last command, with its STATUS extra. */
    private String broadcast() {
        Intent intent = shadowOf(app).getBroadcastIntents().get(0);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, the action PLAYLIST_NOT_LOADED with STATUS NOT_FOUND gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND".
        return intent.getAction().replace(BROADCAST, "") + (status != null ? " " + status : "");
    }

    private LoadStatus status() {
        return Podcast26785_PlaylistManager.getStatus(app);
    }

    /**
     * Writes a one-item playlist (a.mp3) with the given timestamp into the app's files, so LOAD
     * can be tested on the file's age alone.
     */
    private void save(long timestamp) throws IOException {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(PATH, "Chip");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(pe.expand(new String[] { "a.mp3" },
                new String[] { "A" }, new String[] { "" }, new String[] { "AUDIO" }).build());
        file.timestamp = timestamp;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            file.write(out);
        }
    }

    @Test
    public void firstStartFindsNoFileThenExpandsTheFeedAndSavesIt() throws Exception {
        // With no file yet, LOAD reports NOT_FOUND; EXPAND then fetches the feed, builds three
        // items and saves them because SAVE_AFTER_EXPANDING is set.
        run("LOAD");
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcast());
        run("EXPAND");
        assertEquals("PLAYLIST_EXPANDED", broadcast());
        assertEquals(LoadStatus.SAVED, status());
        Playlist playlist = Podcast26785_PlaylistManager.getCurrentPlaylist();
        assertEquals(PATH, playlist.playlistId);
        assertEquals(3, playlist.size());
        AudioItem second = playlist.getItem(1);
        assertEquals("http://example.com/ep2.wav", second.uri);
        assertEquals("ep2", second.title);
        assertEquals("Chip Podcast", second.album);
        assertEquals(2, second.duration);
        assertNotNull(second.date);
        assertTrue(server.requests.contains("/podcast.xml"));
        String json = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
        // The saved JSON must hold the same timestamp as the in-memory playlist.
        assertTrue(json.contains("\"timestamp\":" + playlist.timestamp));
        assertTrue(json.contains("ep3.wav"));
    }

    @Test
    public void savedFileWithinADayLoadsWithoutTheNetwork() throws Exception {
        // One hour old is inside the one-day limit, so the load is FRESH and no request reaches
        // the server.
        save(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS);
        run("LOAD");
        assertEquals("PLAYLIST_LOADED", broadcast());
        assertEquals(LoadStatus.FRESH, status());
        assertEquals("a.mp3", Podcast26785_PlaylistManager.getCurrentPlaylist().getUri(0));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void oldOrFutureFileIsStale() throws Exception {
        // Two days old exceeds the one-day limit, and a timestamp an hour in the future counts as
        // stale too.
        save(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        run("LOAD");
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcast());
        save(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
        run("LOAD");
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcast());
    }

    @Test
    public void cancelDuringExpansionEndsCancelled() throws Exception {
        // firstItemSent lets the test cancel while the feed is half sent, and cancelled holds the
        // server until the cancel has been sent.
        CountDownLatch firstItemSent = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<rss><channel><item><enclosure url='http://x/1.mp3'/></item>".getBytes());
                out.flush();
                firstItemSent.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write("<item><enclosure url='http://x/2.mp3'/></item></channel></rss>".getBytes());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        slow.start();
        // Points the proxy at the slow server instead of the feed server.
        proxy(slow.getAddress().getPort());
        try {
            send("EXPAND");
            assertTrue(firstItemSent.await(10, TimeUnit.SECONDS));
            send("CANCEL");
            cancelled.countDown();
            idle();
        } finally {
            slow.stop(0);
        }
        assertEquals("ERROR CANCELLED_EXPANDING", broadcast());
        // A cancelled expansion leaves an empty current playlist.
        assertEquals(0, Podcast26785_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelDuringLoadEndsCancelled() throws Exception {
        save(System.currentTimeMillis());
        // Created without a command, so its worker thread exists and can be paused first.
        manager = Robolectric.buildService(Podcast26785_PlaylistManager.class).create();
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The worker looper is found by its thread's name.
            if (looper.getThread().getName().contains("Podcast26785_PlaylistManager")) {
                worker = looper;
            }
        }
        // Pausing the worker keeps LOAD from starting before CANCEL has been sent.
        shadowOf(worker).pause();
        send("LOAD");
        send("CANCEL");
        ShadowLooper.unPauseLooper(worker);
        idle();
        assertEquals("ERROR CANCELLED_LOADING", broadcast());
    }

    @Test
    public void unreachableFeedEndsInErrorExpanding() {
        // With the feed server stopped, the proxied fetch fails.
        server.stop();
        run("EXPAND");
        assertEquals("ERROR ERROR_EXPANDING", broadcast());
    }

    @Test
    public void unreadableFileEndsInErrorLoading() throws Exception {
        // A file that is not the expected JSON gives ERROR_LOADING rather than STALE or NOT_FOUND.
        Files.write(app.getFileStreamPath(FILE).toPath(), "not json".getBytes());
        run("LOAD");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcast());
    }

    @Test
    public void saveWithoutPlaylistEndsInErrorSaving() {
        // The current playlist was cleared in setUp, so SAVE has nothing to write.
        run("SAVE");
        assertEquals("ERROR ERROR_SAVING", broadcast());
    }
}

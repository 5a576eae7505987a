/*
 * Exercises the audio cache end to end against a local HTTP server, which the JVM's proxy settings
 * make answer for every http host. setUp starts the server and registers a receiver that records
 * cache and downloader broadcasts. Each test calls AudioCacheService, runs the service it started
 * (FileDownloader, AudioCacheSaver or AudioCacheLoader) with runNext, and polls with waitFor.
 * waitFor idles the main looper so worker results and broadcasts arrive. The server and the tests
 * share requests, broadcasts and the release latch.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.GalviTia.Chip.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The cache jobs, driven through AudioCacheService and FileDownloader as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the cache service's broadcast actions and of all extras. The lookups below use
     * them as full names or with endsWith.
     */
    private static final String CACHE = "com.GalviTia.Chip.AudioCache.broadcast.";
    private static final String EXTRA = "com.GalviTia.Chip.extra.";
    /**
     * The host is never resolved: the proxy settings send the request to the local server, which
     * serves the audio for any path not handled specially.
     */
    private static final String EP1 = "http://podcast.test/episodes/ep1.mp3";

    /**
     * Filled from a fixed seed, so the 200 KiB body is the same on every run and files can be
     * compared byte for byte.
     */
    private final byte[] audio = new byte[200 * 1024];
    /**
     * Counts every request the server receives, which shows when a cached episode is not fetched
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the slow episode halfway. The cancel test and tearDown count it down, so no handler
     * waits out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The receiver fills this only while the main looper is idled, which is why last idles before
     * it searches.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(5).nextBytes(audio);
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on a pool thread, so a handler blocked on the latch does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Requests arrive as proxy requests with absolute URIs, but getPath still yields only
            // the path, so the suffix tests work.
            final String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("/missing.mp3")) {
                    // A length of -1 sends no body, leaving only the 404 status for the downloader
                    // to report.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.endsWith("/page.mp3")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // 13 is the length of the page written next.
                    exchange.sendResponseHeaders(200, 13);
                    out.write("<html></html>".getBytes());
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    // The full length is announced, but only the first 100 KiB is written and
                    // flushed, so the client has progress to report before the slow path pauses.
                    exchange.sendResponseHeaders(200, audio.length);
                    out.write(audio, 0, 100 * 1024);
                    out.flush();
                    // The slow episode waits here until the test has cancelled it.
                    if (path.endsWith("/slow.mp3")) release.await(10, TimeUnit.SECONDS);
                    out.write(audio, 100 * 1024, audio.length - 100 * 1024);
                }
            } catch (Exception e) {
                // The client went away (cancelled download).
            } finally {
                exchange.close();
            }
        });
        server.start();
        // Every plain-http connection in this JVM now goes to the local server, whatever its host;
        // tearDown clears both properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter("com.GalviTia.Chip.FileDownloader.broadcast.PROGRESS");
        // The filter takes the eight cache broadcasts the tests read, plus the downloader's own
        // PROGRESS and CANCELLED.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction("com.GalviTia.Chip.FileDownloader.broadcast.CANCELLED");
        // Every category an intent carries must be in the filter, so without this, broadcasts
        // tagged with the default category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The controller is kept so tests can destroy the service mid-work.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a handler still waiting on the slow
        // episode returns at once.
        release.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the next service the app started, checking it is of the expected class. */
    private <T extends android.app.Service> ServiceController<T> runNext(Class<T> type) {
        // Takes the oldest start request the shadow application recorded, and fails if there is
        // none or it names another class. A fresh instance receives the request as start id 1.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, idling the main looper each time so results posted from
        // download threads are handled and broadcasts recorded.
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Searches newest first and matches by suffix, so "PROGRESS" finds the downloader's
        // action; returns null when nothing matches.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(action)) return broadcasts.get(i);
        }
        return null;
    }

    private int count(String action) {
        int n = 0;
        // Does not idle the looper itself; waitFor does that between calls.
        for (Intent intent : broadcasts) n += intent.getAction().endsWith(action) ? 1 : 0;
        return n;
    }

    private void download(String uri, boolean autoPlay, CacheState end) throws InterruptedException {
        // true means the service accepted the request and started FileDownloader, which runNext
        // then runs. The wait ends only at the given state, so any other final state times out.
        assertTrue(service.download(uri, false, autoPlay));
        runNext(FileDownloader.class);
        waitFor(() -> service.getStatus(uri) == end);
    }

    @Test
    public void downloadLandsInTheCacheFolderByteForByte() throws Exception {
        // One request runs from queueing to DOWNLOADED; everything below checks what it left
        // behind.
        download(EP1, false, CacheState.DOWNLOADED);

        final File file = new File(service.getPath(EP1));
        // The file sits directly in the cache folder and its name ends with the URI's last
        // segment. The temporary file is gone once the download completes.
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertTrue(file.getName().endsWith("ep1.mp3"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertFalse(new File(service.getTempPath(EP1)).exists());
        assertTrue(service.isCached(EP1));
        assertEquals("Downloaded", service.getStatus(EP1).getLabel(app));
        assertEquals(EP1, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        final Intent progress = last("PROGRESS");
        // The final progress reports all 204800 bytes, out of a total taken from the server's
        // Content-Length.
        assertEquals(audio.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        final Intent downloaded = last(CACHE + "DOWNLOADED");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", true));
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) states.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        // Exactly three status changes, in this order, with no repeats.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);

        // A folder as the target: the file takes its name from the URI.
        final File folder = Files.createTempDirectory("downloads").toFile();
        // FileDownloader is started directly here, with no cache service. TO_PATH is a folder, so
        // the file is named ep2.mp3 after the URI.
        Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://podcast.test/episodes/ep2.mp3")
                .putExtra(EXTRA + "TO_PATH", folder.getPath())).create().startCommand(0, 1);
        waitFor(() -> new File(folder, "ep2.mp3").isFile());
        assertArrayEquals(audio, Files.readAllBytes(new File(folder, "ep2.mp3").toPath()));
    }

    @Test
    public void downloadAndPlayHandsThePlayerTheCachedFile() throws Exception {
        // autoPlay true travels with the request and comes back in the DOWNLOADED broadcast.
        download(EP1, true, CacheState.DOWNLOADED);

        final Intent downloaded = last(CACHE + "DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // AudioService plays getPath(uri) when isCached(uri).
        assertTrue(service.isCached(EP1));
        // The broadcast path and getPath agree, so the player can open the file the broadcast
        // names.
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), service.getPath(EP1));
        assertTrue(new File(service.getPath(EP1)).isFile());
    }

    @Test
    public void askingAgainAnswersAlreadyInCacheUntilTheFileIsGone() throws Exception {
        download(EP1, false, CacheState.DOWNLOADED);
        // One request so far; the second ask must not add any.
        assertEquals(1, requests.get());

        // The call still returns true, but answers at once with ALREADY_IN_CACHE, carrying the
        // path and the autoPlay flag, and starts no downloader.
        assertTrue(service.download(EP1, false, true));
        final Intent already = last("ALREADY_IN_CACHE");
        assertEquals(EP1, already.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getPath(EP1), already.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(already.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, requests.get());

        // Removing the file outside the service makes the next request download again, which the
        // count of 2 confirms.
        assertTrue(new File(service.getPath(EP1)).delete());
        download(EP1, false, CacheState.DOWNLOADED);
        assertEquals(2, requests.get());
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getPath(EP1)).toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNothingCached() throws Exception {
        // The server sends 100 KiB of this episode and then waits on release, so the download is
        // caught midway.
        final String uri = "http://podcast.test/episodes/slow.mp3";
        assertTrue(service.download(uri, false, false));
        final ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        waitFor(() -> last("PROGRESS") != null && service.getStatus(uri) == CacheState.DOWNLOADING);

        // Cancelling starts FileDownloader again with the CANCEL action. The test hands it to the
        // running instance as start id 2, and that instance stops itself.
        service.cancelDownload(uri);
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.GalviTia.Chip.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Destroying the downloader and releasing the server lets the worker thread finish and
        // send its own CANCELLED.
        downloader.destroy();
        release.countDown();
        // The worker's own CANCELLED follows the one sent at once.
        waitFor(() -> count("FileDownloader.broadcast.CANCELLED") == 2);

        // A cancelled download keeps neither the final nor the temporary file, and is not reported
        // as an error.
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertNull(last(CACHE + "ERROR"));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheEntryReady() throws Exception {
        download(EP1, false, CacheState.DOWNLOADED);
        final String path = service.getPath(EP1);

        // deleteItem returns at once; the DELETED broadcast comes later, hence the wait.
        assertTrue(service.deleteItem(EP1));
        waitFor(() -> last("DELETED") != null);
        assertEquals(EP1, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        // After deletion the entry is READY again rather than removed: its status, isCached and
        // the item's available flag all agree.
        assertEquals(CacheState.READY, service.getStatus(EP1));
        assertFalse(service.isCached(EP1));
        assertFalse(service.getItem(EP1).available);

        // The service may be destroyed before the deletion ends.
        download(EP1, false, CacheState.DOWNLOADED);
        assertTrue(service.deleteItem(EP1));
        // The service is destroyed right after the request, yet the deletion still completes and
        // broadcasts the second DELETED.
        controller.destroy();
        waitFor(() -> count("DELETED") == 2);
        assertFalse(new File(path).exists());
    }

    @Test
    public void notFoundAndHtmlRepliesEndInErrorWithTheMessageTheScreensRead() throws Exception {
        final String missing = "http://podcast.test/episodes/missing.mp3";
        // The 404 reply ends in ERROR with a message naming the code, and nothing is cached.
        download(missing, false, CacheState.ERROR);
        Intent error = last(CACHE + "ERROR");
        assertEquals(missing, error.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(service.isCached(missing));

        final String page = "http://podcast.test/episodes/page.mp3";
        // A 200 reply with an HTML type is refused for its content type, and no file is left at
        // the cache path.
        download(page, false, CacheState.ERROR);
        error = last(CACHE + "ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(new File(service.getPath(page)).exists());
    }

    @Test
    public void offlineDownloadDoesNotStart() {
        // With no active network the service refuses at once: download returns false, nothing is
        // started, the status stays NONE and the server is never asked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.download(EP1, false, true));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.NONE, service.getStatus(EP1));
        assertEquals(0, requests.get());
    }

    @Test
    public void cacheIsSavedAndLoadedBackAndSwitchingSavesFirst() throws Exception {
        final String file = "Podcast26785_cache.dat";
        download(EP1, false, CacheState.DOWNLOADED);
        // The progress is set after the download, so the saved file must carry it.
        service.setProgress(EP1, 4321);
        service.saveCache(file);
        runNext(AudioCacheSaver.class);
        waitFor(() -> last(CACHE + "SAVED") != null);
        // A new service instance follows destroy, so everything it knows comes from the loaded
        // file.
        controller.destroy();

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectCache(file);
        runNext(AudioCacheLoader.class);
        waitFor(() -> last(CACHE + "LOADED") != null);
        assertEquals(file, last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(EP1));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(EP1));
        assertEquals(4321, service.getProgress(EP1));
        assertTrue(new File(service.getPath(EP1)).isFile());

        // Another file: the loaded one is saved first, then the other (not there yet) loads empty.
        broadcasts.clear();
        // Switching files first starts the saver for the file now loaded, then the loader. The
        // saver's FILENAME proves which file was saved.
        service.selectCache("other_cache.dat");
        assertEquals(file, runNext(AudioCacheSaver.class).getIntent().getStringExtra(EXTRA + "FILENAME"));
        waitFor(() -> last(CACHE + "SAVED") != null);
        runNext(AudioCacheLoader.class);
        waitFor(() -> last(CACHE + "LOADED") != null);
        assertEquals("other_cache.dat", last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // contains is false, not just isCached, so the entry itself is gone.
        assertFalse(service.contains(EP1));
    }

    @Test
    public void mapCrossesAParcelAndKeepsDistinctPaths() {
        final AudioCacheMap map = new AudioCacheMap();
        map.setPath(EP1, map.createPath(EP1));
        map.setAvailable(EP1, true);
        map.setProgressStatus(EP1, 77, CacheState.PAUSED);
        final Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read position is reset to 0 so CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(copy.isCached(EP1));
        assertEquals(CacheState.PAUSED, copy.getStatus(EP1));
        assertEquals(77, copy.getProgress(EP1));
        assertEquals(map.getPath(EP1), copy.getPath(EP1));
        // The same file name under two hosts gets two different cache paths, so one cannot
        // overwrite the other.
        assertNotEquals(map.createPath(EP1), map.createPath("http://other.test/episodes/ep1.mp3"));
        // NONE has an empty label, unlike DOWNLOADED, whose label is Downloaded.
        assertEquals("", CacheState.NONE.getLabel(RuntimeEnvironment.getApplication()));
    }
}

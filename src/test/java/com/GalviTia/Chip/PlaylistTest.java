/*
 * Checks Playlist's navigation, lookup and identity rules, its JSON round trip, and
 * PlaylistExpander's reading of an RSS feed. The playlist helper builds AUDIO rows straight from
 * URIs, while expand serves a body from a loopback HttpServer and expands one PODCAST row pointing
 * at it. The JSON test writes through PlaylistFile into the app's files folder and reads it back
 * with PlaylistFile.load before building a new Playlist from it, so both directions of the file
 * format are checked together.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The playlist rules the screens rest on, and the expander's reading of a feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every row gets the text "t" in both text columns and type AUDIO; repeatMode is set on the
     * expander before build, and the navigation test shows the built playlist follows it.
     */
    private static Playlist playlist(Playlist.RepeatMode mode, String... uris) {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(PlaylistManagerTest.PATH, "Chip");
        String[] texts = new String[uris.length];
        String[] types = new String[uris.length];
        java.util.Arrays.fill(texts, "t");
        java.util.Arrays.fill(types, "AUDIO");
        pe.repeatMode = mode;
        return pe.expand(uris, texts, texts, types).build();
    }

    @Test
    public void nextAndPreviousAtBothEnds() {
        // With OFF, neither previous at index 0 nor next at the last index moves: 0 to 1 succeeds,
        // then two more nexts of either kind stay at 1.
        Playlist off = playlist(Playlist.RepeatMode.OFF, "a", "b");
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.Advance.AUTOMATIC));
        assertFalse(off.next(Playlist.Advance.AUTOMATIC));
        assertFalse(off.next(Playlist.Advance.MANUAL));
        assertEquals(1, off.getCurrentIndex());

        // ONE_TRACK repeats only on automatic advance: AUTOMATIC from 0 stays at 0, while MANUAL
        // moves 0 to 1 and then stops at the end as OFF does, and previous likewise stops at 0.
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, "a", "b");
        assertTrue(one.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.Advance.MANUAL));
        assertFalse(one.next(Playlist.Advance.MANUAL));
        assertTrue(one.previous());
        assertFalse(one.previous());

        // ALL_TRACKS wraps both ways: previous from 0 lands on the last index, 1, and next from 1
        // comes back to 0.
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, "a", "b");
        assertTrue(all.previous());
        assertEquals(1, all.getCurrentIndex());
        assertTrue(all.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // Index -1 means no current track; a manual next from there starts at 0.
        all.setCurrentIndex(-1);
        assertTrue(all.next(Playlist.Advance.MANUAL));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void indexesAndIdentity() {
        Playlist p = playlist(Playlist.RepeatMode.OFF, "a", "b");
        // Valid indexes run from 0 to size minus one, and getItem past the end gives null instead
        // of throwing.
        assertTrue(p.isValidIndex(1));
        assertFalse(p.isValidIndex(2));
        assertFalse(p.isValidIndex(-1));
        assertNull(p.getItem(2));
        assertEquals(1, p.indexOf("b"));
        assertEquals(-1, p.indexOf("c"));
        // isSameAs ignores rows and repeat mode: a one-row ALL_TRACKS list matches because both
        // come from expanders given the same PATH and title, and null does not match.
        assertTrue(p.isSameAs(playlist(Playlist.RepeatMode.ALL_TRACKS, "c")));
        assertFalse(p.isSameAs(null));
        assertEquals("Podcast26785", p.ownerName);
        assertEquals("com.GalviTia.Chip.Podcast26785", p.ownerClassName);
        // Expanding zero rows adds nothing isSameAs compares, so the result matches an expander
        // that was only built.
        assertTrue(new Playlist.PlaylistExpander(app).expand(new String[0], new String[0],
                new String[0], new String[0]).build().isSameAs(new Playlist.PlaylistExpander(app).build()));
    }

    @Test
    public void jsonRoundTripKeepsWhatTheScreensRead() throws IOException {
        // Every field the screens read is set to a non-default value, so a field the file drops
        // fails one of the equality checks below.
        Playlist p = playlist(Playlist.RepeatMode.ALL_TRACKS, "http://h/a.mp3", "b.mp3");
        p.detailActivity = "com.GalviTia.Chip.Podcast26785_Episode";
        p.assetFolder = "audio";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Mode 0 is Context.MODE_PRIVATE; the try block closes the stream, flushing the JSON,
        // before load reads it.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        // Checking LOADED first makes a failed read fail here rather than as a field mismatch
        // further down.
        assertEquals(Playlist.PlaylistFile.State.LOADED, file.state);
        Playlist q = new Playlist(file, app, (byte) 0);
        assertEquals(p.items, q.items);
        assertTrue(q.isSameAs(p));
        assertEquals(p.timestamp, q.timestamp);
        assertEquals(p.ownerClassName, q.ownerClassName);
        assertEquals(p.detailActivity, q.detailActivity);
        assertEquals(p.assetFolder, q.assetFolder);
        assertEquals(p.shuffleMode, q.shuffleMode);
        assertEquals(p.repeatMode, q.repeatMode);
        assertEquals(p.ordering, q.ordering);
        assertEquals(1, q.getCurrentIndex());
    }

    @Test
    public void feedItemsKeepTheirDetailsInFeedOrder() throws IOException {
        // The middle item has no enclosure and is dropped, so two rows remain in feed order; album
        // comes from the channel title, not the image's title.
        String rss = "<?xml version='1.0'?><rss xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'>"
                + "<channel><title>Show</title><image><title>Logo</title></image>"
                + "<item><title>One</title><description><![CDATA[<p>First</p>]]></description>"
                + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<itunes:author>Ann</itunes:author><enclosure url='http://h/1.mp3' length='9' type='audio/mpeg'/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><author>bob@h (Bob)</author><itunes:duration>02:03</itunes:duration>"
                + "<enclosure url='http://h/2.mp3'/></item></channel></rss>";
        Playlist p = expand(rss);
        assertEquals(2, p.size());
        AudioItem one = p.getItem(0);
        assertEquals("http://h/1.mp3", one.uri);
        assertEquals("One", one.title);
        // The CDATA section comes back as raw HTML text, tags included.
        assertEquals("<p>First</p>", one.description);
        assertEquals("Mon, 01 Jan 2024 10:00:00 GMT", one.date);
        // Durations become seconds: 1:02:03 is 1*3600 + 2*60 + 3 = 3723, and 02:03 is 2*60 + 3 =
        // 123.
        assertEquals(3723, one.duration);
        assertEquals("Ann", one.artist);
        assertEquals("Show", one.album);
        assertEquals(AudioItem.TrackType.AUDIO, one.type);
        assertEquals("Two", p.getItem(1).title);
        assertEquals(123, p.getItem(1).duration);
        assertEquals("bob@h (Bob)", p.getItem(1).artist);
        assertEquals("Show", p.getItem(1).album);
    }

    @Test
    public void feedThatIsNotRssFailsWithoutThrowing() throws IOException {
        // HTML and broken XML both make build give null rather than throw.
        assertNull(expand("<html><body>moved</body></html>"));
        assertNull(expand("not xml at all <"));
    }

    /** Expands one PODCAST row whose feed a loopback server answers with the given body. */
    private static Playlist expand(String body) throws IOException {
        // Port 0 lets the system pick a free port, read back below through getAddress; backlog 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            return new Playlist.PlaylistExpander(PlaylistManagerTest.PATH, "Chip").expand(
                    new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml" },
                    new String[] { "Chip" }, new String[] { "" }, new String[] { "PODCAST" }).build();
        } finally {
            // Stopping in finally frees the port even when expansion throws; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }
}

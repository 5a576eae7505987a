/*
 * Holds a playlist's tracks and settings, and the two ways to obtain one. PlaylistExpander turns
 * parallel arrays of files, titles, descriptions and types into items, reading each PODCAST row as
 * an RSS feed over HTTP, and build copies its fields into a new Playlist with the first track
 * current. PlaylistFile writes a playlist as one JSON object and loads it back from a private
 * file, after which the PlaylistFile constructor of Playlist restores the fields. Both helpers
 * keep volatile state and a cancel check inside their loops, so a worker can be stopped from the
 * main thread. next and previous move currentIndex according to the repeat mode.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle settings. A playlist
 * is built by a PlaylistExpander, or read back from a PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    /** AUTOMATIC: a track has ended. MANUAL: the user asked for the next track. */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * May be null, and size and the index helpers then treat the playlist as empty.
     */
    public List<AudioItem> items;
    /** Identity of the playlist: the path when none is given. */
    public String playlistId;
    public String path;
    public String title;
    /** The path's first segment: the simple class name of the owning activity. */
    public String ownerName;
    public String ownerClassName;
    public String detailActivity;
    public String assetFolder;
    public String folder;
    public String prefix;
    public String extension;
    public String locale;
    public long timestamp;
    public Ordering ordering;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * -1 means no current track; build sets 0 when there is at least one item.
     */
    public int currentIndex = -1;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * Builds the playlist saved in a loaded file. The context and the byte are not needed to read
     * it. A file whose JSON lacks a field or names an unknown constant throws IOException.
     */
    public Playlist(PlaylistFile file, Context context, byte unused) throws IOException {
        // file.json is filled by PlaylistFile.load, which must have finished before this
        // constructor runs.
        JSONObject json = file.json;
        try {
            playlistId = text(json, "playlistId");
            path = text(json, "path");
            title = text(json, "title");
            ownerName = text(json, "ownerName");
            ownerClassName = text(json, "ownerClassName");
            detailActivity = text(json, "detailActivity");
            assetFolder = text(json, "assetFolder");
            folder = text(json, "folder");
            prefix = text(json, "prefix");
            extension = text(json, "extension");
            locale = text(json, "locale");
            // The timestamp comes from the file object, which load read from the same JSON.
            timestamp = file.timestamp;
            ordering = constant(Ordering.class, json, "ordering");
            shuffleMode = constant(ShuffleMode.class, json, "shuffleMode");
            repeatMode = constant(RepeatMode.class, json, "repeatMode");
            // Unlike the text fields, which read a missing key as null, getInt throws on a missing
            // key, and that JSONException becomes the IOException below.
            currentIndex = json.getInt("currentIndex");
            // Without an items array, items stays null and the playlist reads as empty.
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                items = new ArrayList<AudioItem>(array.length());
                for (int n = 0; n < array.length(); n++) {
                    JSONObject o = array.getJSONObject(n);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = text(o, "uri");
                    builder.title = text(o, "title");
                    builder.description = text(o, "description");
                    builder.album = text(o, "album");
                    builder.artist = text(o, "artist");
                    builder.date = text(o, "date");
                    builder.duration = o.getInt("duration");
                    // An unknown type name makes Enum.valueOf throw IllegalArgumentException,
                    // which is also turned into IOException.
                    builder.type = constant(AudioItem.TrackType.class, o, "type");
                    items.add(builder.build());
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // The JSON or enum error is kept as the cause.
            throw new IOException("Not a saved playlist", e);
        }
    }

    private static String text(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so either one gives null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static <E extends Enum<E>> E constant(Class<E> type, JSONObject json, String key)
            throws JSONException {
        // The text must be the exact constant name, or valueOf throws IllegalArgumentException.
        return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
    }

    /**
     * A playlist can be expanded from its feed only while the device is online.
     */
    public static boolean isExpandable(Context context) {
        return ConnectivityCheck.isOnline();
    }

    /**
     * A playlist shared with the audio service is changed on the main thread only, where the
     * service changes it too.
     */
    public static void checkState() {
        // A thread without a looper has a null myLooper, so it fails this check too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A shared playlist is changed on the main thread only");
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int n = 0, size = size(); n < size; n++) {
            // A null uri never matches, so the result is -1. When two items share a uri, the first
            // index wins.
            if (uri != null && uri.equals(items.get(n).uri)) {
                return n;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Only playlistId is compared, so two playlists that both have a null id count as the
        // same.
        return other != null && Objects.equals(playlistId, other.playlistId);
    }

    public boolean isSamePlaylist(Playlist other) {
        return isSameAs(other);
    }

    /**
     * Moves to the next track. Returns false, without moving, when there is no next track: at the
     * end of the list unless all tracks repeat. When a track ends under ONE_TRACK it stays.
     */
    public boolean next(Advance advance) {
        // With 3 items at index 2, OFF returns false and stays at 2, while ALL_TRACKS wraps to 0.
        // With no current track (-1), any mode starts at 0. A MANUAL advance under ONE_TRACK still
        // moves on.
        int size = size();
        if (size == 0) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // Returning true without moving makes the same track play again.
            return true;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track; from the first one only when all tracks repeat.
     */
    public boolean previous() {
        // From index 0 with 4 items under ALL_TRACKS the index goes to 3. From -1 it also goes to
        // the last item. ONE_TRACK has no effect here.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Turns the rows of the track arrays into a playlist's items. A PODCAST row is a feed address:
     * its RSS items become the episodes. expand runs on the manager's worker thread, while cancel
     * comes from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * Status is the outcome of the expansion, while State below is its lifecycle.
         */
        public enum Status { EXPANDING, CANCELLED, COMPLETE, FAILED }

        public enum State { PENDING, RUNNING, FINISHED }

        public String playlistId;
        public String title;
        public String path;
        public String detailActivity;
        public String folder;
        public String prefix;
        public String extension;
        public String locale;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * volatile, because expand writes these on the worker while the main thread reads them.
         */
        public volatile Status status;
        public volatile State state = State.PENDING;

        /**
         * Set by cancel on the main thread and polled by expand and readFeed between rows and
         * between parser events.
         */
        private volatile boolean cancelled;

        /**
         * The screen builds its playlist on the spot with this one; the context is not needed.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public void cancel() {
            cancelled = true;
            // Status is set at once so a reader sees CANCELLED before expand notices, and expand
            // sets it again when it stops.
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Fills items from the four arrays, in their order. A feed that cannot be read, or arrays of
         * unequal length, leave items null and the status FAILED; nothing is thrown.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = State.RUNNING;
            status = Status.EXPANDING;
            // Cleared first so a failed or cancelled run leaves no items from an earlier run.
            items = null;
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            // Arrays of unequal length skip the loop entirely and end in FAILED.
            boolean ok = files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length;
            // The loop also stops at the first feed that fails, since ok then turns false.
            for (int a = 0; ok && a < files.length && !isCancelled(); a++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[a]);
                if (type == AudioItem.TrackType.PODCAST) {
                    // A feed row adds every episode of the feed, so one row can become many items;
                    // the row's own title and description are not used.
                    ok = readFeed(files[a], expanded);
                } else {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[a];
                    builder.title = titles[a];
                    builder.description = descriptions[a];
                    builder.type = type;
                    expanded.add(builder.build());
                }
            }
            // Cancellation wins over success: even a complete list is dropped when cancel came
            // before this check.
            if (isCancelled()) {
                status = Status.CANCELLED;
            } else if (ok) {
                items = expanded;
                // The expansion time becomes the playlist's timestamp, and later the saved file's.
                timestamp = System.currentTimeMillis();
                status = Status.COMPLETE;
            } else {
                status = Status.FAILED;
            }
            state = State.FINISHED;
            return this;
        }

        /**
         * Adds the feed's episodes in feed order. Returns false when the feed cannot be fetched or
         * is not RSS.
         */
        private boolean readFeed(String feedUri, List<AudioItem> out) {
            HttpURLConnection connection = null;
            try {
                connection = HttpDownloader.connect(feedUri,
                        "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // The root element must be rss; any other document returns false without adding
                // anything.
                if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                    return false;
                }
                String album = null;
                AudioItem.Builder builder = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT
                        && !isCancelled(); event = parser.next()) {
                    // rss is at depth 1, channel at 2, the channel's title and items at 3.
                    int depth = parser.getDepth();
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        // An item is kept only when it had an enclosure url, so episodes without
                        // audio are skipped.
                        if (depth == 3 && "item".equals(name) && builder.uri != null) {
                            out.add(builder.build());
                        }
                    } else if (event != XmlPullParser.START_TAG) {
                        // Text, comments and other events carry nothing read here.
                        continue;
                    } else if (depth == 3 && "item".equals(name)) {
                        builder = new AudioItem.Builder();
                        // The channel title read so far becomes each episode's album; items that
                        // come before the channel's title get a null album.
                        builder.album = album;
                    } else if (depth == 3 && "title".equals(name)) {
                        // nextText consumes everything up to the matching end tag, so the loop
                        // never sees that END_TAG.
                        album = parser.nextText();
                    } else if (depth == 4 && builder != null) {
                        if ("enclosure".equals(name)) {
                            builder.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            builder.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            builder.description = parser.nextText();
                        } else if ("pubDate".equals(name)) {
                            builder.date = parser.nextText();
                        } else if ("duration".equals(name)) {
                            // itunes:duration; the parser reports names without their prefix.
                            builder.duration = seconds(parser.nextText());
                        } else if ("author".equals(name) && builder.artist == null) {
                            // author or itunes:author, whichever comes first.
                            builder.artist = parser.nextText();
                        }
                    }
                }
                // Reaching the end of the document or being cancelled both return true; expand
                // then checks the cancel flag on its own.
                return true;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    // The connection is closed on every path, including the early return for a
                    // non-rss root.
                    connection.disconnect();
                }
            }
        }

        /**
         * "1:02:03", "02:03" or "123" as seconds; 0 when unreadable.
         */
        static int seconds(String duration) {
            // Each part multiplies the running total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723,
            // and "02:03" gives 123. Fractions are truncated, so "12.7" gives 12.
            int seconds = 0;
            try {
                for (String part : duration.trim().split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * The playlist, or null when the expansion failed. The first item is current.
         */
        public Playlist build() {
            if (status == Status.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Without an id, the path serves as the playlist's identity.
            playlist.playlistId = playlistId != null ? playlistId : path;
            playlist.path = path;
            playlist.title = title;
            if (playlist.playlistId != null) {
                // ownerName is the text before the first slash, so an id "Podcast26785/news" gives
                // "Podcast26785", and ownerClassName then prefixes the package name.
                playlist.ownerName = playlist.playlistId.split("/")[0];
                playlist.ownerClassName = "com.GalviTia.Chip." + playlist.ownerName;
            }
            playlist.detailActivity = detailActivity;
            // assetFolder and folder get the same value.
            playlist.assetFolder = folder;
            playlist.folder = folder;
            playlist.prefix = prefix;
            playlist.extension = extension;
            playlist.locale = locale;
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list object is shared with the expander, not copied.
            playlist.items = items;
            playlist.timestamp = timestamp;
            // An empty or null list leaves no current track.
            playlist.currentIndex = playlist.size() > 0 ? 0 : -1;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON, stamped with the time its items were expanded. The manager sets
     * state to CANCELLED from the main thread while load runs on its worker.
     */
    public static class PlaylistFile {

        public enum State { LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * volatile, because load runs on the worker while the manager writes CANCELLED from the
         * main thread.
         */
        public volatile State state;
        public long timestamp;

        /**
         * Package-private so the Playlist constructor can read it; only load sets it.
         */
        JSONObject json;
        /**
         * Set only by the constructor that takes a Playlist, and read by write.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // The timestamp is the expansion time kept on the playlist.
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named private file. Throws FileNotFoundException when there is none, and
         * IOException when it cannot be read or is not JSON.
         */
        public void load(Context context, String name) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each read, so a large file stops within one
                // 8192-byte buffer.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load parses nothing, which leaves json null and state CANCELLED.
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A file without timestamp fails through JSONException, just like text that is
                    // not JSON.
                    timestamp = json.getLong("timestamp");
                }
            } catch (IOException | JSONException e) {
                state = State.ERROR;
                // An IOException, FileNotFoundException included, passes through unchanged; a
                // JSONException is wrapped with the file name as its message.
                throw e instanceof IOException ? (IOException) e : new IOException(name, e);
            }
            // The check keeps a CANCELLED state set during the read from being overwritten with
            // LOADED.
            if (!isCancelled()) {
                state = State.LOADED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject o = new JSONObject();
                // The timestamp is stored at the top level, where load reads it back.
                o.put("timestamp", timestamp);
                o.put("playlistId", playlist.playlistId);
                o.put("path", playlist.path);
                o.put("title", playlist.title);
                o.put("ownerName", playlist.ownerName);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("detailActivity", playlist.detailActivity);
                o.put("assetFolder", playlist.assetFolder);
                o.put("folder", playlist.folder);
                o.put("prefix", playlist.prefix);
                o.put("extension", playlist.extension);
                o.put("locale", playlist.locale);
                // The enum constants are put as objects and written as text, which the Playlist
                // constructor passes to Enum.valueOf.
                o.put("ordering", playlist.ordering);
                o.put("shuffleMode", playlist.shuffleMode);
                o.put("repeatMode", playlist.repeatMode);
                o.put("currentIndex", playlist.currentIndex);
                // A null item list writes no items key, and that reads back as null items.
                if (playlist.items != null) {
                    JSONArray array = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        array.put(new JSONObject()
                                .put("uri", item.uri)
                                .put("title", item.title)
                                .put("description", item.description)
                                .put("album", item.album)
                                .put("artist", item.artist)
                                .put("date", item.date)
                                .put("duration", item.duration)
                                .put("type", item.type));
                    }
                    o.put("items", array);
                }
                // Only the JSON text is written, as UTF-8 with no length prefix, and load reads
                // the whole file as one object.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers deal with a single exception type.
                throw new IOException(e);
            }
        }
    }
}

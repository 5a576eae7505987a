/*
 * Keeps every download's state in one HashMap keyed by remote address and reports state changes to
 * a single listener. Setters go through item(), which creates missing entries, while getters fall
 * back to CacheItem.empty() and add nothing. The same entries travel two ways: write and read for
 * the cache file used by the loader and saver services, and writeToParcel and CREATOR to pass the
 * map in intents; the listener travels with neither.
 */
package com.GalviTia.Chip;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.GalviTia.Chip.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache kept in memory: remote address -> CacheItem. Downloaded files live in the app's
 * folder on external storage. Passed to AudioCacheSaver / from AudioCacheLoader as a Parcelable
 * and stored in the cache file with write / read.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** Marks a service that holds no cache yet; AudioCacheService replaces it in onCreate. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * One listener at a time; setListener replaces it, and null silences status reports.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * The only path that adds entries; every setter and read use it, so a duplicate address in the
     * file reuses one entry and the later fields win.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Looks up without creating, so queries on unknown addresses never grow the map.
        return (item != null ? item : CacheItem.empty());
    }

    /** Made without a Context (AudioCacheService creates the map as a field), so the folder
     *  is built from the external storage root: Android/data/<package>/cache/audio. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.GalviTia.Chip/cache/audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheState status) {
        // Progress is stored before the status change, so a listener calling getProgress already
        // sees the new value.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** The listener hears of a change only; setting the same state again is silent. */
    @Override
    public void setStatus(String fromUri, CacheState status) {
        final CacheItem item = item(fromUri);
        if (item.status == status) return;
        item.status = status;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setAvailable(String fromUri, boolean value) {
        item(fromUri).available = value;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Needs both the available flag and a non-empty path; an entry that has a path but whose
        // available flag is false does not count as cached.
        return item != null && item.available && item.path.length() > 0;
    }

    @Override
    public int getProgress(String fromUri) {
        return getItem(fromUri).progress;
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /** HttpDownloader.download writes to the destination path plus ".part" and renames it when done. */
    @Override
    public String getTempPath(String fromUri) {
        final String path = getPath(fromUri);
        // E.g. a path ending song.mp3 gives one ending song.mp3.part; an entry with no path gives
        // an empty string.
        return (path.length() > 0 ? path + ".part" : "");
    }

    /** The address's last segment (extension kept) behind its hash, so equal names from
     *  different addresses do not meet in the one folder. */
    @Override
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) name = "";
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // the segment "my song.mp3" becomes "my_song.mp3"; Integer.toHexString prints a negative
        // hash as eight unsigned hex digits with no minus sign. A missing segment leaves just the
        // hash and the underscore.
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirPath(), name).getPath();
    }

    /** Cache file format: entry count, then per entry uri, state name, path, progress, available. */
    void write(DataOutputStream out) throws IOException {
        // The count goes first so read knows how many entries follow; the field order here must
        // match read exactly.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.available);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = map.item(in.readUTF());
            // valueOf throws IllegalArgumentException for a name CacheState does not define.
            item.status = CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.available = in.readBoolean();
        }
        return map;
    }

    protected AudioCacheMap(Parcel in) {
        for (int n = in.readInt(); n > 0; n--) {
            // Must read in writeToParcel's order: the key, then the item as CacheItem writes it.
            items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

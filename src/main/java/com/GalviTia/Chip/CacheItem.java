/*
 * Holds one cache entry and carries it across process and intent boundaries as a Parcelable. The
 * fields are written and read in one fixed order, with the state as its enum name and available as
 * 0 or 1.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: the file a remote address is downloaded to, whether that copy is
 * usable (available), the entry's state and the saved play position in ms (progress).
 */
public class CacheItem implements Parcelable {

    /**
     * Each state has a string resource for its label; STREAMING through STOPPED are the play
     * states AudioService records.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public boolean available;
    public CacheState status = CacheState.NONE;
    public String path = "";
    public int progress;

    public CacheItem() {
    }

    /** A fresh entry: not available, NONE, no path, no saved position. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    protected CacheItem(Parcel in) {
        // The order must match writeToParcel: available, status, path, progress.
        available = in.readInt() != 0;
        // valueOf throws for a name it does not know, so a parcel must come from writeToParcel
        // with the same enum.
        status = CacheState.valueOf(in.readString());
        path = in.readString();
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(available ? 1 : 0);
        dest.writeString(status.name());
        dest.writeString(path);
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}

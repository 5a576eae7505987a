/*
 * Declares the cache operations callers use instead of AudioCacheMap itself, so a screen can read
 * progress, state and paths and the service can record each download step.
 */
package com.GalviTia.Chip;

import com.GalviTia.Chip.CacheItem.CacheState;

/**
 * The audio cache as the screens and AudioCacheService see it: entries keyed by the remote
 * address (fromUri). Setters create the entry when it is missing; getters of a missing entry
 * answer as CacheItem.empty() does.
 */
public interface AudioCacheStore {

    /** Told of every change of an entry's state. */
    interface StatusListener {
        /**
         * In AudioCacheMap this runs only when the new state differs from the stored one.
         */
        void onStatusChanged(String fromUri, CacheState status);
    }

    CacheItem getItem(String fromUri);

    /** The folder downloaded files are written to. */
    String getCacheDirPath();

    void setListener(StatusListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheState status);

    void setStatus(String fromUri, CacheState status);

    void setPath(String fromUri, String toPath);

    void setAvailable(String fromUri, boolean value);

    /**
     * True for any entry a setter has touched, even one not cached; getItem alone cannot tell, as
     * a missing entry reads like an empty one.
     */
    boolean contains(String fromUri);

    /** The entry's file has been downloaded and not deleted since. */
    boolean isCached(String fromUri);

    int getProgress(String fromUri);

    CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    /** Where the file is written while its download runs. */
    String getTempPath(String fromUri);

    /** A new path in the cache folder for the address's file. */
    String createPath(String fromUri);
}

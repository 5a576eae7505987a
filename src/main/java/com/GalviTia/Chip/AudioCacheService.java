/*
 * Runs as an Android service that keeps a per-URI audio cache and drives three helper services:
 * FileDownloader fetches audio, AudioCacheSaver writes the cache map to a file and
 * AudioCacheLoader reads one back. Receivers registered in onCreate hear their broadcasts and
 * re-broadcast the results under this service's own AudioCache actions. AudioCacheStore calls are
 * forwarded to the cache field, which onDestroy sets to null, so the forwarders then return
 * neutral defaults. Switching caches is ordered: selectCache saves the loaded file first and parks
 * the next name in pendingFile, and the saver receiver loads it once that save ends. Every status
 * change on the cache is sent as a STATUS_CHANGE broadcast and passed to an optional listener.
 */
package com.GalviTia.Chip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.GalviTia.Chip.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    
    /**
     * Receivers are built and registered in onCreate, then unregistered and set back to null in
     * onDestroy; the null checks in onCreate stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set by saveCache and cleared by the saver receiver; savingFile is matched against the
     * FILENAME extra so only the save this service started can finish it, and saveCache skips a
     * request for the name already being saved.
     */
    private boolean saving;
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Same scheme for loads: loadCache sets these, the loader receiver matches loadingFile against
     * the FILENAME extra and clears them on any outcome.
     */
    private boolean loading;
    private String loadingFile;
    /**
     * Name of the cache file last loaded successfully; empty until the first LOADED broadcast.
     * selectCache uses emptiness to choose between loading at once and saving first, and onDestroy
     * saves to this name.
     */
    private String loadedFile = "";
    /**
     * Cache file to load once the current save finishes; the empty string means nothing is
     * waiting.
     */
    private String pendingFile = "";

    /**
     * Backing store for every AudioCacheStore method; replaced by the map parcelled in a LOADED
     * broadcast and set to null in onDestroy, which is why the forwarders test for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Optional outside listener; the wrappers installed on each cache map call it after
     * broadcasting the status change.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    /**
     * Once onDestroy has dropped the cache, each forwarding method returns a neutral value: an
     * empty item, empty string, false, -1 or NONE.
     */
    @Override
    public CacheItem getItem(final String fromUri) { return (cache != null ? cache.getItem(fromUri) : CacheItem.empty()); }

    @Override
    public String getCacheDirPath() { return (cache != null ? cache.getCacheDirPath() : ""); }

    @Override
    public void setListener(final StatusListener listener) { this.listener = listener; }

    @Override
    public void setProgress(final String fromUri, final int progress) {
        // Setters quietly do nothing while the cache is null.
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public void setProgressStatus(final String fromUri, final int progress, final CacheState status) {
        if (cache != null) cache.setProgressStatus(fromUri, progress, status);
    }

    @Override
    public void setStatus(final String fromUri, final CacheState status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }
    
    @Override
    public void setPath(final String fromUri, final String toPath) {
        if (cache != null) cache.setPath(fromUri, toPath);
    }

    @Override
    public void setAvailable(final String fromUri, final boolean value) {
        if (cache != null) cache.setAvailable(fromUri, value);
    }

    /** Download file if not already downloaded */
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay) {
        // Returns true when the file is already on disk or a download was started, and false for
        // an empty URI, a missing cache or no connection. The download itself runs in
        // FileDownloader and reports back through FileDownloaderReceiver.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        // Without overwrite, a cached entry whose file still exists is served with no network use:
        // status goes back to READY and ALREADY_IN_CACHE carries the path and autoplay flag. If
        // the file has vanished, the code falls through to a fresh download.
        if (!overwrite && cache.isCached(fromUri)) {
            final String toPath = cache.getPath(fromUri);
            final File toFile = new File(toPath);
            if (toFile.exists()) {
                cache.setStatus(fromUri, CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.GalviTia.Chip.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.setPackage(getPackageName());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
                intent.putExtra("com.GalviTia.Chip.extra.TO_PATH", toPath);
                intent.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // With no connection nothing changes: the entry is not marked QUEUED and the method
        // returns false.
        boolean connected = ConnectivityCheck.isConnected();
        
        if (connected) {
            cache.setStatus(fromUri, CacheState.QUEUED);
            // Make sure the cache dir exists
            final File cacheDir = new File(cache.getCacheDirPath());
            // The mkdirs result is ignored; it is also false when the directory already exists.
            cacheDir.mkdirs();
            // Pass the path used to cache the downloaded file
            final String toPath = cache.createPath(fromUri);
            cache.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
            intent.putExtra("com.GalviTia.Chip.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.GalviTia.Chip.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", autoPlay);
            // FileDownloader always gets overwrite false; the caller's overwrite flag only decides
            // whether an existing cached copy is skipped above.
            intent.putExtra("com.GalviTia.Chip.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.GalviTia.Chip.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
        }
        
        return connected;
    }

    /** Broadcast an error message */
    void broadcastError() {
        // Generic error with an empty FILE extra and no message; used for a download error that
        // carries no text and for failed saves and loads.
        final Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.AudioCache.broadcast.ERROR");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.FILE", "");
        sendBroadcast(intent);
    }
    
    /** Broadcast a status update */
    void broadcastStatus(final String fromUri, final CacheState status) {
        // Sends the enum name as text; called by the listener wrappers for every status change on
        // the cache.
        final Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.AudioCache.broadcast.STATUS_CHANGE");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.STATUS", status.name());
        intent.putExtra("com.GalviTia.Chip.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
    
    @Override
    public boolean contains(String fromUri) { return (cache != null ? cache.contains(fromUri) : false); }
    
    @Override
    public boolean isCached(String fromUri) { return (cache != null ? cache.isCached(fromUri) : false); }
    
    @Override
    public int getProgress(String fromUri) { return (cache != null ? cache.getProgress(fromUri) : -1); }
    
    @Override
    public CacheState getStatus(String fromUri) { return (cache != null ? cache.getStatus(fromUri) : CacheState.NONE); }
    
    @Override
    public String getPath(String fromUri) { return (cache != null ? cache.getPath(fromUri) : ""); }
    
    @Override
    public String getTempPath(String fromUri) {
        return (cache != null ? cache.getTempPath(fromUri) : "");
    }
    
    @Override
    public String createPath(String fromUri) {
        return (cache != null ? cache.createPath(fromUri) : "");
    }

    /** Save current cache to file */
    void saveCache(final String filename) {
        // Ignored for an empty name, a missing cache or a name already being saved. The cast holds
        // because every value this class assigns to cache is an AudioCacheMap; the whole map
        // travels to AudioCacheSaver as an intent extra.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) return;
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.GalviTia.Chip.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.GalviTia.Chip.extra.FILENAME", filename);
        // savingFile is recorded before the saver starts so its SAVED, CANCELLED or ERROR
        // broadcast can be matched to this request.
        saving = true;
        savingFile = filename;
        startService(intent);
    }
    
    /** Load cache from file */
    void loadCache(final String filename) {
        // Same guards as saveCache; only the name is sent, and the loaded map comes back in the
        // LOADED broadcast.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.GalviTia.Chip.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // Clearing a matching pendingFile keeps the saver receiver from starting this same load a
        // second time.
        if (filename.equals(pendingFile)) pendingFile = "";
    }
    
    /** Save the previously selected cache to file
     *  and load the next cache from file.
     */
    public void selectCache(final String filename) {
        // filename must be non-null. Example: with loadedFile "a.dat", selectCache("b.dat") sets
        // pendingFile to "b.dat" and saves "a.dat"; SAVED for "a.dat" then loads "b.dat".
        // selectCache("a.dat") only clears pendingFile. With nothing loaded yet, the file loads at
        // once. Calling again while "a.dat" is still saving only replaces pendingFile, since
        // saveCache skips the duplicate, so the last choice wins.
        if (filename.length() <= 0) return;
        if (loadedFile != null && loadedFile.length() != 0) {
            if (!filename.equals(loadedFile)) {
                pendingFile = filename;
                saveCache(loadedFile);
            } else pendingFile = "";
        }
        else loadCache(filename);
    }
    
    /** Cancel a download */
    public void cancelDownload(String fromUri) {
        // Only an entry in DOWNLOADING leads to action: a CANCEL intent naming the URI goes to
        // FileDownloader, and its CANCELLED broadcast later sets the status.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheState status = cache.getStatus(fromUri);
        if (status == CacheState.QUEUED) {
            // Do something if in queue
        } else if (status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.GalviTia.Chip.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }
    
    /** Delete a file from the cache */
    public boolean deleteItem(String fromUri) {
        // Returns false for empty input, a missing cache, no connection or an uncached URI, and
        // true otherwise, including while deletion is still running, so the real outcome arrives
        // as a DELETED or ERROR broadcast.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!ConnectivityCheck.isConnected()) return false;
        if (!cache.isCached(fromUri)) return false;
        
        final String path = cache.getPath(fromUri);
        // An entry with no stored path counts as deleted and the cache is left unchanged.
        if (path == null || path.length() <= 0) return true;
        final File toFile = new File(path);
        // A file already gone is handled at once: the entry becomes unavailable and READY, with no
        // DELETED broadcast.
        if (!toFile.exists()) {
            cache.setAvailable(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
            return true;
        }
        
        // The entry stays available until the callback confirms the file was removed, so a failed
        // delete leaves the cache pointing at a file that still exists.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // Delete from cache only after removing file, unless onDestroy has dropped
                    // the cache meanwhile.
                    if (cache != null) {
                        cache.setAvailable(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                    }
                    // Broadcast successful deletion
                    broadcastDeleted(fromUri, path);
                }
                else {
                    // Broadcast error message if file at path not deleted
                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                    // The message comes from a string resource with the path filled in, and goes
                    // out on the same ERROR action as the generic error.
                    broadcastError(fromUri, errorMessage);
                }
            }
        }).execute(path);

        return true;
    }
    
    /** Broadcast a deleted message */
    void broadcastDeleted(final String fromUri, final String toPath) {
        // Carries both the URI and the removed path so receivers can match either.
        final Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.AudioCache.broadcast.DELETED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
        intent.putExtra("com.GalviTia.Chip.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /** Broadcast an error message */
    void broadcastError(final String fromUri, final String errorMessage) {
        // Shares the ERROR action with the no-argument variant but adds a message and URI, so
        // receivers of ERROR may get either shape.
        final Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.AudioCache.broadcast.ERROR");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
        sendBroadcast(intent);
    }

    /** Broadcast a cancelled message */
    void broadcastCancelled(final String fileName) {
        // Used for cancelled saves and loads; the extra holds the cache file name, not a URI.
        final Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.AudioCache.broadcast.CANCELLED");
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Allow clients to call on to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return our interface
        return new ServiceBinder<>(this);
    }

    /**
     * Android 13 added the export flag to registerReceiver; RECEIVER_NOT_EXPORTED stops other
     * apps' broadcasts reaching these receivers. Older versions take no flag.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }
    
    /** Called when the service is created
     */
    @Override
    public void onCreate() {
        // Renew or create cache
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            // A null or EMPTY_CACHE store is swapped for a fresh map; any other map is kept.
            cache = new AudioCacheMap();
        }
        
        // Broadcast any echoed status updates
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String fromUri, final CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) listener.onStatusChanged(fromUri, status);
            }
        });
        
        // Each receiver is built only when its field is null, so onCreate never registers one
        // twice.
        if (downloaderReceiver == null) {
            // Initialize receiver
            IntentFilter filter = new IntentFilter("com.GalviTia.Chip.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.GalviTia.Chip.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.GalviTia.Chip.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.GalviTia.Chip.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Watch for service broadcasts indicating the file is downloaded
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Initialize receiver
            IntentFilter filter = new IntentFilter("com.GalviTia.Chip.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.GalviTia.Chip.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.GalviTia.Chip.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Watch for service broadcasts indicating the file is saved
                registerLocalReceiver(saverReceiver, filter);
                // Save and load state are reset as the receivers register, so a leftover name
                // cannot match a broadcast.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Initialize receiver
            IntentFilter filter = new IntentFilter("com.GalviTia.Chip.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.GalviTia.Chip.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.GalviTia.Chip.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Watch for service broadcasts indicating the file is loaded
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so the final save is started with no one here to
            // hear its SAVED broadcast; savingFile was just cleared, so the duplicate check in
            // saveCache passes. The save must run before cache is nulled, since saveCache returns
            // early on a null cache, and nothing is saved while loadedFile is empty.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        
        // Save cache
        saveCache(loadedFile);

        // Delete listener
        if (cache != null) cache.setListener(null);

        // Delete cache
        cache = null;
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The action selects one cache operation; START and SET_ITEM only make sure the service is
        // running. The intent and its action must be non-null.
        final String action = intent.getAction();
        
        if (action.equals("com.GalviTia.Chip.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.GalviTia.Chip.AudioCache.action.SAVE_CACHE")) {
            // Save current cache
            String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, for saves and
            // loads alike.
            if (filename == null || filename.length() == 0)
                filename = "com.GalviTia.Chip_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.GalviTia.Chip.AudioCache.action.LOAD_CACHE")) {
            // Load previous cache
            String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.GalviTia.Chip_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.GalviTia.Chip.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.GalviTia.Chip.AudioCache.action.DOWNLOAD")) {
            // Download file and add to cache
            String uri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.GalviTia.Chip.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.GalviTia.Chip.extra.AUTOPLAY", false);
            // The boolean result is dropped here; start requests learn of progress only through
            // broadcasts, and an offline request produces none.
            download(uri, overwrite, autoplay);
        } else if (action.equals("com.GalviTia.Chip.AudioCache.action.DELETE")) {
            // Delete file and remove from cache
            String uri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
            // As with downloads, the outcome is reported only by the DELETED or ERROR broadcast.
            deleteItem(uri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Listens for broadcasts from FileDownloader about a file download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch ignores a broadcast whose URI is empty or missing from the current
            // cache, such as one for an entry absent from a map loaded since the download began.
            final String action = intent.getAction();
            if ("com.GalviTia.Chip.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                    !cache.contains(fromUri)) {
                    return;
                }
                
                final String toPath = intent.getStringExtra("com.GalviTia.Chip.extra.TO_PATH");
                // setStatus fires STATUS_CHANGE through the wrapper; the DOWNLOADING broadcast
                // that follows adds the target path.
                cache.setStatus(fromUri, CacheState.DOWNLOADING);
                
                // Rebroadcast downloading
                final Intent rebroadcastIntent = new Intent();
                rebroadcastIntent.setAction("com.GalviTia.Chip.AudioCache.broadcast.DOWNLOADING");
                rebroadcastIntent.setPackage(getPackageName());
                rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
                rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.TO_PATH", toPath);
                sendBroadcast(rebroadcastIntent);
            }
            
            if ("com.GalviTia.Chip.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Retrieve path from FileDownloader broadcast
                final String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                    !cache.contains(fromUri)) {
                    return;
                }
                
                final String toPath = intent.getStringExtra("com.GalviTia.Chip.extra.TO_PATH");
                // The entry is marked available before its status changes, so listeners reacting
                // to DOWNLOADED already see it as available.
                cache.setAvailable(fromUri, true);
                cache.setStatus(fromUri, CacheState.DOWNLOADED);
                
                // Retrieve autoplay preference from FileDownloader broadcast
                final boolean autoplay = intent.getBooleanExtra("com.GalviTia.Chip.extra.AUTOPLAY", false);
                
                // Rebroadcast successful download
                final Intent rebroadcastIntent = new Intent();
                rebroadcastIntent.setAction("com.GalviTia.Chip.AudioCache.broadcast.DOWNLOADED");
                rebroadcastIntent.setPackage(getPackageName());
                rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
                rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.TO_PATH", toPath);
                rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", autoplay);
                sendBroadcast(rebroadcastIntent);
                
            } else if ("com.GalviTia.Chip.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Retrieve path from FileDownloader broadcast
                final String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !cache.contains(fromUri)) {
                    return;
                }

                // The status change alone reports the cancellation, through STATUS_CHANGE.
                cache.setStatus(fromUri, CacheState.CANCELLED);
                
            } else if ("com.GalviTia.Chip.FileDownloader.broadcast.ERROR".equals(action)) {
                // Retrieve path from FileDownloader broadcast
                final String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !cache.contains(fromUri)) {
                    return;
                }

                // With a message, ERROR is re-sent with that text and the URI; without one, the
                // generic broadcastError goes out with neither.
                cache.setStatus(fromUri, CacheState.ERROR);
                
                // Rebroadcast error message
                final String errorMessage = intent.getStringExtra("com.GalviTia.Chip.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent rebroadcastIntent = new Intent();
                    rebroadcastIntent.setAction("com.GalviTia.Chip.AudioCache.broadcast.ERROR");
                    rebroadcastIntent.setPackage(getPackageName());
                    rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.ERROR_MESSAGE", errorMessage);
                    rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
                    sendBroadcast(rebroadcastIntent);
                } else {
                    broadcastError();
                }
            }
        }
    }
    
    /** Listens for broadcasts from AudioCacheSaver.
     *  Called when an AudioCache is saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Each outcome that matches savingFile clears the save state and starts any pending
            // load, so a cancelled or failed save still moves on to the next cache.
            if ("com.GalviTia.Chip.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Retrieve filename from AudioCacheSaver broadcast
                String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
                // A SAVED broadcast for another name, such as the final save from an earlier
                // instance, is ignored.
                if (filename == null || !filename.equals(savingFile)) return;
                
                // Rebroadcast success message
                Intent rebroadcastIntent = new Intent();
                rebroadcastIntent.setAction("com.GalviTia.Chip.AudioCache.broadcast.SAVED");
                rebroadcastIntent.setPackage(getPackageName());
                rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.FILENAME", filename);
                sendBroadcast(rebroadcastIntent);
                
                // Update status
                saving = false;
                savingFile = "";
                // And perform pending load operation
                if (pendingFile != null && pendingFile.length() > 0) {
                    // loadCache clears pendingFile itself on a match; resetting it here also
                    // covers an early return from loadCache.
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.GalviTia.Chip.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Rebroadcast cancellation message
                    broadcastCancelled(filename);
                    // Update status
                    saving = false;
                    savingFile = "";
                    // And perform pending load operation
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.GalviTia.Chip.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Rebroadcast generic error message
                    broadcastError();
                    // Update status
                    saving = false;
                    savingFile = "";
                    // And perform pending load operation
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
        
    }
    
    /** Listens for broadcasts from AudioCacheLoader.
     *  Called when an AudioCache is loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.GalviTia.Chip.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Retrieve loaded cache from AudioCacheLoader broadcast
                String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
                // Only the load this service started is accepted.
                if (filename == null || !filename.equals(loadingFile)) return;
                // From here on selectCache and onDestroy save to this name.
                loadedFile = filename;
                // The old map is replaced without being saved here; selectCache already saved it
                // before starting this load.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.GalviTia.Chip.extra.AUDIO_CACHE");
                // A pending request for the name just loaded is satisfied and dropped.
                if (filename.equals(pendingFile)) pendingFile = "";
                
                // Delegate status updates
                cache.setListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(final String fromUri, final CacheState status) {
                        broadcastStatus(fromUri, status);
                        if (listener != null) listener.onStatusChanged(fromUri, status);
                    }
                });
                
                // Rebroadcast success message
                final Intent rebroadcastIntent = new Intent();
                rebroadcastIntent.setAction("com.GalviTia.Chip.AudioCache.broadcast.LOADED");
                rebroadcastIntent.setPackage(getPackageName());
                rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                rebroadcastIntent.putExtra("com.GalviTia.Chip.extra.FILENAME", filename);
                sendBroadcast(rebroadcastIntent);
                
                // Update status
                loading = false;
                loadingFile = "";
            } else if ("com.GalviTia.Chip.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Rebroadcast cancellation message
                    broadcastCancelled(filename);
                    // Update status
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.GalviTia.Chip.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Rebroadcast generic error message
                    broadcastError();
                    // Update status
                    loading = false;
                    loadingFile = "";
                }
            }
        }
        
    }
    
}

/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records a LoadStatus in a field and, by name,
 * in a private SharedPreferences file, so the static isLoading, isSaving, isExpanding and
 * getStatus queries work from any component without a service instance. A process-wide static
 * playlist links the actions: a successful load or expansion replaces it, a save writes it, and
 * expansion starts from it. Cancel intents are handled in onStartCommand, which flags the
 * in-flight PlaylistFile or PlaylistExpander so that onHandleIntent reports a cancellation when
 * the work returns.
 */
package com.GalviTia.Chip;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26785_PlaylistManager extends IntentService {

    /**
     * It is replaced only after a successful load or expansion and is never cleared here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status passed to setStatus. Its name goes into NOT_LOADED and error broadcasts, and
     * onDestroy reads it to leave a running save alone. It is volatile because the worker thread
     * writes it while main-thread callbacks read it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset in this class. Later loads by the same service
     * instance therefore report CANCELLED_LOADING, and later expansions stop at the first check in
     * expandPlaylist.
     */
    private volatile boolean cancelled;

    /**
     * File object of the latest load or save, replaced by each. It is kept in a field so that
     * onStartCommand and onDestroy, on the main thread, can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the latest expansion, kept so that a cancel intent or onDestroy can call
     * cancel() on it while expand() is still running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Null until a load, an expansion or setCurrentPlaylist stores a playlist. The value lives for
     * the whole process, not for one service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast26785_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a field. EXPANDING counts as loading here and also as
     * saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus loadStatus = getStatus(context);

        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus loadStatus = getStatus(context);

        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if( prefs != null && prefs.contains("STATUS") ) {
            // A stored name that matches no LoadStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    //----------------------------------------------------------------------------------------------
    // IntentService Methods ----------------------------------------------

    public Podcast26785_PlaylistManager() {
        // The name is given to the single worker thread that runs onHandleIntent.
        super("Podcast26785_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals(action) ) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent max age falls back to one day; a caller may pass 0 or less to skip the
                // age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MS);
                // LOADING is stored before the filename is checked, so an empty name still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                if( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is dropped and the shared playlist keeps its
                    // old value.
                    if( cancelled
                            || playlistFile != null && playlistFile.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if( playlist != null ) {
                        if( playlist != null ) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            Podcast26785_PlaylistManager.setCurrentPlaylist(playlist);
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoaded);
                        }
                    } else {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist tells the receiver why nothing was
                        // loaded, such as STALE for an old file or NOT_FOUND for a missing one.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoaded);
                    }
                } else {
                    // Null or empty filename: nothing is read.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if( ACTION_SAVE.equals(action) ) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current. savePlaylist turns a null playlist, or a
                // null or empty filename, into ERROR_SAVING plus an error broadcast.
                savePlaylist(Podcast26785_PlaylistManager.getCurrentPlaylist(), filename);
            } else if( ACTION_EXPAND.equals(action) ) {
                // Set first so that isLoading and isSaving both report true while the expansion
                // runs.
                setStatus(LoadStatus.EXPANDING);
                final Playlist defaultPlaylist = Podcast26785_PlaylistManager.getCurrentPlaylist();
                if( defaultPlaylist != null ) {
                    String playlistId = defaultPlaylist.playlistId;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is chained only when the flag is set and the name is not empty. A
                    // null name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = expandPlaylist(defaultPlaylist,
                            filesResId, titlesResId, descriptionsResId, trackTypeResId); // Only returns once it is finished.
                    // Only the expander's own flag is read here. A cancel that arrived before
                    // expansion began makes expandPlaylist return null, and the last branch
                    // handles that case.
                    if( playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if( playlist != null ) {
                        setStatus(LoadStatus.EXPANDED);
                        if( playlist != null ) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, as the load branch
                            // does. The chained save below uses the local playlist directly.
                            Podcast26785_PlaylistManager.setCurrentPlaylist(playlist);
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            sendBroadcast(playlistExpanded);
                        }
                        // Runs within the same intent, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if( saveAfterExpanding ) {
                            savePlaylist(playlist, filename);
                        }
                    } else if( !cancelled ) {
                        // A cancel before expanding began was already reported by expandPlaylist.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if( ACTION_CANCEL.equals(action) ) {
                // Nothing to do here.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * reaches work still running on the worker thread instead of waiting behind it. A cancel
     * intent that does reach onHandleIntent is ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null ) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if( playlistFile != null ) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels only work still in flight at teardown: an expander that is pending or running,
        // and a file that is loading.
        boolean runningExpander = (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING
                || playlistExpander.state == Playlist.PlaylistExpander.State.PENDING));
        // A file is left alone while the status is SAVING, so teardown does not mark a save in
        // progress as cancelled.
        boolean runningFile = (playlistFile != null && status != LoadStatus.SAVING
                && ((playlistFile.state == Playlist.PlaylistFile.State.LOADING
                || playlistFile.state == Playlist.PlaylistFile.State.SAVING)));
        if( runningFile ) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if( runningExpander ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    // Internal Methods ----------------------------------------------

    private static final String PREFS_FILE_NAME = "com.GalviTia.Chip.Podcast26785.PlaylistManager";

    private static final String ACTION_CANCEL = "com.GalviTia.Chip.Podcast26785.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.GalviTia.Chip.Podcast26785.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.GalviTia.Chip.Podcast26785.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.GalviTia.Chip.Podcast26785.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.GalviTia.Chip.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.GalviTia.Chip.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.GalviTia.Chip.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.GalviTia.Chip.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.GalviTia.Chip.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.GalviTia.Chip.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.GalviTia.Chip.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.GalviTia.Chip.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.GalviTia.Chip.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds, used when a load intent carries no max age.
     */
    private static final long DEFAULT_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

    /**
     * Returns a playlist only when the file loaded, was not cancelled, did not end in ERROR and
     * passed the age check; every other path returns null. The new PlaylistFile is stored in the
     * field before load() runs, so a cancel can reach it during the load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if( playlistFile != null ) {
            try {
                // The time is taken before load(), so time spent reading the file does not count
                // toward its age.
                long loadTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled()
                        && !(playlistFile.state == Playlist.PlaylistFile.State.ERROR)) {
                    // A maxAge of 0 or less disables the age check.
                    long timeDiff = loadTime - playlistFile.timestamp;

                    // The file is older than the maximum age, or its timestamp lies in the future.
                    if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
                        // With the default maxAge of 86,400,000 ms, a timestamp 90,000,000 ms
                        // before loadTime gives a timeDiff of 90,000,000, which is STALE. A
                        // timestamp 1,000 ms after loadTime gives -1,000, which is also STALE.
                        setStatus(LoadStatus.STALE);
                    } else {
                        // The file is recent enough to be used.
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        // Only this path yields a non-null playlist and FRESH.
                        setStatus(LoadStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // This catch comes before the IOException catch because FileNotFoundException is
                // its subclass. The order keeps a missing file reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Updates the field first, then stores the name with commit(), which writes synchronously.
     * getStatus in another component therefore reads the new value once this method returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // Persist the status so it can be queried through getStatus().
        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Writes the playlist to a private app file with the given name, replacing any existing file,
     * then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or any IOException
     * ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(LoadStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null ) {
                    playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.State.SAVED;
                    } catch (IOException ioe) {
                        playlistFile.state = Playlist.PlaylistFile.State.ERROR;
                        // Rethrown after marking ERROR, so the finally block still closes the
                        // stream and the outer catch leads to the error report.
                        throw ioe;
                    } finally {
                        if (out != null) {
                            try {
                                // close() runs even when flush() throws, and an IOException from
                                // either one also reaches the outer catch.
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    setStatus(LoadStatus.SAVED);
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaved);
                }
                // Success returns here and skips the error report below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for invalid arguments and for any IOException from opening, writing, flushing or
        // closing the file.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name. The filename and playlist id are added only when non-null, so
     * receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null ) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId != null ) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Builds a larger playlist from defaultPlaylist's id, title, folder, prefix, extension and
     * locale plus four string-array resources, and blocks until the expander finishes. Returns
     * null when the service is already cancelled or when resources are unavailable.
     */
    private Playlist expandPlaylist(Playlist defaultPlaylist,
                           int filesId, int titlesId, int descriptionsId, int trackTypesResId) {

        Playlist playlist = null;

        // Reports the cancel itself and returns null without reading any resources.
        if( cancelled ) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, defaultPlaylist.playlistId);
        } else {
            Resources res = getResources();
            if( defaultPlaylist != null && res != null ) {
                // Stored in the field before expand() runs, so a cancel intent or onDestroy can
                // stop it partway through.
                playlistExpander = new Playlist.PlaylistExpander(defaultPlaylist.playlistId, defaultPlaylist.title);
                if( playlistExpander != null ) {

                    // Each id must name a string-array resource. The arrays go to expand() in the
                    // order files, titles, descriptions, track types.
                    String[] files = res.getStringArray(filesId);
                    String[] titles = res.getStringArray(titlesId);
                    String[] descriptions = res.getStringArray(descriptionsId);
                    String[] trackTypeArr = res.getStringArray(trackTypesResId);

                    playlistExpander.folder = defaultPlaylist.folder;
                    playlistExpander.prefix = defaultPlaylist.prefix;
                    playlistExpander.extension = defaultPlaylist.extension;
                    playlistExpander.locale = defaultPlaylist.locale;
                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypeArr).build();
                }
            }
        }
        return playlist;
    }
}

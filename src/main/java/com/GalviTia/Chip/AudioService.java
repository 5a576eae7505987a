/*
 * Drives a single PlayerControl through one playlist item at a time. Start intents and bound
 * screens call play, pause, stop, skip and rewind. Each path ends either in playSource, which
 * releases the old player, opens the cache's copy, an asset or the item's address, and prepares a
 * new player, or in halt. Every state change goes through setState, which mirrors it onto the
 * playlist and the cache and then broadcasts it, so screens follow the service only through
 * broadcasts limited to this package. The position of a track is saved through onSourceChanged
 * before the track is left, and the protected hooks let subclasses add to each request.
 */
package com.GalviTia.Chip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Plays the playlist a screen hands over with setPlaylist, one item at a time, through a
 * PlayerControl, and tells the screens what it does through broadcasts. It is started with the
 * PLAY, PAUSE, STOP, SKIP (next track), REWIND (previous track), URL, PAUSE_IF_PLAYING and
 * PLAY_IF_PAUSED actions; START only binds. While a track is loaded it runs in the foreground with
 * a notification naming it. Subclasses (SoundboardService) bring their own action names and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playSource until onPrepared and is never written to the cache.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefix of the start actions. The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions always use
     * it, while the other actions go through the overridable get...Action methods.
     */
    private static final String ACTION = "com.GalviTia.Chip.audio.action.";
    /**
     * Prefix of every extra read from requests and put into broadcasts.
     */
    private static final String EXTRA = "com.GalviTia.Chip.extra.";
    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground needs a non-zero id, and reusing one id means each updateNotification
     * replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    PlaybackState playbackState = PlaybackState.Stopped;
    /** Index in the playlist of the loaded item; -1 for none or for an item loaded by URL. */
    int currentTrackIndex = -1;
    /** Set by the screen that plays through the service; sent back in STATE_CHANGED. */
    int playerType;
    /**
     * Null while no track is loaded, so the getters report -1 and false.
     */
    PlayerControl player;
    /**
     * Lets requestFocus ask the focus manager only while focus is not held.
     */
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusManager;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * streaming and localFile are set per item in playSource and cleared by halt; recordStatus
     * reads streaming to tell STREAMING from PLAYING.
     */
    private boolean streaming;
    private boolean localFile;
    /**
     * Null until the cache service connects and after unbinding; every item then plays from its
     * own address.
     */
    private AudioCacheStore cacheStore;
    /**
     * Holds bindService's result, so setUseCache and onDestroy unbind only a binding that
     * succeeded.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder is ignored and leaves the cache unused.
            if (binder instanceof ServiceBinder)
                cacheStore = (AudioCacheStore) ((ServiceBinder<?>) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { cacheStore = null; }
    };

    public String getPlayAction() { return ACTION + "PLAY"; }

    public String getPauseAction() { return ACTION + "PAUSE"; }

    public String getStopAction() { return ACTION + "STOP"; }

    public String getSkipAction() { return ACTION + "SKIP"; }

    public String getRewindAction() { return ACTION + "REWIND"; }

    /**
     * Next and previous delegate, so a subclass that overrides the skip or rewind name changes
     * these too.
     */
    public String getNextAction() { return getSkipAction(); }

    public String getPrevAction() { return getRewindAction(); }

    /** What the service plays, for the player's audio attributes: 0 episodes or music, 1 sound clips. */
    int mediaType() { return 0; }

    /**
     * Where items are read from: 0 by each item's address, a remote one from the cache when the
     * cache holds it; 2 packaged clips, for which the cache is never asked.
     */
    int sourceType() { return 0; }

    public PlaybackState getState() { return playbackState; }

    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    public boolean isPaused() { return playbackState == PlaybackState.Paused; }

    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    public boolean isPrepared() { return player != null && player.isPrepared(); }

    /** The loaded item plays from its remote address. */
    public boolean isStreaming() { return streaming; }

    /** The loaded item plays from a file: a local one or the cache's copy. */
    public boolean isPlayingLocalFile() { return localFile; }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() { return player != null ? player.getCurrentPosition() : -1; }

    public int getDuration() { return player != null ? player.getDuration() : -1; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public int getPlayerType() { return playerType; }

    /** The loaded (or last loaded) item; AudioItem.empty() when there was none. */
    public AudioItem getCurrentItem() { return currentItem != null ? currentItem : AudioItem.empty(); }

    /**
     * Without a playlist this reports SEQUENTIAL.
     */
    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * currentItem outlives a stop, so the stopped state is checked as well.
     */
    public boolean hasNowPlaying() { return currentItem != null && !isStopped(); }

    public String getNowPlayingText() { return getCurrentTitle(); }

    /** With the cache in use, an item the cache holds plays from its file. */
    public void setUseCache(boolean useCache) {
        if (useCache && !cacheBound) {
            // A failed bind leaves cacheBound false, so a later call tries again.
            cacheBound = bindService(new Intent("com.GalviTia.Chip.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        } else if (!useCache && cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // A deliberate unbind never triggers onServiceDisconnected, so the store is dropped
            // here by hand.
            cacheStore = null;
        }
    }

    /**
     * A screen marks the service active when playback is about to start (perhaps only after a
     * download): an active service keeps itself started, so it outlives the screen's binding. Once
     * playback stops it is made inactive and ends when no screen is bound any more.
     */
    public void setActive(boolean active) {
        // The intent has no action, so onStartCommand only keeps the service started; stopSelf
        // ends the started state, and the service then lives only while a screen is bound.
        if (active)
            startService(new Intent(this, getClass()));
        else
            stopSelf();
    }

    /** Moves the loaded track; a track that cannot seek (a live stream) stays where it is. */
    public void seekTo(int ms) {
        if (player != null && player.supports(PlayerControl.Action.SEEK_TO))
            player.seekTo(ms);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request can ask for focus.
        focusManager = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both returns give START_NOT_STICKY, so a killed service is not recreated to replay
        // requests.
        if (intent == null)
            return START_NOT_STICKY;
        String action = intent.getAction();
        // START (and an intent without action, from setActive) only keeps the service; unknown
        // actions are ignored.
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getSkipAction().equals(action))
            skip();
        else if (getRewindAction().equals(action))
            rewind();
        else if ((ACTION + "URL").equals(action))
            loadUrl(intent);
        else if ((ACTION + "PAUSE_IF_PLAYING").equals(action))
            pauseIfPlaying();
        else if ((ACTION + "PLAY_IF_PAUSED").equals(action))
            playIfPaused(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player, the cache binding and the focus, whatever state the service is in.
        releasePlayer();
        if (cacheBound)
            unbindService(cacheConnection);
        if (focusManager != null)
            focusManager.abandonFocus();
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (default: the playlist's current item) from SEEK_TO ms when given. The item
     * already loaded is only moved to SEEK_TO, and resumed when paused.
     */
    void play(Intent intent) {
        // Runs first, while currentItem still names the loaded track, so that track's position is
        // saved before anything changes.
        onPlayRequested();
        // A request without PLAYER_TYPE keeps the last screen's value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        // Without a playlist the index is -1 and no item is looked up.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;
        // Example: paused at 40000 ms on track 3, a PLAY for track 3 with SEEK_TO 10000 seeks to
        // 10000 and resumes without reloading. A different track, or a stopped service, reloads
        // through playItem.
        if (!isStopped() && index == currentTrackIndex && item.isSameTrack(currentItem)) {
            if (seekTo >= 0)
                seekTo(seekTo);
            if (isPaused()) {
                // Focus is asked for again, since pause(true) gave it up.
                requestFocus();
                player.start();
                // the same steps as once a track is prepared
                onPrepared(player.mediaPlayer);
            }
            return;
        }
        playItem(index, seekTo);
    }

    /**
     * Pauses a playing track and records where; a track still preparing has nothing to pause, so
     * its preparation is given up. releaseFocus gives up the audio focus too.
     */
    void pause(boolean releaseFocus) {
        if (isPlaying()) {
            player.pause();
            // The position is saved and broadcast before STATE_CHANGED Paused, so screens learn
            // where the track stopped first.
            onSourceChanged(currentItem.uri, player.getCurrentPosition());
            setState(PlaybackState.Paused);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        } else if (playbackState == PlaybackState.Preparing) {
            // halt also drops the notification and the started state.
            halt();
        }
        // onFocusLost passes false, because the focus is already gone and focusState is already
        // cleared.
        if (releaseFocus && focusManager != null) {
            focusManager.abandonFocus();
            focusState = FocusState.NoFocus;
        }
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused())
            play(intent);
    }

    void stop() {
        // The position is saved before halt releases the player, after which it can no longer be
        // read.
        onStopRequested();
        halt();
    }

    /** Next track, as Playlist.next(MANUAL) finds it; nothing at the end without repeat. */
    void skip() {
        if (playlist == null)
            return;
        onSkipRequested();
        // next moves the playlist's current index, which playItem then reads; a manual skip starts
        // at 0 rather than at a saved position.
        if (playlist.next(Playlist.Advance.MANUAL))
            playItem(playlist.getCurrentIndex(), 0);
    }

    /** Previous track; on the first one (without repeat all) the track restarts. */
    void rewind() {
        if (playlist == null)
            return;
        onSkipRequested();
        // previous also moves the current index before playItem reads it.
        if (playlist.previous())
            playItem(playlist.getCurrentIndex(), 0);
        else
            seekTo(0);
    }

    /** Plays the address in the intent's data on its own, outside the playlist. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null)
            return;
        // Subclasses see the address before the player does.
        onUrlResolved(url);
        // Saves the old item's position while currentItem still names it.
        onPlayRequested();
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = url;
        // -1 makes onCompletion halt instead of advancing the playlist.
        currentTrackIndex = -1;
        playSource(builder.build(), 0);
    }

    /** Called once a URL request's address is known, before it plays. */
    protected void onUrlResolved(String url) { }

    /** Records the position a track was left at: the screens get POSITION_CHANGED, the cache keeps it. */
    protected void onSourceChanged(String uri, final long position) {
        // Without the cache only the broadcast is sent; the position travels as int ms.
        if (cacheStore != null)
            cacheStore.setProgress(uri, (int) position);
        Intent i = broadcast("POSITION_CHANGED");
        i.putExtra(EXTRA + "FILE", uri);
        i.putExtra(EXTRA + "SEEK_POSITION", (int) position);
        sendBroadcast(i);
    }

    /** Before a play request is carried out: the loaded track's position is recorded. */
    protected void onPlayRequested() { keepPosition(); }

    /** A finished track starts from the beginning next time. */
    protected void onPlaybackFinished() { onSourceChanged(currentItem.uri, 0); }

    protected void onStopRequested() { keepPosition(); }

    protected void onSkipRequested() { keepPosition(); }

    private void keepPosition() {
        // A player exists only after playSource has set currentItem, so currentItem is always set
        // when this branch runs.
        if (isPrepared())
            onSourceChanged(currentItem.uri, player.getCurrentPosition());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached once preparation ends and from play when a paused track resumes; both paths show
        // the playing text and announce the title.
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaying();
    }

    /** At the end of a track the playlist's repeat mode picks the next one, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackFinished();
        // An item loaded by URL never advances. Otherwise a true result from next(AUTOMATIC)
        // starts that track at 0, and a false one stops.
        if (currentTrackIndex != -1 && playlist != null && playlist.next(Playlist.Advance.AUTOMATIC))
            playItem(playlist.getCurrentIndex(), 0);
        else
            halt();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    void requestFocus() {
        // A refused request leaves NoFocus, so the next call asks again.
        if (focusState != FocusState.Focused && focusManager != null && focusManager.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    /** Called by the focus manager when another app takes the audio focus. */
    void onFocusLost() {
        // Cleared first, so a later play asks for focus again.
        focusState = FocusState.NoFocus;
        pause(false);
    }

    /** Sets the state, on the playlist too, and broadcasts STATE_CHANGED. */
    void setState(PlaybackState state) {
        playbackState = state;
        // The playlist and the cache are updated before the broadcast, so a screen reacting to it
        // reads the new state from them.
        if (playlist != null)
            playlist.state = state;
        recordStatus(state);
        Intent i = broadcast("STATE_CHANGED");
        i.putExtra(EXTRA + "STATE", state.name());
        i.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Carries AudioItem.empty() when no item was ever loaded.
        i.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(i);
    }

    /**
     * The cache keeps the loaded item's play state, which the screens read: STREAMING while it
     * plays the remote address, PLAYING while it plays a file, PAUSED, STOPPED.
     */
    private void recordStatus(PlaybackState state) {
        // Preparing is not written, so the cache keeps the previous state until play starts or
        // fails.
        if (cacheStore == null || currentItem == null || state == PlaybackState.Preparing)
            return;
        // Example: Playing with streaming true is stored as STREAMING, and Playing from the
        // cache's file is stored as PLAYING.
        cacheStore.setStatus(currentItem.uri, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                : state == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    }

    /** The title of the loaded item, its address when untitled, or the no-track text. */
    String getCurrentTitle() {
        if (currentItem == null)
            return getString(R.string.no_track);
        // A null or empty title falls back to the address.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Tells the screens that the now-playing text (getNowPlayingText) names a new track. */
    void notifyPlaying() { sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")); }

    /** Shows the text in the service's foreground notification; a tap opens the app. */
    void updateNotification(String text) {
        Notification.Builder builder;
        // From Android O on, a notification needs a channel; creating an existing channel again
        // changes nothing, so this runs on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        // Re-posted under the same id on each state text, so the service stays in the foreground
        // while a track is loaded.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void playItem(int index, int startAt) {
        AudioItem item = playlist.getItem(index);
        // The playlist's current index follows the played item, so skip and rewind step from it.
        playlist.setCurrentIndex(index);
        // Example: replaying index 2 while currentTrackIndex is 2 sends no TRACK_CHANGED, and
        // moving to 3 sends it with 3.
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            Intent i = broadcast("TRACK_CHANGED");
            i.putExtra(EXTRA + "TRACK_INDEX", index);
            sendBroadcast(i);
        }
        playSource(item, startAt);
    }

    /** Loads the item into a new player: the cache's file, an asset, a local file or a stream. */
    private void playSource(AudioItem item, int startAt) {
        // The previous player is released before a new one exists, so only one is ever held.
        releasePlayer();
        // the item left behind is no longer played
        if (!isStopped())
            recordStatus(PlaybackState.Stopped);
        currentItem = item;
        streaming = false;
        localFile = false;
        requestFocus();
        player = new PlayerControl(this);
        // currentItem is already the new item, so this STATE_CHANGED carries it.
        setState(PlaybackState.Preparing);
        try {
            // The cache's copy is tried first; localFile marks it, and streaming stays false.
            if (sourceType() != 2 && cacheStore != null && cacheStore.isCached(item.uri)) {
                localFile = true;
                player.open(cacheStore.getPath(item.uri));
            } else if (item.isAsset()) {
                String folder = playlist != null ? playlist.assetFolder : null;
                // Example: asset folder "clips" and uri "bell.mp3" open "clips/bell.mp3"; an empty
                // or missing folder opens the uri as it is.
                player.open(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
            } else {
                localFile = item.isLocalFile();
                streaming = item.isRemote();
                player.open(item.uri);
            }
            // startAt is 0 from skip, rewind and completion, and from play it is SEEK_TO or -1.
            player.prepare(startAt);
        } catch (Exception e) {
            // setDataSource throws IOException and runtime exceptions for a source it cannot open
            fail();
        }
    }

    /** Stopped, with ERROR and a message for the screens after the Stopped state. */
    private void fail() {
        // halt runs first, so screens get STATE_CHANGED Stopped before ERROR; currentItem is kept,
        // so the message names the failed item.
        halt();
        Intent i = broadcast("ERROR");
        i.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, getCurrentTitle()));
        sendBroadcast(i);
    }

    private void halt() {
        // currentItem is left in place, so getCurrentItem and the error text still name the last
        // item.
        releasePlayer();
        streaming = false;
        localFile = false;
        setState(PlaybackState.Stopped);
        // Removes the notification along with the foreground status.
        stopForeground(true);
        if (focusManager != null)
            focusManager.abandonFocus();
        focusState = FocusState.NoFocus;
        setActive(false);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Intent broadcast(String name) {
        Intent i = new Intent("com.GalviTia.Chip.broadcast." + name);
        // Receivers' intent filters must list CATEGORY_DEFAULT to match, and setPackage keeps
        // delivery inside this app.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setPackage(getPackageName());
        return i;
    }
}

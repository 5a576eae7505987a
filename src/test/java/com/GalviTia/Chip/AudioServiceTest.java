/*
 * Drives the playback services through their start intents under Robolectric with virtual time.
 * setUp registers each URI with the shadow player and builds a three-item playlist. send creates
 * one service on the first command and reuses it afterwards. idle moves the main looper's clock so
 * that preparation, playback position and track end happen on cue. Tests then check the recorded
 * broadcasts, the foreground notification and the service's getters and fields.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService and SoundboardService driven with the intents the screens send; the platform's
 * shadow MediaPlayer plays each registered source (60 s long, prepared in 100 ms).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioServiceTest {

    private static final String ACTION = "com.GalviTia.Chip.audio.action.";
    private static final String EXTRA = "com.GalviTia.Chip.extra.";
    /**
     * These hosts are never contacted. The shadow player plays any source registered through
     * media, and an unregistered source fails.
     */
    private static final String[] URIS = {"http://127.0.0.1/ep1.mp3", "http://127.0.0.1/ep2.mp3", "http://127.0.0.1/ep3.mp3"};

    private Application app;
    private Playlist playlist;
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /**
     * Each command gets the next start id, beginning at 1.
     */
    private int startId = 1;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String uri : URIS)
            media(uri, 60000);
        // One item per URI, titled Ep 1 to Ep 3, all AUDIO; the service plays from this list.
        playlist = new Playlist.PlaylistExpander("Podcast26785/list", "Podcast")
                .expand(URIS, new String[] {"Ep 1", "Ep 2", "Ep 3"}, new String[] {"", "", ""},
                        new String[] {"AUDIO", "AUDIO", "AUDIO"})
                .build();
    }

    private static ShadowMediaPlayer.MediaInfo media(String source, int durationMs) {
        // Duration and preparation delay are in ms. The info is returned so a test can schedule an
        // error on it.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
        // Keyed by the data source built from the string, so it must match what the player is
        // given, whether a URI or a file path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        return info;
    }

    private static Intent intent(String action, int index) {
        Intent i = new Intent(action);
        // A negative index gives a bare action, used for PAUSE, STOP, START and the soundboard
        // commands that name no track.
        if (index >= 0) {
            i.putExtra(EXTRA + "TRACK_INDEX", index);
            i.putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        return i;
    }

    /** The first command creates the service, hands it the playlist and starts it. */
    private void send(Class<? extends AudioService> type, Intent intent) {
        // The playlist and player type are set after create but before the first start command, so
        // even that command sees them. The type argument only counts on this first call.
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            service = controller.get();
            service.setPlaylist(playlist);
            service.playerType = 2;
        }
        controller.withIntent(intent).startCommand(0, startId++);
    }

    private void send(Intent intent) { send(AudioService.class, intent); }

    /**
     * Advances the main looper's clock by ms and runs what falls due; idle(0) runs only what is
     * already due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        // Covers all broadcasts sent since the test began, matched on the full action.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (("com.GalviTia.Chip.broadcast." + name).equals(i.getAction()))
                found.add(i);
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts("STATE_CHANGED"))
            states.add(i.getStringExtra(EXTRA + "STATE"));
        return states;
    }

    private String notificationText() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Returns null without a foreground notification; a missing text reads as "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void playPreparesThenPlaysFromSeekToWithNotification() {
        Intent play = intent(ACTION + "PLAY", 1);
        play.putExtra(EXTRA + "SEEK_TO", 5000);
        send(play);
        // Preparation takes 100 ms, so straight after the command the service is still preparing.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        idle(100);

        // Two state broadcasts: Preparing, then Playing once prepared.
        assertEquals(List.of("Preparing", "Playing"), states());
        Intent playing = broadcasts("STATE_CHANGED").get(1);
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(URIS[1], ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals("Ep 2 (Playing)", notificationText());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Ep 2", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(60000, service.getDuration());
        idle(1000);
        // Playback started at SEEK_TO 5000, so 1000 ms of play gives 6000.
        assertEquals(6000, service.getCurrentPosition());
    }

    @Test
    public void pauseBroadcastsPositionAndPlayResumesThereStopRemovesNotification() {
        send(intent(ACTION + "PLAY", 0));
        // 100 ms to prepare, then 3000 ms of play, so the pause lands at position 3000.
        idle(100 + 3000);
        send(intent(ACTION + "PAUSE", -1));
        assertTrue(service.isPaused());
        Intent position = broadcasts("POSITION_CHANGED").get(0);
        assertEquals(URIS[0], position.getStringExtra(EXTRA + "FILE"));
        assertEquals(3000, position.getIntExtra(EXTRA + "SEEK_POSITION", -1));
        // The third state, after Preparing and Playing.
        assertEquals("Paused", states().get(2));
        idle(5000);
        assertEquals(3000, service.getCurrentPosition());

        // Resuming needs no preparation: the service plays at once, and 1000 ms later stands at
        // 4000.
        send(intent(ACTION + "PLAY", 0));
        assertTrue(service.isPlaying());
        idle(1000);
        assertEquals(4000, service.getCurrentPosition());

        send(intent(ACTION + "STOP", -1));
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void pauseWhilePreparingGivesUpThePreparation() {
        send(intent(ACTION + "PLAY", 0));
        // A pause within the 100 ms preparation stops the service instead, and no Playing follows
        // even after 1000 ms.
        send(intent(ACTION + "PAUSE", -1));
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals(List.of("Preparing", "Stopped"), states());
    }

    @Test
    public void startOnlyBinds() {
        // START alone binds and plays nothing, so no state broadcast is sent.
        send(intent(ACTION + "START", -1));
        assertTrue(controller.get().onBind(intent(ACTION + "START", -1)) instanceof ServiceBinder);
        assertTrue(service.isStopped());
        assertTrue(states().isEmpty());
    }

    @Test
    public void seekToMovesThePlayerAndRewindGoesToZero() {
        send(intent(ACTION + "PLAY", 0));
        idle(100);
        // idle(0) lets the seek the player posted complete before the position is read.
        service.seekTo(20000);
        idle(0);
        assertEquals(20000, service.getCurrentPosition());
        idle(1000);
        service.seekTo(0);   // the list's and the episode's Rewind
        idle(0);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveAndBroadcastTrackChanged() {
        send(intent(ACTION + "PLAY", 0));
        idle(100);
        // The next and previous actions are read from the service rather than spelled out here.
        send(new Intent(service.getNextAction()));
        idle(100);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(new Intent(service.getPrevAction()));
        idle(100);
        assertEquals(URIS[0], service.getCurrentItem().uri);
        List<Intent> changes = broadcasts("TRACK_CHANGED");
        // Three changes: the first play, next to 1, then previous to 0. The service and the
        // playlist agree on the index.
        assertEquals(3, changes.size());
        assertEquals(1, changes.get(1).getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(0, changes.get(2).getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        send(intent(ACTION + "PLAY", 2));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 is the last. With ALL_TRACKS its end wraps to track 0, which needs another 100
        // ms to prepare before it plays.
        idle(100 + 60000);
        assertEquals(0, service.currentTrackIndex);
        idle(100);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(60000 + 100);
        // ONE_TRACK replays track 0 from the start, so just after its end the position is under
        // 1000 ms.
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);

        send(intent(ACTION + "PLAY", 2));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(100 + 60000);
        // With OFF, the end of the last track stops playback, and the index stays at 2.
        assertTrue(service.isStopped());
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void withTheCacheACachedItemPlaysFromItsFileOthersStream() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Bind intents for this component receive the cache's binder, so the audio service talks
        // to this cache instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        String path = app.getCacheDir() + "/ep1.mp3";
        cache.setPath(URIS[0], path);
        cache.setAvailable(URIS[0], true);
        // The file path must be registered too, since a cached item is played from its path.
        media(path, 60000);

        // START first binds the service to the cache; idle(0) lets the connection arrive before
        // caching is turned on.
        send(intent(ACTION + "START", -1));
        service.setUseCache(true);
        idle(0);
        send(intent(ACTION + "PLAY", 0));
        idle(100 + 2000);
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(path), shadowOf(service.player.mediaPlayer).getDataSource());
        // The cache marks the item as playing from its file.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(URIS[0]));

        // Item 1 has no cached file, so it streams.
        send(intent(ACTION + "PLAY", 1));
        idle(100);
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingLocalFile());
        // the cache keeps where the first one was left, and the play state of each
        assertEquals(2000, cache.getProgress(URIS[0]));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(URIS[0]));
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(URIS[1]));
        send(intent(ACTION + "PAUSE", -1));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(URIS[1]));
    }

    @Test
    public void playerErrorBroadcastsErrorAndStopped() {
        // The error is scheduled 500 ms into playback; 100 ms to prepare plus 600 ms passes it.
        media(URIS[1], 60000).scheduleErrorAtOffset(500, 1, -1004);
        send(intent(ACTION + "PLAY", 1));
        idle(100 + 600);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
        // The message is the item's title after "Error: ".
        assertEquals("Error: Ep 2", broadcasts("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void unknownSourceBroadcastsError() {
        AudioItem.Builder missing = new AudioItem.Builder();
        missing.uri = "http://127.0.0.1/missing.mp3";
        // This item's URI has no registered media. The failure comes during the PLAY command
        // itself, so no idle is needed.
        playlist.items.set(0, missing.build());
        send(intent(ACTION + "PLAY", 0));
        assertTrue(service.isStopped());
        assertEquals(1, broadcasts("ERROR").size());
    }

    @Test
    public void losingAudioFocusPauses() {
        send(intent(ACTION + "PLAY", 0));
        idle(100);
        assertEquals(FocusState.Focused, service.focusState);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the last focus request directly, as the platform would on a
        // transient loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        assertEquals(FocusState.NoFocus, service.focusState);
    }

    @Test
    public void soundboardActionsDoWhatTheySay() {
        String sb = "com.GalviTia.Chip.soundboard.action.";
        send(SoundboardService.class, intent(sb + "PLAY", 0));
        idle(100 + 2000);
        assertTrue(service.isPlaying());
        assertEquals("Ep 1 (Playing)", notificationText());
        send(SoundboardService.class, intent(sb + "PLAY", 0));   // again while playing: from 0
        idle(10);
        assertTrue(service.getCurrentPosition() < 100);
        assertTrue(service.isPlaying());

        send(SoundboardService.class, intent(sb + "PAUSE", -1));
        assertTrue(service.isPaused());
        assertTrue(broadcasts("POSITION_CHANGED").isEmpty());   // clips keep no position
        // PAUSE_IF_PLAYING on a paused clip changes nothing; PLAY_IF_PAUSED resumes it.
        send(SoundboardService.class, intent(sb + "PAUSE_IF_PLAYING", -1));
        assertTrue(service.isPaused());
        send(SoundboardService.class, intent(sb + "PLAY_IF_PAUSED", -1));
        assertTrue(service.isPlaying());
        send(SoundboardService.class, intent(sb + "PAUSE_IF_PLAYING", -1));
        assertTrue(service.isPaused());

        // SKIP moves to the next track and REWIND back to the previous one, each prepared in 100
        // ms.
        send(SoundboardService.class, intent(sb + "SKIP", -1));
        idle(100);
        assertEquals(1, service.currentTrackIndex);
        send(SoundboardService.class, intent(sb + "REWIND", -1));
        idle(100);
        assertEquals(0, service.currentTrackIndex);

        media("http://127.0.0.1/clip.mp3", 3000);
        // URL plays the URI in the intent's data, a clip outside the playlist, once that clip is
        // registered.
        send(SoundboardService.class, new Intent(sb + "URL", Uri.parse("http://127.0.0.1/clip.mp3")));
        idle(100);
        assertEquals("http://127.0.0.1/clip.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(SoundboardService.class, intent(sb + "STOP", -1));
        assertTrue(service.isStopped());
        // STOP also releases the player, leaving the field null.
        assertNull(service.player);
    }
}

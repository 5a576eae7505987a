/*
 * An audio service for soundboard clips that plugs into AudioService through five action strings
 * and a set of empty hooks. onStartCommand maps each incoming intent action to a playback call. A
 * repeated play while sound is playing first rewinds to the start. onPrepared marks playback as
 * playing and updates the notification.
 */
package com.GalviTia.Chip;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String getPlayAction() { return "com.GalviTia.Chip.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.GalviTia.Chip.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.GalviTia.Chip.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.GalviTia.Chip.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.GalviTia.Chip.soundboard.action.REWIND"; }

    @Override
    protected final void onSourceChanged(String uri, final long position) { }

    @Override
    final int mediaType() { return 1; }

    @Override
    final int sourceType() { return 2; }

    /**
     * Seeks only when the player supports seeking; super.play then carries on with the same
     * intent.
     */
    @Override
    final void play(Intent intent) {
        // restart from the beginning when already playing
        if (playbackState == PlaybackState.Playing && player != null && player.supports(PlayerControl.Action.SEEK_TO))
            player.seekTo(0);
        super.play(intent);
    }

    @Override
    protected final void onPlayRequested() { }

    @Override
    protected final void onPlaybackFinished() { }

    @Override
    protected final void onStopRequested() { }

    @Override
    protected final void onSkipRequested() { }

    @Override
    protected final void onUrlResolved(String url) { }

    /**
     * Each bind returns a new binder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * A null intent and unknown actions do nothing. The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED
     * actions are handled here, though no getter returns them. START_NOT_STICKY on every path
     * means the system does not recreate the service after killing it unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return Service.START_NOT_STICKY;
        String action = intent.getAction();
        if ("com.GalviTia.Chip.soundboard.action.PLAY".equals(action))
            play(intent);
        else if ("com.GalviTia.Chip.soundboard.action.PAUSE".equals(action))
            pause(true);
        else if ("com.GalviTia.Chip.soundboard.action.SKIP".equals(action))
            skip();
        else if ("com.GalviTia.Chip.soundboard.action.STOP".equals(action))
            stop();
        else if ("com.GalviTia.Chip.soundboard.action.REWIND".equals(action))
            rewind();
        else if ("com.GalviTia.Chip.soundboard.action.URL".equals(action))
            loadUrl(intent);
        else if ("com.GalviTia.Chip.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if ("com.GalviTia.Chip.soundboard.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // The title is followed by the localized playing label in parentheses.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaying();
    }

    @Override
    final void requestFocus() {
        // Focus is requested only when it is not already held and a manager exists. The state
        // becomes Focused only if the request succeeds, so a refused request is tried again on the
        // next call.
        if (focusState != FocusState.Focused && focusManager != null && focusManager.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }
}

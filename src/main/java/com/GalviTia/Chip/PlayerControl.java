/*
 * Wraps one MediaPlayer for a single track on behalf of an AudioService. The constructor sets the
 * audio attributes, a partial wake lock and the listeners. Calls then go in order: open sets the
 * source, prepare starts asynchronous preparation, and onPrepared seeks, starts and tells the
 * service. The prepared flag decides whether position, duration and seeking are available, and
 * release clears it so that later queries return -1.
 */
package com.GalviTia.Chip;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * One MediaPlayer for one track. It opens the source, prepares it without blocking, and once
 * prepared starts it (at the asked position when the track can seek) and hands on to the service's
 * onPrepared. Completion and errors go straight to the service.
 */
class PlayerControl implements MediaPlayer.OnPreparedListener {

    /** Player actions whose support depends on the loaded source. */
    enum Action { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    /**
     * Set only by onPrepared and cleared by release; while it is false, position and duration read
     * -1 and seeking is unsupported.
     */
    private boolean prepared;
    /**
     * Kept from prepare until onPrepared runs, because preparation finishes later on the player's
     * callback.
     */
    private int startAt;

    PlayerControl(AudioService service) {
        this.service = service;
        // mediaType 1 is sound clips; anything else is episodes or music.
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(service.mediaType() == 1 ? AudioAttributes.CONTENT_TYPE_SONIFICATION : AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Holds a partial wake lock while playing, so the CPU keeps decoding with the screen off.
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /** A file path or a stream address. */
    void open(String source) throws IOException { mediaPlayer.setDataSource(source); }

    void open(AssetFileDescriptor fd) throws IOException {
        try {
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The descriptor is closed even when setDataSource throws, so a bad source never leaks
            // it.
            fd.close();
        }
    }

    /** Playback starts startAt ms in; 0 or less starts at the beginning. */
    void prepare(int startAt) {
        this.startAt = startAt;
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start, so with startAt 90000 on a seekable track playback begins
        // 90 s in. When there is no duration to seek in, the stream starts where it is.
        if (startAt > 0 && supports(Action.SEEK_TO))
            mp.seekTo(startAt);
        mp.start();
        // The service hears of preparation only after playback has already started.
        service.onPrepared(mp);
    }

    boolean isPrepared() { return prepared; }

    /** A live stream reports no duration, so there is nothing to seek in. */
    boolean supports(Action action) { return action == Action.SEEK_TO && prepared && mediaPlayer.getDuration() > 0; }

    void seekTo(int ms) { mediaPlayer.seekTo(ms); }

    void start() { mediaPlayer.start(); }

    void pause() { mediaPlayer.pause(); }

    /** -1 until prepared. */
    int getCurrentPosition() { return prepared ? mediaPlayer.getCurrentPosition() : -1; }

    int getDuration() { return prepared ? mediaPlayer.getDuration() : -1; }

    void release() {
        // Cleared before the player is released, so the getters stop calling into the released
        // player.
        prepared = false;
        mediaPlayer.release();
    }
}

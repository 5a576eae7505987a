/*
 * Wraps the AudioManager focus calls for AudioService, which hears back through focusState and
 * onFocusLost; this helper is the listener registered with each request.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the audio service's focus on the platform AudioManager. Any loss of focus pauses the
 * service; focus gained back is only recorded, playback stays paused.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** True when the platform grants lasting focus on the given stream. */
    boolean requestFocus(int stream) {
        // AUDIOFOCUS_REQUEST_FAILED, or any other result, gives false.
        return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() { audioManager.abandonAudioFocus(this); }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every loss (lasting, transient, or one that would allow ducking) is negative.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            service.focusState = FocusState.Focused;
        else if (focusChange < 0)
            service.onFocusLost();
    }
}

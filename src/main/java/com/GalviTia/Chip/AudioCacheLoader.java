/*
 * Each request is handled in turn on the IntentService worker thread: the named private file is
 * parsed with AudioCacheMap.read and the outcome is broadcast back to this app only.
 */
package com.GalviTia.Chip;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app's private file FILENAME on a worker thread and broadcasts LOADED with
 * it as AUDIO_CACHE; a file not written yet loads as an empty cache. An unreadable file gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
        final Intent broadcast = new Intent("com.GalviTia.Chip.AudioCacheLoader.broadcast.LOADED");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            broadcast.putExtra("com.GalviTia.Chip.extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            broadcast.putExtra("com.GalviTia.Chip.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            e.printStackTrace();
            // Only the action changes, so an ERROR broadcast carries no AUDIO_CACHE extra.
            broadcast.setAction("com.GalviTia.Chip.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.setPackage(getPackageName());
        // With this category added, a receiver's filter must list the default category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Chip.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}

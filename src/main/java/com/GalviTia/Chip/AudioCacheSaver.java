/*
 * Each save request runs on the IntentService worker thread; the result name picks the broadcast
 * action, and the filename is echoed so receivers can tell saves apart.
 */
package com.GalviTia.Chip;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME on a worker thread, then
 * broadcasts SAVED, or ERROR when there is nothing to save or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.GalviTia.Chip.extra.AUDIO_CACHE");
        // Stays ERROR unless cache.write returns; a missing filename or map skips the file
        // entirely.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // E.g. result SAVED gives the action com.GalviTia.Chip.AudioCacheSaver.broadcast.SAVED.
        final Intent broadcast = new Intent("com.GalviTia.Chip.AudioCacheSaver.broadcast." + result);
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Chip.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}

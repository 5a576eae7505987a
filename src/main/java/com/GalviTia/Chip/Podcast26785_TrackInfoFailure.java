/*
 * Takes down the waiting dialog and shows a long toast saying the track info could not be fetched;
 * no info dialog opens.
 */
package com.GalviTia.Chip;

import android.widget.Toast;

final class Podcast26785_TrackInfoFailure implements Runnable {
    final Podcast26785 activity;

    Podcast26785_TrackInfoFailure(Podcast26785 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Podcast26785.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Hands a loaded Track, together with its AudioItem, to the activity's showTrackInfo. On a load
 * error it only records the returned html for two statuses, and shows nothing to the user.
 */
package com.GalviTia.Chip;

final class Podcast26785_TrackLoadCallback implements TrackLoader.TrackCallback {
    final AudioItem item;
    final Podcast26785 activity;

    Podcast26785_TrackLoadCallback(Podcast26785 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(Track result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLoadError(String html, int status) {

        // Only statuses -3 and -1 keep the returned html in lastBad7Html; other statuses are
        // ignored.
        switch (status) {
            case -3:
            case -1:
                this.activity.lastBad7Html = html;
                return;
        }

    }
}

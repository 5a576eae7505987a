/*
 * Receives the TrackInfo looked up for a podcast item and fills the Podcast26785 activity's
 * track-info fields from both the item and the info. It then runs the same prepare, refresh and
 * show sequence as the item-only fallback.
 */
package com.GalviTia.Chip;

final class Podcast26785_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast26785 activity;

    Podcast26785_TrackInfoCallback(Podcast26785 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Podcast26785.DIALOG_GETTING_TRACK_INFO);

        this.activity.dismissTrackInfoLoading();

        // The title always comes from the item, never from the looked-up info.
        this.activity.trackInfoTitle = this.item.title;

        // A null info gives empty strings, so the track-info fields are never null.
        if (info != null) {
            // Only artist, album and year are taken from the info; everything else comes from the
            // item or is emptied.
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The shoutcast field is always cleared for podcast items.
        this.activity.trackInfoShoutcast = "";
        // The description comes from the item whether or not info was found.
        this.activity.trackInfoDescription = this.item.description;

        // Fields must be set before prepareTrackInfo and the view refresh read them.
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoView();
        this.activity.showDialog(Podcast26785.DIALOG_TRACK_INFO);
    }
}

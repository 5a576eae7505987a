/*
 * Runs on the Podcast26785 activity to show a track-info dialog built only from an AudioItem. It
 * takes down the waiting dialog and the loading indicator, fills the activity's track-info fields,
 * then prepares and refreshes the info view and shows the info dialog.
 */
package com.GalviTia.Chip;

final class Podcast26785_ItemInfoFallback implements Runnable {
    final AudioItem item;
    final Podcast26785 activity;

    Podcast26785_ItemInfoFallback(Podcast26785 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback with no track info: only title and description come from the item, and the other
     * fields are emptied.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Podcast26785.DIALOG_GETTING_TRACK_INFO);
        this.activity.dismissTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Fields are filled before prepareTrackInfo, the view refresh and the dialog read them.
        this.activity.prepareTrackInfo();
        // The flag is set before the refresh, in the same order the track-info callback uses.
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoView();
        this.activity.showDialog(Podcast26785.DIALOG_TRACK_INFO);
    }
}

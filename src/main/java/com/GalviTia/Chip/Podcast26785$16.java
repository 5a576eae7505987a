package com.GalviTia.Chip;

final class Podcast26785$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final Podcast26785 this$0;

    Podcast26785$16(Podcast26785 outer, AudioItem ai) {
        this.this$0 = outer;
        this.val$item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.this$0.removeDialog(3);

        this.this$0.dismissTrackInfoLoading();

        this.this$0.trackInfoTitle = this.val$item.title;

        // A null info gives empty strings, so the track-info fields are never null.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // The shoutcast field is always cleared for podcast items.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        // Fields must be set before prepareTrackInfo and the view refresh read them.
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoView();
        this.this$0.showDialog(2);
    }
}

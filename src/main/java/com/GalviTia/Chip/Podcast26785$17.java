package com.GalviTia.Chip;

final class Podcast26785$17 implements Runnable {
    final AudioItem val$item;
    final Podcast26785 this$0;

    Podcast26785$17(Podcast26785 outer, AudioItem ai) {
        this.this$0 = outer;
        this.val$item = ai;
    }

    /**
     * Fallback with no track info: only title and description come from the item, and the other
     * fields are emptied.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Fields are filled before prepareTrackInfo, the view refresh and dialog 2 read them.
        this.this$0.prepareTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoView();
        this.this$0.showDialog(2);
    }
}

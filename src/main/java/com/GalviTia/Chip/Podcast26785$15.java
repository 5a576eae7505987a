package com.GalviTia.Chip;

final class Podcast26785$15 implements TrackLoader.TrackCallback {
    final AudioItem val$item;
    final Podcast26785 this$0;

    Podcast26785$15(Podcast26785 outer, AudioItem ai) {
        this.this$0 = outer;
        this.val$item = ai;
    }

    @Override
    public final void onTrackLoaded(Track result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onLoadError(String html, int status) {

        // Only statuses -3 and -1 keep the returned html in lastBad7Html; other statuses are
        // ignored.
        switch (status) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = html;
                return;
        }

    }
}

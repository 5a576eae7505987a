package com.GalviTia.Chip;

import android.widget.Toast;

final class Podcast26785$18 implements Runnable {
    final Podcast26785 this$0;

    Podcast26785$18(Podcast26785 outer) {
        this.this$0 = outer;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows a long toast with the outer activity as its Context.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

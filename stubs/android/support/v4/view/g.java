package android.support.v4.view;

// Stands in for support-v4's MenuItemCompat (shrunken to g) as the app uses it: a refresh item
// shows an indeterminate ProgressBar as its action view while a refresh runs. The platform
// MenuItem inflates the view.

import android.view.MenuItem;

public final class g {

    /** Shows the progress action view on the item. */
    public static void b(MenuItem item) {
        item.setActionView(com.GalviTia.Chip.R.layout.support_progress_action);
    }

    /** Takes the progress action view off the item. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}

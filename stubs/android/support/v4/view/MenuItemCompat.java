/*
 * Both calls go straight to the platform MenuItem.
 */
package android.support.v4.view;

// Stands in for support-v4's MenuItemCompat: the platform MenuItem takes the action view.

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    /** Inflates the layout as the item's action view. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}

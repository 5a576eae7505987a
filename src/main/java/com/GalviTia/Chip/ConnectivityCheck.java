/*
 * Static checks that read the current system state on every call through the application-wide
 * context, so no Activity is needed and nothing is cached between calls.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage state, read from the application's ConnectivityManager and Environment. */
public final class ConnectivityCheck {

    private ConnectivityCheck() {
    }

    private static NetworkInfo activeNetwork() {
        final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts the same as no active network.
        return (manager != null ? manager.getActiveNetworkInfo() : null);
    }

    /** A network is up or coming up. */
    public static boolean isOnline() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isConnectedOrConnecting();
    }

    /** A network is up and can carry data now. */
    public static boolean isConnected() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** External storage is mounted for writing. */
    public static boolean isStorageAvailable() {
        // Storage that is read-only, removed or unmounted reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

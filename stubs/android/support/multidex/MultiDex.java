/*
 * Keeps MultiDex.install callable; it returns at once.
 */
package android.support.multidex;

// Stands in for the multidex support library. Its job is to load an APK's secondary dex files on
// old devices; on the JVM (and on API 21+) every class is already on the class path, so there is
// nothing to install.

import android.content.Context;

public final class MultiDex {

    public static void install(Context context) {
    }
}

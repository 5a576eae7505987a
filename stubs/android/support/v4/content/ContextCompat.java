/*
 * Uses the API 23 checkSelfPermission, where the library's version also works on older releases.
 */
package android.support.v4.content;

// Stands in for support-v4's ContextCompat: the platform Context checks the permission.

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

package android.support.v4.view;

// Stands in for support-v4's ViewCompat call the app makes under the shrunken name r.

import android.view.View;

public final class r {

    /** postInvalidateOnAnimation(View) */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}

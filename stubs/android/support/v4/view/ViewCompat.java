/*
 * One constant and one call, both taken from the platform View.
 */
package android.support.v4.view;

// Stands in for support-v4's ViewCompat: the platform's View does the work.

import android.view.View;

public class ViewCompat {
    public static final int SCROLL_AXIS_VERTICAL = View.SCROLL_AXIS_VERTICAL;

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}

package android.support.v7.c.a;

// Stands in for appcompat-v7's AppCompatResources (shrunken to c.a.b): the platform resolves
// the colour state list.

import android.content.Context;
import android.content.res.ColorStateList;

public final class b {

    /** getColorStateList(Context, int) */
    public static ColorStateList a(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}

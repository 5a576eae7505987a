package android.support.v7.content.res;

// Stands in for appcompat-v7's AppCompatResources: the platform resolves the colour state list.

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {

    public static ColorStateList getColorStateList(Context context, int resId) {
        // Context.getColorStateList needs API 23 here, unlike appcompat's backport.
        return context.getColorStateList(resId);
    }
}

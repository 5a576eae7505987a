package android.support.v7.preference;

// Stands in for preference-v7's PreferenceScreen: the preferences a
// PreferenceFragmentCompat shows, in XML order.

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    final List<Preference> items = new ArrayList<>();

    /** Null when no preference has the key. */
    public Preference findPreference(CharSequence key) {
        // Searches only this flat list, unlike preference-v7, which also searches nested
        // preference groups.
        for (Preference preference : items) {
            if (TextUtils.equals(key, preference.key))
                return preference;
        }
        return null;
    }

    /** Another screen replaces this one, so its preferences let go of their rows. */
    public void onDetached() {
        for (Preference preference : items)
            preference.summaryView = null;
    }
}

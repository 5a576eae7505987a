/*
 * Preference fragment whose final, empty onCreatePreferences means subclasses cannot load any
 * preferences.
 */
package com.GalviTia.Chip;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}

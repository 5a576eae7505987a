package com.GalviTia.Chip;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;
	
	public PodcastPreferencesFragment() {
		d_3 = R.xml.podcast_preferences;
	}

	@Override
	public final void a() {

        // Relies on state that super.onCreate sets up, so an earlier call fails fast.
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen screen = a_4.a(d_3, a_4.c);
        final android.support.v7.preference.d preferenceManager = a_4;
        boolean result = false;
        // The screen is swapped only when it differs, and l() is called on the previous one first.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            result = true;
        }
        if( result && screen != null ) {
        	b = true;
        	if (c_3 && !e.hasMessages(1)) {
        		e.obtainMessage(1).sendToTarget();
        	}
        }

		// Same key that PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference)a_4.c.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
		if( prefs != null ) {
			// The listener is registered only between onResume and onPause.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Initialize summaries with current values
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
		if( prefs != null ) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only ListPreference summaries are updated; other keys are ignored.
		Preference preference = a(key);
		if( preference != null ) {
			if( preference instanceof ListPreference ) {
				ListPreference listPreference = (ListPreference)preference;
				preference.a(listPreference.f());
			}
		}

	}
}

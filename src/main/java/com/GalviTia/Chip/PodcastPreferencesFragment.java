/*
 * Preference screen for podcast playback that inflates R.xml.podcast_preferences itself. It keeps
 * each list preference's summary showing the chosen entry and listens for changes only between
 * onResume and onPause.
 */
package com.GalviTia.Chip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;
	
	public PodcastPreferencesFragment() {
		mPreferencesResId = R.xml.podcast_preferences;
	}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // The preference manager must exist before inflating, because its current screen is both
        // the inflate target and the value compared below.
        if (mPreferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen screen = mPreferenceManager.inflateFromResource(getActivity(), mPreferencesResId,
                mPreferenceManager.mPreferenceScreen);
        final PreferenceManager preferenceManager = mPreferenceManager;
        boolean screenChanged = false;
        // The screen is swapped only when it differs, and onDetached() is called on the previous one
        // first.
        if (screen != preferenceManager.mPreferenceScreen) {
            if (preferenceManager.mPreferenceScreen != null) {
                preferenceManager.mPreferenceScreen.onDetached();
            }
            preferenceManager.mPreferenceScreen = screen;
            screenChanged = true;
        }
        if( screenChanged && screen != null ) {
        	mHavePrefs = true;
        	// Message 1 is queued only when init has finished and none is already pending, so
        	// repeated calls do not stack duplicate messages.
        	if (mInitDone && !mHandler.hasMessages(1)) {
        		mHandler.obtainMessage(1).sendToTarget();
        	}
        }

		// Uses the same key that PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference)mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the registration in onResume, so no change callbacks
		// arrive while the fragment is paused.
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if( prefs != null ) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Initialize summaries with current values
		playModePreference.setSummary(playModePreference.getEntry().toString());
		// Registration follows the summary refresh, so the summary also reflects values changed
		// while the fragment was paused.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if( prefs != null ) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys that have no preference on this screen, and preferences that are not lists, are
		// ignored.
		Preference preference = findPreference(key);
		if( preference != null ) {
			if( preference instanceof ListPreference ) {
				ListPreference listPreference = (ListPreference)preference;
				preference.setSummary(listPreference.getEntry());
			}
		}

	}
}

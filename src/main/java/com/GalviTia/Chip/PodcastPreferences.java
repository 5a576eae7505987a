/*
 * Activity that shows PodcastPreferencesFragment under an optional toolbar with up navigation. A
 * static method reads the default play mode stored under the key that the fragment's list
 * preference edits.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * This is an PodcastPreferences activity for the media playback options.
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when no value is stored.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        // Stays STREAM if the preferences object is null, and getString returns STREAM's name when
        // the key is absent. A stored name that matches no PlayMode constant makes valueOf throw.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if( prefs != null ) {
            playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return playMode;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        //Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        // The layout may lack a toolbar; if so, the activity's own action bar, if any, is
        // configured below.
        if( toolbar != null ) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.isShowing();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, and the item is still passed on to super.
        if( item.getItemId() == android.R.id.home ) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.release(this);
    }
}

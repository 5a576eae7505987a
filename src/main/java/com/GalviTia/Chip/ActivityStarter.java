/*
 * Wraps one startActivity call in a Runnable, so the start can be handed on and run later with the
 * activity and intent given at construction.
 */
package com.GalviTia.Chip;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait for an interstitial.
 */
public class ActivityStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}

/*
 * Answers every query of InterstitialHelperBase with a no: nothing can show, nothing is loaded and
 * no show attempt succeeds, while getState reports AdState.RUN_ON_CLOSE.
 */
package com.GalviTia.Chip;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: no ad is ever loaded or shown, so show() runs the
 * action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {
	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected int getState() {
		return AdState.RUN_ON_CLOSE;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean tryShow(Activity activity) {
		return false;
	}
}

/*
 * Keeps the app's ad hooks in one static place: the ad container is hidden so it takes no room,
 * and screen starts go through one lazily made interstitial helper. The result of the helper's
 * show stays in interstitialShowing until it is cleared.
 */
package com.GalviTia.Chip;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad support: no banner is shown (the ad layout is hidden) and screens are started
 * through an interstitial helper that shows no ad.
 */
public final class ActivityHelper {
	private ActivityHelper() {}

	static InterstitialHelperBase interstitialHelper;
	static boolean interstitialShowing;

	/**
	 * Creates the helper on the first call only; later calls keep the same one.
	 */
	public static void init() {
		if (interstitialHelper == null)
			interstitialHelper = new InterstitialHelper();
	}

	public static void setupAds(Activity activity, LinearLayout adLayout) {
		setupAdLayout(activity, adLayout);
	}

	public static void setupAdLayout(Activity activity, LinearLayout adLayout) {
		// No banner: the ad container takes no room.
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	public static void release(Activity activity) {
		// No banner to release.
	}

	public static void resetAdState() {
		interstitialShowing = false;
	}

	public static void onInterstitialFinished() {
		interstitialShowing = false;
	}

	/**
	 * Calls init first, so this works without earlier setup; the flag takes whatever the helper's
	 * show returns.
	 */
	public static void startWithInterstitial(Activity activity, ActivityStarter starter) {
		init();
		interstitialShowing = interstitialHelper.show(activity, starter);
	}
}

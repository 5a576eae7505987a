/*
 * Int codes for when an action runs around an interstitial: before, after showing, on failure, on
 * close.
 */
package com.GalviTia.Chip;

/**
 * When InterstitialHelperBase runs the caller's action, relative to the interstitial.
 */
public final class AdState {
	private AdState() {}

	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_FAILURE = 2;
	public static final int RUN_ON_CLOSE = 3;
}

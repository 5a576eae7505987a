/*
 * A single-method callback through which a TrackInfo is handed over.
 */
package com.GalviTia.Chip;

public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}

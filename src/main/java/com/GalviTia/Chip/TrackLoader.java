/*
 * Holds only the TrackCallback interface; the private constructor keeps TrackLoader itself from
 * being instantiated.
 */
package com.GalviTia.Chip;

public final class TrackLoader {
	private TrackLoader() {}

	public interface TrackCallback {
		void onTrackLoaded(Track track);

		/**
		 * status is negative when the status page could not be read; html is what was read.
		 */
		void onLoadError(String html, int status);
	}
}

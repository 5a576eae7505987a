/*
 * Carries a title that is fixed at construction, plus six public integer counters that start at 0
 * and are filled in by whoever builds the Track. EMPTY is one instance shared by every empty
 * result.
 */
package com.GalviTia.Chip;

/**
 * What a track info task found: a stream's Shoutcast status, and the title playing or tagged.
 */
public class Track {
	private static final Track EMPTY = new Track("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String title;

	public Track(String title) {
		// null becomes "", so getTitle never returns null. A new Track("") is still not ==
		// empty().
		this.title = title != null ? title : "";
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The one "nothing found" track; callers compare against it with ==.
	 */
	public static Track empty() {
		return EMPTY;
	}
}

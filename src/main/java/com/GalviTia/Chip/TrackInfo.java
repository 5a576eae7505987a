/*
 * Three public string tags, each null until it is set.
 */
package com.GalviTia.Chip;

/**
 * A podcast item's tags.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}

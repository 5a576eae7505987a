/*
 * Two static values shared by the whole process, written by one recorder and read by anyone.
 */
package com.GalviTia.Chip;

/**
 * The largest bitmap the device's hardware canvas takes, recorded once by
 * MaxTextureSizeLinearLayout; 0 until then.
 */
public final class TextureLimits {
	private TextureLimits() {}

	public static int maxBitmapWidth;
	public static int maxBitmapHeight;
}

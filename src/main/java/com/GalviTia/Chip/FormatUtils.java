/*
 * Static formatters that turn milliseconds, seconds and byte counts into display text, using the
 * platform's file-size formatting for bytes.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

/**
 * Text for times and byte counts shown by the podcast screens.
 */
public final class FormatUtils
{
	private FormatUtils() {}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative times read 0:00.
	 */
	public static String formatTime(long ms)
	{
		// Integer division drops the fraction, so 59999 ms reads 0:59.
		return formatSeconds(ms / DateUtils.SECOND_IN_MILLIS);
	}

	public static String formatSeconds(long seconds)
	{
		if (seconds < 0)
		{
			seconds = 0;
		}
		// Example: 3725 seconds gives h 1, m 2, s 5, shown as 1:02:05; 125 seconds gives 2:05.
		long h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
		return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
	}

	/**
	 * format takes the size as its one string argument, e.g. "Downloading %1$s".
	 */
	public static String formatBytes(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * format takes the bytes so far and the total, e.g. "Downloading %1$s of %2$s".
	 */
	public static String formatProgressBytes(Context context, long bytes, long total, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
			Formatter.formatShortFileSize(context, total));
	}

	public static int toKilobytes(long bytes)
	{
		// Truncates, so 1023 bytes gives 0.
		return (int)(bytes / 1024);
	}
}

/*
 * Tries each pattern in turn, strictly and in the US locale, and accepts the first pattern that
 * consumes the whole text, after the text is trimmed and any fractional seconds are cut.
 */
package com.GalviTia.Chip;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates feeds carry: RSS pubDate (RFC 822, e.g. "Tue, 05 Mar 2019 10:00:00 +0000" or
 * "... GMT") and ISO 8601 (e.g. "2019-03-05T10:00:00Z", "2019-03-05").
 */
public final class DateParser
{
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm Z",
		"EEE, d MMM yy HH:mm:ss Z",
		"EEE, d MMM yyyy",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
	};

	private DateParser() {}

	/**
	 * Returns null for null or unreadable text. Times without a zone are taken as UTC.
	 */
	public static Date parse(String text)
	{
		if (text == null)
		{
			return null;
		}
		// Fractions of a second are dropped, whatever their number of digits.
		text = text.trim().replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)[.,]\\d+", "$1");
		for (String pattern : PATTERNS)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Patterns without a zone read as UTC; those with Z or XXX use the offset in the text.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// A pattern that stops short of the end is rejected, so "2019-03-05T10:00" never
			// matches as a bare date.
			if (date != null && position.getIndex() == text.length())
			{
				return date;
			}
		}
		return null;
	}
}

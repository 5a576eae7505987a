/*
 * Reads values from Android themes and turns a colour into the icons' tint. A theme attribute can
 * be resolved to a resource id, that theme's primary text colour read, and the result given a
 * fixed alpha. No state is kept.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils
{
	private ThemeUtils() {}

	/**
	 * The resource an attribute of the context's theme points at (e.g. the toolbar's theme
	 * overlay), or 0 when the theme does not set it.
	 */
	public static int resolveAttributeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true resolves references, so an attribute that points at another attribute
		// yields the final resource. An attribute holding a literal value rather than a resource
		// leaves resourceId 0.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The primary text colour of the given theme: the colour its icons and titles are drawn in.
	 * White when the theme sets none.
	 */
	public static int getThemeColor(Context context, int themeResId)
	{
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		// The array is recycled only after the colour has been read, since a recycled TypedArray
		// must not be used.
		a.recycle();
		return color;
	}

	/**
	 * The colour with the icons' tint alpha (0xdf), e.g. 0xffffffff gives 0xdfffffff.
	 */
	public static int toTintColor(int color)
	{
		// Only the alpha byte changes: 0x80123456 becomes 0xdf123456.
		return (color & 0x00ffffff) | 0xdf000000;
	}
}

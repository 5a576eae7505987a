/*
 * Looks up display text for the app's screens: an index into the activity_000_classes array names
 * a class, whose manifest label becomes the title, with the app name as fallback; it also reads
 * the theme's accent colour.
 */
package com.GalviTia.Chip;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

/**
 * Names of the app's activities, by their index in R.array.activity_000_classes.
 */
public final class ActivityNames {
	private ActivityNames() {}

	/**
	 * The theme's accent colour, or -1 when the theme has none.
	 */
	public static int getAccentColor(Context context) {
		// The array is recycled right after its one read, since values cannot be read from it
		// after recycle().
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	/**
	 * The activity's title, or the app's name where the index names no activity.
	 */
	public static String getName(Context context, int index) {
		String title = getTitle(context, index);
		return title.length() > 0 ? title : context.getString(R.string.app_name);
	}

	/**
	 * The label the manifest gives the activity at the index; "" where the index names none.
	 */
	public static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length)
			return "";
		String pkg = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			// Entries are class names relative to the package, so the component is built as
			// package name, dot, entry; a class the manifest lacks throws NameNotFoundException
			// and yields an empty title.
			return pm.getActivityInfo(new ComponentName(pkg, pkg + "." + classes[index]), 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}

package com.GalviTia.Chip;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	/**
	 * Each thread gets its own flag, and a thread that never set it reads null.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
	
	public SQLiteContentProvider() {
	}
}

/*
 * Sets up the app process: it installs MultiDex once the base context attaches. On creation it
 * keeps the resources and the application context in static fields, then touches the startup
 * singletons so they exist early.
 */
package com.GalviTia.Chip;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	private static Resources resources;
	/**
	 * Package-visible and static; it stays null until onCreate has run.
	 */
	static Context appContext;
	private a imageCache;

	@Override
	public void onCreate() {
		super.onCreate();

		imageCache = a.a;

		resources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so they are created at startup
		StartupManager startupManager = StartupManager.Holder.INSTANCE;
		ActivityHelper.init();
		StartupService startupService = StartupService.Holder.INSTANCE;
	}
}

/*
 * Holds one StartupManager, made when Holder is first used; the private constructor allows no
 * other instance.
 */
package com.GalviTia.Chip;

/**
 * Stand-in for the startup service's manager: AndromoApplication creates it at launch and it
 * does nothing else.
 */
public final class StartupManager {
	private StartupManager() {}

	public static final class Holder {
		public static final StartupManager INSTANCE = new StartupManager();
	}
}

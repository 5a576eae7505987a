/*
 * Holds one StartupService, made when Holder is first used; the private constructor allows no
 * other.
 */
package com.GalviTia.Chip;

/**
 * Stand-in for the startup service: AndromoApplication creates it at launch and it does nothing
 * else.
 */
public final class StartupService {
	private StartupService() {}

	public static final class Holder {
		public static final StartupService INSTANCE = new StartupService();
	}
}

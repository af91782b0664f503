/*
 * Keeps one lazily loaded ConfigFile, built from a shared Profile on the first loadProfile call.
 * releaseProfile drops it and requests garbage collection.
 */
package sk.minotra;

import sk.minotra.config.ConfigFile;

public final class ProfileCache {
	public static ConfigFile[] profiles = new ConfigFile[1];
	private static Profile profileSource = new Profile();

	public static void loadProfile() {
		if (profiles[0] != null) return;
		profiles[0] = new ConfigFile("profileMotoRider.conf", profileSource);
	}

	public static void releaseProfile() {
		profiles[0] = null;
		System.gc();
	}
}

/*
 * Keeps four lazily opened ConfigFile stores, slots 0 to 3, each paired with its own listener held
 * in a static field. openStore builds a slot's file only while that slot is null, so repeated
 * calls reuse it; closeStore drops the reference and asks for a collection, and a later openStore
 * builds the file anew.
 */
package sk.minotra;

import sk.minotra.b.BonusesListener;
import sk.minotra.b.ScoresListener;
import sk.minotra.b.Settings;
import sk.minotra.config.ConfigFile;
import sk.minotra.data.HintData;

public final class ConfigStore {
	public static ConfigFile[] stores = new ConfigFile[4]; //number of store = number of listener
	private static Settings settingsListener           = new Settings();
	public static ScoresListener scoresListener        = new ScoresListener();
	public static BonusesListener bonusesListener      = new BonusesListener();
	public static HintData tutorialsListener  = new HintData();

	/**
	 * A num outside 0 to 3 throws ArrayIndexOutOfBoundsException at the null check.
	 */
	public static void openStore(int num) {
		if (stores[num] != null)
			return;
		switch(num) {
			case 0: stores[num] = new ConfigFile("settingsPNS.conf", settingsListener); break;
			case 1: stores[num] = new ConfigFile("scoresPNS.conf", scoresListener); break;
			case 2: stores[num] = new ConfigFile("bonusesPNS.conf", bonusesListener); break;
			case 3: stores[num] = new ConfigFile("tutorialsPNS.conf", tutorialsListener); break;
		};
	}
	public static void closeStore(int num) {
		stores[num] = null;
		System.gc();
	}
}

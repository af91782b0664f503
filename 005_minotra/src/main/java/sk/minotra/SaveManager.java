package sk.minotra;

import sk.minotra.config.ConfigFile;
import sk.minotra.config.Persistable;
import sk.minotra.save.BonusSaves;
import sk.minotra.save.LevelSlot;
import sk.minotra.save.Progress;

/**
 * The game's record stores: 1 to 3 the sessions of modes 0 to 2, 4 the tutorial session, 5 to 7
 * the progress of modes 0 to 2. select opens a store: its record is read afresh from the store,
 * or starts empty when there is none. release closes it.
 */
public final class SaveManager {
	private static final String[] NAMES = { null, "session0MJ.conf", "session1MJ.conf", "session2MJ.conf",
			"tutorialMJ.conf", "progress0MJ.conf", "progress1MJ.conf", "progress2MJ.conf" };

	public static ConfigFile[] stores = new ConfigFile[NAMES.length];

	public static LevelSlot gameSave0, gameSave1, gameSave2;
	public static BonusSaves bonusSaves;
	public static Progress progress0, progress1, progress2;

	public static void select(int n) {
		Persistable record = null;
		switch (n) {
			case 1: record = gameSave0 = new LevelSlot(); break;
			case 2: record = gameSave1 = new LevelSlot(); break;
			case 3: record = gameSave2 = new LevelSlot(); break;
			case 4: record = bonusSaves = new BonusSaves(); break;
			case 5: record = progress0 = new Progress(); break;
			case 6: record = progress1 = new Progress(); break;
			case 7: record = progress2 = new Progress(); break;
		}
		stores[n] = new ConfigFile(NAMES[n], record);
		stores[n].load();
	}

	public static void release(int n) {
		stores[n] = null;
	}
}

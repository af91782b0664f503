package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.ConfigFile;
import sk.minotra.config.Persistable;

/**
 * The best score, the rank of its badge and the sound setting, kept as the one record of the
 * "settingsFlyer.conf" store.
 */
public final class Settings implements Persistable {
	public static int bestScore = 0;
	public static int bestRank = 0;
	public static boolean soundOn = true;
	private static ConfigFile file = new ConfigFile("settingsFlyer.conf", new Settings());

	/**
	 * Reads the stored settings. Without them, the values stay as they are.
	 */
	public static void load() {
		file.load();
	}

	public static void save() {
		file.save();
	}

	public void load(DataInputStream in) throws IOException {
		bestScore = in.readInt();
		bestRank = in.readInt();
		soundOn = in.readBoolean();
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(bestScore);
		out.writeInt(bestRank);
		out.writeBoolean(soundOn);
	}
}

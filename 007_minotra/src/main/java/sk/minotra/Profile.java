package sk.minotra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sk.minotra.config.Persistable;

/**
 * The player's profile: coin balance, sound setting, owned cars and tracks and the best score per
 * car (-1 for none). It is kept as the one record of ProfileCache's store. The first car and the
 * first track are owned from the start.
 */
public final class Profile implements Persistable {
	public static int coins = 0;
	public static boolean soundOn = true;
	public static boolean[] carsOwned = { true, false, false, false };
	public static boolean[] tracksOwned = { true, false, false, false };
	public static int[] bestScores = { -1, -1, -1, -1 };

	/**
	 * Reads the stored profile. Without one, the values stay as they are.
	 */
	public static void load() {
		ProfileCache.loadProfile();
		ProfileCache.profiles[0].load();
	}

	public static void save() {
		ProfileCache.loadProfile();
		ProfileCache.profiles[0].save();
	}

	public void load(DataInputStream in) throws IOException {
		coins = in.readInt();
		soundOn = in.readBoolean();
		for (int i = 0; i < carsOwned.length; i++) {
			carsOwned[i] = in.readBoolean();
			bestScores[i] = in.readInt();
		}
		for (int i = 0; i < tracksOwned.length; i++) {
			tracksOwned[i] = in.readBoolean();
		}
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(coins);
		out.writeBoolean(soundOn);
		for (int i = 0; i < carsOwned.length; i++) {
			out.writeBoolean(carsOwned[i]);
			out.writeInt(bestScores[i]);
		}
		for (int i = 0; i < tracksOwned.length; i++) {
			out.writeBoolean(tracksOwned[i]);
		}
	}
}

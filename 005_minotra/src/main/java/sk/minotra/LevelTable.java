package sk.minotra;

import java.io.IOException;

/**
 * How a level's tiles divide into the seven matching groups, and how many types each group has.
 */
public final class LevelTable {
	private static final byte[] TYPE_SIZES = { 9, 9, 9, 4, 3, 2, 2 };
	/** The group of each next pair, in turn. */
	private static final byte[] PAIR_GROUPS = { 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 0, 1, 2, 4, 0, 1, 2 };

	/** Tile counts of groups 0 to 6, all even, adding up to the level's tile count. */
	public static byte[] getTypeCounts(int mode, int level) {
		byte[] counts = new byte[7];
		LevelData ld = new LevelData();
		try {
			ld.load(mode, level);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < ld.count >> 1; i++) {
			counts[PAIR_GROUPS[i % PAIR_GROUPS.length]] += 2;
		}
		return counts;
	}

	public static int getTypeSize(int group) {
		return TYPE_SIZES[group];
	}
}

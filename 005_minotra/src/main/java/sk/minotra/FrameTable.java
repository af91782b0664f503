package sk.minotra;

/**
 * Star sprite frame for each star count, 0 to 3.
 */
public final class FrameTable {
	public static final int[] frames = { 0, 1, 2, 3 };
}

package sk.minotra;

/**
 * Sound settings of this run: the language scene's sound choice, and whether the menu has read the
 * player's state yet.
 */
public final class GameFlags {
	public static boolean soundEnabled = false;
	public static boolean musicEnabled = false;
	public static boolean soundChecked = false;
}

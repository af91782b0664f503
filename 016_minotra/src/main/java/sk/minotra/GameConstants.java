/*
 * Holds two public static arrays of eight entries each, ascending integer thresholds and uppercase
 * names.
 */
package sk.minotra;

public final class GameConstants {

	public static final int[] levelThresholds = { 5, 10, 25, 50, 100, 250, 500, 1000 };

	public static final String[] playerNames = { "GIOVANNI", "PABLO", "LORENZO", "GUSTAVO", "MARZIA", "CARLA", "LUISA", "MICHELA" };
}

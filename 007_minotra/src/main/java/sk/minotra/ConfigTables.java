/*
 * Holds fixed lookup tables as public static final arrays, with no methods, so callers read
 * entries by index directly. The final modifier fixes only each array reference, so any code
 * holding an array can still change its elements.
 */
package sk.minotra;

public final class ConfigTables {

	/**
	 * Thresholds start at 0, so the first bracket covers everything from zero up to the next
	 * entry.
	 */
	public static final int[] scoreThresholds = {0, 1500, 4000};
	/**
	 * Like scoreThresholds this starts at 0, and its four entries match the length of trackPrices
	 * and of topSpeeds through accelDivisors.
	 */
	public static final int[] distanceThresholds = {0, 1000, 2500, 5000};
	public static final int[] easyValues = {5, 7, 10};
	public static final int[] mediumValues = {4, 6, 7};
	public static final int[] hardValues = {3, 4, 5};
	public static final int[] timeLimits = {150, 210, 300};
	public static final int[] pointsPerStage = {5, 7, 10};
	public static final int[] stageLengths = {3, 4, 5};
	public static final int[] bonusTable = {10, 7, 9, 10, 8, 7, 6};
	/** Car prices are distanceThresholds, rival speeds bonusTable. */
	public static final String[] languages = {"en", "de", "fr", "it", "es", "br"};
	public static final int[] trackPrices = {0, 100, 300, 600};
	/**
	 * Colors are packed 24-bit RGB with no alpha byte, so 0xFFE000 gives red 255, green 224 and
	 * blue 0.
	 */
	public static final int[] particleColors = {0xFF3000, 0xFFE000, 0x808080};
	public static final int[] topSpeeds = {200, 240, 280, 320};
	public static final int[] accelRates = {8, 10, 13, 16};
	public static final int[] brakeRates = {4, 5, 6, 8};
	public static final int[] accelDivisors = {4, 3, 3, 2};
	/**
	 * The three rowCounts arrays agree on their first two entries and differ only from index 2
	 * onward.
	 */
	public static final int[] rowCounts1 = {3, 4, 6, 8};
	public static final int[] rowCounts2 = {3, 4, 6, 7};
	public static final int[] rowCounts3 = {3, 4, 5, 7};
}

package sk.minotra;

public final class ConfigTables {

	/**
	 * Thresholds start at 0, so the first bracket covers everything from zero up to the next
	 * entry.
	 */
	public static final int[] scoreThresholds = {0, 1500, 4000};
	public static final int[] distanceThresholds = {0, 1000, 2500, 5000};
	public static final int[] easyValues = {5, 7, 10};
	public static final int[] mediumValues = {4, 6, 7};
	public static final int[] hardValues = {3, 4, 5};
	public static final int[] timeLimits = {150, 210, 300};
	public static final int[] pointsPerStage = {5, 7, 10};
	public static final int[] stageLengths = {3, 4, 5};
	public static final int[] bonusTable = {10, 7, 9, 10, 8, 7, 6};
}

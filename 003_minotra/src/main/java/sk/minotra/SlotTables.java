package sk.minotra;

/**
 * Slot data. Symbol ids 0..10: 0 scatter, 1 wild, 2 bonus, 3..10 the paying symbols. Label slots
 * 0..8 run down the left of the reels and 9..17 down the right; lines are indexed 0..8 as in
 * SlotMachine.evaluateSpin (middle, top and bottom row, the two diagonals, then the four bent
 * lines).
 */
public final class SlotTables {
    /** Draw weight of each symbol id; the low-paying symbols come up most. */
    public static final int[] reelWeights = {4, 3, 4, 6, 5, 4, 14, 9, 12, 10, 8};
    public static final int[] tutorialWeights = {4, 3, 4, 6, 5, 4, 14, 9, 12, 10, 8};
    /** Symbol sprite frame of each id, and its lit frame. */
    public static final int[] symbolFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    public static final int[] litFrames = {11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
    /** Left and right label slot of each line, placed at the rows the line starts and ends on. */
    public static final int[] lineEnds = {4, 13, 1, 10, 7, 16, 0, 17, 8, 9, 3, 12, 5, 14, 2, 11, 6, 15};
    public static final int[] lineColors = {0xFF0000, 0x00FF00, 0x0080FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF8000,
            0x80FF80, 0xFFFFFF};
    /** 1-based line number shown on each label slot. */
    public static final int[] lineLabels = {4, 2, 8, 6, 1, 7, 9, 3, 5, 5, 2, 8, 6, 1, 7, 9, 3, 4};
}

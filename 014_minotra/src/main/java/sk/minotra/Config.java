/*
 * Static tables read by index. Level data is split into two parallel tables of 48 rows, where each
 * item type in a row matches the count at the same position. Each level puts the next type of a +5
 * mod 12 cycle first (0, 5, 10, 3, …), so all 12 types appear by level 11. The previous level's
 * leading types follow it, and rows grow from one to eight types. Counts fall by one from the
 * first type onward, so the newest type always needs the most.
 */
package sk.minotra;

/**
 * Game data: the six languages, sprite frames, medal goals per mode, spawn chances per mode (1 in
 * n, 0 for none) and the ingredient types and counts of the 48 levels.
 */
public final class Config {
    public static final String[] languages = {"en", "fr", "de", "es", "it", "br"};
    /**
     * Index into languages; 0 selects "en".
     */
    public static int languageIndex = 0;
    public static final int[] languageFrames = {0, 1, 2, 3, 4, 5};
    /** Indexed by medal 1 to 3; 0 is never drawn. */
    public static final int[] medalFrames = {0, 0, 1, 2};
    /**
     * One frame per mode; the last two modes share frame 3.
     */
    public static final int[] modeFrames = {0, 1, 2, 3, 3};
    public static final int[] pageFrames = {0, 1, 2, 3};
    public static final int[] itemFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    public static final int[] particleColors = {0xFFFFFF, 0xFFD200, 0xFF6A00, 0xFF0000};
    /**
     * Three goals per mode, one for each medal, rising in order.
     */
    public static final int[] classicGoals = {150, 400, 800};
    public static final int[] missGoals = {100, 300, 600};
    public static final int[] queueGoals = {100, 250, 500};
    public static final int[] timedGoals = {150, 350, 700};
    /** The level medals: reaching levels 15, 31 and 47. */
    public static final int[] levelGoals = {15, 31, 47};
    /**
     * Like the two tables below, one entry per mode for five modes. 6 means a 1-in-6 chance.
     */
    public static final int[] bombChances = {6, 8, 10, 8, 12};
    public static final int[] verticalChances = {12, 12, 12, 10, 14};
    public static final int[] bonusChances = {10, 10, 10, 10, 12};

    private static final byte[][] levelItems = {
            {0},
            {5},
            {10},
            {3},
            {8},
            {1},
            {6, 1},
            {11, 6},
            {4, 11},
            {9, 4},
            {2, 9},
            {7, 2},
            {0, 7, 2},
            {5, 0, 7},
            {10, 5, 0},
            {3, 10, 5},
            {8, 3, 10},
            {1, 8, 3},
            {6, 1, 8, 3},
            {11, 6, 1, 8},
            {4, 11, 6, 1},
            {9, 4, 11, 6},
            {2, 9, 4, 11},
            {7, 2, 9, 4},
            {0, 7, 2, 9, 4},
            {5, 0, 7, 2, 9},
            {10, 5, 0, 7, 2},
            {3, 10, 5, 0, 7},
            {8, 3, 10, 5, 0},
            {1, 8, 3, 10, 5},
            {6, 1, 8, 3, 10, 5},
            {11, 6, 1, 8, 3, 10},
            {4, 11, 6, 1, 8, 3},
            {9, 4, 11, 6, 1, 8},
            {2, 9, 4, 11, 6, 1},
            {7, 2, 9, 4, 11, 6},
            {0, 7, 2, 9, 4, 11, 6},
            {5, 0, 7, 2, 9, 4, 11},
            {10, 5, 0, 7, 2, 9, 4},
            {3, 10, 5, 0, 7, 2, 9},
            {8, 3, 10, 5, 0, 7, 2},
            {1, 8, 3, 10, 5, 0, 7},
            {6, 1, 8, 3, 10, 5, 0, 7},
            {11, 6, 1, 8, 3, 10, 5, 0},
            {4, 11, 6, 1, 8, 3, 10, 5},
            {9, 4, 11, 6, 1, 8, 3, 10},
            {2, 9, 4, 11, 6, 1, 8, 3},
            {7, 2, 9, 4, 11, 6, 1, 8}
    };

    private static final byte[][] levelItemCounts = {
            {3},
            {3},
            {3},
            {3},
            {4},
            {4},
            {4, 3},
            {4, 3},
            {5, 4},
            {5, 4},
            {5, 4},
            {5, 4},
            {6, 5, 4},
            {6, 5, 4},
            {6, 5, 4},
            {6, 5, 4},
            {7, 6, 5},
            {7, 6, 5},
            {7, 6, 5, 4},
            {7, 6, 5, 4},
            {8, 7, 6, 5},
            {8, 7, 6, 5},
            {8, 7, 6, 5},
            {8, 7, 6, 5},
            {9, 8, 7, 6, 5},
            {9, 8, 7, 6, 5},
            {9, 8, 7, 6, 5},
            {9, 8, 7, 6, 5},
            {10, 9, 8, 7, 6},
            {10, 9, 8, 7, 6},
            {10, 9, 8, 7, 6, 5},
            {10, 9, 8, 7, 6, 5},
            {11, 10, 9, 8, 7, 6},
            {11, 10, 9, 8, 7, 6},
            {11, 10, 9, 8, 7, 6},
            {11, 10, 9, 8, 7, 6},
            {12, 11, 10, 9, 8, 7, 6},
            {12, 11, 10, 9, 8, 7, 6},
            {12, 11, 10, 9, 8, 7, 6},
            {12, 11, 10, 9, 8, 7, 6},
            {13, 12, 11, 10, 9, 8, 7},
            {13, 12, 11, 10, 9, 8, 7},
            {13, 12, 11, 10, 9, 8, 7, 6},
            {13, 12, 11, 10, 9, 8, 7, 6},
            {14, 13, 12, 11, 10, 9, 8, 7},
            {14, 13, 12, 11, 10, 9, 8, 7},
            {14, 13, 12, 11, 10, 9, 8, 7},
            {14, 13, 12, 11, 10, 9, 8, 7}
    };

    public static String getLevelHint(int level) {
        return Assets.langTables[0].get(176);
    }

    public static byte[] getLevelItems(int level) {
        // Returns the table's own row, so any change made by a caller alters the level data.
        // Levels run from 0 to 47.
        return levelItems[level];
    }

    public static byte[] getLevelItemCounts(int level) {
        return levelItemCounts[level];
    }
}

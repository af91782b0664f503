package sk.minotra;

/**
 * The level's grid of cells, 8 columns by 9 rows, each a CellFlags bitmask. The tile size follows
 * the screen width and the board is centred on the screen.
 */
public final class Board {
    private static final int COLUMNS = 8;
    private static final int ROWS = 9;

    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int[] cells = new int[COLUMNS * ROWS];
    /** A locked door that was just hit, shown rattling for one paint; -1 for none. */
    public static int activeCell = -1;
    /** The switch hit last, shown lit; -1 for none. */
    public static int targetCell = -1;
    private static int tileWidth = 0;
    private static int tileHeight = 0;

    public static void setSize(int width, int height) {
        tileWidth = width / (COLUMNS + 2);
        tileHeight = tileWidth;
        offsetX = (width - COLUMNS * tileWidth) >> 1;
        offsetY = (height - ROWS * tileHeight) >> 1;
        cells = new int[COLUMNS * ROWS];
        CellMarks.marks = new boolean[COLUMNS * ROWS];
        activeCell = -1;
        targetCell = -1;
    }

    public static int columns() {
        return COLUMNS;
    }

    public static int rows() {
        return ROWS;
    }

    public static int tileWidth() {
        return tileWidth;
    }

    public static int tileHeight() {
        return tileHeight;
    }

    public static boolean hasFlag(int cell, int flag) {
        return (cell & flag) != 0;
    }

    /** Whether a cell holds a target that scores when it is cleared: a crate, a gem or a plant. */
    static boolean isTarget(int cell) {
        return hasFlag(cell, CellFlags.crate | CellFlags.gem | CellFlags.plant | CellFlags.plantAlt);
    }

    /** The points the board holds: one for each target. */
    public static int countCoins() {
        int count = 0;
        for (int i = 0; i < cells.length; i++) {
            if (isTarget(cells[i])) {
                count++;
            }
        }
        return count;
    }

    /** Empties a cell. */
    static void clear(int cell) {
        cells[cell] = 0;
        CellMarks.mark(cell % COLUMNS, cell / COLUMNS, false);
    }
}

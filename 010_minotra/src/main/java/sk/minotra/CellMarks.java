package sk.minotra;

/**
 * Which board cells hold something, the map the rolling balls test before reading a cell's
 * flags. Board.setSize sizes it.
 */
public final class CellMarks {
    static boolean[] marks = new boolean[0];

    public static void mark(int column, int row, boolean occupied) {
        marks[row * Board.columns() + column] = occupied;
    }

    static boolean isMarked(int column, int row) {
        return marks[row * Board.columns() + column];
    }
}

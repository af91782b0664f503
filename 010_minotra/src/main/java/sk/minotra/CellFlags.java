package sk.minotra;

/**
 * Bits of a board cell as stored in the level files. A crate carries one of six variant bits; a
 * key may share its cell with anything else.
 */
public final class CellFlags {
    public static final int crate = 1;
    public static final int crateVariant0 = 2;
    public static final int crateVariant1 = 4;
    public static final int crateVariant2 = 8;
    public static final int crateVariant3 = 16;
    public static final int crateVariant4 = 32;
    public static final int crateVariant5 = 64;
    public static final int water = 128;
    public static final int turret = 256;
    public static final int spike = 512;
    public static final int plant = 1024;
    /** A plant that takes two hits: the first turns it into a plant. */
    public static final int plantAlt = 2048;
    public static final int door = 4096;
    public static final int switchTile = 8192;
    /** A resting ball, set rolling when hit. */
    public static final int ball = 16384;
    public static final int gem = 32768;
    public static final int key = 65536;
}

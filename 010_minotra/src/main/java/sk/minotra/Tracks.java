package sk.minotra;

/**
 * Music tracks by id, as loaded into GameEngine.sound. LevelScreen plays world 1's track as id 0.
 */
public final class Tracks {
    public static final int world2 = 1;
    public static final int world3 = 2;
    public static final int ending = 3;
    public static final int menuMusic = 4;

    static final String[] FILES = { "/world1.mid", "/world2.mid", "/world3.mid", "/ending.mid", "/menu.mid" };
    /** All MIDI (index 0 of the player's types). */
    static final byte[] TYPES = { 0, 0, 0, 0, 0 };
    static final byte[] FLAGS = { 0, 0, 0, 0, 0 };
}

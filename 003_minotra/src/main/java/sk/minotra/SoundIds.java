package sk.minotra;

/**
 * Sound ids and the player's tables, one index per sound: file, mime index (0 MIDI) and flags.
 */
public final class SoundIds {
    public static final int MUSIC = 0;
    public static final int SPIN = 1;
    public static final String[] names = {"/music.mid", "/spin.mid"};
    public static final byte[] mimeIndices = {0, 0};
    public static final byte[] flags = {0, 0};
}

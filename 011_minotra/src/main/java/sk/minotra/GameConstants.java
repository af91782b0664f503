package sk.minotra;

/**
 * Contains game-wide constants and resource paths.
 */
public final class GameConstants {
    public static int state = 1;

    /** Array of music resource paths. */
    public static final String musicPaths[] = {"/menu.mid", "/game.mid"};

    /** Byte sequences passed to the audio player together with the music paths. */
    public static final byte zeroBytes[] = {0, 0, 0};
    /**
     * Passed to AudioPlayer.load together with zeroBytes and musicPaths.
     */
    public static final byte fourBytes[] = {4, 4, 4};
}

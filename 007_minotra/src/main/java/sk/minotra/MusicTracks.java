package sk.minotra;

/**
 * Music track configuration for SoundPlayer.
 *
 * Parallel arrays — one entry per MIDI file.
 */
public final class MusicTracks {

    /** Classpath paths of all music tracks. */
    public static final String[] MUSIC_FILES = {
        "/menu.mid",   // 0
        "/game.mid",   // 1
        "/result.mid", // 2
    };

    /**
     * Same length and order as MUSIC_FILES, one entry per track.
     */
    public static final byte[] trackVolumes = {
        0,  // 0 menu.mid
        0,  // 1 game.mid
        0,  // 2 result.mid
    };

    /**
     * Same length and order as MUSIC_FILES, one entry per track.
     */
    public static final byte[] trackPriorities = {
        4,  // 0 menu.mid
        4,  // 1 game.mid
        4,  // 2 result.mid
    };
}

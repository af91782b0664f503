/*
 * Holds a global volume level plus parallel per-track arrays of MIDI resource path, loop flag and
 * tempo value.
 */
package sk.minotra;

public final class AudioConfig {
    public static int volume = 1;

    public static final String[] midiFiles = {
            "/menu.mid",
            "/game.mid",
    };

    public static final byte[] midiLoops = {
            0, // /menu.mid
            0, // /game.mid
    };

    public static final byte[] midiTempos = {
            4, // /menu.mid
            4, // /game.mid
    };
}

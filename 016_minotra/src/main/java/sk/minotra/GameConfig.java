package sk.minotra;

/**
 * GameConfig class containing the audio configuration.
 * 
 * musicFiles - paths to music files for each mode
 * musicModes - playback mode of each music file
 * musicLevels - default volume of each music file
 */
public final class GameConfig {
    public static int soundVolume = 1;
    
    /**
     * Index 0 is menu music and index 1 is game music. All three arrays must stay the same length.
     */
    public static final String[] musicFiles = {"/menu.mid", "/game.mid"};
    public static final byte[] musicModes = {0, 0};
    public static final byte[] musicLevels = {4, 4};
}

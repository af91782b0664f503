package sk.minotra;

/**
 * Player settings; the menu switches the sound.
 */
public final class Settings {
    public static boolean soundEnabled = true;
}

package sk.minotra.settings;

/**
 * Sound settings for the session: soundAsked once the player has answered the sound prompt (or
 * the menu has set the default), soundEnabled whether music plays.
 */
public final class Settings {
    public static boolean soundAsked = false;
    public static boolean soundEnabled = false;
}

/*
 * Holds six shared game-state objects as statics and lazily binds each one to a ConfigFile with a
 * fixed file name, picked by slot index 0 to 5. loadConfig fills a slot only while it is empty, so
 * repeat calls keep the existing binding until unloadConfig clears it.
 */
package sk.minotra;

import sk.minotra.config.ConfigFile;

public final class ConfigCache {
    /**
     * all config files
     */
    public static ConfigFile configs[] = new ConfigFile[6];

    public static GameStats settings = new GameStats();
    public static SolitaireGame quickplayState = new SolitaireGame();
    public static SolitaireGame calendarState = new SolitaireGame();
    public static SolitaireGame seasonsState = new SolitaireGame();

    public static WheelGame seasonsStore = new WheelGame();
    public static CalendarView calendarStore = new CalendarView();

    public static void loadConfig(int index) {
        // An index outside 0 to 5 throws ArrayIndexOutOfBoundsException here, before the switch is
        // reached.
        if (configs[index] != null) {
            return;
        }

        switch (index) {
            case 0:
                configs[index] = new ConfigFile("settings.conf", settings);
                break;
            case 1:
                configs[index] = new ConfigFile("game_quickplay.conf", quickplayState);
                break;
            case 2:
                configs[index] = new ConfigFile("game_calendar.conf", calendarState);
                break;
            case 3:
                configs[index] = new ConfigFile("game_seasons.conf", seasonsState);
                break;
            case 4:
                configs[index] = new ConfigFile("seasons.conf", seasonsStore);
                break;
            case 5:
                configs[index] = new ConfigFile("calendar.conf", calendarStore);
                break;
        }
    }

    public static void unloadConfig(int index) {
        // Only the binding is dropped; the static state object stays, so a later load wraps the
        // same instance again.
        configs[index] = null;
    }
}

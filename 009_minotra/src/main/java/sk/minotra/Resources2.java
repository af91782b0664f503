/*
 * Keeps one shared instance of each config object and of the calendar view as static fields.
 * loadFile pairs the instance at index 0 to 5 with its file name in a ConfigFile, creating it only
 * when that slot is empty. unloadFile empties the slot, so the next loadFile call builds a new
 * ConfigFile around the same shared object.
 */
package sk.minotra;

import sk.minotra.config.ConfigFile;

public final class Resources2
{
   public static ConfigFile[] files = new ConfigFile[6];
   public static SettingsConfig settings = new SettingsConfig();
   public static GameConfig quickplay = new GameConfig();
   public static GameConfig gameCalendar = new GameConfig();
   public static GameConfig gameSeasons = new GameConfig();
   public static SeasonsConfig seasons = new SeasonsConfig();
   public static CalendarView calendar = new CalendarView();
	
   public static void loadFile( int index )
   {
      // Repeated calls do nothing while the slot is filled. An index outside 0..5 throws an
      // ArrayIndexOutOfBoundsException because the array has 6 slots.
      if( files[index] != null ) return;

      switch( index )
      {
         case 0: files[index] = new ConfigFile( "settings.conf",        settings ); break;
         case 1: files[index] = new ConfigFile( "game_quickplay.conf", quickplay ); break;
         case 2: files[index] = new ConfigFile( "game_calendar.conf", gameCalendar ); break;
         case 3: files[index] = new ConfigFile( "game_seasons.conf",   gameSeasons ); break;
         case 4: files[index] = new ConfigFile( "seasons.conf",           seasons ); break;
         case 5: files[index] = new ConfigFile( "calendar.conf",         calendar ); break;
      }
   }
   
   public static void unloadFile( int index )
   {
      files[index] = null;
   }
}

package sk.minotra;

import sk.minotra.config.ConfigFile;

/**
 * StorageManager is a static class used as a convenient access place for all
 * ConfigFiles (exposing loadStore/releaseStore methods) for loading/
 * saving.
 * 
 * Each record is bound here to a store with its own filename.
 */
public final class StorageManager {
    
    /**
     * Indexed by store id: 0 settings, 1 scores, 2 saved game. Any other id throws
     * ArrayIndexOutOfBoundsException on the null check.
     */
    public static ConfigFile[] stores = new ConfigFile[3];
    
    private static GameFlags settingsRecord = new GameFlags();
    private static GameStats scoresRecord = new GameStats();
    private static GameSaver savedGameRecord = new GameSaver();
    
    /**
     * No-op if the store is already loaded. The record objects are static, so reloading binds the
     * same instance again.
     */
    public static void loadStore(int storeId){
        if(stores[storeId] != null){
            return;
        }
        switch(storeId){
            case 0:
                stores[storeId] = new ConfigFile("settingsPoker2.conf", settingsRecord);
                break;      
            case 1:
                stores[storeId] = new ConfigFile("scoresPoker2.conf", scoresRecord);
                break;    
            case 2:
                stores[storeId] = new ConfigFile("savedGamePoker2.conf", savedGameRecord);
                break;
        }
    }
    
    /**
     * Only drops the reference to the store.
     */
    public static void releaseStore(int storeId){
        stores[storeId] = null;
        System.gc();
    }
}

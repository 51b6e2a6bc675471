/*
 * Keeps three player settings in a persistent record store: the name, the sms.top5 choice index
 * and the effects choice index. Each setting has a fixed record id. A single shared instance is
 * created on first use. Every static accessor calls ensureInstance before it reads or writes.
 * flush() commits pending changes and does nothing if no accessor has run yet.
 */
package com.bririlin.games.atlantis.midp;

import com.bririlin.framework.midp.store.PersistentStore;

/**
 * Ein Persistenter Datenspeicher für die Applikationseinstellungen
 *
 */
public final class GameSettings extends PersistentStore {

    
    /** Singleton */
    private static GameSettings instance = null;
    
    /**
     * Must equal the number of *_RECORD ids below, because initStore creates exactly this many
     * empty records.
     */
    public static final int RECORD_COUNT = 3;
    public static final String STORE_NAME = "__game_settings";
    
    /**
     * These ids are 1, 2 and 3 because a fresh record store numbers its records from 1, in the
     * order initStore adds them.
     */
    public static final int NAME_RECORD = 1;
    public static final int TOP5_RECORD = 2;
    public static final int EFFECTS_RECORD = 3;
    
    
    public GameSettings() {
        super(STORE_NAME);
    }
    
    
    /**
     * Fills a new store with placeholder records, then writes defaults. Index 0 is the first
     * choice in PlayerForm, so both switches start enabled. Any failure is printed and reported as
     * false.
     */
    protected boolean initStore() {
        
        try {
            for (int i = 0; i < RECORD_COUNT; i++) {
                recordStore.addRecord(null,0,0);
            }
            
            instance.put(NAME_RECORD,"Anonym");
            instance.put(TOP5_RECORD,0);
            instance.put(EFFECTS_RECORD,0);
            
            return true;
            
        } catch (Exception ex) {
            System.out.println("GameSettings.initStore()");
            ex.printStackTrace();
            return false;
        }
        
    }
    
    
    public static void save(String name, int top5, int effects) {
        ensureInstance();
        instance.put(NAME_RECORD,name);
        instance.put(TOP5_RECORD,top5);
        instance.put(EFFECTS_RECORD,effects);
    }
    
    
    public static String loadName() {
        ensureInstance();
        return instance.getString(NAME_RECORD);
    }
    
    public static int loadTop5Index() {
        ensureInstance();
        return instance.getInt(TOP5_RECORD);
    }
    
    public static int loadEffectsIndex() {
        ensureInstance();
        return instance.getInt(EFFECTS_RECORD);
    }
    
    
    /**
     * Calls open() on every call, even when the instance already exists.
     */
    public static void ensureInstance() {
        if (instance == null) {
            instance = new GameSettings();
        }
        instance.open();
    }
    
    
    public static void flush() {
        if (instance != null) {
            instance.commit();
        }
    }
}

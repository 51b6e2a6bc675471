package com.bririlin.framework.midp.highscore;

import com.bririlin.framework.midp.store.PersistentStore;

/**
 * Ein Persistenter Datenspeicher für die lokale Highscoreliste, die besten zuerst
 */
public final class HighscoreStore extends PersistentStore {

    /** Singleton */
    private static HighscoreStore instance = null;

    public static final String STORE_NAME = "__highscores";

    /** Die Anzahl der Plätze */
    public static final int SIZE = 5;

    /**
     * Record 1 holds the number of entries. Rank r (from 0) keeps its name in record 2 + 2r and
     * its score in record 3 + 2r.
     */
    public static final int COUNT_RECORD = 1;


    public HighscoreStore() {
        super(STORE_NAME);
    }


    protected boolean initStore() {

        try {
            // Adds one count record plus a name and a score record for each of the five ranks: 1 +
            // 2 * 5 = 11 records. A new store numbers them from 1, matching the layout above.
            for (int i = 0; i < 1 + 2 * SIZE; i++) {
                recordStore.addRecord(null, 0, 0);
            }
            put(COUNT_RECORD, 0);
            return true;

        } catch (Exception ex) {
            System.out.println("HighscoreStore.initStore()");
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Trage den Punktestand an seinem Rang ein. Ein Stand, der unter allen fünf Plätzen liegt,
     * kommt nicht in die Liste.
     */
    public static void submit(String name, int score) {

        ensureInstance();
        int count = instance.getInt(COUNT_RECORD);
        // Starts below the last entry and moves up while the new score beats the entry above it.
        int rank = count;
        // An equal score ranks below the older one.
        while (rank > 0 && score > instance.getInt(3 + 2 * (rank - 1))) {
            rank--;
        }
        // Only possible on a full list: the score ranks sixth and is dropped.
        if (rank >= SIZE) {
            return;
        }
        // Moves entries down one rank from the bottom up. A full list loses its fifth entry. With
        // count 5 and rank 1, i runs 4, 3, 2, and for i = 4 records 10 and 11 get the contents of
        // records 8 and 9.
        for (int i = Math.min(count, SIZE - 1); i > rank; i--) {
            instance.put(2 + 2 * i, instance.getString(2 * i));
            instance.put(3 + 2 * i, instance.getInt(1 + 2 * i));
        }
        instance.put(2 + 2 * rank, name);
        instance.put(3 + 2 * rank, score);
        // The count never goes past SIZE.
        if (count < SIZE) {
            instance.put(COUNT_RECORD, count + 1);
        }
    }


    /** Die Anzahl der Einträge */
    public static int count() {
        ensureInstance();
        return instance.getInt(COUNT_RECORD);
    }

    public static String getName(int rank) {
        ensureInstance();
        return instance.getString(2 + 2 * rank);
    }

    public static int getScore(int rank) {
        ensureInstance();
        return instance.getInt(3 + 2 * rank);
    }


    /** Leere die Liste */
    public static void clearAll() {
        ensureInstance();
        // Only the count is reset; the old name and score records stay but are no longer read.
        instance.put(COUNT_RECORD, 0);
    }


    private static void ensureInstance() {
        if (instance == null) {
            instance = new HighscoreStore();
        }
        // Opens on every call, because flush closes the store; open returns at once when the store
        // is already open.
        instance.open();
    }


    public static void flush() {
        if (instance != null) {
            instance.commit();
        }
    }


    public static void close() {
        flush();
    }
}

/*
 * Loads numbered map resources into one shared 425-byte buffer through a "resource:" connector
 * URL, and holds a constant byte table.
 */
package com.bririlin.games.atlantis.midp;

import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Diese Klasse erleichtert den Zugriff auf Ressourcen.
 */
public class ResourceLoader {

    
    public static final int TILE_BITS = 5;
    public static final int SPRITE_BITS = 25;
    
    public static final int TILE_SHIFT = 17;
    public static final int SPRITE_SHIFT = 25;
    public static final int MASK_SHIFT = 17;
    
    /**
     * The same buffer is returned by every successful load, so each load overwrites the data an
     * earlier caller received.
     */
    private static byte[] buffer = new byte[425];
    

    /**
     * Konstruktor
     */
    public ResourceLoader() {
    }
    
    /**
     * The map number is appended to the path: loadMap(3) opens "resource:res\map3".
     */
    public static byte[] loadMap(int i) {
        return readResource("res\\map" + i);
    }
    
    /**
     * One read call fills the buffer from the start. Any exception is printed and turned into a
     * null return.
     */
    private static byte[] readResource(String resource) {
        try {
            
            InputStream input = Connector.openInputStream("resource:" + resource);
            input.read(buffer);
            input.close();
     
        } catch (Exception e) {
            System.out.println("Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n" + e);
            System.out.println("exception: " + e.getMessage());
            
            e.printStackTrace();
            // After a failure this returns null. The buffer is kept for the next load.
            return null;
        }
        return buffer;
    }

    
    
    /** 
     * Die statische Datentabelle.
     */
    public static final byte[] DATA_TABLE = {
        -65, 95, 95, 64, 84, 92,
        -65, -1, -1, -1, -1, -25,
        -25, -1, -1, -1, -1, -55,
        -29, -21, -43, -51, -43, -29,
        -1, -127, -67, -67, -67,
        -71, -67, -67, -15, -25, -49,
        -127, -13, -25, -33, -65,
        -82, 123, -43, -66, -43, 107,
        -84, -39, -127, -45, -37,
        -45, -37, -45, -37, -127,
        -1, -2, -4, -7, -30, 85,
        42, 0, -1, 127, 63, 95,
        -89, 82, -88, 0, -63,
        -86, -76, -70, -43, -55, -29,
        -128, -1, -29, -35, -38,
        -68, -86, -108, -63, -1, -17,
        -18, -75, -75, -45, -41,
        -91, -74, 95, -1, -65, -33,
        119, -86, -37, -1, -1, -1,
        -1, -1, -1, -1, -1,
        -1, -1, -1, -1,
        -1, -1, -1, -1,
        -1, -1, -1,
        -1, -1, -1, -1, -1
    };
}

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
     * One 425-byte buffer is shared. Each load overwrites it and returns the same array, so
     * callers must copy the data before the next load.
     */
    private static byte[] buffer = new byte[425];
    

    /**
     * Konstruktor
     */
    public ResourceLoader() {
    }
    
    public static byte[] loadMap(int i) {
        // The resource name is "res\map" followed by the number, with no extension.
        return readResource("res\\map" + i);
    }
    
    private static byte[] readResource(String resource) {
        try {
            
            InputStream input = Connector.openInputStream("resource:" + resource);
            // A single read may fill less than the whole buffer. Bytes left over from an earlier
            // load then remain.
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
        (byte) -65, (byte) 95, (byte) 95, (byte) 64, (byte) 84, (byte) 92, 
        (byte) -65, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte)  -25, 
        (byte) -25, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte)  -55, 
        (byte) -29, (byte) -21, (byte) -43, (byte) -51, (byte) -43, (byte)  -29, 
        (byte) -1, (byte) -127, (byte) -67, (byte)  -67, (byte) -67, (byte)  
        -71, (byte) -67, (byte) -67, (byte) -15, (byte) -25, (byte)  -49, 
        (byte) -127, (byte) -13, (byte) -25, (byte) -33, (byte) -65, (byte)  
        -82, (byte) 123,  (byte)  -43, (byte) -66, (byte) -43,  (byte) 107, 
        (byte) -84,  (byte) -39, (byte) -127, (byte) -45,  (byte) -37, 
        (byte) -45,  (byte) -37, (byte) -45, (byte)  -37, (byte) -127, 
        (byte) -1,  (byte) -2, (byte) -4, (byte) -7, (byte) -30, (byte)  85, 
        (byte) 42, (byte)  0, (byte) -1, (byte) 127, (byte) 63, (byte)  95, 
        (byte)  -89, (byte) 82, (byte) -88, (byte)  0, (byte) -63, (byte)  
        -86, (byte) -76, (byte) -70, (byte) -43, (byte) -55, (byte) -29, 
        (byte)  -128, (byte) -1, (byte) -29, (byte) -35, (byte) -38, (byte)  
        -68, (byte) -86, (byte) -108, (byte) -63, (byte) -1, (byte)  -17, 
        (byte)  -18, (byte) -75, (byte) -75, (byte) -45, (byte) -41, (byte)  
        -91, (byte)  -74, (byte)  95, (byte) -1, (byte) -65, (byte)  -33, 
        (byte) 119, (byte) -86, (byte) -37, (byte) -1, (byte) -1, (byte)  -1, 
        (byte) -1, (byte) -1, (byte)  -1, (byte)  -1, (byte) -1,
        (byte) -1, (byte)  -1, (byte)  -1, (byte) -1,  
        (byte) -1, (byte)  -1, (byte)  -1, (byte) -1, 
        (byte) -1, (byte)  -1, (byte)  -1,
        (byte) -1, (byte)  -1, (byte)  -1, (byte) -1, (byte) -1
    };
}

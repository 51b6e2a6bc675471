/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Sound): no phone speaker here, each
 * tone prints one line to standard output.
 */
package com.siemens.mp.game;

public class Sound {

    public static void playTone(int frequency, int time) {
        System.out.println("Sound.playTone " + frequency + " Hz " + time + " ms");
    }
}

/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Vibrator): no vibration motor here,
 * each call prints one line to standard output.
 */
package com.siemens.mp.game;

public class Vibrator {

    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator.triggerVibrator " + duration + " ms");
    }
}

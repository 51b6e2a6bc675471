/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Light): no phone light here, each call
 * prints one line to standard output.
 */
package com.siemens.mp.game;

public class Light {

    public static void setLightOn() {
        System.out.println("Light.setLightOn");
    }

    public static void setLightOff() {
        System.out.println("Light.setLightOff");
    }
}

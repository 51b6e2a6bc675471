package com.bririlin.framework.midp.app;

import com.bririlin.ui.Navigator;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Die Basis eines Spiels: merkt sich das laufende MIDlet und seinen Navigator
 */
public abstract class GameMidlet extends MIDlet {

    /** Das laufende MIDlet */
    private static GameMidlet midlet = null;

    /** Der Navigator des laufenden MIDlets */
    private static Navigator navigator = null;


    /**
     * Merke den Navigator, an den die Screens ihre Auswahl weitergeben.
     */
    protected void register(Navigator nav) {
        // display() and show() read the MIDlet stored here, so register must run before any screen
        // is shown or navigator() is asked.
        midlet = this;
        navigator = nav;
    }


    /**
     * Der registrierte Navigator
     */
    public static Navigator navigator() {
        return navigator;
    }


    /**
     * Das <code>Display</code> des laufenden MIDlets
     */
    public static Display display() {
        return Display.getDisplay(midlet);
    }


    /**
     * Zeige den übergebenen Screen
     */
    public static void show(Displayable screen) {
        display().setCurrent(screen);
    }


    /**
     * Wechsle zu dem übergebenen Screen
     */
    public void switchTo(Displayable screen) {
        // Shows the screen on the registered MIDlet's display, which need not be this instance.
        show(screen);
    }
}

package com.bririlin.ui;

import javax.microedition.lcdui.Displayable;

/**
 * Wechselt zwischen den Screens einer Applikation
 */
public interface Navigator {

    /**
     * Kehre von dem übergebenen Screen zurück
     * @param screen Der Screen, der verlassen wird
     */
    void back(Displayable screen);

    /**
     * Zeige den Screen mit dem übergebenen Menü-Index
     * @param which Der Index des Menüeintrags
     */
    void displayScreen(int which);
}

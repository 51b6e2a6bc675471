package com.bririlin.framework.midp.highscore;

import com.bririlin.ui.Navigator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Zeigt die lokale Highscoreliste: Rang, Name und Punkte, die besten zuerst
 */
public class HighscoreScreen extends Form implements CommandListener {

    /** Der Navigator */
    private Navigator navigator = null;

    /** Das Zurück Kommando */
    private Command backCommand = new Command("Zurück", Command.BACK, 2);


    /**
     * Erzeuge einen neuen <code>HighscoreScreen</code>
     * @param nav Der Navigator
     * @param title Der Titel
     */
    public HighscoreScreen(Navigator nav, String title) {
        super(title);
        navigator = nav;
        addCommand(backCommand);
        setCommandListener(this);
    }


    /**
     * Lies die Liste neu aus dem Speicher.
     */
    public void refresh() {

        // Clears the old lines first, so repeated refreshes do not append the list twice.
        deleteAll();
        int count = HighscoreStore.count();
        for (int i = 0; i < count; i++) {
            // Ranks are shown from 1. Every line ends in a newline, e.g. "1. Anonym 120\n".
            append((i + 1) + ". " + HighscoreStore.getName(i) + " " + HighscoreStore.getScore(i) + "\n");
        }
        // Closes the store again after reading; the next HighscoreStore call reopens it.
        HighscoreStore.flush();
    }


    public void commandAction(Command command, Displayable displayable) {
        // Back is the only command added, so any command leads back.
        navigator.back(this);
    }
}

/*
 * Shows the help topics as an implicit list with icons. Choosing a topic copies its title and text
 * into one shared StringItem and shows the detail form that holds it. On the detail form, Zurück
 * returns to the list. Menü on either screen runs a garbage collection and hands control to
 * navigator.back, which Mpfmpf answers by resetting and showing the main menu. Titles, texts and
 * icons are parallel arrays indexed by list position.
 */
package com.bririlin.games.atlantis.midp;

import com.bririlin.framework.midp.app.GameMidlet;
import com.bririlin.ui.Navigator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Implementiert einen einfachen Hilfe-Screen
 */
public class HelpList extends List implements CommandListener {

    /** Die Anzahl der Hilfe-Themen */
    private static final int TOPIC_COUNT = 4;
    
    /** Die Hilfethemen */
    private static final String[] topicTitles  = {"Aufgabe", "Steuerung", "Punkte", "Highscore"};
    
    /** Die Text zu den Hilfethemen */
    private static final String[] topicTexts = {
            "Der Taucher muss auf dem Weg durch das Labyrinth alle Perlen aufsammeln ohne von den " +
            "Krebsen gefressen zu werden. Findet der Taucher eine Amphore, dann kann er die, nun " +
            "in Rochen verwandelten Krebse fangen und so zusätzliche Punkte sammeln. Wenn der " +
            "Taucher alle Perlen aufgesammelt hat, erscheint ein Schlüssel den der Taucher zum " +
            "Ausgang bringen muss um ins nächste Level zu gelangen. Der Ausgang befindet sich am " +
            "Startpunkt des Tauchers.",
            "Die Steuerung erfolgt mit den Cursortasten oder mit den Tasten 2, 4, 6, 8.",
            "Perle 10 Punkte\nAmphore 100 Punkte\nRochen 100 Punkte\nLevel beenden 1000 Punkte",
            "Es gibt eine lokale Highscoreliste, die am Handy gespeichert wird und eine "+
            "sms.top5 Liste, die über das Internet abgerufen werden kann."
        };
     
    /** und ihre Icons */
    private static final Image[] topicIcons = {Mpfmpf.getImage("icn_abort.png"),Mpfmpf.getImage("icn_abort.png"), Mpfmpf.getImage("icn_abort.png"),Mpfmpf.getImage("icn_abort.png")};
    
    /** Der Navigator */
    private Navigator navigator = null;
    
    /** Das Formular zum betrachten des Hilfe-Textes */
    private Form detailForm = null;
    
    /** Das Textfeld */
    private StringItem detailItem = null;
    
    /** Das Zurück Kommando */
    private static Command backCommand = new Command("Zurück",Command.SCREEN,2);
    
    /** Das Menü Kommando */
    private static Command menuCommand = new Command("Menü",Command.EXIT,3);
    
    /** Das OK Kommando */
    private static Command okCommand = new Command("OK",Command.OK,2);
    
    
    /**
     * Erzeuge eine neue <code>HelpList</code>
     */
    public HelpList(Navigator nav) {
        
        // The list builds one entry per title, each with the icon at the same index, so
        // topicTitles and topicIcons must have the same length.
        super("Hilfe", List.IMPLICIT, topicTitles, topicIcons);
        navigator = nav;
        detailForm = new Form("Hilfe");
        // A single StringItem serves every topic; its label and text are overwritten on each
        // selection rather than building a form per topic.
        detailItem = new StringItem(null,null);
        detailForm.append(detailItem);
        detailForm.setCommandListener(this);
        detailForm.addCommand(backCommand);
        detailForm.addCommand(menuCommand);
        
        // The list gets only the Menü command. Choosing an entry arrives as List.SELECT_COMMAND
        // because the list is IMPLICIT.
        this.addCommand(menuCommand);

        setCommandListener(this);
    }
    
    
    /**
     * Dispatches on which screen sent the command, because this one listener is registered on both
     * the list and the detail form.
     */
    public void commandAction(Command command, Displayable displayable) {
        
        if (displayable == this) {
            if (command == List.SELECT_COMMAND) {
                // The selected position indexes topicTitles and topicTexts directly. For example,
                // entry 2 shows "Punkte" with the score table text.
                int i = getSelectedIndex();
                detailItem.setLabel(topicTitles[i]);
                detailItem.setText(topicTexts[i]);
                
                GameMidlet.show(detailForm);
                
            } else {
                // On the list, any command other than select can only be Menü, since that is the
                // only command added there.
                System.gc();
                navigator.back(this);
            }
        } else if (displayable == detailForm) {
            if (command == menuCommand) {
                System.gc();
                navigator.back(this);
            } else {
                // Only Zurück reaches this branch. It redisplays the list itself, and the list
                // keeps its current selection.
                GameMidlet.show(this);
            }
        }
    }
}

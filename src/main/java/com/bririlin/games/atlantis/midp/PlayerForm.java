/*
 * Edits the player name, the effects on/off switch and the sms.top5 yes/no choice. loadSettings
 * copies the stored values from GameSettings into the fields and into the public static flags that
 * other code reads. OK saves the fields and updates the flags to match. Every command flushes the
 * store and returns through the navigator, which Mpfmpf routes back to the options list. For both
 * choice groups, index 0 means enabled.
 */
package com.bririlin.games.atlantis.midp;

import com.bririlin.ui.Navigator;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Ein <code>Form</code> zum Erfassen und Speichern von Persönlichen Einstellungen
 */
public class PlayerForm extends Form implements CommandListener {

    /** Der Navigator */
    private Navigator navigator = null;
    
    /** Das Namensfeld */
    private TextField nameField = null;
    
    /** Die Top5 Aktivierung */
    private ChoiceGroup top5Choice = null;
    
    /** Die Effekte Aktivierung */
    private ChoiceGroup effectsChoice = null;
    
    /** OK kommando */
    private Command okCommand = null;
    
    /** Abbruch kommando */
    private Command cancelCommand = null;
    
    /** Choice-Labels für ChoiceGroups */
    private static String[] yesNoLabels = {"Ja", "Nein"};
    /**
     * The order matters: index 0 ("Ein", like "Ja" above) is treated as enabled in both
     * loadSettings and commandAction.
     */
    private static String[] onOffLabels = {"Ein", "Aus"};
    
    /** Status der Top5 Aktivierung */
    public static boolean top5Enabled = false;
    
    /** Status der Effekte Aktivierung */
    public static boolean effectsEnabled = true;
    
    /** Status der Highscoren Aktivierung */
    public static boolean scoresEnabled = true;
    
    /** Der Name des Spielers */
    public static String playerName = null;
    
    
    
    /**
     * Erzeuge ein neues <code>PlayerForm</code>
     * @param nav Der Navigator
     */
    public PlayerForm(Navigator nav) {
        
        super("Spielerdaten");
        navigator = nav;
        
        // The field accepts at most 10 characters of any kind.
        nameField = new TextField("Name","",10,TextField.ANY);
        effectsChoice = new ChoiceGroup("Effekte ein?",ChoiceGroup.EXCLUSIVE,onOffLabels,null);
        top5Choice = new ChoiceGroup("sms.top5",ChoiceGroup.EXCLUSIVE,yesNoLabels,null);
        
        okCommand = new Command("OK",Command.SCREEN,2);
        cancelCommand = new Command("Abbruch",Command.EXIT,2);
        
        this.append(nameField);
        this.append(effectsChoice);
        this.append(top5Choice);
        
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        
        this.setCommandListener(this);
        
        // Loading in the constructor sets the static flags as soon as the form exists, even before
        // it is first shown.
        loadSettings();
        GameSettings.flush();
    }
     
     
    /**
     * Lade gespeicherte Spieler Einstellungen
     */
    public void loadSettings() {

        // Each GameSettings read calls ensureInstance, and the flush at the end commits whatever
        // the store has pending.
        playerName = GameSettings.loadName();
        nameField.setString(playerName);
                
        int index = GameSettings.loadEffectsIndex();
        // The stored index is selected directly, so it must be 0 or 1 to match the two labels.
        effectsChoice.setSelectedIndex(index,true);
                
        // The flag follows the stored index: 0 becomes true and 1 becomes false.
        if (index == 0) { effectsEnabled = true; } else { effectsEnabled = false; }
                
        index = GameSettings.loadTop5Index();
        top5Choice.setSelectedIndex(index,true);
                
        if (index == 0) { top5Enabled = true; } else { top5Enabled = false; }
        
        GameSettings.flush();
    }

    
    /**
     * Wird ausgeführt wenn ein Kommando eintrifft.
     */
    public void commandAction(Command command, Displayable displayable) {
    
        // Only OK saves. Abbruch skips the save but still flushes and navigates back, leaving the
        // typed values in the fields until loadSettings overwrites them.
        if (command == okCommand) {
            
            int top5 = top5Choice.getSelectedIndex();
            int effects = effectsChoice.getSelectedIndex();
            
            // Surrounding spaces are removed before the length check and the save.
            playerName = nameField.getString().trim();
            
            if (playerName.length() > 10) {
                playerName = playerName.substring(0,9);
            }
         
            // The raw choice indices are stored, so loadSettings can reselect the same entries
            // later.
            GameSettings.save(playerName, top5, effects);
            
            // The flags are set from the same indices that were just saved, so memory and storage
            // agree.
            if (top5 == 0) { top5Enabled = true; } else { top5Enabled = false; }
            if (effects == 0) { effectsEnabled = true; } else { effectsEnabled = false; }
        }
        
        GameSettings.flush();
        System.gc();
        navigator.back(this);
    }

}

/*
 * Acts as the MIDlet and the navigator for the game. The constructor builds the main menu, splash
 * canvas, player form, options list and highscore confirm list up front, and registers for
 * incoming SMS data. startApp shows the splash once. When the splash is dismissed by timer or key,
 * IntroCanvas calls versionControl, which shows the main menu. displayScreen maps menu indices 0
 * to 6 to the game, options, sms.top5 request, highscores, help and exit. back() and commandAction
 * route between the secondary screens. Static fields hold the screens and threads so the static
 * helpers playSound and sendSMS can use them.
 */
package com.bririlin.games.atlantis.midp;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;
import com.bririlin.framework.midp.highscore.HighscoreScreen;
import com.bririlin.framework.midp.highscore.HighscoreStore;
import com.bririlin.framework.midp.app.GameMidlet;
import com.bririlin.ui.IntroCanvas;
import com.bririlin.ui.MainMenu;
import com.bririlin.ui.Navigator;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class Mpfmpf extends GameMidlet 
      implements Navigator, ConnectionListener, CommandListener {

    
    /**
     * Loaded once at class initialization through getImage, which yields null instead of throwing
     * when a resource is missing.
     */
    public static final Image iconOk = getImage("icn_ok.png");
    public static final Image iconCancel = getImage("icn_cancel.png");
    public static final Image iconAbort = getImage("icn_abort.png");
    public static final Image iconNames = getImage("icn_names.png");
    public static final Image iconScore = getImage("icn_score2.png");
    /**
     * Parallel to optionsLabels: three icons for three entries, in the same order.
     */
    private static final Image [] optionsIcons = {iconNames, iconScore, iconCancel};
    /**
     * Parallel to yesNoChoices, so "Ja" gets the OK icon and "Nein" the cancel icon.
     */
    private static final Image [] confirmIcons = {iconOk, iconCancel};
    
    
    private static MainMenu mainMenu = null;
    private static AtlantisCanvas game = null;
    private static Thread gameThread = null;
    private static Thread soundThread = null;
    private static Displayable playerForm = null;
    private static Displayable helpList = null;
    private static Displayable highscoreScreen = null;
    private static Displayable splash = null;
    private static Alert highscoreAlert;
    private static Connection smsConnection;

    
    /**
     * Public and static so other classes can reach the options list. commandAction tells it apart
     * from highscoreConfirm by identity.
     */
    public static List scrnOptions = null;
    private static List highscoreConfirm = null;
    private static final String[] yesNoChoices = {"Ja", "Nein"};
    private static final String[] optionsLabels = {"Spielerdaten", "Highscores löschen", "Zurück"};

    private String expiredMessage = "Die Gültigkeitsdauer dieser Applikation ist abgelaufen, die " +
      "aktuelle Version finden Sie auf Ihrem WAP-Portal"; 
      
    private static ToneRunner toneRunner = null;
    
    public Mpfmpf() {
        super();
        
        System.gc();
        Thread.yield();
        
        register(this);
        
        // The image arrays are sized before loading. If one load throws, the rest of that try
        // block is skipped and the later slots stay null.
        Image[] splashImages = new Image[2];
        Image[] screenImages = new Image[2];
        
        Image[] menuImages = new Image[7]; 
        Image[] selectionImages = new Image[1];
        
        try {
            screenImages[0] = Image.createImage("/mnuscrn_1.png");
            screenImages[1] = Image.createImage("/mnuscrn_2.png");
            
            menuImages[0] = Image.createImage("/mnu_new.png");
            menuImages[1] = Image.createImage("/mnu_cont.png");
            menuImages[2] = Image.createImage("/mnu_options.png");
            menuImages[3] = Image.createImage("/mnu_top5.png");
            menuImages[4] = Image.createImage("/mnu_scores.png");
            menuImages[5] = Image.createImage("/mnu_help.png");
            menuImages[6] = Image.createImage("/mnu_exit.png");
            selectionImages = new Image[1];
            selectionImages[0] = Image.createImage("/selection.png");
            
        } catch (Exception ex) {
            
            ex.printStackTrace();
        }
    
        // MainMenu is built even when some images failed to load, so it may receive null entries.
        mainMenu = new MainMenu(screenImages, menuImages, selectionImages, 15, 45);
    
        try {
            splashImages[0] = Image.createImage("/intro_atlantic_1.png");
            splashImages[1] = Image.createImage("/intro_atlantic_2.png");
            
        } catch (Exception ex) {
            
            ex.printStackTrace();
        }
       
        // The splash gets this object as its navigator. IntroCanvas.dismiss casts the navigator
        // back to Mpfmpf to call versionControl, so the splash only works with this class.
        splash = new IntroCanvas(this,splashImages[0], splashImages[1]);
        // Building the form here runs its loadSettings, so the static player flags are set from
        // storage at startup.
        playerForm = new PlayerForm(this);
        
        scrnOptions = new List("Optionen", List.IMPLICIT, optionsLabels, optionsIcons);
        highscoreConfirm = new List("Highscores löschen?", List.IMPLICIT, yesNoChoices, confirmIcons);
        
        // This object listens to both lists; commandAction separates them by comparing the
        // Displayable it receives.
        scrnOptions.setCommandListener(this);
        highscoreConfirm.setCommandListener(this);
        
        toneRunner = new ToneRunner();
        
        // Registers this object to receive incoming SMS data through receiveData.
        Connection.setListener(this);
        
        System.gc();
        
    }
    
    
    public void startApp() {
        
        Light.setLightOn();
        // On a resume after a pause the splash is gone, and the current screen stays.
        if (splash != null) {
            ((IntroCanvas)splash).scheduleHide(5000);
            // The timer was scheduled just before showing. After 5000 ms, or on an earlier key
            // press, IntroCanvas.dismiss replaces the splash with the main menu.
            show(splash);
            splash = null;
        }
    }
    
    
    public void pauseApp() {
        
    }
    
    
    /**
     * Switches the backlight off again and drops the static screen and game references so they can
     * be collected. Case 6 of displayScreen calls this before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        
        Light.setLightOff();

        gameThread = null;
        
        mainMenu = null;
        playerForm = null;
        helpList = null;
        highscoreScreen = null;
        splash = null;
        
        game = null;
    }

    
    /**
     * The player form returns to the options list it was opened from. Every other screen, such as
     * help or highscores, returns to a freshly reset main menu.
     */
    public void back(Displayable screen) {
        
        if (screen == playerForm) {
            switchTo(scrnOptions);
        } else {
            mainMenu.reset();
            switchTo(mainMenu);
        }
    }

    
    /**
     * Runs once the splash is dismissed. It resets the main menu and makes it current directly
     * through the display.
     */
    public void versionControl() {
        
        Calendar currentDate = Calendar.getInstance();
        
        
        Calendar expirationDate = Calendar.getInstance();
        expirationDate.set(Calendar.YEAR,2002);
        expirationDate.set(Calendar.MONTH,Calendar.MAY);
        expirationDate.set(Calendar.HOUR_OF_DAY,0);
        expirationDate.set(Calendar.MINUTE,0);
        expirationDate.set(Calendar.SECOND,0);
        
        mainMenu.reset();
        GameMidlet.display().setCurrent(mainMenu);

    }
    
    
    /**
     * Values outside 0 to 6 match no case and change nothing.
     */
    public void displayScreen(int which) {

        switch (which) {
            case 0:
                // A new game builds the canvas the first time. After that it calls startGame to
                // restart the existing canvas instead of allocating a new one.
                if (game == null) {
                    game = new AtlantisCanvas(this);
                    
                } else {
                    game.startGame();
                }
                
                // Every entry to the game starts a fresh thread over the same canvas Runnable.
                gameThread = new Thread(game);
                gameThread.start();
                super.switchTo(game);
                break;
                
            case 1:
                // Continue resumes the existing canvas without calling startGame. Only when no
                // game exists yet does it behave like a first new game.
                if (game == null) {
                    game = new AtlantisCanvas(this);
                }
                gameThread = new Thread(game);
                gameThread.start();
                super.switchTo(game);
                break;
                
            case 2:
                super.switchTo(scrnOptions);
                break;
                
            case 3:
                // The send result picks the menu state: showSent after a successful send, a plain
                // reset after a failure.
                if (sendSMS("102|6")) {
                    mainMenu.showSent();
                } else {
                    mainMenu.reset();
                }
                super.switchTo(mainMenu);
                break;
                
            case 4:
                // The highscore screen is created lazily once and refreshed on every visit, so it
                // shows the current store contents.
                if (highscoreScreen == null) {
                    highscoreScreen = new HighscoreScreen(this, "Highscores");
                }
                ((HighscoreScreen)highscoreScreen).refresh();
                super.switchTo(highscoreScreen);
                break;
                
            case 5:
                // The help list is created on first use and kept afterwards; its topic selection
                // persists between visits.
                if (helpList == null) {
                    helpList = new HelpList(this);
                }
                super.switchTo(helpList);
                break;
                
            case 6:
                destroyApp(false);
                notifyDestroyed();
                break;
        }
    }

    
    public static void playSound(int id) {
        
        // Each sound thread gets its own ToneRunner, so a later sound cannot change its tone.
        toneRunner = new ToneRunner();
        toneRunner.setTone(id); 
        soundThread = new Thread(toneRunner);
        soundThread.start();
    }
    
 
    /**
     * Handles an incoming SMS reply. Data starting with "+" becomes a congratulation: "+3" yields
     * "Atlantic\n\nGratuliere! Du bist 3". Any other message drops only its first character.
     */
    public void receiveData(byte[] data) { 
        
        String msg = new String(data);
        String text = null;
        
        if (msg.startsWith("+")) {
            text = "Atlantic\n\nGratuliere! Du bist " + msg.substring(1); 
        } else {
            text = msg.substring(1);
        }
        
        // Stops a running game loop before the alert takes over the display.
        if (game != null) {
            game.stopLoop();
        }

        mainMenu.reset();
        // One alert is created and reused; later messages only replace its text.
        if (highscoreAlert == null) {
            highscoreAlert = new Alert("Highscore",text,null,AlertType.INFO);
        } else {
            highscoreAlert.setString(text);
        }
        
        // Shows the alert and then the reset main menu once the alert is dismissed.
        GameMidlet.display().setCurrent(highscoreAlert,mainMenu);
    }

    
    /**
     * The connection is opened on first use and reused. Any exception while sending is reported as
     * false, which displayScreen turns into a menu reset.
     */
    public static boolean sendSMS(String text) {
        
        if (smsConnection == null) {
            smsConnection = new Connection("SMS:+490000000000");
        }
        
        try {
            smsConnection.send(text.getBytes());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    
    /**
     * Lade ein <code>Image</code> mit dem übergebenen Namen.
     */
    public static Image getImage(String name) {
        
        System.gc();
        
        try {    
            return Image.createImage("/" + name);
        } catch (Exception ex) {  
            return null;
        }
    }

    
    /**
     * Both lists are IMPLICIT, so choosing an entry triggers this, and the selected index decides
     * the action.
     */
    public void commandAction(Command command, Displayable screen) {
     
        if (screen == scrnOptions) {
            if (scrnOptions.getSelectedIndex() == 0) {
                // The form can be null here after destroyApp has cleared it, so it is rebuilt on
                // demand.
                if (playerForm == null) {
                    playerForm = new PlayerForm(this);
                }
                ((PlayerForm)playerForm).loadSettings();
                super.switchTo(playerForm);
            } else if (scrnOptions.getSelectedIndex() == 1) {
                switchTo(highscoreConfirm);
            } else if (scrnOptions.getSelectedIndex() == 2) {
                mainMenu.reset();
                switchTo(mainMenu);
            }    
        } else if (screen == highscoreConfirm) {
            // Index 0 is "Ja". Highscores are cleared and flushed to storage at once, and both
            // answers lead back to the options list.
            if (highscoreConfirm.getSelectedIndex() == 0) {
               HighscoreStore.clearAll();
               HighscoreStore.flush();
               switchTo(scrnOptions);
            } else {
                switchTo(scrnOptions);
            }
        }
    }
    
    
    /**
     * Ein <code>Runnable</code> zum abspielen von Tönen
     *
     */
    public static class ToneRunner implements Runnable {
        
        private int tone = 0;
       
        public void setTone(int i) {
            tone = i;
        }
        
        public void run() {
            try {
            // Each sleep is at least as long as the note before it, so the notes sound one after
            // another. Ids outside 0 to 5 play nothing, and any exception ends the sequence
            // silently.
            switch (tone) {
                
                case 0:
                    Sound.playTone(440, 30); Thread.sleep(30);
                    Sound.playTone(220, 30); Thread.sleep(30);
                    Sound.playTone(440, 30); Thread.sleep(30);
                    Sound.playTone(220, 30); Thread.sleep(30);
                    Sound.playTone(440, 40); Thread.sleep(40);
                    Sound.playTone(220, 50); Thread.sleep(50);
                    Sound.playTone(110, 70); Thread.sleep(70);
                    break;
                
                case 1:
                    Sound.playTone(200, 40); Thread.sleep(40);
                    Sound.playTone(250, 30); Thread.sleep(30);
                    Sound.playTone(350, 25); Thread.sleep(25);
                    Sound.playTone(500, 25); Thread.sleep(25);
                    Sound.playTone(700, 25); Thread.sleep(25);
                    Sound.playTone(950, 25); Thread.sleep(25);
                    Sound.playTone(1250, 25); Thread.sleep(25);
                    Sound.playTone(1600, 25); Thread.sleep(25);
                    break;
                
                case 2:
                    // A 100 ms note followed by a 150 ms sleep leaves a 50 ms gap before the next
                    // note.
                    Sound.playTone(440, 100); Thread.sleep(150);
                    Sound.playTone(880, 75); Thread.sleep(75);
                    break;
                    
                case 3:
                    Sound.playTone(440, 100); Thread.sleep(150);
                    Sound.playTone(660, 100); Thread.sleep(150);
                    Sound.playTone(440, 100); Thread.sleep(150);
                    Sound.playTone(660, 100); Thread.sleep(150);
                    break;
                    
                case 4:
                    Sound.playTone(440, 100); Thread.sleep(150);
                    Sound.playTone(660, 100); Thread.sleep(150);
                    Sound.playTone(880, 100); Thread.sleep(150);
                    Sound.playTone(440, 100); Thread.sleep(150);
                    Sound.playTone(880, 100); Thread.sleep(150);
                    Sound.playTone(440, 100); Thread.sleep(100);
                    break;
                    
                case 5:
                    Sound.playTone(330, 100); Thread.sleep(150);
                    Sound.playTone(220, 200); Thread.sleep(250);
                    break;
            } 
            } catch (Exception ex) {}
        }
    }
}

/*
 * Runs the MIDlet headless through Phone and follows its screen flow: the splash leads to the main
 * menu by a key or after five seconds, a pause and resume keep the shown screen, and the menu
 * entries open the options list, highscores, help and exit. Each test starts fresh, and tearDown
 * ends it through menu entry 6.
 */
package com.bririlin.games.atlantis.midp;

import static com.bririlin.games.atlantis.midp.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bririlin.framework.midp.highscore.HighscoreScreen;
import com.bririlin.ui.IntroCanvas;
import com.bririlin.ui.MainMenu;

/** Start, main menu, options list, help and exit, as the phone runs them. */
public class MenuTest {

    @After
    public void tearDown() throws Exception {
        exit();
    }

    @Test
    public void splashShowsAndAKeyGivesTheMainMenu() throws Exception {
        start("memory");
        waitFor(IntroCanvas.class);
        assertTrue(printed().contains("Light.setLightOn"));
        key(Canvas.KEY_NUM1);
        waitFor(MainMenu.class);
    }

    @Test
    public void aResumeAfterAPauseKeepsTheCurrentScreen() throws Exception {
        MainMenu menu = startAtMenu();
        // Pausing and resuming must keep the same MainMenu instance on the display.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(menu, waitFor(MainMenu.class));
    }

    @Test
    public void splashGivesTheMainMenuAfterFiveSeconds() throws Exception {
        start("memory");
        waitFor(IntroCanvas.class);
        // 5200 ms is just past the splash's five seconds.
        Thread.sleep(5200);
        waitFor(MainMenu.class);
    }

    @Test
    public void menuKeysMoveThroughTheEntriesAndFireOpensOne() throws Exception {
        MainMenu menu = startAtMenu();
        // Down, down, up and down again leave the selection on entry 2, so FIRE opens Optionen;
        // choosing item 2 there returns to the menu.
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM2);
        key(menu.getKeyCode(Canvas.DOWN));
        key(menu.getKeyCode(Canvas.FIRE));
        assertEquals("Optionen", waitFor(List.class).getTitle());
        choose(2);
        waitFor(MainMenu.class);
        menu(4);
        waitFor(HighscoreScreen.class);
        command("Zurück");
        // Back in the menu, the selection starts again at entry 0; up from there wraps to exit.
        waitFor(MainMenu.class);
        // Up wraps from entry 0 to 6, key 2 moves on to 5, and key 5 opens help.
        key(menu.getKeyCode(Canvas.UP));
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM5);
        assertEquals("Hilfe", waitFor(HelpList.class).getTitle());
    }

    @Test
    public void optionsListLeadsToPlayerDataClearingAndBack() throws Exception {
        startAtMenu();
        menu(2);
        waitFor(List.class);
        choose(0);
        waitFor(PlayerForm.class);
        command("Abbruch");
        assertEquals("Optionen", waitFor(List.class).getTitle());
        // Item 1 asks whether to clear the highscores, and answer 1 returns to the options list.
        choose(1);
        assertEquals("Highscores löschen?", waitFor(List.class).getTitle());
        choose(1);
        assertEquals("Optionen", waitFor(List.class).getTitle());
        choose(2);
        waitFor(MainMenu.class);
    }

    @Test
    public void helpShowsATopicsTextAndReturnsToTopicsOrMenu() throws Exception {
        startAtMenu();
        menu(5);
        waitFor(HelpList.class);
        // Topic 1 shows the controls, and Zurück returns to the topics; topic 3 shows the
        // highscore text, and Menü goes straight back to the main menu.
        choose(1);
        StringItem text = (StringItem) waitFor(Form.class).get(0);
        assertEquals("Steuerung", text.getLabel());
        assertTrue(text.getText().contains("2, 4, 6, 8"));
        command("Zurück");
        waitFor(HelpList.class);
        choose(3);
        assertEquals("Highscore", ((StringItem) waitFor(Form.class).get(0)).getLabel());
        command("Menü");
        waitFor(MainMenu.class);
    }

    @Test
    public void exitTurnsTheLightOffAndEndsTheMidlet() throws Exception {
        startAtMenu();
        // Entry 6 switches the light off, and afterwards the MIDlet is no longer the current one.
        menu(6);
        assertTrue(printed().contains("Light.setLightOff"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

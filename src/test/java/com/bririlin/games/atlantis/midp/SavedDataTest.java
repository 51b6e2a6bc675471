/*
 * Checks that player data and highscores survive in the record store, by driving the game through
 * the Phone helpers: start, key presses, menu and list choices and commands, each followed by
 * waitFor on the screen expected next. The player test starts the game twice, once to save and
 * once to read back and cancel. The highscore tests fill the store through HighscoreStore and then
 * read it with highscores().
 */
package com.bririlin.games.atlantis.midp;

import static com.bririlin.games.atlantis.midp.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import com.bririlin.framework.midp.highscore.HighscoreStore;
import com.bririlin.ui.IntroCanvas;
import com.bririlin.ui.MainMenu;

/** Player data and highscores in the record store. */
public class SavedDataTest {

    @After
    public void tearDown() throws Exception {
        // This runs after every test, including one that fails before reaching its own exit call.
        exit();
    }

    /** Opens Optionen > Spielerdaten. */
    private PlayerForm playerForm() throws Exception {
        // Main menu entry 2 opens the Optionen list, and its entry 0 opens the player form; each
        // step waits for its screen before the next input.
        menu(2);
        waitFor(List.class);
        choose(0);
        return waitFor(PlayerForm.class);
    }

    @Test
    public void playerDataSavedWithOkIsThereAtTheNextStartAndAbbruchSavesNothing() throws Exception {
        // This uses the low six digits of nanoTime, so 123456789 gives "P456789", which is
        // unlikely to match a name left by an earlier run.
        String name = "P" + System.nanoTime() % 1000000;
        start("file");
        waitFor(IntroCanvas.class);
        // KEY_NUM5 leaves the intro for the main menu.
        key(Canvas.KEY_NUM5);
        waitFor(MainMenu.class);
        PlayerForm form = playerForm();
        ((TextField) form.get(0)).setString(name);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        command("OK");
        assertEquals("Optionen", waitFor(List.class).getTitle());
        // Choice group 1 at index 1 turns effects off, and group 2 at index 0 turns the top 5 on.
        assertFalse(PlayerForm.effectsEnabled);
        assertTrue(PlayerForm.top5Enabled);
        exit();

        // On the second start the form must show what OK stored in the first.
        start("file");
        waitFor(IntroCanvas.class);
        key(Canvas.KEY_NUM5);
        waitFor(MainMenu.class);
        form = playerForm();
        assertEquals(name, ((TextField) form.get(0)).getString());
        assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        ((TextField) form.get(0)).setString("Anders");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        // Abbruch must drop both "Anders" and index 0, so reopening the form through choose(0)
        // shows the stored name again.
        command("Abbruch");
        waitFor(List.class);
        choose(0);
        assertEquals(name, ((TextField) waitFor(PlayerForm.class).get(0)).getString());
        assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        assertFalse(PlayerForm.effectsEnabled);
    }

    @Test
    public void highscoresStandBestFirstAndALowerSixthStaysOut() throws Exception {
        startAtMenu();
        // There are six scores for a list of five. The two 300s keep their submit order, S1 before
        // S3, and the 10 falls off as the lowest.
        int[] scores = {50, 300, 100, 300, 400, 10};
        for (int i = 0; i < scores.length; i++) {
            HighscoreStore.submit("S" + i, scores[i]);
        }
        HighscoreStore.close();
        assertEquals("1. S4 400\n2. S1 300\n3. S3 300\n4. S2 100\n5. S0 50\n", highscores());
    }

    @Test
    public void clearingWithJaEmptiesTheListAndNeinKeepsIt() throws Exception {
        startAtMenu();
        HighscoreStore.submit("Anonym", 120);
        HighscoreStore.close();
        menu(2);
        waitFor(List.class);
        choose(1);
        waitFor(List.class);
        // In this question list, entry 1 is Nein and entry 0 is Ja. Both lead back to the Optionen
        // list, where entry 2 returns to the main menu.
        choose(1);
        waitFor(List.class);
        choose(2);
        waitFor(MainMenu.class);
        assertEquals("1. Anonym 120\n", highscores());
        menu(2);
        waitFor(List.class);
        choose(1);
        waitFor(List.class);
        choose(0);
        assertEquals("Optionen", waitFor(List.class).getTitle());
        choose(2);
        waitFor(MainMenu.class);
        // An empty list gives the empty string, with no lines.
        assertEquals("", highscores());
    }
}

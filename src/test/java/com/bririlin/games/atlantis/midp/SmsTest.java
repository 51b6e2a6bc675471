package com.bririlin.games.atlantis.midp;

import static com.bririlin.games.atlantis.midp.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import com.bririlin.ui.MainMenu;

/** The sms.top5 query and incoming SMS. */
public class SmsTest {

    @After
    public void tearDown() throws Exception {
        exit();
    }

    @Test
    public void top5EntrySendsTheQueryAndTheMenuShowsItWasSent() throws Exception {
        MainMenu menu = startAtMenu();
        menu(3);
        assertTrue(printed().contains("SMS to SMS:+490000000000: 102|6\n"));
        assertSame(menu, waitFor(MainMenu.class));
        // The menu's sent flag is read reflectively; it is set after sending and cleared again by
        // KEY_NUM8.
        assertTrue("sent shown", (Boolean) get(menu, "sent"));
        key(Canvas.KEY_NUM8);
        assertFalse((Boolean) get(menu, "sent"));
    }

    @Test
    public void incomingSmsShowsTheHighscoreAlertThenTheMenu() throws Exception {
        startAtMenu();
        sms("+1. Platz");
        Alert alert = waitFor(Alert.class);
        assertEquals("Highscore", alert.getTitle());
        // The incoming text "+1. Platz" appears without its leading '+', after the "Du bist" text.
        assertEquals("Atlantic\n\nGratuliere! Du bist 1. Platz", alert.getString());
        command(Alert.DISMISS_COMMAND.getLabel());
        waitFor(MainMenu.class);
    }
}

package com.bririlin.games.atlantis.midp;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.bririlin.framework.midp.highscore.HighscoreScreen;

/**
 * Starts Mpfmpf headless in MicroEmulator, as the phone starts it, and works its screens with
 * keys and commands.
 */
final class Phone {

    /**
     * Shared by all tests; each start replaces it.
     */
    static Mpfmpf midlet;

    /** What the game printed since the last start: the stand-ins' tones, vibration and SMS. */
    static ByteArrayOutputStream printed;

    /**
     * Kept so exit can restore the real console.
     */
    private static final PrintStream console = System.out;

    /** The game's standard input: what is written here arrives as incoming SMS. */
    private static PipedOutputStream sms;

    /** Starts the MIDlet on a memory or file record store. */
    static Mpfmpf start(String rms) throws Exception {
        printed = new ByteArrayOutputStream();
        // Auto-flush makes everything printed readable at once.
        System.setOut(new PrintStream(printed, true));
        sms = new PipedOutputStream();
        // Text written to sms arrives on the game's standard input.
        System.setIn(new PipedInputStream(sms));
        // With the system class loader, the test's static fields and reflection reach the same
        // classes the MIDlet runs on.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "com/siemens/mp/device.xml", "--rms", rms,
            Mpfmpf.class.getName()});
        midlet = (Mpfmpf) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the MIDlet on an empty memory record store and leaves the splash with a key. */
    static com.bririlin.ui.MainMenu startAtMenu() throws Exception {
        start("memory");
        waitFor(com.bririlin.ui.IntroCanvas.class);
        // Any key leaves the splash.
        key(Canvas.KEY_NUM5);
        return waitFor(com.bririlin.ui.MainMenu.class);
    }

    /** An SMS arrives. */
    static void sms(String text) throws Exception {
        sms.write((text + "\n").getBytes());
        sms.flush();
    }

    /** Ends the MIDlet through the menu's exit entry, as a player does. */
    static void exit() throws Exception {
        // Exits only if this MIDlet is still current; a test may already have ended it.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.displayScreen(6);
        }
        if (sms != null) {
            sms.close();
        }
        // Restores the console even when the MIDlet already ended.
        System.setOut(console);
    }

    static String printed() {
        return printed.toString();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static <T> T waitFor(Class<T> type) throws InterruptedException {
        // Polls up to 500 * 20 ms = 10 s. isShown also has to hold, since a screen can be current
        // before it is shown.
        for (int i = 0; i < 500; i++) {
            Displayable shown = current();
            if (type.isInstance(shown) && shown.isShown()) {
                return type.cast(shown);
            }
            Thread.sleep(20);
        }
        fail("expected " + type.getSimpleName() + " but saw " + current());
        return null;
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void key(int code) throws InterruptedException {
        // A full press and release, then time for the event to be handled.
        access().keyPressed(code);
        access().keyReleased(code);
        Thread.sleep(50);
    }

    /** Moves the main menu to entry and selects it. */
    static void menu(int entry) throws InterruptedException {
        // Counts down from the current selection, so the entry matches only when the menu stands
        // at entry 0.
        for (int i = 0; i < entry; i++) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
    }

    /** Gives the current screen's command with that label, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        // Displayable offers no public list of its commands, so the non-public getCommands is
        // called.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                access().commandAction((Command) command, screen);
                Thread.sleep(50);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    /** Selects an item of the current list. */
    static void choose(int index) throws InterruptedException {
        List list = (List) current();
        // Selects the item, then sends the select command as a press on an implicit list does.
        list.setSelectedIndex(index, true);
        access().commandAction(List.SELECT_COMMAND, list);
        Thread.sleep(50);
    }

    /** The lines of the highscore screen, menu entry 4. */
    static String highscores() throws Exception {
        // Opens from the menu at entry 0 and ends back in the menu.
        menu(4);
        Form screen = waitFor(HighscoreScreen.class);
        String lines = "";
        for (int i = 0; i < screen.size(); i++) {
            lines += ((StringItem) screen.get(i)).getText();
        }
        command("Zurück");
        waitFor(com.bririlin.ui.MainMenu.class);
        return lines;
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // A Class as target reaches static fields.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object call(Object target, String name) throws Exception {
        // Only methods declared on the object's own class are found, not inherited ones.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}

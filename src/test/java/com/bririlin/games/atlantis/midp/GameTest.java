/*
 * Drives the Atlantis game headless through Phone's MicroEmulator helpers. newGame starts from
 * menu entry 0, and holdLoop then ends the game thread, so each test moves the game on itself by
 * calling the private updateFrame through reflection. The helpers read the canvas's private fields
 * (pixel positions, score, state, level, the 25 by 17 levelMap and collisionGrid), steer the diver
 * with the 2/4/6/8 keys along a breadth-first path, and check pickups, levels, lives, highscores
 * and the tones, vibration and SMS the game prints to the captured standard output. tearDown
 * leaves through the menu's exit entry after each test.
 */
package com.bririlin.games.atlantis.midp;

import static com.bririlin.games.atlantis.midp.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayDeque;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import com.bririlin.ui.MainMenu;

/** New game, continue, levels, lives and effects, through menu entries 0 and 1. */
public class GameTest {

    /**
     * STEP_X, STEP_Y and STEP_KEY share the direction index d: 0 up, 1 down, 2 left, 3 right, each
     * with the number key a player presses for it.
     */
    private static final int[] STEP_X = {0, 0, -1, 1};
    private static final int[] STEP_Y = {-1, 1, 0, 0};
    private static final int[] STEP_KEY = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6};

    private AtlantisCanvas game;

    @After
    public void tearDown() throws Exception {
        exit();
    }

    /** Starts a new game from the menu and takes over its frames from the game thread. */
    private void newGame() throws Exception {
        startAtMenu();
        menu(0);
        game = waitFor(AtlantisCanvas.class);
        holdLoop();
    }

    /**
     * Waits until the static stopRequested is false, then stops the loop and joins the game
     * thread, so afterwards no other thread runs updateFrame alongside frame().
     */
    private void holdLoop() throws Exception {
        while ((Boolean) get(AtlantisCanvas.class, "stopRequested")) {
            Thread.sleep(5);
        }
        game.stopLoop();
        ((Thread) get(Mpfmpf.class, "gameThread")).join();
    }

    private void frame() throws Exception {
        call(game, "updateFrame");
    }

    private int number(String field) throws Exception {
        return (Integer) get(game, field);
    }

    private int[] numbers(String field) throws Exception {
        return (int[]) get(game, field);
    }

    /**
     * levelMap is flat and row-major with 25 columns, so column 3, row 2 is index 2 * 25 + 3 = 53.
     */
    private byte cell(int column, int row) throws Exception {
        return ((byte[]) get(AtlantisCanvas.class, "levelMap"))[row * 25 + column];
    }

    /** Keeps the crabs at their start cells. */
    private void holdCrabs() throws Exception {
        java.util.Arrays.fill(numbers("enemyTimer"), 1000000);
    }

    /** Runs the start delay out, until the diver can be steered. */
    private void awaitControl() throws Exception {
        while (number("subState") != 1) {
            frame();
        }
    }

    /** Steers the diver along a shortest open path to the cell, as a player does with 2/4/6/8. */
    private void walkTo(int column, int row) throws Exception {
        // Gives up after 500 frames. A key is pressed only when both pixel coordinates are
        // multiples of 8, so the diver sits exactly on a cell; the frames in between carry on the
        // move already started. For example, x = 40 is column 5.
        for (int i = 0; i < 500; i++) {
            int x = number("playerPixelX");
            int y = number("playerPixelY");
            if (x == column * 8 && y == row * 8) {
                return;
            }
            if ((x & 7) == 0 && (y & 7) == 0) {
                game.keyPressed(STEP_KEY[firstStep(x >> 3, y >> 3, column, row)]);
            }
            frame();
        }
        fail("diver did not reach " + column + "," + row);
    }

    /**
     * Breadth-first search from the diver's cell. For each cell it reaches, first[] holds the
     * direction of the opening step on the way there. The start is marked 4, so its neighbours
     * store their own d and every later cell takes over its parent's value. A collisionGrid value
     * below 8 counts as open, and an unreachable target fails the test.
     */
    private int firstStep(int fromColumn, int fromRow, int column, int row) throws Exception {
        byte[][] walls = (byte[][]) get(AtlantisCanvas.class, "collisionGrid");
        int[] first = new int[25 * 17];
        java.util.Arrays.fill(first, -1);
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(fromRow * 25 + fromColumn);
        first[fromRow * 25 + fromColumn] = 4;
        while (!queue.isEmpty()) {
            int at = queue.poll();
            if (at == row * 25 + column) {
                return first[at];
            }
            for (int d = 0; d < 4; d++) {
                // The steps wrap around the edges. For example, column 0 stepping left gives (0 -
                // 1 + 25) % 25 = 24.
                int c = (at % 25 + STEP_X[d] + 25) % 25;
                int r = (at / 25 + STEP_Y[d] + 17) % 17;
                if (walls[r][c] < 8 && first[r * 25 + c] < 0) {
                    first[r * 25 + c] = first[at] == 4 ? d : first[at];
                    queue.add(r * 25 + c);
                }
            }
        }
        throw new AssertionError("no way to " + column + "," + row);
    }

    /** Takes every pearl and amphora, the nearest first, then the key, then the exit. */
    private void finishLevel() throws Exception {
        // The crabs are held before control begins, so pearls can be collected without losing a
        // life.
        holdCrabs();
        awaitControl();
        // Cells with 4 or 5 are taken, the nearest first, until none are left; only then must the
        // key (3) and the exit (6) show on the map.
        for (int[] next = nearestPearl(); next != null; next = nearestPearl()) {
            walkTo(next[0], next[1]);
        }
        int keyColumn = number("itemCellX");
        int keyRow = number("itemCellY");
        assertEquals("key shows", 3, cell(keyColumn, keyRow));
        assertEquals("exit shows", 6, cell(number("goalCellX"), number("goalCellY")));
        walkTo(keyColumn, keyRow);
        walkTo(number("goalCellX"), number("goalCellY"));
        // Reaching the exit after the key leaves the game in state 1.
        assertEquals(1, number("state"));
    }

    private int[] nearestPearl() throws Exception {
        int x = number("playerPixelX") >> 3;
        int y = number("playerPixelY") >> 3;
        byte[] map = (byte[]) get(AtlantisCanvas.class, "levelMap");
        int[] best = null;
        for (int row = 0; row < 17; row++) {
            for (int column = 0; column < 25; column++) {
                // Manhattan distance in cells. The strict < keeps the first cell in row-major
                // order when two are equally near.
                int distance = Math.abs(column - x) + Math.abs(row - y);
                if ((map[row * 25 + column] == 4 || map[row * 25 + column] == 5)
                        && (best == null || distance < best[2])) {
                    best = new int[] {column, row, distance};
                }
            }
        }
        return best;
    }

    /** Lets the crabs hunt the diver until the last life is gone; gives the deaths counted. */
    private int loseAllLives() throws Exception {
        int deaths = 0;
        // Runs at most 20000 frames, and counts each frame seen in state 2 as one death.
        for (int i = 0; i < 20000 && number("lives") > 0; i++) {
            if (number("state") == 2) {
                deaths++;
            }
            frame();
        }
        return deaths;
    }

    @Test
    public void everyLevelLoadsWithKeyExitThreeCrabStartsAndPearls() throws Exception {
        // Only levels 1 to 5 exist. Each map has 25 * 17 = 425 cells, and the low four bits of
        // each are counted per value.
        assertNull(ResourceLoader.loadMap(6));
        for (int level = 1; level <= 5; level++) {
            byte[] map = ResourceLoader.loadMap(level);
            int[] count = new int[16];
            for (int i = 0; i < 425; i++) {
                count[map[i] & 15]++;
            }
            assertEquals(1, count[3]);
            assertEquals(1, count[6]);
            assertEquals(3, count[7]);
            assertTrue(count[4] > 0);
        }
    }

    @Test
    public void newGameSteersThroughOpenCellsTakingPearls() throws Exception {
        newGame();
        assertEquals(1, number("level"));
        holdCrabs();
        awaitControl();
        int startX = number("playerPixelX");
        int startY = number("playerPixelY");
        // Eight frames move the diver 16 pixels, two cells, which is 2 pixels per frame. Both
        // cells it passes become 2, and the score reaches 20.
        game.keyPressed(Canvas.KEY_NUM4);
        for (int i = 0; i < 8; i++) {
            frame();
        }
        assertEquals("two cells left", startX - 16, number("playerPixelX"));
        assertEquals(2, cell((startX >> 3) - 1, startY >> 3));
        assertEquals(2, cell((startX >> 3) - 2, startY >> 3));
        assertEquals(20, number("score"));
        // Below the diver lies the border wall: the key is kept but the diver goes on left.
        game.keyPressed(Canvas.KEY_NUM8);
        for (int i = 0; i < 4; i++) {
            frame();
        }
        // After 4 more frames the diver has moved 8 more pixels left while its y is unchanged.
        assertEquals(startY, number("playerPixelY"));
        assertEquals(startX - 24, number("playerPixelX"));
    }

    @Test
    public void crabsTakeThreeLivesThenTheScoreGoesIntoTheHighscores() throws Exception {
        newGame();
        // With top5 off, the end of the game goes straight into the local highscores without the
        // SMS prompt.
        PlayerForm.top5Enabled = false;
        assertEquals(3, loseAllLives());
        assertTrue(printed().contains("Vibrator.triggerVibrator 400 ms"));
        int score = number("score");
        // The sleep lets the end-of-game pause run out, so the next frame switches to the main
        // menu; the unnamed player is listed as Anonym.
        Thread.sleep(600);
        frame();
        waitFor(MainMenu.class);
        assertEquals("1. Anonym " + score + "\n", highscores());
    }

    @Test
    public void keyAndExitAfterThePearlsLeadToTheNextLevelAndLevelFiveToTheWin() throws Exception {
        newGame();
        // Finishing level 1 advances the level with state back at 0 and at least 1000 more points.
        finishLevel();
        int score = number("score");
        frame();
        assertEquals(2, number("level"));
        assertEquals(0, number("state"));
        assertTrue(number("score") >= score + 1000);

        PlayerForm.top5Enabled = false;
        set(game, "level", 5);
        call(game, "loadLevel");
        finishLevel();
        frame();
        assertEquals("no sixth level", 5, number("level"));
        Thread.sleep(600);
        frame();
        waitFor(MainMenu.class);
        // The regex pulls the rank-1 score out of the highscore lines.
        int won = Integer.parseInt(highscores().replaceAll("(?s)1\\. Anonym (\\d+).*", "$1"));
        assertTrue(won > score + 6000);
    }

    @Test
    public void fireLeavesToTheMenuAndContinueResumesTheGame() throws Exception {
        newGame();
        holdCrabs();
        awaitControl();
        game.keyPressed(Canvas.KEY_NUM4);
        for (int i = 0; i < 6; i++) {
            frame();
        }
        int x = number("playerPixelX");
        int score = number("score");
        // FIRE leaves for the menu, and entry 1 must show the same canvas instance again. The
        // position may drift by up to 4 pixels while the loop runs again.
        key(game.getKeyCode(Canvas.FIRE));
        waitFor(MainMenu.class);
        menu(1);
        assertSame(game, waitFor(AtlantisCanvas.class));
        holdLoop();
        assertEquals(x, number("playerPixelX"), 4);
        assertEquals(score, number("score"));
        assertEquals(1, number("level"));
    }

    @Test
    public void amphoraTurnsCrabsIntoRaysWorthAHundredAndEffectsFollowTheSetting() throws Exception {
        newGame();
        holdCrabs();
        awaitControl();
        walkTo(2, 15);
        // The crabs are out hunting when the diver takes the amphora.
        int[] state = numbers("enemyState");
        // All crabs are set to state 3 before the amphora at 1,15 is taken, and the pickup must
        // turn every one of them into state 2.
        java.util.Arrays.fill(state, 3);
        printed.reset();
        walkTo(1, 15);
        Thread.sleep(400);
        assertTrue(printed().contains("Sound.playTone 880 Hz 75 ms"));
        assertArrayEquals(new int[] {2, 2, 2}, state);
        int score = number("score");
        // Placing crab 0 on the diver makes it be caught within two frames: state 4 and 100
        // points.
        numbers("enemyPixelX")[0] = number("playerPixelX");
        numbers("enemyPixelY")[0] = number("playerPixelY");
        frame();
        frame();
        assertEquals("ray caught", 4, state[0]);
        assertEquals(score + 100, number("score"));

        // With effects off, the next walk must print no Sound or Vibrator output.
        PlayerForm.effectsEnabled = false;
        Thread.sleep(400);
        printed.reset();
        walkTo(1, 1);
        Thread.sleep(400);
        assertFalse(printed().contains("Sound"));
        assertFalse(printed().contains("Vibrator"));
    }

    @Test
    public void withSmsTop5TheEndPromptsThenSendsTheScore() throws Exception {
        newGame();
        loseAllLives();
        int score = number("score");
        Thread.sleep(600);
        frame();
        // Once the end is handled, scoreHandled is set but no SMS is printed yet; the message with
        // the score appears only after about four more seconds and a frame.
        assertTrue("prompt shown", (Boolean) get(game, "scoreHandled"));
        assertFalse(printed().contains("SMS to"));
        Thread.sleep(4100);
        frame();
        assertTrue(printed().contains("SMS to SMS:+490000000000: 101|6|1|1|Anonym|" + score + "|1|null"));
        waitFor(MainMenu.class);
    }
}

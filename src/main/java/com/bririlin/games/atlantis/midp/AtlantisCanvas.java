/*
 * Runs a tile-maze chase game in which the player walks a wrapping 25 by 17 cell map, clears every
 * coin and power tile, then picks up a revealed item and returns to the goal cell while three
 * enemies hunt them. The thread in run calls updateFrame at a fixed 60 ms rate, and updateFrame
 * dispatches on state: 0 plays a frame (updatePlayer, updateEnemies, render), 1 scores a cleared
 * level, 2 handles being caught. levelMap is both the drawn background and the live pickup state,
 * while collisionGrid keeps the unchanged loaded level for wall tests and restores. Most methods
 * share the scratch fields, so they are meant to run from that one loop thread, while keyPressed
 * only writes the requested direction.
 */
package com.bririlin.games.atlantis.midp;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;
import com.siemens.mp.game.Vibrator;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bririlin.framework.midp.highscore.HighscoreStore;
import com.bririlin.ui.Navigator;

/**
 * The canvas does all its drawing from the game loop thread through ExtendedImage blits. The loop
 * must be started on a thread of its own with run, and it ends through exitGame or stopLoop.
 */
public class AtlantisCanvas extends Canvas implements Runnable {
    private Navigator navigator;

    /**
     * Set to 25 by loadLevel, and used as the column count of levelMap and as the wrap modulus for
     * cell columns.
     */
    private static int levelWidth = 0;

    /**
     * Set to 17 by loadLevel, and used as the row count and the wrap modulus for cell rows.
     */
    private static int levelHeight = 0;

    /**
     * The pixel arithmetic elsewhere assumes 8: pixel to cell is ">> 3" and tile alignment is "&
     * 7", so changing this value alone would break movement.
     */
    private static final int tileSize = 8;

    /**
     * State of nextRandom, kept static so the sequence carries on across canvases. A zero seed
     * would stay zero on every call.
     */
    private static int rngSeed = 1;

    /**
     * Target length of one frame. run sleeps for whatever part of it the frame did not use.
     */
    private static int frameDelayMs = 60;

    /**
     * Starts true and is cleared when run begins. exitGame and stopLoop set it, and the loop tests
     * it only after a whole frame.
     */
    private static boolean stopRequested = true;

    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Reused for every score message, and emptied after each send so that fields never pile up.
     */
    private static StringBuffer smsBuffer;

    /**
     * Fixed leading fields of the message that sendScoreSms builds, placed before the player name.
     */
    private final String smsPrefix;

    /**
     * 128 bytes of tile graphics copied from ResourceLoader.DATA_TABLE and given to
     * TiledBackground.
     */
    private static final byte[] tileSet;

    /**
     * One byte per cell in row-major order, at index row * levelWidth + col. The background draws
     * from this array, so writing a cell (for example 4 to 2 when a coin is taken) changes the
     * screen at once.
     */
    private static byte[] levelMap;

    /**
     * The level as loaded, indexed [row][column] and sized to match levelHeight by levelWidth.
     * Pickups never change it, so movement tests it for walls (8 and above block) and resetLevel
     * restores coins from it.
     */
    private static final byte[][] collisionGrid;

    /**
     * Holds the 64-byte player sheet while the player Sprite is built, then a 128-byte sheet for
     * both enemy graphics.
     */
    private static byte[] spriteBits;

    private static byte[] spriteMask;

    private static boolean initialized = false;

    private Sprite player;

    private GraphicObjectManager objects;

    private Image scoreImage;

    /**
     * Indexed by digit value 0 to 9, and used for both the score and the lives digit.
     */
    private static Image[] digitImages = new Image[10];

    private static Image[] gameOverImages = new Image[2];

    private static Image[] youWinImages = new Image[2];

    private static Image[] nextLevelImages = new Image[2];

    private ExtendedImage screenBuffer;

    private ExtendedImage scoreBuffer;

    private Graphics gameGraphics;

    private Graphics scoreGraphics;

    /**
     * Column of the cell that held code 3. It is hidden as 2 at load and shown again once every
     * coin is gone.
     */
    private int itemCellX;

    private int itemCellY;

    /**
     * Half the play-area width plus one. The camera keeps the player at this x unless the map edge
     * is near.
     */
    private int screenCenterX;

    private int screenCenterY;

    /**
     * Horizontal offset, 0 or negative, added to map pixels to get screen pixels. The background
     * is scrolled by its negation.
     */
    private int cameraX;

    private int cameraY;

    /**
     * Screen width. canvasHeight below is the screen height minus the 10-pixel score strip.
     */
    private int canvasWidth;

    private int canvasHeight;

    /**
     * Map size in pixels, 25 * 8 = 200 by 17 * 8 = 136, and used as the wrap modulus for all pixel
     * movement.
     */
    private int mapPixelWidth;

    private int mapPixelHeight;

    private TiledBackground background;

    /**
     * Fixed at 3 in the constructor, and sizes every per-enemy array below.
     */
    private int enemyCount;

    private Sprite[] enemies;

    /**
     * Enemy positions in map pixels, before the camera offset is applied.
     */
    private int[] enemyPixelX;

    private int[] enemyPixelY;

    private int[] enemyAnimTick;

    /**
     * Per-enemy step direction, each -1, 0 or 1, with at most one axis non-zero.
     */
    private int[] enemyDx;

    private int[] enemyDy;

    private int[] enemyStartCellX;

    private int[] enemyStartCellY;

    private int[] enemyState;

    /**
     * Frames left in the enemy's current state: the spawn wait, the frightened time or the respawn
     * time.
     */
    private int[] enemyTimer;

    private int[] enemyInitDx;

    private int[] enemyInitDy;

    /**
     * Counts tile decisions since the enemy last reversed. A straight reversal is only allowed
     * once this is above 7.
     */
    private int[] enemyTurnCount;

    private int cellX;

    /**
     * Game state read by updateFrame: 0 is playing, 1 is level cleared, 2 is the player caught.
     */
    private int state;

    /**
     * Frames the player waits at the spawn before moving. resetActors sets it to 20, which is
     * about 1.2 s at 60 ms per frame.
     */
    private int startDelay;

    private int playerPixelX;

    private int playerPixelY;

    private int animTick;

    /**
     * The player's cell, updated only when the player is tile-aligned. Enemies target this cell.
     */
    private int playerCellX;

    private int playerCellY;

    /**
     * Column of the cell that held code 6. It is both the player's spawn and the exit that ends
     * the level.
     */
    private int goalCellX;

    private int goalCellY;

    /**
     * Random starting direction for the level, always exactly one unit step (see loadLevel).
     */
    private int initDx;

    private int initDy;

    /**
     * Direction asked for by the keys. It only takes effect at the next tile boundary where that
     * way is open.
     */
    private int inputDx;

    private int inputDy;

    private int playerDy;

    private int playerDx;

    /**
     * Base frame for the player's direction (0 right, 2 up, 4 left, 6 down). The animation adds 0
     * or 1.
     */
    private int facing;

    /**
     * Progress counter compared with totalCoins. It equals totalCoins + 1 once the item and goal
     * are revealed and totalCoins + 2 once the item is taken.
     */
    private int collectedCount;

    private int totalCoins;

    private int level;

    private int lives;

    /**
     * Player phase: 0 waits at the spawn, 1 moves. 2 is set on capture and matches no case in
     * updatePlayer, so the player stops.
     */
    private int subState;

    private int score;

    /**
     * Frames an eaten enemy stays hidden before it returns to its spawn wait.
     */
    private static int enemyRespawnTime;

    /**
     * Frames an enemy stays frightened after a power tile. loadLevel lowers it from 300 at level 1
     * to 200 at level 5.
     */
    private static int enemyFrightenTime;

    private int bestScore;

    /**
     * Mask for the random bonus added to a direction that points at the target. 15 gives 0 to 15.
     */
    private int steerMask;

    private int cellY;

    private int enemyFrame;

    private int choiceDx;

    private int choiceDy;

    private int enemyIndex;

    /**
     * Shared temporary and loop counter used by the constructor, updatePlayer, updateEnemies and
     * drawScore. It is safe to reuse only because these never run nested or on two threads.
     */
    private int scratch;

    private int probeColumn;

    private int probeRow;

    private int distX;

    private int distY;

    /**
     * Score of the neighbour being weighed in updateEnemies, and reused by drawScore as the digit
     * being drawn.
     */
    private int candidateScore;

    private int placeValue;

    private int spare;

    private boolean dirty;

    int tileIndex;

    int enemiesFound;

    private boolean promptShown;

    private boolean scoreHandled;

    private long stateTimeMillis;

    /**
     * Counts play frames in the current level. updateFrame turns it into a bonus of 2000 minus the
     * frame count.
     */
    private int timeBonus;

    /**
     * Upper bound for the random part of a direction that does not point at the target. It drops
     * from 8 at level 1 to 4 at level 5.
     */
    private int randomRange;

    /**
     * Lets FIRE leave the game. It is cleared while the win or game-over screens are running.
     */
    private boolean exitAllowed;

    static {
        // Both timers start at the level 1 values, and loadLevel sets them again for each level.
        enemyRespawnTime = 300;
        enemyFrightenTime = 300;
        smsBuffer = null;
        tileSet = new byte[128];
        // Must match levelHeight by levelWidth (17 by 25) as set in loadLevel, or the level scan
        // would index past the rows.
        collisionGrid = new byte[17][25];
    }

    /**
     * Builds the score strip, the off-screen buffer, level 1, the background, the sprites and the
     * splash images, in that order. It leaves the canvas ready for run.
     */
    public AtlantisCanvas(Navigator navigator) {
        smsPrefix = "101|6|1|1|";
        this.playerDy = 0;
        this.playerDx = 0;
        this.facing = 0;
        this.enemyCount = 3;
        this.enemies = new Sprite[this.enemyCount];
        this.enemyPixelX = new int[this.enemyCount];
        this.enemyPixelY = new int[this.enemyCount];
        this.enemyAnimTick = new int[this.enemyCount];
        this.enemyDx = new int[this.enemyCount];
        this.enemyDy = new int[this.enemyCount];
        this.enemyStartCellX = new int[this.enemyCount];
        this.enemyStartCellY = new int[this.enemyCount];
        this.enemyState = new int[this.enemyCount];
        this.enemyTimer = new int[this.enemyCount];
        this.enemyInitDx = new int[this.enemyCount];
        this.enemyInitDy = new int[this.enemyCount];
        this.enemyTurnCount = new int[this.enemyCount];
        this.scratch = 0;
        this.probeColumn = 0;
        this.probeRow = 0;
        this.enemyIndex = 0;
        this.distX = 0;
        this.distY = 0;
        this.candidateScore = 0;
        this.placeValue = 0;
        this.spare = 0;
        this.dirty = false;
        this.scoreHandled = false;
        this.promptShown = false;
        this.stateTimeMillis = 0;
        this.timeBonus = 0;
        this.randomRange = 8;
        this.exitAllowed = false;
        this.navigator = navigator;
        this.canvasWidth = getWidth();
        // The bottom 10 pixels are kept for the score strip, which render blits at y =
        // canvasHeight.
        this.canvasHeight = getHeight() - 10;
        this.screenCenterX = this.canvasWidth / 2 + 1;
        this.screenCenterY = this.canvasHeight / 2;
        try {
            this.scoreImage = Image.createImage("/score.png");
            // scratch runs 0 to 9, so the files "/0.png" to "/9.png" fill digitImages in digit
            // order.
            for (this.scratch = 0; this.scratch < 10; this.scratch++) {
                digitImages[this.scratch] = Image.createImage("/" + this.scratch + ".png");
            }
        } catch (Exception e) {
            System.out.println("Could not load score Image");
        }
        // 104 by 16 strip that keeps the score image, the lives digit at x 60 and the score digits
        // between redraws.
        this.scoreBuffer = new ExtendedImage(Image.createImage(104, 16));
        this.scoreGraphics = this.scoreBuffer.getImage().getGraphics();
        this.scoreGraphics.drawImage(this.scoreImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // 104 by 80 buffer that everything in play is painted into before each blit.
        this.screenBuffer = new ExtendedImage(Image.createImage(104, 80));
        this.screenBuffer.clear((byte) 0);
        this.gameGraphics = this.screenBuffer.getImage().getGraphics();
        System.gc();
        Thread.yield();
        System.gc();
        // startGame must run before TiledBackground is built, because it loads levelMap and sets
        // levelWidth and levelHeight through loadLevel. It must also come after scoreGraphics
        // exists, since it draws the lives digit and the score.
        startGame();
        // Copies the tile graphics only after startGame, but before the TiledBackground that uses
        // them is created.
        System.arraycopy(ResourceLoader.DATA_TABLE, 0, tileSet, 0, 128);
        try {
            // Wraps levelMap itself, so later changes to the map show without rebuilding the
            // background.
            this.background = new TiledBackground(tileSet, null, levelMap, levelWidth, levelHeight);
        } catch (Exception e2) {
            System.out.println("Could not create backgr");
            System.out.println("exception: " + e2.getMessage());
            e2.printStackTrace();
        }
        this.background.setPositionInMap(0, 0);
        // The player's sheet is read as 64 bytes of image and 64 of mask. updatePlayer selects
        // frames 0 to 7 from it.
        spriteBits = readResource("res\\taucher.bin", 64);
        spriteMask = readResource("res\\taucher.mask", 64);
        this.player = new Sprite(spriteBits, 0, tileSize, tileSize, spriteMask, 0, tileSize);
        this.player.setCollisionRectangle(0, 0, tileSize, tileSize);
        // Fresh 128-byte arrays: the first 64 bytes get one enemy graphic and the last 64 the
        // other. This is why the enemy Sprites below use 16 where the player uses tileSize, and
        // why frightened enemies use frames 8 to 15.
        spriteBits = new byte[128];
        spriteMask = new byte[128];
        System.arraycopy(readResource("res\\krebs.bin", 64), 0, spriteBits, 0, 64);
        System.arraycopy(readResource("res\\krebs.mask", 64), 0, spriteMask, 0, 64);
        System.arraycopy(readResource("res\\rochen2.bin", 64), 0, spriteBits, 64, 64);
        System.arraycopy(readResource("res\\rochen2.mask", 64), 0, spriteMask, 64, 64);
        this.objects = new GraphicObjectManager();
        this.objects.addObject(this.background);
        this.objects.addObject(this.player);
        this.player.setFrame(0);
        this.player.setVisible(true);
        for (int i = 0; i < this.enemyCount; i++) {
            this.enemies[i] = new Sprite(spriteBits, 0, tileSize, tileSize, spriteMask, 0, 16);
            // The enemy hit box is inset by one pixel on each side (6 by 6), so a touch must
            // overlap by more than a pixel edge to count.
            this.enemies[i].setCollisionRectangle(1, 1, 6, 6);
            this.objects.addObject(this.enemies[i]);
            this.enemies[i].setFrame(0);
            this.enemies[i].setVisible(true);
        }
        gameOverImages = new Image[2];
        youWinImages = new Image[2];
        nextLevelImages = new Image[2];
        try {
            gameOverImages[0] = Image.createImage("/go_atlantic1.png");
            gameOverImages[1] = Image.createImage("/go_atlantic2.png");
            youWinImages[0] = Image.createImage("/yw_atlantic1.png");
            youWinImages[1] = Image.createImage("/yw_atlantic2.png");
            nextLevelImages[0] = Image.createImage("/nl_atlantic1.png");
            nextLevelImages[1] = Image.createImage("/nl_atlantic2.png");
        } catch (Exception e3) {
            System.out.println("Could not load splash Images");
        }
        // Must exist before any call to sendScoreSms.
        smsBuffer = new StringBuffer();
        resetActors();
        initialized = true;
        System.gc();
    }

    /**
     * Loads the map for the current level and returns false without touching the tile scan if
     * there is none. On success it sets the per-level difficulty, copies the map into
     * collisionGrid and counts the coin and power tiles. It also hides the item and goal cells and
     * records up to three enemy spawns, then picks random start directions and resets the actors.
     * For example, level 3 gives a frighten time of 260 and a randomRange of 6.
     */
    private boolean loadLevel() {
        levelWidth = 25;
        levelHeight = 17;
        levelMap = ResourceLoader.loadMap(this.level);
        if (levelMap == null) {
            return false;
        }
        this.mapPixelWidth = levelWidth * tileSize;
        this.mapPixelHeight = levelHeight * tileSize;
        // Levels above 4 all share the hardest settings in the final branch.
        if (this.level == 1) {
            enemyRespawnTime = 300;
            enemyFrightenTime = 300;
            this.randomRange = 8;
        } else if (this.level == 2) {
            enemyRespawnTime = 300;
            enemyFrightenTime = 280;
            this.randomRange = 7;
        } else if (this.level == 3) {
            enemyRespawnTime = 300;
            enemyFrightenTime = 260;
            this.randomRange = 6;
        } else if (this.level == 4) {
            enemyRespawnTime = 300;
            enemyFrightenTime = 240;
            this.randomRange = 5;
        } else {
            enemyRespawnTime = 300;
            enemyFrightenTime = 200;
            this.randomRange = 4;
        }
        this.enemiesFound = 0;
        this.totalCoins = 0;
        this.collectedCount = 0;
        for (int row = 0; row < levelHeight; row++) {
            for (int col = 0; col < levelWidth; col++) {
                this.tileIndex = (row * levelWidth) + col;
                collisionGrid[row][col] = levelMap[this.tileIndex];
                // Codes 4 and 5 are the tiles the player must clear, and totalCoins counts them.
                if (levelMap[this.tileIndex] == 4 || levelMap[this.tileIndex] == 5) {
                    this.totalCoins++;
                }
                // The item cell is remembered and drawn as the cleared code 2 until updatePlayer
                // reveals it.
                if (levelMap[this.tileIndex] == 3) {
                    levelMap[this.tileIndex] = 2;
                    this.itemCellX = col;
                    this.itemCellY = row;
                } else if (levelMap[this.tileIndex] == 6) {
                    this.goalCellX = col;
                    this.goalCellY = row;
                    levelMap[this.tileIndex] = 2;
                } else if (levelMap[this.tileIndex] == 7 && this.enemiesFound < this.enemyCount) {
                    this.enemyStartCellX[this.enemiesFound] = col;
                    this.enemyStartCellY[this.enemiesFound] = row;
                    this.enemiesFound++;
                }
            }
        }
        // Each axis gets a random 0 or 1. (0,0) becomes left (-1,0), (1,1) becomes up (0,-1), and
        // (1,0) and (0,1) stay as right and down, so the result is always one unit step.
        this.initDx = nextRandom() & 1;
        this.initDy = nextRandom() & 1;
        if (this.initDx + this.initDy == 0) {
            this.initDx = -1;
        } else if (this.initDx + this.initDy == 2) {
            this.initDy = -1;
            this.initDx = 0;
        }
        for (int i = 0; i < this.enemyCount; i++) {
            this.enemyInitDx[i] = nextRandom() & 1;
            this.enemyInitDy[i] = nextRandom() & 1;
            if (this.enemyInitDx[i] + this.enemyInitDy[i] == 0) {
                this.enemyInitDx[i] = -1;
            } else if (this.enemyInitDx[i] + this.enemyInitDy[i] == 2) {
                this.enemyInitDy[i] = -1;
                this.enemyInitDx[i] = 0;
            }
        }
        resetActors();
        this.timeBonus = 0;
        return true;
    }

    /**
     * Starts a new game at level 1 with three lives and a zero score, then redraws the strip. The
     * callers in updateFrame also set state back to 0.
     */
    public void startGame() {
        this.lives = 3;
        this.level = 1;
        this.score = 0;
        loadLevel();
        // lives is 3 here, so this picks the image for digit 3 from the ten digit images.
        this.scoreGraphics.drawImage(digitImages[this.lives], 60, 0, Graphics.LEFT | Graphics.TOP);
        // Writes all six score digits again, so digits from the previous game are covered.
        drawScore();
        this.exitAllowed = true;
    }

    /**
     * Puts the level back to its loaded state without reloading. It refills every coin and power
     * cell from collisionGrid, hides the item and goal again, and recounts totalCoins.
     */
    private void resetLevel() {
        this.totalCoins = 0;
        this.collectedCount = 0;
        for (int row = 0; row < levelHeight; row++) {
            for (int col = 0; col < levelWidth; col++) {
                this.tileIndex = (row * levelWidth) + col;
                if (collisionGrid[row][col] == 4) {
                    levelMap[this.tileIndex] = 4;
                    this.totalCoins++;
                } else if (collisionGrid[row][col] == 5) {
                    levelMap[this.tileIndex] = 5;
                    this.totalCoins++;
                } else if (collisionGrid[row][col] == 6 || collisionGrid[row][col] == 3) {
                    levelMap[this.tileIndex] = 2;
                }
            }
        }
        resetActors();
    }

    /**
     * Returns the player and enemies to their spawn setup for a new level or a new life. It does
     * not change the map.
     */
    private void resetActors() {
        this.subState = 0;
        // The player always starts on the goal cell.
        this.playerPixelX = this.goalCellX * tileSize;
        this.playerPixelY = this.goalCellY * tileSize;
        this.playerDx = this.initDx;
        this.playerDy = this.initDy;
        this.inputDx = 0;
        this.inputDy = 0;
        this.steerMask = 15;
        this.startDelay = 20;
        for (int i = 0; i < this.enemyCount; i++) {
            // Enemies leave their spawns in turn after 20, 35 and 50 frames.
            this.enemyTimer[i] = 20 + (15 * i);
            this.enemyState[i] = 0;
            // These hold cell numbers for now. State 0 in updateEnemies turns the cell into pixels
            // (cell * 8) on every frame before any movement.
            this.enemyPixelX[i] = this.enemyStartCellX[i];
            this.enemyPixelY[i] = this.enemyStartCellY[i];
            this.enemyDx[i] = this.enemyInitDx[i];
            this.enemyDy[i] = this.enemyInitDy[i];
            this.enemyTurnCount[i] = 0;
        }
        this.choiceDx = 0;
        this.choiceDy = 0;
    }

    /**
     * Moves the player one step per frame, handles pickups and level progress, then sets the
     * sprite frame and scrolls the camera to follow the player.
     */
    private void updatePlayer() {
        switch (this.subState) {
            case 0:
                // While waiting, the player is held on the spawn and its direction is reset, so
                // key presses made during the delay are dropped.
                this.playerPixelX = this.goalCellX * tileSize;
                this.playerPixelY = this.goalCellY * tileSize;
                this.playerDx = this.initDx;
                this.playerDy = this.initDy;
                this.inputDy = 0;
                this.inputDx = 0;
                if (this.startDelay <= 0) {
                    this.subState = 1;
                    this.inputDx = this.playerDx;
                    this.inputDy = this.playerDy;
                    break;
                }
                this.startDelay--;
                break;
            case 1:
                // Turns are only possible when the player is aligned to a tile
                if ((this.playerPixelX & 7) == 0 && (this.playerPixelY & 7) == 0) {
                    this.playerCellX = this.playerPixelX >> 3;
                    this.playerCellY = this.playerPixelY >> 3;
                    // Adding levelWidth before % keeps the result non-negative. For example,
                    // column 0 moving left gives (0 - 1 + 25) % 25 = 24, the opposite edge.
                    this.probeColumn = (this.playerCellX + this.inputDx + levelWidth) % levelWidth;
                    this.probeRow = (this.playerCellY + this.inputDy + levelHeight) % levelHeight;
                    // An open requested direction wins. If it is blocked, the player keeps its
                    // current way, and if that is blocked too the player stops on this tile.
                    if (collisionGrid[this.probeRow][this.probeColumn] < 8) {
                        this.playerDx = this.inputDx;
                        this.playerDy = this.inputDy;
                    } else {
                        this.probeColumn = (this.playerCellX + this.playerDx + levelWidth) % levelWidth;
                        this.probeRow = (this.playerCellY + this.playerDy + levelHeight) % levelHeight;
                        if (collisionGrid[this.probeRow][this.probeColumn] >= 8) {
                            this.playerDx = 0;
                            this.playerDy = 0;
                        }
                    }
                }
                // The player moves 2 pixels per frame, so it crosses a tile in 4 frames and always
                // lands on tile boundaries. At x = 0 going left, (0 - 2 + 200) % 200 = 198.
                this.playerPixelX = ((this.playerPixelX + (this.playerDx * 2)) + this.mapPixelWidth) % this.mapPixelWidth;
                this.playerPixelY = ((this.playerPixelY + (this.playerDy * 2)) + this.mapPixelHeight) % this.mapPixelHeight;
                // The tile checked for pickups is the one under the sprite's top-left pixel.
                this.probeColumn = this.playerPixelX >> 3;
                this.probeRow = this.playerPixelY >> 3;
                this.tileIndex = (this.probeRow * levelWidth) + this.probeColumn;
                if (levelMap[this.tileIndex] == 4) {
                    levelMap[this.tileIndex] = 2;
                    this.score += 10;
                    drawScore();
                    this.collectedCount++;
                } else if (levelMap[this.tileIndex] == 5) {
                    levelMap[this.tileIndex] = 2;
                    this.collectedCount++;
                    this.score += 100;
                    drawScore();
                    this.scratch = 0;
                    while (this.scratch < this.enemyCount) {
                        if (this.enemyState[this.scratch] == 3 || this.enemyState[this.scratch] == 2) {
                            this.enemies[this.scratch].setVisible(true);
                            this.enemyState[this.scratch] = 2;
                            this.enemyTimer[this.scratch] = enemyFrightenTime;
                        }
                        this.scratch++;
                    }
                    if (PlayerForm.effectsEnabled) {
                        Mpfmpf.playSound(2);
                    }
                } else if (levelMap[this.tileIndex] == 3 && this.collectedCount == this.totalCoins + 1) {
                    this.collectedCount++;
                    levelMap[this.tileIndex] = 2;
                    if (PlayerForm.effectsEnabled) {
                        Mpfmpf.playSound(3);
                    }
                } else if (levelMap[this.tileIndex] == 6 && this.collectedCount == this.totalCoins + 2) {
                    this.state = 1;
                }
                // Runs once: as soon as the last coin or power tile is taken, the item and goal
                // are written back into the map and the count moves past totalCoins, so this test
                // never matches again.
                if (this.collectedCount == this.totalCoins) {
                    levelMap[(this.itemCellY * levelWidth) + this.itemCellX] = 3;
                    levelMap[(this.goalCellY * levelWidth) + this.goalCellX] = 6;
                    this.collectedCount++;
                    if (PlayerForm.effectsEnabled) {
                        Mpfmpf.playSound(3);
                    }
                }
                break;
        }
        // When the player has stopped (both directions 0), the last facing is kept.
        if (this.playerDx == 1) {
            this.facing = 0;
        } else if (this.playerDx == -1) {
            this.facing = 4;
        } else if (this.playerDy == -1) {
            this.facing = 2;
        } else if (this.playerDy == 1) {
            this.facing = 6;
        }
        this.animTick++;
        // (animTick >> 3) & 1 flips between the two frames of a direction every 8 frames.
        this.scratch = (this.animTick >> 3) & 1;
        this.player.setFrame(this.facing + this.scratch);
        // The camera is clamped to the map. For example, if screenCenterX were 52, player x 30
        // gives 22 > 0, so cameraX is 0. Player x 100 gives -48. Player x 180 leaves 20 < 52 to
        // the right edge, so cameraX is canvasWidth - 200 and the map's right edge meets the
        // screen edge.
        this.scratch = this.screenCenterX - this.playerPixelX;
        if (this.scratch > 0) {
            this.cameraX = 0;
        } else if (this.mapPixelWidth - this.playerPixelX < this.screenCenterX) {
            this.cameraX = this.canvasWidth - this.mapPixelWidth;
        } else {
            this.cameraX = this.scratch;
        }
        this.scratch = this.screenCenterY - this.playerPixelY;
        if (this.scratch > 0) {
            this.cameraY = 0;
        } else if (this.mapPixelHeight - this.playerPixelY < this.screenCenterY) {
            this.cameraY = this.canvasHeight - this.mapPixelHeight;
        } else {
            this.cameraY = this.scratch;
        }
        this.player.setPosition(this.playerPixelX + this.cameraX, this.playerPixelY + this.cameraY);
        // The background takes its offset inside the map as a positive value, which is the negated
        // camera offset.
        this.background.setPositionInMap(-this.cameraX, -this.cameraY);
    }

    /**
     * Runs one game-loop tick. State 0 plays a frame. State 1 adds the level bonus and either
     * loads the next level or finishes the game. State 2 takes a life and either restarts the
     * round or runs the game-over and high-score steps across later ticks.
     */
    private void updateFrame() {
        switch (this.state) {
            case 0:
                // The next-level picture stays a second before play goes on.
                if (System.currentTimeMillis() - this.stateTimeMillis < 1000) {
                    return;
                }
                this.promptShown = false;
                updatePlayer();
                updateEnemies();
                this.timeBonus++;
                render();
                return;
            case 1:
                if (!this.promptShown) {
                    this.promptShown = true;
                    // For example, clearing a level in 1500 frames gives 2000 - 1500 = 500 bonus
                    // points. At 2000 frames or more there is no bonus.
                    if (this.timeBonus <= 0 || this.timeBonus >= 2000) {
                        this.timeBonus = 0;
                    } else {
                        this.timeBonus = 2000 - this.timeBonus;
                    }
                    // The level bonus is 1000 times the level just cleared, so clearing level 2 in
                    // 1500 frames adds 2000 + 500.
                    this.score = this.score + (1000 * this.level) + this.timeBonus;
                    if (this.level < 5) {
                        this.level++;
                        showNextLevel();
                        // showNextLevel is called before the load and stamps stateTimeMillis,
                        // which state 0 then uses for its one-second hold.
                        loadLevel();
                        this.state = 0;
                    } else {
                        this.exitAllowed = false;
                        showYouWin();
                        if (PlayerForm.playerName == null) {
                            PlayerForm.playerName = GameSettings.loadName();
                            GameSettings.flush();
                        }
                        // The score is saved after the last level. The next ticks wait on
                        // stateTimeMillis, which showYouWin stamped.
                        HighscoreStore.submit(PlayerForm.playerName, this.score);
                        HighscoreStore.close();
                        this.scoreHandled = false;
                    }
                } else if (PlayerForm.top5Enabled) {
                    // With the top-five option on, the prompt appears after 500 ms and the score
                    // message is sent 4 seconds after the prompt. Then the game resets and leaves.
                    if (this.scoreHandled && System.currentTimeMillis() - this.stateTimeMillis > 4000) {
                        sendScoreSms();
                        startGame();
                        this.state = 0;
                        stopLoop();
                        exitGame();
                    } else if (!this.scoreHandled && System.currentTimeMillis() - this.stateTimeMillis > 500) {
                        showHighscorePrompt();
                        this.scoreHandled = true;
                        this.stateTimeMillis = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - this.stateTimeMillis > 500) {
                    startGame();
                    this.state = 0;
                    stopLoop();
                    exitGame();
                }
                return;
            case 2:
                // Each death uses up a life. lives starts at 3, and the game-over flow runs
                // once it reaches 0.
                if (this.lives > 0) {
                    // While lives is 0 this branch runs every tick and the guard stops it going
                    // negative. With one life left, the decrement gives 0 and game over starts on
                    // the same tick.
                    this.lives--;
                }
                if (this.lives <= 0) {
                    // promptShown was cleared by the last state 0 frame, so the game-over screen
                    // and the score save happen exactly once.
                    if (!this.promptShown) {
                        this.exitAllowed = false;
                        showGameOver();
                        this.promptShown = true;
                        if (PlayerForm.playerName == null) {
                            PlayerForm.playerName = GameSettings.loadName();
                            GameSettings.flush();
                        }
                        HighscoreStore.submit(PlayerForm.playerName, this.score);
                        HighscoreStore.close();
                        this.scoreHandled = false;
                        return;
                    } else if (PlayerForm.top5Enabled) {
                        if (this.scoreHandled && System.currentTimeMillis() - this.stateTimeMillis > 4000) {
                            sendScoreSms();
                            startGame();
                            this.state = 0;
                            stopLoop();
                            exitGame();
                            return;
                        } else if (!this.scoreHandled && System.currentTimeMillis() - this.stateTimeMillis > 500) {
                            showHighscorePrompt();
                            this.scoreHandled = true;
                            this.stateTimeMillis = System.currentTimeMillis();
                            return;
                        } else {
                            return;
                        }
                    } else if (System.currentTimeMillis() - this.stateTimeMillis > 500) {
                        startGame();
                        this.state = 0;
                        stopLoop();
                        exitGame();
                        return;
                    } else {
                        return;
                    }
                } else {
                    // A life remains: actors go back to their spawns, the coins already taken stay
                    // taken, and the lives digit is redrawn.
                    resetActors();
                    this.scoreGraphics.drawImage(digitImages[this.lives], 60, 0, Graphics.LEFT | Graphics.TOP);
                    this.state = 0;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Builds one message of '|'-separated fields (prefix, player name, score, level, and the
     * literal "null") and hands it to Mpfmpf.sendSMS. The confirmation screen appears only when
     * that call returns true.
     */
    private void sendScoreSms() {
        smsBuffer.append(smsPrefix).append(PlayerForm.playerName).append("|");
        smsBuffer.append(this.score).append("|").append(this.level).append("|null");
        if (Mpfmpf.sendSMS(smsBuffer.toString())) {
            showSmsSent();
        }
        smsBuffer.delete(0, smsBuffer.length());
    }

    /**
     * Updates each enemy in turn: state timers, a direction choice at tile boundaries, a 2-pixel
     * step, collision with the player, and then its frame, visibility and screen position.
     */
    private void updateEnemies() {
        for (this.enemyIndex = 0; this.enemyIndex < this.enemyCount; this.enemyIndex++) {
            // Waiting, respawning or unknown states skip movement and collision
            move: {
                // States: 0 waits at the spawn, 2 is frightened (fleeing), 3 is chasing, and 4 is
                // eaten and waiting out enemyRespawnTime before going back to 0. Only states 2 and
                // 3 reach the movement code below.
                switch (this.enemyState[this.enemyIndex]) {
                    case 0:
                        // A waiting enemy is held on its spawn pixel, which is the spawn cell
                        // times 8.
                        this.enemyPixelX[this.enemyIndex] = this.enemyStartCellX[this.enemyIndex] * tileSize;
                        this.enemyPixelY[this.enemyIndex] = this.enemyStartCellY[this.enemyIndex] * tileSize;
                        this.enemies[this.enemyIndex].setVisible(true);
                        if (this.enemyTimer[this.enemyIndex] <= 0) {
                            this.enemyState[this.enemyIndex] = 3;
                            this.enemies[this.enemyIndex].setVisible(true);
                        } else {
                            this.enemyTimer[this.enemyIndex]--;
                        }
                        break move;
                    case 2:
                        if (this.enemyTimer[this.enemyIndex] <= 0) {
                            this.enemyState[this.enemyIndex] = 3;
                            this.enemies[this.enemyIndex].setVisible(true);
                            if (PlayerForm.effectsEnabled) {
                                Mpfmpf.playSound(5);
                            }
                        } else {
                            this.enemyTimer[this.enemyIndex]--;
                        }
                        // This break only leaves the switch, so frightened enemies still move.
                        // States 0 and 4 leave the whole labelled block instead.
                        break;
                    case 3:
                        break;
                    case 4:
                        if (this.enemyTimer[this.enemyIndex] <= 0) {
                            this.enemyState[this.enemyIndex] = 0;
                            // A respawned enemy waits 20 frames at its spawn before it chases
                            // again.
                            this.enemyTimer[this.enemyIndex] = 20;
                            if (PlayerForm.effectsEnabled) {
                                Mpfmpf.playSound(5);
                            }
                        } else {
                            this.enemyTimer[this.enemyIndex]--;
                        }
                        break move;
                    default:
                        break move;
                }
                // On a tile boundary, score each open neighbouring cell and head for the best one
                if ((this.enemyPixelX[this.enemyIndex] & 7) == 0 && (this.enemyPixelY[this.enemyIndex] & 7) == 0) {
                    this.cellX = this.enemyPixelX[this.enemyIndex] >> 3;
                    this.cellY = this.enemyPixelY[this.enemyIndex] >> 3;
                    // Enemy 0 aims at the player's cell, enemy 1 at one cell ahead of the player
                    // horizontally, and enemy 2 one cell ahead on both axes.
                    this.distX = this.playerCellX - this.cellX;
                    this.distY = this.playerCellY - this.cellY;
                    if (this.enemyIndex == 1) {
                        this.distX += this.playerDx;
                    } else if (this.enemyIndex == 2) {
                        this.distY += this.playerDy;
                        this.distX += this.playerDx;
                    }
                    // A frightened enemy turns the distance around so it heads away. A zero
                    // becomes 5, so the positive direction on that axis is then favoured.
                    if (this.enemyState[this.enemyIndex] == 2) {
                        this.distX = -this.distX;
                        this.distY = -this.distY;
                        if (this.distX == 0) {
                            this.distX = 5;
                        }
                        if (this.distY == 0) {
                            this.distY = 5;
                        }
                    }
                    // Each open neighbour scores 50, or 51 if it keeps the current direction, plus
                    // a random amount. The highest score wins, and on a tie the earlier one in the
                    // order right, left, down, up is kept because the test is strict. Going
                    // straight back is only allowed once enemyTurnCount is above 7. For enemy 0
                    // heading right towards the player, right scores 51 + (0 to 15) + 2 = 53 to
                    // 68, while down scores 50 + (0 to 7).
                    this.bestScore = 0;
                    this.probeColumn = (this.cellX + 1 + levelWidth) % levelWidth;
                    if (collisionGrid[this.cellY][this.probeColumn] < 8 && (this.enemyDx[this.enemyIndex] != -1 || this.enemyTurnCount[this.enemyIndex] > 7)) {
                        this.bestScore = 50;
                        this.choiceDx = 1;
                        this.choiceDy = 0;
                        if (this.enemyDx[this.enemyIndex] == 1) {
                            this.bestScore = 51;
                        }
                        if (this.distX > 0) {
                            this.scratch = 1;
                            // Enemy 0 gets +2 on the horizontal axis and enemy 1 on the vertical
                            // axis, so each leans towards its own axis.
                            if (this.enemyIndex == 0) {
                                this.scratch = 2;
                            }
                            this.bestScore += (nextRandom() & this.steerMask) + this.scratch;
                        } else {
                            this.bestScore += nextRandom() % this.randomRange;
                        }
                    }
                    this.probeColumn = (this.cellX - 1 + levelWidth) % levelWidth;
                    if (collisionGrid[this.cellY][this.probeColumn] < 8 && (this.enemyDx[this.enemyIndex] != 1 || this.enemyTurnCount[this.enemyIndex] > 7)) {
                        this.candidateScore = 50;
                        if (this.enemyDx[this.enemyIndex] == -1) {
                            this.candidateScore = 51;
                        }
                        if (this.distX < 0) {
                            this.scratch = 1;
                            if (this.enemyIndex == 0) {
                                this.scratch = 2;
                            }
                            this.candidateScore += (nextRandom() & this.steerMask) + this.scratch;
                        } else {
                            this.candidateScore += nextRandom() % this.randomRange;
                        }
                        if (this.candidateScore > this.bestScore) {
                            this.choiceDx = -1;
                            this.choiceDy = 0;
                            this.bestScore = this.candidateScore;
                        }
                    }
                    this.probeRow = (this.cellY + 1 + levelHeight) % levelHeight;
                    if (collisionGrid[this.probeRow][this.cellX] < 8 && (this.enemyDy[this.enemyIndex] != -1 || this.enemyTurnCount[this.enemyIndex] > 7)) {
                        this.candidateScore = 50;
                        if (this.enemyDy[this.enemyIndex] == 1) {
                            this.candidateScore = 51;
                        }
                        if (this.distY > 0) {
                            this.scratch = 1;
                            if (this.enemyIndex == 1) {
                                this.scratch = 2;
                            }
                            this.candidateScore += (nextRandom() & this.steerMask) + this.scratch;
                        } else {
                            this.candidateScore += nextRandom() % this.randomRange;
                        }
                        if (this.candidateScore > this.bestScore) {
                            this.choiceDx = 0;
                            this.choiceDy = 1;
                            this.bestScore = this.candidateScore;
                        }
                    }
                    this.probeRow = (this.cellY - 1 + levelHeight) % levelHeight;
                    if (collisionGrid[this.probeRow][this.cellX] < 8 && (this.enemyDy[this.enemyIndex] != 1 || this.enemyTurnCount[this.enemyIndex] > 7)) {
                        this.candidateScore = 50;
                        if (this.enemyDy[this.enemyIndex] == -1) {
                            this.candidateScore = 51;
                        }
                        if (this.distY < 0) {
                            this.scratch = 1;
                            if (this.enemyIndex == 1) {
                                this.scratch = 2;
                            }
                            this.candidateScore += (nextRandom() & this.randomRange) + this.scratch;
                        } else {
                            this.candidateScore += nextRandom() % 6;
                        }
                        if (this.candidateScore > this.bestScore) {
                            this.choiceDx = 0;
                            this.choiceDy = -1;
                            this.bestScore = this.candidateScore;
                        }
                    }
                    // With no allowed neighbour (a dead end), the enemy reverses and its turn
                    // count starts again.
                    if (this.bestScore == 0) {
                        this.choiceDx = -this.enemyDx[this.enemyIndex];
                        this.choiceDy = -this.enemyDy[this.enemyIndex];
                        this.enemyTurnCount[this.enemyIndex] = 0;
                    }
                    // Any reversal resets the count, which becomes 1 just after. The next straight
                    // reversal is therefore possible at the eighth decision after this one.
                    if (this.enemyDx[this.enemyIndex] == (-this.choiceDx) && this.enemyDy[this.enemyIndex] == (-this.choiceDy)) {
                        this.enemyTurnCount[this.enemyIndex] = 0;
                    }
                    this.enemyTurnCount[this.enemyIndex]++;
                    this.enemyDx[this.enemyIndex] = this.choiceDx;
                    this.enemyDy[this.enemyIndex] = this.choiceDy;
                }
                // Same 2-pixel step and wrap as the player, so enemies also land on every tile
                // boundary.
                this.enemyPixelX[this.enemyIndex] = ((this.enemyPixelX[this.enemyIndex] + (this.enemyDx[this.enemyIndex] * 2)) + this.mapPixelWidth) % this.mapPixelWidth;
                this.enemyPixelY[this.enemyIndex] = ((this.enemyPixelY[this.enemyIndex] + (this.enemyDy[this.enemyIndex] * 2)) + this.mapPixelHeight) % this.mapPixelHeight;
                // The player sprite already has this frame's position, but this enemy's sprite
                // still has the one set at the end of its last update, because setPosition comes
                // later in this loop.
                if (this.enemies[this.enemyIndex].isCollidingWith(this.player)) {
                    if (this.enemyState[this.enemyIndex] == 3) {
                        if (PlayerForm.effectsEnabled) {
                            Vibrator.triggerVibrator(400);
                            Mpfmpf.playSound(0);
                        }
                        // Being caught by a chasing enemy ends play for this life. updatePlayer
                        // stops and updateFrame takes the life on the next tick.
                        this.subState = 2;
                        this.state = 2;
                    } else if (this.enemyState[this.enemyIndex] == 2) {
                        if (PlayerForm.effectsEnabled) {
                            Vibrator.triggerVibrator(400);
                            Mpfmpf.playSound(1);
                        }
                        // Catching a frightened enemy scores 100 and hides it for enemyRespawnTime
                        // frames.
                        this.enemyState[this.enemyIndex] = 4;
                        this.enemyTimer[this.enemyIndex] = enemyRespawnTime;
                        this.score += 100;
                        drawScore();
                    }
                }
            }
            // An enemy whose direction is zero on both axes keeps its last frame base.
            if (this.enemyDx[this.enemyIndex] == 1) {
                this.enemyFrame = 0;
            } else if (this.enemyDx[this.enemyIndex] == -1) {
                this.enemyFrame = 4;
            } else if (this.enemyDy[this.enemyIndex] == -1) {
                this.enemyFrame = 2;
            } else if (this.enemyDy[this.enemyIndex] == 1) {
                this.enemyFrame = 6;
            }
            if (this.enemyState[this.enemyIndex] == 2) {
                this.enemyFrame += 8;
                // In its last 17 frightened frames the enemy blinks: it is visible on odd timer
                // values and hidden on even ones.
                if (this.enemyTimer[this.enemyIndex] < 18) {
                    if ((this.enemyTimer[this.enemyIndex] & 1) == 1) {
                        this.enemies[this.enemyIndex].setVisible(true);
                    } else {
                        this.enemies[this.enemyIndex].setVisible(false);
                    }
                }
            } else if (this.enemyState[this.enemyIndex] == 4) {
                this.enemies[this.enemyIndex].setVisible(false);
            }
            this.enemyAnimTick[this.enemyIndex]++;
            // Adding 2 * index shifts each enemy's 8-frame animation phase, so the three do not
            // flip frames together.
            this.scratch = (this.enemyAnimTick[this.enemyIndex] + (this.enemyIndex * 2)) >> 3;
            this.scratch &= 1;
            this.enemies[this.enemyIndex].setFrame(this.enemyFrame + this.scratch);
            this.enemies[this.enemyIndex].setPosition(this.enemyPixelX[this.enemyIndex] + this.cameraX, this.enemyPixelY[this.enemyIndex] + this.cameraY);
        }
    }

    /**
     * Draws the last six decimal digits right to left, and higher digits are dropped. For example,
     * score 1234 at placeValue 100 gives (34 * 10) / 100 = 3. The anchor is TOP|RIGHT, so each
     * digit's right edge is at 15 + 5 * (7 - k).
     */
    private void drawScore() {
        this.placeValue = 1;
        for (this.scratch = 1; this.scratch < 7; this.scratch++) {
            this.placeValue *= 10;
            this.candidateScore = ((this.score % this.placeValue) * 10) / this.placeValue;
            // For example, the units digit (k = 1) has its right edge at 15 + 30 = 45, and the
            // sixth digit (k = 6) at 20.
            this.scoreGraphics.drawImage(digitImages[this.candidateScore], 15 + (5 * (7 - this.scratch)), 0, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Left empty because render and the show methods blit the off-screen buffers straight to the
     * screen from the loop thread.
     */
    public void paint(Graphics graphics) {
    }

    protected void keyPressed(int keyCode) {
        // Only the wanted direction is stored. updatePlayer applies it at the next tile boundary.
        switch (getGameAction(keyCode)) {
            case UP:
                this.inputDy = -1;
                this.inputDx = 0;
                break;
            case LEFT:
                this.inputDx = -1;
                this.inputDy = 0;
                break;
            case RIGHT:
                this.inputDx = 1;
                this.inputDy = 0;
                break;
            case DOWN:
                this.inputDy = 1;
                this.inputDx = 0;
                break;
            // FIRE leaves the game only while exitAllowed is set. It is cleared during the win and
            // game-over screens, so those flows finish first.
            case FIRE:
                if (this.exitAllowed) {
                    exitGame();
                }
                break;
        }
        // The number keys 2, 4, 6 and 8 are a second way to steer.
        switch (keyCode) {
            case KEY_NUM2:
                this.inputDy = -1;
                this.inputDx = 0;
                return;
            case KEY_NUM4:
                this.inputDx = -1;
                this.inputDy = 0;
                return;
            case KEY_NUM6:
                this.inputDx = 1;
                this.inputDy = 0;
                return;
            case KEY_NUM8:
                this.inputDy = 1;
                this.inputDx = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Releasing a key changes nothing, so the player keeps the last requested direction.
     */
    protected void keyReleased(int keyCode) {
    }

    /**
     * Clears the play buffer, lets the object manager paint the background and sprites into it,
     * then blits it and the score strip under it. Any exception is caught here, so a failed frame
     * is not drawn and the loop goes on.
     */
    private void render() {
        try {
            this.screenBuffer.clear((byte) 0);
            this.objects.paint(this.screenBuffer, 0, 0);
            this.screenBuffer.blitToScreen(0, 0);
            this.scoreBuffer.blitToScreen(0, this.canvasHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Covers the whole screen height (canvasHeight + 10) in white and draws the question with the
     * current score into the play buffer, then blits it.
     */
    private void showHighscorePrompt() {
        this.gameGraphics.setColor(0xFFFFFF);
        this.gameGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight + 10);
        this.gameGraphics.setColor(0);
        this.gameGraphics.drawString("Wollen Sie Ihren Rang\n(" + this.score + " Punkte)\n" + "in der sms.top5\n" + "Bestenliste\n" + "erfahren?", 2, 5, Graphics.LEFT | Graphics.TOP);
        this.screenBuffer.blitToScreen(0, 0);
    }

    /**
     * Sleeps for one second on the loop thread, so the game loop stops while the confirmation is
     * shown.
     */
    private void showSmsSent() {
        this.gameGraphics.setColor(0xFFFFFF);
        this.gameGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight + 10);
        this.gameGraphics.setColor(0);
        this.gameGraphics.drawString("SMS gesendet", 14, 20, Graphics.LEFT | Graphics.TOP);
        this.screenBuffer.blitToScreen(0, 0);
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
    }

    /**
     * Stamps stateTimeMillis, which the state 1 timers count from, and draws the two images one
     * above the other.
     */
    private void showYouWin() {
        this.stateTimeMillis = System.currentTimeMillis();
        this.gameGraphics.drawImage(youWinImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        this.gameGraphics.drawImage(youWinImages[1], 0, youWinImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        this.screenBuffer.blitToScreen(0, 0);
    }

    /**
     * Also stamps stateTimeMillis, which makes state 0 hold for one second before the new level
     * starts.
     */
    private void showNextLevel() {
        if (PlayerForm.effectsEnabled) {
            Mpfmpf.playSound(4);
        }
        this.stateTimeMillis = System.currentTimeMillis();
        this.gameGraphics.drawImage(nextLevelImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        this.gameGraphics.drawImage(nextLevelImages[1], 0, nextLevelImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        this.screenBuffer.blitToScreen(0, 0);
    }

    /**
     * The game-over timers in updateFrame count from the stamp set here.
     */
    private void showGameOver() {
        this.stateTimeMillis = System.currentTimeMillis();
        this.gameGraphics.drawImage(gameOverImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        this.gameGraphics.drawImage(gameOverImages[1], 0, gameOverImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        this.screenBuffer.blitToScreen(0, 0);
    }

    /**
     * Reads a bundled file through a "resource:" connection into an array of the given length with
     * one read call. If opening fails, the exception is swallowed and null is returned.
     */
    private byte[] readResource(String path, int length) {
        byte[] data = null;
        try {
            InputStream stream = Connector.openInputStream("resource:" + path);
            data = new byte[length];
            stream.read(data);
            stream.close();
        } catch (Exception e) {
        }
        return data;
    }

    // Multiplicative congruential pseudo-random generator
    private int nextRandom() {
        // Starting from 1, the seed goes 171, then 171 * 171 = 29241, then 171 * 29241 % 30269 =
        // 5826. The results stay in 0 to 30268, and the product fits easily in an int.
        rngSeed = (171 * rngSeed) % 30269;
        return rngSeed;
    }

    /**
     * Game loop: one updateFrame per 60 ms. If a frame takes 20 ms, the thread sleeps 40. If it
     * overruns, the thread only yields. The stop flag is cleared on entry, so a stop requested
     * before run starts has no effect.
     */
    public void run() {
        long startTime;
        int sleepTime;
        stopRequested = false;
        do {
            startTime = System.currentTimeMillis();
            updateFrame();
            sleepTime = frameDelayMs - ((int) (System.currentTimeMillis() - startTime));
            try {
                if (sleepTime < 0) {
                    Thread.yield();
                } else {
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException e) {
            }
        } while (!stopRequested);
    }

    /**
     * Stops the loop after its current frame and asks the navigator to go back from this canvas.
     * It is called both from key handling and from updateFrame.
     */
    protected void exitGame() {
        stopRequested = true;
        System.gc();
        this.navigator.back(this);
    }

    /**
     * Only ends the loop, with no navigation. updateFrame calls it just before exitGame.
     */
    public void stopLoop() {
        stopRequested = true;
    }
}

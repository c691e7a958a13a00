/*
 * Runs a small full-screen game on a 96-pixel-wide canvas as a state machine keyed on the static
 * gameState. run repaints about every 100 ms, and paint either draws the current state or moves it
 * on, while key events set held-input flags, turn text pages or drive the options menu. Startup
 * goes from logo to asset loading from jar resources, splash and title. From there the menus lead
 * to the story text, level loading, play, the level results and the ending pages. Settings, best
 * times and the reached level are kept in the first record of a record store.
 */
package prince;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runs both as the canvas that receives key and paint events and as the Runnable whose loop paces
 * the frames.
 */
class GameCanvas extends FullCanvas implements Runnable {

    static CMIDlet midlet;
    static Graphics graphics;
    static DirectGraphics directGraphics;
    static boolean musicOn = true;
    static boolean optionsOpen = false;
    static boolean soundOn = true;
    static boolean hintOn = true;
    /**
     * Held-input flags that handleKey sets on press and clears on release; keyReleased clears most
     * of them at once.
     */
    static boolean leftHeld = false;
    static boolean rightHeld = false;
    static boolean upHeld = false;
    static boolean jumpHeld = false;
    static boolean guardHeld = false;
    static boolean attackHeld = false;
    static boolean downHeld = false;
    static boolean actionHeld = false;
    static boolean actionTaken = false;
    /**
     * Values used here: -1 before initResources, 0 logo, 1 loading, 2 splash, 3 title, 4 playing,
     * 5 level load, 6 story slide, 7 text pages, 8 level finished, 9 level intro slide, 10
     * credits, 11 controls, 12 respawn, 13 level times, 14 paused, 16 ending text; run stops at
     * 15.
     */
    static int gameState;
    /**
     * Counts paints that reach the state switch; the open menu returns before it, so the count
     * stops while the menu shows.
     */
    static int frameCounter;
    static Sprite[] columnTemplates;
    static Door doorTemplate;
    static Blade bladeTemplate;
    static Spike spikeTemplate;
    static Grille grilleTemplate;
    static Switch switchTemplate;
    static Enemy enemyTemplate;
    static Item itemTemplate;
    static InputStream resourceStream;
    /**
     * Filled from the "/d" resource after the object templates are built: 192 bytes here, then 24
     * << 6 = 1536 bytes for solidMask.
     */
    static byte[] cellTypes;
    static byte[] solidMask;
    static Image blankImage;
    static Image logoImage;
    static Image splashImage;
    static Image storyImage;
    static Image backdropImage;
    static Image slotImage;
    static Image barImage;
    static Image blinkImage;
    static Image[] images;
    static Image overlayImage;
    static Graphics hudGraphics;
    static Level level;
    static Player player;
    static boolean loaded;
    /**
     * Replaced during loading by the first byte of "/l"; currentSlot reaching this value after the
     * last level's intro selects the ending.
     */
    static int slotCount = 2;
    static int currentSlot;
    static int savedSlot;
    static int creditsPage;
    static int controlsPage;
    long splashStart;
    static Enemy activeEnemy;
    static int barHeight;
    /**
     * Best time per level in milliseconds; 1000000 ms is 16 min 40 s, which is what shows until a
     * level is finished faster.
     */
    static long[] bestTimes = {1000000L, 1000000L, 1000000L, 1000000L, 1000000L, 1000000L, 1000000L};
    static long levelTime;
    static long totalTime;
    /**
     * Save record layout: [0] reached level, [1] sound flag, [2..15] seven minute/second pairs of
     * best times, [16..17] total time as minutes and seconds, [18] hint flag.
     */
    static byte[] saveBuffer = new byte[20];
    static long pausedLevelTime;
    static long pausedTotalTime;
    static String messageText;
    static int slideOffset;
    static long stateTime;
    static boolean skipRequested;
    /**
     * Set once the title's blinking image has been drawn; the title opens its menu on a soft key
     * only after that, and the slides clear it again.
     */
    static boolean splashReady;
    static int[] slotData = null;
    /**
     * Key code sequences matched one key per press by handleMenuKey while the in-game menu is
     * open.
     */
    static int[] godModeCode = {35, 52, 54, 51};
    static int[] teleportCode = {42, 56, 51, 53};
    static int godModeIndex;
    static int teleportIndex;
    static boolean teleportOn = false;
    static String godModeMessage = "GOD MODE";
    static String teleportMessage = "TELEPORT ON. * TO USE";
    static Sound currentSound = null;
    /**
     * Fifteen slots filled in file order from "/ga"; playSound takes its index straight into this
     * array.
     */
    static byte[][] soundClips = new byte[15][];
    static Image fontImage;
    static int textX;
    static int textY;
    /**
     * textPos is where the shown page starts and textResume where the last drawTextChunk stopped;
     * hasMoreText copies the second into the first.
     */
    static int textPos;
    static int textResume;
    static String pageText;
    static Object levelData;
    static Object levelCache;
    static int loadProgress;
    static boolean inputEnabled;

    private Font smallFont;
    private Font boldFont;
    private byte menuId;
    private byte menuCursor;

    /**
     * Row 0 is the title menu and row 1 the in-game menu; each entry is both an index into
     * menuLabels and the action code that activateOption switches on. The sound entry (2 or 3) and
     * hint entry (11 or 12) are rewritten so the label matches the current flag.
     */
    private int[][] menuActions = {{5, 1, 3, 12, 9, 8, 7}, {4, 6, 0, 3, 12, 9, 10}};
    private int[] menuSizes = {7, 7};

    private static final String[] menuLabels = {"Pause", "Continue", "Sound is OFF", "Sound is ON", "Resume", "New Game",
            "Main Menu", "About", "Controls", "Exit", "Restart", "Hint is OFF", "Hint is ON"};

    public GameCanvas() {
        // No paint case matches -1, so frames draw nothing until initResources moves the state to
        // 0.
        gameState = -1;
        splashReady = false;
    }

    public final void initResources() {
        // Standard MIDP values for a small proportional face, plain here and bold below.
        smallFont = Font.getFont(64, 0, 8);
        boldFont = Font.getFont(64, 1, 8);
        try {
            // A failed logo load is ignored and the state still moves to 0.
            logoImage = Image.createImage("/g");
        } catch (Exception e) {
        }
        gameState = 0;
    }

    public final void run() {
        // Each pass repaints, waits for the paint through serviceRepaints, then yields until 100
        // ms have passed since the pass began, giving about ten frames a second; a paint longer
        // than that is not padded.
        while (gameState != 15) {
            Thread.yield();
            long now = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            while (System.currentTimeMillis() - now < 100L) {
                Thread.yield();
            }
        }
        // Leaving the loop shuts the MIDlet down from this thread.
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    protected final void handleMenuKey(int keyCode) {
        // Cheat key sequences, only recognised in the in-game menu
        if (keyCode == godModeCode[godModeIndex] && menuId == 1) {
            // Completing a sequence toggles its mode, restarts it and closes the menu.
            if (godModeIndex == godModeCode.length - 1) {
                player.godMode = !player.godMode;
                godModeIndex = 0;
                optionsOpen = false;
            } else godModeIndex++;
            return;
        }
        // A key that advanced the god mode sequence has already returned, so the same key never
        // advances or resets this sequence.
        if (keyCode == teleportCode[teleportIndex] && menuId == 1) {
            if (teleportIndex == teleportCode.length - 1) {
                teleportOn = !teleportOn;
                teleportIndex = 0;
                optionsOpen = false;
            } else teleportIndex++;
            return;
        }
        // Any key that matches neither sequence restarts both from their first key before it is
        // handled as menu navigation.
        godModeIndex = 0;
        teleportIndex = 0;
        switch (keyCode) {
            // One pair of codes activates the highlighted entry and the other two pairs move the
            // cursor up or down with wrap-around.
            case -7, -6 -> activateOption();
            case 50, -1 -> selectPrev();
            case 56, -2 -> selectNext();
        }
    }

    public static final void fillBackground(int r, int g, int b) {
        graphics.setColor(r, g, b);
        // Covers the whole 96 by 96 screen in the given colour, limited by whatever clip is set.
        graphics.fillRect(0, 0, 96, 96);
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // While the menu is open, keys only navigate it and leave the held flags untouched.
        if (optionsOpen) handleMenuKey(keyCode);
        else handleKey(keyCode, true);
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // Any release clears the listed flags, not just the one for the released key, so letting
        // go of one key stops every other held move too.
        jumpHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
        guardHeld = false;
        downHeld = false;
        attackHeld = false;
        actionTaken = false;

        if (!optionsOpen) handleKey(keyCode, false);
    }

    protected final void handleKey(int keyCode, boolean pressed) {
        // Taken before this event changes any flag, so the extra update below runs only when
        // nothing was held.
        boolean hadInput = rightHeld | leftHeld | jumpHeld | upHeld
                | guardHeld | downHeld | attackHeld | actionHeld;

        if (keyCode == -12) {
            midlet.destroyApp(true);
        }

        // State-specific handling comes first, so one press can both turn a page and set a
        // movement flag below.
        if (pressed) {
            switch (gameState) {
                case 6, 9:
                    skipRequested = true;
                    break;
                case 10:
                    // Credits have pages 0 to 3; a press on the last goes back to the title and
                    // returns before the key is mapped further.
                    if (creditsPage == 3) {
                        showTitle();
                        return;
                    } else creditsPage++;
                    break;
                case 11:
                    // Controls have pages 0 to 4 and end the same way.
                    if (controlsPage == 4) {
                        showTitle();
                        return;
                    } else controlsPage++;
                    break;
                case 7:
                    // hasMoreText also moves to the next page, so if text remains the next paint
                    // shows that page; the soft keys skip every remaining page.
                    if (!hasMoreText()
                            || keyCode == -6
                            || keyCode == -7) {
                        // Reached after the story with slot 0 and after a level's results, where
                        // state 13 has already moved currentSlot on; once it equals slotCount no
                        // level remains and the ending text starts.
                        if (currentSlot == slotCount) {
                            startText("YOU'VE DELIVERED THE\\SULTAN'S SEVEN WIVES.\\CONGRATULATIONS! THE\\VIZIER MANAGED TO\\ESCAPE BUT,\\ \\THERE'S NO DOUBT HE'LL\\BE BACK SOON. TO\\BE CONTINUED...\\", 0, 15);
                            gameState = 16;
                            stateTime = System.currentTimeMillis();
                            return;
                        } else {
                            gameState = 5;
                        }
                    }
                    break;
                case 16:
                    // An ending page accepts keys only after 3500 ms; when more pages remain, the
                    // wait restarts for the next page.
                    if (System.currentTimeMillis() - stateTime > 2500L + 1000L) {
                        if (!hasMoreText()) {
                            currentSlot = 0;
                            showTitle();
                        } else {
                            stateTime = System.currentTimeMillis();
                        }
                    }
                    break;
                case 14:
                    gameState = 4;
                    break;
                case 13:
                    try {
                        // Loads the picture for the level just finished before currentSlot moves
                        // on to the next level.
                        slotImage = Image.createImage(
                                "/p" + String.valueOf(currentSlot));
                        backdropImage = Image.createImage("/b");
                    } catch (Exception e) {
                    }
                    startText(messageText, 0, 10);
                    stateTime = System.currentTimeMillis();
                    skipRequested = false;
                    slideOffset = 0;
                    currentSlot++;
                    gameState = 9;
                    break;
            }
        }

        switch (keyCode) {
            case -6, -7 -> {
                if (pressed) {
                    // The title menu needs splashReady; during play the in-game menu opens
                    // instead.
                    if (gameState == 3 && splashReady) openMenu(0);
                    if (gameState == 4) openMenu(1);
                }
            }
            case 42 -> {
                if (gameState == 4 && teleportOn) player.moveToExit();
            }
            // Direct code mappings; the game-action switch below may set another flag for the same
            // press.
            case 48 -> guardHeld = pressed;
            case 49, 50, 51 -> upHeld = pressed;
            case 53 -> attackHeld = pressed;
            case 55, 57 -> jumpHeld = pressed;
        }

        switch (getGameAction(keyCode)) {
            case UP -> upHeld = pressed;
            // DOWN feeds the same flag as keys 55 and 57.
            case DOWN -> jumpHeld = pressed;
            case LEFT -> leftHeld = pressed;
            case RIGHT -> rightHeld = pressed;
        }

        // A press or release that arrives with nothing held gets one extra level step and scroll
        // update at once, besides the one in the next paint.
        if (gameState == 4 && !optionsOpen && !hadInput) {
            level.update();
            updateScroll();
        }
    }

    @Override
    public final void paint(Graphics gfx) {
        // Stored statically so the drawing helpers and level code draw on the Graphics of this
        // paint.
        graphics = gfx;
        directGraphics = DirectUtils.getDirectGraphics(gfx);

        // The menu is drawn over the last frame and returns before the state switch, so no level
        // update runs while it is open.
        if (optionsOpen) {
            gfx.setFont(boldFont);
            gfx.setColor(153, 0, 0);
            gfx.drawRect(1, 5, 93, 54);
            gfx.drawRect(2, 6, 93, 54);
            gfx.setColor(255, 255, 153);
            gfx.fillRect(2, 6, 92, 53);
            gfx.setColor(0);
            gfx.drawString("Options", 3, 8, 20);
            gfx.setColor(153, 0, 0);
            gfx.drawLine(1, 19, 94, 19);
            // Shows the previous, current and next entries with wrap-around; with 7 entries and
            // cursor 0, top is 6 and bot is 1.
            int top = menuCursor - 1;
            int cur = menuCursor;
            int bot = menuCursor + 1;
            if (top < 0) top = menuSizes[menuId] - 1;
            if (bot >= menuSizes[menuId]) bot = 0;
            gfx.setColor(0);
            gfx.setFont(smallFont);
            if (top != cur) gfx.drawString(menuLabels[menuActions[menuId][top]], 3, 22, 20);
            if (bot != cur) gfx.drawString(menuLabels[menuActions[menuId][bot]], 3, 48, 20);
            gfx.setColor(153, 0, 0);
            gfx.fillRect(2, 33, 92, 13);
            gfx.setColor(255, 255, 255);
            gfx.setFont(boldFont);
            gfx.drawString(menuLabels[menuActions[menuId][cur]], 3, 35, 20);
            return;
        }

        switch (gameState) {
            case 0:
                fillBackground(255, 255, 255);
                // The logo is drawn once and its reference dropped; state 1 then runs the whole
                // asset load inside the next paint.
                gfx.drawImage(logoImage, 8, 23, 20);
                logoImage = null;
                gameState = 1;
                break;
            case 1:
                loadAssets();
                break;
            case 2:
                // 2000 ms counted from the end of loadAssets.
                if (System.currentTimeMillis() - splashStart > 2000L) {
                    splashImage = null;
                    showTitle();
                    return;
                } else {
                    gfx.drawImage(splashImage, 0, 0, 20);
                }
                break;
            case 3:
                gfx.drawImage(backdropImage, 0, 0, 20);
                // frameCounter / 3 & 1 is zero for frames 0 to 2, 6 to 8 and so on, so the blink
                // image shows for three frames and hides for three.
                if ((frameCounter / 3 & 1) == 0) {
                    gfx.setClip(74, 54, 21, 8);
                    gfx.drawImage(blinkImage, 74, 54, 20);
                    splashReady = true;
                }
                break;
            case 5:
                // Drops the old images and level before building the new one, and saves with the
                // current slot so Continue resumes this level.
                backdropImage = null;
                storyImage = null;
                slotImage = null;
                level = null;
                System.gc();
                saveProgress(false);
                level = new Level();
                level.loadLevel(currentSlot);
                playSound(1);
                gameState = 4;
                break;
            case 4:
                // Per frame: step the level, follow the player with the view, draw the level,
                // player and overlay layer, then bars, hint label and lives.
                level.update();
                updateScroll();
                level.render();
                player.render(0);
                level.renderOverlay();
                if (player.swordDrawn) {
                    // Moves 8 pixels a frame towards 16 when the sword is out and towards 0
                    // otherwise, so the bars open or close in two frames.
                    if (barHeight < 16) barHeight += 8;
                    if (barHeight > 16) barHeight = 16;
                } else {
                    if (barHeight > 0) barHeight -= 8;
                    if (barHeight < 0) barHeight = 0;
                }
                if (barHeight != 0) {
                    gfx.setClip(0, 0, 96, 65);
                    gfx.setColor(0, 0, 0);
                    // One bar at the top and one at the bottom of the 65-pixel-high play area,
                    // each barHeight tall.
                    gfx.fillRect(0, 0, 96, barHeight);
                    gfx.fillRect(0, 65 - barHeight, 96, barHeight);
                }
                if ((level.hovering && hintOn) || teleportOn || player.godMode) {
                    graphics.setClip(0, 0, 96, 65);
                    graphics.drawImage(overlayImage, 0, level.labelOffset, 20);
                }
                player.drawLives();
                // A set activeEnemy's hearts take precedence over those of the player's target.
                if (activeEnemy != null) {
                    activeEnemy.updateLivesDisplay();
                } else if (player.target != null) {
                    player.target.drawLives();
                }
                break;
            case 6, 9:
                splashReady = false;
                // After 3000 ms or a key press, the text is drawn first and the picture is then
                // drawn 8 pixels higher each frame, uncovering it; after nine steps slideOffset is
                // 72, which passes 65, and state 7 shows the text alone.
                if (System.currentTimeMillis() - stateTime >= 3000L || skipRequested) {
                    drawTextChunk();
                    slideOffset += 8;
                    if (slideOffset >= 65) {
                        gameState = 7;
                        break;
                    }
                }
                gfx.setClip(0, 0, 96, 65);
                if (gameState == 6) {
                    gfx.setClip(0, 0, 96, 65);
                    gfx.drawImage(storyImage, 0, -slideOffset, 20);
                } else {
                    gfx.drawImage(backdropImage, 0, -slideOffset, 20);
                    // The right half mirrors the backdrop's left half.
                    directGraphics.drawImage(backdropImage, 48, -slideOffset, 20, DirectGraphics.FLIP_HORIZONTAL);
                    // Centres the level picture; a 40-pixel-wide image lands at x 28.
                    int px = (96 - slotImage.getWidth()) / 2;
                    gfx.drawImage(slotImage, px, -slideOffset, 20);
                }
                break;
            case 7:
                drawTextChunk();
                break;
            case 8:
                playSound(2);
                // Adds the level time to the total and keeps the faster best time; the save
                // advances the reached level so Continue starts the next one.
                totalTime += levelTime;
                if (levelTime < bestTimes[currentSlot]) {
                    bestTimes[currentSlot] = levelTime;
                }
                gameState = 13;
                saveProgress(true);
                level = null;
                break;
            case 10:
                fillBackground(0, 0, 180);
                drawBars();
                switch (creditsPage) {
                    case 0:
                        drawText("PRINCE OF PERSIA", -1, 10);
                        drawText("VERSION 1.3.0", -1, 18);
                        drawText("<> ACME STUDIO 2003", -1, 26);
                        drawText("PROGRAMMING:", -1, 35);
                        drawText("JOHN DOE", -1, 42);
                        drawText("RICHARD ROE", -1, 50);
                        break;
                    case 1:
                        drawText("GRAPHICS:", -1, 16);
                        drawText("JANE ROE", -1, 25);
                        drawText("SOUND DESIGN:", -1, 34);
                        drawText("MARK MOE", -1, 43);
                        break;
                    case 2:
                        drawText("GAME DESIGN:", -1, 10);
                        drawText("JOHN STILES", -1, 19);
                        drawText("MARY MAJOR", -1, 28);
                        drawText("ART DIRECTOR:", -1, 37);
                        drawText("PAUL POE", -1, 46);
                        break;
                    case 3:
                        drawText("PRODUCER:", -1, 27);
                        drawText("ANNA LEE", -1, 36);
                        break;
                }
                break;
            case 11:
                fillBackground(0, 0, 180);
                drawBars();
                switch (controlsPage) {
                    case 0:
                        drawText("MOVEMENT:", -1, 10);
                        drawText("1, 2, 3:", -1, 18);
                        drawText("JUMP OR CLIMB", -1, 26);
                        drawText("8:", -1, 34);
                        drawText("GO DOWN,", -1, 42);
                        drawText("DRINK POTION", -1, 50);
                        break;
                    case 1:
                        drawText("6:", -1, 18);
                        drawText("GO TO RIGHT", -1, 26);
                        drawText("4:", -1, 34);
                        drawText("GO TO LEFT", -1, 42);
                        break;
                    case 2:
                        drawText("COMBAT:", -1, 10);
                        drawText("0:", -1, 18);
                        drawText("DRAW SWORD", -1, 26);
                        drawText("5:", -1, 34);
                        drawText("-IF SWORD IS DRAWN-", -1, 42);
                        drawText("ATTACK", -1, 50);
                        break;
                    case 3:
                        drawText("1, 2, 3:", -1, 10);
                        drawText("PARRY", -1, 18);
                        drawText("0:", -1, 26);
                        drawText("EXIT COMBAT", -1, 34);
                        drawText("PRESSING ATTACK", -1, 42);
                        drawText("IMMEDIATELY AFTER", -1, 50);
                        break;
                    case 4:
                        drawText("A PARRY TRIGGERS", -1, 18);
                        drawText("A QUICK ATTACK", -1, 26);
                        drawText("BLOCK+ATTACK COMBO:", -1, 34);
                        drawText("1, 2 OR 3 + 5", -1, 42);
                        break;
                }
                break;
            case 12:
                player.respawn();
                gameState = 4;
                break;
            case 13:
                fillBackground(0, 0, 180);
                drawBars();
                if (levelTime < bestTimes[currentSlot]) {
                    bestTimes[currentSlot] = levelTime;
                }
                drawText("BEST TIME", -1, 10);
                // Formats as minutes, " : ", then seconds padded to two digits: 125000 ms gives "2
                // : 05".
                String line = bestTimes[currentSlot] / 60000 + " : ";
                if (bestTimes[currentSlot] % 60000 / 1000 < 10) {
                    line += "0";
                }
                drawText(line + bestTimes[currentSlot] % 60000 / 1000, -1, 18);
                drawText("LEVEL TIME", -1, 26);
                line = levelTime / 60000 + " : ";
                if (levelTime % 60000 / 1000 < 10) {
                    line += "0";
                }
                drawText(line + levelTime % 60000 / 1000, -1, 34);
                drawText("TOTAL TIME", -1, 42);
                line = totalTime / 60000 + " : ";
                if (totalTime % 60000 / 1000 < 10) {
                    line += "0";
                }
                drawText(line + totalTime % 60000 / 1000, -1, 50);
                break;
            case 14:
                fillBackground(0, 0, 180);
                drawBars();
                drawText("GAME PAUSED", -1, 10);
                drawText("LEVEL TIME", -1, 18);
                // Uses the times captured when Pause was chosen, so the figures do not grow while
                // this screen shows.
                line = pausedLevelTime / 60000 + " : ";
                if (pausedLevelTime % 60000 / 1000 < 10) {
                    line += "0";
                }
                drawText(line + pausedLevelTime % 60000 / 1000, -1, 26);
                line = pausedTotalTime / 60000 + " : ";
                if (pausedTotalTime % 60000 / 1000 < 10) {
                    line += "0";
                }
                line += pausedTotalTime % 60000 / 1000;
                drawText("TOTAL TIME", -1, 34);
                drawText(line, -1, 42);
                break;
            case 16:
                drawTextChunk();
                break;
        }
        frameCounter++;
    }

    /**
     * Any exception during loading skips the rest of the resources silently, yet the state still
     * moves to the splash; progress is loaded last so saved settings overwrite the defaults.
     */
    private final void loadAssets() {
        guardHeld = false;
        attackHeld = false;
        actionTaken = false;
        jumpHeld = false;
        upHeld = false;
        leftHeld = false;
        rightHeld = false;
        downHeld = false;

        images = new Image[4];
        try {
            images[0] = Image.createImage("/a");
            images[1] = Image.createImage("/p");
            images[3] = blankImage = Image.createImage("/bl");
            overlayImage = Image.createImage(96, 13);
            hudGraphics = overlayImage.getGraphics();
            // "a".getClass() is String, and the leading slash makes each path absolute from the
            // jar root.
            Object probe = "a";
            resourceStream = probe.getClass().getResourceAsStream("/d");
            columnTemplates = new Sprite[2];
            columnTemplates[0] = new Sprite();
            columnTemplates[0].loadFromFile("stlp.bin");
            columnTemplates[1] = new Sprite();
            columnTemplates[1].loadFromFile("columndn.bin");
            doorTemplate = new Door(true);
            bladeTemplate = new Blade(true);
            spikeTemplate = new Spike(true);
            grilleTemplate = new Grille(true);
            switchTemplate = new Switch(true);
            enemyTemplate = new Enemy(true);
            itemTemplate = new Item(true);
            player = new Player();
            cellTypes = new byte[192];
            readBytes(cellTypes);
            solidMask = new byte[24 << 6];
            readBytes(solidMask);
            resourceStream.close();

            resourceStream = probe.getClass().getResourceAsStream("/l");
            // "/l" holds a count byte followed by that many big-endian 16-bit values.
            slotCount = readByte();
            slotData = new int[slotCount];
            for (int i = 0; i < slotCount; ++i) {
                slotData[i] = readWord();
            }
            resourceStream.close();

            fontImage = Image.createImage("/f");
            barImage = Image.createImage("/ba");
            splashImage = Image.createImage("/le");
            blinkImage = Image.createImage("/m");
            resourceStream = probe.getClass().getResourceAsStream("/ga");
            // "/ga" holds a count, then each clip's big-endian length, then the clip bytes back to
            // back in the same order.
            byte clipCount = readByte();
            int[] offsets = new int[clipCount + 1];
            for (int i = 0; i < clipCount; ++i) {
                offsets[i] = readWord();
            }
            for (int i = 0; i < clipCount; ++i) {
                soundClips[i] = new byte[offsets[i]];
                readBytes(soundClips[i]);
            }
            resourceStream.close();
        } catch (Exception e) {
        }

        loaded = true;
        splashStart = System.currentTimeMillis();
        gameState = 2;
        currentSlot = 0;
        savedSlot = 0;
        loadProgress();
    }

    private static final void showTitle() {
        // Frees the previous backdrop, splash and level before loading the title backdrop and
        // starting sound 0.
        gameState = 3;
        backdropImage = null;
        splashImage = null;
        level = null;
        System.gc();
        try {
            backdropImage = Image.createImage("/t");
        } catch (Exception e) {
        }
        playSound(0);
    }

    private static final void showStory() {
        backdropImage = null;
        storyImage = null;
        slotImage = null;
        level = null;
        System.gc();
        // Starting the story resets the level to 0 and the total time, and begins the text at y
        // 10.
        currentSlot = 0;
        try {
            storyImage = Image.createImage("/v");
        } catch (Exception e) {
        }
        startText("THE SULTAN'S WIVES\\HAVE BEEN KIDNAPPED\\BY THE VIZIER TO\\CARRY OUT\\EXPERIMENTS\\ON ABSTINENCE.\\THE SULTAN'S REAL\\MAD! HE NO LONGER\\KNOWS HOW TO\\EXPRESS HIS\\DESIRES.\\SEVEN FEMALE\\PRISONERS\\AND ONLY YOU CAN\\SET THEM FREE AND\\BRING THEM BACK\\TO LIFE.", 0, 10);
        totalTime = 0L;
        stateTime = System.currentTimeMillis();
        skipRequested = false;
        slideOffset = 0;
        playSound(3);
        gameState = 6;
    }

    private static final void drawBars() {
        // Top bar
        graphics.setClip(0, 0, 96, 7);
        graphics.drawImage(barImage, 0, 0, 20);

        // Bottom bar
        graphics.setClip(0, 59, 96, 7);
        graphics.drawImage(barImage, 0, 52, 20);
    }

    static final void updateScroll() {
        if (!loaded) return;

        // Centres the view on the player and clamps it to the level: player.x 30 gives 30 - 48 =
        // -18, clamped to 0; player.y 100 gives 100 - 6 - 32 = 62.
        int scrollX = player.x;
        int scrollY = player.y - 6;

        scrollX -= 48;
        if (scrollX < 0) scrollX = 0;
        if (scrollX > level.maxScrollX) scrollX = level.maxScrollX;

        scrollY -= 32;
        if (scrollY <= 0) {
            scrollY = 0;
        } else if (scrollY >= level.maxScrollY) {
            scrollY = level.maxScrollY;
        }

        level.scrollX = scrollX;
        // scrollY is left unchanged while player.state is 4.
        if (player.state != 4) level.scrollY = scrollY;
    }

    static final byte readByte() {
        try {
            // End of stream (-1) comes back as the byte -1; an exception returns 0.
            return (byte) resourceStream.read();
        } catch (Exception e) {
            return 0;
        }
    }

    static final short readShort() {
        short b1;
        short b2;

        try {
            // Little-endian: the low byte is masked and the high byte kept signed, so bytes 0x34,
            // 0x12 give 0x1234 = 4660 and a high byte of 0xFF gives a negative result.
            b1 = (short) (resourceStream.read() & 0xFF);
            b2 = (short) resourceStream.read();
        } catch (Exception e) {
            return 0;
        }
        return (short) (b2 * 256 + b1);
    }

    private static final int readWord() {
        int hi = 0, lo = 0;
        try {
            // Big-endian and unsigned: bytes 0x01, 0x2C give 256 + 44 = 300.
            hi = resourceStream.read();
            lo = resourceStream.read();
        } catch (Exception e) {
        }
        return (hi << 8) + lo;
    }

    /**
     * The value is little-endian like readShort: four bytes, low byte first.
     */
    static final int readInt() {
        // The first read is the low half; masking it stops a value at or above 0x8000 from
        // sign-filling the upper half.
        return (readShort() & 0xFFFF) | readShort() << 16;
    }

    static final void readBytes(byte[] buffer) {
        try {
            // read may return fewer bytes than asked for; readFully goes on until the buffer is full.
            new DataInputStream(resourceStream).readFully(buffer);
        } catch (Exception e) {
        }
    }

    // Level state kept here that a respawn drops: the guard whose hearts are shown.
    static final void clearLevelState() {
        activeEnemy = null;
    }

    public static final void playSound(int index) {
        // Index -1 plays nothing.
        if (!soundOn || index == -1) return;

        // One Sound object is reused: a playing clip is stopped and the player re-initialised with
        // the new bytes, then played once at full gain.
        if (currentSound == null) {
            currentSound = new Sound(soundClips[index], 1);
        } else {
            if (currentSound.getState() == Sound.SOUND_PLAYING) currentSound.stop();
            currentSound.init(soundClips[index], 1);
        }
        currentSound.setGain(255);
        currentSound.play(1);
    }

    private final void loadProgress() {
        try {
            // Only the first record is read; a store that cannot be opened or read is rewritten
            // with the current defaults.
            RecordStore store = RecordStore.openRecordStore("prince__351011", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                saveBuffer = store.getRecord(enumeration.nextRecordId());
                savedSlot = saveBuffer[0];
                soundOn = saveBuffer[1] == 1;
                hintOn = saveBuffer[18] == 1;
                for (int i = 0; i < 7; ++i) {
                    // Rebuilds milliseconds from minute and second bytes: 16 and 40 give 16 *
                    // 60000 + 40 * 1000 = 1000000.
                    bestTimes[i] = (saveBuffer[2 + i * 2] & 0xFF) * 60000
                            + (saveBuffer[2 + i * 2 + 1] & 0xFF) * 1000;
                }
                totalTime = (saveBuffer[16] & 0xFF) * 60000 + saveBuffer[17] * 1000;
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            saveProgress(false);
        }
    }

    private static final void saveProgress(boolean advanceLevel) {
        // With advanceLevel the reached level moves on one but stays below slotCount: with 7
        // levels, slot 6 stays 6.
        savedSlot = currentSlot;
        if (advanceLevel) {
            savedSlot++;
            if (savedSlot == slotCount) savedSlot = slotCount - 1;
        }
        saveBuffer[0] = (byte) savedSlot;
        saveBuffer[1] = (byte) (soundOn ? 1 : 0);
        for (int i = 0; i < 7; ++i) {
            // Whole minutes go in one byte and seconds 0 to 59 in the next; the milliseconds are
            // dropped.
            saveBuffer[2 + i * 2] = (byte) (bestTimes[i] / 1000L / 60L);
            saveBuffer[2 + i * 2 + 1] = (byte) (bestTimes[i] / 1000L % 60L);
        }
        saveBuffer[16] = (byte) (totalTime / 1000L / 60L);
        saveBuffer[17] = (byte) (totalTime / 1000L % 60L);
        saveBuffer[18] = (byte) (hintOn ? 1 : 0);
        try {
            RecordStore store = RecordStore.openRecordStore("prince__351011", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Overwrites the first record when one exists, so the store holds a single save.
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), saveBuffer, 0,
                        saveBuffer.length);
            } else {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static final void startText(String text, int x, int y) {
        // Begins a new text at its first page; the x - 1 shift applies to every glyph
        // drawTextChunk places.
        textX = x - 1;
        textY = y;
        pageText = text;
        textPos = 0;
        textResume = 0;
    }

    // Draws up to six centred lines of the current page with the bitmap font; '\\' separates lines
    private static final void drawTextChunk() {
        fillBackground(0, 0, 180);
        drawBars();
        int startY = textY;
        int lineIndex = 0;
        int lineStart = textPos;
        int j = textPos;
        int lineLength;
        // Length of the first line, used to centre it.
        for (lineLength = 0; j < pageText.length() && pageText.charAt(j) != '\\'; ++j) {
            lineLength++;
        }
        int lineCount = 0;
        // Counts separators left from this page on, capped at 5, to centre shorter pages
        // vertically: startY 10 with 2 separators gives y = 10 + 3 * 4 = 22.
        for (j = textPos; j < pageText.length(); ++j) {
            if (pageText.charAt(j) == '\\') lineCount++;
        }
        if (lineCount > 5) lineCount = 5;
        int y = startY + (5 - lineCount) * 4;
        int i = textPos;
        while (i < pageText.length()) {
            if (pageText.charAt(i) == '\\') {
                // Lines are 8 pixels apart; each new line's length is measured for its own
                // centring.
                y += 8;
                lineStart = i + 1;
                j = lineStart;
                lineLength = 0;
                for (; j < pageText.length() && pageText.charAt(j) != '\\'; ++j) {
                    lineLength++;
                }
                lineIndex++;
            } else {
                // Stops at the first character of a seventh line, so textResume points there and
                // the next page starts with it.
                if (lineIndex == 6) break;
                // The font image is a strip of 4-pixel glyphs starting at character 32; a 4 by 5
                // clip at the target spot with the strip shifted left by charIndex * 4 shows one
                // glyph, so 'A' (65) is glyph 33 drawn from 132 pixels left.
                int charIndex = pageText.charAt(i) - 32;
                // Centres each line: 18 characters are 72 pixels wide, giving an offset of (96 -
                // 72) / 2 = 12.
                int offsetX = (96 - lineLength * 4) / 2;
                graphics.setClip(textX + offsetX + (i - lineStart) * 4, y, 4, 5);
                graphics.drawImage(fontImage, textX + offsetX + (i - lineStart) * 4 - charIndex * 4, y, 20);
            }
            ++i;
        }
        textResume = i;
    }

    private static final boolean hasMoreText() {
        // Moves to the page after the one last drawn and reports whether any text is left; calling
        // it turns the page.
        textPos = textResume;
        return textPos < pageText.length();
    }

    private static final void drawText(String text, int x, int y) {
        int lineStart = 0;
        // Centring uses the whole string length, separators included; lines here are 6 pixels
        // apart.
        if (x == -1) x = (96 - text.length() * 4) / 2;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\\') {
                y += 6;
                lineStart = i + 1;
            } else {
                int charIndex = text.charAt(i) - 32;
                graphics.setClip(x + (i - lineStart) * 4, y, 4, 5);
                graphics.drawImage(fontImage, x + (i - lineStart) * 4 - charIndex * 4, y, 20);
            }
        }
    }

    public final void openMenu(int menuIndex) {
        // Indices outside 0 to 2 are ignored; the cursor always starts on the first entry.
        if (menuIndex < 0 || menuIndex > 2) return;

        optionsOpen = true;
        menuId = (byte) menuIndex;
        menuCursor = 0;
        // Points the sound and hint entries of both menus at the label that matches the current
        // flags.
        if (soundOn) {
            menuActions[0][2] = 3;
            menuActions[1][3] = 3;
        } else {
            menuActions[0][2] = 2;
            menuActions[1][3] = 2;
        }
        if (hintOn) {
            menuActions[0][3] = 12;
            menuActions[1][4] = 12;
        } else {
            menuActions[0][3] = 11;
            menuActions[1][4] = 11;
        }
    }

    public final void selectNext() {
        menuCursor++;
        // Wraps from the last entry back to the first.
        if (menuCursor >= menuSizes[menuId]) menuCursor = 0;
    }

    public final void selectPrev() {
        menuCursor--;
        // Wraps from the first entry to the last.
        if (menuCursor < 0) menuCursor = (byte) (menuSizes[menuId] - 1);
    }

    public final void activateOption() {
        boolean keepOpen = false;
        switch (menuActions[menuId][menuCursor]) {
            case 0:
                // Captures the level and total time at the moment of pausing for the pause screen.
                pausedLevelTime = System.currentTimeMillis() - level.elapsedTime;
                pausedTotalTime = totalTime + pausedLevelTime;
                gameState = 14;
                break;
            case 1:
                currentSlot = savedSlot;
                // Level 0 replays the story first; a later saved level loads directly.
                if (currentSlot != 0) gameState = 5;
                else showStory();
                break;
            case 2:
            case 3:
                soundOn = !soundOn;
                // 5 - 3 = 2 and 5 - 2 = 3, so the label swaps between "Sound is ON" and "Sound is
                // OFF" in both menus.
                menuActions[0][2] = menuActions[1][3] = 5 - menuActions[0][2];
                keepOpen = true;
                break;
            case 5:
                showStory();
                break;
            case 6:
                showTitle();
                break;
            case 7:
                creditsPage = 0;
                gameState = 10;
                break;
            case 8:
                controlsPage = 0;
                gameState = 11;
                break;
            case 9:
                saveProgress(false);
                // Progress is written before the MIDlet is destroyed.
                midlet.destroyApp(true);
                break;
            case 10:
                gameState = 12;
                break;
            case 11, 12:
                hintOn = !hintOn;
                // 23 - 12 = 11 and 23 - 11 = 12, flipping the hint label in both menus.
                menuActions[0][3] = menuActions[1][4] = 23 - menuActions[0][3];
                keepOpen = true;
                break;
        }
        // The toggles keep the menu open so the changed label shows; every other entry closes it.
        if (!keepOpen) optionsOpen = false;
    }
}

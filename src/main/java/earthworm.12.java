/*
 * A full-screen canvas that runs the whole game from one static state machine. run() loops on its
 * own thread, calls the update routine for currentState, then repaints and waits out the rest of a
 * 100 ms frame; paint() switches on the same state to choose what to draw. changeState() clears
 * input and does each state's entry work, such as loading logos, building the loading caption or
 * resetting a mode. Key presses go through keyMap into the inputFlags bits, which the update code,
 * the cheat-sequence matching and the byte-script interpreter in runScript() read. All fields are
 * static, so the event thread and the game thread share them with no locking.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class earthworm extends Canvas implements Runnable {

    /**
     * Set by the constructor; run() calls exitGame on it once state 9 has painted its black frame.
     */
    public static FIFA2007 mainGame;

    public static whiteNapedCrane imageLoader;

    public static longNeckedTortoise renderer;

    public static whiteThroatedCapuchin soundManager;

    /**
     * paint() draws nothing until the constructor has set this, though it still clears
     * paintPending.
     */
    private static boolean ready;

    /**
     * run() loops while this is non-null, so setting it to null stops the loop at its next check.
     */
    public static Thread thread;

    // Virtual key mapping
    private static byte[] keyMap;

    /**
     * Bit flags for the last key pressed, taken from keyMap: number keys 4, 6, 2 and 8 give 1, 2,
     * 4 and 8; keys 5 and 0 give 0x10. Each press replaces the value rather than adding to it.
     */
    public static int inputFlags;

    /**
     * Indexed [team 0..1][unit 0..10][field 0..51], as the reset loops in runScript() walk it.
     */
    private static int[][][] units;
    private static int ballSpeedB;
    private static int ballSpeedA;
    /**
     * Time base for the match clock; changeState(6) rebuilds it from elapsedMinutes and
     * elapsedSeconds when play resumes.
     */
    private static int elapsedBase;
    private static int elapsedMinutes;
    private static int elapsedSeconds;
    /**
     * Takes the value of meterB when script opcode 8 runs.
     */
    private static int aggression;

    public static int[][] counters;

    /**
     * Holds 21 entries; entry 18 packs a team in bit 0 and a unit index in the higher bits.
     */
    private static int[] playerState;
    /**
     * Charge value from 0 to 100, raised by 20 per script pass while flag 0x10 is held; meterB
     * does the same with flag 0x20.
     */
    private static int meterA;
    private static int meterB;
    public static int gameMode;
    public static int turnOwner;
    private static int jumpTimer;
    private static int animTick;
    public static int controlScheme;
    public static int resultCode;
    /**
     * Set by script opcode 11 to a row of units itself, not a copy, so later writes to that unit
     * show through here.
     */
    private static int[] cachedPathA;
    private static int[] cachedPathB;
    private static boolean altAnimation;
    private static boolean altKeyDown;
    private static boolean jumping;
    /**
     * Byte-coded script run by runScript(); each opcode byte is followed by its own fixed number
     * of argument bytes.
     */
    private static byte[] script;
    private static int levelIndex2 = 1;
    /**
     * The opcode read most recently; run() and changeState() test it against 7 together with
     * scriptState.
     */
    private static int opcode;
    /**
     * Frames left before the interpreter reads again; script opcode 15 sets it.
     */
    private static int waitTicks;
    /**
     * Despite its name, this is the read index into script; opcodes 4 and 7 move it back to run
     * themselves again.
     */
    private static int checksum;
    private static int argA;
    private static int argB;
    private static int argC;
    private static int argD;
    /**
     * Team index that opcodes 1, 5, 10 and 11 use to pick units[channel]; opcode 3 sets it.
     */
    private static int channel;
    private static int delayCounter = 0;
    private static int scriptState = 0;
    private static boolean soundEnabled = true;
    private static boolean flagH = false;
    private static boolean aborted = false;
    /**
     * Makes sure a failed input check in the script enters page 2 only once.
     */
    private static boolean paused;

    private static Image splashImage;

    public static boolean needRedraw;
    public static int keyState;
    public static int splashTime;
    public static int transitionIndex;
    public static int currentState;
    public static int menuSelection;
    public static boolean exitRequested = false;
    public static boolean paintPending = false;
    public static long frameTime2;
    public static int hidden = 0;
    private static boolean debugEnabled = false;
    private static String[] sfxNames = { "whistle1", "whistle2", "crowd" };
    private static String[] musicNames = { "music" };
    public static char[][] labels;

    public static char[][] names;
    public static char[][][] charTiles;
    public static byte[][] angleTable;
    public static byte[] flags;
    public static byte[] tags;

    private static int[][] matrix;
    private static int[] values;
    private static boolean caseReady = false;
    // Pre-rendered "loading" caption
    private static Image loadingText;
    public static int cursorX2;
    public static int cursorY2;
    /**
     * Indexed by longNeckedTortoise.currentLang; createLoadingText() uses the first entry when
     * that index is negative.
     */
    private static String[] loadingTexts = { "Loading", "Chargement", "Ladt", "Caricamento", "Cargando" };
    /**
     * Passed to loadItem when the splash ends; changeState(13) resets it to -1, or to 23 when
     * turnOwner is 1.
     */
    public static int selectedIndex = -1;

    // Key sequences; each ends with a negative value
    public static byte[][] cheatCodes = { { 1, 1, 4, 8, 4, 8, -1 }, { 2, 2, 4, 8, 4, 8, -1 }, { 2, 2, 2, 1, 1, 1, 4, 4, 8, 8, 2, -1 } };
    /**
     * Next position to match in each cheatCodes sequence; a press that does not match sets it back
     * to 0.
     */
    public static byte[] cheatPos = { 0, 0, 0 };
    /**
     * Toggled when sequences 0 and 1 complete; run() applies the effect and clears the flag in the
     * same pass.
     */
    public static boolean[] cheatDone = { false, false, false, false, false, false };
    /**
     * Set when sequence 2 is entered on the menu; sequences 0 and 1 only take effect after that.
     */
    public static boolean cheatActive = false;

    /**
     * Puts a panel of width panelWidth against the right edge of the 176-pixel-wide screen, with a
     * 4-pixel margin.
     */
    private static int minX = 176 - earthworm.panelWidth - 4;

    /**
     * Puts a panel of height panelHeight near the bottom of the 208-pixel-high screen, 12 pixels
     * up in all.
     */
    private static int maxY = 208 - earthworm.panelHeight - 2 - 10;

    private static int rowY = 1;

    private static int frameTime = 66;

    private static char[] hintText;

    private static int[] clipSize;

    private static Image ballImage;

    private static byte fontStyle = 0;

    private static int scrollX = 0;

    private static int scrollY = 0;

    private static int[][] entityPos;

    private static int[][] drawList;

    private static byte[] buffer;

    private static byte[] pointerData;

    private static int lineHeight = 25;

    private static short[] overlayIndex;

    private static short[] fieldTable;

    private static int doCounter;

    private static int animTick2;

    private static int frameCounter;

    private static byte[] buttonInfo;

    private static int cachedX = -1;

    private static char[] charBuffer;

    private static short[] commandBuffer;

    private static int menuCursor = 0;

    private static int cameraTurn = 0;

    private static boolean cameraReset;

    // Interprets the byte script until an opcode sets a wait delay or ends the script
    private static void runScript() {
        // Each call uses up one wait tick; reading resumes only once waitTicks reaches zero or
        // below, and the do-while then keeps reading opcodes until one sets a positive wait or
        // returns.
        if (--waitTicks <= 0) {
            do {
                opcode = script[checksum++];
                switch (opcode) {
                    // Reset: clears every unit field except 6, 11, 12 and 13, renumbers field 13
                    // as the unit's own index, and clears playerState except entries 11 and 12.
                    case 0:
                        for (int team = 0; team < 2; team++) {
                            for (int unit = 0; unit < 11; unit++) {
                                for (int field = 0; field < 52; field++) {
                                    if (field != 12 && field != 11 && field != 6 && field != 13) {
                                        units[team][unit][field] = 0;
                                    }
                                }
                                units[team][unit][13] = unit;
                            }
                        }
                        for (int i = 0; i < 21; i++) {
                            if (i != 12 && i != 11) {
                                playerState[i] = 0;
                            }
                        }
                        altAnimation = false;
                        altKeyDown = false;
                        break;
                    case 1:
                        // The arguments are masked to 0..255, so the stored value is argC shifted
                        // left by argD; for example 3 and 4 give 48.
                        argA = script[checksum++] & 0xff;
                        argB = script[checksum++] & 0xff;
                        argC = script[checksum++] & 0xff;
                        argD = script[checksum++] & 0xff;
                        units[channel][argA][argB] = argC << argD;
                        break;
                    case 2:
                        // These bytes are not masked, so a byte above 127 becomes a negative index
                        // or value.
                        argA = script[checksum++];
                        argB = script[checksum++];
                        argC = script[checksum++];
                        playerState[argA] = argB << argC;
                        break;
                    case 3:
                        channel = script[checksum++];
                        break;
                    case 4:
                        aborted = true;
                        argA = script[checksum++];
                        // The step waits until inputFlags equals argA exactly; an argument byte of
                        // 255 instead accepts any nonzero input. Moving back two bytes makes this
                        // opcode and its argument be read again.
                        if (inputFlags != argA && ((argA & 0xff) != 255 || inputFlags == 0)) {
                            checksum -= 2;
                        }
                        // On the first failed check, page 2 is entered with arguments 20 and
                        // levelIndex2, and scriptState becomes 2 with a 50-frame delay.
                        if (!paused) {
                            paused = true;
                            scriptState = 2;
                            delayCounter = 50;
                            longNeckedTortoise.actionArgs[2] = 20;
                            longNeckedTortoise.actionArgs[3] = levelIndex2;
                            longNeckedTortoise.enterPage(2);
                        }
                        break;
                    case 5:
                        argA = script[checksum++];
                        triggerUnit(units[channel][argA], channel);
                        break;
                    case 6:
                        {
                            argA = script[checksum++];
                            argB = script[checksum++];
                            int selected = playerState[18];
                            // playerState[18] selects the unit: bit 0 is the team and the rest is
                            // the unit index. Field 28 gets argA*2 plus channel; for example argA
                            // 5 on channel 1 stores 11.
                            units[selected & 1][selected >> 1][28] = argA << 1 | channel;
                            assignUnit(units[selected & 1][selected >> 1], playerState, 0, 2);
                            if (argB == 0) {
                                altAnimation = true;
                                break;
                            }
                            if (argB == 1) {
                                altKeyDown = true;
                            }
                            break;
                        }
                    case 7:
                        {
                            int accepted = 0;
                            aborted = true;
                            argA = script[checksum++];
                            if (argA == 0 || argA == 1) {
                                // Holding 0x10 raises meterA by 20 each pass. Once it passes 50
                                // the flag is dropped, which forces a decision. Trace: 20, 40, 60,
                                // then the flag is cleared and argA 1 accepts, while argA 0 resets
                                // the meter to 0. Letting go at 40 accepts argA 0 instead.
                                if ((inputFlags & 0x10) != 0 && meterA > 50) {
                                    inputFlags &= ~0x10;
                                }
                                if ((inputFlags & 0x10) != 0 && meterA != 100) {
                                    meterA += 20;
                                    if (meterA > 100) {
                                        meterA = 100;
                                    }
                                } else if (meterA != 0) {
                                    if (argA == 0) {
                                        if (meterA < 50) {
                                            accepted = 1;
                                        } else {
                                            meterA = 0;
                                        }
                                    } else if (argA == 1) {
                                        if (meterA >= 50) {
                                            accepted = 1;
                                        } else {
                                            meterA = 0;
                                        }
                                    }
                                }
                            }
                            // Same charge-and-decide rule as above, using meterB and flag 0x20,
                            // for arguments 2 (short) and 3 (long).
                            if (argA == 2 || argA == 3) {
                                if ((inputFlags & 0x20) != 0 && meterB > 50) {
                                    inputFlags &= ~0x20;
                                }
                                if ((inputFlags & 0x20) != 0 && meterB != 100) {
                                    meterB += 20;
                                    if (meterB > 100) {
                                        meterB = 100;
                                    }
                                } else if (meterB != 0) {
                                    if (argA == 2) {
                                        if (meterB < 50) {
                                            accepted = 1;
                                        } else {
                                            meterB = 0;
                                        }
                                    } else if (argA == 3) {
                                        if (meterB >= 50) {
                                            accepted = 1;
                                        } else {
                                            meterB = 0;
                                        }
                                    }
                                }
                            }
                            // Argument 4 accepts as soon as flag 0x20 is present, with no
                            // charging.
                            if (argA == 4 && (inputFlags & 0x20) != 0) {
                                accepted = 1;
                            }
                            if (accepted == 0) {
                                // A rejected step moves back to its own opcode and returns, so the
                                // next call runs this check again; waitTicks is still zero or
                                // below, so no wait comes between.
                                checksum -= 2;
                                if (!paused) {
                                    paused = true;
                                    scriptState = 2;
                                    delayCounter = 50;
                                    longNeckedTortoise.actionArgs[2] = 20;
                                    longNeckedTortoise.actionArgs[3] = levelIndex2;
                                    longNeckedTortoise.enterPage(2);
                                }
                                return;
                            }
                            break;
                        }
                    case 8:
                        {
                            // Same unit assignment as opcode 6, but sets jumping and keeps the
                            // current meterB charge in aggression.
                            argA = script[checksum++];
                            argB = script[checksum++];
                            int selected = playerState[18];
                            units[selected & 1][selected >> 1][28] = argA << 1 | channel;
                            assignUnit(units[selected & 1][selected >> 1], playerState, 0, 2);
                            jumping = true;
                            aggression = meterB;
                            break;
                        }
                    case 9:
                        argA = script[checksum++];
                        // 1 turns sound on; any other value turns it off and opens page 2 with
                        // scriptState 2.
                        if (argA == 1) {
                            soundEnabled = true;
                            break;
                        }
                        soundEnabled = false;
                        scriptState = 2;
                        delayCounter = 50;
                        longNeckedTortoise.actionArgs[2] = 20;
                        longNeckedTortoise.actionArgs[3] = levelIndex2;
                        longNeckedTortoise.enterPage(2);
                        break;
                    case 10:
                        argA = script[checksum++];
                        // Calls placeUnit on the chosen unit with the fixed arguments 0, 0 and 48.
                        placeUnit(units[channel][argA], channel, 0, 0, 48);
                        break;
                    case 11:
                        argA = script[checksum++];
                        argB = script[checksum++];
                        if (argB == 0) {
                            cachedPathA = units[channel][argA];
                            break;
                        }
                        if (argB == 1) {
                            cachedPathB = units[channel][argA];
                        }
                        break;
                    case 15:
                        argA = script[checksum++];
                        argB = script[checksum++];
                        // Sets the wait to argA shifted left by argB; for example 5 and 2 give 20
                        // frames. A result of 0 lets the loop carry straight on.
                        waitTicks = argA << argB;
                        break;
                    case 16:
                        // End of script: scriptState 5, and the method returns without reading
                        // further.
                        scriptState = 5;
                        return;
                    default:
                        // An unknown opcode takes up only its own byte and is otherwise ignored.
                        break;
                }
            } while (waitTicks <= 0);
        }
    }

    private static void paintSplash(Graphics g) {
        // The background is white, or black at splash step 2; the logo is centred on the 176x208
        // screen with anchor 3, which is HCENTER|VCENTER.
        g.setGrayScale(255);
        if (keyState == 2) {
            g.setColor(0);
        }
        g.fillRect(0, 0, 176, 208);
        if (keyState < 3 && splashImage != null) {
            g.drawImage(splashImage, 88, 104, 3);
        }
    }

    private static void updateSplash() {
        // The clock is cut to int on both sides; the difference still comes out right across a
        // wrap. Each 2-second step shows the next logo.
        if ((int) System.currentTimeMillis() - splashTime > 2000) {
            splashTime = (int) System.currentTimeMillis();
            keyState++;
            // After the last logo the image is freed, items 0 to 16 are loaded with selectedIndex,
            // and the game moves to state 4.
            if (keyState >= 3) {
                if (splashImage != null) {
                    splashImage = null;
                    System.gc();
                }
                for (int i = 0; i < 17; i++) {
                    longNeckedTortoise.loadItem(2, i, selectedIndex);
                }
                changeState(4);
            } else {
                // The old logo is released and collected before the next one loads, so both are
                // never held at once.
                splashImage = null;
                System.gc();
                splashImage = whiteNapedCrane.loadImage("/logo" + keyState + ".png", -1);
            }
        } else if (splashImage == null) {
            splashImage = whiteNapedCrane.loadImage("/logo" + keyState + ".png", -1);
        }
    }

    /**
     * Builds the sound and image helpers, then enters state 0 so that the first pass of run()
     * calls initGame().
     */
    public earthworm(FIFA2007 mainGame) {
        setFullScreenMode(true);
        earthworm.mainGame = mainGame;
        earthworm.soundManager = new whiteThroatedCapuchin(earthworm.mainGame);
        earthworm.imageLoader = new whiteNapedCrane(earthworm.mainGame);
        earthworm.ready = true;
        changeState(0);
    }

    public static void initGame() {
        // splashTime works as a frame countdown here; when it starts at 0, the first call already
        // drops it below zero and setup runs at once.
        if (--splashTime < 0) {
            loadGameData();
            initCenterPoints();

            charTiles = new char[2][60][];

            names = new char[2][16];
            labels = new char[2][3];
            angleTable = new byte[2][11];
            flags = new byte[20];
            tags = new byte[3];
            matrix = new int[2][5];
            for (int i = 0; i < 20; i++) {
                // Each of the 20 entries per side takes three slots: 17 chars at 3i, 3 chars at
                // 3i+1 and 1 char at 3i+2.
                charTiles[0][i * 3 + 0] = new char[17];
                charTiles[0][i * 3 + 1] = new char[3];
                charTiles[0][i * 3 + 2] = new char[1];
                charTiles[1][i * 3 + 0] = new char[17];
                charTiles[1][i * 3 + 1] = new char[3];
                charTiles[1][i * 3 + 2] = new char[1];
            }

            values = new int[10];
            keyMap = new byte[256];

            whiteThroatedCapuchin.load(sfxNames, 3, musicNames, 1);
            renderer = new longNeckedTortoise(FIFA2007.screen);

            readMoreGamesSettings();
            // Every key code not listed below maps to 0, so keyPressed clears inputFlags for those
            // keys.
            for (int i = 0; i < 256; i++) {
                keyMap[i] = 0;
            }
            // The codes 48 to 56 are the standard MIDP number-key codes for keys 0 to 9.
            keyMap[50] = 4;
            keyMap[56] = 8;
            keyMap[52] = 1;
            keyMap[54] = 2;
            keyMap[53] = 16;
            keyMap[48] = 16;
            // Star and hash store -128, which is 0x80 once masked; keyPressed turns that into
            // 0x20.
            keyMap[42] = -128;
            keyMap[35] = -128;
            // Negative device key codes land here after keyPressed masks them with 0xff; for
            // example -3 becomes 253, which maps to 1.
            keyMap[253] = 1;
            keyMap[252] = 2;
            keyMap[255] = 4;
            keyMap[254] = 8;
            keyMap[251] = 16;
            keyMap[250] = 64;
            keyMap[249] = 32;

            System.gc();
            // Setup is complete; state 2 starts the logo sequence.
            changeState(2);
        }
    }

    public synchronized void startThread() {
        // Synchronized, so calling it twice cannot start a second loop.
        if (earthworm.thread == null) {
            earthworm.thread = new Thread(this);
            earthworm.thread.start();
        }
    }

    public synchronized void stopThread() {
        earthworm.thread = null;
    }

    public void hideNotify() {
        // Flags a full redraw and stops the current sound; audio is released unless the game is in
        // state 10.
        paintPending = true;
        needRedraw = true;
        transitionIndex = 0;
        whiteThroatedCapuchin.stopCurrent();
        hidden = 1;

        if (currentState != 10) {
            whiteThroatedCapuchin.release();
        }
    }

    public void showNotify() {
        paintPending = true;
        // Drops any key that was held when the canvas was hidden, so it does not stay pressed.
        inputFlags = 0;
        longNeckedTortoise.overlayMode = 10;
    }

    public void keyRepeated(int key) {
    }

    public void keyReleased(int keyCode) {
        // States 4, 7 and 14 keep the flags after release because their frame code consumes and
        // clears them itself; clearing them here could lose a short tap before that frame runs.
        if ((earthworm.currentState != 4) && (earthworm.currentState != 7) && (earthworm.currentState != 14)) {
            inputFlags = 0;
        }
    }

    public void keyPressed(int keyCode) {
        if (keyMap != null) {
            // The mask turns negative device codes into indexes from 0 to 255 of the 256-entry
            // table.
            earthworm.inputFlags = keyMap[keyCode & 0xff] & 0xff;
        }

        // Flag 0x80 from star or hash is folded into 0x20, so later code sees the same bit as the
        // key mapped to 32.
        if ((earthworm.inputFlags & 0x80) != 0) {
            earthworm.inputFlags |= 0x20;
            earthworm.inputFlags &= ~0x80;
        }
    }

    public void run() {
        while (earthworm.thread != null) {
            // While the canvas is hidden, needRedraw stays set; in state 6 that switches play to
            // state 7 on the next pass.
            if (!isShown()) {
                needRedraw = true;
            }

            long curTime = System.currentTimeMillis();

            switch (earthworm.currentState) {
                case 0:
                    initGame();

                    break;
                case 1:
                    updateIntro();

                    break;
                case 2:
                    updateSplash();

                    break;
                case 3:
                case 15:
                case 17:
                    if (needRedraw) {
                        needRedraw = false;
                        longNeckedTortoise.release(false);
                        changeState(3);
                    }

                    updateMenu();

                    break;
                // States 14, 7, 4/13 and 16/18 fall through one into the next and all end by
                // passing input to processInput. changeState(13) clears inputFlags, so the later
                // checks in this pass see no key.
                case 14:
                    if ((earthworm.inputFlags & 0x70) != 0) {
                        changeState(13);
                    }

                case 7:
                    needRedraw = false;

                    // Each press is compared with the next value of sequences 0 and 1. A completed
                    // sequence takes effect only when cheatActive is set; otherwise its position
                    // stays on the -1 end marker, which no press can match, so the next key sets
                    // it back to 0.
                    if (earthworm.inputFlags != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (earthworm.inputFlags == cheatCodes[i][cheatPos[i]]) {
                                cheatPos[i]++;

                                if ((cheatCodes[i][cheatPos[i]] < 0) && cheatActive) {
                                    whiteThroatedCapuchin.stopCurrent();
                                    whiteThroatedCapuchin.playEffect(1, false);
                                    cheatPos[i] = 0;
                                    cheatDone[i] = !cheatDone[i];

                                    // Sequence 0 sets the clock to 91 minutes, scheme 2, and makes
                                    // team 0's counter 8 two more than team 1's.
                                    if (cheatDone[0]) {
                                        elapsedMinutes = 91;
                                        controlScheme = 2;
                                        counters[0][8] = (counters[1][8] + 2);
                                        cheatDone[0] = false;
                                    }

                                    if (cheatDone[1]) {
                                        // Sequence 1 moves the clock to 91 or 130 minutes,
                                        // depending on the scheme, and sets both counters[*][8] to
                                        // 1.
                                        if (controlScheme <= 2) {
                                            elapsedMinutes = 91;
                                            controlScheme = 2;
                                        } else {
                                            elapsedMinutes = 130;
                                            controlScheme = 4;
                                        }
                                        counters[0][8] = (counters[1][8] = 1);
                                        cheatDone[1] = false;
                                    }
                                }
                            } else {
                                cheatPos[i] = 0;
                            }
                        }
                    }

                case 4:
                case 13:
                    // Sequence 2 is matched only in state 4 on page 1 of menu 1; reaching its end
                    // marker sets cheatActive.
                    if ((earthworm.inputFlags != 0) && (earthworm.currentState == 4) && (longNeckedTortoise.menuId == 1) && (longNeckedTortoise.currentPage == 1)) {
                        if (earthworm.inputFlags == cheatCodes[2][cheatPos[2]]) {
                            cheatPos[2]++;

                            if (cheatCodes[2][cheatPos[2]] < 0) {
                                cheatActive = true;
                            }
                        } else {
                            cheatPos[2] = 0;
                        }
                    }

                    if (needRedraw) {
                        needRedraw = false;
                    }

                case 16:
                case 18:

                    // Input is handed over once and then cleared, so each press acts only once.
                    longNeckedTortoise.processInput(earthworm.inputFlags);
                    earthworm.inputFlags = 0;

                    break;
                case 5:
                    updateTitle();

                    break;
                case 6:
                    // Nothing updates until the screen object used by the renderer exists.
                    if (FIFA2007.screen == null) {
                        break;
                    }
                    if (needRedraw) {
                        needRedraw = false;

                        changeState(7);
                    } else {
                        try {
                            // The same condition as on entry to state 6: while the script is
                            // paused on page 2, or waiting on opcode 7, the overlay also gets the
                            // keys.
                            if (((earthworm.gameMode == 5) && (scriptState == 2)) || ((scriptState == 3) && (opcode == 7))) {
                                longNeckedTortoise.processInput(earthworm.inputFlags);
                            }

                            // keyState chooses between handleInput and the normal update();
                            // exceptions from either are swallowed so that the loop keeps running.
                            if ((earthworm.keyState == 2097152) || (earthworm.keyState == 4194304)) {
                                try {
                                    handleInput(earthworm.keyState);
                                } catch (Exception lE) {
                                }
                            } else {
                                update();

                                // In this keyState, a 0x10 press resets animTick and uses up the
                                // input.
                                if ((earthworm.keyState == 1048576) && ((earthworm.inputFlags & 0x10) != 0)) {
                                    animTick = 0;
                                    earthworm.inputFlags = 0;
                                }
                            }
                        } catch (Exception lE2) {
                        }
                    }

                    break;
                case 10:
                    updateResults();

                    break;
                default:
                    break;
            }

            // serviceRepaints makes paint() finish before the frame is timed, so the measured time
            // covers both update and drawing.
            repaint();
            serviceRepaints();
            frameTime2 = (System.currentTimeMillis() - curTime);

            // Each frame takes at least 100 ms: work that took 30 ms leaves a 70 ms sleep, and
            // work over 100 ms gets no sleep.
            long delay = 100L - (System.currentTimeMillis() - curTime);
            if (delay < 0L) {
                delay = 0L;
            }

            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }

            }

            // State 9 paints one black frame and sets exitRequested in paint(); the exit happens
            // here on the pass after that.
            if ((earthworm.currentState == 9) && (exitRequested)) {
                mainGame.exitGame();
            }
        }
    }

    public void paint(Graphics g) {
        if (earthworm.ready) {
            switch (earthworm.currentState) {
                case 0:
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);

                    break;
                case 1:
                    paintLoading(g);

                    break;
                case 2:
                    paintSplash(g);

                    break;
                case 3:
                    paintMenu(g);

                    break;
                case 4:
                case 16:
                case 18:
                    longNeckedTortoise.paint(g);

                    break;
                case 5:
                    paintMenu(g);

                    break;
                case 6:
                    try {
                        // Nothing is drawn while needRedraw is set, since the next pass of run()
                        // leaves state 6 for state 7.
                        if (!needRedraw) {
                            if (earthworm.keyState == 2097152) {
                                paintFrame(g, 0);
                            } else if (earthworm.keyState == 4194304) {
                                paintFrame(g, 1);
                            } else {
                                paintScene(g);
                            }
                        }
                    } catch (Exception lE) {
                    }

                    break;
                case 7:
                case 13:
                    paintScene(g);

                    longNeckedTortoise.overlayMode = 1;
                    longNeckedTortoise.paint(g);

                    break;
                case 9:
                    g.setClip(0, 0, 176, 208);

                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);

                    exitRequested = true;

                    break;
                case 10:
                    paintMenu(g);

                    break;
                case 14:
                    // The full frame is drawn only when paintPending is set after a show or hide
                    // event; the stats text and overlay are drawn on every paint.
                    if (paintPending) {
                        paintFrame(g, 1);
                    }

                    fillStatsBuffer();

                    longNeckedTortoise.overlayMode = 1;
                    longNeckedTortoise.paint(g);

                    drawLabelText(g, charBuffer, 0, 44, true, 1);
                    drawLabelText(g, hintText, 208 - buttonInfo[5] * 2, 44, true, 0);
                    break;
                default:
                    break;
            }
        }

        // Cleared after every paint, even before ready is set.
        paintPending = false;
    }

    public static void changeState(int newState) {
        // Clearing inputFlags on every change keeps a press that belongs to the old state from
        // acting in the new one.
        inputFlags = 0;
        int prevState = currentState;
        currentState = newState;

        switch (newState) {
            case 1:
                longNeckedTortoise.release(false);

                break;
            case 2:
                longNeckedTortoise.release(false);
                splashImage = whiteNapedCrane.loadImage("/logo0.png", -1);
                splashTime = (int) System.currentTimeMillis();
                // keyState also serves as the splash step index, from 0 to 3.
                keyState = 0;
                break;
            case 3:
            case 5:
                cursorX2 = 0;
                cursorY2 = 0;

                // The caption is built only if it does not exist yet; transitionIndex 4 is set for
                // the menu states.
                createLoadingText();
                transitionIndex = 4;

                break;
            case 4:
                clearLoadingText();

                break;
            case 6:
                clearLoadingText();

                // On resume, a script that is paused on page 2 or waiting on opcode 7 brings that
                // page back.
                if (((earthworm.gameMode == 5) && (scriptState == 2)) || ((scriptState == 3) && (opcode == 7))) {
                    longNeckedTortoise.actionArgs[2] = 20;
                    longNeckedTortoise.actionArgs[3] = levelIndex2;
                    longNeckedTortoise.enterPage(2);
                }

                // A fresh start for the mode happens only when play does not come back from state
                // 7 and networkMode is off. Mode 5 rewinds the script and clears the first six
                // fields of every unit.
                if ((prevState != 7) && (!longNeckedTortoise.networkMode)) {
                    if (earthworm.gameMode == 1) {
                        resetScene();
                    } else if (earthworm.gameMode == 4) {
                        jumpTimer = 1;
                    } else if (earthworm.gameMode == 3) {
                        initTurns();
                    } else if (earthworm.gameMode == 2) {
                        applyMode(1, 0);
                    } else if (earthworm.gameMode == 5) {
                        levelIndex2 = 0;
                        checksum = 0;
                        opcode = 0;
                        scriptState = 0;

                        soundEnabled = true;
                        flagH = false;

                        for (int t = 0; t < 2; t++) {
                            for (int i = 0; i < 11; i++) {
                                for (int j = 0; j < 6; j++) {
                                    units[t][i][j] = 0;
                                }
                            }
                        }
                    }
                } else {
                    longNeckedTortoise.networkMode = false;
                    // Rebuilds the clock base so the elapsed time carries on. For example, 3
                    // minutes at ballSpeedB 600 plus 10 seconds at ballSpeedA 20 places
                    // elapsedBase 2000 ms before now.
                    elapsedBase = (int) System.currentTimeMillis() - elapsedMinutes * ballSpeedB - elapsedSeconds * ballSpeedA;
                }

                if (caseReady) {
                    resetCaseState();
                }

                break;
            case 7:
                longNeckedTortoise.actionArgs[1] = 0;

                // Modes 1 and 2 open page 0; every other mode opens page 5.
                if ((earthworm.gameMode != 1) && (earthworm.gameMode != 2)) {
                    longNeckedTortoise.enterPage(5);
                    break;
                }

                longNeckedTortoise.enterPage(0);

                break;
            case 10:
                transitionIndex = 4;

                break;
            case 12:
                splashTime = 5;

                break;
            case 13:
                // Goes back to the menu (state 3, selection 4) if scheme 2 has turnOwner 1,
                // resultCode 0 or unequal counters[*][8], or if scheme 4 has resultCode 1 or
                // unequal counters. The nested changeState call replaces currentState with 3.
                if ((((controlScheme == 2) && ((turnOwner == 1) || (resultCode == 0) || (counters[0][8] != counters[1][8]))) || ((controlScheme == 4) && ((resultCode == 1) || (counters[0][8] != counters[1][8]))))) {
                    longNeckedTortoise.networkMode = false;

                    menuSelection = 4;
                    selectedIndex = -1;

                    if (turnOwner == 1) {
                        selectedIndex = 23;
                    }

                    changeState(3);
                    break;
                }

                // Otherwise page 0's argument 1 is chosen: scheme 2 with result 1 or 3 gives 2;
                // scheme 2 with result 2, or any scheme 4, gives 4; scheme 3 gives 3; any other
                // scheme passes its own number.
                if ((controlScheme == 2) && ((resultCode == 1) || (resultCode == 3))) {
                    longNeckedTortoise.actionArgs[1] = 2;
                } else if (((controlScheme == 2) && (resultCode == 2)) || (controlScheme == 4)) {
                    longNeckedTortoise.actionArgs[1] = 4;
                } else if (controlScheme == 3) {
                    longNeckedTortoise.actionArgs[1] = 3;
                } else {
                    longNeckedTortoise.actionArgs[1] = controlScheme;
                }

                longNeckedTortoise.enterPage(0);
                break;
            case 14:
                // Opens page 4 and fills the label buffers that paint() draws in state 14.
                longNeckedTortoise.enterPage(4);
                buildLabelBuffers();

                break;
            case 15:
                menuSelection = 16;
                longNeckedTortoise.release(false);
                transitionIndex = 5;

                break;
            case 16:
            case 18:
                menuSelection = 3;

                break;
            case 17:
                menuSelection = 18;
                longNeckedTortoise.release(false);
                transitionIndex = 5;

                break;
            default:
                break;
        }
    }

    public static void createLoadingText() {
        // The caption is cached until clearLoadingText() drops it, so a language change shows up
        // only after the cache is cleared.
        if (earthworm.loadingText == null) {
            char[] text;

            if (longNeckedTortoise.currentLang >= 0) {
                text = loadingTexts[longNeckedTortoise.currentLang].toCharArray();
            } else {
                text = loadingTexts[0].toCharArray();
            }

            int scale = 1;

            // Menus 1 and 2 draw the caption at scale 2; all others use scale 1.
            if ((longNeckedTortoise.menuId == 1) || (longNeckedTortoise.menuId == 2)) {
                scale = 2;
            }

            int h = longNeckedTortoise.measureHeight(scale);
            int w = longNeckedTortoise.measureText(scale, text, 0, text.length);

            // Two extra pixels each way leave a 1-pixel border around text drawn at (1, 1). A new
            // mutable image starts white, so the black fill sets the background.
            earthworm.loadingText = Image.createImage(w + 2, h + 2);

            Graphics g = earthworm.loadingText.getGraphics();
            g.setClip(0, 0, w + 2, h + 2);

            g.setColor(0);
            g.fillRect(0, 0, w + 2, h + 2);

            longNeckedTortoise.drawText(g, 1, 1, scale, text, 0, text.length, 0, 255, 4);
        }
    }

    public static void clearLoadingText() {
        // Drops the cached caption and asks for collection; the next entry to state 3 or 5 builds
        // it again.
        earthworm.loadingText = null;
        System.gc();
    }

}

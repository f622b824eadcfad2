/*
 * Drives a state machine over shared static arrays. enterState switches gameState to one of
 * several single-bit state values, records the follow-up state, and repositions playerState, both
 * sides' units and the helper targets for that state. advanceScheme moves period through a fixed
 * sequence and picks the next state or screen. finishTurn picks the restart state once a turn
 * ends, and activateUnit hands playerState to a unit. All of them go through enterState,
 * applyAction and applyOrders, so currentSide, counters, units and idleFrame must stay consistent
 * between calls. Coordinates are 16.16 fixed point, with x split at 3145728 and y at 5242880.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every member shown is static, so these methods act on one shared set of game data whichever
 * Canvas instance runs them.
 */
public class earthworm extends Canvas implements Runnable {
    public static int inputFlags;
    /**
     * Indexed [side][unitIndex][attribute], with side 0 or 1. Indices 1 to 10 are scanned as
     * regular units and index 0 is handled separately. A unit counts as eligible only when
     * attribute 51 is below 2 and bit 0x1000000 of attribute 10 is clear.
     */
    private static int[][][] units;
    private static int periodScale;
    private static int extraTimeScale;
    /**
     * Backdated in state 64 so that time measured from it resumes at periodOffset scaled by
     * periodScale, plus extraTime scaled by extraTimeScale.
     */
    private static int clockBase;
    /**
     * Clock start for the current period, set by advanceScheme to 0, 45 or 15.
     */
    private static int periodOffset;
    private static int extraTime;
    /**
     * Copy of playerState's x, y and z taken on entering state 16384. States 256, 1024 and 8192
     * place playerState and units relative to it.
     */
    private static int[] idleFrame;
    /**
     * Per-side tallies indexed [side][slot]. When slot 6 is 1, state 131072 aims that side at y 0.
     * Slot 8 is compared between the sides for a tie in period 3. Slot 5 mirrors currentSide in
     * gameMode 1.
     */
    public static int[][] counters;
    /**
     * Slots 0, 1 and 2 are x, y and z, and slot 10 is a flag word. Slot 18 holds the current
     * holder encoded as unitIndex << 1 | side.
     */
    private static int[] playerState;
    private static int meterA;
    private static int framesAtLevel;
    /**
     * Side 0 or 1 whose turn it is. It is changed by advanceScheme, finishTurn, state 16384 and
     * activateUnit.
     */
    private static int currentSide;
    private static int[] currentFrame;
    public static int pendingState;
    public static int gameMode;
    public static int competitionType;
    private static int jumpTimer;
    /**
     * Countdown assigned per state. advanceScheme overwrites it with -1 right after entering state
     * 8.
     */
    private static int stateDelay;
    public static int period;
    public static int tieBreakMode;
    private static int[] sinTable;
    private static int[] activeFrame;
    private static int[] cachedPathA;
    private static int[] cachedPathB;
    private static int[] activeUnit;
    /**
     * Receiver picked in states 8192, 262144 and 524288. rightTarget holds the unit nearest a
     * randomised point in 8192 and 524288.
     */
    private static int[] leftTarget;
    private static int[] thirdSlotBackup;
    private static int[] rightTarget;
    private static int[] ballFlight;
    private static int[] scratch;
    private static int fieldWidthScaled;
    private static int fieldHeightScaled;
    private static int[] activeUnit_;
    private static int lastHitSide;
    /**
     * Cleared at each new period. In state 4 its x is set to -262144 when it is in action 86.
     */
    private static int[] pendingVictim;
    private static int restartType;
    private static int overtimeScore;
    private static boolean altAnimation;
    private static boolean hasPath;
    private static boolean jumping;
    private static boolean hit;
    private static boolean KadUP;
    private static boolean KadDOWN;
    private static boolean KadLEFT;
    private static boolean KadRIGHT;
    private static boolean redrawNeeded;
    /**
     * Per-side unit index that state 16777216 uses instead of findLiveSprite when gameMode is 3.
     */
    private static int[] turnCursor;
    private static int Cur_X;
    private static int Cur_Y;
    /**
     * Read straight after findNearestUnit calls, so the nearest-target choice relies on each
     * search leaving its distance here.
     */
    private static int distanceMeasure;
    public static int gameState;
    public static int menuSelection;
    public static boolean mirrored;
    public static char[][][] charTiles;
    public static byte[][] angleTable;
    /**
     * -1 means no value. advanceScheme sets 23 when competitionType is 1.
     */
    public static int itemsAtCursor = -1;
    private static int[][] hudRects = {{46, 10, 37, 2}, {10, 10, 37, 1}, {82, 10, 37, 1}, {1, 178, 100, 0}, {27, 189, 3, 6},
            {30, 189, 66, 7}, {96, 189, 1, 8}, {29, 190, 33, 3}, {63, 190, 33, 4}, {29, 190, 69, 5}};
    /**
     * Only slot 0 is written here, and several states reset it to 220.
     */
    private static int[] clipSize;
    private static byte fontStyle = 0;
    private static int stepCount = 0;
    private static byte[] byteData;
    private static int byteCursor;
    private static int byteLimit;
    private static short[] shortData;
    private static int shortCursor;
    private static int shortLimit;
    private static boolean gameOver = false;
    private static char[] charBuffer;
    private static int auxIndex = 0;
    private static int auxCount = 0;
    private static boolean cameraReset;

    // Coordinates are 16.16 fixed point.
    private static void enterState(int state, int next) {
        // Sets gameState to state and pendingState to next, then fixes positions, actions and
        // stateDelay for the new state. For unlisted states only those two fields change.
        // searchPoint has 13 slots, but only slots 0 and 1 are filled, for the nearest-unit
        // searches in states 8192 and 524288.
        int[] searchPoint = new int[13];
        // Used only by state 16384, to detect arrival from state 64.
        int previousState = earthworm.gameState;
        earthworm.gameState = state;
        earthworm.pendingState = next;
        switch (state) {
            case 1:
                applyOrders(0, 4);
                applyOrders(1, 4);
                stateDelay = 70;
                break;
            case 2:
                setupWorms();
                stateDelay = 250;
                break;
            case 4:
                {
                    applyOrders(0, 0);
                    applyOrders(1, 0);
                    stateDelay = 50;
                    // Read before the count changes. It maps the other side and the unit's
                    // attribute 13 to a slot in that side's charTiles.
                    byte slot = angleTable[lastHitSide ^ 1][activeUnit_[13]];
                    // Attribute 51 counts occurrences for this unit. The second one bumps counter
                    // 13 and issues action 80 at (0, 5242880); any other bumps counter 14 with
                    // action 81. Reaching 2 also makes the unit fail every later eligibility
                    // check, since those require attribute 51 below 2.
                    if (++activeUnit_[51] == 2) {
                        counters[lastHitSide ^ 1][13]++;
                        applyAction(activeUnit_, lastHitSide, 0, 5242880, 80);
                    } else {
                        counters[lastHitSide ^ 1][14]++;
                        applyAction(activeUnit_, lastHitSide, 0, 0, 81);
                        if (pendingVictim != null && pendingVictim[25] == 86) {
                            pendingVictim[0] = -262144;
                        }
                    }
                    // The new count is stored as a char at slot * 3 + 2. For a side whose
                    // counters[...][0] is 1, the same value is also copied to
                    // longNeckedTortoise.teamFlags.
                    charTiles[lastHitSide ^ 1][slot * 3 + 2][0] = (char) activeUnit_[51];
                    if (counters[lastHitSide ^ 1][0] == 1) {
                        longNeckedTortoise.teamFlags[slot] = (byte) charTiles[lastHitSide ^ 1][slot * 3 + 2][0];
                    }
                    break;
                }
            case 8:
                {
                    stateDelay = 50;
                    int firstPicked = 0;
                    // Scans from index 10 down to 1, so the highest-indexed eligible unit goes
                    // first, to x 3080192 (47.0), just left of centre.
                    for (int idx = 10; idx > 0; idx--) {
                        if (units[currentSide][idx][51] < 2 && (units[currentSide][idx][10] & 0x1000000) == 0) {
                            applyAction(units[currentSide][idx], currentSide, 3080192, 5242880, 5);
                            firstPicked = idx;
                            break;
                        }
                    }
                    // The second scan skips firstPicked and sends the next eligible unit to
                    // 3473408 (53.0). With fewer than two eligible units, only one or none is
                    // placed. The return ends the method because nothing follows the switch.
                    for (int idx = 10; idx > 0; idx--) {
                        if (units[currentSide][idx][51] < 2 && idx != firstPicked && (units[currentSide][idx][10] & 0x1000000) == 0) {
                            applyAction(units[currentSide][idx], currentSide, 3473408, 5242880, 6);
                            return;
                        }
                    }
                    return;
                }
            case 16:
                // Centres playerState with zero height, velocity and flags, and makes it the frame
                // currentFrame follows.
                playerState[0] = 3145728;
                playerState[1] = 5242880;
                playerState[2] = 0;
                clearVelocity(playerState);
                playerState[10] = 0;
                currentFrame = playerState;
                cameraReset = true;
                stateDelay = 20;
                break;
            case 32:
            case 8388608:
                scratch[0] = 3145728;
                scratch[1] = 5242880;
                scratch[6] = -5;
                whiteThroatedCapuchin.playEffect(2, false);
                stateDelay = 80;
                if (gameMode != 4 && gameMode != 3) {
                    int side;
                    // The side comes from playerState's vertical half and counters[0][6]. E.g. y
                    // 3000000 (below 5242880) with counters[0][6] == 0 gives side 0, so
                    // counters[1][8] is incremented and side 0 gets order 7. gameModes 3 and 4
                    // skip this tally.
                    if (playerState[1] < 5242880) {
                        side = counters[0][6] == 0 ? 0 : 1;
                    } else {
                        side = counters[0][6] == 1 ? 0 : 1;
                    }
                    counters[side ^ 1][8]++;
                    applyOrders(side, 7);
                }
                break;
            case 64:
                overtimeScore = 0;
                gameOver = true;
                // Backdates clockBase so the clock starts at periodOffset periods plus extraTime.
                // E.g. periodOffset 45 puts 45 * periodScale milliseconds on it immediately.
                clockBase = (int) System.currentTimeMillis() - periodOffset * periodScale - extraTime * extraTimeScale;
                playerState[10] &= ~0x100;
                // Unit 0 of each side gets action 26 unless it is already in action 68 or 38.
                for (int side = 0; side < 2; side++) {
                    if (units[side][0][25] != 68 && units[side][0][25] != 38) {
                        applyAction(units[side][0], 0, 0, 0, 26);
                    }
                }
                break;
            case 128:
                stateDelay = 5;
                break;
            case 256:
                clipSize[0] = 220;
                activeFrame = null;
                cachedPathA = null;
                cachedPathB = null;
                // Restores playerState to the snapshot taken in state 16384.
                playerState[0] = idleFrame[0];
                playerState[1] = idleFrame[1];
                playerState[2] = idleFrame[2];
                clearVelocity(playerState);
                // Picks the first eligible unit from 1 to 10 on idleFrame's horizontal half; index
                // 10 qualifies on either half. That unit is sent 196608 (3.0) further from centre
                // than idleFrame. A unit exactly on x 3145728 matches neither half.
                for (int idx = 1; idx < 11; idx++) {
                    int[] unit = units[currentSide][idx];
                    if ((idx == 10 || unit[0] < 3145728 && idleFrame[0] < 3145728 || unit[0] > 3145728 && idleFrame[0] > 3145728)
                            && unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                        applyAction(unit, -1, idleFrame[0] + (idleFrame[0] < 3145728 ? -196608 : 196608), idleFrame[1], 11);
                        break;
                    }
                }
                break;
            case 512:
                stateDelay = 5;
                break;
            case 1024:
                {
                    clipSize[0] = 220;
                    activeFrame = null;
                    // Moves playerState to the outer corner of idleFrame's quadrant: x 1 or
                    // 6225920 (95.0), and y 1 or 10420224 (159.0).
                    playerState[0] = idleFrame[0] < 3145728 ? 1 : 6225920;
                    playerState[1] = idleFrame[1] < 5242880 ? 1 : 10420224;
                    playerState[2] = 0;
                    clearVelocity(playerState);
                    int[] unit = findLiveSprite(0, currentSide);
                    activeUnit = unit;
                    layoutUnits();
                    // The unit stands 262144 (4.0) beyond playerState horizontally, away from
                    // centre.
                    applyAction(unit, -1, playerState[0] + (playerState[0] < 3145728 ? -262144 : 262144), playerState[1], 11);
                    placeItems();
                    // ballFlight starts at (3145728, 1376256). When playerState is in the lower
                    // half, y is mirrored to 10485760 - 1376256 = 9109504. Several states repeat
                    // this reset.
                    ballFlight[0] = 3145728;
                    ballFlight[1] = 1376256;
                    ballFlight[2] = 0;
                    if (playerState[1] > 5242880) {
                        ballFlight[1] = 10485760 - ballFlight[1];
                    }
                    break;
                }
            case 33554432:
                // Only this state sets a delay before sharing the reset below.
                stateDelay = 20;
                // falls through
            case 2048:
            case 65536:
                // Drops any held direction flags on entering these states.
                KadUP = false;
                KadDOWN = false;
                KadLEFT = false;
                KadRIGHT = false;
                ballFlight[0] = 3145728;
                ballFlight[1] = 1376256;
                ballFlight[2] = 0;
                if (playerState[1] > 5242880) {
                    ballFlight[1] = 10485760 - ballFlight[1];
                }
                break;
            case 4096:
                stateDelay = 10;
                break;
            case 8192:
                {
                    clipSize[0] = 220;
                    activeUnit = null;
                    activeFrame = null;
                    leftTarget = null;
                    thirdSlotBackup = null;
                    rightTarget = null;
                    stateDelay = 40;
                    // playerState goes 917504 (14.0) from centre on idleFrame's side, e.g.
                    // idleFrame x 20.0 gives x 34.0. y becomes 589824 (9.0) or 9895936 (151.0).
                    playerState[0] = 3145728 + (idleFrame[0] < 3145728 ? -917504 : 917504);
                    playerState[1] = idleFrame[1] < 5242880 ? 589824 : 9895936;
                    playerState[2] = 0;
                    clearVelocity(playerState);
                    layoutUnits();
                    // Unit 0 of currentSide is sent with action 11 to that x, at y 131072 (2.0) or
                    // 10354688 (158.0).
                    int targetX = 3145728 + (idleFrame[0] < 3145728 ? -917504 : 917504);
                    int targetY = idleFrame[1] < 5242880 ? 131072 : 10354688;
                    applyAction(units[currentSide][0], currentSide, targetX, targetY, 11);
                    // At most one eligible unit of currentSide becomes leftTarget: index 1 when
                    // playerState is on or left of centre, otherwise the index zoneTable gives for
                    // counters[side][1]. It gets action 17 and moves from home (attributes 18, 19)
                    // by -20 times sinTable a quarter turn past its attribute 20. Every other
                    // eligible unit goes home with action 76.
                    int receiverChosen = 0;
                    for (int side = 0; side < 2; side++) {
                        for (int idx = 1; idx < 11; idx++) {
                            int[] unit = units[side][idx];
                            if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                                if (side == currentSide && receiverChosen == 0
                                        && (idx == 1 && playerState[0] <= 3145728 || idx == zoneTable[counters[side][1]][1] && playerState[0] > 3145728)) {
                                    leftTarget = unit;
                                    applyAction(unit, -1, unit[18], unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                    receiverChosen = 1;
                                } else {
                                    applyAction(unit, side, unit[18], unit[19], 76);
                                }
                            }
                        }
                    }
                    searchPoint[0] = playerState[0];
                    // The point shares playerState's x and sits nextRandom() % 10 whole units,
                    // shifted left by 16, from the vertical centre.
                    searchPoint[1] = 5242880 + (whiteNapedCrane.nextRandom() % 10 << 16);
                    int[] ownNearest = findNearestUnit(searchPoint, currentSide, 1);
                    int[] otherNearest = findNearestUnit(searchPoint, currentSide ^ 1, 1);
                    // The searches are rerun so that distanceMeasure holds own side's distance
                    // when copied, and the other side's when compared.
                    findNearestUnit(searchPoint, currentSide, 1);
                    int ownDistance = earthworm.distanceMeasure;
                    findNearestUnit(searchPoint, currentSide ^ 1, 1);
                    // The nearer side's unit becomes rightTarget, with own side winning a tie. In
                    // gameMode 2 the choice is fixed: side 1 takes the other side's unit and side
                    // 0 its own.
                    if (ownDistance > earthworm.distanceMeasure) {
                        rightTarget = otherNearest;
                    } else {
                        rightTarget = ownNearest;
                    }
                    if (gameMode == 2) {
                        if (currentSide == 1) {
                            rightTarget = otherNearest;
                            break;
                        }
                        rightTarget = ownNearest;
                    }
                    break;
                }
            case 16384:
                {
                    whiteThroatedCapuchin.playEffect(0, false);
                    // Snapshot used later by states 256, 1024 and 8192.
                    idleFrame[0] = playerState[0];
                    idleFrame[1] = playerState[1];
                    idleFrame[2] = playerState[2];
                    stateDelay = 25;
                    // playerState[18] is unitIndex << 1 | side, so & 1 gives the side and >> 1 the
                    // index; e.g. 7 means side 1, unit 3. A holder still in action 9 is reset to
                    // action 0.
                    int holderRef = playerState[18];
                    if (units[holderRef & 1][holderRef >> 1][25] == 9) {
                        applyAction(units[holderRef & 1][holderRef >> 1], holderRef & 1, 0, 0, 0);
                    }
                    // Only gameMode 1 alternates sides, copying the new side into both
                    // counters[*][5]. Other modes always restart with side 0.
                    if (gameMode == 1) {
                        currentSide ^= 1;
                        counters[0][5] = currentSide;
                        counters[1][5] = currentSide;
                    } else {
                        currentSide = 0;
                    }
                    // jumpTimer is armed only when gameMode 4 arrives here from state 64.
                    if (gameMode == 4 && previousState == 64) {
                        jumpTimer = 20;
                    }
                    redrawNeeded = true;
                    playerState[10] = 0;
                    break;
                }
            case 131072:
                {
                    inputFlags = 0;
                    activeUnit = null;
                    activeFrame = null;
                    clipSize[0] = 220;
                    // Clears slots 0 to 4 before x and y are taken from fieldWidthScaled and
                    // fieldHeightScaled.
                    for (int i = 0; i < 5; i++) {
                        playerState[i] = 0;
                    }
                    playerState[0] = fieldWidthScaled;
                    playerState[1] = fieldHeightScaled;
                    layoutUnits();
                    layoutTail();
                    // targetX lies 360448 (5.5) from centre on playerState's side. targetY is the
                    // y 0 edge when the current side's counters[...][6] is 1, otherwise 10485760.
                    int targetX = (playerState[0] < 3145728 ? 1 : -1) * 360448 + 3145728;
                    int targetY;
                    if (currentSide == 0 && counters[0][6] == 1 || currentSide == 1 && counters[1][6] == 1) {
                        targetY = 0;
                    } else {
                        targetY = 10485760;
                    }
                    // Both differences lose 8 fraction bits before atanLookup. The angle then
                    // indexes the 256-entry sinTable through & 0xff, with +64 giving the
                    // quarter-turn value used for y.
                    int angle = whiteNapedCrane.atanLookup(targetX - playerState[0] >> 8, targetY - playerState[1] >> 8);
                    int[] unit = findLiveSprite(1, currentSide);
                    // The unit sits -10 times the sinTable values at that angle away from
                    // playerState, and gets action 11.
                    applyAction(unit, currentSide, playerState[0] - sinTable[angle & 0xff] * 10, playerState[1] - sinTable[angle + 64 & 0xff] * 10, 11);
                    // In gameMode 4 the unit is snapped at once to its attributes 14 and 15.
                    if (gameMode == 4) {
                        unit[0] = unit[14];
                        unit[1] = unit[15];
                    }
                    placeItems();
                    break;
                }
            case 262144:
                {
                    activeUnit = null;
                    // Unit 0's attributes 14 and 15 take the quadrant point of playerState: x
                    // 2097152 (32.0) or 4194304 (64.0), and y 1310720 (20.0) or 9175040 (140.0).
                    if (playerState[0] < 3145728) {
                        units[currentSide][0][14] = 2097152;
                    } else {
                        units[currentSide][0][14] = 4194304;
                    }
                    if (playerState[1] < 5242880) {
                        units[currentSide][0][15] = 1310720;
                    } else {
                        units[currentSide][0][15] = 9175040;
                    }
                    layoutUnits();
                    int receiverChosen = 0;
                    for (int side = 0; side < 2; side++) {
                        for (int idx = 1; idx < 11; idx++) {
                            int[] unit = units[side][idx];
                            if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                                if (side == currentSide && receiverChosen == 0
                                        && (idx == 1 && playerState[0] <= 3145728 || idx == zoneTable[counters[side][1]][1] && playerState[0] > 3145728)) {
                                    leftTarget = unit;
                                    applyAction(unit, -1, unit[18], unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                    receiverChosen = 1;
                                } else {
                                    applyAction(unit, side, unit[18], unit[19], 76);
                                }
                            }
                        }
                    }
                    break;
                }
            case 524288:
                {
                    clipSize[0] = 220;
                    activeUnit = null;
                    activeFrame = null;
                    leftTarget = null;
                    thirdSlotBackup = null;
                    rightTarget = null;
                    stateDelay = 40;
                    // Unlike state 8192, playerState is left in place and unit 0 gets action 12
                    // with no target.
                    applyAction(units[currentSide][0], currentSide, 0, 0, 12);
                    layoutUnits();
                    int receiverChosen = 0;
                    for (int side = 0; side < 2; side++) {
                        for (int idx = 1; idx < 11; idx++) {
                            int[] unit = units[side][idx];
                            if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                                if (side == currentSide && receiverChosen == 0
                                        && (idx == 1 && playerState[0] <= 3145728 || idx == zoneTable[counters[side][1]][1] && playerState[0] > 3145728)) {
                                    leftTarget = unit;
                                    applyAction(unit, -1, unit[18], unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                    receiverChosen = 1;
                                } else {
                                    applyAction(unit, side, unit[18], unit[19], 76);
                                }
                            }
                        }
                    }
                    searchPoint[0] = playerState[0];
                    searchPoint[1] = 5242880 + (whiteNapedCrane.nextRandom() % 10 << 16);
                    // Same nearest-unit choice as state 8192, but findNearestUnit gets 0 as its
                    // third argument instead of 1.
                    int[] ownNearest = findNearestUnit(searchPoint, currentSide, 0);
                    int[] otherNearest = findNearestUnit(searchPoint, currentSide ^ 1, 0);
                    findNearestUnit(searchPoint, currentSide, 0);
                    int ownDistance = earthworm.distanceMeasure;
                    findNearestUnit(searchPoint, currentSide ^ 1, 0);
                    if (ownDistance > earthworm.distanceMeasure) {
                        rightTarget = otherNearest;
                    } else {
                        rightTarget = ownNearest;
                    }
                    if (gameMode == 2) {
                        if (currentSide == 1) {
                            rightTarget = otherNearest;
                            break;
                        }
                        rightTarget = ownNearest;
                    }
                    break;
                }
            case 1048576:
                // Centres scratch and makes it the followed frame, then gives both sides order 6.
                scratch[0] = 3145728;
                scratch[1] = 5242880;
                scratch[6] = -5;
                currentFrame = scratch;
                whiteThroatedCapuchin.playEffect(1, false);
                applyOrders(0, 6);
                applyOrders(1, 6);
                stateDelay = 100;
                break;
            case 2097152:
                commitSegment();
                // Written again after commitSegment so gameState reads 2097152 on return, whatever
                // that call left in it.
                earthworm.gameState = 2097152;
                break;
            case 4194304:
                buildLabelBuffers();
                break;
            case 16777216:
                {
                    clipSize[0] = 220;
                    activeFrame = null;
                    playerState[0] = 3145728;
                    // playerState goes to the horizontal centre, at y 1114112 (17.0) or 9371648
                    // (143.0) according to its half.
                    playerState[1] = playerState[1] < 5242880 ? 1114112 : 9371648;
                    playerState[10] = 0;
                    playerState[2] = 0;
                    clearVelocity(playerState);
                    int[] unit;
                    if (gameMode == 3) {
                        unit = units[currentSide][turnCursor[currentSide]];
                    } else {
                        unit = findLiveSprite(2, currentSide);
                    }
                    activeUnit = unit;
                    // The unit stands 393216 (6.0) from playerState toward the vertical centre.
                    applyAction(unit, -1, playerState[0], playerState[1] + (playerState[1] < 5242880 ? 393216 : -393216), 11);
                    ballFlight[0] = 3145728;
                    ballFlight[1] = 1376256;
                    ballFlight[2] = 0;
                    if (playerState[1] > 5242880) {
                        ballFlight[1] = 10485760 - ballFlight[1];
                    }
                    break;
                }
            case 134217728:
                KadUP = false;
                KadDOWN = false;
                KadLEFT = false;
                KadRIGHT = false;
                // Puts the cursor at 50, 50 and requests a camera reset.
                Cur_X = 50;
                Cur_Y = 50;
                cameraReset = true;
                break;
            default:
                break;
        }
    }

    /**
     * Increments period and chooses what follows. Past period 5, only period, extraTime and
     * pendingVictim change. currentSide = period + 1 & 1 gives side 0 for odd periods and 1 for
     * even ones, flipped when mirrored.
     */
    private static void advanceScheme() {
        period++;
        extraTime = 0;
        pendingVictim = null;
        switch (period) {
            case 1:
                periodOffset = 0;
                currentSide = period + 1 & 1;
                if (mirrored) {
                    currentSide = 1 - currentSide;
                }
                enterState(1, 0);
                break;
            case 2:
            case 4:
                if (period == 2) {
                    // Period 2 starts the clock at offset 45, period 4 at 15.
                    periodOffset = 45;
                } else {
                    periodOffset = 15;
                }
                currentSide = period + 1 & 1;
                if (mirrored) {
                    currentSide = 1 - currentSide;
                }
                playerState[0] = 3145728;
                playerState[1] = 5242880;
                // Clears bits 0x20 and 0x40 of playerState's flags before both sides get order 1.
                playerState[10] &= ~0x60;
                applyOrders(0, 1);
                applyOrders(1, 1);
                enterState(8, 0);
                // Assigned after enterState, so it overrides the 50 that state 8 sets.
                stateDelay = -1;
                break;
            case 3:
                // A tie on counters[*][8] with a tie-break mode set keeps play going. Modes 1 and
                // 3 restart like period 2 but at offset 0. Mode 2 goes straight to gameMode 3 and
                // screen 6. Any other value returns with nothing more changed.
                if (counters[0][8] == counters[1][8] && tieBreakMode != 0) {
                    switch (tieBreakMode) {
                        case 1:
                        case 3:
                            periodOffset = 0;
                            currentSide = period + 1 & 1;
                            if (mirrored) {
                                currentSide = 1 - currentSide;
                            }
                            playerState[0] = 3145728;
                            playerState[1] = 5242880;
                            playerState[10] &= ~0x60;
                            applyOrders(0, 1);
                            applyOrders(1, 1);
                            enterState(8, 0);
                            stateDelay = -1;
                            return;
                        case 2:
                            playerState[0] = 3145728;
                            playerState[1] = 10354688;
                            gameMode = 3;
                            showScreen(6);
                            return;
                        default:
                            return;
                    }
                }
                // Without a continuing tie, screen 3 is shown with selection 4. itemsAtCursor is
                // 23 when competitionType is 1, otherwise -1.
                menuSelection = 4;
                itemsAtCursor = -1;
                if (competitionType == 1) {
                    itemsAtCursor = 23;
                }
                showScreen(3);
                break;
            case 5:
                // Same path as tie-break mode 2: playerState goes to (3145728, 10354688), then
                // gameMode 3 and screen 6.
                playerState[0] = 3145728;
                playerState[1] = 10354688;
                gameMode = 3;
                showScreen(6);
                break;
            default:
                break;
        }
    }

    /**
     * Ends a turn by giving it to the side other than lastHitSide. It picks restart state 16777216
     * or 131072 by where the field point lies, entering 16384 first.
     */
    private static void finishTurn() {
        // offsetX is the signed horizontal distance from centre. depth is measured from the y
        // 10485760 edge when counters[lastHitSide][6] is 0, otherwise from the y 0 edge.
        int offsetX = fieldWidthScaled - 3145728;
        int depth = earthworm.fieldHeightScaled;
        if (counters[lastHitSide][6] == 0) {
            depth = 10485760 - depth;
        }
        currentSide = lastHitSide ^ 1;
        // restartType 4 bumps counter 15 of the new side; any other value bumps counter 12.
        if (restartType == 4) {
            counters[lastHitSide ^ 1][15]++;
        } else {
            counters[lastHitSide ^ 1][12]++;
        }
        // With depth at most 1769472 (27.0) and offsetX within ±1900544 (29.0), the next state is
        // 16777216, else 131072. E.g. fieldHeightScaled 150.0 with slot 6 at 0 gives depth 10.0,
        // and x 60.0 gives offsetX 12.0, so 16777216 is chosen.
        if (depth <= 1769472 && offsetX >= -1900544 && offsetX <= 1900544) {
            enterState(16384, 16777216);
        } else {
            enterState(16384, 131072);
        }
        // Any active frame is returned to action 0 and dropped after the state change.
        if (activeFrame != null) {
            applyAction(activeFrame, -1, 0, 0, 0);
            activeFrame = null;
        }
    }

    /**
     * Hands playerState to unit on side. It releases the previous holder, resets the
     * per-possession flags when needed, and places playerState just ahead of the unit. It then
     * records the unit as holder and starts its action.
     */
    private static void activateUnit(int[] unit, int side) {
        // Taken before currentSide is overwritten below. It decides whether the cached paths are
        // cleared and whether gameMode 4 arms jumpTimer.
        int sideChanged = earthworm.currentSide != side ? 1 : 0;
        counters[0][3] = 0;
        counters[1][3] = 0;
        // The previous holder is read from playerState[18] before that slot is overwritten. If it
        // is in action 9, 38 or 37, it goes to action 0 when side equals currentSide, or to action
        // 14 otherwise. In the action 14 case it also stops being activeFrame.
        int holderRef = playerState[18];
        int holderAction = units[holderRef & 1][holderRef >> 1][25];
        if (holderAction == 9 || holderAction == 38 || holderAction == 37) {
            if (side == earthworm.currentSide) {
                applyAction(units[holderRef & 1][holderRef >> 1], -1, 0, 0, 0);
            } else {
                applyAction(units[holderRef & 1][holderRef >> 1], -1, 0, 0, 14);
                if (counters[holderRef & 1][0] == 1 && units[holderRef & 1][holderRef >> 1] == earthworm.activeFrame) {
                    earthworm.activeFrame = null;
                }
            }
        }
        // The flags, meterA and framesAtLevel reset when none of bits 0x20, 0x40 and 0x400 is set.
        // Otherwise they reset only when the previous holder's attribute 28, in the same index <<
        // 1 | side form, names a different unit.
        if ((playerState[10] & 0x460) == 0) {
            framesAtLevel = 0;
            meterA = 0;
            hit = false;
            hasPath = false;
            jumping = false;
            altAnimation = false;
        } else {
            int lastTouch = units[holderRef & 1][holderRef >> 1][28];
            if (side != (lastTouch & 1) || unit[13] != lastTouch >> 1) {
                framesAtLevel = 0;
                meterA = 0;
                hit = false;
                hasPath = false;
                jumping = false;
                altAnimation = false;
            }
        }
        copyRange(unit, playerState, 3, 2);
        // playerState sits sinTable * 200 >> 8 ahead of the unit along its heading attribute 17,
        // using the quarter-turn (+64) entry for y.
        playerState[0] = unit[0] + (sinTable[unit[17] & 0xff] * 200 >> 8);
        playerState[1] = unit[1] + (sinTable[unit[17] + 64 & 0xff] * 200 >> 8);
        playerState[6] = 0;
        // The flag word is replaced by 0x80 alone.
        playerState[10] = 0;
        playerState[10] |= 0x80;
        earthworm.currentSide = side;
        // Encodes the new holder, e.g. unit 3 on side 1 becomes 7.
        playerState[18] = unit[13] << 1 | side;
        // Unit index 0 only gets attribute 26 set to 29. Other units take action 75 when
        // playerState[2] is at least 313344, else action 9, and become activeFrame when their
        // side's counters[side][0] is 1.
        if (unit[13] == 0) {
            unit[26] = 29;
        } else if (playerState[2] >= 313344) {
            applyAction(unit, side, 0, 0, 75);
            if (counters[side][0] == 1) {
                earthworm.activeFrame = unit;
            }
        } else {
            applyAction(unit, side, 0, 0, 9);
            if (counters[side][0] == 1) {
                earthworm.activeFrame = unit;
            }
        }
        // A change of side invalidates both cached paths.
        if (sideChanged != 0) {
            cachedPathA = null;
            cachedPathB = null;
        }
        // gameMode 4 arms jumpTimer on a side change. gameMode 3 calls markTurnDone(false) on
        // every activation.
        if (gameMode == 4 && sideChanged != 0) {
            jumpTimer = 20;
        } else if (gameMode == 3) {
            markTurnDone(false);
        }
    }
}

/*
 * Runs the AI choices and the per-tick update for two sides of 11 units, each unit an int array in
 * units[side][slot]. Positions use 16 fractional bits, as the shifts by 16 throughout show.
 * planAttack and planMove each pick a target point (targetX2, targetY), a force (lungeForce) and
 * an animation for the other side's slot-0 unit, then derive endShade and midShade from the force,
 * the distance and aggression. resetRound, initTurns, advanceTurn and nextTurn set up a round and
 * switch sides by the parity of filledCount, stopping early once the tallies in counters[side][8]
 * settle the result. computeFrame turns a unit's action, timer and facing into a sprite frame
 * index, and updateState2 is a state machine that loads level data and runs the per-unit update
 * while scriptState is 3. All state is static and shared by these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class earthworm extends Canvas implements Runnable {
    public static int inputFlags;
    private static int[][] animFrames;
    private static int[][] frameTable;
    private static int[] actionTable2;
    /**
     * Indexed [side][slot][field], with side 0 or 1 and slot 0 to 10. Fields used here: 0/1
     * current position, 14/15 and 18/19 further position pairs (18/19 written by layoutSprites),
     * 17 facing angle 0 to 255, 22 animation timer, 23 action, 26 queued animation, 29/30 angle
     * and distance to playerState.
     */
    private static int[][][] units;
    private static int[][][] extraUnits;
    /**
     * targetX2, targetY and lungeForce are the outputs of planAttack and planMove. Because they
     * are static, a move that does not assign one keeps the value from the previous call.
     */
    private static int targetX2;
    private static int targetY;
    private static int lungeForce;
    private static int midShade;
    private static int endShade;
    private static int aggression;
    /**
     * Per-side counters. Index 0 gates the aggression reroll, 5 receives currentSide, 6 is checked
     * by planMove, 8 is the tally compared in nextTurn, and 11 counts planned moves.
     */
    public static int[][] counters;
    private static int[] playerState;
    private static int currentSide;
    private static int[] currentFrame;
    public static int gameMode;
    private static int jumpTimer;
    private static int animTick;
    public static int controlScheme;
    /**
     * Indexed with & 0xFF, so one full turn is 256 steps; adding 64 (a quarter turn) gives the
     * second axis in layoutSprites.
     */
    private static int[] sinTable;
    private static int[] activeFrame;
    private static int[] ballFlight;
    private static int fieldWidthScaled;
    private static int fieldHeightScaled;
    private static int[] turnCursor;
    private static boolean[][] slotFilled;
    private static int filledCount;
    /**
     * Indexed by action 0 to 44 while the view is flipped. A nonzero entry replaces the action and
     * zero keeps it.
     */
    private static byte[] animRemap = {0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 12, 9, 10, 0, 0, 0, 18, 19, 16, 17, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 39, 40, 37, 38, 43, 44, 41, 42};
    private static byte[] script;
    /**
     * Runs from 1 to 8 and is passed to loadTutorial as the number of header words to sum.
     */
    private static int levelIndex2 = 1;
    private static int checksum;
    private static int delayCounter = 0;
    private static int scriptState = 0;
    private static boolean soundEnabled = true;
    private static boolean aborted = false;
    private static boolean paused;
    public static int keyState;
    public static int menuSelection;
    public static boolean mirrored;
    public static byte[] tags;
    public static int selectedIndex = -1;
    private static int difficulty = 1;
    private static Image splashImage;
    private static int tickCount = 0;
    private static final int[] layoutOffsets = {48, 319};
    private static byte[] levelData;
    private static byte[] textData;
    private static Image spriteSheet;
    private static int frameCounter;
    private static int elapsedTime;
    private static Image backBuffer;
    private static Image fontImage;
    private static Graphics bufferGraphics;
    private static int scrollOffset;
    private static short[] paletteData;
    private static int loopCounter;
    private static boolean initialized = false;
    private static byte lastKeyCode;
    private static int pendingEvent = 0;
    private static boolean cameraReset;

    /**
     * Plans the other side's slot-0 unit's response to ballFlight and returns 0x04 when that
     * unit's field 25 is 28, otherwise 0x08. The moveMode from chooseMoveMode selects one case
     * below. A mode without a case leaves targetX2 as it was and writes -1 into target[26].
     */
    private static int planAttack(int[] unit, int index) {
        int extra = 0;
        int animId = -1;
        if (units[currentSide ^ 1][0][25] == 28) {
            return 0x04;
        }
        targetY = ballFlight[1];
        // Vertical gap in whole units, e.g. unit y 20<<16 and ball y 12<<16 give 8. Cases 2, 4, 5,
        // 6 and 10 replace it with target[30], and case 8 with 5.
        int strength = unit[1] - targetY >> 16;
        if (counters[currentSide][0] == 0) {
            aggression = 50 + whiteNapedCrane.nextRandom() & 63;
            if (aggression > 100) {
                aggression = 100;
            }
        }
        int moveMode = chooseMoveMode(unit, index, strength, aggression);
        int baseFlags = 0;
        int[] target = units[currentSide ^ 1][0];
        int weight = 1;
        // Default force is ballFlight[2] with its low 8 bits dropped; most cases overwrite it.
        lungeForce = ballFlight[2] >> 8;
        switch (moveMode) {
            case 1:
                targetX2 = ballFlight[0];
                // In this left branch the target x is kept between 8 and 3 whole units left of the
                // unit (524288 = 8<<16, 196608 = 3<<16). For example, a ball 1 unit left becomes 3
                // units left.
                if (targetX2 < target[0]) {
                    if (targetX2 > target[0] - 196608) {
                        targetX2 = target[0] - 196608;
                    }
                    if (targetX2 < target[0] - 524288) {
                        targetX2 = target[0] - 524288;
                    }
                    targetY = target[1];
                    animId = 39;
                } else {
                    if (targetX2 > target[0] + 196608) {
                        targetX2 = target[0] + 196608;
                    }
                    if (targetX2 < target[0] + 524288) {
                        targetX2 = target[0] + 524288;
                    }
                    targetY = target[1];
                    animId = 41;
                }
                counters[currentSide][11]++;
                break;
            case 2:
                targetX2 = ballFlight[0];
                targetY = target[1];
                strength = target[30];
                // 409600 >> 8 gives a fixed force of 1600.
                lungeForce = 409600;
                lungeForce >>= 8;
                animId = 49;
                counters[currentSide][11]++;
                break;
            case 3:
                targetX2 = ballFlight[0];
                if (targetX2 < target[0]) {
                    targetX2 = ballFlight[0];
                    if (targetX2 > target[0] - 196608) {
                        targetX2 = target[0] - 196608;
                    }
                    if (targetX2 < target[0] - 524288) {
                        targetX2 = target[0] - 524288;
                    }
                    targetY = target[1];
                    animId = 50;
                } else {
                    targetX2 = ballFlight[0];
                    if (targetX2 > target[0] + 196608) {
                        targetX2 = target[0] + 196608;
                    }
                    if (targetX2 < target[0] + 524288) {
                        targetX2 = target[0] + 524288;
                    }
                    targetY = target[1];
                    animId = 51;
                }
                counters[currentSide][11]++;
                // Keeps y between 1<<16 and 159<<16 before the general clamp below.
                if (targetY > 10420224) {
                    targetY = 10420224;
                }
                if (targetY < 65536) {
                    targetY = 65536;
                }
                break;
            case 4:
                targetX2 = target[0];
                targetY = target[1];
                strength = target[30];
                // Force adds target[12] scaled by 128 to target[2]. Case 5 below scales by 256 and
                // adds 3<<16 on top.
                lungeForce = target[2] + (target[12] << 7);
                lungeForce >>= 8;
                animId = 54;
                counters[currentSide][11]++;
                break;
            case 5:
                targetX2 = target[0];
                targetY = target[1];
                strength = target[30];
                lungeForce = target[2] + (target[12] << 8) + 196608;
                lungeForce >>= 8;
                animId = 52;
                break;
            case 6:
                targetX2 = target[0];
                targetY = target[1];
                strength = target[30];
                lungeForce = 0;
                lungeForce >>= 8;
                animId = 55;
                break;
            case 7:
                targetX2 = ballFlight[0];
                if (targetX2 < target[0]) {
                    animId = 58;
                } else {
                    animId = 59;
                }
                counters[currentSide][11]++;
                break;
            case 8:
                targetX2 = ballFlight[0];
                if (targetX2 < target[0]) {
                    animId = 56;
                } else {
                    animId = 57;
                }
                strength = 5;
                counters[currentSide][11]++;
                break;
            case 10:
                targetX2 = ballFlight[0];
                targetY = ballFlight[1];
                strength = target[30];
                animId = 61;
                int ignored = 0;
                break;
        }
        int resultFlags = baseFlags | 0x08;
        // Final y always ends within [100, 160<<16 - 100], and strength is made non-negative for
        // the shade formulas.
        if (targetY > 10485660) {
            targetY = 10485660;
        }
        if (targetY < 100) {
            targetY = 100;
        }
        if (strength < 0) {
            strength = -strength;
        }
        // The whole sum is shifted, not just the second term. With lungeForce 1600, strength 10
        // and aggression 50: endShade = (1200 + 480) >> 2 = 420 and midShade = (400 + 640) >> 2 =
        // 260. Lower aggression raises both.
        endShade = (lungeForce * 3 >> 2) + 48 * strength * (150 - aggression) / 100 >> 2;
        midShade = (lungeForce >> 2) + 64 * strength * (150 - aggression) / 100 >> 2;
        applyAction(target, currentSide ^ 1, 0, 0, 31);
        // Written after applyAction, so this value is what the target unit holds when the method
        // returns.
        target[26] = animId;
        return resultFlags;
    }

    /**
     * Same plan as planAttack, but driven by actionTable2 rows of three ints (flags, animation,
     * alternate animation) chosen by attackType. It returns 0x04 when the enemy's field 25 is 28
     * and its field 30 is at most 1, otherwise 0.
     */
    private static int planMove(int[] unit, int index) {
        int extra = 0;
        int animId = -1;
        int[] enemy = units[currentSide ^ 1][0];
        if (enemy[25] == 28 && enemy[30] <= 1) {
            return 0x04;
        }
        // Distances from the enemy's x to 42.5 and 53.5 units decide which way to aim. Left of
        // both favours forward, right of both favours backward, and in between the nearer edge
        // wins. For example, enemy at 50<<16: gaps 491520 and 229376, so backward.
        int gapRight = 2785280 - enemy[0];
        int gapLeft = 3506176 - enemy[0];
        int forwardRank;
        int backwardRank;
        if (gapRight > 0 && gapLeft > 0) {
            forwardRank = 10;
            backwardRank = 1;
        } else if (gapRight < 0 && gapLeft < 0) {
            backwardRank = 10;
            forwardRank = 1;
        } else {
            if (gapRight < 0) {
                gapRight = -gapRight;
            }
            if (gapLeft < 0) {
                gapLeft = -gapLeft;
            }
            if (gapRight > gapLeft) {
                backwardRank = 10;
                forwardRank = 1;
            } else {
                forwardRank = 10;
                backwardRank = 1;
            }
        }
        // The y target is the top edge unless the opponent's counters[6] is 1 or gameMode is 3,
        // which select the bottom edge.
        targetY = 100;
        if (currentSide == 1 && counters[0][6] == 1
                || currentSide == 0 && counters[1][6] == 1
                || gameMode == 3) {
            targetY = 10485660;
        }
        int dist = unit[1] - targetY >> 16;
        if (counters[currentSide][0] == 0) {
            aggression = 50 + whiteNapedCrane.nextRandom() & 63;
            if (aggression > 100) {
                aggression = 100;
            }
        }
        int attackType;
        // gameMode 5 forces attackType 7, or 8 on levels 3 and 6, instead of asking
        // chooseAttackType.
        if (gameMode == 5) {
            if (levelIndex2 != 6 && levelIndex2 != 3) {
                attackType = 7;
            } else {
                attackType = 8;
            }
        } else {
            attackType = chooseAttackType(unit, index, dist, aggression);
        }
        int spare = 0;
        int[] enemyUnit = units[currentSide ^ 1][0];
        int extraFlag = 0;
        targetX2 = enemyUnit[0];
        lungeForce = 0;
        int moveFlags = actionTable2[attackType * 3 + 0];
        // Flag 0x01 aims at the centre x (48<<16). Flag 0x02 aims 4 units, or 517 with 0x100, to
        // one side of the centre, with the same clamp windows around the enemy as planAttack.
        if ((moveFlags & 0x01) != 0) {
            targetX2 = 3145728;
        } else if ((moveFlags & 0x02) != 0) {
            int offset = 4;
            if ((moveFlags & 0x100) != 0) {
                offset += 513;
            }
            if (backwardRank > forwardRank) {
                // Subtraction binds before the shift, so offset 4 gives 44<<16.
                targetX2 = 48 - offset << 16;
                if (targetX2 > enemyUnit[0] - 196608) {
                    targetX2 = enemyUnit[0] - 196608;
                }
                if (targetX2 < enemyUnit[0] - 524288) {
                    targetX2 = enemyUnit[0] - 524288;
                }
            } else {
                targetX2 = 48 + offset << 16;
                if (targetX2 > enemyUnit[0] + 196608) {
                    targetX2 = enemyUnit[0] + 196608;
                }
                if (targetX2 < enemyUnit[0] + 524288) {
                    targetX2 = enemyUnit[0] + 524288;
                }
            }
        }
        // Flag 0x40 aims at the enemy's own y and takes the distance from enemy field 30.
        if ((moveFlags & 0x40) != 0) {
            targetY = enemyUnit[1];
            dist = enemyUnit[30];
        }
        int animIndex;
        // The third column of the row applies only to sideways moves aimed forward.
        if ((moveFlags & 0x02) != 0) {
            if (backwardRank > forwardRank) {
                animIndex = actionTable2[attackType * 3 + 1];
            } else {
                animIndex = actionTable2[attackType * 3 + 2];
            }
        } else {
            animIndex = actionTable2[attackType * 3 + 1];
        }
        // Flag 0x20 turns into 0x08 or 0x10 by aggression. The force checks that follow take the
        // first set bit in the order 0x04, 0x08, 0x10, 0x80.
        if ((moveFlags & 0x20) != 0) {
            if (aggression > 50) {
                moveFlags |= 0x08;
            } else {
                moveFlags |= 0x10;
            }
        }
        if ((moveFlags & 0x04) != 0) {
            // Gives one of 0, 256, up to 1792.
            lungeForce = (whiteNapedCrane.nextRandom() & 7) << 8;
        } else if ((moveFlags & 0x08) != 0) {
            // Weaker as unit[31] grows and floored at 0; 0x10 below grows with it instead, e.g.
            // unit[31] = 50 gives 250 here and 950 there.
            lungeForce = 400 + 3 * unit[31] * -1;
            if (lungeForce < 0) {
                lungeForce = 0;
            }
        } else if ((moveFlags & 0x10) != 0) {
            lungeForce = 800 + 3 * unit[31];
        } else if ((moveFlags & 0x80) != 0) {
            lungeForce = 1600;
        }
        // Types 10, 11 and 12 are not counted in counters[11]. They move x to the nearer edge
        // band, ending on its outer side at half the unit's distance from that edge.
        if (attackType != 11 && attackType != 10 && attackType != 12) {
            counters[currentSide][11]++;
        } else {
            if (unit[0] < 3145728) {
                int mid = 2785280;
                // Example: unit at 30<<16 gives (2785280 - 1966080) >> 1 = 409600, so targetX2 =
                // 2375680 (36.25 units), halfway to the edge.
                targetX2 = mid - unit[0] >> 1;
                if (targetX2 < 0) {
                    targetX2 = -targetX2;
                }
                targetX2 = mid - targetX2;
                if (attackType == 11) {
                    animIndex = 56;
                }
            } else {
                int mid = 3506176;
                targetX2 = mid - unit[0] >> 1;
                if (targetX2 < 0) {
                    targetX2 = -targetX2;
                }
                targetX2 = mid + targetX2;
                if (attackType == 11) {
                    animIndex = 57;
                }
            }
            if (attackType == 12) {
                // Type 12 aims 40 units (2621440 = 40<<16) up or down from the unit depending on
                // field 20, with fixed distance 50 and aggression 30.
                targetY = unit[20] == 0 ? unit[1] + 2621440 : unit[1] - 2621440;
                dist = 50;
                aggression = 30;
            }
        }
        if (extraFlag != 0) {
            if (dist > 15 && (whiteNapedCrane.nextRandom() & 63) < 31) {
                int boosted = moveFlags | 1;
            } else if (dist > 25 && (whiteNapedCrane.nextRandom() & 63) < 31) {
                int boosted = moveFlags | 2;
            }
            counters[currentSide][11]++;
        }
        int result = 0;
        if (targetY > 10485660) {
            targetY = 10485660;
        }
        if (targetY < 100) {
            targetY = 100;
        }
        if (dist < 0) {
            dist = -dist;
        }
        if (lungeForce < 0) {
            lungeForce = -lungeForce;
        }
        // Same formulas as in planAttack, after distance and force have been made non-negative.
        endShade = (lungeForce * 3 >> 2) + 48 * dist * (150 - aggression) / 100 >> 2;
        midShade = (lungeForce >> 2) + 64 * dist * (150 - aggression) / 100 >> 2;
        applyAction(enemyUnit, currentSide ^ 1, 0, 0, 31);
        enemyUnit[26] = animIndex;
        return result;
    }
    /**
     * Starts a round. It places playerState at a random spot from 48 to 85 units across and 121 to
     * 130 down, then sets up and lays out the units between two rounds of applyFlags calls.
     */
    private static void resetRound() {
        activeFrame = null;
        currentSide = 0;
        // The random value is taken modulo 38 and then shifted to whole units, so the 48-unit base
        // gets a whole-unit offset.
        fieldWidthScaled = 3145728 + (whiteNapedCrane.nextRandom() % 38 << 16);
        fieldHeightScaled = 7929856 + (whiteNapedCrane.nextRandom() % 10 << 16);
        activeFrame = null;
        playerState[0] = fieldWidthScaled;
        playerState[1] = fieldHeightScaled;
        clearVelocity(playerState);
        // Both sides' counters[5] get 0, the currentSide just set.
        counters[0][5] = currentSide;
        counters[1][5] = currentSide;
        applyFlags(131072, 0);
        applyFlags(65536, 0);
        setupWorms();
        layoutUnits();
        applyOrders(0, 5);
        applyOrders(1, 5);
        applyFlags(131072, 0);
        applyFlags(65536, 0);
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                int[] unit = units[side][slot];
                // Units whose field 25 is 73 are moved back to their field 14/15 position after
                // layoutUnits.
                if (unit[25] == 73) {
                    unit[0] = unit[14];
                    unit[1] = unit[15];
                }
            }
        }
    }
    private static void initTurns() {
        // Starting at 11 makes the first decrement in advanceTurn land on slot 10.
        turnCursor[0] = 11;
        turnCursor[1] = 11;
        filledCount = 0;
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 8; slot++) {
                slotFilled[side][slot] = false;
            }
        }
        advanceTurn();
    }
    /**
     * Side is chosen by the parity of filledCount, so turns alternate starting with side 0. The
     * cursor then moves down one slot, wrapping from 0 to 10.
     */
    private static void advanceTurn() {
        currentSide = filledCount & 1;
        // Step back to the previous unit on this side that is still in play
        do {
            turnCursor[currentSide]--;
            if (turnCursor[currentSide] < 0) {
                turnCursor[currentSide] = 10;
            }
        } while (units[currentSide][turnCursor[currentSide]][51] == 2);
        applyAction(units[0][0], 0, 0, 0, 0);
        applyAction(units[1][0], 1, 0, 0, 0);
        extraUnits[currentSide][0][10] = 0;
        extraUnits[currentSide ^ 1][0][10] = 0;
        applyFlags(16777216, 0);
        applyFlags(33554432, 0);
        layoutSprites();
        // Only the defending side (currentSide ^ 1) has its aim point computed, after
        // layoutSprites has placed everyone.
        computeAimPoint(currentSide ^ 1, units[currentSide ^ 1][0]);
        applyOrders(0, 5);
        applyOrders(1, 5);
        applyFlags(16777216, 0);
        applyFlags(33554432, 0);
    }
    private static void layoutSprites() {
        int radius = 100;
        int angle = 0;
        // Place all 22 units on a widening spiral around the centre
        for (int unitIdx = 0; unitIdx < 22; unitIdx++) {
            // Even indices go to side 0 and odd to side 1, so the sides alternate along the
            // spiral. Slot is the index halved.
            int[] unit = units[unitIdx & 1][unitIdx >> 1];
            // Centre is (48<<16, 80<<16). Each unit is 80 further out and 16 steps (a sixteenth of
            // a turn) further round than the one before, starting at radius 100 and angle 0. The
            // position is also stored in fields 18/19.
            unit[18] = unit[0] = 3145728
                    + (sinTable[angle & 0xFF] * radius >> 8);
            unit[19] = unit[1] = 5242880
                    + (sinTable[angle + 64 & 0xFF] * radius >> 8);
            unit[21] = 0;
            radius += 80;
            angle += 16;
        }
    }
    private static void markTurnDone(boolean turnDone) {
        // The row is the side (parity) and the column is that side's turn number, which wraps
        // after 8. Only a true result raises the side's tally in counters[8].
        slotFilled[filledCount & 1][filledCount >> 1 & 7] = turnDone;
        if (turnDone) {
            counters[filledCount & 1][8]++;
        }
        jumpTimer = 20;
    }
    private static void nextTurn() {
        filledCount++;
        // Finish once the result is decided: uneven score after an even turn past 10,
        // or one side leading by more than the remaining turns can make up
        if (filledCount >= 10 && (filledCount & 1) == 0 && counters[0][8] != counters[1][8] || filledCount < 10
                && (counters[0][8] > counters[1][8] + (5 - filledCount / 2)
                || counters[1][8] > counters[0][8]
                + (5 - (filledCount + 1) / 2))) {
            applyFlags(1048576, 0);
            cameraReset = true;
            return;
        }
        // The round goes on with playerState reset to the centre x and y 160<<16 + 37.
        playerState[0] = 3145728;
        playerState[1] = 10485733;
        advanceTurn();
    }
    /**
     * Returns the unit tagged for this slot if its field 51 is below 2 and bit 0x1000000 of field
     * 10 is clear. Otherwise it returns the first unit from slot 10 down to 1 that passes the same
     * test (slot 0 is never a fallback), or null if none does.
     */
    private static int[] findLiveSprite(int slot, int side) {
        int[] unit = units[side][tags[slot]];
        if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
            return unit;
        }
        for (int candidate = 10; candidate > 0; candidate--) {
            int[] fallback = units[side][candidate];
            if (fallback[51] < 2 && (fallback[10] & 0x1000000) == 0) {
                return fallback;
            }
        }
        return null;
    }
    /**
     * Puts every unit back at its field 18/19 position, copies that into 14/15 and sets field 27
     * from field 43, e.g. field 43 = 1 gives (4 - 1) * 8 = 24. It then clears inputFlags.
     */
    private static void resetPositions() {
        setupWorms();
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                int[] unit = units[side][slot];
                unit[0] = unit[18];
                unit[1] = unit[19];
                unit[14] = unit[18];
                unit[15] = unit[19];
                unit[27] = (4 - unit[43]) * 8;
            }
        }
        applyFlags(8, 0);
        animTick = 2;
        inputFlags = 0;
    }
    private static void setAction(int[] unit, int action) {
        unit[23] = action;
        // Actions 28 and 0 keep the running timer in field 22. Any other action restarts it at 0.
        if (action != 28 && action != 0) {
            unit[22] = 0;
        }
    }
    /**
     * Maps the unit's action (field 23), timer (22) and facing (17) to a sprite index. animFrames
     * rows give base index [0], frame count [1], ticks per frame [4], timing mode [5] and
     * direction scheme [6]. Fields 23 and 17 are changed only for the duration of the call and
     * restored before returning.
     */
    private static int computeFrame(int[] unit) {
        int frame = 0;
        int spareA = 0;
        int spareB = 0;
        int spareC = -1;
        int action = unit[23];
        // Swap to the mirrored animation while the view is flipped
        if (((controlScheme == 2 || controlScheme == 4) && !mirrored || controlScheme != 2 && controlScheme != 4 && mirrored) && action >= 0 && action <= 44) {
            byte remapped = animRemap[action];
            if (remapped != 0) {
                unit[23] = remapped;
            }
        }
        int halfFrames;
        // Middle frame index: 7 frames give 3, and 8 frames also give 3.
        if ((animFrames[unit[23]][1] & 0x01) != 0) {
            halfFrames = animFrames[unit[23]][1] / 2;
        } else {
            halfFrames = animFrames[unit[23]][1] / 2 - 1;
        }
        int mode = animFrames[unit[23]][5];
        // A non-negative mode looks up frameTable by elapsed ticks. Negative modes compute the
        // frame directly from field 22 divided by ticks per frame.
        if (mode >= 0) {
            frame = frameTable[mode][unit[22]
                    / animFrames[unit[23]][4]];
        } else {
            switch (mode) {
                // Counts down: with 4 frames the result cycles 4, 3, 2, 1 as the timer advances.
                case -5 -> {
                    frame = animFrames[unit[23]][1]
                            - unit[22] / animFrames[unit[23]][4]
                            % animFrames[unit[23]][1];
                }
                case -9 -> {
                    frame = 3 + unit[22] / animFrames[unit[23]][4];
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                // Loops through all frames. -2 stops at the last frame, -3 stops at the middle, -4
                // starts at the middle, -6 stays within 0 and 1, -7 starts at 2 and -9 starts 3
                // frames in.
                case -1 -> frame = unit[22] / animFrames[unit[23]][4]
                        % animFrames[unit[23]][1];
                case -3 -> {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame > halfFrames) {
                        frame = halfFrames;
                    }
                }
                case -4 -> {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame < halfFrames) {
                        frame = halfFrames;
                    }
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                case -2 -> {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                case -7 -> {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame < 2) {
                        frame = 2;
                    }
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                // Frame follows field 3 of the side's first extra unit: below 64 gives 0, below
                // 192 gives 1, otherwise 2. The side is 0 when field 20 matches units[0][5].
                case -8 -> {
                    int side = 1;
                    if (unit[20] == units[0][5][20]) {
                        side = 0;
                    }
                    if (extraUnits[side][0][3] < 64) {
                        frame = 0;
                    } else if (extraUnits[side][0][3] < 192) {
                        frame = 1;
                    } else {
                        frame = 2;
                    }
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                case -6 -> {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame > 1) {
                        frame = 1;
                    }
                }
            }
        }
        int frameIndex = frame + animFrames[unit[23]][0];
        int variant = 0;
        int savedDir = unit[17];
        // When flipped, the facing is turned half a round (128) for every action but 4, before the
        // direction variant is chosen.
        if (unit[23] != 4
                && ((controlScheme == 2 || controlScheme == 4) && !mirrored
                || controlScheme != 2 && controlScheme != 4 && mirrored)) {
            unit[17] = unit[17] + 128 & 0xFF;
        }
        // Pick the direction variant from the facing angle
        switch(animFrames[unit[23]][6]) {
            case 119:
                // Scheme 119: a +16-rotated angle under 32 is variant 0. Up to 127 it maps 32 to
                // 64 to 1, 64 to 96 to 2 and 96 to 128 to 3. 128 to 159 is 3, and above that, e.g.
                // 200, gives (136 & 0xE0) >> 5 = 4.
                if ((unit[17] + 16 & 0xFF) < 32) {
                    variant = 0;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 128) {
                    variant = (unit[17] + 16 - 32 & 0xE0) >> 5;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 160) {
                    variant = 3;
                    break;
                }
                variant = (unit[17] + 16 - 64 & 0xE0) >> 5;
                break;
            case 34:
                // Scheme 34 splits the circle in two halves, and 136 does the same after rotating
                // by 84.
                variant = (unit[17] + 16 & 0x80) >> 7;
                break;
            case 136:
                variant = (unit[17] + 20 + 64 & 0x80) >> 7;
                break;
            case 221:
                // Scheme 221 uses six bands of the rotated angle, with both ends of the circle
                // (under 16 and from 240) mapping to 5.
                if ((unit[17] + 16 & 0xFF) >= 0
                        && (unit[17] + 16 & 0xFF) < 16) {
                    variant = 5;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 64) {
                    variant = 0;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 112) {
                    variant = 1;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 144) {
                    variant = 2;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 192) {
                    variant = 3;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 240) {
                    variant = 4;
                    break;
                }
                variant = 5;
                break;
            case 170:
                // Scheme 170 gives four quarters, and 254/255 give eight eighths.
                variant = (unit[17] + 16 & 0xc0) >> 6;
                break;
            case 254:
            case 255:
                variant = (unit[17] + 16 & 0xe0) >> 5;
                break;
        }
        unit[17] = savedDir;
        unit[23] = action;
        // Variants are laid out one frame-count apart. For example base 100, count 4, frame 2 and
        // variant 3 give 114. The stride uses the restored action's count.
        return frameIndex + variant * animFrames[unit[23]][1];
    }
    private static int getFrameCount(int[] unit) {
        // Always 10, whatever the unit.
        return 10;
    }
    /**
     * Loads the tutorial resource once and sets checksum to 36 plus the sum of the first
     * levelCount 32-bit little-endian words. levelCount 0 gives 36, and 2 gives 36 + word0 +
     * word1. It also sets controlScheme to 1.
     */
    private static void loadTutorial(int levelCount) {
        controlScheme = 1;
        if (script == null) {
            script = whiteNapedCrane.loadBytes("tutorial", 1121);
        }
        checksum = 0;
        // Sum the little-endian words that precede the requested level
        while (--levelCount >= 0) {
            int word = (script[(levelCount << 2) + 0] & 0xFF) << 0
                    | (script[(levelCount << 2) + 1] & 0xFF) << 8
                    | (script[(levelCount << 2) + 2] & 0xFF) << 16
                    | (script[(levelCount << 2) + 3] & 0xFF) << 24;
            checksum += word;
        }
        checksum += 36;
    }

    private static void updateState2() {
        // State 0 reloads, 1 waits 30 ticks, 2 waits for input, 3 runs the simulation every tick,
        // 4 waits and then returns to the menu, and 5 moves to the next level.
        switch (scriptState) {
            case 0:
                // Clearing script first makes loadTutorial read the resource again, since it loads
                // only when script is null.
                script = null;
                System.gc();
                paused = false;
                loadTutorial(levelIndex2);
                scriptState = 1;
                delayCounter = 30;
                break;
            case 1:
                if (--delayCounter < 0) {
                    scriptState = 3;
                    delayCounter = 0;
                }
                break;
            case 2:
                if (inputFlags != 0) {
                    scriptState = 3;
                    delayCounter = 0;
                }
                break;
            case 3:
                int counter = 0;
                aborted = false;
                // The next three lines run in a fixed order: runScript runs with keyState 64, then
                // currentFrame shares the playerState array itself rather than a copy.
                keyState = 64;
                runScript();
                currentFrame = playerState;
                // The unit loop and the physics pass run only when soundEnabled is true.
                if (soundEnabled) {
                    for (int side = 0; side < 2; side++) {
                        for (int slot = 0; slot < 11; slot++) {
                            int[] unit = units[side][slot];
                            // Offsets keep 8 fractional bits. Field 29 gets the angle toward
                            // playerState masked to 0 to 255, and field 30 gets the distance from
                            // the square root of the squared sum shifted down by 16.
                            int relX = playerState[0] - unit[0] >> 8;
                            int relY = playerState[1] - unit[1] >> 8;
                            unit[29] = whiteNapedCrane.atanLookup(relX, relY)& 0xFF;
                            unit[30] = whiteNapedCrane.sqrt(
                                    (relX * relX + relY * relY) >> 16);
                            moveUnit(unit, side);
                            // Keeps the unit within 0 to 96<<16 across and 0 to 160<<16 down after
                            // it moves.
                            if (unit[0] < 0) {
                                unit[0] = 0;
                            }
                            if (unit[0] > 6291456) {
                                unit[0] = 6291456;
                            }
                            if (unit[1] < 0) {
                                unit[1] = 0;
                            }
                            if (unit[1] > 10485760) {
                                unit[1] = 10485760;
                            }
                            // Cell key packs slot and side, e.g. slot 3 on side 1 gives 7.
                            registerInCell(unit, slot << 1 | side);
                            boolean stepped = stepWorm(unit, side);
                            // Landing is handled only for a unit flagged with 0x0400 that did not
                            // step this tick and is not slot 0. The flag is then cleared (-1025 is
                            // ~0x0400) on the unit and both extra units, so it lasts a single
                            // tick.
                            if ((unit[10] & 0x0400) != 0 && !stepped && slot != 0) {
                                handleLanding(unit, side);
                            }
                            unit[10] &= -1025;
                            extraUnits[side][0][10] &= -1025;
                            extraUnits[side][1][10] &= -1025;
                            // Once aborted is set during the loop, later units skip the action
                            // swap and advanceFrame, but are still moved.
                            if (!aborted) {
                                // Action 28 with field 42 at zero switches to action 31 before the
                                // frame advances.
                                if (unit[23] == 28
                                        && unit[42] == 0) {
                                    unit[23] = 31;
                                }
                                advanceFrame(unit);
                            }
                        }
                    }
                    // Runs once per tick, after all 22 units have been updated.
                    updatePhysics();
                    resolveContacts();
                }
                break;
            case 4:
                if (--delayCounter < 0) {
                    menuSelection = 4;
                    selectedIndex = -1;
                    changeState(3);
                }
                break;
            case 5:
                checksum = 0;
                // Levels 1 to 8 are played in order. After the eighth, state 4 waits 30 ticks and
                // then opens the menu.
                levelIndex2++;
                if (levelIndex2 > 8) {
                    scriptState = 4;
                    delayCounter = 30;
                    break;
                }
                scriptState = 0;
                delayCounter = 0;
                break;
        }
    }
}

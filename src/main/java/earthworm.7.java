/*
 * Advances the match by one frame, mostly by branching on the numeric value of `state`. Play moves
 * through states 1, 2, 8 and 16 into state 64, where the clock runs and units and the camera
 * update. When that ends the code goes to 32 or 8388608, and from there back to 8. The aiming
 * states (2048, 65536, 33554432) move `aimPoint` using one-shot direction flags. `unitData`,
 * `teamData`, `playerState`, `particle`, `aimPoint` and the timers are static and shared by every
 * branch. Each frame ends with the jump timers, the match clock and the helpers `forward`,
 * `gravity`, `checkCollision2` and `pushPlayersAwayGradually`, run in that order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class earthworm extends Canvas implements Runnable {
    /**
     * Indexed [team][slot][field] for two teams. This code uses slots 0..10. Fields 0 and 1
     * receive the coordinates given to `resetUnitState`, field 10 holds flag bits, field 25 is
     * compared with mode values such as 1, 12, 34 and 36, and a slot whose field 51 is 2 or more
     * is skipped.
     */
    private static int[][][] unitData;
    /**
     * Divisor that turns the elapsed milliseconds since `clockStart` into seconds for `minutes`
     * and `seconds`.
     */
    private static int msPerSecond;
    private static int clockStart;
    private static int minutes;
    private static int seconds;
    /**
     * Recomputed on every frame the clock runs, and the time limit can only end the period while
     * it is true.
     */
    private static boolean limitTime = true;
    private static int[] effectFrame;
    private static int[] xData;
    private static int[] yData;
    private static int[] zData;
    /**
     * Per-team values. [0] is a 0/1 flag that chooses how turns advance, [3] and [4] are a counter
     * and its limit, [5] is the last side adopted, [6] is a 0/1 value that flips the meaning of up
     * and down, and [9] counts live frames.
     */
    public static int[][] teamData;
    /**
     * Fields [3] and [4] feed `particle`, [10] holds flag bits (0x20, 0x40, 0x100, 0x400), [18]
     * packs a team in bit 0 and a slot in the higher bits, and [20] counts still frames.
     */
    private static int[] playerState;
    private static int currentSide;
    /**
     * Chosen again every frame. It defaults to `playerState`, or to `effectFrame` during state
     * 16384, and most states then replace it.
     */
    private static int[] idleFrame;
    /**
     * State entered when the state 16384 timer expires. The values 1024 and 8192 are routed
     * through state 2097152 unless `gameState` is 2.
     */
    public static int pendingState;
    public static int gameState;
    /**
     * Counts down only in `gameState` 3 or 4, and calls `nextAttempt` or `nextTurn` exactly once,
     * on the frame it reaches zero.
     */
    private static int jumpTimer;
    private static int stateTimer;
    public static int competitionIndex;
    /**
     * A value of -1 means state 2 is not stepping through players; otherwise it is the slot being
     * shown, 0..10.
     */
    private static int animIndex = 0;
    private static int[] activeFrame;
    /**
     * Cleared when live play ends. State 256 resets each non-null entry to mode 36.
     */
    private static int[] cachedPathA;
    private static int[] cachedPathB;
    private static int[] selectedUnit;
    /**
     * Fields [0], [1] and [2] are moved in steps of 131072 (2 whole units after >>16), or 65536
     * for [2], and are clamped after every move.
     */
    private static int[] aimPoint;
    /**
     * Reused as a display object: [0] and [1] take a position, and [3], [4] and [6] are driven
     * during state 64.
     */
    private static int[] particle;
    private static int cooldown;
    private static int attackMode;
    private static int attackDelay;
    /**
     * Teams with flag [0] == 1 leave state 16 only once this is set. A press made before the timer
     * ran out stays latched until then.
     */
    private static boolean throwPending;
    /**
     * One-shot flags: each handler clears the flag it consumes, so one press moves one step.
     */
    private static boolean pressedUp;
    private static boolean pressedDown;
    private static boolean pressedLeft;
    private static boolean pressedRight;
    /**
     * Left true in state 65536 only while `aimPoint[2]` is 0. A change from the previous frame
     * sets `plusInfo[0]` to 176.
     */
    private static boolean boostFlag;
    private static boolean redrawNeeded;
    /**
     * Kept within 0..100 in steps of 5 by state 134217728.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Normally a single power of two. The mask test 0x83000 matches the values 4096, 8192 and
     * 524288.
     */
    public static int state;
    public static int menuIndex;
    public static int selectedIndex = -1;
    private static int[][] hudRects = {{46, 10, 37, 2}, {10, 10, 37, 1}, {82, 10, 37, 1}, {1, 178, 100, 0}, {27, 189, 3, 6},
            {30, 189, 66, 7}, {96, 189, 1, 8}, {29, 190, 33, 3}, {63, 190, 33, 4}, {29, 190, 69, 5}};
    private static int[] plusInfo;
    private static Image cornerFlagImage;
    private static final int[] originOffset = {48, 319};
    private static final int[] cornerOffset = {1197, 32};
    private static final int[] centerPoint = {814, 510};
    private static byte[] dataBytes;
    private static int drawCount;
    private static int counter;
    private static Image panelImage;
    private static short[] markerPos;
    private static Image background;
    private static int longTimer;
    private static int interruptTimer;
    private static short[] fieldTable;
    private static int doCounter;
    private static int currentLevel;
    private static byte currentSegmentType;
    private static boolean showBanner = false;
    private static byte aiDifficulty;
    private static boolean focusChanged;

    /**
     * Indexing requires `unitData` to hold two teams of at least 11 slots with 52 fields,
     * `playerState` at least 21 entries and `particle` at least 7.
     */
    private static void updateState() {
        // `gameState` 5 skips everything below, including the clock and the physics helpers.
        if (gameState == 5) {
            updateState2();
            return;
        }
        // non-zero while the match clock is allowed to run this frame
        int clockRunning = 0;
        preUpdate();
        if (state != 16384) {
            idleFrame = playerState;
        } else {
            idleFrame = effectFrame;
        }
        for (int team = 0; team < 2; team++) {
            // Lets a team's [5] catch up with `currentSide` only after a delay. For example, with
            // [3] = 4 and [4] = 5, the counter reaches 5 and then 6, and only on 6 (> 5) is [5]
            // updated. [3] is not reset here.
            if (teamData[team][5] != currentSide && ++teamData[team][3] > teamData[team][4]) {
                teamData[team][5] = currentSide;
                redrawNeeded = true;
            }
        }
        if (state == 1) {
            // Shows slot 0 of team 0 if its flag [0] is 1, otherwise slot 0 of team 1, until the
            // timer runs out.
            if (teamData[0][0] == 1) {
                idleFrame = unitData[0][0];
                activeFrame = unitData[0][0];
            } else {
                idleFrame = unitData[1][0];
                activeFrame = unitData[1][0];
            }
            if (--stateTimer <= 0) {
                setState(2, 0);
            }
            // Keeps state 2 from stepping until its timer equals exactly 220.
            animIndex = -1;
        } else if (state == 2) {
            int team = 0;
            prepareDrawData();
            if (teamData[team][0] == 0) {
                team = 1;
            }
            if (stateTimer == 220) {
                animIndex = 0;
            }
            // step through the team's players one by one as the timer runs down
            if (stateTimer < 220 && animIndex >= 0) {
                // Advances at most one slot per frame, one every 20 frames. At 220 the index is 0,
                // at 199 (< 200) it becomes 1, at 179 it becomes 2, and so on through slot 10.
                if (stateTimer < 220 - (animIndex + 1) * 20) {
                    animIndex++;
                }
                if (animIndex >= 0 && animIndex < 11) {
                    idleFrame = unitData[team][animIndex];
                    activeFrame = unitData[team][animIndex];
                    focusChanged = true;
                } else {
                    idleFrame = playerState;
                }
                // Past slot 10 the index returns to -1, so the rest of the timer shows
                // `playerState` instead.
                if (animIndex >= 11) {
                    animIndex = -1;
                }
            }
            if (--stateTimer <= 0) {
                setState(8, 0);
            }
        } else if (state == 8) {
            prepareDrawData();
            if (--stateTimer <= 0) {
                calculateCapuchinTrajectory();
                generateRandomValues2();
                int firstSlot = 0;
                int slot = 10;
                // Picks the highest slot from 10 down to 1 with [51] < 2 and without bit
                // 0x1000000, and puts it in mode 5 at (3080192, 5242880). Slot 0 is never chosen.
                // If no slot qualifies, `firstSlot` stays 0 and the next loop finds nothing
                // either.
                while (slot > 0) {
                    if (unitData[currentSide][slot][51] >= 2 || (unitData[currentSide][slot][10] & 0x1000000) != 0) {
                        slot--;
                        continue;
                    }
                    resetUnitState(unitData[currentSide][slot], currentSide, 3080192, 5242880, 5);
                    firstSlot = slot;
                    unitData[currentSide][slot][0] = 3080192;
                    unitData[currentSide][slot][1] = 5242880;
                    break;
                }
                // The next eligible slot, excluding `firstSlot`, goes into mode 6 at x = 3473408
                // with the same y.
                for (int other = 10; other > 0; other--) {
                    if (unitData[currentSide][other][51] < 2 && other != firstSlot && (unitData[currentSide][other][10] & 0x1000000) == 0) {
                        resetUnitState(unitData[currentSide][other], currentSide, 3473408, 5242880, 6);
                        unitData[currentSide][other][0] = 3473408;
                        unitData[currentSide][other][1] = 5242880;
                        break;
                    }
                }
                setState(16, 0);
                focusChanged = true;
            }
        } else if (state == 16) {
            prepareDrawData();
            // `&&` binds before `||`. A flag-0 team leaves when the timer reaches zero. A flag-1
            // team also needs `throwPending`, and its timer keeps falling below zero while it
            // waits.
            if (teamData[currentSide][0] == 0 && --stateTimer <= 0 || teamData[currentSide][0] == 1 && --stateTimer <= 0 && throwPending) {
                whiteThroatedCapuchin.sendSizeUpdate(0, false);
                setState(64, 0);
                int firstSlot = 0;
                // Uses the same eligibility test and order as state 8, so it finds the same two
                // units, provided their fields have not changed. The first is reset to mode 0, and
                // the second gets `updateCameraTrack` and mode 10.
                for (int slot = 10; slot > 0; slot--) {
                    if (unitData[currentSide][slot][51] < 2 && (unitData[currentSide][slot][10] & 0x1000000) == 0) {
                        resetUnitState(unitData[currentSide][slot], currentSide, 0, 0, 0);
                        firstSlot = slot;
                        break;
                    }
                }
                int slot = 10;
                while (slot > 0) {
                    if (unitData[currentSide][slot][51] >= 2 || slot == firstSlot || (unitData[currentSide][slot][10] & 0x1000000) != 0) {
                        slot--;
                        continue;
                    }
                    updateCameraTrack(playerState, unitData[currentSide][slot], 1);
                    resetUnitState(unitData[currentSide][slot], currentSide, 0, 0, 10);
                    if (teamData[currentSide][0] == 1) {
                        activeFrame = unitData[currentSide][slot];
                    }
                    break;
                }
                throwPending = false;
            }
        } else if (state == 64) {
            clockRunning = 1;
            // Bit 0x100 ends live play. The outcome is 8388608 when `gameState` is not 3 and
            // `playerState[1]` lies below 5242880 with that team's [6] == 0, or above it with [6]
            // == 1. Otherwise, including exactly 5242880, it is 32.
            if ((playerState[10] & 0x100) != 0) {
                int code = playerState[18];
                if (gameState != 3 && (playerState[1] < 5242880 && teamData[code & 1][6] == 0 || playerState[1] > 5242880 && teamData[code & 1][6] == 1)) {
                    setState(8388608, 0);
                } else {
                    setState(32, 0);
                }
                // Clearing these stops the later state 256 cleanup from touching them.
                activeFrame = null;
                cachedPathA = null;
                cachedPathB = null;
            } else {
                teamData[currentSide][9]++;
                // The `> 0` guard stops the delay at zero, so the attack action fires exactly
                // once.
                if (attackDelay > 0 && --attackDelay == 0) {
                    if (attackMode == 2 || attackMode == 4) {
                        finishAttack();
                    }
                    if (attackMode == 3) {
                        currentSegmentType = 2;
                        setState(2097152, 4);
                    }
                }
                updateUnits();
                if (gameState != 3) {
                    updateCamera();
                }
                terrainEffectFrame2();
            }
            // Runs even on the frame live play ends. Example: [3] = 100, [4] = 20, `particle[6]` =
            // 5 gives 100 + 20·(5/2) = 140 under integer division. The result is capped at 256,
            // and [6] stops growing at 10.
            if ((playerState[10] & 0x20) != 0 && (playerState[10] & 0x400) == 0) {
                particle[3] = playerState[3] + playerState[4] * (particle[6] / 2);
                if (particle[3] > 256) {
                    particle[3] = 256;
                }
                particle[4] = playerState[4];
                particle[6]++;
                if (particle[6] > 10) {
                    particle[6] = 10;
                }
                drawSpriteWithTranslation(particle, xData, yData, zData);
                idleFrame = particle;
            }
        } else if (state != 32 && state != 8388608) {
            if (state == 16384) {
                stateTimer--;
                if (stateTimer < 20) {
                    showBanner = false;
                }
                if (stateTimer <= 0) {
                    currentSegmentType = 2;
                    // `currentSegmentType` is set before the switch. Only `pendingState` 1024 or
                    // 8192 outside `gameState` 2 goes through state 2097152, with `pendingState`
                    // passed on.
                    if (pendingState != 1024 && pendingState != 8192) {
                        setState(pendingState, 0);
                    } else if (gameState != 2) {
                        setState(2097152, pendingState);
                    } else {
                        setState(pendingState, 0);
                    }
                }
            } else if (state == 256) {
                // Units already in mode 36 or 1 are skipped so they are not reset every frame. The
                // state stays at 256 until `canAttack` returns true.
                if (cachedPathA != null && cachedPathA[25] != 36 && cachedPathA[25] != 1) {
                    resetUnitState(cachedPathA, -1, 0, 0, 36);
                }
                if (cachedPathB != null && cachedPathB[25] != 36 && cachedPathB[25] != 1) {
                    resetUnitState(cachedPathB, -1, 0, 0, 36);
                }
                if (canAttack()) {
                    setState(128, 0);
                }
            } else if (state == 128) {
                // Returns to live play once `playerState[0]` is strictly between 0 and 6225920.
                if (playerState[0] > 0 && playerState[0] < 6225920) {
                    setState(64, 0);
                }
            } else if (state == 1024) {
                // Waits, even while `selectedUnit` is null, until the selected unit reaches mode
                // 12.
                if (selectedUnit != null && selectedUnit[25] == 12) {
                    setState(2048, 0);
                }
            } else if (state == 131072) {
                if (selectedUnit != null && selectedUnit[25] == 12) {
                    setState(65536, 0);
                }
            } else if (state == 2048) {
                updateCamera();
                redrawNeeded = true;
                // A flag-1 team shows `aimPoint`; otherwise `particle` is placed at x = 3145728 at
                // `playerState`'s y.
                if (teamData[currentSide][0] == 1) {
                    idleFrame = aimPoint;
                } else {
                    particle[0] = 3145728;
                    particle[1] = playerState[1];
                    idleFrame = particle;
                }
                // Up and down move x and y by 131072 in opposite directions, and left and right
                // move both the same way, so every step is diagonal.
                if (pressedUp) {
                    aimPoint[0] -= 131072;
                    aimPoint[1] += 131072;
                    pressedUp = false;
                }
                if (pressedDown) {
                    aimPoint[0] += 131072;
                    aimPoint[1] -= 131072;
                    pressedDown = false;
                }
                if (pressedLeft) {
                    aimPoint[0] -= 131072;
                    aimPoint[1] -= 131072;
                    pressedLeft = false;
                }
                if (pressedRight) {
                    aimPoint[0] += 131072;
                    aimPoint[1] += 131072;
                    pressedRight = false;
                }
                // keep the aim point on the ball's half
                if (playerState[1] < 5242880) {
                    if (aimPoint[1] > 2621440) {
                        aimPoint[1] = 2621440;
                    }
                    if (aimPoint[1] < 100) {
                        aimPoint[1] = 100;
                    }
                } else {
                    if (aimPoint[1] > 10485660) {
                        aimPoint[1] = 10485660;
                    }
                    if (aimPoint[1] < 7864320) {
                        aimPoint[1] = 7864320;
                    }
                }
                // X stays within 1310720..4980736 on both halves, and y is clamped per half just
                // above.
                if (aimPoint[0] < 1310720) {
                    aimPoint[0] = 1310720;
                }
                if (aimPoint[0] > 4980736) {
                    aimPoint[0] = 4980736;
                }
            } else if (state == 512) {
                // Goes back to state 64 on the frame the timer reaches zero.
                if (--stateTimer == 0) {
                    setState(64, 0);
                }
            } else if ((state & 0x83000) != 0) {
                updateCamera();
                redrawNeeded = true;
            } else if (state == 65536) {
                // Holds the previous frame's `boostFlag` so a change can be detected at the end of
                // this branch.
                boolean Tboo = boostFlag;
                updateCamera();
                redrawNeeded = true;
                boostFlag = true;
                if (teamData[currentSide][0] == 1) {
                    idleFrame = aimPoint;
                } else {
                    particle[0] = playerState[0];
                    particle[1] = playerState[1];
                    idleFrame = particle;
                }
                if (pressedUp) {
                    // With [6] == 0, up raises y until it reaches 10485660 and then raises z
                    // instead. Down at that edge lowers z first, and once z goes negative it moves
                    // y to 10485659 so the next press moves y again.
                    if (teamData[currentSide][6] == 0) {
                        if (aimPoint[1] >= 10485660) {
                            aimPoint[2] += 65536;
                        } else {
                            aimPoint[1] += 131072;
                        }
                    } else if (aimPoint[1] <= 100) {
                        aimPoint[2] -= 65536;
                        if (aimPoint[2] < 0) {
                            aimPoint[1] = 101;
                        }
                    } else {
                        aimPoint[1] += 131072;
                    }
                    pressedUp = false;
                }
                if (pressedDown) {
                    if (teamData[currentSide][6] == 0) {
                        if (aimPoint[1] >= 10485660) {
                            aimPoint[2] -= 65536;
                            if (aimPoint[2] < 0) {
                                aimPoint[1] = 10485659;
                            }
                        } else {
                            aimPoint[1] -= 131072;
                        }
                    } else if (aimPoint[1] <= 100) {
                        aimPoint[2] += 65536;
                    } else {
                        aimPoint[1] -= 131072;
                    }
                    pressedDown = false;
                }
                if (pressedLeft) {
                    aimPoint[0] -= 131072;
                    pressedLeft = false;
                }
                if (pressedRight) {
                    aimPoint[0] += 131072;
                    pressedRight = false;
                }
                // Y stays within 3276800 of `playerState[1]`. Example: with `playerState[1]` =
                // 5242880 the range is 1966080..8519680. It is then bounded by 100..10485760 for
                // [6] == 1 or 0..10485660 for [6] == 0.
                if (teamData[currentSide][6] == 1) {
                    if (aimPoint[1] > playerState[1] + 3276800) {
                        aimPoint[1] = playerState[1] + 3276800;
                    }
                    if (aimPoint[1] > 10485760) {
                        aimPoint[1] = 10485760;
                    }
                    if (aimPoint[1] < playerState[1] - 3276800) {
                        aimPoint[1] = playerState[1] - 3276800;
                    }
                    if (aimPoint[1] < 100) {
                        aimPoint[1] = 100;
                    }
                } else {
                    if (aimPoint[1] > playerState[1] + 3276800) {
                        aimPoint[1] = playerState[1] + 3276800;
                    }
                    if (aimPoint[1] < playerState[1] - 3276800) {
                        aimPoint[1] = playerState[1] - 3276800;
                    }
                    if (aimPoint[1] < 0) {
                        aimPoint[1] = 0;
                    }
                    if (aimPoint[1] > 10485660) {
                        aimPoint[1] = 10485660;
                    }
                }
                // The x clamp depends on z before z is clamped. Any positive z narrows x to
                // 2654208..3637248, while z = 0 allows 0..6291456.
                if (aimPoint[2] > 0) {
                    if (aimPoint[0] < 2654208) {
                        aimPoint[0] = 2654208;
                    }
                    if (aimPoint[0] > 3637248) {
                        aimPoint[0] = 3637248;
                    }
                } else {
                    if (aimPoint[0] < 0) {
                        aimPoint[0] = 0;
                    }
                    if (aimPoint[0] > 6291456) {
                        aimPoint[0] = 6291456;
                    }
                }
                // Keeps z within 0..655360. The negative-z checks above run before this clamp.
                if (aimPoint[2] < 0) {
                    aimPoint[2] = 0;
                }
                if (aimPoint[2] > 655360) {
                    aimPoint[2] = 655360;
                }
                if (aimPoint[2] > 0) {
                    boostFlag = false;
                }
                if (boostFlag != Tboo) {
                    plusInfo[0] = 176;
                }
            } else if (state == 33554432) {
                clockRunning = 0;
                if (gameState != 3) {
                    updateCamera();
                }
                redrawNeeded = true;
                if (teamData[currentSide][0] == 1) {
                    idleFrame = aimPoint;
                } else {
                    particle[0] = 3145728;
                    particle[1] = playerState[1];
                    idleFrame = particle;
                }
                // Up and down only change z, with the sign flipped by [6]. Y is pinned to the far
                // edge of `playerState`'s half.
                if (pressedUp) {
                    if (teamData[currentSide][6] == 0) {
                        aimPoint[2] += 65536;
                    } else {
                        aimPoint[2] -= 65536;
                    }
                    pressedUp = false;
                }
                if (pressedDown) {
                    if (teamData[currentSide][6] == 0) {
                        aimPoint[2] -= 65536;
                    } else {
                        aimPoint[2] += 65536;
                    }
                    pressedDown = false;
                }
                if (pressedLeft) {
                    aimPoint[0] -= 131072;
                    pressedLeft = false;
                }
                if (pressedRight) {
                    aimPoint[0] += 131072;
                    pressedRight = false;
                }
                if (playerState[1] < 5242880) {
                    aimPoint[1] = 100;
                } else {
                    aimPoint[1] = 10485660;
                }
                // Tested before z is clamped, so on a frame where z went negative x is not
                // clamped. It is clamped the next frame, once z is 0.
                if (aimPoint[2] >= 0) {
                    if (aimPoint[0] < 2654208) {
                        aimPoint[0] = 2654208;
                    }
                    if (aimPoint[0] > 3637248) {
                        aimPoint[0] = 3637248;
                    }
                }
                if (aimPoint[2] < 0) {
                    aimPoint[2] = 0;
                }
                if (aimPoint[2] > 655360) {
                    aimPoint[2] = 655360;
                }
            } else if (state != 32768) {
                // Entered when the time limit is reached. On expiry, `gameState` 3 opens menu 4
                // with no selection, a positive `aiDifficulty` goes to state 4194304, and
                // otherwise `changeState(14)` is called.
                if (state == 1048576) {
                    idleFrame = particle;
                    if (--stateTimer <= 0) {
                        if (gameState == 3) {
                            menuIndex = 4;
                            selectedIndex = -1;
                            changeState(3);
                        } else if (aiDifficulty > 0) {
                            setState(4194304, -1);
                        } else {
                            changeState(14);
                        }
                    }
                } else {
                    // These two states return at once, skipping the jump timers, the clock and all
                    // four physics helpers for this frame.
                    if (state == 2097152) {
                        int slot = 0;
                        return;
                    }
                    if (state == 4194304) {
                        return;
                    }
                    if (state == 16777216) {
                        if (selectedUnit != null && selectedUnit[25] == 12) {
                            setState(33554432, 0);
                        }
                    } else if (state == 134217728) {
                        // Handles only one direction per frame; any other pressed flag stays set
                        // for a later frame.
                        if (pressedUp) {
                            pressedUp = false;
                            cursorY -= 5;
                            if (cursorY < 0) {
                                cursorY = 0;
                            }
                        } else if (pressedDown) {
                            pressedDown = false;
                            cursorY += 5;
                            if (cursorY > 100) {
                                cursorY = 100;
                            }
                        } else if (pressedLeft) {
                            pressedLeft = false;
                            cursorX -= 5;
                            if (cursorX < 0) {
                                cursorX = 0;
                            }
                        } else if (pressedRight) {
                            pressedRight = false;
                            cursorX += 5;
                            if (cursorX > 100) {
                                cursorX = 100;
                            }
                        }
                    } else if (state == 4 && --stateTimer <= 0) {
                        finishAttack();
                    }
                }
            }
        } else {
            // Handles states 32 and 8388608.
            stateTimer--;
            if (stateTimer < 70) {
                showBanner = false;
                // Shows the unit named by `playerState[18]`. For example, 7 gives team 1, slot 3.
                // A slot of 0 defers to `animIndex`, decoded the same way.
                int index = playerState[18] >> 1;
                int team = playerState[18] & 1;
                if (index == 0) {
                    team = animIndex & 1;
                    index = animIndex >> 1;
                }
                idleFrame = unitData[team][index];
            }
            // Fires only on the frame the timer equals 50. `side` comes from `playerState`'s half
            // and `teamData[0][6]`: below 5242880 with [6] == 0 gives side 0. The named unit is
            // set to mode 87 when its team differs from `side`.
            if (stateTimer == 50) {
                int code = playerState[18];
                int[] unit = unitData[code & 1][code >> 1];
                int side;
                if (playerState[1] < 5242880) {
                    side = teamData[0][6] == 0 ? 0 : 1;
                } else {
                    side = teamData[0][6] == 1 ? 0 : 1;
                }
                if ((code & 1) != side) {
                    resetUnitState(unit, code & 1, 0, 0, 87);
                }
            }
            // `gameState` 1 gives the turn by whether `playerState[1]` is below 3145728,
            // `gameState` 2 always gives it to side 0, and other modes keep `currentSide`.
            if (stateTimer <= 0) {
                if (gameState == 1) {
                    currentSide = playerState[1] < 3145728 ? 0 : 1;
                } else if (gameState == 2) {
                    currentSide = 0;
                }
                playerState[0] = 3145728;
                playerState[1] = 5242880;
                resetPositions(0, 1);
                resetPositions(1, 1);
                if (currentSide == 0) {
                    currentSegmentType = 0;
                } else {
                    currentSegmentType = 1;
                }
                // Outside `gameState` 2 the restart goes through state 2097152 with argument 8;
                // otherwise it enters state 8 directly.
                if (gameState != 2) {
                    setState(2097152, 8);
                } else {
                    setState(8, 0);
                }
            }
        }
        if (gameState == 4 && jumpTimer > 0 && --jumpTimer == 0) {
            nextTurn();
        }
        if (gameState == 3 && jumpTimer > 0 && --jumpTimer == 0) {
            nextAttempt();
        }
        // `gameState` 2, 3 and 4 never run the clock, even in state 64.
        if (gameState == 4 || gameState == 2 || gameState == 3) {
            clockRunning = 0;
        }
        if (clockRunning != 0) {
            // Measured from `clockStart`, not accumulated per frame. Example: if `msPerSecond` is
            // 1000, 2,730,000 ms gives 2730 s, which is 45 minutes 30 seconds.
            int elapsed = (int) System.currentTimeMillis() - clockStart;
            minutes = elapsed / msPerSecond / 60;
            seconds = elapsed / msPerSecond % 60;
            // Requires bit 0x40 to be clear. For side 0, `playerState[1]` must be at most 120 in
            // whole units; for side 1, at least 40.
            limitTime = (playerState[10] & 0x40) == 0 && (currentSide != 0 || (playerState[1] >> 16) - 120 <= 0) && (currentSide != 1 || (playerState[1] >> 16) - 40 >= 0);
            // end of the period once the competition's time limit is reached
            if (limitTime && (minutes >= 45 && competitionIndex == 1 || minutes >= 90 && competitionIndex == 2 || minutes >= 15 && competitionIndex == 3 || minutes >= 30 && competitionIndex == 4)) {
                setState(1048576, 0);
            }
        }
        // These run every frame that reaches here, whatever the state.
        forward();
        gravity();
        checkCollision2();
        pushPlayersAwayGradually();
        if (cooldown > 0) {
            cooldown--;
        }
        // ball standing still too long: send the nearest players to it
        if (state == 64 && playerState[3] == 0 && playerState[4] == 0) {
            // The count must be unbroken. After 16 still frames, each team with flag [0] == 0 gets
            // the unit returned by `getCapuchinPhysicsData` for `currentSide`, set to mode 34
            // unless it is already in mode 34.
            if (++playerState[20] > 15) {
                for (int team = 0; team < 2; team++) {
                    if (teamData[team][0] == 0) {
                        int[] nearest = getCapuchinPhysicsData(playerState, currentSide, 1);
                        if (nearest[25] != 34) {
                            resetUnitState(nearest, team, 0, 0, 34);
                        }
                    }
                }
            }
        } else {
            // Any movement, or any state other than 64, restarts the still count.
            playerState[20] = 0;
        }
    }
}

/*
 * Runs one side's control of a two-sided unit game each frame. updateFrame counts cooldown2 down
 * and calls handleInput, which queues inputFlags, turns key bits into headings, move flags and two
 * charge meters according to keyState, and releases charges as near or far actions on cachedPathA
 * or cachedPathB. chooseAttack and updateAiTargets set the same flags, headings and ballFlight
 * points from random draws, zone results and distance tests. Positions are 16.16 fixed point on a
 * field 0..6291456 wide and 0..10485760 tall. findZone and isInLowBand convert them to whole
 * units, flipped when the other side's counters element 6 is 1.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every value is a static field, so all methods share one copy of the state. Unit records are int
 * arrays addressed by fixed slot numbers, with positions in slots 0 and 1. Headings run 0..255 and
 * wrap with & 255, so 32 steps is an eighth of the cycle.
 */
public class earthworm extends Canvas implements Runnable {
    public static int inputFlags;
    /**
     * First index is a side (currentSide or currentSide ^ 1), second a slot 0..10 since every loop
     * here scans 11, third a field slot. In that third index, 13 is the unit's own slot index, 25
     * a state code and 28 an encoded target.
     */
    private static int[][][] units;
    private static int aggression;
    /**
     * Element 0 decides whether handleInput's branches (1) or chooseAttack (0) act for the side.
     * Element 6, 0 or 1, picks the end the side aims at in updateAiTargets: y 0 for 1, y 10485760
     * for 0.
     */
    public static int[][] counters;
    /**
     * Its x and y drive the zone and distance tests, and slot 19 receives every new heading chosen
     * in this class.
     */
    private static int[] playerState;
    /**
     * Fire-bit charge meter, kept in 0..100 and raised in steps of 20. On release, values under 50
     * act on the near target and values of 50 or more on the far one.
     */
    private static int meterA;
    /**
     * Second charge meter for bit 32, also 0..100 in steps of 20; on release its value is copied
     * into aggression and jumping is set.
     */
    private static int frameCount;
    private static int currentSide;
    /**
     * Ring of input bitmasks indexed modulo 64 by queueHead and queueTail.
     */
    private static int[] inputQueue;
    /**
     * Maps a direction bitmask to a heading step that is multiplied by 32. dirTableAlt is used
     * instead when "controlScheme is 2 or 4" and mirrored disagree.
     */
    private static int[] dirTableNormal;
    private static int[] dirTableAlt;
    private static int queueHead;
    private static int queueTail;
    private static int cooldown2;
    public static int pendingState;
    public static int gameMode;
    private static int animTick;
    public static int controlScheme;
    /**
     * Indexed by a heading masked to 0..255; updateAiTargets reads the y offset 64 entries, a
     * quarter cycle, after the x offset.
     */
    private static int[] sinTable;
    private static int[] activeFrame;
    /**
     * Unit record used as the near target; cachedPathB is the far target. A target's slot 13
     * shifted left with currentSide in bit 0 is what gets written to a unit's slot 28.
     */
    private static int[] cachedPathA;
    private static int[] cachedPathB;
    private static int[] activeUnit;
    private static int[] leftTarget;
    private static int[] rightTarget;
    private static int[] ballFlight;
    private static boolean altAnimation;
    private static boolean altKeyDown;
    private static boolean hasPath;
    private static boolean jumping;
    private static boolean dropped;
    private static boolean keyPressed;
    private static boolean inBounds;
    private static boolean retargetNeeded;
    /**
     * Index 0..2 of the zones row last matched by findZone. Modes 0 and 1, together with inBounds,
     * set flag2 in updateAiTargets and turn the pass flags into hasPath in finishCharge.
     */
    private static int aimMode;
    private static boolean keepFar;
    private static boolean keepNear;
    private static boolean moveLeft;
    private static boolean moveRight;
    private static boolean moveUp;
    private static boolean moveDown;
    private static boolean refreshNeeded;
    private static boolean boostFlag;
    /**
     * Three rows of inclusive rectangles {left, top, right, bottom} in whole units, tested in
     * order by findZone.
     */
    private static int[][] zones;
    private static int cursorX;
    private static int cursorY;
    private static int distanceMeasure;
    /**
     * Counts down once for every opposing unit updateAiTargets examines, not once per call, and is
     * reset to 15 whenever it forces a turn.
     */
    private static int jumpCooldown = 0;
    /**
     * Decremented on every handleInput call. A retarget request is accepted only once it is
     * negative, then it is set back to 3, so requests are at least four calls apart.
     */
    private static int idleTimer = 0;
    public static int keyState;
    public static boolean mirrored;
    private static final int[] resourceSizes = {1197, 32};
    private static byte[] resourceData;
    private static int resourceOffset;
    private static byte[] streamBuffer;
    private static int streamPos;
    private static int streamLength;
    private static int loadStep;
    private static int loadProgress = 0;

    /**
     * Picks steering and action flags for unit p1 and writes headings to playerState[19]. A probe
     * point ahead of p1 is tested against the field bounds and against opposing units facing it.
     * When nothing forces a turn, the heading is re-aimed at the end chosen by
     * counters[currentSide][6]. Finally jumping or a near or far pass is set from three flags
     * computed first.
     */
    private static void updateAiTargets(int p1[]) {
        // Coordinates are shifted right by 8 before squaring, so dis is the squared distance from
        // p1 to its slot 18/19 point in 1/256 whole units.
        int a = ((p1[0] - p1[18]) >> 8) * ((p1[0] - p1[18]) >> 8);
        int b = ((p1[1] - p1[19]) >> 8) * ((p1[1] - p1[19]) >> 8);
        int dis = a + b;

        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        // 400 * 65536 is (20 * 256) squared, so the gap must exceed 20 whole units. E.g. a
        // vertical gap of 21 << 16 gives 5376 squared = 28901376, which is above 26214400. The
        // sign of p1[1] - p1[19] must match element 6 (negative for 1, positive for 0) unless
        // p1[48] is over 100, and p1[48] must exceed 15.
        if (
                dis > 400 * 65536
                        && (
                        (((p1[1] - p1[19]) >> 8) < 0 && counters[currentSide][6] == 1)
                                || (((p1[1] - p1[19]) >> 8) > 0 && counters[currentSide][6] == 0)
                                || p1[48] > 100
                )
                        && p1[48] > 15
        ) {
            flag1 = true;
        }
        if (inBounds && (aimMode == 0 || aimMode == 1)) {
            flag2 = true;
        }

        // Holds when playerState y is past 133 units (8716288) with element 6 equal to 0, or under
        // 26 units (1703936) with it equal to 1. The x must also be within 40 units (2621440) of
        // 3145728, the midpoint of the width.
        if (
                (counters[currentSide][6] == 0 && playerState[1] > 8716288)
                        || (counters[currentSide][6] == 1 && playerState[1] < 1703936)
        ) {
            int math = playerState[0] - 3145728;
            if (math > -2621440 && math < 2621440) {
                flag3 = true;
            }
        }

        int curDirect = p1[17];
        int dir = 0;
        // 沿当前朝向前探一段距离
        int tempX = p1[0] + sinTable[curDirect] * 10;
        // The probe sits ten table units from p1, with x and y offsets a quarter cycle apart in
        // sinTable.
        int tempY = p1[1] + sinTable[(curDirect + 64) & 255] * 10;

        // Bounds are inclusive. A probe off the sides turns by 32 and sets dir; one off the ends
        // only turns, so the aim step below can still override it.
        if (
                tempX >= 0 && tempX <= 6291456
        ) {
            if (tempY >= 0 && tempY <= 10485760) {
                for (int k2 = 0; k2 < 11; k2++) {
                    // Only opposing units whose slot 30 is under 15 are considered.
                    if (units[currentSide ^ 1][k2][30] < 15) {
                        // Reversing the opponent's heading by 128 and subtracting ours gives the
                        // gap, folded below with turnSign flipped when the raw value wrapped. E.g.
                        // curDirect 10 and opponent heading 130 give (258 & 255) - 10 = -8 and
                        // turnSign -1, so the gap is 8 and the new heading is 10 + 32 = 42.
                        int tarDirect = ((units[currentSide ^ 1][k2][29] + 128) & 255) - curDirect;
                        int turnSign = (tarDirect > 0) ? 1 : ((-1));
                        if (tarDirect < -128 || tarDirect > 128) {
                            turnSign *= -1;
                        }
                        if (tarDirect < 0) {
                            tarDirect = -tarDirect;
                        }
                        if (tarDirect > 128) {
                            tarDirect = 255 - tarDirect;
                        }
                        // A gap of 16 or less turns 32 steps to the side opposite turnSign and
                        // sets dir so the aim step is skipped.
                        if ((--jumpCooldown) <= 0 && tarDirect <= 16) {
                            // AI 调整到某个位置
                            dir = 1;
                            playerState[19] = (curDirect + (32 * (-1 * turnSign))) & 255;
                            jumpCooldown = 15;
                        }
                    }
                }
            } else {
                // 目标点超出纵向边界
                if (
                        (p1[20] == 0 && tempX < 3145728) ||
                                (p1[20] == 128 && tempX > 3145728)
                ) {
                    // With p1[20] equal to 0 the turn is +32 when the probe is left of the
                    // midpoint 3145728; with 128 it is +32 when the probe is right of it. Every
                    // other case turns -32.
                    playerState[19] = (curDirect + 32) & 255;
                } else {
                    playerState[19] = (curDirect - 32) & 255;
                }
            }
        } else {
            // 边缘碰撞
            if (
                    (p1[20] == 0 && tempX < 0) ||
                            (p1[20] == 128 && tempX > 6291456)
            ) {
                // Same rule as the end case, but measured against the outer edges 0 and 6291456
                // rather than the midpoint.
                playerState[19] = (curDirect + 32) & 255;
            } else {
                playerState[19] = (curDirect - 32) & 255;
            }
            dir = 1;
        }

        // The returned record is discarded here; the call runs before distanceMeasure is tested
        // below.
        findNearestUnit(p1, currentSide ^ 1, 0);

        if (
                dir == 0 &&
                        (p1[48] < 5 || distanceMeasure > 983040)
        ) {
            // The vector runs from p1 to x p1[18] on the chosen end row, in 1/256 units; the
            // whiteNapedCrane.atanLookup result for it becomes the heading.
            int x_2 = ((p1[18] - p1[0]) >> 8);
            int y_2 = (((counters[currentSide][6] == 1) ? 0 : 10485760) - p1[1]) >> 8;

            playerState[19] = whiteNapedCrane.atanLookup(x_2, y_2);

        }

        // flag3 wins over the pass flags. For a pass the near target is preferred, and only a
        // target with positive slot 13 is used, encoded as slot13 << 1 | side; e.g. slot 5 on side
        // 1 gives 11.
        if (flag3) {
            jumping = true;
        } else if (flag2 || flag1) {
            if (cachedPathA != null && cachedPathA[13] > 0) {
                p1[28] = (cachedPathA[13] << 1) | currentSide;
                altAnimation = true;
            } else if (cachedPathB != null && cachedPathB[13] > 0) {
                p1[28] = (cachedPathB[13] << 1) | currentSide;
                altKeyDown = true;
            }
        }
    }

    /**
     * Automatic play for a side whose counters element 0 is 0. Each keyState gets its own choice:
     * a near or far target, a random drop point in ballFlight, or a pass to leftTarget or
     * rightTarget. The equality tests on keyState exclude one another, so at most one of those
     * blocks runs per call.
     */
    private static void chooseAttack() {
        if (counters[currentSide][0] == 0) {
            // Without either cached target, slot 16 gets a random turn below 55 in magnitude,
            // masked back into 0..255.
            if (keyState == 256 && activeUnit != null && activeUnit[25] == 12) {
                if (cachedPathA != null) {
                    keepNear = true;
                    altAnimation = true;
                    activeUnit[28] = (cachedPathA[13] << 1) | currentSide;
                } else if (cachedPathB != null) {
                    keepFar = true;
                    altKeyDown = true;
                    activeUnit[28] = (cachedPathB[13] << 1) | currentSide;
                } else {
                    activeUnit[16] += whiteNapedCrane.nextRandom() % 55;
                    activeUnit[16] &= 255;
                }
            }

            if (keyState == 33554432 && activeUnit != null && activeUnit[25] == 12) {
                // The drop fires once animTick reaches zero or below. This method never resets it,
                // so it keeps firing while animTick stays non-positive.
                if (--animTick <= 0) {
                    int xx = whiteNapedCrane.nextRandom() % 655360;
                    if (xx > 0) {
                        // Positive xx under 327680 is raised to it, and xx from 0 down to -327679
                        // becomes -327680. The drop therefore lands at least 5 and under 10 units
                        // off the midpoint; e.g. xx = 100000 becomes 327680, giving ballFlight[0]
                        // = 3473408.
                        if (xx < 327680) {
                            xx = 327680;
                        }
                    } else if (xx > -327680) {
                        xx = -327680;

                    }
                    cursorX = 50 + whiteNapedCrane.nextRandom() % 50;
                    cursorY = 50 + whiteNapedCrane.nextRandom() % 50;
                    ballFlight[0] = 3145728 + xx;
                    ballFlight[2] = 204800 + whiteNapedCrane.nextRandom() % 196608;
                    jumping = true;
                    dropped = true;
                }
            }

            if (keyState == 65536 && activeUnit != null && activeUnit[25] == 12) {
                if (--animTick <= 0) {
                    // q is the distance to the 10485760 end, or to the 0 end when element 6 is 1,
                    // since 10485760 - (10485760 - y) = y.
                    int q = (10485760 - playerState[1]);
                    if (counters[currentSide][6] == 1) {
                        q = 10485760 - q;
                    }
                    // Within 40 units of that end, and when the random low byte exceeds 64 (191 of
                    // 256 values), a drop is aimed instead of a pass.
                    if (
                            q >> 16 < 40 && (whiteNapedCrane.nextRandom() & 255) > 64
                    ) {
                        int xx = whiteNapedCrane.nextRandom() % 655360;
                        if (xx > 0) {
                            if (xx < 327680) {
                                xx = 327680;
                            }
                        } else if (xx > -327680) {
                            xx = -327680;
                        }
                        cursorX = 50 + whiteNapedCrane.nextRandom() % 50;
                        cursorY = 50 + whiteNapedCrane.nextRandom() % 50;
                        dropped = true;
                        ballFlight[0] = 3145728 + xx;
                        // The drop's y sits 100 inside the same end that q was measured from.
                        ballFlight[1] = counters[currentSide][6] == 1 ? 100 : 10485660;
                        ballFlight[2] = 204800 + whiteNapedCrane.nextRandom() % 196608;
                        jumping = true;
                    } else {
                        // Picks the teammate whose slot 30 is the largest below 50, or, while none
                        // below 50 has been seen, the smallest so far, starting from 999. E.g.
                        // values 60, 30, 40, 10 in scan order select 60, then 30, then 40, and
                        // skip 10. Only units in state 0 or 76, other than the active one and
                        // lying ahead in y, count: lower y when activeUnit[20] is nonzero, higher
                        // otherwise.
                        int ChooseEnemy = 999;
                        int[] tempEnemy = null;
                        for (int k2 = 0; k2 < 11; k2++) {
                            int[] candidate = units[currentSide][k2];
                            if (
                                    (candidate[25] == 0 || candidate[25] == 76)
                                            && k2 != activeUnit[13]
                                            && (
                                                    (candidate[30] < 50 && (candidate[30] > ChooseEnemy || ChooseEnemy > 50)) ||
                                                            (ChooseEnemy > 50 && candidate[30] < ChooseEnemy)
                                            )
                            ) {
                                if (activeUnit[20] != 0) {
                                    if (candidate[1] < playerState[1]) {
                                        ChooseEnemy = candidate[30];
                                        tempEnemy = candidate;
                                    }
                                } else {
                                    if (candidate[1] > playerState[1]) {
                                        ChooseEnemy = candidate[30];
                                        tempEnemy = candidate;
                                    }
                                }
                            }
                        }
                        // Without a qualifying teammate, the same-side unit nearest the active one
                        // is used. ballFlight then copies the chosen unit's x and y with slot 2
                        // cleared.
                        if (tempEnemy == null) {
                            cachedPathA = findNearestUnit(activeUnit, currentSide, 0);
                        } else {
                            cachedPathA = tempEnemy;
                        }
                        keepNear = true;
                        altAnimation = true;
                        activeUnit[28] = (cachedPathA[13] << 1) | currentSide;
                        ballFlight[0] = cachedPathA[0];
                        ballFlight[1] = cachedPathA[1];
                        ballFlight[2] = 0;
                    }
                }
            }

            if ((keyState & 0x82000) != 0) {
                if (--animTick <= 0) {
                    if (gameMode == 1) {
                        // In gameMode 1 a random low nibble of 11..15 (5 of 16 values) tries
                        // leftTarget, and anything else tries rightTarget. A missing target leaves
                        // both flags unset.
                        if ((whiteNapedCrane.nextRandom() & 15) > 10) {
                            if (leftTarget != null) {
                                altAnimation = true;
                            }
                        } else {
                            if (rightTarget != null) {
                                altKeyDown = true;
                            }
                        }
                    } else if (gameMode == 2) {
                        if (rightTarget != null) {
                            altKeyDown = true;
                        }
                    }
                }
            }

            if ((keyState & (1024 + 2048)) != 0 && activeUnit != null && activeUnit[25] == 12) {
                // x is the midpoint plus a whole-unit offset of -19..19, giving 29..67 units,
                // inside the clamp range 20..76 units.
                ballFlight[0] = 3145728 + ((whiteNapedCrane.nextRandom() % 20) << 16);
                if (ballFlight[0] < 1310720) {
                    ballFlight[0] = 1310720;
                }
                if (ballFlight[0] > 4980736) {
                    ballFlight[0] = 4980736;
                }

                // The y lands near whichever end playerState is closer to, split at 5242880 (80
                // units). Near 0 it is 17 ± 9 units clamped to 2..40; near 10485760 it is 143 ± 9
                // units clamped to 120..158.
                if (playerState[1] < 5242880) {
                    ballFlight[1] = 1114112 + ((whiteNapedCrane.nextRandom() % 10) << 16);
                    if (ballFlight[1] > 2621440) {
                        ballFlight[1] = 2621440;
                    }
                    if (ballFlight[1] < 131072) {
                        ballFlight[1] = 131072;
                    }
                } else {
                    ballFlight[1] = 9371648 + ((whiteNapedCrane.nextRandom() % 10) << 16);
                    if (ballFlight[1] > 10354688) {
                        ballFlight[1] = 10354688;
                    }
                    if (ballFlight[1] < 7864320) {
                        ballFlight[1] = 7864320;
                    }
                }
                // The same-side unit nearest the picked point becomes the near target; a null
                // result leaves the flags untouched.
                cachedPathA = findNearestUnit(ballFlight, currentSide, 0);
                if (cachedPathA != null) {
                    keepNear = true;
                    altAnimation = true;
                    activeUnit[28] = (cachedPathA[13] << 1) | currentSide;
                }
            }
        }
    }

    /**
     * updateFrame calls this once per frame. It pushes inputFlags into the ring, applies the
     * newest entry as a heading or charge when direct entry is allowed, then handles held bits by
     * keyState. keepNear and keepFar are rebuilt each call, while the move and action flags are
     * only ever set true here.
     */
    private static void handleInput() {
        keepNear = false;
        keepFar = false;
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        if (inputFlags != 0) {
            // Only non-zero inputs are queued; the head wraps modulo 64 through the 0x3f mask.
            inputQueue[queueHead] = inputFlags;
            queueHead++;
            queueHead &= 0x3f;
            // This method moves the tail to the head after every push, so the entry read at the
            // tail is the one just stored.
            if (earthworm.queueTail != queueHead) {
                int i = earthworm.queueTail;

                // Direct entry needs keyState free of bits 1, 2 and 16, counters element 0 equal
                // to 1, and playerState slot 10 holding a bit of 1120 (1024 + 64 + 32).
                if ((keyState & 19) == 0 && counters[currentSide][0] == 1 && (playerState[10] & 1120) != 0) {
                    switch (inputQueue[i]) {
                        // The cases are the eight single or paired direction bits without an
                        // opposing pair (3 and 12 are absent). Any other value, including one
                        // combined with bit 16 or 32, does nothing here.
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                            if (activeFrame != null && activeFrame[25] == 10) {
                                int p = 0;
                                // dirTableNormal is used when "controlScheme is 2 or 4" equals
                                // mirrored, dirTableAlt when they differ. The same test swaps the
                                // move flags in the branches below.
                                if (!((controlScheme == 2 || controlScheme == 4) && !mirrored
                                ) && !((controlScheme != 2 && controlScheme != 4
                                ) && mirrored)) {
                                    p = dirTableNormal[inputQueue[i]];
                                } else {
                                    p = dirTableAlt[inputQueue[i]];
                                }
                                // Step times 32 gives one of eight headings 32 apart, e.g. step 3
                                // gives 96.
                                activeFrame[16] = p << 5;
                                activeFrame[16] &= 255;
                                playerState[19] = activeFrame[16];
                            }
                            earthworm.queueTail = queueHead;
                            break;

                        case 16:
                            if (activeFrame != null && activeFrame[25] == 10) {
                                if (frameCount != 0) {
                                    frameCount = 0;
                                }
                                if (cachedPathA != null && cachedPathB == null) {

                                }
                                // Entry 16 builds meterA and clears frameCount; entry 32 does the
                                // reverse and resets slot 16 to slot 20, so only one meter builds
                                // at a time.
                                meterA += 20;
                                if (meterA > 100) {
                                    meterA = 100;
                                }
                            }
                            break;

                        case 32:
                            if (activeFrame != null && activeFrame[25] == 10) {
                                if (meterA != 0) {
                                    meterA = 0;
                                }
                                frameCount += 20;
                                if (frameCount > 100) {
                                    frameCount = 100;
                                }
                                activeFrame[16] = activeFrame[20];
                            }
                            break;
                    }
                }
                earthworm.queueTail = queueHead;
            }
        }
        idleTimer--;

        // While charging, keep flags are raised for whichever cached targets exist.
        if (cachedPathA != null && meterA > 0) {
            keepNear = true;
        }
        if (cachedPathB != null && meterA > 0) {
            keepFar = true;
        }

        // Branches are tested in order and the first match wins, so a keyState with any bit of 11
        // never reaches the later branches.
        if ((keyState & 11) != 0) {
            if ((inputFlags & 32) != 0 || (inputFlags & 16) != 0) {
                resetPositions();
            }
        } else if (keyState == 16) {
            if (inputFlags != 0) {
                keyPressed = true;
            }
        } else if ((keyState & 64) != 0) {
            if (activeFrame != null) {
                // Steering uses only the four direction bits.
                steerUnit(activeFrame, inputFlags & 15);
            }
            if (activeFrame != null && activeFrame[25] == 9) {
                // Once meterA is over 50 the fire bit is cleared, which forces a release. Holding
                // for three calls gives 20, 40, 60, and the fourth releases at 60 as a far action;
                // releasing after two calls gives 40, a near action. Charging also pauses while a
                // pass or path flag is already set.
                if ((inputFlags & 16) != 0) {
                    if (meterA > 50) {
                        inputFlags &= 0xffffffef;
                    }
                }
                if ((inputFlags & 16) != 0 && meterA != 100 && !altAnimation && !hasPath && !altKeyDown) {
                    if (cachedPathA != null) {
                        keepNear = true;
                    }
                    if (cachedPathB != null) {
                        keepFar = true;
                    }

                    meterA += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (meterA != 0) {
                        // finishCharge reads meterA, so it must run before meterA is zeroed.
                        finishCharge();
                        meterA = 0;
                    }
                }

                // frameCount reaches 100 after five held calls. At 100, on release, or while
                // jumping, its value moves into aggression and jumping is set.
                if ((inputFlags & 32) != 0 && frameCount != 100 && !jumping) {
                    frameCount += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (frameCount != 0) {
                        jumping = true;
                        aggression = frameCount;
                        frameCount = 0;
                    }
                }
            } else if (activeFrame != null && activeFrame[25] == 13) {
                if ((inputFlags & 16) != 0) {
                    if (idleTimer < 0) {
                        retargetNeeded = true;
                        idleTimer = 3;
                    }
                    inputFlags = 0;
                } else if ((inputFlags & 32) != 0) {
                    inputFlags = 0;
                    applyAction(activeFrame, -1, 0, 0, 48);
                }
            } else {
                // In any other state, side 1 only raises throttled retarget requests and its input
                // is dropped.
                if (currentSide != 0) {
                    if (idleTimer < 0) {
                        retargetNeeded = true;
                        idleTimer = 3;
                    }
                    inputFlags = 0;
                }
            }
        } else if (keyState == 256 && counters[currentSide][0] == 1) {
            if (activeUnit != null && activeUnit[25] == 12) {
                // Before steering, bit 1 is dropped on the left half (x below 3145728) and bit 2
                // on the right half.
                if (activeUnit[0] < 3145728) {
                    inputFlags &= 0xfffffffe;
                } else {
                    inputFlags &= 0xfffffffd;
                }

                steerUnit(activeUnit, inputFlags & 15);

                if ((inputFlags & 16) != 0) {
                    if (meterA > 50) {
                        inputFlags &= 0xffffffef;
                    }
                }
                if ((inputFlags & 16) != 0 && meterA != 100
                        && !altAnimation && !hasPath && !altKeyDown) {
                    if (cachedPathA != null) {
                        keepNear = true;
                    }
                    if (cachedPathB != null) {
                        keepFar = true;
                    }
                    meterA += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    // On release the meter picks near (under 50) or far, and that target's slot 13
                    // is encoded into activeUnit[28].
                    if (meterA != 0) {

                        if (meterA < 50 && cachedPathA != null) {
                            keepNear = true;
                            altAnimation = true;
                            activeUnit[28] = (cachedPathA[13] << 1) | currentSide;
                        } else if (meterA >= 50 && cachedPathB != null) {
                            keepFar = true;
                            altKeyDown = true;
                            activeUnit[28] = (cachedPathB[13] << 1) | currentSide;
                        }
                    }
                    meterA = 0;
                }
            }
        } else if ((keyState & 0x82000) != 0 && counters[currentSide][0] == 1) {
            if (activeUnit != null && activeUnit[25] == 12) {
                if ((inputFlags & 16) != 0) {
                    if (meterA > 50) {
                        inputFlags &= 0xffffffef;
                    }
                }

                if ((inputFlags & 16) != 0 && meterA != 100
                        && !altAnimation && !hasPath && !altKeyDown) {
                    if (cachedPathA != null) {
                        keepNear = true;
                    }
                    if (cachedPathB != null) {
                        keepFar = true;
                    }
                    meterA += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (meterA != 0) {

                        // This release picks leftTarget or rightTarget instead of the cached
                        // records and writes no slot 28.
                        if (meterA < 50 && leftTarget != null) {
                            altAnimation = true;
                        } else if (meterA >= 50 && rightTarget != null) {
                            altKeyDown = true;
                        }
                    }
                    meterA = 0;
                }
            }
        } else if (keyState == 2048 && counters[currentSide][0] == 1) {
            // Directions become move flags, with left/right and up/down swapped by the same
            // scheme-versus-mirrored test as the direct-entry tables.
            if ((inputFlags & 4) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveRight = true;
                } else {
                    moveLeft = true;
                }
            }
            if ((inputFlags & 8) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveLeft = true;
                } else {
                    moveRight = true;
                }
            }
            if ((inputFlags & 1) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveDown = true;
                } else {
                    moveUp = true;
                }
            }
            if ((inputFlags & 2) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveUp = true;
                } else {
                    moveDown = true;
                }
            }
            if (activeUnit != null && activeUnit[25] == 12) {
                if ((inputFlags & 16) != 0) {
                    if (meterA > 50) {
                        inputFlags &= 0xffffffef;
                    }
                }

                if ((inputFlags & 16) != 0 && meterA != 100
                        && !altAnimation && !hasPath && !altKeyDown) {
                    meterA += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (meterA != 0) {

                        if (meterA < 50) {
                            altAnimation = true;
                        } else if (meterA >= 50) {
                            altKeyDown = true;
                        }
                    }
                    meterA = 0;
                }
            }
        } else if (keyState == 65536) {
            if ((inputFlags & 4) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveRight = true;
                } else {
                    moveLeft = true;
                }
            }
            if ((inputFlags & 8) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveLeft = true;
                } else {
                    moveRight = true;
                }
            }
            if ((inputFlags & 1) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveDown = true;
                } else {
                    moveUp = true;
                }
            }
            if ((inputFlags & 2) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveUp = true;
                } else {
                    moveDown = true;
                }
            }
            if (activeUnit != null && activeUnit[25] == 12) {
                // Without boostFlag, bit 32 sets slot 26 to 22 and calls triggerAction with bit 27
                // and 32768, consuming the input.
                if (boostFlag) {
                    if ((inputFlags & 16) != 0) {
                        if (meterA > 50) {
                            inputFlags &= 0xffffffef;
                        }
                    }
                    if ((inputFlags & 16) != 0 && meterA != 100
                            && !altAnimation && !hasPath && !altKeyDown) {
                        meterA += 20;
                        if (meterA > 100) {
                            meterA = 100;
                        }
                    } else {
                        if (meterA != 0) {

                            if (meterA < 50) {
                                altAnimation = true;
                            } else if (meterA >= 50) {
                                altKeyDown = true;
                            }
                        }
                        meterA = 0;
                    }
                } else {
                    if ((inputFlags & 32) != 0) {
                        inputFlags = 0;
                        activeUnit[26] = 22;
                        triggerAction(33554432 * 4, 32768);
                    }
                }
            }
        } else if (keyState == 33554432 && counters[currentSide][0] == 1) {
            // This state maps directions without the mirror swap.
            if ((inputFlags & 4) != 0) {
                moveLeft = true;
            }
            if ((inputFlags & 8) != 0) {
                moveRight = true;
            }
            if ((inputFlags & 1) != 0) {
                moveUp = true;
            }
            if ((inputFlags & 2) != 0) {
                moveDown = true;
            }
            if (activeUnit != null && activeUnit[25] == 12) {
                if ((inputFlags & 32) != 0) {
                    inputFlags = 0;
                    // Bit 32 sets slot 26 to 68 and calls triggerAction with bit 27 and bit 26.
                    activeUnit[26] = 68;
                    triggerAction(33554432 * 4, 33554432 * 2);
                }
            }
        } else if (keyState == 33554432 * 4) {
            if ((inputFlags & 4) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveRight = true;
                } else {
                    moveLeft = true;
                }
            }
            if ((inputFlags & 8) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveLeft = true;
                } else {
                    moveRight = true;
                }
            }
            if ((inputFlags & 1) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveDown = true;
                } else {
                    moveUp = true;
                }
            }
            if ((inputFlags & 2) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveUp = true;
                } else {
                    moveDown = true;
                }
            }
            if ((inputFlags & 32) != 0) {
                inputFlags = 0;
                // 进入下一状态，并把待切换的状态传下去
                triggerAction(33554432 * 8, pendingState);
            }
        } else if (keyState == 33554432 * 8) {
            if (activeUnit != null && activeUnit[25] == 12) {
                // Same five-step build of frameCount as in state 9.
                if ((inputFlags & 32) != 0 && frameCount != 100 && !jumping) {
                    frameCount += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (frameCount != 0) {
                        jumping = true;
                        aggression = frameCount;
                        frameCount = 0;
                    }
                }
            }
        } else if (keyState == 4194304 && (inputFlags & (16 + 32)) != 0) {
            inputFlags = 0;
        }
        // Runs regardless of the chain above but reads inputFlags after it, so a branch that
        // zeroed the input blocks refreshNeeded. The active unit must be in state 11 or 29, or be
        // slot 0 in state 12, and gameMode must not be 3.
        if (
                ((keyState & 0xf2d00) != 0)

                        && activeUnit != null
                        && (activeUnit[25] == 11 || activeUnit[25] == 29 || (activeUnit[13] == 0 && activeUnit[25] == 12))
                        && gameMode != 3
        ) {
            if ((inputFlags & 16) != 0) {
                refreshNeeded = true;
            }
        }
    }

    /**
     * Converts playerState to whole units and flips y to 160 - y when the other side's element 6
     * is 1; e.g. 150 becomes 10. Returns true for the first zones row containing the point and
     * stores that row's index in aimMode. With no match, aimMode keeps its old value.
     */
    private static boolean findZone() {
        int x = playerState[0] >> 16;
        int y = playerState[1] >> 16;
        if (
                (currentSide == 1 && counters[0][6] == 1)
                        || (currentSide == 0 && counters[1][6] == 1)
        ) {
            y = 160 - y;
        }
        for (int i = 0; i < 3; i++) {
            if (x >= zones[i][0] && x <= zones[i][2] && y >= zones[i][1] && y <= zones[i][3]) {
                aimMode = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Same conversion and flip as findZone, then true when y is within 0..53 inclusive; e.g. 140
     * flipped to 20 is inside.
     */
    private static boolean isInLowBand() {
        int x = playerState[0] >> 16;
        int y = playerState[1] >> 16;
        if (
                (currentSide == 1 && counters[0][6] == 1)
                        || (currentSide == 0 && counters[1][6] == 1)
        ) {
            y = 160 - y;
        }
        if (y >= 0 && y <= 53) {
            return true;
        }
        return false;
    }

    /**
     * Releases the fire charge on activeFrame, which must be non-null when a target qualifies.
     * Under 50 only the near target counts; at 50 or more the far one is preferred, with the near
     * one as fallback. Only targets with nonzero slot 13 qualify, and with none meterA is zeroed.
     */
    private static void finishCharge() {
        int j = 0;
        if (meterA < 50) {
            // 蓄力小于50作为近攻的意思
            if (cachedPathA != null && cachedPathA[13] != 0) {
                j = 1;
            }
        } else if (cachedPathB != null && cachedPathB[13] != 0) {
            j = 2;
        } else if (cachedPathA != null && cachedPathA[13] != 0) {
            j = 1;
        }
        switch (j) {
            case 0:
                meterA = 0;
                break;

            case 1:
                altAnimation = true;
                keepNear = true;
                activeFrame[28] = (cachedPathA[13] << 1) | currentSide;
                break;

            case 2:
                altKeyDown = true;
                keepFar = true;
                activeFrame[28] = (cachedPathB[13] << 1) | currentSide;
                break;
        }
        // Inside zone 0 or 1, the pass flags just set are cleared and hasPath is raised, while
        // slot 28 and the keep flags still hold the chosen target.
        if (inBounds && (aimMode == 0 || aimMode == 1)) {
            hasPath = true;
            altAnimation = false;
            altKeyDown = false;
        }
    }

    /**
     * Counts cooldown2 down by one, then processes input.
     */
    private static void updateFrame() {
        cooldown2--;

        handleInput();
    }

}

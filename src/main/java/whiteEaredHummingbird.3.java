/*
 * Advances one tick of a two-sided ball match kept entirely in static fields, with positions
 * stored as 16.16 fixed-point values on a pitch 96 units wide and 160 deep. updateGame first
 * counts down the switch cooldown, refreshes input and re-anchors the clock. Only while gameState
 * is 4096 or above does it go further: it maps the ball to a 24 by 32 grid cell, reports the ball
 * leaving that grid, moves one formation slot per side toward the cell's targets and lets the AI
 * act. It then drives each side's active player through a switch on that player's slot 10,
 * applying any new state only after the case finishes. The tick ends with the ball spin, marker,
 * match clock and stage-record steps, then finishTick, which runs in every state.
 */
import javax.microedition.lcdui.Canvas;

public final class whiteEaredHummingbird extends Canvas implements Runnable {
    private static byte[] rawData;
    /**
     * Input bits read by this tick: 0x20 charges and releases shootPower, 0x10 charges passPower
     * or switches the selection, and several cases clear the whole word once they have acted on
     * it.
     */
    public static int actionFlags;
    private static boolean formationResetPending;
    private static int stateTimer;
    /**
     * Compared both as a value and against bit masks; 4096 is the state that finished passes and
     * restarts return to, and any value below 4096 skips the whole match step.
     */
    private static int gameState;
    private static int auxCounter;
    private static int auxIndex;
    private static int auxTimer;
    private static int stageNumber;
    public static int gameMode;
    private static boolean demoMode;
    private static int pendingIndex = -1;
    private static int auxState;
    private static int auxValue;
    private static boolean aiRefresh;
    private static int cpuAimOffset;
    private static int cpuAimDirection;
    /**
     * Stages 1 to 9 use slot stageNumber minus 1, while slots 8 and 9 are picked by stage parity;
     * the code writes 0 and notifies only over a -1 entry.
     */
    private static byte[] stageRecords = new byte[10];
    private static byte lastTouchMark;
    /**
     * Slots 0 and 1 are the fixed-point position and slots 3 and 4 the per-tick motion added to it
     * when aiming ahead; slots 9 and 10 give a grid cell used in some states, and slot 11 is zero
     * while the ball is loose.
     */
    private static int[] ball;
    private static int possessionSide;
    public static int[][] teams;
    /**
     * Indexed by side, then player index; in each int array slots 0 and 1 are the fixed-point
     * position, slot 10 the state switched on below, slot 12 the id used for control and marking,
     * slot 14 the holding flag and slot 25 the facing direction times 4.
     */
    public static int[][][] players;
    /**
     * For each grid column (rowTargets: each row), unsigned target bytes, four per formation slot:
     * a pair for each possession side, with one byte per team inside the pair.
     */
    private static byte[][] columnTargets;
    private static byte[][] rowTargets;
    /**
     * A nonzero entry forbids one of the eight directions for the CPU dribble, together with the
     * cell's obstacle bits.
     */
    private static byte[] blockedDirections;
    /**
     * Direction bit masks per grid column (rowObstacles: per row); a cell's mask is the OR of its
     * column and row entries.
     */
    private static byte[] columnObstacles;
    private static byte[] rowObstacles;
    private static int passTarget;
    private static int shortPassTarget;
    private static int altPassTarget;
    private static int longPassTarget;
    private static boolean quickPass;
    private static boolean quickPassEnabled;
    /**
     * Formation slot moved on this tick; it cycles from 1 to 10, so this loop never moves slot 0.
     */
    private static int formationIndex;
    private static int phaseMask;
    private static int eventCountdown;
    private static int lastEvent;
    /**
     * One current player array per side; the switch below reads them and swaps in the receiver
     * whenever the ball changes hands.
     */
    private static int[][] activePlayers;
    private static int aiTimer;
    private static int switchCooldown;
    private static int controlledId;
    private static boolean shootEnabled;
    private static boolean passEnabled;
    private static int basePressure;
    private static byte[] directionWeights = {50, 50, 30, 10, 10, 10, 30, 50};
    /**
     * Set to 1 on the first 4096 tick with the ball inside the grid, and only then does leaving
     * the grid call ballOut; a ball already outside before that is not reported.
     */
    private static int boundsArmed;
    private static int lastTouchSide;
    private static int lastTouchPlayer;
    /**
     * Clock value in timeUnit steps; startTime is derived from it whenever the clock is paused, so
     * this value survives pauses.
     */
    private static int elapsedTime;
    private static int startTime;
    public static int timeUnit;
    private static int half;
    private static int kickoffSide;
    /**
     * Rises by 5 per held tick and is capped at 70, so 14 held ticks reach the cap from 0; letting
     * go above 5 counts as a release.
     */
    public static int shootPower;
    public static int passPower;
    private static boolean shootCharging;
    private static boolean shootReleased;
    private static boolean passCharging;
    private static boolean passReleased;
    private static boolean restartLocked;
    private static int selectionIndex;
    private static int highlightTimer;
    private static boolean ballLoose;
    public static boolean clockReset;
    /**
     * Indexed 0 to 255 by angle; adding 64 and masking with 0xff reads the entry a quarter table
     * later, which gives the second axis.
     */
    private static int[] sineTable;
    private static byte[] keyDirections = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
    private static int eventIndex;
    private static int eventCount;
    /**
     * Ids queued in turn during plain 4096 play; eventIndex wraps from eventCount back to 1, so
     * entry 0 is used only before the first wrap.
     */
    private static int[] eventIds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Runs one tick; ball, teams, players, activePlayers, the target and obstacle tables and
     * sineTable must already be filled, because they are indexed directly.
     */
    private static void updateGame() {
        // Set to 12 when case 17 or 28 switches the selection, and counted down one per tick here.
        if (switchCooldown > 0) {
            switchCooldown--;
        }
        // Cleared every tick; only the cases that leave side 0's player in charge set it again
        // below.
        controlledId = -1;
        // Snapshot of the loose flag; any case that takes the ball overwrites it with takeBall's
        // result within this same tick.
        ballLoose = ball[11] == 0;
        updateControls();
        if (gameState != 4096 || clockReset) {
            // Outside plain 4096, or when reset is requested, startTime is moved so that now minus
            // startTime still equals elapsedTime times timeUnit; the clock thus stays still in
            // every other state and resumes without a jump. The int cast truncates the
            // milliseconds, but the later subtraction stays correct through int wraparound.
            startTime = (int) System.currentTimeMillis() - elapsedTime * timeUnit;
            clockReset = false;
        }
        // States below 4096 skip straight to finishTick.
        if (gameState >= 4096) {
            // In states with bit 0x4000, 0x10000 or 0x20000, the first input moves both teams back
            // to formation once; the pending flag stops a repeat.
            if ((gameState & 0x34000) != 0 && actionFlags != 0 && formationResetPending) {
                resetFormation(players[0], teams[0], true);
                resetFormation(players[1], teams[1], true);
                formationResetPending = false;
            }
            // Bits 0x40000 and 0x80000 hand restart handling to updateRestart each tick.
            if ((gameState & 0xc0000) != 0) {
                updateRestart();
            }
            // Counts down every tick; at zero it restarts from 1000 and forgets lastEvent.
            if (eventCountdown-- <= 0) {
                eventCountdown = 1000;
                lastEvent = -1;
            }
            // grid cell of the ball
            int gridX;
            int gridY;
            // In states with bit 0x2000, 0x8000 or 0x10000 the cell comes from ball[9] and
            // ball[10] instead of the position.
            if ((gameState & 0x1a000) != 0) {
                gridX = ball[9];
                gridY = ball[10];
            } else {
                // Divides x by 4 and y by 5 in whole units: x 50 gives 50 * 192 / 96 = 100,
                // shifted right by 3 to column 12, and y 80 gives 20480 / 160 = 128, shifted to
                // row 16. The pitch maps onto columns 0 to 24 and rows 0 to 32, which the checks
                // below clamp.
                gridX = (ball[0] >> 16) * 192 / 96 >> 3;
                gridY = (ball[1] >> 16 << 8) / 160 >> 3;
            }
            // 0 means inside, 1 past a side edge, 2 before row 0 and 3 past row 31; the row checks
            // run last, so a corner reports 2 or 3.
            int outSide = 0;
            if (gridX < 0) {
                gridX = 0;
                outSide = 1;
            }
            if (gridX > 23) {
                gridX = 23;
                outSide = 1;
            }
            if (gridY < 0) {
                gridY = 0;
                outSide = 2;
            }
            if (gridY > 31) {
                gridY = 31;
                outSide = 3;
            }
            if (boundsArmed == 1) {
                if (outSide != 0) {
                    ballOut(outSide);
                }
            } else if (outSide == 0 && gameState == 4096) {
                boundsArmed = 1;
            }
            // Direction mask of the cell, tested by the CPU dribble before it turns.
            int obstacles = columnObstacles[gridX] | rowObstacles[gridY];
            byte[] xTargets = columnTargets[gridX];
            byte[] yTargets = rowTargets[gridY];
            // Packs the cell into one int; columns stay below 256, so distinct cells give distinct
            // keys.
            int cellKey = (gridY << 8) + gridX;
            // move one player per tick back into formation for the current cell
            if ((gameState & 0x7a000) == 0 && !demoMode) {
                // Four target bytes per formation slot: possessionSide picks a pair, and side 0
                // and side 1 take its two bytes; slot 3 with possessionSide 1 reads bytes 14 and
                // 15.
                int offset = (formationIndex << 2) + (possessionSide << 1);
                for (int side = 0; side < 2; side++) {
                    int[] player;
                    // Slot 9 caches the cell the player was last sent for, so a target is issued
                    // again only when the ball changes cell; a nonzero slot 16 leaves the player
                    // alone.
                    if ((player = players[side][formationIndex])[16] == 0 && player[9] != cellKey) {
                        player[9] = cellKey;
                        // Target bytes are read unsigned, 0 to 255 units, and shifted left by 16
                        // into fixed point.
                        setPlayerState(player, teams[side], (xTargets[offset] & 0xff) << 16, (yTargets[offset] & 0xff) << 16, 5);
                    }
                    offset++;
                }
                formationIndex++;
                if (formationIndex > 10) {
                    formationIndex = 1;
                }
            }
            // The mask includes 0x1000, so updateSpecialState also runs in plain 4096 play,
            // besides states with bit 0x800, 0x2000, 0x20000 or 0x100000.
            if ((gameState & 0x123800) != 0) {
                updateSpecialState();
            }
            // Cases that set aiTimer to -1 make updateAi run on the next tick that passes the test
            // below.
            aiTimer--;
            // The AI acts only while side 1 holds possession, outside bits 0x2000 and 0x8000, and
            // only when the pass bit is down or a refresh was requested.
            if (possessionSide != 0 && (gameState & 0xa000) == 0 && ((actionFlags & 0x10) != 0 || aiRefresh)) {
                if (aiTimer < 0 || aiRefresh) {
                    updateAi();
                }
                if (gameState == 4096) {
                    // Queues the next id with argument 20 and then moves eventIndex on, wrapping
                    // from eventCount back to 1.
                    queueEvent(0, eventIds[eventIndex], 20);
                    eventIndex++;
                    if (eventIndex > eventCount) {
                        eventIndex = 1;
                    }
                    // Cleared only in state 4096, so a refresh raised in another state keeps
                    // forcing updateAi until play returns to 4096.
                    aiRefresh = false;
                }
                // The pass bit is kept only while side 0's active player is in state 9, where case
                // 9 consumes it.
                if (activePlayers[0][10] != 9) {
                    actionFlags &= ~0x10;
                }
            }
            // Defaults for ticks in which no player is in state 10: no marker id and a tackle
            // value of 1000.
            int markerAngle = 0;
            int markerId = -1;
            int tackleChance = 1000;
            // Side 0 runs first, so side 1 already sees any possession change and activePlayers
            // swap made for side 0 in this tick.
            for (int side = 0; side < 2; side++) {
                // -1 keeps the current state; any other value is applied to this player by
                // setPlayerState after the switch.
                int nextState = -1;
                int[] player = activePlayers[side];
                switch (player[10]) {
                    // Completes a pass to the slot-27 receiver, makes that receiver active and
                    // returns the passer to the state saved in its slot 11; a side-1 pass also
                    // forces the AI to plan again at once.
                    case 2:
                        actionFlags = 0;
                        passBall(player, side, 128, player[27]);
                        activePlayers[side] = players[side][player[27]];
                        nextState = player[11];
                        if (side == 1) {
                            aiRefresh = true;
                            aiTimer = -1;
                        }
                        break;
                    case 9:
                    case 44:
                    case 45:
                        // A set slot 14 moves the player on to state 10, where it keeps the ball.
                        if (player[14] == 1) {
                            nextState = 10;
                            player[21] = 0;
                            break;
                        }
                        if (!ballLoose) {
                            nextState = 4;
                            player[21] = 0;
                            break;
                        }
                        // Slot 21 is a wait countdown; when it runs out, ball[12] is cleared and
                        // the player goes to state 20.
                        if (--player[21] < 0) {
                            ball[12] = 0;
                            nextState = 20;
                            player[21] = 0;
                            break;
                        }
                        if (side == 0) {
                            controlledId = player[12];
                            // A pass press while waiting sets slot 2 to 128 when ball[2] exceeds
                            // 300, and then clears every input bit.
                            if ((actionFlags & 0x10) != 0) {
                                if (ball[2] > 300) {
                                    player[2] = 128;
                                }
                                actionFlags = 0;
                            }
                        }
                        break;
                    case 10:
                        // Marks the ball held, so next tick's ballLoose snapshot is false.
                        ball[11] = 1;
                        if (side == 0) {
                            // The shoot bit and the pass bit below charge their own power in the
                            // same way, and both can charge on one tick.
                            if ((actionFlags & 0x20) != 0 && shootEnabled) {
                                shootCharging = true;
                                shootPower += 5;
                                if (shootPower > 70) {
                                    shootPower = 70;
                                }
                            } else if (shootPower > 5) {
                                shootReleased = true;
                            }
                            if ((actionFlags & 0x10) != 0 && passEnabled) {
                                passCharging = true;
                                passPower += 5;
                                if (passPower > 70) {
                                    passPower = 70;
                                }
                            } else if (passPower > 5) {
                                passReleased = true;
                            }
                            // Targets are recomputed only while nothing is charging, so a charge
                            // keeps the targets chosen before it began.
                            if (!shootCharging && !passCharging) {
                                longPassTarget = -1;
                                altPassTarget = -1;
                                shortPassTarget = -1;
                                quickPass = false;
                            }
                            controlledId = player[12];
                            controlBall(player, true);
                            player[30]++;
                            markerId = player[12];
                            tackleChance = 0;
                            if (!passCharging && !shootCharging) {
                                // dx is measured from the centre line at x 48; depth counts from y
                                // 0, or from y 160 when teams[side][6] is 1.
                                int dx = (player[0] >> 16) - 48;
                                int depth = player[1] >> 16;
                                if (teams[side][6] == 1) {
                                    depth = 160 - depth;
                                }
                                // Deep and wide, meaning depth under 60 and more than 30 units off
                                // centre, with a slot-28 receiver: that receiver becomes both long
                                // and alt target. For example x 85 at depth 40 gives dx 37 and
                                // picks slot 28.
                                if (depth < 60 && (dx < -30 || dx > 30) && player[28] != -1) {
                                    altPassTarget = longPassTarget = player[28];
                                    shortPassTarget = -1;
                                } else {
                                    shortPassTarget = player[27];
                                    altPassTarget = player[26];
                                }
                                if ((depth < 60 && (dx >= -30 && dx <= 30) || depth > 60 && depth < 80) && shortPassTarget != -1 && quickPassEnabled) {
                                    quickPass = true;
                                }
                            }
                            if (passReleased && passEnabled) {
                                // With no receiver at all, the ball is only kicked, along the
                                // facing angle at power 250, after the player has spent more than
                                // 4 ticks in this state, counted in slot 30.
                                if (shortPassTarget == -1 && altPassTarget == -1 && longPassTarget == -1) {
                                    if (player[30] > 4) {
                                        kickBall(player, player[25] << 3, 250);
                                        nextState = 20;
                                    }
                                } else {
                                    // Mode 200 is used unless the long receiver is chosen, which
                                    // passes -1.
                                    int passMode = 200;
                                    // A short charge, power under 30, prefers long, then short,
                                    // then alt, and with a quick pass pending hands the ball to
                                    // the short receiver through passTo. A longer charge prefers
                                    // long, then alt, then short, so power 40 with alt and short
                                    // set and no long target picks alt with mode 200.
                                    if (passPower < 30) {
                                        if (side == 0 && quickPass && shortPassTarget != -1) {
                                            int target = shortPassTarget;
                                            passTo(player, side, players[side][target]);
                                            activePlayers[side] = players[side][target];
                                        } else {
                                            int target;
                                            if (longPassTarget != -1) {
                                                passMode = -1;
                                                target = longPassTarget;
                                            } else if (shortPassTarget != -1) {
                                                target = shortPassTarget;
                                            } else {
                                                target = altPassTarget;
                                            }
                                            passBall(player, side, passMode, target);
                                            activePlayers[side] = players[side][target];
                                        }
                                    } else {
                                        int target;
                                        if (longPassTarget != -1) {
                                            passMode = -1;
                                            target = longPassTarget;
                                        } else if (altPassTarget != -1) {
                                            target = altPassTarget;
                                        } else {
                                            target = shortPassTarget;
                                        }
                                        passBall(player, side, passMode, target);
                                        activePlayers[side] = players[side][target];
                                    }
                                    nextState = 4;
                                }
                                actionFlags &= ~0x10;
                            } else if (shootEnabled && shootReleased) {
                                // Reached only when no pass was released, so a pass release wins
                                // over a shoot release on the same tick.
                                shoot(player, side, 4, false);
                                aiRefresh = true;
                                nextState = 20;
                                actionFlags &= ~0x20;
                            }
                        } else {
                            // For side 1, slot 21 is a turn cooldown that ticks down toward 0
                            // here.
                            if (player[21] > 0) {
                                player[21]--;
                            }
                            // Base pressure plus 100 on a blocked cell plus 100 minus player[19]
                            // when that is under 100; the 256 cap is applied only in that last
                            // case.
                            int pressure = basePressure;
                            if (obstacles != 0) {
                                pressure += 100;
                            }
                            int stamina = player[19];
                            if (stamina < 100 && (pressure += 100 - stamina) > 256) {
                                pressure = 256;
                            }
                            // Example: basePressure 50 on a blocked cell with player[19] at 80
                            // gives 50 + 100 + 20 = 170, and with 5 in the top byte of player[34]
                            // the result is 256 - 170 * 5 / 10 = 171.
                            tackleChance = 256 - pressure * (player[34] >> 24 & 0xff) / 10;
                            int targetIndex;
                            // Index into the four-byte formation stride using the player's slot-12
                            // id; byte 3 is read for side 1.
                            if (side == 0) {
                                targetIndex = (player[12] << 2) + 0;
                            } else {
                                targetIndex = (player[12] << 2) + 3;
                            }
                            int depth;
                            // Slot 18 picks the end: 0 measures depth from y 0, any other value
                            // from y 160.
                            if (player[18] == 0) {
                                depth = player[1] >> 16;
                            } else {
                                depth = 160 - (player[1] >> 16);
                            }
                            int offsetX;
                            // Deeper than 30 units the aim compares x with the formation x target;
                            // nearer, it compares with centre x 48.
                            if (depth > 30) {
                                offsetX = player[0] - ((xTargets[targetIndex] & 0xff) << 16) >> 16;
                            } else {
                                offsetX = (player[0] >> 16) - 48;
                            }
                            int aimDirection;
                            // Within 12 units either way the aim is straight on, direction 4 for
                            // slot 18 value 0 and direction 0 otherwise, with the neighbouring
                            // directions 3 and 5, or 1 and 7, taken for negative and positive
                            // offsets.
                            if (player[18] == 0) {
                                if (offsetX > -13 && offsetX < 13) {
                                    aimDirection = 4;
                                } else if (offsetX < 0) {
                                    aimDirection = 3;
                                } else {
                                    aimDirection = 5;
                                }
                            } else if (offsetX > -13 && offsetX < 13) {
                                aimDirection = 0;
                            } else if (offsetX < 0) {
                                aimDirection = 1;
                            } else {
                                aimDirection = 7;
                            }
                            int centerDistance;
                            if ((centerDistance = (player[0] >> 16) - 48) < 0) {
                                centerDistance = -centerDistance;
                            }
                            // Slot 30 counts ticks on the ball; nothing below acts on the first
                            // tick.
                            player[30]++;
                            if (player[30] > 1) {
                                markerId = player[12];
                                // Shoots within 24 units of centre and nearer than 24 minus slot
                                // 31 to its end; the state changes only if shoot returns true.
                                if (centerDistance < 24 && depth < 24 - player[31]) {
                                    if (shoot(player, side, 4, false)) {
                                        nextState = 4;
                                    }
                                } else if (player[27] != -1 && player[30] > 20) {
                                    // After more than 20 ticks on the ball with a slot-27
                                    // receiver, passes in mode 188 and forces the AI to plan
                                    // again.
                                    passBall(player, side, 188, player[27]);
                                    activePlayers[side] = players[side][player[27]];
                                    nextState = 4;
                                    aiTimer = -1;
                                } else if (stamina < 144 && player[21] == 0) {
                                    // With player[19] under 144 and no turn cooldown, the CPU
                                    // steers around blocked directions.
                                    int currentDirection = player[25] >> 2;
                                    int forwardDirection;
                                    if (player[18] == 0) {
                                        forwardDirection = 4;
                                    } else {
                                        forwardDirection = 0;
                                    }
                                    // current direction is blocked: pick the nearest free one
                                    if (blockedDirections[currentDirection] != 0 || (obstacles & 1 << currentDirection) != 0) {
                                        int newDirection;
                                        if (blockedDirections[aimDirection] == 0 && (obstacles & 1 << aimDirection) == 0) {
                                            newDirection = aimDirection;
                                        } else if (blockedDirections[forwardDirection] == 0 && (obstacles & 1 << forwardDirection) == 0) {
                                            newDirection = forwardDirection;
                                        } else {
                                            int rightOne = currentDirection + 1 & 7;
                                            if (blockedDirections[rightOne] == 0 && (obstacles & 1 << rightOne) == 0) {
                                                newDirection = rightOne;
                                            } else {
                                                int leftOne = currentDirection - 1 & 7;
                                                if (blockedDirections[leftOne] == 0 && (obstacles & 1 << leftOne) == 0) {
                                                    newDirection = leftOne;
                                                } else {
                                                    int rightTwo = currentDirection + 2 & 7;
                                                    if (blockedDirections[rightTwo] == 0 && (obstacles & 1 << rightTwo) == 0) {
                                                        newDirection = rightTwo;
                                                    } else {
                                                        int leftTwo = currentDirection - 2 & 7;
                                                        if (blockedDirections[leftTwo] == 0 && (obstacles & 1 << leftTwo) == 0) {
                                                            newDirection = leftTwo;
                                                        } else {
                                                            newDirection = currentDirection + 4 & 7;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Starts an 8-tick cooldown and sets the speed from the
                                        // sine pair at direction times 32, scaled by the low byte
                                        // of player[34] over 128; ball[17] and ball[18] get three
                                        // times the sine pair. Direction 2 gives angle 64.
                                        player[21] = 8;
                                        player[25] = newDirection << 2;
                                        int angle = newDirection << 5;
                                        player[3] = sineTable[angle] * (player[34] & 0xff) >> 7;
                                        player[4] = sineTable[angle + 64 & 0xff] * (player[34] & 0xff) >> 7;
                                        ball[17] = sineTable[angle] * 3;
                                        ball[18] = sineTable[angle + 64 & 0xff] * 3;
                                    }
                                } else if (player[25] >> 2 != aimDirection && blockedDirections[aimDirection] == 0 && (obstacles & 1 << aimDirection) == 0
                                        && player[21] == 0) {
                                    // Otherwise turns toward the aim direction, only if that is
                                    // free of blocks and the cooldown is over.
                                    player[21] = 8;
                                    player[25] = aimDirection << 2;
                                    int angle = aimDirection << 5;
                                    player[3] = sineTable[angle & 0xff] * (player[34] & 0xff) >> 7;
                                    player[4] = sineTable[angle + 64 & 0xff] * (player[34] & 0xff) >> 7;
                                    ball[17] = sineTable[angle & 0xff] * 3;
                                    ball[18] = sineTable[angle + 64 & 0xff] * 3;
                                }
                            }
                        }
                        // Facing angle for the marker: slot 25 times 8 equals direction times 32.
                        markerAngle = player[25] << 3;
                        break;
                    case 12:
                        {
                            int[] other = activePlayers[side ^ 1];
                            // Distances to the other side's active player in whole units; the
                            // squares are tested against 9 (3 units), 25, 49 and 144 (12 units).
                            int dx = player[0] - other[0] >> 16;
                            int dy = player[1] - other[1] >> 16;
                            int distanceSq = dx * dx + dy * dy;
                            if (side == 0) {
                                controlledId = player[12];
                                controlBall(player, false);
                                // While the ball is loose, the side-0 player follows where the
                                // ball will be one tick ahead.
                                if (ballLoose) {
                                    followBall(player, ball[0] + ball[3], ball[1] + ball[4]);
                                }
                                // Keeps the side-0 player within 10 units of the pitch: -655360 is
                                // -10 << 16, 6946816 is 106 << 16 and 11141120 is 170 << 16.
                                if (player[0] < -655360) {
                                    player[0] = -655360;
                                }
                                if (player[0] > 6946816) {
                                    player[0] = 6946816;
                                }
                                if (player[1] < -655360) {
                                    player[1] = -655360;
                                }
                                if (player[1] > 11141120) {
                                    player[1] = 11141120;
                                }
                                if ((actionFlags & 0x20) != 0) {
                                    nextState = 33;
                                    actionFlags &= ~0x20;
                                    break;
                                }
                                // Within 3 units of a holding opponent, a random byte below byte 1
                                // of player[34] wins the ball; the opponent goes to state 23 and
                                // takeBall decides whether the ball stays loose.
                                if (distanceSq < 9 && other[14] == 1 && (random() & 0xff) < (player[34] >> 8 & 0xff)) {
                                    other[14] = 0;
                                    activePlayers[side ^ 1][14] = 0;
                                    setPlayerState(other, teams[side ^ 1], 0, 0, 23);
                                    ballLoose = takeBall(player, side);
                                }
                                break;
                            }
                            // A positive slot 24 flips dy so that the tests below read the same
                            // for both ends.
                            if (player[24] > 0) {
                                dy = -dy;
                            }
                            if (other[14] == 0) {
                                nextState = 20;
                                break;
                            }
                            if (dy < 0) {
                                nextState = 21;
                                break;
                            }
                            // Beyond 12 units, the run is re-aimed only when the opponent's facing
                            // differs from the one cached in slot 20; when phaseMask shares a bit
                            // with other[7], the aim leads the opponent by 16 ticks of motion.
                            if (distanceSq > 144 && player[20] != other[25]) {
                                int targetX;
                                int targetY;
                                if ((phaseMask & other[7]) != 0) {
                                    targetX = other[0] + (other[3] << 4);
                                    targetY = other[1] + (other[4] << 4);
                                } else {
                                    targetX = other[0];
                                    targetY = other[1];
                                }
                                player[20] = other[25];
                                runTowards(player, targetX, targetY);
                                break;
                            }
                            // Between 5 and 7 units away, a chance of byte 1 of player[34] over 8
                            // moves to state 33.
                            if (distanceSq < 49 && distanceSq > 25 && (random() & 0xff) < (player[34] >> 8 & 0xff) >> 3) {
                                nextState = 33;
                                break;
                            }
                            // On this path the opponent loses the ball and drops to state 23
                            // without takeBall being called; the vibration fires only when the
                            // speed components, shifted right by 8, square to more than 2000.
                            if (distanceSq < 9 && (random() & 0xff) < (player[34] >> 8 & 0xff)) {
                                other[14] = 0;
                                setPlayerState(other, teams[side ^ 1], 0, 0, 23);
                                int speedX = player[3] >> 8;
                                int speedY = player[4] >> 8;
                                if (speedX * speedX + speedY * speedY > 2000) {
                                    vibrate(300);
                                }
                            }
                            break;
                        }
                    case 13:
                        {
                            int[] other = activePlayers[side ^ 1];
                            int dx = player[0] - other[0] >> 16;
                            int dy = player[1] - other[1] >> 16;
                            int distanceSq = dx * dx + dy * dy;
                            if (player[24] > 0) {
                                dy = -dy;
                            }
                            // Acts only while the opponent is level or ahead after the flip and
                            // still holding; otherwise the player returns to state 4.
                            if (dy >= 0 && other[14] != 0) {
                                if (distanceSq < 9) {
                                    other[14] = 0;
                                    setPlayerState(other, teams[side ^ 1], 0, 0, 23);
                                    ballLoose = takeBall(player, side);
                                    aiRefresh = true;
                                    break;
                                }
                                if (distanceSq > 144 && player[20] != other[25]) {
                                    nextState = 12;
                                }
                                break;
                            }
                            nextState = 4;
                            break;
                        }
                    case 15:
                        {
                            int target;
                            // Waits in this state, re-trying every tick, until selectTarget
                            // returns a receiver of 0 or more.
                            if ((target = selectTarget(player, side, 0)) >= 0) {
                                player[27] = target;
                                player[8] = 0;
                                passBall(player, side, 184, target);
                                nextState = 4;
                                aiTimer = -1;
                                activePlayers[side] = players[side][player[27]];
                                gameState = 4096;
                                selectionIndex = -1;
                                if (side == 1) {
                                    aiRefresh = true;
                                }
                            }
                            break;
                        }
                    case 17:
                        {
                            // A pass press during side 1's selection with the cooldown over clears
                            // both teams' selections and re-enters state 17 with a 12-tick
                            // cooldown and 8-tick highlight; a receiver found in the same tick
                            // still overrides this with state 18.
                            if (side == 1 && (actionFlags & 0x10) != 0 && switchCooldown <= 0) {
                                clearSelection(teams[0]);
                                clearSelection(teams[1]);
                                nextState = 17;
                                switchCooldown = 12;
                                highlightTimer = 8;
                            }
                            int target;
                            if ((target = selectTarget(player, side, 12)) >= 0) {
                                passTarget = target;
                                selectionIndex = -1;
                                nextState = 18;
                            }
                            break;
                        }
                    case 19:
                        // Passes in mode 192 to the receiver chosen in state 17 or 28 and returns
                        // to plain 4096 play.
                        player[27] = passTarget;
                        passBall(player, side, 192, passTarget);
                        aiTimer = -1;
                        activePlayers[side] = players[side][player[27]];
                        nextState = 4;
                        if (side == 1) {
                            aiRefresh = true;
                        }
                        gameState = 4096;
                        break;
                    case 20:
                        {
                            int dx = player[0] - ball[0] >> 16;
                            int dy = player[1] - ball[1] >> 16;
                            int distanceSq = dx * dx + dy * dy;
                            // With the ball held: the side in possession goes to state 4, a player
                            // with the holder ahead goes to state 12, and any other to state 21.
                            if (!ballLoose) {
                                if (player[24] > 0) {
                                    dy = -dy;
                                }
                                if (side == possessionSide) {
                                    nextState = 4;
                                    break;
                                }
                                if (dy > 0) {
                                    nextState = 12;
                                    break;
                                }
                                nextState = 21;
                                break;
                            }
                            if (distanceSq > 9) {
                                // Re-aims when the countdown runs out or the distance grew since
                                // last tick, leading the ball by 4 ticks of motion; within 3 units
                                // slot 20 is left as it was. Slot 20 holds a squared distance here
                                // but a facing in states 12 and 13.
                                if (player[21]-- <= 0 || distanceSq > player[20]) {
                                    runTowards(player, ball[0] + (ball[3] << 2), ball[1] + (ball[4] << 2));
                                    player[21] = 8;
                                }
                                player[20] = distanceSq;
                            }
                            break;
                        }
                    case 21:
                        {
                            int[] other = activePlayers[side ^ 1];
                            int dx = player[0] - other[0] >> 16;
                            int dy = player[1] - other[1] >> 16;
                            int distanceSq = dx * dx + dy * dy;
                            if (ballLoose) {
                                nextState = 20;
                                break;
                            }
                            if (player[24] > 0) {
                                dy = -dy;
                            }
                            if (side == possessionSide) {
                                nextState = 4;
                            } else if (dy > 0) {
                                nextState = 12;
                            } else {
                                if (player[21]-- <= 0 || distanceSq > player[20]) {
                                    runTowards(player, other[0], other[1]);
                                    player[21] = 8;
                                }
                                if (distanceSq < 9) {
                                    int skillGap;
                                    // The gap is the opponent's teams[8] minus its own, floored at
                                    // 0; the chance is gap times 32 plus 32 out of 256, so a gap
                                    // of 2 gives 96.
                                    if ((skillGap = teams[side ^ 1][8] - teams[side][8]) < 0) {
                                        skillGap = 0;
                                    }
                                    int chance = (skillGap << 5) + 32;
                                    // When phaseMask and other[7] share no bit, coming within 3
                                    // units takes the ball outright; otherwise only a random
                                    // chance leads to state 33.
                                    if ((phaseMask & other[7]) == 0) {
                                        other[14] = 0;
                                        setPlayerState(other, teams[side ^ 1], 0, 0, 23);
                                        ballLoose = takeBall(player, side);
                                        aiRefresh = true;
                                    } else if ((random() & 0xff) < chance) {
                                        nextState = 33;
                                    }
                                }
                            }
                            // Stored every tick, even when the state changes, for the distance
                            // test on the next tick.
                            player[20] = distanceSq;
                            break;
                        }
                    case 26:
                        {
                            int target;
                            if ((target = selectTarget(player, side, 20)) >= 0) {
                                int[] receiver = players[side][target];
                                int dx = player[0] - receiver[0] >> 16;
                                int dy = player[1] - receiver[1] >> 16;
                                // A receiver within 15 units (225 squared) gets a mode-192 pass
                                // recorded in slot 27; a farther one is recorded in slot 28 and
                                // gets mode -1.
                                if (dx * dx + dy * dy < 225) {
                                    player[27] = target;
                                    passBall(player, side, 192, target);
                                    aiTimer = -1;
                                } else {
                                    player[28] = target;
                                    passBall(player, side, -1, target);
                                }
                                activePlayers[side] = players[side][target];
                                nextState = 4;
                                gameState = 4096;
                                selectionIndex = -1;
                                if (side == 1) {
                                    aiRefresh = true;
                                }
                            }
                            break;
                        }
                    case 28:
                        {
                            // Same switch handling as state 17, but a chosen receiver leads
                            // straight to state 19.
                            if (side == 1 && (actionFlags & 0x10) != 0 && switchCooldown <= 0) {
                                clearSelection(teams[0]);
                                clearSelection(teams[1]);
                                nextState = 28;
                                switchCooldown = 12;
                                highlightTimer = 8;
                            }
                            int target;
                            if ((target = selectTarget(player, side, 12)) >= 0) {
                                passTarget = target;
                                selectionIndex = -1;
                                nextState = 19;
                            }
                        }
                        // falls through: keep the ball at the player's feet
                    case 27:
                        {
                            // Keeps the ball two sine steps ahead of the player along its facing
                            // angle and zeroes ball[2].
                            int angle = player[25] << 3;
                            ball[0] = player[0] + sineTable[angle] * 2;
                            ball[1] = player[1] + sineTable[angle + 64 & 0xff] * 2;
                            ball[2] = 0;
                            break;
                        }
                    case 30:
                        {
                            int target;
                            if ((target = selectTarget(player, side, 20)) >= 0) {
                                // Records the last toucher from slots 33 and 12; a nonzero
                                // lastTouchMark is one condition for the clock to end a half.
                                lastTouchSide = player[33];
                                lastTouchPlayer = player[12];
                                lastTouchMark = (byte) lastTouchPlayer;
                                int depth;
                                if (player[18] == 0) {
                                    depth = player[1] >> 16;
                                } else {
                                    depth = 160 - (player[1] >> 16);
                                }
                                // Side 1 shoots instead of passing with a chance of 196 in 256
                                // when less than 53 units deep, using offset -6 or 10; otherwise
                                // it passes in mode 184 to the chosen receiver.
                                if (side == 1 && (random() & 0xff) < 196 && depth < 53) {
                                    shoot(player, side, (random() & 1) * 16 - 6, false);
                                } else {
                                    player[27] = target;
                                    passBall(player, side, 184, target);
                                    activePlayers[side] = players[side][player[27]];
                                }
                                nextState = 4;
                                gameState = 4096;
                                selectionIndex = -1;
                                aiTimer = -1;
                                if (side == 1) {
                                    aiRefresh = true;
                                }
                            }
                            break;
                        }
                    case 32:
                        // Nothing happens while restartLocked is set.
                        if (!restartLocked) {
                            int release = 0;
                            // Input drives side 0, and side 1 too when gameMode is 2; otherwise
                            // the CPU releases once teams[0][5] plus teams[1][5] reach 22.
                            if (side != 0 && (side != 1 || gameMode != 2)) {
                                if (teams[0][5] + teams[1][5] >= 22) {
                                    release = 1;
                                }
                            } else {
                                if ((actionFlags & 0x20) != 0) {
                                    shootPower += 5;
                                    if (shootPower > 70) {
                                        shootPower = 70;
                                    }
                                } else if (shootPower > 5) {
                                    shootReleased = true;
                                    controlledId = player[12];
                                    release = 1;
                                }
                                // Refilled to 36 on every input-driven tick, so the demo countdown
                                // below runs down only on CPU ticks.
                                stateTimer = 36;
                            }
                            if (demoMode && side == 1 && stateTimer-- <= 0) {
                                release = 1;
                            }
                            if (release == 1) {
                                lastTouchSide = player[33];
                                lastTouchPlayer = player[12];
                                lastTouchMark = (byte) lastTouchPlayer;
                                if (side == 1 && gameMode == 1) {
                                    // For the CPU in gameMode 1: aim offset (0..63 minus 31)
                                    // shifted right by 1, giving -16 to 16; direction 0 to 7;
                                    // shootPower 70 * 224 >> 8 = 61 or 70 * 256 >> 8 = 70.
                                    cpuAimOffset = (random() & 0x3f) - 31 >> 1;
                                    cpuAimDirection = random() & 7;
                                    shootPower = 70 * ((random() & 0x20) + 224) >> 8;
                                }
                                shoot(player, side, 1, false);
                                nextState = 4;
                                // A release in state 0x80000 moves to 0x100000 with a 72-tick
                                // timer, handled near the end of this tick; any other state
                                // returns to 4096.
                                if (gameState == 524288) {
                                    stateTimer = 72;
                                    gameState = 1048576;
                                    break;
                                }
                                gameState = 4096;
                            }
                        }
                        break;
                    case 33:
                        {
                            int dx = player[0] - ball[0] >> 16;
                            int dy = player[1] - ball[1] >> 16;
                            // Within a squared distance of 6 of a holding opponent, a random byte
                            // above 102 (153 of 256 values) wins the ball; a failed roll calls
                            // missTackle with the possession side.
                            if (dx * dx + dy * dy < 6 && activePlayers[side ^ 1][14] == 1) {
                                if ((random() & 0xff) > 102) {
                                    activePlayers[side ^ 1][14] = 0;
                                    setPlayerState(activePlayers[side ^ 1], teams[side ^ 1], 0, 0, 34);
                                    vibrate(300);
                                    ballLoose = takeBall(player, side);
                                    if (side == 1) {
                                        aiRefresh = true;
                                    }
                                    break;
                                }
                                missTackle(possessionSide, player);
                            }
                            break;
                        }
                    default:
                        break;
                }
                if (nextState != -1) {
                    setPlayerState(player, teams[side], 0, 0, nextState);
                }
            }
            int[] holder;
            // ball[15] follows the holder's facing: 2 when slot 25 is between 5 and 15, -2
            // otherwise, and 0 when nobody holds the ball.
            if ((holder = activePlayers[possessionSide])[14] == 1) {
                if (holder[25] > 4 && holder[25] < 16) {
                    ball[15] = 2;
                } else {
                    ball[15] = -2;
                }
            } else {
                ball[15] = 0;
            }
            // markerId stays -1 when no player was in state 10, or when a side-1 holder has been
            // on the ball for only one tick.
            updateMarker(markerId, markerAngle, tackleChance);
            // match clock
            if (gameState == 4096 || gameState == 8192) {
                elapsedTime = ((int) System.currentTimeMillis() - startTime) / timeUnit;
                int limit;
                // A half ends at 45 timeUnit steps when half is 0, and at 105 otherwise.
                if (half == 0) {
                    limit = 45;
                } else {
                    limit = 105;
                }
                int canEnd;
                // canEnd is 0 while the possessing side holds the ball near the far end: with
                // kickoffSide 0, side 0 beyond y 120 or side 1 under y 40; kickoffSide 1 swaps the
                // two sides.
                if (kickoffSide == 0) {
                    canEnd = possessionSide == 0 && (ball[1] >> 16) - 120 > 0
                            || possessionSide == 1 && (ball[1] >> 16) - 40 < 0 ? 0 : 1;
                } else {
                    canEnd = possessionSide == 1 && (ball[1] >> 16) - 120 > 0
                            || possessionSide == 0 && (ball[1] >> 16) - 40 < 0 ? 0 : 1;
                }
                // The half also cannot end while lastTouchMark is 0.
                if (lastTouchMark == 0) {
                    canEnd = 0;
                }
                // The clock is pinned at the limit until the end is allowed.
                if (elapsedTime > limit) {
                    elapsedTime = limit;
                }
                // Ending notifies event 1, clears input, calls stopPlay, sets both teams to state
                // 5 and moves to gameState 16 with a 72-tick timer.
                if (elapsedTime >= limit && canEnd != 0) {
                    elapsedTime = limit;
                    queenAnt.notifyEvent(1);
                    actionFlags = 0;
                    stopPlay();
                    stateTimer = 72;
                    setTeamState(teams[0], 5, false);
                    setTeamState(teams[1], 5, false);
                    gameState = 16;
                }
            }
            // After the 72-tick wait, a stage number of 1 or more records the stage once and then
            // moves on to 2048.
            if (gameState == 1048576) {
                stateTimer--;
                if (stateTimer < 0) {
                    if (stageNumber >= 1) {
                        if (stageNumber < 10 && stageRecords[stageNumber - 1] == -1) {
                            stageRecords[stageNumber - 1] = 0;
                            queenAnt.notifyEvent(0);
                        } else if (stageRecords[8 + (stageNumber - 1 & 1)] == -1) {
                            // Reached for stages of 10 and up, or when the stage's own slot is
                            // already set; stage 12 uses slot 8 + (11 & 1) = 9.
                            stageRecords[8 + (stageNumber - 1 & 1)] = 0;
                            queenAnt.notifyEvent(0);
                        }
                    }
                    // The next state gets a 36-tick timer.
                    stateTimer = 36;
                    gameState = 2048;
                }
            }
        }
        // Runs in every state, including those below 4096.
        finishTick();
    }
}

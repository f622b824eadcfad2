/*
 * Runs one simulation tick for two sides of eleven int-array units. The units chase and act on a
 * shared object whose state is kept in playerState. updateUnits drives each tick: it refreshes
 * each side's margin in counters[side][7], turns each unit's heading, moves it through moveUnit,
 * clamps it to the field, registers it in the cellOccupants grid and advances its animation with
 * advanceFrame. projectSegment loads four control points into screenX/screenY/screenZ and a step
 * size into a record's slots 3 and 4, and advanceSegment is then called repeatedly to walk the
 * curve until it returns true. The aim helpers write a target point into unit slots 18 and 19, and
 * findNearestUnit leaves its squared distance in distanceMeasure for the caller to read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class earthworm extends Canvas implements Runnable {

    private static int[]         dotRect    = { 3, 2, 6, 4 };

    /**
     * Indexed by the animation id in unit[23]. advanceFrame reads column 3 as a fixed tick count,
     * columns 1 and 4 as frame count and ticks per frame when column 3 is not positive, and column
     * 7 as the id of the next animation.
     */
    private static int[][]       animFrames;
    /**
     * Indexed as units[side][slot], with side 0 or 1 and slot 0 to 10. Slots 0 to 2 of each record
     * are fixed-point x, y, z (whole units after >> 16), and slots 3 to 5 are the velocities
     * moveUnit adds to them.
     */
    private static int[][][]     units;
    /**
     * Two extra records per side. moveUnit moves them in mode 0, and updateUnits copies them from
     * slot 0 of the same side.
     */
    private static int[][][]     extraUnits;
    /**
     * Index 0 and index 3 are read shifted left by 10, as target positions for the aim and curve
     * code.
     */
    private static int[]         targetX, targetY2, pointZ;
    /**
     * Four curve control points written by projectSegment in positions shifted right by 10, and
     * read back through evalSegment in advanceSegment.
     */
    private static int[]         screenX, screenY, screenZ;
    /**
     * Per-side values. Index 0 gates the forced action 13, index 1 selects the formations row,
     * index 6 (0 or 1) tells which end of the field the side faces, and index 7 holds the side's
     * margin in whole units, which is reset to 160 every tick.
     */
    public static int[][]        counters;
    /**
     * The shared object: slots 0 to 2 are its position, 3 to 5 its velocity and 10 its flags. Slot
     * 18 packs a unit as slot << 1 | side, as updateAttackers unpacks it.
     */
    private static int[]         playerState;
    private static int           currentSide;
    public static int            keyStateData;
    public static int            gameMode;
    private static int[]         sinTable;                // 256-entry sine table
    private static int[]         activeFrame;
    /**
     * Each side's counters[side][7] from the previous tick, saved before updateUnits resets it.
     */
    private static int[]         margins;
    private static boolean       alertFlag;
    private static boolean       heightsChanged;
    private static byte[][][]    cellOccupants;           // collision grid: [column][row][count, ids...]
    private static int filledCount;
    /**
     * Squared distance, in offsets shifted right by 8, left by the last findNearestUnit call. It
     * stays 1073741824 when no unit qualified.
     */
    private static int distanceMeasure;
    public static int keyState;
    private static byte buffer[];
    private static Image background;
    private static Image wormImage;
    private static Image overlayImage;
    private static Graphics backBufferGraphics;
    private static int bufferedByte;
    private static int pendantOffset;
    private static int frameCounter;

    /**
     * Moves a unit from its current action in unit[25] to a follow-up action. Actions 54 and 55
     * both call setKeyState(262144, -1) and go to 29.
     */
    private static void applyActionTransition(int[] unit, int side) {
        int action = unit[25];
        switch (unit[25]) {
            case 39:
            case 41:
            case 43:
            case 45: {
                // dir is -1 only for 39 and 43, so 39 goes to 40, 41 to 42, 43 to 44 and 45 to 46.
                int dir = action != 43 && action != 39 ? 1 : -1;
                int next;
                if (action != 39 && action != 41) {
                    if (dir < 0) {
                        next = 44;
                    } else {
                        next = 46;
                    }
                } else if (dir < 0) {
                    next = 40;
                } else {
                    next = 42;
                }
                applyAction(unit, side, 0, 0, next);
                setKeyState(262144, -1);
                break;
            }
            case 49: {
                setAction(unit, 45);
                // Takes the angle of the offset from the object to target point 0, then adds 128
                // (half of the 256-step circle used by sinTable) plus a random 0 to 31.
                int angle = whiteNapedCrane.atanLookup((targetX[0] << 10) - playerState[0] >> 8,
                        (targetY2[0] << 10) - playerState[1] >> 8)
                        + (128 + (whiteNapedCrane.nextRandom() & 0x1f));
                // The object starts at the unit's height, plus slot 12 shifted left by 8, plus
                // 65536 (one whole unit).
                playerState[2] = unit[2] + (unit[12] << 8) + 65536;
                // Slot 3 takes the sine and slot 4 the value a quarter turn (64 steps) later, so
                // the x and y velocity come from one angle.
                playerState[3] = sinTable[angle & 0xff];
                playerState[4] = sinTable[angle + 64 & 0xff];
                playerState[5] = 204800;
                break;
            }
            case 50:
            case 51: {
                int dx;
                if (unit[25] == 50) {
                    // The aim x is fixed: 2424832 (37 << 16) for action 50 and 3866624 (59 << 16)
                    // for 51. The aim y is 160 or 0 depending on counters[side][6].
                    dx = 2424832 - playerState[0];
                } else {
                    dx = 3866624 - playerState[0];
                }
                int angle = whiteNapedCrane.atanLookup(dx >> 8,
                        ((counters[side][6] == 1 ? 160 : 0) << 16) - playerState[1] >> 8);
                playerState[3] = sinTable[angle & 0xff];
                playerState[4] = sinTable[angle + 64 & 0xff];
                // Places the object on a circle around extraUnits[side][0], in the aim direction,
                // with twice that record's slot 11 as the radius scale.
                playerState[0] = extraUnits[side][0][0] + (sinTable[angle & 0xff] * (extraUnits[side][0][11] << 1) >> 8);
                playerState[1] = extraUnits[side][0][1] + (sinTable[angle + 64 & 0xff] * (extraUnits[side][0][11] << 1) >> 8);
                break;
            }
            case 52:
                applyAction(unit, side, 0, 0, 53);
                break;
            case 54:
                setKeyState(262144, -1);
                applyAction(unit, side, 0, 0, 29);
                break;
            case 55:
                setKeyState(262144, -1);
                applyAction(unit, side, 0, 0, 29);
                break;
            default:
                break;
        }
    }

    /**
     * Returns early, leaving the animation unchanged, for animation 1 and for animation 46 while
     * the unit's x and y velocity are both zero.
     */
    private static void advanceFrame(int[] unit) {
        if ((unit[23] == 46 && unit[3] == 0 && unit[4] == 0) || unit[23] == 1) {
            return;
        }
        unit[22]++;
        // A positive column 3 counts ticks directly. Otherwise the animation ends when ticks
        // divided by column 4 exceed column 1, so with column 4 = 2 and column 1 = 3 the switch
        // comes at tick 8.
        if (animFrames[unit[23]][3] > 0) {
            if (unit[22] >= animFrames[unit[23]][3]) {
                unit[22] = 0;
                unit[23] = animFrames[unit[23]][7];
            }
        } else if (unit[22] / animFrames[unit[23]][4] > animFrames[unit[23]][1]) {
            unit[22] = 0;
            unit[23] = animFrames[unit[23]][7];
        }
    }

    /**
     * Slot 0 of each side is handled apart from slots 1 to 10 in margin tracking, extra-record
     * copying and contact resolution.
     */
    private static void updateUnits() {
        alertFlag = false;
        heightsChanged = false;
        // Saves the margins from the last tick before the loop below recomputes them.
        margins[0] = counters[0][7];
        margins[1] = counters[1][7];
        for (int side = 0; side < 2; side++) {
            // 160 is the largest possible margin, so any processed unit in slots 1 to 10 lowers it
            // to its own distance.
            counters[side][7] = 160;
            for (int slot = 0; slot < 11; slot++) {
                int[] curUnit = units[side][slot];
                // Skips slots 1 to 10 of side 1 in game mode 2. Also skips any unit whose slot 51
                // is 2, unless that unit's action is 80.
                if ((gameMode != 2 || side != 1 || slot <= 0) && (curUnit[51] != 2 || curUnit[25] == 80)) {
                    if (slot != 0) {
                        // When counters[side][6] is 0 the margin is y in whole units; when it is 1
                        // the margin is 160 minus y. A unit at y 30 therefore gives 30 or 130.
                        if (counters[side][6] == 0 && curUnit[1] >> 16 < counters[side][7]) {
                            counters[side][7] = curUnit[1] >> 16;
                        } else if (counters[side][6] == 1 && 160 - (curUnit[1] >> 16) < counters[side][7]) {
                            counters[side][7] = 160 - (curUnit[1] >> 16);
                        }
                    }
                    boolean blocked = false;
                    // Forces action 13 when no bit of mask 27 is set in keyState, the unit is
                    // activeFrame and counters[side][0] is 1. It only applies if the side is not
                    // currentSide or playerState[10] has no bit of mask 160, and the unit is not
                    // already in one of the listed actions.
                    if ((keyState & 27) == 0 && curUnit == activeFrame && counters[side][0] == 1) {
                        if (side != currentSide || (playerState[10] & 160) == 0) {
                            int act = curUnit[25];
                            if (act != 13 && act != 14 && act != 69 && act != 71 && act != 70 &&
                                act != 77 && act != 82 && act != 83 && act != 86 && act != 10) {
                                applyAction(curUnit, side, 0, 0, 13);
                            }
                        }
                    }
                    // Offsets are shifted right by 8 before squaring. A 10-unit offset gives dx
                    // 2560, a sum of 6553600, 100 after the shift and a root of 10 in slot 30;
                    // slot 29 keeps the angle in 0 to 255.
                    int dx = playerState[0] - curUnit[0] >> 8;
                    int dy = playerState[1] - curUnit[1] >> 8;
                    curUnit[29] = whiteNapedCrane.atanLookup(dx, dy) & 0xff;
                    curUnit[30] = whiteNapedCrane.sqrt(dx * dx + dy * dy >> 16);
                    // turn the heading towards the wanted direction
                    if ((curUnit[16] & 0xff) != (curUnit[17] & 0xff) && curUnit[25] != 9 && curUnit[25] != 10) {
                        // diff is wanted heading 16 minus current heading 17. Past 128 steps the
                        // other way round is shorter, so with 250 and 10, diff 240 flips dir to -1
                        // and slot 17 steps down through 0 towards 250.
                        int diff = curUnit[16] - curUnit[17];
                        int dir = (diff > 0 ? 1 : -1);
                        if (diff < -128 || diff > 128) {
                            dir = dir * -1;
                        }
                        // The turn rate is slot 45, plus 32 while speed slot 6 is under 128. A gap
                        // larger than both the rate and 50 steps also cuts speed by 12, with a
                        // floor of 64.
                        int turn = curUnit[45];
                        if (curUnit[6] < 128) {
                            turn += 32;
                        }
                        if (diff < 0) {
                            diff = -diff;
                        }
                        if (diff > 128) {
                            diff = 255 - diff;
                        }
                        if (diff < turn) {
                            turn = diff;
                        } else if (diff > 50) {
                            curUnit[6] -= 12;
                            if (curUnit[6] < 64) {
                                curUnit[6] = 64;
                            }
                        }
                        curUnit[17] += dir * turn;
                        // The mask wraps the heading back into 0 to 255, so 258 becomes 2.
                        curUnit[17] &= 0xff;
                    }
                    moveUnit(curUnit, side);
                    // Units in the listed actions skip clamping, grid registration and the
                    // extra-record copy for this tick.
                    if (curUnit[25] != 3 && curUnit[25] != 11 && curUnit[25] != 12 &&
                        curUnit[25] != 86 && curUnit[25] != 23 && curUnit[25] != 29 &&
                        curUnit[25] != 30) {
                        if (curUnit[25] != 23 && curUnit[25] != 18) {
                            // Clamps the position to 0..96 by 0..160 whole units (6291456 = 96 <<
                            // 16, 10485760 = 160 << 16). Action 18 is not clamped.
                            if (curUnit[0] < 0) {
                                curUnit[0] = 0;
                            }
                            if (curUnit[0] > 6291456) {
                                curUnit[0] = 6291456;
                            }
                            if (curUnit[1] < 0) {
                                curUnit[1] = 0;
                            }
                            if (curUnit[1] > 10485760) {
                                curUnit[1] = 10485760;
                            }
                        }
                        // Units with flag 2048 in slot 10 stay out of the grid. The id packs slot
                        // and side as slot << 1 | side, so slot 5 of side 1 is 11.
                        if ((curUnit[10] & 2048) == 0) {
                            registerInCell(curUnit, slot << 1 | side);
                        }
                        // While slot 0 is in none of the listed actions, both extra records take
                        // its x, y and z. Record 0 is raised by slot 12 shifted left by 8 and
                        // registered under id 62 or 63.
                        if (slot == 0 && curUnit[25] != 39 && curUnit[25] != 40 &&
                            curUnit[25] != 41 && curUnit[25] != 42 && curUnit[25] != 43 &&
                            curUnit[25] != 44 && curUnit[25] != 45 && curUnit[25] != 46 &&
                            curUnit[25] != 56 && curUnit[25] != 57 && curUnit[25] != 58 &&
                            curUnit[25] != 59 && curUnit[25] != 29 && curUnit[25] != 30) {
                            copyRange(curUnit, extraUnits[side][0], 0, 3);
                            extraUnits[side][0][2] += (curUnit[12] << 8);
                            copyRange(curUnit, extraUnits[side][1], 0, 3);
                            registerInCell(extraUnits[side][0], 62 | side);
                        }
                    }
                    // stepWorm runs for every processed unit. Contact flagged by bit 1024 is
                    // resolved only for slots 1 to 10 and only when stepWorm returned false.
                    blocked = stepWorm(curUnit, side);
                    if ((curUnit[10] & 1024) != 0 && !blocked && slot != 0) {
                        resolveContact(curUnit, side);
                    }
                    // -1025 clears bit 1024, so contact flags set during this tick do not carry
                    // into the next.
                    curUnit[10] &= -1025;
                    extraUnits[side][0][10] &= -1025;
                    extraUnits[side][1][10] &= -1025;
                    advanceFrame(curUnit);
                }
            }
        }
    }

    /**
     * Slot 13 selects the path. Mode 0 applies a constant downward pull on z and also moves the
     * side's two extra records; other modes use a simpler pull.
     */
    private static void moveUnit(int[] unit, int side) {
        int moveX;
        int moveY;
        int mode = unit[13];
        // When keyState is exactly 64, speed slot 6 grows by slot 37 each tick while under 255.
        // Velocity is scaled by speed times slot 42 over 256; speed 200 with slot 42 at 256 moves
        // at 200/256.
        if (keyState == 64) {
            if (unit[6] < 255) {
                unit[6] += unit[37];
            }
            int speedX = unit[3] * (unit[6] * unit[42] >> 8) >> 8;
            int speedY = unit[4] * (unit[6] * unit[42] >> 8) >> 8;
            if (unit[25] == 9) {
                moveX = speedX * 200 >> 8;
                moveY = speedY * 200 >> 8;
            } else {
                // factor grows with distance slot 30 and is capped at 128 from distance 187 on.
                // The multiplier 320 - (factor + 128), squared and shifted right by 7, runs from
                // 288/256 at distance 0 down to 32/256 at that cap.
                int factor = unit[30] * 11 >> 4;
                if (factor > 128) {
                    factor = 128;
                }
                factor = 320 - (factor + 128);
                factor = factor * factor >> 7;
                moveX = speedX * factor >> 8;
                moveY = speedY * factor >> 8;
            }
        } else if ((keyState & 532480) != 0) {
            moveX = unit[3] * 200 >> 8;
            moveY = unit[4] * 200 >> 8;
        } else {
            moveX = unit[3] * 128 >> 8;
            moveY = unit[4] * 128 >> 8;
        }
        if (mode == 0) {
            // The unit holds still in mode 0 while extra record 0 of its side carries bit 8388608
            // in slot 10.
            if ((extraUnits[side][0][10] & 8388608) == 0) {
                unit[0] += moveX;
                unit[1] += moveY;
                unit[2] += unit[5];
                // While z is above 0 it drops by 751431 per tick on top of slot 5. Falling below
                // zero calls clearVelocity and sets z to 0.
                if (unit[2] > 0) {
                    unit[2] -= 751431;
                }
                if (unit[2] < 0) {
                    clearVelocity(unit);
                    unit[2] = 0;
                }
            }
            for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
                int[] curSlot = extraUnits[side][slotIndex];
                if ((curSlot[10] & 8388608) == 0) {
                    curSlot[0] += curSlot[3];
                    curSlot[1] += curSlot[4];
                    curSlot[2] += curSlot[5];
                    // Extra records drop 30536 per tick instead, and each record is skipped while
                    // it carries bit 8388608 itself.
                    if (curSlot[2] > 0) {
                        curSlot[2] -= 30536;
                    }
                    if (curSlot[2] < 0) {
                        clearVelocity(curSlot);
                        curSlot[2] = 0;
                    }
                }
            }
        } else {
            unit[0] += moveX;
            unit[1] += moveY;
            // Other modes subtract 96071 every tick without first checking that z is above 0. On
            // landing they zero both z and slot 5.
            unit[2] += unit[5] - 96071;
            if (unit[2] < 0) {
                unit[5] = 0;
                unit[2] = 0;
            }
        }
    }

    /**
     * Adds the id to the cell under the unit's centre and to as many as eight neighbours that its
     * radius reaches (slot 11 shifted left by 8). Cells are 8 whole units wide (>> 19), giving 12
     * columns by 20 rows, and each cell holds at most 9 ids.
     */
    private static void registerInCell(int[] unit, int entityId) {
        byte id = (byte)entityId;
        // With y at 40 units and slot 11 at 5 << 8, the centre row 40 >> 3 and the high edge 45 >>
        // 3 are both 5, so only the low edge 35 >> 3 = 4 adds a row.
        int maxRow = unit[1] + (unit[11] << 8) >> 19;
        if (maxRow < 0) { maxRow = 0; }
        if (maxRow > 19) { maxRow = 19; }
        int minRow = unit[1] - (unit[11] << 8) >> 19;
        if (minRow < 0) { minRow = 0; }
        if (minRow > 19) { minRow = 19; }
        int minCol = unit[0] - (unit[11] << 8) >> 19;
        if (minCol < 0) { minCol = 0; }
        if (minCol > 11) { minCol = 11; }
        int maxCol = unit[0] + (unit[11] << 8) >> 19;
        if (maxCol < 0) { maxCol = 0; }
        if (maxCol > 11) { maxCol = 11; }
        int col = unit[0] >> 19;
        if (col < 0) { col = 0; }
        if (col > 11) { col = 11; }
        int row = unit[1] >> 19;
        if (row < 0) { row = 0; }
        if (row > 19) { row = 19; }
        // A neighbour is added only when an edge crosses into it. A corner cell needs both its row
        // edge and its column edge to cross.
        if (row != maxRow && cellOccupants[col][maxRow][0] < 9) {
            // The count in byte 0 is read, then incremented after use, and the id goes one past
            // it, so the first id lands in byte 1.
            cellOccupants[col][maxRow][cellOccupants[col][maxRow][0]++ + 1] = id;
        }
        if (row != minRow && cellOccupants[col][minRow][0] < 9) {
            cellOccupants[col][minRow][cellOccupants[col][minRow][0]++ + 1] = id;
        }
        if (col != minCol && cellOccupants[minCol][row][0] < 9) {
            cellOccupants[minCol][row][cellOccupants[minCol][row][0]++ + 1] = id;
        }
        if (col != maxCol && cellOccupants[maxCol][row][0] < 9) {
            cellOccupants[maxCol][row][cellOccupants[maxCol][row][0]++ + 1] = id;
        }
        if (row != maxRow && col != minCol && cellOccupants[minCol][maxRow][0] < 9) {
            cellOccupants[minCol][maxRow][cellOccupants[minCol][maxRow][0]++ + 1] = id;
        }
        if (row != minRow && col != minCol && cellOccupants[minCol][minRow][0] < 9) {
            cellOccupants[minCol][minRow][cellOccupants[minCol][minRow][0]++ + 1] = id;
        }
        if (row != maxRow && col != maxCol && cellOccupants[maxCol][maxRow][0] < 9) {
            cellOccupants[maxCol][maxRow][cellOccupants[maxCol][maxRow][0]++ + 1] = id;
        }
        if (row != minRow && col != maxCol && cellOccupants[maxCol][minRow][0] < 9) {
            cellOccupants[maxCol][minRow][cellOccupants[maxCol][minRow][0]++ + 1] = id;
        }
        if (cellOccupants[col][row][0] < 9) {
            cellOccupants[col][row][cellOccupants[col][row][0]++ + 1] = id;
        }
    }

    // Fills the curve's control points (screenX/screenY/screenZ) from src towards point 3 of the target
    private static void projectSegment(int[] src, int[] destA, int[] destB, int mode) {
        // pixelStep is 256 minus both object velocity slots, divided by the y velocity (or by 1
        // when that is not positive). The walk takes about that many steps.
        int pixelStep = (256 - (playerState[3] + playerState[4])) / (playerState[4] > 0 ? playerState[4] : 1);
        // Mode 1 sets control point 0 to the source on the ground. Points 1 and 2 both sit halfway
        // to target point 3, 25 (25600 >> 10) above its height, and point 3 is the target itself.
        if (mode == 1) {
            int fX = targetX[3] << 10;
            int fY = targetY2[3] << 10;
            int fZ = pointZ[3] << 10;
            screenX[0] = src[0] >> 10;
            screenY[0] = src[1] >> 10;
            screenZ[0] = 0;
            screenX[1] = (src[0] + (fX - src[0] >> 1)) >> 10;
            screenY[1] = (src[1] + (fY - src[1] >> 1)) >> 10;
            screenZ[1] = (fZ + 25600) >> 10;
            screenX[2] = screenX[1];
            screenY[2] = screenY[1];
            screenZ[2] = screenZ[1];
            screenX[3] = fX >> 10;
            screenY[3] = fY >> 10;
            screenZ[3] = fZ >> 10;
            // Resets the parameter in slot 3 for src, destA and destB. Only destA receives the
            // step and flag 8388608.
            src[3] = 0;
            destA[3] = 0;
            destB[3] = 0;
            if (pixelStep < 1) {
                pixelStep = 1;
            }
            // With pixelStep 10 the step is 25; 25 × 10 = 250 falls short of 256, so the parameter
            // starts at 257 - 250 = 7. The last regular step lands on 232, and advanceSegment then
            // finishes at 256.
            int step = 256 / pixelStep;
            if (step * pixelStep < 256) {
                destA[3] = 257 - step * pixelStep;
            }
            destA[4] = step;
            destA[10] |= 8388608;
        }
        // Mode 2 differs from mode 1 only in placing the middle points at the target's height,
        // without the extra 25.
        if (mode == 2) {
            int fX = targetX[3] << 10;
            int fY = targetY2[3] << 10;
            int fZ = pointZ[3] << 10;
            screenX[0] = src[0] >> 10;
            screenY[0] = src[1] >> 10;
            screenZ[0] = 0;
            screenX[1] = (src[0] + (fX - src[0] >> 1)) >> 10;
            screenY[1] = (src[1] + (fY - src[1] >> 1)) >> 10;
            screenZ[1] = fZ >> 10;
            screenX[2] = screenX[1];
            screenY[2] = screenY[1];
            screenZ[2] = screenZ[1];
            screenX[3] = fX >> 10;
            screenY[3] = fY >> 10;
            screenZ[3] = fZ >> 10;
            src[3] = 0;
            destA[3] = 0;
            destB[3] = 0;
            if (pixelStep < 1) {
                pixelStep = 1;
            }
            int step = 256 / pixelStep;
            if (step * pixelStep < 256) {
                destA[3] = 257 - step * pixelStep;
            }
            destA[4] = step;
            destA[10] |= 8388608;
        }
        // Mode 3 caps the target height at 204800 (200 << 10) and divides by pixelStep + 5. This
        // makes each step smaller and the walk longer.
        if (mode == 3) {
            int fX = targetX[3] << 10;
            int fY = targetY2[3] << 10;
            int dx = fX - src[0] >> 8;
            int dy = fY - src[1] >> 8;
            // limit the reach of the segment
            if (dx * dx + dy * dy > 4194304) {
                // When the squared offset exceeds 4194304 (2048 after the shift, which is 8
                // units), the end point is pulled in along the same angle to the sine value
                // shifted left by 3.
                int angle = whiteNapedCrane.atanLookup(dx, dy);
                fX = src[0] + (sinTable[angle & 255] << 3);
                fY = src[1] + (sinTable[angle + 64 & 255] << 3);
            }
            int fZ = pointZ[3] << 10;
            if (fZ > 204800) {
                fZ = 204800;
            }
            screenX[0] = src[0] >> 10;
            screenY[0] = src[1] >> 10;
            screenZ[0] = 0;
            screenX[1] = (src[0] + (fX - src[0] >> 1)) >> 10;
            screenY[1] = (src[1] + (fY - src[1] >> 1)) >> 10;
            screenZ[1] = (fZ + 25600) >> 10;
            screenX[2] = screenX[1];
            screenY[2] = screenY[1];
            screenZ[2] = screenZ[1];
            screenX[3] = fX >> 10;
            screenY[3] = fY >> 10;
            screenZ[3] = fZ >> 10;
            src[3] = 0;
            destA[3] = 0;
            destB[3] = 0;
            if (pixelStep < 1) {
                pixelStep = 1;
            }
            int step = 256 / (pixelStep + 5);
            if (step * (pixelStep + 5) < 256) {
                destA[3] = 257 - step * (pixelStep + 5);
            }
            destA[4] = step;
            destA[10] |= 8388608;
        }
    }

    /**
     * Slot 3 is the curve parameter in 0..256 and slot 4 the step.
     */
    private static boolean advanceSegment(int[] src) {
        if (src[3] + src[4] >= 256) {
            // last step: leave with the velocity of the final step
            src[3] = 256 - src[4];
            // Evaluating at 256 minus the step and then at 256 gives the last step's displacement.
            // That displacement becomes the velocity in slots 3 to 5, so the record keeps moving
            // once flag 8388608 is cleared.
            evalSegment(src, screenX, screenY, screenZ);
            int prevX = src[0];
            int prevY = src[1];
            int prevZ = src[2];
            src[3] = 256;
            evalSegment(src, screenX, screenY, screenZ);
            src[3] = src[0] - prevX;
            src[4] = src[1] - prevY;
            src[5] = src[2] - prevZ;
            src[10] &= ~8388608;
            return true;
        }
        src[3] = src[3] + src[4];
        evalSegment(src, screenX, screenY, screenZ);
        return false;
    }

    /**
     * The local named targetY holds x 48 (3145728 = 48 << 16) and targetX holds y 0 or 160. With
     * ref at x 64 and divisor 4, slot 18 becomes 48 + 16 / 4 = 52; the divisor is slot 49 kept
     * within 1 and slot 30.
     */
    private static void approachTarget(int side, int[] unit, int[] ref) {
        int targetY = 3145728;
        int targetX = counters[side][6] == 0 ? 0 : 10485760;
        int diffX = ref[0] - targetY;
        int diffY = ref[1] - targetX;
        int divisor = unit[49];
        if (divisor < 1) {
            divisor = 1;
        }
        if (divisor > unit[30]) {
            divisor = unit[30];
        }
        int finalX = targetY + diffX / divisor;
        int finalY = targetX + diffY / divisor;
        unit[18] = finalX;
        unit[19] = finalY;
    }

    private static void computeTargetPoint(int side, int[] unit, int[] ref) {
        int targetY = 3145728;
        // The x anchor moves halfway from 48 towards the unit's own x.
        targetY += (unit[0] - targetY >> 1);
        int targetX = counters[side][6] == 0 ? 0 : 10485760;
        int sideDelta = unit[1] - ref[1];
        if (counters[side][6] == 0) {
            sideDelta = -sideDelta;
        }
        // Action 0 is chosen when the velocity angle and heading 17 differ by more than a quarter
        // turn (64 steps); otherwise action 28.
        if (angleDiff(whiteNapedCrane.atanLookup(unit[3], unit[4]), unit[17]) > 64) {
            setAction(unit, 0);
        } else {
            setAction(unit, 28);
        }
        int angle;
        int steps;
        // sideDelta is positive when ref lies farther from the side's end in y than the unit does.
        if (sideDelta > 0) {
            unit[6] = 200;
            // Aims from ref's position five ticks ahead towards the anchor. Slot 49 is capped at
            // that distance and used as the step count.
            int dx = targetY - (ref[0] + ref[3] * 5) >> 8;
            int dy = targetX - (ref[1] + ref[4] * 5) >> 8;
            int distance = whiteNapedCrane.sqrt(dx * dx + dy * dy >> 16);
            angle = whiteNapedCrane.atanLookup(dx, dy);
            if (unit[49] > distance) {
                unit[49] = distance;
            }
            steps = unit[49];
            if (steps < 1) {
                steps = 1;
            }
        } else {
            // Otherwise speed becomes 290 and slot 50 becomes 10. Ref's x is moved steps / 2 units
            // (steps << 15) towards x 48, and ref's raw y serves as the angle's y part.
            unit[6] = 290;
            steps = unit[49];
            unit[50] = 10;
            if (steps < 1) {
                steps = 1;
            }
            int dx;
            if (ref[0] < 3145728) {
                dx = targetY - (ref[0] + (steps << 15)) >> 8;
            } else {
                dx = targetY - (ref[0] - (steps << 15)) >> 8;
            }
            angle = whiteNapedCrane.atanLookup(dx, ref[1] >> 8);
        }
        // The point lies steps times the sine value from ref, along the chosen angle.
        int pointX = ref[0] + sinTable[angle & 255] * steps;
        int pointY = ref[1] + sinTable[angle + 64 & 255] * steps;
        unit[18] = pointX;
        unit[19] = pointY;
    }

    private static void computeAimPoint(int side, int[] unit) {
        // The x base is 42.5 units (2785280 = 42.5 << 16) plus 29/256 of the object's x, so an
        // object at x 48 gives about 47.94.
        int targetY = 2785280 + (playerState[0] >> 8) * 29;
        int targetX = counters[side][6] == 0 ? 0 : 10485760;
        int angle;
        int reach;
        // In game mode 3 with a bit of mask 117440512 set, or a bit of 402653184 with keyStateData
        // 67108864, the point is x 48 with y 160 or 80 (5242880 = 80 << 16). The y is chosen by
        // filledCount parity against the side, and reach is zero.
        if (gameMode == 3 &&
            ((keyState & 117440512) != 0 ||
             ((keyState & 402653184) != 0 && keyStateData == 67108864))) {
            if ((filledCount & 1) == (side ^ 1)) {
                targetX = 10485760;
            } else {
                targetX = 5242880;
            }
            targetY = 3145728;
            angle = 0;
            reach = 0;
        } else {
            int dx = playerState[0] - targetY;
            int dy = playerState[1] - targetX;
            angle = whiteNapedCrane.atanLookup(dx >> 8, dy >> 8);
            // Otherwise reach is 35 times the object's y distance from the side's end, taken as
            // absolute. The point is pushed that far along the angle from the base to the object.
            reach = (dy >> 8) * 35;
            if (reach < 0) {
                reach = -reach;
            }
        }
        targetY += (sinTable[angle & 255] >> 8) * reach >> 8;
        targetX += (sinTable[angle + 64 & 255] >> 8) * reach >> 8;
        unit[18] = targetY;
        unit[19] = targetX;
    }

    private static void updateAttackers(int side, int[] unit) {
        if (unit[25] == 26 && (keyState & 117440512) == 0) {
            boolean clearPath = true;
            int index = 1;
            // clearPath is cleared when any unit in slots 1 up to formations[...][1] - 1 is nearer
            // the side's end than the object. This test applies only while the object's x lies
            // between 29 units below 48 and 116 units above it.
            while (index < formations[counters[side][1]][1]) {
                int offsetX = playerState[0] - 3145728;
                if (offsetX > -1900544 && offsetX < 7602176) {
                    int offsetY = playerState[1] - units[side][index][1];
                    if (counters[side][6] == 1) {
                        offsetY = -offsetY;
                    }
                    if (offsetY > 0) {
                        clearPath = false;
                    }
                }
                index++;
            }
            boolean inGoalArea = false;
            int offsetX = playerState[0] - 3145728;
            int offsetY = playerState[1];
            // inGoalArea needs x within 29 units of 48, and y strictly between 0 and 27 (1769472)
            // or between 133 (8716288) and 160.
            if (offsetX > -1900544 && offsetX < 1900544 && ((offsetY > 0 && offsetY < 1769472) || (offsetY > 8716288 && offsetY < 10485760))) {
                inGoalArea = true;
            }
            // Action 27 also needs distance slot 30 under 27, the unit packed in playerState[18]
            // in action 9, and keyState exactly 64.
            if (clearPath && inGoalArea && unit[30] < 27 &&
                units[playerState[18] & 1][playerState[18] >> 1][25] == 9 &&
                keyState == 64) {
                applyAction(unit, side, 0, 0, 27);
            }
        }
        // Only distanceMeasure is used from this call: the squared distance from the object to the
        // nearest eligible unit of the other side.
        findNearestUnit(playerState, side ^ 1, 0);
        // Action 84 towards the object follows when that measure exceeds slot 30 << 16. It also
        // needs object z under 313344, keyState 64, a game mode other than 3, and playerState[10]
        // equal to 0.
        if (unit[25] == 26 && distanceMeasure > unit[30] << 16 &&
            playerState[2] < 313344 && keyState == 64 &&
            gameMode != 3 && playerState[10] == 0) {
            applyAction(unit, side, playerState[0], playerState[1], 84);
        }
    }

    /**
     * Scans slots 1 to 10 of the side. It skips query itself, units with slot 51 at 2 or more and
     * units flagged 16777216, and returns null when none remain.
     */
    private static int[] findNearestUnit(int[] query, int side, int mode) {
        int bestDistSq = 1073741824;
        int[] bestUnit = null;
        for (int index = 1; index < 11; index++) {
            if (units[side][index] != query &&
                units[side][index][51] < 2 &&
                (units[side][index][10] & 16777216) == 0) {
                int dx, dy;
                // Mode bit 1 measures to each unit's target point in slots 18 and 19 instead of
                // its position. A 10-unit gap gives 2560 after the shift and 6553600 squared.
                if ((mode & 1) == 0) {
                    dx = query[0] - units[side][index][0] >> 8;
                    dy = query[1] - units[side][index][1] >> 8;
                } else {
                    dx = query[0] - units[side][index][18] >> 8;
                    dy = query[1] - units[side][index][19] >> 8;
                }
                if (dx * dx + dy * dy < bestDistSq) {
                    bestDistSq = dx * dx + dy * dy;
                    bestUnit = units[side][index];
                }
            }
        }
        distanceMeasure = bestDistSq;
        return bestUnit;
    }
}

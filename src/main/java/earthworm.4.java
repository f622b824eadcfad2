/*
 * Positions and orders two sides of eleven units plus a separate playerState array, all as int
 * arrays whose [0] and [1] hold 16.16 coordinates, with x kept within 0..95 and y within 0..160.
 * [10] holds flag bits and [25] holds a state code that the branches below compare. initSide fills
 * the per-side counters and units, and copyArea feeds currentAreas to computeRanges, which writes
 * rangeBounds. layoutUnits then turns rangeBounds into each unit's target [18],[19]. planAiMoves
 * and applyOrders issue actions through applyAction. resolveContacts reads a cellOccupants grid
 * filled beforehand and resets each cell's count as it goes.
 */
import javax.microedition.lcdui.Canvas;

public class earthworm extends Canvas implements Runnable {
    /**
     * Indexed [side][slot]; slot 0 is set up with group 0 and slots 1..10 by group, so every loop
     * here treats a side as 11 entries.
     */
    private static int[][][] units;
    private static int[][][] extraUnits;
    /**
     * Per-side settings: [1] team, [2] formation, [4] difficulty, [5] a copy of currentSide, and
     * [6] which end the side faces (1 means unmirrored y).
     */
    public static int[][] counters;
    private static int[] playerState;
    private static int currentSide;
    public static int gameMode;
    /**
     * Read with an index masked by 0xff, so it is treated as 256 steps per full turn.
     */
    private static int[] sinTable;
    /**
     * Nine rectangles stored as {x0, y0, x1, y1} with inclusive edges, in integer field units.
     */
    private static int[][] zoneBounds;
    private static int[] margins;
    /**
     * Per grid cell, [0] is the occupant count and [1..count] are occupant codes; resolveContacts
     * decodes each code into a side and a slot.
     */
    private static byte[][][] cellOccupants;
    private static boolean aiEnabled;
    /**
     * Per side and lane: whether the reference y from layoutUnits falls inside that lane's
     * rangeBounds.
     */
    private static boolean[][] inRange = new boolean[][]{new boolean[3], new boolean[3]};
    /**
     * Per side and lane: the reference y mapped proportionally into the lane.
     */
    private static int[][] positions = new int[][]{new int[3], new int[3]};
    private static int[][][] currentAreas;
    private static int[][][] savedAreas;
    /**
     * Per side and lane, {low, high} in 0..160, written by computeRanges.
     */
    private static int[][][] rangeBounds;
    private static int[][] bounds;
    /**
     * Per formation, three {percent, offset} pairs, one pair for each lane.
     */
    private static int[][] sizes;
    public static int keyState;
    public static boolean mirrored;
    public static byte[] cheatPos = new byte[]{0, 0, 0};
    private static byte lastCode;
    private static final int[] originOffset = new int[]{48, 319};
    private static byte[] buffer;
    private static int counter;
    private static int counter2;
    private static short[] fieldTable;
    private static int frameCounter;
    private static short[] commandBuffer;
    private static int[] areas;
    private static int cycleCount = 0;

    // Checks every pair of occupants sharing a grid cell; occupant index 30 stands for playerState.
    private static void resolveContacts() {
        for (int y = 0; y < 13; ++y) {
            for (int x = 0; x < 21; ++x) {
                byte size = cellOccupants[y][x][0];
                // Zeroing the count here empties the grid for the next fill, so a second call
                // without refilling finds nothing.
                cellOccupants[y][x][0] = 0;
                if (size <= 1) continue;
                // i and j walk every unordered pair among the cell's entries 1..size; for a size
                // of 3 the pairs are (1,2), (1,3) and (2,3).
                for (int i = 1; i < size; ++i) {
                    for (int j = i + 1; j <= size; ++j) {
                        byte idxA = cellOccupants[y][x][i];
                        byte idxB = cellOccupants[y][x][j];
                        if (idxA < 30 && idxB < 30) {
                            // A code below 30 is decoded as side = low bit and slot = code >> 1;
                            // for example code 7 is units[1][3].
                            if (earthworm.hasCollision(units[idxA & 1][idxA >> 1], units[idxB & 1][idxB >> 1])) {
                                int[] a = units[idxA & 1][idxA >> 1];
                                int[] b = units[idxB & 1][idxB >> 1];
                                // Both units lose bit 0x2000000 on contact, so that bit survives
                                // only when the pairing below sets it again.
                                a[10] &= 0xfdffffff;
                                b[10] &= 0xfdffffff;
                                // Only the first unit with state 9 is handled: its [6] drops by 6
                                // per contact and is floored at 96. It gains bit 0x2000000 only
                                // when the other unit's state is 48.
                                if (a[25] == 9) {
                                    a[6] -= 6;
                                    if (a[6] < 96) {
                                        a[6] = 96;
                                    }
                                    if (b[25] == 48) {
                                        a[10] |= 0x2000000;
                                    }
                                } else if (b[25] == 9) {
                                    b[6] -= 6;
                                    if (b[6] < 96) {
                                        b[6] = 96;
                                    }
                                    if (a[25] == 48) {
                                        b[10] |= 0x2000000;
                                    }
                                }
                            }
                        } else if (idxA >> 1 == 31 && idxB == 30 || idxB >> 1 == 31 && idxA == 30
                                || idxA >> 1 == 32 && idxB == 30 || idxB >> 1 == 32 && idxA == 30) {
                            int[] b = null;
                            if (idxA == 30) {
                                // Codes whose upper part is 31 or 32 select extraUnits; for
                                // example code 63 gives side 1, extra slot 0, and code 64 gives
                                // side 0, extra slot 1.
                                b = extraUnits[idxB & 1][(idxB >> 1) - 31];
                            } else if (idxB == 30) {
                                b = extraUnits[idxA & 1][(idxA >> 1) - 31];
                            }
                            if (earthworm.hasCollision(playerState, b)) {
                                b[10] |= 0x400;
                            }
                        } else if (idxA == 30 || idxB == 30) {
                            int[] b = idxA == 30 ? units[idxB & 1][idxB >> 1] : units[idxA & 1][idxA >> 1];
                            // hasCollision runs first and pushes the pair apart even when no key
                            // condition matches; bit 0x400 is set only when bit 0x40 is held or
                            // keyState equals one of the listed exact values together with the
                            // matching slot or state.
                            if (earthworm.hasCollision(playerState, b) && ((keyState & 0x40) != 0 || keyState == 4096 && b[13] == 0
                                    || keyState == 32768 && b[25] == 22 || keyState == 512 && b[25] == 18
                                    || keyState == 67108864 && b[25] == 68)) {
                                b[10] |= 0x400;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Separates two overlapping units along the line between their centres. dx and dy are the
     * coordinate gaps shifted down by 8, overlap is the summed [11] radii minus the distance
     * whiteNapedCrane.sqrt returns, and the push is split between a and b.
     */
    private static void pushApart(int[] a, int[] b) {
        int dx = a[0] - b[0] >> 8;
        int dy = a[1] - b[1] >> 8;
        int dist = whiteNapedCrane.sqrt(dx * dx + dy * dy);
        int overlap = a[11] + b[11] - dist;
        int pushA;
        int pushB;
        // A unit with flag bit 1 set is not moved; the other one takes the whole overlap.
        if ((a[10] & 1) != 0) {
            pushA = 0;
            pushB = overlap;
        } else if ((b[10] & 1) != 0) {
            pushA = overlap;
            pushB = 0;
        } else {
            // With an odd overlap each side gets half rounded down; for an overlap of 7, each
            // moves 3.
            pushA = overlap >> 1;
            pushB = overlap >> 1;
        }
        int theta = whiteNapedCrane.atanLookup(dx, dy);
        b[0] -= sinTable[theta] * pushB >> 8;
        // Adding 64 on a 256-step angle is a quarter turn, so this reads the perpendicular
        // component for y.
        b[1] -= sinTable[theta + 64 & 0xff] * pushB >> 8;
        a[0] += sinTable[theta] * pushA >> 8;
        a[1] += sinTable[theta + 64 & 0xff] * pushA >> 8;
    }

    /**
     * Tests contact and, on contact, calls pushApart, so a true result always moves the pair as
     * well. The test is a circle check on x and y with radii [11] in the same shifted scale as dx
     * >> 8. It is followed by a vertical check that treats [2] as a base and [12] << 8 as a
     * height.
     */
    private static boolean hasCollision(int[] a, int[] b) {
        int dx = a[0] - b[0];
        int d1 = (dx >> 8) * (dx >> 8);
        int dy = a[1] - b[1];
        int d2 = (dy >> 8) * (dy >> 8);
        int width = a[11] + b[11];
        if (d1 + d2 > width * width) {
            return false;
        }
        int y1 = a[2];
        int y2 = a[12] << 8;
        int y3 = b[2];
        int y4 = b[12] << 8;
        // The vertical test fails only when neither interval's base lies inside the other's span;
        // for example, bases 0 and 300 with heights of 256 each fail, while bases 0 and 200 pass.
        if (y1 > y3 || y1 + y2 < y3) {
            if (y3 > y1 || y3 + y4 < y1) {
                return false;
            }
        }
        earthworm.pushApart(a, b);
        return true;
    }

    /**
     * Zeros entries 3..5 of a unit, the entries applyOrders clears on playerState before mode 1
     * places the worms.
     */
    private static void clearVelocity(int[] unit) {
        unit[3] = 0;
        unit[4] = 0;
        unit[5] = 0;
    }

    /**
     * Copies the same positions from src to dst; both arrays need at least offset + count entries.
     */
    private static void copyRange(int[] src, int[] dst, int offset, int count) {
        for (int i = 0; i < count; ++i) {
            dst[offset + i] = src[offset + i];
        }
    }

    /**
     * Stores team, formation, difficulty and side in the side's counters. Outside network mode it
     * also resets the remaining counters and builds the units. Slot 0 gets group 0, and the
     * following slots take groups in order by the sizes in zoneCounts[team]; for example, sizes
     * {3, 4, 4, 2} give slots 1..4 group 1, 5..8 group 2 and 9..10 group 3.
     */
    private static void initSide(int side, int team, int formation, int difficulty) {
        counters[side][1] = team;
        counters[side][2] = formation;
        counters[side][4] = difficulty;
        counters[side][6] = side;
        if (!longNeckedTortoise.networkMode) {
            counters[side][5] = currentSide;
            counters[side][8] = 0;
            counters[side][3] = 0;
            counters[side][12] = 0;
            counters[side][9] = 0;
            counters[side][13] = 0;
            counters[side][11] = 0;
            counters[side][10] = 0;
            counters[side][14] = 0;
            earthworm.initPlayer(units[side][0], side, 0);
            units[side][0][13] = 0;
            int count = 1;
            for (int q = 1; q < zoneCounts[counters[side][1]][0] + 1; ++q) {
                for (int i = 0; i < zoneCounts[counters[side][1]][q]; ++i) {
                    earthworm.initPlayer(units[side][count], side, q);
                    // [13] keeps the slot number, which resolveContacts compares to 0 for one of
                    // its key checks.
                    units[side][count][13] = count;
                    ++count;
                }
            }
        }
    }

    /**
     * Dispatches a group action by mode. Mode 2 does nothing and unknown modes fall through with
     * no effect.
     */
    private static void applyOrders(int side, int mode) {
        if (mode == 2) {
            return;
        }
        if (mode == 7) {
            // With keyState exactly 0x100000 slots 1..10 are ordered, otherwise only slots 1..3;
            // units carrying flag 0x1000000 are skipped.
            int i = keyState == 0x100000 ? 11 : 4;
            for (int i2 = 1; i2 < i; ++i2) {
                if ((units[side][i2][10] & 0x1000000) != 0) continue;
                earthworm.applyAction(units[side][i2], side, 0, 0, 79);
            }
        } else if (mode == 1) {
            earthworm.clearVelocity(playerState);
            earthworm.setupWorms();
            for (int i2 = 0; i2 < 11; ++i2) {
                if ((units[side][i2][10] & 0x1000000) != 0) continue;
                earthworm.applyAction(units[side][i2], side, units[side][i2][18], units[side][i2][19], 4);
            }
        } else if (mode == 4) {
            for (int i2 = 0; i2 < 11; ++i2) {
                if (earthworm.mirrored) {
                    // Lines the units up 4 apart from x 96 or x 0. The y expression is (160 ± 2)
                    // << 15, which is 81 or 79 in 16.16, and the target y (160 ± 3) << 15 is 81.5
                    // or 78.5.
                    units[side][i2][0] = 96 + i2 * 4 << 16;
                } else {
                    units[side][i2][0] = -(i2 * 4) << 16;
                }
                units[side][i2][1] = 160 + (counters[side][6] == 1 ? 1 : -1) * 2 << 15;
                earthworm.applyAction(units[side][i2], side, 48 << 16, 160 + (counters[side][6] == 1 ? 1 : -1) * 3 << 15, 3);
            }
        } else if (mode == 6) {
            for (int i2 = 0; i2 < 11; ++i2) {
                earthworm.applyAction(units[side][i2], side, -5 << 16, 80 << 16, 78);
            }
        } else if (mode == 5) {
            for (int i2 = 0; i2 < 11; ++i2) {
                int[] unit = units[side][i2];

                // Snaps each unit onto its layout target before action 0, so layoutUnits must have
                // filled [18],[19] first.
                unit[0] = unit[18];
                unit[1] = unit[19];
                earthworm.applyAction(unit, side, 0, 0, 0);
            }
        }
    }

    /**
     * Fills zoneBounds with nine fixed rectangles that zoneOf searches in order; shared edges such
     * as x 11 belong to the lower-numbered zone.
     */
    private static void initZones() {
        earthworm.zoneBounds[0][0] = 0;
        earthworm.zoneBounds[0][1] = 0;
        earthworm.zoneBounds[0][2] = 11;
        earthworm.zoneBounds[0][3] = 37;
        earthworm.zoneBounds[1][0] = 11;
        earthworm.zoneBounds[1][1] = 0;
        earthworm.zoneBounds[1][2] = 19;
        earthworm.zoneBounds[1][3] = 30;
        earthworm.zoneBounds[2][0] = 19;
        earthworm.zoneBounds[2][1] = 0;
        earthworm.zoneBounds[2][2] = 77;
        earthworm.zoneBounds[2][3] = 22;
        earthworm.zoneBounds[3][0] = 77;
        earthworm.zoneBounds[3][1] = 0;
        earthworm.zoneBounds[3][2] = 85;
        earthworm.zoneBounds[3][3] = 30;
        earthworm.zoneBounds[4][0] = 85;
        earthworm.zoneBounds[4][1] = 0;
        earthworm.zoneBounds[4][2] = 96;
        earthworm.zoneBounds[4][3] = 38;
        earthworm.zoneBounds[5][0] = 19;
        earthworm.zoneBounds[5][1] = 22;
        earthworm.zoneBounds[5][2] = 28;
        earthworm.zoneBounds[5][3] = 30;
        earthworm.zoneBounds[6][0] = 28;
        earthworm.zoneBounds[6][1] = 22;
        earthworm.zoneBounds[6][2] = 69;
        earthworm.zoneBounds[6][3] = 30;
        earthworm.zoneBounds[7][0] = 69;
        earthworm.zoneBounds[7][1] = 22;
        earthworm.zoneBounds[7][2] = 77;
        earthworm.zoneBounds[7][3] = 30;
        earthworm.zoneBounds[8][0] = 11;
        earthworm.zoneBounds[8][1] = 30;
        earthworm.zoneBounds[8][2] = 85;
        earthworm.zoneBounds[8][3] = 46;
    }

    // Scales each area by its percentage, shifts it by its offset and clamps it to 0..160.
    private static void computeRanges() {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                // counters[i][2] picks the formation row of sizes, and lane j uses the pair at 2j.
                int pct = sizes[counters[i][2]][j * 2];
                int off = sizes[counters[i][2]][j * 2 + 1];
                int lo = currentAreas[i][j][0];
                int hi = currentAreas[i][j][1];
                if (hi < lo) {
                    int t = lo;
                    lo = hi;
                    hi = t;
                }
                int w = hi - lo;
                int hw = w / 2;
                int cx = w * pct / 100;
                // Worked example: for lo 40, hi 100, percent 50 and offset 10, w is 60 and the
                // span is 30, starting at 55. ex is 85, and after the offset the lane is 65..95;
                // each end is clamped to 0..160 both before and after the offset.
                int sx = lo + hw - cx / 2;
                if (sx < 0) {
                    sx = 0;
                }
                if (sx > 160) {
                    sx = 160;
                }
                int ex = sx + cx;
                if (ex < 0) {
                    ex = 0;
                }
                if (ex > 160) {
                    ex = 160;
                }
                int fx = sx + off;
                int gx = ex + off;
                if (fx < 0) {
                    fx = 0;
                }
                if (fx > 160) {
                    fx = 160;
                }
                if (gx < 0) {
                    gx = 0;
                }
                if (gx > 160) {
                    gx = 160;
                }
                earthworm.rangeBounds[i][j][0] = fx;
                earthworm.rangeBounds[i][j][1] = gx;
            }
        }
    }

    /**
     * Returns the index of the first zoneBounds rectangle containing the unit's integer position.
     * It uses y as stored when counters[currentSide][6] is 1 and 160 - y otherwise. A position
     * outside every rectangle also returns 0, the same as zone 0.
     */
    private static int zoneOf(int[] a) {
        int y2;
        int x = a[0] >> 16;
        if (earthworm.currentSide == 0 && earthworm.counters[0][6] == 1 || earthworm.currentSide == 1 && earthworm.counters[1][6] == 1) {
            y2 = a[1] >> 16;
        } else {
            y2 = 160 - (a[1] >> 16);
        }
        for (int i = 0; i < 9; ++i) {
            if (x < zoneBounds[i][0] || x > zoneBounds[i][2] || y2 < earthworm.zoneBounds[i][1] || y2 > earthworm.zoneBounds[i][3])
                continue;
            return i;
        }
        return 0;
    }

    /**
     * Copies the 3 by 3 block for one saved slot into a side's currentAreas; computeRanges reads
     * only entries 0 and 1 of each lane.
     */
    private static void copyArea(int side, int slot) {
        for (int j = 0; j < 3; ++j) {
            for (int i = 0; i < 3; ++i) {
                earthworm.currentAreas[side][j][i] = earthworm.savedAreas[slot][j][i];
            }
        }
    }

    /**
     * Builds every unit's layout target from a reference y, sel, chosen from keyState and
     * playerState. Each side maps sel into its three lanes, then spreads each group's members
     * evenly across the field width, using the lane position of the group as y. clampSegments runs
     * on the result.
     */
    private static void layoutUnits() {
        int player;
        int sel;
        int[][] w = new int[][]{{0, 0, 0}, {0, 0, 0}};
        earthworm.inRange[0][2] = false;
        earthworm.inRange[0][1] = false;
        earthworm.inRange[0][0] = false;
        earthworm.inRange[1][2] = false;
        earthworm.inRange[1][1] = false;
        earthworm.inRange[1][0] = false;
        if ((earthworm.keyState & 0xc3000) != 0) {
            player = 0;
            // 5242880 is 80 << 16; the other constants are 20, 140, 40 and 120 shifted the same
            // way.
            sel = 5242880;
        } else if ((earthworm.keyState & 0xe00) != 0) {
            player = 0;
            if (earthworm.playerState[1] < 5242880) {
                sel = 1310720;
            } else {
                sel = 9175040;
            }
        } else if ((earthworm.keyState & 0x38000) != 0) {
            if (earthworm.counters[earthworm.currentSide][6] == 0 && earthworm.playerState[1] < 2621440 || earthworm.counters[earthworm.currentSide][6] == 1 && earthworm.playerState[1] > 7864320) {
                player = 0;
                sel = 5242880;
            } else {
                player = earthworm.playerState[0];
                sel = earthworm.playerState[1];
            }
        } else {
            player = earthworm.playerState[0];
            sel = earthworm.playerState[1];
        }
        for (int count = 0; count < 2; ++count) {
            if (earthworm.counters[count][6] == 1) {
                // Mirrors sel within the 160-unit length (10485760 is 160 << 16) for a side whose
                // [6] is 1.
                sel = 10485760 - sel;
            }
            for (int end = 0; end < 3; ++end) {
                earthworm.inRange[count][end] = sel >> 16 >= earthworm.rangeBounds[count][end][0] && sel >> 16 <= earthworm.rangeBounds[count][end][1];
                w[count][end] = earthworm.rangeBounds[count][end][1] - earthworm.rangeBounds[count][end][0];
                if (w[count][end] < 0) {
                    w[count][end] = -w[count][end];
                }
                int off = (w[count][end] << 8) / 160;
                // Maps sel proportionally into the lane: with sel at 80 << 16 and a 65..95 lane,
                // off is 30 * 256 / 160 = 48. (20480 * 48) >> 16 is 15, giving position 80.
                earthworm.positions[count][end] = earthworm.rangeBounds[count][end][0] + ((sel >> 8) * off >> 16);
            }
        }
        for (int count = 0; count < 2; ++count) {
            int end = 1;
            int groups = zoneCounts[earthworm.counters[count][1]][0];
            for (int k = 1; k < groups + 1; ++k) {
                int groupSize = zoneCounts[earthworm.counters[count][1]][k];
                int i2 = 0;
                while (i2 < groupSize) {
                    int[] unit = earthworm.units[count][end];
                    unit[43] = k;
                    // For a group of 4, spacing is 24 with a 12 offset, giving x 12, 36, 60 and
                    // 84; on the side not matching counters[5] these shrink toward 48 by three
                    // quarters, to 21, 39, 57 and 75.
                    int px = i2 * (96 / groupSize) + 96 / (groupSize << 1);
                    unit[18] = px << 16;
                    if (count != earthworm.counters[count][5]) {
                        unit[18] = ((px - 48) * 3 >> 2) + 48 << 16;
                    }
                    if (k == 1 && earthworm.inRange[count][0] && count != earthworm.counters[count][5]) {
                        int seg = 96;
                        int ratio = (earthworm.positions[count][0] << 8) / w[count][0];
                        // ratio is the lane-0 position over the lane width in 1/256 steps. At 256
                        // the group keeps the full 96 spread. As it shrinks, the spread blends
                        // toward 30 and the group is shifted right by up to 33, keeping it centred
                        // near 48. The result is clamped to 0..95 << 16.
                        int mixedSeg = seg * ratio + (256 - ratio) * 30 >> 8;
                        int bx = (i2 * (mixedSeg / groupSize) + mixedSeg / (groupSize << 1) << 16) + ((256 - ratio) * 66 << 7);
                        if (bx < 0) {
                            bx = 0;
                        }
                        if (bx > 6225920) {
                            bx = 6225920;
                        }
                        unit[18] = bx;
                    }
                    int yy;
                    // Groups 1 to 3 use lanes 0 to 2; group 4 reuses lane 2 ten units further on.
                    if (k == 4) {
                        yy = earthworm.positions[count][2] + 10;
                    } else {
                        yy = earthworm.positions[count][k - 1];
                    }
                    if (earthworm.counters[count][6] == 1) {
                        yy = 160 - yy;
                    }
                    if (yy < 0) {
                        yy = 0;
                    }
                    if (yy > 159) {
                        yy = 159;
                    }
                    unit[19] = yy << 16;
                    if (earthworm.gameMode != 2) {
                        int other = count ^ 1;
                        if (earthworm.counters[count][6] == 0) {
                            // Outside gameMode 2, a target may come no closer than the other
                            // side's margin plus 3 to the end that side holds.
                            if (unit[19] > 160 - earthworm.margins[other] - 3 << 16) {
                                unit[19] = 160 - earthworm.margins[other] - 3 << 16;
                            }
                        } else if (unit[19] < earthworm.margins[other] + 3 << 16) {
                            unit[19] = earthworm.margins[other] + 3 << 16;
                        }
                    }
                    ++i2;
                    ++end;
                }
            }
        }
        earthworm.clampSegments();
    }

    /**
     * Issues AI actions in two stages. First, unless the opponent's counters[0] is 1, the
     * opponent's nearest eligible group-1 or group-2 unit gets action 62, and others already in
     * state 62 with [49] above 2 revert to action 0. Second, for the current side, when AI is
     * enabled and the side owns itself, group members in suitable states are sent forward with
     * action 74.
     */
    private static void planAiMoves() {
        int target = -1;
        int bestDist = 0x40000000;
        int opponent = earthworm.currentSide ^ 1;
        if (earthworm.counters[opponent][0] != 1) {
            // Pick the opponent's nearest eligible unit to chase playerState.
            for (int i2 = 1; i2 < 11; ++i2) {
                int[] cand = earthworm.units[opponent][i2];
                int group = cand[43];
                int bh = cand[25];
                if (group > 3) {
                    group = 3;
                }
                if ((bh == 76 || bh == 0 || bh == 62) && cand[43] != 3 && cand[43] != 4 && group != 0 && (group == 1 || group == 2)) {
                    // Distance is measured from the candidate's layout target, not its live
                    // position, to a point 10 << 16 ahead of playerState.
                    int dx = earthworm.playerState[0] - cand[18] >> 8;
                    int dy = earthworm.playerState[1] + 655360 - cand[19] >> 8;
                    if (target == -1 || dx * dx + dy * dy < bestDist) {
                        bestDist = dx * dx + dy * dy;
                        target = i2;
                    }
                }
            }
            if (target != -1) {
                for (int i2 = 0; i2 < 11; ++i2) {
                    int[] cand = earthworm.units[opponent][i2];
                    if (i2 == target) {
                        if (cand[25] != 62) {
                            earthworm.applyAction(cand, opponent, 0, 0, 62);
                        }
                    } else if (cand[25] == 62 && cand[49] > 2) {
                        earthworm.applyAction(cand, opponent, 0, 0, 0);
                    }
                }
            }
        }
        // Order in which a group of a given size is checked, indexed by group size.
        int[][] order = {{-1, -1, -1, -1, -1}, {0, -1, -1, -1, -1}, {0, 1, -1, -1, -1}, {1, 0, 2, -1, -1},
                {1, 2, 0, 3, -1}, {2, 1, 3, 0, 4}};
        for (int i = 0; i < 2; ++i) {
            int base = 10;
            if (earthworm.aiEnabled && earthworm.counters[i][5] == i && earthworm.currentSide == i) {
                // Walks groups from last to first; the start value equals the group count.
                for (int k = zoneCounts[earthworm.counters[i][1]][0] + 1 - 1; k >= 1; --k) {
                    int count = zoneCounts[earthworm.counters[i][1]][k];
                    if (k != 4 && k != 3) {
                        if (k == 2) {
                            int n = zoneCounts[earthworm.counters[i][1]][1] + 1;
                            int c = 0;
                            int[] limits = {3, 0, 5, 2, 2};
                            // limits is indexed by formation and caps how many group-2 members are
                            // sent. Members already in state 74 or 73 count toward the cap, and
                            // members go in the order listed for their group size; for example, a
                            // group of 3 is tried as 1, 0, 2.
                            for (int n2 = 0; n2 < count && c < limits[earthworm.counters[i][2]]; ++n2) {
                                int[] unit = earthworm.units[i][n + order[count][n2]];
                                int bi = unit[25];
                                int attack = unit[31] + unit[32] + unit[34] + unit[38];
                                int defense = unit[39] + unit[33] + unit[38] + unit[40];
                                if (unit[25] != 74 && unit[25] != 73) {
                                    // A member is sent only when the sum of its entries 31, 32, 34
                                    // and 38 is at least the sum of 39, 33, 38 and 40. Its target
                                    // x is 48 minus a random remainder mod 25, its y is 22 minus a
                                    // random remainder mod 9, and y is mirrored when the player is
                                    // past 80.
                                    if ((bi == 0 || bi == 76) && attack >= defense) {
                                        int ty = 22 - whiteNapedCrane.nextRandom() % 9 << 16;
                                        earthworm.applyAction(unit, i, 48 - whiteNapedCrane.nextRandom() % 25 << 16,
                                                earthworm.playerState[1] > 5242880 ? 10485760 - ty : ty, 74);
                                        ++c;
                                    }
                                } else {
                                    ++c;
                                }
                            }
                        }
                    } else {
                        for (int m = 0; m < count; ++m) {
                            int[] cand = earthworm.units[i][base];
                            int bi = cand[25];
                            if ((bi == 0 || bi == 76) && cand[51] < 2) {
                                int tx;
                                int ty;
                                // Units whose entries 33 plus 34 exceed 31 plus 32 get a nearer
                                // target band: x reduced by a remainder mod 12 << 16 and y based
                                // at 18. The others get a remainder mod 25 << 16 and y based at
                                // 27.
                                if (cand[33] + cand[34] > cand[31] + cand[32]) {
                                    tx = 0x300000 - whiteNapedCrane.nextRandom() % 786432;
                                    ty = 18 - whiteNapedCrane.nextRandom() % 9 << 16;
                                } else {
                                    tx = 0x300000 - whiteNapedCrane.nextRandom() % 1638400;
                                    ty = 27 - whiteNapedCrane.nextRandom() % 9 << 16;
                                }
                                earthworm.applyAction(cand, i, tx, earthworm.playerState[1] > 5242880 ? 10485760 - ty : ty, 74);
                            }
                            --base;
                        }
                    }
                    --base;
                }
            }
        }
    }

    /**
     * Computes preview positions for a formation and team without touching any side's state. The
     * lane arithmetic matches computeRanges but reads savedAreas[team] and writes the shared
     * bounds array. Each lane is then sampled at the fixed reference 80 << 16. Slots 1 onward of
     * out receive spread x and lane y, as in layoutUnits but without shrinking or mirroring.
     * out[0] is left unchanged.
     */
    public static void computeBounds(int formation, int team, int[][] out) {
        int[] w = new int[]{0, 0, 0};
        int[] c = new int[]{0, 0, 0};
        int centerX = 0x300000;
        int ey = 0x500000;
        for (int k = 0; k < 3; ++k) {
            int pct = earthworm.sizes[formation][k * 2];
            int offset = earthworm.sizes[formation][k * 2 + 1];
            int lo = earthworm.savedAreas[team][k][0];
            int hi = earthworm.savedAreas[team][k][1];
            if (hi < lo) {
                int t = lo;
                lo = hi;
                hi = t;
            }
            int w2 = hi - lo;
            int offx = w2 / 2;
            int scaled = w2 * pct / 100;
            int sx = lo + offx - scaled / 2;
            if (sx < 0) {
                sx = 0;
            }
            if (sx > 160) {
                sx = 160;
            }
            int ex = sx + scaled;
            if (ex < 0) {
                ex = 0;
            }
            if (ex > 160) {
                ex = 160;
            }
            int fx = sx + offset;
            int gx = ex + offset;
            if (fx < 0) {
                fx = 0;
            }
            if (fx > 160) {
                fx = 160;
            }
            if (gx < 0) {
                gx = 0;
            }
            if (gx > 160) {
                gx = 160;
            }
            earthworm.bounds[k][0] = fx;
            earthworm.bounds[k][1] = gx;
        }
        for (int k = 0; k < 3; ++k) {
            w[k] = earthworm.bounds[k][1] - earthworm.bounds[k][0];
            if (w[k] < 0) {
                w[k] = -w[k];
            }
            int scale = (w[k] << 8) / 160;
            // With ey at 80 << 16 this lands at the lane middle: a 65..95 lane gives 65 + 15 = 80.
            c[k] = earthworm.bounds[k][0] + ((ey >> 8) * scale >> 16);
        }
        int idx = 1;
        int groups = zoneCounts[team][0];
        for (int k = 1; k < groups + 1; ++k) {
            int gs = zoneCounts[team][k];
            for (int i2 = 0; i2 < gs; ++i2) {
                int px = i2 * (96 / gs) + 96 / (gs << 1);
                out[idx][0] = px << 16;
                // Groups 1 to 3 take lanes 0 to 2 and group 4 takes lane 2 plus 10, clamped to
                // 0..159 as in layoutUnits.
                int py = k == 4 ? c[2] + 10 : c[k - 1];
                if (py < 0) {
                    py = 0;
                }
                if (py > 159) {
                    py = 159;
                }
                out[idx][1] = py << 16;
                ++idx;
            }
        }
    }
}

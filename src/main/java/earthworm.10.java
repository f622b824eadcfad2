/*
 * Turns direction codes into unit headings, picks which unit is active, ranks same-side and
 * opposite-side candidates, and chooses numbered move and attack codes. All state is static and
 * shared: units holds per-side unit arrays, activeFrame is the chosen unit, and cooldown with
 * lastAngle throttles both steering and candidate search. pickTarget asks canSelectTarget first
 * and then may replace activeFrame. findNearUnits and findOppNearUnits rank candidates against the
 * angle steerUnit stores in playerState[19]. Angles run 0..255 per turn, and positions are shifted
 * right by 16 before use as whole coordinates.
 */
import javax.microedition.lcdui.Canvas;

public class earthworm extends Canvas
  implements Runnable
{

    /**
     * Indexed [side][slot][attribute], with side 0 or 1. Slots 1..10 are scanned as candidates,
     * and slot 0 is read as the opposing unit in the choose methods. Attributes 0 and 1 are
     * positions, 16 and 29 are angles on the 256-step scale, 30 is a distance and 25 a state code.
     */
    private static int[][][] units;
    private static int aggression;
    private static int[] targetX;
    private static int[] targetY2;
    /**
     * Indexed by side. Entry 0 decides which side pickTarget searches and whether canAttack needs
     * a key bit. Entry 6 picks which fixed y is used for the aim point and the crossing line.
     */
    public static int[][] counters;
    /**
     * Slots 3 and 4 give the vector for the reference angle in target selection, and 19 holds the
     * last steered angle. Slot 10 carries flag bits tested with 0x20 and 0x80, and slot 18 halved
     * indexes the unit followed in state 13.
     */
    private static int[] playerState;
    private static int ballThrowStage;
    private static int currentSide;
    /**
     * Maps a direction code to one of eight sectors 0..7; steerUnit uses dirTableAlt instead when
     * control scheme and mirroring disagree.
     */
    private static int[] dirTableNormal;
    private static int[] dirTableAlt;
    /**
     * Blocks a repeat of the same direction code in steerUnit while above zero; each accepted turn
     * sets it to 3.
     */
    private static int cooldown2;
    private static int lastDir;
    public static int controlScheme;
    private static int[] sinTable;
    /**
     * Points into units; null means nothing chosen yet, and canSelectTarget then accepts at once.
     */
    private static int[] activeFrame;
    /**
     * Best near and far same-side candidates from findNearUnits; keepNear and keepFar make them
     * keep their previous object.
     */
    private static int[] cachedPathA;
    private static int[] cachedPathB;
    private static int[] grabbedSegment;
    private static int[] oppNearCandidate;
    private static int[] oppFarCandidate;
    private static int[] ballPoints;
    /**
     * Shared: steerUnit sets it to 3 or 5, and findNearUnits sets it to 5 after a candidate
     * change. While it is positive, findNearUnits skips searching unless the aim moved 32 or more
     * from lastAngle.
     */
    private static int cooldown;
    private static int lastAngle;
    private static boolean fireRequestedA;
    private static boolean altKeyDown;
    private static boolean inBounds;
    private static boolean retargetNeeded;
    /**
     * With inBounds, modes 0 and 1 make both candidate searches aim at a fixed point instead of
     * the steered angle.
     */
    private static int aimMode;
    /**
     * keepFar and keepNear freeze their candidates in both searches, skipping both the reset to
     * null and the scoring.
     */
    private static boolean keepFar;
    private static boolean keepNear;
    private static int cursorX;
    private static int cursorY;
    public static int keyState;
    public static boolean mirrored;
    private static int[][] layoutRects = {{46, 10, 37, 2}, {10, 10, 37, 1}, {82, 10, 37, 1}, {1, 178, 100, 0}, {27, 189, 3, 6},
            {30, 189, 66, 7}, {96, 189, 1, 8}, {29, 190, 33, 3}, {63, 190, 33, 4}, {29, 190, 69, 5}};
    private static byte[] resourceBytes;
    private static int[] sequence = {3, 2, 6, 4};
    private static byte[] bufferBytes;
    private static int frameCounter;

    /**
     * Turns a direction code into a new heading for unit. A zero code does nothing, and the same
     * code again is ignored while cooldown2 is positive. A step of two sectors turns only one
     * sector per accepted call, so swinging round takes several inputs.
     */
    private static void steerUnit(int[] unit, int dir)
    {
        if (dir == 0) {
            return;
        }
        if (cooldown2 > 0 && lastDir == dir) {
            return;
        }
        int selDirTable;
        // The normal table applies when scheme 2 or 4 and mirrored are both true, or both false;
        // any mismatch uses the alternate table.
        if (((controlScheme == 2) || (controlScheme == 4)) && (mirrored) || ((controlScheme != 2) && (controlScheme != 4) && (!mirrored)))
            selDirTable = dirTableNormal[dir]; else {
            selDirTable = dirTableAlt[dir];
        }
        // unit[16] runs 0..255, so shifting by 5 gives eight sectors of 32; for example 200 gives
        // 6.
        int segDir = unit[16] >> 5; // current unit direction 0-7

        int turnStep = selDirTable - segDir;
        // These pairs count as sharp turns even though their plain difference is not 2, and each
        // forces a one-sector turn upward. Example: table 1 with current 7 gives -6, forced to 2,
        // so newDir is 8 and masks to 0.
        if (((selDirTable == 1) && (segDir == 7)) || ((selDirTable == 0)
            && (segDir == 6)) || ((selDirTable == 6) && (segDir == 3)) || (
            (selDirTable == 0) && (segDir == 5)) || ((selDirTable == 2)
            && (segDir == 7)) || ((selDirTable == 4) && (segDir == 1))) {
            turnStep = 2;
        }
        // Mirror of the pairs above, forcing a one-sector turn downward. For example, table 7 with
        // current 1 gives 6, forced to -2, so newDir is 0.
        if (((selDirTable == 7) && (segDir == 1)) || ((selDirTable == 6)
            && (segDir == 0)) || ((selDirTable == 0) && (segDir == 3)) || (
            (selDirTable == 2) && (segDir == 5)) || ((selDirTable == 4)
            && (segDir == 7)) || ((selDirTable == 6) && (segDir == 1))) {
            turnStep = -2;
        }
        int absStep = turnStep;
        if (absStep < 0) absStep = -absStep;
        int newDir;
        // A step of exactly 2, natural or forced, moves one sector from the current heading with
        // the shorter cooldown 3. Every other difference jumps straight to the table direction
        // with cooldown 5.
        if (absStep == 2) {
            if (turnStep > 0)
                newDir = segDir + 1;
            else {
                newDir = segDir - 1;
            }
            selDirTable = newDir & 7; // snap to 8-direction
            cooldown = 3;
        } else {
            cooldown = 5;
        }

        cooldown2 = 3;
        lastDir = dir;
        int angle = selDirTable << 5; // 0..255
        int i;
        // How the heading is applied depends on the state in unit[25]. Any state but 9, 13 or 12
        // leaves the unit unchanged apart from the cooldowns and lastDir set above.
        if (unit[25] == 9)
        {
            // Folded gap between the previous steered angle and the new one. Above 110 of a
            // possible 128 means a near reversal, which calls applyAction with code 32 before the
            // new angle is stored.
            int diff = playerState[19] - angle;
            if (diff < 0) diff = -diff;
            if (diff > 128) diff = 256 - diff;
            if ((diff > 110) && (unit[25] != 32))
                applyAction(unit, currentSide, 0, 0, 32);
            playerState[19] = angle;
        }
        else if (unit[25] == 13)
        {
            // In state 13 the followed unit is picked on the current side by playerState[18]
            // halved.
            int[] target = units[currentSide][(playerState[18] >> 1)];
            int diff = unit[29] - angle;
            int newDiff = 1;
            if (diff > 0) newDiff = 1; else
                newDiff = -1;
            // newDiff holds the turn sign, and it flips when the raw difference wraps past half a
            // turn. For example, 10 - 240 = -230 first gives -1, then 1.
            if ((diff < -128) || (diff > 128)) newDiff = newDiff * -1;
            if (diff < 0) diff = -diff;
            if (diff > 128) diff = 255 - diff;
            // Within 16 steps of unit[29] and with unit[30] under 7, the heading stays on unit[29]
            // or bends toward the followed unit; otherwise it takes the new angle directly.
            if ((diff < 16) && (unit[30] < 7)) {
                if (((playerState[10] & 0x80) != 0) && (target[25] == 9)
                    && (target[30] < unit[30]))
                {
                    int diff2 = unit[29] - target[17];
                    newDiff = 1;
                    if (diff2 > 0) newDiff = 1; else
                        newDiff = -1;
                    if ((diff2 < -128) || (diff2 > 128)) {
                        newDiff = newDiff * -1;
                    }
                    if (diff2 < 0) diff2 = -diff2;
                    if (diff2 > 128) diff2 = 255 - diff2;
                    if (newDiff == -1) {
                        // Aims beside the followed unit, at its angle target[17] offset by 16
                        // steps. The table read 64 steps later, a quarter turn, supplies the y
                        // term; subtraction runs before the shift by 8.
                        i = whiteNapedCrane.atanLookup(
                            target[0] + (sinTable[((target[17] + 16) & 0xFF)] << 1) - unit[0] >> 8, target[1] + (sinTable[((target[17] + 16 + 64) & 0xFF)] << 1) - unit[1] >> 8);
                    }
                    else {
                        i = whiteNapedCrane.atanLookup(
                            target[0] + (sinTable[((target[17] - 16) & 0xFF)] << 1) - unit[0] >> 8, target[1] + (sinTable[((target[17] - 16 + 64) & 0xFF)] << 1) - unit[1] >> 8);
                    }
                }
                else
                {
                    i = unit[29];
                }
            }
            else {
                i = angle;
            }
            unit[16] = i;
        }
        else if (unit[25] == 12)
        {
            unit[16] = angle;
        }
    }

    /**
     * Decides whether pickTarget may replace activeFrame. It refuses while the current unit on the
     * side chosen by counters[0][0] has a nonzero state. Unless retargetNeeded, it also refuses
     * while the current unit is still close and in front: under 25 within a quarter turn, or
     * inside the 50 or 30 radius set by grabbedSegment.
     */
    private static boolean canSelectTarget()
    {
        int i = 0;
        // i starts as the side index, 1 when counters[0][0] is 0 and 0 otherwise; it is later
        // reused for an angle.
        if (counters[0][0] == 0) i = 1;
        if (activeFrame == null) return true;
        if (currentSide == i)
        {
            int j = activeFrame[25];
            if (j != 0) return false;
        }
        int nearDist;
        int angle;
        int dist3;
        if ((!retargetNeeded) && ((activeFrame[27] <= 0) || (activeFrame[25] == 32)))
        {
            i = whiteNapedCrane.atanLookup(playerState[3], playerState[4]);

            nearDist = activeFrame[30];
            // + binds tighter than &, so this is (128 + activeFrame[29]) & 0xFF, the opposite
            // facing; for example 200 becomes 72.
            angle = 128 + activeFrame[29] & 0xFF;
            dist3 = angle - i;
            if (dist3 < 0) dist3 = -dist3;
            if (dist3 > 128) dist3 = 256 - dist3;
            if ((nearDist < 25) && (dist3 < 64)) return false;
            if (grabbedSegment != null)
            {
                angle = activeFrame[29] & 0xFF;
                // A grabbedSegment[20] of 128 matches angles outside 64..192, and 0 matches angles
                // inside it. A match widens the keep radius to 50, otherwise it is 30.
                if (((grabbedSegment[20] == 128) && ((angle > 192) || (angle < 64))) || ((grabbedSegment[20] == 0) && (angle <= 192) && (angle >= 64)))
                {
                    if (nearDist < 50) return false;
                }
                else if (nearDist < 30) return false;
            }
        }
        return true;
    }

    /**
     * Scans slots 1..10 of the side chosen by counters[0][0] and replaces activeFrame by priority:
     * near, grab, far, then any. The do-while(false) lets break skip the assignment yet still
     * clear retargetNeeded. An early return when canSelectTarget refuses leaves retargetNeeded
     * set.
     */
    private static void pickTarget()
    {
        do
        {
            if (!canSelectTarget()) return;
            // Each pair is {best distance, slot}; 1000 and -1 mean nothing found, and the later
            // checks need a slot above 0.
            int[] bestNear = { 1000, -1 };
            int[] bestFar = { 1000, -1 };
            int[] bestGrab = { 1000, -1 };
            int[] bestAny = { 1000, -1 };
            int i = whiteNapedCrane.atanLookup(playerState[3], playerState[4]);
            int side = 0;
            if (counters[0][0] == 0) side = 1;
            for (int k = 1; k < 11; k++)
            {
                int[] unit2 = units[side][k];
                // Eligible units have unit[27] at or below zero or are in state 74, and are not in
                // states 38 or 37.
                if (
                    ((unit2[27] <= 0) || (unit2[25] == 74)) &&
                        (unit2[25] != 38) &&
                        (unit2[25] != 37))
                {
                    // While retargeting, the slot stored in activeFrame[13] is skipped so a
                    // different unit wins.
                    if ((!retargetNeeded) || (activeFrame == null) || (k != activeFrame[13]))
                    {
                        int dist;
                        int angle2;
                        if ((playerState[10] & 0x20) == 0) {
                            dist = unit2[30];
                            angle2 = 128 + unit2[29] & 0xFF;
                        } else {
                            // Subtraction runs before >> 16, so the fixed-point gap to the point
                            // targetX[3], targetY2[3] comes back as whole units.
                            int dx = (targetX[3] << 16) - unit2[0] >> 16;
                            int dy = (targetY2[3] << 16) - unit2[1] >> 16;
                            dist = whiteNapedCrane.sqrt(dx * dx + dy * dy);
                            angle2 = whiteNapedCrane.atanLookup(dx, dy);
                        }
                        int angleDiff = angle2 - i;
                        if (angleDiff < 0) angleDiff = -angleDiff;
                        if (angleDiff > 128) angleDiff = 256 - angleDiff;

                        // A unit counted as near is not also weighed for grab or far, but every
                        // eligible unit competes for bestAny.
                        if ((dist < bestNear[0]) && (dist < 25) && (angleDiff < 64))
                        {
                            bestNear[0] = dist;
                            bestNear[1] = k;
                        }
                        else if (grabbedSegment != null)
                        {
                            int angle = unit2[29] & 0xFF;
                            if (((grabbedSegment[20] == 128) && ((angle > 192) || (angle < 64))) ||
                                ((grabbedSegment[20] == 0) && (angle <= 192) && (angle >= 64)))
                            {
                                if ((dist < 50) && (dist < bestGrab[0]))
                                {
                                    bestGrab[0] = dist;
                                    bestGrab[1] = k;
                                }
                            }
                            else if ((dist < 30) && (dist < bestFar[0]))
                            {
                                bestFar[0] = dist;
                                bestFar[1] = k;
                            }
                        }
                        if (dist < bestAny[0])
                        {
                            bestAny[0] = dist;
                            bestAny[1] = k;
                        }
                    }
                }
            }
            // Nothing is committed unless counters[side][0] is exactly 1; retargetNeeded is still
            // cleared.
            if (counters[side][0] != 1) break;
            if (bestNear[1] > 0)
                activeFrame = units[side][bestNear[1]];
            else if (bestGrab[1] > 0)
                activeFrame = units[side][bestGrab[1]];
            else if (bestFar[1] > 0)
                activeFrame = units[side][bestFar[1]];
            else if (bestAny[1] > 0) {
                activeFrame = units[side][bestAny[1]];
            }
        }
        while (false);
        retargetNeeded = false;
    }

    /**
     * Folded gap between two 0..255 angles. For example, 10 and 250 give 240, folded to 255 - 240
     * = 15.
     */
    private static int angleDiff(int angle1, int angle2) {
        int i = angle1 - angle2;
        if (i < 0) i = -i;
        if (i > 128) i = 255 - i;
        return i;
    }

    /**
     * Finds same-side candidates around r. The near pick has the lowest cost 640*dist + 426*gap
     * within a quarter turn; the far pick must be within 10 steps and under the far threshold.
     * Example: dist 20 and gap 10 cost 12800 + 4260 = 17060.
     */
    private static void findNearUnits(int[] r) {
        if ((cooldown > 0) && (angleDiff(lastAngle, playerState[19]) < 32)) return;

        // The previous picks are kept so that a change can restart the cooldown at the end.
        int[] saveNear = cachedPathA;
        int[] saveFar = cachedPathB;

        int bestFarScore = 1073741824;
        int bestNearScore = 1073741824;
        int localNearThresh;
        int localFarThresh;
        // keyState bit 0x100 sets near under 55 and far under 65, instead of 45 and 90.
        if ((keyState & 0x100) != 0) {
            localNearThresh = 55;
            localFarThresh = 65;
        } else {
            localNearThresh = 45;
            localFarThresh = 90;
        }
        if (!keepNear) cachedPathA = null;
        if (!keepFar) cachedPathB = null;
        for (int idx = 1; idx < 11; idx++)
        {
            int[] unit = units[currentSide][idx];
            // Skips r itself by slot r[13], any unit with unit[51] of 2 or more, and any unit with
            // flag 0x1000000 in unit[10].
            if ((r[13] != idx) && (unit[51] < 2) && ((unit[10] & 0x1000000) == 0))
            {
                int angle = playerState[19];
                // Aims at the angle from r to a fixed point whose y depends on counters[side][6];
                // otherwise it uses playerState[19].
                if ((inBounds) && ((aimMode == 0) || (aimMode == 1)))
                {
                    int bx = 3145728 - r[0];
                    int by;
                    if (((currentSide == 0) && (counters[0][6] == 1)) || ((currentSide == 1) && (counters[1][6] == 1)))
                        by = 983040 - r[1];
                    else by = 9502720 - r[1];
                    angle = whiteNapedCrane.atanLookup(bx, by);
                }
                // Measured against the opposite of the candidate's facing, with the same
                // precedence as in canSelectTarget.
                int aDiff = angleDiff(128 + unit[29] & 0xFF, angle);
                int dist = unit[30];
                if (dist < localNearThresh) {
                    if (!keepNear) {
                        int cost = 640 * dist + 426 * aDiff;
                        if ((aDiff < 64) && (cost < bestNearScore)) {
                            bestNearScore = cost;
                            cachedPathA = unit;
                        }
                    }
                } else if (!keepFar) {
                    int copy = 640 * dist + 426 * aDiff;
                    if (
                        (aDiff < 10) && (dist < localFarThresh)) {
                        bestFarScore = copy;
                        cachedPathB = unit;
                    }
                }
            }
        }
        // If either pick changed, the throttle restarts, so later calls keep these picks while
        // cooldown is positive unless the aim turns 32 or more.
        if ((saveNear != cachedPathA) || (saveFar != cachedPathB)) {
            cooldown = 5;
            lastAngle = playerState[19];
        }
    }

    /**
     * Runs the same search over slots 1..10 of the other side, filling oppNearCandidate and
     * oppFarCandidate. It has no throttle and skips no slot for r, and it excludes only unit[51]
     * equal to 2. The default aim is r[17], and the angle weight is 226, so distance counts for
     * more.
     */
    private static void findOppNearUnits(int[] r)
    {
        int i = 256;
        int bestFar = 1073741824;
        int bestNear = 1073741824;
        int nearThresh;
        int farThresh;
        if ((keyState & 0x100) != 0) {
            nearThresh = 55;
            farThresh = 65;
        } else {
            nearThresh = 45;
            farThresh = 90;
        }
        if (!keepNear) oppNearCandidate = null;
        if (!keepFar) oppFarCandidate = null;
        for (int idx = 1; idx < 11; idx++)
        {
            int[] unit = units[(currentSide ^ 1)][idx];
            if ((unit[51] != 2) && ((unit[10] & 0x1000000) == 0))
            {
                int diff = r[17];
                if ((inBounds) && ((aimMode == 0) || (aimMode == 1)))
                {
                    int bx = 3145728 - r[0];
                    int by;
                    if (((currentSide == 0) && (counters[0][6] == 1)) || ((currentSide == 1) && (counters[1][6] == 1)))
                        by = 983040 - r[1];
                    else by = 9502720 - r[1];
                    diff = whiteNapedCrane.atanLookup(bx, by);
                }
                int facing = 128 + unit[29] & 0xFF;
                diff = facing - diff;
                int dist = unit[30];
                if (diff < 0)
                    diff = -diff;
                if (diff > 128) {
                    diff = 255 - diff;
                }
                if (dist < nearThresh)
                {
                    if (!keepNear)
                    {
                        int cost = 640 * dist + 226 * diff;
                        if ((diff < 64) && (cost < bestNear))
                        {
                            bestNear = cost;
                            oppNearCandidate = unit;
                        }
                    }
                }
                else if (!keepFar)
                {
                    int cost = 640 * dist + 226 * diff;
                    if ((diff < 10) && (dist < farThresh))
                    {
                        bestFar = cost;
                        oppFarCandidate = unit;
                    }
                }
            }
        }
    }

    /**
     * A side whose counters entry 0 is 0 attacks on either fire flag alone; the other side also
     * needs a keyState bit in 0x82100.
     */
    private static boolean canAttack()
    {
        if (counters[currentSide][0] == 0)
        {
            if ((fireRequestedA) || (altKeyDown))
            {
                return true;
            }
        }
        else if (((keyState & 0x82100) != 0) && ((fireRequestedA) || (altKeyDown)))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns a move code from where the line from playerState's position to ballPoints meets a
     * horizontal line across x 0..96 at y 160 or 0, chosen by counters[side][6]. Inside the tested
     * window, the code depends on the x gap to the opposing slot-0 unit, aby and ballThrowStage;
     * outside it the result is 10.
     */
    private static int chooseMoveMode(int[] r, int side, int p1, int p2)
    {
        int[][] lines = new int[4][2];
        int[] isect = new int[2];
        int bx = ballPoints[0] - (((cursorX - 50 << 8) * earthworm.aggression) >> 2);
        int by = (ballPoints[0] >> 8) + (((cursorY - 50) * earthworm.aggression) >> 2);
        int abx = ballPoints[0];
        int aby = ballPoints[2] >> 8;
        int[] enemy = units[(side ^ 0x1)][0];
        lines[0][0] = (playerState[0] >> 16);
        lines[0][1] = (playerState[1] >> 16);

        lines[1][0] = (abx >> 16);
        lines[1][1] = (ballPoints[1] >> 16);

        lines[2][0] = 0;
        lines[2][1] = (counters[side][6] == 0 ? 160 : 0);

        lines[3][0] = 96;
        lines[3][1] = lines[2][1];

        whiteNapedCrane.intersectLines(lines, isect);
        int crossesGoal;
        // isect[0] is in whole units, so it is shifted left 16 before being compared with the
        // fixed-point bounds, both exclusive.
        if (((isect[0] << 16 > 2719744) &&
            (isect[0] << 16 < 3571712)))
            crossesGoal = 1;
        else
            crossesGoal = 0;

        int abx2 = abx - enemy[0];
        if (abx2 < 0) abx2 = -abx2;

        int aby2 = ballPoints[1] - enemy[1];
        if (aby2 < 0) aby2 = -aby2;
        if (crossesGoal != 0)
        {
            // A gap under 196608 is 3 whole units. Low aby gives 6 when ballThrowStage is at most
            // 25 and 4 when at most 50; otherwise a stage above 50 gives 2, and the rest give 5.
            if (abx2 < 196608)
            {
                if (((aby << 8 < 409600) &&
                    (ballThrowStage <= 50)))
                {
                    if (((aby << 8 < 313344) &&
                        (ballThrowStage <= 25)))
                        return 6;
                    if (aby << 8 >= 409600)
                        return 10;
                    return 4;
                }
                if (ballThrowStage > 50) {
                    return 2;
                }
                return 5;
            }
            // Masking with 0xFF keeps the operand non-negative, so % 4 gives 0..3. Code 7 has two
            // cases and wins half the time; 1 and 3 each win a quarter.
            switch ((whiteNapedCrane.nextRandom() & 0xFF) % 4)
            {
                case 0:
                    return 7;
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 3:
                    return 7;
            }
            return 1;
        }

        return 10;
    }

    /**
     * Picks an attack code for r. If the angle from r to a reference point falls in 64..96 or
     * 160..192, a coin flip gives 10 or 4 when ballThrowStage is above 50, else 11 or 6. The
     * point's x is relative to the nearer of two fixed marks and its y depends on r[20]. Otherwise
     * distH against r[31] and r[32] decides first, then distV, enemyDepth and angleToEnemy pick
     * among weighted draws.
     */
    private static int chooseAttackType(int[] r, int side, int distH, int distV)
    {
        int[] enemy = units[(side ^ 0x1)][0];
        int angleToEnemy = whiteNapedCrane.atanLookup(r[0] - enemy[0] >> 16, r[1] - enemy[1] >> 16);
        int ballAngle = 0;
        int offsetX;
        int enemyDepth;
        // Left of the first mark, x is measured from it and is negative; otherwise it is measured
        // from the second mark.
        if (r[0] < 2785280) {
            offsetX = r[0] - 2785280;
        }
        else {
            offsetX = r[0] - 3506176;
        }
        if (r[20] == 0)
        {
            ballAngle = whiteNapedCrane.atanLookup(offsetX >> 16, r[1] - 10485760 >> 16);
            // Here enemyDepth is the opposing unit's whole-unit distance from the same y used for
            // ballAngle; in the other branch it is that unit's y itself.
            enemyDepth = 10485760 - enemy[1] >> 16;
            if (
                ((ballAngle > 160) && (ballAngle < 192)) || ((ballAngle > 64) && (ballAngle < 96)))
            {
                if (ballThrowStage > 50)
                {
                    switch ((whiteNapedCrane.nextRandom() & 0x7F) % 2)
                    {
                        case 0:
                            return 10;
                        case 1:
                            return 4;
                    }
                }
                else
                {
                    switch ((whiteNapedCrane.nextRandom() & 0xFF) % 2)
                    {
                        case 0:
                            return 11;
                        case 1:
                            return 6;
                    }
                }
            }
        }
        else
        {
            ballAngle = whiteNapedCrane.atanLookup(offsetX >> 16, r[1] >> 16);
            enemyDepth = enemy[1] >> 16;
            if (((ballAngle > 160) && (ballAngle < 192)) || ((ballAngle > 64) &&
                (ballAngle < 96)))
            {
                if (ballThrowStage > 50)
                {
                    switch ((whiteNapedCrane.nextRandom() & 0x7F) % 2)
                    {
                        case 0:
                            return 10;
                        case 1:
                            return 4;
                    }
                }
                else
                {
                    switch ((whiteNapedCrane.nextRandom() & 0xFF) % 2)
                    {
                        case 0:
                            return 11;
                        case 1:
                            return 6;
                    }
                }
            }
        }
        int deltaH = distH;
        if (deltaH < 0) deltaH = -deltaH;

        // Example: r[31] of 80 gives a threshold of 25 + 10 = 35. A distH of -40 folds to 40,
        // which is above it and under 60, so the result is 10.
        if (deltaH > 25 + (r[31] >> 3))
        {
            if (deltaH < 60) {
                return 10;
            }
            return 12;
        }
        if (deltaH > 25 + (r[32] >> 3))
            return 11;
        if (distV < 50)
        {
            // With distV under 50 and enemyDepth under 10, the result is 1, 8 or 3 with equal
            // odds.
            if (enemyDepth < 10)
            {
                switch ((whiteNapedCrane.nextRandom() & 0xFF) % 3)
                {
                    case 0:
                        return 1;
                    case 1:
                        return 8;
                    case 2:
                        return 3;
                }
            }
            else if (r[20] == 0)
            {
                // The window 104..152 sits around 128; inside it, 6 and 8 each take two of six
                // cases, and outside it, 8 takes two of three.
                if (
                    (angleToEnemy > 104) && (angleToEnemy < 152))
                {
                    switch ((whiteNapedCrane.nextRandom() & 0xFF) % 6)
                    {
                        case 0:
                            return 6;
                        case 1:
                            return 6;
                        case 2:
                            return 4;
                        case 3:
                            return 1;
                        case 4:
                            return 8;
                        case 5:
                            return 8;
                    }
                }
                else
                {
                    switch ((whiteNapedCrane.nextRandom() & 0xFF) % 3)
                    {
                        case 0:
                            return 1;
                        case 1:
                            return 8;
                        case 2:
                            return 8;
                    }
                }
            }
            else
            {
                // For the other r[20] value the window wraps around 0: above 232 or below 24.
                if (((angleToEnemy > 232) && (angleToEnemy <= 256)) || ((angleToEnemy < 24) && (angleToEnemy >= 0)))
                {
                    switch ((whiteNapedCrane.nextRandom() & 0xFF) % 6)
                    {
                        case 0:
                            return 6;
                        case 1:
                            return 6;
                        case 2:
                            return 4;
                        case 3:
                            return 1;
                        case 4:
                            return 8;
                        case 5:
                            return 8;
                    }
                }
                switch ((whiteNapedCrane.nextRandom() & 0xFF) % 3)
                {
                    case 0:
                        return 1;
                    case 1:
                        return 8;
                    case 2:
                        return 8;
                }
            }
        }
        else if (enemyDepth < 10)
        {
            // Farther away, with enemyDepth under 10, five-way draws give 7 two cases; the angle
            // window only swaps 2 for 3.
            if (r[20] == 0)
            {
                if (((angleToEnemy > 104) && (angleToEnemy < 152)))
                {
                    switch ((whiteNapedCrane.nextRandom() & 0xFF) % 5)
                    {
                        case 0:
                            return 2;
                        case 1:
                            return 4;
                        case 2:
                            return 7;
                        case 3:
                            return 7;
                        case 4:
                            return 11;
                    }
                }
                else
                {
                    switch ((whiteNapedCrane.nextRandom() & 0xFF) % 5)
                    {
                        case 0:
                            return 3;
                        case 1:
                            return 4;
                        case 2:
                            return 7;
                        case 3:
                            return 7;
                        case 4:
                            return 11;
                    }
                }
            }
            else if (
                ((angleToEnemy > 232) && (angleToEnemy <= 256)) || ((angleToEnemy < 24) && (angleToEnemy >= 0)))
            {
                switch ((whiteNapedCrane.nextRandom() & 0xFF) % 5)
                {
                    case 0:
                        return 2;
                    case 1:
                        return 4;
                    case 2:
                        return 7;
                    case 3:
                        return 7;
                    case 4:
                        return 11;
                }
            }
            else
            {
                switch ((whiteNapedCrane.nextRandom() & 0xFF) % 5)
                {
                    case 0:
                        return 3;
                    case 1:
                        return 4;
                    case 2:
                        return 7;
                    case 3:
                        return 7;
                    case 4:
                        return 11;
                }
            }
        }
        else {
            // Otherwise each of the six codes has an equal chance.
            switch ((whiteNapedCrane.nextRandom() & 0xFF) % 6)
            {
                case 0:
                    return 1;
                case 1:
                    return 4;
                case 2:
                    return 6;
                case 3:
                    return 7;
                case 4:
                    return 10;
                case 5:
                    return 11;
            }
        }
        return 3;
    }
}

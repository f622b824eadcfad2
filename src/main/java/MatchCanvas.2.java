/*
 * Runs one match between two sides on a canvas, with every piece of state held in static fields
 * that all methods share. heroState tracks one moving object in 16.16 fixed point: indices 0 to 2
 * are its position, 3 to 5 its velocity, and 6 to 8 a saved copy of the position. loadTeam and
 * startMatch fill unitStats and the per-player arrays in animFrames2, and setState drives a state
 * machine whose states 5 and 9 rebuild the field when needsReset is set. During play, updateUnit
 * and startAction pass control between players. finishTurn, switchSides, chooseMove and attackUnit
 * then settle each outcome by updating matchStats, activeSide, timer and animFlags and sending the
 * same runCommand to both sides.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Because all fields are static, only one match can exist at a time, and methods pass results
 * through these fields instead of return values.
 */
final public class MatchCanvas extends Canvas implements Runnable {
    public static int keyState;
    private static int lastKey = -1;
    private static int cooldown;
    public static int phase2;
    private static int keyState2;
    private static int turnCounter;
    private static int charCount;
    private static int timer;
    private static int attackTimer;
    private static int[] cursor = { 10, 10 };
    /**
     * Holds one outcome per slot, where -1 means not yet recorded; finishTurn writes 0 or 1 into a
     * slot only while it is still -1.
     */
    private static byte[] digits = new byte[10];
    private static boolean hardMode;
    private static byte lastSide;
    private static int attackTimer2;
    /**
     * Holds at least 19 entries, since setState clears indices 0 to 18; positions are compared
     * after >> 16, so 48 << 16 is x = 48.
     */
    private static int[] heroState;
    private static int animFlags;
    private static int activeSide;
    private static int moveTicks;
    private static int activeMask;
    private static int frameStep;
    private static int lastTime;
    private static int bestDistance;
    private static int attackPhase;
    private static boolean aiTurnDone;
    private static int carryOver;
    private static int elapsedTicks;
    private static int activeUnit;
    public static int state;
    public static boolean needsReset;
    private static boolean enemyRetreat;
    public static int lives;
    public static int loadNextState;
    public static boolean paused = false;
    private static boolean bombFlag;
    private static int countA;
    private static int countB;
    private static int difficultyFlag;
    public static int awayEnergy;
    public static int difficulty;
    private static int clockBase;
    private static boolean hasPowerup;
    private static boolean hasShield;
    private static int bombs;
    private static int currentPlayer;
    public static byte[] level;
    public static boolean autoPlay;
    private static byte[] rgbI;
    private static int randomSeed;
    private static int columnOffset;
    private static byte[] distanceTable;
    private static byte[] teamColors;
    /**
     * Indexed by side 0 and 1, plus entry 2 used by setupSpecialUnit; [6] is XORed with a goal end
     * to pick a side, and [8] counts what switchSides awards.
     */
    public static int[][] unitStats;
    /**
     * animFrames2[side][n] is the array for player n of a side; loadTeam fills indices 32 to 36.
     */
    public static int[][][] animFrames2;
    private static byte[][] moveHistory;
    private static int[][] cellIndex;
    private static int[] lastSprite;
    private static byte[] blockedTiles;
    private static int[] heights;
    private static byte[] angleCounts;
    private static boolean hasCover;
    private static int cameraX;
    private static int cameraY;
    private static int[][] collisionMap;
    private static int armor;
    private static int lastPieceRow;
    private static boolean animating;
    private static int delayA;
    private static int delayC;
    private static int delayD;
    private static int delayF;
    public static boolean fastMode;
    private static int bestIndex;
    private static int[] sinTable;
    private static byte[] scratchBytes;
    private static byte[] directionMap = { 0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0 };

    private static void updateUnit(int[] unit, int side, int power, int frame)
    {
        int autoPower;
        // a negative power means the power is derived from the distance
        if ((autoPower = (power < 0) ? 1 : 0) == 0)
	    power = power * 3 >> 1;
        awayEnergy = 5;
        hasCover = false;
        enemyRetreat = false;
        bombFlag = false;
        if (activeSide == 1)
	    attackTimer2 = -1;
        int[] target;
        int height = ((target
		       = animFrames2[side][frame])[18]) * 2;
        height <<= 16;
        // The fixed-point differences are shifted down to whole units before squaring, which keeps
        // distanceSq small.
        int dx = target[0] - heroState[0] >> 16;
        int dy = target[1] + height - heroState[1] >> 16;
        int angle = atan2Lookup(dx, dy);
        int distanceSq = dx * dx + dy * dy;
        int speed = 0;
        // Targets within 20 units (400 = 20 squared) keep speed 0 unless power is automatic.
        if (distanceSq > 400 || autoPower != 0) {
	    // The clamp keeps the index distanceSq >> 3 at 2047 or less.
	    if (distanceSq > 16383)
	        distanceSq = 16383;
	    int distance = (distanceTable[distanceSq >> 3] & 0xff);
	    if (autoPower != 0) {
	        // distance << 6 >> 4 is distance * 4, clamped to 4..150; for example, distance 30
	        // gives power 120.
	        power = distance << 6 >> 4;
	        if (power < 4)
		    power = 4;
	        if (power > 150)
		    power = 150;
	    }
	    speed = (distance << 14) / power;
	    if (autoPower != 0) {
	        // The doubled power affects only startMove, because speed has already been divided by
	        // the undoubled value.
	        speed += 768;
	        power <<= 1;
	    }
	    // Multiplies by 24. Trace for distance 30 on auto: 30 << 14 / 120 = 4096, plus 768 is
	    // 4864, times 24 is 116736, and startMove receives power 240.
	    speed = speed * 12288 >> 9;
        }
        startMove(unit, angle, power);
        // Set after startMove returns, so this computed speed is what heroState[5] holds
        // afterwards.
        heroState[5] = speed;
        applyAction(target, unitStats[side], 0, 0, 9);
        if (autoPower != 0) {
	    target[21] = 72;
	    target[22] = 72;
        }
        // heroState[12] = 1 marks a move in flight; startAction clears it when a player takes
        // control.
        heroState[12] = 1;
    }

    public static void loadTeam(byte[] data, int team, byte[] order, int side, boolean balance) {
        // Skips a 24-byte header, then 360 bytes per team, so team 2 starts at 744.
        int offset = 24 + team * 360;
        unitStats[side][1] = data[offset + 16] & 0xff;
        unitStats[side][2] = data[offset + 17] & 0xff;
        teamColors[side * 4 + 0] = (byte) (data[offset + 18] & 0xff);
        teamColors[side * 4 + 1] = (byte) (data[offset + 19] & 0xff);
        teamColors[side * 4 + 2] = (byte) (data[offset + 20] & 0xff);
        teamColors[side * 4 + 3] = (byte) (data[offset + 21] & 0xff);
        int penalty;
        if (side == 0) {
            // Side 0 penalty by skill level: level 0 gives -12, which the shift below turns into a
            // bonus of -48; level 1 gives 0; level 2 gives 12 + 8 = 20.
            penalty = (GameData.skillLevel - 1) * 12;
            if (GameData.skillLevel == 2)
                penalty += 8;
            if (GameData.handicapMode == 2)
                penalty += GameData.handicap;
        } else {
            if (balance) {
                // Adds the gap between the two sides' [8] counts to unitStats[1][2] and clamps the
                // result to 0..10.
                int diff = unitStats[1][8] - unitStats[0][8];
                unitStats[1][2] += diff;
                if (unitStats[1][2] < 0)
                    unitStats[1][2] = 0;
                if (unitStats[1][2] > 10)
                    unitStats[1][2] = 10;
            }
            penalty = 0;
            if (GameData.handicapMode == 2)
                penalty = -GameData.handicap;
        }
        if (side == 0 && GameData.skillLevel == 0)
            penalty <<= 2;
        // Player records start 30 bytes into the team block and are 22 bytes each.
        offset += 30;
        for (int n = 0; n < 11; n++) {
            int[] player = animFrames2[side][n];
            int index;
            // order maps slot n to a source record, and null keeps records in their stored order.
            if (order == null)
                index = n;
            else
                index = order[n];
            int base = offset + index * 22;
            if (side == 0)
                player[32] = GameData.bookings[index];
            player[36] = index;
            // The first 16 bytes of a record are copied as the name into playerNames[11 * side +
            // n].
            System.arraycopy(data, base, GameData.playerNames[11 * side + n], 0, 16);
            int speedBase;
            if (n == 0)
                speedBase = 100;
            else
                speedBase = 128;
            player[33] = 11 * side + n;
            int skill = data[base + 16] >> 4 & 0xf;
            // The low nibble is scaled by 128/10. Nibble 15 gives 192, so strength is 362 with no
            // penalty and is clamped to 254 below.
            int strength = 170 - penalty + ((data[base + 16] & 0xf) << 7) / 10;
            int control = 64 + ((data[base + 18] >> 4 & 0xf) << 7) / 10;
            // Because >> binds looser than + and -, the whole sum is halved. For base 128, penalty
            // 0 and nibble 10: (128 + 32) >> 1 = 80, which becomes 120 for non-zero slots.
            int speed = speedBase - penalty + ((data[base + 17] & 0xf) << 5) / 10 >> 1;
            if (side == 1 && GameData.options[1])
                speed = 1;
            if (n != 0)
                speed = speed * 3 >> 1;
            // Uses speed before the 254 clamp below, so speed 120 stores 32768 / 120 = 273.
            player[35] = 32768 / speed;
            if (strength > 254)
                strength = 254;
            if (skill > 254)
                skill = 254;
            if (control > 254)
                control = 254;
            if (speed > 254)
                speed = 254;
            // four attributes packed one per byte
            player[34] = skill << 24 | strength << 16 | control << 8 | speed;
        }
    }

    /**
     * Resets the per-match counters, including both sides' [8] counts that loadTeam's balance step
     * reads.
     */
    public static void startMatch(int matchType, int firstPlayer) {
        countB = matchType;
        countA = 0;
        difficultyFlag = 0;
        currentPlayer = firstPlayer;
        hardMode = false;
        unitStats[0][8] = 0;
        unitStats[1][8] = 0;
    }
    
    public static Image decodeImage(byte[] buffer, byte[] frames,
				    int length, int frame) {
        // Bytes 4-5 hold the frame size and bytes 0-1 the offset in buffer that receives it, both
        // little-endian.
        int frameSize = ((frames[4] & 0xff) + ((frames[5] & 0xff) << 8));
        // Frame data begins at byte 8, so with size 100, frame 2 is read from offset 208; the
        // image is then decoded from the patched buffer.
        System.arraycopy(frames, 8 + frameSize * frame, buffer,
			 (frames[0] & 0xff) + ((frames[1] & 0xff) << 8),
			 frameSize);
        return Image.createImage(buffer, 0, length);
    }
    
    public static void setupSpecialUnit(int value) {
        unitStats[2][1] = value;
        unitStats[2][6] = 0;
        layoutSlots(unitStats[2], 0, false, true);
    }
    
    public static void setState(int newState) {
	// Clears keyState on every transition, including the nested setState(1) calls below.
	keyState = 0;
        state = newState;
        switch (newState) {
        case 0:
	    timer = (int) System.currentTimeMillis();
	    animFlags = 0;
	    break;
        case 3:
	    if (countB == 3)
	        GameData.showScreen(22, 0);
	    else
	        GameData.showScreen(21, 0);
	    break;
        case 1:
        case 4:
	    paused = false;
	    elapsedTicks = 20;
	    break;
        case 7:
	    int first;
	    if (GameData.playerTeam == GameData.homeTeam)
	        first = 0;
	    else
	        first = 1;
	    // Stored from the player's team point of view: the home team's stat goes first only when
	    // the player is the home team.
	    level[0] = (byte) GameData.matchStats[first];
	    level[1] = (byte) GameData.matchStats[first ^ 1];
	    lives = 2;
	    loadNextState = 7;
	    // Recursing ends in state 1, with paused false and elapsedTicks 20, while loadNextState
	    // keeps the state that was asked for.
	    setState(1);
	    break;
        case 6:
	    loadNextState = 6;
	    lives = 8;
	    // countA toggles between 0 and 1, and difficultyFlag grows on every second call, when
	    // countA was 1.
	    if (countA == 1)
	        difficultyFlag++;
	    countA ^= 1;
	    needsReset = true;
	    setState(1);
	    break;
        case 8:
	    GameData.showScreen(20, 0);
	    // Overrides the 8 just stored in state.
	    state = 2;
	    break;
        case 5:
        case 9:
	    // A full rebuild happens only after needsReset was set, for example by state 6; otherwise
	    // both sides are just updated.
	    if (needsReset) {
	        activeMask = 0;
	        for (int n = 0; n < 19; n++)
		    heroState[n] = 0;
	        // Places heroState at (48, 80), because these values are 48 << 16 and 80 << 16.
	        heroState[0] = 3145728;
	        heroState[1] = 5242880;
	        if (difficultyFlag == 0)
		    clockBase = 0;
	        else
		    clockBase = 90;
	        // The side that starts depends on both the period toggle and the first player set in
	        // startMatch.
	        activeSide = countA ^ currentPlayer;
	        int opponentSide = activeSide ^ 1;
	        initEnemy(unitStats[0], 0, opponentSide);
	        initEnemy(unitStats[1], 1, opponentSide ^ 1);
	        if (fastMode)
		    fastMode = false;
	        runCommand(unitStats[0], 0, true);
	        runCommand(unitStats[1], 0, true);
	        hasPowerup = true;
	        hasShield = true;
	        if (newState == 9) {
		    timer = 0;
		    cooldown = 0;
		    // State 9 starts with every outcome slot unset and turns on hardMode, which the
		    // turn-ending methods check.
		    for (int n = 0; n < 10; n++)
		        digits[n] = (byte) -1;
		    cursor[0] = cursor[1] = 10;
		    hardMode = true;
		    lastKey = -1;
		    animFlags = 2048;
	        } else {
		    phase2 = 1;
		    animFlags = 2;
		    animating = false;
	        }
	        // Large sentinel, so the first real distance that is compared against it will be
	        // smaller.
	        bestDistance = 1073741824;
	        attackTimer = 0;
	        attackTimer2 = -1;
	        cameraX = 1000;
	        cameraY = -1;
	        bestIndex = -1;
	        attackPhase = 0;
	        frameStep = 1;
	        carryOver = 0;
	        for (int n = 0; n < 11; n++) {
		    cellIndex[0][n] = -1;
		    cellIndex[1][n] = -1;
		    heights[n] = -1;
		    lastSprite[n] = -1;
	        }
	        for (int n = 0; n < 8; n++)
		    blockedTiles[n] = (byte) 0;
	        for (int n = 0; n < 32; n++)
		    angleCounts[n] = (byte) 0;
	        for (int n = 0; n < 192 * 2; n++) {
		    moveHistory[0][n] = (byte) 0;
		    moveHistory[1][n] = (byte) 0;
	        }
	        needsReset = false;
	        autoPlay = true;
	    } else {
	        updateEnemy(unitStats[0], 0);
	        updateEnemy(unitStats[1], 1);
	    }
	    // Runs whether or not the field was rebuilt; it moves the clock origin back by clockBase *
	    // difficulty milliseconds.
	    delayF = (int) System.currentTimeMillis() - clockBase * difficulty;
	    break;
        }
    }
    
    private static void finishTurn(int result)
    {
        delayA = 0;
        clearAttack();
        resetTurnFlags();
        // offsetX is the horizontal distance from x = 48.
        int offsetX = ((heroState[0] >> 16) - 48);
        boolean scored = false;
        // Counts as scored only if result is not 1, the position is within 8 units of x = 48, and
        // heroState[2] is below 6 << 16.
        if (result != 1 && offsetX > -8 && offsetX < 8
	    && heroState[2] < 393216) {
	    switchSides(result);
	    scored = true;
        }
        else {
	    armor = result;
	    // Saves the position into slots 6 to 8, which chooseMove later copies back.
	    System.arraycopy(heroState, 0, heroState, 6, 3);
	    timer = 30;
	    animFlags = 32;
	    runCommand(unitStats[0], 4, false);
	    runCommand(unitStats[1], 4, false);
	    if (!hardMode)
	        SoundPlayer.play(0);
        }
        if (hardMode) {
	    lastKey = -1;
            int slot;
	    // Above 10, cooldown alternates between slots 8 and 9: 11 gives 8 and 12 gives 9.
	    // Otherwise the slot is cooldown - 1.
	    if (cooldown > 10)
	        slot = 8 + ((cooldown - 1) & 0x1);
            else
	        slot = cooldown - 1;
	    if (digits[slot] == (byte) -1) {
	        digits[slot] = (byte) (scored ? 1 : 0);
	        SoundPlayer.play(0);
	    }
        }
    }
    
    private static void switchSides(int direction) {
        int previousSide = activeSide;
        // When lastSide is 0, the previous side is taken as the other one, and that decides
        // whether the extra stat below is counted.
        if (lastSide == 0)
	    previousSide ^= 1;
        int goalEnd;
        if (direction == 2) {
	    // 147456 is 2.25 << 16, which nudges the position back from the end it reached.
	    heroState[1] -= 147456;
	    goalEnd = 1;
        } else {
	    heroState[1] += 147456;
	    goalEnd = 0;
        }
        // XOR with unitStats[0][6] turns the end that was reached into a side.
        int side = goalEnd ^ unitStats[0][6];
        activeSide = side;
        heroState[5] = 0;
        heroState[4] = 0;
        heroState[3] = 0;
        vibrate(300);
        SoundPlayer.play(0);
        GameData.matchStats[side ^ 1]++;
        if (previousSide != side)
	    GameData.matchStats[4 + (side ^ 1)]++;
        // This [8] count is what loadTeam's balance step compares.
        unitStats[side ^ 1][8]++;
        delayD = delayC;
        if (hardMode) {
	    lastKey = -1;
	    timer = 36;
	    animFlags = 2048;
        } else {
	    int command;
	    // A repeat by the same side gets command 4 and animFlags 128, and a change of side gets
	    // command 3 and animFlags 64.
	    if (previousSide == side) {
                command = 4;
                animFlags = 128;
            }
	    else {
                command = 3;
                animFlags = 64;
            }
	    timer = 36;
	    runCommand(unitStats[side ^ 1], command, false);
	    runCommand(unitStats[side], 4, false);
        }
    }
    
    private static void chooseMove(int direction) {
	heroState[3] = heroState[4] = heroState[5] = 0;
        if (!hardMode)
	    System.arraycopy(heroState, 6, heroState, 0, 3);
        int previousSide = activeSide;
        if (direction == 1) {
	    if (hardMode) {
	        lastKey = -1;
	        timer = 18;
	        animFlags = 2048;
	    } else {
	        activeSide ^= 1;
	        runCommand(unitStats[0], 7, false);
	        runCommand(unitStats[1], 7, false);
	        animFlags = 16384;
	        // Caps the height at 3 << 16 and returns before the direction handling when the saved
	        // height was above that.
	        if (heroState[8] > 3 << 16) {
		    heroState[2] = 3 << 16;
		    return;
	        }
	    }
        }
        else {
	    int end;
	    if (direction == 2)
	        end = 1;
	    else
	        end = 0;
	    int side = end ^ unitStats[0][6];
	    activeSide = side;
	    int[] ball = heroState;
	    int offsetX = (ball[0] >> 16) - 48;
            int x;
            int y;
            int gridY;
	    // If the side is unchanged, control passes to the other side and the position is put at x
	    // 0 or 94, depending on which half it was in.
	    if (side == previousSide) {
	        SoundPlayer.play(4);
	        activeSide = side ^ 1;
                if (offsetX < 0)
		    x = 0;
               	else
		    x = 94;

                y = 159;
                gridY = 28;
           	} else {
                gridY = 16;
                x = 48;
                y = 153;
            }
	    // Mirrors along y for end 2: 159 becomes 1 and grid row 28 becomes 4.
	    if (direction == 2) {
                y = 160 - y;
                gridY = 32 - gridY;
            }
	    if (hardMode) {
	        lastKey = -1;
	        timer = 18;
	        animFlags = 2048;
	    } else {
	        heroState[0] = x << 16;
	        heroState[1] = y << 16;
	        heroState[2] = 0;
	        heroState[9] = 12;
	        heroState[10] = gridY;
	        if (side == previousSide) {
		    GameData.matchStats[6 + (side ^ 1)]++;
		    runCommand(unitStats[0], 9, false);
		    runCommand(unitStats[1], 9, false);
		    animFlags = 65536;
	        }
	        else {
		    runCommand(unitStats[0], 8, false);
		    runCommand(unitStats[1], 8, false);
		    animFlags = 32768;
	        }
	    }
        }
    }
    
    private static void scanTargets(int side) {
        int leftX;
        int rightX;
	// leftX is the nearer of 42 and 54 when x is below 48, and otherwise the farther.
	if (heroState[0] < 3145728) {
	    leftX = 42;
	    rightX = 54;
	} else {
	    leftX = 54;
	    rightX = 42;
	}
        int distY;
        // distY is measured from the end given by the side's [6] flag.
        if (unitStats[side][6] == 0)
	    distY = 160 - (heroState[1] >> 16);
        else
	    distY = heroState[1] >> 16;
        int leftDx = leftX - (heroState[0] >> 16);
        int rightDx = rightX - (heroState[0] >> 16);
        int leftSq = leftDx * leftDx + distY * distY;
        int rightSq = rightDx * rightDx + distY * distY;
        // Works only more than 10 units from that end and when both squared distances are under
        // 4096, which keeps the table index at 511 or less.
        if (distY > 10 && leftSq < 4096 && rightSq < 4096) {
	    byte leftDist = distanceTable[leftSq >> 3];
	    byte rightDist = distanceTable[rightSq >> 3];
	    if (leftDist > 0 && rightDist > 0) {
	        if (unitStats[side][6] == 1)
		    distY = -distY;
	        // Each offset is scaled by 10 and divided by its table distance, giving points between
	        // heroState and the two x positions.
	        int leftX10 = leftDx * 10 / leftDist;
	        int leftY10 = distY * 10 / leftDist;
	        int rightX10 = rightDx * 10 / rightDist;
	        int rightY10 = distY * 10 / rightDist;
	        int spanX = rightX10 - leftX10;
	        int spanY = rightY10 - leftY10;
	        byte span;
	        if ((span = distanceTable[spanX * spanX + spanY * spanY >> 3]) > 0) {
		    int stepX = (spanX * 3 << 16) / span;
		    int stepY = (spanY * 3 << 16) / span;
		    int posX = (leftX10 << 16) + heroState[0];
		    int posY = (leftY10 << 16) + heroState[1];
		    // Places players 7 to 10 of the side in a row, starting at the first point and moving
		    // one step each time.
		    for (int n = 0; n < 4; n++) {
		        applyAction(animFrames2[side][n + 7],
				    unitStats[side], posX, posY,
				    35);
		        posX += stepX;
		        posY += stepY;
		    }
	        }
	    }
        }
    }
    
    private static void moveUnit(int[] unit, int mode) {
    	int x = unit[0];
        int y = unit[1];
        int turn = 64;
        if (mode == 1) {
	    // Mode 1 keeps y at 30 or more when heroState is in the upper half (y < 80), and at 130 or
	    // less otherwise.
	    if (heroState[1] >> 16 < 80) {
	        int minY = 30 << 16;
	        if (y < minY)
		    y = minY;
	    } else {
	        int maxY = 130 << 16;
	        if (y > maxY)
		    y = maxY;
	    }
        } else {
	    // In other modes, the turn direction depends on which quadrant heroState is in.
	    if (heroState[0] >> 16 > 48)
	        turn = -64;
	    if (heroState[1] >> 16 > 80)
	        turn = -turn;
        }
        int dx = x - heroState[0] >> 16;
        int dy = y - heroState[1] >> 16;
        // A position within 24 units of heroState is moved onto the 24-unit circle around it.
        if (dx * dx + dy * dy < 24 * 24) {
	    int angle = atan2Lookup(dx, dy);
	    // turn around the ball until the position lies inside the pitch
	    for (;;) {
		// sinTable has 256 steps, and adding 64, a quarter turn, gives the second axis.
		x = sinTable[angle] * 24 + heroState[0];
		y = (sinTable[angle + 64 & 0xff] * 24
			+ heroState[1]);
		if (x > 4 << 16 && x < 96 << 16
		    && y > 8 << 16
		    && y < 160 << 16)
		    break;
		// Turns a quarter circle each time until the point is inside x 4..96 and y 8..160.
		angle += turn;
		if (angle >= 256)
		    angle -= 256;
		if (angle < 0)
		    angle += 256;
	    }
        }
        unit[0] = x;
        unit[1] = y;
    }
    
    private static void attackUnit(int side, int[] unit) {
        resetTurnFlags();
        GameData.matchStats[8 + (side ^ 1)]++;
        clearAttack();
        activeSide = side;
        int offsetX = (heroState[0] >> 16) - 48;
        int distY = heroState[1] >> 16;
        // distY is measured from the side's own end.
        if (unitStats[side][6] == 1)
	    distY = 160 - distY;
        vibrate(300);
        SoundPlayer.play(4);
        heroState[2] = 0;
        heroState[3] = heroState[4] = heroState[5] = 0;
        int flags;
        int command;
        // Near that end (distY < 26 and within 25 units of the centre line), the position is moved
        // to a fixed spot, x 46 and y 17 or 145.
        if (distY < 26 && offsetX > -25 && offsetX < 25) {
	    timer = 18;
	    heroState[0] = 46 << 16;
	    if (unitStats[side][6] == 0)
	        heroState[1] = 17 << 16;
	    else
	        heroState[1] = 145 << 16;
	    heroState[6] = heroState[0];
	    heroState[7] = heroState[1];
	    heroState[2] = 0;
	    flags = 1024;
	    command = 12;
        }
        else {
	    flags = 2 << 16;
	    command = 11;
        }
        int roll = nextRandom() & 0xff;
        int kind = unit[12];
        // A roll under 200 out of 256 gives this branch when kind is below 9 or unit[32] is 0.
        if (roll < 200 && (kind < 9 || unit[32] == 0)) {
	    timer = 36;
	    charCount = 0;
	    heroState[6] = heroState[0];
	    heroState[7] = heroState[1];
	    activeUnit = unit[33];
	    unit[32]++;
	    // unit[32] skips 3, so the count goes 1, 2, 4; at 2 or 4, command 13 is used.
	    if (unit[32] == 3)
	        unit[32] = 4;
	    // Stores the flags and command from the position test for later, before they are replaced
	    // below.
	    columnOffset = flags;
	    moveTicks = command;
	    if (unit[32] == 4 || unit[32] == 2) {
	        bombs = unit[12];
	        lastPieceRow = side ^ 1;
	        flags = 512;
	        command = 13;
	    }
	    else {
	        flags = 256;
	        command = 4;
	    }
        }
        animFlags = flags;
        // Grid cell: x * 192 / 96 >> 3 is x / 4, so x 48 gives 12; y * 256 / 160 >> 3 turns y 80
        // into 16.
        heroState[9] = 192 * (heroState[0] >> 16) / 96 >> 3;
        heroState[10] = 256 * (heroState[1] >> 16) / 160 >> 3;
        runCommand(unitStats[0], command, false);
        runCommand(unitStats[1], command, false);
    }
    
    private static boolean startAction(int[] unit, int side) {
        // Returns true when the unit is not taking control; unit[32] == 4 always refuses.
        if (unit[32] == 4)
	    return true;
        if (unit[12] == 0) {
	    // heroState[14] alternates here, so a unit refuses once and then may take control the next
	    // time.
	    if (heroState[14] == 1) {
	        heroState[14] = 0;
	        return true;
	    }
	    int speedX = heroState[3] >> 16;
	    int speedY = heroState[4] >> 16;
	    if (speedX * speedX + speedY * speedY > 3
		&& (nextRandom() & 0xff) < 128) {
	        lastSide = (byte) 0;
	        activeSide = side;
	        heroState[4] = nextRandom() % 1 * heroState[4];
	        heroState[3] = nextRandom() % 1 * heroState[3];
	        heroState[14] = 1;
	        return true;
	    }
	    // Refuses half the time while animFlags has any bit of 0x100800 set, and 2048 is one of
	    // those bits.
	    if ((animFlags & 0x100800) != 0
		&& (nextRandom() & 0xff) < 128)
	        return true;
        }
        else {
	    if (unit[22] > 0 && unit[10] != 9)
	        return true;
	    heroState[14] = 0;
        }
        // 3 << 15 is 1.5 in fixed point, so airborne means above 1.5 for a non-zero unit[12] with
        // unit[2] set.
        boolean airborne = (unit[12] != 0 && unit[2] != 0
			&& heroState[2] > 3 << 15);
        heroState[14] = 0;
        activeUnit = unit[33];
        lastSide = (byte) (delayC = unit[12]);
        cameraY = -1;
        activeSide = side;
        heroState[11] = 1;
        heroState[12] = 0;
        heroState[3] = heroState[4] = heroState[5] = 0;
        unit[14] = 1;
        // Stores a reference to this unit's array for its side.
        collisionMap[side] = unit;
        resetTurnFlags();
        if (airborne) {
	    planMove(unit, side, 4, true);
	    applyAction(unit, unitStats[side], 0, 0, 4);
	    // An airborne takeover plans the move and still returns true.
	    return true;
        }
        heroState[2] = 0;
        if (unit[12] == 0) {
	    if ((animFlags & 0x100800) != 0) {
                heroState[0] = unit[0];
	        // Places heroState at the unit's x and 3 units below its y.
	        heroState[1] = unit[1] - (3 << 16);
	    }
	    else {
	        heroState[9] = 12;
	        heroState[10] = 16;
	        boolean outside
		    = unit[10] < 39 || unit[10] > 42;
	        runCommand(unitStats[0], 10, outside);
	        runCommand(unitStats[1], 10, outside);
	        animFlags = 8192;
	    }
        }
        else if (unit[16] != 1)
	    applyAction(unit, unitStats[side], 0, 0, 10);
        // false means the unit has taken control on the ground.
        return false;
    }
}

/*
 * Drives a computer-controlled actor each tick through shared static arrays: heroState holds the
 * hero's 16.16 fixed-point position at [0],[1] and its velocity at [3],[4], and
 * animFrames2[side][0] is the actor record whose [10] is its current action. updateActor first
 * returns the other side's actor to action 4, then calls steerActor to drift toward a predicted
 * hero position. It ends by choosing a dive or action 49 once the hero's projected path crosses
 * the actor.
 */
import javax.microedition.lcdui.Canvas;

public final class whiteEaredHummingbird extends Canvas implements Runnable {

	public static int		hitX;
	private static int	randomSeed;
	private static int	animFlags;
	private static boolean aiTurnDone;
	private static int	columnOffset;
	private static int	auxValue;
	private static int	lastKey					= -1;
	private static boolean hardMode;
	private static int[]	heroState;						// [13] = active side
															// (0/1)
	private static int[][] collisionMap;					// [0]=x [1]=y [14]=active
	public static int[][]	unitStats;						// [6]=side-flip flag
	public static int[][][] animFrames2;

	// main actor update
	private static void updateActor() {
		int side = heroState[13];
		// put the other side's actor back into state 4
		if (animFrames2[side ^ 1][0][10] != 4)
			applyAction(animFrames2[side ^ 1][0], unitStats[side ^ 1], 0, 0, 4);
		int[] actor;
		if ((actor = animFrames2[side][0])[10] == 43) {
			// In action 43 with actor[14] set, command 10 runs for both sides and animFlags
			// becomes 8192, ending the tick.
			if (actor[14] != 0) {
				for (int i = 0; i < 2; i++)
					runCommand(unitStats[i], 10, true);
				animFlags = 8192;
				return;
			}
			applyAction(actor, unitStats[side], 0, 0, 4);
			return;
		}
		if (actor[22] != 0)
			return;
		if (actor[16] != 0)
			return;
		// ------ AI logic ------
		steerActor(actor, side);
		// Starting at 1000 means that, if the proximity test is skipped, the later dist2 >= 256
		// check returns unless aiTurnDone is already set.
		int dist2 = 1000;
		if ((animFlags & 786432) == 0) {
			// check proximity to the other side's object
			int other = side ^ 1;
			if (collisionMap[other][14] == 1) {
				// The shift leaves whole units, so dist2 < 16 means within 4 units; for example,
				// dx=3 and dy=2 give 13.
				int dx = actor[0] - collisionMap[other][0] >> 16;
				int dy = actor[1] - collisionMap[other][1] >> 16;
				dist2 = dx * dx + dy * dy;
				if (dist2 < 16) {
					aiTurnDone = startAction(actor, side);
					if (!aiTurnDone) {
						actor[20] = 0;
						collisionMap[other][14] = 0;
						applyAction(collisionMap[other], unitStats[other], 0, 0, 4);
						return;
					}
				}
			}
		}
		// A positive product means the hero's vertical velocity and actor[24] share a sign, so no
		// attack is tried.
		if (heroState[4] * actor[24] > 0 || !aiTurnDone && dist2 >= 256)
			return;
		// line-of-sight check
		int targetX = heroState[0] + heroState[3] * 30 >> 16;
		int targetY = heroState[1] + heroState[4] * 30 >> 16;
		if (!intersectLine(heroState[0] >> 16, heroState[1] >> 16, targetX, targetY, actor[0] >> 16, actor[1] >> 16, (actor[0] >> 16) + 20, actor[1] >> 16))
			return;
		// In hard mode lastKey is drawn once in 0..7 and kept: 0-2 aim at column 56, 3-5 at column
		// 40, and 6-7 at the actor's own column. Outside hard mode, -1 leaves hitX unchanged.
		if (hardMode && lastKey == -1) {
			lastKey = nextRandom() & 7;
		}
		if (!hardMode) {
			lastKey = -1;
		}
		// decide target column based on random direction
		switch (lastKey) {
			default: hitX = actor[0] >> 16; break;
			case 0: case 1: case 2: hitX = 56; break;
			case 3: case 4: case 5: hitX = 40; break;
			case -1: break;
		}
		// if close to target column, attack
		int aimDx = hitX - 48;
		int ahead = hitX - (actor[0] >> 16);
		int dyHero = heroState[1] - actor[1];
		// Steps until the hero reaches the actor's row; for example, a gap of 5<<16 at velocity
		// 1<<16 gives 5. Zero vertical velocity uses 9, which fails every rowGap < 8 test.
		int rowGap;
		if (heroState[4] != 0)
			rowGap = dyHero / heroState[4];
		else
			rowGap = 9;
		if (rowGap < 0)
			rowGap = -rowGap;
		if (aimDx < 15 && aimDx > -15) {
			if (ahead <= -2 && ahead > -25 && rowGap < 8) {
				// dive left attack
				applyAction(actor, unitStats[side], hitX << 16, actor[1], 39);
				actor[5] = 40;
				actor[2] = 0;
				return;
			}
			if (ahead > 2 && ahead < 25 && rowGap < 8) {
				// dive right attack
				applyAction(actor, unitStats[side], hitX << 16, actor[1], 40);
				actor[5] = 40;
				actor[2] = 0;
				return;
			}
			// clamp target column
			if (hardMode) {
				if (hitX > 52)
					hitX = 50;
				else if (hitX < 44)
					hitX = 46;
			}
			// if not aligned, move to position
			int gapX = actor[0] - (hitX << 16) >> 8;
			if (gapX * gapX > 65536) {
				applyAction(actor, unitStats[side], hitX << 16, actor[1], 5);
				return;
			}
			// at position: switch to action 49
			if (heroState[2] > 393216 && heroState[5] < 10000 || hardMode && heroState[5] > 70000) {
				actor[5] = 10;
				actor[2] = 0;
				applyAction(actor, unitStats[side], actor[0], actor[1], 49);
			}
		}
	}

	private static void steerActor(int[] unit, int side) {
		// predicted hero position 2 steps ahead
		int predX;
		int targetX = predX = heroState[0] + (heroState[3] << 1);
		int predY;
		int targetY = predY = heroState[1] + (heroState[4] << 1);
		int dxTarget = targetX - unit[0];
		int dyTarget = targetY - unit[1];
		// Steering runs only while aiTurnDone is false and the animFlags bits are clear, and only
		// when the actor idles in action 4 or is already moving in action 5 near the target.
		if (!aiTurnDone
				&& (unit[10] == 4 || (dxTarget >> 8) * (dxTarget >> 8)
						+ (dyTarget >> 8) * (dyTarget >> 8) >> 16 < 120
						&& unit[10] == 5) && (animFlags & 1050624) == 0)
			;
		else
			return;
		if (predY < 0)
			predY = -predY;
		// mirror for the side without the flip flag
		if (unitStats[side][6] == 0)
			predY = 10485760 - predY;
		// convert to screen position
		int idealX = 20768 * (predX >> 16) + 2162688;
		int idealY = 12320 * (predY >> 16);
		if (unitStats[side][6] == 0)
			idealY = 10485760 - idealY;
		int ex = idealX - unit[0] >> 8;
		int ey = idealY - unit[1] >> 8;
		if ((dxTarget >> 8) * (dxTarget >> 8) + (dyTarget >> 8)
				* (dyTarget >> 8) >> 16 < 0
				&& (ex > 50 || ex < -50)) {
			applyAction(unit, unitStats[side], heroState[0], idealY, 5);
			return;
		}
		// Moves only when the squared 8.8 error divided by 256 exceeds 150, which avoids
		// retargeting on small drift.
		if (ex * ex + ey * ey >> 8 > 150 || ex * ex + ey * ey >> 8 < -150) {
			applyAction(unit, unitStats[side], idealX, idealY, 5);
		}
	}
}

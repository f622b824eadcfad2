/*
 * Drives the eleven units of each team and the shared ball through a pitch whose positions are
 * 16.16 fixed point. runCommand takes a team command, lays out formation slots in the team array
 * and hands each unit an action; applyAction then loads that action's frame data from actionTable
 * and sets the unit's aim, facing and speed. aimAt and steerTowards turn a target point into a
 * per-step velocity, a step count and one of eight facings. kickBall, shootAtGoal and passTo give
 * the ball its velocity and lift. The static flags, charges and movingMask are shared by all of
 * these, so a kick or a new turn must clear them through resetTurnFlags.
 */
import javax.microedition.lcdui.Canvas;

public final class whiteEaredHummingbird extends Canvas implements Runnable {
	public static int statusFlags;
	private static boolean goalReevaluate;
	private static int inputFlags;
	// squared distance >> 3 -> distance
	private static byte[] distanceTable;
	private static boolean aimLocked;
	private static int pendingValue;
	private static int auxValue;
	// four bytes per action: frame count, loop length, loop counter, setup flags
	private static byte[] actionTable;
	private static int shotSwing;
	private static int lobMode;
	/*
	 * ball state
	 * 0,1 position
	 * 2 height
	 * 3,4 velocity
	 * 5 vertical velocity
	 * 11 held flag
	 * 12 pass flag
	 */
	private static int[] heroState;
	private static int activeSide;
	public static int[][] teamStates;
	public static int[][][] animFrames2;
	private static int altTarget;
	private static int pathTarget;
	private static int extraTarget;
	private static boolean passFlag;
	private static boolean shotFlag;
	// one bit per moving unit
	private static int movingMask;
	private static int kickDelay;
	private static int lastKickerMask;
	// controlled unit per team
	private static int[][] collisionMap;
	private static int recoverTicks;
	private static int requests4pxIndex;
	private static int delayD;
	private static int actionDelay;
	public static boolean resetStates;
	public static int kickCharge;
	public static int passCharge;
	private static boolean holdFlag;
	private static boolean kickCharging;
	private static boolean releaseFlag;
	private static boolean passCharging;
	private static int attackPhase;
	/**
	 * Indexed by an angle from 0 to 255 wrapped with & 0xff; the entry 64 steps ahead gives the
	 * second axis component, so one table serves both x and y.
	 */
	private static int[] sinTable;
	private static byte[] keyMap = { 0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0 };

	/**
	 * Stores the command in from[4], and in from[5] the count of units whose status (index 32) is
	 * 3 or more, before the switch. Slot coordinates are read from from[9 + 2k] and from[9 + 2k +
	 * 1], and collisionMap[team] is set to the unit that becomes controlled.
	 */
	private static void runCommand(int[] from, int action, boolean side) {
		from[4] = action;
		int team = from[0];
		int[][] u = animFrames2[team];
		int count = 0;
		for (int k = 0; k < 11; k++) {
			if (u[k][32] >= 3) {
				count++;
			}
		}
		from[5] = count;

		switch (action) {

			case 0: {
				resetTurnFlags();
				placeSlotsLeft(from);

				// Units are first placed on the slots from placeSlotsLeft, then aimed at the slots
				// placeSlotsRight writes over them, so they walk between the two layouts.
				for (int k = 0; k < 11; k++) {
					if (u[k][32] < 3) {
						applyAction(u[k], from, 0, 0, 0);
						setPosition(u[k], from[9 + k * 2 + 0], from[9 + k * 2 + 1]);
					}
				}

				placeSlotsRight(from);
				int current = from[0];

				for (int k = 0; k < 11; k++) {
					if (u[k][32] < 3) {
						aimAt(u[k], from[9 + k * 2 + 0], from[9 + k * 2 + 1]);
					}
				}

				layoutSlots(from, activeSide, true, false);
				collisionMap[current] = u[10];
				return;
			}

			case 1:

				layoutSlots(from, activeSide, true, false);

				for (int k = 0; k < 11; k++) {
					if (u[k][32] < 4) {
						applyAction(u[k], from, 0, 0, 1);
					}
				}

				collisionMap[team] = u[10];
				return;

			case 2:

				resetTurnFlags();

				for (int k = 0; k < 11; k++) {
					applyAction(u[k], from, 0, 0, 4);
				}

				// Unit 10 gets index 26 and 27 set to 9 and unit 9 gets -1 there, linking the two
				// for the opening play of the active side.
				if (activeSide == team) {
					applyAction(u[9], from, 0, 0, 9);
					applyAction(u[10], from, 0, 0, 2);
					u[10][27] = 9;
					u[10][26] = 9;
					u[9][27] = -1;
					u[9][26] = -1;

					if (activeSide == 0) {
						pathTarget = 9;
						altTarget = 9;
					}
				}

				collisionMap[team] = u[10];
				return;

			case 3: {
				int delay = delayD;
				int roll;
				int targetX;
				int targetY;

				// The roll is 0..255: above 128 the unit at index delayD aims at its own position;
				// otherwise the offset is 0..24 whole units, for example roll 100 gives 100 * 48
				// >> 8 = 18, measured in from the touchline nearer the unit.
				if ((roll = nextRandom() & 0xff) > 128) {
					targetX = u[delay][0] >> 16;
					targetY = u[delay][1] >> 16;
				} else {
					int offset = roll * 48 >> 8;
					// 3145728 is 48 << 16, so this tests which half of the width the unit stands
					// in.
					if (u[delay][0] < 3145728) {
						targetX = 1 + offset;
					} else {
						targetX = 95 - offset;
					}
					targetY = 1;
					if (from[6] == 1) {
						targetY = 159;
					}
				}

				int fixedX = targetX << 16;
				int fixedY = targetY << 16;

				applyAction(u[delay], from, fixedX, fixedY, 5);
				// Taking the unit index off the step count (index 6) staggers the units, so higher
				// indices arrive sooner; the loop below does the same for units 5 to 10.
				u[delay][6] -= delay;

				for (int k = 5; k < 11; k++) {
					if (u[k][32] < 4) {
						applyAction(u[k], from, fixedX, fixedY, 5);
						u[k][6] -= k;
					}
				}
				break;
			}

			case 4:

				// With side false unit 0 is left out and keeps its current action.
				for (int k = side ? 0 : 1; k < 11; k++) {
					applyAction(u[k], from, 0, 0, 4);
				}
				break;

			case 5:

				placeSlotsLeft(from);

				for (int k = 0; k < 11; k++) {
					applyAction(u[k], from, from[9 + k * 2 + 0], from[9 + k * 2 + 1], 24);
				}
				break;

			case 6:
				return;

			case 7:

				updateEnemies(u, from, false);
				goalReevaluate = true;

				if (activeSide == team) {
					int nearest = findNearestEnemy(team, 5);
					// A sideways offset of two whole units (131072 is 2 << 16) keeps the chosen
					// unit off the ball's exact spot.
					int offset = heroState[0] < 3145728 ? -131072 : 131072;
					attackPhase = 0;
					applyAction(u[nearest], from, heroState[0] + offset, heroState[1], 14);
					collisionMap[team] = u[nearest];
					return;
				}
				break;

			case 8:

				layoutSlots(from, activeSide, false, false);

				for (int k = 1; k < 11; k++) {
					applyAction(u[k], from, from[9 + k * 2 + 0], from[9 + k * 2 + 1], 5);
				}

				if (activeSide == team) {
					attackPhase = 0;
					// Shifting the direction sign (index 24) left by 18 gives four whole units of
					// lift against the unit's direction.
					int lift = u[0][24] << 18;
					int targetY = heroState[1] - lift;
					applyAction(u[0], from, heroState[0], targetY, 16);
					collisionMap[team] = u[0];
					return;
				}
				break;

			case 9:

				updateEnemies(u, from, false);
				goalReevaluate = true;

				if (activeSide == team) {
					int nearest = findNearestEnemy(team, 5);
					attackPhase = 0;

					int ballX;
					int targetX;
					// The ball's x is compared with the middle, 48 << 16, and the target lies two
					// units further out on that side.
					if ((ballX = heroState[0]) < 3145728) {
						targetX = ballX - 131072;
					} else {
						targetX = ballX + 131072;
					}

					applyAction(u[nearest], from, targetX, heroState[1], 25);
					collisionMap[team] = u[nearest];
					return;
				}
				break;

			case 10:

				layoutSlots(from, activeSide, false, false);

				for (int k = 1; k < 11; k++) {
					applyAction(u[k], from, from[9 + k * 2 + 0], from[9 + k * 2 + 1], 5);
				}

				if (activeSide == team && side) {
					// The goal line target is y 10 or y 150, picked by the team's side in from[6].
					int goalY = 10;
					if (from[6] == 0) {
						goalY = 150;
					}
					attackPhase = 0;
					applyAction(u[0], from, 3145728, goalY << 16, 27);
					collisionMap[team] = u[0];
					return;
				}
				break;

			case 11: {

				updateEnemies(u, from, false);
				goalReevaluate = true;

				if (activeSide != team) {
					scanTargets(team);
					return;
				}

				int nearest = findNearestEnemy(team, 5);
				attackPhase = 0;
				applyAction(u[nearest], from, heroState[0], heroState[1], 29);

				collisionMap[team] = u[nearest];
				return;
			}

			case 12:

				updateEnemies(u, from, false);

				if (activeSide == team) {
					int nearest = findNearestEnemy(team, 9);
					int offset = -131072;

					// The two-unit y offset is positive for side 0 and negative for side 1.
					if (from[6] == 0) {
						offset = -offset;
					}

					applyAction(u[nearest], from, heroState[0], heroState[1] + offset, 31);
					collisionMap[team] = u[nearest];
					return;
				}
				break;

			case 13:

				for (int k = 10; k >= 0; k--) {
					applyAction(u[k], from, 0, 0, 4);
				}

				if (requests4pxIndex == team) {
					// The target is (-20, 80) in whole units, -1310720 being -20 << 16 and 5242880
					// being 80 << 16.
					applyAction(u[recoverTicks], from, -1310720, 5242880, 5);
					return;
				}
				break;

			case 14:

				initTeamStats(u, from);

				if (activeSide == team) {
					int nearest = findNearestEnemy(team, 9);
					initUnit(u[nearest], from, nearest);

					// The unit is re-created with initUnit and put at (48, 120) in whole units
					// before it is sent at the ball.
					u[nearest][0] = 3145728;
					u[nearest][1] = 7864320;

					applyAction(u[nearest], from, heroState[0], heroState[1] - 3, 31);
					collisionMap[team] = u[nearest];
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Units with status 4 are left untouched. For the active side unit 9 starts four units off its
	 * slot along its direction; the parse is (4 * direction) << 16. Every placed unit ends idle
	 * under action 4.
	 */
	private static void resetFormation(int[] from) {
		layoutSlots(from, activeSide, true, false);
		int team = from[0];

		for (int k = 0; k < 11; k++) {
			if (animFrames2[team][k][32] < 4) {
				if (team == activeSide && k == 9) {
					setPosition(animFrames2[team][k], from[9 + k * 2 + 0], from[9 + k * 2 + 1] + (4 * animFrames2[team][k][24] << 16));
				} else {
					setPosition(animFrames2[team][k], from[9 + k * 2 + 0], from[9 + k * 2 + 1]);
				}
				applyAction(animFrames2[team][k], from, 0, 0, 4);
			}
		}

		from[5] = 11;
	}

	/**
	 * Clears indices 0 to 31 only; the status at 32 survives unless resetStates is set, and
	 * indices above 32, such as the speed at 34, are never touched here.
	 */
	private static void initUnit(int[] unit, int[] team, int slot) {
		for (int k = 0; k < 32; k++) {
			unit[k] = 0;
		}
		if (resetStates) {
			unit[32] = 0;
		}
		unit[12] = slot;
		unit[18] = team[6];
		// one bit per unit, both teams interleaved
		unit[7] = 1 << (10 - slot) * 2 + team[0];

		// Index 24 is the direction sign along y: +1 for side 1, -1 for side 0.
		if (unit[18] == 1) {
			unit[24] = 1;
			return;
		}
		unit[24] = -1;
	}

	private static void resetTurnFlags() {
		holdFlag = false;
		releaseFlag = false;
		passFlag = false;
		shotFlag = false;
		pathTarget = -1;
		altTarget = -1;
		extraTarget = -1;
		// Both charges restart at 5, not 0; shootAtGoal and passTo read them as the charge built
		// up since then.
		kickCharge = 5;
		holdFlag = false;
		releaseFlag = false;
		passCharge = 5;
		passCharging = false;
		kickCharging = false;
	}

	/**
	 * The four actionTable bytes are loaded first, then the flag byte runs its steps in bit order,
	 * then the action's own branch may override aim, facing or speed. A unit with status 4 is
	 * never changed, team 0 turns actions 20 and 21 into 12, and -1 becomes idle action 4.
	 */
	private static void applyAction(int[] unit, int[] team, int targetX, int targetY, int action) {
		if (unit[32] == 4) {
			return;
		}
		if (team[0] == 0 && (action == 20 || action == 21)) {
			action = 12;
		}
		if (action == -1) {
			action = 4;
		}

		int offset = action * 4;
		int slot = unit[12];
		unit[10] = action;
		// The frame count is read unsigned with & 0xff, while the loop length and loop counter
		// keep their sign.
		unit[17] = actionTable[offset + 0] & 0xff;
		unit[16] = actionTable[offset + 1];
		unit[11] = actionTable[offset + 2];
		unit[22] = 0;
		unit[8] = 0;

		byte flags;
		if (((flags = actionTable[offset + 3]) & 1) != 0) {
			aimAt(unit, targetX, targetY);
		}
		if ((flags & 2) != 0) {
			movingMask &= ~unit[7];
		}
		if ((flags & 4) != 0) {
			team[5]++;
		}
		if ((flags & 8) != 0) {
			// Flag 8 faces the unit toward the middle: facing 8 in the left half, 24 in the right.
			if (unit[0] < 3145728) {
				unit[25] = 8;
			} else {
				unit[25] = 24;
			}
		}
		if ((flags & 0x10) != 0) {
			if (unit[18] == 0) {
				unit[25] = 16;
			} else {
				unit[25] = 0;
			}
		}
		if ((flags & 0x20) != 0) {
			// Skill level 1 gives 18, level 0 gives 18 - (18 >> 2) = 14, and level 2 gives 18 -
			// (-18 >> 2) = 18 + 5 = 23.
			unit[22] = 18 - ((1 - chickadee.skillLevel) * 18 >> 2);
		}
		if ((flags & 0x40) != 0) {
			unit[21] = actionDelay;
		}

		if (action == 4) {
			int dx = heroState[0] - unit[0] >> 16;
			int dy = heroState[1] - unit[1] >> 16;
			int facing;
			// Within three units of the ball the facing follows the side only; otherwise the
			// ball's octant decides, and octants 3 to 6 give facing 16, the rest facing 0.
			if (dx * dx + dy * dy < 9) {
				if (unit[18] == 0) {
					facing = 4;
				} else {
					facing = 0;
				}
			} else {
				int octant;
				if ((octant = (angleOf(dx, dy) + 16 & 0xe0) >> 5) > 2 && octant <= 6) {
					facing = 4;
				} else {
					facing = 0;
				}
			}
			unit[25] = facing << 2;
			movingMask &= ~unit[7];
			return;
		}
		// Action 1 aims at the unit's own formation slot, so layoutSlots must have filled the team
		// array first.
		if (action == 1) {
			aimAt(unit, team[9 + slot * 2 + 0], team[9 + slot * 2 + 1]);
			return;
		}
		if (action == 18) {
			aimAt(unit, heroState[0], heroState[1]);
			return;
		}
		if (action == 9) {
			unit[21] = 9;
			return;
		}
		if (action == 10) {
			unit[21] = 0;
			unit[30] = 0;
			unit[6] = 10000;
			unit[27] = -1;
			unit[26] = -1;
			unit[28] = -1;
			unit[14] = 1;
			unit[3] = 0;
			kickCharge = 5;
			kickCharging = false;
			passCharge = 5;
			passCharging = false;
			releaseFlag = false;
			holdFlag = false;
			passFlag = false;
			shotFlag = false;

			// The unit stops on team 0, while on the other team it keeps moving along y at its
			// speed times its direction sign (index 4) and gets a random value of -7 to 8 at index
			// 31.
			if (team[0] == 0) {
				statusFlags &= ~0x10;
				unit[17] = 30;
				movingMask &= ~unit[7];
				unit[4] = 0;
			} else {
				unit[31] = (nextRandom() & 0xff & 0xf) - 7;
				unit[4] = unit[24] * (unit[34] & 0xff) << 9;
				movingMask |= unit[7];
			}

			heroState[17] = 0;
			heroState[18] = unit[24] * 2 << 16;

			if (unit[18] == 0) {
				unit[25] = 16;
				return;
			}
			unit[25] = 0;
			return;
		}
		if (action == 12) {
			if (team[0] != 0) {
				int[] opponent = collisionMap[team[0] ^ 1];
				int aimX;
				int aimY;
				// lead a moving opponent
				if ((movingMask & opponent[7]) != 0) {
					// Lead the target by sixteen steps of its velocity.
					aimX = opponent[0] + (opponent[3] << 4);
					aimY = opponent[1] + (opponent[4] << 4);
				} else {
					aimX = opponent[0];
					aimY = opponent[1];
				}
				unit[20] = opponent[25];
				aimAt(unit, aimX, aimY);
				return;
			}

			unit[6] = 10000;

			// A team 0 unit that is not moving is stopped with 30 frames and faces by side; a
			// moving one keeps its velocity.
			if ((movingMask & unit[7]) == 0) {
				statusFlags &= ~0x10;
				unit[17] = 30;
				unit[3] = 0;
				unit[4] = 0;

				if (unit[18] == 0) {
					unit[25] = 16;
					return;
				}
				unit[25] = 0;
				return;
			}
		} else {
			if (action == 39 || action == 40) {
				// run at double speed for this aim
				int speed = unit[34];
				// The speed in the low byte is doubled and index 35 is set to its reciprocal so
				// aimAt works out a faster velocity and fewer steps; both are put back afterwards,
				// the reciprocal taken from the original low byte.
				unit[34] = (unit[34] & 0xff) << 1;
				unit[35] = 32768 / unit[34];
				aimAt(unit, targetX, targetY);
				unit[34] = speed;
				unit[35] = 32768 / (speed & 0xff);
				return;
			}
			if (action == 20 || action == 21 || action == 45) {
				int aimX;
				int aimY;

				// Action 21 chases the opponent's controlled unit; actions 20 and 45 chase the
				// ball, led by four steps of its velocity only while it is loose (index 11 zero).
				if (action != 20 && action != 45) {
					int[] opponent = collisionMap[team[0] ^ 1];
					if ((movingMask & opponent[7]) != 0) {
						aimX = opponent[0] + (opponent[3] << 4);
						aimY = opponent[1] + (opponent[4] << 4);
					} else {
						aimX = opponent[0];
						aimY = opponent[1];
					}
				} else if (heroState[11] == 0) {
					aimX = heroState[0] + (heroState[3] << 2);
					aimY = heroState[1] + (heroState[4] << 2);
				} else {
					aimX = heroState[0];
					aimY = heroState[1];
				}

				aimAt(unit, aimX, aimY);
				unit[6] = 100;
				unit[20] = 40000;
				unit[21] = 8;
				return;
			}
			if (action == 33) {
				movingMask |= unit[7];
				int angle = unit[25] << 3;
				// Runs straight along the current facing (facing << 3 is the angle) at half the
				// velocity aimAt would give, since this shifts by 8 instead of 7, for 13 steps.
				unit[3] = sinTable[angle] * (unit[34] & 0xff) >> 8;
				unit[4] = sinTable[angle + 64 & 0xff] * (unit[34] & 0xff) >> 8;
				unit[6] = 13;
				return;
			}
			if (action == 15) {
				heroState[11] = 1;
				heroState[0] = unit[0];
				heroState[1] = unit[1];
				// The ball is held: it takes the unit's position and a fixed height of 204800,
				// which is 3.125 << 16.
				heroState[2] = 204800;
				unit[14] = 1;
				return;
			}
			if (action == 44) {
				// run at one and a half speed for this aim
				int speed = unit[34];
				unit[34] = (unit[34] & 0xff) * 3 >> 1;
				unit[35] = 32768 / unit[34];
				aimAt(unit, targetX, targetY);
				unit[34] = speed;
				unit[35] = 32768 / (speed & 0xff);
				return;
			}
			// This re-aims after flag 1 may already have aimed at the raw target, so the keeper
			// (slot 0) stays inside y from 0 to 160 << 16.
			if (action == 5 && unit[12] == 0 && (targetY < 0 || targetY >= 10485760)) {
				// keep the keeper inside the pitch
				if (targetY < 0) {
					aimAt(unit, targetX, 100);
					return;
				}
				aimAt(unit, targetX, 10420224);
			}
		}
	}

	private static void setPosition(int[] unit, int x, int y) {
		unit[0] = x;
		unit[1] = y;
	}

	/**
	 * Status up to 4 is allowed here, unlike applyAction. The squared whole-unit distance is
	 * clamped to 16383 so the table index squared >> 3 stays within 0..2047. The step count is the
	 * table distance times index 35 >> 8, and the velocity is the table component times the speed
	 * byte >> 7.
	 */
	private static void aimAt(int[] unit, int x, int y) {
		if (unit[32] <= 4) {
			int dx = x - unit[0] >> 16;
			int dy = y - unit[1] >> 16;
			int squared;
			if ((squared = dx * dx + dy * dy) > 16383) {
				squared = 16383;
			}
			int distance = distanceTable[squared >> 3] & 0xff;
			int angle = angleOf(dx, dy);
			unit[6] = distance * unit[35] >> 8;
			unit[3] = sinTable[angle] * (unit[34] & 0xff) >> 7;
			unit[4] = sinTable[angle + 64 & 0xff] * (unit[34] & 0xff) >> 7;
			unit[8] = (nextRandom() & 3) << 2;
			// Rounds the angle to the nearest eighth and keeps facings 0, 4, ... 28: angle 200
			// gives (216 & 0xe0) >> 3 = 24.
			unit[25] = (angle + 16 & 0xe0) >> 3;
			movingMask |= unit[7];
		}
	}

	/**
	 * Same maths as aimAt without the random value at index 8 and without touching movingMask. The
	 * masked facing difference runs from 0 to 31, and the new course is taken only when it is at
	 * most 8; otherwise the unit keeps its velocity, step count and facing.
	 */
	private static void steerTowards(int[] unit, int x, int y) {
		int dx = x - unit[0] >> 16;
		int dy = y - unit[1] >> 16;
		int squared;
		if ((squared = dx * dx + dy * dy) > 16383) {
			squared = 16383;
		}
		int distance = distanceTable[squared >> 3] & 0xff;
		int angle;
		int turn;
		if ((turn = (((angle = angleOf(dx, dy)) + 16 & 0xe0) >> 3) - unit[25] & 0x1f) >= -8 && turn <= 8) {
			unit[6] = distance * unit[35] >> 8;
			unit[3] = sinTable[angle] * (unit[34] & 0xff) >> 7;
			unit[4] = sinTable[angle + 64 & 0xff] * (unit[34] & 0xff) >> 7;
			unit[25] = (angle + 16 & 0xe0) >> 3;
		}
	}

	private static void kickBall(int[] kicker, int angle, int power) {
		// Ball speed is 1.5 times the power, for example power 150 gives 225, applied to both
		// table components with >> 7; the vertical velocity starts at zero and callers set lift
		// afterwards.
		int speed = power * 3 >> 1;
		heroState[3] = sinTable[angle] * speed >> 7;
		heroState[4] = sinTable[angle + 64 & 0xff] * speed >> 7;
		heroState[5] = 0;
		// The kicker's bit and a delay of 5 are recorded, and the per-turn flags are cleared
		// through resetTurnFlags, so charges restart at 5.
		kickDelay = 5;
		lastKickerMask = kicker[7];
		kicker[14] = 0;
		heroState[11] = 0;
		resetTurnFlags();
	}

	/**
	 * The charge is read once and reset, then the aim comes from one of two paths. With input bits
	 * 0xc0000 the shot is manual and aimed by shotSwing; otherwise it is aimed at the goal line
	 * with a sideways spread. It always returns true.
	 */
	private static boolean shootAtGoal(int[] shooter, int side, int spread, boolean forced) {
		int charge = kickCharge;
		kickCharge = 5;
		kickCharging = false;

		int manual = (inputFlags & 0xc0000) != 0 ? 1 : 0;
		int hard = manual == 0 && !forced && (side != 1 || (nextRandom() & 1) != 1) ? charge > 30 ? 1 : 0
				: 0;
		int angle;
		int wide;
		int distance;

		if (manual != 0) {
			int base = 0;
			if (!aimLocked) {
				base = 128 * (1 - shooter[18]);
			}
			// Inside 1..54 the swing grows by half, otherwise it shrinks by a third, so 20 goes
			// 30, 45, 67, then 44, 66, 44 and keeps swinging.
			if (shotSwing > 0 && shotSwing < 55) {
				shotSwing = shotSwing * 3 >> 1;
			} else {
				shotSwing = (shotSwing << 1) / 3;
			}
			if (heroState[1] >> 16 < 80) {
				angle = base - shotSwing & 0xff;
			} else {
				angle = base + shotSwing & 0xff;
			}
			wide = 0;
			distance = 0;
		} else {
			int dx;
			int aimDx;
			// The spread pushes the aim further from the middle x of 48 on the shooter's side.
			if ((dx = 48 - (shooter[0] >> 16)) > 0) {
				aimDx = dx + spread;
			} else {
				aimDx = dx - spread;
			}
			int dy;
			if (shooter[18] == 0) {
				dy = -(shooter[1] >> 16);
			} else {
				dy = 160 - (shooter[1] >> 16);
			}
			int squared;
			if ((squared = dy * dy + aimDx * aimDx) > 16383) {
				squared = 16383;
			}
			distance = distanceTable[squared >> 3] & 0xff;
			// A goal line more than 100 units away in y marks the shot as wide: no charge, half
			// power, no count in shotStats and a higher lift.
			wide = dy >= -100 && dy <= 100 ? 0 : 1;

			int turn;
			// The turn from the current facing is folded into 0..128; with && above ||, a wide
			// shot always goes straight ahead even when forced.
			if ((turn = (angle = angleOf(aimDx, dy)) - (shooter[25] << 3)) < 0) {
				turn = -turn;
			}
			if (turn > 128) {
				turn = 256 - turn;
			}
			// too sharp a turn or too far: shoot straight ahead
			if (!forced && turn > 64 || wide != 0) {
				angle = shooter[25] << 3;
			}
		}

		if (wide != 0) {
			charge = 0;
		} else {
			chickadee.shotStats[2 + side]++;
		}

		if (manual != 0) {
			// Manual power scales the speed byte held in bits 16 to 23 by the charge over 70:
			// charge 70 gives twice the byte plus 1, charge 35 about the byte plus 1.
			kickBall(shooter, angle, ((shooter[34] >> 16 & 0xff) * ((charge << 16) / 70) >> 15) + 1);
		} else if (wide != 0) {
			kickBall(shooter, angle, (shooter[34] >> 16 & 0xff) >> 1);
		} else {
			kickBall(shooter, angle, shooter[34] >> 16 & 0xff);
		}

		if (heroState[2] < 131072) {
			heroState[5] = 69632;
		}

		if (manual != 0) {
			if (lobMode != 0) {
				heroState[5] = 86016 + (charge << 8);
			}
			if ((nextRandom() & 0xff) < 168 && charge > 52) {
				// Addition binds before the shift, so this adds (8192 + charge) * 8.
				heroState[5] += 8192 + charge << 3;
			}
		} else if (hard != 0 || wide != 0) {
			// For any nonzero distance the first term is 4096, so lift is 4864 * 12288 >> 9 =
			// 116736, and the final value is 124032, or 186048 for a wide shot.
			int lift = ((distance << 14) / (distance << 6 >> 4) + 768) * 12288 >> 9;
			if (wide != 0) {
				lift = lift * 3 >> 1;
			}
			heroState[5] = lift + (lift >> 4);
		}

		// Index 12 at 0 marks a shot; passTo sets it to 1.
		heroState[12] = 0;
		return true;
	}

	/**
	 * Sends the receiver running with action 44 to a point ahead of it toward the goal, then kicks
	 * the ball along the same line with a power clamped to a range. It always returns true.
	 */
	private static boolean passTo(int[] passer, int side, int[] receiver) {
		int fromX = passer[0];
		int fromY = passer[1];
		int toX = receiver[0];
		int toY = receiver[1];
		// The argument of squareRoot is 6400 when the ball's y is 80 and 0 when it is at 0 or 160.
		int reach = squareRoot(6400 - ((heroState[1] >> 16) - 80) * ((heroState[1] >> 16) - 80)) >> 2;
		int goalY = passer[18] == 0 ? 0 : 160;
		int goalAngle = angleOf(48 - (receiver[0] >> 16), goalY - (receiver[1] >> 16));
		// lead the receiver towards the goal
		int leadX = reach * sinTable[goalAngle];
		int leadY = reach * sinTable[goalAngle + 64 & 0xff];
		int passAngle = angleOf(leadX + toX - fromX >> 16, leadY + toY - fromY >> 16);
		int dirX = sinTable[passAngle & 0xff];
		int dirY = sinTable[passAngle + 64 & 0xff];
		// The projection of the passer-to-lead-point offset onto the pass direction; the
		// receiver's run target is that length plus two along the same line.
		int along = (toX - fromX + leadX >> 16) * dirX + (toY - fromY + leadY >> 16) * dirY;

		applyAction(receiver, teamStates[side], dirX * ((along >> 16) + 2) + fromX, dirY * ((along >> 16) + 2) + fromY, 44);

		int speed;
		// The receiver's step count after the new aim stands in for its arrival time and is kept
		// at 5 or more so the division below stays defined.
		if ((speed = receiver[6]) < 5) {
			speed = 5;
		}
		receiver[21] = 50;

		// Power grows with the projected length over the step count plus a square term, is capped
		// at 7/4 of the passer's speed byte, and then raised to at least 150, so the floor wins
		// over a lower cap.
		int power = along / (speed << 16) * 8 + 15 & 0xff;
		int total = power + ((along >> 1) * (along >> 17) * 3 >> 1 >> 16);
		int maxPower = (passer[34] >> 16 & 0xff) * 7 >> 2;
		if (total > maxPower) {
			total = maxPower;
		}
		if (total < 150) {
			total = 150;
		}

		kickBall(passer, passAngle, total);
		heroState[12] = 1;
		return true;
	}
}

/*
 * A Canvas that is also Runnable, whose applyAction moves a unit, an int array of indexed fields,
 * into a new state. Each state owns four bytes of stateTable: an action for setAction, a bit mask
 * of side effects, and values for fields 27 and 26, where a negative byte leaves the field
 * unchanged. Per-state code then adjusts velocity, angle or timers, often aiming at playerState
 * through sinTable and whiteNapedCrane.atanLookup. It may record the unit in the shared statics
 * activeUnit or grabbedSegment.
 */
import javax.microedition.lcdui.Canvas;

public class earthworm extends Canvas 
	implements Runnable {

	public static int keyState;

	public static int difficulty;

	private static int[] playerState;

	private static int[] activeUnit;

	private static int[][][] extraUnits;

	private static int[] grabbedSegment;

	private static int[] sinTable;

	private static int[][] animFrames;

	public static int[][] counters;

	private static byte[] stateTable;

	private static int lastDir;

	private static boolean altAnimation;

	private static int[] actionTable;

	private static int animTick2;

	private static int cooldown;

	private static int lastAngle;

	private static int frameCounter;

	/**
	 * A null unit returns with no change; stateIdx*4+3 must lie inside stateTable.
	 */
	private static void applyAction(int[] unit, int unitIdx, int dir, int colFlag, int stateIdx) {
		int action = 0;
		int stateBase = stateIdx << 2;
		if (unit == null) return;
		// The old state is kept only so state 9 can tell whether it came from state 32.
		int prevState = unit[25];
		unit[25] = stateIdx;
		// Flags from the previous state are dropped; later branches set fresh bits, such as bit 1
		// for state 9 or 0x800 for states 77 and 14.
		unit[10] = 0;
		if (stateTable[stateBase + 0] >= 0) {
			setAction(unit, stateTable[stateBase + 0]);
		}
		if (stateTable[stateBase + 2] >= 0) {
			unit[27] = (int) stateTable[stateBase + 2];
		}
		if (stateTable[stateBase + 3] >= 0) {
			unit[26] = (int) stateTable[stateBase + 3];
		}
		// Mask bits: 1 clears velocity, 2 sets field 6 to 32, 4 clamps with the given dir and
		// colFlag, else 8 clamps with the stored fields 18 and 19, and 16 then stores the new
		// pair. 32 makes the unit activeUnit, and 64 reloads field 27 at the end.
		action = stateTable[stateBase + 1];
		if ((action & 1) != 0) {
			clearVelocity(unit);
		}
		if ((action & 2) != 0) {
			unit[6] = 32;
		}
		if ((action & 4) != 0) {
			clampPosition(unit, dir, colFlag);
		} else if ((action & 8) != 0) {
			clampPosition(unit, unit[18], unit[19]);
		}
		if ((action & 16) != 0) {
			unit[18] = dir;
			unit[19] = colFlag;
		}
		if ((action & 32) != 0) {
			activeUnit = unit;
		}
		if (stateIdx == 9) {
			int[] u = unit;
			u[10] |= 1;
			if (prevState != 32) {
				unit[48] = 0;
			} else {
				int[] ps = playerState;
				ps[10] &= ~0x200;
			}
			grabbedSegment = unit;
			if ((int) counters[unitIdx][0] == 1) {
				lastDir = -1;
			}
		} else if (stateIdx == 48) {
			if (unit[30] < 10) {
				// compute angle toward player, store as velocity
				int dx = playerState[0] + (playerState[3] * unit[30]) - unit[0];
				dx = dx >> 8;
				int dy = playerState[1] + (playerState[4] * unit[30]) - unit[1];
				dy = dy >> 8;
				int ang = whiteNapedCrane.atanLookup(dx, dy);
				unit[3] = (int) sinTable[ang & 0xff];
				// Adding 64 to a 256-step angle is a quarter turn, so this reads the cosine.
				unit[4] = (int) sinTable[(ang + 64) & 0xff];
				unit[17] = ang;
			}
			// The 3/2 boost also applies when unit[30] is 10 or more, scaling the velocity the
			// unit already has.
			unit[3] = (unit[3] * 3) >> 1;
			unit[4] = (unit[4] * 3) >> 1;
		} else if (stateIdx == 62) {
			int margin = 5;
			if (difficulty == 3) { margin = 10; }
			unit[49] = unit[30];
			// With difficulty 2, margin 5 gives the range 6 to 10, so unit[30] = 20 becomes 10.
			if (unit[49] > margin * difficulty) { unit[49] = margin * difficulty; }
			if (unit[49] < (margin - 2) * difficulty) { unit[49] = (margin - 2) * difficulty; }
			// Difficulty 2 and unit[39] = 128 give 1 + (50*128 >> 8) = 26.
			unit[50] = 1 + (((25 * difficulty) * (256 - unit[39])) >> 8);
			unit[28] = playerState[18];
		} else if (stateIdx == 75) {
			if (playerState[2] >= 4896 * 64) {
				setAction(unit, 2);
			} else {
				setAction(unit, 3);
			}
		} else if (stateIdx == 79) {
			if (keyState == 32 || keyState == 8388608) {
				// These key states allow only angle 0 or 192 by the parity of unit[13]; otherwise
				// one of six angles from 0 to 160.
				unit[17] = (unit[13] & 1) * 6 * 32;
			} else {
				unit[17] = (unit[13] % 6) * 32;
			}
			unit[16] = unit[17];
		} else if (stateIdx == 81) {
			unit[17] = (unit[13] & 1) * 6 * 32;
			unit[16] = unit[17];
		} else if (stateIdx == 77 || stateIdx == 14) {
			unit[10] |= 0x800;
		} else if (stateIdx == 86) {
			unit[27] = 200;
			unit[26] = 47;
		} else if (stateIdx == 10) {
			// unit[30] = 128 gives 10 + (42*128 >> 8) = 31.
			unit[27] = 10 + ((42 * unit[30]) >> 8);
			playerState[19] = unit[16] = unit[20];
			unit[17] = unit[29];
			cooldown = 0;
			lastAngle = unit[17];
		} else if (stateIdx == 13) {
			unit[17] = unit[16] = unit[29];
			lastDir = -1;
		} else if (stateIdx == 26) {
			int[] ex = extraUnits[unitIdx][0];
			ex[10] = 0;
		} else if (stateIdx == 27) {
			unit[49] = unit[30] >> 1;
			unit[50] = 4;
		} else if (stateIdx == 30) {
			if (altAnimation) {
				if ((whiteNapedCrane.nextRandom() & 127) < 64) {
					setAction(unit, 20);
				} else {
					setAction(unit, 21);
				}
			} else {
				setAction(unit, 13);
			}
		} else if (stateIdx == 32) {
			unit[22] = 1;
			clearVelocity(playerState);
		} else if (stateIdx == 36) {
			unit[50] = 0;
		} else if (stateIdx == 37 || stateIdx == 38) {
			unit[3] = unit[3] >> 1;
			unit[4] = unit[4] >> 1;
		} else if (stateIdx >= 39 && stateIdx <= 59) {
			// Seven ints per state from 39: action, alternate action used when unit[20] is
			// nonzero, and the projectSegment argument; a negative entry skips its step.
			int p = (stateIdx - 39) * 7;
			if (actionTable[p + 0] >= 0) {
				setAction(unit, (unit[20] != 0) ? actionTable[p + 1] : actionTable[p + 0]);
			}
			if (actionTable[p + 2] >= 0) {
				projectSegment(unit, extraUnits[unitIdx][0], extraUnits[unitIdx][1], actionTable[p + 2]);
			}
			if (stateIdx == 40 || stateIdx == 42 || stateIdx == 44 || stateIdx == 46) {
				playerState[10] = 0;
			}
		}
		if (stateIdx == 87) {
			int angle = 0;
			// Units left of 768*4096 head at angle 190, the others at 64, with speed scaled by
			// 300/256.
			if (unit[0] < 768 * 4096) {
				angle = 190;
			} else {
				angle = 64;
			}
			unit[17] = (int) angle;
			unit[16] = (int) angle;
			unit[3] = ((int) sinTable[angle & 0xff] * 300) >> 8;
			unit[4] = ((int) sinTable[(angle + 64) & 0xff] * 300) >> 8;
			unit[27] = 15;
			unit[6] = 255;
			unit[23] = 28;
		} else if (stateIdx == 85) {
			// compute angle toward player, store as velocity
			int dx = playerState[0] + (playerState[3] * unit[30]) - unit[0];
			dx = dx >> 8;
			int dy = playerState[1] + (playerState[4] * unit[30]) - unit[1];
			dy = dy >> 8;
			int ang = whiteNapedCrane.atanLookup(dx, dy);
			unit[3] = ((int) sinTable[ang & 0xff] * 3) >> 1;
			unit[4] = ((int) sinTable[(ang + 64) & 0xff] * 3) >> 1;
			unit[17] = ang;
		}
		// Checked last, so it uses the unit[23] that state 87 sets and overrides earlier writes to
		// field 27.
		if ((action & 64) != 0) {
			unit[27] = (int) animFrames[unit[23]][3];
		}
	}

}

/*
 * Plans a creature's next movement, either by filling shared Bezier control-point arrays (targetX,
 * targetY2, pointZ) plus a per-frame step, or by writing a direct velocity into playerState.
 * Positions in playerState and in the from/to arrays are shifted right by 10 before storage, and
 * bezierBlend scales them back up. The planners also reset shared flags and counters (jumping,
 * hit, frameCount, the cached paths), so a new plan starts from a clean state.
 */
import javax.microedition.lcdui.Canvas;

public class earthworm
  extends Canvas
  implements Runnable
{

	/* target/state variables used by the camera-follow and turn routines */
	private static int targetX2;
	private static int targetY;
	private static int lungeForce;
	private static int midShade;
	private static int endShade;
	private static int aggression;

	/* Bezier control point storage (x, y, z of four points) */
	private static int[] targetX;
	private static int[] targetY2;
	private static int[] pointZ;
	public static int[][] counters;

	private static int[] playerState;
	private static int meterA;
	private static int frameCount;
	private static int currentSide;
	private static int frameIndex2 = 0;
	/**
	 * The table has 256 entries; adding 64 and masking with 0xFF reads the value a quarter turn
	 * ahead.
	 */
	private static int[] sinTable;

	/* cached path buffers, cleared by beginTurn */
	private static int[] cachedPathA;
	private static int[] cachedPathB;

	private static int[] scratch;

	/* boolean flags driving behaviour */
	private static boolean heightsChanged;
	private static boolean alertFlag;
	private static boolean altAnimation;
	private static boolean altKeyDown;
	private static boolean hasPath;
	private static boolean jumping;
	private static boolean hit;

	private static int cursorX;
	private static int cursorY;
	private static int frameCounter;
	private static int mapHeightTiles;

	/**
	 * Plans a curved path from playerState's position to (targetX2, targetY). Flag bits 1 and 2
	 * bow the middle control points sideways, and bit 8 steers the path from the cursor.
	 */
	private static void setupCameraFollow(int[] state, int flags)
	{
		int offset = 0;
		heightsChanged = true;
		// Packs state[13] and the current side into one index, with the side in bit 0.
		frameIndex2 = (state[13] << 1 | currentSide);
		
		counters[currentSide][10] += 1;
		int dir = playerState[0] - targetX2 < 0 ? -1 : 1;
		
		// Each coordinate is shifted down by 8 before squaring, and the sum by a further 16, so
		// that sqrt works on a small value that does not overflow.
		int dxTarget = targetX2 - playerState[0] >> 8;
		int dyTarget = targetY - playerState[1] >> 8;
		
		int dist = whiteNapedCrane.sqrt(dxTarget * dxTarget + dyTarget * dyTarget >> 16);
		
		int angle = whiteNapedCrane.atanLookup(dxTarget, dyTarget);
		
		int cosV = sinTable[angle];
		int sinV = sinTable[(angle + 64 & 0xFF)];
		
		if ((flags & 0x1) != 0) { offset = (dist >> 4 << 6) * dir; }
		else if ((flags & 0x2) != 0) { offset = (dist >> 3 << 6) * dir; }
		
		if ((flags & 0x8) != 0)
		{
			offset = cursorX - 50 << 2;
			// The angle and distance were already taken from the unadjusted target, so this shift
			// moves only the final control point.
			targetX2 -= (cursorX - 50 << 8) * aggression >> 2;
			lungeForce += (cursorY - 50) * aggression >> 2;
		}
		
		playerState[10] = 64;
		
		playerState[3] = 0;
		playerState[4] = 12;
		// Clamping to 4 keeps the quarter and three-quarter points apart and makes segs at least
		// 1.
		if (dist < 4) { dist = 4; }
		
		targetX[0] = (playerState[0] >> 10);
		targetY2[0] = (playerState[1] >> 10);
		pointZ[0] = (playerState[2] >> 10);
		
		targetX[1] = (playerState[0] + cosV * (dist / 4) >> 10) + offset;
		targetY2[1] = (playerState[1] + sinV * (dist / 4) >> 10);
		pointZ[1] = midShade;
		
		targetX[2] = (playerState[0] + cosV * (dist * 3 / 4) >> 10) + offset;
		targetY2[2] = (playerState[1] + sinV * (dist * 3 / 4) >> 10);
		pointZ[2] = endShade;
		
		targetX[3] = (targetX2 >> 10);
		targetY2[3] = (targetY >> 10);
		pointZ[3] = (lungeForce >> 2);
		
		// For example, dist 40 with aggression below 50 gives segs 13, so the step is 256/13 = 19
		// per frame.
		int segs = dist / (aggression < 50 ? 3 : 4);
		int step;
		if (segs != 0) {
			step = 256 / segs;
		} else {
			step = 4;
		}
		
		playerState[4] = step;
		
		// Only a flags value of exactly 4 clears playerState[10]. Combined bits keep the value 64.
		if (flags == 4) { playerState[10] = 0; }
		
		jumping = false;
		hit = false;
		frameCount = 0;
	}

	private static void applyHeadingVelocity(int[] state, int flags)
	{
		int offset = 0;
		playerState[10] = 0;
		
		alertFlag = true;
		
		int speed = 100;
		
		// Velocity follows the heading in state[17], at twice the table amplitude. The flags
		// argument is not read.
		playerState[3] = sinTable[state[17]] * 2;
		playerState[4] = sinTable[(state[17] + 64 & 0xFF)] * 2;
		playerState[5] = 131072;
		
		jumping = false;
		hit = false;
		frameCount = 0;
	}

	private static void beginTurn(int[] from, int[] to, int mode)
	{
		int offset = 0;
		int speedScale = 0;
		
		alertFlag = true;
		
		scratch[6] = 0;
		// Bits 2 and 4 raise the arc: offset sets the base height and speedScale sets how much
		// height each unit of distance adds.
		if ((mode & 0x2) != 0) { offset = 313344; speedScale = 18092; }
		else if ((mode & 0x4) != 0) { offset = 384000; speedScale = 18092; }
		
		playerState[3] = 0;
		playerState[4] = 12;
		
		// Clears bit 0x80 and sets bit 0x20 of the mode flags.
		playerState[10] &= -129;
		playerState[10] |= 32;
		
		int dxTarget = to[0] - from[0] >> 8;
		int dyTarget = to[1] - from[1] >> 8;
		
		int dist = whiteNapedCrane.sqrt(dxTarget * dxTarget + dyTarget * dyTarget >> 16);
		
		int angle = whiteNapedCrane.atanLookup(dxTarget, dyTarget);
		
		int cosV = sinTable[angle];
		int sinV = sinTable[(angle + 64 & 0xFF)];
		
		// Mode bit 1 sets flag 0x400 and launches with a velocity instead of building a curve.
		if ((mode & 0x1) != 0) {
			playerState[10] |= 0x400;
			int scaled = dist * 24576;
			int ratio = ((dist << 16) + (((scaled >> 8) * (scaled >> 8) >> 8) * 232 >> 1)) / scaled;
			
			int dxFull = to[0] - from[0];
			int dyFull = to[1] - from[1];
			
			// On hops shorter than 8, the displacement is doubled before being divided into steps.
			if (dist < 8) { dxFull <<= 1; dyFull <<= 1; }
			
			int dxStep = dxFull / (ratio + 5);
			int dyStep = dyFull / (ratio + 5);
			
			// For example, dist 20 gives a weight of 280, so each step is scaled by 280/256.
			int weight = 260 + (40 - dist);
			playerState[3] = (dxStep * weight >> 8);
			playerState[4] = (dyStep * weight >> 8);
			playerState[5] = (dist * 503807 >> 7);
		} else {
			playerState[10] &= -1025;
			
			targetX[0] = (from[0] >> 10);
			targetY2[0] = (from[1] >> 10);
			pointZ[0] = (from[2] >> 10);
			// On short hops both inner control points sit at the midpoint.
			if (dist > 10) {
				targetX[1] = (from[0] + cosV * (dist / 4) >> 10);
				targetY2[1] = (from[1] + sinV * (dist / 4) >> 10);
				targetX[2] = (from[0] + cosV * (dist * 3 / 4) >> 10);
				targetY2[2] = (from[1] + sinV * (dist * 3 / 4) >> 10);
			} else {
				targetX[1] = (from[0] + cosV * (dist / 2) >> 10);
				targetY2[1] = (from[1] + sinV * (dist / 2) >> 10);
				
				targetX[2] = targetX[1];
				targetY2[2] = targetY2[1];
			}
			
			// The peak height grows with distance, and the endpoint drops back to the base offset.
			pointZ[1] = ((offset + dist * speedScale) >> 10);
			pointZ[2] = ((offset + dist * speedScale) >> 10);
			
			targetX[3] = (to[0] >> 10);
			targetY2[3] = (to[1] >> 10);
			pointZ[3] = ((offset + 0) >> 10);
			
			// For example, dist 20 gives a step of 256/10 = 25. If dist is below 2, the step falls
			// back to 4.
			int segs = dist / 2;
			int step;
			if (segs != 0) {
				step = 256 / segs;
			} else {
				step = 4;
			}
			
			playerState[4] = step;
		}
		
		meterA = 0;
		
		altAnimation = false;
		altKeyDown = false;
		
		// Clearing the cached paths stops a stale route from being reused after the turn.
		cachedPathA = null;
		cachedPathB = null;
		hasPath = false;
	}

	//Cubic Bezier blend of four control points at the parameter held in out[3] (0..256).
	private static void bezierBlend(int[] out, int[] xs, int[] ys, int[] zs)
	{
		int t = out[3];
		
		int u = 256 - t;
		// The four weights sum to about 4096; at t 128 they are 512, 1536, 1536 and 512.
		int b0 = u * u * u >> 12;
		int b1 = 3 * (u * u) * t >> 12;
		int b2 = 3 * u * (t * t) >> 12;
		
		int tt = t;
		int t3 = tt * tt * tt >> 12;
		
		// Shifting the weighted sum right by 2 gives the control point times 1024, which undoes
		// the right shift by 10 that the planners applied.
		out[0] = (xs[0] * b0 + xs[1] * b1 + xs[2] * b2 + xs[3] * t3 + 0 >> 2);
		out[1] = (ys[0] * b0 + ys[1] * b1 + ys[2] * b2 + ys[3] * t3 + 0 >> 2);
		out[2] = (zs[0] * b0 + zs[1] * b1 + zs[2] * b2 + zs[3] * t3 + 0 >> 2);
	}

}

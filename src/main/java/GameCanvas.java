/*
 * Runs the whole game on one canvas: a background thread calls run() about every 66 ms, which
 * updates the current screen and then repaints, and paint() draws the same screen. Match state is
 * held in static int arrays. players[side][slot] holds each player's 16.16 fixed-point position,
 * velocity, state and animation fields, ball holds the ball, and teams holds each side's score and
 * meter fields. During play, updatePlay moves playPhase forward, runs the AI and the human side
 * through updatePlayer, and moves every body in updateBall; updateCamera then applies the ball's
 * physics, goals and walls. paintField projects the pitch to the screen, draws sprites sorted by
 * depth and writes each draw into a ring buffer that the replay screen plays back. Key callbacks
 * only write keyCode, which the game thread reads and clears.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by the constructor; run() calls exitGame on it once the screen becomes 8.
	 */
	public static GameMIDlet midlet;

	public static SoundManager sound;

	public static GameUtil util;

	public static MenuScreen menu;

	/**
	 * Idle deadline in milliseconds. Each key press moves it 60 s ahead, and play (screen 6) drops
	 * back to the menu once the clock passes it.
	 */
	private static long lastInputTime;

	/**
	 * Effect indices follow this order: playEffect(0) is used for shots and passes, 1 for a goal,
	 * 2 for tricks, 3 when a gamebreaker starts and 4 for slide tackles.
	 */
	private static String[] menuSoundNames = {"passshoot", "goal", "trick", "gamebreaker", "slidetackle"};

	private static String[] musicNames = {"music"};

	private static Thread gameThread;

	private static Image[] logoImages;

	private static Image[] frameImages;

	/**
	 * One bit per player, taken from player[14]. updateBall applies a player's velocity only while
	 * that player's bit is set. Bit 0 is side 0 slot 3 and bit 7 is side 1 slot 0, which matches
	 * the order updateBall walks the players.
	 */
	private static int movingMask;

	/**
	 * Action bits produced through keyMap: 1, 2, 4 and 8 are directions, 16 is action, 32 pauses,
	 * 64 and 128 request tricks. Key callbacks write it under the canvas lock and consumers clear
	 * it.
	 */
	public static int keyCode;

	/**
	 * Screen entered after a loading or pause screen finishes. setScreen(9) and the idle path
	 * choose it before switching to screen 3.
	 */
	public static int nextScreen;

	/**
	 * Height in pixels of the black bars during a gamebreaker. It grows by one each frame up to
	 * 32.
	 */
	private static int letterboxHeight;

	/**
	 * Frames left before lastToucher is forgotten. kickBall sets 8 and releaseBall sets 5; at zero
	 * updatePlay resets it to 1000 and clears lastToucher.
	 */
	private static int touchCooldown;

	/**
	 * player[14] bit of the last kicker, or -1. updateBall skips that player when checking for
	 * ball contact, so a kick is not picked straight back up by its kicker.
	 */
	private static int lastToucher;

	/**
	 * Shared counter with a different meaning per screen and phase: frames before init, a
	 * millisecond timestamp on the splash screen, phase countdowns, the gamebreaker frame count,
	 * and the AI pass-selection delay.
	 */
	private static int stateTimer;

	/**
	 * Play state as a single bit (1, 4, 8, 16, 32, 64, 128, 256) so that checks such as playPhase
	 * & 288 test several phases at once. On the splash screen it indexes the splash image.
	 */
	private static int playPhase;

	/**
	 * Counts down from 20 on loading and pause screens. After it passes zero, its negation is the
	 * load stage, and the screen switches when stage 14 is reached.
	 */
	private static int transitionTimer;

	/**
	 * Meter level (teams[x][7]) at or above which a trick request becomes a gamebreaker.
	 */
	public static int penaltyThreshold;

	/**
	 * Frames to wait before the next step of a sharp turn. lastTurnKeys holds the direction bits
	 * that started the turn, so pressing a different direction skips the wait.
	 */
	private static int turnDelay;

	private static int lastTurnKeys;

	/**
	 * Side (0 or 1) that last took the ball. takeBall sets it and it decides which activePlayers
	 * entry counts as the carrier.
	 */
	private static int possessionTeam;

	private static int possessorRole;

	/**
	 * Slot of the last player to take the ball. A goal copies it into scorerIndex.
	 */
	private static int lastPossessorIndex;

	private static int gamebreakerPlayer;

	private static int gamebreakerTeam;

	/**
	 * Slot and side credited with the goal; the replay screen uses both to choose its captions.
	 */
	private static int scorerIndex;

	private static int scoringTeam;

	/**
	 * Slot chosen in restart state 15. State 9 passes to it once its throw animation finishes.
	 */
	private static int passReceiver;

	private static int kickoffFlag;

	private static int pendingTargetA;

	private static int pendingTargetB;

	/**
	 * Charge levels from 5 up to 100, rising by 20 per held frame. The value 5 means idle: release
	 * logic only fires above 5 and the power bar draws 5 as empty.
	 */
	private static int shotPower;

	private static int passPower;

	/**
	 * Screen-space camera centre in pixels. The value 1073741824 is a sentinel that makes
	 * paintField jump straight to the target instead of easing.
	 */
	private static int cameraX = 0;

	private static int cameraY = 0;

	/**
	 * Eight-way direction of the ball's last movement (0 to 7), used to decide which way the
	 * ball's spin frame turns.
	 */
	private static int ballDirection;

	/**
	 * Sum of zoneWeights over opponents within 12 units of the ball. chooseTargets keeps it up to
	 * date and AI carriers turn it into danger.
	 */
	private static int pressure;

	/**
	 * Next outfield slot (1 to 3) that a human switch selects. Any change of possession resets it
	 * to 1.
	 */
	private static int switchCycle;

	/**
	 * Set to 1 by a failed load stage. updateLoadingScreen then frees everything and restarts the
	 * countdown.
	 */
	private static int loadError;

	/**
	 * Threshold handed to chooseTargets for the AI's pass options. It is 1000 by default, which no
	 * open-space score (at most 256) can beat; an AI carrier lowers it as danger rises.
	 */
	private static int aiAggression;

	/**
	 * Carrier's facing as an angle from 0 to 255, used by chooseTargets to keep only teammates in
	 * front.
	 */
	private static int heading;

	/**
	 * Slot of the carrier whose passing options chooseTargets should score, or -1 when no carrier
	 * sets it this frame.
	 */
	private static int controlledIndex;

	/**
	 * Charge of the human defending button, from 0 to 100. On release, more than 50 queues a slide
	 * tackle and 6 to 50 requests a player switch.
	 */
	private static int switchCharge;

	/**
	 * Frames left to show messageTexts[messageIndex]. Trick scripts set both through opcode 29.
	 */
	private static int messageTimer;

	private static int messageIndex;

	/**
	 * Four-bit counter that advances once per replay frame; the replay icon shows while it is
	 * above 8.
	 */
	private static int blinkCounter;

	/**
	 * Two-bit counter that cycles through the four normal tricks on each human trick request.
	 */
	private static byte trickCycle;

	private static int[] walkCycle = {0, 1, 2, 1};

	/**
	 * Extra frame offset for each two-step chunk of the run cycle, used by paintShadow.
	 */
	private static int[] runFrames = {0, 1, 0, 0, 1, 0};

	/**
	 * Scratch sprite of 10 ints, used to project the camera target, trail points and replay
	 * shadows without touching real sprites.
	 */
	private static int[] scratchSprite = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Ball fields: 0 to 2 are x, y and height, 3 to 5 are screen x, y and lift from project, 6 to
	 * 8 are velocity, 10 marks it as held, 11 and 12 mark a pass in flight and its receiver slot,
	 * 13 and 14 are the dribble offset, 18 is the half, and 19 is the spin frame.
	 */
	private static int[] ball;

	/**
	 * Receiver shown during a restart. cycleTarget moves it and paintField copies it into
	 * highlightedPlayer.
	 */
	private static int[] passTarget;

	private static int[] highlightedPlayer;

	/**
	 * Sprite array the camera follows; paintField copies its first 10 ints. It points at the ball,
	 * a scorer, or a pass target.
	 */
	private static int[] cameraTarget;

	/**
	 * Kickoff spots per slot in 16.16 units: x is 48, 24, 48, 72 and y is 2, 60, 55, 60. For a
	 * team with end 0 the y value is mirrored to 160 - y.
	 */
	private static int[] kickoffX = {3145728, 1572864, 3145728, 4718592};

	private static int[] kickoffY = {131072, 3932160, 3604480, 3932160};

	/**
	 * Restart spots per slot, with x the same as kickoff and y of 2, 30, 35, 30 before mirroring.
	 * The side without the ball is placed 40 units further out.
	 */
	private static int[] restartX = {3145728, 1572864, 3145728, 4718592};

	private static int[] restartY = {131072, 1966080, 2293760, 1966080};

	/**
	 * Set to 72 whenever sortNearestTeammates runs, and decremented while a switch is pending.
	 */
	private static int switchTimer;

	/**
	 * Filled at level load and used as a 256-step sine table: sineTable[a] gives the x step and
	 * sineTable[a + 64 & 255] the y step for angle a.
	 */
	private static int[] sineTable;

	/**
	 * For each opponent slot, the zone and sector it was counted in on the previous frame, or -1.
	 * This lets chooseTargets remove the old counts before adding new ones.
	 */
	private static int[] zoneSlots;

	private static int[] sectorSlots;

	/**
	 * Human player currently under control. It gets the selection marker and is kept out of
	 * highlightedPlayer and passTarget.
	 */
	private static int[] controlledPlayer;

	/**
	 * Occupancy cell last counted for each side and slot, or -1, so that a player is counted in
	 * only one cell.
	 */
	private static int[][] gridSlots;

	/**
	 * Per-side fields: 0 side, 2 target mode, 3 counter, 4 end, 5 goals, 6 points, 7 meter (0 to
	 * 100), 8 meter baseline, 9 multiplier (1 to 3), 10 flag frame, and 11 to 14 are match
	 * statistics.
	 */
	private static int[][] teams;

	/**
	 * Player array currently in focus for each side, such as the carrier, the controlled defender
	 * or the receiver. Reassigning an entry changes who the human controls.
	 */
	private static int[][] activePlayers;

	/**
	 * Endpoints of two segments in whole units, filled for GameUtil.intersectLines.
	 */
	private static int[][] lineBuffer = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};

	/**
	 * Two sides of four slots with 75 ints each; slot 0 is the keeper. Indices 50 onward serve as
	 * registers for trick scripts.
	 */
	public static int[][][] players;

	// Trick scripts: each step is {opcode, args...}; opcode 8 ends the frame, 9 ends the script.
	private static int[][][] trickScripts = {{{1, 30, 3}, {19, 1, 40, 1}, 
			{19, 1, 2, 131072}, 
			{15, -6}, 
			{8}, {1, 30, 3}, {29, 0}, 
			{19, 1, 2, 327680}, 
			{19, 0, 2, 327680}, 
			{8}, {1, 30, 3}, {19, 1, 2, 393216}, {19, 0, 2, 393216}, {8}, {1, 30, 3}, {19, 1, 2, 327680}, {19, 0, 2, 393216}, {8}, {1, 30, 2}, {19, 1, 2, 262144}, {19, 0, 2, 393216}, {8}, {12, 900, 27}, {1, 30, 2}, {19, 1, 2, 131072}, {19, 0, 2, 393216}, {8}, {17, 0, 41}, {5, 0, 1, 0}, {19, 0, 8, 458752}, {26, 18}, {8}, {1, 30, 2}, {19, 1, 2, 0}, {8}, {1, 30, 5}, {8}, {1, 30, 5}, {8}, {1, 30, 5}, {8}, {1, 30, 5},{8},
			{19, 1, 40, 0},{8},{8},{8},{8},{8},{8},{21},{8},{8},{8},{8},{8},{8},{8},{8},{8},{21},{8},{8},{8},{8},{8},{8},{8},{8},{8},{21},{8},{8},{8},{8},{8},{8},{8},{21},{8},{8},{8},{8},{8},{8},{21},{8},{8},{8},{7},{9,10},}, {{1, 30, 0}, {29, 1}, {12, 900, 27}, {27, 0, 1}, {8}, {1, 30, 0}, {19, 1, 2, 131072}, {8}, {1, 30, 0}, {19, 1, 2, 131072}, {14, 131072, 0}, {8}, {1, 30, 0}, {19, 1, 2, 65536}, {14, 98304, 0}, {8}, {1, 30, 0}, {19, 1, 2, 65536}, {8}, {1, 30, 0}, {19, 1, 2, 0}, {14, 65536, 0}, {8}, {8}, {8}, {8}, {8}, {14, -65536, 0}, {8}, {14, -65536, 0}, {8}, {14, -65536, 0}, {8}, {14, -65536, 0}, {8}, {14, -32768, 0}, {8}, {13}, {8}, {7}, {11, 200}, {25}, {9, 10}}, {{1, 30, 0}, {17, 2, 30}, {12, 900, 27}, {27, 0, 1}, {8},

			{29, 2}, {16, 3, 1}, {15, 4}, {8}, {16, 3, 1}, {15, 4}, {8}, {14, 65536, 0}, {8}, {14, 65536, 0}, {16, 3, 1}, {15, 2}, {8}, {14, 65536, 0}, {8}, {16, 3, 1}, {15, 2}, {8}, {14, 65536, 0}, {8}, {16, 3, 1}, {15, 3}, {8}, {16, 3, 1}, {15, 3}, {8}, {14, -65536, 0}, {8}, {16, 3, 1}, {15, 3}, {8}, {14, -65536, 0}, {8}, {16, 3, 1}, {15, 4}, {14, -65536, 0}, {8}, {11, 600}, {25}, {18, 2, 30}, {15, 255}, {7}, {9, 10}}, {{1, 30, 2}, {12, 900, 27}, {27, 0, 1}, {8}, {29, 3}, {1, 30, 2}, {8}, {1, 30,

			2}, {8}, {1, 30, 2}, {8}, {19, 1, 2, 393216}, {19, 0, 2, 393216}, {1, 30, 5}, {8}, {1, 30, 5}, {19, 1, 2, 524288}, {19, 0, 2, 524288}, {14, 65536, 0}, {8}, {1, 30, 5}, {14, 65536, 0}, {19, 1, 2, 393216}, {19, 0, 2, 393216}, {8}, {14, 32768, 0}, {1, 30, 5}, {8}, {1, 30, 5}, {8}, {8}, {8}, {14, -32768, 0}, {8}, {14, -32768, 0}, {8}, {14, -32768, 0}, {8}, {14, -32768, 0}, {7}, {11, 600}, {25}, {9, 10}}, {{12, 900, 27}, {28}, {27, 0, 1}, {29, 4}, {1, 30, 3}, {20}, {8}, {8}, {8}, {14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {8}, {8}, {8}, {8}, {8}, {14, -131072, 0}, {8}, {14, -131072, 0}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {7}, {9, 10}},

			{{12, 900, 27}, {28}, {27, 0, 1}, {1, 30, 3}, {29, 5}, {19, 0, 8, 327680}, {20}, {19, 0, 8, 327680}, {8}, {8}, {16, 3, 1}, {8}, {14, 65536, 0}, {8}, {16, 3, 1}, {14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {16, 3, 1}, {14, 65536, 0}, {8}, {8}, {16, 3, 1}, {8}, {8}, {8}, {16, 3, 1}, {8}, {14, -131072, 0}, {8}, {16, 3, 1}, {14, -131072, 0}, {8}, {16, 3, 1}, {8}, {8}, {16, 3, 1}, {8}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {7}, {9, 10}}, {{1, 108, 0}, {19, 1, 40, 1}, {30, 900, 27}, {12, 900, 27}, {10, 0}, {5, 10, 1}, {29, 6}, {19, 0, 8, 524288},

			{8}, {8}, {8}, {1, 108, 0},  {8}, {8}, {1, 108, 5}, {8}, {1, 108, 5}, {8}, {1, 108, 5}, {8}, {22, 1200}, {11, 500}, {1, 108, 5}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {19, 1, 40, 0}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {8}, {7}, {9, 10}}, {{10, 0}, {29, 7}, {19, 0, 20, 1}, {1, 30, 2}, {8}, {23, -1}, {7}, {11, 200}, {9, 0}}, {{10, 0}, {29, 8}, {19, 0, 20, 2}, {1, 16, 0}, {23, -1}, {10, 0}, {8}, {1, 16, 0}, {8}, {1, 16, 0}, {8}, {1, 16, 0}, {8}, {1, 78, 0}, {7}, {11, 200}, {9, 0}}, {{10, 0}, {29, 9}, {19, 0, 20, 2}, {1, 16, 0}, {23, -1}, {10, 0},

			{8}, {1, 16, 0}, {8}, {1, 16, 0}, {8}, {1, 16, 0}, {8}, {1, 78, 0}, {7}, {11, 200}, {9, 0}}, {{29, 10}, {1, 30, 0}, {10, 1}, {8}, {8}, {11, 200}, {22, 0}, {7}, {8}, {8}, {8}, {8}, {1, 30, 0}, {8}, {8}, {9, 0}}};

	public static int[][] teamColors 	 = {{7, 255, 0, 0}, {8, 235, 0, 0}, {9,  205, 0, 0}, {1, 0, 255, 0}, {2, 0, 200, 0}, {3, 0, 180, 0}};

	/**
	 * Screen ids: 1 startup, 2 splash, 3 menu loading, 4 and 7 menus, 5 level loading, 6 play, 8
	 * exit, 9 match end, 10 replay, 11 pause and sound reload.
	 */
	public static int currentScreen;

	/**
	 * Mode 7 keeps the replay buffer when level resources are released. Mode 9, set after a match,
	 * makes menu loading start at stage offset 40.
	 */
	public static int gameMode;

	// Replay ring buffer of 4-short records; a record starting with -32768 marks a new frame.
	private static short[] replayBuffer;

	/**
	 * Next record slot in replayBuffer, always a multiple of 4 and below 8000. During a replay it
	 * instead holds the marker of the frame being shown.
	 */
	private static int replayPos;

	/**
	 * Replay runs from the frame marker at replayStart up to the one at replayEnd.
	 */
	private static int replayStart;

	private static int replayEnd;

	/**
	 * Set to 2 while a replay plays and back to 0 when it ends.
	 */
	private static byte replayMode;

	/**
	 * Set by hideNotify. The next tick then moves to pause screen 11.
	 */
	public static boolean pauseRequested;

	public static int previousScreen;

	/**
	 * hideNotify sets 1. Load stage 10 treats any non-zero value as a request to reload sounds;
	 * updateSoundState tests bit 2.
	 */
	public static int pauseFlag;

	/**
	 * When true, entering play resets teams, players and ball for a new kickoff; when false, play
	 * resumes where it left off.
	 */
	public static boolean kickoffPending;

	/**
	 * Set when the canvas is hidden or pause is pressed. Play and replay then drop back to the
	 * menu, and field painting is skipped.
	 */
	public static boolean hidden;

	private static boolean trickRequested = false;

	/**
	 * paint draws nothing until the constructor has finished setting up.
	 */
	private static boolean ready;

	/**
	 * Contact checks in updateBall only let players touch the ball once open play (phase 32) has
	 * started.
	 */
	private static boolean ballLive;

	private static boolean canShoot;

	private static boolean canPass;

	private static boolean tackleQueued;

	/**
	 * Recomputed each frame from ball[10]. takeBall's return value also updates it: true means the
	 * ball stayed loose.
	 */
	private static boolean ballFree;

	private static boolean passLocked;

	private static boolean shotQueued;

	private static boolean passCharging;

	private static boolean passQueued;

	private static boolean passSelectDisabled;

	private static boolean autoSwitchPending;

	private static boolean targetAhead;

	private static boolean switchRequested;

	private static boolean switchCharging;

	private static boolean volleyShot;

	private static boolean volleyPass;

	private static short[][] spriteData;

	/**
	 * Maps a key code masked to 8 bits onto action bits for keyCode.
	 */
	private static byte[] keyMap;

	private static byte[] keyState;

	/**
	 * Pressure weight for each zone (0 to 7) around the ball.
	 */
	private static byte[] zoneWeights = {50, 50, 30, 10, 10, 10, 30, 50};

	/**
	 * Byte tables loaded per level, indexed like logoImages. Slot 4 is the state table that
	 * placeSprite reads four bytes per state from.
	 */
	private static byte[][] spriteTables;

	/**
	 * Per side, opponent counts in 8-by-8-unit cells stored 16 to a row. For example, a player at
	 * (20, 100) units counts in cell 12 * 16 + 2 = 194.
	 */
	private static byte[][] occupancyGrid;

	/**
	 * Text for each side and slot, indexed side * 4 + slot. The first byte is the length and the
	 * characters follow, as drawText is called with offset 1.
	 */
	public static byte[][] charSprites;

	/**
	 * Opponents near the ball counted per zone (8) and per 32-step angle sector (32).
	 */
	private static byte[] zoneCounts;

	private static byte[] sectorCounts;

	/**
	 * Per ball column (24) and row (32), a bitmask of facing directions blocked near the walls.
	 * For example, columns 0 and 1 hold 0xE0, blocking directions 5, 6 and 7.
	 */
	private static byte[] columnMasks;

	private static byte[] rowMasks;

	/**
	 * Depth buckets of screen y / 4 holding draw ids. -1 marks an empty bucket, and paintField
	 * empties each bucket as it draws it.
	 */
	private static byte[] drawOrder;

	/**
	 * Maps the four direction bits onto an eight-way direction. For example, bit 1 gives 4 and bit
	 * 2 gives 0, and keyCode 5 (bits 1 and 4) gives 5, between them.
	 */
	private static byte[] directionForKey = {0, 4, 0, 0, 6, 5, 7, 0, 2, 3, 1, 0, 0, 0, 0, 0, 0};

	/**
	 * Fence frame for each 16-pixel column along the fence, drawn left to right.
	 */
	private static byte[] fenceTiles = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3};

	/**
	 * Frame and world-pixel position for 20 goal-post pieces. The first 10 are near x 51 to 75 and
	 * the last 10 near x 522 to 554; the near half of the ball picks the set drawn.
	 */
	private static int[] postFrames = {0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13, 13};

	private static int[] postPositions = {56, 114, 67, 103, 75, 93, 59, 147, 57, 136, 55, 127, 51, 105, 52, 110, 53, 115, 54, 120,
			538, 114, 529, 103, 522, 93, 544, 147, 546, 136, 548, 127, 554, 105, 553, 110, 552, 115, 551, 120};

	/**
	 * True while run() is doing a frame's update, false while it repaints.
	 */
	private static boolean updating;

	/**
	 * Ball trail ring of 16 positions. trailHead is the newest entry and trailLength (0 to 11) is
	 * how many of them to draw.
	 */
	private static int trailLength = 0;

	private static int trailHead = 0;

	private static int[] trailX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private static int[] trailY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private static int[] trailZ = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private static int[] celebrationFrames = {0, 1, 2, 2};

	public static byte[][] messageTexts;

	public static byte[][] bannerTexts;

	/**
	 * Digit placeholders. sixDigitText sets the width of the HUD score bars.
	 */
	private static byte[] twoDigitText = {48, 48};

	private static byte[] sixDigitText = {48, 48, 48, 48, 48, 48};

	/**
	 * Four-bit counter that makes a full gamebreaker meter flash on alternate halves of its cycle.
	 */
	private static int flashCounter;

	private static byte[] tileMap;

	private static Image tileImage;

	/**
	 * Wrap-around cache of 192 by 224 pixels holding the pitch tiles, one tile larger than the 176
	 * by 208 screen in each direction.
	 */
	private static Image tileBuffer;

	private static Graphics tileGraphics;

	/**
	 * Tile map size in 16-pixel tiles; level loading uses 38 by 16.
	 */
	private static int mapWidth;

	private static int mapHeight;

	/**
	 * Scroll used for the last tile paint. Integer.MAX_VALUE forces a full redraw.
	 */
	private static int lastScrollX;

	private static int lastScrollY;

	private static int nearestCount;

	/**
	 * Teammate slots and squared distances to the ball, filled by sortNearestTeammates. Entry 0 is
	 * a fixed 500-distance placeholder.
	 */
	private static int[] nearestDistances = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

	private static int[] nearestIndices = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

	/**
	 * Runs only once stateTimer drops below zero. setScreen(1) sets it to 3, so setup happens on
	 * the fourth tick, after the first black frames are shown.
	 */
	public static void init() {
		if (--stateTimer < 0) {
			// Allocates the key tables, loads shared tables and sounds, and creates the menu
			// before the splash starts.
			keyMap = new byte[256];
			keyState = new byte[4];
			GameUtil.loadTables();
			SoundManager.load(menuSoundNames, 5, musicNames, 1);
			menu = new MenuScreen(FIFAStreet2.screen);

			for (int i = 0; i < 256; i++) {
				keyMap[i] = 0;
			}

			// Key codes mapped to action bits: 1-8 directions, 16 action, 32 pause, 64/128 tricks.
			keyMap[50] = 4;
			keyMap[56] = 8;
			keyMap[52] = 1;
			keyMap[54] = 2;
			keyMap[53] = 16;
			keyMap[48] = 16;
			// The byte -128 becomes 128 once keyPressed masks it with 0xFF, which is the second
			// trick bit.
			keyMap[35] = -128;
			keyMap[42] = -128;
			// Diagonal digits combine two direction bits; for example '1' (code 49) maps to 5,
			// which is 4 | 1.
			keyMap[49] = 5;
			keyMap[51] = 6;
			keyMap[55] = 9;
			keyMap[57] = 10;
			// Negative key codes land at the top of the table through key & 0xFF; for example -3
			// becomes 253.
			keyMap[253] = 1;
			keyMap[252] = 2;
			keyMap[255] = 4;
			keyMap[254] = 8;
			keyMap[251] = 16;
			keyMap[250] = 64;
			keyMap[249] = 32;

			activePlayers = new int[2][];
			teams = new int[2][15];
			// Each player's 75 ints hold position, velocity, state, timers and the trick-script
			// registers from index 50 up.
			players = new int[2][4][75];
			ball = new int[21];
			charSprites = new byte[8][17];
			logoImages = new Image[18];
			spriteTables = new byte[18][];
			spriteData = new short[18][];
			frameImages = new Image[3];

			// The three splash images are loaded here and released by updateLogo after the last
			// one.
			for (int i = 0; i < 3; i++) {
				frameImages[i] = GameUtil.loadImage("/logo" + i + ".png", -1);
			}

			// Starts the splash: screen 2 records the current time in stateTimer for the 2-second
			// steps.
			setScreen(2);
			switchRequested = false;
			switchCycle = 1;
		}
	}

	/**
	 * Synchronized so two calls cannot start two loops. run() exits once gameThread is null again.
	 */
	public synchronized void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * run() checks gameThread on each pass, so this ends the loop after the current frame.
	 */
	public synchronized void stopThread() {
		gameThread = null;
	}

	/**
	 * Forces the pause path: run() sees pauseRequested and enters screen 11, which reloads sound
	 * on return. Sound is stopped unless the game is already paused.
	 */
	public void hideNotify() {
		hidden = true;
		transitionTimer = 0;
		pauseRequested = true;
		pauseFlag = 1;

		if (currentScreen != 11) {
			SoundManager.stopCurrent();
			SoundManager.release();
		}
	}

	public void showNotify() {
		// Drops any key seen before hiding and asks the menu to redraw for several frames.
		keyCode = 0;

		if (menu != null) {
			MenuScreen.redrawRequests = 10;
		}
	}

	public void keyRepeated(int key) {
	}

	public void keyReleased(int key) {
		// Releasing any key clears all bits, so a held key only acts while keyCode still holds it.
		keyCode = 0;
	}

	public void keyPressed(int key) {
		// Every press pushes the idle deadline one minute ahead.
		lastInputTime = (System.currentTimeMillis() + 60000L);

		if (keyMap != null) {
			// Locked so the write cannot interleave with run() reading and clearing keyCode.
			synchronized (this) {
				keyCode = (keyMap[key & 0xFF] & 0xFF);
			}
		}
	}

	public void run() {
		// Main loop, one game frame per pass, ending when the thread is cleared or the main screen
		// is gone.
		while (gameThread != null && FIFAStreet2.screen != null) {
			updating = true;
			int frameStart = (int) System.currentTimeMillis();

			if (!((Displayable) this).isShown()) {
				hidden = true;
			}

			// Pausing saves where to return: the current screen becomes nextScreen, and the old
			// nextScreen is kept in previousScreen for updateSoundState to restore.
			if (pauseRequested) {
				if (currentScreen != 11) {
					previousScreen = nextScreen;
					nextScreen = currentScreen;
				}

				setScreen(11);
			}

			switch (currentScreen) {
			case 1:
				init();
				break;
			case 2:
				updateLogo();
				break;
			case 3:
				updateMenuWait();
				break;
			case 4:
			case 7:
				int keys;

				// Menus get this frame's keys once, and the bits are cleared so a press is not
				// handled twice.
				synchronized (this) {
					keys = keyCode;
					keyCode = 0;
				}

				MenuScreen.onTick(keys);
				break;
			case 5:
				updateLoadingScreen();
				break;
			case 6:
				if (FIFAStreet2.screen == null) {
					break;
				} else {
					// Hiding the canvas or a minute without input leaves play for the menu,
					// loading it through screen 3.
					if (hidden || System.currentTimeMillis() > lastInputTime) {
						hidden = false;
						setNextScreen(7);
						setScreen(3);
					} else {
						updatePlay();
					}

					break;
				}
			case 10:
				if (hidden) {
					hidden = false;
					setNextScreen(7);
					setScreen(3);
				}

				short[] buffer = replayBuffer;
				int pos;

				// Skips the records of the frame just shown until the next frame marker (-32768),
				// wrapping at 8000.
				for (pos = (replayPos + 4) % 8000; buffer[pos + 0] != -32768; pos = (pos + 4) % 8000) {
					;
				}

				replayPos = pos;
				blinkCounter = (blinkCounter + 1 & 15);

				// The replay ends at the last recorded frame or when action or pause (bits 16 | 32
				// = 48) is pressed.
				if (replayPos == replayEnd || (keyCode & 48) != 0) {
					replayMode = 0;
					replayPos = replayEnd;
					keyCode = 0;

					// Play continues with a restart (phase 128) while both scores are below the
					// goal limit settings[2]; otherwise phase 4 ends the match.
					if (teams[0][5] < MenuScreen.settings[2] && teams[1][5] < MenuScreen.settings[2]) {
						setPlayPhase(128);
					} else {
						setPlayPhase(4);
					}

					setScreen(6);
					SoundManager.stopCurrent();
				}

				break;
			case 11:
				updateSoundState();
				break;
			default:
				break;
			}

			updating = false;
			repaint();
			serviceRepaints();
			// Aims for 66 ms per frame but always sleeps at least 21 ms, so a slow frame still
			// gives other threads time.
			int delay = 66 - ((int) System.currentTimeMillis() - frameStart);

			if (delay < 21) {
				delay = 21;
			}

			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (Exception ex) {
				}
			}

			try {
				Thread.yield();
			} catch (Exception ex) {
			}

			// Screen 8 is final: setScreen ignores further changes, and the thread stops before
			// the midlet exits.
			if (currentScreen == 8) {
				stopThread();
				((FIFAStreet2) midlet).exitGame();
			}
		}
	}

	public void paint(Graphics graphics) {
		// Nothing is drawn before the constructor sets ready.
		if (ready) {
			if (currentScreen == 1) {
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
			}

			if (currentScreen == 2) {
				paintSplash(graphics);
			}

			if (currentScreen == 3) {
				paintLogo(graphics);
			}

			if (currentScreen == 7 || currentScreen == 4) {
				MenuScreen.paintMenu(graphics);
			}

			if (currentScreen == 5) {
				paintLoading(graphics);
			}

			if (currentScreen == 6) {
				// Exceptions while painting the field are swallowed so a bad frame does not stop
				// the canvas.
				try {
					if (!hidden) {
						paintField(graphics);
					}
				} catch (Exception ex) {
				}
			}

			if (currentScreen == 10) {
				paintReplay(graphics);
			}

			if (currentScreen == 11) {
				paintFrame(graphics);
			}
		}
	}

	/**
	 * Pause screen 11: counts down from 20, tries to reload sounds at zero, then returns to
	 * nextScreen 14 ticks later.
	 */
	private static void updateSoundState() {
		transitionTimer--;

		if (transitionTimer == 0) {
			try {
				transitionTimer = 0;
				SoundManager.load(menuSoundNames, 5, musicNames, 1);
				// A failed reload releases sound memory and restarts the 20-tick countdown,
				// retrying until it works.
				System.gc();
			} catch (Exception ex) {
				transitionTimer = 20;
				SoundManager.release();
				System.gc();
			}
		}

		// Return point: nextScreen is entered and previousScreen, saved at pause time, becomes
		// nextScreen again.
		if (-transitionTimer == 14) {
			setScreen(nextScreen);
			nextScreen = previousScreen;

			// When bit 2 of pauseFlag is set, music (or effect 0 when there is no music) restarts
			// if sound is enabled; otherwise sound is stopped.
			if ((pauseFlag & 2) != 0) {
				pauseFlag = 0;

				if (SoundManager.isEnabled()) {
					if (SoundManager.hasMusic()) {
						SoundManager.playMusic(0, false);
					} else {
						SoundManager.playEffect(0, false);
					}
				} else {
					SoundManager.stopCurrent();
				}

				MenuScreen.redrawRequests = 10;
			}
		}
	}

	/**
	 * Black screen with the menu loading bar, whose progress is the current stage
	 * (-transitionTimer).
	 */
	private static void paintFrame(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(0, 0, 176, 208);

		if (menu != null) {
			// On the pause screen, when returning to play after a hide, the bar is drawn at 0
			// instead of advancing.
			if ((currentScreen != 11 && !hidden) || nextScreen != 6) {
				MenuScreen.drawLoadingBar(graphics, -transitionTimer);
			} else {
				MenuScreen.drawLoadingBar(graphics, 0);
			}
		}
	}

	/**
	 * Loads the level one stage per tick so each frame stays short. At zero it frees the menu and
	 * any previous level; stages 0 to 10 load, and stage 14 switches screen.
	 */
	private static void updateLoadingScreen() {
		transitionTimer--;

		if (transitionTimer == 0) {
			MenuScreen.freeResources();
			// The replay buffer is freed too, except in mode 7.
			releaseResources(gameMode != 7);
			loadError = 0;
		}

		if (transitionTimer <= 0) {
			loadLevelResources(gameMode != 7, -transitionTimer);

			// A failed stage frees everything, including the replay buffer, and restarts the
			// countdown, so loading begins again from stage 0.
			if (loadError != 0) {
				releaseResources(true);
				transitionTimer = 20;
			} else if (-transitionTimer == 14) {
				setScreen(nextScreen);
			}
		}
	}

	private static void paintLoading(Graphics graphics) {
		paintFrame(graphics);
	}

	/**
	 * Same staged pattern for menu resources: MenuScreen.loadStage must return 1 for each stage,
	 * and any failure frees the menu and restarts from 20.
	 */
	private static void updateMenuWait() {
		transitionTimer--;

		if (transitionTimer <= 0) {
			int stageOffset = 0;

			if (gameMode == 9) {
				stageOffset = 40;
			}

			if (MenuScreen.loadStage(-transitionTimer, stageOffset) == 1) {
				if (-transitionTimer == 14) {
					setScreen(nextScreen);
				}
			} else {
				MenuScreen.freeResources();
				transitionTimer = 20;
			}
		}
	}

	private static void paintLogo(Graphics graphics) {
		paintFrame(graphics);
	}

	private static void updateLogo() {
		// Advances one splash image every 2000 ms. After the third it frees the images and loads
		// the menu (screen 3 into 4).
		if ((int) System.currentTimeMillis() - stateTimer > 2000) {
			stateTimer = (int) System.currentTimeMillis();
			playPhase++;

			if (playPhase == 3) {
				for (int i = 0; i < 3; i++) {
					frameImages[i] = null;
				}

				frameImages = null;
				setNextScreen(4);
				setScreen(3);
			}

			System.gc();
		}
	}

	/**
	 * Centres the current splash image on a white screen; anchor 3 is HCENTER | VCENTER.
	 */
	private static void paintSplash(Graphics graphics) {
		graphics.setGrayScale(255);
		graphics.fillRect(0, 0, 176, 208);
		graphics.drawImage(frameImages[playPhase], 88, 104, 3);
	}

	/**
	 * One load stage per call. Any exception sets loadError so updateLoadingScreen can retry the
	 * whole load.
	 */
	private static void loadLevelResources(boolean fullLoad, int step) {
		try {
			switch (step) {
			case 0: {
				// Pitch image decoded from raw PNG bytes with a palette chosen by menu selection
				// 10; the buffers are dropped and collected before the next load.
				byte[] palette = GameUtil.loadBytes("/pitchpal.bin", 1213);
				byte[] imageData = GameUtil.loadBytes("/pitch.png", 19496);
				int paletteIndex = MenuScreen.selections[10];
				logoImages[0] = GameUtil.createImageFromBuffer(imageData, palette, 19496, paletteIndex);
				palette = null;
				imageData = null;
				System.gc();
				spriteTables[0] = GameUtil.loadBytes("/pitch.map", 608);
				break;
			}
			case 1:
				// The pitch image becomes the tile sheet for a map of 38 by 16 tiles.
				initTileMap(logoImages[0], spriteTables[0], 38, 16);
				break;
			case 2:
				logoImages[1] = GameUtil.loadImage("/pitch_fence.png", 282);
				spriteTables[1] = GameUtil.loadBytes("/pitch_fence.bin", 16);
				break;
			case 3: {
				byte[] palette = GameUtil.loadBytes("/players_newpal.bin", 1214);
				byte[] imageData = GameUtil.loadBytes("/players_new.png", 11923);
				int paletteIndex = MenuScreen.selections[11];
				// One player sheet is decoded twice with the two team palettes, giving logoImages
				// 2 for side 0 and 3 for side 1.
				logoImages[2] = GameUtil.createImageFromBuffer(imageData, palette, 11923, paletteIndex);
				paletteIndex = MenuScreen.selections[12];
				logoImages[3] = GameUtil.createImageFromBuffer(imageData, palette, 11923, paletteIndex);
				teams[0][10] = MenuScreen.selections[4];
				teams[1][10] = MenuScreen.selections[5];
				palette = null;
				imageData = null;
				System.gc();
				spriteTables[2] = GameUtil.loadBytes("/players_new.bin", 684);
				break;
			}
			case 4:
				logoImages[6] = GameUtil.loadImage("/markers.png", 542);
				spriteTables[6] = GameUtil.loadBytes("/markers.bin", 52);
				spriteTables[4] = GameUtil.loadBytes("/pstate.bin", 116);
				break;
			case 5: {
				// Trig table used by all movement code, loaded before any physics runs.
				sineTable = GameUtil.nextRandomTable();
				byte[] palette = GameUtil.loadBytes("/ballpal.bin", 83);
				byte[] imageData = GameUtil.loadBytes("/ball.png", 475);
				logoImages[5] = GameUtil.createImageFromBuffer(imageData, palette, 475, MenuScreen.settings[3]);
				palette = null;
				imageData = null;
				System.gc();

				// Match-only tables. They are allocated only on a full load, since a partial
				// release keeps them along with the replay buffer.
				if (fullLoad) {
					gridSlots = new int[2][4];
					zoneSlots = new int[4];
					sectorSlots = new int[4];
					occupancyGrid = new byte[2][384];
					columnMasks = new byte[24];
					rowMasks = new byte[32];
					zoneCounts = new byte[8];
					sectorCounts = new byte[32];
					replayBuffer = new short[8000];
				}

				break;
			}
			case 6:
				if (fullLoad) {
					// All 57 depth buckets start empty (-1), as addDrawOrder expects.
					drawOrder = new byte[57];

					for (int i = 0; i < 57; i++) {
						drawOrder[i] = -1;
					}
				}

				break;
			case 7:
				logoImages[8] = GameUtil.loadImage("/flags.png", 4450);
				spriteTables[8] = GameUtil.loadBytes("/flags.bin", 80);
				break;
			case 8: {
				logoImages[9] = GameUtil.loadImage("/hud2.png", 205);
				spriteTables[9] = GameUtil.loadBytes("/hud2.bin", 28);
				byte[] palette = GameUtil.loadBytes("/shadowspal.bin", 73);
				byte[] imageData = GameUtil.loadBytes("/shadows.png", 503);
				int paletteIndex = MenuScreen.selections[10];
				logoImages[10] = GameUtil.createImageFromBuffer(imageData, palette, 503, paletteIndex);
				palette = null;
				imageData = null;
				System.gc();
				spriteTables[10] = GameUtil.loadBytes("/shadows.bin", 108);
				break;
			}
			case 9:
				logoImages[11] = GameUtil.loadImage("/ball_trail.png", 153);
				spriteTables[11] = GameUtil.loadBytes("/ball_trail.bin", 18);
				break;
			case 10: {
				byte[] palette = GameUtil.loadBytes("/ballpal.bin", 83);
				byte[] imageData = GameUtil.loadBytes("/ball_net.png", 138);
				logoImages[17] = GameUtil.createImageFromBuffer(imageData, palette, 138, MenuScreen.settings[3]);
				palette = null;
				imageData = null;
				System.gc();
				logoImages[12] = GameUtil.loadImage("/post.png", 633);
				spriteTables[12] = GameUtil.loadBytes("/post.bin", 56);

				// After a pause, sounds are released and loaded again while the level is loading.
				if (pauseFlag != 0) {
					pauseFlag = 0;
					SoundManager.release();
					System.gc();
					SoundManager.load(menuSoundNames, 5, musicNames, 1);
				}

				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
			loadError = 1;
		}
	}

	/**
	 * Drops all level images and tables. The replay buffer goes only when asked, so a replay can
	 * survive a menu reload.
	 */
	public static void releaseResources(boolean freeReplay) {
		for (int i = 0; i < 18; i++) {
			logoImages[i] = null;
			spriteTables[i] = null;
		}

		if (freeReplay) {
			replayBuffer = null;
		}

		freeTileMap();
	}

	/**
	 * Resets per-match AI bookkeeping: wall direction masks for the edge columns and rows,
	 * pressure, occupancy, and zone and sector counts.
	 */
	private static void resetMatchState() {
		for (int i = 0; i < 24; i++) {
			if (i < 2) {
				columnMasks[i] = -32;
			} else if (i > 21) {
				columnMasks[i] = 14;
			} else {
				columnMasks[i] = 0;
			}
		}

		for (int i = 0; i < 32; i++) {
			if (i < 4) {
				rowMasks[i] = 56;
			} else if (i > 27) {
				rowMasks[i] = -125;
			} else {
				rowMasks[i] = 0;
			}
		}

		pressure = 0;

		for (int i = 0; i < 4; i++) {
			gridSlots[0][i] = -1;
			gridSlots[1][i] = -1;
			sectorSlots[i] = -1;
			zoneSlots[i] = -1;
		}

		for (int i = 0; i < 8; i++) {
			zoneCounts[i] = 0;
		}

		for (int i = 0; i < 32; i++) {
			sectorCounts[i] = 0;
		}

		for (int i = 0; i < 384; i++) {
			occupancyGrid[0][i] = 0;
			occupancyGrid[1][i] = 0;
		}

		// Starts the touch cooldown high so lastToucher is not cleared early.
		touchCooldown = 1000;
		lastToucher = -1;
	}

	/**
	 * Little-endian 16-bit read; for example the bytes 0x34, 0x12 give 0x1234.
	 */
	public static int readU16(byte[] data, int offset) {
		return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
	}

	public static int readU8(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	public static void setNextScreen(int screen) {
		nextScreen = screen;
	}

	/**
	 * Switches screens and runs that screen's setup. Once the exit screen 8 is reached every later
	 * call is ignored.
	 */
	public static void setScreen(int screen) {
		if (currentScreen == 8) {
			return;
		}

		keyCode = 0;
		int previous = currentScreen;
		currentScreen = screen;

		switch (screen) {
		case 1:
			stateTimer = 3;
			break;
		case 2:
			stateTimer = (int) System.currentTimeMillis();
			break;
		case 3:
			transitionTimer = 20;
			releaseResources(false);
			MenuScreen.reset();
			MenuScreen.setup(0, -1, 2, -1, -1);
			break;
		case 5:
			transitionTimer = 20;
			MenuScreen.setup(-1, -1, -1, 3, 4);
			break;
		case 6:
			// New match: clears the ball, resets both teams, gives team 0's slot 2 the ball and
			// starts kickoff phase 1.
			if (kickoffPending) {
				movingMask = 0;
				messageTimer = 0;
				keyCode = 0;

				for (int i = 0; i < 21; i++) {
					ball[i] = 0;
				}

				possessionTeam = 0;
				// With possessionTeam 0, team 0 gets end 1 and team 1 gets end 0, which decides
				// their attack directions (player[29]) and mirrored spots.
				int end = possessionTeam ^ 1;
				initPlayer(teams[0], 0, end);
				initPlayer(teams[1], 1, end ^ 1);
				// Handicap of settings[1] minus 5 goals. For example, a setting of 3 starts team 0
				// on 2 goals and a setting of 7 starts team 1 on 2.
				int handicap = MenuScreen.settings[1] - 5;

				if (handicap < 0) {
					teams[0][5] = -handicap;
				}

				if (handicap > 0) {
					teams[1][5] = handicap;
				}

				setTarget(teams[0], 0, true);
				setTarget(teams[1], 0, true);
				canShoot = true;
				canPass = true;
				tackleQueued = false;
				ballLive = false;
				kickoffPending = false;
				setPlayPhase(1);
				replayPos = 0;
				replayMode = 0;
				// Sentinel: the camera snaps to its target on the next frame.
				cameraX = 1073741824;
				cameraTarget = ball;
				placeKickoffPositions();
				// takeBall returns false when the player really took the ball, so ballFree ends up
				// false here.
				ballFree = takeBall(players[0][2], 0);
				updateBall(true);
				activePlayers[0][30] = 0;
			} else {
				restoreTeam(teams[0], 0);
				restoreTeam(teams[1], 1);
			}

			resetMatchState();

			// Coming back from a replay keeps the old idle deadline; other entries restart the
			// minute.
			if (previous != 10) {
				lastInputTime = (System.currentTimeMillis() + 60000L);
			}

			break;
		case 7:
			MenuScreen.openPage(42, 0);
			break;
		// Match end: copies goals, shots, points (divided by 1000) and other counts into the
		// menu's statistics, then loads the menu. Each toggle flag overrides the result with a 5-0
		// win for one side.
		case 9:
			setNextScreen(4);
			gameMode = 9;

			for (int i = 0; i <= 1; i++) {
				MenuScreen.matchStats[0 + i] = teams[i][5];
				MenuScreen.matchStats[2 + i] = teams[i][12];
				MenuScreen.matchStats[4 + i] = teams[i][11];
				MenuScreen.matchStats[8 + i] = teams[i][13];
				MenuScreen.matchStats[6 + i] = teams[i][6] / 1000;
				MenuScreen.matchStats[10 + i] = teams[i][14];
			}

			if (MenuScreen.toggleFlags[0]) {
				MenuScreen.toggleFlags[0] = false;
				MenuScreen.matchStats[0] = 5;
				MenuScreen.matchStats[1] = 0;
			}

			if (MenuScreen.toggleFlags[1]) {
				MenuScreen.toggleFlags[1] = false;
				MenuScreen.matchStats[0] = 0;
				MenuScreen.matchStats[1] = 5;
			}

			setScreen(3);
			break;
		case 10: {
			messageTimer = 0;
			short[] buffer = replayBuffer;
			// Walks backwards from the write position to the last frame marker, which becomes the
			// replay's end.
			int pos = replayPos - 4;

			if (pos < 0) {
				pos += 8000;
			}

			while (buffer[pos + 0] != -32768) {
				pos -= 4;

				if (pos < 0) {
					pos += 8000;
				}
			}

			replayEnd = pos;
			int scan = pos - 4;

			if (scan < 0) {
				scan += 8000;
			}

			int scanned = 0;
			int frames = 0;

			// Walk back up to 120 frames to find where the replay starts.
			while (frames < 120 && scan != replayEnd) {
				// Each marker found moves replayStart back one frame, so the replay starts up to
				// 120 frames earlier, or sooner if the scan wraps round to replayEnd.
				if (buffer[scan + 0] == -32768) {
					replayStart = scan;
					frames++;
				}

				scanned += 4;
				scan -= 4;

				if (scan < 0) {
					scan += 8000;
				}
			}

			replayPos = replayStart;
			replayMode = 2;
			keyCode = 0;
			break;
		}
		case 11:
			// Pause screen setup: the 20-tick countdown of updateSoundState, and the request is
			// consumed.
			transitionTimer = 20;
			pauseRequested = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Enters a play phase and runs its entry setup; phases not listed only record the value.
	 */
	private static void setPlayPhase(int phase) {
		playPhase = phase;

		switch (phase) {
		case 1:
			// Kickoff: team 0's slot 2 and team 1's keeper are in focus during a 40-frame
			// countdown.
			activePlayers[0] = players[0][2];
			activePlayers[1] = players[1][0];
			stateTimer = 40;
			break;
		case 4:
			stateTimer = 40;
			setTarget(teams[0], 4, true);
			setTarget(teams[1], 4, true);
			break;
		case 32:
			ballLive = true;
			letterboxHeight = 0;
			messageTimer = 0;
			keyCode = 0;
			resetFlags();
			break;
		case 64:
			// Keeper restart: both teams reset to mode 10, and a keeper counts as possessing
			// unless it is mid-dive (states 17 to 20).
			setTarget(teams[0], 10, players[0][0][17] < 17 || players[0][0][17] > 20);
			setTarget(teams[1], 10, players[1][0][17] < 17 || players[1][0][17] > 20);
			placeRestartPositions();
			break;
		case 128:
			// Restart after a goal: the possessing team's keeper gets the ball at its own spot and
			// walks in state 15 to x 48, at y 158 (10354688) or 2 depending on its end.
			ball[0] = players[possessionTeam][0][0];
			ball[1] = players[possessionTeam][0][1];
			ball[2] = 0;
			ball[6] = 0;
			ball[7] = 0;
			ball[8] = 0;
			takeBall(players[possessionTeam][0], possessionTeam);
			activePlayers[possessionTeam] = players[possessionTeam][0];
			placeSprite(players[possessionTeam][0], teams[possessionTeam], 3145728, teams[possessionTeam][4] == 0 ? 10354688 : 131072, 15);
			placeRestartPositions();
			stateTimer = 40;
			break;
		case 256:
			stateTimer = 0;
			// Gamebreaker start: the current points become the meter baseline, so
			// moveSpriteToScore computes the meter from zero again.
			teams[possessionTeam][8] = teams[possessionTeam][6];
			SoundManager.playEffect(3, false);
			break;
		default:
			break;
		}
	}

	private static void updatePlay() {
		// The ball counts as loose whenever no one is flagged as holding it.
		ballFree = ball[10] == 0;
		recordBallTrail();

		// The pause bit sets hidden, which makes run() leave play for the menu on the next tick.
		if ((keyCode & 32) != 0) {
			hidden = true;
		}

		// Phases that only count down leave this block early and skip the shared frame work below
		// it.
		frame: {
			switch (playPhase) {
			case 1:
				if (--stateTimer < 0) {
					setPlayPhase(32);
				}
				break frame;
			case 4:
				if (--stateTimer < 0) {
					setScreen(9);
				}
				break frame;
			case 8:
				// Goal celebration: the camera follows the scorer, and when the countdown ends the
				// replay screen opens.
				cameraTarget = players[possessionTeam ^ 1][scorerIndex];
				stateTimer--;

				if (stateTimer < 0) {
					replayMode = 1;
					setScreen(10);
				}

				updateBall(true);
				updateCamera(true);
				break frame;
			case 16:
				stateTimer--;

				if (stateTimer < 0) {
					// After an own goal's short pause, the same goal-limit test as the replay
					// chooses a restart or the end of the match.
					if (teams[0][5] < MenuScreen.settings[2] && teams[1][5] < MenuScreen.settings[2]) {
						setPlayPhase(128);
					} else {
						setPlayPhase(4);
					}
				}

				updateCamera(true);
				break frame;
			case 32:
				// Open play runs off-ball positioning for both teams before the shared work.
				updateAiTeam();

				if (activePlayers[0] == highlightedPlayer || activePlayers[1] == highlightedPlayer) {
					highlightedPlayer = null;
				}
				break;
			case 64:
			case 128:
				break;
			case 256:
				// Gamebreaker: input is dropped and bodies move at quarter speed for 126 frames,
				// while the black bars slide in.
				keyCode = 0;
				cameraTarget = ball;
				stateTimer++;
				updatePlayer(activePlayers[0], 0);
				updatePlayer(activePlayers[1], 1);
				updateAi();

				if (++letterboxHeight > 32) {
					letterboxHeight = 32;
				}

				updateBall(false);
				updateCamera(false);

				if (stateTimer >= 126) {
					setPlayPhase(32);
				}
				break frame;
			default:
				break frame;
			}

			// Once the restart keeper reaches idle state 2, it is set up again with the ball,
			// which takeBall turns into keeper restart phase 64.
			if (playPhase == 128 && players[possessionTeam][0][17] == 2) {
				placeSprite(players[possessionTeam][0], teams[possessionTeam], 0, 0, 15);
				ballFree = takeBall(players[possessionTeam][0], possessionTeam);
			}

			if (messageTimer > 0) {
				messageTimer--;
			}

			cameraTarget = ball;

			if (turnDelay > 0) {
				turnDelay--;
			}

			if (touchCooldown-- <= 0) {
				touchCooldown = 1000;
				lastToucher = -1;
			}

			updateAi();
			// Per-frame defaults; an AI carrier's updatePlayer call lowers aiAggression and sets
			// heading and controlledIndex.
			aiAggression = 1000;
			heading = 0;
			controlledIndex = -1;
			updatePlayer(activePlayers[0], 0);
			updatePlayer(activePlayers[1], 1);

			// Outside restarts (phases 64 and 128), the defending button charges by 20 per held
			// frame. For example, holding for 2 frames gives 40, a switch; 3 frames gives 60, a
			// slide tackle.
			if ((playPhase & 192) == 0) {
				if (possessionTeam == 1 || ballFree) {
					if ((keyCode & 16) != 0) {
						switchCharging = true;
						switchCharge += 20;

						if (switchCharge > 100) {
							switchCharge = 100;
						}
					} else if (switchCharge > 5) {
						if (switchCharge > 50) {
							tackleQueued = true;
						} else {
							switchRequested = true;
						}

						switchCharging = false;
						switchCharge = 5;
					}
				}

				if (autoSwitchPending || switchRequested) {
					switchTimer--;

					// A switch happens when defending, or when the ball is loose and the human is
					// neither receiving (5) nor in a trick (22).
					if (possessionTeam == 1 || ballFree && (activePlayers[0][17] != 5 && activePlayers[0][17] != 22)) {
						sortNearestTeammates();
						autoSwitchPending = false;
						switchRequested = false;
						// Hands control to slot switchCycle in chase state 10, then advances the
						// cycle 1, 2, 3, 1.
						switchPlayer(0, switchCycle, 10);

						if (++switchCycle > 3) {
							switchCycle = 1;
						}
					}
				}
			}

			chooseTargets(controlledIndex, heading, aiAggression);
			updateBall(true);
			updateCamera(true);
		}

		// Clears markers that would otherwise be drawn on the player already marked as controlled.
		if (controlledPlayer == highlightedPlayer) {
			highlightedPlayer = null;
		}

		if (controlledPlayer == passTarget) {
			passTarget = null;
		}
	}

	public static void updateAi() {
		// Handles one keeper, chosen from the half the ball is in. For example, a ball past y 80
		// sets ball[18] to 0, so team 1's keeper is handled here.
		int team = ball[18] ^ 1;

		if (players[team ^ 1][0][17] != 2) {
			placeSprite(players[team ^ 1][0], teams[team], 0, 0, 2);
		}

		int[] keeper = players[team][0];

		// A keeper in state 21 that holds the ball starts the keeper restart; otherwise it goes
		// back to idle.
		if (keeper[17] == 21) {
			if (keeper[20] != 0) {
				setPlayPhase(64);
				return;
			}

			placeSprite(keeper, teams[team], 0, 0, 2);
		}

		// A busy keeper (non-zero timer in [27]) is left alone this frame.
		if (keeper[27] != 0) {
			return;
		}

		int opponent = team ^ 1;

		// An opposing carrier within 10 units of the keeper loses the ball to it; within 15 units
		// on both axes, the keeper shuffles across to the carrier's x.
		if (activePlayers[opponent][20] == 1) {
			int dx = keeper[0] - activePlayers[opponent][0] >> 8;
			int dy = keeper[1] - activePlayers[opponent][1] >> 8;

			if (dx * dx + dy * dy >> 16 < 100) {
				keeper[25] = 0;
				activePlayers[opponent][20] = 0;
				ball[10] = 0;
				placeSprite(activePlayers[opponent], teams[opponent], 0, 0, 2);
				ballFree = takeBall(keeper, team);
				return;
			}

			if (dx * dx >> 16 < 225 && dy * dy >> 16 < 225 && (keeper[17] < 17 || keeper[17] > 20)) {
				placeSprite(keeper, teams[team], activePlayers[opponent][0], keeper[1], 3);
			}
		}

		if (keeper[21] == 0) {
			updateChase(keeper, team, keeper[0] >> 16, keeper[1] >> 16);

			// Only while the ball moves toward this keeper's goal (its y velocity is against the
			// keeper's attack direction). The ball's path 30 frames ahead is tested against a
			// 10-unit segment at the keeper.
			if (ball[7] * keeper[29] <= 0 && (ballFree || 1000 < 256)) {
				int aheadX = ball[0] + ball[6] * 30 >> 16;
				int aheadY = ball[1] + ball[7] * 30 >> 16;
				int[] hit = {0, 0};

				// Ball path against the keeper's sideways reach.
				lineBuffer[0][0] = ball[0] >> 16;
				lineBuffer[0][1] = ball[1] >> 16;
				lineBuffer[1][0] = aheadX;
				lineBuffer[1][1] = aheadY;
				lineBuffer[2][0] = keeper[0] >> 16;
				lineBuffer[2][1] = keeper[1] >> 16;
				lineBuffer[3][0] = (keeper[0] >> 16) + 10;
				lineBuffer[3][1] = keeper[1] >> 16;

				if (GameUtil.intersectLines(lineBuffer, hit)) {
					// The keeper saves only when the crossing point is within 15 units of the goal
					// centre (x 48). Frames is the time for the ball to reach the keeper's line,
					// with 6 used when the ball has no y speed.
					int offCentre = hit[0] - 48;
					int reach = hit[0] - (keeper[0] >> 16);
					int gap = ball[1] - keeper[1];
					int frames;

					if (ball[7] != 0) {
						frames = gap / ball[7];
					} else {
						frames = 6;
					}

					if (frames < 0) {
						frames = -frames;
					}

					if (offCentre < 15 && offCentre > -15) {
						// A crossing 3 to 20 units to one side and under 5 frames away starts a
						// dive (17 or 18) with 6 units per frame of upward speed.
						if (reach <= -3 && reach > -20 && frames < 5) {
							placeSprite(keeper, teams[team], hit[0] << 16, keeper[1], 17);
							keeper[8] = 393216;
							keeper[2] = 0;
						} else if (reach > 3 && reach < 20 && frames < 5) {
							placeSprite(keeper, teams[team], hit[0] << 16, keeper[1], 18);
							keeper[8] = 393216;
							keeper[2] = 0;
						} else {
							// A slower ball gets a side-step (25) when the crossing is more than
							// one unit away, and a set stance (23) when it is closer.
							int distance = keeper[0] - (hit[0] << 16) >> 8;

							if (distance * distance > 65536) {
								placeSprite(keeper, teams[team], hit[0] << 16, keeper[1], 25);
							} else {
								placeSprite(keeper, teams[team], 0, 0, 23);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Positions a keeper on an arc in front of its goal while an opponent holds the ball. The ball
	 * is predicted 2 frames ahead and mapped to guardX = 0.375 * x + 30 units and guardY = 0.188 *
	 * distance from the goal, mirrored for end 0.
	 */
	public static void updateChase(int[] keeper, int team, int x, int y) {
		int aheadX = ball[0] + (ball[6] << 1);
		int aheadY = ball[1] + (ball[7] << 1);
		int dx = aheadX - keeper[0] >> 8;
		int dy = aheadY - keeper[1] >> 8;

		// Only for an idle keeper (2), or one already moving (3) within about 11 units of the
		// ball.
		if (!ballFree && (keeper[17] == 2 || dx * dx + dy * dy >> 16 < 120 && keeper[17] == 3)) {
			if (aheadY < 0) {
				aheadY = -aheadY;
			}

			if (teams[team][4] == 0) {
				aheadY = 10485760 - aheadY;
			}

			int guardX = 24576 * (aheadX >> 16) + 1966080;
			int guardY = 12320 * (aheadY >> 16);

			if (teams[team][4] == 0) {
				guardY = 10485760 - guardY;
			}

			int guardDx = guardX - keeper[0] >> 8;
			int guardDy = guardY - keeper[1] >> 8;

			if (dx * dx + dy * dy >> 16 < 0 && (guardDx > 50 || guardDx < -50)) {
				placeSprite(keeper, teams[team], ball[0], guardY, 3);
			} else if (guardDx * guardDx + guardDy * guardDy >> 8 > 150 || guardDx * guardDx + guardDy * guardDy >> 8 < -150) {
				placeSprite(keeper, teams[team], guardX, guardY, 3);
			}
		}
	}

	/**
	 * Per-frame scan of outfield players. It updates the occupancy grid, scores the carrier's
	 * teammates as short or long pass options in activePlayers[side][32] and [31], and records
	 * opponent pressure near the ball. In open play it then chooses which defender to send at the
	 * ball.
	 */
	private static void chooseTargets(int controlled, int facingAngle, int aggression) {
		int behindIndex = -1;
		int aheadIndex = -1;
		int nearestMate = -1;
		int behindDist = 40000;
		int aheadDist = 40000;
		int nearestOpponentDist = 40000;
		int nearestMateDist = 40000;
		int ballX = ball[0];
		int ballY = ball[1];
		int bestLongScore = 0;
		int bestShortScore = 0;

		if (controlled >= 0) {
			activePlayers[possessionTeam][32] = -1;
			activePlayers[possessionTeam][31] = -1;
		}

		int slot;

		// Slots 3 down to 1 only; keepers are never counted or scored here.
		for (slot = 3; slot >= 1; slot--) {
			for (int side = 0; side <= 1; side++) {
				int[] player = players[side][slot];
				int px = player[0];
				int py = player[1];
				int oldCell;

				// Removes last frame's cell count before adding the new one, so each player counts
				// once.
				if ((oldCell = gridSlots[side][slot]) >= 0) {
					occupancyGrid[side][oldCell]--;
				}

				int cell;

				if (px >= 0 && py >= 0) {
					cell = (py >> 19 << 4) + (px >> 19);

					if (cell >= 384) {
						cell = 383;
					}

					occupancyGrid[side][cell]++;
				} else {
					cell = -1;
				}

				gridSlots[side][slot] = cell;
				int dx = px - ballX >> 16;
				int dy = py - ballY >> 16;
				int distSq = dx * dx + dy * dy;

				if (side == possessionTeam) {
					if (controlled >= 0) {
						if (activePlayers[side][10] != slot) {
							int depth;

							// Depth is the distance to the goal this player attacks: its y for end
							// 0, 160 - y for end 1.
							if (player[23] == 0) {
								depth = player[1] >> 16;
							} else {
								depth = 160 - (player[1] >> 16);
							}

							// Teammates within 35 units of the goal and 35 of its centre line
							// become a finishing option, [33] when more than about 31.6 units from
							// the ball, otherwise [32].
							if (depth < 35) {
								int offset = (player[0] >> 16) - 48;

								if (offset < 0) {
									offset = -offset;
								}

								if (offset < 35) {
									if (distSq > 1000) {
										activePlayers[side][33] = slot;
									} else {
										activePlayers[side][32] = slot;
									}
								}
							}

							int weight = 10;

							if (dy * player[29] > 0) {
								weight += 100;
							}

							// Keeps teammates within 64 angle steps (a quarter turn) of the
							// carrier's heading, after folding the difference into 0 to 128.
							int angle = GameUtil.atanLookup(dx, dy);
							int angleDiff = angle - facingAngle;

							if (angleDiff < 0) {
								angleDiff = -angleDiff;
							}

							if (angleDiff > 128) {
								angleDiff = 256 - angleDiff;
							}

							if (angleDiff <= 64) {
								// Rounds the angle to one of 32 sectors of 8 steps each.
								int sector = angle + 4 >> 3 & 0x1f;
								int score = 128 - angleDiff;

								if (side == 0) {
									// Human side: a teammate gets a bonus of 20 when no opponent
									// is in its sector or either neighbour. Within 120 units it
									// competes for the short option, otherwise for the long one.
									if (sectorCounts[sector] == 0 && sectorCounts[sector + 1 & 0x1f] == 0 && sectorCounts[sector - 1 & 0x1f] == 0) {
										score += 20;
									}

									if (distSq < 14400) {
										if (score > bestShortScore && slot != 0) {
											bestShortScore = score;
											activePlayers[side][32] = slot;
											targetAhead = angleDiff <= 64;
										}
									} else if (score > bestLongScore && player[0] > 0 && player[1] > 0) {
										bestLongScore = score;
										activePlayers[side][31] = slot;
									}
								} else {
									// AI side: the 2-by-2 cells around the teammate must hold few
									// opponents. The open space score (4 - count) * 64 has to beat
									// aggression; for example, one opponent gives 192, which
									// passes only if aggression is below 192.
									int cellX = (player[0] >> 16) - 4 >> 3;
									int cellY = (player[1] >> 16) - 4 >> 3;

									if (cellX >= 0 && cellY >= 0) {
										int cellIndex = (cellY << 4) + cellX;
										int other = side ^ 1;

										if (4 - (occupancyGrid[other][cellIndex] + occupancyGrid[other][cellIndex + 1] + occupancyGrid[other][cellIndex + 16] + occupancyGrid[other][cellIndex + 17])
												<< 6 > aggression && sectorCounts[sector] == 0 && sectorCounts[sector + 1 & 0x1f] == 0
												&& sectorCounts[sector - 1 & 0x1f] == 0) {
											if (distSq < 2500) {
												if (score > bestShortScore) {
													bestShortScore = score;
													activePlayers[side][32] = slot;
												}
											} else if (score > bestLongScore) {
												bestLongScore = score;
												activePlayers[side][31] = slot;
											}
										}
									}
								}
							}
						}
					} else if (slot != 0 && player[27] == 0 && distSq < nearestMateDist) {
						// With no carrier to score, the side in possession just tracks its nearest
						// free teammate to the ball.
						nearestMateDist = distSq;
						nearestMate = slot;
					}
				} else {
					// Opponents: keeps the nearest distance and the closest free defender on each
					// side of the ball along that defender's attack direction.
					if (distSq < nearestOpponentDist) {
						nearestOpponentDist = distSq;
					}

					if (slot != 0 && player[27] == 0) {
						if (dy * player[29] < 0) {
							if (distSq < behindDist) {
								behindDist = distSq;
								behindIndex = slot;
							}
						} else if (distSq < aheadDist) {
							aheadDist = distSq;
							aheadIndex = slot;
						}
					}

					int oldZone;

					// Undoes last frame's zone and sector counts and pressure for this opponent
					// before recounting.
					if ((oldZone = zoneSlots[slot]) >= 0) {
						zoneSlots[slot] = -1;
						pressure -= zoneWeights[oldZone];
						zoneCounts[oldZone]--;
					}

					int oldSector;

					if ((oldSector = sectorSlots[slot]) >= 0) {
						sectorSlots[slot] = -1;
						sectorCounts[oldSector]--;
					}

					// Within 30 units the opponent counts in its angle sector. Within 12 units it
					// also adds pressure in a zone picked from dx alone; for example dx = 5 gives
					// zone 1 and dx = -3 gives zone 7.
					if (distSq < 900) {
						int sector = GameUtil.atanLookup(dx, dy) + 4 >> 3 & 0x1f;
						sectorCounts[sector]++;
						sectorSlots[slot] = sector;

						if (distSq < 144) {
							int zone = dx + 2 >> 2 & 7;
							pressure += zoneWeights[zone];
							zoneCounts[zone]++;
							zoneSlots[slot] = zone;
						}
					}
				}
			}
		}

		if (playPhase == 32) {
			int state;

			// With the ball loose, a chase is only sent to the nearest free teammate when no pass
			// is in flight.
			if (ballFree) {
				state = -1;

				if (slot == 1) {
					state = 10;

					if (behindDist < aheadDist) {
						slot = behindIndex;
					} else {
						slot = aheadIndex;
					}

					if (ball[11] == 0) {
						switchPlayer(possessionTeam, nearestMate, state);
					}
				}
			} else {
				// Carrier depth from the goal it attacks. Within 40 units the nearer-goal defender
				// closes down (8); otherwise a defender ahead of the ball chases (11) only when it
				// is more than twice as close.
				if (activePlayers[possessionTeam][23] == 0) {
					state = activePlayers[possessionTeam][1] >> 16;
				} else {
					state = 160 - (activePlayers[possessionTeam][1] >> 16);
				}

				slot = -1;

				if (state < 40) {
					slot = behindIndex;
					state = 8;
				}

				if (slot == -1) {
					if (aheadDist < behindDist >> 2) {
						state = 11;
						slot = aheadIndex;
					} else {
						state = 8;
						slot = behindIndex;
					}
				}
			}

			// Only the AI side is switched this way, and only while team 0 has the ball.
			if (possessionTeam == 0 && state >= 0) {
				switchPlayer(possessionTeam ^ 1, slot, state);
			}
		}

		// Squared distance in units to the nearest opponent, read by an AI carrier as player[24]
		// to judge danger.
		activePlayers[possessionTeam][24] = nearestOpponentDist;
	}

	/**
	 * Moves a side's focus to another slot. The old player goes idle unless it is busy, and the
	 * new one enters the given state unless it is already doing something that must not be
	 * interrupted.
	 */
	private static void switchPlayer(int side, int slot, int state) {
		if (slot != -1) {
			if (activePlayers[side][10] != slot) {
				if (activePlayers[side][27] == 0) {
					placeSprite(activePlayers[side], teams[side], 0, 0, 2);
				}

				activePlayers[side] = players[side][slot];
			}

			int current = activePlayers[side][17];

			if (current != 8 && current != 12 && current != 10 && current != 11 && current != 16 && current != 27
					&& current != 5) {
				placeSprite(activePlayers[side], teams[side], 0, 0, state);
			}
		}
	}

	public static void updateInput(int[] player, boolean steerBall) {
		// Steers the human player from the four direction bits and, when asked, moves the dribble
		// offset with it.
		if ((keyCode & 15) != 0) {
			if (turnDelay > 0) {
				turnDelay--;
			}

			if (turnDelay <= 0 || lastTurnKeys != (keyCode & 15)) {
				int direction = directionForKey[keyCode & 15];
				// Facing as one of 8 directions; player[30] counts 0 to 31 in steps of 4.
				int facing = player[30] >> 2;

				if ((movingMask & player[14]) != 0) {
					// A 90-degree change while running is done one step at a time. The wrap pairs
					// (0/6, 6/0, 1/7, 7/1) count as two steps; for example, facing 0 and pressing
					// 6 turns to 7 and waits 3 frames.
					int turn = direction - facing;

					if (direction == 0 && facing == 6) {
						turn = 2;
					}

					if (direction == 6 && facing == 0) {
						turn = -2;
					}

					if (direction == 1 && facing == 7) {
						turn = 2;
					}

					if (direction == 7 && facing == 1) {
						turn = -2;
					}

					int turnSize = turn;

					if (turnSize < 0) {
						turnSize = -turnSize;
					}

					// Sharp turns while running go one step at a time.
					if (turnSize == 2) {
						int next;

						if (turn > 0) {
							next = facing + 1;
						} else {
							next = facing - 1;
						}

						direction = next & 7;
						turnDelay = 3;
						lastTurnKeys = keyCode & 15;
					}
				}

				// A large run timer keeps updateBall from ending the run while a key is held.
				player[13] = 10000;

				// Velocity is reset only when starting, when changing direction, or after a tackle
				// stagger (254).
				if ((movingMask & player[14]) == 0 || direction != facing || player[22] == 254) {
					int angle = direction << 5;
					player[30] = angle >> 3;
					int speed;

					// Speed is half the base speed during the stagger, sprint speed [54] when
					// sprinting, else base speed [41]; only the low 9 bits count.
					if (player[22] == 254 && player[50] > 2) {
						speed = (player[41] & 0x1FF) >> 1;
					} else if (player[56] != 0) {
						speed = player[54] & 0x1FF;
					} else {
						speed = player[41] & 0x1FF;
					}

					// Velocity is sine times speed >> 7, the same scale used by moveSpriteTo and
					// kickBall.
					player[6] = (sineTable[angle] * speed >> 7);
					player[7] = (sineTable[angle + 64 & 255] * speed >> 7);
					player[22] = 30;

					if (steerBall) {
						int lead;

						// The dribble offset is 3 sine units from standing and 5 when already
						// running.
						if ((movingMask & player[14]) == 0) {
							lead = 3;
						} else {
							lead = 5;
						}

						ball[13] = sineTable[angle] * lead;
						ball[14] = sineTable[angle + 64 & 255] * lead;
					}
					movingMask |= player[14];
				}
			}
		}
	}

	/**
	 * Runs one frame of a player's state machine, either AI or human for side 0, and collects a
	 * state change that is applied at the end.
	 */
	public static void updatePlayer(int[] player, int side) {
		int state = player[17];
		int speed = player[41] & 0x1ff;
		int nextState = -1;
		// Ball cell in the 24-by-32 wall-mask grid: column is x / 4 and row is y / 5. For example,
		// a ball at (40, 100) falls in column 10, row 20.
		int column = (ball[0] >> 16) * 192 / 96 >> 3;
		int row = (ball[1] >> 16 << 8) / 160 >> 3;

		if (column < 0) {
			column = 0;
		}

		if (column > 23) {
			column = 23;
		}

		if (row < 0) {
			row = 0;
		}

		if (row > 31) {
			row = 31;
		}

		switch (state) {
		case 5:
			// Receiver (5): becomes the carrier once it holds the ball, goes idle if someone else
			// takes it, and chases (10) when its timer runs out.
			if (player[20] == 1) {
				nextState = 6;
				player[26] = 0;
				break;
			}

			if (!ballFree) {
				nextState = 2;
				player[26] = 0;
				break;
			}

			if (--player[26] < 0) {
				ball[11] = 0;
				nextState = 10;
				player[26] = 0;
				break;
			}

			// A human receiver can charge before the ball arrives: over 50 queues a volley shot,
			// otherwise a volley pass, which updateBall uses on the trap.
			if (side == 0) {
				controlledPlayer = player;

				if ((keyCode & 16) != 0) {
					passCharging = true;
					passPower += 20;

					if (passPower > 100) {
						passPower = 100;
					}
				} else if (passPower > 5) {
					if (passPower > 50) {
						volleyShot = true;
						shotPower = passPower;
					} else {
						volleyPass = true;
					}
				}

				if (ball[20] == 0) {
					resetFlags();
				}
			}
			break;
		case 6: {
			// Carrier (6). The camera follows it, and aiAggression drops to 0 until the AI branch
			// works out its own value.
			ball[10] = 1;
			cameraTarget = player;
			aiAggression = 0;
			int ballOffsetX = (ball[0] >> 16) - 48;
			int ballDepth = ball[1] >> 16;

			if (teams[side][4] == 1) {
				int flippedDepth = 160 - ballDepth;
			}

			canShoot = true;

			// After a steal (trick 15) the carrier staggers at half speed while [50] counts down.
			if (player[48] == 15 && --player[50] > 0) {
				player[22] = 254;
				speed >>= 1;
			} else if ((movingMask & player[14]) != 0) {
				player[22] = 30;
			} else {
				player[22] = 78;
			}

			if (side == 0) {
				controlledPlayer = player;
				player[35]++;
				controlledIndex = player[10];

				// Held action charges; on release more than 50 queues a shot and 6 to 50 queues a
				// pass.
				if ((keyCode & 16) != 0 && canPass) {
					passCharging = true;
					passPower += 20;

					if (passPower > 100) {
						passPower = 100;
					}
				} else if (passPower > 5) {
					if (passPower > 50) {
						shotQueued = true;
						shotPower = passPower;
					} else {
						passQueued = true;
					}
				}

				if (!passLocked && !passCharging) {
					highlightedPlayer = null;
				}

				if ((keyCode & 192) != 0 && !trickRequested) {
					trickRequested = true;
				}

				if (trickRequested) {
					int trick = -1;

					// With the meter at the threshold a trick becomes a gamebreaker (script 6) and
					// phase 256; otherwise the tricks cycle, using 1 or 2 when the carrier is
					// between x 24 and 72 and 4 or 5 nearer the walls.
					if (teams[0][7] >= penaltyThreshold) {
						trick = 6;
						gamebreakerPlayer = activePlayers[0][10];
						gamebreakerTeam = 0;
						teams[0][14]++;
						setPlayPhase(256);
					} else {
						trickCycle++;
						trickCycle &= 3;

						switch (trickCycle) {
						case 0:
							trick = 0;
							break;
						case 1:
							if (activePlayers[0][0] >> 16 >= 24 && activePlayers[0][0] >> 16 <= 72) {
								trick = 1;
								break;
							}

							trick = 4;
							break;
						case 2:
							trick = 3;
							break;
						case 3:
							if (activePlayers[0][0] >> 16 >= 24 && activePlayers[0][0] >> 16 <= 72) {
								trick = 2;
								break;
							}

							trick = 5;
							break;
						default:
							break;
						}
					}

					if (trick >= 0 && activePlayers != null && activePlayers[0] != null) {
						activePlayers[0][48] = trick;
						activePlayers[0][49] = 0;
						placeSprite(activePlayers[0], teams[0], 0, 0, 22);
						teams[0][13]++;
						trickRequested = false;
						SoundManager.playEffect(2, false);
					}

					// -16 clears the four direction bits so the trick does not also steer.
					keyCode &= -16;
					shotQueued = false;
					resetFlags();
				}

				updateInput(player, true);

				if (!passCharging && !passLocked && player[32] > 0) {
					highlightedPlayer = players[0][player[32]];
				}

				if (!trickRequested) {
					if (passQueued && canPass) {
						// A pass goes to the marked teammate; unmarked, it goes to a random other
						// outfield slot, but only after the ball has been held more than one
						// frame.
						if (highlightedPlayer != null) {
							activePlayers[side] = highlightedPlayer;
							pass(player, side, player[42], highlightedPlayer[10]);
							nextState = 2;
						} else if (player[35] > 1) {
							int receiver;

							// The random value is 0 to 3, and the keeper and the passer's own slot
							// are rejected.
							do {
								receiver = GameUtil.nextRandom() & 3;
							} while (receiver == player[10] || receiver == 0);

							pass(player, side, player[42], receiver);
							activePlayers[side] = players[side][receiver];
							nextState = 2;
						}

						// -17 clears the action bit so the release is not read again.
						keyCode &= -17;
						passPower = 5;
						passCharging = false;
						passQueued = false;
					} else if (canShoot && shotQueued) {
						// A shot runs trick script 10 in state 22; its opcode 22 kicks the ball.
						player[48] = 10;
						player[49] = 0;
						placeSprite(player, teams[side], 0, 0, 22);
						shotPower = 5;
						passLocked = false;
						shotQueued = false;
						autoSwitchPending = true;
					}
				}
			} else {
				if (player[26] > 0) {
					player[26]--;
				}

				// AI carrier danger: pressure, plus 100 near a wall, plus 100 minus the opponent
				// distance when one is within 10 units (the cap of 256 applies only in that case).
				int blocked = columnMasks[column] | rowMasks[row];
				int danger = pressure;

				if (blocked != 0) {
					danger += 100;
				}

				int nearest = player[24];

				if (nearest < 100) {
					danger += 100 - nearest;

					if (danger > 256) {
						danger = 256;
					}
				}

				// For example, pressure 50 and an opponent at 64 give danger 86; with player[42]
				// of 50 that makes aggression 256 - 43 = 213.
				aiAggression = 256 - danger * player[42] / 100;
				int depth;

				if (player[23] == 0) {
					depth = player[1] >> 16;
				} else {
					depth = 160 - (player[1] >> 16);
				}

				int offset;

				if (depth > 30) {
					int laneOffset = (player[10] << 2) + 2;
					offset = (player[0] >> 16) - 48;
				} else {
					offset = (player[0] >> 16) - 48;
				}

				int goalDirection;

				// Direction to the goal the player attacks: straight ahead within 13 units of the
				// centre line, angled in toward it otherwise.
				if (player[23] == 0) {
					if (offset > -13 && offset < 13) {
						goalDirection = 4;
					} else if (offset < 0) {
						goalDirection = 3;
					} else {
						goalDirection = 5;
					}
				} else if (offset > -13 && offset < 13) {
					goalDirection = 0;
				} else if (offset < 0) {
					goalDirection = 1;
				} else {
					goalDirection = 7;
				}

				int distanceFromCentre = (player[0] >> 16) - 48;

				if (distanceFromCentre < 0) {
					distanceFromCentre = -distanceFromCentre;
				}

				// [35] counts frames with the ball. The AI waits 10 frames before acting, then
				// picks a random receiver near the goal line or after 15 frames.
				player[35]++;

				if (player[35] > 10) {
					controlledIndex = player[10];

					if (depth < 12 || player[35] > 15) {
						int attempts = 0;
						int receiver;

						do {
							receiver = GameUtil.nextRandom() & 3;
						} while (receiver == player[10] || receiver == 0);

						player[32] = receiver;
					}

					// Shoots within 40 - player[47] units of goal, where player[47] is a random
					// offset from -7 to 8 set on taking the ball; a full meter turns the shot into
					// a gamebreaker.
					if (distanceFromCentre < 80 && depth < 40 - player[47] && canShoot) {
						if (teams[1][7] >= penaltyThreshold) {
							activePlayers[1][48] = 6;
							activePlayers[1][49] = 0;
							gamebreakerPlayer = activePlayers[1][10];
							gamebreakerTeam = 1;
							teams[1][14]++;
							setPlayPhase(256);
							placeSprite(activePlayers[1], teams[1], 0, 0, 22);
							teams[1][13]++;
							SoundManager.playEffect(2, false);
						} else {
							player[48] = 10;
							player[49] = 0;
							placeSprite(player, teams[side], 0, 0, 22);
						}
					} else if (player[32] != -1) {
						// With a receiver chosen, the AI does a random trick (0 to 3) half the
						// time and passes otherwise.
						if ((GameUtil.nextRandom() & 0xff) < 128) {
							int fallbackTrick = -1;
							int trick = GameUtil.nextRandom() & 3;

							if (trick >= 0 && activePlayers != null && activePlayers[1] != null) {
								activePlayers[1][48] = trick;
								activePlayers[1][49] = 0;
								placeSprite(activePlayers[1], teams[1], 0, 0, 22);
								teams[1][13]++;
								SoundManager.playEffect(2, false);
							}
						} else {
							pass(player, side, player[42], player[32]);
							activePlayers[side] = players[side][player[32]];
							nextState = 2;
						}
					} else {
						// With no receiver, it dribbles on, turning only when its current facing
						// is crowded or walled.
						int facing = player[30] >> 2;
						int forward;

						if (player[23] == 0) {
							forward = 4;
						} else {
							forward = 0;
						}

						// Dribble around defenders: try the goal direction, then ever wider turns.
						if (zoneCounts[facing] != 0 || (blocked & 1 << facing) != 0) {
							int newFacing;

							if (zoneCounts[goalDirection] == 0 && (blocked & 1 << goalDirection) == 0) {
								newFacing = goalDirection;
							} else if (zoneCounts[forward] == 0 && (blocked & 1 << forward) == 0) {
								newFacing = forward;
							} else {
								int right = facing + 1 & 7;

								if (zoneCounts[right] == 0 && (blocked & 1 << right) == 0) {
									newFacing = right;
								} else {
									int left = facing - 1 & 7;

									if (zoneCounts[left] == 0 && (blocked & 1 << left) == 0) {
										newFacing = left;
									} else {
										int wideRight = facing + 2 & 7;

										if (zoneCounts[wideRight] == 0 && (blocked & 1 << wideRight) == 0) {
											newFacing = wideRight;
										} else {
											int wideLeft = facing - 2 & 7;

											if (zoneCounts[wideLeft] == 0 && (blocked & 1 << wideLeft) == 0) {
												newFacing = wideLeft;
											} else {
												// When every nearby direction is blocked, the
												// carrier turns right round.
												newFacing = facing + 4 & 7;
											}
										}
									}
								}
							}

							// Holds the new course for 8 frames, and moves both velocity and
							// dribble offset to the new facing.
							player[26] = 8;
							player[30] = newFacing << 2;
							int angle = newFacing << 5;
							player[6] = sineTable[angle & 0xff] * speed >> 7;
							player[7] = sineTable[angle + 64 & 0xff] * speed >> 7;
							ball[13] = sineTable[angle] * 5;
							ball[14] = sineTable[angle + 64 & 0xff] * 5;
						}
					}
				}
			}

			// Heading in 0 to 255, passed to chooseTargets to score passing lanes.
			heading = player[30] << 3;
			break;
		}
		case 8: {
			// Close-down (8). Distances are in 1/256 units, so 1179648 means about 4.2 units.
			int[] carrier = activePlayers[side ^ 1];
			int dx = player[0] - carrier[0] >> 8;
			int dy = player[1] - carrier[1] >> 8;
			int distSq = dx * dx + dy * dy;
			int coarseDy = dy >> 8;

			if (side == 0) {
				controlledPlayer = player;
				updateInput(player, false);

				// A human defender uses the queued tackle as a slide (16), or steals directly when
				// within reach of a carrier holding the ball.
				if (tackleQueued) {
					nextState = 16;
					tackleQueued = false;
					autoSwitchPending = true;
					SoundManager.playEffect(4, false);
					break;
				}

				if (distSq < 1179648 && activePlayers[side ^ 1][20] == 1 && carrier[20] == 1) {
					ballFree = takeBall(player, side);

					if (!ballFree) {
						// The beaten carrier is knocked into state 12, and the new carrier
						// staggers for 6 frames (trick 15, [50] = 7).
						carrier[20] = 0;
						placeSprite(carrier, teams[side ^ 1], 0, 0, 12);
						player[48] = 15;
						player[50] = 7;
					}
				}
				break;
			}

			if (carrier[20] == 0) {
				nextState = 10;
				break;
			}

			// [61] rises by 4 to 256, shrinking the guard gap from 3840 to 0 over 64 frames, so
			// the defender closes in.
			player[61] += 4;

			if (player[61] > 256) {
				player[61] = 256;
			}

			int toGoalX = 3145728 - carrier[0];
			int toGoalY;

			if (player[29] > 0) {
				toGoalY = -carrier[1];
			} else {
				toGoalY = 10485760 - carrier[1];
			}

			// Stay between the carrier and the goal, closing in over time.
			int gap = 3840 - player[61] * 15;
			int angle = GameUtil.atanLookup(toGoalX >> 8, toGoalY >> 8);
			int guardX = carrier[0] + (sineTable[angle] * gap >> 8);
			int guardY = carrier[1] + (sineTable[angle + 64 & 0xff] * gap >> 8);
			int moveX = guardX - player[0] >> 8;
			int moveY = guardY - player[1] >> 8;

			// Within about 2.2 units of its guard spot it snaps there, stops and faces the
			// carrier; otherwise it runs toward the spot.
			if (moveX * moveX + moveY * moveY < 327680) {
				player[0] = guardX;
				player[1] = guardY;
				player[6] = 0;
				player[7] = 0;
				player[8] = 0;
				player[30] = (angle + 16 + 128 & 224) >> 3;
				player[22] = 255;
			} else {
				moveSpriteTo(player, guardX, guardY, side);
				player[22] = 30;
			}

			if (distSq < 1179648) {
				// From 3 to 4.2 units away it slides in with chance player[45] out of 256; closer,
				// it steals unless the carrier is mid-trick.
				if (distSq > 589824 && (GameUtil.nextRandom() & 255) < player[45]) {
					nextState = 16;
					SoundManager.playEffect(4, false);
					break;
				}

				if (carrier[17] != 22) {
					ballFree = takeBall(player, side);

					if (!ballFree) {
						carrier[20] = 0;
						placeSprite(carrier, teams[side ^ 1], 0, 0, 12);
						player[48] = 15;
						player[50] = 7;
						autoSwitchPending = true;
					}
				}
			}
			break;
		}
		case 9:
			// Restart throw (9): the ball is held high behind the player (18 units up, 2 back),
			// then lower in front (9 up, 7 ahead), and it is passed after 12 animation steps.
			if (player[15] > 12) {
				player[32] = passReceiver;
				pass(player, side, player[42], passReceiver);
				activePlayers[side] = players[side][passReceiver];
				setPlayPhase(32);

				if (possessionTeam == 1) {
					autoSwitchPending = true;
				}
				break;
			}

			if (player[15] < 5) {
				ball[0] = player[0] + 65536;
				ball[1] = player[1] + -131072 * player[29];
				ball[2] = 1179648;
				break;
			}

			ball[0] = player[0] + 65536;
			ball[1] = player[1] + 458752 * player[29];
			ball[2] = 589824;
			break;
		case 10: {
			// Chase (10): once someone holds the ball, teammates go idle, defenders goal-side
			// close down (8) and the rest chase (11).
			int dx = player[0] - ball[0] >> 8;
			int dy = player[1] - ball[1] >> 8;
			int distSq = dx * dx + dy * dy;
			int coarseDy = dy >> 8;

			if (!ballFree) {
				if (player[29] > 0) {
					coarseDy = -coarseDy;
				}

				if (side == possessionTeam) {
					nextState = 2;
					break;
				}

				if (coarseDy > 0) {
					nextState = 8;
					break;
				}

				nextState = 11;
				break;
			}

			// Retargets the ball 4 frames ahead every 8 frames, or sooner once it is drifting
			// further away.
			if (player[26]-- <= 0 || distSq > player[25]) {
				moveSpriteTo(player, ball[0] + (ball[6] << 2), ball[1] + (ball[7] << 2), side);
				player[26] = 8;
			}

			player[25] = distSq >> 16;
			break;
		}
		case 11: {
			// Chase carrier (11): goes back to chase 10 if the ball gets loose, and to close-down
			// once goal-side.
			int[] carrier = activePlayers[side ^ 1];
			int dx = player[0] + ball[13] - carrier[0] >> 8;
			int dy = player[1] + ball[14] - carrier[1] >> 8;
			int distSq = dx * dx + dy * dy;
			int coarseDy = dy >> 8;

			if (ballFree) {
				nextState = 10;
				break;
			}

			if (player[29] > 0) {
				coarseDy = -coarseDy;
			}

			if (side == possessionTeam) {
				nextState = 2;
			} else if (coarseDy > 0) {
				nextState = 8;
			} else {
				if (player[26]-- <= 0 || distSq > player[25]) {
					// Every 64 frames it runs to a point beyond itself along the line from the
					// carrier, a further 0.75 of the current gap.
					moveSpriteTo(player, player[0] + ((player[0] - carrier[0]) * 3 >> 2), player[1] + ((player[1] - carrier[1]) * 3 >> 2), side);
					player[26] = 64;
				}

				if (distSq < 1179648) {
					// A side behind in score tackles more against a trick: chance (deficit * 32 +
					// 32) / 256. For example, 2 goals down gives 96 / 256.
					int scoreGap = teams[side ^ 1][5] - teams[side][5];

					if (scoreGap < 0) {
						scoreGap = 0;
					}

					int tackleChance = (scoreGap << 5) + 32;

					if (carrier[17] != 22) {
						ballFree = takeBall(player, side);

						if (!ballFree) {
							carrier[20] = 0;
							placeSprite(carrier, teams[side ^ 1], 0, 0, 12);
							player[48] = 15;
							player[50] = 7;
							autoSwitchPending = true;
						}
					} else if ((GameUtil.nextRandom() & 0xff) < tackleChance) {
						nextState = 16;
						SoundManager.playEffect(4, false);
					}
				}
			}

			player[25] = distSq >> 16;
			break;
		}
		case 15: {
			// Restart holder (15): holds the ball 14 units up, 2 units ahead, facing downfield by
			// its end, until selectPassTarget returns a receiver.
			ball[0] = player[0];
			ball[1] = player[1] + 131072 * player[29];
			ball[2] = 917504;
			player[30] = (player[23] ^ 1) * 16;

			if (side == 0) {
				controlledPlayer = player;
			}

			int[] receiver = selectPassTarget(passTarget, side, 4);

			if (receiver != null) {
				passReceiver = receiver[10];
				passTarget = null;
				nextState = 9;
			}
		}
		// fall through
		case 14: {
			int facingAngle = player[30] << 3;
			break;
		}
		case 27: {
			int[] carrier = activePlayers[side ^ 1];
			// Faces away from the ball: the angle from ball to player is rounded to 8 directions.
			player[30] = (GameUtil.atanLookup(player[0] - ball[0] >> 8, player[1] - ball[1] >> 8) + 16 & 224) >> 3;
			break;
		}
		default:
			break;
		}

		if (nextState != -1) {
			placeSprite(player, teams[side], 0, 0, nextState);
		}

		// While the AI has the ball in open play, a free human player is put into close-down.
		if (side == 0 && player[27] <= 0 && possessionTeam == 1 && playPhase == 32 && player[17] != 8) {
			placeSprite(player, teams[side], 0, 0, 8);
		}
	}

	/**
	 * Angle limits of the shot cone from the carrier. Within 10 units of a side wall the limit
	 * narrows; for example, x = 5 units gives a left limit of 32, and x = 90 a right limit of 96.
	 * Side 1 adds 128.
	 */
	private static void computeGoalAngles(int[] carrier, int side, int[] angles, int[] points) {
		int leftAngle = 0;
		int rightAngle = 128;
		int x = carrier[0];

		if (x < 655360) {
			leftAngle = (655360 - x >> 10) / 10;
		} else if (x > 5636096) {
			rightAngle = 128 - (655360 - (6225920 - x) >> 10) / 10;
		}

		if (side != 0) {
			leftAngle += 128;
			rightAngle += 128;
		}

		points[0] = leftAngle;
		angles[0] = leftAngle;
		angles[1] = leftAngle;
		angles[8] = rightAngle;
		angles[9] = rightAngle;
	}

	/**
	 * Off-ball positioning: defenders mark by slot between their mark and their keeper, and
	 * attackers either clear the crowded goal area or run into the widest gap between defenders.
	 */
	private static void updateAiTeam() {
		int attacking = possessionTeam;
		int defending = possessionTeam ^ 1;

		for (int slot = 1; slot <= 3; slot++) {
			int[] defender = players[defending][slot];
			// Each defender marks the attacker in the same slot.
			defender[53] = slot;

			if (defender[27] == 0) {
				int[] mark = players[attacking][defender[53]];

				if (!crossesLine(defender, players[defending][0], mark)) {
					int dx = players[defending][0][0] - mark[0] >> 8;
					int dy = players[defending][0][1] - mark[1] >> 8;
					// halfDistance is half the keeper-to-mark distance in units, so the target is
					// the midpoint along the mark-to-keeper direction, clamped to 5 to 91 by 5 to
					// 155.
					int halfDistance = GameUtil.sqrt(dx * dx + dy * dy >> 16) >> 1;
					int angle = GameUtil.atanLookup(dx >> 8, dy >> 8);

					// Defenders cover the midpoint between their mark and their own keeper.
					if (defender[17] == 2 && defender != activePlayers[defending]) {
						int targetX = mark[0] + sineTable[angle] * halfDistance;
						int targetY = mark[1] + sineTable[angle + 64 & 0xff] * halfDistance;

						if (targetX < 327680) {
							targetX = 327680;
						}

						if (targetY < 327680) {
							targetY = 327680;
						}

						if (targetX > 5963776) {
							targetX = 5963776;
						}

						if (targetY > 10158080) {
							targetY = 10158080;
						}

						int offX = defender[0] - targetX >> 16;
						int offY = defender[1] - targetY >> 16;

						// Defenders only move when more than 3 units from their spot.
						if (offX * offX + offY * offY > 9) {
							placeSprite(defender, teams[defending], targetX, targetY, 3);
						}
					}
				}
			}
		}

		int[] defenderAngles = new int[4];
		int[] sortedIndex = {0, 1, 2, 3, 4};
		int[] flankPoints = new int[16];
		int[] edges = new int[10];
		int[] gaps = new int[4];
		int[] carrier = activePlayers[attacking];

		// A carrier within 20 units of the goal it attacks (y above 140 for team 0, below 20 for
		// team 1) pushes teammates there 25 units back (give or take 8) to a random x from 16 to
		// 79.
		if (attacking == 0 && carrier[1] > 9175040 || attacking == 1 && carrier[1] < 1310720) {
			int pushY = 1638400;
			int spreadX = (GameUtil.nextRandom() & 63) + 16 << 16;

			if (attacking == 0) {
				pushY = -pushY;
			}

			int shiftY = pushY + ((GameUtil.nextRandom() & 15) - 8 << 16);

			for (int slot = 1; slot <= 3; slot++) {
				int[] mate = players[attacking][slot];

				if (mate != activePlayers[attacking] && mate[17] == 2 && (attacking == 0 && mate[1] > 9175040 || attacking == 1 && mate[1] < 1310720)) {
					placeSprite(mate, teams[attacking], spreadX, mate[1] + shiftY, 3);
				}
			}
		} else {
			// Edges hold a left and right angle per defender (indices 2 to 7) between the shot
			// cone limits at 0 to 1 and 8 to 9; sortedIndex entries 0 and 4 stand for those
			// limits.
			computeGoalAngles(carrier, attacking, edges, flankPoints);

			for (int slot = 1; slot <= 3; slot++) {
				int[] defender = players[defending][slot];
				int leftFlag = 1;
				int rightFlag = 1;
				int dx = defender[0] - carrier[0] >> 8;
				int dy = defender[1] - carrier[1] >> 8;

				// Defenders in front of the carrier get their angle from it; those behind get the
				// right limit and sort last.
				if (attacking == 0 && dy > 0 || attacking == 1 && dy < 0) {
					defenderAngles[slot] = GameUtil.atanLookup(dx >> 8, dy >> 8) + 64 & 0xff;
				} else {
					defenderAngles[slot] = edges[8];
				}

				int awayAngle = GameUtil.atanLookup(-(dx >> 8), -(dy >> 8));
				int quarter = 64;
				int leftAngle = awayAngle + quarter & 0xff;
				int rightAngle = awayAngle - quarter & 0xff;
				// Flank points lie 8 sine units to each side of the defender, across the line to
				// the carrier; their angles mark the edges of the space it covers.
				flankPoints[4 * slot + 0] = defender[0] + sineTable[leftAngle] * 8;
				flankPoints[4 * slot + 1] = defender[1] + sineTable[leftAngle + 64 & 0xff] * 8;
				flankPoints[4 * slot + 2 + 0] = defender[0] + sineTable[rightAngle] * 8;
				flankPoints[4 * slot + 2 + 1] = defender[1] + sineTable[rightAngle + 64 & 0xff] * 8;

				for (int flank = 0; flank < 2; flank++) {
					int edge = GameUtil.atanLookup(flankPoints[slot * 4 + flank * 2 + 0] - carrier[0] >> 8 >> 8,
							flankPoints[slot * 4 + flank * 2 + 1] - carrier[1] >> 8 >> 8) + 64 & 0xff;

					if (edge > 0) {
						if (attacking == 0 && edge > 128 || attacking == 1 && edge < 128) {
							edges[slot * 2 + flank] = edges[8];
						} else {
							edges[slot * 2 + flank] = edge;
						}
					} else {
						edges[slot * 2 + flank] = edges[0];
					}
				}
			}

			// Bubble sort of the three defenders plus the left limit by angle; entry 4 stays last
			// as the right limit.
			int swapped;

			do {
				swapped = 0;

				for (int k = 0; k < 3; k++) {
					if (defenderAngles[sortedIndex[k]] > defenderAngles[sortedIndex[k + 1]]) {
						int swap = sortedIndex[k];
						sortedIndex[k] = sortedIndex[k + 1];
						sortedIndex[k + 1] = swap;
						swapped = 1;
					}
				}
			} while (swapped == 1);

			// Angular gaps between neighbouring defenders, seen from the carrier.
			gaps[0] = edges[sortedIndex[1] * 2 + 0] - edges[sortedIndex[0] * 2 + 1];
			// Gaps are sorted largest first, and a largest gap between 10 and 128 angle steps is
			// worth running into.
			gaps[1] = edges[sortedIndex[2] * 2 + 0] - edges[sortedIndex[1] * 2 + 1];
			gaps[2] = edges[sortedIndex[3] * 2 + 0] - edges[sortedIndex[2] * 2 + 1];
			gaps[3] = edges[sortedIndex[4] * 2 + 0] - edges[sortedIndex[3] * 2 + 1];
			int[] gapOrder = {0, 1, 2, 3};
			int gapSwapped;

			do {
				gapSwapped = 0;

				for (int k = 0; k < 3; k++) {
					if (gaps[gapOrder[k]] < gaps[gapOrder[k + 1]]) {
						int swap = gapOrder[k];
						gapOrder[k] = gapOrder[k + 1];
						gapOrder[k + 1] = swap;
						gapSwapped = 1;
					}
				}
			} while (gapSwapped == 1);

			if (gaps[gapOrder[0]] > 10 && gaps[gapOrder[0]] < 128) {
				int carrierSlot = activePlayers[attacking][10];
				int gapIndex = 0;

				for (int slot = 1; slot <= 3; slot++) {
					int[] mate = players[attacking][slot];

					if (mate != activePlayers[attacking] && mate[17] == 2) {
						// Each free teammate takes the next gap in order and runs three quarters
						// of the way to the wall along the angle through its middle.
						int gapAngle = edges[sortedIndex[gapOrder[gapIndex]] * 2 + 1] + (gaps[gapOrder[gapIndex]] >> 1);

						if (gaps[gapOrder[gapIndex]] >= 10 && activePlayers[attacking][1] < 9175040 && activePlayers[attacking][1] > 1310720) {
							int runAngle = gapAngle - 64 & 0xff;
							int runLength = distanceToEdge(activePlayers[attacking], runAngle) * 3 >> 2;
							int targetX = activePlayers[attacking][0] + sineTable[runAngle] * runLength;
							int targetY = activePlayers[attacking][1] + sineTable[runAngle + 64 & 0xff] * runLength;
							gapIndex++;

							if (targetX < 327680) {
								targetX = 327680;
							}

							if (targetY < 327680) {
								targetY = 327680;
							}

							if (targetX > 5963776) {
								targetX = 5963776;
							}

							if (targetY > 10158080) {
								targetY = 10158080;
							}

							int offX = mate[0] - targetX >> 8;
							int offY = mate[1] - targetY >> 8;

							// It only runs when the target is at least 10 units away and no other
							// teammate's predicted spot (position plus velocity times [13] frames)
							// lies within 20 units. Closer than 10 units it stands still.
							if (offY * offY + offX * offX >= 6553600) {
								int free = 1;

								for (int other = 1; other <= 3; other++) {
									int[] teammate = players[attacking][other];

									if (teammate != mate) {
										int futureX = teammate[0] + teammate[6] * teammate[13];
										int futureY = teammate[1] + teammate[7] * teammate[13];
										int futureDx = futureX - targetX >> 8;
										int futureDy = futureY - targetY >> 8;

										if (futureDx * futureDx + futureDy * futureDy < 26214400) {
											free = 0;
											break;
										}
									}
								}

								if (free == 1) {
									placeSprite(mate, teams[attacking], targetX, targetY, 3);
								}

								continue;
							}

							mate[6] = 0;
							mate[7] = 0;
							mate[8] = 0;
							mate[22] = 78;
						}
					}
				}
			} else {
				for (int slot = 1; slot <= 3; slot++) {
					int[] mate = players[attacking][slot];

					if (mate != activePlayers[attacking] && mate[17] == 2) {
						// With no gap worth taking, free teammates wander to random spots, clamped
						// to the same limits.
						int targetX = 5 + GameUtil.nextRandom() % 86 << 16;
						int targetY = 5 + GameUtil.nextRandom() % 150 << 16;

						if (targetX < 327680) {
							targetX = 327680;
						}

						if (targetY < 327680) {
							targetY = 327680;
						}

						if (targetX > 5963776) {
							targetX = 5963776;
						}

						if (targetY > 10158080) {
							targetY = 10158080;
						}

						placeSprite(mate, teams[attacking], targetX, targetY, 3);
					}
				}
			}
		}

		// Loose ball on the ground: team 0 sends its first free outfield player to it, and team
		// 1's player in focus chases.
		if (ball[10] == 0 && ball[20] == 0) {
			for (int team = 0; team <= 1; team++) {
				if (activePlayers[team][17] != 5 && activePlayers[team][17] != 10 && activePlayers[team][17] != 22 && activePlayers[team][20] == 0) {
					if (team == 0) {
						int slot = 1;

						do {
							if (team == 0 && players[team][slot] != activePlayers[team]) {
								placeSprite(players[team][slot], teams[team], ball[0], ball[1], 3);
								break;
							}
						} while (slot++ < 3);

						continue;
					}

					placeSprite(activePlayers[1], teams[1], 0, 0, 10);
				}
			}
		}
	}

	/**
	 * Distance in units from the player to the pitch edge (96 by 160) along an angle. The four
	 * axis angles are handled directly; other angles take the nearer of the two walls ahead, after
	 * folding into a quarter turn.
	 */
	private static int distanceToEdge(int[] player, int angle) {
		if (angle == 0) {
			return 96 - (player[0] >> 16);
		}

		if (angle == 64) {
			return 160 - (player[1] >> 16);
		}

		if (angle == 128) {
			return player[0] >> 16;
		}

		if (angle == 192) {
			return player[1] >> 16;
		}

		int firstWall;
		int secondWall;

		if (angle < 64) {
			firstWall = 6291456 - player[0];
			secondWall = 10485760 - player[1];
		} else if (angle < 128) {
			angle -= 64;
			secondWall = 6291456 - player[0];
			firstWall = player[1];
		} else if (angle < 192) {
			angle -= 128;
			firstWall = player[0];
			secondWall = player[1];
		} else {
			angle -= 192;
			secondWall = player[0];
			firstWall = 10485760 - player[1];
		}

		int firstDistance = firstWall / sineTable[angle];
		int secondDistance = secondWall / sineTable[angle + 64 & 0xff];

		if (firstDistance > secondDistance) {
			return secondDistance;
		}

		return firstDistance;
	}

	/**
	 * Tests whether the defender's line from its keeper passes within 4 units (radius 1024 in
	 * 1/256 units) of its mark, using the sign of a quadratic discriminant. An exception leaves it
	 * at -1, so the answer is false.
	 */
	private static boolean crossesLine(int[] defender, int[] keeper, int[] mark) {
		int radius = 1024;
		int discriminant = -1;

		try {
			int angle = GameUtil.atanLookup(defender[0] - keeper[0] >> 8 >> 8, defender[1] - keeper[1] >> 8 >> 8);
			int dirX = sineTable[angle];
			int dirY = sineTable[angle + 64 & 0xff];
			int dx = defender[0] - mark[0] >> 8;
			int dy = defender[1] - mark[1] >> 8;
			int projection = (dx >> 4) * (dirX >> 4) + (dy >> 4) * (dirY >> 4) >> 7;
			discriminant = projection * projection - 4 * (dx * dx + dy * dy - radius * radius);
		} catch (Exception ex) {
		}

		if (discriminant < 0) {
			return false;
		}

		return true;
	}

	/**
	 * Restart pass choice. The human cycles with direction keys and confirms with action, and all
	 * keys are consumed. The AI picks at random and commits when stateTimer runs out. Returns null
	 * until a choice is made.
	 */
	private static int[] selectPassTarget(int[] current, int side, int candidates) {
		int[] selected = null;

		if (!passSelectDisabled) {
			if (side == 0) {
				if (current[10] == 0) {
					passTarget = players[0][1];
				}

				cycleTarget(0, passTarget, keyCode);

				if ((keyCode & 16) != 0) {
					selected = passTarget;
				}

				keyCode = 0;
			} else {
				cycleTarget(1, current, 0);

				if (--stateTimer < 0) {
					selected = passTarget;
				}
			}
		}

		return selected;
	}

	private static void cycleTarget(int side, int[] current, int keys) {
		if (side == 1) {
			// The AI restart picks slot 1 or 2 at random.
			passTarget = players[1][(GameUtil.nextRandom() & 3) % 2 + 1];
			return;
		}

		if (passTarget == null) {
			passTarget = players[side][2];
		}

		// Each frame a direction is held moves the marker to the next slot, 1 to 2 to 3 to 1, and
		// the camera follows it.
		if ((keyCode & 15) != 0) {
			int next = passTarget[10] + 1;

			if (next > 3) {
				next = 1;
			}

			passTarget = players[side][next];
		}

		cameraTarget = passTarget;
	}

	/**
	 * Ball physics step: gravity, bouncing, pitch walls, goals, net walls, half flag and spin
	 * frame. A full step moves the ball as it is; the slow gamebreaker step uses a quarter.
	 */
	public static void updateCamera(boolean fullStep) {
		int substeps = 2;
		int ballMoving = ball[10] == 0 ? 1 : 0;
		int prevX;
		int prevY;
		int prevZ;

		// The previous position comes from the ball when loose, or from the carrier when held, and
		// is used for crossing tests and spin.
		if (ballFree) {
			prevX = ball[0];
			prevY = ball[1];
			prevZ = ball[2];
		} else {
			prevX = activePlayers[possessionTeam][0];
			prevY = activePlayers[possessionTeam][1];
			prevZ = activePlayers[possessionTeam][2];
		}

		int prevTileX = prevX >> 16;
		int prevTileY = prevY >> 16;
		int prevHeight = prevZ >> 16;

		// In open play and gamebreaker a loose ball is kept inside 0 to 95 by 0 to 159 units.
		if (ballFree && (playPhase & 288) != 0) {
			if (prevTileX < 0) {
				prevTileX = 0;
				ball[0] = 0;
			} else if (prevTileX >= 95) {
				prevTileX = 95;
				ball[0] = (prevTileX << 16) - 1;
			}

			if (prevTileY < 0) {
				prevTileY = 0;
				ball[1] = 0;
			} else if (prevTileY >= 159) {
				prevTileY = 159;
				ball[1] = (prevTileY << 16) - 1;
			}
		}

		if (ballMoving != 0) {
			int shift = 2;

			if (fullStep) {
				shift = 0;
			}

			// Gravity of 36408 per step, a quarter in slow mode, applied only while no one holds
			// the ball.
			ball[8] -= 36408 >> shift;
			ball[0] += ball[6] >> shift;
			ball[1] += ball[7] >> shift;
			ball[2] += ball[8] >> shift;

			// Bounce on the ground.
			if (ball[2] <= 0) {
				ball[2] = 0;
				// A bounce keeps 11/16 of the vertical speed and 61/64 of the horizontal (62/64 in
				// slow mode). For example, a fall at -65536 bounces up at 45056.
				ball[8] = -(ball[8] * 11 >> 4);
				ball[6] = ball[6] * (61 + (shift >> 1)) >> 6;
				ball[7] = ball[7] * (61 + (shift >> 1)) >> 6;
				ball[20] = 0;
			}
		}

		int offsetX = (ball[0] >> 16) - 48;
		int posY = ball[1] >> 16;

		// Crossing an end line within 12 units of centre and under 34 units high scores (only in
		// play phases). Any other crossing rebounds at 3/4 speed and is put back on the line.
		if (posY < 0 && prevTileY >= 0 || posY >= 159 && prevTileY < 159) {
			if (offsetX > -12 && offsetX < 12 && ball[2] < 2228224) {
				if ((playPhase & 288) != 0) {
					doSubstitution(posY < 0 ? 2 : 3);
				}
			} else {
				if (ballMoving != 0) {
					ball[6] = ball[6] * 3 >> 2;
					ball[7] = -(ball[7] * 3 >> 2);
				}

				if (posY < 0) {
					ball[1] = 0;
				} else {
					ball[1] = 10420224;
				}
			}
		}

		int posX = ball[0] >> 16;

		// Side walls rebound the ball at 3/4 speed.
		if (posX < 0 && prevTileX >= 0 || posX >= 95 && prevTileX < 95) {
			if (ballMoving != 0) {
				ball[6] = -(ball[6] * 3 >> 2);
				ball[7] = ball[7] * 3 >> 2;
			}

			if (posX < 0) {
				ball[0] = 0;
			} else {
				ball[0] = 6225920;
			}
		}

		// Inside the net after a goal.
		if ((playPhase & 24) != 0) {
			int netX = (ball[0] >> 16) - 48;
			prevTileX -= 48;
			int netY = ball[1] >> 16;

			// After a goal the ball is held in a net box from x 36 to 60, 12 units behind each
			// goal line and 34 high, losing 3/4 of its speed at each wall.
			if ((netY > 159 || netY < 0) && (netY < -12 && prevTileY >= -12 || netY >= 171 && prevTileY < 171)) {
				ball[6] = ball[6] >> 2;
				ball[7] = -(ball[7] >> 2);
				ball[8] = ball[8] >> 2;

				if (netY < 0) {
					ball[1] = -786432;
				} else {
					ball[1] = 11206656;
				}
			}

			if ((netY >= 159 || netY < 0) && (netX < -12 && prevTileX >= -12 || netX > 12 && prevTileX <= 12)) {
				if (ballMoving != 0) {
					ball[6] = -(ball[6] >> 2);
					ball[7] = ball[7] >> 2;
					ball[8] = ball[8] >> 2;
				}

				if (netX < 0) {
					ball[0] = 2359296;
				} else {
					ball[0] = 3932160;
				}
			}

			int netZ = ball[2] >> 16;

			if ((netY >= 159 || netY < 0) && netZ > 34 && prevHeight <= 34) {
				if (ballMoving != 0) {
					ball[6] = ball[6] >> 2;
					ball[7] = ball[7] >> 2;
					ball[8] = -(ball[8] >> 2);
				}

				ball[2] = 2228224;
			}
		}

		// Half flag: 0 beyond y 80, 1 otherwise; updateAi uses it to choose the keeper.
		if (ball[1] > 5242880) {
			ball[18] = 0;
		} else {
			ball[18] = 1;
		}

		// Spin frame from the last move in half-unit steps: 0 to 15 for mostly sideways travel, 16
		// to 31 when x did not change; the direction decides which way it turns.
		int moveX = prevX - ball[0] >> 15;
		int moveY = prevY - ball[1] >> 15;
		ballDirection = (GameUtil.atanLookup(moveX, moveY) + 16 & 224) >> 5;

		if (ballDirection > 3) {
			if (moveX != 0) {
				ball[19] = ball[19] + (moveX << 1) & 15;
			} else {
				ball[19] = (ball[19] + (moveY << 1) & 15) + 16;
			}
		} else if (moveX != 0) {
			ball[19] = ball[19] - (moveX << 1) & 15;
		} else {
			ball[19] = (ball[19] - (moveY << 1) & 15) + 16;
		}
	}

	/**
	 * Records a goal at end 2 (y below 0) or 3 (far end). The conceding team gets the ball and the
	 * other team's goal count rises.
	 */
	private static void doSubstitution(int goalEnd) {
		int lastTouchTeam = possessionTeam;

		if (ball[17] == 1) {
			lastTouchTeam ^= 1;
		}

		int end;

		if (goalEnd == 2) {
			end = 1;
		} else {
			end = 0;
		}

		teams[0][9] = 1;
		teams[1][9] = 1;
		// Conceding side comes from which end was hit, compared with team 0's end.
		int conceding = end ^ teams[0][4];
		possessionTeam = conceding;
		teams[conceding ^ 1][5]++;
		scorerIndex = lastPossessorIndex;
		scoringTeam = conceding ^ 1;
		int targetMode;

		// If the conceding team touched the ball last, it is an own goal: a short pause (phase 16)
		// with no replay, and the statistic is counted for the conceding side. Otherwise scorers
		// get 1000 points times the multiplier and a celebration.
		if (lastTouchTeam == conceding) {
			playPhase = 16;
			targetMode = 4;
			stateTimer = 36;
			MenuScreen.matchStats[0 + conceding]++;
		} else {
			playPhase = 8;
			targetMode = 3;
			stateTimer = 54;
			moveSpriteToScore(teams[conceding ^ 1], 1000);
			SoundManager.playEffect(1, false);
		}

		setTarget(teams[conceding ^ 1], targetMode, false);
		setTarget(teams[conceding], 4, false);
		// The ball is freed and slowed by half to roll into the net.
		releaseBall();
		ball[6] >>= 1;
		ball[7] >>= 1;

		// A slow ball is given y speed toward the net in the scoring carrier's direction so it
		// still goes in.
		if (ball[7] < 131071 && ball[6] < 8191) {
			ball[7] = 131071 * activePlayers[conceding ^ 1][29];
		}
	}

	/**
	 * Per-frame step for all eight players: moves them, runs their timers and animation, handles
	 * ball contact and steals, and executes trick scripts. The ball's own physics runs later in
	 * updateCamera.
	 */
	private static void updateBall(boolean fullStep) {
		int ballX = ball[0];
		int ballY = ball[1];
		int holding = 0;
		int mask = movingMask;

		for (int slot = 3; slot >= 0; slot--) {
			for (int side = 0; side <= 1; side++) {
				int[] player = players[side][slot];

				if (side == 0 && player[17] == 8 && activePlayers[0] != player) {
					placeSprite(player, teams[side], 0, 0, 2);
				}

				// [27] is a busy timer; when it ends, the player enters its follow-up state [18].
				if (player[27] > 0 && --player[27] <= 0) {
					placeSprite(player, teams[side], 0, 0, player[18]);
				}

				if ((mask & 1) != 0) {
					int oldX = player[0];
					int oldY = player[1];

					if (fullStep) {
						// Full step adds the whole velocity; the slow step adds a quarter.
						// Positions are clamped to 0 to 95 by 0 to 159.
						player[0] += player[6];
						player[1] += player[7];
					} else {
						player[0] += player[6] >> 2;
						player[1] += player[7] >> 2;
					}

					if (player[0] < 0) {
						player[0] = 0;
					}

					if (player[0] > 6225920) {
						player[0] = 6225920;
					}

					if (player[1] < 0) {
						player[1] = 0;
					}

					if (player[1] > 10420224) {
						player[1] = 10420224;
					}

					// In slow mode the run timer is held back every other frame so it lasts twice
					// as long.
					if (!fullStep && (stateTimer & 1) == 1) {
						player[13]++;
					}

					int currentState = player[17];

					// When the run timer [13] ends, the player settles into its follow-up state,
					// except while shooting (script 10), diving (17 to 20) or closing down (8).
					if (--player[13] <= 0 && (currentState != 22 || player[48] != 10) && (currentState < 17 || currentState > 20) && currentState != 8) {
						placeSprite(player, teams[side], 0, 0, player[18]);
					}

					if (slot == 0 && (currentState == 17 || currentState == 18) && player[2] <= 0 && player[8] <= 0) {
						placeSprite(player, teams[side], 0, 0, player[18]);
					}
				}

				// Vertical motion with gravity of 1 unit per frame for outfield players and 2 for
				// keepers (quartered in slow mode); landing stops it at 0.
				if (player[8] != 0 || player[2] != 0) {
					if (fullStep) {
						player[2] += player[8];
						player[8] -= player[10] != 0 ? 65536 : 131072;
					} else {
						player[2] += player[8] >> 2;
						player[8] -= player[10] != 0 ? 16384 : 32768;
					}

					if (player[2] < 0) {
						player[2] = 0;
						player[8] = 0;
					}
				}

				int state = player[17];

				// The ball rides at the carrier's feet, offset by half the dribble vector.
				if (state == 6 || state == 22 && player[20] == 1) {
					ball[0] = player[0] + (ball[13] >> 1);
					ball[1] = player[1] + (ball[14] >> 1);

					if (player[2] <= 0) {
						ball[2] = 0;
					}
				}

				if ((fullStep || (stateTimer & 1) == 0) && ((mask & 1) != 0 || player[22] == 104)) {
					// Running (30) loops five two-tick steps (0 to 9); other animations step by 2
					// through 16 values.
					if (player[22] == 30) {
						player[15] = player[15] + 1 & 0xf;

						if (player[15] >> 1 >= 5) {
							player[15] = 0;
						}
					} else {
						player[15] = player[15] + 2 & 0xf;
					}
				}

				if (ballFree && (playPhase & 288) != 0) {
					int dx = ball[0] - player[0] >> 8;
					int dy = ball[1] - player[1] >> 8;

					// Contact reach is about 4.2 units. Keepers catch from half a unit below their
					// height to 24 above; outfield players reach 20 units up.
					if (dx * dx + dy * dy < 1179648) {
						int reachTop;
						int reachBottom;

						if (slot == 0) {
							reachTop = player[2] + 1572864 & 0x7fffffff;
							reachBottom = player[2] - 32768;
						} else {
							reachTop = player[2] + 1310720;
							reachBottom = 0;
						}

						// Only the last kicker is excluded, and a busy player only touches the
						// ball in the listed states.
						if (ballLive && player[14] != lastToucher && (player[27] == 0 || state == 5 || slot == 0 || state == 22 || state == 3 || state == 2
								|| state == 16 || state >= 17 && state <= 20)) {
							if (ball[2] <= reachTop) {
								int vx = ball[6] >> 8;
								int vy = ball[7] >> 8;

								// A ball slower than about 6.3 units per frame is trapped. A
								// faster one deflects off the player, and an outfield player
								// stumbles (26).
								if (vx * vx + vy * vy < 2621440) {
									if (player[10] == 0) {
										if (ball[2] >= reachBottom) {
											if (player[17] != 17 && player[17] != 18 && player[17] != 19 && player[17] != 20) {
												placeSprite(player, teams[side], 0, 0, 2);
												player[2] = 0;
											}

											player[25] = 0;
											ballFree = takeBall(player, side);
										}
									} else {
										ballFree = takeBall(player, side);
									}
								} else {
									if (player[10] != 0) {
										placeSprite(player, teams[side], 0, 0, 26);
									} else if (playPhase == 256) {
										// In a gamebreaker the keeper also halves the ball's speed
										// before it deflects.
										ball[6] >>= 1;
										ball[7] >>= 1;
									}

									deflectBall(player);

									// Touching the ball in a gamebreaker moves its timer to at
									// least 90, leaving 36 frames before open play.
									if (playPhase == 256 && stateTimer < 90) {
										stateTimer = 90;
									}
								}
							} else if (player[10] != 0 && player[17] != 27 && player[17] != 12
									&& (player[17] != 22 || player[17] == 22 && (player[48] == 8 || player[48] == 9))) {
								// A higher ball can be headed by a free outfield player within 44
								// units of its height, and the player is lifted to meet it (ball
								// height minus 24, clamped 0 to 20).
								ballFree = true;
								int headerTop = player[2] + 1572864 + 1310720;

								if (ball[2] <= headerTop) {
									ballFree = takeBall(player, side);

									if (!ballFree) {
										player[2] = ball[2] - 1572864;

										if (player[2] < 0) {
											player[2] = 0;
										} else if (player[2] > 1310720) {
											player[2] = 1310720;
										}
									}
								}

								// A receiver who just took a high ball turns a held charge into a
								// volley: over 50 shoots with script 10, otherwise script 8 or 9
								// depending on ball[20].
								if (!ballFree && player[10] != 0 && player[17] == 5) {
									if (ball[20] == 0) {
										resetFlags();
									}

									if ((volleyShot || volleyPass || passCharging) && passCharging) {
										if (passPower > 50) {
											volleyShot = true;
											shotPower = passPower;
										} else {
											volleyPass = true;
										}
									}

									if (volleyShot) {
										activePlayers[0][48] = 10;
										activePlayers[0][49] = 0;
										placeSprite(activePlayers[0], teams[0], 0, 0, 22);
										resetFlags();
										volleyShot = false;
										autoSwitchPending = true;
										tackleQueued = false;
									} else if (volleyPass) {
										int trick;

										if (ball[20] == 1) {
											trick = 8;
										} else {
											trick = 9;
										}

										ball[2] = player[2] + 1310720;
										activePlayers[0][48] = trick;
										activePlayers[0][49] = 0;
										placeSprite(activePlayers[0], teams[0], 0, 0, 22);
										resetFlags();
										volleyPass = false;
									}
								}
							}
						}
					}
				} else if (!ballFree && (playPhase & 288) != 0 && slot != 0 && possessionTeam != side) {
					// With the ball held, a defender standing, moving, chasing or sliding near it
					// steals when the ball is slow, or deflects it when fast.
					int defenderState = player[17];

					if (defenderState == 2 || defenderState == 3 || defenderState == 10 || defenderState == 16) {
						int dx = player[0] - ball[0] >> 8;
						int dy = player[1] - ball[1] >> 8;

						if (dx * dx + dy * dy < 1179648 && activePlayers[possessionTeam][20] == 1) {
							int vx = ball[6] >> 8;
							int vy = ball[7] >> 8;

							if (vx * vx + vy * vy < 2621440) {
								ballFree = takeBall(player, side);

								if (!ballFree) {
									activePlayers[side ^ 1][20] = 0;
									player[27] = 0;
									placeSprite(activePlayers[side ^ 1], teams[side ^ 1], 0, 0, 12);

									if (side == 1) {
										autoSwitchPending = true;
									}
								}

								player[48] = 15;
								player[50] = 7;
							} else {
								if (player[10] != 0) {
									placeSprite(player, teams[side], 0, 0, 26);
								}

								deflectBall(player);

								if (playPhase == 256 && stateTimer < 90) {
									stateTimer = 90;
								}
							}
						}
					}
				}

				// Run the trick script until the end of this frame's steps.
				if (player[17] == 22) {
					player[27]++;
					int[] step;

					do {
						step = trickScripts[player[48]][player[49]];

						switch (step[0]) {
						// Opcode 1 sets the animation base [22] and frame.
						case 1:
							player[22] = step[1];
							player[15] = step[2];
							break;
						// Opcode 5 kicks along the facing with a fixed power, or with register 50
						// + step[3] plus 50 when step[1] is 0; a non-zero step[2] also releases
						// the ball.
						case 5: {
							int power;

							if (step[1] == 0) {
								power = player[50 + step[3]] + 50;
							} else {
								power = step[1];
							}

							kickBall(player, player[30] << 3, power);

							if (step[2] == 0) {
								break;
							}
						}
						// fall through
						case 6:
							// Opcode 6 releases the ball and blocks this player from retaking it
							// for 4 frames.
							ball[10] = 0;
							player[20] = 0;
							touchCooldown = 4;
							lastToucher = player[14];
							break;
						case 7: {
							// Opcode 7 picks the follow-up: keep carrying (6) if still holding,
							// close down (8) if under human control, else idle (2).
							int previousState = player[18];
							int afterState;

							if (player[20] == 1) {
								afterState = 6;
							} else if (activePlayers[0] == player) {
								afterState = 8;
								movingMask |= player[14];
							} else {
								afterState = 2;
							}

							player[18] = afterState;
							break;
						}
						case 9:
							// Opcode 9 ends the script: the player enters its follow-up state and
							// keeps running at base speed unless that state is idle.
							placeSprite(player, teams[side], 0, 0, player[18]);
							player[56] = 0;

							if (player[18] != 2) {
								int angle = player[30] << 3;
								player[6] = sineTable[angle] * (player[41] & 0x1ff) >> 7;
								player[7] = sineTable[angle + 64 & 0xff] * (player[41] & 0x1ff) >> 7;
							}
							break;
						case 10:
							// Opcode 10 sets (1) or clears (0) the player's moving bit.
							if (step[1] != 0) {
								movingMask |= player[14];
								break;
							}

							movingMask &= ~player[14];
							break;
						case 11:
							// Opcode 11 adds step[1] points times the team multiplier.
							moveSpriteToScore(teams[side], step[1]);
							break;
						case 12: {
							// Opcode 12 finds the nearest standing opponent. If it is within
							// step[1] squared units and within 32 angle steps of the facing, it
							// goes into state step[2] and its slot is kept in [39]; for example
							// {12, 900, 27} beats an opponent within 30 units.
							int[] opponent = findNearestOpponent(player, side);
							int angleDiff = player[58] - (player[30] << 3);

							if (angleDiff < 0) {
								angleDiff = -angleDiff;
							}

							if (angleDiff > 128) {
								angleDiff = 256 - angleDiff;
							}

							if (player[24] <= step[1] && angleDiff <= 32) {
								placeSprite(opponent, teams[side ^ 1], 0, 0, step[2]);
								player[39] = opponent[10];
								break;
							}

							player[24] = -1;
							player[39] = -1;
							break;
						}
						case 13: {
							// Opcode 13 switches to sprint speed, using the low 8 bits of [54].
							player[56] = 1;
							int angle = player[30] << 3;
							player[6] = sineTable[angle] * (player[54] & 0xff) >> 7;
							player[7] = sineTable[angle + 64 & 0xff] * (player[54] & 0xff) >> 7;
							break;
						}
						case 14:
							// Opcode 14 nudges the position by step[1] along the angle held in
							// register 50 + step[2].
							player[0] += (step[1] >> 12) * sineTable[player[50 + step[2]]] >> 4;
							player[1] += (step[1] >> 12) * sineTable[player[50 + step[2]] + 64 & 0xff] >> 4;
							break;
						case 15: {
							// Opcode 15 scales the dribble offset along the facing; 255 stands for
							// the default of 5.
							int lead;

							if (step[1] != 255) {
								lead = step[1];
							} else {
								lead = 5;
							}

							ball[13] = sineTable[player[30] << 3] * lead;
							ball[14] = sineTable[(player[30] << 3) + 64 & 0xff] * lead;
							break;
						}
						case 16:
							// Opcode 16 with kind 3 turns the facing by register 50 + step[2]
							// direction steps (4 units each).
							if (step[1] == 3) {
								player[30] = player[30] - player[50 + step[2]] * 4 & 0x1f;
							}
							break;
						case 17:
							// Opcodes 17 and 18 copy a player field into register 50 + n and back.
							player[50 + step[1]] = player[step[2]];
							break;
						case 18:
							player[step[2]] = player[50 + step[1]];
							break;
						case 19:
							// Opcode 19 writes a constant into a ball field (0) or player field
							// (1). For example {19, 1, 40, 1} sets player[40], which makes
							// takeBall refuse the ball during the trick.
							if (step[1] == 0) {
								ball[step[2]] = step[3];
								break;
							}

							if (step[1] == 1) {
								player[step[2]] = step[3];
							}
							break;
						case 20: {
							// Opcode 20 kicks toward the nearer side wall (x 0 or 96), aiming at
							// the beaten opponent's y or a shifted y. Power is 450 plus a term
							// from the distance's square root and the run timer [13], which is
							// then set to 1000.
							int goalX;

							if ((player[0] < 3145728 ? 0 : 1) == 0) {
								goalX = 0;
							} else {
								goalX = 6291456;
							}

							int targetY;

							if (player[39] < 0) {
								int facing = player[30];
								int shiftY;

								if (facing != 28 && facing != 0 && facing != 4) {
									if (facing != 12 && facing != 16 && facing != 20) {
										shiftY = 655360 * player[29];
										player[30] = side * 16;
									} else {
										shiftY = -1310720;
									}
								} else {
									shiftY = 1310720;
								}

								targetY = player[1] + shiftY;
							} else {
								targetY = players[side ^ 1][player[39]][1];
							}

							int dx = goalX - player[0];
							int dy = targetY - player[1];
							int aimY = player[1] + (dy << 1);
							int scaledX = dx >> 8;
							int scaledY = dy >> 8;
							int angle = GameUtil.atanLookup(scaledX, scaledY);
							int distance = scaledX * scaledX + scaledY * scaledY >> 15;
							moveSpriteTo(player, player[0], aimY, side);
							int root = GameUtil.sqrt(distance);
							int time = player[13] << 16;
							int power;

							if (ball[8] < 200) {
								int numerator = (root << 16) + (((time >> 8) * (time >> 8) >> 8) * 244 >> 1);

								if (time == 0) {
									time = 1;
								}

								power = numerator / time * 40;
							} else {
								int numerator = (root << 16) + (((time >> 8) * (time >> 8) >> 8) * 256 >> 1);

								if (time == 0) {
									time = 1;
								}

								power = numerator / time * 32;
							}

							kickBall(player, angle, 450 + power);
							player[13] = 1000;
							break;
						}
						case 21: {
							// Opcode 21 turns and runs at base speed toward where the ball will be
							// next frame.
							int angle = GameUtil.atanLookup(ball[0] + ball[6] - player[0] >> 8, ball[1] + ball[7] - player[1] >> 8);
							player[30] = (angle + 16 & 0xe0) >> 3;
							player[6] = sineTable[angle] * (player[41] & 0x1ff) >> 7;
							player[7] = sineTable[angle + 64 & 0xff] * (player[41] & 0x1ff) >> 7;
							break;
						}
						case 22:
							// Opcode 22 shoots with spread 10 and power step[1], where 0 uses the
							// player's own shot power.
							shoot(player, side, 10, 4, step[1]);
							break;
						case 23:
							// Opcode 23 lobs (style -1) to the other of slots 1 and 2 and keeps
							// that receiver busy for 54 frames.
							if (player[20] == 1) {
								int receiver;

								if (player[10] == 2) {
									receiver = 1;
								} else {
									receiver = 2;
								}

								pass(player, side, -1, receiver);
								activePlayers[side] = players[side][receiver];
								activePlayers[side][26] = 54;
							}
							break;
						case 25:
							// Opcode 25 rewards beating an opponent who is still down (27) while
							// the ball is held: a skill count and a multiplier step, capped at 3.
							if (player[39] >= 0 && players[side ^ 1][player[39]][17] == 27 && player[20] == 1) {
								teams[side][11]++;

								if (++teams[side][9] > 3) {
									teams[side][9] = 3;
								}
							}
							break;
						case 26:
							// Opcode 26 pushes the ball along the facing at base speed plus 20.
							ball[6] = sineTable[player[30] << 3] * (player[41] + 20) >> 7;
							ball[7] = sineTable[(player[30] << 3) + 64 & 0xff] * (player[41] + 20) >> 7;
							break;
						case 27: {
							// Opcode 27 stores a sidestep angle a quarter turn from the facing and
							// its sign (+1 or -1) into two registers, turning away from the beaten
							// opponent, or -1 when there is none.
							int target = player[39];

							if (target != -1) {
								int angleDiff = GameUtil.atanLookup(player[0] - players[side ^ 1][target][0] >> 8, player[1] - players[side ^ 1][target][1] >> 8)
										- (player[30] << 3);
								int direction = angleDiff > 0 ? 1 : -1;

								if (angleDiff < -128 || angleDiff > 128) {
									direction *= -1;
								}

								int sidestep = (player[30] << 3) + direction * 64 & 0xff;
								player[50 + step[1]] = sidestep;
								player[50 + step[2]] = direction;
								break;
							}

							int angleDiff = 0;
							int direction = -1;
							int sidestep = (player[30] << 3) + direction * 64 & 0xff;
							player[50 + step[1]] = sidestep;
							player[50 + step[2]] = direction;
							break;
						}
						case 28:
							// Opcode 28 forgets the beaten opponent once it is level with or past
							// the player toward the nearer side wall, comparing x in 32-unit
							// steps.
							if (player[39] != -1) {
								if ((player[0] < 3145728 ? 0 : 1) == 0) {
									int goalX = 0;

									if (players[side ^ 1][player[39]][0] >> 5 << 5 > player[0] >> 5 << 5) {
										player[39] = -1;
									}
									break;
								}

								int goalX = 6291456;

								if (players[side ^ 1][player[39]][0] >> 5 << 5 < player[0] >> 5 << 5) {
									player[39] = -1;
								}
							}
							break;
						case 29:
							// Opcode 29 shows message step[1] for 30 frames.
							messageTimer = 30;
							messageIndex = step[1];
							break;
						case 30:
							// Opcode 30 puts every outfield player within step[1] squared units
							// into state step[2], except the possessing side's player in the same
							// slot as this one.
							for (int team = 0; team <= 1; team++) {
								for (int other = 1; other <= 3; other++) {
									if (other != player[10] || team != possessionTeam) {
										int dx = players[team][other][0] - player[0] >> 8;
										int dy = players[team][other][1] - player[1] >> 8;

										if (dx * dx + dy * dy >> 16 < step[1]) {
											placeSprite(players[team][other], teams[team], 0, 0, step[2]);
										}
									}
								}
							}
							break;
						default:
							break;
						}

						// Steps are run until an 8 (end of this frame's steps) or a 9 (end of the
						// script); [49] then points at the next frame's first step.
						player[49]++;
					} while (step[0] != 8 && step[0] != 9);
				}

				if (player[20] != 0) {
					holding = 1;
				}

				mask >>= 1;
			}
		}

		// If the ball is still flagged as held but no player holds it, it becomes loose and both
		// carriers drop to close-down.
		if (ball[10] == 1 && holding == 0) {
			ball[10] = 0;
		}

		if (ball[10] == 0) {
			if (activePlayers[0][20] == 1) {
				activePlayers[0][20] = 0;
				placeSprite(activePlayers[0], teams[0], 0, 0, 8);
			} else if (activePlayers[1][20] == 1) {
				activePlayers[1][20] = 0;
				placeSprite(activePlayers[1], teams[1], 0, 0, 8);
			}
		}
	}

	/**
	 * Bounces the ball off a player: its direction is mirrored about the line from ball to player,
	 * half the speed is kept, and it is popped upward by 262143.
	 */
	public static void deflectBall(int[] player) {
		int vx = ball[6] >> 8;
		int vy = ball[7] >> 8;
		int angle = GameUtil.atanLookup(vx, vy);
		int dirX = sineTable[angle & 0xff];
		int dirY = sineTable[angle + 64 & 0xff];
		int speed = GameUtil.sqrt((vx >> 8) * (vx >> 8) + (vy >> 8) * (vy >> 8)) >> 1;
		int dx = player[0] - ball[0] >> 8;
		int dy = player[1] - ball[1] >> 8;
		int normal = GameUtil.atanLookup(dx, dy);
		int normalX = sineTable[normal];
		int normalY = sineTable[normal + 64 & 0xff];
		int bounceX = (((normalX >> 4) * (dirX >> 4) >> 8) + ((normalY >> 4) * (dirY >> 4) >> 8) >> 7) * (normalX >> 8) - dirX;
		int bounceY = (((normalX >> 4) * (dirX >> 4) >> 8) + ((normalY >> 4) * (dirY >> 4) >> 8) >> 7) * (normalY >> 8) - dirY;
		ball[6] = bounceX * speed;
		ball[7] = bounceY * speed;
		ball[8] += 262143;
	}

	public static void kickBall(int[] player, int angle, int power) {
		// Sets the ball's velocity from angle and power, frees it, and blocks the kicker from
		// retaking it for 8 frames.
		ball[6] = sineTable[angle] * power >> 7;
		ball[7] = sineTable[angle + 64 & 0xff] * power >> 7;
		ball[8] = 0;
		touchCooldown = 8;
		lastToucher = player[14];
		player[20] = 0;
		ball[10] = 0;
		resetFlags();
	}

	/**
	 * Nearest opposing outfield player not sliding (16) or beaten (27), defaulting to slot 1. [24]
	 * and [58] are written only when one within the 20000 limit is found.
	 */
	private static int[] findNearestOpponent(int[] player, int side) {
		int[] nearest = players[side ^ 1][1];
		int best = 20000;

		for (int slot = 1; slot <= 3; slot++) {
			if (players[side ^ 1][slot][17] != 16 && players[side ^ 1][slot][17] != 27) {
				int dx = players[side ^ 1][slot][0] - player[0] >> 8;
				int dy = players[side ^ 1][slot][1] - player[1] >> 8;
				int distance;

				if ((distance = dx * dx + dy * dy >> 16) < best) {
					best = distance;
					player[24] = distance;
					player[58] = GameUtil.atanLookup(dx, dy);
					nearest = players[side ^ 1][slot];
				}
			}
		}

		return nearest;
	}

	/**
	 * Gives the ball to a player and returns false; returns true when the ball is refused and
	 * stays loose.
	 */
	private static boolean takeBall(int[] player, int side) {
		int state = player[17];
		trickRequested = false;

		if (ball[11] == 1 && ball[12] != player[10]) {
			resetFlags();
		}

		int ballVz = ball[8];

		if (player[10] != 0) {
			ball[17] = 0;

			// A busy outfield player refuses the ball unless receiving, tricking or sliding, and a
			// trick flagged by [40] refuses it outright.
			if (player[27] > 0 && state != 5 && state != 22 && state != 16 || state == 22 && player[40] == 1) {
				return true;
			}
		}

		if (playPhase == 256 && stateTimer < 90) {
			stateTimer = 90;
		}

		ball[17] = 0;
		possessorRole = player[59];
		lastPossessorIndex = player[10];
		lastToucher = -1;

		// Losing possession resets the losing side's multiplier to 1 and the switch cycle, and
		// stops its player's trick.
		if (possessionTeam != side) {
			teams[possessionTeam][9] = 1;
			switchCycle = 1;

			if (activePlayers[possessionTeam][17] == 22) {
				placeSprite(activePlayers[possessionTeam], teams[possessionTeam], 0, 0, 12);
			}
		}

		possessionTeam = side;
		ball[10] = 1;
		ball[11] = 0;
		ball[2] = 0;
		ball[6] = 0;
		ball[7] = 0;
		ball[8] = 0;
		// Dribble offset of 5 sine units in the facing direction.
		ball[13] = sineTable[player[30] << 3] * 5;
		ball[14] = sineTable[(player[30] << 3) + 64 & 0xff] * 5;
		activePlayers[side] = player;
		resetFlags();
		player[20] = 1;

		// Finishing a trick with the ball scores 500 points for tricks 0, 4 and 5 and nothing for
		// the others, times the multiplier; beating an opponent adds a skill count.
		if (state == 22) {
			int trick = player[48];
			int bonus;

			if (trick != 0 && trick != 4 && trick != 5) {
				bonus = 0;
			} else {
				bonus = 500;
			}

			moveSpriteToScore(teams[side], bonus);

			if (player[39] > 0 && players[side ^ 1][player[39]][17] == 27) {
				teams[side][11]++;

				if (++teams[side][9] > 3) {
					teams[side][9] = 3;
				}
			}
		}

		// A keeper taking the ball faces downfield and starts the keeper restart; an outfield
		// player becomes the carrier unless its state flag says otherwise.
		if (player[10] == 0) {
			int facing = 16;

			if (teams[side][4] == 1) {
				facing = 32 - facing;
			}

			ball[15] = 12;
			ball[16] = facing;
			boolean withKeeper = state < 17 || state > 20 || playPhase != 32;
			setTarget(teams[0], 10, withKeeper);
			setTarget(teams[1], 10, withKeeper);
			setPlayPhase(64);
		} else if (player[21] != 1) {
			placeSprite(player, teams[side], 0, 0, 6);
		}

		return false;
	}

	/**
	 * Drops a held ball where it is and blocks the last carrier from retaking it for 5 frames.
	 */
	private static void releaseBall() {
		if (ball[10] == 1) {
			int side = possessionTeam;
			ball[6] = 0;
			ball[7] = 0;
			ball[8] = 0;
			ball[10] = 0;
			activePlayers[side][20] = 0;
			touchCooldown = 5;
			lastToucher = activePlayers[side][14];
		}
	}

	/**
	 * Puts every player on its kickoff spot, mirrored for end 0, standing and facing the other
	 * team's goal.
	 */
	private static void placeKickoffPositions() {
		for (int side = 0; side <= 1; side++) {
			for (int slot = 0; slot < 4; slot++) {
				int[] player = players[side][slot];
				int x = kickoffX[slot];
				int y = kickoffY[slot];

				if (teams[side][4] == 0) {
					y = 10485760 - y;
				}

				setPosition(player, x, y);
				placeSprite(player, teams[side], 0, 0, 2);
				player[30] = side * 4 << 2;
				player[22] = 78;
			}
		}
	}

	private static void placeRestartPositions() {
		for (int side = 0; side <= 1; side++) {
			for (int slot = 0; slot < 4; slot++) {
				int[] player = players[side][slot];

				// Everyone goes to restart spots except a keeper holding the ball.
				if (slot != 0 || player[20] != 1) {
					int x = restartX[slot];
					int y = restartY[slot];

					if (side != possessionTeam) {
						y += 40 << 16;
					}

					if (teams[side][4] == 0) {
						y = 10485760 - y;
					}

					placeSprite(player, teams[side], x, y, 3);
				}
			}
		}
	}

	/**
	 * Draws one play frame and records it for replay. The camera eases toward its target, then
	 * tiles, shadows, depth-sorted sprites and posts, trail, fence, HUD and messages are drawn.
	 */
	private static void paintField(Graphics graphics) {
		System.arraycopy(cameraTarget, 0, scratchSprite, 0, 10);

		// While a carrier holds the ball in open play, the camera leads 18 units ahead of it in
		// its attack direction.
		if (ball[10] == 1 && activePlayers[possessionTeam] != null && (playPhase & 0x20) != 0) {
			scratchSprite[1] += 18 * activePlayers[possessionTeam][29] << 16;
		}

		project(scratchSprite, 0, 0);
		int focusX = scratchSprite[3];
		int focusY = scratchSprite[4];

		if (cameraX == 1073741824) {
			cameraX = focusX;
			cameraY = focusY;
			lastScrollX = Integer.MAX_VALUE;
		}

		// The camera moves half the remaining distance each frame, capped at 16 pixels. For
		// example, a target 100 px away moves 16 and one 10 px away moves 5.
		int stepX = focusX - cameraX >> 1;
		int stepY = focusY - cameraY >> 1;

		if (stepX > 16) {
			stepX = 16;
		}

		if (stepY > 16) {
			stepY = 16;
		}

		if (stepX < -16) {
			stepX = -16;
		}

		if (stepY < -16) {
			stepY = -16;
		}

		int viewX = cameraX += stepX;
		int viewY = cameraY += stepY;
		viewX -= 88;
		viewY -= 104;

		// Keeps the view inside the tile map; for example a map 38 tiles wide (608 px) limits x to
		// 431.
		if (viewX >= (mapWidth << 4) - 176) {
			viewX = (mapWidth << 4) - 176 - 1;
		}

		if (viewX < 0) {
			viewX = 0;
		}

		if (viewY >= (mapHeight << 4) - 208) {
			viewY = (mapHeight << 4) - 208 - 1;
		}

		if (viewY < 0) {
			viewY = 0;
		}

		// Each frame's records start with a marker holding the scroll position.
		replayBuffer[replayPos + 0] = -32768;
		replayBuffer[replayPos + 1] = (short) viewX;
		replayBuffer[replayPos + 2] = (short) viewY;
		replayBuffer[replayPos + 3] = 0;
		replayPos = (replayPos + 4) % 8000;
		paintTileMap(viewX, viewY, graphics);
		graphics.setClip(0, 0, 176, 208);

		// Draw ids: slot << 1 | side for players, 22 for the ball, 127 for the posts.
		for (int side = 0; side <= 1; side++) {
			for (int slot = 0; slot <= 3; slot++) {
				int[] player = players[side][slot];

				if (project(player, viewX, viewY)) {
					paintShadow(graphics, player, slot << 1 | side);
					addDrawOrder(player[4], slot << 1 | side);
				}
			}
		}

		if (project(ball, viewX, viewY)) {
			paintShadow(graphics, ball, 22);
			addDrawOrder(ball[4], 22);
		}

		if (controlledPlayer != null) {
			if (project(controlledPlayer, viewX, viewY)) {
				// The controlled player's marker frame shows the team multiplier; off-screen
				// players get an edge marker through clampMarker.
				GameUtil.drawFrame(graphics, logoImages[6], spriteTables[6], 0 + teams[0][9], controlledPlayer[3] - 10, controlledPlayer[4] - 5, 4, 0);
			} else {
				clampMarker(controlledPlayer);
			}
		}

		if (passTarget != null) {
			highlightedPlayer = passTarget;
		}

		if (highlightedPlayer != null && possessionTeam == 0) {
			if (project(highlightedPlayer, viewX, viewY)) {
				GameUtil.drawFrame(graphics, logoImages[6], spriteTables[6], 0, highlightedPlayer[3] - 10, highlightedPlayer[4] - 5, 4, 0);
			} else {
				clampMarker(highlightedPlayer);
			}
		}

		// The posts sort at the depth of piece 7 plus an offset from its frame table.
		addDrawOrder(postPositions[7] - viewY + spriteTables[12][13], 127);

		// Draw sprites sorted by screen row.
		for (int depth = 0; depth < 57; depth++) {
			int entry = drawOrder[depth] & 0xff;

			if (entry != 255) {
				drawOrder[depth] = -1;

				if (entry < 8) {
					int[] player = players[entry & 1][entry >> 1];
					int frame = spriteFrame(player);
					// Player record: the id in the high byte, screen x and y, and lift << 8 |
					// frame.
					replayBuffer[replayPos + 0] = (short) (entry << 8);
					replayBuffer[replayPos + 1] = (short) player[3];
					replayBuffer[replayPos + 2] = (short) player[4];
					replayBuffer[replayPos + 3] = (short) ((player[5] & 0xff) << 8 | frame);
					replayPos = (replayPos + 4) % 8000;
					GameUtil.drawFrame(graphics, logoImages[2 + (entry & 1)], spriteTables[2], frame, player[3], player[4] - player[5] + 3, 6, 0);
				} else if (entry == 22) {
					int ballScreenX = ball[3] - 3;
					int ballScreenY = ball[4] - 3 - ball[5];
					graphics.setClip(ballScreenX, ballScreenY, 6, 6);
					int spin = 0;

					if (ball[1] >= 0 && ball[1] <= 10420224) {
						int drawX = ballScreenX - (spin * 6 > 96 ? 6 : 0);
						graphics.drawImage(logoImages[5], drawX, ballScreenY - (spin * 6 > 96 ? spin * 6 - 96 : 0), 20);
					} else {
						entry = 23;
						graphics.drawImage(logoImages[17], ballScreenX, ballScreenY, 20);
					}

					replayBuffer[replayPos + 0] = (short) (entry << 8);
					replayBuffer[replayPos + 1] = (short) ballScreenX;
					replayBuffer[replayPos + 2] = (short) (ball[4] - 3);
					replayBuffer[replayPos + 3] = (short) ((ball[5] & 0xff) << 8 | spin);
					replayPos = (replayPos + 4) % 8000;
				} else if (entry == 127) {
					int first;
					int last;

					// Only the goal on the ball's half has its posts drawn, pieces 0 to 9 or 10 to
					// 19; the range is recorded for the replay.
					if (ball[1] >> 16 < 80) {
						first = 0;
						last = 10;
						int half = 0;
					} else {
						first = 10;
						last = 20;
						int half = 1;
					}

					replayBuffer[replayPos + 0] = (short) (entry << 8);
					replayBuffer[replayPos + 1] = (short) viewX;
					replayBuffer[replayPos + 2] = (short) viewY;
					replayBuffer[replayPos + 3] = (short) (first << 8 | last);
					replayPos = (replayPos + 4) % 8000;

					for (; first < last; first++) {
						int postFrame = postFrames[first];
						int postX = postPositions[first * 2] - viewX;
						int postY = postPositions[first * 2 + 1] - viewY;
						GameUtil.drawFrame(graphics, logoImages[12], spriteTables[12], postFrame, postX, postY, 4, 0);
					}
				}
			}
		}

		paintBallTrail(graphics, viewX, viewY);
		paintFence(viewX, viewY, graphics);
		paintHud(graphics);
		paintMessages(graphics);

		// After the HUD, players off screen ([9] == 0) get an arrow frame picked by the edge
		// clampMarker stored.
		if (controlledPlayer != null && controlledPlayer[9] == 0) {
			GameUtil.drawFrame(graphics, logoImages[6], spriteTables[6], controlledPlayer[57] + 4, controlledPlayer[3], controlledPlayer[4], 4, 0);
		}

		if (highlightedPlayer != null && highlightedPlayer[9] == 0 && possessionTeam == 0) {
			GameUtil.drawFrame(graphics, logoImages[6], spriteTables[6], highlightedPlayer[57] + 8, highlightedPlayer[3], highlightedPlayer[4], 4, 0);
		}
	}

	/**
	 * Pushes the ball's position into the trail ring each frame. The trail only grows, up to 11,
	 * during a gamebreaker while the ball moves faster than about 3.7 units per frame, and
	 * otherwise shrinks.
	 */
	private static void recordBallTrail() {
		trailHead = trailHead + 1 & 0xf;
		int vx = ball[6] >> 8;
		int vy = ball[7] >> 8;
		int vz = ball[8] >> 8;
		trailX[trailHead] = ball[0];
		trailY[trailHead] = ball[1];
		trailZ[trailHead] = ball[2];

		if (vx * vx + vy * vy + vz * vz >> 16 > 14 && playPhase == 256) {
			if (++trailLength > 11) {
				trailLength = 11;
			}
		} else if (--trailLength < 0) {
			trailLength = 0;
		}
	}

	/**
	 * Draws older trail points with smaller frames, skipping the newest: k of 1 to 3 use frame 0,
	 * 4 to 6 frame 1, and 7 and above frame 2.
	 */
	private static void paintBallTrail(Graphics graphics, int viewX, int viewY) {
		graphics.setClip(0, 0, 176, 208);
		int index = trailHead;

		for (int k = 0; k < trailLength; k++) {
			scratchSprite[0] = trailX[index];
			scratchSprite[1] = trailY[index];
			scratchSprite[2] = trailZ[index];
			project(scratchSprite, viewX, viewY);
			index = index - 1 & 0xf;

			if (k > 0) {
				int frame = k * 21 >> 6;

				if (frame > 2) {
					frame = 2;
				}

				GameUtil.drawFrame(graphics, logoImages[11], spriteTables[11], frame, scratchSprite[3] - 3, scratchSprite[4] - 6 - scratchSprite[5] + 4, 4, 0);
			}
		}
	}

	/**
	 * Player shadows (ids below 8) are recorded as id 8 + id with a body frame and drawn as shadow
	 * frame 0; ids 8 to 15 come from replay. The ball's shadow is a filled 6-pixel circle.
	 */
	private static void paintShadow(Graphics graphics, int[] sprite, int id) {
		if (id != 22 && id != 30) {
			if (id < 8) {
				int frame;

				if (sprite[22] == 30) {
					frame = runFrames[sprite[15] >> 3] + (sprite[30] >> 1);
				} else {
					frame = sprite[30] >> 1;

					if (id >> 1 == 0 && sprite[2] > 0) {
						frame = 16;

						if (sprite[6] > 0) {
							frame++;
						}
					}
				}

				replayBuffer[replayPos + 0] = (short) (8 + id << 8);
				replayBuffer[replayPos + 1] = (short) (sprite[3] - 3);
				replayBuffer[replayPos + 2] = (short) sprite[4];
				replayBuffer[replayPos + 3] = (short) frame;
				replayPos = (replayPos + 4) % 8000;
				GameUtil.drawFrame(graphics, logoImages[10], spriteTables[10], 0, sprite[3] - 3, sprite[4], 6, 0);
			} else if (id >= 8 && id < 16) {
				GameUtil.drawFrame(graphics, logoImages[10], spriteTables[10], 0, sprite[3] - 3, sprite[4], 6, 0);
			}
		} else {
			int x = sprite[3] - 3;
			int y = sprite[4] - 3;
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(3351091);

			if (id == 22) {
				replayBuffer[replayPos + 0] = (short) (8 + id << 8);
				replayBuffer[replayPos + 1] = (short) (sprite[3] - 3);
				replayBuffer[replayPos + 2] = (short) sprite[4];
				replayBuffer[replayPos + 3] = 0;
				replayPos = (replayPos + 4) % 8000;
			}

			graphics.fillArc(x, y, 6, 6, 0, 360);
		}
	}

	/**
	 * Kickoff, goal and own-goal banners centred on screen, plus any trick message; message 6 is
	 * not shown.
	 */
	private static void paintMessages(Graphics graphics) {
		int banner = -1;
		graphics.setClip(0, 0, 176, 208);

		if (playPhase == 1) {
			banner = 0;
		}

		if (playPhase == 16) {
			banner = 8;
		}

		if (playPhase == 8) {
			banner = 7;
		}

		MenuScreen.setFont(graphics, 3);

		if (banner >= 0) {
			MenuScreen.drawText(graphics, bannerTexts[banner], 1, bannerTexts[banner][0], 88, 104, 17);
		}

		MenuScreen.drawFontText(3, graphics, "*".getBytes(), 0, 1, 152, 200, 20);

		if (messageTimer > 0 && messageIndex != 6) {
			MenuScreen.drawText(graphics, messageTexts[messageIndex], 1, messageTexts[messageIndex][0], 88, 52, 17);
		}
	}

	/**
	 * Sheet frame for a player from its animation base [22], facing [30] and step [15]. For
	 * example, running (30) facing direction 2 at step 6 gives 2 * 6 + 30 + 3 = 45.
	 */
	private static int spriteFrame(int[] player) {
		int frame = 0;
		int[] diveFrames = {0, 1, 1, 2, 3, 4, 5, 5};
		int[] saveFrames = {5, 0, 1, 4, 3, 2};

		switch (player[22]) {
		case 0:
			frame = ((player[30] & 0x1f) >> 4) + 0;
			break;
		case 4:
			if (player[23] == 1) {
				frame = 4;
			} else {
				frame = 10;
			}

			if (player[17] != 19 && player[17] != 20) {
				if (player[8] < 0) {
					frame++;
					break;
				}

				if (player[8] > 0) {
					frame += 0;
				}
				break;
			}

			frame += 2;
			break;
		case 10:
			if (player[23] == 1) {
				frame = 7;
			} else {
				frame = 13;
			}

			if (player[17] != 19 && player[17] != 20) {
				if (player[8] < 0) {
					frame++;
					break;
				}

				if (player[8] > 0) {
					frame += 0;
				}
				break;
			}

			frame += 2;
			break;
		case 16:
			frame = ((player[30] & 0x1f) >> 4) + 16;
			break;
		case 22:
			frame = (player[30] >> 2) + 22;
			break;
		case 30:
			frame = (player[30] >> 2) * 6 + 30 + (player[15] >> 1);
			break;
		case 78:
			frame = ((player[30] & 0x1f) >> 2) + 78;
			break;
		case 86:
			frame = (player[30] >> 2) + 86;
			break;
		case 94: {
			int pose;

			// Keeper poses pick from saveFrames by half (y below 80 or not) and whether the ball
			// is level with or to one side of the keeper by more than 10 units.
			if (player[1] < 5242880) {
				pose = 0;
			} else {
				pose = 3;
			}

			int dx = player[0] - ball[0];
			int dy = player[1] - ball[1];

			if (dx > -655360 && dx < 655360) {
				pose++;
			} else if (dx <= -655360) {
				pose += 2;
			}

			frame = 94 + saveFrames[pose];
			break;
		}
		case 100:
			if (player[1] < 5242880) {
				frame = 100;
			} else {
				frame = 102;
			}

			if (player[6] >= 0) {
				frame++;
			}

			if (ball[2] < 1310720) {
				int pose;

				if (player[1] < 5242880) {
					pose = 0;
				} else {
					pose = 3;
				}

				int dx = player[0] - ball[0];
				int dy = player[1] - ball[1];

				if (dx > -655360 && dx < 655360) {
					pose++;
				} else if (dx <= -655360) {
					pose += 2;
				}

				frame = 94 + saveFrames[pose];
			}
			break;
		case 104:
			if (player[1] < 5242880) {
				frame = 104;
			} else {
				frame = 106;
			}

			if (player[15] > 5) {
				frame++;
			}
			break;
		case 108: {
			int base;

			if (player[29] > 0) {
				base = 108;
			} else {
				base = 111;
			}

			frame = base + celebrationFrames[player[15] >> 2];
			break;
		}
		case 200:
			frame = player[15];
			break;
		case 254: {
			// Tackle stagger alternates run frames with frames from the 16 block, chosen by step.
			int pose = (new int[]{3, 1, 1, 5, 3, 1, 1, 5})[player[15] >> 1];

			if (pose == 1) {
				frame = 16 + diveFrames[player[30] >> 2];
				break;
			}

			frame = (player[30] >> 2) * 6 + 30 + pose;
			break;
		}
		case 255:
			frame = 94 + diveFrames[player[30] >> 2];
			break;
		default:
			break;
		}

		return frame;
	}

	/**
	 * Replays one recorded frame. Shadows come first, then a second pass draws players, ball and
	 * posts from the same records; black bars, a blinking icon and the scoring captions finish it.
	 */
	private static void paintReplay(Graphics graphics) {
		int start = replayPos;
		short[] buffer = replayBuffer;
		short marker = buffer[start + 0];
		short scrollX = buffer[start + 1];
		short scrollY = buffer[start + 2];
		int pos = (start + 4) % 8000;
		paintTileMap(scrollX, scrollY, graphics);

		for (; buffer[pos + 0] != -32768; pos = (pos + 4) % 8000) {
			int id = buffer[pos + 0] >> 8 & 0xff;
			scratchSprite[3] = buffer[pos + 1];
			scratchSprite[4] = buffer[pos + 2];
			scratchSprite[5] = buffer[pos + 3] >> 8 & 0xff;
			int frame = buffer[pos + 3] & 0xff;

			if (id >= 8 && id < 16 || id == 30) {
				scratchSprite[9] = frame;
				paintShadow(graphics, scratchSprite, id);
			}
		}

		for (int entry = (replayPos + 4) % 8000; buffer[entry + 0] != -32768; entry = (entry + 4) % 8000) {
			int id = buffer[entry + 0] >> 8 & 0xff;
			short x = buffer[entry + 1];
			short y = buffer[entry + 2];
			int lift = buffer[entry + 3] >> 8 & 0xff;
			int frame = buffer[entry + 3] & 0xff;

			if (id < 8) {
				GameUtil.drawFrame(graphics, logoImages[2 + (id & 1)], spriteTables[2], frame, x, y - lift + 3, 6, 0);
			} else if (id == 22) {
				graphics.setClip(x, y - lift, 6, 6);
				graphics.drawImage(logoImages[5], x, y - lift, 20);
			} else if (id == 23) {
				graphics.setClip(x, y - lift, 6, 6);
				graphics.drawImage(logoImages[17], x, y - lift, 20);
			} else if (id == 127) {
				int last = frame;

				// A post record carries its first piece in the lift byte and the end piece in the
				// frame byte.
				for (int k = lift; k < last; k++) {
					int postFrame = postFrames[k];
					int postX = postPositions[k * 2] - x;
					int postY = postPositions[k * 2 + 1] - y;
					graphics.setClip(postX, postY, spriteTables[12][postFrame * 4 + 0], spriteTables[12][postFrame * 4 + 1]);
					graphics.drawImage(logoImages[12], postX - spriteTables[12][postFrame * 4 + 2], postY - spriteTables[12][postFrame * 4 + 3], 20);
				}
			}
		}

		paintFence(scrollX, scrollY, graphics);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 32);
		graphics.fillRect(0, 176, 176, 32);

		if (blinkCounter > 8) {
			GameUtil.drawFrame(graphics, logoImages[6], spriteTables[6], 12, 16 - (spriteTables[6][48] >> 1), 16 - (spriteTables[6][49] >> 1), 4, 20);
		}

		letterboxHeight = 32;
		MenuScreen.setFont(graphics, 3);
		MenuScreen.drawText(graphics, charSprites[(scoringTeam ^ 1) * 4 + 0], 1, charSprites[(scoringTeam ^ 1) * 4 + 0][0], 10, 192, 20);
		MenuScreen.drawText(graphics, charSprites[scoringTeam * 4 + scorerIndex], 1, charSprites[scoringTeam * 4 + scorerIndex][0], 166, 16, 24);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Pins an off-screen marker to the screen border and stores the edge in [57]: 0 top, 1 right,
	 * 2 bottom, 3 left.
	 */
	private static void clampMarker(int[] sprite) {
		int edge = -1;
		int x = sprite[3];
		int y = sprite[4];

		if (x < 0) {
			x = 0;
			edge = 3;
		} else if (x > 167) {
			x = 167;
			edge = 1;
		} else if (y < 0) {
			y = 0;
			edge = 0;
		} else if (y > 199) {
			y = 199;
			edge = 2;
		}

		if (edge == 3 || edge == 1) {
			if (y < 0) {
				y = 0;
			}

			if (y > 198) {
				y = 198;
			}
		}

		sprite[3] = x;
		sprite[4] = y;
		sprite[57] = edge;
	}

	/**
	 * Puts a draw id in bucket screenY / 4. On a collision, sprites in the lower half look upward
	 * and those in the upper half look downward; for example y 120 goes to 30, or 29 if 30 is
	 * taken.
	 */
	private static void addDrawOrder(int screenY, int id) {
		int depth = screenY >> 2;

		if (depth < 0) {
			depth = 0;
		}

		while (drawOrder[depth] >= 0) {
			if (screenY >= 104) {
				depth--;
				continue;
			}

			depth++;
		}

		drawOrder[depth] = (byte) id;
	}

	/**
	 * HUD: score bars with flags, point totals and goals, a gamebreaker meter per side, the power
	 * bar, and black bars during a gamebreaker.
	 */
	private static void paintHud(Graphics graphics) {
		int lift = 0;
		MenuScreen.setFont(graphics, 3);
		graphics.setClip(0, 0, 176, 208);
		int barWidth = (spriteTables[8][12] >> 1) + MenuScreen.textWidth(3, sixDigitText, 0, 6);
		MenuScreen.drawTiledBar(graphics, logoImages[9], spriteTables[9], 4, 0, 1, 2, spriteTables[8][12] >> 1, barWidth + (spriteTables[8][12] >> 1), 10, false);
		MenuScreen.drawTiledBar(graphics, logoImages[9], spriteTables[9], 4, 0, 1, 2, 176 - barWidth - (spriteTables[8][12] >> 1), 176 - (spriteTables[8][12] >> 1), 10, false);
		GameUtil.drawFrame(graphics, logoImages[8], spriteTables[8], teams[0][10], 0, 10, 4, 0);
		GameUtil.drawFrame(graphics, logoImages[8], spriteTables[8], teams[1][10], 176 - spriteTables[8][12], 10, 4, 0);
		int spacing = MenuScreen.charSpacing[3];
		MenuScreen.charSpacing[3] = 0;
		paintNumber(graphics, 1 + spriteTables[8][12], 10 + (spriteTables[9][1] - 2) - lift, 36, 6, teams[0][6]);
		paintNumber(graphics, 176 - spriteTables[8][12], 10 + (spriteTables[9][1] - 2) - lift, 40, 6, teams[1][6]);
		MenuScreen.charSpacing[3] = spacing;
		int meterWidth = barWidth - (spriteTables[8][12] >> 1) - 2;
		graphics.setClip(0, 0, 176, 208);
		int side = 0;
		int direction = -1;

		// Gamebreaker meters, flashing when full.
		while (side <= 1) {
			// Meter fill is width * meter / 100. The left meter grows right from the left flag,
			// and the right meter grows left from the right flag.
			int fill = meterWidth * (teams[side][7] << 16) / 6553600;
			flashCounter = ++flashCounter & 0xf;
			int outerColor;
			int innerColor;

			if (teams[side][7] == 100 && flashCounter > 7) {
				outerColor = 16720940;
				innerColor = 16776960;
			} else {
				outerColor = 12413708;
				innerColor = 15043617;
			}

			graphics.setColor(outerColor);
			graphics.fillRect(176 * side - spriteTables[8][12] * direction - side * fill, 11, fill, 7);
			graphics.setColor(innerColor);
			graphics.fillRect(176 * side - spriteTables[8][12] * direction - side * fill, 13, fill, 3);
			side++;
			direction += 2;
		}

		MenuScreen.setFont(graphics, 4);
		paintNumber(graphics, 78, 15, 33, 2, teams[0][5]);
		paintNumber(graphics, 98, 15, 33, 2, teams[1][5]);
		int power;

		// The power bar shows the pass charge while team 0 has the ball, otherwise the switch
		// charge.
		if (possessionTeam == 0) {
			power = passPower;
		} else {
			power = switchCharge;
		}

		paintPowerBar(graphics, power, 10, 188);

		if (playPhase == 256) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, letterboxHeight);
			graphics.fillRect(0, 208 - letterboxHeight, 176, letterboxHeight);
		}
	}

	private static void paintPowerBar(Graphics graphics, int power, int x, int y) {
		graphics.setClip(0, 0, 176, 208);

		// 5 is the idle charge and is drawn as empty; for example a charge of 50 fills 16 of 32
		// pixels.
		if (power == 5) {
			power = 0;
		}

		MenuScreen.drawTiledBar(graphics, logoImages[9], spriteTables[9], 4, 3, 5, 6, x, x + 40, y, false);
		int width = 32 * ((power << 16) / 100) >> 16;
		graphics.setColor(12290048);
		graphics.fillRect(x + 4, y + 3, width, 5);
		graphics.setColor(14531345);
		graphics.fillRect(x + 4, y + 3 + 1, width, 2);
		GameUtil.drawFrame(graphics, logoImages[9], spriteTables[9], 4, x + 18, y, 4, 0);
	}

	private static void paintNumber(Graphics graphics, int x, int y, int anchor, int digits, int value) {
		MenuScreen.formatNumber(value, 0, digits, false, true);
		MenuScreen.drawText(graphics, MenuScreen.numberBuffer, 0, digits, x, y, anchor);
	}

	// Projects pitch coordinates onto the angled screen view; returns whether the sprite is visible.
	private static boolean project(int[] sprite, int viewX, int viewY) {
		// Angled view: pitch x (0 to 96 across) sets the screen row with a perspective curve, and
		// pitch y (0 to 160 along) sets the column, narrowed by row and centred near column 303 at
		// y 80.
		int scaledX = (sprite[0] >> 4) * 24;
		int screenRow = (65536 - (9502720 - scaledX) / 270 >> 8) * (scaledX >> 8);
		int screenColumn = ((sprite[1] - 5242880 >> 8) * (19136512 - (9502720 - screenRow >> 8) * 192 >> 8) / 80 >> 16) + 292;
		screenColumn += 11;
		int screenY = (screenRow >> 16) + 80;
		sprite[3] = screenColumn - viewX;
		sprite[4] = screenY - viewY;
		// Height lifts the sprite and adds a skew that grows away from the middle of the pitch
		// length.
		sprite[5] = sprite[2] >> 16;
		int skew = (sprite[2] / 4 >> 8) * (sprite[1] / 80 - 65536 >> 8) >> 16;
		sprite[3] += skew;

		if (skew < 0) {
			skew = -skew;
		}

		sprite[4] += skew;

		// Visible means within 10 pixels of the 176 by 208 screen; [9] records the result for
		// markers.
		if (sprite[3] > -10 && sprite[3] < 186 && sprite[4] > -10 && sprite[4] < 218) {
			sprite[9] = 1;
			return true;
		}

		sprite[9] = 0;
		return false;
	}

	private static void paintFence(int viewX, int viewY, Graphics graphics) {
		int startX = viewX;

		for (int k = 0; k < fenceTiles.length; k++) {
			// The fence is drawn as 43 frames, 16 pixels apart, along world row 200.
			GameUtil.drawFrame(graphics, logoImages[1], spriteTables[1], fenceTiles[k], 6 - viewX + k * 16, 200 - viewY, 4, 0);
		}
	}

	private static void initTileMap(Image image, byte[] map, int width, int height) {
		tileImage = image;
		tileMap = map;
		mapWidth = width;
		mapHeight = height;
		lastScrollX = Integer.MAX_VALUE;
		lastScrollY = Integer.MAX_VALUE;
		// A 192 by 224 buffer, 12 by 14 tiles, so one spare tile column and row can be filled
		// ahead of scrolling.
		tileBuffer = Image.createImage(192, 224);
		tileGraphics = tileBuffer.getGraphics();
	}

	private static void freeTileMap() {
		tileImage = null;
		tileMap = null;
		tileGraphics = null;
		tileBuffer = null;
	}

	// Scrolls the wrap-around tile buffer, redrawing only the newly exposed row or column when possible.
	private static void paintTileMap(int scrollX, int scrollY, Graphics graphics) {
		Graphics buffer = tileGraphics;
		int offsetX = scrollX % 192;
		int offsetY = scrollY % 224;
		int movedX = scrollX - lastScrollX;
		int movedY = scrollY - lastScrollY;

		if (movedX < 0) {
			movedX = -movedX;
		}

		if (movedY < 0) {
			movedY = -movedY;
		}

		int tileX = offsetX >> 4 << 4;
		int tileY = offsetY & ~0xf;

		// Small scrolls redraw only the newly exposed tile column (right edge at +176) or row
		// (bottom edge at +208) in the wrapped buffer; larger jumps redraw all 12 by 14 tiles.
		if (movedX <= 16 && movedY <= 16) {
			if (scrollX >> 4 != lastScrollX >> 4) {
				int columnX = offsetX >> 4 << 4;
				int rowY = offsetY & ~0xf;
				int mapIndex = (scrollY >> 4) * mapWidth + (scrollX >> 4);

				if (scrollX > lastScrollX) {
					columnX += 176;

					if (columnX >= 192) {
						columnX -= 192;
					}

					mapIndex += 11;
				}

				int cell = mapIndex - mapWidth;

				for (int count = 14; count > 0; count--) {
					// A tile byte t is read from sheet column t >> 4 and row t & 15; for example
					// 0x23 comes from x 32, y 48.
					int tile = (tileMap[cell += mapWidth] & 0xff) << 4;
					buffer.setClip(columnX, rowY, 16, 16);
					buffer.drawImage(tileImage, columnX - (tile >> 8 << 4), rowY - (tile & 0xff), 20);
					rowY += 16;

					if (rowY >= 224) {
						rowY = 0;
					}
				}
			}

			if (scrollY >> 4 != lastScrollY >> 4) {
				int columnX = offsetX >> 4 << 4;
				int rowY = offsetY & ~0xf;
				int mapIndex = (scrollY >> 4) * mapWidth + (scrollX >> 4);

				if (scrollY > lastScrollY) {
					rowY += 208;

					if (rowY >= 224) {
						rowY -= 224;
					}

					mapIndex += 13 * mapWidth;
				}

				mapIndex--;

				for (int count = 12; count > 0; count--) {
					int tile = (tileMap[++mapIndex] & 0xff) << 4;
					buffer.setClip(columnX, rowY, 16, 16);
					buffer.fillRect(columnX, rowY, 16, 16);
					buffer.drawImage(tileImage, columnX - (tile >> 8 << 4), rowY - (tile & 0xff), 20);
					columnX += 16;

					if (columnX >= 192) {
						columnX = 0;
					}
				}
			}
		} else {
			for (int column = 0; column < 12; column++) {
				int cell = (scrollY >> 4) * mapWidth + (scrollX >> 4) + column - mapWidth;

				for (int count = 14; count > 0; count--) {
					int tile = (tileMap[cell += mapWidth] & 0xff) << 4;
					buffer.setClip(tileX, tileY, 16, 16);
					buffer.drawImage(tileImage, tileX - (tile >> 8 << 4), tileY - (tile & 0xff), 20);
					tileY += 16;

					if (tileY >= 224) {
						tileY = 0;
					}
				}

				tileX += 16;

				if (tileX >= 192) {
					tileX = 0;
				}
			}
		}

		// Four offset copies of the buffer cover the screen across the wrap seam.
		graphics.drawImage(tileBuffer, -offsetX, -offsetY, 20);
		graphics.drawImage(tileBuffer, -offsetX + 192, -offsetY, 20);
		graphics.drawImage(tileBuffer, -offsetX, -offsetY + 224, 20);
		graphics.drawImage(tileBuffer, -offsetX + 192, -offsetY + 224, 20);
		lastScrollX = scrollX;
		lastScrollY = scrollY;
	}

	private static void setPosition(int[] player, int x, int y) {
		player[0] = x;
		player[1] = y;
	}

	/**
	 * Aims the player at a point and sets run time [13] = distance * rate >> 8 frames. Beyond 35
	 * units it sprints using [54] and [55]; for example 20 units at rate 256 takes 20 frames.
	 */
	private static void moveSpriteTo(int[] player, int x, int y, int side) {
		int dx = x - player[0] >> 16;
		int dy = y - player[1] >> 16;
		int distance = GameUtil.sqrt(dx * dx + dy * dy);
		int angle = GameUtil.atanLookup(dx, dy);

		if (distance > 35) {
			player[56] = 1;
		}

		int speed;
		int rate;

		if (player[56] != 0) {
			speed = player[54] & 0x1ff;
			rate = player[55];
		} else {
			speed = player[41] & 0x1ff;
			rate = player[38];
		}

		player[13] = distance * rate >> 8;
		player[6] = sineTable[angle] * speed >> 7;
		player[7] = sineTable[angle + 64 & 0xff] * speed >> 7;
		// Random starting run step (0, 4, 8 or 12), and facing rounded to 8 directions.
		player[15] = (GameUtil.nextRandom() & 3) << 2;
		player[30] = (angle + 16 & 0xe0) >> 3;
		movingMask |= player[14];
	}

	/**
	 * Counts the shot and kicks from the shooter toward the goal it attacks, aiming beside the
	 * post on the side the keeper's line leaves more open, offset by spread. A geometric check or
	 * a 93 / 256 chance computes a lift from the travel time to the keeper and the player's [44];
	 * otherwise the ball goes low at 69632.
	 */
	private static boolean shoot(int[] player, int side, int spread, int unusedArg, int power) {
		int slope = 0;
		int onTarget = 0;
		teams[side][12]++;

		// Power 0 means the shooter's own shot power [43].
		if (power == 0) {
			power = player[43];
		}

		shotPower = 5;
		shotQueued = false;
		int shooterX = player[0];
		int shooterY = player[1] >> 8;
		int keeperX = players[side ^ 1][0][0];
		int keeperY = players[side ^ 1][0][1] >> 8;
		int goalLine = player[23] == 0 ? 0 : 159;
		int baseline = 0;
		int goalLineFixed = goalLine << 8;
		int crossX;

		if (shooterY - keeperY != 0) {
			crossX = shooterX - (shooterY - goalLineFixed) * ((shooterX - keeperX) / (shooterY - keeperY)) >> 8;
		} else {
			crossX = 0;
		}

		// Aim for the post the keeper leaves more open.
		int rightGap = 15360 - crossX;
		int leftGap = crossX - 9216;
		int aimX = 48 - (player[0] >> 16);
		int aimOffset;
		int postSide;

		// Picks the left post (aim plus spread) when the left gap is the smaller non-negative one
		// or negative, otherwise the right post.
		if (leftGap < rightGap && leftGap >= 0 || leftGap < 0) {
			aimOffset = aimX + spread;
			postSide = -1;
		} else {
			aimOffset = aimX - spread;
			postSide = 1;
		}

		int postX = 48 + postSide * 12 << 16;
		int postSlope;

		if (shooterY - (goalLineFixed << 8) != 0) {
			postSlope = (shooterX - postX) / (shooterY - (goalLineFixed << 8));
		} else {
			postSlope = 0;
		}

		int quadrant = 0;

		if (shooterX > keeperX) {
			quadrant = 1;
		}

		if (shooterY > keeperY) {
			quadrant |= 2;
		}

		if (shooterX > shooterY) {
			quadrant |= 4;
		}

		switch (quadrant) {
		case 0:
		case 1:
			slope = postSlope;
			break;
		case 2:
		case 5:
			slope = 256;
			break;
		case 3:
		case 6:
			slope = 0;
			break;
		case 4:
		case 7:
			slope = -256;
			break;
		default:
			break;
		}

		int slopeDiff = slope - postSlope;

		if (slopeDiff != 0) {
			int crossY = (player[1] - postSlope * (shooterX >> 8)) / slopeDiff;
			int crossOffset = crossY * slope;
			int missX = (keeperX >> 8) - crossY >> 8;
			int missY = keeperY - (crossOffset >> 8) >> 8;

			if (missX * missX + missY * missY < 36) {
				onTarget = 1;
			}
		}

		int depth;

		// Signed depth to the goal, so the shot angle points toward y 0 for end 0 and toward y 160
		// for end 1.
		if (player[23] == 0) {
			depth = -(player[1] >> 16);
		} else {
			depth = 160 - (player[1] >> 16);
		}

		GameUtil.sqrt(depth * depth + aimOffset * aimOffset);
		kickBall(player, GameUtil.atanLookup(aimOffset, depth), power);

		if ((GameUtil.nextRandom() & 0xff) < 93) {
			onTarget = 1;
		}

		if (onTarget != 0) {
			int vx = ball[6] >> 4;
			int vy = ball[7] >> 4;
			int fromX = player[0] >> 8;
			int fromY = player[1] >> 8;
			int toX = players[side ^ 1][0][0] >> 8;
			int toY = players[side ^ 1][0][1] >> 8;
			int gapX = toX - fromX;
			int gapY = toY - fromY;
			int gapSq = gapX * gapX + gapY * gapY;
			int speedSq = vx * vx + vy * vy >> 8;
			int frames = 0;

			if (speedSq >> 8 != 0) {
				frames = GameUtil.sqrt(gapSq / (speedSq >> 8));
			}

			if (frames != 0) {
				int lift = 6144 * (256 / frames) + 71 * frames << 4;
				int verticalSpeed = 3 * (lift >> 2) + (lift >> 10) * ((player[44] << 8) / 99);
				ball[8] = verticalSpeed;
			}

			if (ball[8] <= 0) {
				ball[8] = 69632;
			}
		} else {
			ball[8] = 69632;
		}

		ball[11] = 0;
		SoundManager.playEffect(0, false);
		return true;
	}

	/**
	 * Kicks toward a teammate and sets it to receive (5). A ground pass gets power 450 plus a
	 * distance term; a lob (style below 0) gets a clamped flight time and an upward speed.
	 */
	private static void pass(int[] passer, int side, int style, int receiverSlot) {
		passPower = 5;
		passCharging = false;
		passQueued = false;
		int[] receiver = players[side][receiverSlot];
		int dx = receiver[0] - ball[0] >> 8;
		int dy = receiver[1] - ball[1] >> 8;
		int angle = GameUtil.atanLookup(dx >> 8, dy >> 8);
		int distance = dx * dx + dy * dy >> 16;
		int lift = 0;
		int spin = 0;
		int lob = style < 0 ? 1 : 0;
		int power;

		if (lob == 0) {
			int root = GameUtil.sqrt(distance);
			int time = root * 18841;
			power = 450 + ((root << 16) + (((time >> 8) * (time >> 8) >> 8) * 244 >> 1)) / time * 32;
		} else {
			// Lob example: distance 100 gives root 26, time 104, rise 5632, power 208 and lift
			// 400488.
			int root = GameUtil.sqrt(distance + 576);
			int time = root << 6 >> 4;

			if (time < 4) {
				time = 4;
			}

			if (time > 300) {
				time = 300;
			}

			int rise = (root << 14) / time + 1536;
			power = time << 1;
			lift = rise * 36408 >> 9;
		}

		kickBall(passer, angle, power);
		ball[8] = lift;
		ball[11] = 1;
		ball[12] = receiverSlot;
		placeSprite(receiver, teams[side], 0, 0, 5);

		// A lob receiver waits 72 frames and is busy for the same time.
		if (lob != 0) {
			receiver[26] = 72;
			receiver[27] = 72;
		}

		SoundManager.playEffect(0, false);
	}

	private static void initPlayerSlot(int[] player, int[] team, int slot) {
		player[10] = slot;
		// Moving bit: slot 3 side 0 gets bit 0, and slot 0 side 1 gets bit 7, matching
		// updateBall's order.
		player[14] = 1 << (3 - slot) * 2 + team[0];
		player[23] = team[4];

		// End 1 attacks toward positive y (+1) and end 0 toward negative y (-1).
		if (player[23] == 1) {
			player[29] = 1;
		} else {
			player[29] = -1;
		}
	}

	/**
	 * Clears all queued pass, shot, switch and marker intent, and returns charges to their idle
	 * values.
	 */
	private static void resetFlags() {
		targetAhead = false;
		passLocked = false;
		passCharging = false;
		pendingTargetA = -1;
		pendingTargetB = -1;
		highlightedPlayer = null;
		shotPower = 5;
		passLocked = false;
		passCharging = false;
		passPower = 5;
		passQueued = false;
		shotQueued = false;
		switchCharge = 0;
		switchCharging = false;
	}

	/**
	 * Changes a player's state. Targets outside 0 to 96 by 0 to 160 units cancel the change, while
	 * (0, 0) means no target. Four bytes per state in table 4 give the animation base, a flag, the
	 * follow-up state and action bits.
	 */
	private static void placeSprite(int[] player, int[] team, int x, int y, int state) {
		if (x >= 0 && y >= 0 && x <= 6291456 && y <= 10485760) {
			// Team 0 players asked to chase (10 or 11) close down (8) instead.
			if (team[0] == 0 && (state == 10 || state == 11)) {
				state = 8;
			}

			if (state == -1) {
				state = 2;
			}

			int row = state * 4;
			int slot = player[10];
			player[17] = state;
			player[22] = spriteTables[4][row + 0] & 0xff;
			player[21] = spriteTables[4][row + 1];
			player[18] = spriteTables[4][row + 2];
			player[27] = 0;
			player[15] = 0;
			player[56] = 0;
			player[39] = -1;
			byte flags = spriteTables[4][row + 3];

			// Action bits: 1 runs to the target, 2 stops, 4 counts the team, 8 faces sideways, 16
			// faces downfield by end, 32 makes the player busy for 18 frames.
			if ((flags & 1) != 0) {
				moveSpriteTo(player, x, y, slot);
			}

			if ((flags & 2) != 0) {
				movingMask &= ~player[14];
			}

			if ((flags & 4) != 0) {
				team[3]++;
			}

			if ((flags & 8) != 0) {
				if (player[0] < 3145728) {
					player[30] = 8;
				} else {
					player[30] = 24;
				}
			}

			if ((flags & 0x10) != 0) {
				if (player[23] == 0) {
					player[30] = 16;
				} else {
					player[30] = 0;
				}
			}

			if ((flags & 0x20) != 0) {
				player[27] = 18;
			}

			if (state == 2) {
				player[60] = 0;
				movingMask &= ~player[14];

				// An idle keeper uses the ready pose (94) while the ball moves toward its goal.
				if (player[10] == 0) {
					if (ball[7] * player[29] <= 0) {
						player[22] = 94;
					} else {
						player[22] = 78;
					}
				}
			} else if (state == 5) {
				// A receiver gets 18 frames to take the ball.
				player[26] = 18;
			} else if (state == 6) {
				// New carrier: clears its pass options and flags. A still human stands facing
				// downfield with the ball ahead of it, while an AI carrier starts running straight
				// downfield.
				player[56] = 0;
				player[26] = 0;
				player[35] = 0;
				player[13] = 10000;
				player[32] = -1;
				player[31] = -1;
				player[33] = -1;
				player[20] = 1;
				player[27] = 0;
				resetFlags();

				if (team[0] == 0) {
					keyCode &= ~0x10;
					int vx = player[6];
					int vy = player[7];

					if (vx * vx + vy * vy <= 0) {
						player[22] = 78;
						movingMask &= ~player[14];
						player[6] = 0;
						player[7] = 0;

						if (player[23] == 0) {
							player[30] = 16;
						} else {
							player[30] = 0;
						}

						ball[13] = 0;
						ball[14] = player[29] * 5 << 16;
					} else {
						player[30] = (GameUtil.atanLookup(player[6], player[7]) + 16 & 0xe0) >> 3;
					}
				} else {
					// Random shooting-range offset from -7 to 8, read by the AI carrier.
					player[47] = (GameUtil.nextRandom() & 0xff & 0xf) - 7;
					player[7] = player[29] * (player[41] & 0x1ff) << 9;
					movingMask |= player[14];
					player[6] = 0;

					if (player[23] == 0) {
						player[30] = 16;
					} else {
						player[30] = 0;
					}

					ball[13] = 0;
					ball[14] = player[29] * 5 << 16;
				}
			} else if (state == 8) {
				// A human closing down stops if not moving; the AI closes a quarter of the gap to
				// the carrier.
				if (team[0] == 0) {
					player[13] = 10000;

					if ((movingMask & player[14]) == 0) {
						keyCode &= ~0x10;
						player[22] = 78;
						player[6] = 0;
						player[7] = 0;

						if (player[23] == 0) {
							player[30] = 16;
						} else {
							player[30] = 0;
						}
					}
				} else {
					int[] carrier = activePlayers[team[0] ^ 1];
					player[61] = 0;
					int targetX = player[0] + (carrier[0] - player[0] >> 2);
					int targetY = player[1] + (carrier[1] - player[1] >> 2);
					player[25] = carrier[30];
					moveSpriteTo(player, targetX, targetY, team[0]);
				}
			} else if (state != 17 && state != 18) {
				if (state != 10 && state != 11) {
					// Slide tackle (16): heads at the ball if it is within a quarter turn,
					// otherwise straight on, at half base speed for 36 frames.
					if (state == 16) {
						movingMask |= player[14];
						int angle = player[30] << 3;
						int toBall = GameUtil.atanLookup(ball[0] - player[0] >> 8, ball[1] - player[1] >> 8);
						int angleDiff = toBall - angle;

						if (angleDiff < 0) {
							angleDiff = -angleDiff;
						}

						if (angleDiff > 128) {
							angleDiff = 256 - angleDiff;
						}

						if (angleDiff <= 64) {
							angle = toBall;
						}

						player[6] = sineTable[angle] * (player[41] & 0x1ff) >> 8;
						player[7] = sineTable[angle + 64 & 0xff] * (player[41] & 0x1ff) >> 8;
						player[13] = 36;
						player[30] = (angle + 16 & 0xe0) >> 3;
					} else if (state == 3) {
						// A keeper told to run past an end line is sent to just inside it instead.
						if (player[10] == 0 && (y < 0 || y >= 10485760)) {
							if (y < 0) {
								moveSpriteTo(player, x, 100, slot);
							} else {
								moveSpriteTo(player, x, 10420224, slot);
							}
						}
					} else if (state == 12) {
						// Knocked down (12) is busy 18 frames, the throw (9) 8 frames, and beaten
						// (27) 54 frames.
						player[27] = 18;
					} else if (state == 9) {
						player[27] = 8;
					} else if (state == 26) {
						// Stumble (26): carried along at a quarter of the ball's speed for 9 busy
						// frames, facing the ball.
						player[15] = 0;
						player[27] = 9;
						player[13] = 18;
						player[6] = ball[6] >> 2;
						player[7] = ball[7] >> 2;
						movingMask |= player[14];
						int facing = (GameUtil.atanLookup(ball[0] - player[0] >> 16, ball[1] - player[1] >> 16) + 16 & 0xe0) >> 3;

						if (facing == 22 || facing == 8) {
							facing -= 4;
						}

						player[30] = facing;
					} else if (state == 27) {
						player[27] = 54;
					} else if (state == 22) {
						int trick = player[48];

						// Tricks other than scripts 7 and 8 start running along the facing at base
						// speed.
						if (trick != 7 && trick != 8) {
							movingMask |= player[14];
							player[6] = sineTable[player[30] << 3] * (player[41] & 0x1ff) >> 7;
							player[7] = sineTable[(player[30] << 3) + 64 & 0xff] * (player[41] & 0x1ff) >> 7;
							player[22] = 30;
						}
					}
				} else {
					int targetX;
					int targetY;

					// Chasers aim at the ball 4 frames ahead when it is loose, or at the carrier
					// 16 frames ahead while it moves, and retarget every 8 frames.
					if (state == 10) {
						if (ball[10] == 0) {
							targetX = ball[0] + (ball[6] << 2);
							targetY = ball[1] + (ball[7] << 2);
						} else {
							targetX = ball[0];
							targetY = ball[1];
						}
					} else {
						int[] carrier = activePlayers[team[0] ^ 1];

						if ((movingMask & carrier[14]) != 0) {
							targetX = carrier[0] + (carrier[6] << 4);
							targetY = carrier[1] + (carrier[7] << 4);
						} else {
							targetX = carrier[0];
							targetY = carrier[1];
						}
					}

					moveSpriteTo(player, targetX, targetY, team[0]);
					player[13] = 10;
					player[25] = 40000;
					player[26] = 8;
				}
			} else {
				// Dives run to the target and stay busy for 100 times the run time.
				moveSpriteTo(player, x, y, player[10]);
				player[27] = player[13] * 100;
			}
		}
	}

	/**
	 * Clears a team's match fields, assigns its side and end, and sets each slot's moving bit and
	 * direction.
	 */
	private static void initPlayer(int[] team, int side, int end) {
		team[2] = 0;
		team[3] = 0;
		team[5] = 0;
		team[6] = 0;
		team[7] = 0;
		team[8] = 0;
		team[11] = 0;
		team[12] = 0;
		team[13] = 0;
		team[14] = 0;
		team[0] = side;
		team[4] = end;
		teams[side][9] = 1;

		for (int slot = 0; slot < 4; slot++) {
			initPlayerSlot(players[side][slot], team, slot);
		}
	}

	private static void restoreTeam(int[] team, int side) {
	}

	/**
	 * Puts a team into a target mode. Modes 1, 8 and 10 set up a restart, 2 makes everyone idle, 3
	 * sends the scorers to celebrate and 4 idles the outfield (and the keeper if asked).
	 */
	private static void setTarget(int[] team, int mode, boolean withKeeper) {
		team[2] = mode;
		int side = team[0];
		int[][] squad = players[side];
		team[3] = 0;

		switch (mode) {
		case 1:
		case 8:
		case 10:
			stateTimer = 72;
			resetFlags();

			for (int slot = 1; slot < 4; slot++) {
				placeSprite(squad[slot], team, 0, 0, 2);
			}

			// The possessing keeper walks out to 10 units from its own line in state 15 to take
			// the restart, and starts as the pass target.
			if (possessionTeam == side && withKeeper) {
				int y = 10;

				if (team[4] == 0) {
					y = 160 - y;
				}

				kickoffFlag = 0;
				placeSprite(squad[0], team, 3145728, y << 16, 15);
				activePlayers[side] = squad[0];
				passTarget = squad[0];
			}
			break;
		case 2:
			resetFlags();

			for (int slot = 0; slot < 4; slot++) {
				placeSprite(squad[slot], team, 0, 0, 2);
			}

			activePlayers[side] = squad[3];
			break;
		case 3: {
			int scorer = scorerIndex;
			int roll = GameUtil.nextRandom() & 255;
			int x;
			int y;

			// Scorers either gather at the scorer (roll above 128) or run to a spot on the end
			// line up to 47 units in from the nearer wall.
			if (roll > 128) {
				x = squad[scorer][0] >> 16;
				y = squad[scorer][1] >> 16;
			} else {
				int offset = roll * 48 >> 8;

				if (squad[scorer][0] < 3145728) {
					x = 1 + offset;
				} else {
					x = 95 - offset;
				}

				y = 1;

				if (team[4] == 1) {
					y = 160 - y;
				}
			}

			int targetX = x << 16;
			int targetY = y << 16;
			placeSprite(squad[scorer], team, targetX, targetY, 3);
			// Run times are shortened by slot so the scorers arrive at slightly different times.
			squad[scorer][13] -= scorer;

			for (int slot = 2; slot <= 3; slot++) {
				placeSprite(squad[slot], team, targetX, targetY, 3);
				squad[slot][13] -= slot;
			}
			break;
		}
		case 4:
			for (int slot = withKeeper ? 0 : 1; slot < 4; slot++) {
				placeSprite(squad[slot], team, 0, 0, 2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds points times the team's multiplier and recomputes the meter as points above the
	 * baseline per 75, capped at 100. For example, 500 points at multiplier 2 from a baseline of 0
	 * gives 13.
	 */
	private static void moveSpriteToScore(int[] team, int points) {
		team[6] += points * team[9];
		team[7] = ((team[6] - team[8]) * 100 / 7500);

		if (team[7] > 100) {
			team[7] = 100;
		}
	}

	/**
	 * Fills entries 1 to 3 with team 0's outfield slots and their squared distances to the ball,
	 * then sorts all four entries with GameUtil.insertionSort.
	 */
	private static void sortNearestTeammates() {
		switchTimer = 72;
		int count = 1;
		nearestDistances[0] = 500;
		int ballX = ball[0];
		int ballY = ball[1];

		for (int slot = 1; slot <= 3; slot++) {
			int[] mate = players[0][slot];
			int distance = (mate[0] - ballX >> 8) * (mate[0] - ballX >> 8) + (mate[1] - ballY >> 8) * (mate[1] - ballY >> 8);
			nearestIndices[count] = slot;
			nearestDistances[count] = distance;
			count++;
		}

		nearestCount = count;

		if (count < 2) {
			return;
		}

		GameUtil.insertionSort(count, nearestDistances, nearestIndices);

		if (nearestCount > 4) {
			nearestCount = 4;
		}
	}

	/**
	 * Takes the whole screen, creates the sound and utility helpers, and enters screen 1; ready is
	 * set last so paint waits for this setup.
	 */
	public GameCanvas(GameMIDlet gameMidlet) {
		setFullScreenMode(true);
		midlet = gameMidlet;
		sound = new SoundManager(midlet);
		util = new GameUtil(midlet);
		setScreen(1);
		ready = true;
	}
}

/*
 * Runs a small-screen street-football match on a fixed 128x160 canvas, with one game thread
 * driving a state machine: startup, splash logos, fades that load assets step by step, menus, the
 * live match and an instant replay. During a match, updateMatch selects a phase and then runs the
 * controlled players' decisions, slot-0 and defender AI, updateAllPlayers and updateBallPhysics on
 * shared static records held in 16.16 fixed point. paintPitch projects those records onto a
 * scrolling tile map, depth-sorts sprites through pendingEvents and appends every drawn item to
 * the eventQueue ring, and state 10 replays from that ring. All state is static and is shared
 * between the game thread and the platform's paint and key callbacks. Move between states only
 * through setState, and let the load steps run in order before the match state is entered.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the canvas and the game loop's Runnable: startGameThread runs run() on one thread
 * while the platform calls paint and the key callbacks, and all of them work on the static fields
 * below.
 */
public final class MatchCanvas extends Canvas implements Runnable {
    /**
     * MIDlet passed to the constructor. It is used to create the sound and utility helpers and,
     * when state 8 is reached with no pending platform request, to restart the game.
     */
    public static GameMIDlet midlet;

    /**
     * Created once, on the fourth frame of state 1. A non-null value is what showNotify and
     * paintFadeFrame check before they touch menu drawing.
     */
    public static MenuSystem matchState;

    /**
     * Wall-clock time in ms until which a match may run without input. keyPressed and entry into
     * state 6 push it 60 s ahead, and run() pauses the match to the menu once it has passed.
     */
    private static long inputDeadline;

    /** Cleared when the menu hands over to a match. */
    static boolean menuActive;

    /** The last track MusicPlayer started and its player state. */
    static String soundStatus;

    /**
     * Five empty sound slots handed to MusicPlayer.load together with the single music entry
     * below, both at startup and when showNotify restarts the menu music.
     */
    static String[] soundSlots = {
        null, null, null, null, null
    };

    static String[] musicNames = {
        "music"
    };

    /**
     * The loop thread. run() keeps going only while this is non-null, so stopGameThread ends the
     * loop after the current frame.
     */
    private static Thread gameThread;

    /**
     * Eighteen image slots filled step by step in loadPhaseAssets and emptied by unloadAssets. The
     * slot numbers are fixed by those steps: for example 0 is the pitch tiles, 2 and 3 the player
     * sheet in each team's palette, 5 the ball and 12 the goal posts.
     */
    private static Image[] sprites;

    /**
     * Three splash images shown in turn while state 2 runs, indexed by playPhase, then released.
     */
    private static Image[] logoImages;

    /**
     * One bit per player, telling updateAllPlayers which records to move this frame. initPlayer
     * gives slot s of team t the bit 1 << ((3 - s) * 2 + t), so slot 3 of team 0 owns bit 0 and
     * slot 0 of team 1 owns bit 7. This matches the loop order, which shifts the mask right once
     * per player.
     */
    private static int activeMask;

    /**
     * Action bits for the key held down, written by keyPressed from keyToAction and cleared on any
     * release. Bits 0 to 3 are directions and 0x10 is the action button. 0x20 pauses a match and
     * skips a replay, and 0x40 or 0x80 requests a special move while carrying the ball.
     */
    public static int keyState;

    /**
     * State entered when a fade reaches load step 14. requestState only stores it, so it must be
     * set before setState(3) or setState(5) starts the fade.
     */
    public static int pendingState;

    /**
     * Height in pixels of the black bars drawn in phase 256. It grows by one per frame up to 18,
     * and paintEvents forces it to 18.
     */
    private static int letterboxHeight;

    /**
     * Frame countdown started after a kick or release. When it expires, updateMatch resets
     * targetId so every player may again pick up the ball.
     */
    private static int ballTimer;

    /**
     * Id of the player who last released the ball, set from that player in kickBall, endCarry and
     * script opcode 6. updateAllPlayers refuses a pickup by a player whose pl[14] equals it, and
     * takeBall clears it to -1.
     */
    private static int targetId;

    /**
     * Shared countdown reused by many states: frames left in state 1, the splash start time in ms
     * in state 2, phase timers during a match (kickoff, score, special move) and the AI's restart
     * delay in selectBallCarrier.
     */
    private static int stateCounter;

    /**
     * In state 2, the logo index. During a match, a one-bit phase code: 1 kickoff, 4 match over, 8
     * and 16 after the ball crosses an end line inside the goal, 32 live play, 64 and 128
     * restarts, and 256 the slow-motion special move. Masks such as 0x120 (32 or 256) and 0xc0 (64
     * or 128) test groups of phases.
     */
    private static int playPhase;

    /**
     * Fade counter set to 20 by setState(3) and setState(5). While it is positive the screen only
     * fades; once it is at or below zero its negation is the load step, and step 14 finishes the
     * transition.
     */
    private static int transitionCounter;

    /**
     * Meter value, compared with teamState[team][7] (0 to 100), at which a team's special request
     * becomes script 6 and phase 256 instead of an ordinary trick.
     */
    public static int staminaLimit;

    /**
     * Frames left before updatePlayerMovement accepts another turn after a one-step sharp turn.
     * lastDirection keeps the key bits that started the turn, so pressing a different key skips
     * the wait.
     */
    private static int dribbleTimer;

    private static int lastDirection;

    /**
     * Team (0 or 1) in possession. takeBall switches it, and setPieceSide sets it to the team
     * restarting after a score.
     */
    private static int activeTeam;

    /**
     * Slot of the last player takeBall gave the ball to; setPieceSide copies it into
     * selectedPlayer.
     */
    private static int lastOwnerId;

    /**
     * Slot used for the scoring team's meeting point in formation 3, for the camera in phase 8 and
     * for the HUD name frame in the replay.
     */
    private static int selectedPlayer;

    /**
     * Team that scored last, set in setPieceSide as the restarting team xor 1. paintEvents uses it
     * and its complement to pick HUD frames.
     */
    private static int lastTeam;

    /**
     * Slot picked in selectBallCarrier during a restart; case 9 of updatePlayerActionFn passes to
     * it.
     */
    private static int pendingIndex;

    /**
     * Charge of the action button for the human team. It rests at 5 and rises by 20 per frame
     * held, up to 100. A release above 50 chooses the strong option, any lower release the short
     * one. paintMeter draws 5 as empty.
     */
    private static int powerMeter;

    /**
     * Camera centre in map pixels. setState(6) stores 1073741824 (1 << 30) here as a sentinel so
     * that the next paintPitch snaps straight to its target instead of easing.
     */
    private static int scrollX = 0;

    private static int scrollY = 0;

    /**
     * Octant (0 to 7) of the ball's motion relative to the reference point in updateBallPhysics;
     * it decides which way the spin frame in ballState[19] turns.
     */
    private static int facingZone;

    /**
     * Sum of dribbleCosts for every opponent within 12 px of the ball, kept up to date
     * incrementally by updateAiTargets. The AI carrier adds it to its pressure.
     */
    private static int pressureSum;

    /**
     * Teammate slot, cycling 1, 2, 3, that updateMatch hands to setTargetPlayer when a switch is
     * requested. takeBall resets it to 1 when possession changes.
     */
    private static int setPieceIndex;

    /**
     * Set to 1 when any load step throws. The fade update then releases what was loaded and
     * restarts its countdown from 20, so loading is retried from step 0.
     */
    private static int loadFailed;

    /**
     * Pass-openness threshold given to updateAiTargets. updateMatch resets it each frame to 1000,
     * which no openness score (256 at most) exceeds, and the AI carrier lowers it from its
     * pressure.
     */
    private static int defenderGap;

    /**
     * Facing of the current carrier in 256-step angle units, written by case 6 of
     * updatePlayerActionFn and used as the aim when pass options are scored.
     */
    private static int aimAngle;

    /**
     * Slot of the carrier whose pass options updateAiTargets should score this frame, or -1 when
     * no carrier asked for them.
     */
    private static int markedPlayer;

    /**
     * Charge meter like powerMeter, but for button presses made while team 1 has the ball or the
     * ball is free. A release above 50 sets shootFlag; any lower release sets interceptFlag.
     */
    private static int dribbleMeter;

    /**
     * Frames left to show messageImages[messageId]; script opcode 29 sets 30 frames and the id.
     */
    private static int messageTimer;

    private static int messageId;

    /**
     * Replay blink counter from 0 to 15; paintEvents draws its indicator while the counter is
     * above 8.
     */
    private static int animFrame;

    /**
     * Last trick chosen for the human. It advances by one (0 to 3) on each special request, so
     * tricks rotate.
     */
    private static byte aiPattern;

    /**
     * Walk-cycle offsets read with pl[15] >> 2. pl[15] steps by 2 and wraps at 16, so the index
     * stays between 0 and 3.
     */
    private static int[] walkFrameTable = {
        0, 1, 2, 1
    };

    /**
     * Frame offsets read with pl[15] >> 3 in paintPlayer.
     */
    private static int[] hitFrameTable = {
        0, 1, 0, 0, 1, 0
    };

    /**
     * Scratch record covering fields 0 to 9. The camera target, trail points and replayed items
     * are projected here through isOnScreen and paintPlayer, so real records keep their own screen
     * fields.
     */
    private static int[] tempState = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Ball record of 21 ints. Fields 0 to 2 are x, y and height in 16.16, 3 to 5 the screen
     * projection and 6 to 8 the velocity. 10 is set while a player carries it, 11 and 12 mark a
     * pass in flight and its receiving slot, and 13 and 14 are its offset from the carrier. 18
     * tells which half it is in, and 19 is its spin frame.
     */
    private static int[] ballState;

    /**
     * Player highlighted as the receiver during a restart. It is set in selectBallCarrier and
     * chooseRunDirection, and paintPitch draws it through passTarget.
     */
    private static int[] pendingPlayer;

    /**
     * Human teammate marked as the next pass target, taken from the carrier's best near option. It
     * is drawn with a marker and cleared when it becomes the controlled player.
     */
    private static int[] passTarget;

    /**
     * Record the camera follows: normally the ball, the carrier while dribbling, the scorer in
     * phase 8 and the highlighted receiver during restarts.
     */
    private static int[] viewState;

    /**
     * Kickoff spots per slot in 16.16 for a team on side 1; 3145728 is x 48 px, the centre line
     * used throughout. resetFormation mirrors y as 160 px minus y for side 0.
     */
    private static int[] kickoffX = {
        3145728, 1572864, 3145728, 4718592
    };

    private static int[] kickoffY = {
        131072, 3932160, 3604480, 3932160
    };

    /**
     * Restart spots per slot, laid out like the kickoff table. resetSetPieceFormation adds 40 to y
     * for the team without the ball before mirroring.
     */
    private static int[] setPieceX = {
        3145728, 1572864, 3145728, 4718592
    };

    private static int[] setPieceY = {
        131072, 1966080, 2293760, 1966080
    };

    /**
     * Set to 72 by chooseMarkedDefender and decremented on every switch request.
     */
    private static int setPieceCounter;

    /**
     * 256-entry sine table from GameUtils, indexed by angle in 256 steps; index + 64, masked to
     * 0xff, gives the cosine. Multiplied by a pixel count, an entry gives a 16.16 offset: the code
     * writes the same straight-ahead ball offset both as sinTable * 5 and as 5 << 16.
     */
    private static int[] sinTable;

    /**
     * For each opposing slot, the dribbleCosts bucket it was counted in last frame, or -1.
     * updateAiTargets uses it to remove the old count before adding a new one; slotPosition does
     * the same for angular sectors.
     */
    private static int[] slotOwner;

    private static int[] slotPosition;

    /**
     * Record the human controls, drawn with the selection marker. updateMatch compares passTarget
     * and pendingPlayer against it.
     */
    private static int[] activeState;

    /**
     * For each team and slot, the occupancyGrid cell the player was counted in last frame, or -1.
     */
    private static int[][] cellIndex;

    /**
     * Values per team: 0 team index, 2 formation, 3 counter bumped by action flag 4, 4 side (which
     * end it attacks), 5 score, 6 points, 7 special meter 0 to 100, 8 points at the last special,
     * 9 multiplier 1 to 3, 10 flag frame. Fields 11 to 14 are statistics copied out in
     * setState(9).
     */
    private static int[][] teamState;

    /**
     * For each team, the record currently controlled or leading play; switched by takeBall,
     * setTargetPlayer and passes.
     */
    private static int[][] activePlayers;

    /**
     * Two segments for Util.intersect in updatePassing: the ball's path 30 frames
     * ahead, and a 10 px line starting at the slot-0 player.
     */
    private static int[][] polygonPoints = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };

    // Per team, per slot player records; positions are 16.16 fixed point
    public static int[][][] players;

    // Scripted move sequences; each step is {opcode, args...}, 8 ends a frame, 9 ends the script
    private static int[][][] actionScripts = {{{1, 8, 3}, {19, 1, 40, 1}, {19, 1, 2, 131072}, {15, -6}, {8}, {1, 8, 3}, {29, 0},
            {19, 1, 2, 327680}, {19, 0, 2, 327680}, {8}, {1, 8, 3}, {19, 1, 2, 393216}, {19, 0, 2, 393216}, {8},
            {1, 8, 3}, {19, 1, 2, 327680}, {19, 0, 2, 393216}, {8}, {1, 8, 2}, {19, 1, 2, 262144}, {19, 0, 2, 393216},
            {8}, {12, 900, 27}, {1, 8, 2}, {19, 1, 2, 131072}, {19, 0, 2, 393216}, {8}, {17, 0, 41}, {5, 0, 1, 0},
            {19, 0, 8, 458752}, {26, 18}, {8}, {1, 8, 2}, {19, 1, 2, 0}, {8}, {1, 8, 5}, {8}, {1, 8, 5}, {8}, {1, 8, 5},
            {8}, {1, 8, 5}, {8}, {19, 1, 40, 0}, {8}, {8}, {8}, {8}, {8}, {8}, {21}, {8}, {8}, {8}, {8}, {8}, {8}, {8},
            {8}, {8}, {21}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {21}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {21},
            {8}, {8}, {8}, {8}, {8}, {8}, {21}, {8}, {8}, {8}, {7}, {9, 10}},
            {{1, 8, 0}, {29, 1}, {12, 900, 27}, {27, 0, 1}, {8}, {1, 8, 0}, {19, 1, 2, 131072}, {8}, {1, 8, 0},
            {19, 1, 2, 131072}, {14, 131072, 0}, {8}, {1, 8, 0}, {19, 1, 2, 65536}, {14, 98304, 0}, {8}, {1, 8, 0},
            {19, 1, 2, 65536}, {8}, {1, 8, 0}, {19, 1, 2, 0}, {14, 65536, 0}, {8}, {8}, {8}, {8}, {8}, {14, -65536, 0},
            {8}, {14, -65536, 0}, {8}, {14, -65536, 0}, {8}, {14, -65536, 0}, {8}, {14, -32768, 0}, {8}, {13}, {8}, {7},
            {11, 200}, {25}, {9, 10}},
            {{1, 8, 0}, {17, 2, 30}, {12, 900, 27}, {27, 0, 1}, {8}, {29, 2}, {16, 3, 1}, {15, 4}, {8}, {16, 3, 1},
            {15, 4}, {8}, {14, 65536, 0}, {8}, {14, 65536, 0}, {16, 3, 1}, {15, 2}, {8}, {14, 65536, 0}, {8},
            {16, 3, 1}, {15, 2}, {8}, {14, 65536, 0}, {8}, {16, 3, 1}, {15, 3}, {8}, {16, 3, 1}, {15, 3}, {8},
            {14, -65536, 0}, {8}, {16, 3, 1}, {15, 3}, {8}, {14, -65536, 0}, {8}, {16, 3, 1}, {15, 4}, {14, -65536, 0},
            {8}, {11, 600}, {25}, {18, 2, 30}, {15, 255}, {7}, {9, 10}},
            {{1, 8, 2}, {12, 900, 27}, {27, 0, 1}, {8}, {29, 3}, {1, 8, 2}, {8}, {1, 8, 2}, {8}, {1, 8, 2}, {8},
            {19, 1, 2, 393216}, {19, 0, 2, 393216}, {1, 8, 5}, {8}, {1, 8, 5}, {19, 1, 2, 524288}, {19, 0, 2, 524288},
            {14, 65536, 0}, {8}, {1, 8, 5}, {14, 65536, 0}, {19, 1, 2, 393216}, {19, 0, 2, 393216}, {8}, {14, 32768, 0},
            {1, 8, 5}, {8}, {1, 8, 5}, {8}, {8}, {8}, {14, -32768, 0}, {8}, {14, -32768, 0}, {8}, {14, -32768, 0}, {8},
            {14, -32768, 0}, {7}, {11, 600}, {25}, {9, 10}},
            {{12, 900, 27}, {28}, {27, 0, 1}, {29, 4}, {1, 8, 3}, {20}, {8}, {8}, {8}, {14, 65536, 0}, {8},
            {14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {8}, {8}, {8}, {8}, {8}, {14, -131072, 0},
            {8}, {14, -131072, 0}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8},
            {21}, {8}, {8}, {7}, {9, 10}},
            {{12, 900, 27}, {28}, {27, 0, 1}, {1, 8, 3}, {29, 5}, {19, 0, 8, 327680}, {20}, {19, 0, 8, 327680}, {8},
            {8}, {16, 3, 1}, {8}, {14, 65536, 0}, {8}, {16, 3, 1}, {14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {16, 3, 1},
            {14, 65536, 0}, {8}, {8}, {16, 3, 1}, {8}, {8}, {8}, {16, 3, 1}, {8}, {14, -131072, 0}, {8}, {16, 3, 1},
            {14, -131072, 0}, {8}, {16, 3, 1}, {8}, {8}, {16, 3, 1}, {8}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8},
            {21}, {8}, {8}, {21}, {8}, {8}, {7}, {9, 10}},
            {{19, 1, 40, 1}, {30, 900, 27}, {12, 900, 27}, {29, 6}, {1, 8, 6}, {10, 0}, {19, 0, 2, 0}, {8}, {22, 1200},
            {19, 1, 40, 0}, {7}, {11, 500}, {9, 10}},
            {{10, 0}, {29, 7}, {19, 0, 20, 1}, {1, 8, 2}, {8}, {23, -1}, {7}, {11, 200}, {9, 0}},
            {{10, 0}, {29, 8}, {19, 0, 20, 2}, {1, 32, 0}, {23, -1}, {10, 0}, {8}, {1, 32, 0}, {8}, {1, 32, 0}, {7},
            {11, 200}, {9, 0}},
            {{10, 0}, {29, 8}, {1, 32, 0}, {23, -1}, {10, 0}, {8}, {1, 32, 0}, {8}, {1, 32, 0}, {7}, {11, 200}, {9, 0}},
            {{29, 10}, {1, 8, 0}, {10, 1}, {8}, {8}, {11, 200}, {22, 0}, {7}, {8}, {8}, {8}, {8}, {1, 8, 0}, {8}, {8},
            {9, 0}}};

    /**
     * Top-level state: 1 startup, 2 splash, 3 fade that loads the menu, 4 and 7 menu screens, 5
     * fade that loads the match, 6 match, 8 exit, 9 store results, 10 replay. Change it only
     * through setState, which performs each state's setup.
     */
    public static int gameState;

    /**
     * Mode flag. 7 keeps the match arrays and the replay buffer across a fade. 9 changes the menu
     * stage loaded and is set when a match ends.
     */
    public static int matchMode;

    // Replay ring buffer: records of four shorts each, frames start with -32768
    private static short[] eventQueue;

    /**
     * Next write position (a multiple of 4) in eventQueue during play; during a replay, the frame
     * marker being shown.
     */
    private static int queueHead;

    /**
     * Marker position where the backward replay scan stopped; it becomes the replay start.
     */
    private static int queueFoundIndex;

    /**
     * Marker of the last recorded frame; the replay ends when it reaches this marker.
     */
    private static int queueEnd;

    /**
     * When set, the next setState(6) starts a new match instead of resuming the current one.
     */
    public static boolean restartPending;

    /**
     * Set when the canvas is hidden or pause is pressed; on the next loop pass the match or replay
     * is left for menu state 7.
     */
    public static boolean suspended;

    /**
     * Latches a special-move request from keys 0x40 or 0x80 until the carrier acts on it; takeBall
     * clears it.
     */
    private static boolean setPieceActive = false;

    /**
     * Set last in the constructor, so paint draws nothing before setup has finished.
     */
    private static boolean initialized;

    /**
     * Set when phase 32 starts. updateAllPlayers lets players pick up a free ball only while it is
     * set.
     */
    private static boolean kickPending;

    /**
     * Set when a match starts. playActive gates shots; aiEnabled gates the carrier's charge and
     * passes.
     */
    private static boolean playActive;

    private static boolean aiEnabled;

    /**
     * Strong release of dribbleMeter; case 8 of updatePlayerActionFn turns it into a slide (action
     * 16).
     */
    private static boolean shootFlag;

    /**
     * True while ballState[10] is 0, i.e. while nobody carries the ball. takeBall's result is
     * stored here, so false afterwards means a player now holds the ball.
     */
    private static boolean hasBall;

    private static boolean passFlag;

    /**
     * Strong release while carrying. Together with playActive it starts script 10, whose steps end
     * in the shoot opcode.
     */
    private static boolean tackleFlag;

    /**
     * Set while the human holds the action button while carrying or while waiting for a pass.
     */
    private static boolean sprintFlag;

    /**
     * Short release while carrying; it starts a pass.
     */
    private static boolean dribbleFlag;

    private static boolean freezeFlag;

    /**
     * Asks updateMatch to change the human's controlled teammate on the next frame; set after
     * steals, shots and slides.
     */
    private static boolean switchFlag;

    /**
     * Short release of dribbleMeter; updateMatch treats it like switchFlag.
     */
    private static boolean interceptFlag;

    /**
     * Strong release while waiting for a pass; when the ball arrives it becomes a one-touch shot
     * (script 10).
     */
    private static boolean yellowCardFlag;

    /**
     * Short release while waiting for a pass; when the ball arrives it becomes a one-touch play
     * with script 8 or 9.
     */
    private static boolean passRequest;

    /**
     * Maps the low byte of a key code to action bits; filled once in loadStartupAssets.
     */
    private static byte[] keyToAction;

    /**
     * Pressure weight for each bucket 0 to 7 that holds an opponent within 12 px of the ball;
     * updateAiTargets adds and removes these in pressureSum.
     */
    private static byte[] dribbleCosts = {
        50, 50, 30, 10, 10, 10, 30, 50
    };

    /**
     * Frame tables and maps paired with sprites by slot, except slot 4, which holds the action
     * table read by setPlayerAction (4 bytes per action).
     */
    private static byte[][] spriteData;

    /**
     * Per-team count of outfield players in 8 x 8 px cells, 16 cells per row; updateAiTargets
     * moves a player's count when its cell changes.
     */
    private static byte[][] occupancyGrid;

    /**
     * Eight HUD text frames, indexed team * 4 + slot in paintEvents.
     */
    public static byte[][] hudFrames;

    /**
     * Number of opponents within 12 px of the ball in each bucket 0 to 7; the AI carrier steers
     * away from buckets in use.
     */
    private static byte[] slotOccupancy;

    /**
     * Number of opponents within 30 px of the ball in each of 32 angular sectors; pass scoring
     * rewards a sector when it and both neighbours are empty.
     */
    private static byte[] cellOccupancy;

    /**
     * Blocked-direction bit masks for each ball column (24) and row (32), set near the walls in
     * resetMatchState. The AI carrier ORs the two masks for the ball's cell.
     */
    private static byte[] borderX;

    private static byte[] borderY;

    /**
     * 45 depth buckets holding one frame's draw list, -1 when empty. queueDrawItem fills them by
     * screen row, and paintPitch drains them top to bottom.
     */
    private static byte[] pendingEvents;

    /**
     * Maps the four direction bits of keyState to one of eight headings; heading * 32 is the
     * angle. Opposite or unmapped combinations give 0.
     */
    private static byte[] keyDirections = {
        0, 4, 0, 0, 6, 5, 7, 0, 2, 3, 1, 0, 0, 0, 0, 0, 0
    };

    /**
     * Fence piece for each of 47 columns, 8 px apart, drawn by paintFenceBand.
     */
    private static byte[] fenceFrames = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 3
    };

    /**
     * Frame in the post sprite sheet for each of the 20 bannerPositions entries.
     */
    private static int[] ballTrailFrames = {
        0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 6, 7, 8, 9, 10, 11, 12, 12, 12, 12
    };

    /**
     * Frames for the three net pieces drawn at homeMarkers.
     */
    private static int[] team1Frames = {
        3, 3, 4, 5
    };

    /**
     * Frames for the three net pieces drawn at awayMarkers.
     */
    private static int[] team2Frames = {
        9, 10, 11, 11
    };

    /**
     * Map x, y positions for 20 post pieces: entries 0 to 9 at one end and 10 to 19 at the other,
     * with -1 in unused pairs. The value at index 7 (the y of the fourth pair) also sets the depth
     * at which the whole group is queued.
     */
    private static int[] bannerPositions = {
        40, 70, 46, 61, 53, 53, 40, 93, 40, 86, 40, 79, -1, -1, -1, -1, -1, -1, -1, -1, 343, 70, 336,
        61, 333, 53, 350, 93, 350, 86, 350, 79, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Three x, y pairs for the net pieces at one end; the seventh value is the map row used to
     * queue them.
     */
    private static int[] homeMarkers = {
        59, 67, 59, 60, 59, 53, 78
    };

    /**
     * Three x, y pairs for the net pieces at the other end; the seventh value is their queue row.
     */
    private static int[] awayMarkers = {
        331, 67, 331, 60, 331, 53, 78
    };

    /**
     * Number of trail points currently shown, 0 to 11.
     */
    private static int trailCount = 0;

    /**
     * Newest slot in the 16-entry trail ring.
     */
    private static int trailHead = 0;

    /**
     * Recent ball x positions in 16.16; trailY and trailZ hold y and height for the same slots.
     */
    private static int[] trailX = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static int[] trailY = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static int[] trailZ = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Message images indexed by messageId and drawn by paintMessages.
     */
    public static byte[][] messageImages;

    /**
     * Phase indicator images drawn at the screen centre for phases 1, 8 and 16.
     */
    public static byte[][] indicatorImages;

    /**
     * Six ASCII '0' bytes, measured to size the scoreboard bars.
     */
    private static byte[] timeDigits = {
        48, 48, 48, 48, 48, 48
    };

    /**
     * Blink phase for a full meter, 0 to 15.
     */
    private static int blinkCounter;

    /**
     * Tile indices for the pitch map, one byte per 8 x 8 tile, mapWidth entries per row.
     */
    private static byte[] tileMap;

    private static Image tileImage;

    /**
     * 136 x 168 wrap-around tile buffer, created in load step 1 together with its Graphics.
     */
    private static Image scrollBuffer;

    private static Graphics scrollGraphics;

    /**
     * Map size in tiles, set to 49 x 20 by load step 1.
     */
    private static int mapWidth;

    private static int mapHeight;

    /**
     * View origin used by the previous drawScrollTiles call; Integer.MAX_VALUE forces a full
     * redraw.
     */
    private static int lastTileX;

    private static int lastTileY;

    /**
     * Entry count given to chooseMarkedDefender's sort.
     */
    private static int sortedCount;

    /**
     * Sort keys for chooseMarkedDefender, with the matching slots in indices; entry 0 keeps a
     * fixed key of 500.
     */
    private static int[] distances = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    private static int[] indices = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    /**
     * Runs once per frame in state 1. stateCounter starts at 3, so the first three calls only
     * count down while paint shows black. The fourth call builds the key map and the team, player,
     * ball and image arrays, loads the logos and moves on to the splash.
     */
    private static void loadStartupAssets() {
        if (--stateCounter < 0) {
            keyToAction = new byte[256];
            Util.initAtanTable();
            MusicPlayer.load(soundSlots, 5, musicNames, 1);
            matchState = new MenuSystem(FIFAStreet2.game);
            for (int i = 0; i < 256; i++) {
                keyToAction[i] = 0;
            }
            // Key codes 48 to 57 are the digit keys. 2, 8, 4 and 6 give direction bits 4, 8, 1 and
            // 2. The diagonal digits 1, 3, 7 and 9 give 5, 6, 9 and 10, two direction bits each. 5
            // and 0 give the action bit 0x10.
            keyToAction[50] = 4;
            keyToAction[56] = 8;
            keyToAction[52] = 1;
            keyToAction[54] = 2;
            keyToAction[53] = 16;
            keyToAction[48] = 16;
            // * and # (42 and 35) give 0x80, stored as the byte -128 and read back as 128 through
            // the & 0xff in keyPressed.
            keyToAction[35] = -128;
            keyToAction[42] = -128;
            keyToAction[49] = 5;
            keyToAction[51] = 6;
            keyToAction[55] = 9;
            keyToAction[57] = 10;
            // Negative key codes land here after keyPressed masks them to a byte; for example -3
            // becomes 253. These entries map such codes to the same direction and action bits,
            // plus 0x40 and 0x20.
            keyToAction[253] = 1;
            keyToAction[252] = 2;
            keyToAction[255] = 4;
            keyToAction[254] = 8;
            keyToAction[251] = 16;
            keyToAction[250] = 64;
            keyToAction[249] = 32;
            // Fixed-size records: 15 values per team, 75 per player and 21 for the ball.
            // activePlayers entries are pointed at existing player records later.
            activePlayers = new int[2][];
            teamState = new int[2][15];
            players = new int[2][4][75];
            ballState = new int[21];
            hudFrames = new byte[8][17];
            sprites = new Image[18];
            spriteData = new byte[18][];
            logoImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                logoImages[i] = Util.loadImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
            }
            // Splash begins; setState(2) stores the current time in stateCounter.
            setState(2);
            interceptFlag = false;
            setPieceIndex = 1;
        }
    }

    /**
     * Synchronized with stopGameThread, so a second call cannot start a second loop while one is
     * running.
     */
    public synchronized void startGameThread() {
        if (gameThread == null) {
            (gameThread = new Thread(this)).start();
        }
    }

    private static synchronized void stopGameThread() {
        gameThread = null;
    }

    /**
     * Called when the canvas is hidden. The loop sees suspended and leaves the match for the menu;
     * transitionCounter is reset to 20.
     */
    public void hideNotify() {
        suspended = true;
        transitionCounter = 20;
    }

    public void showNotify() {
        keyState = 0;
        // After the canvas is shown again, music restarts from the beginning only in menu state 4
        // and only if it was already playing.
        if (gameState == 4 && MusicPlayer.isPlaying()) {
            MusicPlayer.stopCurrent();
            MusicPlayer.load(soundSlots, 5, musicNames, 1);
            MusicPlayer.playSecondary(0, false);
        }
        if (matchState != null) {
            // Requests menu redraws over the next frames.
            MenuSystem.needsRedraw = 10;
        }
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        // Any release clears every bit, so only the last key pressed is ever held.
        keyState = 0;
    }

    public void keyPressed(int keyCode) {
        // Every press extends the idle deadline by 60 s. keyState is replaced, not combined, and
        // the byte is widened unsigned, so -128 becomes 128.
        inputDeadline = System.currentTimeMillis() + 60000L;
        synchronized (this) {
            keyState = keyToAction[keyCode & 0xff] & 0xff;
        }
    }

    /**
     * Sets full-screen mode, creates the sound and utility helpers with the MIDlet and enters
     * state 1. initialized is set last, so paint stays idle until then.
     */
    public MatchCanvas(GameMIDlet midlet) {
        super();
        setFullScreenMode(true);
        MatchCanvas.midlet = midlet;
        new MusicPlayer(MatchCanvas.midlet);
        new Util(MatchCanvas.midlet);
        setState(1);
        initialized = true;
    }

    /**
     * Fixed-rate loop. Each pass advances the current state once, repaints synchronously and then
     * sleeps out the rest of an 83 ms frame, about 12 frames per second.
     */
    public void run() {
        while (gameThread != null && FIFAStreet2.game != null) {
            int frameStart = (int) System.currentTimeMillis();
            if (!isShown()) {
                suspended = true;
            }
            switch (gameState) {
                default:
                    break;

                case 1:
                    loadStartupAssets();
                    break;

                case 2:
                    updateSplash();
                    break;

                case 3:
                    updateTransitionIn();
                    break;

                case 7:
                case 4:
                    int keys;
                    synchronized (this) {
                        keys = keyState;
                        keyState = 0;
                    }
                    MenuSystem.update(keys);
                    break;

                case 5:
                    updateTransitionOut();
                    break;

                case 6:
                    if (FIFAStreet2.game == null) {
                        break;
                    }
                    if (suspended || System.currentTimeMillis() > inputDeadline) {
                        suspended = false;
                        requestState(7);
                        setState(3);
                    } else {
                        updateMatch();
                    }
                    break;

                case 10:
                    if (suspended) {
                        suspended = false;
                        requestState(7);
                        setState(3);
                    }
                    short[] queue = eventQueue;
                    int head = queueHead;
                    int s = (head + 4) % 8000;
                    while (queue[s + 0] != -32768) {
                        s = (s + 4) % 8000;
                    }
                    queueHead = s;
                    animFrame = animFrame + 1 & 0xf;
                    if (queueHead == queueEnd || (keyState & 0x30) != 0) {
                        queueHead = queueEnd;
                        keyState = 0;
                        if (teamState[0][5] >= MenuSystem.matchOptions[2] || teamState[1][5] >= MenuSystem.matchOptions[2]) {
                            setPlayPhase(4);
                        } else {
                            setPlayPhase(128);
                        }
                        setState(6);
                        MusicPlayer.stopCurrent();
                    }
                    break;
            }
            repaint();
            serviceRepaints();
            int delay = 83 - ((int) System.currentTimeMillis() - frameStart);
            if (delay < 0) {
                delay = 0;
            }
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }
            }
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            if (gameState == 8) {
                if (MenuSystem.wapLinkRequested) {
                    try {
                        try {
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        GameMIDlet.platformRequest(MenuSystem.wapUri);
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                    MenuSystem.wapLinkRequested = false;
                    gameState = 4;
                } else {
                    stopGameThread();
                    ((FIFAStreet2) midlet).quit();
                }
            }
        }
    }

    public void paint(Graphics graphics) {
        if (initialized) {
            if (gameState == 1) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
            }
            if (gameState == 2) {
                paintSplash(graphics);
            }
            if (gameState == 3) {
                paintFadeInScreen(graphics);
            }
            if (gameState == 7 || gameState == 4) {
                MenuSystem.paintScreen(graphics);
            }
            if (gameState == 5) {
                paintFadeOutScreen(graphics);
            }
            if (gameState == 6) {
                try {
                    if (!suspended) {
                        paintPitch(graphics);
                    }
                } catch (Exception ex) {
                }
            }
            if (gameState == 10) {
                paintEvents(graphics);
            }
        }
    }

    private static void paintFadeFrame(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        if (matchState != null) {
            MenuSystem.drawLoadingScreen(graphics, -transitionCounter);
        }
    }

    private static void updateTransitionOut() {
        transitionCounter--;
        if (transitionCounter == 0) {
            MenuSystem.releaseResources();
            unloadAssets(matchMode != 7);
            loadFailed = 0;
        }
        if (transitionCounter <= 0) {
            loadPhaseAssets(matchMode != 7, -transitionCounter);
            if (loadFailed != 0) {
                unloadAssets(matchMode != 7);
                transitionCounter = 20;
                return;
            } else if (-transitionCounter == 14) {
                setState(pendingState);
            }
        }
    }

    private static void paintFadeOutScreen(Graphics graphics) {
        paintFadeFrame(graphics);
    }

    private static void updateTransitionIn() {
        transitionCounter--;
        if (transitionCounter <= 0) {
            int v = 0;
            if (matchMode == 9) {
                v = 42;
            }
            MenuSystem.loadStep(-transitionCounter, v);
            if (loadFailed != 0) {
                MenuSystem.releaseResources();
                transitionCounter = 20;
                return;
            } else if (-transitionCounter == 14) {
                setState(pendingState);
            }
        }
    }

    private static void paintFadeInScreen(Graphics graphics) {
        paintFadeFrame(graphics);
    }

    private static void updateSplash() {
        int elapsed = (int) System.currentTimeMillis() - stateCounter;
        if (elapsed > 2000) {
            stateCounter = (int) System.currentTimeMillis();
            playPhase++;
            if (playPhase == 3) {
                for (int i = 0; i < 3; i++) {
                    logoImages[i] = null;
                }
                logoImages = null;
                requestState(4);
                setState(3);
            }
            System.gc();
        }
    }

    private static void paintSplash(Graphics graphics) {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(logoImages[playPhase], 64, 80, 3);
    }

    private static void loadPhaseAssets(boolean reload, int step) {
        try {
            switch (step) {
                case 0:
                    byte[] palette = Util.readResource("/pitchpal.bin", 763);
                    byte[] pixels = Util.readResource("/pitch.png", 1726);
                    int paletteIndex = MenuSystem.matchSetup[10];
                    sprites[0] = Util.createImage(pixels, palette, 1726, paletteIndex);
                    System.gc();
                    spriteData[0] = Util.readResource("/pitch.map", 980);
                    break;

                case 1:
                    initScrollBuffer(sprites[0], spriteData[0], 49, 20);
                    break;

                case 2:
                    spriteData[0] = Util.readResource("/pitch.map", 980);
                    spriteData[2] = Util.readResource("/players_new.bin", 288);
                    sprites[1] = Util.loadImage("/pitch_fence.png");
                    spriteData[1] = Util.readResource("/pitch_fence.bin", 16);
                    break;

                case 3:
                    palette = Util.readResource("/players_newpal.bin", 1214);
                    pixels = Util.readResource("/players_new.png", 2842);
                    paletteIndex = MenuSystem.matchSetup[11];
                    sprites[2] = Util.createImage(pixels, palette, 2842, paletteIndex);
                    paletteIndex = MenuSystem.matchSetup[12];
                    sprites[3] = Util.createImage(pixels, palette, 2842, paletteIndex);
                    teamState[0][10] = MenuSystem.matchSetup[4];
                    teamState[1][10] = MenuSystem.matchSetup[5];
                    System.gc();
                    spriteData[2] = Util.readResource("/players_new.bin", 288);
                    break;

                case 4:
                    sprites[6] = Util.loadImage("/markers.png");
                    spriteData[6] = Util.readResource("/markers.bin", 52);
                    spriteData[4] = Util.readResource("/pstate.bin", 116);
                    break;

                case 5:
                    sinTable = Util.loadSinTable();
                    palette = Util.readResource("/ballpal.bin", 74);
                    pixels = Util.readResource("/ball.png", 301);
                    sprites[5] = Util.createImage(pixels, palette, 301, MenuSystem.matchOptions[3]);
                    System.gc();
                    if (reload) {
                        cellIndex = new int[2][4];
                        slotOwner = new int[4];
                        slotPosition = new int[4];
                        occupancyGrid = new byte[2][384];
                        borderX = new byte[24];
                        borderY = new byte[32];
                        slotOccupancy = new byte[8];
                        cellOccupancy = new byte[32];
                        eventQueue = new short[8000];
                        break;
                    }
                    return;

                case 6:
                    if (reload) {
                        pendingEvents = new byte[45];
                        for (int i = 0; i < 45; i++) {
                            pendingEvents[i] = -1;
                        }
                    }
                    return;

                case 7:
                    sprites[8] = Util.loadImage("/flags.png");
                    spriteData[8] = Util.readResource("/flags.bin", 80);
                    break;

                case 8:
                    sprites[9] = Util.loadImage("/hud2.png");
                    spriteData[9] = Util.readResource("/hud2.bin", 28);
                    palette = Util.readResource("/shadowspal.bin", 73);
                    pixels = Util.readResource("/shadows.png", 331);
                    paletteIndex = MenuSystem.matchSetup[10];
                    sprites[10] = Util.createImage(pixels, palette, 331, paletteIndex);
                    System.gc();
                    spriteData[10] = Util.readResource("/shadows.bin", 108);
                    break;

                case 9:
                    sprites[11] = Util.loadImage("/ball_trail.png");
                    spriteData[11] = Util.readResource("/ball_trail.bin", 18);
                    break;

                case 10:
                    palette = Util.readResource("/ballpal.bin", 74);
                    pixels = Util.readResource("/ball_net.png", 125);
                    sprites[17] = Util.createImage(pixels, palette, 125, MenuSystem.matchOptions[3]);
                    System.gc();
                    sprites[12] = Util.loadImage("/post.png");
                    spriteData[12] = Util.readResource("/post.bin", 48);
                    break;
            }
        } catch (Exception e) {
            loadFailed = 1;
        }
    }

    public static void unloadAssets(boolean clearQueue) {
        for (int i = 0; i < 18; i++) {
            sprites[i] = null;
            spriteData[i] = null;
        }
        if (clearQueue) {
            eventQueue = null;
        }
        releaseScrollBuffer();
    }

    private static void resetMatchState() {
        for (int i = 0; i < 24; i++) {
            if (i < 2) {
                borderX[i] = -32;
            } else if (i > 21) {
                borderX[i] = 14;
            } else {
                borderX[i] = 0;
            }
        }
        for (int i = 0; i < 32; i++) {
            if (i < 4) {
                borderY[i] = 56;
            } else if (i > 27) {
                borderY[i] = -125;
            } else {
                borderY[i] = 0;
            }
        }
        pressureSum = 0;
        for (int i = 0; i < 4; i++) {
            cellIndex[0][i] = -1;
            cellIndex[1][i] = -1;
            slotPosition[i] = -1;
            slotOwner[i] = -1;
        }
        for (int i = 0; i < 8; i++) {
            slotOccupancy[i] = 0;
        }
        for (int i = 0; i < 32; i++) {
            cellOccupancy[i] = 0;
        }
        for (int i = 0; i < 384; i++) {
            occupancyGrid[0][i] = 0;
            occupancyGrid[1][i] = 0;
        }
        ballTimer = 1000;
        targetId = -1;
    }

    // Reads an unsigned little-endian 16-bit value
    public static int readShortLE(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    public static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xff;
    }

    public static void requestState(int state) {
        pendingState = state;
    }

    public static void setState(int state) {
        if (gameState == 8) {
            return;
        }
        keyState = 0;
        int previousState = gameState;
        gameState = state;
        switch (state) {
            case 1:
                stateCounter = 3;
                return;

            case 2:
                stateCounter = (int) System.currentTimeMillis();
                return;

            case 3:
                transitionCounter = 20;
                unloadAssets(false);
                MenuSystem.releaseFonts();
                MenuSystem.initFonts(0, 2, -1, -1);
                return;

            case 5:
                transitionCounter = 20;
                // A pause flag raised outside a match (the canvas not yet shown at start-up) is dropped.
                suspended = false;
                MenuSystem.initFonts(-1, -1, 3, 4);
                return;

            case 6:
                if (restartPending) {
                    activeMask = 0;
                    messageTimer = 0;
                    keyState = 0;
                    for (int i = 0; i < 21; i++) {
                        ballState[i] = 0;
                    }
                    activeTeam = 0;
                    int side = activeTeam ^ 1;
                    initTeamState(teamState[0], 0, side);
                    initTeamState(teamState[1], 1, side ^ 1);
                    int bias = MenuSystem.matchOptions[1] - 5;
                    if (bias < 0) {
                        teamState[0][5] = -bias;
                    }
                    if (bias > 0) {
                        teamState[1][5] = bias;
                    }
                    setTeamFormation(teamState[0], 0, true);
                    setTeamFormation(teamState[1], 0, true);
                    playActive = true;
                    aiEnabled = true;
                    shootFlag = false;
                    kickPending = false;
                    restartPending = false;
                    setPlayPhase(1);
                    queueHead = 0;
                    scrollX = 1073741824;
                    viewState = ballState;
                    resetFormation();
                    hasBall = takeBall(players[0][2], 0);
                    updateAllPlayers(true);
                    activePlayers[0][30] = 0;
                }
                resetMatchState();
                if (previousState != 10) {
                    inputDeadline = System.currentTimeMillis() + 60000L;
                    return;
                }
                break;

            case 7:
                MenuSystem.enterScreen(44, 0);
                return;

            case 9:
                requestState(4);
                matchMode = 9;
                for (int i = 0; i <= 1; i++) {
                    MenuSystem.statValues[0 + i] = teamState[i][5];
                    MenuSystem.statValues[2 + i] = teamState[i][12];
                    MenuSystem.statValues[4 + i] = teamState[i][11];
                    MenuSystem.statValues[8 + i] = teamState[i][13];
                    MenuSystem.statValues[6 + i] = teamState[i][6] / 1000;
                    MenuSystem.statValues[10 + i] = teamState[i][14];
                }
                if (MenuSystem.cheatActive[0]) {
                    MenuSystem.cheatActive[0] = false;
                    MenuSystem.statValues[0] = 5;
                    MenuSystem.statValues[1] = 0;
                }
                if (MenuSystem.cheatActive[1]) {
                    MenuSystem.cheatActive[1] = false;
                    MenuSystem.statValues[0] = 0;
                    MenuSystem.statValues[1] = 5;
                }
                setState(3);
                return;

            case 10:
                messageTimer = 0;
                short[] queue = eventQueue;
                int head = queueHead;
                int s = head - 4;
                if (s < 0) {
                    s += 8000;
                }
                while (queue[s + 0] != -32768) {
                    s -= 4;
                    if (s < 0) {
                        s += 8000;
                    }
                }
                queueEnd = s;
                int scan = s - 4;
                if (scan < 0) {
                    scan += 8000;
                }
                int steps = 0;
                // Step back up to 120 frames for the replay start
                while (steps < 120 && scan != queueEnd) {
                    if (queue[scan + 0] == -32768) {
                        queueFoundIndex = scan;
                        steps++;
                    }
                    scan -= 4;
                    if (scan < 0) {
                        scan += 8000;
                    }
                }
                queueHead = queueFoundIndex;
                keyState = 0;
                break;
        }
    }

    private static void setPlayPhase(int phase) {
        playPhase = phase;
        switch (phase) {
            case 1:
                activePlayers[0] = players[0][2];
                activePlayers[1] = players[1][0];
                stateCounter = 40;
                return;

            case 4:
                stateCounter = 40;
                setTeamFormation(teamState[0], 4, true);
                setTeamFormation(teamState[1], 4, true);
                return;

            case 32:
                kickPending = true;
                letterboxHeight = 0;
                messageTimer = 0;
                keyState = 0;
                resetPlayState();
                return;

            case 64:
                setTeamFormation(teamState[0], 10, players[0][0][17] < 17 || players[0][0][17] > 20);
                setTeamFormation(teamState[1], 10, players[1][0][17] < 17 || players[1][0][17] > 20);
                resetSetPieceFormation();
                return;

            case 128:
                ballState[0] = players[activeTeam][0][0];
                ballState[1] = players[activeTeam][0][1];
                ballState[2] = 0;
                ballState[6] = 0;
                ballState[7] = 0;
                ballState[8] = 0;
                takeBall(players[activeTeam][0], activeTeam);
                activePlayers[activeTeam] = players[activeTeam][0];
                setPlayerAction(players[activeTeam][0], teamState[activeTeam], 3145728, teamState[activeTeam][4] == 0 ? 10354688 : 131072, 15);
                resetSetPieceFormation();
                stateCounter = 40;
                return;

            case 256:
                stateCounter = 0;
                teamState[activeTeam][8] = teamState[activeTeam][6];
                MusicPlayer.playPrimary(3, false);
                break;

            default:
                break;
        }
    }

    private static void updateMatch() {
        hasBall = ballState[10] == 0;
        recordTrail();
        if ((keyState & 0x20) != 0) {
            suspended = true;
        }
        matchStep: {
            switch (playPhase) {
                case 1:
                    if (--stateCounter < 0) {
                        setPlayPhase(32);
                    }
                    break matchStep;

                case 4:
                    if (--stateCounter < 0) {
                        setState(9);
                    }
                    break matchStep;

                case 8:
                    viewState = players[activeTeam ^ 1][selectedPlayer];
                    stateCounter--;
                    if (stateCounter < 0) {
                        setState(10);
                    }
                    updateAllPlayers(true);
                    updateBallPhysics(true);
                    break matchStep;

                case 16:
                    stateCounter--;
                    if (stateCounter < 0) {
                        if (teamState[0][5] < MenuSystem.matchOptions[2] && teamState[1][5] < MenuSystem.matchOptions[2]) {
                            setPlayPhase(128);
                        } else {
                            setPlayPhase(4);
                        }
                    }
                    updateBallPhysics(true);
                    break matchStep;

                case 32:
                    updateDefenders();
                    if (activePlayers[0] != passTarget && activePlayers[1] != passTarget) {
                        break;
                    }
                    passTarget = null;
                    break;

                case 64:
                case 128:
                    break;

                case 256:
                    keyState = 0;
                    viewState = ballState;
                    stateCounter++;
                    updatePlayerActionFn(activePlayers[0], 0);
                    updatePlayerActionFn(activePlayers[1], 1);
                    updatePassing();
                    if (++letterboxHeight > 18) {
                        letterboxHeight = 18;
                    }
                    updateAllPlayers(false);
                    updateBallPhysics(false);
                    if (stateCounter >= 126) {
                        setPlayPhase(32);
                    }
                    break matchStep;

                default:
                    break matchStep;
            }
            if (playPhase == 128 && players[activeTeam][0][17] == 2) {
                setPlayerAction(players[activeTeam][0], teamState[activeTeam], 0, 0, 15);
                hasBall = takeBall(players[activeTeam][0], activeTeam);
            }
            if (messageTimer > 0) {
                messageTimer--;
            }
            viewState = ballState;
            if (dribbleTimer > 0) {
                dribbleTimer--;
            }
            if (ballTimer-- <= 0) {
                ballTimer = 1000;
                targetId = -1;
            }
            updatePassing();
            defenderGap = 1000;
            aimAngle = 0;
            markedPlayer = -1;
            updatePlayerActionFn(activePlayers[0], 0);
            updatePlayerActionFn(activePlayers[1], 1);
            if ((playPhase & 0xc0) == 0) {
                if (activeTeam == 1 || hasBall) {
                    if ((keyState & 0x10) != 0) {
                        dribbleMeter += 20;
                        if (dribbleMeter > 100) {
                            dribbleMeter = 100;
                        }
                    } else if (dribbleMeter > 5) {
                        if (dribbleMeter > 50) {
                            shootFlag = true;
                        } else {
                            interceptFlag = true;
                        }
                        dribbleMeter = 5;
                    }
                }
                if (switchFlag || interceptFlag) {
                    setPieceCounter--;
                    if (activeTeam == 1 || hasBall && activePlayers[0][17] != 5 && activePlayers[0][17] != 22) {
                        chooseMarkedDefender();
                        switchFlag = false;
                        interceptFlag = false;
                        setTargetPlayer(0, setPieceIndex, 10);
                        if (++setPieceIndex > 3) {
                            setPieceIndex = 1;
                        }
                    }
                }
            }
            updateAiTargets(markedPlayer, aimAngle, defenderGap);
            updateAllPlayers(true);
            updateBallPhysics(true);
        }
        if (activeState == passTarget) {
            passTarget = null;
        }
        if (activeState == pendingPlayer) {
            pendingPlayer = null;
        }
    }

    private static void updatePassing() {
        int side = ballState[18] ^ 1;
        if (players[side ^ 1][0][17] != 2) {
            setPlayerAction(players[side ^ 1][0], teamState[side], 0, 0, 2);
        }
        int[] carrier = players[side][0];
        if (carrier[17] == 21) {
            if (carrier[20] != 0) {
                setPlayPhase(64);
                return;
            }
            setPlayerAction(carrier, teamState[side], 0, 0, 2);
        }
        if (carrier[27] != 0) {
            return;
        }
        int other = side ^ 1;
        if (activePlayers[other][20] == 1) {
            int dx = carrier[0] - activePlayers[other][0] >> 8;
            int dy = carrier[1] - activePlayers[other][1] >> 8;
            int dist = dx * dx + dy * dy >> 16;
            if (dist < 100) {
                carrier[25] = 0;
                activePlayers[other][20] = 0;
                ballState[10] = 0;
                setPlayerAction(activePlayers[other], teamState[other], 0, 0, 2);
                hasBall = takeBall(carrier, side);
                return;
            }
            if (dx * dx >> 16 < 225 && dy * dy >> 16 < 225 && (carrier[17] < 17 || carrier[17] > 20)) {
                setPlayerAction(carrier, teamState[side], activePlayers[other][0], carrier[1], 3);
            }
        }
        if (carrier[21] != 0) {
            return;
        }
        updateAiPursuit(carrier, side);
        if (ballState[7] * carrier[29] <= 0) {
            if (!hasBall) {
                return;
            }
            int tx = ballState[0] + ballState[6] * 30 >> 16;
            int ty = ballState[1] + ballState[7] * 30 >> 16;
            int[] hit = {
                0, 0
            };
            polygonPoints[0][0] = ballState[0] >> 16;
            polygonPoints[0][1] = ballState[1] >> 16;
            polygonPoints[1][0] = tx;
            polygonPoints[1][1] = ty;
            polygonPoints[2][0] = carrier[0] >> 16;
            polygonPoints[2][1] = carrier[1] >> 16;
            polygonPoints[3][0] = (carrier[0] >> 16) + 10;
            polygonPoints[3][1] = carrier[1] >> 16;
            if (Util.intersect(polygonPoints, hit)) {
                int dxHit = hit[0] - 48;
                int dxCarrier = hit[0] - (carrier[0] >> 16);
                int dyBall = ballState[1] - carrier[1];
                int slope;
                if (ballState[7] != 0) {
                    slope = dyBall / ballState[7];
                } else {
                    slope = 6;
                }
                if (slope < 0) {
                    slope = -slope;
                }
                if (dxHit < 15 && dxHit > -15) {
                    if (dxCarrier <= -3 && dxCarrier > -20 && slope < 5) {
                        setPlayerAction(carrier, teamState[side], hit[0] << 16, carrier[1], 17);
                        carrier[8] = 393216;
                        carrier[2] = 0;
                        return;
                    }
                    if (dxCarrier > 3 && dxCarrier < 20 && slope < 5) {
                        setPlayerAction(carrier, teamState[side], hit[0] << 16, carrier[1], 18);
                        carrier[8] = 393216;
                        carrier[2] = 0;
                        return;
                    }
                    int dxTarget;
                    if ((dxTarget = carrier[0] - (hit[0] << 16) >> 8) * dxTarget > 65536) {
                        setPlayerAction(carrier, teamState[side], hit[0] << 16, carrier[1], 25);
                    } else {
                        setPlayerAction(carrier, teamState[side], 0, 0, 23);
                    }
                }
            }
        }
    }

    private static void updateAiPursuit(int[] player, int side) {
        int predX;
        int predX2 = predX = ballState[0] + (ballState[6] << 1);
        int predY;
        int predY2 = predY = ballState[1] + (ballState[7] << 1);
        int dx = predX2 - player[0];
        int dy = predY2 - player[1];
        int dxPx = dx >> 8;
        int dyPx = dy >> 8;
        if (hasBall || !(player[17] == 2 || dxPx * dxPx + dyPx * dyPx >> 16 < 120 && player[17] == 3)) {
            return;
        }
        if (predY < 0) {
            predY = -predY;
        }
        if (teamState[side][4] == 0) {
            predY = 10485760 - predY;
        }
        int gx = 24576 * (predX >> 16) + 1966080;
        int gyRaw;
        int gy = (gyRaw = 12320 * (predY >> 16)) + 262144;
        if (teamState[side][4] == 0) {
            gy = 10485760 - gy;
        }
        int rx = gx - player[0] >> 8;
        int ry = gy - player[1] >> 8;
        if (dxPx * dxPx + dyPx * dyPx >> 16 < 0 && (rx > 50 || rx < -50)) {
            setPlayerAction(player, teamState[side], ballState[0], gy, 3);
            return;
        }
        if (rx * rx + ry * ry >> 8 > 150 || rx * rx + ry * ry >> 8 < -150) {
            setPlayerAction(player, teamState[side], gx, gy, 3);
        }
    }

    private static void updateAiTargets(int passer, int aim, int threshold) {
        int frontIndex = -1;
        int backIndex = -1;
        int nearestIndex = -1;
        int frontDist = 40000;
        int backDist = 40000;
        int nearestOpponent = 40000;
        int nearestOwn = 40000;
        int ballX = ballState[0];
        int ballY = ballState[1];
        int bestFar = 0;
        int bestNear = 0;
        if (passer >= 0) {
            activePlayers[activeTeam][32] = -1;
            activePlayers[activeTeam][31] = -1;
        }
        int slot;
        for (slot = 3; slot >= 1; slot--) {
            for (int side = 0; side <= 1; side++) {
                int[] pl;
                int px = (pl = players[side][slot])[0];
                int py = pl[1];
                int oldCell;
                if ((oldCell = cellIndex[side][slot]) >= 0) {
                    occupancyGrid[side][oldCell]--;
                }
                int newCell;
                if (px >= 0 && py >= 0) {
                    if ((newCell = (py >> 19 << 4) + (px >> 19)) >= 384) {
                        newCell = 383;
                    }
                    occupancyGrid[side][newCell]++;
                } else {
                    newCell = -1;
                }
                cellIndex[side][slot] = newCell;
                int rdx = px - ballX >> 16;
                int rdy = py - ballY >> 16;
                int distSq = rdx * rdx + rdy * rdy;
                if (side == activeTeam) {
                    if (passer >= 0) {
                        if (activePlayers[side][10] != slot) {
                            int depth;
                            if (pl[23] == 0) {
                                depth = pl[1] >> 16;
                            } else {
                                depth = 160 - (pl[1] >> 16);
                            }
                            if (depth < 35) {
                                int lane;
                                if ((lane = (pl[0] >> 16) - 48) < 0) {
                                    lane = -lane;
                                }
                                if (lane < 35) {
                                    if (distSq > 1000) {
                                        activePlayers[side][33] = slot;
                                    } else {
                                        activePlayers[side][32] = slot;
                                    }
                                }
                            }
                            int angle;
                            int diff;
                            if ((diff = (angle = Util.atan(rdx, rdy)) - aim) < 0) {
                                diff = -diff;
                            }
                            if (diff > 128) {
                                diff = 256 - diff;
                            }
                            if (diff <= 64) {
                                int sector = angle + 4 >> 3 & 0x1f;
                                int score = 128 - diff;
                                if (side == 0) {
                                    if (cellOccupancy[sector] == 0 && cellOccupancy[sector + 1 & 0x1f] == 0 && cellOccupancy[sector - 1 & 0x1f] == 0) {
                                        score += 20;
                                    }
                                    if (distSq < 14400) {
                                        if (score > bestNear && slot != 0) {
                                            bestNear = score;
                                            activePlayers[side][32] = slot;
                                        }
                                    } else if (score > bestFar && pl[0] > 0 && pl[1] > 0) {
                                        bestFar = score;
                                        activePlayers[side][31] = slot;
                                    }
                                } else {
                                    int gxCell = (pl[0] >> 16) - 4 >> 3;
                                    int gyCell = (pl[1] >> 16) - 4 >> 3;
                                    if (gxCell >= 0 && gyCell >= 0) {
                                        int cell = (gyCell << 4) + gxCell;
                                        int other = side ^ 1;
                                        int openness;
                                        if ((openness = 4 - (occupancyGrid[other][cell] + occupancyGrid[other][cell + 1] + occupancyGrid[other][cell + 16]
                                                + occupancyGrid[other][cell + 17]) << 6) > threshold && cellOccupancy[sector] == 0
                                                && cellOccupancy[sector + 1 & 0x1f] == 0 && cellOccupancy[sector - 1 & 0x1f] == 0) {
                                            if (distSq < 2500) {
                                                if (score > bestNear) {
                                                    bestNear = score;
                                                    activePlayers[side][32] = slot;
                                                }
                                            } else if (score > bestFar) {
                                                bestFar = score;
                                                activePlayers[side][31] = slot;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (slot != 0 && pl[27] == 0 && distSq < nearestOwn) {
                        nearestOwn = distSq;
                        nearestIndex = slot;
                    }
                } else {
                    if (distSq < nearestOpponent) {
                        nearestOpponent = distSq;
                    }
                    if (slot != 0 && pl[27] == 0) {
                        if (rdy * pl[29] < 0) {
                            if (distSq < frontDist) {
                                frontDist = distSq;
                                frontIndex = slot;
                            }
                        } else if (distSq < backDist) {
                            backDist = distSq;
                            backIndex = slot;
                        }
                    }
                    int held;
                    if ((held = slotOwner[slot]) >= 0) {
                        slotOwner[slot] = -1;
                        pressureSum -= dribbleCosts[held];
                        slotOccupancy[held]--;
                    }
                    int occupied;
                    if ((occupied = slotPosition[slot]) >= 0) {
                        slotPosition[slot] = -1;
                        cellOccupancy[occupied]--;
                    }
                    if (distSq < 900) {
                        int sector = Util.atan(rdx, rdy) + 4 >> 3 & 0x1f;
                        cellOccupancy[sector]++;
                        slotPosition[slot] = sector;
                        if (distSq < 144) {
                            int slotDir = rdx + 2 >> 2 & 7;
                            pressureSum += dribbleCosts[slotDir];
                            slotOccupancy[slotDir]++;
                            slotOwner[slot] = slotDir;
                        }
                    }
                }
            }
        }
        if (playPhase == 32) {
            int action;
            if (hasBall) {
                action = -1;
                if (slot == 1) {
                    action = 10;
                    if (frontDist < backDist) {
                        slot = frontIndex;
                    } else {
                        slot = backIndex;
                    }
                    if (ballState[11] == 0) {
                        setTargetPlayer(activeTeam, nearestIndex, 10);
                    }
                }
            } else {
                if (activePlayers[activeTeam][23] == 0) {
                    action = activePlayers[activeTeam][1] >> 16;
                } else {
                    action = 160 - (activePlayers[activeTeam][1] >> 16);
                }
                slot = -1;
                if (action < 40) {
                    slot = frontIndex;
                    action = 8;
                }
                if (slot == -1) {
                    if (backDist < frontDist >> 2) {
                        action = 11;
                        slot = backIndex;
                    } else {
                        action = 8;
                        slot = frontIndex;
                    }
                }
            }
            if (activeTeam == 0 && action >= 0) {
                setTargetPlayer(activeTeam ^ 1, slot, action);
            }
        }
        activePlayers[activeTeam][24] = nearestOpponent;
    }

    private static void setTargetPlayer(int side, int index, int action) {
        if (index != -1) {
            if (activePlayers[side][10] != index) {
                if (activePlayers[side][27] == 0) {
                    setPlayerAction(activePlayers[side], teamState[side], 0, 0, 2);
                }
                activePlayers[side] = players[side][index];
            }
            int state;
            if ((state = activePlayers[side][17]) != 8 && state != 12 && state != 10 && state != 11 && state != 16 && state != 27 && state != 5) {
                setPlayerAction(activePlayers[side], teamState[side], 0, 0, action);
            }
        }
    }

    private static void updatePlayerMovement(int[] player, boolean z) {
        if ((keyState & 0xf) != 0) {
            if (dribbleTimer > 0) {
                dribbleTimer--;
            }
            if (dribbleTimer <= 0 || lastDirection != (keyState & 0xf)) {
                int dir = keyDirections[keyState & 0xf];
                int curDir = player[30] >> 2;
                if ((activeMask & player[14]) != 0) {
                    int delta = dir - curDir;
                    if (dir == 0 && curDir == 6) {
                        delta = 2;
                    }
                    if (dir == 6 && curDir == 0) {
                        delta = -2;
                    }
                    if (dir == 1 && curDir == 7) {
                        delta = 2;
                    }
                    if (dir == 7 && curDir == 1) {
                        delta = -2;
                    }
                    int absDelta = delta;
                    if (delta < 0) {
                        absDelta = -absDelta;
                    }
                    // Sharp turns go one step at a time
                    if (absDelta == 2) {
                        int next;
                        if (delta > 0) {
                            next = curDir + 1;
                        } else {
                            next = curDir - 1;
                        }
                        dir = next & 7;
                        dribbleTimer = 3;
                        lastDirection = keyState & 0xf;
                    }
                }
                player[13] = 10000;
                if ((activeMask & player[14]) == 0 || dir != curDir || player[22] == 254) {
                    int angle = dir << 5;
                    player[30] = angle >> 3;
                    int speed;
                    if (player[22] == 254 && player[50] > 2) {
                        speed = (player[41] & 0x1ff) >> 1;
                    } else if (player[56] != 0) {
                        speed = player[54] & 0x1ff;
                    } else {
                        speed = player[41] & 0x1ff;
                    }
                    player[6] = sinTable[angle] * speed >> 7;
                    player[7] = sinTable[angle + 64 & 0xff] * speed >> 7;
                    player[22] = 8;
                    if (z) {
                        int kick;
                        if ((activeMask & player[14]) == 0) {
                            kick = 3;
                        } else {
                            kick = 5;
                        }
                        ballState[13] = sinTable[angle] * kick;
                        ballState[14] = sinTable[angle + 64 & 0xff] * kick;
                    }
                    activeMask |= player[14];
                }
            }
        }
    }

    private static void updatePlayerActionFn(int[] pl, int side) {
        int type = pl[17];
        int speed = pl[41] & 0x1ff;
        int action = -1;
        int gx = (ballState[0] >> 16) * 192 / 96 >> 3;
        int gy = (ballState[1] >> 16 << 8) / 160 >> 3;
        if (gx < 0) {
            gx = 0;
        }
        if (gx > 23) {
            gx = 23;
        }
        if (gy < 0) {
            gy = 0;
        }
        if (gy > 31) {
            gy = 31;
        }
        switch (type) {
            case 5:
                if (pl[20] == 1) {
                    action = 6;
                    pl[26] = 0;
                    break;
                }
                if (!hasBall) {
                    action = 2;
                    pl[26] = 0;
                    break;
                }
                if (--pl[26] < 0) {
                    ballState[11] = 0;
                    action = 10;
                    pl[26] = 0;
                    break;
                }
                if (side == 0) {
                    activeState = pl;
                    if ((keyState & 0x10) != 0) {
                        sprintFlag = true;
                        powerMeter += 20;
                        if (powerMeter > 100) {
                            powerMeter = 100;
                        }
                    } else if (powerMeter > 5) {
                        if (powerMeter > 50) {
                            yellowCardFlag = true;
                        } else {
                            passRequest = true;
                        }
                    }
                    if (ballState[20] == 0) {
                        resetPlayState();
                    }
                }
                break;

            case 6: {
                ballState[10] = 1;
                viewState = pl;
                defenderGap = 0;
                playActive = true;
                if (pl[48] == 15 && --pl[50] > 0) {
                    pl[22] = 254;
                    speed >>= 1;
                } else if ((activeMask & pl[14]) != 0) {
                    pl[22] = 8;
                } else {
                    pl[22] = 32;
                }
                if (side == 0) {
                    activeState = pl;
                    pl[35]++;
                    markedPlayer = pl[10];
                    if ((keyState & 0x10) != 0 && aiEnabled) {
                        sprintFlag = true;
                        powerMeter += 20;
                        if (powerMeter > 100) {
                            powerMeter = 100;
                        }
                    } else if (powerMeter > 5) {
                        if (powerMeter > 50) {
                            tackleFlag = true;
                        } else {
                            dribbleFlag = true;
                        }
                    }
                    if (!passFlag && !sprintFlag) {
                        passTarget = null;
                    }
                    if ((keyState & 0xc0) != 0 && !setPieceActive) {
                        setPieceActive = true;
                    }
                    if (setPieceActive) {
                        int trick = -1;
                        if (teamState[0][7] >= staminaLimit) {
                            trick = 6;
                            teamState[0][14]++;
                            setPlayPhase(256);
                        } else {
                            aiPattern++;
                            aiPattern &= 3;
                            switch (aiPattern) {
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
                            setPlayerAction(activePlayers[0], teamState[0], 0, 0, 22);
                            teamState[0][13]++;
                            setPieceActive = false;
                            MusicPlayer.playPrimary(2, false);
                        }
                        keyState &= ~0xf;
                        tackleFlag = false;
                        resetPlayState();
                    }
                    updatePlayerMovement(pl, true);
                    if (!sprintFlag && !passFlag && pl[32] > 0) {
                        passTarget = players[0][pl[32]];
                    }
                    if (!setPieceActive) {
                        if (dribbleFlag && aiEnabled) {
                            if (passTarget != null) {
                                activePlayers[side] = passTarget;
                                switchActivePlayer(pl, side, pl[42], passTarget[10]);
                                action = 2;
                            } else if (pl[35] > 1) {
                                int pick;
                                while ((pick = Util.nextRandom() & 3) == pl[10] || pick == 0) {
                                }
                                switchActivePlayer(pl, side, pl[42], pick);
                                activePlayers[side] = players[side][pick];
                                action = 2;
                            }
                            keyState &= ~0x10;
                            powerMeter = 5;
                            sprintFlag = false;
                            dribbleFlag = false;
                        } else if (playActive && tackleFlag) {
                            pl[48] = 10;
                            pl[49] = 0;
                            setPlayerAction(pl, teamState[side], 0, 0, 22);
                            passFlag = false;
                            tackleFlag = false;
                            switchFlag = true;
                        }
                    }
                } else {
                    if (pl[26] > 0) {
                        pl[26]--;
                    }
                    int blocked = borderX[gx] | borderY[gy];
                    int pressure = pressureSum;
                    if (blocked != 0) {
                        pressure += 100;
                    }
                    int nearest;
                    if ((nearest = pl[24]) < 100 && (pressure += 100 - nearest) > 256) {
                        pressure = 256;
                    }
                    defenderGap = 256 - pressure * pl[42] / 100;
                    int depth;
                    if (pl[23] == 0) {
                        depth = pl[1] >> 16;
                    } else {
                        depth = 160 - (pl[1] >> 16);
                    }
                    int lateral = (pl[0] >> 16) - 48;
                    int preferred;
                    if (pl[23] == 0) {
                        if (lateral > -13 && lateral < 13) {
                            preferred = 4;
                        } else if (lateral < 0) {
                            preferred = 3;
                        } else {
                            preferred = 5;
                        }
                    } else if (lateral > -13 && lateral < 13) {
                        preferred = 0;
                    } else if (lateral < 0) {
                        preferred = 1;
                    } else {
                        preferred = 7;
                    }
                    int absLateral;
                    if ((absLateral = (pl[0] >> 16) - 48) < 0) {
                        absLateral = -absLateral;
                    }
                    pl[35]++;
                    if (pl[35] > 10) {
                        markedPlayer = pl[10];
                        if (depth < 12 || pl[35] > 15) {
                            int pick;
                            while ((pick = Util.nextRandom() & 3) == pl[10] || pick == 0) {
                            }
                            pl[32] = pick;
                        }
                        if (absLateral < 80 && depth < 40 - pl[47] && playActive) {
                            if (teamState[1][7] >= staminaLimit) {
                                activePlayers[1][48] = 6;
                                activePlayers[1][49] = 0;
                                teamState[1][14]++;
                                setPlayPhase(256);
                                setPlayerAction(activePlayers[1], teamState[1], 0, 0, 22);
                                teamState[1][13]++;
                                MusicPlayer.playPrimary(2, false);
                            } else {
                                pl[48] = 10;
                                pl[49] = 0;
                                setPlayerAction(pl, teamState[side], 0, 0, 22);
                            }
                        } else if (pl[32] != -1) {
                            if ((Util.nextRandom() & 0xff) < 128) {
                                int trick;
                                if ((trick = Util.nextRandom() & 3) >= 0 && activePlayers != null && activePlayers[1] != null) {
                                    activePlayers[1][48] = trick;
                                    activePlayers[1][49] = 0;
                                    setPlayerAction(activePlayers[1], teamState[1], 0, 0, 22);
                                    teamState[1][13]++;
                                    MusicPlayer.playPrimary(2, false);
                                }
                            } else {
                                switchActivePlayer(pl, side, pl[42], pl[32]);
                                activePlayers[side] = players[side][pl[32]];
                                action = 2;
                            }
                        } else {
                            int cur = pl[30] >> 2;
                            int fallback;
                            if (pl[23] == 0) {
                                fallback = 4;
                            } else {
                                fallback = 0;
                            }
                            if (slotOccupancy[cur] != 0 || (blocked & 1 << cur) != 0) {
                                int chosen;
                                if (slotOccupancy[preferred] == 0 && (blocked & 1 << preferred) == 0) {
                                    chosen = preferred;
                                } else if (slotOccupancy[fallback] == 0 && (blocked & 1 << fallback) == 0) {
                                    chosen = fallback;
                                } else {
                                    int next = cur + 1 & 7;
                                    if (slotOccupancy[next] == 0 && (blocked & 1 << next) == 0) {
                                        chosen = next;
                                    } else {
                                        int prev = cur - 1 & 7;
                                        if (slotOccupancy[prev] == 0 && (blocked & 1 << prev) == 0) {
                                            chosen = prev;
                                        } else {
                                            int next2 = cur + 2 & 7;
                                            if (slotOccupancy[next2] == 0 && (blocked & 1 << next2) == 0) {
                                                chosen = next2;
                                            } else {
                                                int prev2 = cur - 2 & 7;
                                                if (slotOccupancy[prev2] == 0 && (blocked & 1 << prev2) == 0) {
                                                    chosen = prev2;
                                                } else {
                                                    chosen = cur + 4 & 7;
                                                }
                                            }
                                        }
                                    }
                                }
                                pl[26] = 8;
                                pl[30] = chosen << 2;
                                int angle = chosen << 5;
                                pl[6] = sinTable[angle & 0xff] * speed >> 7;
                                pl[7] = sinTable[angle + 64 & 0xff] * speed >> 7;
                                ballState[13] = sinTable[angle] * 5;
                                ballState[14] = sinTable[angle + 64 & 0xff] * 5;
                            }
                        }
                    }
                }
                aimAngle = pl[30] << 3;
                break;
            }

            case 8: {
                int[] other = activePlayers[side ^ 1];
                int dx = pl[0] - other[0] >> 8;
                int dy = pl[1] - other[1] >> 8;
                int distSq = dx * dx + dy * dy;
                if (side == 0) {
                    activeState = pl;
                    updatePlayerMovement(pl, false);
                    if (shootFlag) {
                        action = 16;
                        shootFlag = false;
                        switchFlag = true;
                        MusicPlayer.playPrimary(4, false);
                        break;
                    }
                    if (distSq < 1179648 && activePlayers[side ^ 1][20] == 1 && other[20] == 1) {
                        hasBall = takeBall(pl, side);
                        if (!hasBall) {
                            other[20] = 0;
                            setPlayerAction(other, teamState[side ^ 1], 0, 0, 12);
                            pl[48] = 15;
                            pl[50] = 7;
                        }
                    }
                    break;
                }
                if (other[20] == 0) {
                    action = 10;
                    break;
                }
                pl[61] += 4;
                if (pl[61] > 256) {
                    pl[61] = 256;
                }
                int tx = 3145728 - other[0];
                int ty;
                if (pl[29] > 0) {
                    ty = -other[1];
                } else {
                    ty = 10485760 - other[1];
                }
                int reach = 3840 - pl[61] * 15;
                int angle = Util.atan(tx >> 8, ty >> 8);
                int nx = other[0] + (sinTable[angle] * reach >> 8);
                int ny = other[1] + (sinTable[angle + 64 & 0xff] * reach >> 8);
                int ddx = nx - pl[0] >> 8;
                int ddy = ny - pl[1] >> 8;
                int ddist;
                if ((ddist = ddx * ddx + ddy * ddy) < 327680) {
                    pl[0] = nx;
                    pl[1] = ny;
                    pl[6] = 0;
                    pl[7] = 0;
                    pl[8] = 0;
                    pl[30] = (angle + 16 + 128 & 0xe0) >> 3;
                    pl[22] = 32;
                } else {
                    setTarget(pl, nx, ny);
                    pl[22] = 8;
                }
                if (distSq < 1179648) {
                    if (distSq > 589824 && (Util.nextRandom() & 0xff) < pl[45]) {
                        action = 16;
                        MusicPlayer.playPrimary(4, false);
                        break;
                    }
                    if (other[17] != 22) {
                        hasBall = takeBall(pl, side);
                        if (!hasBall) {
                            other[20] = 0;
                            setPlayerAction(other, teamState[side ^ 1], 0, 0, 12);
                            pl[48] = 15;
                            pl[50] = 7;
                            switchFlag = true;
                        }
                    }
                }
                break;
            }

            case 9:
                pl[32] = pendingIndex;
                switchActivePlayer(pl, side, pl[42], pendingIndex);
                activePlayers[side] = players[side][pendingIndex];
                setPlayPhase(32);
                break;

            case 10: {
                int dx = pl[0] - ballState[0] >> 8;
                int dy = pl[1] - ballState[1] >> 8;
                int distSq = dx * dx + dy * dy;
                int ahead = dy >> 8;
                if (!hasBall) {
                    if (pl[29] > 0) {
                        ahead = -ahead;
                    }
                    if (side == activeTeam) {
                        action = 2;
                        break;
                    }
                    if (ahead > 0) {
                        action = 8;
                        break;
                    }
                    action = 11;
                    break;
                }
                if (pl[26]-- <= 0 || distSq > pl[25]) {
                    setTarget(pl, ballState[0] + (ballState[6] << 2), ballState[1] + (ballState[7] << 2));
                    pl[26] = 8;
                }
                pl[25] = distSq >> 16;
                break;
            }

            case 11: {
                int[] other = activePlayers[side ^ 1];
                int dx = pl[0] + ballState[13] - other[0] >> 8;
                int dy = pl[1] + ballState[14] - other[1] >> 8;
                int distSq = dx * dx + dy * dy;
                int ahead = dy >> 8;
                if (hasBall) {
                    action = 10;
                    break;
                }
                if (pl[29] > 0) {
                    ahead = -ahead;
                }
                if (side == activeTeam) {
                    action = 2;
                } else if (ahead > 0) {
                    action = 8;
                } else {
                    if (pl[26]-- <= 0 || distSq > pl[25]) {
                        setTarget(pl, pl[0] + ((pl[0] - other[0]) * 3 >> 2), pl[1] + ((pl[1] - other[1]) * 3 >> 2));
                        pl[26] = 64;
                    }
                    if (distSq < 1179648) {
                        int scoreDiff;
                        if ((scoreDiff = teamState[side ^ 1][5] - teamState[side][5]) < 0) {
                            scoreDiff = 0;
                        }
                        int chance = (scoreDiff << 5) + 32;
                        if (other[17] != 22) {
                            hasBall = takeBall(pl, side);
                            if (!hasBall) {
                                other[20] = 0;
                                setPlayerAction(other, teamState[side ^ 1], 0, 0, 12);
                                pl[48] = 15;
                                pl[50] = 7;
                                switchFlag = true;
                            }
                        } else if ((Util.nextRandom() & 0xff) < chance) {
                            action = 16;
                            MusicPlayer.playPrimary(4, false);
                        }
                    }
                }
                pl[25] = distSq >> 16;
                break;
            }

            case 15: {
                ballState[0] = pl[0];
                ballState[1] = pl[1] + 131072 * pl[29];
                ballState[2] = 917504;
                pl[30] = (pl[23] ^ 1) * 16;
                if (side == 0) {
                    activeState = pl;
                }
                int[] found;
                if ((found = selectBallCarrier(pendingPlayer, side)) != null) {
                    pendingIndex = found[10];
                    pendingPlayer = null;
                    action = 9;
                }
            }
            case 14:
                break;

            case 27:
                pl[30] = (Util.atan(pl[0] - ballState[0] >> 8, pl[1] - ballState[1] >> 8) + 16 & 0xe0) >> 3;
                break;

            default:
                break;
        }
        if (action != -1) {
            setPlayerAction(pl, teamState[side], 0, 0, action);
        }
        if (side == 0 && pl[27] <= 0 && activeTeam == 1 && playPhase == 32 && pl[17] != 8) {
            setPlayerAction(pl, teamState[side], 0, 0, 8);
        }
    }

    private static void computeTargetBias(int[] player, int side, int[] out1, int[] out2) {
        int low = 0;
        int high = 128;
        int x;
        if ((x = player[0]) < 655360) {
            low = (655360 - x >> 10) / 10;
        } else if (x > 5636096) {
            high = 128 - (655360 - (6225920 - x) >> 10) / 10;
        }
        if (side != 0) {
            low += 128;
            high += 128;
        }
        out2[0] = low;
        out1[0] = low;
        out1[1] = low;
        out1[8] = high;
        out1[9] = high;
    }

    private static void updateDefenders() {
        int team = activeTeam;
        int opp = activeTeam ^ 1;
        for (int slot = 1; slot <= 3; slot++) {
            int[] defender;
            (defender = players[opp][slot])[53] = slot;
            if (defender[27] == 0) {
                int[] ref = players[team][defender[53]];
                if (!isWithinRange(defender, players[opp][0], ref)) {
                    int dx = players[opp][0][0] - ref[0] >> 8;
                    int dy = players[opp][0][1] - ref[1] >> 8;
                    int reach = Util.sqrt(dx * dx + dy * dy >> 16) >> 1;
                    int angle = Util.atan(dx >> 8, dy >> 8);
                    if (defender[17] == 2 && defender != activePlayers[opp]) {
                        int tx = ref[0] + sinTable[angle] * reach;
                        int ty = ref[1] + sinTable[angle + 64 & 0xff] * reach;
                        if (tx < 327680) {
                            tx = 327680;
                        }
                        if (ty < 327680) {
                            ty = 327680;
                        }
                        if (tx > 5963776) {
                            tx = 5963776;
                        }
                        if (ty > 10158080) {
                            ty = 10158080;
                        }
                        int ex = defender[0] - tx >> 16;
                        int ey = defender[1] - ty >> 16;
                        if (ex * ex + ey * ey > 9) {
                            setPlayerAction(defender, teamState[opp], tx, ty, 3);
                        }
                    }
                }
            }
        }
        int[] angles = new int[4];
        int[] order = {
            0, 1, 2, 3, 4
        };
        int[] flankPoints = new int[16];
        int[] edges = new int[10];
        int[] gaps = new int[4];
        int[] carrier = activePlayers[team];
        if (team == 0 && carrier[1] > 9175040 || team == 1 && carrier[1] < 1310720) {
            int offsetY = 1638400;
            int targetX = (Util.nextRandom() & 0x3f) + 16 << 16;
            if (team == 0) {
                offsetY = -offsetY;
            }
            int jitter = offsetY + ((Util.nextRandom() & 0xf) - 8 << 16);
            for (int slot = 1; slot <= 3; slot++) {
                int[] mate;
                if ((mate = players[team][slot]) != activePlayers[team] && mate[17] == 2
                        && (team == 0 && mate[1] > 9175040 || team == 1 && mate[1] < 1310720)) {
                    setPlayerAction(mate, teamState[team], targetX, mate[1] + jitter, 3);
                }
            }
        } else {
            computeTargetBias(carrier, team, edges, flankPoints);
            for (int slot = 1; slot <= 3; slot++) {
                int[] other;
                int dx = (other = players[opp][slot])[0] - carrier[0] >> 8;
                int dy;
                int dy2 = dy = other[1] - carrier[1] >> 8;
                if (team == 0 && dy2 > 0 || team == 1 && dy2 < 0) {
                    angles[slot] = Util.atan(dx >> 8, dy >> 8) + 64 & 0xff;
                } else {
                    angles[slot] = edges[8];
                }
                int back;
                int left = (back = Util.atan(-(dx >> 8), -(dy >> 8))) + 64 & 0xff;
                int right = back - 64 & 0xff;
                flankPoints[4 * slot + 0] = other[0] + sinTable[left] * 8;
                flankPoints[4 * slot + 1] = other[1] + sinTable[left + 64 & 0xff] * 8;
                flankPoints[4 * slot + 2 + 0] = other[0] + sinTable[right] * 8;
                flankPoints[4 * slot + 2 + 1] = other[1] + sinTable[right + 64 & 0xff] * 8;
                for (int k = 0; k < 2; k++) {
                    int ang;
                    if ((ang = Util.atan(flankPoints[slot * 4 + k * 2 + 0] - carrier[0] >> 8 >> 8,
                            flankPoints[slot * 4 + k * 2 + 1] - carrier[1] >> 8 >> 8) + 64 & 0xff) > 0) {
                        if (team == 0 && ang > 128 || team == 1 && ang < 128) {
                            edges[slot * 2 + k] = edges[8];
                        } else {
                            edges[slot * 2 + k] = ang;
                        }
                    } else {
                        edges[slot * 2 + k] = edges[0];
                    }
                }
            }
            int swapped;
            do {
                swapped = 0;
                for (int k = 0; k < 3; k++) {
                    if (angles[order[k]] > angles[order[k + 1]]) {
                        int tmp = order[k];
                        order[k] = order[k + 1];
                        order[k + 1] = tmp;
                        swapped = 1;
                    }
                }
            } while (swapped == 1);
            gaps[0] = edges[order[1] * 2 + 0] - edges[order[0] * 2 + 1];
            gaps[1] = edges[order[2] * 2 + 0] - edges[order[1] * 2 + 1];
            gaps[2] = edges[order[3] * 2 + 0] - edges[order[2] * 2 + 1];
            gaps[3] = edges[order[4] * 2 + 0] - edges[order[3] * 2 + 1];
            int[] rank = {
                0, 1, 2, 3
            };
            int swappedRank;
            do {
                swappedRank = 0;
                for (int k = 0; k < 3; k++) {
                    if (gaps[rank[k]] < gaps[rank[k + 1]]) {
                        int tmp = rank[k];
                        rank[k] = rank[k + 1];
                        rank[k + 1] = tmp;
                        swappedRank = 1;
                    }
                }
            } while (swappedRank == 1);
            if (gaps[rank[0]] > 10 && gaps[rank[0]] < 128) {
                int used = 0;
                for (int slot = 1; slot <= 3; slot++) {
                    int[] target;
                    if ((target = players[team][slot]) != activePlayers[team] && target[17] == 2) {
                        int angle = edges[order[rank[used]] * 2 + 1] + (gaps[rank[used]] >> 1);
                        if (gaps[rank[used]] >= 10 && activePlayers[team][1] < 9175040 && activePlayers[team][1] > 1310720) {
                            int dir = angle - 64 & 0xff;
                            int dist = edgeDistance(activePlayers[team], dir) * 3 >> 2;
                            int tx = activePlayers[team][0] + sinTable[dir] * dist;
                            int ty = activePlayers[team][1] + sinTable[dir + 64 & 0xff] * dist;
                            used++;
                            if (tx < 327680) {
                                tx = 327680;
                            }
                            if (ty < 327680) {
                                ty = 327680;
                            }
                            if (tx > 5963776) {
                                tx = 5963776;
                            }
                            if (ty > 10158080) {
                                ty = 10158080;
                            }
                            int ex = target[0] - tx >> 8;
                            int ey;
                            int dd;
                            if ((dd = (ey = target[1] - ty >> 8) * ey + ex * ex) >= 6553600) {
                                int clear = 1;
                                for (int m = 1; m <= 3; m++) {
                                    int[] mate;
                                    if ((mate = players[team][m]) != target) {
                                        int mx = mate[0] + mate[6] * mate[13];
                                        int my = mate[1] + mate[7] * mate[13];
                                        int mdx = mx - tx;
                                        int mdy = my - ty;
                                        int mdxPx = mdx >> 8;
                                        int mdyPx = mdy >> 8;
                                        int mdist;
                                        if ((mdist = mdxPx * mdxPx + mdyPx * mdyPx) < 26214400) {
                                            clear = 0;
                                            break;
                                        }
                                    }
                                }
                                if (clear == 1) {
                                    setPlayerAction(target, teamState[team], tx, ty, 3);
                                }
                                continue;
                            }
                            target[6] = 0;
                            target[7] = 0;
                            target[8] = 0;
                            target[22] = 32;
                        }
                    }
                }
            } else {
                for (int slot = 1; slot <= 3; slot++) {
                    int[] target;
                    if ((target = players[team][slot]) != activePlayers[team] && target[17] == 2) {
                        int tx = 5 + Util.nextRandom() % 86 << 16;
                        int ty = 5 + Util.nextRandom() % 150 << 16;
                        if (tx < 327680) {
                            tx = 327680;
                        }
                        if (ty < 327680) {
                            ty = 327680;
                        }
                        if (tx > 5963776) {
                            tx = 5963776;
                        }
                        if (ty > 10158080) {
                            ty = 10158080;
                        }
                        setPlayerAction(target, teamState[team], tx, ty, 3);
                    }
                }
            }
        }
        if (ballState[10] == 0 && ballState[20] == 0) {
            for (int side = 0; side <= 1; side++) {
                if (activePlayers[side][17] != 5 && activePlayers[side][17] != 10 && activePlayers[side][17] != 22 && activePlayers[side][20] == 0) {
                    if (side == 0) {
                        int slot = 1;
                        do {
                            if (side == 0 && players[side][slot] != activePlayers[side]) {
                                setPlayerAction(players[side][slot], teamState[side], ballState[0], ballState[1], 3);
                                break;
                            }
                        } while (slot++ < 3);
                        continue;
                    }
                    setPlayerAction(activePlayers[1], teamState[1], 0, 0, 10);
                }
            }
        }
    }

    private static int edgeDistance(int[] player, int angle) {
        if (angle == 0) {
            return 96 - (player[0] >> 16);
        } else if (angle == 64) {
            return 160 - (player[1] >> 16);
        } else if (angle == 128) {
            return player[0] >> 16;
        } else if (angle == 192) {
            return player[1] >> 16;
        } else {
            int dx;
            int dy;
            if (angle < 64) {
                dx = 6291456 - player[0];
                dy = 10485760 - player[1];
            } else if (angle < 128) {
                angle -= 64;
                dy = 6291456 - player[0];
                dx = player[1];
            } else if (angle < 192) {
                angle -= 128;
                dx = player[0];
                dy = player[1];
            } else {
                angle -= 192;
                dy = player[0];
                dx = 10485760 - player[1];
            }
            int tx = dx / sinTable[angle];
            int ty = dy / sinTable[angle + 64 & 0xff];
            if (tx > ty) {
                return ty;
            } else {
                return tx;
            }
        }
    }

    private static boolean isWithinRange(int[] player, int[] ref, int[] other) {
        int discriminant = -1;
        try {
            int ref1 = Util.atan(player[0] - ref[0] >> 8 >> 8, player[1] - ref[1] >> 8 >> 8);
            int sinA = sinTable[ref1];
            int cosA = sinTable[ref1 + 64 & 0xff];
            int ox = player[0] - other[0] >> 8;
            int oy = player[1] - other[1] >> 8;
            int dot;
            int half = (dot = (ox >> 4) * (sinA >> 4) + (oy >> 4) * (cosA >> 4)) >> 7;
            discriminant = half * half - 4 * (ox * ox + oy * oy - 1024 * 1024);
        } catch (Exception ex) {
        }
        if (discriminant < 0) {
            return false;
        }
        return true;
    }

    private static int[] selectBallCarrier(int[] player, int side) {
        int[] chosen = null;
        if (!freezeFlag) {
            if (side == 0) {
                if (player[10] == 0) {
                    pendingPlayer = players[0][1];
                }
                chooseRunDirection(0);
                if ((keyState & 0x10) != 0) {
                    chosen = pendingPlayer;
                }
                keyState = 0;
            } else {
                chooseRunDirection(1);
                if (--stateCounter < 0) {
                    chosen = pendingPlayer;
                }
            }
        }
        return chosen;
    }

    private static void chooseRunDirection(int side) {
        if (side == 1) {
            pendingPlayer = players[1][(Util.nextRandom() & 3) % 2 + 1];
            return;
        }
        if (pendingPlayer == null) {
            pendingPlayer = players[side][2];
        }
        if ((keyState & 0xf) != 0) {
            int idx;
            if ((idx = pendingPlayer[10] + 1) > 3) {
                idx = 1;
            }
            pendingPlayer = players[side][idx];
        }
        viewState = pendingPlayer;
    }

    private static void updateBallPhysics(boolean fullStep) {
        int ballFree = ballState[10] == 0 ? 1 : 0;
        int px;
        int py;
        if (hasBall) {
            px = ballState[0];
            py = ballState[1];
        } else {
            px = activePlayers[activeTeam][0];
            py = activePlayers[activeTeam][1];
        }
        int cx = px >> 16;
        int cy = py >> 16;
        if (hasBall && (playPhase & 0x120) != 0) {
            if (cx < 0) {
                cx = 0;
                ballState[0] = 0;
            } else if (cx >= 95) {
                cx = 95;
                ballState[0] = (95 << 16) - 1;
            }
            if (cy < 0) {
                cy = 0;
                ballState[1] = 0;
            } else if (cy >= 159) {
                cy = 159;
                ballState[1] = (159 << 16) - 1;
            }
        }
        if (ballFree != 0) {
            int shift = 2;
            if (fullStep) {
                shift = 0;
            }
            ballState[8] -= 36408 >> shift;
            ballState[0] += ballState[6] >> shift;
            ballState[1] += ballState[7] >> shift;
            ballState[2] += ballState[8] >> shift;
            if (ballState[2] <= 0) {
                ballState[2] = 0;
                ballState[8] = -(ballState[8] * 11 >> 4);
                ballState[6] = ballState[6] * (61 + (shift >> 1)) >> 6;
                ballState[7] = ballState[7] * (61 + (shift >> 1)) >> 6;
                ballState[20] = 0;
            }
        }
        int bx = (ballState[0] >> 16) - 48;
        int by;
        if ((by = ballState[1] >> 16) < 0 && cy >= 0 || by >= 159 && cy < 159) {
            if (bx > -12 && bx < 12 && ballState[2] < 2228224) {
                if ((playPhase & 0x120) != 0) {
                    setPieceSide(by < 0 ? 2 : 3);
                }
            } else {
                if (ballFree != 0) {
                    ballState[6] = ballState[6] * 3 >> 2;
                    ballState[7] = -(ballState[7] * 3 >> 2);
                }
                if (by < 0) {
                    ballState[1] = 0;
                } else {
                    ballState[1] = 10420224;
                }
            }
        }
        int bxCell;
        if ((bxCell = ballState[0] >> 16) < 0 && cx >= 0 || bxCell >= 95 && cx < 95) {
            if (ballFree != 0) {
                ballState[6] = -(ballState[6] * 3 >> 2);
                ballState[7] = ballState[7] * 3 >> 2;
            }
            if (bxCell < 0) {
                ballState[0] = 0;
            } else {
                ballState[0] = 6225920;
            }
        }
        if (ballState[1] > 5242880) {
            ballState[18] = 0;
        } else {
            ballState[18] = 1;
        }
        int dxMove = px - ballState[0] >> 15;
        int dyMove = py - ballState[1] >> 15;
        int angle;
        facingZone = ((angle = Util.atan(dxMove, dyMove)) + 16 & 0xe0) >> 5;
        if (facingZone > 3) {
            if (dxMove != 0) {
                ballState[19] = ballState[19] + (dxMove << 1) & 0xf;
                return;
            }
            ballState[19] = (ballState[19] + (dyMove << 1) & 0xf) + 16;
            return;
        }
        if (dxMove != 0) {
            ballState[19] = ballState[19] - (dxMove << 1) & 0xf;
            return;
        }
        ballState[19] = (ballState[19] - (dyMove << 1) & 0xf) + 16;
    }

    private static void setPieceSide(int type) {
        int lastTouchTeam = activeTeam;
        if (ballState[17] == 1) {
            lastTouchTeam ^= 1;
        }
        int side;
        if (type == 2) {
            side = 1;
        } else {
            side = 0;
        }
        teamState[0][9] = 1;
        teamState[1][9] = 1;
        int newTeam;
        activeTeam = newTeam = side ^ teamState[0][4];
        teamState[newTeam ^ 1][5]++;
        selectedPlayer = lastOwnerId;
        lastTeam = newTeam ^ 1;
        int formation;
        if (lastTouchTeam == newTeam) {
            playPhase = 16;
            formation = 4;
            stateCounter = 36;
            MenuSystem.statValues[0 + newTeam]++;
        } else {
            playPhase = 8;
            formation = 3;
            stateCounter = 54;
            resetSetPieceCounter(teamState[newTeam ^ 1], 1000);
            MusicPlayer.playPrimary(1, false);
        }
        setTeamFormation(teamState[newTeam ^ 1], formation, false);
        setTeamFormation(teamState[newTeam], 4, false);
        endCarry();
        ballState[6] >>= 1;
        ballState[7] >>= 1;
        if (ballState[7] < 131071 && ballState[6] < 8191) {
            ballState[7] = 131071 * activePlayers[newTeam ^ 1][29];
        }
    }

    private static void updateAllPlayers(boolean fullStep) {
        int holderFound = 0;
        int mask = activeMask;
        for (int slot = 3; slot >= 0; slot--) {
            for (int side = 0; side <= 1; side++) {
                int[] pl = players[side][slot];
                if (side == 0 && pl[17] == 8 && activePlayers[0] != pl) {
                    setPlayerAction(pl, teamState[side], 0, 0, 2);
                }
                if (pl[27] > 0 && --pl[27] <= 0) {
                    setPlayerAction(pl, teamState[side], 0, 0, pl[18]);
                }
                if ((mask & 1) != 0) {
                    if (fullStep) {
                        pl[0] += pl[6];
                        pl[1] += pl[7];
                    } else {
                        pl[0] += pl[6] >> 2;
                        pl[1] += pl[7] >> 2;
                    }
                    if (pl[0] < 0) {
                        pl[0] = 0;
                    }
                    if (pl[0] > 6225920) {
                        pl[0] = 6225920;
                    }
                    if (pl[1] < 0) {
                        pl[1] = 0;
                    }
                    if (pl[1] > 10420224) {
                        pl[1] = 10420224;
                    }
                    if (!fullStep && (stateCounter & 1) == 1) {
                        pl[13]++;
                    }
                    int st = pl[17];
                    if (--pl[13] <= 0 && (st != 22 || pl[48] != 10) && (st < 17 || st > 20) && st != 8) {
                        setPlayerAction(pl, teamState[side], 0, 0, pl[18]);
                    }
                    if (slot == 0 && (st == 17 || st == 18) && pl[2] <= 0 && pl[8] <= 0) {
                        setPlayerAction(pl, teamState[side], 0, 0, pl[18]);
                    }
                }
                if (pl[8] != 0 || pl[2] != 0) {
                    if (fullStep) {
                        pl[2] += pl[8];
                        pl[8] -= pl[10] != 0 ? 65536 : 131072;
                    } else {
                        pl[2] += pl[8] >> 2;
                        pl[8] -= pl[10] != 0 ? 16384 : 32768;
                    }
                    if (pl[2] < 0) {
                        pl[2] = 0;
                        pl[8] = 0;
                    }
                }
                int st2;
                if ((st2 = pl[17]) == 6 || st2 == 22 && pl[20] == 1) {
                    ballState[0] = pl[0] + (ballState[13] >> 1);
                    ballState[1] = pl[1] + (ballState[14] >> 1);
                    if (pl[2] <= 0) {
                        ballState[2] = 0;
                    }
                }
                if ((fullStep || (stateCounter & 1) == 0) && (mask & 1) != 0) {
                    pl[15] = pl[15] + 2 & 0xf;
                }
                if (hasBall && (playPhase & 0x120) != 0) {
                    int dxb = ballState[0] - pl[0] >> 8;
                    int dyb = ballState[1] - pl[1] >> 8;
                    if (dxb * dxb + dyb * dyb < 1179648) {
                        int reachTop;
                        int reachBottom;
                        if (slot == 0) {
                            reachTop = pl[2] + 1572864 & 0x7fffffff;
                            reachBottom = pl[2] - 32768;
                        } else {
                            reachTop = pl[2] + 1310720;
                            reachBottom = 0;
                        }
                        if (kickPending && pl[14] != targetId && (pl[27] == 0 || st2 == 5 || slot == 0 || st2 == 22 || st2 == 3 || st2 == 2
                                || st2 == 16 || st2 >= 17 && st2 <= 20)) {
                            if (ballState[2] <= reachTop) {
                                int vx = ballState[6] >> 8;
                                int vy = ballState[7] >> 8;
                                if (vx * vx + vy * vy < 2621440) {
                                    if (pl[10] == 0) {
                                        if (ballState[2] >= reachBottom) {
                                            if (pl[17] != 17 && pl[17] != 18 && pl[17] != 19 && pl[17] != 20) {
                                                setPlayerAction(pl, teamState[side], 0, 0, 2);
                                                pl[2] = 0;
                                            }
                                            pl[25] = 0;
                                            hasBall = takeBall(pl, side);
                                        }
                                    } else {
                                        hasBall = takeBall(pl, side);
                                    }
                                } else {
                                    if (pl[10] != 0) {
                                        setPlayerAction(pl, teamState[side], 0, 0, 26);
                                    } else if (playPhase == 256) {
                                        ballState[6] >>= 1;
                                        ballState[7] >>= 1;
                                    }
                                    steerBall(pl);
                                    if (playPhase == 256 && stateCounter < 90) {
                                        stateCounter = 90;
                                    }
                                }
                            } else if (pl[10] != 0 && pl[17] != 27 && pl[17] != 12
                                    && (pl[17] != 22 || pl[17] == 22 && (pl[48] == 8 || pl[48] == 9))) {
                                hasBall = true;
                                int lift = pl[2] + 1572864 + 1310720;
                                if (ballState[2] <= lift) {
                                    hasBall = takeBall(pl, side);
                                    if (!hasBall) {
                                        pl[2] = ballState[2] - 1572864;
                                        if (pl[2] < 0) {
                                            pl[2] = 0;
                                        } else if (pl[2] > 1310720) {
                                            pl[2] = 1310720;
                                        }
                                    }
                                }
                                if (!hasBall && pl[10] != 0 && pl[17] == 5) {
                                    if (ballState[20] == 0) {
                                        resetPlayState();
                                    }
                                    if ((yellowCardFlag || passRequest || sprintFlag) && sprintFlag) {
                                        if (powerMeter > 50) {
                                            yellowCardFlag = true;
                                        } else {
                                            passRequest = true;
                                        }
                                    }
                                    if (yellowCardFlag) {
                                        activePlayers[0][48] = 10;
                                        activePlayers[0][49] = 0;
                                        setPlayerAction(activePlayers[0], teamState[0], 0, 0, 22);
                                        resetPlayState();
                                        yellowCardFlag = false;
                                        switchFlag = true;
                                        shootFlag = false;
                                    } else if (passRequest) {
                                        int script;
                                        if (ballState[20] == 1) {
                                            script = 8;
                                        } else {
                                            script = 9;
                                        }
                                        ballState[2] = pl[2] + 1310720;
                                        activePlayers[0][48] = script;
                                        activePlayers[0][49] = 0;
                                        setPlayerAction(activePlayers[0], teamState[0], 0, 0, 22);
                                        resetPlayState();
                                        passRequest = false;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int st3;
                    if (!hasBall && (playPhase & 0x120) != 0 && slot != 0 && activeTeam != side
                            && ((st3 = pl[17]) == 2 || st3 == 3 || st3 == 10 || st3 == 16)) {
                        int dxa = pl[0] - ballState[0] >> 8;
                        int dya = pl[1] - ballState[1] >> 8;
                        int distA;
                        if ((distA = dxa * dxa + dya * dya) < 1179648 && activePlayers[activeTeam][20] == 1) {
                            int vx = ballState[6] >> 8;
                            int vy = ballState[7] >> 8;
                            if (vx * vx + vy * vy < 2621440) {
                                hasBall = takeBall(pl, side);
                                if (!hasBall) {
                                    activePlayers[side ^ 1][20] = 0;
                                    pl[27] = 0;
                                    setPlayerAction(activePlayers[side ^ 1], teamState[side ^ 1], 0, 0, 12);
                                    if (side == 1) {
                                        switchFlag = true;
                                    }
                                }
                                pl[48] = 15;
                                pl[50] = 7;
                            } else {
                                if (pl[10] != 0) {
                                    setPlayerAction(pl, teamState[side], 0, 0, 26);
                                }
                                steerBall(pl);
                                if (playPhase == 256 && stateCounter < 90) {
                                    stateCounter = 90;
                                }
                            }
                        }
                    }
                }
                if (pl[17] == 22) {
                    pl[27]++;
                    int[] step;
                    do {
                        switch ((step = actionScripts[pl[48]][pl[49]])[0]) {
                            case 1:
                                pl[22] = step[1];
                                pl[15] = step[2];
                                break;

                            case 5: {
                                int power;
                                if (step[1] == 0) {
                                    power = pl[50 + step[3]] + 50;
                                } else {
                                    power = step[1];
                                }
                                kickBall(pl, pl[30] << 3, power);
                                if (step[2] == 0) {
                                    break;
                                }
                            }

                            case 6:
                                ballState[10] = 0;
                                pl[20] = 0;
                                ballTimer = 4;
                                targetId = pl[14];
                                break;

                            case 7: {
                                int next;
                                if (pl[20] == 1) {
                                    next = 6;
                                } else if (activePlayers[0] == pl) {
                                    next = 8;
                                    activeMask |= pl[14];
                                } else {
                                    next = 2;
                                }
                                pl[18] = next;
                                break;
                            }

                            case 9:
                                setPlayerAction(pl, teamState[side], 0, 0, pl[18]);
                                pl[56] = 0;
                                if (pl[18] != 2) {
                                    int ang = pl[30] << 3;
                                    pl[6] = sinTable[ang] * (pl[41] & 0x1ff) >> 7;
                                    pl[7] = sinTable[ang + 64 & 0xff] * (pl[41] & 0x1ff) >> 7;
                                }
                                break;

                            case 10:
                                if (step[1] != 0) {
                                    activeMask |= pl[14];
                                    break;
                                }
                                activeMask &= ~pl[14];
                                break;

                            case 11:
                                resetSetPieceCounter(teamState[side], step[1]);
                                break;

                            case 12: {
                                int[] nearest = findNearestOpponent(pl, side);
                                int diff;
                                if ((diff = pl[58] - (pl[30] << 3)) < 0) {
                                    diff = -diff;
                                }
                                if (diff > 128) {
                                    diff = 256 - diff;
                                }
                                if (pl[24] <= step[1] && diff <= 32) {
                                    setPlayerAction(nearest, teamState[side ^ 1], 0, 0, step[2]);
                                    pl[39] = nearest[10];
                                    break;
                                }
                                pl[24] = -1;
                                pl[39] = -1;
                                break;
                            }

                            case 13: {
                                pl[56] = 1;
                                int ang = pl[30] << 3;
                                pl[6] = sinTable[ang] * (pl[54] & 0xff) >> 7;
                                pl[7] = sinTable[ang + 64 & 0xff] * (pl[54] & 0xff) >> 7;
                                break;
                            }

                            case 14:
                                pl[0] += (step[1] >> 12) * sinTable[pl[50 + step[2]]] >> 4;
                                pl[1] += (step[1] >> 12) * sinTable[pl[50 + step[2]] + 64 & 0xff] >> 4;
                                break;

                            case 15: {
                                int mag;
                                if (step[1] != 255) {
                                    mag = step[1];
                                } else {
                                    mag = 5;
                                }
                                ballState[13] = sinTable[pl[30] << 3] * mag;
                                ballState[14] = sinTable[(pl[30] << 3) + 64 & 0xff] * mag;
                                break;
                            }

                            case 16:
                                if (step[1] == 3) {
                                    pl[30] = pl[30] - pl[50 + step[2]] * 4 & 0x1f;
                                }
                                break;

                            case 17:
                                pl[50 + step[1]] = pl[step[2]];
                                break;

                            case 18:
                                pl[step[2]] = pl[50 + step[1]];
                                break;

                            case 19:
                                if (step[1] == 0) {
                                    ballState[step[2]] = step[3];
                                    break;
                                }
                                if (step[1] == 1) {
                                    pl[step[2]] = step[3];
                                }
                                break;

                            case 20: {
                                int sideCheck;
                                int goalX;
                                if ((sideCheck = pl[0] < 3145728 ? 0 : 1) == 0) {
                                    goalX = 0;
                                } else {
                                    goalX = 6291456;
                                }
                                int goalY;
                                if (pl[39] < 0) {
                                    int facing;
                                    int offY;
                                    if ((facing = pl[30]) != 28 && facing != 0 && facing != 4) {
                                        if (facing != 12 && facing != 16 && facing != 20) {
                                            offY = 655360 * pl[29];
                                            pl[30] = side * 16;
                                        } else {
                                            offY = -1310720;
                                        }
                                    } else {
                                        offY = 1310720;
                                    }
                                    goalY = pl[1] + offY;
                                } else {
                                    goalY = players[side ^ 1][pl[39]][1];
                                }
                                int gdx = goalX - pl[0];
                                int gdy = goalY - pl[1];
                                int ahead = pl[1] + (gdy << 1);
                                int gdxPx = gdx >> 8;
                                int gdyPx = gdy >> 8;
                                int ang = Util.atan(gdxPx, gdyPx);
                                int gdist = gdxPx * gdxPx + gdyPx * gdyPx >> 15;
                                setTarget(pl, pl[0], ahead);
                                int dist = Util.sqrt(gdist);
                                int lenScale = pl[13] << 16;
                                int kickLen;
                                if (ballState[8] < 200) {
                                    int num = (dist << 16) + (((lenScale >> 8) * (lenScale >> 8) >> 8) * 244 >> 1);
                                    if (lenScale == 0) {
                                        lenScale = 1;
                                    }
                                    kickLen = (num / lenScale) * 40;
                                } else {
                                    int num = (dist << 16) + (((lenScale >> 8) * (lenScale >> 8) >> 8) * 256 >> 1);
                                    if (lenScale == 0) {
                                        lenScale = 1;
                                    }
                                    kickLen = (num / lenScale) * 32;
                                }
                                kickBall(pl, ang, 450 + kickLen);
                                pl[13] = 1000;
                                break;
                            }

                            case 21: {
                                int ang = Util.atan(ballState[0] + ballState[6] - pl[0] >> 8, ballState[1] + ballState[7] - pl[1] >> 8);
                                pl[30] = (ang + 16 & 0xe0) >> 3;
                                pl[6] = sinTable[ang] * (pl[41] & 0x1ff) >> 7;
                                pl[7] = sinTable[ang + 64 & 0xff] * (pl[41] & 0x1ff) >> 7;
                                break;
                            }

                            case 22:
                                shoot(pl, side, 10, step[1]);
                                break;

                            case 23:
                                if (pl[20] == 1) {
                                    int idx;
                                    if (pl[10] == 2) {
                                        idx = 1;
                                    } else {
                                        idx = 2;
                                    }
                                    switchActivePlayer(pl, side, -1, idx);
                                    activePlayers[side] = players[side][idx];
                                    activePlayers[side][26] = 54;
                                }
                                break;

                            case 25:
                                if (pl[39] >= 0 && players[side ^ 1][pl[39]][17] == 27 && pl[20] == 1) {
                                    teamState[side][11]++;
                                    if (++teamState[side][9] > 3) {
                                        teamState[side][9] = 3;
                                    }
                                }
                                break;

                            case 26:
                                ballState[6] = sinTable[pl[30] << 3] * (pl[41] + 20) >> 7;
                                ballState[7] = sinTable[(pl[30] << 3) + 64 & 0xff] * (pl[41] + 20) >> 7;
                                break;

                            case 27: {
                                int target;
                                if ((target = pl[39]) != -1) {
                                    int ang;
                                    int diffA;
                                    int dir = (diffA = (ang = Util.atan(pl[0] - players[side ^ 1][target][0] >> 8,
                                            pl[1] - players[side ^ 1][target][1] >> 8)) - (pl[30] << 3)) > 0 ? 1 : -1;
                                    if (diffA < -128 || diffA > 128) {
                                        dir *= -1;
                                    }
                                    int sideAngle = (pl[30] << 3) + dir * 64 & 0xff;
                                    pl[50 + step[1]] = sideAngle;
                                    pl[50 + step[2]] = dir;
                                    break;
                                }
                                int sideAngle = (pl[30] << 3) - 64 & 0xff;
                                pl[50 + step[1]] = sideAngle;
                                pl[50 + step[2]] = -1;
                                break;
                            }

                            case 28:
                                if (pl[39] != -1) {
                                    int sideCheck;
                                    if ((sideCheck = pl[0] < 3145728 ? 0 : 1) == 0) {
                                        if (players[side ^ 1][pl[39]][0] >> 5 << 5 > pl[0] >> 5 << 5) {
                                            pl[39] = -1;
                                        }
                                        break;
                                    }
                                    if (players[side ^ 1][pl[39]][0] >> 5 << 5 < pl[0] >> 5 << 5) {
                                        pl[39] = -1;
                                    }
                                }
                                break;

                            case 29:
                                messageTimer = 30;
                                messageId = step[1];
                                break;

                            case 30:
                                for (int s = 0; s <= 1; s++) {
                                    for (int m = 1; m <= 3; m++) {
                                        if (m != pl[10] || s != activeTeam) {
                                            int ddx = players[s][m][0] - pl[0] >> 8;
                                            int ddy = players[s][m][1] - pl[1] >> 8;
                                            if (ddx * ddx + ddy * ddy >> 16 < step[1]) {
                                                setPlayerAction(players[s][m], teamState[s], 0, 0, step[2]);
                                            }
                                        }
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        pl[49]++;
                    } while (step[0] != 8 && step[0] != 9);
                }
                if (pl[20] != 0) {
                    holderFound = 1;
                }
                mask >>= 1;
            }
        }
        if (ballState[10] == 1 && holderFound == 0) {
            ballState[10] = 0;
        }
        if (ballState[10] == 0) {
            if (activePlayers[0][20] == 1) {
                activePlayers[0][20] = 0;
                setPlayerAction(activePlayers[0], teamState[0], 0, 0, 8);
                return;
            }
            if (activePlayers[1][20] == 1) {
                activePlayers[1][20] = 0;
                setPlayerAction(activePlayers[1], teamState[1], 0, 0, 8);
            }
        }
    }

    // Deflects the ball off a player
    private static void steerBall(int[] pl) {
        int vx = ballState[6] >> 8;
        int vy = ballState[7] >> 8;
        int angle = Util.atan(vx, vy);
        int dirX = sinTable[angle & 0xff];
        int dirY = sinTable[angle + 64 & 0xff];
        int speed;
        int half = (speed = Util.sqrt((vx >> 8) * (vx >> 8) + (vy >> 8) * (vy >> 8))) >> 1;
        int dx = pl[0] - ballState[0] >> 8;
        int dy = pl[1] - ballState[1] >> 8;
        int normal = Util.atan(dx, dy);
        int normalX = sinTable[normal];
        int normalY = sinTable[normal + 64 & 0xff];
        int dot;
        int nx = (dot = ((normalX >> 4) * (dirX >> 4) >> 8) + ((normalY >> 4) * (dirY >> 4) >> 8) >> 7) * (normalX >> 8) - dirX;
        int ny = dot * (normalY >> 8) - dirY;
        ballState[6] = nx * half;
        ballState[7] = ny * half;
        ballState[8] += 262143;
    }

    private static void kickBall(int[] pl, int angle, int speed) {
        ballState[6] = sinTable[angle] * speed >> 7;
        ballState[7] = sinTable[angle + 64 & 0xff] * speed >> 7;
        ballState[8] = 0;
        ballTimer = 8;
        targetId = pl[14];
        pl[20] = 0;
        ballState[10] = 0;
        resetPlayState();
    }

    private static int[] findNearestOpponent(int[] pl, int side) {
        int[] nearest = players[side ^ 1][1];
        int bestDist = 20000;
        for (int slot = 1; slot <= 3; slot++) {
            if (players[side ^ 1][slot][17] != 16 && players[side ^ 1][slot][17] != 27) {
                int dx = players[side ^ 1][slot][0] - pl[0] >> 8;
                int dy = players[side ^ 1][slot][1] - pl[1] >> 8;
                int d;
                if ((d = dx * dx + dy * dy >> 16) < bestDist) {
                    bestDist = d;
                    pl[24] = d;
                    pl[58] = Util.atan(dx, dy);
                    nearest = players[side ^ 1][slot];
                }
            }
        }
        return nearest;
    }

    // Gives the ball to a player; returns true while the ball stays loose
    private static boolean takeBall(int[] pl, int side) {
        int type = pl[17];
        setPieceActive = false;
        if (ballState[11] == 1 && ballState[12] != pl[10]) {
            resetPlayState();
        }
        if (pl[10] != 0) {
            ballState[17] = 0;
            if (pl[27] > 0 && type != 5 && type != 22 && type != 16 || type == 22 && pl[40] == 1) {
                return true;
            }
        }
        if (playPhase == 256 && stateCounter < 90) {
            stateCounter = 90;
        }
        ballState[17] = 0;
        lastOwnerId = pl[10];
        targetId = -1;
        if (activeTeam != side) {
            teamState[activeTeam][9] = 1;
            setPieceIndex = 1;
            if (activePlayers[activeTeam][17] == 22) {
                setPlayerAction(activePlayers[activeTeam], teamState[activeTeam], 0, 0, 12);
            }
        }
        activeTeam = side;
        ballState[10] = 1;
        ballState[11] = 0;
        ballState[2] = 0;
        ballState[6] = 0;
        ballState[7] = 0;
        ballState[8] = 0;
        ballState[13] = sinTable[pl[30] << 3] * 5;
        ballState[14] = sinTable[(pl[30] << 3) + 64 & 0xff] * 5;
        activePlayers[side] = pl;
        resetPlayState();
        pl[20] = 1;
        if (type == 22) {
            int script;
            int bonus;
            if ((script = pl[48]) != 0 && script != 4 && script != 5) {
                bonus = 0;
            } else {
                bonus = 500;
            }
            resetSetPieceCounter(teamState[side], bonus);
            if (pl[39] > 0 && players[side ^ 1][pl[39]][17] == 27) {
                teamState[side][11]++;
                if (++teamState[side][9] > 3) {
                    teamState[side][9] = 3;
                }
            }
        }
        if (pl[10] == 0) {
            ballState[15] = 12;
            ballState[16] = 16;
            boolean z = type < 17 || type > 20 || playPhase != 32;
            setTeamFormation(teamState[0], 10, z);
            setTeamFormation(teamState[1], 10, z);
            setPlayPhase(64);
        } else if (pl[21] != 1) {
            setPlayerAction(pl, teamState[side], 0, 0, 6);
        }
        return false;
    }

    private static void endCarry() {
        if (ballState[10] == 1) {
            int team = activeTeam;
            ballState[6] = 0;
            ballState[7] = 0;
            ballState[8] = 0;
            ballState[10] = 0;
            activePlayers[team][20] = 0;
            ballTimer = 5;
            targetId = activePlayers[team][14];
        }
    }

    private static void resetFormation() {
        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot < 4; slot++) {
                int[] pl = players[side][slot];
                int px = kickoffX[slot];
                int py = kickoffY[slot];
                if (teamState[side][4] == 0) {
                    py = 10485760 - py;
                }
                setPosition(pl, px, py);
                setPlayerAction(pl, teamState[side], 0, 0, 2);
                pl[30] = side * 4 << 2;
                pl[22] = 32;
            }
        }
    }

    private static void resetSetPieceFormation() {
        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot < 4; slot++) {
                int[] pl = players[side][slot];
                if (slot != 0 || pl[20] != 1) {
                    int px = setPieceX[slot];
                    int py = setPieceY[slot];
                    if (side != activeTeam) {
                        py += 40 << 16;
                    }
                    if (teamState[side][4] == 0) {
                        py = 10485760 - py;
                    }
                    setPlayerAction(pl, teamState[side], px, py, 3);
                }
            }
        }
    }

    private static void paintPitch(Graphics graphics) {
        System.arraycopy(viewState, 0, tempState, 0, 10);
        if (ballState[10] == 1 && activePlayers[activeTeam] != null && (playPhase & 0x20) != 0) {
            tempState[1] += 18 * activePlayers[activeTeam][29] << 16;
        }
        isOnScreen(tempState, 0, 0);
        int targetX = tempState[3];
        int targetY = tempState[4];
        if (scrollX == 1073741824) {
            scrollX = targetX;
            scrollY = targetY;
            lastTileX = Integer.MAX_VALUE;
        }
        int dx = targetX - scrollX;
        int dy = targetY - scrollY;
        int stepX = dx >> 1;
        int stepY = dy >> 1;
        if (stepX > 8) {
            stepX = 8;
        }
        if (stepY > 8) {
            stepY = 8;
        }
        if (stepX < -8) {
            stepX = -8;
        }
        if (stepY < -8) {
            stepY = -8;
        }
        int viewX = scrollX += stepX;
        int viewY = scrollY += stepY;
        viewX -= 64;
        viewY -= 80;
        if (viewX >= (mapWidth << 3) - 128) {
            viewX = (mapWidth << 3) - 128 - 1;
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY >= (mapHeight << 3) - 160) {
            viewY = (mapHeight << 3) - 160 - 1;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        eventQueue[queueHead + 0] = -32768;
        eventQueue[queueHead + 1] = (short) viewX;
        eventQueue[queueHead + 2] = (short) viewY;
        eventQueue[queueHead + 3] = 0;
        queueHead = (queueHead + 4) % 8000;
        drawScrollTiles(viewX, viewY, graphics);
        graphics.setClip(0, 0, 128, 160);
        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot <= 3; slot++) {
                int[] pl;
                if (isOnScreen(pl = players[side][slot], viewX, viewY)) {
                    paintPlayer(graphics, pl, slot << 1 | side);
                    queueDrawItem(pl[4], slot << 1 | side);
                }
            }
        }
        if (isOnScreen(ballState, viewX, viewY)) {
            paintPlayer(graphics, ballState, 22);
            queueDrawItem(ballState[4], 22);
        }
        if (activeState != null) {
            if (isOnScreen(activeState, viewX, viewY)) {
                Util.drawSprite(graphics, sprites[6], spriteData[6], 0 + teamState[0][9], activeState[3] - 7, activeState[4] - 3, 4, 0);
            } else {
                clampToScreen(activeState);
            }
        }
        if (pendingPlayer != null) {
            passTarget = pendingPlayer;
        }
        if (passTarget != null && activeTeam == 0) {
            if (isOnScreen(passTarget, viewX, viewY)) {
                Util.drawSprite(graphics, sprites[6], spriteData[6], 0, passTarget[3] - 7, passTarget[4] - 3, 4, 0);
            } else {
                clampToScreen(passTarget);
            }
        }
        queueDrawItem(bannerPositions[7] - viewY + spriteData[12][13], 127);
        if (ballState[0] < 2359296) {
            if (ballState[1] < 0) {
                queueDrawItem(homeMarkers[6] - viewY, 126);
            } else if (ballState[1] > 10420224) {
                queueDrawItem(awayMarkers[6] - viewY, 125);
            }
        }
        drawLoop:
        for (int n = 0; n < 45; n++) {
            int item;
            if ((item = pendingEvents[n] & 0xff) != 255) {
                pendingEvents[n] = -1;
                if (item < 8) {
                    int[] pl;
                    int frame = getPlayerFrame(pl = players[item & 1][item >> 1]);
                    eventQueue[queueHead + 0] = (short) (item << 8);
                    eventQueue[queueHead + 1] = (short) pl[3];
                    eventQueue[queueHead + 2] = (short) pl[4];
                    eventQueue[queueHead + 3] = (short) ((pl[5] & 0xff) << 8 | frame);
                    queueHead = (queueHead + 4) % 8000;
                    Util.drawSprite(graphics, sprites[2 + (item & 1)], spriteData[2], frame, pl[3], pl[4] - pl[5] + 3, 6, 0);
                } else if (item == 22) {
                    int bx = ballState[3] - 2;
                    int by = ballState[4] - 2 - ballState[5];
                    graphics.setClip(bx, by, 4, 4);
                    if (ballState[1] >= 0 && ballState[1] <= 10420224) {
                        graphics.drawImage(sprites[5], bx - 0, by - 0, 20);
                    } else {
                        item = 23;
                        graphics.drawImage(sprites[17], bx, by, 20);
                    }
                    eventQueue[queueHead + 0] = (short) (item << 8);
                    eventQueue[queueHead + 1] = (short) bx;
                    eventQueue[queueHead + 2] = (short) (ballState[4] - 2);
                    eventQueue[queueHead + 3] = (short) ((ballState[5] & 0xff) << 8 | 0);
                    queueHead = (queueHead + 4) % 8000;
                } else {
                    if (item == 127) {
                        int first;
                        int last;
                        int half;
                        if (ballState[1] >> 16 < 80) {
                            first = 0;
                            last = 10;
                            half = 0;
                        } else {
                            first = 10;
                            last = 20;
                            half = 1;
                        }
                        eventQueue[queueHead + 0] = (short) (item << 8);
                        eventQueue[queueHead + 1] = (short) viewX;
                        eventQueue[queueHead + 2] = (short) viewY;
                        eventQueue[queueHead + 3] = (short) (first << 8 | last);
                        queueHead = (queueHead + 4) % 8000;
                        while (true) {
                            if (first >= last) {
                                continue drawLoop;
                            }
                            int frame = ballTrailFrames[first];
                            int fx = bannerPositions[first * 2] - viewX;
                            int fy = bannerPositions[first * 2 + 1] - viewY;
                            Util.drawSprite(graphics, sprites[12], spriteData[12], frame, fx, fy, 4, 0);
                            if (half == 0 && first >= 5 || half == 1 && first >= 15) {
                                continue drawLoop;
                            }
                            first++;
                        }
                    }
                    if (item == 126) {
                        eventQueue[queueHead + 0] = (short) (item << 8);
                        eventQueue[queueHead + 1] = (short) viewX;
                        eventQueue[queueHead + 2] = (short) viewY;
                        eventQueue[queueHead + 3] = 3;
                        queueHead = (queueHead + 4) % 8000;
                        for (int k = 0; k < 3; k++) {
                            int frame = team1Frames[k];
                            int fx = homeMarkers[k * 2] - viewX;
                            int fy = homeMarkers[k * 2 + 1] - viewY;
                            Util.drawSprite(graphics, sprites[12], spriteData[12], frame, fx, fy, 4, 0);
                        }
                    } else if (item == 125) {
                        eventQueue[queueHead + 0] = (short) (item << 8);
                        eventQueue[queueHead + 1] = (short) viewX;
                        eventQueue[queueHead + 2] = (short) viewY;
                        eventQueue[queueHead + 3] = 3;
                        queueHead = (queueHead + 4) % 8000;
                        for (int k = 0; k < 3; k++) {
                            int frame = team2Frames[k];
                            int fx = awayMarkers[k * 2] - viewX;
                            int fy = awayMarkers[k * 2 + 1] - viewY;
                            Util.drawSprite(graphics, sprites[12], spriteData[12], frame, fx, fy, 4, 0);
                        }
                    }
                }
            }
        }
        paintTrail(graphics, viewX, viewY);
        paintFenceBand(viewX, viewY, graphics);
        paintScoreboard(graphics);
        paintMessages(graphics);
        if (activeState != null && activeState[9] == 0) {
            Util.drawSprite(graphics, sprites[6], spriteData[6], activeState[57] + 4, activeState[3], activeState[4], 4, 0);
        }
        if (passTarget != null && passTarget[9] == 0 && activeTeam == 0) {
            Util.drawSprite(graphics, sprites[6], spriteData[6], passTarget[57] + 8, passTarget[3], passTarget[4], 4, 0);
        }
    }

    private static void recordTrail() {
        trailHead = trailHead + 1 & 0xf;
        int vx = ballState[6] >> 8;
        int vy = ballState[7] >> 8;
        int vz = ballState[8] >> 8;
        trailX[trailHead] = ballState[0];
        trailY[trailHead] = ballState[1];
        trailZ[trailHead] = ballState[2];
        if (vx * vx + vy * vy + vz * vz >> 16 > 14 && playPhase == 256) {
            if (++trailCount > 11) {
                trailCount = 11;
            }
        } else if (--trailCount < 0) {
            trailCount = 0;
        }
    }

    private static void paintTrail(Graphics graphics, int viewX, int viewY) {
        graphics.setClip(0, 0, 128, 160);
        int head = trailHead;
        for (int n = 0; n < trailCount; n++) {
            tempState[0] = trailX[head];
            tempState[1] = trailY[head];
            tempState[2] = trailZ[head];
            isOnScreen(tempState, viewX, viewY);
            head = head - 1 & 0xf;
            if (n > 0) {
                int frame;
                if ((frame = n * 21 >> 6) > 2) {
                    frame = 2;
                }
                Util.drawSprite(graphics, sprites[11], spriteData[11], frame, tempState[3] - 2, tempState[4] - 4 - tempState[5] + 4, 4, 0);
            }
        }
    }

    private static void paintPlayer(Graphics graphics, int[] pl, int id) {
        if (id != 22 && id != 30) {
            if (id < 8) {
                int frame;
                if (pl[22] == 8) {
                    frame = hitFrameTable[pl[15] >> 3] + (pl[30] >> 1);
                } else {
                    frame = pl[30] >> 1;
                    if (id >> 1 == 0 && pl[2] > 0) {
                        frame = 0;
                        if (pl[6] > 0) {
                            frame++;
                        }
                    }
                }
                eventQueue[queueHead + 0] = (short) (8 + id << 8);
                eventQueue[queueHead + 1] = (short) (pl[3] - 3);
                eventQueue[queueHead + 2] = (short) pl[4];
                eventQueue[queueHead + 3] = (short) frame;
                queueHead = (queueHead + 4) % 8000;
                Util.drawSprite(graphics, sprites[10], spriteData[10], 0, pl[3] - 3, pl[4], 6, 0);
                return;
            }
            if (id >= 8 && id < 16) {
                Util.drawSprite(graphics, sprites[10], spriteData[10], 0, pl[3] - 3, pl[4], 6, 0);
            }
            return;
        }
        int x = pl[3] - 2;
        int y = pl[4] - 2;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(3351091);
        if (id == 22) {
            eventQueue[queueHead + 0] = (short) (8 + id << 8);
            eventQueue[queueHead + 1] = (short) (pl[3] - 3);
            eventQueue[queueHead + 2] = (short) pl[4];
            eventQueue[queueHead + 3] = 0;
            queueHead = (queueHead + 4) % 8000;
        }
        graphics.fillArc(x, y, 4, 4, 0, 360);
    }

    private static void paintMessages(Graphics graphics) {
        int indicator = -1;
        graphics.setClip(0, 0, 128, 160);
        if (playPhase == 1) {
            indicator = 0;
        }
        if (playPhase == 16) {
            indicator = 8;
        }
        if (playPhase == 8) {
            indicator = 7;
        }
        MenuSystem.setDrawMode(3);
        if (indicator >= 0) {
            MenuSystem.drawCasedText(graphics, indicatorImages[indicator], 1, indicatorImages[indicator][0], 64, 80, 17);
        }
        MenuSystem.drawTextRun(3, graphics, "*".getBytes(), 0, 1, 120, 152, 20);
        if (messageTimer > 0 && messageId != 6) {
            MenuSystem.drawCasedText(graphics, messageImages[messageId], 1, messageImages[messageId][0], 64, 40, 17);
        }
    }

    private static int getPlayerFrame(int[] pl) {
        int frame = 0;
        int[] frameA = {
            0, 1, 1, 2, 3, 4, 5, 5
        };
        int[] frameB = {
            5, 0, 1, 4, 3, 2
        };
        switch (pl[22]) {
            case 0:
                frame = ((pl[30] & 0x1f) >> 4) + 0;
                break;

            case 4:
                if (pl[23] == 1) {
                    frame = 4;
                } else {
                    frame = 6;
                }
                if (pl[17] == 19 || pl[17] == 20) {
                    frame = 3;
                }
                break;

            case 6:
                if (pl[23] == 1) {
                    frame = 5;
                } else {
                    frame = 7;
                }
                if (pl[17] == 19 || pl[17] == 20) {
                    frame = 1;
                }
                break;

            case 8:
                frame = (pl[30] * 3 >> 2) + 8 + walkFrameTable[pl[15] >> 2];
                break;

            case 32:
                frame = ((pl[30] & 0x1f) >> 2) + 32;
                break;

            case 40:
                frame = (pl[30] >> 2) + 40;
                break;

            case 200:
                frame = pl[15];
                break;

            case 254: {
                int[] table;
                int kind;
                if ((kind = (table = new int[]{0, 1, 1, 3, 3, 1, 1, 0})[pl[15] >> 1]) == 1) {
                    frame = ((pl[30] & 0x1f) >> 3) + 32;
                } else {
                    frame = (pl[30] * 3 >> 2) + 8 + walkFrameTable[kind];
                }
                break;
            }

            case 255:
                frame = 0 + ((pl[30] & 0x1f) >> 4);
                break;

            default:
                break;
        }
        return frame;
    }

    private static void paintEvents(Graphics graphics) {
        int head = queueHead;
        short[] queue;
        short x = (queue = eventQueue)[head + 1];
        short y = queue[head + 2];
        int slot = (head + 4) % 8000;
        drawScrollTiles(x, y, graphics);
        for (; queue[slot + 0] != -32768; slot = (slot + 4) % 8000) {
            int kind = queue[slot + 0] >> 8 & 0xff;
            tempState[3] = queue[slot + 1];
            tempState[4] = queue[slot + 2];
            tempState[5] = queue[slot + 3] >> 8 & 0xff;
            int arg = queue[slot + 3] & 0xff;
            if (kind >= 8 && kind < 16 || kind == 30) {
                tempState[9] = arg;
                paintPlayer(graphics, tempState, kind);
            }
        }
        for (int i1 = (queueHead + 4) % 8000; queue[i1 + 0] != -32768; i1 = (i1 + 4) % 8000) {
            int kind = queue[i1 + 0] >> 8 & 0xff;
            short ex = queue[i1 + 1];
            short ey = queue[i1 + 2];
            int high = queue[i1 + 3] >> 8 & 0xff;
            int low = queue[i1 + 3] & 0xff;
            if (kind < 8) {
                Util.drawSprite(graphics, sprites[2 + (kind & 1)], spriteData[2], low, ex, ey - high + 3, 6, 0);
            } else if (kind == 22) {
                graphics.setClip(ex, ey - high, 4, 4);
                graphics.drawImage(sprites[5], ex, ey - high, 20);
            } else if (kind == 23) {
                graphics.setClip(ex, ey - high, 4, 4);
                graphics.drawImage(sprites[17], ex, ey - high, 20);
            } else if (kind == 127) {
                int lim = low;
                for (int k = high; k < lim; k++) {
                    int fr = ballTrailFrames[k];
                    int bx = bannerPositions[k * 2] - ex;
                    int by = bannerPositions[k * 2 + 1] - ey;
                    graphics.setClip(bx, by, spriteData[12][fr * 4 + 0], spriteData[12][fr * 4 + 1]);
                    graphics.drawImage(sprites[12], bx - spriteData[12][fr * 4 + 2], by - spriteData[12][fr * 4 + 3], 20);
                    if (lim < 11 && k >= 5 || k >= 15 && lim > 11) {
                        k = 999;
                    }
                }
            } else if (kind == 126) {
                int lim = low;
                for (int k = high; k < lim; k++) {
                    int fr = team1Frames[k];
                    int bx = homeMarkers[k * 2] - ex;
                    int by = homeMarkers[k * 2 + 1] - ey;
                    graphics.setClip(bx, by, spriteData[12][fr * 4 + 0], spriteData[12][fr * 4 + 1]);
                    graphics.drawImage(sprites[12], bx - spriteData[12][fr * 4 + 2], by - spriteData[12][fr * 4 + 3], 20);
                }
            } else if (kind == 125) {
                int lim = low;
                for (int k = high; k < lim; k++) {
                    int fr = team2Frames[k];
                    int bx = awayMarkers[k * 2] - ex;
                    int by = awayMarkers[k * 2 + 1] - ey;
                    graphics.setClip(bx, by, spriteData[12][fr * 4 + 0], spriteData[12][fr * 4 + 1]);
                    graphics.drawImage(sprites[12], bx - spriteData[12][fr * 4 + 2], by - spriteData[12][fr * 4 + 3], 20);
                }
            }
        }
        paintFenceBand(x, y, graphics);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 18);
        graphics.fillRect(0, 142, 128, 18);
        if (animFrame > 8) {
            Util.drawSprite(graphics, sprites[6], spriteData[6], 12, 9 - (spriteData[6][48] >> 1), 9 - (spriteData[6][49] >> 1), 4, 20);
        }
        letterboxHeight = 18;
        MenuSystem.setDrawMode(3);
        MenuSystem.drawCasedText(graphics, hudFrames[(lastTeam ^ 1) * 4 + 0], 1, hudFrames[(lastTeam ^ 1) * 4 + 0][0], 10, 146, 20);
        MenuSystem.drawCasedText(graphics, hudFrames[lastTeam * 4 + selectedPlayer], 1, hudFrames[lastTeam * 4 + selectedPlayer][0], 118, 9 - MenuSystem.fontLineHeights[3], 24);
        graphics.setClip(0, 0, 128, 160);
    }

    private static void clampToScreen(int[] pl) {
        int edge = -1;
        int x = pl[3];
        int y = pl[4];
        if (x < 0) {
            x = 0;
            edge = 3;
        } else if (x > 119) {
            x = 119;
            edge = 1;
        } else if (y < 0) {
            y = 0;
            edge = 0;
        } else if (y > 151) {
            y = 151;
            edge = 2;
        }
        if (edge == 3 || edge == 1) {
            if (y < 0) {
                y = 0;
            }
            if (y > 150) {
                y = 150;
            }
        }
        pl[3] = x;
        pl[4] = y;
        pl[57] = edge;
    }

    // Inserts an item into the depth-sorted draw list at the first free slot near its screen row
    private static void queueDrawItem(int screenY, int item) {
        int idx;
        if ((idx = screenY >> 2) < 0) {
            idx = 0;
        }
        while (pendingEvents[idx] >= 0) {
            if (screenY >= 80) {
                idx--;
                continue;
            }
            idx++;
        }
        pendingEvents[idx] = (byte) item;
    }

    private static void paintScoreboard(Graphics graphics) {
        MenuSystem.setDrawMode(3);
        graphics.setClip(0, 0, 128, 160);
        int width = (spriteData[8][12] >> 1) + MenuSystem.measureTextWidth(3, timeDigits, 0, 6);
        MenuSystem.drawSpriteStrip(graphics, sprites[9], spriteData[9], 4, 0, 1, 2, spriteData[8][12] >> 1, width + (spriteData[8][12] >> 1), 2, false);
        MenuSystem.drawSpriteStrip(graphics, sprites[9], spriteData[9], 4, 0, 1, 2, 128 - width - (spriteData[8][12] >> 1), 128 - (spriteData[8][12] >> 1), 2, false);
        Util.drawSprite(graphics, sprites[8], spriteData[8], teamState[0][10], 0, 2, 4, 0);
        Util.drawSprite(graphics, sprites[8], spriteData[8], teamState[1][10], 128 - spriteData[8][12], 2, 4, 0);
        int savedHud = MenuSystem.fontSpacing[3];
        MenuSystem.fontSpacing[3] = 0;
        drawNumber(graphics, 1 + spriteData[8][12], 2 + (spriteData[9][1] - 2) - 0, 36, 6, teamState[0][6]);
        drawNumber(graphics, 128 - spriteData[8][12], 2 + (spriteData[9][1] - 2) - 0, 40, 6, teamState[1][6]);
        MenuSystem.fontSpacing[3] = savedHud;
        int barWidth = width - (spriteData[8][12] >> 1) - 2;
        graphics.setClip(0, 0, 128, 160);
        int team = 0;
        int direction = -1;
        while (team <= 1) {
            int filled = barWidth * (teamState[team][7] << 16) / 6553600;
            blinkCounter = ++blinkCounter & 0xf;
            int outer;
            int inner;
            if (teamState[team][7] == 100 && blinkCounter > 7) {
                outer = 16720940;
                inner = 16776960;
            } else {
                outer = 12413708;
                inner = 15043617;
            }
            graphics.setColor(outer);
            graphics.fillRect(128 * team - spriteData[8][12] * direction - team * filled, 3, filled, 5);
            graphics.setColor(inner);
            graphics.fillRect(128 * team - spriteData[8][12] * direction - team * filled, 4, filled, 2);
            team++;
            direction += 2;
        }
        drawNumber(graphics, 3, 12 + spriteData[8][13], 36, 2, teamState[0][5]);
        drawNumber(graphics, 125, 12 + spriteData[8][13], 40, 2, teamState[1][5]);
        int meter;
        if (activeTeam == 0) {
            meter = powerMeter;
        } else {
            meter = dribbleMeter;
        }
        paintMeter(graphics, meter, 10, 150);
        if (playPhase == 256) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, letterboxHeight);
            graphics.fillRect(0, 160 - letterboxHeight, 128, letterboxHeight);
        }
    }

    private static void paintMeter(Graphics graphics, int value, int x, int y) {
        graphics.setClip(0, 0, 128, 160);
        if (value == 5) {
            value = 0;
        }
        MenuSystem.drawSpriteStrip(graphics, sprites[9], spriteData[9], 4, 3, 5, 6, x, x + 40, y, false);
        int filled = 34 * ((value << 16) / 100) >> 16;
        graphics.setColor(12290048);
        graphics.fillRect(x + 3, y + 3, filled, 3);
        graphics.setColor(14531345);
        graphics.fillRect(x + 3, y + 3 + 1, filled, 1);
        Util.drawSprite(graphics, sprites[9], spriteData[9], 4, x + 18, y, 4, 0);
    }

    private static void drawNumber(Graphics graphics, int x, int y, int anchor, int digits, int value) {
        MenuSystem.formatNumber(value, 0, digits, false, true);
        MenuSystem.drawCasedText(graphics, MenuSystem.textBuffer, 0, digits, x, y, anchor);
    }

    // Projects a world position to screen coordinates (stored in 3..5) and flags visibility in 9
    private static boolean isOnScreen(int[] pl, int viewX, int viewY) {
        int i2 = (pl[0] >> 4) * 16;
        int i3 = (65536 - (6291456 - i2) / 192 >> 8) * (i2 >> 8);
        int i4 = ((pl[1] - 5242880 >> 8) * (12386304 - (6291456 - i3 >> 8) * 192 >> 8) / 80 >> 16) + 189;
        i4 += 8;
        int i5 = (i3 >> 16) + 48;
        pl[3] = i4 - viewX;
        pl[4] = i5 - viewY;
        pl[5] = pl[2] >> 17;
        if (pl[3] > -10 && pl[3] < 138 && pl[4] > -10 && pl[4] < 170) {
            pl[9] = 1;
            return true;
        } else {
            pl[9] = 0;
            return false;
        }
    }

    private static void paintFenceBand(int viewX, int viewY, Graphics graphics) {
        for (int n = 0; n < fenceFrames.length; n++) {
            Util.drawSprite(graphics, sprites[1], spriteData[1], fenceFrames[n], 7 - viewX + n * 8, 128 - viewY, 4, 0);
        }
    }

    private static void initScrollBuffer(Image image, byte[] map, int width, int height) {
        tileImage = image;
        tileMap = map;
        mapWidth = width;
        mapHeight = height;
        lastTileX = Integer.MAX_VALUE;
        lastTileY = Integer.MAX_VALUE;
        scrollBuffer = Image.createImage(136, 168);
        scrollGraphics = scrollBuffer.getGraphics();
    }

    private static void releaseScrollBuffer() {
        tileImage = null;
        tileMap = null;
        scrollGraphics = null;
        scrollBuffer = null;
    }

    // Redraws only the tile rows/columns that scrolled into the 136x168 wrap-around buffer
    private static void drawScrollTiles(int i, int i1, Graphics graphics) {
        int x = i;
        int y = i1;
        Graphics graphics1 = scrollGraphics;
        int i4 = x % 136;
        int i5 = y % 168;
        int i6 = x - lastTileX;
        int i7 = y - lastTileY;
        if (i6 < 0) {
            i6 = -i6;
        }
        if (i7 < 0) {
            i7 = -i7;
        }
        int i8 = i4 >> 3 << 3;
        int i9 = i5 & ~7;
        if (i6 > 8 || i7 > 8) {
            for (int i10 = 0; i10 < 17; i10++) {
                int i11 = (y >> 3) * mapWidth + (x >> 3) + i10 - mapWidth;
                for (int i12 = 21; i12 > 0; i12--) {
                    int i13;
                    if (i11 + mapWidth >= tileMap.length) {
                        i13 = 0;
                    } else {
                        i13 = (tileMap[i11 += mapWidth] & 0xff) << 3;
                    }
                    graphics1.setClip(i8, i9, 8, 8);
                    graphics1.drawImage(tileImage, i8 - (i13 >> 7 << 3), i9 - (i13 & 0x7f), 20);
                    i9 += 8;
                    if (i9 >= 168) {
                        i9 = 0;
                    }
                }
                i8 += 8;
                if (i8 >= 136) {
                    i8 = 0;
                }
            }
        } else {
            if (x >> 3 != lastTileX >> 3) {
                int i10 = i4 >> 3 << 3;
                int i11 = i5 & ~7;
                int i12 = (y >> 3) * mapWidth + (x >> 3);
                if (x > lastTileX) {
                    if ((i10 += 128) >= 136) {
                        i10 -= 136;
                    }
                    i12 += 16;
                }
                int i13 = i12 - mapWidth;
                for (int i14 = 21; i14 > 0; i14--) {
                    int i15;
                    if (i13 + mapWidth >= tileMap.length) {
                        i15 = 0;
                    } else {
                        i15 = (tileMap[i13 += mapWidth] & 0xff) << 3;
                    }
                    graphics1.setClip(i10, i11, 8, 8);
                    graphics1.drawImage(tileImage, i10 - (i15 >> 7 << 3), i11 - (i15 & 0x7f), 20);
                    i11 += 8;
                    if (i11 >= 168) {
                        i11 = 0;
                    }
                }
            }
            if (y >> 3 != lastTileY >> 3) {
                int i10 = i4 >> 3 << 3;
                int i11 = i5 & ~7;
                int i12 = (y >> 3) * mapWidth + (x >> 3);
                if (y > lastTileY) {
                    if ((i11 += 160) >= 168) {
                        i11 -= 168;
                    }
                    i12 += 20 * mapWidth;
                }
                i12--;
                for (int i13 = 17; i13 > 0; i13--) {
                    int i14;
                    if (i12 + 1 >= tileMap.length) {
                        i14 = 0;
                    } else {
                        i14 = (tileMap[++i12] & 0xff) << 3;
                    }
                    graphics1.setClip(i10, i11, 8, 8);
                    graphics1.fillRect(i10, i11, 8, 8);
                    graphics1.drawImage(tileImage, i10 - (i14 >> 7 << 3), i11 - (i14 & 0x7f), 20);
                    i10 += 8;
                    if (i10 >= 136) {
                        i10 = 0;
                    }
                }
            }
        }
        graphics.drawImage(scrollBuffer, -i4, -i5, 20);
        graphics.drawImage(scrollBuffer, -i4 + 136, -i5, 20);
        graphics.drawImage(scrollBuffer, -i4, -i5 + 168, 20);
        graphics.drawImage(scrollBuffer, -i4 + 136, -i5 + 168, 20);
        lastTileX = x;
        lastTileY = y;
    }

    private static void setPosition(int[] pl, int x, int y) {
        pl[0] = x;
        pl[1] = y;
    }

    private static void setTarget(int[] pl, int tx, int ty) {
        int dx = tx - pl[0] >> 16;
        int dy = ty - pl[1] >> 16;
        int distSq;
        int dist = Util.sqrt(distSq = dx * dx + dy * dy);
        int dir = Util.atan(dx, dy);
        if (dist > 35) {
            pl[56] = 1;
        }
        int speed;
        int accel;
        if (pl[56] != 0) {
            speed = pl[54] & 0x1ff;
            accel = pl[55];
        } else {
            speed = pl[41] & 0x1ff;
            accel = pl[38];
        }
        pl[13] = dist * accel >> 8;
        pl[6] = sinTable[dir] * speed >> 7;
        pl[7] = sinTable[dir + 64 & 0xff] * speed >> 7;
        pl[15] = (Util.nextRandom() & 3) << 2;
        pl[30] = (dir + 16 & 0xe0) >> 3;
        activeMask |= pl[14];
    }

    private static boolean shoot(int[] pl, int side, int spread, int power) {
        int slope = 0;
        int onTarget = 0;
        teamState[side][12]++;
        if (power == 0) {
            power = pl[43];
        }
        tackleFlag = false;
        int px = pl[0];
        int py = pl[1] >> 8;
        int keeperX = players[side ^ 1][0][0];
        int keeperY = players[side ^ 1][0][1] >> 8;
        int goalLine = pl[23] == 0 ? 0 : 159;
        int goalLineFixed = goalLine << 8;
        int crossX;
        if (py - keeperY != 0) {
            crossX = px - (py - goalLineFixed) * ((px - keeperX) / (py - keeperY)) >> 8;
        } else {
            crossX = 0;
        }
        int rightGap = 15360 - crossX;
        int leftGap = crossX - 9216;
        int offset = 48 - (pl[0] >> 16);
        int aimX;
        int postSide;
        if (leftGap < rightGap && leftGap >= 0 || leftGap < 0) {
            aimX = offset + spread;
            postSide = -1;
        } else {
            aimX = offset - spread;
            postSide = 1;
        }
        int postX = 48 + postSide * 12 << 16;
        int shotSlope;
        if (py - (goalLineFixed << 8) != 0) {
            shotSlope = (px - postX) / (py - (goalLineFixed << 8));
        } else {
            shotSlope = 0;
        }
        int quadrant = 0;
        if (px > keeperX) {
            quadrant = 1;
        }
        if (py > keeperY) {
            quadrant |= 2;
        }
        if (px > py) {
            quadrant |= 4;
        }
        switch (quadrant) {
            case 0:
            case 1:
                slope = shotSlope;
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
        int slopeDiff;
        if ((slopeDiff = slope - shotSlope) != 0) {
            int startY;
            int meetX;
            int meetY = (meetX = ((startY = pl[1]) - shotSlope * (px >> 8)) / slopeDiff) * slope;
            int ex = (keeperX >> 8) - meetX >> 8;
            int ey = keeperY - (meetY >> 8) >> 8;
            if (ex * ex + ey * ey < 36) {
                onTarget = 1;
            }
        }
        int aimY;
        if (pl[23] == 0) {
            aimY = -(pl[1] >> 16);
        } else {
            aimY = 160 - (pl[1] >> 16);
        }
        kickBall(pl, Util.atan(aimX, aimY), power);
        if ((Util.nextRandom() & 0xff) < 93) {
            onTarget = 1;
        }
        if (onTarget != 0) {
            int vx = ballState[6] >> 4;
            int vy = ballState[7] >> 4;
            int sx = pl[0] >> 8;
            int sy = pl[1] >> 8;
            int kx = players[side ^ 1][0][0] >> 8;
            int ky = players[side ^ 1][0][1] >> 8;
            int kdx = kx - sx;
            int kdy = ky - sy;
            int keeperDist = kdx * kdx + kdy * kdy;
            int speedSq = vx * vx + vy * vy >> 8;
            int flightTime = 0;
            if (speedSq >> 8 != 0) {
                flightTime = Util.sqrt(keeperDist / (speedSq >> 8));
            }
            if (flightTime != 0) {
                int lift = 6144 * (256 / flightTime) + 71 * flightTime << 4;
                int vz = 3 * (lift >> 2) + (lift >> 10) * ((pl[44] << 8) / 99);
                ballState[8] = vz;
            }
            if (ballState[8] <= 0) {
                ballState[8] = 69632;
            }
        } else {
            ballState[8] = 69632;
        }
        ballState[11] = 0;
        MusicPlayer.playPrimary(0, false);
        return true;
    }

    private static void switchActivePlayer(int[] pl, int side, int power, int slot) {
        powerMeter = 5;
        sprintFlag = false;
        dribbleFlag = false;
        int[] receiver;
        int dx = (receiver = players[side][slot])[0] - ballState[0] >> 8;
        int dy = receiver[1] - ballState[1] >> 8;
        int angle = Util.atan(dx >> 8, dy >> 8);
        int distSq = dx * dx + dy * dy >> 16;
        int lift = 0;
        int lob;
        int speed;
        if ((lob = power < 0 ? 1 : 0) == 0) {
            int dist;
            int scaled = (dist = Util.sqrt(distSq)) * 18841;
            int num;
            int ratio;
            speed = 450 + (ratio = (num = (dist << 16) + (((scaled >> 8) * (scaled >> 8) >> 8) * 244 >> 1)) / scaled) * 32;
        } else {
            int padded;
            int dist;
            int horizontal;
            if ((horizontal = (dist = Util.sqrt(padded = distSq + 576)) << 6 >> 4) < 4) {
                horizontal = 4;
            }
            if (horizontal > 300) {
                horizontal = 300;
            }
            int ratio;
            int vertical = (ratio = (dist << 14) / horizontal) + 1536;
            speed = horizontal << 1;
            lift = vertical * 36408 >> 9;
        }
        kickBall(pl, angle, speed);
        ballState[8] = lift;
        ballState[11] = 1;
        ballState[12] = slot;
        setPlayerAction(receiver, teamState[side], 0, 0, 5);
        if (lob != 0) {
            receiver[26] = 72;
            receiver[27] = 72;
        }
        MusicPlayer.playPrimary(0, false);
    }

    private static void initPlayer(int[] pl, int[] team, int slot) {
        pl[10] = slot;
        pl[14] = 1 << (3 - slot) * 2 + team[0];
        pl[23] = team[4];
        if (pl[23] == 1) {
            pl[29] = 1;
            return;
        }
        pl[29] = -1;
    }

    private static void resetPlayState() {
        passFlag = false;
        sprintFlag = false;
        passTarget = null;
        passFlag = false;
        sprintFlag = false;
        powerMeter = 5;
        dribbleFlag = false;
        tackleFlag = false;
        dribbleMeter = 0;
    }

    private static void setPlayerAction(int[] pl, int[] team, int tx, int ty, int action) {
        if (tx >= 0 && ty >= 0 && tx <= 6291456 && ty <= 10485760) {
            if (team[0] == 0 && (action == 10 || action == 11)) {
                action = 8;
            }
            if (action == -1) {
                action = 2;
            }
            int row = action * 4;
            pl[17] = action;
            pl[22] = spriteData[4][row + 0] & 0xff;
            pl[21] = spriteData[4][row + 1];
            pl[18] = spriteData[4][row + 2];
            pl[27] = 0;
            pl[15] = 0;
            pl[56] = 0;
            pl[39] = -1;
            byte flags;
            if (((flags = spriteData[4][row + 3]) & 1) != 0) {
                setTarget(pl, tx, ty);
            }
            if ((flags & 2) != 0) {
                activeMask &= ~pl[14];
            }
            if ((flags & 4) != 0) {
                team[3]++;
            }
            if ((flags & 8) != 0) {
                if (pl[0] < 3145728) {
                    pl[30] = 8;
                } else {
                    pl[30] = 24;
                }
            }
            if ((flags & 0x10) != 0) {
                if (pl[23] == 0) {
                    pl[30] = 16;
                } else {
                    pl[30] = 0;
                }
            }
            if ((flags & 0x20) != 0) {
                pl[27] = 18;
            }
            if (action == 2) {
                pl[60] = 0;
                activeMask &= ~pl[14];
                return;
            }
            if (action == 5) {
                pl[26] = 18;
                return;
            }
            if (action == 6) {
                pl[56] = 0;
                pl[26] = 0;
                pl[35] = 0;
                pl[13] = 10000;
                pl[32] = -1;
                pl[31] = -1;
                pl[33] = -1;
                pl[20] = 1;
                pl[27] = 0;
                resetPlayState();
                if (team[0] == 0) {
                    keyState &= ~0x10;
                    int vx = pl[6];
                    int vy = pl[7];
                    if (vx * vx + vy * vy <= 0) {
                        pl[22] = 32;
                        activeMask &= ~pl[14];
                        pl[6] = 0;
                        pl[7] = 0;
                        if (pl[23] == 0) {
                            pl[30] = 16;
                        } else {
                            pl[30] = 0;
                        }
                        ballState[13] = 0;
                        ballState[14] = pl[29] * 5 << 16;
                        return;
                    }
                    pl[30] = (Util.atan(pl[6], pl[7]) + 16 & 0xe0) >> 3;
                    return;
                }
                pl[47] = (Util.nextRandom() & 0xff & 0xf) - 7;
                pl[7] = pl[29] * (pl[41] & 0x1ff) << 9;
                activeMask |= pl[14];
                pl[6] = 0;
                if (pl[23] == 0) {
                    pl[30] = 16;
                } else {
                    pl[30] = 0;
                }
                ballState[13] = 0;
                ballState[14] = pl[29] * 5 << 16;
                return;
            }
            if (action == 8) {
                if (team[0] != 0) {
                    int[] opponent = activePlayers[team[0] ^ 1];
                    pl[61] = 0;
                    int mx = pl[0] + (opponent[0] - pl[0] >> 2);
                    int my = pl[1] + (opponent[1] - pl[1] >> 2);
                    pl[25] = opponent[30];
                    setTarget(pl, mx, my);
                    return;
                }
                pl[13] = 10000;
                if ((activeMask & pl[14]) == 0) {
                    keyState &= ~0x10;
                    pl[22] = 32;
                    pl[6] = 0;
                    pl[7] = 0;
                    if (pl[23] == 0) {
                        pl[30] = 16;
                        return;
                    }
                    pl[30] = 0;
                    return;
                }
            } else {
                if (action == 17 || action == 18) {
                    setTarget(pl, tx, ty);
                    pl[27] = pl[13] * 100;
                    return;
                }
                if (action == 10 || action == 11) {
                    int gx;
                    int gy;
                    if (action == 10) {
                        if (ballState[10] == 0) {
                            gx = ballState[0] + (ballState[6] << 2);
                            gy = ballState[1] + (ballState[7] << 2);
                        } else {
                            gx = ballState[0];
                            gy = ballState[1];
                        }
                    } else {
                        int[] opponent = activePlayers[team[0] ^ 1];
                        if ((activeMask & opponent[14]) != 0) {
                            gx = opponent[0] + (opponent[6] << 4);
                            gy = opponent[1] + (opponent[7] << 4);
                        } else {
                            gx = opponent[0];
                            gy = opponent[1];
                        }
                    }
                    setTarget(pl, gx, gy);
                    pl[13] = 10;
                    pl[25] = 40000;
                    pl[26] = 8;
                    return;
                }
                if (action == 16) {
                    activeMask |= pl[14];
                    int dir = pl[30] << 3;
                    int ballDir;
                    int diff;
                    if ((diff = (ballDir = Util.atan(ballState[0] - pl[0] >> 8, ballState[1] - pl[1] >> 8)) - dir) < 0) {
                        diff = -diff;
                    }
                    if (diff > 128) {
                        diff = 256 - diff;
                    }
                    if (diff <= 64) {
                        dir = ballDir;
                    }
                    pl[6] = sinTable[dir] * (pl[41] & 0x1ff) >> 8;
                    pl[7] = sinTable[dir + 64 & 0xff] * (pl[41] & 0x1ff) >> 8;
                    pl[13] = 36;
                    pl[30] = (dir + 16 & 0xe0) >> 3;
                    return;
                }
                if (action == 3) {
                    if (pl[10] == 0 && (ty < 0 || ty >= 10485760)) {
                        if (ty < 0) {
                            setTarget(pl, tx, 100);
                            return;
                        }
                        setTarget(pl, tx, 10420224);
                        return;
                    }
                } else {
                    if (action == 12) {
                        pl[27] = 18;
                        return;
                    }
                    if (action == 9) {
                        pl[27] = 8;
                        return;
                    }
                    if (action == 26) {
                        pl[15] = 0;
                        pl[27] = 9;
                        pl[13] = 18;
                        pl[6] = ballState[6] >> 2;
                        pl[7] = ballState[7] >> 2;
                        activeMask |= pl[14];
                        int ballDir;
                        int facing;
                        if ((facing = ((ballDir = Util.atan(ballState[0] - pl[0] >> 16, ballState[1] - pl[1] >> 16)) + 16 & 0xe0) >> 3) == 22
                                || facing == 8) {
                            facing -= 4;
                        }
                        pl[30] = facing;
                        return;
                    }
                    if (action == 27) {
                        pl[27] = 54;
                        return;
                    }
                    int script;
                    if (action == 22 && (script = pl[48]) != 7 && script != 8) {
                        activeMask |= pl[14];
                        pl[6] = sinTable[pl[30] << 3] * (pl[41] & 0x1ff) >> 7;
                        pl[7] = sinTable[(pl[30] << 3) + 64 & 0xff] * (pl[41] & 0x1ff) >> 7;
                        pl[22] = 8;
                    }
                }
            }
        }
    }

    private static void initTeamState(int[] state, int team, int side) {
        state[2] = 0;
        state[3] = 0;
        state[5] = 0;
        state[6] = 0;
        state[7] = 0;
        state[8] = 0;
        state[11] = 0;
        state[12] = 0;
        state[13] = 0;
        state[14] = 0;
        state[0] = team;
        state[4] = side;
        teamState[team][9] = 1;
        for (int slot = 0; slot < 4; slot++) {
            initPlayer(players[team][slot], state, slot);
        }
    }

    private static void setTeamFormation(int[] state, int formation, boolean z) {
        state[2] = formation;
        int team = state[0];
        int[][] squad = players[team];
        state[3] = 0;
        switch (formation) {
            case 1:
            case 8:
            case 10:
                stateCounter = 72;
                resetPlayState();
                for (int slot = 1; slot < 4; slot++) {
                    setPlayerAction(squad[slot], state, 0, 0, 2);
                }
                if (activeTeam == team && squad[0][1] >> 16 < 10) {
                    squad[0][1] = 655360;
                }
                if (activeTeam == team && z) {
                    int row = 10;
                    if (state[4] == 0) {
                        row = 150;
                    }
                    setPlayerAction(squad[0], state, 3145728, row << 16, 15);
                    activePlayers[team] = squad[0];
                    pendingPlayer = squad[0];
                    return;
                }
                break;

            case 2:
                resetPlayState();
                for (int slot = 0; slot < 4; slot++) {
                    setPlayerAction(squad[slot], state, 0, 0, 2);
                }
                activePlayers[team] = squad[3];
                return;

            case 3: {
                int scorer = selectedPlayer;
                int roll;
                int cx;
                int cy;
                if ((roll = Util.nextRandom() & 0xff) > 128) {
                    cx = squad[scorer][0] >> 16;
                    cy = squad[scorer][1] >> 16;
                } else {
                    int shift = roll * 48 >> 8;
                    if (squad[scorer][0] < 3145728) {
                        cx = 1 + shift;
                    } else {
                        cx = 95 - shift;
                    }
                    cy = 1;
                    if (state[4] == 1) {
                        cy = 159;
                    }
                }
                int gx = cx << 16;
                int gy = cy << 16;
                setPlayerAction(squad[scorer], state, gx, gy, 3);
                squad[scorer][13] -= scorer;
                for (int slot = 2; slot <= 3; slot++) {
                    setPlayerAction(squad[slot], state, gx, gy, 3);
                    squad[slot][13] -= slot;
                }
                break;
            }

            case 4:
                for (int slot = z ? 0 : 1; slot < 4; slot++) {
                    setPlayerAction(squad[slot], state, 0, 0, 2);
                }
                break;

            case 6:
                return;

            default:
                break;
        }
    }

    private static void resetSetPieceCounter(int[] state, int value) {
        state[6] += value * state[9];
        state[7] = (state[6] - state[8]) * 100 / 7500;
        if (state[7] > 100) {
            state[7] = 100;
        }
    }

    private static void chooseMarkedDefender() {
        setPieceCounter = 72;
        int n = 1;
        distances[0] = 500;
        int bx = ballState[0];
        int by = ballState[1];
        for (int slot = 1; slot <= 3; slot++) {
            int[] pl;
            int dist = ((pl = players[0][slot])[0] - bx >> 8) * (pl[0] - bx >> 8) + (pl[1] - by >> 8) * (pl[1] - by >> 8);
            indices[n] = slot;
            distances[n] = dist;
            n++;
        }
        sortedCount = 4;
        Util.insertionSort(4, distances, indices);
        if (sortedCount > 4) {
            sortedCount = 4;
        }
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.cyreria.GameMIDlet;

public class GameEngine extends Canvas implements Runnable {
   public static int lastOrientation = -1;
   public static int lastMode = -1;
   public static FIFA2007 mainGame;
   public static DataUtil resourceLoader;
   public static MenuRenderer menuSystem;
   public static FifaSound soundPlayer;
   private static boolean busy;
   public static Thread thread;
   private static byte[] keyMap;
   public static int inputFlags;
   private static int[][] animFrames;
   private static int[][] frameTable;
   private static byte[] stateTable;
   private static int[] actionTable2;
   private static int[][][] units;
   private static int[][][] extraUnits;
   public static int countdownStart = 3;
   private static int tickMillis;
   private static int speedScale;
   private static int startTime;
   private static int elapsedMinutes;
   private static int elapsedSeconds;
   private static boolean active = true;
   public static int level;
   private static int[] choiceTable;
   private static int choiceFlags;
   private static int choiceCount;
   private static int targetY;
   private static int lungeForce;
   private static int midShade;
   private static int endShade;
   private static int aggression;
   private static int[] idleFrame;
   private static int[] targetX;
   private static int[] targetY2;
   private static int[] pointZ;
   private static int[] screenX;
   private static int[] screenY;
   private static int[] screenZ;
   public static int[][] counters;
   private static int[] playerState;
   private static int meterA;
   private static int meterB;
   private static int currentSide;
   private static int[] currentFrame;
   private static int[] inputQueue;
   private static int[][] cellGrid = {};
   private static int[] dirTableNormal;
   private static int[] dirTableAlt;
   private static int queueHead;
   private static int queueTail;
   private static int lastDir;
   public static int phase;
   public static int gameMode;
   public static int turnOwner;
   public static int hitPoints;
   private static int jumpTimer;
   private static int shotCooldown;
   public static int facing;
   public static int resultCode;
   private static int savedVelX;
   private static int savedVelY;
   private static int savedVelZ;
   private static int frameIndex2 = 0;
   private static int[] sinTable;
   private static int[] activeWorm;
   private static int[] flaggedWorm;
   private static int[] ballWorm;
   private static int[] grabbedSegment;
   private static int[] oppNearCandidate;
   private static int[] oppFarCandidate;
   private static int[] activeUnit;
   private static int[] leftTarget;
   private static int[] spareSlots;
   private static int[] rightTarget;
   private static int[] ballFlight;
   private static int[] scratch;
   private static int[][] zoneBounds;
   private static int[][] drawOrder;
   private static int[] segmentCounts;
   private static int fieldWidthScaled;
   private static int fieldHeightScaled;
   private static int[] slotValues;
   private static int lastHitSide;
   private static int[] victimList;
   private static int cooldown;
   private static int lastAngle;
   private static int attackMode;
   private static int attackDelay;
   private static int[] margins;
   private static int facingDir;
   private static boolean heightsChanged;
   private static boolean readyFlag;
   private static byte[][][] cellOccupants;
   private static boolean fireRequestedB;
   private static boolean keyLock;
   private static boolean turnDone;
   private static boolean aimLocked;
   private static boolean hitFlag;
   private static boolean retreating;
   private static boolean dropRequested;
   private static boolean strikeFlag;
   private static boolean hit;
   private static boolean skipTurn;
   private static boolean inZone;
   private static boolean aiEnabled;
   private static boolean turnEnded;
   private static int zoneIndex;
   private static boolean switchToB;
   private static boolean switchToA;
   private static boolean moveRight;
   private static boolean moveLeft;
   private static boolean jumpFlagA;
   private static boolean jumpFlagB;
   private static boolean stopFlag;
   private static boolean spareFlag;
   private static boolean[][] blockedCells = {{false, false, false}, {false, false, false}};
   private static int[][] strengths = {{0, 0, 0}, {0, 0, 0}};
   private static int[][][] currentAreas;
   private static int[][][] savedAreas;
   private static int[][][] rangeBounds;
   private static int[][] bounds;
   private static int[][] sizes;
   private static int[][] zones;
   private static boolean dirty;
   private static int[] turnCursor;
   private static boolean[][] slotFilled;
   private static int turnIndex;
   private static int aimA;
   private static int aimB;
   private static int[] actionTable;
   private static int timer;
   private static int jumpCooldown = 0;
   private static int idleTimer = 0;
   private static byte[] sceneData = {};
   private static byte[] sceneBytes;
   private static int textId = 1;
   private static int subState;
   private static int exitCounter;
   private static int pauseTicks;
   private static int stopCount;
   private static int fieldTicks;
   private static int menuCounter;
   private static int spawnCounter;
   private static int delayFrames;
   private static int demoTimer = 0;
   private static int screenState = 0;
   private static char[] message;
   private static boolean musicOn = true;
   private static boolean soundOn = false;
   private static boolean showHelp = false;
   private static boolean helpShown;
   private static Image titleImage;
   public static boolean repaintNeeded;
   public static int pendingAction;
   public static int gameTicks;
   public static int currentState;
   public static int previousState;
   public static boolean exitRequested = false;
   public static boolean paintPending = false;
   public static long elapsedMillis;
   public static boolean stateChanged = false;
   public static int nextState;
   public static int pendingState;
   public static int customMessage = 0;
   private boolean inputActive = false;
   private static boolean dirtyScreen = false;
   private static String[] soundFiles = {"whistle1", "whistle2", "crowd"};
   private static String[] musicFiles = {"music"};
   public static boolean mirrored;
   public static char[][] teamNames;
   public static char[][] names;
   public static char[][][] wormFrames;
   private static byte sideIndex = 0;
   public static byte[][] wormFrameIndex;
   public static byte[] flags;
   public static byte[] cellBytes;
   private static int[][] wormStats;
   private static int[] wormStatsIndex;
   private static boolean dataLoaded = false;
   public static boolean dataReady = false;
   private static Image loadingImage;
   public static int loadTotal;
   public static int loadDone;
    /**
     * Indexed by MenuRenderer.currentLang; createLoadingText() uses the first entry when
     * that index is negative.
     */
    private static String[] loadingTexts = { "Loading", "Chargement", "Ladt", "Caricamento", "Cargando" };
   public static int errorFlag;
   public static int selectedItem = -1;
   public static byte[][] soundData = {};
   public static byte[] soundFlags = {0, 0, 0};
   public static boolean[] channelFlags = {false, false, false, false, false, false};
   public static boolean loadedFlag = false;
   private static byte blinkPhase;
   private static int[] blinkColorsA = {};
   private static int[] blinkColorsB = {};
   private static int[] teamColors = {};
   public static int teamColorA;
   public static int teamColorB;
   private static Image goalImage;
   private static byte[] frameData;
   private static short[] frameShorts;
   private static byte[] animStates;
   private static int alertTicks;
   private static int offsetX;
   private static Image hintImage;
   private static byte[] cellSizes;
   private static char[] charMap = {};
   private static byte[] spriteRects;
   private static int fieldWidth = 70;
   private static int fieldHeight = 37;
   private static int innerWidth = 176 - GameEngine.fieldWidth - 4;
   private static int fieldY = 208 - GameEngine.fieldHeight - 2 - 10;
    private static int[][] hudRects = {{46, 10, 37, 2}, {10, 10, 37, 1}, {82, 10, 37, 1}, {1, 178, 100, 0}, {27, 189, 3, 6},
            {30, 189, 66, 7}, {96, 189, 1, 8}, {29, 190, 33, 3}, {63, 190, 33, 4}, {29, 190, 69, 5}};
   private static int columnStep = 1;
   private static int barMaxWidth = 66;
   private static char[] labelChars;
   private static int[] labelLengths;
   private static Image backgroundImage;
   private static byte[] labelBytes;
   private static Image iconImage;
   private static byte[] iconBytes;
   private static byte fontStyle = 0;
   private static int scrollTicks = 0;
   private static int scrollOffset = 0;
    private static final int[] originOffset = new int[]{48, 319};
   private static final int[] cornerOffset = {1197, 32};
  private final static int[] centerPoint = { 814, 510 };
   private static int[][] cellIndex;
   private static int[][] pathNodes = {};
   private static int[][] pathEdges = {};
   private static int[][] pathCosts = {};
   private static int[][] pathCounts = {};
   private static int[][] pathWeights = {};
   private static int[][] pathLengths = {};
   private static int[] pathHeads = {};
   private static int[] pathTails = {};
	// animated marker positions {x, y, -, -}
	private static int[][] arcSpecs = { { 48, 319, -30, 60 }, { 1197, 32, -140, 100 }, { 814, 510, -317, 100 },
			{ 1963, 223, -210, 80 } };
   private static int[][] centerPoints;

    private static int[]         dotRect    = { 3, 2, 6, 4 };
   public static int colorScheme;
   public static int mapIndex;
   private static int[][] overlayLayout;
   private static int[][] playerScreenPositions;
   private static int[] ballScreenPos;
   private static int particleFrame;
   private static Image netImage;
   private static byte[] netData;
   private static int[] slotCounts = {};
   private static final int[][] emptyGrid = new int[0][0];
   private static final int[][] emptyList = new int[0][0];
   private static Image[][][] playerImages;
   private static byte[][] playerMeshData;
   private static byte[] dataBuffer;
   /**
    * Group sizes of each formation index (counters[side][1], the same index as savedAreas): the
    * number of groups, then the players in each group from the back; the ten slots after the
    * keeper are shared out in that order. They are the line-ups of MenuRenderer's
    * rosterCounts, which colours the menu's preview by group and matches the formation names.
    */
   private static int[][] formations = {{3, 4, 4, 2}, {3, 4, 5, 1}, {3, 5, 4, 1}, {3, 3, 4, 3}, {3, 3, 5, 2},
      {3, 4, 3, 3}, {3, 4, 5, 1}, {3, 4, 5, 1}, {3, 4, 4, 2}, {3, 5, 3, 2}};
   private static int[][] formationsB;
   private static int bufferIndex;
   private static byte[] sourceBuffer;
   private static byte[] pointerData;
   private static short[] shortBuffer;
   private static int frameRate = 25;
   private static int tempA;
   private static int lastBallY;
   private static int longTimer;
   private static short[] overlayShorts;
   private static Image wormImage;
   private static Image backBuffer;
   private static Graphics backBufferGraphics;
   private static int bufferedByte;
   private static int mapHeightTiles;
   private static int lastDrawX;
   private static int interruptTimer;
   private static short[] sampleShorts;
   private static int commandPhase;
   private static int commandTimer;
   private static int cheatLevel;
   private static byte commandCode;
   private static byte commandKind;
   private static byte[] hintBytes;
   public static byte loadFlag;
   private static Image[] buttonImages;
   private static boolean toggleFlag = false;
   private static int pendingCode = -1;
   private static int lastCodeB = -1;
   private static boolean gameOver = false;
   private static char[] textSource;
   private static short[] sampleShortsB;
   private static int commandStep;
   private static byte commandArg;
   private static int tempC;
   private static byte commandFlag;
   private static byte[] sampleBytes;
   private static int[] tempBuf;
   private static int commandIndex = 0;
   private static int menuTick = 0;
   private static int stepCounter = 0;
   private static int cursorTick = 0;
   private static int loopCount = 0;
   private static boolean wasPaused;

	public static int keyState;
    public static int difficulty = 1;

	private static boolean altAnimation;

    public static int            keyStateData;
                // 256-entry sine table
    private static int[]         activeFrame;
    private static boolean       alertFlag;
           // collision grid: [column][row][count, ids...]
    private static int filledCount;
    /**
     * Squared distance, in offsets shifted right by 8, left by the last findNearestUnit call. It
     * stays 1073741824 when no unit qualified.
     */
    private static int distanceMeasure;
    private static byte buffer[];
    private static Image overlayImage;
    private static int pendantOffset;
    /**
     * Per side and lane: whether the reference y from layoutUnits falls inside that lane's
     * rangeBounds.
     */
    private static boolean[][] inRange = new boolean[][]{new boolean[3], new boolean[3]};
    /**
     * Per side and lane: the reference y mapped proportionally into the lane.
     */
    private static int[][] positions = new int[][]{new int[3], new int[3]};
    public static byte[] cheatPos = new byte[]{0, 0, 0};
    private static byte lastCode;
    private static int counter2;
    private static short[] fieldTable;
    private static short[] commandBuffer;
    private static int[] areas;
    private static int cycleCount = 0;
  public static int attackMask;
  private static int animTick;
  private static boolean inBounds;
  private static char[] hintText;
  private static int[][] anchorPoints = { { 131, 339 }, { 814, 510 }, { 1963, 223 }, { 1279, 52 } };
  private static int levelIndex;
  private static int segmentEnd;
  private static int cameraWorldY = 0;

	/* target/state variables used by the camera-follow and turn routines */
	private static int targetX2;
	private static int frameCount;

	/* cached path buffers, cleared by beginTurn */
	private static int[] cachedPathA;
	private static int[] cachedPathB;
	private static boolean altKeyDown;
	private static boolean hasPath;
	private static boolean jumping;

	private static int cursorX;
	private static int cursorY;
    private static int clockStart;
    /**
     * Recomputed on every frame the clock runs, and the time limit can only end the period while
     * it is true.
     */
    private static boolean limitTime = true;
    private static int stateDelay;
    public static int controlScheme;
    /**
     * A value of -1 means state 2 is not stepping through players; otherwise it is the slot being
     * shown, 0..10.
     */
    private static int animIndex = 0;
    /**
     * Teams with flag [0] == 1 leave state 16 only once this is set. A press made before the timer
     * ran out stays latched until then.
     */
    private static boolean throwPending;
    /**
     * One-shot flags: each handler clears the flag it consumes, so one press moves one step.
     */
    private static boolean moveUp;
    private static boolean moveDown;
    /**
     * Left true in state 65536 only while `ballFlight[2]` is 0. A change from the previous frame
     * sets `segmentWidths[0]` to 176, so the hint line starts again from the right edge.
     */
    private static boolean boostFlag;
    private static boolean redrawNeeded;
    public static int selectedIndex = -1;
    private static Image cornerFlagImage;
    private static byte[] dataBytes;
    private static int drawCount;
    private static Image panelImage;
    private static short[] markerPos;
    private static int currentLevel;
    private static byte currentSegmentType;
    private static boolean showBanner = false;
    private static byte aiDifficulty;
    private static boolean focusChanged;
    private static int extraTimeScale;
    /**
     * Clock start for the current period, set by advanceScheme to 0, 45 or 15.
     */
    private static int periodOffset;
    private static int extraTime;
    private static int framesAtLevel;
    public static int tieBreakMode;
    private static int[] thirdSlotBackup;
    private static int[] activeUnit_;
    /**
     * Cleared at each new period. In state 4 its x is set to -262144 when it is in action 86.
     */
    private static int[] pendingVictim;
    private static int restartType;
    private static int overtimeScore;
    private static int Cur_X;
    private static int Cur_Y;
    public static int menuSelection;
    public static char[][][] charTiles;
    public static byte[][] angleTable;
    /**
     * Only slot 0 is written here, and several states reset it to 220.
     */
    private static int[] clipSize = new int[2];
    private static int stepCount = 0;
    private static byte[] byteData;
    private static int byteCursor;
    private static int byteLimit;
    private static short[] shortData;
    private static int shortCursor;
    private static int shortLimit;
    private static char[] charBuffer;
    private static int auxIndex = 0;
    private static int auxCount = 0;
    private static boolean cameraReset;
    private static int cooldown2;
    private static boolean dropped;
    private static boolean retargetNeeded;
    /**
     * Index 0..2 of the zones row last matched by findZone. Modes 0 and 1, together with inBounds,
     * set flag2 in updateAiTargets and turn the pass flags into hasPath in finishCharge.
     */
    private static int aimMode;
    private static boolean keepFar;
    private static boolean keepNear;
    private static boolean refreshNeeded;
    private static final int[] resourceSizes = {1197, 32};
    private static byte[] resourceData;
    private static int resourceOffset;
    private static byte[] streamBuffer;
    private static int streamPos;
    private static int streamLength;
    private static int loadStep;
    private static int loadProgress = 0;
    private static int ballThrowStage;
    private static int[][] layoutRects = {{46, 10, 37, 2}, {10, 10, 37, 1}, {82, 10, 37, 1}, {1, 178, 100, 0}, {27, 189, 3, 6},
            {30, 189, 66, 7}, {96, 189, 1, 8}, {29, 190, 33, 3}, {63, 190, 33, 4}, {29, 190, 69, 5}};
    private static byte[] resourceBytes;
    private static int[] sequence = {3, 2, 6, 4};
    private static byte[] bufferBytes;
    /**
     * Indexed by action 0 to 44 while the view is flipped. A nonzero entry replaces the action and
     * zero keeps it.
     */
    private static byte[] animRemap = {0, 0, 0, 0, 0, 0, 0, 0, 0, 11, 12, 9, 10, 0, 0, 0, 18, 19, 16, 17, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 39, 40, 37, 38, 43, 44, 41, 42};
    private static byte[] script;
    /**
     * Runs from 1 to 8 and is passed to loadTutorial as the number of header words to sum.
     */
    private static int levelIndex2 = 1;
    private static int checksum;
    private static int delayCounter = 0;
    private static int scriptState = 0;
    private static boolean soundEnabled = true;
    private static boolean aborted = false;
   private static boolean paused = false;
    public static byte[] tags;
    private static Image splashImage;
    private static int tickCount = 0;
    private static final int[] layoutOffsets = {48, 319};
    private static byte[] levelData;
    private static byte[] textData;
    private static int elapsedTime;
    private static Image fontImage;
    private static Graphics bufferGraphics;
    private static short[] paletteData;
    private static int loopCounter;
    private static boolean initialized = false;
    private static byte lastKeyCode;
    private static int pendingEvent = 0;

    public static DataUtil imageLoader;

    public static MenuRenderer renderer;

    public static FifaSound soundManager;

    /**
     * paint() draws nothing until the constructor has set this, though it still clears
     * paintPending.
     */
    private static boolean ready;
    /**
     * The opcode read most recently; run() and changeState() test it against 7 together with
     * scriptState.
     */
    private static int opcode;
    /**
     * Frames left before the interpreter reads again; script opcode 15 sets it.
     */
    private static int waitTicks;
    private static int argA;
    private static int argB;
    private static int argC;
    private static int argD;
    /**
     * Team index that opcodes 1, 5, 10 and 11 use to pick units[channel]; opcode 3 sets it.
     */
    private static int channel;
    private static boolean flagH = false;

    public static boolean needRedraw;
    public static int splashTime;
    public static long frameTime2;
    public static int hidden = 0;
    private static boolean debugEnabled = false;
    private static String[] sfxNames = { "whistle1", "whistle2", "crowd" };
    private static String[] musicNames = { "music" };
    public static char[][] labels;

    private static int[][] matrix;
    private static int[] values;
    private static boolean caseReady = false;
    public static int cursorX2;
    public static int cursorY2;

    // Key sequences; each ends with a negative value
    public static byte[][] cheatCodes = { { 1, 1, 4, 8, 4, 8, -1 }, { 2, 2, 4, 8, 4, 8, -1 }, { 2, 2, 2, 1, 1, 1, 4, 4, 8, 8, 2, -1 } };
    /**
     * Toggled when sequences 0 and 1 complete; run() applies the effect and clears the flag in the
     * same pass.
     */
    public static boolean[] cheatDone = { false, false, false, false, false, false };
    /**
     * Set when sequence 2 is entered on the menu; sequences 0 and 1 only take effect after that.
     */
    public static boolean cheatActive = false;

    /**
     * Puts a panel of width fieldWidth against the right edge of the 176-pixel-wide screen, with a
     * 4-pixel margin.
     */
    private static int minX = 176 - GameEngine.fieldWidth - 4;

    /**
     * Puts a panel of height fieldHeight near the bottom of the 208-pixel-high screen, 12 pixels
     * up in all.
     */
    private static int maxY = 208 - GameEngine.fieldHeight - 2 - 10;

    private static int rowY = 1;

    private static int frameTime = 66;

    private static Image ballImage;

    private static int scrollX = 0;

    private static int scrollY = 0;

    private static int[][] entityPos;

    private static int[][] drawList;

    private static int lineHeight = 25;

    private static short[] overlayIndex;

    private static int cachedX = -1;

    private static int menuCursor = 0;

    private static int cameraTurn = 0;
    private static boolean statusFlag = false;
    public static int errorCode;

    private static Image glyphImage;

    private static byte[]   titleData;
    private static byte[]   frameIndex;
    private static short[]  goalPos;
    private static int      nameOffsetX;
    private static int      secondOffsetX;
    private static int[][]  cameraScale;
    private static int      recordIndex;

    private static byte[]  flagBytes;
	private static boolean showTitle = false;
	private static byte[] cornerFlagData;
	private static int[][] portalPos = { { 131, 339 }, { 814, 510 }, { 1963, 223 }, { 1279, 52 } };
	private static int[] tileCounts = { 4, 7, 5, 7 };
	private static byte segmentKind;
	private static int cachedY = -1;
   private static boolean stateFlag = false;
   private static int initialDelay = 70;
   /**
    * Track outlines as world-pixel points, drawn through drawPolyline together with the current
    * camera position.
    */
   private static int[][] leftBoundary = {{131, 339}, {48, 319}, {1197, 32}, {1279, 52}};
   private static int[][] leftInnerLine = {{624, 176}, {707, 196}};
   private static int[][] rightBoundary = {{131, 339}, {814, 510}, {1963, 223}, {1279, 52}};
   private static int[][] lowerMarking = {{196, 356}, {389, 308}, {859, 425}, {668, 473}, {536, 441}, {599, 425},
         {385, 372}, {324, 387}};
   private static int[][] upperMarking = {{1343, 69}, {1152, 116}, {1622, 234}, {1815, 186}, {1687, 154},
         {1622, 170}, {1408, 116}, {1471, 101}};
   private static int[][] centerLine = {{707, 196}, {1387, 366}};
   /**
    * Offsets of an arc's bounding box from its centre as {dx, dy, width, height}: a large arc is a
    * 300 by 76 ellipse whose top-left is 150 left of and 38 above the centre.
    */
   private static int[] largeArcBounds = {-150, -38, 300, 76};
   private static int[] smallArcBounds = {-18, -5, 35, 10};
   /**
    * Each entry is {centreX, centreY, startAngle, arcAngle}; the middle one at (1006, 271) sweeps
    * the full 360 degrees.
    */
   private static int[][] largeArcs = {{560, 382, -8, 108}, {1006, 271, 0, 360}, {1452, 159, -82, -105}};
   private static int[][] smallArcs = {{48, 319, -30, 60}, {1197, 32, -140, 100}, {814, 510, -317, 100},
         {1963, 223, -210, 80}};
   /**
    * Same layout for the filled marker dots: a 6 by 4 ellipse whose top-left is 3 left of and 2
    * above the point.
    */
   private static int[] dotBounds = {3, 2, 6, 4};
   /**
    * One colour pair per scheme: the first draws the left boundary, the inner line and the first
    * two small arcs, and the second draws every other line, arc and dot.
    */
   private static int[][] schemeColors = {{11251347, 13158575}, {13362621, 13362621}, {11253396, 12833454},
         {14277081, 16777215}, {10729121, 11981498}};
   /**
    * Position playback jumps to when it reaches replayStartPos while not paused.
    */
   private static int replayResumePos;
   /**
    * Stepping never stops on this position; reaching it pauses interactive playback and ends
    * non-interactive playback.
    */
   private static int replayStartPos;
   /**
    * Values 0 and 1 give interactive playback with on-screen buttons; any other value plays
    * through without controls.
    */
   private static byte replayMode;
   public static byte blinkCounter;
   /**
    * Button rectangles in groups of four (width, height, x and y offset): 0-3 left, 4-7 middle
    * while paused, 8-11 middle while playing, 12-15 right; buttonFrames[5] also sizes the bottom
    * bar.
    */
   private static byte[] buttonFrames;
   /**
    * -1 means no caption; once a caption record sets it, the caption keeps being drawn on later
    * frames until another record changes it.
    */
   private static int captionSet = -1;
   private static int captionIndex = -1;
   private static byte demoState;
    private static int[] ballOrigin = new int[2];
    private static int messageIndex = 1;
    private static int messageKind;
    private static int messageType = 0;
    private static char[] messageText;
    /**
     * When set, the end of sound loading puts state back to savedState before switching to
     * menuSelection.
     */
    public static boolean restorePending = false;
    public static int savedState;
    public static int followingState;
    public static int soundReload = 0;
    private static String[] soundNames = {"whistle1", "whistle2", "crowd"};
    private static boolean resumePending = false;
    public static boolean resumeAvailable = false;
    public static int extraSteps;
    public static int extraDone;
    public static int loadError;
    private static byte blinkFrame;
    /**
     * Both blink tables alternate a colour with white and end in black, and blinkFrame steps
     * through them once per HUD draw, so highlighted radar dots flash.
     */
    private static int[] highlightColors = {3459304, 16777215, 3459304, 0};
    private static int[] markColors = {8710144, 16777215, 8710144, 0};
    /**
     * Kit colours for radar dots, picked by teamColorA and teamColorB according to which team is
     * drawn on which side.
     */
    private static int[] kitColors = {13092807, 0, 14068480, 11337728, 11221486, 4210752, 40448, 22968};
    private static int radarWidth = 70;
    private static int radarHeight = 37;
    /**
     * Radar sits at x = 176 - 70 - 4 = 102 and y = 208 - 37 - 2 - 10 = 159, near the bottom-right
     * corner.
     */
    private static int radarX = 176 - GameEngine.radarWidth - 4;
    private static int radarY = 208 - GameEngine.radarHeight - 2 - 10;
    /**
     * Each entry is {x, y, width, frame}; frame times four indexes titleData for {tile width, tile
     * height, source x, source y}. Entry 0 holds the clock, 1 and 2 the score panels, 3 the player
     * name, and 9 the power bar, whose width and frame drawHud rewrites every frame.
     */
    private static int[][] hudBars = {{46, 10, 37, 2}, {10, 10, 37, 1}, {82, 10, 37, 1}, {1, 178, 100, 0}, {27, 189, 3, 6},
            {30, 189, 66, 7}, {96, 189, 1, 8}, {29, 190, 33, 3}, {63, 190, 33, 4}, {29, 190, 69, 5}};
    private static int powerBarWidth = 66;
    private static byte[] rawData;
    private static int tickDelay = 25;
    private static int replayLength;
    private static int replayPosition;
    private static int replayStart;
    private static short[] eventBuffer;
    private static int eventCount;
    private static byte eventMode;
    private static byte[] eventData;
    private static int eventIndex = 0;
    private static boolean eventActive;
    public static MenuRenderer textRenderer;
 //game_mode
    public static int roundType;
    private static int lineSpacing = 70;
    /**
     * Current x of each scrolling line, one per slot; drawLabelText lowers it by 3 on every call.
     */
    private static int[] segmentWidths = new int[2];
    private static Image freeKickImage;
    private static byte[] freeKickData;
    public static int pitchVariant;
    /**
     * Four fixed field points projected into entityPos 27 to 30, reflected across the 96 by 160
     * field when the view is flipped.
     */
    private static final int[][] cameraOffsets;
    private static Image shadowImage;
    /**
     * 0 to 3 from which half of the field the camera is in on each axis.
     */
    private static int cameraQuadrant;
    private static Image pointerImage;
    private static byte[] hintInfo;
    /**
     * Scroll actually shown after easing; it trails scrollX and scrollY until it catches up.
     */
    private static int smoothScrollX;
    private static int smoothScrollY;
    private static int cameraWorldX;
   
  private static void loadFormations()
  {
    int offset = 120;
    byte[] formationData = DataUtil.loadBytes("/allformationsexport.bin", offset);
    
    int idx = 0;
    
 
    for (int s = 0; s < 10; s++)
      for (int f = 0; f < 3; f++)
        for (int p = 0; p < 3; p++)
          savedAreas[s][f][p] = (formationData[(idx++)] & 0xFF);
    for (int r = 0; r < 5; r++) {
      for (int c = 0; c < 6; c++) {
        sizes[r][c] = (formationData[(idx++)] & 0xFF);
      }
    }
  }
  

  private static void loadGameData()
  {
    stateTable = null;
    animFrames = (int[][])null;
    frameTable = (int[][])null;
    System.gc();
    
    stateTable = DataUtil.loadBytes("/statetable", 356);
    animFrames = new int[48][8];
    byte[] animData = DataUtil.loadBytes("/anims.bin", 1536);
    
    // each entry is stored as a little-endian 32-bit value
    if (animData != null) {
      int index = 0;
      for (int i = 0; i < 48; i++) {
        for (int j = 0; j < 8; j++) {
          int b1 = animData[(index++)] & 0xFF;
          int b2 = animData[(index++)] & 0xFF;
          int b3 = animData[(index++)] & 0xFF;
          int b4 = animData[(index++)] & 0xFF;
          animFrames[i][j] = ((b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0));
        }
      }
    }
    actionTable = new int[147];
    

    byte[] goaliesData = DataUtil.loadBytes("/goalies.bin", 588);
    if (goaliesData != null) {
      int index = 0;
      for (int i = 0; i < 147; i++) {
        int b1 = goaliesData[(index++)] & 0xFF;
        int b2 = goaliesData[(index++)] & 0xFF;
        int b3 = goaliesData[(index++)] & 0xFF;
        int b4 = goaliesData[(index++)] & 0xFF;
        actionTable[i] = ((b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0));
      }
    }
    actionTable2 = new int[39];
    
    byte[] shotData = DataUtil.loadBytes("/shots.bin", 168);
    if (shotData != null) {
      int index = 0;
      for (int i = 0; i < 39; i++) {
        int b1 = shotData[(index++)] & 0xFF;
        int b2 = shotData[(index++)] & 0xFF;
        int b3 = shotData[(index++)] & 0xFF;
        int b4 = shotData[(index++)] & 0xFF;
        actionTable2[i] = ((b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0));
      }
    }
    shotData = null;
    System.gc();
    
    frameTable = new int[3][6];
    byte[] seqData = DataUtil.loadBytes("/seq.bin", 72);
    if (seqData != null) {
      int index = 0;
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 6; j++) {
          int b1 = seqData[(index++)] & 0xFF;
          int b2 = seqData[(index++)] & 0xFF;
          int b3 = seqData[(index++)] & 0xFF;
          int b4 = seqData[(index++)] & 0xFF;
          frameTable[i][j] = ((b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0));
        }
      }
    }
    level = 3;
 
    counters = new int[2][16];
    units = new int[2][11][52];
    extraUnits = new int[2][2][13];
    sinTable = null;
    meterA = 0;
    meterB = 0;
    sinTable = DataUtil.loadSinTable();
    DataUtil.loadTables();
    DataUtil.seedRandom();
    dirty = true;
    
    bounds = new int[3][3];
    sizes = (int[][])null;
    sizes = new int[5][6];
    savedAreas = (int[][][])null;
    savedAreas = new int[10][3][3];
    loadFormations();
  }
  
  private static void runGc()
  {
    System.gc();
  }
  
  private static void resetMatchState()
  {
    oppFarCandidate = null;
    flaggedWorm = null;
    ballWorm = null;
    dirTableNormal = null;
    dirTableAlt = null;
    // Heading sector (heading >> 5) for each direction-key code (1 left, 2 right, 4 up, 8 down and
    // their pairs). The pitch's long axis y runs to the upper right of the screen and x to the
    // lower right (anchorPoints), so right is sector 1 and up sector 7; the mirrored view turns
    // each by half a round.
    dirTableNormal = new int[] {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2};
    dirTableAlt = new int[] {0, 1, 5, 0, 3, 2, 4, 0, 7, 0, 6};
    idleFrame = (int[])null;
    idleFrame = new int[13];
    margins = new int[2];
    playerState = (int[])null;
    playerState = new int[21];
    inputQueue = (int[])null;
    inputQueue = new int[64];
    cellOccupants = (byte[][][])null;
    cellOccupants = new byte[13][21][10];
    turnCursor = new int[2];
    slotFilled = new boolean[2][8];
    turnIndex = 0;
    meterA = 0;
    meterB = 0;
    currentSide = 0;
    targetX = null;
    targetY2 = null;
    pointZ = null;
    targetX = new int[4];
    targetY2 = new int[4];
    pointZ = new int[4];
    screenX = null;
    screenY = null;
    screenZ = null;
    screenX = new int[4];
    screenY = new int[4];
    screenZ = new int[4];
    currentFrame = playerState;
    segmentCounts = null;
    // Units in a free kick's wall for each zoneBounds zone (layoutTail): most just outside the
    // box (zone 6), fewer out wide and far out; zone 0 also stands for no zone.
    segmentCounts = new int[] {2, 2, 4, 2, 2, 3, 5, 3, 4};
    dirty = true;
    currentAreas = (int[][][])null;
    currentAreas = new int[2][3][3];
    rangeBounds = (int[][][])null;
    rangeBounds = new int[2][3][3];
    zones = (int[][])null;
    zones = new int[3][5];
    ballFlight = null;
    ballFlight = new int[13];
    scratch = null;
    scratch = new int[13];
    zoneBounds = (int[][])null;
    zoneBounds = new int[9][4];
    drawOrder = (int[][])null;
    drawOrder = new int[2][10];
    if (counters[0][0] == 1) {
      activeWorm = units[0][1];
    } else {
      activeWorm = units[1][1];
    }
    grabbedSegment = null;
    
    currentSide = 0;
    queueHead = 0;
    zoneIndex = 0;
    replayStartPos = 0;
    
    altAnimation = false;
    fireRequestedB = false;
    aimLocked = false;
    hitFlag = false;
    retreating = false;
    dropRequested = false;
    hit = false;
    skipTurn = false;
    inZone = false;
    turnEnded = false;
    keyLock = false;
    turnDone = false;
    strikeFlag = false;
    stopFlag = false;
    turnEnded = false;
    facing = 0;
    keyState = 0;
    copyArea(0, 0);
    copyArea(1, 0);
    
    initZones();
    dirty = false;
    computeRanges();
    
    layoutUnits();
    playerState[0] = 0;
    playerState[1] = 0;
    playerState[11] = 75;
    playerState[12] = 75;
    for (int row = 0; row < 13; row++)
    {
      
      for (int col = 0; col < 21; col++)
      {
        
        cellOccupants[row][col][0] = 0;
      }
    }
    zones[0][0] = 0;
    zones[0][2] = 24;
    zones[0][1] = 0;
    zones[0][3] = 26;
    zones[1][0] = 72;
    zones[1][2] = 96;
    zones[1][1] = 0;
    zones[1][3] = 26;
    zones[2][0] = 24;
    zones[2][2] = 72;
    zones[2][1] = 0;
    zones[2][3] = 26;
    
    fieldWidthScaled = 6266880;
    fieldHeightScaled = 1572880;
    buildDrawOrder();
    cooldown = 0;
    lastAngle = 0;
    speedScale = countdownStart * 256 * 1000 / 90 >> 8;
    tickMillis = countdownStart * 60 * 256 / 90 * 1000 >> 8;
    if (counters[0][0] == 1) {
      activeWorm = units[0][1];
    } else {
      activeWorm = units[1][1];
    }
    playerState[0] = 3145728;
    playerState[1] = 5242880;
    wasPaused = true;
    jumpTimer = 0;
  }
  
  private static void initPlayer(int[] unit, int teamId, int direction)
  {
    unit[43] = direction;
    
    unit[11] = 200;
    unit[12] = 1600;
    unit[20] = teamId * 128;
    unit[6] = 32;
    if (direction == 0) {
      for (int actionSlot = 0; actionSlot < 2; actionSlot++) {
        for (int field = 0; field < 13; field++) {
          extraUnits[teamId][actionSlot][field] = 0;
        }
      }
      extraUnits[teamId][0][11] = 300;
      extraUnits[teamId][0][12] = 800;
      extraUnits[teamId][1][11] = 300;
      extraUnits[teamId][1][12] = 400;
    }
  }
  
  private static void clampPosition(int[] unit, int maxHealth, int stamina)
  {  
    if ((maxHealth >= 0) && (maxHealth <= 6291456) && (stamina >= 0) && (stamina <= 10485760) || (keyState & 0xF80) != 0)
    {
      unit[14] = maxHealth;
      unit[15] = stamina;
    }
  }

    /*
     * A Canvas that is also Runnable, whose applyAction moves a unit, an int array of indexed fields,
     * into a new state. Each state owns four bytes of stateTable: an action for setAction, a bit mask
     * of side effects, and values for fields 27 and 26, where a negative byte leaves the field
     * unchanged. Per-state code then adjusts velocity, angle or timers, often aiming at playerState
     * through sinTable and DataUtil.atanLookup. It may record the unit in the shared statics
     * activeUnit or grabbedSegment.
     */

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
				int ang = DataUtil.atanLookup(dx, dy);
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
				if ((DataUtil.nextRandom() & 127) < 64) {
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
			int ang = DataUtil.atanLookup(dx, dy);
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

    /**
     * Moves a unit from its current action in unit[25] to a follow-up action. Actions 54 and 55
     * both call enterState(262144, -1) and go to 29.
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
                enterState(262144, -1);
                break;
            }
            case 49: {
                setAction(unit, 45);
                // Takes the angle of the offset from the object to target point 0, then adds 128
                // (half of the 256-step circle used by sinTable) plus a random 0 to 31.
                int angle = DataUtil.atanLookup((targetX[0] << 10) - playerState[0] >> 8,
                        (targetY2[0] << 10) - playerState[1] >> 8)
                        + (128 + (DataUtil.nextRandom() & 0x1f));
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
                int angle = DataUtil.atanLookup(dx >> 8,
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
                enterState(262144, -1);
                applyAction(unit, side, 0, 0, 29);
                break;
            case 55:
                enterState(262144, -1);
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
                    curUnit[29] = DataUtil.atanLookup(dx, dy) & 0xff;
                    curUnit[30] = DataUtil.sqrt(dx * dx + dy * dy >> 16);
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
                        activateUnit(curUnit, side);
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
                } else {
                    // A flagged record walks the curve projectSegment gave it, one step a tick.
                    advanceSegment(curSlot);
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
                int angle = DataUtil.atanLookup(dx, dy);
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
            bezierBlend(src, screenX, screenY, screenZ);
            int prevX = src[0];
            int prevY = src[1];
            int prevZ = src[2];
            src[3] = 256;
            bezierBlend(src, screenX, screenY, screenZ);
            src[3] = src[0] - prevX;
            src[4] = src[1] - prevY;
            src[5] = src[2] - prevZ;
            src[10] &= ~8388608;
            return true;
        }
        src[3] = src[3] + src[4];
        bezierBlend(src, screenX, screenY, screenZ);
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
        if (angleDiff(DataUtil.atanLookup(unit[3], unit[4]), unit[17]) > 64) {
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
            int distance = DataUtil.sqrt(dx * dx + dy * dy >> 16);
            angle = DataUtil.atanLookup(dx, dy);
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
            angle = DataUtil.atanLookup(dx, ref[1] >> 8);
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
            angle = DataUtil.atanLookup(dx >> 8, dy >> 8);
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

    /*
     * Positions and orders two sides of eleven units plus a separate playerState array, all as int
     * arrays whose [0] and [1] hold 16.16 coordinates, with x kept within 0..95 and y within 0..160.
     * [10] holds flag bits and [25] holds a state code that the branches below compare. initSide fills
     * the per-side counters and units, and copyArea feeds currentAreas to computeRanges, which writes
     * rangeBounds. layoutUnits then turns rangeBounds into each unit's target [18],[19]. planAiMoves
     * and applyOrders issue actions through applyAction. resolveContacts reads a cellOccupants grid
     * filled beforehand and resets each cell's count as it goes.
     */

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
                            if (GameEngine.hasCollision(units[idxA & 1][idxA >> 1], units[idxB & 1][idxB >> 1])) {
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
                            if (GameEngine.hasCollision(playerState, b)) {
                                b[10] |= 0x400;
                            }
                        } else if (idxA == 30 || idxB == 30) {
                            int[] b = idxA == 30 ? units[idxB & 1][idxB >> 1] : units[idxA & 1][idxA >> 1];
                            // hasCollision runs first and pushes the pair apart even when no key
                            // condition matches; bit 0x400 is set only when bit 0x40 is held or
                            // keyState equals one of the listed exact values together with the
                            // matching slot or state.
                            if (GameEngine.hasCollision(playerState, b) && ((keyState & 0x40) != 0 || keyState == 4096 && b[13] == 0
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
     * DataUtil.sqrt returns, and the push is split between a and b.
     */
    private static void pushApart(int[] a, int[] b) {
        int dx = a[0] - b[0] >> 8;
        int dy = a[1] - b[1] >> 8;
        int dist = DataUtil.sqrt(dx * dx + dy * dy);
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
        int theta = DataUtil.atanLookup(dx, dy);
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
        GameEngine.pushApart(a, b);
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
     * following slots take groups in order by the sizes in formations[team]; for example, sizes
     * {3, 4, 4, 2} give slots 1..4 group 1, 5..8 group 2 and 9..10 group 3.
     */
    private static void initSide(int side, int team, int formation, int difficulty) {
        counters[side][1] = team;
        counters[side][2] = formation;
        counters[side][4] = difficulty;
        counters[side][6] = side;
        if (!MenuRenderer.networkMode) {
            counters[side][5] = currentSide;
            counters[side][8] = 0;
            counters[side][3] = 0;
            counters[side][12] = 0;
            counters[side][9] = 0;
            counters[side][13] = 0;
            counters[side][11] = 0;
            counters[side][10] = 0;
            counters[side][14] = 0;
            GameEngine.initPlayer(units[side][0], side, 0);
            units[side][0][13] = 0;
            int count = 1;
            for (int q = 1; q < formations[counters[side][1]][0] + 1; ++q) {
                for (int i = 0; i < formations[counters[side][1]][q]; ++i) {
                    GameEngine.initPlayer(units[side][count], side, q);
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
                GameEngine.applyAction(units[side][i2], side, 0, 0, 79);
            }
        } else if (mode == 1) {
            GameEngine.clearVelocity(playerState);
            GameEngine.setupWorms();
            for (int i2 = 0; i2 < 11; ++i2) {
                if ((units[side][i2][10] & 0x1000000) != 0) continue;
                GameEngine.applyAction(units[side][i2], side, units[side][i2][18], units[side][i2][19], 4);
            }
        } else if (mode == 4) {
            for (int i2 = 0; i2 < 11; ++i2) {
                if (GameEngine.mirrored) {
                    // Lines the units up 4 apart from x 96 or x 0. The y expression is (160 ± 2)
                    // << 15, which is 81 or 79 in 16.16, and the target y (160 ± 3) << 15 is 81.5
                    // or 78.5.
                    units[side][i2][0] = 96 + i2 * 4 << 16;
                } else {
                    units[side][i2][0] = -(i2 * 4) << 16;
                }
                units[side][i2][1] = 160 + (counters[side][6] == 1 ? 1 : -1) * 2 << 15;
                GameEngine.applyAction(units[side][i2], side, 48 << 16, 160 + (counters[side][6] == 1 ? 1 : -1) * 3 << 15, 3);
            }
        } else if (mode == 6) {
            for (int i2 = 0; i2 < 11; ++i2) {
                GameEngine.applyAction(units[side][i2], side, -5 << 16, 80 << 16, 78);
            }
        } else if (mode == 5) {
            for (int i2 = 0; i2 < 11; ++i2) {
                int[] unit = units[side][i2];

                // Snaps each unit onto its layout target before action 0, so layoutUnits must have
                // filled [18],[19] first.
                unit[0] = unit[18];
                unit[1] = unit[19];
                GameEngine.applyAction(unit, side, 0, 0, 0);
            }
        }
    }

    /**
     * Fills zoneBounds with nine fixed rectangles that zoneOf searches in order; shared edges such
     * as x 11 belong to the lower-numbered zone.
     */
    private static void initZones() {
        GameEngine.zoneBounds[0][0] = 0;
        GameEngine.zoneBounds[0][1] = 0;
        GameEngine.zoneBounds[0][2] = 11;
        GameEngine.zoneBounds[0][3] = 37;
        GameEngine.zoneBounds[1][0] = 11;
        GameEngine.zoneBounds[1][1] = 0;
        GameEngine.zoneBounds[1][2] = 19;
        GameEngine.zoneBounds[1][3] = 30;
        GameEngine.zoneBounds[2][0] = 19;
        GameEngine.zoneBounds[2][1] = 0;
        GameEngine.zoneBounds[2][2] = 77;
        GameEngine.zoneBounds[2][3] = 22;
        GameEngine.zoneBounds[3][0] = 77;
        GameEngine.zoneBounds[3][1] = 0;
        GameEngine.zoneBounds[3][2] = 85;
        GameEngine.zoneBounds[3][3] = 30;
        GameEngine.zoneBounds[4][0] = 85;
        GameEngine.zoneBounds[4][1] = 0;
        GameEngine.zoneBounds[4][2] = 96;
        GameEngine.zoneBounds[4][3] = 38;
        GameEngine.zoneBounds[5][0] = 19;
        GameEngine.zoneBounds[5][1] = 22;
        GameEngine.zoneBounds[5][2] = 28;
        GameEngine.zoneBounds[5][3] = 30;
        GameEngine.zoneBounds[6][0] = 28;
        GameEngine.zoneBounds[6][1] = 22;
        GameEngine.zoneBounds[6][2] = 69;
        GameEngine.zoneBounds[6][3] = 30;
        GameEngine.zoneBounds[7][0] = 69;
        GameEngine.zoneBounds[7][1] = 22;
        GameEngine.zoneBounds[7][2] = 77;
        GameEngine.zoneBounds[7][3] = 30;
        GameEngine.zoneBounds[8][0] = 11;
        GameEngine.zoneBounds[8][1] = 30;
        GameEngine.zoneBounds[8][2] = 85;
        GameEngine.zoneBounds[8][3] = 46;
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
                GameEngine.rangeBounds[i][j][0] = fx;
                GameEngine.rangeBounds[i][j][1] = gx;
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
        if (GameEngine.currentSide == 0 && GameEngine.counters[0][6] == 1 || GameEngine.currentSide == 1 && GameEngine.counters[1][6] == 1) {
            y2 = a[1] >> 16;
        } else {
            y2 = 160 - (a[1] >> 16);
        }
        for (int i = 0; i < 9; ++i) {
            if (x < zoneBounds[i][0] || x > zoneBounds[i][2] || y2 < GameEngine.zoneBounds[i][1] || y2 > GameEngine.zoneBounds[i][3])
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
                GameEngine.currentAreas[side][j][i] = GameEngine.savedAreas[slot][j][i];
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
        GameEngine.inRange[0][2] = false;
        GameEngine.inRange[0][1] = false;
        GameEngine.inRange[0][0] = false;
        GameEngine.inRange[1][2] = false;
        GameEngine.inRange[1][1] = false;
        GameEngine.inRange[1][0] = false;
        if ((GameEngine.keyState & 0xc3000) != 0) {
            player = 0;
            // 5242880 is 80 << 16; the other constants are 20, 140, 40 and 120 shifted the same
            // way.
            sel = 5242880;
        } else if ((GameEngine.keyState & 0xe00) != 0) {
            player = 0;
            if (GameEngine.playerState[1] < 5242880) {
                sel = 1310720;
            } else {
                sel = 9175040;
            }
        } else if ((GameEngine.keyState & 0x38000) != 0) {
            if (GameEngine.counters[GameEngine.currentSide][6] == 0 && GameEngine.playerState[1] < 2621440 || GameEngine.counters[GameEngine.currentSide][6] == 1 && GameEngine.playerState[1] > 7864320) {
                player = 0;
                sel = 5242880;
            } else {
                player = GameEngine.playerState[0];
                sel = GameEngine.playerState[1];
            }
        } else {
            player = GameEngine.playerState[0];
            sel = GameEngine.playerState[1];
        }
        for (int count = 0; count < 2; ++count) {
            if (GameEngine.counters[count][6] == 1) {
                // Mirrors sel within the 160-unit length (10485760 is 160 << 16) for a side whose
                // [6] is 1.
                sel = 10485760 - sel;
            }
            for (int end = 0; end < 3; ++end) {
                GameEngine.inRange[count][end] = sel >> 16 >= GameEngine.rangeBounds[count][end][0] && sel >> 16 <= GameEngine.rangeBounds[count][end][1];
                w[count][end] = GameEngine.rangeBounds[count][end][1] - GameEngine.rangeBounds[count][end][0];
                if (w[count][end] < 0) {
                    w[count][end] = -w[count][end];
                }
                int off = (w[count][end] << 8) / 160;
                // Maps sel proportionally into the lane: with sel at 80 << 16 and a 65..95 lane,
                // off is 30 * 256 / 160 = 48. (20480 * 48) >> 16 is 15, giving position 80.
                GameEngine.positions[count][end] = GameEngine.rangeBounds[count][end][0] + ((sel >> 8) * off >> 16);
            }
        }
        for (int count = 0; count < 2; ++count) {
            int end = 1;
            int groups = formations[GameEngine.counters[count][1]][0];
            for (int k = 1; k < groups + 1; ++k) {
                int groupSize = formations[GameEngine.counters[count][1]][k];
                int i2 = 0;
                while (i2 < groupSize) {
                    int[] unit = GameEngine.units[count][end];
                    unit[43] = k;
                    // For a group of 4, spacing is 24 with a 12 offset, giving x 12, 36, 60 and
                    // 84; on the side not matching counters[5] these shrink toward 48 by three
                    // quarters, to 21, 39, 57 and 75.
                    int px = i2 * (96 / groupSize) + 96 / (groupSize << 1);
                    unit[18] = px << 16;
                    if (count != GameEngine.counters[count][5]) {
                        unit[18] = ((px - 48) * 3 >> 2) + 48 << 16;
                    }
                    if (k == 1 && GameEngine.inRange[count][0] && count != GameEngine.counters[count][5]) {
                        int seg = 96;
                        int ratio = (GameEngine.positions[count][0] << 8) / w[count][0];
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
                        yy = GameEngine.positions[count][2] + 10;
                    } else {
                        yy = GameEngine.positions[count][k - 1];
                    }
                    if (GameEngine.counters[count][6] == 1) {
                        yy = 160 - yy;
                    }
                    if (yy < 0) {
                        yy = 0;
                    }
                    if (yy > 159) {
                        yy = 159;
                    }
                    unit[19] = yy << 16;
                    if (GameEngine.gameMode != 2) {
                        int other = count ^ 1;
                        if (GameEngine.counters[count][6] == 0) {
                            // Outside gameMode 2, a target may come no closer than the other
                            // side's margin plus 3 to the end that side holds.
                            if (unit[19] > 160 - GameEngine.margins[other] - 3 << 16) {
                                unit[19] = 160 - GameEngine.margins[other] - 3 << 16;
                            }
                        } else if (unit[19] < GameEngine.margins[other] + 3 << 16) {
                            unit[19] = GameEngine.margins[other] + 3 << 16;
                        }
                    }
                    ++i2;
                    ++end;
                }
            }
        }
        GameEngine.clampSegments();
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
        int opponent = GameEngine.currentSide ^ 1;
        if (GameEngine.counters[opponent][0] != 1) {
            // Pick the opponent's nearest eligible unit to chase playerState.
            for (int i2 = 1; i2 < 11; ++i2) {
                int[] cand = GameEngine.units[opponent][i2];
                int group = cand[43];
                int bh = cand[25];
                if (group > 3) {
                    group = 3;
                }
                if ((bh == 76 || bh == 0 || bh == 62) && cand[43] != 3 && cand[43] != 4 && group != 0 && (group == 1 || group == 2)) {
                    // Distance is measured from the candidate's layout target, not its live
                    // position, to a point 10 << 16 ahead of playerState.
                    int dx = GameEngine.playerState[0] - cand[18] >> 8;
                    int dy = GameEngine.playerState[1] + 655360 - cand[19] >> 8;
                    if (target == -1 || dx * dx + dy * dy < bestDist) {
                        bestDist = dx * dx + dy * dy;
                        target = i2;
                    }
                }
            }
            if (target != -1) {
                for (int i2 = 0; i2 < 11; ++i2) {
                    int[] cand = GameEngine.units[opponent][i2];
                    if (i2 == target) {
                        if (cand[25] != 62) {
                            GameEngine.applyAction(cand, opponent, 0, 0, 62);
                        }
                    } else if (cand[25] == 62 && cand[49] > 2) {
                        GameEngine.applyAction(cand, opponent, 0, 0, 0);
                    }
                }
            }
        }
        // Order in which a group of a given size is checked, indexed by group size.
        int[][] order = {{-1, -1, -1, -1, -1}, {0, -1, -1, -1, -1}, {0, 1, -1, -1, -1}, {1, 0, 2, -1, -1},
                {1, 2, 0, 3, -1}, {2, 1, 3, 0, 4}};
        for (int i = 0; i < 2; ++i) {
            int base = 10;
            if (GameEngine.aiEnabled && GameEngine.counters[i][5] == i && GameEngine.currentSide == i) {
                // Walks groups from last to first; the start value equals the group count.
                for (int k = formations[GameEngine.counters[i][1]][0] + 1 - 1; k >= 1; --k) {
                    int count = formations[GameEngine.counters[i][1]][k];
                    if (k != 4 && k != 3) {
                        if (k == 2) {
                            int n = formations[GameEngine.counters[i][1]][1] + 1;
                            int c = 0;
                            int[] limits = {3, 0, 5, 2, 2};
                            // limits is indexed by formation and caps how many group-2 members are
                            // sent. Members already in state 74 or 73 count toward the cap, and
                            // members go in the order listed for their group size; for example, a
                            // group of 3 is tried as 1, 0, 2.
                            for (int n2 = 0; n2 < count && c < limits[GameEngine.counters[i][2]]; ++n2) {
                                int[] unit = GameEngine.units[i][n + order[count][n2]];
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
                                        int ty = 22 - DataUtil.nextRandom() % 9 << 16;
                                        GameEngine.applyAction(unit, i, 48 - DataUtil.nextRandom() % 25 << 16,
                                                GameEngine.playerState[1] > 5242880 ? 10485760 - ty : ty, 74);
                                        ++c;
                                    }
                                } else {
                                    ++c;
                                }
                            }
                        }
                    } else {
                        for (int m = 0; m < count; ++m) {
                            int[] cand = GameEngine.units[i][base];
                            int bi = cand[25];
                            if ((bi == 0 || bi == 76) && cand[51] < 2) {
                                int tx;
                                int ty;
                                // Units whose entries 33 plus 34 exceed 31 plus 32 get a nearer
                                // target band: x reduced by a remainder mod 12 << 16 and y based
                                // at 18. The others get a remainder mod 25 << 16 and y based at
                                // 27.
                                if (cand[33] + cand[34] > cand[31] + cand[32]) {
                                    tx = 0x300000 - DataUtil.nextRandom() % 786432;
                                    ty = 18 - DataUtil.nextRandom() % 9 << 16;
                                } else {
                                    tx = 0x300000 - DataUtil.nextRandom() % 1638400;
                                    ty = 27 - DataUtil.nextRandom() % 9 << 16;
                                }
                                GameEngine.applyAction(cand, i, tx, GameEngine.playerState[1] > 5242880 ? 10485760 - ty : ty, 74);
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
            int pct = GameEngine.sizes[formation][k * 2];
            int offset = GameEngine.sizes[formation][k * 2 + 1];
            int lo = GameEngine.savedAreas[team][k][0];
            int hi = GameEngine.savedAreas[team][k][1];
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
            GameEngine.bounds[k][0] = fx;
            GameEngine.bounds[k][1] = gx;
        }
        for (int k = 0; k < 3; ++k) {
            w[k] = GameEngine.bounds[k][1] - GameEngine.bounds[k][0];
            if (w[k] < 0) {
                w[k] = -w[k];
            }
            int scale = (w[k] << 8) / 160;
            // With ey at 80 << 16 this lands at the lane middle: a 65..95 lane gives 65 + 15 = 80.
            c[k] = GameEngine.bounds[k][0] + ((ey >> 8) * scale >> 16);
        }
        int idx = 1;
        int groups = formations[team][0];
        for (int k = 1; k < groups + 1; ++k) {
            int gs = formations[team][k];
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

    /*
     * Holds the shared static state for two sides of eleven units each and a moving object kept in
     * playerState, all placed on a 96 x 160 field in 16.16 fixed point. Setup methods fill each unit's
     * position pairs from formation tables, a grid or a line near the object, and then push them out
     * of marked circles. updatePhysics moves the object by gravity, bounces and a curve mode, and
     * turns line crossings into an outcome code that picks a enterState call. steerToward turns a
     * unit's target and flags into a velocity. Angles are 0..255 indexes into sinTable, with +64
     * giving the cosine.
     */
  private static void layoutTail() {
    // Works on the side opposite currentSide and reads currentSide's flip flag in counters[..][6].
    int n = currentSide ^ 1;
    int n2 = currentSide;
    int[] array = new int[13];
    int[] array2 = new int[13];
    array2[0] = GameEngine.playerState[0];
    array2[1] = GameEngine.playerState[1];
    // dir is -1 left of the centre line x = 48 (3145728) and +1 otherwise. The goal point then
    // lies 5.5 units (360448) toward that side of centre, at y 0 or 160.
    int dir = (GameEngine.playerState[0] < 3145728) ? -1 : 1;
    int goalX = 3145728 + dir * 360448;
    int goalY;
    if (n2 == 0 && counters[0][6] == 1 || n2 == 1 && counters[1][6] == 1) {
      goalY = 0;
    } else {
      goalY = 0xa0 * 0x10000;
    }
    int n3 = (DataUtil.atanLookup(goalX - GameEngine.playerState[0] >> 8, goalY - GameEngine.playerState[1] >> 8));
    // array2 is the object's position stepped 15 units along the angle toward the goal point.
    array2[0] += GameEngine.sinTable[n3 & 0xff] * 15;
    array2[1] += GameEngine.sinTable[n3 + 64 & 0xff] * 15;
    int zone = GameEngine.segmentCounts[zoneOf(array2)];
    int n6;
    if (n2 == 0 && counters[0][6] == 1 || n2 == 1 && counters[1][6] == 1) {
      // n6 is perpendicular to that angle, and it turns the other way when the side is mirrored.
      n6 = (n3 + 64 & 0xff);
    } else {
      n6 = (n3 - 64 & 0xff);
    }
    array[0] = array2[0] + dir * (GameEngine.sinTable[n6] * ((zone - 1) * 3 - 1) >> 1);
    array[1] = array2[1]
        + dir * (GameEngine.sinTable[n6 + 64 & 0xff] * ((zone - 1) * 3 - 1) >> 1);
    // k is the average of the segmentCounts values at array2 and at the far end of the line. It
    // gives how many units from drawOrder are placed.
    int k = (zone + GameEngine.segmentCounts[zoneOf(array)]) >> 1;
    int j = 0;
    while (j < k) {
      // Unit j sits (3j - 2) / 2 steps along n6 from array2: j = 0 gives -1, j = 1 gives 0.5 and j
      // = 2 gives 2. In gameMode 4 the unit is snapped there with both position pairs written,
      // zero velocity and state 21. Otherwise applyAction is called with code 20.
      if ( gameMode == 4 ) {
        GameEngine.units[n][GameEngine.drawOrder[n][j]][14] = ( GameEngine.units[n][GameEngine.drawOrder[n][j]][0] = (array2[0]
        + dir * (GameEngine.sinTable[n6] * (j * 3 - 2) >> 1)));
        GameEngine.units[n][GameEngine.drawOrder[n][j]][15] = ( GameEngine.units[n][GameEngine.drawOrder[n][j]][1] = (array2[1]
        + dir * (GameEngine.sinTable[n6 + 64 & 0xff] * (j * 3 - 2) >> 1)));
         GameEngine.units[n][GameEngine.drawOrder[n][j]][3] = ( GameEngine.units[n][GameEngine.drawOrder[n][j]][4] = 0);
        GameEngine.units[n][GameEngine.drawOrder[n][j]][25] = 21;
      } else {
        applyAction(GameEngine.units[n][GameEngine.drawOrder[n][j]], n, (array2[0]
        + dir * (GameEngine.sinTable[n6] * (j * 3 - 2) >> 1)), (array2[1]
            + dir * (GameEngine.sinTable[n6 + 64 & 0xff] * (j * 3 - 2) >> 1)), 20);
      }
      j++;
    }
  }
  /**
   * The order for each side is 1, a, a+1, a+b, then a+2..a+b-1, then 2..a-1, then a+b+1..10, where
   * a and b are formation entries 1 and 2. For a = 4 and b = 4 this gives 1,4,5,8,6,7,2,3,9,10.
   * When a and b are at least 2, each of 1..10 appears once and unit 0 is left out.
   */
  private static void buildDrawOrder() {
    int n = 0;
    while (n < 2) {
      int n2 = 0;
      int n3 = GameEngine.formations[GameEngine.counters[n][1]][1];
      int n4 = GameEngine.formations[GameEngine.counters[n][1]][2];
      GameEngine.drawOrder[n][n2++] = (1);
      GameEngine.drawOrder[n][n2++] = (n3);
      GameEngine.drawOrder[n][n2++] = (n3 + 1);
      GameEngine.drawOrder[n][n2++] = (n3 + n4);
      int j = n3 + 2;
      while (j < n3 + n4) {
        GameEngine.drawOrder[n][n2++] = (j);
        j++;
      }
      j = 2;
      while (j < n3) {
        GameEngine.drawOrder[n][n2++] = (j);
        j++;
      }
      j = n3 + n4 + 1;
      while (j < 11) {
        GameEngine.drawOrder[n][n2++] = (j);
        j++;
      }
      n++;
    }
  }
  private static void clampSegments() {
    // When the object is in the upper half (y < 80), these keyState bits keep every home y (slot
    // 19) at 29 or more. In the lower half they keep it at 131 or less.
    if ((keyState & 0x7000000) != 0) {
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 11; j++) {
          int[] array = GameEngine.units[i][j];
          if (GameEngine.playerState[1] < 80 * 0x10000 ) {
            if (array[19] < 29 * 0x10000 ) {
              array[19] = 1900544;
            }
          }
          else {
            if (array[19] > 131 * 0x10000 ) {
              array[19] = 8585216;
            }
          }
        }
      }
    }
    // Clears a 15-unit circle around the field centre (48, 80) for some keys and around the object
    // for others.
    if ((keyState & 27) != 0) {
      attractSegments(3145728, 80 * 0x10000, 15);
    }
    if ((keyState & 229376) != 0) {
      attractSegments(GameEngine.playerState[0], GameEngine.playerState[1], 15);
    }
  }
  // Pushes every segment within the radius of the point out onto the circle's edge.
  private static void attractSegments(int n, int n2, int radius) {
    int i = 0;
    while (i < 2) {
      int j = 0;
      while (j < 11) {
        final int[] array = GameEngine.units[i][j];
        // dx and dy are taken down to 8.8, so the squared distance is compared with radius² << 16.
        // For radius 15 the limit is 225 * 65536.
        final int dx = (n - array[18]) >> 8;
        final int dy = (n2 - array[19]) >> 8;
        if (dx * dx + dy * dy < radius * radius << 16) {
          // The angle points from the unit toward the centre, and +128 reverses it. The unit's
          // home position (slots 18/19 only) lands exactly radius units from the centre, on its
          // own side.
          final int n7 = (DataUtil.atanLookup(dx, dy));
          array[18] = (n + GameEngine.sinTable[n7 + 128 & 0xff] * radius);
          array[19] = (n2 + GameEngine.sinTable[n7 + 128 + 64 & 0xff] * radius);
        }
        j++;
      }
      i++;
    }
  }
  // Scatters segments over random free cells of a 7 x 7 grid.
  private static void placeItems() {
    final int[] array = { 0, 0 };
    final int[][] array2 = { { 0, 3 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 3 }, { 5, 4 },
        { 6, 3 }, { 7, 4 }, { 8, 2 }, { 9, 2 } };
    for (int i = 0; i < 2; i++) {
      // The base count comes from column 1 of the table, keyed by formation row. counters[i][2] ==
      // 1 removes one item and == 2 adds one.
      array[i] = array2[GameEngine.counters[i][1]][1];
      if (GameEngine.counters[i][2] == 1) {
        final int[] array3 = array;
        final int n = i;

        --array3[n];
      } else if (GameEngine.counters[i][2] == 2) {
        final int[] array4 = array;
        final int n2 = i;
        array4[n2] = (array4[n2]+1);
      }
    }
    // Fifty cells, where -1 means free. A used cell stores (unit << 1) | side.
    final byte[] array5 = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    for (int j = 0; j < 2; j++) {
      // Units are taken from 10 downward. States 11, 12, 18, 20, 21 and 22 are skipped. State 73,
      // the code this method passes to applyAction, counts as an item but claims no cell.
      int k = 10;
      int l = 0;
      while (l < array[j]) {
        int n3;
        do {
          n3 = (DataUtil.nextRandom() & 7)
              * (DataUtil.nextRandom() & 7);
        } while (array5[n3] != -1);
        boolean b = false;
        while (true) {
          switch (GameEngine.units[j][k][25]) {
            case 73: {
              b = true;
              break;
            }
            case 11:
            case 12:
            case 18:
            case 20:
            case 21:
            case 22: {
              --k;
              break;
            }
            default: {
              b = true;
              array5[n3] = (byte) ((k << 1) | j);
              break;
            }
          }
          // Reaching unit 0 while skipping also ends the attempt, which still counts one item.
          if (b || k <= 0) {
            --k;
            ++l;
            break;
          }
        }
      }
    }
    for (int n4 = 0; n4 <= 49; ++n4) {
      if (array5[n4] != -1) {
        final int[] segment = GameEngine.units[array5[n4] & 0x1][array5[n4] >> 1];
        // The column gives x = 28 + col * 1459/256 units and the row gives y = 4 + row * 658/256
        // units. Cell 9 (col 2, row 1) gives about (39.4, 6.6). y is mirrored to 160 - y when the
        // object is in the lower half.
        int itemX = 28 * 0x10000 + (n4 % 7 * 1459 << 8);
        int itemY = 262144 + (n4 / 7 * 658 << 8);
        if ( GameEngine.playerState[1] > 80 * 0x10000 ) {
              itemY = 0xa0 * 0x10000 - itemY;
        }
        applyAction(segment, array5[n4] & 0x1, itemX, itemY, 73);
      }
    }
  }
  private static void resetSegments() {
    int i = 0;
    while (i < 2) {
      int j = 1;
      while (j < 11) {
        final int[] array = GameEngine.units[i][j];
        // Units 1..10 get their current position back from slots 14/15. Slot 27 becomes (4 - slot
        // 43) * 8, so a slot 43 of 1 gives 24.
        array[0] = array [14];
        array[1] = array [15];
        array[27] = ((4-array[43])*8);
        j++;
      }
      i++;
    }
  }
  private static void setupWorms() {
    final int[] array = { 40, 60, 70 };
    int i = 0;
    while (i < 2) {
      int j = 1;
      // Formation entry 0 is the number of lines and entries 1.. are the unit counts per line. j
      // assigns units 1, 2, ... in order.
      int n3 = GameEngine.formations[GameEngine.counters[i][1]][0];
      int k = 1;
      while (k < n3 + 1) {
        int n4 = 0;
        int n5 = GameEngine.formations[GameEngine.counters[i][1]][k];
        while (n4 < n5) {
          final int[] segment = GameEngine.units[i][j];
          // Units are centred in equal slots across the width: with 4 units the step is 24 and x =
          // 12, 36, 60, 84.
          int index4 = n4 * (96 / n5) + 96 / (n5 << 1);
          // A side not named in counters[i][5] is pulled toward x = 48 by 3/4, so x = 12 becomes
          // ((12 - 48) * 3 >> 2) + 48 = 21.
          if (i != GameEngine.counters[i][5]) {
            index4 = ((index4 - 48) * 3 >> 2) + 48;
          }
          int index8;
          if (k == 4) {
            index8 = array[2];
          } else {
            index8 = array[k - 1];
          }
          if (GameEngine.counters[i][6] == 1) {
            index8 = 160 - index8;
          }
          if (index8 < 0) {
            index8 = 0;
          }
          if (index8 > 159) {
            index8 = 159;
          }
          segment[18] = (index4 << 16);
          segment[19] = (index8 << 16);
          ++j;
          ++n4;
        }
        ++k;
      }
      // Unit 0 goes to x = 48 and sits 2 units from its own end line (158 when mirrored). In
      // gameMode 3 it sits at mid-field instead, or at 158 for the side opposite currentSide.
      GameEngine.units[i][0][18] = 3145728;
      if ( gameMode != 3 ) {
        GameEngine.units[i][0][19] = 2 * 0x10000;
        if (GameEngine.counters[i][6] == 1) {
          GameEngine.units[i][0][19] = 0xa0 * 0x10000 - GameEngine.units[i][0][19];
        }
      }
      else {
        GameEngine.units[i][0][19] = 80 * 0x10000;
        if ( i == (currentSide^1) ) {
           GameEngine.units[i][0][19] = 158 * 0x10000;
        }
      }
      ++i;
    }
    // Runs last so home positions from the formation are still pushed out of any keyed circle.
    clampSegments();
  }
  private static void updateSegmentTargets() {
    // The current position is reset from the state code: states 0, 76 and 26 take the home pair
    // 18/19. State 86 moves only x, to -4 or 100 depending on which half the unit is in. Every
    // other state takes 14/15.
    animTick = 2;
    for (int i = 0; i < 2; ++i) {
      for (int j = 0; j < 11; ++j) {
        final int[] array = GameEngine.units[i][j];
        final int n = array[25];
        if (n == 0 || n == 76 || n == 26) {
          array[0] = array[18];
          array[1] = array[19];
        } else if (n == 86) {
          if (array[0] < 3145728) {
            array[0] = -4 * 0x10000 ;
          } else {
            array[0] = 100 * 0x10000;
          }
        } else {
          array[0] = array[14];
          array[1] = array[15];
        }
      }
    }
  }
  // Positions are 16.16 fixed point on a 96 x 160 pitch; goals span x 2785280..3506176.
  private static void updatePhysics() {
    // b marks handling inside the goal box, and b2 marks checks against the side and roof netting.
    boolean b = false;
    boolean b2 = false;
    final int startX = GameEngine.playerState[0];
    int clampX = GameEngine.playerState[0];
    final int startY = GameEngine.playerState[1];
    int clampY = GameEngine.playerState[1];
    final int startZ = GameEngine.playerState[2];
    int clampZ = GameEngine.playerState[2];
    // The clamped copies are the previous position used for the line-crossing tests. 6291455 and
    // 10485759 are 96 and 160 in 16.16 minus one.
    if (clampX < 0) {
      clampX = 0;
    }
    if (clampY < 0) {
      clampY = 0;
    }
    if (clampZ < 0) {
      clampZ = 0;
    }
    if (clampX > 6291455) {
      clampX = 6291455;
    }
    if (clampY > 10485759) {
      clampY = 10485759;
    }
    // Curve mode runs when flag 0x20 is set without 0x400, or when 0x40 is set. Slot 3 is a 0..256
    // progress value and slot 4 its step.
    if ((GameEngine.playerState[10] & 0x20) != 0 && (GameEngine.playerState[10] & 0x400) == 0
        || (GameEngine.playerState[10] & 0x40) != 0) {
      // At the end of the curve, the saved displacement becomes the velocity again and the curve
      // flags are cleared. A landing below z = 0 bounces at 180/256 (about 0.70).
      if (GameEngine.playerState[3] + GameEngine.playerState[4] >= 256) {
        GameEngine.playerState[3] = 256;
        bezierBlend(GameEngine.playerState, GameEngine.targetX, GameEngine.targetY2, GameEngine.pointZ);
        (GameEngine.playerState)[3] = savedVelX;
        GameEngine.playerState[4] = savedVelY;
        GameEngine.playerState[5] = savedVelZ;
        final int[] playerState = GameEngine.playerState;
        final int n26 = 10;
        playerState[n26] = (playerState[n26] & ~0x60);
        if (GameEngine.playerState[2] < 0) {
          GameEngine.playerState[2] = 0;
          GameEngine.playerState[5] = -GameEngine.playerState[5];
          GameEngine.playerState[3] = GameEngine.playerState[3] * 180 >> 8;
          GameEngine.playerState[4] = GameEngine.playerState[4] * 180 >> 8;
          GameEngine.playerState[5] = GameEngine.playerState[5] * 180 >> 8;
        }
      } else {
        GameEngine.playerState[3] += GameEngine.playerState[4];
        bezierBlend(GameEngine.playerState, GameEngine.targetX, GameEngine.targetY2, GameEngine.pointZ);
        // The displacement this tick is kept so the curve can hand over to straight motion.
        savedVelX = GameEngine.playerState[0] - clampX;
        savedVelY = GameEngine.playerState[1] - clampY;
        savedVelZ = GameEngine.playerState[2] - clampZ;
      }
    } else {
      final int n27 = GameEngine.playerState[3];
      final int n28 = GameEngine.playerState[4];
      // Gravity of 30536 per tick applies only while airborne. x and y move by the velocity read
      // before this step.
      if (GameEngine.playerState[2] > 0) {
        final int[] playerState2 = GameEngine.playerState;
        final int n29 = 5;
        playerState2[n29] = (playerState2[n29] - 30536);
      }
      final int n30 = GameEngine.playerState[5];
      final int[] playerState3 = GameEngine.playerState;
      final int n31 = 0;
      playerState3[n31] = (playerState3[n31] + n27);
      final int[] playerState4 = GameEngine.playerState;
      final int n32 = 1;
      playerState4[n32] = (playerState4[n32] + n28);
      final int[] playerState5 = GameEngine.playerState;
      final int n33 = 2;
      playerState5[n33] = (playerState5[n33] + n30);
      if (GameEngine.playerState[2] < 0) {
        GameEngine.playerState[2] = 0;
        // A landing at three ticks of gravity or more (91608) bounces. A softer one stops vertical
        // motion.
        if (n30 <= -91608 || n30 >= 91608) {
          GameEngine.playerState[5] = -GameEngine.playerState[5];
          GameEngine.playerState[3] = GameEngine.playerState[3] * 180 >> 8;
          GameEngine.playerState[4] = GameEngine.playerState[4] * 180 >> 8;
          GameEngine.playerState[5] = GameEngine.playerState[5] * 180 >> 8;
        } else {
          GameEngine.playerState[5] = 0;
        }
      }
      if (GameEngine.playerState[2] == 0) {
        // On the ground, rolling friction keeps 57/64 (about 0.89) of the speed each tick.
        GameEngine.playerState[3] = GameEngine.playerState[3] * 57 >> 6;
        GameEngine.playerState[4] = GameEngine.playerState[4] * 57 >> 6;
      }
    }
    int newX = GameEngine.playerState[0];
    final int newY = GameEngine.playerState[1];
    final int newZ = GameEngine.playerState[2];
    inBounds = findZone();
    aiEnabled = isInLowBand();
    // Outcome code: 1 or 2 for crossing the left or right side, 8 or 4 for crossing the top or
    // bottom end outside the goal, and 32 or 16 for entering the goal at top or bottom. 0 means
    // nothing happened.
    int n34 = 0;
    if ((GameEngine.playerState[10] & 0x100) == 0) {
      b2 = true;
      if (GameEngine.keyState == 64) {
        if (clampX >= 0 && newX < 0) {
          n34 = 1;
        }
        if (clampY >= 0 && newY < 0) {
          // hitX estimates where the path meets the end line. When the y step is not positive it
          // falls back to the start x.
          final int hitX = (0 - clampY >> 8)
              * ((newY - clampY >> 8 > 0) ? ((newX - clampX) / (newY - clampY >> 8)) : 0) + clampX;
          // The narrow bands at x 42.5..42.75 and 53.25..53.5 units are the posts. A post hit puts
          // the object on the line and reflects vy.
          if ((hitX > 2785280 && hitX < 2801920) || (hitX > 3489536 && hitX < 3506176 && GameEngine.playerState[2] < 409600)) {
            GameEngine.playerState[1] = 0;
            GameEngine.playerState[0] = hitX;
            GameEngine.playerState[4] = -GameEngine.playerState[4];
            if ( gameMode == 3 ) {
             n34 = 4;
            }
          } else if (hitX > 2785280 && hitX < 3506176 && GameEngine.playerState[2] < 409600) {
            if (GameEngine.playerState[0] > 3506176) {
              GameEngine.playerState[0] = 3506176;
            }
            if (GameEngine.playerState[0] < 2785280) {
              GameEngine.playerState[0] = 2785280;
            }
            newX = GameEngine.playerState[0];
            n34 = 32;
            b = true;
            b2 = false;
            final int[] playerState6 = GameEngine.playerState;
            final int n35 = 10;
            playerState6[n35] = (playerState6[n35] | 0x100);
          } else {
            n34 = 8;
            b2 = true;
          }
        }
        if (clampX < (6144<<10) && newX >= (6144<<10)) {
          n34 = 2;
        }
        if (clampY < (10240<<10) && newY >= (10240<<10)) {
          final int hitX = (10485760 - clampY >> 8)
              * ((newY - clampY >> 8 > 0) ? ((newX - clampX) / (newY - clampY >> 8)) : 0) + clampX;
          if ((hitX > 2785280 && hitX < 2801920) || (hitX > 3489536 && hitX < 3506176 && GameEngine.playerState[2] < 409600)) {
            GameEngine.playerState[1] = 10485759;
            GameEngine.playerState[0] = hitX;
            GameEngine.playerState[4] = -GameEngine.playerState[4];
            if ( gameMode == 3 ) {
              n34 = 4;
            }
          } else if (hitX > 2785280 && hitX < 3506176 && GameEngine.playerState[2] < 409600) {
            if (GameEngine.playerState[0] > 3506176) {
              GameEngine.playerState[0] = 3506176;
            }
            if (GameEngine.playerState[0] < 2785280) {
              GameEngine.playerState[0] = 2785280;
            }
            newX = GameEngine.playerState[0];
            final int[] playerState7 = GameEngine.playerState;
            final int n36 = 10;
            playerState7[n36] = (playerState7[n36] | 0x100);
            b = true;
            b2 = false;
            n34 = 16;
            if ( gameMode == 4 ) {
            GameEngine.jumpTimer = 20;
            }
          } else {
            n34 = 4;
            b2 = true;
          }
        }
      } else if ((newY <= 0 && newY > -153600) || (newY > (10240<<10) && newY <= 10639360 && GameEngine.playerState[2] <= 409600)) {
        b2 = true;
      }
    } else {
      b = true;
    }
    if (b) {
      // Inside the goal, speed keeps 200/256 each tick. The box limits are y -2.34 and 162.34, x
      // within 5.5 of centre and z up to 6.25. Each wall hit halves the speed and reflects the
      // crossing component.
      GameEngine.playerState[3] = GameEngine.playerState[3] * 200 >> 8;
      GameEngine.playerState[4] = GameEngine.playerState[4] * 200 >> 8;
      GameEngine.playerState[5] = GameEngine.playerState[5] * 200 >> 8;
      if (newY <= 0 || newY >= (10240<<10)) {
        if (clampY <= 10639360 && newY > 10639360) {
          GameEngine.playerState[1] = 10639360;
          GameEngine.playerState[3] = GameEngine.playerState[3] >> 1;
          GameEngine.playerState[4] = -GameEngine.playerState[4] >> 1;
        }
        if (clampY >= -153600 && newY < -153600) {
          GameEngine.playerState[1] = -153600;
          GameEngine.playerState[3] = GameEngine.playerState[3] >> 1;
          GameEngine.playerState[4] = -GameEngine.playerState[4] >> 1;
        }
        final int n37 = clampX - 3145728;
        final int n38 = newX - 3145728;
        if (n37 >= -360448 && n38 < -360448) {
          GameEngine.playerState[0] = 2785280;
          GameEngine.playerState[3] = -GameEngine.playerState[3] >> 1;
          GameEngine.playerState[4] = GameEngine.playerState[4] >> 1;
        }
        if (n37 <= 360448 && n38 > 360448) {
          GameEngine.playerState[0] = 3506176;
          GameEngine.playerState[3] = -GameEngine.playerState[3] >> 1;
          GameEngine.playerState[4] = GameEngine.playerState[4] >> 1;
        }
        if (clampZ <= 409600 && newZ > 409600) {
          GameEngine.playerState[2] = 409600;
        }
      }
    }
    if (b2) {
      int n39 = 2785280;
      // Entering the net region from outside, across x = 42.5 near an end line, is blocked. Any
      // running curve is cut back to straight motion, flag 0x100 cleared, and vx reflected and
      // halved. The event code is also cleared.
      if (startX <= n39 && newX > n39) {
        final int hitX = (n39 - clampX >> 8)
            * ((newX - clampX >> 8 > 0) ? ((newY - clampY) / (newX - clampX >> 8)) : 0) + clampY;
        if ((newY <= 16384 && newY > -153600) || (newY >= 10469376 && newY <= 10639360 && GameEngine.playerState[2] <= 409600)) {
          if ((GameEngine.playerState[10] & 0x60) != 0 && (GameEngine.playerState[10] & 0x400) == 0 ) {
             GameEngine.playerState[3] = savedVelX;
        GameEngine.playerState[4] = savedVelY;
        GameEngine.playerState[5] = savedVelZ;
        GameEngine.playerState[10] = 0;
          }
          n34 = 0;
          final int[] playerState8 = GameEngine.playerState;
          final int n40 = 10;
          playerState8[n40] = (playerState8[n40] & ~0x100);
          GameEngine.playerState[0] = n39;
          GameEngine.playerState[3] = -GameEngine.playerState[3] >> 1;
          GameEngine.playerState[4] = GameEngine.playerState[4] >> 1;
        }
      }
      n39 = 3506176;
      if (startX >= n39 && newX < n39) {
        final int hitX = (n39 - clampX >> 8)
            * ((newX - clampX >> 8 > 0) ? ((newY - clampY) / (newX - clampX >> 8)) : 0) + clampY;
        if ((newY <= 16384 && newY > -153600) || (newY >= 10469376 && newY <= 10639360 && GameEngine.playerState[2] <= 409600)) {
          if ((GameEngine.playerState[10] & 0x60) != 0 && (GameEngine.playerState[10] & 0x400) == 0 ) {
             GameEngine.playerState[3] = savedVelX;
        GameEngine.playerState[4] = savedVelY;
        GameEngine.playerState[5] = savedVelZ;
        GameEngine.playerState[10] = 0;
          }
          n34 = 0;
          final int[] playerState9 = GameEngine.playerState;
          final int n41 = 10;
          playerState9[n41] = (playerState9[n41] & ~0x100);
          GameEngine.playerState[0] = n39;
          GameEngine.playerState[3] = -GameEngine.playerState[3] >> 1;
          GameEngine.playerState[4] = GameEngine.playerState[4] >> 1;
        }
      }
      n39 = 409600;
      // Coming down through bar height over the mouth, near an end line, puts the object on the
      // net roof. Downward vz is reflected at 200/256.
      if (startZ >= n39 && newZ < n39 && newX > 2785280 && newX < 3506176
          && ((newY <= 16384 && newY >= -153600)
              || (newY >= 10469376 && newY <= 10639360))) {
         if ((GameEngine.playerState[10] & 0x60) != 0 && (GameEngine.playerState[10] & 0x400) == 0 ) {
             GameEngine.playerState[3] = savedVelX;
        GameEngine.playerState[4] = savedVelY;
        GameEngine.playerState[5] = savedVelZ;
        GameEngine.playerState[10] = 0;
          }
        n34 = 0;
        final int[] playerState10 = GameEngine.playerState;
        final int n42 = 10;
        playerState10[n42] = (playerState10[n42] & ~0x100);
        GameEngine.playerState[2] = n39;
        if (GameEngine.playerState[5] < 0) {
          GameEngine.playerState[5] = -(GameEngine.playerState[5] * 200) >> 8;
        }
      }
    }
    if (GameEngine.keyState == 64 && n34 != 0) {
      if ( gameMode == 4 ) {
        GameEngine.jumpTimer = 20;
      }
      else if ( gameMode == 3 && jumpTimer <= 0 ) {
        markTurnDone( (n34 == 16) );
      }
      // The unit packed in playerState[18] is decoded as side = bit 0 and index = rest. If it is
      // in state 9 it is sent to state 0.
      final int n60 = GameEngine.playerState[18];
      if (GameEngine.units[n60 & 0x1][n60 >> 1][25] == 9) {
        applyAction(GameEngine.units[n60 & 0x1][n60 >> 1], n60 & 0x1, 0, 0, 0);
      }
      // A curve cut off by an event turns its last displacement into a plain velocity.
      if ((GameEngine.playerState[10] & 0x60) != 0) {
        final int[] playerState11 = GameEngine.playerState;
        final int n61 = 10;
        playerState11[n61] = (playerState11[n61] & ~0x20);
        GameEngine.playerState[3] = GameEngine.playerState[0] - clampX;
        GameEngine.playerState[4] = GameEngine.playerState[1] - clampY;
        GameEngine.playerState[5] = GameEngine.playerState[2] - clampZ;
      }
      // Side crossings always pick enterState(16384, 256). End-line crossings pick 1024 or 8192
      // by game mode and by which end was crossed relative to currentSide's mirroring. Goal codes
      // 16 and 32 reach no enterState call here.
      if ((n34 & 0x3) != 0) {
        if (GameEngine.grabbedSegment != null) {
          applyAction(GameEngine.grabbedSegment, -1, GameEngine.grabbedSegment[18],
              GameEngine.grabbedSegment[19], 1);
          GameEngine.grabbedSegment = null;
        }
        enterState(16384, 256);
      }
      if ((n34 & 0xc) != 0) {
        if (GameEngine.grabbedSegment != null) {
          applyAction(GameEngine.grabbedSegment, -1, GameEngine.grabbedSegment[18],
              GameEngine.grabbedSegment[19], 1);
          GameEngine.grabbedSegment = null;
        }
        if ( gameMode == 1 || gameMode == 4 ) {
            if ( (counters[currentSide][6] == 0 && n34 == 8) || (counters [currentSide][6] == 1 && n34 == 4) ) {
              enterState(16384, 1024);
            }
            else {
              enterState(16384, 8192);
            }
       }
       else if  ( gameMode == 2 ) {
            if ( n34 == 8 ) {
              enterState(16384, 8192);
            }
            else {
              enterState(16384, 1024);
            }
       }
      }
    }
    if ((GameEngine.playerState[10] & 0x200) == 0 && (GameEngine.keyState & 0x400b640) != 0) {
      registerInCell(GameEngine.playerState, 30);
    }
  }
  public static void beginTurn(final int[] array, final int[] array2, final int a0, final int a1) {
    // The table, flags and mask are kept in static fields for later calls. Action 27 is used when
    // flag bit 1 or 2 is set, and 26 otherwise.
    GameEngine.choiceTable = array2;
    GameEngine.choiceFlags = a0;
    GameEngine.attackMask = a1;
    if ((a0 & 6) != 0) {
      setAction(array, 27);
    } else {
      setAction(array, 26);
    }
    applyAction(array, -1, 0, 0, 37);
  }
  public static void finishTurn(final int[] array) {
    setAction(array, 30);
    applyAction(array, -1, 0, 0, 38);
    // Clears activeFrame only when counters[currentSide][0] is 1.
    if (GameEngine.counters[currentSide][0] == 1) {
      GameEngine.activeFrame = null;
    }
  }
  public static boolean steerToward(final int n, final int[] array) {
    int n2 = 0;
    int n3 = 0;
    // Speed is 255 unless gameMode 5 takes it from slot 42. Flag 0x20 replaces it with (slot30 <<
    // 8) / 35 + 265, so slot 30 = 35 gives 521.
    int index42 = 255;
    if (GameEngine.gameMode == 5) {
      index42 = array[42];
    }
    // Bit 0 aims at home (18/19), bit 1 at slots 14/15 and bit 2 at the object. With none set the
    // offset is zero.
    if ((n & 0x1) != 0) {
      n2 = (array[18] - array[0] >> 8);
      n3 = (array[19] - array[1] >> 8);
    } else if ((n & 0x2) != 0) {
      n2 = (array[14] - array[0] >> 8);
      n3 = (array[15] - array[1] >> 8);
    } else if ((n & 0x4) != 0) {
      n2 = (GameEngine.playerState[0] - array[0] >> 8);
      n3 = (GameEngine.playerState[1] - array[1] >> 8);
    }
    if ((n & 0x20) != 0) {
      index42 = (array[30] << 8) / 35 + 265;
    }
    // Arrival means a squared 8.8 distance of 131072 or less (about 1.41 units), or 32768 (about
    // 0.71) with flag 0x80. It returns true without touching velocity. Flag 0x40 turns arrival
    // off.
    if (n2 * n2 + n3 * n3 <= 131072 && (n & 0x40) == 0
        && ((n & 0x80) == 0 || n2 * n2 + n3 * n3 <= 32768)) {
      return true;
    }
    int n4 = (DataUtil.atanLookup(n2, n3));
    // Slot 16 holds the latest aim and slot 17 the heading that is moved along. 0x8 and 0x10
    // update both, 0x100 moves along the stored slot 16, and by default the old slot 17 heading is
    // kept.
    if ((n & 0x8) != 0) {
      final int[] array2 = array;
      final int n5 = 17;
      final int n6 = n4;
      array2[n5] = n6;
      array[16] = n6;
    } else if ((n & 0x100) != 0) {
      n4 = (array[16] & 0xff);
    } else if ((n & 0x10) != 0) {
      final int[] array3 = array;
      final int n7 = 17;
      final int n8 = n4;
      array3[n7] = n8;
      array[16] = (n4 & 0xff);
    } else {
      array[16] = (n4 & 0xff);
      n4 = (array[17] & 0xff);
    }
    // Angle bands 80..111 and 208..239 multiply speed by 320/256 (1.25). Bands 16..47 and 144..175
    // multiply it by 190/256 (about 0.74).
    if ((n4 >= 80 && n4 < 112) || (n4 >= 208 && n4 < 240)) {
      index42 = index42 * 320 >> 8;
    } else if ((n4 >= 16 && n4 < 48) || (n4 >= 144 && n4 < 176)) {
      index42 = index42 * 190 >> 8;
    }
    // Velocity is sinTable at the heading times speed >> 8, with cosine for y, and false means the
    // unit is still moving.
    array[3] = GameEngine.sinTable[n4] * index42 >> 8;
    array[4] = GameEngine.sinTable[n4 + 64 & 0xff] * index42 >> 8;
    return false;
  }

    /*
     * Plans a creature's next movement, either by filling shared Bezier control-point arrays (targetX,
     * targetY2, pointZ) plus a per-frame step, or by writing a direct velocity into playerState.
     * Positions in playerState and in the from/to arrays are shifted right by 10 before storage, and
     * bezierBlend scales them back up. The planners also reset shared flags and counters (jumping,
     * hit, frameCount, the cached paths), so a new plan starts from a clean state.
     */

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
		
		int dist = DataUtil.sqrt(dxTarget * dxTarget + dyTarget * dyTarget >> 16);
		
		int angle = DataUtil.atanLookup(dxTarget, dyTarget);
		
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
		
		int dist = DataUtil.sqrt(dxTarget * dxTarget + dyTarget * dyTarget >> 16);
		
		int angle = DataUtil.atanLookup(dxTarget, dyTarget);
		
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

    /*
     * Advances the match by one frame, mostly by branching on the numeric value of `keyState`. Play moves
     * through states 1, 2, 8 and 16 into state 64, where the clock runs and units and the camera
     * update. When that ends the code goes to 32 or 8388608, and from there back to 8. The aiming
     * states (2048, 65536, 33554432) move `ballFlight` using one-shot direction flags. `units`,
     * `counters`, `playerState`, `scratch`, `ballFlight` and the timers are static and shared by every
     * branch. Each frame ends with the jump timers, the match clock and the helpers `forward`,
     * `updatePhysics`, `resolveContacts` and `pushPlayersAwayGradually`, run in that order.
     */

    /**
     * Indexing requires `units` to hold two teams of at least 11 slots with 52 fields,
     * `playerState` at least 21 entries and `scratch` at least 7.
     */
    private static void updateState() {
        // `gameMode` 5 skips everything below, including the clock and the physics helpers.
        if (gameMode == 5) {
            updateState2();
            return;
        }
        // non-zero while the match clock is allowed to run this frame
        int clockRunning = 0;
        updateFrame();
        if (keyState != 16384) {
            currentFrame = playerState;
        } else {
            currentFrame = idleFrame;
        }
        for (int team = 0; team < 2; team++) {
            // Lets a team's [5] catch up with `currentSide` only after a delay. For example, with
            // [3] = 4 and [4] = 5, the counter reaches 5 and then 6, and only on 6 (> 5) is [5]
            // updated. [3] is not reset here.
            if (counters[team][5] != currentSide && ++counters[team][3] > counters[team][4]) {
                counters[team][5] = currentSide;
                redrawNeeded = true;
            }
        }
        if (keyState == 1) {
            // Shows slot 0 of team 0 if its flag [0] is 1, otherwise slot 0 of team 1, until the
            // timer runs out.
            if (counters[0][0] == 1) {
                currentFrame = units[0][0];
                activeFrame = units[0][0];
            } else {
                currentFrame = units[1][0];
                activeFrame = units[1][0];
            }
            if (--stateDelay <= 0) {
                enterState(2, 0);
            }
            // Keeps state 2 from stepping until its timer equals exactly 220.
            animIndex = -1;
        } else if (keyState == 2) {
            int team = 0;
            prepareDrawData();
            if (counters[team][0] == 0) {
                team = 1;
            }
            if (stateDelay == 220) {
                animIndex = 0;
            }
            // step through the team's players one by one as the timer runs down
            if (stateDelay < 220 && animIndex >= 0) {
                // Advances at most one slot per frame, one every 20 frames. At 220 the index is 0,
                // at 199 (< 200) it becomes 1, at 179 it becomes 2, and so on through slot 10.
                if (stateDelay < 220 - (animIndex + 1) * 20) {
                    animIndex++;
                }
                if (animIndex >= 0 && animIndex < 11) {
                    currentFrame = units[team][animIndex];
                    activeFrame = units[team][animIndex];
                    focusChanged = true;
                } else {
                    currentFrame = playerState;
                }
                // Past slot 10 the index returns to -1, so the rest of the timer shows
                // `playerState` instead.
                if (animIndex >= 11) {
                    animIndex = -1;
                }
            }
            if (--stateDelay <= 0) {
                enterState(8, 0);
            }
        } else if (keyState == 8) {
            prepareDrawData();
            if (--stateDelay <= 0) {
                calculateCapuchinTrajectory();
                DataUtil.seedRandom();
                int firstSlot = 0;
                int slot = 10;
                // Picks the highest slot from 10 down to 1 with [51] < 2 and without bit
                // 0x1000000, and puts it in mode 5 at (3080192, 5242880). Slot 0 is never chosen.
                // If no slot qualifies, `firstSlot` stays 0 and the next loop finds nothing
                // either.
                while (slot > 0) {
                    if (units[currentSide][slot][51] >= 2 || (units[currentSide][slot][10] & 0x1000000) != 0) {
                        slot--;
                        continue;
                    }
                    applyAction(units[currentSide][slot], currentSide, 3080192, 5242880, 5);
                    firstSlot = slot;
                    units[currentSide][slot][0] = 3080192;
                    units[currentSide][slot][1] = 5242880;
                    break;
                }
                // The next eligible slot, excluding `firstSlot`, goes into mode 6 at x = 3473408
                // with the same y.
                for (int other = 10; other > 0; other--) {
                    if (units[currentSide][other][51] < 2 && other != firstSlot && (units[currentSide][other][10] & 0x1000000) == 0) {
                        applyAction(units[currentSide][other], currentSide, 3473408, 5242880, 6);
                        units[currentSide][other][0] = 3473408;
                        units[currentSide][other][1] = 5242880;
                        break;
                    }
                }
                enterState(16, 0);
                focusChanged = true;
            }
        } else if (keyState == 16) {
            prepareDrawData();
            // `&&` binds before `||`. A flag-0 team leaves when the timer reaches zero. A flag-1
            // team also needs `throwPending`, and its timer keeps falling below zero while it
            // waits.
            if (counters[currentSide][0] == 0 && --stateDelay <= 0 || counters[currentSide][0] == 1 && --stateDelay <= 0 && throwPending) {
                FifaSound.playEffect(0, false);
                enterState(64, 0);
                int firstSlot = 0;
                // Uses the same eligibility test and order as state 8, so it finds the same two
                // units, provided their fields have not changed. The first is reset to mode 0, and
                // the second gets `beginTurn` and mode 10.
                for (int slot = 10; slot > 0; slot--) {
                    if (units[currentSide][slot][51] < 2 && (units[currentSide][slot][10] & 0x1000000) == 0) {
                        applyAction(units[currentSide][slot], currentSide, 0, 0, 0);
                        firstSlot = slot;
                        break;
                    }
                }
                int slot = 10;
                while (slot > 0) {
                    if (units[currentSide][slot][51] >= 2 || slot == firstSlot || (units[currentSide][slot][10] & 0x1000000) != 0) {
                        slot--;
                        continue;
                    }
                    beginTurn(playerState, units[currentSide][slot], 1);
                    applyAction(units[currentSide][slot], currentSide, 0, 0, 10);
                    if (counters[currentSide][0] == 1) {
                        activeFrame = units[currentSide][slot];
                    }
                    break;
                }
                throwPending = false;
            }
        } else if (keyState == 64) {
            clockRunning = 1;
            // Bit 0x100 ends live play. The outcome is 8388608 when `gameMode` is not 3 and
            // `playerState[1]` lies below 5242880 with that team's [6] == 0, or above it with [6]
            // == 1. Otherwise, including exactly 5242880, it is 32.
            if ((playerState[10] & 0x100) != 0) {
                int code = playerState[18];
                if (gameMode != 3 && (playerState[1] < 5242880 && counters[code & 1][6] == 0 || playerState[1] > 5242880 && counters[code & 1][6] == 1)) {
                    enterState(8388608, 0);
                } else {
                    enterState(32, 0);
                }
                // Clearing these stops the later state 256 cleanup from touching them.
                activeFrame = null;
                cachedPathA = null;
                cachedPathB = null;
            } else {
                counters[currentSide][9]++;
                // The `> 0` guard stops the delay at zero, so the attack action fires exactly
                // once.
                if (attackDelay > 0 && --attackDelay == 0) {
                    if (attackMode == 2 || attackMode == 4) {
                        finishTurn();
                    }
                    if (attackMode == 3) {
                        currentSegmentType = 2;
                        enterState(2097152, 4);
                    }
                }
                updateUnits();
                if (gameMode != 3) {
                    updateCamera();
                }
                terrainEffectFrame2();
            }
            // Runs even on the frame live play ends. Example: [3] = 100, [4] = 20, `particle[6]` =
            // 5 gives 100 + 20·(5/2) = 140 under integer division. The result is capped at 256,
            // and [6] stops growing at 10.
            if ((playerState[10] & 0x20) != 0 && (playerState[10] & 0x400) == 0) {
                scratch[3] = playerState[3] + playerState[4] * (scratch[6] / 2);
                if (scratch[3] > 256) {
                    scratch[3] = 256;
                }
                scratch[4] = playerState[4];
                scratch[6]++;
                if (scratch[6] > 10) {
                    scratch[6] = 10;
                }
                bezierBlend(scratch, targetX, targetY2, pointZ);
                currentFrame = scratch;
            }
        } else if (keyState != 32 && keyState != 8388608) {
            if (keyState == 16384) {
                stateDelay--;
                if (stateDelay < 20) {
                    showBanner = false;
                }
                if (stateDelay <= 0) {
                    currentSegmentType = 2;
                    // `currentSegmentType` is set before the switch. Only `pendingState` 1024 or
                    // 8192 outside `gameMode` 2 goes through state 2097152, with `pendingState`
                    // passed on.
                    if (pendingState != 1024 && pendingState != 8192) {
                        enterState(pendingState, 0);
                    } else if (gameMode != 2) {
                        enterState(2097152, pendingState);
                    } else {
                        enterState(pendingState, 0);
                    }
                }
            } else if (keyState == 256) {
                // Units already in mode 36 or 1 are skipped so they are not reset every frame. The
                // state stays at 256 until `canAttack` returns true.
                if (cachedPathA != null && cachedPathA[25] != 36 && cachedPathA[25] != 1) {
                    applyAction(cachedPathA, -1, 0, 0, 36);
                }
                if (cachedPathB != null && cachedPathB[25] != 36 && cachedPathB[25] != 1) {
                    applyAction(cachedPathB, -1, 0, 0, 36);
                }
                if (canAttack()) {
                    enterState(128, 0);
                }
            } else if (keyState == 128) {
                // Returns to live play once `playerState[0]` is strictly between 0 and 6225920.
                if (playerState[0] > 0 && playerState[0] < 6225920) {
                    enterState(64, 0);
                }
            } else if (keyState == 1024) {
                // Waits, even while `activeUnit` is null, until the selected unit reaches mode
                // 12.
                if (activeUnit != null && activeUnit[25] == 12) {
                    enterState(2048, 0);
                }
            } else if (keyState == 131072) {
                if (activeUnit != null && activeUnit[25] == 12) {
                    enterState(65536, 0);
                }
            } else if (keyState == 2048) {
                updateCamera();
                redrawNeeded = true;
                // A flag-1 team shows `ballFlight`; otherwise `scratch` is placed at x = 3145728 at
                // `playerState`'s y.
                if (counters[currentSide][0] == 1) {
                    currentFrame = ballFlight;
                } else {
                    scratch[0] = 3145728;
                    scratch[1] = playerState[1];
                    currentFrame = scratch;
                }
                // Up and down move x and y by 131072 in opposite directions, and left and right
                // move both the same way, so every step is diagonal.
                if (moveUp) {
                    ballFlight[0] -= 131072;
                    ballFlight[1] += 131072;
                    moveUp = false;
                }
                if (moveDown) {
                    ballFlight[0] += 131072;
                    ballFlight[1] -= 131072;
                    moveDown = false;
                }
                if (moveLeft) {
                    ballFlight[0] -= 131072;
                    ballFlight[1] -= 131072;
                    moveLeft = false;
                }
                if (moveRight) {
                    ballFlight[0] += 131072;
                    ballFlight[1] += 131072;
                    moveRight = false;
                }
                // keep the aim point on the ball's half
                if (playerState[1] < 5242880) {
                    if (ballFlight[1] > 2621440) {
                        ballFlight[1] = 2621440;
                    }
                    if (ballFlight[1] < 100) {
                        ballFlight[1] = 100;
                    }
                } else {
                    if (ballFlight[1] > 10485660) {
                        ballFlight[1] = 10485660;
                    }
                    if (ballFlight[1] < 7864320) {
                        ballFlight[1] = 7864320;
                    }
                }
                // X stays within 1310720..4980736 on both halves, and y is clamped per half just
                // above.
                if (ballFlight[0] < 1310720) {
                    ballFlight[0] = 1310720;
                }
                if (ballFlight[0] > 4980736) {
                    ballFlight[0] = 4980736;
                }
            } else if (keyState == 512) {
                // Goes back to state 64 on the frame the timer reaches zero.
                if (--stateDelay == 0) {
                    enterState(64, 0);
                }
            } else if ((keyState & 0x83000) != 0) {
                updateCamera();
                redrawNeeded = true;
            } else if (keyState == 65536) {
                // Holds the previous frame's `boostFlag` so a change can be detected at the end of
                // this branch.
                boolean Tboo = boostFlag;
                updateCamera();
                redrawNeeded = true;
                boostFlag = true;
                if (counters[currentSide][0] == 1) {
                    currentFrame = ballFlight;
                } else {
                    scratch[0] = playerState[0];
                    scratch[1] = playerState[1];
                    currentFrame = scratch;
                }
                if (moveUp) {
                    // With [6] == 0, up raises y until it reaches 10485660 and then raises z
                    // instead. Down at that edge lowers z first, and once z goes negative it moves
                    // y to 10485659 so the next press moves y again.
                    if (counters[currentSide][6] == 0) {
                        if (ballFlight[1] >= 10485660) {
                            ballFlight[2] += 65536;
                        } else {
                            ballFlight[1] += 131072;
                        }
                    } else if (ballFlight[1] <= 100) {
                        ballFlight[2] -= 65536;
                        if (ballFlight[2] < 0) {
                            ballFlight[1] = 101;
                        }
                    } else {
                        ballFlight[1] += 131072;
                    }
                    moveUp = false;
                }
                if (moveDown) {
                    if (counters[currentSide][6] == 0) {
                        if (ballFlight[1] >= 10485660) {
                            ballFlight[2] -= 65536;
                            if (ballFlight[2] < 0) {
                                ballFlight[1] = 10485659;
                            }
                        } else {
                            ballFlight[1] -= 131072;
                        }
                    } else if (ballFlight[1] <= 100) {
                        ballFlight[2] += 65536;
                    } else {
                        ballFlight[1] -= 131072;
                    }
                    moveDown = false;
                }
                if (moveLeft) {
                    ballFlight[0] -= 131072;
                    moveLeft = false;
                }
                if (moveRight) {
                    ballFlight[0] += 131072;
                    moveRight = false;
                }
                // Y stays within 3276800 of `playerState[1]`. Example: with `playerState[1]` =
                // 5242880 the range is 1966080..8519680. It is then bounded by 100..10485760 for
                // [6] == 1 or 0..10485660 for [6] == 0.
                if (counters[currentSide][6] == 1) {
                    if (ballFlight[1] > playerState[1] + 3276800) {
                        ballFlight[1] = playerState[1] + 3276800;
                    }
                    if (ballFlight[1] > 10485760) {
                        ballFlight[1] = 10485760;
                    }
                    if (ballFlight[1] < playerState[1] - 3276800) {
                        ballFlight[1] = playerState[1] - 3276800;
                    }
                    if (ballFlight[1] < 100) {
                        ballFlight[1] = 100;
                    }
                } else {
                    if (ballFlight[1] > playerState[1] + 3276800) {
                        ballFlight[1] = playerState[1] + 3276800;
                    }
                    if (ballFlight[1] < playerState[1] - 3276800) {
                        ballFlight[1] = playerState[1] - 3276800;
                    }
                    if (ballFlight[1] < 0) {
                        ballFlight[1] = 0;
                    }
                    if (ballFlight[1] > 10485660) {
                        ballFlight[1] = 10485660;
                    }
                }
                // The x clamp depends on z before z is clamped. Any positive z narrows x to
                // 2654208..3637248, while z = 0 allows 0..6291456.
                if (ballFlight[2] > 0) {
                    if (ballFlight[0] < 2654208) {
                        ballFlight[0] = 2654208;
                    }
                    if (ballFlight[0] > 3637248) {
                        ballFlight[0] = 3637248;
                    }
                } else {
                    if (ballFlight[0] < 0) {
                        ballFlight[0] = 0;
                    }
                    if (ballFlight[0] > 6291456) {
                        ballFlight[0] = 6291456;
                    }
                }
                // Keeps z within 0..655360. The negative-z checks above run before this clamp.
                if (ballFlight[2] < 0) {
                    ballFlight[2] = 0;
                }
                if (ballFlight[2] > 655360) {
                    ballFlight[2] = 655360;
                }
                if (ballFlight[2] > 0) {
                    boostFlag = false;
                }
                if (boostFlag != Tboo) {
                    segmentWidths[0] = 176;
                }
            } else if (keyState == 33554432) {
                clockRunning = 0;
                if (gameMode != 3) {
                    updateCamera();
                }
                redrawNeeded = true;
                if (counters[currentSide][0] == 1) {
                    currentFrame = ballFlight;
                } else {
                    scratch[0] = 3145728;
                    scratch[1] = playerState[1];
                    currentFrame = scratch;
                }
                // Up and down only change z, with the sign flipped by [6]. Y is pinned to the far
                // edge of `playerState`'s half.
                if (moveUp) {
                    if (counters[currentSide][6] == 0) {
                        ballFlight[2] += 65536;
                    } else {
                        ballFlight[2] -= 65536;
                    }
                    moveUp = false;
                }
                if (moveDown) {
                    if (counters[currentSide][6] == 0) {
                        ballFlight[2] -= 65536;
                    } else {
                        ballFlight[2] += 65536;
                    }
                    moveDown = false;
                }
                if (moveLeft) {
                    ballFlight[0] -= 131072;
                    moveLeft = false;
                }
                if (moveRight) {
                    ballFlight[0] += 131072;
                    moveRight = false;
                }
                if (playerState[1] < 5242880) {
                    ballFlight[1] = 100;
                } else {
                    ballFlight[1] = 10485660;
                }
                // Tested before z is clamped, so on a frame where z went negative x is not
                // clamped. It is clamped the next frame, once z is 0.
                if (ballFlight[2] >= 0) {
                    if (ballFlight[0] < 2654208) {
                        ballFlight[0] = 2654208;
                    }
                    if (ballFlight[0] > 3637248) {
                        ballFlight[0] = 3637248;
                    }
                }
                if (ballFlight[2] < 0) {
                    ballFlight[2] = 0;
                }
                if (ballFlight[2] > 655360) {
                    ballFlight[2] = 655360;
                }
            } else if (keyState != 32768) {
                // Entered when the time limit is reached. On expiry, `gameMode` 3 opens menu 4
                // with no selection, a positive `aiDifficulty` goes to state 4194304, and
                // otherwise `changeState(14)` is called.
                if (keyState == 1048576) {
                    currentFrame = scratch;
                    if (--stateDelay <= 0) {
                        if (gameMode == 3) {
                            menuSelection = 4;
                            selectedIndex = -1;
                            changeState(3);
                        } else if (aiDifficulty > 0) {
                            enterState(4194304, -1);
                        } else {
                            changeState(14);
                        }
                    }
                } else {
                    // These two states return at once, skipping the jump timers, the clock and all
                    // four physics helpers for this frame.
                    if (keyState == 2097152) {
                        int slot = 0;
                        return;
                    }
                    if (keyState == 4194304) {
                        return;
                    }
                    if (keyState == 16777216) {
                        if (activeUnit != null && activeUnit[25] == 12) {
                            enterState(33554432, 0);
                        }
                    } else if (keyState == 134217728) {
                        // Handles only one direction per frame; any other pressed flag stays set
                        // for a later frame.
                        if (moveUp) {
                            moveUp = false;
                            cursorY -= 5;
                            if (cursorY < 0) {
                                cursorY = 0;
                            }
                        } else if (moveDown) {
                            moveDown = false;
                            cursorY += 5;
                            if (cursorY > 100) {
                                cursorY = 100;
                            }
                        } else if (moveLeft) {
                            moveLeft = false;
                            cursorX -= 5;
                            if (cursorX < 0) {
                                cursorX = 0;
                            }
                        } else if (moveRight) {
                            moveRight = false;
                            cursorX += 5;
                            if (cursorX > 100) {
                                cursorX = 100;
                            }
                        }
                    } else if (keyState == 4 && --stateDelay <= 0) {
                        finishTurn();
                    }
                }
            }
        } else {
            // Handles states 32 and 8388608.
            stateDelay--;
            if (stateDelay < 70) {
                showBanner = false;
                // Shows the unit named by `playerState[18]`. For example, 7 gives team 1, slot 3.
                // A slot of 0 defers to `frameIndex2`, the unit the goal caption names, decoded the
                // same way.
                int index = playerState[18] >> 1;
                int team = playerState[18] & 1;
                if (index == 0) {
                    team = frameIndex2 & 1;
                    index = frameIndex2 >> 1;
                }
                currentFrame = units[team][index];
            }
            // Fires only on the frame the timer equals 50. `side` comes from `playerState`'s half
            // and `counters[0][6]`: below 5242880 with [6] == 0 gives side 0. The named unit is
            // set to mode 87 when its team differs from `side`.
            if (stateDelay == 50) {
                int code = playerState[18];
                int[] unit = units[code & 1][code >> 1];
                int side;
                if (playerState[1] < 5242880) {
                    side = counters[0][6] == 0 ? 0 : 1;
                } else {
                    side = counters[0][6] == 1 ? 0 : 1;
                }
                if ((code & 1) != side) {
                    applyAction(unit, code & 1, 0, 0, 87);
                }
            }
            // `gameMode` 1 gives the turn by whether `playerState[1]` is below 3145728,
            // `gameMode` 2 always gives it to side 0, and other modes keep `currentSide`.
            if (stateDelay <= 0) {
                if (gameMode == 1) {
                    currentSide = playerState[1] < 3145728 ? 0 : 1;
                } else if (gameMode == 2) {
                    currentSide = 0;
                }
                playerState[0] = 3145728;
                playerState[1] = 5242880;
                applyOrders(0, 1);
                applyOrders(1, 1);
                if (currentSide == 0) {
                    currentSegmentType = 0;
                } else {
                    currentSegmentType = 1;
                }
                // Outside `gameMode` 2 the restart goes through state 2097152 with argument 8;
                // otherwise it enters state 8 directly.
                if (gameMode != 2) {
                    enterState(2097152, 8);
                } else {
                    enterState(8, 0);
                }
            }
        }
        if (gameMode == 4 && jumpTimer > 0 && --jumpTimer == 0) {
            resetRound();
        }
        if (gameMode == 3 && jumpTimer > 0 && --jumpTimer == 0) {
            nextTurn();
        }
        // `gameMode` 2, 3 and 4 never run the clock, even in state 64.
        if (gameMode == 4 || gameMode == 2 || gameMode == 3) {
            clockRunning = 0;
        }
        if (clockRunning != 0) {
            // Measured from `clockStart`, not accumulated per frame. Example: if `speedScale` is
            // 1000, 2,730,000 ms gives 2730 s, which is 45 minutes 30 seconds.
            int elapsed = (int) System.currentTimeMillis() - clockStart;
            elapsedMinutes = elapsed / speedScale / 60;
            elapsedSeconds = elapsed / speedScale % 60;
            // Requires bit 0x40 to be clear. For side 0, `playerState[1]` must be at most 120 in
            // whole units; for side 1, at least 40.
            limitTime = (playerState[10] & 0x40) == 0 && (currentSide != 0 || (playerState[1] >> 16) - 120 <= 0) && (currentSide != 1 || (playerState[1] >> 16) - 40 >= 0);
            // end of the period once the competition's time limit is reached
            if (limitTime && (elapsedMinutes >= 45 && controlScheme == 1 || elapsedMinutes >= 90 && controlScheme == 2 || elapsedMinutes >= 15 && controlScheme == 3 || elapsedMinutes >= 30 && controlScheme == 4)) {
                enterState(1048576, 0);
            }
        }
        // These run every frame that reaches here, whatever the state.
        forward();
        updatePhysics();
        resolveContacts();
        pushPlayersAwayGradually();
        if (cooldown > 0) {
            cooldown--;
        }
        // ball standing still too long: send the nearest players to it
        if (keyState == 64 && playerState[3] == 0 && playerState[4] == 0) {
            // The count must be unbroken. After 16 still frames, each team with flag [0] == 0 gets
            // the unit returned by `findNearestUnit` for `currentSide`, set to mode 34
            // unless it is already in mode 34.
            if (++playerState[20] > 15) {
                for (int team = 0; team < 2; team++) {
                    if (counters[team][0] == 0) {
                        int[] nearest = findNearestUnit(playerState, currentSide, 1);
                        if (nearest[25] != 34) {
                            applyAction(nearest, team, 0, 0, 34);
                        }
                    }
                }
            }
        } else {
            // Any movement, or any state other than 64, restarts the still count.
            playerState[20] = 0;
        }
    }

    /*
     * Drives a state machine over shared static arrays. enterState switches keyState to one of
     * several single-bit state values, records the follow-up state, and repositions playerState, both
     * sides' units and the helper targets for that state. advanceScheme moves period through a fixed
     * sequence and picks the next state or screen. finishTurn picks the restart state once a turn
     * ends, and activateUnit hands playerState to a unit. All of them go through enterState,
     * applyAction and applyOrders, so currentSide, counters, units and idleFrame must stay consistent
     * between calls. Coordinates are 16.16 fixed point, with x split at 3145728 and y at 5242880.
     */
    /**
     * Every member shown is static, so these methods act on one shared set of game data whichever
     * Canvas instance runs them.
     */

    // Coordinates are 16.16 fixed point.
    private static void enterState(int state, int next) {
        // Sets keyState to state and pendingState to next, then fixes positions, actions and
        // stateDelay for the new state. For unlisted states only those two fields change.
        // searchPoint has 13 slots, but only slots 0 and 1 are filled, for the nearest-unit
        // searches in states 8192 and 524288.
        int[] searchPoint = new int[13];
        // Used only by state 16384, to detect arrival from state 64.
        int previousState = GameEngine.keyState;
        GameEngine.keyState = state;
        GameEngine.pendingState = next;
        switch (state) {
            case 1:
                applyOrders(0, 4);
                applyOrders(1, 4);
                stateDelay = 70;
                break;
            case 2:
                setupWorms();
                stateDelay = 250;
                break;
            case 4:
                {
                    applyOrders(0, 0);
                    applyOrders(1, 0);
                    stateDelay = 50;
                    // Read before the count changes. It maps the other side and the unit's
                    // attribute 13 to a slot in that side's charTiles.
                    byte slot = angleTable[lastHitSide ^ 1][activeUnit_[13]];
                    // Attribute 51 counts occurrences for this unit. The second one bumps counter
                    // 13 and issues action 80 at (0, 5242880); any other bumps counter 14 with
                    // action 81. Reaching 2 also makes the unit fail every later eligibility
                    // check, since those require attribute 51 below 2.
                    if (++activeUnit_[51] == 2) {
                        counters[lastHitSide ^ 1][13]++;
                        applyAction(activeUnit_, lastHitSide, 0, 5242880, 80);
                    } else {
                        counters[lastHitSide ^ 1][14]++;
                        applyAction(activeUnit_, lastHitSide, 0, 0, 81);
                        if (pendingVictim != null && pendingVictim[25] == 86) {
                            pendingVictim[0] = -262144;
                        }
                    }
                    // The new count is stored as a char at slot * 3 + 2. For a side whose
                    // counters[...][0] is 1, the same value is also copied to
                    // MenuRenderer.teamFlags.
                    charTiles[lastHitSide ^ 1][slot * 3 + 2][0] = (char) activeUnit_[51];
                    if (counters[lastHitSide ^ 1][0] == 1) {
                        MenuRenderer.teamFlags[slot] = (byte) charTiles[lastHitSide ^ 1][slot * 3 + 2][0];
                    }
                    break;
                }
            case 8:
                {
                    stateDelay = 50;
                    int firstPicked = 0;
                    // Scans from index 10 down to 1, so the highest-indexed eligible unit goes
                    // first, to x 3080192 (47.0), just left of centre.
                    for (int idx = 10; idx > 0; idx--) {
                        if (units[currentSide][idx][51] < 2 && (units[currentSide][idx][10] & 0x1000000) == 0) {
                            applyAction(units[currentSide][idx], currentSide, 3080192, 5242880, 5);
                            firstPicked = idx;
                            break;
                        }
                    }
                    // The second scan skips firstPicked and sends the next eligible unit to
                    // 3473408 (53.0). With fewer than two eligible units, only one or none is
                    // placed. The return ends the method because nothing follows the switch.
                    for (int idx = 10; idx > 0; idx--) {
                        if (units[currentSide][idx][51] < 2 && idx != firstPicked && (units[currentSide][idx][10] & 0x1000000) == 0) {
                            applyAction(units[currentSide][idx], currentSide, 3473408, 5242880, 6);
                            return;
                        }
                    }
                    return;
                }
            case 16:
                // Centres playerState with zero height, velocity and flags, and makes it the frame
                // currentFrame follows.
                playerState[0] = 3145728;
                playerState[1] = 5242880;
                playerState[2] = 0;
                clearVelocity(playerState);
                playerState[10] = 0;
                currentFrame = playerState;
                cameraReset = true;
                stateDelay = 20;
                break;
            case 32:
            case 8388608:
                scratch[0] = 3145728;
                scratch[1] = 5242880;
                scratch[6] = -5;
                FifaSound.playEffect(2, false);
                stateDelay = 80;
                if (gameMode != 4 && gameMode != 3) {
                    int side;
                    // The side comes from playerState's vertical half and counters[0][6]. E.g. y
                    // 3000000 (below 5242880) with counters[0][6] == 0 gives side 0, so
                    // counters[1][8] is incremented and side 0 gets order 7. gameModes 3 and 4
                    // skip this tally.
                    if (playerState[1] < 5242880) {
                        side = counters[0][6] == 0 ? 0 : 1;
                    } else {
                        side = counters[0][6] == 1 ? 0 : 1;
                    }
                    counters[side ^ 1][8]++;
                    applyOrders(side, 7);
                }
                break;
            case 64:
                overtimeScore = 0;
                gameOver = true;
                // Backdates clockStart so the clock starts at periodOffset periods plus extraTime.
                // E.g. periodOffset 45 puts 45 * tickMillis milliseconds on it immediately.
                clockStart = (int) System.currentTimeMillis() - periodOffset * tickMillis - extraTime * extraTimeScale;
                playerState[10] &= ~0x100;
                // Unit 0 of each side gets action 26 unless it is already in action 68 or 38.
                for (int side = 0; side < 2; side++) {
                    if (units[side][0][25] != 68 && units[side][0][25] != 38) {
                        applyAction(units[side][0], 0, 0, 0, 26);
                    }
                }
                break;
            case 128:
                stateDelay = 5;
                break;
            case 256:
                clipSize[0] = 220;
                activeFrame = null;
                cachedPathA = null;
                cachedPathB = null;
                // Restores playerState to the snapshot taken in state 16384.
                playerState[0] = idleFrame[0];
                playerState[1] = idleFrame[1];
                playerState[2] = idleFrame[2];
                clearVelocity(playerState);
                // Picks the first eligible unit from 1 to 10 on idleFrame's horizontal half; index
                // 10 qualifies on either half. That unit is sent 196608 (3.0) further from centre
                // than idleFrame. A unit exactly on x 3145728 matches neither half.
                for (int idx = 1; idx < 11; idx++) {
                    int[] unit = units[currentSide][idx];
                    if ((idx == 10 || unit[0] < 3145728 && idleFrame[0] < 3145728 || unit[0] > 3145728 && idleFrame[0] > 3145728)
                            && unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                        applyAction(unit, -1, idleFrame[0] + (idleFrame[0] < 3145728 ? -196608 : 196608), idleFrame[1], 11);
                        break;
                    }
                }
                break;
            case 512:
                stateDelay = 5;
                break;
            case 1024:
                {
                    clipSize[0] = 220;
                    activeFrame = null;
                    // Moves playerState to the outer corner of idleFrame's quadrant: x 1 or
                    // 6225920 (95.0), and y 1 or 10420224 (159.0).
                    playerState[0] = idleFrame[0] < 3145728 ? 1 : 6225920;
                    playerState[1] = idleFrame[1] < 5242880 ? 1 : 10420224;
                    playerState[2] = 0;
                    clearVelocity(playerState);
                    int[] unit = findLiveSprite(0, currentSide);
                    activeUnit = unit;
                    layoutUnits();
                    // The unit stands 262144 (4.0) beyond playerState horizontally, away from
                    // centre.
                    applyAction(unit, -1, playerState[0] + (playerState[0] < 3145728 ? -262144 : 262144), playerState[1], 11);
                    placeItems();
                    // ballFlight starts at (3145728, 1376256). When playerState is in the lower
                    // half, y is mirrored to 10485760 - 1376256 = 9109504. Several states repeat
                    // this reset.
                    ballFlight[0] = 3145728;
                    ballFlight[1] = 1376256;
                    ballFlight[2] = 0;
                    if (playerState[1] > 5242880) {
                        ballFlight[1] = 10485760 - ballFlight[1];
                    }
                    break;
                }
            case 33554432:
                // Only this state sets a delay before sharing the reset below.
                stateDelay = 20;
                // falls through
            case 2048:
            case 65536:
                // Drops any held direction flags on entering these states.
                moveUp = false;
                moveDown = false;
                moveLeft = false;
                moveRight = false;
                ballFlight[0] = 3145728;
                ballFlight[1] = 1376256;
                ballFlight[2] = 0;
                if (playerState[1] > 5242880) {
                    ballFlight[1] = 10485760 - ballFlight[1];
                }
                break;
            case 4096:
                stateDelay = 10;
                break;
            case 8192:
                {
                    clipSize[0] = 220;
                    activeUnit = null;
                    activeFrame = null;
                    leftTarget = null;
                    thirdSlotBackup = null;
                    rightTarget = null;
                    stateDelay = 40;
                    // playerState goes 917504 (14.0) from centre on idleFrame's side, e.g.
                    // idleFrame x 20.0 gives x 34.0. y becomes 589824 (9.0) or 9895936 (151.0).
                    playerState[0] = 3145728 + (idleFrame[0] < 3145728 ? -917504 : 917504);
                    playerState[1] = idleFrame[1] < 5242880 ? 589824 : 9895936;
                    playerState[2] = 0;
                    clearVelocity(playerState);
                    layoutUnits();
                    // Unit 0 of currentSide is sent with action 11 to that x, at y 131072 (2.0) or
                    // 10354688 (158.0).
                    int targetX = 3145728 + (idleFrame[0] < 3145728 ? -917504 : 917504);
                    int targetY = idleFrame[1] < 5242880 ? 131072 : 10354688;
                    applyAction(units[currentSide][0], currentSide, targetX, targetY, 11);
                    // At most one eligible unit of currentSide becomes leftTarget: index 1 when
                    // playerState is on or left of centre, otherwise the index formations gives for
                    // counters[side][1]. It gets action 17 and moves from home (attributes 18, 19)
                    // by -20 times sinTable a quarter turn past its attribute 20. Every other
                    // eligible unit goes home with action 76.
                    int receiverChosen = 0;
                    for (int side = 0; side < 2; side++) {
                        for (int idx = 1; idx < 11; idx++) {
                            int[] unit = units[side][idx];
                            if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                                if (side == currentSide && receiverChosen == 0
                                        && (idx == 1 && playerState[0] <= 3145728 || idx == formations[counters[side][1]][1] && playerState[0] > 3145728)) {
                                    leftTarget = unit;
                                    applyAction(unit, -1, unit[18], unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                    receiverChosen = 1;
                                } else {
                                    applyAction(unit, side, unit[18], unit[19], 76);
                                }
                            }
                        }
                    }
                    searchPoint[0] = playerState[0];
                    // The point shares playerState's x and sits nextRandom() % 10 whole units,
                    // shifted left by 16, from the vertical centre.
                    searchPoint[1] = 5242880 + (DataUtil.nextRandom() % 10 << 16);
                    int[] ownNearest = findNearestUnit(searchPoint, currentSide, 1);
                    int[] otherNearest = findNearestUnit(searchPoint, currentSide ^ 1, 1);
                    // The searches are rerun so that distanceMeasure holds own side's distance
                    // when copied, and the other side's when compared.
                    findNearestUnit(searchPoint, currentSide, 1);
                    int ownDistance = GameEngine.distanceMeasure;
                    findNearestUnit(searchPoint, currentSide ^ 1, 1);
                    // The nearer side's unit becomes rightTarget, with own side winning a tie. In
                    // gameMode 2 the choice is fixed: side 1 takes the other side's unit and side
                    // 0 its own.
                    if (ownDistance > GameEngine.distanceMeasure) {
                        rightTarget = otherNearest;
                    } else {
                        rightTarget = ownNearest;
                    }
                    if (gameMode == 2) {
                        if (currentSide == 1) {
                            rightTarget = otherNearest;
                            break;
                        }
                        rightTarget = ownNearest;
                    }
                    break;
                }
            case 16384:
                {
                    FifaSound.playEffect(0, false);
                    // Snapshot used later by states 256, 1024 and 8192.
                    idleFrame[0] = playerState[0];
                    idleFrame[1] = playerState[1];
                    idleFrame[2] = playerState[2];
                    stateDelay = 25;
                    // playerState[18] is unitIndex << 1 | side, so & 1 gives the side and >> 1 the
                    // index; e.g. 7 means side 1, unit 3. A holder still in action 9 is reset to
                    // action 0.
                    int holderRef = playerState[18];
                    if (units[holderRef & 1][holderRef >> 1][25] == 9) {
                        applyAction(units[holderRef & 1][holderRef >> 1], holderRef & 1, 0, 0, 0);
                    }
                    // Only gameMode 1 alternates sides, copying the new side into both
                    // counters[*][5]. Other modes always restart with side 0.
                    if (gameMode == 1) {
                        currentSide ^= 1;
                        counters[0][5] = currentSide;
                        counters[1][5] = currentSide;
                    } else {
                        currentSide = 0;
                    }
                    // jumpTimer is armed only when gameMode 4 arrives here from state 64.
                    if (gameMode == 4 && previousState == 64) {
                        jumpTimer = 20;
                    }
                    redrawNeeded = true;
                    playerState[10] = 0;
                    break;
                }
            case 131072:
                {
                    inputFlags = 0;
                    activeUnit = null;
                    activeFrame = null;
                    clipSize[0] = 220;
                    // Clears slots 0 to 4 before x and y are taken from fieldWidthScaled and
                    // fieldHeightScaled.
                    for (int i = 0; i < 5; i++) {
                        playerState[i] = 0;
                    }
                    playerState[0] = fieldWidthScaled;
                    playerState[1] = fieldHeightScaled;
                    layoutUnits();
                    layoutTail();
                    // targetX lies 360448 (5.5) from centre on playerState's side. targetY is the
                    // y 0 edge when the current side's counters[...][6] is 1, otherwise 10485760.
                    int targetX = (playerState[0] < 3145728 ? 1 : -1) * 360448 + 3145728;
                    int targetY;
                    if (currentSide == 0 && counters[0][6] == 1 || currentSide == 1 && counters[1][6] == 1) {
                        targetY = 0;
                    } else {
                        targetY = 10485760;
                    }
                    // Both differences lose 8 fraction bits before atanLookup. The angle then
                    // indexes the 256-entry sinTable through & 0xff, with +64 giving the
                    // quarter-turn value used for y.
                    int angle = DataUtil.atanLookup(targetX - playerState[0] >> 8, targetY - playerState[1] >> 8);
                    int[] unit = findLiveSprite(1, currentSide);
                    // The unit sits -10 times the sinTable values at that angle away from
                    // playerState, and gets action 11.
                    applyAction(unit, currentSide, playerState[0] - sinTable[angle & 0xff] * 10, playerState[1] - sinTable[angle + 64 & 0xff] * 10, 11);
                    // In gameMode 4 the unit is snapped at once to its attributes 14 and 15.
                    if (gameMode == 4) {
                        unit[0] = unit[14];
                        unit[1] = unit[15];
                    }
                    placeItems();
                    break;
                }
            case 262144:
                {
                    activeUnit = null;
                    // Unit 0's attributes 14 and 15 take the quadrant point of playerState: x
                    // 2097152 (32.0) or 4194304 (64.0), and y 1310720 (20.0) or 9175040 (140.0).
                    if (playerState[0] < 3145728) {
                        units[currentSide][0][14] = 2097152;
                    } else {
                        units[currentSide][0][14] = 4194304;
                    }
                    if (playerState[1] < 5242880) {
                        units[currentSide][0][15] = 1310720;
                    } else {
                        units[currentSide][0][15] = 9175040;
                    }
                    layoutUnits();
                    int receiverChosen = 0;
                    for (int side = 0; side < 2; side++) {
                        for (int idx = 1; idx < 11; idx++) {
                            int[] unit = units[side][idx];
                            if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                                if (side == currentSide && receiverChosen == 0
                                        && (idx == 1 && playerState[0] <= 3145728 || idx == formations[counters[side][1]][1] && playerState[0] > 3145728)) {
                                    leftTarget = unit;
                                    applyAction(unit, -1, unit[18], unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                    receiverChosen = 1;
                                } else {
                                    applyAction(unit, side, unit[18], unit[19], 76);
                                }
                            }
                        }
                    }
                    break;
                }
            case 524288:
                {
                    clipSize[0] = 220;
                    activeUnit = null;
                    activeFrame = null;
                    leftTarget = null;
                    thirdSlotBackup = null;
                    rightTarget = null;
                    stateDelay = 40;
                    // Unlike state 8192, playerState is left in place and unit 0 gets action 12
                    // with no target.
                    applyAction(units[currentSide][0], currentSide, 0, 0, 12);
                    layoutUnits();
                    int receiverChosen = 0;
                    for (int side = 0; side < 2; side++) {
                        for (int idx = 1; idx < 11; idx++) {
                            int[] unit = units[side][idx];
                            if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
                                if (side == currentSide && receiverChosen == 0
                                        && (idx == 1 && playerState[0] <= 3145728 || idx == formations[counters[side][1]][1] && playerState[0] > 3145728)) {
                                    leftTarget = unit;
                                    applyAction(unit, -1, unit[18], unit[19] + -sinTable[unit[20] + 64 & 0xff] * 20, 17);
                                    receiverChosen = 1;
                                } else {
                                    applyAction(unit, side, unit[18], unit[19], 76);
                                }
                            }
                        }
                    }
                    searchPoint[0] = playerState[0];
                    searchPoint[1] = 5242880 + (DataUtil.nextRandom() % 10 << 16);
                    // Same nearest-unit choice as state 8192, but findNearestUnit gets 0 as its
                    // third argument instead of 1.
                    int[] ownNearest = findNearestUnit(searchPoint, currentSide, 0);
                    int[] otherNearest = findNearestUnit(searchPoint, currentSide ^ 1, 0);
                    findNearestUnit(searchPoint, currentSide, 0);
                    int ownDistance = GameEngine.distanceMeasure;
                    findNearestUnit(searchPoint, currentSide ^ 1, 0);
                    if (ownDistance > GameEngine.distanceMeasure) {
                        rightTarget = otherNearest;
                    } else {
                        rightTarget = ownNearest;
                    }
                    if (gameMode == 2) {
                        if (currentSide == 1) {
                            rightTarget = otherNearest;
                            break;
                        }
                        rightTarget = ownNearest;
                    }
                    break;
                }
            case 1048576:
                // Centres scratch and makes it the followed frame, then gives both sides order 6.
                scratch[0] = 3145728;
                scratch[1] = 5242880;
                scratch[6] = -5;
                currentFrame = scratch;
                FifaSound.playEffect(1, false);
                applyOrders(0, 6);
                applyOrders(1, 6);
                stateDelay = 100;
                break;
            case 2097152:
                commitSegment();
                // Written again after commitSegment so keyState reads 2097152 on return, whatever
                // that call left in it.
                GameEngine.keyState = 2097152;
                break;
            case 4194304:
                buildLabelBuffers();
                break;
            case 16777216:
                {
                    clipSize[0] = 220;
                    activeFrame = null;
                    playerState[0] = 3145728;
                    // playerState goes to the horizontal centre, at y 1114112 (17.0) or 9371648
                    // (143.0) according to its half.
                    playerState[1] = playerState[1] < 5242880 ? 1114112 : 9371648;
                    playerState[10] = 0;
                    playerState[2] = 0;
                    clearVelocity(playerState);
                    int[] unit;
                    if (gameMode == 3) {
                        unit = units[currentSide][turnCursor[currentSide]];
                    } else {
                        unit = findLiveSprite(2, currentSide);
                    }
                    activeUnit = unit;
                    // The unit stands 393216 (6.0) from playerState toward the vertical centre.
                    applyAction(unit, -1, playerState[0], playerState[1] + (playerState[1] < 5242880 ? 393216 : -393216), 11);
                    ballFlight[0] = 3145728;
                    ballFlight[1] = 1376256;
                    ballFlight[2] = 0;
                    if (playerState[1] > 5242880) {
                        ballFlight[1] = 10485760 - ballFlight[1];
                    }
                    break;
                }
            case 134217728:
                moveUp = false;
                moveDown = false;
                moveLeft = false;
                moveRight = false;
                // Puts the cursor at 50, 50 and requests a camera reset.
                Cur_X = 50;
                Cur_Y = 50;
                cameraReset = true;
                break;
            default:
                break;
        }
    }

    /**
     * Increments period and chooses what follows. Past period 5, only period, extraTime and
     * pendingVictim change. currentSide = period + 1 & 1 gives side 0 for odd periods and 1 for
     * even ones, flipped when mirrored.
     */
    private static void advanceScheme() {
        controlScheme++;
        extraTime = 0;
        pendingVictim = null;
        switch (controlScheme) {
            case 1:
                periodOffset = 0;
                currentSide = controlScheme + 1 & 1;
                if (mirrored) {
                    currentSide = 1 - currentSide;
                }
                enterState(1, 0);
                break;
            case 2:
            case 4:
                if (controlScheme == 2) {
                    // Period 2 starts the clock at offset 45, period 4 at 15.
                    periodOffset = 45;
                } else {
                    periodOffset = 15;
                }
                currentSide = controlScheme + 1 & 1;
                if (mirrored) {
                    currentSide = 1 - currentSide;
                }
                playerState[0] = 3145728;
                playerState[1] = 5242880;
                // Clears bits 0x20 and 0x40 of playerState's flags before both sides get order 1.
                playerState[10] &= ~0x60;
                applyOrders(0, 1);
                applyOrders(1, 1);
                enterState(8, 0);
                // Assigned after enterState, so it overrides the 50 that state 8 sets.
                stateDelay = -1;
                break;
            case 3:
                // A tie on counters[*][8] with a tie-break mode set keeps play going. Modes 1 and
                // 3 restart like period 2 but at offset 0. Mode 2 goes straight to gameMode 3 and
                // screen 6. Any other value returns with nothing more changed.
                if (counters[0][8] == counters[1][8] && tieBreakMode != 0) {
                    switch (tieBreakMode) {
                        case 1:
                        case 3:
                            periodOffset = 0;
                            currentSide = controlScheme + 1 & 1;
                            if (mirrored) {
                                currentSide = 1 - currentSide;
                            }
                            playerState[0] = 3145728;
                            playerState[1] = 5242880;
                            playerState[10] &= ~0x60;
                            applyOrders(0, 1);
                            applyOrders(1, 1);
                            enterState(8, 0);
                            stateDelay = -1;
                            return;
                        case 2:
                            playerState[0] = 3145728;
                            playerState[1] = 10354688;
                            gameMode = 3;
                            changeState(6);
                            return;
                        default:
                            return;
                    }
                }
                // Without a continuing tie, screen 3 is shown with selection 4. selectedIndex is
                // 23 when turnOwner is 1, otherwise -1.
                menuSelection = 4;
                selectedIndex = -1;
                if (turnOwner == 1) {
                    selectedIndex = 23;
                }
                changeState(3);
                break;
            case 5:
                // Same path as tie-break mode 2: playerState goes to (3145728, 10354688), then
                // gameMode 3 and screen 6.
                playerState[0] = 3145728;
                playerState[1] = 10354688;
                gameMode = 3;
                changeState(6);
                break;
            default:
                break;
        }
    }

    /**
     * Ends a turn by giving it to the side other than lastHitSide. It picks restart state 16777216
     * or 131072 by where the field point lies, entering 16384 first.
     */
    private static void finishTurn() {
        // offsetX is the signed horizontal distance from centre. depth is measured from the y
        // 10485760 edge when counters[lastHitSide][6] is 0, otherwise from the y 0 edge.
        int offsetX = fieldWidthScaled - 3145728;
        int depth = GameEngine.fieldHeightScaled;
        if (counters[lastHitSide][6] == 0) {
            depth = 10485760 - depth;
        }
        currentSide = lastHitSide ^ 1;
        // restartType 4 bumps counter 15 of the new side; any other value bumps counter 12.
        if (restartType == 4) {
            counters[lastHitSide ^ 1][15]++;
        } else {
            counters[lastHitSide ^ 1][12]++;
        }
        // With depth at most 1769472 (27.0) and offsetX within ±1900544 (29.0), the next state is
        // 16777216, else 131072. E.g. fieldHeightScaled 150.0 with slot 6 at 0 gives depth 10.0,
        // and x 60.0 gives offsetX 12.0, so 16777216 is chosen.
        if (depth <= 1769472 && offsetX >= -1900544 && offsetX <= 1900544) {
            enterState(16384, 16777216);
        } else {
            enterState(16384, 131072);
        }
        // Any active frame is returned to action 0 and dropped after the state change.
        if (activeFrame != null) {
            applyAction(activeFrame, -1, 0, 0, 0);
            activeFrame = null;
        }
    }

    /**
     * Hands playerState to unit on side. It releases the previous holder, resets the
     * per-possession flags when needed, and places playerState just ahead of the unit. It then
     * records the unit as holder and starts its action.
     */
    private static void activateUnit(int[] unit, int side) {
        // Taken before currentSide is overwritten below. It decides whether the cached paths are
        // cleared and whether gameMode 4 arms jumpTimer.
        int sideChanged = GameEngine.currentSide != side ? 1 : 0;
        counters[0][3] = 0;
        counters[1][3] = 0;
        // The previous holder is read from playerState[18] before that slot is overwritten. If it
        // is in action 9, 38 or 37, it goes to action 0 when side equals currentSide, or to action
        // 14 otherwise. In the action 14 case it also stops being activeFrame.
        int holderRef = playerState[18];
        int holderAction = units[holderRef & 1][holderRef >> 1][25];
        if (holderAction == 9 || holderAction == 38 || holderAction == 37) {
            if (side == GameEngine.currentSide) {
                applyAction(units[holderRef & 1][holderRef >> 1], -1, 0, 0, 0);
            } else {
                applyAction(units[holderRef & 1][holderRef >> 1], -1, 0, 0, 14);
                if (counters[holderRef & 1][0] == 1 && units[holderRef & 1][holderRef >> 1] == GameEngine.activeFrame) {
                    GameEngine.activeFrame = null;
                }
            }
        }
        // The flags, meterA and framesAtLevel reset when none of bits 0x20, 0x40 and 0x400 is set.
        // Otherwise they reset only when the previous holder's attribute 28, in the same index <<
        // 1 | side form, names a different unit.
        if ((playerState[10] & 0x460) == 0) {
            framesAtLevel = 0;
            meterA = 0;
            hit = false;
            hasPath = false;
            jumping = false;
            altAnimation = false;
        } else {
            int lastTouch = units[holderRef & 1][holderRef >> 1][28];
            if (side != (lastTouch & 1) || unit[13] != lastTouch >> 1) {
                framesAtLevel = 0;
                meterA = 0;
                hit = false;
                hasPath = false;
                jumping = false;
                altAnimation = false;
            }
        }
        copyRange(unit, playerState, 3, 2);
        // playerState sits sinTable * 200 >> 8 ahead of the unit along its heading attribute 17,
        // using the quarter-turn (+64) entry for y.
        playerState[0] = unit[0] + (sinTable[unit[17] & 0xff] * 200 >> 8);
        playerState[1] = unit[1] + (sinTable[unit[17] + 64 & 0xff] * 200 >> 8);
        playerState[6] = 0;
        // The flag word is replaced by 0x80 alone.
        playerState[10] = 0;
        playerState[10] |= 0x80;
        GameEngine.currentSide = side;
        // Encodes the new holder, e.g. unit 3 on side 1 becomes 7.
        playerState[18] = unit[13] << 1 | side;
        // Unit index 0 only gets attribute 26 set to 29. Other units take action 75 when
        // playerState[2] is at least 313344, else action 9, and become activeFrame when their
        // side's counters[side][0] is 1.
        if (unit[13] == 0) {
            unit[26] = 29;
        } else if (playerState[2] >= 313344) {
            applyAction(unit, side, 0, 0, 75);
            if (counters[side][0] == 1) {
                GameEngine.activeFrame = unit;
            }
        } else {
            applyAction(unit, side, 0, 0, 9);
            if (counters[side][0] == 1) {
                GameEngine.activeFrame = unit;
            }
        }
        // A change of side invalidates both cached paths.
        if (sideChanged != 0) {
            cachedPathA = null;
            cachedPathB = null;
        }
        // gameMode 4 arms jumpTimer on a side change. gameMode 3 calls markTurnDone(false) on
        // every activation.
        if (gameMode == 4 && sideChanged != 0) {
            jumpTimer = 20;
        } else if (gameMode == 3) {
            markTurnDone(false);
        }
    }

    /*
     * Runs one side's control of a two-sided unit game each frame. updateFrame counts cooldown2 down
     * and calls handleInput, which queues inputFlags, turns key bits into headings, move flags and two
     * charge meters according to keyState, and releases charges as near or far actions on cachedPathA
     * or cachedPathB. chooseAttack and updateAiTargets set the same flags, headings and ballFlight
     * points from random draws, zone results and distance tests. Positions are 16.16 fixed point on a
     * field 0..6291456 wide and 0..10485760 tall. findZone and isInLowBand convert them to whole
     * units, flipped when the other side's counters element 6 is 1.
     */
    /**
     * Every value is a static field, so all methods share one copy of the state. Unit records are int
     * arrays addressed by fixed slot numbers, with positions in slots 0 and 1. Headings run 0..255 and
     * wrap with & 255, so 32 steps is an eighth of the cycle.
     */

    /**
     * Picks steering and action flags for unit p1 and writes headings to playerState[19]. A probe
     * point ahead of p1 is tested against the field bounds and against opposing units facing it.
     * When nothing forces a turn, the heading is re-aimed at the end chosen by
     * counters[currentSide][6]. Finally jumping or a near or far pass is set from three flags
     * computed first.
     */
    private static void updateAiTargets(int p1[]) {
        // Coordinates are shifted right by 8 before squaring, so dis is the squared distance from
        // p1 to its slot 18/19 point in 1/256 whole units.
        int a = ((p1[0] - p1[18]) >> 8) * ((p1[0] - p1[18]) >> 8);
        int b = ((p1[1] - p1[19]) >> 8) * ((p1[1] - p1[19]) >> 8);
        int dis = a + b;

        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        // 400 * 65536 is (20 * 256) squared, so the gap must exceed 20 whole units. E.g. a
        // vertical gap of 21 << 16 gives 5376 squared = 28901376, which is above 26214400. The
        // sign of p1[1] - p1[19] must match element 6 (negative for 1, positive for 0) unless
        // p1[48] is over 100, and p1[48] must exceed 15.
        if (
                dis > 400 * 65536
                        && (
                        (((p1[1] - p1[19]) >> 8) < 0 && counters[currentSide][6] == 1)
                                || (((p1[1] - p1[19]) >> 8) > 0 && counters[currentSide][6] == 0)
                                || p1[48] > 100
                )
                        && p1[48] > 15
        ) {
            flag1 = true;
        }
        if (inBounds && (aimMode == 0 || aimMode == 1)) {
            flag2 = true;
        }

        // Holds when playerState y is past 133 units (8716288) with element 6 equal to 0, or under
        // 26 units (1703936) with it equal to 1. The x must also be within 40 units (2621440) of
        // 3145728, the midpoint of the width.
        if (
                (counters[currentSide][6] == 0 && playerState[1] > 8716288)
                        || (counters[currentSide][6] == 1 && playerState[1] < 1703936)
        ) {
            int math = playerState[0] - 3145728;
            if (math > -2621440 && math < 2621440) {
                flag3 = true;
            }
        }

        int curDirect = p1[17];
        int dir = 0;
        // 沿当前朝向前探一段距离
        int tempX = p1[0] + sinTable[curDirect] * 10;
        // The probe sits ten table units from p1, with x and y offsets a quarter cycle apart in
        // sinTable.
        int tempY = p1[1] + sinTable[(curDirect + 64) & 255] * 10;

        // Bounds are inclusive. A probe off the sides turns by 32 and sets dir; one off the ends
        // only turns, so the aim step below can still override it.
        if (
                tempX >= 0 && tempX <= 6291456
        ) {
            if (tempY >= 0 && tempY <= 10485760) {
                for (int k2 = 0; k2 < 11; k2++) {
                    // Only opposing units whose slot 30 is under 15 are considered.
                    if (units[currentSide ^ 1][k2][30] < 15) {
                        // Reversing the opponent's heading by 128 and subtracting ours gives the
                        // gap, folded below with turnSign flipped when the raw value wrapped. E.g.
                        // curDirect 10 and opponent heading 130 give (258 & 255) - 10 = -8 and
                        // turnSign -1, so the gap is 8 and the new heading is 10 + 32 = 42.
                        int tarDirect = ((units[currentSide ^ 1][k2][29] + 128) & 255) - curDirect;
                        int turnSign = (tarDirect > 0) ? 1 : ((-1));
                        if (tarDirect < -128 || tarDirect > 128) {
                            turnSign *= -1;
                        }
                        if (tarDirect < 0) {
                            tarDirect = -tarDirect;
                        }
                        if (tarDirect > 128) {
                            tarDirect = 255 - tarDirect;
                        }
                        // A gap of 16 or less turns 32 steps to the side opposite turnSign and
                        // sets dir so the aim step is skipped.
                        if ((--jumpCooldown) <= 0 && tarDirect <= 16) {
                            // AI 调整到某个位置
                            dir = 1;
                            playerState[19] = (curDirect + (32 * (-1 * turnSign))) & 255;
                            jumpCooldown = 15;
                        }
                    }
                }
            } else {
                // 目标点超出纵向边界
                if (
                        (p1[20] == 0 && tempX < 3145728) ||
                                (p1[20] == 128 && tempX > 3145728)
                ) {
                    // With p1[20] equal to 0 the turn is +32 when the probe is left of the
                    // midpoint 3145728; with 128 it is +32 when the probe is right of it. Every
                    // other case turns -32.
                    playerState[19] = (curDirect + 32) & 255;
                } else {
                    playerState[19] = (curDirect - 32) & 255;
                }
            }
        } else {
            // 边缘碰撞
            if (
                    (p1[20] == 0 && tempX < 0) ||
                            (p1[20] == 128 && tempX > 6291456)
            ) {
                // Same rule as the end case, but measured against the outer edges 0 and 6291456
                // rather than the midpoint.
                playerState[19] = (curDirect + 32) & 255;
            } else {
                playerState[19] = (curDirect - 32) & 255;
            }
            dir = 1;
        }

        // The returned record is discarded here; the call runs before distanceMeasure is tested
        // below.
        findNearestUnit(p1, currentSide ^ 1, 0);

        if (
                dir == 0 &&
                        (p1[48] < 5 || distanceMeasure > 983040)
        ) {
            // The vector runs from p1 to x p1[18] on the chosen end row, in 1/256 units; the
            // DataUtil.atanLookup result for it becomes the heading.
            int x_2 = ((p1[18] - p1[0]) >> 8);
            int y_2 = (((counters[currentSide][6] == 1) ? 0 : 10485760) - p1[1]) >> 8;

            playerState[19] = DataUtil.atanLookup(x_2, y_2);

        }

        // flag3 wins over the pass flags. For a pass the near target is preferred, and only a
        // target with positive slot 13 is used, encoded as slot13 << 1 | side; e.g. slot 5 on side
        // 1 gives 11.
        if (flag3) {
            jumping = true;
        } else if (flag2 || flag1) {
            if (cachedPathA != null && cachedPathA[13] > 0) {
                p1[28] = (cachedPathA[13] << 1) | currentSide;
                altAnimation = true;
            } else if (cachedPathB != null && cachedPathB[13] > 0) {
                p1[28] = (cachedPathB[13] << 1) | currentSide;
                altKeyDown = true;
            }
        }
    }

    /**
     * Automatic play for a side whose counters element 0 is 0. Each keyState gets its own choice:
     * a near or far target, a random drop point in ballFlight, or a pass to leftTarget or
     * rightTarget. The equality tests on keyState exclude one another, so at most one of those
     * blocks runs per call.
     */
    private static void chooseAttack() {
        if (counters[currentSide][0] == 0) {
            // Without either cached target, slot 16 gets a random turn below 55 in magnitude,
            // masked back into 0..255, and becomes the heading findNearUnits looks along.
            if (keyState == 256 && activeUnit != null && activeUnit[25] == 12) {
                if (cachedPathA != null) {
                    keepNear = true;
                    altAnimation = true;
                    activeUnit[28] = (cachedPathA[13] << 1) | currentSide;
                } else if (cachedPathB != null) {
                    keepFar = true;
                    altKeyDown = true;
                    activeUnit[28] = (cachedPathB[13] << 1) | currentSide;
                } else {
                    activeUnit[16] += DataUtil.nextRandom() % 55;
                    playerState[19] = activeUnit[16] &= 255;
                }
            }

            if (keyState == 33554432 && activeUnit != null && activeUnit[25] == 12) {
                // The drop fires once animTick reaches zero or below. This method never resets it,
                // so it keeps firing while animTick stays non-positive.
                if (--animTick <= 0) {
                    int xx = DataUtil.nextRandom() % 655360;
                    if (xx > 0) {
                        // Positive xx under 327680 is raised to it, and xx from 0 down to -327679
                        // becomes -327680. The drop therefore lands at least 5 and under 10 units
                        // off the midpoint; e.g. xx = 100000 becomes 327680, giving ballFlight[0]
                        // = 3473408.
                        if (xx < 327680) {
                            xx = 327680;
                        }
                    } else if (xx > -327680) {
                        xx = -327680;

                    }
                    cursorX = 50 + DataUtil.nextRandom() % 50;
                    cursorY = 50 + DataUtil.nextRandom() % 50;
                    ballFlight[0] = 3145728 + xx;
                    ballFlight[2] = 204800 + DataUtil.nextRandom() % 196608;
                    jumping = true;
                    dropped = true;
                }
            }

            if (keyState == 65536 && activeUnit != null && activeUnit[25] == 12) {
                if (--animTick <= 0) {
                    // q is the distance to the 10485760 end, or to the 0 end when element 6 is 1,
                    // since 10485760 - (10485760 - y) = y.
                    int q = (10485760 - playerState[1]);
                    if (counters[currentSide][6] == 1) {
                        q = 10485760 - q;
                    }
                    // Within 40 units of that end, and when the random low byte exceeds 64 (191 of
                    // 256 values), a drop is aimed instead of a pass.
                    if (
                            q >> 16 < 40 && (DataUtil.nextRandom() & 255) > 64
                    ) {
                        int xx = DataUtil.nextRandom() % 655360;
                        if (xx > 0) {
                            if (xx < 327680) {
                                xx = 327680;
                            }
                        } else if (xx > -327680) {
                            xx = -327680;
                        }
                        cursorX = 50 + DataUtil.nextRandom() % 50;
                        cursorY = 50 + DataUtil.nextRandom() % 50;
                        dropped = true;
                        ballFlight[0] = 3145728 + xx;
                        // The drop's y sits 100 inside the same end that q was measured from.
                        ballFlight[1] = counters[currentSide][6] == 1 ? 100 : 10485660;
                        ballFlight[2] = 204800 + DataUtil.nextRandom() % 196608;
                        jumping = true;
                    } else {
                        // Picks the teammate whose slot 30 is the largest below 50, or, while none
                        // below 50 has been seen, the smallest so far, starting from 999. E.g.
                        // values 60, 30, 40, 10 in scan order select 60, then 30, then 40, and
                        // skip 10. Only units in state 0 or 76, other than the active one and
                        // lying ahead in y, count: lower y when activeUnit[20] is nonzero, higher
                        // otherwise.
                        int ChooseEnemy = 999;
                        int[] tempEnemy = null;
                        for (int k2 = 0; k2 < 11; k2++) {
                            int[] candidate = units[currentSide][k2];
                            if (
                                    (candidate[25] == 0 || candidate[25] == 76)
                                            && k2 != activeUnit[13]
                                            && (
                                                    (candidate[30] < 50 && (candidate[30] > ChooseEnemy || ChooseEnemy > 50)) ||
                                                            (ChooseEnemy > 50 && candidate[30] < ChooseEnemy)
                                            )
                            ) {
                                if (activeUnit[20] != 0) {
                                    if (candidate[1] < playerState[1]) {
                                        ChooseEnemy = candidate[30];
                                        tempEnemy = candidate;
                                    }
                                } else {
                                    if (candidate[1] > playerState[1]) {
                                        ChooseEnemy = candidate[30];
                                        tempEnemy = candidate;
                                    }
                                }
                            }
                        }
                        // Without a qualifying teammate, the same-side unit nearest the active one
                        // is used. ballFlight then copies the chosen unit's x and y with slot 2
                        // cleared.
                        if (tempEnemy == null) {
                            cachedPathA = findNearestUnit(activeUnit, currentSide, 0);
                        } else {
                            cachedPathA = tempEnemy;
                        }
                        keepNear = true;
                        altAnimation = true;
                        activeUnit[28] = (cachedPathA[13] << 1) | currentSide;
                        ballFlight[0] = cachedPathA[0];
                        ballFlight[1] = cachedPathA[1];
                        ballFlight[2] = 0;
                    }
                }
            }

            if ((keyState & 0x82000) != 0) {
                if (--animTick <= 0) {
                    if (gameMode == 1) {
                        // In gameMode 1 a random low nibble of 11..15 (5 of 16 values) tries
                        // leftTarget, and anything else tries rightTarget. A missing target leaves
                        // both flags unset.
                        if ((DataUtil.nextRandom() & 15) > 10) {
                            if (leftTarget != null) {
                                altAnimation = true;
                            }
                        } else {
                            if (rightTarget != null) {
                                altKeyDown = true;
                            }
                        }
                    } else if (gameMode == 2) {
                        if (rightTarget != null) {
                            altKeyDown = true;
                        }
                    }
                }
            }

            if ((keyState & (1024 + 2048)) != 0 && activeUnit != null && activeUnit[25] == 12) {
                // x is the midpoint plus a whole-unit offset of -19..19, giving 29..67 units,
                // inside the clamp range 20..76 units.
                ballFlight[0] = 3145728 + ((DataUtil.nextRandom() % 20) << 16);
                if (ballFlight[0] < 1310720) {
                    ballFlight[0] = 1310720;
                }
                if (ballFlight[0] > 4980736) {
                    ballFlight[0] = 4980736;
                }

                // The y lands near whichever end playerState is closer to, split at 5242880 (80
                // units). Near 0 it is 17 ± 9 units clamped to 2..40; near 10485760 it is 143 ± 9
                // units clamped to 120..158.
                if (playerState[1] < 5242880) {
                    ballFlight[1] = 1114112 + ((DataUtil.nextRandom() % 10) << 16);
                    if (ballFlight[1] > 2621440) {
                        ballFlight[1] = 2621440;
                    }
                    if (ballFlight[1] < 131072) {
                        ballFlight[1] = 131072;
                    }
                } else {
                    ballFlight[1] = 9371648 + ((DataUtil.nextRandom() % 10) << 16);
                    if (ballFlight[1] > 10354688) {
                        ballFlight[1] = 10354688;
                    }
                    if (ballFlight[1] < 7864320) {
                        ballFlight[1] = 7864320;
                    }
                }
                // The same-side unit nearest the picked point becomes the near target; a null
                // result leaves the flags untouched.
                cachedPathA = findNearestUnit(ballFlight, currentSide, 0);
                if (cachedPathA != null) {
                    keepNear = true;
                    altAnimation = true;
                    activeUnit[28] = (cachedPathA[13] << 1) | currentSide;
                }
            }
        }
    }

    /**
     * updateFrame calls this once per frame. It pushes inputFlags into the ring, applies the
     * newest entry as a heading or charge when direct entry is allowed, then handles held bits by
     * keyState. keepNear and keepFar are rebuilt each call, while the move and action flags are
     * only ever set true here.
     */
    private static void handleInput() {
        keepNear = false;
        keepFar = false;
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        if (inputFlags != 0) {
            // Only non-zero inputs are queued; the head wraps modulo 64 through the 0x3f mask.
            inputQueue[queueHead] = inputFlags;
            queueHead++;
            queueHead &= 0x3f;
            // This method moves the tail to the head after every push, so the entry read at the
            // tail is the one just stored.
            if (GameEngine.queueTail != queueHead) {
                int i = GameEngine.queueTail;

                // Direct entry needs keyState free of bits 1, 2 and 16, counters element 0 equal
                // to 1, and playerState slot 10 holding a bit of 1120 (1024 + 64 + 32).
                if ((keyState & 19) == 0 && counters[currentSide][0] == 1 && (playerState[10] & 1120) != 0) {
                    switch (inputQueue[i]) {
                        // The cases are the eight single or paired direction bits without an
                        // opposing pair (3 and 12 are absent). Any other value, including one
                        // combined with bit 16 or 32, does nothing here.
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                            if (activeFrame != null && activeFrame[25] == 10) {
                                int p = 0;
                                // dirTableNormal is used when "controlScheme is 2 or 4" equals
                                // mirrored, dirTableAlt when they differ. The same test swaps the
                                // move flags in the branches below.
                                if (!((controlScheme == 2 || controlScheme == 4) && !mirrored
                                ) && !((controlScheme != 2 && controlScheme != 4
                                ) && mirrored)) {
                                    p = dirTableNormal[inputQueue[i]];
                                } else {
                                    p = dirTableAlt[inputQueue[i]];
                                }
                                // Step times 32 gives one of eight headings 32 apart, e.g. step 3
                                // gives 96.
                                activeFrame[16] = p << 5;
                                activeFrame[16] &= 255;
                                playerState[19] = activeFrame[16];
                            }
                            GameEngine.queueTail = queueHead;
                            break;

                        case 16:
                            if (activeFrame != null && activeFrame[25] == 10) {
                                if (frameCount != 0) {
                                    frameCount = 0;
                                }
                                if (cachedPathA != null && cachedPathB == null) {

                                }
                                // Entry 16 builds meterA and clears frameCount; entry 32 does the
                                // reverse and resets slot 16 to slot 20, so only one meter builds
                                // at a time.
                                meterA += 20;
                                if (meterA > 100) {
                                    meterA = 100;
                                }
                            }
                            break;

                        case 32:
                            if (activeFrame != null && activeFrame[25] == 10) {
                                if (meterA != 0) {
                                    meterA = 0;
                                }
                                frameCount += 20;
                                if (frameCount > 100) {
                                    frameCount = 100;
                                }
                                activeFrame[16] = activeFrame[20];
                            }
                            break;
                    }
                }
                GameEngine.queueTail = queueHead;
            }
        }
        idleTimer--;

        // While charging, keep flags are raised for whichever cached targets exist.
        if (cachedPathA != null && meterA > 0) {
            keepNear = true;
        }
        if (cachedPathB != null && meterA > 0) {
            keepFar = true;
        }

        // Branches are tested in order and the first match wins, so a keyState with any bit of 11
        // never reaches the later branches.
        if ((keyState & 11) != 0) {
            if ((inputFlags & 32) != 0 || (inputFlags & 16) != 0) {
                resetPositions();
            }
        } else if (keyState == 16) {
            if (inputFlags != 0) {
                throwPending = true;
            }
        } else if ((keyState & 64) != 0) {
            if (activeFrame != null) {
                // Steering uses only the four direction bits.
                steerUnit(activeFrame, inputFlags & 15);
            }
            if (activeFrame != null && activeFrame[25] == 9) {
                // Once meterA is over 50 the fire bit is cleared, which forces a release. Holding
                // for three calls gives 20, 40, 60, and the fourth releases at 60 as a far action;
                // releasing after two calls gives 40, a near action. Charging also pauses while a
                // pass or path flag is already set.
                if ((inputFlags & 16) != 0) {
                    if (meterA > 50) {
                        inputFlags &= 0xffffffef;
                    }
                }
                if ((inputFlags & 16) != 0 && meterA != 100 && !altAnimation && !hasPath && !altKeyDown) {
                    if (cachedPathA != null) {
                        keepNear = true;
                    }
                    if (cachedPathB != null) {
                        keepFar = true;
                    }

                    meterA += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (meterA != 0) {
                        // finishCharge reads meterA, so it must run before meterA is zeroed.
                        finishCharge();
                        meterA = 0;
                    }
                }

                // frameCount reaches 100 after five held calls. At 100, on release, or while
                // jumping, its value moves into aggression and jumping is set.
                if ((inputFlags & 32) != 0 && frameCount != 100 && !jumping) {
                    frameCount += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (frameCount != 0) {
                        jumping = true;
                        aggression = frameCount;
                        frameCount = 0;
                    }
                }
            } else if (activeFrame != null && activeFrame[25] == 13) {
                if ((inputFlags & 16) != 0) {
                    if (idleTimer < 0) {
                        retargetNeeded = true;
                        idleTimer = 3;
                    }
                    inputFlags = 0;
                } else if ((inputFlags & 32) != 0) {
                    inputFlags = 0;
                    applyAction(activeFrame, -1, 0, 0, 48);
                }
            } else {
                // In any other state, side 1 only raises throttled retarget requests and its input
                // is dropped.
                if (currentSide != 0) {
                    if (idleTimer < 0) {
                        retargetNeeded = true;
                        idleTimer = 3;
                    }
                    inputFlags = 0;
                }
            }
        } else if (keyState == 256 && counters[currentSide][0] == 1) {
            if (activeUnit != null && activeUnit[25] == 12) {
                // Before steering, the side key that would turn the taker off the pitch is dropped:
                // bit 1 on the left half (x below 3145728) and bit 2 on the right half, the other
                // way round while steerUnit reads dirTableAlt (the view turned by half a round).
                if ((activeUnit[0] < 3145728) == ((controlScheme == 2 || controlScheme == 4) == mirrored)) {
                    inputFlags &= 0xfffffffe;
                } else {
                    inputFlags &= 0xfffffffd;
                }

                steerUnit(activeUnit, inputFlags & 15);

                if ((inputFlags & 16) != 0) {
                    if (meterA > 50) {
                        inputFlags &= 0xffffffef;
                    }
                }
                if ((inputFlags & 16) != 0 && meterA != 100
                        && !altAnimation && !hasPath && !altKeyDown) {
                    if (cachedPathA != null) {
                        keepNear = true;
                    }
                    if (cachedPathB != null) {
                        keepFar = true;
                    }
                    meterA += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    // On release the meter picks near (under 50) or far, and that target's slot 13
                    // is encoded into activeUnit[28].
                    if (meterA != 0) {

                        if (meterA < 50 && cachedPathA != null) {
                            keepNear = true;
                            altAnimation = true;
                            activeUnit[28] = (cachedPathA[13] << 1) | currentSide;
                        } else if (meterA >= 50 && cachedPathB != null) {
                            keepFar = true;
                            altKeyDown = true;
                            activeUnit[28] = (cachedPathB[13] << 1) | currentSide;
                        }
                    }
                    meterA = 0;
                }
            }
        } else if ((keyState & 0x82000) != 0 && counters[currentSide][0] == 1) {
            if (activeUnit != null && activeUnit[25] == 12) {
                if ((inputFlags & 16) != 0) {
                    if (meterA > 50) {
                        inputFlags &= 0xffffffef;
                    }
                }

                if ((inputFlags & 16) != 0 && meterA != 100
                        && !altAnimation && !hasPath && !altKeyDown) {
                    if (cachedPathA != null) {
                        keepNear = true;
                    }
                    if (cachedPathB != null) {
                        keepFar = true;
                    }
                    meterA += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (meterA != 0) {

                        // This release picks leftTarget or rightTarget instead of the cached
                        // records and writes no slot 28.
                        if (meterA < 50 && leftTarget != null) {
                            altAnimation = true;
                        } else if (meterA >= 50 && rightTarget != null) {
                            altKeyDown = true;
                        }
                    }
                    meterA = 0;
                }
            }
        } else if (keyState == 2048 && counters[currentSide][0] == 1) {
            // Directions become move flags, with left/right and up/down swapped by the same
            // scheme-versus-mirrored test as the direct-entry tables.
            if ((inputFlags & 4) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveRight = true;
                } else {
                    moveLeft = true;
                }
            }
            if ((inputFlags & 8) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveLeft = true;
                } else {
                    moveRight = true;
                }
            }
            if ((inputFlags & 1) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveDown = true;
                } else {
                    moveUp = true;
                }
            }
            if ((inputFlags & 2) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveUp = true;
                } else {
                    moveDown = true;
                }
            }
            if (activeUnit != null && activeUnit[25] == 12) {
                if ((inputFlags & 16) != 0) {
                    if (meterA > 50) {
                        inputFlags &= 0xffffffef;
                    }
                }

                if ((inputFlags & 16) != 0 && meterA != 100
                        && !altAnimation && !hasPath && !altKeyDown) {
                    meterA += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (meterA != 0) {

                        if (meterA < 50) {
                            altAnimation = true;
                        } else if (meterA >= 50) {
                            altKeyDown = true;
                        }
                    }
                    meterA = 0;
                }
            }
        } else if (keyState == 65536) {
            if ((inputFlags & 4) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveRight = true;
                } else {
                    moveLeft = true;
                }
            }
            if ((inputFlags & 8) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveLeft = true;
                } else {
                    moveRight = true;
                }
            }
            if ((inputFlags & 1) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveDown = true;
                } else {
                    moveUp = true;
                }
            }
            if ((inputFlags & 2) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveUp = true;
                } else {
                    moveDown = true;
                }
            }
            if (activeUnit != null && activeUnit[25] == 12) {
                // Without boostFlag, bit 32 sets slot 26 to 22 and calls enterState with bit 27
                // and 32768, consuming the input.
                if (boostFlag) {
                    if ((inputFlags & 16) != 0) {
                        if (meterA > 50) {
                            inputFlags &= 0xffffffef;
                        }
                    }
                    if ((inputFlags & 16) != 0 && meterA != 100
                            && !altAnimation && !hasPath && !altKeyDown) {
                        meterA += 20;
                        if (meterA > 100) {
                            meterA = 100;
                        }
                    } else {
                        if (meterA != 0) {

                            if (meterA < 50) {
                                altAnimation = true;
                            } else if (meterA >= 50) {
                                altKeyDown = true;
                            }
                        }
                        meterA = 0;
                    }
                } else {
                    if ((inputFlags & 32) != 0) {
                        inputFlags = 0;
                        activeUnit[26] = 22;
                        enterState(33554432 * 4, 32768);
                    }
                }
            }
        } else if (keyState == 33554432 && counters[currentSide][0] == 1) {
            // This state maps directions without the mirror swap.
            if ((inputFlags & 4) != 0) {
                moveLeft = true;
            }
            if ((inputFlags & 8) != 0) {
                moveRight = true;
            }
            if ((inputFlags & 1) != 0) {
                moveUp = true;
            }
            if ((inputFlags & 2) != 0) {
                moveDown = true;
            }
            if (activeUnit != null && activeUnit[25] == 12) {
                if ((inputFlags & 32) != 0) {
                    inputFlags = 0;
                    // Bit 32 sets slot 26 to 68 and calls enterState with bit 27 and bit 26.
                    activeUnit[26] = 68;
                    enterState(33554432 * 4, 33554432 * 2);
                }
            }
        } else if (keyState == 33554432 * 4) {
            if ((inputFlags & 4) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveRight = true;
                } else {
                    moveLeft = true;
                }
            }
            if ((inputFlags & 8) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveLeft = true;
                } else {
                    moveRight = true;
                }
            }
            if ((inputFlags & 1) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveDown = true;
                } else {
                    moveUp = true;
                }
            }
            if ((inputFlags & 2) != 0) {
                if ((controlScheme == 2 || controlScheme == 4) && !mirrored
                        || (controlScheme != 2 && controlScheme != 4) && mirrored) {
                    moveUp = true;
                } else {
                    moveDown = true;
                }
            }
            if ((inputFlags & 32) != 0) {
                inputFlags = 0;
                // 进入下一状态，并把待切换的状态传下去
                enterState(33554432 * 8, pendingState);
            }
        } else if (keyState == 33554432 * 8) {
            if (activeUnit != null && activeUnit[25] == 12) {
                // Same five-step build of frameCount as in state 9.
                if ((inputFlags & 32) != 0 && frameCount != 100 && !jumping) {
                    frameCount += 20;
                    if (meterA > 100) {
                        meterA = 100;
                    }
                } else {
                    if (frameCount != 0) {
                        jumping = true;
                        aggression = frameCount;
                        frameCount = 0;
                    }
                }
            }
        } else if (keyState == 4194304 && (inputFlags & (16 + 32)) != 0) {
            inputFlags = 0;
        }
        // Runs regardless of the chain above but reads inputFlags after it, so a branch that
        // zeroed the input blocks refreshNeeded. The active unit must be in state 11 or 29, or be
        // slot 0 in state 12, and gameMode must not be 3.
        if (
                ((keyState & 0xf2d00) != 0)

                        && activeUnit != null
                        && (activeUnit[25] == 11 || activeUnit[25] == 29 || (activeUnit[13] == 0 && activeUnit[25] == 12))
                        && gameMode != 3
        ) {
            if ((inputFlags & 16) != 0) {
                refreshNeeded = true;
            }
        }
    }

    /**
     * Converts playerState to whole units and flips y to 160 - y when the other side's element 6
     * is 1; e.g. 150 becomes 10. Returns true for the first zones row containing the point and
     * stores that row's index in aimMode. With no match, aimMode keeps its old value.
     */
    private static boolean findZone() {
        int x = playerState[0] >> 16;
        int y = playerState[1] >> 16;
        if (
                (currentSide == 1 && counters[0][6] == 1)
                        || (currentSide == 0 && counters[1][6] == 1)
        ) {
            y = 160 - y;
        }
        for (int i = 0; i < 3; i++) {
            if (x >= zones[i][0] && x <= zones[i][2] && y >= zones[i][1] && y <= zones[i][3]) {
                aimMode = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Same conversion and flip as findZone, then true when y is within 0..53 inclusive; e.g. 140
     * flipped to 20 is inside.
     */
    private static boolean isInLowBand() {
        int x = playerState[0] >> 16;
        int y = playerState[1] >> 16;
        if (
                (currentSide == 1 && counters[0][6] == 1)
                        || (currentSide == 0 && counters[1][6] == 1)
        ) {
            y = 160 - y;
        }
        if (y >= 0 && y <= 53) {
            return true;
        }
        return false;
    }

    /**
     * Releases the fire charge on activeFrame, which must be non-null when a target qualifies.
     * Under 50 only the near target counts; at 50 or more the far one is preferred, with the near
     * one as fallback. Only targets with nonzero slot 13 qualify, and with none meterA is zeroed.
     */
    private static void finishCharge() {
        int j = 0;
        if (meterA < 50) {
            // 蓄力小于50作为近攻的意思
            if (cachedPathA != null && cachedPathA[13] != 0) {
                j = 1;
            }
        } else if (cachedPathB != null && cachedPathB[13] != 0) {
            j = 2;
        } else if (cachedPathA != null && cachedPathA[13] != 0) {
            j = 1;
        }
        switch (j) {
            case 0:
                meterA = 0;
                break;

            case 1:
                altAnimation = true;
                keepNear = true;
                activeFrame[28] = (cachedPathA[13] << 1) | currentSide;
                break;

            case 2:
                altKeyDown = true;
                keepFar = true;
                activeFrame[28] = (cachedPathB[13] << 1) | currentSide;
                break;
        }
        // Inside zone 0 or 1, the pass flags just set are cleared and hasPath is raised, while
        // slot 28 and the keep flags still hold the chosen target.
        if (inBounds && (aimMode == 0 || aimMode == 1)) {
            hasPath = true;
            altAnimation = false;
            altKeyDown = false;
        }
    }

    /**
     * Counts cooldown2 down by one, then processes input.
     */
    private static void updateFrame() {
        cooldown2--;

        handleInput();
    }

    /*
     * Turns direction codes into unit headings, picks which unit is active, ranks same-side and
     * opposite-side candidates, and chooses numbered move and attack codes. All state is static and
     * shared: units holds per-side unit arrays, activeFrame is the chosen unit, and cooldown with
     * lastAngle throttles both steering and candidate search. pickTarget asks canSelectTarget first
     * and then may replace activeFrame. findNearUnits and findOppNearUnits rank candidates against the
     * angle steerUnit stores in playerState[19]. Angles run 0..255 per turn, and positions are shifted
     * right by 16 before use as whole coordinates.
     */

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
                        i = DataUtil.atanLookup(
                            target[0] + (sinTable[((target[17] + 16) & 0xFF)] << 1) - unit[0] >> 8, target[1] + (sinTable[((target[17] + 16 + 64) & 0xFF)] << 1) - unit[1] >> 8);
                    }
                    else {
                        i = DataUtil.atanLookup(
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
            playerState[19] = unit[16] = angle;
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
            i = DataUtil.atanLookup(playerState[3], playerState[4]);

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
            int i = DataUtil.atanLookup(playerState[3], playerState[4]);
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
                            dist = DataUtil.sqrt(dx * dx + dy * dy);
                            angle2 = DataUtil.atanLookup(dx, dy);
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
                    angle = DataUtil.atanLookup(bx, by);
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
                    diff = DataUtil.atanLookup(bx, by);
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
            if ((altAnimation) || (altKeyDown))
            {
                return true;
            }
        }
        else if (((keyState & 0x82100) != 0) && ((altAnimation) || (altKeyDown)))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns a move code from where the line from playerState's position to ballFlight meets a
     * horizontal line across x 0..96 at y 160 or 0, chosen by counters[side][6]. Inside the tested
     * window, the code depends on the x gap to the opposing slot-0 unit, aby and ballThrowStage;
     * outside it the result is 10.
     */
    private static int chooseMoveMode(int[] r, int side, int p1, int p2)
    {
        int[][] lines = new int[4][2];
        int[] isect = new int[2];
        int bx = ballFlight[0] - (((cursorX - 50 << 8) * GameEngine.aggression) >> 2);
        int by = (ballFlight[0] >> 8) + (((cursorY - 50) * GameEngine.aggression) >> 2);
        int abx = ballFlight[0];
        int aby = ballFlight[2] >> 8;
        int[] enemy = units[(side ^ 0x1)][0];
        lines[0][0] = (playerState[0] >> 16);
        lines[0][1] = (playerState[1] >> 16);

        lines[1][0] = (abx >> 16);
        lines[1][1] = (ballFlight[1] >> 16);

        lines[2][0] = 0;
        lines[2][1] = (counters[side][6] == 0 ? 160 : 0);

        lines[3][0] = 96;
        lines[3][1] = lines[2][1];

        DataUtil.intersectLines(lines, isect);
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

        int aby2 = ballFlight[1] - enemy[1];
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
            switch ((DataUtil.nextRandom() & 0xFF) % 4)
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
        int angleToEnemy = DataUtil.atanLookup(r[0] - enemy[0] >> 16, r[1] - enemy[1] >> 16);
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
            ballAngle = DataUtil.atanLookup(offsetX >> 16, r[1] - 10485760 >> 16);
            // Here enemyDepth is the opposing unit's whole-unit distance from the same y used for
            // ballAngle; in the other branch it is that unit's y itself.
            enemyDepth = 10485760 - enemy[1] >> 16;
            if (
                ((ballAngle > 160) && (ballAngle < 192)) || ((ballAngle > 64) && (ballAngle < 96)))
            {
                if (ballThrowStage > 50)
                {
                    switch ((DataUtil.nextRandom() & 0x7F) % 2)
                    {
                        case 0:
                            return 10;
                        case 1:
                            return 4;
                    }
                }
                else
                {
                    switch ((DataUtil.nextRandom() & 0xFF) % 2)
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
            ballAngle = DataUtil.atanLookup(offsetX >> 16, r[1] >> 16);
            enemyDepth = enemy[1] >> 16;
            if (((ballAngle > 160) && (ballAngle < 192)) || ((ballAngle > 64) &&
                (ballAngle < 96)))
            {
                if (ballThrowStage > 50)
                {
                    switch ((DataUtil.nextRandom() & 0x7F) % 2)
                    {
                        case 0:
                            return 10;
                        case 1:
                            return 4;
                    }
                }
                else
                {
                    switch ((DataUtil.nextRandom() & 0xFF) % 2)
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
                switch ((DataUtil.nextRandom() & 0xFF) % 3)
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
                    switch ((DataUtil.nextRandom() & 0xFF) % 6)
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
                    switch ((DataUtil.nextRandom() & 0xFF) % 3)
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
                    switch ((DataUtil.nextRandom() & 0xFF) % 6)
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
                switch ((DataUtil.nextRandom() & 0xFF) % 3)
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
                    switch ((DataUtil.nextRandom() & 0xFF) % 5)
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
                    switch ((DataUtil.nextRandom() & 0xFF) % 5)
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
                switch ((DataUtil.nextRandom() & 0xFF) % 5)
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
                switch ((DataUtil.nextRandom() & 0xFF) % 5)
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
            switch ((DataUtil.nextRandom() & 0xFF) % 6)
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

    /*
     * Runs the AI choices and the per-tick update for two sides of 11 units, each unit an int array in
     * units[side][slot]. Positions use 16 fractional bits, as the shifts by 16 throughout show.
     * planAttack and planMove each pick a target point (targetX2, targetY), a force (lungeForce) and
     * an animation for the other side's slot-0 unit, then derive endShade and midShade from the force,
     * the distance and aggression. resetRound, initTurns, advanceTurn and nextTurn set up a round and
     * switch sides by the parity of filledCount, stopping early once the tallies in counters[side][8]
     * settle the result. computeFrame turns a unit's action, timer and facing into a sprite frame
     * index, and updateState2 is a state machine that loads level data and runs the per-unit update
     * while scriptState is 3. All state is static and shared by these methods.
     */

    /**
     * Plans the other side's slot-0 unit's response to ballFlight and returns 0x04 when that
     * unit's field 25 is 28, otherwise 0x08. The moveMode from chooseMoveMode selects one case
     * below. A mode without a case leaves targetX2 as it was and writes -1 into target[26].
     */
    private static int planAttack(int[] unit, int index) {
        int extra = 0;
        int animId = -1;
        if (units[currentSide ^ 1][0][25] == 28) {
            return 0x04;
        }
        targetY = ballFlight[1];
        // Vertical gap in whole units, e.g. unit y 20<<16 and ball y 12<<16 give 8. Cases 2, 4, 5,
        // 6 and 10 replace it with target[30], and case 8 with 5.
        int strength = unit[1] - targetY >> 16;
        if (counters[currentSide][0] == 0) {
            aggression = 50 + DataUtil.nextRandom() & 63;
            if (aggression > 100) {
                aggression = 100;
            }
        }
        int moveMode = chooseMoveMode(unit, index, strength, aggression);
        int baseFlags = 0;
        int[] target = units[currentSide ^ 1][0];
        int weight = 1;
        // Default force is ballFlight[2] with its low 8 bits dropped; most cases overwrite it.
        lungeForce = ballFlight[2] >> 8;
        switch (moveMode) {
            case 1:
                targetX2 = ballFlight[0];
                // In this left branch the target x is kept between 8 and 3 whole units left of the
                // unit (524288 = 8<<16, 196608 = 3<<16). For example, a ball 1 unit left becomes 3
                // units left.
                if (targetX2 < target[0]) {
                    if (targetX2 > target[0] - 196608) {
                        targetX2 = target[0] - 196608;
                    }
                    if (targetX2 < target[0] - 524288) {
                        targetX2 = target[0] - 524288;
                    }
                    targetY = target[1];
                    animId = 39;
                } else {
                    if (targetX2 > target[0] + 196608) {
                        targetX2 = target[0] + 196608;
                    }
                    if (targetX2 < target[0] + 524288) {
                        targetX2 = target[0] + 524288;
                    }
                    targetY = target[1];
                    animId = 41;
                }
                counters[currentSide][11]++;
                break;
            case 2:
                targetX2 = ballFlight[0];
                targetY = target[1];
                strength = target[30];
                // 409600 >> 8 gives a fixed force of 1600.
                lungeForce = 409600;
                lungeForce >>= 8;
                animId = 49;
                counters[currentSide][11]++;
                break;
            case 3:
                targetX2 = ballFlight[0];
                if (targetX2 < target[0]) {
                    targetX2 = ballFlight[0];
                    if (targetX2 > target[0] - 196608) {
                        targetX2 = target[0] - 196608;
                    }
                    if (targetX2 < target[0] - 524288) {
                        targetX2 = target[0] - 524288;
                    }
                    targetY = target[1];
                    animId = 50;
                } else {
                    targetX2 = ballFlight[0];
                    if (targetX2 > target[0] + 196608) {
                        targetX2 = target[0] + 196608;
                    }
                    if (targetX2 < target[0] + 524288) {
                        targetX2 = target[0] + 524288;
                    }
                    targetY = target[1];
                    animId = 51;
                }
                counters[currentSide][11]++;
                // Keeps y between 1<<16 and 159<<16 before the general clamp below.
                if (targetY > 10420224) {
                    targetY = 10420224;
                }
                if (targetY < 65536) {
                    targetY = 65536;
                }
                break;
            case 4:
                targetX2 = target[0];
                targetY = target[1];
                strength = target[30];
                // Force adds target[12] scaled by 128 to target[2]. Case 5 below scales by 256 and
                // adds 3<<16 on top.
                lungeForce = target[2] + (target[12] << 7);
                lungeForce >>= 8;
                animId = 54;
                counters[currentSide][11]++;
                break;
            case 5:
                targetX2 = target[0];
                targetY = target[1];
                strength = target[30];
                lungeForce = target[2] + (target[12] << 8) + 196608;
                lungeForce >>= 8;
                animId = 52;
                break;
            case 6:
                targetX2 = target[0];
                targetY = target[1];
                strength = target[30];
                lungeForce = 0;
                lungeForce >>= 8;
                animId = 55;
                break;
            case 7:
                targetX2 = ballFlight[0];
                if (targetX2 < target[0]) {
                    animId = 58;
                } else {
                    animId = 59;
                }
                counters[currentSide][11]++;
                break;
            case 8:
                targetX2 = ballFlight[0];
                if (targetX2 < target[0]) {
                    animId = 56;
                } else {
                    animId = 57;
                }
                strength = 5;
                counters[currentSide][11]++;
                break;
            case 10:
                targetX2 = ballFlight[0];
                targetY = ballFlight[1];
                strength = target[30];
                animId = 61;
                int ignored = 0;
                break;
        }
        int resultFlags = baseFlags | 0x08;
        // Final y always ends within [100, 160<<16 - 100], and strength is made non-negative for
        // the shade formulas.
        if (targetY > 10485660) {
            targetY = 10485660;
        }
        if (targetY < 100) {
            targetY = 100;
        }
        if (strength < 0) {
            strength = -strength;
        }
        // The whole sum is shifted, not just the second term. With lungeForce 1600, strength 10
        // and aggression 50: endShade = (1200 + 480) >> 2 = 420 and midShade = (400 + 640) >> 2 =
        // 260. Lower aggression raises both.
        endShade = (lungeForce * 3 >> 2) + 48 * strength * (150 - aggression) / 100 >> 2;
        midShade = (lungeForce >> 2) + 64 * strength * (150 - aggression) / 100 >> 2;
        applyAction(target, currentSide ^ 1, 0, 0, 31);
        // Written after applyAction, so this value is what the target unit holds when the method
        // returns.
        target[26] = animId;
        return resultFlags;
    }

    /**
     * Same plan as planAttack, but driven by actionTable2 rows of three ints (flags, animation,
     * alternate animation) chosen by attackType. It returns 0x04 when the enemy's field 25 is 28
     * and its field 30 is at most 1, otherwise 0.
     */
    private static int planMove(int[] unit, int index) {
        int extra = 0;
        int animId = -1;
        int[] enemy = units[currentSide ^ 1][0];
        if (enemy[25] == 28 && enemy[30] <= 1) {
            return 0x04;
        }
        // Distances from the enemy's x to 42.5 and 53.5 units decide which way to aim. Left of
        // both favours forward, right of both favours backward, and in between the nearer edge
        // wins. For example, enemy at 50<<16: gaps 491520 and 229376, so backward.
        int gapRight = 2785280 - enemy[0];
        int gapLeft = 3506176 - enemy[0];
        int forwardRank;
        int backwardRank;
        if (gapRight > 0 && gapLeft > 0) {
            forwardRank = 10;
            backwardRank = 1;
        } else if (gapRight < 0 && gapLeft < 0) {
            backwardRank = 10;
            forwardRank = 1;
        } else {
            if (gapRight < 0) {
                gapRight = -gapRight;
            }
            if (gapLeft < 0) {
                gapLeft = -gapLeft;
            }
            if (gapRight > gapLeft) {
                backwardRank = 10;
                forwardRank = 1;
            } else {
                forwardRank = 10;
                backwardRank = 1;
            }
        }
        // The y target is the top edge unless the opponent's counters[6] is 1 or gameMode is 3,
        // which select the bottom edge.
        targetY = 100;
        if (currentSide == 1 && counters[0][6] == 1
                || currentSide == 0 && counters[1][6] == 1
                || gameMode == 3) {
            targetY = 10485660;
        }
        int dist = unit[1] - targetY >> 16;
        if (counters[currentSide][0] == 0) {
            aggression = 50 + DataUtil.nextRandom() & 63;
            if (aggression > 100) {
                aggression = 100;
            }
        }
        int attackType;
        // gameMode 5 forces attackType 7, or 8 on levels 3 and 6, instead of asking
        // chooseAttackType.
        if (gameMode == 5) {
            if (levelIndex2 != 6 && levelIndex2 != 3) {
                attackType = 7;
            } else {
                attackType = 8;
            }
        } else {
            attackType = chooseAttackType(unit, index, dist, aggression);
        }
        int spare = 0;
        int[] enemyUnit = units[currentSide ^ 1][0];
        int extraFlag = 0;
        targetX2 = enemyUnit[0];
        lungeForce = 0;
        int moveFlags = actionTable2[attackType * 3 + 0];
        // Flag 0x01 aims at the centre x (48<<16). Flag 0x02 aims 4 units, or 517 with 0x100, to
        // one side of the centre, with the same clamp windows around the enemy as planAttack.
        if ((moveFlags & 0x01) != 0) {
            targetX2 = 3145728;
        } else if ((moveFlags & 0x02) != 0) {
            int offset = 4;
            if ((moveFlags & 0x100) != 0) {
                offset += 513;
            }
            if (backwardRank > forwardRank) {
                // Subtraction binds before the shift, so offset 4 gives 44<<16.
                targetX2 = 48 - offset << 16;
                if (targetX2 > enemyUnit[0] - 196608) {
                    targetX2 = enemyUnit[0] - 196608;
                }
                if (targetX2 < enemyUnit[0] - 524288) {
                    targetX2 = enemyUnit[0] - 524288;
                }
            } else {
                targetX2 = 48 + offset << 16;
                if (targetX2 > enemyUnit[0] + 196608) {
                    targetX2 = enemyUnit[0] + 196608;
                }
                if (targetX2 < enemyUnit[0] + 524288) {
                    targetX2 = enemyUnit[0] + 524288;
                }
            }
        }
        // Flag 0x40 aims at the enemy's own y and takes the distance from enemy field 30.
        if ((moveFlags & 0x40) != 0) {
            targetY = enemyUnit[1];
            dist = enemyUnit[30];
        }
        int animIndex;
        // The third column of the row applies only to sideways moves aimed forward.
        if ((moveFlags & 0x02) != 0) {
            if (backwardRank > forwardRank) {
                animIndex = actionTable2[attackType * 3 + 1];
            } else {
                animIndex = actionTable2[attackType * 3 + 2];
            }
        } else {
            animIndex = actionTable2[attackType * 3 + 1];
        }
        // Flag 0x20 turns into 0x08 or 0x10 by aggression. The force checks that follow take the
        // first set bit in the order 0x04, 0x08, 0x10, 0x80.
        if ((moveFlags & 0x20) != 0) {
            if (aggression > 50) {
                moveFlags |= 0x08;
            } else {
                moveFlags |= 0x10;
            }
        }
        if ((moveFlags & 0x04) != 0) {
            // Gives one of 0, 256, up to 1792.
            lungeForce = (DataUtil.nextRandom() & 7) << 8;
        } else if ((moveFlags & 0x08) != 0) {
            // Weaker as unit[31] grows and floored at 0; 0x10 below grows with it instead, e.g.
            // unit[31] = 50 gives 250 here and 950 there.
            lungeForce = 400 + 3 * unit[31] * -1;
            if (lungeForce < 0) {
                lungeForce = 0;
            }
        } else if ((moveFlags & 0x10) != 0) {
            lungeForce = 800 + 3 * unit[31];
        } else if ((moveFlags & 0x80) != 0) {
            lungeForce = 1600;
        }
        // Types 10, 11 and 12 are not counted in counters[11]. They move x to the nearer edge
        // band, ending on its outer side at half the unit's distance from that edge.
        if (attackType != 11 && attackType != 10 && attackType != 12) {
            counters[currentSide][11]++;
        } else {
            if (unit[0] < 3145728) {
                int mid = 2785280;
                // Example: unit at 30<<16 gives (2785280 - 1966080) >> 1 = 409600, so targetX2 =
                // 2375680 (36.25 units), halfway to the edge.
                targetX2 = mid - unit[0] >> 1;
                if (targetX2 < 0) {
                    targetX2 = -targetX2;
                }
                targetX2 = mid - targetX2;
                if (attackType == 11) {
                    animIndex = 56;
                }
            } else {
                int mid = 3506176;
                targetX2 = mid - unit[0] >> 1;
                if (targetX2 < 0) {
                    targetX2 = -targetX2;
                }
                targetX2 = mid + targetX2;
                if (attackType == 11) {
                    animIndex = 57;
                }
            }
            if (attackType == 12) {
                // Type 12 aims 40 units (2621440 = 40<<16) up or down from the unit depending on
                // field 20, with fixed distance 50 and aggression 30.
                targetY = unit[20] == 0 ? unit[1] + 2621440 : unit[1] - 2621440;
                dist = 50;
                aggression = 30;
            }
        }
        if (extraFlag != 0) {
            if (dist > 15 && (DataUtil.nextRandom() & 63) < 31) {
                int boosted = moveFlags | 1;
            } else if (dist > 25 && (DataUtil.nextRandom() & 63) < 31) {
                int boosted = moveFlags | 2;
            }
            counters[currentSide][11]++;
        }
        int result = 0;
        if (targetY > 10485660) {
            targetY = 10485660;
        }
        if (targetY < 100) {
            targetY = 100;
        }
        if (dist < 0) {
            dist = -dist;
        }
        if (lungeForce < 0) {
            lungeForce = -lungeForce;
        }
        // Same formulas as in planAttack, after distance and force have been made non-negative.
        endShade = (lungeForce * 3 >> 2) + 48 * dist * (150 - aggression) / 100 >> 2;
        midShade = (lungeForce >> 2) + 64 * dist * (150 - aggression) / 100 >> 2;
        applyAction(enemyUnit, currentSide ^ 1, 0, 0, 31);
        enemyUnit[26] = animIndex;
        return result;
    }
    /**
     * Starts a round. It places playerState at a random spot from 48 to 85 units across and 121 to
     * 130 down, then sets up and lays out the units between two rounds of enterState calls.
     */
    private static void resetRound() {
        activeFrame = null;
        currentSide = 0;
        // The random value is taken modulo 38 and then shifted to whole units, so the 48-unit base
        // gets a whole-unit offset.
        fieldWidthScaled = 3145728 + (DataUtil.nextRandom() % 38 << 16);
        fieldHeightScaled = 7929856 + (DataUtil.nextRandom() % 10 << 16);
        activeFrame = null;
        playerState[0] = fieldWidthScaled;
        playerState[1] = fieldHeightScaled;
        clearVelocity(playerState);
        // Both sides' counters[5] get 0, the currentSide just set.
        counters[0][5] = currentSide;
        counters[1][5] = currentSide;
        enterState(131072, 0);
        enterState(65536, 0);
        setupWorms();
        layoutUnits();
        applyOrders(0, 5);
        applyOrders(1, 5);
        enterState(131072, 0);
        enterState(65536, 0);
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                int[] unit = units[side][slot];
                // Units whose field 25 is 73 are moved back to their field 14/15 position after
                // layoutUnits.
                if (unit[25] == 73) {
                    unit[0] = unit[14];
                    unit[1] = unit[15];
                }
            }
        }
    }
    private static void initTurns() {
        // Starting at 11 makes the first decrement in advanceTurn land on slot 10.
        turnCursor[0] = 11;
        turnCursor[1] = 11;
        filledCount = 0;
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 8; slot++) {
                slotFilled[side][slot] = false;
            }
        }
        advanceTurn();
    }
    /**
     * Side is chosen by the parity of filledCount, so turns alternate starting with side 0. The
     * cursor then moves down one slot, wrapping from 0 to 10.
     */
    private static void advanceTurn() {
        currentSide = filledCount & 1;
        // Step back to the previous unit on this side that is still in play
        do {
            turnCursor[currentSide]--;
            if (turnCursor[currentSide] < 0) {
                turnCursor[currentSide] = 10;
            }
        } while (units[currentSide][turnCursor[currentSide]][51] == 2);
        applyAction(units[0][0], 0, 0, 0, 0);
        applyAction(units[1][0], 1, 0, 0, 0);
        extraUnits[currentSide][0][10] = 0;
        extraUnits[currentSide ^ 1][0][10] = 0;
        enterState(16777216, 0);
        enterState(33554432, 0);
        layoutSprites();
        // Only the defending side (currentSide ^ 1) has its aim point computed, after
        // layoutSprites has placed everyone.
        computeAimPoint(currentSide ^ 1, units[currentSide ^ 1][0]);
        applyOrders(0, 5);
        applyOrders(1, 5);
        enterState(16777216, 0);
        enterState(33554432, 0);
    }
    private static void layoutSprites() {
        int radius = 100;
        int angle = 0;
        // Place all 22 units on a widening spiral around the centre
        for (int unitIdx = 0; unitIdx < 22; unitIdx++) {
            // Even indices go to side 0 and odd to side 1, so the sides alternate along the
            // spiral. Slot is the index halved.
            int[] unit = units[unitIdx & 1][unitIdx >> 1];
            // Centre is (48<<16, 80<<16). Each unit is 80 further out and 16 steps (a sixteenth of
            // a turn) further round than the one before, starting at radius 100 and angle 0. The
            // position is also stored in fields 18/19.
            unit[18] = unit[0] = 3145728
                    + (sinTable[angle & 0xFF] * radius >> 8);
            unit[19] = unit[1] = 5242880
                    + (sinTable[angle + 64 & 0xFF] * radius >> 8);
            unit[21] = 0;
            radius += 80;
            angle += 16;
        }
    }
    private static void markTurnDone(boolean turnDone) {
        // The row is the side (parity) and the column is that side's turn number, which wraps
        // after 8. Only a true result raises the side's tally in counters[8].
        slotFilled[filledCount & 1][filledCount >> 1 & 7] = turnDone;
        if (turnDone) {
            counters[filledCount & 1][8]++;
        }
        jumpTimer = 20;
    }
    private static void nextTurn() {
        filledCount++;
        // Finish once the result is decided: uneven score after an even turn past 10,
        // or one side leading by more than the remaining turns can make up
        if (filledCount >= 10 && (filledCount & 1) == 0 && counters[0][8] != counters[1][8] || filledCount < 10
                && (counters[0][8] > counters[1][8] + (5 - filledCount / 2)
                || counters[1][8] > counters[0][8]
                + (5 - (filledCount + 1) / 2))) {
            enterState(1048576, 0);
            cameraReset = true;
            return;
        }
        // The round goes on with playerState reset to the centre x and y 160<<16 + 37.
        playerState[0] = 3145728;
        playerState[1] = 10485733;
        advanceTurn();
    }
    /**
     * Returns the unit tagged for this slot if its field 51 is below 2 and bit 0x1000000 of field
     * 10 is clear. Otherwise it returns the first unit from slot 10 down to 1 that passes the same
     * test (slot 0 is never a fallback), or null if none does.
     */
    private static int[] findLiveSprite(int slot, int side) {
        int[] unit = units[side][tags[slot]];
        if (unit[51] < 2 && (unit[10] & 0x1000000) == 0) {
            return unit;
        }
        for (int candidate = 10; candidate > 0; candidate--) {
            int[] fallback = units[side][candidate];
            if (fallback[51] < 2 && (fallback[10] & 0x1000000) == 0) {
                return fallback;
            }
        }
        return null;
    }
    /**
     * Puts every unit back at its field 18/19 position, copies that into 14/15 and sets field 27
     * from field 43, e.g. field 43 = 1 gives (4 - 1) * 8 = 24. It then clears inputFlags.
     */
    private static void resetPositions() {
        setupWorms();
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                int[] unit = units[side][slot];
                unit[0] = unit[18];
                unit[1] = unit[19];
                unit[14] = unit[18];
                unit[15] = unit[19];
                unit[27] = (4 - unit[43]) * 8;
            }
        }
        enterState(8, 0);
        animTick = 2;
        inputFlags = 0;
    }
    private static void setAction(int[] unit, int action) {
        unit[23] = action;
        // Actions 28 and 0 keep the running timer in field 22. Any other action restarts it at 0.
        if (action != 28 && action != 0) {
            unit[22] = 0;
        }
    }
    /**
     * Maps the unit's action (field 23), timer (22) and facing (17) to a sprite index. animFrames
     * rows give base index [0], frame count [1], ticks per frame [4], timing mode [5] and
     * direction scheme [6]. Fields 23 and 17 are changed only for the duration of the call and
     * restored before returning.
     */
    private static int computeFrame(int[] unit) {
        int frame = 0;
        int spareA = 0;
        int spareB = 0;
        int spareC = -1;
        int action = unit[23];
        // Swap to the mirrored animation while the view is flipped
        if (((controlScheme == 2 || controlScheme == 4) && !mirrored || controlScheme != 2 && controlScheme != 4 && mirrored) && action >= 0 && action <= 44) {
            byte remapped = animRemap[action];
            if (remapped != 0) {
                unit[23] = remapped;
            }
        }
        int halfFrames;
        // Middle frame index: 7 frames give 3, and 8 frames also give 3.
        if ((animFrames[unit[23]][1] & 0x01) != 0) {
            halfFrames = animFrames[unit[23]][1] / 2;
        } else {
            halfFrames = animFrames[unit[23]][1] / 2 - 1;
        }
        int mode = animFrames[unit[23]][5];
        // A non-negative mode looks up frameTable by elapsed ticks. Negative modes compute the
        // frame directly from field 22 divided by ticks per frame.
        if (mode >= 0) {
            frame = frameTable[mode][unit[22]
                    / animFrames[unit[23]][4]];
        } else {
            switch (mode) {
                // Counts down: with 4 frames the result cycles 4, 3, 2, 1 as the timer advances.
                case -5: {
                    frame = animFrames[unit[23]][1]
                            - unit[22] / animFrames[unit[23]][4]
                            % animFrames[unit[23]][1];
                }
                    break;
                case -9: {
                    frame = 3 + unit[22] / animFrames[unit[23]][4];
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                    break;
                // Loops through all frames. -2 stops at the last frame, -3 stops at the middle, -4
                // starts at the middle, -6 stays within 0 and 1, -7 starts at 2 and -9 starts 3
                // frames in.
                case -1: frame = unit[22] / animFrames[unit[23]][4]
                        % animFrames[unit[23]][1];
                    break;
                case -3: {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame > halfFrames) {
                        frame = halfFrames;
                    }
                }
                    break;
                case -4: {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame < halfFrames) {
                        frame = halfFrames;
                    }
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                    break;
                case -2: {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                    break;
                case -7: {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame < 2) {
                        frame = 2;
                    }
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                    break;
                // Frame follows field 3 of the side's first extra unit: below 64 gives 0, below
                // 192 gives 1, otherwise 2. The side is 0 when field 20 matches units[0][5].
                case -8: {
                    int side = 1;
                    if (unit[20] == units[0][5][20]) {
                        side = 0;
                    }
                    if (extraUnits[side][0][3] < 64) {
                        frame = 0;
                    } else if (extraUnits[side][0][3] < 192) {
                        frame = 1;
                    } else {
                        frame = 2;
                    }
                    if (frame > animFrames[unit[23]][1] - 1) {
                        frame = animFrames[unit[23]][1] - 1;
                    }
                }
                    break;
                case -6: {
                    frame = unit[22] / animFrames[unit[23]][4];
                    if (frame > 1) {
                        frame = 1;
                    }
                }
                    break;
            }
        }
        int frameIndex = frame + animFrames[unit[23]][0];
        int variant = 0;
        int savedDir = unit[17];
        // When flipped, the facing is turned half a round (128) for every action but 4, before the
        // direction variant is chosen.
        if (unit[23] != 4
                && ((controlScheme == 2 || controlScheme == 4) && !mirrored
                || controlScheme != 2 && controlScheme != 4 && mirrored)) {
            unit[17] = unit[17] + 128 & 0xFF;
        }
        // Pick the direction variant from the facing angle
        switch(animFrames[unit[23]][6]) {
            case 119:
                // Scheme 119: a +16-rotated angle under 32 is variant 0. Up to 127 it maps 32 to
                // 64 to 1, 64 to 96 to 2 and 96 to 128 to 3. 128 to 159 is 3, and above that, e.g.
                // 200, gives (136 & 0xE0) >> 5 = 4.
                if ((unit[17] + 16 & 0xFF) < 32) {
                    variant = 0;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 128) {
                    variant = (unit[17] + 16 - 32 & 0xE0) >> 5;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 160) {
                    variant = 3;
                    break;
                }
                variant = (unit[17] + 16 - 64 & 0xE0) >> 5;
                break;
            case 34:
                // Scheme 34 splits the circle in two halves, and 136 does the same after rotating
                // by 84.
                variant = (unit[17] + 16 & 0x80) >> 7;
                break;
            case 136:
                variant = (unit[17] + 20 + 64 & 0x80) >> 7;
                break;
            case 221:
                // Scheme 221 uses six bands of the rotated angle, with both ends of the circle
                // (under 16 and from 240) mapping to 5.
                if ((unit[17] + 16 & 0xFF) >= 0
                        && (unit[17] + 16 & 0xFF) < 16) {
                    variant = 5;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 64) {
                    variant = 0;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 112) {
                    variant = 1;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 144) {
                    variant = 2;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 192) {
                    variant = 3;
                    break;
                }
                if ((unit[17] + 16 & 0xFF) < 240) {
                    variant = 4;
                    break;
                }
                variant = 5;
                break;
            case 170:
                // Scheme 170 gives four quarters, and 254/255 give eight eighths.
                variant = (unit[17] + 16 & 0xc0) >> 6;
                break;
            case 254:
            case 255:
                variant = (unit[17] + 16 & 0xe0) >> 5;
                break;
        }
        unit[17] = savedDir;
        unit[23] = action;
        // Variants are laid out one frame-count apart. For example base 100, count 4, frame 2 and
        // variant 3 give 114. The stride uses the restored action's count.
        return frameIndex + variant * animFrames[unit[23]][1];
    }
    private static int getFrameCount(int[] unit) {
        // Always 10, whatever the unit.
        return 10;
    }
    /**
     * Loads the tutorial resource once and sets checksum to 36 plus the sum of the first
     * levelCount 32-bit little-endian words. levelCount 0 gives 36, and 2 gives 36 + word0 +
     * word1. It also sets controlScheme to 1.
     */
    private static void loadTutorial(int levelCount) {
        controlScheme = 1;
        if (script == null) {
            script = DataUtil.loadBytes("tutorial", 1121);
        }
        checksum = 0;
        // Sum the little-endian words that precede the requested level
        while (--levelCount >= 0) {
            int word = (script[(levelCount << 2) + 0] & 0xFF) << 0
                    | (script[(levelCount << 2) + 1] & 0xFF) << 8
                    | (script[(levelCount << 2) + 2] & 0xFF) << 16
                    | (script[(levelCount << 2) + 3] & 0xFF) << 24;
            checksum += word;
        }
        checksum += 36;
    }

    private static void updateState2() {
        // State 0 reloads, 1 waits 30 ticks, 2 waits for input, 3 runs the simulation every tick,
        // 4 waits and then returns to the menu, and 5 moves to the next level.
        switch (scriptState) {
            case 0:
                // Clearing script first makes loadTutorial read the resource again, since it loads
                // only when script is null.
                script = null;
                System.gc();
                paused = false;
                loadTutorial(levelIndex2);
                scriptState = 1;
                delayCounter = 30;
                break;
            case 1:
                if (--delayCounter < 0) {
                    scriptState = 3;
                    delayCounter = 0;
                }
                break;
            case 2:
                if (inputFlags != 0) {
                    scriptState = 3;
                    delayCounter = 0;
                }
                break;
            case 3:
                int counter = 0;
                aborted = false;
                // The next three lines run in a fixed order: runScript runs with keyState 64, then
                // currentFrame shares the playerState array itself rather than a copy.
                keyState = 64;
                runScript();
                currentFrame = playerState;
                // The unit loop and the physics pass run only when soundEnabled is true.
                if (soundEnabled) {
                    for (int side = 0; side < 2; side++) {
                        for (int slot = 0; slot < 11; slot++) {
                            int[] unit = units[side][slot];
                            // Offsets keep 8 fractional bits. Field 29 gets the angle toward
                            // playerState masked to 0 to 255, and field 30 gets the distance from
                            // the square root of the squared sum shifted down by 16.
                            int relX = playerState[0] - unit[0] >> 8;
                            int relY = playerState[1] - unit[1] >> 8;
                            unit[29] = DataUtil.atanLookup(relX, relY)& 0xFF;
                            unit[30] = DataUtil.sqrt(
                                    (relX * relX + relY * relY) >> 16);
                            moveUnit(unit, side);
                            // Keeps the unit within 0 to 96<<16 across and 0 to 160<<16 down after
                            // it moves.
                            if (unit[0] < 0) {
                                unit[0] = 0;
                            }
                            if (unit[0] > 6291456) {
                                unit[0] = 6291456;
                            }
                            if (unit[1] < 0) {
                                unit[1] = 0;
                            }
                            if (unit[1] > 10485760) {
                                unit[1] = 10485760;
                            }
                            // Cell key packs slot and side, e.g. slot 3 on side 1 gives 7.
                            registerInCell(unit, slot << 1 | side);
                            boolean stepped = stepWorm(unit, side);
                            // Landing is handled only for a unit flagged with 0x0400 that did not
                            // step this tick and is not slot 0. The flag is then cleared (-1025 is
                            // ~0x0400) on the unit and both extra units, so it lasts a single
                            // tick.
                            if ((unit[10] & 0x0400) != 0 && !stepped && slot != 0) {
                                activateUnit(unit, side);
                            }
                            unit[10] &= -1025;
                            extraUnits[side][0][10] &= -1025;
                            extraUnits[side][1][10] &= -1025;
                            // Once aborted is set during the loop, later units skip the action
                            // swap and advanceFrame, but are still moved.
                            if (!aborted) {
                                // Action 28 with field 42 at zero switches to action 31 before the
                                // frame advances.
                                if (unit[23] == 28
                                        && unit[42] == 0) {
                                    unit[23] = 31;
                                }
                                advanceFrame(unit);
                            }
                        }
                    }
                    // Runs once per tick, after all 22 units have been updated.
                    updatePhysics();
                    resolveContacts();
                }
                break;
            case 4:
                if (--delayCounter < 0) {
                    menuSelection = 4;
                    selectedIndex = -1;
                    changeState(3);
                }
                break;
            case 5:
                checksum = 0;
                // Levels 1 to 8 are played in order. After the eighth, state 4 waits 30 ticks and
                // then opens the menu.
                levelIndex2++;
                if (levelIndex2 > 8) {
                    scriptState = 4;
                    delayCounter = 30;
                    break;
                }
                scriptState = 0;
                delayCounter = 0;
                break;
        }
    }

    /*
     * A full-screen canvas that runs the whole game from one static state machine. run() loops on its
     * own thread, calls the update routine for currentState, then repaints and waits out the rest of a
     * 100 ms frame; paint() switches on the same state to choose what to draw. changeState() clears
     * input and does each state's entry work, such as loading logos, building the loading caption or
     * resetting a mode. Key presses go through keyMap into the inputFlags bits, which the update code,
     * the cheat-sequence matching and the byte-script interpreter in runScript() read. All fields are
     * static, so the event thread and the game thread share them with no locking.
     */

    // Interprets the byte script until an opcode sets a wait delay or ends the script
    private static void runScript() {
        // Each call uses up one wait tick; reading resumes only once waitTicks reaches zero or
        // below, and the do-while then keeps reading opcodes until one sets a positive wait or
        // returns.
        if (--waitTicks <= 0) {
            do {
                opcode = script[checksum++];
                switch (opcode) {
                    // Reset: clears every unit field except 6, 11, 12 and 13, renumbers field 13
                    // as the unit's own index, and clears playerState except entries 11 and 12.
                    case 0:
                        for (int team = 0; team < 2; team++) {
                            for (int unit = 0; unit < 11; unit++) {
                                for (int field = 0; field < 52; field++) {
                                    if (field != 12 && field != 11 && field != 6 && field != 13) {
                                        units[team][unit][field] = 0;
                                    }
                                }
                                units[team][unit][13] = unit;
                            }
                        }
                        for (int i = 0; i < 21; i++) {
                            if (i != 12 && i != 11) {
                                playerState[i] = 0;
                            }
                        }
                        altAnimation = false;
                        altKeyDown = false;
                        break;
                    case 1:
                        // The arguments are masked to 0..255, so the stored value is argC shifted
                        // left by argD; for example 3 and 4 give 48.
                        argA = script[checksum++] & 0xff;
                        argB = script[checksum++] & 0xff;
                        argC = script[checksum++] & 0xff;
                        argD = script[checksum++] & 0xff;
                        units[channel][argA][argB] = argC << argD;
                        break;
                    case 2:
                        // These bytes are not masked, so a byte above 127 becomes a negative index
                        // or value.
                        argA = script[checksum++];
                        argB = script[checksum++];
                        argC = script[checksum++];
                        playerState[argA] = argB << argC;
                        break;
                    case 3:
                        channel = script[checksum++];
                        break;
                    case 4:
                        aborted = true;
                        argA = script[checksum++];
                        // The step waits until inputFlags equals argA exactly; an argument byte of
                        // 255 instead accepts any nonzero input. Moving back two bytes makes this
                        // opcode and its argument be read again, in the next frame (a wait of one
                        // tick ends this frame's reading, so the frame and the keys go on).
                        if (inputFlags != argA && ((argA & 0xff) != 255 || inputFlags == 0)) {
                            checksum -= 2;
                            waitTicks = 1;
                        }
                        // On the first failed check, page 2 is entered with arguments 20 and
                        // levelIndex2, and scriptState becomes 2 with a 50-frame delay.
                        if (!paused) {
                            paused = true;
                            scriptState = 2;
                            delayCounter = 50;
                            MenuRenderer.enterPage(2);
                            MenuRenderer.variables[2] = 20;
                            MenuRenderer.variables[3] = levelIndex2;
                        }
                        break;
                    case 5:
                        argA = script[checksum++];
                        activateUnit(units[channel][argA], channel);
                        break;
                    case 6:
                        {
                            argA = script[checksum++];
                            argB = script[checksum++];
                            int selected = playerState[18];
                            // playerState[18] selects the unit: bit 0 is the team and the rest is
                            // the unit index. Field 28 gets argA*2 plus channel; for example argA
                            // 5 on channel 1 stores 11.
                            units[selected & 1][selected >> 1][28] = argA << 1 | channel;
                            beginTurn(units[selected & 1][selected >> 1], playerState, 0, 2);
                            if (argB == 0) {
                                altAnimation = true;
                                break;
                            }
                            if (argB == 1) {
                                altKeyDown = true;
                            }
                            break;
                        }
                    case 7:
                        {
                            int accepted = 0;
                            aborted = true;
                            argA = script[checksum++];
                            if (argA == 0 || argA == 1) {
                                // Holding 0x10 raises meterA by 20 each pass. Once it passes 50
                                // the flag is dropped, which forces a decision. Trace: 20, 40, 60,
                                // then the flag is cleared and argA 1 accepts, while argA 0 resets
                                // the meter to 0. Letting go at 40 accepts argA 0 instead.
                                if ((inputFlags & 0x10) != 0 && meterA > 50) {
                                    inputFlags &= ~0x10;
                                }
                                if ((inputFlags & 0x10) != 0 && meterA != 100) {
                                    meterA += 20;
                                    if (meterA > 100) {
                                        meterA = 100;
                                    }
                                } else if (meterA != 0) {
                                    if (argA == 0) {
                                        if (meterA < 50) {
                                            accepted = 1;
                                        } else {
                                            meterA = 0;
                                        }
                                    } else if (argA == 1) {
                                        if (meterA >= 50) {
                                            accepted = 1;
                                        } else {
                                            meterA = 0;
                                        }
                                    }
                                }
                            }
                            // Same charge-and-decide rule as above, using meterB and flag 0x20,
                            // for arguments 2 (short) and 3 (long).
                            if (argA == 2 || argA == 3) {
                                if ((inputFlags & 0x20) != 0 && meterB > 50) {
                                    inputFlags &= ~0x20;
                                }
                                if ((inputFlags & 0x20) != 0 && meterB != 100) {
                                    meterB += 20;
                                    if (meterB > 100) {
                                        meterB = 100;
                                    }
                                } else if (meterB != 0) {
                                    if (argA == 2) {
                                        if (meterB < 50) {
                                            accepted = 1;
                                        } else {
                                            meterB = 0;
                                        }
                                    } else if (argA == 3) {
                                        if (meterB >= 50) {
                                            accepted = 1;
                                        } else {
                                            meterB = 0;
                                        }
                                    }
                                }
                            }
                            // Argument 4 accepts as soon as flag 0x20 is present, with no
                            // charging.
                            if (argA == 4 && (inputFlags & 0x20) != 0) {
                                accepted = 1;
                            }
                            if (accepted == 0) {
                                // A rejected step moves back to its own opcode and returns, so the
                                // next call runs this check again; waitTicks is still zero or
                                // below, so no wait comes between.
                                checksum -= 2;
                                if (!paused) {
                                    paused = true;
                                    scriptState = 2;
                                    delayCounter = 50;
                                    MenuRenderer.enterPage(2);
                                    MenuRenderer.variables[2] = 20;
                                    MenuRenderer.variables[3] = levelIndex2;
                                }
                                return;
                            }
                            break;
                        }
                    case 8:
                        {
                            // Same unit assignment as opcode 6, but sets jumping and keeps the
                            // current meterB charge in aggression.
                            argA = script[checksum++];
                            argB = script[checksum++];
                            int selected = playerState[18];
                            units[selected & 1][selected >> 1][28] = argA << 1 | channel;
                            beginTurn(units[selected & 1][selected >> 1], playerState, 0, 2);
                            jumping = true;
                            aggression = meterB;
                            break;
                        }
                    case 9:
                        argA = script[checksum++];
                        // 1 turns sound on; any other value turns it off and opens page 2 with
                        // scriptState 2.
                        if (argA == 1) {
                            soundEnabled = true;
                            break;
                        }
                        soundEnabled = false;
                        scriptState = 2;
                        delayCounter = 50;
                        MenuRenderer.enterPage(2);
                        MenuRenderer.variables[2] = 20;
                        MenuRenderer.variables[3] = levelIndex2;
                        break;
                    case 10:
                        argA = script[checksum++];
                        // Calls applyAction on the chosen unit with the fixed arguments 0, 0 and 48.
                        applyAction(units[channel][argA], channel, 0, 0, 48);
                        break;
                    case 11:
                        argA = script[checksum++];
                        argB = script[checksum++];
                        if (argB == 0) {
                            cachedPathA = units[channel][argA];
                            break;
                        }
                        if (argB == 1) {
                            cachedPathB = units[channel][argA];
                        }
                        break;
                    case 15:
                        argA = script[checksum++];
                        argB = script[checksum++];
                        // Sets the wait to argA shifted left by argB; for example 5 and 2 give 20
                        // frames. A result of 0 lets the loop carry straight on.
                        waitTicks = argA << argB;
                        break;
                    case 16:
                        // End of script: scriptState 5, and the method returns without reading
                        // further.
                        scriptState = 5;
                        return;
                    default:
                        // An unknown opcode takes up only its own byte and is otherwise ignored.
                        break;
                }
            } while (waitTicks <= 0);
        }
    }

    private static void paintSplash(Graphics g) {
        // The background is white, or black at splash step 2; the logo is centred on the 176x208
        // screen with anchor 3, which is HCENTER|VCENTER.
        g.setGrayScale(255);
        if (keyState == 2) {
            g.setColor(0);
        }
        g.fillRect(0, 0, 176, 208);
        if (keyState < 3 && splashImage != null) {
            g.drawImage(splashImage, 88, 104, 3);
        }
    }

    private static void updateSplash() {
        // The clock is cut to int on both sides; the difference still comes out right across a
        // wrap. Each 2-second step shows the next logo.
        if ((int) System.currentTimeMillis() - splashTime > 2000) {
            splashTime = (int) System.currentTimeMillis();
            keyState++;
            // After the last logo the image is freed, items 0 to 16 are loaded with selectedIndex,
            // and the game moves to state 4.
            if (keyState >= 3) {
                if (splashImage != null) {
                    splashImage = null;
                    System.gc();
                }
                for (int i = 0; i < 17; i++) {
                    MenuRenderer.setState(2, i, selectedIndex);
                }
                changeState(4);
            } else {
                // The old logo is released and collected before the next one loads, so both are
                // never held at once.
                splashImage = null;
                System.gc();
                splashImage = DataUtil.loadImage("/logo" + keyState + ".png", -1);
            }
        } else if (splashImage == null) {
            splashImage = DataUtil.loadImage("/logo" + keyState + ".png", -1);
        }
    }

    /**
     * Builds the sound and image helpers, then enters state 0 so that the first pass of run()
     * calls initGame().
     */
    public GameEngine(FIFA2007 mainGame) {
        setFullScreenMode(true);
        GameEngine.mainGame = mainGame;
        GameEngine.soundManager = new FifaSound(GameEngine.mainGame);
        GameEngine.imageLoader = new DataUtil(GameEngine.mainGame);
        GameEngine.ready = true;
        changeState(0);
    }

    public static void initGame() {
        // splashTime works as a frame countdown here; when it starts at 0, the first call already
        // drops it below zero and setup runs at once.
        if (--splashTime < 0) {
            loadGameData();
            initCenterPoints();

            charTiles = new char[2][60][];

            names = new char[2][16];
            labels = new char[2][3];
            angleTable = new byte[2][11];
            flags = new byte[20];
            tags = new byte[3];
            matrix = new int[2][5];
            for (int i = 0; i < 20; i++) {
                // Each of the 20 entries per side takes three slots: 17 chars at 3i, 3 chars at
                // 3i+1 and 1 char at 3i+2.
                charTiles[0][i * 3 + 0] = new char[17];
                charTiles[0][i * 3 + 1] = new char[3];
                charTiles[0][i * 3 + 2] = new char[1];
                charTiles[1][i * 3 + 0] = new char[17];
                charTiles[1][i * 3 + 1] = new char[3];
                charTiles[1][i * 3 + 2] = new char[1];
            }

            values = new int[10];
            keyMap = new byte[256];

            FifaSound.load(sfxNames, 3, musicNames, 1);
            renderer = new MenuRenderer(FIFA2007.game);

            readMoreGamesSettings();
            // Every key code not listed below maps to 0, so keyPressed clears inputFlags for those
            // keys.
            for (int i = 0; i < 256; i++) {
                keyMap[i] = 0;
            }
            // The codes 48 to 56 are the standard MIDP number-key codes for keys 0 to 9.
            keyMap[50] = 4;
            keyMap[56] = 8;
            keyMap[52] = 1;
            keyMap[54] = 2;
            keyMap[53] = 16;
            keyMap[48] = 16;
            // Star and hash store -128, which is 0x80 once masked; keyPressed turns that into
            // 0x20.
            keyMap[42] = -128;
            keyMap[35] = -128;
            // Negative device key codes land here after keyPressed masks them with 0xff; for
            // example -3 becomes 253, which maps to 1.
            keyMap[253] = 1;
            keyMap[252] = 2;
            keyMap[255] = 4;
            keyMap[254] = 8;
            keyMap[251] = 16;
            keyMap[250] = 64;
            keyMap[249] = 32;

            System.gc();
            // Setup is complete; state 2 starts the logo sequence.
            changeState(2);
        }
    }

    public synchronized void startThread() {
        // Synchronized, so calling it twice cannot start a second loop.
        if (GameEngine.thread == null) {
            GameEngine.thread = new Thread(this);
            GameEngine.thread.start();
        }
    }

    public synchronized void stopThread() {
        GameEngine.thread = null;
    }

    public void hideNotify() {
        // Flags a full redraw and stops the current sound; audio is released unless the game is in
        // state 10.
        paintPending = true;
        needRedraw = true;
        loadStep = 0;
        FifaSound.stopCurrent();
        hidden = 1;

        if (currentState != 10) {
            FifaSound.release();
        }
    }

    public void showNotify() {
        paintPending = true;
        // Drops any key that was held when the canvas was hidden, so it does not stay pressed.
        inputFlags = 0;
        MenuRenderer.frameCounter = 10;
    }

    public void keyRepeated(int key) {
    }

    public void keyReleased(int keyCode) {
        // States 4, 7 and 14 keep the flags after release because their frame code consumes and
        // clears them itself; clearing them here could lose a short tap before that frame runs.
        if ((GameEngine.currentState != 4) && (GameEngine.currentState != 7) && (GameEngine.currentState != 14)) {
            inputFlags = 0;
        }
    }

    public void keyPressed(int keyCode) {
        if (keyMap != null) {
            // The mask turns negative device codes into indexes from 0 to 255 of the 256-entry
            // table.
            GameEngine.inputFlags = keyMap[keyCode & 0xff] & 0xff;
        }

        // Flag 0x80 from star or hash is folded into 0x20, so later code sees the same bit as the
        // key mapped to 32.
        if ((GameEngine.inputFlags & 0x80) != 0) {
            GameEngine.inputFlags |= 0x20;
            GameEngine.inputFlags &= ~0x80;
        }
    }

    public void run() {
        while (GameEngine.thread != null) {
            // While the canvas is hidden, needRedraw stays set; in state 6 that switches play to
            // state 7 on the next pass.
            if (!isShown()) {
                needRedraw = true;
            }

            long curTime = System.currentTimeMillis();

            switch (GameEngine.currentState) {
                case 0:
                    initGame();

                    break;
                case 1:
                    updateIntro();

                    break;
                case 2:
                    updateSplash();

                    break;
                case 3:
                case 15:
                case 17:
                    if (needRedraw) {
                        needRedraw = false;
                        MenuRenderer.release(false);
                        changeState(3);
                    }

                    updateMenu();

                    break;
                // States 14, 7, 4/13 and 16/18 fall through one into the next and all end by
                // passing input to processInput. changeState(13) clears inputFlags, so the later
                // checks in this pass see no key.
                case 14:
                    if ((GameEngine.inputFlags & 0x70) != 0) {
                        changeState(13);
                    }

                case 7:
                    needRedraw = false;

                    // Each press is compared with the next value of sequences 0 and 1. A completed
                    // sequence takes effect only when cheatActive is set; otherwise its position
                    // stays on the -1 end marker, which no press can match, so the next key sets
                    // it back to 0.
                    if (GameEngine.inputFlags != 0) {
                        for (int i = 0; i < 2; i++) {
                            if (GameEngine.inputFlags == cheatCodes[i][cheatPos[i]]) {
                                cheatPos[i]++;

                                if ((cheatCodes[i][cheatPos[i]] < 0) && cheatActive) {
                                    FifaSound.stopCurrent();
                                    FifaSound.playEffect(1, false);
                                    cheatPos[i] = 0;
                                    cheatDone[i] = !cheatDone[i];

                                    // Sequence 0 sets the clock to 91 minutes, scheme 2, and makes
                                    // team 0's counter 8 two more than team 1's.
                                    if (cheatDone[0]) {
                                        elapsedMinutes = 91;
                                        controlScheme = 2;
                                        counters[0][8] = (counters[1][8] + 2);
                                        cheatDone[0] = false;
                                    }

                                    if (cheatDone[1]) {
                                        // Sequence 1 moves the clock to 91 or 130 minutes,
                                        // depending on the scheme, and sets both counters[*][8] to
                                        // 1.
                                        if (controlScheme <= 2) {
                                            elapsedMinutes = 91;
                                            controlScheme = 2;
                                        } else {
                                            elapsedMinutes = 130;
                                            controlScheme = 4;
                                        }
                                        counters[0][8] = (counters[1][8] = 1);
                                        cheatDone[1] = false;
                                    }
                                }
                            } else {
                                cheatPos[i] = 0;
                            }
                        }
                    }

                case 4:
                case 13:
                    // Sequence 2 is matched only in state 4 on page 1 of menu 1; reaching its end
                    // marker sets cheatActive.
                    if ((GameEngine.inputFlags != 0) && (GameEngine.currentState == 4) && (MenuRenderer.menuId == 1) && (MenuRenderer.currentPage == 1)) {
                        if (GameEngine.inputFlags == cheatCodes[2][cheatPos[2]]) {
                            cheatPos[2]++;

                            if (cheatCodes[2][cheatPos[2]] < 0) {
                                cheatActive = true;
                            }
                        } else {
                            cheatPos[2] = 0;
                        }
                    }

                    if (needRedraw) {
                        needRedraw = false;
                    }

                case 16:
                case 18:

                    // Input is handed over once and then cleared, so each press acts only once.
                    MenuRenderer.processInput(GameEngine.inputFlags);
                    GameEngine.inputFlags = 0;

                    break;
                case 5:
                    updateTitle();

                    break;
                case 6:
                    // Nothing updates until the screen object used by the renderer exists.
                    if (FIFA2007.game == null) {
                        break;
                    }
                    if (needRedraw) {
                        needRedraw = false;

                        changeState(7);
                    } else {
                        try {
                            // The same condition as on entry to state 6: while the script is
                            // paused on page 2, or waiting on opcode 7, the overlay also gets the
                            // keys.
                            if (((GameEngine.gameMode == 5) && (scriptState == 2)) || ((scriptState == 3) && (opcode == 7))) {
                                MenuRenderer.processInput(GameEngine.inputFlags);
                            }

                            // keyState chooses between updateReplay and the normal update();
                            // exceptions from either are swallowed so that the loop keeps running.
                            if ((GameEngine.keyState == 2097152) || (GameEngine.keyState == 4194304)) {
                                try {
                                    updateReplay(GameEngine.keyState);
                                } catch (Exception lE) {
                                }
                            } else {
                                update();

                                // In this keyState, a 0x10 press resets animTick and uses up the
                                // input.
                                if ((GameEngine.keyState == 1048576) && ((GameEngine.inputFlags & 0x10) != 0)) {
                                    animTick = 0;
                                    GameEngine.inputFlags = 0;
                                }
                            }
                        } catch (Exception lE2) {
                        }
                    }

                    break;
                case 10:
                    updateResults();

                    break;
                default:
                    break;
            }

            // serviceRepaints makes paint() finish before the frame is timed, so the measured time
            // covers both update and drawing.
            repaint();
            serviceRepaints();
            frameTime2 = (System.currentTimeMillis() - curTime);

            // Each frame takes at least 100 ms: work that took 30 ms leaves a 70 ms sleep, and
            // work over 100 ms gets no sleep.
            long delay = 100L - (System.currentTimeMillis() - curTime);
            if (delay < 0L) {
                delay = 0L;
            }

            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }

            }

            // State 9 paints one black frame and sets exitRequested in paint(); the exit happens
            // here on the pass after that.
            if ((GameEngine.currentState == 9) && (exitRequested)) {
                mainGame.quit();
            }
        }
    }

    public void paint(Graphics g) {
        if (GameEngine.ready) {
            switch (GameEngine.currentState) {
                case 0:
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);

                    break;
                case 1:
                    paintLoading(g);

                    break;
                case 2:
                    paintSplash(g);

                    break;
                case 3:
                    paintMenu(g);

                    break;
                case 4:
                case 16:
                case 18:
                    MenuRenderer.paint(g);

                    break;
                case 5:
                    paintMenu(g);

                    break;
                case 6:
                    try {
                        // Nothing is drawn while needRedraw is set, since the next pass of run()
                        // leaves state 6 for state 7.
                        if (!needRedraw) {
                            if (GameEngine.keyState == 2097152) {
                                drawReplay(g, 0);
                            } else if (GameEngine.keyState == 4194304) {
                                drawReplay(g, 1);
                            } else {
                                paintScene(g);
                            }
                        }
                    } catch (Exception lE) {
                    }

                    break;
                case 7:
                case 13:
                    paintScene(g);

                    MenuRenderer.frameCounter = 1;
                    MenuRenderer.paint(g);

                    break;
                case 9:
                    g.setClip(0, 0, 176, 208);

                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);

                    exitRequested = true;

                    break;
                case 10:
                    paintMenu(g);

                    break;
                case 14:
                    // The full frame is drawn only when paintPending is set after a show or hide
                    // event; the stats text and overlay are drawn on every paint.
                    if (paintPending) {
                        drawReplay(g, 1);
                    }

                    fillStatsBuffer();

                    MenuRenderer.frameCounter = 1;
                    MenuRenderer.paint(g);

                    drawLabelText(g, charBuffer, 0, 44, true, 1);
                    drawLabelText(g, hintText, 208 - buttonFrames[5] * 2, 44, true, 0);
                    break;
                default:
                    break;
            }
        }

        // Cleared after every paint, even before ready is set.
        paintPending = false;
    }

    public static void changeState(int newState) {
        // Clearing inputFlags on every change keeps a press that belongs to the old state from
        // acting in the new one.
        inputFlags = 0;
        int prevState = currentState;
        currentState = newState;

        switch (newState) {
            case 1:
                MenuRenderer.release(false);

                break;
            case 2:
                MenuRenderer.release(false);
                splashImage = DataUtil.loadImage("/logo0.png", -1);
                splashTime = (int) System.currentTimeMillis();
                // keyState also serves as the splash step index, from 0 to 3.
                keyState = 0;
                break;
            case 3:
            case 5:
                cursorX2 = 0;
                cursorY2 = 0;

                // The caption is built only if it does not exist yet; loadStep 4 is set for
                // the menu states.
                createLoadingText();
                loadStep = 4;

                break;
            case 4:
                clearLoadingText();

                break;
            case 6:
                clearLoadingText();

                // On resume, a script that is paused on page 2 or waiting on opcode 7 brings that
                // page back.
                if (((GameEngine.gameMode == 5) && (scriptState == 2)) || ((scriptState == 3) && (opcode == 7))) {
                    MenuRenderer.enterPage(2);
                    MenuRenderer.variables[2] = 20;
                    MenuRenderer.variables[3] = levelIndex2;
                }

                // A fresh start for the mode happens only when play does not come back from state
                // 7 and networkMode is off. Mode 5 rewinds the script and clears the first six
                // fields of every unit.
                if ((prevState != 7) && (!MenuRenderer.networkMode)) {
                    if (GameEngine.gameMode == 1) {
                        advanceScheme();
                    } else if (GameEngine.gameMode == 4) {
                        jumpTimer = 1;
                    } else if (GameEngine.gameMode == 3) {
                        initTurns();
                    } else if (GameEngine.gameMode == 2) {
                        enterState(1, 0);
                    } else if (GameEngine.gameMode == 5) {
                        levelIndex2 = 0;
                        checksum = 0;
                        opcode = 0;
                        scriptState = 0;

                        soundEnabled = true;
                        flagH = false;

                        for (int t = 0; t < 2; t++) {
                            for (int i = 0; i < 11; i++) {
                                for (int j = 0; j < 6; j++) {
                                    units[t][i][j] = 0;
                                }
                            }
                        }
                    }
                } else {
                    MenuRenderer.networkMode = false;
                    // Rebuilds the clock base so the elapsed time carries on. For example, 3
                    // minutes at tickMillis 600 plus 10 seconds at speedScale 20 places
                    // clockStart 2000 ms before now.
                    clockStart = (int) System.currentTimeMillis() - elapsedMinutes * tickMillis - elapsedSeconds * speedScale;
                }

                if (caseReady) {
                    resetCaseState();
                }

                break;
            case 7:
                MenuRenderer.variables[1] = 0;

                // Modes 1 and 2 open page 0; every other mode opens page 5.
                if ((GameEngine.gameMode != 1) && (GameEngine.gameMode != 2)) {
                    MenuRenderer.enterPage(5);
                    break;
                }

                MenuRenderer.enterPage(0);

                break;
            case 10:
                loadStep = 4;

                break;
            case 12:
                splashTime = 5;

                break;
            case 13:
                // Goes back to the menu (state 3, selection 4) if scheme 2 has turnOwner 1,
                // resultCode 0 or unequal counters[*][8], or if scheme 4 has resultCode 1 or
                // unequal counters. The nested changeState call replaces currentState with 3.
                if ((((controlScheme == 2) && ((turnOwner == 1) || (resultCode == 0) || (counters[0][8] != counters[1][8]))) || ((controlScheme == 4) && ((resultCode == 1) || (counters[0][8] != counters[1][8]))))) {
                    MenuRenderer.networkMode = false;

                    menuSelection = 4;
                    selectedIndex = -1;

                    if (turnOwner == 1) {
                        selectedIndex = 23;
                    }

                    changeState(3);
                    break;
                }

                // Otherwise page 0's argument 1 is chosen: scheme 2 with result 1 or 3 gives 2;
                // scheme 2 with result 2, or any scheme 4, gives 4; scheme 3 gives 3; any other
                // scheme passes its own number.
                if ((controlScheme == 2) && ((resultCode == 1) || (resultCode == 3))) {
                    MenuRenderer.variables[1] = 2;
                } else if (((controlScheme == 2) && (resultCode == 2)) || (controlScheme == 4)) {
                    MenuRenderer.variables[1] = 4;
                } else if (controlScheme == 3) {
                    MenuRenderer.variables[1] = 3;
                } else {
                    MenuRenderer.variables[1] = controlScheme;
                }

                MenuRenderer.enterPage(0);
                break;
            case 14:
                // Opens page 4 and fills the label buffers that paint() draws in state 14.
                MenuRenderer.enterPage(4);
                buildLabelBuffers();

                break;
            case 15:
                menuSelection = 16;
                MenuRenderer.release(false);
                loadStep = 5;

                break;
            case 16:
            case 18:
                menuSelection = 3;

                break;
            case 17:
                menuSelection = 18;
                MenuRenderer.release(false);
                loadStep = 5;

                break;
            default:
                break;
        }
    }

    public static void createLoadingText() {
        // The caption is cached until clearLoadingText() drops it, so a language change shows up
        // only after the cache is cleared.
        if (GameEngine.loadingImage == null) {
            char[] text;

            if (MenuRenderer.currentLang >= 0) {
                text = loadingTexts[MenuRenderer.currentLang].toCharArray();
            } else {
                text = loadingTexts[0].toCharArray();
            }

            int scale = 1;

            // Menus 1 and 2 draw the caption at scale 2; all others use scale 1.
            if ((MenuRenderer.menuId == 1) || (MenuRenderer.menuId == 2)) {
                scale = 2;
            }

            int h = MenuRenderer.lineHeight(scale);
            int w = MenuRenderer.measureText(scale, text, 0, text.length);

            // Two extra pixels each way leave a 1-pixel border around text drawn at (1, 1). A new
            // mutable image starts white, so the black fill sets the background.
            GameEngine.loadingImage = Image.createImage(w + 2, h + 2);

            Graphics g = GameEngine.loadingImage.getGraphics();
            g.setClip(0, 0, w + 2, h + 2);

            g.setColor(0);
            g.fillRect(0, 0, w + 2, h + 2);

            MenuRenderer.drawText(g, 1, 1, scale, text, 0, text.length, 0, 255, 4);
        }
    }

    public static void clearLoadingText() {
        // Drops the cached caption and asks for collection; the next entry to state 3 or 5 builds
        // it again.
        GameEngine.loadingImage = null;
        System.gc();
    }

    private static void loadStage(int stage) {
        try {
            switch (stage) {

                case 0: {
                    goalImage  = Image.createImage(DataUtil.loadBytes("/goal.png",1075),0,1075);
                    frameData = DataUtil.loadBytes("/goal.bin", 66);
                    cellSizes = DataUtil.loadBytes("/penalties.bin",12);
                    glyphImage=Image.createImage(DataUtil.loadBytes("/penalties.png", 177), 0, 177);
                    int tl=MenuRenderer.expandText(MenuRenderer.textBuffer,0,13,16);

                    // charMap holds (character, frame) pairs
                    frameIndex = new byte[tl];
                    for (int i=0;i<tl;i++){
                        int ci=0;
                        while(ci<charMap.length&&charMap[ci]!=MenuRenderer.textBuffer[i]) ci+=2;
                        if(ci<charMap.length) frameIndex[i]=(byte)charMap[ci+1];
                    }

                    goalPos = new short[tl*4]; animStates=new byte[tl];
                    short xc=88;

                    // centre the glyph row horizontally
                    for(int i=0;i<animStates.length;i++)
                        xc-=(int)frameData[frameIndex[i]*6+0]/2;
                    for(int i=0;i<animStates.length;i++){
                        goalPos[i*4+1]=(short)(104-(frameData[1]<<1));
                        goalPos[i*4+3]=(short)(104-(frameData[1]<<1));
                        goalPos[i*4+0]=(short)xc; goalPos[i*4+2]=(short)xc;
                        xc+=(short)frameData[frameIndex[i]*6+0]; animStates[i]=0;
                    }
                    animStates[0]=1;

                    fieldWidth=70;
                    fieldHeight=37;
                    innerWidth=176-fieldWidth-4;
                    fieldY=208-fieldHeight-2-10;
                    nameOffsetX=-176;
                    secondOffsetX=-nameOffsetX;

                    clipSize=new int[2];
                    clipSize[0]=176;
                    clipSize[1]=176;
                    titleData    = DataUtil.loadBytes("",                     44);
                    titleImage   = Image.createImage(DataUtil.loadBytes("",191),0,191);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            errorCode = 1;
        }
    }

    // Clear unused built assets
    private static void clearResources() {
        titleData= null; titleImage = null;
        goalImage = null; frameData= null;
        glyphImage = null; cellSizes= null;
        goalPos = null; animStates=null;
        clipSize=null;
    }

    private static void paintScene(Graphics graphics) {
        int[] o = new int[2];

        // append a 4-short draw record to the ring buffer
        if (gameOver && currentState != 7) {
            fieldTable[recordIndex + 0] = -32768;
            fieldTable[recordIndex + 1] = (short) scrollX;
            fieldTable[recordIndex + 2] = (short) scrollY;
            fieldTable[recordIndex + 3] = (short) (elapsedMinutes << 8 | elapsedSeconds & 0xff);
            recordIndex = (recordIndex + 4) % 1800;
        }

        redrawScrolled(scrollX, scrollY, graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(schemeColors[colorScheme][0]);
        drawPolyline(graphics, leftBoundary, scrollX, scrollY);
        drawPolyline(graphics, leftInnerLine, scrollX, scrollY);
        if (cameraQuadrant < 2) {
            graphics.drawArc(arcSpecs[cameraQuadrant][0] + smallArcBounds[0] - scrollX, arcSpecs[cameraQuadrant][1] + smallArcBounds[1] - scrollY, smallArcBounds[2], smallArcBounds[3], arcSpecs[cameraQuadrant][2], arcSpecs[cameraQuadrant][3]);
        }
        graphics.setColor(schemeColors[colorScheme][1]);
        drawPolyline(graphics, anchorPoints, scrollX, scrollY);
        drawPolyline(graphics, centerLine, scrollX, scrollY);
        graphics.drawArc(largeArcs[1][0] + largeArcBounds[0] - scrollX, largeArcs[1][1] + largeArcBounds[1] - scrollY, largeArcBounds[2], largeArcBounds[3], largeArcs[1][2], largeArcs[1][3]);
        graphics.fillArc(centerPoints[1][0] - dotRect[0] - scrollX, centerPoints[1][1] - dotRect[1] - scrollY, dotRect[2], dotRect[3], 0, 360);
        if ((cameraQuadrant & 1) != 0) {
            drawPolyline(graphics, upperMarking, scrollX, scrollY);
            graphics.drawArc(largeArcs[2][0] + largeArcBounds[0] - scrollX, largeArcs[2][1] + largeArcBounds[1] - scrollY, largeArcBounds[2], largeArcBounds[3], largeArcs[2][2], largeArcs[2][3]);
            graphics.fillArc(centerPoints[2][0] - dotRect[0] - scrollX, centerPoints[2][1] - dotRect[1] - scrollY, dotRect[2], dotRect[3], 0, 360);
        } else {
            drawPolyline(graphics, lowerMarking, scrollX, scrollY);
            graphics.drawArc(largeArcs[0][0] + largeArcBounds[0] - scrollX, largeArcs[0][1] + largeArcBounds[1] - scrollY, largeArcBounds[2], largeArcBounds[3], largeArcs[0][2], largeArcs[0][3]);
            graphics.fillArc(centerPoints[0][0] - dotRect[0] - scrollX, centerPoints[0][1] - dotRect[1] - scrollY, dotRect[2], dotRect[3], 0, 360);
        }
        if (cameraQuadrant >= 2) {
            graphics.drawArc(arcSpecs[cameraQuadrant][0] + smallArcBounds[0] - scrollX, arcSpecs[cameraQuadrant][1] + smallArcBounds[1] - scrollY, smallArcBounds[2], smallArcBounds[3], arcSpecs[cameraQuadrant][2], arcSpecs[cameraQuadrant][3]);
        }
        graphics.setClip(0, 0, 176, 208);
        if ((keyState == 2048 || keyState == 65536 || keyState==33554432) && (counters[currentSide][0] == 1)) {
            o = projectToScreen(ballFlight[0], ballFlight[1], ballFlight[2]);
            o[0] -= scrollX;
            o[1] -= scrollY;
            if (ballFlight[2] > 0) {
                graphics.setClip(o[0] - freeKickData[18] / 2, o[1] - freeKickData[19] / 2, freeKickData[18], freeKickData[19]);
                graphics.drawImage(freeKickImage, o[0] - freeKickData[18] / 2 - freeKickData[20], o[1] - freeKickData[19] / 2 - freeKickData[21], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(o[0] - freeKickData[12] / 2, o[1] - freeKickData[13] / 2, freeKickData[12], freeKickData[13]);
                graphics.drawImage(freeKickImage, o[0] - freeKickData[12] / 2 - freeKickData[14], o[1] - freeKickData[13] / 2 - freeKickData[15], Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] < 0) {
                continue;
            }
            o = entityPos[drawList[buffer[i]][3]];
            if (drawList[buffer[i]][0] == 100) {
                int[] bi = units[drawList[buffer[i]][1]][drawList[buffer[i]][2]];
                graphics.setClip(0, 0, 176, 208);
                int iS = computeFrame(bi);
                int iBase = 1;
                if (bi[23] == 28 || bi[23] == 0) {
                    iBase = iS - animFrames[28][0];
                }

                int yOff = 0;
                yOff = (o[1] + ((((bi[2] >> 8 >> 4) * (cameraScale[2][1] >> 4)) >> 16)));
                graphics.setClip(o[0] - dataBytes[iBase * 6 + 0] / 2, yOff - dataBytes[iBase * 6 + 1] / 2, dataBytes[iBase * 6 + 0], dataBytes[iBase * 6 + 1]);
                graphics.drawImage(shadowImage, o[0] - dataBytes[iBase * 6 + 2] - dataBytes[iBase * 6 + 0] / 2, yOff - dataBytes[iBase * 6 + 3] - dataBytes[iBase * 6 + 1] / 2, Graphics.TOP | Graphics.LEFT);

                if (gameOver && currentState != 7 && drawList[buffer[i]][2] == 0) {
                    fieldTable[recordIndex + 0] = (short) (0x6f00 | iBase & 0xff);
                    fieldTable[recordIndex + 1] = (short) o[0];
                    fieldTable[recordIndex + 2] = (short) yOff;
                    fieldTable[recordIndex + 3] = (short) iS;
                    recordIndex = (recordIndex + 4) % 1800;
                }

                // packed colour selection for the player's sprite parts
                int sc2 = (drawList[buffer[i]][1] & 1) << 4;
                sc2 |= (bi[47] & 1) << 2 | (bi[47] >> 1) & 3;
                if (colorScheme == 4 || colorScheme == 3 || colorScheme == 0) {
                    sc2 |= 8;
                }
                drawPlayer(graphics, o[0], o[1], iS, sc2);

                if (gameOver && currentState != 7) {
                    if (drawList[buffer[i]][2] == 0) {
                        fieldTable[recordIndex + 0] = (short) (0x6e00 | sc2 & 0xff);
                    } else {
                        fieldTable[recordIndex + 0] = (short) (0x6400 | sc2 & 0xff);
                    }
                    fieldTable[recordIndex + 1] = (short) o[0];
                    fieldTable[recordIndex + 2] = (short) o[1];
                    fieldTable[recordIndex + 3] = (short) iS;
                    recordIndex = (recordIndex + 4) % 1800;
                }
            } else if (drawList[buffer[i]][0] == 101) {
                graphics.setClip(0, 0, 176, 208);
                if (gameOver && currentState != 7) {
                    fieldTable[recordIndex + 0] = (short) (drawList[buffer[i]][0] << 8 | 0);
                    fieldTable[recordIndex + 1] = (short) o[0];
                    fieldTable[recordIndex + 2] = (short) o[1];
                    int facing = 0;
                    facing = angleTable[playerState[18] & 1][playerState[18] >> 1] << 1 | (playerState[18] & 1);
                    fieldTable[recordIndex + 3] = (short) facing;
                    recordIndex = (recordIndex + 4) % 1800;
                }
                graphics.setClip(o[0] - 2 - dataBytes[3 * 128] / 2, o[1] + 1, dataBytes[3 * 128], dataBytes[3 * 128 + 1]);
                graphics.drawImage(shadowImage, o[0] - 2 - dataBytes[3 * 128 + 2] - dataBytes[3 * 128] / 2, o[1] + 1 - dataBytes[3 * 128 + 3], 0);
                o = projectToScreen(playerState[0], playerState[1], playerState[2]);
                o[0] -= scrollX;
                o[1] -= scrollY;
                o[0] -= 2;
                o[1] -= 2;
                graphics.setClip(o[0], o[1], 5, 5);
                int iD = ((playerState[17] >> 2) & 3) + 4 * longTimer;
                if (gameOver && currentState != 7) {
                    fieldTable[recordIndex + 0] = (short) (drawList[buffer[i]][0] << 8 | 0);
                    fieldTable[recordIndex + 1] = (short) o[0];
                    fieldTable[recordIndex + 2] = (short) o[1];
                    fieldTable[recordIndex + 3] = (short) iD;
                    recordIndex = (recordIndex + 4) % 1800;
                }
                // 5x5 frames stacked vertically in two columns of 16
                o[0] -= (iD * 5 > 80 ? 5 : 0);
                o[1] -= (iD * 5 > 80 ? iD * 5 - 80 : iD * 5);
                graphics.drawImage(ballImage, o[0], o[1], Graphics.TOP | Graphics.LEFT);
            } else if (drawList[buffer[i]][0] == 103 ||
                    drawList[buffer[i]][0] == 104 ||
                    drawList[buffer[i]][0] == 105) {
                markerPos[(drawList[buffer[i]][0] - 103) * 2 + 0] = (short) o[0];
                markerPos[(drawList[buffer[i]][0] - 103) * 2 + 1] = (short) o[1];
            } else if (drawList[buffer[i]][0] >= 106 && drawList[buffer[i]][0] <= 109) {

                int iT = drawList[buffer[i]][0] - 106;
                drawTileGroup(graphics, iT);
                if (gameOver && currentState != 7) {
                    fieldTable[recordIndex + 0] = (short) (drawList[buffer[i]][0] << 8 | 0);
                    fieldTable[recordIndex + 1] = (short) (0);
                    fieldTable[recordIndex + 2] = (short) (0);
                    fieldTable[recordIndex + 3] = (short) (0);
                    recordIndex = (recordIndex + 4) % 1800;
                }
            }
        }
        if ((keyState == 2048 || keyState == 65536 || keyState==33554432) && (counters[currentSide][0] == 1) && ballFlight[2] > 0) {
            if (ballFlight[1] > 80 * 64 * 1024) {
                o = projectToScreen(ballFlight[0], ballFlight[1], ballFlight[2]);
                o[0] -= scrollX;
                o[1] -= scrollY;
                graphics.setClip(o[0] - freeKickData[18] / 2, o[1] - freeKickData[19] / 2, freeKickData[18], freeKickData[19]);
                graphics.drawImage(freeKickImage, o[0] - freeKickData[18] / 2 - freeKickData[20], o[1] - freeKickData[19] / 2 - freeKickData[21], Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        drawShadowFrame(graphics);
        drawParticles(graphics, scrollX, scrollY);

        drawLeftSoftKey(graphics);
        if (gameMode != 5) {
            int tn = -1;
            if (keyState == 0x800 || keyState == 0x400) {
                tn = 2;
            } else if ((keyState == 0x10000 || keyState == 0x20000) || (gameMode == 4)) {
                if (ballFlight[2] > 0) {
                    tn = 6;
                } else {
                    tn = 8;
                }
            } else if (keyState == 0x2000) {
                tn = 1;
            } else if (keyState == 0x80000) {
                tn = 1;
            } else if (keyState == 0x100) {
                tn = 0;
            } else if (keyState == 1 || keyState == 2) {
                tn = 3;
            } else if (keyState == 8 || keyState == 0x10) {
                tn = 4;
            } else if (gameMode == 2) {
                tn = 5;
            } else if (keyState == 0x8000000) {
                tn = 7;
            }
            if (counters[currentSide][0] == 0) {
                tn = -1;
            }

            if (tn != -1) {
                char[] chars = MenuRenderer.textBuffer;
                MenuRenderer.expandText(chars, 0, 10, tn);
                drawLabelText(graphics, chars, 198, 44, true, 0);
            }
        }

        for (int i = 0; i < 3; i++) {
            o[0] = markerPos[i * 2 + 0];
            o[1] = markerPos[i * 2 + 1];
            if (o[0] == -999 && o[1] == -999) {
                continue;
            }
            drawSlotLabel(graphics, i, o);
        }
        if (currentState != 7) {
            drawEventOverlay(graphics);
        }

        if (currentState != 7 && gameMode == 5) {
            drawTimerBar(graphics);
        }


        if (currentState != 7 && currentState != 13) {
            drawHud(graphics);
        }
    }

    // Particle overlay for pitch styles 0, 4 (falling streaks) and 3 (drifting dots)
    private static void drawParticles(Graphics g,int x,int y){

        int i=0;
        if (colorScheme==4 || colorScheme==0)
        {
            g.setColor(0xA8C8A8);
            g.setStrokeStyle(Graphics.DOTTED);
            for(i=0;i<10;i++){
                g.setClip(0,0,176,overlayLayout[i][1]-y);
                g.clipRect(0,overlayLayout[i][2]-overlayLayout[i][3],176,overlayLayout[i][3]);
                g.drawLine(overlayLayout[i][0]-x,0,overlayLayout[i][0]-88-x,208);
                overlayLayout[i][2]+=50;
                if (overlayLayout[i][2]+overlayLayout[i][3]>=overlayLayout[i][1]){
                    // where the streak meets its ground line
                    playerScreenPositions[0][0]=overlayLayout[i][0]-x;playerScreenPositions[0][1]=0;
                    playerScreenPositions[1][0]=overlayLayout[i][0]-88-x;playerScreenPositions[1][1]=208;
                    playerScreenPositions[2][0]=0;playerScreenPositions[2][1]=overlayLayout[i][1]-y;
                    playerScreenPositions[3][0]=176;playerScreenPositions[3][1]=overlayLayout[i][1]-y;
                    DataUtil.intersectLines(playerScreenPositions, ballScreenPos);
                    g.setClip(0,0,176,208);
                    g.drawRect(ballScreenPos[0]-1,ballScreenPos[1]-1,3,3);
                }
                if(overlayLayout[i][2]-overlayLayout[i][3]>=overlayLayout[i][1]){
                    overlayLayout[i][0]=x+(176*(DataUtil.nextRandom()&0xff)>>7);
                    overlayLayout[i][1]=y+(208*(DataUtil.nextRandom()&0xff)>>8);
                    overlayLayout[i][2]=0;
                    overlayLayout[i][3]=20+(176*(DataUtil.nextRandom()&0xff)>>10);
                }
            }
            g.setStrokeStyle(Graphics.SOLID);
        }else if(colorScheme==3){
            g.setColor(0xFFFFFF);
            g.setStrokeStyle(Graphics.DOTTED);
            for(i=0;i<40;i++){
                g.setClip(0,0,176,208);
                g.drawRect(overlayLayout[i][0]-x-1,overlayLayout[i][2]-1-y,2,2);

                if(overlayLayout[i][2]>=overlayLayout[i][1]){
                    if(--overlayLayout[i][3]<=0){
                        overlayLayout[i][0]=176*(DataUtil.nextRandom()&0xff)-127>>5;
                        overlayLayout[i][1]=208*(DataUtil.nextRandom()&0xff)-127>>7;
                        overlayLayout[i][2]=0;overlayLayout[i][3]=10;}
                }else{
                    switch((particleFrame+i)%10){
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            overlayLayout[i][2]+=2;overlayLayout[i][0]+=2;  break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            overlayLayout[i][0]-=2;overlayLayout[i][2]+=2;
                        default:
                            break;
                    }
                }
            }
            particleFrame=(particleFrame+1)%10;
            g.setStrokeStyle(Graphics.SOLID);
        }
    }
//drawParticles()

    private static void drawPlayer(Graphics g, int xx, int yy, int id, int col)
    {
        int mask = 0;
        int body = 4 + 3 * id;
        xx -= 16;
        yy -= 40;

        for (int sw = 0; sw < 4; sw++) {
            mask = (((playerMeshData[sw][body + 1 + 1]) & 0xff) << 8) | ((playerMeshData[sw][body + 1 + 0]) & 0xff);
            for (int i = 0; i < (playerMeshData[sw][body + 0]); i++) {
                int cc = col;
                int c3;
                if (sw == 0) {
                    c3 = col >> 4;
                } else {
                    if (sw == 1) {
                        if (((col >> 3) & 1) == 1) {
                            c3 = col >> 4;
                        } else {
                            c3 = (col >> 2) & 1;
                        }
                    } else if (sw == 2) {
                        c3 = (col >> 2) & 1;
                    } else {
                        c3 = col & 3;
                    }
                }
                int xx2 = xx + (int) ((playerMeshData[sw][mask + 5]) & 0xff);
                int yy2 = yy + (int) ((playerMeshData[sw][mask + 6]) & 0xff);
                int w = (int) ((playerMeshData[sw][mask + 3]) & 0xff);
                int h = (int) ((playerMeshData[sw][mask + 4]) & 0xff);
                g.setClip(0, 0, 176, 208);
                int xs = (int) ((playerMeshData[sw][mask + 1]) & 0xff);
                int ys = (int) ((playerMeshData[sw][mask + 2]) & 0xff);
                g.drawRegion(playerImages[c3][sw][playerMeshData[sw][mask + 0]], xs, ys, w, h, 0, xx2, yy2, 0);
                mask += 7;
            }
        }
    }
// drawPlayer

    // Rewrites the palette bytes of a PNG from packed RGB colours, shading each
    // colour into several entries, then updates the chunk CRC and decodes it.
    public static Image buildImage(byte[] imgData, int len, int[] tmpPng) {

        int tmpBgIdx = 0;
        int hdrIdx = 3;
        int imgOff = (((imgData[33]&0xff)<<24)|
                ((imgData[34]&0xff)<<16)|
                ((imgData[35]&0xff)<<8)|
                ((imgData[36]&0xff)));
        int repeats = 3;
        for (int group=0;group<10;group++) {
            if (group==6) {repeats=6;}else if (group==8) {repeats=2;}else
            if (group==7) {repeats=1;}else {repeats=3;}
            for (int td=0;td<repeats;td++) {
                if(group!=7&&group!=8){
                    for (int i=0;i<3;i++) {
                        int shift = (2-i) * 8;
                        int ch = (tmpPng[tmpBgIdx] >> shift) & 0xff;
                        if(repeats==6){
                            if(ch>80){
                                ch-=25*td;
                            }else{
                                ch-=15*td;}}
                        else {ch -=(50 - 10*td)*td;}
                        if (ch < 0) {ch = 0;}
                        if (hdrIdx < imgOff) { imgData[41+hdrIdx + i] = (byte)(ch & 0xff);}
                    }
                    hdrIdx+=3;}else{hdrIdx+=3;}
            }
            tmpBgIdx++;
        }
        int ci = crc32(imgData, 41, 41+imgOff);
        imgData[41+imgOff+0] = (byte) ((ci >> 24) & 0xff);
        imgData[41+imgOff+1] = (byte) ((ci >> 16) & 0xff);
        imgData[41+imgOff+2] = (byte) ((ci >> 8) & 0xff);
        imgData[41+imgOff+3] = (byte) ((ci >> 0) & 0xff);
        try{return Image.createImage(imgData, 0, len);} catch (Exception errObj) {return null;}
    }

    // CRC-32 from four bytes before n (the chunk type) up to n0
    private static int crc32(byte[] bArr, int n, int n0) {
        n -= 4;
        int length = n0 - n;
        int n2 = -1;

        for (int n1 = 0; n1 < length; n1++) {
            int n3 = (n2 ^ (byte) (bArr[n1 + n] & 0xff)) & 0xff;
            for (int n4 = 0; n4 < 8; n4++)
                if ( (n3 & 1) != 0 )
                    { n3 = -306674912 ^ n3 >>> 1; }
                else
                    { n3 >>>= 1; }
            n2 = n3 ^ n2 >>> 8;
        }

        return ~n2;
    }

    /*
     * Renders a scrolling tile-map view with sprite overlays and records path segments for later
     * replay. The map is painted into a 192x224 back buffer that wraps around. Each scroll redraws
     * only the newly exposed tile columns or rows, then copies the buffer to the screen in four
     * pieces. Labels, animated markers and tile groups are cut out of shared sprite sheets by setting
     * a clip rectangle. World positions become screen points through a fixed-point projection. Path
     * entries are copied from a 1800-short ring buffer into a flat command buffer that is compacted
     * when it fills. initTileBuffer must run before redrawScrolled or drawPolyline, because both read
     * the map size it stores.
     */
        // {start, end, type} per stored segment

	// Recolours palette entries 3..5 of a PNG from the given RGB colour and rebuilds its checksum.
	public static Image buildImage(byte[] data, int length, int color){
		Object targetImage = null;
		int firstEntry = 3;                     // first palette entry to recolour
		// Reads a 4-byte big-endian length at offset 33; the palette bytes follow at offset 41,
		// and the checksum goes right after them.
		int chunkLength = ((data[33] & 0xFF) << 24) | ((data[34] & 0xFF) << 16) | ((data[35] & 0xFF) << 8) | (data[36] & 0xFF); // palette chunk length
		int entries = 3;                        // palette entries to recolour
		for (int pi = 0; pi < entries; pi++) {
			for (int ci = 0; ci < 3; ci++) {
				// For ci = 0, 1, 2 this takes the red, green and blue byte of the colour in turn.
				int ch = (color >> ((2 - ci) * 8)) & 0xff;
				// entries is 3, so the 6-entry branch is never taken here. Entry pi is darkened by
				// (50 - 10*pi)*pi, which gives 0, 40 and 60; a channel of 255 becomes 255, 215 and
				// 195.
				if (entries == 6) {
					if (ch > 0x50)
						ch -= 0x19 * pi;
					else
						ch -= 0xf * pi;
				} else
					ch -= (0x32 - 0xa * pi) * pi;
				// Negative results clamp to 0. Entry 3, channel 0 lands at offset 41 + 9 = 50.
				data[41 + (firstEntry + pi) * 3 + ci] = (byte) (ch < 0 ? 0 : ch & 0xFF);
			}
		}
		// The new checksum covers the rewritten palette and is stored big-endian in the four bytes
		// after the chunk data.
		int crc = crc32(data, 41, 41 + chunkLength);
		data[41 + chunkLength + 0] = (byte) ((crc >> 24) & 0xFF);
		data[41 + chunkLength + 1] = (byte) ((crc >> 16) & 0xFF);
		data[41 + chunkLength + 2] = (byte) ((crc >> 8) & 0xFF);
		data[41 + chunkLength + 3] = (byte) ((crc >> 0) & 0xFF);
		// If decoding fails, the method returns null instead of throwing.
		try {
			targetImage = Image.createImage(data, 0, length);
		} catch (Exception e) {
			targetImage = null;
		}
		return (Image) targetImage;
	}

	// Draws the label of a slot, clamped to the screen edges.
	private static void drawSlotLabel(Graphics g, int slot, int[] pos) {
		int[] labelPos = new int[2]; // text position x, y
		labelPos[0] = -100;
		labelPos[1] = -100;
		// Slot -1 draws nothing.
		if (slot != -1) {
			boolean visible = true;
			// Slot 0 without an active frame is shown only while keyState is 0x2000 or 0x80000.
			if (slot == 0 && activeFrame == null)
			{
				if (keyState != 0x2000 && keyState != 0x80000)
					visible = false;
			} else if (slot == 1 && (cachedPathA == null && leftTarget == null || counters[currentSide][0] == 0))
				visible = false;
			else if (slot == 2 && (cachedPathB == null && thirdSlotBackup == null
					|| counters[currentSide][0] == 0))
				visible = false;

			// These three key states hide every slot except slot 0.
			if (slot != 0
					&& (keyState == 2048 || keyState == 65536 || keyState == 33554432))
				visible = false;

			if (visible) {
				int frame; // frame offset for the edge the label is clamped to
				// Each slot owns four 6-byte frames, one per edge: 0 for bottom or on screen, 1
				// for left, 2 for top, 3 for right. Slot 2 clamped to the left edge uses offset
				// (2*4+1)*6 = 54. The caller's pos array is overwritten with the clamped position.
				if (pos[0] < 0)
				{
					frame = (slot * 4 + 1) * 6;
					pos[0] = pointerData[frame + 4] & 0xff;
					if (pos[1] - lineHeight < 0) {
						pos[1] = pointerData[frame + 5] & 0xff;
					} else if (pos[1] > 160 - 160 + 208) {
						pos[1] = 208 - (pointerData[frame + 5] & 0xff);
					}

					labelPos[0] = pos[0] + (pointerData[frame + 0] & 0xff) + 8;
					labelPos[1] = pos[1] - (pointerData[frame + 1] & 0xff) / 3 - MenuRenderer.lineHeight(1) / 3;
				} else if (pos[0] > 160 + 16) {
					frame = (slot * 4 + 3) * 6;
					pos[0] = 160 + 16;
					if (pos[1] - lineHeight < 0) {
						// Unlike the left-edge branch, the anchor byte is read signed here and in
						// the top-edge branch.
						pos[1] = pointerData[frame + 5];
					} else if (pos[1] > 160 - 160 + 208) {
						pos[1] = 208 - pointerData[frame + 5];
					}

					labelPos[0] = pos[0] - (pointerData[frame + 0] & 0xff) - 8;
					labelPos[1] = pos[1] - (pointerData[frame + 1] & 0xff) / 3 - MenuRenderer.lineHeight(1) / 3;
				} else if (pos[1] - lineHeight < 0)
				{
					frame = (slot * 4 + 2) * 6;
					pos[1] = pointerData[frame + 5];

					labelPos[0] = pos[0];
					labelPos[1] = pos[1] + (pointerData[frame + 1] & 0xff);
				} else if (pos[1] > 160 + 48) {
					frame = (slot * 4 + 0) * 6;
					pos[1] = 160 + 48;

					labelPos[0] = pos[0];
					labelPos[1] = pos[1] - (pointerData[frame + 1] & 0xff) - 16;
				} else {
					frame = (slot * 4 + 0) * 6;
					pos[1] -= lineHeight;
					labelPos[0] = pos[0];
					labelPos[1] = pos[1] - (pointerData[frame + 1] & 0xff) - 16;
				}

				// The clip is the frame's width and height at its anchor-adjusted position. The
				// sheet is drawn shifted by srcX and srcY, so only that frame shows. The clip then
				// goes back to the full 176x208 screen.
				g.setClip((pos[0] - (pointerData[frame + 4] & 0xff)),
						(pos[1] - (pointerData[frame + 5] & 0xff)),
						pointerData[frame + 0], pointerData[frame + 1]);
				g.drawImage(pointerImage,
						pos[0] - (pointerData[frame + 4] & 0xff) - (pointerData[frame + 2] & 0xff),
						pos[1] - (pointerData[frame + 5] & 0xff) - (pointerData[frame + 3] & 0xff),
						Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 160 + 16, 160 - 160 + 208);

				// Label text is the character pair at index angle*3 + 1 of the tile set.
				char[] ci = new char[2];
				switch (slot) {
				case 0:
					if (keyState == 0x2000 || keyState == 0x80000)
						ci = charTiles[currentSide][angleTable[currentSide][0] * 3 + 1];
					else
						ci = charTiles[0][angleTable[0][activeFrame[13]] * 3 + 1];
					break;
				case 1:
					if (cachedPathA != null)
						ci = charTiles[0][angleTable[0][cachedPathA[13]] * 3 + 1];
					else if (leftTarget != null)
						ci = charTiles[0][leftTarget[13] * 3 + 1];
					break;
				case 2:
					if (cachedPathB != null)
						ci = charTiles[0][cachedPathB[13] * 3 + 1];
					else if (thirdSlotBackup != null)
						ci = charTiles[0][thirdSlotBackup[13] * 3 + 1];
					break;
				}
				int charCount = 2;
				// A zero second character means a one-character label.
				if (ci[1] == 0)
					charCount = 1;
				MenuRenderer.drawText(g, labelPos[0], labelPos[1], 1, ci, 0, charCount, 0, 255, 1);
			}
		}
	}

	/**
	 * Clamps the camera exactly as redrawScrolled does, so the lines stay aligned with the map. A
	 * map 40 tiles wide is 640 pixels, which caps cameraX at 463. Fewer than two points draws
	 * nothing.
	 */
	private static void drawPolyline(Graphics graphics, int[][] points, int cameraX, int cameraY) {
		// points[n][0] = x, points[n][1] = y in world coordinates
		if (cameraX >= (bufferedByte << 4) - 176)
			cameraX = (bufferedByte << 4) - 176 - 1;
		if (cameraX < 0)
			cameraX = 0;
		if (cameraY >= (mapHeightTiles << 4) - 208)
			cameraY = (mapHeightTiles << 4) - 208 - 1;
		if (cameraY < 0)
			cameraY = 0;

		for (int n = 0; n < points.length - 1; n++)
		{
			graphics.drawLine((points[n][0] - cameraX), (points[n][1] - cameraY), (points[n + 1][0] - cameraX), (points[n + 1][1] - cameraY));
		}

	}

	private static void drawShadowFrame(Graphics graphics ) {
		// The marker is anchored at its bottom-left, so the clip's top is the anchor y minus the
		// frame height.
		graphics.setClip((arcSpecs[cameraQuadrant][0] - scrollX),
				(arcSpecs[cameraQuadrant][1] - cornerFlagData[fontStyle * 4 + 1] - scrollY),
				cornerFlagData[fontStyle * 4 + 0], cornerFlagData[fontStyle * 4 + 1]);
		graphics.drawImage(cornerFlagImage,
				(arcSpecs[cameraQuadrant][0] - cornerFlagData[fontStyle * 4 + 2] - scrollX),
				(arcSpecs[cameraQuadrant][1] - cornerFlagData[fontStyle * 4 + 1] - cornerFlagData[fontStyle * 4 + 3]
						- scrollY),
				0);
		// Moves on to the next of the 4 animation frames on every call, then wraps to 0.
		fontStyle = (byte) ((fontStyle + 1) % 4);
	}

	private static void drawTileGroup(Graphics graphics, int group) {
		int first = 0;
		int frame = 0;
		// The groups are stored back to back, so the first index is the sum of the earlier counts.
		// Group 2 starts at 4 + 7 = 11 and draws indices 11 to 15.
		for (int n = 0; n < group; n++) {
			first += tileCounts[n];
		}
		for (int n = first; n < first + tileCounts[group]; n++) {

			// Each marker row is {x, y, frame}, and the frame selects 4 bytes {w, h, offsetX,
			// offsetY} in netData.
			frame = tileMarkers[n][2] * 4;
			graphics.setClip((tileMarkers[n][0] - scrollX), (tileMarkers[n][1] - scrollY), (netData[frame + 0] & 0xff),
					(netData[frame + 1] & 0xff));
			graphics.drawImage(netImage,
					(tileMarkers[n][0] - scrollX - (netData[frame + 2] & 0xff)),
					(tileMarkers[n][1] - scrollY - (netData[frame + 3] & 0xff)),
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void initTileBuffer(Image backBuffer1, short[] map, int bufferedByteIn, int mapHeightTilesIn) {
		wormImage = backBuffer1;
		overlayIndex = map;
		bufferedByte = bufferedByteIn;
		mapHeightTiles = mapHeightTilesIn;
		// force a full redraw on the next scroll
		lastDrawX = Integer.MAX_VALUE;
		interruptTimer = Integer.MAX_VALUE;
		// 12x14 tiles, one tile wider and taller than the 176x208 screen, so partly visible edge
		// tiles always fit.
		backBuffer = Image.createImage(6 * 32, 7 * 32);
		backBufferGraphics = backBuffer.getGraphics();
	}

	private static void redrawScrolled(int targetScrollX, int targetScrollY, Graphics screenBackingG) {
		// get current scroll position, make sure it's within allowable bounds
		if (targetScrollX >= (bufferedByte << 4) - 176)
			targetScrollX = (bufferedByte << 4) - 176 - 1;
		if (targetScrollX < 0)
			targetScrollX = 0;
		if (targetScrollY >= (mapHeightTiles << 4) - 208)
			targetScrollY = (mapHeightTiles << 4) - 208 - 1;
		if (targetScrollY < 0)
			targetScrollY = 0;

		int destBackBufferScrollX = targetScrollX;
		int destBackBufferScrollY = targetScrollY;
		Graphics g = backBufferGraphics;

		// the back buffer wraps around as a 192x224 ring
		int backBufferScrollX = destBackBufferScrollX % 192;
		int backBufferScrollY = destBackBufferScrollY % 224;
		int scrollXChange = destBackBufferScrollX - lastDrawX;
		int scrollYChange = destBackBufferScrollY - interruptTimer;
		int absScrollXChange = 0;
		int absScrollYChange = 0;
		if (scrollXChange < 0)
			absScrollXChange = -scrollXChange;
		if (scrollYChange < 0)
			absScrollYChange = -scrollYChange;
		// The difference is counted in whole tiles; after initTileBuffer it is huge, which forces
		// a full redraw.
		int theScreenXInTiles = (destBackBufferScrollX >> 4) - (lastDrawX >> 4);
		int theScreenYInTiles = (destBackBufferScrollY >> 4) - (interruptTimer >> 4);
		if (theScreenXInTiles < 0)
			theScreenXInTiles = -theScreenXInTiles;
		if (theScreenYInTiles < 0)
			theScreenYInTiles = -theScreenYInTiles;

		int backBufferX = (backBufferScrollX >> 4) << 4;
		int backBufferY = backBufferScrollY & 0xfffffff0;

		// a large jump redraws all 12 columns
		if (theScreenXInTiles > 8 || theScreenYInTiles > 8) {
			theScreenXInTiles = 12;
			theScreenYInTiles = 0;
		}

		if (theScreenXInTiles > 0) {
			int xOfBackBufferTile = (backBufferScrollX >> 4) << 4;
			int yOfBackBufferTile = backBufferScrollY & 0xfffffff0;
			int tileMapX = (destBackBufferScrollY >> 4) * bufferedByte + (destBackBufferScrollX >> 4);
			// When scrolling right, the new columns are the last ones on screen. For 1 new column,
			// the buffer x moves on by 176 and the map index by 11 columns, wrapping at 192.
			if (destBackBufferScrollX > lastDrawX) {
				xOfBackBufferTile = xOfBackBufferTile + 160 + 16 - (theScreenXInTiles - 1 << 4);
				if (xOfBackBufferTile >= 192)
					xOfBackBufferTile = xOfBackBufferTile - 192;
				tileMapX += 11 - (theScreenXInTiles - 1);
			}

			int fixedK = tileMapX;
			for (int n = 0; n < theScreenXInTiles; n++) {
				int tileMapY = fixedK - bufferedByte;
				// Each column paints 14 tiles and wraps y at 224.
				for (int j = 14; j > 0; j--) {
					tileMapY += bufferedByte;
					// Tile t sits in the sheet at column t/16 and row t%16. For t = 35, the sheet
					// offset is (32, 48).
					int tile = (overlayIndex[tileMapY] & 0xffff) << 4;
					g.setClip(xOfBackBufferTile, yOfBackBufferTile, 16, 16);
					g.drawImage(wormImage, xOfBackBufferTile - ((tile >> 8) << 4), yOfBackBufferTile - (tile & 0xff),
							Graphics.TOP | Graphics.LEFT);
					yOfBackBufferTile += 16;
					if (yOfBackBufferTile >= 192 + 32)
						yOfBackBufferTile = 0;
				}
				xOfBackBufferTile += 16;
				if (xOfBackBufferTile >= 192)
					xOfBackBufferTile = 0;
				fixedK++;
			}
		}

		if (theScreenYInTiles > 0) {
			int xOfBackBufferTile = (backBufferScrollX >> 4) << 4;
			int yOfBackBufferTile = backBufferScrollY & 0xfffffff0;
			int tileMapY = (destBackBufferScrollY >> 4) * bufferedByte + (destBackBufferScrollX >> 4);
			if (destBackBufferScrollY > interruptTimer) {
				yOfBackBufferTile = yOfBackBufferTile + 160 - 160 + 208 - (theScreenYInTiles - 1 << 4);
				if (yOfBackBufferTile >= 224)
					yOfBackBufferTile = yOfBackBufferTile - 224;
				// By operator precedence this is 13 - (n - 1) rows, so a single new row starts 13
				// rows below the top.
				tileMapY += (160 - 160 + 208 / 16 - (theScreenYInTiles - 1)) * bufferedByte;
			}
			int fixedK = tileMapY;
			for (int n = 0; n < theScreenYInTiles; n++) {
				int tileMapX = fixedK - 1;
				for (int k = 12; k > 0; k--) {
					tileMapX++;
					
					int tile = (overlayIndex[tileMapX] & 0xffff) << 4;
					g.setClip(xOfBackBufferTile, yOfBackBufferTile, 16, 16);
					g.drawImage(wormImage, xOfBackBufferTile - ((tile >> 8) << 4),
							yOfBackBufferTile - (tile & 0xff), Graphics.TOP | Graphics.LEFT);

					xOfBackBufferTile += 16;
					if (xOfBackBufferTile >= 192)
						xOfBackBufferTile = 0;
				}

				yOfBackBufferTile += 16;
				if (yOfBackBufferTile >= 224)
					yOfBackBufferTile = 0;

				fixedK += bufferedByte;
			}
		}

		Image backBuffer3 = backBuffer;
		// draw the ring buffer in four pieces to unwrap it
		screenBackingG.drawImage(backBuffer3, (-backBufferScrollX), (-backBufferScrollY),
				Graphics.TOP | Graphics.LEFT);
		screenBackingG.drawImage(backBuffer3, (-backBufferScrollX + 192), (-backBufferScrollY),
				Graphics.TOP | Graphics.LEFT);
		screenBackingG.drawImage(backBuffer3, (-backBufferScrollX), (-backBufferScrollY + 240 - 16),
				Graphics.TOP | Graphics.LEFT);
		screenBackingG.drawImage(backBuffer3, (-backBufferScrollX + 192), (-backBufferScrollY + 240 - 16),
				Graphics.TOP | Graphics.LEFT);

		// The position is kept so the next call redraws only tiles that have changed.
		lastDrawX = destBackBufferScrollX;
		interruptTimer = destBackBufferScrollY;
	}

	private static int[] projectToScreen(int worldX, int worldY, int worldZ) {
		// The coordinates are mirrored when exactly one of two things holds: scheme 2 or 4, or the
		// mirrored flag.
		if (controlScheme == 2 || controlScheme == 4) {
			if (!mirrored)
			{
				worldX = 6291456 - worldX;
				worldY = 10485760 - worldY;
			}
		} else if (mirrored) {
			worldX = 6291456 - worldX;
			worldY = 10485760 - worldY;
		}
		int x = worldX >> 8;
		int y = worldY >> 8;
		int z = worldZ >> 8;
		int[] screen = new int[2]; // x, y

		screen[0] = 0;
		screen[1] = 0;
		screen[0] += originOffset[0];
		screen[1] += originOffset[1];

		// x movement
		screen[0] += ((x >> 4) * (cameraScale[0][0] >> 4)) >> 16;
		screen[1] += ((x >> 4) * (cameraScale[0][1] >> 4)) >> 16;

		// y movement
		screen[0] += ((y >> 4) * (cameraScale[1][0] >> 4)) >> 16;
		screen[1] += ((y >> 4) * (cameraScale[1][1] >> 4)) >> 16;

		// z movement
		screen[1] -= ((z >> 4) * (cameraScale[2][1] >> 4)) >> 16;

		return screen;
	}


	private static void commitSegment() {
		cachedX=-1;cachedY=-1; // invalidate
	

		// 1. Find the start (previous marker -32768)
		short[] buf = fieldTable;
		// Starts one entry (4 shorts) behind the write position and searches backward, wrapping,
		// for the nearest entry whose first short is -32768.
		int idx = recordIndex - 4; // entries are 4 shorts in a ring of 1800
		if (idx < 0)
			idx += 1800;
		while (buf[idx + 0] != -32768) {
			idx -= 4;
			if (idx < 0)
				idx += 1800;
		}
		replayStartPos = idx;

		// 2. Walk back over up to 120 earlier markers; the last one found is the copy start
		idx = idx - 4;
		if (idx < 0)
			idx += 1800;
		int scanned = 0;
		int segNum = 0;
		while (segNum < 120 && idx != replayStartPos) {
			if (buf[idx + 0] == -32768) {
				replayResumePos = idx;
				segNum++;
			}
			scanned += 4;
			idx = idx - 4;
			if (idx < 0)
				idx += 1800;
		}

		// 3. Copy from that marker up to the current one
		recordIndex = replayResumePos;

		// 4. store into segment lists
		segmentKind = 2;
		inputFlags = 0;
		idx = recordIndex;
		// A new segment starts where the previous one ends. Compaction runs if a full ring's worth
		// (1800 shorts) might not fit below 20000.
		if (facingDir > 0) {
			levelIndex = areas[(facingDir - 1) * 3 + 1];
			if (levelIndex + 1800 >= 20000) // if next segment won't fit
				compactSegments();
		} else
			levelIndex = 0;

		areas[facingDir * 3 + 0] = levelIndex;

		boolean done = false;
		for (; !done;) {
			// The newest marker entry is not copied. Copying also stops when the command buffer is
			// full.
			if (idx == replayStartPos || levelIndex >= 20000) {
				done = true;
				break;
			}
			commandBuffer[levelIndex++] = fieldTable[idx + 0];
			commandBuffer[levelIndex++] = fieldTable[idx + 1];
			commandBuffer[levelIndex++] = fieldTable[idx + 2];
			commandBuffer[levelIndex++] = fieldTable[idx + 3];

			idx = (idx + 4) % 1800;
		}

		// Records {start, end, type} for the segment, counts it for its type and adds -32768 as a
		// terminator after the data.
		areas[facingDir * 3 + 1] = levelIndex;
		areas[facingDir * 3 + 2] = currentSegmentType;
		flagBytes[currentSegmentType]++;
		facingDir++;
		commandBuffer[levelIndex] = -32768;
		segmentEnd = levelIndex;
		levelIndex = 0;
	}

	// Drops stored segments of one type (every other one, or all if few) to make room.
	private static void compactSegments() {
		int[] startIdx = new int[facingDir];     // segments to drop
		int[] charIndices = new int[120];        // {start, end, type} of the kept segments
		int pick = 0;
		int pick1 = 0;
		int nSegs = 0;
		int dropCount = 0;
		// Types are thinned in order of priority: type 2, then type 3, then whichever of types 0
		// and 1 has at least twice as many segments as the other. Otherwise both types 0 and 1 are
		// thinned.
		if (flagBytes[2] > 0)
		{
			for (int seg = 0; seg < facingDir; seg++) {
				if (areas[seg * 3 + 2] == 2) {
					// pick alternates, so every second segment of the type is dropped, unless
					// there are at most 3 of them, when all go. With 5 type-2 segments, the 2nd
					// and 4th are dropped.
					if (pick == 1 || flagBytes[2] <= 3)
						startIdx[dropCount++] = seg;

					pick = pick == 0 ? 1 : 0;
				}
			}
			nSegs = dropCount;
			flagBytes[2] -= nSegs;
		} else if (flagBytes[3] > 0)
		{
			for (int seg = 0; seg < facingDir; seg++) {
				if (areas[seg * 3 + 2] == 3) {
					if (pick == 1 || flagBytes[3] <= 3)
						startIdx[dropCount++] = seg;

					pick = pick == 0 ? 1 : 0;
				}
			}
			nSegs = dropCount;
			flagBytes[3] -= nSegs;
		} else if (flagBytes[0] * 2 <= flagBytes[1])
		{
			for (int seg = 0; seg < facingDir; seg++) {
				if (areas[seg * 3 + 2] == 1) {
					if (pick == 1)
						startIdx[dropCount++] = seg;

					pick = pick == 0 ? 1 : 0;
				}
			}
			nSegs = dropCount;
			flagBytes[1] -= nSegs;
		} else if (flagBytes[1] * 2 <= flagBytes[0])
		{
			for (int seg = 0; seg < facingDir; seg++) {
				if (areas[seg * 3 + 2] == 0) {
					if (pick == 1)
						startIdx[dropCount++] = seg;

					pick = pick == 0 ? 1 : 0;
				}
			}
			nSegs = dropCount;
			flagBytes[0] -= nSegs;
		} else {
			// Types 0 and 1 keep separate alternation flags, so each loses every second segment of
			// its own.
			for (int seg = 0; seg < facingDir; seg++) {
				if (areas[seg * 3 + 2] == 0) {
					if (pick == 1) {
						startIdx[dropCount++] = seg;
						flagBytes[0]--;
					}
					pick = pick == 0 ? 1 : 0;
				}
				if (areas[seg * 3 + 2] == 1) {
					if (pick1 == 1) {
						startIdx[dropCount++] = seg;
						flagBytes[1]--;
					}
					pick1 = pick1 == 0 ? 1 : 0;
				}
			}
			nSegs = dropCount;
		}
		int dropIdx = 0, writePos = 0, kept = 0;
		// startIdx lists the dropped segments in ascending order. Kept segments slide down in
		// commandBuffer with arraycopy, so the data stays packed from offset 0.
		for (int seg = 0; seg < facingDir; seg++) {
			if (seg != startIdx[dropIdx]) { // segments not selected for dropping are moved down
				System.arraycopy(commandBuffer, areas[seg * 3 + 0], commandBuffer, writePos, areas[seg * 3 + 1] - areas[seg * 3 + 0]);
				charIndices[kept * 3 + 0] = writePos;
				writePos += areas[seg * 3 + 1] - areas[seg * 3 + 0];
				charIndices[kept * 3 + 1] = writePos;
				charIndices[kept * 3 + 2] = areas[seg * 3 + 2];
				kept++;
			} else if (dropIdx < nSegs - 1)
				dropIdx++;
		}
		areas = null;
		System.gc();
		// The table holds 120 ints, three per segment.
		areas = new int[120];
        for (int n = 0; n < kept; n++) {
            areas[n * 3 + 0] = charIndices[n * 3 + 0];
            areas[n * 3 + 1] = charIndices[n * 3 + 1];
            areas[n * 3 + 2] = charIndices[n * 3 + 2];
        }
        // The next segment is appended right after the kept data.
        levelIndex = writePos;
        facingDir -= nSegs;
	}

    /*
     * Plays back recorded frames on a 176 by 208 canvas. drawReplay renders one frame from the replay
     * ring or the demo buffer, and updateReplay turns key presses into pausing, stepping, looping and
     * leaving playback. Both buffers hold four-short records. A frame starts with a header whose first
     * short is -32768, followed by the camera position and a packed time, then object, caption, digit
     * and effect records up to the next header. The replay ring is read modulo 1800, while the demo
     * buffer is read straight through and reset to zero by updateReplay once demoPos reaches
     * demoLength.
     */

   // Draws one frame of the replay (mode 0) or of the demo (mode 1).
   private static void drawReplay(Graphics graphics, int mode) {
      int startPos = 0;
      int pos;
      short[] buffer;
      // Mode 0 always reads the replay ring; mode 1 reads the demo only while facingDir is
      // positive, otherwise buffer stays null and only the track and live actors are drawn.
      if (mode == 0) {
         pos = recordIndex;
         buffer = fieldTable;
      } else if (facingDir > 0) {
         pos = levelIndex;
         buffer = commandBuffer;
      } else {
         pos = -1;
         buffer = null;
      }

      int savedCameraX;
      int savedCameraY;
      int frameX;
      int frameY;
      int seconds;
      int minutes;
      if (buffer != null) {
         startPos = pos;
         if (buffer[pos + 0] != -32768) {
         }

         // The shared camera is overwritten with the recorded one for this frame and restored at
         // the end, so the live camera is left as it was.
         savedCameraX = scrollX;
         savedCameraY = scrollY;
         scrollX = frameX = buffer[pos + 1];
         scrollY = frameY = buffer[pos + 2];
         // Time is packed as minutes above the low byte and seconds in it: 0x0307 gives 3 minutes
         // and 7 seconds.
         seconds = buffer[pos + 3] & 0xff;
         minutes = buffer[pos + 3] >> 8;
      } else {
         savedCameraX = scrollX;
         savedCameraY = scrollY;
         // With no recording the view centres on this world point: subtracting 88 and 104, half of
         // 176 by 208, puts it mid-screen.
         int[] point = projectToScreen(3145728, 5242880, 0);
         scrollX = frameX = point[0] - 88;
         scrollY = frameY = point[1] - 104;
         seconds = -1;
         minutes = -1;
      }

      int readPos;
      if (mode == 0) {
         // The ring index wraps, so a header at 1796 has its first record at 0.
         readPos = (pos + 4) % 1800;
      } else {
         readPos = pos + 4;
      }

      redrawScrolled(frameX, frameY, graphics);
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(schemeColors[colorScheme][0]);
      drawPolyline(graphics, leftBoundary, scrollX, scrollY);
      drawPolyline(graphics, leftInnerLine, scrollX, scrollY);
      graphics.drawArc(smallArcs[0][0] + smallArcBounds[0] - scrollX, smallArcs[0][1] + smallArcBounds[1] - scrollY,
            smallArcBounds[2], smallArcBounds[3], smallArcs[0][2], smallArcs[0][3]);
      graphics.drawArc(smallArcs[1][0] + smallArcBounds[0] - scrollX, smallArcs[1][1] + smallArcBounds[1] - scrollY,
            smallArcBounds[2], smallArcBounds[3], smallArcs[1][2], smallArcs[1][3]);
      graphics.setColor(schemeColors[colorScheme][1]);
      drawPolyline(graphics, rightBoundary, scrollX, scrollY);
      drawPolyline(graphics, lowerMarking, scrollX, scrollY);
      drawPolyline(graphics, upperMarking, scrollX, scrollY);
      drawPolyline(graphics, centerLine, scrollX, scrollY);
      graphics.drawArc(largeArcs[0][0] + largeArcBounds[0] - scrollX, largeArcs[0][1] + largeArcBounds[1] - scrollY,
            largeArcBounds[2], largeArcBounds[3], largeArcs[0][2], largeArcs[0][3]);
      graphics.drawArc(largeArcs[1][0] + largeArcBounds[0] - scrollX, largeArcs[1][1] + largeArcBounds[1] - scrollY,
            largeArcBounds[2], largeArcBounds[3], largeArcs[1][2], largeArcs[1][3]);
      graphics.drawArc(largeArcs[2][0] + largeArcBounds[0] - scrollX, largeArcs[2][1] + largeArcBounds[1] - scrollY,
            largeArcBounds[2], largeArcBounds[3], largeArcs[2][2], largeArcs[2][3]);
      graphics.drawArc(smallArcs[2][0] + smallArcBounds[0] - scrollX, smallArcs[2][1] + smallArcBounds[1] - scrollY,
            smallArcBounds[2], smallArcBounds[3], smallArcs[2][2], smallArcs[2][3]);
      graphics.drawArc(smallArcs[3][0] + smallArcBounds[0] - scrollX, smallArcs[3][1] + smallArcBounds[1] - scrollY,
            smallArcBounds[2], smallArcBounds[3], smallArcs[3][2], smallArcs[3][3]);
      // Three dots mark fixed track points, each centred on its converted world point.
      int[] startPoint = projectToScreen(3145728, 5242880, 0);
      graphics.fillArc(startPoint[0] - dotBounds[0] - scrollX, startPoint[1] - dotBounds[1] - scrollY, dotBounds[2],
            dotBounds[3], 0, 360);
      int[] upperPoint = projectToScreen(3145728, 1114112, 0);
      graphics.fillArc(upperPoint[0] - dotBounds[0] - scrollX, upperPoint[1] - dotBounds[1] - scrollY, dotBounds[2],
            dotBounds[3], 0, 360);
      int[] lowerPoint = projectToScreen(3145728, 9371648, 0);
      graphics.fillArc(lowerPoint[0] - dotBounds[0] - scrollX, lowerPoint[1] - dotBounds[1] - scrollY, dotBounds[2],
            dotBounds[3], 0, 360);
      if (buffer != null) {
         // Records are consumed up to the next header, so readPos ends on the following frame's
         // header and becomes the stored position.
         while (buffer[readPos + 0] != -32768) {
            int type = buffer[readPos + 0] >> 8 & 0xff;
            // Types 100 and 110 share the sprite handling in the else branch, where 110 skips the
            // sprite image but still goes to drawPlayer.
            if (type != 100 && type != 110) {
               if (type == 111) {
                  int flags = buffer[readPos + 0] & 0xff;
                  short x = buffer[readPos + 1];
                  short y = buffer[readPos + 2];
                  short sprite = buffer[readPos + 3];
                  int frame = 1;
                  // With a base of 10 and a count of 2, ids 10 to 25 map to frames 0 to 15.
                  if (sprite >= animFrames[28][0] && sprite < animFrames[28][0] + 8 * animFrames[28][1]) {
                     frame = sprite - animFrames[28][0];
                  }

                  // Clips to the frame's rectangle centred on (x, y) and draws the whole sheet
                  // shifted by the frame's offset, so only that frame shows through the clip.
                  graphics.setClip(x - dataBytes[frame * 6 + 0] / 2, y - dataBytes[frame * 6 + 1] / 2,
                        dataBytes[frame * 6 + 0], dataBytes[frame * 6 + 1]);
                  graphics.drawImage(shadowImage, x - dataBytes[frame * 6 + 2] - dataBytes[frame * 6 + 0] / 2,
                        y - dataBytes[frame * 6 + 3] - dataBytes[frame * 6 + 1] / 2, 20);
               } else if (type == 101) {
                  short x = buffer[readPos + 1];
                  short y = buffer[readPos + 2];
                  // The low bit is the caption set and the bits above it the index: 7 gives set 1,
                  // index 3.
                  captionIndex = buffer[readPos + 3] >> 1;
                  captionSet = buffer[readPos + 3] & 1;
                  graphics.setClip(x - 2 - dataBytes[384] / 2, y + 1, dataBytes[384], dataBytes[385]);
                  graphics.drawImage(shadowImage, x - 2 - dataBytes[386] - dataBytes[384] / 2,
                        y + 1 - dataBytes[387], 0);
                  // A caption record is read together with the digit record after it, so this
                  // advance plus the loop's own one skips both.
                  if (mode == 0) {
                     readPos = (readPos + 4) % 1800;
                  } else {
                     readPos += 4;
                  }

                  short numberX = buffer[readPos + 1];
                  short numberY = buffer[readPos + 2];
                  short digit = buffer[readPos + 3];
                  graphics.setClip(numberX, numberY, 5, 5);
                  // Values above 16 come from a second five-pixel column: 3 uses the first column
                  // at y offset 15, while 17 gives 85, so x shifts by 5 and the y offset becomes
                  // 5.
                  int sourceX = numberX - (digit * 5 > 80 ? 5 : 0);
                  graphics.drawImage(ballImage, sourceX, numberY - (digit * 5 > 80 ? digit * 5 - 80 : digit * 5), 20);
               } else if (type >= 106 && type <= 109) {
                  // Types 106 to 109 select effects 0 to 3.
                  drawTileGroup(graphics, type - 106);
               }
            } else {
               int flags = buffer[readPos + 0] & 0xff;
               short x = buffer[readPos + 1];
               short y = buffer[readPos + 2];
               short sprite = buffer[readPos + 3];
               int frame = 1;
               if (sprite >= animFrames[28][0] && sprite < animFrames[28][0] + 8 * animFrames[28][1]) {
                  frame = sprite - animFrames[28][0];
               }

               if (type != 110) {
                  graphics.setClip(x - dataBytes[frame * 6 + 0] / 2, y - dataBytes[frame * 6 + 1] / 2,
                        dataBytes[frame * 6 + 0], dataBytes[frame * 6 + 1]);
                  graphics.drawImage(shadowImage, x - dataBytes[frame * 6 + 2] - dataBytes[frame * 6 + 0] / 2,
                        y - dataBytes[frame * 6 + 3] - dataBytes[frame * 6 + 1] / 2, 20);
               }

               drawPlayer(graphics, x, y, sprite, flags);
            }

            if (mode == 0) {
               readPos = (readPos + 4) % 1800;
               continue;
            }

            readPos += 4;
         }
      }

      // Live actors are drawn unless playback is paused over a recording.
      if (!paused || buffer == null) {
         drawParticles(graphics, scrollX, scrollY);
      }

      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      // Black bars at the top (12 pixels) and bottom (twice buttonFrames[5] plus 5) carry the text
      // and buttons drawn next.
      graphics.fillRect(0, 0, 176, 12);
      graphics.fillRect(0, 208 - (buttonFrames[5] * 2 + 5), 176, buttonFrames[5] * 2 + 5);

      // Only the replay shows the caption and the clock; the demo shows charBuffer instead.
      if (mode == 0) {
         if (captionSet != -1) {
            graphics.setClip(0, 0, 176, 208);
            char[] text = charTiles[captionSet][captionIndex * 3 + 0];
            MenuRenderer.drawText(graphics, 3, 0, 1, text, 0, text.length, 0, 255, 4);
         }

         graphics.setClip(0, 0, 176, 208);
         // Both parts are zero-padded to two digits: 3 minutes and 7 seconds give 03:07.
         char[] text = new StringBuffer().append("")
               .append(minutes > 9 ? new StringBuffer().append("").append(minutes).toString()
                     : new StringBuffer().append("0").append(minutes).toString()).append(":")
               .append(seconds > 9 ? new StringBuffer().append("").append(seconds).toString()
                     : new StringBuffer().append("0").append(seconds).toString()).toString().toCharArray();
         MenuRenderer.drawText(graphics, 173, 0, 1, text, 0, text.length, 0, 255, 8);
      } else {
         graphics.setClip(0, 0, 176, 208);
         drawLabelText(graphics, charBuffer, 0, 44, true, 1);
      }

      // Blinking replay/demo indicator
      if (buffer != null && (blinkCounter++ & 0xf) > 7) {
         int frameIndex;
         if (mode == 0) {
            frameIndex = 1;
         } else {
            frameIndex = 0;
         }

         graphics.setClip(5, 21, hintInfo[frameIndex * 4 + 0], hintInfo[frameIndex * 4 + 1]);
         graphics.drawImage(hintImage, 5 - hintInfo[frameIndex * 4 + 2],
               21 - hintInfo[frameIndex * 4 + 3], 0);
      }

      // Buttons labelled 4, 5 and 6 are drawn only in interactive replay, each using image 1 while
      // its key bit is held.
      if (mode == 0 && (replayMode == 0 || replayMode == 1)) {
         int buttonX = 88 - buttonFrames[0] * 2;
         int buttonY = 208 - (buttonFrames[5] * 2 + 5);
         graphics.setClip(buttonX, buttonY, buttonFrames[0], buttonFrames[1]);
         int imageIndex = 0;
         if ((inputFlags & 1) != 0) {
            imageIndex = 1;
         }

         graphics.drawImage(buttonImages[imageIndex], buttonX - buttonFrames[2], buttonY - buttonFrames[3], 0);
         char[] label = new char[1];
         label[0] = '4';
         graphics.setClip(0, 0, 176, 208);
         MenuRenderer.drawText(graphics, buttonX + buttonFrames[0] / 2, buttonY + buttonFrames[5], 1, label, 0,
               label.length, 0, 255, 1);
         int middleIndex = 0;
         if ((inputFlags & 0x10) != 0) {
            middleIndex = 1;
         }

         // The middle button uses a different sheet rectangle while paused, so it shows whether
         // playback is paused or running.
         if (paused) {
            int middleX = 88 - buttonFrames[4] / 2;
            graphics.setClip(middleX, buttonY, buttonFrames[4], buttonFrames[5]);
            graphics.drawImage(buttonImages[middleIndex], middleX - buttonFrames[6], buttonY - buttonFrames[7], 0);
         } else {
            int middleX = 88 - buttonFrames[8] / 2;
            graphics.setClip(middleX, buttonY, buttonFrames[8], buttonFrames[9]);
            graphics.drawImage(buttonImages[middleIndex], middleX - buttonFrames[10], buttonY - buttonFrames[11], 0);
         }

         char[] middleLabel = new char[1];
         middleLabel[0] = '5';
         graphics.setClip(0, 0, 176, 208);
         MenuRenderer.drawText(graphics, 88, buttonY + buttonFrames[5], 1, middleLabel, 0, middleLabel.length,
               0, 255, 1);
         int rightX = 88 + buttonFrames[12];
         graphics.setClip(rightX, buttonY, buttonFrames[12], buttonFrames[13]);
         int rightIndex = 0;
         if ((inputFlags & 2) != 0) {
            rightIndex = 1;
         }

         graphics.drawImage(buttonImages[rightIndex], rightX - buttonFrames[14], buttonY - buttonFrames[15], 0);
         char[] rightLabel = new char[1];
         rightLabel[0] = '6';
         graphics.setClip(0, 0, 176, 208);
         MenuRenderer.drawText(graphics, rightX + buttonFrames[12] / 2, buttonY + buttonFrames[5], 1,
               rightLabel, 0, rightLabel.length, 0, 255, 1);
         char[] hint = MenuRenderer.charBuf;
         int hintLength = MenuRenderer.expandText(hint, 0, 11, 0);
         graphics.setClip(0, 0, 176, 208);
         MenuRenderer.drawText(graphics, 0, 208, 1, hint, 0, hintLength, 0, 255, 36);
      } else if (mode == 1) {
         // The demo shows hintText just above the bottom bar.
         drawLabelText(graphics, hintText, 208 - buttonFrames[5] * 2, 44, false, 0);
      }

      scrollX = savedCameraX;
      scrollY = savedCameraY;
      if (mode == 0) {
         // While paused readPos is rewound to this frame's header, so each call redraws the same
         // frame instead of advancing.
         if (paused) {
            readPos = startPos;
         }

         recordIndex = readPos;
      } else {
         levelIndex = readPos;
      }
   }

   // Handles the keys while a replay (state 2097152) or the demo runs.
   private static void updateReplay(int state) {
      if (state == 2097152) {
         int savedPos = recordIndex;
         // Non-interactive playback ends when it has come round to replayStartPos or on key 0x10
         // or 0x40; recordIndex is reset first so the next replay starts from the start position.
         if (replayMode != 0 && replayMode != 1) {
            if (recordIndex == replayStartPos || (inputFlags & 0x50) != 0) {
               recordIndex = replayStartPos;
               inputFlags = 0;
               enterState(pendingState, 0);
               return;
            }
         } else {
            // Leaving interactive playback also restarts the demo from position 0 and clears the
            // pause.
            if ((inputFlags & 0x40) != 0) {
               recordIndex = replayStartPos;
               inputFlags = 0;
               demoState = 1;
               levelIndex = 0;
               paused = false;
               enterState(pendingState, 0);
               return;
            }

            // Moves back two headers, scanning four shorts at a time; adding 1800 before the
            // modulo makes 0 wrap to 1796. inputFlags is not cleared, so a held key keeps stepping
            // on each call.
            if ((inputFlags & 1) != 0) {
               paused = true;
               for (int step = 0; step < 2; step++) {
                  recordIndex = (recordIndex + 1800 - 4) % 1800;
                  while (fieldTable[recordIndex] != -32768) {
                     recordIndex = (recordIndex + 1800 - 4) % 1800;
                  }

                  // Landing on replayStartPos in either step puts the position back where it was
                  // before the key, so stepping never crosses that point.
                  if (recordIndex == replayStartPos) {
                     recordIndex = savedPos;
                  }
               }
            } else if ((inputFlags & 2) != 0) {
               // Same stepping forward, two headers ahead, with the same guard at replayStartPos.
               paused = true;
               for (int step = 0; step < 2; step++) {
                  recordIndex = (recordIndex + 4) % 1800;
                  while (fieldTable[recordIndex] != -32768) {
                     recordIndex = (recordIndex + 4) % 1800;
                  }

                  if (recordIndex == replayStartPos) {
                     recordIndex = savedPos;
                  }
               }
            } else if ((inputFlags & 0x10) != 0) {
               // Clearing inputFlags makes one press toggle the pause only once.
               paused = !paused;
               inputFlags = 0;
            }

            // Reaching replayStartPos while playing jumps to replayResumePos, and playback is
            // paused there in every case.
            if (recordIndex == replayStartPos) {
               if (!paused) {
                  recordIndex = replayResumePos;
               }

               paused = true;
               inputFlags = 0;
            }
         }
      } else {
         // In the demo, key 0x10 or 0x40 leaves through changeState(14) unless currentState is
         // already 13.
         if ((inputFlags & 0x50) != 0) {
            inputFlags = 0;
            if (currentState != 13) {
               changeState(14);
            }
         }

         // Wrapping levelIndex to zero makes the demo loop.
         if (levelIndex >= segmentEnd) {
            levelIndex = 0;
         }
      }
   }

    /*
     * Runs the in-match screen on a 176 x 208 canvas, with all state held in static fields shared with
     * MenuRenderer and FifaSound. Loading is spread across ticks by the loadStep counter: a positive
     * value counts down, zero triggers the heavy setup, and negative values name the current step
     * until a target step switches state. restoreMatch stores a saved match before loading, and
     * applySavedMatch reapplies it once the tables exist. setTeam and setPlayer fill the team and
     * player tables. drawHud paints the score panels, clock, current player's name and number, shot or
     * pass power bar and the radar.
     */

    // Counts down to load the sounds, then switches state and restarts the music
    private static void updateResults()
    {
        // The load runs one step per call; the sound load happens when the countdown reaches zero,
        // and negative values count ticks after it.
        loadStep--;
        if (loadStep == 0)
        {
            try
            {
                FifaSound.load(soundNames, 3, musicNames, 1);
                System.gc();
            } catch (Exception e)
            {
                // On failure the sounds are released and the countdown restarts at 20, so the load
                // is retried 20 ticks later and the state switch waits for a successful pass.
                loadStep = 20;
                FifaSound.release();
                System.gc();
            }
        }
        // Finishes 20 ticks after a successful load, when loadStep reaches -20.
        if (-loadStep == 20)
        {
            if (restorePending)
            {
                restorePending = false;
                currentState = savedState;
            }
            changeState(menuSelection);
            menuSelection = followingState;
            // Music starts again only in states 3 and 4, and only when both sound and music are
            // enabled.
            if (FifaSound.isEnabled() && (currentState == 4 || currentState == 3) && FifaSound.hasMusic())
            {
                FifaSound.playMusic(0, false);
            }
            // A soundReload value above 1 means the change came from the sound options; 2 plays
            // the music, other values restart it, and the menu mode is then set to 5.
            if (soundReload > 1)
            {
                if (FifaSound.isEnabled())
                {
                    if (FifaSound.hasMusic() && soundReload == 2)
                    {
                        FifaSound.playMusic(0, false);
                    } else
                    {
                        FifaSound.playMusic(0, false);
                    }
                } else
                {
                    FifaSound.stopCurrent();
                }
                MenuRenderer.frameCounter = 5;
            }
            soundReload = 0;
        }
    }

    private static void paintLoading(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        // loadStep is negative during loading, so its negation is the step number shown on the
        // bar.
        drawProgress(graphics, -loadStep);
    }

    public static void drawProgress(Graphics graphics, int step)
    {
        graphics.setClip(0, 0, 176, 208);
        int barY = 104;
        graphics.setColor(255, 255, 255);
        graphics.drawRect(42, barY + 2, 91, 5);
        // The fill is drawn only when there is progress, either from steps or from extra steps
        // already done.
        if (step > 0 || extraSteps > 0 && extraDone > 0)
        {
            // Progress past the total clamps to a full bar and clears the extra counters. With no
            // extras, steps 17 to 20 give 88 * 16 / 16 = 88 pixels.
            if (step + extraDone > 16 + extraSteps)
            {
                step = 16;
                extraDone = 0;
                extraSteps = 0;
            }
            // Example: step 8 with no extras gives 88 * 8 / 16 = 44 pixels, half of the 88-pixel
            // track inside the frame.
            int width = 88 * (step + extraDone) / (16 + extraSteps);
            graphics.setColor(188, 37, 44);
            graphics.fillRect(44, barY + 4, width, 2);
        }
        // States 15 and 17 show the bar without the loading label.
        if (currentState != 15 && currentState != 17)
        {
            graphics.setClip(0, 0, 176, 208);
            if (loadingImage != null)
            {
                // Anchor 33 is HCENTER | BOTTOM, so the label sits centred just above the bar
                // frame.
                graphics.drawImage(loadingImage, 88, barY, 33);
            } else
            {
                graphics.setColor(16777215);
                graphics.drawString(loadingTexts[MenuRenderer.currentLang], 88, 104, 33);
            }
        }
    }

    private static void updateTitle()
    {
        loadStep--;
        if (loadStep == 0)
        {
            // A previous failure forces a fresh setup. The error flag is cleared only after that
            // setup, so the retry path below leads back here.
            if (loadError != 0)
            {
                prepareMatch(true);
                loadError = 0;
            } else
            {
                prepareMatch(false);
            }
        }
        if (loadStep <= 0)
        {
            // Each tick runs the step numbered -loadStep. Continuing a match passes reset = false,
            // so match state and replay buffers are kept.
            runLoadStep(-loadStep, !MenuRenderer.networkMode);
            if (loadError != 0)
            {
                prepareMatch(true);
                loadStep = 5;
            } else if (-loadStep == 20)
            {
                startMatch();
                changeState(menuSelection);
            }
        }
    }

    private static void updateMenu()
    {
        loadStep--;
        if (loadStep == 0)
        {
            // The setup is fresh unless a match is being continued. The menu's loading flag is
            // turned back off once setup is done.
            prepareMatch(!MenuRenderer.networkMode);
            MenuRenderer.setLoading(false);
            loadError = 0;
        }
        if (loadStep <= 0)
        {
            System.gc();
            // Sounds are reloaded only on the zero tick, and only when requested, with the old
            // ones released first to free memory.
            if (loadStep == 0 && soundReload != 0)
            {
                soundReload = 0;
                FifaSound.release();
                System.gc();
                FifaSound.load(soundNames, 3, musicNames, 1);
            }
            // State 3 loads menu stage kind 1 and other states load kind 2, one stage per tick,
            // with -loadStep as the stage number.
            if (currentState == 3)
            {
                MenuRenderer.setState(1, -loadStep, selectedIndex);
            } else
            {
                MenuRenderer.setState(2, -loadStep, selectedIndex);
            }
            System.gc();
            // On failure the countdown restarts at 5, so the whole stage sequence is repeated.
            if (loadError != 0)
            {
                MenuRenderer.setLoading(false);
                loadStep = 5;
            } else if (-loadStep == 20 + MenuRenderer.pageCount)
            {
                if (currentState == 3)
                {
                    FifaSound.playMusic(0, false);
                }
                changeState(menuSelection);
            }
        }
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Leaves red set as the current colour for whatever is drawn next.
        graphics.setColor(16711680);
    }

    private static void handleTitleKeys()
    {
        // Leaves the title only when bit 0x10 or 0x40 is pressed, and only while neither bit 4 nor
        // bit 8 is held.
        if ((keyState & 4) == 0 && (keyState & 8) == 0 && (keyState & 0x50) != 0)
        {
            changeState(2);
        }
    }

    private static void runLoadStep(int step, boolean reset)
    {
        System.gc();
        try
        {
            // Step schedule: 1 resets match state, 2 runs every menu stage of kind 3, 3 to 6 load
            // the pitch, 7 to 14 load sprites, and 16 reloads sounds if asked. Steps 0, 15 and 17
            // to 19 do nothing and give the bar time to advance.
            if (step < 3)
            {
                switch (step)
                {
                    case 1:
                        // A pending resume forces countdownStart to 10 before the match data is
                        // reset.
                        if (resumePending)
                        {
                            countdownStart = 10;
                        }
                        if (reset)
                        {
                            resetMatchState();
                            replayLength = 0;
                            replayMode = 0;
                            eventCount = 0;
                            eventMode = 0;
                        }
                        break;
                    case 2:
                        // Kind 3 stages run in order: 0, then 1 to stageCount, then stageCount + 1
                        // and stageCount + 2.
                        MenuRenderer.setState(3, 0, 0);
                        for (int stage = 0; stage < MenuRenderer.pageCount; stage++)
                        {
                            MenuRenderer.setState(3, 1 + stage, 0);
                        }
                        MenuRenderer.setState(3, 1 + MenuRenderer.pageCount, 0);
                        MenuRenderer.setState(3, 2 + MenuRenderer.pageCount, 0);
                        break;
                    default:
                        break;
                }
            } else if (step < 7)
            {
                // Pitch stages are numbered 0 to 3 and sprite stages 0 to 7, relative to their
                // first step.
                loadStage(step - 3);
            } else if (step < 15)
            {
                if (step == 7)
                {
                    System.gc();
                }
                loadResources(step - 7, reset);
            } else if (step == 16)
            {
                System.gc();
                if (soundReload != 0)
                {
                    soundReload = 0;
                    FifaSound.release();
                    System.gc();
                    FifaSound.load(soundNames, 3, musicNames, 1);
                }
                System.gc();
            }
        } catch (Exception e)
        {
            loadError = 1;
        }
    }

    private static void prepareMatch(boolean fresh)
    {
        // The loading flag is raised before the data is built and stays up until the caller clears
        // it. The menu being left keeps its state first (menu 1 saves its registers, the league
        // among them, to its store; menu 3 hands its sound options on).
        MenuRenderer.setLoading(true);
        MenuRenderer.release(true);
        initMatchData(fresh);
        finishMatchSetup();
        System.gc();
    }

    public static void restoreMatch(int[] data)
    {
        int count = 0;
        for (int slot = 0; slot < 10; slot++)
        {
            // Expects at least ten values in data and an allocated values; a shorter array
            // throws ArrayIndexOutOfBoundsException.
            values[slot] = data[slot];
        }
        // The pitch type is applied at once so loading picks the right pitch; the rest waits for
        // applySavedMatch.
        colorScheme = values[9];
        resumePending = true;
        resumeAvailable = true;
    }

    private static void applySavedMatch()
    {
        resumePending = false;
        counters[0][8] = values[0];
        counters[1][8] = values[1];
        controlScheme = values[2];
        elapsedMinutes = values[3];
        // The start time is set back by the saved minutes, so the clock resumes where it stopped.
        // For example, minute 30 moves the start 30 * tickMillis ms into the past.
        clockStart = (int) System.currentTimeMillis() - elapsedMinutes * tickMillis;
        currentSide = values[5];
        playerState[0] = values[6];
        playerState[1] = values[7];
        // Saved kind 0, 1 and 2 restart set pieces 1024, 8192 and 256. Kind 4 puts the ball on the
        // centre spot and starts penalties, and any other kind resumes open play.
        switch (values[8])
        {
            case 0:
                startSetPiece(1024);
                break;
            case 1:
                startSetPiece(8192);
                break;
            case 2:
                startSetPiece(256);
                break;
            case 4:
                // Centre of the pitch in 16.16 fixed point
                playerState[0] = 3145728;
                playerState[1] = 5242880;
                initTurns();
                break;
            default:
                break;
        }
    }

    private static void startSetPiece(int type)
    {
        // The ball spot is recorded before anything is reset, so the set piece is taken from where
        // play stopped.
        ballOrigin[0] = playerState[0];
        ballOrigin[1] = playerState[1];
        // Both teams store the same side in slot 5, so they agree on who restarts play.
        counters[0][5] = currentSide;
        counters[1][5] = currentSide;
        resetPlayers();
        // The type is stored before positions and formations are reset, which lets those steps see
        // the pending set piece.
        GameEngine.keyState = type;
        resetPositions();
        applyOrders(0, 5);
        applyOrders(1, 5);
        enterState(type, 0);
    }

    public static void setTeam(int team, int[] data)
    {
        try
        {
            // Input layout: data[0..2] go to slots 0 to 2, data[3] to slot 6, data[4] to slot 4,
            // and data[5..9] are the five tactic values. Any exception, such as a short array, is
            // swallowed, leaving the team partly filled and skipping initSide.
            int pos = 0;
            counters[team][0] = data[pos++];
            counters[team][1] = data[pos++];
            counters[team][2] = data[pos++];
            counters[team][6] = data[pos++];
            counters[team][4] = data[pos++];
            for (int slot = 0; slot < 5; slot++)
            {
                matrix[team][slot] = data[pos++];
            }
            initSide(team, data[1], data[2], data[4]);
        } catch (Exception e) {}
    }

    public static void setPlayer(int team, int index, int[] data)
    {
        // Integer scale out of 256 that shrinks as level rises: level 1 gives 255, 2 gives
        // 227 and 3 gives 218. A level of 0 throws ArithmeticException.
        int skillFactor = 200 + 55 / level;
        units[team][index][31] = data[0];
        units[team][index][32] = data[1];
        units[team][index][33] = data[2];
        units[team][index][35] = data[3];
        units[team][index][36] = data[4];
        // Example: data[5] = 200 at level 3 gives 200 * 218 >> 8 = 170.
        units[team][index][42] = data[5] * skillFactor >> 8;
        units[team][index][37] = data[6];
        units[team][index][38] = data[7];
        units[team][index][39] = data[8];
        units[team][index][40] = data[9];
        units[team][index][47] = data[10];
        units[team][index][46] = data[11];
        // Subtraction binds tighter than the shift, so this is (255 - slot 42) / 4. A slot 42
        // value of 170 gives 85 >> 2 = 21.
        units[team][index][41] = 255 - units[team][index][42] >> 2;
        // Slots 45 and 34 start as copies of slots 35 and 33.
        units[team][index][45] = units[team][index][35];
        units[team][index][34] = units[team][index][33];
    }

    private static void drawHud(Graphics graphics)
    {
        int power = 0;
        // Shot power takes priority over pass power. When both are zero the bar has width zero.
        if (frameCount != 0)
        {
            power = frameCount;
        } else if (meterA != 0)
        {
            power = meterA;
        }
        hudBars[9][3] = 5;
        // Power is a percentage of the 66-pixel bar, so a power of 50 draws 33 pixels.
        hudBars[9][2] = power * powerBarWidth / 100;
        for (int bar = 0; bar < hudBars.length; bar++)
        {
            int x = hudBars[bar][0];
            int y = hudBars[bar][1];
            int frame = hudBars[bar][3] * 4;
            // Bars using frames 1 and 2 (the score panels) are hidden while gameMode is 2 to 5.
            // All other bars are always drawn.
            if (gameMode != 2 && gameMode != 3 && gameMode != 4 && gameMode != 5
                    || hudBars[bar][3] != 1 && hudBars[bar][3] != 2)
            {
                // Tile the frame across the bar, then draw the clipped remainder
                for (; x + titleData[frame + 0] <= hudBars[bar][0] + hudBars[bar][2]; x += titleData[frame + 0])
                {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawRegion(titleImage, titleData[frame + 2], titleData[frame + 3], titleData[frame + 0],
                            titleData[frame + 1], 0, x, y, 0);
                }
                if (x < hudBars[bar][0] + hudBars[bar][2])
                {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawRegion(titleImage, titleData[frame + 2], titleData[frame + 3],
                            hudBars[bar][0] + hudBars[bar][2] - x, titleData[frame + 1], 0, x, y, 0);
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
        // Score panels and clock are skipped in the same phases as their backing bars.
        if (gameMode != 2 && gameMode != 3 && gameMode != 4 && gameMode != 5)
        {
            char[] leftText = new char[5];
            int leftTeam;
            if (mirrored)
            {
                leftTeam = 1;
            } else
            {
                leftTeam = 0;
            }
            for (int c = 0; c < 3; c++)
            {
                leftText[c] = labels[leftTeam][c];
            }
            // Each panel shows a three-letter code and a two-column score. The tens column is
            // blank below ten, so a score of 7 reads " 7" and 12 reads "12".
            if (counters[leftTeam][8] < 10)
            {
                leftText[3] = ' ';
            } else
            {
                leftText[3] = new StringBuffer().append("").append(counters[leftTeam][8] / 10).toString().toCharArray()[0];
            }
            leftText[4] = new StringBuffer().append("").append(counters[leftTeam][8] % 10).toString().toCharArray()[0];
            graphics.setClip(0, 0, 176, 208);
            MenuRenderer.drawText(graphics, hudBars[1][0] + 2, hudBars[1][1], 1, leftText, 0, 3, 0, 255, 4);
            MenuRenderer.drawText(graphics, hudBars[1][0] + hudBars[1][2] - 2, hudBars[1][1], 1, leftText, 3, 2, 0, 255, 8);
            char[] rightText = new char[5];
            int rightTeam = 1 - leftTeam;
            for (int c = 0; c < 3; c++)
            {
                rightText[c] = labels[rightTeam][c];
            }
            if (counters[rightTeam][8] < 10)
            {
                rightText[3] = ' ';
            } else
            {
                rightText[3] = new StringBuffer().append("").append(counters[rightTeam][8] / 10).toString().toCharArray()[0];
            }
            rightText[4] = new StringBuffer().append("").append(counters[rightTeam][8] % 10).toString().toCharArray()[0];
            graphics.setClip(0, 0, 176, 208);
            MenuRenderer.drawText(graphics, hudBars[2][0] + 3, hudBars[2][1], 1, rightText, 0, 3, 0, 255, 20);
            MenuRenderer.drawText(graphics, hudBars[2][0] + hudBars[2][2] - 2, hudBars[2][1], 1, rightText, 3, 2, 0, 255, 8);
            int minutes = GameEngine.elapsedMinutes;
            // Half indexes 3 and 4 count on from 90 minutes.
            if (controlScheme == 3 || controlScheme == 4)
            {
                minutes += 90;
            }
            char[] clockText = new StringBuffer().append("")
                    .append(minutes > 9 ? new StringBuffer().append("").append(minutes).toString()
                    : new StringBuffer().append("0").append(minutes).toString()).append(":")
                    .append(elapsedSeconds > 9 ? new StringBuffer().append("").append(elapsedSeconds).toString()
                    : new StringBuffer().append("0").append(elapsedSeconds).toString()).toString().toCharArray();
            int length = 5;
            int offset = 5;
            // From 100 minutes the text is six characters, for example "105:07", and starts two
            // pixels further left to fit the panel.
            if (minutes >= 100)
            {
                offset -= 2;
                length = 6;
            }
            graphics.setClip(0, 0, 176, 208);
            MenuRenderer.drawText(graphics, hudBars[0][0] + offset, hudBars[0][1], 1, clockText, 0, length, 0, 255, 4);
        }
        int row = 0;
        byte number = -1;
        char[] name = null;
        // The name row shows the controlled player of team 0. Otherwise it shows the penalty taker
        // during penalties, or player 0 during set pieces 8192 and 524288.
        if (activeFrame != null && gameMode != 3)
        {
            number = MenuRenderer.shirtNumbers[counters[0][1]][activeFrame[13]];
            name = charTiles[0][angleTable[0][activeFrame[13]] * 3 + 0];
        } else if (keyState != 8192 && keyState != 524288 || gameMode == 3)
        {
            if (gameMode == 3)
            {
                // This also rewrites currentSide from the penalty round's parity while drawing, so
                // even rounds show team 0's taker and odd rounds team 1's.
                currentSide = filledCount & 1;
                number = MenuRenderer.shirtNumbers[counters[currentSide][1]][turnCursor[currentSide]];
                name = charTiles[currentSide][angleTable[currentSide][turnCursor[currentSide]] * 3 + 0];
            }
        } else
        {
            number = MenuRenderer.shirtNumbers[counters[0][1]][0];
            name = charTiles[currentSide][angleTable[currentSide][0] * 3 + 0];
        }
        if (name != null)
        {
            int lineOffset = -1;
            graphics.setClip(0, 0, 176, 208);
            MenuRenderer.drawText(graphics, hudBars[3][0] + 1, hudBars[3][1] + lineOffset, 1, name, 0, name.length, 0, 255, 4);
            int gap = 1;
            // The shirt number is turned into text through text group 16 and drawn on a second
            // line, one tile height below the name.
            int length = MenuRenderer.expandText(MenuRenderer.textBuffer, 0, 16, number);
            MenuRenderer.drawText(graphics, hudBars[3][0] + 1, hudBars[3][1] + titleData[1] - 2 + gap, 1,
                    MenuRenderer.textBuffer, 0, length, 0, 255, 36);
        }
        // Set piece 134217728 and penalty phase 3 add their own overlays on top of the HUD.
        if (keyState == 134217728)
        {
            drawBonusIcon(graphics);
        }
        if (gameMode == 3)
        {
            drawSlotGrid(graphics);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setStrokeStyle(0);
        graphics.setColor(255, 255, 255);
        // Pitch type 3 uses a different radar line colour.
        if (colorScheme == 3)
        {
            graphics.setColor(8956040);
        } else
        {
            graphics.setColor(12311995);
        }
        // Radar outline with halfway line
        graphics.drawLine(radarX, radarY, radarX + radarWidth, radarY);
        graphics.drawLine(radarX, radarY + radarHeight, radarX + radarWidth, radarY + radarHeight);
        graphics.drawLine(radarX, radarY, radarX, radarY + radarHeight);
        graphics.drawLine(radarX + radarWidth, radarY, radarX + radarWidth, radarY + radarHeight);
        graphics.drawLine(radarX + radarWidth / 2, radarY, radarX + radarWidth / 2, radarY + radarHeight);
        graphics.setStrokeStyle(0);
        blinkFrame = (byte) ((blinkFrame + 1) % 4);
        for (int team = 0; team < 2; team++)
        {
            for (int player = 0; player < 11; player++)
            {
                int size = 2;
                // In phase 2 team 1 shows only player 0. Players whose slot 51 is 2 are hidden
                // unless slot 25 is 80.
                if ((gameMode != 2 || team != 1 || player <= 0)
                        && (units[team][player][51] != 2 || units[team][player][25] == 80))
                {
                    int fieldX;
                    int fieldY;
                    // Coordinates are mirrored when exactly one of two things holds: controlScheme is
                    // 2 or 4, or mirrored is set. This keeps each team drawn on the same radar
                    // side.
                    if ((controlScheme != 2 && controlScheme != 4 || mirrored) && (controlScheme == 2 || controlScheme == 4 || !mirrored))
                    {
                        fieldX = units[team][player][0];
                        fieldY = units[team][player][1];
                    } else
                    {
                        // Mirror the pitch (96 x 160 in 16.16 fixed point)
                        fieldX = 6291456 - units[team][player][0];
                        fieldY = 10485760 - units[team][player][1];
                    }
                    // The pitch length maps to radar width and its width to radar height. A player
                    // at the centre spot (48, 80) lands at dot (35, 18), giving screen (137, 177)
                    // before the one-pixel shift.
                    int dotX = fieldY * radarWidth / 160 >> 16;
                    int dotY = fieldX * radarHeight / 96 >> 16;
                    int screenX = dotX + radarX;
                    int screenY = dotY + radarY;
                    screenX--;
                    screenY--;
                    // A dot is drawn only when its top edge is not above the radar, and a black 4
                    // x 4 square goes under it for contrast.
                    if (screenY >= radarY)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(screenX, screenY, size + 2, size + 2);
                    }
                    // Only the team whose slot 0 is 1 gets highlights: yellow for the controlled
                    // player, blinking colours for receiver, pass target and marked player, and
                    // kit colour for the rest.
                    if (counters[team][0] == 1)
                    {
                        // These are reference comparisons, so the controlled, receiver, target and
                        // marked arrays must be the same row arrays stored in players.
                        if (units[team][player] != activeFrame
                                && (keyState != 8192 && keyState != 524288 || player != 0))
                        {
                            if (units[team][player] != cachedPathA && units[team][player] != leftTarget)
                            {
                                if (units[team][player] == cachedPathB)
                                {
                                    graphics.setColor(markColors[blinkFrame]);
                                    int dotSize = 3;
                                } else if (mirrored)
                                {
                                    graphics.setColor(kitColors[teamColorB]);
                                } else
                                {
                                    graphics.setColor(kitColors[teamColorA]);
                                }
                            } else
                            {
                                graphics.setColor(highlightColors[blinkFrame]);
                                int dotSize = 3;
                            }
                        } else
                        {
                            graphics.setColor(252, 232, 0);
                            int dotSize = 3;
                        }
                    } else if (mirrored)
                    {
                        graphics.setColor(kitColors[teamColorA]);
                    } else
                    {
                        graphics.setColor(kitColors[teamColorB]);
                    }
                    // Every dot ends up 2 x 2 inside its black square.
                    if (screenY >= radarY)
                    {
                        int dotSize = 2;
                        graphics.fillRect(screenX + 1, screenY + 1, dotSize, dotSize);
                    }
                }
            }
        }
        graphics.setColor(16777215);
        int ballSize = 4;
        int ballX;
        int ballY;
        // The ball uses the same mirroring and scaling as the player dots.
        if ((controlScheme != 2 && controlScheme != 4 || mirrored) && (controlScheme == 2 || controlScheme == 4 || !mirrored))
        {
            ballX = playerState[0];
            ballY = playerState[1];
        } else
        {
            ballX = 6291456 - playerState[0];
            ballY = 10485760 - playerState[1];
        }
        int dotX = ballY * radarWidth / 160 >> 16;
        int dotY = ballX * radarHeight / 96 >> 16;
        int screenX = dotX + radarX;
        int screenY = dotY + radarY;
        screenX--;
        screenY--;
        // White 4 x 4 square with a black 2 x 2 centre, so the ball shows as a ring. Unlike player
        // dots, it is drawn even above the radar's top edge.
        graphics.fillRect(screenX, screenY, ballSize, ballSize);
        graphics.setColor(0);
        graphics.fillRect(screenX + 1, screenY + 1, ballSize - 2, ballSize - 2);
    }

    private static void drawMessage(Graphics graphics)
    {
        int count = 0;
        // Type 1 opens menu 3 and type 4 opens menu 2 without a text box. Type 2, and type 3 with
        // kind 7, draw the current menu plus a box holding text group 23 entry messageIndex. Any
        // other type redraws a previous message text if one is held.
        if (messageType == 1)
        {
            MenuRenderer.variables[200] = messageIndex;
            MenuRenderer.enterPage(3);
            MenuRenderer.registers[200] = messageIndex + 1;
            MenuRenderer.frameCounter = 1;
            MenuRenderer.paint(graphics);
            messageText = null;
        } else if (messageType != 2 && (messageType != 3 || messageKind != 7))
        {
            if (messageType == 4)
            {
                MenuRenderer.variables[2] = 19;
                MenuRenderer.variables[3] = 0;
                MenuRenderer.enterPage(2);
                MenuRenderer.frameCounter = 1;
                MenuRenderer.paint(graphics);
                messageText = null;
            }
        } else
        {
            MenuRenderer.frameCounter = 1;
            MenuRenderer.paint(graphics);
            // The text is copied out of the shared buffer because other text calls overwrite
            // textBuffer.
            int length = MenuRenderer.expandText(MenuRenderer.textBuffer, 0, 23, messageIndex);
            messageText = null;
            messageText = new char[length];
            System.arraycopy(MenuRenderer.textBuffer, 0, messageText, 0, length);
        }
        if (messageText != null)
        {
            drawLabelText(graphics, messageText, 198, 44, true, 0);
        }
    }

    private static void drawLeftSoftKey(Graphics graphics)
    {
        int height = 12;
        // Draws a 59 x 12 box in the bottom-left corner: a grey border around a black fill, with
        // its label from text group 14. The full-screen clip is restored before the text is drawn.
        graphics.setClip(0, 208 - height, 59, height);
        graphics.setColor(161, 154, 145);
        graphics.fillRect(0, 208 - height, 59, height);
        graphics.setColor(0);
        graphics.fillRect(1, 208 - height + 1, 57, height);
        int length = MenuRenderer.expandText(MenuRenderer.textBuffer, 0, 14, 0);
        graphics.setClip(0, 0, 176, 208);
        MenuRenderer.drawText(graphics, 29, 208 - height, 1, MenuRenderer.textBuffer, 0, length, 0, 255, 17);
    }

    /*
     * Draws the in-match overlays for a fixed 176x208 screen through the MIDP lcdui Graphics API, and
     * prepares the text they show through MenuRenderer. buildLabelBuffers fills MenuRenderer.textBytes
     * with the two team names and reads it back as charBuffer, then calls fillStatsBuffer, which
     * reuses the same byte buffer for statistics text and fills MenuRenderer.variables from 100 on.
     * drawLabelText scrolls a text line. drawEventOverlay picks a branch from keyState: it animates
     * the goal pieces or writes a centred outlined message. drawBonusIcon and drawSlotGrid draw a ball
     * with a moving marker and a row of slot glyphs. All state is held in static fields that these
     * methods share.
     */

    private static void fillStatsBuffer()
    {
        // Index 0 or 1 of the team listed first; the other team is always 1 - side.
        int side = 0;

        if ((mirrored))side = 1;
        // Layout written here: a leading 2, then two entries, each a length byte of 3, a zero byte
        // and three label characters.
        MenuRenderer.textBytes[0][0]=2;

        int pos = 1;
        MenuRenderer.textBytes[0][pos+0]=3;
        MenuRenderer.textBytes[0][pos+1]=0;
        MenuRenderer.textBytes[0][pos+2]=(byte)labels[side][0];
        MenuRenderer.textBytes[0][pos+3]=(byte)labels[side][1];
        MenuRenderer.textBytes[0][pos+4]=(byte)labels[side][2];
        pos+=5;
        MenuRenderer.textBytes[0][pos+0]=3;
        MenuRenderer.textBytes[0][pos+1]=0;
        MenuRenderer.textBytes[0][pos+2]=(byte)labels[1-side][0];
        MenuRenderer.textBytes[0][pos+3]=(byte)labels[1-side][1];
        MenuRenderer.textBytes[0][pos+4]=(byte)labels[1-side][2];

        // The values go into MenuRenderer.variables 100 to 109, first-listed team before the other
        // for each statistic.
        int index=100;
        if( counters[side][9]>0 )
        {
            MenuRenderer.variables[index++] = counters[side][9]*100/(counters[side][9]+counters[1-side][9]);
        }
        else
        {
            MenuRenderer.variables[index++] = 0;
        }
        // Reads slot 100 directly, so the index must start at 100 for this to pair with the share
        // above.
        MenuRenderer.variables[index++] = 100-MenuRenderer.variables[100];
        MenuRenderer.variables[index++] = counters[side][8];
        MenuRenderer.variables[index++] = counters[1-side][8];
        MenuRenderer.variables[index++] = counters[side][10];
        MenuRenderer.variables[index++] = counters[1-side][10];
        MenuRenderer.variables[index++] = counters[side][11];
        MenuRenderer.variables[index++] = counters[1-side][11];
        MenuRenderer.variables[index++] = counters[side][12];
        MenuRenderer.variables[index++] = counters[1-side][12];
    }


    private static void buildLabelBuffers()
    {
        int pos = 0;
        // Same leading 2 as in fillStatsBuffer; each name entry is a length byte, one byte skipped
        // by pos += 2, then the name characters.
        MenuRenderer.textBytes[0][pos++]=2;

        for (   int realSide,len,team=0; team<2; team++)
        {
            realSide=team;
            if (mirrored)realSide=1-team;

            len=0;
            while(names[realSide][len]!=0)len++;
            MenuRenderer.textBytes[0][pos]=(byte)len;
            pos+=2;
            for(int k=0;k<len;k++)MenuRenderer.textBytes[0][pos+k]=(byte)names[realSide][k];
            pos+=len;
        }
        // fillText returns the produced length, so charBuffer is sized exactly to the text.
        int qLen = MenuRenderer.expandText(MenuRenderer.textBuffer,0,12,0);
        charBuffer = new char[qLen];
        System.arraycopy(MenuRenderer.textBuffer,0,charBuffer,0,qLen);


        // fillStatsBuffer overwrites textBytes[0], so the name text must be copied out before this
        // call.
        fillStatsBuffer();

        int hintLen = MenuRenderer.expandText(MenuRenderer.textBuffer,0,9,0);
        hintText = new char[hintLen];
        System.arraycopy(MenuRenderer.textBuffer,0,hintText,0,hintLen);
    }



    // Scrolling text line; the text is drawn twice so that it wraps around seamlessly.
    private static void drawLabelText(final Graphics graphics, final char[] text, final int y, final int gap, final boolean withBar, final int slot) {

        // Nothing is drawn and the scroll position does not move while currentState is 7 or 13.
        if(  ( (  (  (  (currentState) ) ) != 7) ) &&( (  (  (  (currentState) ) ) != 13) )) {
            int len = 0;
            // Length is the first 0 character or the whole array when there is none.
            while(len < text.length && text[len] != 0) {
                len++;
            }

            final int textWidth = MenuRenderer.measureText(1, text, 0, len);
            // The grey strip is one pixel shorter than the font metric; the black fill starts one
            // pixel lower and is two pixels shorter, leaving a one-pixel grey line above and
            // below.
            if(withBar) {
                final int barY = y;
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(12303291);
                graphics.fillRect(0, barY, 176, MenuRenderer.lineHeight(1) - 1);
                graphics.setColor(0);
                graphics.fillRect(0, barY + 1, 176, MenuRenderer.lineHeight(1) - 3);
            }

            int textY = y - 1;
            graphics.setClip(0, 0, 176, 208);
            // The second copy sits one text width plus gap to the right and is drawn only while it
            // starts on screen.
            if((segmentWidths[slot] + textWidth) < 176) {
                MenuRenderer.drawText(graphics, segmentWidths[slot] + textWidth + gap, textY, 1, text, 0, len, 0, 255, 4);
            }

            // The first copy has left the screen, so x jumps to gap - 3 and only the second copy
            // is drawn this frame. With width 100 and gap 20 at x = -101: the second copy draws at
            // 19, x resets to 17, then drops to 14.
            if((segmentWidths[slot] + textWidth) < 0) {
                segmentWidths[slot] = ((short)(gap - 3));
            }
            else {
                MenuRenderer.drawText(graphics, segmentWidths[slot], textY, 1, text, 0, len, 0, 255, 4);
            }

            segmentWidths[slot] = segmentWidths[slot] - 3;
        }
    }

    private static void drawEventOverlay(final Graphics g) {

        final int fontHeight = MenuRenderer.lineHeight(0);
        // -1 means no centred message; each keyState branch may set one.
        int message = -1;
        g.setClip(0, 0, 176, 208);
        // Goal-piece animation: pieces stop being drawn after animTick 50, and their caption after
        // 40.
        if(keyState == 32) {
            if(animTick > 50) {
                if(animTick == 60) {
                    // Random pattern for all pieces: values 0 and 1 give mode 0 (wave), 2 gives
                    // mode 5 (spread), and 3 stays 3 (slide in from the right).
                    int mode = DataUtil.nextRandom() & 3;
                    switch(mode) {
                        case 0:
                        case 1:
                            mode = 0;
                            break;
                        case 2:
                            mode = 5;
                            break;
                        default:
                            break;
                    }
                    for(int k = 0; k < animStates.length; k++) {
                        animStates[k] = (byte)mode;
                    }
                }

                return;
            }

            // each goal piece runs its own small animation state machine
            for(int n = 0; n < animStates.length; n++) {
                // Only piece 0 leaves the rest state by itself; the others wait until the piece
                // before them starts them.
                if(animStates[n] == 0) {
                    goalPos[n * 4] = goalPos[n * 4 + 2];
                    goalPos[n * 4 + 1] = goalPos[n * 4 + 3];
                    if(n == 0) {
                        animStates[n] = 1;
                    }
                }
                else if(animStates[n] == 1) {
                    // Rises 3 pixels a frame. Once it is more than 6 above home it starts the next
                    // piece, wrapping to piece 0. Past 15 above home it falls back, so a wave runs
                    // along the pieces.
                    goalPos[n * 4 + 1] = (short)(goalPos[n * 4 + 1] - 3);
                    if((goalPos[n * 4 + 1] < (goalPos[n * 4 + 3] - 6)) && (animStates[(n + 1) % animStates.length] == 0)) {
                        animStates[(n + 1) % animStates.length] = 1;
                    }

                    if(goalPos[n * 4 + 1] < (goalPos[n * 4 + 3] - 15)) {
                        animStates[n] = 2;
                    }
                }
                else if(animStates[n] == 2) {
                    goalPos[n * 4 + 1] = (short)(goalPos[n * 4 + 1] + 3);
                    if(goalPos[n * 4 + 1] >= goalPos[n * 4 + 3]) {
                        animStates[n] = 1;
                    }
                }
                else if(animStates[n] == 3) {
                    goalPos[n * 4] = (short)(goalPos[n * 4 + 2] + 176);
                    goalPos[n * 4 + 1] = goalPos[n * 4 + 3];
                    if(n == 0) {
                        animStates[n] = 4;
                    }
                }
                else if(animStates[n] == 4) {
                    // Halves the distance to home each frame: 176, 88, 44, 22, 11, 5, 2, 1. Within
                    // one pixel it snaps home and starts the next piece sliding.
                    goalPos[n * 4] = (short)(goalPos[n * 4 + 2] + (goalPos[n * 4] - goalPos[n * 4 + 2]) * 2 / 4);
                    if(goalPos[n * 4] <= (goalPos[n * 4 + 2] + 1)) {
                        goalPos[n * 4] = goalPos[n * 4 + 2];
                        animStates[(n + 1) % animStates.length] = 4;
                    }
                }
                else if(animStates[n] == 5) {
                    goalPos[n * 4] = goalPos[n * 4 + 2];
                    goalPos[n * 4 + 1] = goalPos[n * 4 + 3];
                    animStates[n] = 6;
                }
                else if(animStates[n] == 6) {
                    // Each piece moves by (length/2 - n)*3 a frame. With 5 pieces, piece 0 moves 6
                    // left, piece 2 stays and piece 4 moves 6 right.
                    if(n <= (animStates.length / 2)) {
                        goalPos[n * 4] = (short)(goalPos[n * 4] - (animStates.length / 2 - n) * 3);
                    }
                    else {
                        goalPos[n * 4] = (short)(goalPos[n * 4] - (animStates.length / 2 - n) * 3);
                    }

                    // Piece 0 is handled first in the loop, so switching every state here also
                    // affects the other pieces in this same frame.
                    if((n == 0) && (goalPos[n * 4] <= 0)) {
                        for(int k = 0; k < animStates.length; k++) {
                            animStates[k] = 7;
                        }
                    }
                }
                else if(animStates[n] == 7) {
                    if(n <= (animStates.length / 2)) {
                        goalPos[n * 4] = (short)(goalPos[n * 4] + (animStates.length / 2 - n) * 3);
                    }
                    else {
                        goalPos[n * 4] = (short)(goalPos[n * 4] + (animStates.length / 2 - n) * 3);
                    }

                    // Reverses the spread; once piece 0 is back at home, all pieces restart at
                    // state 5 and the cycle repeats.
                    if((n == 0) && (goalPos[n * 4] >= goalPos[n * 4 + 2])) {
                        for(int k = 0; k < animStates.length; k++) {
                            animStates[k] = 5;
                        }
                    }
                }

                // Clips to the frame's size at the piece position and shifts the sheet so that
                // only that frame's region shows.
                g.setClip(goalPos[n * 4], goalPos[n * 4 + 1], frameData[frameIndex[n] * 6 + 0], frameData[frameIndex[n] * 6 + 1]);
                g.drawImage(goalImage, goalPos[n * 4] - (frameData[frameIndex[n] * 6 + 2] & 255), goalPos[n * 4 + 1] - (frameData[frameIndex[n] * 6 + 3] & 255), 0);
            }

            if(animTick > 40) {
                return;
            }

            // For example 7 gives side 1 and index 3, so the tile is angleTable[1][3] and the text
            // is charTiles[1][tile*3].
            int index = playerState[18] >> 1;
            int side = playerState[18] & 1;
            byte tile;
            if(index != 0) {
                tile = angleTable[playerState[18] & 1][playerState[18] >> 1];
            }
            else {
                side = frameIndex2 & 1;
                tile = angleTable[frameIndex2 & 1][frameIndex2 >> 1];
            }
            char[] text = charTiles[side][tile * 3 + 0];
            int len;
            for(len = 0; len < text.length && text[len] != 0; len++) {}
            g.setClip(0, 0, 176, 208);
            // outlined text: four shadow copies, then the text itself
            MenuRenderer.drawText(g, 89, 104 + (fontHeight << 1) + 1, 0, text, 0, len, 3, 255, 1);
            MenuRenderer.drawText(g, 89, 104 + (fontHeight << 1) - 1, 0, text, 0, len, 3, 255, 1);
            MenuRenderer.drawText(g, 87, 104 + (fontHeight << 1) + 1, 0, text, 0, len, 3, 255, 1);
            MenuRenderer.drawText(g, 87, 104 + (fontHeight << 1) - 1, 0, text, 0, len, 3, 255, 1);
            MenuRenderer.drawText(g, 88, 104 + (fontHeight << 1), 0, text, 0, len, 1, 255, 1);
        }
        else if(keyState == 8388608) {
            message = 15;
        }
        else if(keyState == 16384) {
            // Only the four single-bit values listed produce a message; any combination or other
            // bit leaves none.
            switch(attackMask) {
                case 256:
                    message = 0;
                    break;
                case 1024:
                    message = 1;
                    break;
                case 8192:
                    message = 2;
                    break;
                case 131072:
                    message = 3;
                    break;
                default:
                    break;
            }
            // Game modes 3 and 4 suppress this message even when a bit matched.
            if((gameMode == 3) || (gameMode == 4)) {
                message = -1;
            }
        }
        else if(keyState == 16777216) {
            message = 17;
        }
        else if(keyState == 16) {
            switch(controlScheme) {
                case 1:
                    if(elapsedMinutes < 1) {
                        message = 4;
                    }
                    break;
                case 2:
                    if(elapsedMinutes < 46) {
                        message = 5;
                    }
                    break;
                case 3:
                case 4:
                    // Scheme 3 shows message 6 only under 1 minute; scheme 4 shows it under 16.
                    if(elapsedMinutes < 1 || (elapsedMinutes < 16 && controlScheme == 4)) {
                        message = 6;
                    }
                    break;
                default:
                    break;
            }
        }
        else if(keyState == 2) {
            if(animIndex >= 0) {
                int side = 0;
                // Side 0 is used only when counters[0][0] is exactly 1; angleTable row 0 is read
                // for either side.
                if(counters[0][0] != 1) {
                    side = 1;
                }
                char[] text = charTiles[side][angleTable[0][animIndex] * 3 + 0];
                int len;
                for(len = 0; len < text.length && text[len] != 0; len++) {}
                g.setClip(0, 0, 176, 208);
                MenuRenderer.drawText(g, 89, 104 - fontHeight + 1, 0, text, 0, len, 3, 255, 1);
                MenuRenderer.drawText(g, 89, 104 - fontHeight - 1, 0, text, 0, len, 3, 255, 1);
                MenuRenderer.drawText(g, 87, 104 - fontHeight + 1, 0, text, 0, len, 3, 255, 1);
                MenuRenderer.drawText(g, 87, 104 - fontHeight - 1, 0, text, 0, len, 3, 255, 1);
                MenuRenderer.drawText(g, 88, 104 - fontHeight, 0, text, 0, len, 1, 255, 1);
            }
        }
        else if(keyState == 1 && gameMode == 1) {
            int side = mirrored ? 1 : 0;
            int len = 0;
            while(names[side][len] != 0) {
                len++;
            }

            // Copies the name into an array of its exact length, so drawChars gets no trailing
            // characters.
            char[] firstName = new char[len];
            for(int k = 0; k < len; k++) {
                firstName[k] = names[side][k];
            }

            g.setClip(0, 0, 176, 208);
            MenuRenderer.drawText(g, 89 + nameOffsetX, 104 - fontHeight + 1, 0, firstName, 0, firstName.length, 3, 255, 1);
            MenuRenderer.drawText(g, 89 + nameOffsetX, 104 - fontHeight - 1, 0, firstName, 0, firstName.length, 3, 255, 1);
            MenuRenderer.drawText(g, 87 + nameOffsetX, 104 - fontHeight + 1, 0, firstName, 0, firstName.length, 3, 255, 1);
            MenuRenderer.drawText(g, 87 + nameOffsetX, 104 - fontHeight - 1, 0, firstName, 0, firstName.length, 3, 255, 1);
            MenuRenderer.drawText(g, 88 + nameOffsetX, 104 - fontHeight, 0, firstName, 0, firstName.length, 1, 255, 1);

            int len2 = 0;
            while(names[1 - side][len2] != 0) {
                len2++;
            }

            char[] secondName = new char[len2];
            for(int k = 0; k < len2; k++) {
                secondName[k] = names[1 - side][k];
            }

            g.setClip(0, 0, 176, 208);
            // The second name is drawn one font height below centre, the first one above, and
            // message 7 goes between them.
            MenuRenderer.drawText(g, 89 + secondOffsetX, 104 + fontHeight + 1, 0, secondName, 0, secondName.length, 3, 255, 1);
            MenuRenderer.drawText(g, 89 + secondOffsetX, 104 + fontHeight - 1, 0, secondName, 0, secondName.length, 3, 255, 1);
            MenuRenderer.drawText(g, 87 + secondOffsetX, 104 + fontHeight + 1, 0, secondName, 0, secondName.length, 3, 255, 1);
            MenuRenderer.drawText(g, 87 + secondOffsetX, 104 + fontHeight - 1, 0, secondName, 0, secondName.length, 3, 255, 1);
            MenuRenderer.drawText(g, 88 + secondOffsetX, 104 + fontHeight, 0, secondName, 0, secondName.length, 1, 255, 1);
            message = 7;
            // slide the names in, one after the other
            if(nameOffsetX < -1) {
                nameOffsetX = nameOffsetX * 3 / 4;
            }
            else if(secondOffsetX > 1) {
                secondOffsetX = secondOffsetX * 3 / 4;
            }
        }
        else if(keyState == 1048576) {
            if(gameMode == 3) {
                // Mode 3 has no draw message: equal values also give 11.
                if(counters[0][8] > counters[1][8]) {
                    message = 9;
                }
                else {
                    message = 11;
                }
            }
            else {
                switch(controlScheme) {
                    case 1:
                        message = 8;
                        break;
                    case 2:
                        if(counters[0][8] > counters[1][8]) {
                            message = 9;
                            break;
                        }
                        if(counters[0][8] == counters[1][8]) {
                            // On a tie, resultCode 0 or round type 1 gives 10; resultCode 1 or 3
                            // gives 6; any other value gives 14.
                            if(resultCode != 0 && roundType != 1) {
                                if(resultCode != 1 && resultCode != 3) {
                                    message = 14;
                                    break;
                                }
                                message = 6;
                                break;
                            }
                            message = 10;
                            break;
                        }
                        message = 11;
                        break;
                    case 3:
                        message = 18;
                        break;
                    case 4:
                        if(counters[0][8] > counters[1][8]) {
                            message = 9;
                            break;
                        }
                        if(counters[0][8] < counters[1][8]) {
                            message = 11;
                            break;
                        }
                        if(resultCode == 3) {
                            message = 14;
                            break;
                        }
                        message = 10;
                        break;
                    default:
                        break;
                }
            }
        }
        else if(keyState == 4 && attackMode == 3) {
            int boxWidth = 61;
            int boxHeight = 73;
            int color = 16776960;
            message = 12;
            g.setColor(0);
            // The black outer box spans x 58 to 118 and ends at y 104; the inner box is two pixels
            // smaller and one pixel in on every side, leaving a one-pixel border.
            g.fillRoundRect(88 - (boxWidth >> 1), 104 - boxHeight, boxWidth, boxHeight, 5, 5);
            boxWidth -= 2;
            boxHeight -= 2;
            // activeUnit_[51] == 2 turns the fill from yellow to red and the message from 12 to 13.
            if(activeUnit_[51] == 2) {
                color = 16711680;
                message = 13;
            }
            g.setColor(color);
            g.fillRoundRect(88 - (boxWidth >> 1), 104 - boxHeight - 1, boxWidth, boxHeight, 5, 5);
        }

        if(message >= 0) {
            char[] text = MenuRenderer.textBuffer;
            // Writes into the shared MenuRenderer.textBuffer, replacing whatever it held.
            MenuRenderer.expandText(text, 0, 13, message);
            int len;
            for(len = 0; len < text.length && text[len] != 0; len++) {}
            g.setClip(0, 0, 176, 208);
            MenuRenderer.drawText(g, 89, 105, 0, text, 0, len, 3, 255, 1);
            MenuRenderer.drawText(g, 89, 103, 0, text, 0, len, 3, 255, 1);
            MenuRenderer.drawText(g, 87, 105, 0, text, 0, len, 3, 255, 1);
            MenuRenderer.drawText(g, 87, 103, 0, text, 0, len, 3, 255, 1);
            MenuRenderer.drawText(g, 88, 104, 0, text, 0, len, 1, 255, 1);
        }
    }

    private static void drawBonusIcon(final Graphics g) {
        final int x1 = 88;
        final int y1 = 208 / 2;

        // Marker offset is width*cursor*9/1000 plus a tenth of the width. With width 40 and
        // cursorX 50: 18 + 4 = 22; cursorX 0 gives 4 and 100 gives 40.
        final int i1 =  (freeKickData[0]) * (GameEngine.cursorX) * 9 / 1000;
        final int i2 =  (freeKickData[1]) * (GameEngine.cursorY) * 9 / 1000;
        final int i3 = i1 + freeKickData[0] / 10;
        final int i4 = i2 + freeKickData[1] / 10;
        g.setClip(0, 0, 176, 208);
        g.setClip(x1, y1, freeKickData[0], freeKickData[1]);
        g.drawImage(GameEngine.freeKickImage, x1 - freeKickData[2], y1 - freeKickData[3], 0);
        // Centres the marker's clip on the computed offset inside the ball, which is drawn from
        // the screen centre.
        g.setClip(x1 + i3 - freeKickData[6] / 2, y1 + i4 - freeKickData[7] / 2, freeKickData[6], freeKickData[7]);
        g.drawImage(GameEngine.freeKickImage, x1 + i3 - freeKickData[6] / 2 - freeKickData[8], y1 + i4 - freeKickData[7] / 2 - freeKickData[9], 0);
    }


    private static void drawSlotGrid(final Graphics g) {
        int x = 2;
        // Columns step by the cell width minus one, so adjacent cells share an edge.
        for (   int n=0,ni,state; n<5; n++,x+=cellSizes[0]-1){
            if (filledCount<10) {
                ni=n;
            } else{
                // At 10 or more entries the five columns become a window over slots 0 to 7. With
                // 13 entries the start is (6 - 4) & 7 = 2, so slots 2 to 6 are shown.
                ni= (((filledCount >>1)-4) & 7)+n;
                ni&=7;
            }
            for(int side=0;side<2;side++){
                // A cell is shown only once its entry exists. With 10 or more entries, the last
                // column is shown only for side 0 on an odd count; with 13 entries, entry 12 fills
                // slot 6 on side 0 only.
                if(  (( ( (  (  (  (n) ) )* 2) + side ) < (filledCount))) && (  ((((filledCount)) < 10) )||(  ( (  (  (n) != 4) ) )|| (  ((filledCount & 1) != 0) )&&(side != 1)) )){
                    // Glyph state 2 marks a filled slot, 1 an entry that is not filled, and 0 no
                    // entry yet.
                    state= (slotFilled[side][ni]) ? 2 : 1;
                }else{
                    state=0;
                }
                // Side 1 cells are drawn five cell widths to the right of side 0.
                g.setClip(x+side*cellSizes[0]*5,rowY,cellSizes[0],cellSizes[1]);
                g.drawImage(glyphImage,x+side*cellSizes[0]*5-cellSizes[state*4+2],rowY-cellSizes[state*4+3],0);
            }
        }
    }

    /*
     * Runs the match view of a football game: loadResources fills static image, palette and layout
     * data in numbered groups, unloadResources releases them, and update drives one frame by advancing
     * game state and then the camera. updateCamera turns field positions held in 16.16 fixed point
     * into screen coordinates through projectToScreen and eases the scroll toward the followed record.
     * It then fills entityPos, drawList and buffer, a set of per-row buckets that orders visible
     * entries by screen row. All state is static and shared, so group 7 needs the rows from
     * initCenterPoints, group 2 needs the playerImages array made by group 1, and updateCamera needs
     * group 7's arrays. readMoreGamesSettings stands apart and maps application properties into menu
     * settings.
     */
    
    // Loads one group of match resources; any failure sets errorCode.
    private static void loadResources(final int n, final boolean b) {
        // Two- and four-entry colour tables used as fixed recolour values in group 2.
        final int[] array = { 15657386, 7820353 };
        final int[] array2 = { 15654246, 7820353, 2236962, 13378099 };
        // Recolour table passed to buildImage; it is fresh each call, so in group 2 only entries
        // 5, 6 and 9 are set and the rest stay 0, and each value set carries into later images of
        // the same call.
        final int[] array3 = new int[10];
        try {
            // Groups share static state, so group 1 must run before group 2 and initCenterPoints
            // before group 7; any other n loads nothing.
            switch (n) {
                case 0: {
                    // Palette row from pitch and variant, four variants per pitch: colorScheme 2
                    // with pitchVariant 1 gives row 9.
                    final int n2 = GameEngine.colorScheme * 4 + GameEngine.pitchVariant;
                    byte[] bytes = DataUtil.loadBytes("/pitchpal.bin", 5848);
                    final Image pitchImage = DataUtil.createImageFromBuffer(DataUtil.loadBytes("/pitch.png", 26976), bytes, 26976, n2);
                    // Dropping the palette bytes before collecting frees heap for the tile buffer
                    // built next.
                    bytes = null;
                    System.gc();
                    initTileBuffer(pitchImage, DataUtil.loadShorts("/pitch.chr", 8568), 126, 34);
                    System.gc();
                    System.gc();
                    break;
                }
                case 1: {
                    final int[] array5 = { 22095 };
                    byte[] bytes2 = null;
                    // Sized 4 by 4 by 1: first index team or colour slot, second the sheet 0 to 3;
                    // slots 2 and 3 of sheet 0 stay null.
                    GameEngine.playerImages = new Image[4][4][1];
                    for (int i = 0; i < 1; ++i) {
                        bytes2 = DataUtil.loadBytes("/fifa_pg00_" + i + ".png", array5[i]);
                        for (int j = 0; j < 2; ++j) {
                            // Copies team j's colour row so buildImage recolours the same PNG
                            // bytes once per team.
                            for (int k = 0; k < GameEngine.matrix[0].length; ++k) {
                                array3[k] = GameEngine.matrix[j][k];
                            }
                            GameEngine.playerImages[j][0][i] = buildImage(bytes2, array5[i], array3);
                        }
                        bytes2 = null;
                        System.gc();
                    }
                    System.gc();
                    break;
                }
                case 2: {
                    byte[] bytes3 = DataUtil.loadBytes("/fifa_pg01_0.png", 877);
                    for (int l = 0; l < 2; ++l) {
                        // On pitches 0, 3 and 4 entry 5 takes the team's own matrix colour; on the
                        // others it takes the fixed two-entry table.
                        if (GameEngine.colorScheme == 4 || GameEngine.colorScheme == 3 || GameEngine.colorScheme == 0) {
                            array3[5] = GameEngine.matrix[l][3];
                        }
                        else {
                            array3[5] = array[l];
                        }
                        GameEngine.playerImages[l][1][0] = buildImage(bytes3, 877, array3);
                    }
                    bytes3 = null;
                    bytes3 = DataUtil.loadBytes("/fifa_pg02_0.png", 2690);
                    for (int n3 = 0; n3 < 2; ++n3) {
                        array3[6] = array[n3];
                        GameEngine.playerImages[n3][2][0] = buildImage(bytes3, 2690, array3);
                    }
                    bytes3 = null;
                    bytes3 = DataUtil.loadBytes("/fifa_pg03_0.png", 699);
                    // Sheet 3 is built four times, one per array2 colour, with entries 5 and 6
                    // still holding the team-1 values left by the loops above.
                    for (int n4 = 0; n4 < 4; ++n4) {
                        array3[9] = array2[n4];
                        GameEngine.playerImages[n4][3][0] = buildImage(bytes3, 699, array3);
                    }
                    bytes3 = null;
                    System.gc();
                    break;
                }
                case 3: {
                    // Four mesh tables, one per sprite sheet, loaded whole and kept until
                    // unloadResources.
                    GameEngine.playerMeshData = new byte[4][];
                    GameEngine.playerMeshData[0] = DataUtil.loadBytes("/fifa_pg00_mb.mbn", 16176);
                    GameEngine.playerMeshData[1] = DataUtil.loadBytes("/fifa_pg01_mb.mbn", 9022);
                    GameEngine.playerMeshData[2] = DataUtil.loadBytes("/fifa_pg02_mb.mbn", 15679);
                    GameEngine.playerMeshData[3] = DataUtil.loadBytes("/fifa_pg03_mb.mbn", 4164);
                    System.gc();
                    break;
                }
                case 4: {
                    // Match buffers are allocated only when b is true, and unloadResources frees
                    // them only under the same flag, so passing b the same way keeps them across
                    // reloads.
                    if (b) {
                        GameEngine.fieldTable = new short[1800];
                        GameEngine.commandBuffer = new short[20000];
                        GameEngine.areas = new int[120];
                        GameEngine.flagBytes = new byte[4];
                        GameEngine.facingDir = 0;
                    }
                    GameEngine.dataBytes = DataUtil.loadBytes("/shadows.bin", 390);
                    final byte[] array7 = DataUtil.loadBytes("/shadowspal.bin", 73);
                    final byte[] array6 = DataUtil.loadBytes("/shadows.png", 756);
                    GameEngine.shadowImage = DataUtil.createImageFromBuffer(array6, array7, 756, GameEngine.colorScheme);
                    GameEngine.pointerData = DataUtil.loadBytes("/pointers.bin", 72);
                    GameEngine.pointerImage = Image.createImage(DataUtil.loadBytes("/pointers.png", 405), 0, 405);
                    GameEngine.markerPos = new short[6];
                    final byte[] bytes4 = DataUtil.loadBytes("/ballpal.bin", 52);
                    final byte[] bytes5 = DataUtil.loadBytes("/ball.png", 348);
                    GameEngine.ballImage = null;
                    // Ball palette row 1 on pitch 3, row 0 on every other pitch.
                    if (GameEngine.colorScheme == 3) {
                        GameEngine.ballImage = DataUtil.createImageFromBuffer(bytes5, bytes4, 348, 1);
                    }
                    else {
                        GameEngine.ballImage = DataUtil.createImageFromBuffer(bytes5, bytes4, 348, 0);
                    }
                    System.gc();
                    break;
                }
                case 5: {
                    final byte[] bytes6 = DataUtil.loadBytes("/freekick.png", 721);
                    GameEngine.freeKickData = DataUtil.loadBytes("/freekick.bin", 24);
                    GameEngine.freeKickImage = Image.createImage(bytes6, 0, 721);
                    GameEngine.cornerFlagImage = buildImage(DataUtil.loadBytes("/cornerflag.png", 209), 209, GameEngine.matrix[0][1]);
                    GameEngine.cornerFlagData = DataUtil.loadBytes("/cornerflag.bin", 16);
                    GameEngine.netData = DataUtil.loadBytes("/nets.bin", 56);
                    final byte[] bytes8 = DataUtil.loadBytes("/netspal.bin", 148);
                    final byte[] bytes9 = DataUtil.loadBytes("/nets.png", 1134);
                    GameEngine.netImage = null;
                    // Net palette row equals colorScheme.
                    GameEngine.netImage = DataUtil.createImageFromBuffer(bytes9, bytes8, 1134, GameEngine.colorScheme);
                    System.gc();
                    break;
                }
                case 6: {
                    GameEngine.hintImage = Image.createImage(DataUtil.loadBytes("/replay_icons.png", 203), 0, 203);
                    GameEngine.hintInfo = DataUtil.loadBytes("/replay_icons.bin", 8);
                    final byte[] bytes10 = DataUtil.loadBytes("/replaypal.bin", 144);
                    final byte[] bytes11 = DataUtil.loadBytes("/replay.png", 255);
                    GameEngine.buttonImages = new Image[4];
                    // Only slots 0 and 1 of the four are filled, one per replay palette row; 2 and
                    // 3 stay null.
                    for (int n6 = 0; n6 < 2; ++n6) {
                        GameEngine.buttonImages[n6] = DataUtil.createImageFromBuffer(bytes11, bytes10, 255, n6);
                    }
                    GameEngine.buttonFrames = DataUtil.loadBytes("/replay.bin", 16);
                    System.gc();
                    System.gc();
                    break;
                }
                case 7: {
                    GameEngine.cameraScale = null;
                    GameEngine.cameraScale = new int[3][2];
                    int n8 = GameEngine.centerPoint[0] - GameEngine.originOffset[0];
                    int i2 = GameEngine.centerPoint[1] - GameEngine.originOffset[1];
                    // Screen step per field unit in 16.16: (814 - 48) << 16 / 96 gives 522922 for
                    // x.
                    GameEngine.cameraScale[0][0] = (n8 << 16) / 96;
                    GameEngine.cameraScale[0][1] = (i2 << 16) / 96;
                    n8 = GameEngine.cornerOffset[0] - GameEngine.originOffset[0];
                    i2 = GameEngine.cornerOffset[1] - GameEngine.originOffset[1];
                    GameEngine.cameraScale[1][0] = (n8 << 16) / 160;
                    GameEngine.cameraScale[1][1] = (i2 << 16) / 160;
                    GameEngine.cameraScale[2][0] = 0;
                    GameEngine.cameraScale[2][1] = 304087;
                    GameEngine.entityPos = null;
                    // 27 fixed slots plus one per cameraOffsets point, 31 in all.
                    GameEngine.entityPos = new int[27 + GameEngine.cameraOffsets.length][2];
                    GameEngine.overlayLayout = new int[40][4];
                    GameEngine.playerScreenPositions = new int[4][2];
                    GameEngine.ballScreenPos = new int[2];
                    for (int n9 = 0; n9 < 40; ++n9) {
                        // Entry n steps left 20 and up 10 from (176, 208): entry 3 is (116, 178,
                        // 0, 5).
                        GameEngine.overlayLayout[n9][0] = 176 - n9 * 20;
                        GameEngine.overlayLayout[n9][1] = 208 - n9 * 10;
                        GameEngine.overlayLayout[n9][2] = 0;
                        GameEngine.overlayLayout[n9][3] = 5;
                    }
                    // Three points along field x 48 (3145728 is 48 << 16) at y 80, 17 and 143,
                    // stored as rows 1, 0 and 2.
                    final int[] projectToScreen = projectToScreen(3145728, 5242880, 0);
                    GameEngine.centerPoints[1][0] = projectToScreen[0];
                    GameEngine.centerPoints[1][1] = projectToScreen[1];
                    final int[] projectToScreen2 = projectToScreen(3145728, 1114112, 0);
                    GameEngine.centerPoints[0][0] = projectToScreen2[0];
                    GameEngine.centerPoints[0][1] = projectToScreen2[1];
                    final int[] projectToScreen3 = projectToScreen(3145728, 9371648, 0);
                    GameEngine.centerPoints[2][0] = projectToScreen3[0];
                    GameEngine.centerPoints[2][1] = projectToScreen3[1];
                    // The camera starts at field (48, 80), the same split used for cameraQuadrant,
                    // with the scroll set so that point sits at (88, 104) of a 176 by 208 view.
                    GameEngine.cameraWorldX = 3145728;
                    GameEngine.cameraWorldY = 5242880;
                    final int[] projectToScreen4 = projectToScreen(GameEngine.cameraWorldX, GameEngine.cameraWorldY, 0);
                    GameEngine.scrollX = projectToScreen4[0] - 88;
                    GameEngine.scrollY = projectToScreen4[1] - 104;
                    GameEngine.buffer = null;
                    // 125 buckets: rows 0..247 halved give 0..123, plus one spare.
                    GameEngine.buffer = new byte[6 + 12 + 104 + 3];
                    GameEngine.drawList = null;
                    GameEngine.drawList = new int[GameEngine.entityPos.length][4];
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex) {
            // A throw leaves the rest of the group undone while keeping what was already assigned;
            // only errorCode tells the caller.
            GameEngine.errorCode = 1;
        }
        System.gc();
    }
    
    /**
     * Drops references from groups 1 to 6 and the overlay arrays of group 7, and group 4's match
     * buffers only when b is true; the pitch tiles, cameraScale, entityPos, drawList and buffer
     * are not touched here.
     */
    private static void unloadResources(final boolean b) {
        if (GameEngine.playerImages != null) {
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 4; ++j) {
                    for (int k = 0; k < 1; ++k) {
                        GameEngine.playerImages[i][j][k] = null;
                    }
                }
            }
            GameEngine.playerImages = null;
        }
        if (GameEngine.playerMeshData != null) {
            for (int l = 0; l < 4; ++l) {
                GameEngine.playerMeshData[l] = null;
            }
            GameEngine.playerMeshData = null;
        }
        GameEngine.dataBytes = null;
        GameEngine.pointerData = null;
        GameEngine.pointerImage = null;
        GameEngine.markerPos = null;
        GameEngine.freeKickImage = null;
        GameEngine.freeKickData = null;
        GameEngine.cornerFlagImage = null;
        GameEngine.cornerFlagData = null;
        GameEngine.netData = null;
        GameEngine.netImage = null;
        GameEngine.hintImage = null;
        GameEngine.hintInfo = null;
        if (GameEngine.buttonImages != null) {
            for (int n = 0; n < 4; ++n) {
                GameEngine.buttonImages[n] = null;
            }
            GameEngine.buttonImages = null;
        }
        GameEngine.buttonFrames = null;
        GameEngine.overlayLayout = null;
        GameEngine.playerScreenPositions = null;
        GameEngine.ballScreenPos = null;
        GameEngine.shadowImage = null;
        GameEngine.ballImage = null;
        if (b) {
            GameEngine.fieldTable = null;
            GameEngine.commandBuffer = null;
            GameEngine.areas = null;
            GameEngine.flagBytes = null;
        }
        System.gc();
    }
    
    private static void initCenterPoints() {
        // Must run before group 7 of loadResources, which writes into these three rows.
        GameEngine.centerPoints = new int[3][2];
    }
    
    // Moves the camera after the active player and builds the depth-ordered draw list.
    private static void updateCamera() {
        // Ball movement since the last call, in 16.16 field units.
        final int dx = GameEngine.counter2 - GameEngine.playerState[0];
        final int dy = GameEngine.lastBallY - GameEngine.playerState[1];
        // Adding 16 then keeping the top three bits of the low byte rounds the angle to one of
        // eight 32-step sectors, 0 to 7; sectors 4 to 7 take the first branch.
        final int direction = (DataUtil.atanLookup(dx >> 15, dy >> 15) + 16 & 0xE0) >> 5;
        // One step per 4096 units: dx of 12288 gives stepX 3.
        final int stepX = dx >> 12;
        final int stepY = dy >> 12;
        // advance the ball's spin frame along its direction of travel
        if (direction > 3) {
            if (stepX != 0) {
                // Low four bits are the frame and wrap: frame 14 plus step 3 gives 1; when x does
                // not move, the y step turns the frame and 16 selects the second set.
                GameEngine.playerState[17] = GameEngine.playerState[17] + stepX & 0xF;
            }
            else {
                GameEngine.playerState[17] = (GameEngine.playerState[17] + stepY & 0xF) + 16;
            }
        }
        else if (stepX != 0) {
            // In sectors 0 to 3 the frame turns the other way for the same step.
            GameEngine.playerState[17] = GameEngine.playerState[17] - stepX & 0xF;
        }
        else {
            GameEngine.playerState[17] = (GameEngine.playerState[17] - stepY & 0xF) + 16;
        }
        // Stored so the next call measures only the next frame's movement.
        GameEngine.counter2 = GameEngine.playerState[0];
        GameEngine.lastBallY = GameEngine.playerState[1];
        int n45 = 0;
        if (GameEngine.currentFrame.length == 52 && GameEngine.keyState != 32) {
            if (GameEngine.counters[GameEngine.currentSide][0] == 0) {
                // Side 0 gives target 0, side 1 gives -196608, six steps of 32768.
                n45 = -1 * GameEngine.currentSide * 196608;
            }
            else {
                // Angles near 0 or 128 fall in dead zones with no turn: currentFrame[17] of 100
                // gives 132, target 0; 110 gives 142, target -393216.
                final int angle = GameEngine.currentFrame[17] + 32 & 0xFF;
                if ((angle >= 125 && angle <= 132) || angle >= 250 || angle <= 5) {
                    n45 = 0;
                }
                else if (angle >= 128) {
                    n45 = -393216;
                }
                else {
                    n45 = 393216;
                }
            }
        }
        else {
            // Any other record, or keyState 32, drives the turn to reset to 0 at once.
            GameEngine.cameraTurn = 0;
        }
        // Moves at most 32768 per call, so going from 0 to ±393216 takes 12 calls; once equal,
        // neither branch fires.
        if (GameEngine.cameraTurn < n45) {
            GameEngine.cameraTurn += 32768;
        }
        if (GameEngine.cameraTurn > n45) {
            GameEngine.cameraTurn -= 32768;
        }
        GameEngine.cameraWorldX = GameEngine.currentFrame[0];
        GameEngine.cameraWorldY = GameEngine.currentFrame[1] + GameEngine.cameraTurn;
        // Overshoot on one axis is moved onto the other instead of dropped, so the camera slides
        // along a diagonal near corners: x of 5300000 adds 57120 to y and becomes 5242880.
        if (GameEngine.cameraWorldX > 5242880) {
            GameEngine.cameraWorldY += GameEngine.cameraWorldX - 5242880;
            GameEngine.cameraWorldX = 5242880;
        }
        // A 52-entry record folds at y 9830400; other records fold at 10813440; both then cap y at
        // 10485760.
        if (GameEngine.currentFrame.length == 52) {
            if (GameEngine.cameraWorldY > 9830400) {
                GameEngine.cameraWorldX += GameEngine.cameraWorldY - 9830400;
                GameEngine.cameraWorldY = 9830400;
                if (GameEngine.cameraWorldX > 5636096) {
                    GameEngine.cameraWorldY += GameEngine.cameraWorldX - 5636096;
                    GameEngine.cameraWorldX = 5636096;
                }
            }
            if (GameEngine.cameraWorldY > 10485760) {
                GameEngine.cameraWorldY = 10485760;
            }
        }
        else {
            if (GameEngine.cameraWorldY > 10813440) {
                GameEngine.cameraWorldX += GameEngine.cameraWorldY - 10813440;
                GameEngine.cameraWorldY = 10813440;
                if (GameEngine.cameraWorldX > 5636096) {
                    GameEngine.cameraWorldY += GameEngine.cameraWorldX - 5636096;
                    GameEngine.cameraWorldX = 5636096;
                }
            }
            if (GameEngine.cameraWorldY > 10485760) {
                GameEngine.cameraWorldY = 10485760;
            }
        }
        // The low side mirrors the high side: x below 1048576 moves its shortfall onto y, and y
        // folds at 1179648 or 327680 before the 786432 floor.
        if (GameEngine.cameraWorldX < 1048576) {
            GameEngine.cameraWorldY -= 1048576 - GameEngine.cameraWorldX;
            GameEngine.cameraWorldX = 1048576;
        }
        if (GameEngine.currentFrame.length == 52) {
            if (GameEngine.cameraWorldY < 1179648) {
                GameEngine.cameraWorldX -= 1179648 - GameEngine.cameraWorldY;
                GameEngine.cameraWorldY = 1179648;
                if (GameEngine.cameraWorldX < 0) {
                    GameEngine.cameraWorldY += GameEngine.cameraWorldX;
                    GameEngine.cameraWorldX = 0;
                }
            }
            if (GameEngine.cameraWorldY < 786432) {
                GameEngine.cameraWorldY = 786432;
            }
        }
        else {
            if (GameEngine.cameraWorldY < 327680) {
                GameEngine.cameraWorldX -= 327680 - GameEngine.cameraWorldY;
                GameEngine.cameraWorldY = 327680;
                if (GameEngine.cameraWorldX < 0) {
                    GameEngine.cameraWorldY += GameEngine.cameraWorldX;
                    GameEngine.cameraWorldX = 0;
                }
            }
            if (GameEngine.cameraWorldY < 786432) {
                GameEngine.cameraWorldY = 786432;
            }
        }
        final int[] projectToScreen = projectToScreen(GameEngine.cameraWorldX, GameEngine.cameraWorldY, 0);
        GameEngine.scrollX = projectToScreen[0] - 88;
        GameEngine.scrollY = projectToScreen[1] - 104;
        // x past 48 << 16 adds 2 and y past 80 << 16 adds 1, giving 0 to 3; the flipped case uses
        // 3 minus that.
        GameEngine.cameraQuadrant = 0;
        if (GameEngine.cameraWorldX > 3145728) {
            GameEngine.cameraQuadrant += 2;
        }
        if (GameEngine.cameraWorldY > 5242880) {
            ++GameEngine.cameraQuadrant;
        }
        if (((GameEngine.controlScheme == 2 || GameEngine.controlScheme == 4) && !GameEngine.mirrored) || (GameEngine.controlScheme != 2 && GameEngine.controlScheme != 4 && GameEngine.mirrored)) {
            GameEngine.cameraQuadrant = 3 - GameEngine.cameraQuadrant;
        }
        // Clamping runs after the quadrant, so the quadrant follows the camera point rather than
        // the clamped scroll.
        if (GameEngine.scrollX < 0) {
            GameEngine.scrollX = 0;
        }
        if (GameEngine.scrollX > 1840) {
            GameEngine.scrollX = 1840;
        }
        if (GameEngine.scrollY < 0) {
            GameEngine.scrollY = 0;
        }
        if (GameEngine.scrollY > 336) {
            GameEngine.scrollY = 336;
        }
        final int n46 = GameEngine.scrollX - GameEngine.smoothScrollX;
        final int n47 = GameEngine.scrollY - GameEngine.smoothScrollY;
        if (!GameEngine.cameraReset) {
            // ease toward the target scroll, at most 112 pixels per frame
            int n48 = n46 >> 1;
            int n49 = n47 >> 1;
            // A zero or negative currentFrame[6] slows easing by that many extra halvings;
            // positive values leave the half step; a difference of 300 halves to 150 and is then
            // clamped to 112.
            if (GameEngine.currentFrame[6] <= 0) {
                n48 >>= -GameEngine.currentFrame[6];
                n49 >>= -GameEngine.currentFrame[6];
            }
            if (n48 > 112) {
                n48 = 112;
            }
            if (n49 > 112) {
                n49 = 112;
            }
            if (n48 < -112) {
                n48 = -112;
            }
            if (n49 < -112) {
                n49 = -112;
            }
            // Target and eased scroll are both set, so the rest of the call works from the eased
            // value.
            GameEngine.smoothScrollX = GameEngine.scrollX = GameEngine.smoothScrollX + n48;
            GameEngine.smoothScrollY = GameEngine.scrollY = GameEngine.smoothScrollY + n49;
        }
        else {
            GameEngine.cameraReset = false;
            GameEngine.smoothScrollX = GameEngine.scrollX;
            GameEngine.smoothScrollY = GameEngine.scrollY;
        }
        // Marker slots are reset every call so a marker whose unit is not found this frame sits at
        // -999 rather than at an old position.
        GameEngine.entityPos[24][0] = -999;
        GameEngine.entityPos[24][1] = -999;
        GameEngine.entityPos[25][0] = -999;
        GameEngine.entityPos[25][1] = -999;
        GameEngine.entityPos[26][0] = -999;
        GameEngine.entityPos[26][1] = -999;
        final int[] array6 = new int[GameEngine.entityPos.length];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 11; ++j) {
                // In gameMode 2 only unit 0 of team 1 is listed; a unit with field 51 equal to 2
                // is skipped unless its field 25 is 80.
                if ((GameEngine.gameMode != 2 || i != 1 || j <= 0) && (GameEngine.units[i][j][51] != 2 || GameEngine.units[i][j][25] == 80)) {
                    GameEngine.entityPos[i * 11 + j] = projectToScreen(GameEngine.units[i][j][0], GameEngine.units[i][j][1], GameEngine.units[i][j][2]);
                    array6[i * 11 + j] = GameEngine.entityPos[i * 11 + j][1] + (((GameEngine.units[i][j][2] >> 8) >> 4) * (GameEngine.cameraScale[2][1] >> 4) >> 16);
                    if (GameEngine.counters[i][0] == 1) {
                        // Slot 24 marks the active unit, or unit 0 while keyState is 8192 or
                        // 524288; slot 25 marks cachedPathA or leftTarget; slot 26 marks
                        // cachedPathB.
                        if (GameEngine.units[i][j] == GameEngine.activeFrame || ((GameEngine.keyState == 8192 || GameEngine.keyState == 524288) && j == 0)) {
                            GameEngine.entityPos[24] = projectToScreen(GameEngine.units[i][j][0], GameEngine.units[i][j][1], GameEngine.units[i][j][2]);
                            array6[24] = GameEngine.entityPos[24][1];
                        }
                        else if (GameEngine.units[i][j] == GameEngine.cachedPathA || GameEngine.units[i][j] == GameEngine.leftTarget) {
                            GameEngine.entityPos[25] = projectToScreen(GameEngine.units[i][j][0], GameEngine.units[i][j][1], GameEngine.units[i][j][2]);
                            array6[25] = GameEngine.entityPos[25][1];
                        }
                        else if (GameEngine.units[i][j] == GameEngine.cachedPathB) {
                            GameEngine.entityPos[26] = projectToScreen(GameEngine.units[i][j][0], GameEngine.units[i][j][1], GameEngine.units[i][j][2]);
                            array6[26] = GameEngine.entityPos[26][1];
                        }
                    }
                }
            }
        }
        // The ball is projected twice: slot 22 at height 0 and slot 23 at its height.
        GameEngine.entityPos[22] = projectToScreen(GameEngine.playerState[0], GameEngine.playerState[1], 0);
        array6[22] = GameEngine.entityPos[22][1];
        GameEngine.entityPos[23] = projectToScreen(GameEngine.playerState[0], GameEngine.playerState[1], GameEngine.playerState[2]);
        array6[23] = GameEngine.entityPos[23][1] + (((GameEngine.playerState[2] >> 8) >> 4) * (GameEngine.cameraScale[2][1] >> 4) >> 16);
        if (GameEngine.keyState == 16384 && (GameEngine.playerState[10] & 0x100) == 0) {
            array6[23] -= 10;
        }
        for (int k = 0; k < GameEngine.cameraOffsets.length; ++k) {
            if ((GameEngine.controlScheme != 2 && GameEngine.controlScheme != 4 || GameEngine.mirrored) && (GameEngine.controlScheme == 2 || GameEngine.controlScheme == 4 || !GameEngine.mirrored)) {
                GameEngine.entityPos[27 + k] = projectToScreen(GameEngine.cameraOffsets[k][0], GameEngine.cameraOffsets[k][1], 0);
            }
            else {
                // The flipped case reflects each point across the 96 by 160 field.
                GameEngine.entityPos[27 + k] = projectToScreen(6291456 - GameEngine.cameraOffsets[k][0], 10485760 - GameEngine.cameraOffsets[k][1], 0);
            }
            array6[27 + k] = GameEngine.entityPos[27 + k][1];
            if (k == 2 && (GameEngine.playerState[10] & 0x100) != 0) {
                array6[27 + k] -= 10;
            }
        }
        // Turns pixel positions into view positions by removing the eased scroll.
        for (int l = 0; l < GameEngine.entityPos.length; ++l) {
            GameEngine.entityPos[l][0] -= GameEngine.scrollX;
            GameEngine.entityPos[l][1] -= GameEngine.scrollY;
        }
        GameEngine.drawCount = 0;
        for (int n52 = 0; n52 < GameEngine.entityPos.length; ++n52) {
            // An entry is listed when inside -10..186 by -10..228, a 10-pixel margin around the
            // 176 by 208 view; slots 24 and up pass either way, since the second test holds for
            // every such index.
            if ((GameEngine.entityPos[n52][0] > -10 && GameEngine.entityPos[n52][0] < 186 && GameEngine.entityPos[n52][1] > -10 && GameEngine.entityPos[n52][1] < 228) || (n52 >= 24 && n52 <= GameEngine.entityPos.length)) {
                // Kind 100 is a unit with team n52 / 11 and index n52 % 11, slot 15 giving team 1,
                // unit 4; 101 to 105 are slots 22 to 26 and 106 on the cameraOffsets points.
                if (n52 < 22) {
                    GameEngine.drawList[GameEngine.drawCount][0] = 100;
                    GameEngine.drawList[GameEngine.drawCount][1] = n52 / 11;
                    GameEngine.drawList[GameEngine.drawCount][2] = (n52 - n52 / 11 * 11) % 11;
                }
                else if (n52 == 22) {
                    GameEngine.drawList[GameEngine.drawCount][0] = 101;
                }
                else if (n52 == 23) {
                    GameEngine.drawList[GameEngine.drawCount][0] = 102;
                }
                else if (n52 == 24) {
                    GameEngine.drawList[GameEngine.drawCount][0] = 103;
                }
                else if (n52 == 25) {
                    GameEngine.drawList[GameEngine.drawCount][0] = 104;
                }
                else if (n52 == 26) {
                    GameEngine.drawList[GameEngine.drawCount][0] = 105;
                }
                else {
                    GameEngine.drawList[GameEngine.drawCount][0] = 106 + (n52 - 27);
                }
                GameEngine.drawList[GameEngine.drawCount][3] = n52;
                ++GameEngine.drawCount;
            }
        }
        // Every bucket is cleared to -1 before this frame's entries are placed.
        for (int n58 = 0; n58 < GameEngine.buffer.length; ++n58) {
            GameEngine.buffer[n58] = -1;
        }
        // place each visible entry into a free bucket keyed by its screen row
        for (byte b = 0; b < GameEngine.drawCount; ++b) {
            int n59 = GameEngine.entityPos[GameEngine.drawList[b][3]][1];
            // Markers get fixed rows 247, 246 and 245 so they land in the last buckets regardless
            // of position.
            if (GameEngine.drawList[b][0] == 103) {
                n59 = 247;
            }
            else if (GameEngine.drawList[b][0] == 104) {
                n59 = 246;
            }
            else if (GameEngine.drawList[b][0] == 105) {
                n59 = 245;
            }
            // Rows outside 0..247 get no bucket and are left out of the order.
            if (n59 >= 0 && n59 < 248) {
                int n61 = n59 >> 1;
                if (n61 < 0) {
                    n61 = 0;
                }
                // On collision, rows at or below screen row 104 probe upward and rows above it
                // probe downward: marker 103 takes bucket 123, marker 104 from 123 moves to 122,
                // and marker 105 from 122 moves to 121.
                while (GameEngine.buffer[n61] >= 0) {
                    if (n59 >= 104) {
                        --n61;
                        continue;
                    }
                    ++n61;
                }
                GameEngine.buffer[n61] = b;
            }
        }
    }
    
    /**
     * Game state comes first and then the camera, each in its own try, so a throw in updateState
     * still lets the camera move; exceptions are discarded.
     */
    private static void update() {
        // Bit 0x40 latches needRedraw and clears all input bits in one step.
        if ((GameEngine.inputFlags & 0x40) != 0x0 || GameEngine.needRedraw) {
            GameEngine.needRedraw = true;
            GameEngine.inputFlags = 0;
        }
        try {
            updateState();
            for (int n = 0; n < 10; ++n) {}
        }
        catch (Exception ex) {}
        try {
            updateCamera();
        }
        catch (Exception ex2) {}
    }
    
    // Reads the "more games" mode and WAP address from the application properties.
    public static void readMoreGamesSettings() {
        String substring = null;
        final int wapAllowed = 1;
        // Accepted values in any case are static, wap and wapstatic; absent or anything else means
        // off.
        String appProperty = GameMIDlet.getAppProperty("MoreGames_Impl");
        if (appProperty == null) {
            appProperty = "off";
        }
        else {
            appProperty = appProperty.toLowerCase();
            if (!appProperty.equals("static") && !appProperty.equals("wap") && !appProperty.equals("wapstatic")) {
                appProperty = "off";
            }
            else {
                substring = GameMIDlet.getAppProperty("MoreGames_WAP_URI");
                // wap without a non-blank URI falls back to off.
                if (appProperty.equals("wap") && (wapAllowed == 0 || substring == null || substring.trim().equals(""))) {
                    appProperty = "off";
                }
                // wapstatic becomes wap with a non-blank URI, otherwise static: "WAPStatic" with a
                // blank URI ends as static.
                if (appProperty.equals("wapstatic")) {
                    if (wapAllowed == 0 || substring == null || substring.trim().equals("")) {
                        appProperty = "static";
                    }
                    else {
                        appProperty = "wap";
                    }
                }
            }
        }
        // Off stores -1, static 0, wap 1 along with the URI as read, untrimmed.
        if (appProperty.equals("off")) {
            MenuRenderer.resumeSlot = -1;
        }
        else if (appProperty.equals("static")) {
            MenuRenderer.resumeSlot = 0;
        }
        else {
            MenuRenderer.resumeSlot = 1;
            MenuRenderer.browseUrl = substring;
        }
    }

    /**
     * Cleared by the menu when it starts or leaves a match; a match being continued is the menu's
     * networkMode, which the loaders read to keep the match state and replay buffers.
     */
    public static boolean inProgress;

    /**
     * Net and goal-frame tiles drawn by drawTileGroup: 23 rows of {x, y, frame}. Their positions
     * are in no file of the tree, so every row starts at 0.
     */
    private static int[][] tileMarkers = new int[23][3];

    // States 3, 5 and 10 show the same black screen and progress bar as the loading state.
    private static void paintMenu(Graphics g) {
        paintLoading(g);
    }

    // No state change leads to state 1, so nothing is run for it.
    private static void updateIntro() {
    }

    // The following are called from the match update and drawing but held by no piece; they do
    // nothing until their bodies are known.
    private static void prepareDrawData() {
    }

    /**
     * A unit's own step after it has moved. A time in field 27 counts down and then gives the
     * state in field 26; a state whose mask carries 4 or 8 walks to field 14/15 (home 18/19 for 8)
     * and takes field 26 on arrival; the others steer by what they do. The ball holder runs along
     * playerState[19] and plays a charged pass or shot; a set-piece taker plays it from state 12.
     * True means a contact with the ball this tick does not hand it over.
     */
    private static boolean stepWorm(int[] unit, int side) {
        int state = unit[25];
        boolean human = counters[side][0] == 1 && unit == activeFrame;
        if (unit[27] > 0) {
            if (state == 27 || state == 62) {
                steerToward(4, unit);
            }
            if (--unit[27] <= 0) {
                if (state >= 39 && state <= 59 && unit[26] < 0) {
                    applyActionTransition(unit, side);
                } else if (unit[26] >= 0) {
                    applyAction(unit, side, unit[14], unit[15], unit[26]);
                }
            }
            return state == 37 || state == 38 || state == 30 || state == 14 || state == 77 || state == 86 || state == 81;
        }
        int mask = stateTable[(state << 2) + 1];
        if ((mask & 12) != 0 && state != 12) {
            if (steerToward((mask & 4) != 0 ? 2 : 1, unit)) {
                clearVelocity(unit);
                unit[16] = unit[29];
                if (unit[26] != state) {
                    applyAction(unit, side, unit[14], unit[15], unit[26]);
                }
            }
            return false;
        }
        switch (state) {
            case 9:
                unit[48]++;
                // A slide (state 48) that reached the holder is a foul one time in four, booked
                // one time in three of those; play goes on until attackDelay runs out.
                if ((unit[10] & 0x2000000) != 0 && attackDelay == 0 && (DataUtil.nextRandom() & 3) == 0) {
                    int[] fouler = findNearestUnit(unit, side ^ 1, 0);
                    if (fouler != null && fouler[25] == 48) {
                        lastHitSide = side;
                        activeUnit_ = fouler;
                        pendingVictim = unit;
                        fieldWidthScaled = unit[0];
                        fieldHeightScaled = unit[1];
                        attackMode = (DataUtil.nextRandom() & 0xff) % 3 == 0 ? 3 : 2;
                        restartType = attackMode;
                        attackDelay = 3;
                        FifaSound.playEffect(1, false);
                        applyAction(unit, side, 0, 0, 14);
                        return true;
                    }
                }
                if (altAnimation || altKeyDown || jumping || hasPath) {
                    playBall(unit, side, 30);
                    return true;
                }
                // A holder that ran away from the ball goes after it again.
                if (unit[30] > 8) {
                    applyAction(unit, side, 0, 0, human ? 13 : 34);
                    break;
                }
                unit[16] = playerState[19] & 0xff;
                unit[17] = unit[16];
                steerToward(0x140, unit);
                break;
            case 12:
                if (unit == activeUnit && keyState != 64 && (altAnimation || altKeyDown || jumping || hasPath)) {
                    playBall(unit, side, (keyState & 0x380) != 0 ? 22 : 68);
                    // State 128 gives live play back once the ball is inside the lines.
                    enterState(128, 0);
                    return true;
                }
                clearVelocity(unit);
                break;
            case 13:
                if (human) {
                    if ((inputFlags & 15) != 0) {
                        steerToward(0x140, unit);
                    } else {
                        clearVelocity(unit);
                    }
                    break;
                }
            case 34:
                steerToward(4, unit);
                break;
            case 62:
                steerToward(4, unit);
                int holder = playerState[18];
                if ((holder & 1) != side && units[holder & 1][holder >> 1][25] == 9 && unit[30] <= unit[49] && --unit[50] <= 0) {
                    applyAction(unit, side, 0, 0, 48);
                }
                break;
            case 36:
                clearVelocity(unit);
                unit[16] = unit[29];
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The holder plays the ball: a shot when jumping is set (planMove aims it and readies the
     * keeper, setupCameraFollow flies it), otherwise a pass to the unit its field 28 names, along
     * the ground for a near pass and lifted for a far one or a cross. The holder then takes the
     * state given and finishTurn's follow-through.
     */
    private static void playBall(int[] unit, int side, int state) {
        int[] target = units[unit[28] & 1][unit[28] >> 1];
        // A goal kick is played to handleInput's or chooseAttack's leftTarget (near) or
        // rightTarget (far).
        if ((keyState & 0x82000) != 0) {
            target = altAnimation && leftTarget != null || rightTarget == null ? leftTarget : rightTarget;
        }
        if (jumping) {
            if (keyState == 64) {
                setupCameraFollow(playerState, planMove(unit, side));
            } else {
                setupCameraFollow(playerState, planAttack(unit, side));
            }
        } else if ((keyState & 0x2010c00) != 0 || target == null) {
            beginTurn(playerState, ballFlight, 4);
        } else {
            int[] aim = target;
            // A throw-in lands at least 6 units inside the touchline, where state 128 sees it in.
            if ((keyState & 0x380) != 0) {
                aim = new int[] {target[0] < 393216 ? 393216 : target[0] > 5898240 ? 5898240 : target[0], target[1]};
            }
            if (altKeyDown || hasPath) {
                beginTurn(playerState, aim, (keyState & 0x380) != 0 ? 2 : 4);
                applyAction(target, side, targetX[3] << 10, targetY2[3] << 10, 84);
            } else {
                beginTurn(playerState, aim, 1);
                applyAction(target, side, 0, 0, 36);
            }
        }
        jumping = false;
        playerState[10] &= ~0x200;
        applyAction(unit, side, 0, 0, state);
        if (keyState == 64) {
            finishTurn(unit);
        }
    }

    private static void terrainEffectFrame2() {
    }

    // Load step 20: extraTime counts match seconds; a continued match takes back its saved score,
    // clock and restart.
    private static void startMatch() {
        extraTimeScale = speedScale;
        if (resumePending) {
            applySavedMatch();
        }
    }

    // Before a restart every unit stands without a timer and nobody is controlled or on the ball.
    private static void resetPlayers() {
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                clearVelocity(units[side][slot]);
                units[side][slot][27] = 0;
            }
        }
        activeFrame = null;
        activeUnit = null;
        grabbedSegment = null;
        cachedPathA = null;
        cachedPathB = null;
    }

    private static void resetCaseState() {
        caseReady = false;
    }

    /**
     * While a free kick, corner or penalty waits, the other side's units closer than 10 units to
     * the ball step one unit a tick straight away from it.
     */
    private static void pushPlayersAwayGradually() {
        if ((keyState & 0x1021400) == 0) {
            return;
        }
        for (int slot = 1; slot < 11; slot++) {
            int[] unit = units[currentSide ^ 1][slot];
            int dx = unit[0] - playerState[0] >> 8;
            int dy = unit[1] - playerState[1] >> 8;
            if (dx * dx + dy * dy < 6553600) {
                int angle = DataUtil.atanLookup(dx, dy);
                unit[0] += sinTable[angle & 0xff];
                unit[1] += sinTable[angle + 64 & 0xff];
            }
        }
    }

    // A fresh match starts before the first period with no bookings (initSide clears the goals and
    // statistics when the teams are set; the results read them after the menu reloads).
    private static void initMatchData(boolean fresh) {
        if (!fresh) {
            return;
        }
        controlScheme = 0;
        elapsedMinutes = 0;
        elapsedSeconds = 0;
        attackDelay = 0;
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                units[side][slot][51] = 0;
            }
        }
    }

    // No charge, queued key or turn carries over into the loaded match.
    private static void finishMatchSetup() {
        meterA = 0;
        meterB = 0;
        inputFlags = 0;
        queueHead = 0;
        queueTail = 0;
        jumping = false;
        altAnimation = false;
        altKeyDown = false;
        hasPath = false;
    }


    // At the kick-off both sides stand on their layout places.
    private static void calculateCapuchinTrajectory() {
        layoutUnits();
        applyOrders(0, 5);
        applyOrders(1, 5);
    }

    /**
     * Runs after the clock each frame. Outside live play (walk-on, kick-off, restarts) the units
     * still move and step; in live play the formation follows the ball, the human side's unit is
     * picked, the holder's pass candidates are ranked and the computer side plays.
     */
    private static void forward() {
        if (keyState == 2097152 || keyState == 4194304 || keyState == 1048576) {
            return;
        }
        if (keyState != 64) {
            updateUnits();
            if (activeUnit != null && activeUnit[25] == 12) {
                if (counters[currentSide][0] == 0) {
                    findNearUnits(activeUnit);
                    chooseAttack();
                } else {
                    findNearUnits(activeUnit);
                }
            }
            return;
        }
        // The time played in this period beyond periodOffset, which enterState(64) puts back on the
        // clock after a stoppage.
        extraTime = (elapsedMinutes - periodOffset) * 60 + elapsedSeconds;
        if ((playerState[10] & 0x100) != 0) {
            return;
        }
        layoutUnits();
        pickTarget();
        int[] holder = units[playerState[18] & 1][playerState[18] >> 1];
        // A slow loose ball on the ground draws the computer sides' nearest units.
        if (holder[25] != 9 && playerState[2] == 0 && (playerState[10] & 0x60) == 0
                && playerState[3] < 8192 && playerState[3] > -8192 && playerState[4] < 8192 && playerState[4] > -8192) {
            for (int side = 0; side < 2; side++) {
                int[] nearest = findNearestUnit(playerState, side, 1);
                if (counters[side][0] == 0 && nearest != null && nearest[25] != 34 && nearest[27] <= 0) {
                    applyAction(nearest, side, 0, 0, 34);
                }
            }
        }
        if (holder[25] == 9) {
            findNearUnits(holder);
            findOppNearUnits(holder);
            if (counters[playerState[18] & 1][0] == 0 && !altAnimation && !altKeyDown && !jumping && !hasPath) {
                updateAiTargets(holder);
            }
        }
        planAiMoves();
    }

    // Practice (gameMode 2) starts with mode 1: side 0 kicks off from the centre against the
    // keeper, as updateState's restarts for gameMode 2 do (enterState 8).
    private static void applyMode(int mode, int arg) {
        if (mode == 1) {
            currentSide = 0;
            playerState[0] = 3145728;
            playerState[1] = 5242880;
            applyOrders(0, 1);
            applyOrders(1, 1);
            enterState(8, 0);
        }
    }

    /**
     * The tutorial's overlay: while its script waits for a key (the condition under which run()
     * hands the keys to the menu), the lesson page that runScript opened is drawn over the pitch.
     */
    private static void drawTimerBar(Graphics graphics) {
        if ((scriptState == 2) || ((scriptState == 3) && (opcode == 7))) {
            MenuRenderer.frameCounter = 1;
            MenuRenderer.paint(graphics);
        }
    }

    // Menu members with no counterpart in the pieces.
    public static int errorMenu;
    public static int startVariant;
    public static boolean linkedMode;
    public static int effectsEnabled;

    // Entering the resume page of menu 1 drops nothing here; the resume slot itself is kept by the
    // menu.
    public static void clearState() {
    }

    public static void resetSelection() {
        selectedIndex = -1;
    }

    
    static {
        // Fixed geometry for group 7 and the cameraOffsets points; the camera and eased scroll
        // start at 0 until group 7 places them.
        GameEngine.frameTime = 66;
        GameEngine.scrollX = 0;
        GameEngine.scrollY = 0;
        GameEngine.anchorPoints = new int[][] { { 131, 339 }, { 814, 510 }, { 1963, 223 }, { 1279, 52 } };
        cameraOffsets = new int[][] { { 2785280, -153600 }, { 3506176, -153600 }, { 2785280, 10485760 }, { 3506176, 10485760 } };
        GameEngine.smoothScrollX = 0;
        GameEngine.smoothScrollY = 0;
        GameEngine.cameraWorldX = 0;
        GameEngine.cameraWorldY = 0;
        GameEngine.cameraTurn = 0;
    }
}

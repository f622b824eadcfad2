import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class earthworm
extends Canvas
implements Runnable
{
   public static int lastOrientation = -1;
   public static int lastMode = -1;
   public static FIFA2007 fifaGame;
   public static whiteNapedCrane resourceLoader;
   public static longNeckedTortoise menuSystem;
   public static whiteThroatedCapuchin soundPlayer;
   private static boolean busy;
   public static Thread thread;
   private static byte[] keyMap;
   public static int keyState;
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
   private static int minutes;
   private static int seconds;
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
   private static int[] savedPosition;
   private static int[] targetX;
   private static int[] targetY2;
   private static int[] pointZ;
   private static int[] screenX;
   private static int[] screenY;
   private static int[] screenZ;
   public static int[][] playerStats;
   private static int[] cursorPosition;
   private static int charge;
   private static int altCharge;
   private static int activeSide;
   private static int[] currentFrame;
   private static int[] inputQueue;
   private static int[][] cellGrid = {};
   private static int[] dirTableNormal;
   private static int[] dirTableAlt;
   private static int queueHead;
   private static int queueTail;
   private static int frameCounter;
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
   private static byte[][][] frameBytes;
   private static boolean fireRequestedA;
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
   private static boolean moveRightFlag;
   private static boolean moveLeftFlag;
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
   private static int[] activeWorms;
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
   public static int gameFlags;
   public static int pendingAction;
   public static int gameTicks;
   public static int state;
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
   private static String[] loadingTexts = {"Loading", "Chargement", "Ladt", "Caricamento", "Cargando"};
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
   private static byte[] charTiles;
   private static Image spriteSheet;
   private static byte[] spriteRects;
   private static int fieldWidth = 70;
   private static int fieldHeight = 37;
   private static int innerWidth = 176 - earthworm.fieldWidth - 4;
   private static int fieldY = 208 - earthworm.fieldHeight - 2 - 10;
   private static int[][] hudRects = {};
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
   private static final int[] rangeX = {48, 319};
   private static final int[] rangeY = {1197, 32};
   private static final int[] rangeZ = {814, 510};
   private static int[][] cellIndex;
   private static int[][] pathNodes = {};
   private static int[][] pathEdges = {};
   private static int[][] pathCosts = {};
   private static int[][] pathCounts = {};
   private static int[][] pathWeights = {};
   private static int[][] pathLengths = {};
   private static int[] pathHeads = {};
   private static int[] pathTails = {};
   private static int[][] handTable = {};
   private static int[][] arcSpecs = {};
   private static int[][] centerPoints;
   private static int[] dotRect = {};
   public static int colorScheme;
   public static int mapIndex;
   private static int[][] colors = {};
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
   private static Image keeperImage;
   private static byte[] dataBuffer;
   private static int[][] formations;
   private static int[][] formationsB;
   private static int bufferIndex;
   private static byte[] sourceBuffer;
   private static int counter;
   private static Image backBuffer2;
   private static byte[] pointerData;
   private static short[] shortBuffer;
   private static int frameRate = 25;
   private static Image background;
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
   private static Image hudImage;
   private static byte[] hintBytes;
   public static byte loadFlag;
   private static Image[] buttonImages;
   private static byte[] buttonInfo;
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
   
  private static void loadFormations()
  {
    int offset = 120;
    byte[] formationData = whiteNapedCrane.loadBytes("/allformationsexport.bin", offset);
    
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
    
    stateTable = whiteNapedCrane.loadBytes("/statetable", 356);
    animFrames = new int[48][8];
    byte[] animData = whiteNapedCrane.loadBytes("/anims.bin", 1536);
    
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
    

    byte[] goaliesData = whiteNapedCrane.loadBytes("/goalies.bin", 588);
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
    
    byte[] shotData = whiteNapedCrane.loadBytes("/shots.bin", 168);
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
    byte[] seqData = whiteNapedCrane.loadBytes("/seq.bin", 72);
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
 
    playerStats = new int[2][16];
    units = new int[2][11][52];
    extraUnits = new int[2][2][13];
    sinTable = null;
    charge = 0;
    altCharge = 0;
    sinTable = whiteNapedCrane.createTable();
    whiteNapedCrane.initTables();
    whiteNapedCrane.initExtras();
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
    dirTableNormal = new int[0];
    dirTableAlt = new int[0];
    savedPosition = (int[])null;
    savedPosition = new int[13];
    margins = new int[2];
    cursorPosition = (int[])null;
    cursorPosition = new int[21];
    inputQueue = (int[])null;
    inputQueue = new int[64];
    frameBytes = (byte[][][])null;
    frameBytes = new byte[13][21][10];
    activeWorms = new int[2];
    slotFilled = new boolean[2][8];
    turnIndex = 0;
    charge = 0;
    altCharge = 0;
    activeSide = 0;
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
    currentFrame = cursorPosition;
    segmentCounts = null;
    segmentCounts = new int[0];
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
    if (playerStats[0][0] == 1) {
      activeWorm = units[0][1];
    } else {
      activeWorm = units[1][1];
    }
    grabbedSegment = null;
    
    activeSide = 0;
    queueHead = 0;
    zoneIndex = 0;
    frameCounter = 0;
    
    fireRequestedA = false;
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
    gameFlags = 0;
    copyArea(0, 0);
    copyArea(1, 0);
    
    initZones();
    dirty = false;
    computeRanges();
    
    layoutUnits();
    cursorPosition[0] = 0;
    cursorPosition[1] = 0;
    cursorPosition[11] = 75;
    cursorPosition[12] = 75;
    for (int row = 0; row < 13; row++)
    {
      
      for (int col = 0; col < 21; col++)
      {
        
        frameBytes[row][col][0] = 0;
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
    if (playerStats[0][0] == 1) {
      activeWorm = units[0][1];
    } else {
      activeWorm = units[1][1];
    }
    cursorPosition[0] = 3145728;
    cursorPosition[1] = 5242880;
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
    if ((maxHealth >= 0) && (maxHealth <= 6291456) && (stamina >= 0) && (stamina <= 10485760) || (gameFlags & 0xF80) != 0)
    {
      unit[14] = maxHealth;
      unit[15] = stamina;
    }
  }
}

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
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    public static FIFA2007 mainGame;
    /**
     * Input bits; update treats bit 0x40 as a redraw request and then clears every bit at once.
     */
    public static int inputFlags;
    /**
     * Indexed [team][unit][field]: two teams of eleven, with fields 0 to 2 the position projected
     * in updateCamera and fields 25 and 51 deciding whether a unit is shown.
     */
    private static int[][][] units;
    /**
     * Per-side values; entry 0 equal to 1 has that side's markers built, and entry 0 equal to 0
     * for currentSide sets the camera turn target from the side number.
     */
    public static int[][] counters;
    /**
     * Ball record as updateCamera reads it: 0 to 2 position, 10 flag bits with 0x100 tested, 17
     * the spin frame it advances.
     */
    private static int[] playerState;
    private static int currentSide;
    /**
     * Record the camera follows: 0 and 1 its position, 6 an extra smoothing shift, 17 an angle; a
     * length of 52 selects the tighter clamp limits.
     */
    private static int[] currentFrame;
    public static int gameMode;
    public static int controlScheme;
    /**
     * This and the next three records are compared by reference in updateCamera to choose which
     * marker slot, 24, 25 or 26, a unit fills.
     */
    private static int[] activeFrame;
    private static int[] cachedPathA;
    private static int[] cachedPathB;
    private static int[] leftTarget;
    public static boolean needRedraw;
    public static int keyState;
    /**
     * Combined with controlScheme 2 or 4 by exclusive or: when exactly one holds, the quadrant is
     * flipped and the cameraOffsets points are mirrored.
     */
    public static boolean mirrored;
    /**
     * Per-team colour rows; row j is copied into the recolour table for team j in group 1, and row
     * 0 entry 1 tints the corner flag.
     */
    private static int[][] matrix;
    /**
     * Set to 1 by loadResources when a group throws; nothing here resets it.
     */
    public static int errorCode;
    private static byte[] frameIndex;
    private static int frameTime;
    private static Image freeKickImage;
    private static byte[] freeKickData;
    private static Image cornerFlagImage;
    private static byte[] cornerFlagData;
    /**
     * Top-left of the view in pitch pixels, clamped in updateCamera to 0..1840 horizontally and
     * 0..336 vertically.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Pixel points used by group 7 to derive cameraScale: centerPoint minus originOffset is
     * divided over 96 field units and cornerOffset minus originOffset over 160.
     */
    private static final int[] originOffset;
    private static final int[] cornerOffset;
    private static final int[] centerPoint;
    /**
     * Rows 0 and 1 are 16.16 screen steps per field unit for the two field axes; row 2 scales
     * height in the row sums.
     */
    private static int[][] cameraScale;
    private static int[][] anchorPoints;
    /**
     * Allocated by initCenterPoints and filled by group 7; group 7 throws and sets errorCode if
     * initCenterPoints has not run first.
     */
    private static int[][] centerPoints;
    public static int pitchIndex;
    public static int pitchVariant;
    private static int[][] overlayLayout;
    private static int[][] playerScreenPositions;
    private static int[] ballScreenPos;
    private static Image netImage;
    private static byte[] netData;
    /**
     * Four fixed field points projected into entityPos 27 to 30, reflected across the 96 by 160
     * field when the view is flipped.
     */
    private static final int[][] cameraOffsets;
    private static Image[][][] playerImages;
    private static byte[][] playerMeshData;
    private static Image shadowImage;
    private static byte[] dataBytes;
    /**
     * Screen positions, one slot per drawable: 0 to 21 units as team*11+index, 22 ball at ground
     * level, 23 ball at its height, 24 to 26 markers, 27 onward the cameraOffsets points.
     */
    private static int[][] entityPos;
    /**
     * Visible entries: [0] kind code, [1] team and [2] index for units, [3] the entityPos slot.
     */
    private static int[][] drawList;
    private static int drawCount;
    /**
     * Row buckets, one per two screen rows; each holds a drawList index or -1 when empty.
     */
    private static byte[] buffer;
    /**
     * 0 to 3 from which half of the field the camera is in on each axis.
     */
    private static int cameraQuadrant;
    private static Image pointerImage;
    private static byte[] pointerData;
    private static short[] markerPos;
    private static Image ballImage;
    /**
     * Ball x here and y in lastBallY from the previous updateCamera call, so the next call can
     * measure the ball's movement.
     */
    private static int counter2;
    private static int lastBallY;
    private static short[] overlayIndex;
    private static short[] fieldTable;
    private static int doCounter;
    private static int frameCounter;
    private static Image hintImage;
    private static byte[] hintInfo;
    private static Image[] buttonImages;
    private static byte[] buttonInfo;
    private static short[] commandBuffer;
    private static byte facingDir;
    private static byte[] flagBytes;
    private static int[] areas;
    /**
     * Scroll actually shown after easing; it trails scrollX and scrollY until it catches up.
     */
    private static int smoothScrollX;
    private static int smoothScrollY;
    private static int cameraWorldX;
    private static int cameraWorldY;
    /**
     * Offset added to the followed y, moved 32768 per call toward a target so the view swings
     * gradually.
     */
    private static int cameraTurn;
    /**
     * When true, the next updateCamera snaps the eased scroll to the target instead of easing,
     * then clears itself.
     */
    private static boolean cameraReset;
    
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
                    // Palette row from pitch and variant, four variants per pitch: pitchIndex 2
                    // with pitchVariant 1 gives row 9.
                    final int n2 = GameCanvas.pitchIndex * 4 + GameCanvas.pitchVariant;
                    byte[] bytes = GameUtil.loadBytes("/pitchpal.bin", 5848);
                    final Image pitchImage = GameUtil.createImageFromBuffer(GameUtil.loadBytes("/pitch.png", 26976), bytes, 26976, n2);
                    // Dropping the palette bytes before collecting frees heap for the tile buffer
                    // built next.
                    bytes = null;
                    System.gc();
                    initTileBuffer(pitchImage, GameUtil.loadShorts("/pitch.chr", 8568), 126, 34);
                    System.gc();
                    System.gc();
                    break;
                }
                case 1: {
                    final int[] array5 = { 22095 };
                    byte[] bytes2 = null;
                    // Sized 4 by 4 by 1: first index team or colour slot, second the sheet 0 to 3;
                    // slots 2 and 3 of sheet 0 stay null.
                    GameCanvas.playerImages = new Image[4][4][1];
                    for (int i = 0; i < 1; ++i) {
                        bytes2 = GameUtil.loadBytes("/fifa_pg00_" + i + ".png", array5[i]);
                        for (int j = 0; j < 2; ++j) {
                            // Copies team j's colour row so buildImage recolours the same PNG
                            // bytes once per team.
                            for (int k = 0; k < GameCanvas.matrix[0].length; ++k) {
                                array3[k] = GameCanvas.matrix[j][k];
                            }
                            GameCanvas.playerImages[j][0][i] = buildImage(bytes2, array5[i], array3);
                        }
                        bytes2 = null;
                        System.gc();
                    }
                    System.gc();
                    break;
                }
                case 2: {
                    byte[] bytes3 = GameUtil.loadBytes("/fifa_pg01_0.png", 877);
                    for (int l = 0; l < 2; ++l) {
                        // On pitches 0, 3 and 4 entry 5 takes the team's own matrix colour; on the
                        // others it takes the fixed two-entry table.
                        if (GameCanvas.pitchIndex == 4 || GameCanvas.pitchIndex == 3 || GameCanvas.pitchIndex == 0) {
                            array3[5] = GameCanvas.matrix[l][3];
                        }
                        else {
                            array3[5] = array[l];
                        }
                        GameCanvas.playerImages[l][1][0] = buildImage(bytes3, 877, array3);
                    }
                    bytes3 = null;
                    bytes3 = GameUtil.loadBytes("/fifa_pg02_0.png", 2690);
                    for (int n3 = 0; n3 < 2; ++n3) {
                        array3[6] = array[n3];
                        GameCanvas.playerImages[n3][2][0] = buildImage(bytes3, 2690, array3);
                    }
                    bytes3 = null;
                    bytes3 = GameUtil.loadBytes("/fifa_pg03_0.png", 699);
                    // Sheet 3 is built four times, one per array2 colour, with entries 5 and 6
                    // still holding the team-1 values left by the loops above.
                    for (int n4 = 0; n4 < 4; ++n4) {
                        array3[9] = array2[n4];
                        GameCanvas.playerImages[n4][3][0] = buildImage(bytes3, 699, array3);
                    }
                    bytes3 = null;
                    System.gc();
                    break;
                }
                case 3: {
                    // Four mesh tables, one per sprite sheet, loaded whole and kept until
                    // unloadResources.
                    GameCanvas.playerMeshData = new byte[4][];
                    GameCanvas.playerMeshData[0] = GameUtil.loadBytes("/fifa_pg00_mb.mbn", 16176);
                    GameCanvas.playerMeshData[1] = GameUtil.loadBytes("/fifa_pg01_mb.mbn", 9022);
                    GameCanvas.playerMeshData[2] = GameUtil.loadBytes("/fifa_pg02_mb.mbn", 15679);
                    GameCanvas.playerMeshData[3] = GameUtil.loadBytes("/fifa_pg03_mb.mbn", 4164);
                    System.gc();
                    break;
                }
                case 4: {
                    // Match buffers are allocated only when b is true, and unloadResources frees
                    // them only under the same flag, so passing b the same way keeps them across
                    // reloads.
                    if (b) {
                        GameCanvas.fieldTable = new short[1800];
                        GameCanvas.commandBuffer = new short[20000];
                        GameCanvas.areas = new int[120];
                        GameCanvas.flagBytes = new byte[4];
                        GameCanvas.facingDir = 0;
                    }
                    GameCanvas.dataBytes = GameUtil.loadBytes("/shadows.bin", 390);
                    final byte[] array7 = GameUtil.loadBytes("/shadowspal.bin", 73);
                    final byte[] array6 = GameUtil.loadBytes("/shadows.png", 756);
                    GameCanvas.shadowImage = GameUtil.createImageFromBuffer(array6, array7, 756, GameCanvas.pitchIndex);
                    GameCanvas.pointerData = GameUtil.loadBytes("/pointers.bin", 72);
                    GameCanvas.pointerImage = Image.createImage(GameUtil.loadBytes("/pointers.png", 405), 0, 405);
                    GameCanvas.markerPos = new short[6];
                    final byte[] bytes4 = GameUtil.loadBytes("/ballpal.bin", 52);
                    final byte[] bytes5 = GameUtil.loadBytes("/ball.png", 348);
                    GameCanvas.ballImage = null;
                    // Ball palette row 1 on pitch 3, row 0 on every other pitch.
                    if (GameCanvas.pitchIndex == 3) {
                        GameCanvas.ballImage = GameUtil.createImageFromBuffer(bytes5, bytes4, 348, 1);
                    }
                    else {
                        GameCanvas.ballImage = GameUtil.createImageFromBuffer(bytes5, bytes4, 348, 0);
                    }
                    System.gc();
                    break;
                }
                case 5: {
                    final byte[] bytes6 = GameUtil.loadBytes("/freekick.png", 721);
                    GameCanvas.freeKickData = GameUtil.loadBytes("/freekick.bin", 24);
                    GameCanvas.freeKickImage = Image.createImage(bytes6, 0, 721);
                    GameCanvas.cornerFlagImage = buildTintedImage(GameUtil.loadBytes("/cornerflag.png", 209), 209, GameCanvas.matrix[0][1]);
                    GameCanvas.cornerFlagData = GameUtil.loadBytes("/cornerflag.bin", 16);
                    GameCanvas.netData = GameUtil.loadBytes("/nets.bin", 56);
                    final byte[] bytes8 = GameUtil.loadBytes("/netspal.bin", 148);
                    final byte[] bytes9 = GameUtil.loadBytes("/nets.png", 1134);
                    GameCanvas.netImage = null;
                    // Net palette row equals pitchIndex.
                    GameCanvas.netImage = GameUtil.createImageFromBuffer(bytes9, bytes8, 1134, GameCanvas.pitchIndex);
                    System.gc();
                    break;
                }
                case 6: {
                    GameCanvas.hintImage = Image.createImage(GameUtil.loadBytes("/replay_icons.png", 203), 0, 203);
                    GameCanvas.hintInfo = GameUtil.loadBytes("/replay_icons.bin", 8);
                    final byte[] bytes10 = GameUtil.loadBytes("/replaypal.bin", 144);
                    final byte[] bytes11 = GameUtil.loadBytes("/replay.png", 255);
                    GameCanvas.buttonImages = new Image[4];
                    // Only slots 0 and 1 of the four are filled, one per replay palette row; 2 and
                    // 3 stay null.
                    for (int n6 = 0; n6 < 2; ++n6) {
                        GameCanvas.buttonImages[n6] = GameUtil.createImageFromBuffer(bytes11, bytes10, 255, n6);
                    }
                    GameCanvas.buttonInfo = GameUtil.loadBytes("/replay.bin", 16);
                    System.gc();
                    System.gc();
                    break;
                }
                case 7: {
                    GameCanvas.cameraScale = null;
                    GameCanvas.cameraScale = new int[3][2];
                    int n8 = GameCanvas.centerPoint[0] - GameCanvas.originOffset[0];
                    int i2 = GameCanvas.centerPoint[1] - GameCanvas.originOffset[1];
                    // Screen step per field unit in 16.16: (814 - 48) << 16 / 96 gives 522922 for
                    // x.
                    GameCanvas.cameraScale[0][0] = (n8 << 16) / 96;
                    GameCanvas.cameraScale[0][1] = (i2 << 16) / 96;
                    n8 = GameCanvas.cornerOffset[0] - GameCanvas.originOffset[0];
                    i2 = GameCanvas.cornerOffset[1] - GameCanvas.originOffset[1];
                    GameCanvas.cameraScale[1][0] = (n8 << 16) / 160;
                    GameCanvas.cameraScale[1][1] = (i2 << 16) / 160;
                    GameCanvas.cameraScale[2][0] = 0;
                    GameCanvas.cameraScale[2][1] = 304087;
                    GameCanvas.entityPos = null;
                    // 27 fixed slots plus one per cameraOffsets point, 31 in all.
                    GameCanvas.entityPos = new int[27 + GameCanvas.cameraOffsets.length][2];
                    GameCanvas.overlayLayout = new int[40][4];
                    GameCanvas.playerScreenPositions = new int[4][2];
                    GameCanvas.ballScreenPos = new int[2];
                    for (int n9 = 0; n9 < 40; ++n9) {
                        // Entry n steps left 20 and up 10 from (176, 208): entry 3 is (116, 178,
                        // 0, 5).
                        GameCanvas.overlayLayout[n9][0] = 176 - n9 * 20;
                        GameCanvas.overlayLayout[n9][1] = 208 - n9 * 10;
                        GameCanvas.overlayLayout[n9][2] = 0;
                        GameCanvas.overlayLayout[n9][3] = 5;
                    }
                    // Three points along field x 48 (3145728 is 48 << 16) at y 80, 17 and 143,
                    // stored as rows 1, 0 and 2.
                    final int[] projectToScreen = projectToScreen(3145728, 5242880, 0);
                    GameCanvas.centerPoints[1][0] = projectToScreen[0];
                    GameCanvas.centerPoints[1][1] = projectToScreen[1];
                    final int[] projectToScreen2 = projectToScreen(3145728, 1114112, 0);
                    GameCanvas.centerPoints[0][0] = projectToScreen2[0];
                    GameCanvas.centerPoints[0][1] = projectToScreen2[1];
                    final int[] projectToScreen3 = projectToScreen(3145728, 9371648, 0);
                    GameCanvas.centerPoints[2][0] = projectToScreen3[0];
                    GameCanvas.centerPoints[2][1] = projectToScreen3[1];
                    // The camera starts at field (48, 80), the same split used for cameraQuadrant,
                    // with the scroll set so that point sits at (88, 104) of a 176 by 208 view.
                    GameCanvas.cameraWorldX = 3145728;
                    GameCanvas.cameraWorldY = 5242880;
                    final int[] projectToScreen4 = projectToScreen(GameCanvas.cameraWorldX, GameCanvas.cameraWorldY, 0);
                    GameCanvas.scrollX = projectToScreen4[0] - 88;
                    GameCanvas.scrollY = projectToScreen4[1] - 104;
                    GameCanvas.buffer = null;
                    // 125 buckets: rows 0..247 halved give 0..123, plus one spare.
                    GameCanvas.buffer = new byte[6 + 12 + 104 + 3];
                    GameCanvas.drawList = null;
                    GameCanvas.drawList = new int[GameCanvas.entityPos.length][4];
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex) {
            // A throw leaves the rest of the group undone while keeping what was already assigned;
            // only errorCode tells the caller.
            GameCanvas.errorCode = 1;
        }
        System.gc();
    }
    
    /**
     * Drops references from groups 1 to 6 and the overlay arrays of group 7, and group 4's match
     * buffers only when b is true; the pitch tiles, cameraScale, entityPos, drawList and buffer
     * are not touched here.
     */
    private static void unloadResources(final boolean b) {
        if (GameCanvas.playerImages != null) {
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 4; ++j) {
                    for (int k = 0; k < 1; ++k) {
                        GameCanvas.playerImages[i][j][k] = null;
                    }
                }
            }
            GameCanvas.playerImages = null;
        }
        if (GameCanvas.playerMeshData != null) {
            for (int l = 0; l < 4; ++l) {
                GameCanvas.playerMeshData[l] = null;
            }
            GameCanvas.playerMeshData = null;
        }
        GameCanvas.dataBytes = null;
        GameCanvas.pointerData = null;
        GameCanvas.pointerImage = null;
        GameCanvas.markerPos = null;
        GameCanvas.freeKickImage = null;
        GameCanvas.freeKickData = null;
        GameCanvas.cornerFlagImage = null;
        GameCanvas.cornerFlagData = null;
        GameCanvas.netData = null;
        GameCanvas.netImage = null;
        GameCanvas.hintImage = null;
        GameCanvas.hintInfo = null;
        if (GameCanvas.buttonImages != null) {
            for (int n = 0; n < 4; ++n) {
                GameCanvas.buttonImages[n] = null;
            }
            GameCanvas.buttonImages = null;
        }
        GameCanvas.buttonInfo = null;
        GameCanvas.overlayLayout = null;
        GameCanvas.playerScreenPositions = null;
        GameCanvas.ballScreenPos = null;
        GameCanvas.shadowImage = null;
        GameCanvas.ballImage = null;
        if (b) {
            GameCanvas.fieldTable = null;
            GameCanvas.commandBuffer = null;
            GameCanvas.areas = null;
            GameCanvas.flagBytes = null;
        }
        System.gc();
    }
    
    private static void initCenterPoints() {
        // Must run before group 7 of loadResources, which writes into these three rows.
        GameCanvas.centerPoints = new int[3][2];
    }
    
    // Moves the camera after the active player and builds the depth-ordered draw list.
    private static void updateCamera() {
        // Ball movement since the last call, in 16.16 field units.
        final int dx = GameCanvas.counter2 - GameCanvas.playerState[0];
        final int dy = GameCanvas.lastBallY - GameCanvas.playerState[1];
        // Adding 16 then keeping the top three bits of the low byte rounds the angle to one of
        // eight 32-step sectors, 0 to 7; sectors 4 to 7 take the first branch.
        final int direction = (GameUtil.atanLookup(dx >> 15, dy >> 15) + 16 & 0xE0) >> 5;
        // One step per 4096 units: dx of 12288 gives stepX 3.
        final int stepX = dx >> 12;
        final int stepY = dy >> 12;
        // advance the ball's spin frame along its direction of travel
        if (direction > 3) {
            if (stepX != 0) {
                // Low four bits are the frame and wrap: frame 14 plus step 3 gives 1; when x does
                // not move, the y step turns the frame and 16 selects the second set.
                GameCanvas.playerState[17] = GameCanvas.playerState[17] + stepX & 0xF;
            }
            else {
                GameCanvas.playerState[17] = (GameCanvas.playerState[17] + stepY & 0xF) + 16;
            }
        }
        else if (stepX != 0) {
            // In sectors 0 to 3 the frame turns the other way for the same step.
            GameCanvas.playerState[17] = GameCanvas.playerState[17] - stepX & 0xF;
        }
        else {
            GameCanvas.playerState[17] = (GameCanvas.playerState[17] - stepY & 0xF) + 16;
        }
        // Stored so the next call measures only the next frame's movement.
        GameCanvas.counter2 = GameCanvas.playerState[0];
        GameCanvas.lastBallY = GameCanvas.playerState[1];
        int n45 = 0;
        if (GameCanvas.currentFrame.length == 52 && GameCanvas.keyState != 32) {
            if (GameCanvas.counters[GameCanvas.currentSide][0] == 0) {
                // Side 0 gives target 0, side 1 gives -196608, six steps of 32768.
                n45 = -1 * GameCanvas.currentSide * 196608;
            }
            else {
                // Angles near 0 or 128 fall in dead zones with no turn: currentFrame[17] of 100
                // gives 132, target 0; 110 gives 142, target -393216.
                final int angle = GameCanvas.currentFrame[17] + 32 & 0xFF;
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
            GameCanvas.cameraTurn = 0;
        }
        // Moves at most 32768 per call, so going from 0 to ±393216 takes 12 calls; once equal,
        // neither branch fires.
        if (GameCanvas.cameraTurn < n45) {
            GameCanvas.cameraTurn += 32768;
        }
        if (GameCanvas.cameraTurn > n45) {
            GameCanvas.cameraTurn -= 32768;
        }
        GameCanvas.cameraWorldX = GameCanvas.currentFrame[0];
        GameCanvas.cameraWorldY = GameCanvas.currentFrame[1] + GameCanvas.cameraTurn;
        // Overshoot on one axis is moved onto the other instead of dropped, so the camera slides
        // along a diagonal near corners: x of 5300000 adds 57120 to y and becomes 5242880.
        if (GameCanvas.cameraWorldX > 5242880) {
            GameCanvas.cameraWorldY += GameCanvas.cameraWorldX - 5242880;
            GameCanvas.cameraWorldX = 5242880;
        }
        // A 52-entry record folds at y 9830400; other records fold at 10813440; both then cap y at
        // 10485760.
        if (GameCanvas.currentFrame.length == 52) {
            if (GameCanvas.cameraWorldY > 9830400) {
                GameCanvas.cameraWorldX += GameCanvas.cameraWorldY - 9830400;
                GameCanvas.cameraWorldY = 9830400;
                if (GameCanvas.cameraWorldX > 5636096) {
                    GameCanvas.cameraWorldY += GameCanvas.cameraWorldX - 5636096;
                    GameCanvas.cameraWorldX = 5636096;
                }
            }
            if (GameCanvas.cameraWorldY > 10485760) {
                GameCanvas.cameraWorldY = 10485760;
            }
        }
        else {
            if (GameCanvas.cameraWorldY > 10813440) {
                GameCanvas.cameraWorldX += GameCanvas.cameraWorldY - 10813440;
                GameCanvas.cameraWorldY = 10813440;
                if (GameCanvas.cameraWorldX > 5636096) {
                    GameCanvas.cameraWorldY += GameCanvas.cameraWorldX - 5636096;
                    GameCanvas.cameraWorldX = 5636096;
                }
            }
            if (GameCanvas.cameraWorldY > 10485760) {
                GameCanvas.cameraWorldY = 10485760;
            }
        }
        // The low side mirrors the high side: x below 1048576 moves its shortfall onto y, and y
        // folds at 1179648 or 327680 before the 786432 floor.
        if (GameCanvas.cameraWorldX < 1048576) {
            GameCanvas.cameraWorldY -= 1048576 - GameCanvas.cameraWorldX;
            GameCanvas.cameraWorldX = 1048576;
        }
        if (GameCanvas.currentFrame.length == 52) {
            if (GameCanvas.cameraWorldY < 1179648) {
                GameCanvas.cameraWorldX -= 1179648 - GameCanvas.cameraWorldY;
                GameCanvas.cameraWorldY = 1179648;
                if (GameCanvas.cameraWorldX < 0) {
                    GameCanvas.cameraWorldY += GameCanvas.cameraWorldX;
                    GameCanvas.cameraWorldX = 0;
                }
            }
            if (GameCanvas.cameraWorldY < 786432) {
                GameCanvas.cameraWorldY = 786432;
            }
        }
        else {
            if (GameCanvas.cameraWorldY < 327680) {
                GameCanvas.cameraWorldX -= 327680 - GameCanvas.cameraWorldY;
                GameCanvas.cameraWorldY = 327680;
                if (GameCanvas.cameraWorldX < 0) {
                    GameCanvas.cameraWorldY += GameCanvas.cameraWorldX;
                    GameCanvas.cameraWorldX = 0;
                }
            }
            if (GameCanvas.cameraWorldY < 786432) {
                GameCanvas.cameraWorldY = 786432;
            }
        }
        final int[] projectToScreen = projectToScreen(GameCanvas.cameraWorldX, GameCanvas.cameraWorldY, 0);
        GameCanvas.scrollX = projectToScreen[0] - 88;
        GameCanvas.scrollY = projectToScreen[1] - 104;
        // x past 48 << 16 adds 2 and y past 80 << 16 adds 1, giving 0 to 3; the flipped case uses
        // 3 minus that.
        GameCanvas.cameraQuadrant = 0;
        if (GameCanvas.cameraWorldX > 3145728) {
            GameCanvas.cameraQuadrant += 2;
        }
        if (GameCanvas.cameraWorldY > 5242880) {
            ++GameCanvas.cameraQuadrant;
        }
        if (((GameCanvas.controlScheme == 2 || GameCanvas.controlScheme == 4) && !GameCanvas.mirrored) || (GameCanvas.controlScheme != 2 && GameCanvas.controlScheme != 4 && GameCanvas.mirrored)) {
            GameCanvas.cameraQuadrant = 3 - GameCanvas.cameraQuadrant;
        }
        // Clamping runs after the quadrant, so the quadrant follows the camera point rather than
        // the clamped scroll.
        if (GameCanvas.scrollX < 0) {
            GameCanvas.scrollX = 0;
        }
        if (GameCanvas.scrollX > 1840) {
            GameCanvas.scrollX = 1840;
        }
        if (GameCanvas.scrollY < 0) {
            GameCanvas.scrollY = 0;
        }
        if (GameCanvas.scrollY > 336) {
            GameCanvas.scrollY = 336;
        }
        final int n46 = GameCanvas.scrollX - GameCanvas.smoothScrollX;
        final int n47 = GameCanvas.scrollY - GameCanvas.smoothScrollY;
        if (!GameCanvas.cameraReset) {
            // ease toward the target scroll, at most 112 pixels per frame
            int n48 = n46 >> 1;
            int n49 = n47 >> 1;
            // A zero or negative currentFrame[6] slows easing by that many extra halvings;
            // positive values leave the half step; a difference of 300 halves to 150 and is then
            // clamped to 112.
            if (GameCanvas.currentFrame[6] <= 0) {
                n48 >>= -GameCanvas.currentFrame[6];
                n49 >>= -GameCanvas.currentFrame[6];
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
            GameCanvas.smoothScrollX = GameCanvas.scrollX = GameCanvas.smoothScrollX + n48;
            GameCanvas.smoothScrollY = GameCanvas.scrollY = GameCanvas.smoothScrollY + n49;
        }
        else {
            GameCanvas.cameraReset = false;
            GameCanvas.smoothScrollX = GameCanvas.scrollX;
            GameCanvas.smoothScrollY = GameCanvas.scrollY;
        }
        // Marker slots are reset every call so a marker whose unit is not found this frame sits at
        // -999 rather than at an old position.
        GameCanvas.entityPos[24][0] = -999;
        GameCanvas.entityPos[24][1] = -999;
        GameCanvas.entityPos[25][0] = -999;
        GameCanvas.entityPos[25][1] = -999;
        GameCanvas.entityPos[26][0] = -999;
        GameCanvas.entityPos[26][1] = -999;
        final int[] array6 = new int[GameCanvas.entityPos.length];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 11; ++j) {
                // In gameMode 2 only unit 0 of team 1 is listed; a unit with field 51 equal to 2
                // is skipped unless its field 25 is 80.
                if ((GameCanvas.gameMode != 2 || i != 1 || j <= 0) && (GameCanvas.units[i][j][51] != 2 || GameCanvas.units[i][j][25] == 80)) {
                    GameCanvas.entityPos[i * 11 + j] = projectToScreen(GameCanvas.units[i][j][0], GameCanvas.units[i][j][1], GameCanvas.units[i][j][2]);
                    array6[i * 11 + j] = GameCanvas.entityPos[i * 11 + j][1] + (((GameCanvas.units[i][j][2] >> 8) >> 4) * (GameCanvas.cameraScale[2][1] >> 4) >> 16);
                    if (GameCanvas.counters[i][0] == 1) {
                        // Slot 24 marks the active unit, or unit 0 while keyState is 8192 or
                        // 524288; slot 25 marks cachedPathA or leftTarget; slot 26 marks
                        // cachedPathB.
                        if (GameCanvas.units[i][j] == GameCanvas.activeFrame || ((GameCanvas.keyState == 8192 || GameCanvas.keyState == 524288) && j == 0)) {
                            GameCanvas.entityPos[24] = projectToScreen(GameCanvas.units[i][j][0], GameCanvas.units[i][j][1], GameCanvas.units[i][j][2]);
                            array6[24] = GameCanvas.entityPos[24][1];
                        }
                        else if (GameCanvas.units[i][j] == GameCanvas.cachedPathA || GameCanvas.units[i][j] == GameCanvas.leftTarget) {
                            GameCanvas.entityPos[25] = projectToScreen(GameCanvas.units[i][j][0], GameCanvas.units[i][j][1], GameCanvas.units[i][j][2]);
                            array6[25] = GameCanvas.entityPos[25][1];
                        }
                        else if (GameCanvas.units[i][j] == GameCanvas.cachedPathB) {
                            GameCanvas.entityPos[26] = projectToScreen(GameCanvas.units[i][j][0], GameCanvas.units[i][j][1], GameCanvas.units[i][j][2]);
                            array6[26] = GameCanvas.entityPos[26][1];
                        }
                    }
                }
            }
        }
        // The ball is projected twice: slot 22 at height 0 and slot 23 at its height.
        GameCanvas.entityPos[22] = projectToScreen(GameCanvas.playerState[0], GameCanvas.playerState[1], 0);
        array6[22] = GameCanvas.entityPos[22][1];
        GameCanvas.entityPos[23] = projectToScreen(GameCanvas.playerState[0], GameCanvas.playerState[1], GameCanvas.playerState[2]);
        array6[23] = GameCanvas.entityPos[23][1] + (((GameCanvas.playerState[2] >> 8) >> 4) * (GameCanvas.cameraScale[2][1] >> 4) >> 16);
        if (GameCanvas.keyState == 16384 && (GameCanvas.playerState[10] & 0x100) == 0) {
            array6[23] -= 10;
        }
        for (int k = 0; k < GameCanvas.cameraOffsets.length; ++k) {
            if ((GameCanvas.controlScheme != 2 && GameCanvas.controlScheme != 4 || GameCanvas.mirrored) && (GameCanvas.controlScheme == 2 || GameCanvas.controlScheme == 4 || !GameCanvas.mirrored)) {
                GameCanvas.entityPos[27 + k] = projectToScreen(GameCanvas.cameraOffsets[k][0], GameCanvas.cameraOffsets[k][1], 0);
            }
            else {
                // The flipped case reflects each point across the 96 by 160 field.
                GameCanvas.entityPos[27 + k] = projectToScreen(6291456 - GameCanvas.cameraOffsets[k][0], 10485760 - GameCanvas.cameraOffsets[k][1], 0);
            }
            array6[27 + k] = GameCanvas.entityPos[27 + k][1];
            if (k == 2 && (GameCanvas.playerState[10] & 0x100) != 0) {
                array6[27 + k] -= 10;
            }
        }
        // Turns pixel positions into view positions by removing the eased scroll.
        for (int l = 0; l < GameCanvas.entityPos.length; ++l) {
            GameCanvas.entityPos[l][0] -= GameCanvas.scrollX;
            GameCanvas.entityPos[l][1] -= GameCanvas.scrollY;
        }
        GameCanvas.drawCount = 0;
        for (int n52 = 0; n52 < GameCanvas.entityPos.length; ++n52) {
            // An entry is listed when inside -10..186 by -10..228, a 10-pixel margin around the
            // 176 by 208 view; slots 24 and up pass either way, since the second test holds for
            // every such index.
            if ((GameCanvas.entityPos[n52][0] > -10 && GameCanvas.entityPos[n52][0] < 186 && GameCanvas.entityPos[n52][1] > -10 && GameCanvas.entityPos[n52][1] < 228) || (n52 >= 24 && n52 <= GameCanvas.entityPos.length)) {
                // Kind 100 is a unit with team n52 / 11 and index n52 % 11, slot 15 giving team 1,
                // unit 4; 101 to 105 are slots 22 to 26 and 106 on the cameraOffsets points.
                if (n52 < 22) {
                    GameCanvas.drawList[GameCanvas.drawCount][0] = 100;
                    GameCanvas.drawList[GameCanvas.drawCount][1] = n52 / 11;
                    GameCanvas.drawList[GameCanvas.drawCount][2] = (n52 - n52 / 11 * 11) % 11;
                }
                else if (n52 == 22) {
                    GameCanvas.drawList[GameCanvas.drawCount][0] = 101;
                }
                else if (n52 == 23) {
                    GameCanvas.drawList[GameCanvas.drawCount][0] = 102;
                }
                else if (n52 == 24) {
                    GameCanvas.drawList[GameCanvas.drawCount][0] = 103;
                }
                else if (n52 == 25) {
                    GameCanvas.drawList[GameCanvas.drawCount][0] = 104;
                }
                else if (n52 == 26) {
                    GameCanvas.drawList[GameCanvas.drawCount][0] = 105;
                }
                else {
                    GameCanvas.drawList[GameCanvas.drawCount][0] = 106 + (n52 - 27);
                }
                GameCanvas.drawList[GameCanvas.drawCount][3] = n52;
                ++GameCanvas.drawCount;
            }
        }
        // Every bucket is cleared to -1 before this frame's entries are placed.
        for (int n58 = 0; n58 < GameCanvas.buffer.length; ++n58) {
            GameCanvas.buffer[n58] = -1;
        }
        // place each visible entry into a free bucket keyed by its screen row
        for (byte b = 0; b < GameCanvas.drawCount; ++b) {
            int n59 = GameCanvas.entityPos[GameCanvas.drawList[b][3]][1];
            // Markers get fixed rows 247, 246 and 245 so they land in the last buckets regardless
            // of position.
            if (GameCanvas.drawList[b][0] == 103) {
                n59 = 247;
            }
            else if (GameCanvas.drawList[b][0] == 104) {
                n59 = 246;
            }
            else if (GameCanvas.drawList[b][0] == 105) {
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
                while (GameCanvas.buffer[n61] >= 0) {
                    if (n59 >= 104) {
                        --n61;
                        continue;
                    }
                    ++n61;
                }
                GameCanvas.buffer[n61] = b;
            }
        }
    }
    
    /**
     * Game state comes first and then the camera, each in its own try, so a throw in updateState
     * still lets the camera move; exceptions are discarded.
     */
    private static void update() {
        // Bit 0x40 latches needRedraw and clears all input bits in one step.
        if ((GameCanvas.inputFlags & 0x40) != 0x0 || GameCanvas.needRedraw) {
            GameCanvas.needRedraw = true;
            GameCanvas.inputFlags = 0;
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
            MenuScreen.savedFlag = -1;
        }
        else if (appProperty.equals("static")) {
            MenuScreen.savedFlag = 0;
        }
        else {
            MenuScreen.savedFlag = 1;
            MenuScreen.browseUrl = substring;
        }
    }
    
    static {
        // Fixed geometry for group 7 and the cameraOffsets points; the camera and eased scroll
        // start at 0 until group 7 places them.
        GameCanvas.frameTime = 66;
        GameCanvas.scrollX = 0;
        GameCanvas.scrollY = 0;
        originOffset = new int[] { 48, 319 };
        cornerOffset = new int[] { 1197, 32 };
        centerPoint = new int[] { 814, 510 };
        GameCanvas.anchorPoints = new int[][] { { 131, 339 }, { 814, 510 }, { 1963, 223 }, { 1279, 52 } };
        cameraOffsets = new int[][] { { 2785280, -153600 }, { 3506176, -153600 }, { 2785280, 10485760 }, { 3506176, 10485760 } };
        GameCanvas.smoothScrollX = 0;
        GameCanvas.smoothScrollY = 0;
        GameCanvas.cameraWorldX = 0;
        GameCanvas.cameraWorldY = 0;
        GameCanvas.cameraTurn = 0;
    }
}

/*
 * Runs data-driven menu screens. loadMenu reads a binary menu script and a per-language text file
 * in numbered steps. paint interprets the current scene's layout code to draw its elements.
 * handleInput walks the key table of the highlighted item to move the cursor, change values,
 * switch scenes or call menu-specific handlers. Scene-local values live in state and are rebuilt
 * by every setScene; variables persist through one 1024-byte record per menu. Menu 1 adds team
 * selection, lineups, a league schedule and match setup read from teamdata.bin, handing results to
 * GameEngine.
 */
package unnamed;

import com.cyreria.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MenuSystem {
  /**
   * Any value other than -1 makes setScene turn a request for scene 1 of menu 1 into scene 2, call
   * GameEngine.beginPendingRoute and store the value in variables[176].
   */
  public static byte pendingRoute;
  /**
   * Passed to GameMIDlet.platformRequest by action 5 of menu 1, after both records are saved and
   * just before the application is destroyed.
   */
  public static String browseUrl;
  private static GameEngine game;
  private static Random random;
  /**
   * Index into the five two-letter codes used to build text file names. -1 means none is chosen
   * yet, which makes loadLanguageData read the settings record of menu 30 first.
   */
  public static int languageIndex;
  /**
   * Language taken from the settings record or chosen in menu 2. When it is 0 or more, menu 1
   * copies it into languageIndex and variables[2], and setScene sets it back to -1 after doing so.
   */
  public static int savedLanguageIndex;
  /**
   * Number of paint calls that still redraw. The last loadMenu step sets 10, any key sets 1 and
   * paint counts it down, so nothing is drawn while it is 0.
   */
  public static int redrawTimer;
  /**
   * Current menu number. It also names the record store "menu" + menuId, which is why settings
   * code switches it to 30 around record calls and restores it afterwards.
   */
  public static int menuId;
  private static StringBuffer fileNameBuffer;
  private static StringBuffer secondaryNameBuffer;
  /**
   * Whole menu script. Little-endian 16-bit words at bytes 2, 4, 6 and 8 give the scene table, the
   * call target table, the element code block and the font table. Bytes 12-13 point at the image
   * group list, and byte 16 is the default scene.
   */
  private static byte[] menuData;
  /**
   * Text file for the current menu and language. Byte 2 plus 2 is the start of a table of 16-bit
   * string offsets, and bytes 6-7 give the size of textBuffer.
   */
  private static byte[] textData;
  /**
   * Read position for readUnsignedByte, readUnsignedShort, readInt and readString. Loading, paint,
   * executeOp and saveOrRestoreState all move it; code that reads out of sequence, such as
   * executeOp's call op and saveOrRestoreState, saves and restores it.
   */
  private static int dataPos;
  /**
   * Second read position. The readHeader methods use it for the scene record in setScene and for
   * the item key table in runCursor, so those reads never disturb dataPos.
   */
  private static int headerPos;
  /**
   * Offset of the table of 16-bit op offsets that executeOp's call op indexes by target number.
   */
  private static int tableOffset;
  /**
   * Start of the unpatched element code. The bytes from here up to objectTableOffset are what
   * copyCodeBlock copies into sceneCode.
   */
  private static int codeOffset;
  /**
   * Font table, six bytes per font: image group, line height, ascent, signed glyph spacing and
   * signed line gap. The sixth byte, when it is not 255, lets the caller's frame pick the palette
   * image.
   */
  private static int objectTableOffset;
  /**
   * Offset of the current scene record in menuData. It is -1 when the scene number is not below
   * the scene count; paint then draws nothing and saveOrRestoreState does nothing.
   */
  private static int sceneOffset;
  private static int stringTableStart;
  /**
   * Working copy of the element code, sized objectTableOffset minus codeOffset. It starts with one
   * 16-bit offset per element, followed by the elements. fillCodeBuffer patches it in place and
   * copyCodeBlock restores it.
   */
  private static byte[] sceneCode;
  public static char[] textBuffer;
  public static Graphics graphics;
  public static int imageGroupCount;
  private static Image[][] images;
  /**
   * Frame table per image group. For a font group, the first 256 bytes map a character code to a
   * glyph number, with 255 meaning none. Six-byte glyph records start at 256: width, height,
   * source x, source y, left bearing, and height above the baseline.
   */
  private static byte[][] frameData;
  /**
   * Byte stride of each group's frame table entries, 4 or 6, as chosen by detectStride.
   */
  private static byte[] frameSize;
  /**
   * Scratch characters: formatNumber writes its digits here, and wrapText copies the line being
   * measured here, so one wrapped line holds at most 128 characters.
   */
  private static char[] tempChars;
  /**
   * Two string tables built at run time in the same format as the text file: a count byte, then
   * per entry a 16-bit length and that many bytes. expandString reads string id 255 from index 0
   * and id 254 from index 1.
   */
  public static byte[][] dynamicStrings;
  /**
   * Length of each wrapped line including its separator. Bit 16 set means the line ended at a
   * backslash, which drawLines leaves undrawn.
   */
  private static int[] lineLengths;
  private static int lineCount;
  /**
   * First wrapped line shown by drawLines. It is reset to 0 on every scene change and moved by
   * whole pages in runCursor.
   */
  private static int scrollIndex;
  private static int linesPerPage;
  /**
   * Persistent values of the menu, saved and loaded as 256 big-endian ints in one record. Indices
   * 10-29 and 210-229 hold lineups, 30-139 the league table, and 140 onward the shuffled round
   * order.
   */
  public static int[] variables;
  /**
   * Scene-local values. setScene clears them and then seeds them from the scene's state list;
   * element patches and text placeholders read them.
   */
  public static int[] state;
  /**
   * One entry per state slot. The low six bits give how many values the slot may take, bit 7 makes
   * steps wrap instead of clamp, and bit 6 links the slot to a variables index in the state list.
   */
  private static byte[] varFlags;
  /**
   * Number of the highlighted selectable item, counted in the order executeOp meets selectable
   * call ops.
   */
  private static int cursor;
  /**
   * Read from the scene record. When it is 0, every selectable item is drawn as selected and the
   * vertical slider follows keys 4 and 8. Otherwise the cursor moves and the list scrolls to keep
   * it visible.
   */
  private static int cursorEnabled;
  /**
   * True only while executeOp draws the target of the selected item, so that this item's alternate
   * element and second patch list are used.
   */
  private static boolean inCall;
  /**
   * menuData position of the selected item's move word and key table, recorded by executeOp during
   * paint. runCursor ignores the table while this is not positive, as after setScene until the
   * next paint.
   */
  private static int callReturnPos;
  /**
   * Scene that was current when action 0 or 1 left it; actions 2 and 3 return there.
   */
  private static int lastScene;
  public static int sceneId;
  // Two scroll controls of five ints each: position, pixel offset, last position, view size, offset table
  private static int[] sliderState;
  /**
   * Shared by every executeOp level. Slots 0-3 hold x, y, width and height; slots 4-7 hold the
   * rect of the last container op, which layoutItem uses as the parent area.
   */
  private static int[] drawRect;
  /**
   * Set only by menu 1, together with a pixelBuffer of 176 * 208 = 36608 ints, which is enough for
   * a box covering the whole screen.
   */
  private static boolean colorMode;
  private static int[] pixelBuffer;
  // Accented characters 192..252: base letter and accent glyph
  private static byte[] charMap;
  /**
   * Contents of teamdata.bin. readDataShort(group * 2 + 1) gives a group's offset; its first byte
   * is the team count, and the 16-bit words after it are team record offsets. teamData[0] * 2 + 1
   * is the start of the colour table, four bytes per colour.
   */
  private static byte[] teamData;
  /**
   * Fixtures of the current round as home and away team numbers, filled by buildPairings; only the
   * first teamCount / 2 rows are used.
   */
  private static byte[][] pairings;
  private static byte[] shirtData;
  /**
   * Five RGB colours per side, built by setupPalettes and used for shirt images and team info.
   */
  private static int[][] palette;
  /**
   * Eleven 16.16 fixed-point positions, filled by GameEngine.fillFormationPositions and read by
   * layoutItem to place items on the pitch view.
   */
  private static int[][] positionTable;
  /**
   * Set by menu 3 actions 2 and 3 and cleared by several other actions. It limits lineup swaps.
   * When menu 1 finishes loading, the engine lineup is copied into variables only while this is
   * false.
   */
  public static boolean hardMode;
  /**
   * Options carried between menus 1 and 3 across unload. releaseMenu stores them and initMenu
   * writes them back; -1 means nothing is stored.
   */
  private static byte savedOption0;
  private static byte savedOption1;
  /**
   * MIDlet-Version split at its two dots by initMenu, so 1.4.12 becomes 1, 4, 12. Scene 5 shows
   * the parts through state[200..202].
   */
  private static int[] versionParts;
  /**
   * Per lineup slot in hard mode. The low two bits are shown through state[61..]. A starter
   * flagged 2 cannot be taken off, a bench player above 1 cannot come on, and the value 4 is added
   * to a player taken off so he cannot return.
   */
  public static byte[] playerFlags;
  /**
   * Substitutions made in hard mode. handleButton allows one only while this is at most 2, so
   * three in total; dispatchAction action 0 resets it.
   */
  private static int swapCount;
  private static Image[] icons;
  /**
   * Row 0 gives one value per pitch line. Rows 1-10, chosen by variables[202] + 1, give how many
   * of the 20 slots belong to each of five lines. Each row sums to 20, so fillSelectionState fills
   * state[10..29].
   */
  private static int[][] slotCounts;
  /**
   * One row of eleven numbers per formation index variables[202], copied into state[30..40] by
   * fillSelectionState.
   */
  public static byte[][] slotIndexTable;
  /**
   * Bit widths of ten packed player attributes. They add up to 30, so loadTeamText finds two more
   * bits at shift 30.
   */
  private static byte[] bitWidths;
  /**
   * Final percentage applied to each attribute after scaling; with 255, a top raw value becomes
   * 255 instead of 100.
   */
  private static int[] scalePercent;
  /**
   * Value a raw 0 maps to before the percentage. A raw r of width w becomes r * (100 - base) /
   * (2^w - 1) + base, so the first attribute maps 0..15 onto 50..100.
   */
  private static int[] baseValues;
  /**
   * Indexed by variables[3] to set GameEngine.difficulty.
   */
  private static byte[] difficultyLevels;
  // 13 ints per match scenario
  private static int[] matchTable;
  /**
   * One row per group variables[169] and one byte per league round variables[163]. Set bits 0-5
   * mark which entries of pickOrder are allowed in that round.
   */
  private static byte[][] playerMasks;
  /**
   * Maps a random pick 0..5 to GameEngine.matchCondition in league mode.
   */
  private static byte[] pickOrder;
  // Must match ConstantTable.values[18] and [19], otherwise the methods do nothing
  public static int keyA = 55641;
  public static int keyB = 39887;

  static {
    languageIndex = -1;
    savedLanguageIndex = -1;
    sliderState = new int[10];
    drawRect = new int[8];
    charMap = new byte[]{65, 24, 65, 30, 65, 18, 65, 12, 65, 6, 0, 0, -58, 0, -57, 0, 69, 24, 69, 30, 69, 18, 69, 6,
        73, 24, 73, 30, 73, 18, 73, 6, 0, 0, -47, 0, 79, 24, 79, 30, 79, 18, 79, 12, 79, 6, 0, 0, 0, 0, 85, 24,
        85, 30, 85, 18, 85, 6, 0, 0, 0, 0, -33, 0};
    savedOption0 = -1;
    savedOption1 = -1;
    versionParts = new int[]{0, 0, 0};
    slotCounts = new int[][]{{14993039, 9752252, 10273500, 13279900, 11382189}, {1, 4, 4, 2, 9}, {1, 4, 5, 1, 9},
        {1, 5, 4, 1, 9}, {1, 3, 4, 3, 9}, {1, 3, 5, 2, 9}, {1, 4, 3, 3, 9}, {1, 4, 5, 1, 9}, {1, 4, 5, 1, 9},
        {1, 4, 4, 2, 9}, {1, 5, 3, 2, 9}};
    slotIndexTable = new byte[][]{{0, 1, 2, 4, 5, 6, 7, 9, 10, 14, 16}, {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 15},
        {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 15}, {0, 2, 3, 4, 6, 7, 9, 10, 14, 15, 16},
        {0, 2, 3, 4, 6, 7, 8, 9, 10, 14, 16}, {0, 1, 2, 4, 5, 7, 8, 9, 14, 15, 16},
        {0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 15}, {0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15},
        {0, 1, 2, 4, 5, 7, 8, 9, 12, 14, 16}, {0, 1, 2, 3, 4, 5, 7, 9, 12, 14, 16}};
    bitWidths = new byte[]{4, 3, 2, 2, 1, 6, 3, 3, 3, 3};
    scalePercent = new int[]{255, 255, 255, 40, 50, 210, 40, 255, 255, 100};
    baseValues = new int[]{50, 50, 50, 50, 50, 60, 50, 50, 50, 50};
    difficultyLevels = new byte[]{3, 5, 7};
    matchTable = new int[]{0, 8, 0, 18, 27, 0, 2, 0, 1, 0, 4, 48, 80, 3, 4, 0, 0, 22, 0, 1, 1, 0, 1, 1, 48, 162, 3, 7, 3, 15,
        70, 0, 3, 2, 0, 0, 4, 48, 80, 4, 7, 3, 19, 6, 0, 1, 3, 1, 1, 1, 48, 162, 0, 8, 4, 11, 45, 0, 3, 4, 1, 1,
        4, 48, 80, 4, 7, 4, 12, 67, 0, 3, 5, 0, 0, 4, 48, 80, 2, 8, 4, 11, 60, 1, 3, 6, 0, 0, 4, 48, 80, 1, 9,
        1, 14, 51, 1, 2, 7, 1, 0, 4, 48, 80, -1};
    playerMasks = new byte[][]{{6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 29, 29, 29, 29, 29, 13, 13, 13, 13, 13,
        15, 15, 15, 6, 6, 6},
        {6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 15, 15, 6, 6,
            6, 6, 6},
        {6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 15, 15, 6, 6,
            6, 6, 6},
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 6, 6, 6, 6, 6,
            6, 6},
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 15, 15, 15, 16, 15, 15, 15, 15, 6, 6, 6, 6, 6, 6,
            6},
        {31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31,
            31, 31, 31, 31, 31, 31}};
    pickOrder = new byte[]{0, 4, 2, 1, 0, 3};
  }

  /**
   * Must run before loadMenu, which builds file names in these buffers. It also resets both
   * language indices, so the next load reads the settings record.
   */
  public MenuSystem(GameEngine engine) {
    languageIndex = -1;
    savedLanguageIndex = -1;
    game = engine;
    random = new Random();
    fileNameBuffer = new StringBuffer(32);
    secondaryNameBuffer = new StringBuffer(32);
    playerFlags = new byte[20];
  }

  /**
   * Loads the text file for the menu and languageIndex. If no language is set yet, it first takes
   * one from the settings record, whose read fills variables.
   */
  private static boolean loadLanguageData(int menu) {
    if (keyA != ConstantTable.values[18]) {
      return false;
    }
    // Kept because loadSavedRecord names its store after menuId, which is 30 while the settings
    // are read.
    int requestedMenu = menu;
    if (textData != null) {
      textData = null;
      System.gc();
    }
    try {
      if (languageIndex < 0) {
        // Menu 30 holds the stored settings
        menuId = 30;
        // On success the language is in variables[2] and GameEngine.nextMenu becomes 0; a failure
        // falls back to index 0 and nextMenu 1. loadMenu zeroes variables later, so these values
        // do not stay in the menu.
        if (loadSavedRecord() == 0) {
          savedLanguageIndex = languageIndex = variables[2];
          GameEngine.nextMenu = 0;
        } else {
          languageIndex = 0;
          GameEngine.nextMenu = 1;
        }
      }
    } catch (Exception e) {
      languageIndex = 0;
      if (savedLanguageIndex >= 0) {
        languageIndex = savedLanguageIndex;
      }
    }
    menuId = requestedMenu;
    // Menu 1 takes the remembered language and writes it into variables[2] as well.
    if (savedLanguageIndex >= 0 && menuId == 1) {
      variables[2] = languageIndex = savedLanguageIndex;
    }
    char[][] languageCodes = {{'e', 'n'}, {'f', 'r'}, {'d', 'e'}, {'i', 't'}, {'e', 's'}};
    fileNameBuffer.setLength(0);
    // Digit and letter characters are written into fixed positions of the template: menu 7 with
    // language index 2 gives /menu07_de.txb.
    fileNameBuffer.insert(0, "/menu00_en.txb");
    fileNameBuffer.setCharAt(5, (char) (48 + menuId / 10));
    fileNameBuffer.setCharAt(6, (char) (48 + menuId % 10));
    fileNameBuffer.setCharAt(8, languageCodes[languageIndex][0]);
    fileNameBuffer.setCharAt(9, languageCodes[languageIndex][1]);
    textData = readResource(fileNameBuffer.toString());
    // The string offset table begins at byte 2 plus 2; expandString reads string n's 16-bit offset
    // at that start plus 2n.
    stringTableStart = (textData[2] & 0xff) + 2;
    // Bytes 6-7 hold the little-endian size of textBuffer.
    textBuffer = new char[textData[6] & 0xff | (textData[7] & 0xff) << 8];
    return true;
  }

  /**
   * Loads a menu in steps so the caller can spread the work over frames. Step 0 reads the script,
   * the text and the image group count; steps 1..imageGroupCount each load one group; step
   * imageGroupCount + 1 builds sceneCode and enters startScene. Steps outside these ranges do
   * nothing.
   */
  public static void loadMenu(int menu, int step, int startScene) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    try {
      if (step == 0) {
        menuId = menu;
        tempChars = new char[128];
        lineLengths = new int[200];
        state = new int[256];
        variables = new int[256];
        varFlags = new byte[256];
        dynamicStrings = new byte[2][512];
        colorMode = false;
        fileNameBuffer.setLength(0);
        // Menu 3 gives /menu03.bin.
        fileNameBuffer.insert(0, "/menu00.bin");
        fileNameBuffer.setCharAt(5, (char) (48 + menuId / 10));
        fileNameBuffer.setCharAt(6, (char) (48 + menuId % 10));
        menuData = readResource(fileNameBuffer.toString());
        if (!loadLanguageData(menuId)) {
          return;
        }
        // Bytes 12-13 point at the group list: a count byte, then three zero-terminated names per
        // group, read in the later steps.
        dataPos = menuData[12] & 0xff | (menuData[13] & 0xff) << 8;
        int groupCount = readUnsignedByte();
        images = new Image[groupCount][];
        frameData = new byte[groupCount][];
        frameSize = new byte[groupCount];
        imageGroupCount = groupCount;
        GameEngine.menuImageCount = groupCount;
        System.gc();
      } else if (imageGroupCount > 0 && step > 0 && step < 1 + imageGroupCount) {
        int group = step - 1;
        GameEngine.menuLoadIndex = group;
        int width = -1;
        int height = -1;
        readString(fileNameBuffer);
        readString(secondaryNameBuffer);
        if (fileNameBuffer.length() > 0) {
          if (secondaryNameBuffer.length() > 0) {
            // One image per palette stored in the second file
            byte[] imageBytes = readResource(fileNameBuffer.toString());
            byte[] paletteBytes = readResource(secondaryNameBuffer.toString());
            // Bytes 4-5 of the palette file give one palette's size, and the first 8 bytes are a
            // header. A 104-byte file with size 32 gives (104 - 8) / 32 = 3 images.
            int paletteSize = paletteBytes[4] & 0xff | (paletteBytes[5] & 0xff) << 8;
            int paletteCount = (paletteBytes.length - 8) / paletteSize;
            images[group] = new Image[paletteCount];
            for (int p = 0; p < paletteCount; p++) {
              images[group][p] = ImageDecoder.decode(imageBytes, paletteBytes, imageBytes.length, p);
            }
            System.gc();
          } else {
            images[group] = new Image[1];
            images[group][0] = GameMIDlet.createMIDletImage(fileNameBuffer.toString());
          }
          width = images[group][0].getWidth();
          height = images[group][0].getHeight();
        }
        readString(fileNameBuffer);
        if (fileNameBuffer.length() > 0) {
          frameData[group] = readResource(fileNameBuffer.toString());
          // The image size lets detectStride tell 4-byte from 6-byte entries. Without an image,
          // width -1 makes every 4-byte entry fail the fit test.
          frameSize[group] = (byte) detectStride(frameData[group], width, height);
        }
      } else if (imageGroupCount == 0 && step == 1 || imageGroupCount > 0 && step == 1 + imageGroupCount) {
        sceneCode = new byte[(menuData[8] & 0xff | (menuData[9] & 0xff) << 8) - (menuData[6] & 0xff | (menuData[7] & 0xff) << 8)];
        for (int n = 0; n < 256; n++) {
          variables[n] = 0;
        }
        initMenu(menuId);
        // A startScene of 0 or below selects the default scene from header byte 16.
        if (startScene <= 0) {
          startScene = menuData[16] & 0xff;
        }
        setScene(startScene);
        // Variables were zeroed and then filled by initMenu, so the engine lineup copied here
        // replaces any lineup read from the saved record.
        if (!hardMode && menuId == 1) {
          for (int n = 0; n < 20; n++) {
            variables[210 + n] = GameEngine.lineup[n];
          }
        }
        redrawTimer = 10;
        System.gc();
      }
    } catch (Exception e) {
      // A failing step is not rethrown; its step and menu are left in GameEngine.errorStep and
      // GameEngine.errorMenu.
      GameEngine.errorStep = step;
      GameEngine.errorMenu = menuId;
    }
  }

  /**
   * With save set, releaseMenu runs first while variables still exists; for menu 1 it writes the
   * records, and for menus 1 and 3 it keeps the options. Afterwards every loaded array is dropped,
   * so loadMenu must start again at step 0 before the other methods are used.
   */
  public static void unloadMenu(boolean save) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    if (save) {
      try {
        releaseMenu(menuId);
      } catch (Exception e) {
      }
    }
    if (images != null) {
      for (int group = 0; group < images.length; group++) {
        if (images[group] != null) {
          for (int n = 0; n < images[group].length; n++) {
            images[group][n] = null;
          }
        }
        images[group] = null;
        if (frameData != null) {
          frameData[group] = null;
        }
      }
    }
    images = null;
    frameData = null;
    frameSize = null;
    menuData = null;
    textData = null;
    textBuffer = null;
    sceneCode = null;
    tempChars = null;
    lineLengths = null;
    state = null;
    variables = null;
    varFlags = null;
    dynamicStrings = null;
    pixelBuffer = null;
    System.gc();
  }

  /**
   * Processes one key bit mask. Bits 1, 2, 4 and 8 move the cursor and the sliders, and 0x10 and
   * 0x40 confirm.
   */
  public static void handleInput(int keys) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    // Draws one number on every input, so later random choices depend on how many inputs came
    // before.
    random.nextInt();
    // 0x10 is also treated as 0x40, so code testing 0x40 or 0x50 reacts to either key.
    if ((keys & 0x10) != 0) {
      keys |= 0x40;
    }
    runCursor(keys);
    // Any key forces exactly one redraw on the next paint.
    if (keys != 0) {
      redrawTimer = 1;
    }
  }

  /**
   * Redraws the scene while redrawTimer allows. It reads the soft key setup from the scene record
   * and runs the layout ops from the root. The bottom background element and both soft key labels
   * are drawn last, so they stay on top.
   */
  public static void paint(Graphics g) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    try {
      graphics = g;
      if (redrawTimer > 0) {
        redrawTimer--;
        if (sceneOffset >= 0) {
          dataPos = sceneOffset;
          int softKeyFont = readUnsignedByte();
          int softKeyFrame = readUnsignedByte();
          int leftText = readUnsignedByte();
          int rightText = readUnsignedByte();
          int background = readUnsignedByte();
          int softKeyMargin = readUnsignedByte();
          // Byte 6 is the cursor flag, which setScene reads. Skipping it and the next three
          // length-prefixed blocks (the state list and two slider blocks) leaves dataPos on the
          // root op.
          readUnsignedByte();
          int skip = readUnsignedByte();
          dataPos += skip;
          skip = readUnsignedByte();
          dataPos += skip;
          skip = readUnsignedByte();
          dataPos += skip;
          copyCodeBlock();
          // Root op with item counter 0, no flags and no offset. It draws every element and
          // records callReturnPos for the selected item.
          executeOp(0, 0, 0, 0);
          if (background != 255) {
            copyCodeBlock();
            int element = sceneCode[(background << 1) + 0] & 0xff | (sceneCode[(background << 1) + 1] & 0xff) << 8;
            int height = computeHeight(element);
            // The background element's offset comes from the two-byte table at the start of
            // sceneCode, and the element is placed bottom-aligned: one 20 pixels tall is drawn at
            // y 188 across the 176-pixel width.
            drawElement(element, true, 0, 208 - height, 176, height, 0);
          }
          graphics.setClip(0, 0, 176, 208);
          int length = expandString(textBuffer, 0, leftText, 0);
          // The margin byte holds a horizontal inset in its low nibble and a distance from the
          // bottom in its high nibble. With 0x52, the left label starts at x 2 on baseline 203,
          // and the right one ends at x 174. Anchors 36 and 40 include 0x20, so y is the baseline.
          drawTextInternal(softKeyMargin & 0xf, 208 - (softKeyMargin >> 4), softKeyFont, textBuffer, 0, length, softKeyFrame, 255, 36);
          length = expandString(textBuffer, 0, rightText, 0);
          drawTextInternal(176 - (softKeyMargin & 0xf), 208 - (softKeyMargin >> 4), softKeyFont, textBuffer, 0, length, softKeyFrame, 255, 40);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Reads a whole resource into memory one byte at a time; any exception leaves the result null.
   */
  private static byte[] readResource(String path) {
    if (keyB != ConstantTable.values[19]) {
      return null;
    }
    byte[] data = null;
    try {
      InputStream in = GameMIDlet.getMIDletResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b = in.read(); b >= 0; b = in.read()) {
        out.write(b);
      }
      data = out.toByteArray();
      in.close();
    } catch (Exception e) {
    }
    return data;
  }

  /**
   * Reads a zero-terminated string at dataPos into buffer and leaves dataPos after the terminator;
   * inserting at the running index appends.
   */
  private static String readString(StringBuffer buffer) {
    if (keyB != ConstantTable.values[19]) {
      return null;
    }
    buffer.setLength(0);
    int index = 0;
    char c;
    while ((c = (char) readUnsignedByte()) != '\0') {
      buffer.insert(index, c);
      index++;
    }
    return buffer.toString();
  }

  // Frame entries are 4 or 6 bytes; if both fit the length, 4 is chosen only when every entry lies inside the image
  private static int detectStride(byte[] data, int width, int height) {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    int length = data.length;
    int quads = length / 4;
    int sixes = length / 6;
    // A length such as 24 divides by both 4 and 6. It is read as 4-byte entries only if every such
    // entry has a nonzero size and fits inside the image; otherwise it is read as 6-byte entries.
    if (quads * 4 == length && sixes * 6 == length) {
      boolean fits = true;
      for (int entry = 0; entry < length / 4; entry++) {
        int w = data[entry * 4 + 0] & 0xff;
        int h = data[entry * 4 + 1] & 0xff;
        int x = data[entry * 4 + 2] & 0xff;
        int y = data[entry * 4 + 3] & 0xff;
        if (w <= 0 || h <= 0 || x + w > width || y + h > height) {
          fits = false;
          break;
        }
      }
      if (fits) {
        return 4;
      }
      return 6;
    }
    int stride;
    if (quads * 4 == length) {
      stride = 4;
    } else if (sixes * 6 == length) {
      stride = 6;
    } else {
      // A length that divides by neither falls back to 4.
      stride = 4;
    }
    return stride;
  }

  private static int readHeaderByte() {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    int value = menuData[headerPos] & 0xff;
    headerPos++;
    return value;
  }

  private static int readHeaderShort() {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    // Little endian: bytes 0x34, 0x12 give 0x1234. The record store uses the opposite order for
    // variables.
    int value = menuData[headerPos + 0] & 0xff | (menuData[headerPos + 1] & 0xff) << 8;
    headerPos += 2;
    return value;
  }

  private static int readHeaderInt() {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    int value = menuData[headerPos + 0] & 0xff | (menuData[headerPos + 1] & 0xff) << 8 | (menuData[headerPos + 2] & 0xff) << 16 | (menuData[headerPos + 3] & 0xff) << 24;
    headerPos += 4;
    return value;
  }

  private static int readUnsignedByte() {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    int value = menuData[dataPos] & 0xff;
    dataPos++;
    return value;
  }

  private static int readUnsignedShort() {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    int value = menuData[dataPos + 0] & 0xff | (menuData[dataPos + 1] & 0xff) << 8;
    dataPos += 2;
    return value;
  }

  private static int readInt() {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    int value = menuData[dataPos + 0] & 0xff | (menuData[dataPos + 1] & 0xff) << 8 | (menuData[dataPos + 2] & 0xff) << 16 | (menuData[dataPos + 3] & 0xff) << 24;
    dataPos += 4;
    return value;
  }

  private static int getFrameWidth(int group) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    return images[group][0].getWidth();
  }

  private static int getFrameHeight(int group) {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    return images[group][0].getHeight();
  }

  private static void drawFrame(int x, int y, int group, int frame, int anchor) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    graphics.drawImage(images[group][frame], x, y, 0x10 | anchor);
  }

  private static int getFrameX(int group, int frame) {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    // Byte 0 of a frame entry is its width and byte 1 its height, as drawRegionFrame passes them;
    // this is why computeWidth and computeHeight use getFrameX and getFrameY.
    return frameData[group][frameSize[group] * frame + 0] & 0xff;
  }

  private static int getFrameY(int group, int frame) {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    return frameData[group][frameSize[group] * frame + 1] & 0xff;
  }

  private static void drawRegionFrame(int x, int y, int group, int frame, int imageIndex, int anchor) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    byte[] frames = frameData[group];
    int offset = frameSize[group] * frame;
    // Anchor 1 centres the frame on x by moving left by half its width; any other anchor takes x
    // as the left edge. Bytes 2 and 3 are the source position in the image.
    if (anchor == 1) {
      x -= (frames[offset + 0] & 0xff) / 2;
    }
    graphics.drawRegion(images[group][imageIndex], frames[offset + 2] & 0xff, frames[offset + 3] & 0xff, frames[offset + 0] & 0xff, frames[offset + 1] & 0xff, 0, x, y, 0);
  }

  /**
   * Copies entry number entry of string stringId into out at pos, expanding placeholders, and
   * returns the number of characters written. A '\0' follows them but is not counted. If the entry
   * does not exist, nothing is written and 0 is returned.
   */
  public static int expandString(char[] out, int pos, int stringId, int entry) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    byte[] table;
    int offset;
    // Ids 254 and 255 read the run-time tables instead of the text file, starting at offset 0.
    if (stringId >= 254) {
      table = dynamicStrings[1 - (stringId - 254)];
      offset = 0;
    } else {
      table = textData;
      offset = textData[stringTableStart + stringId * 2 + 0] & 0xff | (textData[stringTableStart + stringId * 2 + 1] & 0xff) << 8;
    }
    int written = 0;
    int entryCount = table[offset] & 0xff;
    offset++;
    int current = 0;
    // Entries before the wanted one are stepped over using their 16-bit lengths.
    while (current < entryCount) {
      int entryLength = table[offset + 0] & 0xff | (table[offset + 1] & 0xff) << 8;
      offset += 2;
      if (current != entry) {
        offset += entryLength;
        current++;
        continue;
      }
      int index = 0;
      while (index < entryLength) {
        if (table[offset] == 123) {
          // '{' starts a placeholder: type 1 inserts a state number, else a nested string entry
          int argument = table[offset + 2] - 1 & 0xff;
          int count;
          if (table[offset + 1] == 1) {
            count = formatNumber(state[argument], 4, 0);
            for (int c = 0; c < count; c++) {
              out[pos++] = tempChars[c];
            }
          } else {
            count = expandString(out, pos, 255, argument);
            pos += count;
          }
          written += count;
          offset += 2;
          index += 2;
        } else {
          out[pos++] = (char) (table[offset] & 0xff);
          written++;
        }
        index++;
        offset++;
      }
      out[pos] = '\0';
      break;
    }
    return written;
  }

  /**
   * Returns the pixel width of count characters: each glyph's width byte plus the font's signed
   * spacing. Characters without a glyph take the width of the glyph for character 101.
   */
  public static int measureWidth(int font, char[] chars, int start, int count) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    byte spacing = menuData[objectTableOffset + font * 6 + 3];
    byte[] glyphs = frameData[menuData[objectTableOffset + font * 6 + 0] & 0xff];
    int width = 0;
    int index = start;
    for (; count > 0; count--) {
      int ch = chars[index] & 0xff;
      // A space or terminator in the last position is left out, so centred and right-aligned lines
      // ignore a trailing space.
      if (count == 1 && (ch == 32 || ch == 0)) {
        break;
      }
      // Accented codes 192-252 are measured as their base letter from charMap.
      if (ch >= 192 && ch <= 252) {
        ch = charMap[((ch - 192 & 0x1f) << 1) + 0] & 0xff;
      }
      if ((glyphs[ch] & 0xff) != 255) {
        width += glyphs[(glyphs[ch] & 0xff) * 6 + 256 + 0] + spacing;
      } else {
        width += glyphs[(glyphs[101] & 0xff) * 6 + 256 + 0] + spacing;
      }
      index++;
    }
    return width;
  }

  public static void drawText(Graphics g, int x, int y, int font, char[] chars, int start, int count, int frame, int reserved, int anchor) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    graphics = g;
    drawTextInternal(x, y, font, chars, start, count, frame, reserved, anchor);
  }

  /**
   * Draws characters one glyph at a time. Each glyph is drawn by clipping to its cell and drawing
   * the whole font image offset so the glyph's source area lands in the clip. The last clip stays
   * set, so callers reset it afterwards.
   */
  private static void drawTextInternal(int x, int y, int font, char[] chars, int start, int count, int frame, int reserved, int anchor) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    int ascent = menuData[objectTableOffset + font * 6 + 2] & 0xff;
    byte spacing = menuData[objectTableOffset + font * 6 + 3];
    int imageIndex;
    // A font whose sixth byte is not 255 uses frame to pick one of the group's images, that is,
    // the same glyphs decoded with another palette.
    if ((menuData[objectTableOffset + font * 6 + 5] & 0xff) != 255) {
      imageIndex = frame;
    } else {
      imageIndex = 0;
    }
    Image image = images[menuData[objectTableOffset + font * 6 + 0] & 0xff][imageIndex];
    byte[] glyphs = frameData[menuData[objectTableOffset + font * 6 + 0] & 0xff];
    if (glyphs != null) {
      // Anchor bit 8 right-aligns the text and bit 1 centres it on x; both measure the text with
      // measureWidth.
      if ((anchor & 9) != 0) {
        int width = measureWidth(font, chars, start, count);
        if ((anchor & 8) != 0) {
          x -= width;
        } else {
          x -= width >> 1;
        }
      }
      // Bit 0x20 means y is the baseline; otherwise y is the top and the baseline is y plus
      // ascent.
      if ((anchor & 0x20) != 0) {
        y -= ascent;
      }
      int length = glyphs.length;
      int baseline = y + ascent;
      int index = start;
      for (; count > 0; count--) {
        byte accent = 0;
        int ch = chars[index] & 0xff;
        if (ch >= 192 && ch <= 252) {
          int mapIndex = (ch - 192 & 0x1f) << 1;
          accent = charMap[mapIndex + 1];
          ch = charMap[mapIndex + 0] & 0xff;
        }
        if ((glyphs[ch] & 0xff) != 255) {
          int glyph = (glyphs[ch] & 0xff) * 6 + 256;
          // Glyph bytes 4 and 5 are the signed bearing and height above the baseline. Bytes 2 and
          // 3 are the source position, subtracted so that point of the image sits at the clip
          // corner.
          graphics.setClip(x - glyphs[glyph + 4], baseline - glyphs[glyph + 5], glyphs[glyph + 0], glyphs[glyph + 1]);
          graphics.drawImage(image, x - glyphs[glyph + 4] - (glyphs[glyph + 2] & 0xff), baseline - glyphs[glyph + 5] - (glyphs[glyph + 3] & 0xff),
              20);
          if (accent > 0) {
            // Accent glyphs are stored at the end of the frame table
            int accentGlyph = length - accent;
            // The accent value from charMap counts back from the end of the frame table, and the
            // accent is centred over the base glyph. Widths of 8 and 4 put it 2 pixels in.
            graphics.setClip(x - glyphs[glyph + 4] + (glyphs[glyph + 0] - glyphs[accentGlyph + 0]) / 2, baseline - glyphs[accentGlyph + 5], glyphs[accentGlyph + 0],
                glyphs[accentGlyph + 1]);
            graphics.drawImage(image, x - glyphs[glyph + 4] + (glyphs[glyph + 0] - glyphs[accentGlyph + 0]) / 2 - (glyphs[accentGlyph + 2] & 0xff),
                baseline - glyphs[accentGlyph + 5] - (glyphs[accentGlyph + 3] & 0xff), 20);
          }
          // The advance is the glyph width plus spacing. A missing glyph advances by the width of
          // character 101's glyph without drawing anything.
          x += glyphs[glyph + 0] + spacing;
        } else {
          x += glyphs[(glyphs[101] & 0xff) * 6 + 256 + 0] + spacing;
        }
        index++;
      }
    }
  }

  /**
   * Splits count characters into lines narrower than maxWidth, filling lineLengths and lineCount.
   * It sets linesPerPage to how many lines fit in maxHeight and returns the total height, lines
   * times line pitch.
   */
  private static int wrapText(int font, char[] chars, int start, int count, int maxWidth, int maxHeight) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    int lineHeight = (menuData[objectTableOffset + font * 6 + 1] & 0xff) + menuData[objectTableOffset + font * 6 + 4];
    linesPerPage = maxHeight / lineHeight;
    int lineStart = 0;
    int breakPos = -1;
    int lines = 0;
    boolean breakLine = false;
    for (int pos = 0; pos < count; pos++) {
      char c = (char) (chars[start + pos] & 0xff);
      // Break candidates are spaces, backslashes and the last character. The width measured is
      // that of the line so far, without the current character.
      if (pos == count - 1 || c == ' ' || c == '\\') {
        int width = measureWidth(font, tempChars, 0, pos - lineStart);
        if (pos == count - 1) {
          if (width >= maxWidth) {
            breakLine = true;
          }
        } else if (width < maxWidth) {
          breakPos = pos;
        } else {
          breakLine = true;
        }
      }
      if (c == '\\') {
        breakLine = true;
      }
      tempChars[pos - lineStart] = c;
      // A line normally ends at the last space that still fitted. pos is set to breakPos and then
      // incremented, so scanning resumes right after the break.
      if (breakLine) {
        if (breakPos == -1) {
          // With no fitting candidate, pos backs up one character at a time until the line through
          // pos is narrower than maxWidth, and the word is cut there.
          for (; measureWidth(font, tempChars, 0, pos - lineStart + 1) >= maxWidth; pos--) {}
          breakPos = pos;
          c = (char) (chars[start + pos] & 0xff);
        }
        // The length includes the separator. A line ended by a backslash also gets bit 16, so
        // drawLines leaves the backslash undrawn.
        lineLengths[lines] = breakPos - lineStart + 1;
        if (c == '\\') {
          // Forced line break
          lineLengths[lines] |= 0x10000;
        }
        lineStart = breakPos + 1;
        pos = breakPos;
        lines++;
        breakPos = -1;
        breakLine = false;
      }
    }
    // Characters left after the last break form the final line.
    if (count - lineStart > 0) {
      lineLengths[lines] = count - lineStart;
      lines++;
    }
    lineCount = lines;
    return lines * lineHeight;
  }

  /**
   * Returns the same line pitch (line height plus signed line gap) that wrapText and drawLines
   * step by, not a measured width.
   */
  public static int getItemWidth(int font) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    return (menuData[objectTableOffset + font * 6 + 1] & 0xff) + menuData[objectTableOffset + font * 6 + 4];
  }

  /**
   * Draws the page of wrapped lines that starts at firstLine, one line pitch apart. Lines outside
   * that page only advance start.
   */
  private static void drawLines(int firstLine, int x, int y, int font, char[] chars, int start, int count, int frame, int reserved, int anchor) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    int lineHeight = (menuData[objectTableOffset + font * 6 + 1] & 0xff) + menuData[objectTableOffset + font * 6 + 4];
    for (int line = 0; line < lineCount; line++) {
      int length = lineLengths[line];
      // Lines ended by a backslash draw one character fewer, dropping the backslash, but start
      // still advances by the full length.
      if ((length & 0x10000) != 0) {
        length = (length & 0xffff) - 1;
      }
      if (line >= firstLine && line < firstLine + linesPerPage) {
        drawTextInternal(x, y, font, chars, start, length, frame, reserved, anchor);
        y += lineHeight;
      }
      start += lineLengths[line] & 0xffff;
    }
  }

  /**
   * Writes value into tempChars using exactly digits positions and keeps only the low ones, so
   * 12345 with 4 digits gives "2345". Zeros before the first nonzero digit are dropped unless
   * leadingZeros is set, but the last digit always appears: 7 gives "7", or "007" with leading
   * zeros and 3 digits. Negatives get a '-' first. Returns the length.
   */
  private static int formatNumber(int value, int digits, int leadingZeros) {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    int length = 0;
    if (value < 0) {
      tempChars[0] = '-';
      value = -value;
      length = 1;
    }
    int divisor = 1;
    for (int d = digits - 1; d > 0; d--) {
      divisor *= 10;
    }
    for (int d = digits; d > 0; d--) {
      int digit = value / divisor % 10;
      if (d == 1 || leadingZeros != 0 || digit != 0) {
        tempChars[length] = (char) (digit + 48);
        leadingZeros = 1;
        length++;
      }
      divisor /= 10;
    }
    return length;
  }

  // Grid of cells where the middle row and column repeat to fill the area
  private static void drawGrid(int element, int x, int y, int width, int height, int columns, int rows) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    int[] columnWidths = {0, 0, 0};
    int[] rowHeights = {0, 0, 0};
    // The first pass measures column widths from the first row and row heights from the first
    // column, stepping over the child elements with skipSize. Callers pass 1 or 3 for columns and
    // rows.
    element++;
    int firstCell = element;
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        if (row == 0) {
          columnWidths[column] = computeWidth(element);
        }
        if (column == 0) {
          rowHeights[row] = computeHeight(element);
        }
        element += skipSize(element);
      }
    }
    int cell = firstCell;
    int cellY = y;
    for (int row = 0; row < rows; row++) {
      int repeatRows = 1;
      if (row == 1) {
        // The middle row repeats enough times to cover the space between the outer rows, plus one.
        // A height of 100 with rows of 10, 20 and 10 gives (100 - 20) / 20 + 1 = 5.
        repeatRows = (height - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
      }
      int rowStart = cell;
      for (; repeatRows > 0; repeatRows--) {
        int cellX = x;
        cell = rowStart;
        for (int column = 0; column < columns; column++) {
          int repeatColumns = 1;
          if (column == 1) {
            repeatColumns = (width - (columnWidths[0] + columnWidths[2])) / columnWidths[1] + 1;
          }
          for (; repeatColumns > 0; repeatColumns--) {
            drawElement(cell, false, cellX, cellY, columnWidths[column], rowHeights[row], 0);
            cellX += columnWidths[column];
          }
          if (column == 1) {
            // After the repeats, the last column is placed flush with the right edge, overdrawing
            // any overshoot; rows do the same at the bottom.
            cellX = x + width - columnWidths[2];
          }
          cell += skipSize(cell);
        }
        cellY += rowHeights[row];
      }
      if (row == 1) {
        cellY = y + height - rowHeights[2];
      }
    }
  }

  /**
   * Natural width of an element by type: 1 its frame entry, 3 its image, 4 and 10 the sum of three
   * children in a row. Types 5, 7, 8 and 12 use a stored width, 6 an image repeated n times, and
   * 11 its first child. Unknown types give 0.
   */
  private static int computeWidth(int element) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    int width = 0;
    switch (sceneCode[element] & 0xff) {
      case 1:
        width = getFrameX(sceneCode[element + 2] & 0xff, sceneCode[element + 3] & 0xff);
        break;
      case 3:
        width = getFrameWidth(sceneCode[element + 2] & 0xff);
        break;
      case 4:
      case 10:
        element++;
        for (int n = 0; n < 3; n++) {
          width += computeWidth(element);
          element += skipSize(element);
        }
        break;
      case 5:
        width = sceneCode[element + 2] & 0xff;
        break;
      case 6:
        width = getFrameWidth(sceneCode[element + 2] & 0xff) * (sceneCode[element + 3] & 0xff);
        break;
      case 7:
      case 8:
      case 12:
        width = sceneCode[element + 2] & 0xff;
        break;
      case 11:
        element++;
        width += computeWidth(element);
        break;
      default:
        break;
    }
    return width;
  }

  /**
   * Natural height by type: 4 adds the first cell of each of its three rows, 10 uses its first
   * child, and 11 adds all three children.
   */
  private static int computeHeight(int element) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    int height = 0;
    switch (sceneCode[element] & 0xff) {
      case 1:
        height = getFrameY(sceneCode[element + 2] & 0xff, sceneCode[element + 3] & 0xff);
        break;
      case 3:
        height = getFrameHeight(sceneCode[element + 2] & 0xff);
        break;
      case 4:
        // Skips three children per row, so the next addition is the next row's first cell.
        element++;
        for (int row = 0; row < 3; row++) {
          height += computeHeight(element);
          for (int column = 0; column < 3; column++) {
            element += skipSize(element);
          }
        }
        break;
      case 5:
        height = sceneCode[element + 3] & 0xff;
        break;
      case 6:
        height = getFrameHeight(sceneCode[element + 2] & 0xff);
        break;
      case 7:
      case 8:
      case 12:
        height = sceneCode[element + 3] & 0xff;
        break;
      case 10:
        element++;
        height += computeHeight(element);
        break;
      case 11:
        element++;
        for (int row = 0; row < 3; row++) {
          height += computeHeight(element);
          element += skipSize(element);
        }
        break;
      default:
        break;
    }
    return height;
  }

  /**
   * Draws one element clipped to the given rect. align 1 anchors to the right edge, 2 to the
   * centre, anything else to the left. Most types draw only when byte 1 is nonzero, which patches
   * can change to hide or show them.
   */
  private static void drawElement(int element, boolean keepSize, int x, int y, int width, int height, int align) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    graphics.setClip(x, y, width, height);
    int anchor;
    if (align == 1) {
      x += width;
      anchor = 8;
    } else if (align == 2) {
      x += width / 2;
      anchor = 1;
    } else {
      anchor = 4;
    }
    switch (sceneCode[element] & 0xff) {
      case 1:
        if (sceneCode[element + 1] != 0) {
          drawRegionFrame(x, y, sceneCode[element + 2] & 0xff, sceneCode[element + 3] & 0xff, sceneCode[element + 4] & 0xff, anchor);
        }
        break;
      case 3:
        if (sceneCode[element + 1] != 0) {
          drawFrame(x, y, sceneCode[element + 2] & 0xff, sceneCode[element + 3] & 0xff, anchor);
        }
        break;
      case 4:
        drawGrid(element, x, y, width, height, 3, 3);
        break;
      case 5:
        if (sceneCode[element + 1] != 0) {
          // Without keepSize, the box uses its own stored width and height instead of the layout
          // rect.
          if (!keepSize) {
            width = sceneCode[element + 2] & 0xff;
            height = sceneCode[element + 3] & 0xff;
          }
          graphics.setClip(0, 0, 176, 208);
          if (sceneCode[element + 13] < 0) {
            // Shadow
            graphics.setColor(sceneCode[element + 10] & 0xff, sceneCode[element + 11] & 0xff, sceneCode[element + 12] & 0xff);
            graphics.fillRect(x + 1, y + 1, width, height);
          }
          // Byte 14 is the alpha. With 255, or in a menu without colorMode, the box is filled
          // opaque and given a border in the colour of bytes 7-9.
          if (colorMode && (sceneCode[element + 14] & 0xff) != 255) {
            // Translucent box
            for (int p = 0; p < width * height; p++) {
              pixelBuffer[p] = (sceneCode[element + 14] & 0xff) << 24 | (sceneCode[element + 4] & 0xff) << 16 | (sceneCode[element + 5] & 0xff) << 8
                  | (sceneCode[element + 6] & 0xff) << 0;
            }
            graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
            break;
          }
          graphics.setColor(sceneCode[element + 4] & 0xff, sceneCode[element + 5] & 0xff, sceneCode[element + 6] & 0xff);
          graphics.fillRect(x, y, width, height);
          graphics.setColor(sceneCode[element + 7] & 0xff, sceneCode[element + 8] & 0xff, sceneCode[element + 9] & 0xff);
          graphics.drawRect(x, y, width - 1, height - 1);
        }
        break;
      case 6:
        if (sceneCode[element + 1] != 0) {
          // Bytes 4 and 5 are a maximum and a current value. A current of 4 out of 10 in a
          // 60-pixel rect shows 24 pixels of the repeated frame.
          if ((sceneCode[element + 5] & 0xff) < sceneCode[element + 4]) {
            width = sceneCode[element + 5] * width / sceneCode[element + 4];
          }
          graphics.setClip(x, y, width, height);
          for (int n = sceneCode[element + 3] & 0xff; n > 0; n--) {
            drawFrame(x, y, sceneCode[element + 2] & 0xff, sceneCode[element + 6] & 0xff, anchor);
            x += getFrameWidth(sceneCode[element + 2] & 0xff);
          }
        }
        break;
      case 7:
        if (sceneCode[element + 1] != 0) {
          int length = expandString(textBuffer, 0, sceneCode[element + 4] & 0xff, sceneCode[element + 5] & 0xff);
          drawTextInternal(x, y, sceneCode[element + 6] & 0xff, textBuffer, 0, length, sceneCode[element + 7] & 0xff, 255, 0x10 | anchor);
        }
        break;
      case 8:
        if (sceneCode[element + 1] != 0) {
          int length = expandString(textBuffer, 0, sceneCode[element + 4] & 0xff, sceneCode[element + 5] & 0xff);
          // The wrapped text is centred on x + width / 2 with anchor 17. When byte 8 is 0, the
          // rect shrinks to the text height and moves down to stay centred before the background
          // is filled.
          int textHeight = wrapText(sceneCode[element + 6] & 0xff, textBuffer, 0, length, width, height);
          if (sceneCode[element + 8] == 0) {
            if (textHeight < height) {
              y += (height - textHeight) / 2;
              height = textHeight;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(sceneCode[element + 9] & 0xff, sceneCode[element + 10] & 0xff, sceneCode[element + 11] & 0xff);
            // 0xFFFFFE marks a transparent background
            if (((sceneCode[element + 9] & 0xff) << 16 | (sceneCode[element + 10] & 0xff) << 8 | sceneCode[element + 11] & 0xff) != 16777214) {
              graphics.fillRect(x - 1, y, width + 4, height);
            }
          }
          // Drawing starts at scrollIndex, so runCursor's paging scrolls this text.
          drawLines(scrollIndex, x + width / 2, y, sceneCode[element + 6] & 0xff, textBuffer, 0, textHeight, sceneCode[element + 7] & 0xff, 255, 17);
        }
        break;
      case 10:
        drawGrid(element, x, y, width, height, 3, 1);
        break;
      case 11:
        drawGrid(element, x, y, width, height, 1, 3);
        break;
      case 12:
        if (sceneCode[element + 1] != 0) {
          // Byte 6 is a signed value, byte 2 the digit count and byte 3 the leading-zero flag.
          int length = formatNumber(sceneCode[element + 6] << 24 >> 24, sceneCode[element + 2], sceneCode[element + 3]);
          drawTextInternal(x, y, sceneCode[element + 4] & 0xff, tempChars, 0, length, sceneCode[element + 5] & 0xff, 255, 0x10 | anchor);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Returns the bytes an element occupies, so callers can step to the next sibling. Fixed types
   * have fixed sizes; grids take one type byte plus the sizes of their 9 or 3 children. A type 10
   * grid of three type 3 images takes 1 + 3 * 4 = 13 bytes. Unknown types take 0.
   */
  private static int skipSize(int element) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    int size = 0;
    switch (sceneCode[element] & 0xff) {
      case 1:
        size = 5;
        break;
      case 3:
        size = 4;
        break;
      case 4:
        element++;
        size++;
        // Grid children are nested elements, each summed from its own position.
        for (int n = 0; n < 9; n++) {
          int s = skipSize(element);
          size += s;
          element += s;
        }
        break;
      case 5:
        size = 15;
        break;
      case 6:
        size = 7;
        break;
      case 7:
        size = 9;
        break;
      case 8:
        size = 13;
        break;
      case 12:
        size = 7;
        break;
      case 10:
      case 11:
        element++;
        size++;
        for (int n = 0; n < 3; n++) {
          int s = skipSize(element);
          size += s;
          element += s;
        }
        break;
      default:
        break;
    }
    return size;
  }

  /**
   * Restores sceneCode from the unpatched code in menuData, undoing all patches. executeOp calls
   * it before and after each call op, so a patch affects only one item.
   */
  private static void copyCodeBlock() {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    int length = objectTableOffset - codeOffset;
    System.arraycopy(menuData, codeOffset, sceneCode, 0, length);
  }

  /**
   * Reads a patch list at dataPos: a count, then per patch a target element, a byte offset, flags
   * and possibly a state index. With apply false the bytes are still consumed, so dataPos ends
   * after the list either way.
   */
  private static void fillCodeBuffer(boolean apply) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    int patchCount = readUnsignedByte();
    for (int p = 0; p < patchCount; p++) {
      int target = readUnsignedByte();
      // Offset 0 addresses byte 1 of the element, which is its visibility byte for most types.
      // Offset 0 with flags 1 and a literal 0 hides the element.
      int pos = readUnsignedByte() + 1 + (sceneCode[(target << 1) + 0] & 0xff | (sceneCode[(target << 1) + 1] & 0xff) << 8);
      int flags = readUnsignedByte();
      int variable = 0;
      if ((flags & 0xc0) != 0) {
        variable = readUnsignedByte();
      }
      int b = 0;
      while (b < (flags & 7)) {
        int value;
        if ((flags & 0x40) != 0) {
          // Whether the scene has something to scroll
          value = 0;
          if (sliderState[7] > 0 || lineCount > linesPerPage) {
            value = 1;
          }
        } else if ((flags & 0x80) != 0) {
          // Bit 7 writes state[variable] most significant byte first: two bytes of 0x0123 become
          // 0x01 and 0x23.
          value = state[variable] >> ((flags & 7) - 1 - b) * 8 & 0xff;
        } else {
          value = readUnsignedByte();
        }
        if (apply) {
          sceneCode[pos] = (byte) value;
        }
        b++;
        pos++;
      }
    }
  }

  /**
   * Interprets one layout op at dataPos and, recursively, its children, drawing elements shifted
   * by offsetX and offsetY. item counts the selectable items met so far and the new count is
   * returned; cursor is matched against this count.
   */
  private static int executeOp(int item, int flags, int offsetX, int offsetY) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    int[] rect = drawRect;
    int opFlags = readUnsignedByte();
    for (int n = 0; n < 4; n++) {
      rect[n] = readUnsignedShort();
    }
    // Bit 0 of flags marks children of a scrolled list. They move by both slider offsets, and when
    // their y falls outside the vertical view they get flag 2, which hides them.
    if ((flags & 1) != 0) {
      flags = 0;
      rect[0] -= sliderState[1];
      rect[1] -= sliderState[6];
      if (rect[1] < 0 || rect[1] >= sliderState[8]) {
        flags = 2;
      }
    }
    rect[0] += offsetX;
    rect[1] += offsetY;
    int childX = rect[0];
    int childY = rect[1];
    int element;
    int childCount;
    int mode;
    // Ops 0 and 1 are containers with a child count and optional normal and selected elements. Op
    // 2 is a leaf element with a mode. Op 3 calls another op by target number.
    if ((opFlags & 3) < 2) {
      int selectedElement = 255;
      element = 255;
      childCount = readUnsignedByte();
      if ((opFlags & 0x80) != 0) {
        element = readUnsignedByte();
      }
      if ((opFlags & 0x40) != 0) {
        selectedElement = readUnsignedByte();
      }
      // Inside the selected item's call, the selected element replaces the normal one.
      if (inCall && selectedElement != 255) {
        element = selectedElement;
      }
      // Bit 0x20 turns on list scrolling for the children; its extra byte is skipped.
      if ((opFlags & 0x20) != 0) {
        readUnsignedByte();
        flags = 1;
      }
      if ((opFlags & 0x10) != 0) {
        childX -= sliderState[1];
      }
      // Saves this container's rect in slots 4..7, where layoutItem reads it while the children
      // are placed.
      System.arraycopy(rect, 0, rect, 4, 4);
      mode = 0;
    } else {
      // A selectable call is selected when cursor equals this item's number, or always when
      // cursorEnabled is 0. It then records where its move word and key table start, so with
      // cursorEnabled 0 the last item drawn wins.
      if ((opFlags & 3) == 3) {
        int target = readUnsignedByte();
        copyCodeBlock();
        fillCodeBuffer(true);
        if ((opFlags & 0x80) != 0) {
          // Selectable item: highlighted when the cursor is on it
          if (cursorEnabled == 0 || cursor == item) {
            inCall = true;
            callReturnPos = dataPos;
          }
          // Skips the 4-byte move word and the length-prefixed key table that runCursor reads
          // later.
          dataPos += 4;
          int skip = readUnsignedByte();
          dataPos += skip;
          item++;
        }
        int returnPos = dataPos;
        // Jumps to the target op and applies the target's own patch list only for the selected
        // item. Afterwards dataPos returns to the byte after the call.
        dataPos = menuData[tableOffset + target * 2 + 0] & 0xff | (menuData[tableOffset + target * 2 + 1] & 0xff) << 8;
        readUnsignedByte();
        fillCodeBuffer(inCall);
        executeOp(item, flags, childX, childY);
        inCall = false;
        copyCodeBlock();
        dataPos = returnPos;
        return item;
      }
      element = readUnsignedByte();
      mode = readUnsignedByte();
      childCount = 0;
    }
    // Hidden items (flag 2) are not drawn, and their children inherit the flag.
    if (element != 255 && (flags & 2) == 0) {
      int elementPos = sceneCode[(element << 1) + 0] & 0xff | (sceneCode[(element << 1) + 1] & 0xff) << 8;
      // The high mode bits choose a menu-specific placement and the low two bits the alignment.
      // Only a mode of exactly 2 makes boxes use their own size.
      layoutItem(menuId, rect, mode >> 2);
      drawElement(elementPos, mode != 2, rect[0], rect[1], rect[2], rect[3], mode & 3);
    }
    for (int n = 0; n < childCount; n++) {
      item = executeOp(item, flags, childX, childY);
    }
    return item;
  }

  /**
   * Walks the scene's state list of 6-byte entries (slot, flags, 32-bit value) and sets varFlags
   * from each. Linked entries (flag 0x40) copy between state[slot] and variables[value] in the
   * requested direction; on restore, the others reset the slot to the value. An entry of 3, 0x45,
   * 20 restores state[3] from variables[20], allowing five values with clamping.
   */
  private static void saveOrRestoreState(boolean save) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    if (sceneOffset >= 0) {
      int savedPos = dataPos;
      dataPos = sceneOffset;
      dataPos += 7;
      int count = readUnsignedByte() / 6;
      for (int n = 0; n < count; n++) {
        int slot = readUnsignedByte();
        int slotFlags = readUnsignedByte();
        varFlags[slot] = (byte) slotFlags;
        int value = readInt();
        if ((slotFlags & 0x40) != 0) {
          if (save) {
            variables[value] = state[slot];
          } else {
            state[slot] = variables[value];
          }
        } else if (!save) {
          state[slot] = value;
        }
      }
      dataPos = savedPos;
    }
  }

  public static void setScene(int scene) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    // The exit hook sees the old scene number, since sceneId changes only below.
    onSceneExit(menuId, sceneId);
    if (menuId == 1 && scene == 1 && pendingRoute != -1) {
      scene = 2;
      GameEngine.beginPendingRoute();
      variables[176] = pendingRoute;
    }
    scrollIndex = 0;
    linesPerPage = -1;
    cursor = 0;
    inCall = false;
    callReturnPos = -1;
    sceneId = scene;
    tableOffset = menuData[4] & 0xff | (menuData[5] & 0xff) << 8;
    codeOffset = menuData[6] & 0xff | (menuData[7] & 0xff) << 8;
    objectTableOffset = menuData[8] & 0xff | (menuData[9] & 0xff) << 8;
    headerPos = menuData[2] & 0xff | (menuData[3] & 0xff) << 8;
    // The scene table starts with a count byte followed by 16-bit offsets. Scene numbers not below
    // the count leave sceneOffset at -1.
    if (sceneId < (menuData[headerPos] & 0xff)) {
      headerPos++;
      headerPos = sceneOffset = menuData[headerPos + sceneId * 2 + 0] & 0xff | (menuData[headerPos + sceneId * 2 + 1] & 0xff) << 8;
      // Bytes 0-5 of the scene record belong to paint. Byte 6 is the cursor flag, and byte 7, the
      // length of the state list, is skipped here.
      headerPos += 6;
      cursorEnabled = readHeaderByte();
      int skip = readHeaderByte();
      headerPos += skip;
      int slider = 0;
      int base = 0;
      while (slider < 2) {
        sliderState[base + 0] = 0;
        sliderState[base + 1] = 0;
        sliderState[base + 2] = -1;
        // Each slider block starts with a size byte. When it is nonzero, the block holds the
        // maximum position, a 16-bit view size and an offset table of size - 3 bytes, so size 7
        // with maximum 1 gives two 16-bit offsets. A size of 0 leaves the maximum at -1.
        int size = readHeaderByte();
        if (size > 0) {
          sliderState[base + 2] = readHeaderByte();
          sliderState[base + 3] = readHeaderShort();
          sliderState[base + 4] = headerPos;
          headerPos += size - 3;
        }
        slider++;
        base += 5;
      }
    } else {
      sceneOffset = -1;
    }
    // state and varFlags are cleared before the state list runs, so slots missing from the list
    // start at 0.
    for (int n = 0; n < 256; n++) {
      state[n] = 0;
      varFlags[n] = 0;
    }
    saveOrRestoreState(false);
    if (savedLanguageIndex >= 0 && menuId == 1) {
      variables[2] = languageIndex = savedLanguageIndex;
      savedLanguageIndex = -1;
    }
    onSceneEnter(menuId, sceneId);
  }

  /**
   * Handles keys through the selected item's table recorded by the last paint, then pages wrapped
   * text and moves the sliders. Returns the keys left unhandled.
   */
  private static int runCursor(int keys) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    int value = 0;
    if (callReturnPos > 0) {
      headerPos = callReturnPos;
      int nextScene = -1;
      int handled = 0;
      // Four signed 6-bit cursor steps, one per direction key, and a button id in the top byte
      int moves = readHeaderInt();
      int button = moves >> 24 & 0xff;
      // The key table starts with its byte length. Each command uses 2 bytes, or 4 when bit 7 adds
      // a condition slot and an alternate argument, plus one more byte for actions 7-9.
      for (int remaining = readHeaderByte(); remaining > 0; remaining -= 2) {
        int command = readHeaderByte();
        int argument = readHeaderByte();
        // The alternate argument is used when state[condition] is 0.
        if ((command & 0x80) != 0) {
          int condition = readHeaderByte();
          value = readHeaderByte();
          remaining -= 2;
          if (state[condition] == 0) {
            argument = value;
          }
        }
        int action = command & 0xf;
        int key = command >> 4 & 7;
        if (action == 7 || action == 9 || action == 8) {
          value = readHeaderByte();
          remaining--;
        }
        // Bits 4-6 of the command choose which key bit fires it; the low nibble is the action.
        if ((keys & 1 << key) != 0) {
          switch (action) {
            case 0:
              saveOrRestoreState(true);
              // fall through
            case 1:
              lastScene = sceneId;
              nextScene = argument;
              break;
            case 2:
              saveOrRestoreState(true);
              // fall through
            case 3:
              nextScene = lastScene;
              break;
            // Steps a state slot within its varFlags range. With 3 values, 2 + 1 stays at 2 when
            // clamping and becomes 0 when wrapping.
            case 4:
              state[argument]++;
              if (state[argument] >= (varFlags[argument] & 0x3f)) {
                if ((varFlags[argument] & 0x80) == 0) {
                  state[argument] = (varFlags[argument] & 0x3f) - 1;
                  break;
                }
                state[argument] -= varFlags[argument] & 0x3f;
              }
              break;
            case 5:
              state[argument]--;
              if (state[argument] < 0) {
                if ((varFlags[argument] & 0x80) == 0) {
                  state[argument] = 0;
                  break;
                }
                state[argument] = (varFlags[argument] & 0x3f) - 1;
              }
              break;
            case 6:
              saveOrRestoreState(true);
              dispatchAction(menuId, argument);
              break;
            case 7:
            case 8:
            case 9:
              variables[value] = argument;
              break;
            default:
              break;
          }
          handled |= 1 << key;
        }
      }
      // The top byte of the move word names a menu-specific button handler, with 255 meaning none;
      // the handler may change keys.
      if (button != 255) {
        keys = handleButton(menuId, sceneId, keys, button);
      }
      // Keys consumed by the table do not also move the cursor.
      keys &= ~handled;
      if (nextScene >= 0) {
        setScene(nextScene);
      }
      // Each key bit has its own signed 6-bit step in the move word: bit 1 uses bits 12-17, bit 2
      // bits 18-23, bit 4 bits 0-5 and bit 8 bits 6-11. A field of 0x3F moves the cursor back by
      // 1.
      if (cursorEnabled != 0) {
        if ((keys & 1) != 0) {
          cursor += moves << 14 >> 26;
        }
        if ((keys & 2) != 0) {
          cursor += moves << 8 >> 26;
        }
        if ((keys & 4) != 0) {
          cursor += moves << 26 >> 26;
        }
        if ((keys & 8) != 0) {
          cursor += moves << 20 >> 26;
        }
        // The vertical slider's table gives each item's offset. The view moves up or down one
        // position at a time until that offset lies between the view start and the view start plus
        // the view size.
        if (sliderState[7] > 0) {
          // Keep the selected item inside the visible part of the list
          int itemOffset = menuData[sliderState[9] + cursor * 2 + 0] & 0xff | (menuData[sliderState[9] + cursor * 2 + 1] & 0xff) << 8;
          while (itemOffset < sliderState[6] && sliderState[5] > 0) {
            sliderState[5]--;
            sliderState[6] = menuData[sliderState[9] + sliderState[5] * 2 + 0] & 0xff | (menuData[sliderState[9] + sliderState[5] * 2 + 1] & 0xff) << 8;
          }
          while (itemOffset > sliderState[6] + sliderState[8] && sliderState[5] < sliderState[7]) {
            sliderState[5]++;
            sliderState[6] = menuData[sliderState[9] + sliderState[5] * 2 + 0] & 0xff | (menuData[sliderState[9] + sliderState[5] * 2 + 1] & 0xff) << 8;
          }
        }
      }
    }
    // Without a vertical slider, keys 4 and 8 page the wrapped text by linesPerPage. Paging stops
    // at the first line, and moves forward only while another page start lies before lineCount.
    if (sliderState[7] < 0) {
      if ((keys & 4) != 0) {
        scrollIndex -= linesPerPage;
        if (scrollIndex < 0) {
          scrollIndex = 0;
        }
      }
      if ((keys & 8) != 0 && scrollIndex + linesPerPage < lineCount) {
        scrollIndex += linesPerPage;
      }
    }
    // Keys 1 and 2 move the horizontal slider; keys 4 and 8 move the vertical one only when there
    // is no cursor.
    updateSlider(keys, 1, 0);
    if (cursorEnabled == 0) {
      updateSlider(keys, 4, 5);
    }
    return keys;
  }

  /**
   * Moves the slider at base by one position: decreaseKey moves it down and the key with twice
   * that bit moves it up, clamped to 0..maximum. It then sets the slider's pixel offset from its
   * offset table. Sliders with a maximum of 0 or less are left alone.
   */
  private static void updateSlider(int keys, int decreaseKey, int base) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    if (sliderState[base + 2] > 0) {
      if ((keys & decreaseKey) != 0) {
        sliderState[base + 0]--;
        if (sliderState[base + 0] < 0) {
          sliderState[base + 0] = 0;
        }
      }
      if ((keys & decreaseKey + decreaseKey) != 0) {
        sliderState[base + 0]++;
        if (sliderState[base + 0] > sliderState[base + 2]) {
          sliderState[base + 0] = sliderState[base + 2];
        }
      }
      sliderState[base + 1] = menuData[sliderState[base + 4] + sliderState[base + 0] * 2 + 0] & 0xff
          | (menuData[sliderState[base + 4] + sliderState[base + 0] * 2 + 1] & 0xff) << 8;
    }
  }

  /**
   * Reads the first record of store "menu" + menuId into variables as 256 big-endian ints. Returns
   * 0 on success, 1 when the store is missing or reading fails, and 2 when closing fails. A record
   * shorter than 1024 bytes leaves the remaining values 0.
   */
  private static int loadSavedRecord() {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    RecordStore store = null;
    int result = 0;
    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("menu").append(menuId).toString(), false);
      System.gc();
      byte[] record = new byte[1024];
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      store.getRecord(records.nextRecordId(), record, 0);
      records.destroy();
      int n = 0;
      int pos = 0;
      while (n < 256) {
        variables[n] = (record[pos + 0] & 0xff) << 24 | (record[pos + 1] & 0xff) << 16 | (record[pos + 2] & 0xff) << 8
            | (record[pos + 3] & 0xff) << 0;
        n++;
        pos += 4;
      }
    } catch (Exception e) {
      result = 1;
    }
    System.gc();
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
        result = 2;
      }
    }
    return result;
  }

  /**
   * Writes variables as 256 big-endian ints into a fresh store holding one record. Deleting the
   * old store first makes the new record the first one loadSavedRecord finds. Returns 1 if
   * deleting failed, as when no store existed yet, 2 if writing failed and 3 if closing failed.
   */
  private static int saveRecord() {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    RecordStore store = null;
    int result = 0;
    System.gc();
    byte[] record = new byte[1024];
    int n = 0;
    int pos = 0;
    while (n < 256) {
      record[pos + 0] = (byte) (variables[n] >> 24 & 0xff);
      record[pos + 1] = (byte) (variables[n] >> 16 & 0xff);
      record[pos + 2] = (byte) (variables[n] >> 8 & 0xff);
      record[pos + 3] = (byte) (variables[n] >> 0 & 0xff);
      n++;
      pos += 4;
    }
    try {
      RecordStore.deleteRecordStore(new StringBuffer().append("menu").append(menuId).toString());
    } catch (Exception e) {
      result = 1;
    }
    try {
      store = RecordStore.openRecordStore(new StringBuffer().append("menu").append(menuId).toString(), true);
      store.addRecord(record, 0, 1024);
    } catch (Exception e) {
      result = 2;
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
        result = 3;
      }
    }
    return result;
  }

  /**
   * Sets up menu-specific data after variables has been cleared and before the first scene is
   * entered; any exception is swallowed.
   */
  private static void initMenu(int menu) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    try {
      switch (menu) {
        case 1:
          {
            // Full-screen buffer of 176 * 208 ints for translucent boxes.
            pixelBuffer = new int[36608];
            colorMode = true;
            try {
              int start = 0;
              // The version must contain two dots; a missing one throws, which is caught and
              // leaves the remaining parts 0.
              String version = GameMIDlet.getAppProperty("MIDlet-Version");
              if (version != null) {
                int firstDot = version.indexOf('.', start);
                versionParts[0] = Integer.parseInt(version.substring(start, firstDot));
                firstDot++;
                int secondDot = version.indexOf('.', firstDot);
                versionParts[1] = Integer.parseInt(version.substring(firstDot, secondDot));
                secondDot++;
                versionParts[2] = Integer.parseInt(version.substring(secondDot, version.length()));
              }
            } catch (Exception e) {}
            pairings = new byte[11][2];
            teamData = readResource("teamdata.bin");
            shirtData = readResource("mshirt.png");
            // Groups 0 and 1 are replaced by two-slot arrays, which refreshMatchView and
            // changeSelection fill with shirt images and icons.
            images[0] = null;
            images[0] = new Image[2];
            palette = new int[2][10];
            positionTable = new int[11][2];
            icons = new Image[6];
            icons[0] = GameMIDlet.createMIDletImage("/mlb01.png");
            icons[1] = GameMIDlet.createMIDletImage("/mlb02.png");
            icons[2] = GameMIDlet.createMIDletImage("/mlb03.png");
            icons[3] = GameMIDlet.createMIDletImage("/mlb04.png");
            icons[4] = GameMIDlet.createMIDletImage("/mlb05.png");
            icons[5] = GameMIDlet.createMIDletImage("/mlb06.png");
            images[1] = null;
            images[1] = new Image[2];
            // These defaults are overwritten by the saved record when it exists, and then by
            // options carried back from menu 3.
            variables[0] = 1;
            variables[1] = 1;
            variables[3] = 1;
            loadSavedRecord();
            if (savedOption0 == 1) {
              variables[0] = 1;
            } else if (savedOption0 == 0) {
              variables[0] = 0;
            }
            if (savedOption1 == 1) {
              variables[1] = 1;
            } else if (savedOption1 == 0) {
              variables[1] = 0;
            }
            SoundPlayer.setEnabled(variables[0] != 0);
            break;
          }
        // Menu 3 keeps the second option in variables[16] instead of variables[1].
        case 3:
          if (savedOption0 == 1) {
            variables[0] = 1;
          } else if (savedOption0 == 0) {
            variables[0] = 0;
          }
          if (savedOption1 == 1) {
            variables[16] = 1;
            break;
          }
          if (savedOption1 == 0) {
            variables[16] = 0;
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {}
  }

  /**
   * Runs from unloadMenu while variables still exists. Menu 1 keeps its two options, stops sound,
   * and saves its own record plus, once a language is known, the settings record of menu 30; then
   * it drops the team data. Menu 3 only keeps its options.
   */
  private static void releaseMenu(int menu) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    switch (menu) {
      case 1:
        {
          if (variables != null) {
            savedOption0 = (byte) variables[0];
            savedOption1 = (byte) variables[1];
          }
          SoundPlayer.stop();
          pixelBuffer = null;
          if (variables != null) {
            saveRecord();
            if (languageIndex >= 0) {
              int currentMenu = menuId;
              menuId = 30;
              saveRecord();
              menuId = currentMenu;
            }
          }
          teamData = null;
          pairings = (byte[][]) null;
          shirtData = null;
          if (palette != null) {
            palette[0] = null;
            palette[1] = null;
          }
          palette = (int[][]) null;
          positionTable = (int[][]) null;
          if (icons != null) {
            icons[0] = null;
            icons[1] = null;
            icons[2] = null;
            icons[3] = null;
            icons[4] = null;
            icons[5] = null;
          }
          icons = null;
          System.gc();
          break;
        }
      case 3:
        if (variables != null) {
          savedOption0 = (byte) variables[0];
          savedOption1 = (byte) variables[16];
        }
        break;
      default:
        break;
    }
  }

  /**
   * Prepares scene-specific state for menus 1 and 2, after the state list has been applied.
   */
  private static void onSceneEnter(int menu, int scene) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    switch (menu) {
      case 1:
        switch (scene) {
          case 0:
            GameEngine.fillFormationPositions(variables[203], variables[202], positionTable);
            fillSelectionState();
            buildLineup(false);
            break;
          case 5:
            state[200] = versionParts[0];
            state[201] = versionParts[1];
            state[202] = versionParts[2];
            break;
          case 6:
            variables[2] = languageIndex;
            variables[0] = savedOption0;
            break;
          case 10:
          case 11:
          case 12:
            {
              // Picks a random group 0-4 and team 0-10 for the other side; if both match the
              // player's pick, the team number is moved up by one.
              int seed = random.nextInt();
              state[2] = (seed >> 2 & 0xff) % 5;
              state[3] = (seed >> 6 & 0xff) % 11;
              if (state[0] == state[2] && state[1] == state[3]) {
                state[3]++;
              }
              refreshMatchView(scene == 12);
              break;
            }
          case 14:
            // Copies the league settings (variables 10-29 and 164-171) into the working values
            // that the lineup and match screens use, then builds the round's fixtures.
            variables[230] = variables[169];
            variables[232] = variables[169];
            variables[200] = variables[170];
            variables[162] = 1;
            for (int n = 0; n < 20; n++) {
              variables[210 + n] = variables[10 + n];
            }
            variables[202] = variables[167];
            variables[203] = variables[168];
            variables[5] = variables[164];
            variables[6] = variables[165];
            variables[7] = variables[166];
            buildPairings(variables[163], variables[171]);
            break;
          case 15:
            fillNames(0, variables[230]);
            GameEngine.fillFormationPositions(3, state[1], positionTable);
            break;
          case 16:
            fillNames(0, variables[230]);
            GameEngine.fillFormationPositions(state[1], variables[202], positionTable);
            setFormation();
            break;
          case 17:
            buildLineup(true);
            break;
          case 21:
            setupMatch(state[0]);
            break;
          case 22:
            // The ranking list is sized for 22 teams, so its vertical slider maximum shrinks by
            // the missing ones, e.g. by 4 for 18 teams.
            sliderState[7] -= 22 - variables[171];
            fillNames(0, variables[230]);
            sortRanking();
            break;
          case 23:
            buildPairings(variables[163], variables[171]);
            // Fixtures take half as many rows, so 18 teams shorten the list by 2.
            sliderState[7] -= (22 - variables[171]) / 2;
            fillNames(0, variables[230]);
            // The player's score is packed with home goals in the low half and away goals in the
            // high half; sidesSwapped decides which engine team counts as home.
            if (GameEngine.sidesSwapped) {
              applyResults(GameEngine.teamStats[1][8] | GameEngine.teamStats[0][8] << 16);
            } else {
              applyResults(GameEngine.teamStats[0][8] | GameEngine.teamStats[1][8] << 16);
            }
            // Rounds run from 0 to teamCount - 2, and the counter goes up when this scene is left,
            // so with 18 teams this is true after round 16.
            if (variables[163] + 1 == variables[171] - 1) {
              state[0] = 1;
            }
            break;
          case 26:
            variables[5] = GameEngine.tactics[0] - 1;
            variables[6] = GameEngine.tactics[1] - 1;
            variables[7] = GameEngine.tactics[2] - 1;
            break;
          case 28:
          case 30:
            fillNames(0, variables[230]);
            findPairing();
            state[1] = variables[233];
            state[3] = variables[234];
            state[100] = variables[163] + 1;
            state[101] = variables[171] - 1;
            refreshMatchView(true);
            break;
          case 29:
            sortRanking();
            // state[10] holds the first team of the sorted table, so this flags the player's team
            // finishing top.
            if (state[10] == variables[170]) {
              state[0] = 1;
            }
            variables[162] = 0;
            break;
          case 31:
            // Loads /congrats.png into group 2's first image; the exit hook loads /mbg.png back.
            images[2][0] = null;
            System.gc();
            try {
              images[2][0] = GameMIDlet.createMIDletImage("/congrats.png");
            } catch (Exception e) {
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        if (scene == 1) {
          variables[0] = languageIndex;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Stores the results of the scene being left before setScene moves on.
   */
  private static void onSceneExit(int menu, int scene) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    switch (menu) {
      case 1:
        switch (scene) {
          case 0:
            // In league mode (variables[172] equal to 2), the edited lineup is copied back to the
            // league lineup; scenes 15-17 do the same for the formation and tactics.
            if (variables[172] == 2) {
              for (int n = 0; n < 20; n++) {
                variables[10 + n] = variables[210 + n];
              }
            }
            break;
          case 6:
            {
              saveRecord();
              // Scene 6 edits variables[2]; a changed language reloads the text and saves the
              // settings record.
              if (languageIndex != variables[2]) {
                languageIndex = variables[2];
                loadLanguageData(menuId);
                int currentMenu = menuId;
                menuId = 30;
                saveRecord();
                menuId = currentMenu;
              }
              break;
            }
          case 15:
          case 16:
            if (variables[172] == 2) {
              variables[167] = variables[202];
              variables[168] = variables[203];
            }
            break;
          case 17:
            if (variables[172] == 2) {
              variables[164] = variables[5];
              variables[165] = variables[6];
              variables[166] = variables[7];
            }
            break;
          case 18:
            saveRecord();
            break;
          case 23:
            variables[163]++;
            break;
          case 31:
            images[2][0] = null;
            System.gc();
            try {
              images[2][0] = GameMIDlet.createMIDletImage("/mbg.png");
            } catch (Exception e) {
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        if (scene == 1) {
          // Menu 2 scene 1 is the language choice: the choice is remembered, written to the
          // settings record, and the text is reloaded.
          savedLanguageIndex = languageIndex = variables[0];
          int currentMenu = menuId;
          menuId = 30;
          saveRecord();
          menuId = currentMenu;
          loadLanguageData(menuId);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Menu-specific handlers named by the top byte of the selected item's move word. Keys 0x50
   * confirm, and keys 1 and 2 change a selection. Returns keys, which runCursor then uses for
   * cursor moves.
   */
  private static int handleButton(int menu, int scene, int keys, int button) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    switch (menu) {
      case 1:
        switch (button) {
          case 1:
          case 2:
          case 4:
            // Buttons 1, 2 and 4 start a non-league game. Only button 1 also changes the team
            // selection; confirming sets variables[172] to 3 for button 4 and to 1 otherwise.
            if ((keys & 3) != 0 && button == 1) {
              changeSelection(keys, 1);
            }
            if ((keys & 0x50) != 0) {
              if (button == 4) {
                variables[172] = 3;
              } else {
                variables[172] = 1;
              }
              GameEngine.gameMode = 1;
              // Team record byte 27 holds the default formation in its high nibble and a tactic in
              // its low nibble, and byte 28 holds two more tactics. The lineup starts in record
              // order.
              int team = readDataShort(readDataShort(variables[230] * 2 + 1) + 1 + variables[200] * 2);
              variables[202] = teamData[team + 27] >> 4 & 0xf;
              variables[203] = 3;
              variables[5] = teamData[team + 28] & 0xf;
              variables[6] = teamData[team + 28] >> 4 & 0xf;
              variables[7] = teamData[team + 27] & 0xf;
              for (int n = 0; n < 20; n++) {
                variables[210 + n] = n;
              }
            }
            break;
          case 3:
            GameEngine.gameMode = 1;
            variables[172] = 2;
            break;
          case 25:
            if ((keys & 0x50) != 0) {
              variables[232] = 0;
              variables[201] = 1;
              GameEngine.gameMode = 2;
            }
            break;
          case 26:
            if ((keys & 0x50) != 0) {
              variables[232] = 0;
              variables[201] = 1;
              GameEngine.gameMode = 4;
            }
            break;
          case 27:
            if ((keys & 0x50) != 0) {
              variables[232] = 0;
              variables[201] = 1;
              GameEngine.gameMode = 3;
            }
            break;
          case 28:
            if ((keys & 3) != 0) {
              changeSelection(keys, 1);
            }
            if ((keys & 0x50) != 0) {
              // Confirming the league team reads the group's team count and shuffles teamCount - 1
              // round numbers. It also clears the 22 * 5 table values and sets the league
              // formation, tactics and lineup.
              int group = readDataShort(variables[169] * 2 + 1);
              variables[171] = teamData[group];
              shuffleOrder(variables[171] - 1);
              variables[163] = 0;
              for (int n = 0; n < 110; n++) {
                variables[30 + n] = 0;
              }
              int team = readDataShort(group + 1 + variables[170] * 2);
              variables[167] = teamData[team + 27] >> 4 & 0xf;
              variables[168] = 3;
              variables[164] = teamData[team + 28] & 0xf;
              variables[165] = teamData[team + 28] >> 4 & 0xf;
              variables[166] = teamData[team + 27] & 0xf;
              for (int n = 0; n < 20; n++) {
                variables[10 + n] = n;
              }
            }
            break;
          case 29:
            if ((keys & 3) != 0) {
              changeSelection(keys, 2);
            }
            break;
          case 30:
            if ((keys & 0xc) != 0) {
              setupMatch(state[0]);
            }
            break;
          case 31:
            if ((keys & 3) != 0) {
              GameEngine.fillFormationPositions(3, state[1], positionTable);
            }
            break;
          case 32:
            if ((keys & 3) != 0) {
              GameEngine.fillFormationPositions(state[1], variables[202], positionTable);
            }
            setFormation();
            break;
          case 33:
            if ((keys & 3) != 0) {
              SoundPlayer.setEnabled(state[0] != 0);
              if (state[0] != 0) {
                if (GameEngine.interruptMode != 0) {
                  GameEngine.clearKeys();
                  GameEngine.interruptMode = 2;
                  GameEngine.previousState = GameEngine.gameState;
                  GameEngine.gameState = GameEngine.waitState;
                  GameEngine.setScreen(10);
                  break;
                }
                SoundPlayer.play(0, false);
                break;
              }
              SoundPlayer.stop();
            }
            break;
          case 34:
            if ((keys & 0x50) != 0) {
              variables[232] = 0;
              variables[201] = 1;
              GameEngine.gameMode = 5;
            }
            break;
          default:
            break;
        }
        // Buttons 5-24 are lineup slots 0-19 on confirm. state[9] equal to 255 means no first pick
        // yet; the picked slot is marked with 16777215 until fillSelectionState rewrites it.
        if (button >= 5 && button <= 24 && (keys & 0x50) != 0) {
          // Lineup: the first pick is marked, the second swaps the two players
          int first = button - 5;
          if (state[9] == 255) {
            state[9] = first;
            state[10 + first] = 16777215;
            break;
          }
          int second = state[9];
          if (second != first) {
            if (second < first) {
              int temp = second;
              second = first;
              first = temp;
            }
            boolean allowed = true;
            // In hard mode a starter-bench swap counts as a substitution; any other swap may not
            // give slot 0 a player flagged above 1.
            if (hardMode) {
              // At most three substitutions, none for flagged players
              if (first < 11 && second >= 11) {
                if (playerFlags[first] != 2 && playerFlags[second] <= 1 && swapCount <= 2) {
                  swapCount++;
                } else {
                  allowed = false;
                }
              } else if (first == 0 && playerFlags[second] > 1) {
                allowed = false;
              }
            }
            if (allowed) {
              int player = variables[210 + first];
              variables[210 + first] = variables[210 + second];
              variables[210 + second] = player;
              byte flag = playerFlags[first];
              playerFlags[first] = playerFlags[second];
              playerFlags[second] = flag;
              // The player moved to the bench gets the value 4, so the bench test above refuses to
              // bring him back.
              if (hardMode && first < 11 && second >= 11) {
                playerFlags[second] |= 4;
              }
            }
            buildLineup(false);
          }
          state[9] = 255;
          fillSelectionState();
        }
        break;
      case 3:
        if (button == 1 && (keys & 0x40) != 0) {
          SoundPlayer.setEnabled(state[0] != 0);
          if (state[0] != 0) {
            if (GameEngine.interruptMode != 0) {
              saveOrRestoreState(true);
              GameEngine.clearKeys();
              GameEngine.interruptMode = 3;
              GameEngine.previousState = GameEngine.gameState;
              GameEngine.gameState = GameEngine.waitState;
              GameEngine.setScreen(10);
              break;
            }
          }
          SoundPlayer.playTrack(0, false);
        }
        break;
      default:
        break;
    }
    return keys;
  }

  /**
   * Runs an action from a key table entry after the state has been saved. In menu 1, action 0,
   * action 2, and action 4 in hard mode go on to the match start after the inner switch; the
   * others leave through the label.
   */
  private static void dispatchAction(int menu, int action) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    actions:
    switch (menu) {
      case 1:
        {
          switch (action) {
            case 0:
              {
                for (int n = 0; n < 20; n++) {
                  playerFlags[n] = 0;
                }
                // Only the low two bits of a random value are kept, so matchVariant is 0-3.
                GameEngine.matchVariant = random.nextInt() & 0xffff & 3;
                swapCount = 0;
                hardMode = false;
                GameEngine.substitutionMode = false;
                GameEngine.viewOption = variables[9];
                variables[175] = 1;
                for (int n = 0; n < 20; n++) {
                  GameEngine.lineup[n] = (byte) variables[210 + n];
                }
                if (variables[172] == 2) {
                  // League mode picks a random entry allowed by this group's mask for the round.
                  // The loop ends only when it hits a set bit in 0..5, so every mask used needs
                  // one.
                  byte mask = playerMasks[variables[169]][variables[163]];
                  int pick;
                  do {
                    pick = (random.nextInt() & 0xffff) % 6;
                  } while ((mask & 1 << pick) == 0);
                  GameEngine.matchCondition = pickOrder[pick];
                  break;
                }
                GameEngine.matchCondition = variables[8];
                break;
              }
            case 1:
              {
                if (variables != null) {
                  saveRecord();
                  int currentMenu = menuId;
                  menuId = 30;
                  saveRecord();
                  menuId = currentMenu;
                }
                GameEngine.setScreen(9);
                break actions;
              }
            case 2:
              break;
            case 3:
              {
                hardMode = false;
                GameEngine.substitutionMode = false;
                GameEngine.nextMenu = 1;
                GameEngine.gameState = 4;
                GameEngine.setScreen(3);
                setScene(1);
                break actions;
              }
            case 4:
              if (hardMode) {
                // In hard mode, action 4 starts the match the same way action 2 does.
                dispatchAction(menu, 2);
                return;
              }
              setScene(1);
              break actions;
            case 5:
              {
                if (variables != null) {
                  saveRecord();
                  int currentMenu = menuId;
                  menuId = 30;
                  saveRecord();
                  menuId = currentMenu;
                }
                try {
                  Thread.sleep(2L);
                  Thread.yield();
                  System.out.println(new StringBuffer().append("browsing for ")
                      .append(browseUrl).toString());
                  GameMIDlet.platformRequest(browseUrl);
                  Thread.sleep(2L);
                  Thread.yield();
                } catch (Exception e) {}
                GameEngine.midlet.destroyApp(true);
                GameMIDlet.notifyDestroyed();
                break actions;
              }
            default:
              break actions;
          }
          // Start the match
          SoundPlayer.stop();
          GameEngine.secondOption = variables[1];
          prepareMatchScreen();
          GameEngine.gameState = 6;
          GameEngine.setScreen(5);
          GameEngine.paused = false;
          // Tactics are stored one higher in the engine, matching the - 1 in scene 26's entry
          // hook.
          GameEngine.tactics[0] = (byte) (variables[5] + 1);
          GameEngine.tactics[1] = (byte) (variables[6] + 1);
          GameEngine.tactics[2] = (byte) (variables[7] + 1);
          break;
        }
      case 2:
        switch (action) {
          case 0:
          case 1:
            {
              // Menu 2's first two actions store their own number as option 0, then apply the
              // settings.
              savedOption0 = (byte) action;
              GameEngine.setScreen(3);
              GameEngine.gameState = 4;
              GameEngine.applySettings();
              GameEngine.clearKeys();
              break;
            }
          default:
            break;
        }
        break;
      case 3:
        switch (action) {
          case 0:
            {
              // When an interrupt mode is active and state[0] is set, the engine passes through
              // wait screen 10 before returning; otherwise screen 6 is shown.
              if (GameEngine.interruptMode != 0 && state[0] != 0) {
                GameEngine.clearKeys();
                GameEngine.previousState = GameEngine.gameState;
                GameEngine.gameState = 6;
                GameEngine.returnState = GameEngine.waitState;
                GameEngine.returnPending = true;
                GameEngine.setScreen(10);
                break;
              }
              GameEngine.setScreen(6);
              break;
            }
          case 1:
            {
              hardMode = false;
              GameEngine.substitutionMode = false;
              GameEngine.nextMenu = -1;
              GameEngine.gameState = 4;
              GameEngine.setScreen(3);
              GameEngine.paused = false;
              break;
            }
          case 2:
          case 3:
            {
              if (action == 2) {
                GameEngine.nextMenu = 26;
              } else {
                GameEngine.nextMenu = 4;
              }
              hardMode = true;
              GameEngine.gameState = 4;
              GameEngine.setScreen(3);
              GameEngine.paused = false;
              break;
            }
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  // rect holds x, y, width, height followed by the original values at 4..7
  private static void layoutItem(int menu, int[] rect, int mode) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    switch (menu) {
      case 1:
        if (mode == 1) {
          rect[0] = rect[4];
          rect[1] = rect[5] + rect[7] / 2;
        }
        // rect[6] - rect[2] is the parent width minus the item width, the room left. A parent at x
        // 10 with width 170, an item width of 10 and a position of 80 << 16 give x = 10 + 80 * 160
        // / 160 = 90.
        if (mode >= 2 && mode <= 11) {
          // Player positions are 16.16 pitch coordinates on a 160 x 96 field
          rect[0] = rect[4] + (positionTable[mode - 1][1] >> 16) * (rect[6] - rect[2]) / 160;
          rect[1] = rect[5] + (positionTable[mode - 1][0] >> 16) * (rect[7] - rect[3]) / 96;
        }
        if (mode == 30) {
          rect[0] = rect[4] + (rect[6] - rect[2]) / 2;
          rect[1] = rect[5] + (rect[7] - rect[3]) / 4;
          if (state[1] == 4) {
            rect[1] -= (rect[7] - rect[3]) / 6;
          }
          if (state[1] == 3) {
            rect[1] -= (rect[7] - rect[3]) / 8;
          }
        } else if (mode == 31) {
          rect[0] = rect[4] + (rect[6] - rect[2]) / 2;
          rect[1] = rect[5] + (rect[7] - rect[3]) * 3 / 4;
          if (state[1] == 4) {
            rect[1] += (rect[7] - rect[3]) / 4;
          }
          if (state[1] == 3) {
            rect[1] += (rect[7] - rect[3]) / 8;
          }
        } else if (mode == 32) {
          rect[0] = rect[4] + (rect[6] - rect[2]) * 3 / 4;
          rect[1] = rect[5] + (rect[7] - rect[3]) / 2;
          if (state[1] == 3) {
            rect[0] -= (rect[6] - rect[2]) / 8;
          }
        }
        if (state[1] == 1 && mode >= 30 && mode <= 32) {
          rect[0] -= (rect[6] - rect[2]) / 8;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Loads match scenario index from matchTable into the team variables. It builds run-time string
   * table 0 with four entries: both team names, the two-digit value as text, and the score as 'a -
   * b'.
   */
  private static void setupMatch(int index) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    state[4] = index + 1;
    // The entry count comes first; each entry after it is a 16-bit length followed by its
    // characters.
    dynamicStrings[0][0] = 4;
    int pos = 1;
    int row = index * 13;
    variables[230] = matchTable[row + 0];
    variables[232] = matchTable[row + 2];
    variables[200] = matchTable[row + 1];
    variables[201] = matchTable[row + 3];
    int homeGroup = readDataShort(matchTable[row + 0] * 2 + 1);
    pos = fillNameEntry(0, readDataShort(matchTable[row + 1] * 2 + homeGroup + 1), pos);
    int awayGroup = readDataShort(matchTable[row + 2] * 2 + 1);
    pos = fillNameEntry(0, readDataShort(matchTable[row + 3] * 2 + awayGroup + 1), pos);
    dynamicStrings[0][pos + 0] = 2;
    dynamicStrings[0][pos + 1] = 0;
    // A value of 27 becomes the characters '2' and '7'.
    dynamicStrings[0][pos + 2] = (byte) (matchTable[row + 4] / 10 + 48);
    dynamicStrings[0][pos + 3] = (byte) (matchTable[row + 4] % 10 + 48);
    pos += 4;
    dynamicStrings[0][pos + 0] = 5;
    dynamicStrings[0][pos + 1] = 0;
    dynamicStrings[0][pos + 2] = (byte) (matchTable[row + 5] + 48);
    dynamicStrings[0][pos + 3] = 32;
    dynamicStrings[0][pos + 4] = 45;
    dynamicStrings[0][pos + 5] = 32;
    dynamicStrings[0][pos + 6] = (byte) (matchTable[row + 6] + 48);
    // Seeds the selection state from columns 7 and 8.
    state[1] = matchTable[row + 7];
    state[2] = matchTable[row + 8] + 1;
    state[3] = matchTable[row + 8] + 3;
  }

  /**
   * Rebuilds the two-side selection view from state[0..3], a group and a team per side: names,
   * ratings, team selector ranges, palettes, shirt images and group icons.
   */
  private static void refreshMatchView(boolean checkKitClash) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    fillNames(0, state[0]);
    fillNames(1, state[2]);
    state[10] = computeRating(state[0], state[1]);
    state[11] = computeRating(state[2], state[3]);
    // Each team selector may take as many values as its group has teams, and wraps around.
    varFlags[1] = (byte) (teamData[readDataShort(state[0] * 2 + 1)] | 0x80);
    varFlags[3] = (byte) (teamData[readDataShort(state[2] * 2 + 1)] | 0x80);
    setupPalettes(state[0], state[1], state[2], state[3], checkKitClash);
    images[0][0] = GameEngine.createShirtImage(shirtData, shirtData.length, palette[0]);
    images[0][1] = GameEngine.createShirtImage(shirtData, shirtData.length, palette[1]);
    images[1][0] = icons[state[0]];
    images[1][1] = icons[state[2]];
  }

  /**
   * Runs after the key table has stepped a selection value. Cursors 0-1 edit side 0 and cursors
   * 2-3 side 1, with the team slot at the odd index. mode 2 is the two-sided selection that also
   * refreshes side 1.
   */
  private static void changeSelection(int keys, int mode) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    int slot = cursor / 2 * 2 + 1;
    byte count = teamData[readDataShort(state[slot - 1] * 2 + 1)];
    // On a group row, the team selector's range and names follow the new group.
    if ((cursor & 1) == 0) {
      varFlags[slot] = (byte) (count | 0x80);
      fillNames(cursor / 2, state[slot - 1]);
    }
    // Two-player mode: skip the team already taken by the other side
    do {
      if (state[1] == state[3] && state[0] == state[2] && mode == 2) {
        if ((keys & 1) != 0) {
          state[slot]--;
        } else {
          state[slot]++;
        }
      }
      // Wraps a team index outside 0..count - 1 around to the other end.
      if (state[slot] < 0) {
        state[slot] = count - 1;
      }
      if (state[slot] >= count) {
        state[slot] = 0;
      }
    } while (state[1] == state[3] && state[0] == state[2] && mode == 2);
    setupPalettes(state[0], state[1], state[2], state[3], mode == 2);
    images[0][0] = GameEngine.createShirtImage(shirtData, shirtData.length, palette[0]);
    images[1][0] = icons[state[0]];
    state[10] = computeRating(state[0], state[1]);
    if (mode == 2) {
      images[0][1] = GameEngine.createShirtImage(shirtData, shirtData.length, palette[1]);
      images[1][1] = icons[state[2]];
      state[11] = computeRating(state[2], state[3]);
    }
  }

  /**
   * Fills both palettes from kit colour bytes of the two team records; kit offsets 0 and 4 select
   * bytes 19-22 or 23-26. When checkKitClash is set and the main colours compare equal, other kit
   * combinations are tried.
   */
  private static void setupPalettes(int homeGroup, int homeTeam, int awayGroup, int awayTeam, boolean checkKitClash) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    int[] teams = {0, 0};
    int[] kits = {0, 4};
    teams[0] = readDataShort(homeTeam * 2 + readDataShort(homeGroup * 2 + 1) + 1);
    teams[1] = readDataShort(awayTeam * 2 + readDataShort(awayGroup * 2 + 1) + 1);
    if (checkKitClash && samePosition(teams[0], teams[1], kits[0], kits[1])) {
      kits[1] = 0;
      if (samePosition(teams[0], teams[1], kits[0], kits[1])) {
        kits[0] = 4;
        if (samePosition(teams[0], teams[1], kits[0], kits[1])) {
          kits[0] = 4;
        }
      }
    }
    // Colour entries are 4 bytes, little endian, with RGB in the low 24 bits. Byte 3 of each main
    // colour's entry goes to GameEngine.
    int colorTable = teamData[0] * 2 + 1;
    GameEngine.homeKitColor = teamData[colorTable + (teamData[teams[0] + 20 + kits[0]] & 0x3f) * 4 + 3];
    GameEngine.awayKitColor = teamData[colorTable + (teamData[teams[1] + 20 + kits[1]] & 0x3f) * 4 + 3];
    for (int side = 0; side < 2; side++) {
      // Bits 6-7 of the main colour byte choose how palette slots 0, 1 and 3 use the main colour
      // and the colour named at byte 21 + kit.
      int style = teamData[teams[side] + 20 + kits[side]] >> 6 & 3;
      palette[side][1] = readDataInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
      palette[side][2] = readDataInt(colorTable + teamData[teams[side] + 19 + kits[side]] * 4) & 0xffffff;
      palette[side][4] = readDataInt(colorTable + teamData[teams[side] + 22 + kits[side]] * 4) & 0xffffff;
      switch (style) {
        case 0:
          palette[side][3] = readDataInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
          palette[side][0] = readDataInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
          break;
        case 1:
          palette[side][3] = readDataInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
          palette[side][0] = readDataInt(colorTable + (teamData[teams[side] + 21 + kits[side]] & 0x3f) * 4) & 0xffffff;
          break;
        case 2:
          palette[side][3] = readDataInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
          palette[side][0] = readDataInt(colorTable + (teamData[teams[side] + 21 + kits[side]] & 0x3f) * 4) & 0xffffff;
          palette[side][1] = readDataInt(colorTable + (teamData[teams[side] + 21 + kits[side]] & 0x3f) * 4) & 0xffffff;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Writes per-slot values for formation variables[202]. With row {1, 4, 4, 2, 9}, state[10] gets
   * slotCounts[0][0], state[11..14] get slotCounts[0][1], and so on up to state[29].
   */
  private static void fillSelectionState() {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    int index = 10;
    int formation = variables[202] + 1;
    for (int line = 0; line < 5; line++) {
      for (int n = slotCounts[formation][line]; n > 0; n--) {
        state[index] = slotCounts[0][line];
        index++;
      }
    }
    index = 30;
    int formationIndex = variables[202];
    for (int n = 0; n < 11; n++) {
      state[index] = slotIndexTable[formationIndex][n];
      index++;
    }
  }

  // League table: five ints per team from variables[30]: points, wins, draws, losses, goal difference
  private static void sortRanking() {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    byte[] order = new byte[22];
    int teamCount = variables[171];
    for (int n = 0; n < teamCount; n++) {
      order[n] = (byte) n;
    }
    boolean swapped = true;
    while (swapped) {
      swapped = false;
      for (int n = 0; n < teamCount - 1; n++) {
        byte current = order[n];
        byte next = order[n + 1];
        // Bubble sort with the most points first and ties broken by goal difference; teams that
        // are equal on both keep their order.
        if (variables[30 + current * 5] < variables[30 + next * 5] || variables[30 + current * 5] == variables[30 + next * 5] && variables[34 + current * 5] < variables[34 + next * 5]) {
          order[n] = next;
          order[n + 1] = current;
          swapped = true;
        }
      }
    }
    // Six state slots per place: the team number, then its five table values.
    for (int n = 0; n < teamCount; n++) {
      byte team = order[n];
      state[10 + n * 6] = team;
      state[11 + n * 6] = variables[30 + team * 5];
      state[12 + n * 6] = variables[31 + team * 5];
      state[13 + n * 6] = variables[32 + team * 5];
      state[14 + n * 6] = variables[33 + team * 5];
      state[15 + n * 6] = variables[34 + team * 5];
    }
  }

  /**
   * Little-endian 16-bit read from teamData.
   */
  private static int readDataShort(int pos) {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    return teamData[pos + 0] & 0xff | (teamData[pos + 1] & 0xff) << 8;
  }

  private static int readDataInt(int pos) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    return teamData[pos + 0] & 0xff | (teamData[pos + 1] & 0xff) << 8 | (teamData[pos + 2] & 0xff) << 16 | (teamData[pos + 3] & 0xff) << 24;
  }

  /**
   * Maps byte 29 of the team record to a rating of ((b - 56) * 91 >> 8) * 10. A byte of 86 gives
   * 30 * 91 = 2730, >> 8 gives 10, so the rating is 100; a byte of 56 gives 0.
   */
  private static int computeRating(int group, int team) {
    if (keyB != ConstantTable.values[19]) {
      return 0;
    }
    return ((teamData[readDataShort(readDataShort(group * 2 + 1) + team * 2 + 1) + 29] - 56) * 91 >> 8) * 10;
  }

  /**
   * Builds run-time table slot from the team names of group: a count byte, then one entry per
   * team.
   */
  private static void fillNames(int slot, int group) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    int groupPos = readDataShort(group * 2 + 1);
    byte count = teamData[groupPos];
    dynamicStrings[slot][0] = count;
    int pos = 1;
    for (int n = 0; n < count; n++) {
      pos = fillNameEntry(slot, readDataShort(n * 2 + readDataShort(group * 2 + 1) + 1), pos);
    }
  }

  // Writes a name of up to 16 characters with a 16-bit length prefix
  private static int fillNameEntry(int slot, int source, int pos) {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    for (int n = 0; n < 16 && teamData[source + n] != 0; n++) {
      dynamicStrings[slot][pos] = (byte) (n + 1);
    }
    dynamicStrings[slot][pos + 1] = 0;
    pos += 2;
    for (int n = 0; n < 16 && teamData[source + n] != 0; n++) {
      dynamicStrings[slot][pos++] = teamData[source + n];
    }
    return pos;
  }

  // Player records: one byte (position in the high, name length in the low nibble, 0 meaning 16), the name, five data bytes
  private static void buildLineup(boolean skipFirst) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    int group = readDataShort(variables[230] * 2 + 1);
    int playerData = readDataShort(variables[200] * 2 + group + 1) + 30;
    int count;
    int firstSlot;
    if (skipFirst) {
      count = 19;
      firstSlot = 211;
    } else {
      count = 20;
      firstSlot = 210;
    }
    dynamicStrings[0][0] = (byte) count;
    int pos = 1;
    for (int n = 0; n < count; n++) {
      if (hardMode && !skipFirst) {
        state[61 + n] = playerFlags[n] & 3;
      }
      int entry = playerData;
      // Records vary in length, so reaching player k means stepping over the k records before it.
      for (int skip = 0; skip < variables[firstSlot + n]; skip++) {
        int nameLength = teamData[entry] & 0xf;
        if (nameLength == 0) {
          nameLength = 16;
        }
        entry += nameLength + 1 + 5;
      }
      if (!skipFirst) {
        state[41 + n] = (byte) (teamData[entry] >> 4 & 0xf);
      }
      int nameLength = teamData[entry++] & 0xf;
      if (nameLength == 0) {
        nameLength = 16;
      }
      dynamicStrings[0][pos + 0] = (byte) nameLength;
      dynamicStrings[0][pos + 1] = 0;
      pos += 2;
      for (int c = 0; c < nameLength; c++) {
        dynamicStrings[0][pos] = teamData[entry++];
        pos++;
      }
      // The low seven bits of the last data byte, which loadTeamText shows as the player number.
      state[180 + n] = (byte) (teamData[entry + 4] & 0x7f);
    }
  }

  /**
   * Copies the names and numbers of all 20 players, starting at pos, into GameEngine.playerTexts.
   * It then decodes the packed attributes of the eleven players listed in variables[210..220] and
   * passes each set to GameEngine.setPlayerAttributes.
   */
  private static void loadTeamText(int side, int pos, int[] attributes) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    int start = pos;
    for (int player = 0; player < 20; player++) {
      int nameLength = teamData[pos++] & 0xf;
      if (nameLength == 0) {
        nameLength = 16;
      }
      for (int c = 0; c < nameLength; c++) {
        GameEngine.playerTexts[side][player * 3 + 0][c] = (char) teamData[pos++];
      }
      // Names are padded with '\0' up to 17 characters.
      for (int c = nameLength; c < 17; c++) {
        GameEngine.playerTexts[side][player * 3 + 0][c] = '\0';
      }
      int number = teamData[pos + 4] & 0x7f;
      // Numbers below 10 take one digit, others two.
      if (number < 10) {
        GameEngine.playerTexts[side][player * 3 + 1][0] = (char) (48 + number % 10);
        GameEngine.playerTexts[side][player * 3 + 1][1] = '\0';
      } else {
        GameEngine.playerTexts[side][player * 3 + 1][0] = (char) (48 + number / 10);
        GameEngine.playerTexts[side][player * 3 + 1][1] = (char) (48 + number % 10);
        GameEngine.playerTexts[side][player * 3 + 1][2] = '\0';
      }
      pos += 5;
    }
    for (int slot = 0; slot < 11; slot++) {
      int entry = start;
      for (int skip = 0; skip < variables[210 + slot]; skip++) {
        int nameLength = teamData[entry] & 0xf;
        if (nameLength == 0) {
          nameLength = 16;
        }
        entry += nameLength + 1 + 5;
      }
      int nameLength = teamData[entry] & 0xf;
      if (nameLength == 0) {
        nameLength = 16;
      }
      int statsPos = entry + (nameLength + 1);
      int packed = readDataInt(statsPos);
      int shift = 0;
      // Bit-packed attributes scaled from their base value to 100, then by a percentage
      for (int a = 0; a < 10; a++) {
        // A raw value r of width w becomes (r * (100 - base) / (2^w - 1) + base) * percent / 100.
        // For the first attribute, raw 15 gives 100 * 255 / 100 = 255, and raw 0 gives 50 * 255 /
        // 100 = 127.
        attributes[a] = packed >> shift & (1 << bitWidths[a]) - 1;
        attributes[a] = (attributes[a] * (100 - baseValues[a]) / ((1 << bitWidths[a]) - 1) + baseValues[a]) * scalePercent[a] / 100;
        shift += bitWidths[a];
      }
      // The two bits after the 30 attribute bits and bit 7 of the fifth data byte form a 3-bit
      // value; the low seven bits of that byte are the number.
      attributes[10] = (packed >> shift & 3) << 1 | teamData[statsPos + 4] >> 7 & 1;
      attributes[11] = teamData[statsPos + 4] & 0x7f;
      GameEngine.setPlayerAttributes(side, slot, attributes);
    }
  }

  /**
   * Compares byte 3 of the two kits' main colour entries; setupPalettes treats equal bytes as a
   * clash.
   */
  private static boolean samePosition(int firstTeam, int secondTeam, int firstKit, int secondKit) {
    if (keyA != ConstantTable.values[18]) {
      return false;
    }
    int colorTable = teamData[0] * 2 + 1 + 3;
    if (teamData[colorTable + (teamData[firstTeam + 20 + firstKit] & 0x3f) * 4] == teamData[colorTable + (teamData[secondTeam + 20 + secondKit] & 0x3f) * 4]) {
      return true;
    }
    return false;
  }

  /**
   * Builds the current round's fixtures and copies the fixture containing the player's team
   * variables[170] into variables[233] and variables[234].
   */
  private static void findPairing() {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    buildPairings(variables[163], variables[171]);
    for (int n = 0; n < variables[171] / 2; n++) {
      if (pairings[n][0] == variables[170] || pairings[n][1] == variables[170]) {
        variables[233] = pairings[n][0];
        variables[234] = pairings[n][1];
      }
    }
  }

  /**
   * Sets up GameEngine for a match from the menu's variables. It chooses the two teams (a
   * friendly, a league fixture or a scenario), then sets palettes, lineups, names and attributes.
   * Engine team 0 is always the player's team.
   */
  private static void prepareMatchScreen() {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    int homeGroup = variables[230];
    int awayGroup = variables[232];
    int homeTeam = variables[200];
    int awayTeam = variables[201];
    // Team and group are packed as team | group << 8, so group 2 team 5 gives 0x205; this is
    // compared later against the home team of the fixture.
    int playerTeam = homeTeam | homeGroup << 8;
    GameEngine.matchType = 2;
    if (variables[172] == 2) {
      findPairing();
      homeTeam = variables[233];
      awayTeam = variables[234];
      playerTeam = variables[170] | homeGroup << 8;
      GameEngine.matchType = 1;
    } else if (variables[172] == 3 && !hardMode) {
      // Scenario mode copies its row's columns into the engine scenario, with columns 11 and 12
      // shifted left by 16 bits.
      int row = variables[231] * 13;
      int[] scenario = new int[10];
      scenario[0] = matchTable[row + 5];
      scenario[1] = matchTable[row + 6];
      scenario[3] = matchTable[row + 4];
      scenario[4] = 0;
      scenario[5] = matchTable[row + 9];
      scenario[6] = matchTable[row + 11] << 16;
      scenario[7] = matchTable[row + 12] << 16;
      scenario[8] = matchTable[row + 10];
      scenario[9] = matchTable[row + 8];
      // Period from the starting minute; extra time counts from 90
      if (scenario[3] < 45) {
        scenario[2] = 1;
      } else if (scenario[3] < 90) {
        scenario[2] = 2;
      } else if (scenario[3] < 105) {
        // A starting minute of 100 becomes period 3 at minute 10.
        scenario[2] = 3;
        scenario[3] -= 90;
      } else if (scenario[3] < 120) {
        scenario[2] = 4;
        scenario[3] -= 90;
      }
      GameEngine.setupScenario(scenario);
    }
    // Difficulty comes from variables[3] through difficultyLevels, and speed is 3 minus
    // variables[4].
    GameEngine.difficulty = difficultyLevels[variables[3]];
    GameEngine.speedLevel = 3 - variables[4];
    for (int n = 0; n < 11; n++) {
      GameEngine.lineupSlots[0][n] = (byte) variables[210 + n];
      GameEngine.lineupSlots[1][n] = (byte) n;
    }
    int[] info = new int[12];
    setupPalettes(homeGroup, homeTeam, awayGroup, awayTeam, true);
    // sidesSwapped is set when the player's team plays away in the fixture. Palettes were built
    // home first, so the player's info then takes palette 1.
    if ((homeTeam | homeGroup << 8) == playerTeam) {
      GameEngine.sidesSwapped = false;
    } else {
      GameEngine.sidesSwapped = true;
    }
    int team;
    if ((homeTeam | homeGroup << 8) == playerTeam) {
      team = readDataShort(homeTeam * 2 + readDataShort(homeGroup * 2 + 1) + 1);
    } else {
      team = readDataShort(awayTeam * 2 + readDataShort(awayGroup * 2 + 1) + 1);
    }
    for (int n = 0; n < 3; n++) {
      GameEngine.teamShortNames[0][n] = (char) teamData[team + 16 + n];
    }
    for (int n = 0; n < 16; n++) {
      GameEngine.teamNames[0][n] = (char) teamData[team + 0 + n];
    }
    info[0] = 1;
    info[1] = (byte) variables[202];
    info[2] = (byte) variables[203];
    info[3] = 0;
    info[4] = 0;
    int kitSide = 0;
    if (GameEngine.sidesSwapped) {
      kitSide = 1;
    }
    for (int n = 0; n < 5; n++) {
      info[5 + n] = palette[kitSide][n];
    }
    GameEngine.setTeamInfo(0, info);
    // Player records begin 30 bytes into the team record.
    team += 30;
    loadTeamText(0, team, info);
    int opponent;
    if ((homeTeam | homeGroup << 8) == playerTeam) {
      opponent = readDataShort(awayTeam * 2 + readDataShort(awayGroup * 2 + 1) + 1);
    } else {
      opponent = readDataShort(homeTeam * 2 + readDataShort(homeGroup * 2 + 1) + 1);
    }
    for (int n = 0; n < 3; n++) {
      GameEngine.teamShortNames[1][n] = (char) teamData[opponent + 16 + n];
    }
    for (int n = 0; n < 16; n++) {
      GameEngine.teamNames[1][n] = (char) teamData[opponent + 0 + n];
    }
    info[0] = 0;
    info[1] = teamData[opponent + 27] >> 4 & 0xf;
    info[2] = 3;
    info[3] = 1;
    info[4] = 0;
    int opponentKitSide = 1;
    if (GameEngine.sidesSwapped) {
      opponentKitSide = 0;
    }
    for (int n = 0; n < 5; n++) {
      info[5 + n] = palette[opponentKitSide][n];
    }
    GameEngine.setTeamInfo(1, info);
    opponent += 30;
    loadTeamText(1, opponent, info);
  }

  /**
   * Fills variables[140..] with a random order of 0..count - 1, drawing again whenever a number is
   * already used; count must be at least 1.
   */
  private static void shuffleOrder(int count) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    int n = 0;
    while (n < count) {
      while (true) {
        variables[140 + n] = (random.nextInt() & 0xffff) % count;
        boolean duplicate = false;
        for (int previous = 0; previous < n; previous++) {
          if (variables[140 + previous] == variables[140 + n]) {
            duplicate = true;
            break;
          }
        }
        if (!duplicate) {
          n++;
          break;
        }
      }
    }
  }

  // Round-robin schedule: the last team stays fixed while the others rotate
  private static void buildPairings(int round, int teamCount) {
    if (keyA != ConstantTable.values[18]) {
      return;
    }
    int order = variables[140 + round];
    int pair = 0;
    int start;
    if ((order & 1) == 0) {
      start = order / 2;
    } else {
      start = (teamCount - 1) / 2 + order / 2 + 1;
    }
    for (int n = 0; n < teamCount / 2; n++) {
      int home = (start + n) % (teamCount - 1);
      int away;
      if (n == 0) {
        if ((order & 1) != 0) {
          away = home;
          home = teamCount - 1;
        } else {
          away = teamCount - 1;
        }
      } else {
        away = (teamCount - 1 - n + start) % (teamCount - 1);
      }
      pairings[pair][0] = (byte) home;
      pairings[pair][1] = (byte) away;
      pair++;
    }
  }

  /**
   * Records one round: the player's fixture uses playerResult and the others are simulated.
   * Results go to state[10..], four slots per fixture. The table gives 3 points for a win and 1
   * each for a draw, and adds goal difference to the fifth value.
   */
  private static void applyResults(int playerResult) {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    for (int n = 0; n < variables[171] / 2; n++) {
      int result;
      if (pairings[n][0] != variables[170] && pairings[n][1] != variables[170]) {
        result = simulateMatch(pairings[n][0], pairings[n][1]);
      } else {
        result = playerResult;
      }
      byte home = pairings[n][0];
      byte away = pairings[n][1];
      int homeGoals = result & 0xff;
      int awayGoals = result >> 16;
      state[10 + n * 4] = home;
      state[11 + n * 4] = away;
      state[12 + n * 4] = homeGoals;
      state[13 + n * 4] = awayGoals;
      int homeRow = home * 5;
      int awayRow = away * 5;
      if (homeGoals == awayGoals) {
        variables[30 + homeRow]++;
        variables[30 + awayRow]++;
        variables[32 + homeRow]++;
        variables[32 + awayRow]++;
      } else if (homeGoals > awayGoals) {
        variables[30 + homeRow] += 3;
        variables[31 + homeRow]++;
        variables[33 + awayRow]++;
      } else {
        variables[30 + awayRow] += 3;
        variables[33 + homeRow]++;
        variables[31 + awayRow]++;
      }
      variables[34 + homeRow] += homeGoals - awayGoals;
      variables[34 + awayRow] += awayGoals - homeGoals;
    }
  }

  // Returns away goals in the high and home goals in the low half
  private static int simulateMatch(int home, int away) {
    if (keyA != ConstantTable.values[18]) {
      return 0;
    }
    int[] goals = new int[2];
    int[][] strength = new int[2][5];
    goals[0] = 0;
    goals[1] = 0;
    int group = readDataShort(variables[230] * 2 + 1);
    int homeTeam = readDataShort(home * 2 + group + 1);
    int awayTeam = readDataShort(away * 2 + group + 1);
    for (int zone = 0; zone < 5; zone++) {
      // Each side gets five zone strengths: team byte 29 plus a random offset, -6..9 for home and
      // -7..8 for away.
      strength[0][zone] = teamData[homeTeam + 29] + ((random.nextInt() & 0xf) - 6);
      strength[1][zone] = teamData[awayTeam + 29] + ((random.nextInt() & 0xf) - 7);
    }
    // Each side's run has between 7 and 14 attacks.
    int attacks = 7 + (random.nextInt() & 7);
    for (int side = 0; side < 2; side++) {
      int attacker = side;
      int zone = 2;
      for (int n = 0; n < attacks; n++) {
        // An attack moves one zone forward when the attacker's strength plus 2..9 reaches the
        // defender's mirrored zone plus 0..7. Otherwise possession turns and the zone mirrors, to
        // no lower than zone 1.
        if (strength[attacker][zone] + (random.nextInt() >> 7 & 7) + 2 >= strength[attacker ^ 1][4 - zone] + (random.nextInt() & 7)) {
          if (++zone == 5) {
            // At zone 5 a shot scores when an 8-bit random value exceeds 64, 191 chances in 256.
            // After a goal play restarts at zone 2, after a miss at zone 1, and possession turns
            // either way.
            if ((random.nextInt() >> 9 & 0xff) > 64) {
              goals[side]++;
              zone = 2;
            } else {
              zone = 1;
            }
            attacker ^= 1;
          }
        } else {
          attacker ^= 1;
          zone = 4 - zone;
          if (zone <= 0) {
            zone = 1;
          }
        }
      }
    }
    int result = goals[1] << 16 | goals[0];
    System.gc();
    return result;
  }

  /**
   * Writes three state slots for each value of state[1] from 0 to 4; other values leave the slots
   * as they are.
   */
  private static void setFormation() {
    if (keyB != ConstantTable.values[19]) {
      return;
    }
    switch (state[1]) {
      case 0:
        state[30] = 3;
        state[31] = 3;
        state[32] = 1;
        break;
      case 1:
        state[30] = 0;
        state[31] = 0;
        state[32] = 0;
        break;
      case 2:
        state[30] = 1;
        state[31] = 1;
        state[32] = 1;
        break;
      case 3:
        state[30] = 3;
        state[31] = 3;
        state[32] = 3;
        break;
      case 4:
        state[30] = 2;
        state[31] = 2;
        state[32] = 1;
        break;
      default:
        break;
    }
  }
}

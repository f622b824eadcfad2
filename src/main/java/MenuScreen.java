/*
 * Runs the front-end menus on a 176 by 208 screen. It loads a per-language menu file and a
 * game-data file, then walks the screen, layout, row and text tables inside them. Key bitmasks
 * become selection changes and screen events, and the current screen is repainted with bitmap
 * fonts and sprite frames. All state sits in static fields shared by every method, so the
 * constructor runs first (fonts, saved record, language data, loading label), and the loadStage
 * steps must load images, tables and row storage before openScreen and drawScreen are used. onTick
 * passes each key to handleKey, which lets handleMenuInput's per-screen handlers consume it before
 * generic row, scroll and soft-key handling; screen changes go through openScreen, which runs the
 * screen's entry event before laying out rows. Progress, squad, money and settings persist in one
 * record-store record, written by saveRecordStore and read back in the same field order by
 * loadRecordStore.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MenuScreen {
    private static anteater core;
    /**
     * Full-screen backdrop drawn at the origin at the start of every repaint in drawScreen; loaded
     * by loadStage step 1.
     */
    private static Image backgroundImage;
    /**
     * Scroll hint image drawn centred at x 88, y 197 by drawScrollArrows. When only one direction
     * is possible, that method clips it so only its upper or lower part shows.
     */
    private static Image scrollHintImage;
    /**
     * Match figures read by the end-of-match screens. drawStatRows shows them in pairs, entries 2r
     * and 2r+1 for row r of five. Leaving screen 40 turns entries 0, 4, 6 and 10 into points, and
     * entries 0 and 1 decide whether the match counts as won.
     */
    public static int[] scoreValues;
    /**
     * Language menu file, loaded by the name and size at the same index of menuFileNames and
     * menuFileSizes. It starts with a little-endian table directory read by findRecordOffset;
     * screens, layouts, texts and text lists are all offsets into it. Code also writes into it:
     * drawText folds letter case in place, openScreen stores per-screen bytes, and some handlers
     * overwrite soft-key label bytes. A reload therefore discards all of those edits.
     */
    public static byte[] resourceData;
    /**
     * Shared int scratch with several meanings. wrapText stores wrapped line lengths from index 2,
     * with bit 16 marking a line that ended at a newline. Option rows keep their chosen option at
     * their own row index. Screens park state at fixed slots such as 0, 1, 15, 100, 148 and 149.
     * openScreen zeroes all 150 entries before the screen's entry event runs, so values survive
     * only while one screen is shown.
     */
    private static int[] textLineEnds;
    /**
     * Scratch values for the shop and squad screens: 0 selected row; 1 and 41 dialog state; 2 and
     * 42 the two-way choice; 3 the number of units still for sale; 10 to 14 shop units; 20 to 24
     * prices (-1 when owned); 40 target slot; 43 to 50 owned units; 55 slot just filled; 100 to
     * 110 the points breakdown shown after a match.
     */
    private static int[] menuValues;
    /**
     * 32-byte work buffer where copyText and formatNumber compose labels before drawText. A text
     * plus an appended number must fit in 32 bytes, including the terminating zero that
     * formatNumber writes after the digits.
     */
    public static byte[] textBuffer;
    /**
     * Digits of the number being formatted, most significant first; its 16 entries bound how many
     * digits formatNumber can produce.
     */
    private static byte[] digitBuffer;
    private static char[] charBuffer;
    /**
     * Font used by drawText and drawTruncatedText, and the font whose case rule wrapText applies.
     * Set by setFont, and by loadFonts to the lowest-numbered loaded font.
     */
    private static int fontIndex;
    /**
     * Off-screen 136 by 18 image holding the rendered loading label; drawLoadingBar draws it
     * centred above the progress outline on every loading step.
     */
    public static Image progressBarImage;
    /**
     * Graphics of progressBarImage, so drawLoadScreen paints into that image rather than onto the
     * screen.
     */
    public static Graphics bufferGraphics;
    /**
     * Per font, up to two images that differ only by palette; paletteIndex picks which one
     * drawTextLine blits from. Slot 1 shares slot 0's first image after loadFonts.
     */
    public static Image[][] fontImages;
    /**
     * Per-font glyph table. Bytes 0 to 255 map a character code to a glyph number, where 255 means
     * no glyph. From byte 256, each glyph has a 6-byte record: width, height, image x, image y,
     * and at offset 5 the glyph's top above the baseline. The last ten records are the accent
     * marks that charMap's second bytes select.
     */
    public static byte[][] fontData;
    /**
     * Extra pixels placed after each glyph, per font; measureText leaves it out after the last
     * glyph.
     */
    public static int[] fontSpacing;
    /**
     * Palette image currently chosen per font, set by setFontColor and read by drawTextLine.
     */
    private static int[] paletteIndex;
    /**
     * Palette blocks per font as loaded: bytes 0-1 give the target offset inside the encoded image
     * bytes, bytes 4-5 the block size, and the blocks start at byte 8. Only font 0 gets one, so
     * setFontColor leaves the other fonts unchanged.
     */
    private static byte[][] paletteData;
    /**
     * Height of the tallest letter top above the baseline, measured over A-Z and a-z in loadFonts.
     * Used as the line height throughout the layout code.
     */
    public static int[] fontLineHeight;
    /**
     * Depth below the baseline of the deepest letter. loadFonts keeps it only for font 2 and
     * leaves 0 for the other fonts.
     */
    public static int[] fontDescent;
    /**
     * Extra vertical space after an item or row, indexed by its type byte. loadFonts sets 4 for
     * types 0 and 1, 12 for types 3, 4 and 9, and 1 otherwise; type bytes must therefore stay
     * below 10.
     */
    public static int[] itemSpacing;
    /**
     * Number of the screen on show; its entry in table 2 of resourceData drives input handling and
     * drawing.
     */
    private static int currentScreen;
    /**
     * Horizontal pan of the layout's scrolled column, moved in 88 px steps and clamped to
     * 0..scrollMax, only while scrollMax is positive.
     */
    private static int scrollOffset;
    private static int scrollMax;
    /**
     * Byte 4 of the current screen's entry, which openScreen sets to the screen it came from. Cup
     * set-up on screens 26 and 35 compares it with 26.
     */
    private static int screenSubtype;
    /**
     * Index of the first selectable row drawn. handleKey moves it so that the selected row stays
     * inside the column height.
     */
    private static int unitScroll;
    /**
     * Index of the selected row among rowCount rows. Option rows also use it to index their stored
     * choice in textLineEnds.
     */
    private static int currentUnit;
    /**
     * Number of leading items of the scrolled column that drawScreen skips.
     */
    private static int itemScroll;
    /**
     * Set when the text block or the rows overflow their column, which makes drawScreen show the
     * scroll hint.
     */
    private static int needsScroll;
    /**
     * Scroll hint bits from the last drawn list: 2 means more below, 1 means more above, 3 both, 0
     * none.
     */
    private static int pageFlags;
    /**
     * Screen that a navigating row or soft key opens. It is read from the action before the
     * action's events run, so leave events can redirect it.
     */
    private static int nextScreen;
    /**
     * True when row selection wraps from the first row to the last and back. It is cleared when
     * bit 0 of the layout flags byte is set, and selection then stops at the ends.
     */
    private static boolean clipSet;
    /**
     * True when the selected row is drawn in the highlight colour at column bytes 8-11; cleared by
     * bit 1 of the layout flags.
     */
    private static boolean hasNext;
    /**
     * Set by events that start a match; onTick then calls enterGame, which clears it again.
     */
    private static boolean pendingReload;
    /**
     * When true, openScreen keeps the target screen's stored parent byte instead of overwriting
     * it; openScreen resets it to false at the end.
     */
    private static boolean preserveSubtype;
    /**
     * Selectable rows of the current screen, 4 bytes each from rowOffset: text id, row type, a
     * screen or text-list number, and an event id.
     */
    private static int rowCount;
    private static int rowOffset;
    /**
     * Index of the layout column that holds the selectable rows (byte 3 of the screen entry);
     * columnOffset points at that column's 18-byte record.
     */
    private static int columnCount;
    private static int columnOffset;
    /**
     * Width of the widest row label, measured by layoutLines.
     */
    private static int maxLineWidth;
    /**
     * Top offset of each row relative to the first row, with the total height stored after the
     * last row. Its 150 entries cap a screen at 149 rows; allocated by loadStage step 5.
     */
    private static short[] lineStarts;
    /**
     * Static items of the current screen, 4 bytes each from itemOffset (text id, type, a byte not
     * read here, drawer id), listed column by column in the order of the per-column counts.
     */
    private static int itemCount;
    private static int itemOffset;
    /**
     * First wrapped line of the text block shown; handleKey moves it a page at a time.
     */
    private static int firstVisible;
    /**
     * Number of wrapped lines produced by the last wrapText call.
     */
    private static int lineCount;
    /**
     * Count of pending full repaints. drawScreen paints only while it is positive and uses up one
     * per call, so any change that should become visible must set it.
     */
    public static int redrawRequests;
    /**
     * Five key sequences, each ended by -1. Completing sequence i on screen 42 toggles
     * toggleFlags[i]; each key must equal the stored bitmask value exactly.
     */
    private static int[][] menuKeySequences = {{1, 1, 1, 4, 8, 2, -1}, {1, 1, 1, 8, 4, 2, -1}, {1, 1, 2, 2, 2, 2, -1},
            {2, 2, 1, 1, 1, 8, -1}, {2, 1, 2, 1, 2, 8, -1}};
    /**
     * Position reached in each sequence; a non-matching key sends that sequence back to its start.
     */
    private static int[] keySequencePos = new int[menuKeySequences.length];
    /**
     * Flags toggled by the sequences. Flag 2 is cleared again at once after use, flag 3 changes
     * side 1's speeds, and flag 4 zeroes the match timer in initTeams.
     */
    public static boolean[] toggleFlags = {false, false, false, false, false};
    /**
     * Chosen language, 0 to 4 in menuFileNames order, or -1 before any choice; the first file is
     * loaded while it is -1.
     */
    public static int languageIndex = -1;
    /**
     * Set by the language rows; onTick then reloads the menu file for languageIndex and reopens
     * screen 0.
     */
    public static boolean dataReloadPending;
    /**
     * True when the forced-language application property was present; screen 1 then hides its last
     * row.
     */
    private static boolean languageChosen;
    private static String[] menuFileNames = {"/menu_en.bin", "/menu_fr.bin", "/menu_de.bin", "/menu_it.bin", "/menu_es.bin"};
    /**
     * Byte sizes passed to the loader together with the file names at the same index.
     */
    private static int[] menuFileSizes = {10476, 11328, 11176, 11224, 11240};
    /**
     * Sprite images by slot (2 highlight, 5 flags, 6 text bar, 8 arrows, 9 icons, 10 window, 11
     * user, 12 vs, 13 padlock, 15 icon bits, 16 stat bar, 17 x1000), filled by loadStage.
     * spriteData holds the matching frame tables, each frame record starting with its width and
     * height.
     */
    private static Image[] spriteImages;
    private static byte[][] spriteData;
    /**
     * Rectangle of the layout column being drawn, set by drawScreen before the item drawers run.
     * Several drawers read these values and some overwrite them for the rest of the repaint.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int clipRight;
    public static int clipBottom;
    /**
     * Vertical centre of the column being drawn, used by drawers that centre their panels.
     */
    public static int textBaseY;
    /**
     * Pen position inside the column; drawScreen advances cursorY by each row's height, and
     * drawers may move it.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Top of the content area; drawHeader sets it to 35, and list drawers stretch their column up
     * to it.
     */
    public static int contentTop;
    /**
     * Kind of match being set up: 0 on screen 8, 1 after screen 15, 2 on screen 25, 18 on screen
     * 33 and 34 on the cup screen 35. Values above 1 switch the team labels to the player's team
     * and the stage opponents.
     */
    public static int gameMode;
    /**
     * Loading label copied from text list 16 for the current language, with its 2-byte length
     * first; 20 bytes limit the label to 18 characters.
     */
    public static byte[] recordBuffer;
    /**
     * Set to 1 once a starting squad has been confirmed. With 0, a new game heading from screen 8
     * to the stage screen is sent to name entry and progress is reset. Saved and loaded with the
     * record.
     */
    private static int saveVersion = 0;
    /**
     * Player's own name: byte 0 is the letter count (1 to 8 in name entry), and the letters start
     * at byte 2 as the codes for A to Z.
     */
    private static byte[] playerName = new byte[12];
    /**
     * Owned units, one row each: entry 0 is the unit id and entries 1-7 its stats. Row 7 is the
     * player's own unit, with id -1, stat 1 set to 3, rating in entry 2 and five skill levels in
     * entries 3-7.
     */
    private static int[][] playerRecords = new int[8][8];
    /**
     * Per stage, which of the stage's seven opponent records the next friendly uses; advances
     * modulo 7 after each won friendly.
     */
    private static int[] playerLevels = new int[10];
    /**
     * Per stage, friendly wins so far, capped at 7 and shown as a rank out of 8.
     */
    private static int[] stageRank = new int[10];
    /**
     * Per stage cup round reached: 0 not entered, 1 and 2 later rounds, 3 finished.
     */
    private static int[] stageProgress = new int[10];
    /**
     * Choice kept from screen 19; buildUnitStats uses it in mode 1.
     */
    private static int savedSelection = 0;
    private static int selectedStage = 0;
    /**
     * Cup bracket per stage, 28 bytes. Team pairs sit at 0-1, 4-5, 8-9 and 12-13 (first round),
     * 16-17 and 20-21 (second round) and 24-25 (final), each pair followed by two score bytes. -2
     * marks the player's team.
     */
    private static byte[][] unitLayouts = new byte[10][28];
    /**
     * Alias of the selected stage's bracket. It must be reassigned whenever selectedStage changes,
     * as the load routine and the stage events do.
     */
    private static byte[] currentLayout = unitLayouts[selectedStage];
    /**
     * Highest stage the player may pick; starts at 2 and rises by one, to at most 9, when a cup is
     * completed.
     */
    private static int maxStage = 2;
    /**
     * Index into text list 0, chosen on screen 23 and shown as the player's team label.
     */
    private static int savedTimer = 0;
    /**
     * Money. spentGold holds the cost of pending changes on the training and squad screens until
     * an event subtracts it from gold.
     */
    private static int gold;
    private static int spentGold;
    /**
     * Team numbers (0 to 15) for the two sides; each team owns 16 consecutive unit records.
     */
    private static int[] selectedTeams = {0, 0};
    /**
     * Unit ids in the four slots of each side. Slot 0 takes a unit whose stat 1 is 0, and -1
     * stands for the player's own unit.
     */
    private static int[][] teamSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * End time in milliseconds of the current timed effect (blinking, fading, flashing), or 0 when
     * none runs. runScreenEvent clears it and asks for one more repaint once it has passed.
     */
    private static long effectEndTime;
    /**
     * Set when a completed cup unlocks a new stage; the next opening of screen 25 jumps to that
     * stage and starts a 3-second blink.
     */
    private static int stagePending = 0;
    /**
     * Game data file. Bytes 2 to 21 hold ten 16-bit offsets to its tables, read in loadStage step
     * 2.
     */
    private static byte[] gameData;
    private static int baseTableOffset;
    private static int teamFlagOffset;
    private static int cupFlagOffset;
    private static int stageOffset;
    private static int unitOffset;
    private static int starterOffset;
    private static int shopOffset;
    private static int opponentOffset;
    private static int nameIndexOffset;
    private static int customNameOffset;
    /**
     * Icon frame per icon row; drawNameEntry reads entries 6 to 10 for its five skill rows.
     */
    private static int[] menuIconOrder = {1, 4, 2, 0, 3, 5, 6, 7, 8, 9, 10};
    /**
     * Match settings edited on screen 4. Entries 0 and 3 cycle 0-2; entry 1 runs 0-10 around 5;
     * entry 2 runs 1-10 and is kept above the distance of entry 1 from 5.
     */
    public static int[] difficultySettings = {0, 5, 5, 0};
    // pairs of (base letter, accent index) for the characters 192..255
    private static final byte[] charMap = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, -1, 69, 1, 69, 0, 69, 2, 69, 4,
            73, 1, 73, 0, 73, 2, 73, 4, 0, 0, 78, 3, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 0, 0, 85, 1, 85, 0, 85, 2,
            85, 4, 0, 0, 0, 0, 0, -1, 97, 6, 97, 5, 97, 7, 97, 8, 97, 9, 0, 0, 0, 0, 0, -1, 101, 6, 101, 5, 101, 7, 101,
            9, 105, 6, 105, 5, 105, 7, 105, 9, 0, 0, 110, 8, 111, 6, 111, 5, 111, 7, 111, 8, 111, 9, 0, 0, 0, 0, 117, 6,
            117, 5, 117, 7, 117, 9, 0, 0, 0, 0, 0, 0};
    /**
     * Lets an item drawer hide the option arrows for one row; drawScreen sets it back to true
     * after each option row.
     */
    public static boolean arrowsVisible = true;
    /**
     * Output pair of lookupName: name start offset and length.
     */
    private static int[] tmpPair = {0, 0};
    /**
     * Result of simulateResult: the winner, then the two values stored in the bracket's score
     * bytes.
     */
    public static byte[] opponentPick = {0, 0, 0};
    /**
     * Unit loaded by selectUnit: 0 name id (-2 for the player's unit), 1 to 7 the unit's stats
     * with stat 1 equal to 0 for a keeper, 8 name length, 9 name offset in gameData, 10 rating
     * (stat 2 capped at 99).
     */
    private static int[] statBuffer = new int[32];
    /**
     * Values set up by buildUnitStats before a match.
     */
    public static int[] statValues = new int[90];

    /**
     * Copies one length-prefixed entry (a 2-byte length, then that many bytes) from resourceData
     * into dest and returns dest. dest must hold the length plus 2 bytes.
     */
    private static byte[] readEntry(int resIndex, byte[] dest) {
        int size = anteater.readU16(resourceData, resIndex);
        if (dest == null) {
            byte[] buffer = new byte[size];
        }
        System.arraycopy(resourceData, resIndex, dest, 0, size + 2);
        return dest;
    }

    /**
     * Draws one loading step: the pre-rendered label image centred at x 88, a 91 by 5 outline
     * under it, and a bar filled in tenths. Progress 5 fills 88 * 5 / 10 = 44 px; values above 10
     * are clamped to the full 88 px, and 0 or below draws only the outline.
     */
    public static void drawLoadingBar(Graphics g, int progress) {
        g.setClip(0, 0, 176, 208);
        int barY = (208 - progressBarImage.getHeight()) / 2;
        bharal.drawImage(g, progressBarImage, 88, barY, 17);
        g.setGrayScale(255);
        int barY2 = barY + progressBarImage.getHeight();
        g.drawRect(42, barY2, 91, 5);
        if (progress > 0) {
            if (progress > 10) {
                progress = 10;
            }
            g.fillRect(44, barY2 + 2, 88 * progress / 10, 2);
        }
    }

    /**
     * Loads fonts 0 and 2 first because the loading label is drawn in font 2. It then reads the
     * saved record, so a stored language applies, and lets the forced-language property override
     * it. Finally it loads that language's menu file and renders its loading label. Any exception
     * in the language part is swallowed.
     */
    public MenuScreen(anteater owner) {
        core = owner;
        loadFonts(0, -1, 2, -1, -1);
        spriteImages = new Image[20];
        spriteData = new byte[20][];
        progressBarImage = Image.createImage(136, 18);
        bufferGraphics = progressBarImage.getGraphics();
        recordBuffer = new byte[20];
        charBuffer = new char[128];
        textLineEnds = new int[150];
        menuValues = new int[150];
        textBuffer = new byte[32];
        digitBuffer = new byte[16];
        scoreValues = new int[12];
        System.gc();
        // Must run before the language choice below, because it may set languageIndex from the
        // saved record.
        loadRecordStore();
        try {
            String forcedLanguage = anteater.midlet.getAppProperty("UNITYFORCELANGUAGE");
            // Accepts a two-letter code in lower or upper case. An unknown code leaves
            // languageIndex as loaded from the record but still marks the language as chosen.
            if (forcedLanguage != null) {
                languageChosen = true;
                if (forcedLanguage.equals("en") || forcedLanguage.equals("EN")) {
                    languageIndex = 0;
                }
                if (forcedLanguage.equals("fr") || forcedLanguage.equals("FR")) {
                    languageIndex = 1;
                }
                if (forcedLanguage.equals("de") || forcedLanguage.equals("DE")) {
                    languageIndex = 2;
                }
                if (forcedLanguage.equals("it") || forcedLanguage.equals("IT")) {
                    languageIndex = 3;
                }
                if (forcedLanguage.equals("es") || forcedLanguage.equals("ES")) {
                    languageIndex = 4;
                }
            }
            // With no language chosen yet, the first file is loaded so the language screen has
            // texts to show.
            if (languageIndex < 0) {
                resourceData = bharal.loadBytes(menuFileNames[0], menuFileSizes[0]);
            } else {
                resourceData = bharal.loadBytes(menuFileNames[languageIndex], menuFileSizes[languageIndex]);
            }
            dataReloadPending = false;
            int language = languageIndex;
            if (language < 0) {
                language = 0;
            }
            // Text list 16 holds one loading label per language; entry 0 is used while none is
            // chosen.
            readEntry(findTableEntry(16, language), recordBuffer);
            drawLoadScreen();
        } catch (Exception e) {}
    }

    /**
     * Repaints the off-screen label image: a black fill, then the recordBuffer text in font 2
     * centred at x 68, the middle of the 136 px image.
     */
    public static void drawLoadScreen() {
        bufferGraphics.setClip(0, 0, 136, 18);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 136, 18);
        setFont(bufferGraphics, 2);
        drawText(bufferGraphics, recordBuffer, 2, anteater.readU16(recordBuffer, 0), 68, 0, 17);
    }

    /**
     * One step of staged loading, called with increasing ids. Returns 1 on success and 0 when the
     * step threw; ids without a case, such as 4 and 7, do nothing and succeed. Step 2 must come
     * before any lookup in gameData, and step 5 before openScreen, because layoutLines writes into
     * lineStarts.
     */
    public static int loadStage(int id, int param) {
        int success = 1;
        try {
            switch (id) {
                case 0:
                    System.gc();
                    try {
                        int langIdx;
                        if (languageIndex < 0) {
                            langIdx = 0;
                        } else {
                            langIdx = languageIndex;
                        }
                        // Reloading the menu file also undoes in-place edits made earlier, such as
                        // case folding and overwritten soft-key labels.
                        resourceData = bharal.loadBytes(menuFileNames[langIdx], menuFileSizes[langIdx]);
                        break;
                    } catch (Exception e) {
                        success = 0;
                        break;
                    }
                case 1:
                    backgroundImage = bharal.loadImage("/mbg.png", 13147);
                    scrollHintImage = bharal.loadImage("/mys.png", 136);
                    spriteImages[2] = bharal.loadImage("/highlight.png", 169);
                    spriteData[2] = bharal.loadBytes("/highlight.bin", 8);
                    break;
                case 2:
                    spriteImages[8] = bharal.loadImage("/arrows.png", 173);
                    spriteData[8] = bharal.loadBytes("/arrows.bin", 8);
                    spriteImages[9] = bharal.loadImage("/icons.png", 780);
                    spriteData[9] = bharal.loadBytes("/icons.bin", 44);
                    spriteImages[10] = bharal.loadImage("/window.png", 147);
                    spriteData[10] = bharal.loadBytes("/window.bin", 32);
                    spriteImages[11] = bharal.loadImage("/user.png", 216);
                    spriteData[11] = bharal.loadBytes("/user.bin", 8);
                    spriteImages[13] = bharal.loadImage("/padlock.png", 194);
                    spriteImages[17] = bharal.loadImage("/x1000.png", 141);
                    // The header of td.bin is read as ten 16-bit offsets at bytes 2 to 21. Every
                    // later read of units, flags, stages, shops, opponents and names adds one of
                    // these offsets.
                    gameData = bharal.loadBytes("/td.bin", 5681);
                    baseTableOffset = anteater.readU16(gameData, 2);
                    teamFlagOffset = anteater.readU16(gameData, 4);
                    cupFlagOffset = anteater.readU16(gameData, 6);
                    stageOffset = anteater.readU16(gameData, 8);
                    unitOffset = anteater.readU16(gameData, 10);
                    starterOffset = anteater.readU16(gameData, 12);
                    shopOffset = anteater.readU16(gameData, 14);
                    opponentOffset = anteater.readU16(gameData, 16);
                    nameIndexOffset = anteater.readU16(gameData, 18);
                    customNameOffset = anteater.readU16(gameData, 20);
                    spriteImages[12] = bharal.loadImage("/vs.png", 172);
                    break;
                case 3:
                    spriteImages[5] = bharal.loadImage("/flags.png", 4450);
                    spriteData[5] = bharal.loadBytes("/flags.bin", 80);
                    spriteImages[6] = bharal.loadImage("/text_bar.png", 222);
                    spriteData[6] = bharal.loadBytes("/text_bar.bin", 20);
                    spriteImages[15] = bharal.loadImage("/icon_bits.png", 186);
                    spriteData[15] = bharal.loadBytes("/icon_bits.bin", 8);
                    spriteImages[16] = bharal.loadImage("/stat_bar.png", 281);
                    break;
                case 5:
                    lineStarts = new short[150];
                    break;
                case 6:
                    saveRecordStore();
                    break;
                case 8: {
                    // Menu music restarts unless the previous state was 7.
                    if (anteater.previousState != 7) {
                        threeToedSloth.playMusic(0, false);
                    }
                    // With no language chosen yet, the language screen 2 opens instead of the
                    // requested one.
                    if (languageIndex < 0) {
                        openScreen(2, 0);
                        break;
                    }
                    openScreen(param, 0);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            success = 0;
        }
        return success;
    }

    /**
     * Drops menu images, data and the tables of fonts 0-2 so their memory can be reclaimed; fonts
     * 3 and 4 stay loaded. The loadStage steps must run again before the menus are drawn.
     */
    public static void freeResources() {
        resourceData = null;
        backgroundImage = null;
        scrollHintImage = null;
        lineStarts = null;
        for (int i = 0; i < 20; i++) {
            spriteImages[i] = null;
            spriteData[i] = null;
        }
        if (fontImages != null) {
            for (int i = 0; i < 3; i++) {
                fontImages[i] = null;
                fontData[i] = null;
            }
        }
        gameData = null;
        System.gc();
    }

    /**
     * Per-tick entry point: key handling first, then any pending language reload, then any pending
     * match start.
     */
    public static void onTick(int key) {
        handleKey(key);
        if (dataReloadPending) {
            // The old data is kept so that a failed load can restore it and the menus stay usable.
            byte[] previousData = resourceData;
            resourceData = null;
            try {
                resourceData = bharal.loadBytes(menuFileNames[languageIndex], menuFileSizes[languageIndex]);
                readEntry(findTableEntry(16, languageIndex), recordBuffer);
                dataReloadPending = false;
                drawLoadScreen();
                // Screen 0 is reopened because the stored screen and row offsets belonged to the
                // old file.
                openScreen(0, 0);
            } catch (Exception e) {
                resourceData = previousData;
            }
        }
        if (pendingReload) {
            // Teams are rebuilt unless the game is in state 7.
            enterGame(anteater.state != 7);
        }
    }

    /**
     * Builds a recoloured image from encoded image bytes. Sheet bytes 4-5 give the palette block
     * size n and bytes 0-1 the palette's offset inside the image bytes; block colorId is copied
     * over that spot before decoding. For n = 26 and colorId 1 the copied block starts at sheet
     * byte 8 + 26 = 34. palettePixels is overwritten, so later calls see the last palette copied.
     */
    public static Image createSpriteImage(byte[] palettePixels, byte[] spriteSheet, int length, int colorId) {
        int n = spriteSheet[4] & 0xFF | (spriteSheet[5] & 0xFF) << 8;
        System.arraycopy(spriteSheet, 8 + n * colorId, palettePixels, spriteSheet[0] & 0xFF | (spriteSheet[1] & 0xFF) << 8, n);
        return Image.createImage(palettePixels, 0, length);
    }

    // Draws the text, replacing its end with "..." while it is wider than maxWidth.
    private static void drawTruncatedText(Graphics g, byte[] src, int offset, int length, int x, int y, int anchor,
            int maxWidth) {
        // Works on a copy, so neither the trimming nor drawText's case folding touches src. The
        // last three bytes become dots, then each pass removes one character before them, also
        // dropping spaces left in front of the dots. A 10-byte text that is too wide becomes 7
        // characters plus dots, then 6 plus dots, until it fits or only the dots remain.
        byte[] buffer = new byte[length];
        System.arraycopy(src, offset, buffer, 0, length);
        if (length > 3 && measureBytes(fontIndex, buffer, 0, length) >= maxWidth) {
            buffer[length - 1] = 46;
            buffer[length - 2] = 46;
            buffer[length - 3] = 46;
            while (length > 3 && (buffer[length - 4] == 32 || measureBytes(fontIndex, buffer, 0, length) >= maxWidth)) {
                length--;
                buffer[length - 3] = 46;
            }
        }
        drawText(g, buffer, 0, length, x, y, anchor);
    }

    /**
     * Sums glyph widths from byte 0 of each glyph record, adding fontSpacing between glyphs but
     * not after the last. Accented codes 192-255 that have a base letter in charMap are measured
     * as that letter, and codes without a glyph as glyph 0, matching how drawTextLine advances.
     * Three glyphs 5 px wide with spacing 1 measure 5 + 1 + 5 + 1 + 5 = 17.
     */
    public static int measureText(int fontId, byte[] buf, int codesOffset, int codesLength) {
        int width = 0;
        int i = 0;
        while (i < codesLength) {
            int n8 = buf[i + codesOffset] & 0xFF;
            if (n8 >= 192 && n8 <= 255 && charMap[n8 - 192 << 1] > 0) {
                n8 = charMap[n8 - 192 << 1];
            }
            int code = fontData[fontId][n8] & 0xFF;
            if (code == 255) {
                code = 0;
            }
            width += fontData[fontId][code * 6 + 256];
            if (++i < codesLength) {
                width += fontSpacing[fontId];
            }
        }
        return width;
    }

    /**
     * Draws one line of bitmap text. x and y are first shifted by the anchor bits: 8 right, 1
     * horizontal centre, 0x20 bottom, 2 vertical centre; 20 (top-left) skips measuring. Each glyph
     * is drawn by clipping to its rectangle and drawing the whole font image shifted by the
     * glyph's image position. The caller's clip is therefore restored before every glyph and once
     * more at the end.
     */
    public static void drawTextLine(int fontIndex, Graphics g, byte[] text, int start, int length, int x, int y,
            int alignment) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        if (alignment != 20) {
            int textWidth = measureText(fontIndex, text, start, length);
            if ((alignment & 8) != 0) {
                x -= textWidth;
            } else if ((alignment & 1) != 0) {
                x -= textWidth >> 1;
            }
            // Bottom anchoring moves the text up a full line height, so the given y becomes the
            // baseline.
            if ((alignment & 0x20) != 0) {
                y -= fontLineHeight[fontIndex];
            }
            if ((alignment & 2) != 0) {
                y -= fontLineHeight[fontIndex] >> 1;
            }
        }
        int baselineY = y + fontLineHeight[fontIndex];
        int tableLength = fontData[fontIndex].length;
        for (int i = 0; i < length; i++) {
            int code = text[start + i] & 0xFF;
            if (code >= 192 && code <= 255 && charMap[code - 192 << 1] > 0) {
                // accented character: draw the accent glyph above its base letter
                int accentOffset = ((tableLength - 256) / 6 - 10 + charMap[(code - 192 << 1) + 1]) * 6 + 256;
                // Accent marks are the last ten glyph records. The accent is centred over its base
                // letter by half the width difference: an 8 px letter under a 4 px accent gives (8
                // - 4) >> 1 = 2. It is drawn before the base letter, which code then replaces the
                // accented code with.
                int accentY = baselineY - fontData[fontIndex][accentOffset + 5];
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                code = charMap[code - 192 << 1];
                int accentX = fontData[fontIndex][(fontData[fontIndex][code] & 0xFF) * 6 + 256]
                        - fontData[fontIndex][accentOffset + 0] >> 1;
                g.clipRect(x + accentX, accentY, fontData[fontIndex][accentOffset + 0],
                        fontData[fontIndex][accentOffset + 1]);
                g.drawImage(fontImages[fontIndex][paletteIndex[fontIndex]],
                        x + accentX - (fontData[fontIndex][accentOffset + 2] & 0xFF),
                        accentY - (fontData[fontIndex][accentOffset + 3] & 0xFF), 20);
            }
            // A code without a glyph draws nothing but still advances by the width of glyph record
            // 0.
            int glyph = fontData[fontIndex][code] & 0xFF;
            int tableOffset;
            if (glyph != 255) {
                tableOffset = glyph * 6 + 256;
                int glyphY = baselineY - (fontData[fontIndex][tableOffset + 5] & 0xFF);
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                g.clipRect(x, glyphY, fontData[fontIndex][tableOffset + 0] & 0xFF,
                        fontData[fontIndex][tableOffset + 1] & 0xFF);
                g.drawImage(fontImages[fontIndex][paletteIndex[fontIndex]],
                        x - (fontData[fontIndex][tableOffset + 2] & 0xFF),
                        glyphY - (fontData[fontIndex][tableOffset + 3] & 0xFF), 20);
            } else {
                tableOffset = 256;
            }
            // The pen advances by the glyph width plus the font spacing, including after the last
            // glyph.
            x += (fontData[fontIndex][tableOffset + 0] & 0xFF) + fontSpacing[fontIndex];
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Selects the palette of the font whose first colour matches the given RGB value.
    private static void setFontColor(Graphics g, int font, int color) {
        // The colours 526344 and white map straight to palette images 1 and 0 without searching.
        // Any other colour is looked up in each block's colour triples, skipping the 4 trailing
        // bytes of each block. The first block holding the exact RGB wins, and no match falls back
        // to 0. Fonts without palette data are left unchanged.
        if (fontImages[font] != null && paletteData[font] != null) {
            if (color == 526344) {
                paletteIndex[font] = 1;
                return;
            }
            if (color == 0xFFFFFF) {
                paletteIndex[font] = 0;
                return;
            }
            // A block size of 13 gives (13 - 4) / 3 = 3 colours per block; the block count is the
            // data length after the 8-byte header divided by that size.
            int paletteSize = paletteData[font][4] & 0xFF | (paletteData[font][5] & 0xFF) << 8;
            int palettes = (paletteData[font].length - 8) / paletteSize;
            int colors = (paletteSize - 4) / 3;
            int red = (color & 0xFF0000) >> 16;
            int green = (color & 0xFF00) >> 8;
            int blue = color & 0xFF;
            int pos = 8;
            for (int i = 0; i < palettes; i++) {
                for (int j = 0; j < colors; j++) {
                    int r = paletteData[font][pos++] & 0xFF;
                    int gr = paletteData[font][pos++] & 0xFF;
                    int b = paletteData[font][pos++] & 0xFF;
                    if (r == red && gr == green && b == blue) {
                        paletteIndex[font] = i;
                        return;
                    }
                }
                pos += 4;
            }
            paletteIndex[font] = 0;
            return;
        }
    }

    /**
     * Releases every font table and image; loadFonts must run again before any text is drawn or
     * measured.
     */
    public static void unloadFonts() {
        for (int i = 0; i < 3; i++) {
            if (fontImages != null) {
                fontImages[i] = null;
            }
            if (fontData != null) {
                fontData[i] = null;
            }
            if (paletteData != null) {
                paletteData[i] = null;
            }
        }
        fontImages = null;
        fontData = null;
        fontDescent = null;
        fontLineHeight = null;
        fontSpacing = null;
        itemSpacing = null;
        paletteData = null;
        paletteIndex = null;
    }

    /**
     * Loads each font whose argument is non-negative; mediumFont is not read, and slot 1 always
     * mirrors slot 0. It builds up to two palette variants of the small font, then derives line
     * heights, descents, spacing and item spacing. A load failure is swallowed and leaves that
     * font's slots null; the code after the loads treats a null image as a font that is not
     * loaded.
     */
    public static void loadFonts(int smallFont, int mediumFont, int largeFont, int gameFont, int scoreFont) {
        fontImages = new Image[5][2];
        fontData = new byte[5][];
        fontSpacing = new int[5];
        paletteData = new byte[5][];
        paletteIndex = new int[5];
        for (int i = 0; i < 5; i++) {
            paletteIndex[i] = 0;
        }
        try {
            if (smallFont >= 0) {
                byte[] pixels = bharal.loadBytes("/smallfont.png", 897);
                paletteData[0] = bharal.loadBytes("/smallfont_pal.bin", 34);
                int palettes = (paletteData[0].length - 8) / (paletteData[0][4] & 0xFF | (paletteData[0][5] & 0xFF) << 8);
                // At most two palette images are made, matching the two-element image arrays.
                for (int i = 0; i < palettes && i < 2; i++) {
                    fontImages[0][i] = createSpriteImage(pixels, paletteData[0], 897, i);
                }
                fontData[0] = bharal.loadBytes("/smallfont.bin", 898);
            }
            if (largeFont >= 0) {
                fontImages[2][0] = bharal.loadImage("/largefont.png", 1589);
                fontData[2] = bharal.loadBytes("/largefont.bin", 550);
            }
            if (gameFont >= 0) {
                fontImages[3][0] = bharal.loadImage("/game_font.png", 585);
                fontData[3] = bharal.loadBytes("/game_font.bin", 724);
            }
            if (scoreFont >= 0) {
                fontImages[4][0] = bharal.loadImage("/game_score_font.png", 251);
                fontData[4] = bharal.loadBytes("/game_score_font.bin", 316);
            }
        } catch (Exception e) {}
        fontImages[1][0] = fontImages[0][0];
        fontData[1] = fontData[0];
        // Spacing after items and rows by type; these values feed the row heights in layoutLines
        // and drawScreen.
        itemSpacing = new int[10];
        for (int i = 0; i < 10; i++) {
            itemSpacing[i] = 1;
        }
        itemSpacing[0] = 4;
        itemSpacing[4] = 12;
        itemSpacing[9] = 12;
        itemSpacing[3] = 12;
        itemSpacing[1] = 4;
        fontLineHeight = new int[5];
        fontDescent = new int[5];
        for (int font = 0; font < 5; font++) {
            int ch = 65;
            fontLineHeight[font] = 0;
            fontDescent[font] = 0;
            int lowest = 0;
            int highest = 0;
            if (fontImages[font][0] != null) {
                // measure the letters A-Z and a-z
                while (ch <= 122) {
                    // Glyph numbers of 128 and above read as negative bytes and are skipped along
                    // with missing ones (255 reads as -1). A glyph with top 7 and height 9 gives
                    // below = -2, which makes the descent at least 2 for font 2.
                    byte glyph = fontData[font][ch];
                    if (glyph >= 0) {
                        int entry = glyph * 6 + 256;
                        byte top = fontData[font][entry + 5];
                        int below = top - fontData[font][entry + 1];
                        if (below < 0 && below < lowest) {
                            lowest = below;
                        }
                        if (top > highest) {
                            highest = top;
                        }
                    }
                    if (++ch == 91) {
                        ch = 97;
                    }
                }
                // Only font 2 keeps its descent; the other fonts measure from the top alone.
                if (font != 2) {
                    lowest = 0;
                }
                if (font == 2) {
                    highest += 0;
                }
                fontLineHeight[font] = highest;
                fontDescent[font] = -lowest;
            }
        }
        // The loop runs from font 4 down, so fontIndex ends on the lowest loaded font; with fonts
        // 0 and 2 loaded it ends on 0.
        int[] spacing = {1, 1, 0, 1, 1};
        for (int font = 4; font >= 0; font--) {
            fontSpacing[font] = spacing[font];
            if (fontImages[font][0] != null) {
                fontIndex = font;
            }
        }
    }

    /**
     * Only records the font for later text calls; the Graphics argument is not used.
     */
    public static void setFont(Graphics g, int font) {
        fontIndex = font;
    }

    /**
     * Folds case in the caller's buffer before drawing. Font 2 turns A-Z and codes 192-220 into
     * the codes 32 higher; other fonts turn a-z and 224-252 into the codes 32 lower. The bytes
     * stay changed, so texts in resourceData, gameData and textBuffer keep the case of the last
     * font that drew them.
     */
    public static void drawText(Graphics g, byte[] b, int start, int n, int x, int y, int alignment) {
        int i = start;
        while (i < start + n) {
            int val = b[i] & 0xFF;
            if (fontIndex == 2) {
                if (val >= 65 && val <= 90) {
                    b[i] = (byte) (b[i] + 32);
                }
                if (val >= 192 && val <= 220) {
                    b[i] = (byte) (b[i] + 32);
                }
            } else {
                if (val >= 97 && val <= 122) {
                    b[i] = (byte) (b[i] - 32);
                }
                if (val >= 224 && val <= 252) {
                    b[i] = (byte) (b[i] - 32);
                }
            }
            i++;
        }
        drawTextLine(fontIndex, g, b, start, n, x, y, alignment);
    }

    /**
     * Delegates to measureText unchanged.
     */
    public static int measureBytes(int fontId, byte[] src, int off, int length) {
        return measureText(fontId, src, off, length);
    }

    // Splits the text at offset into lines no wider than maxWidth; line lengths go to textLineEnds[2..].
    private static void wrapText(int font, int offset, int maxWidth) {
        // Keeps a 2 px margin inside the column width.
        maxWidth -= 2;
        int length = resourceData[offset + 0] & 0xFF | (resourceData[offset + 1] & 0xFF) << 8;
        offset += 2;
        int lineStart = 0;
        int breakAt = -1;
        int line = 2;
        int mustBreak = 0;
        for (int pos = 0; pos < length; pos++) {
            // Letters are case-folded in resourceData by the same rule drawText uses, so widths
            // are measured on the glyphs that will be drawn.
            char c = (char) (resourceData[offset + pos] & 0xFF);
            if (fontIndex == 2) {
                if (c >= 'A' && c <= 'Z') {
                    resourceData[offset + pos] += 32;
                }
                if (c >= '\u00c0' && c <= '\u00dc') {
                    resourceData[offset + pos] += 32;
                }
            } else {
                if (c >= 'a' && c <= 'z') {
                    resourceData[offset + pos] -= 32;
                }
                if (c >= '\u00e0' && c <= '\u00fc') {
                    resourceData[offset + pos] -= 32;
                }
            }
            // At each space, newline or last character, the text from the line start up to, but
            // not including, the current character is measured. A fit records the position as a
            // candidate break, and a miss forces a break. The last character never becomes a
            // candidate; it only forces a break when the text is already too wide.
            if (pos == length - 1 || c == ' ' || c == '\n') {
                int width = measureText(font, resourceData, offset + lineStart, pos - lineStart);
                if (pos == length - 1) {
                    if (width >= maxWidth) {
                        mustBreak = 1;
                    }
                } else if (width < maxWidth) {
                    breakAt = pos;
                } else {
                    mustBreak = 1;
                }
            }
            if (c == '\n') {
                mustBreak = 1;
            }
            if (mustBreak != 0) {
                // No candidate means a single word is too wide. pos then backs off until the
                // characters up to and including it fit, the line is cut there, and a newline flag
                // is dropped.
                if (breakAt == -1) {
                    while (measureText(font, resourceData, offset + lineStart, pos - lineStart + 1) >= maxWidth) {
                        pos--;
                        if (c == '\n') {
                            c = '\0';
                        }
                    }
                    breakAt = pos;
                }
                // The stored length includes the breaking space or newline. For HELLO, a newline
                // and WORLD, the first entry is 6 with bit 0x10000 set, so drawScreen shows 5
                // characters. The tail then adds a second entry of 5, giving lineCount 2.
                textLineEnds[line] = breakAt - lineStart + 1;
                if (c == '\n') {
                    textLineEnds[line] |= 0x10000;
                }
                lineStart = breakAt + 1;
                // The loop increment then starts the next line just after the break.
                pos = breakAt;
                line++;
                breakAt = -1;
                mustBreak = 0;
            }
        }
        // Characters left after the last break form a final line.
        if (length - lineStart > 0) {
            textLineEnds[line] = length - lineStart;
            line++;
        }
        lineCount = line - 2;
    }

    /**
     * Little-endian 32-bit read from resourceData, the byte order of all its tables.
     */
    private static int readIntAt(int offset) {
        return resourceData[offset] & 0xFF | (resourceData[offset + 1] & 0xFF) << 8
                | (resourceData[offset + 2] & 0xFF) << 16 | (resourceData[offset + 3] & 0xFF) << 24;
    }

    /**
     * Looks up a table in the directory at the start of resourceData: a count, then 8-byte pairs
     * of table id and offset. Returns -1 for an unknown id.
     */
    private static int findRecordOffset(int tableId) {
        int count = readIntAt(0);
        int offset = 4;
        for (int i = 0; i < count; i++) {
            if (readIntAt(offset) == tableId) {
                return readIntAt(offset + 4);
            }
            offset += 8;
        }
        return -1;
    }

    /**
     * Returns the offset of entry index in table tableId. Each table holds its entry count as the
     * first int, followed by one offset per entry; the result is -1 when index is past the end.
     * Tables used here: 0 texts, 1 text lists, 2 screens, 4 layouts.
     */
    private static int findEntryOffset(int index, int tableId) {
        int tableOffset = findRecordOffset(tableId);
        if (index < readIntAt(tableOffset + 0)) {
            return readIntAt(tableOffset + (index << 2) + 4);
        }
        return -1;
    }

    /**
     * Entry a of table 1 is itself a list (a count, then offsets). Returns the offset of its item
     * b, or -1 past the end; findTableEntry(16, 2) gives the third loading label.
     */
    private static int findTableEntry(int a, int b) {
        int n3 = findEntryOffset(a, 1);
        if (b < readIntAt(n3 + 0)) {
            return readIntAt(n3 + (b << 2) + 4);
        }
        return -1;
    }

    /**
     * Number of items in text list tableId of table 1, as used to wrap option rows.
     */
    private static int countTableEntries(int tableId) {
        return readIntAt(findEntryOffset(tableId, 1) + 0);
    }

    // Returns (row << 16 | column offset) of the last text-block item of the screen, or -1.
    private static int findSelectableItem(int start) {
        // Scans the static items column by column, using the per-column counts in screen bytes
        // 6-9, and later matches overwrite earlier ones. It reads items through itemOffset, so
        // start must be the current screen's entry. Column records are 18 bytes after the layout's
        // 8-byte header, so column 2 lies at layout + 8 + 36.
        int rowIndex = 0;
        int selectable = -1;
        for (int i = 0; i < 4; i++) {
            int count = resourceData[start + 6 + i] & 0xFF;
            for (int j = 0; j < count; j++) {
                int type = resourceData[itemOffset + (rowIndex << 2) + 1] & 0xFF;
                if (type == 1) {
                    selectable = rowIndex << 16;
                    selectable |= findEntryOffset(resourceData[start + 2] & 0xFF, 4) + 8 + i * 18;
                }
                rowIndex++;
            }
        }
        return selectable;
    }

    /**
     * Switches to screenId. A screen entry in table 2 holds: byte 0 the item count, 1 the row
     * count, 2 the layout id, 3 the row column, 4 the parent screen, 5 the saved row, 6-9 the
     * items per column, 10-13 and 14-17 the left and right soft keys (label, type, target, event),
     * then 4-byte items and rows. Scroll state is reset, textLineEnds cleared, the entry event run
     * and the rows laid out, in that order.
     */
    public static void openScreen(int screenId, int fromScreen) {
        int fromEntry = findEntryOffset(fromScreen, 2);
        // The row selected on the screen being left is written back into that screen's entry.
        resourceData[fromEntry + 5] = (byte) currentUnit;
        int target = findEntryOffset(screenId, 2);
        if (!preserveSubtype) {
            resourceData[target + 4] = (byte) fromScreen;
        }
        // Byte 4 is read back as a signed byte.
        screenSubtype = resourceData[target + 4];
        currentScreen = screenId;
        currentUnit = 0;
        firstVisible = 0;
        unitScroll = 0;
        itemScroll = 0;
        scrollOffset = 0;
        scrollMax = 0;
        needsScroll = 0;
        lineCount = 0;
        int entry = findEntryOffset(screenId, 2);
        itemCount = resourceData[entry + 0] & 0xFF;
        itemOffset = entry + 18;
        rowCount = resourceData[entry + 1] & 0xFF;
        rowOffset = entry + 18 + itemCount * 4;
        columnCount = resourceData[entry + 3] & 0xFF;
        // Layout records in table 4 hold a 4-byte column count, a flags byte at +4, the scroll
        // step at +5 and the scrolled column at +6, then 18-byte column records from +8. layout
        // points at the first column record.
        int layout = findEntryOffset(resourceData[entry + 2] & 0xFF, 4) + 8;
        clipSet = true;
        hasNext = true;
        if ((resourceData[layout - 4] & 1) != 0) {
            clipSet = false;
        }
        if ((resourceData[layout - 4] & 2) != 0) {
            hasNext = false;
        }
        columnOffset = layout + columnCount * 18;
        redrawRequests = 1;
        // Cleared before the entry event so that the event can seed option choices and screen
        // state.
        for (int i = 0; i < 150; i++) {
            textLineEnds[i] = 0;
        }
        // The entry event runs first because it may change rowCount, currentUnit or gameMode,
        // which layoutLines and drawing depend on.
        runScreenEvent(screenId, 2);
        layoutLines();
        preserveSubtype = false;
    }

    /**
     * Wraps the text block, if the screen has one, to its column width and font. Scrolling is
     * flagged when the wrapped lines exceed the column height divided by the line height plus 4;
     * with height 100 and line height 8, 100 / 12 = 8 lines fit. Then each row's top is recorded
     * in lineStarts.
     */
    private static void layoutLines() {
        needsScroll = 0;
        pageFlags = 0;
        int selectable = findSelectableItem(findEntryOffset(currentScreen, 2));
        if (selectable >= 0) {
            int row = selectable >> 16;
            int column = selectable & 0xFFFF;
            wrapText(resourceData[column + 13], findEntryOffset(resourceData[itemOffset + (row << 2) + 0] & 0xFF, 0),
                    resourceData[column + 16] & 0xFF);
            int visibleLines = (resourceData[column + 17] & 0xFF) / (fontLineHeight[resourceData[column + 13]] + 4);
            if (lineCount > visibleLines) {
                needsScroll = 1;
            }
        }
        int height = 0;
        int widest = 0;
        byte font = resourceData[columnOffset + 13];
        int index = 0;
        for (int i = 0; i < rowCount; i++) {
            int width = measureRecordText(font, findEntryOffset(resourceData[rowOffset + (i << 2) + 0] & 0xFF, 0));
            if (width > widest) {
                widest = width;
            }
            lineStarts[index] = (short) height;
            index++;
            int type = resourceData[rowOffset + (i << 2) + 1] & 0xFF;
            // Option rows of type 4 take a second line for their value. With line height 8, no
            // descent and spacing 12, a type 4 row takes 8 + 1 + 3 + 8 + 12 = 32 px, where a type
            // 3 row takes 20 px.
            if (type == 4) {
                height += fontLineHeight[font] + fontDescent[font] + 1;
                height += 3;
            }
            height += fontLineHeight[font] + itemSpacing[type];
        }
        // Rows taller than the column plus one pixel need the scroll hint.
        if (height > (resourceData[columnOffset + 17] & 0xFF) + 1) {
            needsScroll = 1;
        }
        maxLineWidth = widest;
        lineStarts[rowCount] = (short) height;
    }

    /**
     * Draws text id from table 0; drawRecordBody takes a text offset instead.
     */
    private static void drawRecord(Graphics g, int textId, int x, int y, int anchor) {
        drawRecordBody(g, findEntryOffset(textId, 0), x, y, anchor);
    }

    /**
     * Text entries are a 2-byte little-endian length followed by the bytes. They are drawn in
     * place and so stay case-folded in resourceData.
     */
    private static void drawRecordBody(Graphics g, int offset, int x, int y, int anchor) {
        drawText(g, resourceData, offset + 2, resourceData[offset] & 0xFF | (resourceData[offset + 1] & 0xFF) << 8, x, y,
                anchor);
    }

    private static int measureRecordText(int font, int offset) {
        return measureBytes(font, resourceData, offset + 2,
                resourceData[offset + 0] & 0xFF | (resourceData[offset + 1] & 0xFF) << 8);
    }

    /**
     * Draws a small filled arrow as vertical lines, each 2 px shorter and 1 px lower than the
     * last, stepping x by step. Height 5 gives lines of 5, 3 and 1 px, pointing right for step 1
     * and left for step -1.
     */
    public static void drawArrowHint(Graphics g, int x, int y, int height, int step) {
        for (; height > 0; height -= 2) {
            g.fillRect(x, y, 1, height);
            x += step;
            y++;
        }
    }

    /**
     * Draws a check mark as two filled triangles sharing a base point; each is drawn first in
     * black 1 px lower, then in the tick colour. For an 18 by 18 box at (0, 0), the short stroke
     * starts at (12, 12) and the long one at (18, 6), both reaching the base at (14, 18) and
     * closed by (14, 14).
     */
    public static void drawTick(Graphics g, int x, int y, int width, int height) {
        int tipX = x + width * 6 / 9;
        int tipY = y + height * 6 / 9;
        int baseX = x + width * 7 / 9;
        int baseY = y + height;
        int cornerX = baseX;
        int cornerY = y + height * 7 / 9;
        g.setColor(0);
        fillTriangle(g, tipX, tipY + 1, baseX, baseY + 1, cornerX, cornerY + 1);
        g.setColor(10347377);
        fillTriangle(g, tipX, tipY, baseX, baseY, cornerX, cornerY);
        int endX = x + width;
        int endY = y + height / 3;
        g.setColor(0);
        fillTriangle(g, endX, endY + 1, baseX, baseY + 1, cornerX, cornerY + 1);
        g.setColor(10347377);
        fillTriangle(g, endX, endY, baseX, baseY, cornerX, cornerY);
    }

    // Draws lines from the apex to every point of the segment (x1, y1)-(x2, y2).
    public static void fillTriangle(Graphics g, int apexX, int apexY, int x1, int y1, int x2, int y2) {
        // Walks the segment in 16.16 fixed point, taking as many steps as its longer axis and
        // drawing steps + 1 lines. For dx 4 and dy 2 the steps are 1.0 and 0.5 px, so the lines
        // end at (x1, y1), (x1+1, y1), (x1+2, y1+1), (x1+3, y1+1) and (x1+4, y1+2).
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = dx;
        if (steps < 0) {
            steps = -steps;
        }
        int absDy = dy;
        if (absDy < 0) {
            absDy = -absDy;
        }
        if (absDy > steps) {
            steps = absDy;
        }
        if (steps < 1) {
            steps = 1;
        }
        int px = x1 << 16;
        int py = y1 << 16;
        int stepX = (dx << 16) / steps;
        int stepY = (dy << 16) / steps;
        while (steps-- >= 0) {
            g.drawLine(apexX, apexY, px >> 16, py >> 16);
            px += stepX;
            py += stepY;
        }
    }

    /**
     * Shows the hint image at the bottom centre. When only one direction is possible, the clip
     * keeps just the strip from y 202 down for scrolling down, or the strip from y 197 to 202 for
     * scrolling up.
     */
    public static void drawScrollArrows(Graphics g, boolean canScrollDown, boolean canScrollUp) {
        g.setClip(0, 0, 176, 208);
        if (canScrollDown && !canScrollUp) {
            g.setClip(0, 202, 176, 6);
        }
        if (canScrollUp && !canScrollDown) {
            g.setClip(0, 197, 176, 6);
        }
        if (canScrollDown || canScrollUp) {
            g.drawImage(scrollHintImage, 88, 197, 17);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Single clock source for all timed effects in the menus.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Full repaint of the current screen, done only while redrawRequests is positive. For each
     * layout column it sets the clip and the clip fields, fills and outlines the column according
     * to its flag bits, then draws the column's static items. The row column also draws the
     * selectable rows from unitScroll, stopping at the column bottom. Drawers reached through
     * drawMenuItem may replace default text. The scroll hint and soft-key labels come last.
     */
    public static void drawScreen(Graphics g) {
        if (redrawRequests > 0) {
            redrawRequests--;
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(backgroundImage, 0, 0, 20);
            int screenEntry = findEntryOffset(currentScreen, 2);
            drawHeader(g, currentScreen);
            int entry = findEntryOffset(resourceData[screenEntry + 2] & 0xFF, 4);
            int columns = readIntAt(entry);
            entry += 8;
            // Layout byte +6: the column whose items scroll.
            byte scrolledColumn = resourceData[entry - 2];
            int tmpItemOffset = itemOffset;
            int i = 0;
            while (i < columns) {
                int alignment = resourceData[entry + 12] & 0xFF;
                int font = resourceData[entry + 13] & 0xFF;
                int left = resourceData[entry + 14] & 0xFF;
                int top = resourceData[entry + 15] & 0xFF;
                int width = resourceData[entry + 16] & 0xFF;
                int height = resourceData[entry + 17] & 0xFF;
                clipX = left;
                clipY = top;
                clipWidth = width;
                clipHeight = height;
                clipRight = left + width;
                clipBottom = top + height;
                textBaseY = top + height / 2;
                g.setClip(left, top, width, height);
                int bgColor = readIntAt(entry + 0);
                // Colour word: with the top two bits clear, the column is filled with it; bit 30
                // adds an outline in its low 24 bits; bit 24 on the row column asks for vertical
                // centring of the rows.
                if ((bgColor & 0xC0000000) == 0) {
                    g.setColor(bgColor);
                    g.fillRect(left, top, width, height);
                }
                if ((bgColor & 0x40000000) == 1073741824) {
                    g.setColor(bgColor & 0xFFFFFF);
                    g.drawRect(left, top, width, height);
                }
                setFontColor(g, font, readIntAt(entry + 4));
                setFont(g, font);
                cursorX = left;
                // Alignment 17 starts from the column centre, 24 from the right edge, and anything
                // else 1 px in from the left.
                if (alignment == 17) {
                    cursorX += width >> 1;
                } else if (alignment == 24) {
                    cursorX += width;
                } else {
                    cursorX++;
                }
                cursorY = top + 1;
                int items = resourceData[screenEntry + 6 + i] & 0xFF;
                if (i == scrolledColumn) {
                    cursorX -= scrollOffset;
                }
                int n = 0;
                while (n < items) {
                    if (cursorY > top + height) {
                        needsScroll = 1;
                    }
                    // Items of the scrolled column before itemScroll are skipped, drawing nothing
                    // and taking no space.
                    if (i != scrolledColumn || n >= itemScroll) {
                        int type = resourceData[tmpItemOffset + 1] & 0xFF;
                        int cellRef = findEntryOffset(resourceData[tmpItemOffset + 0] & 0xFF, 0);
                        int highlightFlag = drawMenuItem(g, currentScreen, resourceData[tmpItemOffset + 3] & 0xFF, cellRef,
                                cursorX, cursorY, false);
                        // Type 1 is the wrapped text block. The clip is extended 4 px upward, the
                        // text offset is advanced past the lines above firstVisible, and one page
                        // of height / (line height + 4) lines is drawn.
                        if (type == 1) {
                            g.setClip(clipX, clipY - 4, clipWidth, clipHeight + 4);
                            if (highlightFlag == 0) {
                                for (int m = 0; m < firstVisible; m++) {
                                    cellRef += textLineEnds[2 + m] & 0xFFFF;
                                }
                                int rowCnt = height / (fontLineHeight[font] + 4);
                                for (int m = firstVisible; m < lineCount && rowCnt != 0; m++, rowCnt--) {
                                    pageFlags = 3;
                                    if (firstVisible == 0) {
                                        pageFlags = 2;
                                    }
                                    if (m == lineCount - 1) {
                                        pageFlags = 1;
                                    }
                                    int len = textLineEnds[m + 2];
                                    // A line that ended at a newline is drawn without that
                                    // character.
                                    if ((len & 0x10000) != 0) {
                                        len = (len & 0xFFFF) - 1;
                                    }
                                    String renderStr = new String(resourceData, cellRef + 2, len);
                                    // A line holding the $VERSION$ placeholder is drawn as the
                                    // text before it followed by the MIDlet-Version application
                                    // property; the rest of that line is not drawn.
                                    int varIdx = renderStr.indexOf("$VERSION$");
                                    if (varIdx >= 0) {
                                        String expanded = renderStr.substring(0, varIdx)
                                                + anteater.midlet.getAppProperty("MIDlet-Version");
                                        drawText(g, expanded.getBytes(), 0, expanded.length(), cursorX, cursorY, alignment);
                                    } else {
                                        drawText(g, resourceData, cellRef + 2, len, cursorX, cursorY, alignment);
                                    }
                                    cellRef += textLineEnds[m + 2] & 0xFFFF;
                                    cursorY += fontLineHeight[font] + 4;
                                }
                            }
                        } else if (type != 2) {
                            // Other item types, except 2, draw their text unless a drawer handled
                            // them, and always advance by line height plus their type's spacing;
                            // type 2 items take no space.
                            if (highlightFlag == 0) {
                                setFontColor(g, font, readIntAt(entry + 4));
                                drawRecordBody(g, cellRef, cursorX, cursorY, alignment);
                            }
                            cursorY += fontLineHeight[font] + itemSpacing[type];
                        }
                        g.setClip(left, top, width, height);
                    }
                    n++;
                    tmpItemOffset += 4;
                }
                // The column whose index matches screen byte 3 also draws the selectable rows.
                if (i == columnCount) {
                    if ((readIntAt(entry + 0) & 0x1000000) == 16777216) {
                        // centre the selectable rows vertically
                        int rows = 0;
                        for (int m = 0; m < rowCount; m++) {
                            rows += fontLineHeight[font] + fontDescent[font];
                            int rowType = resourceData[rowOffset + m * 4 + 1] & 0xFF;
                            if (rowType == 4) {
                                rows += fontLineHeight[font] + fontDescent[font] + 1;
                                rows += 2;
                            }
                            if (m < rowCount - 1) {
                                rows += itemSpacing[rowType];
                            }
                        }
                        if (rows < height) {
                            cursorY += (height - rows) / 2;
                        }
                    }
                    // Scroll bits follow the selected row: 2 on the first row, 1 on the last, 3 in
                    // between.
                    pageFlags = 3;
                    if (currentUnit == 0) {
                        pageFlags = 2;
                    }
                    if (currentUnit == rowCount - 1) {
                        pageFlags = 1;
                    }
                    int row = rowOffset + (unitScroll << 2);
                    int idx = unitScroll;
                    while (idx < rowCount) {
                        int rowType = resourceData[row + 1] & 0xFF;
                        int textId = resourceData[row + 0] & 0xFF;
                        int table = resourceData[row + 2] & 0xFF;
                        if (unitScroll == 0 && idx == rowCount && rowType != 1) {
                            needsScroll = 0;
                            pageFlags = 0;
                        }
                        int colorOffset;
                        // The selected row uses the highlight colour at column bytes 8-11 when
                        // highlighting is on; other rows use bytes 4-7.
                        if (idx == currentUnit && hasNext) {
                            colorOffset = 8;
                        } else {
                            colorOffset = 4;
                        }
                        // Type 9 rows show the chosen option from their text list instead of a
                        // fixed label.
                        if (rowType == 9) {
                            textId = findTableEntry(table, textLineEnds[idx]);
                        }
                        int handled = drawMenuItem(g, currentScreen, resourceData[row + 3] & 0xFF, textId, cursorX, cursorY,
                                idx == currentUnit);
                        int highlightFlag = resourceData[row + 1] & 0xFF;
                        g.setClip(0, 0, 176, 208);
                        // Types 9 and 10 draw no label here.
                        if (handled == 0 && highlightFlag != 9 && highlightFlag != 10) {
                            setFontColor(g, font, readIntAt(entry + colorOffset));
                            drawRecord(g, textId, cursorX + 1, cursorY + 1, alignment);
                        }
                        // Option rows draw the current option with an arrow on each side. Type 4
                        // puts the option on its own line below the label, in the normal colour.
                        if (highlightFlag == 4 || highlightFlag == 9) {
                            if (highlightFlag == 4) {
                                cursorY += fontLineHeight[font] + fontDescent[font] + 1;
                                cursorY += 3;
                                colorOffset = 4;
                            }
                            setFontColor(g, font, readIntAt(entry + colorOffset));
                            int option = findTableEntry(table, textLineEnds[idx]);
                            int optionWidth = measureRecordText(font, option);
                            int optionX;
                            if (alignment == 17) {
                                optionX = cursorX;
                            } else {
                                optionX = cursorX + optionWidth / 2;
                            }
                            optionX += 4;
                            if (handled == 0) {
                                drawRecordBody(g, option, optionX, cursorY, 17);
                                int arrowX = cursorX + 4;
                                if (arrowsVisible) {
                                    g.setClip(0, 0, 176, 208);
                                    g.setColor(0xFFFFFF);
                                    if (idx == currentUnit && hasNext && highlightFlag == 9) {
                                        g.setColor(0);
                                    }
                                    drawArrowHint(g, arrowX - 4 - 1, cursorY + fontLineHeight[font] / 2 - 3, 5, -1);
                                    drawArrowHint(g, arrowX + 4 + optionWidth, cursorY + fontLineHeight[font] / 2 - 3, 5, 1);
                                }
                                // Arrow hiding applies to one row only.
                                arrowsVisible = true;
                            }
                        }
                        g.setClip(left, top, width, height);
                        cursorY += fontLineHeight[font] + itemSpacing[highlightFlag];
                        // Rows below the column are not drawn; handleKey keeps the selected row
                        // inside through unitScroll.
                        if (cursorY > top + height) {
                            break;
                        }
                        idx++;
                        row += 4;
                    }
                }
                i++;
                entry += 18;
            }
            g.setClip(0, 0, 176, 208);
            if (needsScroll != 0) {
                drawScrollArrows(g, (pageFlags & 2) != 0, (pageFlags & 1) != 0);
            }
            setFontColor(g, 0, 0xFFFFFF);
            setFont(g, 0);
            // Soft-key labels come from byte 10 for the left key and 14 for the right, with a
            // negative byte meaning none. They are anchored bottom-left at x 1 and bottom-right at
            // x 175 on the last pixel row.
            for (int softKey = 0; softKey < 2; softKey++) {
                byte label = resourceData[screenEntry + 10 + (softKey << 2)];
                if (label >= 0) {
                    if (softKey == 0) {
                        drawRecord(g, label, 1, 207, 36);
                    } else {
                        drawRecord(g, label, 175, 207, 40);
                    }
                }
            }
        }
    }

    /**
     * Runs the action record at entry, with type, target and event at bytes 1-3. A negative type
     * does nothing, and type 8 uses the selected row's record instead. Type 3 navigates: the
     * target goes into nextScreen, the action event is applied, the leave event runs and may
     * redirect nextScreen, and then the new screen opens. Other types only apply their event and
     * repaint.
     */
    private static void handleRecordAction(int screenId, int entry) {
        byte type = resourceData[entry + 1];
        if (type >= 0) {
            if (type == 8) {
                entry = rowOffset + (currentUnit << 2);
                type = resourceData[entry + 1];
            }
            int eventId = resourceData[entry + 3] & 0xFF;
            if (type == 3) {
                nextScreen = resourceData[entry + 2];
                applyScreenEvent(screenId, eventId, 0, 0);
                runScreenEvent(screenId, 3);
                openScreen(nextScreen, screenId);
            } else {
                applyScreenEvent(screenId, eventId, 0, 0);
                redrawRequests = 1;
            }
        }
    }

    /**
     * Generic handling of one key bitmask. Bits 1 and 2 step back and forward through options and
     * panning; 4 and 8 move the selection up and down; 0x10 or 0x40 trigger the left soft key and
     * 0x20 the right one. handleMenuInput runs first and can consume the key entirely.
     */
    private static void handleKey(int key) {
        // Only on screen 42 and only for a key: each sequence advances when the key equals its
        // next value.
        if (currentScreen == 42 && key > 0) {
            // secret key sequences toggling the cheat flags
            for (int i = 0; i < menuKeySequences.length; i++) {
                if (key == menuKeySequences[i][keySequencePos[i]]) {
                    keySequencePos[i]++;
                    if (menuKeySequences[i][keySequencePos[i]] < 0) {
                        keySequencePos[i] = 0;
                        toggleFlags[i] = !toggleFlags[i];
                        // Starts a 5-second message window for the flag change.
                        effectEndTime = currentTimeMillis() + 5000L;
                        redrawRequests = 1;
                        if (toggleFlags[0] || toggleFlags[1]) {
                            // Flags 0 and 1 switch the game to state 9 while either is on.
                            anteater.changeState(9);
                        }
                        if (toggleFlags[2]) {
                            toggleFlags[2] = false;
                            // Flag 2 acts once: it is cleared again right after gold is set to
                            // 20000.
                            gold = 20000;
                        }
                        if (toggleFlags[3]) {
                            // Flag 3 changes players 1-3 of side 1 at once. Speed 2 puts 32768 / 2
                            // = 16384 in entry 38, and 82 with 32768 / 82 = 399 in entries 54 and
                            // 55.
                            for (int j = 1; j < 4; j++) {
                                int speed = 2;
                                anteater.playerStats[1][j][41] = speed;
                                anteater.playerStats[1][j][38] = 32768 / speed;
                                anteater.playerStats[1][j][54] = speed + 80;
                                anteater.playerStats[1][j][55] = 32768 / (speed + 80);
                            }
                        }
                    }
                } else {
                    keySequencePos[i] = 0;
                }
            }
        }
        // Tick event for the current screen, run before any input is handled.
        runScreenEvent(currentScreen, 5);
        int screenEntry = findEntryOffset(currentScreen, 2);
        if (handleMenuInput(currentScreen, key)) {
            return;
        }
        // 0x10 and 0x40 fire the left soft key at entry byte 10, and 0x20 the right one at byte
        // 14.
        if ((key & 0x50) != 0) {
            handleRecordAction(currentScreen, screenEntry + 10);
        }
        if ((key & 0x20) != 0) {
            handleRecordAction(currentScreen, screenEntry + 14);
        }
        int entry = findEntryOffset(currentScreen, 2);
        // Horizontal panning in 88 px steps, clamped to 0..scrollMax.
        if (scrollMax > 0) {
            if ((key & 1) != 0) {
                scrollOffset -= 88;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                redrawRequests = 1;
            }
            if ((key & 2) != 0) {
                scrollOffset += 88;
                if (scrollOffset > scrollMax) {
                    scrollOffset = scrollMax;
                }
                redrawRequests = 1;
            }
        }
        // Without selectable rows, up and down page the text block or, failing that, scroll the
        // item list.
        if (rowCount == 0) {
            int selectable = findSelectableItem(entry);
            if (selectable >= 0) {
                int column = selectable & 0xFFFF;
                int visibleLines = (resourceData[column + 17] & 0xFF) / (fontLineHeight[resourceData[column + 13]] + 4);
                // Paging moves by a full page: with 20 lines and 8 per page, firstVisible goes 0,
                // 8, 16 and back again.
                if ((key & 4) != 0 && firstVisible > 0) {
                    firstVisible -= visibleLines;
                    redrawRequests = 1;
                }
                if ((key & 8) != 0 && firstVisible < lineCount - visibleLines) {
                    firstVisible += visibleLines;
                    redrawRequests = 1;
                }
            } else {
                // The scrolled column may move at most its item count minus the items that fit.
                // The step comes from layout byte +5, and the result is clamped to 0..maxScroll.
                int maxScroll = 0;
                int column = findEntryOffset(resourceData[entry + 2] & 0xFF, 4);
                int columns = readIntAt(column);
                column += 8;
                byte step = resourceData[column - 3];
                byte scrolledColumn = resourceData[column - 2];
                int i = 0;
                while (i < columns) {
                    int font = resourceData[column + 13] & 0xFF;
                    int height = resourceData[column + 17] & 0xFF;
                    int items = resourceData[entry + 6 + i] & 0xFF;
                    int itemsHeight = items * (fontLineHeight[font] + 4);
                    if (i == scrolledColumn) {
                        maxScroll = items - height / (fontLineHeight[font] + 4);
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }
                    }
                    i++;
                    column += 18;
                }
                if ((key & 4) != 0) {
                    itemScroll -= step;
                    redrawRequests = 1;
                }
                if ((key & 8) != 0) {
                    itemScroll += step;
                    redrawRequests = 1;
                }
                if (itemScroll <= 0) {
                    itemScroll = 0;
                }
                if (itemScroll >= maxScroll) {
                    itemScroll = maxScroll;
                }
            }
        } else {
            int row = rowOffset + (currentUnit << 2);
            // Option rows of types 4 and 9 cycle through their text list with wrap-around. The
            // choice is stored at the row's index in textLineEnds and reported to applyScreenEvent
            // with direction 1 for back and 4 for forward.
            if ((resourceData[row + 1] & 0xFF) == 4 || (resourceData[row + 1] & 0xFF) == 9) {
                int options = countTableEntries(resourceData[row + 2] & 0xFF);
                int eventId = resourceData[row + 3] & 0xFF;
                if ((key & 1) != 0) {
                    textLineEnds[currentUnit]--;
                    if (textLineEnds[currentUnit] < 0) {
                        textLineEnds[currentUnit] = options - 1;
                    }
                    applyScreenEvent(currentScreen, eventId, 1, textLineEnds[currentUnit]);
                    redrawRequests = 1;
                }
                if ((key & 2) != 0) {
                    textLineEnds[currentUnit]++;
                    if (textLineEnds[currentUnit] >= options) {
                        textLineEnds[currentUnit] = 0;
                    }
                    applyScreenEvent(currentScreen, eventId, 4, textLineEnds[currentUnit]);
                    redrawRequests = 1;
                }
            }
            int wrapUp;
            int wrapDown;
            // With wrapping, up from the first row goes to the last and down from the last goes to
            // the first; without it, the selection stops at the ends.
            if (clipSet) {
                wrapUp = rowCount - 1;
                wrapDown = 0;
            } else {
                wrapUp = 0;
                wrapDown = rowCount - 1;
            }
            if ((key & 0xC) != 0) {
                if ((key & 4) != 0) {
                    currentUnit--;
                    if (currentUnit < 0) {
                        currentUnit = wrapUp;
                    }
                } else {
                    currentUnit++;
                    if (currentUnit > rowCount - 1) {
                        currentUnit = wrapDown;
                    }
                }
                // Keeps the selected row visible: the first shown row moves up to it, or down
                // until the selected row's bottom fits. With rows at 0, 20, 40 and 60, line height
                // 8 and column height 50, selecting row 3 gives 60 + 9 > 51, so unitScroll becomes
                // 1 (40 + 9 = 49).
                if (currentUnit < unitScroll) {
                    unitScroll = currentUnit;
                }
                while (lineStarts[currentUnit] - lineStarts[unitScroll] + (fontLineHeight[resourceData[columnOffset + 13]] & 0xFF)
                        + 1 > (resourceData[columnOffset + 17] & 0xFF) + 1) {
                    unitScroll++;
                }
                redrawRequests = 1;
            }
        }
    }

    /**
     * Writes value as ASCII digits into textBuffer at bufferOffset and returns the end offset; a
     * zero byte follows but is not counted. minDigits 0 uses the value's own digit count (1 for
     * 0). A given count formats that many low digits and drops leading zeros unless padLeft is
     * true. Negative values get a minus first. formatNumber(1250, 3, 0, ...) fills bytes 3-6 and
     * returns 7.
     */
    public static int formatNumber(int value, int bufferOffset, int minDigits, boolean appendSpace, boolean padLeft) {
        if (minDigits == 0) {
            int remaining = value;
            while (remaining != 0) {
                ++minDigits;
                remaining /= 10;
            }
            if (value == 0) {
                minDigits = 1;
            }
        }
        if (value < 0) {
            textBuffer[bufferOffset++] = 45;
            value = -value;
        }
        for (int i = 0; i < minDigits; ++i) {
            digitBuffer[minDigits - 1 - i] = (byte) (value % 10);
            value /= 10;
        }
        int i = 0;
        while (i < minDigits) {
            if (padLeft || digitBuffer[i] > 0 || i == minDigits - 1) {
                textBuffer[bufferOffset++] = (byte) (digitBuffer[i] + 48);
                padLeft = true;
            }
            i++;
        }
        if (appendSpace) {
            textBuffer[bufferOffset++] = 32;
        }
        textBuffer[bufferOffset] = 0;
        return bufferOffset;
    }

    /**
     * Copies text id from table 0 into textBuffer at position and returns the end, ready for
     * formatNumber to append; the text must fit in the 32-byte buffer.
     */
    private static int copyText(int position, int textId) {
        int offset = findEntryOffset(textId, 0);
        int length = anteater.readU16(resourceData, offset);
        System.arraycopy(resourceData, offset + 2, textBuffer, position, length);
        return length + position;
    }

    /**
     * Big-endian, unlike readIntAt; used only for the record-store layout.
     */
    private static int readInt32(byte[] b, int n) {
        return (b[n] & 0xFF) << 24 | (b[n + 1] & 0xFF) << 16 | (b[n + 2] & 0xFF) << 8 | b[n + 3] & 0xFF;
    }

    /**
     * Big-endian counterpart of readInt32, used by saveRecordStore.
     */
    private static void writeInt32(byte[] b, int n, int n2) {
        b[n] = (byte) (n2 >> 24 & 255);
        b[n + 1] = (byte) (n2 >> 16 & 255);
        b[n + 2] = (byte) (n2 >> 8 & 255);
        b[n + 3] = (byte) (n2 & 255);
    }

    /**
     * Starts a match from the menus: sound is stopped, stage and state are switched, and the menus
     * are marked inactive. Sides are rebuilt when requested. The in-match texts of lists 14 and 15
     * are copied into 33-byte arrays with the length in byte 0, so each text may hold at most 32
     * bytes.
     */
    private static void enterGame(boolean resetTeams) {
        threeToedSloth.stopCurrent();
        anteater.initStage(6);
        anteater.changeState(5);
        pendingReload = false;
        anteater.menuActive = false;
        if (resetTeams) {
            anteater.restartPending = true;
            initTeams();
        }
        int count = countTableEntries(14);
        anteater.matchTexts = new byte[count][33];
        while (--count >= 0) {
            int v = findTableEntry(14, count);
            int n = anteater.readU16(resourceData, v);
            anteater.matchTexts[count][0] = (byte) n;
            System.arraycopy(resourceData, v + 2, anteater.matchTexts[count], 1, n);
        }
        count = countTableEntries(15);
        anteater.commentTexts = new byte[count][33];
        while (--count >= 0) {
            int v = findTableEntry(15, count);
            int n = anteater.readU16(resourceData, v);
            anteater.commentTexts[count][0] = (byte) n;
            System.arraycopy(resourceData, v + 2, anteater.commentTexts[count], 1, n);
        }
        // Match-wide values are built last, from gameMode and the chosen stage or teams.
        buildUnitStats();
    }

    /**
     * Fills the match stats of all eight players from their units. Speed is 220 + stat 3 * 130 /
     * 100, shifted by 30 per difficulty step away from 2, in opposite directions for the two
     * sides. Stat 3 of 50 gives 285, and difficulty 0 turns that into 345 for side 0 and 225 for
     * side 1. Entries 38 and 55 hold 32768 divided by the speeds in entries 41 and 54.
     */
    private static void initTeams() {
        for (int team = 0; team <= 1; ++team) {
            for (int player = 0; player < 4; ++player) {
                selectUnit(teamSlots[team][player]);
                int[] playerData = anteater.playerStats[team][player];
                for (int i = 0; i < 75; ++i) {
                    playerData[i] = 0;
                }
                int difficulty = difficultySettings[0];
                int baseSpeed = 220 + statBuffer[3] * 130 / 100;
                int speed;
                if (team == 0) {
                    speed = baseSpeed - (difficulty - 2) * 30;
                } else {
                    speed = baseSpeed + (difficulty - 2) * 30;
                }
                if (toggleFlags[3] && team == 1 && player != 0) {
                    speed = 2;
                }
                playerData[41] = speed;
                playerData[38] = 32768 / speed;
                playerData[54] = speed + 80;
                playerData[55] = 32768 / (speed + 80);
                // Entry 43 is 500 plus five times stat 4 (stat 4 of 60 gives 800), and entry 42 is
                // three quarters of it (600).
                playerData[43] = 500 + statBuffer[4] * 500 / 100;
                playerData[44] = statBuffer[5];
                playerData[46] = statBuffer[6];
                playerData[45] = statBuffer[7];
                playerData[42] = playerData[43] * 3 >> 2;
                // Names are copied from gameData using the offset and length set by selectUnit,
                // behind a length byte; for the player's unit, selectUnit first writes the name
                // into gameData.
                System.arraycopy(gameData, statBuffer[9], anteater.playerNames[team * 4 + player], 1, statBuffer[8]);
                anteater.playerNames[team * 4 + player][0] = (byte) (statBuffer[8] & 0xFF);
                // Every pass sets the same match timer: 100, or 0 while flag 4 is on.
                anteater.matchTimer = 100;
                if (toggleFlags[4]) {
                    anteater.matchTimer = 0;
                }
            }
        }
    }

    /**
     * Reads the single saved record into the progress fields. The first int must be 20; otherwise
     * the store is deleted, the state switched to 8, and the current values kept. Fields follow in
     * the order saveRecordStore writes them, 716 bytes in all. Returns 1 whenever the store could
     * be opened and 0 when it was missing or could not be opened.
     */
    private static int loadRecordStore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("rmsData", false);
            byte[] b = new byte[1024];
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            rs.getRecord(records.nextRecordId(), b, 0);
            records.destroy();
            int n = 0;
            if (readInt32(b, n) != 20) {
                try {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("rmsData");
                } catch (Exception e) {}
                anteater.changeState(8);
                throw new RecordStoreNotFoundException();
            }
            n += 4;
            languageIndex = readInt32(b, n);
            // An out-of-range language falls back to 0.
            if (languageIndex < 0 || languageIndex >= 5) {
                languageIndex = 0;
            }
            n += 4;
            saveVersion = readInt32(b, n);
            n += 4;
            for (int i = 0; i < 12; i++) {
                playerName[i] = b[n++];
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    playerRecords[i][j] = readInt32(b, n);
                    n += 4;
                }
            }
            for (int i = 0; i < 10; i++) {
                stageRank[i] = readInt32(b, n);
                readInt32(b, n);
                n += 4;
            }
            for (int i = 0; i < 10; i++) {
                playerLevels[i] = readInt32(b, n);
                n += 4;
            }
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 28; j++) {
                    unitLayouts[i][j] = b[n++];
                }
            }
            for (int i = 0; i < 10; i++) {
                stageProgress[i] = readInt32(b, n);
                n += 4;
            }
            maxStage = readInt32(b, n);
            n += 4;
            gold = readInt32(b, n);
            n += 4;
            savedTimer = readInt32(b, n);
            n += 4;
            selectedStage = readInt32(b, n);
            // The bracket alias must follow the loaded stage.
            currentLayout = unitLayouts[selectedStage];
            n += 4;
            for (int i = 0; i < 4; i++) {
                difficultySettings[i] = readInt32(b, n);
                n += 4;
            }
            threeToedSloth.setEnabled(readInt32(b, n) == 1);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {}
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {}
            return 1;
        }
        return 0;
    }

    /**
     * Deletes the store and writes one fresh 1024-byte record, all big-endian: marker 20,
     * language, saveVersion, 12 name bytes, 64 record ints, stage ranks, levels, 280 bracket
     * bytes, stage progress, maxStage, gold, savedTimer, selectedStage, four settings and the
     * sound flag. Failures are ignored. The field order must match loadRecordStore exactly.
     */
    private static void saveRecordStore() {
        RecordStore rs = null;
        System.gc();
        byte[] rec = new byte[1024];
        try {
            RecordStore.deleteRecordStore("rmsData");
        } catch (Exception e) {}
        int n = 0;
        writeInt32(rec, n, 20);
        n += 4;
        writeInt32(rec, n, languageIndex);
        n += 4;
        writeInt32(rec, n, saveVersion);
        n += 4;
        for (int i = 0; i < 12; i++) {
            rec[n++] = playerName[i];
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                writeInt32(rec, n, playerRecords[i][j]);
                n += 4;
            }
        }
        for (int i = 0; i < 10; i++) {
            writeInt32(rec, n, stageRank[i]);
            n += 4;
        }
        for (int i = 0; i < 10; i++) {
            writeInt32(rec, n, playerLevels[i]);
            n += 4;
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 28; j++) {
                rec[n++] = unitLayouts[i][j];
            }
        }
        for (int i = 0; i < 10; i++) {
            writeInt32(rec, n, stageProgress[i]);
            n += 4;
        }
        writeInt32(rec, n, maxStage);
        n += 4;
        writeInt32(rec, n, gold);
        n += 4;
        writeInt32(rec, n, savedTimer);
        n += 4;
        writeInt32(rec, n, selectedStage);
        n += 4;
        for (int i = 0; i < 4; i++) {
            writeInt32(rec, n, difficultySettings[i]);
            n += 4;
        }
        int soundOn = 0;
        if (threeToedSloth.isEnabled()) {
            soundOn = 1;
        }
        writeInt32(rec, n, soundOn);
        n += 4;
        try {
            rs = RecordStore.openRecordStore("rmsData", true);
            rs.addRecord(rec, 0, 1024);
        } catch (Exception e) {}
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    // phase 5: every tick, 2: screen opened, 3: screen left
    private static void runScreenEvent(int screenId, int eventId) {
        // Runs screen-specific set-up (phase 2), tick (phase 5) and leave (phase 3) logic. Leave
        // logic may change nextScreen, which handleRecordAction reads afterwards to open the next
        // screen.
        if (eventId == 5) {
            // An expired timed effect is cleared with one more repaint; screen 21 repaints on
            // every tick so its edited letter can blink.
            if (effectEndTime > 0L && currentTimeMillis() > effectEndTime) {
                effectEndTime = 0L;
                redrawRequests = 1;
            }
            if (screenId == 21) {
                redrawRequests = 1;
            }
        }
        if (eventId == 2) {
            anteater.nextState = 4;
            // Screen 1 loses its last row when the language was forced.
            if (screenId == 1 && languageChosen) {
                rowCount--;
            }
            // The language screens start on the current language.
            if ((screenId == 2 || screenId == 3) && languageIndex != -1) {
                currentUnit = languageIndex;
            }
            if (screenId == 8) {
                gameMode = 0;
                selectedTeams[0] = 0;
                selectedTeams[1] = 1;
            }
            // Team choice starts from the previous pair of teams.
            if (screenId == 15) {
                textLineEnds[0] = selectedTeams[0];
                textLineEnds[1] = selectedTeams[1];
                gameMode = 1;
            }
            // Slot 148 holds the unit shown on the team screens' card, and slot 149 the selected
            // slot.
            if (screenId == 16) {
                textLineEnds[148] = teamSlots[0][0];
            }
            if (screenId == 17) {
                textLineEnds[148] = teamSlots[1][0];
            }
            if (screenId == 19) {
                textLineEnds[0] = savedSelection;
            }
            if (screenId == 4) {
                for (int i = 0; i < 4; i++) {
                    textLineEnds[i] = difficultySettings[i];
                }
            }
            if (screenId == 1) {
                textLineEnds[2] = threeToedSloth.isEnabled() ? 1 : 0;
            }
            // Friendly set-up. The player's side gets the unit of row 0, the player's own unit,
            // and the units of rows 1 and 2. The opponent's four units come from the stage's
            // opponent record at playerLevels: 7 records of 6 bytes per stage, unit bytes at 2-5.
            // Stage 1 at level 3 reads from opponentOffset + 42 + 18 + 2.
            if (screenId == 33) {
                gameMode = 18;
                teamSlots[0][0] = playerRecords[0][0];
                teamSlots[0][1] = -1;
                teamSlots[0][2] = playerRecords[1][0];
                teamSlots[0][3] = playerRecords[2][0];
                textLineEnds[149] = 2;
                textLineEnds[148] = teamSlots[0][textLineEnds[149]];
                for (int i = 0; i < 4; i++) {
                    teamSlots[1][i] = anteater.readU8(gameData,
                            opponentOffset + selectedStage * 7 * 6 + playerLevels[selectedStage] * 6 + 2 + i);
                }
            }
            if (screenId == 35) {
                gameMode = 34;
                teamSlots[0][0] = playerRecords[0][0];
                teamSlots[0][1] = -1;
                teamSlots[0][2] = playerRecords[1][0];
                teamSlots[0][3] = playerRecords[2][0];
                textLineEnds[149] = 2;
                textLineEnds[148] = teamSlots[0][textLineEnds[149]];
                // A fresh cup opened from screen 26 clears the bracket and draws a new first
                // round. The player goes to position 0, and the stage's seven teams, 7 * stage to
                // 7 * stage + 6, fill the other first-round places in shuffled order.
                if (stageProgress[selectedStage] == 0 && screenSubtype == 26) {
                    for (int i = 0; i < 28; i++) {
                        currentLayout[i] = 0;
                    }
                    int firstTeam = 7 * selectedStage;
                    // shuffle the seven teams of the stage into the first round
                    byte[] order = {-1, -1, -1, -1, -1, -1, -1};
                    for (int i = 0; i < 7; i++) {
                        int slot;
                        do {
                            // (nextRandom & 7) % 7 gives 0-6, and the loop repeats until a free
                            // position is hit, so each team lands in a distinct place.
                            slot = (bharal.nextRandom() & 7) % 7;
                        } while (order[slot] != -1);
                        order[slot] = (byte) (i + firstTeam);
                    }
                    currentLayout[0] = -2;
                    currentLayout[1] = order[0];
                    currentLayout[4] = order[1];
                    currentLayout[5] = order[2];
                    currentLayout[8] = order[3];
                    currentLayout[9] = order[4];
                    currentLayout[12] = order[5];
                    currentLayout[13] = order[6];
                }
                // The player's opponent for the current round sits at bracket byte 1, 17 or 25 for
                // rounds 0, 1 and 2.
                int progress = stageProgress[selectedStage];
                int[] layoutSlots = {1, 17, 25};
                byte opponent = currentLayout[layoutSlots[progress]];
                int offset = opponent * 6 + opponentOffset;
                offset += 2;
                for (int i = 0; i < 4; i++) {
                    teamSlots[1][i] = anteater.readU8(gameData, offset + i);
                }
            }
            // The training screens select skill row 1 and copy the player's unit's five skill
            // levels. Screen 22 also zeroes the stored levels, so lowering is allowed down to 0,
            // while screen 29 starts a fresh cost tally.
            if (screenId == 22 || screenId == 29) {
                textLineEnds[0] = 1;
                if (screenId == 29) {
                    spentGold = 0;
                    textLineEnds[15] = 0;
                }
                for (int i = 0; i < 5; i++) {
                    textLineEnds[1 + i] = playerRecords[7][3 + i];
                    if (screenId == 22) {
                        playerRecords[7][3 + i] = 0;
                    }
                }
            }
            if (screenId == 23) {
                textLineEnds[0] = savedTimer;
            }
            // Shop set-up for the stage: five 4-byte shop records with the unit at byte 0 and a
            // 16-bit price at byte 2, halved here. Units already owned get price -1 and reduce the
            // for-sale count in menuValues[3]. When no listed unit has a non-zero price left, the
            // left soft-key label becomes text 5, otherwise 49.
            if (screenId == 31) {
                int shop = shopOffset + selectedStage * 5 * 4;
                for (int i = 0; i < menuValues.length; i++) {
                    menuValues[i] = -1;
                }
                menuValues[0] = 0;
                menuValues[3] = 5;
                menuValues[1] = 0;
                menuValues[2] = 0;
                int lastPrice = 0;
                for (int i = 0; i < 5; i++) {
                    int unit = anteater.readU8(gameData, shop + 0);
                    int price = anteater.readU16(gameData, shop + 2) / 2;
                    for (int owned = 0; owned < 7; owned++) {
                        if (playerRecords[owned][0] == unit) {
                            price = -1;
                            menuValues[3]--;
                            break;
                        }
                    }
                    menuValues[10 + i] = unit;
                    menuValues[20 + i] = price;
                    if (price != -1) {
                        lastPrice = price;
                    }
                    shop += 4;
                }
                menuValues[40] = 0;
                menuValues[41] = 0;
                menuValues[42] = 1;
                for (int i = 0; i < 8; i++) {
                    menuValues[43 + i] = playerRecords[i][0];
                }
                int softKey = findEntryOffset(currentScreen, 2) + 10;
                if (lastPrice == 0) {
                    resourceData[softKey] = 5;
                } else {
                    resourceData[softKey] = 49;
                }
            }
            if (screenId == 30) {
                menuValues[40] = -1;
                menuValues[41] = 0;
                menuValues[1] = 1;
                for (int i = 0; i < 8; i++) {
                    menuValues[43 + i] = playerRecords[i][0];
                }
            }
            // Squad building. An existing squad is copied; otherwise the 16 starter units fill the
            // slots by stat 1: one unit with stat 1 of 0 at slot 1, two each with 1, 2 and 3 at
            // slots 2-3, 4-5 and 6-7, taking the first that fit. Entry 8 is the player's own unit.
            if (screenId == 24) {
                int[] slotStart = {1, 2, 4, 6};
                int[] filled = {0, 0, 0, 0};
                int[] capacity = {1, 2, 2, 2};
                int owned = 0;
                for (int i = 0; i < 7; i++) {
                    if (playerRecords[i][0] > 0) {
                        owned++;
                    }
                }
                if (owned > 0) {
                    for (int i = 0; i < 7; i++) {
                        menuValues[1 + i] = playerRecords[i][0];
                    }
                } else {
                    menuValues[0] = 0;
                    for (int i = 0; i < 16; i++) {
                        int unit = gameData[starterOffset + i] & 0xFF;
                        selectUnit(unit);
                        int position = statBuffer[1];
                        if (filled[position] < capacity[position]) {
                            menuValues[slotStart[position] + filled[position]] = unit;
                            filled[position]++;
                        }
                    }
                }
                menuValues[8] = -1;
                textLineEnds[100] = 0;
            }
            // The cup screen starts on row 2 when it was opened from itself or in cup mode.
            if (screenId == 26) {
                if (screenSubtype == 26) {
                    currentUnit = 2;
                }
                if (gameMode == 34) {
                    currentUnit = 2;
                }
            }
            // After a completed cup unlocks a stage, the stage screen jumps to it with a 3-second
            // blink.
            if (screenId == 25) {
                if (stagePending == 1) {
                    stagePending = 0;
                    effectEndTime = currentTimeMillis() + 3000L;
                    selectedStage = maxStage;
                }
                gameMode = 2;
                textLineEnds[0] = selectedStage;
            }
            if (screenId == 40) {
                anteater.nextState = 4;
            }
        }
        if (eventId == 3) {
            if (screenId == 25) {
                selectedStage = (byte) textLineEnds[0];
                currentLayout = unitLayouts[selectedStage];
            }
            if (screenId == 23) {
                savedTimer = textLineEnds[0];
            }
            if (screenId == 19) {
                savedSelection = textLineEnds[0];
            }
            // Points breakdown after a friendly or cup match, stored as value/points pairs in
            // menuValues 100-109 with the total in 110. Entry 0 earns 10 each after a penalty of
            // how far settings[1] lies below 5; entry 4 earns 7 each, entry 6 4 each, entry 10 50
            // each, and a win (entry 0 above entry 1) 300. Values 3, 2, 5 and 1, a win, and
            // settings[1] at 3 give 10 + 14 + 20 + 50 + 300 = 394.
            if (screenId == 40 && (gameMode == 18 || gameMode == 34)) {
                nextScreen = 41;
                screenSubtype = 0;
                int difference = difficultySettings[1] - 5;
                int penalty;
                if (difference < 0) {
                    penalty = -difference;
                } else {
                    penalty = 0;
                }
                int value = scoreValues[0];
                menuValues[100] = value;
                menuValues[101] = (value - penalty) * 10;
                int total = (value - penalty) * 10;
                value = scoreValues[4];
                menuValues[102] = value;
                menuValues[103] = value * 7;
                total += value * 7;
                value = scoreValues[6];
                menuValues[104] = value;
                menuValues[105] = value * 4;
                total += value * 4;
                value = scoreValues[10];
                menuValues[106] = value;
                menuValues[107] = value * 50;
                total += value * 50;
                int won = 0;
                if (scoreValues[0] > scoreValues[1]) {
                    won = 1;
                }
                menuValues[108] = won;
                menuValues[109] = won * 300;
                menuValues[110] = total + won * 300;
            }
            // After a cup, when all ten stages are finished, screen 39 opens instead.
            if (screenId == 38) {
                int stage;
                for (stage = 0; stage < 10 && stageProgress[stage] == 3; stage++) {}
                if (stage == 10) {
                    nextScreen = 39;
                }
            }
            // Results screen. A won friendly advances the stage's opponent level and rank. A won
            // cup match records the score, simulates the round's other ties and advances the
            // round; after the final it unlocks the next stage. A lost cup match resets the cup.
            // Points are added to gold and the record is saved in every case.
            if (screenId == 41) {
                if (menuValues[108] > 0) {
                    if (gameMode == 18) {
                        playerLevels[selectedStage] = (playerLevels[selectedStage] + 1) % 7;
                        if (stageRank[selectedStage] < 7) {
                            stageRank[selectedStage]++;
                        }
                    }
                    if (gameMode == 34) {
                        if (stageProgress[selectedStage] == 0) {
                            // Round 0 fills the first-round scores and sends the three simulated
                            // winners to second-round places 17, 20 and 21, with the player at 16.
                            currentLayout[16] = -2;
                            currentLayout[2] = (byte) scoreValues[0];
                            currentLayout[3] = (byte) scoreValues[1];
                            simulateResult(currentLayout[4], currentLayout[5]);
                            currentLayout[17] = opponentPick[0];
                            currentLayout[6] = opponentPick[1];
                            currentLayout[7] = opponentPick[2];
                            simulateResult(currentLayout[8], currentLayout[9]);
                            currentLayout[20] = opponentPick[0];
                            currentLayout[10] = opponentPick[1];
                            currentLayout[11] = opponentPick[2];
                            simulateResult(currentLayout[12], currentLayout[13]);
                            currentLayout[21] = opponentPick[0];
                            currentLayout[14] = opponentPick[1];
                            currentLayout[15] = opponentPick[2];
                        }
                        if (stageProgress[selectedStage] == 1) {
                            // Round 1 does the same for the second round, putting the other winner
                            // at 25 beside the player at 24.
                            currentLayout[24] = -2;
                            currentLayout[18] = (byte) scoreValues[0];
                            currentLayout[19] = (byte) scoreValues[1];
                            simulateResult(currentLayout[20], currentLayout[21]);
                            currentLayout[25] = opponentPick[0];
                            currentLayout[22] = opponentPick[1];
                            currentLayout[23] = opponentPick[2];
                        }
                        if (stageProgress[selectedStage] == 2) {
                            currentLayout[26] = (byte) scoreValues[0];
                            currentLayout[27] = (byte) scoreValues[1];
                        }
                        if (stageProgress[selectedStage] < 3) {
                            stageProgress[selectedStage]++;
                        }
                        if (stageProgress[selectedStage] == 3) {
                            if (maxStage < 9) {
                                maxStage++;
                                stagePending = 1;
                            }
                            nextScreen = 38;
                        }
                    }
                } else if (gameMode == 34) {
                    stageProgress[selectedStage] = 0;
                }
                gold += menuValues[110];
                saveRecordStore();
            }
            // Fills each side's four slots from its team's 16 units: slot s takes the first unit
            // whose stat 1 is at least s, walking forward from the team's first unit.
            if (screenId == 15 || screenId == 16) {
                if (screenId == 15) {
                    selectedTeams[0] = textLineEnds[0];
                    selectedTeams[1] = textLineEnds[1];
                }
                int side = 0;
                if (screenId == 16) {
                    side = 1;
                }
                for (int slot = 0; slot < 4; slot++) {
                    int unit = selectedTeams[side] * 16;
                    selectUnit(unit);
                    while (statBuffer[1] < slot) {
                        unit++;
                        selectUnit(unit);
                    }
                    teamSlots[side][slot] = unit;
                }
            }
            // A new game without a saved squad heading for the stage screen goes to name entry
            // instead and starts from reset progress.
            if (screenId == 8 && saveVersion == 0 && nextScreen == 25) {
                nextScreen = 21;
                spentGold = 0;
                resetProgress();
            }
        }
    }

    /**
     * Applies an action's event. direction is 0 for a press and 1 or 4 for option steps, with
     * value holding the new option index. Some branches depend only on the screen and others only
     * on the event.
     */
    private static void applyScreenEvent(int screen, int eventId, int direction, int value) {
        if (eventId == 21) {
            savedSelection = textLineEnds[0];
        }
        // Confirming the squad stores the seven chosen units with their stats, marks the save as
        // started, pays the pending cost and saves.
        if (screen == 24 && eventId == 27) {
            for (int i = 0; i < 7; ++i) {
                playerRecords[i][0] = menuValues[1 + i];
                selectUnit(menuValues[1 + i]);
                for (int j = 1; j <= 7; ++j) {
                    playerRecords[i][j] = statBuffer[j];
                }
            }
            saveVersion = 1;
            effectEndTime = 0L;
            gold += -spentGold;
            saveRecordStore();
        }
        if (screen == 22 || screen == 29 && eventId == 33) {
            // Stores the five skill levels into the player's unit, sets its rating to their
            // integer average (10, 20, 30, 40 and 50 give 30) and its id to -1; on screen 29 the
            // pending cost is also paid.
            int sum = 0;
            for (int j = 0; j < 5; ++j) {
                int level = textLineEnds[j + 1];
                playerRecords[7][3 + j] = (byte) level;
                sum += level;
            }
            int average = sum / 5;
            playerRecords[7][1] = 3;
            playerRecords[7][2] = (byte) average;
            playerRecords[7][0] = -1;
            if (screen == 29) {
                gold += -spentGold;
            }
        }
        // Event 13 on screen 6 starts progress over.
        if (screen == 6 && eventId == 13) {
            resetProgress();
        }
        // Any event on the stage screen makes the selected stage and its bracket follow the chosen
        // option.
        if (screen == 25) {
            selectedStage = (byte) textLineEnds[0];
            currentLayout = unitLayouts[selectedStage];
        }
        // Events 51 and 52 on screen 42 start a match, 52 resetting it first.
        if (screen == 42) {
            if (eventId == 51) {
                pendingReload = true;
            }
            if (eventId == 52) {
                pendingReload = true;
                anteater.resetMatch(true);
                anteater.nextState = 4;
                anteater.restartPending = true;
            }
        }
        // Screen 7 event 14 resets the match and picks the menu to return to by mode.
        if (screen == 7 && eventId == 14) {
            anteater.resetMatch(true);
            anteater.state = 4;
            anteater.nextState = 4;
            anteater.restartPending = true;
            if (gameMode == 1) {
                nextScreen = 8;
                screenSubtype = 0;
            }
            if (gameMode == 18 || gameMode == 34) {
                nextScreen = 26;
                screenSubtype = 0;
            }
        }
        // Event 2 applies the sound option, where 1 means on, then releases the player, starts
        // playback or stops it to match.
        if (eventId == 2) {
            threeToedSloth.setEnabled(textLineEnds[2] == 1);
            if (anteater.soundState == 1) {
                anteater.soundChanged = true;
                anteater.soundState = 2;
                threeToedSloth.release();
            } else if (threeToedSloth.isEnabled()) {
                if (threeToedSloth.hasMusic()) {
                    threeToedSloth.playMusic(0, false);
                } else {
                    threeToedSloth.playEffect(0, false);
                }
            } else {
                threeToedSloth.stopCurrent();
            }
        }
        if (eventId == 12) {
            saveRecordStore();
            anteater.changeState(8);
        }
        // Events 3 to 7 on the language screens pick languages 0 to 4; the reload itself happens
        // in onTick.
        if ((screen == 2 || screen == 3) && eventId >= 3 && eventId <= 7) {
            languageIndex = eventId - 3;
            dataReloadPending = true;
        }
        if (direction == 0) {
            // Event 32 opens cup screen 35 when a cup can be entered. A new cup needs gold of at
            // least the entry fee and an average rating of at least the stage requirement (stage
            // record bytes 2-3 and 1). A cup in progress needs no check, and a finished one does
            // not open.
            if (eventId == 32) {
                int requiredRating = anteater.readU8(gameData, stageOffset + selectedStage * 4 + 1);
                int entryFee = anteater.readU16(gameData, stageOffset + selectedStage * 4 + 2);
                if (stageProgress[selectedStage] == 0) {
                    if (gold >= entryFee && averageStat() >= requiredRating) {
                        nextScreen = 35;
                        screenSubtype = 0;
                    }
                } else if (stageProgress[selectedStage] < 3) {
                    nextScreen = 35;
                    screenSubtype = 0;
                }
            }
            // The entry fee is paid only when a new cup starts.
            if (screen == 37 && eventId == 22) {
                if (stageProgress[selectedStage] == 0) {
                    int entryFee = anteater.readU16(gameData, stageOffset + selectedStage * 4 + 2);
                    gold += -entryFee;
                }
                saveRecordStore();
            }
            if (eventId == 22) {
                pendingReload = true;
            }
            // Choosing option 1 on screen 18 swaps the two sides' teams and slots.
            if (screen == 18 && eventId == 19 && textLineEnds[0] == 1) {
                int team = selectedTeams[0];
                selectedTeams[0] = selectedTeams[1];
                selectedTeams[1] = team;
                for (int i = 0; i < 4; ++i) {
                    int slot = teamSlots[0][i];
                    teamSlots[0][i] = teamSlots[1][i];
                    teamSlots[1][i] = slot;
                }
            }
        }
    }

    /**
     * Per-screen key handling ahead of the generic code. Returns true when the key has been fully
     * handled. Most branches edit state kept in textLineEnds and menuValues and ask for a repaint.
     */
    private static boolean handleMenuInput(int screenId, int key) {
        boolean dirty = false;
        int menuBase = findEntryOffset(currentScreen, 2) + 10;
        // On screen 1, and on screen 26 when the cup is finished or cannot be entered, row 2 shows
        // text 5 as the left soft-key label; moving off row 2 restores label 49.
        if (resourceData[menuBase] != 5 && currentUnit == 2 && (screenId == 1 || screenId == 26
                && (stageProgress[selectedStage] == 3 || stageProgress[selectedStage] == 0
                        && (averageStat() < anteater.readU8(gameData, stageOffset + selectedStage * 4 + 1)
                                || gold < anteater.readU16(gameData, stageOffset + selectedStage * 4 + 2))))) {
            resourceData[menuBase] = 5;
            redrawRequests = 1;
        }
        if (resourceData[menuBase] == 5 && currentUnit != 2 && (screenId == 1 || screenId == 26)) {
            resourceData[menuBase] = 49;
            redrawRequests = 1;
        }
        // Settings screen. Entries 0 and 3 cycle 0-2. Entry 1 moves within 0-10 and pushes entry 2
        // up so it stays above the distance of entry 1 from 5. Entry 2 moves within 1-10 and, when
        // lowered to that distance, pulls entry 1 one step toward 5. Raising entry 1 from 7 to 8
        // with entry 2 at 3 lifts entry 2 to 4.
        if (screenId == 4 && (key == 1 || key == 2)) {
            int delta = 1;
            if (key == 1) {
                delta = -1;
            }
            if (currentUnit == 0) {
                difficultySettings[currentUnit] = (difficultySettings[currentUnit] + delta + 3) % 3;
            }
            if (currentUnit == 3) {
                difficultySettings[currentUnit] = (difficultySettings[currentUnit] + delta + 3) % 3;
            }
            int absDiff = difficultySettings[1] - 5;
            if (absDiff < 0) {
                absDiff = -absDiff;
            }
            if (currentUnit == 1) {
                if (key == 1 && difficultySettings[1] > 0) {
                    difficultySettings[1]--;
                }
                if (key == 2 && difficultySettings[1] < 10) {
                    difficultySettings[1]++;
                }
                absDiff = difficultySettings[1] - 5;
                if (absDiff < 0) {
                    absDiff = -absDiff;
                }
                if (absDiff >= difficultySettings[2]) {
                    difficultySettings[2]++;
                }
            }
            if (currentUnit == 2) {
                if (key == 1 && difficultySettings[2] > 1) {
                    difficultySettings[2]--;
                    if (difficultySettings[2] <= absDiff) {
                        if (difficultySettings[1] < 5) {
                            difficultySettings[1]++;
                        }
                        if (difficultySettings[1] > 5) {
                            difficultySettings[1]--;
                        }
                    }
                }
                if (key == 2 && difficultySettings[2] < 10) {
                    difficultySettings[2]++;
                }
            }
            for (int i = 0; i < 4; i++) {
                textLineEnds[i] = difficultySettings[i];
            }
            redrawRequests = 1;
            dirty = true;
        }
        // Training screens. Up and down pick one of five skills in textLineEnds[0]; right raises
        // it by 2 up to 100, and left lowers it by 2 but not below the stored level. Raising from
        // v costs ((v + 1) / 10 + 1) * 50 if affordable, and lowering refunds ((v - 1) / 10 + 1) *
        // 50. So 8 to 10 and back costs and refunds 50, while 18 to 20 costs 100.
        if ((screenId == 22 || screenId == 29) && key > 0) {
            if (textLineEnds[15] == 0) {
                if (key == 4 && textLineEnds[0] > 1) {
                    textLineEnds[0]--;
                }
                if (key == 8 && textLineEnds[0] < 5) {
                    textLineEnds[0]++;
                }
                if (key == 2 && textLineEnds[textLineEnds[0]] < 100) {
                    int goldCost = ((textLineEnds[textLineEnds[0]] + 2 - 1) / 10 + 1) * 50;
                    if (spentGold + goldCost <= gold) {
                        textLineEnds[textLineEnds[0]] += 2;
                        spentGold += goldCost;
                    }
                }
                if (key == 1 && textLineEnds[textLineEnds[0]] > 0
                        && textLineEnds[textLineEnds[0]] > playerRecords[7][3 + textLineEnds[0] - 1]) {
                    int refund = ((textLineEnds[textLineEnds[0]] - 1) / 10 + 1) * 50;
                    spentGold -= refund;
                    textLineEnds[textLineEnds[0]] -= 2;
                }
                // Select on screen 29 with something to pay opens a confirm state in
                // textLineEnds[15].
                if ((key == 16 || key == 64) && spentGold > 0 && screenId == 29) {
                    textLineEnds[15] = 1;
                    dirty = true;
                }
            } else {
                // In the confirm state, left and right toggle between 1 and 2, and back cancels.
                // Select with 2 is consumed, while select with 1 is left to the soft-key action.
                if (key == 2 || key == 1) {
                    textLineEnds[15] = 1 + (textLineEnds[15] & 1);
                }
                if (key == 32) {
                    textLineEnds[15] = 0;
                    dirty = true;
                }
                if (key == 16 || key == 64) {
                    if (textLineEnds[15] == 2) {
                        dirty = true;
                    }
                    textLineEnds[15] = 0;
                }
            }
            redrawRequests = 1;
        }
        // Back on screen 9 during state 7 opens screen 42.
        if (screenId == 9 && key == 32) {
            if (anteater.state == 7) {
                openScreen(42, 0);
                dirty = true;
            }
        }
        // Buy screen. With no dialog, and only for units whose stat 1 is not 0, up and down move
        // the target slot through 1 to 6 using (v + 5) % 6 + 1 after the step, so 0 wraps to 6 and
        // 7 to 1. Select opens the confirmation. There, left and right toggle menuValues[42];
        // confirming with 1 stores the unit and its stats in the slot, pays, saves, flashes the
        // slot for 2.5 s and opens screen 30.
        if (screenId == 32 && key > 0) {
            redrawRequests = 1;
            if (menuValues[41] == 0) {
                selectUnit(menuValues[10 + menuValues[0]]);
                if (statBuffer[1] > 0) {
                    if (key == 4) {
                        menuValues[40]--;
                    }
                    if (key == 8) {
                        menuValues[40]++;
                    }
                    menuValues[40] = 1 + (menuValues[40] - 1 + 7 - 1) % 6;
                }
                if (key == 16 || key == 64) {
                    menuValues[41] = 1;
                    menuValues[42] = 1;
                    dirty = true;
                }
            } else if (menuValues[41] == 1) {
                if (key == 1) {
                    menuValues[42]--;
                }
                if (key == 2) {
                    menuValues[42]++;
                }
                menuValues[42] &= 1;
                if (key == 32) {
                    menuValues[41] = 0;
                    dirty = true;
                }
                if (key == 16 || key == 64) {
                    if (menuValues[42] == 0) {
                        menuValues[41] = 0;
                        dirty = true;
                    } else {
                        int slot = menuValues[40];
                        int unit = menuValues[10 + menuValues[0]];
                        playerRecords[slot][0] = unit;
                        menuValues[55] = slot;
                        selectUnit(unit);
                        for (int i = 1; i <= 7; i++) {
                            playerRecords[slot][i] = statBuffer[i];
                        }
                        effectEndTime = currentTimeMillis() + 2500L;
                        gold += -menuValues[20 + menuValues[0]];
                        saveRecordStore();
                        openScreen(30, 0);
                        dirty = true;
                    }
                }
            }
        }
        // Shop. Up and down cycle the five entries. Select on a priced unit opens the purchase
        // confirmation when gold covers it, or state 2, a message that the next key closes. Select
        // with 1 in the confirmation falls through to the soft-key action, while choice 0 or back
        // closes it.
        if (screenId == 31 && key > 0) {
            redrawRequests = 1;
            if (menuValues[1] == 0) {
                if (key == 4) {
                    menuValues[0]--;
                }
                if (key == 8) {
                    menuValues[0]++;
                }
                menuValues[0] = (menuValues[0] + 5) % 5;
                selectUnit(menuValues[10 + menuValues[0]]);
                menuValues[40] = 0;
                if (statBuffer[1] > 0) {
                    menuValues[40] = 1;
                }
                if (key == 16 || key == 64) {
                    int unitCost = menuValues[20 + menuValues[0]];
                    if (unitCost > 0) {
                        if (gold >= unitCost) {
                            menuValues[1] = 1;
                            menuValues[2] = 1;
                        } else {
                            menuValues[1] = 2;
                        }
                    }
                    dirty = true;
                }
            } else if (menuValues[1] == 2) {
                menuValues[1] = 0;
                dirty = true;
            } else if (menuValues[1] == 1) {
                if (key == 1) {
                    menuValues[2]--;
                }
                if (key == 2) {
                    menuValues[2]++;
                }
                menuValues[2] &= 1;
                if (key == 32) {
                    menuValues[1] = 0;
                    dirty = true;
                }
                if ((key == 16 || key == 64) && menuValues[2] == 0) {
                    menuValues[1] = 0;
                    dirty = true;
                }
            }
        }
        // Squad screen. Up and down choose one of seven rows. Left and right replace the row's
        // unit with the previous or next starter of the same kind that is not already in rows 1 to
        // 7. Select opens a confirm state toggled like the training one. Every key restarts a
        // 1-second card fade.
        if (screenId == 24) {
            if (textLineEnds[100] == 0) {
                if (key == 4 && menuValues[0] > 0) {
                    menuValues[0]--;
                }
                if (key == 8 && menuValues[0] < 6) {
                    menuValues[0]++;
                }
                if (key == 2 || key == 1) {
                    int current = menuValues[menuValues[0] + 1];
                    selectUnit(current);
                    int isKeeper = statBuffer[1] == 0 ? 1 : 0;
                    int unitIndex;
                    // Finds the current unit's place among the 16 starters so the search continues
                    // from there.
                    for (unitIndex = 0; unitIndex < 16 && (gameData[starterOffset + unitIndex] & 0xFF) != current; unitIndex++) {}
                    for (int j = 0; j < 16; j++) {
                        if (key == 1) {
                            unitIndex--;
                        }
                        if (key == 2) {
                            unitIndex++;
                        }
                        unitIndex = (unitIndex + 16) % 16;
                        int candidate = gameData[starterOffset + unitIndex] & 0xFF;
                        selectUnit(candidate);
                        // only swap for a unit of the same kind (keeper or field player)
                        if ((isKeeper == 0 || statBuffer[1] == 0) && (isKeeper != 0 || statBuffer[1] != 0)) {
                            int i;
                            for (i = 1; i <= 7 && menuValues[i] != candidate; i++) {}
                            if (i > 7) {
                                menuValues[menuValues[0] + 1] = candidate;
                                break;
                            }
                        }
                    }
                }
                if (key != 0) {
                    effectEndTime = currentTimeMillis() + 1000L;
                    redrawRequests = 1;
                }
                if (key == 16 || key == 64) {
                    textLineEnds[100] = 1;
                    dirty = true;
                }
            } else {
                if (key == 2 || key == 1) {
                    textLineEnds[100] = 1 + (textLineEnds[100] & 1);
                }
                if (key == 32) {
                    textLineEnds[100] = 0;
                    dirty = true;
                }
                if (key == 16 || key == 64) {
                    if (textLineEnds[100] == 2) {
                        dirty = true;
                    }
                    textLineEnds[100] = 0;
                }
            }
        }
        // Name entry. Left removes the last letter down to one letter, right appends an A up to
        // eight letters, and bits 4 and 8 step the last letter forward and back through A to Z
        // with wrap. The last letter sits at playerName[length + 1].
        if (screenId == 21 && key != 0) {
            if (key == 1 && playerName[0] > 1) {
                playerName[playerName[0] + 2 - 1] = 0;
                playerName[0]--;
            }
            if (key == 2 && playerName[0] < 8) {
                playerName[0]++;
                playerName[playerName[0] + 2 - 1] = 65;
            }
            if (key == 8) {
                playerName[playerName[0] + 2 - 1]--;
                if (playerName[playerName[0] + 2 - 1] < 65) {
                    playerName[playerName[0] + 2 - 1] = 90;
                }
            }
            if (key == 4) {
                playerName[playerName[0] + 2 - 1]++;
                if (playerName[playerName[0] + 2 - 1] > 90) {
                    playerName[playerName[0] + 2 - 1] = 65;
                }
            }
            redrawRequests = 1;
        }
        // Team-name list: up and down move within 0 to 7.
        if (screenId == 23) {
            if (key == 4 && textLineEnds[0] > 0) {
                textLineEnds[0]--;
            }
            if (key == 8 && textLineEnds[0] < 7) {
                textLineEnds[0]++;
            }
        }
        // Friendly and cup line-up: only slots 2 and 3 are chosen here. Left and right step
        // through owned rows 1 to 6, where (i + 5) % 6 + 1 wraps 7 to 1 and 0 to 6. Units already
        // in slot 2 or 3 are skipped, for at most seven tries.
        if ((screenId == 33 || screenId == 35) && key > 0) {
            if (key == 4 && textLineEnds[149] == 3) {
                textLineEnds[149] = 2;
            }
            if (key == 8 && textLineEnds[149] == 2) {
                textLineEnds[149] = 3;
            }
            if (key == 2 || key == 1) {
                int tmpSlot = teamSlots[0][textLineEnds[149]];
                int tmpIdx;
                for (tmpIdx = 0; tmpIdx < 8 && playerRecords[tmpIdx][0] != tmpSlot; tmpIdx++) {}
                for (int i = 0; i < 7; i++) {
                    tmpSlot = playerRecords[tmpIdx][0];
                    if (tmpSlot != teamSlots[0][2] && tmpSlot != teamSlots[0][3]) {
                        break;
                    }
                    tmpIdx++;
                    if (key == 1) {
                        tmpIdx -= 2;
                    }
                    tmpIdx = (tmpIdx + 5) % 6 + 1;
                }
                teamSlots[0][textLineEnds[149]] = tmpSlot;
            }
            textLineEnds[148] = teamSlots[0][textLineEnds[149]];
            redrawRequests = 1;
        }
        // Team choice: left and right step the row's team through 0 to 15 with wrap, skipping the
        // other side's team so the two sides always differ.
        if (screenId == 15 && (key == 1 || key == 2)) {
            do {
                if (key == 1) {
                    textLineEnds[currentUnit]--;
                } else {
                    textLineEnds[currentUnit]++;
                }
                textLineEnds[currentUnit] = (textLineEnds[currentUnit] + 16) % 16;
            } while (textLineEnds[currentUnit] == textLineEnds[currentUnit + 1 & 1]);
            redrawRequests = 1;
            dirty = true;
        }
        // Stage select: an unlocked stage, up to maxStage, leaves straight to screen 26; select on
        // a locked one is ignored.
        if (screenId == 25 && key > 0 && (key == 16 || key == 64) && textLineEnds[0] <= maxStage) {
            runScreenEvent(25, 3);
            openScreen(26, 0);
            redrawRequests = 1;
            dirty = true;
        }
        // Team slots. Left and right step the slot's unit through the team's 16 units with wrap,
        // keeping a keeper in slot 0 and field units elsewhere, and skipping units already in
        // slots 1 to 3. Up and down move between slots 0 and 3.
        if ((screenId == 16 || screenId == 17) && key > 0) {
            int side = 0;
            if (screenId == 17) {
                side = 1;
            }
            if (key == 2 || key == 1) {
                int tmpSlot = teamSlots[side][textLineEnds[149]];
                int limitA = selectedTeams[side] * 16;
                int limitB = limitA + 16 - 1;
                int taken;
                int fits;
                do {
                    taken = 0;
                    fits = 1;
                    if (key == 2) {
                        if (++tmpSlot > limitB) {
                            tmpSlot = limitA;
                        }
                    } else if (--tmpSlot < limitA) {
                        tmpSlot = limitB;
                    }
                    selectUnit(tmpSlot);
                    // slot 0 takes the keeper, the other slots take field players
                    if (textLineEnds[149] == 0 && statBuffer[1] != 0) {
                        fits = 0;
                    }
                    if (textLineEnds[149] > 0 && statBuffer[1] == 0) {
                        fits = 0;
                    }
                    // Slots are compared only up to the first negative one.
                    for (int i = 1; i < 4 && teamSlots[side][i] >= 0; i++) {
                        if (teamSlots[side][i] == tmpSlot) {
                            taken = 1;
                        }
                    }
                } while (taken != 0 || fits == 0);
                teamSlots[side][textLineEnds[149]] = tmpSlot;
                textLineEnds[148] = tmpSlot;
                redrawRequests = 1;
                return true;
            }
            if (key == 4) {
                textLineEnds[149]--;
                if (textLineEnds[149] < 0) {
                    textLineEnds[149] = 0;
                }
                textLineEnds[148] = teamSlots[side][textLineEnds[149]];
                redrawRequests = 1;
                dirty = true;
            }
            if (key == 8 && textLineEnds[149] < 3) {
                textLineEnds[149]++;
                textLineEnds[148] = teamSlots[side][textLineEnds[149]];
                redrawRequests = 1;
                dirty = true;
            }
        }
        return dirty;
    }

    /**
     * Only fixes contentTop at 35; nothing is drawn.
     */
    private static void drawHeader(Graphics g, int screenId) {
        g.setClip(0, 0, 176, 208);
        int headerHeight = fontLineHeight[2] - fontDescent[2] + 6;
        if (35 <= headerHeight) {
            headerHeight -= 35;
        }
        contentTop = 35;
    }

    /**
     * Dispatches an item or row to its custom drawer by screen and by the item's drawer id (byte
     * 3). Returns 1 when some drawer replaced the default text; results are summed and capped at
     * 1. Drawers returning 0 draw alongside the default text.
     */
    private static int drawMenuItem(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        int status = 0;
        // Drawer 40 prints the current stage team's name from list 7, centred.
        if (itemState == 40) {
            drawRecordBody(g, findTableEntry(7, anteater.readU8(gameData, stageOffset + selectedStage * 4)), x, y, 17);
        }
        if (screenId == 30 && itemState == 35) {
            status += drawPracticeMenu(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 31 && itemState == 36) {
            status += drawLineupMenu(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 32 && itemState == 37) {
            status += drawPracticeMenu(g, screenId, itemState, varA, x, y, selected);
        }
        if (itemState == 23) {
            status += drawToggleFlags(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 16 && itemState == 17) {
            status += drawTeamSlots(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 17 && itemState == 18) {
            status += drawTeamSlots(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 33 && itemState == 17) {
            status += drawTeamSlots(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 35 && itemState == 17) {
            status += drawTeamSlots(g, screenId, itemState, varA, x, y, selected);
        }
        if ((screenId == 26 || screenId == 25) && itemState != 0) {
            status += drawMainPanel(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 15 && (itemState == 15 || itemState == 16)) {
            status += drawAttributeRow(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 19 && itemState == 21) {
            status += drawStageSelect(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 21 && itemState == 24) {
            status += drawNameEntry(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 22 && itemState == 25) {
            status += drawNameEntry(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 29 && itemState == 34) {
            status += drawNameEntry(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 23 && itemState == 26) {
            status += drawMenuList(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 24 && itemState == 28) {
            status += drawEffectPanel(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 37 && itemState == 39) {
            status += drawStageBoard(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 40) {
            status += drawStatRows(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 41) {
            status += drawScoreRows(g, screenId, itemState, varA, x, y, selected);
        }
        if (screenId == 18 && itemState == 20) {
            status += drawPairPanel(g, screenId, itemState, varA, x, y, selected);
        }
        // Selected rows on these screens get the highlight bar behind them.
        if (selected && (screenId == 0 || screenId == 1 || screenId == 2 || screenId == 3 || screenId == 4 || screenId == 5
                || screenId == 8 || screenId == 9 || screenId == 26 || screenId == 28 || screenId == 42)) {
            drawPlayerSlot(g, screenId, itemState, varA, x, y, selected);
        }
        // On screen 42, while a timed effect runs, text 96 flashes in a window centred on the
        // column, 150 ms on and 150 ms off. Repaints continue until the effect ends.
        if (screenId == 42 && itemState == 53 && effectEndTime > 0L) {
            int w = measureRecordText(0, findEntryOffset(96, 0));
            int h = fontLineHeight[0] + fontDescent[0] + 2;
            int left = 88 - w / 2 - 8;
            int right = 88 + w / 2 + 8;
            drawTiledBox(g, left, textBaseY - h / 2 - 8, right, textBaseY + h / 2 + 8);
            setFontColor(g, 0, 0xFFFFFF);
            if (currentTimeMillis() % 300L < 150L) {
                drawText(g, textBuffer, 0, copyText(0, 96), 88, textBaseY, 3);
            }
            redrawRequests = 1;
        }
        if (status > 1) {
            status = 1;
        }
        return status;
    }

    /**
     * Draws one half of the team-choice screen: item 15 in the top half for side 0, item 16 in the
     * bottom half for side 1. Each half has a title bar with the team label and average rating,
     * and a three-flag strip around the chosen team. Returns 1 so the default text is replaced,
     * and hides the option arrows.
     */
    private static int drawAttributeRow(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        int border = spriteData[10][0] & 0xFF;
        arrowsVisible = false;
        cursorY = clipY;
        if (itemState == 16) {
            cursorY += clipHeight / 2;
        }
        int rowTop = cursorY;
        int barY = rowTop + 5;
        drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, clipX - 5, clipRight, barY, false);
        int team = textLineEnds[0];
        if (itemState == 16) {
            team = textLineEnds[1];
        }
        // Team rating is the average of byte 2 of the team's 16 unit records (8 bytes each); a
        // total of 1200 gives 75.
        int unit = unitOffset + team * 16 * 8;
        int sum = 0;
        unit += 2;
        for (int i = 0; i < 16; i++) {
            sum += anteater.readU8(gameData, unit);
            unit += 8;
        }
        int average = sum / 16;
        byte barEnd = spriteData[6][8];
        drawTeamInfo(g, team, clipX + 2, clipRight - (4 + barEnd), barY + 6, 0, average);
        // Three flags of width w with 8 px gaps are centred on x 88, so the strip starts at 88 -
        // 3w / 2 - 8.
        int flagX = 88 - (spriteData[5][0] & 0xFF) * 3 / 2 - 8;
        int boxTop = barY + 13 + (cursorY + clipHeight / 2 - rowTop - (spriteData[5][1] & 0xFF) - border * 2) / 3;
        int boxRight = flagX + (spriteData[5][0] & 0xFF) * 3 + 16 + border;
        int boxLeft = flagX - border;
        drawTiledBox(g, boxLeft, boxTop, boxRight, boxTop + (spriteData[5][1] & 0xFF) + border * 2);
        int flagY = boxTop + border;
        drawFlagStrip(g, flagX, flagY, (spriteData[5][0] & 0xFF) + 8, team, gameData, teamFlagOffset, 16, selected);
        if (selected) {
            drawSideArrows(g, boxLeft, boxRight, flagY + (spriteData[5][1] & 0xFF) / 2, 2);
        }
        return 1;
    }

    /**
     * Draws one side's team screen: a title bar with team label and average rating, the card of
     * the unit in slot textLineEnds[149], and the four-slot list. Spare height is spread 5/16
     * above the bar and 3/16 before the card and before the list. With column height 150 and line
     * height 8, the spare is 150 - 13 - 17 - 44 - 56 - 6 = 14, giving gaps of 4, 2 and 2.
     */
    private static int drawTeamSlots(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        int side = 0;
        if (itemState == 18) {
            side = 1;
        }
        int cardHeight = 44;
        int titleHeight = fontLineHeight[0] + 3 + 6;
        int rowHeight = fontLineHeight[0] + 6;
        int divisor = 16;
        int spare = clipHeight - 13 - titleHeight - cardHeight - rowHeight * 4 - 6;
        if (spare < 0) {
            spare = 0;
        }
        int barY = clipY + spare * 5 / divisor;
        int cardTop = barY + 13 + spare * 3 / divisor;
        int statsTop = cardTop + titleHeight;
        int listTop = statsTop + cardHeight + spare * 3 / divisor;
        int rowStep = rowHeight + spare * 0 / divisor + 2;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, clipX - 2, clipRight, barY, false);
        int infoMode = 0;
        if (gameMode > 1) {
            infoMode = 1;
        }
        drawTeamInfo(g, selectedTeams[side], clipX + 12 + 3, clipRight - 12, barY + 6, infoMode,
                averageRating(teamSlots[side][0], teamSlots[side][1], teamSlots[side][2], teamSlots[side][3]));
        drawUnitCard(g, textLineEnds[148], clipX + 12, clipWidth - 24, cardTop, statsTop, statsTop + cardHeight, -1, 2236962,
                10066295, 12303257);
        drawSlotList(g, side, textLineEnds[149], clipX + 12, clipWidth - 24, listTop, rowStep, rowHeight, 3, true);
        // In friendly and cup modes only slots 2 and 3 are editable, so the up hint stops at slot
        // 2.
        int firstSlot = 0;
        if (gameMode > 1) {
            firstSlot = 2;
        }
        drawScrollArrows(g, textLineEnds[149] < 3, textLineEnds[149] > firstSlot);
        return 1;
    }

    /**
     * Screen 18: both teams' flags, one flag width apart, in a framed box with their names below.
     * Beneath it a second box holds the two side icons, which swap places when textLineEnds[0]
     * changes between 0 and 1.
     */
    private static int drawPairPanel(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        int border = spriteData[10][0] & 0xFF;
        byte iconHeight = spriteData[11][1];
        byte flagWidth = spriteData[5][0];
        int labelHeight = fontLineHeight[0] + 4;
        int boxWidth = (spriteData[5][0] & 0xFF) * 3 + border * 2;
        int boxHeight = (spriteData[5][1] & 0xFF) + border * 2 + labelHeight + border;
        int flagX = 88 - (spriteData[5][0] & 0xFF) * 3 / 2;
        int boxTop = textBaseY - (boxHeight + 8 + iconHeight + 8) / 2;
        int boxLeft = flagX - border;
        int boxRight = boxLeft + boxWidth;
        drawTiledBox(g, boxLeft, boxTop, boxRight, boxTop + boxHeight);
        int flagY = boxTop + border;
        bharal.drawFrame(g, spriteImages[5], spriteData[5], gameData[teamFlagOffset + selectedTeams[0]], flagX, flagY, 4, 0);
        bharal.drawFrame(g, spriteImages[5], spriteData[5], gameData[teamFlagOffset + selectedTeams[1]],
                flagX + (spriteData[5][0] & 0xFF) * 2, flagY, 4, 0);
        g.setColor(0);
        g.drawRect(flagX, flagY, spriteData[5][0] - 1, spriteData[5][1] - 1);
        g.drawRect(flagX + (spriteData[5][0] & 0xFF) * 2, flagY, spriteData[5][0] - 1, spriteData[5][1] - 1);
        g.setClip(0, 0, 176, 208);
        int labelY = flagY + (spriteData[5][1] & 0xFF) + border;
        int labelCenter = labelY + labelHeight / 2;
        g.setColor(13421755);
        g.fillRect(flagX, labelY, flagWidth, labelHeight);
        g.fillRect(flagX + (spriteData[5][0] & 0xFF) * 2, labelY, flagWidth, labelHeight);
        setFontColor(g, 0, 0xFFFFFF);
        drawRecordBody(g, findTableEntry(5, gameData[teamFlagOffset + selectedTeams[0]]), flagX + flagWidth / 2, labelCenter, 3);
        drawRecordBody(g, findTableEntry(5, gameData[teamFlagOffset + selectedTeams[1]]),
                flagX + flagWidth / 2 + (spriteData[5][0] & 0xFF) * 2, labelCenter, 3);
        int iconTop = flagY + (boxHeight + 8 - border);
        drawTiledBox(g, boxLeft, iconTop, boxRight, iconTop + iconHeight + 8);
        iconTop += 4;
        drawSideArrows(g, boxLeft, boxRight, iconTop + iconHeight / 2, 2);
        int firstIcon = textLineEnds[0] + 1 & 1;
        int leftIconX = flagX + (spriteData[5][0] & 0xFF) / 2;
        int rightIconX = leftIconX + (spriteData[5][0] & 0xFF) * 2;
        bharal.drawFrame(g, spriteImages[11], spriteData[11], firstIcon, leftIconX, iconTop, 4, 1);
        bharal.drawFrame(g, spriteImages[11], spriteData[11], firstIcon + 1 & 1, rightIconX, iconTop, 4, 1);
        return 1;
    }

    /**
     * Screen 19: a flag strip around textLineEnds[0] from the cup flag list, then a box with the
     * two texts from lists 4 and 6 picked by buildUnitStats. Hides the option arrows and returns
     * 1.
     */
    private static int drawStageSelect(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        int border = spriteData[10][0] & 0xFF;
        int boxWidth = (spriteData[5][0] & 0xFF) * 3 + 16 + border * 2;
        int boxHeight = (spriteData[5][1] & 0xFF) + border * 2;
        int flagX = 88 - (spriteData[5][0] & 0xFF) * 3 / 2 - 8;
        int boxTop = textBaseY - (boxHeight + 4);
        int selection = textLineEnds[0];
        int boxLeft = flagX - border;
        int boxRight = boxLeft + boxWidth;
        drawTiledBox(g, boxLeft, boxTop, boxRight, boxTop + boxHeight);
        drawFlagStrip(g, flagX, boxTop + border, (spriteData[5][0] & 0xFF) + 8, selection, gameData, cupFlagOffset, 10, true);
        drawSideArrows(g, boxLeft, boxRight, boxTop + border + (spriteData[5][1] & 0xFF) / 2, 2);
        arrowsVisible = false;
        int infoTop = boxTop + (boxHeight + 8);
        drawTiledBox(g, boxLeft, infoTop, boxRight, infoTop + boxHeight);
        int infoCenter = infoTop + boxHeight / 2;
        g.setClip(0, 0, 176, 208);
        buildUnitStats();
        drawRecordBody(g, findTableEntry(4, statValues[6]), boxLeft + boxWidth / 2, infoCenter - fontLineHeight[0] / 2, 33);
        cursorY = infoCenter + fontLineHeight[0] / 2;
        cursorX = boxLeft + boxWidth / 2;
        drawRecordBody(g, findTableEntry(6, statValues[6]), cursorX, cursorY, 17);
        return 1;
    }

    /**
     * Match preview. Narrows the column to x 17..159 and draws the vs image at the centre. A bar
     * with each side's label and average rating sits above and below it, followed by each side's
     * four units, side 0 above and side 1 below. Returns 0, so the row's own text is drawn as
     * well.
     */
    private static int drawToggleFlags(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        clipX = 17;
        clipRight = 176 - clipX;
        clipWidth = clipRight - clipX;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(spriteImages[12], 88, textBaseY, 3);
        int barEnd = -1 + spriteData[6][8];
        int topBarY = textBaseY - 6 - 2 - 13;
        int bottomBarY = textBaseY + 6 + 2 + 1;
        drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, clipX - barEnd, clipRight + barEnd, topBarY, false);
        int homeMode = 0;
        if (gameMode > 1) {
            homeMode = 1;
        }
        int homeRating = averageRating(teamSlots[0][0], teamSlots[0][1], teamSlots[0][2], teamSlots[0][3]);
        drawTeamInfo(g, selectedTeams[0], clipX + 2, clipRight - 2, topBarY + 6, homeMode, homeRating);
        drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, clipX - barEnd, clipRight + barEnd, bottomBarY, false);
        int awayMode = 0;
        if (gameMode > 1) {
            awayMode = 2;
        }
        int awayRating = averageRating(teamSlots[1][0], teamSlots[1][1], teamSlots[1][2], teamSlots[1][3]);
        drawTeamInfo(g, selectedTeams[1], clipX + 2, clipRight - 2, bottomBarY + 6, awayMode, awayRating);
        bottomBarY += 13;
        int padding = 2;
        int rowHeight = fontLineHeight[0] + padding * 2;
        int rowStep = rowHeight + 2;
        int gap = 4;
        int awayTop = bottomBarY + gap;
        // Side 0's list ends just above the top bar: the spare is the top bar minus the column
        // top, the gap, three row steps and one row height.
        int spare = topBarY - clipY - gap - rowStep * 3 - rowHeight;
        int homeTop = clipY + spare;
        drawSlotList(g, 0, -1, clipX, clipWidth, homeTop, rowStep, rowHeight, padding, true);
        drawSlotList(g, 1, -1, clipX, clipWidth, awayTop, rowStep, rowHeight, padding, true);
        return 0;
    }

    /**
     * Draws the selected stage's cup bracket in three columns, each a third of the column width.
     * Four first-round boxes sit in quarters of the screen height less one text line, two
     * second-round boxes sit between pairs, and the final is joined by white lines. Titles for the
     * current round (texts 99 to 104) sit on bars at the top right.
     */
    private static int drawStageBoard(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        g.setClip(0, 0, 176, 208);
        int left = clipX;
        int right = clipRight;
        int firstRight = (right - left) / 3;
        int secondRight = right - (right - left) / 3;
        int top = 0;
        int bottom = 208 - fontLineHeight[0];
        int middle = bottom / 2;
        int quarter = bottom / 4;
        int threeQuarter = 3 * bottom / 4;
        int stage = selectedStage;
        int rowHeight = quarter - top;
        int titleId = -1;
        int subtitleId = -1;
        if (stageProgress[stage] == 0) {
            titleId = 99;
            subtitleId = 100;
        }
        if (stageProgress[stage] == 1) {
            titleId = 101;
            subtitleId = 102;
        }
        if (stageProgress[stage] == 2) {
            titleId = 103;
            subtitleId = 104;
        }
        // The bars are sized to the title widths and end at the right screen edge.
        drawBar(g, spriteImages[6], spriteData[6], 4, 4, 1, -1, 166 - measureRecordText(0, findEntryOffset(titleId, 0)), 176,
                9, true);
        drawBar(g, spriteImages[6], spriteData[6], 4, 4, 1, -1, 166 - measureRecordText(0, findEntryOffset(subtitleId, 0)),
                176, 23, true);
        setFontColor(g, 0, 526344);
        drawText(g, textBuffer, 0, copyText(0, titleId), 176 - fontLineHeight[0], 11, 24);
        drawText(g, textBuffer, 0, copyText(0, subtitleId), 176 - fontLineHeight[0], 25, 24);
        drawMatchBox(g, left, top, firstRight, quarter, false, true, unitLayouts[stage][0], unitLayouts[stage][1], 0);
        drawMatchBox(g, left, quarter, firstRight, middle, false, true, unitLayouts[stage][4], unitLayouts[stage][5], 0);
        drawMatchBox(g, left, middle, firstRight, threeQuarter, false, true, unitLayouts[stage][8], unitLayouts[stage][9], 0);
        drawMatchBox(g, left, threeQuarter, firstRight, bottom, false, true, unitLayouts[stage][12], unitLayouts[stage][13], 0);
        int semiTop1 = top + rowHeight / 2;
        int semiBottom1 = quarter + rowHeight / 2;
        int semiTop2 = middle + rowHeight / 2;
        int semiBottom2 = threeQuarter + rowHeight / 2;
        g.setColor(0xFFFFFF);
        g.drawRect(firstRight - 1, semiTop1, 1, rowHeight);
        g.drawRect(firstRight - 1, semiTop2, 1, rowHeight);
        drawMatchBox(g, firstRight, semiTop1, secondRight, semiBottom1, true, true, unitLayouts[stage][16],
                unitLayouts[stage][17], 1);
        drawMatchBox(g, firstRight, semiTop2, secondRight, semiBottom2, true, true, unitLayouts[stage][20],
                unitLayouts[stage][21], 1);
        g.setColor(0xFFFFFF);
        g.drawRect(secondRight - 1, semiTop1 + rowHeight / 2, 1, rowHeight * 2);
        drawMatchBox(g, secondRight, semiTop1 + rowHeight, right, semiBottom1 + rowHeight, true, false, unitLayouts[stage][24],
                unitLayouts[stage][25], 2);
        return 0;
    }

    /**
     * Screen 40 rows 41 to 45: each shows scoreValues 2r and 2r+1 centred under two columns at the
     * right. Row 41 also draws the frame and the column heads: team flags in mode 1, otherwise
     * frames 1 and 0 of the user sprite. Row 44 adds the x1000 image.
     */
    private static int drawStatRows(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        g.setClip(0, 0, 176, 208);
        int right = clipX + clipWidth;
        int secondColumn = right - 8 - (spriteData[5][0] & 0xFF);
        int firstColumn = secondColumn - 8 - (spriteData[5][0] & 0xFF);
        int left = clipX;
        int top = clipY;
        int rowsTop = top + (spriteData[5][1] & 0xFF) + 8;
        // Five equal rows fill the space below the heads; a 100 px area gives 20 px rows.
        int rowHeight = (clipBottom - rowsTop) / 5;
        int rowsBottom = rowsTop + 5 * rowHeight;
        if (itemState == 41) {
            drawTiledBox(g, left, rowsTop, right, rowsBottom);
            if (gameMode == 1) {
                bharal.drawFrame(g, spriteImages[5], spriteData[5], gameData[teamFlagOffset + selectedTeams[0]], firstColumn + 4,
                        top + 4, 4, 0);
                bharal.drawFrame(g, spriteImages[5], spriteData[5], gameData[teamFlagOffset + selectedTeams[1]], secondColumn + 4,
                        top + 4, 4, 0);
                g.setColor(0);
                g.drawRect(firstColumn + 4, top + 4, spriteData[5][0] - 1, spriteData[5][1] - 1);
                g.drawRect(secondColumn + 4, top + 4, spriteData[5][0] - 1, spriteData[5][1] - 1);
            } else {
                bharal.drawFrame(g, spriteImages[11], spriteData[11], 1, firstColumn + (secondColumn - firstColumn) / 2 - 1,
                        top + (rowsTop - top) / 2 - 1, 4, 3);
                bharal.drawFrame(g, spriteImages[11], spriteData[11], 0, secondColumn + (secondColumn - firstColumn) / 2 - 1,
                        top + (rowsTop - top) / 2 - 1, 4, 3);
            }
        }
        if (itemState >= 41 && itemState <= 45) {
            int row = itemState - 41;
            int rowCenter = rowsTop + row * rowHeight + rowHeight / 2;
            cursorX = left + 8;
            cursorY = rowCenter - fontLineHeight[0] / 2;
            drawText(g, textBuffer, 0, formatNumber(scoreValues[row * 2 + 0], 0, 0, false, false),
                    firstColumn + 4 + (spriteData[5][0] & 0xFF) / 2, rowCenter, 3);
            drawText(g, textBuffer, 0, formatNumber(scoreValues[row * 2 + 1], 0, 0, false, false),
                    secondColumn + 4 + (spriteData[5][0] & 0xFF) / 2, rowCenter, 3);
            if (itemState == 44) {
                bharal.drawImage(g, spriteImages[17], x, cursorY + fontLineHeight[0], 20);
            }
        }
        return 0;
    }

    /**
     * Screen 41 rows 46 to 50 show the value/points pairs from menuValues 100 to 109. Row 46 also
     * draws the frames and a total row with text 85 and menuValues[110]. Row 48 adds the x1000
     * image.
     */
    private static int drawScoreRows(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        g.setClip(0, 0, 176, 208);
        int flagWidth = spriteData[5][0] & 0xFF;
        int right = clipX + clipWidth;
        int secondColumn = right - 8 - flagWidth;
        int firstColumn = secondColumn - 8 - (spriteData[5][0] & 0xFF) * 2 / 3;
        int left = clipX;
        int top = clipY;
        int rowsLimit = clipBottom - flagWidth - 8;
        int bottom = clipBottom;
        int rowHeight = (rowsLimit - top) / 5;
        int rowsBottom = top + 5 * rowHeight;
        int totalTop = rowsBottom + 2;
        if (itemState == 46) {
            drawTiledBox(g, left, top, right, rowsBottom);
        }
        if (itemState >= 46 && itemState <= 50) {
            int row = itemState - 46;
            int rowCenter = top + row * rowHeight + rowHeight / 2;
            cursorX = left + 8;
            cursorY = rowCenter - fontLineHeight[0] / 2;
            drawText(g, textBuffer, 0, formatNumber(menuValues[100 + (row << 1)], 0, 0, false, false),
                    firstColumn + 4 + flagWidth / 2, rowCenter, 3);
            drawText(g, textBuffer, 0, formatNumber(menuValues[100 + (row << 1) + 1], 0, 0, false, false),
                    secondColumn + 4 + flagWidth / 2, rowCenter, 3);
            if (itemState == 48) {
                bharal.drawImage(g, spriteImages[17], x, cursorY + fontLineHeight[0], 20);
            }
        }
        if (itemState == 46) {
            drawTiledBox(g, left, totalTop, right, bottom);
            drawText(g, textBuffer, 0, copyText(0, 85), left + 8, totalTop + (bottom - totalTop) / 2 + 1, 6);
            drawText(g, textBuffer, 0, formatNumber(menuValues[110], 0, 0, false, false), right - 8,
                    totalTop + (bottom - totalTop) / 2 + 1, 10);
        }
        return 0;
    }

    /**
     * Shared by name entry (21) and the training screens (22, 29). It draws a name bar, a money
     * bar (gold and cost, or the confirmation on the training screens), and five skill rows with
     * label, icon and fill bar. Row height is the tallest of the icon frame, the arrows and 13 px,
     * and the list is centred on the column.
     */
    private static int drawNameEntry(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        byte arrowWidth = spriteData[8][0];
        byte arrowHeight = spriteData[8][1];
        int labelWidth = 0;
        byte rowHeight = spriteData[15][5];
        if (arrowHeight > rowHeight) {
            rowHeight = arrowHeight;
        }
        if (13 > rowHeight) {
            rowHeight = 13;
        }
        for (int i = 0; i < 5; i++) {
            int width = measureRecordText(0, findTableEntry(9, i));
            if (width > labelWidth) {
                labelWidth = width;
            }
        }
        int left = clipX;
        int iconLeft = left + labelWidth + 2;
        int iconRight = iconLeft + spriteData[15][4];
        int right = clipRight;
        int barLeft = right - arrowWidth * 2 - 4 - 94 + arrowWidth + 2;
        int barRight = right - arrowWidth - 2;
        int listTop = textBaseY - rowHeight * 5 / 2 - 12;
        int nameTop = listTop - 13;
        int goldTop = listTop + rowHeight * 5 + 24;
        int goldBottom = goldTop + 13;
        g.setClip(0, 0, 176, 208);
        setFontColor(g, 0, 526344);
        drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, left, right, nameTop, false);
        int nameLength = playerName[0];
        // blink the letter being edited
        if (screenId == 21 && currentTimeMillis() % 500L < 250L) {
            nameLength--;
        }
        int nameY = nameTop + (6 - fontLineHeight[0] / 2);
        drawText(g, playerName, 2, nameLength, left + 10, nameY, 20);
        if (screenId == 21) {
            // Carets above and below point at the middle of the last letter, found from the name's
            // width with and without it.
            int before = measureBytes(0, playerName, 2, playerName[0] - 1);
            int caretX = before + (measureBytes(0, playerName, 2, playerName[0]) - before) / 2 + (left + 10);
            if (playerName[0] == 1) {
                caretX--;
            }
            int belowY = nameY + fontLineHeight[0] + 1;
            nameY -= 2;
            g.setColor(0xFFFFFF);
            for (int half = 3; half > 0; half--) {
                g.drawLine(caretX - half + 1, nameY, caretX + half, nameY);
                nameY--;
                g.drawLine(caretX - half + 1, belowY, caretX + half, belowY);
                belowY++;
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(left, goldTop, right - left, goldBottom - goldTop);
        // The normal state shows gold and the pending cost, which is 0 on the name screen. States
        // 1 and 2 show text 87 with the cost and the choice between texts 64 and 33.
        if (textLineEnds[15] == 0) {
            int length = copyText(0, 68);
            length = formatNumber(gold, length, 0, false, true);
            setFontColor(g, 0, 0xFFFFFF);
            drawText(g, textBuffer, 0, length, left + 10, goldTop + (goldBottom - goldTop) / 2 + 1, 6);
            int costLength = copyText(0, 70);
            if (screenId == 21) {
                textBuffer[costLength++] = 48;
            } else {
                costLength = formatNumber(spentGold, costLength, 0, false, true);
            }
            setFontColor(g, 0, 0xFFFFFF);
            drawText(g, textBuffer, 0, costLength, left + (right - left) * 5 / 10, goldTop + (goldBottom - goldTop) / 2 + 1, 6);
        } else {
            g.setColor(1254450);
            g.fillRect(left, goldTop, right - left, goldBottom - goldTop);
            setFont(g, 0);
            setFontColor(g, 0, 526344);
            int length = copyText(0, 87);
            textBuffer[length++] = 32;
            length = formatNumber(spentGold, length, 0, false, false);
            drawText(g, textBuffer, 0, length, left + 10, goldTop + (goldBottom - goldTop) / 2 + 1, 6);
            int answer = 33;
            if (textLineEnds[15] == 1) {
                answer = 64;
            }
            int width = measureRecordText(0, findEntryOffset(64, 0));
            int otherWidth = measureRecordText(0, findEntryOffset(33, 0));
            if (otherWidth > width) {
                width = otherWidth;
            }
            int answerX = right - 10 - arrowWidth - width / 2;
            drawText(g, textBuffer, 0, copyText(0, answer), answerX, goldTop + (goldBottom - goldTop) / 2 + 1, 3);
            drawSideArrows(g, answerX - width / 2, answerX + width / 2, goldTop + (goldBottom - goldTop) / 2 - 1, 2);
        }
        int selectedRow = textLineEnds[0] - 1;
        int row = 0;
        int rowY = listTop + 4 + rowHeight / 2;
        while (row < 5) {
            // Bar fill is v / 2 plus 4 for each full ten above 1, up to 86 px at v = 100 (50 +
            // 36); v = 25 fills 12 + 8 = 20 px. Rectangles from the full width down to 1 px
            // overlap, so the green rises from the left edge to 247 at 86 px.
            int tens = (textLineEnds[1 + row] - 1) / 10;
            if (tens < 0) {
                tens = 0;
            }
            for (int fill = textLineEnds[1 + row] / 2 * 1 + tens * 4; fill > 0; fill--) {
                g.setColor(0, 104 + 143 * (fill * 100 / 86) / 100, 0);
                g.fillRect(barLeft + 4, rowY - 6 + 3, fill, 7);
            }
            bharal.drawImage(g, spriteImages[16], barLeft, rowY, 6);
            if (row == selectedRow && textLineEnds[15] == 0) {
                drawBar(g, spriteImages[2], spriteData[2], 4, -1, 0, -1, 0, iconLeft + 2,
                        rowY - 1 - (spriteData[2][1] & 0xFF) / 2, false);
            }
            bharal.drawFrame(g, spriteImages[15], spriteData[15], 0, iconLeft + (iconRight - iconLeft) / 2, rowY, 4, 3);
            if (row == selectedRow && textLineEnds[15] == 0) {
                bharal.drawFrame(g, spriteImages[15], spriteData[15], 1,
                        iconLeft + (iconRight - iconLeft) / 2 - 1 - (spriteData[15][0] & 0xFF) / 2,
                        rowY - 1 - (spriteData[15][1] & 0xFF) / 2, 4, 20);
            }
            setFont(g, 0);
            setFontColor(g, 0, 0xFFFFFF);
            if (row == selectedRow && textLineEnds[15] == 0) {
                setFontColor(g, 0, 526344);
            }
            drawRecordBody(g, findTableEntry(9, row), left + 1, rowY, 6);
            // Skill icons are menuIconOrder entries 6 to 10.
            int icon = menuIconOrder[row + 6];
            bharal.drawFrame(g, spriteImages[9], spriteData[9], icon, iconLeft + (iconRight - iconLeft) / 2, rowY, 4, 3);
            if (row == selectedRow && textLineEnds[15] == 0) {
                drawSideArrows(g, barLeft + 2, barRight - 2, rowY, 2);
            }
            row++;
            rowY += rowHeight + 4;
        }
        if ((screenId == 22 || screenId == 29) && textLineEnds[15] == 0) {
            drawScrollArrows(g, textLineEnds[0] < 5, textLineEnds[0] > 1);
        }
        return 0;
    }

    /**
     * Screen 23: stretches the column up to contentTop and draws the eight names of list 0 in
     * framed rows, the chosen one inverted, centred vertically in the spare space.
     */
    private static int drawMenuList(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        g.setClip(0, 0, 176, 208);
        clipHeight += clipY - contentTop;
        clipY = contentTop;
        int padding = 1;
        int gap = 2;
        int rowHeight = fontLineHeight[0] + 2 + padding * 2;
        int spare = clipHeight - (8 * rowHeight + gap * 7);
        int left = clipX;
        int rowY = clipY + spare / 2;
        int width = clipWidth;
        for (int i = 0; i < 8; i++) {
            g.setColor(221, 221, 204);
            g.fillRect(left, rowY, width, rowHeight);
            g.setColor(1254450);
            g.drawRect(left, rowY, width, rowHeight);
            setFontColor(g, 0, 0xFFFFFF);
            if (i == textLineEnds[0]) {
                g.setColor(526344);
                g.fillRect(left, rowY, width, rowHeight);
                setFontColor(g, 0, 526344);
            }
            drawRecordBody(g, findTableEntry(0, i), left + 4, rowY + rowHeight, 36);
            rowY += rowHeight + gap;
        }
        drawScrollArrows(g, textLineEnds[0] < 7, textLineEnds[0] > 0);
        return 0;
    }

    /**
     * Screen 24: a title bar with the team label and eight squad rows from menuValues 1 to 8 with
     * ratings. While the fade runs or the confirm state is open, the selected unit's card covers
     * rows 1 to 6. The card frame's grey level falls from 255 to 0 over the last second before
     * effectEndTime; in the confirm state it is white, and a question with the choice is drawn
     * over the card.
     */
    private static int drawEffectPanel(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        g.setClip(0, 0, 176, 208);
        clipHeight += clipY - contentTop;
        clipY = contentTop;
        int padding = 1;
        int gap = 2;
        int rowHeight = fontLineHeight[0] + padding * 2;
        int spare = clipHeight - 13 - (8 * rowHeight + gap * 7);
        int titleOffset = 8 * spare / 16;
        int listGap = 1 * spare / 16;
        drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, clipX, clipRight, clipY + titleOffset, true);
        setFontColor(g, 0, 526344);
        drawRecordBody(g, findTableEntry(0, savedTimer), clipX, clipY + titleOffset + 6, 6);
        int left = clipX;
        int rowY = clipY + titleOffset + 13 + listGap;
        int width = clipWidth;
        int listTop = rowY;
        for (int i = 0; i < 8; i++) {
            g.setColor(221, 221, 204);
            if (i == 0) {
                g.setColor(187, 187, 136);
            }
            if (i == 7) {
                g.setColor(187, 187, 170);
            }
            g.fillRect(left, rowY, width, rowHeight);
            g.setColor(1254450);
            g.drawRect(left, rowY, width, rowHeight);
            setFontColor(g, 0, 0xFFFFFF);
            if (i == menuValues[0]) {
                drawSideArrows(g, clipX, clipRight, rowY + rowHeight / 2, 2);
                g.setColor(526344);
                g.fillRect(left, rowY, width, rowHeight);
                setFontColor(g, 0, 526344);
            }
            // menuValues[8] is -1, so the last row shows the player's own unit.
            selectUnit(menuValues[1 + i]);
            drawText(g, gameData, statBuffer[9], statBuffer[8], left + 4, rowY + rowHeight, 36);
            drawText(g, textBuffer, 0, formatNumber(statBuffer[10], 0, 0, false, false), left + width - 4, rowY + rowHeight, 40);
            rowY += rowHeight + gap;
        }
        if (effectEndTime > 0L || textLineEnds[100] > 0) {
            int unit = menuValues[menuValues[0] + 1];
            selectUnit(unit);
            int cardTop = listTop + rowHeight + gap;
            int cardHeight = 6 * (rowHeight + gap);
            left += 2;
            cardTop += 2;
            width -= 4;
            cardHeight -= 4;
            redrawRequests = 1;
            // the card frame fades out until effectEndTime
            int fade = 255 * (int) (effectEndTime - currentTimeMillis()) / 1000;
            int color = fade | fade << 8 | fade << 16;
            if (textLineEnds[100] > 0) {
                color = 0xFFFFFF;
            }
            int cardY = cardTop;
            drawUnitCard(g, unit, left, width, cardY, cardY + 13 + 2, cardTop + cardHeight, 0, 2236962, color, 12303257);
            left += 2;
            cardTop += 2;
            width -= 4;
            cardHeight -= 4;
            if (textLineEnds[100] != 0) {
                int questionY = cardTop + cardHeight / 3;
                int answerY = cardTop + cardHeight * 2 / 3;
                g.setClip(0, 0, 176, 208);
                g.setColor(2236962);
                left -= 2;
                cardTop -= 2;
                width += 4;
                cardHeight += 4;
                g.fillRect(left, cardTop, width, cardHeight);
                g.setColor(10066295);
                left++;
                cardTop++;
                width -= 2;
                cardHeight -= 2;
                g.fillRect(left, cardTop, width, cardHeight);
                g.setColor(12303257);
                left++;
                cardTop++;
                width -= 2;
                cardHeight -= 2;
                g.fillRect(left, cardTop, width, cardHeight);
                g.setColor(14540236);
                left++;
                cardTop++;
                width -= 2;
                cardHeight -= 2;
                g.fillRect(left, cardTop, width, cardHeight);
                setFont(g, 0);
                setFontColor(g, 0, 0xFFFFFF);
                drawText(g, textBuffer, 0, copyText(0, 86), left + width / 2, questionY, 3);
                drawYesNo(g, textLineEnds[100] == 1, left + width / 2, answerY);
            }
        }
        drawScrollArrows(g, menuValues[0] < 6, menuValues[0] > 0);
        return 0;
    }

    /**
     * Screens 30 and 32: a title bar with the team label and average rating, then the eight owned
     * units from menuValues 43 to 50 with the first and last rows tinted. The target slot is
     * inverted, and the slot just filled flashes while the timed effect runs. With the
     * confirmation open, the card of the unit in the target slot and a question with the choice
     * are drawn over the list.
     */
    private static int drawPracticeMenu(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        g.setClip(0, 0, 176, 208);
        clipHeight += clipY - contentTop;
        clipY = contentTop;
        int rowHeight = fontLineHeight[0] + 2 + 4;
        int spare = clipHeight - 13 - (8 * rowHeight + 14);
        int titleOffset = 8 * spare / 16;
        int listGap = 1 * spare / 16;
        drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, clipX, clipRight, clipY + titleOffset, true);
        setFontColor(g, 0, 526344);
        drawRecordBody(g, findTableEntry(0, savedTimer), clipX, clipY + titleOffset + 6, 6);
        drawText(g, textBuffer, 0, formatNumber(averageStat(), 0, 0, false, false), clipRight, clipY + titleOffset + 6, 10);
        int left = clipX;
        int rowY = clipY + titleOffset + 13 + listGap;
        int width = clipWidth;
        for (int i = 0; i < 8; i++) {
            g.setColor(221, 221, 204);
            if (i == 0) {
                g.setColor(187, 187, 136);
            }
            if (i == 7) {
                g.setColor(187, 187, 170);
            }
            g.fillRect(left, rowY, width, rowHeight);
            g.setColor(1254450);
            g.drawRect(left, rowY, width, rowHeight);
            setFontColor(g, 0, 0xFFFFFF);
            if (i == menuValues[40]) {
                g.setColor(526344);
                g.fillRect(left, rowY, width, rowHeight);
                setFontColor(g, 0, 526344);
            }
            if (effectEndTime > 0L && menuValues[55] == i) {
                redrawRequests = 1;
                if (currentTimeMillis() % 300L < 150L) {
                    g.setColor(140, 8, 0);
                    setFontColor(g, 0, 526344);
                    g.fillRect(left, rowY, width, rowHeight);
                }
            }
            selectUnit(menuValues[43 + i]);
            byte[] digits = {48, 48};
            // The width of two zero digits is kept free for the rating, plus 4 px on each side.
            int nameWidth = clipWidth - measureBytes(0, digits, 0, digits.length) - 4 - 4;
            drawTruncatedText(g, gameData, statBuffer[9], statBuffer[8], left + 4, rowY + rowHeight - 1, 36, nameWidth);
            drawText(g, textBuffer, 0, formatNumber(statBuffer[10], 0, 0, false, false), left + width - 4,
                    rowY + rowHeight - 1, 40);
            rowY += rowHeight + 2;
        }
        if (menuValues[41] > 0) {
            int cardLeft = clipX + 2;
            int cardWidth = clipWidth - 4;
            int cardTop = clipY + titleOffset + 13 + listGap;
            int statsTop = cardTop + rowHeight + 6;
            int statsBottom = statsTop + 22 + 4;
            int cardBottom = statsBottom + rowHeight * 2 + 10;
            drawUnitCard(g, menuValues[menuValues[40] + 43], cardLeft, cardWidth, cardTop, statsTop, statsBottom, cardBottom,
                    2236962, 10066295, 12303257);
            drawText(g, textBuffer, 0, copyText(0, 57), cardLeft + cardWidth / 2,
                    statsBottom + (cardBottom - statsBottom) / 2 - 4, 33);
            drawYesNo(g, menuValues[42] == 1, cardLeft + cardWidth / 2, cardBottom - rowHeight / 2 - 6);
        }
        return 0;
    }

    /**
     * Screen 31: a title with text 93 and the number left for sale, five shop rows (keepers
     * tinted) with a price or text 94 for owned units, and gold below the list. In the dialog
     * states the selected unit's card shows either texts 76 and 77 (state 2) or text 87, the price
     * and a question mark with the choice (state 1). Names leave room for four price digits, or
     * five on stage 9.
     */
    private static int drawLineupMenu(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        g.setClip(0, 0, 176, 208);
        clipHeight += clipY - contentTop;
        clipY = contentTop;
        int padding = 1;
        int gap = 2;
        int rowHeight = fontLineHeight[0] + 3 + padding * 2;
        int spare = clipHeight - 13 - (5 * rowHeight + gap * 4);
        int titleOffset = 8 * spare / 16;
        int listGap = 1 * spare / 16;
        drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, clipX, clipRight, clipY + titleOffset, true);
        setFontColor(g, 0, 526344);
        drawRecordBody(g, findEntryOffset(93, 0), clipX, clipY + titleOffset + 6, 6);
        drawText(g, textBuffer, 0, formatNumber(menuValues[3], 0, 0, false, false), clipRight, clipY + titleOffset + 6, 10);
        int left = clipX;
        int rowY = clipY + titleOffset + 13 + listGap;
        int width = clipWidth;
        int selectedPrice = 0;
        for (int i = 0; i < 5; i++) {
            int unit = menuValues[10 + i];
            int price = menuValues[20 + i];
            selectUnit(unit);
            g.setColor(221, 221, 204);
            if (statBuffer[1] == 0) {
                g.setColor(187, 187, 136);
            }
            g.fillRect(left, rowY, width, rowHeight);
            g.setColor(1254450);
            g.drawRect(left, rowY, width, rowHeight);
            setFontColor(g, 0, 0xFFFFFF);
            if (i == menuValues[0]) {
                g.setColor(526344);
                g.fillRect(left, rowY, width, rowHeight);
                setFontColor(g, 0, 526344);
                selectedPrice = price;
            }
            byte[] digits = {48, 48, 48, 48, 48};
            int digitCount = 4;
            if (selectedStage == 9) {
                digitCount = 5;
            }
            int nameWidth = clipWidth - measureBytes(0, digits, 0, digitCount) - 4;
            drawTruncatedText(g, gameData, statBuffer[9], statBuffer[8], left + 4, rowY + rowHeight - 1, 36, nameWidth);
            if (price > 0) {
                drawText(g, textBuffer, 0, formatNumber(price, 0, 0, false, false), left + width - 4, rowY + rowHeight - 1, 40);
            } else {
                drawText(g, textBuffer, 0, copyText(0, 94), left + width - 4, rowY + rowHeight - 1, 40);
            }
            rowY += rowHeight + gap;
        }
        int length = copyText(0, 68);
        length = formatNumber(gold, length, 0, false, true);
        setFontColor(g, 0, 0xFFFFFF);
        drawText(g, textBuffer, 0, length, clipRight - 2, rowY + rowHeight, 24);
        if (menuValues[1] > 0) {
            int cardLeft = clipX + 2;
            int cardWidth = clipWidth - 4;
            int cardTop = clipY + titleOffset + 13 + listGap;
            int statsTop = cardTop + rowHeight + 6;
            int statsBottom = statsTop + 22 + 4;
            int cardBottom = statsBottom + rowHeight * 2 + 10;
            drawUnitCard(g, menuValues[menuValues[0] + 10], cardLeft, cardWidth, cardTop, statsTop, statsBottom, cardBottom,
                    2236962, 10066295, 12303257);
            int messageY = statsBottom + (cardBottom - statsBottom) / 2;
            if (menuValues[1] == 2) {
                setFontColor(g, 0, 0xFFFFFF);
                drawText(g, textBuffer, 0, copyText(0, 76), cardLeft + cardWidth / 2, messageY - 2, 33);
                drawText(g, textBuffer, 0, copyText(0, 77), cardLeft + cardWidth / 2, messageY + 2, 17);
            }
            if (menuValues[1] == 1) {
                int pos = copyText(0, 87);
                textBuffer[pos++] = 32;
                pos = formatNumber(selectedPrice, pos, 0, false, true);
                textBuffer[pos++] = 32;
                textBuffer[pos++] = 63;
                drawText(g, textBuffer, 0, pos, cardLeft + cardWidth / 2, messageY - 4, 33);
                drawYesNo(g, menuValues[2] == 1, cardLeft + cardWidth / 2, cardBottom - rowHeight / 2 - 6);
            }
        }
        return 0;
    }

    /**
     * Screens 25 and 26. From the column bottom up, it lays out a status line, a message box, an
     * info bar and a title bar, with gaps of a fifth of the height beyond 65 px, at most 3. The
     * status line shows rank/8 and gold. Row 29 on screen 25 adds the stage flags, and selected
     * rows 30 to 32 describe a friendly, the player's team or the cup entry. Returns 1 only on
     * screen 25.
     */
    private static int drawMainPanel(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        int border = spriteData[10][0] & 0xFF;
        int left = clipX;
        int width = clipWidth;
        int areaTop = clipY + 3 * (fontLineHeight[0] + 12);
        int areaHeight = clipBottom - areaTop;
        int right = left + width;
        int gap = (areaHeight - 65) / 5;
        if (gap > 3) {
            gap = 3;
        }
        int statusTop = areaTop + areaHeight - gap - 13;
        int padding = 1;
        int messageHeight = 26 + 3 * padding;
        int messageTop = statusTop - gap - messageHeight;
        int infoTop = messageTop - gap - 13;
        int titleTop = infoTop - gap - 13;
        if (screenId == 26 && selected) {
            drawBar(g, spriteImages[6], spriteData[6], 4, 4, 1, 3, left, left + width, titleTop, true);
            drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 3, left - 3, left + width + 3, infoTop, false);
        }
        int boxLeft = left - left / 2;
        int boxRight = right + left / 2;
        int boxTop = messageTop;
        int boxBottom = messageTop + messageHeight;
        if (selected || screenId == 25) {
            drawTiledBox(g, boxLeft, boxTop, boxRight, boxBottom);
        }
        // "<rank>/8" of the selected stage
        int pos = copyText(0, 67);
        // A finished cup counts one more, so rank 7 with the cup done shows 8/8.
        textBuffer[pos] = (byte) (48 + stageRank[selectedStage]);
        if (stageProgress[selectedStage] == 3) {
            textBuffer[pos]++;
        }
        pos++;
        textBuffer[pos] = 47;
        pos++;
        textBuffer[pos] = 56;
        setFontColor(g, 0, 0xFFFFFF);
        pos++;
        drawText(g, textBuffer, 0, pos, left + 2, statusTop + 6, 6);
        int goldLength = formatNumber(gold, copyText(0, 68), 0, false, true);
        drawText(g, textBuffer, 0, goldLength, right - 2, statusTop + 6, 10);
        int stageTeam = anteater.readU8(gameData, stageOffset + selectedStage * 4);
        int opponent = opponentOffset + selectedStage * 7 * 6 + playerLevels[selectedStage] * 6;
        if (screenId == 25 && itemState == 29) {
            int spacing = 4;
            int panelHeight = 13 + spacing + (spriteData[5][1] & 0xFF) + border * 2;
            int top = clipY;
            int freeHeight = messageTop - top - panelHeight;
            int titleY = top + freeHeight / 2;
            drawBar(g, spriteImages[6], spriteData[6], 4, 0, 1, 2, clipX, clipRight, titleY, true);
            setFontColor(g, 0, 526344);
            drawRecordBody(g, findTableEntry(4, stageTeam), 88, titleY + 6, 3);
            setFontColor(g, 0, 0xFFFFFF);
            drawRecordBody(g, findTableEntry(6, stageTeam), left + width / 2, messageTop + messageHeight / 2, 3);
            int flagX = 88 - (spriteData[5][0] & 0xFF) * 3 / 2 - 8;
            int frameLeft = flagX - border;
            int frameRight = flagX + (spriteData[5][0] & 0xFF) * 3 + 16 + border;
            int frameTop = top + freeHeight / 2 + 13 + spacing;
            int frameBottom = frameTop + (spriteData[5][1] & 0xFF) + border * 2;
            drawTiledBox(g, frameLeft, frameTop, frameRight, frameBottom);
            int flagY = frameTop + border;
            // The initial values are all replaced with each stage's team byte.
            byte[] flags = {6, 16, 2, 12, 8, 10, 7, 11, 15, 5};
            for (int i = 0; i < 10; i++) {
                flags[i] = (byte) anteater.readU8(gameData, stageOffset + i * 4);
            }
            drawFlagStrip(g, flagX, flagY, (spriteData[5][0] & 0xFF) + 8, selectedStage, flags, 0, 10, true);
            int iconX = flagX;
            int stage = (selectedStage - 1 + 10) % 10;
            for (int i = 0; i < 3; i++) {
                // Three stages around the selected one are marked. Stages above maxStage get a
                // padlock, maxStage's padlock blinks while the unlock effect runs, and a tick
                // appears once the cup is finished with rank 7.
                if (stage > maxStage || stage == maxStage && effectEndTime > 0L && currentTimeMillis() % 300L < 150L) {
                    bharal.drawImage(g, spriteImages[13], iconX + (spriteData[5][0] & 0xFF) / 2,
                            flagY + (spriteData[5][1] & 0xFF) / 2, 3);
                }
                if (stageProgress[stage] == 3 && stageRank[stage] == 7) {
                    drawTick(g, iconX, flagY, spriteData[5][0] & 0xFF, spriteData[5][1] & 0xFF);
                }
                if (effectEndTime > 0L) {
                    redrawRequests = 1;
                }
                stage++;
                stage %= 10;
                iconX += (spriteData[5][0] & 0xFF) + 8;
            }
            drawSideArrows(g, frameLeft, frameRight, flagY + (frameBottom - flagY) / 2, 2);
        }
        if (itemState == 30 && selected) {
            setFontColor(g, 0, 526344);
            drawText(g, textBuffer, 0, copyText(0, 71), left + 2, titleTop + 6, 6);
            drawRecordBody(g, findTableEntry(2, anteater.readU8(gameData, opponent + 0)), left + 2, infoTop + 6, 6);
            int strength = anteater.readU8(gameData, opponent + 1);
            drawText(g, textBuffer, 0, formatNumber(strength, 0, 0, false, false), right - 2, infoTop + 6, 10);
            setFontColor(g, 0, 0xFFFFFF);
            drawText(g, textBuffer, 0, copyText(0, 72), left + width / 2, messageTop + padding + 6, 3);
            drawText(g, textBuffer, 0, copyText(0, 73), left + width / 2, messageTop + padding + 13 + 1 + 6, 3);
        }
        if (itemState == 31 && selected) {
            setFontColor(g, 0, 0xFFFFFF);
            drawText(g, textBuffer, 0, copyText(0, 6), left + width / 2, messageTop + padding + 6, 3);
            drawText(g, textBuffer, 0, copyText(0, 74), left + width / 2, messageTop + padding + 13 + 1 + 6, 3);
            setFontColor(g, 0, 526344);
            drawText(g, textBuffer, 0, copyText(0, 78), left + 2, titleTop + 6, 6);
            drawRecordBody(g, findTableEntry(0, savedTimer), left + 2, infoTop + 6, 6);
            drawText(g, textBuffer, 0, formatNumber(averageStat(), 0, 0, false, false), right - 2, infoTop + 6, 10);
        }
        if (itemState == 32 && selected) {
            setFontColor(g, 0, 526344);
            drawRecordBody(g, findTableEntry(7, stageTeam), left + 2, titleTop + 6, 6);
            int requiredRating = anteater.readU8(gameData, stageOffset + selectedStage * 4 + 1);
            int ratingLength = formatNumber(requiredRating, copyText(0, 69), 0, false, true);
            drawText(g, textBuffer, 0, ratingLength, left + 2, infoTop + 6, 6);
            int entryFee = anteater.readU16(gameData, stageOffset + selectedStage * 4 + 2);
            int feeLength = formatNumber(entryFee, copyText(0, 68), 0, false, true);
            drawText(g, textBuffer, 0, feeLength, left + 2 + width / 2, infoTop + 6, 6);
            // Message texts by state: 99 and 100 for a new cup, or 79 and 80 when the rating is
            // too low, or 76 and 77 when gold is short; 101 to 104 for rounds 1 and 2; 97 and 98
            // when finished.
            int firstLine = 99;
            int secondLine = 100;
            if (stageProgress[selectedStage] == 0) {
                if (averageStat() < requiredRating) {
                    firstLine = 79;
                    secondLine = 80;
                } else if (gold < entryFee) {
                    firstLine = 76;
                    secondLine = 77;
                }
            }
            if (stageProgress[selectedStage] == 1) {
                firstLine = 101;
                secondLine = 102;
            }
            if (stageProgress[selectedStage] == 2) {
                firstLine = 103;
                secondLine = 104;
            }
            if (stageProgress[selectedStage] == 3) {
                firstLine = 97;
                secondLine = 98;
            }
            setFontColor(g, 0, 0xFFFFFF);
            drawText(g, textBuffer, 0, copyText(0, firstLine), left + width / 2, messageTop + padding + 6, 3);
            drawText(g, textBuffer, 0, copyText(0, secondLine), left + width / 2, messageTop + padding + 13 + 1 + 6, 3);
        }
        if (screenId == 25) {
            return 1;
        }
        return 0;
    }

    /**
     * Highlight bar behind the selected row, from half a line left of the column to the mirrored
     * right edge, widened when the row text plus the end cap would not fit.
     */
    private static int drawPlayerSlot(Graphics g, int screenId, int itemState, int varA, int x, int y, boolean selected) {
        int left = clipX - fontLineHeight[0] / 2;
        int top = y + (fontLineHeight[0] - fontDescent[0]) / 2 - 6;
        int right = 176 - left;
        int capWidth = spriteData[2][4] & 0xFF;
        int textWidth = measureRecordText(0, findEntryOffset(varA, 0));
        if (clipX + textWidth > right - capWidth - 2) {
            right = clipX + textWidth + capWidth + 2;
        }
        drawBar(g, spriteImages[2], spriteData[2], 4, -1, 0, 1, left, right, top, false);
        return 0;
    }

    /**
     * Unit card in three nested frames drawn in the outer, middle and inner colours. A name band
     * runs down to middle and a stats band to bottom; when cardBottom is positive the card extends
     * to it with a third band. The stats band shows the list 8 text for stat 1, the rating in a
     * ringed disc and the icon of the best stat.
     */
    private static void drawUnitCard(Graphics g, int unit, int x, int width, int top, int middle, int bottom, int cardBottom,
            int outerColor, int middleColor, int innerColor) {
        int height = bottom - top;
        if (cardBottom > 0) {
            height = cardBottom - top;
        }
        g.setColor(outerColor);
        g.fillRect(x, top, width, height);
        x++;
        top++;
        width -= 2;
        height -= 2;
        g.setColor(middleColor);
        g.fillRect(x, top, width, height);
        x++;
        top++;
        width -= 2;
        height -= 2;
        g.setColor(innerColor);
        g.fillRect(x, top, width, height);
        x++;
        top++;
        width -= 2;
        if (cardBottom > 0) {
            cardBottom -= 3;
        } else {
            bottom -= 3;
        }
        // The bands start 3 px inside the frames.
        int nameHeight = middle - top;
        int statsHeight = bottom - middle;
        int extraHeight = cardBottom - bottom;
        g.setColor(12303257);
        g.fillRect(x, top, width, nameHeight);
        g.setColor(14540236);
        g.fillRect(x, middle, width, statsHeight);
        if (extraHeight > 0) {
            g.setColor(12303257);
            g.fillRect(x, bottom, width, cardBottom - bottom);
        }
        setFontColor(g, 0, 0xFFFFFF);
        selectUnit(unit);
        drawText(g, gameData, statBuffer[9], statBuffer[8], x + width / 2, top + nameHeight - 1, 33);
        int positionX = x + width / 6;
        int ratingX = x + width / 2;
        int iconX = x + width * 5 / 6;
        int centerY = middle + statsHeight / 2;
        drawRecordBody(g, findTableEntry(8, statBuffer[1]), positionX, centerY, 3);
        g.setColor(88, 88, 82);
        g.fillArc(ratingX - 11 - 1, centerY - 11 - 1, 24, 24, 0, 360);
        g.setColor(241, 241, 235);
        g.fillArc(ratingX - 11, centerY - 11, 22, 22, 0, 360);
        g.setColor(56, 3, 0);
        g.fillArc(ratingX - 11 + 1, centerY - 11 + 1, 20, 20, 0, 360);
        g.setColor(9177088);
        g.fillArc(ratingX - 11 + 2, centerY - 11 + 2, 18, 18, 0, 360);
        setFontColor(g, 0, 526344);
        drawText(g, textBuffer, 0, formatNumber(statBuffer[10], 0, 2, false, false), ratingX, centerY, 3);
        bharal.drawFrame(g, spriteImages[9], spriteData[9], bestStatIcon(), iconX, centerY, 4, 3);
        setFontColor(g, 0, 0xFFFFFF);
    }

    /**
     * Draws one tie as two stacked boxes centred in the given cell, sized to text 91 plus 4 px. A
     * home value of -2 is the player's team, named from list 1 by savedTimer in a box filled with
     * RGB (140, 8, 0). Other teams are named from list 3 through the opponent record's name byte.
     * Names stay hidden until the stage's progress reaches round, and lineLeft and lineRight draw
     * connectors to the cell edges.
     */
    private static void drawMatchBox(Graphics g, int left, int top, int right, int bottom, boolean lineLeft,
            boolean lineRight, int homeTeam, int awayTeam, int round) {
        int boxHeight = fontLineHeight[0] + fontDescent[0] + 4;
        int boxY = top + (bottom - top - boxHeight * 2) / 2;
        int boxWidth = 4 + measureRecordText(0, findEntryOffset(91, 0));
        int boxX = left + (right - left - boxWidth) / 2;
        int table = 3;
        int homeName;
        if (homeTeam == -2) {
            table = 1;
            homeName = savedTimer;
        } else {
            homeName = anteater.readU8(gameData, opponentOffset + homeTeam * 6 + 0);
        }
        int awayName = anteater.readU8(gameData, opponentOffset + awayTeam * 6 + 0);
        g.setColor(140, 8, 0);
        setFontColor(g, 0, 526344);
        if (table == 3) {
            g.setColor(221, 221, 204);
            setFontColor(g, 0, 0xFFFFFF);
        }
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        if (round <= stageProgress[selectedStage]) {
            drawRecordBody(g, findTableEntry(table, homeName), boxX + boxWidth / 2, boxY + 2, 17);
        }
        int awayY = boxY + boxHeight;
        g.setColor(221, 221, 204);
        g.fillRect(boxX, awayY, boxWidth, boxHeight);
        g.setColor(0);
        g.drawRect(boxX, awayY, boxWidth, boxHeight);
        if (round <= stageProgress[selectedStage]) {
            setFontColor(g, 0, 0xFFFFFF);
            drawRecordBody(g, findTableEntry(3, awayName), boxX + boxWidth / 2, awayY + 2, 17);
        }
        if (lineLeft) {
            g.setColor(0xFFFFFF);
            g.drawRect(left, awayY - 1, boxX - left - 1, 1);
        }
        if (lineRight) {
            g.setColor(0xFFFFFF);
            g.drawRect(boxX + boxWidth + 1, awayY - 1, right - (boxX + boxWidth + 1), 1);
        }
    }

    /**
     * Draws text 64 when yes is true, else 33, centred at (x, y). The arrows are spaced by the
     * wider of the two texts, so they do not move when the choice flips.
     */
    private static void drawYesNo(Graphics g, boolean yes, int x, int y) {
        int width = measureRecordText(0, findEntryOffset(64, 0));
        int otherWidth = measureRecordText(0, findEntryOffset(33, 0));
        if (otherWidth > width) {
            width = otherWidth;
        }
        int answer = 33;
        if (yes) {
            answer = 64;
        }
        drawText(g, textBuffer, 0, copyText(0, answer), x, y, 3);
        drawSideArrows(g, x - width / 2, x + width / 2, y, 2);
    }

    // Draws a horizontal bar from sprite frames: optional left cap, repeated middle, optional right cap.
    public static void drawBar(Graphics g, Image image, byte[] frames, int stride, int leftFrame, int middleFrame,
            int rightFrame, int left, int right, int y, boolean outside) {
        // Frame records lie stride bytes apart with the width first, and outside moves the caps
        // beyond left..right. Middle frames tile from the left, and a final one sits flush with
        // the right end, overlapping the one before it. With no caps, left 0, right 50 and width 8
        // draw at 0, 8, 16, 24, 32, 40 and then 42.
        if (outside) {
            if (leftFrame >= 0) {
                left -= frames[leftFrame * stride] & 0xFF;
            }
            if (rightFrame >= 0) {
                right += frames[rightFrame * stride] & 0xFF;
            }
        }
        if (leftFrame >= 0) {
            bharal.drawFrame(g, image, frames, leftFrame, left, y, stride, 0);
            left += frames[leftFrame * stride] & 0xFF;
        }
        if (rightFrame >= 0) {
            right -= frames[rightFrame * stride] & 0xFF;
            bharal.drawFrame(g, image, frames, rightFrame, right, y, stride, 0);
        }
        int middleWidth = frames[middleFrame * stride] & 0xFF;
        for (; left + middleWidth < right; left += frames[middleFrame * stride] & 0xFF) {
            bharal.drawFrame(g, image, frames, middleFrame, left, y, stride, 0);
        }
        bharal.drawFrame(g, image, frames, middleFrame, right - middleWidth, y, stride, 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws a framed box from the window sprite: corners are frames 0, 2, 5 and 7, top and bottom
     * edges 1 and 6, side edges 3 and 4. Edge tiles are the corner width apart, with the last tile
     * pulled back flush. The inside is tiled in half-width steps from the frame record at bytes 16
     * to 19, last column and row pulled back too. The corner width is used for both axes.
     */
    private static void drawTiledBox(Graphics g, int left, int top, int right, int bottom) {
        g.setClip(0, 0, 176, 208);
        int szW = spriteData[10][0] & 0xFF;
        bharal.drawFrame(g, spriteImages[10], spriteData[10], 0, left, top, 4, 0);
        bharal.drawFrame(g, spriteImages[10], spriteData[10], 2, right - szW, top, 4, 0);
        bharal.drawFrame(g, spriteImages[10], spriteData[10], 5, left, bottom - szW, 4, 0);
        bharal.drawFrame(g, spriteImages[10], spriteData[10], 7, right - szW, bottom - szW, 4, 0);
        for (int x = left + szW; x < right - szW; x += szW) {
            if (x + szW >= right - szW) {
                x = right - szW - szW;
            }
            bharal.drawFrame(g, spriteImages[10], spriteData[10], 1, x, top, 4, 0);
            bharal.drawFrame(g, spriteImages[10], spriteData[10], 6, x, bottom - szW, 4, 0);
        }
        for (int y = top + szW; y < bottom - szW; y += szW) {
            if (y + szW >= bottom - szW) {
                y = bottom - szW - szW;
            }
            bharal.drawFrame(g, spriteImages[10], spriteData[10], 3, left, y, 4, 0);
            bharal.drawFrame(g, spriteImages[10], spriteData[10], 4, right - szW, y, 4, 0);
        }
        int innerLeft = left + szW;
        int innerRight = right - szW;
        int innerBottom = bottom - szW;
        for (int y = top + szW; y < innerBottom; y += szW) {
            if (y + szW >= innerBottom) {
                y = innerBottom - szW;
            }
            for (int x = innerLeft; x < innerRight; x += szW / 2) {
                if (x + szW / 2 >= innerRight) {
                    x = innerRight - szW / 2;
                }
                g.setClip(x, y, (spriteData[10][16] & 0xFF) / 2, spriteData[10][17] & 0xFF);
                g.drawImage(spriteImages[10], x - (spriteData[10][18] & 0xFF), y - (spriteData[10][19] & 0xFF), 20);
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws arrow frames 0 and 1 on either side of left..right. Anchor 2 centres them on y and 32
     * puts their bottom at y. The left arrow ends a third of its width before left, and the right
     * one starts a third of its width after right.
     */
    private static void drawSideArrows(Graphics g, int left, int right, int y, int anchor) {
        g.setClip(0, 0, 176, 208);
        if (anchor == 2) {
            y -= spriteData[8][1] / 2;
        }
        if (anchor == 32) {
            y -= spriteData[8][1];
        }
        bharal.drawFrame(g, spriteImages[8], spriteData[8], 0, left - spriteData[8][0] * 4 / 3, y, 4, 0);
        bharal.drawFrame(g, spriteImages[8], spriteData[8], 1, right + spriteData[8][0] / 3, y, 4, 0);
    }

    /**
     * Draws the label at the left and the rating right-aligned at the right. Mode 0 uses the team
     * name from list 4 via the team's flag byte, and mode 1 the player's team from list 0. Mode 2
     * uses list 2 for the stage's friendly opponent, or in cup mode the current round's bracket
     * opponent.
     */
    private static void drawTeamInfo(Graphics g, int team, int left, int right, int y, int mode, int rating) {
        setFontColor(g, 0, 526344);
        if (mode == 0) {
            drawRecordBody(g, findTableEntry(4, anteater.readU8(gameData, teamFlagOffset + team)), left, y, 6);
        }
        if (mode == 1) {
            drawRecordBody(g, findTableEntry(0, savedTimer), left, y, 6);
        }
        if (mode == 2) {
            int opponent = opponentOffset + selectedStage * 7 * 6 + playerLevels[selectedStage] * 6;
            int name = anteater.readU8(gameData, opponent + 0);
            if (gameMode == 34) {
                int[] layoutSlots = {1, 17, 25};
                name = anteater.readU8(gameData, opponentOffset + currentLayout[layoutSlots[stageProgress[selectedStage]]] * 6 + 0);
            }
            drawRecordBody(g, findTableEntry(2, name), left, y, 6);
        }
        drawText(g, textBuffer, 0, formatNumber(rating, 0, 0, false, false), right, y, 10);
    }

    // Draws three flags around the selected one, wrapping over the count entries of the list.
    private static void drawFlagStrip(Graphics g, int x, int y, int step, int selected, byte[] flags, int offset,
            int count, boolean highlight) {
        // With count 10 and selected 0 the flags are entries 9, 0 and 1. When highlight is set,
        // the middle flag gets frame 19, drawn 3 px up and to the left.
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < 3; i++) {
            bharal.drawFrame(g, spriteImages[5], spriteData[5], flags[offset + (selected + i + count - 1) % count] & 0xFF, x, y, 4,
                    0);
            g.setColor(0);
            g.drawRect(x, y, spriteData[5][0] - 1, spriteData[5][1] - 1);
            if (i == 1 && highlight) {
                bharal.drawFrame(g, spriteImages[5], spriteData[5], 19, x - 3, y - 3, 4, 0);
            }
            x += step;
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Four rows for side's slots. The player's unit (-1) and keepers are tinted, and the selected
     * slot is inverted with arrows. The name goes at the left and, if requested, the rating at the
     * right.
     */
    private static void drawSlotList(Graphics g, int side, int selectedSlot, int x, int width, int y, int step,
            int rowHeight, int padding, boolean showRating) {
        for (int slot = 0; slot < 4; slot++) {
            int unit = teamSlots[side][slot];
            selectUnit(unit);
            g.setColor(221, 221, 204);
            if (unit == -1) {
                g.setColor(187, 187, 170);
            }
            if (statBuffer[1] == 0) {
                g.setColor(187, 187, 136);
            }
            if (slot == selectedSlot) {
                drawSideArrows(g, x, x + width, y + rowHeight / 2, 2);
            }
            g.fillRect(x, y, width, rowHeight);
            g.setColor(1254450);
            g.drawRect(x, y, width, rowHeight);
            setFontColor(g, 0, 0xFFFFFF);
            if (slot == selectedSlot) {
                g.setColor(526344);
                g.fillRect(x, y, width, rowHeight);
                setFontColor(g, 0, 526344);
            }
            drawText(g, gameData, statBuffer[9], statBuffer[8], x + padding + 2, y + rowHeight - 1, 36);
            if (showRating) {
                drawText(g, textBuffer, 0, formatNumber(statBuffer[10], 0, 0, false, false), x + width - padding,
                        y + rowHeight - 1, 40);
            }
            y += step;
        }
    }

    /**
     * Integer average rating of all eight owned-unit rows, including the player's unit in row 7.
     */
    private static int averageStat() {
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            selectUnit(playerRecords[i][0]);
            sum += statBuffer[10];
        }
        return sum / 8;
    }

    // Icon of the strongest of the stats 3..7 of the selected unit, 0 for a keeper.
    private static int bestStatIcon() {
        // Only a strictly larger stat wins, so ties keep the earlier stat and all-zero stats give
        // icon 1; stat 3 maps to icon 1 and stat 7 to icon 5.
        int icon = 1;
        int best = 0;
        for (int i = 3; i <= 7; i++) {
            if (statBuffer[i] > best) {
                best = statBuffer[i];
                icon = i - 3 + 1;
            }
        }
        if (statBuffer[1] == 0) {
            icon = 0;
        }
        return icon;
    }

    /**
     * Integer average of four units' ratings; 70, 75, 80 and 82 give 307 / 4 = 76.
     */
    private static int averageRating(int first, int second, int third, int fourth) {
        selectUnit(first);
        int sum = statBuffer[10];
        selectUnit(second);
        sum += statBuffer[10];
        selectUnit(third);
        sum += statBuffer[10];
        selectUnit(fourth);
        return (sum + statBuffer[10]) / 4;
    }

    /**
     * The name index holds 16-bit offsets, and each name is a 16-bit length followed by its bytes,
     * so result[0] is the first letter and result[1] the length.
     */
    private static void lookupName(int id, int[] result) {
        int offset = anteater.readU16(gameData, nameIndexOffset + 2 * id);
        result[1] = anteater.readU16(gameData, offset);
        result[0] = offset + 2;
    }

    // Picks the winner of a match between two computer teams by strength plus a random bonus.
    private static void simulateResult(byte home, byte away) {
        opponentPick[0] = home;
        opponentPick[1] = 5;
        opponentPick[2] = (byte) (bharal.nextRandom() & 3);
        // Each side's strength byte (opponent record byte 1) gets a randomInt(10) bonus, and a tie
        // keeps home. The winner's score value is 5 and the loser's 0 to 3 from nextRandom & 3.
        if (anteater.readU8(gameData, opponentOffset + away * 6 + 1) + bharal.randomInt(10)
                > anteater.readU8(gameData, opponentOffset + home * 6 + 1) + bharal.randomInt(10)) {
            opponentPick[0] = away;
            opponentPick[1] = (byte) (bharal.nextRandom() & 3);
            opponentPick[2] = 5;
        }
    }

    /**
     * New-game defaults: stages 0 to 2 open, 2000 gold, the name A, and all records, ranks,
     * progress and levels cleared, then saved immediately. Brackets and settings keep their
     * values.
     */
    private static void resetProgress() {
        saveVersion = 0;
        maxStage = 2;
        gold = 2000;
        savedTimer = 0;
        selectedStage = 0;
        for (int i = 0; i < 12; i++) {
            playerName[i] = 0;
        }
        playerName[0] = 1;
        playerName[2] = 65;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                playerRecords[i][j] = 0;
            }
        }
        for (int i = 0; i < 10; i++) {
            stageRank[i] = 0;
            stageProgress[i] = 0;
            playerLevels[i] = 0;
        }
        saveRecordStore();
    }

    // Loads the unit's name position/length and stats into statBuffer; -1 is the player's own unit.
    private static void selectUnit(int unit) {
        if (unit == -1) {
            // The player's name is written into gameData at customNameOffset + 10, so callers draw
            // every unit's name from gameData with statBuffer 8 and 9. The stats come from row 7
            // of playerRecords.
            statBuffer[0] = -2;
            statBuffer[8] = playerName[0];
            statBuffer[9] = customNameOffset + 10;
            for (int i = 0; i < 10; i++) {
                gameData[statBuffer[9] + i] = playerName[i + 2];
            }
            for (int i = 1; i <= 7; i++) {
                statBuffer[i] = playerRecords[7][i];
            }
            statBuffer[10] = statBuffer[2];
            if (statBuffer[10] > 99) {
                statBuffer[10] = 99;
            }
            return;
        }
        // Unit records are 8 bytes: the name id, then stats 1 to 7.
        int offset = unitOffset + unit * 8;
        int name = anteater.readU8(gameData, offset + 0);
        statBuffer[0] = name;
        lookupName(name, tmpPair);
        statBuffer[9] = tmpPair[0];
        statBuffer[8] = tmpPair[1];
        offset++;
        for (int i = 1; i <= 7; i++) {
            statBuffer[i] = anteater.readU8(gameData, offset);
            offset++;
        }
        statBuffer[10] = statBuffer[2];
        if (statBuffer[10] > 99) {
            statBuffer[10] = 99;
        }
    }

    public static void buildUnitStats() {
        // In mode 1 the values come from the two chosen teams' flag bytes and the cup chosen on
        // screen 19. Otherwise they are fixed values plus the selected stage's team byte.
        // statValues[6] indexes the 17-entry table below, so it must lie between 0 and 16.
        if (gameMode == 1) {
            statValues[0] = 5;
            statValues[1] = anteater.readU8(gameData, teamFlagOffset + selectedTeams[0]);
            statValues[2] = anteater.readU8(gameData, teamFlagOffset + selectedTeams[1]);
            statValues[3] = 8;
            statValues[4] = statValues[1];
            statValues[5] = statValues[2];
            statValues[7] = savedSelection;
            statValues[6] = anteater.readU8(gameData, cupFlagOffset + savedSelection * 1);
            statValues[11] = statValues[1];
            statValues[12] = statValues[2];
        } else {
            statValues[0] = 11;
            statValues[1] = 1;
            statValues[2] = 0;
            statValues[3] = 8;
            statValues[4] = 17;
            statValues[5] = 18;
            statValues[7] = selectedStage;
            statValues[6] = anteater.readU8(gameData, stageOffset + selectedStage * 4);
            statValues[11] = 17;
            statValues[12] = statValues[6];
        }
        int[] flagTeams = {-1, -1, 4, -1, -1, 1, 0, 1, 3, -1, 0, 0, 4, -1, -1, 3, 2};
        statValues[10] = flagTeams[statValues[6]];
    }
}

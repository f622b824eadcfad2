/*
 * Runs the front-end menus from a language-specific data blob holding strings, screen records and
 * panel layouts. enterScreen builds the state of a screen and seeds it through
 * applyTriggerEffects. update passes keys through handleKeyInput, handleMenuInput and
 * onMenuAction, then reloads the language or starts the match. paintScreen redraws the panels
 * while needsRedraw is positive. Text is drawn with palette-switched bitmap fonts and composed
 * accents, and career progress lives in static fields saved as one record-store record. The
 * constructor must run first, then loadStep in order; runLengths and slotValues are scratch shared
 * by each screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Front-end menu system: scripted screen table, bitmap fonts, menu panels and the persistent save data.
 */
public final class MenuSystem
{
    /**
     * Canvas handed to the constructor; every other member of this class is static and shared
     * across calls.
     */
    private static MatchCanvas canvas;
    private static Image background;
    private static Image scrollArrowImage;
    /**
     * Match statistics read here in pairs: index 2r is side 0 and 2r+1 is side 1 of row r in
     * drawMatchStats. Indices 0 and 1 are the two scores compared for the win bonus, and 4, 6 and
     * 10 feed the points breakdown.
     */
    public static int[] statValues;
    /**
     * Language menu blob loaded from one of menuFiles. Offset 0 holds a root table (int count,
     * then id/offset pairs). Table 0 holds length-prefixed strings, 1 string groups, 2 screen
     * records and 4 panel layouts. The code writes into it at runtime (case conversion, soft-key
     * labels, saved selection, return screen), and every reload discards those edits.
     */
    public static byte[] gameData;
    /**
     * 150-int scratch for the current screen: wrapped line lengths from index 2 (bit 16 marks a
     * newline-ended line), the value of each spinner item at the item's index, and screen-specific
     * state at 0, 1, 15, 100, 148 and 149. enterScreen zeroes it before the phase-2 trigger seeds
     * new values.
     */
    private static int[] runLengths;
    /**
     * 150-int scratch for the shop, squad and points screens: 0 cursor, 1 dialog state, 2 yes/no,
     * 3 offers still buyable, 10-14 offered players, 20-24 prices, 40-42 squad cursor and dialog,
     * 43-50 squad ids, 55 flashed row, 100-110 points breakdown. Unlike runLengths it is not
     * cleared by enterScreen.
     */
    private static int[] slotValues;
    /**
     * 32-byte scratch for composed strings. copyStringToBuffer and formatNumber write at a
     * position the caller supplies and return the new end, so a label plus a number plus
     * formatNumber's terminator must stay within 32 bytes.
     */
    public static byte[] textBuffer;
    /**
     * Holds the digits that formatNumber extracts, most significant first.
     */
    private static byte[] digitBuffer;
    /**
     * Font index used by drawCasedText; font 2 forces lower case and every other value forces
     * upper case.
     */
    private static int drawMode;
    /**
     * 102x14 off-screen image holding the localized loading caption; renderLoadingImage redraws it
     * after a language change and drawLoadingScreen centres it.
     */
    public static Image loadingImage;
    public static Graphics loadingGraphics;
    /**
     * Per font slot, up to two images of the same glyph sheet, decoded with palette 0 and palette
     * 1; drawTextRun picks one through fontPaletteIndex.
     */
    public static Image[][] fontImages;
    /**
     * Per font: a 256-byte map from character to glyph (255 means no glyph), followed by 6 bytes
     * per glyph: width, height, sheet x, sheet y, a byte not read here, and the glyph top above
     * the baseline.
     */
    public static byte[][] fontWidths;
    /**
     * Extra pixels between consecutive glyphs; initFonts gives font 2 the value -1, so its glyphs
     * overlap by one pixel.
     */
    public static int[] fontSpacing;
    /**
     * Palette selected per font by setFontColor; it indexes the second dimension of fontImages.
     */
    private static int[] fontPaletteIndex;
    /**
     * Raw palette files per font. Header bytes 0-1 give where the palette block goes in the PNG
     * data and bytes 4-5 give its size. Blocks start at byte 8, each holding RGB triples followed
     * by 4 more bytes.
     */
    private static byte[][] fontPalettes;
    /**
     * Tallest glyph top among A-Z and a-z per font, plus 4 for font 2; drawTextRun places the
     * baseline this far below the anchor y.
     */
    public static int[] fontLineHeights;
    /**
     * Depth of the lowest descender as a positive number; initFonts keeps it only for font 2, so
     * it is 0 for the other fonts.
     */
    public static int[] fontBaseline;
    /**
     * Extra vertical gap after a row, indexed by item type: 1 by default, 4 for types 0 and 1, 6
     * for types 3, 4 and 9.
     */
    public static int[] rowSpacing;
    /**
     * Index of the current screen in table 2; assigned only by enterScreen.
     */
    private static int screenId;
    /**
     * Pixels subtracted from the text x of the layout's scrollable panel; left and right keys move
     * it by 64 within 0..horizontalScrollMax.
     */
    private static int horizontalScroll;
    /**
     * Upper bound for horizontalScroll; enterScreen resets it to 0, and while it is 0 the left and
     * right keys do not scroll.
     */
    private static int horizontalScrollMax;
    /**
     * Return screen read from byte 4 of the entered screen's record; triggers compare it to tell a
     * fresh entry from a return, and some actions zero it.
     */
    private static int previousScreen;
    /**
     * First item drawn in the focus panel; handleKeyInput moves it so the selected item stays
     * inside the panel height.
     */
    private static int firstVisibleItem;
    /**
     * Index of the highlighted item; enterScreen stores it into byte 5 of the from screen's record
     * and resets it to 0.
     */
    private static int selectedItem;
    /**
     * Number of leading slots skipped in the scrollable panel of screens that have neither items
     * nor wrapped text.
     */
    private static int textScroll;
    /**
     * Non-zero when content overflows; set by layoutMenu, and also by paintScreen when a slot
     * starts below its panel.
     */
    private static int showScrollArrows;
    /**
     * Bit 1 requests the down arrow and bit 0 the up arrow; paintScreen sets 2 at the top, 1 at
     * the end and 3 in between.
     */
    private static int scrollArrowMask;
    /**
     * Screen that a navigation action will enter; onMenuAction and the phase-3 trigger may
     * overwrite it between reading the action and calling enterScreen.
     */
    private static int nextStage;
    /**
     * From bit 0 of the layout flags: while it is true, moving past either end wraps to the other
     * end; otherwise the selection stops at the ends.
     */
    private static boolean wrapNavigation;
    /**
     * Cleared by bit 1 of the layout flags; while it is true the selected item uses the colour at
     * panel offset 8 instead of offset 4.
     */
    private static boolean highlightSelected;
    /**
     * Set by onMenuAction; update calls startMatch at the end of the same frame.
     */
    private static boolean startMatchPending;
    /**
     * When true, enterScreen keeps the target's stored return screen; enterScreen clears the flag
     * again at its end.
     */
    private static boolean keepReturnScreen;
    /**
     * Item count from byte 1 of the screen record; the phase-2 trigger may lower it before
     * layoutMenu uses it.
     */
    private static int itemCount;
    /**
     * gameData offset of the item table, 4 bytes per item (string id, type, string group, action
     * id); it follows the textCount slot entries that start at byte 18 of the screen record.
     */
    private static int itemTableOffset;
    /**
     * Index of the panel that lists the items, from byte 3 of the screen record.
     */
    private static int focusRow;
    /**
     * gameData offset of the 18-byte record of the focus panel; its byte 13 is the font and byte
     * 17 the height.
     */
    private static int focusOffset;
    /**
     * Top y of each item in the focus panel relative to the first item, with the total height
     * stored after the last one. layoutMenu writes it, and it is allocated by loadStep step 5, so
     * that step must come before any enterScreen.
     */
    private static short[] lineOffsets;
    /**
     * Number of 4-byte slot entries in the current screen record.
     */
    private static int textCount;
    /**
     * gameData offset of the first slot entry (screen record + 18).
     */
    private static int slotTableOffset;
    /**
     * First wrapped line shown in the multi-line panel; it moves a page at a time.
     */
    private static int lineScroll;
    /**
     * Number of lines produced by wrapText for the current screen, 0 when the screen has none.
     */
    private static int lineCount;
    /**
     * Count of frames still to paint; paintScreen draws only while it is positive and decrements
     * it, so setting 1 repaints once.
     */
    public static int needsRedraw;
    /**
     * 0 when no distribution property applies, 1 for the static mode, 2 for a WAP mode with a
     * non-blank URI. At 0, item entries with action id 1 are hidden; at 2, screen 12 is
     * redirected.
     */
    private static int distributionMode;
    /**
     * URI from the application properties; here it is only tested for non-blank content.
     */
    public static String wapUri;
    /**
     * Set when screen 12 is requested in WAP mode; any action on screen 0 clears it.
     */
    public static boolean wapLinkRequested;

    /** Cheat-code key sequences, each terminated by -1. */
    private static int[][] cheatCodes = {{1, 1, 1, 4, 8, 2, -1}, {1, 1, 1, 8, 4, 2, -1}, {1, 1, 2, 2, 2, 2, -1},
            {2, 2, 1, 1, 1, 8, -1}, {2, 1, 2, 1, 2, 8, -1}};
    /** Progress pointer within each cheat sequence. */
    private static int[] cheatProgress = new int[cheatCodes.length];
    /**
     * One flag per cheatCodes entry, toggled each time its sequence completes; entry 2 is cleared
     * right after its effect.
     */
    public static boolean[] cheatActive = {false, false, false, false, false};
    /**
     * -1 until a language is known, then 0-4 as an index into menuFiles; while it is -1 the first
     * file is loaded and the language screen is shown.
     */
    public static int languageIndex = -1;
    /**
     * Set by onMenuAction when a language item is chosen; update reloads the blob and clears it.
     */
    public static boolean languageChanged;
    /**
     * True when an application property fixed the language; screen 1 then loses its last item.
     */
    private static boolean languageForced;
    /**
     * Parallel with menuFileSizes; each size is passed to Util.readResource with its path.
     */
    private static String[] menuFiles = {"/menu_en.bin", "/menu_fr.bin", "/menu_de.bin", "/menu_it.bin", "/menu_es.bin"};
    private static int[] menuFileSizes = {10896, 11820, 11528, 11660, 11684};
    /**
     * Image and metadata slots for menu graphics, 20 each. The metadata holds 4 bytes per frame
     * (width, height, sheet x, sheet y) and is read with stride 4.
     */
    private static Image[] menuImages;
    private static byte[][] menuFrames;
    /**
     * Geometry of the panel being painted, published by paintScreen for the row drawers; some
     * drawers overwrite itemY and itemHeight for their own layout.
     */
    public static int itemX;
    public static int itemY;
    public static int itemWidth;
    public static int itemHeight;
    public static int itemRight;
    public static int itemBottom;
    public static int itemCenterY;
    /**
     * Text origin inside the current panel after anchor adjustment; drawers advance textY as they
     * draw rows.
     */
    public static int textX;
    public static int textY;
    /**
     * Top limit for full-height list screens: large-font line height plus 5, set by initPanelTop
     * on every paint.
     */
    public static int panelTop;
    /**
     * Values set here: 0 after screen 9, 1 for the two-team match set up on screen 17, 2 on stage
     * select, 18 for a stage match and 34 for a tournament match. Values above 1 switch the team
     * headers to the custom team.
     */
    public static int gameMode;
    /**
     * Copy of the loading caption entry with its 2-byte length; copyEntry needs the caption plus 2
     * bytes to fit in 20.
     */
    public static byte[] loadingBuffer;
    /**
     * 1 once the custom squad was confirmed; while it is 0, the route from screen 9 to screen 27
     * is diverted to player creation.
     */
    private static int teamCreated = 0;
    /**
     * Custom player name: byte 0 is its length (1-8) and the letters start at byte 2; byte 1 is
     * not read here.
     */
    private static byte[] playerName = new byte[12];
    /**
     * Rows 0-6 are squad members (column 0 player id, columns 1-7 copies of the player's record
     * values). Row 7 is the custom player: id -1, position 3, rating, and five skill points in
     * columns 3-7.
     */
    private static int[][] squad = new int[8][8];
    /**
     * Per stage, which of its seven listed teams is the next stage-match opponent; it advances
     * modulo 7 on each win.
     */
    private static int[] stageOpponent = new int[10];
    /**
     * Stage-match wins per stage, capped at 7.
     */
    private static int[] stageWins = new int[10];
    /**
     * Tournament progress per stage: 0 not started, 1 and 2 after the quarter-final and semi-final
     * wins, 3 completed.
     */
    private static int[] tournamentRound = new int[10];
    /**
     * Venue chosen on screen 21, used by updateMatchSetup in mode 1.
     */
    private static int venueIndex = 0;
    private static int currentStage = 0;
    /**
     * 28-byte bracket per stage. Quarter-final pairs are at 0/1, 4/5, 8/9 and 12/13, each followed
     * by its two scores. Semi-finals are at 16/17 and 20/21 (scores 18/19 and 22/23), the final at
     * 24/25 (scores 26/27). -2 marks the player's team; other values are team indices.
     */
    private static byte[][] stageResults = new byte[10][28];
    /**
     * Alias of stageResults[currentStage]; every change of currentStage must re-point it.
     */
    private static byte[] currentResults = stageResults[currentStage];
    /**
     * Highest stage that can be entered; raised up to 9 by tournament wins.
     */
    private static int unlockedStage = 2;
    private static int teamNameIndex = 0;
    /**
     * Money for entry fees, transfers and skill points; match points are added to it.
     */
    private static int budget;
    /**
     * Pending cost on the skill and squad screens, charged to budget when the screen's action
     * confirms.
     */
    private static int spent;
    /**
     * Team indices of the two sides; team t owns player ids t*16 to t*16+15.
     */
    private static int[] selectedTeams = {0, 0};
    /**
     * Four player ids per side, slot 0 the goalkeeper; -1 stands for the custom player.
     */
    private static int[][] pickedTeamIndices = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Deadline in milliseconds for a flash effect; 0 means none, and the phase-5 trigger resets it
     * and repaints once it has passed.
     */
    private static long flashTimer;
    /**
     * 1 after a tournament win unlocks a stage, until entering screen 27 consumes it and flashes
     * the new stage.
     */
    private static int stageUnlocked = 0;
    /**
     * Team database; header bytes 4-21 hold the table offsets below as little-endian shorts.
     */
    private static byte[] teamData;
    private static int flagTableOffset;
    private static int venueTableOffset;
    private static int stageTableOffset;
    private static int playerTableOffset;
    private static int customPoolOffset;
    private static int shopTableOffset;
    private static int teamTableOffset;
    private static int nameTableOffset;
    private static int customNameOffset;
    /**
     * drawSkillEditor takes entries 6-10 as the icons frame for its five skill rows.
     */
    private static int[] iconOrder = {1, 4, 2, 0, 3, 5, 6, 7, 8, 9, 10};
    /**
     * Persisted match options: 0 and 3 cycle 0..2, 1 runs 0..10 around 5 as a handicap, and 2 runs
     * 1..10 and is kept above the handicap's distance from 5.
     */
    public static int[] matchOptions = {0, 5, 5, 0};

    /** Accented characters from 0xC0: pairs of base letter and accent glyph index. */
    private static final byte[] charSubstitution = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, -1, 69, 1, 69, 0,
            69, 2, 69, 4, 73, 1, 73, 0, 73, 2, 73, 4, 0, 0, 78, 3, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 0, 0, 85, 1,
            85, 0, 85, 2, 85, 4, 0, 0, 0, 0, 0, -1, 97, 6, 97, 5, 97, 7, 97, 8, 97, 9, 0, 0, 0, 0, 0, -1, 101, 6, 101, 5,
            101, 7, 101, 9, 105, 6, 105, 5, 105, 7, 105, 9, 0, 0, 110, 8, 111, 6, 111, 5, 111, 7, 111, 8, 111, 9, 0, 0,
            0, 0, 117, 6, 117, 5, 117, 7, 117, 9, 0, 0, 0, 0, 0, 0};
    /**
     * Cleared by row drawers that paint their own arrows; paintScreen sets it back to true after
     * each spinner row, so the suppression lasts one row.
     */
    public static boolean drawSpinnerArrows = true;
    /**
     * Output of lookupName: [0] is the offset of the name bytes in teamData and [1] their length.
     */
    private static int[] nameRef = {0, 0};
    /**
     * Last simulated match: winner team index, then the scores of team A and team B.
     */
    public static byte[] simulatedResult = {0, 0, 0};
    /**
     * Player loaded by loadPlayerRecord: 0 name id (-2 for the custom player), 1 position (0
     * goalkeeper), 2 rating, 3-7 skill values, 8 name length, 9 name offset in teamData, 10 rating
     * capped at 99.
     */
    private static int[] selectedInfo = new int[32];
    /**
     * Filled by updateMatchSetup: 0 is the menuImages slot of the emblem sheet, 1 and 2 the two
     * frames, 6 the venue or stage name index, 7 the venue or stage, 10 a style looked up from
     * entry 6.
     */
    public static int[] matchSetup = new int[90];

    /**
     * Copies a length-prefixed entry together with its 2-byte little-endian length, so dest must
     * hold length + 2 bytes.
     */
    private static byte[] copyEntry(int offset, byte[] dest)
    {
        int length = MatchCanvas.readShortLE(gameData, offset);
        System.arraycopy(gameData, offset, dest, 0, length + 2);
        return dest;
    }

    /**
     * Draws the loading plate and its progress bar (0-10).
     */
    public static void drawLoadingScreen(Graphics g, int progress)
    {
        // Resets the clip to the whole 128x160 screen, the size every drawing routine here
        // assumes.
        g.setClip(0, 0, 128, 160);
        // Centres the caption vertically; the bar is drawn directly below it.
        int y = (160 - loadingImage.getHeight()) / 2;
        Util.drawImageAt(g, loadingImage, 64, y, 17);
        g.setGrayScale(255);
        int barY = y + loadingImage.getHeight();
        // The frame is 68 wide from x 30 and the fill starts 2 pixels in, so a full 64-pixel bar
        // fits inside.
        g.drawRect(30, barY, 67, 5);
        if (progress > 0)
        {
            // Values above 10 are clamped; progress 5 fills 64*5/10 = 32 pixels, and progress 0 or
            // below draws only the frame.
            if (progress > 10) progress = 10;
            g.fillRect(32, barY + 2, 64 * progress / 10, 2);
        }
    }

    /**
     * Always allows WAP, so the mode depends only on the property value and the URI.
     */
    private static boolean isWapAllowed()
    {
        return true;
    }

    /**
     * Must run before anything else here. It loads fonts 0 and 2 (the caption needs font 2),
     * allocates the scratch buffers and reads the saved data. Then it loads the blob of the chosen
     * language and renders the caption. Exceptions while loading are swallowed, leaving gameData
     * unset.
     */
    public MenuSystem(MatchCanvas matchCanvas)
    {
        canvas = matchCanvas;
        // Only the sign of each flag matters: 0 and 2 load the small and large fonts, and -1 skips
        // the game and score fonts.
        initFonts(0, 2, -1, -1);
        menuImages = new Image[20];
        menuFrames = new byte[20][];
        loadingImage = Image.createImage(102, 14);
        loadingGraphics = loadingImage.getGraphics();
        loadingBuffer = new byte[20];
        runLengths = new int[150];
        slotValues = new int[150];
        textBuffer = new byte[32];
        digitBuffer = new byte[16];
        statValues = new int[12];
        distributionMode = 0;
        String impl = MatchCanvas.midlet.getAppProperty("MoreGames_Impl");
        wapUri = MatchCanvas.midlet.getAppProperty("MoreGames_WAP_URI");
        if (impl != null)
        {
            String mode;
            // A WAP mode is chosen only with a non-blank URI; otherwise "wapstatic" falls back to
            // the static mode. So "wapstatic" without a URI gives 1 and with one gives 2, while
            // "wap" without a URI stays 0.
            if (((mode = impl.toLowerCase().trim()).equals("wap") || mode.equals("wapstatic")) && isWapAllowed()
                && wapUri != null && wapUri.trim().length() > 0)
                distributionMode = 2;
            if ((mode.equals("wapstatic") || mode.equals("static")) && distributionMode == 0)
                distributionMode = 1;
        }
        // Collects garbage before the record store and blob allocations.
        System.gc();
        // Runs before the forced-language check, so a forced property overrides the saved
        // language.
        loadRecordData();
        try
        {
            String forced = MatchCanvas.midlet.getAppProperty("UNITYFORCELANGUAGE");
            if (forced != null)
            {
                languageForced = true;
                // Only lower- or upper-case two-letter codes are recognised; any other value still
                // sets languageForced but keeps the saved index.
                if (forced.equals("en") || forced.equals("EN")) languageIndex = 0;
                if (forced.equals("fr") || forced.equals("FR")) languageIndex = 1;
                if (forced.equals("de") || forced.equals("DE")) languageIndex = 2;
                if (forced.equals("it") || forced.equals("IT")) languageIndex = 3;
                if (forced.equals("es") || forced.equals("ES")) languageIndex = 4;
            }
            // Without a known language the first file is loaded so the language screen has texts.
            if (languageIndex < 0)
                gameData = Util.readResource(menuFiles[0], menuFileSizes[0]);
            else
                gameData = Util.readResource(menuFiles[languageIndex], menuFileSizes[languageIndex]);
            languageChanged = false;
            int lang;
            if ((lang = languageIndex) < 0) lang = 0;
            // Group 17 holds one caption per language, picked by index, so a single file can show
            // the caption of any language.
            copyEntry(findChunkItemOffset(17, lang), loadingBuffer);
            renderLoadingImage();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Renders the localized loading caption into the loading image.
     */
    private static void renderLoadingImage()
    {
        // Clears the whole off-screen image first so an older caption does not show through.
        loadingGraphics.setClip(0, 0, 102, 14);
        loadingGraphics.setColor(0);
        loadingGraphics.fillRect(0, 0, 102, 14);
        // Font 2 makes drawCasedText lower-case the caption inside loadingBuffer itself; x 51 with
        // anchor 17 (horizontal centre, top) centres it in the 102-pixel image.
        setDrawMode(2);
        drawCasedText(loadingGraphics, loadingBuffer, 2, MatchCanvas.readShortLE(loadingBuffer, 0), 51, -4, 17);
    }

    /**
     * Performs one step of the menu resource loading sequence.
     */
    public static void loadStep(int step, int screen)
    {
        // Callers step through 0 to 8 in order; step 8 enters a screen, which needs the blob, the
        // images, teamData and the array from step 5. Every exception is swallowed, so a missing
        // resource leaves its slot null.
        try
        {
            switch (step)
            {
                case 0:
                    // Reloads the blob because releaseResources drops it when the menu is left.
                    System.gc();
                    try
                    {
                        int lang;
                        if (languageIndex < 0)
                            lang = 0;
                        else
                            lang = languageIndex;
                        gameData = Util.readResource(menuFiles[lang], menuFileSizes[lang]);
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                case 1:
                    background = Util.loadImage("/mbg.png");
                    scrollArrowImage = Util.loadImage("/mys.png");
                    menuImages[2] = Util.loadImage("/highlight.png");
                    // Each metadata file is loaded with its exact byte size; frame sizes are read
                    // from it later, so image and metadata must match.
                    menuFrames[2] = Util.readResource("/highlight.bin", 8);
                    return;
                case 2:
                    menuImages[8] = Util.loadImage("/arrows.png");
                    menuFrames[8] = Util.readResource("/arrows.bin", 8);
                    menuImages[9] = Util.loadImage("/icons.png");
                    menuFrames[9] = Util.readResource("/icons.bin", 44);
                    menuImages[10] = Util.loadImage("/window.png");
                    menuFrames[10] = Util.readResource("/window.bin", 32);
                    menuImages[11] = Util.loadImage("/user.png");
                    menuFrames[11] = Util.readResource("/user.bin", 8);
                    menuImages[13] = Util.loadImage("/padlock.png");
                    menuImages[17] = Util.loadImage("/x1000.png");
                    // The table offsets are read once here; every later lookup in teamData adds
                    // one of them.
                    teamData = Util.readResource("/td.bin", 5681);
                    flagTableOffset = MatchCanvas.readShortLE(teamData, 4);
                    venueTableOffset = MatchCanvas.readShortLE(teamData, 6);
                    stageTableOffset = MatchCanvas.readShortLE(teamData, 8);
                    playerTableOffset = MatchCanvas.readShortLE(teamData, 10);
                    customPoolOffset = MatchCanvas.readShortLE(teamData, 12);
                    shopTableOffset = MatchCanvas.readShortLE(teamData, 14);
                    teamTableOffset = MatchCanvas.readShortLE(teamData, 16);
                    nameTableOffset = MatchCanvas.readShortLE(teamData, 18);
                    customNameOffset = MatchCanvas.readShortLE(teamData, 20);
                    menuImages[12] = Util.loadImage("/vs.png");
                    return;
                case 3:
                    menuImages[5] = Util.loadImage("/flags.png");
                    menuFrames[5] = Util.readResource("/flags.bin", 80);
                    menuImages[6] = Util.loadImage("/text_bar.png");
                    menuFrames[6] = Util.readResource("/text_bar.bin", 20);
                    menuImages[15] = Util.loadImage("/icon_bits.png");
                    menuFrames[15] = Util.readResource("/icon_bits.bin", 8);
                    menuImages[16] = Util.loadImage("/stat_bar.png");
                    return;
                case 4:
                    return;
                case 5:
                    // layoutMenu writes into this array, so this step must precede any
                    // enterScreen.
                    lineOffsets = new short[150];
                    return;
                case 6:
                    // Writes the current progress so the store exists and matches the state in
                    // memory.
                    saveRecordData();
                    return;
                case 8:
                    // Starts the menu music unless the pending game state is 7.
                    if (MatchCanvas.pendingState != 7)
                        MusicPlayer.playSecondary(0, false);
                    // Without a language the player picks one on screen 2 first, whatever screen
                    // was requested.
                    if (languageIndex < 0)
                    {
                        enterScreen(2, 0);
                        return;
                    }
                    enterScreen(screen, 0);
                    break;
                default:
                    break;
            }
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Drops all menu resources.
     */
    public static void releaseResources()
    {
        // Drops the blob, background and images to free memory; loadStep must run again before the
        // menu is shown.
        gameData = null;
        background = null;
        scrollArrowImage = null;
        lineOffsets = null;
        for (int i = 0; i < 20; i++)
        {
            menuImages[i] = null;
            menuFrames[i] = null;
        }
        // Only font slots 0-2 are cleared here; the game and score fonts and the palettes stay
        // loaded.
        if (fontImages != null)
        {
            for (int i = 0; i < 3; i++)
            {
                fontImages[i] = null;
                fontWidths[i] = null;
            }
        }
        teamData = null;
        System.gc();
    }

    /**
     * Per-frame update with the pressed keys.
     */
    public static void update(int keys)
    {
        // Input is handled first, so a language choice or a match start made by this frame's keys
        // takes effect below in the same frame.
        handleKeyInput(keys);
        if (languageChanged)
        {
            // The old blob is put back if the new one fails to load; once it loads, any runtime
            // edits to the old one are lost.
            byte[] oldData = gameData;
            gameData = null;
            try
            {
                gameData = Util.readResource(menuFiles[languageIndex], menuFileSizes[languageIndex]);
                copyEntry(findChunkItemOffset(17, languageIndex), loadingBuffer);
                languageChanged = false;
                renderLoadingImage();
                // A language change always returns to screen 0 with the new texts.
                enterScreen(0, 0);
            }
            catch (Exception e)
            {
                gameData = oldData;
            }
        }
        if (startMatchPending)
            startMatch(MatchCanvas.gameState != 7);
    }

    /**
     * Copies one palette into the PNG data and creates the image.
     */
    private static Image createPalettedImage(byte[] png, byte[] palettes, int length, int paletteIndex)
    {
        // Reads the palette block size from header bytes 4-5 as a little-endian short.
        int size = palettes[4] & 0xff | (palettes[5] & 0xff) << 8;
        // Overwrites the block in the PNG data, at the offset from header bytes 0-1, with palette
        // paletteIndex, which starts at 8 + size*index. For example, size 16 and index 1 copy
        // bytes 24-39. The png array is modified in place, so each call replaces the previous
        // palette.
        System.arraycopy(palettes, 8 + size * paletteIndex, png, palettes[0] & 0xff | (palettes[1] & 0xff) << 8, size);
        return Image.createImage(png, 0, length);
    }

    /**
     * Draws a string, cutting it with "..." when wider than the given width.
     */
    private static void drawTruncatedText(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor,
            int maxWidth)
    {
        // Works on a copy because drawCasedText changes case in place and the source is shared
        // data.
        byte[] copy = new byte[length];
        System.arraycopy(text, offset, copy, 0, length);
        // Strings of three bytes or fewer are never shortened.
        if (length > 3 && measureTextWidth(drawMode, copy, 0, length) >= maxWidth)
        {
            // Replaces the last three characters with dots, then keeps shortening while the text
            // is still too wide or a space would sit before the dots. Eight letters that do not
            // fit become five letters plus "...", then four, and so on, down to "..." alone.
            copy[length - 1] = 46;
            copy[length - 2] = 46;
            copy[length - 3] = 46;
            while (length > 3 && (copy[length - 4] == 32 || measureTextWidth(drawMode, copy, 0, length) >= maxWidth))
            {
                length--;
                copy[length - 3] = 46;
            }
        }
        drawCasedText(g, copy, 0, length, x, y, anchor);
    }

    /**
     * Sums glyph widths plus fontSpacing between glyphs but not after the last one; for example,
     * widths 5 and 6 with spacing 1 give 12. Accented characters from 0xC0 with a base letter are
     * measured as that letter.
     */
    private static int measureText(int font, byte[] text, int offset, int length)
    {
        int pos = 0;
        int width = 0;
        while (pos < length)
        {
            int c;
            // The shift binds after the subtraction, so this reads the base-letter byte of the
            // pair for c; a base of 0 or below keeps c.
            if ((c = text[pos + offset] & 0xff) >= 192 && c <= 255 && charSubstitution[c - 192 << 1] > 0)
                c = charSubstitution[c - 192 << 1];
            int glyph;
            // 255 marks a character without a glyph; glyph 0's width is used instead.
            if ((glyph = fontWidths[font][c] & 0xff) == 255) glyph = 0;
            width += fontWidths[font][glyph * 6 + 256];
            if (++pos < length) width += fontSpacing[font];
        }
        return width;
    }

    /**
     * Draws a run of glyphs with the given font and anchor, adding accents for characters above 0xC0.
     */
    public static void drawTextRun(int font, Graphics g, byte[] text, int offset, int length, int x, int y,
            int anchor)
    {
        // The caller's clip is saved because every glyph narrows it with clipRect; it is restored
        // per glyph and again at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Anchor 20 (top-left) needs no width, so measuring is skipped. Otherwise bit 8
        // right-aligns, bit 1 centres, bit 0x20 moves up a full line height and bit 2 half of one.
        if (anchor != 20)
        {
            int width = measureText(font, text, offset, length);
            if ((anchor & 8) != 0)
                x -= width;
            else if ((anchor & 1) != 0) x -= width >> 1;
            if ((anchor & 0x20) != 0) y -= fontLineHeights[font];
            if ((anchor & 2) != 0) y -= fontLineHeights[font] >> 1;
        }
        // Glyph tops are measured upward from this baseline, one line height below y.
        int baseY = y + fontLineHeights[font];
        int dataLength = fontWidths[font].length;
        for (int pos = 0; pos < length; pos++)
        {
            int c;
            if ((c = text[offset + pos] & 0xff) >= 192 && c <= 255 && charSubstitution[c - 192 << 1] > 0)
            {
                // The last ten glyphs of a font are accents, and the accent code from
                // charSubstitution counts from the first of them; with 80 glyphs, code 2 selects
                // glyph 72.
                int accent = (dataLength - 256) / 6 - 10 + charSubstitution[(c - 192 << 1) + 1];
                int glyph = accent * 6 + 256;
                int top = baseY - fontWidths[font][glyph + 5];
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // Character 207 has its accent drawn one pixel further left; x is restored right
                // after.
                if (c == 207) x--;
                g.clipRect(x, top, fontWidths[font][glyph + 0], fontWidths[font][glyph + 1]);
                g.drawImage(fontImages[font][fontPaletteIndex[font]], x - (fontWidths[font][glyph + 2] & 0xff),
                        top - (fontWidths[font][glyph + 3] & 0xff), 20);
                if (c == 207) x++;
                // After the accent, the base letter is drawn at the same x.
                c = charSubstitution[c - 192 << 1];
            }
            int index;
            int glyph;
            // A glyph is shown by clipping to its cell and drawing the whole sheet shifted, so
            // that the glyph's sheet position lands at (x, top).
            if ((index = fontWidths[font][c] & 0xff) != 255)
            {
                glyph = index * 6 + 256;
                int top = baseY - (fontWidths[font][glyph + 5] & 0xff);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, top, fontWidths[font][glyph + 0] & 0xff, fontWidths[font][glyph + 1] & 0xff);
                g.drawImage(fontImages[font][fontPaletteIndex[font]], x - (fontWidths[font][glyph + 2] & 0xff),
                        top - (fontWidths[font][glyph + 3] & 0xff), 20);
            }
            else
                glyph = 256;
            // Advances by the glyph width plus spacing; a missing glyph advances by glyph 0's
            // width without drawing anything.
            x += (fontWidths[font][glyph + 0] & 0xff) + fontSpacing[font];
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Selects the palette of the font whose first colour matches the given RGB value.
     */
    private static void setFontColor(int font, int color)
    {
        // Fonts without palette data keep their current palette.
        if (fontImages[font] != null && fontPalettes[font] != null)
        {
            // The two fixed colours skip the search: 526344 selects palette 1 and white selects
            // palette 0.
            if (color == 526344)
            {
                fontPaletteIndex[font] = 1;
                return;
            }
            if (color == 16777215)
            {
                fontPaletteIndex[font] = 0;
                return;
            }
            // Each block has size bytes: (size-4)/3 RGB triples followed by 4 bytes that the
            // search steps over. For example, size 10 gives 2 colours per palette.
            int size = fontPalettes[font][4] & 0xff | (fontPalettes[font][5] & 0xff) << 8;
            int count = (fontPalettes[font].length - 8) / size;
            int colors = (size - 4) / 3;
            int red = (color & 0xff0000) >> 16;
            int green = (color & 0xff00) >> 8;
            int blue = color & 0xff;
            int pos = 8;
            // The first palette containing the exact RGB anywhere is chosen; with no match,
            // palette 0 is used.
            for (int palette = 0; palette < count; palette++)
            {
                for (int k = 0; k < colors; k++)
                {
                    int r = fontPalettes[font][pos++] & 0xff;
                    int gr = fontPalettes[font][pos++] & 0xff;
                    int b = fontPalettes[font][pos++] & 0xff;
                    if (r == red && gr == green && b == blue)
                    {
                        fontPaletteIndex[font] = palette;
                        return;
                    }
                }
                pos += 4;
            }
            fontPaletteIndex[font] = 0;
            return;
        }
    }

    /**
     * Releases all font resources.
     */
    public static void releaseFonts()
    {
        // The null checks allow calling this after a partial or repeated release.
        for (int i = 0; i < 3; i++)
        {
            if (fontImages != null) fontImages[i] = null;
            if (fontWidths != null) fontWidths[i] = null;
            if (fontPalettes != null) fontPalettes[i] = null;
        }
        fontImages = null;
        fontWidths = null;
        fontBaseline = null;
        fontLineHeights = null;
        fontSpacing = null;
        rowSpacing = null;
        fontPalettes = null;
        fontPaletteIndex = null;
    }

    /**
     * Loads the fonts whose flag is not negative and computes their metrics.
     */
    public static void initFonts(int smallFont, int largeFont, int gameFont, int scoreFont)
    {
        // Five slots: 0 the small paletted font, 1 an alias of 0, 2 large, 3 game and 4 score. A
        // negative flag leaves its slot empty.
        fontImages = new Image[5][2];
        fontWidths = new byte[5][];
        fontSpacing = new int[5];
        fontPalettes = new byte[5][];
        fontPaletteIndex = new int[5];
        for (int i = 0; i < 5; i++)
            fontPaletteIndex[i] = 0;
        try
        {
            if (smallFont >= 0)
            {
                byte[] png = Util.readResource("/smallfont.png", 423);
                fontPalettes[0] = Util.readResource("/smallfont_pal.bin", 34);
                // Number of palettes in the file; at most two images are built, one per palette.
                int count = (fontPalettes[0].length - 8) / (fontPalettes[0][4] & 0xff | (fontPalettes[0][5] & 0xff) << 8);
                for (int i = 0; i < count && i < 2; i++)
                    fontImages[0][i] = createPalettedImage(png, fontPalettes[0], 423, i);
                fontWidths[0] = Util.readResource("/smallfont.bin", 718);
            }
            if (largeFont >= 0)
            {
                fontImages[2][0] = Util.loadImage("/largefont.png");
                fontWidths[2] = Util.readResource("/largefont.bin", 550);
            }
            if (gameFont >= 0)
            {
                fontImages[3][0] = Util.loadImage("/game_font.png");
                fontWidths[3] = Util.readResource("/game_font.bin", 724);
            }
            if (scoreFont >= 0)
            {
                fontImages[4][0] = Util.loadImage("/game_score_font.png");
                fontWidths[4] = Util.readResource("/game_score_font.bin", 316);
            }
        }
        catch (Exception e)
        {
        }
        // Assigned after the try block, so slot 1 is null as well if the small font failed to
        // load.
        fontImages[1][0] = fontImages[0][0];
        fontWidths[1] = fontWidths[0];
        // Gaps per item type used by layoutMenu and paintScreen after each row.
        rowSpacing = new int[10];
        for (int i = 0; i < 10; i++)
            rowSpacing[i] = 1;
        rowSpacing[0] = 4;
        rowSpacing[4] = 6;
        rowSpacing[9] = 6;
        rowSpacing[3] = 6;
        rowSpacing[1] = 4;
        fontLineHeights = new int[5];
        fontBaseline = new int[5];
        for (int font = 0; font < 5; font++)
        {
            int c = 65;
            fontLineHeights[font] = 0;
            fontBaseline[font] = 0;
            int descent = 0;
            int height = 0;
            if (fontImages[font][0] != null)
            {
                // scan A-Z and a-z for the tallest glyph and the deepest descender
                while (c <= 122)
                {
                    byte glyphIndex;
                    // Negative map entries, including 255 read as a signed byte, mean no glyph and
                    // are skipped.
                    if ((glyphIndex = fontWidths[font][c]) >= 0)
                    {
                        int glyph = glyphIndex * 6 + 256;
                        byte top;
                        int below;
                        // Top minus height goes below zero when a glyph reaches under the
                        // baseline; the most negative value is kept as the descent.
                        if ((below = (top = fontWidths[font][glyph + 5]) - fontWidths[font][glyph + 1]) < 0
                            && below < descent)
                            descent = below;
                        if (top > height) height = top;
                    }
                    // Jumps from just after 'Z' to 'a', skipping the characters in between.
                    if (++c == 91) c = 97;
                }
                // Only font 2 keeps its descent and gets 4 extra pixels of line height.
                if (font != 2) descent = 0;
                if (font == 2) height += 4;
                fontLineHeights[font] = height;
                fontBaseline[font] = -descent;
            }
        }
        // Looping from 4 down to 0 leaves drawMode at the lowest loaded font index.
        int[] spacing = {1, 1, -1, 1, 1};
        for (int font = 4; font >= 0; font--)
        {
            fontSpacing[font] = spacing[font];
            if (fontImages[font][0] != null) drawMode = font;
        }
    }

    /**
     * Selects the font for the following drawCasedText calls, and with it the forced case.
     */
    public static void setDrawMode(int x)
    {
        MenuSystem.drawMode = x;
    }

    /**
     * Converts the text to the case of the active font, then draws it.
     */
    public static void drawCasedText(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor)
    {
        // Changes the caller's bytes in place, so strings in gameData or teamData stay converted
        // after drawing. Font 2 lower-cases A-Z and the Latin-1 capitals 0xC0-0xDC; other fonts
        // upper-case a-z and 0xE0-0xFC, each by 32.
        for (int pos = offset; pos < offset + length; pos++)
        {
            int c = text[pos] & 0xff;
            if (drawMode == 2)
            {
                if (c >= 65 && c <= 90) text[pos] += 32;
                if (c >= 192 && c <= 220) text[pos] += 32;
            }
            else
            {
                if (c >= 97 && c <= 122) text[pos] -= 32;
                if (c >= 224 && c <= 252) text[pos] -= 32;
            }
        }
        drawTextRun(drawMode, g, text, offset, length, x, y, anchor);
    }

    /**
     * Public entry to measureText, with the same accent and spacing rules.
     */
    public static int measureTextWidth(int font, byte[] text, int offset, int length)
    {
        return measureText(font, text, offset, length);
    }

    /**
     * Splits a string entry into lines that fit the width; line lengths go to runLengths[2..].
     */
    private static void wrapText(int font, int offset, int maxWidth)
    {
        // Keeps 2 pixels of margin on the right.
        maxWidth -= 2;
        // The entry is a 2-byte little-endian length followed by the text.
        int length = gameData[offset + 0] & 0xff | (gameData[offset + 1] & 0xff) << 8;
        offset += 2;
        int lineStart = 0;
        int breakAt = -1;
        // Line lengths are stored from runLengths[2] on, so indices 0 and 1 keep their spinner
        // values.
        int line = 2;
        int flush = 0;
        for (int pos = 0; pos < length; pos++)
        {
            char c = (char) (gameData[offset + pos] & 0xff);
            // Converts case in place like drawCasedText, so the measured width matches what is
            // drawn later.
            if (drawMode == 2)
            {
                if (c >= 'A' && c <= 'Z') gameData[offset + pos] += 32;
                if (c >= '\u00c0' && c <= '\u00dc') gameData[offset + pos] += 32;
            }
            else
            {
                if (c >= 'a' && c <= 'z') gameData[offset + pos] -= 32;
                if (c >= '\u00e0' && c <= '\u00fc') gameData[offset + pos] -= 32;
            }
            // At each space, newline or final character, the text from the line start up to the
            // current character (excluding it) is measured; a fit records a break candidate and an
            // overflow forces a line break.
            if (pos == length - 1 || c == ' ' || c == '\n')
            {
                int width = measureText(font, gameData, offset + lineStart, pos - lineStart);
                if (pos == length - 1)
                {
                    if (width >= maxWidth) flush = 1;
                }
                else if (width < maxWidth)
                    breakAt = pos;
                else
                    flush = 1;
            }
            if (c == '\n') flush = 1;
            if (flush != 0)
            {
                // No break point fitted, so the word is cut: pos steps back until the characters
                // up to pos fit.
                if (breakAt == -1)
                {
                    while (measureText(font, gameData, offset + lineStart, pos - lineStart + 1) >= maxWidth)
                    {
                        pos--;
                        // After stepping back the newline is no longer the line's last character,
                        // so the line is not flagged as newline-ended.
                        if (c == '\n') c = '\0';
                    }
                    breakAt = pos;
                }
                runLengths[line] = breakAt - lineStart + 1;
                // Bit 16 tells paintScreen to leave the newline out when drawing.
                if (c == '\n') runLengths[line] |= 0x10000;
                lineStart = breakAt + 1;
                // Scanning resumes right after the break, since the loop increment moves past it.
                pos = breakAt;
                line++;
                breakAt = -1;
                flush = 0;
            }
        }
        // Whatever remains after the last break becomes the final line.
        if (length - lineStart > 0)
        {
            runLengths[line] = length - lineStart;
            line++;
        }
        lineCount = line - 2;
    }

    /**
     * Reads a little-endian int from gameData; all blob tables use this byte order.
     */
    private static int readIntLE(int offset)
    {
        return gameData[offset] & 0xff | (gameData[offset + 1] & 0xff) << 8 | (gameData[offset + 2] & 0xff) << 16
               | (gameData[offset + 3] & 0xff) << 24;
    }

    /**
     * Looks up a table id in the root table; returns its data offset or -1.
     */
    private static int findChunkEntry(int tableId)
    {
        // Linear search of the root table: an int count at offset 0, then 8-byte id/offset pairs
        // from offset 4; -1 when the id is absent.
        int count = readIntLE(0);
        int k = 0;
        int pos = 4;
        while (k < count)
        {
            if (readIntLE(pos) == tableId) return readIntLE(pos + 4);
            k++;
            pos += 8;
        }
        return -1;
    }

    /**
     * Offset of entry {@code index} of table {@code tableId}, or -1.
     */
    private static int findChunkOffset(int index, int tableId)
    {
        // A table starts with an int count followed by one int offset per entry; an index at or
        // beyond the count gives -1.
        int table = findChunkEntry(tableId);
        if (index < readIntLE(table + 0)) return readIntLE(table + (index << 2) + 4);
        return -1;
    }

    /**
     * Offset of string {@code index} in string group {@code group}, or -1.
     */
    private static int findChunkItemOffset(int group, int index)
    {
        // Two-level lookup: entry group of table 1 is itself a table of string offsets.
        int groupOffset = findChunkOffset(group, 1);
        if (index < readIntLE(groupOffset + 0)) return readIntLE(groupOffset + (index << 2) + 4);
        return -1;
    }

    /**
     * Number of strings in a group; spinners cycle through this many values.
     */
    private static int readChunkCount(int group)
    {
        return readIntLE(findChunkOffset(group, 1) + 0);
    }

    /**
     * Finds the last multi-line text slot of a screen; returns slot index << 16 | panel offset, or -1.
     */
    private static int findFirstSlot(int screenOffset)
    {
        // Slots are numbered across panels in order, panel p owning as many as byte 6+p of the
        // screen record says. The result is overwritten at every slot of type 1, so the last such
        // slot wins.
        int result = -1;
        int slot = 0;
        for (int panel = 0; panel < 4; panel++)
        {
            int count = gameData[screenOffset + 6 + panel] & 0xff;
            int k = 0;
            while (k < count)
            {
                if ((gameData[slotTableOffset + (slot << 2) + 1] & 0xff) == 1)
                    result = slot << 16 | findChunkOffset(gameData[screenOffset + 2] & 0xff, 4) + 8 + panel * 18;
                k++;
                slot++;
            }
        }
        return result;
    }

    /**
     * Switches to a screen of the screen table, remembering the screen it came from.
     */
    public static void enterScreen(int screen, int from)
    {
        // In WAP mode, screen 12 is replaced by screen 6 and wapLinkRequested is set.
        if (screen == 12 && distributionMode == 2)
        {
            wapLinkRequested = true;
            screen = 6;
        }
        if (screen == 0 && !FIFAStreet2.menuMusicStarted)
        {
            MusicPlayer.playSecondary(0, false);
            FIFAStreet2.menuMusicStarted = true;
        }
        // The current selection is stored in byte 5 of the from screen's record.
        int fromOffset = findChunkOffset(from, 2);
        gameData[fromOffset + 5] = (byte) selectedItem;
        int targetOffset = findChunkOffset(screen, 2);
        // Byte 4 of the target records the screen it came from, unless keepReturnScreen asks to
        // keep the old value.
        if (!keepReturnScreen) gameData[targetOffset + 4] = (byte) from;
        previousScreen = gameData[targetOffset + 4];
        MenuSystem.screenId = screen;
        selectedItem = 0;
        lineScroll = 0;
        firstVisibleItem = 0;
        textScroll = 0;
        horizontalScroll = 0;
        horizontalScrollMax = 0;
        showScrollArrows = 0;
        lineCount = 0;
        // Screen record: byte 0 slot count, 1 item count, 2 layout id, 3 focus panel, 4 return
        // screen, 5 saved selection, 6-9 slots per panel, 10-13 and 14-17 the two soft-key
        // records, slot entries from byte 18.
        int base = findChunkOffset(screen, 2);
        MenuSystem.textCount = gameData[base + 0] & 0xff;
        slotTableOffset = base + 18;
        itemCount = gameData[base + 1] & 0xff;
        itemTableOffset = base + 18 + MenuSystem.textCount * 4;
        focusRow = gameData[base + 3] & 0xff;
        // Panel records start 8 bytes into the layout entry; the header byte 4 bytes before them
        // holds the navigation flags.
        int panels = findChunkOffset(gameData[base + 2] & 0xff, 4) + 8;
        wrapNavigation = true;
        highlightSelected = true;
        if ((gameData[panels - 4] & 1) != 0) wrapNavigation = false;
        if ((gameData[panels - 4] & 2) != 0) highlightSelected = false;
        focusOffset = panels + focusRow * 18;
        needsRedraw = 1;
        // Clears the scratch before the trigger seeds new values; layoutMenu runs last because the
        // trigger may change itemCount and the selection.
        for (int i = 0; i < 150; i++)
            runLengths[i] = 0;
        applyTriggerEffects(screen, 2);
        layoutMenu();
        keepReturnScreen = false;
    }

    /**
     * Wraps the screen text and computes item positions and whether scroll arrows are needed.
     */
    private static void layoutMenu()
    {
        showScrollArrows = 0;
        scrollArrowMask = 0;
        int slot;
        // Wraps the multi-line slot's string to its panel's width in its panel's font.
        if ((slot = findFirstSlot(findChunkOffset(screenId, 2))) >= 0)
        {
            int slotIndex = slot >> 16;
            int panel = slot & 0xffff;
            wrapText(gameData[panel + 13], findChunkOffset(gameData[slotTableOffset + (slotIndex << 2) + 0] & 0xff, 0),
                    gameData[panel + 16] & 0xff);
            // Each wrapped line takes its height plus 4, so a 60-pixel panel with 8-pixel lines
            // shows 60/12 = 5 lines, and 6 lines need arrows.
            int visible = (gameData[panel + 17] & 0xff) / (fontLineHeights[gameData[panel + 13]] + 4);
            if (lineCount > visible) showScrollArrows = 1;
        }
        int y = 0;
        byte font = gameData[focusOffset + 13];
        int index = 0;
        // Accumulates item tops in the focus panel's font; type 4 items add an extra line for
        // their value. For example, line height 8 and type 0 advance 8 + 4 = 12.
        for (int item = 0; item < itemCount; item++)
        {
            lineOffsets[index] = (short) y;
            index++;
            int type;
            if ((type = gameData[itemTableOffset + (item << 2) + 1] & 0xff) == 4)
            {
                y += fontLineHeights[font] + fontBaseline[font] + 1;
                y += 3;
            }
            y += fontLineHeights[font] + rowSpacing[type];
        }
        // Arrows appear when the list is taller than the panel plus one pixel; the total goes
        // after the last entry for the scroll check.
        if (y > (gameData[focusOffset + 17] & 0xff) + 1) showScrollArrows = 1;
        lineOffsets[itemCount] = (short) y;
    }

    /**
     * Draws string id of table 0 in the current drawMode.
     */
    private static void drawItem(Graphics g, int id, int x, int y, int anchor)
    {
        drawEntryText(g, findChunkOffset(id, 0), x, y, anchor);
    }

    /**
     * Reads the 2-byte little-endian length and draws the text after it; the bytes are
     * case-converted in place.
     */
    private static void drawEntryText(Graphics g, int offset, int x, int y, int anchor)
    {
        drawCasedText(g, gameData, offset + 2, gameData[offset] & 0xff | (gameData[offset + 1] & 0xff) << 8, x, y,
                anchor);
    }

    /**
     * Width of a length-prefixed entry in the given font.
     */
    private static int measureEntryWidth(int font, int offset)
    {
        return measureTextWidth(font, gameData, offset + 2,
                gameData[offset + 0] & 0xff | (gameData[offset + 1] & 0xff) << 8);
    }

    /**
     * Draws a small triangle of vertical lines, used as spinner arrows.
     */
    private static void drawSlantedBar(Graphics g, int x, int y, int height, int step)
    {
        // Draws columns of height, height-2 and so on, each one pixel lower and step pixels aside.
        // Height 5 with step -1 gives columns of 5, 3 and 1 pixels forming a triangle that points
        // left.
        for (; height > 0; height -= 2)
        {
            g.fillRect(x, y, 1, height);
            x += step;
            y++;
        }
    }

    /**
     * Draws the check mark shown on completed stages.
     */
    private static void drawCheckmark(Graphics g, int x, int y, int w, int h)
    {
        // Both strokes end at the same tip at the bottom; each is drawn first in black one pixel
        // lower as a shadow, then in colour on top.
        int leftX = x + w * 6 / 9;
        int leftY = y + h * 6 / 9;
        int tipX = x + w * 7 / 9;
        int tipY = y + h;
        int innerX = tipX;
        int innerY = y + h * 7 / 9;
        g.setColor(0);
        drawThickLine(g, leftX, leftY + 1, tipX, tipY + 1, innerX, innerY + 1);
        g.setColor(10347377);
        drawThickLine(g, leftX, leftY, tipX, tipY, innerX, innerY);
        int rightX = x + w;
        int rightY = y + h / 3;
        g.setColor(0);
        drawThickLine(g, rightX, rightY + 1, tipX, tipY + 1, innerX, innerY + 1);
        g.setColor(10347377);
        drawThickLine(g, rightX, rightY, tipX, tipY, innerX, innerY);
    }

    /**
     * Fills a triangle by drawing lines from one corner to each point of the opposite edge.
     */
    private static void drawThickLine(Graphics g, int x, int y, int x1, int y1, int x2, int y2)
    {
        // Draws lines from (x, y) to evenly spaced points on the edge from (x1, y1) to (x2, y2),
        // stepping in 16.16 fixed point. steps is the larger of |dx| and |dy|, at least 1, and
        // steps+1 lines are drawn. For dx 3 and dy -1: 3 steps of 65536 and -21845, four lines.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = dx;
        if (dx < 0) steps = -steps;
        int absDy = dy;
        if (dy < 0) absDy = -absDy;
        if (absDy > steps) steps = absDy;
        if (steps < 1) steps = 1;
        int fx = dx << 16;
        int fy = dy << 16;
        int px = x1 << 16;
        int py = y1 << 16;
        int stepX = fx / steps;
        int stepY = fy / steps;
        while (steps-- >= 0)
        {
            g.drawLine(x, y, px >> 16, py >> 16);
            px += stepX;
            py += stepY;
        }
    }

    /**
     * One image holds both arrows at y 151; with only one direction wanted, the clip keeps rows
     * 155-159 for down or 151-155 for up.
     */
    private static void drawScrollArrows(Graphics g, boolean down, boolean up)
    {
        g.setClip(0, 0, 128, 160);
        if (down && !up) g.setClip(0, 155, 128, 5);
        if (up && !down) g.setClip(0, 151, 128, 5);
        if (down || up) g.drawImage(scrollArrowImage, 64, 151, 17);
        g.setClip(0, 0, 128, 160);
    }

    private static long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * Paints the current screen when a redraw is pending.
     */
    public static void paintScreen(Graphics g)
    {
        // Draws only while redraws are pending, using one per frame.
        if (needsRedraw > 0)
        {
            needsRedraw--;
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(background, 0, 0, 20);
            int screenOffset = findChunkOffset(screenId, 2);
            initPanelTop(g);
            int panel;
            // Layout entry: an int panel count, 4 header bytes (flags, scroll step, scrollable
            // panel index), then 18-byte panel records.
            int panelCount = readIntLE(panel = findChunkOffset(gameData[screenOffset + 2] & 0xff, 4));
            panel += 8;
            byte scrollPanel = gameData[panel - 2];
            // Slot entries run across all panels in order, so slot advances by 4 through every
            // panel's slots.
            int slot = MenuSystem.slotTableOffset;
            int p = 0;
            while (p < panelCount)
            {
                int anchor = gameData[panel + 12] & 0xff;
                int font = gameData[panel + 13] & 0xff;
                int x = gameData[panel + 14] & 0xff;
                int y = gameData[panel + 15] & 0xff;
                int w = gameData[panel + 16] & 0xff;
                int h = gameData[panel + 17] & 0xff;
                // Publishes the panel bounds for the row drawers called below.
                itemX = x;
                itemY = y;
                itemWidth = w;
                itemHeight = h;
                itemRight = x + w;
                itemBottom = y + h;
                itemCenterY = y + h / 2;
                g.setClip(x, y, w, h);
                int style;
                // Style int at panel offset 0. With the top two bits clear it is a fill colour;
                // with 0x40000000 set, the low 24 bits outline the panel; with only bit 31 set,
                // nothing is drawn.
                if (((style = readIntLE(panel + 0)) & 0xc0000000) == 0)
                {
                    g.setColor(style);
                    g.fillRect(x, y, w, h);
                }
                if ((style & 0x40000000) == 1073741824)
                {
                    g.setColor(style & 0xffffff);
                    g.drawRect(x, y, w, h);
                }
                // The text colour sits at panel offset 4; drawMode follows the panel's font.
                setFontColor(font, readIntLE(panel + 4));
                setDrawMode(font);
                textX = x;
                // Anchor 17 centres text in the panel, 24 right-aligns it, and any other value
                // starts 1 pixel in.
                if (anchor == 17)
                    textX += w >> 1;
                else if (anchor == 24)
                    textX += w;
                else
                    textX++;
                textY = y + 1;
                int slots = gameData[screenOffset + 6 + p] & 0xff;
                if (p == scrollPanel) textX -= horizontalScroll;
                int s = 0;
                while (s < slots)
                {
                    if (textY > y + h) showScrollArrows = 1;
                    // In the scrollable panel the first textScroll slots are skipped.
                    if (p != scrollPanel || s >= textScroll)
                    {
                        int type = gameData[slot + 1] & 0xff;
                        int text = findChunkOffset(gameData[slot + 0] & 0xff, 0);
                        // The row drawer may paint the slot itself; a non-zero result suppresses
                        // the default text.
                        int handled = drawRowContent(g, screenId, gameData[slot + 3] & 0xff, text, textX, textY, false);
                        if (type == 1)
                        {
                            // Multi-line text may reach 4 pixels above the panel.
                            g.setClip(itemX, itemY - 4, itemWidth, itemHeight + 4);
                            if (handled == 0)
                            {
                                // Skips the bytes of lines scrolled out of view; the low 16 bits
                                // of each run are its byte count.
                                for (int line = 0; line < MenuSystem.lineScroll; line++)
                                    text += runLengths[2 + line] & 0xffff;
                                int rows = h / (fontLineHeights[font] + 4);
                                for (int line = MenuSystem.lineScroll; line < lineCount && rows != 0; line++, rows--)
                                {
                                    // Arrow mask per line: 2 at the top, 1 on the last line,
                                    // otherwise 3.
                                    MenuSystem.scrollArrowMask = 3;
                                    if (MenuSystem.lineScroll == 0) MenuSystem.scrollArrowMask = 2;
                                    if (line == lineCount - 1) MenuSystem.scrollArrowMask = 1;
                                    int length;
                                    if (((length = runLengths[line + 2]) & 0x10000) != 0)
                                        length = (length & 0xffff) - 1;
                                    String str;
                                    int index;
                                    // A line containing the marker is drawn as the text before the
                                    // marker followed by the application's version property.
                                    if ((index = (str = new String(gameData, text + 2, length)).indexOf("$VERSION$")) >= 0)
                                    {
                                        String withVersion = new StringBuffer().append(str.substring(0, index))
                                                .append(MatchCanvas.midlet.getAppProperty("MIDlet-Version")).toString();
                                        drawCasedText(g, withVersion.getBytes(), 0, withVersion.length(), textX, textY,
                                                anchor);
                                    }
                                    else
                                        drawCasedText(g, gameData, text + 2, length, textX, textY, anchor);
                                    text += runLengths[line + 2] & 0xffff;
                                    textY += fontLineHeights[font] + 4;
                                }
                            }
                        }
                        else if (type != 2)
                        {
                            if (handled == 0)
                            {
                                setFontColor(font, readIntLE(panel + 4));
                                drawEntryText(g, text, textX, textY, anchor);
                            }
                            // Single-line slots advance by line height plus their type's gap; type
                            // 2 slots get neither the default text nor the advance.
                            textY += fontLineHeights[font] + rowSpacing[type];
                        }
                        g.setClip(x, y, w, h);
                    }
                    s++;
                    slot += 4;
                }
                if (p == focusRow)
                {
                    // Bit 24 of the style centres the item block vertically, using the same
                    // per-type heights to estimate its size.
                    if ((readIntLE(panel + 0) & 0x1000000) == 16777216)
                    {
                        // vertically centre the item list
                        int total = 0;
                        for (int item = 0; item < itemCount; item++)
                        {
                            total += fontLineHeights[font] + fontBaseline[font];
                            int itemType;
                            if ((itemType = gameData[itemTableOffset + item * 4 + 1] & 0xff) == 4)
                            {
                                total += fontLineHeights[font] + fontBaseline[font] + 1;
                                total += 2;
                            }
                            if (item < itemCount - 1) total += rowSpacing[itemType];
                        }
                        if (total < h) textY += (h - total) / 2;
                    }
                    MenuSystem.scrollArrowMask = 3;
                    if (selectedItem == 0) MenuSystem.scrollArrowMask = 2;
                    if (selectedItem == itemCount - 1) MenuSystem.scrollArrowMask = 1;
                    // Items are drawn from firstVisibleItem until one ends below the panel.
                    int entry = itemTableOffset + (MenuSystem.firstVisibleItem << 2);
                    int item = MenuSystem.firstVisibleItem;
                    while (item < itemCount)
                    {
                        int type = gameData[entry + 1] & 0xff;
                        int text = gameData[entry + 0] & 0xff;
                        int group = gameData[entry + 2] & 0xff;
                        int flags;
                        // Entries with action id 1 are shown only when a distribution mode
                        // applies; hidden entries take no space.
                        if ((flags = gameData[entry + 3] & 0xff) != 1 || distributionMode != 0)
                        {
                            if (MenuSystem.firstVisibleItem == 0 && item == itemCount && type != 1)
                            {
                                showScrollArrows = 0;
                                MenuSystem.scrollArrowMask = 0;
                            }
                            int colorOffset;
                            // The selected colour sits at panel offset 8 and the normal colour at
                            // offset 4.
                            if (item == selectedItem && highlightSelected)
                                colorOffset = 8;
                            else
                                colorOffset = 4;
                            // Type 9 rows show the group string picked by the item's spinner value
                            // instead of a fixed label.
                            if (type == 9) text = findChunkItemOffset(group, runLengths[item]);
                            int handled = drawRowContent(g, screenId, gameData[entry + 3] & 0xff, text, textX, textY,
                                    item == selectedItem);
                            int kind = gameData[entry + 1] & 0xff;
                            g.setClip(0, 0, 128, 160);
                            // Types 9 and 10 draw no label; other labels are drawn 1 pixel right
                            // and down.
                            if (handled == 0 && kind != 9 && kind != 10)
                            {
                                setFontColor(font, readIntLE(panel + colorOffset));
                                drawItem(g, text, textX + 1, textY + 1, anchor);
                            }
                            // Type 4 shows its value on a second line in the normal colour; type 9
                            // shows it on the same line.
                            if (kind == 4 || kind == 9)
                            {
                                if (kind == 4)
                                {
                                    textY += fontLineHeights[font] + fontBaseline[font] + 1;
                                    textY += 3;
                                    colorOffset = 4;
                                }
                                setFontColor(font, readIntLE(panel + colorOffset));
                                int value = findChunkItemOffset(group, runLengths[item]);
                                int width = measureEntryWidth(font, value);
                                int valueX;
                                // In a centred panel the value is centred on textX; otherwise it
                                // is centred half its width right of textX, then shifted 4 right
                                // in both cases.
                                if (anchor == 17)
                                    valueX = textX;
                                else
                                    valueX = textX + width / 2;
                                valueX += 4;
                                if (handled == 0)
                                {
                                    drawEntryText(g, value, valueX, textY, 17);
                                    int left = textX + 4;
                                    if (drawSpinnerArrows)
                                    {
                                        g.setClip(0, 0, 128, 160);
                                        g.setColor(16777215);
                                        if (item == selectedItem && highlightSelected && kind == 9) g.setColor(0);
                                        // The arrows flank the value; they turn black on a
                                        // selected type 9 row while its highlight is shown.
                                        drawSlantedBar(g, left - 4 - 1, textY + fontLineHeights[font] / 2 - 3, 5, -1);
                                        drawSlantedBar(g, left + 4 + width, textY + fontLineHeights[font] / 2 - 3, 5, 1);
                                    }
                                    // Re-arms the arrows for the next row after any drawer
                                    // suppressed them.
                                    drawSpinnerArrows = true;
                                }
                            }
                            g.setClip(x, y, w, h);
                            textY += fontLineHeights[font] + rowSpacing[kind];
                            // Stops at the first item whose bottom passes the panel.
                            if (textY > y + h) break;
                        }
                        item++;
                        entry += 4;
                    }
                }
                p++;
                panel += 18;
            }
            g.setClip(0, 0, 128, 160);
            if (showScrollArrows != 0)
                drawScrollArrows(g, (MenuSystem.scrollArrowMask & 2) != 0, (MenuSystem.scrollArrowMask & 1) != 0);
            setFontColor(0, 16777215);
            setDrawMode(0);
            for (int side = 0; side < 2; side++)
            {
                byte label;
                // Soft-key label from byte 0 of each record, negative meaning none; the left one
                // is anchored bottom-left at x 1 and the right one bottom-right at x 127.
                if ((label = gameData[screenOffset + 10 + (side << 2)]) >= 0)
                {
                    if (side == 0)
                        drawItem(g, label, 1, 159, 36);
                    else
                        drawItem(g, label, 127, 159, 40);
                }
            }
        }
    }

    /**
     * Runs the action of a soft key or of the selected item.
     */
    private static void activateItem(int screen, int offset)
    {
        byte action;
        // Soft-key record: byte 1 action (negative means none), 2 target screen, 3 action id.
        // Action 8 uses the selected item's entry instead.
        if ((action = gameData[offset + 1]) >= 0)
        {
            if (action == 8)
            {
                offset = itemTableOffset + (selectedItem << 2);
                action = gameData[offset + 1];
            }
            int id = gameData[offset + 3] & 0xff;
            if (action == 3)
            {
                // Action 3 navigates; the target is stored first so onMenuAction and the phase-3
                // trigger can redirect it before enterScreen.
                nextStage = gameData[offset + 2];
                onMenuAction(screen, id, 0);
                applyTriggerEffects(screen, 3);
                enterScreen(nextStage, screen);
                return;
            }
            // Any other action only runs its effect and repaints.
            onMenuAction(screen, id, 0);
            needsRedraw = 1;
        }
    }

    /**
     * Handles the pressed keys on the current screen.
     */
    private static void handleKeyInput(int keys)
    {
        // Cheat sequences are checked only on screen 44. Each advances on its own, and a key that
        // does not match resets that sequence to its start.
        if (screenId == 44 && keys > 0)
        {
            for (int code = 0; code < cheatCodes.length; code++)
            {
                if (keys == cheatCodes[code][cheatProgress[code]])
                {
                    cheatProgress[code]++;
                    // The -1 terminator means the sequence is complete: its flag toggles and a
                    // 5-second flash starts.
                    if (cheatCodes[code][cheatProgress[code]] < 0)
                    {
                        cheatProgress[code] = 0;
                        cheatActive[code] = !cheatActive[code];
                        flashTimer = now() + 5000L;
                        needsRedraw = 1;
                        // Flags 0 or 1 switch the canvas to state 9.
                        if (cheatActive[0] || cheatActive[1]) MatchCanvas.setState(9);
                        // Flag 2 is one-shot: it sets the budget to 20000 and clears itself.
                        if (cheatActive[2])
                        {
                            cheatActive[2] = false;
                            budget = 20000;
                        }
                        // Flag 3 rewrites four fields of side 1's players 1-3 in the match tables.
                        if (cheatActive[3])
                        {
                            for (int player = 1; player < 4; player++)
                            {
                                MatchCanvas.players[1][player][41] = 2;
                                MatchCanvas.players[1][player][38] = 16384;
                                MatchCanvas.players[1][player][54] = 82;
                                MatchCanvas.players[1][player][55] = 399;
                            }
                        }
                    }
                }
                else
                    cheatProgress[code] = 0;
            }
        }
        // The per-frame trigger runs before input so that expired flashes get repainted.
        applyTriggerEffects(screenId, 5);
        int screenOffset = findChunkOffset(screenId, 2);
        // Screen-specific handlers see the keys first and can consume them.
        if (handleMenuInput(screenId, keys)) return;
        // Bits 0x10 and 0x40 trigger the soft-key record at offset 10 (the left label), bit 0x20
        // the one at offset 14.
        if ((keys & 0x50) != 0) activateItem(screenId, screenOffset + 10);
        if ((keys & 0x20) != 0) activateItem(screenId, screenOffset + 14);
        int current = findChunkOffset(screenId, 2);
        // Left and right scroll horizontally by 64 pixels, clamped to 0..horizontalScrollMax.
        if (horizontalScrollMax > 0)
        {
            if ((keys & 1) != 0)
            {
                horizontalScroll -= 64;
                if (horizontalScroll < 0) horizontalScroll = 0;
                needsRedraw = 1;
            }
            if ((keys & 2) != 0)
            {
                horizontalScroll += 64;
                if (horizontalScroll > horizontalScrollMax) horizontalScroll = horizontalScrollMax;
                needsRedraw = 1;
            }
        }
        // Screens without items scroll text: by slots when there is no wrapped text, otherwise by
        // pages of wrapped lines.
        if (itemCount == 0)
        {
            int slot;
            if ((slot = findFirstSlot(current)) < 0)
            {
                int maxScroll = 0;
                int panel;
                int panelCount = readIntLE(panel = findChunkOffset(gameData[current + 2] & 0xff, 4));
                panel += 8;
                byte step = gameData[panel - 3];
                byte scrollPanel = gameData[panel - 2];
                int p = 0;
                while (p < panelCount)
                {
                    int font = gameData[panel + 13] & 0xff;
                    int height = gameData[panel + 17] & 0xff;
                    int slots = gameData[current + 6 + p] & 0xff;
                    // The range is the scrollable panel's slot count minus the lines that fit; 10
                    // slots in a 48-pixel panel with 8-pixel lines allow 10 - 4 = 6.
                    if (p == scrollPanel && (maxScroll = slots - height / (fontLineHeights[font] + 4)) < 0)
                        maxScroll = 0;
                    p++;
                    panel += 18;
                }
                if ((keys & 4) != 0)
                {
                    // Up and down move by the layout header's step, and the result is clamped to
                    // 0..maxScroll.
                    textScroll -= step;
                    needsRedraw = 1;
                }
                if ((keys & 8) != 0)
                {
                    textScroll += step;
                    needsRedraw = 1;
                }
                if (textScroll <= 0) textScroll = 0;
                if (textScroll >= maxScroll)
                {
                    textScroll = maxScroll;
                    return;
                }
                return;
            }
            int panel = slot & 0xffff;
            // A page is the number of wrapped lines the panel shows.
            int page = (gameData[panel + 17] & 0xff) / (fontLineHeights[gameData[panel + 13]] + 4);
            if ((keys & 4) != 0 && lineScroll > 0)
            {
                lineScroll -= page;
                needsRedraw = 1;
            }
            // Down advances a page only while lines remain beyond the current page.
            if ((keys & 8) == 0 || lineScroll >= lineCount - page) return;
            lineScroll += page;
        }
        else
        {
            int entry = itemTableOffset + (selectedItem << 2);
            // Types 4 and 9 are spinners: left and right cycle the item's value through its string
            // group, wrapping at both ends, and report mode 1 or 4 to onMenuAction. With 3
            // strings, left from 0 gives 2.
            if ((gameData[entry + 1] & 0xff) == 4 || (gameData[entry + 1] & 0xff) == 9)
            {
                int count = readChunkCount(gameData[entry + 2] & 0xff);
                int id = gameData[entry + 3] & 0xff;
                if ((keys & 1) != 0)
                {
                    runLengths[selectedItem]--;
                    if (runLengths[selectedItem] < 0) runLengths[selectedItem] = count - 1;
                    onMenuAction(screenId, id, 1);
                    needsRedraw = 1;
                }
                if ((keys & 2) != 0)
                {
                    runLengths[selectedItem]++;
                    if (runLengths[selectedItem] >= count) runLengths[selectedItem] = 0;
                    onMenuAction(screenId, id, 4);
                    needsRedraw = 1;
                }
            }
            int wrapUp;
            int wrapDown;
            // With wrapping, up from the first item goes to the last and down from the last goes
            // to the first; without it, both stay at the end.
            if (wrapNavigation)
            {
                wrapUp = itemCount - 1;
                wrapDown = 0;
            }
            else
            {
                wrapUp = 0;
                wrapDown = itemCount - 1;
            }
            if ((keys & 0xc) == 0) return;
            if ((keys & 4) != 0)
            {
                selectedItem--;
                if (selectedItem < 0) selectedItem = wrapUp;
            }
            else
            {
                selectedItem++;
                if (selectedItem > itemCount - 1) selectedItem = wrapDown;
            }
            // On screen 0, item 4 is hidden when no distribution mode applies, so the move is
            // repeated in the same direction to skip it.
            if (screenId == 0 && selectedItem == 4 && distributionMode == 0)
            {
                handleKeyInput((keys & 4) != 0 ? 4 : 8);
                return;
            }
            // Keeps the selection visible: scrolls up to it, or advances firstVisibleItem until
            // its bottom fits the panel height.
            if (selectedItem < firstVisibleItem) firstVisibleItem = selectedItem;
            while (lineOffsets[selectedItem] - lineOffsets[firstVisibleItem]
                   + (fontLineHeights[gameData[focusOffset + 13]] & 0xff) + 1 > (gameData[focusOffset + 17] & 0xff) + 1)
                firstVisibleItem++;
        }
        needsRedraw = 1;
    }

    /**
     * Writes a number into textBuffer at {@code pos}; returns the end position.
     */
    public static int formatNumber(int value, int pos, int digits, boolean trailingSpace, boolean leadingZeros)
    {
        // digits 0 makes the method count the digits itself, with 1 for zero; 42 gives 2.
        if (digits == 0)
        {
            for (int rest = value; rest != 0; rest /= 10)
                digits++;
            if (value == 0) digits = 1;
        }
        // A minus sign goes first and the magnitude is printed after it.
        if (value < 0)
        {
            textBuffer[pos++] = 45;
            value = -value;
        }
        // Extracts exactly digits digits into digitBuffer, filling from the end; higher digits of
        // a larger value are dropped.
        for (int k = 0; k < digits; k++)
        {
            digitBuffer[digits - 1 - k] = (byte) (value % 10);
            value /= 10;
        }
        for (int k = 0; k < digits; k++)
        {
            // Without leadingZeros, zeros are skipped until the first non-zero digit, but the last
            // digit always prints; 7 with 2 digits gives "7", or "07" with leadingZeros.
            if (leadingZeros || digitBuffer[k] > 0 || k == digits - 1)
            {
                textBuffer[pos++] = (byte) (digitBuffer[k] + 48);
                leadingZeros = true;
            }
        }
        if (trailingSpace) textBuffer[pos++] = 32;
        // A terminating 0 byte is written but not counted in the returned position.
        textBuffer[pos] = 0;
        return pos;
    }

    /**
     * Copies string {@code id} into textBuffer at {@code pos}; returns the end position.
     */
    private static int copyStringToBuffer(int pos, int id)
    {
        // Copies the text without its length prefix; the returned end lets formatNumber append
        // right after it.
        int offset = findChunkOffset(id, 0);
        int length = MatchCanvas.readShortLE(gameData, offset);
        System.arraycopy(gameData, offset + 2, textBuffer, pos, length);
        return length + pos;
    }

    /**
     * The save record uses big-endian ints, unlike the little-endian blob.
     */
    private static int readIntBE(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
               | data[offset + 3] & 0xff;
    }

    private static void writeIntBE(byte[] data, int offset, int value)
    {
        data[offset] = (byte) (value >> 24 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Leaves the menu and hands the match texts and players to the match.
     */
    private static void startMatch(boolean reset)
    {
        // Stops the menu music, prepares the match stage and switches state before the menu flags
        // are cleared.
        MusicPlayer.stopCurrent();
        MatchCanvas.requestState(6);
        MatchCanvas.setState(5);
        startMatchPending = false;
        MatchCanvas.menuActive = false;
        // With reset, the match restarts and both sides' player tables are rebuilt from the picked
        // players.
        if (reset)
        {
            MatchCanvas.restartPending = true;
            setupPlayers();
        }
        int count;
        // Each message becomes a 33-byte array with its length in byte 0, so strings in groups 14
        // and 15 must be 32 bytes or shorter.
        MatchCanvas.messageImages = new byte[count = readChunkCount(14)][33];
        while (--count >= 0)
        {
            int offset = findChunkItemOffset(14, count);
            int length = MatchCanvas.readShortLE(gameData, offset);
            MatchCanvas.messageImages[count][0] = (byte) length;
            System.arraycopy(gameData, offset + 2, MatchCanvas.messageImages[count], 1, length);
        }
        int captionCount;
        MatchCanvas.indicatorImages = new byte[captionCount = readChunkCount(15)][33];
        while (--captionCount >= 0)
        {
            int offset = findChunkItemOffset(15, captionCount);
            int length = MatchCanvas.readShortLE(gameData, offset);
            MatchCanvas.indicatorImages[captionCount][0] = (byte) length;
            System.arraycopy(gameData, offset + 2, MatchCanvas.indicatorImages[captionCount], 1, length);
        }
        // Refreshes the emblem and venue data that the match reads.
        updateMatchSetup();
    }

    /**
     * Fills the match player tables from the picked players' stats.
     */
    private static void setupPlayers()
    {
        for (int side = 0; side <= 1; side++)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                // Each picked player's record is loaded into selectedInfo, then the 75 fields of
                // the match slot are cleared and rebuilt from it.
                loadPlayerRecord(pickedTeamIndices[side][slot]);
                int[] player = MatchCanvas.players[side][slot];
                for (int k = 0; k < 75; k++)
                    player[k] = 0;
                int speedOption = matchOptions[0];
                // Base value 220 plus 1.3 per point of selectedInfo[3]; 50 gives 285. Option 0
                // moves side 0 up and side 1 down by 30 per step below 2, so option value 0 adds
                // 60 for side 0.
                int base = 220 + selectedInfo[3] * 130 / 100;
                int pace;
                if (side == 0)
                    pace = base - (speedOption - 2) * 30;
                else
                    pace = base + (speedOption - 2) * 30;
                // Cheat flag 3 gives side 1's outfield players the value 2.
                if (cheatActive[3] && side == 1 && slot != 0) pace = 2;
                player[41] = pace;
                // Fields 38 and 55 hold 32768 divided by fields 41 and 54.
                player[38] = 32768 / pace;
                player[54] = pace + 80;
                player[55] = 32768 / (pace + 80);
                // 500 plus 5 per point of selectedInfo[4], so 60 gives 800; field 42 is three
                // quarters of it.
                player[43] = 500 + selectedInfo[4] * 500 / 100;
                player[44] = selectedInfo[5];
                player[46] = selectedInfo[6];
                player[45] = selectedInfo[7];
                player[42] = player[43] * 3 >> 2;
                // Names go to playerNames[side*4+slot] with their length in byte 0.
                System.arraycopy(teamData, selectedInfo[9], MatchCanvas.hudFrames[side * 4 + slot], 1, selectedInfo[8]);
                MatchCanvas.hudFrames[side * 4 + slot][0] = (byte) (selectedInfo[8] & 0xff);
                // Difficulty is 100 unless cheat flag 4 sets it to 0.
                MatchCanvas.staminaLimit = 100;
                if (cheatActive[4]) MatchCanvas.staminaLimit = 0;
            }
        }
    }

    /**
     * Loads the saved progress; returns 1 when the record store was opened.
     */
    private static int loadRecordData()
    {
        // Opens without creating; if the store is missing, the exception is caught and all fields
        // keep their current values.
        RecordStore store = null;
        RecordEnumeration records = null;
        try
        {
            store = RecordStore.openRecordStore("rmsData", false);
            byte[] data = new byte[1024];
            // Reads the first enumerated record into a 1024-byte buffer.
            store.getRecord((records = store.enumerateRecords(null, null, false)).nextRecordId(), data, 0);
            int pos = 0;
            // Version 20 marks the current layout; any other value deletes the store, sets canvas
            // state 8 and abandons loading through the exception.
            if (readIntBE(data, 0) != 20)
            {
                try
                {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("rmsData");
                }
                catch (Exception e)
                {
                }
                MatchCanvas.setState(8);
                throw new RecordStoreNotFoundException();
            }
            // Layout in bytes: 0 version, 4 language, 8 teamCreated, 12 name (12 bytes), 24 squad
            // (64 ints), 280 stage wins, 320 stage opponents, 360 brackets (280 bytes), 640
            // tournament rounds, 680 unlocked stage, 684 budget, 688 team name, 692 current stage,
            // 696 four options, 712 sound; 716 bytes in all.
            pos += 4;
            languageIndex = readIntBE(data, 4);
            // An out-of-range language falls back to 0.
            if (languageIndex < 0 || languageIndex >= 5) languageIndex = 0;
            pos += 4;
            teamCreated = readIntBE(data, 8);
            pos += 4;
            for (int k = 0; k < 12; k++)
                playerName[k] = data[pos++];
            for (int row = 0; row < 8; row++)
            {
                for (int col = 0; col < 8; col++)
                {
                    squad[row][col] = readIntBE(data, pos);
                    pos += 4;
                }
            }
            for (int k = 0; k < 10; k++)
            {
                stageWins[k] = readIntBE(data, pos);
                pos += 4;
            }
            for (int k = 0; k < 10; k++)
            {
                stageOpponent[k] = readIntBE(data, pos);
                pos += 4;
            }
            for (int stage = 0; stage < 10; stage++)
            {
                for (int k = 0; k < 28; k++)
                    stageResults[stage][k] = data[pos++];
            }
            for (int k = 0; k < 10; k++)
            {
                tournamentRound[k] = readIntBE(data, pos);
                pos += 4;
            }
            unlockedStage = readIntBE(data, pos);
            pos += 4;
            budget = readIntBE(data, pos);
            pos += 4;
            teamNameIndex = readIntBE(data, pos);
            pos += 4;
            currentStage = readIntBE(data, pos);
            // The bracket alias must follow the loaded stage.
            currentResults = stageResults[currentStage];
            pos += 4;
            for (int k = 0; k < 4; k++)
            {
                matchOptions[k] = readIntBE(data, pos);
                pos += 4;
            }
            // Sound is on only when the stored value is exactly 1.
            MusicPlayer.setEnabled(readIntBE(data, pos) == 1);
        }
        catch (RecordStoreNotFoundException e)
        {
        }
        catch (Exception e)
        {
        }
        // Returns 1 whenever a store was opened, whether or not loading completed.
        if (store != null)
        {
            try
            {
                if (records != null) records.destroy();
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
            return 1;
        }
        return 0;
    }

    /**
     * Writes the progress to the record store, replacing the previous record.
     */
    public static void saveRecordData()
    {
        RecordStore store = null;
        // Deletes the old store and writes a single fresh 1024-byte record, so loadRecordData
        // always finds just one record to enumerate.
        System.gc();
        byte[] data = new byte[1024];
        try
        {
            RecordStore.deleteRecordStore("rmsData");
        }
        catch (Exception e)
        {
        }
        int pos = 0;
        // Field order and version 20 must match loadRecordData; a changed layout needs a new
        // version in both methods.
        writeIntBE(data, 0, 20);
        pos += 4;
        writeIntBE(data, 4, languageIndex);
        pos += 4;
        writeIntBE(data, 8, teamCreated);
        pos += 4;
        for (int k = 0; k < 12; k++)
            data[pos++] = playerName[k];
        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                writeIntBE(data, pos, squad[row][col]);
                pos += 4;
            }
        }
        for (int k = 0; k < 10; k++)
        {
            writeIntBE(data, pos, stageWins[k]);
            pos += 4;
        }
        for (int k = 0; k < 10; k++)
        {
            writeIntBE(data, pos, stageOpponent[k]);
            pos += 4;
        }
        for (int stage = 0; stage < 10; stage++)
        {
            for (int k = 0; k < 28; k++)
                data[pos++] = stageResults[stage][k];
        }
        for (int k = 0; k < 10; k++)
        {
            writeIntBE(data, pos, tournamentRound[k]);
            pos += 4;
        }
        writeIntBE(data, pos, unlockedStage);
        pos += 4;
        writeIntBE(data, pos, budget);
        pos += 4;
        writeIntBE(data, pos, teamNameIndex);
        pos += 4;
        writeIntBE(data, pos, currentStage);
        pos += 4;
        for (int k = 0; k < 4; k++)
        {
            writeIntBE(data, pos, matchOptions[k]);
            pos += 4;
        }
        // The sound flag is stored as 1 or 0.
        int sound = 0;
        if (MusicPlayer.isEnabled()) sound = 1;
        writeIntBE(data, pos, sound);
        try
        {
            (store = RecordStore.openRecordStore("rmsData", true)).addRecord(data, 0, 1024);
        }
        catch (Exception e)
        {
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
                return;
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * Screen hooks: phase 2 on entering, phase 3 on leaving through an item, phase 5 every update.
     */
    private static void applyTriggerEffects(int screen, int phase)
    {
        // Phase 5 repaints once when a flash deadline passes; screen 23 repaints every frame for
        // its blinking cursor.
        if (phase == 5)
        {
            if (flashTimer > 0L && now() > flashTimer)
            {
                flashTimer = 0L;
                needsRedraw = 1;
            }
            if (screen == 23) needsRedraw = 1;
        }
        if (phase == 2)
        {
            // Phase 2 runs on every entry, after runLengths was cleared, and seeds each screen's
            // state.
            MatchCanvas.matchMode = 4;
            // A forced language drops screen 1's last item.
            if (screen == 1 && languageForced) itemCount--;
            // The language screens start on the current language, whose index equals its item
            // index.
            if ((screen == 2 || screen == 3) && languageIndex != -1) selectedItem = languageIndex;
            if (screen == 9)
            {
                gameMode = 0;
                selectedTeams[0] = 0;
                selectedTeams[1] = 1;
            }
            if (screen == 17)
            {
                // Spinners 0 and 1 start on the chosen teams.
                runLengths[0] = selectedTeams[0];
                runLengths[1] = selectedTeams[1];
                gameMode = 1;
            }
            // runLengths[148] is the player shown in the large box of screens 18 and 19.
            if (screen == 18) runLengths[148] = pickedTeamIndices[0][0];
            if (screen == 19) runLengths[148] = pickedTeamIndices[1][0];
            if (screen == 21) runLengths[0] = venueIndex;
            if (screen == 4)
            {
                for (int k = 0; k < 4; k++)
                    runLengths[k] = matchOptions[k];
            }
            // Screen 1's item 2 spinner shows the sound state.
            if (screen == 1) runLengths[2] = MusicPlayer.isEnabled() ? 1 : 0;
            // Stage match: the own side is squad member 0, the custom player and members 1 and 2,
            // with the cursor on slot 2. The opponent's four players are bytes 2-5 of the current
            // opponent's 6-byte record in the stage's block of seven teams.
            if (screen == 35)
            {
                gameMode = 18;
                pickedTeamIndices[0][0] = squad[0][0];
                pickedTeamIndices[0][1] = -1;
                pickedTeamIndices[0][2] = squad[1][0];
                pickedTeamIndices[0][3] = squad[2][0];
                runLengths[149] = 2;
                runLengths[148] = pickedTeamIndices[0][runLengths[149]];
                for (int k = 0; k < 4; k++)
                    pickedTeamIndices[1][k] = MatchCanvas.readUnsignedByte(teamData,
                            teamTableOffset + currentStage * 7 * 6 + stageOpponent[currentStage] * 6 + 2 + k);
            }
            if (screen == 37)
            {
                gameMode = 34;
                pickedTeamIndices[0][0] = squad[0][0];
                pickedTeamIndices[0][1] = -1;
                pickedTeamIndices[0][2] = squad[1][0];
                pickedTeamIndices[0][3] = squad[2][0];
                runLengths[149] = 2;
                runLengths[148] = pickedTeamIndices[0][runLengths[149]];
                // A fresh bracket is drawn only at round 0 and when arriving from screen 28.
                if (tournamentRound[currentStage] == 0 && previousScreen == 28)
                {
                    // draw a fresh tournament bracket of the stage's seven teams
                    for (int k = 0; k < 28; k++)
                        currentResults[k] = 0;
                    int first = 7 * currentStage;
                    byte[] order = {-1, -1, -1, -1, -1, -1, -1};
                    for (int team = 0; team < 7; team++)
                    {
                        int pos;
                        do
                        {
                            // Retries until it hits a free slot, so each of the stage's seven
                            // teams gets a distinct slot.
                            pos = (Util.nextRandom() & 7) % 7;
                        } while (order[pos] != -1);
                        order[pos] = (byte) (team + first);
                    }
                    // The player's team (-2) takes the first quarter-final slot; the seven drawn
                    // teams fill the others.
                    currentResults[0] = -2;
                    currentResults[1] = order[0];
                    currentResults[4] = order[1];
                    currentResults[5] = order[2];
                    currentResults[8] = order[3];
                    currentResults[9] = order[4];
                    currentResults[12] = order[5];
                    currentResults[13] = order[6];
                }
                int round = tournamentRound[currentStage];
                // The player's opponent sits at byte 1, 17 or 25 for rounds 0, 1 and 2; its team
                // record supplies the four players.
                int[] opponentSlots = {1, 17, 25};
                byte opponent;
                int entry = (opponent = currentResults[opponentSlots[round]]) * 6 + teamTableOffset;
                entry += 2;
                for (int k = 0; k < 4; k++)
                    pickedTeamIndices[1][k] = MatchCanvas.readUnsignedByte(teamData, entry + k);
            }
            // Skill screens start on row 1 and copy the custom player's five points. Screen 24
            // then zeroes the stored points so they can be lowered to 0; screen 31 keeps them as
            // the floor and clears the pending cost and the dialog.
            if (screen == 24 || screen == 31)
            {
                runLengths[0] = 1;
                if (screen == 31)
                {
                    spent = 0;
                    runLengths[15] = 0;
                }
                for (int k = 0; k < 5; k++)
                {
                    runLengths[1 + k] = squad[7][3 + k];
                    if (screen == 24) squad[7][3 + k] = 0;
                }
            }
            if (screen == 25) runLengths[0] = teamNameIndex;
            if (screen == 33)
            {
                // Shop: five 4-byte offers per stage, player id at byte 0 and a cost short at byte
                // 2. The price is half the cost, or -1 if the player is already in the squad,
                // which also lowers the count of buyable offers from 5.
                int entry = shopTableOffset + currentStage * 5 * 4;
                for (int k = 0; k < slotValues.length; k++)
                    slotValues[k] = -1;
                slotValues[0] = 0;
                slotValues[3] = 5;
                slotValues[1] = 0;
                slotValues[2] = 0;
                int lastPrice = 0;
                for (int k = 0; k < 5; k++)
                {
                    int player = MatchCanvas.readUnsignedByte(teamData, entry + 0);
                    int cost;
                    int price = (cost = MatchCanvas.readShortLE(teamData, entry + 2)) / 2;
                    for (int member = 0; member < 7; member++)
                    {
                        if (squad[member][0] == player)
                        {
                            price = -1;
                            slotValues[3]--;
                            break;
                        }
                    }
                    slotValues[10 + k] = player;
                    slotValues[20 + k] = price;
                    if (price != -1) lastPrice = price;
                    entry += 4;
                }
                slotValues[40] = 0;
                slotValues[41] = 0;
                slotValues[42] = 1;
                for (int k = 0; k < 8; k++)
                    slotValues[43 + k] = squad[k][0];
                // The left soft-key label becomes string 7 when every offer is owned, otherwise
                // 51; this edits the screen record in gameData.
                int softKey = findChunkOffset(screenId, 2) + 10;
                if (lastPrice == 0)
                    gameData[softKey] = 7;
                else
                    gameData[softKey] = 51;
            }
            // Squad view: no row highlighted, no dialog, and the eight squad ids copied for
            // drawSquadList.
            if (screen == 32)
            {
                slotValues[40] = -1;
                slotValues[41] = 0;
                slotValues[1] = 1;
                for (int k = 0; k < 8; k++)
                    slotValues[43 + k] = squad[k][0];
            }
            // Custom squad: keeps a saved squad; otherwise fills slots 1-7 from the 16-player pool
            // by position in pool order, one goalkeeper and then two of each other position.
            if (screen == 26)
            {
                int[] firstSlot = {1, 2, 4, 6};
                int[] filled = {0, 0, 0, 0};
                int[] limit = {1, 2, 2, 2};
                int members = 0;
                for (int k = 0; k < 7; k++)
                {
                    if (squad[k][0] > 0) members++;
                }
                if (members > 0)
                {
                    for (int k = 0; k < 7; k++)
                        slotValues[1 + k] = squad[k][0];
                }
                else
                {
                    slotValues[0] = 0;
                    for (int k = 0; k < 16; k++)
                    {
                        int player;
                        loadPlayerRecord(player = teamData[customPoolOffset + k] & 0xff);
                        int position = selectedInfo[1];
                        if (filled[position] < limit[position])
                        {
                            slotValues[firstSlot[position] + filled[position]] = player;
                            filled[position]++;
                        }
                    }
                }
                // Slot 8 closes the list; the confirmation dialog starts closed.
                slotValues[8] = -1;
                runLengths[100] = 0;
            }
            if (screen == 28)
            {
                // Entering screen 28 from itself, or during a tournament, puts the cursor on item
                // 2.
                if (previousScreen == 28) selectedItem = 2;
                if (gameMode == 34) selectedItem = 2;
            }
            if (screen == 27)
            {
                // A freshly unlocked stage becomes the current one and flashes for 3 seconds.
                if (stageUnlocked == 1)
                {
                    stageUnlocked = 0;
                    flashTimer = now() + 3000L;
                    currentStage = unlockedStage;
                }
                gameMode = 2;
                runLengths[0] = currentStage;
            }
            if (screen == 42) MatchCanvas.matchMode = 4;
        }
        // Phase 3 runs when a navigation action leaves the screen, before the target is entered.
        if (phase == 3)
        {
            if (screen == 27)
            {
                // The stage picker's value becomes the current stage and the bracket alias follows
                // it.
                currentStage = (byte) runLengths[0];
                currentResults = stageResults[currentStage];
            }
            if (screen == 25) teamNameIndex = runLengths[0];
            if (screen == 21) venueIndex = runLengths[0];
            // After a stage or tournament match, the points breakdown is built and the next screen
            // forced to 43. Goals earn 10 each after subtracting the handicap when option 1 is
            // below 5; statValues[4] earns 7, [6] 4, [10] 50, and a win 300. For example, 3, 2, 5,
            // 1 and a win total 30+14+20+50+300 = 414.
            if (screen == 42 && (gameMode == 18 || gameMode == 34))
            {
                nextStage = 43;
                previousScreen = 0;
                int handicap;
                int penalty;
                if ((handicap = matchOptions[1] - 5) < 0)
                    penalty = -handicap;
                else
                    penalty = 0;
                int goals = statValues[0];
                slotValues[100] = goals;
                slotValues[101] = (goals - penalty) * 10;
                int total = (goals - penalty) * 10;
                int tackles = statValues[4];
                slotValues[102] = tackles;
                slotValues[103] = tackles * 7;
                total += tackles * 7;
                int passes = statValues[6];
                slotValues[104] = passes;
                slotValues[105] = passes * 4;
                total += passes * 4;
                int tricks = statValues[10];
                slotValues[106] = tricks;
                slotValues[107] = tricks * 50;
                total += tricks * 50;
                int won = 0;
                if (statValues[0] > statValues[1]) won = 1;
                slotValues[108] = won;
                slotValues[109] = won * 300;
                slotValues[110] = total + won * 300;
            }
            if (screen == 40)
            {
                int stage;
                // Finds the first stage whose tournament is unfinished; when all ten are complete
                // the next screen becomes 41.
                for (stage = 0; stage < 10 && tournamentRound[stage] == 3; stage++)
                {
                }
                if (stage == 10) nextStage = 41;
            }
            if (screen == 43)
            {
                if (slotValues[108] > 0)
                {
                    // A stage-match win moves to the next of the seven opponents and counts a win,
                    // up to 7.
                    if (gameMode == 18)
                    {
                        stageOpponent[currentStage] = (stageOpponent[currentStage] + 1) % 7;
                        if (stageWins[currentStage] < 7) stageWins[currentStage]++;
                    }
                    if (gameMode == 34)
                    {
                        // After the quarter-final the player's score is stored and the other three
                        // quarter-finals are simulated into the semi-final slots.
                        if (tournamentRound[currentStage] == 0)
                        {
                            currentResults[16] = -2;
                            currentResults[2] = (byte) statValues[0];
                            currentResults[3] = (byte) statValues[1];
                            simulateMatch(currentResults[4], currentResults[5]);
                            currentResults[17] = simulatedResult[0];
                            currentResults[6] = simulatedResult[1];
                            currentResults[7] = simulatedResult[2];
                            simulateMatch(currentResults[8], currentResults[9]);
                            currentResults[20] = simulatedResult[0];
                            currentResults[10] = simulatedResult[1];
                            currentResults[11] = simulatedResult[2];
                            simulateMatch(currentResults[12], currentResults[13]);
                            currentResults[21] = simulatedResult[0];
                            currentResults[14] = simulatedResult[1];
                            currentResults[15] = simulatedResult[2];
                        }
                        // After the semi-final the other semi-final is simulated into the final's
                        // second slot.
                        if (tournamentRound[currentStage] == 1)
                        {
                            currentResults[24] = -2;
                            currentResults[18] = (byte) statValues[0];
                            currentResults[19] = (byte) statValues[1];
                            simulateMatch(currentResults[20], currentResults[21]);
                            currentResults[25] = simulatedResult[0];
                            currentResults[22] = simulatedResult[1];
                            currentResults[23] = simulatedResult[2];
                        }
                        if (tournamentRound[currentStage] == 2)
                        {
                            currentResults[26] = (byte) statValues[0];
                            currentResults[27] = (byte) statValues[1];
                        }
                        // A win advances the round; reaching 3 unlocks the next stage (up to 9)
                        // and leads to screen 40.
                        if (tournamentRound[currentStage] < 3) tournamentRound[currentStage]++;
                        if (tournamentRound[currentStage] == 3)
                        {
                            if (unlockedStage < 9)
                            {
                                unlockedStage++;
                                stageUnlocked = 1;
                            }
                            nextStage = 40;
                        }
                    }
                }
                else if (gameMode == 34)
                    tournamentRound[currentStage] = 0;
                // The total is added to the budget after a win or a loss, and the progress is
                // saved; a lost tournament match has already set the round back to 0.
                budget += slotValues[110];
                saveRecordData();
            }
            // Leaving screen 17 or 18 fills each slot of the side with the first player of its
            // team, scanning from the team's first id, whose position is at least the slot index.
            if (screen == 17 || screen == 18)
            {
                if (screen == 17)
                {
                    selectedTeams[0] = runLengths[0];
                    selectedTeams[1] = runLengths[1];
                }
                int side = 0;
                if (screen == 18) side = 1;
                for (int slot = 0; slot < 4; slot++)
                {
                    int player;
                    loadPlayerRecord(player = selectedTeams[side] * 16);
                    while (selectedInfo[1] < slot)
                    {
                        player++;
                        loadPlayerRecord(player);
                    }
                    pickedTeamIndices[side][slot] = player;
                }
            }
            // Without a created team, the route to the stage screen is diverted to player creation
            // with the career reset.
            if (screen == 9 && teamCreated == 0 && nextStage == 27)
            {
                nextStage = 23;
                spent = 0;
                resetGameState();
            }
        }
    }

    /**
     * Applies the effect of an activated menu item.
     */
    private static void onMenuAction(int screen, int id, int mode)
    {
        // mode 0 is an activation, 1 and 4 are left and right on a spinner; only the final block
        // depends on it.
        if (screen == 0) wapLinkRequested = false;
        if (id == 22) venueIndex = runLengths[0];
        // Confirming the custom squad copies the seven chosen ids with their record values,
        // charges the pending cost and saves.
        if (screen == 26 && id == 28)
        {
            for (int member = 0; member < 7; member++)
            {
                squad[member][0] = slotValues[1 + member];
                loadPlayerRecord(slotValues[1 + member]);
                for (int k = 1; k <= 7; k++)
                    squad[member][k] = selectedInfo[k];
            }
            teamCreated = 1;
            flashTimer = 0L;
            budget += -spent;
            saveRecordData();
        }
        // Runs for any action on screen 24 and for action 34 on screen 31. It stores the five
        // points, their average as rating (20, 40, 60, 80 and 100 give 60), position 3 and id -1.
        // Screen 31 also charges the pending cost.
        if (screen == 24 || screen == 31 && id == 34)
        {
            int sum = 0;
            for (int k = 0; k < 5; k++)
            {
                int value = runLengths[k + 1];
                squad[7][3 + k] = (byte) value;
                sum += value;
            }
            int average = sum / 5;
            squad[7][1] = 3;
            squad[7][2] = (byte) average;
            squad[7][0] = -1;
            if (screen == 31) budget += -spent;
        }
        // Action 14 on screen 7 wipes the career.
        if (screen == 7 && id == 14) resetGameState();
        if (screen == 27)
        {
            currentStage = (byte) runLengths[0];
            currentResults = stageResults[currentStage];
        }
        // On screen 44, action 52 starts the match; 53 also unloads it and asks for a restart.
        if (screen == 44)
        {
            if (id == 52) startMatchPending = true;
            if (id == 53)
            {
                startMatchPending = true;
                MatchCanvas.unloadAssets(true);
                MatchCanvas.matchMode = 4;
                MatchCanvas.restartPending = true;
            }
        }
        // Leaving a match from screen 8 unloads it and returns to screen 9 in mode 1, or to screen
        // 28 for stage and tournament matches.
        if (screen == 8 && id == 15)
        {
            MatchCanvas.unloadAssets(true);
            MatchCanvas.gameState = 4;
            MatchCanvas.matchMode = 4;
            MatchCanvas.restartPending = true;
            if (gameMode == 1)
            {
                nextStage = 9;
                previousScreen = 0;
            }
            if (gameMode == 18 || gameMode == 34)
            {
                nextStage = 28;
                previousScreen = 0;
            }
        }
        // Action 3 applies the sound spinner, loading the music first when it is not ready.
        if (id == 3)
        {
            MusicPlayer.setEnabled(runLengths[2] == 1);
            if (MusicPlayer.isEnabled())
            {
                if (MusicPlayer.hasSecondaryTracks())
                    MusicPlayer.playSecondary(0, false);
                else
                    MusicPlayer.playPrimary(0, false);
            }
            else
                MusicPlayer.stopCurrent();
        }
        // Action 13 saves and switches the canvas to state 8.
        if (id == 13)
        {
            saveRecordData();
            MatchCanvas.setState(8);
        }
        // Actions 4-8 on the language screens select languages 0-4; update then reloads the texts.
        if ((screen == 2 || screen == 3) && id >= 4 && id <= 8)
        {
            languageIndex = id - 4;
            languageChanged = true;
        }
        if (mode == 0)
        {
            // The tournament screen opens only while the tournament is unfinished. Starting a new
            // one needs the entry fee and a squad rating of at least the stage minimum, both read
            // from the 4-byte stage record (name byte, minimum rating byte, fee short).
            if (id == 33)
            {
                int minRating = MatchCanvas.readUnsignedByte(teamData, stageTableOffset + currentStage * 4 + 1);
                int fee = MatchCanvas.readShortLE(teamData, stageTableOffset + currentStage * 4 + 2);
                if (tournamentRound[currentStage] == 0)
                {
                    if (budget >= fee && averageSquadRating() >= minRating)
                    {
                        nextStage = 37;
                        previousScreen = 0;
                    }
                }
                else if (tournamentRound[currentStage] < 3)
                {
                    nextStage = 37;
                    previousScreen = 0;
                }
            }
            if (screen == 39 && id == 23)
            {
                // The entry fee is charged once, when round 0 starts.
                if (tournamentRound[currentStage] == 0)
                {
                    int fee = MatchCanvas.readShortLE(teamData, stageTableOffset + currentStage * 4 + 2);
                    budget += -fee;
                }
                saveRecordData();
            }
            if (id == 23) startMatchPending = true;
            // Screen 20 swaps the two sides when its spinner is 1.
            if (screen == 20 && id == 20 && runLengths[0] == 1)
            {
                int team = selectedTeams[0];
                selectedTeams[0] = selectedTeams[1];
                selectedTeams[1] = team;
                for (int k = 0; k < 4; k++)
                {
                    int player = pickedTeamIndices[0][k];
                    pickedTeamIndices[0][k] = pickedTeamIndices[1][k];
                    pickedTeamIndices[1][k] = player;
                }
            }
        }
    }

    /**
     * Screen-specific key handling; returns true when the keys were consumed.
     */
    private static boolean handleMenuInput(int screen, int keys)
    {
        boolean handled = false;
        // Offset of the current screen's left soft-key label; writing 7 or 51 there changes the
        // label.
        int softKey = findChunkOffset(screenId, 2) + 10;
        // On screens 1 and 28 with item 2 selected the label becomes 7; on screen 28 only when the
        // tournament is finished or cannot be entered. Moving off item 2 restores 51.
        if (gameData[softKey] != 7 && selectedItem == 2
            && (screen == 1 || screen == 28 && (tournamentRound[currentStage] == 3
                || tournamentRound[currentStage] == 0
                   && (averageSquadRating() < MatchCanvas.readUnsignedByte(teamData, stageTableOffset + currentStage * 4 + 1)
                       || budget < MatchCanvas.readShortLE(teamData, stageTableOffset + currentStage * 4 + 2)))))
        {
            gameData[softKey] = 7;
            needsRedraw = 1;
        }
        if (gameData[softKey] == 7 && selectedItem != 2 && (screen == 1 || screen == 28))
        {
            gameData[softKey] = 51;
            needsRedraw = 1;
        }
        // Options screen: items 0 and 3 cycle 0..2, so left from 0 gives 2; item 1 steps within
        // 0..10 and item 2 within 1..10.
        if (screen == 4 && (keys == 1 || keys == 2))
        {
            int step = 1;
            if (keys == 1) step = -1;
            if (selectedItem == 0) matchOptions[selectedItem] = (matchOptions[selectedItem] + step + 3) % 3;
            if (selectedItem == 3) matchOptions[selectedItem] = (matchOptions[selectedItem] + step + 3) % 3;
            int handicap;
            if ((handicap = matchOptions[1] - 5) < 0) handicap = -handicap;
            if (selectedItem == 1)
            {
                if (keys == 1 && matchOptions[1] > 0) matchOptions[1]--;
                if (keys == 2 && matchOptions[1] < 10) matchOptions[1]++;
                if ((handicap = matchOptions[1] - 5) < 0) handicap = -handicap;
                // When the handicap distance reaches option 2, option 2 is pushed up by one;
                // moving option 1 from 8 to 9 with option 2 at 4 makes it 5.
                if (handicap >= matchOptions[2]) matchOptions[2]++;
            }
            if (selectedItem == 2)
            {
                if (keys == 1 && matchOptions[2] > 1)
                {
                    matchOptions[2]--;
                    // Lowering option 2 to the handicap distance pulls option 1 one step toward 5.
                    if (matchOptions[2] <= handicap)
                    {
                        if (matchOptions[1] < 5) matchOptions[1]++;
                        if (matchOptions[1] > 5) matchOptions[1]--;
                    }
                }
                if (keys == 2 && matchOptions[2] < 10) matchOptions[2]++;
            }
            // The spinners mirror the options so the screen shows the new values.
            for (int k = 0; k < 4; k++)
                runLengths[k] = matchOptions[k];
            needsRedraw = 1;
            handled = true;
        }
        if ((screen == 24 || screen == 31) && keys > 0)
        {
            // runLengths[15] is 0 while editing, and 1 or 2 while the confirmation dialog shows
            // yes or no.
            if (runLengths[15] == 0)
            {
                // Up and down move the row within 1..5.
                if (keys == 4 && runLengths[0] > 1) runLengths[0]--;
                if (keys == 8 && runLengths[0] < 5) runLengths[0]++;
                if (keys == 2 && runLengths[runLengths[0]] < 100)
                {
                    int newValue;
                    // Raising costs 50 per started ten of the new value, so 28 to 30 costs
                    // ((30-1)/10+1)*50 = 150. Points stay at most 100, and spent may not exceed
                    // the budget.
                    int cost = (((newValue = runLengths[runLengths[0]] + 2) - 1) / 10 + 1) * 50;
                    if (spent + cost <= budget)
                    {
                        runLengths[runLengths[0]] += 2;
                        spent += cost;
                    }
                }
                // Lowering refunds the amount computed from the current value and stops at the
                // stored points.
                if (keys == 1 && runLengths[runLengths[0]] > 0
                    && runLengths[runLengths[0]] > squad[7][3 + runLengths[0] - 1])
                {
                    int cost = ((runLengths[runLengths[0]] - 1) / 10 + 1) * 50;
                    spent -= cost;
                    runLengths[runLengths[0]] -= 2;
                }
                // Confirming screen 31 with a pending cost opens the dialog instead of running the
                // soft key.
                if ((keys == 16 || keys == 64) && spent > 0 && screen == 31)
                {
                    runLengths[15] = 1;
                    handled = true;
                }
            }
            else
            {
                // Left and right toggle between 1 and 2.
                if (keys == 2 || keys == 1) runLengths[15] = 1 + (runLengths[15] & 1);
                if (keys == 32)
                {
                    runLengths[15] = 0;
                    handled = true;
                }
                // Choosing no (2) consumes the key; yes leaves it to the soft-key action, which
                // confirms.
                if (keys == 16 || keys == 64)
                {
                    if (runLengths[15] == 2) handled = true;
                    runLengths[15] = 0;
                }
            }
            needsRedraw = 1;
        }
        // On screen 10 the right soft key opens screen 44 while the canvas is in state 7.
        if (screen == 10 && keys == 32 && MatchCanvas.gameState == 7)
        {
            enterScreen(44, 0);
            handled = true;
        }
        // Placing a bought player: a non-goalkeeper picks a squad row 1-6 with wrap-around (0
        // becomes 6, 7 becomes 1), then a yes/no dialog opens.
        if (screen == 34 && keys > 0)
        {
            needsRedraw = 1;
            if (slotValues[41] == 0)
            {
                int player;
                loadPlayerRecord(player = slotValues[10 + slotValues[0]]);
                if (selectedInfo[1] > 0)
                {
                    if (keys == 4) slotValues[40]--;
                    if (keys == 8) slotValues[40]++;
                    slotValues[40] = 1 + (slotValues[40] - 1 + 7 - 1) % 6;
                }
                if (keys == 16 || keys == 64)
                {
                    slotValues[41] = 1;
                    slotValues[42] = 1;
                    handled = true;
                }
            }
            else if (slotValues[41] == 1)
            {
                if (keys == 1) slotValues[42]--;
                if (keys == 2) slotValues[42]++;
                slotValues[42] &= 1;
                if (keys == 32)
                {
                    slotValues[41] = 0;
                    handled = true;
                }
                if (keys == 16 || keys == 64)
                {
                    if (slotValues[42] == 0)
                    {
                        slotValues[41] = 0;
                        handled = true;
                    }
                    else
                    {
                        // Yes replaces that squad member, flashes the row for 2.5 seconds, charges
                        // the price, saves and shows screen 32.
                        int member = slotValues[40];
                        int player = slotValues[10 + slotValues[0]];
                        squad[member][0] = player;
                        slotValues[55] = member;
                        loadPlayerRecord(player);
                        for (int k = 1; k <= 7; k++)
                            squad[member][k] = selectedInfo[k];
                        flashTimer = now() + 2500L;
                        budget += -slotValues[20 + slotValues[0]];
                        saveRecordData();
                        enterScreen(32, 0);
                        handled = true;
                    }
                }
            }
        }
        // Shop: up and down cycle the five offers. Confirming an unowned offer opens the dialog
        // when it is affordable, or a message that any key dismisses.
        if (screen == 33 && keys > 0)
        {
            needsRedraw = 1;
            if (slotValues[1] == 0)
            {
                if (keys == 4) slotValues[0]--;
                if (keys == 8) slotValues[0]++;
                slotValues[0] = (slotValues[0] + 5) % 5;
                int player;
                loadPlayerRecord(player = slotValues[10 + slotValues[0]]);
                slotValues[40] = 0;
                // slotValues[40] becomes 1 for a non-goalkeeper, presetting the squad row for
                // screen 34.
                if (selectedInfo[1] > 0) slotValues[40] = 1;
                if (keys == 16 || keys == 64)
                {
                    int price;
                    if ((price = slotValues[20 + slotValues[0]]) > 0)
                    {
                        if (budget >= price)
                        {
                            slotValues[1] = 1;
                            slotValues[2] = 1;
                        }
                        else
                            slotValues[1] = 2;
                    }
                    handled = true;
                }
            }
            else if (slotValues[1] == 2)
            {
                slotValues[1] = 0;
                handled = true;
            }
            else if (slotValues[1] == 1)
            {
                if (keys == 1) slotValues[2]--;
                if (keys == 2) slotValues[2]++;
                slotValues[2] &= 1;
                if (keys == 32)
                {
                    slotValues[1] = 0;
                    handled = true;
                }
                // Choosing no closes the dialog; yes is left unhandled so the soft-key action
                // runs.
                if ((keys == 16 || keys == 64) && slotValues[2] == 0)
                {
                    slotValues[1] = 0;
                    handled = true;
                }
            }
        }
        // Custom squad: up and down select slots 0-6. Left and right swap the slot's player for
        // the previous or next pool player with the same goalkeeper status who is not already
        // chosen.
        if (screen == 26)
        {
            if (runLengths[100] == 0)
            {
                if (keys == 4 && slotValues[0] > 0) slotValues[0]--;
                if (keys == 8 && slotValues[0] < 6) slotValues[0]++;
                if (keys == 2 || keys == 1)
                {
                    int current;
                    loadPlayerRecord(current = slotValues[slotValues[0] + 1]);
                    int wantKeeper = selectedInfo[1] == 0 ? 1 : 0;
                    int pos;
                    // Finds the current player in the 16-entry pool so the search starts from
                    // there.
                    for (pos = 0; pos < 16 && (teamData[customPoolOffset + pos] & 0xff) != current; pos++)
                    {
                    }
                    for (int tries = 0; tries < 16; tries++)
                    {
                        if (keys == 1) pos--;
                        if (keys == 2) pos++;
                        pos = (pos + 16) % 16;
                        int candidate;
                        loadPlayerRecord(candidate = teamData[customPoolOffset + pos] & 0xff);
                        // True when the candidate's goalkeeper status matches the current
                        // player's.
                        if ((wantKeeper == 0 || selectedInfo[1] == 0) && (wantKeeper != 0 || selectedInfo[1] != 0))
                        {
                            int slot;
                            for (slot = 1; slot <= 7 && slotValues[slot] != candidate; slot++)
                            {
                            }
                            if (slot > 7)
                            {
                                slotValues[slotValues[0] + 1] = candidate;
                                break;
                            }
                        }
                    }
                }
                // Any key shows the selected player's box for one second.
                if (keys != 0)
                {
                    flashTimer = now() + 1000L;
                    needsRedraw = 1;
                }
                if (keys == 16 || keys == 64)
                {
                    runLengths[100] = 1;
                    handled = true;
                }
            }
            else
            {
                if (keys == 2 || keys == 1) runLengths[100] = 1 + (runLengths[100] & 1);
                if (keys == 32)
                {
                    runLengths[100] = 0;
                    handled = true;
                }
                if (keys == 16 || keys == 64)
                {
                    if (runLengths[100] == 2) handled = true;
                    runLengths[100] = 0;
                }
            }
        }
        // Name entry: left deletes the last letter (keeping one), right appends 'A' (up to eight),
        // and down and up cycle the last letter through A-Z with wrap-around. The last letter sits
        // at byte length+1.
        if (screen == 23 && keys != 0)
        {
            if (keys == 1 && playerName[0] > 1)
            {
                playerName[playerName[0] + 2 - 1] = 0;
                playerName[0]--;
            }
            if (keys == 2 && playerName[0] < 8)
            {
                playerName[0]++;
                playerName[playerName[0] + 2 - 1] = 65;
            }
            if (keys == 8)
            {
                playerName[playerName[0] + 2 - 1]--;
                if (playerName[playerName[0] + 2 - 1] < 65) playerName[playerName[0] + 2 - 1] = 90;
            }
            if (keys == 4)
            {
                playerName[playerName[0] + 2 - 1]++;
                if (playerName[playerName[0] + 2 - 1] > 90) playerName[playerName[0] + 2 - 1] = 65;
            }
            needsRedraw = 1;
        }
        // Team name picker, limited to 0..7.
        if (screen == 25)
        {
            if (keys == 4 && runLengths[0] > 0) runLengths[0]--;
            if (keys == 8 && runLengths[0] < 7) runLengths[0]++;
        }
        // Only slots 2 and 3 can change. Left and right step through squad rows 1-6 with
        // wrap-around, skipping the members already in slots 2 and 3.
        if ((screen == 35 || screen == 37) && keys > 0)
        {
            if (keys == 4 && runLengths[149] == 3) runLengths[149] = 2;
            if (keys == 8 && runLengths[149] == 2) runLengths[149] = 3;
            if (keys == 2 || keys == 1)
            {
                int player = pickedTeamIndices[0][runLengths[149]];
                int member;
                for (member = 0; member < 8 && squad[member][0] != player; member++)
                {
                }
                int tries = 0;
                for (; tries < 7 && ((player = squad[member][0]) == pickedTeamIndices[0][2]
                                     || player == pickedTeamIndices[0][3]); member = (member + 5) % 6 + 1, tries++)
                {
                    // The loop step folds rows 0 and 7 back into 1..6: (m+5)%6+1 maps 7 to 1 and 0
                    // to 6.
                    member++;
                    if (keys == 1) member -= 2;
                }
                pickedTeamIndices[0][runLengths[149]] = player;
            }
            runLengths[148] = pickedTeamIndices[0][runLengths[149]];
            needsRedraw = 1;
        }
        // Team spinners cycle 0..15 and skip the other side's team; selectedItem+1&1 indexes the
        // other spinner.
        if (screen == 17 && (keys == 1 || keys == 2))
        {
            do
            {
                if (keys == 1)
                    runLengths[selectedItem]--;
                else
                    runLengths[selectedItem]++;
                runLengths[selectedItem] = (runLengths[selectedItem] + 16) % 16;
            } while (runLengths[selectedItem] == runLengths[selectedItem + 1 & 1]);
            needsRedraw = 1;
            handled = true;
        }
        // Confirming an unlocked stage commits it and opens screen 28 directly.
        if (screen == 27 && keys > 0 && (keys == 16 || keys == 64) && runLengths[0] <= unlockedStage)
        {
            applyTriggerEffects(27, 3);
            enterScreen(28, 0);
            needsRedraw = 1;
            handled = true;
        }
        // Player picker: left and right cycle the team's 16 players with wrap-around until one
        // fits the slot (goalkeeper only in slot 0) and is not already in slots 1-3. Up and down
        // move the cursor within 0..3.
        if ((screen == 18 || screen == 19) && keys > 0)
        {
            int side = 0;
            if (screen == 19) side = 1;
            if (keys == 2 || keys == 1)
            {
                int player = pickedTeamIndices[side][runLengths[149]];
                int team;
                int first;
                int last = (first = (team = selectedTeams[side]) * 16) + 16 - 1;
                int taken;
                int suitable;
                do
                {
                    taken = 0;
                    suitable = 1;
                    if (keys == 2)
                    {
                        if (++player > last) player = first;
                    }
                    else if (--player < first) player = last;
                    loadPlayerRecord(player);
                    if (runLengths[149] == 0 && selectedInfo[1] != 0) suitable = 0;
                    if (runLengths[149] > 0 && selectedInfo[1] == 0) suitable = 0;
                    // Stops at the first empty (-1) slot.
                    for (int slot = 1; slot < 4 && pickedTeamIndices[side][slot] >= 0; slot++)
                    {
                        if (pickedTeamIndices[side][slot] == player) taken = 1;
                    }
                } while (taken != 0 || suitable == 0);
                pickedTeamIndices[side][runLengths[149]] = player;
                runLengths[148] = player;
                needsRedraw = 1;
                return true;
            }
            if (keys == 4)
            {
                runLengths[149]--;
                if (runLengths[149] < 0) runLengths[149] = 0;
                runLengths[148] = pickedTeamIndices[side][runLengths[149]];
                needsRedraw = 1;
                handled = true;
            }
            if (keys == 8 && runLengths[149] < 3)
            {
                runLengths[149]++;
                runLengths[148] = pickedTeamIndices[side][runLengths[149]];
                needsRedraw = 1;
                handled = true;
            }
        }
        return handled;
    }

    /**
     * panelTop depends on the large font, so it follows whichever fonts are loaded.
     */
    private static void initPanelTop(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        panelTop = fontLineHeights[2] + 5;
    }

    /**
     * Draws the custom content of a menu slot; returns 1 when the default text must not be drawn.
     */
    private static int drawRowContent(Graphics g, int screen, int id, int text, int x, int y, boolean selected)
    {
        // Dispatches on screen and slot or item id; several drawers can run for one row, and any
        // non-zero result means the default text is skipped.
        int result = 0;
        // Id 41 shows the current stage's string from group 7.
        if (id == 41)
            drawEntryText(g, findChunkItemOffset(7,
                    MatchCanvas.readUnsignedByte(teamData, stageTableOffset + currentStage * 4)), x, y, 17);
        if (screen == 32 && id == 36) result = 0 + drawSquadList(g);
        if (screen == 33 && id == 37) result += drawShopList(g);
        if (screen == 34 && id == 38) result += drawSquadList(g);
        if (id == 24) result += drawLineupHeader(g);
        if (screen == 18 && id == 18) result += drawFormationPanel(g, id);
        if (screen == 19 && id == 19) result += drawFormationPanel(g, id);
        if (screen == 35 && id == 18) result += drawFormationPanel(g, id);
        if (screen == 37 && id == 18) result += drawFormationPanel(g, id);
        if ((screen == 28 || screen == 27) && id != 0) result += drawStagePanel(g, screen, id, text, x, y, selected);
        if (screen == 17 && (id == 16 || id == 17)) result += drawTeamCard(g, id, x, y, selected);
        if (screen == 21 && id == 22) result += drawVenuePanel(g, x, y);
        if (screen == 23 && id == 25) result += drawSkillEditor(g, screen, id, text);
        if (screen == 24 && id == 26) result += drawSkillEditor(g, screen, id, text);
        if (screen == 31 && id == 35) result += drawSkillEditor(g, screen, id, text);
        if (screen == 25 && id == 27) result += drawTeamNameList(g);
        if (screen == 26 && id == 29) result += drawCustomSquad(g);
        if (screen == 39 && id == 40) result += drawTournamentTree(g);
        if (screen == 42) result += drawMatchStats(g, id, x);
        if (screen == 43) result += drawScoreBreakdown(g, id, x);
        if (screen == 20 && id == 21) result += drawSideSelect(g, x, y);
        // On the listed screens the selected row gets the highlight bar behind it.
        if (selected && (screen == 0 || screen == 1 || screen == 2 || screen == 3 || screen == 4 || screen == 5
                         || screen == 9 || screen == 10 || screen == 28 || screen == 30 || screen == 44))
            drawHighlightBar(g, text, y);
        // Screen 44 shows a framed message after a cheat toggles, blinking for 150 ms of every
        // 300, until the flash expires.
        if (screen == 44 && id == 54 && flashTimer > 0L)
        {
            int width = measureEntryWidth(0, findChunkOffset(99, 0));
            int height = fontLineHeights[0] + fontBaseline[0] + 2;
            int left = 64 - width / 2 - 8;
            int right = 64 + width / 2 + 8;
            drawFrame(g, left, itemCenterY - height / 2 - 8, right, itemCenterY + height / 2 + 8);
            setFontColor(0, 16777215);
            if (now() % 300L < 150L) drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 99), 64, itemCenterY, 3);
            needsRedraw = 1;
        }
        if (result > 1) result = 1;
        return result;
    }

    /**
     * Team card with rating and flag selector.
     */
    private static int drawTeamCard(Graphics g, int id, int x, int y, boolean selected)
    {
        // The window frame's tile size serves as its border width.
        int border = menuFrames[10][0] & 0xff;
        drawSpinnerArrows = false;
        textY = itemY;
        // The second team's card is drawn in the lower half of the item.
        if (id == 17) textY += itemHeight / 2;
        int startY;
        int stripY = (startY = textY) + 5;
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 0, 1, 3, itemX - 4, itemRight + 4, stripY, false);
        int team = runLengths[0];
        if (id == 17) team = runLengths[1];
        // The team rating is the average of byte 2 over its 16 player records of 8 bytes each.
        int offset = playerTableOffset + team * 16 * 8;
        int total = 0;
        offset += 2;
        for (int k = 0; k < 16; k++)
        {
            total += MatchCanvas.readUnsignedByte(teamData, offset);
            offset += 8;
        }
        int rating = total / 16;
        drawTeamHeader(g, team, itemX + 2, itemRight, stripY + 5, 0, rating);
        // Three flag cells 8 pixels apart centred on x 64, with the selected team in the middle.
        int flagX = 64 - menuFrames[5][0] * 3 / 2 - 8;
        int boxY = stripY + 10 + (textY + itemHeight / 2 - startY - menuFrames[5][1] - border * 2) / 3;
        int boxRight = flagX + menuFrames[5][0] * 3 + 16 + border;
        int boxLeft = flagX - border;
        drawFrame(g, boxLeft, boxY, boxRight, boxY + menuFrames[5][1] + border * 2);
        int flagY = boxY + border;
        drawFlagStrip(g, flagX, flagY, menuFrames[5][0] + 8, team, teamData, flagTableOffset, 16, selected);
        if (selected) drawArrowPair(g, boxLeft, boxRight, flagY + menuFrames[5][1] / 2, 2);
        return 1;
    }

    /**
     * Player selection panel for one side.
     */
    private static int drawFormationPanel(Graphics g, int id)
    {
        int side = 0;
        if (id == 19) side = 1;
        // Stacks header strip, player box and four list rows; any spare height is split around the
        // box.
        int headerH = fontLineHeights[0] + 3 + 4;
        int rowH = fontLineHeights[0] + 4;
        int spare;
        if ((spare = itemHeight - 10 - headerH - 22 - rowH * 4 - 6) < 0) spare = 0;
        int headerY;
        int boxTop;
        int boxMid;
        int listY = (boxMid = (boxTop = (headerY = itemY + spare * 0 / 2) + 10 + spare * 1 / 2) + headerH) + 22
                    + spare * 1 / 2;
        int step = rowH + spare * 0 / 2 + 2;
        g.setClip(itemX, itemY, itemWidth, itemHeight);
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 0, 1, 3, itemX - 2, itemRight + 2, headerY, false);
        int mode = 0;
        // With gameMode above 1 the header shows the custom team name.
        if (gameMode > 1) mode = 1;
        drawTeamHeader(g, selectedTeams[side], itemX + 4, itemRight - 4, headerY + 5, mode,
                averageRating(pickedTeamIndices[side][0], pickedTeamIndices[side][1], pickedTeamIndices[side][2],
                        pickedTeamIndices[side][3]));
        drawPanelBox(g, runLengths[148], itemX + 12, itemWidth - 24, boxTop, boxMid, boxMid + 22, -1, 2236962, 10066295,
                12303257);
        drawPlayerList(g, side, runLengths[149], itemX + 12, itemWidth - 24, listY, step, rowH, 2, false);
        int minIndex = 0;
        // In stage and tournament modes the up arrow shows only above slot 2, matching screens 35
        // and 37 where slots 0 and 1 are fixed.
        if (gameMode > 1) minIndex = 2;
        drawScrollArrows(g, runLengths[149] < 3, runLengths[149] > minIndex);
        return 1;
    }

    /**
     * Shows both flags with the controlling user's icon under each.
     */
    private static int drawSideSelect(Graphics g, int x, int y)
    {
        int border = menuFrames[10][0] & 0xff;
        byte iconH = menuFrames[11][1];
        byte flagW = menuFrames[5][0];
        int labelH = fontLineHeights[0] + 4;
        int boxW = menuFrames[5][0] * 3 + border * 2;
        int boxH = menuFrames[5][1] + border * 2 + labelH + border;
        int flagX = 64 - menuFrames[5][0] * 3 / 2;
        int boxY = itemCenterY - (boxH + 8 + iconH + 8) / 2;
        int boxLeft;
        int boxRight = (boxLeft = flagX - border) + boxW;
        drawFrame(g, boxLeft, boxY, boxRight, boxY + boxH);
        int flagY = boxY + border;
        Util.drawSprite(g, menuImages[5], menuFrames[5], teamData[flagTableOffset + selectedTeams[0]], flagX, flagY, 4, 0);
        Util.drawSprite(g, menuImages[5], menuFrames[5], teamData[flagTableOffset + selectedTeams[1]],
                flagX + menuFrames[5][0] * 2, flagY, 4, 0);
        g.setColor(0);
        g.drawRect(flagX, flagY, menuFrames[5][0] - 1, menuFrames[5][1] - 1);
        g.drawRect(flagX + menuFrames[5][0] * 2, flagY, menuFrames[5][0] - 1, menuFrames[5][1] - 1);
        g.setClip(0, 0, 128, 160);
        int labelY;
        int labelMid = (labelY = flagY + menuFrames[5][1] + border) + labelH / 2;
        g.setColor(13421755);
        g.fillRect(flagX, labelY, flagW, labelH);
        g.fillRect(flagX + menuFrames[5][0] * 2, labelY, flagW, labelH);
        setFontColor(0, 16777215);
        drawEntryText(g, findChunkItemOffset(5, teamData[flagTableOffset + selectedTeams[0]]), flagX + flagW / 2,
                labelMid, 3);
        drawEntryText(g, findChunkItemOffset(5, teamData[flagTableOffset + selectedTeams[1]]),
                flagX + flagW / 2 + menuFrames[5][0] * 2, labelMid, 3);
        int iconY = flagY + (boxH + 8 - border);
        drawFrame(g, boxLeft, iconY, boxRight, iconY + iconH + 8);
        iconY += 4;
        drawArrowPair(g, boxLeft, boxRight, iconY + iconH / 2, 2);
        // The user icons swap sides with the spinner value.
        int user = runLengths[0] + 1 & 1;
        int iconX;
        int iconX2 = (iconX = flagX + menuFrames[5][0] / 2) + menuFrames[5][0] * 2;
        Util.drawSprite(g, menuImages[11], menuFrames[11], user, iconX, iconY, 4, 1);
        Util.drawSprite(g, menuImages[11], menuFrames[11], user + 1 & 1, iconX2, iconY, 4, 1);
        return 1;
    }

    /**
     * Venue selector with the venue's name and description.
     */
    private static int drawVenuePanel(Graphics g, int x, int y)
    {
        int border = menuFrames[10][0] & 0xff;
        int boxW = menuFrames[5][0] * 3 + 16 + border * 2;
        int boxH = menuFrames[5][1] + border * 2;
        int flagX = 64 - menuFrames[5][0] * 3 / 2 - 8;
        int boxY = itemCenterY - (boxH + 4);
        int venue = runLengths[0];
        int boxLeft;
        int boxRight = (boxLeft = flagX - border) + boxW;
        drawFrame(g, boxLeft, boxY, boxRight, boxY + boxH);
        // Venue flags come from a 10-entry table in teamData.
        drawFlagStrip(g, flagX, boxY + border, menuFrames[5][0] + 8, venue, teamData, venueTableOffset, 10, true);
        drawArrowPair(g, boxLeft, boxRight, boxY + border + menuFrames[5][1] / 2, 2);
        drawSpinnerArrows = false;
        int infoY = boxY + (boxH + 8);
        drawFrame(g, boxLeft, infoY, boxRight, infoY + boxH);
        int infoMid = infoY + boxH / 2;
        g.setClip(0, 0, 128, 160);
        // Refreshes matchSetup so the name and description follow the current venue.
        updateMatchSetup();
        drawEntryText(g, findChunkItemOffset(4, matchSetup[6]), boxLeft + boxW / 2, infoMid - fontLineHeights[0] / 2, 33);
        textY = infoMid + fontLineHeights[0] / 2;
        textX = boxLeft + boxW / 2;
        drawEntryText(g, findChunkItemOffset(6, matchSetup[6]), textX, textY, 17);
        return 1;
    }

    /**
     * Versus screen with both teams and their emblems.
     */
    private static int drawLineupHeader(Graphics g)
    {
        g.setClip(itemX, itemY, itemWidth, itemHeight);
        g.drawImage(menuImages[12], 64, itemCenterY, 3);
        // The two team strips sit above and below the centred versus image.
        int topY = itemCenterY - 5 - 2 - 10;
        int bottomY = itemCenterY + 5 + 2 + 1;
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, -1, 1, -1, itemX - 0, itemRight + 0, topY, false);
        int mode = 0;
        if (gameMode > 1) mode = 1;
        int rating = averageRating(pickedTeamIndices[0][0], pickedTeamIndices[0][1], pickedTeamIndices[0][2],
                pickedTeamIndices[0][3]);
        drawTeamHeader(g, selectedTeams[0], itemX + 2, itemRight - 2, topY + 5, mode, rating);
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, -1, 1, -1, itemX - 0, itemRight + 0, bottomY, false);
        int otherMode = 0;
        if (gameMode > 1) otherMode = 2;
        int otherRating = averageRating(pickedTeamIndices[1][0], pickedTeamIndices[1][1], pickedTeamIndices[1][2],
                pickedTeamIndices[1][3]);
        drawTeamHeader(g, selectedTeams[1], itemX + 2, itemRight - 2, bottomY + 5, otherMode, otherRating);
        bottomY += 10;
        int upperY = topY - (menuFrames[5][1] + 4 + 3);
        bottomY += 7;
        int boxW = menuFrames[5][0] + 8 + 1;
        int boxRight = 64 + boxW / 2;
        int boxLeft = 64 - boxW / 2;
        int frameTop;
        int frameBottom = (frameTop = upperY - 4) + menuFrames[5][1] + 8;
        g.setClip(0, 0, 128, 160);
        drawFrame(g, boxLeft, frameTop, boxRight, frameBottom);
        updateMatchSetup();
        // matchSetup selects the emblem sheet and frames: flags in mode 1, user icons otherwise.
        int sheet = matchSetup[0];
        int frame = matchSetup[1];
        Util.drawSprite(g, menuImages[sheet], menuFrames[sheet], frame, 64, frameTop + (frameBottom - frameTop) / 2, 4, 3);
        int lowTop;
        int lowBottom = (lowTop = bottomY - 4) + menuFrames[5][1] + 8;
        g.setClip(0, 0, 128, 160);
        drawFrame(g, boxLeft, lowTop, boxRight, lowBottom);
        int otherFrame = matchSetup[2];
        Util.drawSprite(g, menuImages[sheet], menuFrames[sheet], otherFrame, 64, lowTop + (lowBottom - lowTop) / 2, 4, 3);
        // Returns 0, so the row's default text is still drawn.
        return 0;
    }

    /**
     * Tournament bracket of the current stage.
     */
    private static int drawTournamentTree(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        int left = itemX;
        int right;
        // Three columns over the height above one text line: quarter-finals in the left third,
        // semi-finals in the middle, the final on the right.
        int col1 = ((right = itemRight) - left) / 3;
        int col2 = right - (right - left) / 3;
        int bottom;
        int mid = (bottom = 160 - fontLineHeights[0]) / 2;
        int quarter = bottom / 4;
        int threeQuarters = 3 * bottom / 4;
        int stage = MenuSystem.currentStage;
        int span = quarter - 0;
        int title = -1;
        int subtitle = -1;
        // Rounds 0, 1 and 2 pick the title and subtitle pairs 102/103, 104/105 and 106/107.
        if (tournamentRound[stage] == 0)
        {
            title = 102;
            subtitle = 103;
        }
        if (tournamentRound[stage] == 1)
        {
            title = 104;
            subtitle = 105;
        }
        if (tournamentRound[stage] == 2)
        {
            title = 106;
            subtitle = 107;
        }
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 4, 1, -1,
                118 - measureEntryWidth(0, findChunkOffset(title, 0)), 128, 0, true);
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 4, 1, -1,
                118 - measureEntryWidth(0, findChunkOffset(subtitle, 0)), 128, 11, true);
        setFontColor(0, 526344);
        drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, title), 128 - fontLineHeights[0], 2, 24);
        drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, subtitle), 128 - fontLineHeights[0], 13, 24);
        // A box shows names only once its round has been reached.
        drawBracketMatch(g, left, 0, col1, quarter, false, true, stageResults[stage][0], stageResults[stage][1], 0);
        drawBracketMatch(g, left, quarter, col1, mid, false, true, stageResults[stage][4], stageResults[stage][5], 0);
        drawBracketMatch(g, left, mid, col1, threeQuarters, false, true, stageResults[stage][8], stageResults[stage][9], 0);
        drawBracketMatch(g, left, threeQuarters, col1, bottom, false, true, stageResults[stage][12],
                stageResults[stage][13], 0);
        int semiTop = 0 + span / 2;
        int semiTopEnd = quarter + span / 2;
        int semiBottom = mid + span / 2;
        int semiBottomEnd = threeQuarters + span / 2;
        g.setColor(16777215);
        // Vertical connectors join each pair of quarter-finals to its semi-final.
        g.drawRect(col1 - 1, semiTop, 1, span);
        g.drawRect(col1 - 1, semiBottom, 1, span);
        drawBracketMatch(g, col1, semiTop, col2, semiTopEnd, true, true, stageResults[stage][16], stageResults[stage][17], 1);
        drawBracketMatch(g, col1, semiBottom, col2, semiBottomEnd, true, true, stageResults[stage][20],
                stageResults[stage][21], 1);
        g.setColor(16777215);
        g.drawRect(col2 - 1, semiTop + span / 2, 1, span * 2);
        drawBracketMatch(g, col2, semiTop + span, right, semiTopEnd + span, true, false, stageResults[stage][24],
                stageResults[stage][25], 2);
        return 0;
    }

    /**
     * Post-match statistics table.
     */
    private static int drawMatchStats(Graphics g, int id, int x)
    {
        g.setClip(0, 0, 128, 160);
        int right;
        int col2;
        // Two value columns at the right, each one flag width plus 8 wide; the list below the flag
        // header has five rows.
        int col1 = (col2 = (right = itemX + itemWidth) - 8 - menuFrames[5][0]) - 8 - menuFrames[5][0];
        int left = itemX;
        int top;
        int listTop = (top = itemY) + menuFrames[5][1] + 8;
        int bottom;
        int rowH = ((bottom = itemBottom) - listTop) / 5;
        int listBottom = listTop + 5 * rowH;
        if (id == 42)
        {
            drawFrame(g, left, listTop, right, listBottom);
            if (gameMode == 1)
            {
                Util.drawSprite(g, menuImages[5], menuFrames[5], teamData[flagTableOffset + selectedTeams[0]], col1 + 4,
                        top + 4, 4, 0);
                Util.drawSprite(g, menuImages[5], menuFrames[5], teamData[flagTableOffset + selectedTeams[1]], col2 + 4,
                        top + 4, 4, 0);
                g.setColor(0);
                g.drawRect(col1 + 4, top + 4, menuFrames[5][0] - 1, menuFrames[5][1] - 1);
                g.drawRect(col2 + 4, top + 4, menuFrames[5][0] - 1, menuFrames[5][1] - 1);
            }
            else
            {
                Util.drawSprite(g, menuImages[11], menuFrames[11], 1, col1 + (col2 - col1) / 2 - 1,
                        top + (listTop - top) / 2 - 1, 4, 3);
                Util.drawSprite(g, menuImages[11], menuFrames[11], 0, col2 + (col2 - col1) / 2 - 1,
                        top + (listTop - top) / 2 - 1, 4, 3);
            }
        }
        // Ids 42-46 are the five rows, each showing statValues 2r and 2r+1.
        if (id >= 42 && id <= 46)
        {
            int row = id - 42;
            int rowY = listTop + row * rowH + rowH / 2;
            textX = left + 8;
            textY = rowY - fontLineHeights[0] / 2;
            drawCasedText(g, textBuffer, 0, formatNumber(statValues[row * 2 + 0], 0, 0, false, false),
                    col1 + 4 + menuFrames[5][0] / 2, rowY, 3);
            drawCasedText(g, textBuffer, 0, formatNumber(statValues[row * 2 + 1], 0, 0, false, false),
                    col2 + 4 + menuFrames[5][0] / 2, rowY, 3);
            if (id == 45) Util.drawImageAt(g, menuImages[17], x, textY + fontLineHeights[0] + 3, 20);
        }
        return 0;
    }

    /**
     * Points breakdown after a stage match.
     */
    private static int drawScoreBreakdown(Graphics g, int id, int x)
    {
        g.setClip(0, 0, 128, 160);
        byte flagW = menuFrames[5][0];
        int right;
        int col2;
        int col1 = (col2 = (right = itemX + itemWidth) - 8 - flagW) - 8 - menuFrames[5][0] * 2 / 3;
        int left = itemX;
        int top = itemY;
        int listBottom = itemBottom - flagW - 8;
        int bottom = itemBottom;
        int rowH = (listBottom - top) / 5;
        int rowsEnd;
        int totalTop = (rowsEnd = top + 5 * rowH) + 2;
        if (id == 47) drawFrame(g, left, top, right, rowsEnd);
        // Ids 47-51 are five rows showing count and points from slotValues 100+2r and 101+2r; id
        // 47 also draws the frame and the total row.
        if (id >= 47 && id <= 51)
        {
            int row = id - 47;
            int rowY = top + row * rowH + rowH / 2;
            textX = left + 8;
            textY = rowY - fontLineHeights[0] / 2;
            drawCasedText(g, textBuffer, 0, formatNumber(slotValues[100 + (row << 1)], 0, 0, false, false),
                    col1 + 4 + flagW / 2, rowY, 3);
            drawCasedText(g, textBuffer, 0, formatNumber(slotValues[100 + (row << 1) + 1], 0, 0, false, false),
                    col2 + 4 + flagW / 2, rowY, 3);
            if (id == 49) Util.drawImageAt(g, menuImages[17], x, textY + fontLineHeights[0] + 3, 20);
        }
        if (id == 47)
        {
            drawFrame(g, left, totalTop, right, bottom);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 88), left + 8, totalTop + (bottom - totalTop) / 2 + 1, 6);
            drawCasedText(g, textBuffer, 0, formatNumber(slotValues[110], 0, 0, false, false), right - 8,
                    totalTop + (bottom - totalTop) / 2 + 1, 10);
        }
        return 0;
    }

    /**
     * Name entry and skill point editor of the custom player.
     */
    private static int drawSkillEditor(Graphics g, int screen, int id, int text)
    {
        byte arrowW = menuFrames[8][0];
        byte arrowH = menuFrames[8][1];
        int labelWidth = 0;
        // Row height is the largest of the icon frame, the arrow frame and 10.
        byte rowH = menuFrames[15][5];
        if (arrowH > rowH) rowH = arrowH;
        if (10 > rowH) rowH = 10;
        for (int k = 0; k < 5; k++)
        {
            int width;
            if ((width = measureEntryWidth(0, findChunkItemOffset(9, k))) > labelWidth) labelWidth = width;
        }
        int iconLeft;
        int iconRight = (iconLeft = 0 + labelWidth + 2) + menuFrames[15][4];
        int barStart;
        int barX = (barStart = 130 - arrowW * 2 - 4 - 72) + arrowW + 2;
        int barEnd = 130 - arrowW - 2;
        int listTop;
        int nameY = (listTop = itemCenterY - rowH * 5 / 2 - 3) - 10;
        int footerTop;
        int footerBottom = (footerTop = listTop + rowH * 5 + 6) + 10;
        g.setClip(0, 0, 128, 160);
        setFontColor(0, 526344);
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 0, 1, 2, 2, 127, nameY, false);
        int nameLength = playerName[0];
        // On screen 23 the last letter blinks, hidden for 250 ms of every 500.
        if (screen == 23 && now() % 500L < 250L) nameLength--;
        int nameTextY = nameY + (5 - fontLineHeights[0] / 2);
        drawCasedText(g, playerName, 2, nameLength, 10, nameTextY, 20);
        if (screen == 23)
        {
            // small arrows above and below the edited letter
            int before;
            int cursorX;
            // Arrows go above and below the last letter, at the middle of its width.
            int arrowX = (cursorX = (before = measureTextWidth(0, playerName, 2, playerName[0] - 1))
                                    + (measureTextWidth(0, playerName, 2, playerName[0]) - before) / 2) + 10;
            if (playerName[0] == 1) arrowX--;
            int lowerY = nameTextY + fontLineHeights[0] + 1;
            nameTextY -= 2;
            g.setColor(16777215);
            for (int size = 2; size > 0; size--)
            {
                g.drawLine(arrowX - size + 1, nameTextY, arrowX + size, nameTextY);
                nameTextY--;
                g.drawLine(arrowX - size + 1, lowerY, arrowX + size, lowerY);
                lowerY++;
            }
        }
        g.setColor(16777215);
        g.fillRect(0, footerTop, 130, footerBottom - footerTop);
        // The footer shows the budget and the pending cost (always 0 on screen 23), or the
        // confirmation question with the price.
        if (runLengths[15] == 0)
        {
            int moneyLength = formatNumber(budget, copyStringToBuffer(0, 71), 0, false, true);
            setFontColor(0, 16777215);
            drawCasedText(g, textBuffer, 0, moneyLength, 2, footerTop + (footerBottom - footerTop) / 2 + 1 - 2, 6);
            int spentLength = copyStringToBuffer(0, 73);
            if (screen == 23)
                textBuffer[spentLength++] = 48;
            else
                spentLength = formatNumber(spent, spentLength, 0, false, true);
            setFontColor(0, 16777215);
            drawCasedText(g, textBuffer, 0, spentLength, 65, footerTop + (footerBottom - footerTop) / 2 + 1 - 2, 6);
        }
        else
        {
            g.setColor(1254450);
            g.fillRect(0, footerTop, 130, footerBottom - footerTop);
            setDrawMode(0);
            setFontColor(0, 526344);
            int length = copyStringToBuffer(0, 90);
            textBuffer[length++] = 32;
            int total = formatNumber(spent, length, 0, false, false);
            drawCasedText(g, textBuffer, 0, total, 2, footerTop + (footerBottom - footerTop) / 2 + 1 - 2, 6);
            int label = 35;
            if (runLengths[15] == 1) label = 67;
            int width = measureEntryWidth(0, findChunkOffset(67, 0));
            int otherWidth;
            if ((otherWidth = measureEntryWidth(0, findChunkOffset(35, 0))) > width) width = otherWidth;
            int labelX = 123 - arrowW - width / 2;
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, label), labelX,
                    footerTop + (footerBottom - footerTop) / 2 + 1 - 2, 3);
            drawArrowPair(g, labelX - width / 2, labelX + width / 2, footerTop + (footerBottom - footerTop) / 2 - 1, 2);
        }
        int selectedRow = runLengths[0] - 1;
        int row = 0;
        int rowY = listTop + 1 + rowH / 2;
        while (row < 5)
        {
            int bonus;
            // Bar length is points/2 plus 2 for each started ten beyond the first, so 30 gives 15
            // + 4 = 19 pixels.
            if ((bonus = (runLengths[1 + row] - 1) / 10) < 0) bonus = 0;
            // Shorter bars are drawn over longer ones, which leaves each column in the green of
            // its own position, brighter further right.
            for (int length = runLengths[1 + row] / 2 * 1 + bonus * 2; length > 0; length--)
            {
                g.setColor(0, 104 + 143 * (length * 100 / 68) / 100, 0);
                g.fillRect(barX + 2, rowY - 5 + 2, length, 6);
            }
            Util.drawImageAt(g, menuImages[16], barX, rowY, 6);
            if (row == selectedRow && runLengths[15] == 0)
                drawSpriteStrip(g, menuImages[2], menuFrames[2], 4, -1, 0, -1, 0, iconLeft + 2,
                        rowY - 1 - (menuFrames[2][1] & 0xff) / 2, false);
            Util.drawSprite(g, menuImages[15], menuFrames[15], 0, iconLeft + (iconRight - iconLeft) / 2, rowY, 4, 3);
            if (row == selectedRow && runLengths[15] == 0)
                Util.drawSprite(g, menuImages[15], menuFrames[15], 1,
                        iconLeft + (iconRight - iconLeft) / 2 - 1 - (menuFrames[15][0] & 0xff) / 2,
                        rowY - 1 - (menuFrames[15][1] & 0xff) / 2, 4, 20);
            setDrawMode(0);
            setFontColor(0, 16777215);
            if (row == selectedRow && runLengths[15] == 0) setFontColor(0, 526344);
            drawEntryText(g, findChunkItemOffset(9, row), 1, rowY, 6);
            int icon = iconOrder[row + 6];
            Util.drawSprite(g, menuImages[9], menuFrames[9], icon, iconLeft + (iconRight - iconLeft) / 2, rowY, 4, 3);
            if (row == selectedRow && runLengths[15] == 0) drawArrowPair(g, barX + 2, barEnd - 2, rowY, 2);
            row++;
            rowY += rowH + 1;
        }
        if ((screen == 24 || screen == 31) && runLengths[15] == 0)
            drawScrollArrows(g, runLengths[0] < 5, runLengths[0] > 1);
        return 0;
    }

    /**
     * List of the eight team names.
     */
    private static int drawTeamNameList(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        // Extends the panel up to panelTop so eight rows fit.
        itemHeight += itemY - panelTop;
        itemY = panelTop;
        int rowH = fontLineHeights[0] + 2 + 2;
        int spare = itemHeight - (8 * rowH + 14);
        int x = itemX;
        int y = itemY + spare / 2;
        int w = itemWidth;
        for (int k = 0; k < 8; k++)
        {
            g.setColor(221, 221, 204);
            g.fillRect(x, y, w, rowH);
            g.setColor(1254450);
            g.drawRect(x, y, w, rowH);
            setFontColor(0, 16777215);
            if (k == runLengths[0])
            {
                g.setColor(526344);
                g.fillRect(x, y, w, rowH);
                setFontColor(0, 526344);
            }
            drawEntryText(g, findChunkItemOffset(0, k), x + 4, y + rowH - 1, 36);
            y += rowH + 2;
        }
        drawScrollArrows(g, runLengths[0] < 7, runLengths[0] > 0);
        return 0;
    }

    /**
     * Initial custom squad picker.
     */
    private static int drawCustomSquad(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        itemHeight += itemY - panelTop;
        itemY = panelTop;
        int rowH = fontLineHeights[0] + 2;
        int spare;
        int headerOffset = (spare = itemHeight - 10 - (8 * rowH + 14)) / 2;
        int gap = spare / 4;
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 0, 1, 2, itemX, itemRight, itemY + headerOffset, true);
        setFontColor(0, 526344);
        drawEntryText(g, findChunkItemOffset(0, teamNameIndex), itemX, itemY + headerOffset + 5, 6);
        int x = itemX;
        int y = itemY + headerOffset + 10 + gap;
        int w = itemWidth;
        int listY = y;
        for (int k = 0; k < 8; k++)
        {
            g.setColor(221, 221, 204);
            if (k == 0) g.setColor(187, 187, 136);
            if (k == 7) g.setColor(187, 187, 170);
            g.fillRect(x, y, w, rowH);
            g.setColor(1254450);
            g.drawRect(x, y, w, rowH);
            setFontColor(0, 16777215);
            if (k == slotValues[0])
            {
                drawArrowPair(g, itemX, itemRight, y + rowH / 2, 2);
                g.setColor(526344);
                g.fillRect(x, y, w, rowH);
                setFontColor(0, 526344);
            }
            int player;
            loadPlayerRecord(player = slotValues[1 + k]);
            drawCasedText(g, teamData, selectedInfo[9], selectedInfo[8], x + 4, y + rowH - 1, 36);
            drawCasedText(g, textBuffer, 0, formatNumber(selectedInfo[10], 0, 0, false, false), x + w - 4, y + rowH - 1, 40);
            y += rowH + 2;
        }
        // While a flash or the dialog is active, the selected player's box is shown and repainted
        // every frame.
        if (flashTimer > 0L || runLengths[100] > 0)
        {
            int player;
            loadPlayerRecord(player = slotValues[slotValues[0] + 1]);
            int boxY = listY + rowH + 2;
            int boxH = 6 * (rowH + 2);
            x += 2;
            boxY += 2;
            w -= 4;
            boxH -= 4;
            needsRedraw = 1;
            int fade;
            // Grey fading from white over the last second of the flash; 500 ms left gives 127 in
            // each channel.
            int color = (fade = 255 * (int) (flashTimer - now()) / 1000) | fade << 8 | fade << 16;
            if (runLengths[100] > 0) color = 16777215;
            drawPanelBox(g, player, x, w, boxY, boxY + 10 + 2, boxY + boxH, 0, 2236962, color, 12303257);
            x += 2;
            boxY += 2;
            w -= 4;
            boxH -= 4;
            // The dialog replaces the box body with a nested frame, the question and a yes/no
            // choice.
            if (runLengths[100] != 0)
            {
                int questionY = boxY + boxH / 3;
                int answerY = boxY + boxH * 2 / 3;
                g.setClip(0, 0, 128, 160);
                g.setColor(2236962);
                x -= 2;
                boxY -= 2;
                w += 4;
                boxH += 4;
                g.fillRect(x, boxY, w, boxH);
                g.setColor(10066295);
                x++;
                boxY++;
                w -= 2;
                boxH -= 2;
                g.fillRect(x, boxY, w, boxH);
                g.setColor(12303257);
                x++;
                boxY++;
                w -= 2;
                boxH -= 2;
                g.fillRect(x, boxY, w, boxH);
                g.setColor(14540236);
                x++;
                boxY++;
                w -= 2;
                boxH -= 2;
                g.fillRect(x, boxY, w, boxH);
                setDrawMode(0);
                setFontColor(0, 16777215);
                drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 89), x + w / 2, questionY, 3);
                drawYesNo(g, runLengths[100] == 1, x + w / 2, answerY);
            }
        }
        drawScrollArrows(g, slotValues[0] < 6, slotValues[0] > 0);
        return 0;
    }

    /**
     * Squad list with player ratings and the transfer confirmation.
     */
    private static int drawSquadList(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        itemHeight += itemY - panelTop;
        itemY = panelTop;
        // The panel is forced to y 8 and height 148, overriding the panel record.
        itemY = 8;
        itemHeight = 148;
        int rowH = fontLineHeights[0] + 2 + 2;
        int spare;
        int headerOffset = (spare = itemHeight - 10 - (8 * rowH + 14)) / 2;
        int gap = spare / 4;
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 0, 1, 2, itemX, itemRight, itemY + headerOffset, true);
        setFontColor(0, 526344);
        drawEntryText(g, findChunkItemOffset(0, teamNameIndex), itemX, itemY + headerOffset + 5, 6);
        drawCasedText(g, textBuffer, 0, formatNumber(averageSquadRating(), 0, 0, false, false), itemRight,
                itemY + headerOffset + 5, 10);
        int x = itemX;
        int y = itemY + headerOffset + 10 + gap;
        int w = itemWidth;
        for (int k = 0; k < 8; k++)
        {
            g.setColor(221, 221, 204);
            if (k == 0) g.setColor(187, 187, 136);
            if (k == 7) g.setColor(187, 187, 170);
            g.fillRect(x, y, w, rowH);
            g.setColor(1254450);
            g.drawRect(x, y, w, rowH);
            setFontColor(0, 16777215);
            if (k == slotValues[40])
            {
                g.setColor(526344);
                g.fillRect(x, y, w, rowH);
                setFontColor(0, 526344);
            }
            // The row just filled by a transfer blinks while the flash lasts.
            if (flashTimer > 0L && slotValues[55] == k)
            {
                needsRedraw = 1;
                if (now() % 300L < 150L)
                {
                    g.setColor(140, 8, 0);
                    setFontColor(0, 526344);
                    g.fillRect(x, y, w, rowH);
                }
            }
            loadPlayerRecord(slotValues[43 + k]);
            byte[] digits = {48, 48};
            // Names are shortened to leave room for a two-digit rating.
            int nameWidth = itemWidth - measureTextWidth(0, digits, 0, digits.length) - 4 - 4;
            drawTruncatedText(g, teamData, selectedInfo[9], selectedInfo[8], x + 4, y + rowH - 1, 36, nameWidth);
            drawCasedText(g, textBuffer, 0, formatNumber(selectedInfo[10], 0, 0, false, false), x + w - 4, y + rowH - 1, 40);
            y += rowH + 2;
        }
        if (slotValues[41] > 0)
        {
            int boxX = itemX + 2;
            int boxW = itemWidth - 4;
            int top;
            int mid;
            int low;
            int boxBottom = (low = (mid = (top = itemY + headerOffset + 10 + gap) + rowH + 6) + 18 + 4) + rowH * 2 + 10;
            drawPanelBox(g, slotValues[slotValues[40] + 43], boxX, boxW, top, mid, low, boxBottom, 2236962, 10066295,
                    12303257);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 59), boxX + boxW / 2, low + (boxBottom - low) / 2 - 4, 33);
            drawYesNo(g, slotValues[42] == 1, boxX + boxW / 2, boxBottom - rowH / 2 - 6);
        }
        return 0;
    }

    /**
     * Transfer shop with prices and the purchase confirmation.
     */
    private static int drawShopList(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        itemHeight += itemY - panelTop;
        itemY = panelTop;
        int rowH = fontLineHeights[0] + 2 + 2;
        int spare;
        int headerOffset = (spare = itemHeight - 10 - (5 * rowH + 8)) / 3;
        int gap = spare / 8;
        drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 0, 1, 2, itemX, itemRight, itemY + headerOffset, true);
        setFontColor(0, 526344);
        drawEntryText(g, findChunkOffset(96, 0), itemX, itemY + headerOffset + 5, 6);
        drawCasedText(g, textBuffer, 0, formatNumber(slotValues[3], 0, 0, false, false), itemRight,
                itemY + headerOffset + 5, 10);
        int x = itemX;
        int y = itemY + headerOffset + 10 + gap;
        int w = itemWidth;
        int selectedPrice = 0;
        for (int k = 0; k < 5; k++)
        {
            int player = slotValues[10 + k];
            int price = slotValues[20 + k];
            loadPlayerRecord(player);
            g.setColor(221, 221, 204);
            if (selectedInfo[1] == 0) g.setColor(187, 187, 136);
            g.fillRect(x, y, w, rowH);
            g.setColor(1254450);
            g.drawRect(x, y, w, rowH);
            setFontColor(0, 16777215);
            if (k == slotValues[0])
            {
                g.setColor(526344);
                g.fillRect(x, y, w, rowH);
                setFontColor(0, 526344);
                selectedPrice = price;
            }
            byte[] digits = {48, 48, 48, 48, 48};
            int digitCount = 4;
            // The last stage reserves five digits for its prices, the others four.
            if (currentStage == 9) digitCount = 5;
            int nameWidth = itemWidth - measureTextWidth(0, digits, 0, digitCount) - 4;
            drawTruncatedText(g, teamData, selectedInfo[9], selectedInfo[8], x + 4, y + rowH - 1, 36, nameWidth);
            // Owned offers show string 97 instead of a price.
            if (price > 0)
                drawCasedText(g, textBuffer, 0, formatNumber(price, 0, 0, false, false), x + w - 4, y + rowH - 1, 40);
            else
                drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 97), x + w - 4, y + rowH - 1, 40);
            y += rowH + 2;
        }
        int moneyLength = formatNumber(budget, copyStringToBuffer(0, 71), 0, false, true);
        setFontColor(0, 16777215);
        drawCasedText(g, textBuffer, 0, moneyLength, itemRight - 2, y + rowH, 24);
        if (slotValues[1] > 0)
        {
            int boxX = itemX + 2;
            int boxW = itemWidth - 4;
            int top;
            int mid;
            int low;
            int boxBottom = (low = (mid = (top = itemY + headerOffset + 10 + gap) + rowH + 6) + 18 + 4) + rowH * 2 + 10;
            drawPanelBox(g, slotValues[slotValues[0] + 10], boxX, boxW, top, mid, low, boxBottom, 2236962, 10066295,
                    12303257);
            int textMid = low + (boxBottom - low) / 2;
            if (slotValues[1] == 2)
            {
                setFontColor(0, 16777215);
                drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 79), boxX + boxW / 2, textMid - 2, 33);
                drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 80), boxX + boxW / 2, textMid + 2, 17);
            }
            // The question is the string followed by a space, the price, a space and '?'.
            if (slotValues[1] == 1)
            {
                int length = copyStringToBuffer(0, 90);
                textBuffer[length++] = 32;
                int end = formatNumber(selectedPrice, length, 0, false, true);
                textBuffer[end++] = 32;
                textBuffer[end++] = 63;
                drawCasedText(g, textBuffer, 0, end, boxX + boxW / 2, textMid - 4, 33);
                drawYesNo(g, slotValues[2] == 1, boxX + boxW / 2, boxBottom - rowH / 2 - 6);
            }
        }
        return 0;
    }

    /**
     * Stage selection and stage information panel.
     */
    private static int drawStagePanel(Graphics g, int screen, int id, int text, int x, int y, boolean selected)
    {
        int border = menuFrames[10][0] & 0xff;
        int left = itemX;
        int w = itemWidth;
        int top = itemY + 3 * (fontLineHeights[0] + 6);
        int h = itemBottom - top;
        int right = left + w;
        int free;
        int gap;
        // Vertical gap between the four rows, at most 3.
        if ((gap = (free = h - 50) / 5) > 3) gap = 3;
        int statusY;
        int messageY;
        int infoY;
        int titleY = (infoY = (messageY = (statusY = top + h - gap - 10) - gap - 23) - gap - 10) - gap - 10;
        if (screen == 28 && selected)
        {
            drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 4, 1, 3, left + 2, left + w - 5, titleY, true);
            drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 0, 1, 3, left - 3, left + w + 3, infoY, false);
        }
        int frameLeft = left - left / 2;
        int frameRight = right + left / 2;
        int frameTop = messageY;
        int frameBottom = messageY + 23;
        if (selected || screen == 27) drawFrame(g, frameLeft, frameTop, frameRight, frameBottom);
        int length = copyStringToBuffer(0, 70);
        // Progress text: label, then the digit for stage wins (plus one for a finished
        // tournament), then "/8". Seven wins and a finished tournament give "8/8".
        textBuffer[length] = (byte) (48 + stageWins[currentStage]);
        if (tournamentRound[currentStage] == 3) textBuffer[length]++;
        length++;
        textBuffer[length] = 47;
        length++;
        textBuffer[length] = 56;
        setFontColor(0, 16777215);
        length++;
        drawCasedText(g, textBuffer, 0, length, left + 2, statusY + 5, 6);
        int moneyLength = formatNumber(budget, copyStringToBuffer(0, 71), 0, false, true);
        drawCasedText(g, textBuffer, 0, moneyLength, right - 2, statusY + 5, 10);
        int stageName = MatchCanvas.readUnsignedByte(teamData, stageTableOffset + currentStage * 4);
        // Record of the current stage opponent within the stage's seven teams.
        int teamEntry = teamTableOffset + currentStage * 7 * 6 + stageOpponent[currentStage] * 6;
        if (screen == 27 && id == 30)
        {
            int stripHeight = 14 + menuFrames[5][1] + border * 2;
            int areaTop = itemY;
            int areaHeight;
            int room = (areaHeight = messageY - areaTop) - stripHeight;
            int titleTop = areaTop + room / 2;
            drawSpriteStrip(g, menuImages[6], menuFrames[6], 4, 0, 1, 2, itemX + 5, itemRight - 4, titleTop, true);
            setFontColor(0, 526344);
            drawEntryText(g, findChunkItemOffset(4, stageName), 64, titleTop + 5, 3);
            setFontColor(0, 16777215);
            drawEntryText(g, findChunkItemOffset(6, stageName), left + w / 2, messageY + 11, 3);
            int flagX;
            int boxLeft = (flagX = 64 - menuFrames[5][0] * 3 / 2 - 8) - border;
            int boxRight = flagX + menuFrames[5][0] * 3 + 16 + border;
            int boxTop;
            int boxBottom = (boxTop = areaTop + room / 2 + 10 + 4) + menuFrames[5][1] + border * 2;
            drawFrame(g, boxLeft, boxTop, boxRight, boxBottom);
            int flagY = boxTop + border;
            // The initial values are replaced by byte 0 of each stage record.
            byte[] flags = {6, 16, 2, 12, 8, 10, 7, 11, 15, 5};
            for (int k = 0; k < 10; k++)
                flags[k] = (byte) MatchCanvas.readUnsignedByte(teamData, stageTableOffset + k * 4);
            drawFlagStrip(g, flagX, flagY, menuFrames[5][0] + 8, currentStage, flags, 0, 10, true);
            int cellX = flagX;
            // Three cells show the previous, current and next stage, with wrap-around.
            int stage = (currentStage - 1 + 10) % 10;
            for (int k = 0; k < 3; k++)
            {
                // Locked stages get a padlock; the newly unlocked one blinks its padlock during
                // the flash.
                if (stage > unlockedStage || stage == unlockedStage && flashTimer > 0L && now() % 300L < 150L)
                    Util.drawImageAt(g, menuImages[13], cellX + menuFrames[5][0] / 2, flagY + menuFrames[5][1] / 2, 3);
                // A check mark marks stages with a finished tournament and seven wins.
                if (tournamentRound[stage] == 3 && stageWins[stage] == 7)
                    drawCheckmark(g, cellX, flagY, menuFrames[5][0], menuFrames[5][1]);
                if (flashTimer > 0L) needsRedraw = 1;
                stage++;
                stage %= 10;
                cellX += menuFrames[5][0] + 8;
            }
            drawArrowPair(g, boxLeft, boxRight, flagY + (boxBottom - flagY) / 2, 2);
        }
        if (id == 31 && selected)
        {
            setFontColor(0, 526344);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 74), left + 2, titleY + 5, 6);
            drawEntryText(g, findChunkItemOffset(2, MatchCanvas.readUnsignedByte(teamData, teamEntry + 0)), left + 2,
                    infoY + 5, 6);
            int opponentRating = MatchCanvas.readUnsignedByte(teamData, teamEntry + 1);
            drawCasedText(g, textBuffer, 0, formatNumber(opponentRating, 0, 0, false, false), right - 2, infoY + 5, 10);
            setFontColor(0, 16777215);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 75), left + w / 2, messageY + 1 + 5, 3);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 76), left + w / 2, messageY + 1 + 10 + 1 + 5, 3);
        }
        if (id == 32 && selected)
        {
            setFontColor(0, 16777215);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 8), left + w / 2, messageY + 1 + 5, 3);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 77), left + w / 2, messageY + 1 + 10 + 1 + 5, 3);
            setFontColor(0, 526344);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, 81), left + 2, titleY + 5, 6);
            drawEntryText(g, findChunkItemOffset(0, teamNameIndex), left + 2, infoY + 5, 6);
            drawCasedText(g, textBuffer, 0, formatNumber(averageSquadRating(), 0, 0, false, false), right - 2, infoY + 5, 10);
        }
        if (id == 33 && selected)
        {
            setFontColor(0, 526344);
            drawEntryText(g, findChunkItemOffset(7, stageName), left + 2, titleY + 5, 6);
            int minRating = MatchCanvas.readUnsignedByte(teamData, stageTableOffset + currentStage * 4 + 1);
            int ratingLength = formatNumber(minRating, copyStringToBuffer(0, 72), 0, false, true);
            drawCasedText(g, textBuffer, 0, ratingLength, left + 2, infoY + 5, 6);
            int fee = MatchCanvas.readShortLE(teamData, stageTableOffset + currentStage * 4 + 2);
            int feeLength = formatNumber(fee, copyStringToBuffer(0, 71), 0, false, true);
            drawCasedText(g, textBuffer, 0, feeLength, left + 2 + w / 2, infoY + 5, 6);
            int firstLine = 102;
            int secondLine = 103;
            if (tournamentRound[currentStage] == 0)
            {
                if (averageSquadRating() < minRating)
                {
                    firstLine = 82;
                    secondLine = 83;
                }
                else if (budget < fee)
                {
                    firstLine = 79;
                    secondLine = 80;
                }
            }
            if (tournamentRound[currentStage] == 1)
            {
                firstLine = 104;
                secondLine = 105;
            }
            if (tournamentRound[currentStage] == 2)
            {
                firstLine = 106;
                secondLine = 107;
            }
            if (tournamentRound[currentStage] == 3)
            {
                firstLine = 100;
                secondLine = 101;
            }
            setFontColor(0, 16777215);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, firstLine), left + w / 2, messageY + 1 + 5, 3);
            drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, secondLine), left + w / 2, messageY + 1 + 10 + 1 + 5, 3);
        }
        // Returns 1 on screen 27 so its default texts are not drawn.
        if (screen == 27) return 1;
        return 0;
    }

    /**
     * Highlight bar behind the selected menu entry.
     */
    private static int drawHighlightBar(Graphics g, int id, int y)
    {
        int left;
        int barLeft = (left = itemX) - fontLineHeights[0] / 2;
        // The bar is extended to the text width plus the cap width when the text is longer than
        // the default bar.
        int barY = y + (fontLineHeights[0] - fontBaseline[0]) / 2 - 5;
        int barRight = 128 - barLeft;
        int capWidth = menuFrames[2][4] & 0xff;
        int width = measureEntryWidth(0, findChunkOffset(id, 0));
        if (itemX + width > barRight - capWidth - 2) barRight = itemX + width + capWidth + 2;
        drawSpriteStrip(g, menuImages[2], menuFrames[2], 4, -1, 0, 1, barLeft, barRight, barY, false);
        return 0;
    }

    /**
     * Player info box: name, position, rating circle and best skill icon.
     */
    private static void drawPanelBox(Graphics g, int player, int x, int w, int top, int split, int bottom,
            int extraBottom, int outer, int middle, int inner)
    {
        // With extraBottom positive the box grows to it, and a third band is drawn between bottom
        // and extraBottom.
        int h = bottom - top;
        if (extraBottom > 0) h = extraBottom - top;
        g.setColor(outer);
        g.fillRect(x, top, w, h);
        // Three nested rectangles, each inset by one pixel, form the border.
        x++;
        top++;
        w -= 2;
        h -= 2;
        g.setColor(middle);
        g.fillRect(x, top, w, h);
        x++;
        top++;
        w -= 2;
        h -= 2;
        g.setColor(inner);
        g.fillRect(x, top, w, h);
        x++;
        top++;
        w -= 2;
        if (extraBottom > 0)
            extraBottom -= 3;
        else
            bottom -= 3;
        int headerH = split - top;
        int bodyH = bottom - split;
        int extraH = extraBottom - bottom;
        g.setColor(12303257);
        g.fillRect(x, top, w, headerH);
        g.setColor(14540236);
        g.fillRect(x, split, w, bodyH);
        if (extraH > 0)
        {
            g.setColor(12303257);
            g.fillRect(x, bottom, w, extraBottom - bottom);
        }
        setFontColor(0, 16777215);
        loadPlayerRecord(player);
        drawCasedText(g, teamData, selectedInfo[9], selectedInfo[8], x + w / 2, top + headerH - 1, 33);
        int leftX = x + w / 6;
        int centerX = x + w / 2;
        int rightX = x + w * 5 / 6;
        int midY = split + bodyH / 2;
        drawEntryText(g, findChunkItemOffset(8, selectedInfo[1]), leftX, midY, 3);
        g.setColor(88, 88, 82);
        // Four concentric circles form the rating badge, which shows the rating in two digits.
        g.fillArc(centerX - 9 - 1, midY - 9 - 1, 20, 20, 0, 360);
        g.setColor(241, 241, 235);
        g.fillArc(centerX - 9, midY - 9, 18, 18, 0, 360);
        g.setColor(56, 3, 0);
        g.fillArc(centerX - 9 + 1, midY - 9 + 1, 16, 16, 0, 360);
        g.setColor(9177088);
        g.fillArc(centerX - 9 + 2, midY - 9 + 2, 14, 14, 0, 360);
        setFontColor(0, 526344);
        drawCasedText(g, textBuffer, 0, formatNumber(selectedInfo[10], 0, 2, false, false), centerX, midY, 3);
        int icon = pickBestSkill();
        Util.drawSprite(g, menuImages[9], menuFrames[9], icon, rightX, midY, 4, 3);
        setFontColor(0, 16777215);
    }

    /**
     * One match box of the tournament bracket.
     */
    private static void drawBracketMatch(Graphics g, int x1, int y1, int x2, int y2, boolean leftLine,
            boolean rightLine, int teamA, int teamB, int round)
    {
        // Two stacked boxes, centred in the cell and as wide as string 94 plus 4.
        int boxH = fontLineHeights[0] + fontBaseline[0] + 4;
        int boxY = y1 + (y2 - y1 - boxH * 2) / 2;
        int boxW = 4 + measureEntryWidth(0, findChunkOffset(94, 0));
        int boxX = x1 + (x2 - x1 - boxW) / 2;
        int group = 3;
        int nameA;
        // -2 names the player's custom team from group 1 in a different box colour; other teams
        // come from group 3.
        if (teamA == -2)
        {
            group = 1;
            nameA = MenuSystem.teamNameIndex;
        }
        else
        {
            int entry = teamTableOffset + teamA * 6;
            nameA = MatchCanvas.readUnsignedByte(teamData, entry + 0);
        }
        int entryB = teamTableOffset + teamB * 6;
        int nameB = MatchCanvas.readUnsignedByte(teamData, entryB + 0);
        g.setColor(140, 8, 0);
        setFontColor(0, 526344);
        if (group == 3)
        {
            g.setColor(221, 221, 204);
            setFontColor(0, 16777215);
        }
        g.fillRect(boxX, boxY, boxW, boxH);
        g.setColor(0);
        g.drawRect(boxX, boxY, boxW, boxH);
        if (round <= tournamentRound[currentStage])
            drawEntryText(g, findChunkItemOffset(group, nameA), boxX + boxW / 2, boxY + 2, 17);
        int lowerY = boxY + boxH;
        g.setColor(221, 221, 204);
        g.fillRect(boxX, lowerY, boxW, boxH);
        g.setColor(0);
        g.drawRect(boxX, lowerY, boxW, boxH);
        if (round <= tournamentRound[currentStage])
        {
            setFontColor(0, 16777215);
            drawEntryText(g, findChunkItemOffset(3, nameB), boxX + boxW / 2, lowerY + 2, 17);
        }
        // Connector lines run from the cell edges to the boxes at the line where the two boxes
        // meet.
        if (leftLine)
        {
            g.setColor(16777215);
            g.drawRect(x1, lowerY - 1, boxX - x1 - 1, 1);
        }
        if (rightLine)
        {
            g.setColor(16777215);
            g.drawRect(boxX + boxW + 1, lowerY - 1, x2 - (boxX + boxW + 1), 1);
        }
    }

    /**
     * Draws the yes or no answer between selection arrows.
     */
    private static void drawYesNo(Graphics g, boolean yes, int x, int y)
    {
        // The arrows are spaced by the wider of the two labels, so they do not move when the
        // answer toggles.
        int width = measureEntryWidth(0, findChunkOffset(67, 0));
        int otherWidth;
        if ((otherWidth = measureEntryWidth(0, findChunkOffset(35, 0))) > width) width = otherWidth;
        int label = 35;
        if (yes) label = 67;
        drawCasedText(g, textBuffer, 0, copyStringToBuffer(0, label), x, y, 3);
        drawArrowPair(g, x - width / 2, x + width / 2, y, 2);
    }

    /**
     * Draws a horizontal strip from a left cap, a repeated middle frame and a right cap.
     */
    public static void drawSpriteStrip(Graphics g, Image image, byte[] frames, int stride, int leftFrame,
            int middleFrame, int rightFrame, int x1, int x2, int y, boolean outside)
    {
        // With outside set, the caps are placed beyond x1 and x2 instead of inside them.
        if (outside)
        {
            if (leftFrame >= 0) x1 -= frames[leftFrame * stride] & 0xff;
            if (rightFrame >= 0) x2 += frames[rightFrame * stride] & 0xff;
        }
        if (leftFrame >= 0)
        {
            Util.drawSprite(g, image, frames, leftFrame, x1, y, stride, 0);
            x1 += frames[leftFrame * stride] & 0xff;
        }
        if (rightFrame >= 0)
        {
            x2 -= frames[rightFrame * stride] & 0xff;
            Util.drawSprite(g, image, frames, rightFrame, x2, y, stride, 0);
        }
        // Middle tiles repeat while a whole tile fits, and a final tile ends flush at x2,
        // overlapping the previous one. For caps of 4, a middle of 8 and a span of 0-40, tiles
        // land at 4, 12, 20 and 28.
        int middleWidth = frames[middleFrame * stride] & 0xff;
        for (; x1 + middleWidth < x2; x1 += frames[middleFrame * stride] & 0xff)
            Util.drawSprite(g, image, frames, middleFrame, x1, y, stride, 0);
        Util.drawSprite(g, image, frames, middleFrame, x2 - middleWidth, y, stride, 0);
        // Leaves the clip at full screen for the caller.
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws a tiled window frame with a filled interior.
     */
    private static void drawFrame(Graphics g, int left, int top, int right, int bottom)
    {
        g.setClip(0, 0, 128, 160);
        // Frames 0, 2, 5 and 7 are the corners, 1 and 6 the top and bottom edges, 3 and 4 the
        // sides; edge tiles are tiled, and the last one is pulled back to end at the corner.
        int tile = menuFrames[10][0] & 0xff;
        Util.drawSprite(g, menuImages[10], menuFrames[10], 0, left, top, 4, 0);
        Util.drawSprite(g, menuImages[10], menuFrames[10], 2, right - tile, top, 4, 0);
        Util.drawSprite(g, menuImages[10], menuFrames[10], 5, left, bottom - tile, 4, 0);
        Util.drawSprite(g, menuImages[10], menuFrames[10], 7, right - tile, bottom - tile, 4, 0);
        for (int x = left + tile; x < right - tile; x += tile)
        {
            if (x + tile >= right - tile) x = right - tile - tile;
            Util.drawSprite(g, menuImages[10], menuFrames[10], 1, x, top, 4, 0);
            Util.drawSprite(g, menuImages[10], menuFrames[10], 6, x, bottom - tile, 4, 0);
        }
        for (int y = top + tile; y < bottom - tile; y += tile)
        {
            if (y + tile >= bottom - tile) y = bottom - tile - tile;
            Util.drawSprite(g, menuImages[10], menuFrames[10], 3, left, y, 4, 0);
            Util.drawSprite(g, menuImages[10], menuFrames[10], 4, right - tile, y, 4, 0);
        }
        int innerLeft = left + tile;
        int innerRight = right - tile;
        int innerBottom = bottom - tile;
        // The interior is tiled with the left half of frame 4's sheet area, half a tile wide at a
        // time.
        for (int y = top + tile; y < innerBottom; y += tile)
        {
            if (y + tile >= innerBottom) y = innerBottom - tile;
            for (int x = innerLeft; x < innerRight; x += tile / 2)
            {
                if (x + tile / 2 >= innerRight) x = innerRight - tile / 2;
                g.setClip(x, y, (menuFrames[10][16] & 0xff) / 2, menuFrames[10][17] & 0xff);
                g.drawImage(menuImages[10], x - (menuFrames[10][18] & 0xff), y - (menuFrames[10][19] & 0xff), 20);
            }
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws left and right selection arrows beside a span.
     */
    private static void drawArrowPair(Graphics g, int left, int right, int y, int anchor)
    {
        g.setClip(0, 0, 128, 160);
        // Anchor 2 centres the arrows on y; anchor 32 puts their bottom at y.
        if (anchor == 2) y -= menuFrames[8][1] / 2;
        if (anchor == 32) y -= menuFrames[8][1];
        // Frame 0 sits left of the span by 4/3 of its width; frame 1 sits a third of its width
        // right of the span.
        Util.drawSprite(g, menuImages[8], menuFrames[8], 0, left - menuFrames[8][0] * 4 / 3, y, 4, 0);
        Util.drawSprite(g, menuImages[8], menuFrames[8], 1, right + menuFrames[8][0] / 3, y, 4, 0);
    }

    /**
     * Draws a team name (mode 0: national team, 1: custom team, 2: stage opponent) and a value on the right.
     */
    private static void drawTeamHeader(Graphics g, int team, int x, int right, int y, int mode, int value)
    {
        setFontColor(0, 526344);
        if (mode == 0)
            drawEntryText(g, findChunkItemOffset(4, MatchCanvas.readUnsignedByte(teamData, flagTableOffset + team)), x, y, 6);
        if (mode == 1) drawEntryText(g, findChunkItemOffset(0, teamNameIndex), x, y, 6);
        if (mode == 2)
        {
            int entry = teamTableOffset + currentStage * 7 * 6 + stageOpponent[currentStage] * 6;
            int name = MatchCanvas.readUnsignedByte(teamData, entry + 0);
            // In a tournament the opponent is the team paired with the player in the current
            // round.
            if (gameMode == 34)
            {
                int[] opponentSlots = {1, 17, 25};
                name = MatchCanvas.readUnsignedByte(teamData,
                        teamTableOffset + currentResults[opponentSlots[tournamentRound[currentStage]]] * 6 + 0);
            }
            drawEntryText(g, findChunkItemOffset(2, name), x, y, 6);
        }
        // The value is right-aligned at right.
        drawCasedText(g, textBuffer, 0, formatNumber(value, 0, 0, false, false), right, y, 10);
    }

    /**
     * Draws three flags around the selected one, the middle one optionally highlighted.
     */
    private static void drawFlagStrip(Graphics g, int x, int y, int step, int selected, byte[] table, int offset,
            int count, boolean highlight)
    {
        g.setClip(0, 0, 128, 160);
        for (int k = 0; k < 3; k++)
        {
            // Cells show entries selected-1, selected and selected+1 modulo count, so selected 0
            // of 10 shows 9, 0 and 1; frame 19 is overlaid on the middle cell when highlighted.
            Util.drawSprite(g, menuImages[5], menuFrames[5], table[offset + (selected + k + count - 1) % count] & 0xff, x,
                    y, 4, 0);
            g.setColor(0);
            g.drawRect(x, y, menuFrames[5][0] - 1, menuFrames[5][1] - 1);
            if (k == 1 && highlight) Util.drawSprite(g, menuImages[5], menuFrames[5], 19, x - 2, y - 2, 4, 0);
            x += step;
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * The four picked players of one side.
     */
    private static void drawPlayerList(Graphics g, int side, int selected, int x, int w, int y, int step, int h,
            int padding, boolean showRating)
    {
        for (int k = 0; k < 4; k++)
        {
            int player;
            loadPlayerRecord(player = pickedTeamIndices[side][k]);
            g.setColor(221, 221, 204);
            // The custom player and goalkeepers get their own row colours; the selected row gets
            // arrows and inverted colours.
            if (player == -1) g.setColor(187, 187, 170);
            if (selectedInfo[1] == 0) g.setColor(187, 187, 136);
            if (k == selected) drawArrowPair(g, x, x + w, y + h / 2, 2);
            g.fillRect(x, y, w, h);
            g.setColor(1254450);
            g.drawRect(x, y, w, h);
            setFontColor(0, 16777215);
            if (k == selected)
            {
                g.setColor(526344);
                g.fillRect(x, y, w, h);
                setFontColor(0, 526344);
            }
            drawCasedText(g, teamData, selectedInfo[9], selectedInfo[8], x + padding + 2, y + h - 1, 36);
            if (showRating)
                drawCasedText(g, textBuffer, 0, formatNumber(selectedInfo[10], 0, 0, false, false), x + w - padding,
                        y + h - 1, 40);
            y += step;
        }
    }

    /**
     * Averages the capped ratings of all eight squad rows, rounding down; row 7 counts as the
     * custom player once its id is -1.
     */
    private static int averageSquadRating()
    {
        int total = 0;
        for (int k = 0; k < 8; k++)
        {
            loadPlayerRecord(squad[k][0]);
            total += selectedInfo[10];
        }
        return total / 8;
    }

    /**
     * Icon of the strongest skill of the loaded player; 0 for a goalkeeper.
     */
    private static int pickBestSkill()
    {
        // Strictly greater keeps the first of equal skills; icons 1-5 follow skills 3-7, and the
        // icon is 1 if all are 0.
        int icon = 1;
        int best = 0;
        for (int k = 3; k <= 7; k++)
        {
            if (selectedInfo[k] > best)
            {
                best = selectedInfo[k];
                icon = k - 3 + 1;
            }
        }
        if (selectedInfo[1] == 0) icon = 0;
        return icon;
    }

    /**
     * Averages the capped ratings of four players, rounding down; each call overwrites
     * selectedInfo.
     */
    private static int averageRating(int first, int second, int third, int fourth)
    {
        loadPlayerRecord(first);
        int total = selectedInfo[10];
        loadPlayerRecord(second);
        total += selectedInfo[10];
        loadPlayerRecord(third);
        total += selectedInfo[10];
        loadPlayerRecord(fourth);
        return (total + selectedInfo[10]) / 4;
    }

    /**
     * Looks up a player name: result[0] = offset in teamData, result[1] = length.
     */
    private static void lookupName(int id, int[] result)
    {
        // The name table holds one little-endian short per id, giving the offset of a
        // length-prefixed name.
        int offset = MatchCanvas.readShortLE(teamData, nameTableOffset + 2 * id);
        result[1] = MatchCanvas.readShortLE(teamData, offset);
        result[0] = offset + 2;
    }

    /**
     * Picks a random winner of a computer match, weighted by team strength.
     */
    private static void simulateMatch(byte teamA, byte teamB)
    {
        // Each team's rating byte plus Util.randomInt(10) is compared, and team A wins ties. The
        // winner gets 5 goals and the loser 0-3 from the low two random bits.
        simulatedResult[0] = teamA;
        simulatedResult[1] = 5;
        simulatedResult[2] = (byte) (Util.nextRandom() & 3);
        if (MatchCanvas.readUnsignedByte(teamData, teamTableOffset + teamB * 6 + 1) + Util.randomInt(10)
            > MatchCanvas.readUnsignedByte(teamData, teamTableOffset + teamA * 6 + 1) + Util.randomInt(10))
        {
            simulatedResult[0] = teamB;
            simulatedResult[1] = (byte) (Util.nextRandom() & 3);
            simulatedResult[2] = 5;
        }
    }

    /**
     * Resets the career progress and saves it.
     */
    private static void resetGameState()
    {
        // Starts a new career: budget 2000, stages up to 2 unlocked, name "A".
        teamCreated = 0;
        unlockedStage = 2;
        budget = 2000;
        teamNameIndex = 0;
        currentStage = 0;
        for (int k = 0; k < 12; k++)
            playerName[k] = 0;
        // Name length 1, with its only letter at byte 2.
        playerName[0] = 1;
        playerName[2] = 65;
        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
                squad[row][col] = 0;
        }
        for (int k = 0; k < 10; k++)
        {
            stageWins[k] = 0;
            tournamentRound[k] = 0;
            stageOpponent[k] = 0;
        }
        // Saved at once so the reset persists.
        saveRecordData();
    }

    /**
     * Loads a player's name and stats into selectedInfo; -1 is the custom player.
     */
    private static void loadPlayerRecord(int id)
    {
        // The custom player is built from playerName and squad row 7. Its name is written into
        // teamData at customNameOffset+10, so drawers use the same offset and length form as for
        // other players.
        if (id == -1)
        {
            selectedInfo[0] = -2;
            selectedInfo[8] = playerName[0];
            selectedInfo[9] = customNameOffset + 10;
            for (int k = 0; k < 10; k++)
                teamData[selectedInfo[9] + k] = playerName[k + 2];
            for (int k = 1; k <= 7; k++)
                selectedInfo[k] = squad[7][k];
            selectedInfo[10] = selectedInfo[2];
            if (selectedInfo[10] > 99) selectedInfo[10] = 99;
            return;
        }
        // Player records are 8 bytes: a name id, then seven values copied to selectedInfo 1-7.
        int offset = playerTableOffset + id * 8;
        int name = MatchCanvas.readUnsignedByte(teamData, offset + 0);
        selectedInfo[0] = name;
        lookupName(name, nameRef);
        selectedInfo[9] = nameRef[0];
        selectedInfo[8] = nameRef[1];
        offset++;
        for (int k = 1; k <= 7; k++)
        {
            selectedInfo[k] = MatchCanvas.readUnsignedByte(teamData, offset);
            offset++;
        }
        // The displayed rating is value 2 capped at 99.
        selectedInfo[10] = selectedInfo[2];
        if (selectedInfo[10] > 99) selectedInfo[10] = 99;
    }

    /**
     * Fills matchSetup with the emblems and venue of the coming match.
     */
    private static void updateMatchSetup()
    {
        // Mode 1 uses the two national flags (sheet 5) and the chosen venue; other modes use the
        // user icons (sheet 11) and the current stage as the venue.
        if (gameMode == 1)
        {
            matchSetup[0] = 5;
            matchSetup[1] = MatchCanvas.readUnsignedByte(teamData, flagTableOffset + selectedTeams[0]);
            matchSetup[2] = MatchCanvas.readUnsignedByte(teamData, flagTableOffset + selectedTeams[1]);
            matchSetup[3] = 8;
            matchSetup[4] = matchSetup[1];
            matchSetup[5] = matchSetup[2];
            matchSetup[7] = venueIndex;
            matchSetup[6] = MatchCanvas.readUnsignedByte(teamData, venueTableOffset + venueIndex * 1);
            matchSetup[11] = matchSetup[1];
            matchSetup[12] = matchSetup[2];
        }
        else
        {
            matchSetup[0] = 11;
            matchSetup[1] = 1;
            matchSetup[2] = 0;
            matchSetup[3] = 8;
            matchSetup[4] = 17;
            matchSetup[5] = 18;
            matchSetup[7] = currentStage;
            matchSetup[6] = MatchCanvas.readUnsignedByte(teamData, stageTableOffset + currentStage * 4);
            matchSetup[11] = 17;
            matchSetup[12] = matchSetup[6];
        }
        // The style depends on entry 6, which must be below 17 to index this table.
        int[] venueStyles = {-1, -1, 4, -1, -1, 1, 0, 1, 3, -1, 0, 0, 4, -1, -1, 3, 2};
        matchSetup[10] = venueStyles[matchSetup[6]];
    }
}

/*
 * Runs a data-driven menu system on a 176x208 screen. A per-menu binary script and a per-language
 * text pack are loaded in stages, and then the records of the current page are interpreted to draw
 * images, sprite frames, boxes, numbers and wrapped text. setState must be called with sub-steps
 * 0, 1..pageCount and pageCount+1 in that order. After that, paint redraws while frameCounter is
 * positive, and processInput runs the focused item's key script, which edits page variables,
 * changes pages or calls the menu-specific hooks. The hooks for menu 1 build team lists, kits,
 * league fixtures, simulated results and lineups, and hand them to the GameEngine. Registers
 * persist in a RecordStore named after the menu number, and all state is static and shared by
 * every call.
 */
import com.cyreria.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so only one menu is live at a time; the constructor exists to bind the
 * engine and create the random source and buffers that the static methods use.
 */
public class MenuRenderer {
    /**
     * When not -1, entering page 1 of menu 1 goes to page 2 instead and stores this value in
     * registers[176].
     */
    public static byte resumeSlot;
    /**
     * Opened with platformRequest by command 5 of menu 1, just before the application is
     * destroyed.
     */
    public static String browseUrl;

    /**
     * Engine that every hook writes match setup, modes and state changes into; set by the
     * constructor, so that constructor must run before setState.
     */
    private static GameEngine game;
    /**
     * processInput advances this on every call, so later random draws depend on how many inputs
     * came before them.
     */
    private static Random random;

    /**
     * Index into the five language codes in loadMenu (0..4); -1 makes loadMenu look up the
     * language saved in the menu 30 record store.
     */
    public static int currentLang = -1;
    /**
     * Language waiting to be written into registers[2] of menu 1; -1 means nothing pending, and
     * enterPage sets it back to -1 once applied.
     */
    public static int savedLang = -1;

    /**
     * Number of repaints still due; paint draws only while it is positive and counts it down, key
     * input sets it to 1 and the last setState step sets it to 10.
     */
    public static int frameCounter;
    /**
     * Current menu number; it picks the script and text file names and the record store name, and
     * is briefly switched to 30 while the language record is saved.
     */
    public static int menuId;

    /**
     * Reused builders for resource names read from the script, which avoids allocating new buffers
     * per chunk.
     */
    private static StringBuffer nameBuffer;
    private static StringBuffer dataBuffer;

    /**
     * Whole menu script, read little-endian: bytes 2-3 locate the page table, 4-5 the link table,
     * 6-7 and 8-9 the bounds of the element block, 12-13 the resource list, and byte 16 holds the
     * default page.
     */
    private static byte[] menuData;
    /**
     * Text pack of the current language; byte 2 plus 2 gives the start of its 16-bit text offset
     * table, and bytes 6-7 give the size of textBuffer.
     */
    private static byte[] pageData;

    /**
     * Cursor of readByte, readPosShort and readPosInt, used while walking page records and their
     * patch blocks.
     */
    private static int readPos;
    /**
     * Second cursor, used by readUnsignedByte, readShort and readInt while parsing page headers
     * and key scripts, so that this parsing does not move readPos.
     */
    private static int skipPos;

    /**
     * Offset of the link table; a type-3 record looks up its target record here by link number.
     */
    private static int headerOffset;
    /**
     * Start of the element block inside menuData; copyRecordBlock copies from here into drawData.
     */
    private static int recordStart;
    /**
     * End of the element block and also the start of the font table, which has 6 bytes per font:
     * chunk, line height, ascent, signed spacing, signed leading, and a palette switch where 255
     * forces palette 0.
     */
    private static int recordEnd;
    /**
     * Offset of the current page's header in menuData, or -1 when the requested page number is
     * past the page table, in which case paint draws nothing.
     */
    private static int bodyStart;
    /**
     * Start of the 16-bit text offsets in pageData that expandText indexes by text id.
     */
    private static int textOffset;

    /**
     * Working copy of the element block, which begins with 16-bit offsets per element index;
     * record patches change it, so it is restored from menuData before each use.
     */
    private static byte[] drawData;

    /**
     * Output of expandText for the element or soft-key label being drawn; sized from pageData
     * bytes 6-7 in loadMenu.
     */
    public static char[] textBuffer;
    public static Graphics gfx;

    /**
     * Number of resource chunks (image, palette, frame table) listed in the script; also the
     * number of middle setState steps.
     */
    public static int pageCount;

    /**
     * For each chunk, one Image per palette, so index [chunk][palette] picks a recoloured copy.
     */
    private static Image[][] images;
    /**
     * Frame table of each chunk; for a font chunk it is a 256-byte character map followed by
     * 6-byte glyph records (width, height, source x, source y, x offset, y offset).
     */
    private static byte[][] sprites;
    /**
     * Bytes per frame record for each chunk, 4 or 6, chosen by detectStride.
     */
    private static byte[] frameSizes;

    /**
     * 128-char scratch area shared by formatNumber output and the current line in wrapText.
     */
    public static char[] charBuf;

    /**
     * Two dynamic text packs reached through text ids 255 (index 0) and 254 (index 1); each one is
     * a count byte followed by entries with a 16-bit length and the characters.
     */
    public static byte[][] textBytes;

    // character count of each wrapped line; bit 16 marks a forced break
    private static int[] wordWidths;

    /**
     * Number of lines produced by the last wrapText call.
     */
    private static int rowCount;
    /**
     * First wrapped line shown by drawWrappedText; it moves by whole pages and is reset to 0 on
     * every page change.
     */
    private static int cursorRow;
    /**
     * Wrapped lines that fit the box height; -1 right after enterPage, until the next wrapText
     * call sets it.
     */
    private static int rowsPerPage;

    /**
     * 256 persistent values saved to and loaded from the record store as 1024 big-endian bytes;
     * also the shared state between pages and the menu hooks.
     */
    public static int[] registers;
    /**
     * 256 page-local values cleared by each enterPage; text placeholders, patches and script ops
     * read them, and copyVariables ties some of them to registers.
     */
    public static int[] variables;

    /**
     * Flags per variable from the page bindings: the low 6 bits give the step limit, 0x80 makes
     * increments and decrements wrap instead of clamp, and 0x40 binds the variable to a register.
     */
    private static byte[] flagBytes;

    /**
     * Number of the focused selectable item, moved by the step fields of the focused item's
     * script.
     */
    private static int selector;
    /**
     * Page header byte 6; when zero every selectable record claims the focus in turn and the
     * selector never moves, otherwise only the record whose number equals selector does.
     */
    private static int hasJump;

    /**
     * True while the focused record's linked record is drawn, so that its focus element and second
     * patch block take effect.
     */
    private static boolean inJump;
    /**
     * Offset in menuData of the focused item's key script, found by runRecord during paint; -1
     * after enterPage, so keys do nothing until the page has been painted once.
     */
    private static int jumpPos;

    /**
     * Page to go back to with script ops 2 and 3; set by ops 0 and 1 before they jump.
     */
    private static int returnPage;

    public static int currentPage;

    /**
     * Two scroll groups of five values (0..4 and 5..9): current index, offset read from the
     * group's table, highest index (-1 when the page has none), a 16-bit header value, and the
     * table's offset in menuData.
     */
    private static int[] counters = new int[10];

    /**
     * Rectangle of the record being run in slots 0..3 (x, y, width, height), and the last
     * container's rectangle in slots 4..7, which computePosition places items within.
     */
    private static int[] transform = new int[8];

    /**
     * Set only when menu 1 is set up; lets type-5 boxes with an alpha byte below 255 be drawn
     * translucently through argbBuffer.
     */
    private static boolean alphaEnabled;

    /**
     * Allocated as 36608 ints, which is 176 times 208, so a translucent box can cover the full
     * screen.
     */
    private static int[] argbBuffer;

    // base letter and accent glyph offset for characters 192..252
    private static byte[] latin1Map = new byte[] {
        65, 24, 65, 30, 65, 18, 65, 12, 65, 6, 0, 0, -58, 0, -57, 0,
        69, 24, 69, 30, 69, 18, 69, 6,
        73, 24, 73, 30, 73, 18, 73, 6, 0, 0, -47, 0, 79, 24, 79, 30,
        79, 18, 79, 12, 79, 6, 0, 0, 0, 0, 85, 24, 85, 30, 85, 18,
        85, 6, 0, 0, 0, 0, -33, 0,
    };

    /**
     * Team database: byte 0 is the league count, followed by 16-bit league offsets, then 4-byte
     * palette entries; each league holds a team count and 16-bit team offsets, and each team
     * record has its player list at offset 30.
     */
    private static byte[] teamData;
    /**
     * Up to 11 home/away pairs of one league round, written by scheduleRound.
     */
    private static byte[][] matchups;
    /**
     * Raw image bytes that game.buildImage recolours with each side's five kit colours.
     */
    private static byte[] shirtImage;
    /**
     * Five colours per side, filled by loadTeamShirts and passed to buildImage and setTeam.
     */
    private static int[][] teamColors;
    /**
     * 11 pairs handed to the engine's computeBounds; computePosition reads the high 16 bits of
     * each pair as row and column on a 160 by 96 grid.
     */
    private static int[][] pairings;

    /**
     * Set by menu 3 commands 2 and 3; restricts squad swaps and turns on the per-slot flag display
     * in buildLineupState.
     */
    public static boolean networkMode;

    // Raised by the canvas while it builds the match data.
    public static boolean loading;

    // Shirt number by team and squad slot, read by the canvas's match HUD.
    public static byte[][] shirtNumbers;

    /**
     * Option values kept across menu switches by savePageState and applied again by initPage; -1
     * means none has been kept yet.
     */
    private static byte savedOption0 = -1;
    private static byte savedOption1 = -1;

    /**
     * Major, minor and third number parsed from the MIDlet-Version property, shown through
     * variables 200..202 on page 5 of menu 1.
     */
    private static int[] scoreParts = new int[] {
        0, 0, 0
    };

    /**
     * Flag per squad slot used in network mode; swaps move it with the player, and bit 4 marks a
     * player who left the starting eleven.
     */
    public static byte[] teamFlags;
    /**
     * Starter/bench swaps done in network mode; a swap is allowed only while this is at most 2, so
     * at most three are made.
     */
    private static int pendingFlag;

    /**
     * Six images loaded with menu 1 and indexed by league number in drawMatch and moveCursor.
     */
    private static Image[] logoImages;

    /**
     * Row 0 holds one value per player group; rows 1..10 give, per formation (registers[202] + 1),
     * how many of the 20 squad slots get each value, and every row sums to 20, for example
     * 1+4+4+2+9.
     */
    private static int[][] rosterCounts = new int[][] {
        new int[] {
            14993039, 9752252, 10273500, 13279900, 11382189
        },
        new int[] {
            1, 4, 4, 2, 9
        },
        new int[] {
            1, 4, 5, 1, 9
        },
        new int[] {
            1, 5, 4, 1, 9
        },
        new int[] {
            1, 3, 4, 3, 9
        },
        new int[] {
            1, 3, 5, 2, 9
        },
        new int[] {
            1, 4, 3, 3, 9
        },
        new int[] {
            1, 4, 5, 1, 9
        },
        new int[] {
            1, 4, 5, 1, 9
        },
        new int[] {
            1, 4, 4, 2, 9
        },
        new int[] {
            1, 5, 3, 2, 9
        },
    };

    /**
     * Per formation (registers[202]), the 11 position indices copied into variables 30..40 by
     * buildFormation.
     */
    public static byte[][] positionTable = new byte[][] {
        new byte[] {
            0, 1, 2, 4, 5, 6, 7, 9, 10, 14, 16
        },
        new byte[] {
            0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 15
        },
        new byte[] {
            0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 15
        },
        new byte[] {
            0, 2, 3, 4, 6, 7, 9, 10, 14, 15, 16
        },
        new byte[] {
            0, 2, 3, 4, 6, 7, 8, 9, 10, 14, 16
        },
        new byte[] {
            0, 1, 2, 4, 5, 7, 8, 9, 14, 15, 16
        },
        new byte[] {
            0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 15
        },
        new byte[] {
            0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15
        },
        new byte[] {
            0, 1, 2, 4, 5, 7, 8, 9, 12, 14, 16
        },
        new byte[] {
            0, 1, 2, 3, 4, 5, 7, 9, 12, 14, 16
        },
    };

    /**
     * Bit width of the ten packed player fields; they sum to 30, and the top 2 bits of the 32-bit
     * word go into stats[10].
     */
    private static byte[] ratingBits = new byte[] {
        4, 3, 2, 2, 1, 6, 3, 3, 3, 3
    };

    /**
     * Final scale in percent applied to each unpacked field by fillPlayerStats.
     */
    private static int[] ratingScale = new int[] {
        255, 255, 255, 40, 50, 210, 40, 255, 255, 100
    };

    /**
     * Lowest value before scaling for each field; a raw 0 maps to this and the field's all-ones
     * value maps to 100.
     */
    private static int[] ratingBase = new int[] {
        50, 50, 50, 50, 50, 60, 50, 50, 50, 50
    };

    /**
     * Indexed by registers[3] to give game.countdownStart in drawLineups, so registers[3] must be
     * 0, 1 or 2.
     */
    private static byte[] rosterStep = new byte[] {
        3, 5, 7
    };

    /**
     * Scenario entries of 13 ints read by setupMatch and drawLineups at index * 13: home league,
     * home team, away league, away team, minute, two scores, then values copied into variables and
     * match state.
     */
    private static int[] playerData = new int[] {
        0, 8, 0, 18, 27, 0, 2, 0, 1, 0, 4, 48, 80, 3, 4, 0, 0, 22, 0, 1, 1,
        0, 1, 1, 48, 162, 3, 7, 3, 15, 70, 0, 3, 2, 0, 0, 4, 48, 80, 4, 7,
        3, 19, 6, 0, 1, 3, 1, 1, 1, 48, 162, 0, 8, 4, 11, 45, 0, 3, 4, 1, 1,
        4, 48, 80, 4, 7, 4, 12, 67, 0, 3, 5, 0, 0, 4, 48, 80, 2, 8, 4, 11,
        60, 1, 3, 6, 0, 0, 4, 48, 80, 1, 9, 1, 14, 51, 1, 2, 7, 1, 0, 4, 48,
        80, 0xffffffff
    };

    /**
     * For each league (registers[169]) and round (registers[163]), a bitmask of which of the six
     * picks in teamIndexMap may be used as the colour scheme in season mode.
     */
    private static byte[][] teamTable = new byte[][] {
        new byte[] {
            6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 29, 29,
            29, 29, 29, 13, 13, 13, 13, 13, 15, 15, 15, 6, 6, 6
        },
        new byte[] {
            6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13,
            13, 13, 15, 15, 15, 15, 15, 15, 6, 6, 6, 6, 6
        },
        new byte[] {
            6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13,
            13, 13, 15, 15, 15, 15, 15, 15, 6, 6, 6, 6, 6
        },
        new byte[] {
            6, 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 13, 13, 13, 13, 13,
            13, 13, 15, 15, 15, 15, 6, 6, 6, 6, 6, 6, 6
        },
        new byte[] {
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 15, 15, 15,
            16, 15, 15, 15, 15, 6, 6, 6, 6, 6, 6, 6
        },
        new byte[] {
            31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31,
            31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31
        },
    };

    /**
     * Maps a random pick 0..5, accepted by teamTable, to the value stored in game.colorScheme.
     */
    private static byte[] teamIndexMap = new byte[] {
        0, 4, 2, 1, 0, 3
    };

    /**
     * Must run before any static method is used: it binds the engine and creates the random source
     * and the name buffers, and resets both language fields so the first loadMenu reads the saved
     * language.
     */
    public MenuRenderer(GameEngine gameengine) {
        currentLang = -1;
        savedLang = -1;
        game = gameengine;
        random = new Random();
        nameBuffer = new StringBuffer(32);
        dataBuffer = new StringBuffer(32);
        teamFlags = new byte[20];
    }

    /**
     * Loads the text pack for a menu in the current language and sizes textBuffer from it; it
     * needs registers to be allocated, since it may read the saved language into them.
     */
    private static boolean loadMenu(int menu) {
        int requested = menu;

        // Drops the old pack and asks for collection before reading the new one, so two packs are
        // never held at once.
        if (pageData != null)
        {
            pageData = null;

            System.gc();
        }

        try
        {
            if (currentLang < 0)
            {
                menuId = 30;

                if (loadRecordRegisters() == 0)
                {
                    savedLang = currentLang = registers[2];

                    game.selectedIndex = 0;
                } else
                {
                    currentLang = 0;

                    game.selectedIndex = 1;
                }
            }
        }
        catch(Exception exception) {
            // Any failure falls back to language 0, or to a pending saved language when there is
            // one.
            currentLang = 0;

            if (savedLang >= 0)
            {
                currentLang = savedLang;
            }
        }

        menuId = requested;

        // Menu 1 takes the pending language into registers[2] so its options page shows the active
        // choice.
        if (savedLang >= 0 && menuId == 1)
        {
            registers[2] = currentLang = savedLang;
        }

        char[][] langCodes = {
            {
                'e', 'n'
            },
            {
                'f', 'r'
            },
            {
                'd', 'e'
            },
            {
                'i', 't'
            },
            {
                'e', 's'
            },
        };

        nameBuffer.setLength(0);

        // Writes the two menu digits and the two language letters into the template; for example
        // menu 7 in language 2 gives "/menu07_de.txb".
        nameBuffer.insert(0, "/menu00_en.txb");
        nameBuffer.setCharAt(5, (char)(48 + menuId / 10));
        nameBuffer.setCharAt(6, (char)(48 + menuId % 10));

        nameBuffer.setCharAt(8, langCodes[currentLang][0]);
        nameBuffer.setCharAt(9, langCodes[currentLang][1]);

        pageData = readResource(nameBuffer.toString());

        // The offset table sits 2 bytes past the value in byte 2; the text buffer size is the
        // 16-bit value in bytes 6-7.
        textOffset = (pageData[2] & 0xff) + 2;
        textBuffer = new char[(pageData[6] & 0xff) | (pageData[7] & 0xff) << 8];

        return true;
    }

    /**
     * Loads a menu in steps so the caller can show progress: step 0 allocates state and reads the
     * script, steps 1..pageCount each load one chunk, and step pageCount+1 builds the working data
     * and enters the start page. Any exception stops loading and leaves subId and menuId in the
     * engine's error fields.
     */
    public static void setState(int menu, int subId, int page) {
        try
        {
            if (subId == 0)
            {
                menuId = menu;

                // All per-menu arrays are created fresh here, so every other method assumes step 0
                // has run; release clears them again.
                charBuf = new char[128];
                wordWidths = new int[200];

                variables = new int[256];
                registers = new int[256];
                flagBytes = new byte[256];

                textBytes = new byte[2][512];

                alphaEnabled = false;

                nameBuffer.setLength(0);

                // Same digit substitution as in loadMenu, giving the script name, for example
                // "/menu07.bin".
                nameBuffer.insert(0, "/menu00.bin");
                nameBuffer.setCharAt(5, (char)(48 + menuId / 10));
                nameBuffer.setCharAt(6, (char)(48 + menuId % 10));

                menuData = readResource(nameBuffer.toString());

                if (!loadMenu(menuId)) {
                    return;
                }

                // The resource list starts at the offset in header bytes 12-13, and its first byte
                // is the chunk count.
                readPos = (menuData[12] & 0xff) | (menuData[13] & 0xff) << 8;
                int count = readByte();

                images = new Image[count][];
                sprites = new byte[count][];
                frameSizes = new byte[count];

                pageCount = count;

                // loadTotal and the loadDone values written by later steps let the engine show how
                // far loading has come.
                game.loadTotal = count;

                System.gc();
            } else if (pageCount > 0 && subId > 0 && subId < 1 + pageCount)
            {
                int chunk = subId - 1;

                game.loadDone = chunk;

                int width = -1;
                int height = -1;

                // Each chunk entry is three zero-terminated names (image, palette data, frame
                // table), read in order from readPos; an empty name means that part is absent.
                readString(nameBuffer);
                readString(dataBuffer);

                if (nameBuffer.length() > 0)
                {
                    if (dataBuffer.length() > 0)
                    {
                        byte[] imageBytes = readResource(nameBuffer.toString());
                        byte[] paletteBytes = readResource(dataBuffer.toString());

                        // Bytes 4-5 of the palette file give the size of one palette and the data
                        // after its 8-byte header is split into that many palettes; for example
                        // 104 bytes with size 48 gives 2 images.
                        int paletteSize = (paletteBytes[4] & 0xff) | (paletteBytes[5] & 0xff) << 8;
                        int paletteCount = (paletteBytes.length - 8) / paletteSize;

                        images[chunk] = new Image[paletteCount];

                        for (int n = 0; n < paletteCount; n++)
                        {
                            images[chunk][n] = DataUtil.createImageFromBuffer(imageBytes, paletteBytes, imageBytes.length, n);
                        }

                        imageBytes = null;
                        paletteBytes = null;

                        System.gc();
                    } else
                    {
                        // Without a palette file the image is loaded as a single plain image from
                        // the resource.
                        images[chunk] = new Image[1];
                        images[chunk][0] = GameMIDlet.createMIDletImage(nameBuffer.toString());
                    }

                    width = images[chunk][0].getWidth();
                    height = images[chunk][0].getHeight();
                }

                readString(nameBuffer);

                if (nameBuffer.length() > 0)
                {
                    sprites[chunk] = readResource(nameBuffer.toString());

                    // With no image, width and height stay -1, so a table whose length is a
                    // multiple of both 4 and 6 is read with 6-byte records.
                    frameSizes[chunk] = (byte)detectStride(sprites[chunk], width, height);
                }
            } else if ((pageCount == 0 && subId == 1) || (pageCount > 0 && subId == 1 + pageCount))
            {
                // drawData gets exactly the size of the element block (bytes 8-9 minus bytes 6-7),
                // which copyRecordBlock fills.
                drawData = new byte[((menuData[8] & 0xff) | (menuData[9] & 0xff) << 8) - ((menuData[6] & 0xff) | (menuData[7] & 0xff) << 8)];

                // Registers are cleared before initPage so that only its defaults and any saved
                // record remain.
                for (int i = 0; i < 256; i++)
                {
                    registers[i] = 0;
                }

                initPage(menuId);

                // A page of 0 or below means the default page from header byte 16, so page 0
                // cannot be asked for directly.
                if (page <= 0)
                {
                    page = menuData[16] & 0xff;
                }

                enterPage(page);

                // Outside network mode, menu 1 starts the lineup registers 210..229 from the
                // engine's 20 stored squad flags.
                if (!networkMode && menuId == 1)
                {
                    for (int i = 0; i < 20; i++)
                    {
                        registers[210 + i] = game.flags[i];
                    }
                }

                // Forces ten repaints so the first screens are drawn even without input.
                frameCounter = 10;

                System.gc();
            }
        } catch(Exception exception) {
            game.errorFlag = subId;
            game.errorMenu = menuId;
        }
    }

    /**
     * Frees every per-menu array and image; with flag set, the menu's save hook runs first because
     * it reads registers before they are dropped.
     */
    public static void release(boolean flag) {
        if (flag)
        {
            try {
                savePageState(menuId);
            }
            catch(Exception exception) { }
        }

        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
            {
                if (images[i] != null)
                {
                    for (int j = 0; j < images[i].length; j++)
                    {
                        images[i][j] = null;
                    }
                }

                // The outer entries are cleared even when a chunk had no images, and the frame
                // table of each chunk is dropped in the same pass.
                images[i] = null;

                if (sprites != null)
                {
                    sprites[i] = null;
                }
            }
        }

        images = (Image[][])null;
        sprites = (byte[][])null;
        frameSizes = (byte[])null;
        menuData = (byte[])null;
        pageData = (byte[])null;
        textBuffer = (char[])null;
        drawData = (byte[])null;
        charBuf = (char[])null;
        wordWidths = (int[])null;
        variables = (int[])null;
        registers = (int[])null;
        flagBytes = (byte[])null;
        textBytes = (byte[][])null;
        argbBuffer = (int[])null;

        System.gc();
    }

    public static void setLoading(boolean on) {
        loading = on;
    }

    /**
     * Handles one input: keys is a bit set, and bits handled by the focused item's script are
     * consumed there.
     */
    public static void processInput(int keys) {
        // Advancing the random source per input makes later draws depend on input timing.
        random.nextInt();

        if ((keys & 0x10) != 0)
        {
            // Bit 0x10 also sets 0x40, so script ops and hooks that test 0x40 react to either bit.
            keys |= 0x40;
        }

        runScript(keys);

        // Any key forces one repaint; paint does nothing while frameCounter is 0.
        if (keys != 0)
        {
            frameCounter = 1;
        }
    }

    /**
     * Draws the page while repaints are due: it reads the page header, skips its variable bindings
     * and both scroll groups to reach the root record, runs the record tree, then draws the footer
     * and the two soft-key labels. Exceptions are swallowed so a bad page draws partly instead of
     * stopping the canvas.
     */
    public static void paint(Graphics g) {
        try {
            gfx = g;

            if (frameCounter > 0)
            {
                frameCounter--;

                if (bodyStart >= 0)
                {
                    readPos = bodyStart;
                    // Header bytes 0..5 are font, palette for labels, left and right label text
                    // ids, footer element (255 for none), and margins with the x inset in the low
                    // nibble and the bottom inset in the high nibble.
                    int font = readByte();
                    int frame = readByte();
                    int leftText = readByte();
                    int rightText = readByte();
                    int footer = readByte();
                    int margins = readByte();

                    // Byte 6 is the selection flag already read by enterPage; the three
                    // length-prefixed blocks that follow are the bindings and the two scroll
                    // groups.
                    readByte();

                    int skip = readByte();
                    readPos += skip;

                    skip = readByte();
                    readPos += skip;

                    skip = readByte();
                    readPos += skip;

                    // The record tree starts with a clean element block, since patches from the
                    // last frame are still in drawData.
                    copyRecordBlock();
                    runRecord(0, 0, 0, 0);

                    // The footer element is drawn full width against the bottom edge with its own
                    // measured height; the element block is copied again first because the records
                    // may have patched it.
                    if (footer != 0xff)
                    {
                        copyRecordBlock();

                        int footerOffset = (drawData[(footer << 1) + 0] & 0xff) | (drawData[(footer << 1) + 1] & 0xff) << 8;
                        int footerHeight = measureHeight(footerOffset);

                        drawElement(footerOffset, true, 0, 208 - footerHeight, 176, footerHeight, 0);
                    }

                    // Labels must not be clipped by the last element drawn; 36 anchors at
                    // bottom-left and 40 at bottom-right, each inset by the margins.
                    gfx.setClip(0, 0, 176, 208);

                    int length = expandText(textBuffer, 0, leftText, 0);
                    drawTextLine(margins & 0xf, 208 - (margins >> 4), font, textBuffer, 0, length, frame, 255, 36);

                    length = expandText(textBuffer, 0, rightText, 0);
                    drawTextLine(176 - (margins & 0xf), 208 - (margins >> 4), font, textBuffer, 0, length, frame, 255, 40);
                }
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Reads a whole resource byte by byte into memory; any failure, including a missing resource,
     * returns null.
     */
    private static byte[] readResource(String s) {
        byte[] bytes = null;

        try {
            InputStream inputstream = GameMIDlet.getMIDletResourceAsStream(s);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            for (int i = inputstream.read(); i >= 0; i = inputstream.read())
            {
                bytearrayoutputstream.write(i);
            }

            bytes = bytearrayoutputstream.toByteArray();
            inputstream.close();
        }
        catch(Exception exception) { }

        return bytes;
    }

    /**
     * Reads a zero-terminated string at readPos into the buffer, taking each byte as a char
     * 0..255, and leaves readPos just past the terminator.
     */
    private static String readString(StringBuffer stringbuffer) {
        stringbuffer.setLength(0);

        int i = 0;
        char c;
        while ((c = (char)readByte()) != 0)
        {
            stringbuffer.insert(i++, c);
        }

        return stringbuffer.toString();
    }

    /**
     * Picks the frame record size of a sprite table: 4 bytes (width, height, x, y) or 6. A length
     * that divides by both (a multiple of 12) is read as 4-byte records only if every such record
     * has positive size and lies inside the image; otherwise it is 6. A length that divides by
     * neither is treated as 4.
     */
    private static int detectStride(byte[] frames, int width, int height) {
        int quads = frames.length / 4;
        int sixes = frames.length / 6;

        if (quads * 4 == frames.length && sixes * 6 == frames.length)
        {
            boolean flag = true;

            for (int n = 0; n < frames.length / 4; n++)
            {
                // Example: for a 32x32 image, a record of 16, 16, 20, 0 fails because 20 + 16
                // exceeds 32, which selects 6-byte records.
                int frameWidth = frames[n * 4 + 0] & 0xff;
                int frameHeight = frames[n * 4 + 1] & 0xff;
                int frameX = frames[n * 4 + 2] & 0xff;
                int frameY = frames[n * 4 + 3] & 0xff;

                if (frameWidth <= 0 || frameHeight <= 0 || frameX + frameWidth > width || frameY + frameHeight > height)
                {
                    flag = false;
                    break;
                }
            }

            if (flag)
            {
                return 4;
            } else
            {
                return 6;
            }
        }

        int stride;

        if (quads * 4 == frames.length)
            stride = 4;
        else if (sixes * 6 == frames.length)
            stride = 6;
        else
            stride = 4;

        return stride;
    }

    /**
     * Reads from skipPos, not readPos; used for page headers and key scripts.
     */
    private static int readUnsignedByte() {
        int i = menuData[skipPos] & 0xff;

        skipPos++;

        return i;
    }

    /**
     * Little-endian 16-bit read at skipPos, unsigned.
     */
    private static int readShort() {
        int i = (menuData[skipPos + 0] & 0xff) | (menuData[skipPos + 1] & 0xff) << 8;

        skipPos += 2;

        return i;
    }

    /**
     * Little-endian 32-bit read at skipPos; the top byte keeps its sign.
     */
    private static int readInt() {
        int i = (menuData[skipPos + 0] & 0xff) | (menuData[skipPos + 1] & 0xff) << 8 | (menuData[skipPos + 2] & 0xff) << 16 | (menuData[skipPos + 3] & 0xff) << 24;
        skipPos += 4;

        return i;
    }

    /**
     * Reads from readPos; used for records, patch blocks and the resource list.
     */
    private static int readByte() {
        int i = menuData[readPos] & 0xff;

        readPos++;

        return i;
    }

    /**
     * Little-endian 16-bit read at readPos, unsigned.
     */
    private static int readPosShort() {
        int i = (menuData[readPos + 0] & 0xff) | (menuData[readPos + 1] & 0xff) << 8;

        readPos += 2;

        return i;
    }

    /**
     * Little-endian 32-bit read at readPos; used by copyVariables for binding values.
     */
    private static int readPosInt() {
        int i = (menuData[readPos + 0] & 0xff) | (menuData[readPos + 1] & 0xff) << 8 | (menuData[readPos + 2] & 0xff) << 16 | (menuData[readPos + 3] & 0xff) << 24;

        readPos += 4;

        return i;
    }

    /**
     * Width of palette 0 of a chunk; all palettes of a chunk share its size.
     */
    private static int imageWidth(int i) {
        return images[i][0].getWidth();
    }

    private static int imageHeight(int i) {
        return images[i][0].getHeight();
    }

    /**
     * Adds the top anchor (16) to the horizontal anchor that drawElement chose.
     */
    private static void drawImageAt(int x, int y, int chunk, int index, int anchor) {
        gfx.drawImage(images[chunk][index], x, y, 16 | anchor);
    }

    /**
     * Reads one byte of the frame's record using the stride chosen by detectStride.
     */
    private static int frameWidth(int i, int j) {
        return sprites[i][frameSizes[i] * j + 0] & 0xff;
    }

    private static int frameHeight(int i, int j) {
        return sprites[i][frameSizes[i] * j + 1] & 0xff;
    }

    /**
     * Draws one frame by copying its rectangle from the chosen palette image; only align 1
     * (horizontal centre) moves x left by half the frame width, and every other value draws with
     * the frame's left edge at x.
     */
    private static void drawFrame(int x, int y, int chunk, int frame, int palette, int align) {
        byte[] frames = sprites[chunk];

        int at = frameSizes[chunk] * frame;

        if (align == 1)
        {
            x -= (frames[at + 0] & 0xff) / 2;
        }

        gfx.drawRegion(images[chunk][palette], frames[at + 2] & 0xff, frames[at + 3] & 0xff, frames[at + 0] & 0xff, frames[at + 1] & 0xff, 0, x, y, 0);
    }

    /**
     * Writes one entry of a text into out at pos and returns the number of chars written, not
     * counting a closing NUL that it always adds. Ids 254 and 255 read the dynamic packs; other
     * ids go through pageData's offset table. Entries are skipped by their 16-bit lengths until
     * the wanted one, and an entry number past the count writes nothing and returns 0.
     */
    public static int expandText(char[] out, int pos, int textId, int entry) {
        int written = 0;
        int at;

        byte[] source;

        if (textId >= 254)
        {
            // Id 255 reads textBytes[0] and id 254 reads textBytes[1].
            source = textBytes[1 - (textId - 254)];
            at = 0;
        } else
        {
            source = pageData;
            at = (pageData[textOffset + textId * 2 + 0] & 0xff) | (pageData[textOffset + textId * 2 + 1] & 0xff) << 8;
        }

        int entries = (source[at] & 0xff);
        at++;

        for (int n = 0; n < entries; n++)
        {
            int size = (source[at + 0] & 0xff) | (source[at + 1] & 0xff) << 8;
            at += 2;

            if (n != entry)
            {
                at += size;

                continue;
            }

            int inserted;

            for (int c = 0; c < size; c++)
            {
                // '{' starts a placeholder: type byte and 1-based index
                if (source[at] == 123)
                {
                    // Type 1 puts in variables[index - 1] formatted with up to four digits; any
                    // other type puts in entry index - 1 of text 255. For example the bytes '{',
                    // 1, 3 with variables[2] = 42 write "42".
                    if (source[at + 1] == 1)
                    {
                        inserted = formatNumber(variables[(source[at + 2] - 1) & 0xff], 4, 0);

                        for (int k = 0; k < inserted; k++)
                            out[pos++] = charBuf[k];
                    } else
                    {
                        inserted = expandText(out, pos, 255, (source[at + 2] - 1) & 0xff);
                        pos += inserted;
                    }

                    written += inserted;

                    // A placeholder uses three bytes of the entry, so both the read position and
                    // the loop counter skip the two extra bytes.
                    at += 2;
                    c += 2;
                } else
                {
                    out[pos++] = (char)(source[at] & 0xff);
                    written++;
                }

                at++;
            }

            out[pos] = '\0';

            break;
        }

        return written;
    }

    /**
     * Adds up the advance (glyph width plus the font's signed spacing) of length chars. A last
     * char that is a space or NUL is not counted, accented chars use their base letter, and chars
     * with no glyph (map value 255) use the width of the glyph for code 101.
     */
    public static int measureText(int font, char[] text, int start, int length) {
        int width = 0;
        byte spacing = menuData[recordEnd + font * 6 + 3];
        byte[] glyphs = sprites[menuData[recordEnd + font * 6 + 0] & 0xff];

        for (int pos = start; length > 0; pos++)
        {
            int ch = text[pos] & 0xff;

            if (length == 1 && (ch == 32 || ch == 0))
            {
                break;
            }

            if (ch >= 192 && ch <= 252)
            {
                // Codes 224..252 fold onto the same entries as 192..220 through the 5-bit mask;
                // for example both 201 and 233 use entry 9, base code 69.
                ch = latin1Map[((ch - 192 & 0x1f) << 1) + 0] & 0xff;
            }

            if ((glyphs[ch] & 0xff) != 255)
            {
                width += glyphs[(glyphs[ch] & 0xff) * 6 + 256 + 0] + spacing;
            } else
            {
                width += glyphs[(glyphs[101] & 0xff) * 6 + 256 + 0] + spacing;
            }

            length--;
        }

        return width;
    }

    /**
     * Public entry for other classes: it sets the graphics target first, since drawTextLine draws
     * through the shared gfx field.
     */
    public static void drawText(Graphics g, int x, int y, int font, char[] text, int start, int length, int palette, int color, int anchor) {
        gfx = g;
        drawTextLine(x, y, font, text, start, length, palette, color, anchor);
    }

    /**
     * Draws one line glyph by glyph: for each glyph it clips to the glyph's size and draws the
     * whole font image shifted so that only that glyph shows, at its x offset and height above the
     * baseline. Anchor bit 8 right-aligns and bit 1 centres by the measured width, and 0x20 moves
     * y up by the ascent. The clip is left set to the last glyph drawn.
     */
    private static void drawTextLine(int x, int y, int font, char[] text, int start, int length, int palette, int color, int anchor) {
        int ascent = menuData[recordEnd + font * 6 + 2] & 0xff;
        int spacing = menuData[recordEnd + font * 6 + 3];
        int leading = menuData[recordEnd + font * 6 + 4];

        int paletteIndex;

        if ((menuData[recordEnd + font * 6 + 5] & 0xff) != 255)
            paletteIndex = palette;
        else
            paletteIndex = 0;

        Image image = images[menuData[recordEnd + font * 6 + 0] & 0xff][paletteIndex];
        byte[] glyphs = sprites[menuData[recordEnd + font * 6 + 0] & 0xff];

        // A font chunk without a frame table draws nothing.
        if (glyphs == null)
        {
            return;
        }

        if ((anchor & 9) != 0)
        {
            int width = measureText(font, text, start, length);

            if ((anchor & 8) != 0)
            {
                x -= width;
            } else
            {
                x -= width >> 1;
            }
        }

        if ((anchor & 0x20) != 0)
        {
            y -= ascent;
        }

        int glyphsLength = glyphs.length;

        int baseline = y + ascent;

        for (int pos = start; length > 0; pos++)
        {
            byte accent = 0;
            int ch = text[pos] & 0xff;

            if (ch >= 192 && ch <= 252)
            {
                int mapAt = (ch - 192 & 0x1f) << 1;

                // The second map byte counts back from the end of the glyph table; for example 6
                // selects the last 6-byte record, which is drawn centred above the base glyph.
                accent = latin1Map[mapAt + 1];
                ch = latin1Map[mapAt + 0] & 0xff;
            }

            if ((glyphs[ch] & 0xff) != 255)
            {
                int glyph = (glyphs[ch] & 0xff) * 6 + 256;

                gfx.setClip(x - glyphs[glyph + 4], baseline - glyphs[glyph + 5], glyphs[glyph + 0], glyphs[glyph + 1]);
                gfx.drawImage(image, x - glyphs[glyph + 4] - (glyphs[glyph + 2] & 0xff), baseline - glyphs[glyph + 5] - (glyphs[glyph + 3] & 0xff), 16 | 4);

                if (accent > 0)
                {
                    int accentGlyph = glyphsLength - accent;

                    gfx.setClip(x - glyphs[glyph + 4] + (glyphs[glyph + 0] - glyphs[accentGlyph + 0]) / 2, baseline - glyphs[accentGlyph + 5], glyphs[accentGlyph + 0], glyphs[accentGlyph + 1]);
                    gfx.drawImage(image, x - glyphs[glyph + 4] + (glyphs[glyph + 0] - glyphs[accentGlyph + 0]) / 2 - (glyphs[accentGlyph + 2] & 0xff), baseline - glyphs[accentGlyph + 5] - (glyphs[accentGlyph + 3] & 0xff), 16 | 4);
                }

                x += glyphs[glyph + 0] + spacing;
            } else
            {
                // A char with no glyph still moves x by the width of the glyph for code 101,
                // matching measureText.
                x += glyphs[(glyphs[101] & 0xff) * 6 + 256 + 0] + spacing;
            }

            length--;
        }
    }

    /**
     * Breaks text into lines no wider than width and stores each line's char count in wordWidths,
     * with bit 16 set on lines ended by a backslash; it also sets rowsPerPage and rowCount and
     * returns the total height of all lines. Lines are measured from their copy in charBuf, so a
     * line may hold at most 128 chars.
     */
    private static int wrapText(int font, char[] text, int start, int length, int width, int height) {
        int lineHeight = (menuData[recordEnd + font * 6 + 1] & 0xff) + menuData[recordEnd + font * 6 + 4];

        // For example a line height of 12 in a 40-pixel box gives 3 rows per page.
        rowsPerPage = height / lineHeight;

        int lineStart = 0;
        int breakAt = -1;
        int lines = 0;
        boolean flush = false;

        for (int pos = 0; pos < length; pos++)
        {
            char c = (char)(text[start + pos] & 0xff);

            // Only at a space, a backslash or the last char is the line so far measured; a fit
            // remembers this point as a break, and an overflow flushes the line at the last
            // remembered break.
            if (pos == length - 1 || c == ' ' || c == '\\')
            {
                int lineWidth = measureText(font, charBuf, 0, pos - lineStart);

                if (pos == length - 1)
                {
                    if (lineWidth >= width)
                    {
                        flush = true;
                    }
                } else if (lineWidth < width)
                {
                    breakAt = pos;
                } else
                {
                    flush = true;
                }
            }

            if (c == '\\')
            {
                flush = true;
            }

            charBuf[pos - lineStart] = c;

            if (flush)
            {
                // no space to break at: cut the word where it fits
                if (breakAt == -1)
                {
                    // Moves pos back one char at a time until the part of the line up to pos fits,
                    // and breaks the line after that char.
                    for (; measureText(font, charBuf, 0, pos - lineStart + 1) >= width; pos--) { }

                    breakAt = pos;
                    c = (char)(text[start + pos] & 0xff);
                }

                wordWidths[lines] = breakAt - lineStart + 1;

                if (c == '\\')
                {
                    wordWidths[lines] |= 0x10000;
                }

                // The scan restarts right after the break, so chars already copied after it are
                // copied again for the next line.
                lineStart = breakAt + 1;
                pos = breakAt;
                lines++;
                breakAt = -1;
                flush = false;
            }
        }

        // Whatever follows the last break becomes the final line.
        if (length - lineStart > 0)
        {
            wordWidths[lines] = length - lineStart;
            lines++;
        }

        rowCount = lines;

        return lines * lineHeight;
    }

    /**
     * Line pitch is the font's height plus its signed leading.
     */
    public static int lineHeight(int font) {
        return (menuData[recordEnd + font * 6 + 1] & 0xff) + menuData[recordEnd + font * 6 + 4];
    }

    /**
     * Draws the rows firstRow to firstRow + rowsPerPage - 1 of the last wrapText result, so
     * wrapText must have run on the same text first. Start moves over hidden rows too, which keeps
     * later rows aligned with their chars.
     */
    private static void drawWrappedText(int firstRow, int x, int y, int font, char[] text, int start, int length, int palette, int color, int anchor) {
        int lineHeight = (menuData[recordEnd + font * 6 + 1] & 0xff) + menuData[recordEnd + font * 6 + 4];

        for (int row = 0; row < rowCount; row++)
        {
            int count = wordWidths[row];

            // A row ended by a backslash is drawn without that char, but start still skips over it
            // through the full count.
            if ((count & 0x10000) != 0)
            {
                count = (count & 0xffff) - 1;
            }

            if (row >= firstRow && row < firstRow + rowsPerPage)
            {
                drawTextLine(x, y, font, text, start, count, palette, color, anchor);

                y += lineHeight;
            }

            start += wordWidths[row] & 0xffff;
        }
    }

    /**
     * Writes value into charBuf as decimal with digits places and returns the length. Leading
     * zeros are dropped unless leading is nonzero, the last digit is always written, and a
     * negative value gets a '-' first. For example (-7, 4, 0) gives "-7", (5, 2, 1) gives "05",
     * and 12345 with 4 places gives "2345".
     */
    private static int formatNumber(int value, int digits, int leading) {
        int length = 0;

        if (value < 0)
        {
            charBuf[0] = 45;

            value = -value;
            length = 1;
        }

        int divisor = 1;

        for (int n = digits - 1; n > 0; n--)
        {
            divisor *= 10;
        }

        for (int n = digits; n > 0; n--)
        {
            int digit = value / divisor % 10;

            if (n == 1 || leading != 0 || digit != 0)
            {
                charBuf[length++] = (char)(digit + 48);
                leading = 1;
            }

            divisor /= 10;
        }

        return length;
    }

    // nine-patch style layout: the middle row and column repeat to fill the area
    private static void drawGrid(int offset, int x, int y, int width, int height, int columns, int rows) {
        int[] widths = {0, 0, 0};
        int[] heights = {0, 0, 0};

        // Children start one byte after the type byte; the first pass reads the widths from row 0
        // and the heights from column 0.
        offset++;

        int first = offset;

        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < columns; column++)
            {
                if (row == 0)
                {
                    widths[column] = measureWidth(offset);
                }

                if (column == 0)
                {
                    heights[row] = measureHeight(offset);
                }

                offset += elementSize(offset);
            }
        }

        offset = first;

        int drawY = y;

        for (int row = 0; row < rows; row++)
        {
            int repeatY = 1;

            if (row == 1)
            {
                // The middle row is repeated enough times to fill the height between the fixed
                // rows; for example a height of 60 with row heights 8, 10 and 8 gives (60 - 16) /
                // 10 + 1 = 5 copies, each clipped by drawElement.
                repeatY = (height - (heights[0] + heights[2])) / heights[1] + 1;
            }

            int rowStart = offset;

            for (; repeatY > 0; repeatY--)
            {
                int drawX = x;

                offset = rowStart;

                for (int column = 0; column < columns; column++)
                {
                    int repeatX = 1;

                    if (column == 1)
                    {
                        // Same for the middle column; for example a width of 100 with widths 8, 10
                        // and 8 gives 9 copies.
                        repeatX = (width - (widths[0] + widths[2])) / widths[1] + 1;
                    }

                    for (; repeatX > 0; repeatX--)
                    {
                        drawElement(offset, false, drawX, drawY, widths[column], heights[row], 0);
                        drawX += widths[column];
                    }

                    if (column == 1)
                    {
                        // After the repeats the right column is placed flush with the right edge,
                        // even if the last middle copy ran past it.
                        drawX = x + width - widths[2];
                    }

                    offset += elementSize(offset);
                }

                drawY += heights[row];
            }

            if (row == 1)
            {
                // Likewise the bottom row is set against the bottom edge after the middle rows.
                drawY = y + height - heights[2];
            }
        }
    }

    /**
     * Natural width of an element: its frame or image size, a repeated image's width times its
     * count, the stored width of boxes and text elements, and the sum of three children for a
     * 3-wide or 3x3 grid or the first child's width for a vertical strip. Unknown types give 0.
     */
    private static int measureWidth(int i) {
        int j = 0;

        switch (drawData[i] & 0xff)
        {
        case 1:
            j = frameWidth(drawData[i + 2] & 0xff, drawData[i + 3] & 0xff);
            break;

        case 3:
            j = imageWidth(drawData[i + 2] & 0xff);
            break;

        case 6:
            j = imageWidth(drawData[i + 2] & 0xff) * (drawData[i + 3] & 0xff);
            break;

        case 5:
            j = drawData[i + 2] & 0xff;
            break;

        case 7:
        case 8:
        case 12:
            j = drawData[i + 2] & 0xff;
            break;

        case 4:
        case 10:
            i++;

            for (int k = 0; k < 3; k++)
            {
                j += measureWidth(i);
                i += elementSize(i);
            }

            break;

        case 11:
            i++;

            j += measureWidth(i);
            break;
        }

        return j;
    }

    /**
     * Natural height of an element, matching measureWidth: a vertical strip sums its three
     * children, a horizontal strip uses its first child, and a 3x3 grid sums the first child of
     * each row.
     */
    private static int measureHeight(int i) {
        int j = 0;

        switch (drawData[i] & 0xff)
        {
        case 1:
            j = frameHeight(drawData[i + 2] & 0xff, drawData[i + 3] & 0xff);
            break;

        case 3:
            j = imageHeight(drawData[i + 2] & 0xff);
            break;

        case 6:
            j = imageHeight(drawData[i + 2] & 0xff);
            break;

        case 5:
            j = drawData[i + 3] & 0xff;
            break;

        case 7:
        case 8:
        case 12:
            j = drawData[i + 3] & 0xff;
            break;

        case 11:
            i++;

            for (int k = 0; k < 3; k++)
            {
                j += measureHeight(i);
                i += elementSize(i);
            }

            break;

        case 10:
            i++;

            j += measureHeight(i);
            break;

        case 4:
            i++;

            for (int l = 0; l < 3; l++)
            {
                j += measureHeight(i);

                // Skips the three children of a row, so the next pass measures the first child of
                // the next row.
                for (int i1 = 0; i1 < 3; i1++)
                {
                    i += elementSize(i);
                }
            }

            break;
        }

        return j;
    }

    /**
     * Draws one element into a clipped rectangle; align 1 anchors at the right edge and 2 at the
     * centre. Each leaf type draws only when the byte after its type byte, which patches can
     * change, is nonzero. With flag set a box fills the given rectangle instead of using its own
     * stored size.
     */
    private static void drawElement(int i, boolean flag, int x, int y, int width, int height, int align) {
        gfx.setClip(x, y, width, height);

        int anchor;

        if (align == 1)
        {
            x += width;
            anchor = 8;
        } else if (align == 2)
        {
            x += width / 2;
            anchor = 1;
        } else
        {
            anchor = 4;
        }

        switch (drawData[i] & 0xff)
        {
        case 1:
            if (drawData[i + 1] != 0)
            {
                drawFrame(x, y, (drawData[i + 2] & 0xff), (drawData[i + 3] & 0xff), (drawData[i + 4] & 0xff), anchor);
            }

            break;

        case 3:
            if (drawData[i + 1] != 0)
            {
                drawImageAt(x, y, (drawData[i + 2] & 0xff), (drawData[i + 3] & 0xff), anchor);
            }

            break;

        case 6:
            if (drawData[i + 1] != 0)
            {
                // A repeated image acts as a bar: byte 4 is the maximum and byte 5 the current
                // value, and the clip width is reduced in proportion, for example 4 of 10 on a
                // 60-pixel element shows 24 pixels.
                if ((drawData[i + 5] & 0xff) < drawData[i + 4])
                {
                    width = drawData[i + 5] * width / drawData[i + 4];
                }

                gfx.setClip(x, y, width, height);

                for (int n = (drawData[i + 3] & 0xff); n > 0; n--)
                {
                    drawImageAt(x, y, (drawData[i + 2] & 0xff), (drawData[i + 6] & 0xff), anchor);

                    x += imageWidth((drawData[i + 2] & 0xff));
                }
            }

            break;

        case 5:
            if (drawData[i + 1] != 0)
            {
                if (!flag)
                {
                    width = drawData[i + 2] & 0xff;
                    height = drawData[i + 3] & 0xff;
                }

                // Boxes are clipped to the screen only, not to the element rectangle set above.
                gfx.setClip(0, 0, 176, 208);

                // A negative byte 13 adds a shadow of colour 10..12, offset one pixel down and
                // right.
                if (drawData[i + 13] < 0)
                {
                    gfx.setColor(drawData[i + 10] & 0xff, drawData[i + 11] & 0xff, drawData[i + 12] & 0xff);
                    gfx.fillRect(x + 1, y + 1, width, height);
                }

                // A translucent box fills argbBuffer with alpha byte 14 and colour 4..6 and draws
                // it with blending, without a border; width times height must stay within the
                // 36608 ints of the buffer.
                if (alphaEnabled && (drawData[i + 14] & 0xff) != 255)
                {
                    for (int n = 0; n < width * height; n++)
                    {
                        argbBuffer[n] = (drawData[i + 14] & 0xff) << 24 | (drawData[i + 4] & 0xff) << 16 | (drawData[i + 5] & 0xff) << 8 | (drawData[i + 6] & 0xff) << 0;
                    }

                    gfx.drawRGB(argbBuffer, 0, width, x, y, width, height, true);
                } else
                {
                    gfx.setColor(drawData[i + 4] & 0xff, drawData[i + 5] & 0xff, drawData[i + 6] & 0xff);
                    gfx.fillRect(x, y, width, height);
                    gfx.setColor(drawData[i + 7] & 0xff, drawData[i + 8] & 0xff, drawData[i + 9] & 0xff);
                    gfx.drawRect(x, y, width - 1, height - 1);
                }
            }

            break;

        case 7:
            if (drawData[i + 1] != 0)
            {
                // Text element: byte 4 is the text id, 5 the entry, 6 the font and 7 the palette;
                // the line hangs from the top of the rectangle.
                int length = expandText(textBuffer, 0, drawData[i + 4] & 0xff, drawData[i + 5] & 0xff);
                drawTextLine(x, y, drawData[i + 6] & 0xff, textBuffer, 0, length, (drawData[i + 7] & 0xff), 255, 16 | anchor);
            }

            break;

        case 8:
            if (drawData[i + 1] != 0)
            {
                int length = expandText(textBuffer, 0, drawData[i + 4] & 0xff, drawData[i + 5] & 0xff);
                int textHeight = wrapText(drawData[i + 6] & 0xff, textBuffer, 0, length, width, height);

                // When byte 8 is 0, a block shorter than the box is centred vertically and backed
                // with colour 9..11, unless that colour is the value 0xfffffe, which skips the
                // fill.
                if (drawData[i + 8] == 0)
                {
                    if (textHeight < height)
                    {
                        y += (height - textHeight) / 2;
                        height = textHeight;
                    }

                    gfx.setClip(0, 0, 176, 208);
                    gfx.setColor(drawData[i + 9] & 0xff, drawData[i + 10] & 0xff, drawData[i + 11] & 0xff);

                    if (((drawData[i + 9] & 0xff) << 16 | (drawData[i + 10] & 0xff) << 8 | (drawData[i + 11] & 0xff)) != 0xfffffe)
                    {
                        gfx.fillRect(x - 1, y, width + 4, height);
                    }
                }

                int centerAnchor = 16 | 1;
                int centerX = x + width / 2;

                // Wrapped lines are centred on the middle of the box and start at the current
                // scroll row.
                drawWrappedText(cursorRow, centerX, y, drawData[i + 6] & 0xff, textBuffer, 0, textHeight, (drawData[i + 7] & 0xff), 255, centerAnchor);
            }

            break;

        case 12:
            if (drawData[i + 1] != 0)
            {
                // A number element shows byte 6 as a signed value, with byte 2 giving the digit
                // count and byte 3 the leading-zero switch.
                int length = formatNumber(drawData[i + 6] << 24 >> 24, drawData[i + 2], drawData[i + 3]);

                drawTextLine(x, y, drawData[i + 4] & 0xff, charBuf, 0, length, (drawData[i + 5] & 0xff), 255, 16 | anchor);
            }

            break;

        case 10:
            drawGrid(i, x, y, width, height, 3, 1);
            break;

        case 11:
            drawGrid(i, x, y, width, height, 1, 3);
            break;

        case 4:
            drawGrid(i, x, y, width, height, 3, 3);
            break;
        }
    }

    /**
     * Size in bytes of an element including its type byte: fixed for leaves, and 1 plus the sizes
     * of the children for strips (3 children) and grids (9 children). For example a strip of three
     * type-3 images is 1 + 3 * 4 = 13 bytes. Unknown types give 0.
     */
    private static int elementSize(int i) {
        int j = 0;
        int k = 0;

        switch (drawData[i] & 0xff)
        {
        case 1:
            k = 5;
            break;

        case 3:
            k = 4;
            break;

        case 6:
            k = 7;
            break;

        case 5:
            k = 15;
            break;

        case 7:
            k = 9;
            break;

        case 8:
            k = 13;
            break;

        case 12:
            k = 7;
            break;

        case 10:
        case 11:
            i++;

            j++;

            for (int l = 0; l < 3; l++)
            {
                int size = elementSize(i);

                j += size;
                i += size;
            }

            break;

        case 4:
            i++;

            j++;

            for (int i1 = 0; i1 < 9; i1++)
            {
                int size = elementSize(i);

                j += size;
                i += size;
            }

            break;
        }

        return j + k;
    }

    /**
     * Undoes all patches by copying the untouched element block from menuData back into drawData.
     */
    private static void copyRecordBlock() {
        int i = recordEnd - recordStart;

        System.arraycopy(menuData, recordStart, drawData, 0, i);
    }

    // patches bytes of the draw elements from the script, the variables or the scroll state
    private static void readRecordBlock(boolean flag) {
        // Each patch is an element index, an offset counted from the byte after that element's
        // type byte, a flags byte and optional data. The low 3 bits of the flags give the number
        // of bytes written. With flag false the bytes are only read past, so readPos still ends
        // after the block.
        int count = readByte();

        for (int n = 0; n < count; n++)
        {
            int element = readByte();
            int target = readByte() + 1 + ((drawData[(element << 1) + 0] & 0xff) | (drawData[(element << 1) + 1] & 0xff) << 8);

            int flags = readByte();
            int variable = 0;

            if ((flags & 0xc0) != 0)
            {
                variable = readByte();
            }

            for (int k = 0; k < (flags & 7); k++)
            {
                int value;

                if ((flags & 0x40) != 0)
                {
                    value = 0;

                    // 0x40 writes 1 when there is more to scroll: a second scroll group with
                    // entries, or wrapped text longer than one page.
                    if (counters[7] > 0 || rowCount > rowsPerPage)
                    {
                        value = 1;
                    }
                } else if ((flags & 0x80) != 0)
                {
                    // 0x80 writes the variable's bytes highest first; for example two bytes of
                    // 0x0102 write 1 and then 2.
                    value = variables[variable] >> (((flags & 7) - 1 - k) * 8) & 0xff;
                } else
                {
                    value = readByte();
                }

                if (flag)
                {
                    drawData[target] = (byte)value;
                }

                target++;
            }
        }
    }

    /**
     * Runs one record at readPos and, recursively, its children, and returns the next
     * selectable-item number. Records with type bits below 2 are containers with an optional
     * element, 2 is a positioned element, and 3 is a link that applies patches and runs a linked
     * record. The index goes up once per selectable link, in draw order, and that number is what
     * the selector is compared against.
     */
    private static int runRecord(int index, int clipFlags, int offsetX, int offsetY) {
        int[] rect = transform;

        int flags = readByte();

        for (int n = 0; n < 4; n++)
        {
            rect[n] = readPosShort();
        }

        // Inside a scrolled list a child moves by both scroll offsets, and a child whose y falls
        // outside 0 to the group's extent is marked hidden with bit 2, which its own children
        // inherit.
        if ((clipFlags & 1) != 0)
        {
            clipFlags = 0;

            rect[0] -= counters[1];
            rect[1] -= counters[6];

            if (rect[1] < 0 || rect[1] >= counters[8])
            {
                clipFlags = 2;
            }
        }

        rect[0] += offsetX;
        rect[1] += offsetY;

        int baseX = rect[0];
        int baseY = rect[1];

        int element;
        int children;
        int mode;

        if ((flags & 3) < 2)
        {
            int focusElement = 255;

            element = 255;
            children = readByte();

            if ((flags & 0x80) != 0)
            {
                element = readByte();
            }

            if ((flags & 0x40) != 0)
            {
                focusElement = readByte();
            }

            // While the focused link is being run, a container with a focus element draws that
            // element instead of its normal one.
            if (inJump && focusElement != 255)
            {
                element = focusElement;
            }

            // The byte after flag 0x20 is read and ignored; the flag makes all children scroll
            // with the lists.
            if ((flags & 0x20) != 0)
            {
                readByte();

                clipFlags = 1;
            }

            if ((flags & 0x10) != 0)
            {
                baseX -= counters[1];
            }

            // Stores this container's rectangle in slots 4..7, so computePosition places child
            // elements inside it.
            System.arraycopy(rect, 0, rect, 4, 4);

            mode = 0;
        } else
        {
            if ((flags & 3) == 3)
            {
                int link = readByte();

                // The link's own patch block applies on a fresh copy of the element block.
                copyRecordBlock();
                readRecordBlock(true);

                if ((flags & 0x80) != 0)
                {
                    // A selectable link takes the focus when the page has no selection or its
                    // number matches selector; jumpPos then points at its 4-byte step word, which
                    // runScript reads next.
                    if (hasJump == 0 || selector == index)
                    {
                        inJump = true;
                        jumpPos = readPos;
                    }

                    readPos += 4;

                    int skip = readByte();

                    readPos += skip;

                    index++;
                }

                int saved = readPos;

                // Jumps to the linked record through the link table; its patch block applies only
                // while this link has the focus, and the element block and readPos are restored
                // afterwards for the next sibling.
                readPos = (menuData[headerOffset + link * 2 + 0] & 0xff) | (menuData[headerOffset + link * 2 + 1] & 0xff) << 8;

                readByte();
                readRecordBlock(inJump);

                runRecord(index, clipFlags, baseX, baseY);

                inJump = false;

                copyRecordBlock();

                readPos = saved;

                return index;
            }

            element = readByte();
            mode = readByte();
            children = 0;
        }

        if (element != 255 && (clipFlags & 2) == 0)
        {
            int offset = (drawData[(element << 1) + 0] & 0xff) | (drawData[(element << 1) + 1] & 0xff) << 8;

            // The high bits of mode choose a computed position slot, and the low two bits choose
            // the alignment.
            computePosition(menuId, rect, mode >> 2);

            drawElement(offset, mode != 2, rect[0], rect[1], rect[2], rect[3], mode & 3);
        }

        for (int n = 0; n < children; n++)
        {
            index = runRecord(index, clipFlags, baseX, baseY);
        }

        return index;
    }

    /**
     * Walks the page's variable bindings, 6 bytes each (variable, flags, 4-byte value), and also
     * records each binding's flags in flagBytes. With a register binding (flag 0x40), flag true
     * writes the variable back to the register and false loads it; without one, false sets the
     * value as a constant start. For example (5, 0x40, 9) loads variables[5] from registers[9] on
     * entry.
     */
    private static void copyVariables(boolean flag) {
        if (bodyStart >= 0)
        {
            int saved = readPos;

            readPos = bodyStart;
            readPos += 7;

            // Header byte 7 is the byte length of the bindings, so dividing by 6 gives the count.
            int count = readByte() / 6;

            for (int n = 0; n < count; n++)
            {
                int variable = readByte();
                int varFlags = readByte();

                flagBytes[variable] = (byte)varFlags;

                int value = readPosInt();

                if ((varFlags & 0x40) != 0)
                {
                    if (flag)
                    {
                        registers[value] = variables[variable];
                    } else
                    {
                        variables[variable] = registers[value];
                    }
                } else if (!flag)
                {
                    variables[variable] = value;
                }
            }

            readPos = saved;
        }
    }

    /**
     * Switches to a page: runs the leave hook of the old page, resets scrolling and focus, parses
     * the new page header, clears the variables and loads the bindings, then runs the entry hook.
     * The focused item's script is found only on the next paint, so keys do nothing until then.
     */
    public static void enterPage(int page) {
        stepPage(menuId, currentPage);

        // A pending resume slot sends menu 1 from page 1 to page 2 and clears the engine's state
        // first.
        if (menuId == 1 && page == 1 && resumeSlot != -1)
        {
            page = 2;

            game.clearState();

            registers[176] = resumeSlot;
        }

        cursorRow = 0;
        rowsPerPage = -1;

        selector = 0;

        inJump = false;
        jumpPos = -1;

        currentPage = page;

        headerOffset = (menuData[4] & 0xff) | (menuData[5] & 0xff) << 8;
        recordStart = (menuData[6] & 0xff) | (menuData[7] & 0xff) << 8;
        recordEnd = (menuData[8] & 0xff) | (menuData[9] & 0xff) << 8;

        skipPos = (menuData[2] & 0xff) | (menuData[3] & 0xff) << 8;

        // The page table is a count byte followed by 16-bit offsets; a page past the count leaves
        // bodyStart at -1 and the counters unchanged.
        if (currentPage < (menuData[skipPos] & 0xff))
        {
            skipPos++;

            skipPos = bodyStart = (menuData[skipPos + currentPage * 2 + 0] & 0xff) | (menuData[skipPos + currentPage * 2 + 1] & 0xff) << 8;

            // From the page header this skips the six display bytes, reads the selection flag, and
            // skips the bindings.
            skipPos += 6;

            hasJump = readUnsignedByte();

            int skip = readUnsignedByte();

            skipPos += skip;

            int group = 0;
            int base = 0;

            while (group < 2)
            {
                counters[base + 0] = 0;
                counters[base + 1] = 0;
                counters[base + 2] = -1;

                // Each scroll group is a size byte and, when the size is nonzero, a highest-index
                // byte, a 16-bit extent and a table of 16-bit offsets; size counts those three
                // bytes, hence size - 3.
                int size = readUnsignedByte();

                if (size > 0)
                {
                    counters[base + 2] = readUnsignedByte();
                    counters[base + 3] = readShort();
                    counters[base + 4] = skipPos;

                    skipPos += size - 3;
                }

                group++;
                base += 5;
            }
        } else
        {
            bodyStart = -1;
        }

        for (int i = 0; i < 256; i++)
        {
            variables[i] = 0;
            flagBytes[i] = 0;
        }

        copyVariables(false);

        // Menu 1 takes a pending language choice here and then clears it.
        if (savedLang >= 0 && menuId == 1)
        {
            registers[2] = currentLang = savedLang;

            savedLang = -1;
        }

        onPageEvent(menuId, currentPage);
    }

    /**
     * Runs the focused item's key script and returns the keys it left unused. The script is a
     * 4-byte step word (top byte is the key action, 255 for none), a length byte, and ops of 2 to
     * 5 bytes. An op's low 4 bits give its type and bits 4..6 the key bit it reacts to. Scrolling
     * and the scroll groups are then updated with the remaining keys.
     */
    private static int runScript(int keys) {
        int targetRegister = 0;

        if (jumpPos > 0)
        {
            skipPos = jumpPos;

            int nextPage = -1;
            int handled = 0;
            int moves = readInt();

            int action = moves >> 24 & 0xff;

            for (int remaining = readUnsignedByte(); remaining > 0; remaining -= 2)
            {
                int op = readUnsignedByte();
                int arg = readUnsignedByte();

                // A conditional op has two more bytes: a variable and an alternative argument,
                // which is used when that variable is 0.
                if ((op & 0x80) != 0)
                {
                    int condition = readUnsignedByte();

                    targetRegister = readUnsignedByte();

                    remaining -= 2;

                    if (variables[condition] == 0)
                    {
                        arg = targetRegister;
                    }
                }

                int type = op & 0xf;
                int bitIndex = op >> 4 & 7;

                // Register-setting ops carry the target register in one more byte.
                if (type == 7 || type == 9 || type == 8)
                {
                    targetRegister = readUnsignedByte();

                    remaining--;
                }

                if ((keys & 1 << bitIndex) != 0)
                {
                    switch (type)
                    {
                    // Types 0, 2 and 6 first write the bound variables back to their registers; 0
                    // and 2 then fall through into the jump of types 1 and 3.
                    case 0:
                        copyVariables(true);

                    case 1:
                        returnPage = currentPage;

                        nextPage = arg;
                        break;

                    case 2:
                        copyVariables(true);

                    case 3:
                        nextPage = returnPage;
                        break;

                    // Increment up to the limit in the low 6 bits: with the wrap bit it wraps,
                    // otherwise it stays at limit - 1; for example with limit 5, 4 becomes 0 or
                    // stays 4.
                    case 4:
                        variables[arg]++;

                        if (variables[arg] >= (flagBytes[arg] & 0x3f))
                        {
                            if ((flagBytes[arg] & 0x80) == 0)
                            {
                                variables[arg] = (flagBytes[arg] & 0x3f) - 1;
                                break;
                            }

                            variables[arg] -= flagBytes[arg] & 0x3f;
                        }
                        break;

                    // Decrement below 0 either wraps to limit - 1 or stays at 0, depending on the
                    // wrap bit.
                    case 5:
                        variables[arg]--;

                        if (variables[arg] < 0)
                        {
                            if ((flagBytes[arg] & 0x80) == 0)
                            {
                                variables[arg] = 0;
                                break;
                            }

                            variables[arg] = (flagBytes[arg] & 0x3f) - 1;
                        }
                        break;

                    case 6:
                        copyVariables(true);

                        onMenuCommand(menuId, arg);
                        break;

                    case 7:
                    case 8:
                    case 9:
                        registers[targetRegister] = arg;
                        break;
                    }

                    handled |= 1 << bitIndex;
                }
            }

            if (action != 255)
            {
                keys = onKeyAction(menuId, currentPage, keys, action);
            }

            // Keys used by an op are removed so the selector and scroll code below do not react to
            // them; the page change waits until all ops have run, and the last target wins.
            keys &= ~handled;

            if (nextPage >= 0)
            {
                enterPage(nextPage);
            }

            if (hasJump != 0)
            {
                // four signed 6-bit selector steps packed in the low 24 bits
                if ((keys & 1) != 0)
                {
                    selector += moves << 14 >> 26;
                }

                if ((keys & 2) != 0)
                {
                    selector += moves << 8 >> 26;
                }

                if ((keys & 4) != 0)
                {
                    selector += moves << 26 >> 26;
                }

                if ((keys & 8) != 0)
                {
                    selector += moves << 20 >> 26;
                }

                // When the second scroll group has entries, its window moves entry by entry until
                // the focused item's table position lies within the visible extent.
                if (counters[7] > 0)
                {
                    int position = (menuData[counters[9] + selector * 2 + 0] & 0xff) | (menuData[counters[9] + selector * 2 + 1] & 0xff) << 8;

                    while (position < counters[6] && counters[5] > 0)
                    {
                        counters[5]--;
                        counters[6] = (menuData[counters[9] + counters[5] * 2 + 0] & 0xff) | (menuData[counters[9] + counters[5] * 2 + 1] & 0xff) << 8;
                    }

                    while (position > counters[6] + counters[8] && counters[5] < counters[7])
                    {
                        counters[5]++;
                        counters[6] = (menuData[counters[9] + counters[5] * 2 + 0] & 0xff) | (menuData[counters[9] + counters[5] * 2 + 1] & 0xff) << 8;
                    }
                }
            }
        }

        // Without a second scroll group, key bits 4 and 8 page through wrapped text one screenful
        // at a time.
        if (counters[7] < 0)
        {
            if ((keys & 4) != 0)
            {
                cursorRow -= rowsPerPage;

                if (cursorRow < 0)
                {
                    cursorRow = 0;
                }
            }

            if ((keys & 8) != 0 && cursorRow + rowsPerPage < rowCount)
            {
                cursorRow += rowsPerPage;
            }
        }

        // Key bits 1 and 2 drive the first scroll group; bits 4 and 8 drive the second only when
        // the page has no selection, since they also move the selector.
        stepCounter(keys, 1, 0);

        if (hasJump == 0)
        {
            stepCounter(keys, 4, 5);
        }

        return keys;
    }

    /**
     * Moves one scroll group: key bit id lowers the index and bit id * 2 raises it, kept within 0
     * to the group's highest index, then the group's offset is read from its table. Groups with a
     * highest index of 0 or less are left unchanged.
     */
    private static void stepCounter(int keys, int id, int anchor) {
        if (counters[anchor + 2] > 0)
        {
            if ((keys & id) != 0)
            {
                counters[anchor + 0]--;

                if (counters[anchor + 0] < 0)
                {
                    counters[anchor + 0] = 0;
                }
            }

            if ((keys & id + id) != 0)
            {
                counters[anchor + 0]++;

                if (counters[anchor + 0] > counters[anchor + 2])
                {
                    counters[anchor + 0] = counters[anchor + 2];
                }
            }

            counters[anchor + 1] = (menuData[counters[anchor + 4] + counters[anchor + 0] * 2 + 0] & 0xff) | (menuData[counters[anchor + 4] + counters[anchor + 0] * 2 + 1] & 0xff) << 8;
        }
    }

    /**
     * Reads 256 big-endian ints from the first record of the store "menu" + menuId into registers.
     * It returns 0 on success, 1 when the store cannot be opened or read (it is not created here),
     * and 2 when closing fails.
     */
    private static int loadRecordRegisters() {
        RecordStore recordstore = null;
        int i = 0;

        try {
            recordstore = RecordStore.openRecordStore("menu" + menuId, false);

            System.gc();

            byte[] record = new byte[1024];

            RecordEnumeration records = recordstore.enumerateRecords(null, null, false);

            recordstore.getRecord(records.nextRecordId(), record, 0);
            records.destroy();

            int n = 0;
            int at = 0;

            while (n < 256)
            {
                registers[n] = (record[at + 0] & 0xff) << 24 | (record[at + 1] & 0xff) << 16 | (record[at + 2] & 0xff) << 8 | (record[at + 3] & 0xff) << 0;

                n++;
                at += 4;
            }
        }
        catch(Exception exception) {
            i = 1;
        }

        System.gc();

        if (recordstore != null)
        {
            try {
                recordstore.closeRecordStore();
            }
            catch(Exception exception1) {
                i = 2;
            }
        }

        return i;
    }

    /**
     * Replaces the store "menu" + menuId with one 1024-byte record of all 256 registers,
     * big-endian. It returns 0 on success, 1 when there was no store to delete, 2 when create or
     * add fails, and 3 when closing fails; later steps still run after an error, and the last
     * error sets the result.
     */
    private static int saveRecordRegisters() {
        RecordStore recordstore = null;
        int i = 0;

        System.gc();

        byte[] record = new byte[1024];
        int n = 0;
        int at = 0;

        while (n < 256)
        {
            record[at + 0] = (byte)(registers[n] >> 24 & 0xff);
            record[at + 1] = (byte)(registers[n] >> 16 & 0xff);
            record[at + 2] = (byte)(registers[n] >> 8 & 0xff);
            record[at + 3] = (byte)(registers[n] >> 0 & 0xff);

            n++;
            at += 4;
        }

        try {
            RecordStore.deleteRecordStore("menu" + menuId);
        }
        catch(Exception exception) {
            i = 1;
        }

        try
        {
            recordstore = RecordStore.openRecordStore("menu" + menuId, true);

            recordstore.addRecord(record, 0, 1024);
        }
        catch(Exception exception1) {
            i = 2;
        }

        if (recordstore != null)
        {
            try {
                recordstore.closeRecordStore();
            }
            catch(Exception exception2) {
                i = 3;
            }
        }

        return i;
    }

    /**
     * Menu-specific setup, run after registers are cleared and before the first page is entered.
     */
    private static void initPage(int mode) {
        try
        {
            switch (mode)
            {
            case 1:
                // Menu 1 gets a full-screen ARGB buffer for translucent boxes.
                argbBuffer = new int[36608];
                alphaEnabled = true;

                try
                {
                    String version = GameMIDlet.getAppProperty("MIDlet-Version");

                    if (version != null)
                    {
                        // Expects a version with two dots such as "1.2.3"; otherwise the exception
                        // is caught and the numbers already parsed are kept.
                        int firstDot = version.indexOf('.', 0);

                        scoreParts[0] = Integer.parseInt(version.substring(0, firstDot));

                        int secondDot = version.indexOf('.', firstDot + 1);

                        scoreParts[1] = Integer.parseInt(version.substring(firstDot + 1, secondDot));
                        scoreParts[2] = Integer.parseInt(version.substring(secondDot + 1, version.length()));
                    }
                }
                catch(Exception exception4) { }

                matchups = new byte[11][2];

                teamData = readResource("teamdata.bin");
                shirtImage = readResource("mshirt.png");

                // Chunks 0 and 1 are given two empty slots each, later filled with the two shirts
                // and the two league images by drawMatch and moveCursor.
                images[0] = null;
                images[0] = new Image[2];

                teamColors = new int[2][10];
                pairings = new int[11][2];

                logoImages = new Image[6];

                logoImages[0] = GameMIDlet.createMIDletImage("/mlb01.png");
                logoImages[1] = GameMIDlet.createMIDletImage("/mlb02.png");
                logoImages[2] = GameMIDlet.createMIDletImage("/mlb03.png");
                logoImages[3] = GameMIDlet.createMIDletImage("/mlb04.png");
                logoImages[4] = GameMIDlet.createMIDletImage("/mlb05.png");
                logoImages[5] = GameMIDlet.createMIDletImage("/mlb06.png");

                images[1] = null;
                images[1] = new Image[2];

                // Defaults for registers 0, 1 and 3, which a saved record replaces, and which
                // options kept from a previous visit override in turn.
                registers[0] = 1;
                registers[1] = 1;
                registers[3] = 1;

                loadRecordRegisters();

                if (savedOption0 == 1)
                {
                    registers[0] = 1;
                } else if (savedOption0 == 0)
                {
                    registers[0] = 0;
                }

                if (savedOption1 == 1)
                {
                    registers[1] = 1;
                } else if (savedOption1 == 0)
                {
                    registers[1] = 0;
                }

                // Sound follows register 0, which matches the first kept option.
                FifaSound.setEnabled(registers[0] != 0);
                break;

            case 3:
                // Menu 3 keeps the second option in register 16 instead of register 1.
                if (savedOption0 == 1)
                {
                    registers[0] = 1;
                } else if (savedOption0 == 0)
                {
                    registers[0] = 0;
                }

                if (savedOption1 == 1)
                {
                    registers[16] = 1;
                } else if (savedOption1 == 0)
                {
                    registers[16] = 0;
                }

                break;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Save hook run by release before menu data is freed; menu 1 keeps its two options, stops
     * sound, saves registers to its own store and to the menu 30 store, and frees the team
     * resources.
     */
    private static void savePageState(int mode) {
        switch (mode)
        {
        case 1:
            if (registers != null)
            {
                savedOption0 = (byte)registers[0];
                savedOption1 = (byte)registers[1];
            }

            FifaSound.stopCurrent();

            argbBuffer = null;

            if (registers != null)
            {
                saveRecordRegisters();

                // The same registers are also saved under menu 30 once a language is set, since
                // loadMenu reads the language from registers[2] of that store.
                if (currentLang >= 0)
                {
                    int i = menuId;

                    menuId = 30;
                    saveRecordRegisters();

                    menuId = i;
                }
            }

            teamData = null;
            matchups = (byte[][])null;
            shirtImage = null;

            if (teamColors != null)
            {
                teamColors[0] = null;
                teamColors[1] = null;
            }

            teamColors = (int[][])null;
            pairings = (int[][])null;

            if (logoImages != null)
            {
                logoImages[0] = null;
                logoImages[1] = null;
                logoImages[2] = null;
                logoImages[3] = null;
                logoImages[4] = null;
                logoImages[5] = null;
            }

            logoImages = null;

            System.gc();
            break;

        case 3:
            if (registers != null)
            {
                savedOption0 = (byte)registers[0];
                savedOption1 = (byte)registers[16];
            }

            break;
        }
    }

    /**
     * Entry hook run at the end of enterPage, after the bindings have loaded the variables, so
     * writes here override the binding values.
     */
    private static void onPageEvent(int menu, int page) {
        switch (menu)
        {
        case 1:
            switch (page)
            {
            case 0:
                // Page 0 places the lineup from formation registers 202 and 203 and rebuilds the
                // formation values and the player name pack.
                game.computeBounds(registers[203], registers[202], pairings);
                buildFormation();
                buildLineupState(false);
                break;

            case 5:
                variables[200] = scoreParts[0];
                variables[201] = scoreParts[1];
                variables[202] = scoreParts[2];
                break;

            case 6:
                registers[2] = currentLang;
                registers[0] = savedOption0;
                break;

            case 10:
            case 11:
            case 12:
                {
                    // Picks a random second side, league 0..4 in variables[2] and team 0..10 in
                    // variables[3]; if that equals the first side, the team number is raised by
                    // one.
                    int value = random.nextInt();

                    variables[2] = (value >> 2 & 0xff) % 5;
                    variables[3] = (value >> 6 & 0xff) % 11;

                    if (variables[0] == variables[2] && variables[1] == variables[3])
                    {
                        variables[3]++;
                    }

                    drawMatch(page == 12);
                    break;
                }

            case 14:
                // Page 14 copies the saved season state (registers 164..171 and 10..29) into the
                // registers used to build and play a match, then schedules the current round.
                registers[230] = registers[169];
                registers[232] = registers[169];
                registers[200] = registers[170];
                registers[162] = 1;

                for (int i = 0; i < 20; i++)
                {
                    registers[210 + i] = registers[10 + i];
                }

                registers[202] = registers[167];
                registers[203] = registers[168];
                registers[5] = registers[164];
                registers[6] = registers[165];
                registers[7] = registers[166];

                scheduleRound(registers[163], registers[171]);
                break;

            case 15:
                setupMatchState(0, registers[230]);
                game.computeBounds(3, variables[1], pairings);
                break;

            case 16:
                setupMatchState(0, registers[230]);
                game.computeBounds(variables[1], registers[202], pairings);
                setTeamColors();
                break;

            case 17:
                buildLineupState(true);
                break;

            case 21:
                setupMatch(variables[0]);
                break;

            case 22:
                // The table list has room for 22 teams, so its highest index shrinks by the
                // shortfall; for example 20 teams lowers it by 2.
                counters[7] -= 22 - registers[171];
                setupMatchState(0, registers[230]);
                sortSquad();
                break;

            case 23:
                scheduleRound(registers[163], registers[171]);

                // Results list: one fixture per two teams, so 20 teams lower the highest index by
                // (22 - 20) / 2 = 1.
                counters[7] -= (22 - registers[171]) / 2;

                setupMatchState(0, registers[230]);

                // The engine's two scores are packed so the home team's goals land in the low
                // half, swapped when the player's side was mirrored.
                if (game.mirrored)
                {
                    applyResults(game.counters[1][8] | game.counters[0][8] << 16);
                } else
                {
                    applyResults(game.counters[0][8] | game.counters[1][8] << 16);
                }

                // Flags the final round: with 20 teams there are 19 rounds, so round index 18
                // gives 18 + 1 == 19.
                if (registers[163] + 1 == registers[171] - 1)
                {
                    variables[0] = 1;
                }
                break;

            case 26:
                registers[5] = game.tags[0] - 1;
                registers[6] = game.tags[1] - 1;
                registers[7] = game.tags[2] - 1;
                break;

            case 28:
            case 30:
                setupMatchState(0, registers[230]);
                findMatchups();

                variables[1] = registers[233];
                variables[3] = registers[234];
                variables[100] = registers[163] + 1;
                variables[101] = registers[171] - 1;

                drawMatch(true);
                break;

            case 29:
                sortSquad();

                // Sets variables[0] when the player's team tops the sorted table; variables[10] is
                // the team in the first row.
                if (variables[10] == registers[170])
                {
                    variables[0] = 1;
                }

                registers[162] = 0;
                break;

            case 31:
                // Page 31 puts a different background into chunk 2, and its leave hook puts the
                // normal one back.
                images[2][0] = null;

                System.gc();

                try
                {
                    images[2][0] = GameMIDlet.createMIDletImage("/congrats.png");
                }
                catch(Exception exception) { }

                break;
            }

            break;

        case 2:
            if (page == 1)
            {
                registers[0] = currentLang;
            }

            break;
        }
    }

    // called when leaving a page
    private static void stepPage(int menu, int page) {
        switch (menu)
        {
        case 1:
            switch (page)
            {
            case 0:
                // In season mode (registers[172] == 2) edits made to the match lineup and
                // formation are copied back into the saved season registers.
                if (registers[172] == 2)
                {
                    for (int i = 0; i < 20; i++)
                    {
                        registers[10 + i] = registers[210 + i];
                    }
                }
                break;

            case 6:
                saveRecordRegisters();

                // A changed language reloads the text pack at once and is saved in the menu 30
                // store.
                if (currentLang != registers[2])
                {
                    currentLang = registers[2];

                    loadMenu(menuId);

                    int saved = menuId;

                    menuId = 30;
                    saveRecordRegisters();

                    menuId = saved;
                }
                break;

            case 15:
            case 16:
                if (registers[172] == 2)
                {
                    registers[167] = registers[202];
                    registers[168] = registers[203];
                }
                break;

            case 17:
                if (registers[172] == 2)
                {
                    registers[164] = registers[5];
                    registers[165] = registers[6];
                    registers[166] = registers[7];
                }
                break;

            case 18:
                saveRecordRegisters();
                break;

            case 23:
                // Leaving the results page advances the season by one round.
                registers[163]++;
                break;

            case 31:
                images[2][0] = null;

                System.gc();

                try
                {
                    images[2][0] = GameMIDlet.createMIDletImage("/mbg.png");
                }
                catch(Exception exception) { }

                break;
            }

            break;

        case 2:
            if (page == 1)
            {
                // Menu 2 page 1 takes the chosen language from register 0, saves it, and reloads
                // the text in it.
                savedLang = currentLang = registers[0];

                int saved = menuId;

                menuId = 30;
                saveRecordRegisters();

                menuId = saved;

                loadMenu(menuId);
            }

            break;
        }
    }

    /**
     * Runs the menu-specific action from the top byte of the step word; keys is returned
     * unchanged. Key masks used here: 3 is the first two direction bits, 0xc the other two, 0x50
     * the two bits that processInput links.
     */
    private static int onKeyAction(int menu, int page, int keys, int action) {
        switch (menu)
        {
        case 1:
            switch (action)
            {
            case 1:
            case 2:
            case 4:
                if ((keys & 3) != 0 && action == 1)
                {
                    // Only action 1 cycles the first side with the first two key bits.
                    moveCursor(keys, 1);
                }

                if ((keys & 0x50) != 0)
                {
                    if (action == 4)
                    {
                        registers[172] = 3;
                    } else
                    {
                        registers[172] = 1;
                    }

                    game.gameMode = 1;

                    // Confirming loads the chosen team's default formation and tactics from team
                    // record bytes 27 and 28, and the identity lineup, into the registers used for
                    // the match.
                    int team = readShortAt(readShortAt(registers[230] * 2 + 1) + 1 + registers[200] * 2);

                    registers[202] = teamData[team + 27] >> 4 & 0xf;
                    registers[203] = 3;

                    registers[5] = teamData[team + 28] & 0xf;
                    registers[6] = teamData[team + 28] >> 4 & 0xf;
                    registers[7] = teamData[team + 27] & 0xf;

                    for (int i = 0; i < 20; i++)
                    {
                        registers[210 + i] = i;
                    }
                }

                break;

            case 3:
                game.gameMode = 1;

                registers[172] = 2;
                break;

            case 25:
                if ((keys & 0x50) != 0)
                {
                    registers[232] = 0;
                    registers[201] = 1;

                    game.gameMode = 2;
                }
                break;

            case 26:
                if ((keys & 0x50) != 0)
                {
                    registers[232] = 0;
                    registers[201] = 1;

                    game.gameMode = 4;
                }
                break;

            case 27:
                if ((keys & 0x50) != 0)
                {
                    registers[232] = 0;
                    registers[201] = 1;

                    game.gameMode = 3;
                }
                break;

            case 28:
                if ((keys & 3) != 0)
                {
                    moveCursor(keys, 1);
                }

                if ((keys & 0x50) != 0)
                {
                    // Starting a season: the team count comes from the league record, the round
                    // order is shuffled, round 0 is set, the 110 table registers (22 teams of 5)
                    // are cleared, and the team's defaults go into the saved season registers.
                    int league = readShortAt(registers[169] * 2 + 1);

                    registers[171] = teamData[league];

                    shuffleIndices(registers[171] - 1);

                    registers[163] = 0;

                    for (int i = 0; i < 110; i++)
                    {
                        registers[30 + i] = 0;
                    }

                    int team = readShortAt(league + 1 + registers[170] * 2);

                    registers[167] = teamData[team + 27] >> 4 & 0xf;
                    registers[168] = 3;

                    registers[164] = teamData[team + 28] & 0xf;
                    registers[165] = teamData[team + 28] >> 4 & 0xf;
                    registers[166] = teamData[team + 27] & 0xf;

                    for (int i = 0; i < 20; i++)
                    {
                        registers[10 + i] = i;
                    }
                }

                break;

            case 29:
                if ((keys & 3) != 0)
                {
                    moveCursor(keys, 2);
                }

                break;

            case 30:
                if ((keys & 0xc) != 0)
                {
                    setupMatch(variables[0]);
                }

                break;

            case 31:
                if ((keys & 3) != 0)
                {
                    game.computeBounds(3, variables[1], pairings);
                }

                break;

            case 32:
                if ((keys & 3) != 0)
                {
                    game.computeBounds(variables[1], registers[202], pairings);
                }

                setTeamColors();
                break;

            case 33:
                if ((keys & 3) != 0)
                {
                    // Turning sound on when the engine needs a sound reload saves registers and
                    // switches to engine state 10, keeping the current states so they can be
                    // returned to.
                    FifaSound.setEnabled(variables[0] != 0);

                    if (variables[0] != 0)
                    {
                        if (game.soundReload != 0)
                        {
                            saveRecordRegisters();

                            game.soundReload = 2;
                            game.followingState = game.menuSelection;
                            game.menuSelection = game.currentState;

                            game.changeState(10);
                            break;
                        }

                        FifaSound.playMusic(0, false);
                        break;
                    }

                    FifaSound.stopCurrent();
                }

                break;

            case 34:
                if ((keys & 0x50) != 0)
                {
                    registers[232] = 0;
                    registers[201] = 1;

                    game.gameMode = 5;
                }
                break;
            }

            // actions 5..24 pick two squad slots and swap them
            if (action >= 5 && action <= 24 && (keys & 0x50) != 0)
            {
                int low = action - 5;

                // The first press only marks the slot, with 255 meaning nothing is marked, and
                // writes the value 16777215 into that slot's formation variable until
                // buildFormation rewrites it.
                if (variables[9] == 255)
                {
                    variables[9] = low;
                    variables[10 + low] = 16777215;
                    break;
                }

                int high = variables[9];

                if (high != low)
                {
                    if (high < low)
                    {
                        int swap = high;

                        high = low;
                        low = swap;
                    }

                    boolean flag = true;

                    // In network mode a starter/bench swap needs the starter's flag not equal to
                    // 2, the bench player's flag at most 1, and fewer than three such swaps so
                    // far; within one group, slot 0 cannot take a player whose flag is above 1.
                    if (networkMode)
                    {
                        if (low < 11 && high >= 11)
                        {
                            if (teamFlags[low] != 2 && teamFlags[high] <= 1 && pendingFlag <= 2)
                            {
                                pendingFlag++;
                            } else
                            {
                                flag = false;
                            }
                        } else if (low == 0 && teamFlags[high] > 1)
                        {
                            flag = false;
                        }
                    }

                    if (flag)
                    {
                        int slot = registers[210 + low];

                        registers[210 + low] = registers[210 + high];
                        registers[210 + high] = slot;

                        byte teamFlag = teamFlags[low];

                        teamFlags[low] = teamFlags[high];
                        teamFlags[high] = teamFlag;

                        if (networkMode && low < 11 && high >= 11)
                        {
                            // The player now on the bench is marked with bit 4 after a cross swap.
                            teamFlags[high] |= 4;
                        }
                    }

                    buildLineupState(false);
                }

                variables[9] = 255;
                buildFormation();
            }

            break;

        case 3:
            if (action == 1 && (keys & 0x40) != 0)
            {
                FifaSound.setEnabled(variables[0] != 0);

                if (variables[0] != 0)
                {
                    if (game.soundReload != 0)
                    {
                        copyVariables(true);

                        saveRecordRegisters();
                        game.soundReload = 3;

                        game.followingState = game.menuSelection;
                        game.menuSelection = game.currentState;

                        game.changeState(10);
                        break;
                    }
                }

                FifaSound.playEffect(0, false);
            }
            break;
        }

        return keys;
    }

    /**
     * Runs script command ops. Menu 1 commands 1, 3, 4 and 5 return early; commands 0 and 2 reach
     * the shared tail after the switch, which stops sound, builds the lineups in the engine and
     * starts the match.
     */
    private static void onMenuCommand(int menu, int command) {
        switch (menu)
        {
        case 1:
            switch (command)
            {
            case 0:
                for (int i = 0; i < 20; i++)
                {
                    teamFlags[i] = 0;
                }

                game.startVariant = random.nextInt() & 0xffff & 3;

                pendingFlag = 0;
                networkMode = false;

                game.linkedMode = false;
                game.difficulty = registers[9];

                registers[175] = 1;

                for (int i = 0; i < 20; i++)
                {
                    game.flags[i] = (byte)registers[210 + i];
                }

                if (registers[172] == 2)
                {
                    byte allowed = teamTable[registers[169]][registers[163]];
                    int pick;

                    // Draws picks 0..5 until one is allowed by the league and round mask, for
                    // example mask 6 allows only 1 or 2, which teamIndexMap turns into 4 or 2; the
                    // mask must have one of its low six bits set or this never ends.
                    do
                    {
                        pick = (random.nextInt() & 0xffff) % 6;
                    } while ((allowed & 1 << pick) == 0);

                    game.colorScheme = teamIndexMap[pick];
                    break;
                }

                game.colorScheme = registers[8];
                break;

            case 1:
                if (registers != null)
                {
                    saveRecordRegisters();

                    int saved = menuId;

                    menuId = 30;
                    saveRecordRegisters();

                    menuId = saved;
                }

                game.changeState(9);
                return;

            case 2:
                break;

            case 3:
                networkMode = false;

                game.linkedMode = false;
                game.selectedIndex = 1;
                game.menuSelection = 4;
                game.changeState(3);

                enterPage(1);
                return;

            case 4:
                if (networkMode)
                {
                    // In network mode command 4 goes through command 2, which starts the match
                    // through the shared tail.
                    onMenuCommand(menu, 2);
                    return;
                }

                enterPage(1);
                return;

            case 5:
                if (registers != null)
                {
                    saveRecordRegisters();

                    int saved = menuId;

                    menuId = 30;
                    saveRecordRegisters();

                    menuId = saved;
                }

                try
                {
                    // Registers are saved before the browser request, because the application
                    // destroys itself right after it.
                    Thread.sleep(2L);
                    Thread.yield();

                    System.out.println("browsing for " + browseUrl);

                    GameMIDlet.platformRequest(browseUrl);

                    Thread.sleep(2L);
                    Thread.yield();
                }
                catch(Exception exception) { }

                game.mainGame.destroyApp(true);
                GameMIDlet.notifyDestroyed();
                return;

            default:
                return;
            }

            FifaSound.stopCurrent();

            game.effectsEnabled = registers[1];

            drawLineups();

            game.menuSelection = 6;
            game.changeState(5);
            game.inProgress = false;

            game.tags[0] = (byte)(registers[5] + 1);
            game.tags[1] = (byte)(registers[6] + 1);
            game.tags[2] = (byte)(registers[7] + 1);
            break;

        case 2:
            switch (command)
            {
            case 0:
            case 1:
                // The command number itself becomes the first kept option, and registers are
                // saved.
                savedOption0 = (byte)command;

                game.changeState(3);
                game.menuSelection = 4;

                game.resetSelection();
                saveRecordRegisters();
                break;
            }

            break;

        case 3:
            switch (command)
            {
            case 0:
                // Resuming with sound on while the engine needs a sound reload saves first and
                // sets the engine to restore its state after state 10.
                if (game.soundReload != 0 && variables[0] != 0)
                {
                    saveRecordRegisters();

                    game.followingState = game.menuSelection;
                    game.menuSelection = 6;
                    game.savedState = game.currentState;
                    game.restorePending = true;

                    game.changeState(10);
                    break;
                }

                game.changeState(6);
                break;

            case 1:
                networkMode = false;

                game.linkedMode = false;
                game.selectedIndex = -1;
                game.menuSelection = 4;
                game.changeState(3);
                game.inProgress = false;
                break;

            case 2:
            case 3:
                // Both network commands set networkMode and differ only in the index handed to the
                // engine.
                if (command == 2)
                {
                    game.selectedIndex = 26;
                } else
                {
                    game.selectedIndex = 4;
                }

                networkMode = true;

                game.menuSelection = 4;
                game.changeState(3);
                game.inProgress = false;
                break;
            }

            break;
        }
    }

    /**
     * Gives menu 1 items computed places inside the parent rectangle in slots 4..7, using the
     * item's own size in slots 2..3. Slots 2..11 place the eleven players from pairings: for
     * example 80 on the 160-wide grid in a 176-wide parent with a 16-wide item gives x = parent x
     * + 80. Slots 30..32 use fixed fractions adjusted by the formation in variables[1].
     */
    private static void computePosition(int i, int[] ai, int j) {
        switch (i)
        {
        case 1:
            if (j == 1)
            {
                ai[0] = ai[4];
                ai[1] = ai[5] + ai[7] / 2;
            }

            if (j >= 2 && j <= 11)
            {
                ai[0] = ai[4] + (pairings[j - 1][1] >> 16) * (ai[6] - ai[2]) / 160;
                ai[1] = ai[5] + (pairings[j - 1][0] >> 16) * (ai[7] - ai[3]) / 96;
            }

            if (j == 30)
            {
                ai[0] = ai[4] + (ai[6] - ai[2]) / 2;
                ai[1] = ai[5] + (ai[7] - ai[3]) / 4;

                if (variables[1] == 4)
                {
                    ai[1] -= (ai[7] - ai[3]) / 6;
                }

                if (variables[1] == 3)
                {
                    ai[1] -= (ai[7] - ai[3]) / 8;
                }
            } else if (j == 31)
            {
                ai[0] = ai[4] + (ai[6] - ai[2]) / 2;
                ai[1] = ai[5] + ((ai[7] - ai[3]) * 3) / 4;

                if (variables[1] == 4)
                {
                    ai[1] += (ai[7] - ai[3]) / 4;
                }

                if (variables[1] == 3)
                {
                    ai[1] += (ai[7] - ai[3]) / 8;
                }
            } else if (j == 32)
            {
                ai[0] = ai[4] + ((ai[6] - ai[2]) * 3) / 4;
                ai[1] = ai[5] + (ai[7] - ai[3]) / 2;

                if (variables[1] == 3)
                {
                    ai[0] -= (ai[6] - ai[2]) / 8;
                }
            }

            if (variables[1] == 1 && j >= 30 && j <= 32)
            {
                ai[0] = ai[0] - (ai[6] - ai[2]) / 8;
            }

            break;
        }
    }

    /**
     * Loads scenario idx from playerData into the registers and fills text pack 255 with four
     * entries: home name, away name, the minute as two digits, and the score as "a - b". For
     * scenario 0 that is minute "27" and score "0 - 2".
     */
    private static void setupMatch(int idx) {
        variables[4] = idx + 1;

        textBytes[0][0] = 4;

        int pos = 1;
        int base = idx * 13;

        registers[230] = playerData[base + 0];
        registers[232] = playerData[base + 2];

        registers[200] = playerData[base + 1];
        registers[201] = playerData[base + 3];

        // League records are found through the table at teamData offset 1, then the team's record
        // through the league's own table.
        int league = readShortAt(playerData[base + 0] * 2 + 1);

        pos = writeSection(0, readShortAt(playerData[base + 1] * 2 + league + 1), pos);

        league = readShortAt(playerData[base + 2] * 2 + 1);

        pos = writeSection(0, readShortAt(playerData[base + 3] * 2 + league + 1), pos);

        textBytes[0][pos + 0] = 2;
        textBytes[0][pos + 1] = 0;
        textBytes[0][pos + 2] = (byte)(playerData[base + 4] / 10 + 48);
        textBytes[0][pos + 3] = (byte)(playerData[base + 4] % 10 + 48);

        pos += 4;

        textBytes[0][pos + 0] = 5;
        textBytes[0][pos + 1] = 0;
        textBytes[0][pos + 2] = (byte)(playerData[base + 5] + 48);
        textBytes[0][pos + 3] = 32;
        textBytes[0][pos + 4] = 45;
        textBytes[0][pos + 5] = 32;
        textBytes[0][pos + 6] = (byte)(playerData[base + 6] + 48);

        pos += 7;

        // The remaining fields go to variables[1] and, as two offsets from the same value, to
        // variables[2] and [3].
        variables[1] = playerData[base + 7];

        variables[2] = playerData[base + 8] + 1;
        variables[3] = playerData[base + 8] + 3;
    }

    /**
     * Fills both text packs with the two selected leagues' team names, sets both sides' ratings,
     * and builds their shirt and league images.
     */
    private static void drawMatch(boolean flag) {
        setupMatchState(0, variables[0]);
        setupMatchState(1, variables[2]);

        variables[10] = ratingOf(variables[0], variables[1]);
        variables[11] = ratingOf(variables[2], variables[3]);

        // Gives the team-number variables 1 and 3 a limit of their league's team count with the
        // wrap bit, so script increments cycle through that league.
        flagBytes[1] = (byte)(teamData[readShortAt(variables[0] * 2 + 1)] | 0x80);
        flagBytes[3] = (byte)(teamData[readShortAt(variables[2] * 2 + 1)] | 0x80);

        loadTeamShirts(variables[0], variables[1], variables[2], variables[3], flag);

        images[0][0] = game.buildImage(shirtImage, shirtImage.length, teamColors[0]);
        images[0][1] = game.buildImage(shirtImage, shirtImage.length, teamColors[1]);

        images[1][0] = logoImages[variables[0]];
        images[1][1] = logoImages[variables[2]];
    }

    /**
     * Updates one side after a selection change: selector / 2 picks the side (variables 0/1 or
     * 2/3), and an even selector means the league changed, so its limit and name pack are
     * refreshed. The anchor argument counts the sides to rebuild: 2 also rebuilds the second side
     * and keeps the two teams apart.
     */
    private static void moveCursor(int keys, int anchor) {
        int idx = selector / 2 * 2 + 1;

        byte count = teamData[readShortAt(variables[idx - 1] * 2 + 1)];

        if ((selector & 1) == 0)
        {
            flagBytes[idx] = (byte)(count | 0x80);

            setupMatchState(selector / 2, variables[idx - 1]);
        }

        do
        {
            // With both sides on the same league and team, the team steps on in the key's
            // direction, and wraps inside the team count, until they differ.
            if (variables[1] == variables[3] && variables[0] == variables[2] && anchor == 2)
            {
                if ((keys & 1) != 0)
                {
                    variables[idx]--;
                } else
                {
                    variables[idx]++;
                }
            }

            if (variables[idx] < 0)
            {
                variables[idx] = count - 1;
            }

            if (variables[idx] >= count)
            {
                variables[idx] = 0;
            }
        } while (variables[1] == variables[3] && variables[0] == variables[2] && anchor == 2);

        loadTeamShirts(variables[0], variables[1], variables[2], variables[3], anchor == 2);

        images[0][0] = game.buildImage(shirtImage, shirtImage.length, teamColors[0]);
        images[1][0] = logoImages[variables[0]];
        variables[10] = ratingOf(variables[0], variables[1]);

        if (anchor == 2)
        {
            images[0][1] = game.buildImage(shirtImage, shirtImage.length, teamColors[1]);
            images[1][1] = logoImages[variables[2]];
            variables[11] = ratingOf(variables[2], variables[3]);
        }
    }

    /**
     * Resolves both team records and fills teamColors and the engine's team colours from palette
     * entries. Kit bytes start at offset 20 for the first kit and 24 for the second; the low 6
     * bits pick a palette entry and the top 2 bits a pattern.
     */
    private static void loadTeamShirts(int homeLeague, int homeTeam, int awayLeague, int awayTeam, boolean flag) {
        int[] teams = {0, 0};
        int[] kits = {0, 4};

        teams[0] = readShortAt(homeTeam * 2 + readShortAt(homeLeague * 2 + 1) + 1);
        teams[1] = readShortAt(awayTeam * 2 + readShortAt(awayLeague * 2 + 1) + 1);

        // switch to the other kit when both teams would look alike
        if (flag && sameSkill(teams[0], teams[1], kits[0], kits[1]))
        {
            kits[1] = 0;

            if (sameSkill(teams[0], teams[1], kits[0], kits[1]))
            {
                kits[0] = 4;

                if (sameSkill(teams[0], teams[1], kits[0], kits[1]))
                {
                    kits[0] = 4;
                }
            }
        }

        // Palette entries are 4 bytes starting after the league offset table; byte 3 of an entry
        // goes to the engine and is what sameSkill compares.
        int palette = teamData[0] * 2 + 1;

        game.teamColorA = teamData[palette + (teamData[teams[0] + 20 + kits[0]] & 0x3f) * 4 + 3];
        game.teamColorB = teamData[palette + (teamData[teams[1] + 20 + kits[1]] & 0x3f) * 4 + 3];

        for (int side = 0; side < 2; side++)
        {
            int pattern = teamData[teams[side] + 20 + kits[side]] >> 6 & 3;

            teamColors[side][1] = readIntAt(palette + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
            teamColors[side][2] = readIntAt(palette + teamData[teams[side] + 19 + kits[side]] * 4) & 0xffffff;
            teamColors[side][4] = readIntAt(palette + teamData[teams[side] + 22 + kits[side]] * 4) & 0xffffff;

            // Pattern 0 uses the main colour for slots 0, 1 and 3, pattern 1 takes slot 0 from the
            // next kit byte, and pattern 2 also takes slot 1 from it.
            switch (pattern)
            {
            case 0:
                teamColors[side][3] = readIntAt(palette + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
                teamColors[side][0] = readIntAt(palette + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
                break;

            case 1:
                teamColors[side][3] = readIntAt(palette + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
                teamColors[side][0] = readIntAt(palette + (teamData[teams[side] + 21 + kits[side]] & 0x3f) * 4) & 0xffffff;
                break;

            case 2:
                teamColors[side][3] = readIntAt(palette + (teamData[teams[side] + 20 + kits[side]] & 0x3f) * 4) & 0xffffff;
                teamColors[side][0] = readIntAt(palette + (teamData[teams[side] + 21 + kits[side]] & 0x3f) * 4) & 0xffffff;
                teamColors[side][1] = readIntAt(palette + (teamData[teams[side] + 21 + kits[side]] & 0x3f) * 4) & 0xffffff;
                break;
            }
        }
    }

    /**
     * Writes the 20 squad slot values into variables 10..29 from the formation row of
     * rosterCounts, and the 11 position indices into variables 30..40. For example formation 0
     * gives 1 slot of the first value, 4 of the second, 4 of the third, 2 of the fourth and 9 of
     * the fifth.
     */
    private static void buildFormation() {
        int slot = 10;
        int formation = registers[202] + 1;

        for (int group = 0; group < 5; group++)
        {
            for (int n = rosterCounts[formation][group]; n > 0; n--)
            {
                variables[slot] = rosterCounts[0][group];
                slot++;
            }
        }

        slot = 30;

        int row = registers[202];

        for (int n = 0; n < 11; n++)
        {
            variables[slot] = positionTable[row][n];
            slot++;
        }
    }

    /**
     * Sorts the teams by points and then by goal difference, highest first, and writes six
     * variables per row from 10 on: team, then points, wins, draws, losses and difference. The
     * bubble sort keeps teams that are level in index order.
     */
    private static void sortSquad() {
        byte[] order = new byte[22];
        int count = registers[171];

        for (int i = 0; i < count; i++)
        {
            order[i] = (byte)i;
        }

        boolean flag = true;

        while (flag)
        {
            flag = false;

            for (int i = 0; i < count - 1; i++)
            {
                byte first = order[i];
                byte second = order[i + 1];

                if (registers[30 + first * 5] < registers[30 + second * 5] || (registers[30 + first * 5] == registers[30 + second * 5] && registers[34 + first * 5] < registers[34 + second * 5]))
                {
                    order[i] = second;
                    order[i + 1] = first;

                    flag = true;
                }
            }
        }

        for (int i = 0; i < count; i++)
        {
            int team = order[i];

            variables[10 + i * 6] = (byte)team;
            variables[11 + i * 6] = registers[30 + team * 5];
            variables[12 + i * 6] = registers[31 + team * 5];
            variables[13 + i * 6] = registers[32 + team * 5];
            variables[14 + i * 6] = registers[33 + team * 5];
            variables[15 + i * 6] = registers[34 + team * 5];
        }
    }

    /**
     * Little-endian 16-bit read from teamData, unsigned.
     */
    private static int readShortAt(int i) {
        return (teamData[i + 0] & 0xff) | (teamData[i + 1] & 0xff) << 8;
    }

    /**
     * Little-endian 32-bit read from teamData; used for palette colours and packed player fields.
     */
    private static int readIntAt(int i) {
        return (teamData[i + 0] & 0xff) | (teamData[i + 1] & 0xff) << 8 | (teamData[i + 2] & 0xff) << 16 | (teamData[i + 3] & 0xff) << 24;
    }

    /**
     * Turns team record byte 29 into a rating in tens: for example 86 gives (30 * 91 >> 8) * 10 =
     * 100, and 76 gives 70.
     */
    private static int ratingOf(int league, int team) {
        return ((teamData[readShortAt(readShortAt(league * 2 + 1) + team * 2 + 1) + 29] - 56) * 91 >> 8) * 10;
    }

    /**
     * Fills text pack slot with the names of every team in the league, in the entry layout that
     * expandText reads.
     */
    private static void setupMatchState(int slot, int league) {
        int leagueAt = readShortAt(league * 2 + 1);
        byte count = teamData[leagueAt];

        textBytes[slot][0] = count;

        int pos = 1;

        for (int n = 0; n < count; n++)
        {
            pos = writeSection(slot, readShortAt(n * 2 + readShortAt(league * 2 + 1) + 1), pos);
        }
    }

    /**
     * Appends one entry to text pack i at position k: a 2-byte length, then the name, which ends
     * at a zero byte or after 16 chars. It returns the position after the entry; the first loop
     * leaves the name length in the low length byte.
     */
    private static int writeSection(int i, int j, int k) {
        int l = 0;

        for (l = 0; l < 16 && teamData[j + l] != 0; l++)
        {
            textBytes[i][k] = (byte)(l + 1);
        }

        textBytes[i][k + 1] = 0;

        k += 2;

        for (l = 0; l < 16 && teamData[j + l] != 0; l++)
        {
            textBytes[i][k++] = teamData[j + l];
        }

        return k;
    }

    /**
     * Builds text pack 255 of the lineup's player names and sets the position and shirt number
     * variables for each slot. Each player record is a byte with the name length in its low nibble
     * (0 means 16) and a position in its high nibble, then the name, then 5 data bytes. With flag
     * set it lists 19 slots from registers[211] and skips the position variables.
     */
    private static void buildLineupState(boolean flag) {
        int league = readShortAt(registers[230] * 2 + 1);
        int players = readShortAt(registers[200] * 2 + league + 1) + 30;

        int count;
        int base;

        if (flag)
        {
            count = 19;
            base = 211;
        } else
        {
            count = 20;
            base = 210;
        }

        textBytes[0][0] = (byte)count;

        int out = 1;

        for (int n = 0; n < count; n++)
        {
            if (networkMode && !flag)
            {
                variables[61 + n] = teamFlags[n] & 3;
            }

            int at = players;

            // Walks past earlier players: names of 5 chars make 11-byte records, so lineup value 2
            // skips 22 bytes.
            for (int skip = 0; skip < registers[base + n]; skip++)
            {
                int skipLength = teamData[at] & 0xf;

                if (skipLength == 0)
                {
                    skipLength = 16;
                }

                at += skipLength + 1 + 5;
            }

            if (!flag)
            {
                variables[41 + n] = (byte)(teamData[at] >> 4 & 0xf);
            }

            int nameLength = teamData[at++] & 0xf;

            if (nameLength == 0)
            {
                nameLength = 16;
            }

            textBytes[0][out + 0] = (byte)nameLength;
            textBytes[0][out + 1] = 0;

            out += 2;

            for (int c = 0; c < nameLength; c++)
            {
                textBytes[0][out] = teamData[at++];

                out++;
            }

            // Byte 4 of the data bytes holds the shirt number in its low 7 bits.
            variables[180 + n] = (byte)(teamData[at + 4] & 0x7f);
        }
    }

    /**
     * Copies the 20 names and shirt numbers of one side's player list into the engine's text
     * tiles, then unpacks the stats of the 11 players picked by lineup registers 210..220 and
     * passes each to game.setPlayer.
     */
    private static void fillPlayerStats(int side, int pos, int[] stats) {
        int start = pos;

        for (int n = 0; n < 20; n++)
        {
            int nameLength = teamData[pos++] & 0xf;

            if (nameLength == 0)
            {
                nameLength = 16;
            }

            for (int c = 0; c < nameLength; c++)
            {
                game.charTiles[side][n * 3 + 0][c] = (char)teamData[pos++];
            }

            for (int c = nameLength; c < 17; c++)
            {
                game.charTiles[side][n * 3 + 0][c] = '\0';
            }

            int number = teamData[pos + 4] & 0x7f;

            // Numbers below 10 take one char and the rest two, each followed by a NUL.
            if (number < 10)
            {
                game.charTiles[side][n * 3 + 1][0] = (char)(48 + number % 10);
                game.charTiles[side][n * 3 + 1][1] = '\0';
            } else
            {
                game.charTiles[side][n * 3 + 1][0] = (char)(48 + number / 10);
                game.charTiles[side][n * 3 + 1][1] = (char)(48 + number % 10);
                game.charTiles[side][n * 3 + 1][2] = '\0';
            }

            pos += 5;
        }

        for (int n = 0; n < 11; n++)
        {
            int at = start;

            for (int skip = 0; skip < registers[210 + n]; skip++)
            {
                int skipLength = teamData[at] & 0xf;

                if (skipLength == 0)
                {
                    skipLength = 16;
                }

                at += skipLength + 1 + 5;
            }

            int nameLength = teamData[at] & 0xf;

            if (nameLength == 0)
            {
                nameLength = 16;
            }

            int statsAt = at + (nameLength + 1);
            int packed = readIntAt(statsAt);
            int shift = 0;

            // unpack the bit fields and scale each one to its range
            for (int k = 0; k < 10; k++)
            {
                stats[k] = packed >> shift & (1 << ratingBits[k]) - 1;
                // Maps a raw field onto base..100 and then scales it; for field 0 (4 bits, base
                // 50, scale 255) raw 15 gives 255 and raw 0 gives 127.
                stats[k] = (stats[k] * (100 - ratingBase[k]) / ((1 << ratingBits[k]) - 1) + ratingBase[k]) * ratingScale[k] / 100;

                shift += ratingBits[k];
            }

            // stats[10] joins the two top bits of the packed word with the high bit of byte 4;
            // stats[11] is the shirt number.
            stats[10] = (packed >> shift & 3) << 1 | teamData[statsAt + 4] >> 7 & 1;
            stats[11] = teamData[statsAt + 4] & 0x7f;

            game.setPlayer(side, n, stats);
        }
    }

    /**
     * True when the palette entries of the two teams' kits have equal bytes at offset 3; a and b
     * are team record offsets, and c and d are kit offsets of 0 or 4.
     */
    private static boolean sameSkill(int a, int b, int c, int d) {
        int l1 = teamData[0] * 2 + 1 + 3;

        if (teamData[l1 + (teamData[a + 20 + c] & 0x3f) * 4] == teamData[l1 + (teamData[b + 20 + d] & 0x3f) * 4])
        {
            return true;
        }

        return false;
    }

    /**
     * Schedules the current round and stores the fixture that includes the player's team in
     * registers 233 and 234.
     */
    private static void findMatchups() {
        scheduleRound(registers[163], registers[171]);

        for (int j = 0; j < registers[171] / 2; j++)
        {
            if (matchups[j][0] == registers[170] || matchups[j][1] == registers[170])
            {
                registers[233] = matchups[j][0];
                registers[234] = matchups[j][1];
            }
        }
    }

    /**
     * Hands the match to the engine: picks the two teams for the mode, marks which side the player
     * controls, sets the difficulty and lineup order, and fills both teams' names, formations,
     * colours and players.
     */
    private static void drawLineups() {
        int homeLeague = registers[230];
        int awayLeague = registers[232];
        int homeTeam = registers[200];
        int awayTeam = registers[201];

        // Team and league packed as team | league << 8 identify the player's side; the engine is
        // marked mirrored when that side is the away team.
        int playerKey = homeTeam | homeLeague << 8;

        game.turnOwner = 2;

        if (registers[172] == 2)
        {
            findMatchups();

            homeTeam = registers[233];
            awayTeam = registers[234];

            playerKey = registers[170] | homeLeague << 8;

            game.turnOwner = 1;
        } else if (registers[172] == 3 && !networkMode)
        {
            // Scenario mode restores a match state from the scenario entry: positions shifted to
            // 16.16, and the minute turned into a period: below 45 is period 1 and below 90 period
            // 2, and 90..104 and 105..119 become periods 3 and 4 with 90 taken off.
            int base = registers[231] * 13;

            int[] stats = new int[10];

            stats[0] = playerData[base + 5];
            stats[1] = playerData[base + 6];
            stats[3] = playerData[base + 4];
            stats[4] = 0;
            stats[5] = playerData[base + 9];
            stats[6] = playerData[base + 11] << 16;
            stats[7] = playerData[base + 12] << 16;
            stats[8] = playerData[base + 10];
            stats[9] = playerData[base + 8];

            if (stats[3] < 45)
                stats[2] = 1;
            else if (stats[3] < 90)
                stats[2] = 2;
            else if (stats[3] < 105)
            {
                stats[2] = 3;

                stats[3] -= 90;
            } else if (stats[3] < 120)
            {
                stats[2] = 4;

                stats[3] -= 90;
            }

            game.restoreMatch(stats);
        }

        game.countdownStart = rosterStep[registers[3]];

        game.level = 3 - registers[4];

        for (int i = 0; i < 11; i++)
        {
            // The engine gets the player's lineup order for side 0 and the plain order for side 1.
            game.angleTable[0][i] = (byte)registers[210 + i];
            game.angleTable[1][i] = (byte)i;
        }

        int[] info = new int[12];

        loadTeamShirts(homeLeague, homeTeam, awayLeague, awayTeam, true);

        if ((homeTeam | homeLeague << 8) == playerKey)
        {
            game.mirrored = false;
        } else
        {
            game.mirrored = true;
        }

        int team;

        if ((homeTeam | homeLeague << 8) == playerKey)
            team = readShortAt(homeTeam * 2 + readShortAt(homeLeague * 2 + 1) + 1);
        else
            team = readShortAt(awayTeam * 2 + readShortAt(awayLeague * 2 + 1) + 1);

        for (int i = 0; i < 3; i++)
        {
            game.labels[0][i] = (char)teamData[team + 16 + i];
        }

        for (int i = 0; i < 16; i++)
        {
            game.names[0][i] = (char)teamData[team + 0 + i];
        }

        // Team info layout: [0] marks the player's side, [1] and [2] formation and tactic, [3]
        // side number, [5..9] the five kit colours of that side.
        info[0] = 1;
        info[1] = (byte)registers[202];
        info[2] = (byte)registers[203];
        info[3] = 0;
        info[4] = 0;

        int colorSet = 0;

        if (game.mirrored)
            colorSet = 1;

        for (int i = 0; i < 5; i++)
        {
            info[5 + i] = teamColors[colorSet][i];
        }

        game.setTeam(0, info);

        // The player list starts 30 bytes into the team record.
        team += 30;

        fillPlayerStats(0, team, info);

        int opponent;

        if ((homeTeam | homeLeague << 8) == playerKey)
            opponent = readShortAt(awayTeam * 2 + readShortAt(awayLeague * 2 + 1) + 1);
        else
            opponent = readShortAt(homeTeam * 2 + readShortAt(homeLeague * 2 + 1) + 1);

        for (int i = 0; i < 3; i++)
        {
            game.labels[1][i] = (char)teamData[opponent + 16 + i];
        }

        for (int i = 0; i < 16; i++)
        {
            game.names[1][i] = (char)teamData[opponent + 0 + i];
        }

        info[0] = 0;
        info[1] = teamData[opponent + 27] >> 4 & 0xf;
        info[2] = 3;
        info[3] = 1;
        info[4] = 0;

        colorSet = 1;

        if (game.mirrored)
        {
            colorSet = 0;
        }

        for (int i = 0; i < 5; i++)
        {
            info[5 + i] = teamColors[colorSet][i];
        }

        game.setTeam(1, info);

        opponent += 30;

        fillPlayerStats(1, opponent, info);
    }

    /**
     * Fills registers 140..140+n-1 with a random order of 0..n-1, drawing again whenever a value
     * repeats.
     */
    private static void shuffleIndices(int i) {
        for (int j = 0; j < i; j++)
        {
            while (true)
            {
                registers[140 + j] = (random.nextInt() & 0xffff) % i;

                boolean flag = false;
                for (int k = 0; k < j; k++)
                {
                    if (registers[140 + k] == registers[140 + j])
                    {
                        flag = true;
                        break;
                    }
                }

                if (!flag)
                {
                    break;
                }
            }
        }
    }

    // round-robin pairings of one round, based on the shuffled order
    private static void scheduleRound(int round, int teams) {
        // With team teams-1 fixed and the rest rotating, the seed's half picks the rotation and
        // its low bit swaps home and away. For example 4 teams with seed 0 give (0,3) and (1,2),
        // and seed 1 gives (3,2) and (0,1). An even team count is assumed.
        int seed = registers[140 + round];
        int slot = 0;
        int start;

        if ((seed & 1) == 0)
        {
            start = seed / 2;
        } else
        {
            start = (teams - 1) / 2 + seed / 2 + 1;
        }

        for (int n = 0; n < teams / 2; n++)
        {
            int home = (start + n) % (teams - 1);
            int away;

            if (n == 0)
            {
                if ((seed & 1) != 0)
                {
                    away = home;
                    home = teams - 1;
                } else
                {
                    away = teams - 1;
                }
            } else
            {
                away = (teams - 1 - n + start) % (teams - 1);
            }

            matchups[slot][0] = (byte)home;
            matchups[slot][1] = (byte)away;

            slot++;
        }
    }

    /**
     * Records every fixture of the round in variables (home, away and both goal counts from 10,
     * four per fixture) and updates the table: a win gives 3 points and a draw 1 to each side, and
     * wins, draws, losses and goal difference are counted. The player's fixture uses the packed
     * result; every other fixture is simulated.
     */
    private static void applyResults(int playerResult) {
        for (int j = 0; j < registers[171] / 2; j++)
        {
            int result;

            if (matchups[j][0] != registers[170] && matchups[j][1] != registers[170])
            {
                result = simulateGame(matchups[j][0], matchups[j][1]);
            } else
            {
                result = playerResult;
            }

            byte home = matchups[j][0];
            byte away = matchups[j][1];

            int homeGoals = result & 0xff;
            int awayGoals = result >> 16;

            variables[10 + j * 4] = home;
            variables[11 + j * 4] = away;

            variables[12 + j * 4] = homeGoals;
            variables[13 + j * 4] = awayGoals;

            int homeRow = home * 5;
            int awayRow = away * 5;

            if (homeGoals == awayGoals)
            {
                registers[30 + homeRow]++;
                registers[30 + awayRow]++;

                registers[32 + homeRow]++;
                registers[32 + awayRow]++;
            } else if (homeGoals > awayGoals)
            {
                registers[30 + homeRow] += 3;

                registers[31 + homeRow]++;
                registers[33 + awayRow]++;
            } else
            {
                registers[30 + awayRow] += 3;

                registers[33 + homeRow]++;
                registers[31 + awayRow]++;
            }

            registers[34 + homeRow] += homeGoals - awayGoals;
            registers[34 + awayRow] += awayGoals - homeGoals;
        }
    }

    // returns away goals in the high 16 bits and home goals in the low bits
    private static int simulateGame(int home, int away) {
        // Gives a packed result for two teams of league registers[230] from strength byte 29. Each
        // side has five zone strengths with random changes of -6..9 for home and -7..8 for away.
        // Each side then gets 7..14 attacking moves: winning a move advances a zone, and reaching
        // zone 5 is a shot that scores when a random byte is above 64, about 3 times in 4.
        int[] goals = new int[2];
        int[][] strength = new int[2][5];

        goals[0] = 0;
        goals[1] = 0;

        int league = readShortAt(registers[230] * 2 + 1);
        int homeAt = readShortAt(home * 2 + league + 1);
        int awayAt = readShortAt(away * 2 + league + 1);

        for (int n = 0; n < 5; n++)
        {
            strength[0][n] = teamData[homeAt + 29] + ((random.nextInt() & 0xf) - 6);
            strength[1][n] = teamData[awayAt + 29] + ((random.nextInt() & 0xf) - 7);
        }

        int attacks = 7 + (random.nextInt() & 7);

        for (int side = 0; side < 2; side++)
        {
            int owner = side;
            int zone = 2;

            for (int n = 0; n < attacks; n++)
            {
                if (strength[owner][zone] + (random.nextInt() >> 7 & 7) + 2 >= strength[owner ^ 1][4 - zone] + (random.nextInt() & 7))
                {
                    if (++zone == 5)
                    {
                        if ((random.nextInt() >> 9 & 0xff) > 64)
                        {
                            goals[side]++;
                            zone = 2;
                        } else
                        {
                            zone = 1;
                        }

                        owner ^= 1;
                    }
                } else
                {
                    // A lost move hands the ball over and mirrors the zone; zone 0 is raised to 1.
                    owner ^= 1;
                    zone = 4 - zone;

                    if (zone <= 0)
                    {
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
     * Sets variables 30..32 for the choice in variables[1], values 0..4; any other value leaves
     * them unchanged.
     */
    private static void setTeamColors() {
        switch (variables[1])
        {
        case 0:
            variables[30] = 3;
            variables[31] = 3;
            variables[32] = 1;
            break;

        case 1:
            variables[30] = 0;
            variables[31] = 0;
            variables[32] = 0;
            break;

        case 2:
            variables[30] = 1;
            variables[31] = 1;
            variables[32] = 1;
            break;

        case 3:
            variables[30] = 3;
            variables[31] = 3;
            variables[32] = 3;
            break;

        case 4:
            variables[30] = 2;
            variables[31] = 2;
            variables[32] = 1;
            break;
        }
    }
}

/*
 * Runs the game's front-end menus. Screen layouts, texts and actions come from the menuData byte
 * table and are drawn on a fixed 128x160 canvas with a bitmap glyph font, while key bitmasks move
 * a selection and fire per-screen actions. loadStep's cases must have run before paint, and
 * initScreen then points the shared static state (screenId, itemsOffset, rowsOffset, menuValues,
 * scroll fields) at one screen record. Each paint draws that screen through drawScreen and
 * drawRow, then handleInput routes the key through handleSelect, the resetMenu hooks and
 * applyAction. It also runs a 16-team knockout bracket with simulated matches and keeps settings
 * and bracket in a single record-store record.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SquadEditor
{
	/**
	 * Index into images used for glyph drawing. drawScreen takes it from a layout box's color int
	 * when that int is 0, 1 or 2, and drawRow and drawPicks set it directly before drawing text.
	 */
	public static int imageSet;
	public static Image[] images;
	public static byte glyphData[];
	private static Image background;
	private static Image icons[];
	private static Image arrowSheet;
	private static byte arrowData[];
	/**
	 * Menu table, little-endian: an int count at 0, then (id, offset) pairs naming sections, each
	 * of which holds a count and 4-byte offsets. Section 0 holds length-prefixed texts, 1 lists of
	 * texts, 2 screen records and 4 layout box tables.
	 */
	public static byte menuData[];
	/**
	 * Per-screen working values, zeroed by initScreen: the chosen option index of each row,
	 * indexed by row number, and the line lengths that wrapText writes from index 0.
	 */
	private static int menuValues[];
	private static byte numBuf[];
	private static byte digitBuf[];
	private static char charBuf[];
	private static byte textBuf[];
	/**
	 * Sound, vibration, skill and speed as they were when screen 4 opened, put back when that
	 * screen is left with skipWrite set.
	 */
	private static int savedSettings[];
	private static Font fonts[];
	private static int fontHeights[];
	private static int screenId;
	private static int scrollOffset;
	private static int scrollMax;
	private static int scrollStep;
	/**
	 * Back target of the current screen, read from byte 4 of its record after initScreen has
	 * stored the previous screen there; hooks compare it with 1 and 2, and action 13 navigates to
	 * it.
	 */
	private static int state;
	/**
	 * First row drawn in the active box; handleInput raises it until the selected row's bottom
	 * fits the box height.
	 */
	private static int topRow;
	private static int selectedRow;
	/**
	 * Number of leading items skipped in the scrolling box named by layout byte +6; handleInput
	 * keeps it between 0 and the count of items that do not fit.
	 */
	private static int cursorOffset;
	/**
	 * dirty enables drawSoftKeys at the end of drawScreen, and dirtyFlags picks its arrow images:
	 * bit 1 left of centre, 2 right, 4 upper, 8 lower.
	 */
	private static int dirty;
	private static int dirtyFlags;
	/**
	 * Screen that handleSelect will open; it comes from a soft-key record and can be replaced by
	 * resetMenu, applyAction or advanceRound before initScreen reads it.
	 */
	private static int nextState;
	/**
	 * When true, moving past the first or last row jumps to the other end; layout flag bit 0 turns
	 * it off so the selection stops at the ends.
	 */
	private static boolean wrapNavigation;
	private static boolean highlightRows;
	private static boolean pendingRefresh;
	/**
	 * Multi-purpose flag cleared by initScreen and update: while set, initScreen keeps the new
	 * screen's stored back target, screen 4 restores its snapshot on leave, screen 10 skips team
	 * setup and screen 7 redirects to screen 3.
	 */
	private static boolean skipWrite;
	private static int rowCount;
	/**
	 * Start of the current screen's 4-byte row records: text id, kind, list id for option values,
	 * and action id.
	 */
	private static int rowsOffset;
	private static int activeRow;
	/**
	 * Offset of the 18-byte layout box record for activeRow: +4 and +8 are the normal and selected
	 * color ints, +12 the anchor, +13 the font index, +14 to +17 the box x, y, width and height.
	 */
	private static int headerOffset;
	/**
	 * Top y of each row relative to the rows' start, plus the total height at index rowCount, as
	 * filled by buildLayout.
	 */
	private static short lineOffsets[];
	private static int itemCount;
	/**
	 * Item records follow the 18-byte screen header, 4 bytes each: text id, mode (1 wrapped text,
	 * 2 icon, other plain text), icon index and action id; the items of box i come after those of
	 * boxes 0 to i-1.
	 */
	private static int itemsOffset;
	/**
	 * firstLine is the first wrapped line shown for the mode-1 item; lineTotal is the number of
	 * lines wrapText produced.
	 */
	private static int firstLine;
	private static int lineTotal;
	/**
	 * drawScreen repaints only while this is positive and decrements it each time, so 1 asks for
	 * one repaint and initScreen's 5 for five; above 5, drawRow returns early for every kind
	 * except 2.
	 */
	public static int redrawCountdown;
	/**
	 * Pixel x of each column start from layoutColumns, shared by the header row (kind 45) and the
	 * player rows (kinds 46-60).
	 */
	private static int columnOffsets[];
	/**
	 * Half its width in fonts[2] is the gap left and right of x where row kinds 65 and 67-72 place
	 * their two values.
	 */
	private static String measureSample = "xxxx";
	/**
	 * Column templates for layoutColumns: each run of characters other than 'x' starts a column,
	 * giving eight columns here and one in layoutSpec2. The full measured width of this one minus
	 * 128 is the horizontal scroll range on screens 16 and 17.
	 */
	private static String layoutSpec = "xxx8txxxxxxxxxxxxxxxx88x88x88x88x88x88x88xxxxxxxxx";
	private static String layoutSpec2 = "xxxxxxxxxxxxx88x";
	/**
	 * Zero-terminated texts drawn by drawButton.
	 */
	public static byte lineTexts[][];
	/**
	 * rowData and rowEntries receive the nine texts of lists 10 and 11 through readEntry in setup,
	 * with the length in byte 0, so rows hold at most 15 and 19 text bytes.
	 */
	public static byte rowData[][];
	/**
	 * Two 3-byte team codes, each after a length byte of 3, for the two sides of the match; filled
	 * by setup.
	 */
	public static byte pairNames[][];
	public static byte rowEntries[][];
	/**
	 * Team table: byte 17 is the team count and team t starts at 24 + t * 360, with a 16-byte
	 * name, five strength bytes at +22, a 3-byte code at +27 and 22-byte player records from +30.
	 */
	public static byte intlData[];
	/**
	 * Bracket by round: entrants at 0-15, then 8 winners at 16-23, 4 at 24-27, 2 at 28-29 and the
	 * champion at 30. Round r starts at the sum of 16 >> i for i below r, and places not yet
	 * filled hold -1.
	 */
	private static byte pickOrder[];
	/**
	 * Entrants of the current round copied by savePicks; entries 2k and 2k+1 meet each other.
	 */
	private static byte pickBuf[];
	/**
	 * Current round 0-4, saved in the record; advanceRound resets it to 0 once the selected team
	 * wins the final or goes out.
	 */
	private static byte tournamentStage;
	/**
	 * Round index at which the selected team went out, used by row kind 29 to pick its text from
	 * list 13.
	 */
	private static byte stageResult;
	private static byte extraSetting;
	/**
	 * Permutation of player slots: player row i shows player slotOrder[i]. Picks swap entries, and
	 * saveRecord stores all 16 bytes.
	 */
	private static byte slotOrder[];
	private static int retryCount;
	private static int newCount;
	private static int speedSetting;
	public static int mode;
	private static int savedCounter;
	public static int soundOn;
	public static int vibrationOn;
	public static int skillLevel;
	public static int selectedTeamIndex;
	public static int teamB;
	public static int teamA;
	private static int pickIndex;
	private static int pickCount;
	/**
	 * Slots above 10 already swapped in on screen 17, at most three, with -1 marking an unused
	 * place; these slots can't be picked again.
	 */
	private static byte bannedPicks[];
	/**
	 * Score table: 0 and 1 hold the match result, row kinds 67-72 read pairs 2k and 2k+1, and 10
	 * and 11 hold percentages computed from 12 and 13 when screen 20 opens.
	 */
	public static int scores[];
	private static byte rowColors[];
	/**
	 * Per-slot status drawn on player rows: 1 a yellow marker, 2 and 4 a red marker that switches
	 * the pick key label off, 3 the icons[6] image. A slot in state 4 also ignores pick presses.
	 */
	public static byte slotStates[];
	private static byte usedDigits[];
	private static Image userImage;
	private static byte userData[];
	private static String teamNames[];
	private static String teamCodes[];
	/**
	 * Row background palette, indexed by rowColors on player rows and by digitBuf for formation
	 * dots; the player-screen hook sets every row to index 10.
	 */
	private static int colors[] = {
		0xDEC78C
		, 0x94CFBD
		, 0x94CFBD
		, 0x94CFBD
		, 0x9CC3DE
		, 0x9CC3DE
		, 0x9CC3DE
		, 0xCEA29C
		, 0xCEA29C
		, 0xCEA29C
		, 0xA5AEA5
		};
	/**
	 * Five key sequences ending in -1, written in handleInput key bits: sequence 2, for example,
	 * is four presses of bit 1, then bit 2, then bit 4.
	 */
	private static int sequences[][] = {
	{4, 4, 1, 2, 8, 4, -1}, 
	{4, 4, 4, 4, 8, 4, -1}, 
	{1, 1, 1, 1, 2, 4, -1}, 
	{2, 2, 2, 2, 1, 8, -1}, 
	{8, 8, 8, 8, 4, 2, -1}};
	/**
	 * Position reached in each sequence; a key that does not match resets it to 0.
	 */
	private static int sequencePos[] = new int[5];
	/**
	 * Toggled each time the sequence with the same index is completed on screen 21; setup clears
	 * all six entries.
	 */
	public static boolean sequenceDone[] = {false, false, false, false, false, false};
	public static String versionString;
	/**
	 * Two bytes for each code from 192: the plain letter used for width and body, and the accent
	 * glyph number counted from the end of the glyph table.
	 */
	public static byte accentMap[];
	public static boolean useSpacing = true;
	/**
	 * update adds 2 to adjust after any result whose m_10 difference exceeds 5 either way and
	 * keeps it at least minAdjust, which skill levels 0, 1 and 2 set to 0, 10 and 20.
	 */
	public static int adjust=0;
	public static int minAdjust=0;
	/**
	 * Text ids indexed by option: rowIndexes gives the title drawn by kind-2 rows on screen 28,
	 * rowIndexes2 the id written into that screen's first item.
	 */
	private static byte rowIndexes[] = {44, 43, 42, 41, 40, 39, 38, 37, 36, 35};
	private static byte rowIndexes2[] = {54, 53, 52, 51, 50, 49, 48, 47, 46, 45};
	/**
	 * Page chosen for screen 28: 0 after action 1, and the action minus 109 after actions 110-118.
	 */
	private static int option;




	/**
	 * Allocates the buffers kept for the program's life, takes sound and vibration defaults from
	 * application properties (only On/ON or Off/OFF change them), then lets a saved record
	 * override them.
	 */
	public SquadEditor()
	{
    	this.accentMap= whiteEaredHummingbird.a("/accents.bin",122);
    	scores=new int[14];
    	slotStates= new byte[15];
		bannedPicks = new byte[3];
		lineTexts = new byte[22][17];
		rowData = new byte[9][16];
    	pairNames = new byte [2][4];
    	rowEntries = new byte [9][20];
		columnOffsets = new int[10];
		pickOrder = new byte[32];
	    pickBuf = new byte[16];
	    slotOrder = new byte[16];
		savedSettings = new int[6];
		usedDigits = new byte[16];
        System.gc();
		soundOn=1;
    	
		
		// A missing or other property value keeps the default of on.
		String soundDefault = GameMIDlet.getAppProperty("Sound-Default");
		if (soundDefault != null && (soundDefault.equals("On") || soundDefault.equals("ON")))
		{
			soundOn=1;
		}
		else if (soundDefault != null && (soundDefault.equals("Off") || soundDefault.equals("OFF")))
		{
			soundOn=0;
		}
		    
		vibrationOn=1;
		soundDefault=GameMIDlet.getAppProperty("VIBRATIONDEFAULT");
		if (soundDefault != null && (soundDefault.equals("On") || soundDefault.equals("ON")))
		{
			vibrationOn=1;
		}
		else if (soundDefault != null && (soundDefault.equals("Off") || soundDefault.equals("OFF")))
		{
			vibrationOn=0;
		}

		this.skillLevel=0;
		this.speedSetting=1;

		
		// Identity order first, so that without a readable record the player rows show slots in
		// their natural order.
		for(int t = 0; t < 16; t++)
	      slotOrder[t] = (byte)t;
		
	    System.gc();
    	// Runs after the property defaults so stored settings win; the queenAnt call then gets
    	// whether bit 0 of the resulting soundOn is set.
    	loadRecord();   
    	
    	queenAnt.a((soundOn & 1) == 1);
	}
	
    /**
     * Rebuilds teamNames and teamCodes from intlData: 16-byte names at +0 and 3-byte codes at +27
     * of each 360-byte team block. Names keep their zero padding, so drawing code cuts them at the
     * first zero byte.
     */
    private static void loadTeamNames()
    {
        
        intlData = whiteEaredHummingbird.a("/International", 5784);

        // When intlData is null, teamNames becomes null while teamCodes keeps its previous value.
        if(intlData != null)
        {
            int cnt = intlData[17];
            teamNames = new String[cnt];
            teamCodes = new String[cnt];

            for(int t = 0; t < cnt; t++)
            {
                int off = 24 + t * 360;
                teamNames[t] = new String(intlData, off + 0, 16);
                teamCodes[t] = new String(intlData, off + 27, 3);
            }

            System.gc();
        }
        else
            teamNames = null;
    }
	
	

	/**
	 * Loads one group of resources per call, and later cases depend on earlier ones: step 4 reads
	 * glyphData from step 1, and step 5 needs menuData, menuValues and fontHeights. Exceptions are
	 * swallowed; every call except step 8 ends by incrementing whiteEaredHummingbird.l_3 and
	 * returning false, while step 8 zeroes it and returns true. Step numbers without a case only
	 * do the increment.
	 */
	public static boolean loadStep(int step)
	{
		try
		{
			switch(step)
			{
			case 0:
				
                // Seeds slotStates from the first eleven entries of whiteEaredHummingbird.m_16[0]:
                // element 36 gives the slot and element 32 the value.
                if(slotStates != null)
                {
	                for (int i = 0; i <11; i++)
	    			{
	 	    			slotStates[whiteEaredHummingbird.m_16[0][i][36]] = (byte)whiteEaredHummingbird.m_16[0][i][32];
                    }
                }				
				loadTeamNames();
				System.gc();

				menuData = whiteEaredHummingbird.a("/menu.bin", 8508);
			
   	            versionString=GameMIDlet.getAppProperty("MIDlet-Version");
				break;

			case 1:
				glyphData = null;
				images = null;
				System.gc();

				// images[3] is built with the same index argument as images[1].
				images = new Image[4];
				
				byte header[] = whiteEaredHummingbird.a("/fpb", 47);
				byte imageData[] = whiteEaredHummingbird.a("/mf", 677);

				images[0] = whiteEaredHummingbird.a(imageData, header, 677, 0);
				images[2] = whiteEaredHummingbird.a(imageData, header, 677, 2);
				images[1] = whiteEaredHummingbird.a(imageData, header, 677, 1);
				images[3] = whiteEaredHummingbird.a(imageData, header, 677, 1);
				imageSet = 0;

				System.gc();

				glyphData = whiteEaredHummingbird.a("/mfb", 850);
				break;

			case 2:
				background = GameMIDlet.createMIDletImage("/bg.png");
				arrowSheet = GameMIDlet.createMIDletImage("/arrows.png");
				arrowData = whiteEaredHummingbird.a("/arrows.bin", 16);

				icons = new Image[7];
				icons[0] = null;
				icons[1] = GameMIDlet.createMIDletImage("/sp");
				icons[3] = GameMIDlet.createMIDletImage("/divider.png");
				icons[2] = null;
				icons[4] = null;
				icons[5] = null;
				icons[6] = GameMIDlet.createMIDletImage("/mea.png");
				break;

			case 3:
				lineOffsets = new short[25 * 6];
				menuValues = new int[25 * 6];
				charBuf = new char[25 * 12];
				textBuf = new byte[25 * 12];
				numBuf = new byte[128];
				digitBuf = new byte[16];
				rowColors = new byte[15];
				break;

			case 4:
				fonts = new Font[3];
				fontHeights = new int[3];

				// With base height h = glyphData[377], font 0 is 1.5h and fonts 1 and 2 are 3h, so
				// h = 6 gives 9, 18 and 18 pixels; lines advance by these plus 1.
				fontHeights[0] = (glyphData[377] * 3) >> 1;
				fontHeights[1] = (glyphData[377] * 3);
				fontHeights[2] = (glyphData[377] * 3);

				// These fonts are only set on Graphics and measured with stringWidth; visible text
				// is drawn from glyph images by drawText.
				fonts[0] = fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				break;

			case 5:
				// Opens screen 0 with screen 0 as its previous one, so both header writes in
				// initScreen go to the same record.
				initScreen(0, 0);
				break;

			case 8:
			    // loading finished
		    	whiteEaredHummingbird.l_3=0;
			    return true;
			}
		}
		catch(Exception e) {}

		System.gc();
		whiteEaredHummingbird.l_3++;
		return false;
	}

	/**
	 * Drops references to the menu resources so the collector can reclaim them; drawing or input
	 * code would then dereference null until loadStep runs again.
	 */
	public static void releaseResources()
	{
		intlData = null;
		menuData = null;
		background = null;
		arrowSheet = null;
		whiteEaredHummingbird.k_8 = null;
		if(icons != null)
			icons = null;
		lineOffsets = null;
		menuValues = null;
		charBuf = null;
		textBuf = null;
		numBuf = null;
		digitBuf = null;
		rowColors = null;
		if(fonts != null)
		{
			fonts[0] = null;
			fonts[1] = null;
			fonts[2] = null;
		}
		fontHeights = null;
		if(images != null)
		{
			images[0] = null;
			images[1] = null;
			images[2] = null;
			images[3] = null;
		}
		glyphData = null;
		teamNames = null;
		teamCodes = null;
		userImage = null;
		userData = null;
		System.gc();
	}

	/**
	 * Copies text subIndex of list parentId into buf with its length in buf[0]; buf must hold
	 * length + 1 bytes, and lengths above 127 turn negative in that byte.
	 */
	private static void readEntry(int parentId, int index, byte buf[])
	{
		int properties = subOffset(parentId, index);
		// 16-bit little-endian length prefix, the form every text entry uses.
		int length = menuData[properties + 0] & 0xFF | (menuData[properties + 1] & 0xFF) << 8;

		System.arraycopy(menuData, properties + 2, buf, 1, length);

		buf[0] = (byte)length;
	}

	/**
	 * Little-endian like the rest of the menu table, whereas readInt2 reads the record buffer
	 * big-endian.
	 */
	private static int readInt(int pos)
	{
		return menuData[pos + 0] & 0xFF | (menuData[pos + 1] & 0xFF) << 8 | (menuData[pos + 2] & 0xFF) << 16 | (menuData[pos + 3] & 0xFF) << 24;
	}

	/**
	 * Linear search of the section directory: count at 0, then 8-byte (id, offset) pairs from 4.
	 * Returns -1 for an unknown id, which callers use as an offset without a check.
	 */
	private static int findEntry(int id)
	{
		int count = readInt(0);

		for(int i = 0, pos = 4; i < count; i++, pos += 8)
			if(readInt(pos) == id)
				return readInt(pos + 4);

		return -1;
	}

	/**
	 * Offset of element index in section subIndex, or -1 when index is past the section's count;
	 * with section 2 at 500, screen 3's record offset is the int at 500 + 4 + 12.
	 */
	private static int entryOffset(int index, int subIndex)
	{
		int pos = findEntry(subIndex);

		if(index < readInt(pos + 0))
			return readInt(pos + (index << 2) + 4);
		else
			return -1;
	}

	/**
	 * Finds list parentIndex in section 1 and returns the offset of its text subIndex, or -1 past
	 * the list's end.
	 */
	private static int subOffset(int parentIndex, int subIndex)
	{
		int pos = entryOffset(parentIndex, 1);

		if(subIndex < readInt(pos + 0))
			return readInt(pos + (subIndex << 2) + 4);
		else
			return -1;
	}

	/**
	 * Number of texts in list subIndex, the range over which option values cycle.
	 */
	private static int entryCount(int subIndex)
	{
		return readInt(entryOffset(subIndex, 1) + 0);
	}

	// returns the text box layout offset in the low 16 bits and the item index in the high bits
	private static int findHighlight(int pos)
	{
		// Walks the four layout boxes using the item counts in screen bytes 6-9 and numbers the
		// items across them. For each item of mode 1 it records the item number and the offset of
		// its box's 18-byte record, so the last such item wins; -1 means none.
		int ret = -1;

		for(int i = 0, j = 0; i < 4; i++)
		{
			int cnt = menuData[pos + 0 + 6 + i] & 0xFF;

			for(int t = 0; t < cnt; t++, j++)
				if((menuData[itemsOffset + (j << 2) + 0 + 1] & 0xFF) == 1)
					ret = (j << 16) | (entryOffset(menuData[pos + 0 + 2] & 0xFF, 4) + 8 + i * 18);
		}

		return ret;
	}

	/**
	 * Switches to screenIndex: stores the current selection in byte 5 of the previous screen,
	 * records the back link in byte 4 of the new one unless skipWrite is set, clears scrolling and
	 * loads the header fields. The on-show hook (resetMenu action 2) runs before buildLayout, and
	 * skipWrite is cleared only at the end so the hooks still see it.
	 */
	public static void initScreen(int screenIndex, int prevScreenIndex)
	{
		int prop = entryOffset(prevScreenIndex, 2);
		menuData[prop + 0 + 5] = (byte)selectedRow;

		prop = entryOffset(screenIndex, 2);

		if(!skipWrite)
			menuData[prop + 0 + 4] = (byte)prevScreenIndex;

		state = menuData[prop + 0 + 4];
		screenId = screenIndex;
		selectedRow = 0;
		firstLine = 0;
		topRow = 0;
		cursorOffset = 0;
		scrollOffset = 0;
		scrollMax = 0;
		// 32 pixels per horizontal scroll press, unless the screen-15 hook sets 110.
		scrollStep = 32;

		prop = entryOffset(screenIndex, 2);
		itemCount = menuData[prop + 0 + 0] & 0xFF;
		itemsOffset = prop + 18;
		rowCount = menuData[prop + 0 + 1] & 0xFF;
		rowsOffset = prop + 18 + itemCount * 4;
		activeRow = menuData[prop + 0 + 3] & 0xFF;

		// Layout table named by screen byte 2: an int count of boxes, a flags byte at +4, at +5
		// the item step for cursor scrolling and at +6 the scrolling box, then 18-byte boxes from
		// +8.
		int pos = entryOffset(menuData[prop + 0 + 2] & 0xFF, 4) + 8;

		wrapNavigation = true;
		highlightRows = true;

		if((menuData[pos - 4 + 0] & 0x1) != 0)
			wrapNavigation = false;
		if((menuData[pos - 4 + 0] & 0x2) != 0)
			highlightRows = false;

		headerOffset = pos + activeRow * 18;
		redrawCountdown = 5;

		// Clears all 150 values, so row options start at 0 unless the on-show hook sets them.
		for(int i = 0; i < 25 * 6; i++)
			menuValues[i] = 0;

		resetMenu(screenIndex, 2);
		buildLayout();

		skipWrite = false;
	}

	/**
	 * Measures the current screen: wraps the mode-1 paragraph to get lineTotal and enables the
	 * up/down arrows when it has more lines than its box holds, then stacks the rows into
	 * lineOffsets and enables the arrows when they overflow the active box.
	 */
	private static void buildLayout()
	{
		dirty = 0;
		lineTotal = 0;
		dirtyFlags = 0;
		int pos;

		pos = findHighlight(entryOffset(screenId, 2));

		if(pos >= 0)
		{
			int index = pos >> 16;
			pos &= 0xFFFF;

			wrapText(entryOffset(menuData[itemsOffset + (index << 2) + 0 + 0] & 0xFF, 0), menuData[pos + 0 + 16] & 0xFF);

			// Lines that fit the box: its height over the line pitch, e.g. 50 / (9 + 1) = 5.
			int cnt = (menuData[pos + 0 + 17] & 0xFF) / (fontHeights[menuData[pos + 0 + 13]] + 1);

			if(lineTotal > cnt)
			{
				dirty = 1;
				dirtyFlags |= 0xC;
			}
		}

		int y = 0;
		int txtIndex = menuData[headerOffset + 0 + 13];

		for(int i = 0; i < rowCount; i++)
		{
			measureEntry(entryOffset(menuData[rowsOffset + (i << 2) + 0 + 0] & 0xFF, 0));

			lineOffsets[i] = (short)y;

			// Rows of kind 4, unless their action is 74, take an extra line for their option
			// value. With height 9, rows plain, kind 4, plain get offsets 0, 10 and 29 and a total
			// of 39.
			if((menuData[rowsOffset + (i << 2) + 0 + 1] & 0xFF) == 4 && (menuData[rowsOffset + (i << 2) + 0 + 3] & 0xFF) != 74)
				y += fontHeights[txtIndex];

			y += fontHeights[txtIndex] + 1;
		}

		if(y > (menuData[headerOffset + 0 + 17] & 0xFF) + 1)
		{
			dirty = 1;
			dirtyFlags |= 0xC;
		}

		lineOffsets[rowCount] = (short)y;
	}

	/**
	 * Width in pixels: each byte's glyph width plus 1 when useSpacing is set. Codes 192-252 other
	 * than the listed ones are measured as the plain letter from accentMap, and bytes without a
	 * glyph count as glyph 0. Widths 4 and 5 give 11 for two characters with spacing.
	 */
	private static int measureText(byte data[], int offset, int length)
	{
		int width = 0;

		for(int i = 0; i < length; i++)
		{
			int currentChar;
			if((currentChar=data[i + offset] & 0xFF)>=192 && currentChar<=252 && currentChar!=199 && currentChar!=231 && currentChar!=230 && currentChar!=198 && currentChar!=161 && currentChar!=191 && currentChar!=223)
			{

					currentChar=accentMap[(currentChar-192)<<1];

			}
			int glyphOffset = glyphData[currentChar] & 0xFF;

			if(glyphOffset == 255)
				glyphOffset = 0;

			width += glyphData[0 + 256 + glyphOffset * 6];

			if(useSpacing)
				width++;
		}

		return width;
	}

	/**
	 * Draws bytes with the bitmap font by clipping to each glyph's rectangle and drawing the whole
	 * images[imageSet] shifted so the glyph lands at x. Anchor 20 moves y down by half the base
	 * height, 40 and 36 raise it by the base height with right and left alignment, 17 centres and
	 * any other value right-aligns. The clip is left on the last glyph, so callers reset it; bytes
	 * without a glyph advance by glyph 0's width with no spacing pixel.
	 */
	public static void drawText(Graphics g, byte data[], int offset, int length, int x, int y, int anchor)
	{
		int charOffset = 0;
		if(anchor != 20)
		{
			int width = measureText(data, offset, length);

			if(anchor == 40)
			{
				x -= width;
				y -= glyphData[377];
			}
			else if(anchor == 36)
				y -= glyphData[377];
			else if(anchor == 17)
				x -= width >> 1;
			else
				x -= width;
		}
		else
			y += glyphData[377] >> 1;

		int size = glyphData.length;

		for(int i = 0; i < length; i++)
		{
			int currentChar;
			// Accented codes first draw their accent glyph, numbered from the table's end as glyph
			// count minus 5 plus the accent byte (100 glyphs and accent 2 give glyph 97, at byte
			// 256 + 97 * 6 = 838), and then go on to draw the plain letter.
			if((currentChar=data[i + offset] & 0xFF)>=192 && currentChar<=252 && currentChar!=199 && currentChar!=231 && currentChar!=230 && currentChar!=198 && currentChar!=161 && currentChar!=191 && currentChar!=223)
			{
				// accent mark glyphs are stored at the end of the glyph table
				int accentIndex =((((size - 256) / 6 - 5 + accentMap[((currentChar-192)<<1)+1]) * 6) + 256);

				int _y = y + 10 - glyphData[0 + accentIndex + 5] + 1;
                // A plain letter below code 97 lifts its accent by 2 pixels.
                if ((currentChar=accentMap[((currentChar-192)<<1)])<97) charOffset=2;
                g.setClip(x, _y - charOffset, glyphData[0 + accentIndex + 0], glyphData[0 + accentIndex + 1]);
				g.drawImage(images[imageSet], x - (glyphData[0 + accentIndex + 2] & 0xFF), _y - (glyphData[0 + accentIndex + 3] & 0xFF) - charOffset, 20);
			}
			int glyphOffset = glyphData[currentChar] & 0xFF;

			if(glyphOffset != 255)
			{
				glyphOffset = glyphOffset * 6 + 256;

				int _y = y + 10 - glyphData[glyphOffset + 5] + 1;

				g.setClip(x, _y, glyphData[glyphOffset + 0], glyphData[glyphOffset + 1]);
				g.drawImage(images[imageSet], x - (glyphData[glyphOffset + 2] & 0xFF), _y - (glyphData[glyphOffset + 3] & 0xFF), 20);

				x += glyphData[glyphOffset + 0] & 0xFF;

				if(useSpacing)
					x++;
			}
			else
				x += glyphData[0 + 256] & 0xFF;
		}
	}

	/**
	 * Draws len bytes from offset when len is positive; the copy into textBuf stops at a zero
	 * byte, and an exception during it is ignored.
	 */
	private static void drawWrapped(Graphics g, byte data[], int offset, int length, int x, int y, int align)
	{
        int len=length, pos=offset;
        try
        {
            for(int i = 0; i < length && data[offset] != 0; i++, offset++)
                textBuf[i] = (byte)(data[offset] & 0xFF);
        }
        catch (Exception e) {}
		if(len> 0)
			drawText(g, data, pos, len, x, y, align);
	}

	private static void drawItemText(Graphics g, int index, int x, int y, int align)
	{
		drawEntry(g, entryOffset(index, 0), x, y, align);
	}

	private static void drawEntry(Graphics g, int pos, int x, int y, int align)
	{
		int len = menuData[pos + 0 + 0] & 0xFF | (menuData[pos + 0 + 1] & 0xFF) << 8;

		drawWrapped(g, menuData, pos + 2, len, x, y, align);
	}

	/**
	 * Width of length bytes; the copy into charBuf stops at a zero byte, but the measured range
	 * does not.
	 */
	private static int measureChars(byte data[], int offset, int length)
	{
		int pos = offset, len=length;

		for(int i = 0; i < length && data[offset] != 0; i++, offset++)
			charBuf[i] = (char)(data[offset] & 0xFF);

		return measureText(data, pos, len);
	}

	private static int measureEntry(int pos)
	{
		int len = menuData[pos + 0 + 0] & 0xFF | (menuData[pos + 0 + 1] & 0xFF) << 8;
		return measureChars(menuData, pos + 2, len);
	}

	/**
	 * Draws a small triangle pointing toward dir: columns of height range, range - 2 and so on,
	 * each one pixel further in dir and one lower, so range 7 gives columns 7, 5, 3 and 1.
	 */
	private static void drawDots(Graphics g, int x, int y, int range, int dir)
	{
		for(; range > 0; range -= 2, x += dir, y++)
			g.drawRect(x, y, 1, range);
	}

	/**
	 * Greedy word wrap of text entry pos into menuValues: each entry is the number of bytes a line
	 * uses, its break character included, with bit 16 set when the line ended at a newline.
	 * textBuf holds the current line for measuring, and a line with no space that fits is cut back
	 * one character at a time.
	 */
	private static void wrapText(int pos, int wrap)
	{
		// Two pixels of margin inside the box width.
		wrap -= 2;

		int len = menuData[pos + 0 + 0] & 0xFF | (menuData[pos + 0 + 1] & 0xFF) << 8;

		pos += 2;

		int cnt = 0;
		int spacePos = -1;
		boolean out = false;
		int validPos = 0;

		// With 6-pixel characters and wrap 20 (18 after the margin), 'ab cd' breaks at the space:
		// the first line uses 3 bytes, the remaining 2 form the last line, and lineTotal is 2.
		for(int j = 0; j < len; j++)
		{
			char curChar = (char)(menuData[pos + j] & 0xFF);

			if(j == len - 1 || curChar == ' ' || curChar == '\n')
			{
				int width = measureText(textBuf, 0, j - cnt);

				if(j == len - 1)
				{
					if(width >= wrap)
						out = true;
				}
				else if(width < wrap)
					spacePos = j;
				else
					out = true;
			}

			if(curChar == '\n')
				out = true;

			textBuf[j - cnt] = (byte)curChar;

			if(out)
			{
				if(spacePos == -1)
				{
					// Walks j back until the line up to j fits; the line then ends at j.
					for(; measureText(textBuf, 0, j - cnt + 1) >= wrap; j--);

					spacePos = j;
					curChar = (char)(menuData[pos + j] & 0xFF);
				}

				menuValues[validPos] = spacePos - cnt + 1;

				if(curChar == '\n')
					menuValues[validPos] |= 0x10000;

				cnt = spacePos + 1;
				// Restarts scanning after the break; the loop's j++ moves on to the next line's
				// first byte.
				j = spacePos;
				validPos++;
				spacePos = -1;
				out = false;
			}
		}

		// Bytes left after the last break form the final line.
		if(len - cnt > 0)
		{
			menuValues[validPos] = len - cnt;
			validPos++;
		}

		lineTotal = validPos;
	}

	/**
	 * Paints the whole 128x160 screen from the current record while redrawCountdown is positive:
	 * background and panel by screen id, dark top and bottom bars, then each layout box's items
	 * and, for the active box, its rows. It ends with the arrow indicators and the two soft-key
	 * labels.
	 */
	private static void drawScreen(Graphics g)
	{
		if(redrawCountdown <= 0)
			return;

		redrawCountdown--;

		int prop = entryOffset(screenId, 2);

		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);

		// Screens 11, 12, 18 and 19 draw the background, and only 11 and 12 fill the light panel
		// over it.
		if(screenId == 12 || screenId == 11 || screenId == 19 || screenId == 18)
		{
			g.drawImage(background, 0, 0, 20);

			int x1 = 8, x2 = 112;

			if(screenId == 19 || screenId == 18)
			{
				x1 += 30;
				x2 -= 60;
			}

			g.setColor(0xF0F0C0);

			if(screenId != 19 && screenId != 18)
				g.fillRect(x1, 35, x2, 104);
		}
		else
		{
			g.drawImage(background, 0, 0, 20);
			g.setColor(0xFAFAFA);
			g.fillRect(8, 35, 112, 104);
		}
		
		// Screen 20 covers everything drawn so far with white.
		if(screenId == 20)
		{				
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 128, 160);
		}

		g.setColor(0x282828);
		g.fillRect(0, 0, 128, 25);
		g.fillRect(0, 145, 128, 15);

		if(icons[6] != null && screenId != 16 && screenId != 17)
			g.drawImage(icons[6], 103, 1, 0);

		// Screens 16 and 17 get a white area below a 12-pixel top strip instead of the top-right
		// icon.
		if(screenId == 16 || screenId == 17)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 12, 128, 134);
		}

		g.setColor(0);

		int rows = 0;

		// layout boxes of the current screen
		int pos = entryOffset(menuData[prop + 0 + 2] & 0xFF, 4);
		rows = readInt(pos);
		pos += 0 + 8;

		// Box whose items scroll horizontally by scrollOffset and skip cursorOffset items.
		int cur = menuData[pos - 2];
		int offset = itemsOffset;

		for(int i = 0; i < rows; i++, pos += 0 + 18)
		{
			// offset walks the item records box by box while pos walks the 18-byte box records.
			int pivot = menuData[pos + 12] & 0xFF;
			int align = menuData[pos + 13] & 0xFF;
			int cx = menuData[pos + 14] & 0xFF;
			int cy = menuData[pos + 15] & 0xFF;
			int cw = menuData[pos + 16] & 0xFF;
			int ch = menuData[pos + 17] & 0xFF;

			g.setClip(cx, cy, cw, ch);

			// The int at +4 serves both as the text color and, when it is 0-2, as the glyph image
			// set.
			int image = readInt(pos + 4);

			if(image >= 0 && image < 3)
				imageSet = image;
			g.setFont(fonts[align]);

			int x = cx;

			// Anchor 17 starts at the box centre, 24 at its right edge, anything else one pixel
			// in.
			if(pivot == 17)
				x += cw >> 1;
			else if(pivot == 24)
				x += cw;
			else
				x++;

			int y = cy + 1;
            
            if(screenId==13 || screenId==14) y=y+50;

			// Item count of this box from screen bytes 6-9.
			int itemCount = menuData[prop + 0 + 6 + i] & 0xFF;

			if(i == cur)
				x -= scrollOffset;

			for(int j = 0; j < itemCount; j++, offset += 4)
			{
				// An item reaching within 6 pixels of the box bottom turns on the arrows, and
				// screen 20 skips such items.
				if (y+6>=cy+ch)
				   dirty=1;

				if(screenId == 20 && y+6>=cy+ch)
                   continue;

				if(i == cur && j < cursorOffset)
					continue;

				int mode = menuData[offset + 0 + 1] & 0xFF;
				int val = menuData[offset + 0 + 2] & 0xFF;
				int startOffset = entryOffset(menuData[offset + 0 + 0] & 0xFF, 0);
				// drawRow draws special kinds and returns 1 when it did, so the default drawing
				// below runs only for 0.
				int type = drawRow(g, screenId, menuData[offset + 0 + 3] & 0xFF, startOffset, x, y, false);

				if(mode == 1)
				{
					if (type==0)
					{
						imageSet = 0;
						// Skips the bytes of the lines before firstLine, using the lengths
						// wrapText stored.
						for (int kpos=0; kpos<firstLine;kpos++)
						    startOffset=startOffset+(menuValues[kpos] & 0xFFFF);
						int maxLine=ch / (fontHeights[align] + 1);

						for(int n = firstLine; n < lineTotal; n++)
						{

							// Each drawn line sets both vertical arrows; the down arrow is cleared
							// once the last line is drawn, and the up arrow when the box fills
							// while firstLine is 0.
							dirtyFlags = dirtyFlags | 0xC;
							if (maxLine==0)
							{
								if (firstLine==0)
								    dirtyFlags=dirtyFlags & (~4);
								break;
							}
							if (n==lineTotal-1)
									dirtyFlags=dirtyFlags & (~8);

							int length=0;
							length = menuValues[n] & 0xFFFF;
							// A line ending at a newline drops that byte from what is drawn but
							// keeps it in the advance.
							if((menuValues[n] & 0x10000) != 0)
								length = (menuValues[n] & 0xFFFF) - 1;

						    	// On screen 28 a line containing $VERSION$ is drawn up to the
						    	// marker followed by the MIDlet-Version property; text after the
						    	// marker is dropped.
						    	if (screenId==28)
                                {
		                            String text;
		                            int iVersion=(text=new String(menuData, startOffset + 2, length)).indexOf("$VERSION$");
		                            if (iVersion>=0)
                                    {
                                       String vText=text.substring(0,iVersion)+versionString;
                                       drawWrapped(g, vText.getBytes(), 0, vText.length(), x, y + 1, pivot);
                                    } 
                                    else drawWrapped(g, menuData, startOffset + 2, length, x, y + 1, pivot);
                                }
						     	else drawWrapped(g, menuData, startOffset + 2, length, x, y + 1, pivot);
							startOffset=startOffset+(menuValues[n] & 0xFFFF);

							y += fontHeights[align] + 1;
							maxLine--;

						}
					}
				}
				else if(mode == 2)
				{
					if(type == 0)
					    g.drawImage(icons[val], x, y, pivot);
				}
				else
				{
					if(type == 0)
					{
						// On screens 2, 23 and 24 plain items use image set 0 whatever the box
						// color.
						if(screenId == 23 || screenId == 24 || screenId == 2)
							imageSet = 0;
						g.setColor(readInt(pos + 4));
						drawEntry(g, startOffset, x, y, pivot);
					}

					y += fontHeights[align] + 1;
				}

				g.setClip(cx, cy, cw, ch);
			}

			// Rows go into the active box starting at topRow, indented 14 pixels when rows are
			// highlighted.
			if(i == activeRow)
			{
				if(highlightRows)
					x += 14;

				int so = rowsOffset + (topRow << 2);

				for(int j = topRow; j < rowCount; j++, so += 0 + 4)
				{
					int mode = menuData[so + 0 + 1] & 0xFF;

					int off = menuData[so + 0 + 0] & 0xFF;
					int row = menuData[so + 0 + 2] & 0xFF;
					int ph = fontHeights[align];

					if(topRow == 0 &&  j == rowCount)
						if (mode!=1)
							{dirty=0;dirtyFlags=0;}

					// Kind-4 rows, unless their action is 74, are two lines high, and the loop
					// stops at one that would not fit.
					if(mode == 4 && (menuData[so + 0 + 3] & 0xFF) != 74)
					{
						ph *= 2;

						if(y + ph >= cy + ch)
							break;
					}

					// Divider image above and below each row, except on screens 18 and 19.
					if(highlightRows && screenId != 19&& screenId != 18 && redrawCountdown<=5)
					{
						g.setClip(0, 0, 128, 160);
						g.drawImage(icons[3], 12, y - 1, 20);
						g.drawImage(icons[3], 12, y + ph, 20);
					}

					int type = drawRow(g, screenId, menuData[so + 0 + 3] & 0xFF, off, x, y, j == selectedRow);

					// Box color int used for the label: +4 normally, +8 on the highlighted row.
					int colorOffset = 4;

					if(j == selectedRow && highlightRows)
					{
						if(type == 0)
						{
							g.setColor(0xBC7C20);
							g.setClip(0, 0, 128, 160);
							
							if (screenId==4)
							   g.setColor(0xBC7C20);
							
							g.fillRect(12, y, 104, ph);
							colorOffset = 8;
						}
					}

					// Kinds 9 and 10 draw no label text.
					if(type == 0 && mode != 9 && mode != 10)
					{
						g.setColor(readInt(pos + colorOffset));

						image = readInt(pos + colorOffset);

						if(image >= 0 && image < 3)
							imageSet = image;
						// Rows other than the selected one use image set 0.
						if (j!=selectedRow)
							imageSet = 0;

						drawItemText(g, off, x + 1, y + 1, pivot);
					}

					if(type == 0)
					{
						// Option rows show the text at index menuValues[j] of the row's list, with
						// arrows on both sides when selected. Kind 4 puts it on the next line;
						// action 74 puts it at x + 68 on the row's own line, moving y down a line,
						// back up by all but 3 pixels, and up 3 more afterwards.
						if(mode == 4 || mode == 9)
						{
							if(mode == 4)
								y += fontHeights[align];

							g.setColor(readInt(pos + colorOffset));

							int valueOffset = subOffset(row, menuValues[j]);

							int ww = measureEntry(valueOffset);

							ww += fonts[align].stringWidth("xx");

							int vx;

							if((menuData[so + 0 + 3] & 0xFF) == 74)
							{
								vx = x + 68;
								y = y - (fontHeights[align] - 3);
							}
							else if(pivot == 17)
								vx = 64;
							else
								vx = x + 4 + ww / 2;

							if (j!=selectedRow)
								imageSet = 0;

							drawEntry(g, valueOffset, vx, y + 1, 17);

							g.setClip(cx, cy, cw, ch);
							
							g.setGrayScale(0xFF);
							
							// Centres the 7-pixel arrows on the line: with height 9, (9 + 1) / 2 -
							// 7 starts them 2 pixels above y.
							int yDelta = (fontHeights[align] + 1) / 2 - 7;

							if(j == selectedRow)
							{
								drawDots(g, vx - ww / 2 - 1, y + yDelta, 7, -1);
								drawDots(g, vx + ww / 2 + 1, y + yDelta, 7, 1);
							}

							if((menuData[so + 0 + 3] & 0xFF) == 74)
								y = y - 3;
						}
					}

					g.setClip(cx, cy, cw, ch);

					y += fontHeights[align] + 1;

					// Stops before a row whose top would come within 6 pixels of the box bottom.
					if(y + 6 >= cy + ch)
						break;
				}
			}
		}

		g.setClip(0, 0, 128, 160);

		// Arrow indicators are drawn only when layout or input set dirty.
		if(dirty != 0)
		{
			drawSoftKeys(g, dirtyFlags);
			g.setClip(0, 0, 128, 160);
		}

		g.setColor(0xFFFFFF);
		g.setFont(fonts[0]);

		imageSet = 2;

		// Soft-key labels use the text ids in screen bytes 10 and 14 and are skipped when
		// negative; screen 12 in mode 3 shows text 66 on the left. Left is anchored bottom-left at
		// x 1, right bottom-right at x 127.
		for(int i = 0; i < 2; i++)
		{
			int id;
			if(i == 0 && mode == 3 && screenId == 12)
				id = 66;
			else
				id = menuData[prop + 0 + 10 + (i << 2)];

			// Three quarters of the base height above the bottom edge, e.g. base 6 gives 4.
			int y = (glyphData[377] * 3) >> 2;

			if(id >= 0)
			{
				if(i == 0)
					drawItemText(g, id, 1, 160 - y, 36);
				else
					drawItemText(g, id, 127, 160 - y, 40);
			}
		}
	}

	/**
	 * Runs a soft-key record at prop: text id, operation, target screen, action. Operation 3
	 * navigates, operation 8 substitutes the selected row's record, and other values only run the
	 * action.
	 */
	private static void handleSelect(int screenId, int prop)
	{
		// NOTE: Upon selecting an option on the menu
		if(redrawCountdown > 5)
		{
			// A press while the countdown is above 5 only brings it down to one repaint.
			redrawCountdown = 1;

			return;
		}

		int op = menuData[prop + 1];

		if(op < 0)
			return;

		if(op == 8)
		{
			// Kind-4 rows also replay key code 1 through handleInput, which steps their value back
			// by one.
			prop = rowsOffset + (selectedRow << 2);
			op = menuData[prop + 0 + 1];

			if(op == 4)
				handleInput(1);
		}

		int entry = menuData[prop + 3] & 0xFF;

		if(op == 3)
		{
			// The target is read before the action and the leave hook run, so either can replace
			// nextState before initScreen uses it.
			nextState = menuData[prop + 2];

			applyAction(screenId, entry, 0);
			resetMenu(screenId, 3);
			initScreen(nextState, screenId);
		}
		else
		{
			applyAction(screenId, entry, 0);
			redrawCountdown = 1;
		}
	}

	/**
	 * Applies one key bitmask to the current screen: bits 1 and 2 change option values or scroll
	 * sideways, 4 and 8 move the selection or page text, 0x10 or 0x40 run the soft-key record at
	 * screen byte 10 and 0x20 the one at byte 14. Several parts can act on the same press, in the
	 * order written.
	 */
	private static void handleInput(int key)
	{
		// NOTE: Sequence Code
		if(screenId == 21 && key != 0)
		{
			// A sequence advances only on an exact key match; completing one calls queenAnt,
			// resets its position and toggles its flag.
			for(int i = 0; i < 5; i++)
			{
				if(key == sequences[i][sequencePos[i]])
				{
					sequencePos[i]++;

					if(sequences[i][sequencePos[i]] < 0)
					{
						queenAnt.if_();
                        queenAnt.a(1);
						sequencePos[i] = 0;
						sequenceDone[i] = !sequenceDone[i];

						// Sequence 0 switched on sets g_5 to 10; switched off, g_5 returns to the
						// speed-based value computed as in setup.
						if(sequenceDone[0])
							whiteEaredHummingbird.g_5 = 10;
						else
							whiteEaredHummingbird.g_5 = 256 * ((speedSetting << 1) + 3) * 60 / 90 * 1000 >> 8;

						if(!sequenceDone[1])
						{
							// Sequences 2 and 3 set one side's score to the other's plus one and
							// copy both into element 8 of whiteEaredHummingbird.m_15[0] and [1].
							if(sequenceDone[2])
							{
								sequenceDone[2] = false;
								scores[0] = scores[1] + 1;
								whiteEaredHummingbird.m_15[0][8] = scores[0];
								whiteEaredHummingbird.m_15[1][8] = scores[1];
								whiteEaredHummingbird.g_5 = 10;
							}
							else if(sequenceDone[3])
							{
								sequenceDone[3] = false;
								scores[1] = scores[0] + 1;
								whiteEaredHummingbird.m_15[0][8] = scores[0];
								whiteEaredHummingbird.m_15[1][8] = scores[1];
								whiteEaredHummingbird.g_5 = 10;
							}
							else if(sequenceDone[4])
							{
								sequenceDone[4] = false;
									
								// Sequence 4 in mode 2 plays rounds until tournamentStage reaches
								// 3. Before each round the selected team is moved to the first
								// place of its pair, and m_10[0] above m_10[1] makes pickWinner
								// choose that first place; afterwards it is moved to the second
								// place within the new pickBuf.
								if (mode==2)
							    {
        							while(tournamentStage < 3)
                                    {
                                        int swaps = 0;
		    						    int done = 0;
                                        int off = 0, end= 16 >> tournamentStage;
		    						
								        for(int j = 0; j < end; j+=2)
                                        {
									        if(pickBuf[j + 1] == selectedTeamIndex)
                                            {
										        byte tmp = pickBuf[j];

											    pickBuf[j] = pickBuf[j + 1];
										        pickBuf[j + 1] = (byte)tmp;

											    done = 1;
										    }
                                        }
								
									    whiteEaredHummingbird.m_10[0] = 1;
									    whiteEaredHummingbird.m_10[1] = 0;
								    
                                        advanceRound();	
    									if(done == 1)
                                        {
										    end = 16 >> (tournamentStage - 1);
    									
                                            for(int j = 0; j < end; j+=2)
                                            {
											    if(pickBuf[j] == selectedTeamIndex)
                                                {
	                                                byte tmp = pickBuf[j];

		                                            pickBuf[j] = pickBuf[j + 1];
			                                        pickBuf[j + 1] = (byte)tmp;
				                                }
				                            }
				                        }
                                    }
			                    }
								whiteEaredHummingbird.g_5 = 10;
                            }
						}
					}
				}
				else
					sequencePos[i] = 0;
			}
		}
        // NOTE: Menu Input Code
		resetMenu(screenId, 5);

		int menuOffset = entryOffset(screenId, 2);

       	if((key & 0x50) != 0)
       	{
     		handleSelect(screenId, menuOffset + 10);
       	}
       	
       	if((key & 0x20) != 0)
        {
     		handleSelect(screenId, menuOffset + 14);
        }
        
		// Horizontal scrolling when the on-show hook set a range: bits 1 and 2 move by scrollStep
		// within 0..scrollMax, and the left and right arrows show whichever way is still open.
		if(scrollMax > 0)
		{
			dirtyFlags &= ~3;

			if((key & 1) != 0)
			{
				scrollOffset -= scrollStep;

				if(scrollOffset < 0)
					scrollOffset = 0;

				redrawCountdown = 1;
			}

			if((key & 2) != 0)
			{
				scrollOffset += scrollStep;

				if(scrollOffset > scrollMax)
					scrollOffset = scrollMax;

				redrawCountdown = 1;
			}

			if(scrollOffset > 0)
				dirtyFlags |= 1;
			if(scrollOffset < scrollMax)
				dirtyFlags |= 2;
		}

		// Screens with at most one row use the vertical keys to scroll: a paragraph pages by a
		// whole box of lines, otherwise the scrolling box moves cursorOffset.
		if(rowCount <= 1)
		{
			int pos = findHighlight(menuOffset);

			if(pos >= 0)
			{
				pos &= 0xFFFF;

				// Page size in lines, computed as in buildLayout.
				int lineCount = (menuData[pos + 0 + 17] & 0xFF) / (fontHeights[menuData[pos + 0 + 13]] + 1);

				if((key & 0x4) != 0 && firstLine > 0)
				{
					firstLine -= lineCount;
					redrawCountdown = 1;
				}
				if((key & 0x8) != 0 && firstLine < lineTotal - lineCount)
				{
					firstLine += lineCount;
					redrawCountdown = 1;
				}
			}
			else
			{
				// pos2 becomes the number of hidden items in the scrolling box: 12 items in a
				// 50-pixel box with 10-pixel lines give 12 - 5 = 7.
				int pos2 = 0;

				int layoutPos = entryOffset(menuData[menuOffset + 0 + 2] & 0xFF, 4);
				int rows = readInt(layoutPos);
				layoutPos += 8;
				// Layout bytes +5 and +6: how many items one press moves and which box scrolls.
				int halfHeight = menuData[layoutPos - 3];
				int scrollRow = menuData[layoutPos - 2];

				for(int i = 0; i < rows; i++, layoutPos += 0 + 18)
				{
					int align = menuData[layoutPos + 13] & 0xFF;
					int _y = menuData[layoutPos + 17] & 0xFF;
					int _halfHeight = (menuData[menuOffset + 0 + 6 + i] & 0xFF);

					if(i == scrollRow)
					{
						pos2 = _halfHeight - (_y / (fontHeights[align] + 1));

						if(pos2 < 0)
							pos2 = 0;
						dirtyFlags |= 0xC;
					}
				}

				if((key & 0x4) != 0)
				{
					cursorOffset -= halfHeight;
					redrawCountdown = 1;
				}
				if((key & 0x8) != 0)
				{
					cursorOffset += halfHeight;
					redrawCountdown = 1;
				}
				// Clamps to 0..pos2 and hides the arrow for the end that is reached.
				if (cursorOffset<=0)
				{
					cursorOffset = 0;
					dirtyFlags=dirtyFlags & (~4);
				}
				if (cursorOffset>=pos2)
				{
                    cursorOffset = pos2;
                    dirtyFlags=dirtyFlags & (~8);
				}
			}
		}

		int pos = rowsOffset + (selectedRow << 2);

		int op = menuData[pos + 0 + 1] & 0xFF;

		// Option rows (kinds 4 and 9) cycle their value through the row's list, wrapping at both
		// ends, and report it to applyAction with key 1 or 4; with 3 options, left from 0 gives 2.
		if(op == 4 || op == 9)
		{
			int maxOffset = entryCount(menuData[pos + 0 + 2] & 0xFF);
			int entry = menuData[pos + 0 + 3] & 0xFF;

			if((key & 0x1) != 0)
			{
				menuValues[selectedRow]--;

				if(menuValues[selectedRow] < 0)
					menuValues[selectedRow] = maxOffset - 1;

				applyAction(screenId, entry, 1);
				redrawCountdown = 1;
			}

			if((key & 0x2) != 0)
			{
				menuValues[selectedRow]++;

				if(menuValues[selectedRow] >= maxOffset)
					menuValues[selectedRow] = 0;

				applyAction(screenId, entry, 4);
				redrawCountdown = 1;
			}
		}

		pos = rowsOffset + (selectedRow << 2);
		op = menuData[pos + 0 + 1] & 0xFF;

		// Kind-3 rows pass left and right to applyAction without a stored value.
		if(op == 3)
		{
			int entry = menuData[pos + 0 + 3] & 0xFF;

			if((key & 0x1) != 0)
			{
				applyAction(screenId, entry, 1);
				redrawCountdown = 1;
			}
			if((key & 0x2) != 0)
			{
				applyAction(screenId, entry, 4);
				redrawCountdown = 1;
			}
		}

		if(rowCount > 1)
		{
			int upTarget;
			int downTarget;

			// With wrapping, leaving the top goes to the last row and leaving the bottom to the
			// first; without it the selection stays at the end it reached.
			if(wrapNavigation)
			{
				upTarget = rowCount - 1;
				downTarget = 0;
			}
			else
			{
				upTarget = 0;
				downTarget = rowCount - 1;
			}
			if ((key & 0xC) != 0)
			{
			   if ((key & 4) != 0)
			   {
				   selectedRow--;

				   if(selectedRow < 0)
					   selectedRow = upTarget;
			   }
			   else
			   {
				   selectedRow++;

				   if(selectedRow > rowCount - 1)
					   selectedRow = downTarget;
			   }
				// Scrolls so the selected row is visible: with 10-pixel rows and row 11 selected,
				// lineOffsets[12] is 120 and topRow rises to 2, where 120 - 20 fits within 104.
				// Screens 16 and 17 compare against the active box height + 1 instead.
				if(selectedRow < topRow)
					topRow = selectedRow;
			
				if (screenId!=16&& screenId!=17)
				{	
					while(lineOffsets[selectedRow + 1] - lineOffsets[topRow] > 104)
						topRow++;
				}
				else 
				{	
					while(lineOffsets[selectedRow + 1] - lineOffsets[topRow] > (menuData[headerOffset + 0 + 17] & 0xFF) + 1)
						topRow++;
				}
				redrawCountdown = 1;
			}
		}
	}

	/**
	 * One frame: draw first, then handle the key, then run setup(true) when an action requested it
	 * and reset two whiteEaredHummingbird fields.
	 */
	public static void paint(Graphics g, int inputKey)
	{
		drawScreen(g);
		handleInput(inputKey);

		if(pendingRefresh)
		{
		    setup(true);
		    whiteEaredHummingbird.m_7=0;
            whiteEaredHummingbird.l_2=false;
		}
	}
    
	// ---------------------------------------------------------------------------

	private static int formatNumber(int number, int offset, int digitCount, boolean addSpace, boolean skipZeros)
	{
		// Writes number into numBuf at offset as digitCount decimal digits, with a leading '-' for
		// negatives, an optional space and a zero terminator, and returns the terminator's index,
		// which is the text length when offset is 0. Leading zeros are dropped unless skipZeros is
		// set, the last digit is always written, and digits beyond digitCount are lost: 105 gives
		// '105' and 3 with 3 digits, '5' and 1 with 2.
		if(number < 0)
		{
			numBuf[offset++] = '-';
			number = -number;
		}

		for(int i = 0; i < digitCount; i++)
		{
			digitBuf[digitCount - 1 - i] = (byte)(number % 10);
			number /= 10;
		}

		for(int i = 0; i < digitCount; i++)
		{
			if(skipZeros || digitBuf[i] > 0 || i == digitCount - 1)
			{
				numBuf[offset++] = (byte)('0' + digitBuf[i]);
				// Once a digit is written, later zeros are kept, so 105 keeps its middle 0.
				skipZeros = true;
			}
		}

		if(addSpace)
			numBuf[offset++] = ' ';

		numBuf[offset] = 0;

		return offset;
	}

	/**
	 * Opens the result screen for the mode: 25 in mode 3; in mode 2, screen 20 with back target 7,
	 * or 15 once the stage is 5 or more; 20 in modes 0 and 1. It then raises adjust after a
	 * lopsided result and saves the record.
	 */
	public static void update()
	{
		skipWrite = false;

		switch(mode)
		{
			case 3:
				initScreen(25, 0);
				break;
			case 2:
				if(tournamentStage >= 5)
					initScreen(15, 0);
				else
				    initScreen(20, 7);
				break;
			case 0:
			case 1:
				initScreen(20, 0);
				break;
		}
		// Difference of whiteEaredHummingbird.m_10[0] and [1]: beyond 5 either way adds 2, so 7
		// and 1 give 6 and add 2.
		int comp=whiteEaredHummingbird.m_10[0]-whiteEaredHummingbird.m_10[1];
		if (comp>5)
		   adjust=adjust+2;
		else if (comp<-5)
		   adjust=adjust+2;
		if (adjust<minAdjust) adjust=minAdjust;
		 saveRecord();

	}

	
	/**
	 * Big-endian, matching writeInt; used for savedCounter at record bytes 6-9.
	 */
	private static int readInt2(byte arr[], int pos)
	{
		return (arr[pos + 0] & 0xFF) << 24 | (arr[pos + 1] & 0xFF) << 16 | (arr[pos + 2] & 0xFF) << 8 | arr[pos + 3] << 0 & 0xFF;
	}

	private static void writeInt(byte arr[], int pos, int val)
	{
		arr[pos + 0] = (byte)(val >> 24 & 0xFF);
		arr[pos + 1] = (byte)(val >> 16 & 0xFF);
		arr[pos + 2] = (byte)(val >> 8 & 0xFF);
		arr[pos + 3] = (byte)(val >> 0 & 0xFF);
	}

	/**
	 * Prepares a match between teamA and teamB. With true it also clears the sequence flags,
	 * scores, bans, slot states and pick count, sets g_5 from speedSetting, fills pairNames and
	 * lists 10 and 11, and makes the mode-3 or other-mode whiteEaredHummingbird calls. Both forms
	 * then pass each team's block and slotOrder to whiteEaredHummingbird.a for sides 0 and 1.
	 */
	private static void setup(boolean onlyControllerVars)
	{
		int teamIndex, group1, group2;

		// group1 is teamB when teamB is the selected team, otherwise teamA, and teamIndex is 0 or
		// 1 accordingly.
		if(teamB != selectedTeamIndex)
		{
			teamIndex = 1;
			group1 = teamA;
			group2 = teamB;
		}
		else
		{
			teamIndex = 0;
			group1 = teamB;
			group2 = teamA;
		}

		if(onlyControllerVars)
		{
			for (int i=0; i<6;i++) sequenceDone[i]=false;
			for (int i=0; i<14;i++) scores[i]=0;
			// Remove all banned players
			for (int i=0; i<3;i++) bannedPicks[i]=-1;
		    for (int i=0; i<15;i++) slotStates[i]=0;
            pickCount = 0;
            whiteEaredHummingbird.k_6 = true;
            // 256 * (2 * speedSetting + 3) * 60 / 90 * 1000 >> 8 with integer steps: speed 0 gives
            // 2000, 1 gives 3332 and 2 gives 4664.
            whiteEaredHummingbird.g_5 = 256 * ((speedSetting << 1) + 3) * 60 / 90 * 1000 >> 8;
			whiteEaredHummingbird.a(mode, teamIndex);


			// Each code is copied after a length byte of 3, so teamCodes must already be loaded.
			System.arraycopy(teamCodes[group1].getBytes(), 0, pairNames[0], 1, 3);
			System.arraycopy(teamCodes[group2].getBytes(), 0, pairNames[1], 1, 3);
			pairNames[0][0] = pairNames[1][0] = 3;

			for(int i = 0; i < 9; i++)
				readEntry(11, i, rowEntries[i]);

			for(int i = 0; i < 9; i++)
				readEntry(10, i, rowData[i]);

			if(mode == 3)
			{
				whiteEaredHummingbird.i_2 = 2;
				whiteEaredHummingbird.j = 9;
				whiteEaredHummingbird.a(4);
			}
			else
			{
				whiteEaredHummingbird.j = 5;
				whiteEaredHummingbird.a(4);
			}
		}

		whiteEaredHummingbird.a(intlData, group1, slotOrder, 0, true);
		whiteEaredHummingbird.a(intlData, group2, slotOrder, 1, true);
		// When sequence 1 is on, sets the low byte of element 34 to 1 in each of the eleven
		// entries of m_16[1], then clears the flag so this happens once.
		if (sequenceDone[1])
		{
            sequenceDone[1]=false;
			for (int i=0; i<11;i++)
			{
				whiteEaredHummingbird.m_16[1][i][34] = whiteEaredHummingbird.m_16[1][i][34] & ~(0xFF);
				whiteEaredHummingbird.m_16[1][i][34] = whiteEaredHummingbird.m_16[1][i][34] | 1;
			}
		}
		
		pendingRefresh = false;
	}

	/**
	 * Screen hooks: action 3 runs when handleSelect leaves screenId by navigation and 2 when
	 * initScreen opens it; handleInput also passes 5, which has no case.
	 */
	private static void resetMenu(int screenId, int action)
	{
		int i;

		switch(action)
		{
			case 3:
				//NOTE: Select-Action
				switch(screenId)
				{
				case 1:
					// In mode 2 the team stored in the record becomes the selected one and adjust
					// starts at 0.
					if(mode == 2)
					{
						selectedTeamIndex = savedCounter;
						try
						{
							loadTeamNames();
							adjust = 0;
						}
						catch(Exception e) {}
						return;
					}
					break;

				case 11:
					// The two pickers' values become the teams, and slots return to natural order.
					teamB = menuValues[0];
					teamA = menuValues[1];
					loadTeamNames();

					for(i = 0; i < 15; i++)
						slotOrder[i] = (byte)i;
						
                    break;

				case 10:
					// Unless skipWrite is set, fixes the team choice: mode 2 stores the chosen
					// team and draws a new bracket, modes 1 and 3 take both pickers. With
					// skipWrite, back targets 1 and 2 redirect to screen 3.
					if(!skipWrite)
					{
						loadTeamNames();
						for(i = 0; i < 15; i++)
							slotOrder[i] = (byte)i;

						if(mode == 2)
						{
							selectedTeamIndex = savedCounter = menuValues[0];
							shufflePicks();
						}

						if(mode == 1 || mode == 3)
						{
							teamB = menuValues[0];
							teamA = menuValues[1];
						}

						break;
					}
					if(state == 1 || state == 2)
					{
						nextState = 3;
						break;
					}
					break;

				case 3:
					// The selected row picks the game mode; in mode 2 with a tournament under way,
					// navigation goes to screen 1 instead.
					mode = selectedRow;

					 whiteEaredHummingbird.j_4 = true;

					if(mode == 2 && tournamentStage > 0 && !skipWrite)
					{
						skipWrite = false;

						nextState = 1;
						state = 3;
						break;
					}
					break;

				case 7:
					// Loads the current round's entrants unless skipWrite redirects to screen 3,
					// then in mode 2 finds the selected team's pair: its first place becomes teamB
					// and its second teamA.
					if(state == 1 || state == 2)
					{
						if(skipWrite)
						{
							nextState = 3;
							skipWrite = true;
						}
						else
							savePicks();
					}

					if(mode == 2)
					{
						boolean flag = true;

						while(flag)
						{
							flag = false;

							for(i = 0; i < 16; i+=2)
							{
								if(selectedTeamIndex == pickBuf[i])
								{
									teamB = selectedTeamIndex;
									teamA = pickBuf[i + 1];
									break;
								}
								else if(selectedTeamIndex == pickBuf[i + 1])
								{
									teamA = selectedTeamIndex;
									teamB = pickBuf[i];
									break;
								}
							}
						}
					}
					break;

				case 12:
					// Option 0 plays as teamB and any other as teamA; mode 3 sets h_3 to 2 for
					// option 2 and to 1 otherwise.
					userData = null;
					userImage = null;

					selectedTeamIndex = menuValues[0] == 0? teamB: teamA;

					if(mode == 3)
					{
						if(menuValues[0] == 2)
							whiteEaredHummingbird.h_3 = 2;
						else
							whiteEaredHummingbird.h_3 = 1;

						break;
					}
					break;	

				case 4:
					// Leaving with skipWrite set restores the snapshot; otherwise the row values
					// are applied, minAdjust follows skill as 0, 10 or 20, and the record is
					// saved.
					if(skipWrite)
                    {
						soundOn = savedSettings[0];
						vibrationOn = savedSettings[1];
						skillLevel=savedSettings[2];
						speedSetting=savedSettings[3];
	                }
					else
				    {
						soundOn = menuValues[0];
						vibrationOn = menuValues[1];
						skillLevel=menuValues[2];
						speedSetting=menuValues[3];
						minAdjust=(skillLevel==0)?0:
						          (skillLevel==1)?10:20;
						          
                        saveRecord();
				    }
	    			queenAnt.a((soundOn &1)==1);


					break;

				case 15:
					skipWrite = true;
				    break;

				case 21:
				case 22:
					soundOn = menuValues[1];
					vibrationOn = menuValues[2];
					break;

				case 18:
					retryCount = menuValues[0];
					break;
				case 19:
					newCount = menuValues[0];
					break;

				case 20:
				{
					// Leaving screen 20: with i_2 at 6, setup(false) runs and i_2 becomes 3; at 7,
					// mode 2 runs advanceRound and the record is saved.
					if (whiteEaredHummingbird.i_2==6)
					{
					    setup(false);
					    whiteEaredHummingbird.i_2 = 3;
					    whiteEaredHummingbird.a(4);
					}
					else if (whiteEaredHummingbird.i_2==7) 
						{
				            
				            if(mode==2) advanceRound();
				            saveRecord();
				            break;
				        }

					break;
					}
				}
				break;
			case 2:
				// NOTE: On-Show-Screen Options
				switch(screenId)
				{
				// Opening screen 4 copies the current settings into both the rows and the
				// snapshot.
				case 4:
				{
	                savedSettings[0] = menuValues[0] = soundOn;
	                savedSettings[1] = menuValues[1] = vibrationOn;
	                savedSettings[2] = menuValues[2] = skillLevel;
	                savedSettings[3] = menuValues[3] = speedSetting;

					break;
				}

				// Screen 11 continues into screen 10's case, so its pickers start at 0 and 1 while
				// screen 10's first starts at 0.
				case 11:
					menuValues[1] = 1;
				case 10:
					menuValues[0] = 0;
					break;

				case 12:
				{
                try
                  {
                	   // Missing files leave userImage and userData null.
                	   String imagePath = "/user.png";
                	   userImage = GameMIDlet.createMIDletImage(imagePath);
                	   userData = whiteEaredHummingbird.a("/user.bin", 12);
                  }
                catch (Exception e) {}
				}
				break;

				case 15:
				{
					int teamCount = 0;
                    
                    // Mode-2 bracket screen: 32 items, 110 pixels per scroll press (drawPicks'
                    // column spacing) and a range of 440, four columns to the right.
                    if(mode == 2)
					{
					  teamCount = 32;
					  scrollStep = 110;
					  scrollMax = scrollStep * 4;
					}

					if(scrollMax < 0)
						scrollMax = 0;

					dirtyFlags &= ~5;

					int off = entryOffset(screenId, 2);

					// Box 0 gets teamCount items with their action cleared, and the last gets
					// action 43, which makes drawRow draw the whole bracket.
					menuData[off + 0 + 6] = (byte)(teamCount & 0xFF);
					off = itemsOffset;

					for(i = 0; i < teamCount; i++, off += 0 + 4)
						menuData[off + 0 + 1 + 2] = 0;

					menuData[off - 4 + 0 + 1 + 2] = 43;
					break;
				}

                case 16:
                case 17:
		            {
					// Player screens: every row starts at palette index 10 before the
					// whiteEaredHummingbird.a call receives rowColors, and the scroll range is the
					// template width beyond the 128-pixel screen.
					for(i = 0; i < 15; i++)
						rowColors[i] = 10;
					whiteEaredHummingbird.a(retryCount,rowColors);
                    pickIndex=-1;

                    scrollMax = measureText(layoutSpec.getBytes(), 0, layoutSpec.length()) - 128;

					if(scrollMax < 0)
						scrollMax = 0;

					layoutColumns(layoutSpec);
				    }
					break;

				case 18:
					menuValues[0] = retryCount;
					break;

				case 19:
					menuValues[0] = newCount;
					break;

				case 20:
					{	
					// Percentages from scores 12 and 13: 3 and 1 give 75 and 25, and a total of 0
					// leaves them unchanged.
					int total=0;
					if ((total=scores[12]+scores[13])>0)
				 	{
			            scores[10]=(scores[12]*100)/total;
			            scores[11]=100-scores[10];
			        }
			        
					break;
					}

				case 21:
				case 22:
					menuValues[1] = soundOn;	
					menuValues[2] = vibrationOn;

					break;

				// Screen 26 continues into 25, and both lay out columns from layoutSpec2.
				case 26:
					i=0;
				case 25:
				   layoutColumns(layoutSpec2);					
				   break;
			}
			break;
		}
	}

	/**
	 * Runs the action id of a row or soft key: key 0 is a select, 1 a left press and 4 a right
	 * press. Selects pick pages, choose teams, reset the bracket, swap players and start matches;
	 * left and right change settings and pickers.
	 */
	private static void applyAction(int screenId, int action, int key)
	{

		// NOTE: Menu Action on Selection
		if(key == 0)
		{
			// Actions 1 and 110-118 choose the page of screen 28 by writing a text id into its
			// first item's text byte.
			if(action==1)
			{
			   int index=entryOffset(28, 2);
			   menuData[index+18+0]=rowIndexes2[0];
			   option=0;
			}
            if (action>=110 && action<=118)
            {

               option=(action-110)+1;
			   state=27;
			   int index=entryOffset(28, 2);
			   menuData[index+18+0]=rowIndexes2[option];

            } 
            else	
			if(action == 6)
			{
				teamB = menuValues[0];
				teamA = menuValues[1];
				loadTeamNames();
				// Teams 0-15 from the low byte of whiteEaredHummingbird.for_() modulo 16, drawing
				// teamA again until it differs from teamB.
				teamB = (whiteEaredHummingbird.for_() & 0xFF) % 16;

				do
				{
					teamA = (whiteEaredHummingbird.for_() & 0xFF) % 16;

				} while(teamA == teamB);
			}

			if(action == 5)
			{
				tournamentStage = 0;

			}
            
            // NOTE: Picking players in the final squad menu
			if(action >= 46 && action <= 60)
			{
			    // A first press marks a slot (not a banned one, and one above 10 only while
			    // pickCount is below 2); pressing it again unmarks it, and pressing another slot
			    // swaps the two when at least one is 0-10. The slot above 10 involved must be
			    // unbanned with pickCount at most 2, and on screen 17 it is then added to
			    // bannedPicks, which keeps pickCount within its three places. Example: slot 3
			    // marked, slot 12 pressed with pickCount 0 bans 12, sets pickCount to 1 and swaps
			    // slotOrder[3] and [12].
			    int selected = action - 46;

                // A slot whose state is 4 ignores presses.
                if (slotStates[slotOrder[selected]] != 4)
                {
			    	if(pickIndex == selected)
						pickIndex = -1;

					else if(pickIndex == -1)
					{
					    if(bannedPicks[0] != selected && bannedPicks[1] != selected && bannedPicks[2] != selected && (selected < 11 || pickCount < 2))
						    pickIndex = selected;
					}
					else if(selected < 11 || pickIndex < 11)
					{
    			        int sel=-1;
                        if (selected>10) sel=selected;
                        if (pickIndex>10)sel=pickIndex;
    	        		if((bannedPicks[0] != sel && bannedPicks[1] != sel && bannedPicks[2] != sel || sel == -1) && (sel <= 10 || pickCount <= 2))
						{
				            if (screenId == 17 && sel>=0)
							{
   							    bannedPicks[pickCount]=(byte)sel;
                                pickCount++;
                            }         					
						    int temp = slotOrder[selected];

							slotOrder[selected] = slotOrder[pickIndex];
							slotOrder[pickIndex] = (byte)temp;

							pickIndex = -1;
						}
                    }
                }
			}

			// On screen 12 in mode 3, every select except action 13 asks paint to run setup(true).
			if(mode == 3 && action != 13 && screenId == 12)
				pendingRefresh = true;

			switch(action)
			{
				// 73 sets up the match and saves; 75 clears slot states, sets next screen 0 and
				// saves; 7 and 13 set skipWrite, 13 also returning to the back target; 15 asks for
				// setup(true).
				case 73:
					setup(false);
					whiteEaredHummingbird.i_2 = 3;
					whiteEaredHummingbird.a(4);
					saveRecord();
					break;
				case 75:
					for(byte i=0; i<15; i++)
						slotStates[i] = 0;
				    whiteEaredHummingbird.i_2 = 7;
				    whiteEaredHummingbird.a(true);
				    nextState=0;
					saveRecord();
				    break;
				case 7:
					skipWrite = true;
					break;
				case 15:
					pendingRefresh = true;
					break;
				case 12:
					whiteEaredHummingbird.a(10);
					break;
				case 13:
					skipWrite = true;
					nextState = state;
					break;
			}
		}

// NOTE: These values can be changed by the player on the menu.
		if(key == 1 || key == 4)
		{
			// Left or right on these rows copies the new picker value into retryCount or newCount.
			if(action == 61 || action == 63)
			{
				if(action == 61)
					retryCount = menuValues[0];
				else
					newCount = menuValues[0];
			}
			// Actions 8 and 74 pass the sound choice of rows 0 and 1 to queenAnt, with an extra
			// call when switched on; action 9 stores vibration and calls byte__3(60) when switched
			// on.
			if(action == 8)
	        {
	            queenAnt.a((menuValues[0]==1));
	            if (menuValues[0]==1) queenAnt.a(0);	
		    }      
			if(action == 74)
	        {
	            queenAnt.a((menuValues[1]==1));
	            if (menuValues[1]==1) queenAnt.a(0);	
		    }            
			if(action == 9)
			{
				vibrationOn = menuValues[1];

				if(menuValues[1] == 1)
					whiteEaredHummingbird.byte__3(60);
			}
		}
		if(key == 1)
		{
			// Team pickers step with wrap over 0-15 and, in modes 1 and 3, skip the other picker's
			// team: values 0 and 15 with left on action 20 go to -1, wrap to 15, clash and end at
			// 14.
			if(action == 20)
				do
				{
					if(--menuValues[0] < 0)
						menuValues[0] = 15;
	
				} while(menuValues[0] == menuValues[1] && (mode == 1 || mode == 3));

			if(action == 21)
				do
				{
					if(--menuValues[1] < 0)
						menuValues[1] = 15;

				} while(menuValues[0] == menuValues[1] && (mode == 1 || mode == 3));

			// Picker 22 wraps over 0-1, or 0-2 in mode 3.
			if(action == 22)
			{
				if(--menuValues[0] < 0)
				{
					if(mode == 3)
						menuValues[0] = 2;
					else
						menuValues[0] = 1;
				}

			}
		}
		if(key == 4)
		{
			if(action == 20)
				do
				{
					if(++menuValues[0] >= 16)
						menuValues[0] = 0;

				} while(menuValues[0] == menuValues[1] && (mode == 1 || mode == 3));
			if(action == 21)
				do
				{
					if(++menuValues[1] >= 16)
                                menuValues[1] = 0;

				} while(menuValues[0] == menuValues[1] && (mode == 1 || mode == 3));
			if(action == 22)
			{
				if (mode==3)
				    action=2;
				else action=1;
					
				if(++menuValues[0] > action)
					menuValues[0] = 0;

			}
		}

	}

	// ---------------------------------------------------------------------------

	private static void drawHeaderBar(Graphics g, int y)
	{
		// Fills the highlight bar of height fontHeights[1] at y and leaves the clip on it with
		// white set for the text.
		g.setColor(0xBC7C20);
		g.setClip(0, 0, 128, 160);
		g.setClip(12, y, 104, fontHeights[1]);
		g.fillRect(12, y, 104, fontHeights[1]);
		g.setColor(0xFFFFFF);
	}

	/**
	 * Draws the special row or item kind named by menuAction and returns 1 when the caller should
	 * skip its default label, 0 otherwise; plain kinds return 0 without drawing. Kinds 46-60 are
	 * player rows, 67-72 score bars and 76-77 team scores, handled after the switch.
	 */
	private static int drawRow(Graphics g, int menuIndex, int menuAction, int pos, int x, int y, boolean isSelected)
	{
		boolean redrawText = false;

		if(redrawCountdown > 5 && menuAction != 2)
			return 1;

		switch(menuAction)
		{
			case 2:
			{
				imageSet = 2;
				int ptr = pos;
				
	            // On screen 28 the title comes from rowIndexes for the chosen page instead of pos.
	            if (screenId==28)
	            ptr = entryOffset(rowIndexes[option], 0);
				
	            drawEntry(g, ptr, 4, 6, 20);
				redrawText = true;
				break;
			}
			case 14:
			{
				imageSet = 0;

				int itemPos = 0;

				switch(mode)
				{
					case 0:
					case 1:
					case 2:
					case 3:
						// Mode title from list 14.
						itemPos = subOffset(14, mode);
						break;
				}

				drawEntry(g, itemPos, 64, 22, 17);
				redrawText = true;
				break;
			}

			case 17:
			case 19:
			{
				int team;
				int x1;

				if(menuAction == 17)
				{
					team = teamB;
					x1 = 64;
				}
				else
				{
					team = teamA;
					x1 = 96;
				}

				byte data[] = teamNames[team].getBytes();

				int len = 0;

				// Counts bytes up to and including the first zero, within 15 loop steps.
				for(int j = 0; j < 15 && data[len++] != 0; j++);

				int length=len;
				int offset=0;
				drawText(g, data, offset, length, 64, x1, 17);
			}

			case 16:
			{
				int tournyLevel;

				if(mode == 2)
					tournyLevel = tournamentStage;
				else
					tournyLevel = 5;
				// Stage label from list 0: the current round in mode 2, entry 5 in other modes.
				drawEntry(g, subOffset(0, tournyLevel), 64, 22, 17);
				redrawText=true;
				break;
			}

			case 18:
				drawEntry(g, pos, 64, 80, 17);
                redrawText=true;
				break;

			case 20:
			case 21:
			{
				int nameOffset = 0;
				byte nameData[];

                if(isSelected)
				{
					imageSet = 1;
					drawHeaderBar(g, y);
				}
 				else
					imageSet = 0;

				// Pickers 20 and 21 show the team chosen in menuValues[0] or [1], centred, with
				// arrows when selected.
				if(menuAction == 20)
					nameData = teamNames[menuValues[0]].getBytes();
				else
					nameData = teamNames[menuValues[1]].getBytes();

				y += 5;
				
				for(; nameOffset < 15 && nameOffset < nameData.length && nameData[nameOffset++] != 0;);
				int len2=nameOffset;
				
				drawText(g, nameData, 0, len2, 64, y - 2, 17);

				int ww = measureText(nameData, 0, len2);

				ww += fonts[0].stringWidth("x");
				if(isSelected)
				{
					g.setClip(0, 0, 128, 160);
					drawDots(g, 64 - ww / 2 - 3, y + ((glyphData[377] * 3) >> 3), 7, -1);
					drawDots(g, 64 + ww / 2 + 1, y + ((glyphData[377] * 3) >> 3), 7, 1);
				}

				redrawText = true;
			}
			break;

			case 22:
			{
				byte b[] = teamNames[teamB].getBytes();

				int bLen = 0;
				for(; bLen < b.length && bLen < 16 && b[bLen++] != 0;);
				drawText(g, b, 0, bLen, 15, y + 1 - ((glyphData[377] * 3) >> 2), 20);

				byte b2[] = teamNames[teamA].getBytes();

				int b2Len = 0;
				for(; b2Len < b2.length && b2Len < 16 && b2[b2Len++] != 0;);

				drawText(g, b2, 0, b2Len, 113, y + ((glyphData[377] * 3) >> 1) - 1, 24);

				// Mode 3 with option 2 passes index 1 for both sides; otherwise the sides get 1 -
				// menuValues[0] and menuValues[0].
				if (mode==3 && menuValues[0]==2)
				  {
					whiteEaredHummingbird.a(g, userImage, userData, 1, 32, y + 60, false);
					whiteEaredHummingbird.a(g, userImage, userData, 1, 96, y + 60, false);
				  }
				else
				  {
					whiteEaredHummingbird.a(g, userImage, userData, 1 - menuValues[0], 32, y + 60, false);
					whiteEaredHummingbird.a(g, userImage, userData, menuValues[0], 96, y + 60, false);
				  }
					
					int ofs = 0;

					if(mode == 0)
						ofs = 1;

					g.setClip(0, 0, 128, 160);
					drawDots(g, 10 + ofs, 80, 7, -1);
					drawDots(g, 116, 80, 7, 1);
					redrawText = true;

				break;
			}
			case 25:
			case 24:
				imageSet = 0;

				// Kind 24 lands at y 77 and kind 25 at y 86.
				drawEntry(g, pos, 64, (9 * (2 + menuAction - 24) + 50 + 9), 17);

				redrawText = true;
				break;
			case 26:
				if(menuIndex == 13)
				{
					imageSet = 0;

					drawEntry(g, pos, 64, 41, 17);
					redrawText = true;
				}
				break;
			case 28:
				if(mode == 2)
				{
					imageSet = 0;

					drawEntry(g, pos, 64, 59, 17);
				}

				redrawText = true;
				break;
			case 29:
				if(mode == 2)
				{
					imageSet = 0;

					drawEntry(g, subOffset(13, stageResult), 64, 68, 17);
				}

				redrawText = true;
				break;

            // Whole-screen bracket view, after which a bottom strip one text line plus 2 pixels
            // high is cleared.
            case 43:
             	g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                drawPicks(g, x, y);
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.setClip(0, 160 - (fontHeights[0] + 2), 128, fontHeights[0] + 2);
                g.fillRect(0, 160 - (fontHeights[0] + 2), 128, fontHeights[0] + 2);
                redrawText=true;
				break;

	        case 45:
	        {
	            // Column header line: text 39, or 64 on screen 17, then nine labels from list 9 at
	            // column starts shifted by scrollOffset. From the third label on they are
	            // right-aligned at the preceding column start and sit three-eighths of the base
	            // height plus 1 lower.
	            imageSet = 2;
	            g.setColor(0);
	            g.setClip(0, 0, 128, 160);
	            g.fillRect(0, 0, 128, 22);

	            g.setColor(0xFFFFFF);
	            g.fillRect(0, 12, 128, 1);

	            y -= 5;

	            int itemId = 39;

	            if(menuIndex == 17)
	                itemId = 64;
	            drawItemText(g, itemId, 1, y, 20);

	            int sx = -scrollOffset;

	            y += fontHeights[0] + 1;
	            for(int i = 0; i < 9; i++)
	            {
	                int align = 20;
	                if((i > 1))
	                {
	                    align = 24;
	                    if(i == 2)
	                        y += ((glyphData[377] * 3) >> 3) + 1;
	                }

	                drawEntry(g, subOffset(9, i), sx + 1, y, align);
	                sx = -scrollOffset + columnOffsets[i];
	            }
				redrawText = true;
				break;
	        }

			case 61:
			case 63:
			{
				imageSet = 0;

				int listId;

				if(menuAction == 61)
					listId = 3;
				else
					listId = 4;

				drawEntry(g, subOffset(listId, menuValues[0]), 64, 22, 17);

				int ww = measureEntry(subOffset(listId, menuValues[0])) + fonts[0].stringWidth("xxx");

				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				drawDots(g, 64 - ww / 2 - 2, 23 + ((glyphData[377] * 3) >> 3), 7, -1);
				drawDots(g, 64 + ww / 2 + 1, 23 + ((glyphData[377] * 3) >> 3), 7, 1);

				redrawText = true;
				break;
			}

			// pitch with the player positions of the chosen formation
			case 62:
			case 64:
			{
				// Formation diagram: positions come from whiteEaredHummingbird.m_15[2] with 16
				// fractional bits and are scaled by 150/256 vertically and 100/256 horizontally
				// over the icons[1] image, while digitBuf values after the two calls pick each
				// dot's color.
				whiteEaredHummingbird.do__5(retryCount);
				whiteEaredHummingbird.a(retryCount, digitBuf);

				int formation = menuAction == 64 ? menuValues[0] : newCount;
				int width = icons[1].getWidth();

				g.drawImage(icons[1], 64, y, 17);

				x = 64 - width / 2;

				for(int i = 0; i < 11; i++)
				{
					int py = 160 - (whiteEaredHummingbird.m_15[2][9 + i * 2 + 1] >> 16);
					int px = whiteEaredHummingbird.m_15[2][9 + i * 2 + 0] >> 16;

					// Entry 0 keeps its place; the others move by formation: below 3 vertically by
					// (formation - 1) * 12, 3 moves entries with digitBuf 9 or more down 12, 4
					// spreads x around 48 by 19/16 and 5 narrows it by 3/4. Example: px 80 with
					// formation 4 becomes ((80 - 48) * 19 >> 4) + 48 = 86.
					if(i != 0)
					{
						if(formation < 3)
							py += (formation - 1) * 12;
						else if(formation == 3)
						{
							if(digitBuf[i] >= 9)
								py += 12;
						}
						else if(formation == 4)
							px = ((px - 48) * 19 >> 4) + 48;
						else if(formation == 5)
							px = ((px - 48) * 3 >> 2) + 48;
					}

					int sy = py * 150 >> 8;
					int sx = px * 100 >> 8;

					g.setColor(0);
					// A black square one pixel right and down, then the colored one, giving a
					// shadow.
					g.fillRect(x + sx + 1 + 2, y + sy + 1, 4, 4);
					g.setColor(colors[digitBuf[i]]);
					g.fillRect(x + sx + 2, y + sy, 4, 4);
				}

				redrawText = true;
				break;
			}

			case 65:
			{
				imageSet = 0;

				int ww = fonts[2].stringWidth(measureSample) >> 1;

				// Codes of the selected team and of its opponent on either side of x.
				int i = selectedTeamIndex == teamB? teamA: teamB;

				byte firstCode[] = teamCodes[selectedTeamIndex].getBytes();
				y = ((glyphData[377] * 3) >> 1) * 3;
				y -= 4;

				drawText(g, firstCode, 0, firstCode.length, x - ww, y - 4, 24);

				y++;

				byte secondCode[] = teamCodes[i].getBytes();

				drawText(g, secondCode, 0, secondCode.length, x + ww, y - 8, 20);

				imageSet = 2;

				break;
			}
			case 66:
			{

				g.setColor(0x4A4A48);
				g.fillRect(0, y - 1, 128, fontHeights[2]);

				g.setGrayScale(0xFF);
				drawEntry(g, pos, 64, (y - 3) + 1, 17);

				redrawText = true;
				break;
			}
           case 119:
			    {
			    g.setClip(0, 0, 128, 160);
			    g.setColor(0xDDDDDD);
			    g.fillRect(0, 25, 128, 120);		
				imageSet = 0;
			    }
			    break;
			}

		// Player rows: row i shows slot slotOrder[i] of the selected team's players.
		if(menuAction >= 46 && menuAction <= 60)
		{
			boolean markable = true;
			int i = menuAction - 46;

			g.setClip(0, 0, 128, 160);

			y += 2;

			// Background from the row's palette index, white for the marked slot and gold when
			// selected.
			g.setColor(colors[rowColors[i]]);

			if(i == pickIndex)
				g.setColor(0xFFFFFF);

			if(isSelected)
				g.setColor(0xC8A000);

			// Two fills leave a one-pixel gap before the first column start; the second runs 640
			// wide to cover scrolled columns.
			g.fillRect(x, y, columnOffsets[0] - 2, fontHeights[0] + 1);
			g.fillRect(x + columnOffsets[0] - 1, y, 640, fontHeights[0] + 1);
			g.setColor(0xFFFFFF);
			g.fillRect(0, y, 128, 1);

			if(isSelected)
			{
				g.setColor(0xDBD4D5);

				g.fillRect(0, y - 1, 128, 1);
				g.fillRect(0, y + fontHeights[0], 128, 1);
			}
			
			y++;
			int id;
			// Status marker: yellow for 1, red for 2 and 4, the icon for 3; 2 and 4 also turn off
			// the pick label.
			if((id = slotStates[slotOrder[i]]) != 0)
			{
				if(id == 1)
					g.setColor(0xFFFF00);
				else if(id == 4 || id == 2)
				{
					g.setColor(0xFF0000);
					markable = false;
				}
				else if(id == 3)
					g.setColor(0xFFFFFF);

				int ww = ((fontHeights[0] - 2) * 3) >> 2;
				int hh = fontHeights[0] - 1;

				if(id == 2 || id == 4 || id == 1)
				{
					g.setClip(x + columnOffsets[1] - ww - columnOffsets[0] + 4, y, ww, hh);
					g.fillRect(x + columnOffsets[1] - ww - columnOffsets[0] + 4, y, ww, hh);
				}
				else if(id == 3)
				{
					g.setClip(0, 0, 128, 160);
					g.drawImage(icons[6], x + columnOffsets[1] - ww + ((ww * 3) >> 3) - columnOffsets[0] - 2, y, 20);
				}
			}

			imageSet = 0;
    	        if(i == pickIndex)
					markable = false;

			drawEntry(g, subOffset(8, rowColors[i]), x + 1, y - (fontHeights[0] >> 1), 20);

			// Player record offset: 24 + team * 360 + 30 + slot * 22.
			int j = 24 + (selectedTeamIndex * 360) + (slotOrder[i] * 22) + 30;
			measureChars(intlData, j, 16);

			drawWrapped(g, intlData, j, 16, x + columnOffsets[0], y - (fontHeights[0] >> 1), 20);

			// A label from list 8 chosen by the low nibble of record byte 17, then record bytes
			// 18-20 shown as two nibble values each, stopping at a column that starts past the
			// screen's right edge.
			drawEntry(g, subOffset(8, intlData[j + 17] & 0x0F), (x + columnOffsets[1] + 1), y - ((glyphData[377] * 3) >> 3), 24);

            int len;
            for(int a = 0; a < 3; a++)
            {
                if(x + columnOffsets[(a << 1) + 1] > 128)
                    break;
                len = formatNumber(intlData[j + 18 + a] >> 4 & 0x0F, 0, 2, false, false);
                drawWrapped(g, numBuf, 0, len, x + columnOffsets[(a << 1) + 2], y - ((glyphData[377] * 3) >> 3), 24);
                len = formatNumber(intlData[j + 18 + a] & 0x0F, 0, 2, false, false);
                drawWrapped(g, numBuf, 0, len, x + columnOffsets[(a << 1) + 3], y - ((glyphData[377] * 3) >> 3), 24);
            }


		
			if (isSelected)
			{
			  // On screen 17 a row is not markable when banned, when pickCount is above 2, or when
			  // it lies on the same side (0-10 or 11-14) as the marked slot.
			  if (screenId==17)
			  {
			     if(bannedPicks[0] == i || bannedPicks[1] == i || bannedPicks[2] == i || pickCount>2)
					 markable=false;

				 if(pickIndex>0 && pickIndex<11 && i<11)
				     markable=false;
				 else if(pickIndex>=11 && i>=11)
					 markable=false;
			  }

		      // switch the left soft key label and redraw only when it changes
		      int sPos=entryOffset(screenId, 2);         
              if (menuData[sPos+10+0]!=(byte)((markable)?73:27))
              {
			     menuData[sPos+10+0]=(byte)((markable)?73:27);
			     redrawCountdown++;
			  }
			}

			return 1;
		}
		else if(menuAction >= 67 && menuAction <= 72)
		{
			g.setColor(0x4A4A48);
			g.fillRect(63, y, 2, fontHeights[1] / 2);
			g.setColor(0x616F7C);
			g.fillRect(0, y, 63, fontHeights[1] / 2);
			g.setColor(0x818C96);
			g.fillRect(65, y, 63, fontHeights[1] / 2);
			g.setGrayScale(0xFF);

			int ww = fonts[2].stringWidth(measureSample) >> 1;

			// Kind 67 + k shows scores 2k and 2k+1 either side of x; kind 72 adds '%', so
			// scores[10] of 75 reads 75%.
			int sid = menuAction - 67 << 1;

			int len = formatNumber(scores[sid + 0], 0, 3, false, false);

			if(menuAction == 72)
			{
				numBuf[len] = '%';
				++len;
			}
			y = y+0;
			y--;

			drawWrapped(g, numBuf, 0, len, x - ww, y - 1, 24);

			y = y+1;

			len = formatNumber(scores[sid + 1], 0, 3, false, false);

			if(menuAction == 72)
			{
				numBuf[len] = '%';
				++len;
			}
			drawWrapped(g, numBuf, 0, len, x + ww, y - 5, 20);
			redrawText = true;
		}
		else if(menuAction >= 76 && menuAction <= 77)
		{
			int teamOffset;

			// Kind 76 names the selected team when it is teamB or teamA and kind 77 the other,
			// followed by scores[0] or scores[1].
			if(selectedTeamIndex == teamB)
			{
				if(menuAction == 76)
					teamOffset = teamB;
				else
					teamOffset = teamA;
			}
			else
			if(menuAction == 76)
				teamOffset = teamA;
			else
				teamOffset = teamB;

			byte b[] = teamNames[teamOffset].getBytes();

			int l = 0;

			for(; b[l++] != 0 && l < 16 && l < b.length;);

			String sb = new String(b, 0, l);

			sb = sb + " " + scores[menuAction - 76];

			drawText(g, sb.getBytes(), 0, sb.length(), 64, y + 1, 17);
			redrawText = true;
		}

		return redrawText? 1: 0;
	}

	/**
	 * Draws zero-terminated lineTexts[index] without spacing pixels, then turns spacing back on
	 * for other callers.
	 */
	public static void drawButton(Graphics g, int index, int x1, int y1, int anchor)
	{
		int offset;

		for(offset = 0; lineTexts[index][offset++] != 0;);

		useSpacing = false;
	    drawText(g, lineTexts[index], 0, offset - 1, x1, y1 - 3, anchor);
		useSpacing = true;
	}

	/**
	 * Draws arrow images 0-3 from arrowSheet near the bottom centre for bits 1, 2, 4 and 8: image
	 * 0 left of centre, 1 right of it, 2 above 3. arrowData bytes 0, 1, 12 and 13 give the sizes
	 * used for placing them.
	 */
	private static void drawSoftKeys(Graphics g, int buttons)
	{
		if((buttons & 0x1) != 0)
		{
			int x = 64 - (arrowData[0 + 0] + ((arrowData[0 + 12] + 1 >> 1) & 0xFFFFFE) + 2);
			int y = 160 - (arrowData[0 + 13] + (arrowData[0 + 1] >> 1));

			whiteEaredHummingbird.a(g, arrowSheet, arrowData, 0, x, y, true);
		}

		if((buttons & 0x2) != 0)
		{
			int x = 64 + ((arrowData[0 + 12] + 1 >> 1 & 0xFFFFFE) + 1);
			int y = 160 - (arrowData[0 + 13] + (arrowData[0 + 1] >> 1));

			whiteEaredHummingbird.a(g, arrowSheet, arrowData, 1, x, y, true);
		}

		if((buttons & 0x4) != 0)
		{
			int x = 64 - (arrowData[0 + 12] + 1 >> 1);
			int y = 160 - ((arrowData[0 + 13]) << 1);

			whiteEaredHummingbird.a(g, arrowSheet, arrowData, 2, x, y, true);
		}

		if((buttons & 0x8) != 0)
		{
			int x = 64 - (arrowData[0 + 12] + 1 >> 1);
			int y = 160 - arrowData[0 + 13];

			whiteEaredHummingbird.a(g, arrowSheet, arrowData, 3, x, y, true);
		}
	}

// ---------------------------------------------------------------------------

	private static void shufflePicks()
	{
		// In mode 2 fills the first round with a permutation of teams 0-15, drawing values from
		// for_() and drawing again for any team already used, clears later rounds to -1 and
		// restarts at stage 0. In every mode it then copies the current round to pickBuf.
		if(mode == 2)
		{
			for(byte i = 0; i < 16; i++)
				usedDigits[i] = -1;

			for(byte i = 0; i < 16; i++)
			{
				do
					pickOrder[i] = (byte)((whiteEaredHummingbird.for_() & 127) % 16);
				while(usedDigits[pickOrder[i]] != -1);

				usedDigits[pickOrder[i]] = 1;
			}

			for(byte i = 16; i < 32; i++)
				pickOrder[i] = -1;

			tournamentStage = 0;
		}

		savePicks();
	}

	/**
	 * In stage 4 returns 1 when scores[0] beats scores[1], else -1; in other stages 0 when the
	 * selected team is among the current round's entrants, else -1. Stage 2 looks at
	 * pickOrder[24..27].
	 */
	private static int checkPicks()
	{
		int off = 0;
		byte size = 0;

		if(mode == 2 && tournamentStage == 4)
		{
			byte etgX = (scores[0] > scores[1]? (byte)1: (byte)2);

			if(etgX == 1)
				return 1;
		}
		else
		{
			for(int i = 0; i < tournamentStage; i++)
				off += 16 >> i;

			size = (byte)(16 >> tournamentStage);

			for(int i = 0; i < size; i++)
				if(pickOrder[off + i] == selectedTeamIndex)
					return 0;
		}

		return -1;
	}

	/**
	 * Copies round tournamentStage out of pickOrder, only in mode 2: stage 2 starts at 16 + 8 = 24
	 * and holds 4 teams.
	 */
	private static void savePicks()
	{
		if(mode == 2)
		{
			byte off = 0;

			for(byte i = 0; i < tournamentStage; i++)
				off += 16 >> i;

			byte size = (byte)(16 >> tournamentStage);

			for(byte i = 0; i < size; i++)
				pickBuf[i] = pickOrder[off + i];
		}
	}

	/**
	 * Plays the round in pickBuf and writes each pair's winner into the next round (stage 0 fills
	 * pickOrder[16..23]), then raises the stage. Winning the final sets nextState 13, going out
	 * sets nextState 14 with stageResult, and both reset the stage to 0; otherwise the new round
	 * is loaded into pickBuf.
	 */
	private static int advanceRound()
	{
		if(mode == 2)
		{
			int off = 0;

			for(int i = 0; i < tournamentStage + 1; i++)
				off += 16 >> i;

			int size = 16 >> tournamentStage;

			for(int i = 0; i < size; i += 2)
			{
				byte k = pickWinner(pickBuf[i], pickBuf[i + 1]);

				// Results 0 and 1 keep the first team, anything else the second.
				if(k == 0 || k == 1)
					pickOrder[off + (i >> 1)] = pickBuf[i];
				else
					pickOrder[off + (i >> 1)] = pickBuf[i + 1];
			}

			++tournamentStage;

			int winner;

			if((winner = checkPicks()) == 1)
			{
				tournamentStage = 0;
				nextState = 13;
				state = 0;

				return 1;
			}
			else if(winner == -1)
			{
				stageResult = (byte)(tournamentStage - 1);
				tournamentStage = 0;
				nextState = 14;
				state = 0;

				return 1;
			}

			savePicks();
		}

		return 0;
	}

	/**
	 * In mode 2, matches without the selected team are simulated, and the selected team's match
	 * goes to the first place when m_10[0] exceeds m_10[1]. Other modes return -1.
	 */
	private static byte pickWinner(byte first, byte second)
	{
		byte winningTeam = -1;

		switch(mode)
		{
			case 2:
				if(first != selectedTeamIndex && second != selectedTeamIndex)
					winningTeam = (byte)(simulateMatch(first, second) == first? 1: 2);
				else
					winningTeam = (byte)(whiteEaredHummingbird.m_10[0] > whiteEaredHummingbird.m_10[1]? 1: 2);
				break;
		}

		return winningTeam;
	}

	/**
	 * Simulates a match from each team's five strength bytes at +22, in two passes of 7-14 steps
	 * driven by for_() values. Each step compares the side in play at its zone against the other
	 * side at the mirrored zone, advancing on success and handing over otherwise; zone 5 may count
	 * a goal. A draw gets one more goal from a final comparison, and the winner's id is returned.
	 */
	private static int simulateMatch(int teamId1, int teamId2)
	{
		int results[] = new int[2];
		int data[][] = new int[2][5];

		results[0] = 0;
		results[1] = 0;

		// intlData[19] times 0 leaves the base at 24.
		int off = 24 + (intlData[19] * 0);
		int gp1 = off + (teamId1 * 360) + 22;
		int gp2 = off + (teamId2 * 360) + 22;

		for(int i = 0; i < 5; i++)
		{
			data[0][i] = intlData[gp1 + i];
			data[1][i] = intlData[gp2 + i];
		}

		int time = 7 + (whiteEaredHummingbird.for_() & 7);

		for(int f = 0; f < 2; f++)
		{
	        int gk0 = f;
            int gk1 = 2;

			for(int t = 0; t < time; t++)
			    if(data[gk0][gk1] + ((whiteEaredHummingbird.for_() >> 7) & 7) + 2 >= data[gk0 ^ 1][4 - gk1] + (whiteEaredHummingbird.for_() & 7))
                {
                    gk1++;

                    // At zone 5 a goal is counted when bits 9-16 of a for_() value exceed 64; the
                    // side then switches, restarting at zone 2 after a goal and zone 1 otherwise.
                    if(gk1 == 5)
					{
                        if(((whiteEaredHummingbird.for_() >> 9) & 255) > 64)
                        {
                            results[f]++;
                            gk1 = 2;
                        }
                        else
                            gk1 = 1;

						gk0 ^= 1;
					}
                }
				else
                {
                    // On failure the other side takes over at the mirrored zone, at least 1: zone
                    // 3 becomes 1, zone 2 stays 2, zone 4 becomes 1.
                    gk0 ^= 1;
                    gk1 = 4 - gk1;

					if(gk1 <= 0)
                        gk1 = 1;
                }
		}

		if(results[0] == results[1])
		{
			if(results[0] + ((whiteEaredHummingbird.for_() >> 7) & 7) > results[1] + (whiteEaredHummingbird.for_() & 7))
				results[0]++;
			else
				results[1]++;
		}

		System.gc();

		return results[0] > results[1]? teamId1: teamId2;
	}

// ---------------------------------------------------------------------------

	private static void drawPicks(Graphics g, int ofsX, int ofsY)
	{
		// Draws the bracket as five columns 110 pixels apart, round r having 16 >> r boxes spaced
		// 15 + (2^(r+1) - 1) * 15 apart: round 0 boxes are 30 apart, round 1 boxes 60 apart, each
		// starting at the midpoint of the pair it follows. cursorOffset scrolls by 15 pixels a
		// step, pairs are joined by white lines, and the selected team's box gets its own fill and
		// image set 1.
		int height = 30 - cursorOffset * 15;

		ofsX += 10;
		int offset = 0;
		int fixOffsetY = 0;
		int paletteX = 0;
		for(int i = 0; i < 5; i++)
		{
	        int y0 = 15 + ((1 << i + 1) - 1) * 15;
            int pickIdx = 16 >> i;
			int y_temp = 0;

			for(int j = 0; j < pickIdx; j ++)
			{
				y_temp = height + fixOffsetY + y0 * j;
				g.setColor(0x707C8C);
				g.fillRoundRect(ofsX + paletteX, y_temp, 90, 15, 5, 5);

				if(pickOrder[offset + j] == selectedTeamIndex)
				{
					g.setColor(0x8C2414);
					imageSet = 1;
				}
				else
				{
					g.setColor(0x606C7C);
					imageSet = 2;
				}

				g.fillRoundRect(ofsX + paletteX + 2, y_temp + 2, 86, 11, 5, 5);

				if(pickOrder[offset + j] >= 0)
				{
					byte teamName[] = teamNames[pickOrder[offset + j]].getBytes();
					int namePos = 0;

					for(; teamName[namePos++] != 0 && namePos < 16 && namePos < teamName.length;);

					drawText(g, teamName, 0, namePos, ofsX + paletteX + 45, y_temp + (7 - (fontHeights[0] >> 1)) - 2, 17);
					g.setClip(0, 0, 128, 160);
				}

				if(j % 2 == 0)
				{
					if(i < 4)
					{
						g.setColor(0x707C8C);
						g.fillRect(ofsX + paletteX + 90 + 10 - 1, y_temp + 7 - 1, 3, y0 + 1 + 2);
						g.setColor(0xFFFFFF);
						g.fillRect(ofsX + paletteX + 90 + 10, y_temp + 7, 1, y0 + 1);
					}
				}

				if(i > 0)
				{
					g.setColor(0x707C8C);
					g.fillRect(ofsX + paletteX - 10 + 1, y_temp + 7 - 1, 10, 3);
					g.setColor(0xFFFFFF);
					g.fillRect(ofsX + paletteX - 10, y_temp + 7, 10, 1);
				}

				if(i < 4)
				{
					g.setColor(0x707C8C);
					g.fillRect(ofsX + paletteX + 90, y_temp + 7 - 1, 10, 3);
					g.setColor(0xFFFFFF);
					g.fillRect(ofsX + paletteX + 90, y_temp + 7, 10, 1);
				}
			}

			// The next round starts lower by 15 after round 0 and 45 after round 1.
			fixOffsetY = ((1 << i + 1) - 1) * 15;
			paletteX += 110;
			offset += 16 >> i;
		}
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0,0,128,14);
		 // Round captions from list 0 across the top, one per column at scrollStep spacing.
		 for(int m=0; m<5;m++)
		 {
            int tmpCaptionID = subOffset(0, m);
            drawEntry(g, tmpCaptionID, ofsX + m * scrollStep + 45, 0, 17);             
     	}
	}

	/**
	 * Records the pixel x where each run of non-'x' characters begins, measured as the width of
	 * the text before it: 'xx8txx88' gives width('xx') and width('xx8txx'). columnOffsets has ten
	 * places.
	 */
	private static void layoutColumns(String layout)
	{
		int off = 0;
		boolean prevOrNand = false;

		for(int i = 0; i < layout.length(); i++)
			if(layout.charAt(i) != 'x')
			{
				if(!prevOrNand)
				{
					columnOffsets[off++] = measureText(layout.getBytes(), 0, i);
					prevOrNand = true;
				}
			}
			else
				prevOrNand = false;
	}
    
	
	
	/**
	 * Reads the first record of the store into a 1024-byte buffer: bytes 0-5 sound, skill, speed,
	 * vibration, stage and extra setting, 6-9 savedCounter, 10-41 pickOrder, 42-57 pickBuf, 58-73
	 * slotOrder. A missing store or record is swallowed and leaves earlier values, or some of them
	 * when the failure comes midway; returns 1 when the store opened.
	 */
	private static int loadRecord()
	{
		RecordStore rs = null;
		int returncode = 0;

		try
		{
			rs = RecordStore.openRecordStore("FIFA2007IED", false);
			byte tbuf[] = new byte[1024];

			RecordEnumeration records = rs.enumerateRecords(null, null, false);
			rs.getRecord(records.nextRecordId(), tbuf, 0);
			records.destroy();

            soundOn = (tbuf[0] & 0xFF);
            skillLevel = (tbuf[1] & 0xFF);
            minAdjust=(skillLevel==0)?0:
                      (skillLevel==1)?10:20; 
            speedSetting = (tbuf[2] & 0xFF);
            vibrationOn = (tbuf[3] & 0xFF);
            tournamentStage = (byte)(tbuf[4] & 0xFF);
            extraSetting = (byte)(tbuf[5] & 0xFF);
			savedCounter = readInt2(tbuf, 6);
            System.arraycopy(tbuf, 10, pickOrder, 0, 32);
            System.arraycopy(tbuf, 42, pickBuf, 0, 16);
            System.arraycopy(tbuf, 58, slotOrder, 0, 16);

		}
		catch(Exception e)
		{
		}

		if(rs != null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception e)
			{
			}

			return 1;
		}

		return returncode;
	}

	/**
	 * Replaces the whole store with one 1024-byte record in the layout loadRecord reads, so the
	 * first enumerated record is the latest. Errors are ignored, and if writing fails after the
	 * delete, the next load keeps its defaults.
	 */
	public static void saveRecord()
	{
		RecordStore rs = null;

        System.gc();
		byte tbuf[] = new byte[1024];

		
		try
		{
			RecordStore.deleteRecordStore("FIFA2007IED");
		}
		catch(Exception e) {}
		tbuf[0] = (byte)soundOn;
		tbuf[1] = (byte)skillLevel;
		tbuf[2] = (byte)speedSetting;
		tbuf[3] = (byte)vibrationOn;
		tbuf[4] = tournamentStage;
		tbuf[5] = extraSetting;
		writeInt(tbuf, 6, savedCounter);
		System.arraycopy(pickOrder, 0, tbuf, 10, 32);
	    System.arraycopy(pickBuf, 0, tbuf, 42, 16);
	    System.arraycopy(slotOrder, 0, tbuf, 58, 16);
		try
		{
			rs = RecordStore.openRecordStore("FIFA2007IED", true);
			rs.addRecord(tbuf, 0, 1024);
		}
		catch(Exception e) {}
		
		try
		{
			if(rs != null)
				rs.closeRecordStore();
		}
		catch(Exception e) {}
	}
   
}

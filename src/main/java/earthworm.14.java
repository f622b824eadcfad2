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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class earthworm extends Canvas implements Runnable {
	public static int inputFlags;
	/**
	 * Only column 0 of the current side's row is read here: when it is zero, labels for slots 1
	 * and 2 stay hidden.
	 */
	public static int[][] counters;
	private static int currentSide;
	public static int controlScheme;
	// slot sources for the edge labels
	private static int[] activeFrame;
	/**
	 * Element 13 of this array and of the three arrays below picks the character tile for the
	 * label of slot 1 or 2.
	 */
	private static int[] cachedPathA;
	private static int[] cachedPathB;
	private static int[] leftTarget;
	private static int[] thirdSlotBackup;
	public static int keyState;
	private static boolean showTitle = false;
	public static boolean mirrored;
	public static char[][][] charTiles;
	public static byte[][] angleTable;

	// animated marker: image and 4 bytes per frame {w, h, offsetX, offsetY}
	private static Image cornerFlagImage;
	private static byte[] cornerFlagData;
	private static byte fontStyle = 0;
	private static int scrollX = 0;
	private static int scrollY = 0;

	// ===== PROJECTION / GEOMETRY MATH =====
	private static final int[] originOffset = { 48, 319 };
	/**
	 * Indexed as [axis][screen component], with row 0 for x, row 1 for y and row 2 for z (only its
	 * y component is used), each in 16.16 fixed point.
	 */
	private static int[][] cameraScale;
	private static int[][] portalPos = { { 131, 339 }, { 814, 510 }, { 1963, 223 }, { 1279, 52 } };
	// animated marker positions {x, y, -, -}
	private static int[][] arcSpecs = { { 48, 319, -30, 60 }, { 1197, 32, -140, 100 }, { 814, 510, -317, 100 },
			{ 1963, 223, -210, 80 } };
	private static Image netImage;
	private static byte[] netData;
	private static int[] tileCounts = { 4, 7, 5, 7 }; // tiles per group
	/**
	 * Selects the row of arcSpecs where drawShadowFrame places the marker.
	 */
	private static int counter;

	// edge label: image and 6 bytes per frame {w, h, srcX, srcY, anchorX, anchorY}
	private static Image backBuffer2;
	private static byte[] labelFrameData;
	/**
	 * Labels for on-screen slots are raised by this many pixels, and the same margin decides when
	 * a position counts as past the top edge.
	 */
	private static int lineHeight = 25;

	// ===== TILE MAP / SCROLL BUFFER =====
	private static short[] overlayIndex;
	private static Image wormImage;
	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	private static int bufferedByte;   // map width in tiles
	private static int mapHeightTiles;
	private static int lastDrawX;
	private static int interruptTimer; // last drawn scroll y

	// ===== SEGMENT RECORDING =====
	private static short[] fieldTable; // ring buffer of 1800 shorts, 4 per entry
	/**
	 * Write position in fieldTable, a multiple of 4; commitSegment rewinds it to the start of the
	 * copied range.
	 */
	private static int doCounter;
	/**
	 * Offset of the oldest marker found by the backward scan in commitSegment.
	 */
	private static int animTick2;
	/**
	 * Offset of the newest marker, which marks the end of the range copied into commandBuffer.
	 */
	private static int frameCounter;
	private static byte segmentKind;
	private static byte currentSegmentType;
	private static int cachedX = -1;
	private static int cachedY = -1;
	private static char[] charBuffer;
	private static short[] commandBuffer; // stored segments, up to 20000 shorts
	private static int levelIndex;
	/**
	 * Offset of the -32768 terminator written after the last stored segment.
	 */
	private static int segmentEnd;
	private static byte facingDir;     // number of stored segments
	private static byte[] flagBytes;   // stored segment count per type
	private static int[] areas;        // {start, end, type} per stored segment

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
					pos[0] = labelFrameData[frame + 4] & 0xff;
					if (pos[1] - lineHeight < 0) {
						pos[1] = labelFrameData[frame + 5] & 0xff;
					} else if (pos[1] > 160 - 160 + 208) {
						pos[1] = 208 - (labelFrameData[frame + 5] & 0xff);
					}

					labelPos[0] = pos[0] + (labelFrameData[frame + 0] & 0xff) + 8;
					labelPos[1] = pos[1] - (labelFrameData[frame + 1] & 0xff) / 3 - longNeckedTortoise.fontHeight(1) / 3;
				} else if (pos[0] > 160 + 16) {
					frame = (slot * 4 + 3) * 6;
					pos[0] = 160 + 16;
					if (pos[1] - lineHeight < 0) {
						// Unlike the left-edge branch, the anchor byte is read signed here and in
						// the top-edge branch.
						pos[1] = labelFrameData[frame + 5];
					} else if (pos[1] > 160 - 160 + 208) {
						pos[1] = 208 - labelFrameData[frame + 5];
					}

					labelPos[0] = pos[0] - (labelFrameData[frame + 0] & 0xff) - 8;
					labelPos[1] = pos[1] - (labelFrameData[frame + 1] & 0xff) / 3 - longNeckedTortoise.fontHeight(1) / 3;
				} else if (pos[1] - lineHeight < 0)
				{
					frame = (slot * 4 + 2) * 6;
					pos[1] = labelFrameData[frame + 5];

					labelPos[0] = pos[0];
					labelPos[1] = pos[1] + (labelFrameData[frame + 1] & 0xff);
				} else if (pos[1] > 160 + 48) {
					frame = (slot * 4 + 0) * 6;
					pos[1] = 160 + 48;

					labelPos[0] = pos[0];
					labelPos[1] = pos[1] - (labelFrameData[frame + 1] & 0xff) - 16;
				} else {
					frame = (slot * 4 + 0) * 6;
					pos[1] -= lineHeight;
					labelPos[0] = pos[0];
					labelPos[1] = pos[1] - (labelFrameData[frame + 1] & 0xff) - 16;
				}

				// The clip is the frame's width and height at its anchor-adjusted position. The
				// sheet is drawn shifted by srcX and srcY, so only that frame shows. The clip then
				// goes back to the full 176x208 screen.
				g.setClip((pos[0] - (labelFrameData[frame + 4] & 0xff)),
						(pos[1] - (labelFrameData[frame + 5] & 0xff)),
						labelFrameData[frame + 0], labelFrameData[frame + 1]);
				g.drawImage(backBuffer2,
						pos[0] - (labelFrameData[frame + 4] & 0xff) - (labelFrameData[frame + 2] & 0xff),
						pos[1] - (labelFrameData[frame + 5] & 0xff) - (labelFrameData[frame + 3] & 0xff),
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
				longNeckedTortoise.drawChars(g, labelPos[0], labelPos[1], 1, ci, 0, charCount, 0, 255, 1);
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
		graphics.setClip((arcSpecs[counter][0] - scrollX),
				(arcSpecs[counter][1] - cornerFlagData[fontStyle * 4 + 1] - scrollY),
				cornerFlagData[fontStyle * 4 + 0], cornerFlagData[fontStyle * 4 + 1]);
		graphics.drawImage(cornerFlagImage,
				(arcSpecs[counter][0] - cornerFlagData[fontStyle * 4 + 2] - scrollX),
				(arcSpecs[counter][1] - cornerFlagData[fontStyle * 4 + 1] - cornerFlagData[fontStyle * 4 + 3]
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
		int idx = doCounter - 4; // entries are 4 shorts in a ring of 1800
		if (idx < 0)
			idx += 1800;
		while (buf[idx + 0] != -32768) {
			idx -= 4;
			if (idx < 0)
				idx += 1800;
		}
		frameCounter = idx;

		// 2. Walk back over up to 120 earlier markers; the last one found is the copy start
		idx = idx - 4;
		if (idx < 0)
			idx += 1800;
		int scanned = 0;
		int segNum = 0;
		while (segNum < 120 && idx != frameCounter) {
			if (buf[idx + 0] == -32768) {
				animTick2 = idx;
				segNum++;
			}
			scanned += 4;
			idx = idx - 4;
			if (idx < 0)
				idx += 1800;
		}

		// 3. Copy from that marker up to the current one
		doCounter = animTick2;

		// 4. store into segment lists
		segmentKind = 2;
		inputFlags = 0;
		idx = doCounter;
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
			if (idx == frameCounter || levelIndex >= 20000) {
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
}

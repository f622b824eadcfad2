/*
 * Draws the in-match overlays for a fixed 176x208 screen through the MIDP lcdui Graphics API, and
 * prepares the text they show through TextRenderer. buildLabelBuffers fills TextRenderer.textBytes
 * with the two team names and reads it back as charBuffer, then calls fillStatsBuffer, which
 * reuses the same byte buffer for statistics text and fills TextRenderer.variables from 100 on.
 * drawLabelText scrolls a text line. drawEventOverlay picks a branch from keyState: it animates
 * the goal pieces or writes a centred outlined message. drawBonusIcon and drawSlotGrid draw a ball
 * with a moving marker and a row of slot glyphs. All state is held in static fields that these
 * methods share.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    public static TextRenderer textRenderer;
    private static int elapsedMinutes; //variable_19
    /**
     * Per-side counters read as [side][k]: fillStatsBuffer reads k = 8 to 12, and the result
     * messages compare [0][8] with [1][8].
     */
    public static int[][] counters;
    /**
     * Only element 18 is read here: its low bit is a side and the rest is an index into
     * angleTable.
     */
    private static int[] stateValues;
    public static int attackMask; //special_attack
    public static int gameMode; //game_mode
    public static int roundType;
    private static int animTick; //variable_25
    public static int controlScheme; //current_help_type
    public static int resultCode; //int_17
    /**
     * Packed in the same way as stateValues[18] and used when that index is zero; the keyState 2
     * overlay reads it directly as an angleTable column and skips drawing when it is negative.
     */
    private static int frameIndex2 = 0;
    private static int[] flagTable;
    private static int attackMode;
    /**
     * Indexed [side][slot] with slot 0 to 7, because drawSlotGrid wraps its slot index with & 7.
     */
    private static boolean[][] slotFilled;
    /**
     * Number of entries in the slot grid: entry k belongs to slot k >> 1 on side k & 1.
     */
    private static int filledCount;
    private static int cursorX;
    private static int cursorY;
    public static int keyState;
    public static int currentState;
    private static boolean debugEnabled = false;
    /**
     * When set, sides 0 and 1 are swapped wherever names, labels and counters are read.
     */
    public static boolean mirrored;
    public static char[][] labels;
    /**
     * Zero-terminated name rows; the length scans stop only at a 0, so every row needs one.
     */
    public static char[][] names;
    public static char[][][] charTiles; //tiles
    public static byte[][] angleTable;
    private static Image goalImage;
    /**
     * Six bytes per frame: clip width, clip height, then the x and y source offsets in goalImage,
     * which are read as unsigned.
     */
    private static byte[] frameData;
    /**
     * Four shorts per goal piece: current x, current y, home x, home y.
     */
    private static short[] goalPos;
    private static byte[] animStates;
    /**
     * Starts negative and moves toward zero to slide the first name in from the left;
     * secondOffsetX starts positive and does the same from the right.
     */
    private static int nameOffsetX;
    private static int secondOffsetX;
    private static Image glyphImage;
    /**
     * Bytes 0 and 1 are the cell width and height; each glyph state s keeps its source offsets at
     * s*4+2 and s*4+3.
     */
    private static byte[] cellSizes;
    private static byte[] frameIndex;
    private static int lineSpacing = 70; // pixele_1
    private static int rowY = 1;
    private static char[] hintText;
    /**
     * Current x of each scrolling line, one per slot; drawLabelText lowers it by 3 on every call.
     */
    private static int[] segmentWidths;
    private static Image ballImage;
    /**
     * Bytes 0 to 3 give the ball's size and source offset; bytes 6 to 9 give the marker's size and
     * source offset.
     */
    private static byte[] ballMetrics;
    private static byte fontStyle = 0;
    private static byte[] buffer;
    private static int lineHeight = 25;
    private static int counter2;
    private static int frameCounter;
    private static char[] charBuffer;

    private static void fillStatsBuffer()
    {
        // Index 0 or 1 of the team listed first; the other team is always 1 - side.
        int side = 0;

        if ((mirrored))side = 1;
        // Layout written here: a leading 2, then two entries, each a length byte of 3, a zero byte
        // and three label characters.
        TextRenderer.textBytes[0][0]=2;

        int pos = 1;
        TextRenderer.textBytes[0][pos+0]=3;
        TextRenderer.textBytes[0][pos+1]=0;
        TextRenderer.textBytes[0][pos+2]=(byte)labels[side][0];
        TextRenderer.textBytes[0][pos+3]=(byte)labels[side][1];
        TextRenderer.textBytes[0][pos+4]=(byte)labels[side][2];
        pos+=5;
        TextRenderer.textBytes[0][pos+0]=3;
        TextRenderer.textBytes[0][pos+1]=0;
        TextRenderer.textBytes[0][pos+2]=(byte)labels[1-side][0];
        TextRenderer.textBytes[0][pos+3]=(byte)labels[1-side][1];
        TextRenderer.textBytes[0][pos+4]=(byte)labels[1-side][2];

        // The values go into TextRenderer.variables 100 to 109, first-listed team before the other
        // for each statistic.
        int index=100;
        if( counters[side][9]>0 )
        {
            TextRenderer.variables[index++] = counters[side][9]*100/(counters[side][9]+counters[1-side][9]);
        }
        else
        {
            TextRenderer.variables[index++] = 0;
        }
        // Reads slot 100 directly, so the index must start at 100 for this to pair with the share
        // above.
        TextRenderer.variables[index++] = 100-TextRenderer.variables[100];
        TextRenderer.variables[index++] = counters[side][8];
        TextRenderer.variables[index++] = counters[1-side][8];
        TextRenderer.variables[index++] = counters[side][10];
        TextRenderer.variables[index++] = counters[1-side][10];
        TextRenderer.variables[index++] = counters[side][11];
        TextRenderer.variables[index++] = counters[1-side][11];
        TextRenderer.variables[index++] = counters[side][12];
        TextRenderer.variables[index++] = counters[1-side][12];
    }


    private static void buildLabelBuffers()
    {
        int pos = 0;
        // Same leading 2 as in fillStatsBuffer; each name entry is a length byte, one byte skipped
        // by pos += 2, then the name characters.
        TextRenderer.textBytes[0][pos++]=2;

        for (   int realSide,len,team=0; team<2; team++)
        {
            realSide=team;
            if (mirrored)realSide=1-team;

            len=0;
            while(names[realSide][len]!=0)len++;
            TextRenderer.textBytes[0][pos]=(byte)len;
            pos+=2;
            for(int k=0;k<len;k++)TextRenderer.textBytes[0][pos+k]=(byte)names[realSide][k];
            pos+=len;
        }
        // fillText returns the produced length, so charBuffer is sized exactly to the text.
        int qLen = TextRenderer.fillText(TextRenderer.textBuffer,0,12,0);
        charBuffer = new char[qLen];
        System.arraycopy(TextRenderer.textBuffer,0,charBuffer,0,qLen);


        // fillStatsBuffer overwrites textBytes[0], so the name text must be copied out before this
        // call.
        fillStatsBuffer();

        int hintLen = TextRenderer.fillText(TextRenderer.textBuffer,0,9,0);
        hintText = new char[hintLen];
        System.arraycopy(TextRenderer.textBuffer,0,hintText,0,hintLen);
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

            final int textWidth = TextRenderer.measureText(1, text, 0, len);
            // The grey strip is one pixel shorter than the font metric; the black fill starts one
            // pixel lower and is two pixels shorter, leaving a one-pixel grey line above and
            // below.
            if(withBar) {
                final int barY = y;
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(12303291);
                graphics.fillRect(0, barY, 176, TextRenderer.getMetric(1) - 1);
                graphics.setColor(0);
                graphics.fillRect(0, barY + 1, 176, TextRenderer.getMetric(1) - 3);
            }

            int textY = y - 1;
            graphics.setClip(0, 0, 176, 208);
            // The second copy sits one text width plus gap to the right and is drawn only while it
            // starts on screen.
            if((segmentWidths[slot] + textWidth) < 176) {
                TextRenderer.drawChars(graphics, segmentWidths[slot] + textWidth + gap, textY, 1, text, 0, len, 0, 255, 4);
            }

            // The first copy has left the screen, so x jumps to gap - 3 and only the second copy
            // is drawn this frame. With width 100 and gap 20 at x = -101: the second copy draws at
            // 19, x resets to 17, then drops to 14.
            if((segmentWidths[slot] + textWidth) < 0) {
                segmentWidths[slot] = ((short)(gap - 3));
            }
            else {
                TextRenderer.drawChars(graphics, segmentWidths[slot], textY, 1, text, 0, len, 0, 255, 4);
            }

            segmentWidths[slot] = segmentWidths[slot] - 3;
        }
    }

    private static void drawEventOverlay(final Graphics g) {

        final int fontHeight = TextRenderer.getMetric(0);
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
                    int mode = RandomSource.nextRandom() & 3;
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
            int index = stateValues[18] >> 1;
            int side = stateValues[18] & 1;
            byte tile;
            if(index != 0) {
                tile = angleTable[stateValues[18] & 1][stateValues[18] >> 1];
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
            TextRenderer.drawChars(g, 89, 104 + (fontHeight << 1) + 1, 0, text, 0, len, 3, 255, 1);
            TextRenderer.drawChars(g, 89, 104 + (fontHeight << 1) - 1, 0, text, 0, len, 3, 255, 1);
            TextRenderer.drawChars(g, 87, 104 + (fontHeight << 1) + 1, 0, text, 0, len, 3, 255, 1);
            TextRenderer.drawChars(g, 87, 104 + (fontHeight << 1) - 1, 0, text, 0, len, 3, 255, 1);
            TextRenderer.drawChars(g, 88, 104 + (fontHeight << 1), 0, text, 0, len, 1, 255, 1);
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
            if(frameIndex2 >= 0) {
                int side = 0;
                // Side 0 is used only when counters[0][0] is exactly 1; angleTable row 0 is read
                // for either side.
                if(counters[0][0] != 1) {
                    side = 1;
                }
                char[] text = charTiles[side][angleTable[0][frameIndex2] * 3 + 0];
                int len;
                for(len = 0; len < text.length && text[len] != 0; len++) {}
                g.setClip(0, 0, 176, 208);
                TextRenderer.drawChars(g, 89, 104 - fontHeight + 1, 0, text, 0, len, 3, 255, 1);
                TextRenderer.drawChars(g, 89, 104 - fontHeight - 1, 0, text, 0, len, 3, 255, 1);
                TextRenderer.drawChars(g, 87, 104 - fontHeight + 1, 0, text, 0, len, 3, 255, 1);
                TextRenderer.drawChars(g, 87, 104 - fontHeight - 1, 0, text, 0, len, 3, 255, 1);
                TextRenderer.drawChars(g, 88, 104 - fontHeight, 0, text, 0, len, 1, 255, 1);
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
            TextRenderer.drawChars(g, 89 + nameOffsetX, 104 - fontHeight + 1, 0, firstName, 0, firstName.length, 3, 255, 1);
            TextRenderer.drawChars(g, 89 + nameOffsetX, 104 - fontHeight - 1, 0, firstName, 0, firstName.length, 3, 255, 1);
            TextRenderer.drawChars(g, 87 + nameOffsetX, 104 - fontHeight + 1, 0, firstName, 0, firstName.length, 3, 255, 1);
            TextRenderer.drawChars(g, 87 + nameOffsetX, 104 - fontHeight - 1, 0, firstName, 0, firstName.length, 3, 255, 1);
            TextRenderer.drawChars(g, 88 + nameOffsetX, 104 - fontHeight, 0, firstName, 0, firstName.length, 1, 255, 1);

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
            TextRenderer.drawChars(g, 89 + secondOffsetX, 104 + fontHeight + 1, 0, secondName, 0, secondName.length, 3, 255, 1);
            TextRenderer.drawChars(g, 89 + secondOffsetX, 104 + fontHeight - 1, 0, secondName, 0, secondName.length, 3, 255, 1);
            TextRenderer.drawChars(g, 87 + secondOffsetX, 104 + fontHeight + 1, 0, secondName, 0, secondName.length, 3, 255, 1);
            TextRenderer.drawChars(g, 87 + secondOffsetX, 104 + fontHeight - 1, 0, secondName, 0, secondName.length, 3, 255, 1);
            TextRenderer.drawChars(g, 88 + secondOffsetX, 104 + fontHeight, 0, secondName, 0, secondName.length, 1, 255, 1);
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
            // flagTable[51] == 2 turns the fill from yellow to red and the message from 12 to 13.
            if(flagTable[51] == 2) {
                color = 16711680;
                message = 13;
            }
            g.setColor(color);
            g.fillRoundRect(88 - (boxWidth >> 1), 104 - boxHeight - 1, boxWidth, boxHeight, 5, 5);
        }

        if(message >= 0) {
            char[] text = TextRenderer.textBuffer;
            // Writes into the shared TextRenderer.textBuffer, replacing whatever it held.
            TextRenderer.fillText(text, 0, 13, message);
            int len;
            for(len = 0; len < text.length && text[len] != 0; len++) {}
            g.setClip(0, 0, 176, 208);
            TextRenderer.drawChars(g, 89, 105, 0, text, 0, len, 3, 255, 1);
            TextRenderer.drawChars(g, 89, 103, 0, text, 0, len, 3, 255, 1);
            TextRenderer.drawChars(g, 87, 105, 0, text, 0, len, 3, 255, 1);
            TextRenderer.drawChars(g, 87, 103, 0, text, 0, len, 3, 255, 1);
            TextRenderer.drawChars(g, 88, 104, 0, text, 0, len, 1, 255, 1);
        }
    }

    private static void drawBonusIcon(final Graphics g) {
        final int x1 = 88;
        final int y1 = 208 / 2;

        // Marker offset is width*cursor*9/1000 plus a tenth of the width. With width 40 and
        // cursorX 50: 18 + 4 = 22; cursorX 0 gives 4 and 100 gives 40.
        final int i1 =  (ballMetrics[0]) * (GameCanvas.cursorX) * 9 / 1000;
        final int i2 =  (ballMetrics[1]) * (GameCanvas.cursorY) * 9 / 1000;
        final int i3 = i1 + ballMetrics[0] / 10;
        final int i4 = i2 + ballMetrics[1] / 10;
        g.setClip(0, 0, 176, 208);
        g.setClip(x1, y1, ballMetrics[0], ballMetrics[1]);
        g.drawImage(GameCanvas.ballImage, x1 - ballMetrics[2], y1 - ballMetrics[3], 0);
        // Centres the marker's clip on the computed offset inside the ball, which is drawn from
        // the screen centre.
        g.setClip(x1 + i3 - ballMetrics[6] / 2, y1 + i4 - ballMetrics[7] / 2, ballMetrics[6], ballMetrics[7]);
        g.drawImage(GameCanvas.ballImage, x1 + i3 - ballMetrics[6] / 2 - ballMetrics[8], y1 + i4 - ballMetrics[7] / 2 - ballMetrics[9], 0);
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

}

/*
 * Plays back recorded frames on a 176 by 208 canvas. drawReplay renders one frame from the replay
 * ring or the demo buffer, and updateReplay turns key presses into pausing, stepping, looping and
 * leaving playback. Both buffers hold four-short records. A frame starts with a header whose first
 * short is -32768, followed by the camera position and a packed time, then object, caption, digit
 * and effect records up to the next header. The replay ring is read modulo 1800, while the demo
 * buffer is read straight through and reset to zero by updateReplay once demoPos reaches
 * demoLength.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class earthworm extends Canvas implements Runnable {
   /**
    * Bitmask of held keys as tested here: 1 steps back, 2 steps forward, 0x10 toggles pause and
    * 0x40 leaves playback, so a test against 0x50 matches either of the last two.
    */
   public static int keyStates;
   /**
    * objectRanges[28] holds a base sprite id and a count; ids from the base up to the base plus
    * eight times the count select their own spriteFrames entry, and any other id falls back to
    * frame 1.
    */
   private static int[][] objectRanges;
   public static int returnMode;
   public static int currentState;
   private static boolean stateFlag = false;
   /**
    * Indexed as [set][index * 3]; drawReplay only reads the first entry of each triple.
    */
   public static char[][][] captionTexts;
   private static int initialDelay = 70;
   private static char[] footerText;
   private static int cameraX = 0;
   private static int cameraY = 0;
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
   public static int colorScheme;
   /**
    * One colour pair per scheme: the first draws the left boundary, the inner line and the first
    * two small arcs, and the second draws every other line, arc and dot.
    */
   private static int[][] schemeColors = {{11251347, 13158575}, {13362621, 13362621}, {11253396, 12833454},
         {14277081, 16777215}, {10729121, 11981498}};
   private static Image spriteSheet;
   /**
    * Six bytes per frame: clip width, clip height, then the frame's x and y offset inside
    * spriteSheet; entries 384 to 387 (frame 64) are used for the caption marker.
    */
   private static byte[] spriteFrames;
   private static Image numberImage;
   /**
    * Ring of 1800 shorts, which is 450 four-short records.
    */
   private static short[] replayBuffer;
   /**
    * Header position of the frame drawReplay draws next.
    */
   private static int replayPos;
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
   private static Image indicatorImage;
   /**
    * Four bytes per frame (width, height and offset in indicatorImage); frame 1 marks a replay and
    * frame 0 the demo.
    */
   private static byte[] indicatorFrames;
   public static byte blinkCounter;
   private static Image[] buttonImages;
   /**
    * Button rectangles in groups of four (width, height, x and y offset): 0-3 left, 4-7 middle
    * while paused, 8-11 middle while playing, 12-15 right; buttonFrames[5] also sizes the bottom
    * bar.
    */
   private static byte[] buttonFrames;
   private static boolean paused = false;
   /**
    * -1 means no caption; once a caption record sets it, the caption keeps being drawn on later
    * frames until another record changes it.
    */
   private static int captionSet = -1;
   private static int captionIndex = -1;
   private static char[] headerText;
   /**
    * Read linearly from demoPos.
    */
   private static short[] demoBuffer;
   private static int demoPos;
   private static byte demoState;
   private static int demoLength;
   private static byte demoCount;
   private static int frameCounter = 0;

   // Draws one frame of the replay (mode 0) or of the demo (mode 1).
   private static void drawReplay(Graphics graphics, int mode) {
      int startPos = 0;
      int pos;
      short[] buffer;
      // Mode 0 always reads the replay ring; mode 1 reads the demo only while demoCount is
      // positive, otherwise buffer stays null and only the track and live actors are drawn.
      if (mode == 0) {
         pos = replayPos;
         buffer = replayBuffer;
      } else if (demoCount > 0) {
         pos = demoPos;
         buffer = demoBuffer;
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
         savedCameraX = cameraX;
         savedCameraY = cameraY;
         cameraX = frameX = buffer[pos + 1];
         cameraY = frameY = buffer[pos + 2];
         // Time is packed as minutes above the low byte and seconds in it: 0x0307 gives 3 minutes
         // and 7 seconds.
         seconds = buffer[pos + 3] & 0xff;
         minutes = buffer[pos + 3] >> 8;
      } else {
         savedCameraX = cameraX;
         savedCameraY = cameraY;
         // With no recording the view centres on this world point: subtracting 88 and 104, half of
         // 176 by 208, puts it mid-screen.
         int[] point = toScreenPoint(3145728, 5242880, 0);
         cameraX = frameX = point[0] - 88;
         cameraY = frameY = point[1] - 104;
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

      drawBackground(frameX, frameY, graphics);
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(schemeColors[colorScheme][0]);
      drawPolyline(graphics, leftBoundary, cameraX, cameraY);
      drawPolyline(graphics, leftInnerLine, cameraX, cameraY);
      graphics.drawArc(smallArcs[0][0] + smallArcBounds[0] - cameraX, smallArcs[0][1] + smallArcBounds[1] - cameraY,
            smallArcBounds[2], smallArcBounds[3], smallArcs[0][2], smallArcs[0][3]);
      graphics.drawArc(smallArcs[1][0] + smallArcBounds[0] - cameraX, smallArcs[1][1] + smallArcBounds[1] - cameraY,
            smallArcBounds[2], smallArcBounds[3], smallArcs[1][2], smallArcs[1][3]);
      graphics.setColor(schemeColors[colorScheme][1]);
      drawPolyline(graphics, rightBoundary, cameraX, cameraY);
      drawPolyline(graphics, lowerMarking, cameraX, cameraY);
      drawPolyline(graphics, upperMarking, cameraX, cameraY);
      drawPolyline(graphics, centerLine, cameraX, cameraY);
      graphics.drawArc(largeArcs[0][0] + largeArcBounds[0] - cameraX, largeArcs[0][1] + largeArcBounds[1] - cameraY,
            largeArcBounds[2], largeArcBounds[3], largeArcs[0][2], largeArcs[0][3]);
      graphics.drawArc(largeArcs[1][0] + largeArcBounds[0] - cameraX, largeArcs[1][1] + largeArcBounds[1] - cameraY,
            largeArcBounds[2], largeArcBounds[3], largeArcs[1][2], largeArcs[1][3]);
      graphics.drawArc(largeArcs[2][0] + largeArcBounds[0] - cameraX, largeArcs[2][1] + largeArcBounds[1] - cameraY,
            largeArcBounds[2], largeArcBounds[3], largeArcs[2][2], largeArcs[2][3]);
      graphics.drawArc(smallArcs[2][0] + smallArcBounds[0] - cameraX, smallArcs[2][1] + smallArcBounds[1] - cameraY,
            smallArcBounds[2], smallArcBounds[3], smallArcs[2][2], smallArcs[2][3]);
      graphics.drawArc(smallArcs[3][0] + smallArcBounds[0] - cameraX, smallArcs[3][1] + smallArcBounds[1] - cameraY,
            smallArcBounds[2], smallArcBounds[3], smallArcs[3][2], smallArcs[3][3]);
      // Three dots mark fixed track points, each centred on its converted world point.
      int[] startPoint = toScreenPoint(3145728, 5242880, 0);
      graphics.fillArc(startPoint[0] - dotBounds[0] - cameraX, startPoint[1] - dotBounds[1] - cameraY, dotBounds[2],
            dotBounds[3], 0, 360);
      int[] upperPoint = toScreenPoint(3145728, 1114112, 0);
      graphics.fillArc(upperPoint[0] - dotBounds[0] - cameraX, upperPoint[1] - dotBounds[1] - cameraY, dotBounds[2],
            dotBounds[3], 0, 360);
      int[] lowerPoint = toScreenPoint(3145728, 9371648, 0);
      graphics.fillArc(lowerPoint[0] - dotBounds[0] - cameraX, lowerPoint[1] - dotBounds[1] - cameraY, dotBounds[2],
            dotBounds[3], 0, 360);
      if (buffer != null) {
         // Records are consumed up to the next header, so readPos ends on the following frame's
         // header and becomes the stored position.
         while (buffer[readPos + 0] != -32768) {
            int type = buffer[readPos + 0] >> 8 & 0xff;
            // Types 100 and 110 share the sprite handling in the else branch, where 110 skips the
            // sprite image but still goes to drawRecordedObject.
            if (type != 100 && type != 110) {
               if (type == 111) {
                  int flags = buffer[readPos + 0] & 0xff;
                  short x = buffer[readPos + 1];
                  short y = buffer[readPos + 2];
                  short sprite = buffer[readPos + 3];
                  int frame = 1;
                  // With a base of 10 and a count of 2, ids 10 to 25 map to frames 0 to 15.
                  if (sprite >= objectRanges[28][0] && sprite < objectRanges[28][0] + 8 * objectRanges[28][1]) {
                     frame = sprite - objectRanges[28][0];
                  }

                  // Clips to the frame's rectangle centred on (x, y) and draws the whole sheet
                  // shifted by the frame's offset, so only that frame shows through the clip.
                  graphics.setClip(x - spriteFrames[frame * 6 + 0] / 2, y - spriteFrames[frame * 6 + 1] / 2,
                        spriteFrames[frame * 6 + 0], spriteFrames[frame * 6 + 1]);
                  graphics.drawImage(spriteSheet, x - spriteFrames[frame * 6 + 2] - spriteFrames[frame * 6 + 0] / 2,
                        y - spriteFrames[frame * 6 + 3] - spriteFrames[frame * 6 + 1] / 2, 20);
               } else if (type == 101) {
                  short x = buffer[readPos + 1];
                  short y = buffer[readPos + 2];
                  // The low bit is the caption set and the bits above it the index: 7 gives set 1,
                  // index 3.
                  captionIndex = buffer[readPos + 3] >> 1;
                  captionSet = buffer[readPos + 3] & 1;
                  graphics.setClip(x - 2 - spriteFrames[384] / 2, y + 1, spriteFrames[384], spriteFrames[385]);
                  graphics.drawImage(spriteSheet, x - 2 - spriteFrames[386] - spriteFrames[384] / 2,
                        y + 1 - spriteFrames[387], 0);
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
                  graphics.drawImage(numberImage, sourceX, numberY - (digit * 5 > 80 ? digit * 5 - 80 : digit * 5), 20);
               } else if (type >= 106 && type <= 109) {
                  // Types 106 to 109 select effects 0 to 3.
                  drawEffect(graphics, type - 106);
               }
            } else {
               int flags = buffer[readPos + 0] & 0xff;
               short x = buffer[readPos + 1];
               short y = buffer[readPos + 2];
               short sprite = buffer[readPos + 3];
               int frame = 1;
               if (sprite >= objectRanges[28][0] && sprite < objectRanges[28][0] + 8 * objectRanges[28][1]) {
                  frame = sprite - objectRanges[28][0];
               }

               if (type != 110) {
                  graphics.setClip(x - spriteFrames[frame * 6 + 0] / 2, y - spriteFrames[frame * 6 + 1] / 2,
                        spriteFrames[frame * 6 + 0], spriteFrames[frame * 6 + 1]);
                  graphics.drawImage(spriteSheet, x - spriteFrames[frame * 6 + 2] - spriteFrames[frame * 6 + 0] / 2,
                        y - spriteFrames[frame * 6 + 3] - spriteFrames[frame * 6 + 1] / 2, 20);
               }

               drawRecordedObject(graphics, x, y, sprite, flags);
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
         drawActors(graphics, cameraX, cameraY);
      }

      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      // Black bars at the top (12 pixels) and bottom (twice buttonFrames[5] plus 5) carry the text
      // and buttons drawn next.
      graphics.fillRect(0, 0, 176, 12);
      graphics.fillRect(0, 208 - (buttonFrames[5] * 2 + 5), 176, buttonFrames[5] * 2 + 5);

      // Only the replay shows the caption and the clock; the demo shows headerText instead.
      if (mode == 0) {
         if (captionSet != -1) {
            graphics.setClip(0, 0, 176, 208);
            char[] text = captionTexts[captionSet][captionIndex * 3 + 0];
            longNeckedTortoise.drawChars(graphics, 3, 0, 1, text, 0, text.length, 0, 255, 4);
         }

         graphics.setClip(0, 0, 176, 208);
         // Both parts are zero-padded to two digits: 3 minutes and 7 seconds give 03:07.
         char[] text = new StringBuffer().append("")
               .append(minutes > 9 ? new StringBuffer().append("").append(minutes).toString()
                     : new StringBuffer().append("0").append(minutes).toString()).append(":")
               .append(seconds > 9 ? new StringBuffer().append("").append(seconds).toString()
                     : new StringBuffer().append("0").append(seconds).toString()).toString().toCharArray();
         longNeckedTortoise.drawChars(graphics, 173, 0, 1, text, 0, text.length, 0, 255, 8);
      } else {
         graphics.setClip(0, 0, 176, 208);
         drawTextPanel(graphics, headerText, 0, 44, true, 1);
      }

      // Blinking replay/demo indicator
      if (buffer != null && (blinkCounter++ & 0xf) > 7) {
         int frameIndex;
         if (mode == 0) {
            frameIndex = 1;
         } else {
            frameIndex = 0;
         }

         graphics.setClip(5, 21, indicatorFrames[frameIndex * 4 + 0], indicatorFrames[frameIndex * 4 + 1]);
         graphics.drawImage(indicatorImage, 5 - indicatorFrames[frameIndex * 4 + 2],
               21 - indicatorFrames[frameIndex * 4 + 3], 0);
      }

      // Buttons labelled 4, 5 and 6 are drawn only in interactive replay, each using image 1 while
      // its key bit is held.
      if (mode == 0 && (replayMode == 0 || replayMode == 1)) {
         int buttonX = 88 - buttonFrames[0] * 2;
         int buttonY = 208 - (buttonFrames[5] * 2 + 5);
         graphics.setClip(buttonX, buttonY, buttonFrames[0], buttonFrames[1]);
         int imageIndex = 0;
         if ((keyStates & 1) != 0) {
            imageIndex = 1;
         }

         graphics.drawImage(buttonImages[imageIndex], buttonX - buttonFrames[2], buttonY - buttonFrames[3], 0);
         char[] label = new char[1];
         label[0] = '4';
         graphics.setClip(0, 0, 176, 208);
         longNeckedTortoise.drawChars(graphics, buttonX + buttonFrames[0] / 2, buttonY + buttonFrames[5], 1, label, 0,
               label.length, 0, 255, 1);
         int middleIndex = 0;
         if ((keyStates & 0x10) != 0) {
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
         longNeckedTortoise.drawChars(graphics, 88, buttonY + buttonFrames[5], 1, middleLabel, 0, middleLabel.length,
               0, 255, 1);
         int rightX = 88 + buttonFrames[12];
         graphics.setClip(rightX, buttonY, buttonFrames[12], buttonFrames[13]);
         int rightIndex = 0;
         if ((keyStates & 2) != 0) {
            rightIndex = 1;
         }

         graphics.drawImage(buttonImages[rightIndex], rightX - buttonFrames[14], buttonY - buttonFrames[15], 0);
         char[] rightLabel = new char[1];
         rightLabel[0] = '6';
         graphics.setClip(0, 0, 176, 208);
         longNeckedTortoise.drawChars(graphics, rightX + buttonFrames[12] / 2, buttonY + buttonFrames[5], 1,
               rightLabel, 0, rightLabel.length, 0, 255, 1);
         char[] hint = longNeckedTortoise.hintText;
         int hintLength = longNeckedTortoise.measureChars(hint, 0, 11, 0);
         graphics.setClip(0, 0, 176, 208);
         longNeckedTortoise.drawChars(graphics, 0, 208, 1, hint, 0, hintLength, 0, 255, 36);
      } else if (mode == 1) {
         // The demo shows footerText just above the bottom bar.
         drawTextPanel(graphics, footerText, 208 - buttonFrames[5] * 2, 44, false, 0);
      }

      cameraX = savedCameraX;
      cameraY = savedCameraY;
      if (mode == 0) {
         // While paused readPos is rewound to this frame's header, so each call redraws the same
         // frame instead of advancing.
         if (paused) {
            readPos = startPos;
         }

         replayPos = readPos;
      } else {
         demoPos = readPos;
      }
   }

   // Handles the keys while a replay (state 2097152) or the demo runs.
   private static void updateReplay(int state) {
      if (state == 2097152) {
         int savedPos = replayPos;
         // Non-interactive playback ends when it has come round to replayStartPos or on key 0x10
         // or 0x40; replayPos is reset first so the next replay starts from the start position.
         if (replayMode != 0 && replayMode != 1) {
            if (replayPos == replayStartPos || (keyStates & 0x50) != 0) {
               replayPos = replayStartPos;
               keyStates = 0;
               enterMode(returnMode, 0);
               return;
            }
         } else {
            // Leaving interactive playback also restarts the demo from position 0 and clears the
            // pause.
            if ((keyStates & 0x40) != 0) {
               replayPos = replayStartPos;
               keyStates = 0;
               demoState = 1;
               demoPos = 0;
               paused = false;
               enterMode(returnMode, 0);
               return;
            }

            // Moves back two headers, scanning four shorts at a time; adding 1800 before the
            // modulo makes 0 wrap to 1796. keyStates is not cleared, so a held key keeps stepping
            // on each call.
            if ((keyStates & 1) != 0) {
               paused = true;
               for (int step = 0; step < 2; step++) {
                  replayPos = (replayPos + 1800 - 4) % 1800;
                  while (replayBuffer[replayPos] != -32768) {
                     replayPos = (replayPos + 1800 - 4) % 1800;
                  }

                  // Landing on replayStartPos in either step puts the position back where it was
                  // before the key, so stepping never crosses that point.
                  if (replayPos == replayStartPos) {
                     replayPos = savedPos;
                  }
               }
            } else if ((keyStates & 2) != 0) {
               // Same stepping forward, two headers ahead, with the same guard at replayStartPos.
               paused = true;
               for (int step = 0; step < 2; step++) {
                  replayPos = (replayPos + 4) % 1800;
                  while (replayBuffer[replayPos] != -32768) {
                     replayPos = (replayPos + 4) % 1800;
                  }

                  if (replayPos == replayStartPos) {
                     replayPos = savedPos;
                  }
               }
            } else if ((keyStates & 0x10) != 0) {
               // Clearing keyStates makes one press toggle the pause only once.
               paused = !paused;
               keyStates = 0;
            }

            // Reaching replayStartPos while playing jumps to replayResumePos, and playback is
            // paused there in every case.
            if (replayPos == replayStartPos) {
               if (!paused) {
                  replayPos = replayResumePos;
               }

               paused = true;
               keyStates = 0;
            }
         }
      } else {
         // In the demo, key 0x10 or 0x40 leaves through changeState(14) unless currentState is
         // already 13.
         if ((keyStates & 0x50) != 0) {
            keyStates = 0;
            if (currentState != 13) {
               changeState(14);
            }
         }

         // Wrapping demoPos to zero makes the demo loop.
         if (demoPos >= demoLength) {
            demoPos = 0;
         }
      }
   }
}

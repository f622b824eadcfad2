/*
 * Runs one frame of match simulation on static state shared by every method: the ball in
 * heroState, each unit's int row in animFrames2 indexed [side][index], and one active unit per
 * side in activeUnits. Those activeUnits rows are the same arrays as the animFrames2 rows, so a
 * write through either reaches the same unit. scanUnits refreshes the occupancy and threat grids
 * around the ball and picks pass and marking targets. moveUnits advances the units and resolves
 * ball contact through handleContact, and updateBall moves the ball whenever no unit holds it.
 * Input arrives as bits in keyState and is read by applyDirectionInput, updateAim and
 * chooseTarget; chooseTarget clears it after use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class whiteEaredHummingbird extends Canvas implements Runnable {
   private static byte[] buffer;
   /**
    * Input bits: the low four pick a direction (1, 2, 4, 8) and 0x10 confirms a selection in
    * chooseTarget, which resets the whole value to 0 after reading it.
    */
   public static int keyState;
   private static int animMode;
   private static int subState;
   private static int subCounter;
   private static boolean extendedReach;
   private static int lastKey = -1;
   private static int stateParam;
   private static boolean sideSwitched;
   /**
    * Kept within -30..30 by updateAim, in steps of 3.
    */
   private static int aimAngle;
   /**
    * Kept within 0..55 by updateAim, in steps of 5.
    */
   private static int aimPower;
   // Ball state; positions and velocities are 16.16 fixed point
   private static int[] heroState;
   private static int activeSide;
   /**
    * Per-side values: entry 5 of both sides is summed against a threshold in chooseTarget, and
    * entry 6 of side 0 decides in updateBall which side a field half belongs to.
    */
   public static int[][] unitStats;
   /**
    * Unit rows indexed [side][index]: 0 and 1 are 16.16 position, 2 is height, 3 and 4 are
    * velocity, 5 is vertical speed, 10 is the action state, 12 is the unit's own index, 22 is a
    * countdown that starts action 11 when it reaches zero, and 32 is a status where higher values
    * drop the unit from the scans.
    */
   public static int[][][] animFrames2;
   /**
    * Per side, the count of units in each 8 by 8 pixel cell of a 16-column grid of 384 cells;
    * cellIndex keeps each unit's current cell or -1 so scanUnits can undo it.
    */
   private static byte[][] moveHistory;
   private static int[][] cellIndex;
   /**
    * Per opponent index, the zone it last added to threatLevel and blockedTiles, or -1.
    */
   private static int[] lastSprite;
   private static byte[] blockedTiles;
   /**
    * Per opponent index, the sector it last added to angleCounts, or -1.
    */
   private static int[] heights;
   /**
    * Count of opponents within 30 pixels of the ball in each of 32 angular sectors around it.
    */
   private static byte[] angleCounts;
   private static boolean canJump;
   /**
    * One bit per unit, in the order moveUnits visits the units; a set bit lets that unit's
    * velocity move it, and applyDirectionInput ORs in a unit's unit[7] when the unit starts
    * running.
    */
   private static int activeMask;
   private static int cameraX;
   private static int cameraY;
   private static int[][] activeUnits;
   private static int selectState;
   private static int turnDelay;
   private static int turnKey;
   private static int currentUnitIndex;
   private static boolean collisionEnabled;
   private static int threatLevel;
   /**
    * Weight added to threatLevel for an opponent within 12 pixels of the ball, chosen by its
    * horizontal zone; zones 0, 1 and 7, which hold dx near 0, weigh the most.
    */
   private static byte[] hitbox = {(byte)50, (byte)50, (byte)30, (byte)10, (byte)10, (byte)10, (byte)30, (byte)50};
   private static boolean selectionLocked;
   private static int selectedTarget;
   private static int selectTimer;
   private static boolean ballInPlay;
   private static int[] sinTable;
   private static byte[] lookupTable;
   // Maps the low four key bits to one of eight headings
   private static byte[] keyMap = {(byte)0, (byte)5, (byte)1, (byte)0, (byte)7, (byte)6, (byte)0, (byte)0, (byte)3, (byte)4, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
   private static int animFrame;
   private static int animFrames;
   /**
    * Squared distances of the units near the ball found by collectNearbyUnits, with slot 0 fixed
    * at 500; animDelays holds the matching unit indices, and at most 11 slots are used.
    */
   private static int[] candidateDist = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   private static int[] animDelays = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

   /**
    * Releases a held ball (heroState[11] == 1) in place with zero velocity and clears field 14 of
    * the active unit. cameraY keeps that unit's unit[7], and moveUnits skips the contact test for
    * that unit while cameraY keeps this value. Does nothing when the ball is not held.
    */
   private static void dropBall() {
      if (heroState[11] == 1) {
         int side = activeSide;
         heroState[3] = 0;
         heroState[4] = 0;
         heroState[5] = 0;
         heroState[11] = 0;
         activeUnits[side][14] = 0;
         cameraX = 5;
         cameraY = activeUnits[side][7];
      }
   }

   /**
    * Draws one cell of a sprite sheet. frames holds records of unsigned bytes: four when compact
    * (width, height, source x, source y), six otherwise, where the extra two are an anchor offset
    * subtracted from x and y. The clip limits drawing to the cell, and the sheet is shifted so the
    * source corner lands at x, y; 20 is Graphics.TOP | Graphics.LEFT. Example: full frame 3 reads
    * bytes 18 to 23. The clip stays set after the call.
    */
   public static void drawFrame(Graphics graphics, Image image, byte[] frames, int frame, int x, int y, boolean compact) {
      int base = frame * (compact ? 4 : 6);
      if (!compact) {
         x -= frames[base + 4] & 0xff;
         y -= frames[base + 5] & 0xff;
      }
      graphics.setClip(x, y, frames[base + 0] & 0xff, frames[base + 1] & 0xff);
      graphics.drawImage(image, x - (frames[base + 2] & 0xff), y - (frames[base + 3] & 0xff), 20);
   }

   // Collects the units of side 0 near the ball, sorted by squared distance
   private static void collectNearbyUnits() {
      animFrame = 1;
      selectState = 27;
      // Slot 0 is reserved with distance 500 and is never moved by the sort, so real candidates
      // start at slot 1.
      int count = 1;
      candidateDist[0] = 500;
      int ballX = heroState[0] >> 16;
      // The search point is the ball's pixel position shifted 15 pixels along field 24 of side 0
      // unit 0.
      int offsetY = (heroState[1] >> 16) - 15 * animFrames2[0][0][24];
      int start = 0;
      int ballY = offsetY;
      for (int index = 1; index < 11; index++) {
         int[] unit;
         int distSq;
         // A candidate is a side 0 unit from 1 to 10 whose status is not 4, whose countdown 22 is
         // zero, and which lies within 40 pixels of the point (1600 is 40 squared).
         if ((unit = animFrames2[0][index])[32] != 4 && unit[22] == 0 && (distSq = ((unit[0] >> 16) - ballX) * ((unit[0] >> 16) - ballX)
               + ((unit[1] >> 16) - ballY) * ((unit[1] >> 16) - ballY)) < 1600) {
            animDelays[count] = index;
            candidateDist[count] = distSq;
            count++;
         }
      }
      animFrames = count;
      // With no candidate, animFrames stays 1 and nothing is sorted.
      if (count == 1) {
         return;
      }
      sortByDistance(count, candidateDist, animDelays);
      // Keeps slot 0 and at most the three nearest candidates.
      if (animFrames > 4) {
         animFrames = 4;
      }
   }

   // Insertion sort of keys[1..count-1], moving values along
   private static void sortByDistance(int count, int[] keys, int[] values) {
      for (int index = 2; index < count; index++) {
         int key = keys[index];
         int value = values[index];
         int pos;
         for (pos = index - 1; pos > 0 && keys[pos] > key; pos--) {
            keys[pos + 1] = keys[pos];
            values[pos + 1] = values[pos];
         }
         keys[pos + 1] = key;
         values[pos + 1] = value;
      }
   }

   /**
    * Works per call. For the first 17 calls after selectTimer is reset, the selection stays -1.
    * The 18th call picks the teammate nearest the unit. Later calls let direction keys move the
    * selection, and the result is left in selectedTarget.
    */
   private static void updateTargetSelection(int side, int unitIndex, int keys) {
      selectTimer++;
      if (selectTimer < 18) {
         selectedTarget = -1;
         return;
      }
      if (selectTimer == 18) {
         int originX = animFrames2[side][unitIndex][0];
         // For side 1, a random low byte above 64 (191 of 256 values) makes it measure from x = 48
         // pixels (3145728 in 16.16) instead of the unit's own x.
         if (side == 1 && (nextRandom() & 0xff) > 64) {
            originX = 3145728;
         }
         int originY = animFrames2[side][unitIndex][1];
         int nearest = 0;
         int nearestDist = Integer.MAX_VALUE;
         // Only teammates other than the unit with status below 3 count; if none does, the
         // selection stays at index 0.
         for (int other = 1; other < 11; other++) {
            if (other != unitIndex && animFrames2[side][other][32] < 3) {
               int dx = animFrames2[side][other][0] - originX >> 16;
               int dy = animFrames2[side][other][1] - originY >> 16;
               int distSq;
               if ((distSq = dx * dx + dy * dy) < nearestDist) {
                  nearestDist = distSq;
                  nearest = other;
               }
            }
         }
         selectedTarget = nearest;
         return;
      }
      if ((keys & 0xf) == 0) {
         return;
      }
      // Move the selection to the nearest unit in the pressed direction
      int current = selectedTarget;
      int currentX = animFrames2[side][current][0] >> 16;
      int currentY = animFrames2[side][current][1] >> 16;
      // Only the exact single-direction values 1, 2, 4 and 8 set a step; any other nonzero pattern
      // keeps both steps at 1 and uses the horizontal axis as forward.
      int stepX = 1;
      int stepY = 1;
      int vertical = 0;
      if (keys == 1) {
         stepX = -4;
      }
      if (keys == 2) {
         stepX = 4;
      }
      if (keys == 4) {
         stepY = 4;
         vertical = 1;
      }
      if (keys == 8) {
         stepY = -4;
         vertical = 1;
      }
      int best = -1;
      int bestDist = Integer.MAX_VALUE;
      for (int other = 1; other < 11; other++) {
         if (other != unitIndex && other != current && animFrames2[side][other][32] < 4) {
            // Dividing by a negative step flips the sign, so ahead > 0 means the unit lies in the
            // pressed direction. Truncation drops units less than 4 pixels ahead, and because only
            // the forward offset is shrunk, sideways distance weighs four times as much. Example:
            // key 1 and a unit 20 pixels left and 3 below gives relX 5, relY 3 and distance 34.
            int relX = ((animFrames2[side][other][0] >> 16) - currentX) / stepX;
            int relY = ((animFrames2[side][other][1] >> 16) - currentY) / stepY;
            int ahead;
            if (vertical == 0) {
               ahead = relX;
            } else {
               ahead = relY;
            }
            int distSq;
            if (ahead > 0 && (distSq = relX * relX + relY * relY) < bestDist) {
               best = other;
               bestDist = distSq;
            }
         }
      }
      // If no unit lies ahead, the selection is left unchanged.
      if (best != -1) {
         selectedTarget = best;
      }
   }

   /**
    * Returns a unit index to act on, or -1. For side 0, keys steer the selection and bit 0x10
    * returns it; keyState is then cleared, so each input is read once. Side 1 passes no keys and
    * returns the selection once the sum of both sides' unitStats entry 5 reaches threshold. While
    * selectionLocked is set, or before the 18th call to updateTargetSelection, the result is -1.
    */
   private static int chooseTarget(int[] unit, int side, int threshold) {
      int target = -1;
      if (!selectionLocked) {
         if (side == 0) {
            currentUnitIndex = unit[12];
            updateTargetSelection(0, currentUnitIndex, keyState);
            if ((keyState & 0x10) != 0) {
               target = selectedTarget;
            }
            keyState = 0;
         } else {
            updateTargetSelection(1, unit[12], 0);
            if (unitStats[0][5] + unitStats[1][5] >= threshold) {
               target = selectedTarget;
            }
         }
      }
      return target;
   }

   /**
    * Makes animFrames2[side][unitIndex] the side's active unit and starts action on it; an index
    * of -1 does nothing. A previous active unit whose countdown is zero is first put into action
    * 4. The row is stored by reference, so later writes through activeUnits change the unit
    * itself.
    */
   private static void switchUnit(int side, int unitIndex, int action) {
      if (unitIndex != -1) {
         if (activeUnits[side][12] != unitIndex) {
            if (activeUnits[side][22] == 0) {
               setUnitAction(activeUnits[side], unitStats[side], 0, 0, 4);
            }
            activeUnits[side] = animFrames2[side][unitIndex];
         }
         int state;
         // A unit already in state 9, 12, 13, 20, 21 or 33 keeps its current action even after the
         // switch.
         if ((state = activeUnits[side][10]) != 12 && state != 13 && state != 20 && state != 21 && state != 33 && state != 9) {
            setUnitAction(activeUnits[side], unitStats[side], 0, 0, action);
         }
      }
   }

   /**
    * Steers a unit by the low four key bits. keyMap gives a heading from 0 to 7, which becomes a
    * 256-step angle (heading times 32) and a velocity scaled by the speed byte unit[34]. unit[25]
    * stores the angle divided by 8, so unit[25] >> 2 gives the heading back.
    */
   private static void applyDirectionInput(int[] unit, boolean carriesBall) {
      if ((keyState & 0xf) != 0) {
         // After a limited turn, the same key is ignored while turnDelay is positive; turnDelay is
         // not lowered in this method.
         if (turnDelay > 0 && turnKey == (keyState & 0xf)) {
            return;
         }
         int direction = keyMap[keyState & 0xf];
         int heading = unit[25] >> 2;
         if ((activeMask & unit[7]) != 0) {
            // A running unit turns at most one step at a time
            int diff = direction - heading;
            // These cases count the wrap past 7 and 0 as a two-step difference, for example
            // heading 7 turning to direction 1.
            if (direction == 1 && heading == 7) {
               diff = 2;
            }
            if (direction == 7 && heading == 1) {
               diff = -2;
            }
            if (direction == 0 && heading == 6) {
               diff = 2;
            }
            if (direction == 6 && heading == 0) {
               diff = -2;
            }
            int absDiff = diff;
            if (diff < 0) {
               absDiff = -absDiff;
            }
            // A two-step (quarter circle) turn advances only one step: heading 2 with direction 4
            // becomes 3, and heading 7 with direction 1 becomes 0 through the & 7.
            if (absDiff == 2) {
               int next;
               if (diff > 0) {
                  next = heading + 1;
               } else {
                  next = heading - 1;
               }
               direction = next & 7;
               turnDelay = 3;
               turnKey = keyState & 0xf;
            }
         }
         unit[6] = 10000;
         // Velocity is rewritten only when the unit starts running or its heading changes, so a
         // held key keeps the existing velocity.
         if ((activeMask & unit[7]) == 0 || direction != heading) {
            unit[17] = 6;
            boolean wasRunning = (activeMask & unit[7]) != 0;
            activeMask |= unit[7];
            int angle = direction << 5;
            unit[25] = angle >> 3;
            // The x part uses the table entry at the angle and the y part the entry a quarter
            // circle (64 steps) later, both scaled by the speed byte and shifted right by 7.
            unit[3] = sinTable[angle] * (unit[34] & 0xff) >> 7;
            unit[4] = sinTable[angle + 64 & 0xff] * (unit[34] & 0xff) >> 7;
            // heroState[17] and [18] hold a ball offset along the heading; moveUnits places the
            // ball half that offset ahead of a unit in state 10.
            if (carriesBall) {
               int speed;
               if (!wasRunning) {
                  speed = 2;
               } else {
                  speed = 3;
               }
               heroState[17] = sinTable[angle] * speed;
               heroState[18] = sinTable[angle + 64 & 0xff] * speed;
            }
         }
      }
   }

   // Ball physics: gravity, bounces and the goal posts
   private static void updateBall() {
      // Ball not held: gravity lowers the vertical speed by 12288 (0.1875 pixel) per frame, then
      // position and height advance by their speeds.
      if (heroState[11] == 0) {
         int prevY = heroState[1] >> 16;
         int prevZ = heroState[2];
         heroState[5] -= 12288;
         heroState[0] += heroState[3];
         heroState[1] += heroState[4];
         heroState[2] += heroState[5];
         // Landing reverses the vertical speed and keeps 11/16 of it; for example -65536 becomes
         // 45056.
         if (heroState[2] <= 0) {
            heroState[2] = 0;
            heroState[5] = -(heroState[5] * 11 >> 4);
         }
         // On the ground, horizontal speed keeps 60/64 of its value each frame.
         if (heroState[2] == 0) {
            heroState[3] = heroState[3] * 60 >> 6;
            heroState[4] = heroState[4] * 60 >> 6;
         }
         // relX is the offset from x = 48; the goal lines are y 0 and y 160, and 393216 is a
         // height of 6 pixels.
         int relX = (heroState[0] >> 16) - 48;
         int y;
         // A post is hit when the ball crosses a goal line this frame below 6 pixels with relX in
         // -9..-8 or 8..9. The ball is put back at y 0 or 159 pixels, and its speed keeps three
         // quarters with y reversed.
         if (((y = heroState[1] >> 16) < 0 && prevY >= 0 || y >= 160 && prevY < 160) && heroState[2] < 393216
               && (relX <= -8 && relX > -10 || relX < 10 && relX >= 8)) {
            if (y < 0) {
               heroState[1] = 0;
            } else {
               heroState[1] = 10420224;
            }
            heroState[3] = heroState[3] * 3 >> 2;
            heroState[4] = -(heroState[4] * 3 >> 2);
         }
         // The bar case: the ball was at or above 6 pixels and is now below, up to 5 pixels past a
         // goal line and within 10 pixels of the centre. It is set to bar height and its falling
         // speed turns upward. y still holds the value from before the post clamp.
         if ((y < 0 && y >= -5 || y >= 160 && y <= 165) && relX >= -10 && relX <= 10 && prevZ >= 393216
               && heroState[2] < 393216) {
            heroState[2] = 393216;
            heroState[5] = -(heroState[5] * 3 >> 2);
         }
         // A low ball 165 or 166 pixels down is held at 164 pixels, past the goal line at 160.
         if (heroState[2] < 393216 && y >= 165 && y < 167) {
            heroState[1] = 10747904;
         }
      }
      // heroState[13] gets unitStats[0][6] when the ball is past y 80 pixels (5242880) and the
      // other value otherwise; this runs even while the ball is held.
      if (heroState[1] > 5242880) {
         heroState[13] = unitStats[0][6];
         return;
      }
      heroState[13] = unitStats[0][6] ^ 1;
   }

   /**
    * Bits 1 and 2 turn the aim by 3 per call and bits 4 and 8 change the power by 5; both clamp,
    * so an angle of 29 with bit 2 goes to 32 and is cut to 30.
    */
   private static void updateAim() {
      if ((keyState & 1) == 1) {
         aimAngle -= 3;
      }
      if ((keyState & 2) == 2) {
         aimAngle += 3;
      }
      if (aimAngle < -30) {
         aimAngle = -30;
      }
      if (aimAngle > 30) {
         aimAngle = 30;
      }
      if ((keyState & 4) != 0) {
         aimPower += 5;
      }
      if ((keyState & 8) != 0) {
         aimPower -= 5;
      }
      if (aimPower < 0) {
         aimPower = 0;
      }
      if (aimPower > 55) {
         aimPower = 55;
      }
   }

   // Updates the occupancy grids and picks pass and defence targets
   private static void scanUnits(int mode, int heading, int threshold) {
      int frontUnit = -1;
      int backUnit = -1;
      int nearestOwn = -1;
      // 40000 is 200 pixels squared, so anything farther is never picked.
      int frontDist = 40000;
      int backDist = 40000;
      int minDist = 40000;
      int ownDist = 40000;
      int ballX = heroState[0];
      int ballY = heroState[1];
      int farScore = 0;
      int nearScore = 0;
      if (mode >= 0) {
         // Field 28 is not reset here, so it can keep an index from an earlier call.
         activeUnits[activeSide][27] = -1;
         activeUnits[activeSide][26] = -1;
      }
      for (int index = 10; index >= 1; index--) {
         for (int side = 0; side < 2; side++) {
            int[] unit;
            if ((unit = animFrames2[side][index])[32] < 3) {
               if (unit[10] == 36 && animMode == 4096) {
                  setUnitAction(unit, unitStats[side], 0, 0, 4);
               }
               int unitX = unit[0];
               int unitY = unit[1];
               int oldCell;
               if ((oldCell = cellIndex[side][index]) >= 0) {
                  moveHistory[side][oldCell]--;
               }
               int newCell;
               if (unitX >= 0 && unitY >= 0) {
                  // Cells are 8 pixels wide (x >> 19 of a 16.16 value), 16 to a row; indices past
                  // 383 are clamped, and negative coordinates give -1.
                  if ((newCell = (unitY >> 19 << 4) + (unitX >> 19)) >= 384) {
                     newCell = 383;
                  }
                  moveHistory[side][newCell]++;
               } else {
                  newCell = -1;
               }
               cellIndex[side][index] = newCell;
               // dx and dy are whole pixels from the ball to the unit; the subtraction happens
               // before the shift.
               int dx = unitX - ballX >> 16;
               int dy = unitY - ballY >> 16;
               int distSq;
               int ownDistSq = distSq = dx * dx + dy * dy;
               if (side == activeSide) {
                  if (mode >= 0) {
                     if (activeUnits[side][12] != index) {
                        int depth;
                        // depth is the distance from the goal line the unit defends, chosen by
                        // unit[18]. A unit within 35 pixels of that line and of the centre goes
                        // into field 28 if it is more than about 32 pixels from the ball, and into
                        // field 27 otherwise.
                        if (unit[18] == 0) {
                           depth = unit[1] >> 16;
                        } else {
                           depth = 160 - (unit[1] >> 16);
                        }
                        if (depth < 35) {
                           int absX;
                           if ((absX = (unit[0] >> 16) - 48) < 0) {
                              absX = -absX;
                           }
                           if (absX < 35) {
                              if (ownDistSq > 1000) {
                                 activeUnits[side][28] = index;
                              } else {
                                 activeUnits[side][27] = index;
                              }
                           }
                        }
                        int angle;
                        int angleDiff;
                        // angleDiff is the gap between the ball-to-unit angle and heading on a
                        // 256-step circle, folded into 0..128. Only units within 64 steps (a
                        // quarter circle) are scored, starting from 128 - angleDiff.
                        if ((angleDiff = (angle = angleOf(dx, dy)) - heading) < 0) {
                           angleDiff = -angleDiff;
                        }
                        if (angleDiff > 128) {
                           angleDiff = 256 - angleDiff;
                        }
                        if (angleDiff <= 64) {
                           // 32 sectors of 8 steps each; the +4 rounds to the nearest sector.
                           int sector = angle + 4 >> 3 & 0x1f;
                           int score = 128 - angleDiff;
                           if (side == 0) {
                              // For side 0, a sector with no nearby opponents on it or on either
                              // neighbour adds 20. Within 40 pixels the best score goes to field
                              // 27; farther away it goes to field 26 if the unit's coordinates are
                              // positive.
                              if (angleCounts[sector] == 0 && angleCounts[sector + 1 & 0x1f] == 0
                                    && angleCounts[sector - 1 & 0x1f] == 0) {
                                 score += 20;
                              }
                              if (ownDistSq < 1600) {
                                 if (score > nearScore) {
                                    nearScore = score;
                                    activeUnits[side][27] = index;
                                    canJump = angleDiff <= 64;
                                 }
                              } else if (score > farScore && unit[0] > 0 && unit[1] > 0) {
                                 farScore = score;
                                 activeUnits[side][26] = index;
                              }
                           } else {
                              // For side 1, opponents are counted in the four 8-pixel cells around
                              // the unit, and (4 - count) << 6 gives 0 to 256. For example, one
                              // opponent gives 192, which must beat threshold, and the sector and
                              // its neighbours must also be clear. Within 50 pixels the best goes
                              // to field 27, otherwise to field 26.
                              int cellX = (unit[0] >> 16) - 4 >> 3;
                              int cellY = (unit[1] >> 16) - 4 >> 3;
                              if (cellX >= 0 && cellY >= 0 && (cellY << 4) + cellX + 17 < 384) {
                                 int cell = (cellY << 4) + cellX;
                                 int opponent = side ^ 1;
                                 if (4 - (moveHistory[opponent][cell] + moveHistory[opponent][cell + 1] + moveHistory[opponent][cell + 16]
                                       + moveHistory[opponent][cell + 17]) << 6 > threshold && angleCounts[sector] == 0
                                       && angleCounts[sector + 1 & 0x1f] == 0 && angleCounts[sector - 1 & 0x1f] == 0) {
                                    if (ownDistSq < 2500) {
                                       if (score > nearScore) {
                                          nearScore = score;
                                          activeUnits[side][27] = index;
                                       }
                                    } else if (score > farScore) {
                                       farScore = score;
                                       activeUnits[side][26] = index;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  } else if (index != 0 && unit[22] == 0 && distSq < ownDist) {
                     ownDist = distSq;
                     nearestOwn = index;
                  }
               } else {
                  if (distSq < minDist) {
                     minDist = distSq;
                  }
                  if (index != 0 && unit[22] == 0) {
                     // The sign of dy times the unit's field 24 splits opponents into a front
                     // group and a back group, and each group keeps its nearest member.
                     if (dy * unit[24] < 0) {
                        if (distSq < frontDist) {
                           frontDist = distSq;
                           frontUnit = index;
                        }
                     } else if (distSq < backDist) {
                        backDist = distSq;
                        backUnit = index;
                     }
                  }
                  int prevZone;
                  // An opponent's previous sector and zone are removed before new ones are added,
                  // which keeps angleCounts, blockedTiles and threatLevel equal to current totals
                  // across calls.
                  if ((prevZone = lastSprite[index]) >= 0) {
                     lastSprite[index] = -1;
                     threatLevel -= hitbox[prevZone];
                     blockedTiles[prevZone]--;
                  }
                  int prevSector;
                  if ((prevSector = heights[index]) >= 0) {
                     heights[index] = -1;
                     angleCounts[prevSector]--;
                  }
                  // Within 30 pixels the opponent marks its sector. Within 12 pixels it also adds
                  // a horizontal zone: dx -3 gives (-1 >> 2) & 7 = 7 with weight 50, and dx 10
                  // gives zone 3 with weight 10.
                  if (distSq < 900) {
                     int sector = angleOf(dx, dy) + 4 >> 3 & 0x1f;
                     angleCounts[sector]++;
                     heights[index] = sector;
                     if (distSq < 144) {
                        int zone = dx + 2 >> 2 & 7;
                        threatLevel += hitbox[zone];
                        blockedTiles[zone]++;
                        lastSprite[index] = zone;
                     }
                  }
               }
            }
         }
      }
      // Targets are acted on only when animMode is 4096. With the ball in play, the other side
      // goes for the nearer of its front and back opponents, and the active side switches to
      // nearestOwn when heroState[12] is 0. nearestOwn is found only when mode is below 0;
      // otherwise it stays -1 and nothing switches.
      if (animMode == 4096) {
         int action;
         int target;
         if (ballInPlay) {
            action = 20;
            if (frontDist < backDist) {
               target = frontUnit;
            } else {
               target = backUnit;
            }
            if (heroState[12] == 0) {
               switchUnit(activeSide, nearestOwn, 20);
            }
         } else {
            // action first holds the distance to the own goal line
            if (activeUnits[activeSide][18] == 0) {
               action = activeUnits[activeSide][1] >> 16;
            } else {
               action = 160 - (activeUnits[activeSide][1] >> 16);
            }
            target = -1;
            // Under 40 pixels from its own line, the front opponent gets action 12. Otherwise the
            // back one gets action 21 when its squared distance is under a quarter of the front
            // one (half the distance), for example 350 against 1600.
            if (action < 40) {
               target = frontUnit;
               action = 12;
            }
            if (target == -1) {
               if (backDist < frontDist >> 2) {
                  action = 21;
                  target = backUnit;
               } else {
                  action = 12;
                  target = frontUnit;
               }
            }
         }
         // The other side is switched only while side 0 is the active side.
         if (activeSide == 0) {
            switchUnit(activeSide ^ 1, target, action);
         }
      }
      // Stores the squared distance of the nearest opponent to the ball, or 40000 when none is
      // within 200 pixels.
      activeUnits[activeSide][19] = minDist;
   }

   // Moves all units and checks their contact with the ball
   private static void moveUnits() {
      int ballX = heroState[0];
      int ballY = heroState[1];
      int mask = activeMask;
      for (int index = 10; index >= 0; index--) {
         for (int side = 0; side < 2; side++) {
            int[] unit;
            // Outside animMode 2, a unit with status below 4 that lies more than 50 pixels outside
            // the 96 by 160 area is skipped, but its mask bit is still shifted out.
            if ((unit = animFrames2[side][index])[32] < 4 && animMode != 2) {
               int screenX = unit[0] >> 16;
               int screenY = unit[1] >> 16;
               if (screenX < -50 || screenX > 146 || screenY < -50 || screenY > 210) {
                  mask >>= 1;
                  continue;
               }
            }
            // When countdown 22 reaches 0, the unit starts its stored action unit[11].
            if (unit[22] > 0 && --unit[22] <= 0) {
               setUnitAction(unit, unitStats[side], 0, 0, unit[11]);
            }
            if ((mask & 1) != 0) {
               unit[0] += unit[3];
               unit[1] += unit[4];
            }
            // Height rises by unit[5] and speed falls by 8 per frame. On landing the speed becomes
            // -8; the next frame finds it unchanged at -8 and sets it to 0, so the unit settles
            // one frame after landing.
            if (unit[5] != 0 || unit[2] != 0) {
               int prevVelocityZ = unit[5];
               unit[2] += unit[5];
               if (unit[2] < 0) {
                  unit[2] = 0;
                  unit[5] = 0;
               }
               unit[5] -= 8;
               if (prevVelocityZ == unit[5]) {
                  unit[5] = 0;
               }
            }
            if (unit[10] == 10) {
               heroState[0] = unit[0] + (heroState[17] >> 1);
               heroState[1] = unit[1] + (heroState[18] >> 1);
               heroState[2] = 0;
            }
            if (ballInPlay) {
               int dx = unit[0] - ballX;
               int dy = unit[1] - ballY;
               // Reach half-sizes are in 1/256 pixel and are shifted into 16.16. 1024 is 4 pixels
               // (5 in states 33 and 39 to 42); reachY 150 is about 0.6 pixel for unit 0 and 350
               // about 1.4 pixels for the others.
               int reachX = unit[10] != 33 && (unit[10] < 39 || unit[10] > 42) ? 1024 : 1280;
               int reachY = unit[12] == 0 ? 150 : 350;
               // With extendedReach, only unit 0 can touch the ball: other units get -500, which
               // leaves the y range empty. Unit 0 in state 4, 5 or 49 gets a smaller box of 2 by
               // about 0.8 pixels.
               if (extendedReach) {
                  reachY = 350;
                  if (unit[12] == 0 && (unit[10] == 5 || unit[10] == 4 || unit[10] == 49)) {
                     reachY = 200;
                     reachX = 512;
                  } else if (unit[12] != 0) {
                     reachY = -500;
                  }
               }
               int rangeX = reachX << 8;
               int rangeY = reachY << 8;
               if (dx >= -rangeX && dx <= rangeX && dy >= -rangeY && dy < rangeY) {
                  int reachHeight;
                  // Reachable height: for unit 0, its own height plus 6 pixels; for the others,
                  // twice the table entry at unit[2] plus 3 pixels (196608).
                  if (index == 0) {
                     reachHeight = unit[2] + 393216 & 0x4fffffff;
                  } else {
                     reachHeight = (sinTable[unit[2]] << 1) + 196608;
                  }
                  // A unit whose unit[7] equals cameraY, the value dropBall stored, is excluded
                  // from contact.
                  if (collisionEnabled && unit[7] != cameraY && heroState[2] <= reachHeight
                        && (unit[22] == 0 || unit[10] == 9 || unit[12] == 0)) {
                     if (unit[12] == 0) {
                        if (heroState[2] >= 0) {
                           if (unit[10] != 39 && unit[10] != 40 && unit[10] != 41 && unit[10] != 42) {
                              setUnitAction(unit, unitStats[side], 0, 0, 4);
                           }
                           // A touch by the non-active side increments the counter at 4 + (side ^
                           // 1).
                           if (activeSide != side) {
                              chickadee.statCounters[4 + (side ^ 1)]++;
                           }
                           unit[20] = 0;
                           if (index != 0 && (animMode & 0x100800) != 0) {
                              break;
                           }
                           // handleContact returns whether the ball stays in play. When it does
                           // not and animMode has a bit of 0x100800, the ball is stopped and
                           // setMode(1) is called.
                           ballInPlay = handleContact(unit, side);
                           if (!ballInPlay && (animMode & 0x100800) != 0) {
                              heroState[5] = 0;
                              heroState[4] = 0;
                              heroState[3] = 0;
                           }
                           if (!ballInPlay && (animMode & 0x100800) != 0 && animMode != 32) {
                              setMode(1);
                           }
                        }
                     } else {
                        // sideSwitched records a touch that ended play while moving the active
                        // side from 0 to 1; this method only sets it.
                        int previousSide = activeSide;
                        ballInPlay = handleContact(unit, side);
                        if (!ballInPlay && activeSide == 1 && previousSide == 0) {
                           sideSwitched = true;
                        }
                     }
                  }
               }
            }
            mask >>= 1;
         }
      }
   }
}

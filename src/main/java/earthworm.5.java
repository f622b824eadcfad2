/*
 * Holds the shared static state for two sides of eleven units each and a moving object kept in
 * playerState, all placed on a 96 x 160 field in 16.16 fixed point. Setup methods fill each unit's
 * position pairs from formation tables, a grid or a line near the object, and then push them out
 * of marked circles. updatePhysics moves the object by gravity, bounces and a curve mode, and
 * turns line crossings into an outcome code that picks a switchState call. steerToward turns a
 * unit's target and flags into a velocity. Angles are 0..255 indexes into sinTable, with +64
 * giving the cosine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class earthworm extends Canvas implements Runnable {
  /**
   * Indexed [side][unit][slot]. Slots 0/1 hold the current position, 3/4 a velocity, 14/15 and
   * 18/19 two more positions, and 25 a state code that the methods below switch on.
   */
  private static int[][][] units;
  private static int[] choiceTable;
  private static int choiceFlags;
  private static int[] targetX;
  private static int[] targetY2;
  private static int[] pointZ;
  /**
   * Per-side values: slot 1 selects a formation row, slot 6 == 1 mirrors that side's y, slot 2
   * changes the item count by one, and slot 5 is compared with the side.
   */
  public static int[][] counters;
  /**
   * Slots 0..2 hold x, y, z in 16.16 and slots 3..5 the per-tick velocity (curve progress and step
   * in curve mode). Slot 10 holds flag bits, and slot 18 packs a unit as (index << 1) | side.
   */
  private static int[] playerState;
  private static int currentSide;
  public static int attackMask;
  public static int gameMode;
  private static int jumpTimer;
  private static int animTick;
  /**
   * savedVelX..Z keep the last per-tick displacement seen in curve mode, so straight motion can go
   * on when the curve ends or is cut short.
   */
  private static int savedVelX;
  private static int savedVelY;
  private static int savedVelZ;
  /**
   * Read with an index masked to 0..255; adding 64 before the mask gives the cosine.
   */
  private static int[] sinTable;
  private static int[] activeFrame;
  private static int[] grabbedSegment;
  /**
   * Per-side unit order built by buildDrawOrder; layoutTail places units in this order.
   */
  private static int[][] drawOrder;
  private static int[] segmentCounts;
  private static boolean inBounds;
  private static boolean aiEnabled;
  public static int keyState;
  private static char[] hintText;
  private final static int[] centerPoint = { 814, 510 };
  private static int[][] anchorPoints = { { 131, 339 }, { 814, 510 }, { 1963, 223 }, { 1279, 52 } };
  private static byte[] buffer;
  private static int lastBallY ;
  private static Image backBuffer;
  private static int interruptTimer;
  private static int frameCounter;
  private static int levelIndex;
  private static int segmentEnd;
  private static int cycleCount = 0;
  private static int cameraWorldY = 0;
  private static void layoutTail() {
    // Works on the side opposite currentSide and reads currentSide's flip flag in counters[..][6].
    int n = currentSide ^ 1;
    int n2 = currentSide;
    int[] array = new int[13];
    int[] array2 = new int[13];
    array2[0] = earthworm.playerState[0];
    array2[1] = earthworm.playerState[1];
    // dir is -1 left of the centre line x = 48 (3145728) and +1 otherwise. The goal point then
    // lies 5.5 units (360448) toward that side of centre, at y 0 or 160.
    int dir = (earthworm.playerState[0] < 3145728) ? -1 : 1;
    int goalX = 3145728 + dir * 360448;
    int goalY;
    if (n2 == 0 && counters[0][6] == 1 || n2 == 1 && counters[1][6] == 1) {
      goalY = 0;
    } else {
      goalY = 0xa0 * 0x10000;
    }
    int n3 = (whiteNapedCrane.angleOf(goalX - earthworm.playerState[0] >> 8, goalY - earthworm.playerState[1] >> 8));
    // array2 is the object's position stepped 15 units along the angle toward the goal point.
    array2[0] += earthworm.sinTable[n3 & 0xff] * 15;
    array2[1] += earthworm.sinTable[n3 + 64 & 0xff] * 15;
    int zone = earthworm.segmentCounts[zoneOf(array2)];
    int n6;
    if (n2 == 0 && counters[0][6] == 1 || n2 == 1 && counters[1][6] == 1) {
      // n6 is perpendicular to that angle, and it turns the other way when the side is mirrored.
      n6 = (n3 + 64 & 0xff);
    } else {
      n6 = (n3 - 64 & 0xff);
    }
    array[0] = array2[0] + dir * (earthworm.sinTable[n6] * ((zone - 1) * 3 - 1) >> 1);
    array[1] = array2[1]
        + dir * (earthworm.sinTable[n6 + 64 & 0xff] * ((zone - 1) * 3 - 1) >> 1);
    // k is the average of the segmentCounts values at array2 and at the far end of the line. It
    // gives how many units from drawOrder are placed.
    int k = (zone + earthworm.segmentCounts[zoneOf(array)]) >> 1;
    int j = 0;
    while (j < k) {
      // Unit j sits (3j - 2) / 2 steps along n6 from array2: j = 0 gives -1, j = 1 gives 0.5 and j
      // = 2 gives 2. In gameMode 4 the unit is snapped there with both position pairs written,
      // zero velocity and state 21. Otherwise moveSegment is called with code 20.
      if ( gameMode == 4 ) {
        earthworm.units[n][earthworm.drawOrder[n][j]][14] = ( earthworm.units[n][earthworm.drawOrder[n][j]][0] = (array2[0]
        + dir * (earthworm.sinTable[n6] * (j * 3 - 2) >> 1)));
        earthworm.units[n][earthworm.drawOrder[n][j]][15] = ( earthworm.units[n][earthworm.drawOrder[n][j]][1] = (array2[1]
        + dir * (earthworm.sinTable[n6 + 64 & 0xff] * (j * 3 - 2) >> 1)));
         earthworm.units[n][earthworm.drawOrder[n][j]][3] = ( earthworm.units[n][earthworm.drawOrder[n][j]][4] = 0);
        earthworm.units[n][earthworm.drawOrder[n][j]][25] = 21;
      } else {
        moveSegment(earthworm.units[n][earthworm.drawOrder[n][j]], n, (array2[0]
        + dir * (earthworm.sinTable[n6] * (j * 3 - 2) >> 1)), (array2[1]
            + dir * (earthworm.sinTable[n6 + 64 & 0xff] * (j * 3 - 2) >> 1)), 20);
      }
      j++;
    }
  }
  /**
   * The order for each side is 1, a, a+1, a+b, then a+2..a+b-1, then 2..a-1, then a+b+1..10, where
   * a and b are formation entries 1 and 2. For a = 4 and b = 4 this gives 1,4,5,8,6,7,2,3,9,10.
   * When a and b are at least 2, each of 1..10 appears once and unit 0 is left out.
   */
  private static void buildDrawOrder() {
    int n = 0;
    while (n < 2) {
      int n2 = 0;
      int n3 = earthworm.formations[earthworm.counters[n][1]][1];
      int n4 = earthworm.formations[earthworm.counters[n][1]][2];
      earthworm.drawOrder[n][n2++] = (1);
      earthworm.drawOrder[n][n2++] = (n3);
      earthworm.drawOrder[n][n2++] = (n3 + 1);
      earthworm.drawOrder[n][n2++] = (n3 + n4);
      int j = n3 + 2;
      while (j < n3 + n4) {
        earthworm.drawOrder[n][n2++] = (j);
        j++;
      }
      j = 2;
      while (j < n3) {
        earthworm.drawOrder[n][n2++] = (j);
        j++;
      }
      j = n3 + n4 + 1;
      while (j < 11) {
        earthworm.drawOrder[n][n2++] = (j);
        j++;
      }
      n++;
    }
  }
  private static void clampSegments() {
    // When the object is in the upper half (y < 80), these keyState bits keep every home y (slot
    // 19) at 29 or more. In the lower half they keep it at 131 or less.
    if ((keyState & 0x7000000) != 0) {
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 11; j++) {
          int[] array = earthworm.units[i][j];
          if (earthworm.playerState[1] < 80 * 0x10000 ) {
            if (array[19] < 29 * 0x10000 ) {
              array[19] = 1900544;
            }
          }
          else {
            if (array[19] > 131 * 0x10000 ) {
              array[19] = 8585216;
            }
          }
        }
      }
    }
    // Clears a 15-unit circle around the field centre (48, 80) for some keys and around the object
    // for others.
    if ((keyState & 27) != 0) {
      attractSegments(3145728, 80 * 0x10000, 15);
    }
    if ((keyState & 229376) != 0) {
      attractSegments(earthworm.playerState[0], earthworm.playerState[1], 15);
    }
  }
  // Pushes every segment within the radius of the point out onto the circle's edge.
  private static void attractSegments(int n, int n2, int radius) {
    int i = 0;
    while (i < 2) {
      int j = 0;
      while (j < 11) {
        final int[] array = earthworm.units[i][j];
        // dx and dy are taken down to 8.8, so the squared distance is compared with radius² << 16.
        // For radius 15 the limit is 225 * 65536.
        final int dx = (n - array[18]) >> 8;
        final int dy = (n2 - array[19]) >> 8;
        if (dx * dx + dy * dy < radius * radius << 16) {
          // The angle points from the unit toward the centre, and +128 reverses it. The unit's
          // home position (slots 18/19 only) lands exactly radius units from the centre, on its
          // own side.
          final int n7 = (whiteNapedCrane.angleOf(dx, dy));
          array[18] = (n + earthworm.sinTable[n7 + 128 & 0xff] * radius);
          array[19] = (n2 + earthworm.sinTable[n7 + 128 + 64 & 0xff] * radius);
        }
        j++;
      }
      i++;
    }
  }
  // Scatters segments over random free cells of a 7 x 7 grid.
  private static void placeItems() {
    final int[] array = { 0, 0 };
    final int[][] array2 = { { 0, 3 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 3 }, { 5, 4 },
        { 6, 3 }, { 7, 4 }, { 8, 2 }, { 9, 2 } };
    for (int i = 0; i < 2; i++) {
      // The base count comes from column 1 of the table, keyed by formation row. counters[i][2] ==
      // 1 removes one item and == 2 adds one.
      array[i] = array2[earthworm.counters[i][1]][1];
      if (earthworm.counters[i][2] == 1) {
        final int[] array3 = array;
        final int n = i;

        --array3[n];
      } else if (earthworm.counters[i][2] == 2) {
        final int[] array4 = array;
        final int n2 = i;
        array4[n2] = (array4[n2]+1);
      }
    }
    // Fifty cells, where -1 means free. A used cell stores (unit << 1) | side.
    final byte[] array5 = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    for (int j = 0; j < 2; j++) {
      // Units are taken from 10 downward. States 11, 12, 18, 20, 21 and 22 are skipped. State 73,
      // the code this method passes to moveSegment, counts as an item but claims no cell.
      int k = 10;
      int l = 0;
      while (l < array[j]) {
        int n3;
        do {
          n3 = (whiteNapedCrane.nextRandom() & 7)
              * (whiteNapedCrane.nextRandom() & 7);
        } while (array5[n3] != -1);
        boolean b = false;
        while (true) {
          switch (earthworm.units[j][k][25]) {
            case 73: {
              b = true;
              break;
            }
            case 11:
            case 12:
            case 18:
            case 20:
            case 21:
            case 22: {
              --k;
              break;
            }
            default: {
              b = true;
              array5[n3] = (byte) ((k << 1) | j);
              break;
            }
          }
          // Reaching unit 0 while skipping also ends the attempt, which still counts one item.
          if (b || k <= 0) {
            --k;
            ++l;
            break;
          }
        }
      }
    }
    for (int n4 = 0; n4 <= 49; ++n4) {
      if (array5[n4] != -1) {
        final int[] segment = earthworm.units[array5[n4] & 0x1][array5[n4] >> 1];
        // The column gives x = 28 + col * 1459/256 units and the row gives y = 4 + row * 658/256
        // units. Cell 9 (col 2, row 1) gives about (39.4, 6.6). y is mirrored to 160 - y when the
        // object is in the lower half.
        int itemX = 28 * 0x10000 + (n4 % 7 * 1459 << 8);
        int itemY = 262144 + (n4 / 7 * 658 << 8);
        if ( earthworm.playerState[1] > 80 * 0x10000 ) {
              itemY = 0xa0 * 0x10000 - itemY;
        }
        moveSegment(segment, array5[n4] & 0x1, itemX, itemY, 73);
      }
    }
  }
  private static void resetSegments() {
    int i = 0;
    while (i < 2) {
      int j = 1;
      while (j < 11) {
        final int[] array = earthworm.units[i][j];
        // Units 1..10 get their current position back from slots 14/15. Slot 27 becomes (4 - slot
        // 43) * 8, so a slot 43 of 1 gives 24.
        array[0] = array [14];
        array[1] = array [15];
        array[27] = ((4-array[43])*8);
        j++;
      }
      i++;
    }
  }
  private static void setupWorms() {
    final int[] array = { 40, 60, 70 };
    int i = 0;
    while (i < 2) {
      int j = 1;
      // Formation entry 0 is the number of lines and entries 1.. are the unit counts per line. j
      // assigns units 1, 2, ... in order.
      int n3 = earthworm.formations[earthworm.counters[i][1]][0];
      int k = 1;
      while (k < n3 + 1) {
        int n4 = 0;
        int n5 = earthworm.formations[earthworm.counters[i][1]][k];
        while (n4 < n5) {
          final int[] segment = earthworm.units[i][j];
          // Units are centred in equal slots across the width: with 4 units the step is 24 and x =
          // 12, 36, 60, 84.
          int index4 = n4 * (96 / n5) + 96 / (n5 << 1);
          // A side not named in counters[i][5] is pulled toward x = 48 by 3/4, so x = 12 becomes
          // ((12 - 48) * 3 >> 2) + 48 = 21.
          if (i != earthworm.counters[i][5]) {
            index4 = ((index4 - 48) * 3 >> 2) + 48;
          }
          int index8;
          if (k == 4) {
            index8 = array[2];
          } else {
            index8 = array[k - 1];
          }
          if (earthworm.counters[i][6] == 1) {
            index8 = 160 - index8;
          }
          if (index8 < 0) {
            index8 = 0;
          }
          if (index8 > 159) {
            index8 = 159;
          }
          segment[18] = (index4 << 16);
          segment[19] = (index8 << 16);
          ++j;
          ++n4;
        }
        ++k;
      }
      // Unit 0 goes to x = 48 and sits 2 units from its own end line (158 when mirrored). In
      // gameMode 3 it sits at mid-field instead, or at 158 for the side opposite currentSide.
      earthworm.units[i][0][18] = 3145728;
      if ( gameMode != 3 ) {
        earthworm.units[i][0][19] = 2 * 0x10000;
        if (earthworm.counters[i][6] == 1) {
          earthworm.units[i][0][19] = 0xa0 * 0x10000 - earthworm.units[i][0][19];
        }
      }
      else {
        earthworm.units[i][0][19] = 80 * 0x10000;
        if ( i == (currentSide^1) ) {
           earthworm.units[i][0][19] = 158 * 0x10000;
        }
      }
      ++i;
    }
    // Runs last so home positions from the formation are still pushed out of any keyed circle.
    clampSegments();
  }
  private static void updateSegmentTargets() {
    // The current position is reset from the state code: states 0, 76 and 26 take the home pair
    // 18/19. State 86 moves only x, to -4 or 100 depending on which half the unit is in. Every
    // other state takes 14/15.
    animTick = 2;
    for (int i = 0; i < 2; ++i) {
      for (int j = 0; j < 11; ++j) {
        final int[] array = earthworm.units[i][j];
        final int n = array[25];
        if (n == 0 || n == 76 || n == 26) {
          array[0] = array[18];
          array[1] = array[19];
        } else if (n == 86) {
          if (array[0] < 3145728) {
            array[0] = -4 * 0x10000 ;
          } else {
            array[0] = 100 * 0x10000;
          }
        } else {
          array[0] = array[14];
          array[1] = array[15];
        }
      }
    }
  }
  // Positions are 16.16 fixed point on a 96 x 160 pitch; goals span x 2785280..3506176.
  private static void updatePhysics() {
    // b marks handling inside the goal box, and b2 marks checks against the side and roof netting.
    boolean b = false;
    boolean b2 = false;
    final int startX = earthworm.playerState[0];
    int clampX = earthworm.playerState[0];
    final int startY = earthworm.playerState[1];
    int clampY = earthworm.playerState[1];
    final int startZ = earthworm.playerState[2];
    int clampZ = earthworm.playerState[2];
    // The clamped copies are the previous position used for the line-crossing tests. 6291455 and
    // 10485759 are 96 and 160 in 16.16 minus one.
    if (clampX < 0) {
      clampX = 0;
    }
    if (clampY < 0) {
      clampY = 0;
    }
    if (clampZ < 0) {
      clampZ = 0;
    }
    if (clampX > 6291455) {
      clampX = 6291455;
    }
    if (clampY > 10485759) {
      clampY = 10485759;
    }
    // Curve mode runs when flag 0x20 is set without 0x400, or when 0x40 is set. Slot 3 is a 0..256
    // progress value and slot 4 its step.
    if ((earthworm.playerState[10] & 0x20) != 0 && (earthworm.playerState[10] & 0x400) == 0
        || (earthworm.playerState[10] & 0x40) != 0) {
      // At the end of the curve, the saved displacement becomes the velocity again and the curve
      // flags are cleared. A landing below z = 0 bounces at 180/256 (about 0.70).
      if (earthworm.playerState[3] + earthworm.playerState[4] >= 256) {
        earthworm.playerState[3] = 256;
        followCurve(earthworm.playerState, earthworm.targetX, earthworm.targetY2, earthworm.pointZ);
        (earthworm.playerState)[3] = savedVelX;
        earthworm.playerState[4] = savedVelY;
        earthworm.playerState[5] = savedVelZ;
        final int[] playerState = earthworm.playerState;
        final int n26 = 10;
        playerState[n26] = (playerState[n26] & ~0x60);
        if (earthworm.playerState[2] < 0) {
          earthworm.playerState[2] = 0;
          earthworm.playerState[5] = -earthworm.playerState[5];
          earthworm.playerState[3] = earthworm.playerState[3] * 180 >> 8;
          earthworm.playerState[4] = earthworm.playerState[4] * 180 >> 8;
          earthworm.playerState[5] = earthworm.playerState[5] * 180 >> 8;
        }
      } else {
        earthworm.playerState[3] += earthworm.playerState[4];
        followCurve(earthworm.playerState, earthworm.targetX, earthworm.targetY2, earthworm.pointZ);
        // The displacement this tick is kept so the curve can hand over to straight motion.
        savedVelX = earthworm.playerState[0] - clampX;
        savedVelY = earthworm.playerState[1] - clampY;
        savedVelZ = earthworm.playerState[2] - clampZ;
      }
    } else {
      final int n27 = earthworm.playerState[3];
      final int n28 = earthworm.playerState[4];
      // Gravity of 30536 per tick applies only while airborne. x and y move by the velocity read
      // before this step.
      if (earthworm.playerState[2] > 0) {
        final int[] playerState2 = earthworm.playerState;
        final int n29 = 5;
        playerState2[n29] = (playerState2[n29] - 30536);
      }
      final int n30 = earthworm.playerState[5];
      final int[] playerState3 = earthworm.playerState;
      final int n31 = 0;
      playerState3[n31] = (playerState3[n31] + n27);
      final int[] playerState4 = earthworm.playerState;
      final int n32 = 1;
      playerState4[n32] = (playerState4[n32] + n28);
      final int[] playerState5 = earthworm.playerState;
      final int n33 = 2;
      playerState5[n33] = (playerState5[n33] + n30);
      if (earthworm.playerState[2] < 0) {
        earthworm.playerState[2] = 0;
        // A landing at three ticks of gravity or more (91608) bounces. A softer one stops vertical
        // motion.
        if (n30 <= -91608 || n30 >= 91608) {
          earthworm.playerState[5] = -earthworm.playerState[5];
          earthworm.playerState[3] = earthworm.playerState[3] * 180 >> 8;
          earthworm.playerState[4] = earthworm.playerState[4] * 180 >> 8;
          earthworm.playerState[5] = earthworm.playerState[5] * 180 >> 8;
        } else {
          earthworm.playerState[5] = 0;
        }
      }
      if (earthworm.playerState[2] == 0) {
        // On the ground, rolling friction keeps 57/64 (about 0.89) of the speed each tick.
        earthworm.playerState[3] = earthworm.playerState[3] * 57 >> 6;
        earthworm.playerState[4] = earthworm.playerState[4] * 57 >> 6;
      }
    }
    int newX = earthworm.playerState[0];
    final int newY = earthworm.playerState[1];
    final int newZ = earthworm.playerState[2];
    inBounds = checkZone();
    aiEnabled = checkAiEnabled();
    // Outcome code: 1 or 2 for crossing the left or right side, 8 or 4 for crossing the top or
    // bottom end outside the goal, and 32 or 16 for entering the goal at top or bottom. 0 means
    // nothing happened.
    int n34 = 0;
    if ((earthworm.playerState[10] & 0x100) == 0) {
      b2 = true;
      if (earthworm.keyState == 64) {
        if (clampX >= 0 && newX < 0) {
          n34 = 1;
        }
        if (clampY >= 0 && newY < 0) {
          // hitX estimates where the path meets the end line. When the y step is not positive it
          // falls back to the start x.
          final int hitX = (0 - clampY >> 8)
              * ((newY - clampY >> 8 > 0) ? ((newX - clampX) / (newY - clampY >> 8)) : 0) + clampX;
          // The narrow bands at x 42.5..42.75 and 53.25..53.5 units are the posts. A post hit puts
          // the object on the line and reflects vy.
          if ((hitX > 2785280 && hitX < 2801920) || (hitX > 3489536 && hitX < 3506176 && earthworm.playerState[2] < 409600)) {
            earthworm.playerState[1] = 0;
            earthworm.playerState[0] = hitX;
            earthworm.playerState[4] = -earthworm.playerState[4];
            if ( gameMode == 3 ) {
             n34 = 4;
            }
          } else if (hitX > 2785280 && hitX < 3506176 && earthworm.playerState[2] < 409600) {
            if (earthworm.playerState[0] > 3506176) {
              earthworm.playerState[0] = 3506176;
            }
            if (earthworm.playerState[0] < 2785280) {
              earthworm.playerState[0] = 2785280;
            }
            newX = earthworm.playerState[0];
            n34 = 32;
            b = true;
            b2 = false;
            final int[] playerState6 = earthworm.playerState;
            final int n35 = 10;
            playerState6[n35] = (playerState6[n35] | 0x100);
          } else {
            n34 = 8;
            b2 = true;
          }
        }
        if (clampX < (6144<<10) && newX >= (6144<<10)) {
          n34 = 2;
        }
        if (clampY < (10240<<10) && newY >= (10240<<10)) {
          final int hitX = (10485760 - clampY >> 8)
              * ((newY - clampY >> 8 > 0) ? ((newX - clampX) / (newY - clampY >> 8)) : 0) + clampX;
          if ((hitX > 2785280 && hitX < 2801920) || (hitX > 3489536 && hitX < 3506176 && earthworm.playerState[2] < 409600)) {
            earthworm.playerState[1] = 10485759;
            earthworm.playerState[0] = hitX;
            earthworm.playerState[4] = -earthworm.playerState[4];
            if ( gameMode == 3 ) {
              n34 = 4;
            }
          } else if (hitX > 2785280 && hitX < 3506176 && earthworm.playerState[2] < 409600) {
            if (earthworm.playerState[0] > 3506176) {
              earthworm.playerState[0] = 3506176;
            }
            if (earthworm.playerState[0] < 2785280) {
              earthworm.playerState[0] = 2785280;
            }
            newX = earthworm.playerState[0];
            final int[] playerState7 = earthworm.playerState;
            final int n36 = 10;
            playerState7[n36] = (playerState7[n36] | 0x100);
            b = true;
            b2 = false;
            n34 = 16;
            if ( gameMode == 4 ) {
            earthworm.jumpTimer = 20;
            }
          } else {
            n34 = 4;
            b2 = true;
          }
        }
      } else if ((newY <= 0 && newY > -153600) || (newY > (10240<<10) && newY <= 10639360 && earthworm.playerState[2] <= 409600)) {
        b2 = true;
      }
    } else {
      b = true;
    }
    if (b) {
      // Inside the goal, speed keeps 200/256 each tick. The box limits are y -2.34 and 162.34, x
      // within 5.5 of centre and z up to 6.25. Each wall hit halves the speed and reflects the
      // crossing component.
      earthworm.playerState[3] = earthworm.playerState[3] * 200 >> 8;
      earthworm.playerState[4] = earthworm.playerState[4] * 200 >> 8;
      earthworm.playerState[5] = earthworm.playerState[5] * 200 >> 8;
      if (newY <= 0 || newY >= (10240<<10)) {
        if (clampY <= 10639360 && newY > 10639360) {
          earthworm.playerState[1] = 10639360;
          earthworm.playerState[3] = earthworm.playerState[3] >> 1;
          earthworm.playerState[4] = -earthworm.playerState[4] >> 1;
        }
        if (clampY >= -153600 && newY < -153600) {
          earthworm.playerState[1] = -153600;
          earthworm.playerState[3] = earthworm.playerState[3] >> 1;
          earthworm.playerState[4] = -earthworm.playerState[4] >> 1;
        }
        final int n37 = clampX - 3145728;
        final int n38 = newX - 3145728;
        if (n37 >= -360448 && n38 < -360448) {
          earthworm.playerState[0] = 2785280;
          earthworm.playerState[3] = -earthworm.playerState[3] >> 1;
          earthworm.playerState[4] = earthworm.playerState[4] >> 1;
        }
        if (n37 <= 360448 && n38 > 360448) {
          earthworm.playerState[0] = 3506176;
          earthworm.playerState[3] = -earthworm.playerState[3] >> 1;
          earthworm.playerState[4] = earthworm.playerState[4] >> 1;
        }
        if (clampZ <= 409600 && newZ > 409600) {
          earthworm.playerState[2] = 409600;
        }
      }
    }
    if (b2) {
      int n39 = 2785280;
      // Entering the net region from outside, across x = 42.5 near an end line, is blocked. Any
      // running curve is cut back to straight motion, flag 0x100 cleared, and vx reflected and
      // halved. The event code is also cleared.
      if (startX <= n39 && newX > n39) {
        final int hitX = (n39 - clampX >> 8)
            * ((newX - clampX >> 8 > 0) ? ((newY - clampY) / (newX - clampX >> 8)) : 0) + clampY;
        if ((newY <= 16384 && newY > -153600) || (newY >= 10469376 && newY <= 10639360 && earthworm.playerState[2] <= 409600)) {
          if ((earthworm.playerState[10] & 0x60) != 0 && (earthworm.playerState[10] & 0x400) == 0 ) {
             earthworm.playerState[3] = savedVelX;
        earthworm.playerState[4] = savedVelY;
        earthworm.playerState[5] = savedVelZ;
        earthworm.playerState[10] = 0;
          }
          n34 = 0;
          final int[] playerState8 = earthworm.playerState;
          final int n40 = 10;
          playerState8[n40] = (playerState8[n40] & ~0x100);
          earthworm.playerState[0] = n39;
          earthworm.playerState[3] = -earthworm.playerState[3] >> 1;
          earthworm.playerState[4] = earthworm.playerState[4] >> 1;
        }
      }
      n39 = 3506176;
      if (startX >= n39 && newX < n39) {
        final int hitX = (n39 - clampX >> 8)
            * ((newX - clampX >> 8 > 0) ? ((newY - clampY) / (newX - clampX >> 8)) : 0) + clampY;
        if ((newY <= 16384 && newY > -153600) || (newY >= 10469376 && newY <= 10639360 && earthworm.playerState[2] <= 409600)) {
          if ((earthworm.playerState[10] & 0x60) != 0 && (earthworm.playerState[10] & 0x400) == 0 ) {
             earthworm.playerState[3] = savedVelX;
        earthworm.playerState[4] = savedVelY;
        earthworm.playerState[5] = savedVelZ;
        earthworm.playerState[10] = 0;
          }
          n34 = 0;
          final int[] playerState9 = earthworm.playerState;
          final int n41 = 10;
          playerState9[n41] = (playerState9[n41] & ~0x100);
          earthworm.playerState[0] = n39;
          earthworm.playerState[3] = -earthworm.playerState[3] >> 1;
          earthworm.playerState[4] = earthworm.playerState[4] >> 1;
        }
      }
      n39 = 409600;
      // Coming down through bar height over the mouth, near an end line, puts the object on the
      // net roof. Downward vz is reflected at 200/256.
      if (startZ >= n39 && newZ < n39 && newX > 2785280 && newX < 3506176
          && ((newY <= 16384 && newY >= -153600)
              || (newY >= 10469376 && newY <= 10639360))) {
         if ((earthworm.playerState[10] & 0x60) != 0 && (earthworm.playerState[10] & 0x400) == 0 ) {
             earthworm.playerState[3] = savedVelX;
        earthworm.playerState[4] = savedVelY;
        earthworm.playerState[5] = savedVelZ;
        earthworm.playerState[10] = 0;
          }
        n34 = 0;
        final int[] playerState10 = earthworm.playerState;
        final int n42 = 10;
        playerState10[n42] = (playerState10[n42] & ~0x100);
        earthworm.playerState[2] = n39;
        if (earthworm.playerState[5] < 0) {
          earthworm.playerState[5] = -(earthworm.playerState[5] * 200) >> 8;
        }
      }
    }
    if (earthworm.keyState == 64 && n34 != 0) {
      if ( gameMode == 4 ) {
        earthworm.jumpTimer = 20;
      }
      else if ( gameMode == 3 && jumpTimer <= 0 ) {
        markTurnDone( (n34 == 16) );
      }
      // The unit packed in playerState[18] is decoded as side = bit 0 and index = rest. If it is
      // in state 9 it is sent to state 0.
      final int n60 = earthworm.playerState[18];
      if (earthworm.units[n60 & 0x1][n60 >> 1][25] == 9) {
        moveSegment(earthworm.units[n60 & 0x1][n60 >> 1], n60 & 0x1, 0, 0, 0);
      }
      // A curve cut off by an event turns its last displacement into a plain velocity.
      if ((earthworm.playerState[10] & 0x60) != 0) {
        final int[] playerState11 = earthworm.playerState;
        final int n61 = 10;
        playerState11[n61] = (playerState11[n61] & ~0x20);
        earthworm.playerState[3] = earthworm.playerState[0] - clampX;
        earthworm.playerState[4] = earthworm.playerState[1] - clampY;
        earthworm.playerState[5] = earthworm.playerState[2] - clampZ;
      }
      // Side crossings always pick switchState(16384, 256). End-line crossings pick 1024 or 8192
      // by game mode and by which end was crossed relative to currentSide's mirroring. Goal codes
      // 16 and 32 reach no switchState call here.
      if ((n34 & 0x3) != 0) {
        if (earthworm.grabbedSegment != null) {
          moveSegment(earthworm.grabbedSegment, -1, earthworm.grabbedSegment[18],
              earthworm.grabbedSegment[19], 1);
          earthworm.grabbedSegment = null;
        }
        switchState(16384, 256);
      }
      if ((n34 & 0xc) != 0) {
        if (earthworm.grabbedSegment != null) {
          moveSegment(earthworm.grabbedSegment, -1, earthworm.grabbedSegment[18],
              earthworm.grabbedSegment[19], 1);
          earthworm.grabbedSegment = null;
        }
        if ( gameMode == 1 || gameMode == 4 ) {
            if ( (counters[currentSide][6] == 0 && n34 == 8) || (counters [currentSide][6] == 1 && n34 == 4) ) {
              switchState(16384, 1024);
            }
            else {
              switchState(16384, 8192);
            }
       }
       else if  ( gameMode == 2 ) {
            if ( n34 == 8 ) {
              switchState(16384, 8192);
            }
            else {
              switchState(16384, 1024);
            }
       }
      }
    }
    if ((earthworm.playerState[10] & 0x200) == 0 && (earthworm.keyState & 0x400b640) != 0) {
      setBallState(earthworm.playerState, 30);
    }
  }
  public static void beginTurn(final int[] array, final int[] array2, final int a0, final int a1) {
    // The table, flags and mask are kept in static fields for later calls. Action 27 is used when
    // flag bit 1 or 2 is set, and 26 otherwise.
    earthworm.choiceTable = array2;
    earthworm.choiceFlags = a0;
    earthworm.attackMask = a1;
    if ((a0 & 6) != 0) {
      setAction(array, 27);
    } else {
      setAction(array, 26);
    }
    moveSegment(array, -1, 0, 0, 37);
  }
  public static void finishTurn(final int[] array) {
    setAction(array, 30);
    moveSegment(array, -1, 0, 0, 38);
    // Clears activeFrame only when counters[currentSide][0] is 1.
    if (earthworm.counters[currentSide][0] == 1) {
      earthworm.activeFrame = null;
    }
  }
  public static boolean steerToward(final int n, final int[] array) {
    int n2 = 0;
    int n3 = 0;
    // Speed is 255 unless gameMode 5 takes it from slot 42. Flag 0x20 replaces it with (slot30 <<
    // 8) / 35 + 265, so slot 30 = 35 gives 521.
    int index42 = 255;
    if (earthworm.gameMode == 5) {
      index42 = array[42];
    }
    // Bit 0 aims at home (18/19), bit 1 at slots 14/15 and bit 2 at the object. With none set the
    // offset is zero.
    if ((n & 0x1) != 0) {
      n2 = (array[18] - array[0] >> 8);
      n3 = (array[19] - array[1] >> 8);
    } else if ((n & 0x2) != 0) {
      n2 = (array[14] - array[0] >> 8);
      n3 = (array[15] - array[1] >> 8);
    } else if ((n & 0x4) != 0) {
      n2 = (earthworm.playerState[0] - array[0] >> 8);
      n3 = (earthworm.playerState[1] - array[1] >> 8);
    }
    if ((n & 0x20) != 0) {
      index42 = (array[30] << 8) / 35 + 265;
    }
    // Arrival means a squared 8.8 distance of 131072 or less (about 1.41 units), or 32768 (about
    // 0.71) with flag 0x80. It returns true without touching velocity. Flag 0x40 turns arrival
    // off.
    if (n2 * n2 + n3 * n3 <= 131072 && (n & 0x40) == 0
        && ((n & 0x80) == 0 || n2 * n2 + n3 * n3 <= 32768)) {
      return true;
    }
    int n4 = (whiteNapedCrane.angleOf(n2, n3));
    // Slot 16 holds the latest aim and slot 17 the heading that is moved along. 0x8 and 0x10
    // update both, 0x100 moves along the stored slot 16, and by default the old slot 17 heading is
    // kept.
    if ((n & 0x8) != 0) {
      final int[] array2 = array;
      final int n5 = 17;
      final int n6 = n4;
      array2[n5] = n6;
      array[16] = n6;
    } else if ((n & 0x100) != 0) {
      n4 = (array[16] & 0xff);
    } else if ((n & 0x10) != 0) {
      final int[] array3 = array;
      final int n7 = 17;
      final int n8 = n4;
      array3[n7] = n8;
      array[16] = (n4 & 0xff);
    } else {
      array[16] = (n4 & 0xff);
      n4 = (array[17] & 0xff);
    }
    // Angle bands 80..111 and 208..239 multiply speed by 320/256 (1.25). Bands 16..47 and 144..175
    // multiply it by 190/256 (about 0.74).
    if ((n4 >= 80 && n4 < 112) || (n4 >= 208 && n4 < 240)) {
      index42 = index42 * 320 >> 8;
    } else if ((n4 >= 16 && n4 < 48) || (n4 >= 144 && n4 < 176)) {
      index42 = index42 * 190 >> 8;
    }
    // Velocity is sinTable at the heading times speed >> 8, with cosine for y, and false means the
    // unit is still moving.
    array[3] = earthworm.sinTable[n4] * index42 >> 8;
    array[4] = earthworm.sinTable[n4 + 64 & 0xff] * index42 >> 8;
    return false;
  }
}

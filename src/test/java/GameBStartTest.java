/*
 * Starts the suite once, picks the second selector entry and waits for MatchCanvas to reach state
 * 2. It then checks the selector's bookkeeping and compares Util.atan with the standard atan2 in
 * byte angles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;
import com.cyreria.Selector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game B chosen in the selector: FIFAStreet2 starts MatchCanvas, which loads its start-up data and shows its logos. */
public class GameBStartTest {

  @BeforeClass
  public static void startGameB() throws Exception {
    Phone.start("suite.jad");
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return MatchCanvas.gameState == 2;
      }
    }, 10000);
  }

  @Test
  public void theCanvasReachesItsLogos() {
    assertEquals(1, Selector.selectedMIDlet);
    assertTrue(Selector.gameStarted);
    assertSame(FIFAStreet2.game, Phone.current());
  }

  @Test
  public void atanGivesTheAngleFromPlusYTowardsPlusXInEveryOctant() {
    int[][] points = {{0, 10}, {3, 10}, {10, 10}, {10, 3}, {10, 0}, {10, -3}, {10, -10}, {3, -10}, {0, -10},
        {-3, -10}, {-10, -10}, {-10, -3}, {-10, 0}, {-10, 3}, {-10, 10}, {-3, 10}, {7, 200}, {-200, -7}};
    for (int i = 0; i < points.length; i++) {
      int x = points[i][0], y = points[i][1];
      // Math.atan2 with x first measures from +y towards +x, and scaling by 128/PI gives 256 units
      // a turn, masked to 0..255; for example (10, 10) expects 32.
      int expected = (int) Math.round(Math.atan2(x, y) * 128 / Math.PI) & 0xff;
      int got = Util.atan(x, y);
      // Wraps the difference into -128..127, so 255 against 0 counts as 1 apart.
      int diff = Math.abs(((got - expected + 128) & 0xff) - 128);
      assertTrue("atan(" + x + ", " + y + ") = " + got + ", expected " + expected, diff <= 1);
    }
  }
}

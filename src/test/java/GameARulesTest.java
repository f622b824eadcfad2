import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.cyreria.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the match rests on, run on Game A as started from the selector (tables read from the shipped files). */
public class GameARulesTest {

  @BeforeClass
  public static void startGameA() throws Exception {
    Phone.start("suite.jad");
    Phone.press(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 2;
      }
    }, 10000);
    // the tables are loaded; the canvas's loop is stopped so the tests alone touch its state
    FIFA2007.game.stopThread();
    Thread.sleep(300);
  }

  @Test
  public void atanLookupGivesTheHeadingOfAVectorInEveryQuadrant() {
    // heading h moves along (sin h, cos h), 256 to the round
    int[][] cases = {{0, 100, 0}, {30, 100, 12}, {100, 100, 32}, {100, 30, 52}, {100, 0, 64}, {100, -30, 76},
        {100, -100, 96}, {30, -100, 116}, {0, -100, 128}, {-30, -100, 140}, {-100, -100, 160}, {-100, -30, 180},
        {-100, 0, 192}, {-100, 30, 204}, {-100, 100, 224}, {-30, 100, 244}};
    for (int[] c : cases) {
      assertEquals("(" + c[0] + ", " + c[1] + ")", c[2], DataUtil.atanLookup(c[0], c[1]));
    }
  }

  @Test
  public void aBallLeavingThePitchStopsPlayAndPicksTheRestart() throws Exception {
    call("resetMatchState");
    GameEngine.gameMode = 1;
    GameEngine.counters[0][6] = 0;
    GameEngine.counters[1][6] = 1;

    // over the side line: throw-in
    assertEquals(256, restartAfter(65536, 5242880, -3 << 16, 0, 0));
    // over the end line at y 0 beside the goal: corner for side 0 (counters[.][6] 0), goal kick for side 1
    assertEquals(1024, restartAfter(2000000, 65536, 0, -3 << 16, 0));
    assertEquals(8192, restartAfter(2000000, 65536, 0, -3 << 16, 1));
    // over the end line at y 160: the other way round
    assertEquals(8192, restartAfter(2000000, 10420224, 0, 3 << 16, 0));
  }

  @Test
  public void eachFormationPlacesTheLinesOfItsMenuName() throws Exception {
    Field f = MenuRenderer.class.getDeclaredField("rosterCounts");
    f.setAccessible(true);
    int[][] named = (int[][]) f.get(null); // per formation: keeper, then the lines from the back
    for (int formation = 0; formation < 10; formation++) {
      int[][] dots = new int[11][2];
      GameEngine.computeBounds(2, formation, dots);
      int slot = 1;
      for (int line = 1; line < 4; line++) {
        int y = dots[slot][1];
        assertTrue("formation " + formation + " line " + line + " apart", slot == 1 || y != dots[slot - 1][1]);
        for (int n = 0; n < named[formation + 1][line]; n++) {
          assertEquals("formation " + formation + " line " + line, y, dots[slot++][1]);
        }
      }
    }
  }

  /** Rolls the ball one tick of live play (state 64) from (x, y) with velocity (vx, vy); returns the pending restart. */
  private static int restartAfter(int x, int y, int vx, int vy, int side) throws Exception {
    int[] ball = (int[]) field("playerState").get(null);
    ball[0] = x;
    ball[1] = y;
    ball[2] = 0;
    ball[3] = vx;
    ball[4] = vy;
    ball[5] = 0;
    ball[10] = 0;
    field("currentSide").set(null, side);
    GameEngine.keyState = 64;
    call("updatePhysics");
    assertEquals("play stops for the restart", 16384, GameEngine.keyState);
    return GameEngine.pendingState;
  }

  private static Field field(String name) throws Exception {
    Field f = GameEngine.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static void call(String name) throws Exception {
    Method m = GameEngine.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(null);
  }
}

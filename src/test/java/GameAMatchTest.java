import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game A's friendly: started from menu 1 through the selector, played in state 6. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameAMatchTest {

  static Object field(String name) throws Exception {
    Field f = GameEngine.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** An int field of GameEngine, for conditions that cannot throw checked exceptions. */
  static int get(String name) {
    try {
      return ((Integer) field(name)).intValue();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The unit that takes the set piece, for conditions that cannot throw checked exceptions. */
  static int[] activeUnit() {
    try {
      return (int[]) field("activeUnit");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Puts the ball, with the play stopped, on the ground at (x, y) rolling along y at vy, then lets play go on. */
  static void rollBall(int x, int y, int vy) throws Exception {
    FIFA2007.game.stopThread();
    Thread.sleep(300);
    int[] ball = (int[]) field("playerState");
    ball[10] = 0;
    ball[0] = x << 16;
    ball[1] = y << 16;
    ball[2] = ball[3] = ball[5] = 0;
    ball[4] = vy << 16;
    FIFA2007.game.startThread();
  }

  static void set(String name, int value) throws Exception {
    Field f = GameEngine.class.getDeclaredField(name);
    f.setAccessible(true);
    f.setInt(null, value);
  }

  static void waitForMatchState(final int state, long millis) throws InterruptedException {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 6 && GameEngine.keyState == state;
      }
    }, millis);
  }

  /** A key held for a few frames, as a thumb holds it (the match reads keys once a frame). */
  static void hold(int code) throws InterruptedException {
    Phone.display().keyPressed(code);
    Thread.sleep(250);
    Phone.display().keyReleased(code);
    Phone.settle();
  }

  static void waitForPage(final int page) throws InterruptedException {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 4 && MenuRenderer.menuId == 1 && MenuRenderer.currentPage == page;
      }
    }, 20000);
  }

  /** Language, sound, then friendly: teams, difficulty, formation, style, takers, line-up, play. */
  @BeforeClass
  public static void startAFriendly() throws Exception {
    Phone.start("suite.jad");
    GameAMenuTest.keys(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 4 && MenuRenderer.menuId == 2;
      }
    }, 20000);
    while (MenuRenderer.menuId == 2) {
      GameAMenuTest.keys(Phone.FIRE);
      Thread.sleep(300);
    }
    waitForPage(1);
    GameAMenuTest.keys(Phone.FIRE);
    waitForPage(12);
    GameAMenuTest.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    waitForPage(7);
    GameAMenuTest.keys(Phone.FIRE);
    waitForPage(15);
    GameAMenuTest.keys(Phone.DOWN, Phone.FIRE);
    waitForPage(16);
    GameAMenuTest.keys(Phone.DOWN, Phone.FIRE);
    waitForPage(17);
    GameAMenuTest.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    waitForPage(0);
    for (int i = 0; i < 20; i++) {
      GameAMenuTest.keys(Phone.DOWN);
    }
    GameAMenuTest.keys(Phone.FIRE);
    waitForMatchState(1, 60000);
  }

  /** From the line-up of a friendly just loaded into live play. */
  static void kickOff() throws Exception {
    hold(Phone.FIRE); // skips the line-up
    waitForMatchState(16, 20000);
    hold(Phone.FIRE); // kick-off
    waitForMatchState(64, 5000);
  }

  @Test
  public void a_theFriendlyReachesLivePlayWhereBothSidesPlayAndTheClockRuns() throws Exception {
    kickOff();
    final int start = ((Integer) field("elapsedMinutes")) * 60 + (Integer) field("elapsedSeconds");
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        try {
          return ((Integer) field("elapsedMinutes")) * 60 + (Integer) field("elapsedSeconds") > start + 20;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }, 10000);
    // the computer side (1) chases the ball: some of its units are out of their formation states
    int[][][] units = (int[][][]) field("units");
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        try {
          int[][][] u = (int[][][]) field("units");
          for (int slot = 1; slot < 11; slot++) {
            int state = u[1][slot][25];
            if (state == 9 || state == 34 || state == 62 || state == 48 || state == 74) {
              return true;
            }
          }
          return false;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }, 15000);
    assertEquals(2, units.length);
  }

  @Test
  public void b_aGoalChangesTheScoreAndLeadsToTheReplay() throws Exception {
    waitForMatchState(64, 60000);
    int[][] counters = GameEngine.counters;
    int goals = counters[0][8] + counters[1][8];
    int[] ball = (int[]) field("playerState");
    // the ball rolls fast over the goal line at y 160, between the posts (x 42.5 .. 53.5); placed again
    // should a frame of play running at the same time have moved it first
    for (int attempt = 0; attempt < 5 && counters[0][8] + counters[1][8] == goals; attempt++) {
      ball[10] = 0;
      ball[0] = 45 << 16;
      ball[1] = 157 << 16;
      ball[2] = 0;
      ball[3] = 0;
      ball[4] = 6 << 16;
      ball[5] = 0;
      Thread.sleep(1000);
    }
    assertEquals("one more goal on the board", goals + 1, counters[0][8] + counters[1][8]);
    waitForMatchState(2097152, 15000); // the replay
  }

  @Test
  public void c_theMatchEndsAtFullTimeOnTheResultScreen() throws Exception {
    hold(Phone.LEFT_SOFT); // leaves the replay
    waitForMatchState(16, 30000);
    hold(Phone.FIRE);
    waitForMatchState(64, 5000);
    // the second half at 89 minutes: the clock reaches 90 with the ball in midfield
    set("controlScheme", 2);
    set("clockStart", (int) System.currentTimeMillis() - 89 * (Integer) field("tickMillis"));
    waitForMatchState(1048576, 20000);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 14;
      }
    }, 20000);
    assertTrue(((Integer) field("elapsedMinutes")) >= 90);
  }
}

import com.cyreria.Phone;

import java.lang.reflect.Field;

import org.junit.Test;

/** The match's save and goal kick: after the player's keeper goes for a computer shot, the player's goal kick is taken. */
public class GameASaveTest {

  static boolean dived;

  /** Waits for one of the states, noting whether the player keeper's hands (extra record 0) walk a save's curve meanwhile. */
  static void waitFor(final int[] hands, final int... states) throws InterruptedException {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        dived |= (hands[10] & 8388608) != 0;
        for (int state : states) {
          if (GameEngine.keyState == state) {
            return true;
          }
        }
        return false;
      }
    }, 30000);
  }

  @Test
  public void aGoalKickAfterASaveIsTakenWith5() throws Exception {
    GameAMatchTest.startAFriendly();
    GameAMatchTest.kickOff();
    final int[][][] units = (int[][][]) GameAMatchTest.field("units");
    final int[] keeper = units[0][0];
    final int[] hands = ((int[][][]) GameAMatchTest.field("extraUnits"))[0][0];
    final int[] ball = (int[]) GameAMatchTest.field("playerState");
    final Field jumping = GameEngine.class.getDeclaredField("jumping");
    jumping.setAccessible(true);
    // a save with no curve (39/41/43/45) is tried again
    while (!dived) {
      // a computer holder shoots: playBall hands it to planMove, which sends the player's keeper for it (31)
      GameAMatchTest.waitForMatchState(64, 20000);
      Phone.waitFor(new Phone.Condition() {
        public boolean holds() {
          int holder = ball[18];
          if (GameEngine.keyState == 64 && (holder & 1) == 1 && units[1][holder >> 1][25] == 9) {
            try {
              jumping.setBoolean(null, true);
            } catch (IllegalAccessException e) {
              throw new AssertionError(e);
            }
          }
          return keeper[25] == 31;
        }
      }, 60000);
      // the ball goes wide over the player's end line, last touched by the computer
      final boolean far = GameEngine.counters[0][6] == 1;
      do {
        GameAMatchTest.waitForMatchState(64, 20000);
        FIFA2007.game.stopThread();
        Thread.sleep(300);
        GameAMatchTest.set("currentSide", 1);
        GameAMatchTest.rollBall(20, far ? 159 : 1, far ? 3 : -3);
        waitFor(hands, 16384, 2097152, 8192);
        waitFor(hands, 2097152, 8192, 64);
        if (GameEngine.keyState == 2097152) {
          GameAMatchTest.hold(Phone.LEFT_SOFT); // leaves the replay
          waitFor(hands, 8192, 64);
        }
      } while (GameEngine.keyState != 8192);
      // the keeper comes to the ball and stands (state 12); 5 kicks it back into live play
      Phone.waitFor(new Phone.Condition() {
        public boolean holds() {
          return keeper[25] == 12;
        }
      }, 20000);
      GameAMatchTest.hold(Phone.FIRE);
      GameAMatchTest.waitForMatchState(64, 20000);
    }
  }
}

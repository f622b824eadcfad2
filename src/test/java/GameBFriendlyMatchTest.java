import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;

import java.lang.reflect.Field;

import org.junit.Test;

/** A friendly started through the menu reaches live play, and a goal at the goal target ends it on the results. */
public class GameBFriendlyMatchTest {

  static int[][] teams() throws Exception {
    return (int[][]) field("teamState");
  }

  static int phase() throws Exception {
    return ((Integer) field("playPhase")).intValue();
  }

  private static Object field(String name) throws Exception {
    Field field = MatchCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  /** From the main menu: play, friendly, both teams' players, side, venue, start. */
  static void startFriendly() throws Exception {
    for (int i = 0; i < 6; i++) {
      GameBMenu.key(Phone.FIRE);
    }
    assertEquals(21, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);
    GameBMenu.key(Phone.FIRE);
  }

  static void waitForPhase(final int state, final int phase) throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        try {
          return MatchCanvas.gameState == state && phase() == phase;
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    }, 20000);
  }

  /** At kick-off the away keeper leaves his line and the home carrier stands before that goal; then a shot. */
  static void scoreFromKickOff() throws Exception {
    int[][][] players = MatchCanvas.players;
    players[1][0][0] = 90 << 16;
    players[1][0][1] = 100 << 16;
    players[0][2][1] = 135 << 16;
    waitForPhase(6, 32);             // live play
    Phone.display().keyPressed(Phone.FIRE);   // a charge above half is a shot
    Thread.sleep(450);
    Phone.display().keyReleased(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return MatchCanvas.gameState == 10;
      }
    }, 10000);
  }

  /** Waits until the match has ended on the results screen (42). */
  static void waitForResults() throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        try {
          return MatchCanvas.gameState == 4 && GameBMenu.screen() == 42;
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    }, 30000);
  }

  @Test
  public void aGoalAtTheGoalTargetGoesThroughTheReplayToTheResults() throws Exception {
    GameBMenu.start("suite.jad");
    GameBMenu.key(Phone.FIRE);       // language screen: English
    GameBMenu.key(Phone.DOWN);       // options, match settings, goals to win down to 1
    GameBMenu.key(Phone.FIRE);
    GameBMenu.key(Phone.FIRE);
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.DOWN);
    for (int i = 0; i < 4; i++) {
      GameBMenu.key(Phone.LEFT);
    }
    assertEquals(1, MenuSystem.matchOptions[2]);
    GameBMenu.key(Phone.RIGHT_SOFT);
    GameBMenu.key(Phone.RIGHT_SOFT);
    startFriendly();

    waitForPhase(6, 1);              // kick-off: the home side's player 2 holds the ball, nothing moves yet
    int[][][] players = MatchCanvas.players;
    assertEquals(1, players[0][2][20]);
    assertTrue("pace from the picked player", players[0][2][41] > 0);
    scoreFromKickOff();
    assertEquals(1, teams()[0][5]);
    assertEquals(0, teams()[1][5]);
    waitForResults();
    assertEquals(1, MenuSystem.statValues[0]);
    assertEquals(0, MenuSystem.statValues[1]);
  }
}

import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import org.junit.Test;

/** The match's goal screen: it ends in the next turn even after an earlier game of the session was quit during its walk-on. */
public class GameAGoalScreenTest {

  @Test
  public void aShootOutGoalLeadsToTheNextKickAfterAFriendlyQuitDuringItsWalkOn() throws Exception {
    GameAMatchTest.startAFriendly(); // in the walk-on (state 1)
    GameAMatchTest.hold(Phone.LEFT_SOFT);
    GameAMenus.waitMenu(3, 0);
    GameAMenus.key(Phone.UP, 0); // quit match
    Phone.press(Phone.FIRE);
    GameAMenus.waitPage(1);

    GameAMenus.training(1); // the shoot-out
    GameAMatchTest.waitForMatchState(33554432, 15000);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        int[] taker = GameAMatchTest.activeUnit();
        return taker != null && taker[25] == 12; // the taker stands at the spot
      }
    }, 15000);
    GameAMatchTest.hold(Phone.RIGHT_SOFT);
    GameAMatchTest.waitForMatchState(134217728, 5000); // the spin
    GameAMatchTest.hold(Phone.RIGHT_SOFT);
    GameAMatchTest.waitForMatchState(268435456, 5000); // the power
    GameAMatchTest.hold(Phone.RIGHT_SOFT); // struck when let go
    GameAMatchTest.waitForMatchState(64, 5000);
    // the ball rolls over the goal line at y 160, between the posts
    GameAMatchTest.rollBall(45, 157, 6);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameAMatchTest.get("filledCount") == 1;
      }
    }, 20000);
    assertEquals("the goal counts", 1, GameEngine.counters[0][8]);
  }
}

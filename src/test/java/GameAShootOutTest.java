import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import com.cyreria.Phone;

import org.junit.Test;

/** Game A's penalty shoot-out (game mode 3) from the selector's training menu: kicks alternate, the shoot-out ends with a winner. */
public class GameAShootOutTest {

  @Test
  public void kicksAlternateAndTheShootOutEndsWhenDecided() throws Exception {
    GameAMenus.toMainMenu();
    GameAMenus.training(1);
    GameAMenus.waitState(6);
    assertEquals(3, GameEngine.gameMode);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.keyState == 33554432; // the first kick is set
      }
    }, 5000);

    // Side 0 scores every kick, side 1 misses every kick: 3-0 after six kicks cannot be caught.
    for (int kick = 0; kick < 6; kick++) {
      FIFA2007.game.stopThread();
      Thread.sleep(300);
      assertEquals("kick " + kick, kick & 1, GameAMatchTest.get("currentSide"));
      assertEquals(kick, GameAMatchTest.get("filledCount"));
      Method done = GameEngine.class.getDeclaredMethod("markTurnDone", boolean.class);
      done.setAccessible(true);
      done.invoke(null, Boolean.valueOf((kick & 1) == 0));
      FIFA2007.game.startThread();
      final int next = kick + 1;
      Phone.waitFor(new Phone.Condition() {
        public boolean holds() {
          return GameAMatchTest.get("filledCount") == next;
        }
      }, 10000);
    }
    assertEquals(3, GameEngine.counters[0][8]);
    assertEquals(0, GameEngine.counters[1][8]);
    assertEquals("decided", 1048576, GameEngine.keyState);
    GameAMenus.waitMenu(1, 1); // then back to the front end
  }
}

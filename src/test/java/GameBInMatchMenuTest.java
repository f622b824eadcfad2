/*
 * Checks the pause menu that the right soft key opens during a friendly's live play: continue,
 * restart, quit, and a key sequence that forces a 5-0 win. Game B starts once for the whole class
 * and the tests run in name order. The first test therefore has to end on the main menu, because
 * that is where the second test's friendly starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The right soft key pauses a friendly on screen 44: continue, restart, quit, and the forced-win cheat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameBInMatchMenuTest {

  @BeforeClass
  public static void startGameB() throws Exception {
    GameBMenu.start("suite.jad");
    GameBMenu.key(Phone.FIRE);       // language screen: English
  }

  private static void startFriendlyAndPause() throws Exception {
    GameBFriendlyMatchTest.startFriendly();
    GameBFriendlyMatchTest.waitForPhase(6, 32);
    pause();
  }

  private static void pause() throws Exception {
    GameBMenu.key(Phone.RIGHT_SOFT);
    waitForScreen(7, 44);
  }

  /**
   * Polls the canvas state and the menu screen together. A reflection failure inside the poll
   * becomes an AssertionError, because holds cannot throw checked exceptions.
   */
  private static void waitForScreen(final int state, final int screen) throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        try {
          return MatchCanvas.gameState == state && GameBMenu.screen() == screen;
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    }, 20000);
  }

  private static void waitForMatch() throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return MatchCanvas.gameState == 6;
      }
    }, 20000);
  }

  @Test
  public void continueRestartAndQuit() throws Exception {
    startFriendlyAndPause();
    GameBMenu.key(Phone.FIRE);       // continue: play goes on, no new kick-off
    waitForMatch();
    // Phase 1 is the kick-off, so any other phase shows that play resumed rather than restarted.
    assertTrue(GameBFriendlyMatchTest.phase() != 1);
    pause();
    GameBMenu.key(Phone.DOWN);       // restart: a new kick-off at 0-0
    GameBMenu.key(Phone.FIRE);
    waitForMatch();
    assertEquals(1, GameBFriendlyMatchTest.phase());
    assertEquals(1, MatchCanvas.players[0][2][20]);
    assertEquals(0, GameBFriendlyMatchTest.teams()[0][5] + GameBFriendlyMatchTest.teams()[1][5]);
    GameBFriendlyMatchTest.waitForPhase(6, 32);
    pause();
    // Three downs from continue reach quit. The first FIRE opens confirmation screen 8, and the
    // second answers yes.
    for (int i = 0; i < 3; i++) {    // quit match, then yes: back to the play menu
      GameBMenu.key(Phone.DOWN);
    }
    GameBMenu.key(Phone.FIRE);
    assertEquals(8, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);
    waitForScreen(4, 9);
    // Leaves the play menu for the main menu, which is where the next test's startFriendly expects
    // to begin.
    GameBMenu.key(Phone.RIGHT_SOFT);
  }

  @Test
  public void theForcedWinCheatEndsTheMatchFiveNil() throws Exception {
    startFriendlyAndPause();
    int[] keys = {Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.DOWN, Phone.RIGHT};
    for (int i = 0; i < keys.length; i++) {
      GameBMenu.key(keys[i]);
    }
    waitForScreen(4, 42);
    assertEquals(5, MenuSystem.statValues[0]);
    assertEquals(0, MenuSystem.statValues[1]);
    assertFalse(MenuSystem.cheatActive[0]);
  }
}

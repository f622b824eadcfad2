/*
 * Starts a friendly from the selector and checks the match clock in the in-match menu. The clock
 * stands during the pause and runs after resume. After the team page, the clock and score carry
 * on. Quitting returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;

import org.junit.Test;

/** The in-match menu (menu 3) of a friendly started from the selector. */
public class GameAPauseTest {

  static int clock() throws Exception {
    // Turns the engine's private minutes and seconds into seconds; for example, 1 minute 25
    // seconds gives 85.
    return (Integer) GameAMatchTest.field("elapsedMinutes") * 60 + (Integer) GameAMatchTest.field("elapsedSeconds");
  }

  static void waitForClockPast(final int seconds) throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        try {
          // Requires state 6, so a clock past the mark but still paused does not count;
          // reflection's checked exceptions cannot leave holds(), so they are wrapped.
          return GameEngine.currentState == 6 && clock() > seconds;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }, 20000);
  }

  @Test
  public void pauseStopsTheClockResumeRunsItTheTeamPageComesBackToTheSameMatchAndQuitLeavesForTheMainMenu() throws Exception {
    GameAMatchTest.startAFriendly();
    GameAMatchTest.kickOff();
    waitForClockPast(20);

    GameAMatchTest.hold(Phone.LEFT_SOFT);
    GameAMenus.waitMenu(3, 0);
    int paused = clock();
    Thread.sleep(1000);
    assertEquals("the clock stands in the pause", paused, clock());
    Phone.press(Phone.FIRE); // resume
    waitForClockPast(paused);

    // team (command 3) opens menu 1's page 4; back (command 4) loads the same match again
    GameAMatchTest.hold(Phone.LEFT_SOFT);
    GameAMenus.key(Phone.DOWN, 0);
    GameAMenus.key(Phone.DOWN, 0);
    // Plants a score of 3 for side 0 before the team page, so the check after the reload shows it
    // was kept.
    GameEngine.counters[0][8] = 3;
    int left = clock();
    Phone.press(Phone.FIRE);
    GameAMenus.waitPage(4);
    Phone.press(Phone.RIGHT_SOFT);
    GameAMenus.waitState(6);
    // At least, not equal, since play runs again before the clock is read.
    assertTrue("the clock goes on from " + left + ", not " + clock(), clock() >= left);
    assertEquals("the score is kept", 3, GameEngine.counters[0][8]);

    GameAMatchTest.hold(Phone.LEFT_SOFT);
    GameAMenus.key(Phone.UP, 0); // quit match
    Phone.press(Phone.FIRE);
    GameAMenus.waitPage(1);
  }
}

import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import org.junit.Test;

/** Game A's practice (game mode 2) and round challenge (mode 4) from the selector's training menu: how each starts and ends. */
public class GameATrainingTest {

  @Test
  public void practiceAndTheChallengeStartTheirPlayAndEndThroughThePause() throws Exception {
    GameAMenus.toMainMenu();
    GameAMenus.training(0);
    GameAMenus.waitState(6);
    assertEquals(2, GameEngine.gameMode);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.keyState == 1; // practice opens with the kick-off sequence
      }
    }, 5000);
    pauseAndQuit(0, Phone.UP); // modes 1 and 2 pause on menu 3's page 0: quit is its last item

    GameAMenus.training(2);
    GameAMenus.waitState(6);
    assertEquals(4, GameEngine.gameMode);
    // The next frame's resetRound puts the ball at a random spot before goal, side 0 to take it:
    // the free kick's set-up (131072) and at once its aiming (65536), the taker on the ball.
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.keyState == 65536;
      }
    }, 5000);
    int[] ball = (int[]) GameAMatchTest.field("playerState");
    assertEquals(0, GameAMatchTest.get("currentSide"));
    assertEquals(GameAMatchTest.field("fieldWidthScaled"), ball[0]);
    assertEquals(GameAMatchTest.field("fieldHeightScaled"), ball[1]);
    assertEquals(12, ((int[]) GameAMatchTest.field("activeUnit"))[25]);
    pauseAndQuit(5, Phone.DOWN); // the other modes pause on page 5: resume, quit
  }

  private static void pauseAndQuit(int page, int toQuit) throws Exception {
    Phone.display().keyPressed(Phone.LEFT_SOFT); // held until the frame takes it
    GameAMenus.waitState(7);
    Phone.display().keyReleased(Phone.LEFT_SOFT);
    GameAMenus.waitMenu(3, page);
    GameAMenus.key(toQuit, page);
    Phone.press(Phone.FIRE);
    GameAMenus.waitMenu(1, 1);
  }
}

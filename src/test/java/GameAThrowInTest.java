import com.cyreria.Phone;

import org.junit.Test;

/** The match's throw-in: taken by the computer, and by the player with 4/6 then 5, whatever the heading left behind. */
public class GameAThrowInTest {

  static void waitForThrowIn(final boolean taken) throws InterruptedException {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        int[] taker = GameAMatchTest.activeUnit();
        return GameEngine.keyState == (taken ? 64 : 256) && (taken || taker != null && taker[25] == 12);
      }
    }, 20000);
  }

  /** Sends the ball over the left touchline until the player's side (0) has the throw-in; throw-ins alternate, so
   *  the computer's are taken on the way. Then the key given turns the taker and 5 throws. */
  static void throwIn(int[] ball, int key) throws Exception {
    do {
      GameAMatchTest.waitForMatchState(64, 20000);
      ball[10] = 0;
      ball[0] = 1 << 16;
      ball[1] = 80 << 16;
      ball[2] = ball[4] = ball[5] = 0;
      ball[3] = -(6 << 16);
      waitForThrowIn(false);
      ball[19] = 192; // the heading left behind points off the pitch (-x)
      if (GameAMatchTest.get("currentSide") == 1) {
        waitForThrowIn(true);
      }
    } while (GameAMatchTest.get("currentSide") == 1);
    GameAMatchTest.hold(key);
    // 5 tapped (held over 50 of the meter it would look for a far mate, straight ahead only)
    for (int i = 0; i < 3 && GameEngine.keyState == 256; i++) {
      Phone.display().keyPressed(Phone.FIRE);
      Thread.sleep(100);
      Phone.display().keyReleased(Phone.FIRE);
      Thread.sleep(500);
    }
    waitForThrowIn(true);
  }

  @Test
  public void aThrowInIsTakenWhenTheLastHeadingPointsOffThePitch() throws Exception {
    GameAMatchTest.startAFriendly();
    GameAMatchTest.kickOff();
    int[] ball = (int[]) GameAMatchTest.field("playerState");
    throwIn(ball, Phone.RIGHT); // 6: towards the pitch
    // the away side's view is turned by half a round: there 4 points towards the pitch
    GameEngine.mirrored = true;
    throwIn(ball, Phone.LEFT);
  }
}

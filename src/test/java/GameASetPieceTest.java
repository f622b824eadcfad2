import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;

import org.junit.Test;

/** The match's set pieces: a free kick aimed high, given spin and power and taken through keys, gives play back. */
public class GameASetPieceTest {

  @Test
  public void aFreeKickAimedHighIsTakenThroughKeysBackIntoLivePlay() throws Exception {
    GameAMatchTest.startAFriendly();
    GameAMatchTest.kickOff();
    // the ball rests out of reach; then side 1 fouls side 0 at (48, 125), by the foul's own fields
    int[] ball = (int[]) GameAMatchTest.field("playerState");
    ball[10] = 0;
    ball[0] = 1 << 16;
    ball[1] = 80 << 16;
    ball[2] = ball[3] = ball[4] = ball[5] = 0;
    Thread.sleep(300);
    GameAMatchTest.set("lastHitSide", 0);
    GameAMatchTest.set("fieldWidthScaled", 48 << 16);
    GameAMatchTest.set("fieldHeightScaled", 125 << 16);
    GameAMatchTest.set("attackMode", 2);
    GameAMatchTest.set("attackDelay", 1);
    GameAMatchTest.waitForMatchState(65536, 30000);
    int[] aim = (int[]) GameAMatchTest.field("ballFlight");
    for (int i = 0; i < 40 && aim[2] == 0; i++) {
      GameAMatchTest.hold(Phone.LEFT); // along the pitch to the goal line, then up
    }
    assertTrue("the aim rises", aim[2] > 0);
    GameAMatchTest.hold(Phone.RIGHT_SOFT); // to the spin
    GameAMatchTest.hold(Phone.RIGHT_SOFT); // to the power
    GameAMatchTest.hold(Phone.RIGHT_SOFT); // charged and struck
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.keyState == 128 || GameEngine.keyState == 64;
      }
    }, 5000);
  }
}

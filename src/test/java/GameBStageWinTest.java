import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import org.junit.Test;

/** A stage match played and won adds its points breakdown to the budget and moves the stage on. */
public class GameBStageWinTest {

  @Test
  public void aStageMatchWinAddsItsPointsToTheBudget() throws Exception {
    GameBMenu.newCareer();
    MenuSystem.matchOptions[2] = 1;  // one goal wins
    GameBMenu.key(Phone.FIRE);       // stage 0 -> stage hub (28)
    GameBMenu.key(Phone.FIRE);       // match -> line-up (35)
    GameBMenu.key(Phone.FIRE);       // -> versus (36)
    assertEquals(36, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);       // start
    assertEquals(18, MenuSystem.gameMode);
    GameBFriendlyMatchTest.waitForPhase(6, 1);
    GameBFriendlyMatchTest.scoreFromKickOff();
    GameBFriendlyMatchTest.waitForResults();
    int[] stats = MenuSystem.statValues;
    assertEquals(1, stats[0]);
    assertEquals(0, stats[1]);
    GameBMenu.key(Phone.FIRE);       // results -> points (43)
    assertEquals(43, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);       // -> stage hub
    assertEquals(28, GameBMenu.screen());
    // 1 goal x 10, tackles x 7, seconds of passing x 4, tricks x 50, and 300 for the win.
    assertEquals(2000 + 10 + stats[4] * 7 + stats[6] * 4 + stats[10] * 50 + 300, GameBMenu.get("budget"));
    assertEquals(1, ((int[]) GameBMenu.value("stageWins"))[0]);
    assertEquals(1, ((int[]) GameBMenu.value("stageOpponent"))[0]);
  }
}

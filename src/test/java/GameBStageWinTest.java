import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import java.lang.reflect.Field;

import org.junit.Test;

/** B5: a won stage match adds its points breakdown to the budget and moves the stage on. */
public class GameBStageWinTest {

  @Test
  public void aStageMatchWinAddsItsPointsToTheBudget() throws Exception {
    GameBMenu.newCareer();
    GameBMenu.key(Phone.FIRE);       // stage 0 -> stage hub (28)
    GameBMenu.key(Phone.FIRE);       // match -> line-up (35)
    GameBMenu.key(Phone.FIRE);       // -> versus (36)
    assertEquals(36, GameBMenu.screen());
    assertEquals(18, MenuSystem.gameMode);

    // The match itself is not run here: its end is what the canvas does at full time, state 9 with the
    // team statistics: 3 goals to 1, 2 tackles, 5 s of passing, 1 trick.
    Field field = MatchCanvas.class.getDeclaredField("teamState");
    field.setAccessible(true);
    int[][] teamState = (int[][]) field.get(null);
    teamState[0][5] = 3;
    teamState[1][5] = 1;
    teamState[0][11] = 2;
    teamState[0][6] = 5000;
    teamState[0][14] = 1;
    com.cyreria.Selector.display.callSerially(new Runnable() {
      public void run() {
        MatchCanvas.setState(9);
      }
    });
    Phone.settle();
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return MatchCanvas.gameState == 4;
      }
    }, 20000);
    assertEquals(42, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);       // results -> points (43)
    assertEquals(43, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);       // -> stage hub
    assertEquals(28, GameBMenu.screen());
    // 3 goals x 10 + 2 tackles x 7 + 5 passes x 4 + 1 trick x 50 + 300 for the win.
    assertEquals(2000 + 414, GameBMenu.get("budget"));
    assertEquals(1, ((int[]) GameBMenu.value("stageWins"))[0]);
    assertEquals(1, ((int[]) GameBMenu.value("stageOpponent"))[0]);
  }
}

import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import org.junit.Test;

/** Game A's tutorial (game mode 5) from the selector's training menu: level 1's script from /res1_tutorial runs. */
public class GameATutorialTest {

  @Test
  public void theFirstLevelsScriptPlacesItsPlayersAndWaitsForAKey() throws Exception {
    GameAMenus.toMainMenu();
    GameAMenus.training(3);
    GameAMenus.waitState(6);
    assertEquals(5, GameEngine.gameMode);
    // Level 1: a player of side 0 on the ball at (48, 65), the ball at (48, 67), then wait for any key.
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameAMatchTest.get("scriptState") == 2;
      }
    }, 10000);
    assertEquals(1, GameAMatchTest.get("levelIndex2"));
    int[][][] units = (int[][][]) GameAMatchTest.field("units");
    int[] ball = (int[]) GameAMatchTest.field("playerState");
    assertEquals(48, units[0][9][0] >> 16);
    assertEquals(65, units[0][9][1] >> 16);
    assertEquals(48, ball[0] >> 16);
    assertEquals(67, ball[1] >> 16);
    // The key-wait opens menu 3's page 2 with the lesson line: text 20, entry the level.
    assertEquals(2, MenuRenderer.currentPage);
    assertEquals(20, MenuRenderer.variables[2]);
    assertEquals(1, MenuRenderer.variables[3]);

    // A key held down ends the level; level 2 follows.
    Phone.display().keyPressed(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameAMatchTest.get("levelIndex2") == 2;
      }
    }, 5000);
    Phone.display().keyReleased(Phone.FIRE);
  }
}

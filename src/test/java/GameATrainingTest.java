import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import org.junit.Test;

/** Game A's practice (game mode 2) from the selector's training menu: how it starts and ends. */
public class GameATrainingTest {

  @Test
  public void practiceStartsItsPlayAndEndsThroughThePause() throws Exception {
    GameAMenus.toMainMenu();
    GameAMenus.training(0);
    GameAMenus.waitState(6);
    assertEquals(2, earthworm.gameMode);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return earthworm.keyState == 1; // practice opens with the kick-off sequence
      }
    }, 5000);
    pauseAndQuit(0, Phone.UP); // modes 1 and 2 pause on menu 3's page 0: quit is its last item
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

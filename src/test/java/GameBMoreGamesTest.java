import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyreria.Phone;

import org.junit.Test;

/** With Game2-MoreGames_Impl the main menu offers more games (item 4, static page 12); exit ends FIFAStreet2. */
public class GameBMoreGamesTest {

  @Test
  public void moreGamesIsOfferedWhenAskedForAndExitEndsTheGame() throws Exception {
    GameBMenu.start("src/test/resources/more-games.jad");
    GameBMenu.key(Phone.FIRE);       // language screen: English
    GameBMenu.key(Phone.UP);         // main menu: up wraps to exit (5), then to more games (4)
    GameBMenu.key(Phone.UP);
    assertEquals(4, GameBMenu.selected());
    GameBMenu.key(Phone.FIRE);
    assertEquals(12, GameBMenu.screen());
    GameBMenu.key(Phone.RIGHT_SOFT);
    assertEquals(0, GameBMenu.screen());
    GameBMenu.key(Phone.UP);
    GameBMenu.key(Phone.FIRE);       // exit
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return FIFAStreet2.game == null;
      }
    }, 5000);
    assertEquals(8, MatchCanvas.gameState);
    assertNull(FIFAStreet2.game);
  }
}

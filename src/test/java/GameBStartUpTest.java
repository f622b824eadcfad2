import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;

import org.junit.Test;

/** On a first run Game B goes from its logos through the language screen to the main menu and its music. */
public class GameBStartUpTest {

  @Test
  public void firstRunPicksALanguageThenShowsTheMainMenu() throws Exception {
    GameBMenu.start("suite.jad");
    assertEquals(2, GameBMenu.screen());
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.FIRE);
    assertEquals(0, GameBMenu.screen());
    assertEquals(1, MenuSystem.languageIndex);
    assertTrue(MusicPlayer.isEnabled());
    assertTrue(FIFAStreet2.menuMusicStarted);
    // Without Game2-MoreGames_Impl the more-games item (4) is skipped: up from the first item wraps to exit (5),
    // and up again goes to 3.
    GameBMenu.key(Phone.UP);
    assertEquals(5, GameBMenu.selected());
    GameBMenu.key(Phone.UP);
    assertEquals(3, GameBMenu.selected());
  }
}

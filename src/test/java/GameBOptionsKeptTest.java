import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyreria.Phone;

import org.junit.Test;

/** Sound and language chosen in the options are kept in record store "rmsData" across runs. */
public class GameBOptionsKeptTest {

  @Test
  public void soundAndLanguageSurviveARestart() throws Exception {
    GameBMenu.start("suite.jad");
    GameBMenu.key(Phone.FIRE);       // language screen: English
    GameBMenu.key(Phone.DOWN);       // options
    GameBMenu.key(Phone.FIRE);
    GameBMenu.key(Phone.DOWN);       // sound: off
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.LEFT);
    assertFalse(MusicPlayer.isEnabled());
    GameBMenu.key(Phone.DOWN);       // language: Deutsch
    GameBMenu.key(Phone.FIRE);
    assertEquals(3, GameBMenu.screen());
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.FIRE);
    assertEquals(0, GameBMenu.screen());
    GameBMenu.key(Phone.UP);         // exit saves the progress and ends the game
    GameBMenu.key(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return FIFAStreet2.game == null;
      }
    }, 5000);

    // Start-up again as far as the options go: a new VM starts with no language and sound on, and the menu
    // system's constructor reopens "rmsData" (in memory in the test emulator) and reads them back.
    MenuSystem.languageIndex = -1;
    MusicPlayer.setEnabled(true);
    new MenuSystem(null);
    assertEquals(2, MenuSystem.languageIndex);
    assertFalse(MusicPlayer.isEnabled());
  }
}

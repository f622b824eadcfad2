import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;

import org.junit.Test;

/** The match-settings screen's spinners change matchOptions and keep them within their bounds. */
public class GameBMatchSettingsTest {

  private static void assertWithinBounds() {
    int[] o = MenuSystem.matchOptions;
    assertTrue(o[0] >= 0 && o[0] <= 2 && o[3] >= 0 && o[3] <= 2);
    assertTrue(o[1] >= 0 && o[1] <= 10 && o[2] >= 1 && o[2] <= 10);
    assertTrue("goals to win above the handicap", o[2] > Math.abs(o[1] - 5));
  }

  @Test
  public void spinnersChangeTheOptionsWithinBounds() throws Exception {
    GameBMenu.start("suite.jad");
    GameBMenu.key(Phone.FIRE);       // language screen: English
    GameBMenu.key(Phone.DOWN);       // main menu: options
    GameBMenu.key(Phone.FIRE);
    GameBMenu.key(Phone.FIRE);       // options: match settings
    assertEquals(4, GameBMenu.screen());
    GameBMenu.key(Phone.LEFT);       // difficulty wraps from 0 to 2
    assertEquals(2, MenuSystem.matchOptions[0]);
    GameBMenu.key(Phone.DOWN);
    for (int i = 0; i < 7; i++) {    // handicap down to its bound; goals to win pushed above it
      GameBMenu.key(Phone.LEFT);
      assertWithinBounds();
    }
    assertEquals(0, MenuSystem.matchOptions[1]);
    assertEquals(6, MenuSystem.matchOptions[2]);
    GameBMenu.key(Phone.DOWN);
    for (int i = 0; i < 12; i++) {   // goals to win down to 1 pulls the handicap back towards even
      GameBMenu.key(Phone.LEFT);
      assertWithinBounds();
    }
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.RIGHT);      // ball
    assertArrayEquals(new int[] {2, 5, 1, 1}, MenuSystem.matchOptions);
  }
}

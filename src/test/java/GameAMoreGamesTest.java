/*
 * Checks that, with a descriptor asking for the more games entry, the about page shows the
 * descriptor's version, and that choosing more games ends the game and posts a message ending with
 * the descriptor's URI. The emulator's message listener collects these messages, and
 * GameAMenuTest's helpers drive each key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** About and more games with a descriptor that asks for the more games entry. */
public class GameAMoreGamesTest {

  @Test
  public void aboutShowsTheVersionAndMoreGamesOpensTheDescriptorsUriAndEndsTheGame() throws Exception {
    // A Vector, whose methods are synchronized, so the listener can add while the waiting
    // condition reads.
    final List<String> messages = new Vector<String>();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        messages.add(text);
      }
    });
    Phone.start("src/test/resources/game-a-more-games.jad");
    GameAMenuTest.keys(Phone.FIRE);
    GameAMenuTest.waitForPage(2, 1);
    // Fire takes the first entry of the language list, then answers the sound prompt with its
    // highlighted choice.
    GameAMenuTest.keys(Phone.FIRE);
    GameAMenuTest.waitForPage(2, 0);
    GameAMenuTest.keys(Phone.FIRE);
    GameAMenuTest.waitForPage(1, 2); // Game1-MoreGames_Impl: WAP with a URI: the main page with more games

    GameAMenuTest.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    GameAMenuTest.waitForPage(1, 5);
    // The version is kept as three separate numbers in variables 200 to 202, so they are joined
    // with dots before comparing.
    assertEquals("Game1-MIDlet-Version 2.7.13", "2.7.13", MenuRenderer.variables[200] + "."
        + MenuRenderer.variables[201] + "." + MenuRenderer.variables[202]);
    GameAMenuTest.keys(Phone.FIRE);
    GameAMenuTest.waitForPage(1, 2);

    GameAMenuTest.keys(Phone.UP, Phone.UP, Phone.FIRE); // more games, above exit
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        // Both must hold: the game has ended, and the message has arrived.
        return FIFA2007.game == null && !messages.isEmpty();
      }
    }, 5000);
    assertTrue(messages.toString(), messages.get(0).endsWith(" http://more-games.invalid/a"));
  }
}

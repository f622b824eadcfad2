/*
 * Starts the suite, chooses the selector's first entry, and waits until that entry's game canvas
 * is the one shown and the engine has reached state 2.
 */
import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;
import com.cyreria.Selector;

import org.junit.Test;

public class GameAStartTest {

  @Test
  public void choosingGameAStartsItsCanvasAndShowsTheLogos() throws Exception {
    Phone.start("suite.jad");
    assertEquals("the selector's first entry is Game A", 0, Selector.selectedMIDlet);

    Phone.press(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        // The game must exist and must also be the displayable currently shown.
        return FIFA2007.game != null && Phone.current() == FIFA2007.game;
      }
    }, 5000);
    // state 0 loads the tables, then state 2 shows the logos one after another
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 2;
      }
    }, 10000);
  }
}

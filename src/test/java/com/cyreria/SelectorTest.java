package com.cyreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectorTest {

  @Test
  public void listsTheGamesMovesTheHighlightAndStartsTheChosenGame() throws Exception {
    // The first entry's icon is not in the archive: the selector still starts and lists it.
    Phone.start("src/test/resources/selector-test.jad");
    assertTrue(Phone.current() instanceof SelectorCanvas);
    assertEquals(0, Selector.selectedMIDlet);

    Phone.press(Phone.DOWN);
    assertEquals(1, Selector.selectedMIDlet);
    Phone.press(Phone.DOWN);
    assertEquals("the highlight wraps over the two entries", 0, Selector.selectedMIDlet);

    // The first entry names no class: the menu comes back instead of the wait screen.
    final Object waiting = Phone.current();
    Phone.press(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return Phone.current() instanceof SelectorCanvas && Phone.current() != waiting;
      }
    }, 5000);
    assertFalse(Selector.gameStarted);

    Phone.press(Phone.UP);
    assertEquals(1, Selector.selectedMIDlet);

    Phone.press(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return ProbeGame.started != null;
      }
    }, 5000);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return Selector.gameStarted;
      }
    }, 5000);
  }
}

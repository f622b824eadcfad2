import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreria.Phone;
import com.cyreria.Selector;
import com.cyreria.SelectorCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Game A's start-up and front-end menus and exit, through the selector. */
public class GameAMenuTest {

  /** Waits until the page is shown and drawn: a page takes keys once drawn. */
  static void waitForPage(final int menu, final int page) throws InterruptedException {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 4 && MenuRenderer.menuId == menu
            && MenuRenderer.currentPage == page && MenuRenderer.frameCounter <= 0;
      }
    }, 20000);
  }

  /** Presses each key and waits until the menu's frame has taken it (state 4 keeps it until then). */
  static void keys(int... codes) throws InterruptedException {
    for (int code : codes) {
      Phone.press(code);
      Phone.waitFor(new Phone.Condition() {
        public boolean holds() {
          return GameEngine.inputFlags == 0;
        }
      }, 2000);
    }
  }

  static int storedRegister(String store, int n) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    byte[] record = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
    rs.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(record, 4 * n, 4)).readInt();
  }

  @Test
  public void firstRunAsksLanguageAndSoundOptionsAreSavedOnExitAndTheLanguageComesBack() throws Exception {
    Phone.start("suite.jad");
    keys(Phone.FIRE);
    waitForPage(2, 1); // first run: the language list
    keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    waitForPage(2, 0); // the sound prompt, now in Italian
    assertEquals(3, MenuRenderer.currentLang);
    keys(Phone.DOWN, Phone.FIRE); // no sound
    waitForPage(1, 1); // the front end without more games: suite.jad has no Game1-MoreGames_Impl
    assertEquals("the language is stored at once", 3, storedRegister("menu30", 2));
    assertFalse(FifaSound.isEnabled());

    keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    waitForPage(1, 6);
    assertEquals("options show the prompt's sound", 0, MenuRenderer.variables[0]);
    assertEquals(3, MenuRenderer.variables[2]);
    keys(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT); // sound on, Spanish, back
    waitForPage(1, 1);
    assertEquals(4, MenuRenderer.currentLang);
    assertTrue(FifaSound.isEnabled());

    RecordStore.deleteRecordStore("menu1"); // exit must write both stores again
    RecordStore.deleteRecordStore("menu30");
    keys(Phone.UP, Phone.FIRE); // exit
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return FIFA2007.game == null;
      }
    }, 5000);
    assertEquals("sound", 1, storedRegister("menu1", 0));
    assertEquals("language", 4, storedRegister("menu1", 2));
    assertEquals("language", 4, storedRegister("menu30", 2));

    // Restart in this JVM: the selector again in the same emulator, the same record stores; the
    // menu's page number starts at 0 as in a new VM (the first enterPage leaves the page it holds).
    MenuRenderer.currentPage = 0;
    Field started = Selector.class.getDeclaredField("samStarted");
    started.setAccessible(true);
    started.setBoolean(null, false);
    Selector.display = null;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return Selector.display != null && Phone.current() instanceof SelectorCanvas;
      }
    }, 10000);
    keys(Phone.FIRE);
    waitForPage(2, 0); // no language list: straight to the sound prompt, in Spanish
    assertEquals(4, MenuRenderer.currentLang);
    keys(Phone.FIRE);
    waitForPage(1, 1);
  }
}

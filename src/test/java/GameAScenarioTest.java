import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import com.cyreria.Phone;

import org.junit.Test;

/** Game A's scenarios through the selector and the menus: the chosen scenario's teams, minute and score go to the match. */
public class GameAScenarioTest {

  @Test
  public void aScenarioStartsWithItsScoreAndMinute() throws Exception {
    GameAMenus.toMainMenu();
    GameAMenus.key(Phone.DOWN, 1);
    GameAMenus.key(Phone.DOWN, 1);
    GameAMenus.key(Phone.FIRE, 21);
    GameAMenus.key(Phone.DOWN, 21); // scenario 2: division 4's fifth team against division 1's first, 0-1 at 22'
    assertEquals(2, MenuRenderer.variables[4]);
    assertEquals("22", text(2));
    assertEquals("0 - 1", text(3));
    GameAMenus.key(Phone.FIRE, 24);
    GameAMenus.key(Phone.FIRE, 7); // play: a scenario match (register 172 = 3), then difficulty
    assertEquals(3, MenuRenderer.registers[172]);
    assertEquals(1, MenuRenderer.registers[231]);
    GameAMenus.key(Phone.FIRE, 15);
    GameAMenus.key(Phone.DOWN, 15);
    GameAMenus.key(Phone.FIRE, 16);
    GameAMenus.key(Phone.DOWN, 16);
    GameAMenus.key(Phone.FIRE, 17);
    GameAMenus.key(Phone.UP, 17);
    GameAMenus.key(Phone.FIRE, 0);
    GameAMenus.key(Phone.UP, 0);
    Phone.press(Phone.FIRE); // play
    GameAMenus.waitState(6);

    // The match holds the scenario's state: score 0-1, first half, minute 22 (startMatch applies it).
    Field f = GameEngine.class.getDeclaredField("values");
    f.setAccessible(true);
    int[] values = (int[]) f.get(null);
    assertEquals("home goals", 0, values[0]);
    assertEquals("away goals", 1, values[1]);
    assertEquals("period", 1, values[2]);
    assertEquals("minute", 22, values[3]);
    assertEquals("a match, not a league round", 2, GameEngine.turnOwner);
  }

  private static String text(int entry) {
    char[] buf = new char[64];
    return new String(buf, 0, MenuRenderer.expandText(buf, 0, 255, entry));
  }
}

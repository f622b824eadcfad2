import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import com.cyreria.Phone;

import org.junit.Test;

/** Game A's league through the selector and the menus: a round decided, the table, and the table read back. */
public class GameALeagueTest {

  @Test
  public void aRoundUpdatesTheSortedTableWhichIsReadBackFromTheStore() throws Exception {
    GameAMenus.toMainMenu();
    GameAMenus.key(Phone.DOWN, 1);
    GameAMenus.key(Phone.FIRE, 10); // league: division 1 (22 teams), its first team
    GameAMenus.key(Phone.DOWN, 10);
    GameAMenus.key(Phone.DOWN, 10);
    GameAMenus.key(Phone.FIRE, 8); // start season, then difficulty
    GameAMenus.key(Phone.FIRE, 14);
    GameAMenus.key(Phone.FIRE, 28);
    assertEquals("the season is under way", 1, MenuRenderer.registers[162]);
    assertEquals(22, MenuRenderer.registers[171]);
    Phone.press(Phone.FIRE); // play
    GameAMenus.waitState(6);

    // The player's side wins 3-1; the period that ends the match sends the menu to the results.
    FIFA2007.game.stopThread();
    Thread.sleep(300);
    assertEquals("a league match", 1, GameEngine.turnOwner);
    GameEngine.counters[0][8] = 3;
    GameEngine.counters[1][8] = 1;
    GameEngine.controlScheme = 2;
    Method end = GameEngine.class.getDeclaredMethod("advanceScheme");
    end.setAccessible(true);
    end.invoke(null);
    FIFA2007.game.startThread();
    GameAMenus.waitPage(23);

    int[] r = MenuRenderer.registers;
    assertEquals("points", 3, r[30]);
    assertEquals("won", 1, r[31]);
    assertEquals("goal difference", 2, r[34]);
    int won = 0, lost = 0, drawn = 0, difference = 0;
    for (int team = 0; team < 22; team++) {
      assertEquals("one game each", 1, r[31 + team * 5] + r[32 + team * 5] + r[33 + team * 5]);
      won += r[31 + team * 5];
      drawn += r[32 + team * 5];
      lost += r[33 + team * 5];
      difference += r[34 + team * 5];
      assertEquals(3 * r[31 + team * 5] + r[32 + team * 5], r[30 + team * 5]);
    }
    assertEquals(won, lost);
    assertEquals(0, drawn % 2);
    assertEquals(0, difference);

    GameAMenus.key(Phone.FIRE, 14);
    assertEquals("the next round", 1, r[163]);
    GameAMenus.key(Phone.DOWN, 14);
    GameAMenus.key(Phone.FIRE, 22);
    int[] table = tableRows();

    // The menu reloads as after a match: it saves its registers and reads them back from "menu1".
    FIFA2007.game.stopThread();
    Thread.sleep(300);
    GameEngine.selectedIndex = -1;
    GameEngine.menuSelection = 4;
    GameEngine.changeState(3);
    FIFA2007.game.startThread();
    GameAMenus.waitPage(1);
    GameAMenus.key(Phone.DOWN, 1);
    GameAMenus.key(Phone.FIRE, 14); // the season goes on at the hub
    assertEquals(1, MenuRenderer.registers[163]);
    GameAMenus.key(Phone.DOWN, 14);
    GameAMenus.key(Phone.FIRE, 22);
    int[] again = tableRows();
    for (int i = 0; i < table.length; i++) {
      assertEquals("row value " + i, table[i], again[i]);
    }
  }

  /** The table page's rows (team, points, won, drawn, lost, goal difference), checked to be in order. */
  private static int[] tableRows() {
    int[] v = MenuRenderer.variables;
    int[] rows = new int[22 * 6];
    boolean[] seen = new boolean[22];
    for (int i = 0; i < 22; i++) {
      System.arraycopy(v, 10 + i * 6, rows, i * 6, 6);
      assertTrue("each team once", !seen[v[10 + i * 6]]);
      seen[v[10 + i * 6]] = true;
      if (i > 0) {
        int points = v[11 + i * 6], above = v[11 + (i - 1) * 6];
        assertTrue("sorted by points", above >= points);
        assertTrue("then by goal difference", above > points || v[15 + (i - 1) * 6] >= v[15 + i * 6]);
      }
    }
    assertEquals("the winner leads", 3, v[11]);
    return rows;
  }
}

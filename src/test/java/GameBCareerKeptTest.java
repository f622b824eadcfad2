import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new career (name, skill points, team name, squad of seven) is saved to "rmsData" and read back. */
public class GameBCareerKeptTest {

  @Test
  public void aNewCareerIsSavedAndReadBack() throws Exception {
    GameBMenu.newCareer();
    assertEquals(27, GameBMenu.screen());
    assertEquals(1, GameBMenu.get("teamCreated"));
    int[][] squad = (int[][]) GameBMenu.value("squad");
    // The pool fills the squad by position: its first goalkeeper, then two of each other position.
    assertEquals(17, squad[0][0]);
    assertEquals(0, squad[0][1]);
    assertEquals(18, squad[1][0]);

    // Read back as start-up does: the menu system's constructor reopens the store.
    GameBMenu.set("teamCreated", Integer.valueOf(0));
    GameBMenu.set("budget", Integer.valueOf(0));
    GameBMenu.set("squad", new int[8][8]);
    new MenuSystem(null);
    assertEquals(1, GameBMenu.get("teamCreated"));
    assertEquals(2000, GameBMenu.get("budget"));
    assertEquals(17, ((int[][]) GameBMenu.value("squad"))[0][0]);
  }
}

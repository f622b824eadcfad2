import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import org.junit.Test;

/** The career wipe (options, screen 7, action 14) clears the career and saves the cleared state. */
public class GameBCareerWipeTest {

  @Test
  public void theWipeClearsTheCareer() throws Exception {
    GameBMenu.newCareer();
    GameBMenu.key(Phone.RIGHT_SOFT); // stages -> play
    GameBMenu.key(Phone.RIGHT_SOFT); // play -> main menu
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.FIRE);       // options
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.FIRE);       // reset career?
    assertEquals(7, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);       // yes
    assertEquals(1, GameBMenu.screen());
    assertEquals(0, GameBMenu.get("teamCreated"));
    assertEquals(0, ((int[][]) GameBMenu.value("squad"))[0][0]);

    GameBMenu.set("teamCreated", Integer.valueOf(1));
    new MenuSystem(null);            // the store holds the wiped career
    assertEquals(0, GameBMenu.get("teamCreated"));
  }
}

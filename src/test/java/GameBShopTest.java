import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import org.junit.Test;

/** Buying a shop offer spends the budget and places the player in the squad. */
public class GameBShopTest {

  @Test
  public void aPurchaseSpendsTheBudgetAndPlacesThePlayer() throws Exception {
    GameBMenu.newCareer();
    GameBMenu.key(Phone.FIRE);       // stage 0 -> stage hub
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.FIRE);       // team menu (30)
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.FIRE);       // shop (33)
    assertEquals(33, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);       // first offer, a goalkeeper at 200: pay?
    GameBMenu.key(Phone.FIRE);       // yes -> placing (34)
    assertEquals(34, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);       // in goal: swap?
    GameBMenu.key(Phone.FIRE);       // yes -> squad (32)
    assertEquals(32, GameBMenu.screen());
    assertEquals(2000 - 200, GameBMenu.get("budget"));
    assertEquals(33, ((int[][]) GameBMenu.value("squad"))[0][0]);
  }
}

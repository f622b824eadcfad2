import static org.junit.Assert.assertFalse;

import com.cyreria.Phone;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The match's walk-on: the caption names each walker the camera follows. */
public class GameAWalkOnTest {

  /** The caption's yellow pixels around the screen's middle, painted while the walk-on follows the given slot. */
  static boolean[] caption(final int walker) throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.keyState == 2 && GameAMatchTest.get("animIndex") == walker;
      }
    }, 20000);
    FIFA2007.game.stopThread();
    Thread.sleep(300);
    Image screen = Image.createImage(176, 208);
    FIFA2007.game.paint(screen.getGraphics());
    FIFA2007.game.startThread();
    int[] rgb = new int[176 * 30];
    screen.getRGB(rgb, 0, 176, 0, 80, 176, 30);
    boolean[] yellow = new boolean[rgb.length];
    for (int i = 0; i < rgb.length; i++) {
      yellow[i] = (rgb[i] & 0xFFFFFF) == 0xFFDC00;
    }
    return yellow;
  }

  @Test
  public void twoWalkersGetTheirOwnNames() throws Exception {
    GameAMatchTest.startAFriendly();
    boolean[] first = caption(1);
    boolean[] second = caption(2);
    assertFalse("the second walker's caption is his own", Arrays.equals(first, second));
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.cyreria.Phone;

import org.junit.Test;

/** The replay after a goal, with its step / pause / leave keys, in a friendly started from the selector. */
public class GameAReplayTest {

  @Test
  public void aGoalLeadsToTheReplayWhoseKeysStepPauseAndLeave() throws Exception {
    startFriendly();
    // kick-off taken: live play records a frame of the view on every paint
    FIFA2007.game.stopThread();
    Thread.sleep(300);
    call("enterState", 64, 0);
    FIFA2007.game.startThread();
    Thread.sleep(1500);

    // the ball crosses the goal line between the posts
    FIFA2007.game.stopThread();
    Thread.sleep(300);
    int[] ball = (int[]) field("playerState").get(null);
    ball[0] = 48 << 16;
    ball[1] = 1 << 16;
    ball[2] = 0;
    ball[3] = 0;
    ball[4] = -2 << 16;
    ball[5] = 0;
    FIFA2007.game.startThread();
    // a goal (32, or 8388608 for the other end's side) stops play
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.keyState == 32 || GameEngine.keyState == 8388608;
      }
    }, 3000);
    waitForKeyState(2097152, 12000);

    // the replay plays the recorded frames from a frame header onwards
    short[] frames = (short[]) field("fieldTable").get(null);
    int first = position();
    assertEquals("the replay starts on a frame header", -32768, frames[first]);
    Thread.sleep(500);
    assertTrue("playback moves on", position() != first);

    // right steps forward and pauses, fire resumes, left steps back and pauses
    int before = position();
    hold(Phone.RIGHT);
    assertTrue("right pauses", paused());
    assertTrue("right steps", position() != before);
    hold(Phone.FIRE);
    assertFalse("fire resumes", paused());
    hold(Phone.LEFT);
    assertTrue("left pauses", paused());
    int at = position();
    Thread.sleep(400);
    assertEquals("paused playback stays on its frame", at, position());

    // the left soft key leaves the replay for the kick-off it was shown before
    hold(Phone.LEFT_SOFT);
    waitForKeyState(8, 2000);
  }

  private static void startFriendly() throws Exception {
    Phone.start("suite.jad");
    Phone.press(Phone.FIRE);
    waitForMenu(2);
    // language list (first run), then no sound
    key(Phone.FIRE);
    key(Phone.DOWN);
    key(Phone.FIRE);
    waitForMenu(1);
    // friendly, its continue, difficulty, formation, style, set pieces, then play from the line-up
    key(Phone.FIRE);
    int[] downs = {4, 0, 1, 1, 3};
    for (int n : downs) {
      for (int i = 0; i < n; i++) {
        key(Phone.DOWN);
      }
      key(Phone.FIRE);
    }
    key(Phone.UP);
    key(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 6;
      }
    }, 15000);
  }

  private static void key(int keyCode) throws Exception {
    Phone.press(keyCode);
    Thread.sleep(300);
  }

  private static void waitForMenu(final int menu) throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == 4 && MenuRenderer.menuId == menu;
      }
    }, 15000);
    Thread.sleep(500);
  }

  private static void waitForKeyState(final int state, long millis) throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.keyState == state;
      }
    }, millis);
  }

  /** Holds a key over a few frames of the match loop, which reads the key bits once a frame. */
  private static void hold(int keyCode) throws Exception {
    Phone.display().keyPressed(keyCode);
    Thread.sleep(150);
    Phone.display().keyReleased(keyCode);
    Phone.settle();
    Thread.sleep(150);
  }

  private static int position() throws Exception {
    return field("recordIndex").getInt(null);
  }

  private static boolean paused() throws Exception {
    return field("paused").getBoolean(null);
  }

  private static Field field(String name) throws Exception {
    Field f = GameEngine.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static void call(String name, int a, int b) throws Exception {
    Method m = GameEngine.class.getDeclaredMethod(name, int.class, int.class);
    m.setAccessible(true);
    m.invoke(null, a, b);
  }
}

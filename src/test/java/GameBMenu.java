import com.cyreria.Phone;

import java.lang.reflect.Field;

/** Test helper: starts Game B from the selector, presses keys the way its frame loop reads them, reads menu state. */
final class GameBMenu {

  private GameBMenu() {
  }

  /** Starts the suite, chooses Game B and waits until its menu (canvas state 4) runs. */
  static void start(String jad) throws Exception {
    Phone.start(jad);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return MatchCanvas.gameState == 4;
      }
    }, 20000);
  }

  /**
   * Holds the key until the canvas has received it (keyPressed moves its idle deadline) and its frame loop has
   * taken it (MatchCanvas clears keyState before each menu update) and ended that frame in its sleep, then releases it.
   */
  static void key(int keyCode) throws Exception {
    final Field deadline = MatchCanvas.class.getDeclaredField("inputDeadline");
    deadline.setAccessible(true);
    final long before = deadline.getLong(null);
    Phone.display().keyPressed(keyCode);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        try {
          return deadline.getLong(null) != before;
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      }
    }, 5000);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return MatchCanvas.keyState == 0 || MatchCanvas.gameState == 8;
      }
    }, 5000);
    final Field thread = MatchCanvas.class.getDeclaredField("gameThread");
    thread.setAccessible(true);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        try {
          Thread loop = (Thread) thread.get(null);
          return loop == null || loop.getState() == Thread.State.TIMED_WAITING || loop.getState() == Thread.State.TERMINATED;
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      }
    }, 5000);
    Phone.display().keyReleased(keyCode);
    Phone.settle();
  }

  /** From the first-run language screen (English) through play, career, name, skills, team name and squad to stages. */
  static void newCareer() throws Exception {
    start("suite.jad");
    key(Phone.FIRE);
    key(Phone.FIRE);       // play
    key(Phone.DOWN);
    key(Phone.FIRE);       // career: without a team it goes to name entry (23)
    key(Phone.FIRE);       // name -> skill points
    key(Phone.FIRE);       // skill points -> team name
    key(Phone.FIRE);       // team name -> squad
    key(Phone.FIRE);       // squad: confirm?
    key(Phone.FIRE);       // yes -> stages (27)
  }

  static int screen() throws Exception {
    return get("screenId");
  }

  static int selected() throws Exception {
    return get("selectedItem");
  }

  static int get(String name) throws Exception {
    return ((Integer) value(name)).intValue();
  }

  static Object value(String name) throws Exception {
    Field field = MenuSystem.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  static void set(String name, Object value) throws Exception {
    Field field = MenuSystem.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}

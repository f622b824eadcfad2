import com.cyreria.Phone;

/** Test helper: drives Game A's menus by keys as a player does, waiting for each key to be handled. */
final class GameAMenus {

  private GameAMenus() {
  }

  /** Starts the suite, chooses Game A, takes the first-run language (English) and sound (yes). */
  static void toMainMenu() throws Exception {
    Phone.start("suite.jad");
    Phone.press(Phone.FIRE);
    waitMenu(2, 1);
    key(Phone.FIRE, 0);
    Phone.press(Phone.FIRE);
    waitPage(1);
  }

  /** From the main menu: training, the first team, then mode 0 practice, 1 shoot-out, 2 challenge or 3 tutorial, easy. */
  static void training(int mode) throws Exception {
    key(Phone.UP, 1);
    key(Phone.UP, 1);
    key(Phone.FIRE, 11);
    key(Phone.DOWN, 11);
    key(Phone.DOWN, 11);
    key(Phone.FIRE, 9);
    for (int i = 0; i < mode; i++) {
      key(Phone.DOWN, 9);
    }
    key(Phone.FIRE, 13);
    Phone.press(Phone.FIRE);
  }

  /** Presses a key in a menu page and waits until it is handled and the page shown is the given one. */
  static void key(int code, int page) throws Exception {
    int menu = MenuRenderer.menuId;
    Phone.press(code);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.inputFlags == 0;
      }
    }, 5000);
    waitMenu(menu, page);
  }

  static void waitPage(int page) throws Exception {
    waitMenu(1, page);
  }

  /** Waits until the menu's page is shown and drawn (a page takes keys once drawn), in the front end or the pause. */
  static void waitMenu(final int menu, final int page) throws Exception {
    try {
      Phone.waitFor(new Phone.Condition() {
        public boolean holds() {
          return (GameEngine.currentState == 4 || GameEngine.currentState == 7) && MenuRenderer.menuId == menu
              && MenuRenderer.currentPage == page && MenuRenderer.frameCounter <= 0;
        }
      }, 15000);
    } catch (AssertionError e) {
      throw new AssertionError("menu " + menu + " page " + page + " not reached: state " + GameEngine.currentState
          + ", menu " + MenuRenderer.menuId + " page " + MenuRenderer.currentPage);
    }
  }

  static void waitState(final int state) throws Exception {
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameEngine.currentState == state;
      }
    }, 15000);
  }
}

/*
 * Acts as the suite's real MIDlet: it reads the Game-n attributes into a list, shows their icons
 * as a menu on SelectorCanvas, and, when the canvas starts it as a thread, loads the chosen game
 * class and passes lifecycle calls on to it. Its static fields are the state shared with
 * GameMIDlet's helpers and the canvas. While a game runs, startApp, pauseApp and destroyApp
 * forward to it; destroyGameMIDlet clears the game and rebuilds the menu.
 */
package com.cyreria;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Selector extends MIDlet implements Runnable {

  public Selector() {
    minfo = new GameMIDletInfo[MAX_MIDLETS];
    selectedMIDlet = 0;
    gameStarted = false;
    canvas = new SelectorCanvas();
  }

  // MIDlet override

  protected void startApp() {
    midlet = this;
    display = Display.getDisplay(this);
    DebugPaint.setDebugString("selector startApp");

    // The menu is built only on the first start; later starts go to the running game, and a
    // restart while no game has started does nothing.
    if (!samStarted || gameStarted) {
      if (gameStarted) {
        gameMIDlet.startApp();
      } else {
        readMIDletInfo();
        initMenu();

        display.setCurrent(canvas);
      }
      samStarted = true;
    }
  }

  protected void pauseApp() {
    DebugPaint.setDebugString("selector pauseApp");

    if (gameStarted) {
      try {
        gameMIDlet.pauseApp();
      } catch (Exception e) {
          e.printStackTrace();
      }
    }
  }

  protected void destroyApp(boolean flag) {
    if (gameStarted) {
      try {
        gameMIDlet.destroyApp(flag);
      } catch (Exception e) {
          e.printStackTrace();
      }
    }
  }

  //----------------------------------------------------

  public GameMIDlet createGameMIDlet(String className) {
    System.out.println("Selector.createGameMIDlet");
    try {
      Object object = Class.forName(className).newInstance();
      if (!(object instanceof GameMIDlet)) {
        return null;
      }
      gameMIDlet = (GameMIDlet) object;
      return gameMIDlet;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public void runGameMidlet(GameMIDlet midlet) {
    try {
      midlet.startApp();
    } catch (Exception e) {
      e.printStackTrace();
      // A game whose startApp throws is dropped by nulling gameMIDlet, which run() checks in order
      // to return to the menu.
      gameMIDlet = null;
    }
  }

  public void destroyGameMIDlet() {
    gameStarted = false;
    gameMIDlet = null;
    showMenu();
  }

  private void showMenu() {
    // A fresh canvas is needed because run() nulled the old one; mcount is reset so readMIDletInfo
    // refills the list from index 0.
    canvas = new SelectorCanvas();
    mcount = 0;
    readMIDletInfo();
    initMenu();
    display.setCurrent( canvas );
  }

  //----------------------------------------------------

  private void initMenu() {
    Image[] images = new Image[mcount];
    for (int i = 0; i < mcount; i++) {
      Image image = null;
      try {
        image = Image.createImage(minfo[i].icon);
      } catch (Exception e) {
        System.out.println("Error creating '" + minfo[i].icon +
            "', please add it to JAR.");
        // A blank the size of the suite's icons keeps the entry, and the layout drawn from it, in the menu.
        image = Image.createImage(96, 40);
      }
      images[i] = image;
    }
    canvas.initSelectionMenu(images);
  }

  private void readMIDletInfo() {
    int i;
    // Attributes are read from Game-1 upward and stop at the first missing or empty one, so at
    // most 19 are read.
    for (i = 1; i < MAX_MIDLETS; i++) {
      String s = getAppProperty("Game-" + i);
      if (s == null || s.length() == 0) {
        break;
      }
      addMIDlet(new GameMIDletInfo(s));
    }
  }
  
  private void destroyMIDletInfo() {
    int i;
    for (i = 0; i < mcount; i++) {
      try {
        System.out.println(minfo[i].name+" "+minfo[i].icon+" "+minfo[i].classname);
        minfo[i].name = null;
        minfo[i].icon = null;
        minfo[i].classname = null;
        minfo[i] = null;
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println(i);
      }
    }
    System.gc();
  }

  private void addMIDlet(GameMIDletInfo mInfo) {
    // Grows by four slots when full; minfo starts with room for 20.
    if (mcount >= minfo.length) {
      GameMIDletInfo tminfo[] = new GameMIDletInfo[mcount + 4];
      System.arraycopy(minfo, 0, tminfo, 0, mcount);
      minfo = tminfo;
    }
    minfo[mcount++] = mInfo;
  }

  //----------------------------------------------------

  public void run() {
    // The class name is taken as a new string before destroyMIDletInfo clears the entries it comes
    // from.
    String classname = new String(minfo[selectedMIDlet].classname.getBytes());
    destroyMIDletInfo();
    canvas = null;
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
    try {
      System.out.println("Creating class " + classname);
      GameMIDlet m = createGameMIDlet(classname);
      System.out.println("Running class " + classname);

      runGameMidlet(m);
      // gameMIDlet is set only for a GameMIDlet instance and nulled if its startup fails, so null
      // here means no game is running.
      if (gameMIDlet == null) {
        showMenu();
        return;
      }
      gameStarted = true;
    } catch (Exception e) {}
  }

  //----------------------------------------------------

  private final static int MAX_MIDLETS = 20;

  private int mcount = 0;

  private static boolean samStarted = false;

  public static SelectorCanvas canvas;

  public static int selectedMIDlet;

  public static boolean gameStarted;

  private GameMIDlet gameMIDlet;

  public static Selector midlet;
  public static Display display;

  private static GameMIDletInfo[] minfo;
}

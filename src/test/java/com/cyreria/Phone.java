package com.cyreria;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the suite in MicroEmulator without a window, as the run command does with one. */
public final class Phone {

  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  private Phone() {
  }

  /** Starts com.cyreria.Selector with the given descriptor and record stores in memory. */
  public static void start(String jad) throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", new File(jad).getAbsolutePath(),
        "com.cyreria.Selector"});
    waitFor(new Condition() {
      public boolean holds() {
        return Selector.display != null && Selector.display.getCurrent() != null;
      }
    }, 10000);
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(Selector.midlet).getDisplayAccess();
  }

  public static Displayable current() {
    return Selector.display.getCurrent();
  }

  /** Presses and releases a key as the device would, and waits until the display has handled both. */
  public static void press(int keyCode) throws InterruptedException {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    settle();
  }

  /** Waits until the display's event queue has handled what was put in it so far. */
  public static void settle() throws InterruptedException {
    final Object done = new Object();
    final boolean[] ran = new boolean[1];
    Selector.display.callSerially(new Runnable() {
      public void run() {
        synchronized (done) {
          ran[0] = true;
          done.notifyAll();
        }
      }
    });
    synchronized (done) {
      long end = System.currentTimeMillis() + 5000;
      while (!ran[0] && System.currentTimeMillis() < end) {
        done.wait(100);
      }
    }
  }

  public interface Condition {
    boolean holds();
  }

  /** Waits until the condition holds; fails with the message when it does not within the time. */
  public static void waitFor(Condition condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not reached in " + millis + " ms");
      }
      Thread.sleep(20);
    }
  }
}

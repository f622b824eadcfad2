/*
 * Gives games run by the selector a MIDlet-like base: subclasses implement the three lifecycle
 * methods, and static helpers route display, resource, property and platform calls through the
 * single Selector instance. Resource names and property keys carry the one-based index of the
 * selected game, so each game in the suite reads its own files and attributes. The helpers depend
 * on Selector.startApp having already set Selector.midlet and Selector.display.
 */
package com.cyreria;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet {

  public abstract void startApp();

  public abstract void pauseApp();

  public abstract void destroyApp(boolean unconditional);

  public static Display getMIDletDisplay(GameMIDlet gamemidlet) {
    return Selector.display;
  }

  public static InputStream getMIDletResourceAsStream(String resourceName) {
    resourceName = resourceName.startsWith("/")
        ? resourceName.substring(1)
        : resourceName;
    // Example: with selectedMIDlet 0, "/logo.png" becomes "/res1_logo.png"; the leading slash is
    // stripped first so it is not doubled.
    resourceName = "/res" + (Selector.selectedMIDlet + 1) + "_" + resourceName;
    return Selector.midlet.getClass().getResourceAsStream(resourceName);
  }

  public static Image createMIDletImage(String resourceName) {
    resourceName = resourceName.startsWith("/") ? resourceName.substring(1)
        : resourceName;
    resourceName = "/res" + (Selector.selectedMIDlet + 1) + "_" + resourceName;
    Image image = null;
    try {
      image = Image.createImage(resourceName);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Stays null when the image cannot be loaded; the stack trace is printed and the caller gets
    // null.
    return image;
  }

  public static Displayable getCurrentDisplayable() {
    // Hides the selector's own screens, meaning any displayable whose class name contains
    // "com.cyreria", by returning null; other screens are returned as they are.
    if (Selector.display.getCurrent().getClass().getName().indexOf("com.cyreria") != -1) {
      return null;
    }
    return Selector.display.getCurrent();
  }

  public static void notifyDestroyed() {
    ((MIDlet) Selector.midlet).notifyDestroyed();
  }

  public static void notifyPaused() {
    ((MIDlet) Selector.midlet).notifyPaused();
  }

  public static String getAppProperty(String key) {
    // Example: for the first game, the key "Name" becomes "Game1-Name".
    key = "Game" + (Selector.selectedMIDlet + 1) + "-" + key;
    return ((MIDlet) Selector.midlet).getAppProperty(key);
  }

  public static void resumeRequest() {
    ((MIDlet) Selector.midlet).resumeRequest();
  }

  /**
   * Any exception from the platform request is printed and reported as false.
   */
  public static boolean platformRequest(String s) {
    try {
      return ((MIDlet) Selector.midlet).platformRequest(s);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public static int checkPermission(String permission) {
    return ((MIDlet) Selector.midlet).checkPermission(permission);
  }
}

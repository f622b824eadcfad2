/*
 * Keeps a debug message and resets a counter each time the message is set; the paint hook draws
 * nothing.
 */
package com.cyreria;

import javax.microedition.lcdui.Graphics;

public class DebugPaint {
  private static String debugString = "";
  private static int counter = 0;
  
  public DebugPaint() {
  }
  
  public static void setDebugString(String s) {
    debugString = s;
    counter = 0;
  }

  public static void debug(Graphics g) {
  }
}

/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain
 * MIDP 2.0 Canvas that takes the whole screen. Only what the suite uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}

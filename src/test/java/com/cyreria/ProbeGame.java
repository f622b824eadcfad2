package com.cyreria;

/** A small GameMIDlet for the selector's test: records that the selector created and started it. */
public class ProbeGame extends GameMIDlet {

  public static volatile ProbeGame started;

  public void startApp() {
    started = this;
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }
}

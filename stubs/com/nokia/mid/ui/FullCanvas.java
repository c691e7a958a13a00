package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, written for this game on MIDP 2.0: the
 * canvas covers the whole screen and the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

  /**
   * Commands are still accepted here; Nokia's FullCanvas throws on addCommand.
   */
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}

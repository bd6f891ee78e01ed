/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It is a plain MIDP Canvas that asks the host for the whole screen; nothing more is called.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}

/*
 * Drives the game's frame loop on a Nokia full-screen canvas. A thread started in the constructor
 * repaints and then updates whichever screen sits in the static activeScreen, sleeping so each
 * round lasts at least frameDelay milliseconds. Key, visibility and paint callbacks all go to that
 * same active screen. switchScreen puts the loading screen in front, builds the requested screen
 * into nextScreen and keeps the old one in previousScreen. stop ends the loop and destroys the
 * MIDlet.
 */
package control;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import tools.KeyFlags;
import tools.UiHelper;
import ui.LoadingScreen;
import ui.Screen;
import ui.game.EventScreen;
import ui.logo.SplashScreen;
import ui.menu.MenuScreen;

public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Shared by every callback and the frame thread; the constructor sets it before starting the
   * thread.
   */
  public static Screen activeScreen = null;

  public static Screen nextScreen = null;
  public static Screen previousScreen = null;

  private Thread thread = null;
  private GameMIDlet midlet = null;
  private boolean visible = false;
  /**
   * Frame budget in milliseconds, capping the loop near 12.5 rounds per second.
   */
  private int frameDelay = 80;
  public Screen loadingScreen = null;
  private boolean running = false;

  public GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;

    loadingScreen = new LoadingScreen(this);
    activeScreen = new SplashScreen(this);
    // The splash screen is entered before the thread starts, so the first update finds it ready.
    activeScreen.enter();

    thread = new Thread(this);
    thread.start();
  }

  private static void updateActiveScreen() {
    activeScreen.update();
  }

  protected final void keyPressed(int key) {
    activeScreen.keyPressed(key);
    KeyFlags.setFlag(key);
  }

  protected final void keyReleased(int key) {
    activeScreen.keyReleased(key);
    KeyFlags.clearFlag(key);
  }

  public final void switchScreen(int screenId) {
    previousScreen = activeScreen;
    activeScreen = loadingScreen;
    nextScreen = createScreen(screenId);
    loadingScreen.enter();
  }

  private Screen createScreen(int screenId) {
    switch (screenId) {
      // Ids 3 and 9 both give a menu; any unknown id returns the loading screen itself, so
      // nextScreen then equals activeScreen.
      case 3:
      case 9:
       return new MenuScreen(this);
       
      case 1: //splash screen
        return new SplashScreen(this);
      case 4:
        return new ui.game.GameCanvas(this);
      default:
        return loadingScreen;//this is loading screen
    }
   
  }

  protected final void showNotify() {
    visible = true;
    activeScreen.resume();
  }

  protected final void hideNotify() {
    visible = false;
    activeScreen.pause();
  }

  public final void run() {
    running = true;
    while (running) {

      long startTime = EventScreen.currentTime();
      // While hidden the loop keeps running but only sleeps the full delay each round.
      if (visible) {
        repaint();
        // serviceRepaints waits for the pending paint to finish, so the update follows the frame
        // just drawn.
        serviceRepaints();
        updateActiveScreen();
      }
      // Example: a 30 ms frame sleeps 80 - 30 = 50 ms; a frame of 80 ms or more does not sleep.
      long frameTime = EventScreen.currentTime() - startTime;
      if (frameTime < frameDelay) {
        try {
          Thread.sleep(frameDelay - frameTime);
        } catch (Exception e) {
        }
      }

    }
  }

  public final void vibrate(int duration) {
    Display.getDisplay(midlet).vibrate(duration);
  }

  public final void stop() {
    running = false;
    midlet.notifyDestroyed();
  }

  public final void paint(Graphics g) {
    g.setFont(UiHelper.font);
    activeScreen.render(g);
  }
}

/*
 * Draws a black screen with a loading label and a red progress line, and uses a per-update timer
 * to hand control from one screen to the next. On the second update it releases
 * GameCanvas.previousScreen once. From the seventh update on, it calls enter on
 * GameCanvas.nextScreen each tick until that returns true, then makes it the active screen. enter
 * resets the timer and flag, so each use starts the sequence again.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import tools.ScreenSize;
import tools.UiHelper;

//读取过场处理的类

public final class LoadingScreen extends Screen {

    public LoadingScreen(GameCanvas canvas) {
        controller = canvas;
    }

    private boolean previousReleased = false;
    private int timer = 0;

    public final void release() {
    }

    public final boolean enter() {
        timer = 0;
        previousReleased = false;
        return true;
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(UiHelper.font);
        g.drawString("读取中...", 0, ScreenSize.centerY + 45, Graphics.BOTTOM | Graphics.LEFT);
        g.drawLine(0, ScreenSize.centerY + 45, ScreenSize.screenWidth, ScreenSize.centerY + 45);
        g.setColor(0xFF0000);
        // Integer division runs first, so on a 176-pixel screen each tick adds 17 pixels, and
        // timer 7 draws to x = 119.
        g.drawLine(0, ScreenSize.centerY + 45, ScreenSize.screenWidth / 10 * timer, ScreenSize.centerY + 45);
    }

    public final void update() {
        timer++;
        // release the previous screen on the second tick, then switch once the next one has entered
        if (timer == 2 && !previousReleased) {
            previousReleased = true;
            if (GameCanvas.previousScreen != null) {
                GameCanvas.previousScreen.release();
                GameCanvas.previousScreen = null;
            }
        } else if (timer > 6) {
            // A screen whose enter needs several calls, such as GameScreen's, is polled once per
            // update here. activeScreen changes only after it reports ready.
            if (GameCanvas.nextScreen != null && GameCanvas.nextScreen.enter()) {
                GameCanvas.activeScreen = GameCanvas.nextScreen;
                GameCanvas.nextScreen = null;
            }
        }
    }

    public final void pause() {
    }

    public final void resume() {
    }
}

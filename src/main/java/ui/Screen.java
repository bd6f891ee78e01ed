/*
 * Base type for every screen the canvas drives: enter reports readiness and may be polled until
 * true, update and render run each tick, and release drops the screen's resources.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;

public abstract class Screen {

    protected GameCanvas controller = null;

    public abstract void render(Graphics g);

    public abstract void update();

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public abstract void release();

    public abstract boolean enter();

    public abstract void pause();

    public abstract void resume();

    public int tick = 0;
}

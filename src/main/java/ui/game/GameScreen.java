package ui.game;

import javax.microedition.lcdui.Graphics;

import control.GameState;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.UiHelper;
import ui.Screen;

//游戏主场景流程控制

public final class GameScreen extends Screen {

    public GameCanvas engine = null;

    private int offsetY = 0;

    public int ticks = 0;

    public GameScreen(GameCanvas engine) {
        this.engine = engine;
    }

    public final boolean enter() {
        // Each call that returns false advances tick by one. The call at tick 1 opens the scroll
        // text, tick 2 computes the offset, and tick 7 returns true, so it takes eight calls. tick
        // is never reset here, so later calls return true at once.
        switch (tick) {
            case 1:
                engine.openScrollText();
                break;

            case 2:
                if (ScreenSize.screenHeight > 208) {
                    // This offset comes from the height: 320 gives (320 - 208) / 2 = 56.
                    offsetY = (ScreenSize.screenHeight - 208) / 2;
                }
                break;

            case 7:
                return true;
        }
        tick++;
        return false;
    }

    public final void render(Graphics g) {
        // Nothing is drawn or scrolled while ticks is 0, that is, on the first frame and after a
        // reset or wrap.
        if (ticks >= 1) {
            engine.drawScrollText(g);
        }
    }

    public final void update() {
        if (ticks >= 1) {
            engine.scrollY -= 3;
            // The text rises 3 px per update. Once the whole block has passed above offsetY + 20,
            // it restarts at offsetY + 208. For example, 10 lines at lineHeight 16 wrap below
            // offsetY - 220.
            if (engine.scrollY < offsetY + 20 - engine.scrollLines.size() * (UiHelper.fontLineHeight + 8)) {
                engine.scrollY = offsetY + 208;
            }
        }
        ticks++;
        // Wraps the counter. The frame after the wrap has ticks 0 and draws nothing.
        if (ticks > 10000) {
            ticks = 0;
        }
    }

    public final void keyPressed(int keyCode) {
        int key = KeyFlags.normalizeKey(keyCode);
        if (key == -7) {
            // soft key -7 resets the canvas state
            GameState.entryMode = 4;
            GameCanvas.returnScreen = 0;
            GameCanvas.fadeLevel = 0;
            GameCanvas.fadeTimer = 0;
            GameCanvas.loadStep = 1;
            GameCanvas.screenState = 2;
            ticks = 0;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void release() {
        // The null check makes a second release do nothing.
        if (engine != null) {
            engine.closeScrollText();
        }
        engine = null;
    }

    public final void pause() {
    }

    public final void resume() {
    }
}

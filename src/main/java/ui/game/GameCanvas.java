package ui.game;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import control.GameState;
import elements.EventEntry;
import elements.InventoryScreen;
import elements.MapMenuScreen;
import elements.Party;
import elements.PropertyTable;
import elements.ShopPanel;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.UiHelper;
import ui.Screen;
import ui.menu.MenuScreen;

//游戏内流程控制：一次运行一个子画面

public final class GameCanvas extends Screen {

    public static PropertyTable itemTable = null;
    /**
     * Event entries keyed by their id string, "0" to "n-1" in file order.
     */
    public static Hashtable eventTable = null;

    /**
     * Frames of the scene change in progress: the old scene is released at step 1, the new one
     * built at step 2 and entered, one call per frame, from step 3 on.
     */
    public static int loadStep = 0;
    /**
     * A requested state: 2 returns to the scene returnScreen names (0 town, 3 world map), 3 starts
     * the last battle, 9 saves and goes back to the title.
     */
    public static int screenState = 0;
    public static int returnScreen = 0;
    public static int fadeLevel = 0;
    public static int fadeTimer = 0;
    // Scene numbers: 0 town, 1 battle, 3 world map, 5 shop, 6 items and status, 7 cutscene, 8 help.
    private static int requestedScreen = -1;

    public boolean bossBattleRequested = false;
    public int menuMode = 0;
    public int scrollY = 0;
    public Vector scrollLines = null;

    private Screen scene = null;
    private Screen entering = null;
    private boolean walking = false;
    private int stepsToBattle = UiHelper.randomInt(60, 120);

    public GameCanvas(control.GameCanvas controller) {
        this.controller = controller;
    }

    /**
     * Asks for a scene change, carried out by the next updates. world and param set the town's
     * world and area (0), the world map number (3) or the cutscene's world and cartoon number (7).
     */
    public static void changeScreen(int screen, int world, int param) {
        if (screen == 0) {
            GameState.worldIndex = world;
            GameState.areaIndex = param;
        } else if (screen == 3) {
            GameState.worldMapNumber = param;
        } else if (screen == 7) {
            GameState.worldIndex = world;
            GameState.cartoonNumber = param;
        }
        requestedScreen = screen;
        loadStep = 0;
    }

    public final boolean enter() {
        try {
            switch (tick) {
                case 1:
                    itemTable = new PropertyTable();
                    itemTable.load("/script/item.bin");
                    break;
                case 2:
                    eventTable = EventEntry.load("/script/event.bin");
                    if (GameState.restoringSave) {
                        MenuScreen.loadEventStates();
                    }
                    break;
                case 3:
                    GameState.player = new Party(9, 6, 25, 21);
                    break;
                case 4:
                    // A continued game re-enters where it was saved: savedOnWorldMap marks the world map.
                    if (!GameState.restoringSave) {
                        changeScreen(7, GameState.worldIndex, GameState.cartoonNumber);
                    } else if (GameState.savedOnWorldMap) {
                        changeScreen(3, 0, GameState.worldMapNumber);
                    } else {
                        changeScreen(0, GameState.worldIndex, GameState.areaIndex);
                    }
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tick++;
        return false;
    }

    public final void update() {
        if (GameState.vibrationRequested) {
            GameState.vibrationRequested = false;
            controller.vibrate(200);
        }
        if (requestedScreen >= 0) {
            loadScene();
            return;
        }
        if (screenState == 9) {
            screenState = 0;
            MenuScreen.saveGame();
            controller.switchScreen(9);
            return;
        } else if (screenState == 2) {
            screenState = 0;
            // Back from a battle, experience may have reached the next level.
            if (scene instanceof BattleScreen && GameState.experience >= GameState.heroLevel * GameState.player.expCap) {
                GameState.heroLevel++;
                GameState.skillCount = (GameState.heroLevel + 2) / 3;
                GameState.levelUpPending = true;
            }
            changeScreen(returnScreen, GameState.worldIndex, returnScreen == 3 ? GameState.worldMapNumber : GameState.areaIndex);
            return;
        } else if (screenState == 3) {
            screenState = 0;
            GameState.bossStates[3] = 1;
            startBattle(3);
            return;
        }
        if (bossBattleRequested) {
            bossBattleRequested = false;
            GameState.bossStates[GameState.worldIndex == 8 ? 0 : GameState.worldIndex == 20 ? 1 : 2] = 1;
            ((GameScene) scene).saveState();
            startBattle(3);
            return;
        }
        scene.update();
        // Regular battles come after a random number of walking frames, on the world map and in
        // the worlds BattleScreen.setupEnemies lists.
        if (walking && requestedScreen < 0 && (scene instanceof MapMenuScreen && MapMenuScreen.menuState == 0
                || scene instanceof GameScene && GameScene.phase == 0 && GameState.worldIndex > 2
                   && GameState.worldIndex < 28 && GameState.worldIndex != 10 && GameState.worldIndex != 17)
                && --stepsToBattle < 0) {
            if (scene instanceof GameScene) {
                ((GameScene) scene).saveState();
                startBattle(3);
            } else {
                ((MapMenuScreen) scene).saveState();
                startBattle(5);
            }
        }
    }

    private void startBattle(int entryMode) {
        GameState.entryMode = entryMode;
        stepsToBattle = UiHelper.randomInt(60, 120);
        walking = false;
        requestedScreen = 1;
        loadStep = 0;
    }

    private void loadScene() {
        loadStep++;
        if (loadStep == 1) {
            if (scene != null) {
                scene.release();
            }
            scene = null;
        } else if (loadStep == 2) {
            entering = createScene(requestedScreen);
        } else if (entering.enter()) {
            scene = entering;
            entering = null;
            requestedScreen = -1;
        }
    }

    private Screen createScene(int screen) {
        switch (screen) {
            case 0:
                return new GameScene(this);
            case 1:
                return new BattleScreen(this);
            case 3:
                return new MapMenuScreen(this);
            case 5:
                // Selling when the shop menu chose it, else the shopkeeper's own shop.
                int type = GameState.sellRequested ? 3 : GameState.lastMoveResult == 31 ? 0 : 1;
                GameState.sellRequested = false;
                return new ShopPanel(this, type);
            case 6:
                return new InventoryScreen(this, menuMode);
            case 7:
                return new MapScene(this, controller);
            default:
                return new GameScreen(this);
        }
    }

    public final void render(Graphics g) {
        if (scene == null || requestedScreen >= 0) {
            clearScreen(g);
        } else {
            scene.render(g);
        }
    }

    /**
     * Covers the screen while a scene is being changed.
     */
    public final void clearScreen(Graphics g) {
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    public final void keyPressed(int keyCode) {
        if (scene != null && requestedScreen < 0) {
            int key = KeyFlags.normalizeKey(keyCode);
            walking = key <= -1 && key >= -4;
            scene.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        walking = false;
        if (scene != null && requestedScreen < 0) {
            scene.keyReleased(keyCode);
        }
    }

    /**
     * The story and the controls, wrapped to the screen, scrolling up from the bottom.
     */
    public final void openScrollText() {
        scrollLines = new Vector();
        for (int i = 0; i < UiHelper.helpTexts.length; i++) {
            UiHelper.wrapText(scrollLines, UiHelper.helpTexts[i], ScreenSize.screenWidth - 20, 0);
        }
        scrollY = ScreenSize.screenHeight;
    }

    public final void drawScrollText(Graphics g) {
        clearScreen(g);
        g.setFont(UiHelper.font);
        for (int i = 0; i < scrollLines.size(); i++) {
            UiHelper.drawShadowText(g, (String) scrollLines.elementAt(i), 0, 0xFFFFFF, UiHelper.font, 10, scrollY + i * UiHelper.fontLineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void closeScrollText() {
        scrollLines = null;
    }

    public final void returnToTitle() {
        controller.switchScreen(3);
    }

    public final void exitGame() {
        controller.stop();
    }

    public final void changeState(int state) {
        screenState = state;
    }

    public final void release() {
        if (scene != null) {
            scene.release();
        }
        scene = null;
        entering = null;
        requestedScreen = -1;
        screenState = 0;
    }

    public final void pause() {
        if (scene != null) {
            scene.pause();
        }
    }

    public final void resume() {
        if (scene != null) {
            scene.resume();
        }
    }
}

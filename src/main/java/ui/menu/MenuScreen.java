package ui.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import control.GameState;
import control.rms.RecordStoreHelper;
import elements.EventEntry;
import elements.PropertyTable;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SoundPlayer;
import tools.UiHelper;
import ui.Screen;
import ui.game.ItemInfo;

//标题菜单, 以及存档和读档

public final class MenuScreen extends Screen {

    /** Save stores: position (highScores), place and stats, progress, event states, items. */
    private static final String POSITION = "rpgPosition";
    private static final String STATE = "rpgState";
    private static final String PROGRESS = "rpgProgress";
    private static final String EVENTS = "rpgEvents";
    /** Written last, so its presence means a whole save exists. */
    private static final String ITEMS = "rpgItems";

    private static final int NEW_GAME = 0, CONTINUE = 1, MUSIC = 2, HELP = 3, EXIT = 4;

    /** Item codes in display order; continue is left out when no save exists. */
    private int[] items = null;
    private int selected = 0;
    private boolean helpOpen = false;
    private Vector helpLines = null;
    private int helpScroll = 0;

    public MenuScreen(GameCanvas canvas) {
        controller = canvas;
    }

    // -------------------------------------------
    // Screen
    // -------------------------------------------
    public final boolean enter() {
        if (RecordStoreHelper.recordStoreExists(ITEMS)) {
            items = new int[] { NEW_GAME, CONTINUE, MUSIC, HELP, EXIT };
        } else {
            items = new int[] { NEW_GAME, MUSIC, HELP, EXIT };
        }
        selected = 0;
        helpOpen = false;
        startMusic();
        return true;
    }

    public final void update() {
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if (helpOpen) {
            // Lines scroll inside the band above the soft key label.
            g.setClip(0, 8, ScreenSize.screenWidth, helpHeight());
            for (int i = 0; i < helpLines.size(); i++) {
                UiHelper.drawShadowText(g, (String) helpLines.elementAt(i), 200, -1, UiHelper.font,
                    8, 8 + i * UiHelper.fontLineHeight - helpScroll, 20);
            }
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            UiHelper.drawShadowText(g, "返回", 200, -1, UiHelper.font, ScreenSize.screenWidth - 4,
                ScreenSize.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        // Rows 20 px apart, centred on the screen; the selected row is yellow.
        int top = ScreenSize.menuHeight - items.length * 10;
        for (int i = 0; i < items.length; i++) {
            UiHelper.drawTextLeft(g, label(items[i]), 200, i == selected ? 0xFFFF00 : -1, UiHelper.font,
                ScreenSize.menuWidth, top + i * 20);
        }
    }

    public final void keyPressed(int keyCode) {
        int key = KeyFlags.normalizeKey(keyCode);
        if (helpOpen) {
            // Up and down move one line, within the text's height.
            if (key == -1) {
                helpScroll = Math.max(0, helpScroll - UiHelper.fontLineHeight);
            } else if (key == -2) {
                helpScroll = Math.min(maxScroll(), helpScroll + UiHelper.fontLineHeight);
            } else if (key == -7) {
                helpOpen = false;
            }
            return;
        }
        switch (key) {
            case -1:
                selected = --selected < 0 ? items.length - 1 : selected;
                break;
            case -2:
                selected = ++selected > items.length - 1 ? 0 : selected;
                break;
            case -5:
                select(items[selected]);
                break;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void release() {
        stopMusic();
        items = null;
        helpLines = null;
    }

    public final void pause() {
        stopMusic();
    }

    public final void resume() {
        startMusic();
    }

    // -------------------------------------------
    // Menu
    // -------------------------------------------
    private static String label(int item) {
        switch (item) {
            case NEW_GAME:
                return "新游戏";
            case CONTINUE:
                return "继续游戏";
            case MUSIC:
                return GameState.bossActive ? "音乐：开" : "音乐：关";
            case HELP:
                return "帮助";
            default:
                return "退出";
        }
    }

    private void select(int item) {
        switch (item) {
            case NEW_GAME:
                resetGame();
                controller.switchScreen(4);
                break;
            case CONTINUE:
                loadGame();
                controller.switchScreen(4);
                break;
            case MUSIC:
                // bossActive is the music switch every screen checks before it starts a player.
                GameState.bossActive = !GameState.bossActive;
                if (GameState.bossActive) {
                    startMusic();
                } else {
                    stopMusic();
                }
                break;
            case HELP:
                if (helpLines == null) {
                    // The story, a blank line, then the control texts, wrapped per character.
                    helpLines = new Vector();
                    for (int i = 0; i < UiHelper.helpTexts.length; i++) {
                        UiHelper.wrapText(helpLines, UiHelper.helpTexts[i], ScreenSize.screenWidth - 20, 0);
                        if (i == 0) helpLines.addElement("");
                    }
                }
                helpScroll = 0;
                helpOpen = true;
                break;
            case EXIT:
                stopMusic();
                controller.stop();
                break;
        }
    }

    private static int helpHeight() {
        return ScreenSize.screenHeight - 28;
    }

    private int maxScroll() {
        return Math.max(0, helpLines.size() * UiHelper.fontLineHeight - helpHeight());
    }

    private static void startMusic() {
        if (GameState.bossActive) {
            stopMusic();
            GameState.map = new SoundPlayer("/sound/1.mid", 0, -1);
            GameState.map.play();
        }
    }

    private static void stopMusic() {
        if (GameState.map != null) {
            GameState.map.stop();
            GameState.map.release();
            GameState.map = null;
        }
    }

    /**
     * Puts back the declared starting values of every field a game changes. The music switch
     * (bossActive) and the player (map) are settings, not game state, and are kept.
     */
    private static void resetGame() {
        GameState.difficulty = 1; GameState.screenHeight = 31; GameState.score = 0; GameState.timeLimit = 600;
        GameState.lives = 5; GameState.playerLevel = 5; GameState.stage = 1; GameState.hudOffset = 20;
        GameState.hudWidth = 75 + 10 * (GameState.difficulty - 1) + 5 * GameState.playerLevel;
        GameState.hudHeight = GameState.lives * 15 + GameState.hudOffset;
        GameState.rowCount = (GameState.difficulty + 2) / 3;
        GameState.highScores = new int[8];
        GameState.counters = new int[7];
        GameState.player = null;
        GameState.paused = false; GameState.gameOver = false; GameState.level = 1;
        GameState.sprites = new ItemInfo[20];
        GameState.enemies = new ItemInfo[3];
        GameState.bonusSlots = new int[4];
        GameState.soundOn = false; GameState.musicOn = false; GameState.vibrateOn = false;
        GameState.tutorialShown = false; GameState.storyFlag = 0;
        GameState.worldIndex = 1; GameState.areaIndex = 1; GameState.tileX = 0; GameState.tileY = 0;
        GameState.cameraX = 0; GameState.cameraY = 0; GameState.pickupCount = 0; GameState.keyCount = 0;
        GameState.timer = 0; GameState.combo = 0; GameState.won = false; GameState.lost = false;
        GameState.tick = 0; GameState.startLives = 2; GameState.startTime = 61; GameState.timeRemaining = 61;
    }

    // -------------------------------------------
    // Save and load
    // -------------------------------------------
    /**
     * Writes the five stores, creating each on first use. musicOn is the place of the save:
     * true on the world map (MapMenuScreen), false in a town (GameScene).
     */
    public static void saveGame() {
        RecordStoreHelper rs = new RecordStoreHelper();
        if (!RecordStoreHelper.recordStoreExists(POSITION)) rs.createRecordStore(POSITION, 8);
        rs.saveInts(GameState.highScores, POSITION);

        int[] state = { GameState.worldIndex, GameState.areaIndex, GameState.stage, GameState.keyCount,
            GameState.musicOn ? 1 : 0, GameState.timeLimit, GameState.score, GameState.difficulty,
            GameState.screenHeight, GameState.lives, GameState.playerLevel, GameState.hudOffset,
            GameState.hudWidth, GameState.hudHeight, GameState.rowCount };
        if (!RecordStoreHelper.recordStoreExists(STATE)) rs.createInts(STATE, state);
        rs.saveIntsNext(state, STATE);

        // The seven stones are 0 or 1 each, kept as bits 0-6 of one int.
        int stones = 0;
        for (int i = 0; i < GameState.counters.length; i++) {
            if (GameState.counters[i] != 0) stones |= 1 << i;
        }
        int[] progress = { GameState.bonusSlots[0], GameState.bonusSlots[1], GameState.bonusSlots[2],
            GameState.bonusSlots[3], stones, GameState.cameraX, GameState.tileX, GameState.tileY,
            GameState.storyFlag };
        if (!RecordStoreHelper.recordStoreExists(PROGRESS)) rs.createInts(PROGRESS, progress);
        rs.saveIntsNext(progress, PROGRESS);

        if (ui.game.GameCanvas.eventTable != null) {
            int[] events = new int[ui.game.GameCanvas.eventTable.size()];
            for (int i = 0; i < events.length; i++) {
                events[i] = ((EventEntry) ui.game.GameCanvas.eventTable.get(Integer.toString(i))).state;
            }
            if (!RecordStoreHelper.recordStoreExists(EVENTS)) rs.createInts(EVENTS, events);
            rs.saveIntsNextAlt(events, EVENTS);
        }

        // Rows 0-19 the bag, 20-22 the equipped weapon, armour and accessory; id -1 is empty.
        int[][] grid = new int[23][2];
        for (int i = 0; i < grid.length; i++) {
            ItemInfo item = i < 20 ? GameState.sprites[i] : GameState.enemies[i - 20];
            grid[i][0] = item == null ? -1 : item.id;
            grid[i][1] = item == null ? 0 : item.level;
        }
        if (!RecordStoreHelper.recordStoreExists(ITEMS)) rs.createGrid(ITEMS, grid);
        rs.saveGrid(grid, ITEMS);
    }

    /**
     * Starts from a fresh game and reads the save over it, all but the event states (see
     * loadEventStates). soundOn makes GameScene.placeHero and Hero.setup restore the position.
     */
    public static void loadGame() {
        RecordStoreHelper rs = new RecordStoreHelper();
        resetGame();
        GameState.highScores = rs.loadInts(POSITION);

        int[] s = rs.loadIntsFixed15(STATE);
        GameState.worldIndex = s[0]; GameState.areaIndex = s[1]; GameState.stage = s[2];
        GameState.keyCount = s[3]; GameState.musicOn = s[4] == 1; GameState.timeLimit = s[5];
        GameState.score = s[6]; GameState.difficulty = s[7]; GameState.screenHeight = s[8];
        GameState.lives = s[9]; GameState.playerLevel = s[10]; GameState.hudOffset = s[11];
        GameState.hudWidth = s[12]; GameState.hudHeight = s[13]; GameState.rowCount = s[14];

        int[] p = rs.loadIntsFixed9(PROGRESS);
        for (int i = 0; i < 4; i++) GameState.bonusSlots[i] = p[i];
        for (int i = 0; i < GameState.counters.length; i++) GameState.counters[i] = (p[4] >> i) & 1;
        GameState.cameraX = p[5]; GameState.tileX = p[6]; GameState.tileY = p[7]; GameState.storyFlag = p[8];

        // ItemInfo reads its names and stats from the item table, not loaded yet at the title.
        if (ui.game.GameCanvas.itemTable == null) {
            try {
                PropertyTable table = new PropertyTable();
                table.load("/script/item.bin");
                ui.game.GameCanvas.itemTable = table;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int[][] grid = rs.loadGrid(ITEMS);
        for (int i = 0; i < grid.length; i++) {
            ItemInfo item = grid[i][0] < 0 ? null : new ItemInfo(grid[i][0], grid[i][1]);
            if (i < 20) GameState.sprites[i] = item;
            else GameState.enemies[i - 20] = item;
        }
        GameState.soundOn = true;
    }

    /** Called by the in-game controller once the event table is loaded, while soundOn is set. */
    public static void loadEventStates() {
        if (!RecordStoreHelper.recordStoreExists(EVENTS)) return;
        int[] states = new RecordStoreHelper().loadIntsByPlay(EVENTS);
        for (int i = 0; i < states.length; i++) {
            EventEntry entry = (EventEntry) ui.game.GameCanvas.eventTable.get(Integer.toString(i));
            if (entry != null) entry.state = states[i];
        }
    }
}

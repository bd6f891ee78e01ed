/*
 * Runs the title menu and keeps the game's save and load in five record stores. enter builds the
 * item list, which offers continue only when the items store exists; keys move a wrapping
 * selection, and fire acts on it. New game and continue both hand over to the in-game controller
 * with switchScreen(4): new game after resetGame, continue after loadGame. saveGame copies
 * GameState into the stores, and loadGame first resets GameState and then reads four of the stores
 * back over it. The event states must wait for loadEventStates, which can only run after the
 * in-game controller has loaded its event table.
 */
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

    /** Save stores: position (savedPosition), place and stats, progress, event states, items. */
    private static final String POSITION = "rpgPosition";
    /**
     * STATE holds 15 ints in the order saveGame lists them, and loadGame reads them back by index.
     * PROGRESS holds 9 ints: the four boss states, the stone bits, then four story values.
     */
    private static final String STATE = "rpgState";
    private static final String PROGRESS = "rpgProgress";
    private static final String EVENTS = "rpgEvents";
    /** Written last, so its presence means a whole save exists. */
    private static final String ITEMS = "rpgItems";

    /**
     * These codes are the cases of label and select, not positions in items, because continue may
     * be left out.
     */
    private static final int NEW_GAME = 0, CONTINUE = 1, MUSIC = 2, HELP = 3, EXIT = 4;

    /** Item codes in display order; continue is left out when no save exists. */
    private int[] items = null;
    /**
     * selected is a position in items, from 0 to items.length - 1.
     */
    private int selected = 0;
    private boolean helpOpen = false;
    /**
     * helpLines is built on the first help and kept until release. helpScroll counts pixels from 0
     * to maxScroll.
     */
    private Vector helpLines = null;
    private int helpScroll = 0;

    public MenuScreen(GameCanvas canvas) {
        controller = canvas;
    }

    // -------------------------------------------
    // Screen
    // -------------------------------------------
    public final boolean enter() {
        // With a save the list has five entries, without one it has four; position 0 is new game
        // either way.
        if (RecordStoreHelper.recordStoreExists(ITEMS)) {
            items = new int[] { NEW_GAME, CONTINUE, MUSIC, HELP, EXIT };
        } else {
            items = new int[] { NEW_GAME, MUSIC, HELP, EXIT };
        }
        selected = 0;
        helpOpen = false;
        // startMusic does nothing while the music switch is off.
        startMusic();
        return true;
    }

    /**
     * The menu changes only on keys, so there is no per-frame work.
     */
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
            // The full clip is restored so the clip of the help band does not cut off the label at
            // the bottom right.
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            UiHelper.drawShadowText(g, "返回", 200, -1, UiHelper.font, ScreenSize.screenWidth - 4,
                ScreenSize.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        // Rows 20 px apart, centred on the screen; the selected row is yellow.
        int top = ScreenSize.centerY - items.length * 10;
        for (int i = 0; i < items.length; i++) {
            UiHelper.drawTextCentered(g, label(items[i]), 200, i == selected ? 0xFFFF00 : -1, UiHelper.font,
                ScreenSize.centerX, top + i * 20);
        }
    }

    public final void keyPressed(int keyCode) {
        int key = KeyFlags.normalizeKey(keyCode);
        if (helpOpen) {
            // Up and down move one line, within the text's height.
            if (key == -1) {
                // The scroll is floored at 0, so up at the top of the text does nothing.
                helpScroll = Math.max(0, helpScroll - UiHelper.fontLineHeight);
            } else if (key == -2) {
                helpScroll = Math.min(maxScroll(), helpScroll + UiHelper.fontLineHeight);
            } else if (key == -7) {
                // Closing keeps helpLines; select sets helpScroll back to 0 on the next open.
                helpOpen = false;
            }
            return;
        }
        switch (key) {
            case -1:
                // Up from the first row wraps to the last: with four items, 0 becomes 3.
                selected = --selected < 0 ? items.length - 1 : selected;
                break;
            case -2:
                // Down from the last row wraps to 0.
                selected = ++selected > items.length - 1 ? 0 : selected;
                break;
            case -5:
                // select receives the code at the selected position: without a save, position 1 is
                // MUSIC.
                select(items[selected]);
                break;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void release() {
        // The next enter rebuilds items, and the next help rebuilds helpLines.
        stopMusic();
        items = null;
        helpLines = null;
    }

    public final void pause() {
        // pause releases the player, and resume creates a new one.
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
                // The label is read on every render, so a toggle shows at once.
                return GameState.musicEnabled ? "音乐：开" : "音乐：关";
            case HELP:
                return "帮助";
            default:
                return "退出";
        }
    }

    private void select(int item) {
        switch (item) {
            case NEW_GAME:
                // The in-game controller's enter plays the opening cutscene when restoringSave is
                // false and returns to the saved place when it is true.
                resetGame();
                controller.switchScreen(4);
                break;
            case CONTINUE:
                loadGame();
                controller.switchScreen(4);
                break;
            case MUSIC:
                // musicEnabled is the music switch every screen checks before it starts a player.
                GameState.musicEnabled = !GameState.musicEnabled;
                // Turning music off stops, releases and clears the player; turning it on builds a
                // new one.
                if (GameState.musicEnabled) {
                    startMusic();
                } else {
                    stopMusic();
                }
                break;
            case HELP:
                // The help text is wrapped only on the first open, and later opens reuse the
                // lines.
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
                // The music is stopped before the controller is stopped.
                stopMusic();
                controller.stop();
                break;
        }
    }

    /**
     * The help band starts at y 8 and ends 20 px above the bottom, leaving room for the soft key
     * label.
     */
    private static int helpHeight() {
        return ScreenSize.screenHeight - 28;
    }

    private int maxScroll() {
        // The result is the text's height minus the band's height. For example, 30 lines of 16 px
        // in a 292 px band give 480 - 292 = 188; text shorter than the band gives 0, so the help
        // does not scroll.
        return Math.max(0, helpLines.size() * UiHelper.fontLineHeight - helpHeight());
    }

    private static void startMusic() {
        if (GameState.musicEnabled) {
            // Any running player is released first, so a repeated call replaces it.
            stopMusic();
            GameState.musicPlayer = new SoundPlayer("/sound/1.mid", 0, -1);
            GameState.musicPlayer.play();
        }
    }

    private static void stopMusic() {
        // The null check turns repeated calls into no-ops.
        if (GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }
    }

    /**
     * Puts back the declared starting values of every field a game changes. The music switch
     * (musicEnabled) and the player (musicPlayer) are settings, not game state, and are kept.
     */
    private static void resetGame() {
        GameState.heroLevel = 1; GameState.maxExperience = 31; GameState.experience = 0; GameState.money = 600;
        GameState.strength = 5; GameState.vitality = 5; GameState.worldMapNumber = 1; GameState.baseMana = 20;
        // This line must follow the level and vitality settings above. Level 1 and vitality 5 give
        // 75 + 0 + 25 = 100 health, mana is 5 * 15 + 20 = 95, and skillCount is (1 + 2) / 3 = 1.
        GameState.health = 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality;
        GameState.mana = GameState.strength * 15 + GameState.baseMana;
        GameState.skillCount = (GameState.heroLevel + 2) / 3;
        // New arrays replace the previous game's, sized as saveGame and loadGame expect: 8
        // position ints, 7 stones, 20 bag slots and 3 equipped slots (23 item rows), and 4 boss
        // states.
        GameState.savedPosition = new int[8];
        GameState.stones = new int[7];
        // The in-game controller builds a new Party in its enter.
        GameState.player = null;
        GameState.paused = false; GameState.levelUpPending = false; GameState.cartoonNumber = 1;
        GameState.bag = new ItemInfo[20];
        GameState.equipped = new ItemInfo[3];
        GameState.bossStates = new int[4];
        GameState.restoringSave = false; GameState.savedOnWorldMap = false; GameState.vibrationRequested = false;
        GameState.helpOrMenuOpen = false; GameState.storyFlag = 0;
        GameState.worldIndex = 1; GameState.areaIndex = 1; GameState.hiddenObjectStage = 0; GameState.nightSceneState = 0;
        GameState.storyStep = 0; GameState.previousWorldMapNumber = 0; GameState.returnWorldMapNumber = 0; GameState.entryMode = 0;
        GameState.rewardExperience = 0; GameState.rewardMoney = 0; GameState.menuOpen = false; GameState.sellRequested = false;
        GameState.lastMoveResult = 0; GameState.walkStep = 2; GameState.healthBarLength = 61; GameState.manaBarLength = 61;
    }

    // -------------------------------------------
    // Save and load
    // -------------------------------------------
    /**
     * Writes the five stores, creating each on first use. savedOnWorldMap is the place of the save:
     * true on the world map (MapMenuScreen), false in a town (GameScene).
     */
    public static void saveGame() {
        RecordStoreHelper storeHelper = new RecordStoreHelper();
        if (!RecordStoreHelper.recordStoreExists(POSITION)) storeHelper.createRecordStore(POSITION, 8);
        storeHelper.saveInts(GameState.savedPosition, POSITION);

        // The order here fixes the indices loadGame reads: index 4 is savedOnWorldMap as 1 or 0,
        // and index 14 is skillCount.
        int[] state = { GameState.worldIndex, GameState.areaIndex, GameState.worldMapNumber, GameState.entryMode,
            GameState.savedOnWorldMap ? 1 : 0, GameState.money, GameState.experience, GameState.heroLevel,
            GameState.maxExperience, GameState.strength, GameState.vitality, GameState.baseMana,
            GameState.health, GameState.mana, GameState.skillCount };
        if (!RecordStoreHelper.recordStoreExists(STATE)) storeHelper.createInts(STATE, state);
        storeHelper.saveIntsNext(state, STATE);

        // The seven stones are 0 or 1 each, kept as bits 0-6 of one int.
        int stones = 0;
        for (int i = 0; i < GameState.stones.length; i++) {
            if (GameState.stones[i] != 0) stones |= 1 << i;
        }
        int[] progress = { GameState.bossStates[0], GameState.bossStates[1], GameState.bossStates[2],
            GameState.bossStates[3], stones, GameState.storyStep, GameState.hiddenObjectStage, GameState.nightSceneState,
            GameState.storyFlag };
        if (!RecordStoreHelper.recordStoreExists(PROGRESS)) storeHelper.createInts(PROGRESS, progress);
        storeHelper.saveIntsNext(progress, PROGRESS);

        // Without an event table nothing is written here; if the events store does not exist,
        // loadEventStates then leaves the table's states as loaded.
        if (ui.game.GameCanvas.eventTable != null) {
            int[] events = new int[ui.game.GameCanvas.eventTable.size()];
            for (int i = 0; i < events.length; i++) {
                // The keys "0" to n-1 match those that EventEntry.load assigns, so index i holds
                // the state of event i.
                events[i] = ((EventEntry) ui.game.GameCanvas.eventTable.get(Integer.toString(i))).state;
            }
            if (!RecordStoreHelper.recordStoreExists(EVENTS)) storeHelper.createInts(EVENTS, events);
            storeHelper.saveIntsNextAlt(events, EVENTS);
        }

        // Rows 0-19 the bag, 20-22 the equipped weapon, armour and accessory; id -1 is empty.
        int[][] grid = new int[23][2];
        for (int i = 0; i < grid.length; i++) {
            ItemInfo item = i < 20 ? GameState.bag[i] : GameState.equipped[i - 20];
            // An empty slot is saved as id -1 with count 0, which loadGame turns back into null.
            grid[i][0] = item == null ? -1 : item.id;
            grid[i][1] = item == null ? 0 : item.count;
        }
        if (!RecordStoreHelper.recordStoreExists(ITEMS)) storeHelper.createGrid(ITEMS, grid);
        storeHelper.saveGrid(grid, ITEMS);
    }

    /**
     * Starts from a fresh game and reads the save over it, all but the event states (see
     * loadEventStates). restoringSave makes GameScene.placeHero and Hero.setup restore the position.
     */
    public static void loadGame() {
        RecordStoreHelper storeHelper = new RecordStoreHelper();
        // The reset comes first, so fields missing from the save take their new-game values and
        // the arrays filled below have their new-game sizes.
        resetGame();
        GameState.savedPosition = storeHelper.loadInts(POSITION);

        int[] state = storeHelper.loadIntsFixed15(STATE);
        GameState.worldIndex = state[0]; GameState.areaIndex = state[1]; GameState.worldMapNumber = state[2];
        GameState.entryMode = state[3]; GameState.savedOnWorldMap = state[4] == 1; GameState.money = state[5];
        GameState.experience = state[6]; GameState.heroLevel = state[7]; GameState.maxExperience = state[8];
        GameState.strength = state[9]; GameState.vitality = state[10]; GameState.baseMana = state[11];
        GameState.health = state[12]; GameState.mana = state[13]; GameState.skillCount = state[14];

        int[] progress = storeHelper.loadIntsFixed9(PROGRESS);
        for (int i = 0; i < 4; i++) GameState.bossStates[i] = progress[i];
        // Bit i of the packed int gives stone i: 5 gives stones 0 and 2 set to 1.
        for (int i = 0; i < GameState.stones.length; i++) GameState.stones[i] = (progress[4] >> i) & 1;
        GameState.storyStep = progress[5]; GameState.hiddenObjectStage = progress[6]; GameState.nightSceneState = progress[7]; GameState.storyFlag = progress[8];

        // ItemInfo reads its names and stats from the item table, not loaded yet at the title.
        if (ui.game.GameCanvas.itemTable == null) {
            // A failure is printed, and loading goes on with the items below.
            try {
                PropertyTable table = new PropertyTable();
                table.load("/script/item.bin");
                // itemTable is assigned only after a full load, so a failed load leaves it null.
                ui.game.GameCanvas.itemTable = table;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int[][] grid = storeHelper.loadGrid(ITEMS);
        for (int i = 0; i < grid.length; i++) {
            // Rows 0-19 refill the bag and rows 20-22 the equipped slots; a negative id gives an
            // empty slot.
            ItemInfo item = grid[i][0] < 0 ? null : new ItemInfo(grid[i][0], grid[i][1]);
            if (i < 20) GameState.bag[i] = item;
            else GameState.equipped[i - 20] = item;
        }
        // restoringSave also makes the in-game controller's enter call loadEventStates and start
        // at the saved place.
        GameState.restoringSave = true;
    }

    /** Called by the in-game controller once the event table is loaded, while restoringSave is set. */
    public static void loadEventStates() {
        // Without an events store, the entries keep the states read from event.bin.
        if (!RecordStoreHelper.recordStoreExists(EVENTS)) return;
        int[] states = new RecordStoreHelper().loadIntsPerEvent(EVENTS);
        for (int i = 0; i < states.length; i++) {
            EventEntry entry = (EventEntry) ui.game.GameCanvas.eventTable.get(Integer.toString(i));
            // The null check skips saved states that have no matching entry in the loaded table.
            if (entry != null) entry.state = states[i];
        }
    }
}

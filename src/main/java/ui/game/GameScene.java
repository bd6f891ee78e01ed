/*
 * Runs the in-world play screen: `enter` loads resources one step per call, and afterwards the
 * static `phase` chooses what `update`, `render` and `keyPressed` do on each frame. Direction keys
 * only record `pendingMove`. The idle phase of `update` then moves the hero or scrolls the map 4
 * pixels, checks the step with `checkStep`, and routes the collision result to the `EventScreen`
 * overlay, which drives dialogs and menus. Much state is shared through `GameState` statics
 * (world, story flags, saved position, music), so other screens can read or change it. `enter`
 * must finish before the other methods run, because the map, hero, script and images stay null
 * until it does.
 */
package ui.game;

import control.GameState;
import dialog.DialogBox;
import elements.EventEntry;
import elements.HeroSprite;
import elements.NpcData;
import elements.SceneData;
import elements.ScrollingMap;
import tools.FrameRenderer;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SoundPlayer;
import tools.UiHelper;
import ui.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏世界界面，含地图渲染、角色移动和交互。
 */
public final class GameScene extends Screen {

    // ==========================================================
    //  成员字段
    // ==========================================================

    // 地图与脚本
    private ScrollingMap map = null;             // 瓦片地图
    /**
     * Loaded from "/script/scene<worldIndex>.bin". It supplies `entryRows` (column, row, facing
     * per area) and `npcs`, a table keyed by the strings "31", "32", and so on.
     */
    public SceneData script = null;         // 场景脚本数据

    // 场景覆盖层
    private EventScreen overlay = null;     // 交互层（菜单和对话框）

    // 角色
    public HeroSprite hero = null;          // 英雄角色

    // 对话
    private DialogBox dialog = null;        // 对话框

    // 备用NPC
    public NpcData spare = null;            // 备用NPC数据

    // UI 图像
    private Image[] images = null;          // 界面图像数组

    // 阶段状态
    public boolean overlayVisible = false;  // 覆盖层是否可见
    /**
     * Advanced once per `update` and wrapped past 100000. Its parity makes menu cursors bob by 1
     * pixel. The night cutscene and phase 10 reset it and use it as a timer.
     */
    public int frameCounter = 0;            // 帧计数器（滚动/动画）
    /**
     * The value `collidesWithMap` returned for the last step: 0 is free, 11–30 open an event
     * through `takeExit`, and 31–60 are object keys.
     */
    public int moveResult = 0;              // 上次移动碰撞结果
    /**
     * Holds the normalized direction key being held (-1 to -4), or 0. Only the idle phase turns it
     * into movement, once per frame.
     */
    public int pendingMove = 0;             // 待处理移动方向
    /**
     * Lookup key into `script.npcs`, rebuilt as the loop index plus 31 before each fetch.
     */
    private String objKey = null;           // 当前键名
    private NpcData drawnNpc = null;         // 当前NPC实体

    // 移动方向对应的精灵帧数据
    public int[][] walkFrames = {{1,0,1,2},{4,3,4,5},{7,6,7,8},{10,9,10,11}};

    // 从外部引用
    private GameCanvas canvas;              // 父窗口引用

    // 当前阶段
    public static int phase = 0;

    // 地图渲染离屏
    private Image mapBuffer = null;
    /**
     * Drawing context of `mapBuffer`, handed to `map.scroll` so newly exposed tiles are painted
     * into the wrapped buffer.
     */
    private Graphics mapGraphics = null;
    /**
     * Loaded only in worlds 1 and 2. It replaces certain objects there while `nightSceneState` is
     * 1.
     */
    private Image stoneImage = null;

    // 居中偏移（大屏幕下的菜单定位）
    private int offsetX = 0;
    /**
     * Half of any height beyond 208. For example, a 320-pixel screen gives 56.
     */
    private int offsetY = 0;

    /**
     * Y of the first system-menu row. Rows follow every 15 pixels, and `enter` lowers it to 74 on
     * 204-pixel-high screens.
     */
    private int menuY = 80;

    // 对话文本
    public Vector textLines = null;  // 文本行
    /**
     * Set to the text image height. Phase 7 ends once `textY` has moved that far above the top
     * edge.
     */
    public int scrollBound = 0;             // 滚动边界
    /**
     * Starts 10 pixels above the bottom of the screen and drops by 3 each phase-7 frame.
     */
    private int textY = ScreenSize.screenHeight - 10; // 文本滚动Y坐标
    public String speaker = "";             // 说话者
    public String message = "";             // 消息内容
    public String placeName = "";           // 地点名称
    /**
     * Off-screen image holding every wrapped line. It is painted once and then only moved.
     */
    private Image textImage = null;         // 文本图像
    private Graphics textGraphics = null;   // 文本绘制上下文

    // 菜单状态
    public int shopMenuIndex = 0;               // 游戏菜单选中项
    /**
     * Stays 0 until `drawTextBox` has painted the lines into `textImage`. After that the image is
     * only blitted.
     */
    int textDrawn = 0;                      // 文本绘制标志

    // NPC 遍历状态
    public NpcData currentObj = null;       // 当前遍历对象
    /**
     * Event entry looked up through the current object's `linkedEvent`. Its `state` of 6 or 7
     * picks the frame drawn by `drawObjectLayer`.
     */
    public EventEntry currentEvent = null;   // 当前事件类型

    // 设置菜单
    public int systemMenuIndex = 0;           // 设置项索引
    /**
     * Cursor of the phase-4 save/exit menu, kept within 0–2 by wrapping.
     */
    public int exitMenuIndex = 0;             // 通用选项索引
    /**
     * Mirrors the value written to `savedPosition[6]` by `handleMainKey`.
     */
    public int facing = 0;                 // 上次移动方向

    /**
     * Only keeps the canvas; every resource is created later by `enter`.
     */
    public GameScene(GameCanvas canvas) { this.canvas = canvas; }

    // ==========================================================
    //  Screen 接口
    // ==========================================================

    public final boolean enter() {
        // Loading is spread over several calls, one step per call, until step 7 returns true. The
        // order matters. The buffer must exist before `initOverlay` renders into it. Script and
        // map must load before `placeHero` reads `entryRows` and calls `centerCamera`.
        switch (tick) {
            // The map buffer is 32 pixels wider and taller than the screen, giving one spare tile
            // on each side, plus `screenHeight % 16` rows. A 176×220 screen gives 208×264, and a
            // 176×208 screen gives 208×240. It is cleared to black so unpainted areas do not show
            // garbage.
            case 1:
                // 地图离屏缓冲区
                mapBuffer = Image.createImage(
                    ScreenSize.screenWidth + 32,
                    ScreenSize.screenHeight + 32 + ScreenSize.screenHeight % 16);
                mapGraphics = mapBuffer.getGraphics();
                mapGraphics.setColor(0);
                mapGraphics.setClip(0, 0, ScreenSize.screenWidth + 32,
                    ScreenSize.screenHeight + 32 + ScreenSize.screenHeight % 16);
                mapGraphics.fillRect(0, 0, ScreenSize.screenWidth + 32,
                    ScreenSize.screenHeight + 32 + ScreenSize.screenHeight % 16);
                break;
            case 2:
                // The script loads before the map because `loadScript` also nulls `map`, and step
                // 3 rebuilds it.
                loadScript();
                break;
            case 3:
                loadMap();
                break;
            case 4:
                // Needs both the script's `entryRows` and the loaded map, because it centres the
                // camera before placing the hero.
                placeHero();
                break;
            case 5:
                // Paints the map layers into the buffer so the first `drawMap` has content, then
                // builds the overlay.
                initOverlay(mapGraphics);
                break;
            case 6:
                loadImages();
                break;
            case 7:
                // 播放背景音乐并计算居中偏移
                if (GameState.musicEnabled) {
                    // Any running player is stopped and released first, so only one background
                    // track plays.
                    if (GameState.musicPlayer != null) {
                        GameState.musicPlayer.stop();
                        GameState.musicPlayer.release();
                        GameState.musicPlayer = null;
                    }
                    GameState.musicPlayer = new SoundPlayer("/sound/1.mid", 0, -1);
                    GameState.musicPlayer.play();
                }
                // Menus are laid out for 176×208, and the offsets centre them on larger screens.
                // For example, a 240-pixel width gives `offsetX` (240 − 176) / 2 = 32.
                if (ScreenSize.screenWidth > 176) {
                    offsetX = (ScreenSize.screenWidth - 176) / 2;
                }
                if (ScreenSize.screenHeight > 208) {
                    offsetY = (ScreenSize.screenHeight - 208) / 2;
                }
                if (ScreenSize.screenHeight == 204) {
                    menuY = 74;
                }
                // A pending level-up flag opens phase 9 (level-up image) instead of normal play.
                phase = GameState.levelUpPending ? 9 : 0;
                return true;
        }
        // Steps 1–6 fall through to here, so each call runs the next step. A `tick` that matches
        // no case also just advances.
        tick++;
        return false;
    }

    public final void update() {
        // “一夜过后”过场动画
        if (GameState.worldIndex == 2 && GameState.nightSceneState == 3) {
            // The caption's x is `screenWidth - frameCounter`, so it slides left 4 pixels per
            // frame. It ends after 176 / 4 = 44 frames.
            frameCounter += 4;
            if (frameCounter >= 176) {
                frameCounter = 0;
                GameState.nightSceneState = 4;
                GameState.hiddenObjectStage = 1;
                phase = 0;
                // The cutscene plays only while `nightSceneState` is 3, so moving it to 4 ends it
                // for good.
                if (stoneImage != null) stoneImage = null;
            }
            // The return skips the phase switch and the `frameCounter` increment at the end, so
            // the cutscene controls the counter alone.
            return;
        }

        switch (phase) {
            case 0:
                // 进入游戏后的基本空闲
                if (GameState.storyStep == 1) {
                    // Builds the story text once. It wraps `message` to the screen width minus 20,
                    // sizes `textImage` to lines × `fontLineHeight`, and records that height as
                    // the scroll bound before switching to phase 7. For example, 10 lines at a
                    // 14-pixel line height give a 140-pixel image.
                    textLines = new Vector();
                    speaker = "布洛克:";
                    message = "想不到你真的会来这里，你居然敢骗我！我本应该在这里把你处死，" +
                        "但是现在我有更重要的事情去做。限你三天之内来暗之废墟找我，否则我就毁掉整个维斯村！哈哈哈！";
                    placeName = "卡路亚";
                    textLines.removeAllElements();
                    UiHelper.wrapText(textLines, message, ScreenSize.screenWidth - 20, 0);
                    textImage = Image.createImage(ScreenSize.screenWidth,
                        textLines.size() * UiHelper.fontLineHeight);
                    textGraphics = textImage.getGraphics();
                    scrollBound = textImage.getHeight();
                    // Cleared so the hero does not keep walking when play returns to phase 0.
                    pendingMove = 0;
                    phase = 7;
                    return;
                } else if (GameState.storyStep == 2) {
                    // `storyStep` is moved on to 3 before the screen change, so this branch runs
                    // only once.
                    GameState.hiddenObjectStage = 3;
                    GameState.storyStep = 3;
                    GameState.worldIndex = 2;
                    GameState.areaIndex = 0;
                    // Screen 0 is reloaded for world 2, area 0. `enter` then runs again and places
                    // the hero at that area's entry row.
                    GameCanvas.changeScreen(0, GameState.worldIndex, GameState.areaIndex);
                    return;
                } else {
                    // Only this path moves the hero, so movement happens only while no story step
                    // is pending.
                    updateIdle();
                }
                break;
            case 1:
                // While an overlay dialog is up, each frame advances its text.
                overlay.advanceCostText();
                break;
            case 7:
                textY -= 3;
                // Text scrolls up 3 pixels per frame from near the bottom. Setting `storyStep` to 2
                // makes the next idle frame take the world-change branch above; a dialog that was
                // open before the text is resumed first.
                if (textY <= -scrollBound) {
                    GameState.storyStep = 2;
                    phase = 0;
                    if (overlay.dialog != null) {
                        phase = 1;
                        overlay.dialog.waiting = false;
                        overlay.dialog.suspended = false;
                        // Sends key -5 to the overlay so the resumed dialog moves on as if
                        // confirmed.
                        overlay.onKey(-5);
                    }
                }
                break;
            case 10:
                // Phase 10 is entered with `frameCounter` set to 0. The increment at the end of
                // `update` reaches 2 after two frames, and the hand-off to `screenState` 9 happens
                // on the frame after that.
                if (frameCounter >= 2) {
                    frameCounter = 0;
                    GameCanvas.loadStep = 0;
                    GameCanvas.screenState = 9;
                }
                break;
        }

        // Keeps the counter from growing without bound. Only its parity and small values are read.
        if (++frameCounter > 100000) frameCounter = 0;
    }

    public final void render(Graphics g) {
        // Every frame starts from a black screen. The phases then paint the map or a full-screen
        // view over it.
        fillScreen(g, 0);

        if (GameState.worldIndex == 2 && GameState.nightSceneState == 3) {
            fillScreen(g, 0);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            // Anchor 17 is `HCENTER | TOP` from the `Graphics` constants, so the caption's centre
            // starts at the right edge and moves left with `frameCounter`.
            UiHelper.drawShadowText(g, "一夜过后....", -1, 200, UiHelper.font, ScreenSize.screenWidth - frameCounter, ScreenSize.centerY, 17);
            return;
        }

        switch (phase) {
            // Plain play shows the two corner icons from `images[7]` (cells 2 and 0 of a 26×13
            // strip), hidden while the overlay is visible. World 1 uses fixed coordinates, as laid
            // out for a 176-wide screen, instead of screen-relative ones.
            case 0:
                drawMap(g);
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

                if (!overlayVisible) {
                    if (GameState.worldIndex == 1) {
                        FrameRenderer.drawFrameGrid(g, images[7], 0, 2, 26, 13, 0, 192);
                        FrameRenderer.drawFrameGrid(g, images[7], 0, 0, 26, 13, 150, 192);
                    } else {
                        FrameRenderer.drawFrameGrid(g, images[7], 0, 2, 26, 13, 0, ScreenSize.screenHeight - 13 - 3);
                        FrameRenderer.drawFrameGrid(g, images[7], 0, 0, 26, 13, ScreenSize.screenWidth - 26, ScreenSize.screenHeight - 13 - 3);
                    }
                }
                break;

            // The map stays visible under the dialog, and the dialog is painted only while
            // `overlayVisible` is set.
            case 1:
                drawMap(g);
                if (overlayVisible) overlay.paintDialog(g);
                break;

            // Shop menu over the map. The left corner icon shows cell 1 instead of cell 2 while a
            // menu is open.
            case 2:
                drawMap(g);
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                drawShopMenu(g);

                FrameRenderer.drawFrameGrid(g, images[7], 0, 1, 26, 13, 0, ScreenSize.screenHeight - 13 - 3);
                break;

            // World 1 uses the variant that ignores `offsetX`/`offsetY`. Other worlds centre the
            // menu with them.
            case 3:
                drawMap(g);

                if (GameState.worldIndex != 1) {
                    drawSystemMenu(g);
                } else {
                    drawSystemMenuAlt(g);
                }

                FrameRenderer.drawFrameGrid(g, images[7], 0, 1, 26, 13, 0, ScreenSize.screenHeight - 13 - 3);
                FrameRenderer.drawFrameGrid(g, images[7], 0, 0, 26, 13, ScreenSize.screenWidth - 26, ScreenSize.screenHeight - 13 - 3);
                break;

            case 4:
                drawMap(g);
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

                if (GameState.worldIndex == 1) {
                    // In world 1 the offsets are subtracted, which moves the panel and cursor up
                    // and left of the true centre by the same amount that `drawSystemMenu` adds.
                    g.drawImage(images[9], ScreenSize.centerX - offsetX, ScreenSize.centerY - offsetY, Graphics.HCENTER | Graphics.VCENTER);
                    // Cursor rows are 15 pixels apart. `exitMenuIndex` 0, 1, 2 sit at -13, +2 and
                    // +17 from the menu centre.
                    g.drawImage(images[3], ScreenSize.centerX + 20 - offsetX, ScreenSize.centerY + 2 + (exitMenuIndex - 1) * 15 + frameCounter % 2 - offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(images[9], ScreenSize.centerX, ScreenSize.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(images[3], ScreenSize.centerX + 20, ScreenSize.centerY + 2 + (exitMenuIndex - 1) * 15 + frameCounter % 2, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 5:
                drawMap(g);
                overlay.drawRewardText(g);
                break;

            case 6:
                drawMap(g);
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                overlay.drawMessage(g);
                break;

            // Full-screen story text with no map. Anchor 20 (`TOP | LEFT`) puts the speaker 10
            // pixels above the scrolling text.
            case 7:
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                drawTextBox(g);
                UiHelper.drawShadowText(g, speaker, 0, -1, UiHelper.font, 8, textY - 10, 20);
                // Anchor 40 is `BOTTOM | RIGHT`, so the place name ends at x 155, two lines plus 2
                // pixels below the text's bottom edge, and scrolls with it.
                UiHelper.drawShadowText(g, placeName, 0, -1, UiHelper.font, 155,
                    textY + textImage.getHeight() + UiHelper.fontLineHeight * 2 + 2, 40);
                break;

            // Notice over the map. Any key press in phase 8 returns to phase 0.
            case 8:
                drawMap(g);
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

                UiHelper.drawShadowText(g, "接受相应的任务", -1, 200, UiHelper.font,
                    ScreenSize.centerX, ScreenSize.centerY - 15, 17);
                UiHelper.drawShadowText(g, "才可触发该场景", -1, 200, UiHelper.font,
                    ScreenSize.centerX, ScreenSize.centerY + 15, 17);
                break;

            case 9:
                drawMap(g);
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                // The level-up image is centred 30 pixels above the screen centre. Phase 9 is
                // chosen by `enter` when `levelUpPending` is set.
                g.drawImage(images[8], ScreenSize.centerX, ScreenSize.centerY - 30, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 11:
                // Phase 11 clears the screen only from the second frame on, because `frameCounter`
                // is 0 on the first.
                if (frameCounter >= 1) {
                    canvas.clearScreen(g);
                }
                break;
        }
    }

    public final void keyPressed(int key) {
        // Normalized once, then dispatched by phase. Phases 5, 6, 7 and 10 ignore key presses.
        int normalizedKey = KeyFlags.normalizeKey(key);

        switch (phase) {
            case 0:
                handleMainKey(normalizedKey);
                break;
            case 1:
                overlay.onKey(normalizedKey);
                break;
            case 2:
                handleShopMenuKey(normalizedKey);
                break;
            case 3:
                handleSystemMenuKey(normalizedKey);
                break;
            case 4:
                switch (KeyFlags.normalizeKey(normalizedKey)) {
                    // Leaves the save/exit menu without saving and drops any held direction.
                    case -7:
                        exitMenuIndex = 0;
                        GameCanvas.loadStep = 0;
                        pendingMove = 0;
                        GameState.helpOrMenuOpen = false;
                        phase = 0;
                        break;
                    case -5:
                        switch (exitMenuIndex) {
                            case 0:
                                // Saves positions and then enters phase 10. After two frames,
                                // phase 10 hands control to `screenState` 9.
                                GameState.savedOnWorldMap = false;
                                GameState.helpOrMenuOpen = false;
                                saveState();
                                frameCounter = 0;
                                phase = 10;
                                break;
                            case 1:
                                canvas.exitGame();
                                break;
                            case 2:
                                exitMenuIndex = 0;
                                GameState.helpOrMenuOpen = false;
                                phase = 0;
                                break;
                        }
                        break;
                    case -2:
                        // The cursor wraps over three items: from 2, pressing down gives 0, and
                        // from 0, pressing up gives 2.
                        exitMenuIndex = ++exitMenuIndex > 2 ? 0 : exitMenuIndex;
                        break;
                    case -1:
                        exitMenuIndex = --exitMenuIndex < 0 ? 2 : exitMenuIndex;
                        break;
                }
                break;
            case 8:
                phase = 0;
                break;
            case 9:
                // Any key clears the flag so `enter` will not show the image again. Key -7 goes
                // straight to the save/exit menu.
                GameState.levelUpPending = false;
                phase = normalizedKey == -7 ? 4 : 0;
                break;
            case 11:
                break;
        }
    }

    public final void keyReleased(int key) {
        switch (phase) {
            case 0:
                // Walking stops only when the released key is the direction being held, so
                // releasing another key leaves movement running. The sequence is reset to that
                // direction's loop so the hero stands on the first frame.
                if (pendingMove == KeyFlags.normalizeKey(key) && KeyFlags.normalizeKey(key) == -1) {
                    pendingMove = 0;
                    hero.setFrameSequence(walkFrames[0]);
                } else if (pendingMove == KeyFlags.normalizeKey(key) && KeyFlags.normalizeKey(key) == -2) {
                    pendingMove = 0;
                    hero.setFrameSequence(walkFrames[1]);
                } else if (pendingMove == KeyFlags.normalizeKey(key) && KeyFlags.normalizeKey(key) == -3) {
                    pendingMove = 0;
                    hero.setFrameSequence(walkFrames[2]);
                } else if (pendingMove == KeyFlags.normalizeKey(key) && KeyFlags.normalizeKey(key) == -4) {
                    pendingMove = 0;
                    hero.setFrameSequence(walkFrames[3]);
                }
                break;
            case 2:
                // In the shop menu any key release drops a held direction.
                pendingMove = 0;
                break;
        }
    }

    public final void pause() {
        // The player is released, not kept, so `resume` builds a new one.
        if (GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }
    }

    public final void resume() {
        if (EventScreen.isTampered0()) return;
        // `musicEnabled` is the music switch here; system menu item 2 toggles it. Music is
        // recreated on resume only while it is on.
        if (GameState.musicEnabled) {
            if (GameState.musicPlayer != null) {
                GameState.musicPlayer.stop();
                GameState.musicPlayer.release();
                GameState.musicPlayer = null;
            }
            GameState.musicPlayer = null;
            GameState.musicPlayer = new SoundPlayer("/sound/1.mid", 0, -1);
            GameState.musicPlayer.play();
        }
    }

    public final void release() {
        // Drops every resource reference so it can be collected. Script, map and sprites also get
        // their own `clear`, `reset` or `release` call first.
        if (GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        this.images = null;
        if (this.stoneImage != null) this.stoneImage = null;
        if (this.script != null) {
            this.script.clear();
            this.script = null;
        }
        if (this.map != null) {
            this.map.reset();
            this.map = null;
        }
        if (this.hero != null) {
            this.hero.release();
            this.hero = null;
        }
        if (this.spare != null) {
            this.spare.release();
            this.spare = null;
        }
        if (this.drawnNpc != null) {
            this.drawnNpc.release();
            this.drawnNpc = null;
        }
        if (this.textLines != null) {
            // The text fields are dropped only when story text was built, which happens only
            // through the `storyStep` 1 branch.
            this.textLines = null;
            this.speaker = null;
            this.message = null;
            this.placeName = null;
        }
    }

    // ==========================================================
    //  资源加载
    // ==========================================================

    private void loadImages() {
        if (EventScreen.isTampered0()) return;

        // Slot use in this class: 1 is the shop panel, 2 the system panel, 3 the cursor, 4 the
        // music on/off frames, 6 the system labels, 7 the corner icons, 8 the level-up image and 9
        // the save panel.
        this.images = null;
        this.images = new Image[10];
        this.images[0] = UiHelper.loadImage("/game/uiBack.png");
        this.images[1] = UiHelper.loadImage("/uiShop/uiShopMenu.png");
        this.images[2] = UiHelper.loadImage("/ui/uiProMenu.png");
        this.images[3] = UiHelper.loadImage("/uiShop/uiPointer.png");
        this.images[4] = UiHelper.loadImage("/ui/uiProMenu_2.png");
        this.images[5] = UiHelper.loadImage("/game/missionBox.png");
        this.images[6] = UiHelper.loadImage("/ui/uiProMenu_3.png");
        this.images[7] = UiHelper.loadImage("/ui/ui_7.png");
        this.images[8] = UiHelper.loadImage("/game/levelUp.png");
        this.images[9] = UiHelper.loadImage("/game/save.png");

        // The stone image is drawn only by the night-state branches for worlds 1 and 2, so other
        // worlds skip loading it.
        if (GameState.worldIndex == 2 || GameState.worldIndex == 1) {
            this.stoneImage = UiHelper.loadImage("/game/stone.png");
        }
    }

    private void loadScript() {
        // The old script and map are dropped before loading so both are not held at once. Step 3
        // rebuilds the map.
        this.script = null;
        this.map = null;
        this.script = new SceneData();
        try {
            this.script.load("/script/scene" + GameState.worldIndex + ".bin");
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadMap() {
        // The view is one tile wider and taller on each side than the screen, plus one row when
        // the height is not a multiple of 16. A 176×208 screen gives 13×15 tiles, and a 176×220
        // screen gives 13×16.
        int extraRows = ScreenSize.screenHeight % 16 > 0 ? 1 : 0;
        this.map = new ScrollingMap(
            ScreenSize.screenWidth / 16 + 2,
                       ScreenSize.screenHeight / 16 + 2 + extraRows
        );
        try {
            this.map.load("/script/map" + GameState.worldIndex + ".bin");
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void placeHero() {
        // A fresh entry places the hero from the script's entry row for `areaIndex`: column, row,
        // facing. Otherwise the position saved in `savedPosition` slots 0–6 is restored.
        // `restoringSave` is cleared below, so the restore happens only once.
        if (GameState.entryMode != 4 && !GameState.restoringSave) {
            // The camera is centred on the entry tile first, so the `getCameraX`/`getCameraY`
            // values below already include that scroll.
            this.map.centerCamera(
                this.script.entryRows[GameState.areaIndex][0],
                       this.script.entryRows[GameState.areaIndex][1]);

            this.hero = null;
            this.hero = new HeroSprite(
                UiHelper.loadImage("/game/hero.png"), 32, 32);

            // Screen x of the entry tile: column × tile width minus camera x. With 16-pixel tiles,
            // column 10 and camera 96 give 64.
            int heroX = this.script.entryRows[GameState.areaIndex][0]
* this.map.tileWidth - this.map.getCameraX();
            int heroY = this.script.entryRows[GameState.areaIndex][1]
* this.map.tileHeight - this.map.getCameraY();

            // An entry on row 0 puts the sprite 16 pixels below the tile's top. Other rows put it
            // 32 pixels above. The −11 shifts the 32-pixel sprite sideways onto the tile.
            if (this.script.entryRows[GameState.areaIndex][1] == 0) {
                this.hero.setPosition(heroX - 11, heroY + 16);
            } else {
                this.hero.setPosition(heroX - 11, heroY - 32);
            }
            this.hero.setFrameSequence(this.walkFrames[this.script.entryRows[GameState.areaIndex][2]]);
            // Collision uses a 12×10 box at (10, 20) inside the 32×32 frame, so only the lower
            // part of the sprite collides.
            this.hero.defineCollisionRectangle(10, 20, 12, 10);
        } else {
            GameState.restoringSave = false;
            // Restores what `saveState` wrote into slots 0–5, and the facing that `handleMainKey`
            // wrote into slot 6.
            this.map.scrollCol = GameState.savedPosition[0];
            this.map.scrollRow = GameState.savedPosition[1];
            this.map.pixelOffsetX = GameState.savedPosition[2];
            this.map.pixelOffsetY = GameState.savedPosition[3];
            this.hero = null;
            this.hero = new HeroSprite(
                UiHelper.loadImage("/game/hero.png"), 32, 32);
            this.hero.setPosition(GameState.savedPosition[4], GameState.savedPosition[5]);
            this.hero.defineCollisionRectangle(10, 20, 12, 10);
            this.hero.setFrameSequence(this.walkFrames[GameState.savedPosition[6]]);

            // On restore, boss state 1 becomes 2. State 2 is what hides the boss objects in worlds
            // 8, 20 and 23 and clears their trigger cells in `drawEventsAndHero`.
            for (int slot = 0; slot < GameState.bossStates.length; slot++) {
                if (GameState.bossStates[slot] == 1) {
                    GameState.bossStates[slot] = 2;
                }
            }
        }
    }

    private void initOverlay(Graphics g) {
        // The overlay is rebuilt on every load. The dialog box is created only once and kept when
        // the screen is entered again.
        this.map.paintLayers(g);
        this.overlay = null;
        this.overlay = new EventScreen(this.canvas, this);
        if (this.dialog == null) {
            this.dialog = new DialogBox(null, 2, 0, 10);
        }
    }

    // ==========================================================
    //  地图渲染
    // ==========================================================

    private void drawMap(Graphics g) {
        // Shifting by the sub-tile pixel offset moves the whole buffer between whole-tile scrolls.
        g.translate(-this.map.pixelOffsetX, -this.map.pixelOffsetY);
        // The map buffer wraps around on scroll. `cursorCol`/`cursorRow` are where the seam sits, and
        // four copies at shifted positions rebuild a seamless view. The leading -16 hides the
        // one-tile margin. Example: `viewCols` 13, `cursorCol` 3 puts copies at x -64 and x 144.
        g.drawImage(this.mapBuffer, -16 - this.map.cursorCol * 16, -16 - this.map.cursorRow * 16, 0);
        g.drawImage(this.mapBuffer, -16 + (this.map.viewCols - this.map.cursorCol) * 16, -16 - this.map.cursorRow * 16, 0);
        g.drawImage(this.mapBuffer, -16 - this.map.cursorCol * 16, -16 + (this.map.viewRows - this.map.cursorRow) * 16, 0);
        g.drawImage(this.mapBuffer, -16 + (this.map.viewCols - this.map.cursorCol) * 16, -16 + (this.map.viewRows - this.map.cursorRow) * 16, 0);
        // Undone here so the object and hero passes start from screen coordinates.
        g.translate(this.map.pixelOffsetX, this.map.pixelOffsetY);

        // Order sets layering: tiles first, then event objects, then objects and hero sorted by y,
        // then the pass map on top.
        drawObjectLayer(g);
        drawEventsAndHero(g);
        this.map.paintPassMap(g);
    }

    private void drawObjectLayer(Graphics g) {
        // Translates to world pixels (scroll tile × 16 plus pixel offset), so object tile
        // coordinates can be drawn directly.
        g.translate(-this.map.pixelOffsetX - this.map.scrollCol * 16, -this.map.pixelOffsetY - this.map.scrollRow * 16);
        int frameWidth = 0;
        int frameHeight = 0;
        int idx = 0;
        // Looks objects up by key `idx + 31`, so keys must run without gaps from "31". An object
        // whose `linkedEvent` is "0" is skipped.
        for (; idx < this.script.npcs.size(); idx++) {
            this.objKey = Integer.toString(idx + 31);
            this.currentObj = (NpcData) this.script.npcs.get(this.objKey);

            if (!this.currentObj.linkedEvent.equals("0")) {
                this.currentEvent = (EventEntry) GameCanvas.eventTable.get(this.currentObj.linkedEvent);

                if (this.currentEvent.state == 6) {
                    frameWidth = this.currentObj.frameWidth;
                    frameHeight = this.currentObj.frameHeight;
                    // Objects are drawn one tile left and two tiles up from their origin tile.
                    // Origin (5, 7) gives a clip at (64, 80).
                    int clipX = (this.currentObj.originX - 1) * 16;
                    int clipY = (this.currentObj.originY - 2) * 16;
                    g.setClip(clipX, clipY, frameWidth, frameHeight);
                    g.drawImage(this.currentObj.image, clipX, clipY, 20);
                } else if (this.currentEvent.state == 7) {
                    frameWidth = this.currentObj.frameWidth;
                    frameHeight = this.currentObj.frameHeight;
                    int clipX = (this.currentObj.originX - 1) * 16;
                    int clipY = (this.currentObj.originY - 2) * 16;
                    g.setClip(clipX, clipY, frameWidth, frameHeight);
                    // State 7 shifts the image left by one frame width, so the clip shows its
                    // second frame; state 6 shows the first.
                    g.drawImage(this.currentObj.image, clipX - frameWidth, clipY, 20);
                }
            }
        }
        // Restores the translation so callers see screen coordinates again.
        g.translate(this.map.pixelOffsetX + this.map.scrollCol * 16, this.map.pixelOffsetY + this.map.scrollRow * 16);
    }

    private void drawEventsAndHero(Graphics g) {
        // Same world-pixel translation as `drawObjectLayer`, so both passes use the same object
        // coordinates.
        g.translate(-this.map.pixelOffsetX - this.map.scrollCol * 16, -this.map.pixelOffsetY - this.map.scrollRow * 16);
        int drawX = 0;
        int drawY = 0;

        // 第一遍：位于英雄上方的对象先画
        for (int npcIndex = 0; npcIndex < this.script.npcs.size(); npcIndex++) {
            this.objKey = Integer.toString(npcIndex + 31);
            this.drawnNpc = (NpcData) this.script.npcs.get(this.objKey);
            drawX = (this.drawnNpc.originX - 1) * 16;
            drawY = (this.drawnNpc.originY - 2) * 16;

            // First pass: an object is drawn before the hero (so the hero covers it) only while
            // the hero's world y is below the object's top edge. The subtraction turns the hero's
            // screen y into world y. The `drawnBeforeHero` flag records the pass result: true means
            // drawn here, false means left for the second pass.
            if (this.hero.y - (-this.map.pixelOffsetY - this.map.scrollRow * 16) <= drawY) {
                this.drawnNpc.drawnBeforeHero = false;
            } else {
                this.drawnNpc.drawnBeforeHero = true;
                g.setClip(drawX, drawY, this.drawnNpc.frameWidth, this.drawnNpc.frameHeight);

                // Only objects with an image and a `frameCount` of 4 are drawn. The else-if chain
                // tests at most one world condition, and only the listed index is hidden and loses
                // its trigger cell.
                if (this.drawnNpc.image != null && this.drawnNpc.frameCount == 4) {
                    // 已完成的事件对象不再绘制，并清除其碰撞
                    if (GameState.worldIndex == 2 && GameState.hiddenObjectStage == 1) {
                        if (npcIndex == 3) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                    } else if (GameState.worldIndex == 5 && GameState.hiddenObjectStage == 3) {
                        if (npcIndex == 0) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                    } else if (GameState.worldIndex == 8 && GameState.bossStates[0] == 2) {
                        if (npcIndex == 0) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                    } else if (GameState.worldIndex == 20 && GameState.bossStates[1] == 2) {
                        if (npcIndex == 0) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                    } else if (GameState.worldIndex == 23 && GameState.bossStates[2] == 2) {
                        if (npcIndex == 1) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                    }

                    // During night state 1, some objects in worlds 1 and 2 are drawn as the whole
                    // stone image without a frame offset. These are index 0 in world 1, and
                    // indexes 0, 4 and 5 in world 2.
                    if (GameState.worldIndex == 2 && GameState.nightSceneState == 1
                        || GameState.worldIndex == 1 && GameState.nightSceneState == 1) {
                        if (GameState.worldIndex == 1) {
                            if (npcIndex == 0) {
                                g.drawImage(this.stoneImage, drawX, drawY, 20);
                            } else {
                                g.drawImage(this.drawnNpc.image, drawX - this.drawnNpc.frame * 16, drawY, 20);
                            }
                        } else if (GameState.worldIndex == 2) {
                            if (npcIndex == 0 || npcIndex == 4 || npcIndex == 5) {
                                g.drawImage(this.stoneImage, drawX, drawY, 20);
                            } else {
                                g.drawImage(this.drawnNpc.image, drawX - this.drawnNpc.frame * 16, drawY, 20);
                            }
                        }
                    } else {
                        // `frame` picks a 16-pixel-wide column of the object's image strip.
                        g.drawImage(this.drawnNpc.image, drawX - this.drawnNpc.frame * 16, drawY, 20);
                    }
                }
            }
        }

        // The hero's position is kept in screen coordinates, so the world translation is removed
        // for it and put back for the second pass.
        g.translate(this.map.pixelOffsetX + this.map.scrollCol * 16, this.map.pixelOffsetY + this.map.scrollRow * 16);
        this.hero.paint(g);
        g.translate(-this.map.pixelOffsetX - this.map.scrollCol * 16, -this.map.pixelOffsetY - this.map.scrollRow * 16);

        // 第二遍：位于英雄下方的对象后画
        for (int npcIndex = 0; npcIndex < this.script.npcs.size(); npcIndex++) {
            this.objKey = Integer.toString(npcIndex + 31);
            this.drawnNpc = (NpcData) this.script.npcs.get(this.objKey);

            // Objects drawn in the first pass are skipped, so each object is drawn only once per
            // frame.
            if (this.drawnNpc.drawnBeforeHero) continue;

            drawX = (this.drawnNpc.originX - 1) * 16;
            drawY = (this.drawnNpc.originY - 2) * 16;
            g.setClip(drawX, drawY, this.drawnNpc.frameWidth, this.drawnNpc.frameHeight);

            // The same hide and stone rules as the first pass are repeated here, so an object
            // looks the same whichever side of the hero it is drawn on.
            if (this.drawnNpc.image != null && this.drawnNpc.frameCount == 4) {
                if (GameState.worldIndex == 2 && GameState.hiddenObjectStage == 1) {
                    if (npcIndex == 3) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                } else if (GameState.worldIndex == 5 && GameState.hiddenObjectStage == 3) {
                    if (npcIndex == 0) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                } else if (GameState.worldIndex == 8 && GameState.bossStates[0] == 2) {
                    if (npcIndex == 0) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                } else if (GameState.worldIndex == 20 && GameState.bossStates[1] == 2) {
                    if (npcIndex == 0) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                } else if (GameState.worldIndex == 23 && GameState.bossStates[2] == 2) {
                    if (npcIndex == 1) { this.map.triggerMap[this.drawnNpc.originY][this.drawnNpc.originX] = 0; continue; }
                }

                if (GameState.worldIndex == 2 && GameState.nightSceneState == 1
                    || GameState.worldIndex == 1 && GameState.nightSceneState == 1) {
                    if (GameState.worldIndex == 1) {
                        if (npcIndex == 0) {
                            g.drawImage(this.stoneImage, drawX, drawY, 20);
                        } else {
                            g.drawImage(this.drawnNpc.image, drawX - this.drawnNpc.frame * 16, drawY, 20);
                        }
                    } else if (GameState.worldIndex == 2) {
                        if (npcIndex == 0 || npcIndex == 4 || npcIndex == 5) {
                            g.drawImage(this.stoneImage, drawX, drawY, 20);
                        } else {
                            g.drawImage(this.drawnNpc.image, drawX - this.drawnNpc.frame * 16, drawY, 20);
                        }
                    }
                } else {
                    g.drawImage(this.drawnNpc.image, drawX - this.drawnNpc.frame * 16, drawY, 20);
                }
            }
        }

        // Leaves the context translated back to screen coordinates for `paintPassMap`.
        g.translate(this.map.pixelOffsetX + this.map.scrollCol * 16, this.map.pixelOffsetY + this.map.scrollRow * 16);
    }

    // ==========================================================
    //  绘制方法
    // ==========================================================

    private void drawTextBox(Graphics g) {
        // The clip is a fixed 240×320 area, large enough for the supported screens.
        g.setClip(0, 0, 240, 320);
        if (this.textDrawn == 0) {
            this.textDrawn++;
            // The fill uses the text context's current colour before the lines are drawn on top.
            // After this one paint, later frames only move the image.
            this.textGraphics.fillRect(0, 0, this.textImage.getWidth(), this.textImage.getHeight());
            drawTextLines(this.textGraphics);
        }
        g.setColor(0);
        // The screen is blanked each frame, and the text image is drawn at `textY`, which moves up
        // 3 pixels per frame.
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.drawImage(this.textImage, 0, this.textY, 0);
    }

    private void drawTextLines(Graphics g) {
        // 16777215 is 0xFFFFFF, white. Line i is drawn at y i × `fontLineHeight`, 8 pixels from
        // the left.
        g.setColor(16777215);
        for (int i = 0; i < this.textLines.size(); i++) {
            UiHelper.drawShadowText(g, (String) this.textLines.elementAt(i), 0, -1, UiHelper.font, 8, i * UiHelper.fontLineHeight, 20);
        }
    }

    /** 游戏菜单选项列表绘制 */
    

    private void drawShopMenu(Graphics g) {
        // The panel and cursor are centred on the screen itself, so this menu needs no
        // `offsetX`/`offsetY`.
        g.drawImage(images[1],
            ScreenSize.centerX,
            ScreenSize.centerY,
            Graphics.HCENTER | Graphics.VCENTER);
        // `shopMenuIndex` 0, 1, 2 puts the cursor at -16, 0 and +16 from the menu centre.
        g.drawImage(images[3],
            ScreenSize.centerX + 8,
            ScreenSize.centerY + (shopMenuIndex - 1) * 16 + frameCounter % 2,
            Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Layout in fixed 176×208 coordinates without centring offsets. Only world 1 uses it.
     */
    private void drawSystemMenuAlt(Graphics g) {
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // Anchor 3 is `HCENTER | VCENTER`. x 88 is the middle of a 176-wide layout.
        g.drawImage(images[2], 88, this.menuY + 37, 3);
        for (int i = 0; i < 5; i++) {
            // Draws five label cells from `images[6]`, one per menu item, stacked every 15 pixels
            // from `menuY`.
            UiHelper.drawImageStackedUp(g, images[6], i, 49, 13, 64, this.menuY + i * 15);
        }
        if (GameState.musicEnabled) {
            // The on/off frame sits on row 2 (`menuY` + 2 × 15), the row of the music toggle in
            // `handleSystemMenuKey`.
            FrameRenderer.drawFrameHorizontal(g, images[4], 0, 13, 13, 98, this.menuY + 30);
        } else {
            FrameRenderer.drawFrameHorizontal(g, images[4], 1, 13, 13, 98, this.menuY + 30);
        }
        // Cursor rows are 15 pixels apart. `systemMenuIndex` 0–4 starts 15 pixels above row 1.
        g.drawImage(images[3], 115, this.menuY + 26 + (systemMenuIndex - 1) * 15 + frameCounter % 2, 3);
    }

    /**
     * Same layout as `drawSystemMenuAlt` shifted by `offsetX`/`offsetY`. On a 240×320 screen
     * everything moves by (32, 56).
     */
    private void drawSystemMenu(Graphics g) {
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.drawImage(images[2], offsetX + 88, offsetY + this.menuY + 37, 3);
        for (int i = 0; i < 5; i++) {
            UiHelper.drawImageStackedUp(g, images[6], i, 49, 13, offsetX + 64, offsetY + this.menuY + i * 15);
        }
        if (GameState.musicEnabled) {
            FrameRenderer.drawFrameHorizontal(g, images[4], 0, 13, 13, offsetX + 98, offsetY + this.menuY + 30);
        } else {
            FrameRenderer.drawFrameHorizontal(g, images[4], 1, 13, 13, offsetX + 98, offsetY + this.menuY + 30);
        }
        g.drawImage(images[3], offsetX + 115, offsetY + this.menuY + 26 + (systemMenuIndex - 1) * 15 + frameCounter % 2, 3);
    }

    // ==========================================================
    //  输入处理
    // ==========================================================

    /** 主菜单输入（phase 0）：移动 + BACK/MENU */
    private void handleMainKey(int key) {
        // Direction keys only set facing, store it in `savedPosition[6]` for the next save, and
        // record `pendingMove`. The step itself is taken in `update`. Key -6 opens the system menu
        // (phase 3) and key -7 opens the save/exit menu (phase 4).
        switch (KeyFlags.normalizeKey(key)) {
            case -1:
                this.hero.setFrameSequence(this.walkFrames[0]);
                GameState.savedPosition[6] = 0;
                facing = 0;
                this.pendingMove = -1;
                break;
            case -2:
                this.hero.setFrameSequence(this.walkFrames[1]);
                GameState.savedPosition[6] = 1;
                facing = 1;
                this.pendingMove = -2;
                break;
            case -3:
                this.hero.setFrameSequence(this.walkFrames[2]);
                GameState.savedPosition[6] = 2;
                facing = 2;
                this.pendingMove = -3;
                break;
            case -4:
                this.hero.setFrameSequence(this.walkFrames[3]);
                GameState.savedPosition[6] = 3;
                facing = 3;
                this.pendingMove = -4;
                break;
            case -6:
                // Opening a menu also clears `GameState.paused`.
                GameState.helpOrMenuOpen = true;
                if (GameState.paused) GameState.paused = false;
                phase = 3;
                break;
            case -7:
                GameState.helpOrMenuOpen = true;
                if (GameState.paused) GameState.paused = false;
                phase = 4;
                break;
        }
    }

    private void handleShopMenuKey(int key) {
        // Keys -6 and -5 both confirm. Items 0 and 1 save positions first, so `placeHero` can
        // restore them when this screen is entered again.
        switch (KeyFlags.normalizeKey(key)) {
            case -2:
                shopMenuIndex = ++shopMenuIndex > 2 ? 0 : shopMenuIndex;
                break;
            case -1:
                shopMenuIndex = --shopMenuIndex < 0 ? 2 : shopMenuIndex;
                break;
            case -6:
            case -5:
                switch (shopMenuIndex) {
                    case 0:
                        saveState();
                        GameCanvas.changeScreen(5, 0, 0);
                        break;
                    case 1:
                        // Set before the save and screen change so screen 5 can read it when it
                        // loads.
                        GameState.sellRequested = true;
                        saveState();
                        GameCanvas.changeScreen(5, 0, 0);
                        break;
                    case 2:
                        phase = 0;
                        shopMenuIndex = 0;
                        break;
                }
                break;
        }
    }

    private void handleSystemMenuKey(int key) {
        switch (KeyFlags.normalizeKey(key)) {
            case -2:
                // Five items wrap: from 4, pressing down gives 0.
                systemMenuIndex = ++systemMenuIndex > 4 ? 0 : systemMenuIndex;
                break;
            case -1:
                systemMenuIndex = --systemMenuIndex < 0 ? 4 : systemMenuIndex;
                break;
            case -6:
            case -5:
                // Cleared so a direction held when the menu opened does not resume walking
                // afterwards.
                pendingMove = 0;
                switch (systemMenuIndex) {
                    case 0:
                        // `menuMode` is set before switching so screen 6 opens in mode 0 for item
                        // 0 or mode 2 for item 1.
                        canvas.menuMode = 0;
                        saveState();
                        GameCanvas.changeScreen(6, 0, 0);
                        break;
                    case 1:
                        canvas.menuMode = 2;
                        saveState();
                        GameCanvas.changeScreen(6, 0, 0);
                        break;
                    case 2:
                        // The flag is flipped before the player is started or stopped, so the
                        // system menu icon and `resume` see the new state.
                        GameState.musicEnabled = !GameState.musicEnabled;
                        if (GameState.musicEnabled) {
                            GameState.musicPlayer = null;
                            GameState.musicPlayer = new SoundPlayer("/sound/1.mid", 0, -1);
                            GameState.musicPlayer.play();
                        } else if (GameState.musicPlayer != null) {
                            GameState.musicPlayer.stop();
                            GameState.musicPlayer.release();
                            GameState.musicPlayer = null;
                        }
                        break;
                    case 3:
                        // Saves, marks a menu as open and switches to screen 8. `frameCounter` is
                        // reset first.
                        saveState();
                        frameCounter = 0;
                        GameState.helpOrMenuOpen = true;
                        GameCanvas.changeScreen(8, 0, 0);
                        break;
                    case 4:
                        // Closes the menu and resets both menu cursors, so the next opening starts
                        // at the top.
                        GameState.helpOrMenuOpen = false;
                        GameState.savedOnWorldMap = false;
                        exitMenuIndex = 0;
                        systemMenuIndex = 0;
                        frameCounter = 0;
                        phase = 0;
                        break;
                }
                break;
            case -7:
                // Key -7 closes the system menu without acting on the selected item.
                systemMenuIndex = 0;
                frameCounter = 0;
                GameState.helpOrMenuOpen = false;
                phase = 0;
                break;
        }
    }

    // ==========================================================
    //  运行时方法
    // ==========================================================

    /** 空闲循环：移动 + 碰撞 + 交互 */
    private void updateIdle() {
        // Moves only while a direction is held. The result of the step decides whether an exit or
        // object event starts.
        if (pendingMove != 0) {
            updateMove();
            this.hero.nextFrame();

            // Results 11–30 open an event directly. Results 31–60 are NPC keys handled through
            // `startNpcEvent`. Other values only mean blocked.
            if (moveResult > 10 && moveResult < 31) {
                overlay.takeExit(moveResult);
            } else if (moveResult > 30 && moveResult < 61) {
                // 对话/事件 ID (31-60)
                // 世界-2 地图1 特殊判断
                if (GameState.worldIndex == 2 && GameState.nightSceneState == 1) {
                    // During night state 1, the ignored results are the keys of the objects drawn
                    // as stone. In world 2, indexes 0, 4 and 5 give 31, 35 and 36. In world 1,
                    // index 0 gives 31. Touching them starts no event.
                    if (moveResult == 31 || moveResult == 35) {
                        // 不处理
                    } else if (moveResult == 36) {
                        // 不处理
                    } else {
                        startNpcEvent();
                    }
                } else if (GameState.worldIndex == 1 && GameState.nightSceneState == 1 && moveResult == 31) {
                    // 不处理
                } else {
                    startNpcEvent();
                }
            }
        }
    }

    /** 移动并碰撞检测 */
    private void updateMove() {
        // Each step is 4 pixels, so crossing a 16-pixel tile takes four frames. The hero walks
        // freely until reaching the centre line, then the map scrolls instead. When scroll reports
        // the map edge (false), the hero walks again. The first argument to `checkStep` says
        // which of the two moved.
        if (pendingMove == -1) {
            // 上
            if (this.hero.y > ScreenSize.centerY - 16) {
                // With a centre y of 104 the threshold is 88, so the hero walks up until its y
                // reaches 88 and then the map scrolls.
                this.hero.move(0, -4);
                moveResult = checkStep(1, 0, -4);
            } else if (this.map.scroll(0, -4, 0, this.mapGraphics)) {
                moveResult = checkStep(0, 0, -4);
            } else {
                // Scroll returned false at the map edge, so the hero walks on past the centre
                // line.
                this.hero.move(0, -4);
                moveResult = checkStep(1, 0, -4);
            }
        } else if (pendingMove == -2) {
            // 下
            if (this.hero.y < ScreenSize.centerY - 16) {
                this.hero.move(0, 4);
                moveResult = checkStep(1, 0, 4);
            } else if (this.map.scroll(0, 4, 0, this.mapGraphics)) {
                moveResult = checkStep(0, 0, 4);
            } else {
                this.hero.move(0, 4);
                moveResult = checkStep(1, 0, 4);
            }
        } else if (pendingMove == -3) {
            // 左
            if (this.hero.x > ScreenSize.centerX - 6) {
                this.hero.move(-4, 0);
                moveResult = checkStep(1, -4, 0);
            } else if (this.map.scroll(-4, 0, 0, this.mapGraphics)) {
                moveResult = checkStep(0, -4, 0);
            } else {
                this.hero.move(-4, 0);
                moveResult = checkStep(1, -4, 0);
            }
        } else if (pendingMove == -4) {
            // 右
            if (this.hero.x < ScreenSize.centerX - 6) {
                this.hero.move(4, 0);
                moveResult = checkStep(1, 4, 0);
            } else if (this.map.scroll(4, 0, 0, this.mapGraphics)) {
                moveResult = checkStep(0, 4, 0);
            } else {
                this.hero.move(4, 0);
                moveResult = checkStep(1, 4, 0);
            }
        }
        // Published so code outside this screen can read the last collision result.
        GameState.lastMoveResult = moveResult;
    }

    /** 检测覆盖层更新 */
    private void startNpcEvent() {
        // The event is loaded first. If `faceHero` is true, rewards are granted and nothing else
        // runs. Otherwise the quest dialogs may open before the plain message.
        overlay.loadEvent();
        if (overlay.faceHero()) {
            overlay.grantRewards();
            return;
        }
        if (overlay.showActiveQuestDialog()) {
            overlay.showQuestStartDialog();
        }
        overlay.showMessage();
    }

    /** 保存地图与英雄位置 */
    public final void saveState() {
        // Writes only slots 0–5. Slot 6 (facing) is already kept current by `handleMainKey`, so
        // all seven are valid for `placeHero` to restore.
        GameState.savedPosition[0] = this.map.scrollCol;
        GameState.savedPosition[1] = this.map.scrollRow;
        GameState.savedPosition[2] = this.map.pixelOffsetX;
        GameState.savedPosition[3] = this.map.pixelOffsetY;
        GameState.savedPosition[4] = this.hero.x;
        GameState.savedPosition[5] = this.hero.y;
    }

    // ==========================================================
    //  私有工具方法
    // ==========================================================

    private static void fillScreen(Graphics g, int color) {
        // Resets the clip to the full screen before filling, so an earlier clip cannot limit the
        // clear.
        g.setColor(color);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /** 移动英雄一步，发生碰撞时撤回 */
    private final int checkStep(int moved, int dx, int dy) {
        // Tests the trigger map in 16×16 cells against the hero's collision box at the current
        // camera. A nonzero result undoes the step: scrolling back when the map moved (`moved` 0),
        // or moving the hero back. The result is still returned so the event can be routed.
        int result = this.hero.collidesWithMap(this.map.triggerMap, 16, 16, 0, this.map.getCameraX(), this.map.getCameraY());
        if (result != 0) {
            if (moved == 0) {
                this.map.scroll(-dx, -dy, result, this.mapGraphics);
            } else {
                this.hero.move(-dx, -dy);
            }
        }
        return result;
    }
}

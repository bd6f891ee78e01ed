/*
 * Shows a status screen over shared GameState: a top panel with level, health and mana bars,
 * attack and defence totals, experience and money. Below it is either the equipped-items list
 * (mode 0) or a skill and bag browser (mode 2). enter() loads images and starts music one step per
 * call. After that, render, update and keyPressed all read and change menuState. Its values are 0
 * overview, 1 skill list, 2 bag list, 3 use/cancel choice, 4 result message and 5 blocked-item
 * message. Using an item writes GameState.bag and GameState.equipped directly. update then
 * compacts bag over several frames before going back to the list. release and pause stop and drop
 * the music player that GameState holds.
 */
package elements;

import control.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.FrameRenderer;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SoundPlayer;
import tools.TextTables;
import tools.UiHelper;
import ui.Screen;
import ui.game.EventScreen;
import ui.game.GameCanvas;
import ui.game.ItemInfo;

public final class InventoryScreen extends Screen {
    /**
     * Sized 18 but only indices 0 to 16 are filled by enter steps 1 and 2. Every draw method picks
     * images by index, so the load order in enter fixes what each index shows.
     */
    private Image[] uiImages = null;
    /**
     * One image per stone, each a strip of three 11 px animation frames that drawStoneGauge cuts
     * with a clip.
     */
    private Image[] stoneImages = null;
    private Image backgroundImage = null;
    /**
     * Holds the current state: 0 overview, 1 skill list, 2 bag list, 3 use/cancel choice, 4 result
     * message, 5 blocked-item message.
     */
    private int menuState = 0;
    /**
     * Set by useSelectedItem and read by drawResultText and advanceAction. Codes 1 to 3 mean
     * equipped into an empty slot, 4 to 6 a swap, 7 health restored, 8 mana restored, and 9 that
     * the item's last use was spent.
     */
    private int resultCode = 0;
    private TextTables textTable = null;
    /**
     * Fixed at construction. 0 shows the equipment view and 2 the skill/bag browser; render draws
     * nothing for other values.
     */
    private int mode = 0;
    /**
     * Bar fill widths in pixels out of 33, recomputed by recalcBars whenever health or mana change
     * here.
     */
    private int healthBarWidth = 33;
    private int manaBarWidth = 33;
    /**
     * One row per stat cell in the top panel, as x,y relative to offsetX/offsetY. Only rows 0 and
     * 1 carry a second x,y pair for a bar.
     */
    private int[][] statPositions = {{ 7, 22, 33, 30 }, { 7, 37, 33, 45 }, { 68, 22 }, { 68, 37 }, { 7, 52 }, { 92, 52 }};
    /**
     * Horizontal and vertical margins that centre the 176x208 layout on larger screens; both stay
     * 0 on screens that size or smaller.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Y of the lower panel below the top panel, relative to offsetY; enter lowers it to 74 on 204
     * px tall screens.
     */
    private int panelTop = 80;
    /**
     * 1-based skill page, two skills per page; pageCount is set in handleCommandKey from
     * GameState.skillCount.
     */
    private int pageNumber = 1;
    private int pageCount = 1;
    /**
     * In state 0 picks the skills tab (0) or bag tab (1). In state 3 picks the first choice (0,
     * use) or the second (1, back to the list).
     */
    private int tabIndex = 0;
    /**
     * Rows of the bag list at two items per row, kept at least 1 by recountSlots because
     * drawScrollBar and update divide 48 by it.
     */
    private int rowCount = 1;
    /**
     * Absolute screen y of the scroll thumb, recomputed each update in states 1 and 2.
     */
    private int scrollThumbY = 0;
    /**
     * Current skill: index into skillNames and skillEffects, and into skillValues as the pair
     * selectedIndex*2, selectedIndex*2+1.
     */
    private int selectedIndex = 0;
    private String[] skillNames = TextTables.skillNames;
    /**
     * Read as nine pairs; drawSkillList only shows the second value of the selected pair, in the
     * scrolling detail line.
     */
    private int[] skillValues = {3, 10, 5, 15, 4, 17, 6, 40, 7, 45, 6, 70, 4, 90, 7, 95, 5, 100};
    private String[] skillEffects = TextTables.skillDescriptions;
    /**
     * X of the scrolling detail text. It starts 5 px past the right edge so the text slides in,
     * and is reset there whenever the selection changes.
     */
    private int textScrollX = ScreenSize.screenWidth + 5;
    /**
     * Frame counter behind the stone animation, the blinking message and bobOffset. It wraps to 0
     * after 100000, and handleSlotKey resets it to time state 5.
     */
    private int tickCount = 0;
    /**
     * Frames spent in state 4. From the second frame on, update starts calling advanceAction.
     */
    private int idleTimer = 0;
    /**
     * Alternates 0 and 1 each update so the pointer cursors bob by one pixel.
     */
    private int bobOffset = 0;
    /**
     * Step counter for advanceAction, 0 to 3, reset to 0 when state 4 ends.
     */
    private int actionPhase = 0;
    /**
     * Bag list scroll in rows of two items; drawSlotList shifts the list up by scrollRow*46 px.
     */
    private int scrollRow = 0;
    /**
     * Bag index under the cursor. Code that reads GameState.bag[cursorSlot].id expects that slot
     * to be non-null.
     */
    private int cursorSlot = 0;
    /**
     * Count of leading non-null bag entries, set by recountSlots; drawSlotList and cursor wrapping
     * use it.
     */
    private int slotCount = 0;
    
    /**
     * Only mode is stored here; all image and sound loading waits for enter().
     */
    public InventoryScreen(GameCanvas canvas, int mode) {
        this.mode = mode;
    }
    // Loads resources one step per call; returns true once everything is ready.
    public final boolean enter() {
        // Each call runs the step chosen by the inherited tick field and then increments it. Step
        // 7 returns true without incrementing, so any later call also returns true. Rendering
        // before step 6 finishes would find images still null.
        switch (tick) {
            case 1:
                // Steps 1 and 2 split the image loads across two calls, filling indices 0 to 7 and
                // then 8 to 16.
                uiImages = new Image[18];
                uiImages[0] = UiHelper.loadImage("/ui/ui00.png");
                uiImages[1] = UiHelper.loadImage("/ui/uiPro_1.png");
                uiImages[2] = UiHelper.loadImage("/ui/uiPro_2.png");
                uiImages[3] = UiHelper.loadImage("/ui/uiPro_3.png");
                uiImages[4] = UiHelper.loadImage("/ui/uiPro_4.png");
                uiImages[5] = UiHelper.loadImage("/ui/uiPro_5.png");
                uiImages[6] = UiHelper.loadImage("/ui/uiPro_6.png");
                uiImages[7] = UiHelper.loadImage("/ui/uiPro_7.png");
                break;
            case 2:
                uiImages[8] = UiHelper.loadImage("/ui/uiPro_8.png");
                uiImages[9] = UiHelper.loadImage("/ui/uiPro_9.png");
                uiImages[10] = UiHelper.loadImage("/ui/ui_10.png");
                uiImages[11] = UiHelper.loadImage("/ui/uiPro_11.png");
                uiImages[12] = UiHelper.loadImage("/ui/uiPro_12.png");
                uiImages[13] = UiHelper.loadImage("/ui/uiPro_14.png");
                uiImages[14] = UiHelper.loadImage("/uiShop/uiPointer.png");
                uiImages[15] = UiHelper.loadImage("/ui/uiPro_16.png");
                uiImages[16] = UiHelper.loadImage("/ui/uiPro_17.png");
                break;
            case 3:
                // Any player already in GameState is stopped and released before this screen's
                // track starts, so only one player stays referenced there. With music disabled the
                // old player is left as it was.
                if (GameState.musicEnabled) {
                    if (GameState.musicPlayer != null) {
                        GameState.musicPlayer.stop();
                        GameState.musicPlayer.release();
                        GameState.musicPlayer = null;
                    }
                    GameState.musicPlayer = new SoundPlayer("/sound/3.mid", 0, -1);
                    GameState.musicPlayer.play();
                }
                break;
            case 4:
                stoneImages = new Image[7];
                for (int i = 0; i < 7; i++) stoneImages[i] = UiHelper.loadImage("/ui/stone_" + i + ".png");
                break;
            case 5:
                // For example a 240 px wide screen gives offsetX (240 - 176) / 2 = 32. The
                // background image loads only in this branch, so narrower screens keep it null and
                // drawTopPanel skips it.
                if (ScreenSize.screenWidth > 176) {
                    offsetX = (ScreenSize.screenWidth - 176) / 2;
                    backgroundImage = UiHelper.loadImage("/menu/back_240x320.png");
                }
                // A 320 px tall screen gives offsetY (320 - 208) / 2 = 56.
                if (ScreenSize.screenHeight > 208) offsetY = (ScreenSize.screenHeight - 208) / 2;
                if (ScreenSize.screenHeight == 204) panelTop = 74;
                break;
            case 6:
                textTable = new TextTables();
                // menuOpen stays true until release() sets it back to false.
                GameState.menuOpen = true;
                menuState = 0;
                // Bars must be computed once here because update recomputes them only after an
                // item is used.
                recalcBars();
                break;
            case 7:
                return true;
        }
        tick++;
        return false;
    }
    public final void render(Graphics g) {
        // Mode 0 draws the top panel, frame and equipped list. Mode 2 draws the top panel with tab
        // headers, stones, scroll bar and the state-dependent detail panel.
        switch (mode) {
            case 0:
                drawTopPanel(g);
                drawFrame(g);
                drawEquippedList(g);
                break;
            case 2:
                drawTopPanel(g);
                drawHeaderButtons(g);
                drawStoneGauge(g);
                drawScrollBar(g);
                drawDetailPanel(g);
                break;
        }
    }
    private final void drawTopPanel(Graphics g) {
        // While EventScreen.isTampered0() returns true nothing is drawn, not even the black clear.
        // The top panel, stats, experience and money are all skipped.
        if (EventScreen.isTampered0()) return;
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // The full-screen background is drawn only when there is a margin to fill and the image
        // was loaded in enter step 5.
        if ((offsetX > 0 || offsetY > 0) && backgroundImage != null) g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(uiImages[1], offsetX, offsetY + 10, 20);
        g.drawImage(uiImages[2], offsetX + 113, offsetY, 20);
        g.drawImage(uiImages[13], offsetX + 158, offsetY + 38, 20);
        // Levels below 10 are drawn at x 166 and higher levels at x 168 within the level badge.
        if (GameState.heroLevel < 10) UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 166, offsetY + 48, GameState.heroLevel);
        else UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 168, offsetY + 48, GameState.heroLevel);
        drawStats(g);
        drawExperience(g);
        drawMoney(g);
    }
    private void drawExperience(Graphics g) {
        // Draws current experience, then frame 11 of the digit strip as a separator, then the
        // maximum. The maximum's x depends on its size: below 100 at 75, up to 999 at 81, up to
        // 9999 at 87, otherwise 99. For example a maximum of 250 is drawn at offsetX + 81.
        UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 57, offsetY + 62, GameState.experience);
        FrameRenderer.drawFrameCentered(g, uiImages[10], 11, 5, 7, offsetX + 63, offsetY + 62);
        if (GameState.maxExperience < 100) UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 75, offsetY + 62, GameState.maxExperience);
        else if (GameState.maxExperience >= 100 && GameState.maxExperience < 1000) UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 81, offsetY + 62, GameState.maxExperience);
        else if (GameState.maxExperience >= 1000 && GameState.maxExperience < 10000) UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 87, offsetY + 62, GameState.maxExperience);
        else UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 99, offsetY + 62, GameState.maxExperience);
    }
    /**
     * Integer math with the divide done first: 330000 / max keeps three extra digits, then ×
     * current / 10000 gives a width out of 33. Example: heroLevel 1, vitality 0 gives max 75;
     * 330000/75 = 4400; health 75 gives 33, health 30 gives 13. The max here must match the
     * cap in useSelectedItem, and neither denominator may be 0.
     */
    private void recalcBars() {
        healthBarWidth = 330000 / (75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality) * GameState.health / 10000;
        manaBarWidth = 330000 / (GameState.strength * 15 + GameState.baseMana) * GameState.mana / 10000;
    }
    private void drawStats(Graphics g) {
        int i;
        // For each of the six cells, a 24x13 clip shows one 13 px band of uiImages[3], picked by
        // shifting the image up i*13. For example cell 2 shows rows 26 to 38 of that image.
        for (i = 0; i < 6; i++) {
            g.setClip(offsetX + statPositions[i][0], offsetY + statPositions[i][1], 24, 13);
            g.drawImage(uiImages[3], offsetX + statPositions[i][0], offsetY + statPositions[i][1] - i * 13, 20);
            if (i < 2) {
                // Only the first two cells carry a bar. Their statPositions rows have four
                // entries, and [2],[3] are the bar origin. The fill image is shifted by the
                // computed bar width inside a 30x5 clip.
                g.setClip(offsetX + statPositions[i][2], offsetY + statPositions[i][3], 30, 5);
                // Draws the bar background band and the base band before the fill.
                g.drawImage(uiImages[4], offsetX + statPositions[i][2], offsetY + statPositions[i][3] - 10, 20);
                g.drawImage(uiImages[4], offsetX + statPositions[i][2], offsetY + statPositions[i][3], 20);
                // The fill is placed at offsetX plus the bar width, so a wider bar pushes the fill
                // image right inside the 30x5 clip. Health uses the band 5 px down in uiImages[4]
                // and mana the band 15 px down.
                if (i == 0) g.drawImage(uiImages[4], offsetX + healthBarWidth, offsetY + statPositions[i][3] - 5, 20);
                else g.drawImage(uiImages[4], offsetX + manaBarWidth, offsetY + statPositions[i][3] - 15, 20);
            }
            // The clip is reset after each cell so the next cell and the numbers below are not cut
            // off.
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        }
        UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 57, offsetY + 29, GameState.health);
        UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 57, offsetY + 44, GameState.mana);
        // Totals shown are base stat plus equipment. equipped[0] adds attack, equipped[1] adds
        // defence, and equipped[2] adds to both.
        if (GameState.equipped[2] != null) {
            int attack = GameState.strength + (GameState.equipped[0] != null ? GameState.equipped[0].attack : 0);
            int defence = GameState.vitality + (GameState.equipped[1] != null ? GameState.equipped[1].defence : 0);
            attack += GameState.equipped[2].attack;
            defence += GameState.equipped[2].defence;
            UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 107, offsetY + 32, attack);
            UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 107, offsetY + 47, defence);
        } else {
            // Without equipped[2], attack and defence each get only their own slot's bonus, or the
            // bare stat when that slot is empty.
            if (GameState.equipped[0] != null) {
                UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 107, offsetY + 32, GameState.strength + GameState.equipped[0].attack);
            } else {
                UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 107, offsetY + 32, GameState.strength);
            }
            if (GameState.equipped[1] != null) {
                UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 107, offsetY + 47, GameState.vitality + GameState.equipped[1].defence);
            } else {
                UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 107, offsetY + 47, GameState.vitality);
            }
        }
    }
    private void drawMoney(Graphics g) {
        // Money is right-aligned by moving x 6 px for each digit band from five digits on. For
        // example 25000 is drawn at offsetX + 146, and anything of a million or more at 158.
        if (GameState.money < 10000) UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 140, offsetY + 62, GameState.money);
        else if (GameState.money >= 10000 && GameState.money < 100000) UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 146, offsetY + 62, GameState.money);
        else if (GameState.money >= 100000 && GameState.money < 1000000) UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 152, offsetY + 62, GameState.money);
        else UiHelper.drawNumber(g, uiImages[10], 5, 7, offsetX + 158, offsetY + 62, GameState.money);
    }
    private void drawFrame(Graphics g) {
        // Draws the lower panel background, the bottom strip, and frames 2 and 3 of uiImages[8] at
        // the bottom-left and bottom-right corners.
        g.drawImage(uiImages[0], offsetX, offsetY + panelTop - 2, 20);
        g.drawImage(uiImages[6], offsetX, offsetY + panelTop + 107, 20);
        FrameRenderer.drawFrameVertical(g, uiImages[8], 2, 25, 13, offsetX + 4, offsetY + panelTop + 116);
        FrameRenderer.drawFrameVertical(g, uiImages[8], 3, 25, 13, offsetX + 148, offsetY + panelTop + 116);
    }
    private void drawEquippedList(Graphics g) {
        g.setFont(UiHelper.font);
        int i;
        // One line per equipped entry, 34 px apart; an empty entry shows the placeholder text.
        for (i = 0; i < GameState.equipped.length; i++) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, used by every draw call in this class.
            if (GameState.equipped[i] != null) UiHelper.drawOutlinedText(g, 0xFFFFFFFF, 0, 200, GameState.equipped[i].name, offsetX + 53, offsetY + panelTop + 10 + i * 34, 20);
            else UiHelper.drawOutlinedText(g, 0xFFFFFFFF, 0, 200, "尚未装备", offsetX + 53, offsetY + panelTop + 10 + i * 34, 20);
            // Slot icon i is taken as frame i of the uiImages[7] strip, so the strip needs one
            // frame per equipped entry.
            FrameRenderer.drawFrameVertical(g, uiImages[7], i, 14, 12, offsetX + 33, offsetY + panelTop + 12 + i * 34);
        }
    }
    private void drawHeaderButtons(Graphics g) {
        // Mode 2 header: tab background, two strips, the two corner frames, and frames 0 and 1 of
        // uiImages[8] as the two tab labels at the top.
        g.drawImage(uiImages[9], offsetX, offsetY + panelTop + 1, 20);
        g.drawImage(uiImages[6], offsetX, offsetY + panelTop + 78, 20);
        g.drawImage(uiImages[6], offsetX, offsetY + panelTop + 109, 20);
        FrameRenderer.drawFrameVertical(g, uiImages[8], 2, 25, 13, offsetX + 4, offsetY + panelTop + 116);
        FrameRenderer.drawFrameVertical(g, uiImages[8], 3, 25, 13, offsetX + 148, offsetY + panelTop + 116);
        FrameRenderer.drawFrameVertical(g, uiImages[8], 0, 25, 13, offsetX + 6, offsetY + panelTop + 7);
        FrameRenderer.drawFrameVertical(g, uiImages[8], 1, 25, 13, offsetX + 42, offsetY + panelTop + 7);
    }
    private void drawStoneGauge(Graphics g) {
        int i;
        // stoneImages has 7 entries, so stones.length must not exceed 7.
        for (i = 0; i < GameState.stones.length; i++) g.drawImage(uiImages[11], offsetX + 82 + i * 13, offsetY + panelTop + 15, 20);
        // A stone whose value is 0 shows a "?" text instead of its animated image.
        for (i = 0; i < GameState.stones.length; i++) if (GameState.stones[i] != 0) {
            g.setClip(offsetX + 80 + i * 13, offsetY + panelTop + 4, 11, 11);
            // Cycles three 11 px frames across the strip using tickCount % 3.
            g.drawImage(stoneImages[i], offsetX + 80 + i * 13 - tickCount % 3 * 11, offsetY + panelTop + 4, 20);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        } else UiHelper.drawOutlinedText(g, 0xFFFFFFFF, 0, 200, "?", offsetX + 82 + i * 13, offsetY + panelTop + 2, 20);
    }
    private void drawScrollBar(Graphics g) {
        // The 48 px track is split by pages or rows. For example 3 pages give a 16 px thumb, and 5
        // bag items (3 rows) also give 16 px.
        int pageHeight = 48 / pageCount;
        int rowHeight = 48 / rowCount;
        g.setColor(186, 164, 136);
        g.fillRect(offsetX + 167, offsetY + panelTop + 26, 4, 48);
        // The thumb follows scrollThumbY in states 1 and 2. Any other state draws it fixed at
        // the top.
        if (menuState == 1) {
            // The thumb body is clipped to its height. Then a 3 px cap is taken from 45 px further
            // down the same image and drawn just below the body.
            g.setClip(offsetX + 167, scrollThumbY, 4, pageHeight);
            g.drawImage(uiImages[12], offsetX + 167, scrollThumbY, 20);
            g.setClip(offsetX + 167, scrollThumbY + pageHeight, 4, 3);
            g.drawImage(uiImages[12], offsetX + 167, scrollThumbY + pageHeight - 45, 20);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        } else if (menuState == 2) {
            g.setClip(offsetX + 167, scrollThumbY, 4, rowHeight);
            g.drawImage(uiImages[12], offsetX + 167, scrollThumbY, 20);
            g.setClip(offsetX + 167, scrollThumbY + rowHeight, 4, 2);
            g.drawImage(uiImages[12], offsetX + 167, scrollThumbY + rowHeight - 45, 20);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        } else g.drawImage(uiImages[12], offsetX + 167, offsetY + panelTop + 26, 20);
    }
    private void drawDetailPanel(Graphics g) {
        // States 2 and 5 both show the bag list with its cursor. State 3 adds the use/cancel
        // choice, and state 4 shows the result message under the list.
        if (menuState == 0) drawOverview(g);
        else if (menuState == 1) drawSkillList(g);
        else if (menuState == 2 || menuState == 5) {
            drawSlotList(g);
            // The cursor sits on the upper or lower visible row depending on whether cursorSlot is
            // even or odd, 23 px apart.
            g.drawImage(uiImages[14], offsetX + 98, offsetY + panelTop + 36 + cursorSlot % 2 * 23 + bobOffset, 20);
            // The blocked-item message is hidden on every third tick, so it blinks during the six
            // ticks state 5 lasts.
            if (menuState == 5 && tickCount % 3 != 0) {
                UiHelper.drawTextCentered(g, "任务物品 无法使用", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 88, offsetY + panelTop + 55);
            }
        } else if (menuState == 3) {
            drawSlotList(g);
            drawActionChoice(g);
            // The choice cursor moves 17 px down per tabIndex step, next to the two options.
            g.drawImage(uiImages[14], offsetX + 149, offsetY + panelTop + 46 + tabIndex * 17 + bobOffset, 20);
        } else if (menuState == 4) {
            drawSlotList(g);
            drawResultText(g);
        }
    }
    private void drawOverview(Graphics g) {
        // Tab 0 previews the first skill page with a hint line. Tab 1 shows up to the first two
        // bag item names, or an empty-bag text when bag[0] is null.
        switch (tabIndex) {
            case 0:
                drawSkillList(g);
                UiHelper.drawTextCentered(g, "确认键看技能表", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 88, offsetY + panelTop + 83);
                g.drawImage(uiImages[14], offsetX + 16, offsetY + panelTop + 10 + bobOffset, 20);
                break;
            case 1:
                if (GameState.bag[0] == null) {
                    UiHelper.drawShadowText(g, "物品栏空", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 58, offsetY + panelTop + 55, 20);
                } else {
                    // Only bag entries 0 and 1 are previewed, matching the two visible rows.
                    for (int i = 0; i <= 1; i++) if (GameState.bag[i] != null) {
                        UiHelper.drawTextCentered(g, GameState.bag[i].name, 100, 0xFFFFFFFF, UiHelper.font, offsetX + 88, offsetY + panelTop + 28 + i * 23);
                    }
                    UiHelper.drawTextCentered(g, "确认键看物品栏", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 88, offsetY + panelTop + 85);
                }
                g.drawImage(uiImages[14], offsetX + 52, offsetY + panelTop + 10 + bobOffset, 20);
        }
    }
    private void drawSkillList(Graphics g) {
        // Page p lists skills 2(p-1) and 2p-1, stopping at skillCount. For example page 2 shows
        // skills 2 and 3, and with 3 skills only skill 2.
        int skill = (pageNumber - 1) * 2;
        int row = 0;
        for (; skill <= pageNumber * 2 - 1 && skill < GameState.skillCount; skill++) {
            row = skill - (pageNumber - 1) * 2;
            UiHelper.drawTextCentered(g, skillNames[skill], 100, 0xFFFFFFFF, UiHelper.font, offsetX + 88, offsetY + panelTop + 28 + row * 23);
        }
        g.setClip(offsetX + 5, offsetY + panelTop + 85, 166, 25);
        // The detail line for the selected skill is drawn at textScrollX inside a 166x25 clip, so
        // scrollText slides it across the panel.
        UiHelper.drawShadowText(g, "魔法值：- " + skillValues[selectedIndex * 2 + 1] + "     效果：" + skillEffects[selectedIndex], 200, 0xFFFFFFFF, UiHelper.font, textScrollX, offsetY + panelTop + 85, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // The skill cursor appears only in state 1; the state 0 preview shows the tab pointer
        // instead.
        if (menuState == 1) g.drawImage(uiImages[14], offsetX + 98, offsetY + panelTop + 36 + selectedIndex % 2 * 23 + bobOffset, 20);
    }
    private void drawResultText(Graphics g) {
        // Codes 1 to 6 share one equip message. Any code other than 1 to 9 falls to the default
        // text.
        switch (resultCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: UiHelper.drawTextCentered(g, "装备成功", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 85, offsetY + panelTop + 85); break;
            case 7: UiHelper.drawTextCentered(g, "恢复生命值", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 85, offsetY + panelTop + 85); break;
            case 8: UiHelper.drawTextCentered(g, "恢复魔法值", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 85, offsetY + panelTop + 85); break;
            case 9: UiHelper.drawTextCentered(g, "该药剂清空", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 85, offsetY + panelTop + 85); break;
            default: UiHelper.drawTextCentered(g, "等级不够,失败", 100, 0xFFFFFFFF, UiHelper.font, offsetX + 85, offsetY + panelTop + 85); break;
        }
    }
    private void drawActionChoice(Graphics g) {
        g.drawImage(uiImages[15], offsetX + 120, offsetY + panelTop + 28, 20);
        // The first option's label depends on the item: ids 9 to 33 show the band at offset 0 of
        // uiImages[16] and ids 34 to 39 the band at 13. Other ids leave that spot empty. The
        // second option always shows the band at 26.
        if (itemIdAt(cursorSlot) > 8 && itemIdAt(cursorSlot) < 34) {
            g.setClip(offsetX + 131, offsetY + panelTop + 39, 25, 13);
            g.drawImage(uiImages[16], offsetX + 131, offsetY + panelTop + 39, 20);
        } else if (itemIdAt(cursorSlot) >= 34 && itemIdAt(cursorSlot) < 40) {
            g.setClip(offsetX + 131, offsetY + panelTop + 39, 25, 13);
            g.drawImage(uiImages[16], offsetX + 131, offsetY + panelTop + 26, 20);
        }
        g.setClip(offsetX + 131, offsetY + panelTop + 55, 25, 13);
        g.drawImage(uiImages[16], offsetX + 131, offsetY + panelTop + 29, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }
    /**
     * Returns -1 for a negative index. Otherwise bag[index] must be non-null.
     */
    private static int itemIdAt(int index) {
        if (index < 0) return -1;
        return GameState.bag[index].id;
    }
    private void drawSlotList(Graphics g) {
        // The 50 px clip holds two 23 px rows. Subtracting scrollRow*46 brings items 2*scrollRow
        // and 2*scrollRow+1 into view; for example scrollRow 1 shows items 2 and 3.
        g.setClip(offsetX + 10, offsetY + panelTop + 24, 156, 50);
        for (int i = 0; i < slotCount; i++) if (GameState.bag[i] != null) {
            // Equipment (ids below 34) always shows a count of 1; consumables show remaining uses
            // from count.
            if (GameState.bag[i].id < 34) UiHelper.drawTextCentered(g, GameState.bag[i].name + "   " + 1, 100, 0xFFFFFFFF, UiHelper.font, offsetX + 88, offsetY + panelTop + 28 + i * 23 - scrollRow * 2 * 23);
            else UiHelper.drawTextCentered(g, GameState.bag[i].name + "   " + GameState.bag[i].count, 100, 0xFFFFFFFF, UiHelper.font, offsetX + 88, offsetY + panelTop + 28 + i * 23 - scrollRow * 2 * 23);
        }
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // The description line is skipped in state 4, where the result message takes that place. A
        // null description shows a fixed text after the item name.
        if (GameState.bag[cursorSlot] != null && menuState != 4) {
            g.setClip(offsetX + 5, offsetY + panelTop + 82, 166, 25);
            if (GameState.bag[cursorSlot].description == null) {
                UiHelper.drawShadowText(g, GameState.bag[cursorSlot].name + "： " + "任务物品", 200, 0xFFFFFFFF, UiHelper.font, textScrollX, offsetY + panelTop + 82, 20);
            } else {
                UiHelper.drawShadowText(g, GameState.bag[cursorSlot].name + "： " + GameState.bag[cursorSlot].description, 200, 0xFFFFFFFF, UiHelper.font, textScrollX, offsetY + panelTop + 82, 20);
            }
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        }
    }
    public final void update() {
        // Only states 1 to 5 have per-frame work. State 0 just advances tickCount and bobOffset.
        switch (menuState) {
            case 1:
                scrollText();
                // For example page 2 of 3 puts the thumb 16 px below the track top.
                scrollThumbY = offsetY + panelTop + 26 + (pageNumber - 1) * (48 / pageCount);
                break;
            case 2:
                scrollText();
                scrollThumbY = offsetY + panelTop + 26 + scrollRow * (48 / rowCount);
                // State 2 calls scrollText twice, so the bag description moves 10 px per update
                // instead of 5.
                scrollText();
                break;
            case 3:
                scrollText();
                break;
            case 4:
                // idleTimer reaches 1 on the first frame in state 4, so advanceAction runs from
                // the second frame on. It returns true on its fourth call, once phases 0 to 3 have
                // run. The screen then goes back to the bag list, or to state 0 if the bag is now
                // empty.
                if (++this.idleTimer >= 2 && this.advanceAction()) {
                    this.textScrollX = ScreenSize.screenWidth + 5;
                    this.idleTimer = 0;
                    actionPhase = 0;
                    if (GameState.bag[0] == null) menuState = 0;
                    else menuState = 2;
                }
                break;
            case 5:
                // handleSlotKey sets tickCount to 0 on entering state 5, so the message lasts
                // about six updates before the list returns.
                if (tickCount >= 6) {
                    tickCount = 0;
                    menuState = 2;
                }
                break;
        }
        // bobOffset is taken before tickCount is incremented, so it follows the previous tick's
        // parity.
        bobOffset = tickCount % 2;
        if (++tickCount > 100000) tickCount = 0;
    }
    private void scrollText() {
        if (EventScreen.isTampered0()) return;
        // While EventScreen.isTampered0() returns true the text stays still. Otherwise it moves 5
        // px left and wraps to just off the right edge once it passes x -180.
        textScrollX -= 5;
        if (textScrollX < -180) textScrollX = ScreenSize.screenWidth + 5;
    }
    private boolean advanceAction() {
        switch (actionPhase) {
            case 1:
                // Codes 1 to 3 mean the item was copied into an empty equipped slot but still sits
                // in the bag. Later entries shift left over cursorSlot, and the last slot is
                // cleared. Swap codes 4 to 6 keep the old item in that bag slot, so nothing moves.
                if (resultCode == 1 || resultCode == 2 || resultCode == 3) {
                    for (int i = cursorSlot; i < GameState.bag.length - 1; i++) GameState.bag[i] = GameState.bag[i + 1];
                    GameState.bag[GameState.bag.length - 1] = null;
                    recountSlots();
                }
                break;
            case 2:
                // Code 9 means useSelectedItem already nulled the used-up slot. Each non-null
                // successor is moved down one place and its old slot nulled, closing the gap.
                if (resultCode == 9) {
                    for (int i = cursorSlot; i < GameState.bag.length - 1; i++) if (GameState.bag[i + 1] != null) {
                        GameState.bag[i] = GameState.bag[i + 1];
                        GameState.bag[i + 1] = null;
                    }
                    GameState.bag[GameState.bag.length - 1] = null;
                    recountSlots();
                }
                break;
            case 3:
                // After any action the cursor and scroll go back to the top of the list.
                scrollRow = 0;
                cursorSlot = 0;
                return true;
        }
        actionPhase++;
        return false;
    }
    /**
     * Counts leading non-null entries only; the break stops slotCount at bag.length so the
     * loop never indexes past the end. rowCount is ceil(slotCount / 2) with a minimum of 1.
     * Example: 5 items gives 3 rows. The minimum keeps 48 / rowCount in drawScrollBar from
     * dividing by zero.
     */
    private void recountSlots() {
        slotCount = 0;
        while (GameState.bag[slotCount] != null) {
            if (++slotCount > GameState.bag.length - 1) break;
        }
        rowCount = slotCount % 2 == 1 ? slotCount / 2 + 1 : slotCount / 2;
        if (rowCount == 0) rowCount = 1;
    }
    /**
     * Item id ranges: 9–18 go to equipped[0], 19–28 to equipped[1], 29–33 to equipped[2]. An empty
     * slot gives codes 1–3 and the item is later removed from the list. An occupied slot swaps the
     * old item into the list and gives codes 4–6. Ids 34–39 are consumables whose count holds the
     * remaining uses. Ids below 9 leave resultCode as it was.
     */
    private void useSelectedItem() {
        ItemInfo tmp;
        // Ranges are checked in order on the id under the cursor. Each branch either equips,
        // swaps, or applies a consumable and updates the bars.
        if (itemIdAt(cursorSlot) >= 9 && itemIdAt(cursorSlot) < 19) {
            if (GameState.equipped[0] == null) {
                GameState.equipped[0] = GameState.bag[cursorSlot];
                resultCode = 1;
                return;
            }
            tmp = GameState.equipped[0];
            GameState.equipped[0] = GameState.bag[cursorSlot];
            GameState.bag[cursorSlot] = tmp;
            resultCode = 4;
        } else if (itemIdAt(cursorSlot) >= 19 && itemIdAt(cursorSlot) < 29) {
            if (GameState.equipped[1] == null) {
                GameState.equipped[1] = GameState.bag[cursorSlot];
                resultCode = 2;
                return;
            }
            tmp = GameState.equipped[1];
            GameState.equipped[1] = GameState.bag[cursorSlot];
            GameState.bag[cursorSlot] = tmp;
            resultCode = 5;
        } else if (itemIdAt(cursorSlot) >= 29 && itemIdAt(cursorSlot) < 34) {
            if (GameState.equipped[2] == null) {
                GameState.equipped[2] = GameState.bag[cursorSlot];
                resultCode = 3;
                return;
            }
            tmp = GameState.equipped[2];
            GameState.equipped[2] = GameState.bag[cursorSlot];
            GameState.bag[cursorSlot] = tmp;
            resultCode = 6;
        } else if (itemIdAt(cursorSlot) >= 34 && itemIdAt(cursorSlot) < 37) {
            // One use is removed before the effect is applied, so a count of 1 becomes 0 and the
            // slot is emptied below.
            GameState.bag[cursorSlot].count--;
            if (itemIdAt(cursorSlot) == 34) GameState.health += 100;
            else if (itemIdAt(cursorSlot) == 35) GameState.health += 200;
            else if (itemIdAt(cursorSlot) == 36) GameState.health += 400;
            // Health is capped at the same maximum recalcBars divides by. For example heroLevel 3
            // and vitality 2 give 75 + 20 + 10 = 105, so 90 health plus a 100 potion becomes 105.
            if (GameState.health >= 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality) GameState.health = 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality;
            // Nulling the slot leaves a gap in the bag, which advanceAction phase 2 closes when
            // resultCode is 9.
            if (GameState.bag[cursorSlot].count <= 0) {
                GameState.bag[cursorSlot] = null;
                resultCode = 9;
            } else resultCode = 7;
            recalcBars();
        } else if (itemIdAt(cursorSlot) >= 37 && itemIdAt(cursorSlot) < 40) {
            GameState.bag[cursorSlot].count--;
            if (itemIdAt(cursorSlot) == 37) GameState.mana += 50;
            else if (itemIdAt(cursorSlot) == 38) GameState.mana += 100;
            else if (itemIdAt(cursorSlot) == 39) GameState.mana += 200;
            // Mana is capped at strength*15 + baseMana, the same maximum recalcBars uses for the
            // mana bar.
            if (GameState.mana >= GameState.strength * 15 + GameState.baseMana) GameState.mana = GameState.strength * 15 + GameState.baseMana;
            if (GameState.bag[cursorSlot].count <= 0) {
                GameState.bag[cursorSlot] = null;
                resultCode = 9;
            } else resultCode = 8;
            recalcBars();
        }
    }
    public final void keyPressed(int keyCode) {
        // In mode 0 only codes -6 and -7 are handled, and both leave the screen. entryMode 7
        // returns through changeScreen(3, ...). Other entry modes clear helpOrMenuOpen, set
        // entryMode to 4 and change to screen 0.
        if (mode == 0) {
            if (KeyFlags.normalizeKey(keyCode) == -6 || KeyFlags.normalizeKey(keyCode) == -7) {
                if (GameState.entryMode == 7) GameCanvas.changeScreen(3, GameState.worldIndex, GameState.returnWorldMapNumber);
                else {
                    GameState.helpOrMenuOpen = false;
                    GameState.entryMode = 4;
                    GameCanvas.changeScreen(0, GameState.worldIndex, 0);
                }
            }
        } else switch (menuState) {
            case 0:
                handleCommandKey(keyCode);
                break;
            case 1:
                handleSkillKey(keyCode);
                // After any key in state 1 the detail text restarts from the right edge, so a new
                // selection's text slides in from the start.
                textScrollX = ScreenSize.screenWidth + 5;
                break;
            case 2:
                handleSlotKey(keyCode);
                textScrollX = ScreenSize.screenWidth + 5;
                // tabIndex is cleared so the state 3 choice opens on the use option.
                tabIndex = 0;
                break;
            case 3:
                switch (KeyFlags.normalizeKey(keyCode)) {
                    case -6:
                    case -5:
                        // Code -6 or -5 confirms: tabIndex 1 goes back to the list, and tabIndex 0
                        // uses the item and shows the result in state 4.
                        if (tabIndex == 1) {
                            tabIndex = 0;
                            menuState = 2;
                        } else {
                            useSelectedItem();
                            menuState = 4;
                        }
                        break;
                    case -2:
                        // With only two options, codes -2 and -1 both flip tabIndex between 0 and
                        // 1.
                        tabIndex = ++tabIndex > 1 ? 0 : 1;
                        break;
                    case -1:
                        tabIndex = --tabIndex < 0 ? 1 : 0;
                        break;
                }
        }
    }
    private void handleCommandKey(int keyCode) {
        // While EventScreen.isTampered1() returns true, all keys in state 0 are ignored.
        if (EventScreen.isTampered1()) return;
        switch (KeyFlags.normalizeKey(keyCode)) {
            case -7:
                if (GameState.entryMode == 7) GameCanvas.changeScreen(3, GameState.worldIndex, GameState.returnWorldMapNumber);
                else {
                    GameState.helpOrMenuOpen = false;
                    GameState.entryMode = 4;
                    GameCanvas.changeScreen(0, GameState.worldIndex, 0);
                }
                break;
            case -6:
            case -5:
                textScrollX = ScreenSize.screenWidth + 5;
                if (tabIndex == 0) {
                    // pageCount becomes ceil(skillCount / 2) for 1–9 skills. Any other count keeps
                    // the previous pageCount.
                    switch (GameState.skillCount) {
                        case 1:
                        case 2: pageCount = 1; break;
                        case 3:
                        case 4: pageCount = 2; break;
                        case 5:
                        case 6: pageCount = 3; break;
                        case 7:
                        case 8: pageCount = 4; break;
                        case 9: pageCount = 5; break;
                    }
                    scrollThumbY = offsetY + panelTop + 26;
                    menuState = 1;
                } else {
                    // An empty bag keeps the screen in state 0, so the bag list never opens with
                    // no items.
                    if (GameState.bag[0] == null) {
                        menuState = 0;
                        return;
                    }
                    // Slot and row counts are refreshed before the list opens, because the bag may
                    // have changed since the last visit.
                    recountSlots();
                    scrollThumbY = offsetY + panelTop + 26;
                    menuState = 2;
                }
                break;
            case -4:
                // As in state 3, codes -4 and -3 both flip between the two tabs, and the detail
                // text restarts.
                tabIndex = ++tabIndex > 1 ? 0 : 1;
                textScrollX = ScreenSize.screenWidth + 5;
                break;
            case -3:
                tabIndex = --tabIndex < 0 ? 1 : 0;
                textScrollX = ScreenSize.screenWidth + 5;
        }
    }
    private void handleSkillKey(int keyCode) {
        switch (KeyFlags.normalizeKey(keyCode)) {
            case -6:
            case -7:
                // Leaving the skill list resets it to the first skill on page 1.
                pageNumber = 1;
                selectedIndex = 0;
                menuState = 0;
                break;
            case -4:
            case -2:
                // Moving forward wraps from the last skill to 0. Landing on an even index above 1
                // turns the page; for example index 1 to 2 moves to page 2.
                selectedIndex = ++selectedIndex > GameState.skillCount - 1 ? 0 : selectedIndex;
                if (selectedIndex <= 1) pageNumber = 1;
                else if (selectedIndex % 2 == 0) pageNumber++;
                break;
            case -3:
            case -1:
                // Moving back from skill 0 wraps to the last skill and jumps to pageCount. Landing
                // on an odd index turns back a page; for example index 2 to 1 returns to page 1.
                selectedIndex = --selectedIndex < 0 ? GameState.skillCount - 1 : selectedIndex;
                if (selectedIndex == GameState.skillCount - 1) pageNumber = pageCount;
                else if (selectedIndex % 2 == 1) pageNumber--;
        }
    }
    private void handleSlotKey(int keyCode) {
        switch (KeyFlags.normalizeKey(keyCode)) {
            case -7:
                pageNumber = 1;
                selectedIndex = 0;
                menuState = 0;
                break;
            case -6:
            case -5:
                // Ids 40 and above cannot be used and open the blinking state 5 message; all other
                // ids open the use/cancel choice.
                if (itemIdAt(cursorSlot) >= 40) {
                    tickCount = 0;
                    menuState = 5;
                } else menuState = 3;
                break;
            case -2:
                // Forward movement wraps at slotCount. Landing on an even index above 1 scrolls
                // one row, keeping the cursor on the visible pair.
                cursorSlot = ++cursorSlot > slotCount - 1 ? 0 : cursorSlot;
                if (cursorSlot <= 1) scrollRow = 0;
                else if (cursorSlot % 2 == 0) scrollRow++;
                break;
            case -1:
                cursorSlot = --cursorSlot < 0 ? slotCount - 1 : cursorSlot;
                // Wrapping back from 0 jumps to the last row. For example 5 items give cursorSlot
                // 4 and scrollRow 2; then moving to an odd index scrolls back one row.
                if (cursorSlot == slotCount - 1) scrollRow = rowCount - 1;
                else if (cursorSlot % 2 == 1) scrollRow--;
                break;
        }
    }
    public final void keyReleased(int keyCode) {}
    /**
     * Stops and drops the music player and image references. menuOpen goes back to false.
     */
    public final void release() {
        if (GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }
        if (uiImages != null) {
            for (int i = 0; i < uiImages.length; i++) uiImages[i] = null;
            uiImages = null;
        }
        if (stoneImages != null) {
            for (int i = 0; i < stoneImages.length; i++) stoneImages[i] = null;
            stoneImages = null;
        }
        if (backgroundImage != null) backgroundImage = null;
        GameState.menuOpen = false;
    }
    /**
     * Releases the player entirely; resume recreates it only when musicEnabled.
     */
    public final void pause() {
        if (GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }
    }
    public final void resume() {
        // pause leaves the player null, so with music disabled the screen stays silent after
        // resuming.
        if (GameState.musicEnabled) {
            if (GameState.musicPlayer != null) {
                GameState.musicPlayer.stop();
                GameState.musicPlayer.release();
                GameState.musicPlayer = null;
            }
            GameState.musicPlayer = null;
            GameState.musicPlayer = new SoundPlayer("/sound/3.mid", 0, -1);
            GameState.musicPlayer.play();
        }
    }
}

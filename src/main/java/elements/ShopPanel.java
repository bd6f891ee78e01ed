/*
 * Runs an in-game shop screen in one of three modes chosen by the constructor's type: buying
 * single weapons or armor, buying potions in chosen quantities, or selling items from the shared
 * GameState.bag. enter loads resources in stages, one per call, and then picks the starting state;
 * after that the host calls render, update and keyPressed. A single integer state selects both
 * what render draws and how keys are handled, and the key handlers move between states. Purchases
 * and sales change GameState.money and GameState.bag directly, and the music lives in
 * GameState.musicPlayer, which release, pause and resume stop or recreate.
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

/**
 * 商店面板界面
 * 显示和操作商店界面，提供购买物品功能
 */
public final class ShopPanel extends Screen {

    /**
     * Sprite sheets kept at fixed slots 1 to 9, all loaded by the enter step at tick 2; the draw
     * methods pick sheets by these indices, so slot numbers must stay in step with that loading
     * code.
     */
    private Image[] images;
    public Image menuImage;
    /**
     * Bobbing arrow drawn beside the selected row or option; loaded in the constructor so it
     * exists before enter runs.
     */
    private Image pointerImage;
    /**
     * Index of the highlighted entry: 0 to 9 in the equipment lists, 0 to 5 in the potion list,
     * and 0 to slotCount - 1 in the sell list. Its value mod 3 gives the row on the visible page.
     */
    private int selectedIndex;
    /**
     * One-based page of three rows; rows (page - 1) * 3 to page * 3 - 1 are shown. The key
     * handlers update it together with selectedIndex.
     */
    private int page;
    /**
     * Set once from the constructor; at tick 6 enter maps 0 to the equipment shop, 1 to the potion
     * shop and 3 to selling.
     */
    private int shopType;
    /**
     * Screen mode read by render, update and keyPressed: 2, 20, 21 and 22 are the sell list, sale
     * prompt, sale in progress and quest item notice; 4 to 8 are the equipment category choice,
     * weapon list, armor list, confirm prompt and result; 10, 12 and 13 are the potion list,
     * quantity entry and confirm prompt, with 15 for success and 16 for failure. It stays 0 until
     * enter picks a mode.
     */
    public int state;
    /**
     * Tile frame built once from images[2] and gridLayout in enter, drawn by drawBackground and
     * reset in release.
     */
    private TileLayer frameLayer;
    /**
     * Potion units chosen in state 12, held within 0..99; tryBuy turns zero into the failure
     * state.
     */
    private int quantity;
    /**
     * Potion item id to create, kept at 34 + selectedIndex by the potion list keys, so
     * selectedIndex 2 gives 36; it is put back to 34 whenever the selection returns to 0.
     */
    public int itemId;
    private TextTables textTables;
    /**
     * Left margin that centres the 176-pixel-wide layout on wider screens, set in enter; a
     * 240-wide screen gives 32.
     */
    private int offsetX;
    /**
     * Top margin, non-zero only on screens taller than 208; a 320-high screen gives 56.
     */
    private int offsetY;
    /**
     * Distance from the layout top to the message area: 80 by default, 74 on screens 204 or 205
     * pixels tall.
     */
    private int panelTop;
    /**
     * Full-screen backdrop, loaded only when the screen is wider than 176 and drawn behind the
     * centred layout.
     */
    private Image background;
    /**
     * Tile indices for frameLayer, 13 rows of 11; with 16-pixel tiles they cover 176 by 208
     * pixels, the same size the margins centre. Rows 1 to 7 and rows 8 to 10 each form a bordered
     * box, top edge 1 2 3, sides 5 and 7, bottom edge 9 10 11.
     */
    private final int[][] gridLayout;
    /**
     * Toggles between 0 and 1 on each update in states 4 and 12 to animate the side arrows, and
     * counts updates in state 21 to time the sale.
     */
    private int animFrame;
    /**
     * Set by tryBuy when no slot can take the potions; drawResult shows the full-bag message from
     * it, and leaving state 15 or 16 clears it.
     */
    private boolean bagFull;
    /**
     * Scroll distance of the info text, which is drawn at screenWidth - scrollX; scrollInfo adds 5
     * per update. Reset to 0 whenever the selection changes so the text restarts from the right
     * edge.
     */
    private int scrollX;
    /**
     * Update counter that drives blink; state 22 also times its notice with it after resetting it
     * to 0.
     */
    private int tickCount;
    /**
     * tickCount mod 3, so 0, 1 or 2: added to the pointer's y for a bob, and blinking texts are
     * drawn only when it is non-zero, two updates out of three.
     */
    private int blink;
    /**
     * Step of the multi-update sale sequence run by advanceSell, 0 when idle.
     */
    private int sellStep;
    /**
     * Number of occupied bag slots, recomputed by recountSlots; the sell list wraps its selection
     * within it.
     */
    private int slotCount;
    /**
     * Pages of three needed for slotCount, rounded up; moving up from the first sell slot jumps to
     * this page.
     */
    private int pageCount;
    /**
     * Equipment category: 0 for weapons, priced from table rows 0 to 9, and 1 for armor, rows 10
     * to 19.
     */
    private int tab;
    /**
     * Yes/no choice in confirm prompts: 0 goes ahead and 1 cancels; the left and right keys toggle
     * it.
     */
    private int choice;
    /**
     * quantity times the unit price in potion row selectedIndex + 25; for example 3 units at a
     * unit price of 20 give 60.
     */
    private int totalPrice;
    /**
     * Whether the last equipment purchase placed an item; drawPurchaseResult chooses its message
     * from it.
     */
    private boolean bought;
    /**
     * Money the selected stack sells for, worked out when the sale prompt opens and added to
     * GameState.money when the sale finishes.
     */
    private int sellPrice;
    /**
     * Count of occupied slots passed over by confirmPurchase; it returns to 0 when it equals the
     * bag length or when enter starts a buying mode.
     */
    private int scanIndex;

    /**
     * Only the menu and pointer images load here; the other resources and the starting state come
     * from enter. The type is stored and read only when enter reaches tick 6, and itemId starts at
     * 34 so it lines up with selectedIndex 0 in the potion list.
     */
    public ShopPanel(GameCanvas canvas, int type) {
        this.images = null;
        this.menuImage = null;
        this.pointerImage = null;
        this.selectedIndex = 0;
        this.page = 1;
        this.frameLayer = null;
        this.quantity = 0;
        this.itemId = 34;
        this.textTables = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.panelTop = 80;
        this.background = null;
        this.gridLayout = new int[][] {
                {0,0,0,0,0,0,0,0,0,0,0},
                {1,2,2,2,2,2,2,2,2,2,3},
                {5,0,0,0,0,0,0,0,0,0,7},
                {5,0,0,0,0,0,0,0,0,0,7},
                {5,0,0,0,0,0,0,0,0,0,7},
                {5,0,0,0,0,0,0,0,0,0,7},
                {5,0,0,0,0,0,0,0,0,0,7},
                {9,10,10,10,10,10,10,10,10,10,11},
                {1,2,2,2,2,2,2,2,2,2,3},
                {5,0,0,0,0,0,0,0,0,0,7},
                {9,10,10,10,10,10,10,10,10,10,11},
                {0,0,0,0,0,0,0,0,0,0,0},
                {0,0,0,0,0,0,0,0,0,0,0}};
        this.animFrame = 0;
        this.bagFull = false;
        this.scrollX = 0;
        this.tickCount = 0;
        this.blink = 0;
        this.sellStep = 0;
        this.slotCount = 0;
        this.pageCount = 0;
        this.tab = 0;
        this.choice = 0;
        this.totalPrice = 0;
        this.bought = false;
        this.sellPrice = 0;
        this.scanIndex = 0;
        this.menuImage = UiHelper.loadImage("/uiShop/uiShopMenu.png");
        this.pointerImage = UiHelper.loadImage("/uiShop/uiPointer.png");
        this.state = 0;
        this.shopType = type;
    }

    /**
     * Loads in stages: each call runs the step for the current value of the inherited tick field,
     * increments it and returns false; once tick reaches 7 it returns true without incrementing.
     * The order matters, since step 4 builds the tile layer from images[2], which step 2 loads.
     * Tick values below 2 match no case and only advance.
     */
    public final boolean enter() {
        switch(tick) {
            case 2:
                this.images = new Image[10];
                this.images[1] = UiHelper.loadImage("/uiShop/uiShop_1.png");
                this.images[2] = UiHelper.loadImage("/uiShop/uiShop_2.png");
                this.images[3] = UiHelper.loadImage("/uiShop/uiShop_3.png");
                this.images[4] = UiHelper.loadImage("/ui/uiPro_7.png");
                this.images[5] = UiHelper.loadImage("/uiShop/uiShop_5.png");
                this.images[6] = UiHelper.loadImage("/uiShop/uiShop_6.png");
                this.images[7] = UiHelper.loadImage("/ui/uiPro_12.png");
                this.images[8] = UiHelper.loadImage("/uiShop/uiShop_0.png");
                this.images[9] = UiHelper.loadImage("/ui/ui_7.png");
                break;
            case 3:
                if(GameState.musicEnabled) {
                    if(GameState.musicPlayer != null) {
                        GameState.musicPlayer.stop();
                        GameState.musicPlayer.release();
                        GameState.musicPlayer = null;
                    }
                    // The shop track replaces whatever was playing; the old player is stopped and
                    // released first so only one player is held.
                    GameState.musicPlayer = new SoundPlayer("/sound/3.mid", 0, -1);
                    GameState.musicPlayer.play();
                }
                break;
            case 4:
                if(this.frameLayer == null) {
                    this.frameLayer = new TileLayer(this.images[2], 16, 16);
                    this.frameLayer.setLayout(this.gridLayout);
                }
                this.textTables = new TextTables();
                break;
            case 5:
                if(ScreenSize.screenWidth > 176) {
                    // Centres the layout horizontally: a 240-wide screen gives (240 - 176) / 2 =
                    // 32.
                    this.offsetX = (ScreenSize.screenWidth - 176)/2;
                    this.background = UiHelper.loadImage("/menu/back_240x320.png");
                }
                if(ScreenSize.screenHeight > 208) {
                    this.offsetY = (ScreenSize.screenHeight - 208)/2;
                }
                // On these two heights, just under 208, the message area moves up 6 pixels.
                if(ScreenSize.screenHeight == 204 || ScreenSize.screenHeight == 205) {
                    this.panelTop = 74;
                }
                break;
            case 6:
                // Selling starts on page 1 with slot counts fresh from the bag; the buying modes
                // reset their selection and result fields instead. A type other than 0, 1 or 3
                // leaves state at 0, which no list drawing or key handling uses.
                if(this.shopType == 3) {
                    this.page = 1;
                    this.selectedIndex = 0;
                    this.recountSlots();
                    this.state = 2;
                } else {
                    if(this.shopType == 0) {
                        this.state = 4;
                    } else if(this.shopType == 1) {
                        this.state = 10;
                    }
                    this.tab = 0;
                    this.choice = 0;
                    this.page = 1;
                    this.selectedIndex = 0;
                    this.scanIndex = 0;
                    this.bought = false;
                }
                break;
            case 7:
                return true;
        }
        ++tick;
        return false;
    }

    /**
     * Draws the backdrop, then the panel chosen by state, then the soft-button frames at the
     * bottom. States 4 and 10 draw only the right frame. Other states draw both, except that an
     * empty bag or any of states 7, 8, 13, 15, 16, 20 and 21 returns before either is drawn.
     */
    public final void render(Graphics g) {
        this.drawBackground(g);
        if(this.state == 2 || this.state == 22) {
            this.drawInventory(g);
        } else if(this.state == 20) {
            this.drawInventory(g);
            this.drawArrows(g);
            this.drawCursor(g);
        } else if(this.state == 21) {
            this.drawInventory(g);
            if(this.blink != 0) {
                // The proceeds flash during the sale sequence and are hidden whenever blink is 0.
                UiHelper.drawTextCentered(g, "获得金钱：" + this.sellPrice, 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
            }
        } else if(this.state > 3 && this.state < 10) {
            this.drawEquipmentShop(g);
        } else if(this.state >= 10 && this.state < 20) {
            this.drawPotionShop(g);
        }

        if(this.state != 4 && this.state != 10) {
            if(GameState.bag[0] == null || this.state == 7 || this.state == 20 || this.state == 8 || this.state == 13 || this.state == 21 || this.state == 15 || this.state == 16) {
                return;
            }
            // Left frame uses cell 1 at the panel's left edge; the right frame, cell 0, follows at
            // offsetX + 148.
            FrameRenderer.drawFrameGrid(g, this.images[9], 0, 1, 26, 13, this.offsetX, this.offsetY + this.panelTop + 115);
        }
        FrameRenderer.drawFrameGrid(g, this.images[9], 0, 0, 26, 13, this.offsetX + 148, this.offsetY + this.panelTop + 115);

    }

    /**
     * Clears to black, then draws the optional backdrop, the header sheet, the message box sheet,
     * the money total from GameState.money and the tile frame, in that order so later layers cover
     * earlier ones. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if((this.offsetX > 0 || this.offsetY > 0) && this.background != null) {
            g.drawImage(this.background, 0, 0, 20);
        }

        // 绘制高分辨率居中背景
        g.drawImage(this.images[8], this.offsetX, this.offsetY + 16, 20);
        g.drawImage(this.images[1], this.offsetX, this.offsetY + this.panelTop + 46, 20);
        FrameRenderer.drawFrameVertical(g, this.images[3], 0, 25, 13, this.offsetX + 75, this.offsetY + 96);
        UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 150, this.offsetY + 107, GameState.money);
        if(this.frameLayer != null) {
            this.frameLayer.draw(g);
        }

        // In state 7 the yes/no arrows are part of this layer; drawEquipmentShop adds the cursor
        // on top.
        if(this.state == 7) {
            this.drawArrows(g);
        }

    }

    /**
     * Always shows the potion list, then adds layers by state: 10 adds the info line and pointer,
     * 12 also the quantity counter, 13 the counter with yes/no arrows and cursor, 14 the counter
     * and info only, and 15 or 16 the result message with its button. State 11 shows the list
     * alone.
     */
    private void drawPotionShop(Graphics g) {
        this.drawItemList(g);
        switch(this.state) {
            case 10:
                this.drawItemInfo(g);
                // The pointer row is selectedIndex mod 3, so selectedIndex 4 places it 20 pixels
                // below the top row, plus blink for the bob.
                g.drawImage(this.pointerImage, this.offsetX + 65, this.offsetY + 32 + this.blink + this.selectedIndex%3 * 20, 20);
                return;
            case 11:
            default:
                return;
            case 12:
                this.drawCounter(g);
                this.drawItemInfo(g);
                g.drawImage(this.pointerImage, this.offsetX + 65, this.offsetY + 32 + this.blink + this.selectedIndex%3 * 20, 20);
                return;
            case 13:
                this.drawCounter(g);
                this.drawItemInfo(g);
                this.drawArrows(g);
                this.drawCursor(g);
                return;
            case 14:
                this.drawCounter(g);
                this.drawItemInfo(g);
                return;
            case 15:
            case 16:
                this.drawResult(g);
                this.drawBuyButton(g);
        }
    }

    /**
     * Shows potion table rows 25 to 27 on page 1 and 28 to 30 on page 2, each name with its unit
     * price from column 0 of stats, then draws a scroll bar whose thumb moves 26 pixels per page.
     */
    private void drawItemList(Graphics g) {
        FrameRenderer.drawFrameVertical(g, this.images[4], 3, 14, 12, this.offsetX + 81, this.offsetY + 3);
        int i;
        if(this.page == 1) {
            for(i = 0; i < 3; ++i) {
                UiHelper.drawShadowText(g, GameCanvas.itemTable.names[i + 25], 200, -1, UiHelper.font, this.offsetX + 15, this.offsetY + 25 + i * 20, 20);
                UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 150, this.offsetY + 40 + i * 20, GameCanvas.itemTable.stats[i + 25][0]);
            }
        } else if(this.page == 2) {
            for(i = 0; i < 3; ++i) {
                UiHelper.drawShadowText(g, GameCanvas.itemTable.names[i + 28], 200, -1, UiHelper.font, this.offsetX + 15, this.offsetY + 25 + i * 20, 20);
                UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 150, this.offsetY + 40 + i * 20, GameCanvas.itemTable.stats[i + 28][0]);
            }
        }

        // The thumb is clipped to 28 pixels of images[7] at y = page * 26, so page 1 sits at 26
        // and page 2 at 52; a 4-pixel cap taken from 44 pixels down the same image closes its
        // bottom.
        g.setColor(186, 164, 134);
        g.fillRect(this.offsetX + 166, this.offsetY + 26, 4, 58);
        g.setClip(this.offsetX + 166, this.offsetY + this.page * 26, 4, 28);
        g.drawImage(this.images[7], this.offsetX + 166, this.offsetY + this.page * 26, 20);
        g.setClip(this.offsetX + 166, this.offsetY + this.page * 26 + 28, 4, 4);
        g.drawImage(this.images[7], this.offsetX + 166, this.offsetY + this.page * 26 + 28 - 44, 20);
        // Clip goes back to the full screen so later drawing is not cut off.
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * Draws the two option frames of a yes/no prompt, cells 1 and 2 of images[3], at offsetX + 50
     * and offsetX + 108.
     */
    private void drawArrows(Graphics g) {
        FrameRenderer.drawFrameVertical(g, this.images[3], 1, 25, 13, this.offsetX + 50, this.offsetY + 102);
        FrameRenderer.drawFrameVertical(g, this.images[3], 2, 25, 13, this.offsetX + 108, this.offsetY + 102);
    }

    /**
     * Reads row selectedIndex + 25, which advances in step with itemId, so the text describes the
     * potion tryBuy would create. The line slides left as scrollX grows; on a 176-wide screen with
     * scrollX 100 it starts at x 76.
     */
    private void drawItemInfo(Graphics g) {
        this.setInfoClip(g);
        UiHelper.drawShadowText(g, GameCanvas.itemTable.names[this.selectedIndex + 25] + ": " + GameCanvas.itemTable.descriptions[this.selectedIndex + 25],
                200, -1, UiHelper.font, ScreenSize.screenWidth - this.scrollX, this.offsetY + this.panelTop + 60, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * Clips the scrolling text to a 166-pixel band starting at offsetX + 5 for the three handled
     * widths: 240 gives x 37, 208 gives 21 and 176 gives 5. Any other width sets no clip here, so
     * the text is bounded only by the current clip.
     */
    private void setInfoClip(Graphics g) {
        if(ScreenSize.screenWidth == 240) {
            g.setClip(37, this.offsetY + this.panelTop + 55, ScreenSize.screenWidth - 10 - 64, 40);
        } else if(ScreenSize.screenWidth == 208) {
            g.setClip(21, this.offsetY + this.panelTop + 55, ScreenSize.screenWidth - 10 - 32, 40);
        } else if(ScreenSize.screenWidth == 176) {
            g.setClip(5, this.offsetY + this.panelTop + 55, ScreenSize.screenWidth - 10, 40);
        }
    }

    /**
     * Each arrow shows one 8-pixel-wide cell of images[5], chosen by shifting x by animFrame * 8;
     * the right arrow comes from the row 13 pixels down. The quantity and totalPrice follow.
     */
    private void drawCounter(Graphics g) {
        g.setClip(this.offsetX + 35, this.offsetY + 85, 8, 13);
        g.drawImage(this.images[5], this.offsetX + 35 - this.animFrame * 8, this.offsetY + 85, 20);
        g.setClip(this.offsetX + 59, this.offsetY + 85, 8, 13);
        g.drawImage(this.images[5], this.offsetX + 59 - this.animFrame * 8, this.offsetY + 85 - 13, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 54, this.offsetY + 95, this.quantity);
        UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 150, this.offsetY + 95, this.totalPrice);
    }

    /**
     * In state 16 the reason is worked out again each frame, in the order tryBuy checks it: zero
     * quantity first, then too little money, then bagFull. Each reason blinks with blink.
     */
    private void drawResult(Graphics g) {
        switch(this.state) {
            case 15:
                UiHelper.drawTextCentered(g, "购买成功", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                return;
            case 16:
                if(this.quantity == 0) {
                    if(this.blink != 0) {
                        UiHelper.drawTextCentered(g, "数量错误", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                    }
                } else if(GameState.money < this.totalPrice) {
                    if(this.blink != 0) {
                        UiHelper.drawTextCentered(g, "金额不足", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                    }
                } else if(this.bagFull) {
                    if(this.blink != 0) {
                        UiHelper.drawTextCentered(g, "包裹已满", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                    }
                }
        }

    }

    /**
     * Draws the confirm frame with the pointer centred under it, anchor 17 being Graphics.TOP |
     * Graphics.HCENTER; nothing is drawn while EventScreen.isTampered0() returns true.
     */
    private void drawBuyButton(Graphics g) {
        if(!EventScreen.isTampered0()) {
            FrameRenderer.drawFrameVertical(g, this.images[3], 1, 25, 13, this.offsetX + 76, this.offsetY + this.panelTop + 102);
            g.drawImage(this.pointerImage, this.offsetX + 100, this.offsetY + this.panelTop + 104 + this.blink, 17);
        }
    }

    /**
     * Draws the category header, then layers by state: in 4 the list of the current tab with a
     * blinking prompt; in 5 and 6 the weapon or armor list with pointer and info; in 7 the list,
     * info and cursor; and in 8 the list with result and button.
     */
    private void drawEquipmentShop(Graphics g) {
        this.drawTabHeader(g);
        switch(this.state) {
            case 4:
                if(this.tab == 0) {
                    this.drawWeaponList(g);
                } else {
                    this.drawArmorList(g);
                }

                if(this.blink != 0) {
                    if(ScreenSize.screenHeight == 220) {
                        UiHelper.drawTextCentered(g, "请选择物品种类", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                    } else {
                        UiHelper.drawTextCentered(g, "请选择物品种类", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                    }
                }
                break;
            case 5:
                this.drawWeaponList(g);
                this.drawPointer(g);
                this.drawEquipmentInfo(g);
                return;
            case 6:
                this.drawArmorList(g);
                this.drawPointer(g);
                this.drawEquipmentInfo(g);
                return;
            case 7:
                if(this.tab == 0) {
                    this.drawWeaponList(g);
                } else {
                    this.drawArmorList(g);
                }
                this.drawEquipmentInfo(g);
                this.drawCursor(g);
                return;
            case 8:
                if(this.tab == 0) {
                    this.drawWeaponList(g);
                } else {
                    this.drawArmorList(g);
                }
                this.drawPurchaseResult(g);
                this.drawBuyButton(g);
        }
    }

    /**
     * The failure reason is not stored: when bought is false, money is compared with the price in
     * row selectedIndex + tab * 10, so enough money means no empty slot was found and too little
     * means the price was not met. Nothing is drawn while EventScreen.isTampered0() returns true.
     */
    private void drawPurchaseResult(Graphics g) {
        if(!EventScreen.isTampered0()) {
            if(this.bought) {
                if(this.tab == 0) {
                    UiHelper.drawTextCentered(g, "购买成功", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                } else {
                    UiHelper.drawTextCentered(g, "购买成功", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                }
            } else if(GameState.money >= GameCanvas.itemTable.stats[this.selectedIndex + this.tab * 10][0]) {
                UiHelper.drawTextCentered(g, "包裹已满", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
            } else {
                UiHelper.drawTextCentered(g, "金额不足", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
            }
        }
    }

    /**
     * Points at offsetX + 67 for choice 0 and offsetX + 125 for choice 1, bobbing with blink;
     * nothing is drawn while EventScreen.isTampered1() returns true.
     */
    private void drawCursor(Graphics g) {
        if(!EventScreen.isTampered1()) {
            if(this.choice == 0) {
                g.drawImage(this.pointerImage, this.offsetX + 67, this.offsetY + 110 + this.blink, 20);
            } else if(this.choice == 1) {
                g.drawImage(this.pointerImage, this.offsetX + 125, this.offsetY + 110 + this.blink, 20);
            }
        }

    }

    /**
     * The header cell index is tab, so it switches between the two category labels; the flanking
     * arrows use the same two-cell animation as drawCounter.
     */
    private void drawTabHeader(Graphics g) {
        FrameRenderer.drawFrameVertical(g, this.images[4], this.tab, 14, 12, this.offsetX + 81, this.offsetY + 3);
        g.setClip(this.offsetX + 66, this.offsetY + 3, 8, 13);
        g.drawImage(this.images[5], this.offsetX + 66 - this.animFrame * 8, this.offsetY + 3, 20);
        g.setClip(this.offsetX + 99, this.offsetY + 3, 8, 13);
        g.drawImage(this.images[5], this.offsetX + 99 - this.animFrame * 8, this.offsetY + 3 - 13, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * y is offsetY + 32 + blink + (selectedIndex mod 3) * 20; selectedIndex 7 gives offsetY + 52 +
     * blink.
     */
    private void drawPointer(Graphics g) {
        g.drawImage(this.pointerImage, this.offsetX + 65, this.offsetY + 32 + this.blink + this.selectedIndex%3 * 20, 20);
    }

    /**
     * Reads row selectedIndex for weapons and selectedIndex + 10 for armor, the same rows the
     * lists and confirmPurchase take prices from.
     */
    private void drawEquipmentInfo(Graphics g) {
        this.setInfoClip(g);
        if(this.tab == 0) {
            UiHelper.drawShadowText(g, GameCanvas.itemTable.names[this.selectedIndex] + ": " + GameCanvas.itemTable.descriptions[this.selectedIndex],
                                    200, -1, UiHelper.font, ScreenSize.screenWidth - this.scrollX, this.offsetY + this.panelTop + 55, 20);
        } else {
            UiHelper.drawShadowText(g, GameCanvas.itemTable.names[this.selectedIndex + 10] + ": " + GameCanvas.itemTable.descriptions[this.selectedIndex + 10],
                                    200, -1, UiHelper.font, ScreenSize.screenWidth - this.scrollX, this.offsetY + this.panelTop + 55, 20);
        }

        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * Rows are 20 pixels apart, names from offsetY + 25 and prices from offsetY + 40; on page 2,
     * entry 4 sits in row 1, name at offsetY + 45 and price at offsetY + 60.
     */
    private void drawWeaponList(Graphics g) {
        g.setColor(0x00ff00);
        int row;
        int i;
        if(this.page == 4) {
            UiHelper.drawShadowText(g, GameCanvas.itemTable.names[9], 200, -1, UiHelper.font, this.offsetX + 15, this.offsetY + 25, 20);
            UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 150, this.offsetY + 40, GameCanvas.itemTable.stats[9][0]);
        } else {
            // Page p shows entries (p - 1) * 3 to p * 3 - 1, so page 2 lists 3, 4 and 5; page 4
            // shows entry 9 only. The armor list reads the same rows offset by 10.
            for(i = (this.page - 1) * 3; i <= this.page * 3 - 1; ++i) {
                row = i - (this.page - 1) * 3;
                UiHelper.drawShadowText(g, GameCanvas.itemTable.names[i], 200, -1, UiHelper.font, this.offsetX + 15, this.offsetY + 25 + row * 20, 20);
                UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 150, this.offsetY + 40 + row * 20, GameCanvas.itemTable.stats[i][0]);
            }
        }

    }

    /**
     * Uses the drawWeaponList layout over table rows 10 to 19; page 4 shows entry 19 alone, with
     * its price at offsetY + 45.
     */
    private void drawArmorList(Graphics g) {
        g.setColor(0x00ff00);
        int row;
        int i;
        if(this.page == 4) {
            UiHelper.drawShadowText(g, GameCanvas.itemTable.names[19], 200, -1, UiHelper.font, this.offsetX + 15, this.offsetY + 25, 20);
            UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 150, this.offsetY + 45, GameCanvas.itemTable.stats[19][0]);
        } else {
            for(i = (this.page - 1) * 3; i <= this.page * 3 - 1; ++i) {
                row = i - (this.page - 1) * 3;
                UiHelper.drawShadowText(g, GameCanvas.itemTable.names[i + 10], 200, -1, UiHelper.font, this.offsetX + 15, this.offsetY + 25 + row * 20, 20);
                UiHelper.drawNumber(g, this.images[6], 5, 7, this.offsetX + 150, this.offsetY + 40 + row * 20, GameCanvas.itemTable.stats[i + 10][0]);
            }
        }

    }

    /**
     * With an empty bag it draws only the right button frame and a blinking empty notice.
     * Otherwise it shows the info line for the selected slot (a description in state 2, the sale
     * price in state 20, nothing in 21), then the three slots of the current page with names and
     * counts, then the pointer in state 2 or the blinking quest item notice in state 22.
     */
    private void drawInventory(Graphics g) {
        int row;
        if(GameState.bag[0] == null) {
            FrameRenderer.drawFrameGrid(g, this.images[9], 0, 0, 26, 13, this.offsetX + 148, this.offsetY + this.panelTop + 115);
            if(this.blink != 0) {
                UiHelper.drawTextCentered(g, "物品栏空", 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + 73);
            }
        } else {
            if(this.state != 21 && GameState.bag[this.selectedIndex] != null) {
                this.setInfoClip(g);
                if(this.state == 2) {
                    // Items with id 40 or more show the quest item label in place of a
                    // description.
                    if(GameState.bag[this.selectedIndex].id >= 40) {
                        UiHelper.drawShadowText(g, GameState.bag[this.selectedIndex].name + ":" + "任务物品", 200, -1, UiHelper.font, ScreenSize.screenWidth - this.scrollX, this.offsetY + this.panelTop + 55, 20);
                    } else {
                        UiHelper.drawShadowText(g, GameState.bag[this.selectedIndex].name + ":" + GameState.bag[this.selectedIndex].description, 200, -1, UiHelper.font, ScreenSize.screenWidth - this.scrollX, this.offsetY + this.panelTop + 55, 20);
                    }
                } else if(this.state == 20) {
                    if(this.blink != 0) {
                        UiHelper.drawTextCentered(g, " 出售价格：" + this.sellPrice, 200, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
                    }
                }

                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            }

            // Empty slots in the page range are skipped, so with 7 items page 3 shows only slot 6.
            for(int i = (this.page - 1) * 3; i <= this.page * 3 - 1; ++i) {
                row = i - (this.page - 1) * 3;
                if(GameState.bag[i] != null) {
                    UiHelper.drawShadowText(g, GameState.bag[i].name, 200, -1, UiHelper.font, this.offsetX + 15, this.offsetY + 25 + row * 20, 20);
                    UiHelper.drawShadowText(g, GameState.bag[i].count + "", 200, -1, UiHelper.font, this.offsetX + 145, this.offsetY + 25 + row * 20, 20);
                }
            }

            if(this.state == 2) {
                this.drawPointer(g);
            } else if(this.state == 22 && this.blink != 0) {
                UiHelper.drawTextCentered(g, "任务物品", 100, -1, UiHelper.font, this.offsetX + 88, this.offsetY + this.panelTop + 55);
            }

        }
    }

    /**
     * Advances per-state animation and scrolling, then blink and tickCount in every state. The
     * sale itself runs here: state 21 waits a few updates before advanceSell is reached and then
     * steps it once per update.
     */
    public final void update() {
        switch(this.state) {
            case 2:
            case 20:
                // With an empty bag this falls through to the idle cases, so nothing scrolls.
                if(GameState.bag[0] != null) {
                    this.scrollInfo();
                    break;
                }
            case 3:
            case 9:
            case 11:
            default:
                break;
            case 4:
                // --animFrame < 0 holds only when starting from 0, so the value flips: 0 becomes 1
                // and 1 becomes 0.
                this.animFrame = (--this.animFrame < 0)? 1 : 0;
                break;
            case 5:
            case 6:
            case 7:
                this.animFrame = 0;
                this.scrollInfo();
                break;
            case 10:
                this.scrollInfo();
                break;
            case 12:
                this.animFrame = (--this.animFrame < 0)? 1 : 0;
                this.scrollInfo();
                break;
            case 13:
                this.animFrame = 0;
                this.scrollInfo();
                break;
            case 21:
                ++this.animFrame;
                // advanceSell is first called once animFrame reaches 6 and returns true on its
                // fifth call, so counting from animFrame 0 the money is credited at animFrame 10.
                // By then the stack is gone and slotCount recounted, so the list reopens at page 1
                // with the new contents.
                if(this.animFrame >= 6 && this.advanceSell()) {
                    GameState.money += this.sellPrice;
                    this.scrollX = 0;
                    this.sellPrice = 0;
                    this.choice = 0;

                    this.animFrame = 0;
                    this.page = 1;
                    this.selectedIndex = 0;
                    this.state = 2;
                }
                break;
            case 22:
                // tickCount was set to 0 when the quest item was picked, so the notice lasts 8
                // updates before the list returns.
                if(this.tickCount > 7) {
                    this.scrollX = 0;
                    this.sellPrice = 0;
                    this.choice = 0;

                    this.animFrame = 0;
                    this.page = 1;
                    this.selectedIndex = 0;
                    this.state = 2;
                }
        }

        // tickCount 0, 1, 2, 3 gives blink 0, 1, 2, 0; resetting the counter past 100000 keeps it
        // far from int overflow.
        this.blink = this.tickCount % 3;
        ++this.tickCount;
        if(this.tickCount > 100000) {
            this.tickCount = 0;
        }

    }

    /**
     * Values run 0, 5, ..., 280 and then back to 0, so one pass takes 57 updates and the text
     * moves from screenWidth down to screenWidth - 280.
     */
    private void scrollInfo() {
        this.scrollX += 5;
        if(this.scrollX > 280) {
            this.scrollX = 0;
        }

    }

    /**
     * Runs one step per call: step 0 only advances, 1 removes the selected stack by shifting later
     * slots down, 2 pauses, 3 recounts slots and 4 returns to 0 and reports true. The removal must
     * come before the recount so slotCount and pageCount describe the bag after the sale.
     */
    private boolean advanceSell() {
        switch(this.sellStep) {
            case 1:
                // With selectedIndex 1 and a bag holding A, B, C, the loop moves C into slot 1 and
                // the last slot is cleared, leaving A, C.
                for(int i = this.selectedIndex; i < GameState.bag.length - 1; ++i) {
                    GameState.bag[i] = GameState.bag[i + 1];
                }

                // The shift keeps occupied slots contiguous from index 0, which recountSlots and
                // every bag[0] == null check rely on.
                GameState.bag[GameState.bag.length - 1] = null;
                break;
            case 2:
            default:
                break;
            case 3:
                this.recountSlots();
                break;
            case 4:
                this.sellStep = 0;
                return true;
        }

        ++this.sellStep;
        return false;
    }

    /**
     * Counts occupied slots from index 0 up to the first null, stopping at 15. It then rounds up
     * to whole pages of three. For example, 7 items give slotCount 7 and pageCount 3; an empty
     * inventory gives 0 and 0.
     */
    private void recountSlots() {
        this.slotCount = 0;

        while(GameState.bag[this.slotCount] != null) {
            ++this.slotCount;
            if(this.slotCount > 14) {
                break;
            }
        }

        if(this.slotCount%3 == 0) {
            this.pageCount = this.slotCount/3;
        } else {
            this.pageCount = this.slotCount/3 + 1;
        }

    }

    /**
     * Returns -1 for a negative slot, which matches no item id; for any other slot the entry must
     * be non-null, which tryBuy ensures by checking for null first.
     */
    private static int itemIdAt(int slot) {
        return slot < 0? -1 : GameState.bag[slot].id;
    }

    /**
     * Dispatches on state after passing the code through KeyFlags.normalizeKey. Across states, -7
     * leaves or steps back, -5 and usually -6 confirm, -3 and -4 toggle a tab or yes/no choice,
     * and -1 and -2 move the selection.
     */
    public final void keyPressed(int keyCode) {
        switch(this.state) {
            case 2:
                this.onKeySellList(keyCode);
                this.scrollX = 0;
                break;
            case 3:
            case 9:
            case 11:
            default:
                break;
            case 4:
                switch(KeyFlags.normalizeKey(keyCode)) {
                    case -7:
                        // The same exit, entry mode 4 then screen 0 in the current world, is used
                        // from the potion list and the sell list.
                        GameState.entryMode = 4;
                        GameCanvas.changeScreen(0, GameState.worldIndex, 0);
                        break;
                    case -5:
                        this.selectedIndex = 0;
                        this.page = 1;
                        if(this.tab == 0) {
                            this.state = 5;
                        } else {
                            this.state = 6;
                        }
                        break;
                    case -4:
                        // ++tab > 1 is true only when starting from 1, so tab flips between 0 and
                        // 1; the decrement form on the other key flips it the same way.
                        this.tab = ++this.tab > 1? 0 : 1;
                        break;
                    case -3:
                        this.tab = --this.tab < 0? 1 : 0;
                }
                break;
            case 5:
            case 6:
                this.onKeyEquipmentList(keyCode);
                this.scrollX = 0;
                break;
            case 7:
                switch(KeyFlags.normalizeKey(keyCode)) {
                    case -6:
                    case -5:
                        this.confirmPurchase();
                        break;
                    case -4:
                        this.choice = ++this.choice > 1? 0 : 1;
                        break;
                    case -3:
                        this.choice = --this.choice < 0? 1 : 0;
                }
                break;
            case 8:
                switch(KeyFlags.normalizeKey(keyCode)) {
                    case -6:
                    case -5:
                        this.tab = 0;
                        this.selectedIndex = 0;
                        this.page = 1;
                        this.state = 4;
                }
                this.scrollX = 0;
                break;
            case 14:
                break;
            case 10:
                switch(KeyFlags.normalizeKey(keyCode)) {
                    case -7:
                        GameState.entryMode = 4;
                        GameCanvas.changeScreen(0, GameState.worldIndex, 0);
                        break;
                    case -5:
                        this.state = 12;
                        break;
                    case -2:
                        // selectedIndex and itemId wrap together over six entries, 0 to 5 and 34
                        // to 39, so they stay 34 apart; indices 0 to 2 are on page 1 and 3 to 5 on
                        // page 2.
                        this.selectedIndex = ++this.selectedIndex > 5? 0 : this.selectedIndex;
                        this.itemId = ++this.itemId > 39? 34 : this.itemId;
                        this.page = (this.selectedIndex < 3)? 1 : 2;
                        this.scrollX = 0;
                        break;
                    case -1:
                        this.selectedIndex = --this.selectedIndex < 0? 5 : this.selectedIndex;
                        this.itemId = --this.itemId < 34? 39 : this.itemId;
                        this.page = (this.selectedIndex < 3)? 1 : 2;
                        this.scrollX = 0;
                }
                break;
            case 12:
                switch(KeyFlags.normalizeKey(keyCode)) {
                    case -7:
                        this.quantity = 0;
                        this.totalPrice = 0;
                        this.state = 10;
                        break;
                    case -6:
                    case -5:
                        this.state = 13;
                        break;
                    case -4:
                    case -2:
                        // quantity stays within 0..99 and totalPrice is recomputed after each
                        // step, so 5 units at a price of 12 give 60.
                        this.quantity = ++this.quantity > 99? 99 : this.quantity;
                        this.totalPrice = this.quantity*GameCanvas.itemTable.stats[this.selectedIndex + 25][0];
                        break;
                    case -3:
                    case -1:
                        this.quantity = --this.quantity < 0? 0 : this.quantity;
                        this.totalPrice = this.quantity*GameCanvas.itemTable.stats[this.selectedIndex + 25][0];
                }
                break;
            case 13:
                switch(KeyFlags.normalizeKey(keyCode)) {
                    case -6:
                    case -5:
                        this.tryBuy();
                        break;
                    case -4:
                        this.choice = ++this.choice > 1? 0 : 1;
                        break;
                    case -3:
                        this.choice = --this.choice < 0? 1 : 0;
                }
                break;
            case 15:
            case 16:
                switch(KeyFlags.normalizeKey(keyCode)) {
                    case -5:
                    case -6:
                        // Both results return to the potion list with every purchase field reset;
                        // bagFull has to be cleared here because tryBuy only ever sets it.
                        this.selectedIndex = 0;
                        this.page = 1;
                        this.quantity = 0;
                        this.totalPrice = 0;
                        this.scrollX = 0;
                        this.itemId = 34;
                        this.bagFull = false;
                        this.state = 10;
                    case -4:
                    case -3:
                    default:
                        break;
                }
                break;
            case 20:
                // Keys are ignored while the bag is empty.
                if(GameState.bag[0] != null) {
                    switch(KeyFlags.normalizeKey(keyCode)) {
                        case -6:
                        case -5:
                            this.confirmSale();
                            break;
                        case -4:
                            this.choice = ++this.choice > 1? 0 : 1;
                            break;
                        case -3:
                            this.choice = --this.choice < 0? 1 : 0;
                    }
                }
                break;
            case 21:
                return;
        }

    }

    /**
     * Confirming a slot with id 40 to 54 shows the quest item notice instead of selling. Otherwise
     * the sale price is a quarter of price times count, rounded down: price 30 with count 3 gives
     * 22, and price 30 with count 1 gives 7.
     */
    private void onKeySellList(int keyCode) {
        switch(KeyFlags.normalizeKey(keyCode)) {
            case -7:
                GameState.entryMode = 4;
                GameCanvas.changeScreen(0, GameState.worldIndex, 0);
                break;
            case -6:
            case -5:
                if(GameState.bag[0] != null) {
                    if(GameState.bag[this.selectedIndex].id >= 40 && GameState.bag[this.selectedIndex].id <= 54) {
                        this.tickCount = 0;
                        this.state = 22;
                    } else {
                        this.sellPrice = (GameState.bag[this.selectedIndex].count > 1)? GameState.bag[this.selectedIndex].price*GameState.bag[this.selectedIndex].count/4 : GameState.bag[this.selectedIndex].price/4;
                        this.state = 20;
                    }
                }
                break;
            case -4:
            case -2:
                // The selection wraps within the slotCount occupied slots. Stepping onto an index
                // divisible by three turns the page forward, and wrapping up to the last slot
                // jumps to pageCount.
                this.selectedIndex = ++this.selectedIndex > this.slotCount - 1? 0 : this.selectedIndex;
                if(this.selectedIndex <= 2) {
                    this.page = 1;
                } else if(this.selectedIndex%3 == 0) {
                    ++this.page;
                }
                break;
            case -3:
            case -1:
                // With slotCount 7, moving up from 0 wraps to 6 and sets page 3 from pageCount;
                // moving up from 3 reaches 2 and drops to page 1.
                this.selectedIndex = --this.selectedIndex < 0? this.slotCount - 1 : this.selectedIndex;
                if(this.selectedIndex == this.slotCount - 1) {
                    this.page = this.pageCount;
                } else if(this.selectedIndex%3 == 2) {
                    --this.page;
                }
        }

    }

    /**
     * -7 returns to the category choice, confirm opens the purchase prompt in state 7, left and
     * right switch between the weapon and armor lists while keeping tab in step, and up and down
     * move over ten entries on pages 1 to 4.
     */
    private void onKeyEquipmentList(int keyCode) {
        switch(KeyFlags.normalizeKey(keyCode)) {
            case -7:
                this.scrollX = 0;
                this.selectedIndex = 0;
                this.page = 1;
                this.state = 4;
                break;
            case -6:
            case -5:
                this.state = 7;
                break;
            case -4:
                this.tab = ++this.tab > 1? 0 : 1;
                // Starting from state 5 this gives 6, and from 6 it gives 5, so tab 0 stays with
                // state 5 and tab 1 with state 6.
                this.state = ++this.state > 6? 5 : 6;
                this.selectedIndex = 0;
                this.page = 1;
                break;
            case -3:
                this.tab = --this.tab < 0? 1 : 0;
                this.state = --this.state < 5? 6 : 5;
                this.selectedIndex = 0;
                this.page = 1;
                break;
            case -2:
                // Moving down from 9 wraps to 0 on page 1; from 8 to 9, 9 mod 3 is 0, so the page
                // goes from 3 to 4.
                this.selectedIndex = ++this.selectedIndex > 9? 0 : this.selectedIndex;
                if(this.selectedIndex <= 2) {
                    this.page = 1;
                } else if(this.selectedIndex%3 == 0) {
                    ++this.page;
                }
                break;
            case -1:
                // Moving up from 0 wraps to 9 on page 4, and from 9 to 8 goes back to page 3.
                this.selectedIndex = --this.selectedIndex < 0? 9 : this.selectedIndex;
                if(this.selectedIndex == 9) {
                    this.page = 4;
                } else if(this.selectedIndex%3 == 2) {
                    --this.page;
                }
        }

    }

    /**
     * Buys quantity units of itemId for totalPrice. Occupied slots are contiguous and scanned in
     * order, so an occupied slot holding the same id gets the units before any empty slot is
     * reached. Otherwise the first empty slot gets a new stack. Reaching the last slot with no
     * match sets bagFull.
     */
    private void tryBuy() {
        int slot;
        // Choice 1 cancels instead, clearing quantity and selection and returning to the potion
        // list.
        if(this.choice == 0) {
            if(this.quantity == 0) {
                this.itemId = 34;
                this.state = 16;
                return;
            }

            // GameState.money serves as the balance: it is checked against and reduced by
            // prices here, and increased by sale proceeds.
            if(GameState.money >= this.totalPrice) {
                for(slot = 0; slot < GameState.bag.length; ++slot) {
                    if(GameState.bag[slot] == null) {
                        GameState.bag[slot] = new ItemInfo(this.itemId, this.quantity);
                        GameState.bag[slot].count = this.quantity;
                        GameState.money -= this.totalPrice;
                        this.state = 15;
                        return;
                    }

                    if(this.itemId == itemIdAt(slot)) {
                        GameState.bag[slot].count += this.quantity;
                        GameState.money -= this.totalPrice;
                        this.state = 15;
                        return;
                    }

                    // Reached only when the last slot holds a different id, so bagFull means no
                    // empty slot and no matching stack; state 16 then shows the full-bag message.
                    if(slot == GameState.bag.length - 1) {
                        this.bagFull = true;
                        this.state = 16;
                    }
                }
            } else {
                this.state = 16;
            }
        } else {
            this.choice = 0;
            this.quantity = 0;
            this.totalPrice = 0;
            this.selectedIndex = 0;
            this.page = 1;
            this.itemId = 34;
            this.state = 10;
        }

    }

    /**
     * Choice 0 starts the sale sequence in state 21 and leaves sellPrice for update to credit;
     * choice 1 returns to the top of the sell list.
     */
    private void confirmSale() {
        if(this.choice == 0) {
            this.state = 21;
        } else {
            this.choice = 0;

            this.selectedIndex = 0;
            this.page = 1;
            this.scrollX = 0;
            this.state = 2;
        }

    }

    /**
     * Buys one unit of the selected item. Tab 0 creates id 9 + selectedIndex, priced from table
     * entry selectedIndex. Tab 1 creates id 19 + selectedIndex, priced from entry selectedIndex
     * + 10. New items always take a fresh empty slot; nothing is stacked. The body runs only while
     * EventScreen.isTampered1() is false; otherwise the key leaves state 7 unchanged.
     */
    private void confirmPurchase() {
        if(!EventScreen.isTampered1()) {
            int slot;
            if(this.choice == 0) {
                if(this.tab == 0) {
                    if(GameState.money >= GameCanvas.itemTable.stats[this.selectedIndex][0]) {
                        // At the first empty slot the item is placed and the price charged once,
                        // and break ends the scan; each occupied slot passed only raises
                        // scanIndex.
                        for(slot = 0; slot < GameState.bag.length; ++slot) {
                            if(GameState.bag[slot] == null) {
                                GameState.bag[slot] = new ItemInfo(9 + this.selectedIndex, 1);
                                this.bought = true;
                                GameState.money -= GameCanvas.itemTable.stats[this.selectedIndex][0];
                                break;
                            }

                            // scanIndex keeps counting across purchases and is cleared only when
                            // it equals the bag length, at which point bought is set false.
                            ++this.scanIndex;
                            if(this.scanIndex == GameState.bag.length) {
                                this.bought = false;
                                this.scanIndex = 0;
                            }
                        }
                    } else {
                        this.bought = false;
                    }
                } else if(this.tab == 1) {
                    if(GameState.money >= GameCanvas.itemTable.stats[this.selectedIndex + 10][0]) {
                        for(slot = 0; slot < GameState.bag.length; ++slot) {
                            if(GameState.bag[slot] == null) {
                                GameState.bag[slot] = new ItemInfo(9 + this.selectedIndex + 10, 1);
                                this.bought = true;
                                GameState.money -= GameCanvas.itemTable.stats[this.selectedIndex + 10][0];
                                break;
                            }

                            ++this.scanIndex;
                            if(this.scanIndex == GameState.bag.length) {
                                this.bought = false;
                                this.scanIndex = 0;
                            }
                        }
                    } else {
                        this.bought = false;
                    }
                }

                // Both tabs end in state 8, where drawPurchaseResult reports the outcome from
                // bought and money.
                this.state = 8;
            } else {
                // Choice 1 cancels back to the category choice with tab reset to weapons.
                this.choice = 0;
                this.tab = 0;
                this.selectedIndex = 0;
                this.page = 1;
                this.state = 4;
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Stops and drops the music player, resets the tile layer and drops the image references, so
     * this screen holds no resources afterwards; render needs the images again, which enter
     * creates anew at tick 2.
     */
    public final void release() {
        if(GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }

        if(this.frameLayer != null) {
            this.frameLayer.reset();
            this.frameLayer = null;
        }

        int i;
        if(this.images != null) {
            for(i = 0; i < this.images.length; ++i) {
                if(this.images[i] != null) {
                    this.images[i] = null;
                }
            }

            this.images = null;
        }

        if(this.menuImage != null) {
            this.menuImage = null;
        }

        if(this.pointerImage != null) {
            this.pointerImage = null;
        }

        if(this.background != null) {
            this.background = null;
        }

    }

    /**
     * Stops and releases the music; resume recreates it only while GameState.musicEnabled is set.
     */
    public final void pause() {
        if(GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }

    }

    /**
     * Does nothing while music is disabled; otherwise it discards any current player and starts
     * the shop track afresh, the same file enter plays.
     */
    public final void resume() {
        if(GameState.musicEnabled) {
            if(GameState.musicPlayer != null) {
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

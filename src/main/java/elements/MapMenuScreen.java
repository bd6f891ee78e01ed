/*
 * Runs the world-map screen: enter() is called repeatedly and does one loading step per call, and
 * update(), render() and keyPressed() then act on the static menuState. State 0 walks the hero and
 * turns his moveResult into GameCanvas.changeScreen calls. States 2 and 3 are the pause menu and
 * the save prompt, 4 and 5 show the level-up image, 6 hands over to canvas screenState 9, and 7
 * scrolls the canvas help text. Music, the saved position and the menu flags are GameState
 * statics, so other screens read what this one writes.
 */
package elements;

import control.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.FrameRenderer;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SoundPlayer;
import tools.UiHelper;
import ui.Screen;
import ui.game.EventScreen;
import ui.game.GameCanvas;
import ui.game.Hero;

public final class MapMenuScreen extends Screen {
   private Image mapImage = null;
   /**
    * render and drawMenu use these slots: 1 and 5 build the pause menu, 2 is the cursor, 3 holds
    * the music toggle frames, 4 the corner frames, 6 the level-up image and 7 the save prompt.
    */
   private Image[] uiImages = null;
   private Hero hero = null;
   private GameCanvas canvas = null;
   private TileLayer subMenu = null;
   /**
    * Static, so it outlives an instance; enter() sets it back to 0, or to 4 after a level-up.
    */
   public static int menuState = 0;
   private Image background = null;
   public EventEntry lastEvent = null;
   /**
    * offsetX and offsetY centre a 176x208 layout on larger screens and stay 0 on a screen of
    * exactly that size.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * Top of the pause-menu rows within the centred area; it is 74 on 204-high screens.
    */
   private int menuOffsetY = 80;
   /**
    * Pause-menu row from 0 to 4, wrapping in handleMenuKey.
    */
   private int selectedIndex = 0;
   /**
    * Counts update calls and is reset when states open, so checks of >= 1 mean at least one update
    * has run since then.
    */
   public int tickCount = 0;
   /**
    * Save-prompt row from 0 to 2, wrapping in keyPressed.
    */
   public int pointer = 0;

   public MapMenuScreen(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public final boolean enter() {
      // tick comes from Screen. Each call before the last runs the case for the current tick and
      // then advances it, so loading is spread over frames: 1 loads images, 2 starts music, 3
      // builds the hero and 5 finishes. Tick values with no case, such as 4, only advance.
      switch (this.tick) {
         case 1:
            this.loadMapImages();
            break;
         case 2:
            // Music plays only while musicEnabled is set. Any earlier player is stopped and
            // released before a new one is created.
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
            break;
         case 3:
            this.initHero();
            break;
         case 5:
            // Width 240 gives offsetX = (240 - 176) / 2 = 32. It also loads the full-screen
            // backdrop that fills the side margins.
            if (ScreenSize.screenWidth > 176) {
               this.offsetX = (ScreenSize.screenWidth - 176) / 2;
               this.background = UiHelper.loadImage("/menu/back_240x320.png");
            }

            // Height 320 gives offsetY = (320 - 208) / 2 = 56.
            if (ScreenSize.screenHeight > 208) {
               this.offsetY = (ScreenSize.screenHeight - 208) / 2;
            }

            if (ScreenSize.screenHeight == 204) {
               this.menuOffsetY = 74;
            }

            menuState = 0;
            // A pending level-up opens on the level-up image (state 4) instead of the map.
            if (GameState.levelUpPending) {
               menuState = 4;
            }

            // The final step returns true and does not advance tick.
            return true;
      }

      ++this.tick;
      return false;
   }

   private void loadMapImages() {
      this.mapImage = null;
      // The map number selects both the image file and returnWorldMapNumber.
      GameState.returnWorldMapNumber = GameState.worldMapNumber;
      // Map 4, for example, loads /map/4.png.
      this.mapImage = UiHelper.loadImage("/map/" + GameState.worldMapNumber + ".png");
      this.uiImages = null;
      this.uiImages = new Image[8];
      this.uiImages[0] = UiHelper.loadImage("/game/uiBack.png");
      this.uiImages[1] = UiHelper.loadImage("/ui/uiProMenu.png");
      this.uiImages[2] = UiHelper.loadImage("/uiShop/uiPointer.png");
      this.uiImages[3] = UiHelper.loadImage("/ui/uiProMenu_2.png");
      this.uiImages[4] = UiHelper.loadImage("/ui/ui_7.png");
      this.uiImages[5] = UiHelper.loadImage("/ui/uiProMenu_3.png");
      this.uiImages[6] = UiHelper.loadImage("/game/levelUp.png");
      this.uiImages[7] = UiHelper.loadImage("/game/save.png");
   }

   /**
    * A new Hero is built on each entry, and its image is loaded before setup runs.
    */
   private void initHero() {
      this.hero = null;
      this.hero = new Hero();
      this.hero.loadImage();
      this.hero.setup();
   }

   /**
    * Slots 0-3 are cleared, 4-5 hold the hero sprite position and 6 its facing. The hero must
    * already be set up.
    */
   public final void saveState() {
      GameState.savedPosition[0] = 0;
      GameState.savedPosition[1] = 0;
      GameState.savedPosition[2] = 0;
      GameState.savedPosition[3] = 0;
      GameState.savedPosition[4] = this.hero.sprite.x;
      GameState.savedPosition[5] = this.hero.sprite.y;
      GameState.savedPosition[6] = this.hero.facing;
   }

   /**
    * Clears to black and then draws by menuState. States 2 to 6 redraw the map and hero first, so
    * the map stays visible behind the overlays.
    */
   public final void render(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
      switch (menuState) {
         case 0:
            this.drawBackground(g);
            this.hero.render(g);
            // hero.render may leave a narrower clip, so the clip is reset before overlays are
            // drawn.
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            // Two 26x13 cells of ui_7 are drawn in the bottom corners, 16 pixels above the bottom
            // edge. On a 176-wide screen the right one starts at x 150.
            FrameRenderer.drawFrameGrid(g, this.uiImages[4], 0, 2, 26, 13, 0, ScreenSize.screenHeight - 16);
            FrameRenderer.drawFrameGrid(g, this.uiImages[4], 0, 0, 26, 13, ScreenSize.screenWidth - 26, ScreenSize.screenHeight - 16);
            break;
         case 1:
            // With no subMenu, state 1 shows only the black fill.
            if (this.subMenu != null) {
               this.subMenu.draw(g);
               return;
            }
            break;
         case 2:
            this.drawBackground(g);
            this.hero.render(g);
            this.drawMenu(g);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            break;
         case 3:
            this.drawBackground(g);
            this.hero.render(g);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            // Anchor 3 is HCENTER|VCENTER, so the save prompt is centred on the screen.
            g.drawImage(this.uiImages[7], ScreenSize.centerX, ScreenSize.centerY, 3);
            // pointer runs 0..2 with rows 15 pixels apart. tickCount % 2 shifts the cursor by one
            // pixel on alternate updates.
            g.drawImage(this.uiImages[2], ScreenSize.centerX + 20, ScreenSize.centerY + 2 + (this.pointer - 1) * 15 + this.tickCount % 2, 20);
            break;
         case 4:
            this.drawBackground(g);
            this.hero.render(g);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            // The level-up image is centred 30 pixels above the screen centre.
            g.drawImage(this.uiImages[6], ScreenSize.centerX, ScreenSize.centerY - 30, 3);
            break;
         case 5:
            this.drawBackground(g);
            this.hero.render(g);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            g.drawImage(this.uiImages[6], ScreenSize.centerX, ScreenSize.centerY - 30, 3);
            break;
         case 6:
            this.drawBackground(g);
            this.hero.render(g);
            break;
         case 7:
            // tickCount is reset to 0 when state 7 opens, so the text first appears after one
            // update has run.
            if (this.tickCount >= 1) {
               this.canvas.drawScrollText(g);
            }
      }

   }

   /**
    * The backdrop is drawn only when the map is offset and it was loaded. A screen 176 wide but
    * taller than 208 has an offsetY and no backdrop. Anchor 20 is TOP|LEFT.
    */
   private void drawBackground(Graphics g) {
      if ((this.offsetX > 0 || this.offsetY > 0) && this.background != null) {
         g.drawImage(this.background, 0, 0, 20);
      }

      g.drawImage(this.mapImage, this.offsetX, this.offsetY, 20);
   }

   /**
    * Positions are relative to the centred 176x208 area. Five strips of uiProMenu_3, indexed by i,
    * are placed 15 pixels apart from menuOffsetY.
    */
   private void drawMenu(Graphics g) {
      g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
      g.drawImage(this.uiImages[1], this.offsetX + 88, this.offsetY + this.menuOffsetY + 37, 3);

      for (int i = 0; i < 5; ++i) {
         UiHelper.drawImageStackedUp(g, this.uiImages[5], i, 49, 13, this.offsetX + 64, this.offsetY + this.menuOffsetY + i * 15);
      }

      int frame;
      // Only the frame differs: 0 while musicEnabled (music playing), 1 otherwise.
      if (GameState.musicEnabled) {
         frame = 0;
      } else {
         frame = 1;
      }

      // The toggle sits 30 pixels below the menu top, the height of row 2, which is the row that
      // switches music in handleMenuKey.
      FrameRenderer.drawFrameHorizontal(g, this.uiImages[3], frame, 13, 13, this.offsetX + 100, this.offsetY + this.menuOffsetY + 30);
      // The cursor's y is base + 26 + (selectedIndex - 1) * 15, where base is offsetY +
      // menuOffsetY. Row 0 gives base + 11 and row 4 gives base + 71.
      g.drawImage(this.uiImages[2], this.offsetX + 115, this.offsetY + this.menuOffsetY + 26 + (this.selectedIndex - 1) * 15 + this.tickCount % 2, 3);
   }

   public final void update() {
      switch (menuState) {
         case 0:
            // move() sets moveResult, which is read immediately below.
            this.hero.move();
            // moveResult codes: 2 leaves to screen 3 for the current map, 11-99 jump straight to
            // that destination, and values above 100 go through handleTransition. Any other value
            // keeps walking.
            if (this.hero.moveResult == 2) {
               this.hero.moveToNeighbourMap();
               GameCanvas.loadStep = 0;
               GameCanvas.changeScreen(3, 0, GameState.worldMapNumber);
            } else if (this.hero.moveResult > 10 && this.hero.moveResult < 100) {
               GameCanvas.loadStep = 0;
               GameCanvas.changeScreen(0, this.hero.moveResult, 0);
            } else if (this.hero.moveResult > 100) {
               GameCanvas.loadStep = 0;
               this.handleTransition();
            }
            break;
         case 6:
            this.tickCount = 0;
            GameCanvas.loadStep = 0;
            // State 6 is entered from the save prompt. On the next update it switches the canvas
            // to screenState 9, and render meanwhile draws only the map and the hero.
            GameCanvas.screenState = 9;
            break;
         case 7:
            if (this.tickCount >= 1) {
               this.canvas.scrollY -= 3;
               // The text rises 3 pixels per update. Once its last line passes above offsetY + 20,
               // it restarts at offsetY + 208, the bottom of the layout. With 10 lines of height
               // 15 and offsetY 0, it wraps when scrollY drops below -130.
               if (this.canvas.scrollY < this.offsetY + 20 - this.canvas.scrollLines.size() * UiHelper.fontLineHeight) {
                  this.canvas.scrollY = this.offsetY + 208;
               }
            }
      }

      ++this.tickCount;
      // The wrap keeps tickCount bounded; it is only read for its parity and the >= 1 checks.
      if (this.tickCount > 100000) {
         this.tickCount = 0;
      }

   }

   // Handles exits with codes above 100, some of which depend on map-specific conditions.
   private void handleTransition() {
      // Destinations are moveResult - 100, so code 106 leads to destination 6. Every path that
      // does not start a transition returns before the final call.
      int screen;
      int destination;
      int entry;

      // Maps without a case here ignore codes above 100.
      switch (GameState.worldMapNumber) {
         case 4:
            if (this.hero.moveResult == 106) {
               // On map 4, exit 106 stays closed once event 9's state is 3.
               if (this.readEventState(9) == 3) {
                  return;
               }

               // moveDir is cleared on these exits so the hero does not keep walking into the next
               // screen.
               this.hero.moveDir = 0;
               GameCanvas.loadStep = 0;
               screen = 0;
               destination = this.hero.moveResult - 100;
               entry = 0;
            } else {
               if (this.hero.moveResult != 102) {
                  return;
               }

               GameCanvas.loadStep = 0;
               screen = 0;
               destination = this.hero.moveResult - 100;
               entry = 0;
            }
            break;
         case 5:
            // Map 5 opens only exits 102 and 105, which lead to destinations 2 and 5.
            if (this.hero.moveResult != 102 && this.hero.moveResult != 105) {
               return;
            }

            GameCanvas.loadStep = 0;
            screen = 0;
            destination = this.hero.moveResult - 100;
            entry = 0;
            break;
         case 9:
            // On map 9, exit 109 opens unless event 29's state is 3.
            if (this.hero.moveResult == 109 && this.readEventState(29) != 3) {
               this.hero.moveDir = 0;
               GameCanvas.loadStep = 0;
               screen = 0;
               destination = this.hero.moveResult - 100;
               entry = 0;
               break;
            }

            return;
         case 10:
            // Map 10 lets any code above 100 through with no condition. update has already cleared
            // loadStep.
            screen = 0;
            destination = this.hero.moveResult - 100;
            entry = 0;
            break;
         case 14:
            if (this.hero.moveResult == 118) {
               // On map 14, exit 118 needs event 36's state at 1 or 2, and exit 121 needs it at 2.
               if (this.readEventState(36) != 1 && this.readEventState(36) != 2) {
                  return;
               }

               this.hero.moveDir = 0;
               GameCanvas.loadStep = 0;
               screen = 0;
               destination = this.hero.moveResult - 100;
               entry = 0;
               break;
            } else {
               if (this.hero.moveResult != 121 || this.readEventState(36) != 2) {
                  return;
               }

               this.hero.moveDir = 0;
               GameCanvas.loadStep = 0;
               screen = 0;
               destination = this.hero.moveResult - 100;
               entry = 0;
               break;
            }
         case 15:
            if (this.hero.moveResult == 117) {
               // With bossStates[2] at 2, exit 117 is redirected to screen 7, destination 17, entry
               // 2.
               if (GameState.bossStates[2] == 2) {
                  GameCanvas.loadStep = 0;
                  screen = 7;
                  destination = 17;
                  entry = 2;
               } else {
                  GameCanvas.loadStep = 0;
                  screen = 0;
                  destination = this.hero.moveResult - 100;
                  entry = 0;
               }
               break;
            }

            return;
         default:
            return;
      }

      GameCanvas.changeScreen(screen, destination, entry);
   }

   private int readEventState(int id) {
      // Ids are looked up by their decimal string form. lastEvent keeps the last entry read.
      this.lastEvent = (EventEntry)GameCanvas.eventTable.get(Integer.toString(id));
      // Every id passed in must have an entry in eventTable. Hashtable.get returns null for a
      // missing key, and reading state from null throws NullPointerException.
      return this.lastEvent.state;
   }

   /**
    * Keys are normalised first. In state 0 each key also goes to hero.startMove before the menu
    * keys are checked, so the hero receives -6 and -7 as well.
    */
   public final void keyPressed(int keyCode) {
      int key = KeyFlags.normalizeKey(keyCode);
      switch (menuState) {
         case 0:
            this.hero.startMove(key);
            switch (key) {
               // -7 opens the save prompt and -6 the pause menu; both set menuOpen.
               case -7:
                  GameState.menuOpen = true;
                  menuState = 3;
                  return;
               case -6:
                  GameState.menuOpen = true;
                  menuState = 2;
                  return;
               default:
                  return;
            }
         case 1:
            return;
         case 2:
            this.handleMenuKey(key);
            return;
         case 3:
            switch (KeyFlags.normalizeKey(key)) {
               case -7:
                  this.pointer = 0;
                  this.hero.moveDir = 0;
                  GameCanvas.loadStep = 0;
                  GameState.menuOpen = false;
                  menuState = 0;
                  break;
               case -5:
                  switch (this.pointer) {
                     case 0:
                        // Pointer 0 stores the hero position and sets entryMode 8. It then enters
                        // state 6, which hands over to screenState 9 on the next update.
                        GameState.savedOnWorldMap = true;
                        GameState.menuOpen = false;
                        GameState.entryMode = 8;
                        this.saveState();
                        this.tickCount = 0;
                        this.hero.moveDir = 0;
                        menuState = 6;
                        return;
                     case 1:
                        this.canvas.exitGame();
                        return;
                     case 2:
                        this.pointer = 0;
                        this.hero.moveDir = 0;
                        GameCanvas.loadStep = 0;
                        GameState.menuOpen = false;
                        menuState = 0;
                        return;
                     default:
                        return;
                  }
               case -2:
                  // -2 steps forward and -1 steps back, wrapping from 2 to 0 and from 0 to 2.
                  this.pointer = ++this.pointer > 2 ? 0 : this.pointer;
                  return;
               case -1:
                  this.pointer = --this.pointer < 0 ? 2 : this.pointer;
                  return;
               default:
                  return;
            }
         case 4:
            // Any key dismisses the level-up image. Clearing the flag makes the next enter() open
            // on the map.
            GameState.levelUpPending = false;
            menuState = 0;
            return;
         case 7:
            if (key == -7) {
               GameState.helpOrMenuOpen = false;
               // Only -7 leaves the scroll text. The reset of selectedIndex makes the menu reopen
               // on row 0.
               this.selectedIndex = 0;
               this.tickCount = 0;
               menuState = 0;
               this.canvas.closeScrollText();
            }
      }

   }

   /**
    * Rows 0 and 1 both save the position and open screen 6 with entryMode 7; they differ only in
    * canvas.menuMode, 0 or 2. Row 2 toggles music, row 3 opens the scroll text and row 4 closes
    * the menu.
    */
   private void handleMenuKey(int keyCode) {
      switch (KeyFlags.normalizeKey(keyCode)) {
         case -5:
            switch (this.selectedIndex) {
               case 0:
                  this.canvas.menuMode = 0;
                  this.saveState();
                  GameState.entryMode = 7;
                  GameCanvas.loadStep = 0;
                  GameCanvas.changeScreen(6, 0, 0);
                  return;
               case 1:
                  this.canvas.menuMode = 2;
                  this.saveState();
                  GameState.entryMode = 7;
                  GameCanvas.loadStep = 0;
                  GameCanvas.changeScreen(6, 0, 0);
                  return;
               case 2:
                  // Turning music on builds a fresh player for the same track as enter(). Turning
                  // it off stops and frees the current player, if there is one.
                  GameState.musicEnabled = !GameState.musicEnabled;
                  if (GameState.musicEnabled) {
                     if (GameState.musicPlayer != null) {
                        GameState.musicPlayer.stop();
                        GameState.musicPlayer.release();
                        GameState.musicPlayer = null;
                     }

                     GameState.musicPlayer = null;
                     GameState.musicPlayer = new SoundPlayer("/sound/3.mid", 0, -1);
                     GameState.musicPlayer.play();
                     return;
                  }

                  if (GameState.musicPlayer != null) {
                     GameState.musicPlayer.stop();
                     GameState.musicPlayer.release();
                     GameState.musicPlayer = null;
                     return;
                  }
                  // The break leaves the inner switch and falls into default, which returns.
                  break;
               case 3:
                  this.canvas.openScrollText();
                  this.tickCount = 0;
                  GameState.helpOrMenuOpen = true;
                  menuState = 7;
                  return;
               case 4:
                  this.tickCount = 0;
                  this.pointer = 0;
                  this.selectedIndex = 0;
                  GameState.menuOpen = false;
                  menuState = 0;
                  return;
            }
         default:
            return;
         case -2:
            // Wraps from 4 to 0 going forward and from 0 to 4 going back.
            this.selectedIndex = ++this.selectedIndex > 4 ? 0 : this.selectedIndex;
            return;
         case -1:
            this.selectedIndex = --this.selectedIndex < 0 ? 4 : this.selectedIndex;
      }
   }

   public final void keyReleased(int keyCode) {
      // The raw code goes to stopMove, whereas keyPressed passes the normalised one to startMove.
      this.hero.stopMove(keyCode);
   }

   /**
    * Stops the music, resets the hero and drops the images and the canvas reference. The
    * constructor is the only place that sets canvas.
    */
   public final void release() {
      if (GameState.musicPlayer != null) {
         GameState.musicPlayer.stop();
         GameState.musicPlayer.release();
         GameState.musicPlayer = null;
      }

      this.hero.reset();
      this.mapImage = null;

      for (int i = 0; i < this.uiImages.length; ++i) {
         this.uiImages[i] = null;
      }

      this.uiImages = null;
      this.canvas = null;
      if (this.background != null) {
         this.background = null;
      }

   }

   public final void pause() {
      if (EventScreen.isTampered1()) {
         return;
      }
      // Pausing stops and frees the player, and resume() builds a new one.
      if (GameState.musicPlayer != null) {
         GameState.musicPlayer.stop();
         GameState.musicPlayer.release();
         GameState.musicPlayer = null;
      }

   }

   public final void resume() {
      // Recreates the player only while music is enabled, using the same sequence as tick 2 of
      // enter().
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

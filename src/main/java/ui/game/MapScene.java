/*
 * Plays a scripted cut-scene over a scrolling tile map. enter() loads images, the map, the cartoon
 * script and the music over successive ticks. After that, update() runs the script one step at a
 * time and render() draws the wrapped map buffer, the sprites, a pointer arrow and a text box.
 * Commands share state through flags: each command sets its own flag, update works on it, and
 * setting stepFinished lets the next update start the next command. The shared frame counter times
 * text paging and item steps. When the script runs out, control passes to another screen or state
 * chosen by cartoonNumber.
 */
package ui.game;

import control.GameState;
import elements.Cartoon;
import elements.ElementInfo;
import elements.ScrollingMap;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SoundPlayer;
import tools.UiHelper;
import ui.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends Screen {
   public GameCanvas owner = null;
   public ScrollingMap map = null;
   private Cartoon cartoon = null;
   public Vector textLines = null;
   public String text = null;
   public int lineIndex = 0;
   public int textY = 0;
   public int lineHeight = 0;
   public Image backImage = null;
   public Image arrowImage = null;
   public int scriptIndex = -1;
   /**
    * Starts true so the very first update runs a command without waiting.
    */
   public boolean stepFinished = true;
   public boolean textScrolling = false;
   public boolean spriteMoving = false;
   /**
    * Counts update calls. Each command and each text page resets it to 0, and it wraps back to 0
    * after 100000.
    */
   public int frame = 0;
   public Graphics bufferGraphics = null;
   /**
    * Off-screen tile buffer that ScrollingMap paints into and scrolls. render copies it to the
    * screen as four wrapped quadrants.
    */
   public Image bufferImage = null;
   /**
    * Centering offsets. They stay 0 unless drawMap finds the map smaller than the screen on that
    * axis.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   public ElementInfo currentSprite = null;
   public String moveDirection = null;
   public String moveSpriteName = null;
   /**
    * moveSteps is in 16-pixel tiles, while moveCount counts 4-pixel update moves towards steps *
    * 4.
    */
   public int moveSteps = 0;
   public int moveCount = 0;
   public String targetName = null;
   public String cameraDirection = null;
   public int cameraSteps = 0;
   public int cameraCount = 0;
   public boolean cameraMoving = false;
   public boolean frameSet = false;
   public boolean cameraToTarget = false;
   /**
    * Target scroll column and row for code 8, already shifted by -6 and -7 from the script's tile
    * coordinates.
    */
   public int targetTileX = 0;
   public int targetTileY = 0;
   /**
    * Number of remaining shake frames. shake alternates the view up and down by shakeAmplitude
    * pixels.
    */
   public int shakeCount = 0;
   public int shakeAmplitude = 0;
   public boolean shaking = false;
   public boolean animSet = false;
   public String animName = null;
   public int animFrame = 0;
   public boolean clearAnim = false;
   public boolean continueScript = false;
   public boolean showArrow = false;
   public int waitTicks = 0;
   public boolean waiting = false;
   public boolean costPending = false;
   public boolean gainPending = false;
   /**
    * Kind 1 is money. Other kinds are sorted into gear, potion or special ranges by the player's
    * id bounds; gains also accept kind 0 as experience.
    */
   public int costKind = 0;
   public int costAmount = 0;
   public int gainKind = 0;
   public int gainAmount = 0;
   /**
    * Stays null until the gain has been applied, so the reward is granted once even though the
    * gain branch runs every frame.
    */
   public String gainLabel = null;
   public boolean stepReady = false;
   public boolean stepDone = false;
   public boolean positionChanged = false;
   public boolean movedY = false;
   public boolean movedX = false;

   /**
    * Only owner is kept. The map, cartoon and buffers are created later, in enter().
    */
   public MapScene(final GameCanvas owner, final control.GameCanvas canvas) {
      this.owner = owner;
   }

   /**
    * Runs one loading stage per call, keyed on the inherited tick, and returns true only at tick
    * 7. Order matters: centerMap needs both the map (stage 2) and the cartoon (stage 3), and
    * drawMap needs bufferGraphics from stage 1 and the camera from stage 4.
    */
   public final boolean enter() {
      switch(this.tick) {
      case 1:
         this.backImage = UiHelper.loadImage("/cartoon/uiBack.png");
         this.arrowImage = UiHelper.loadImage("/cartoon/arrowhead.png");
         // Width is the screen plus two 16-pixel tiles. Height adds the partial-tile remainder and
         // 64 pixels, e.g. a 176x220 screen gives 208 by 12+220+64 = 296.
         this.bufferImage = Image.createImage(ScreenSize.screenWidth + 32, ScreenSize.screenHeight % 16 + ScreenSize.screenHeight + 32 + 32);
         this.bufferGraphics = this.bufferImage.getGraphics();
         this.bufferGraphics.setColor(0);
         // Only the top screen+32 area is cleared to black; that clip stays set on bufferGraphics.
         this.bufferGraphics.setClip(0, 0, ScreenSize.screenWidth + 32, ScreenSize.screenHeight + 32);
         this.bufferGraphics.fillRect(0, 0, ScreenSize.screenWidth + 32, ScreenSize.screenHeight + 32);
         break;
      case 2:
         this.loadMap();
         break;
      case 3:
         this.loadCartoon();
         break;
      case 4:
         this.centerMap();
         break;
      case 5:
         this.drawMap(this.bufferGraphics);
         break;
      case 6:
         if (GameState.musicEnabled) {
            if (GameState.musicPlayer != null) {
               GameState.musicPlayer.stop();
               GameState.musicPlayer.release();
               GameState.musicPlayer = null;
            }

            // Music restarts from the beginning; any player already held is stopped and
            // released first.
            GameState.musicPlayer = new SoundPlayer("/sound/1.mid", 0, -1);
            GameState.musicPlayer.play();
         }
         break;
      case 7:
         return true;
      }

      // Reached only by stages 1 to 6, so each call moves on to the next stage.
      ++this.tick;
      return false;
   }

   /**
    * Starts a new text box. The first line sits at screenHeight-60, which is the top of drawText's
    * clip. Lines are wrapped to screenWidth-10. Resetting frame makes auto-paging wait the full 20
    * frames.
    */
   private void setText(final String newText) {
      this.text = newText;
      if (this.textLines != null) {
         this.textLines.removeAllElements();
         this.textLines = null;
      }

      this.lineIndex = 0;
      this.textLines = new Vector();
      this.textY = ScreenSize.screenHeight - 60;
      this.lineHeight = UiHelper.font.getHeight() + 5;
      UiHelper.wrapText(this.textLines, this.text, ScreenSize.screenWidth - 10, 0);
      this.frame = 0;
      this.textScrolling = true;
   }

   /**
    * Sizes the map view in tiles as the screen plus a two-tile margin, plus one extra row when the
    * height is not a multiple of 16. For 176x220 that is 11+2 = 13 columns and 13+2+1 = 16 rows.
    */
   private void loadMap() {
      byte extraRow;
      if (ScreenSize.screenHeight % 16 > 0) {
         extraRow = 1;
      } else {
         extraRow = 0;
      }

      this.map = new ScrollingMap(ScreenSize.screenWidth / 16 + 2, ScreenSize.screenHeight / 16 + 2 + extraRow);

      try {
         // A load failure is only printed, and the scene goes on with the map as left by the
         // failed load.
         this.map.load("/script/map" + GameState.worldIndex + ".bin");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The cartoon supplies the actors, scriptLines, initPosition and nextWorld used by the rest of
    * the scene.
    */
   private void loadCartoon() {
      this.cartoon = new Cartoon();

      try {
         this.cartoon.load("/cartoon/cartoon" + GameState.cartoonNumber + ".bin");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Centers the camera on the cartoon's initPosition only when EventScreen.isTampered2() returns
    * false.
    */
   private void centerMap() {
      if (!EventScreen.isTampered2()) {
         this.map.centerCamera(this.cartoon.initPosition[0], this.cartoon.initPosition[1]);
      }

   }

   private void drawMap(final Graphics graphics) {
      // Maps smaller than the screen are centered
      if ((this.map.triggerMap[0].length - 2) * 16 <= ScreenSize.screenWidth) {
         // triggerMap carries one border tile on each side, hence the -2. A 10-tile-wide map (12
         // columns) is 160 px, so on a 176-px screen offsetX = 8.
         this.offsetX = (ScreenSize.screenWidth - (this.map.triggerMap[0].length - 2) * 16) / 2;
      }

      if ((this.map.triggerMap.length - 2) * 16 <= ScreenSize.screenHeight) {
         this.offsetY = (ScreenSize.screenHeight - (this.map.triggerMap.length - 2) * 16) / 2;
      }

      this.map.paintLayers(graphics);
   }

   /**
    * Works in layers: clear, optional shake, centering offset, map quadrants, sprites, pass map,
    * arrows, then text. Each scroll translation is undone before the next layer, so the text box
    * is drawn in screen coordinates.
    */
   public final void render(final Graphics graphics) {
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
      if (this.shaking) {
         this.shake(graphics);
      }

      graphics.translate(this.offsetX, this.offsetY);
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
      // Scrolls by the sub-tile pixel offset first; the quadrant positions below then handle whole
      // tiles.
      graphics.translate(-this.map.pixelOffsetX, -this.map.pixelOffsetY);

      // The wrapping map buffer is drawn as four quadrants
      graphics.drawImage(this.bufferImage, -16 - this.map.cursorCol * 16, -16 - this.map.cursorRow * 16, 0);
      graphics.drawImage(this.bufferImage, -16 + (this.map.viewCols - this.map.cursorCol) * 16, -16 - this.map.cursorRow * 16, 0);
      graphics.drawImage(this.bufferImage, -16 - this.map.cursorCol * 16, -16 + (this.map.viewRows - this.map.cursorRow) * 16, 0);
      graphics.drawImage(this.bufferImage, -16 + (this.map.viewCols - this.map.cursorCol) * 16, -16 + (this.map.viewRows - this.map.cursorRow) * 16, 0);

      graphics.translate(this.map.pixelOffsetX, this.map.pixelOffsetY);
      // drawSprites and paintPassMap run back in map-scroll space, after the pixel translation has
      // been undone.
      this.drawSprites(graphics);
      this.map.paintPassMap(graphics);

      // Shifts into world pixel space, so an actor's pixelX/pixelY land at the right screen spot.
      graphics.translate(-this.map.pixelOffsetX - this.map.scrollCol * 16, -this.map.pixelOffsetY - this.map.scrollRow * 16);

      for(int index = 0; index < this.cartoon.actors.size(); ++index) {
         // Actors are keyed by the strings "1" to "n", hence index + 1.
         this.currentSprite = (ElementInfo)this.cartoon.actors.get(Integer.toString(index + 1));
         // The top-left of a sprite is 16 px left of and 32 px above its pixel position.
         int spriteX = this.currentSprite.pixelX - 16;
         int spriteY = this.currentSprite.pixelY - 32;
         if (this.showArrow && this.targetName.equals(this.currentSprite.name)) {
            int bob;
            // Alternates 0 and 1 each frame so the arrow bobs by one pixel.
            if (this.frame % 2 > 0) {
               bob = 0;
            } else {
               bob = 1;
            }

            // Puts the 14x14 arrow 8 px into the sprite and 12 or 13 px above its top edge.
            UiHelper.drawImageAt(graphics, this.arrowImage, spriteX + 8, spriteY - 12 - bob, 14, 14);
         }
      }

      graphics.translate(this.map.pixelOffsetX + this.map.scrollCol * 16, this.map.pixelOffsetY + this.map.scrollRow * 16);
      graphics.translate(-this.offsetX, -this.offsetY);
      if (this.textScrolling) {
         this.drawText(graphics);
      }

   }

   /**
    * Draws every actor in world space, each clipped to one frame cell. The clip is left set
    * afterwards, and render draws the pass map under it.
    */
   private void drawSprites(final Graphics graphics) {
      graphics.translate(-this.map.pixelOffsetX - this.map.scrollCol * 16, -this.map.pixelOffsetY - this.map.scrollRow * 16);

      for(int index = 0; index < this.cartoon.actors.size(); ++index) {
         this.currentSprite = (ElementInfo)this.cartoon.actors.get(Integer.toString(index + 1));
         int spriteX = this.currentSprite.pixelX - 16;
         int spriteY = this.currentSprite.pixelY - 32;
         // frameCell[0] picks the row (0 up, 1 down, 2 left, 3 right) and frameCell[1] the column
         // of a frameWidth-by-frameHeight cell in the sheet. The clip limits drawing to that one
         // cell, and anchor 20 is TOP | LEFT.
         int frameX = this.currentSprite.frameWidth * this.currentSprite.frameCell[1];
         int frameY = this.currentSprite.frameHeight * this.currentSprite.frameCell[0];
         // The actor named by code 13 plays an animation. The column is frame % offset[1] and the
         // row is animFrame-1, e.g. offset[1] = 4 at frame 6 draws column 2.
         if (this.currentSprite.name.equals(this.animName)) {
            graphics.setClip(spriteX, spriteY, this.currentSprite.frameWidth, this.currentSprite.frameHeight);
            int animX = spriteX - this.frame % this.currentSprite.offset[1] * this.currentSprite.frameWidth;
            int animY = (this.animFrame - 1) * this.currentSprite.frameHeight;
            graphics.drawImage(this.currentSprite.image, animX, spriteY - animY, 20);
         } else {
            graphics.setClip(spriteX, spriteY, this.currentSprite.frameWidth, this.currentSprite.frameHeight);
            graphics.drawImage(this.currentSprite.image, spriteX - frameX, spriteY - frameY, 20);
         }
      }

      graphics.translate(this.map.pixelOffsetX + this.map.scrollCol * 16, this.map.pixelOffsetY + this.map.scrollRow * 16);
   }

   /**
    * Either counts down a wait or runs the pending step handlers. The frame counter advances in
    * both cases.
    */
   public final void update() {
      if (this.waiting) {
         // A wait of n ends when the count drops below 0, so it lasts n+1 updates (3, 2, 1, 0, -1
         // for n = 3).
         --this.waitTicks;
         if (this.waitTicks < 0) {
            this.stepFinished = true;
            this.waiting = false;
            this.waitTicks = 0;
         }
      } else {
         // A step runs only when stepFinished is set; each command's handler below clears its own
         // flag and sets stepFinished when finished, which is what advances the script.
         if (this.stepFinished) {
            ++this.scriptIndex;
            this.runScript();
            // Cleared after runScript, so instant commands (codes 10, 11, 13, 14, 16, 18) finish
            // through their flags checked below in this same update.
            this.stepFinished = false;
         }

         // Auto-pages the text after 20 frames, counted from the last reset.
         if (this.textScrolling && this.frame > 20) {
            this.scrollText();
         }

         if (this.spriteMoving) {
            this.moveSprite(this.moveSpriteName, this.moveDirection, this.moveSteps);
         }

         if (this.cameraMoving) {
            this.moveCamera(this.cameraDirection, this.cameraSteps);
         } else if (this.cameraToTarget) {
            this.moveCameraToTarget();
         }

         // These one-shot flags end their step in the same update that set them.
         if (this.frameSet) {
            this.stepFinished = true;
            this.frameSet = false;
         }

         if (this.animSet) {
            this.animSet = false;
            this.stepFinished = true;
         } else if (this.clearAnim) {
            this.animName = null;
            this.clearAnim = false;
            this.stepFinished = true;
         }

         if (this.stepReady) {
            this.stepReady = false;
            this.stepFinished = true;
         }

         if (this.stepDone) {
            this.stepDone = false;
            this.stepFinished = true;
         }

         if (this.positionChanged) {
            this.positionChanged = false;
            this.stepFinished = true;
         }

         // The cost is taken once, on the step's first frame, and the step finishes when frame
         // reaches 15.
         if (this.costPending) {
            if (this.frame == 0) {
               // Gear kinds are above 1 and below potionBaseId, potions are above gearLastId and
               // below specialBaseId, and specials are from specialBaseId up.
               if (this.costKind == 1) {
                  GameState.money -= this.costAmount;
               } else if (this.costKind > 1 && this.costKind < GameState.player.potionBaseId) {
                  GameState.player.removeGear(this.costKind, this.costAmount);
               } else if (this.costKind > GameState.player.gearLastId && this.costKind < GameState.player.specialBaseId) {
                  GameState.player.removePotion(this.costKind, this.costAmount);
               } else if (this.costKind >= GameState.player.specialBaseId) {
                  GameState.player.removeSpecial(this.costKind, this.costAmount);
               }
            } else if (this.frame == 15) {
               this.costKind = 0;
               this.costAmount = 0;
               this.costPending = false;
               this.stepFinished = true;
            }
         } else if (this.gainPending) {
            if (this.gainLabel == null) {
               if (this.gainKind == 0) {
                  GameState.experience += this.gainAmount;
                  this.gainLabel = "经验";
               } else if (this.gainKind == 1) {
                  GameState.money += this.gainAmount;
                  this.gainLabel = "金钱";
               } else if (this.gainKind > 1 && this.gainKind < GameState.player.potionBaseId) {
                  GameState.player.addGear(this.gainKind, this.gainAmount);
                  // Gear and potion names share one table, indexed from gearBaseId.
                  this.gainLabel = GameCanvas.itemTable.names[this.gainKind - GameState.player.gearBaseId];
               } else if (this.gainKind > GameState.player.gearLastId && this.gainKind < GameState.player.specialBaseId) {
                  GameState.player.addPotion(this.gainKind, this.gainAmount);
                  this.gainLabel = GameCanvas.itemTable.names[this.gainKind - GameState.player.gearBaseId];
               } else if (this.gainKind >= GameState.player.specialBaseId) {
                  GameState.player.addSpecial(this.gainKind, this.gainAmount);
                  // Specials use their own name table, indexed from specialBaseId.
                  this.gainLabel = GameCanvas.itemTable.specialNames[this.gainKind - GameState.player.specialBaseId];
               }
            }

            // The step ends at frame 15. The label is cleared with the other fields so the next
            // gain applies again.
            if (this.frame == 15) {
               this.gainKind = 0;
               this.gainLabel = null;
               this.gainAmount = 0;
               this.gainPending = false;
               this.stepFinished = true;
            }
         }
      }

      ++this.frame;
      if (this.frame > 100000) {
         this.frame = 0;
      }

   }

   // Script lines read "<code>#<args>"; a following "&" line runs the next command in the same step
   private void runScript() {
      if (this.scriptIndex < this.cartoon.scriptLines.size()) {
         String line = (String)this.cartoon.scriptLines.elementAt(this.scriptIndex);
         // The command code is the integer before the first '#' (char 35). Arguments follow it and
         // are split on ',' (44) or '*' (42).
         int code = Integer.parseInt(line.substring(0, line.indexOf(35)));

         do {
            switch(code) {
            case 4:
               this.costKind = Integer.parseInt(line.substring(line.indexOf(35) + 1, line.indexOf(44)));
               this.costAmount = Integer.parseInt(line.substring(line.indexOf(44) + 1, line.length()));
               this.costPending = true;
               break;
            case 5:
               this.shakeAmplitude = Integer.parseInt(line.substring(line.indexOf(35) + 1, line.indexOf(44)));
               this.shakeCount = Integer.parseInt(line.substring(line.indexOf(44) + 1, line.length()));
               this.shaking = true;
               break;
            case 6:
               // Code 6 reads "<target>*<text>". A target of NULL shows the text without an arrow.
               this.targetName = line.substring(line.indexOf(35) + 1, line.indexOf(42));
               if (!this.targetName.equals("NULL")) {
                  this.showArrow = true;
               }

               this.setText(line.substring(line.indexOf(42) + 1, line.length()));
               break;
            case 7:
               this.cameraDirection = line.substring(line.indexOf(35) + 1, line.indexOf(44));
               this.cameraSteps = Integer.parseInt(line.substring(line.indexOf(44) + 1, line.length()));
               this.cameraMoving = true;
               break;
            case 8:
               // Converts the target tile into a scroll position 6 columns and 7 rows up-left of
               // it, e.g. tile 20,30 gives scroll 14,23.
               this.targetTileX = Integer.parseInt(line.substring(line.indexOf(35) + 1, line.indexOf(44))) - 6;
               this.targetTileY = Integer.parseInt(line.substring(line.indexOf(44) + 1, line.length())) - 7;
               // Both flags start true so moveCameraToTarget's stop test cannot fire before the
               // first scroll attempt.
               this.movedX = this.movedY = true;
               this.cameraToTarget = true;
               break;
            case 9:
               // Code 9 waits the given number of updates; update handles it before anything else.
               this.waitTicks = Integer.parseInt(line.substring(line.indexOf(35) + 1, line.length()));
               this.waiting = true;
               break;
            case 10:
               this.stepReady = true;
               break;
            case 11:
               this.stepDone = true;
               break;
            case 12:
               Integer.parseInt(line.substring(line.indexOf(35) + 1, line.indexOf(44)));
               Integer.parseInt(line.substring(line.indexOf(44) + 1, line.length()));
               break;
            case 13:
               this.animName = line.substring(line.indexOf(35) + 1, line.indexOf(44));
               this.animFrame = Integer.parseInt(line.substring(line.indexOf(44) + 1, line.length()));
               this.animSet = true;
               break;
            case 14:
               this.clearAnim = true;
               break;
            case 15:
               this.gainKind = Integer.parseInt(line.substring(line.indexOf(35) + 1, line.indexOf(44)));
               this.gainAmount = Integer.parseInt(line.substring(line.indexOf(44) + 1, line.length()));
               this.gainPending = true;
               break;
            case 16:
               this.setSpriteFrame(line);
               break;
            case 17:
               // Code 17 reads "<name>,<direction>,<steps>", where direction is up, down, left or
               // right.
               this.moveSpriteName = line.substring(line.indexOf(35) + 1, line.indexOf(44));
               String rest = line.substring(line.indexOf(44) + 1, line.length());
               this.moveDirection = rest.substring(0, rest.indexOf(44));
               this.moveSteps = Integer.parseInt(rest.substring(rest.indexOf(44) + 1, rest.length()));
               this.spriteMoving = true;
               break;
            case 18:
               this.setSpriteLocation(line);
            }

            // After each command, looks at the next line. An "&" line chains the line after it
            // into the same step; any other line is given back by stepping scriptIndex down, so
            // the next update's increment lands on it.
            this.continueScript = false;
            ++this.scriptIndex;
            if (this.scriptIndex < this.cartoon.scriptLines.size()) {
               line = (String)this.cartoon.scriptLines.elementAt(this.scriptIndex);
               if (line.equals("&")) {
                  ++this.scriptIndex;
                  if (this.scriptIndex < this.cartoon.scriptLines.size()) {
                     line = (String)this.cartoon.scriptLines.elementAt(this.scriptIndex);
                     code = Integer.parseInt(line.substring(0, line.indexOf(35)));
                     this.continueScript = true;
                  }
               } else {
                  --this.scriptIndex;
                  line = null;
                  this.continueScript = false;
               }
            }

            // Every command resets frame, so the timings in update (text auto-scroll after 20,
            // cost and gain finishing at 15) count from the step that started them.
            this.frame = 0;
         } while(this.continueScript);
      } else {
         int screen;
         int world;
         // At the end of the script, cartoon 1 starts screen 0 in the cartoon's nextWorld, cartoon
         // 3 starts it in world 2, cartoon 2 switches the owner to state 3, and any other cartoon
         // stays here.
         switch(GameState.cartoonNumber) {
         case 1:
            screen = 0;
            world = this.cartoon.nextWorld;
            break;
         case 2:
            GameCanvas.loadStep = 0;
            this.owner.changeState(3);
            return;
         case 3:
            GameCanvas.loadStep = 0;
            screen = 0;
            world = 2;
            break;
         default:
            return;
         }

         // The third argument to changeScreen is always 1 here; loadStep is reset only for cartoon
         // 3.
         GameCanvas.changeScreen(screen, world, 1);
      }

   }

   public final void keyPressed(final int keyCode) {
      // normalizeKey maps the raw key code before the switch; every other key is ignored.
      switch(KeyFlags.normalizeKey(keyCode)) {
      // Key -5 (or 5) pages the text at once instead of waiting for the 20-frame auto-scroll.
      case -5:
         if (this.textScrolling) {
            this.scrollText();
         }
      default:
      }
   }

   public final void keyReleased(final int keyCode) {
   }

   /**
    * Tiles the 16x67 back image across the bottom of the screen. The clip then keeps exactly two
    * text lines visible, starting at screenHeight-60.
    */
   private void drawText(final Graphics graphics) {
      UiHelper.drawTiledImage(graphics, this.backImage, 0, ScreenSize.screenHeight - 67, 16, 67, ScreenSize.screenWidth / 16);
      graphics.setClip(5, ScreenSize.screenHeight - 60, ScreenSize.screenWidth - 10, this.lineHeight * 2);

      for(int index = 0; index < this.textLines.size(); ++index) {
         // Every wrapped line is drawn. Lines above or below the two-line window fall outside the
         // clip, and textY scrolling decides which two show.
         UiHelper.drawShadowText(graphics, (String)this.textLines.elementAt(index), 0, -1, UiHelper.font, 10, this.textY + index * this.lineHeight, 20);
      }

   }

   /**
    * Pages two lines at a time, but only when isTampered2() returns false. With 5 lines the box
    * shows 0-1, then 2-3, then 4, and the next call closes it, because 5-4 = 1 is below 3.
    */
   private void scrollText() {
      if (!EventScreen.isTampered2()) {
         if (this.textLines.size() - this.lineIndex < 3) {
            this.showArrow = false;
            this.stepFinished = true;
            this.textScrolling = false;
         } else {
            // Resetting frame restarts the 20-frame wait before the next automatic page.
            this.frame = 0;
            this.lineIndex += 2;
            this.textY -= this.lineHeight * 2;
         }

      }
   }

   /**
    * Moves the named actor 4 px per update. steps tiles take steps*4 updates, and call steps*4+1
    * resets the walk column to 0 and ends the step. For steps = 2: 8 moves, 32 px, and the 9th
    * call finishes.
    */
   private void moveSprite(final String spriteName, final String direction, final int steps) {
      ++this.moveCount;
      ElementInfo sprite = null;

      for(int index = 0; index < this.cartoon.actors.size(); ++index) {
         sprite = (ElementInfo)this.cartoon.actors.get(Integer.toString(index + 1));
         if (sprite.name.equals(spriteName)) {
            // moveCount is a single field, so only one sprite walk can be in progress at a time.
            if (this.moveCount == steps * 4 + 1) {
               this.moveCount = 0;
               sprite.frameCell[1] = 0;
               this.spriteMoving = false;
               this.stepFinished = true;
               return;
            }

            if (direction.equals("up")) {
               sprite.frameCell[0] = 0;
               updateSpriteFrame(sprite);
               sprite.pixelY -= 4;
            } else if (direction.equals("down")) {
               sprite.frameCell[0] = 1;
               updateSpriteFrame(sprite);
               sprite.pixelY += 4;
            } else if (direction.equals("left")) {
               sprite.frameCell[0] = 2;
               updateSpriteFrame(sprite);
               sprite.pixelX -= 4;
            } else if (direction.equals("right")) {
               sprite.frameCell[0] = 3;
               updateSpriteFrame(sprite);
               sprite.pixelX += 4;
            }
         }
      }

   }

   /**
    * Cycles the walk column through 0 to offset[1]-2, e.g. 0, 1, 2 when offset[1] is 4.
    */
   private static void updateSpriteFrame(final ElementInfo sprite) {
      sprite.frameCell[1] = (sprite.frameCell[1] + 1) % (sprite.offset[1] - 1);
   }

   /**
    * Scrolls 4 px per update, repainting into bufferGraphics. After steps*4 moves (steps tiles),
    * the next call clears the command and ends the step.
    */
   private void moveCamera(final String direction, final int steps) {
      ++this.cameraCount;
      if (this.cameraCount > steps * 4) {
         this.cameraCount = 0;
         this.cameraDirection = null;
         this.cameraSteps = 0;
         this.cameraMoving = false;
         this.stepFinished = true;
      } else if (direction.equals("up")) {
         this.map.scroll(0, -4, 0, this.bufferGraphics);
      } else if (direction.equals("down")) {
         this.map.scroll(0, 4, 0, this.bufferGraphics);
      } else if (direction.equals("left")) {
         this.map.scroll(-4, 0, 0, this.bufferGraphics);
      } else if (direction.equals("right")) {
         this.map.scroll(4, 0, 0, this.bufferGraphics);
      }

   }

   /**
    * Scrolls 8 px per update toward the target, fixing the column first and then the row.
    * map.scroll reports whether it moved, and movedX/movedY keep that result for the stop test.
    */
   private void moveCameraToTarget() {
      if (this.targetTileX != this.map.scrollCol) {
         if (this.targetTileX - this.map.scrollCol > 0) {
            this.movedX = this.map.scroll(8, 0, 0, this.bufferGraphics);
         } else {
            this.movedX = this.map.scroll(-8, 0, 0, this.bufferGraphics);
         }
      } else if (this.targetTileY != this.map.scrollRow) {
         if (this.targetTileY - this.map.scrollRow > 0) {
            this.movedY = this.map.scroll(0, 8, 1, this.bufferGraphics);
         } else {
            this.movedY = this.map.scroll(0, -8, 1, this.bufferGraphics);
         }
      }

      // Stop once the target is reached or the map can no longer scroll towards it
      if (this.targetTileY == this.map.scrollRow && this.targetTileX == this.map.scrollCol || this.targetTileY == this.map.scrollRow && !this.movedX || this.targetTileX == this.map.scrollCol && !this.movedY || !this.movedY && !this.movedX) {
         this.stepFinished = true;
         this.cameraToTarget = false;
      }

   }

   /**
    * Code 16 reads "<name>,<row>,<col>" with 1-based values stored 0-based. frameSet is raised
    * only when an actor with that name exists.
    */
   private void setSpriteFrame(final String line) {
      String spriteName = line.substring(line.indexOf(35) + 1, line.indexOf(44));
      ElementInfo sprite = null;

      for(int index = 0; index < this.cartoon.actors.size(); ++index) {
         sprite = (ElementInfo)this.cartoon.actors.get(Integer.toString(index + 1));
         sprite.name.equals("man");
         if (spriteName.equals(sprite.name)) {
            String rest = line.substring(line.indexOf(44) + 1, line.length());
            sprite.frameCell[0] = Integer.parseInt(rest.substring(0, rest.indexOf(44))) - 1;
            sprite.frameCell[1] = Integer.parseInt(rest.substring(rest.indexOf(44) + 1, rest.length())) - 1;
            this.frameSet = true;
         }

         sprite.name.equals("man");
      }

   }

   /**
    * Code 18 gives the tile x and y (times 16 for pixels) and the 1-based row. The value after the
    * row is passed over, and the last field is the column. positionChanged ends the step in
    * update.
    */
   private void setSpriteLocation(final String line) {
      String spriteName = line.substring(line.indexOf(35) + 1, line.indexOf(44));
      ElementInfo sprite = null;

      for(int index = 0; index < this.cartoon.actors.size(); ++index) {
         sprite = (ElementInfo)this.cartoon.actors.get(Integer.toString(index + 1));
         if (spriteName.equals(sprite.name)) {
            String rest = line.substring(line.indexOf(44) + 1, line.length());
            sprite.pixelX = Integer.parseInt(rest.substring(0, rest.indexOf(44))) * 16;
            rest = rest.substring(rest.indexOf(44) + 1, rest.length());
            sprite.pixelY = Integer.parseInt(rest.substring(0, rest.indexOf(44))) * 16;
            rest = rest.substring(rest.indexOf(44) + 1, rest.length());
            sprite.frameCell[0] = Integer.parseInt(rest.substring(0, rest.indexOf(44))) - 1;
            rest = rest.substring(rest.indexOf(44) + 1, rest.length());
            sprite.frameCell[1] = Integer.parseInt(rest.substring(rest.indexOf(44) + 1, rest.length())) - 1;
            this.positionChanged = true;
         }
      }

   }

   private void shake(final Graphics graphics) {
      int dx;
      int dy;
      // The count is tested before it is decremented, so a shakeCount of n gives n+1 shaking
      // frames. The parity of the decremented value picks up or down.
      if (this.shakeCount-- > -1) {
         if (this.shakeCount % 2 == 0) {
            dx = 0;
            dy = this.shakeAmplitude;
         } else {
            dx = 0;
            dy = -this.shakeAmplitude;
         }
      } else {
         // Ends the shake by translating back by the current vertical translation.
         this.shakeCount = 0;
         this.shaking = false;
         this.stepFinished = true;
         dx = 0;
         dy = -graphics.getTranslateY();
      }

      graphics.translate(dx, dy);
   }

   /**
    * Music is released rather than paused, so resume always starts a new player, and only while
    * musicEnabled.
    */
   public final void pause() {
      if (GameState.musicPlayer != null) {
         GameState.musicPlayer.stop();
         GameState.musicPlayer.release();
         GameState.musicPlayer = null;
      }

   }

   /**
    * Always starts a fresh player from the start of the track, and only when music is enabled; any
    * old player is released first.
    */
   public final void resume() {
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

   /**
    * Drops the images, the buffer and the map, but keeps the cartoon's actor table, with each
    * actor's image set to null.
    */
   public final void releaseMap() {
      if (GameState.musicPlayer != null) {
         GameState.musicPlayer.stop();
         GameState.musicPlayer.release();
         GameState.musicPlayer = null;
      }

      ElementInfo sprite = null;

      // Actor keys run from "1" to size, so the loop counts from 1 to size inclusive.
      for(int index = 1; index <= this.cartoon.actors.size(); ++index) {
         sprite = (ElementInfo)this.cartoon.actors.get(Integer.toString(index));
         sprite.image = null;
      }

      this.bufferImage = null;
      this.bufferGraphics = null;
      this.backImage = null;
      this.arrowImage = null;
      this.map.reset();
      this.map = null;
   }

   /**
    * Fuller teardown than releaseMap. It also clears the text lines, calls clear() on each actor,
    * and empties and drops the actor table. The map is checked for null, but the cartoon is used
    * without a check.
    */
   public final void release() {
      if (GameState.musicPlayer != null) {
         GameState.musicPlayer.stop();
         GameState.musicPlayer.release();
         GameState.musicPlayer = null;
      }

      this.backImage = null;
      this.arrowImage = null;
      if (this.map != null) {
         this.map.reset();
         this.map = null;
      }

      this.bufferImage = null;
      this.bufferGraphics = null;
      if (this.textLines != null) {
         this.textLines.removeAllElements();
         this.textLines = null;
      }

      ElementInfo sprite = null;

      for(int index = 1; index <= this.cartoon.actors.size(); ++index) {
         sprite = (ElementInfo)this.cartoon.actors.get(Integer.toString(index));
         sprite.clear();
      }

      this.cartoon.actors.clear();
      this.cartoon.actors = null;
   }
}

/*
 * Draws a grid of 16x16 cells cut from one tile sheet. setLayout must run first: it numbers the
 * sheet's tiles from 1 in row order, records each tile's source corner, and stores for each cell
 * the offset that puts that tile under the cell. draw then clips to each non-zero cell and draws
 * the whole sheet at that offset, plus a shift for the screen sizes it recognises.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.ScreenSize;

public final class TileLayer {
   public Image tileImage = null;
   public int tileWidth = 0;
   public int tileHeight = 0;
   private int[] tileX = null;
   private int[] tileY = null;
   private int[][] cells;
   /**
    * A layout must fit 13 rows by 11 columns, or setLayout throws ArrayIndexOutOfBoundsException.
    */
   private int[][] offsetsX = new int[13][11];
   private int[][] offsetsY = new int[13][11];
   private int shiftX = 0;
   private int shiftY = 0;

   public TileLayer(Image tileImage, int tileWidth, int tileHeight) {
      this.tileImage = tileImage;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
   }

   public final void draw(Graphics g) {
      int y = 0;
      for (int row = 0; row < this.cells.length; ++row) {
         int x = 0;
         for (int col = 0; col < this.cells[0].length; ++col) {
            if (this.cells[row][col] != 0) {
               // The shift depends only on the screen size.
               this.updateShift();
               // Each cell is a 16-pixel square whatever the tile size, so the clip shows exactly
               // one cell of the sheet.
               g.setClip(x + this.shiftX, y + this.shiftY, 16, 16);
               g.drawImage(this.tileImage, this.offsetsX[row][col] + this.shiftX, this.offsetsY[row][col] + this.shiftY, 0);
            }

            x += 16;
         }

         y += 16;
      }

      g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
   }

   private void updateShift() {
      // Width 240 gives (240 - 176) / 2 = 32. Sizes not listed keep the previous shift, which
      // starts at 0.
      if (ScreenSize.screenWidth == 176) {
         this.shiftX = 0;
      } else if (ScreenSize.screenWidth == 240) {
         this.shiftX = 32;
      } else if (ScreenSize.screenWidth == 208) {
         this.shiftX = 16;
      }

      if (ScreenSize.screenHeight != 204 && ScreenSize.screenHeight != 208) {
         if (ScreenSize.screenHeight == 220) {
            this.shiftY = 6;
         } else if (ScreenSize.screenHeight == 300 || ScreenSize.screenHeight == 320) {
            this.shiftY = 56;
         }
      } else {
         this.shiftY = 0;
      }

   }

   /**
    * The cells array is cleared, so setLayout must run again before draw.
    */
   public final void reset() {
      this.tileWidth = 0;
      this.tileHeight = 0;
      this.tileImage = null;
      this.tileX = null;
      this.tileY = null;
      this.cells = null;
      System.gc();
   }

   public final void setLayout(int[][] layout) {
      int columns = this.tileImage.getWidth() / this.tileWidth;
      int rows = this.tileImage.getHeight() / this.tileHeight;
      this.tileX = new int[columns * rows + 1];
      this.tileY = new int[columns * rows + 1];
      // Tile index 0 means an empty cell, so tile positions start at index 1.
      int index = 1;

      for (int sourceY = 0; sourceY < this.tileImage.getHeight(); sourceY += this.tileHeight) {
         int sourceX = 0;

         while (sourceX < this.tileImage.getWidth()) {
            this.tileX[index] = sourceX;
            this.tileY[index] = sourceY;
            ++index;
            sourceX += this.tileWidth;
         }
      }

      int y = 0;
      for (int row = 0; row < layout.length; ++row) {
         int x = 0;
         for (int col = 0; col < layout[0].length; ++col) {
            int tile = layout[row][col];
            // A tile whose sheet corner is (32, 16), placed in row 1, column 2, gets the offset
            // (32 - 32, 16 - 16) = (0, 0), which brings that tile into the cell's clip.
            this.offsetsX[row][col] = x - this.tileX[tile];
            this.offsetsY[row][col] = y - this.tileY[tile];
            x += 16;
         }

         y += 16;
      }

      this.cells = layout;
   }
}

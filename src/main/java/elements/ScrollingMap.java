/*
 * Loads a tile map from a tagged binary resource into three static layer slots plus a pass grid
 * and a trigger grid, each wrapped in a one-cell border of tile 1, and draws the visible window of
 * it. The window's position is kept as whole cells (scrollCol, scrollRow) plus a sub-tile pixel
 * offset. centerCamera and scroll move that window. paintLayers redraws the whole window, while
 * scroll redraws only the newly exposed column or row at the cursorCol/cursorRow slot, treating
 * the drawing surface as a wrap-around ring of viewCols by viewRows cells. reset clears the map
 * data before another load.
 */
package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.UiHelper;
import ui.game.EventScreen;

public final class ScrollingMap {

    /**
     * Tile sheet: tiles are numbered from 1, left to right and then top to bottom, by load.
     */
    public Image tiles = null;
    
    /**
     * Number of StaticMapB layers read so far, and also the index of the next free slot in layers.
     */
    private int layerCount = 0;
    /**
     * Each grid is [row][column] over mapRows by mapCols cells, including the border.
     */
    public short [][] triggerMap=null;
    public short [][][] layers = null;
    public short [][] passMap=null;
    
    public int tileWidth = 0;
    public int tileHeight = 0;
    
    /**
     * Pixel corner of tile n inside tiles; index 0 is never filled, so tile 0 is treated as empty
     * and skipped.
     */
    private int [] srcX = null;
    private int [] srcY = null;
    
    /**
     * Includes the two border cells that load adds on each axis.
     */
    public int mapCols = 0;
    public int mapRows = 0;
    /**
     * Map cell shown at the view's top-left corner.
     */
    public int scrollCol = 0;
    public int scrollRow = 0;
    public int viewCols = 0;
    public int viewRows = 0;
    /**
     * Sub-tile scroll in pixels; scroll zeroes it whenever it reaches a full tile.
     */
    public int pixelOffsetX = 0;
    public int pixelOffsetY = 0;
    
    /**
     * Ring slot holding the view's leftmost column and top row; it wraps within 0..viewCols-1 and
     * 0..viewRows-1.
     */
    public int cursorCol = 0;
    public int cursorRow = 0;
    
    /** Creates new ScrollingMap */
    public ScrollingMap(int viewCols, int viewRows) {
        this.viewCols = viewCols;
        this.viewRows = viewRows;
        // Only three static layer slots exist; a fourth StaticMapB section would index past the
        // array in readLayer.
        this.layers = new short [3][][];
    }
    
    /**
     * Puts cell x about half a view in from the left edge, clamped to the map. With viewCols 11
     * the margin is 6: x 3 gives 0; with mapCols 40, x 20 gives 14, and x 36 fails 42 < 40 so it
     * gives 29. When the map is narrower than the view, scrollCol is left as it was; vertically
     * that also holds when mapRows equals viewRows, because of the strict test. Pixel offsets and
     * cursors are not touched.
     */
    public final void centerCamera (int x, int y) {
    	// Returns without moving the camera when EventScreen.isTampered0() is true.
    	if ( EventScreen.isTampered0() ) return;
        // horizontal
        if      ( x < ((viewCols>>1) +1) ) 				scrollCol = 0;
        else if ( x + ((viewCols>>1) +1) < mapCols)         scrollCol = x - ( (viewCols>>1) +1 );
        else if ( mapCols - viewCols >= 0)                  scrollCol = (mapCols -viewCols );
        // vertical
        if      ( y < ((viewRows>>1) +1) )                  scrollRow = 0;
        else if ( y + ((viewRows>>1) +1) < mapRows)         scrollRow = y - ( (viewRows>>1) +1 );
        else if ( mapRows - viewRows > 0)                   scrollRow = (mapRows - viewRows ) ;
    }
    
    /**
     * The view's pixel origin in the map. The view starts one cell in from scrollCol/scrollRow,
     * since GameScene.drawMap hides the ring's one-cell margin.
     */
    public final int getCameraX() {
        // scrollCol 4, tileWidth 16 and offset 5 give 85.
        return (scrollCol + 1) * tileWidth + pixelOffsetX;
    }

    public final int getCameraY() {
        return (scrollRow + 1) * tileHeight + pixelOffsetY;
    }

    /**
     * Moves the view by dx/dy pixels and returns false, changing nothing, when the move would pass
     * the map edge. The offset drops to zero when a tile is crossed, so the excess is lost: with
     * tileWidth 16, offset 12 plus 6 moves one column and keeps 0, not 2.
     */
    public final boolean scroll(int dx, int dy,int dir, Graphics g) {
        //prohibit scrolling off the edge: the camera stays within 0..(map - view) cells on both
        // axes, for a step (dir 0) and for the undo of one alike.
        int cameraX = scrollCol * tileWidth + pixelOffsetX + dx;
        // The bounds test runs before any field changes. With mapCols 40, viewCols 11 and
        // tileWidth 16, cameraX may reach at most 464.
        int cameraY = scrollRow * tileHeight + pixelOffsetY + dy;
        if (cameraX < 0 || cameraY < 0 || cameraX > (mapCols - viewCols) * tileWidth
            || cameraY > (mapRows - viewRows) * tileHeight) return false;
        pixelOffsetX += dx;
        pixelOffsetY += dy;
        // Each call moves at most one cell per axis, however large dx is.
        if (Math.abs(pixelOffsetX) >= tileWidth) {
            
            // scrollCol changes first, so drawRightColumn and drawLeftColumn read the newly
            // exposed map column.
            scrollCol += (pixelOffsetX > 0) ? 1 : -1;
            
            // Going right, the new column is drawn into the slot of the old leftmost column, and
            // then the cursor advances. Going left, the cursor steps back first, and the new
            // leftmost column is drawn in the slot the old rightmost column held.
            if (pixelOffsetX > 0) {
                // Layers are drawn from the last loaded down to the first, matching paintLayers,
                // so layer 0 ends up on top.
                for (int i = layerCount - 1; i >= 0; i--) {
                    drawRightColumn(g, layers[i]);
                }
                cursorCol++;
                if (cursorCol > (viewCols - 1)) {
                    cursorCol = 0;
                }
                
            }
            else {
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = (viewCols - 1);
                }
                
                for (int i = layerCount - 1; i >= 0; i--) {
                    drawLeftColumn(g,layers[i]);
                }
            }
            pixelOffsetX = 0;
        }
        
        // Same ring update for rows: the new bottom row is drawn before cursorRow advances, and
        // the new top row after it steps back.
        if (Math.abs(pixelOffsetY) >= tileHeight) {
            scrollRow += (pixelOffsetY > 0) ? 1 : -1;
            
            if (pixelOffsetY > 0) {
                for (int i = layerCount - 1; i >= 0; i--) {                    
                    drawBottomRow(g, layers[i]);
                }
                
                cursorRow++;
                if (cursorRow > (viewRows - 1)) {
                    cursorRow = 0;
                }
            }
            else {
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = (viewRows - 1);
                }
                
                for (int i = layerCount - 1; i >= 0; i--) {
                    drawTopRow(g,layers[i]);
                }
            }
            pixelOffsetY = 0;
        }
        return true;
        
    }
    
    /**
     * Draws every static layer from cell (scrollRow, scrollCol) at the graphics origin, one tile
     * per cell. The indexing relies on scrollRow + viewRows staying within mapRows, which scroll's
     * bounds test keeps. The clip is left set to the last tile drawn.
     */
    public final void paintLayers(Graphics g) {
    	// Draws nothing when EventScreen.isTampered1() is true.
    	if ( EventScreen.isTampered1() ) return;
    	int i = 0;
        int x ,y ,column ,row;
        x=y=column=row=0;
        
        for (i = layerCount - 1; i >= 0; i--) {
            y = 0;
            for (row = 0; (row < viewRows) && (row < mapRows); row++) {
                x = 0;
                for (column = 0; (column < viewCols) && (column < mapCols); column++) {
                    int tile = layers[i][row + scrollRow][column + scrollCol];
                    if (tile != 0) {
                        g.setClip(x, y, tileWidth, tileHeight);
                        // The whole sheet is shifted so the wanted tile lands on (x, y), and the
                        // clip hides the rest: srcX 32 at x 48 draws the sheet from x 16.
                        g.drawImage(tiles, x - srcX[tile], y - srcY[tile],
                                           (Graphics.LEFT | Graphics.TOP));
                    }
                    x += tileWidth;
                }
                y += tileHeight;
            }
        }
    }
    
    /**
     * Draws the pass grid starting one tile above and left of the origin and shifted back by the
     * pixel offset. The translate at the end undoes the one at the start.
     */
    public final void paintPassMap(Graphics g) {
        if(passMap==null) return;
        g.translate(-pixelOffsetX,-pixelOffsetY);
        
        int x ,y ,column ,row;
        x = y = column = row = 0;
        // Starting at minus one tile puts the first row drawn just above the visible area.
        y = -tileHeight;
        for (row = 0; (row < viewRows) && (row < mapRows); row++) {
            x = -tileWidth;
            for (column = 0; (column < viewCols) && (column < mapCols); column++) {
                int tile = passMap[row + scrollRow][column + scrollCol];
                if (tile != 0) {
                    g.setClip(x, y, tileWidth, tileHeight);
                    g.drawImage(tiles, x - srcX[tile], y - srcY[tile],
                                       (Graphics.LEFT | Graphics.TOP));
                }
                x += tileWidth;
            }
            y += tileHeight;
        }
        g.translate(pixelOffsetX,pixelOffsetY);
     }
    
    // Screen cells are 16 pixels; the cursor fields are only read here, not advanced.
    private void drawBottomRow(Graphics g, short [][] layer) {
        // The view's bottom map row goes into ring row cursorRow, one column per ring slot
        // starting at cursorCol and wrapping: with viewCols 11 and cursorCol 9, the columns land
        // in slots 9, 10, 0, 1 and onward.
        int row = scrollRow + (viewRows - 1);
        int col = cursorCol;
        int x = col * 16;
        int y = cursorRow * 16;
        int column = 0;
        
        for (column = 0; (column < viewCols) && (column < mapCols); column++) {
            int tile = layer[row][column + scrollCol];
            if (tile != 0) {
                g.setClip(x, y, tileWidth, tileHeight);
                g.drawImage(tiles, x - srcX[tile], y - srcY[tile],
                                   (Graphics.LEFT | Graphics.TOP));
            }
            col = (col + 1) % viewCols;
            x = col * 16;
        }
    }
    
    private void drawTopRow(Graphics g,short [][] layer) {
        // Called after scroll has stepped cursorRow back, so the new top map row fills that ring
        // row.
        int row = scrollRow;
        int col = cursorCol;
        int x = col * 16;
        int y = cursorRow * 16;
        int column = 0;
        
        
        for (column = 0; (column < viewCols) && (column < mapCols); column++) {
            int tile = layer[row][column + scrollCol];
            if (tile != 0) {
                g.setClip(x, y, tileWidth, tileHeight);
                g.drawImage(tiles, x - srcX[tile], y - srcY[tile],
                                   (Graphics.LEFT | Graphics.TOP));
            }
            col = (col + 1) % viewCols;
            x = col * 16;
        }
    }
    
    private void drawRightColumn(Graphics g,short [][] layer) {
        // The view's rightmost map column goes into ring column cursorCol, with rows wrapping from
        // cursorRow.
        int column = scrollCol + (viewCols - 1);
        int x = cursorCol * 16;
        int rowCursor = cursorRow;
        int y = rowCursor * 16;
        int row = 0;
        for (row = 0; (row < viewRows) && (row < mapRows); row++) {
            int tile = layer[row + scrollRow][column];
            if (tile != 0) {
                g.setClip(x, y, tileWidth, tileHeight);
                g.drawImage(tiles, x - srcX[tile], y - srcY[tile],
                                   (Graphics.LEFT | Graphics.TOP));
            }
            rowCursor = (rowCursor + 1) % viewRows;
            y = rowCursor * 16;
            
        }
    }
    
    private void drawLeftColumn(Graphics g,short [][] layer) {
        // Called after cursorCol has stepped back, so the leftmost map column fills that slot.
        int column = scrollCol;
        int x = cursorCol * 16;
        int rowCursor = cursorRow;
        int y = rowCursor * 16;
        int row = 0;
        for (row = 0; (row < viewRows) && (row < mapRows); row++) {
            int tile = layer[row + scrollRow][column];
            if (tile != 0) {
                g.setClip(x, y, tileWidth, tileHeight);
                g.drawImage(tiles, x - srcX[tile], y - srcY[tile],
                                   (Graphics.LEFT | Graphics.TOP));
            }
            rowCursor = (rowCursor + 1) % viewRows;
            y = rowCursor * 16;
        }
    }
    
    /**
     * Keeps viewCols, viewRows and the three-slot layers array, so load can follow directly.
     */
    public final void reset() {
        cursorCol = cursorRow = 0;
        mapCols = mapRows =  tileWidth = tileHeight =  0;
        tiles = null;

        scrollCol = scrollRow = 0;
        pixelOffsetX = 0;
        pixelOffsetY = 0;
        layerCount = 0;
        
        triggerMap = null;
        passMap = null;
        layers[0] = null;
        layers[1] = null;
        layers[2] = null;

        srcX = null;
        srcY = null;
    }
    
    
    /**
     * Reads the MapB header, then tagged sections until MapE. ElementB must come before any layer
     * section, since readLayer sizes grids from mapRows and mapCols, and it must also set tiles,
     * which the srcX/srcY step after the loop needs.
     */
    public final void load(String path) throws Exception {
        String tag = null;
	
	DataInputStream dataInputStream = new DataInputStream(EventScreen.openResource(getClass(), path));
        
        if (dataInputStream.readUTF().startsWith("MapB") == false)
            throw new IllegalStateException("Map file error");
        
        tag = null;
        for(;;) {
            tag = dataInputStream.readUTF();
            // No data is read for tags other than those tested here.
            if (tag.startsWith("MapE"))      break;
            else if (tag.startsWith("ElementB")) {
                tileWidth = dataInputStream.readByte();
                tileHeight = dataInputStream.readByte();
                // The sizes are read as signed bytes, so each one is at most 127.
                mapCols = dataInputStream.readByte();
                mapRows = dataInputStream.readByte();
                // Adds the border cells: a 20 by 15 map becomes 22 by 17.
                mapCols += 2;
                mapRows += 2;
                tiles = UiHelper.loadImage("/game/" + dataInputStream.readUTF());
            }
            else if (tag.startsWith("PassMapB"))         readLayer(dataInputStream,1);
            else if (tag.startsWith("StaticMapB"))       readLayer(dataInputStream,0); 
            else if (tag.startsWith("TriggerMapB"))      readLayer(dataInputStream,2);
        }
        
        dataInputStream.close();

        // create array of source x and y
        int tilesWide = tiles.getWidth() / tileWidth;
        int tilesHigh = tiles.getHeight() / tileHeight;
        srcX = new int [(tilesWide * tilesHigh) + 1];
        srcY = new int [(tilesWide * tilesHigh) + 1];
        int i = 1;
        for (int y = 0; y < tiles.getHeight(); y += tileHeight) {
            for (int x = 0; x < tiles.getWidth(); x += tileWidth) {
                srcX[i] = x;
                srcY[i] = y;
                i++;
            }
        }
    }
    
    /**
     * Fills a new mapRows by mapCols grid, reading one short per interior cell in row order. Type
     * 0 appends the grid to layers, types 1 and 2 replace passMap and triggerMap, and any other
     * type reads nothing.
     */
    private final void readLayer(DataInputStream dataInputStream,int type) throws Exception{
        if(type == 1) { // passmap
            passMap = new short[mapRows][mapCols];
            for (int row=0; row<mapRows; row++) {
                for (int column=0; column<mapCols; column++) {
                    
                    // Border cells are set to 1 and read no input, so a section holds
                    // (mapRows-2)*(mapCols-2) shorts.
                    if (row == 0 || column == 0 || row == mapRows - 1 || column == mapCols - 1)
                        passMap[row][column] = 1;
                    else passMap[row][column] = dataInputStream.readShort();
                }
            }
        }
        else if(type == 0) { // staticMap 
            short[][] layer = new short[mapRows][mapCols];
            for (int row=0; row<mapRows; row++) {
                for (int column=0; column<mapCols; column++) {
                    
                    if (row == 0 || column == 0 || row == mapRows - 1 || column == mapCols - 1)
                        layer[row][column] = 1;
                    else layer[row][column] = dataInputStream.readShort();
                }
            }
            // A fourth static layer would throw ArrayIndexOutOfBoundsException here.
            layers[layerCount] = layer;
            layerCount++;
        }
        else if(type == 2) { // TriggerMap
            triggerMap = new short[mapRows][mapCols];
            for (int row=0; row<mapRows; row++) {
                for (int column=0; column<mapCols; column++) {
                    
                    if (row == 0 || column == 0 || row == mapRows - 1 || column == mapCols - 1)
                        triggerMap[row][column] = 1;
                    else triggerMap[row][column] = dataInputStream.readShort();
                    
                }
            }
        }
    }
}

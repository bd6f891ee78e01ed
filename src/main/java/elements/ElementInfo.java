package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import tools.UiHelper;

public final class ElementInfo {
    
    public Image image = null;
    public String name = "";
    public String imagePath = null;
    
    public int pixelX = 0;
    public int pixelY = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    
    public int [] offset = { 0, 0 };
    public int [] frameCell = { 0, 0 };
    
    
    /** Reads the element description and loads its image. */
    public final void load(DataInputStream dataInputStream) throws Exception {
        name = dataInputStream.readUTF();
        imagePath = dataInputStream.readUTF();
        image = UiHelper.loadImage("/game/"+imagePath);
        // Positions are stored in 16-pixel cells: a byte of 3 gives 48 pixels.
        pixelX = dataInputStream.readByte() * 16;
        pixelY = dataInputStream.readByte() * 16;
        frameWidth = dataInputStream.readByte();
        frameHeight = dataInputStream.readByte();
        offset[0] = dataInputStream.readByte();
        offset[1] = dataInputStream.readByte();
        // Stored 1-based; a stored 0 becomes -1.
        frameCell[0] = dataInputStream.readByte() - 1;
        frameCell[1] = dataInputStream.readByte() - 1;
    }
    /**
     * This leaves offset and frameCell null, so load must not run again afterwards.
     */
    public final void clear() {
        offset = null;
        frameCell = null;
        image = null;
        name=null;
    }    
    
}

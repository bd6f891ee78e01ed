package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import tools.UiHelper;

public final class ElementInfo {
    
    public Image image = null;
    public String name = "";
    public String imagePath = null;
    
    public int pixelWidth = 0;
    public int pixelHeight = 0;
    public int cols = 0;
    public int rows = 0;
    
    public int [] offset = { 0, 0 };
    public int [] anchor = { 0, 0 };
    
    
    /** Reads the element description and loads its image. */
    public final void load(DataInputStream dataInputStream) throws Exception {
        name = dataInputStream.readUTF();
        imagePath = dataInputStream.readUTF();
        image = UiHelper.loadImage("/game/"+imagePath);
        // Sizes are stored in 16-pixel cells: a byte of 3 gives 48 pixels.
        pixelWidth = dataInputStream.readByte() * 16;
        pixelHeight = dataInputStream.readByte() * 16;
        cols = dataInputStream.readByte();
        rows = dataInputStream.readByte();
        offset[0] = dataInputStream.readByte();
        offset[1] = dataInputStream.readByte();
        // Stored 1-based; a stored 0 becomes -1.
        anchor[0] = dataInputStream.readByte() - 1;
        anchor[1] = dataInputStream.readByte() - 1;
    }
    /**
     * This leaves offset and anchor null, so load must not run again afterwards.
     */
    public final void clear() {
        offset = null;
        anchor = null;
        image = null;
        name=null;
    }    
    
}

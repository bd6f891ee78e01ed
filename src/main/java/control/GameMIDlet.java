/*
 * Entry point of the MIDlet. The first startApp starts an EventScreen bound to this MIDlet instead
 * of showing anything; later calls show the canvas that initGame built. initGame reads the screen
 * size from a bundled resource into ScreenSize and then creates the GameCanvas, whose constructor
 * starts the frame thread. reset rebuilds the canvas through initGame, and resume shows it again.
 */
package control;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import tools.ScreenSize;
import ui.game.EventScreen;

public class GameMIDlet extends MIDlet {
    
    private Display display;
    private GameCanvas canvas;
    public static int startCount = 0;

    protected void startApp()
    {
        // startCount makes the EventScreen start happen only on the first call.
        if (startCount == 0) {
            new EventScreen(this, 0, 0).start2();

            startCount++;
        }else{
            showCanvas();
        }
    }

    protected void destroyApp(boolean unconditional)
    {

    }

    protected void pauseApp()
    {
        canvas.hideNotify();
    }

    public void initGame()
    {
        canvas = null;
        display = null;

        // ScreenSize is filled before the GameCanvas constructor builds its first screens.
        loadScreenSize();

        canvas = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    private static void loadScreenSize()
    {
        DataInputStream inputStream = new DataInputStream(GameMIDlet.class.getResourceAsStream("/scnb.png"));
        try
        {
            // the size string follows a 20-byte header
            inputStream.skip(20L);
            // readUTF reads a two-byte length and then that many bytes of modified UTF-8.
            String screenSize = inputStream.readUTF();
            // The width is the first three characters and the height everything from index 4,
            // skipping index 3; e.g. "240x320" gives 240 and 320.
            ScreenSize.screenWidth = Integer.parseInt(screenSize.substring(0, 3));
            ScreenSize.screenHeight = Integer.parseInt(screenSize.substring(4, screenSize.length()));
            // Shifting right halves the size: a 240 by 320 screen gives its centre at 120, 160.
            ScreenSize.centerX = ScreenSize.screenWidth >> 1;
            ScreenSize.centerY = ScreenSize.screenHeight >> 1;
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        } finally
        {
            try
            {
                inputStream.close();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * display stays null until initGame has run.
     */
    public void showCanvas()
    {
        display.setCurrent(canvas);
    }

    public void reset()
    {
        initGame();
    }

    public void resume()
    {
        showCanvas();
    }
}

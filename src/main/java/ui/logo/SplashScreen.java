/*
 * Shows a splash sequence of three logo images centred on a white screen, then hands control to
 * screen 3. update advances a frame counter and loads each later image a few frames before render
 * first draws it. The sequence ends after frame 60, or at once on any key press.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;

import tools.ScreenSize;
import tools.UiHelper;

import ui.Screen;

/** This class initializes and handles the splash screens.
 * 
 *
 */
public final class SplashScreen extends Screen
{	
    private int frame = 0;				/** Frame counter for the logo sequence */
    private Image[] images = null;		/** The images used */
    
    
    // -------------------------------------------
    // Constructor
    // -------------------------------------------
    public SplashScreen(GameCanvas canvas) 
    {
        super();
        controller = canvas;
        enter();
    }
    
    
    // -------------------------------------------
    // Standard Methods
    // -------------------------------------------
    public final boolean enter()
    {
        // On tick 0 the image array is made and only the first logo is loaded, returning true. Any
        // other tick is just incremented, and false is returned.
        switch(tick)
        {
        case 0:
        {
            images = new Image[3];
            images[0] = UiHelper.loadImage("/logo/splogo.png");
            return true;
        }
                
        default:
        {
            tick++;
            break;
        }
        }
        return false;
    }
    
    
    public final void release()
    {
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
            {
                if(images[i] != null)
                {
                    images[i] = null;
                }
            }
        }
        images = null;
        System.gc();
    }
    
    
    public final void render(Graphics g)
    {
        g.setColor(16777215);
		g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        g.setColor(0x0000000);
        
        // Frames 0 to 19 draw the first image, 20 to 40 the second and 41 to 60 the third. Nothing
        // is drawn past 60, but update resets the counter as soon as it reaches 61.
        if(frame < 20)
        {
        	 g.drawImage(images[0], ScreenSize.centerX, ScreenSize.centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        else if(frame >= 20 && frame <= 40)
        {
            g.drawImage(images[1], ScreenSize.centerX, ScreenSize.centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
        else if(frame > 40 && frame <= 60)
        {
            g.drawImage(images[2], ScreenSize.centerX, ScreenSize.centerY, Graphics.VCENTER | Graphics.HCENTER);
        }

    }
    
    
    public final void update()
    {
    	frame++;
    	
        // The second image loads at frame 15, five frames before it is first drawn at 20. The
        // third loads at frame 30, eleven frames before 41.
        if(frame == 15)
        {
            images[1] = UiHelper.loadImage("/logo/splogo2.png");
        }
        else if(frame == 30)
        {
            images[2] = UiHelper.loadImage("/logo/cplogo.png");
        }
        else
        {
            if(frame > 60)
            {
                frame = 0;
                controller.switchScreen(3);
            }
        }
    }
    
    
    public final void keyPressed(int keyCode)
    {
        // Skipping works the same way as the end of the sequence: the counter is reset and screen
        // 3 is shown.
        frame = 0;
        controller.switchScreen(3);
    }
    
    
    public final void keyReleased(int keyCode){}
    
    
    public final void pause(){}
    
    
    public final void resume(){}
}

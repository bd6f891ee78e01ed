/*
 * Draws one frame of a sprite sheet by clipping to a frame-sized rectangle and shifting the whole
 * image so only the chosen frame lands inside the clip. Each method then restores the clip to the
 * full ScreenSize area.
 */
package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameRenderer {
	public static void drawFrameVertical(Graphics g, Image image, int index, int frameWidth, int frameHeight, int x, int y) {
		g.setClip(x, y, frameWidth, frameHeight);
		// The image is shifted up by index * frameHeight; e.g. index 2 with height 16 draws it at
		// y - 32, so image rows 32..48 fill the clip.
		g.drawImage(image, x, y - index * frameHeight, 20);
		g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}

	public static void drawFrameHorizontal(Graphics g, Image image, int index, int frameWidth, int frameHeight, int x, int y) {
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - index * frameWidth, y, 20);
		g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}

	public static void drawFrameCentered(Graphics g, Image image, int index, int frameWidth, int frameHeight, int x, int y) {
		// Here x is the frame's horizontal center and y its bottom edge, with frames laid side by
		// side.
		g.setClip(x - (frameWidth >> 1), y - frameHeight, frameWidth, frameHeight);
		g.drawImage(image, x - (frameWidth >> 1) - index * frameWidth, y - frameHeight, 20);
		g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}

	public static void drawFrameGrid(Graphics g, Image image, int column, int row, int frameWidth, int frameHeight, int x, int y) {
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - column * frameWidth, y - row * frameHeight, 20);
		g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}
}

/*
 * Plays scripted dialogs. The static load reads blocks of lines into a shared table, and open
 * selects one block by key and shows its first text entry. Each line starts with a number before
 * '#'. A positive number marks text shown through a ScrollingText panel beside a portrait column,
 * 0 marks one command, and -1 starts a run of commands that ends at the next text line. The owner
 * calls draw, then update on each tick; update returns true once the last entry has been passed.
 */
package dialog;

import elements.EventEntry;
import ui.game.GameCanvas;
import control.GameState;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.FrameRenderer;
import tools.ScreenSize;
import tools.UiHelper;

public final class DialogBox 
{
	/**
	 * Cursor into entries. update moves it forward, and the -1 command path in readNext also moves
	 * it past each command line.
	 */
	public int index = 0;
	private int entryCount = 0;
	/**
	 * Number before '#' on the current line; for a text line it also selects the portrait column
	 * drawn by draw.
	 */
	public int entryType = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int imageX = 0;
	private int imageY = 0;
	/**
	 * Flipped by showText before each text entry, so the first text after open sees true; layouts
	 * 1 and 2 use it to alternate sides.
	 */
	private boolean alternateSide = false;
	public boolean textFinished = false;
	private int baseX = 0;
	private int baseY = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;
	private int textX = 0;
	private int textY = 0;
	private int textWidth = 0;
	private int textHeight = 0;

	private ScrollingText textPanel = null;
	private Vector entries = null;
	private Image image = null;
	private int textSpeed = 0;
	private int imageCols = 0;
	private int layout = 0;

	private Image backImage = null; 
	private Image frameImage = null;
	private Image letterImage = null;

	private int optionLeft = 0;
	private int optionRight = 0;

	public boolean awaitingChoice = false;
	/**
	 * Cleared by open and set by draw, so update does nothing until the current entry has been
	 * painted at least once.
	 */
	public static boolean shown = false;

	public int optionOffset = 6;

	/**
	 * Set by command 4 in the single-command path of readNext.
	 */
	public boolean suspended = false;
	/**
	 * Set by single commands 1 and 4; cleared by command 1 inside a -1 command run.
	 */
	public boolean waiting = false;


	/**
	 * Key is the decimal string of the signed id byte from load, for example byte 5 gives "5";
	 * each value is a Vector of raw lines.
	 */
	private static Hashtable dialogs = null;
	static {
		dialogs = new Hashtable();
	}


	public DialogBox(Image image, int imageCols, int layout, int textSpeed) {
		this.image = image;
		this.imageCols = imageCols;
		this.layout = layout;
		this.textSpeed = textSpeed;

		textPanel = new ScrollingText(UiHelper.font);

		backImage = UiHelper.loadImage("/game/uiBack.png");
		frameImage = UiHelper.loadImage("/ui/game/a3.png");
		letterImage = UiHelper.loadImage("/ui/game/letter.png");
	}

	/**
	 * The key must already have been loaded, otherwise entries is null and size() throws. With no
	 * portrait image the image size is zero, so text gets the full box width. If the first entry
	 * is a command, no text is loaded.
	 */
	public final synchronized void open(String key, int x, int y, int width, int height, int imageWidth, int imageHeight) {
		shown = false;
		

		baseX = x;
		boxWidth = width - 10;

		baseY = y;
		boxHeight = height;

		entries = (Vector)dialogs.get(key);
		index = 0;
		entryCount = entries.size();
		
		if (image == null) this.imageHeight = this.imageWidth = 0;
		else { this.imageWidth = imageWidth; this.imageHeight = imageHeight; }

		alternateSide = false;
		if (readNext()) {
			showText();
		}
	}

	/**
	 * Frame position is fixed, moved further in on screens wider than 176 px; optionLeft and
	 * optionRight pick frames from the letter strip.
	 */
	public final synchronized void drawFrame(Graphics g) {

		int frameX = 40;
		int frameY = 100;

		if (ScreenSize.screenWidth > 176) {
			frameX = 80;
			frameY = 150;
		}

		UiHelper.drawTiledImage(g, frameImage, frameX, frameY, 8, 27, 12);

		UiHelper.fillOrDrawRect(g, 0, frameX + optionOffset, frameY + 5, 30, 17, false);
		UiHelper.drawImageStackedUp(g, letterImage, optionLeft, 51, 15, frameX + 7, frameY + 6);
		UiHelper.drawImageStackedUp(g, letterImage, optionRight, 51, 15, frameX + 62, frameY + 6);
	}

	public final synchronized void draw(Graphics g) {


		
		// World 1 always tiles 11 strips of 16 px; otherwise as many as fit, for example 240 px
		// gives 15. The first tile uses frame 0, the last frame 3 and the rest frame 1.
		if (GameState.worldIndex == 1) {
			for (int i = 0; i < 11; i++)
			{
				FrameRenderer.drawFrameHorizontal(g, backImage, i == 0 ? 0 : i == 10 ? 3 : 1, 16, 67, i*16, baseY);	
			}
		} else {

			for (int i = 0; i < ScreenSize.screenWidth / 16; i++)
			{
				FrameRenderer.drawFrameHorizontal(g, backImage, i == 0 ? 0 : i == ScreenSize.screenWidth / 16 - 1 ? 3 : 1, 16, 67, i*16, baseY);	
			}
		}		


		// Stored so the next update knows whether to advance the text or move to the next entry.
		textFinished = textPanel.paint(g, -1);


		if (image != null) {
			// The clip is placed at (imageX, imageY) with size imageWidth by imageHeight. The
			// strip is shifted left so column entryType shows. For example, column 2 at width 40
			// shifts it 80 px.
			DialogBox.drawImageClipped(g, image, entryType, imageWidth, imageHeight, imageX, imageY);
		}

		shown = true;
	}

	
	/**
	 * With 3 entries and index 2 finished, ++index gives 3 and the method returns true; otherwise
	 * it loads the next text line when readNext finds one.
	 */
	public final synchronized boolean update() {
		if (shown) {
			if (textFinished) {
				textFinished = false;

				if (++index >= this.entryCount) {
					return true;
				}

				if (readNext()) showText();

			} else {
				textPanel.advance();
			}
		}

		return false;
	}

	/**
	 * Lines look like "type#cmd(a,b)". Returns true only when index ends on a text line. Commands
	 * 0 and 2 store values and return at once; commands 1 and 4 fall through to set waiting.
	 */
	private synchronized boolean readNext() {
		String line = (String)entries.elementAt(index);
		entryType = Integer.parseInt(line.substring(0, line.indexOf('#')));

		if (entryType > 0) {
			return true;
		}
		else if (entryType == 0) {
			int command = Integer.parseInt(line.substring(line.indexOf('#') + 1, line.indexOf('(')));
			int targetIndex = 0;
			switch (command) {
			case 0:
				optionLeft = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
				optionRight = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
				// This is an option prompt. No text is shown, and awaitingChoice tells the owner to
				// present the two option letters.
				awaitingChoice = true;
				return false;
			case 1:
				targetIndex = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
				int sceneValue = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
							
				break;
			case 2:
				// The first argument is a key into the event table and must exist there; the
				// second becomes that event's state.
				EventEntry entry = (EventEntry)GameCanvas.eventTable.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
				targetIndex = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));

				entry.state = targetIndex;

				return false;

			case 4: {
				suspended = true;
				
				break;
			}
			default: return false;
			}
			waiting = true;
			return false;
		} else if (entryType == -1) {
			// Runs commands one after another. Any following line whose type is not positive is
			// also treated as a command.
			while (true) {
				line = (String)entries.elementAt(index);
				int command = Integer.parseInt(line.substring(line.indexOf('#') + 1, line.indexOf('(')));
				int targetIndex = 0;
				
				switch (command) {
					case 0:
						optionLeft = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
						optionRight = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
	
						break;
					case 1:
						targetIndex = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
						int sceneValue = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
						waiting = false;
						break;
					case 2:
						EventEntry entry = (EventEntry)GameCanvas.eventTable.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
						targetIndex = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
	
						entry.state = targetIndex;


						break;
					case 3:
						targetIndex = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
						int fileIndex = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));

						break;
					default: break;
				}
				// Stops with false at the end of entries, or with true when index lands on a text
				// line, which showText then loads.
				index++;
				if (index >= entryCount) break;
				line = (String)entries.elementAt(index);
				entryType = Integer.parseInt(line.substring(0, line.indexOf('#')));
				

				if (entryType > 0) {
					return true;	
				} 

			}
			return false;

		}
		
		
		return false;
	}

	/**
	 * The side is flipped before layout so positions use the new side. The text is everything
	 * after the first '#'.
	 */
	private synchronized void showText() {
		alternateSide = !alternateSide;
		layout();

		String line = (String)entries.elementAt(index);
		entryType = Integer.parseInt(line.substring(0, line.indexOf('#')));

		String text = line.substring(line.indexOf('#') + 1, line.length());
		textPanel.load(text, textX, textY, textWidth, textHeight, textSpeed);
	}

	/**
	 * In case 0, textX is taken from baseX before baseX is set to 0, so the first call uses the x
	 * given to open. For example, a screen 208 high with a box 48 high gives baseY 160, imageY 162
	 * and textY 166.
	 */
	private final synchronized void layout() {
		switch (layout) {
		case 0:
			imageX = 2;
			imageY = ScreenSize.screenHeight - boxHeight + 2;
			baseY = ScreenSize.screenHeight - boxHeight;

			textX = baseX + imageWidth + 4;
			textY = baseY + 6;
			baseX = 0;
			break;
		case 1:
			baseY = alternateSide? 0 : ScreenSize.screenHeight - boxHeight;

			imageX = 2;
			imageY = baseY + 2;

			textX = baseX + imageWidth + 10;
			textY = baseY + 7;
			break;
		case 2:
			// When alternateSide is true, the portrait sits at the left and the text follows it;
			// otherwise the portrait sits at the right edge and the text starts at x 2.
			imageX = alternateSide?
					2
					:
					baseX + boxWidth - imageWidth - 2;

					textX = alternateSide?
							baseX + imageWidth + 4
							:
							2;

							imageY = ScreenSize.screenHeight - boxHeight + 2;

							textY = ScreenSize.screenHeight - boxHeight + 6;
							baseY = ScreenSize.screenHeight - boxHeight;
			break;
		default: break;
		}

		// Width 176 gives boxWidth 166; with a 40 px portrait, textWidth is 122.
		textWidth = boxWidth - imageWidth - 4;
		textHeight = boxHeight - 4;	
	}


	/**
	 * The clip is left set on g, so any later drawing through g stays inside this rectangle until
	 * someone resets the clip.
	 */
	private static synchronized void drawImageClipped(Graphics g, Image img, int col, int width, int height, int x, int y) {
		g.setClip(x, y, width, height);
		g.drawImage(img, x - (col*width), y, Graphics.LEFT | Graphics.TOP);
	}



	/**
	 * Reads one id byte, then UTF strings until one starts with "DialogE"; that end line is not
	 * stored. If reading fails, the error is printed and nothing is stored. A later load with the
	 * same id replaces the earlier block.
	 */
	public static synchronized void load(DataInputStream dis) {
		try {
			byte id = dis.readByte();
			
			Vector lines = new Vector();
			String line = null;

			while (!(line = dis.readUTF()).startsWith("DialogE")) {
				lines.addElement(line);
			}
			lines.trimToSize();

			dialogs.put(Integer.toString(id), lines);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}

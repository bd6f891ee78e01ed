/*
 * Paints one dialog text inside a rectangle. load resets state, wraps the text into lines and
 * derives sizes per character. paint chooses a renderer by mode and reports whether the text is
 * fully shown. load always sets mode 2, so paintPage draws two wrapped lines per page and advance
 * turns pages. The renderers for modes 100 and 200 count fixed-width characters instead of using
 * the wrapped lines.
 */
package dialog;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import tools.UiHelper;

public final class ScrollingText {
	private Font font = null;
	private String text = "";
	private int lineHeight = 0;
	private int charWidth = 0;
	private int lineCount = 0;
	private int textLength = 0;
	private int x = 0;
	private int y = 0;
	private int maxLines = 0;
	private int charsPerLine = 0;
	private int topLine = 0;
	private int visibleLines = 0;
	private int lineLength = 0;
	private int revealedLength = 0;
	private int tick = 0;
	private boolean finished = false;
	private boolean skipRequested = false;
	private int speed = 0;
	private int mode = 0;
	private Vector lines = null;

	
	public ScrollingText(Font font) {
		this.font = font;
	}

	/**
	 * Example: width 122 and a glyph 12 px wide give charsPerLine 10; 25 characters give lineCount
	 * 3; height 44 with a font 13 px high gives lineHeight 16 and maxLines 44/16+3 = 5. A width
	 * narrower than one glyph makes charsPerLine 0, and the lineCount division throws.
	 */
	public final synchronized void load(String text, int x, int y, int width, int height, int speed) {
		this.reset();
		
		// Mode is set to 2 here, so paint always goes to paintPage and advance pages through
		// the wrapped lines.
		mode = 2;
		visibleLines = (mode == 0)? 0 : 1;
		
		
		this.text = text;
		lines = null;
		lines = new Vector();
		
		UiHelper.wrapText(lines, text, width, 0);
		
		
		this.x = x;
		this.y = y;
		// Measures one wide glyph and treats it as the width of every character.
		this.charWidth = font.charWidth('好');
		this.charsPerLine = width / charWidth;
		this.lineHeight = font.getHeight() + 3;
		this.maxLines = (height / lineHeight) + 3;
		this.textLength = text.length();
		this.lineCount = (textLength / charsPerLine) + 1;
		
		this.speed = speed;
	}

	public final boolean paint(Graphics g, int color) {
		switch (mode) {
		case 0: return paintPage(g, color);
		case 1: return paintPage(g, color);
		case 2: return paintPage(g, color);
		case 100: return paintScrolling(g, color);
		case 200: return paintWrapped(g, color);
		
		default: return false;
		}
	}

	/**
	 * Always returns false. In mode 2 with 5 lines, topLine moves from 0 to 2, 4 and 6, then stays
	 * there.
	 */
	public final synchronized boolean advance() {
		switch (mode) {
		case 0:
			skipRequested = true;
			break;
		
		case 1:
			skipRequested = true;
			break;
		
		case 2:
			if (topLine < lines.size()) {
				// A page is two wrapped lines, matching the two rows drawn by paintPage.
				topLine+=2;
			}
			break;
			default: break;
		}
		return false;
	}

	private final synchronized boolean paintWrapped(Graphics g, int color) {
		g.setFont(font);
		g.setColor(color);

		int lineStart = 0, drawLength = 0;
		for (int i = 0; i < visibleLines; i++) {
			// Example: 25 characters, 10 per line, row 2 gives 25 - 20 = 5 characters and marks
			// the text finished.
			if (((topLine + i + 1) * charsPerLine) > textLength) {
				finished = true;
				lineLength = textLength - ((topLine + i) * charsPerLine);
			} else {
				lineLength = charsPerLine;
			}
			
			lineStart = (topLine + i) * charsPerLine;
			// The last visible row is drawn only up to revealedLength characters, so it types out
			// while earlier rows stay complete.
			drawLength = (i == (visibleLines - 1))? revealedLength : lineLength;
			UiHelper.drawSubstringShadow(g, text, 0, -1, UiHelper.font, lineStart, drawLength, x, y + (i * lineHeight));
		}
		
		if (skipRequested) {
			skipRequested = false;
			revealedLength = lineLength;
		}

		// speed is the number of frames per revealed character and must not be 0. tick starts at
		// -1, so the first frame reveals a character.
		if (++tick % speed == 0)
			if (++revealedLength >= lineLength) {
				if (finished) {
					revealedLength = lineLength;
				} else {
					revealedLength = 0;
					if (++visibleLines >= maxLines) {
						topLine++;
						visibleLines--;
					}
				}
			}
		// True only once the final row is fully revealed.
		return (revealedLength == lineLength)? finished : false; 
	}

	private final synchronized boolean paintScrolling(Graphics g, int color) {
		g.setFont(font);
		g.setColor(color);

		for (int i = 0; i < visibleLines; i++) {
			if (((topLine + i + 1) * charsPerLine) > textLength) {
				finished = true;
				lineLength = textLength - ((topLine + i) * charsPerLine);
			} else {
				lineLength = charsPerLine;
			}
			UiHelper.drawSubstringShadow(g, text, 0, -1, UiHelper.font, (topLine + i) * charsPerLine, lineLength, x, y + (i * lineHeight));
		}

		// Reveals a whole row every speed frames; a skip adds a row at once, and reaching maxLines
		// scrolls up by one.
		if (!finished) {
			if (skipRequested) {
				skipRequested = false;
				if (++visibleLines < maxLines) {
					if ((visibleLines + topLine) < lineCount) visibleLines--;
				} else {
					topLine++;
					visibleLines--;
				}		
			} else if (++tick % speed == 0) {
				if (++visibleLines >= maxLines) {
					topLine++;
					visibleLines--;
				}
			}
		}
		return finished;
	}

	private final synchronized boolean paintPage(Graphics g, int color) {
		g.setFont(font);
		g.setColor(color);

		if (lines != null) {
			int colonIndex = 0;
			
			for (int i = 0; i < 2; i++) {
				if ((topLine + i) < lines.size()) {
					UiHelper.drawShadowText(g, (String)lines.elementAt(topLine + i), 0, -1, UiHelper.font, x, y + (i * lineHeight), Graphics.LEFT | Graphics.TOP);
					
					
					// Only the first line of the first page is checked; the text before the colon
					// is drawn again over itself in yellow.
					if ((i == 0) && (topLine == 0)) {
						colonIndex = ((String)lines.elementAt(topLine + i)).indexOf("：");
						
						// the speaker name before the colon is drawn in yellow
						if (colonIndex >= 0) {
							UiHelper.drawShadowText(g, ((String)lines.elementAt(topLine + i)).substring(0, colonIndex), 0, 0xffff00, UiHelper.font, x, y + (i * lineHeight), Graphics.LEFT | Graphics.TOP);
						}
					}
					
					
					// Sets the caller's color again after the shadow helpers may have changed it.
					g.setColor(color);
				} else {
					break;
				}
			}
			
			// Example: with 5 lines, topLine 0 leaves 5 and returns false, topLine 2 leaves 3 and
			// returns false, and topLine 4 leaves 1 and returns true.
			if (topLine >= lines.size() || (lines.size() - topLine) <= 2) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Leaves lines and mode as they are, since load sets both right after calling this.
	 */
	private void reset() {
		tick = -1;
		text = "";
		lineHeight = 0;
		charWidth = 0;
		lineCount = 0;
		textLength = 0;
		x = 0;
		y = 0;
		maxLines = 0;
		charsPerLine = 0;
		topLine = 0;
		lineLength = 0;
		visibleLines = 0;
		revealedLength = 0;
		finished = false;
		skipRequested = false;
		System.gc();
	}
}

/*
 * Shared helpers for text and drawing: one Random, a small system font with its line height,
 * random ranges, image loading, outlined and shadowed text, wrapping text into a Vector, tiled and
 * clipped images, and numbers drawn from a digit strip through FrameRenderer. Unlike
 * FrameRenderer, the clipping helpers here leave the clip narrowed, so callers must reset it
 * before drawing elsewhere.
 */
package tools;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiHelper {
	public static final Random random = new Random();
	/**
	 * Font.getFont(0, 0, 8) is the system face, plain style, small size; wrapText measures widths
	 * with this font.
	 */
	public static Font font = Font.getFont(0, 0, 8);
	public static int fontLineHeight;
	public static String[] helpTexts = {
			"在卡鲁大陆上，一个邪恶的亡灵法师出卖了自己的灵魂换得了一个魔法物品星辰之源，控制世上所有邪恶生物为他所用。但这只是星辰之源无限魔力的一小部分。为了获得更大的力量，他必须吸食更多生命的新鲜血液。一时之间，卡鲁大陆上妖兽横行，到处都弥漫着鲜血的味道，人间已经变成地狱。我们的英雄布洛克参加了十字军的远征，决心消灭这个邪恶军团。但是并不顺利，在一个雷雨交加的夜晚，布洛克的随从为保护布洛克全部阵亡，布洛克也最终坠崖。而这一切却是故事的刚刚开始。。。",
			"操作", "方向键上下左右对应数字键2，8，4，6控制人物行走。", "数字键5：确定", "左软键：调出系统菜单", "右软键：调出退出菜单"
	};

	static {
		fontLineHeight = font.getHeight() + 1;
	}

	public static final int randomInt(int min, int max) {
		// The unsigned shift makes the value non-negative before the modulo, giving min to max
		// inclusive; e.g. min 3, max 5 takes it mod 3, then adds 3. Requires max >= min.
		return (random.nextInt() >>> 1) % ((max - min) + 1) + min;
	}

	/**
	 * Returns null instead of throwing on failure, so callers must check.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception exception) {
			System.out.println(new StringBuffer().append("loading image error! ").append(path).toString());
			return null;
		}
	}

	public static void drawOutlinedText(Graphics g, int color, int leftColor, int rightColor, String text, int x, int y, int anchor) {
		// A negative color skips that side; the main color is drawn last so it sits on top.
		if (leftColor >= 0) {
			g.setColor(leftColor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
		}
		if (rightColor >= 0) {
			g.setColor(rightColor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void wrapText(Vector lines, String text, int maxWidth, int mode) {
		// Mode 0 may break at any character, mode 1 only at spaces; other modes add nothing.
		if (mode == 0) {
			int lineStart = 0;
			for (int index = 0; index < text.length(); index++) {
				if (index == text.length() - 1) {
					// On the last character, if the open line including it reaches maxWidth, that
					// character goes on a line of its own.
					if (font.substringWidth(text, lineStart, (index + 1 - lineStart)) >= maxWidth) {
						lines.addElement(text.substring(lineStart, index));
						lines.addElement(text.substring(index, index + 1));
					} else {
						lines.addElement(text.substring(lineStart, index + 1));
					}
				} else if (font.substringWidth(text, lineStart, (index + 1 - lineStart)) >= maxWidth) {
					lines.addElement(text.substring(lineStart, index));
					lineStart = index;
				}
			}
		} else if (mode == 1) {
			Vector words = new Vector();
			int wordStart = 0;
			int search = 0;
			int wordEnd;
			while ((wordEnd = text.indexOf(32, search)) != -1) {
				words.addElement(text.substring(wordStart, wordEnd));
				search = wordStart = wordEnd + 1;
			}
			if (wordStart < text.length()) {
				words.addElement(text.substring(wordStart));
			}
			StringBuffer line = new StringBuffer();
			for (int index = 0; index < words.size(); index++) {
				// Each line keeps a trailing space after its last word, and that space counts in
				// the width check.
				if (font.stringWidth(line.toString()) + font.stringWidth((String) words.elementAt(index)) > maxWidth) {
					lines.addElement(line.toString());
					line.delete(0, line.length());
				}
				line.append((String) words.elementAt(index));
				line.append(' ');
				if (index == words.size() - 1) {
					lines.addElement(line.toString());
					line.delete(0, line.length());
				}
			}
		}
	}

	/**
	 * image is a strip of three tileWidth-wide parts: left cap, middle and right cap. The first
	 * slot shows the left cap, the tileCount - 2 middle slots the middle and the last slot the
	 * right cap, so tileCount should be at least 2.
	 */
	public static void drawTiledImage(Graphics g, Image image, int x, int y, int tileWidth, int tileHeight, int tileCount) {
		g.setClip(x, y, tileWidth, tileHeight);
		g.drawImage(image, x, y, 20);
		for (int index = 0; index < tileCount - 2; index++) {
			g.setClip(x + tileWidth + index * tileWidth, y, tileWidth, tileHeight);
			// Drawing the image one tile left of the clip exposes its middle part; e.g. tileWidth
			// 8, index 0 clips x+8..x+16 with the image at x.
			g.drawImage(image, x + index * tileWidth, y, 20);
		}
		g.setClip(x + (tileCount - 1) * tileWidth, y, tileWidth, tileHeight);
		// Offsetting by tileCount - 3 tiles puts the image's third part in the last slot.
		g.drawImage(image, x + (tileCount - 3) * tileWidth, y, 20);
	}

	public static void drawImageStackedUp(Graphics g, Image image, int index, int width, int height, int x, int y) {
		// Same frame selection as FrameRenderer.drawFrameVertical, but the clip is left set.
		g.setClip(x, y, width, height);
		g.drawImage(image, x, y - index * height, 20);
	}

	public static void fillOrDrawRect(Graphics g, int color, int x, int y, int width, int height, boolean fill) {
		if (fill) {
			g.setClip(x, y, width, height);
			g.setColor(color);
			g.fillRect(x, y, width, height);
		} else {
			g.setClip(x, y, width, height);
			g.setColor(color);
			// drawRect covers width + 1 by height + 1 pixels, so shrinking by one keeps the
			// outline inside the clip.
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	/**
	 * Four copies offset by 0 or 2 pixels form a border. The textColor copy at +1,+1 sits
	 * inside it, one pixel right and down of (x, y).
	 */
	public static void drawShadowText(Graphics g, String text, int outlineColor, int textColor, Font font, int x, int y, int anchor) {
		g.setColor(outlineColor);
		g.setFont(font);
		g.drawString(text, x, y, anchor);
		g.drawString(text, x + 2, y, anchor);
		g.drawString(text, x, y + 2, anchor);
		g.drawString(text, x + 2, y + 2, anchor);
		g.setColor(textColor);
		g.setFont(font);
		g.drawString(text, x + 1, y + 1, anchor);
	}

	public static void drawTextRight(Graphics g, String text, int outlineColor, int textColor, Font font, int x, int y) {
		g.setColor(outlineColor);
		g.setFont(font);
		// Anchor 24 is TOP | RIGHT, so x is the right edge of the text.
		g.drawString(text, x, y, 24);
		g.drawString(text, x + 2, y, 24);
		g.drawString(text, x, y + 2, 24);
		g.drawString(text, x + 2, y + 2, 24);
		g.setColor(textColor);
		g.setFont(font);
		g.drawString(text, x + 1, y + 1, 24);
	}

	public static void drawTextCentered(Graphics g, String text, int outlineColor, int textColor, Font font, int x, int y) {
		g.setColor(outlineColor);
		g.setFont(font);
		g.drawString(text, x, y, 17);
		g.drawString(text, x + 2, y, 17);
		g.drawString(text, x, y + 2, 17);
		g.drawString(text, x + 2, y + 2, 17);
		g.setColor(textColor);
		g.setFont(font);
		g.drawString(text, x + 1, y + 1, 17);
	}

	public static void drawSubstringShadow(Graphics g, String text, int outlineColor, int textColor, Font font, int substringStart, int length, int x, int y) {
		g.setColor(outlineColor);
		g.setFont(font);
		// Draws length characters from substringStart, anchored top-left.
		g.drawSubstring(text, substringStart, length, x, y, 20);
		g.drawSubstring(text, substringStart, length, x + 2, y, 20);
		g.drawSubstring(text, substringStart, length, x, y + 2, 20);
		g.drawSubstring(text, substringStart, length, x + 2, y + 2, 20);
		g.setColor(textColor);
		g.setFont(font);
		g.drawSubstring(text, substringStart, length, x + 1, y + 1, 20);
	}

	public static void drawImageAt(Graphics g, Image image, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x, y, 20);
	}

	/**
	 * Draws value right to left: the ones digit centered on x with its bottom at y, each higher
	 * digit one digitWidth further left. Returns the center x of the leftmost digit. Zero or
	 * negative values draw frame 0 only.
	 */
	public static int drawNumber(Graphics g, Image image, int digitWidth, int digitHeight, int x, int y, int value) {
		int digitX = 0;
		int index = 0;
		if (value <= 0) {
			FrameRenderer.drawFrameCentered(g, image, 0, digitWidth, digitHeight, x, y);
			digitX = x;
		} else {
			int divisor = 1;
			while (divisor <= value) {
				FrameRenderer.drawFrameCentered(g, image, value / divisor % 10, digitWidth, digitHeight, x - index * digitWidth, y);
				divisor *= 10;
				index++;
			}
			// E.g. value 305, digitWidth 6, x 100 draws 5 at 100, 0 at 94 and 3 at 88; index ends
			// at 3, so this returns 88.
			digitX = x - (index - 1) * digitWidth;
		}
		return digitX;
	}
}

package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The walking hero: frames of one image, counted left to right and top to bottom, shown in the
 * order of a frame sequence, with a collision box checked against a [row][col] grid of cells.
 */
public final class HeroSprite extends PositionedElement {

    private Image image = null;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int[] sequence = {0};
    private int sequenceIndex = 0;
    private int boxX = 0;
    private int boxY = 0;
    private int boxWidth = 0;
    private int boxHeight = 0;

    public HeroSprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0);
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.boxWidth = frameWidth;
        this.boxHeight = frameHeight;
    }

    public final void setFrameSequence(int[] sequence) {
        this.sequence = sequence;
        this.sequenceIndex = 0;
    }

    public final void nextFrame() {
        sequenceIndex = (sequenceIndex + 1) % sequence.length;
    }

    public final void defineCollisionRectangle(int x, int y, int width, int height) {
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
    }

    public final void move(int dx, int dy) {
        translate(dx, dy);
    }

    /**
     * Returns the first cell under the collision box that differs from clear, or 0. offsetX and
     * offsetY turn sprite coordinates into grid coordinates; cells outside the grid are skipped.
     */
    public final int collidesWithMap(short[][] grid, int cellWidth, int cellHeight, int clear, int offsetX, int offsetY) {
        int left = x + boxX + offsetX;
        int top = y + boxY + offsetY;
        for (int row = top / cellHeight; row <= (top + boxHeight - 1) / cellHeight; row++) {
            for (int col = left / cellWidth; col <= (left + boxWidth - 1) / cellWidth; col++) {
                if (row >= 0 && row < grid.length && col >= 0 && col < grid[row].length && grid[row][col] != clear) {
                    return grid[row][col];
                }
            }
        }
        return 0;
    }

    public final void paint(Graphics g) {
        int columns = image.getWidth() / frameWidth;
        int frame = sequence[sequenceIndex];
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void release() {
        image = null;
    }
}

/*
 * Keeps the hero's pixel position, facing and sprite on a 13-row by 11-column trigger map of
 * 16-pixel tiles, with the 176x208 play area centred on larger screens by offsetX and offsetY.
 * loadImage must run before setup, which builds the sprite, reads the map for
 * GameState.worldMapNumber and places the hero by GameState.entryMode. startMove and stopMove set
 * moveDir, and move steps the sprite and undoes the step when it leaves the view or the map check
 * is nonzero, unless that check returned 4. moveToNeighbourMap changes the world map number from
 * the hero's tile, and facing is mirrored into GameState.savedPosition[6].
 */
package ui.game;

import elements.HeroSprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameState;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.UiHelper;

//主角的类

public final class Hero {
    public int x = 0;
    public int y = 0;

    /**
     * Row index into walkFrames: 0 up, 1 down, 2 left, 3 right, matching the moves for keys -1 to
     * -4.
     */
    public int facing = 0;

    public HeroSprite sprite = null;
    private Image image = null;

    /**
     * Indexed [row][column]. Tiles holding 2 are exits, and tiles holding 4 are start tiles.
     */
    public short[][] triggerMap = null;
    /**
     * Four column and row pairs for the top, left, right and bottom exits. A later match in the
     * scan overwrites an earlier one.
     */
    public int[][] exits = null;

    /**
     * One four-frame cycle per facing. The middle frame recurs, so walking goes middle, one side,
     * middle, other side.
     */
    public int[][] walkFrames = {
        {1, 0, 1, 2},
        {4, 3, 4, 5},
        {7, 6, 7, 8},
        {10, 9, 10, 11}
    };

    /**
     * Margins that centre the play area, added when placing the hero and subtracted when turning
     * pixels into tiles. For example, a 240-pixel-wide screen gives offsetX 32.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Bounds for isOutOfView. setup lowers viewHeight to 204 on 204-pixel screens.
     */
    public int viewWidth = 176;

    public int viewHeight = 208;

    /**
     * 0 when idle, otherwise the direction code -1 to -4 being walked.
     */
    public int moveDir = 0;

    /**
     * Last result of collidesWithMap. Only 0 lets a step stand without a view check deciding.
     */
    public int moveResult = 0;

    public final void loadImage() {
        image = null;
        image = UiHelper.loadImage("/game/hero.png");
    }

    /**
     * The sprite is built from image, so loadImage has to run first. Each frame is 32 by 32
     * pixels.
     */
    public final void setup() {
        sprite = null;
        sprite = new HeroSprite(image, 32, 32);

        if (ScreenSize.screenWidth > 176) {
            offsetX = (ScreenSize.screenWidth - 176) / 2;
        }
        if (ScreenSize.screenHeight > 208) {
            offsetY = (ScreenSize.screenHeight - 208) / 2;
        }
        if (ScreenSize.screenHeight == 204) {
            viewHeight = 204;
        }

        loadLevel();

        exits = null;
        exits = new int[4][2];

        // entryMode 0 places the hero at the exit it arrived through, 1 places it on start tile 4,
        // and anything else restores the saved position and facing.
        if (GameState.entryMode == 0) {
            findExits();
        } else if (GameState.entryMode == 1) {
            findStart();
        } else {
            x = GameState.savedPosition[4];
            y = GameState.savedPosition[5];
            facing = GameState.savedPosition[6];
        }

        // This runs after whichever placement above ran and overrides it, and the flag is cleared
        // so the restore applies once.
        if (GameState.restoringSave) {
            x = GameState.savedPosition[4];
            y = GameState.savedPosition[5];
            facing = GameState.savedPosition[6];
            GameState.restoringSave = false;
        }

        sprite.setPosition(x, y);
        // A 10 by 10 box at (11, 22) inside the frame. The -11 and -22 in every placement formula
        // put this box's top-left corner on a tile's corner.
        sprite.defineCollisionRectangle(11, 22, 10, 10);
        sprite.setFrameSequence(walkFrames[facing]);
    }

    /**
     * Exceptions are only printed, so setup goes on to place the hero even if the map failed to
     * load.
     */
    private void loadLevel() {
        try {
            // For example, worldMapNumber 7 reads /triggerMap/map7.bin.
            loadMapFile("/triggerMap/map" + GameState.worldMapNumber + ".bin");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMapFile(String path) throws Exception {
        DataInputStream dis = new DataInputStream(EventScreen.openResource(getClass(), path));
        // Reads 143 bytes row by row, and each signed byte is widened to a short.
        triggerMap = new short[13][11];
        for (int i = 0; i < 13; i++) {
            for (int j = 0; j < 11; j++) {
                triggerMap[i][j] = (short) dis.readByte();
            }
        }
        dis.close();
        System.gc();
    }

    /**
     * Scans every tile. A 2 on row 0, column 0, column 10 or row 12 records that tile, and a
     * corner tile can fill two slots.
     */
    private void findExits() {
        for (int i = 0; i < triggerMap.length; i++) {
            for (int j = 0; j < triggerMap[0].length; j++) {
                if (i == 0 && triggerMap[i][j] == 2) {
                    exits[0][0] = j;
                    exits[0][1] = i;
                }
                if (j == 0 && triggerMap[i][j] == 2) {
                    exits[1][0] = j;
                    exits[1][1] = i;
                }
                if (j == 10 && triggerMap[i][j] == 2) {
                    exits[2][0] = j;
                    exits[2][1] = i;
                }
                if (i == 12 && triggerMap[i][j] == 2) {
                    exits[3][0] = j;
                    exits[3][1] = i;
                }
            }
        }

        // previousWorldMapNumber holds the map just left. Map numbers differ by 1 sideways and 5
        // vertically, so arriving from worldMapNumber - 1 means entering at the left exit and
        // facing right.
        if (GameState.previousWorldMapNumber == GameState.worldMapNumber - 1) {
            // If none of these four cases matches, x, y and facing keep their previous values.
            placeAtLeftExit();
            facing = 3;
        } else if (GameState.previousWorldMapNumber == GameState.worldMapNumber + 1) {
            placeAtRightExit();
            facing = 2;
        } else if (GameState.previousWorldMapNumber == GameState.worldMapNumber - 5) {
            placeAtTopExit();
            facing = 1;
        } else if (GameState.previousWorldMapNumber == GameState.worldMapNumber + 5) {
            placeAtBottomExit();
            facing = 0;
        }
    }

    /**
     * Places the hero one tile inside the right exit. With the exit at column 10, row 6 and no
     * offsets, x = 9 * 16 - 11 = 133 and y = 96 - 22 = 74.
     */
    private void placeAtRightExit() {
        x = (exits[2][0] - 1) * 16 - 11 + offsetX;
        y = exits[2][1] * 16 - 22 + offsetY;
    }

    /**
     * A left exit in column 0 gives x = 16 - 11 = 5 before the offset.
     */
    private void placeAtLeftExit() {
        x = (exits[1][0] + 1) * 16 - 11 + offsetX;
        y = exits[1][1] * 16 - 22 + offsetY;
    }

    /**
     * A top exit on row 0 gives y = 16 - 22 = -6 before the offset.
     */
    private void placeAtTopExit() {
        x = exits[0][0] * 16 - 11 + offsetX;
        y = (exits[0][1] + 1) * 16 - 22 + offsetY;
    }

    /**
     * A bottom exit on row 12 gives y = 11 * 16 - 22 = 154 before the offset.
     */
    private void placeAtBottomExit() {
        x = exits[3][0] * 16 - 11 + offsetX;
        y = (exits[3][1] - 1) * 16 - 22 + offsetY;
    }

    /**
     * Takes the first tile holding 4 in row-major order. If there is none, the position stays
     * unchanged.
     */
    private void findStart() {
        for (int i = 0; i < triggerMap.length; i++) {
            for (int j = 0; j < triggerMap[0].length; j++) {
                if (triggerMap[i][j] == 4) {
                    placeAt(j, i);
                    facing = 1;
                    return;
                }
            }
        }
    }

    /**
     * World indexes 5, 18 and 21 use fixed pixel spots instead of the tile. Column 5, row 6 gives
     * x = 69 and y = 74 before offsets.
     */
    private void placeAt(int col, int row) {
        if (GameState.worldIndex == 2) {
            x = col * 16 - 11 + offsetX;
            y = row * 16 - 22 + offsetY;
        } else if (GameState.worldIndex == 5) {
            x = 101 + offsetX;
            y = 90 + offsetY;
        } else if (GameState.worldIndex == 18) {
            x = 53 + offsetX;
            y = 106 + offsetY;
        } else if (GameState.worldIndex == 21) {
            x = 85 + offsetX;
            y = 26 + offsetY;
        } else {
            x = col * 16 - 11 + offsetX;
            y = row * 16 - 22 + offsetY;
        }
    }

    public final void render(Graphics g) {
        sprite.paint(g);
    }

    private int collisionCheck() {
        // The negated offsets line the map up with the centred play area.
        return sprite.collidesWithMap(triggerMap, 16, 16, 0, -offsetX, -offsetY);
    }

    public final void moveToNeighbourMap() {
        // + and - bind tighter than >>, so this is (sprite.x + 11 - offsetX) / 16. For example, x
        // = 133 gives 144 >> 4 = 9, which is past column 8 and moves to worldMapNumber + 1.
        int tileX = sprite.x + 11 - offsetX >> 4;
        // For example, y = 154 with no offset gives 176 >> 4 = 11, which is past row 10, so
        // worldMapNumber rises by 5.
        int tileY = sprite.y + 22 - offsetY >> 4;

        // Rows 2-10 and columns 2-8 keep worldMapNumber. Edge tiles shift it by 5 or 1, saving the
        // old value for findExits.
        if (tileY < 2) {
            GameState.previousWorldMapNumber = GameState.worldMapNumber;
            GameState.worldMapNumber -= 5;
        } else if (tileY > 10) {
            GameState.previousWorldMapNumber = GameState.worldMapNumber;
            GameState.worldMapNumber += 5;
        } else if (tileX < 2) {
            GameState.previousWorldMapNumber = GameState.worldMapNumber;
            GameState.worldMapNumber--;
        } else if (tileX > 8) {
            GameState.previousWorldMapNumber = GameState.worldMapNumber;
            GameState.worldMapNumber++;
        }

        // Set on every call, so the next setup places the hero by exit.
        GameState.entryMode = 0;
    }

    /**
     * Called each tick while moveDir is set. It steps once by walkStep and advances the animation
     * frame even when the step is then undone.
     */
    public final void move() {
        if (moveDir != 0) {
            if (moveDir == -1) {
                // The step size in pixels is GameState.walkStep.
                sprite.move(0, -GameState.walkStep);
                moveResult = collisionCheck();
            } else if (moveDir == -2) {
                sprite.move(0, GameState.walkStep);
                moveResult = collisionCheck();
            } else if (moveDir == -3) {
                sprite.move(-GameState.walkStep, 0);
                moveResult = collisionCheck();
            } else if (moveDir == -4) {
                sprite.move(GameState.walkStep, 0);
                moveResult = collisionCheck();
            }
            sprite.nextFrame();
            if (isOutOfView() || moveResult != 0) {
                slideBack();
            }
        }
    }

    /**
     * Reverses the last step by the same walkStep. A collision result of 4 leaves the sprite where
     * it moved.
     */
    private void slideBack() {
        if (moveResult == 4) {
            return;
        }
        if (moveDir == -1) {
            sprite.move(0, GameState.walkStep);
        } else if (moveDir == -2) {
            sprite.move(0, -GameState.walkStep);
        } else if (moveDir == -3) {
            sprite.move(GameState.walkStep, 0);
        } else if (moveDir == -4) {
            sprite.move(-GameState.walkStep, 0);
        }
    }

    private boolean isOutOfView() {
        // With no offsets and a 176x208 view, the hero is out when x <= 0, x >= 140, y <= -16 or y
        // >= 172.
        return sprite.x - offsetX <= 0 || sprite.y - offsetY <= -16 || sprite.x + 36 - offsetX >= viewWidth || sprite.y + 36 - offsetY >= viewHeight;
    }

    /**
     * Expects a direction already normalized to -1..-4, and ignores any other value. It also
     * stores the facing in savedPosition[6].
     */
    public final void startMove(int direction) {
        switch (direction) {
            case -1:
                sprite.setFrameSequence(walkFrames[0]);
                GameState.savedPosition[6] = facing = 0;
                moveDir = -1;
                break;

            case -2:
                sprite.setFrameSequence(walkFrames[1]);
                GameState.savedPosition[6] = facing = 1;
                moveDir = -2;
                break;

            case -3:
                sprite.setFrameSequence(walkFrames[2]);
                GameState.savedPosition[6] = facing = 2;
                moveDir = -3;
                break;

            case -4:
                sprite.setFrameSequence(walkFrames[3]);
                GameState.savedPosition[6] = facing = 3;
                moveDir = -4;
                break;
        }
    }

    /**
     * Stops only when the released key matches the current direction, so releasing a different
     * direction keeps the hero walking. Resetting the frame sequence restarts that direction's
     * cycle.
     */
    public final void stopMove(int keyCode) {
        int key = KeyFlags.normalizeKey(keyCode);
        if (moveDir == key && key == -1) {
            moveDir = 0;
            sprite.setFrameSequence(walkFrames[0]);
        } else if (moveDir == key && key == -2) {
            moveDir = 0;
            sprite.setFrameSequence(walkFrames[1]);
        } else if (moveDir == key && key == -3) {
            moveDir = 0;
            sprite.setFrameSequence(walkFrames[2]);
        } else if (moveDir == key && key == -4) {
            moveDir = 0;
            sprite.setFrameSequence(walkFrames[3]);
        }
    }

    public final void reset() {
        if (EventScreen.isTampered1()) {
            return;
        }
        // exits is read below, so setup must have run first. Afterwards sprite, map and exits are
        // null until setup runs again.
        x = 0;
        y = 0;
        facing = 0;

        sprite = null;
        image = null;

        triggerMap = null;

        moveDir = 0;
        moveResult = 0;

        for (int i = 0; i < exits.length; i++) {
            for (int j = 0; j < exits[0].length; j++) {
                exits[i][j] = 0;
            }
        }
        exits = null;
    }
}

/*
 * Loads one boss picture chosen by number and, for each of seven battle phases, picks one to three
 * enemy sprites and loads their pictures. Each setup method takes a sprite count and usually rolls
 * a number from 0 to 99. It turns the roll into spriteTable row indices, stores them in
 * firstEnemyRow, secondEnemyRow and thirdEnemyRow, and loads the picture named by column 0 of each
 * chosen row into a new enemyImages array of that length. Index i of enemyImages matches the i-th
 * row field, so callers must read them as a pair. Rare two-sprite rolls in four phases also set
 * the shared flag GameState.vibrationRequested.
 */
package elements;

import control.GameState;
import javax.microedition.lcdui.Image;
import tools.UiHelper;

/**
 * Holds the boss image and one to three sprite picks per phase. spriteTable is an instance field
 * initializer, so its heroLevel and vitality terms are read once, when the Boss is
 * constructed. Later changes to GameState do not update an existing Boss. Example: heroLevel 2
 * and vitality 4 give row 0 column 1 = 75 + 10 + 20 - 20 = 85, and row 1 column 1 = 35 + 10 + 8
 * / 3 + 5 = 52, since the integer division drops the remainder.
 */
public final class Boss {

    /**
     * drawX, drawY, health, attack and defence are set only by the six-argument constructor and
     * are never read inside this class.
     */
    public int drawX = 0;//种类
    public int drawY = 0;
    public int health = 0;
    public int attack = 0;
    public int defence = 0;
    /**
     * These stay 0 under the no-argument constructor, because only loadBossImage writes them.
     */
    public int imageWidth = 0;
    public int imageHeight = 0;
    // column 0 is the image number under /enemy/
    public final int spriteTable[][] = {
        {
            0x1, 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality - 20, 0xa + 3 * GameState.heroLevel, 0x14, 40, 40
        }, {
            0x2, 35 + 10 * (GameState.heroLevel - 1) + GameState.vitality * 2 / 3 + 5, 9, 5, 40, 40
        }, {
            0x3, 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality, 0xa + 3 * GameState.heroLevel, 0x19, 40, 40
        }, {
            0x4, 40 + 10 * (GameState.heroLevel - 1) + GameState.vitality * 2 / 3 + 5, 0xc, 7, 40, 40
        }, {
            0x5, 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality, 0x19, 10, 40, 40
        }, {
            0x6, 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality + 10, 0x1e + 2 * GameState.heroLevel, 0xf, 40, 40
        }, {
            0x7, 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality + 100, 0x1e + 3 * GameState.heroLevel, 0x14, 60, 60
        }, {
            0x8, 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality + 100, 0x1e + 3 * GameState.heroLevel, 0x19, 60, 60
        }, {
            0x9, 50 + 10 * GameState.heroLevel, 0xa + 2 * GameState.heroLevel, 5 + GameState.heroLevel, 40, 40
        }, {
            0xa, 50 + 10 * GameState.heroLevel, 2 * GameState.heroLevel, 5 + GameState.heroLevel, 36, 60
        }, {
            0x0, 10 * GameState.heroLevel, 2 * GameState.heroLevel, GameState.heroLevel - 1, 40, 40
        }
    };
    /**
     * firstEnemyRow, secondEnemyRow and thirdEnemyRow are row indices into spriteTable (0 to 10)
     * for enemyImages[0], enemyImages[1] and enemyImages[2]. A setup call sets only as many of them
     * as it loads images, so the unused ones keep values from an earlier call.
     */
    public int firstEnemyRow = 0;
    /**
     * secondEnemyRow is written only by calls with count 2 or 3, and thirdEnemyRow only by calls
     * with count 3.
     */
    public int secondEnemyRow = 0;
    public int thirdEnemyRow = 0;
    /**
     * Holds the last roll, 0 to 99, and is shared by every setup method. setupSecondPhase with
     * count 1 or 3 does not roll, so it leaves the earlier value in place.
     */
    private int roll = 0;
    /**
     * Each valid setup call replaces this with a new array whose length equals count. It stays
     * null until the first such call.
     */
    public Image enemyImages[] = null;
    /**
     * Written only in loadBossImage, so it is null after the no-argument constructor.
     */
    public Image image = null;

    /**
     * Leaves image and enemyImages null and every number at zero.
     */
    public Boss() {
    }

    /**
     * imageWidth and imageHeight are not passed here; they come from the loaded picture.
     */
    public Boss(int drawX, int drawY, int health, int attack, int defence, int imageNumber) {
        this.drawX = drawX;
        this.drawY = drawY;
        this.health = health;
        this.attack = attack;
        this.defence = defence;
        // The five plain fields are set before the image loads, so they hold their values even if
        // loading fails.
        loadBossImage(imageNumber);
    }

    /**
     * imageNumber picks the file, e.g. 3 loads "/enemy/Boss3.png". The size fields are read right
     * after loading so they match this image.
     */
    private void loadBossImage(int imageNumber) {
        // The number is appended as decimal text, so 12 would give "/enemy/Boss12.png".
        image = UiHelper.loadImage((new StringBuffer()).append("/enemy/Boss").append(imageNumber).append(".png").toString());
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
    }

    /**
     * count is the number of sprites to load (1 to 3). Any other value returns at once and
     * leaves enemyImages and all row fields as they were. This phase uses rows 10 (image 0) and 8
     * (image 9).
     */
    public final void setupFirstPhase(int count) {
        switch (count) {
            case 1:
                enemyImages = new Image[1];
                // The unsigned shift clears the sign bit, so the remainder is never negative and
                // always falls in 0 to 99. A plain % on a negative int could give -99 to -1.
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                // Rolls 0 to 49 pick row 10 (image 0), and rolls 50 to 99 pick row 8 (image 9).
                firstEnemyRow = roll < 50 ? 10 : 8;
                // Only column 0 is read from spriteTable in this class. For row 10 that is 0, so
                // the path is "/enemy/0.png".
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                break;

            case 2:
                enemyImages = new Image[2];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                // Rolls 0 to 4, five of the hundred values, put row 9 (image 10) first. The second
                // sprite is row 10 for rolls 0 to 2 and row 8 for rolls 3 and 4.
                if (roll < 5) {
                    firstEnemyRow = 9;
                    secondEnemyRow = roll < 3 ? 10 : 8;
                    // This flag is only set to true in this class; GameCanvas.update clears it.
                    GameState.vibrationRequested = true;
                } else if (roll < 35) {
                    // Rolls 5 to 34 give two row-10 sprites.
                    firstEnemyRow = 10;
                    secondEnemyRow = 10;
                } else if (roll >= 35 && roll < 70) {
                    // This branch only sees rolls 35 to 69, so both sprites come from row 8.
                    firstEnemyRow = roll >= 35 && roll < 70 ? 8 : 10;
                    secondEnemyRow = 8;
                } else {
                    // Rolls 70 to 99 give row 10 first and row 8 second.
                    firstEnemyRow = 10;
                    secondEnemyRow = 8;
                }
                // The images are loaded in the same order as the row fields, so enemyImages[1]
                // always belongs to secondEnemyRow.
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                break;

            case 3:
                enemyImages = new Image[3];
                // With three sprites, a roll of 24 gives three row-10 sprites and a roll of 30
                // gives three row-8 sprites.
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                if (roll < 25) {
                    // The chained assignment gives all three fields the same row in a single
                    // statement.
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 10;
                } else if (roll >= 25 && roll < 50) {
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 8;
                } else {
                    firstEnemyRow = 10;
                    // Rolls 50 to 74 give rows 10, 8, 8, and rolls 75 to 99 give rows 10, 10, 8.
                    // So for rolls 50 to 99 the first sprite is always row 10 and the last always
                    // row 8.
                    secondEnemyRow = roll >= 50 && roll < 75 ? 8 : 10;
                    thirdEnemyRow = 8;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                enemyImages[2] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[thirdEnemyRow][0]).append(".png").toString());
                break;

            // Counts of 0, below 0 or above 3 end up here and change nothing. enemyImages may then
            // still be null, or may hold sprites from an earlier call.
            default:
                return;
        }
    }

    /**
     * Picks sprites for the second phase. Normally these come from row 1 (image 2), and row 6
     * (image 7) appears only in the rare two-sprite branch. Counts 1 and 3 use fixed rows and draw
     * no roll. Other counts leave every field unchanged.
     */
    public final void setupSecondPhase(int count) {
        switch (count) {
            case 1:
                enemyImages = new Image[1];
                // There is no random choice here, so a single sprite is always row 1 and loads
                // "/enemy/2.png".
                firstEnemyRow = 1;
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                break;

            case 2:
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                enemyImages = new Image[2];
                // Rolls 0 to 4 put row 6 first and row 1 second, and request vibration.
                if (roll < 5) {
                    firstEnemyRow = 6;
                    secondEnemyRow = 1;
                    GameState.vibrationRequested = true;
                } else {
                    // Rolls 5 to 99 give two row-1 sprites.
                    firstEnemyRow = secondEnemyRow = 1;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                break;

            case 3:
                enemyImages = new Image[3];
                // All three sprites are row 1, so the same file is loaded three times into
                // separate array slots.
                firstEnemyRow = secondEnemyRow = thirdEnemyRow = 1;
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                enemyImages[2] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[thirdEnemyRow][0]).append(".png").toString());
                break;

            default:
                return;
        }
    }

    /**
     * Picks sprites for the third phase from rows 1 and 3 (images 2 and 4). Row 6 (image 7) leads
     * only in the rare two-sprite branch. Counts other than 1 to 3 leave every field unchanged.
     */
    public final void setupThirdPhase(int count) {
        switch (count) {
            case 1:
                enemyImages = new Image[1];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                // Rolls 0 to 49 give row 1, and rolls 50 to 99 give row 3.
                firstEnemyRow = roll < 50 ? 1 : 3;
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                break;

            case 2:
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                enemyImages = new Image[2];
                if (roll < 5) {
                    firstEnemyRow = 6;
                    // For rolls 0 to 4, row 6 comes first. The second sprite is row 1 for rolls 0
                    // to 2 and row 3 for rolls 3 and 4.
                    secondEnemyRow = roll < 3 ? 1 : 3;
                    GameState.vibrationRequested = true;
                } else if (roll < 35) {
                    // Rolls 5 to 34 give two row-1 sprites.
                    firstEnemyRow = secondEnemyRow = 1;
                } else if (roll >= 35 && roll < 70) {
                    // Rolls 35 to 69 give two row-3 sprites.
                    firstEnemyRow = secondEnemyRow = 3;
                } else {
                    // Rolls 70 to 99 give row 3 then row 1, the reverse of the mixed order in the
                    // three-sprite case.
                    firstEnemyRow = 3;
                    secondEnemyRow = 1;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                break;

            case 3:
                enemyImages = new Image[3];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                if (roll < 25) {
                    // Rolls 0 to 24 give three row-1 sprites.
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 1;
                } else if (roll >= 25 && roll < 50) {
                    // Rolls 25 to 49 give three row-3 sprites.
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 3;
                } else {
                    firstEnemyRow = 1;
                    // Rolls 50 to 74 give rows 1, 3, 3, and rolls 75 to 99 give rows 1, 1, 3.
                    secondEnemyRow = roll >= 50 && roll < 75 ? 3 : 1;
                    thirdEnemyRow = 3;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                enemyImages[2] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[thirdEnemyRow][0]).append(".png").toString());
                break;

            default:
                return;
        }
    }

    /**
     * Picks sprites for the fourth phase from rows 3 and 4 (images 4 and 5). Row 7 (image 8) leads
     * only in the rare two-sprite branch. Counts other than 1 to 3 leave every field unchanged.
     */
    public final void setupFourthPhase(int count) {
        switch (count) {
            case 1:
                enemyImages = new Image[1];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                // Rolls 0 to 49 give row 3, and rolls 50 to 99 give row 4.
                firstEnemyRow = roll < 50 ? 3 : 4;
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                break;

            case 2:
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                enemyImages = new Image[2];
                if (roll < 5) {
                    // Row 7 takes the first slot. The second sprite is row 3 for rolls 0 to 2 and
                    // row 4 for rolls 3 and 4.
                    firstEnemyRow = 7;
                    secondEnemyRow = roll < 3 ? 3 : 4;
                    GameState.vibrationRequested = true;
                } else if (roll < 35) {
                    // Rolls 5 to 34 give two row-3 sprites.
                    firstEnemyRow = secondEnemyRow = 3;
                } else if (roll >= 35 && roll < 70) {
                    // Rolls 35 to 69 give two row-4 sprites.
                    firstEnemyRow = secondEnemyRow = 4;
                } else {
                    // Rolls 70 to 99 give row 4 then row 3.
                    firstEnemyRow = 4;
                    secondEnemyRow = 3;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                break;

            case 3:
                enemyImages = new Image[3];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                if (roll < 25) {
                    // Rolls 0 to 24 give three row-3 sprites. Rolls 25 to 49 give three row-4
                    // sprites.
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 3;
                } else if (roll >= 25 && roll < 50) {
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 4;
                } else {
                    firstEnemyRow = 3;
                    // Rolls 50 to 74 give rows 3, 4, 4, and rolls 75 to 99 give rows 3, 3, 4.
                    secondEnemyRow = roll >= 50 && roll < 75 ? 4 : 3;
                    thirdEnemyRow = 4;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                enemyImages[2] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[thirdEnemyRow][0]).append(".png").toString());
                break;

            default:
                return;
        }
    }

    /**
     * This phase uses rows 5 and 4. Unlike the earlier phases, the two-sprite case has no rare
     * branch and never sets vibrationRequested.
     */
    public final void setupFifthPhase(int count) {
        switch (count) {
            case 1:
                enemyImages = new Image[1];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                // Rolls 0 to 49 give row 5 (image 6), and rolls 50 to 99 give row 4 (image 5).
                firstEnemyRow = roll < 50 ? 5 : 4;
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                break;

            case 2:
                enemyImages = new Image[2];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                // Rolls 0 to 34 give two row-5 sprites, and rolls 35 to 69 give two row-4 sprites.
                if (roll < 35) {
                    firstEnemyRow = 5;
                    secondEnemyRow = 5;
                } else if (roll >= 35 && roll < 70) {
                    firstEnemyRow = secondEnemyRow = 4;
                } else {
                    // Rolls 70 to 99 give row 4 then row 5.
                    firstEnemyRow = 4;
                    secondEnemyRow = 5;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                break;

            case 3:
                enemyImages = new Image[3];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                if (roll < 25) {
                    // Rolls 0 to 24 give three row-5 sprites, and rolls 25 to 49 give three row-4
                    // sprites.
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 5;
                } else if (roll >= 25 && roll < 50) {
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 4;
                } else {
                    firstEnemyRow = 5;
                    // Rolls 50 to 74 give rows 5, 4, 4, and rolls 75 to 99 give rows 5, 5, 4.
                    secondEnemyRow = roll >= 50 && roll < 75 ? 4 : 5;
                    thirdEnemyRow = 4;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                enemyImages[2] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[thirdEnemyRow][0]).append(".png").toString());
                break;

            default:
                return;
        }
    }

    /**
     * Picks sprites for the sixth phase from rows 5 and 0 (images 6 and 1). No branch here sets
     * vibrationRequested. Counts other than 1 to 3 leave every field unchanged.
     */
    public final void setupSixthPhase(int count) {
        switch (count) {
            case 1:
                enemyImages = new Image[1];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                // The test is turned around compared with earlier phases: rolls 50 to 99 give row
                // 0 and rolls 0 to 49 give row 5.
                firstEnemyRow = roll >= 50 ? 0 : 5;
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                break;

            case 2:
                enemyImages = new Image[2];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                if (roll < 35) {
                    // Rolls 0 to 34 give two row-5 sprites, and rolls 35 to 69 give two row-0
                    // sprites.
                    firstEnemyRow = secondEnemyRow = 5;
                } else if (roll >= 35 && roll < 70) {
                    firstEnemyRow = secondEnemyRow = 0;
                } else {
                    // Rolls 70 to 99 give row 0 then row 5.
                    firstEnemyRow = 0;
                    secondEnemyRow = 5;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                break;

            case 3:
                enemyImages = new Image[3];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                if (roll < 25) {
                    // Rolls 0 to 24 give three row-5 sprites, and rolls 25 to 49 give three row-0
                    // sprites.
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 5;
                } else if (roll >= 25 && roll < 50) {
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 0;
                } else {
                    firstEnemyRow = 5;
                    // Rolls 50 to 74 give rows 5, 0, 0, and rolls 75 to 99 give rows 5, 5, 0.
                    secondEnemyRow = roll >= 50 && roll < 75 ? 0 : 5;
                    thirdEnemyRow = 0;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                enemyImages[2] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[thirdEnemyRow][0]).append(".png").toString());
                break;

            default:
                return;
        }
    }

    /**
     * Picks sprites for the seventh phase from rows 2 and 0 (images 3 and 1). It follows the same
     * roll ranges as setupSixthPhase, with row 2 in place of row 5. Counts other than 1 to 3 leave
     * every field unchanged.
     */
    public final void setupSeventhPhase(int count) {
        switch (count) {
            case 1:
                enemyImages = new Image[1];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                // Rolls 50 to 99 give row 0, and rolls 0 to 49 give row 2.
                firstEnemyRow = roll >= 50 ? 0 : 2;
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                break;

            case 2:
                enemyImages = new Image[2];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                if (roll < 35) {
                    // Rolls 0 to 34 give two row-2 sprites, and rolls 35 to 69 give two row-0
                    // sprites.
                    firstEnemyRow = secondEnemyRow = 2;
                } else if (roll >= 35 && roll < 70) {
                    firstEnemyRow = secondEnemyRow = 0;
                } else {
                    // Rolls 70 to 99 give row 0 then row 2.
                    firstEnemyRow = 0;
                    secondEnemyRow = 2;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                break;

            case 3:
                enemyImages = new Image[3];
                roll = (UiHelper.random.nextInt() >>> 1) % 100;
                if (roll < 25) {
                    // Rolls 0 to 24 give three row-2 sprites, and rolls 25 to 49 give three row-0
                    // sprites.
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 2;
                } else if (roll >= 25 && roll < 50) {
                    firstEnemyRow = secondEnemyRow = thirdEnemyRow = 0;
                } else {
                    firstEnemyRow = 2;
                    // Rolls 50 to 74 give rows 2, 0, 0, and rolls 75 to 99 give rows 2, 2, 0.
                    secondEnemyRow = roll >= 50 && roll < 75 ? 0 : 2;
                    thirdEnemyRow = 0;
                }
                enemyImages[0] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[firstEnemyRow][0]).append(".png").toString());
                enemyImages[1] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[secondEnemyRow][0]).append(".png").toString());
                enemyImages[2] = UiHelper.loadImage((new StringBuffer()).append("/enemy/").append(spriteTable[thirdEnemyRow][0]).append(".png").toString());
                break;

            default:
                // As in the other phases, an out-of-range count keeps the earlier enemyImages and
                // row fields.
                return;
        }
    }
}

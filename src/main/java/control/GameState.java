package control;

import elements.Party;
import tools.SoundPlayer;
import ui.game.ItemInfo;

public final class GameState {

    public static int difficulty = 1;
    public static int screenHeight = 31;
    public static int score = 0;
    public static int timeLimit = 600;
    public static int lives = 5;
    public static int playerLevel = 5;
    public static int stage = 1;
    public static int hudOffset = 20;
    /**
     * This is evaluated once at class load from the values declared above: 75 + 10*0 + 5*5 = 100.
     * Later changes to difficulty or playerLevel do not update it.
     */
    public static int hudWidth = 75 + 10 * (difficulty - 1) + 5 * playerLevel;
    /**
     * 5 lives * 15 + 20 = 95. This is also fixed at class load.
     */
    public static int hudHeight = lives * 15 + hudOffset;
    /**
     * Integer division: difficulty 1 to 3 gives 1 row, and 4 to 6 gives 2.
     */
    public static int rowCount = (difficulty + 2) / 3;
    public static int speed = 5;
    public static int[] highScores = new int[8];

    public static int[] counters = {
        0, 0, 0, 0, 0, 0, 0
    };

    public static Party player = null;
    public static boolean paused = false;
    public static boolean gameOver = false;

    public static int level = 1;
    public static ItemInfo[] sprites = new ItemInfo[20];
    public static ItemInfo[] enemies = new ItemInfo[3];
    public static int[] bonusSlots = {
        0, 0, 0, 0
    };

    public static boolean soundOn = false;
    public static boolean musicOn = false;
    public static boolean vibrateOn = false;
    public static boolean tutorialShown = false;
    public static int storyFlag = 0;

    public static int worldIndex = 1;
    public static int areaIndex = 1;
    public static int tileX = 0;
    public static int tileY = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int pickupCount = 0;
    public static int keyCount = 0;
    public static SoundPlayer map = null;
    public static boolean bossActive = false;
    public static int timer = 0;
    public static int combo = 0;
    public static int multiplier = 0;
    public static boolean won = false;
    public static boolean lost = false;
    public static int tick = 0;
    public static int startLives = 2;
    public static int startTime = 61;
    public static int timeRemaining = 61;
}

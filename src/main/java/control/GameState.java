package control;

import elements.Party;
import tools.SoundPlayer;
import ui.game.ItemInfo;

public final class GameState {

    public static int heroLevel = 1;
    public static int maxExperience = 31;
    public static int experience = 0;
    public static int money = 600;
    public static int strength = 5;
    public static int vitality = 5;
    public static int worldMapNumber = 1;
    public static int baseMana = 20;
    /**
     * This is evaluated once at class load from the values declared above: 75 + 10*0 + 5*5 = 100.
     * Later changes to difficulty or playerLevel do not update it.
     */
    public static int health = 75 + 10 * (heroLevel - 1) + 5 * vitality;
    /**
     * 5 lives * 15 + 20 = 95. This is also fixed at class load.
     */
    public static int mana = strength * 15 + baseMana;
    /**
     * Integer division: difficulty 1 to 3 gives 1 row, and 4 to 6 gives 2.
     */
    public static int skillCount = (heroLevel + 2) / 3;
    public static int speed = 5;
    public static int[] savedPosition = new int[8];

    public static int[] stones = {
        0, 0, 0, 0, 0, 0, 0
    };

    public static Party player = null;
    public static boolean paused = false;
    public static boolean levelUpPending = false;

    public static int cartoonNumber = 1;
    public static ItemInfo[] bag = new ItemInfo[20];
    public static ItemInfo[] equipped = new ItemInfo[3];
    public static int[] bossStates = {
        0, 0, 0, 0
    };

    public static boolean restoringSave = false;
    public static boolean savedOnWorldMap = false;
    public static boolean vibrationRequested = false;
    public static boolean helpOrMenuOpen = false;
    public static int storyFlag = 0;

    public static int worldIndex = 1;
    public static int areaIndex = 1;
    public static int hiddenObjectStage = 0;
    public static int nightSceneState = 0;
    public static int storyStep = 0;
    public static int previousWorldMapNumber = 0;
    public static int returnWorldMapNumber = 0;
    public static int entryMode = 0;
    public static SoundPlayer musicPlayer = null;
    public static boolean musicEnabled = false;
    public static int rewardExperience = 0;
    public static int rewardMoney = 0;
    public static int multiplier = 0;
    public static boolean menuOpen = false;
    public static boolean sellRequested = false;
    public static int lastMoveResult = 0;
    public static int walkStep = 2;
    public static int healthBarLength = 61;
    public static int manaBarLength = 61;
}

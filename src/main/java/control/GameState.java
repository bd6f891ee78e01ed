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
     * Current health. It starts at the maximum for the declared heroLevel and vitality,
     * 75 + 10*0 + 5*5 = 100, evaluated once at class load; later changes to heroLevel or vitality
     * do not update it.
     */
    public static int health = 75 + 10 * (heroLevel - 1) + 5 * vitality;
    /**
     * Current mana. It starts at the maximum strength * 15 + baseMana = 5 * 15 + 20 = 95, also
     * fixed at class load.
     */
    public static int mana = strength * 15 + baseMana;
    /**
     * Spells known, one more every three levels: heroLevel 1 to 3 knows 1, and 4 to 6 knows 2.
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

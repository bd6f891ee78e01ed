/*
 * Runs a turn-based fight between one hero and either a boss or one to three regular enemies, all
 * drawn inside a 176×208 layout centred on the screen. enter is called repeatedly and does one
 * loading step per call until it returns true. After that, update advances the state machine by
 * one tick per call, render draws the current state, and keyPressed feeds the menus. Every state
 * shares the timer, animationCounter, shakeX and bobOffset fields and resets them before handing
 * over. Results go into GameState (health, mana, experience, money, bag, bossStates, stones), and
 * exitBattle or the canvas's returnToTitle leaves the fight.
 */
package ui.game;

import control.GameState;
import elements.Boss;
import elements.LevelStats;
import elements.TileLayer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.FrameRenderer;
import tools.KeyFlags;
import tools.ScreenSize;
import tools.SoundPlayer;
import tools.TextTables;
import tools.UiHelper;
import ui.Screen;

/**
 * Turn-based battle screen driven by the integer state: 1 command menu, 3 enemy steps in and
 * strikes, 4 the strike lands on the hero, 5 the hero's blow lands, 6 target choice, 7
 * not-enough-magic notice, 8 magic menu, 9 defeat, 10 item menu, 11 item use, 12 enemy steps back,
 * 13 and 14 hero steps out and back, 15 spell loading, 16 self spell, 17 rewards, 18 lingering
 * damage, 21 ending text. Almost every branch splits on bossFight: a boss fight keeps one Boss
 * in enemies, a regular fight keeps one to three rows in enemyStats.
 */
public final class BattleScreen extends Screen {
    /**
     * Stays 0 until the last step of enter sets it to 1. exitBattle puts it back to 0, and at 0
     * update and keyPressed do nothing.
     */
    private int state = 0;
    /**
     * render and the draw helpers read these by fixed index. 1 is the target arrow, 2 the small
     * damage digits, 3 the menu pointer, 4 the menu tile set, 5 the menu panel, 6 to 13 the HUD
     * and command icons, 16 the panel marker, and 17 and 18 the defeat screen. Any change to the
     * loading order in enter must keep these indices.
     */
    private Image[] images = null;
    private Image heroSprite = null;
    /**
     * In a boss fight enemies.drawX is the draw x, enemies.drawY the draw y, enemies.health the hit
     * points, enemies.attack the attack and enemies.defence the defence. A regular fight reads its
     * enemyImages and spriteTable instead.
     */
    private Boss enemies = null;
    /**
     * Rolled as 1 to 3 by setupEnemies. It picks the row positions[enemyCount − 1] and bounds
     * every loop over enemyStats. It stays 0 in a boss fight, so those loops then draw and change
     * nothing.
     */
    private int enemyCount = 0;
    /**
     * Shared by the self spells (from updateSkillLoad) and by a boss's strike (from
     * loadBossEffect). The end of each turn sets it back to null so the next load starts fresh.
     */
    private Image heroEffectImage = null;
    /**
     * Holds the attack spell effect drawn over the struck enemy in state 5. endTurn clears it when
     * the hero's turn is over.
     */
    private Image enemyEffectImage = null;
    private Image digitImage = null;
    /**
     * Number of 50-pixel frames in heroEffectImage. States that play it last twice this many
     * ticks.
     */
    private int heroEffectFrames = 0;
    private int heroEffectWidth = 0;
    private int heroEffectHeight = 0;
    private int enemyEffectWidth = 0;
    private int enemyEffectHeight = 0;
    /**
     * Frame count for the hero's blow in state 5. handleCommandKey sets 3 for a plain attack, and
     * updateSkillLoad sets the spell's count from skillStats.
     */
    private int enemyEffectFrames = 0;
    /**
     * Cursor of the four-command menu, 0 to 3. It stays at 2 while a chosen spell plays out, and
     * drawEnemyStatus uses that to decide whether to draw enemyEffectImage.
     */
    private int commandIndex = 0;
    /**
     * Progress counter for enter. Step 0 only advances it. Step 7 returns true without advancing,
     * so any later call repeats step 7 only.
     */
    private int initStep = 0;
    /**
     * Counts update calls and is the clock for every animation. A state entered with timer −2
     * waits two idle ticks: update skips its work at −2 and −1 and starts at 0. The counter wraps
     * to 0 after ten million.
     */
    private int timer = 0;
    /**
     * heroCount is 1, and nothing here changes this from 0.
     */
    private int heroIndex = 0;
    /**
     * Index into enemyStats and positions for the chosen enemy. endTurn resets it to 0 for the
     * next turn.
     */
    private int targetIndex = 0;
    /**
     * Spell cursor from 0 to skillCount − 1. It is 0 outside the magic menu, so 0 also stands for
     * a plain attack in dealDamage.
     */
    private int selectedIndex = 0;
    /**
     * The last single blow. In states 3 and 4 it is the damage to the hero, and in states 13 and 5
     * the damage to the target enemy.
     */
    private int damage = 0;
    /**
     * Mana cost of the chosen spell. A value of 0 means a plain attack, and handleTargetKey
     * branches on that. It is taken from mana in slideHero or finishSkillTurn.
     */
    private int cost = 0;
    /**
     * Health or mana actually restored by the last item, shown rising above the hero in state 11.
     */
    private int restoredAmount = 0;
    private int heroCount = 0;
    /**
     * Set by spells 5 and 7 to strike every living regular enemy. finishHeroTurn and
     * handleTargetKey clear it.
     */
    private boolean multiTarget = false;
    /**
     * Kept so keyPressed can call returnToTitle.
     */
    private GameCanvas canvas = null;
    /**
     * For each hero, x and y are the draw position, frameWidth and frameHeight the clip size.
     */
    private LevelStats[] heroes = null;
    private String[] skillNames = TextTables.skillNames;
    // pairs of {effect frames, mana cost} per skill
    private int[] skillStats = {3, 10, 5, 15, 4, 17, 6, 40, 7, 45, 6, 70, 4, 90, 7, 95, 5, 100};
    private String[] skillDescs = TextTables.skillDescriptions;
    private TextTables textHelper = null;
    /**
     * Built lazily by initTileMap the first time the item or magic menu opens. It is drawn behind
     * both menus.
     */
    private TileLayer tileMap = null;
    /**
     * Filled by createBoss and read by rollReward (item ids) and drawRewards (names). enter clears
     * it at each new fight.
     */
    private ItemInfo[] rewardItems = new ItemInfo[3];
    /**
     * Thirteen rows of eleven tile indices, drawn in 16×16 tiles from images[4]. Rows 9 to 12 are
     * all zero.
     */
    private final int[][] tileLayout = {{0, 1, 2, 3, 3, 3, 3, 3, 3, 4, 0}, {0, 5, 10, 10, 10, 10, 10, 10, 10, 8, 0},
            {0, 6, 10, 10, 10, 10, 10, 10, 10, 8, 0}, {0, 6, 10, 10, 10, 10, 10, 10, 10, 8, 0},
            {0, 9, 10, 10, 10, 10, 10, 10, 10, 8, 0}, {0, 13, 14, 15, 15, 15, 15, 15, 15, 16, 0},
            {0, 1, 2, 3, 3, 3, 3, 3, 3, 4, 0}, {0, 5, 10, 10, 10, 10, 10, 10, 10, 8, 0},
            {0, 13, 14, 15, 15, 15, 15, 15, 15, 16, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Horizontal margin that centres the 176-wide layout. The shift binds after the subtraction,
     * so a 240-wide screen gives (240 − 176) >> 1 = 32. A narrower screen gives a negative value.
     */
    private int offsetX = ScreenSize.screenWidth - 176 >> 1;
    /**
     * Vertical margin for the 208-high layout: a 320-high screen gives 56. Both margins are
     * declared before positions because field initializers run in order.
     */
    private int offsetY = ScreenSize.screenHeight - 208 >> 1;
    // enemy positions for one, two and three enemies
    private int[][] positions = {{30 + offsetX, 60 + offsetY}, {10 + offsetX, 20 + offsetY, 20 + offsetX, 80 + offsetY},
            {10 + offsetX, 20 + offsetY, 40 + offsetX, 60 + offsetY, 10 + offsetX, 100 + offsetY}};
    /**
     * Equals offsetX on a screen wider than 176 and stays 0 otherwise. Unlike offsetX, it is never
     * negative; it offsets menus, the HUD and the defeat screen.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * Vertical start of the HUD panel inside the layout. It is 80, or 74 on a 204-high screen so
     * the panel still fits.
     */
    private int panelTop = 80;
    /**
     * Loaded only on screens wider than 176, to fill the area around the centred layout.
     */
    private Image backImage = null;
    /**
     * Set by createBoss when a boss fight is chosen. It decides whether enemies or enemyStats
     * is read throughout.
     */
    public boolean bossFight = false;
    // per enemy: [1] hp, [2] attack, [3] defense, [4] width, [5] height
    private int[][] enemyStats = null;
    /**
     * Wrapped into textLines by endTurn and shown in state 21 when the world 17 boss falls.
     */
    public String endingText = "终于打败了罗宾森，世界恢复了和平。但是噩梦仍然没有结束，恶魔再次回到地狱。等待着下一次入侵的机会。";
    /**
     * Lines of endingText wrapped to the screen width less 16 pixels. render draws them one font
     * line apart.
     */
    public Vector textLines = null;
    /**
     * Page of the magic menu, starting at 1. Each page holds two spells.
     */
    private int page = 1;
    private int maxPage = 1;
    /**
     * Item names copied from rewardItems by drawRewards each frame before it draws them.
     */
    private String[] rewardTexts = {"", "", ""};
    /**
     * Bottom-left anchor point for a self spell effect. slideHero and updateSkillLoad set it so
     * the 50-pixel effect centres on the hero's frame.
     */
    private int heroEffectX = 0;
    private int heroEffectY = 0;
    /**
     * How far the acting regular enemy has stepped toward the hero. It grows in 12-pixel steps to
     * 24 and shrinks back to 0 in state 12.
     */
    private int advance = 0;
    /**
     * The enemy taking its turn in states 3, 4 and 12. The value 10 marks a finished round.
     */
    private int enemyIndex = 0;
    /**
     * Horizontal shake: ±3 for a boss winding up, ±5 for the hero or an enemy being struck. The
     * value alternates sign each tick.
     */
    private int shakeX = 0;
    /**
     * Set by setUnitPosition just before an enemy is drawn. In a boss fight it is left unchanged.
     */
    private int unitX = 0;
    private int unitY = 0;
    // per slot: [0] target enemy, [1] turns elapsed, [2] damage per turn
    private int[][] lingeringSlots = null;
    /**
     * A frame index in the animated states, a scroll offset in the menus, and −1 just before an
     * effect starts.
     */
    private int animationCounter = 0;
    /**
     * timer % 3, so it cycles 0, 1, 2. It bobs arrows and pointers and gates the critical-hit
     * numbers.
     */
    private int bobOffset = 0;
    /**
     * Hero's x offset while stepping out and back, from 0 down to −24.
     */
    private int attackShift = 0;
    /**
     * Set to −2 when state 18 follows an item use instead of an attack. Otherwise 0.
     */
    private int itemTurnMark = 0;
    /**
     * Which bar the last item refilled: 0 for health, 1 for mana. It is passed to updateStatBar in
     * state 11.
     */
    private int restoredBar = -1;
    /**
     * Count of leading non-null bag slots, capped at 15 by recountItems. It bounds cursor movement
     * in the item menu.
     */
    private int itemCount = 0;
    private int pageCount = 0;
    /**
     * Index into GameState.bag under the item pointer. It is 0 to itemCount − 1, and cursorPage is
     * the page showing it.
     */
    private int cursor = 0;
    private int cursorPage = 1;
    /**
     * Whether the last blow was doubled. It switches the damage number to the large digitImage
     * glyphs.
     */
    private boolean critical = false;
    /**
     * Set when an enemy's blow misses, so state 4 shows the miss text instead of damage.
     * updateHeroHit clears it.
     */
    private boolean missed = false;
    // 1000 marks an enemy that was already dead
    private int[] hitDamage = {0, 0, 0};
    /**
     * False while the escape-failure notice shows. keyPressed ignores keys then, and render sets
     * it back to true when the notice ends.
     */
    private boolean escapeSucceeded = true;
    /**
     * Extra attack rolled by startSkill for spells 3 to 8 and added in dealDamage and
     * dealMultiDamage.
     */
    private int skillPower = 0;
    /**
     * Extra defence from self spell 1. startAttack clears it once skillActive[1] is back to −1.
     */
    private int bonusDefence = 0;
    /**
     * Extra miss chance out of 10000 from self spell 2. getMissChance clears it once the spell has
     * lapsed.
     */
    private int bonusDodge = 0;
    /**
     * Round counters for self spells 0, 1 and 2. A value of −1 means inactive, and startSkill sets
     * 0. tickSkillTimers counts up and clears the entry at 4, so a cast lasts four enemy rounds.
     */
    private int[] skillActive = {-1, -1, -1};

    public BattleScreen(GameCanvas gameCanvas) {
        this.canvas = gameCanvas;
    }

    /**
     * Spreads loading over several frames: each call does one step and returns false until the
     * command menu is ready.
     */
    public final boolean enter() {
        switch (this.initStep) {
            case 1:
                // On a larger screen the layout is centred and a full-screen backdrop fills the
                // margin.
                if (ScreenSize.screenWidth > 176) {
                    this.originX = (ScreenSize.screenWidth - 176) / 2;
                    this.backImage = UiHelper.loadImage("/menu/back_240x320.png");
                }

                if (ScreenSize.screenHeight > 208) {
                    this.originY = (ScreenSize.screenHeight - 208) / 2;
                }

                if (ScreenSize.screenHeight == 204) {
                    this.panelTop = 74;
                }

                // One hero at 130, 60 within the layout. drawHud reads its maxHealth and maxMana.
                this.heroCount = 1;
                this.heroes = new LevelStats[this.heroCount];
                this.heroes[0] = new LevelStats(130 + this.offsetX, 60 + this.offsetY, 36, 36, 5, new int[]{2}, 4, 1, 3, 0);
                // Reward items from an earlier boss fight must not carry into this one;
                // createBoss refills them.
                if (this.rewardItems != null) {
                    for (int i = 0; i < this.rewardItems.length; ++i) {
                        this.rewardItems[i] = null;
                    }
                }
                break;
            case 2:
                // Order matters here. createBoss sets bossFight for a boss, and
                // setupEnemies then does nothing.
                this.createBoss();
                this.setupEnemies();
                break;
            case 3:
                // Bosses have no enemyStats. initEnemyStats copies the spriteTable rows that
                // setupEnemies filled in step 2.
                if (!this.bossFight) {
                    this.initEnemyStats();
                }
                break;
            case 4:
                this.heroSprite = UiHelper.loadImage("/game/heroAction.png");
                // 19 slots: 0 to 10 are filled here and 11 to 18 in step 5. images[0], the arena
                // background, is loaded only for entryMode 3 or 5.
                this.images = new Image[19];
                if (GameState.entryMode == 3) {
                    this.images[0] = UiHelper.loadImage("/game/fightBack_2.png");
                } else if (GameState.entryMode == 5) {
                    this.images[0] = UiHelper.loadImage("/game/fightBack_1.png");
                }

                this.images[1] = UiHelper.loadImage("/game/arrowhead.png");
                this.images[2] = UiHelper.loadImage("/game/hpNum1.png");
                this.images[3] = UiHelper.loadImage("/uiShop/uiPointer.png");
                this.images[4] = UiHelper.loadImage("/ui/ui_6.png");
                this.images[5] = UiHelper.loadImage("/ui/ui_3.png");
                this.images[6] = UiHelper.loadImage("/ui/uiPro_14.png");
                this.images[7] = UiHelper.loadImage("/ui/ui_5.png");
                this.images[8] = UiHelper.loadImage("/ui/ui_1.png");
                this.images[9] = UiHelper.loadImage("/ui/ui_10.png");
                this.images[10] = UiHelper.loadImage("/ui/ui_0.png");
                break;
            case 5:
                this.images[11] = UiHelper.loadImage("/ui/ui_4.png");
                this.images[12] = UiHelper.loadImage("/ui/ui_2.png");
                this.images[13] = UiHelper.loadImage("/ui/ui_8.png");
                this.images[14] = UiHelper.loadImage("/game/dead.png");
                this.images[15] = UiHelper.loadImage("/game/uiBack.png");
                this.images[16] = UiHelper.loadImage("/game/321.png");
                this.images[17] = UiHelper.loadImage("/ui/ui_7.png");
                this.images[18] = UiHelper.loadImage("/game/shibai.png");
                this.digitImage = UiHelper.loadImage("/game/hpNum0.png");
                break;
            case 6:
                // With musicEnabled, the battle music starts. The previous player is stopped and
                // released first so only one plays.
                if (GameState.musicEnabled) {
                    if (GameState.musicPlayer != null) {
                        GameState.musicPlayer.stop();
                        GameState.musicPlayer.release();
                        GameState.musicPlayer = null;
                    }

                    GameState.musicPlayer = new SoundPlayer("/sound/2.mid", 0, -1);
                    GameState.musicPlayer.play();
                }
                break;
            case 7:
                this.multiTarget = false;
                this.critical = false;
                // After this step, the first update sees state 1 and the command menu is live.
                this.textHelper = new TextTables();
                this.commandIndex = 0;
                this.state = 1;
                // Both bars are worked out from current health and mana before the first frame, so
                // the HUD is right from the start.
                updateStatBar(0);
                updateStatBar(1);
                // Lingering damage slots exist only from hero level 25, and −1 marks a free slot.
                // State 18, which reads them, is entered only from hero level 25.
                if (GameState.heroLevel >= 25) {
                    this.lingeringSlots = new int[3][3];

                    for (int i = 0; i < this.lingeringSlots.length; ++i) {
                        for (int j = 0; j < this.lingeringSlots[0].length; ++j) {
                            this.lingeringSlots[i][j] = -1;
                        }
                    }
                }

                return true;
            default:
                break;
        }

        ++this.initStep;
        return false;
    }

    /**
     * Picks the boss from the first bossStates entry equal to 1, checked in order 0 to 3. The
     * first three bosses also fill reward items, three of them for entry 2. If no entry is 1 the
     * fight stays regular and bossFight stays false. At hero level 10 the entry-0 boss gets
     * 750 and 60 as its third and fourth arguments.
     */
    private void createBoss() {
        if (GameState.bossStates[0] == 1) {
            // The fifth argument follows the hero's own defence. For the entry-0 boss, vitality 10
            // and equipped[1].defence 5 give 15; the later bosses add a fixed 20, 41 or 60 on top.
            if (GameState.equipped[1] != null) {
                this.enemies = new Boss(20 + this.offsetX, 60 + this.offsetY, GameState.heroLevel * 70 + 50, GameState.heroLevel * 3 + 30, GameState.vitality + GameState.equipped[1].defence, 0);
            } else {
                this.enemies = new Boss(20 + this.offsetX, 60 + this.offsetY, GameState.heroLevel * 70 + 50, GameState.heroLevel * 3 + 30, GameState.vitality, 0);
            }

            this.rewardItems[0] = new ItemInfo(40, 1);
        } else if (GameState.bossStates[1] == 1) {
            if (GameState.equipped[1] != null) {
                this.enemies = new Boss(20 + this.offsetX, 60 + this.offsetY, GameState.heroLevel * 80, GameState.heroLevel * 3 + 50, GameState.vitality + GameState.equipped[1].defence + 20, 1);
            } else {
                this.enemies = new Boss(20 + this.offsetX, 60 + this.offsetY, GameState.heroLevel * 80, GameState.heroLevel * 3 + 50, GameState.vitality + 20, 1);
            }

            this.rewardItems[0] = new ItemInfo(43, 1);
        } else if (GameState.bossStates[2] == 1) {
            if (GameState.equipped[1] != null) {
                this.enemies = new Boss(20 + this.offsetX, 60 + this.offsetY, GameState.heroLevel * 90, GameState.heroLevel * 3 + 70, GameState.vitality + GameState.equipped[1].defence + 41, 2);
            } else {
                this.enemies = new Boss(20 + this.offsetX, 60 + this.offsetY, GameState.heroLevel * 90, GameState.heroLevel * 3 + 70, GameState.vitality + 41, 2);
            }

            this.rewardItems[0] = new ItemInfo(44, 1);
            this.rewardItems[1] = new ItemInfo(45, 1);
            this.rewardItems[2] = new ItemInfo(46, 1);
        } else if (GameState.bossStates[3] == 1) {
            if (GameState.equipped[1] != null) {
                this.enemies = new Boss(20 + this.offsetX, 60 + this.offsetY, GameState.heroLevel * 100 + 100, GameState.heroLevel * 3 + 100, GameState.vitality + GameState.equipped[1].defence + 60, 3);
            } else {
                this.enemies = new Boss(20 + this.offsetX, 60 + this.offsetY, GameState.heroLevel * 100 + 100, GameState.heroLevel * 3 + 100, GameState.vitality + 60, 3);
            }
        } else {
            return;
        }

        // Reached only after a boss was built. The else branch returns first, so a regular fight
        // keeps bossFight false.
        this.bossFight = true;
    }

    /**
     * Regular fights only. Rolls one to three enemies and lets entryMode and worldIndex choose
     * which set the Boss fills. entryMode 3 maps world groups to sets; entryMode 5 always uses the
     * first set.
     */
    private void setupEnemies() {
        if (!this.bossFight) {
            this.enemies = new Boss();
            // The unsigned shift clears the sign bit, so the remainder is 0 to 2 and enemyCount is
            // 1 to 3. Every other roll in this class uses the same form.
            this.enemyCount = (UiHelper.random.nextInt() >>> 1) % 3 + 1;
            // In entryMode 3, world indices not listed below call no setup method.
            if (GameState.entryMode == 3) {
                switch (GameState.worldIndex) {
                    case 3:
                    case 7:
                    case 8:
                        this.enemies.setupThirdPhase(this.enemyCount);
                        return;
                    case 4:
                    case 5:
                    case 6:
                        this.enemies.setupSecondPhase(this.enemyCount);
                        return;
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                        this.enemies.setupFifthPhase(this.enemyCount);
                        return;
                    case 14:
                    case 15:
                    case 16:
                        this.enemies.setupFourthPhase(this.enemyCount);
                        return;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        this.enemies.setupSixthPhase(this.enemyCount);
                        return;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        this.enemies.setupSeventhPhase(this.enemyCount);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (GameState.entryMode == 5) {
                this.enemies.setupFirstPhase(this.enemyCount);
            }
        }
    }

    /**
     * Builds one row of six values per enemy, taken from spriteTable at the row indices
     * firstEnemyRow, secondEnemyRow and thirdEnemyRow. It then rolls the two reward amounts. On
     * victory GameState.rewardExperience is added to experience and GameState.rewardMoney to money.
     */
    private void initEnemyStats() {
        // One row per enemy. Each row is a copy, so damage written here leaves spriteTable
        // unchanged.
        this.enemyStats = new int[this.enemyCount][6];

        // Row 0 takes firstEnemyRow, row 1 secondEnemyRow and row 2 thirdEnemyRow. Only rows below
        // enemyCount exist.
        for (int i = 0; i < this.enemyCount; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (i == 0) {
                    this.enemyStats[i][j] = this.enemies.spriteTable[this.enemies.firstEnemyRow][j];
                } else if (i == 1) {
                    this.enemyStats[i][j] = this.enemies.spriteTable[this.enemies.secondEnemyRow][j];
                } else if (i == 2) {
                    this.enemyStats[i][j] = this.enemies.spriteTable[this.enemies.thirdEnemyRow][j];
                }
            }
        }

        // Cleared first so that an enemyCount outside 1 to 3 yields no reward.
        GameState.rewardExperience = 0;
        GameState.rewardMoney = 0;
        // One enemy gives 5 to 8 and 4 to 13. Three enemies give 13 to 17 below hero level 5 and
        // 12 to 18 from hero level 5 on.
        if (GameState.heroLevel < 5) {
            switch (this.enemyCount) {
                case 1:
                    GameState.rewardExperience = (UiHelper.random.nextInt() >>> 1) % 4 + 5;
                    GameState.rewardMoney = (UiHelper.random.nextInt() >>> 1) % 10 + 4;
                    return;
                case 2:
                    // Two enemies give 8 to 11 experience below level 5 and 8 to 12 from level 5
                    // on. Money is 30 to 79 at any level.
                    GameState.rewardExperience = (UiHelper.random.nextInt() >>> 1) % 4 + 8;
                    GameState.rewardMoney = (UiHelper.random.nextInt() >>> 1) % 50 + 30;
                    return;
                case 3:
                    GameState.rewardExperience = (UiHelper.random.nextInt() >>> 1) % 5 + 13;
                    GameState.rewardMoney = (UiHelper.random.nextInt() >>> 1) % 70 + 30;
                    return;
                default:
                    return;
            }
        } else {
            switch (this.enemyCount) {
                case 1:
                    GameState.rewardExperience = (UiHelper.random.nextInt() >>> 1) % 4 + 5;
                    GameState.rewardMoney = (UiHelper.random.nextInt() >>> 1) % 10 + 4;
                    return;
                case 2:
                    GameState.rewardExperience = (UiHelper.random.nextInt() >>> 1) % 5 + 8;
                    GameState.rewardMoney = (UiHelper.random.nextInt() >>> 1) % 50 + 30;
                    return;
                case 3:
                    GameState.rewardExperience = (UiHelper.random.nextInt() >>> 1) % 7 + 12;
                    GameState.rewardMoney = (UiHelper.random.nextInt() >>> 1) % 70 + 30;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Called on opening either menu. Later calls reuse the built layer until release resets it.
     */
    private void initTileMap() {
        if (this.tileMap == null) {
            this.tileMap = new TileLayer(this.images[4], 16, 16);
            this.tileMap.setLayout(this.tileLayout);
        }
    }

    /**
     * Paints back to front on a black clear: the backdrop, the arena, the HUD, the command icons,
     * the hero and the enemies, then one overlay for the current state.
     */
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // The ending text replaces the whole scene. Each line is drawn at x 8, one fontLineHeight
        // below the previous line.
        if (this.state == 21) {
            g.setColor(-1);

            for (int line = 0; line < this.textLines.size(); ++line) {
                UiHelper.drawShadowText(g, (String) this.textLines.elementAt(line), 0, -1, UiHelper.font, 8, line * UiHelper.fontLineHeight, 20);
            }
            return;
        }

        // The backdrop is drawn only when the layout is centred with a margin and the image was
        // loaded.
        if ((this.originX > 0 || this.originY > 0) && this.backImage != null) {
            g.drawImage(this.backImage, 0, 0, 20);
        }

        // Anchor 3 centres the background on centerX, centerY.
        g.drawImage(this.images[0], ScreenSize.centerX, ScreenSize.centerY, 3);
        this.drawHud(g);
        this.drawCommandIcons(g);
        this.drawHero(g);
        this.drawEnemies(g);
        // The reward box is the last thing drawn in state 17. The escape notice and the state
        // overlays are skipped.
        if (this.state == 17) {
            this.drawRewards(g);
            return;
        }

        // The notice appears from tick 3. render, not update, ends it at tick 15 by handing the
        // turn to the enemies in state 3, so a failed escape costs the hero's turn.
        if (!this.escapeSucceeded && this.timer > 2) {
            drawEscapeFail(g);
            if (this.timer >= 15) {
                this.timer = 0;
                this.state = 3;
                this.escapeSucceeded = true;
            }
        }

        switch (this.state) {
            case 1:
                // In the command menu, the arrow bobs above the hero to show whose turn it is.
                g.drawImage(this.images[1], this.heroes[this.heroIndex].x + 20, this.heroes[this.heroIndex].y - this.bobOffset, 33);
                break;
            case 6:
                if (this.bossFight) {
                    if (this.enemies.health > 0) {
                        g.drawImage(this.images[1], this.enemies.drawX + 25, this.enemies.drawY - 15 - this.bobOffset, 20);
                    }
                } else {
                    this.drawTargetArrow(g);
                }
                break;
            case 7:
                this.drawNotEnoughMagic(g);
                break;
            case 8:
                this.drawMenuFrame(g);
                this.drawMagicMenu(g);
                break;
            case 9:
                // The defeat screen is drawn again here, on top of the enemies drawn earlier in
                // this frame.
                this.drawHero(g);
                break;
            case 10:
                this.drawMenuFrame(g);
                this.drawItemMenu(g);
                break;
            case 15:
                this.drawSkillName(g);
                break;
            case 16:
                this.drawSelfSpellEffect(g);
                break;
            case 18:
                this.drawPendingDamage(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a bordered box around the centred text: three filled rectangles, each one pixel
     * smaller on every side than the last. Anchor 17 centres the string horizontally at its top
     * edge.
     */
    private static void drawEscapeFail(Graphics g) {
        String text = "逃跑失败";
        int textWidth = UiHelper.font.stringWidth(text);
        int textHeight = UiHelper.font.getHeight();
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        int boxX = ScreenSize.centerX - textWidth / 2;
        int boxY = ScreenSize.centerY - textHeight / 2;
        g.setColor(837120);
        g.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
        g.setColor(0, 128, 128);
        g.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
        g.setColor(6684672);
        g.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        g.drawString(text, ScreenSize.centerX, boxY, 17);
    }

    /**
     * Shows two spells per page: page p lists indices 2(p − 1) and 2p − 1, capped at skillCount,
     * so page 3 shows 4 and 5. The cost and description scroll left inside a 108×32 window as
     * update case 8 lowers animationCounter by 2, down to −220.
     */
    private void drawMagicMenu(Graphics g) {
        // The loop covers at most two indices. Page 2 with skillCount 3, for example, shows only
        // index 2.
        for (int skill = (this.page - 1) * 2; (skill <= this.page * 2 - 1) && (skill < GameState.skillCount); ++skill) {
            int row = skill - (this.page - 1) * 2;
            // Each row is 30 pixels below the previous, centred on x 88 of the layout.
            UiHelper.drawTextCentered(g, this.skillNames[skill], 100, -1, UiHelper.font, 88 + this.originX, this.originY + 24 + row * 30);
        }

        g.setClip(40 + this.originX, 104 + this.originY, 108, 32);
        UiHelper.drawShadowText(g, "魔法值：- " + this.skillStats[this.selectedIndex * 2 + 1] + "     效果：" + this.skillDescs[this.selectedIndex], 200, -1, UiHelper.font, 150 + this.originX + this.animationCounter, 108 + this.originY, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // selectedIndex % 2 is the row on the current page. Index 5 puts the pointer 30 pixels
        // below the first row.
        g.drawImage(this.images[3], 95 + this.originX, 32 + this.originY + this.selectedIndex % 2 * 30 + this.bobOffset, 20);
    }

    /**
     * The box waits until tick 4 of state 17. It has five lines for the entry-2 boss (two amounts
     * and three items), three for the other item-giving bosses and two for a regular fight.
     */
    private void drawRewards(Graphics g) {
        // Timer values 0 to 3 of state 17 draw no box, so the reward appears a few ticks after the
        // last blow.
        if (this.timer > 3) {
            g.setFont(UiHelper.font);
            // The box width is sized to the experience line only.
            int boxWidth = UiHelper.font.stringWidth("获得" + GameState.rewardExperience + "点经验");
            int lineCount;
            if (this.bossFight) {
                if (GameState.bossStates[2] == 1) {
                    lineCount = 5;
                } else {
                    lineCount = 3;
                }
            } else {
                lineCount = 2;
            }

            int boxHeight = UiHelper.font.getHeight() * lineCount;
            int boxX = ScreenSize.centerX - boxWidth / 2;
            // boxHeight / lineCount is one font height, so the box starts one line above the
            // screen centre whatever the line count.
            int boxY = ScreenSize.centerY - boxHeight / lineCount;

            g.setColor(837120);
            g.fillRect(boxX - 10, boxY - 4, boxWidth + 20, boxHeight + 8);
            g.setColor(16776960);
            g.fillRect(boxX - 9, boxY - 3, boxWidth + 18, boxHeight + 6);
            g.setColor(0, 128, 128);
            g.fillRect(boxX - 8, boxY - 2, boxWidth + 16, boxHeight + 4);
            g.setColor(16777215);
            // The boss texts test bossStates for 1. recordBossVictory sets that entry to 2 at tick
            // 12, after which only the box remains. The entry-3 boss draws no text at all.
            if (this.bossFight) {
                // Boss rewards for entries 0 and 1 are drawn as three lines, and for entry 2 as
                // five lines.
                if (GameState.bossStates[0] != 1 && GameState.bossStates[1] != 1) {
                    if (GameState.bossStates[2] != 1) {
                        return;
                    }

                    this.rewardTexts[0] = this.rewardItems[0].name;
                    this.rewardTexts[1] = this.rewardItems[1].name;
                    this.rewardTexts[2] = this.rewardItems[2].name;
                    g.drawString("获得" + GameState.rewardExperience + "点经验", ScreenSize.centerX, ScreenSize.centerY - 25, 17);
                    g.drawString("获得" + GameState.rewardMoney + "个金币", ScreenSize.centerX, ScreenSize.centerY - 25 + UiHelper.font.getHeight(), 17);
                    g.drawString("获得" + this.rewardTexts[0], ScreenSize.centerX, ScreenSize.centerY - 25 + UiHelper.font.getHeight() * 2, 17);
                    g.drawString("获得" + this.rewardTexts[1], ScreenSize.centerX, ScreenSize.centerY - 25 + UiHelper.font.getHeight() * 3, 17);
                    g.drawString("获得" + this.rewardTexts[2], ScreenSize.centerX, ScreenSize.centerY - 25 + UiHelper.font.getHeight() * 4, 17);
                } else {
                    this.rewardTexts[0] = this.rewardItems[0].name;
                    g.drawString("获得" + GameState.rewardExperience + "点经验", ScreenSize.centerX, ScreenSize.centerY - 15, 17);
                    g.drawString("获得" + GameState.rewardMoney + "个金币", ScreenSize.centerX, ScreenSize.centerY - 15 + UiHelper.font.getHeight(), 17);
                    g.drawString("获得" + this.rewardTexts[0], ScreenSize.centerX, ScreenSize.centerY - 15 + UiHelper.font.getHeight() * 2, 17);
                }
            } else {
                g.drawString("获得" + GameState.rewardExperience + "点经验", ScreenSize.centerX, ScreenSize.centerY - 16, 17);
                g.drawString("获得" + GameState.rewardMoney + "个金币", ScreenSize.centerX, ScreenSize.centerY - 16 + UiHelper.font.getHeight(), 17);
            }
        }
    }

    /**
     * Skips tick 4 of state 7 only, giving one blank frame in the notice.
     */
    private void drawNotEnoughMagic(Graphics g) {
        if (this.timer != 4) {
            UiHelper.drawShadowText(g, "魔法值不足", 200, -1, UiHelper.font, ScreenSize.centerX - 5, this.originY + 35, 20);
        }
    }

    /**
     * Shows the chosen spell's name during the loading state and skips tick 4 the same way.
     */
    private void drawSkillName(Graphics g) {
        if (this.timer != 4) {
            UiHelper.drawShadowText(g, this.skillNames[this.selectedIndex], 200, -1, UiHelper.font, ScreenSize.centerX - 5, ScreenSize.centerY - 70, 20);
        }
    }

    /**
     * Clips a 50-pixel frame above heroEffectY. Anchor 36 (bottom-left) hangs the strip from
     * heroEffectY, and animationCounter × 50 chooses the frame. animationCounter starts at −1,
     * which places the strip right of the clip, so nothing shows before the first frame.
     */
    private void drawSelfSpellEffect(Graphics g) {
        g.setClip(this.heroEffectX, this.heroEffectY - this.heroEffectHeight, this.heroEffectWidth, this.heroEffectHeight);
        g.drawImage(this.heroEffectImage, this.heroEffectX - this.animationCounter * 50, this.heroEffectY, 36);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * Points at the chosen enemy in state 6, or at every living enemy when the spell hits all of
     * them.
     */
    private void drawTargetArrow(Graphics g) {
        int arrowX;
        int arrowY;
        if (this.bossFight) {
            if (this.enemies.health <= 0) {
                return;
            }

            arrowX = this.enemies.drawX + 15;
            arrowY = this.enemies.drawY;
        } else {
            if (this.multiTarget) {
                for (int i = 0; i < this.enemyCount; ++i) {
                    // With multiTarget, each enemy that still has hit points gets its own bobbing
                    // arrow.
                    if (this.enemyStats[i][1] > 0) {
                        g.drawImage(this.images[1], this.positions[this.enemyCount - 1][i * 2] + 15, this.positions[this.enemyCount - 1][i * 2 + 1] - 15 - this.bobOffset, 20);
                    }
                }

                return;
            }

            // A dead target gets no arrow. update case 6 moves targetIndex on before the next
            // frame.
            if (this.enemyStats[this.targetIndex][1] <= 0) {
                return;
            }

            arrowX = this.positions[this.enemyCount - 1][this.targetIndex * 2] + 15;
            arrowY = this.positions[this.enemyCount - 1][this.targetIndex * 2 + 1];
        }

        g.drawImage(this.images[1], arrowX, arrowY - 15 - this.bobOffset, 20);
    }

    private void drawEnemies(Graphics g) {
        if (EventScreen.isTampered1()) {
            return;
        }
        // States 5 and 20 hand over to drawEnemyStatus, which adds the shake, the spell effect and
        // the damage numbers.
        if (this.state != 5 && this.state != 20) {
            // During an enemy's turn (states 3, 12 and 4), only the acting regular enemy is drawn
            // offset by advance.
            if (this.state == 3 || this.state == 12 || this.state == 4) {
                // A dead boss drops into the loop below, which draws nothing because enemyCount is
                // 0 in a boss fight.
                if (this.bossFight && this.enemies.health > 0) {
                    g.drawImage(this.enemies.image, this.enemies.drawX + this.shakeX, this.enemies.drawY, 20);
                    return;
                }

                for (int i = 0; i < this.enemyCount; ++i) {
                    if (i == this.enemyIndex) {
                        if (this.enemyStats[this.enemyIndex][1] > 0) {
                            g.drawImage(this.enemies.enemyImages[this.enemyIndex], this.positions[this.enemyCount - 1][this.enemyIndex * 2] + this.advance, this.positions[this.enemyCount - 1][this.enemyIndex * 2 + 1], 20);
                        }
                    } else if (this.enemyStats[i][1] > 0) {
                        g.drawImage(this.enemies.enemyImages[i], this.positions[this.enemyCount - 1][i * 2], this.positions[this.enemyCount - 1][i * 2 + 1], 20);
                    }
                }
            } else if (this.bossFight) {
                if (this.enemies.health > 0) {
                    g.drawImage(this.enemies.image, this.enemies.drawX + this.shakeX, this.enemies.drawY, 20);
                }
            } else {
                for (int i = 0; i < this.enemyCount; ++i) {
                    if (this.enemyStats[i][1] > 0) {
                        g.drawImage(this.enemies.enemyImages[i], this.positions[this.enemyCount - 1][i * 2], this.positions[this.enemyCount - 1][i * 2 + 1], 20);
                    }
                }
            }
            return;
        }
        this.drawEnemyStatus(g);
    }

    /**
     * In state 4 it shows the damage to the hero, and in state 11 the amount restored. Both
     * numbers rise one pixel per tick.
     */
    private void drawHeroDamage(Graphics g) {
        if (EventScreen.isTampered0()) {
            return;
        }
        if (this.state == 4) {
            // The 9×10 cell taken 99 pixels into images[2] is drawn just left of the number. It
            // sits closer for one digit than for two.
            if (this.damage < 10) {
                g.setClip(this.heroes[this.heroIndex].x + 10, this.heroes[this.heroIndex].y - 10 - this.timer, 9, 10);
                g.drawImage(this.images[2], this.heroes[this.heroIndex].x + 10 - 99, this.heroes[this.heroIndex].y - 10 - this.timer, 20);
            } else {
                g.setClip(this.heroes[this.heroIndex].x - 5, this.heroes[this.heroIndex].y - 10 - this.timer, 9, 10);
                g.drawImage(this.images[2], this.heroes[this.heroIndex].x - 5 - 99, this.heroes[this.heroIndex].y - 10 - this.timer, 20);
            }

            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            UiHelper.drawNumber(g, this.images[2], 9, 10, this.heroes[this.heroIndex].x + 25, this.heroes[this.heroIndex].y - this.timer, this.damage);
        } else if (this.state == 11) {
            // Restoration uses the cell 90 pixels into images[2] instead, with the same placement.
            if (this.restoredAmount < 10) {
                g.setClip(this.heroes[this.heroIndex].x + 10, this.heroes[this.heroIndex].y - 10 - this.timer, 9, 10);
                g.drawImage(this.images[2], this.heroes[this.heroIndex].x + 10 - 90, this.heroes[this.heroIndex].y - 10 - this.timer, 20);
            } else {
                g.setClip(this.heroes[this.heroIndex].x - 5, this.heroes[this.heroIndex].y - 10 - this.timer, 9, 10);
                g.drawImage(this.images[2], this.heroes[this.heroIndex].x - 5 - 90, this.heroes[this.heroIndex].y - 10 - this.timer, 20);
            }

            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            UiHelper.drawNumber(g, this.images[2], 9, 10, this.heroes[this.heroIndex].x + 25, this.heroes[this.heroIndex].y - this.timer, this.restoredAmount);
        }
    }

    /**
     * The hero sprite is a strip of 36-pixel frames clipped to the hero box. Idle uses the frame
     * 144 pixels in, the step-out states use frame animationCounter, and states 5 and 18 draw frame
     * 0 shifted 24 pixels forward, where the step-out ended. State 9 replaces the hero with the
     * defeat screen.
     */
    private void drawHero(Graphics g) {
        // The defeat screen blanks the layout and centres images[18] in it.
        if (this.state == 9) {
            g.setColor(0);
            g.fillRect(this.originX, this.originY, 176, 208);
            if (this.images[18] != null && this.images[17] != null) {
                g.drawImage(this.images[18], 88 + this.originX, 102 + this.originY, 3);
                if (this.timer % 8 != 0) {
                    FrameRenderer.drawFrameGrid(g, this.images[17], 0, 0, 26, 13, this.originX + 148, this.originY + this.panelTop + 115);
                }
            }
            return;
        }

        // States 13 and 14 animate the step-out and step-back. Every other state draws a fixed
        // frame.
        if (this.state != 13 && this.state != 14) {
            if (this.state == 4) {
                // A miss shows the miss text and frame 0, shifted 10 pixels forward with no shake.
                if (!this.missed) {
                    this.drawHeroSprite(g);
                    this.drawHeroDamage(g);
                } else {
                    UiHelper.drawShadowText(g, "未命中", 200, -1, UiHelper.font, this.heroes[this.heroIndex].x - 30, this.heroes[this.heroIndex].y - 20, 20);
                    g.setClip(this.heroes[this.heroIndex].x + 10, this.heroes[this.heroIndex].y, this.heroes[this.heroIndex].frameWidth, this.heroes[this.heroIndex].frameHeight);
                    g.drawImage(this.heroSprite, this.heroes[this.heroIndex].x + 10, this.heroes[this.heroIndex].y, 20);
                }
            } else if (this.state == 11) {
                g.setClip(this.heroes[this.heroIndex].x, this.heroes[this.heroIndex].y, this.heroes[this.heroIndex].frameWidth, this.heroes[this.heroIndex].frameHeight);
                g.drawImage(this.heroSprite, this.heroes[this.heroIndex].x, this.heroes[this.heroIndex].y, 20);
                this.drawHeroDamage(g);
            } else if ((this.state == 5 || this.state == 18) && this.itemTurnMark != -2) {
                g.setClip(this.heroes[this.heroIndex].x - 24, this.heroes[this.heroIndex].y, this.heroes[this.heroIndex].frameWidth, this.heroes[this.heroIndex].frameHeight);
                g.drawImage(this.heroSprite, this.heroes[this.heroIndex].x - 24, this.heroes[this.heroIndex].y, 20);
            } else {
                g.setClip(this.heroes[this.heroIndex].x, this.heroes[this.heroIndex].y, this.heroes[this.heroIndex].frameWidth, this.heroes[this.heroIndex].frameHeight);
                // Shifting the strip left by 144 shows the fifth frame through the hero's clip.
                g.drawImage(this.heroSprite, this.heroes[this.heroIndex].x - 144, this.heroes[this.heroIndex].y, 20);
            }
        } else {
            g.setClip(this.heroes[this.heroIndex].x + this.attackShift, this.heroes[this.heroIndex].y, this.heroes[this.heroIndex].frameWidth, this.heroes[this.heroIndex].frameHeight);
            // Frame animationCounter is shown through a clip that moves with attackShift. Frame 2,
            // for example, is drawn 72 pixels to the left.
            g.drawImage(this.heroSprite, this.heroes[this.heroIndex].x + this.attackShift - this.animationCounter * 36, this.heroes[this.heroIndex].y, 20);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        }

        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * For a multi-target spell, every enemy not marked 1000 shakes and shows its own hitDamage.
     * Otherwise only targetIndex does, and the rest stand still. The spell effect is drawn only
     * while commandIndex is non-zero, which holds for a spell chosen from the magic menu and not
     * for a plain attack.
     */
    private void drawEnemyStatus(Graphics g) {
        // With multiTarget, every enemy whose hitDamage is not 1000 shakes and gets its own
        // number.
        if (this.multiTarget) {
            if (this.bossFight) {
                g.drawImage(this.enemies.image, this.enemies.drawX + this.shakeX, this.enemies.drawY, 20);
                if (this.commandIndex != 0) {
                    this.drawEnemyEffect(g, 0);
                }

                this.drawDamageNumber(g, 0);
                return;
            }
            // setUnitPosition runs first because drawEnemyEffect and drawDamageNumber read unitX
            // and unitY.
            for (int i = 0; i < this.enemyCount; ++i) {
                if (this.hitDamage[i] != 1000) {
                    this.setUnitPosition(i);
                    g.drawImage(this.enemies.enemyImages[i], this.unitX + this.shakeX, this.unitY, 20);
                    if (this.commandIndex != 0) {
                        this.drawEnemyEffect(g, i);
                    }

                    this.drawDamageNumber(g, i);
                }
            }
        } else {
            if (this.bossFight) {
                g.drawImage(this.enemies.image, this.enemies.drawX + this.shakeX, this.enemies.drawY, 20);
                if (this.commandIndex != 0) {
                    this.drawEnemyEffect(g, 0);
                }

                this.drawDamageNumber(g, 0);
                return;
            }
            for (int i = 0; i < this.enemyCount; ++i) {
                this.setUnitPosition(i);
                // Only the target shakes and shows a number. If it died from this blow its image
                // is hidden, but its number still shows.
                if (this.targetIndex == i) {
                    if (this.enemyStats[i][1] > 0) {
                        g.drawImage(this.enemies.enemyImages[i], this.unitX + this.shakeX, this.unitY, 20);
                    }

                    if (this.commandIndex != 0) {
                        this.drawEnemyEffect(g, i);
                    }

                    this.drawDamageNumber(g, i);
                } else if (this.enemyStats[i][1] > 0) {
                    g.drawImage(this.enemies.enemyImages[i], this.unitX, this.unitY, 20);
                }
            }
        }
    }

    /**
     * In a boss fight nothing is set, and the boss code uses drawX and drawY instead.
     */
    private void setUnitPosition(int index) {
        if (!this.bossFight) {
            this.unitX = this.positions[this.enemyCount - 1][index * 2];
            this.unitY = this.positions[this.enemyCount - 1][index * 2 + 1];
        }
    }

    /**
     * Shows each live lingering amount rising half a pixel per tick above its target during state
     * 18.
     */
    private void drawPendingDamage(Graphics g) {
        if (this.bossFight) {
            // A boss fight reads slot 0 only, and the number sits at the boss's draw point.
            if (this.lingeringSlots[0][0] != -1 && this.enemies.health > 0) {
                this.setUnitPosition(this.lingeringSlots[0][0]);
                if (this.lingeringSlots[0][2] > 99) {
                }

                g.setClip(this.enemies.drawX - 9, this.enemies.drawY - 10 - (this.timer >> 1), 9, 10);
                g.drawImage(this.images[2], this.enemies.drawX - 9 - 99, this.enemies.drawY - 10 - (this.timer >> 1), 20);
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                UiHelper.drawNumber(g, this.images[2], 9, 10, this.enemies.drawX + 25, this.enemies.drawY - (this.timer >> 1), this.lingeringSlots[0][2]);
            }
        } else {
            for (int i = 0; i < this.lingeringSlots.length; ++i) {
                // A slot is drawn only while its enemy is still alive.
                if (this.lingeringSlots[i][0] != -1 && this.enemyStats[this.lingeringSlots[i][0]][1] > 0) {
                    this.setUnitPosition(this.lingeringSlots[i][0]);
                    if (this.lingeringSlots[i][2] > 99) {
                    }

                    g.setClip(this.unitX - 9, this.unitY - 10 - (this.timer >> 1), 9, 10);
                    g.drawImage(this.images[2], this.unitX - 9 - 99, this.unitY - 10 - (this.timer >> 1), 20);
                    g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                    UiHelper.drawNumber(g, this.images[2], 9, 10, this.unitX + 25, this.unitY - (this.timer >> 1), this.lingeringSlots[i][2]);
                }
            }
        }
    }

    /**
     * Places a lead cell left of the damage number and then draws the digits. The cell moves left
     * as the value gets longer: 9 pixels right of the anchor for one digit, at the anchor for two,
     * and 9 left for three or more.
     */
    private void drawDamageNumber(Graphics g, int unitIndex) {
        if (this.bossFight) {
            if (!this.critical) {
                if (this.damage > 99) {
                    g.setClip(this.enemies.drawX - 9, this.enemies.drawY - 10 - (this.timer >> 1), 9, 10);
                    g.drawImage(this.images[2], this.enemies.drawX - 9 - 99, this.enemies.drawY - 10 - (this.timer >> 1), 20);
                } else if (this.damage > 9) {
                    g.setClip(this.enemies.drawX, this.enemies.drawY - 10 - (this.timer >> 1), 9, 10);
                    g.drawImage(this.images[2], this.enemies.drawX - 99, this.enemies.drawY - 10 - (this.timer >> 1), 20);
                } else {
                    g.setClip(this.enemies.drawX + 9, this.enemies.drawY - 10 - (this.timer >> 1), 9, 10);
                    g.drawImage(this.images[2], this.enemies.drawX + 9 - 99, this.enemies.drawY - 10 - (this.timer >> 1), 20);
                }

                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                UiHelper.drawNumber(g, this.images[2], 9, 10, this.enemies.drawX + 25, this.enemies.drawY - (this.timer >> 1), this.damage);
            } else if (this.bobOffset == 0) {
                if (this.damage > 99) {
                    g.setClip(this.enemies.drawX - 10, this.enemies.drawY - 10 - (this.timer >> 1), 15, 17);
                    g.drawImage(this.digitImage, this.enemies.drawX - 10 - 165, this.enemies.drawY - 17, 20);
                } else if (this.damage > 9) {
                    g.setClip(this.enemies.drawX + 5, this.enemies.drawY - 10 - (this.timer >> 1), 15, 17);
                    g.drawImage(this.digitImage, this.enemies.drawX + 5 - 165, this.enemies.drawY - 17, 20);
                } else {
                    g.setClip(this.enemies.drawX + 10, this.enemies.drawY - 10 - (this.timer >> 1), 15, 17);
                    g.drawImage(this.digitImage, this.enemies.drawX + 10 - 165, this.enemies.drawY - 17, 20);
                }

                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                UiHelper.drawNumber(g, this.digitImage, 15, 17, this.enemies.drawX + 55, this.enemies.drawY, this.damage);
            }
        } else if (this.critical) {
            if (this.bobOffset == 0) {
                // Width is judged by the larger of hitDamage[unitIndex] and damage, because either
                // one may be the value shown.
                if (this.hitDamage[unitIndex] <= 99 && this.damage <= 99) {
                    if (this.hitDamage[unitIndex] <= 9 && this.damage <= 9) {
                        g.setClip(this.unitX + 10, this.unitY - 10 - (this.timer >> 1), 15, 17);
                        g.drawImage(this.digitImage, this.unitX + 10 - 165, this.unitY - 17, 20);
                    } else {
                        g.setClip(this.unitX + 5, this.unitY - 10 - (this.timer >> 1), 15, 17);
                        g.drawImage(this.digitImage, this.unitX + 5 - 165, this.unitY - 17, 20);
                    }
                } else {
                    g.setClip(this.unitX - 10, this.unitY - 10 - (this.timer >> 1), 15, 17);
                    g.drawImage(this.digitImage, this.unitX - 10 - 165, this.unitY - 17, 20);
                }

                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                // A multi-target blow shows each enemy's own hitDamage, and a single blow shows
                // damage.
                if (this.multiTarget) {
                    UiHelper.drawNumber(g, this.digitImage, 15, 17, this.unitX + 55, this.unitY, this.hitDamage[unitIndex]);
                } else {
                    UiHelper.drawNumber(g, this.digitImage, 15, 17, this.unitX + 55, this.unitY, this.damage);
                }
            }
        } else {
            if (this.hitDamage[unitIndex] <= 99 && this.damage <= 99) {
                if (this.hitDamage[unitIndex] <= 9 && this.damage <= 9) {
                    g.setClip(this.unitX + 9, this.unitY - 10 - (this.timer >> 1), 9, 10);
                    g.drawImage(this.images[2], this.unitX + 9 - 99, this.unitY - 10 - (this.timer >> 1), 20);
                } else {
                    g.setClip(this.unitX, this.unitY - 10 - (this.timer >> 1), 9, 10);
                    g.drawImage(this.images[2], this.unitX - 99, this.unitY - 10 - (this.timer >> 1), 20);
                }
            } else {
                g.setClip(this.unitX - 9, this.unitY - 10 - (this.timer >> 1), 9, 10);
                g.drawImage(this.images[2], this.unitX - 9 - 99, this.unitY - 10 - (this.timer >> 1), 20);
            }

            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            if (this.multiTarget) {
                UiHelper.drawNumber(g, this.images[2], 9, 10, this.unitX + 25, this.unitY - (this.timer >> 1), this.hitDamage[unitIndex]);
            } else {
                UiHelper.drawNumber(g, this.images[2], 9, 10, this.unitX + 25, this.unitY - (this.timer >> 1), this.damage);
            }
        }
    }

    /**
     * Draws frame animationCounter of enemyEffectImage, the attack spell effect, centred on the
     * enemy at x + w/2 − enemyEffectWidth/2 and y − (enemyEffectHeight − h)/2. The shift binds
     * after the minus. A 40×40 enemy under a 50×50 effect gets it at −5, −5.
     */
    private void drawEnemyEffect(Graphics g, int unitIndex) {
        if (this.bossFight) {
            g.setClip(this.enemies.drawX + (this.enemies.imageWidth >> 1) - (this.enemyEffectWidth >> 1), this.enemies.drawY - (this.enemyEffectHeight - this.enemies.imageHeight >> 1), this.enemyEffectWidth, this.enemyEffectHeight);
            g.drawImage(this.enemyEffectImage, this.enemies.drawX + (this.enemies.imageWidth >> 1) - (this.enemyEffectWidth >> 1) - this.animationCounter * this.enemyEffectWidth, this.enemies.drawY - (this.enemyEffectHeight - this.enemies.imageHeight >> 1), 20);
        } else {
            // Regular enemies take their width and height from enemyStats columns 4 and 5.
            g.setClip(this.unitX + (this.enemyStats[unitIndex][4] >> 1) - (this.enemyEffectWidth >> 1), this.unitY - (this.enemyEffectHeight - this.enemyStats[unitIndex][5] >> 1), this.enemyEffectWidth, this.enemyEffectHeight);
            g.drawImage(this.enemyEffectImage, this.unitX + (this.enemyStats[unitIndex][4] >> 1) - (this.enemyEffectWidth >> 1) - this.animationCounter * this.enemyEffectWidth, this.unitY - (this.enemyEffectHeight - this.enemyStats[unitIndex][5] >> 1), 20);
        }

        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    /**
     * In a boss fight, the boss's own effect (heroEffectImage from loadBossEffect) plays over the
     * hero on top of the sprite.
     */
    private void drawHeroSprite(Graphics g) {
        // Frame 0 of the hero is shaken by shakeX under the enemy's blow.
        g.setClip(this.heroes[this.heroIndex].x + this.shakeX, this.heroes[this.heroIndex].y, this.heroes[this.heroIndex].frameWidth, this.heroes[this.heroIndex].frameHeight);
        g.drawImage(this.heroSprite, this.heroes[this.heroIndex].x + this.shakeX, this.heroes[this.heroIndex].y, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if (this.bossFight) {
            g.setClip(this.heroes[this.heroIndex].x, this.heroes[this.heroIndex].y, this.heroEffectWidth, this.heroEffectHeight);
            g.drawImage(this.heroEffectImage, this.heroes[this.heroIndex].x - this.animationCounter * this.heroEffectWidth, this.heroes[this.heroIndex].y, 20);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        }
    }

    /**
     * Lists three items per page with their counts. The description of the item at cursor scrolls
     * with animationCounter, which scrollItemDescription raises by 5 up to 350. An item without a
     * description shows a fixed label. An empty inventory blinks a notice on ticks where bobOffset
     * is not 0.
     */
    private void drawItemMenu(Graphics g) {
        // bag[0] being null means the bag is empty, since removeItem shifts the remaining items to
        // the front.
        if (GameState.bag[0] != null) {
            // The current page holds three slots, drawn 24 pixels apart with the count
            // right-aligned at x 152.
            for (int slot = (this.cursorPage - 1) * 3; slot <= this.cursorPage * 3 - 1; ++slot) {
                int row = slot - (this.cursorPage - 1) * 3;
                if (GameState.bag[slot] != null) {
                    UiHelper.drawShadowText(g, GameState.bag[slot].name, 100, -1, UiHelper.font, 32 + this.originX, 14 + this.originY + row * 24, 20);
                    UiHelper.drawTextRight(g, "" + GameState.bag[slot].count, 100, -1, UiHelper.font, 152 + this.originX, 14 + this.originY + row * 24);
                }
            }

            // The description window is the same 108×32 clip the magic menu uses.
            if (GameState.bag[this.cursor] != null) {
                g.setClip(40 + this.originX, 104 + this.originY, 108, 32);
                UiHelper.drawShadowText(g, GameState.bag[this.cursor].name + "：" + (GameState.bag[this.cursor].description == null ? "任务物品" : GameState.bag[this.cursor].description), 200, -1, UiHelper.font, 150 + this.originX - this.animationCounter, 108 + this.originY, 20);
                g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            }

            // cursor % 3 is the row on the current page. Cursor 4 sits on row 1 of page 2.
            g.drawImage(this.images[3], 88 + this.originX, 20 + this.originY + this.bobOffset + this.cursor % 3 * 24, 20);
            return;
        }
        // With an empty bag, the notice shows on the two ticks in three where bobOffset is not 0.
        if (this.bobOffset != 0) {
            UiHelper.drawTextCentered(g, "物品栏空", 200, -1, UiHelper.font, 88 + this.originX, 108 + this.originY);
        }
    }

    private void drawMenuFrame(Graphics g) {
        g.drawImage(this.images[5], 16 + this.originX, 8 + this.originY, 20);
        if (this.tileMap != null) {
            this.tileMap.draw(g);
        }

        // images[16] bobs one pixel on alternate ticks.
        g.drawImage(this.images[16], 167 + this.originX, 112 + this.originY + this.panelTop + this.timer % 2, 20);
    }

    /**
     * GameState.health is the current health and mana the current magic. healthBarLength and
     * manaBarLength are their bar lengths from updateStatBar, drawn over a background bar of length
     * 61.
     */
    private final void drawHud(Graphics g) {
        g.drawImage(this.images[12], 11 + this.originX, 73 + this.originY + this.panelTop, 20);
        g.drawImage(this.images[11], 4 + this.originX, 128 + this.originY + this.panelTop, 36);
        g.setClip(5 + this.originX, 83 + this.originY + this.panelTop, 168, 45);
        g.drawImage(this.images[8], 4 + this.originX, 83 + this.originY + this.panelTop, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        // Three layers make the health bar: a full 61-long background, then the current
        // healthBarLength, then a frame drawn one pixel further left.
        FrameRenderer.drawFrameVertical(g, this.images[7], 0, 61, 5, 54 + this.originX, 105 + this.originY + this.panelTop);
        FrameRenderer.drawFrameVertical(g, this.images[7], 1, GameState.healthBarLength, 5, 54 + this.originX, 105 + this.originY + this.panelTop);
        FrameRenderer.drawFrameVertical(g, this.images[7], 2, 61, 5, 53 + this.originX, 105 + this.originY + this.panelTop);
        UiHelper.drawNumber(g, this.images[9], 5, 7, 85 + this.originX, 105 + this.originY + this.panelTop, GameState.health);
        // Cell 11 of images[9] separates current health from maximum health.
        FrameRenderer.drawFrameHorizontal(g, this.images[9], 11, 5, 7, 88 + this.originX, 98 + this.originY + this.panelTop);
        UiHelper.drawNumber(g, this.images[9], 5, 7, 105 + this.originX, 105 + this.originY + this.panelTop, this.heroes[0].maxHealth);
        FrameRenderer.drawFrameVertical(g, this.images[7], 0, 61, 5, 46 + this.originX, 118 + this.originY + this.panelTop);
        FrameRenderer.drawFrameVertical(g, this.images[7], 3, GameState.manaBarLength, 5, 46 + this.originX, 118 + this.originY + this.panelTop);
        FrameRenderer.drawFrameVertical(g, this.images[7], 2, 61, 5, 45 + this.originX, 118 + this.originY + this.panelTop);
        // A four-digit mana value moves the numbers four pixels left so the line still fits.
        if (GameState.mana > 999) {
            UiHelper.drawNumber(g, this.images[9], 5, 7, 76 + this.originX, 118 + this.originY + this.panelTop, GameState.mana);
            FrameRenderer.drawFrameHorizontal(g, this.images[9], 11, 5, 7, 82 + this.originX, 111 + this.originY + this.panelTop);
            UiHelper.drawNumber(g, this.images[9], 5, 7, 104 + this.originX, 118 + this.originY + this.panelTop, this.heroes[0].maxMana);
        } else {
            UiHelper.drawNumber(g, this.images[9], 5, 7, 80 + this.originX, 118 + this.originY + this.panelTop, GameState.mana);
            FrameRenderer.drawFrameHorizontal(g, this.images[9], 11, 5, 7, 82 + this.originX, 111 + this.originY + this.panelTop);
            UiHelper.drawNumber(g, this.images[9], 5, 7, 100 + this.originX, 118 + this.originY + this.panelTop, this.heroes[0].maxMana);
        }

        FrameRenderer.drawFrameHorizontal(g, this.images[6], 0, 16, 13, 5 + this.originX, 115 + this.originY + this.panelTop);
        // A two-digit level moves the number two pixels right.
        if (GameState.heroLevel < 10) {
            UiHelper.drawNumber(g, this.images[9], 5, 7, 13 + this.originX, 125 + this.originY + this.panelTop, GameState.heroLevel);
        } else if (GameState.heroLevel >= 10) {
            UiHelper.drawNumber(g, this.images[9], 5, 7, 15 + this.originX, 125 + this.originY + this.panelTop, GameState.heroLevel);
        }
    }

    /**
     * The four commands are 34×19 frames of images[10]: icon i uses frame x i × 34 and sits 13 × i
     * pixels down. images[13] then overdraws the highlighted one at commandIndex. The order is 0
     * attack, 1 items, 2 magic, 3 escape.
     */
    private final void drawCommandIcons(Graphics g) {
        int icon;
        // Every case draws the icons in the normal frame and then overdraws the highlighted one.
        // Case 2 draws icons 3, 0 and 1 only, and the highlight supplies icon 2.
        switch (this.commandIndex) {
            case 0:
            case 1:
                for (icon = 3; icon >= 0; --icon) {
                    g.setClip(129 + this.originX, 69 + this.originY + this.panelTop - icon * 9 + icon * 22, 34, 19);
                    g.drawImage(this.images[10], 129 + this.originX - icon * 34, 69 + this.originY + this.panelTop - icon * 9 + icon * 22, 20);
                    g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                }
                break;
            case 2:
                for (icon = 3; icon >= 3; --icon) {
                    // The y offset −27 + 66 is 39, which is 13 × 3: the same slot as icon 3 in the
                    // other loops.
                    g.setClip(129 + this.originX, 69 + this.originY + this.panelTop - 27 + 66, 34, 19);
                    g.drawImage(this.images[10], 129 + this.originX - 102, 69 + this.originY + this.panelTop - 27 + 66, 20);
                    g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                }

                for (icon = 0; icon <= 1; ++icon) {
                    g.setClip(129 + this.originX, 69 + this.originY + this.panelTop - icon * 9 + icon * 22, 34, 19);
                    g.drawImage(this.images[10], 129 + this.originX - icon * 34, 69 + this.originY + this.panelTop - icon * 9 + icon * 22, 20);
                    g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                }
                break;
            case 3:
                for (icon = 0; icon < 4; ++icon) {
                    g.setClip(129 + this.originX, 69 + this.originY + this.panelTop - icon * 9 + icon * 22, 34, 19);
                    g.drawImage(this.images[10], 129 + this.originX - icon * 34, 69 + this.originY + this.panelTop - icon * 9 + icon * 22, 20);
                    g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                }
                break;
            default:
                break;
        }

        g.setClip(129 + this.originX, 69 + this.originY + this.panelTop + this.commandIndex * 13, 34, 19);
        g.drawImage(this.images[13], 129 + this.originX - this.commandIndex * 34, 69 + this.originY + this.panelTop + this.commandIndex * 13, 20);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    public final void update() {
        // In defeat nothing advances and the timer stays frozen until a key returns to the title.
        if (this.state == 9) {
            return;
        }
        switch (this.state) {
            case 1:
                this.bobOffset = this.timer % 3;
                break;
            case 3:
                if (this.timer >= 0) {
                    this.updateStep(3);
                }
                break;
            case 4:
                this.updateHeroHit();
                break;
            case 5:
                this.bobOffset = this.timer % 3;
                this.finishHeroTurn();
                break;
            case 6:
                if (this.bossFight) {
                    this.bobOffset = this.timer % 3;
                    break;
                }
                // Moves targetIndex past dead enemies. Reaching enemyCount means none is left
                // alive, so the reward state 17 starts.
                while (this.enemyStats[this.targetIndex][1] <= 0) {
                    ++this.targetIndex;
                    if (this.targetIndex == this.enemyCount) {
                        this.timer = 0;
                        this.state = 17;
                        break;
                    }
                }

                this.bobOffset = this.timer % 3;
                break;
            case 7:
                // handleSkillKey enters this state with timer −1. The notice lasts until timer
                // passes 10, then returns to the command menu.
                if (this.timer > 10) {
                    this.timer = 0;
                    this.page = 1;
                    this.selectedIndex = 0;
                    this.cost = 0;
                    this.state = 1;
                }
                break;
            case 8:
                this.bobOffset = this.timer % 3;
                // Scrolls the spell description two pixels left per tick. It restarts once the
                // offset reaches −220.
                this.animationCounter -= 2;
                if (this.animationCounter <= -220) {
                    this.animationCounter = 0;
                }
                break;
            case 10:
                this.scrollItemDescription();
                this.bobOffset = this.timer % 3;
                break;
            case 11:
                // The used item's slot is tidied at tick 4, once its count has already dropped in
                // useItem.
                if (this.timer == 4) {
                    this.removeItem();
                    break;
                }
                if (this.timer >= 6) {
                    // From hero level 25, an item use still lets live lingering damage tick in
                    // state 18 before the enemies act.
                    if (GameState.heroLevel >= 25) {
                        updateStatBar(this.restoredBar);
                        if (this.bossFight) {
                            if (this.lingeringSlots[0][0] != -1) {
                                this.itemTurnMark = -2;
                                this.state = 18;
                            } else {
                                this.timer = -2;
                                this.enemyIndex = 0;
                                this.state = 3;
                            }
                            break;
                        }
                        // The first used slot sends the turn to state 18. If none is used, the
                        // last pass hands it to the enemies.
                        for (int i = 0; i < this.lingeringSlots.length; ++i) {
                            if (this.lingeringSlots[i][0] != -1) {
                                this.itemTurnMark = -2;
                                this.enemyIndex = 0;
                                this.state = 18;
                                break;
                            }

                            if (i == this.lingeringSlots.length - 1) {
                                this.timer = -2;
                                this.enemyIndex = 0;
                                this.state = 3;
                            }
                        }
                        break;
                    }
                    // Below level 25 the enemies start after two idle ticks.
                    this.timer = -2;
                    this.enemyIndex = 0;
                    updateStatBar(this.restoredBar);
                    if (this.heroEffectImage != null) {
                        this.heroEffectImage = null;
                        this.heroEffectFrames = 0;
                    }

                    this.state = 3;
                }
                break;
            case 12:
                if (this.timer >= 0) {
                    this.updateStep(12);
                }
                break;
            case 13:
                this.slideHero(13);
                break;
            case 14:
                this.slideHero(14);
                break;
            case 15:
                this.updateSkillLoad();
                break;
            case 16:
                if (this.timer >= 0) {
                    this.finishSkillTurn();
                }
                break;
            case 17:
                // Rewards: tick 1 gives a boss's items and rolls its amounts, then adds the
                // amounts; tick 12 records a boss's victory, and tick 20 leaves the battle.
                if (this.timer == 1) {
                    if (this.bossFight) {
                        this.rollReward();
                    }
                    GameState.experience += GameState.rewardExperience;
                    GameState.money += GameState.rewardMoney;
                } else if (this.timer == 12) {
                    if (this.bossFight) {
                        recordBossVictory();
                    }
                } else if (this.timer == 20) {
                    this.exitBattle();
                }
                break;
            case 18:
                // State 18 shows the lingering numbers for ten ticks and then subtracts each live
                // slot's amount from its target.
                if (this.timer >= 10) {
                    // itemTurnMark −2 means state 18 followed an item use and the hero never
                    // stepped out, so the turn ends here. Otherwise the hero still steps back in
                    // state 14.
                    if (this.itemTurnMark == -2) {
                        // Timer −2 gives two idle ticks before endTurn's checks take effect.
                        this.timer = -2;
                        this.itemTurnMark = 0;
                        if (this.bossFight) {
                            if (this.lingeringSlots[0][2] != -1 && this.enemies.health > 0) {
                                this.enemies.health -= this.lingeringSlots[0][2];
                            }

                            this.endTurn();
                            break;
                        }
                        for (int i = 0; i < this.lingeringSlots.length; ++i) {
                            if (this.lingeringSlots[i][2] != -1 && this.enemyStats[this.lingeringSlots[i][0]][1] > 0) {
                                this.enemyStats[this.lingeringSlots[i][0]][1] -= this.lingeringSlots[i][2];
                            }
                        }

                        this.endTurn();
                        break;
                    }
                    // After an attack, the lingering damage lands and the hero then steps back in
                    // state 14.
                    this.timer = -2;
                    if (this.bossFight) {
                        if (this.lingeringSlots[0][2] != -1 && this.enemies.health > 0) {
                            this.enemies.health -= this.lingeringSlots[0][2];
                        }
                    } else {
                        for (int i = 0; i < this.lingeringSlots.length; ++i) {
                            if (this.lingeringSlots[i][2] != -1 && this.enemyStats[this.lingeringSlots[i][0]][1] > 0) {
                                this.enemyStats[this.lingeringSlots[i][0]][1] -= this.lingeringSlots[i][2];
                            }
                        }
                    }

                    this.state = 14;
                }
                break;
            default:
                break;
        }

        // The increment is shared by every state. States that set timer to −2 or −1 rely on it to
        // reach 0.
        if (++this.timer > 10000000) {
            this.timer = 0;
        }
    }

    /**
     * Puts the boss items into the first empty inventory slot. Worlds 8 and 20 get one item, world
     * 23 gets three in consecutive slots starting there, and other worlds get none. Then rerolls
     * both amounts to 20 to 59.
     */
    private void rollReward() {
        for (int i = 0; i < GameState.bag.length; ++i) {
            if (GameState.bag[i] == null) {
                if (GameState.worldIndex != 8 && GameState.worldIndex != 20) {
                    if (GameState.worldIndex == 23) {
                        GameState.bag[i] = new ItemInfo(this.rewardItems[0].id, 1);
                        GameState.bag[i + 1] = new ItemInfo(this.rewardItems[1].id, 1);
                        GameState.bag[i + 2] = new ItemInfo(this.rewardItems[2].id, 1);
                    }
                } else {
                    GameState.bag[i] = new ItemInfo(this.rewardItems[0].id, 1);
                }
                // The search stops at the first empty slot, whether or not this world places an
                // item there.
                break;
            }
        }

        // A boss's amounts are rerolled here and replace anything set before the fight.
        GameState.rewardExperience = (UiHelper.random.nextInt() >>> 1) % 40 + 20;
        GameState.rewardMoney = (UiHelper.random.nextInt() >>> 1) % 40 + 20;
    }

    /**
     * Sets the boss's bossStates entry to 2 so createBoss no longer picks it. World 20 raises
     * only the first zero stone; world 23 raises every zero stone.
     */
    private static void recordBossVictory() {
        // The world index decides which boss is marked beaten, matching the worlds rollReward
        // gives items for.
        if (GameState.worldIndex == 8) {
            GameState.stones[0] = 1;
            GameState.bossStates[0] = 2;
        } else if (GameState.worldIndex == 20) {
            for (int i = 0; i < GameState.stones.length; ++i) {
                if (GameState.stones[i] == 0) {
                    GameState.stones[i] = 1;
                    break;
                }
            }

            GameState.bossStates[1] = 2;
        } else if (GameState.worldIndex == 23) {
            for (int i = 0; i < GameState.stones.length; ++i) {
                if (GameState.stones[i] == 0) {
                    GameState.stones[i] = 1;
                }
            }

            GameState.bossStates[2] = 2;
        } else if (GameState.worldIndex == 17) {
            GameState.bossStates[3] = 2;
        }
    }

    /**
     * Phase 13 steps out 12 pixels a tick to −24, then advances animationCounter one frame per
     * tick. Frame 4 deals the blow. Frame 5 charges an attack spell's magic, records the hero
     * effect point and hands over to state 5 with animationCounter −1. Phase 14 steps back the
     * same way and ends the turn.
     */
    private void slideHero(int phase) {
        switch (phase) {
            case 13:
                this.attackShift -= 12;
                if (this.attackShift <= -24) {
                    this.attackShift = -24;
                    ++this.animationCounter;
                    if (this.animationCounter == 4) {
                        this.startAttack();
                        return;
                    }

                    if (this.animationCounter == 5) {
                        this.timer = 0;
                        // Centres the effect over the hero's frame: a 50-wide effect on a 36-wide
                        // frame starts 7 pixels left of x.
                        this.heroEffectX = this.heroes[this.heroIndex].x - (this.heroEffectWidth - this.heroes[this.heroIndex].frameWidth >> 1);
                        // With 50 and 36 this is y + 50. Drawn bottom-left, the 50-high effect
                        // then spans y to y + 50.
                        this.heroEffectY = this.heroes[this.heroIndex].y + this.heroes[this.heroIndex].frameHeight + (this.heroEffectHeight - this.heroes[this.heroIndex].frameHeight);
                        if (this.cost != 0) {
                            GameState.mana -= this.cost;
                            updateStatBar(1);
                        }

                        // Set to −1 because finishHeroTurn raises it on the first even tick, so
                        // frame 0 shows first.
                        this.animationCounter = -1;
                        this.state = 5;
                        return;
                    }
                }
                break;
            case 14:
                this.attackShift += 12;
                if (this.attackShift >= 0) {
                    this.endTurn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the hero's turn. A dead side leads to the rewards or the ending text; otherwise the
     * effect images are dropped and the enemies act in state 3.
     */
    private void endTurn() {
        if (this.bossFight) {
            if (this.enemies.health <= 0) {
                this.timer = 0;
                // The world 17 boss ends the game with the wrapped ending text instead of rewards.
                if (GameState.worldIndex == 17) {
                    this.textLines = new Vector();
                    UiHelper.wrapText(this.textLines, this.endingText, ScreenSize.screenWidth - 16, 0);
                    this.state = 21;
                } else {
                    this.state = 17;
                }
                return;
            }
            if (this.heroEffectImage != null) {
                this.heroEffectImage = null;
                this.heroEffectFrames = 0;
            }

            if (this.enemyEffectImage != null) {
                this.enemyEffectImage = null;
                this.enemyEffectFrames = 0;
            }

            this.attackShift = 0;
            this.targetIndex = 0;
            this.timer = 0;
            this.state = 3;
            return;
        }

        // A regular fight is won only when every enemy's hit points are at or below 0.
        switch (this.enemyCount) {
            case 1:
                if (this.enemyStats[0][1] <= 0) {
                    this.timer = 0;
                    this.state = 17;
                }
                break;
            case 2:
                if (this.enemyStats[0][1] <= 0 && this.enemyStats[1][1] <= 0) {
                    this.timer = 0;
                    this.state = 17;
                }
                break;
            case 3:
                if (this.enemyStats[0][1] <= 0 && this.enemyStats[1][1] <= 0 && this.enemyStats[2][1] <= 0) {
                    this.timer = 0;
                    this.state = 17;
                }
                break;
            default:
                break;
        }

        // A win keeps timer 0 and leaves the effect images for the reward state.
        if (this.state == 17) {
            return;
        }

        if (this.heroEffectImage != null) {
            this.heroEffectImage = null;
            this.heroEffectFrames = 0;
        }

        if (this.enemyEffectImage != null) {
            this.enemyEffectImage = null;
            this.enemyEffectFrames = 0;
        }

        this.attackShift = 0;
        this.targetIndex = 0;
        this.timer = 0;
        this.enemyIndex = 0;
        this.state = 3;
    }

    /**
     * Phase 3 runs the enemy's approach and strike. Phase 12 steps the enemy back 12 pixels per
     * tick.
     */
    private void updateStep(int phase) {
        switch (phase) {
            case 3:
                this.updateEnemyAttack();
                return;
            case 12:
                this.advance -= 12;
                if (this.advance <= 0) {
                    this.advance = 0;
                    this.timer = -2;
                    ++this.enemyIndex;
                    // The next enemy acts after two idle ticks. After the last one the round is
                    // over: the menus reset and the self spell and lingering counters advance.
                    if (this.enemyIndex < this.enemyCount) {
                        this.state = 3;
                    } else {
                        this.enemyIndex = 0;
                        this.animationCounter = 0;
                        this.page = 1;
                        this.selectedIndex = 0;
                        this.commandIndex = 0;
                        this.cost = 0;
                        this.tickSkillTimers();
                        this.state = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called once per enemy round, a boss's too. A lingering damage slot clears after 8 rounds, or
     * as soon as its target is dead.
     */
    private void tickSkillTimers() {
        // Counts each self spell up once per round. The entry clears at 4, ending the spell.
        for (int i = 0; i < 3; ++i) {
            if (this.skillActive[i] >= 0) {
                ++this.skillActive[i];
                if (this.skillActive[i] == 4) {
                    this.skillActive[i] = -1;
                }
            }
        }

        if (GameState.heroLevel >= 25) {
            for (int i = 0; i < this.lingeringSlots.length; ++i) {
                if (this.lingeringSlots[i][1] >= 0) {
                    // A slot whose target is dead is cleared at once, without counting up.
                    if ((this.bossFight ? this.enemies.health : this.enemyStats[this.lingeringSlots[i][0]][1]) > 0) {
                        ++this.lingeringSlots[i][1];
                        if (this.lingeringSlots[i][1] != 8) {
                            continue;
                        }
                    }

                    this.lingeringSlots[i][0] = -1;
                    this.lingeringSlots[i][1] = -1;
                    this.lingeringSlots[i][2] = -1;
                }
            }
        }
    }

    /**
     * An enemy's turn. A boss winds up and strikes from state 3, and a regular enemy first steps
     * forward.
     */
    private void updateEnemyAttack() {
        if (EventScreen.isTampered1()) {
            return;
        }
        if (this.bossFight) {
            if (this.enemies.health <= 0) {
                return;
            }

            // The boss shakes 3 pixels each way on alternate ticks while winding up.
            if (this.timer % 2 == 0) {
                this.shakeX = 3;
            } else {
                this.shakeX = -3;
            }

            // The effect loads at tick 2, and the blow lands once timer passes 5.
            if (this.timer == 2) {
                this.loadBossEffect();
                return;
            }

            if (this.timer <= 5) {
                return;
            }

            this.timer = 0;
            this.startAttack();
            // startAttack may have set defeat state 9. State 4 still plays the blow, and
            // updateHeroHit then moves on to defeat.
            this.state = 4;
            return;
        }

        attack: {
            // A dead acting enemy passes the turn to the next. Past the last enemy the round ends
            // with marker 10. If the next enemy is also dead, the check repeats on the next tick.
            if (this.enemyStats[this.enemyIndex][1] <= 0) {
                ++this.enemyIndex;
                if (this.enemyIndex >= this.enemyCount) {
                    this.enemyIndex = 10;
                    break attack;
                }

                if (this.enemyStats[this.enemyIndex][1] <= 0) {
                    break attack;
                }
            }

            // The enemy reaches 24 after two ticks and strikes.
            this.advance += 12;
            if (this.advance < 24) {
                break attack;
            }

            this.advance = 24;
            this.timer = 0;
            this.startAttack();
            // When startAttack has killed the hero it also set enemyIndex to 10, so the check
            // below still lands on defeat state 9.
            this.state = 4;
        }

        // enemyIndex 10 means every enemy has acted or the hero fell
        if (this.enemyIndex != 10) {
            return;
        }

        // End of the enemies' round: the menu state resets for the hero's turn.
        this.animationCounter = 0;
        this.page = 1;
        this.selectedIndex = 0;
        if (GameState.health <= 0) {
            this.state = 9;
        } else {
            this.escapeSucceeded = true;
            this.state = 1;
        }
    }

    /**
     * Each boss has two effect images, picked at random: 20–21, 22–23, 24–25 or 26–27, each in
     * 50-pixel frames. heroEffectFrames is the frame count, shown over twice as many ticks.
     */
    private void loadBossEffect() {
        // The previous effect is dropped before the new one loads.
        if (this.heroEffectImage != null) {
            this.heroEffectImage = null;
        }

        if (GameState.bossStates[0] == 1) {
            int effectNumber = (UiHelper.random.nextInt() >>> 1) % 2 + 20;
            this.heroEffectImage = UiHelper.loadImage("/skill/skill_" + effectNumber + ".png");
            this.heroEffectWidth = 50;
            this.heroEffectHeight = 50;
            this.heroEffectFrames = 9;
        } else if (GameState.bossStates[1] == 1) {
            int effectNumber = (UiHelper.random.nextInt() >>> 1) % 2 + 22;
            this.heroEffectImage = UiHelper.loadImage("/skill/skill_" + effectNumber + ".png");
            this.heroEffectWidth = 50;
            this.heroEffectHeight = 50;
            this.heroEffectFrames = 9;
        } else if (GameState.bossStates[2] == 1) {
            int effectNumber = (UiHelper.random.nextInt() >>> 1) % 2 + 24;
            this.heroEffectImage = UiHelper.loadImage("/skill/skill_" + effectNumber + ".png");
            this.heroEffectWidth = 50;
            this.heroEffectHeight = 50;
            this.heroEffectFrames = 7;
        } else if (GameState.bossStates[3] == 1) {
            int effectNumber = (UiHelper.random.nextInt() >>> 1) % 2 + 26;
            this.heroEffectImage = UiHelper.loadImage("/skill/skill_" + effectNumber + ".png");
            this.heroEffectWidth = 50;
            this.heroEffectHeight = 50;
            this.heroEffectFrames = 8;
        }
    }

    /**
     * State 5 lasts enemyEffectFrames × 2 ticks while the struck enemy shakes ±5 and the effect
     * advances a frame every other tick. A plain attack uses 3, ending after tick 6. The menu
     * choice is then reset, and the turn goes through state 18 when a lingering slot is in use,
     * otherwise straight to stepping back.
     */
    private void finishHeroTurn() {
        if (EventScreen.isTampered1()) {
            return;
        }
        // animationCounter advances on even ticks, while the shake alternates every tick.
        if (this.timer % 2 == 0) {
            this.shakeX = 5;
            ++this.animationCounter;
        } else {
            this.shakeX = -5;
        }

        // A spell with 6 frames ends when timer passes 12.
        if (this.timer > this.enemyEffectFrames * 2) {
            this.shakeX = 0;
            this.timer = 0;
            this.animationCounter = 0;
            this.multiTarget = false;
            this.critical = false;
            this.cost = 0;
            this.selectedIndex = 0;
            this.commandIndex = 0;
            if (GameState.heroLevel >= 25) {
                // Any slot holding a target sends the turn through state 18.
                if (this.lingeringSlots[0][0] >= 0 || this.lingeringSlots[1][0] >= 0 || this.lingeringSlots[2][0] >= 0) {
                    this.state = 18;
                } else {
                    this.state = 14;
                }
            } else {
                this.state = 14;
            }
        }
    }

    /**
     * State 4, an enemy's blow on the hero, shakes the hero for six ticks. A boss's blow lasts
     * heroEffectFrames × 2 ticks and returns to the command menu or defeat. A regular enemy steps
     * back in state 12.
     */
    private void updateHeroHit() {
        if (this.timer <= 6) {
            if (this.timer % 2 == 0) {
                this.shakeX = 5;
            } else {
                this.shakeX = -5;
            }
        }

        if (this.bossFight) {
            // Frames advance on odd ticks, so the boss effect plays at half speed.
            if (this.timer % 2 != 0) {
                ++this.animationCounter;
            }

            if (this.timer >= this.heroEffectFrames * 2) {
                this.shakeX = 0;
                this.timer = -2;
                this.missed = false;
                this.selectedIndex = 0;
                this.page = 1;
                this.animationCounter = 0;
                // A boss round never passes through state 12, so the spell counters are advanced
                // here.
                this.tickSkillTimers();
                if (GameState.health <= 0) {
                    this.state = 9;
                } else {
                    this.state = 1;
                }

                if (this.heroEffectImage != null) {
                    this.heroEffectImage = null;
                    this.heroEffectFrames = 0;
                }
            }
        } else if (this.timer > 6) {
            this.shakeX = 0;
            this.timer = -2;
            this.missed = false;
            this.selectedIndex = 0;
            this.page = 1;
            this.state = 12;
        }
    }

    /**
     * Self spells use up the hero's turn. Their cost is charged here rather than in slideHero,
     * then the enemies act.
     */
    private void finishSkillTurn() {
        if (this.timer % 2 == 0) {
            ++this.animationCounter;
        }

        // A 4-frame self spell ends once timer passes 8, then the enemies act.
        if (this.timer > this.heroEffectFrames * 2) {
            this.timer = 0;
            this.animationCounter = 0;
            if (this.cost != 0) {
                GameState.mana -= this.cost;
                updateStatBar(1);
            }

            this.enemyIndex = 0;
            this.animationCounter = 0;
            this.page = 1;
            this.selectedIndex = 0;
            this.commandIndex = 0;
            this.cost = 0;
            this.state = 3;
            if (this.heroEffectImage != null) {
                this.heroEffectImage = null;
                this.heroEffectFrames = 0;
            }
        }
    }

    /**
     * Tick 2 loads skill_N for the chosen spell, with the frame count from skillStats: self spells
     * 0–2 go into heroEffectImage, attack spells into enemyEffectImage. Tick 7 launches it. Spell
     * 3, for example, plays 6 frames and costs 40.
     */
    private void updateSkillLoad() {
        if (this.timer == 2) {
            if (this.selectedIndex < 3) {
                // An image already loaded, such as one from an earlier cast, is reused.
                if (this.heroEffectImage == null) {
                    this.heroEffectImage = UiHelper.loadImage("/skill/skill_" + this.selectedIndex + ".png");
                }

                this.heroEffectFrames = this.skillStats[this.selectedIndex * 2];
                this.heroEffectWidth = 50;
                this.heroEffectHeight = 50;
            } else {
                if (this.enemyEffectImage == null) {
                    this.enemyEffectImage = UiHelper.loadImage("/skill/skill_" + this.selectedIndex + ".png");
                }

                this.enemyEffectFrames = this.skillStats[this.selectedIndex * 2];
                this.enemyEffectWidth = 50;
                this.enemyEffectHeight = 50;
            }
        } else if (this.timer == 7) {
            // Timer −1 means the next state's first tick runs at timer 0.
            this.timer = -1;
            if (this.selectedIndex < 3) {
                this.animationCounter = -1;
                this.heroEffectX = this.heroes[this.heroIndex].x - (this.heroEffectWidth - this.heroes[this.heroIndex].frameWidth >> 1);
                this.heroEffectY = this.heroes[this.heroIndex].y + this.heroes[this.heroIndex].frameHeight + (this.heroEffectHeight - this.heroes[this.heroIndex].frameHeight);
                this.state = 16;
            } else {
                this.animationCounter = 0;
                this.state = 13;
            }
        }
    }

    /**
     * Removes the slot when its count has dropped to 0, shifting later items up and clearing the
     * last slot. The cursor returns to the first item.
     */
    private void removeItem() {
        if (GameState.bag[this.cursor].count == 0) {
            for (int i = this.cursor; i < GameState.bag.length - 1; ++i) {
                GameState.bag[i] = GameState.bag[i + 1];
            }

            GameState.bag[GameState.bag.length - 1] = null;
            this.recountItems();
            this.cursorPage = 1;
        }

        this.cursor = 0;
    }

    /**
     * Counts leading non-null slots, stopping at 15, then rounds up to pages of three: 7 items
     * give 3 pages.
     */
    private void recountItems() {
        this.itemCount = 0;
        while (GameState.bag[this.itemCount] != null) {
            ++this.itemCount;
            if (this.itemCount > 14) {
                break;
            }
        }

        if (this.itemCount % 3 == 0) {
            this.pageCount = this.itemCount / 3;
        } else {
            this.pageCount = this.itemCount / 3 + 1;
        }
    }

    /**
     * Moves the item description 5 pixels per tick and restarts after 350.
     */
    private void scrollItemDescription() {
        this.animationCounter += 5;
        if (this.animationCounter > 350) {
            this.animationCounter = 0;
        }
    }

    /**
     * Applies a spread of −10 to +9 percent: base 50 with −10 gives 50 − 5 = 45. Target −1 writes
     * damage, with a floor of 1–4 while self spell 1 is active and 3–8 otherwise; without
     * GameState.equipped[0], a blow in state 13 is fixed at 5–10. Targets 0 to 9 write hitDamage,
     * raised to 1 when negative. 10 and up write the per-round damage of slot target − 10.
     */
    private void applyDamage(int baseDamage, int target) {
        // Spread is −10 to +9 percent.
        int spread = (UiHelper.random.nextInt() >>> 1) % 20 - 10;
        if (target == -1) {
            // Integer division truncates toward zero: base 7 with spread −10 adds −70 / 100 = 0,
            // so 7 stays 7.
            this.damage = baseDamage + baseDamage * spread / 100;
            if (this.damage <= 0) {
                this.damage = this.skillActive[1] >= 0 ? (UiHelper.random.nextInt() >>> 1) % 4 + 1 : (UiHelper.random.nextInt() >>> 1) % 6 + 3;
            }

            if (GameState.equipped[0] == null && this.state == 13) {
                this.damage = (UiHelper.random.nextInt() >>> 1) % 6 + 5;
            }
        } else if (target < 10 && target >= 0) {
            this.hitDamage[target] = baseDamage + baseDamage * spread / 100;
            if (this.hitDamage[target] >= 0) {
                return;
            }

            this.hitDamage[target] = 1;
        } else {
            if (target < 10) {
                return;
            }

            // The stored amount is spread once when the slot is claimed and then lands unchanged
            // each round.
            this.lingeringSlots[target - 10][2] = baseDamage + baseDamage * spread / 100;
        }
    }

    /**
     * Bar length out of 61 is 610000 / maximum × current / 10000. Maximum health is 75 + 10 ×
     * (heroLevel − 1) + 5 × vitality, and maximum magic is strength × 15 + baseMana. The early
     * division truncates: maximum 75 and current 75 give 8133 × 75 / 10000 = 60. useItem writes 61
     * directly when it fills a bar.
     */
    private static void updateStatBar(int bar) {
        switch (bar) {
            case 0:
                // Maximum health at level 1 with vitality 0 is 75.
                GameState.healthBarLength = 610000 / (75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality) * GameState.health / 10000;
                return;
            case 1:
                GameState.manaBarLength = 610000 / (GameState.strength * 15 + GameState.baseMana) * GameState.mana / 10000;
                break;
            default:
                break;
        }
    }

    /**
     * Chance, out of 10000, that an enemy blow misses: worldMapNumber × 33 plus self spell 2's
     * bonus, capped at 2500 (25 %). World map 10 gives 330, or 3.3 %. The bonus is cleared once the
     * spell has lapsed.
     */
    private int getMissChance() {
        if (this.skillActive[2] == -1) {
            this.bonusDodge = 0;
        }

        // Hero level 10 with self spell 2 adds 2000, so world map 10 reaches 2330.
        int missChance = GameState.worldMapNumber * 33 + this.bonusDodge;
        return missChance > 2500 ? 2500 : missChance;
    }

    /**
     * Critical roll out of 10000. Target −1 is an enemy: 500 plus 10 per point of its attack, so
     * attack 30 gives 8 %. Any other target is the hero: 500 plus 10 per point of strength.
     */
    private boolean rollCritical(int target) {
        if (target == -1) {
            int roll = (UiHelper.random.nextInt() >>> 1) % 10000;
            int threshold;
            if (this.bossFight) {
                threshold = 500 + this.enemies.attack * 10;
            } else {
                threshold = 500 + this.enemyStats[this.enemyIndex][2] * 10;
            }

            return roll < threshold;
        }

        // Strength 20 gives 500 + 200, a 7 % chance.
        return (UiHelper.random.nextInt() >>> 1) % 10000 < 500 + GameState.strength * 10;
    }

    /**
     * In state 3 the acting enemy strikes the hero. Damage is its attack minus vitality, minus the
     * defence of GameState.equipped[1] when present, minus bonusDefence; applyDamage spreads it and
     * a critical doubles it. A roll at or below getMissChance misses with 0 damage. Health is
     * clamped at 0, and enemyIndex is set to 10 when it runs out. In state 13 the hero strikes
     * instead.
     */
    private void startAttack() {
        // The boss branch and the regular branch follow the same steps, differing only in where
        // the attack value comes from.
        if (this.state == 3) {
            if (this.bossFight) {
                if (GameState.equipped[1] != null) {
                    if (this.skillActive[1] == -1) {
                        this.bonusDefence = 0;
                    }

                    // The blow lands only when the roll is above the miss chance, so a miss chance
                    // of 330 misses 331 times in 10000.
                    if ((UiHelper.random.nextInt() >>> 1) % 10000 > this.getMissChance()) {
                        if (this.rollCritical(-1)) {
                            this.damage = this.enemies.attack - (GameState.vitality + GameState.equipped[1].defence + this.bonusDefence);
                            this.applyDamage(this.damage, -1);
                            // The doubling follows applyDamage, so the floor and the spread are
                            // applied first and then doubled: a spread result of 6 becomes 12.
                            this.damage *= 2;
                            this.critical = true;
                        } else {
                            this.damage = this.enemies.attack - (GameState.vitality + GameState.equipped[1].defence + this.bonusDefence);
                            this.applyDamage(this.damage, -1);
                            this.critical = false;
                        }
                    } else {
                        this.damage = 0;
                        this.missed = true;
                    }

                    // Health is reduced first and clamped to 0 below.
                    GameState.health -= this.damage;
                    if (this.damage != 0) {
                        updateStatBar(0);
                    }

                    if (GameState.health <= 0) {
                        GameState.health = 0;
                        this.enemyIndex = 10;
                        this.state = 9;
                        return;
                    }
                } else if (GameState.equipped[1] == null) {
                    if (this.skillActive[1] == -1) {
                        this.bonusDefence = 0;
                    }

                    if ((UiHelper.random.nextInt() >>> 1) % 10000 > this.getMissChance()) {
                        if (this.rollCritical(-1)) {
                            this.damage = this.enemies.attack - (GameState.vitality + this.bonusDefence);
                            this.applyDamage(this.damage, -1);
                            this.damage *= 2;
                            this.critical = true;
                        } else {
                            this.damage = this.enemies.attack - (GameState.vitality + this.bonusDefence);
                            this.applyDamage(this.damage, -1);
                            this.critical = false;
                        }
                    } else {
                        this.damage = 0;
                        this.missed = true;
                    }

                    GameState.health -= this.damage;
                    if (this.damage != 0) {
                        updateStatBar(0);
                    }

                    if (GameState.health <= 0) {
                        GameState.health = 0;
                        this.enemyIndex = 10;
                        this.state = 9;
                        return;
                    }
                }
            } else if (GameState.equipped[1] == null) {
                if (this.skillActive[1] == -1) {
                    this.bonusDefence = 0;
                }

                if ((UiHelper.random.nextInt() >>> 1) % 10000 > this.getMissChance()) {
                    if (this.rollCritical(-1)) {
                        this.damage = this.enemyStats[this.enemyIndex][2] - (GameState.vitality + this.bonusDefence);
                        this.applyDamage(this.damage, -1);
                        this.damage *= 2;
                        this.critical = true;
                    } else {
                        this.damage = this.enemyStats[this.enemyIndex][2] - (GameState.vitality + this.bonusDefence);
                        this.applyDamage(this.damage, -1);
                        this.critical = false;
                    }
                } else {
                    this.damage = 0;
                    this.missed = true;
                }

                GameState.health -= this.damage;
                if (this.damage != 0) {
                    updateStatBar(0);
                }

                if (GameState.health <= 0) {
                    GameState.health = 0;
                    this.enemyIndex = 10;
                    this.state = 9;
                    return;
                }
            } else if (GameState.equipped[1] != null) {
                if (this.skillActive[1] == -1) {
                    this.bonusDefence = 0;
                }

                if ((UiHelper.random.nextInt() >>> 1) % 10000 > this.getMissChance()) {
                    if (this.rollCritical(-1)) {
                        this.damage = this.enemyStats[this.enemyIndex][2] - (GameState.vitality + GameState.equipped[1].defence + this.bonusDefence);
                        this.applyDamage(this.damage, -1);
                        this.damage *= 2;
                        this.critical = true;
                    } else {
                        this.damage = this.enemyStats[this.enemyIndex][2] - (GameState.vitality + GameState.equipped[1].defence + this.bonusDefence);
                        this.applyDamage(this.damage, -1);
                        this.critical = false;
                    }
                } else {
                    this.damage = 0;
                    this.missed = true;
                }

                GameState.health -= this.damage;
                if (this.damage != 0) {
                    updateStatBar(0);
                }

                if (GameState.health <= 0) {
                    GameState.health = 0;
                    this.enemyIndex = 10;
                    this.state = 9;
                    return;
                }
            }
        } else if (this.state == 13) {
            // Multi-target spells against regular enemies go to dealMultiDamage. A boss takes a
            // single blow even from those spells.
            if (this.multiTarget && !this.bossFight) {
                this.dealMultiDamage();
                return;
            }
            this.dealDamage();
        }
    }

    /**
     * The hero's blow on the target is strength × 2 plus GameState.equipped[0].attack, minus the
     * enemy's defence. A plain attack adds heroLevel × 135 / 100 while self spell 0 lasts (13 at
     * hero level 10); an attack spell adds skillPower. selectedIndex is 0 for a plain attack
     * because every turn resets it.
     */
    private void dealDamage() {
        if (this.bossFight) {
            if (GameState.equipped[0] == null && this.enemies.health > 0) {
                // Without equipped[0], a boss blow has no critical roll.
                this.damage = this.skillActive[0] >= 0 ? GameState.strength * 2 + GameState.heroLevel * 135 / 100 - this.enemies.defence : GameState.strength * 2 - this.enemies.defence;
                this.applyDamage(this.damage, -1);
                this.enemies.health = this.enemies.health - this.damage;
            } else if (GameState.equipped[0] != null && this.enemies.health > 0) {
                if (this.selectedIndex == 0) {
                    if (this.rollCritical(1)) {
                        this.damage = this.skillActive[0] >= 0 ? GameState.strength * 2 + GameState.equipped[0].attack + GameState.heroLevel * 135 / 100 - this.enemies.defence : GameState.strength * 2 + GameState.equipped[0].attack - this.enemies.defence;
                        this.applyDamage(this.damage, -1);
                        this.damage *= 2;
                        this.critical = true;
                    } else {
                        this.damage = this.skillActive[0] >= 0 ? GameState.strength * 2 + GameState.equipped[0].attack + GameState.heroLevel * 135 / 100 - this.enemies.defence : GameState.strength * 2 + GameState.equipped[0].attack - this.enemies.defence;
                        this.applyDamage(this.damage, -1);
                        this.critical = false;
                    }
                } else if (this.selectedIndex >= 3) {
                    if (this.rollCritical(1)) {
                        this.damage = GameState.strength * 2 + GameState.equipped[0].attack + this.skillPower - this.enemies.defence;
                        this.applyDamage(this.damage, -1);
                        this.damage *= 2;
                        this.critical = true;
                    } else {
                        this.damage = GameState.strength * 2 + GameState.equipped[0].attack + this.skillPower - this.enemies.defence;
                        this.applyDamage(this.damage, -1);
                        this.critical = false;
                    }
                }

                this.enemies.health = this.enemies.health - this.damage;
            }
            return;
        }

        // Without GameState.equipped[0] there is no critical roll and no spell power.
        if (GameState.equipped[0] == null && this.enemyStats[this.targetIndex][1] > 0) {
            this.damage = this.skillActive[0] >= 0 ? GameState.strength * 2 + GameState.heroLevel * 135 / 100 - this.enemyStats[this.targetIndex][3] : GameState.strength * 2 - this.enemyStats[this.targetIndex][3];
            this.applyDamage(this.damage, -1);
        } else if (GameState.equipped[0] != null && this.enemyStats[this.targetIndex][1] > 0) {
            if (this.selectedIndex == 0) {
                if (this.rollCritical(1)) {
                    this.damage = this.skillActive[0] >= 0 ? GameState.strength * 2 + GameState.equipped[0].attack + GameState.heroLevel * 135 / 100 - this.enemyStats[this.targetIndex][3] : GameState.strength * 2 + GameState.equipped[0].attack - this.enemyStats[this.targetIndex][3];
                    this.damage = this.calcDamage(0);
                    this.critical = true;
                } else {
                    this.damage = this.skillActive[0] >= 0 ? GameState.strength * 2 + GameState.equipped[0].attack + GameState.heroLevel * 135 / 100 - this.enemyStats[this.targetIndex][3] : GameState.strength * 2 + GameState.equipped[0].attack - this.enemyStats[this.targetIndex][3];
                    this.applyDamage(this.damage, -1);
                    this.critical = false;
                }
            } else if (this.selectedIndex >= 3) {
                if (this.rollCritical(1)) {
                    this.damage = GameState.strength * 2 + GameState.equipped[0].attack + this.skillPower - this.enemyStats[this.targetIndex][3];
                    this.applyDamage(this.damage, -1);
                    this.damage *= 2;
                    this.critical = true;
                } else {
                    this.damage = GameState.strength * 2 + GameState.equipped[0].attack + this.skillPower - this.enemyStats[this.targetIndex][3];
                    this.applyDamage(this.damage, -1);
                    this.critical = false;
                }
            }
        } else {
            return;
        }

        // Hit points may go below 0. Later checks treat any value at or below 0 as dead.
        this.enemyStats[this.targetIndex][1] = this.enemyStats[this.targetIndex][1] - this.damage;
    }

    /**
     * Strikes every enemy with its own damage and stores it in hitDamage. An enemy that is already
     * dead gets 1000 so the drawing skips it. critical ends up as the result of the last enemy
     * rolled.
     */
    private void dealMultiDamage() {
        for (int i = 0; i < this.enemyCount; ++i) {
            if (GameState.equipped[0] != null) {
                if (this.enemyStats[i][1] > 0) {
                    if (this.rollCritical(1)) {
                        if (this.selectedIndex == 0) {
                            this.hitDamage[i] = GameState.strength * 2 + GameState.equipped[0].attack - this.enemyStats[i][3];
                        } else if (this.selectedIndex >= 3) {
                            this.hitDamage[i] = GameState.strength * 2 + GameState.equipped[0].attack + this.skillPower - this.enemyStats[i][3];
                        }

                        this.applyDamage(this.hitDamage[i], i);
                        this.hitDamage[i] *= 2;
                        this.critical = true;
                    } else {
                        if (this.selectedIndex == 0) {
                            this.hitDamage[i] = GameState.strength * 2 + GameState.equipped[0].attack - this.enemyStats[i][3];
                        } else if (this.selectedIndex >= 3) {
                            this.hitDamage[i] = GameState.strength * 2 + GameState.equipped[0].attack + this.skillPower - this.enemyStats[i][3];
                        }

                        this.applyDamage(this.hitDamage[i], i);
                        this.critical = false;
                    }

                    this.enemyStats[i][1] -= this.hitDamage[i];
                } else {
                    this.hitDamage[i] = 1000;
                }
            } else if (GameState.equipped[0] == null) {
                if (this.enemyStats[i][1] > 0) {
                    if (this.selectedIndex == 0) {
                        this.hitDamage[i] = GameState.strength * 2 - this.enemyStats[i][3];
                    } else if (this.selectedIndex >= 3) {
                        this.hitDamage[i] = GameState.strength * 2 + this.skillPower - this.enemyStats[i][3];
                    }

                    this.applyDamage(this.hitDamage[i], i);
                    this.enemyStats[i][1] -= this.hitDamage[i];
                } else {
                    this.hitDamage[i] = 1000;
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // After normalising, −5 confirms, −7 backs out, −1 and −3 move back, and −2 and −4 move
        // forward.
        int action = KeyFlags.normalizeKey(keyCode);
        // Any key leaves the ending text.
        if (this.state == 21) {
            this.canvas.returnToTitle();
            return;
        }

        // Keys are ignored while the escape-failure notice shows.
        if (!this.escapeSucceeded) {
            return;
        }

        if (this.state == 9) {
            switch (action) {
                case -7:
                    this.canvas.returnToTitle();
                    break;
                default:
                    break;
            }
            return;
        }

        switch (this.state) {
            case 1:
                this.handleCommandKey(action);
                return;
            case 6:
                this.handleTargetKey(action);
                return;
            case 8:
                this.handleSkillKey(action);
                break;
            case 10:
                // With an empty bag, any key returns to the command menu.
                if (GameState.bag[0] == null) {
                    this.animationCounter = 0;
                    this.cursor = 0;
                    this.cursorPage = 1;
                    this.commandIndex = 0;
                    this.state = 1;
                    return;
                }

                this.handleItemKey(action);
                // The description scroll restarts so a newly selected item's text begins in view.
                this.animationCounter = 0;
                return;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    private void handleItemKey(int key) {
        switch (KeyFlags.normalizeKey(key)) {
            case -7:
                this.animationCounter = 0;
                this.cursor = 0;
                this.cursorPage = 1;
                this.commandIndex = 0;
                this.state = 1;
                break;
            case -5:
                // Only ids 34 to 39 can be used. Confirming on any other item does nothing.
                if (GameState.bag[0] != null && GameState.bag[this.cursor].id >= 34 && GameState.bag[this.cursor].id <= 39) {
                    this.useItem();
                    return;
                }
                break;
            case -4:
            case -2:
                // Moving forward wraps to the first item. Crossing a multiple of three turns the
                // page, so cursor 2 to 3 shows page 2.
                if (++this.cursor > this.itemCount - 1) {
                    this.cursor = 0;
                }

                if (this.cursor <= 2) {
                    this.cursorPage = 1;
                    return;
                }

                if (this.cursor % 3 == 0) {
                    ++this.cursorPage;
                    return;
                }
                break;
            case -3:
            case -1:
                // Moving back from the first item wraps to the last and jumps to pageCount.
                // Crossing below a multiple of three turns back a page.
                if (--this.cursor < 0) {
                    this.cursor = this.itemCount - 1;
                }

                if (this.cursor == this.itemCount - 1) {
                    this.cursorPage = this.pageCount;
                    return;
                }

                if (this.cursor % 3 == 2) {
                    --this.cursorPage;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Items 34–36 restore health by the item's healthRestore and 37–39 restore magic by its
     * manaRestore, never past the maximum. The amount is the smaller of the item value and what is
     * missing: maximum 100, current 80 and item 50 restore 20. Using an item takes the hero's turn
     * through state 11.
     */
    private void useItem() {
        if (GameState.bag[this.cursor].count > 0) {
            --GameState.bag[this.cursor].count;
            int maxValue;
            if (GameState.bag[this.cursor].id >= 34 && GameState.bag[this.cursor].id <= 36) {
                maxValue = 75 + 10 * (GameState.heroLevel - 1) + 5 * GameState.vitality;
                // The amount is capped at what is missing from the maximum.
                this.restoredAmount = GameState.bag[this.cursor].healthRestore - (maxValue - GameState.health) >= 0 ? maxValue - GameState.health : GameState.bag[this.cursor].healthRestore;
                GameState.health += this.restoredAmount;
                if (GameState.health >= maxValue) {
                    GameState.health = maxValue;
                    // A full bar is set to 61 directly.
                    GameState.healthBarLength = 61;
                }

                this.restoredBar = 0;
            } else if (GameState.bag[this.cursor].id >= 37 && GameState.bag[this.cursor].id <= 39) {
                maxValue = GameState.strength * 15 + GameState.baseMana;
                this.restoredAmount = GameState.bag[this.cursor].manaRestore - (maxValue - GameState.mana) >= 0 ? maxValue - GameState.mana : GameState.bag[this.cursor].manaRestore;
                GameState.mana += this.restoredAmount;
                if (GameState.mana >= maxValue) {
                    GameState.mana = maxValue;
                    GameState.manaBarLength = 61;
                }

                this.restoredBar = 1;
            }

            this.timer = 0;
            this.commandIndex = 0;
            // State 11 plays the restoration number and tidies the bag at tick 4.
            this.state = 11;
        }
    }

    private void handleCommandKey(int keyCode) {
        switch (keyCode) {
            case -5:
                if (this.commandIndex == 0) {
                    // A plain attack uses 3 effect frames, so state 5 lasts six ticks after the
                    // blow.
                    this.enemyEffectFrames = 3;
                    this.state = 6;
                    return;
                }
                if (this.commandIndex == 1) {
                    // The item count and pages are refreshed each time the menu opens.
                    this.recountItems();
                    this.initTileMap();
                    this.state = 10;
                    return;
                }
                if (this.commandIndex == 2) {
                    this.initTileMap();
                    // Two spells per page, so maxPage is skillCount / 2 rounded up: 1 to 5 for up
                    // to nine spells. Other skillCount values leave maxPage unchanged.
                    switch (GameState.skillCount) {
                        case 1:
                        case 2:
                            this.maxPage = 1;
                            break;
                        case 3:
                        case 4:
                            this.maxPage = 2;
                            break;
                        case 5:
                        case 6:
                            this.maxPage = 3;
                            break;
                        case 7:
                        case 8:
                            this.maxPage = 4;
                            break;
                        case 9:
                            this.maxPage = 5;
                            break;
                        default:
                            break;
                    }

                    this.state = 8;
                    return;
                }
                // Escape succeeds when the roll exceeds 30, i.e. 69 times in 100. A boss fight
                // cannot be escaped: escapeSucceeded is forced false and the failure message
                // starts.
                if (this.commandIndex == 3) {
                    this.rollEscape();
                    this.commandIndex = 0;
                    if (this.bossFight) {
                        this.escapeSucceeded = false;
                    }

                    if (this.escapeSucceeded) {
                        this.exitBattle();
                    } else {
                        this.timer = 0;
                    }
                }
                break;
            case -4:
            case -2:
                ++this.commandIndex;
                if (this.commandIndex > 3) {
                    this.commandIndex = 0;
                }
                return;
            case -3:
            case -1:
                --this.commandIndex;
                if (this.commandIndex < 0) {
                    this.commandIndex = 3;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Shifts left by one to double a randomInt roll taken between attack and attack plus a tenth
     * of it: an attack of 50 rolls between 50 and 55 and is then doubled.
     */
    private int calcDamage(int bonus) {
        int attack;
        if (this.bossFight) {
            if (GameState.equipped[0] != null) {
                attack = GameState.strength * 2 + GameState.equipped[0].attack + bonus - this.enemies.health;
            } else {
                attack = GameState.strength * 2 + bonus - this.enemies.health;
            }
        } else {
            attack = (GameState.equipped[0] != null ? GameState.strength * 2 + GameState.equipped[0].attack : GameState.strength * 2) + bonus - this.enemyStats[this.targetIndex][3];
        }

        return UiHelper.randomInt(attack, attack + attack / 10) << 1;
    }

    private void rollEscape() {
        int roll = (UiHelper.random.nextInt() >>> 1) % 100;
        this.escapeSucceeded = roll > 30;
    }

    private void handleSkillKey(int keyCode) {
        if (EventScreen.isTampered1()) {
            return;
        }
        switch (keyCode) {
            case -7:
                this.page = 1;
                this.selectedIndex = 0;
                this.state = 1;
                break;
            case -5:
                // The cost comes from the odd entries of skillStats: spell 4 costs 17. When mana
                // falls short, the notice state 7 starts with timer −1.
                this.cost = this.skillStats[this.selectedIndex * 2 + 1];
                if (this.cost <= GameState.mana) {
                    this.startSkill();
                    break;
                }
                this.timer = -1;
                this.state = 7;
                break;
            case -4:
            case -2:
                // Moving forward wraps to spell 0. Each even index starts a new page, so index 2
                // opens page 2.
                ++this.selectedIndex;
                if (this.selectedIndex > GameState.skillCount - 1) {
                    this.selectedIndex = 0;
                }

                if (this.selectedIndex <= 1) {
                    this.page = 1;
                    break;
                }
                if (this.selectedIndex % 2 == 0) {
                    ++this.page;
                }
                break;
            case -3:
            case -1:
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    // Moving back from spell 0 wraps to the last spell and its page, maxPage. Each
                    // odd index turns back a page.
                    this.selectedIndex = GameState.skillCount - 1;
                }

                if (this.selectedIndex == GameState.skillCount - 1) {
                    this.page = this.maxPage;
                    break;
                }
                if (this.selectedIndex % 2 == 1) {
                    --this.page;
                }
                break;
            default:
                break;
        }

        // The description scroll restarts whenever the selection or the state changes.
        this.animationCounter = 0;
    }

    /**
     * Spells 0–2 are self spells and go straight to loading: 0 raises attack, 1 sets bonusDefence
     * (12 at vitality 10 without bag[1]), 2 sets bonusDodge (2000 at hero level 10). Spells 3–8
     * are attack spells that roll skillPower and need a target first; 5 and 7 hit every enemy. At
     * hero level 10, spell 3 rolls 70 to 79, plus 13 while spell 0 lasts.
     */
    private void startSkill() {
        this.timer = 0;
        switch (this.selectedIndex) {
            case 0:
                this.skillActive[0] = 0;
                break;
            case 1:
                this.skillActive[1] = 0;
                if (GameState.bag[1] != null) {
                    this.bonusDefence = (GameState.vitality + GameState.bag[1].defence) * 120 / 100;
                    break;
                }
                this.bonusDefence = GameState.vitality * 120 / 100;
                break;
            case 2:
                this.skillActive[2] = 0;
                this.bonusDodge = GameState.heroLevel * 200;
                break;
            case 3:
                if (this.skillActive[0] >= 0) {
                    this.skillPower = GameState.heroLevel * 8 + (UiHelper.random.nextInt() >>> 1) % 10 - 10 + GameState.heroLevel * 135 / 100;
                } else {
                    this.skillPower = GameState.heroLevel * 8 + (UiHelper.random.nextInt() >>> 1) % 10 - 10;
                }
                break;
            case 4:
                if (this.skillActive[0] >= 0) {
                    this.skillPower = GameState.heroLevel * 10 + (UiHelper.random.nextInt() >>> 1) % 10 - 10 + GameState.heroLevel * 135 / 100;
                } else {
                    this.skillPower = GameState.heroLevel * 10 + (UiHelper.random.nextInt() >>> 1) % 10 - 10;
                }
                break;
            case 5:
                if (this.skillActive[0] >= 0) {
                    this.skillPower = GameState.heroLevel * 10 + (UiHelper.random.nextInt() >>> 1) % 10 - 10 + GameState.heroLevel * 135 / 100;
                } else {
                    this.skillPower = GameState.heroLevel * 10 + (UiHelper.random.nextInt() >>> 1) % 10 - 10;
                }

                this.multiTarget = true;
                break;
            case 6:
                if (this.skillActive[0] >= 0) {
                    this.skillPower = GameState.heroLevel * 13 + (UiHelper.random.nextInt() >>> 1) % 10 - 10 + GameState.heroLevel * 135 / 100;
                } else {
                    this.skillPower = GameState.heroLevel * 13 + (UiHelper.random.nextInt() >>> 1) % 10 - 10;
                }
                break;
            case 7:
                if (this.skillActive[0] >= 0) {
                    this.skillPower = GameState.heroLevel * 12 + (UiHelper.random.nextInt() >>> 1) % 10 - 10 + GameState.heroLevel * 135 / 100;
                } else {
                    this.skillPower = GameState.heroLevel * 12 + (UiHelper.random.nextInt() >>> 1) % 10 - 10;
                }

                this.multiTarget = true;
                break;
            case 8:
                if (this.skillActive[0] >= 0) {
                    this.skillPower = GameState.heroLevel * 15 + (UiHelper.random.nextInt() >>> 1) % 10 - 10 + GameState.heroLevel * 135 / 100;
                } else {
                    this.skillPower = GameState.heroLevel * 15 + (UiHelper.random.nextInt() >>> 1) % 10 - 10;
                }
                break;
            default:
                break;
        }

        // Self spells go to loading in state 15. Attack spells first pick a target in state 6.
        if (this.selectedIndex < 3) {
            this.state = 15;
        } else {
            this.state = 6;
        }
    }

    private void handleTargetKey(int keyCode) {
        // Backing out drops the chosen spell and any multi-target flag, then returns to the
        // command menu.
        if (keyCode == -7) {
            this.timer = 0;
            this.commandIndex = 0;
            this.cost = 0;
            this.multiTarget = false;
            this.state = 1;
        }

        if (this.bossFight) {
            switch (keyCode) {
                case -5:
                    this.timer = 0;
                    // A spell loads its effect in state 15. Spell 8 first claims a lingering slot.
                    // A plain attack steps out at once in state 13.
                    if (this.cost != 0) {
                        if (this.selectedIndex == 8) {
                            this.claimLingeringSlot();
                            this.state = 15;
                        } else if (this.selectedIndex >= 0 && this.selectedIndex < 8) {
                            this.state = 15;
                        }
                    } else {
                        this.state = 13;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        switch (keyCode) {
            case -5:
                this.timer = 0;
                if (this.cost != 0) {
                    if (this.selectedIndex == 8) {
                        this.claimLingeringSlot();
                        this.state = 15;
                    } else if (this.selectedIndex >= 0 && this.selectedIndex < 8) {
                        this.state = 15;
                    }
                } else {
                    this.state = 13;
                }
                break;
            case -4:
            case -2:
                ++this.targetIndex;
                if (this.targetIndex > this.enemyCount - 1) {
                    this.targetIndex = 0;
                }

                // Moving the target skips enemies whose hit points are below 0, wrapping around in
                // either direction.
                while (this.enemyStats[this.targetIndex][1] < 0) {
                    ++this.targetIndex;
                    if (this.targetIndex > this.enemyCount - 1) {
                        this.targetIndex = 0;
                    }
                }
                break;
            case -3:
            case -1:
                --this.targetIndex;
                if (this.targetIndex < 0) {
                    this.targetIndex = this.enemyCount - 1;
                }

                while (this.enemyStats[this.targetIndex][1] < 0) {
                    --this.targetIndex;
                    if (this.targetIndex < 0) {
                        this.targetIndex = this.enemyCount - 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spell 8 puts heroLevel × 15 per round on the target (375 at hero level 25, before spread)
     * for up to 8 rounds. Slot 0 is taken or refreshed first. A different target takes the first
     * free slot of 1 and 2, and nothing is added when both are busy. In a boss fight only slot 0
     * is used, and a busy slot 0 blocks a new one.
     */
    private void claimLingeringSlot() {
        if (EventScreen.isTampered0()) {
            return;
        }
        int amount;
        int target;
        if (this.bossFight) {
            if (this.lingeringSlots[0][0] != -1) {
                return;
            }

            this.lingeringSlots[0][0] = this.targetIndex;
            this.lingeringSlots[0][1] = 0;
            this.lingeringSlots[0][2] = GameState.heroLevel * 15;
            amount = this.lingeringSlots[0][2];
            target = 10;
        } else if (this.lingeringSlots[0][0] == -1) {
            this.lingeringSlots[0][0] = this.targetIndex;
            this.lingeringSlots[0][1] = 0;
            this.lingeringSlots[0][2] = GameState.heroLevel * 15;
            amount = this.lingeringSlots[0][2];
            target = 10;
        } else if (this.lingeringSlots[0][0] != this.targetIndex) {
            int slot = 1;
            while (this.lingeringSlots[slot][0] != -1) {
                if (++slot > 2) {
                    return;
                }
            }

            this.lingeringSlots[slot][0] = this.targetIndex;
            this.lingeringSlots[slot][1] = 0;
            this.lingeringSlots[slot][2] = GameState.heroLevel * 15;
            amount = this.lingeringSlots[slot][2];
            target = slot + 10;
        } else {
            this.lingeringSlots[0][0] = this.targetIndex;
            this.lingeringSlots[0][1] = 0;
            this.lingeringSlots[0][2] = GameState.heroLevel * 15;
            amount = this.lingeringSlots[0][2];
            target = 10;
        }

        // Target 10 plus the slot number makes applyDamage spread the stored per-round amount.
        this.applyDamage(amount, target);
    }

    /**
     * Drops every image and the tile layer, stops the music and clears the hero list. The screen
     * needs a fresh enter sequence before it can be drawn again.
     */
    public final void release() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }

        this.images = null;
        if (this.enemyEffectImage != null) {
            this.enemyEffectImage = null;
        }

        if (this.heroEffectImage != null) {
            this.heroEffectImage = null;
        }

        if (this.heroSprite != null) {
            this.heroSprite = null;
        }

        if (this.digitImage != null) {
            this.digitImage = null;
        }

        if (this.tileMap != null) {
            this.tileMap.reset();
            this.tileMap = null;
        }

        if (this.backImage != null) {
            this.backImage = null;
        }

        if (this.textLines != null) {
            this.textLines = null;
        }

        // The battle music belongs to this screen, so it is stopped and released here.
        if (GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }

        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i] != null) {
                this.heroes[i] = null;
            }
        }

        this.heroes = null;
    }

    /**
     * entryMode 5 switches to 2 and entryMode 3 to 4, each with its own GameCanvas returnScreen.
     * The GameCanvas fade and load counters are then reset with screen state 2.
     */
    private void exitBattle() {
        if (GameState.entryMode == 5) {
            GameState.entryMode = 2;
            GameCanvas.returnScreen = 3;
        } else if (GameState.entryMode == 3) {
            GameState.entryMode = 4;
            GameCanvas.returnScreen = 0;
        }

        // State 0 stops further updates and key handling, and the canvas's load counters start the
        // switch to the next screen.
        this.state = 0;
        GameCanvas.fadeLevel = 0;
        GameCanvas.fadeTimer = 0;
        GameCanvas.loadStep = 1;
        GameCanvas.screenState = 2;
        this.timer = 0;
    }

    /**
     * Stops and releases the music; resume restarts it only while musicEnabled is on.
     */
    public final void pause() {
        if (EventScreen.isTampered1()) {
            return;
        }
        if (GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }
    }

    /**
     * Starts the battle music from the beginning with a new player, after stopping any player
     * still present.
     */
    public final void resume() {
        if (GameState.musicEnabled) {
            if (GameState.musicPlayer != null) {
                GameState.musicPlayer.stop();
                GameState.musicPlayer.release();
                GameState.musicPlayer = null;
            }

            GameState.musicPlayer = null;
            GameState.musicPlayer = new SoundPlayer("/sound/2.mid", 0, -1);
            GameState.musicPlayer.play();
        }
    }
}

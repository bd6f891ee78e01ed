package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import control.GameState;
import elements.MapMenuScreen;
import support.GameTest;
import tools.UiHelper;
import ui.menu.MenuScreen;

/** Battles: regular and boss battles start, are won or lost, and hand back. */
public class BattleTest extends GameTest {
  private int get(Object target, String name) throws Exception {
    return field(target.getClass(), name).getInt(target);
  }

  /**
   * Holds a direction: the first step never meets a battle; with the controller's counter then
   * set to steps, the battle comes on the step after them.
   */
  private BattleScreen walkIntoBattle(int direction, int steps) throws Exception {
    press(direction, true);
    frames(1);
    assertEquals(-1, requested());
    field(GameCanvas.class, "stepsToBattle").setInt(game(), steps);
    frames(steps);
    assertEquals(-1, requested());
    frames(1);
    press(direction, false);
    return (BattleScreen) settle();
  }

  /** Attacks (fire on the command menu and on the target) until the state, or the hand-back. */
  private void fight(BattleScreen battle, int until) throws Exception {
    for (int i = 0; i < 3000 && scene() == battle && get(battle, "state") != until; i++) {
      int state = get(battle, "state");
      if (state == 1 || state == 6) key(-5);
      frames(1);
    }
    settle();
  }

  /** Frames until the battle is in this state. */
  private void until(BattleScreen battle, int state) throws Exception {
    for (int i = 0; i < 300 && get(battle, "state") != state; i++) frames(1);
    assertEquals(state, get(battle, "state"));
  }

  /** From the command menu's first entry: the magic menu, then fire on spell n. */
  private void cast(int n) throws Exception {
    key(-4);
    key(-4);
    key(-5);
    for (int i = 0; i < n; i++) key(-2);
    key(-5);
  }

  /**
   * Strong enough to win: the wooden sword (unarmed blows do 5 to 10), attack and life.
   */
  private static void strong() {
    GameState.equipped[0] = new ItemInfo(9, 1);
    GameState.strength = 100;
    GameState.health = 10000;
  }

  /** Holds up into the boss NPC and pages its dialog until the boss battle has entered. */
  private BattleScreen bumpTheBoss() throws Exception {
    press(-1, true);
    for (int i = 0; i < 30 && GameScene.phase == 0; i++) frames(1);
    press(-1, false);
    assertEquals(1, GameScene.phase);
    for (int i = 0; i < 10 && !(scene() instanceof BattleScreen); i++) {
      key(-5);
      frames(2);
    }
    return (BattleScreen) settle();
  }

  private void untilTitle() throws Exception {
    for (int i = 0; i < 40 && !(control.GameCanvas.activeScreen instanceof MenuScreen); i++) frames(1);
    assertTrue(control.GameCanvas.activeScreen instanceof MenuScreen);
  }

  /** The first town's exit A, walked to from a new game: world map 10, the hero on its start tile. */
  private MapMenuScreen worldMapTen() throws Exception {
    newGameInTown();
    walk(-2, 60);
    MapMenuScreen map = (MapMenuScreen) settle();
    assertEquals(10, GameState.worldMapNumber);
    UiHelper.random.setSeed(7);
    return map;
  }

  /** World 11, walked to from world map 10: right onto map 11, then onto its entrance. */
  private void worldEleven() throws Exception {
    worldMapTen();
    noBattles();
    walk(-4, 50);
    walk(-4, 40);
    walk(-1, 30);
    assertTrue(settle() instanceof GameScene);
    assertEquals(11, GameState.worldIndex);
  }

  /** World 8, walked to from world map 10 (down onto entrance 108): its boss NPC bumped. */
  private BattleScreen worldEightBoss() throws Exception {
    worldMapTen();
    noBattles();
    walk(-2, 40);
    assertTrue(settle() instanceof GameScene);
    assertEquals(8, GameState.worldIndex);
    return bumpTheBoss();
  }

  /**
   * A battle begins after walking right on world map 10, is won, pays, levels up (3 to 4, which
   * brings a second spell) and returns the hero where it began, facing right.
   */
  @Test
  public void regularBattleOnTheWorldMapIsWonAndReturnsWithTheLevelUp() throws Exception {
    worldMapTen();
    GameState.heroLevel = 3;
    BattleScreen battle = walkIntoBattle(-4, 3);
    assertFalse(battle.bossFight);
    assertEquals(5, GameState.entryMode);
    int x = GameState.savedPosition[4], y = GameState.savedPosition[5];
    int exp = GameState.rewardExperience, gold = GameState.rewardMoney, money = GameState.money;
    GameState.experience = GameState.heroLevel * GameState.player.expCap - exp;
    strong();
    fight(battle, -1);

    Hero hero = (Hero) field(MapMenuScreen.class, "hero").get(scene());
    assertEquals(10, GameState.worldMapNumber);
    assertEquals(x, hero.sprite.x);
    assertEquals(y, hero.sprite.y);
    assertEquals(1800, GameState.experience); // 3 * expCap: the level-4 threshold
    assertEquals(money + gold, GameState.money);
    assertEquals(4, GameState.heroLevel);
    assertEquals(2, GameState.skillCount);
    assertEquals(3, hero.facing);
    assertTrue(GameState.levelUpPending);
    assertEquals(4, MapMenuScreen.menuState);
    key(-5);
    assertFalse(GameState.levelUpPending);
    assertEquals(0, MapMenuScreen.menuState);
  }

  /**
   * Controller rules on update: a battle in world 11 that leaves experience one short of
   * heroLevel * expCap keeps the level, one that reaches it raises it; a pending vibration is
   * played once and cleared.
   */
  @Test
  public void levelRisesOnlyWhenExperienceReachesTheNextLevelAndVibrationIsCleared() throws Exception {
    worldEleven();
    for (int reached = 0; reached < 2; reached++) {
      BattleScreen battle = walkIntoBattle(-1, 2);
      assertEquals(3, GameState.entryMode);
      GameState.experience = GameState.heroLevel * GameState.player.expCap - GameState.rewardExperience - 1 + reached;
      int level = GameState.heroLevel;
      strong();
      fight(battle, -1);
      assertTrue(scene() instanceof GameScene);
      assertEquals(11, GameState.worldIndex);
      assertEquals(level + reached, GameState.heroLevel);
      assertEquals(reached == 1, GameState.levelUpPending);
      assertEquals(reached == 1 ? 9 : 0, GameScene.phase);
    }
    key(-5);
    assertEquals(0, GameScene.phase);
    assertFalse(GameState.levelUpPending);

    GameState.vibrationRequested = true;
    frames(1);
    assertFalse(GameState.vibrationRequested);
  }

  /**
   * World 8, entered from world map 10: bumping the boss NPC and paging its dialog starts the boss
   * battle; won, it pays the experience and money its reward box shows, rolled once.
   */
  @Test
  public void bossNpcStartsTheBossBattleWhichPaysTheRewardItShows() throws Exception {
    BattleScreen battle = worldEightBoss();
    strong();
    assertEquals(1, GameState.bossStates[0]);
    assertEquals(3, GameState.entryMode);
    assertTrue(battle.bossFight);
    int score = GameState.experience, money = GameState.money;
    fight(battle, 17);
    frames(5);
    int exp = GameState.rewardExperience, gold = GameState.rewardMoney; // as the box shows them
    assertTrue(exp >= 20 && gold >= 20);
    fight(battle, -1);
    assertTrue(scene() instanceof GameScene);
    assertEquals(score + exp, GameState.experience);
    assertEquals(money + gold, GameState.money);
    assertEquals(2, GameState.bossStates[0]);
  }

  /**
   * The hero's turn in world 11, with a life no enemy ends: a potion used up from the bag's second
   * slot leaves it; a spell refused for too little magic, or backed out of at the target, leaves
   * the next attack a plain one that costs no magic; a spell on every enemy at a sure critical
   * takes twice its blow from each.
   */
  @Test
  public void itemsAndSpellsTakeOnlyWhatIsUsedAndACriticalDoublesASpellOnEveryEnemy() throws Exception {
    worldEleven();
    GameState.bag[0] = new ItemInfo(34, 2);
    GameState.bag[1] = new ItemInfo(37, 1);
    BattleScreen battle = walkIntoBattle(-1, 2);
    GameState.health = 10000;
    GameState.skillCount = 6;
    until(battle, 1);
    key(-4);
    key(-5); // items
    key(-2);
    key(-5); // the magic potion, the last of its stack
    until(battle, 1);
    assertEquals(34, GameState.bag[0].id);
    assertEquals(2, GameState.bag[0].count);
    assertEquals(null, GameState.bag[1]);

    GameState.mana = 0;
    cast(0);
    assertEquals(7, get(battle, "state")); // too little magic
    until(battle, 1);
    key(-3);
    key(-3); // back to attack
    key(-5);
    key(-5);
    assertEquals(13, get(battle, "state"));
    until(battle, 1);
    assertEquals(0, GameState.mana);

    GameState.mana = 100;
    cast(3);
    assertEquals(6, get(battle, "state")); // the spell's target
    key(-7);
    key(-5);
    key(-5);
    assertEquals(13, get(battle, "state"));
    until(battle, 1);
    assertEquals(100, GameState.mana);

    GameState.equipped[0] = new ItemInfo(9, 1);
    GameState.strength = 1000; // the hero's critical chance passes 100 %
    int[][] stats = (int[][]) field(BattleScreen.class, "enemyStats").get(battle);
    int[] hp = new int[stats.length];
    for (int i = 0; i < stats.length; i++) hp[i] = stats[i][1];
    cast(5);
    key(-5);
    until(battle, 17);
    int blow = GameState.strength * 2 + GameState.equipped[0].attack + get(battle, "skillPower");
    for (int i = 0; i < stats.length; i++) {
      assertTrue(hp[i] - stats[i][1] >= blow * 2 * 9 / 10 - 2 * stats[i][3]);
    }
  }

  /**
   * The world-8 boss, fought bare-handed: the blows land, a self spell cast first wears off after
   * its rounds, and the boss is beaten.
   */
  @Test
  public void aBossIsBeatenBareHandedAndASelfSpellWearsOffInItsRounds() throws Exception {
    BattleScreen battle = worldEightBoss();
    assertEquals(null, GameState.equipped[0]);
    GameState.health = 10000;
    GameState.mana = 100;
    until(battle, 1);
    cast(0);
    int[] spells = (int[]) field(BattleScreen.class, "skillActive").get(battle);
    assertEquals(0, spells[0]);
    fight(battle, -1);
    assertEquals(-1, spells[0]);
    assertEquals(2, GameState.bossStates[0]);
  }

  /** A lost battle waits on the defeat screen for the right soft key, then shows the title. */
  @Test
  public void defeatReturnsToTheTitle() throws Exception {
    worldEleven();
    BattleScreen battle = walkIntoBattle(-1, 2);
    GameState.health = 1;
    fight(battle, 9);
    assertEquals(9, get(battle, "state"));
    key(-5);
    frames(2);
    assertEquals(9, get(battle, "state"));
    key(-7);
    untilTitle();
  }

  /**
   * From world map 10 down to map 15 and into world 23, whose boss, once beaten, opens exit 117:
   * cutscene 2 ends in the last battle; beating it shows the ending text, and a key the title.
   */
  @Test
  public void theWorld23BossOpensCutsceneTwoTheLastBattleAndTheEnding() throws Exception {
    worldMapTen();
    noBattles();
    walk(-4, 24);
    walk(-2, 60); // the bottom edge of column 8: map 15, below its top exit
    assertEquals(15, GameState.worldMapNumber);
    walk(-3, 60); // left along row 1 onto entrance 23
    assertTrue(settle() instanceof GameScene);
    assertEquals(23, GameState.worldIndex);
    BattleScreen battle = bumpTheBoss();
    strong();
    assertEquals(1, GameState.bossStates[2]);
    fight(battle, -1);
    assertEquals(2, GameState.bossStates[2]);
    noBattles();
    walk(-2, 60); // back down to the town's exit: map 15, on its start tile
    assertTrue(settle() instanceof MapMenuScreen);
    assertEquals(15, GameState.worldMapNumber);
    walk(-2, 40); // down onto exit 117
    for (int i = 0; i < 300 && !(scene() instanceof BattleScreen); i++) {
      if (i % 10 == 0) key(-5);
      frames(1);
    }
    battle = (BattleScreen) settle();
    assertEquals(17, GameState.worldIndex);
    assertEquals(1, GameState.bossStates[3]);
    assertTrue(battle.bossFight);
    fight(battle, 21);
    assertEquals(21, get(battle, "state"));
    assertEquals(battle.endingText, String.join("", battle.textLines));
    key(-5);
    untilTitle();
  }
}

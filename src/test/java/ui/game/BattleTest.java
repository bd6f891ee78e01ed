package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import control.GameState;
import elements.Boss;
import elements.MapMenuScreen;
import support.GameTest;
import tools.UiHelper;
import ui.Screen;
import ui.menu.MenuScreen;

/** Issue 6, battles: regular and boss battles start, are won or lost, and hand back. */
public class BattleTest extends GameTest {
  private int get(Object o, String name) throws Exception {
    return field(o.getClass(), name).getInt(o);
  }

  /** Title, new game, then the controller runs (cutscene 1); the random rolls are fixed. */
  private void newGame() throws Exception {
    start();
    key(-5);
    frames(20);
    key(-5);
    for (int i = 0; i < 60 && !(control.GameCanvas.activeScreen instanceof GameCanvas && scene() != null); i++) frames(1);
    UiHelper.random.setSeed(7);
  }

  /** Asks for a scene as the game's callers do and enters it. */
  private Screen go(int screen, int world, int param) throws Exception {
    GameCanvas.changeScreen(screen, world, param);
    return settle();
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

  /** Sets every regular enemy's hit points. */
  private void enemyHp(BattleScreen b, int hp) throws Exception {
    int[][] stats = (int[][]) field(BattleScreen.class, "enemyStats").get(b);
    for (int[] row : stats) row[1] = hp;
  }

  /** Attacks (fire on the command menu and on the target) until the state, or the hand-back. */
  private void fight(BattleScreen b, int until) throws Exception {
    for (int i = 0; i < 400 && scene() == b && get(b, "state") != until; i++) {
      int state = get(b, "state");
      if (state == 1 || state == 6) key(-5);
      frames(1);
    }
    settle();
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
    assertEquals(10, GameState.stage);
    UiHelper.random.setSeed(7);
    return map;
  }

  /**
   * A battle begins after walking right on world map 10, is won, pays, levels up (3 to 4, which
   * brings a second spell) and returns the hero where it began, facing right.
   */
  @Test
  public void regularBattleOnTheWorldMapIsWonAndReturnsWithTheLevelUp() throws Exception {
    worldMapTen();
    GameState.difficulty = 3;
    BattleScreen b = walkIntoBattle(-4, 3);
    assertFalse(b.battleStarted);
    assertEquals(5, GameState.keyCount);
    int x = GameState.highScores[4], y = GameState.highScores[5];
    int exp = GameState.timer, gold = GameState.combo, money = GameState.timeLimit;
    GameState.score = GameState.difficulty * GameState.player.expCap - exp;
    enemyHp(b, 1);
    fight(b, -1);

    Hero hero = (Hero) field(MapMenuScreen.class, "stage").get(scene());
    assertEquals(10, GameState.stage);
    assertEquals(x, hero.sprite.x);
    assertEquals(y, hero.sprite.y);
    assertEquals(1800, GameState.score); // 3 * expCap: the level-4 threshold
    assertEquals(money + gold, GameState.timeLimit);
    assertEquals(4, GameState.difficulty);
    assertEquals(2, GameState.rowCount);
    assertEquals(3, hero.frame);
    assertTrue(GameState.gameOver);
    assertEquals(4, MapMenuScreen.menuState);
    key(-5);
    assertFalse(GameState.gameOver);
    assertEquals(0, MapMenuScreen.menuState);
  }

  /**
   * Controller rules on update: a battle in world 11 that leaves experience one short of
   * difficulty * expCap keeps the level, one that reaches it raises it; a pending vibration is
   * played once and cleared.
   */
  @Test
  public void levelRisesOnlyWhenExperienceReachesTheNextLevelAndVibrationIsCleared() throws Exception {
    newGame();
    assertTrue(go(0, 11, 0) instanceof GameScene);
    for (int reached = 0; reached < 2; reached++) {
      BattleScreen b = walkIntoBattle(-1, 2);
      assertEquals(3, GameState.keyCount);
      GameState.score = GameState.difficulty * GameState.player.expCap - GameState.timer - 1 + reached;
      int level = GameState.difficulty;
      GameState.hudWidth = 100;
      enemyHp(b, 1);
      fight(b, -1);
      assertTrue(scene() instanceof GameScene);
      assertEquals(11, GameState.worldIndex);
      assertEquals(level + reached, GameState.difficulty);
      assertEquals(reached == 1, GameState.gameOver);
      assertEquals(reached == 1 ? 9 : 0, GameScene.phase);
    }
    key(-5);
    assertEquals(0, GameScene.phase);
    assertFalse(GameState.gameOver);

    GameState.vibrateOn = true;
    frames(1);
    assertFalse(GameState.vibrateOn);
  }

  /**
   * World 8, entered from world map 10: bumping the boss NPC and paging its dialog starts the boss
   * battle; won, it pays the experience and money its reward box shows, rolled once.
   */
  @Test
  public void bossNpcStartsTheBossBattleWhichPaysTheRewardItShows() throws Exception {
    worldMapTen();
    noBattles();
    walk(-2, 40); // down onto entrance 108
    assertTrue(settle() instanceof GameScene);
    assertEquals(8, GameState.worldIndex);
    press(-1, true);
    for (int i = 0; i < 30 && GameScene.phase == 0; i++) frames(1);
    press(-1, false);
    assertEquals(1, GameScene.phase);
    for (int i = 0; i < 10 && !(scene() instanceof BattleScreen); i++) {
      key(-5);
      frames(2);
    }
    BattleScreen b = (BattleScreen) settle();
    assertEquals(1, GameState.bonusSlots[0]);
    assertEquals(3, GameState.keyCount);
    assertTrue(b.battleStarted);
    // Strong enough to win: the wooden sword (a boss takes damage only from a weapon), attack, life.
    GameState.enemies[0] = new ItemInfo(9, 1);
    GameState.lives = 100;
    GameState.hudWidth = 10000;
    int score = GameState.score, money = GameState.timeLimit;
    fight(b, 17);
    frames(5);
    int exp = GameState.timer, gold = GameState.combo; // as the box shows them
    assertTrue(exp >= 20 && gold >= 20);
    fight(b, -1);
    assertTrue(scene() instanceof GameScene);
    assertEquals(score + exp, GameState.score);
    assertEquals(money + gold, GameState.timeLimit);
    assertEquals(2, GameState.bonusSlots[0]);
  }

  /** A lost battle waits on the defeat screen for the right soft key, then shows the title. */
  @Test
  public void defeatReturnsToTheTitle() throws Exception {
    newGame();
    go(0, 11, 0);
    BattleScreen b = walkIntoBattle(-1, 2);
    enemyHp(b, 100000);
    GameState.hudWidth = 1;
    fight(b, 9);
    assertEquals(9, get(b, "state"));
    key(-5);
    frames(2);
    assertEquals(9, get(b, "state"));
    key(-7);
    untilTitle();
  }

  /** Cutscene 2 ends in the last battle; beating it shows the ending text, and a key the title. */
  @Test
  public void lastBattleEndsWithTheStoryAndTheTitle() throws Exception {
    newGame();
    go(7, 17, 2);
    for (int i = 0; i < 300 && !(scene() instanceof BattleScreen); i++) {
      if (i % 10 == 0) key(-5);
      frames(1);
    }
    BattleScreen b = (BattleScreen) settle();
    assertEquals(1, GameState.bonusSlots[3]);
    assertTrue(b.battleStarted);
    // A boss takes damage only from an equipped weapon (dealDamage): the wooden sword.
    GameState.enemies[0] = new ItemInfo(9, 1);
    ((Boss) field(BattleScreen.class, "enemies").get(b)).y = 1;
    fight(b, 21);
    assertEquals(21, get(b, "state"));
    assertEquals(b.endingText, String.join("", b.textLines));
    key(-5);
    untilTitle();
  }
}

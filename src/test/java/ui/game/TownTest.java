package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import control.GameState;
import dialog.DialogBox;
import elements.ScrollingMap;
import support.GameTest;
import tools.ScreenSize;

/**
 * The first town (world 1) of a new game, walked with held direction keys: the elder's quest
 * (NPC 31, events 0 and 3), the villager who waits for it (NPC 32) and the chest (NPC 33).
 */
public class TownTest extends GameTest {
  private GameScene town() throws Exception {
    return (GameScene) scene();
  }

  private ScrollingMap map() throws Exception {
    return (ScrollingMap) field(GameScene.class, "map").get(town());
  }

  private EventScreen overlay() throws Exception {
    return (EventScreen) field(GameScene.class, "overlay").get(town());
  }

  /** The dialog line showing now. */
  private String line() throws Exception {
    DialogBox dialog = overlay().dialog;
    return (String) ((Vector) field(DialogBox.class, "entries").get(dialog)).elementAt(dialog.index);
  }

  /** The colour painted at the middle of the hero's frame: the placeholder hero is magenta. */
  private int heroPixel() throws Exception {
    Image screen = Image.createImage(ScreenSize.screenWidth, ScreenSize.screenHeight);
    canvas.paint(screen.getGraphics());
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, town().hero.x + 16, town().hero.y + 16, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Whether white shows in the ten rows above the story text, where its speaker stands. */
  private boolean speakerShown() throws Exception {
    Image screen = Image.createImage(ScreenSize.screenWidth, ScreenSize.screenHeight);
    canvas.paint(screen.getGraphics());
    int top = field(GameScene.class, "textY").getInt(town()) - 10;
    int[] rgb = new int[100 * 10];
    screen.getRGB(rgb, 0, 100, 8, top, 100, 10);
    for (int pixel : rgb) if ((pixel & 0xFFFFFF) == 0xFFFFFF) return true;
    return false;
  }

  /** Presses 5 (after the paints the dialog waits for) until the dialog closes or prompts. */
  private void pageWith5() throws Exception {
    for (int i = 0; i < 20 && GameScene.phase == 1 && !overlay().dialog.awaitingChoice; i++) {
      frames(8);
      key(53);
    }
  }

  /** From the entry tile (world x 149), 10 steps left put the hero below the elder; up bumps him. */
  private void bumpElder() throws Exception {
    walk(-3, 10);
    walk(-1, 3);
    assertEquals(31, GameState.lastMoveResult);
    assertEquals(1, GameScene.phase);
  }

  @Test
  public void heroWalksIsStoppedByWallsScrollsAndBumpsAnNpc() throws Exception {
    newGameInTown();
    GameScene town = town();
    assertEquals(0xFF00FF, heroPixel()); // drawn over the town's NPCs and chest
    int startY = town.hero.y, startCameraY = map().getCameraY();
    walk(-1, 4);
    assertEquals(startY, town.hero.y); // above the middle line the map scrolls
    assertEquals(startCameraY - 16, map().getCameraY());
    walk(-1, 40);
    int y = town.hero.y, cameraY = map().getCameraY();
    assertEquals(16, cameraY); // the map stops at its top edge (past the hidden margin row), the hero walks on
    assertEquals(1, GameState.lastMoveResult); // until the house wall stops it
    walk(-1, 5);
    assertEquals(y, town.hero.y);
    assertEquals(cameraY, map().getCameraY());
    assertEquals(0, GameScene.phase);
    // Left below the elder, then down into him: his id 31.
    walk(-3, 10);
    walk(-2, 30);
    assertEquals(31, GameState.lastMoveResult);
    assertEquals(31, town.moveResult);
    assertEquals(1, GameScene.phase);
  }

  @Test
  public void elderQuestPromotesDeclinesPaysRewardsAndOpensTheGate() throws Exception {
    newGameInTown();
    // The villager waits for the quest (event 1 needs event 0 at state 2): his other line.
    walk(-4, 20);
    walk(-1, 3);
    assertEquals(32, GameState.lastMoveResult);
    assertTrue(line().contains("先去帮帮长老吧"));
    pageWith5();
    assertEquals(0, GameScene.phase);
    assertEquals(1, event(1).state);
    walk(-3, 20);
    int money = GameState.money;
    assertTrue(money >= 100);
    // First talk promotes the quest (0 -> 1).
    bumpElder();
    assertTrue(line().contains("你愿意帮忙吗"));
    pageWith5();
    assertEquals(0, GameScene.phase);
    assertEquals(1, event(0).state);
    // Second talk: the offer and its prompt; 6 then 5 declines and nothing changes.
    walk(-1, 1);
    assertTrue(line().contains("买药要100金币"));
    pageWith5();
    assertTrue(overlay().dialog.awaitingChoice);
    key(54);
    frames(8);
    key(53);
    assertEquals(0, GameScene.phase);
    assertEquals(1, event(0).state);
    assertEquals(money, GameState.money);
    // Third talk: 4 then 5 pays 100, the dialog's 2#(3,1) sets the gate, the last line closes
    // with the rewards shown and given.
    walk(-1, 1);
    pageWith5();
    key(52);
    frames(8);
    key(53);
    assertEquals(money - 100, GameState.money);
    frames(15);
    assertTrue(overlay().showingCosts); // the cost line shows for 16 frames
    assertEquals(3, event(3).state);
    frames(4);
    assertEquals(1, event(3).state);
    assertTrue(line().contains("太感谢了"));
    pageWith5();
    assertEquals(5, GameScene.phase);
    assertEquals(2, event(0).state);
    assertEquals(money + 200, GameState.money);
    assertEquals("获得金钱x300", overlay().rewardTexts[0]);
    assertEquals(2, overlay().rewardTexts.length);
    assertTrue(hasItem(9));
    frames(40);
    assertEquals(0, GameScene.phase);
  }

  @Test
  public void elderRefusesWhenTheMoneyIsShortAfterADecline() throws Exception {
    newGameInTown();
    bumpElder();
    pageWith5();
    walk(-1, 1);
    pageWith5();
    key(54);
    frames(8);
    key(53);
    GameState.money = 50;
    walk(-1, 1);
    assertTrue(line().contains("你的钱不够100金币"));
    pageWith5();
    assertEquals(0, GameScene.phase);
    assertEquals(1, event(0).state);
    assertEquals(50, GameState.money);
    assertEquals(3, event(3).state);
    assertFalse(hasItem(9));
  }

  @Test
  public void chestGivesItsRewardsOnceThenShowsOpened() throws Exception {
    newGameInTown();
    int money = GameState.money;
    assertEquals(6, event(2).state);
    walk(-4, 27);
    walk(-2, 30);
    assertEquals(33, GameState.lastMoveResult);
    assertEquals(6, GameScene.phase);
    assertEquals(7, event(2).state);
    assertEquals(money + 50, GameState.money);
    assertTrue(hasItem(35));
    frames(40);
    assertEquals(0, GameScene.phase);
    walk(-2, 3);
    assertEquals(33, GameState.lastMoveResult);
    assertEquals(0, GameScene.phase);
    assertEquals(7, event(2).state);
    assertEquals(money + 50, GameState.money);
  }

  /**
   * After the elder's quest the villager gives his letter (item 47): exit C then plays cutscene 3,
   * which takes 10 money once, and hands over to world 2, whose story text, its speaker above it,
   * scrolls off before the town runs at area 0.
   */
  @Test
  public void theLetterPlaysCutsceneThreeAndTheStoryHandsOverToTheShopTown() throws Exception {
    newGameInTown();
    noBattles();
    elderQuest();
    walk(-4, 27);
    assertEquals(32, GameState.lastMoveResult);
    pageWith5();
    frames(40);
    assertTrue(hasItem(47));
    assertEquals(900, GameState.money);
    walk(-1, 40); // along the top row to exit C
    walk(-3, 40);
    walk(-1, 10);
    for (int i = 0; i < 300 && !(scene() instanceof GameScene); i++) {
      if (i % 10 == 0) key(-5);
      frames(1);
    }
    assertEquals(2, GameState.worldIndex);
    assertEquals(890, GameState.money);
    frames(2);
    assertEquals(7, GameScene.phase);
    assertTrue(speakerShown());
    for (int i = 0; i < 200 && GameState.storyStep != 3; i++) frames(1);
    settle();
    assertEquals(2, GameState.worldIndex);
    assertEquals(0, GameState.areaIndex);
    assertEquals(0, GameScene.phase);
  }

  private static boolean hasItem(int id) {
    for (int i = 0; i < GameState.bag.length; i++) {
      if (GameState.bag[i] != null && GameState.bag[i].id == id) return true;
    }
    return false;
  }
}

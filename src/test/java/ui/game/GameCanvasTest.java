package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import control.GameState;
import elements.InventoryScreen;
import elements.MapMenuScreen;
import elements.ShopPanel;
import support.GameTest;

/**
 * The in-game controller's scenes, each begun from the title's new game: cutscene 1
 * into the first town, town exit to the world map and a map entrance into a town, the shop, the
 * status/items menu and the help text; and the scene change and return it runs them by.
 */
public class GameCanvasTest extends GameTest {
  /** Closes the shopkeeper's line (the dialog takes fire after 7 frames): his menu opens. */
  private void closeLine() throws Exception {
    assertEquals(1, GameScene.phase);
    frames(8);
    key(-5);
    assertEquals(2, GameScene.phase);
  }

  /** From the first town's entry, right and down into the chest: 50 money, a ring and a potion. */
  private void openTheChest() throws Exception {
    walk(-4, 27);
    walk(-2, 30);
    frames(40);
  }

  private int[] heroAt(GameScene town) {
    return new int[] {town.hero.x, town.hero.y};
  }

  /**
   * The digit 5 pages its text as fire does; its camera command "8#11,11" pans right and down
   * until the view starts at tile (5, 4).
   */
  @Test
  public void cutsceneOneHandsOverToTheFirstTown() throws Exception {
    start();
    key(-5);
    frames(20);
    key(-5);
    frames(30);
    MapScene cutscene = (MapScene) scene();
    for (int i = 0; i < 60 && !cutscene.textScrolling; i++) frames(1);
    int step = cutscene.scriptIndex;
    key(53); // 5 pages the text at once, as fire does
    frames(1);
    assertTrue(cutscene.scriptIndex > step);
    boolean panned = false;
    for (int i = 0; i < 60 && scene() == cutscene; i++) {
      key(-5);
      frames(10);
      panned |= cutscene.map != null && cutscene.map.scrollCol == 5 && cutscene.map.scrollRow == 4;
    }
    assertTrue(panned);
    GameScene town = (GameScene) settle();
    frames(20);
    assertEquals(1, GameState.cartoonNumber);
    assertEquals(700, GameState.money); // the script's "15#1,100" paid 100 to the 600 start
    assertEquals(1, GameState.worldIndex);
    assertEquals(1, GameState.areaIndex);
    assertEquals(0, GameScene.phase);
    // at entry 1 of scene 1, tile (10, 11), with the view centred on it from tile (4, 4)
    assertEquals(10 * 16 - 4 * 16 - 11, town.hero.x);
    assertEquals(11 * 16 - 4 * 16 - 32, town.hero.y);
    frames(5);
    assertSame(town, scene());
  }

  @Test
  public void townExitReachesTheWorldMapAndAnEntranceATown() throws Exception {
    newGameInTown();
    walk(-2, 60); // down to exit 11, the bottom row: world map 10
    Object map = settle();
    assertTrue(map instanceof MapMenuScreen);
    assertEquals(10, GameState.worldMapNumber);
    Hero hero = (Hero) field(MapMenuScreen.class, "hero").get(map);
    assertEquals(5 * 16 - 11, hero.sprite.x); // on start tile 4 (5, 6): entryMode 1
    assertEquals(6 * 16 - 22, hero.sprite.y);
    noBattles();
    walk(-2, 40); // down onto entrance 108
    assertTrue(settle() instanceof GameScene);
    assertEquals(8, GameState.worldIndex);
    assertEquals(0, GameState.areaIndex);
  }

  @Test
  public void shopBuysEquipmentForMoneyAndSellsFromTheBag() throws Exception {
    newGameInTown();
    noBattles();
    openTheChest();
    walk(-1, 60);
    walk(-3, 50);
    walk(-1, 10); // exit C: the shop town, entry 0 below shopkeeper 31
    assertTrue(settle() instanceof GameScene);
    assertEquals(2, GameState.worldIndex);
    walk(-1, 40); // bump shopkeeper 31: his line, then the buy/sell/leave menu
    closeLine();
    key(-5); // buy
    ShopPanel shop = (ShopPanel) settle();
    assertEquals(4, shop.state); // the two-tab equipment shop
    for (int i = 0; i < 15; i++) {
      for (int k = 0; k < 4; k++) key(-5); // tab 0 weapons, the first (50), yes, back to the tabs
    }
    assertEquals(0, GameState.money);
    assertEquals(17, bagCount());
    assertEquals(9, GameState.bag[16].id);
    key(-7); // back to the town, where he stood
    assertTrue(settle() instanceof GameScene);
    walk(-1, 2);
    closeLine();
    key(-2);
    key(-5); // sell
    shop = (ShopPanel) settle();
    assertEquals(2, shop.state);
    key(-5);
    key(-5); // sell the ring, the first in the bag, for a quarter of its price
    frames(15);
    assertEquals(50, GameState.money);
    assertEquals(16, bagCount()); // the rest moved up a slot, the last one too
    assertEquals(9, GameState.bag[15].id);
  }

  private static int bagCount() {
    int count = 0;
    while (count < GameState.bag.length && GameState.bag[count] != null) count++;
    return count;
  }

  @Test
  public void statusMenuWalksTheSkillsEquipsAWeaponAndDrinksAPotion() throws Exception {
    GameScene town = newGameInTown();
    GameState.bag[0] = new ItemInfo(9, 1);
    GameState.bag[1] = new ItemInfo(34, 2);
    GameState.health = 10;
    int[] at = heroAt(town);
    key(-6);
    key(-2);
    key(-5); // status
    InventoryScreen status = (InventoryScreen) settle();
    assertEquals(2, game().menuMode);
    GameState.skillCount = 2;
    key(-5); // the skills, walked with the digit keys too
    key(56);
    assertEquals(1, field(InventoryScreen.class, "selectedIndex").getInt(status));
    key(50);
    assertEquals(0, field(InventoryScreen.class, "selectedIndex").getInt(status));
    key(-7);
    assertEquals(0, field(InventoryScreen.class, "menuState").getInt(status));
    key(-4);
    key(-5); // the items tab
    key(-5);
    key(-5); // equip the sword
    frames(8);
    assertEquals(9, GameState.equipped[0].id);
    assertEquals(34, GameState.bag[0].id); // the sword left the bag
    key(-5);
    key(-5); // drink one potion: +100, up to the maximum 100
    frames(8);
    assertEquals(100, GameState.health);
    assertEquals(1, GameState.bag[0].count);
    key(-7);
    key(-7);
    town = (GameScene) settle();
    assertEquals(at[0], town.hero.x);
    assertEquals(at[1], town.hero.y);
  }

  @Test
  public void theChestsRingIsEquippedAsTheAccessory() throws Exception {
    newGameInTown();
    openTheChest();
    key(-6);
    key(-2);
    key(-5); // status
    assertTrue(settle() instanceof InventoryScreen);
    key(-4);
    key(-5); // the items tab
    key(-5);
    key(-5); // equip the ring, the first in the bag
    frames(8);
    assertEquals(29, GameState.equipped[2].id);
    assertEquals(35, GameState.bag[0].id); // the ring left the bag
  }

  @Test
  public void helpTextScrollsAndTheRightSoftKeyReturns() throws Exception {
    GameScene town = newGameInTown();
    walk(-2, 12);
    int[] at = heroAt(town);
    key(-6);
    for (int i = 0; i < 3; i++) key(-2);
    key(-5); // help
    assertTrue(settle() instanceof GameScreen);
    int y = game().scrollY;
    frames(5);
    assertTrue(game().scrollY < y);
    assertTrue(game().scrollLines.size() > 0);
    key(-7);
    town = (GameScene) settle();
    assertNull(game().scrollLines);
    assertEquals(1, GameState.worldIndex);
    assertEquals(at[0], town.hero.x);
    assertEquals(at[1], town.hero.y);
  }

  @Test
  public void aSceneChangeReleasesTheOldSceneAndDropsKeysWhileTheNewOneEnters() throws Exception {
    GameScene town = newGameInTown();
    GameCanvas.changeScreen(3, 0, 10);
    int frameCount = 0;
    for (; requested() >= 0 && frameCount < 100; frameCount++) {
      key(-6); // would open the map's pause menu
      frames(1);
      if (frameCount == 0) {
        assertNull(scene());
        assertNull(town.hero);
      }
    }
    assertTrue(frameCount > 3);
    assertTrue(scene() instanceof MapMenuScreen);
    assertEquals(0, MapMenuScreen.menuState);
  }

  @Test
  public void leavingABattleOnTheMapReturnsToWhereItBegan() throws Exception {
    newGameInTown();
    walk(-2, 60);
    Object map = settle();
    noBattles();
    walk(-4, 10);
    Hero hero = (Hero) field(MapMenuScreen.class, "hero").get(map);
    int x = hero.sprite.x, y = hero.sprite.y;
    field(GameCanvas.class, "stepsToBattle").setInt(game(), 0);
    walk(-1, 1); // one more step, 2 px up, and the battle begins
    Object battle = settle();
    assertTrue(battle instanceof BattleScreen);
    assertEquals(5, GameState.entryMode);
    // the battle's own way out, as it leaves a won or fled fight
    Method exit = BattleScreen.class.getDeclaredMethod("exitBattle");
    exit.setAccessible(true);
    exit.invoke(battle);
    map = settle();
    assertTrue(map instanceof MapMenuScreen);
    assertEquals(10, GameState.worldMapNumber);
    hero = (Hero) field(MapMenuScreen.class, "hero").get(map);
    assertEquals(x, hero.sprite.x);
    assertEquals(y - 2, hero.sprite.y);
  }
}

/*
 * Drives the MIDlet with key presses and frame ticks to check the title menu: new game resets
 * leftover state, continue restores a game saved in town or on the world map, continue is hidden
 * without a full save, and the music, help and exit items work. Tests share static GameState and
 * screen fields, some private ones read by reflection. The continue tests rely on
 * restartAndContinue overwriting memory first, so restored values can only come from the save.
 */
package ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import control.GameCanvas;
import control.GameState;
import elements.MapMenuScreen;
import elements.ScrollingMap;
import support.GameTest;
import ui.Screen;
import ui.game.GameScene;
import ui.game.Hero;
import ui.game.ItemInfo;
import ui.game.MapScene;

public class MenuScreenTest extends GameTest {
  @Before
  public void musicOff() {
    // Music starts off in every test, so the help test's first toggle is expected to turn it on
    // and create a player.
    GameState.musicEnabled = false;
  }

  @Test
  public void logosLeadToTheTitleAndNewGameStartsAFreshGame() throws Exception {
    start();
    key(-5);
    frames(10);
    assertTrue(GameCanvas.activeScreen instanceof MenuScreen);
    // Leftovers of an earlier game, all of which new game must put back.
    GameState.money = 5;
    GameState.worldIndex = 8;
    GameState.bag[0] = new ItemInfo(9, 1);
    GameState.bossStates[2] = 1;
    GameState.restoringSave = true;
    key(-5);
    frames(30);
    assertTrue(GameCanvas.activeScreen instanceof ui.game.GameCanvas);
    // 600 is the new-game amount; the 5 set above would remain if the reset did not happen.
    assertEquals(600, GameState.money);
    assertNull(GameState.bag[0]);
    assertEquals(0, GameState.bossStates[2]);
    // Not a continued game: the story opens with cutscene 1 of world 1.
    assertTrue(scene() instanceof MapScene);
    assertEquals(1, GameState.worldIndex);
    assertEquals(1, GameState.cartoonNumber);
  }

  @Test
  public void aGameSavedInTownContinuesThereWithItsMoneyItemsAndQuests() throws Exception {
    newGameInTown();
    noBattles();
    elderQuest();
    assertEquals(0, GameScene.phase);
    assertEquals(900, GameState.money);
    walk(-2, 10);
    GameState.equipped[0] = new ItemInfo(10, 1);
    GameScene town = (GameScene) scene();
    // map is private, so it is read by reflection to capture the scroll offsets along with the
    // hero's position.
    ScrollingMap map = (ScrollingMap) field(GameScene.class, "map").get(town);
    int[] place = { town.hero.x, town.hero.y, map.scrollCol, map.scrollRow, map.pixelOffsetX, map.pixelOffsetY };

    // This key opens the in-game menu (phase 4); the next one picks the item that saves and
    // returns to the title, as the asserts show.
    key(-7);
    assertEquals(4, GameScene.phase);
    key(-5);
    frames(12);
    assertTrue(GameCanvas.activeScreen instanceof MenuScreen);

    restartAndContinue();
    assertTrue(scene() instanceof GameScene);
    town = (GameScene) scene();
    map = (ScrollingMap) field(GameScene.class, "map").get(town);
    assertEquals(1, GameState.worldIndex);
    assertEquals(1, GameState.areaIndex);
    // Comparing the printed arrays shows all six values at once on failure; the restart sets none
    // of them, so matching values come from the save.
    assertEquals(Arrays.toString(place), Arrays.toString(new int[] {
        town.hero.x, town.hero.y, map.scrollCol, map.scrollRow, map.pixelOffsetX, map.pixelOffsetY }));
    assertFalse(GameState.restoringSave);
    assertEquals(900, GameState.money);
    assertEquals(9, GameState.bag[0].id);
    assertNull(GameState.bag[1]);
    assertEquals(10, GameState.equipped[0].id);
    // These event states are the ones elderQuest left before saving.
    assertEquals(2, event(0).state);
    assertEquals(1, event(3).state);
  }

  @Test
  public void aGameSavedOnTheWorldMapContinuesThere() throws Exception {
    newGameInTown();
    noBattles();
    walk(-2, 38);
    frames(20);
    assertTrue(scene() instanceof MapMenuScreen);
    assertEquals(10, GameState.worldMapNumber);
    walk(-4, 6);
    Hero hero = (Hero) field(MapMenuScreen.class, "hero").get(scene());
    int x = hero.sprite.x, y = hero.sprite.y;
    // 321 differs from the 600 that restartAndContinue writes, so seeing it again proves the money
    // was loaded.
    GameState.money = 321;

    key(-7);
    assertEquals(3, MapMenuScreen.menuState);
    key(-5);
    frames(12);
    assertTrue(GameCanvas.activeScreen instanceof MenuScreen);

    restartAndContinue();
    assertTrue(scene() instanceof MapMenuScreen);
    assertEquals(10, GameState.worldMapNumber);
    // The menu state 3 used to save does not carry over; continuing opens the map in state 0.
    assertEquals(0, MapMenuScreen.menuState);
    hero = (Hero) field(MapMenuScreen.class, "hero").get(scene());
    assertEquals(x, hero.sprite.x);
    assertEquals(y, hero.sprite.y);
    assertEquals(321, GameState.money);
  }

  @Test
  public void continueIsNotOfferedWithoutAWholeSave() throws Exception {
    // A store written before the last one (the items) is not a save.
    RecordStore.openRecordStore("rpgPosition", true).closeRecordStore();
    start();
    key(-5);
    frames(10);
    // The item under new game is then the music switch, not continue.
    boolean music = GameState.musicEnabled;
    key(-2);
    key(-5);
    frames(3);
    assertTrue(GameCanvas.activeScreen instanceof MenuScreen);
    // The flag flipping while the title stays shown proves the second item was the switch;
    // continue would have left the menu.
    assertEquals(!music, GameState.musicEnabled);
  }

  @Test
  public void helpShowsTheStoryAndControlsMusicTogglesAndExitEndsTheMidlet() throws Exception {
    start();
    key(-5);
    frames(10);
    Screen title = GameCanvas.activeScreen;
    key(-2);
    key(-5);
    assertTrue(GameState.musicEnabled);
    assertTrue(GameState.musicPlayer != null);
    key(-5);
    assertFalse(GameState.musicEnabled);
    assertNull(GameState.musicPlayer);

    key(-2);
    key(-5);
    assertTrue(field(MenuScreen.class, "helpOpen").getBoolean(title));
    @SuppressWarnings("unchecked")
    Vector<String> lines = (Vector<String>) field(MenuScreen.class, "helpLines").get(title);
    // Joining without a separator lets a help text match even where it spans more than one stored
    // line.
    String text = String.join("", lines);
    for (String help : tools.UiHelper.helpTexts) {
      assertTrue(text.contains(help));
    }
    // A select key keeps help open; only key -7 closes it.
    frames(2);
    key(-5);
    assertTrue(field(MenuScreen.class, "helpOpen").getBoolean(title));
    key(-7);
    assertFalse(field(MenuScreen.class, "helpOpen").getBoolean(title));

    key(-2);
    key(-5);
    // With no save the fourth item is exit, which clears the private running flag.
    assertFalse(field(GameCanvas.class, "running").getBoolean(canvas));
  }

  // ------------------------------------------------------------------ helpers

  /** A new start of the MIDlet with other values in memory, then continue from the title. */
  private void restartAndContinue() throws Exception {
    // Values unlike the saved ones, plus fresh arrays and nulled tables, make continue succeed
    // only by reading the save back.
    GameState.worldIndex = 2; GameState.areaIndex = 0; GameState.worldMapNumber = 11; GameState.money = 600;
    GameState.savedPosition = new int[8];
    GameState.bag = new ItemInfo[20];
    GameState.equipped = new ItemInfo[3];
    ui.game.GameCanvas.eventTable = null;
    ui.game.GameCanvas.itemTable = null;
    // Clearing running lets start() bring the canvas up again as a new launch.
    field(GameCanvas.class, "running").setBoolean(canvas, false);
    start();
    key(-5);
    frames(10);
    // With a full save, the item under new game is continue.
    key(-2);
    key(-5);
    frames(30);
    assertTrue(GameCanvas.activeScreen instanceof ui.game.GameCanvas);
  }
}

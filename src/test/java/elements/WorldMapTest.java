package elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import control.GameState;
import support.GameTest;
import ui.game.Hero;

/** World map 10, reached from the first town's exit "A" (trigger 11) of a new game. */
public class WorldMapTest extends GameTest {
  @Test
  public void heroWalksIsStoppedByAWallAndLeavesByTheEdgeExit() throws Exception {
    newGameInTown();
    noBattles();
    // Down through the town to exit A: world map 10, the hero on its start tile (5, 6).
    walk(-2, 60);
    assertTrue(scene() instanceof MapMenuScreen);
    assertEquals(10, GameState.worldMapNumber);
    assertEquals(0, MapMenuScreen.menuState);
    Hero hero = (Hero) field(MapMenuScreen.class, "hero").get(scene());
    assertEquals(5 * 16 - 11, hero.sprite.x);
    assertEquals(6 * 16 - 22, hero.sprite.y);
    // Left: 2 pixels a frame until the wall of column 0 (code 1) stops it.
    walk(-3, 10);
    assertEquals(69 - 20, hero.sprite.x);
    walk(-3, 40);
    assertEquals(5, hero.sprite.x);
    assertEquals(1, hero.moveResult);
    assertEquals(10, GameState.worldMapNumber);
    // Right to the edge exit (2) of column 10: map 11, entered at its left exit.
    walk(-4, 80);
    frames(10);
    assertEquals(11, GameState.worldMapNumber);
    assertEquals(10, GameState.previousWorldMapNumber);
    assertTrue(scene() instanceof MapMenuScreen);
    Hero next = (Hero) field(MapMenuScreen.class, "hero").get(scene());
    assertTrue(next != hero);
    assertEquals(1 * 16 - 11, next.sprite.x);
  }
}

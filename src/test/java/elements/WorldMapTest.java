package elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import control.GameState;
import support.GameTest;
import ui.game.GameScene;
import ui.game.Hero;

/** World map 10, reached from the first town's exit "A" (trigger 11) of a new game. */
public class WorldMapTest extends GameTest {
  private Object scene() throws Exception {
    return field(ui.game.GameCanvas.class, "scene").get(control.GameCanvas.activeScreen);
  }

  /** Holds a direction key for n frames (keyPressed only), then lets it go. */
  private void walk(int code, int n) throws Exception {
    for (String name : new String[] {"keyPressed", "keyReleased"}) {
      Method m = control.GameCanvas.class.getDeclaredMethod(name, int.class);
      m.setAccessible(true);
      m.invoke(canvas, code);
      if (name.equals("keyPressed")) frames(n);
    }
  }

  @Test
  public void heroWalksIsStoppedByAWallAndLeavesByTheEdgeExit() throws Exception {
    start();
    key(-5);
    frames(20);
    key(-5);
    frames(30);
    for (int i = 0; i < 60 && !(control.GameCanvas.activeScreen instanceof ui.game.GameCanvas && scene() instanceof GameScene); i++) {
      key(-5);
      frames(10);
    }
    frames(20);
    // No regular battle interrupts the walk.
    field(ui.game.GameCanvas.class, "stepsToBattle").setInt(control.GameCanvas.activeScreen, 100000);
    // Down through the town to exit A: world map 10, the hero on its start tile (5, 6).
    walk(-2, 60);
    assertTrue(scene() instanceof MapMenuScreen);
    assertEquals(10, GameState.stage);
    assertEquals(0, MapMenuScreen.menuState);
    Hero hero = (Hero) field(MapMenuScreen.class, "stage").get(scene());
    assertEquals(5 * 16 - 11, hero.sprite.x);
    assertEquals(6 * 16 - 22, hero.sprite.y);
    // Left: 2 pixels a frame until the wall of column 0 (code 1) stops it.
    walk(-3, 10);
    assertEquals(69 - 20, hero.sprite.x);
    walk(-3, 40);
    assertEquals(5, hero.sprite.x);
    assertEquals(1, hero.blockedDir);
    assertEquals(10, GameState.stage);
    // Right to the edge exit (2) of column 10: map 11, entered at its left exit.
    walk(-4, 80);
    frames(10);
    assertEquals(11, GameState.stage);
    assertEquals(10, GameState.cameraY);
    assertTrue(scene() instanceof MapMenuScreen);
    Hero next = (Hero) field(MapMenuScreen.class, "stage").get(scene());
    assertTrue(next != hero);
    assertEquals(1 * 16 - 11, next.sprite.x);
  }
}

/*
 * Checks that startup with both screen sizes zeroed shows the splash screen at 176 by 208, and
 * that it is still showing 45 frames later.
 */
package ui.logo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import control.GameCanvas;
import support.GameTest;
import tools.ScreenSize;

public class SplashScreenTest extends GameTest {
  @Test
  public void resetShowsTheLogosAtTheSizeThatScnbGives() throws Exception {
    // Zeroing both sizes first means the asserted values must come from this start.
    ScreenSize.screenWidth = ScreenSize.screenHeight = 0;
    start();
    assertEquals(176, ScreenSize.screenWidth);
    assertEquals(208, ScreenSize.screenHeight);
    assertNotNull(canvas);
    assertTrue(GameCanvas.activeScreen instanceof SplashScreen);
    frames(45);
    assertTrue(GameCanvas.activeScreen instanceof SplashScreen);
  }
}

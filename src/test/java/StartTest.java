/*
 * Starts the game and walks it from the sound question past the title screen to the main menu,
 * checking the shared GameScreen state after each key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameRun
{
  @Test
  public void startReachesTheMainMenu()
  {
    start();
    // The dialog appears on a later frame, so the test polls for it rather than checking at once.
    waitFor(new Condition() { public boolean holds() { return GameScreen.dialogActive; } });
    assertEquals(9, GameScreen.currentId);
    assertEquals("Enable sound?", GameScreen.currentText);
    press(SELECT);
    assertEquals(1, GameScreen.options[0]);
    assertEquals(40, GameScreen.options[1]);
    waitFor(new Condition() { public boolean holds() { return GameScreen.titleLoaded; } });
    assertTrue(GameScreen.titleActive);
    assertEquals(0, GameScreen.currentMusic);
    press(SELECT);
    assertFalse(GameScreen.titleActive);
    // menuPage indexes pageStack, so the page now shown is page 0.
    assertEquals(0, GameScreen.pageStack[GameScreen.menuPage]);
    // Continue is hidden while no game is saved: New game, Options, Help, High scores, About
    assertEquals(5, GameScreen.itemCount);
    assertEquals(1, GameScreen.pageItems[GameScreen.selectedItem]);
  }
}

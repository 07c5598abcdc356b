import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tutorial as a user meets it, in one start of the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest extends GameRun
{
  /**
   * The standard MIDP key codes for '1', '3', '5', '#' and '*'.
   */
  static final int ONE = 49, THREE = 51, FIVE = 53, HASH = 35, STAR = 42;

  /**
   * All tests share one start of the game and run in name order, each going on from where the one
   * before stopped.
   */
  @BeforeClass
  public static void startGame()
  {
    start();
    toMainMenu(RIGHT_SOFT);
  }

  // A key pressed and let go within one frame (a held key repeats), then time for the frame to take it:
  // the tutorial takes one key a frame and drops the others.
  static void tap(int key)
  {
    GameScreen.instance.keyPressed(key);
    GameScreen.instance.keyReleased(key);
    waitFor(new Condition() { public boolean holds() { return GameScreen.keyQueueSize == 0; } });
  }

  static void box(final int step)
  {
    waitFor(new Condition() { public boolean holds() { return GameScreen.tutorialStep == step && GameScreen.tutorialBoxShown; } });
  }

  // Waits for the text box of a step and goes on with select.
  static void ok(int step)
  {
    box(step);
    tap(SELECT);
  }

  // The element a step points at (7 board, 6 tray, 1 bin, 4 tray tool, 3 board tool) flashes.
  static void flashes(final int element)
  {
    flashes(element, 0);
  }

  static void flashes(final int element, final int since)
  {
    // A since of the clock before a press counts only a flash that began after it, not an older
    // flash of the same element.
    waitFor(new Condition() { public boolean holds() { return GameScreen.errorFlashElement == element && GameScreen.errorFlashTime >= since; } });
  }

  static void moveTo(int x, int y)
  {
    // The tap caps end a loop that cannot reach its target instead of hanging the test.
    for (int i = 0; i < 30 && (GameScreen.cursorX != x || GameScreen.cursorY != y); i++)
      tap(GameScreen.cursorY > y ? UP : GameScreen.cursorY < y ? DOWN : GameScreen.cursorX > x ? LEFT : RIGHT);
  }

  static void toSlot(int slot)
  {
    for (int i = 0; i < 40 && GameScreen.selectedSlot != slot; i++)
      tap(LEFT);
  }

  // New game in classic mode on Normal, on level 1 (the level page moved onto it) or then one to the left, the tutorial.
  static void newGame(int level)
  {
    choose(0);
    tap(SELECT);
    tap(SELECT);
    // Moving right stops on level 1 (start level 0); one more left gives -1, the tutorial.
    for (int i = 0; i < 20 && GameScreen.startLevel != 0; i++)
      tap(RIGHT);
    if (level < 0)
      tap(LEFT);
    assertEquals(level, GameScreen.startLevel);
    tap(SELECT);
    tap(SELECT);
    box(0);
  }

  // Goes on from one step's box to another's, with the moves that steps 5 and 9 wait for.
  static void toStep(int first, int last)
  {
    for (int step = first; step < last; step++)
    {
      ok(step);
      if (step == 5 || step == 9)
        tap(FIVE);
    }
  }

  static void realFirstLevel()
  {
    waitFor(new Condition() { public boolean holds() { return GameScreen.state == 1 && GameScreen.inGame; } });
    assertFalse(GameScreen.tutorialActive);
    assertTrue(GameScreen.skipTutorial);
    assertEquals(0, GameScreen.level);
    // the first level's three pictures, not the tutorial's two
    assertEquals(3, GameScreen.pictureCount);
    assertEquals(-1, GameScreen.heldPiece);
    assertTrue(GameScreen.trayTravelTime > 100);
  }

  @Test
  public void a_theTutorialRunsToItsEndAndTheFirstLevelStarts()
  {
    newGame(0);
    assertEquals(100, GameScreen.trayTravelTime);
    assertEquals(100, GameScreen.pieceInterval);
    assertEquals(99, GameScreen.trayToolCount);
    // While a box is shown, moves are dropped and the step stays at 0.
    tap(DOWN);
    tap(UP);
    assertEquals(0, GameScreen.tutorialStep);
    assertTrue(GameScreen.tutorialBoxShown);
    toStep(0, 3);
    box(3);
    flashes(7);
    toStep(3, 5);
    ok(5);
    assertFalse(GameScreen.tutorialBoxShown);
    tap(FIVE);
    box(6);
    flashes(6);
    ok(6);
    box(7);
    assertTrue(GameScreen.trayTravelTime > 100);
    ok(7);
    ok(8);
    // pick
    ok(9);
    assertFalse(GameScreen.cursorOnBoard);
    tap(FIVE);
    assertTrue(GameScreen.heldPiece != -1);
    // rotate twice
    ok(10);
    tap(THREE);
    // One turn is not enough: the step waits for a second.
    assertEquals(10, GameScreen.tutorialStep);
    tap(THREE);
    // miss: off the picture, then back to the step
    ok(11);
    // Row 0 is off the picture, so the drop is a miss and step 12 explains it.
    moveTo(GameScreen.cursorX, 0);
    tap(FIVE);
    ok(12);
    assertTrue(GameScreen.heldPiece != -1);
    // place: the first picture fills columns 3..12, rows 2..7; one column over when the squares do not match
    ok(11);
    moveTo(5, 3);
    tap(FIVE);
    // Still on step 11 means the piece did not fit in column 5.
    if (GameScreen.tutorialStep == 11)
    {
      moveTo(6, 3);
      tap(FIVE);
    }
    box(13);
    assertTrue(GameScreen.score > 0);
    flashes(1);
    ok(13);
    ok(14);
    // the bin
    ok(15);
    tap(FIVE);
    assertEquals(16, GameScreen.tutorialStep);
    tap(HASH);
    assertTrue(GameScreen.binPiece >= 0);
    box(17);
    flashes(4);
    ok(17);
    ok(18);
    // the tray tool: select on a piece flashes the tool, then the tool blasts a piece
    ok(19);
    int before = GameScreen.gameClock;
    // Pressed without tap, so the test waits for the flash and not for an empty queue.
    GameScreen.instance.keyPressed(FIVE);
    GameScreen.instance.keyReleased(FIVE);
    flashes(4, before);
    assertEquals(19, GameScreen.tutorialStep);
    toSlot(-1);
    tap(FIVE);
    assertEquals(1, GameScreen.toolMode);
    tap(FIVE);
    // One tray tool used: 99 less one.
    assertEquals(98, GameScreen.trayToolCount);
    box(20);
    flashes(3);
    ok(20);
    ok(21);
    // the board tool fills an open square
    ok(22);
    toSlot(-2);
    tap(FIVE);
    assertEquals(2, GameScreen.toolMode);
    moveTo(10, 6);
    tap(FIVE);
    assertEquals(98, GameScreen.boardToolCount);
    for (int step = 23; step <= 30; step++)
      ok(step);
    realFirstLevel();
    // The tutorial's 99 tray tools do not carry into the real level.
    assertEquals(0, GameScreen.trayToolCount);
    // the in-game menu is the plain one again
    tap(RIGHT_SOFT);
    assertEquals(4, GameScreen.itemCount);
    tap(SELECT);
    waitFor(new Condition() { public boolean holds() { return GameScreen.inGame; } });
  }

  @Test
  public void b_aStepWaitsForItsMoveAndIgnoresOtherKeys()
  {
    // from the game to the main menu, then the tutorial chosen on the level page
    tap(RIGHT_SOFT);
    choose(3);
    tap(SELECT);
    waitFor(new Condition() { public boolean holds() { return !GameScreen.inGame && GameScreen.menuPage == 0 && page() == 0; } });
    newGame(-1);
    toStep(0, 10);
    ok(10);
    int piece = GameScreen.heldPiece;
    // At step 10 only a turn counts: the held piece, bin and score stay as they were.
    tap(FIVE);
    tap(HASH);
    tap(STAR);
    assertEquals(10, GameScreen.tutorialStep);
    assertEquals(piece, GameScreen.heldPiece);
    assertEquals(-1, GameScreen.binPiece);
    assertEquals(0, GameScreen.score);
    tap(ONE);
    // Turning with 1 also counts toward the two turns.
    assertTrue(GameScreen.heldRotation != 0);
    assertEquals(10, GameScreen.tutorialStep);
    tap(ONE);
    box(11);
  }

  @Test
  public void c_theInGameMenuSkipsTheTutorial()
  {
    tap(RIGHT_SOFT);
    // Back to tutorial, Skip tutorial, Restart tutorial, Options, Help, Main menu
    assertEquals(6, GameScreen.itemCount);
    assertEquals(15, GameScreen.pageItems[1]);
    assertEquals(16, GameScreen.pageItems[2]);
    choose(1);
    assertTrue(GameScreen.dialogActive);
    assertEquals("Skip tutorial?", GameScreen.currentText);
    tap(SELECT);
    realFirstLevel();
  }
}

/*
 * Plays Classic level 1 with key presses, reading the tray, cursor and picture cells in levelData
 * after each step. The tests run in name order on one game: each one leaves the board, tools and
 * held piece as the next one expects. Pieces are forced into belt slots so the shapes are known.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 1 of the plain mode on normal; its first picture is a 4x3 block at column 3, row 3 (the cursor's start).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlainTest extends PlayRun
{
  @BeforeClass
  public static void startGame()
  {
    begin();
    // No presses on the mode, difficulty and level pages.
    newGame(0, 0, 0);
  }

  @Test
  public void a_getReadyUntilAKeyThenPiecesComeInFromTheRight() throws Exception
  {
    // Without a key, the game stays in the get-ready state with an empty belt.
    pause(1000);
    assertEquals(1, GameScreen.state);
    assertEquals(0, GameScreen.trayPieceCount);
    key(SELECT);
    waitState(2);
    slot(0, 2);
    int x = slotX(0);
    // The piece enters from beyond x 120 and moves left over the next half second.
    assertTrue(x > 120);
    pause(500);
    assertTrue(slotX(0) < x);
  }

  @Test
  public void b_pickTurnMoveAndPlaceThenTheFilledColumnScrolls()
  {
    slot(1, 4);
    // Right moves the tray selection to slot 1.
    key(RIGHT);
    key(SELECT);
    assertEquals(4, GameScreen.heldPiece);
    assertTrue(GameScreen.cursorOnBoard);
    key(TURN_RIGHT);
    assertEquals(1, GameScreen.heldRotation);
    // The bar has two rotations: two left turns from 1 go through 0 and back to 1.
    key(TURN_LEFT);
    key(TURN_LEFT);
    assertEquals(1, GameScreen.heldRotation);
    // From column 3, four presses pass column 0 and wrap to 19.
    for (int i = 0; i < 4; i++)
      key(LEFT);
    assertEquals(19, GameScreen.cursorX);
    moveTo(3, 3);
    key(SELECT);
    // the upright bar fills column 0 with its key cell (shape 4, rotation 2) and two covered cells; it scores 15
    assertEquals(-1, GameScreen.heldPiece);
    assertArrayEquals(new int[] {4 | 32, -1, -1}, new int[] {cell(0, 0, 0), cell(0, 0, 1), cell(0, 0, 2)});
    assertEquals(15, GameScreen.score);
    // With column 0 filled, the board scrolls one column.
    waitFor(() -> GameScreen.state == 2 && GameScreen.scrollColumn == 1);
  }

  @Test
  public void c_aPieceThatTouchesWithoutFittingIsRefusedWithAFlash()
  {
    take(4);
    // The bar touches the picture but sticks out, so it is refused and the cell stays open (1).
    moveTo(4, 3);  // columns 2..4 of a picture four wide
    key(SELECT);
    assertEquals(4, GameScreen.heldPiece);
    assertEquals(2, GameScreen.errorFlashElement);
    assertEquals(1, cell(0, 2, 0));
  }

  @Test
  public void d_theCheckerPhaseOfTheRotationMustMatchTheColumn()
  {
    key(TURN_RIGHT);
    // The turned bar's phase only fits column 2.
    moveTo(3, 3);  // column 1: open cells, but the odd phase
    key(SELECT);
    assertEquals(1, cell(0, 1, 1));
    moveTo(4, 3);
    key(SELECT);
    assertEquals(-1, GameScreen.heldPiece);
    assertEquals(-1, cell(0, 2, 1));
  }

  @Test
  public void e_aMissGoesToTheBinAndTheBusyBinRefuses()
  {
    take(3);
    // A place off every picture sends the piece to the bin.
    moveTo(14, 0);
    key(SELECT);
    assertEquals(3, GameScreen.binPiece);
    take(2);
    key(SELECT);
    // While the bin still holds a piece, Hash is refused with flash 1; once the bin is empty, Hash
    // bins the piece and sends the cursor back to the tray.
    key(HASH);
    assertEquals(2, GameScreen.heldPiece);
    assertEquals(1, GameScreen.errorFlashElement);
    waitFor(() -> GameScreen.binPiece == -1);
    key(HASH);
    assertEquals(-1, GameScreen.heldPiece);
    assertEquals(2, GameScreen.binPiece);
    assertFalse(GameScreen.cursorOnBoard);
  }

  @Test
  public void f_theTrayToolBlastsTheSelectedSlot()
  {
    GameScreen.trayToolCount = 1;
    slot(0, 3);
    select(-1);
    // The first SELECT takes up the tray tool, and the second uses it on slot 0, whose burst runs
    // until burstStart falls back to -1.
    key(SELECT);
    assertEquals(0, GameScreen.selectedSlot);
    key(SELECT);
    assertEquals(0, GameScreen.trayToolCount);
    assertTrue(GameScreen.queue[0].burstStart > 0);
    waitFor(() -> GameScreen.queue[0].burstStart == -1);
  }

  @Test
  public void g_theBoardToolFillsTheCellUnderTheCursor()
  {
    GameScreen.boardToolCount = 1;
    select(-2);
    key(SELECT);
    // A cell with no picture under it leaves the tool count unchanged.
    moveTo(2, 6);  // the row just below the picture holds no cell of it
    key(SELECT);
    assertEquals(1, GameScreen.boardToolCount);
    assertEquals(1, at(1, 0));
    moveTo(3, 3);
    key(SELECT);
    assertEquals(2 | 16, cell(0, 1, 0));
    assertEquals(0, GameScreen.boardToolCount);
  }

  @Test
  public void h_zeroSwitchesTrayAndBoardAndAToolWithACountOfZeroIsRefused()
  {
    // Both tool counts are now 0: Star is refused with flash 4 on the tray and flash 3 on the
    // board.
    key(STAR);
    assertEquals(4, GameScreen.errorFlashElement);
    key(ZERO);
    assertTrue(GameScreen.cursorOnBoard);
    key(STAR);
    assertEquals(3, GameScreen.errorFlashElement);
    assertEquals(1, cell(0, 1, 1));
    key(ZERO);
    assertFalse(GameScreen.cursorOnBoard);
  }

  @Test
  public void i_aPieceWithTheCoinMarkerAddsToTheTools()
  {
    slot(0, 2);
    GameScreen.queue[0].hasBonus = true;
    select(0);
    key(SELECT);
    key(TURN_RIGHT);
    moveTo(3, 4);
    key(SELECT);
    assertEquals(2 | 32, cell(0, 1, 1));
    int tools = GameScreen.trayToolCount + GameScreen.boardToolCount;
    // Both counts were 0, so the coin alone gave 1 to 4 tools.
    assertTrue(tools >= 1 && tools <= 4);
  }

  @Test
  public void j_aCompletedPictureGivesItsBonusAndTheBoardScrollsToTheNext()
  {
    GameScreen.pictureBonuses[0] = 1;
    GameScreen.boardToolCount = 1;
    int score = GameScreen.score;
    finishPicture(0);
    assertEquals(score + 100, GameScreen.score);
    // The board tool uses the one tool set here, so completing the picture gave at least five.
    assertTrue(GameScreen.boardToolCount >= 5);
    // The scroll puts the next picture's column under cursor column 3.
    waitFor(() -> GameScreen.state == 2 && GameScreen.currentPicture == 1 && GameScreen.scrollColumn == at(1, 1) - 3);
  }

  @Test
  public void k_theLastPictureEndsTheLevelAndSelectWhileTheBoardScrollsBackLoadsTheNext()
  {
    finishPicture(1);
    waitFor(() -> GameScreen.state == 2 && GameScreen.currentPicture == 2);
    finishPicture(2);
    // The last picture ends the level at once (state 3).
    assertEquals(3, GameScreen.state);
    key(SELECT);
    waitState(1);
    assertEquals(1, GameScreen.level);
    // The next level is level 1, and it is stored in options[3] as the highest open Classic level.
    assertEquals(1, GameScreen.options[3]);
  }

  @Test
  public void l_theNextLevelIsOfferedOnTheSetUpPages()
  {
    key(RIGHT_SOFT);
    waitPage(2);
    // Up wraps to Main menu, and the two SELECTs choose and confirm it.
    key(UP);  // Main menu
    key(SELECT);
    key(SELECT);
    waitPage(0);
    key(DOWN);  // New game, below Continue
    key(SELECT);
    // New game asks first; newGame's first SELECT answers that.
    assertTrue(GameScreen.dialogActive);
    newGame(0, 0, 0);
    assertEquals(1, GameScreen.level);
  }
}

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Level 10 of the colour mode on hard (reached before): the first picture, a tree at column 2, row 2, has two full
// squares in the middle of its second row; the dragon attacks from the fifth picture on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ColourTest extends PlayRun
{
  @BeforeClass
  public static void startGame()
  {
    begin();
    // Colour's reached level, counted from 0, so the level page can offer level 10.
    GameScreen.options[4] = 9;
    // Mode right once (Colour), difficulty right once (Hard), level left once.
    newGame(1, 1, -1);
    key(SELECT);
    waitState(2);
  }

  @Test
  public void a_aSquareFitsAnEmptyCellAndHardScoresMore()
  {
    take(3);
    moveTo(3, 3);
    key(SELECT);
    // the square completes the cell (layer 1) and is its key: shape 3, rotation 1; hard scores 5 * 1.3
    assertEquals(0x11000013, cell(0, 1, 1));
    assertEquals(6, GameScreen.score);
    // A second square on the full cell is refused: the piece stays held and element 2 flashes.
    take(3);
    key(SELECT);
    assertEquals(3, GameScreen.heldPiece);
    assertEquals(2, GameScreen.errorFlashElement);
    // Hash puts the held square in the bin, so the next test starts with nothing held.
    key(HASH);
  }

  @Test
  public void b_twoComplementaryTrianglesFillACell()
  {
    take(2);
    moveTo(4, 3);
    key(SELECT);
    // Layer 2 marks a half-covered cell; one triangle is not yet full.
    assertEquals(0x12000012, cell(0, 2, 1));
    take(2);
    // The same rotation cannot fill the other half, so the triangle stays held.
    key(SELECT);
    assertEquals(2, GameScreen.heldPiece);
    assertEquals(0x12000012, cell(0, 2, 1));
    // Two right turns give the complementary half, and the cell goes to layer 1, full.
    key(TURN_RIGHT);
    key(TURN_RIGHT);
    key(SELECT);
    assertEquals(0x11003212, cell(0, 2, 1));
  }

  @Test
  public void c_theDragonAttacksFromTheAttackPictureOn()
  {
    // Each finishPicture spends one board tool; nine cover this test and the next.
    GameScreen.boardToolCount = 9;
    for (int i = 0; i < 4; i++)
    {
      int next = i + 1;
      // Before the fifth picture there is no cannon, no attack, and rainTimer is still 8000 or
      // more.
      assertTrue(GameScreen.cannonState == 0 && GameScreen.attackTimer == 0 && GameScreen.rainTimer >= 8000);
      finishPicture(i);
      waitFor(() -> GameScreen.state == 2 && GameScreen.currentPicture == next);
    }
    waitFor(() -> GameScreen.cannonState == 3);
    // The integer part of cannonX, which holds 16 fraction bits.
    assertEquals(56, GameScreen.cannonX >> 16);
    waitFor(() -> GameScreen.attackType > 0);
    waitFor(() -> GameScreen.attackType == -1);
  }

  @Test
  public void d_theLastPictureEndsTheLevelAndSelectLoadsTheNext()
  {
    finishPicture(4);
    waitState(5);
    key(SELECT);
    waitState(1);
    assertEquals(10, GameScreen.level);
    assertEquals(10, GameScreen.options[4]);
  }
}

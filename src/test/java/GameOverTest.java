import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The belt filling up on Colour, Hard, level 14: a life lost, then game overs against a stored top ten of 10000..1000.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest extends EndRun
{
  static final Condition NAME_ENTRY = new Condition() { public boolean holds() { return GameScreen.inMenu; } };

  @BeforeClass
  public static void startGame() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Fifty ints: the top ten 10000 down to 1000, then 1 to 10, then zeros; twenty names, P1 to
    // P10, then empty.
    for (int i = 0; i < 50; i++)
      out.writeInt(i < 10 ? 10000 - i * 1000 : i < 20 ? i - 9 : 0);
    for (int i = 0; i < 20; i++)
      out.writeUTF(i < 10 ? "P" + (i + 1) : "");
    start();
    // 4201 is the table that follows 4200, read when row 1, Colour, is chosen.
    writeRecord("4201", bytes.toByteArray());
    // Colour's reached level, counted from 0: 13, level 14.
    GameScreen.options[4] = 13;
    // Right soft answers no to sound.
    toMainMenu(RIGHT_SOFT);
  }

  static void gameOver(int score)
  {
    // No lives left; the game loop then reaches state 7 with this score.
    GameScreen.lives = 0;
    GameScreen.score = score;
    awaitState(7, 60);
  }

  // the name ends; the game leaves to the high-score list, where Colour's table is chosen
  static void leaveWithName()
  {
    press(SELECT);
    // Page 18 follows, the mode list of the high scores.
    await(new Condition() { public boolean holds() { return !GameScreen.gameStarted; } }, 15);
    assertEquals(18, page());
    choose(1);
  }

  @Test
  public void a_aFullBeltCostsALifeClearsTheBeltAndPlayGoesOn()
  {
    // Colour, Hard with one right press, the highest open level.
    newGame(0, true, RIGHT);
    // Without input the belt fills up; state 6 follows, leaving one life.
    awaitState(6, 60);
    assertEquals(1, GameScreen.lives);
    // The belt is emptied before play goes on.
    waitFor(new Condition() { public boolean holds() { return GameScreen.trayPieceCount == 0; } });
    press(SELECT);
    awaitState(2, 15);
    // the belt brings pieces again at once and keeps them
    int clock = GameScreen.gameClock;
    await(new Condition() { public boolean holds() { return GameScreen.trayPieceCount > 0 && GameScreen.queue[0].burstStart <= 0; } }, 60);
    // Pieces return within two piece intervals of game time.
    assertTrue(GameScreen.gameClock - clock < 2 * GameScreen.pieceInterval);
  }

  @Test
  public void b_gameOverAtTheTopAsksForANameOfAtMostEightLetters()
  {
    gameOver(20000);
    await(NAME_ENTRY, 15);
    assertEquals("", GameScreen.playerNameInput);
    // multi-tap 2 2 is B; right takes it; 2 is A; clear deletes it
    type(50, 50, RIGHT, 50);
    assertEquals("BA", GameScreen.playerNameInput);
    type(CLEAR, 51, 52, 53, 54, 55, 56, 57);
    assertEquals("BDGJMPTW", GameScreen.playerNameInput);
    // at the limit a tap of the same key still cycles, a new letter takes the last place
    type(57, RIGHT, 50);
    assertEquals("BDGJMPTA", GameScreen.playerNameInput);
    leaveWithName();
    // 20000 beats 10000 and takes first place; P1 moves down to second.
    assertEquals("1 BDGJMPTA", GameScreen.lineTexts[0]);
    assertEquals("20000", GameScreen.lineTails[0]);
    assertEquals("2 P1", GameScreen.lineTexts[1]);
    type(RIGHT_SOFT, RIGHT_SOFT);
  }

  @Test
  public void c_theLastPlaceWithAnEmptyName()
  {
    newGame(0, true, RIGHT);
    // After test b the table ends 3000, 2000; 2500 takes tenth place and pushes 2000 out.
    gameOver(2500);
    await(NAME_ENTRY, 15);
    // the last name is offered again
    assertEquals("BDGJMPTA", GameScreen.playerNameInput);
    type(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
    assertEquals("", GameScreen.playerNameInput);
    leaveWithName();
    assertEquals("9 P8", GameScreen.lineTexts[8]);
    // An empty name shows as the rank alone.
    assertEquals("10 ", GameScreen.lineTexts[9]);
    assertEquals("2500", GameScreen.lineTails[9]);
    type(RIGHT_SOFT, RIGHT_SOFT);
  }

  @Test
  public void d_aScoreThatDoesNotEnterGoesBackToTheMenu() throws Exception
  {
    // The table before the game, to show it is left unchanged.
    byte[] table = record("4201");
    newGame(0, true, RIGHT);
    // equal to the last place is not enough
    gameOver(2500);
    // Either outcome ends the wait, so a wrong name entry fails the asserts instead of timing out.
    await(new Condition() { public boolean holds() { return !GameScreen.gameStarted || GameScreen.inMenu; } }, 15);
    assertFalse(GameScreen.inMenu);
    // -1 means no place in the table.
    assertEquals(-1, GameScreen.rankSlot);
    assertEquals(18, page());
    assertArrayEquals(table, record("4201"));
    assertFalse(GameScreen.inGame);
  }
}

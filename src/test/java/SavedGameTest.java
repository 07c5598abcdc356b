/*
 * Plays Classic games to check pausing, the saved game and how a game ends. The run is shared: the
 * tests go in name order, each one leaving the menu page and the records "ropt" and
 * "MagicInlaySaveGame" as the next test needs them. Levels are finished by finishLevel, not by
 * play, and game() captures mode, difficulty, level, score, lives and tools for comparison.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Pause, the saved game with Continue, and the two ends of a finished game, in one run of Classic games.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest extends EndRun
{
  static final Condition LEFT_GAME = new Condition() { public boolean holds() { return !GameScreen.gameStarted; } };

  @BeforeClass
  public static void startGame()
  {
    start();
    // Raises the open Classic level, so the first game starts high and one finished level brings
    // it to 13.
    GameScreen.options[3] = 12;
    // Answering no keeps the sound off.
    toMainMenu(RIGHT_SOFT);
  }

  static void pausedAndResumed()
  {
    assertFalse(GameScreen.inGame);
    assertEquals(2, page());
    int clock = GameScreen.gameClock;
    pause(1000);
    // While the in-game menu is open, gameClock does not advance.
    assertEquals(clock, GameScreen.gameClock);
    press(SELECT);
    awaitState(2, 15);
    // Less than 1000 on resume shows that the paused second was not counted.
    assertTrue(GameScreen.gameClock < clock + 1000);
  }

  // Main menu in the in-game menu, confirmed
  static void leaveGame()
  {
    choose(3);
    press(SELECT);
    waitFor(LEFT_GAME);
  }

  static int[] game()
  {
    return new int[] {GameScreen.colorMode ? 1 : 0, GameScreen.difficulty, GameScreen.level, GameScreen.score, GameScreen.lives,
        GameScreen.boardToolCount, GameScreen.trayToolCount};
  }

  @Test
  public void a_theRightSoftKeyOrHidingPausesAndResumeGoesOn()
  {
    newGame(0, false, 0);
    press(RIGHT_SOFT);
    pausedAndResumed();
    // Hiding and showing the screen pauses the game just as the soft key does.
    GameScreen.instance.hideNotify();
    GameScreen.instance.showNotify();
    pausedAndResumed();
  }

  @Test
  public void b_theNextLevelIsSavedAndContinueResumesIt() throws Exception
  {
    // Values set before the level ends, so the save must carry them.
    GameScreen.lives = 1;
    GameScreen.score = 4000;
    GameScreen.trayToolCount = 5;
    finishLevel();
    awaitState(5, 30);
    press(SELECT);
    awaitState(1, 15);
    int[] started = game();
    // Classic, Normal (1), level 13.
    assertArrayEquals(new int[] {0, 1, 13}, Arrays.copyOf(started, 3));
    // the flag, mode, difficulty, level, tools and lives in "ropt"; the score in its own record
    assertArrayEquals(new byte[] {1, 0, 1, 13, (byte) started[5], (byte) started[6], 1}, Arrays.copyOfRange(record("ropt"), 7, 14));
    assertEquals(started[3], savedScore());
    press(RIGHT_SOFT);
    choose(3);
    // Row 3 of the in-game menu asks first; no keeps the game paused.
    assertEquals("Main menu?", GameScreen.currentText);
    press(RIGHT_SOFT);
    assertFalse(GameScreen.dialogActive);
    leaveGame();
    // With a save present, the main menu has six rows and Continue (item 0) first.
    assertEquals(6, GameScreen.itemCount);
    assertEquals(0, GameScreen.pageItems[0]);
    choose(0);
    awaitState(1, 30);
    // Continue brings back all seven values unchanged.
    assertArrayEquals(started, game());
  }

  @Test
  public void c_newGameAsksFirstAndDropsTheSave() throws Exception
  {
    press(RIGHT_SOFT);
    leaveGame();
    choose(1);
    // New game warns first; no keeps the save and its Continue row.
    assertEquals(GameScreen.labels[19], GameScreen.currentText);
    press(RIGHT_SOFT);
    assertEquals(6, GameScreen.itemCount);
    // Easy stops at level 7
    newGame(1, false, LEFT);
    // Easy's highest level is 6, and the new game resets the saved score to 0.
    assertArrayEquals(new byte[] {1, 0, 0, 6}, Arrays.copyOfRange(record("ropt"), 7, 11));
    assertEquals(0, savedScore());
  }

  @Test
  public void d_easyEndsAtItsCapWithTheTextBox()
  {
    finishLevel();
    // Easy's last level ends in state 8 with the text box, and the save is dropped.
    awaitState(8, 30);
    assertEquals(GameScreen.labels[110], GameScreen.pendingText);
    press(SELECT);
    waitFor(LEFT_GAME);
    // the main menu, without Continue
    assertEquals(0, GameScreen.menuPage);
    // Without a save, the main menu has five rows.
    assertEquals(5, GameScreen.itemCount);
  }

  @Test
  public void e_theLastLevelEndsWithTheNameAndTheTable()
  {
    newGame(0, false, 0);
    assertEquals(13, GameScreen.level);
    // 750 for the pictures and up to 300 of bonuses: a middle place between 9000 and 10000
    GameScreen.score = 8400;
    finishLevel();
    awaitState(9, 30);
    assertEquals(0, GameScreen.options[7]);
    await(new Condition() { public boolean holds() { return GameScreen.inMenu; } }, 15);
    // Multi-tap 2 gives A, and SELECT ends the name.
    type(50, SELECT);
    waitFor(LEFT_GAME);
    assertEquals(18, page());
    choose(0);
    assertEquals("6 A", GameScreen.lineTexts[5]);
    assertEquals("" + GameScreen.score, GameScreen.lineTails[5]);
    assertEquals("7 -----", GameScreen.lineTexts[6]);
    type(RIGHT_SOFT, RIGHT_SOFT);
  }

  @Test
  public void f_continueReadsTheStoredRecords() throws Exception
  {
    exit();
    // Colour, Hard, level 6, 12345 points, one life, 7 board and 9 belt tools
    writeRecord("ropt", new byte[] {0, 0, 0, 13, 13, 0, 0, 1, 1, 2, 5, 7, 9, 1});
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new DataOutputStream(bytes).writeInt(12345);
    writeRecord("MagicInlaySaveGame", bytes.toByteArray());
    restart();
    toMainMenu(RIGHT_SOFT);
    choose(0);
    awaitState(1, 30);
    assertArrayEquals(new int[] {1, 2, 5, 12345, 1, 7, 9}, game());
  }
}

import static org.junit.Assert.*;

import org.junit.Test;

// The set-up pages of a new game, then a start on easy.
public class SetupTest extends PlayRun
{
  /**
   * The level page offers the highest level reached, but on easy it stops short of it.
   */
  @Test
  public void modeDifficultyAndLevelUpToTheHighestReachedCappedOnEasyWhichScoresNothing()
  {
    begin();
    GameScreen.options[3] = 9;  // plain levels up to 10 reached before
    key(SELECT);
    // Pages 14 to 17 come in order: mode, difficulty, level, then one more select to start.
    waitPage(14);
    key(RIGHT);
    assertTrue(GameScreen.colorMode);
    assertEquals(16, GameScreen.cellSize);
    key(LEFT);
    assertFalse(GameScreen.colorMode);
    key(SELECT);
    waitPage(15);
    assertEquals(1, GameScreen.difficulty);
    key(RIGHT);
    assertEquals(2, GameScreen.difficulty);
    key(SELECT);
    waitPage(16);
    // the tutorial first, then back round to the highest level reached
    assertEquals("Tutorial", GameScreen.levelText);
    key(LEFT);
    assertEquals("10", GameScreen.levelText);
    key(RIGHT_SOFT);
    waitPage(15);
    key(LEFT);
    assertEquals(0, GameScreen.difficulty);
    key(SELECT);
    waitPage(16);
    key(LEFT);
    // On easy the wrap from the tutorial stops at 7, not at the 10 reached.
    assertEquals("7", GameScreen.levelText);
    key(RIGHT);
    assertEquals("Tutorial", GameScreen.levelText);
    key(LEFT);
    key(SELECT);
    waitPage(17);
    key(SELECT);
    waitState(1);
    // Levels count from zero: "7" on the page is level 6.
    assertEquals(6, GameScreen.level);
    assertEquals(0, GameScreen.difficulty);
    assertFalse(GameScreen.tutorialActive);
    // easy scores nothing: the corner cell of the first picture, under the cursor, takes the even rotation
    key(SELECT);
    take(2);
    key(TURN_RIGHT);
    key(SELECT);
    assertEquals(2 | 32, cell(0, 0, 0));
    assertEquals(0, GameScreen.score);
  }
}

import static org.junit.Assert.assertEquals;

// Helpers for the end-of-game tests: keys that wait for the game loop, long waits, a new game, a level played to its end.
public abstract class EndRun extends GameRun
{
  // A key press and release that also waits for the game loop to take them, however busy the machine is.
  static void press(int key)
  {
    GameRun.press(key);
    // Waits up to 15 s (150 x 100 ms) for the key queue to empty, so a slow machine loses no key.
    for (int i = 0; i < 150 && GameScreen.keyQueueSize > 0; i++)
      pause(100);
  }

  static void type(int... keys)
  {
    for (int key : keys)
      press(key);
  }

  static void choose(int row)
  {
    // At most eight down presses; if the row is never reached, SELECT still goes to wherever the
    // selection stopped.
    for (int i = 0; i < 8 && GameScreen.selectedItem != row; i++)
      press(DOWN);
    press(SELECT);
  }

  static void await(Condition condition, int seconds)
  {
    // Polls for the given seconds first; waitFor then adds its own 15 s limit and the settle
    // pause.
    for (int i = 0; i < seconds * 10 && !condition.holds(); i++)
      pause(100);
    waitFor(condition);
  }

  static void awaitState(final int state, int seconds)
  {
    // A paused game keeps its state but not inGame, so both are checked.
    await(new Condition() { public boolean holds() { return GameScreen.state == state && GameScreen.inGame; } }, seconds);
  }

  // From the main menu's New game row: Classic or Colour, a difficulty key (0 keeps Normal), the highest open level.
  static void newGame(int row, boolean colour, int difficultyKey)
  {
    choose(row);
    // With a saved game a dialog asks first; SELECT confirms it.
    if (GameScreen.dialogActive)
      press(SELECT);
    // Page 14 is the first set-up page, the mode.
    assertEquals(14, page());
    if (colour)
      press(RIGHT);
    press(SELECT);
    if (difficultyKey != 0)
      press(difficultyKey);
    type(SELECT, LEFT, SELECT, SELECT);
    awaitState(1, 30);
    press(SELECT);
    awaitState(2, 15);
  }

  // Plays the level to its end as a user with board tools would: every picture filled but for one square,
  // then the board tool ('*') on that square of each picture in turn.
  static void finishLevel()
  {
    int[] data = GameScreen.levelData;
    for (int p = 0; p < GameScreen.placementCount; p++)
    {
      // Every open cell (1) but the last one found is filled with 34, so each picture keeps
      // exactly one open cell.
      int at = GameScreen.pictureOffsets[data[GameScreen.placementOffset + p * 5]], open = -1;
      for (int i = at + 3; i < at + 3 + data[at + 1] * data[at + 2]; i++)
        if (data[i] == 1)
        {
          if (open != -1)
            data[open] = 34;
          open = i;
        }
    }
    // One board tool per picture.
    GameScreen.boardToolCount += GameScreen.placementCount;
    for (int p = 0; p < GameScreen.placementCount; p++)
    {
      // The cursor is set relative to scrollColumn, so the board must have stopped scrolling.
      await(new Condition() { public boolean holds() { return GameScreen.state == 2 && GameScreen.scrollColumn == GameScreen.scrollTarget; } }, 15);
      int place = GameScreen.placementOffset + GameScreen.currentPicture * 5, at = GameScreen.pictureOffsets[data[place]], i = 0;
      while (data[at + 3 + i] != 1)
        i++;
      // Screen column is board column minus scroll: a picture at 20, open cell 1 in and scroll 17
      // give 4.
      GameScreen.cursorX = data[place + 1] + i % data[at + 1] - GameScreen.scrollColumn;
      GameScreen.cursorY = data[place + 2] + i / data[at + 1];
      GameScreen.cursorOnBoard = true;
      // 42 is the '*' key, the board tool.
      press(42);
    }
  }

  static int savedScore() throws Exception
  {
    return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("MagicInlaySaveGame"))).readInt();
  }
}

// Plays games from the main menu with keys and reads the board, for the play tests.
public abstract class PlayRun extends GameRun
{
  /**
   * Character codes of the keys '1', '3', '*', '#' and '0'.
   */
  static int TURN_LEFT = 49, TURN_RIGHT = 51, STAR = 42, HASH = 35, ZERO = 48;

  // Starts the game without sound and goes to the main menu; a key that got lost is pressed again.
  static void begin()
  {
    start();
    waitFor(() -> GameScreen.dialogActive && GameScreen.isActive);
    // Right soft answers no to sound.
    keyUntil(RIGHT_SOFT, () -> GameScreen.titleLoaded);
    keyUntil(SELECT, () -> GameScreen.menuPage >= 0 && !GameScreen.titleActive);
  }

  static void keyUntil(int key, Condition condition)
  {
    // Up to three presses, each given 3 s to take effect.
    for (int i = 0; i < 3 && !condition.holds(); i++)
    {
      key(key);
      for (long end = System.currentTimeMillis() + 3000; !condition.holds() && System.currentTimeMillis() < end; )
        pause(10);
    }
  }

  // A short key press (no key repeat), then a few frames of the game loop.
  static void key(int key)
  {
    int frame = GameScreen.frameCount;
    GameScreen.instance.keyPressed(key);
    GameScreen.instance.keyReleased(key);
    // Waits four frames or 5 s; a frameCount below its start also ends the wait.
    for (long end = System.currentTimeMillis() + 5000; GameScreen.frameCount >= frame && GameScreen.frameCount < frame + 4
        && System.currentTimeMillis() < end; )
      pause(5);
  }

  // From the main menu's New game: right (+) or left (-) presses on the mode, difficulty and level pages, then start;
  // a tutorial that runs is skipped through the in-game menu.
  static void newGame(int... moves)
  {
    // Pages 14 to 16 take the moves; page 17 only gets the SELECT that starts the game.
    for (int page = 0; page < 4; page++)
    {
      key(SELECT);
      waitPage(14 + page);
      for (int i = 0; page < 3 && i < Math.abs(moves[page]); i++)
        key(moves[page] < 0 ? LEFT : RIGHT);
    }
    key(SELECT);
    waitFor(() -> GameScreen.inGame && GameScreen.state > 0);
    // A tutorial is left through the in-game menu, page 2, second row, confirmed.
    if (GameScreen.tutorialActive)
    {
      key(RIGHT_SOFT);
      waitPage(2);
      key(DOWN);
      key(SELECT);
      key(SELECT);
    }
    waitState(1);
  }

  static void waitPage(int page)
  {
    waitFor(() -> GameScreen.menuPage >= 0 && page() == page);
  }

  static void waitState(int state)
  {
    waitFor(() -> GameScreen.state == state);
  }

  // Moves the tray selection left to a slot (-1 tray tool, -2 board tool).
  static void select(int slot)
  {
    // At most nine lefts reach any slot or tool.
    for (int i = 0; i < 9 && GameScreen.selectedSlot != slot; i++)
      key(LEFT);
  }

  // Waits for a slot of the belt and puts a known piece in it.
  static void slot(int i, int shape)
  {
    waitFor(() -> GameScreen.visibleSlots > i);
    // Clears the lock and the coin so the piece behaves the same on every run.
    GameScreen.queue[i].shapeId = shape;
    GameScreen.queue[i].locked = false;
    GameScreen.queue[i].hasBonus = false;
  }

  static void take(int shape)
  {
    slot(0, shape);
    select(0);
    key(SELECT);
  }

  static int slotX(int i) throws Exception
  {
    // slotOffset cannot be called directly from here, so reflection is used; the null receiver
    // means it is static.
    java.lang.reflect.Method method = GameScreen.class.getDeclaredMethod("slotOffset", int.class);
    method.setAccessible(true);
    return (Integer) method.invoke(null, i);
  }

  // A field of a picture placement: 0 picture, 1 column, 2 row.
  static int at(int placement, int field)
  {
    // Placements are five ints each: field 1 of placement 2 is at placementOffset + 11.
    return GameScreen.levelData[GameScreen.placementOffset + placement * 5 + field];
  }

  static int cell(int placement, int column, int row)
  {
    int offset = GameScreen.pictureOffsets[at(placement, 0)];
    // A picture holds width and height at offset + 1 and + 2, then cells row by row: width 4,
    // column 1, row 2 is offset + 3 + 9.
    return GameScreen.levelData[offset + 3 + row * GameScreen.levelData[offset + 1] + column];
  }

  static void moveTo(int x, int y)
  {
    // The caps of 30 and 10 presses end the loops if the cursor cannot get there.
    for (int i = 0; i < 30 && GameScreen.cursorX != x; i++)
      key(GameScreen.cursorX < x ? RIGHT : LEFT);
    for (int i = 0; i < 10 && GameScreen.cursorY != y; i++)
      key(GameScreen.cursorY < y ? DOWN : UP);
  }

  // Covers a picture as the board tool would but its first open cell (colour: half covers that one), then fills
  // that cell with the board tool.
  static void finishPicture(int placement)
  {
    int offset = GameScreen.pictureOffsets[at(placement, 0)] + 3, width = GameScreen.levelData[offset - 2], keep = -1;
    for (int i = 0; i < width * GameScreen.levelData[offset - 1]; i++)
    {
      int value = GameScreen.levelData[offset + i];
      // Skips done cells: layer 1 in colour, anything but open (1) in classic.
      if (GameScreen.colorMode ? (value & 0xf000000) == 0x1000000 : value != 1)
        continue;
      // Later cells are filled: colour sets layer 1, classic writes 2 with 32 on even and 16 on
      // odd squares; the first is kept, and in colour it is marked half covered if empty.
      if (keep != -1)
        GameScreen.levelData[offset + i] = GameScreen.colorMode ? value & 0xf0ffffff | 0x1000000
            : 2 | ((i / width + i % width) % 2 == 0 ? 32 : 16);
      else if ((keep = i) >= 0 && GameScreen.colorMode && (value & 0xf000000) == 0)
        GameScreen.levelData[offset + i] = value | 0x2000000;
    }
    select(-2);
    key(SELECT);
    // Screen column is placement column minus scroll plus the cell's column.
    moveTo(at(placement, 1) - GameScreen.scrollColumn + keep % width, at(placement, 2) + keep / width);
    key(SELECT);
  }
}

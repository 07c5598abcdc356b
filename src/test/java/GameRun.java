import org.microemu.app.Headless;

// Runs the Scene MIDlet in MicroEmulator's headless mode, in this JVM, and presses the phone's keys.
public abstract class GameRun
{
  /**
   * Negative codes as keyPressed takes them; digit keys are passed as characters, such as 50 for
   * '2'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

  interface Condition
  {
    boolean holds();
  }

  static void start()
  {
    // Runs in this JVM on the system class loader, so the tests read and set GameScreen's static
    // fields directly.
    Headless.main(new String[] {"--usesystemclassloader", "Scene"});
    waitFor(new Condition() { public boolean holds() { return GameScreen.instance != null && GameScreen.isActive; } });
  }

  static void waitFor(Condition condition)
  {
    // Fails after 15 s; once the condition holds, 200 ms more pass before the next step.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      pause(10);
    }
    pause(200);
  }

  static void pause(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      // Wrapping keeps callers free of the checked exception.
      throw new RuntimeException(e);
    }
  }

  static int page()
  {
    // The page on top of the menu stack.
    return GameScreen.pageStack[GameScreen.menuPage];
  }

  // Moves the selection of a list page to a row and selects it.
  static void choose(int row)
  {
    for (int i = 0; i < 8 && GameScreen.selectedItem != row; i++)
      press(DOWN);
    press(SELECT);
  }

  // Starts and answers the sound question (select: yes, right soft: no), then leaves the title.
  static void toMainMenu(int answer)
  {
    waitFor(new Condition() { public boolean holds() { return GameScreen.dialogActive && GameScreen.isActive; } });
    press(answer);
    waitFor(new Condition() { public boolean holds() { return GameScreen.titleLoaded; } });
    press(SELECT);
  }

  // Ends the MIDlet through the main menu's Exit.
  static void exit()
  {
    press(RIGHT_SOFT);
    press(SELECT);
    // The MIDlet has ended once the game thread is cleared.
    waitFor(new Condition() { public boolean holds() { return GameScreen.gameThread == null; } });
  }

  // Starts the MIDlet again, as the phone would.
  static void restart()
  {
    // The old instance is kept so the wait can tell when the new MIDlet has made its own screen.
    final GameScreen old = GameScreen.instance;
    ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor(new Condition() { public boolean holds() { return GameScreen.instance != old; } });
  }

  static byte[] record(String name) throws Exception
  {
    javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
    // null when nothing is stored; the data is read from record 1.
    byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  static void writeRecord(String name, byte[] data) throws Exception
  {
    javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
    // The first write adds the record, later ones overwrite record 1.
    if (store.getNumRecords() == 0)
      store.addRecord(data, 0, data.length);
    else
      store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  }

  // A key press and release, with time for the game loop to see both.
  static void press(int key)
  {
    GameScreen.instance.keyPressed(key);
    pause(120);
    GameScreen.instance.keyReleased(key);
    pause(120);
  }
}

import org.microemu.app.Headless;

// Runs the Scene MIDlet in MicroEmulator's headless mode, in this JVM, and presses the phone's keys.
public abstract class GameRun
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

  interface Condition
  {
    boolean holds();
  }

  static void start()
  {
    Headless.main(new String[] {"--usesystemclassloader", "Scene"});
    waitFor(new Condition() { public boolean holds() { return GameScreen.instance != null && GameScreen.isActive; } });
  }

  static void waitFor(Condition condition)
  {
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
      throw new RuntimeException(e);
    }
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

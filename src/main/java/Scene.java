/*
 * Runs the game as a MIDlet: the first startApp builds the GameScreen, shows it and starts its
 * thread, later calls do nothing, and destroy or exit stop the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Scene extends MIDlet
{
  public GameScreen screen;

  public final void startApp()
  {
    if (screen == null)
    {
      screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(screen);
      GameScreen.gameThread.start();
    }
  }

  public final void pauseApp() {}

  public final void destroyApp(boolean unconditional)
  {
    GameScreen.stopGame();
  }

  public final void exit()
  {
    GameScreen.stopGame();
    notifyDestroyed();
  }
}

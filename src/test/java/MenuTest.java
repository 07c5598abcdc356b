/*
 * Walks the menu pages with real key presses on one running MIDlet. The tests run in name order,
 * and the volume, high-score and options records they change carry over to later tests. Each test
 * starts and ends on the main menu, so only the last two restart the MIDlet and share state
 * through the stored options.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menus as a user runs them, in one start of the game; each test begins and ends on the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameRun
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    // a stored table for the first mode, before anything reads it
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < 50; i++)
      out.writeInt(i == 0 ? 99999 : i < 10 ? 100 - i : i < 20 ? i - 9 : 0);
    for (int i = 0; i < 20; i++)
      out.writeUTF(i == 0 ? "ANN" : i < 10 ? "BOB" : "");
    start();
    writeRecord("4200", bytes.toByteArray());
    // SELECT answers yes to the sound question, which the volume test relies on.
    toMainMenu(SELECT);
  }

  @Test
  public void a_mainMenuMovesWithWrapAround()
  {
    assertEquals(0, GameScreen.selectedItem);
    // Up from the first of five rows wraps to the last one.
    press(UP);
    assertEquals(4, GameScreen.selectedItem);
    assertEquals(6, GameScreen.pageItems[GameScreen.selectedItem]);
    // From row 4, the first Down wraps to 0 and the second reaches 1.
    press(DOWN);
    press(DOWN);
    assertEquals(1, GameScreen.selectedItem);
  }

  @Test
  public void b_highScoresPerModeAndBackAtEveryDepth()
  {
    choose(3);
    assertEquals(5, page());
    choose(0);
    assertEquals(6, page());
    // the stored table: names on the left, scores on the right
    assertEquals("1 ANN", GameScreen.lineTexts[0]);
    assertEquals("99999", GameScreen.lineTails[0]);
    // The right soft key goes back one page on the stack; twice more reaches page 0.
    press(RIGHT_SOFT);
    assertEquals(5, page());
    choose(1);
    assertEquals(7, page());
    // nothing stored for the second mode: the default table
    assertEquals("1 -----", GameScreen.lineTexts[0]);
    assertEquals("14000", GameScreen.lineTails[0]);
    assertEquals("5000", GameScreen.lineTails[9]);
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    assertEquals(0, GameScreen.menuPage);
    assertEquals(0, page());
  }

  @Test
  public void c_resetOfTheHighScoresAsksFirst() throws Exception
  {
    choose(3);
    // Row 2 of the high-score page asks before it resets.
    choose(2);
    assertTrue(GameScreen.dialogActive);
    assertEquals("Reset high scores?", GameScreen.currentText);
    // No keeps the table.
    press(RIGHT_SOFT);
    assertFalse(GameScreen.dialogActive);
    choose(0);
    assertEquals("1 ANN", GameScreen.lineTexts[0]);
    press(RIGHT_SOFT);
    choose(2);
    // Yes replaces the stored table with the default one, so the stored record's first score
    // becomes 14000.
    press(SELECT);
    assertFalse(GameScreen.dialogActive);
    choose(0);
    assertEquals("1 -----", GameScreen.lineTexts[0]);
    assertEquals("14000", GameScreen.lineTails[0]);
    assertEquals(14000, new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("4200"))).readInt());
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    assertEquals(0, page());
  }

  @Test
  public void d_helpAndAboutScroll()
  {
    choose(2);
    assertEquals(4, page());
    assertEquals(0, GameScreen.textScroll);
    assertTrue(GameScreen.maxFirstLine > 0);
    press(UP);
    assertEquals(0, GameScreen.textScroll);
    // One press more than there are full pages in maxFirstLine, for example 10/4 gives 3 presses,
    // reaches the end if a press scrolls by up to a page.
    for (int i = 0; i <= GameScreen.maxFirstLine / GameScreen.linesPerPage; i++)
      press(DOWN);
    assertEquals(GameScreen.maxFirstLine, GameScreen.textScroll);
    // Scrolling stops at maxFirstLine, just as Up stops at 0.
    press(DOWN);
    assertEquals(GameScreen.maxFirstLine, GameScreen.textScroll);
    press(RIGHT_SOFT);
    choose(4);
    assertEquals(3, page());
    assertTrue(GameScreen.lineCount > 1);
    press(RIGHT_SOFT);
  }

  @Test
  public void e_volumeBarsTurnTheSoundOnAndOffAndAreKept() throws Exception
  {
    choose(1);
    assertEquals(1, page());
    assertEquals(40, GameScreen.options[1]);
    // Each step is 8: 40 becomes 48.
    press(RIGHT);
    assertEquals(48, GameScreen.options[1]);
    // SELECT mutes the sound, sets the sound flag to 0 and writes it at once to byte 0 of "ropt".
    press(SELECT);
    assertEquals(0, GameScreen.options[1]);
    assertEquals(0, GameScreen.options[0]);
    assertEquals(0, record("ropt")[0]);
    // below the bottom end the bars wrap to full
    press(LEFT);
    assertEquals(64, GameScreen.options[1]);
    assertEquals(1, GameScreen.options[0]);
    // past the top end they wrap to silence
    press(RIGHT);
    assertEquals(0, GameScreen.options[1]);
    assertEquals(0, GameScreen.options[0]);
    // SELECT on silence brings back 64, the level held before the wrap.
    press(SELECT);
    assertEquals(64, GameScreen.options[1]);
    // Byte 0 of "ropt" holds the sound flag and byte 1 the volume.
    assertArrayEquals(new byte[] {1, 64}, new byte[] {record("ropt")[0], record("ropt")[1]});
    press(RIGHT_SOFT);
    assertEquals(0, page());
  }

  @Test
  public void f_exitAsksFirstAndTheOptionsComeBackAtTheNextStart() throws Exception
  {
    press(RIGHT_SOFT);
    assertTrue(GameScreen.dialogActive);
    assertEquals("Exit?", GameScreen.currentText);
    // No closes the dialog and leaves the game thread running.
    press(RIGHT_SOFT);
    assertFalse(GameScreen.dialogActive);
    assertNotNull(GameScreen.gameThread);
    exit();
    assertEquals(64, record("ropt")[1]);
    // The new instance reads "ropt", so the sound settings survive the restart.
    restart();
    toMainMenu(SELECT);
    assertEquals(1, GameScreen.options[0]);
    assertEquals(64, GameScreen.options[1]);
  }

  @Test
  public void g_aShortOptionsRecordStartsFromTheDefaultsAndNoKeepsSoundOff() throws Exception
  {
    exit();
    // A three-byte record is shorter than the options, so the defaults are used; answering no then
    // leaves the sound off with no music.
    writeRecord("ropt", new byte[] {1, 24, 0});
    restart();
    toMainMenu(RIGHT_SOFT);
    assertEquals(14, GameScreen.options.length);
    assertEquals(0, GameScreen.defaultVolume);
    assertEquals(0, GameScreen.options[0]);
    assertEquals(-1, GameScreen.currentMusic);
  }
}

/*
 * Runs a full-screen MIDP game canvas on one game thread that loads packed resources, drives a
 * menu system, a text-entry screen and a puzzle game, and asks the platform to paint each frame.
 * Images are rebuilt at load time from raw palette-indexed pixels into PNG bytes in a shared
 * buffer, and sounds come from two resource sections played either through media Players or
 * through com.nokia.mid.sound.Sound clips. Key events arrive on the platform thread, are queued
 * under a lock and are drained by processKeys on the game thread, which routes them to the menu,
 * text-entry or game handler according to inMenu and inGame. Almost all state lives in static
 * fields shared by these paths, so most methods rely on earlier calls having filled dataTable,
 * labels, images, options and levelData. Options, high scores and the saved game persist in record
 * stores.
 */
import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  /**
   * Filled lazily by buildCrcTable the first time updateCrc runs, so no explicit setup call is
   * needed.
   */
  public static int[] crcTable;
  /**
   * Running CRC of the chunk being written; writeChunk resets it to -1 before each chunk and
   * inverts it when the chunk ends.
   */
  public static int crcValue;
  /**
   * Write cursor into pngBuffer while writePng builds an image; pngLength keeps the finished size
   * for Image.createImage.
   */
  public static int pngPos;
  public static int pngLength;
  /**
   * The five chunk type tags; writeChunk copies four bytes of each into the stream and also feeds
   * them to the CRC.
   */
  public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
  public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
  public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
  public static final byte[] CHUNK_IEND = "IEND".getBytes();
  public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
  /**
   * One array per palette of RGB565 shorts; element 0 of each array is never read from the palette
   * resource and stays 0.
   */
  public static short[][] palettes;
  public static boolean palettesLoaded = false;
  /**
   * Holds the body of one chunk at a time; stored deflate blocks are capped at 4087 data bytes so
   * the 5-byte block header plus data (4092) fits in 4096.
   */
  public static byte[] chunkBuffer = new byte[4096];
  /**
   * Shared work buffer: raw pixels of the image being loaded are read into its tail, and writePng
   * writes the PNG stream from index 0 upward.
   */
  public static byte[] pngBuffer = new byte[18205];
  /**
   * Palette index of the image being converted, read from the image entry.
   */
  public static int imgPalette;
  /**
   * When set, writePng writes the IHDR with width and height exchanged; rotateSprite sets it and
   * mirrorSprite clears it.
   */
  public static boolean imgRotated;
  public static int imgWidth;
  public static int imgHeight;
  /**
   * Untouched copy of the current image's pixels, taken by copyBlock, so each transform rewrites
   * pngBuffer from the original rather than from an earlier transform.
   */
  public static byte[] pixelBackup = new byte[18205];
  /**
   * Index in pngBuffer where the current image's pixel block starts.
   */
  public static int pixelStart;
  /**
   * All loaded images; each image group owns the slot range dataTable[38+id] up to
   * dataTable[39+id], and null means not loaded.
   */
  public static Image[] images = new Image[200];
  /**
   * Chain of transform ids: imageVariant[k] names the transform stored in slot k+1, and the value
   * 15 ends a sprite's chain.
   */
  public static int[] imageVariant = new int[200];
  /**
   * Distance from pixelStart to the first pixel as computed by writePng; both callers in this
   * class pass pixelStart itself, so it is 0.
   */
  public static int pixelHeaderLen;
  /**
   * Two flags, one per sound section, set by loadSoundSection and cleared by unloadSoundSection.
   */
  public static boolean[] sectionLoaded;
  /**
   * Last volume control fetched from a Player by applyVolume.
   */
  public static VolumeControl volumeControl;
  /**
   * Player slots addressed by dataTable[204 + soundIndex]; initSounds makes a single slot.
   */
  public static Player[] players;
  /**
   * Listener attached to every created Player; its handler ignores all events.
   */
  public static PlayerListener playerListener = new PlayerListener()
  {
    public final void playerUpdate(Player player, String event, Object eventData) {}
  };
  /**
   * Sound index (not slot) of the sound currently started through a Player, or -1.
   */
  public static int currentMusic;
  /**
   * Clip slots, also addressed by dataTable[204 + soundIndex]; initSounds makes 13.
   */
  public static Sound[] soundClips;
  /**
   * Sound index of the clip last started, or -1; stopSound clears it.
   */
  public static int currentSound;
  /**
   * False until initSounds has created the arrays; loadSoundSection calls initSounds lazily.
   */
  public static boolean soundsActive = false;
  public static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static Font boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static Font plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Colour used by drawText for the shadow and outline passes; callers set it before drawing.
   */
  public static int textOutlineColor;
  /**
   * Font cache key for applyFont; paint resets it to -1 so the first text of every paint sets the
   * font again.
   */
  public static int cachedFontStyle = -1;
  public static int lastFontFrame = -1;
  public static Graphics lastGraphics = null;
  /**
   * Mirror of the current clip rectangle, kept so applyClip can re-apply it; starts as the full
   * 176x208 screen.
   */
  public static int clipX = 0;
  public static int clipY = 0;
  public static int clipWidth = 176;
  public static int clipHeight = 208;
  /**
   * Wall-clock milliseconds since startMillis at the last updateTimer call.
   */
  public static int animTime;
  /**
   * realTime as it was at the start of the last updateTimer call.
   */
  public static int previousTime;
  /**
   * Number of valid entries in frameTimes, growing to 4.
   */
  public static int sampleCount;
  /**
   * Average frame length in milliseconds over the frameTimes window.
   */
  public static int averageFrameMs;
  public static int startMillis;
  /**
   * Last four animTime samples, oldest first.
   */
  public static int[] frameTimes = new int[4];
  /**
   * Fourteen persisted option bytes in the "ropt" record: [0] sound on, [1] volume 0..64, [3] and
   * [4] highest level reached per mode, [5] and [6] last chosen start level per mode, [7]
   * saved-game flag, [8]..[13] saved mode, difficulty, level, board tools, tray tools and lives.
   */
  public static byte[] options;
  /**
   * One type byte per sound index: 2 plays through a Sound clip, 1, 3, 4, 9, 15 and 16 through a
   * media Player, 0 is never played.
   */
  public static byte[] soundTypes;
  /**
   * 414 shorts from resource "i" holding several fixed sub-tables: 33+ string group bounds, 38+
   * image group slot ranges, 48+ sprite base slots, 200+ and 202+ sound section counts and starts,
   * 204+ sound slots, 219+ menu page descriptors, 299+ page descriptor offsets and 318+ menu
   * entries of four shorts. Some entries are rewritten at run time to show or hide menu entries.
   */
  public static short[] dataTable;
  /**
   * 151 ints from resource "i": [gr] is the byte offset of string group gr in "l", [4+i] and
   * [19+i] are byte offsets and sizes of sounds in "s", and from 34 on come triples of block
   * number, position and length for level data.
   */
  public static int[] dataOffsets;
  /**
   * Stays false until initGame finishes loading options, sounds and strings; updateAndRedraw does
   * nothing before that.
   */
  public static boolean gameInitialized;
  /**
   * Set at the end of initGame; the intro screen draws its text only once this is true.
   */
  public static boolean isActive;
  /**
   * Asks the next paint to draw the loading box instead of the normal screen; the loading paint
   * clears it again.
   */
  public static boolean loadingBoxPending = false;
  /**
   * Counts loading paints so the dots after the loading text cycle through one, two and three.
   */
  public static int loadingAnimStep;
  /**
   * The single open resource stream; openResource closes the previous one before opening the next,
   * so only one resource is read at a time.
   */
  public static DataInputStream inputStream;
  /**
   * All text strings, loaded group by group with loadStrings and dropped with clearStrings.
   */
  public static String[] labels = new String[114];
  /**
   * Key events waiting for processKeys, each stored as the key code plus 50; guarded by
   * synchronising on the array itself.
   */
  public static int[] keyQueue = new int[20];
  /**
   * Held state per key, indexed by key code plus 50, so codes -50..59 fit the 110 entries.
   */
  public static boolean[] keyDown = new boolean[110];
  /**
   * For each queued event, true for a press and false for a release.
   */
  public static boolean[] keyQueuePressed = new boolean[20];
  public static int keyQueueSize = 0;
  /**
   * Set by every key event; the paint wait loops keep yielding while it keeps turning true, so
   * input is drained before the next frame.
   */
  public static boolean inputReceived;
  /**
   * Graphics of the paint in progress; drawing methods use it and must only run inside paint.
   */
  public static Graphics graphics;
  /**
   * paint ignores calls that requestRepaint did not ask for, leaving the previous frame on screen.
   */
  public static boolean paintRequested = false;
  /**
   * False from requestRepaint until the requested paint completes; wait loops spin on it.
   */
  public static boolean canvasReady;
  public static ByteArrayOutputStream bufferStream;
  public static DataOutputStream dataWriter;
  /**
   * Temporary streams for reading and writing record data; methods null them again after use.
   */
  public static ByteArrayInputStream recordStream;
  public static DataInputStream dataReader;
  /**
   * True once startGame has run for the current game, so leaving the menu resumes instead of
   * starting anew.
   */
  public static boolean gameStarted;
  /**
   * True while waitForPaint asks for a loading-screen paint; paintScreen then draws the loading
   * box or intro bar.
   */
  public static boolean loadingScreen;
  /**
   * Set by hideNotify and cleared by showNotify; the game loops sleep while it is set.
   */
  public static boolean hidden;
  /**
   * Asks the main loop to paint this iteration.
   */
  public static boolean repaintPending;
  /**
   * Forces panels that are normally redrawn only on change to be drawn again.
   */
  public static boolean fullRedraw;
  /**
   * Owner passed to the constructor; exitApplication calls its exit method.
   */
  public static Scene scene;
  /**
   * The game thread; every loop stops as soon as stopGame sets this to null.
   */
  public static Thread gameThread;
  /**
   * The single canvas, used by static code to call instance methods.
   */
  public static GameScreen instance;
  /**
   * Time of the last key press, used to decide when the menu loop may sleep.
   */
  public static int lastInputMs;
  /**
   * Monitor the idle menu loop waits on; keyPressed notifies it so a key wakes the loop at once.
   */
  public static Object inputLock = new Object();
  /**
   * Set while a menu list is drawn; the main loop only considers idle sleeping after such a frame.
   */
  public static boolean drawingList;
  /**
   * True while the title screen is up; cleared when the title is dismissed.
   */
  public static boolean titleActive;
  /**
   * True while a confirmation dialog is shown over the menu.
   */
  public static boolean dialogActive;
  /**
   * Twenty strings: rows 0..9 hold the high-score names and 10..19 the optional label of each row.
   */
  public static String[] playerNames;
  /**
   * Lines that fit in the current text area, at least 1, computed by wrapText.
   */
  public static int linesPerPage;
  public static int lineCount;
  /**
   * Number of pages of linesPerPage lines that the last wrapped text needs.
   */
  public static int pageCount;
  /**
   * Largest first line that still shows a full page; negative when the text fits on one page.
   */
  public static int maxFirstLine;
  /**
   * Per wrapped line: a Graphics anchor, or -65535 for a two-column line.
   */
  public static int[] lineAnchors = new int[160];
  public static String[] lineTexts = new String[160];
  /**
   * Right-hand column text of two-column lines, null otherwise.
   */
  public static String[] lineTails = new String[160];
  public static byte[] lineParagraphs = new byte[160];
  /**
   * Lines whose paragraph number equals this are drawn in highlightColor; wrapText resets it to
   * -1.
   */
  public static int highlightParagraph;
  public static int highlightColor;
  /**
   * Set when wrapText has finished, so drawWrappedText never draws a half-built layout.
   */
  public static boolean textWrapped;
  /**
   * True while enterText runs; keys then go to handleKeyInput and paint to drawNameEntry.
   */
  public static boolean inMenu;
  /**
   * For text entry: keyLetterOffsets[d] is where digit d's letters start in keyLetters, and offset
   * d+1 ends them.
   */
  public static byte[] keyLetterOffsets;
  public static byte[] keyLetters;
  /**
   * Created lazily by nextRandomNonNegative.
   */
  public static Random random;
  /**
   * Shape definitions indexed by shape id; ids start at 2, so entries 0 and 1 stay null.
   */
  public static PieceShape[] pieceShapes;
  /**
   * Which high-score table scoreValues currently holds; loadScores and fillRankTable set it.
   */
  public static int rankTable;
  /**
   * Current tutorial step, -1 before the first; changeTutorialStep moves it.
   */
  public static int tutorialStep;
  /**
   * Lowest shape id the weighted picker can return; pickSlotType adds it to the chosen weight
   * index.
   */
  public static int firstShapeId;
  /**
   * Index in levelData of the first placement record; each record has five ints: picture id,
   * column, row, state (0 active) and a kind field.
   */
  public static int placementOffset;
  // Fixed-point tables scaled by 16384, indexed with & 0x1ff
    public static short[] sineTable;
  /**
   * Cosine table of 512 entries per full turn, scaled by 16384, from buildSineTable with the peak
   * at index 0.
   */
  public static short[] cosineTable;
  /**
   * Frames counted since resetTimer; applyFont also uses it to notice a new frame.
   */
  public static int frameCount;
  /**
   * Smoothed game clock in milliseconds since startMillis, advanced by updateTimer.
   */
  public static int realTime;
  /**
   * Milliseconds realTime advanced in the last updateTimer call; 0 or more, and 10 after a jump of
   * over a second.
   */
  public static int frameDelta;
  /**
   * Sum of frameDelta while in the game and not paused; beginFrame copies it into gameClock.
   */
  public static int playTime;
  /**
   * Blink phase that toggles every 300 ms of realTime; cursors and arrows flash with it.
   */
  public static boolean blinkOn;
  public static int blinkStart;
  public static boolean playTimePaused;
  /**
   * Volume loaded from the options; loadOptions moves it here and zeroes options[1] until system
   * command 9 restores it.
   */
  public static byte defaultVolume;
  /**
   * True while the game (not the menu) owns the screen and the keys.
   */
  public static boolean inGame;
  public static int subState;
  public static int pendingState;
  /**
   * Font, width and height of the last remembered wrapText call; run re-wraps pendingText with
   * them when a paused game resumes, because menu text overwrote the shared line arrays.
   */
  public static int lastFont;
  public static int lastWidth;
  public static int lastHeight;
  public static String pendingText;
  /**
   * Set by menu commands to leave the menu; tickScreen then returns false and run starts or
   * resumes the game.
   */
  public static boolean exitRequested;
  /**
   * True once the title music has been started, which also enables the key that dismisses the
   * title.
   */
  public static boolean titleLoaded;
  /**
   * Makes openMenu run initGameState only once.
   */
  public static boolean menuInitialized;
  /**
   * Menu entry whose confirmation dialog is open; confirming runs this entry.
   */
  public static int currentId;
  /**
   * Text of the open dialog, or null.
   */
  public static String currentText;
  /**
   * Menu page ids from the main page (depth 0) to the current one, five levels deep.
   */
  public static int[] pageStack = new int[5];
  /**
   * Selected row saved for each depth so popPage can restore it.
   */
  public static int[] selectionStack = new int[5];
  /**
   * Menu entry ids of the visible rows of a list page; layoutPage fills up to itemCount of them.
   */
  public static int[] pageItems = new int[6];
  /**
   * Depth of the current page in pageStack, -1 when empty.
   */
  public static int menuPage;
  public static int selectedItem;
  public static int itemCount;
  /**
   * 0 list page, 1 scrolling text page, 2 custom page drawn and handled by the set-up page
   * methods.
   */
  public static int pageType;
  public static int pageTitleLabel;
  /**
   * First list row shown; tickScreen moves it so the selected row stays visible.
   */
  public static int scrollTop;
  /**
   * Page to push on top of the main page the next time openMenu builds it, or -1.
   */
  public static int pendingPage;
  /**
   * Page to open instead of the pause page when a started game returns to the menu, or -1.
   */
  public static int resumePage;
  /**
   * First line shown on a text page.
   */
  public static int textScroll;
  /**
   * How many list rows fit between the title area and the soft keys.
   */
  public static int visibleItems;
  public static int dialogScroll;
  /**
   * Fifty ints of the loaded high-score table as five fields of ten rows: [0..9] score, [10..19]
   * shown rank, [20..29] extra value, [30..39] time in seconds, [40..49] slot.
   */
  public static int[] scoreValues;
  /**
   * When set, soft keys use one of three alternative colour sets chosen by softKeyStyle.
   */
  public static boolean softKeyHighlight;
  public static int softKeyStyle;
  /**
   * Outer rectangle of the text box laid out by layoutTextBox, padding included.
   */
  public static int boxX;
  public static int boxY;
  public static int boxWidth;
  public static int boxHeight;
  /**
   * Top-left where the box text is drawn, vertically centred when the text is shorter than the
   * box.
   */
  public static int textX;
  public static int textY;
  /**
   * Widest wrapped line in pixels; layoutTextBox resets it before wrapping.
   */
  public static int maxLineWidth;
  public static int textFont;
  public static int firstLine;
  /**
   * Width the last wrapText wrapped to; drawWrappedText aligns centred and right-aligned lines
   * inside it.
   */
  public static int wrapWidth;
  /**
   * Name being typed in enterText.
   */
  public static String playerNameInput;
  public static String namePrompt;
  public static int maxNameLength;
  /**
   * Digit key pressed last in text entry, or -1, so a repeat within a second cycles letters
   * instead of adding one.
   */
  public static int lastKeyIndex;
  public static int lastKeyTime;
  /**
   * Which letter of the current key is shown.
   */
  public static int charCycle;
  /**
   * Set by the confirm key to end the enterText loop.
   */
  public static boolean nameEntered;
  /**
   * Game time in milliseconds; updateFrameStep adds clockStep unless clockPaused, so pausing
   * freezes every effect timed from it.
   */
  public static int gameClock;
  /**
   * Milliseconds the game clock moved this tick, capped at 150 so a long stall cannot skip far
   * ahead.
   */
  public static int clockStep;
  public static boolean clockPaused;
  /**
   * Intro loading bar: start time of the current sweep, time of the last intro paint, bar width up
   * to 88, and whether the next paint must clear the screen first.
   */
  public static int introAnimStart;
  public static int introLastPaint;
  public static int introBarWidth;
  public static boolean introClear;
  /**
   * gameClock of the last error flash, -1 when none; updateTimers clears it after 400 ms.
   */
  public static int errorFlashTime;
  /**
   * Which screen element the flash outlines: 1 bin, 3 board-tool button, 4 tray-tool button, 6
   * belt, 7 board.
   */
  public static int errorFlashElement;
  public static boolean inSubmenu;
  /**
   * Mode chosen on the set-up page; true selects labels[37] with 8-pixel cells, false labels[38]
   * with 16-pixel cells.
   */
  public static boolean plainModeChosen;
  public static String modeText;
  public static boolean isLocked;
  public static boolean isBusy;
  public static int edgeTop;
  /**
   * realTime of the last left or right press on the set-up pages.
   */
  public static int arrowPressTime;
  /**
   * Label of the chosen difficulty; labels 62, 63 and 64 match difficulty 0, 1 and 2.
   */
  public static int difficultyLabel;
  /**
   * Highest start level offered and the chosen start level; -1 means the tutorial and shows
   * labels[20].
   */
  public static int maxLevel;
  public static int startLevel;
  public static String levelText;
  /**
   * 0, 1 or 2; 0 scores nothing, keeps the tray unlimited and caps levels at 6, while 2 scores 130
   * percent.
   */
  public static int difficulty;
  /**
   * Pixel width of a board cell: 8 in plain mode and 16 in colour mode; rows are always 16 pixels
   * high.
   */
  public static int cellSize;
  /**
   * True for the second game mode, whose cells carry type and layer bits instead of plain values.
   */
  public static boolean colorMode;
  /**
   * When false, a new game at level 0 starts the tutorial.
   */
  public static boolean skipTutorial;
  public static boolean fireHeld;
  /**
   * Random number and label choice that build tipText, shown in the fourth set-up row.
   */
  public static int tipNumber;
  public static int tipIndex;
  public static String tipText;
  public static String playerName;
  public static int score;
  /**
   * High-score table used by the finished game: 0 in plain mode, 1 in colour mode, -1 before a
   * game ends.
   */
  public static int highScoreTable;
  public static boolean leftArrowPressed;
  public static int gameTime;
  public static int selectedMode;
  /**
   * Thirty-five conveyor slots in arrival order; slots below trayPieceCount have entered the belt.
   */
  public static QueueSlot[] queue;
  /**
   * Conveyor time in milliseconds; it stops while trayFrozen, which halts spawning and movement.
   */
  public static int trayClock;
  /**
   * Milliseconds between piece arrivals.
   */
  public static int pieceInterval;
  public static int lastPieceTime;
  /**
   * Number of slots that have entered the belt.
   */
  public static int trayPieceCount;
  /**
   * Whether the cursor is on the board (true) or on the tray row.
   */
  public static boolean cursorOnBoard;
  /**
   * 0 none, 1 tray tool armed, 2 board tool armed.
   */
  public static int toolMode;
  /**
   * Shape id of the piece in hand, -1 when empty.
   */
  public static int heldPiece;
  public static int boardToolCount;
  public static int trayToolCount;
  /**
   * Shape id falling into the bin, -1 when the bin is free, -2 while an attack blocks it.
   */
  public static int binPiece;
  /**
   * Milliseconds a piece or block stays in the bin.
   */
  public static int binDelay;
  /**
   * Tray cursor: a slot index from 0, -1 the tray-tool button, -2 the board-tool button.
   */
  public static int selectedSlot;
  /**
   * Leading slots drawn on the belt in the last frame; selection and attacks only use these.
   */
  public static int visibleSlots;
  /**
   * Cursor column relative to scrollColumn (0..19 or 0..9) and row 0..8.
   */
  public static int cursorX;
  public static int cursorY;
  public static int level;
  /**
   * Board column shown at the left edge; scrolling moves it a cell at a time.
   */
  public static int scrollColumn;
  /**
   * Column the running scroll heads for, and the state requested when it arrives.
   */
  public static int scrollTarget;
  public static int scrollNextState;
  /**
   * Placement being worked on; previousPicture holds the one before the last advance.
   */
  public static int currentPicture;
  public static int previousPicture;
  /**
   * Per placement, how many columns from the left are completely filled.
   */
  public static int[] filledColumns;
  /**
   * gameClock when a placement was completed, -1 when none; effects run for a second from it.
   */
  public static int completeTime;
  public static int completedPicture;
  /**
   * Placements completed ahead of currentPicture, skipped together when currentPicture is
   * completed.
   */
  public static int picturesAhead;
  /**
   * When true, isTrayFull always answers false, so the tray cannot overflow.
   */
  public static boolean trayUnlimited;
  /**
   * Ints of the loaded level: shape weights, timings, picture records (id, width, height, cells)
   * and five-int placement records.
   */
  public static int[] levelData;
  public static int pictureCount;
  public static int placementCount;
  /**
   * For each picture id, the levelData index of its record: width at +1, height at +2, cells from
   * +3.
   */
  public static int[] pictureOffsets;
  /**
   * First placement index where the cannon attacks, -1 for none.
   */
  public static int attackStartPicture;
  public static int attackInterval;
  public static int bonusChance;
  /**
   * Per picture, 0 for no bonus or 1..6 for the bonus handed out when it is completed.
   */
  public static int[] pictureBonuses;
  /**
   * Points per placed shape, indexed by shape id.
   */
  public static int[] shapeScores;
  public static boolean continuingGame;
  /**
   * Sprite id of each shape's burst particles, indexed by shape id.
   */
  public static int[] shapeBurstImages;
  /**
   * Background tile sprite, 23 plus the level's theme number.
   */
  public static int backgroundImage;
  public static int backgroundColorLight;
  public static int backgroundColorDark;
  public static int hintTimer;
  public static int hintSlot;
  public static int hintDelay;
  public static boolean tutorialActive;
  /**
   * Milliseconds a piece takes to travel from the right end of the belt to the left.
   */
  public static int trayTravelTime;
  /**
   * Milliseconds per 8-pixel belt step, derived from the travel time.
   */
  public static int beltStepTime;
  /**
   * gameClock/100 modulo 4; picks the transform that animates bonus markers.
   */
  public static int markerFrame;
  public static int lives;
  public static int heldRotation;
  /**
   * -1 when the held piece carries no bonus, otherwise 0 or 1.
   */
  public static int heldHasBonus;
  /**
   * Screen column and row of the last placement, shown with a flash for 300 ms; -1 when none.
   */
  public static int lastPlaceX;
  public static int lastPlaceY;
  /**
   * Whether the last colour-mode placement went into the low slot of its cells.
   */
  public static boolean lastPlaceLow;
  public static boolean lastPlacementBonus;
  public static int lastPlaceTime;
  /**
   * Board pixel offset during a scroll in 16.16 fixed point.
   */
  public static int scrollOffsetFx;
  /**
   * Values the panels show, easing toward the real score and tool counts.
   */
  public static int displayedScore;
  public static int displayedTrayToolCount;
  public static int displayedBoardToolCount;
  /**
   * Background tile offset in 16.16 fixed point, kept within one tile width.
   */
  public static int backgroundScroll;
  public static int backgroundScrollTime;
  /**
   * gameClock of the latest requestState call; state timers count from it.
   */
  public static int stateStartTime;
  /**
   * Attack in flight: 1 a board piece, 2 a tray slot, 3 the bin, 4 rain; -1 when none.
   */
  public static int attackType;
  public static int lastAttackType;
  /**
   * gameClock of the last attack impact, -1 before one.
   */
  public static int impactTime;
  /**
   * Milliseconds since rain began; 999999 when off, and drawn while under 8000.
   */
  public static int rainTimer;
  /**
   * Stops advanceTray while set.
   */
  public static boolean trayFrozen;
  public static int binStartTime;
  /**
   * Set by any key in the get-ready or life-lost states; their update methods then return to play.
   */
  public static boolean continueRequested;
  /**
   * Set when the game-over state begins; setupRound clears it.
   */
  public static boolean inputBlocked;
  /**
   * Game state: 1 get ready, 2 play, 3 scroll, 4 picture done, 5 level complete, 6 life lost, 7
   * game over, 8 end text, 9 game finished, 10 game left.
   */
  public static int state;
  /**
   * Requested next state, 0 for none; applied by tickGame after the matching entry action.
   */
  public static int nextState;
  public static int previousState;
  /**
   * Only the first requestState in a tick sets nextState; tickGame clears this at the start of
   * each tick.
   */
  public static boolean transitionPending;
  /**
   * Loading phase machine: 0 idle, 1 start, 2 loading, 3 finishing.
   */
  public static int loadPhase;
  /**
   * True while the tutorial text box is shown and waits for the confirm key.
   */
  public static boolean tutorialBoxShown;
  /**
   * Once set, tickGame returns false and run tears the game down.
   */
  public static boolean leavingGame;
  public static int tutorialSelectedSlot;
  public static boolean canSave;
  /**
   * Percent chances that a new slot is locked or carries a bonus.
   */
  public static int lockedChance;
  public static int pieceBonusChance;
  /**
   * Row the last finished game reached in the high-score table, -1 when none; drawGame draws
   * nothing while it is not -1.
   */
  public static int rankSlot;
  /**
   * Cache of the message drawMsg shows: its label id, its text (possibly split) and when it
   * appeared.
   */
  public static int messageId;
  public static String messageText;
  public static int messageStartTime;
  // Cannon position in 16.16 fixed point
    public static int cannonX;
  /**
   * Cannon y in 16.16 fixed point.
   */
  public static int cannonY;
  /**
   * Cannon movement: 0 drives left into place, 1 drives right, 2 sinks, 3 when the current
   * movement has finished; attacks launch only at 3.
   */
  public static int cannonState;
  /**
   * Screen point the current shot flies to.
   */
  public static int attackTargetX;
  public static int attackTargetY;
  /**
   * Milliseconds since the last launch; the shot flies for 2000 ms.
   */
  public static int attackTimer;
  /**
   * Tray slot an attack of type 2 aims at.
   */
  public static int attackTarget;
  /**
   * Cell of the current picture that a type 1 attack last targeted; the next board attack avoids
   * it.
   */
  public static int attackCol;
  public static int attackRow;
  /**
   * Shape id removed by a board hit, used for the burst drawing, -1 when none.
   */
  public static int impactCell;
  /**
   * Shot sprite transform 0..3, advanced every 50 ms.
   */
  public static int flameFrame;
  public static int flameFrameTime;
  /**
   * Set on impact and consumed by playAttackHitSound, so the hit sound plays once.
   */
  public static boolean attackHit;
  public static int lastKey;
  /**
   * Limits the tutorial to one handled key per tick; updateTutorialBox clears it.
   */
  public static boolean tutorialKeyUsed;
  /**
   * gameClock when the tutorial step changed, -1 once the box has appeared.
   */
  public static int tutorialBoxTime;
  /**
   * True while a new tutorial box waits for its delay to pass; keys are then ignored.
   */
  public static boolean tutorialBoxPending;
  /**
   * Values enterTutorial replaces with tutorial settings; exitTutorial and step 7 restore them.
   */
  public static int savedTrayToolCount;
  public static int savedBoardToolCount;
  public static int savedTrayTravelTime;
  public static int savedPieceInterval;
  public static int savedDifficulty;
  /**
   * Label shown as a floating hint during some tutorial steps, -1 for none.
   */
  public static int tutorialHintLabel;
  public static boolean needsRedraw;
  public static int pendingMessage;
  /**
   * Rotations made during tutorial step 10; two move to the next step.
   */
  public static int tutorialRotations;
  /**
   * Milliseconds before a held direction key repeats; it shrinks while the key stays held.
   */
  public static int repeatDelay;
  /**
   * gameClock of the last cursor move; key handlers set it 100 ms ahead to delay the first repeat.
   */
  public static int lastMoveTime;
  public static int startTime;
  /**
   * Percent weights of the shapes from firstShapeId upward; pickSlotType rolls against their
   * running sum.
   */
  public static int[] shapeWeights;
  public static int shapeTypeCount;
  /**
   * Set once the mode's image groups and shapes are loaded for the current game.
   */
  public static boolean levelResourcesLoaded;

  // CRC-32 lookup table for PNG chunk checksums
  private static void buildCrcTable()
  {
    // Each entry is the CRC of one byte value: eight rounds shift the value right and XOR in the
    // constant whenever the bit shifted out was 1, which is the table-driven CRC-32 that PNG
    // chunks use.
    crcTable = new int[256];
    for (int i = 0; i < 256; i++)
    {
      int j = i;
      for (int k = 0; k < 8; k++)
        if ((j & 0x1) != 0)
          j = -306674912 ^ j >>> 1;
        else
          j >>>= 1;
      crcTable[i] = j;
    }
  }

  /**
   * Folds length bytes into crcValue: for each byte the low byte of crcValue XOR the data byte
   * picks a table entry, which is XORed with crcValue shifted right by 8. writeChunk seeds
   * crcValue with -1 and inverts it afterwards.
   */
  private static void updateCrc(byte[] data, int length)
  {
    if (crcTable == null)
      buildCrcTable();
    for (int i = 0; i < length; i++)
      crcValue = crcTable[((crcValue ^ data[i]) & 0xFF)] ^ crcValue >>> 8;
  }

  /**
   * Stores value big-endian in chunkBuffer at index, the byte order PNG uses for sizes; e.g. 300
   * becomes 0, 0, 1, 44.
   */
  private static void putChunkInt(int index, int value)
  {
    chunkBuffer[index] = ((byte)(value >>> 24));
    chunkBuffer[(index + 1)] = ((byte)(value >>> 16 & 0xFF));
    chunkBuffer[(index + 2)] = ((byte)(value >>> 8 & 0xFF));
    chunkBuffer[(index + 3)] = ((byte)(value & 0xFF));
  }

  /**
   * Copies the first count bytes of src to pngBuffer at pngPos and advances pngPos; the array size
   * of pngBuffer is the only limit.
   */
  private static void appendBytes(byte[] src, int count)
  {
    for (int i = 0; i < count; i++)
      pngBuffer[(pngPos++)] = src[i];
  }

  /**
   * Big-endian write of one int at pngPos, used for chunk lengths and CRCs.
   */
  private static void appendInt(int value)
  {
    pngBuffer[(pngPos++)] = ((byte)(value >>> 24));
    pngBuffer[(pngPos++)] = ((byte)(value >>> 16));
    pngBuffer[(pngPos++)] = ((byte)(value >>> 8));
    pngBuffer[(pngPos++)] = ((byte)value);
  }

  /**
   * Emits one chunk whose body is the first length bytes of chunkBuffer: length, type, body, then
   * the CRC over type and body only. The caller must fill chunkBuffer first; a length of 0 writes
   * a bodiless chunk such as IEND.
   */
  private static void writeChunk(byte[] type, int length)
  {
    crcValue = -1;
    appendInt(length);
    appendBytes(type, 4);
    appendBytes(chunkBuffer, length);
    updateCrc(type, 4);
    updateCrc(chunkBuffer, length);
    appendInt(crcValue ^ 0xFFFFFFFF);
  }

  // Builds an indexed PNG at the start of pngBuffer from the raw pixels at index,
  // using stored (uncompressed) deflate blocks
  private static int writePng(int index)
    throws Exception
  {
    // Restart at the front of pngBuffer; the pixels being converted sit near its end, so output
    // grows toward input that has already been consumed.
    pngPos = 0;
    // The fixed PNG signature that must open the stream.
    appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
    // A rotated image is written with width and height exchanged, while imgWidth and imgHeight
    // keep the source sizes the transforms walk.
    int w = imgRotated ? imgHeight : imgWidth;
    int h = imgRotated ? imgWidth : imgHeight;
    int i = imgPalette;
    putChunkInt(0, w);
    putChunkInt(4, h);
    // IHDR body after the size: bit depth 8 and colour type 3 (palette indices), then zero
    // compression, filter and interlace methods.
    chunkBuffer[8] = 8;
    chunkBuffer[9] = 3;
    chunkBuffer[10] = 0;
    chunkBuffer[11] = 0;
    chunkBuffer[12] = 0;
    writeChunk(CHUNK_IHDR, 13);
    // palette entries are RGB565, expanded to 8 bits per channel
    for (int j = 1; j < palettes[i].length; j++)
    {
      short k = palettes[i][j];
      int red = k >> 11 & 0x1F;
      // Each channel is widened by shifting up and copying its top bits into the new low bits, so
      // full intensity maps to 255: red 31 gives 248 + 7 = 255.
      chunkBuffer[(j * 3)] = ((byte)((red << 3) + (red >> 2)));
      int green = k >> 5 & 0x3F;
      // Green has six bits: 63 gives 252 + 3 = 255.
      chunkBuffer[(j * 3 + 1)] = ((byte)((green << 2) + (green >> 4)));
      int blue = k & 0x1F;
      chunkBuffer[(j * 3 + 2)] = ((byte)((blue << 3) + (blue >> 2)));
    }
    writeChunk(CHUNK_PLTE, 3 + palettes[i].length * 3);
    // The one-byte tRNS body is chunkBuffer[0], still the top byte of the width, so it is 0 for
    // any width below 2^24 and palette index 0 becomes fully transparent while other entries stay
    // opaque.
    writeChunk(CHUNK_TRNS, 1);
    // Both callers pass the block start itself, so this is 0 and the pixel walk starts at the
    // block start.
    pixelHeaderLen = index - pixelStart;
    // Two-byte zlib header in its own IDAT chunk; decoders join the data of all IDAT chunks, so
    // the deflate blocks can follow in separate chunks.
    chunkBuffer[0] = 120;
    chunkBuffer[1] = -38;
    writeChunk(CHUNK_IDAT, 2);
    // Adler-32 of the uncompressed data starts at sums 1 and 0, as zlib requires.
    int adler1 = 1;
    int adler2 = 0;
    // Uncompressed size: every row is a filter byte plus one index byte per pixel; e.g. 10 wide
    // and 4 high gives 4 * 11 = 44.
    int len2 = h * (w + 1);
    int offset = 0;
    do
    {
      // Each stored deflate block takes at most 4087 bytes so its 5-byte header and data fit
      // chunkBuffer.
      int blockLen = len2;
      int len = 4087;
      if (blockLen > len)
        blockLen = len;
      len2 -= blockLen;
      for (int k = 0; k < blockLen; k++)
      {
        int value = 0;
        // each row starts with a zero filter byte
        if (offset % (w + 1) != 0)
        {
          // Pixels are consumed in order from index, which writePng returns when done.
          value = pngBuffer[index] & 0xFF;
          index++;
        }
        offset++;
        // Data starts at offset 5, after the block header, which is written below once the block
        // length is known.
        chunkBuffer[k + 5] = ((byte)value);
        // Both Adler-32 sums are reduced modulo 65521 after every byte, so neither can overflow an
        // int.
        adler1 += value;
        adler2 += adler1;
        adler1 %= 65521;
        adler2 %= 65521;
      }
      // First header byte is 1 on the final block and 0 otherwise; the stored block type is zero
      // in the other bits.
      chunkBuffer[0] = ((byte)((len2 == 0) ? 1 : 0));
      // LEN little-endian, then its one's complement NLEN; e.g. 4087 gives 0xF7, 0x0F and then
      // 0x08, 0xF0.
      chunkBuffer[1] = ((byte)(blockLen & 0xFF));
      chunkBuffer[2] = ((byte)(blockLen >>> 8 & 0xFF));
      chunkBuffer[3] = ((byte)((65535 - blockLen) & 0xFF));
      chunkBuffer[4] = ((byte)((65535 - blockLen) >>> 8 & 0xFF));
      writeChunk(CHUNK_IDAT, 5 + blockLen);
    }
    while (len2 > 0);
    // Adler-32 trailer, big-endian with the second sum in the high 16 bits, ends the zlib stream.
    putChunkInt(0, (adler2 << 16) + adler1);
    writeChunk(CHUNK_IDAT, 4);
    writeChunk(CHUNK_IEND, 0);
    // The finished PNG occupies pngBuffer[0 .. pngLength-1].
    pngLength = pngPos;
    // Returns the input index just past the last pixel consumed.
    return index;
  }

  private static void loadPaletteData()
  {
    // Loads once; palettesLoaded is set only after every palette was read, so a failed read is
    // retried on the next call.
    if (palettesLoaded)
      return;
    try
    {
      // Resource "p" holds a palette count and then each palette's size and colours.
      openResource("p", 0L);
      int count;
      // readByte is signed, so counts above 127 arrive negative and adding 256 corrects them; e.g.
      // byte 0xC8 reads -56 and becomes 200.
      if ((count = inputStream.readByte()) < 0)
        count += 256;
      palettes = new short[count][];
      for (int i = 0; i < count; i++)
      {
        int size;
        if ((size = inputStream.readByte()) < 0)
          size += 256;
        palettes[i] = new short[size];
        // The file holds size-1 colours per palette; index 0 is never stored.
        for (int j = 1; j < size; j++)
          palettes[i][j] = inputStream.readShort();
      }
      palettesLoaded = true;
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Decodes PNG bytes into an immutable image, so pngBuffer can be reused at once.
   */
  private static Image createImage(byte[] data, int offset, int length)
  {
    return Image.createImage(data, offset, length);
  }

  /**
   * Records where the pixel block starts and snapshots length bytes of it, so transforms can
   * rewrite pngBuffer in place from an unchanged source.
   */
  private static void copyBlock(int index, int length)
  {
    pixelStart = index;
    for (int i = 0; i < length; i++)
      pixelBackup[i] = pngBuffer[(i + index)];
  }

  /**
   * Writes the backed-up pixels back into pngBuffer mirrored: source rows are read in order while
   * dest walks forward or backward by step, and rowStep repositions dest after each row.
   */
  private static void mirrorSprite(boolean flipX, boolean flipY)
  {
    // Mirrors keep the image's shape, so writePng must not exchange the sizes.
    imgRotated = false;
    int step = 1;
    int rowStep = 0;
    int dest = pixelStart + pixelHeaderLen;
    int src = pixelHeaderLen;
    // Horizontal flip: start at the row's last pixel and walk left; after a row dest sits one
    // before the row start, and rowStep 2w jumps to the next row's end. E.g. w=4: row 0 writes 3,
    // 2, 1, 0, then -1 + 8 = 7.
    if (flipX)
    {
      step = -1;
      dest += imgWidth - 1;
      if (!flipY)
        rowStep = imgWidth * 2;
    }
    // Vertical flip: start on the last row and move up a row after each; with both flips rowStep
    // stays 0 and the whole block is simply reversed.
    if (flipY)
    {
      dest += imgWidth * (imgHeight - 1);
      if (!flipX)
        rowStep = -imgWidth * 2;
    }
    for (int i = 0; i < imgHeight; i++)
    {
      for (int j = 0; j < imgWidth; j++)
      {
        pngBuffer[dest] = pixelBackup[src];
        dest += step;
        src++;
      }
      dest += rowStep;
    }
  }

  /**
   * Writes the pixels turned by a quarter or transposed; the output image is imgHeight wide and
   * imgWidth high, so imgRotated tells writePng to exchange the sizes.
   */
  private static void rotateSprite(boolean flipX, boolean flipY)
  {
    imgRotated = true;
    // Swaps the first two byte pairs of the block; the pixel loop below writes the same positions
    // afterwards.
    pngBuffer[pixelStart] = pixelBackup[2];
    pngBuffer[(pixelStart + 1)] = pixelBackup[3];
    pngBuffer[(pixelStart + 2)] = pixelBackup[0];
    pngBuffer[(pixelStart + 3)] = pixelBackup[1];
    // Default is a transpose: source pixel (row i, column j) lands at output row j, column i. Step
    // h moves one output row per source column and rowStep rewinds w*h then adds 1; e.g. w=3, h=2:
    // row 0 writes 0, 2, 4 and row 1 writes 1, 3, 5.
    int step = imgHeight;
    int rowStep = -imgWidth * imgHeight + 1;
    int dest = pixelStart + pixelHeaderLen;
    int src = pixelHeaderLen;
    // Both flags: pixel (i, j) goes to output row w-1-j, column h-1-i, starting from the last byte
    // and walking backward.
    if ((flipX) && (flipY))
    {
      step = -imgHeight;
      rowStep = imgHeight * imgWidth - 1;
      dest += imgWidth * imgHeight - 1;
    }
    else if (flipX)
    {
      // flipX only: (i, j) goes to row j, column h-1-i, a clockwise quarter turn in screen
      // coordinates.
      rowStep = -imgWidth * imgHeight - 1;
      dest += imgHeight - 1;
    }
    else if (flipY)
    {
      // flipY only: (i, j) goes to row w-1-j, column i, a counter-clockwise quarter turn.
      rowStep = imgHeight * imgWidth + 1;
      step = -imgHeight;
      dest += imgHeight * (imgWidth - 1);
    }
    for (int i = 0; i < imgHeight; i++)
    {
      for (int j = 0; j < imgWidth; j++)
      {
        pngBuffer[dest] = pixelBackup[src];
        dest += step;
        src++;
      }
      dest += rowStep;
    }
  }

  /**
   * Rebuilds the current image under one transform from the resource data: 1 clockwise turn, 2
   * half turn, 3 counter-clockwise turn, 4 horizontal mirror, 5 vertical mirror, 6 transpose, 7
   * anti-transpose. Copying pixelHeaderLen bytes first restores any header ahead of the pixels.
   */
  private static void transformSprite(int mode)
    throws Exception
  {
    for (int i = 0; i < pixelHeaderLen; i++)
      pngBuffer[(i + pixelStart)] = pixelBackup[i];
    switch (mode)
    {
    case 1: rotateSprite(true, false);    break;
    case 2: mirrorSprite(true, true);    break;
    case 3: rotateSprite(false, true);    break;
    case 4: mirrorSprite(true, false);    break;
    case 5: mirrorSprite(false, true);    break;
    case 6: rotateSprite(false, false);    break;
    case 7: rotateSprite(true, true);    break;
    }

    // The source block keeps its place at pixelStart, so a fresh PNG is written at index 0 for the
    // caller to decode.
    writePng(pixelStart);
  }

  // Image slot of a group's transformed variant; 15 in imageIds ends a group's variant list
  private static int findImageIndex(int id, int variant)
  {
    // dataTable[48+id] is the base slot of sprite id. For a variant the loop walks the chain in
    // imageVariant: each step reads the transform stored for the next slot, and stops when it
    // matches or when 15 ends the chain, so a missing variant falls back to the last image of the
    // chain.
    int i = dataTable[48 + id];
    int j;
    if (variant != 0)
      do
      {
        if ((j = imageVariant[i]) == 15)
          return i;
        i++;
      }
      while (j != variant);
    return i;
  }

  /**
   * Height of the untransformed base image; callers exchange width and height themselves for
   * rotated variants.
   */
  private static int getFrameHeight(int id)
  {
    int i = findImageIndex(id, 0);
    return images[i].getHeight();
  }

  private static int getFrameWidth(int id)
  {
    int i = findImageIndex(id, 0);
    return images[i].getWidth();
  }

  private static void loadImageGroup(int id)
  {
    // Slots of group id are dataTable[38+id] up to dataTable[39+id]; an already filled first slot
    // means the group is loaded and the call returns. Palettes are loaded first because writePng
    // reads them.
    int index = dataTable[38 + id];
    loadPaletteData();
    if (images[index] != null)
      return;
    try
    {
      openResource(
        new StringBuffer().append("g").append(id).toString(),
        0L);
      // readImageEntry returns the slot after the base image and its variants, so the loop moves
      // by however many images each entry produced.
      for (; index < dataTable[38 + id + 1]; index = readImageEntry(index))
        updateAndRedraw(2, index);
      closeResource();
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Nulls the group's slots so the images can be collected; loadImageGroup then sees the first
   * slot empty and reloads.
   */
  private static void unloadImageGroup(int id)
  {
    for (int i = dataTable[38 + id]; i< dataTable[38 + id + 1]; i++)
        images[i] = null;
  }

  /**
   * Reads one image entry: u16 width, u16 height, u8 palette, the pixels, then a byte whose low
   * four bits count transforms followed by that many transform ids. Returns the next free slot.
   */
  private static int readImageEntry(int idx)
  {
    try
    {
      imgWidth = inputStream.readUnsignedShort();
      imgHeight = inputStream.readUnsignedShort();
      imgPalette = inputStream.readUnsignedByte();
      // Palette 255 counts four bytes per pixel; others one byte per pixel.
      int len = (imgPalette == 255 ? imgWidth * 4 : imgWidth) * imgHeight;

      int start;
      // Pixels go to the end of pngBuffer, one byte short of it, so the PNG can be built from
      // index 0; e.g. 20x10 occupies 18004..18203.
      readFully(start = 18205 - len - 1, len, pngBuffer);

      imgRotated = false;
      copyBlock(start, len);
      writePng(start);
      images[idx] = createImage(pngBuffer, 0, pngLength);

      int count;
      // Only the low four bits count, so at most 15 variants follow.
      if ((count = inputStream.readByte() & 0xF) > 0)
      {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++)
          ids[i] = inputStream.readByte();

        for (int i = 0; i < count; i++)
        {
          // Each variant goes to the next slot, and its transform id is recorded at the slot
          // before it, forming the chain findImageIndex walks.
          transformSprite(ids[i]);
          images[(idx + 1)] = createImage(pngBuffer, 0, pngLength);
          imageVariant[idx] = ids[i];
          idx++;
        }

        // Terminator at the last variant's slot ends the chain.
        imageVariant[idx] = 15;
      }
    }
    catch (Exception ignored)
    {
    }
    // The returned slot follows the last image written, and an entry that threw still consumes its
    // base slot.
    idx++;
    return idx;
  }

  // variants 1, 3, 6 and 7 are rotated, so width and height swap
  private static void drawRotated(int id, int x, int y, int anchor, int variant)
  {
    // Sizes come from the base image and are exchanged below for rotated variants, so the anchor
    // offsets match the drawn image.
    int w = getFrameWidth(id);
    int h = getFrameHeight(id);

    if (variant == 1 || variant == 3 || variant == 6 || variant == 7)
    {
      int tmp = w;
      w = h;
      h = tmp;
    }

    // The anchor is applied by hand and drawImage gets anchor 0 (top-left); e.g. HCENTER with a
    // 30-pixel image moves x left by 15.
    int drawX = x - alignOffsetX(anchor, w);
    int drawY = y - alignOffsetY(anchor, h);

    int ix = findImageIndex(id, variant);
    graphics.drawImage(images[ix], drawX, drawY, 0);
  }

  /**
   * v is the 0..64 volume option. Clips get v*4 capped at 255, e.g. 40 gives 160 and 64 gives 256,
   * clamped to 255; the playing Player is set through applyVolume.
   */
  private static void setSoundGain(int v)
  {
    if (soundClips != null)
    {
      int j;
      if ((j = v << 2) > 255)
        j = 255;
      for (int i = 0; i < 13; i++)
        if (soundClips[i] != null)
          soundClips[i].setGain(j);
    }
    // Only the Player of the current music is adjusted; others get their level when played.
    if (currentMusic != -1)
      applyVolume(v, dataTable[204 + currentMusic]);
  }

  /**
   * Maps volume 0..64 to a 0..100 level for the Player in slot value: v*100>>6 scales to 0..100,
   * then *192>>8 takes three quarters; e.g. 40 gives 62 then 46, and 64 gives 100 then 75.
   */
  private static void applyVolume(int v, int value)
  {
    if ((players != null) && (players[value] != null))
    {
      int volumeLevel;
      if ((volumeLevel = ((v * 100 >> 6) * 192 >> 8)) > 100)
        volumeLevel = 100;
      else if (volumeLevel < 0)
        volumeLevel = 0;
      try
      {
        volumeControl =
          (VolumeControl)players[value].getControl("VolumeControl");
        volumeControl.setLevel(volumeLevel);
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Creates the sound arrays: one Player slot, 13 clip slots and flags for two sections, none
   * loaded and nothing playing.
   */
  private static void initSounds()
  {
    sectionLoaded = new boolean[2];
    players = new Player[1];
    currentMusic = -1;
    soundClips = new Sound[13];
    currentSound = -1;
    for (int k = 0; k < 2; k++)
      sectionLoaded[k] = false;
    soundsActive = true;
  }

  /**
   * Loads every sound of a section once. dataTable[202+section] is the first sound index and
   * dataTable[200+section] the count, and their bytes are read in sequence from resource "s"
   * starting at dataOffsets[4 + first]; dataOffsets[19+i] is each size.
   */
  private static void loadSoundSection(int section)
  {
    if (!soundsActive)
      initSounds();
    if (sectionLoaded[section])
      return;
    short start = dataTable[202 + section];
    short count = dataTable[200 + section];

    openResource("s", dataOffsets[4 + start]);

    for (int i = start; i < start + count; i++)
    {
      // Keeps the loading screen animated between sounds.
      updateAndRedraw(3, i);
      byte type = soundTypes[i];
      int size = dataOffsets[19 + i];
      short id = dataTable[204 + i];
      // Data is read only when the slot for this type is empty: Player types check players[id],
      // type 2 checks soundClips[id].
      if (((type != 1) && (type != 4) && (type != 3) && (type != 9) && (type != 16) && (type != 15))
          || (players[id] == null))
        if ((type != 2) || (soundClips[id] == null))
        {
          byte[] data = new byte[size];
          try
          {
            readFully(0, size, data);
            int usePlayer = 0;
            String mime = null;
            switch (type)
            {
            case 1:
              mime = "audio/midi";
              usePlayer = 1;
              break;
            case 2:
              // Type 2 becomes a clip; the other types below become Players of the named MIME
              // type.
              soundClips[id] = new Sound(data, 1);
              break;
            case 3:
              mime = "audio/x-wav";
              usePlayer = 1;
              break;
            case 4:
              mime = "audio/amr";
              usePlayer = 1;
              break;
            case 9:
              mime = "audio/mpeg";
              usePlayer = 1;
              break;
            case 16:
              mime = "audio/mp4";
              usePlayer = 1;
              break;
            case 15:
              mime = "audio/aac";
              usePlayer = 1;
            }

            if (usePlayer != 0)
            {
              players[id] =
                Manager.createPlayer(new ByteArrayInputStream(data, 0, size), mime);
              // Prefetching at load moves the heavy work out of playSound; the listener gets each
              // Player's events.
              players[id].prefetch();
              players[id].addPlayerListener(playerListener);
            }
          }
          catch (Exception ignored)
          {
          }
        }
    }
    // The section counts as loaded even when some sounds failed, so it is not retried.
    sectionLoaded[section] = true;
  }

  /**
   * Stops the section's sounds, then closes its Players and drops its clips so the memory can be
   * reclaimed; returns early when sounds were never set up or the section is not loaded.
   */
  private static void unloadSoundSection(int section)
  {
    if (!soundsActive)
      return;
    stopSectionSounds(section);
    if (!sectionLoaded[section])
      return;
    short i = dataTable[202 + section];
    short j = dataTable[200 + section];
    for (int k = i; k < i + j; k++)
    {
      byte type;
      if (((type = soundTypes[k]) == 1) || (type == 4) || (type == 3) || (type == 9) || (type == 16) || (type == 15))
      {
        short id = dataTable[204 + k];
        if (players[id] != null)
        {
          players[id].close();
          players[id] = null;
        }
      }
      if (type == 2)
      {
        short id = dataTable[204 + k];
        soundClips[id] = null;
      }
    }
    sectionLoaded[section] = false;
  }

    /**
     * index is a sound index and slot its Player or clip slot. loops 1 plays once, 0 loops forever
     * (passed to the Player as -1), other values pass through. Every call stops all sounds first,
     * so one sound plays at a time.
     */
    private static void playSound(int index, int loops) {
        byte type = soundTypes[index];
        // options[0] enables sound
        if (options[0] != 0 && type != 0) {
            stopAllSounds();
            short slot = dataTable[204 + index];
            // types played through a media Player
            if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                if (currentMusic != -1) {
                    stopSound(currentMusic);
                }
                try {
                    // Volume is applied before start so the sound starts at the option's level.
                    applyVolume(options[1], slot);
                    if (loops != 1) {
                        if (loops == 0) {
                            loops = -1;
                        }
                        players[slot].setLoopCount(loops);
                    }
                    // Rewinds, since a Player keeps its position after an earlier play.
                    players[slot].setMediaTime(0L);
                    players[slot].start();
                    // The game thread pauses 100 ms after every Player start.
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                // Recorded even if starting failed, so stopSound can still reach it.
                currentMusic = index;
            }
            // type played through a Nokia Sound
            if (type == 2) {
                if (currentSound != -1) {
                    stopSound(currentSound);
                }
                try {
                    soundClips[slot].play(loops);
                } catch (Exception ignored) {
                }
                // Remembered so the next clip stops this one.
                currentSound = index;
            }
        }
    }

    /**
     * Stops a sound only when it is the one recorded as playing, and clears the record first so a
     * failing stop cannot leave it set.
     */
    private static void stopSound(int index) {
        short slot = dataTable[204 + index];
        byte type = soundTypes[index];
        if ((type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) && index == currentMusic) {
            currentMusic = -1;
            try {
                players[slot].stop();
            } catch (Exception ignored) {
            }
        }
        if (type == 2 && index == currentSound) {
            currentSound = -1;
            try {
                soundClips[slot].stop();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stops each sound of a loaded section; unloaded sections are skipped, so their slots are
     * never touched.
     */
    private static void stopSectionSounds(int section) {
        if (sectionLoaded[section]) {
            short first = dataTable[202 + section];
            short count = dataTable[200 + section];
            for (int i = first; i < first + count; i++) {
                stopSound(i);
            }
        }
    }

    /**
     * Both sections, and nothing before initSounds has run.
     */
    private static void stopAllSounds() {
        if (soundsActive) {
            for (int i = 0; i < 2; i++) {
                stopSectionSounds(i);
            }
        }
    }

    /**
     * Pixels to subtract from x so that drawing at the result with a top-left anchor honours
     * anchor; e.g. RIGHT with width 40 returns 40.
     */
    private static int alignOffsetX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * Same for y: VCENTER takes half the height, BOTTOM all of it, anything else 0.
     */
    private static int alignOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    // style bits: 0x7f font, 0x200 drop shadow, 0x400 outline
    private static void drawText(int style, String text, int x, int y, int anchor) {
        applyFont(graphics, style & 0x7f);
        // The caller's colour is kept for the main text and restored after the outline passes
        // drawn in textOutlineColor.
        int color = graphics.getColor();
        graphics.setColor(textOutlineColor);
        // Drop shadow one pixel left and one down.
        if ((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        // Outline: four copies one pixel off in each direction; e.g. style 1024 outlines font 0
        // and style 1026 outlines font 2.
        if ((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Width in pixels of text in the style's font; styles without a font return null from
     * fontForStyle, so only the four known styles work here.
     */
    private static int stringWidth(int style, String text) {
        Font font = fontForStyle(style);
        return font.stringWidth(text);
    }

    /**
     * Only the low seven bits choose the font: 0, 1 and 2 are bold small, medium and large, 16
     * plain small; anything else gives null.
     */
    private static Font fontForStyle(int style) {
        switch (style & 0x7f) {
            case 0:
                return boldSmallFont;
            case 1:
                return boldMediumFont;
            case 2:
                return boldLargeFont;
            case 16:
                return plainSmallFont;
            default:
                return null;
        }
    }

    // Sets the font only when graphics, frame or style changed since the last call
    private static void applyFont(Graphics g, int style) {
        int fontStyleBits = style & 0x7f;
        // Skips setFont while the same Graphics, frame and style repeat; paint resets
        // cachedFontStyle, so each paint's first call always sets the font.
        if (lastGraphics == g && lastFontFrame == frameCount && cachedFontStyle == fontStyleBits) {
            return;
        }
        lastGraphics = g;
        lastFontFrame = frameCount;
        cachedFontStyle = fontStyleBits;
        g.setFont(fontForStyle(fontStyleBits));
    }

    /**
     * Line height of the style's font, or -1 for an unknown style.
     */
    private static int fontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return boldSmallFont.getHeight();
            case 1:
                return boldMediumFont.getHeight();
            case 2:
                return boldLargeFont.getHeight();
            case 16:
                return plainSmallFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Stores the rectangle so applyClip can restore it, then applies it.
     */
    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one row from the smaller x up to but not including the larger, so equal ends draw
     * nothing.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int x4, tmp;

        // sort the corners by y
        if (y2 < y1) {
            // Three compare-and-swap steps sort the corners by y, so corner 1 is the top and
            // corner 3 the bottom.
            tmp = y2; y2 = y1; y1 = tmp;
            tmp = x2; x2 = x1; x1 = tmp;
        }
        if (y3 < y2) {
            tmp = y3; y3 = y2; y2 = tmp;
            tmp = x3; x3 = x2; x2 = tmp;
        }
        if (y2 < y1) {
            tmp = y2; y2 = y1; y1 = tmp;
            tmp = x2; x2 = x1; x1 = tmp;
        }

        // Nothing is drawn when the whole triangle lies above row 0 or below row 208.
        if (y3 < 0 || y1 > 208) return;

        final int dy1 = y2 - y1;
        final int dy2 = y3 - y1;
        final int dy3 = y3 - y2;

        // edge slopes in 8.8 fixed point
        int xa = 0, xb = 0, xc = 0;

        // Each slope is x change per row times 256; e.g. from (10,0) to (20,40) gives (10<<8)/40 =
        // 64, a quarter pixel per row. Horizontal edges keep slope 0 and are skipped by the row
        // loops.
        if (dy1 != 0) xa = ((x2 - x1) << 8) / dy1;
        if (dy2 != 0) xb = ((x3 - x1) << 8) / dy2;
        if (dy3 != 0) xc = ((x3 - x2) << 8) / dy3;

        x4 = 0; tmp = 0;

        // Upper part: rows y1 to y2-1 span from the short edge 1-2 to the long edge 1-3.
        for (int y = y1; y < y2; y++) {
            drawHLine(x1 + (x4 >> 8), y, x1 + (tmp >> 8));
            x4 += xa;
            tmp += xb;
        }

        // Lower part restarts the short-edge offset from corner 2, while tmp keeps running along
        // the long edge; row y3 itself is not filled.
        x4 = 0;

        for (int y = y2; y < y3; y++) {
            drawHLine(x2 + (x4 >> 8), y, x1 + (tmp >> 8));
            x4 += xc;
            tmp += xb;
        }
    }

    /**
     * Outline only, with the current colour.
     */
    private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    private static void initTimer() {
        // All later times are int offsets from this start, which keeps them small enough for int
        // arithmetic.
        startMillis = (int) System.currentTimeMillis();
        realTime = 0;
        animTime = 0;
        previousTime = 0;

        resetTimer();
    }

    /**
     * Resets the frame counters, the averaging window and playTime, and re-bases realTime on the
     * wall clock so smoothing starts from the real time.
     */
    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        playTimePaused = false;

        realTime = ((int) System.currentTimeMillis()) - startMillis;

        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }

        blinkOn = true;
        blinkStart = 0;
    }

    private static void updateTimer() {
        // Called once per loop and between loading steps; it smooths the clock so that uneven
        // frames still give even movement.
        frameCount += 1;

        previousTime = realTime;
        animTime = ((int) System.currentTimeMillis()) - startMillis;
        // How far the wall clock moved past the last smoothed time; large values mean a stall or a
        // clock change.
        int jump = animTime - previousTime;

        // Shifts the window left and appends the newest sample, keeping the four latest
        // timestamps.
        for (int j = 0; j < 3; j++) {
            frameTimes[j] = frameTimes[j + 1];
        }

        frameTimes[3] = animTime;

        // The window fills over the first four calls after resetTimer.
        if (sampleCount < 4) {
            sampleCount += 1;
        }

        // average frame length over the last samples
        averageFrameMs = (animTime - frameTimes[4 - sampleCount]) / sampleCount;

        // realTime moves by the average, then a quarter of the remaining gap to the wall clock;
        // e.g. realTime 100, average 15, animTime 135 gives 115, plus 5, so frameDelta is 20.
        frameDelta = realTime;
        realTime += averageFrameMs;
        // drift a quarter of the way toward the real clock
        realTime += (animTime - realTime) >> 2;
        frameDelta = realTime - frameDelta;

        // A jump of more than a second either way counts as a 10 ms frame, so a stall does not
        // fast-forward the game.
        if (jump < -1000 || jump > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) frameDelta = 0;
        // playTime grows only in the game and while not paused, so menu time is not counted.
        if (inGame && !playTimePaused) {
            playTime += frameDelta;
        }

        // Toggles the blink phase every 300 ms of smoothed time.
        if (realTime - blinkStart > 300) {
            blinkOn = !blinkOn;
            blinkStart = realTime;
        }
    }

    private static void loadOptions() {
        // Options live in record 1 of the "ropt" store.
        options = readRecord("ropt");

        // A missing or wrong-sized record is replaced by defaults: sound on, volume 0, everything
        // else 0.
        if (options == null || options.length != 14) {
            options = new byte[14];

            for (int i = 0; i < 14; i++) {
                options[i] = 0x00;
            }

            options[0] = 1;
            options[1] = 0x00;
        }

        // The stored volume moves to defaultVolume and options[1] becomes 0, so nothing is heard
        // until system command 9 restores it, using 40 when it was 0.
        defaultVolume = options[1];
        options[1] = (byte) 0;
    }

    /**
     * Writes all fourteen option bytes back to "ropt"; callers call it after every change that
     * must survive.
     */
    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    /**
     * Resource "i" holds, in order, 15 sound type bytes, 414 shorts for dataTable and 151 ints for
     * dataOffsets. A read error leaves the rest of the arrays zero.
     */
    private static void loadResources() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[15];
            readFully(0, 15, soundTypes);

            dataTable = new short[414];
            for (int i = 0; i < 414; ++i) {
                dataTable[i] = inputStream.readShort();
            }

            dataOffsets = new int[151];
            for (int i = 0; i < 151; ++i) {
                dataOffsets[i] = inputStream.readInt();
            }
            closeResource();
        } catch (IOException e) {
        }
    }

    private static void paintScreen() {
        if (loadingScreen) {
            if (loadingBoxPending) {
                // labels[18] is the loading text, followed by one to three dots
                String tmp = labels[18];

                // One to three dots, advancing with each loading paint.
                for (int i = 0; i < (1 + loadingAnimStep % 3); ++i) {
                    tmp = tmp + '.';
                }

                ++loadingAnimStep;

                // The box is sized for the text with three dots plus a quarter, so it keeps its
                // size while the dots change; e.g. 80 pixels gives a 100-pixel box.
                int textWidth = stringWidth(0, labels[18] + "...");
                int bw = textWidth + (textWidth >> 2);
                int bh = boldSmallFont.getHeight();
                // Centred on (88, 104), the middle of the 176x208 screen; the box top sits one and
                // a half text heights above that point.
                int bx = 88 - (bw >> 1);
                int by = 104 - (bh >> 1) - bh;

                graphics.setColor(0x000000);
                // A black copy one pixel left and two down serves as the shadow, then the box,
                // then a border.
                graphics.fillRect(bx - 1, by + 2, bw, bh << 1);
                graphics.setColor(0x557711);
                graphics.fillRect(bx, by, bw, bh << 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(bx, by, bw, bh << 1);

                graphics.setColor(0xffffff);
                // x is taken from the three-dot width, so the text's start stays put while the
                // dots change.
                drawText(0, tmp,
                        88 - (stringWidth(0, labels[18] + "...") >> 1),
                        104, Graphics.BOTTOM | Graphics.LEFT);

                // Drawn for this request only; the next paint draws the normal screen unless a new
                // request comes.
                loadingBoxPending = false;
            } else {
                drawIntroScreen();
            }
        } else {
            if (inMenu) {
                drawNameEntry();
            } else {
                if (!inGame) {
                    drawScreen();
                } else {
                    drawGame();
                }
            }
        }
    }

    /**
     * Called between loading steps: advances the clock, lets updateIntroTimer paint the intro at
     * most every 100 ms, and marks a full redraw. Does nothing before initGame completes.
     */
    private static void updateAndRedraw(int state, int subState) {
        if (!gameInitialized) return;

        updateTimer();

        updateIntroTimer();

        fullRedraw = true;
    }

    /**
     * Sets the loading flag and waits for a paint, which draws the loading box once and clears the
     * flag.
     */
    private static void showLoading() {
        loadingBoxPending = true;
        waitForPaint();
    }

    public final void hideNotify() {
        // On the title page without a dialog a synthetic press is queued; keyPressed adds 50, so
        // passing dataTable[4]-50 queues code dataTable[4].
        if (titleActive && !dialogActive) {
            instance.keyPressed(dataTable[4] - 50);
        }

        fullRedraw = true;

        // Stops sound while hidden; a running game is paused into the menu.
        stopAllSounds();

        if (inGame) {
            pauseGame();
        }
        // The game loops sleep while this is set.
        hidden = true;
    }

    public final void showNotify() {
        // Keys held while hidden would otherwise stay down forever, since their releases were
        // never seen.
        resetKeys();
        fullRedraw = true;
        repaintPending = true;

        // Same synthetic press as in hideNotify.
        if (titleActive && !dialogActive) {
            instance.keyPressed(dataTable[4] - 50);
        }

        hidden = false;
    }

    /**
     * Returns record 1 of the named store, or null if the store is missing or unreadable. The
     * store is closed whether or not the read worked.
     */
    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
        } catch (Exception ignored) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return data;
    }

    /**
     * Opens or creates the named store: the first write adds a record, which is record 1 in a new
     * store, and later writes replace record 1. Returns false when anything fails; the store is
     * closed either way.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        boolean ret = true;
        try {
            rs = RecordStore.openRecordStore(name, true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(data, 0, data.length);

            data = bos.toByteArray();
            // add if empty
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                // set
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            ret = false;
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return ret;
    }

    /**
     * Closes and forgets the current stream; safe to call when none is open.
     */
    private static void closeResource() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            inputStream = null;
        }
    }

    /**
     * Opens "/name" from the application's resources and skips pos bytes; skip may move fewer
     * bytes than asked, so the loop repeats until all are skipped. Any failure leaves inputStream
     * null, since closeResource ran first.
     */
    private static void openResource(String name, long pos) {
        try {
            // Keeps the loading screen animated before every resource open.
            updateAndRedraw(4, (int) pos);

            closeResource();

            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

            for (long skip = pos; skip > 0L; skip -= in.skip(skip));

            inputStream = in;
        } catch (Exception ignored) {
        }
    }

    /**
     * read may return fewer bytes than asked, so this loops until length bytes have landed in data
     * from offset on.
     */
    private static void readFully(int offset, int length, byte[] data) throws IOException {
        while (length > 0) {
            int read = inputStream.read(data, offset, length);
            offset += read;
            length -= read;
        }
    }

    /**
     * Reads len bytes at pos of resource "b<tp>", reusing out when it is big enough.
     */
    private static byte[] readBlock(int tp, int pos, int len, byte[] out) {
        if (out == null || out.length < len) {
            out = new byte[len];
        }

        try {
            openResource("b" + tp, pos);
            readFully(0, len, out);
            closeResource();
        } catch (IOException ignored) {
        }

        return out;
    }

    /**
     * Same as readBlock but for big-endian ints; len counts bytes, so 1532 bytes give 383 ints.
     */
    private static int[] readIntBlock(int tp, int pos, int len, int[] out) {
        if (out == null || out.length < (len >> 2)) {
            out = new int[(len >> 2)];
        }

        try {
            openResource("b" + tp, pos);
            for (int i = 0; i < (len >> 2); ++i) {
                out[i] = inputStream.readInt();
            }

            closeResource();
        } catch (IOException ignored) {
        }

        return out;
    }

    /**
     * String group gr covers labels dataTable[33+gr] up to dataTable[34+gr]-1.
     */
    private static void clearStrings(int gr) {
        for (int i = dataTable[33 + gr]; i < dataTable[33 + (gr + 1)]; ++i) {
            labels[i] = null;
        }
    }

    private static void loadStrings(int gr) {
        // A non-null first label means the group is loaded already.
        if (labels[dataTable[33 + gr]] != null) return;

        try {
            // Group gr starts at byte dataOffsets[gr] of resource "l", one UTF string per label.
            openResource("l", dataOffsets[gr]);

            for (int i = dataTable[33 + gr]; i < dataTable[33 + (gr + 1)]; ++i) {
                labels[i] = inputStream.readUTF();
            }

            closeResource();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the first "%id" only, and the token is taken as two characters, so only
     * single-digit ids work; e.g. replaceArg("Level %1", "3", 1) gives "Level 3". Text without the
     * token is returned unchanged.
     */
    private static String replaceArg(String str, String arg, int id) {
        int index = str.indexOf("%" + id);

        if (index == -1) {
            return str;
        }
        String res = str.substring(0, index) + arg + str.substring(index + 2, str.length());
        return res;
    }

    // Format a string, replacing all "%n" occurrences with the n-th element of the arguments array
    private static String formatString(String str, String[] arguments) {
        // Argument i replaces the first %(i+1) once; e.g. {"5", "AB"} turns "%1. %2" into "5. AB".
        for (int i = 0; i < arguments.length; ++i) {
            str = replaceArg(str, arguments[i], i + 1);
        }

        return str;
    }

    private static void resetKeys() {
        // Emptying the queue takes the queue lock because key events may be adding entries at the
        // same time.
        synchronized (keyQueue) {
            keyQueueSize = 0;
        }

        // Clears held state too, so no key counts as down afterwards.
        for (int i = 0; i < 110; ++i) {
            keyDown[i] = false;
        }
    }

    /**
     * Runs on the platform's event thread. It records the time and wakes the game thread if it is
     * idling on inputLock, then queues the key for processKeys.
     */
    public final void keyPressed(int key) {
        lastInputMs = (int) System.currentTimeMillis();

        synchronized (inputLock) {
            inputLock.notifyAll();
        }

        // key codes are stored offset by 50
        if (key + 50 >= 110 || key < -50) return;
        // Keeps the game thread's paint wait spinning while input arrives.
        inputReceived = true;

        synchronized (keyQueue) {
            // A full queue (19 entries) is cleared together with all held states, instead of
            // dropping only the new event.
            if (keyQueueSize >= 19) {
                resetKeys();
            }

            key += 50;
            keyQueue[keyQueueSize] = key;
            keyQueuePressed[keyQueueSize] = true;
            ++keyQueueSize;
        }
    }

    /**
     * Queues a release the same way; releases do not wake the idle loop.
     */
    public final void keyReleased(int key) {
        if (key + 50 >= 110 || key < -50) return;
        inputReceived = true;

        synchronized (keyQueue) {
            if (keyQueueSize >= 19) {
                resetKeys();
            }

            key += 50;
            keyQueue[keyQueueSize] = key;
            keyQueuePressed[keyQueueSize] = false;
            ++keyQueueSize;
        }
    }

    /**
     * Drains queued events on the game thread, sets held state, and hands presses to the handler
     * of the current mode: text entry, menu or game.
     */
    private static void processKeys() {
        for (int i = 0; ; ++i) {
            int key;
            boolean pressed;
            // the event thread adds keys while this runs: the end of the queue and its reset are one step
            synchronized (keyQueue) {
                if (i >= keyQueueSize) {
                    keyQueueSize = 0;
                    break;
                }
                key = keyQueue[i];
                pressed = keyQueuePressed[i];
            }

            if (pressed) {
                // Held state is set before the handler runs, so handlers can read isKeyDown for
                // the key itself.
                keyDown[key] = true;

                if (inMenu) {
                    handleKeyInput(key);
                } else {
                    if (!inGame)
                        handleKey(key);
                    else
                        handleGameKey(key);
                }
            } else {
                // A release only counts when its press was seen, and in the game it resets the
                // repeat delay so the next hold starts slowly again.
                if (keyDown[key]) {
                    keyDown[key] = false;

                    if (inGame) resetRepeatDelay();
                }
            }
        }
    }

    // Values of 65536 and above encode (count << 16) | offset of a key list in dataTable
    private static boolean isKeyDown(int key) {
        // e.g. 0x20013 (131091) means two codes at dataTable[19] and dataTable[20]; values below
        // 65536 are single codes.
        if (key < 65536) {
            return keyDown[key];
        }

        for (int i = 0; i < (key >> 16); ++i) {
            if (keyDown[dataTable[((key & 0xffff) + i)]]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same encoding as isKeyDown: true when key equals plain, or when it appears in the list plain
     * points to; e.g. 262148 is four codes from dataTable[4].
     */
    private static boolean matchesKey(int key, int plain) {
        if (plain < 65536) return (key == plain);

        for (int i = 0; i < (plain >> 16); ++i) {
            if (dataTable[((plain & 0xffff) + i)] == key) {
                return true;
            }
        }

        return false;
    }

    // 98 is the offset code of the '0' key
    private static int keyToDigit(int key) {
        // e.g. code 103 gives digit 5; codes outside 98..107 give -1.
        int res = key - 98;
        return (res >= 0 && res <= 9) ? res : -1;
    }

    /**
     * Marks the canvas busy, allows paint to draw, and asks for the repaint; serviceRepaints
     * returns once pending paints are done.
     */
    private void requestRepaint() {
        canvasReady = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Reset even for ignored paints, so applyFont sets the font on whatever Graphics comes
        // next.
        cachedFontStyle = -1;
        if (!paintRequested) return;
        paintRequested = false;
        graphics = g;
        // Drawing happens only in here, with the Graphics kept in a static field for the drawing
        // methods.
        paintScreen();
        canvasReady = true;
    }

    /**
     * Paints the loading view from the game thread while loading, then spins until the paint has
     * completed. Returns at once when a paint is already in progress.
     */
    private static void waitForPaint() {
        if (!canvasReady) {
            return;
        }

        repaintPending = false;
        loadingScreen = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!canvasReady);
        loadingScreen = false;
        fullRedraw = true;
    }

    private static void initGame() {
        // Runs once per application. Options load before updateContinueEntry because it reads
        // options[7], and strings load before gameInitialized is set, so they load without
        // animating the intro.
        if (gameInitialized) return;

        initTimer();
        loadOptions();

        loadSoundSection(0);

        resetMenuState();

        updateContinueEntry();

        loadStrings(0);

        gameInitialized = true;
        // Set before this image load, so loading group 0 already animates the intro screen.
        loadImageGroup(0);

        isActive = true;
    }

    // Shows Continue and asks before New game when a game is saved.
    private static void updateContinueEntry() {
        // dataTable[320] is menu entry 0's flag (0 selectable, 2 left off the page) and
        // dataTable[323] entry 1's value, which showDialog reads as 1 = ask before running.
        if (hasSavedGame()) {
            dataTable[320] = 0;
            dataTable[323] = 1;
        } else {
            dataTable[320] = 2;
            dataTable[323] = 0;
        }
    }

    /**
     * The game thread: loads resources, shows the menu, then loops updating the clock, draining
     * keys, ticking the menu or game and painting until stopGame clears gameThread.
     */
    public final void run() {
        gameInitialized = false;

        pendingState = -1;
        // True before the first paint, so waitForPaint may paint during initial loading.
        canvasReady = true;

        loadResources();
        initGame();
        gameStarted = false;
        inGame = false;
        loadingScreen = false;
        repaintPending = false;
        fullRedraw = true;
        inMenu = false;
        loadingBoxPending = false;
        hidden = false;

        openMenu();

        resetKeys();

        while (gameThread != null) {
            drawingList = false;

            // While hidden only sleep; no time passes for the game because frameDelta caps jumps.
            if (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                continue;
            }

            updateTimer();
            processKeys();

            // stopGame may run while keys are handled; every stage checks again before touching
            // state.
            if (gameThread == null) {
                return;
            }

            // Text entry owns its own loop; this branch only repaints.
            if (inMenu) {
                fullRedraw = false;
                repaintPending = true;
            } else {
                if (inGame) {
                    // false means the game asked to leave: it is torn down, the clock reset and
                    // the menu opened again.
                    if (!tickGame()) {
                        if (gameThread == null) {
                            return;
                        }

                        leaveGame();
                        resetTimer();

                        gameStarted = false;
                        inGame = false;
                        fullRedraw = true;
                        repaintPending = false;

                        openMenu();

                        resetKeys();
                    }
                } else {
                    // false means a menu command closed the menu: either start a new game or
                    // resume a paused one.
                    if (!tickScreen()) {
                        if (gameThread == null) {
                            return;
                        }

                        repaintPending = false;
                        fullRedraw = true;

                        inGame = true;

                        // A new game clears the menu text group before startGame loads the game's
                        // resources.
                        if (!gameStarted) {
                            closeText();

                            resetTimer();

                            gameStarted = true;

                            startGame();
                        } else {
                            // On resume, the last remembered text box is wrapped again because
                            // menu text overwrote the shared line arrays.
                            if (pendingText != null)
                                wrapText(lastFont, pendingText, lastWidth, lastHeight, false);
                        }

                        resetKeys();
                    }
                }
            }

            if (gameThread == null) {
                return;
            }

            // Paints and waits until the paint is done and no key came in meanwhile, so queued
            // input is handled before the next frame.
            if (repaintPending) {
                instance.requestRepaint();
                do {
                    inputReceived = false;
                    try {
                        Thread.yield();
                    } catch (Exception ignored) {
                    }
                } while (!canvasReady || inputReceived);

                repaintPending = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }
            }

            // sleep until a key arrives when idle outside the game for ten seconds
            if (!inGame & drawingList & (lastInputMs + 10000 < (int) System.currentTimeMillis())) {
                synchronized (inputLock) {
                    try {
                        inputLock.wait(10000L);
                    } catch (Exception e) {
                        lastInputMs = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Called from outside the game thread: every loop checks gameThread and exits, and sound stops
     * and options are saved immediately.
     */
    public static void stopGame() {
        gameThread = null;

        stopAllSounds();
        saveOptions();
    }

    /**
     * Passes the exit request to the owning Scene given to the constructor.
     */
    private static void exitApplication() {
        scene.exit();
    }

    /**
     * Leaves the game screen without leaving the game: gameStarted stays true, so openMenu opens
     * the pause page and run later resumes.
     */
    private static void pauseGame() {
        stopAllSounds();

        inGame = false;
        fullRedraw = true;
        openMenu();
    }

    /**
     * Returns the menu to the title: nothing pending, no dialog, title music not yet started.
     */
    private static void resetMenuState() {
        titleActive = true;
        pendingPage = -1;
        titleLoaded = false;
        menuInitialized = false;
        pageTitleLabel = -1;
        resumePage = -1;
        dialogActive = false;
    }

    /**
     * Page openMenu will push above the main page the next time it builds the main menu.
     */
    private static void setNextPage(int page) {
        pendingPage = page;
    }

    private static void openMenu() {
        // Title: loads the logo image group and title strings, mutes sound, and asks menu entry
        // 9's question, which opens only if that entry's value is 1. tickScreen starts the title
        // music only after the dialog closes, so the answer decides whether it is heard.
        if (titleActive) {
            loadImageGroup(1);
            loadStrings(1);
            options[0] = 0;
            showDialog(9);
        } else {
            // Rows that fit between the list top and the soft keys. The recurring expression is
            // the list top: with a 12-pixel font it is 2 + 15 - 6 + 4 + 35 + 10 = 60, leaving (204
            // - 12 - 60) / 12 = 11 rows.
            visibleItems = (204 - fontHeight(0) - (2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10)) / fontHeight(1024);
            exitRequested = false;
            resetPageStack();
            // A running game opens the pause page 2, or resumePage when one was set.
            if (gameStarted) {
                if (resumePage != -1) {
                    pushPage(resumePage);
                    resumePage = -1;
                } else {
                    pushPage(2);
                }
                stopAllSounds();
            } else {
                // Main menu: loads its strings, sets up game state once, then opens page 0 and any
                // page queued with setNextPage on top.
                loadStrings(2);
                if (!menuInitialized) {
                    initGameState();
                    menuInitialized = true;
                }
                pushPage(0);
                if (pendingPage != -1) {
                    pushPage(pendingPage);
                    pendingPage = -1;
                }
            }
        }
    }

    /**
     * Drops the menu's string group; the game's own group loads in startGame.
     */
    private static void closeText() {
        clearStrings(2);
        currentText = null;
    }

    /**
     * Menu tick: returns false only when a command asked to leave the menu, which makes run start
     * or resume the game.
     */
    private static boolean tickScreen() {
        if (titleActive) {
            // Title music starts once, after the sound dialog is gone.
            if (!titleLoaded && !dialogActive) {
                playTitleMusic();
                titleLoaded = true;
            }

            repaintPending = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // Moves scrollTop one row at a time until the selected row is inside the visible window.
        while (scrollTop > selectedItem) {
            scrollTop--;
        }
        while (scrollTop + visibleItems <= selectedItem) {
            scrollTop++;
        }

        if (pageType == 0) {
            fontHeight(1024);
            fontHeight(0);
            fontHeight(0);
        }

        repaintPending = true;
        return true;
    }

    /**
     * Opens the confirmation dialog of entry id when its value field is 1 and no dialog is open,
     * returning false; otherwise returns true so the caller runs the entry at once. Confirming
     * later runs the entry again while dialogActive is still set, so the second call returns true.
     */
    private static boolean showDialog(int id) {
        short type = dataTable[318 + (id * 4 + 1)];
        if (!dialogActive && type == 1) {
            dialogActive = true;
            currentId = id;
            currentText = getConfirmText(id);
            if (currentText == null) {
                // Default question: labels[3] with the entry's own label in place of %1.
                currentText = replaceArg(labels[3], labels[dataTable[318 + (id * 4 + 3)]], 1);
            }
            // Wrapped to 166 pixels in the same area as text pages.
            wrapText(1024, currentText, 166, 204 - fontHeight(0) - (2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10), false);
            dialogScroll = 0;

            return false;
        }

        return true;
    }

    // Each menu entry takes four shorts from offset 318: kind, value, state and label id.
    private static void runCommand(int index, int arg) {
        // arg says which key chose the entry: 1 select, 2 and 3 the two side keys used by volume
        // entries.
        short kind = dataTable[318 + index * 4];
        short value = dataTable[318 + (index * 4 + 1)];
        if (kind == 1 && arg == 1) {
            pushPage(value);
        }
        // Kind 4 toggles option byte value between 0 and 1 and saves; turning option 0 (sound) off
        // silences at once.
        if (kind == 4 && arg == 1) {
            options[value] = (byte) (1 - options[value]);
            saveOptions();

            if (value == 0) {
                stopAllSounds();
            }
        }
        // Kind 5 is the volume: select toggles between silent and full, the side keys step it.
        if (kind == 5) {
            if (arg == 1) {
                adjustVolume(value, 100);
            }
            if (arg == 2) {
                adjustVolume(value, 1);
            }
            if (arg == 3) {
                adjustVolume(value, -1);
            }

            if (value == 0 && options[value] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        // Kinds 2 and 3 run system or game commands, but only once a required confirmation has
        // been given; the entry index serves as the command code.
        if (kind == 2 && arg == 1 && showDialog(index)) {
            runSystemCommand(index);
        }
        if (kind == 3 && arg == 1 && showDialog(index)) {
            runGameCommand(index);
        }
    }

    /**
     * code is the entry index: 10 leaves the menu, 5 exits the application, 12 goes back a page,
     * 13 confirms and 14 cancels the dialog, 7 resets the high scores, 9 switches sound on.
     */
    private static void runSystemCommand(int code) {
        if (code == 10) {
            exitRequested = true;
        }
        if (code == 5) {
            exitApplication();
        }
        if (code == 12) {
            popPage();
        }
        if (code == 13) {
            // Runs the entry that asked while dialogActive is still set, so showDialog lets it
            // through, then closes the dialog.
            runCommand(currentId, 1);
            dialogActive = false;
        }
        if (code == 14) {
            dialogActive = false;
        }
        if (code == 7) {
            rebuildRankTables();
        }
        if (code == 9) {
            // Restores the volume loadOptions set aside, using 40 when it was 0, and turns sound
            // on.
            options[1] = defaultVolume;
            if (options[1] == 0) {
                options[1] = 40;
            }
            options[0] = 1;
            setSoundGain(options[1]);
        }
    }

    /**
     * Menu key handling for dialogs, the title and the three page types; codes of 65536 and above
     * are key lists as decoded by matchesKey.
     */
    private static void handleKey(int key) {
        if (dialogActive) {
            // 262148 (four codes from dataTable[4]) confirms and 43 cancels; 131072 and 131074
            // (two codes from dataTable[0] and dataTable[2]) scroll the dialog text.
            if (matchesKey(key, 262148)) {
                runCommand(13, 1);
            }
            if (matchesKey(key, 43)) {
                runCommand(14, 1);
            }
            if (matchesKey(key, 131072) && --dialogScroll < 0) {
                dialogScroll = 0;
            }
            if (matchesKey(key, 131074) && ++dialogScroll >= pageCount - 1) {
                dialogScroll = pageCount - 1;
            }
        } else if (titleActive) {
            // The title can only be left once its music has started; leaving frees the logo and
            // title strings.
            if (titleLoaded && matchesKey(key, 327688)) {
                titleActive = false;
                unloadImageGroup(1);

                clearStrings(1);
                openMenu();
                resetKeys();
            }
        } else {
            switch (pageType) {
                case 0:
                    int step = 0;
                    if (matchesKey(key, 131072)) {
                        step = -1;
                    }
                    if (matchesKey(key, 131074)) {
                        step = 1;
                    }
                    // Moves in the chosen direction with wrap-around and keeps moving while the
                    // row's flag is not 0, so greyed rows are skipped; this needs at least one
                    // selectable row.
                    while (step != 0) {
                        blinkOn = true;
                        blinkStart = realTime;
                        selectedItem += step;
                        if (selectedItem < 0) {
                            selectedItem = itemCount - 1;
                        }

                        if (selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                        if (dataTable[318 + (pageItems[selectedItem] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int id = pageItems[selectedItem];
                    // 131085 and 131087 (two codes from dataTable[13] and dataTable[15]) run the
                    // entry with arg 2 or 3.
                    if (matchesKey(key, 262148) || matchesKey(key, 131085) || matchesKey(key, 131087)) {
                        int arg = 1;
                        if (!matchesKey(key, 262148)) {
                            if (matchesKey(key, 131085)) {
                                arg = 2;
                            } else if (matchesKey(key, 131087)) {
                                arg = 3;
                            }
                        }
                        runCommand(id, arg);
                    }
                    break;
                case 1:
                    if (matchesKey(key, 131074)) {
                        // Text pages move a whole page and clamp between 0 and maxFirstLine.
                        textScroll += linesPerPage;
                    }
                    if (matchesKey(key, 131072)) {
                        textScroll -= linesPerPage;
                    }

                    if (textScroll > maxFirstLine) {
                        textScroll = maxFirstLine;
                    }

                    if (textScroll < 0) {
                        textScroll = 0;
                    }

                    break;
                case 2:
                    // Custom pages handle all their keys, including back, so the common back
                    // handling below is skipped.
                    handleInput(key, pageStack[menuPage]);
                    if (matchesKey(key, 131072) || matchesKey(key, 131074)) {
                        blinkOn = true;
                        blinkStart = realTime;
                    }
                    return;
            }
            // Back on the top page closes the menu into a running game or exits the application;
            // deeper pages go back one.
            if (matchesKey(key, 43)) {
                if (menuPage == 0) {
                    if (gameStarted) {
                        runCommand(10, 1);
                    } else {
                        runCommand(5, 1);
                    }
                } else {
                    runCommand(12, 1);
                }
            }
        }
    }

    /**
     * Empties the page stack; the next pushPage starts at depth 0.
     */
    private static void resetPageStack() {
        menuPage = -1;
    }

    // The game's own menu commands: Continue, New game, quit to the main menu, skip or restart the tutorial.
    private static void runGameCommand(int entry) {
        if (entry == 0) {
            continuingGame = true;
            exitRequested = true;
        }
        if (entry == 1) {
            pushPage(14);
        }
        if (entry == 11) {
            requestLeaveGame();
            exitRequested = true;
        }
        if (entry == 15) {
            exitTutorial();
            exitRequested = true;
        }
        if (entry == 16) {
            exitTutorial();
            skipTutorial = false;
            setupRound(true);
            enterTutorial();
            exitRequested = true;
        }
    }

    // Own confirmation text of a menu entry, or null for the plain "%1?" question.
    private static String getConfirmText(int id) {
        return id == 1 ? labels[19] : null;
    }

    // Set-up pages 14..17 of a new game.
    private static void setupCustomPage(int page) {
        // Each new game starts the set-up in plain mode with 8-pixel cells and the default
        // difficulty.
        if (page == 14) {
            resetModePage();
            resetDifficultyPage();
            colorMode = false;
            cellSize = 8;
        }
        if (page == 15) {
            resetDifficultyPage();
        }
        if (page == 16) {
            refreshLevelRange();
        }
    }

    /**
     * Sends a key to the handler of set-up page 14, 15, 16 or 17.
     */
    private static void handleInput(int key, int page) {
        if (page == 14) {
            handleModeInput(key);
        }
        if (page == 15) {
            handleDifficultyInput(key);
        }
        if (page == 16) {
            handleLevelInput(key);
        }
        if (page == 17) {
            handleStartInput(key);
        }
    }

    /**
     * Draws set-up page 14, 15, 16 or 17.
     */
    private static void drawCustomPage(int page) {
        if (page == 14) {
            drawModePage();
        }
        if (page == 15) {
            drawDifficultyPage();
        }
        if (page == 16) {
            drawLevelPage();
        }
        if (page == 17) {
            drawStartPage();
        }
    }

    // Title music, once the title shows.
    private static void playTitleMusic() {
        playSound(0, 0);
    }

    // Menu background.
    private static void drawMenuBackground() {
        // Eight bands shading from the first colour to the second over the whole screen.
        fillGradientRect(0, 0, 176, 208, 0x224411, 0x557711, 8);
    }

    // Title screen: the menu background, the game's name and its logo.
    private static void drawTitleScreen() {
        drawMenuBackground();
        textOutlineColor = 0x110000;
        graphics.setColor(0xeedd66);
        // Style 1026 is the large bold font with outline.
        drawText(1026, labels[0], 88, 40, Graphics.TOP | Graphics.HCENTER);
        drawRotated(2, 88, 112, Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    /**
     * Reads the page descriptor: dataTable[299+page] gives offset id, and dataTable[219+id] holds
     * the type, then the title label, then for lists a row count and the rows' entry ids.
     */
    private static void layoutPage() {
        int value = pageStack[menuPage];
        short id = dataTable[299 + value];
        pageType = dataTable[219 + id];
        pageTitleLabel = dataTable[219 + (id + 1)];
        itemCount = 0;

        scrollTop = 0;
        if (pageType == 0) {
            int best = -1;
            for (int i = 3; i < dataTable[219 + (id + 2)] + 3; i++) {
                short row;
                // Rows with -1 or flag 2 are left out; flag 0 rows are selectable and the first
                // becomes the fallback selection.
                if ((row = dataTable[219 + (id + i)]) != -1 && dataTable[318 + (row * 4 + 2)] != 2) {
                    pageItems[itemCount] = row;
                    if (best == -1 && dataTable[318 + (row * 4 + 2)] == 0) {
                        best = itemCount;
                    }
                    itemCount++;
                }
            }

            // A restored selection stays unless it points at a non-selectable row.
            if (dataTable[318 + (pageItems[selectedItem] * 4 + 2)] != 0 && best > -1) {
                selectedItem = best;
            }

        } else if (pageType == 1) {
            String text = "";
            short kind = dataTable[219 + (id + 2)];
            short arg = dataTable[219 + (id + 3)];
            // Text pages: kind 1 shows a label (page 3 adds labels[48] after a blank line), kind 2
            // the high-score table arg.
            switch (kind) {
                case 1:
                    text = labels[arg];
                    if (value == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(labels[48]).toString();
                    }
                    break;
                case 2:
                    if (arg < 256) {
                        text = buildRankText(arg);
                    }
                    break;
            }
            wrapText(1024, text, 166, 204 - fontHeight(0) - (2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10), false);
            textScroll = 0;
            // A text page counts as one item.
            itemCount++;
        } else if (pageType == 2) {
            setupCustomPage(value);
        }
    }

    /**
     * Saves the current row for popPage, then opens page at the next depth with the first row
     * selected.
     */
    private static void pushPage(int page) {
        if (menuPage >= 0) {
            selectionStack[menuPage] = selectedItem;
        }
        menuPage++;
        pageStack[menuPage] = page;
        selectedItem = 0;
        layoutPage();
    }

    /**
     * Returns to the previous depth and restores its saved row.
     */
    private static void popPage() {
        menuPage--;
        selectedItem = selectionStack[menuPage];
        layoutPage();
    }

    /**
     * Draws up/down scroll triangles around x 88 near the screen bottom, black first and then
     * coloured one pixel right and up. half is (h + 1) >> 1; e.g. h=12 gives 6 and a base line at
     * 202.
     */
    private static void drawVerticalArrows(boolean up, boolean down) {
        if (loadingBoxPending) {
            return;
        }
        int half = 208 - (207 - fontHeight(0)) >> 1;
        int baseLine = 208 - half;
        int span = half;
        graphics.setColor(0);
        if (up) {
            fillTriangle(88 - span, baseLine - 1, 88, baseLine - half - 1, 88 + span, baseLine - 1);
        }
        if (down) {
            fillTriangle(88 - span, baseLine + 1, 88, baseLine + half + 1, 88 + span, baseLine + 1);
        }
        baseLine--;
        graphics.setColor(12307524);
        if (up) {
            fillTriangle(89 - span, baseLine - 1, 89, baseLine - half - 1, 89 + span, baseLine - 1);
        }
        if (down) {
            fillTriangle(89 - span, baseLine + 1, 89, baseLine + half + 1, 89 + span, baseLine + 1);
        }
    }

    /**
     * Left and right triangles beside a width centred on x 88. When they would leave the screen
     * they are pulled in and only drawn in the blink phase.
     */
    private static void drawSelectionArrows(boolean left, boolean right, int width, int centerY) {
        if (loadingBoxPending) {
            return;
        }
        int y = centerY + (fontHeight(1024) >> 1);
        int half = fontHeight(1024) >> 1;
        int w = width >> 1;
        int x1 = 88 - w;
        int x2 = 88 + w;
        // Forced odd so the triangle tip falls on a whole pixel row.
        int ext = (half & 1) != 0 ? half : half + 1;
        int clamped = 0;
        if (x1 - ext < 0) {
            x1 = ext;
            clamped = 1;
        }

        if (x2 + ext >= 176) {
            x2 = 176 - ext;
            clamped = 1;
        }

        if (clamped == 0 || blinkOn) {
            graphics.setColor(12307524);
            if (left) {
                fillTriangle(x1 - 1, y - half, x1 - ext, y, x1 - 1, y + half);
            }

            if (right) {
                fillTriangle(x2 + 1, y - half, x2 + ext, y, x2 + 1, y + half);
            }
        }
    }

    /**
     * Left label at x 2, right label right-aligned at x 174, both one line above the bottom; -1
     * leaves a side empty.
     */
    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (loadingBoxPending) {
            return;
        }
        textOutlineColor = softKeyHighlight ? (softKeyStyle == 0 ? 2241331 : softKeyStyle == 1 ? 3156778 : 4482577) : 1114112;
        graphics.setColor(softKeyHighlight ? (softKeyStyle == 0 ? 6715289 : softKeyStyle == 1 ? 5919053 : 10066227) : 12307524);
        if (leftLabel != -1) {
            drawText(1024, labels[leftLabel], 2, 207 - fontHeight(0), Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != -1) {
            drawText(1024, labels[rightLabel], 174, 207 - fontHeight(0), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawTitle() {
        textOutlineColor = 1114112;
        graphics.setColor(15654246);
        // y centres the title in a band 2 + 5h/2 high; e.g. h=12 gives 11.
        drawText(1024, labels[pageTitleLabel], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Menu screen: a dialog, the title, or the current page with its title, rows, arrows and soft
     * keys.
     */
    private static void drawScreen() {
        setClip(0, 0, 176, 208);
        if (dialogActive) {
            drawMenuBackground();
            int y = 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10;
            graphics.setColor(12307524);
            drawWrappedText(1024, 5, y, dialogScroll * linesPerPage);
            boolean hasPrev = false;

            if (dialogScroll > 0) {
                hasPrev = true;
            }

            boolean hasNext = false;

            if (dialogScroll < pageCount - 1) {
                hasNext = true;
            }

            drawVerticalArrows(hasPrev, hasNext);
            drawSoftKeys(1, 2);
        } else if (titleActive) {
            drawTitleScreen();

            drawSoftKeys(46, -1);
        } else {
            // Marks a list frame so run may idle after it.
            drawingList = true;
            drawMenuBackground();
            int y = 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10;

            drawTitle();
            int highlight = -1;
            int spare = 0;
            boolean hasPrev = false;
            boolean hasNext = false;
            int softRight;
            // Right soft key: back label on deeper pages, otherwise one of two labels depending on
            // whether a game is running.
            if (menuPage > 0) {
                softRight = 5;
            } else {
                softRight = gameStarted ? 8 : 7;
            }
            switch (pageType) {
                case 0:
                    for (int item = scrollTop; item < itemCount && item - scrollTop < visibleItems; item++) {
                        int entry;
                        short kind = dataTable[318 + (entry = pageItems[item] * 4)];
                        short value = dataTable[318 + (entry + 1)];
                        short flags = dataTable[318 + (entry + 2)];
                        short labelId = dataTable[318 + (entry + 3)];
                        String text = labels[labelId];
                        int color = 12307524;
                        // Toggle rows append ": " and labels[9] or labels[10] from their option
                        // byte.
                        if (kind == 4) {
                            text = new StringBuffer().append(text).append(" : ").toString();
                            if (options[value] == 1) {
                                text = new StringBuffer().append(text).append(labels[9]).toString();
                            } else {
                                text = new StringBuffer().append(text).append(labels[10]).toString();
                            }
                        }

                        int x = 88;

                        // Volume rows shift the text left so text and bar together are centred;
                        // e.g. text width 60: bar at 96, text centred at 66, covering 36..140 in
                        // all.
                        if (kind == 5) {
                            text = new StringBuffer().append(text).append(" : ").toString();
                            int textWidth = stringWidth(1024, text);
                            int barX = 88 - (textWidth + getVolumeBarWidth() >> 1) + textWidth;
                            x = barX - (textWidth >> 1);

                            if (value == 0) {
                                drawVolumeBars(barX, y, getVolumeBarWidth(), fontHeight(1024), options[1]);
                            } else {
                                drawVolumeBars(barX, y, getVolumeBarWidth(), fontHeight(1024), options[value]);
                            }
                        }

                        // Greyed rows (flag 1) use the dim colour; the selected row is white and
                        // picks the left soft-key label.
                        if (flags == 1) {
                            color = 6710835;
                        } else if (item == selectedItem) {
                            color = 16777215;
                            if (kind == 4) {
                                highlight = 6;
                            } else if (kind == 5) {
                                if (value == 0) {
                                    int on = 0;
                                    if (options[1] != 0) {
                                        on = 1;
                                    }
                                    // Label 9 or 10 depending on whether the level is above 0.
                                    highlight = on + 9;
                                } else {
                                    int on = 0;
                                    if (options[value] != 0) {
                                        on = 1;
                                    }
                                    highlight = on + 9;
                                }
                            } else {
                                highlight = 4;
                            }
                        }
                        textOutlineColor = 1114112;
                        graphics.setColor(color);
                        drawText(1024, text, x, y, Graphics.TOP | Graphics.HCENTER);
                        // Side arrows frame the selected row's label, plus the bar for volume
                        // rows.
                        if ((kind == 5 || kind == 6) && item == selectedItem) {
                            int textWidth = stringWidth(1024, new StringBuffer().append(labels[dataTable[318 + ((entry >> 2) * 4 + 3)]]).append(kind == 5 ? " : " : "").toString());
                            int pad = 1;
                            if (kind == 5) {
                                pad = getVolumeBarWidth();
                            }
                            drawSelectionArrows(true, true, textWidth + pad + 2 + 2, y);
                        }
                        y += fontHeight(1024);
                    }

                    if (scrollTop > 0) {
                        hasPrev = true;
                    }

                    // True while rows remain below the window.
                    if (scrollTop < itemCount - visibleItems) {
                        hasNext = true;
                    }

                    drawVerticalArrows(hasPrev, hasNext);

                    drawSoftKeys(highlight, softRight);
                    break;
                case 1:
                    graphics.setColor(12307524);
                    drawWrappedText(1024, 5, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10, textScroll);

                    if (textScroll > 0) {
                        hasPrev = true;
                    }

                    if (textScroll < maxFirstLine) {
                        hasNext = true;
                    }

                    drawVerticalArrows(hasPrev, hasNext);
                    drawSoftKeys(-1, softRight);
                    break;
                case 2:
                    drawCustomPage(pageStack[menuPage]);
                    break;
            }
        }
    }

    /**
     * Only target 0 (the volume) is handled: delta 100 toggles between 0 and 64, steps of 8 wrap,
     * so 56 + 8 gives 64 and the next step gives 0. Sound is on exactly when the level is above 0.
     */
    private static void adjustVolume(int target, int delta) {
        switch (target) {
            case 0:
                if (delta == 100) {
                    if (options[1] > 0) {
                        options[1] = 0;
                    } else {
                        options[1] = 64;
                    }
                } else if (delta > 0) {
                    if ((options[1] += 8) > 64) {
                        options[1] = 0;
                    }
                } else if ((options[1] -= 8) < 0) {
                    options[1] = 64;
                }

                if (options[1] == 0) {
                    options[0] = 0;
                } else {
                    options[0] = 1;
                }

                setSoundGain(options[1]);
                return;
        }
    }

    private static int getVolumeBarWidth() {
        return 44;
    }

    /**
     * Eight bars in w pixels; level*8>>6 bars are lit, e.g. 40 lights 5. Heights grow as
     * (bar+1)*(h-2)/9, at least 1, and the 8.8 slot width 44*256/8 gives 5-pixel slots with
     * 4-pixel bars.
     */
    private static void drawVolumeBars(int x, int y, int w, int h, int level) {
        int slotWidth = (w << 8) / 8;
        for (int bar = 0; bar < 8; bar++) {
            if (level * 8 >> 6 > bar) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            int barH;
            if ((barH = (bar + 1) * (h - 2) / 9) <= 0) {
                barH = 1;
            }

            graphics.fillRect(x + bar * (slotWidth >> 8), y + 1 + (h - 2) - barH, (slotWidth >> 8) - 1, barH);
        }
    }

    /**
     * First row whose score is strictly lower, so a tie ranks below the existing entry; -1 when
     * the score beats no row.
     */
    private static int findRank(int table, int score) {
        if (rankTable != table || scoreValues == null) {
            loadScores(table);
        }
        for (int i = 0; i < 10; i++) {
            if (score > scoreValues[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts a score into table and returns its row, or -1. Slot 0 allows any number of rows; a
     * non-zero slot keeps at most one row per slot and leaves a better existing row in place.
     */
    private static int addHighScore(int table, String name, int score, int extra, int slot, String label) {
        if (rankTable != table || scoreValues == null) {
            loadScores(table);
        }
        int result = -1;
        search:
        for (int pos = 0; pos < 10; pos++) {
            if (score > scoreValues[pos]) {
                if (slot == 0) {
                    // Rows pos..8 move down one in all five int fields and both string fields; row
                    // 9 falls off.
                    for (int row = 8; row >= pos; row--) {
                        for (int field = 0; field < 5; field++) {
                            scoreValues[row + 1 + 10 * field] = scoreValues[row + 10 * field];
                        }
                        for (int field = 0; field < 2; field++) {
                            playerNames[row + 1 + 10 * field] = playerNames[row + 10 * field];
                        }
                    }
                } else {
                    int oldPos = -1;
                    for (int row = 0; row < 10; row++) {
                        if (scoreValues[row + 40] == slot) {
                            oldPos = row;
                        }
                    }
                    if (oldPos == -1) {
                        for (int row = 8; row >= pos; row--) {
                            for (int field = 0; field < 5; field++) {
                                scoreValues[row + 1 + 10 * field] = scoreValues[row + 10 * field];
                            }
                            for (int field = 0; field < 2; field++) {
                                playerNames[row + 1 + 10 * field] = playerNames[row + 10 * field];
                            }
                        }
                    } else {
                        // The slot already has a better row, so nothing changes.
                        if (oldPos < pos) {
                            break search;
                        }
                        if (oldPos > pos) {
                            // Only rows between pos and the old row move down, overwriting the old
                            // row.
                            for (int row = oldPos - 1; row >= pos; row--) {
                                for (int field = 0; field < 5; field++) {
                                    scoreValues[row + 1 + 10 * field] = scoreValues[row + 10 * field];
                                }
                                for (int field = 0; field < 2; field++) {
                                    playerNames[row + 1 + 10 * field] = playerNames[row + 10 * field];
                                }
                            }
                        }
                    }
                }
                scoreValues[pos] = score;
                scoreValues[pos + 10] = pos;
                scoreValues[pos + 20] = extra;
                // Time in whole seconds, which fits an int.
                scoreValues[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
                scoreValues[pos + 40] = slot;
                playerNames[pos] = name;
                playerNames[pos + 10] = label == null ? "" : label;
                result = pos;
                break;
            }
        }
        if (result < 0) {
            return -1;
        }
        // Renumbers ranks: a row equal to the previous score shares its rank only when its slot is
        // non-zero; e.g. two 900s with slot 0 get ranks 1 and 2.
        int rank = 1;
        int last = -1;
        for (int row = 0; row < 10; row++) {
            if (scoreValues[row] == last && scoreValues[row + 40] != 0) {
                scoreValues[row + 10] = rank;
            } else {
                scoreValues[row + 10] = row + 1;
                rank = row + 1;
                last = scoreValues[row];
            }
        }
        saveHighScores();
        return result;
    }

    /**
     * Reads table from the record store "420<table>": 50 ints then 20 strings. A missing store is
     * filled with defaults and false is returned; a store that fails to parse still returns true.
     */
    private static boolean loadScores(int table) {
        byte[] data;
        if (scoreValues == null) {
            scoreValues = new int[50];
            playerNames = new String[20];
        }

        rankTable = table;

        if ((data = readRecord(new StringBuffer("420").append(rankTable).toString())) != null) {
            try {
                recordStream = new ByteArrayInputStream(data);
                dataReader = new DataInputStream(recordStream);
                for (int i = 0; i < scoreValues.length; i++) {
                    scoreValues[i] = dataReader.readInt();
                }
                for (int i = 0; i < playerNames.length; i++) {
                    playerNames[i] = dataReader.readUTF();
                }
                recordStream = null;
                dataReader = null;
                return true;
            } catch (Exception ignored) {
            }
            return true;
        }
        fillRankTable(table);
        return false;
    }

    private static boolean saveHighScores()
    {
        String recordName;

        // Nothing is saved before a table has been loaded or filled.
        if(rankTable < 0)
            return false;
        try
        {
            bufferStream = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(bufferStream);
            for(int i = 0; i < scoreValues.length; i++)
                dataWriter.writeInt(scoreValues[i]);
            for(int i = 0; i < playerNames.length; i++)
                dataWriter.writeUTF(playerNames[i]);
            byte data[] = bufferStream.toByteArray();
            bufferStream = null;
            dataWriter = null;

            recordName = new StringBuffer("420").append(rankTable).toString();
            return writeRecord(recordName, data);
        }catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Resets both tables to defaults and saves them, then restores rankTable's number.
     */
    private static void rebuildRankTables()
    {
        int savedTable = rankTable;
        for(int table = 0; table < 2; table++)
            fillRankTable(table);

        rankTable = savedTable;
    }

    /**
     * Defaults: ranks 1..10, scores from 14000 down to 5000, the blank name label and slot 0.
     */
    private static void fillRankTable(int table)
    {
        if(scoreValues == null)
        {
            scoreValues = new int[50];
            playerNames = new String[20];
        }
        rankTable = table;
        for(int rank = 0; rank < 10; rank++)
        {
            scoreValues[rank + 10] = rank + 1;
            scoreValues[rank] = defaultRankScore(table, rank);
            scoreValues[rank + 20] = getDefaultIndex();

            playerNames[rank] = getBlankLabel();
            scoreValues[rank + 40] = 0;
            scoreValues[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
            playerNames[rank + 10] = "";
        }

        saveHighScores();
    }

    /**
     * Drops the table arrays; the next use loads them again.
     */
    private static void clearRankTables()
    {
        if(scoreValues != null)
        {
            for(int i = 0; i < 20; i++)
                playerNames[i] = null;
            scoreValues = null;
            playerNames = null;
        }
    }

    /**
     * One line per row: '\024' starts a left-aligned line with rank and name, and '\025' puts the
     * score in a right-aligned second column.
     */
    private static String buildRankText(int table)
    {
        if(rankTable != table || scoreValues == null)
            loadScores(table);
        StringBuffer result = new StringBuffer();
        for(int rank = 0; rank < 10; rank++)
        {
            result.append('\024');
            result.append(scoreValues[rank + 10]);
            result.append(' ');
            result.append(playerNames[rank]);
            result.append('\025');
            result.append(scoreValues[rank]);
        }

        return result.toString();
    }

    // Breaks the text into lines of at most width pixels. '\024' starts a left-aligned line,
    // '\026' a centred one, '\025' a right-aligned part (a second column after a left-aligned label).
    private static void wrapText(int font, String text, int width, int height, boolean remember)
    {
        // Remembered parameters let run re-wrap a game text box after the menu reused the line
        // arrays.
        if(remember)
        {
            lastFont = font;
            pendingText = text;
            lastWidth = width;
            lastHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = Graphics.TOP | Graphics.HCENTER;
        // All 160 line slots are cleared, so lines left from a longer earlier text never show.
        for(int line = 0; line < 160; line++)
        {
            lineTexts[line] = null;
            lineTails[line] = null;
        }

        System.gc();
        wrapWidth = width;
        // e.g. a 132-pixel area with 12-pixel lines gives 11 lines per page.
        linesPerPage = height / fontHeight(font);
        if(linesPerPage < 1)
            linesPerPage = 1;
        lineCount = 0;
        String tabText = null;
        int tabPos = -1;
        boolean lineHasText = false;
        highlightParagraph = -1;
        int paragraph = 0;
        int lastTick = (int)System.currentTimeMillis();
        textWrapped = false;
        for(; pos < text.length(); pos++)
        {
            // keep the loading screen alive during long layouts
            if((!gameStarted || !inGame && gameStarted) && (int)(System.currentTimeMillis() - lastTick) > 250)
            {
                showLoading();
                lastTick = (int)System.currentTimeMillis();
            }
            boolean lineBreak = true;
            boolean backUp = false;
            int breakPos = pos;
            int nextAnchor = -1;
            char c;
            // A newline ends the line and starts a new paragraph; the control characters change
            // alignment or start a second column.
            if((c = text.charAt(pos)) == '\n')
                paragraph++;
            else if(c == '\024')
                nextAnchor = Graphics.TOP | Graphics.LEFT;
            else if(c == '\026')
                nextAnchor = Graphics.TOP | Graphics.HCENTER;
            else if(c == '\025')
            {
                // In a left-aligned line, the first '\025' stores the text so far as the label and
                // is then treated like a space in the width checks.
                if(anchor == (Graphics.TOP | Graphics.LEFT) && tabPos < 0)
                {
                    tabText = text.substring(lineStart + 1, pos);
                    tabPos = pos;
                    lineBreak = false;
                    c = ' ';
                } else
                {
                    nextAnchor = Graphics.TOP | Graphics.RIGHT;
                }
            } else
            {
                lineHasText = true;
                lineBreak = false;
            }
            // A control character before any text only changes the alignment and is skipped.
            if(!lineHasText && nextAnchor != -1)
            {
                anchor = nextAnchor;
                lineBreak = false;
                nextAnchor = -1;
                lineStart++;
            } else
            if(!lineBreak && stringWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth)
            {
                lineBreak = true;
                // Preferred break: at the column marker, putting the label alone and the value
                // right-aligned on the next line; then at the last space; otherwise inside the
                // word.
                if(tabPos >= 0)
                {
                    breakPos = tabPos;
                    tabPos = -1;
                    nextAnchor = Graphics.TOP | Graphics.RIGHT;
                } else
                if(lastSpace != -1)
                    breakPos = lastSpace;
                else
                {
                    // No space to break at: the line ends two characters back, and backUp makes
                    // those characters start the next line.
                    breakPos = pos - 1;
                    backUp = true;
                }
            }
            if(c == ' ')
                lastSpace = pos;
            // The last character always ends the final line.
            if(!lineBreak && pos == text.length() - 1)
            {
                lineBreak = true;
                breakPos = text.length();
            }
            if(lineBreak)
            {
                // A pending column marker makes a two-column line, flagged by the anchor -65535.
                if(tabPos >= 0)
                {
                    lineTexts[lineCount] = tabText;
                    lineTails[lineCount] = text.substring(tabPos + 1, breakPos);
                    lineAnchors[lineCount] = -65535;
                    tabPos = -1;
                } else
                {
                    lineTexts[lineCount] = text.substring(lineStart + 1, breakPos);
                    lineAnchors[lineCount] = anchor;
                }
                // Resuming from breakPos, the loop's pos++ skips the break character; e.g.
                // breaking "Hello world" at the space yields "Hello" and continues at 'w'.
                lineStart = breakPos;
                pos = breakPos;
                if(backUp)
                    lineStart--;
                lineCount++;
                lastSpace = -1;
                lineHasText = false;
                if(nextAnchor != -1)
                    anchor = nextAnchor;
                lineParagraphs[lineCount] = (byte)paragraph;
                int lineWidth;
                // Widest line so far; layoutTextBox resets it, so the value spans all wraps since
                // then.
                if((lineWidth = stringWidth(font, lineTexts[lineCount - 1])) > maxLineWidth)
                    maxLineWidth = lineWidth;
            }
        }

        pageCount = 0;
        // pageCount is lineCount / linesPerPage rounded up; e.g. 23 lines at 10 per page gives 3
        // pages.
        for(; pageCount * linesPerPage < lineCount; pageCount++);
        maxFirstLine = lineCount - linesPerPage;
        textWrapped = true;
        loadingBoxPending = false;
        System.gc();
    }

    /**
     * Draws one page starting at firstLine, with alignment applied inside wrapWidth and the line's
     * paragraph picking the colour.
     */
    private static void drawWrappedText(int font, int x, int y, int firstLine)
    {
        if(!textWrapped)
            return;
        int color = graphics.getColor();
        for(int line = firstLine; line < firstLine + linesPerPage && line < lineCount; line++)
        {
            if(line < 0 || line >= 160)
                continue;
            int anchor = lineAnchors[line];
            int lineX = x;
            boolean twoColumns = false;
            // Two-column lines draw the label left and the tail right-aligned at the far edge.
            if(anchor == -65535)
            {
                anchor = Graphics.TOP | Graphics.LEFT;
                twoColumns = true;
            }
            if((anchor & Graphics.HCENTER) != 0)
                lineX = x + (wrapWidth >> 1);
            if((anchor & Graphics.RIGHT) != 0)
                lineX = x + wrapWidth;
            if(lineParagraphs[line] == highlightParagraph)
                graphics.setColor(highlightColor);
            else
                graphics.setColor(color);
            drawText(font, lineTexts[line], lineX, y, anchor);
            if(twoColumns)
                drawText(font, lineTails[line], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
            y += fontHeight(font);
        }

        graphics.setColor(color);
    }

    /**
     * Wraps text inside a padded box, centres it vertically when it is shorter, then shrinks the
     * box to the text according to align. Vertical bits 4 and 8 apply only to a single page: both
     * centre the box on the text, 4 alone bottom-aligns it, 8 alone top-aligns it.
     */
    private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember)
    {
        maxLineWidth = 0;
        wrapText(font, text, width - (padX << 1), height - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        if((textHeight = lineCount * fontHeight(font)) < boxHeight)
            textY += (boxHeight >> 1) - (textHeight >> 1);
        if(align != 0)
        {
            if(pageCount == 1)
            {
                int spareY = height - (padY << 1) - textHeight;
                if((align & 4) != 0 && (align & 8) != 0)
                {
                    boxY += spareY >> 1;
                    boxHeight -= spareY;
                } else
                if((align & 4) != 0)
                {
                    textY = boxY + boxHeight - textHeight;
                    boxY = textY;
                    boxHeight = textHeight;
                } else
                if((align & 8) != 0)
                {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            // Horizontal bits trim the unused width: both centre the box on the widest line, 1
            // alone trims half from the left and 2 alone half from the right.
            int spareX = (width - (padX << 1)) - maxLineWidth;
            if((align & 1) != 0 && (align & 2) != 0)
            {
                boxX += spareX >> 1;
                boxWidth -= spareX;
            } else
            if((align & 1) != 0)
            {
                boxX += spareX >> 1;
                boxWidth -= spareX >> 1;
            } else
            if((align & 2) != 0)
                boxWidth -= spareX >> 1;
        }
        // Padding goes back around the shrunk box, and the text starts at the first line.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textFont = font;
        firstLine = 0;
    }

    // 1 pages down, 3 pages up; false when already at the end
    private static boolean scrollTextBox(int direction)
    {
        // Moving down is allowed while firstLine stays within one page past maxFirstLine, so the
        // last partial page can show; a failed move is undone.
        if(direction == 1)
        {
            firstLine += linesPerPage;
            if(firstLine > maxFirstLine + linesPerPage - 1)
            {
                firstLine -= linesPerPage;
                return false;
            }
        }
        if(direction == 3)
        {
            firstLine -= linesPerPage;
            if(firstLine < 0)
            {
                firstLine += linesPerPage;
                return false;
            }
        }
        return true;
    }

    /**
     * Blocking name entry on the game thread: loads the multi-tap letter tables from block 0 (51
     * letters, then 11 offsets) and runs its own clock, key and paint loop until confirm or
     * shutdown. inMenu routes keys to handleKeyInput and paint to drawNameEntry.
     */
    private static String enterText(String prompt, String initial, int inputType, int maxLength)
    {
        namePrompt = prompt;
        keyLetters = readBlock(0, 0, 51, null);
        keyLetterOffsets = readBlock(0, 51, 11, null);
        maxNameLength = maxLength;
        if(initial == null)
            playerNameInput = "";
        else
            playerNameInput = initial;
        charCycle = 0;
        inMenu = true;
        nameEntered = false;
        lastKeyIndex = -1;
        lastKeyTime = realTime;
        // The game flag is restored on return, so a finished game still counts as in game.
        boolean wasInGame = inGame;
        inGame = false;
        resetKeys();
        repaintPending = true;
        fullRedraw = true;
        while(!nameEntered && gameThread != null)
        {
            // Sleeps while hidden, leaving early on shutdown.
            while(hidden)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception ignored) { }
                if(gameThread == null)
                    break;
            }

            updateTimer();
            processKeys();
            if(gameThread == null)
                break;
            instance.requestRepaint();
            do
            {
                inputReceived = false;
                try
                {
                    Thread.yield();
                }
                catch(Exception ignored) { }
            }while(!canvasReady || inputReceived);
            repaintPending = false;
        }

        // Letter tables are dropped again; they are only needed while typing.
        keyLetters = null;
        keyLetterOffsets = null;
        inMenu = false;
        inGame = wasInGame;
        return playerNameInput;
    }

    private static void handleKeyInput(int key)
    {
        // Key 46 ends the current letter, so the next press of the same key adds a new one.
        if(matchesKey(key, 46))
        {
            lastKeyIndex = -1;
            return;
        }
        int keyIndex;
        if((keyIndex = keyToDigit(key)) != -1)
        {
            // pressing the same key again within a second cycles through its letters
            if(lastKeyIndex == keyIndex && realTime - lastKeyTime < 1000)
            {
                // keyLetterOffsets[d] to keyLetterOffsets[d+1] bound digit d's letters; e.g.
                // offsets 3 and 6 cycle keyLetters[3], [4] and [5].
                if(++charCycle == keyLetterOffsets[keyIndex + 1] - keyLetterOffsets[keyIndex])
                    charCycle = 0;
                if(playerNameInput.length() > 0)
                    playerNameInput = playerNameInput.substring(0, playerNameInput.length() - 1);
                playerNameInput += (char)keyLetters[keyLetterOffsets[keyIndex] + charCycle];
            } else
            if(lastKeyIndex != keyIndex || realTime - lastKeyTime >= 1000)
            {
                charCycle = 0;
                // A new letter at the length limit replaces the last character.
                if(playerNameInput.length() == maxNameLength)
                    playerNameInput = playerNameInput.substring(0, playerNameInput.length() - 1);
                playerNameInput += (char)keyLetters[keyLetterOffsets[keyIndex] + charCycle];
            }
            lastKeyTime = realTime;
            lastKeyIndex = keyIndex;
            return;
        }
        // Confirm ends entry even with an empty name.
        if(matchesKey(key, 262148))
        {
            nameEntered = true;
            return;
        }
        // 131089 (two codes from dataTable[17]) deletes the last character.
        if(matchesKey(key, 131089))
        {
            if(playerNameInput.length() > 0)
            {
                playerNameInput = playerNameInput.substring(0, playerNameInput.length() - 1);
                charCycle = 0;
                blinkOn = true;
            }
            lastKeyTime = realTime;
            lastKeyIndex = -1;
        }
    }

    private static int absValue(int x)
    {
        if (x < 0)
            return-x;

        return x;
    }

    /**
     * Non-negative pseudo-random int from a Random created on first use.
     */
    private static int nextRandomNonNegative()
    {
        if (random == null)
            random  = new Random();

        return absValue(random.nextInt());
    }

    /**
     * Builds a 512-entry table per full turn in 2^30 fixed point with a second-order recurrence
     * and reduces it to 2^precision scale; precision 14 gives values up to 16384. highHalf places
     * the first quarter from index 128, giving a sine; otherwise from 0, giving a cosine.
     */
    private static short[] buildSineTable(int precision, boolean highHalf)
    {
        short [] retVal = new short[512];
        int iMul, shf;
        shf = 30 - precision;

        iMul = ( highHalf ? 128 : 0);

        long   t1, t2, t3;

        t1 = 1073741824;
        t2 = 1073660973;

        retVal[iMul + 0] = (short)(t1 >> shf);
        retVal[iMul + 1] = (short)(t2 >> shf);

        // The recurrence fills indexes 2..127 of the first quarter from the two seeded values.
        for(int i = 2; i < 128; i++) {
            t3 = ((t2 * 2147321946) >> 30) - t1;

            retVal[iMul + i & 511] = (short)(t3 >> shf);

            t1 = t2;
            t2 = t3;
        }

        // Second quarter is the first mirrored with its sign flipped; the untouched middle entry
        // stays 0.
        for (int i = 127; i >= 0; i--)
            retVal[iMul + 256 - i & 511] = (short)(-retVal[iMul + i & 511]);

        // Second half is the first half negated, completing the turn.
        for (int i = 255; i > 0; i--)
            retVal[iMul + 256 + i & 511] = (short)(-retVal[iMul + i & 511]);

        return retVal;
    }

    /**
     * Width of s drawn with the digit sprites: each digit uses sprite 44+d's width, a dot 6, a
     * space 3, plus a 1-pixel gap after every non-space character except the last.
     * digitsWidth("77") sizes the left panel throughout the game layout.
     */
    private static int digitsWidth(String s)
    {
        char c = ' ';
        boolean space = false;
        int width = 0;
        for(int j = 0; j < s.length(); j++)
        {
            c = s.charAt(j);
            space = false;
            if(c == ' ')
                space = true;
            if(c >= '0' && c <= '9')
                width += getFrameWidth(44 + (c - 48));
            else
            if(c == '.')
                width += 6;
            else
            if(space)
                width += 3;
            if(!space)
                if(j < s.length() - 1)
                    width++;
        }

        return width;
    }

    // draws digits, spaces and dots with the number glyphs
    private static void drawDigits(String s, int x, int y, int anchor)
    {
        // Glyphs are drawn bottom-aligned, so a top anchor puts their bottom at y+8, VCENTER at
        // y+4 and BOTTOM at y.
        y += 8;
        char c = ' ';
        int glyph = 0;
        int width = digitsWidth(s);
        // Horizontal anchors shift x by the measured string width.
        if((anchor & Graphics.RIGHT) != 0)
            x -= width;
        else
        if((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        if((anchor & Graphics.BOTTOM) != 0)
            y -= 8;
        else
        if((anchor & Graphics.VCENTER) != 0)
            y -= 4;
        for(int i = 0; i < s.length(); i++)
        {
            glyph = -1;
            c = s.charAt(i);
            if(c >= '0' && c <= '9')
            {
                glyph = 44 + (c - 48);
                width = getFrameWidth(glyph);
            } else
            if(c == ' ')
            {
                x += 3;
            } else
            if(c == '.')
            {
                glyph = 54;
                width = 6;
            }
            if(glyph != -1)
            {
                drawRotated(glyph, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                x += width + 1;
            }
        }
    }

    /**
     * Mixes two colours, alpha 0..256 being the weight of 'to'. Red and blue are scaled together
     * in one int and green separately; e.g. alpha 128 from 0 to 0xff0000 gives 0x7f0000.
     */
    private static int blendColors(int from, int to, int alpha)
    {
        int j = 256 - alpha;
        from = (from & 0xff00ff) * j + (to & 0xff00ff) * alpha & 0xff00ff00 | (from & 0xff00) * j + (to & 0xff00) * alpha & 0xff0000;
        return from >> 8;
    }

    /**
     * Fills a rectangle in steps bands shading from fromColor to toColor, in 8.8 fixed point.
     * Bands are one pixel taller than their spacing so rounding leaves no gaps; e.g. height 208 in
     * 8 steps gives bands every 26 pixels, 27 high.
     */
    private static void fillGradientRect(int x, int y, int width, int height, int fromColor, int toColor, int steps)
    {
        // Rectangles entirely off screen or with negative size draw nothing.
        if(x >= 176 || x + width < 0 || y >= 208)
            return;
        if(y + height < 0 || width < 0 || height < 0)
            return;
        int stepY = (height << 8) / steps;
        int bandHeight = (stepY >> 8) + 1;
        int red = (fromColor >> 16) & 0xff;
        int green = (fromColor >> 8) & 0xff;
        int blue = fromColor & 0xff;
        int redStep = (((toColor >> 16) & 0xff) - red << 8) / steps;
        int greenStep = (((toColor >> 8) & 0xff) - green << 8) / steps;
        int blueStep = ((toColor & 0xff) - blue << 8) / steps;
        red <<= 8;
        green <<= 8;
        blue <<= 8;
        for(int bandY = y << 8; bandY < y + height << 8; bandY += stepY)
        {
            // Bands below the screen bottom stop the loop.
            if((bandY >> 8) >= 208)
                break;
            graphics.setColor((red << 8) & 0xff0000 | green & 0xff00 | (blue >> 8) & 0xff);
            graphics.fillRect(x, bandY >> 8, width, bandHeight);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }

    }

    /**
     * Maps the layer nibble (bits 24..27) to a type in the top nibble: 0 to 1, 2 to 4, 3 to 5, 4
     * to 2 and 5 to 3; any other layer gives -1.
     */
    private static int encodeTypeBits(int i)
    {
        int value = -1;

        switch (i & 251658240) {
            case 0:
                value = 268435456;
                break;
            case 33554432:
                value = 1073741824;
                break;
            case 50331648:
                value = 1342177280;
                break;
            case 67108864:
                value = 536870912;
                break;
            case 83886080:
                value = 805306368;
                break;
        }
        return value;
    }

    /**
     * Reverse of encodeTypeBits: top nibble 1, 2, 3, 4, 5 give layers 0, 4, 5, 2, 3, and anything
     * else layer 1.
     */
    private static int decodeTypeBits(int i)
    {
        int value = 0;

        switch (i & 0xf0000000) {
            case 268435456:
                value = 0;
                break;
            case 536870912:
                value = 67108864;
                break;
            case 805306368:
                value = 83886080;
                break;
            case 1073741824:
                value = 33554432;
                break;
            case 1342177280:
                value = 50331648;
                break;
            default:
                value = 16777216;
                break;
        }
        return value;
    }

    /**
     * Swaps top-nibble types 2 and 4, and 3 and 5; other values give -1.
     */
    private static int rotateTypeBits(int i)
    {
        int value = -1;

        switch (i) {
            case 536870912:
                value = 1073741824;
                break;
            case 805306368:
                value = 1342177280;
                break;
            case 1073741824:
                value = 536870912;
                break;
            case 1342177280:
                value = 805306368;
                break;
        }
        return value;
    }

    /**
     * Used by tryPlacePiece, where true makes the placement fail: false for an empty piece cell,
     * true when the board cell's layer is 1, false when the layer encodes type 1, otherwise true
     * when the encoded board type differs from the piece cell's type.
     */
    private static boolean isTypeCompatible(int i, int j)
    {
        if(i == 0)
            return false;
        int k = 0;
        if((j & 251658240) == 16777216)
            return true;
        if((k = encodeTypeBits(j)) == 0x10000000)
            return false;
        return k != (i & 0xf0000000);
    }

    /**
     * Marks element state as flashing from now; updateTimers clears it after 400 ms.
     */
    private static void flashElement(int state) {
        errorFlashTime = gameClock;
        errorFlashElement = state;
    }

    /**
     * Elements 1 and 2 also play the error sound.
     */
    private static void flashError(int state) {
        if(state == 2 || state == 1)
            playSound(13, 1);
        flashElement(state);
    }

    // inserts a dot between each group of three digits
    private static String formatWithDots(int value)
    {
        // e.g. 1234567 becomes "1.234.567"; digits are prepended right to left with a dot after
        // every third except the last.
        String digits = new StringBuffer().append(value).toString();
        String result = "";
        int length = digits.length();
        for(int i = 0; i < length; i++)
        {
            result = digits.charAt(length - i - 1) + result;
            if(i % 3 == 2 && i < length - 1)
                result = "." + result;
        }

        return result;
    }

    /**
     * Copies length ints from src at srcPos to dst at dstPos, element by element.
     */
    private static void copyIntArray(int[] src, int srcPos, int[] dst, int dstPos, int length)
    {
        for(int i = srcPos; i < srcPos + length; i++)
            dst[dstPos + i - srcPos] = src[i];
    }

    /**
     * Inclusive range; e.g. (10, 20) yields one of 11 values.
     */
    private static int randomInRange(int min, int max)
    {
        return min + (nextRandomNonNegative() % ((max - min) + 1));
    }

    private static int maxInt(int a, int b) 
    {
        int max = a;

        if(max < b)
            max = b;

        return max;
    }

    private static int minInt(int a, int b) 
    {
        int min = a;

        if(min > b)
            min = b;

        return min;
    }

    /**
     * Returns a new array of length entries, each set to value.
     */
    private static int[] newFilledIntArray(int length, int value) {
        int[] retVal = new int[length];

        for(int i = 0; i < retVal.length; i++) {
            retVal[i] = value;
        }

        return retVal;
    }

    /**
     * Starts a game clock run from playTime, unpaused.
     */
    private static void beginFrame()
    {
        clockPaused = false;
        gameClock = playTime;
        clockStep = frameDelta;
    }

    private static void updateFrameStep()
    {
        // The step is capped at 150 ms, so a long frame advances game timers by no more than that.
        if(!clockPaused)
        {
            clockStep = minInt(frameDelta, 150);
            gameClock += clockStep;
        } else
        {
            clockStep = 0;
        }
    }

    /**
     * During loading: after 200 ms without a paint the next intro paint clears the screen, and
     * after 100 ms a paint is forced and the time noted.
     */
    private static void updateIntroTimer() 
    {
        if ( (realTime - introLastPaint) >= 200 ) {
            introClear = true;
        }

        if ( (realTime - introLastPaint) >= 100 ) {
            waitForPaint();
            introLastPaint = realTime;
        }
    }

    /**
     * Intro and loading view: a background, the loading text once active, and a bar that grows
     * across 88 pixels in 3000 ms and restarts; e.g. 1500 ms gives 44 pixels.
     */
    private static void drawIntroScreen()
    {
        // Once active and past the first second the background is only repainted when flagged, so
        // the bar is drawn on top of the previous frame.
        if ( isActive && realTime >= 1000) {
            if ( introClear) {
                introAnimStart = realTime;
                graphics.setColor(0x224411);
                graphics.fillRect(0, 0, 176, 208);
                introClear = false;
            }
        }
        else {
            graphics.setColor(0x224411);
            graphics.fillRect(0, 0, 176, 208);
        }

        introBarWidth = 88 * (realTime - introAnimStart) / 3000;

        if ( introBarWidth >= 88)
        {
            introBarWidth = 0;
            introAnimStart = realTime;
        }

        // draw the title
        if(isActive)
        {
            graphics.setColor(0xBBCC44);
            textOutlineColor = 0;
            drawText(1024, labels[18], 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Bar height follows the font, at most 26 pixels.
        int k = minInt(fontHeight(1024), 26);

        graphics.setColor(0x995533);
        graphics.drawRect(0 + 43, 105, 90, k);

        graphics.setColor(0);
        graphics.drawRect(44, 106, 88, k - 2);
        graphics.fillRect(44, 106, 88, k - 2);

        graphics.setColor(0xBBCC44);
        graphics.fillRect(45, 107, introBarWidth, k - 3);
    }

    /**
     * Default scores for either table: rank 0 gets 14000, each lower rank 1000 less.
     */
    private static int defaultRankScore(int i, int j)
    {
        if(i == 0)
            return 5000 + (9 - j) * 1000;
        return 5000 + (9 - j) * 1000;
    }

    private static String getBlankLabel()
    {
        return labels[44];
    }

    private static int getDefaultIndex()
    {
        return 0;
    }

    /**
     * One formatted line per row from labels[61], with %1 the rank, %2 the name (the blank label
     * when null) and %3 the score with dots.
     */
    private static String buildInfoText()
    {
        StringBuffer result = new StringBuffer();
        String format = labels[61];
        int i = 10;
        for(int j = 0; j < i; j++)
        {
            String name = playerNames[j];
            if(name == null)
                name = labels[44];
            result.append(formatString(format, new String[] {
                (new StringBuffer()).append(scoreValues[j + 10]).toString(), name, formatWithDots(scoreValues[j])
            }));
        }

        return result.toString();
    }

    /**
     * Adds the finished game's score with slot 0, so repeated scores each get a row.
     */
    private static int addToHighScores()
    {
        return addHighScore(highScoreTable, playerName, score, 0, 0, null);
    }

    // Draws a filled triangle over a black shadow offset by one pixel.
    private static void drawShadowedTriangle(int x1, int y1, int x2, int y2, int x3, int y3, boolean fill)
    {
        // Shadow one pixel left and one down.
        graphics.setColor(0x000000);
        fillTriangle(x1 - 1, y1 + 1, x2 - 1, y2 + 1, x3 - 1, y3 + 1);
        if(fill) {
            graphics.setColor(0xffffff);
        } else {
            graphics.setColor(0xffffff);
        }
        fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Draws the five option rows; the row equal to cur gets arrow markers on both sides.
    private static void drawSetupRows(int cur)
    {
        // Row 1
        if(cur == 1) {
            // Left marker: a triangle whose tip is half a line height further out than its base,
            // 16 pixels left of the centred text.
            drawShadowedTriangle(
                88 - (stringWidth(1024, modeText) >> 1) - 16 - (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1) + (fontHeight(0) >> 1),
                88 - (stringWidth(1024, modeText) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1),
                88 - (stringWidth(1024, modeText) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1) + fontHeight(0),
                true);
            drawShadowedTriangle(
                88 + (stringWidth(1024, modeText) >> 1) + 16 + (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1) + (fontHeight(0) >> 1),
                88 + (stringWidth(1024, modeText) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1),
                88 + (stringWidth(1024, modeText) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1) + fontHeight(0),
                true);
        }
        // Rows before cur use the done colour, row cur is white, and later rows are dimmed.
        if(1 < cur) {
            graphics.setColor(0xbbcc44);
            textOutlineColor = 0x110000;
            // Row tops step by a line plus one pixel from the list top; with a 12-pixel font they
            // are 60, 73, 86, 99 and 112.
            drawText(1024, modeText, 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10, Graphics.TOP | Graphics.HCENTER);
        } else if(1 == cur) {
            graphics.setColor(0xffffff);
            textOutlineColor = 0x110000;
            drawText(1024, modeText, 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(0x666633);
            textOutlineColor = 0x110000;
            drawText(1024, modeText, 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10, Graphics.TOP | Graphics.HCENTER);
        }
        // Row 2
        if(cur == 2) {
            drawShadowedTriangle(
                88 - (stringWidth(1024, labels[difficultyLabel]) >> 1) - 16 - (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + (fontHeight(0) >> 1),
                88 - (stringWidth(1024, labels[difficultyLabel]) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1),
                88 - (stringWidth(1024, labels[difficultyLabel]) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + fontHeight(0),
                true);
            drawShadowedTriangle(
                88 + (stringWidth(1024, labels[difficultyLabel]) >> 1) + 16 + (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + (fontHeight(0) >> 1),
                88 + (stringWidth(1024, labels[difficultyLabel]) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1),
                88 + (stringWidth(1024, labels[difficultyLabel]) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + fontHeight(0),
                true);
        }
        if(2 < cur) {
            graphics.setColor(0xbbcc44);
            textOutlineColor = 0x110000;
            drawText(1024, labels[difficultyLabel], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1, Graphics.TOP | Graphics.HCENTER);
        } else if(2 == cur) {
            graphics.setColor(0xffffff);
            textOutlineColor = 0x110000;
            drawText(1024, labels[difficultyLabel], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(0x666633);
            textOutlineColor = 0x110000;
            drawText(1024, labels[difficultyLabel], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1, Graphics.TOP | Graphics.HCENTER);
        }
        // Row 3
        if(cur == 3) {
            drawShadowedTriangle(
                88 - (stringWidth(1024, levelText) >> 1) - 16 - (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + (fontHeight(0) >> 1),
                88 - (stringWidth(1024, levelText) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0,
                88 - (stringWidth(1024, levelText) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + fontHeight(0),
                true);
            drawShadowedTriangle(
                88 + (stringWidth(1024, levelText) >> 1) + 16 + (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + (fontHeight(0) >> 1),
                88 + (stringWidth(1024, levelText) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0,
                88 + (stringWidth(1024, levelText) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + fontHeight(0),
                true);
        }
        if(3 < cur) {
            graphics.setColor(0xbbcc44);
            textOutlineColor = 0x110000;
            drawText(1024, levelText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1 + 0,
                Graphics.TOP | Graphics.HCENTER);
        } else if(3 == cur) {
            graphics.setColor(0xffffff);
            textOutlineColor = 0x110000;
            drawText(1024, levelText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1 + 0,
                Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(0x666633);
            textOutlineColor = 0x110000;
            drawText(1024, levelText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1 + 0,
                Graphics.TOP | Graphics.HCENTER);
        }
        // Row 4
        if(cur == 4) {
            drawShadowedTriangle(
                88 - (stringWidth(1024, tipText) >> 1) - 16 - (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + (fontHeight(0) >> 1),
                88 - (stringWidth(1024, tipText) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0,
                88 - (stringWidth(1024, tipText) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + fontHeight(0),
                true);
            drawShadowedTriangle(
                88 + (stringWidth(1024, tipText) >> 1) + 16 + (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + (fontHeight(0) >> 1),
                88 + (stringWidth(1024, tipText) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0,
                88 + (stringWidth(1024, tipText) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + fontHeight(0),
                true);
        }
        if(4 < cur) {
            graphics.setColor(0xbbcc44);
            textOutlineColor = 0x110000;
            drawText(1024, tipText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + 0, Graphics.TOP | Graphics.HCENTER);
        } else if(4 == cur) {
            graphics.setColor(0xffffff);
            textOutlineColor = 0x110000;
            drawText(1024, tipText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + 0, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(0x666633);
            textOutlineColor = 0x110000;
            drawText(1024, tipText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + 0, Graphics.TOP | Graphics.HCENTER);
        }
        // Row 5
        if(5 < cur) {
            graphics.setColor(0xbbcc44);
            textOutlineColor = 0x110000;
            drawText(1024, labels[49], 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + fontHeight(0) + 1 + 0, Graphics.TOP | Graphics.HCENTER);
        } else if(5 == cur) {
            graphics.setColor(0xffffff);
            textOutlineColor = 0x110000;
            drawText(1024, labels[49], 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + fontHeight(0) + 1 + 0, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.setColor(0x666633);
            textOutlineColor = 0x110000;
            drawText(1024, labels[49], 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + fontHeight(0) + 1 + 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void autoAdvance() {

        if(gameTime - arrowPressTime >= 100) {
            if(isKeyDown(0x20013)) {
                leftArrowPressed = true;
            }
            arrowPressTime = realTime;
            startLevel--;
            if(startLevel < -1)
                startLevel = maxLevel;
            else if(isKeyDown(0x20015))
                leftArrowPressed = false;
            arrowPressTime = realTime;
            startLevel++;
            if(startLevel > maxLevel)
                startLevel = -1;
        }
    }

    private static void resetHighScoreTable()
    {
        highScoreTable = -1;
    }

    /**
     * Builds the tip text: labels[65] or labels[66] with a random number 10..20 in place of %1.
     */
    private static void pickTip() {
        arrowPressTime = 0;
        leftArrowPressed = false;
        edgeTop = 0;
        inSubmenu = false;
        tipNumber = randomInRange(10, 20);
        tipIndex = randomInRange(0, 1);
        tipText = replaceArg(labels[65 + tipIndex], (new StringBuffer()).append(tipNumber).toString(), 1);
    }

    /**
     * The mode page always starts at the first mode; refreshing the level range follows from that.
     */
    private static void resetModePage() {
        arrowPressTime = 0;
        leftArrowPressed = false;
        edgeTop = 0;
        plainModeChosen = true;
        modeText = plainModeChosen ? labels[37] : labels[38];
        refreshLevelRange();
    }

    /**
     * Start level is -1 (the tutorial) until the tutorial has been skipped, then the last level
     * chosen for the mode. The maximum is the highest level reached in the mode; easy caps it at 6
     * and pulls the start level down to it.
     */
    private static void refreshLevelRange() {
        arrowPressTime = 0;
        leftArrowPressed = false;
        edgeTop = 0;
        if(!skipTutorial) {
            startLevel = -1;
        } else {
            startLevel = plainModeChosen ? options[5] : options[6];
        }
        levelText = formatLevel();
        maxLevel = plainModeChosen ? options[3] : options[4];
        if(difficulty == 0)
            if(maxLevel >= 7)
            {
                maxLevel = 6;
                if(startLevel > maxLevel)
                {
                    startLevel = maxLevel;
                    levelText = formatLevel();
                }
            } else
            if(startLevel > maxLevel)
            {
                startLevel = maxLevel;
                levelText = formatLevel();
            }
    }

    /**
     * -1 shows labels[20]; others show the 1-based number, e.g. 0 gives "1".
     */
    private static String formatLevel() {
        if(startLevel == -1)
            return labels[20];
        else
            return (new StringBuffer()).append(startLevel + 1).toString();
    }

    /**
     * Difficulty page starts at 1 with its label 63.
     */
    private static void resetDifficultyPage() {
        arrowPressTime = 0;
        leftArrowPressed = false;
        edgeTop = 0;
        difficulty = 1;
        difficultyLabel = 63;
        refreshLevelRange();
    }

    // Last set-up page: select or down starts the game with the chosen mode, difficulty and level.
    private static void handleStartInput(int key) {
        // 0x2b and 0x20017 (two codes from dataTable[23]) go back; 0x40004 and 0x20019 (two codes
        // from dataTable[25]) start.
        if(matchesKey(key, 0x2b) || matchesKey(key, 0x20017))
        {
            runCommand(12, 1);
            return;
        }
        if(matchesKey(key, 0x40004) || matchesKey(key, 0x20019))
        {
            // The tutorial entry starts at level 0 with the tutorial enabled.
            if(startLevel < 0)
                skipTutorial = false;
            level = startLevel < 0 ? 0 : startLevel;
            continuingGame = false;
            exitRequested = true;
        }
    }

    /**
     * Set-up page titles plus all rows, with row 5 as the current one.
     */
    private static void drawStartPage() {
        graphics.setColor(0xeedd66);
        textOutlineColor = 0x110000;
        drawText(1024, labels[59], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
        drawSetupRows(5);
        // Soft-key colours follow the same highlight sets as drawSoftKeys.
        graphics.setColor(softKeyHighlight ? softKeyStyle == 0 ? 0x667799 : softKeyStyle == 1 ? 0x5a514d : 0x999933 : 0xbbcc44);
        textOutlineColor = softKeyHighlight ? softKeyStyle == 0 ? 0x223333 : softKeyStyle == 1 ? 0x302b2a : 0x446611 : 0x110000;
        drawSoftKeys(4, 5);
    }

    /**
     * Steps forward and wraps from 2 to 0, keeping the label in step.
     */
    private static void nextDifficulty() {
        difficulty++;
        difficultyLabel++;
        if(difficulty > 2)
        {
            difficulty = 0;
            difficultyLabel = 62;
        }
    }

    /**
     * Steps back and wraps from 0 to 2.
     */
    private static void previousDifficulty() {
        difficulty--;
        difficultyLabel--;
        if(difficulty < 0)
        {
            difficulty = 2;
            difficultyLabel = 64;
        }
    }

    private static void drawModePage() {
        graphics.setColor(0xeedd66);
        textOutlineColor = 0x110000;
        drawText(1024, labels[56], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
        drawSetupRows(1);
        graphics.setColor(softKeyHighlight ? softKeyStyle == 0 ? 0x667799 : softKeyStyle == 1 ? 0x5a514d : 0x999933 : 0xbbcc44);
        textOutlineColor = softKeyHighlight ? softKeyStyle == 0 ? 0x223333 : softKeyStyle == 1 ? 0x302b2a : 0x446611 : 0x110000;
        drawSoftKeys(4, 5);
    }

    private static void drawDifficultyPage() {
        graphics.setColor(0xeedd66);
        textOutlineColor = 0x110000;
        drawText(1024, labels[57], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
        drawSetupRows(2);
        graphics.setColor(softKeyHighlight ? softKeyStyle == 0 ? 0x667799 : softKeyStyle == 1 ? 0x5a514d : 0x999933 : 0xbbcc44);
        textOutlineColor = softKeyHighlight ? softKeyStyle == 0 ? 0x223333 : softKeyStyle == 1 ? 0x302b2a : 0x446611 : 0x110000;
        drawSoftKeys(4, 5);
    }

    private static void drawLevelPage() {
        graphics.setColor(0xeedd66);
        textOutlineColor = 0x110000;
        drawText(1024, labels[58], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), Graphics.TOP | Graphics.HCENTER);
        drawSetupRows(3);
        graphics.setColor(softKeyHighlight ? softKeyStyle == 0 ? 0x667799 : softKeyStyle == 1 ? 0x5a514d : 0x999933 : 0xbbcc44);
        textOutlineColor = softKeyHighlight ? softKeyStyle == 0 ? 0x223333 : softKeyStyle == 1 ? 0x302b2a : 0x446611 : 0x110000;
        drawSoftKeys(4, 5);
    }

    /**
     * Back or a locked page returns a page; confirm moves to difficulty; left or right toggles the
     * mode, which also switches colour mode and cell size.
     */
    private static void handleModeInput(int key) {
        if(!matchesKey(key, 0x2b) && !isLocked)
        {
            if(!matchesKey(key, 0x40004) && !matchesKey(key, 0x20019) && !fireHeld)
            {
                if(!matchesKey(key, 0x20013) && !matchesKey(key, 0x20015))
                    return;
                boolean leftPressed = false;
                if(matchesKey(key, 0x20013))
                    leftPressed = true;
                leftArrowPressed = leftPressed;
                arrowPressTime = realTime;
                plainModeChosen = !plainModeChosen;
                modeText = plainModeChosen ? labels[37] : labels[38];
                if(plainModeChosen)
                {
                    colorMode = false;
                    cellSize = 8;
                } else
                {
                    colorMode = true;
                    cellSize = 16;
                }
                refreshLevelRange();
                return;
            }
            pushPage(15);
            return;
        }
        runCommand(12, 1);
    }

    /**
     * Left and right step the difficulty and re-clamp the levels; confirm stores it in
     * selectedMode and moves to the level page.
     */
    private static void handleDifficultyInput(int key) {
        if(!matchesKey(key, 0x2b) && !matchesKey(key, 0x20017) && !isLocked && !isBusy)
        {
            if(!matchesKey(key, 0x40004) && !matchesKey(key, 0x20019) && !fireHeld)
            {
                if(!matchesKey(key, 0x20013))
                {
                    if(!matchesKey(key, 0x20015))
                        return;
                    leftArrowPressed = false;
                    arrowPressTime = realTime;
                    nextDifficulty();
                    refreshLevelRange();
                    return;
                }
                leftArrowPressed = true;
                arrowPressTime = realTime;
                previousDifficulty();
                refreshLevelRange();
                return;
            }
            selectedMode = difficulty;
            pushPage(16);
            return;
        }
        runCommand(12, 1);
    }

    /**
     * Left and right step the start level with wrap between -1 and maxLevel; leaving either way
     * stores the choice for the current mode and saves options.
     */
    private static void handleLevelInput(int key) {
        if(!matchesKey(key, 0x2b) && !matchesKey(key, 0x20017) && !isLocked && !isBusy)
        {
            if(!matchesKey(key, 0x40004) && !matchesKey(key, 0x20019) && !fireHeld)
            {
                if(!matchesKey(key, 0x20013) && !matchesKey(key, 0x20015))
                    return;
                if(!matchesKey(key, 0x20013))
                {
                    leftArrowPressed = false;
                    arrowPressTime = realTime;
                    startLevel++;
                    if(startLevel > maxLevel)
                        startLevel = -1;
                } else
                {
                    leftArrowPressed = true;
                    arrowPressTime = realTime;
                    startLevel--;
                    if(startLevel < -1)
                        startLevel = maxLevel;
                }
                levelText = formatLevel();
                return;
            }
            if(!colorMode)
                options[5] = (byte)startLevel;
            else
                options[6] = (byte)startLevel;
            saveOptions();
            pushPage(17);
            return;
        }
        if(!colorMode)
            options[5] = (byte)startLevel;
        else
            options[6] = (byte)startLevel;
        saveOptions();
        runCommand(12, 1);
    }

  // counts the columns of a picture that are filled from the left
  private static void updateFilledColumns(int picture, boolean recount) {
    // Counts columns from the left that have no open cell. Plain cells are open when 1, colour
    // cells when their layer is not 1. Without recount the count resumes from the stored value.
    int pictureId = levelData[placementOffset + picture * 5];
    int offset;
    int cellsStart = (offset = pictureOffsets[pictureId]) + 3;
    int width = levelData[offset + 1];
    int height = levelData[offset + 2];
    int filled = 0;
    int start = 0;
    if (!recount) {
      start = filledColumns[picture];
    }
    for (int column = start; column < width; column++) {
      int open = 0;
      for (int row = 0; row < height; row++) {
        int cell = levelData[cellsStart + row * width + column];
        if (!colorMode) {
          if (cell == 1) {
            open = 1;
            break;
          }
        } else if ((0xf000000 & cell) != 16777216) {
          open = 1;
          break;
        }
      }
      if (open != 0) {
        break;
      }
      filled++;
    }
    // Only new full columns act; the count is stored and either the view scrolls on or the picture
    // is complete.
    if (filled > 0) {
      int columns = start + filled;
      filledColumns[picture] = columns;
      if (columns < width) {
        // The current picture scrolls right by the new columns when no scroll runs and the attack
        // phase has not begun.
        if (picture == currentPicture && (attackStartPicture == -1 || currentPicture < attackStartPicture) && scrollTarget == scrollColumn) {
          startScroll(2, scrollColumn + filled);
        }
      } else {
        //picture complete: hand out its bonus
        int bonus;
        // Bonus 1 and 2 add 5..20 tools, 3 adds 50 points, 4 bursts the visible tray slots; 5 has
        // its own sound.
        if ((bonus = pictureBonuses[picture]) != 0) {
          switch (bonus) {
            case 1:
              boardToolCount += randomInRange(5, 20);
              break;
            case 2:
              trayToolCount += randomInRange(5, 20);
              break;
            case 3:
              addScore(50);
              break;
            default:
              break;
          }
          if (bonus == 5) {
            playSound(8, 1);
          } else {
            playSound(7, 1);
          }
          if (bonus == 4) {
            burstVisibleSlots();
          }
        }
        // More placements left: 100 points and state 4. Easy from level 6 on or level 13 and above
        // finish the game (state 9). Other levels score 250 and scroll back to column 0 before the
        // level-complete state 5.
        if (currentPicture + picturesAhead < placementCount - 1) {
          addScore(100);
          completePicture(picture);
          requestState(4);
        } else if (difficulty == 0 && level >= 6) {
          completeTime = gameClock;
          completedPicture = picture;
          requestState(9);
        } else if (level < 13) {
          addScore(250);
          completeTime = gameClock;
          completedPicture = picture;
          if (scrollColumn > 0) {
            startScroll(5, 0);
          } else {
            requestState(5);
          }
        } else {
          completeTime = gameClock;
          completedPicture = picture;
          addScore(250);
          requestState(9);
        }
      }
      return;
    }
    // A recount that finds no full column resets the stored count to 0.
    if (recount) {
      filledColumns[picture] = start;
    }
  }

  // fills the single cell under the cursor
  private static boolean fillCursorCell() {
    int picture;
    if ((picture = findPictureAtCursor()) == -1) {
      return false;
    }
    // Plain mode only fills an empty cell (1); the fill is stored like a placed piece: shape id 2
    // with frame 2 or 1 by checkerboard parity, e.g. row 0, column 0 gives 2 | 32 = 34.
    int pictureId = levelData[placementOffset + picture * 5];
    int offset;
    int cellsStart = (offset = pictureOffsets[pictureId]) + 3;
    int width = levelData[offset + 1];
    int pictureX = levelData[placementOffset + picture * 5 + 1];
    int pictureY = levelData[placementOffset + picture * 5 + 2];
    int column = scrollColumn + cursorX - pictureX;
    int row = cursorY - pictureY;
    int index = cellsStart + row * width + column;
    int cell = levelData[index];
    if (!colorMode) {
      if (cell != 1) {
        return false;
      }
      int evenRow = 0;
      if ((row & 1) != 1) {
        evenRow = 1;
      }
      int evenColumn = 0;
      if ((column & 1) != 1) {
        evenColumn = 1;
      }
      //checkerboard shade
      int shade = evenRow == evenColumn ? 32 : 16;
      levelData[index] = 2 | shade;
      updateFilledColumns(picture, false);
      return true;
    }
    if ((0xf000000 & cell) != 16777216) {
      int layer = 0xf000000 & cell;
      int shade = 0;
      // Colour mode: layer 0 becomes layer 2, any of layers 2..5 becomes layer 1, each with its
      // own frame bits; a cell already at layer 1 is not changed and false is returned.
      switch (layer) {
        case 0:
          layer = 33554432;
          shade = 16;
          break;
        case 33554432:
          layer = 16777216;
          shade = 48;
          break;
        case 50331648:
          layer = 16777216;
          shade = 64;
          break;
        case 67108864:
          layer = 16777216;
          shade = 16;
          break;
        case 83886080:
          layer = 16777216;
          shade = 32;
          break;
        default:
          break;
      }
      // When the low slot already holds a piece (id 2..14) the fill goes into the upper slot, so
      // marker and frame move up eight bits.
      int marker = (0xf & cell) <= 14 && (0xf & cell) >= 2 ? 512 : 2;
      if ((0xf & cell) <= 14 && (0xf & cell) >= 2) {
        shade <<= 8;
      }
      levelData[index] = 0xf0ffffff & cell | layer | marker | shade;
      updateFilledColumns(picture, false);
      return true;
    }
    return false;
  }

  // index of the visible picture under the cursor, or -1
  private static int findPictureAtCursor() {
    // Only active placements that reach into the visible 20 or 10 columns are searched, and the
    // first one containing the cursor wins.
    int range = !colorMode ? 20 : 10;
    for (int picture = 0; picture < placementCount; picture++) {
      int pictureId = levelData[placementOffset + picture * 5];
      int pictureX = levelData[placementOffset + picture * 5 + 1];
      int state = levelData[placementOffset + picture * 5 + 3];
      int offset = pictureOffsets[pictureId];
      int pictureY = levelData[placementOffset + picture * 5 + 2];
      int width = levelData[offset + 1];
      int height = levelData[offset + 2];
      if (state == 0 && (pictureX + width >= scrollColumn && pictureX <= scrollColumn + range)
          && (scrollColumn + cursorX >= pictureX && scrollColumn + cursorX < pictureX + width && cursorY >= pictureY && cursorY < pictureY + height)) {
        return picture;
      }
    }
    return -1;
  }

  // takes the piece covering the given cell off the picture, returns its shape id or -1
  private static int removePieceAt(int picture, int column, int row) {
    // Plain: 1 is empty and -1 a covered cell without the shape id. Colour: neither slot holds an
    // id 2..14. Such cells have no piece to remove.
    int cellsStart = pictureOffsets[levelData[placementOffset + picture * 5]] + 3;
    int width = levelData[pictureOffsets[levelData[placementOffset + picture * 5]] + 1];
    int cellIndex = row * width + column;
    int cell = levelData[cellsStart + cellIndex];
    if (!colorMode && (cell == 1 || cell == -1)
        || colorMode && ((0xf & cell) > 14 || (0xf & cell) < 2) && ((0xf00 & cell) >> 8 > 14 || (0xf00 & cell) >> 8 < 2)) {
      return -1;
    }
    int shapeId = 0xf & cell;
    int rotation = (0xf0 & cell) >> 4;
    PieceShape shape;
    int shapeSize;
    // The cell holds shape id (bits 0..3) and frame (bits 4..7); the frame picks which rotation's
    // grid to walk.
    int frameStart = (shapeSize = (shape = pieceShapes[shapeId]).width * shape.height) * (rotation - 1);
    // The anchor leads from the cell holding the id to the top-left of the piece grid.
    int start = cellIndex + shape.anchorX[rotation - 1] + shape.anchorY[rotation - 1] * width;
    int step = 0;
    int target = start;
    int source = frameStart;
    while (step < shapeSize) {
      int pieceCell;
      if ((pieceCell = shape.cells[source]) != 0) {
        // Plain cells go back to empty; colour cells get their layer restored, and the hit cell
        // first drops its low slot.
        if (!colorMode) {
          levelData[cellsStart + target] = 1;
        } else {
          int boardCell = levelData[cellsStart + target];
          if (target == cellIndex) {
            boardCell = restoreCellLayer(boardCell);
          }
          levelData[cellsStart + target] = restoreCellColor(pieceCell, boardCell);
        }
      }
      // After each piece row the board index skips to the next picture row.
      if ((step + 1) % shape.width == 0) {
        target += width - shape.width + 1;
      } else {
        target++;
      }
      step++;
      source++;
    }
    updateFilledColumns(picture, true);
    return shapeId;
  }

  /**
   * Undoes tryPlacePiece's layer write: a layer equal to the piece type shifted down came from an
   * empty cell and returns to 0; layer 1 gets back the layer that matches the piece type, 2 to 4,
   * 3 to 5, 4 to 2 and 5 to 3.
   */
  private static int restoreCellColor(int pieceCell, int boardCell) {
    int layer = 0xf000000 & boardCell;
    int result = 0xf0ffffff & boardCell;
    if (layer == (0xf0000000 & pieceCell) >> 4) {
      result |= 0;
    } else {
      switch (0xf0000000 & pieceCell) {
        case 536870912:
          result |= 0x4000000;
          break;
        case 805306368:
          result |= 0x5000000;
          break;
        case 1073741824:
          result |= 0x2000000;
          break;
        case 1342177280:
          result |= 0x3000000;
          break;
        default:
          break;
      }
    }
    return result;
  }

  /**
   * If the upper slot holds a piece it moves into the low byte and the upper byte clears;
   * otherwise the low byte clears. E.g. 0x01002312 becomes 0x01000023.
   */
  private static int restoreCellLayer(int cell) {
    int result;
    if ((0xf00 & cell) >> 8 <= 14 && (0xf00 & cell) >> 8 >= 2) {
      result = (cell & 0xff00) >> 8 | cell & ~0xffff;
    } else {
      result = cell & ~0xff;
    }
    return result;
  }

  // tray fill in 1/256 of its capacity
  private static int trayFillLevel() {
    // Sum of the spawned pieces' sizes per 256 of capacity. Capacity is tray width / 4 + 1 in
    // plain mode and / 8 + 1 in colour mode; with digitsWidth("77") 13 the tray is 124 pixels,
    // giving 32 or 16.
    int total = 0;
    for (int i = 0; i < trayPieceCount; i++) {
      total += pieceShapes[queue[i].shapeId].size;
    }
    return total * 256 / (!colorMode ? (176 - (15 + digitsWidth("77")) - 24) / 4 + 1 : (176 - (15 + digitsWidth("77")) - 24) / 8 + 1);
  }

  /**
   * Full as soon as the running size reaches capacity; never full when unlimited.
   */
  private static boolean isTrayFull() {
    if (trayUnlimited) {
      return false;
    }
    int total = 0;
    int capacity = !colorMode ? (176 - (15 + digitsWidth("77")) - 24) / 4 + 1 : (176 - (15 + digitsWidth("77")) - 24) / 8 + 1;
    for (int i = 0; i < trayPieceCount; i++) {
      int shapeId = queue[i].shapeId;
      if ((total += pieceShapes[shapeId].size) >= capacity) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets one tool count, clearing both first when reset is set; tools other than 0 and 1 are
   * ignored.
   */
  private static void setToolCount(int tool, int count, boolean reset) {
    if (reset) {
      boardToolCount = 0;
      trayToolCount = 0;
    }
    switch (tool) {
      case 0:
        boardToolCount = count;
        return;
      case 1:
        trayToolCount = count;
        break;
      default:
        break;
    }
  }

  /**
   * Easy scores nothing, hard scores 130 percent, e.g. 100 points give 130.
   */
  private static void addScore(int points) {
    if (difficulty == 0) {
      return;
    }
    if (difficulty == 2) {
      score += points * 130 / 100;
      return;
    }
    score += points;
  }

  /**
   * Completing the current picture jumps past those completed ahead and activates the next
   * placement; completing one ahead only counts it.
   */
  private static void completePicture(int picture) {
    if (picture == currentPicture) {
      previousPicture = currentPicture;
      currentPicture += picturesAhead + 1;
      picturesAhead = 0;
      levelData[placementOffset + currentPicture * 5 + 3] = 0;
    } else {
      picturesAhead++;
    }
    completeTime = gameClock;
    completedPicture = picture;
    hintDelay = 999999;
  }

  /**
   * On the board the cursor steps left with wrap; on the tray the previous slot or button is
   * selected.
   */
  private static void onLeft() {
    if (cursorOnBoard) {
      stepColLeft();
      return;
    }
    selectPreviousSlot();
  }

  private static void onRight() {
    if (cursorOnBoard) {
      stepColRight();
      return;
    }
    selectNextSlot();
  }

  /**
   * On the board, moving up while holding a piece at the top row flashes element 5. On the tray,
   * the board-tool button moves on, an armed tray tool flashes, and otherwise the cursor enters
   * the board's bottom row at the selected slot's column.
   */
  private static void onUp() {
    if (cursorOnBoard) {
      if (heldPiece != -1 && cursorY == 0) {
        flashError(5);
      } else {
        stepRowUp();
      }
      return;
    }
    if (!cursorOnBoard && selectedSlot == -2) {
      selectNextSlot();
      return;
    }
    if (toolMode == 1) {
      flashError(4);
      return;
    }
    //leave the tray onto the bottom row of the board
    cursorOnBoard = true;
    // The board starts at x 8, so the slot's screen x gives a column; e.g. x 56 with 8-pixel cells
    // gives 6.
    cursorX = (slotOffset(selectedSlot) - 8) / cellSize;
    cursorY = 8;
  }

  /**
   * Moving down on the tray only leaves the tray-tool button, to the previous entry.
   */
  private static void onDown() {
    if (cursorOnBoard) {
      if (heldPiece != -1 && cursorY == 8) {
        flashError(5);
      } else {
        stepRowDown();
      }
      return;
    }
    if (!cursorOnBoard && selectedSlot == -1) {
      selectPreviousSlot();
    }
  }

  /**
   * The fire action, by context: place a held piece, use an armed board tool, or pick up from the
   * tray or the buttons.
   */
  private static void onFire() {
    if (cursorOnBoard) {
      if (heldPiece != -1) {
        // A successful placement returns the cursor to the tray at the slot nearest its column.
        if (tryPlacePiece()) {
          cursorOnBoard = false;
          selectedSlot = findSlotIndex(cursorX * cellSize);
        }
      } else if (toolMode == 1) {
        flashError(7);
      } else if (toolMode == 2) {
        if (boardToolCount > 0) {
          // With board tools left the cursor stays on the board-tool button; when they run out it
          // returns to the nearest slot.
          if (useBoardTool()) {
            if (boardToolCount > 0) {
              cursorOnBoard = false;
              selectedSlot = -2;
            } else {
              cursorOnBoard = false;
              selectedSlot = findSlotIndex(cursorX * cellSize);
            }
          }
        } else {
          flashError(3);
        }
      } else if (visibleSlots > 0 && queue[0].burstStart <= 0) {
        selectPiece();
      }
      return;
    }
    if (heldPiece != -1) {
      flashError(5);
      return;
    }
    // Tray-tool button: toggles arming, flashing when no tools remain.
    if (!cursorOnBoard && selectedSlot == -1) {
      if (toolMode == 1) {
        toolMode = 0;
      } else if (trayToolCount > 0) {
        toolMode = 1;
        selectNextSlot();
      } else {
        flashError(4);
      }
      return;
    }
    // Board-tool button: toggles arming and moves onto the board.
    if (!cursorOnBoard && selectedSlot == -2) {
      if (toolMode == 2) {
        toolMode = 0;
      } else if (boardToolCount > 0) {
        toolMode = 2;
        cursorOnBoard = true;
      } else {
        flashError(3);
      }
      return;
    }
    if (toolMode == 2) {
      flashError(6);
      return;
    }
    if (toolMode == 1) {
      if (trayToolCount > 0) {
        useTrayTool();
        if (trayToolCount > 0) {
          cursorOnBoard = false;
          selectedSlot = -1;
        }
      } else {
        flashError(4);
      }
      return;
    }
    // Otherwise the selected slot's piece is taken unless it is bursting.
    if (queue[selectedSlot].burstStart <= 0) {
      selectPiece();
    }
  }

  /**
   * With empty hands on the tray, fire behaves like onFire; while holding, it rotates; on the
   * board with empty hands it flashes element 8.
   */
  private static void handleFireKey(boolean alternate) {
    if (!cursorOnBoard && heldPiece == -1) {
      //tutorial only lets the expected tool through
      if (tutorialActive) {
        if (tutorialStep == 19 && (cursorOnBoard || selectedSlot != -1) && toolMode != 1) {
          flashElement(4);
          return;
        }
        if (tutorialStep == 22 && (cursorOnBoard || selectedSlot != -2) && toolMode != 2) {
          flashElement(3);
          return;
        }
      }
      int toolsBefore = trayToolCount;
      onFire();
      // Tutorial step 19 completes when a tray tool was spent.
      if (tutorialActive && tutorialStep == 19 && trayToolCount < toolsBefore) {
        nextTutorialStep();
      }
      return;
    }
    if (heldPiece != -1) {
      rotatePiece(alternate);
      return;
    }
    flashError(8);
  }

  /**
   * Drops a held piece into a free bin and returns the cursor to the tray; a busy bin flashes. Any
   * armed tool is disarmed either way.
   */
  private static void onCancel() {
    if (heldPiece != -1) {
      if (binPiece <= -1 && binPiece != -2) {
        discardPiece();
        cursorOnBoard = false;
        selectedSlot = findSlotIndex(cursorX * cellSize);
      } else {
        flashError(1);
      }
    }
    toolMode = 0;
  }

  /**
   * Uses a tool directly: the tray tool on a visible, not bursting slot inside the belt, or the
   * board tool on the cell under the cursor.
   */
  private static void onUseTool() {
    if (heldPiece != -1) {
      flashError(5);
      return;
    }
    if (!cursorOnBoard) {
      int position = slotOffset(selectedSlot);
      if (trayToolCount > 0 && !cursorOnBoard && selectedSlot > -1 && position >= 15 + digitsWidth("77")
          && position < 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24) && queue[selectedSlot].burstStart <= 0) {
        useTrayTool();
        selectNextSlot();
      } else if (!cursorOnBoard && selectedSlot > -1) {
        flashError(4);
      } else {
        flashError(6);
      }
      return;
    }
    if (cursorOnBoard) {
      if (boardToolCount > 0) {
        useBoardTool();
        return;
      }
      flashError(3);
    }
  }

  /**
   * Swaps the cursor between board and tray, refused while holding or with a tool armed.
   */
  private static void onSwitchArea() {
    if (heldPiece != -1) {
      flashError(5);
      return;
    }
    if (toolMode == 1) {
      flashError(6);
      return;
    }
    if (toolMode == 2) {
      flashError(7);
      return;
    }
    cursorOnBoard = !cursorOnBoard;
    selectedSlot = 0;
  }

  // brings the next piece in sooner while the tray front is out of view
  private static void hurryNextPiece() {
    int position;
    // If slot 0 is off the visible belt or not yet there, and a quarter interval has passed,
    // lastPieceTime is moved back so advanceTray spawns now; e.g. interval 2000 and 600 ms
    // elapsed.
    if (((position = slotOffset(0)) == -1 || position >= 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24)) && trayClock - lastPieceTime > pieceInterval >> 2) {
      lastPieceTime = trayClock - pieceInterval;
    }
  }

  /**
   * Loads the level's int block and sets up timing, pictures, placements and bonuses. Plain levels
   * use block entries 5+level and colour levels 23+level; the tutorial uses 19 or 37.
   */
  private static void loadLevel() {
    if (!continuingGame && level == 0 && !skipTutorial) {
      levelData = null;
      levelData = readIntBlock(dataOffsets[34 + (!colorMode ? 19 : 37) * 3], dataOffsets[34 + ((!colorMode ? 19 : 37) * 3 + 1)],
          dataOffsets[34 + ((!colorMode ? 19 : 37) * 3 + 2)], null);
    } else {
      levelData = null;
      levelData = readIntBlock(dataOffsets[34 + ((!colorMode ? 5 : 23) + level) * 3], dataOffsets[34 + (((!colorMode ? 5 : 23) + level) * 3 + 1)],
          dataOffsets[34 + (((!colorMode ? 5 : 23) + level) * 3 + 2)], null);
    }
    int index = -1;
    int length = levelData.length;
    int colorCount;
    // The header starts with one weight per shape (9 or 13), then base delay, base interval, bin
    // delay, bonus chance, locked chance, bonus-piece chance, attack start picture and attack
    // interval.
    int[] levelColors = new int[colorCount = !colorMode ? 9 : 13];
    for (int i = 0; i < colorCount; i++) {
      levelColors[i] = levelData[++index];
    }
    int baseDelay = levelData[++index];
    int baseInterval = levelData[++index];
    binDelay = levelData[++index];
    bonusChance = levelData[++index];
    int spawnCount = levelData[++index];
    int spawnMode = levelData[++index];
    attackStartPicture = levelData[++index];
    attackInterval = levelData[++index];
    //difficulty scales the timings in percent
    int intervalPercent = 0;
    int delayPercent = 0;
    int timePercent = 0;
    // Hard shortens the spawn delay and travel time by 30 percent and the attack interval by 40;
    // easy lengthens them by the same.
    if (difficulty == 2) {
      intervalPercent = -30;
      delayPercent = -30;
      timePercent = -40;
    } else if (difficulty == 0) {
      intervalPercent = 30;
      delayPercent = 30;
      timePercent = 40;
    }
    // A narrow tray (capacity 14 or less) slows travel by 15 percent, a wide one (20 or more)
    // speeds it up by 15.
    if ((176 - (15 + digitsWidth("77")) - 24) / 8 + 1 <= 14) {
      intervalPercent += 15;
    } else if ((176 - (15 + digitsWidth("77")) - 24) / 8 + 1 >= 20) {
      intervalPercent -= 15;
    }
    // e.g. base interval 10000 on hard with a 16-slot tray gives 7000.
    int delay = baseDelay * (100 + delayPercent) / 100;
    int interval = baseInterval * (100 + intervalPercent) / 100;
    attackInterval = attackInterval * (100 + timePercent) / 100;
    int theme = levelData[++index];
    // Themes 1..5 pick the background sprite 23+theme and the gradient colours.
    backgroundImage = 24 + theme - 1;
    switch (theme) {
      case 1:
        backgroundColorLight = 4669548;
        backgroundColorDark = 2960710;
        break;
      case 2:
        backgroundColorLight = 5592337;
        backgroundColorDark = 4473873;
        break;
      case 3:
        backgroundColorLight = 4346223;
        backgroundColorDark = 3425107;
        break;
      case 4:
        backgroundColorLight = 4669548;
        backgroundColorDark = 2960710;
        break;
      case 5:
        backgroundColorLight = 5592337;
        backgroundColorDark = 4473873;
        break;
      default:
        break;
    }
    pictureCount = levelData[++index];
    pictureOffsets = null;
    pictureOffsets = new int[pictureCount];
    for (int i = 0; i < pictureCount; i++) {
      int pictureId = levelData[++index];
      pictureOffsets[pictureId] = index;
      int cellCount = levelData[++index] * levelData[++index];
      // Colour mode ORs each cell's decoded layer into bits 24..27, so cells start with the layer
      // their type implies.
      if (colorMode) {
        for (int cell = 0; cell < cellCount; cell++) {
          int value = levelData[index + cell + 1];
          levelData[index + cell + 1] = value | decodeTypeBits(value);
        }
      }
      index += cellCount;
    }
    // One int between the pictures and the placements is skipped; every five ints after it form a
    // placement record.
    index++;
    placementOffset = index;
    placementCount = (length - placementOffset) / 5;
    // Delay becomes the spawn interval and interval the travel time; the two percentages become
    // the locked and bonus-piece chances.
    setupSlots(2, levelColors, delay, interval, spawnCount, spawnMode);
    // Levels after the first are saved as the game to continue.
    if (level > 0) {
      saveGame();
    }
    pictureBonuses = null;
    pictureBonuses = newFilledIntArray(pictureCount, 0);
    for (int i = 0; i < pictureCount; i++) {
      // Each picture has bonusChance percent of getting a bonus 1..6.
      if (randomInRange(0, 100) <= bonusChance) {
        pictureBonuses[i] = randomInRange(1, 6);
      }
    }
    int lastBonus;
    // The last picture never gets bonus 4, 5 or 6; those become 3.
    if ((lastBonus = pictureBonuses[pictureCount - 1]) == 4 || lastBonus == 5 || lastBonus == 6) {
      pictureBonuses[pictureCount - 1] = 3;
    }
    filledColumns = null;
    filledColumns = newFilledIntArray(pictureCount, 0);
    unlockLevel(level);
    scrollNextState = 0;
    hintSlot = -1;
  }

  /**
   * Raises the highest level reached for the current mode and makes it the next start level, then
   * refreshes the set-up range.
   */
  private static void unlockLevel(int reached) {
    if (!colorMode && options[3] < reached) {
      options[3] = (byte) reached;
      options[5] = (byte) reached;
      saveOptions();
      refreshLevelRange();
      return;
    }
    if (colorMode && options[4] < reached) {
      options[4] = (byte) reached;
      options[6] = (byte) reached;
      saveOptions();
      refreshLevelRange();
    }
  }

  /**
   * Builds the shape table for the mode from block 3 or 5. Records hold rotation count, width,
   * height, size, anchor pairs, plain-only parity values and the cell grids. Board frames start at
   * sprite 55 or 97 and tray icons at 86 or 134.
   */
  private static void loadPieceShapes(boolean loadColors) {
    int[] shapeData;
    int count;
    int frameStart;
    int imageStart;
    if (!colorMode) {
      shapeData = readIntBlock(3, 0, 1532, null);
      count = 9;
      frameStart = 55;
      imageStart = 86;
      if (loadColors) {
        shapeScores = readIntBlock(2, 0, 44, null);
      }
      shapeBurstImages = null;
      shapeBurstImages = readIntBlock(3, 19916, 44, null);
    } else {
      shapeData = readIntBlock(5, 0, 1176, null);
      count = 13;
      frameStart = 97;
      imageStart = 134;
      if (loadColors) {
        shapeScores = readIntBlock(4, 0, 60, null);
      }
      shapeBurstImages = null;
      shapeBurstImages = readIntBlock(5, 16424, 60, null);
    }
    pieceShapes = new PieceShape[2 + count];
    int frame = frameStart;
    int index = 0;
    for (int i = 0; i < count; i++) {
      PieceShape shape;
      (shape = new PieceShape()).id = 2 + i;
      shape.rotationCount = shapeData[index++];
      shape.width = shapeData[index++];
      shape.height = shapeData[index++];
      shape.size = shapeData[index++];
      shape.frameStart = frame;
      // Each rotation has its own board sprite, so the next shape's frames follow this one's.
      frame += shape.rotationCount;
      shape.imageIndex = imageStart + i;
      shape.anchorX = new int[shape.rotationCount];
      shape.anchorY = new int[shape.rotationCount];
      for (int rotation = 0; rotation < shape.rotationCount; rotation++) {
        shape.anchorX[rotation] = shapeData[index++];
        shape.anchorY[rotation] = shapeData[index++];
      }
      if (!colorMode) {
        shape.rotationInfo = new int[shape.rotationCount];
        for (int rotation = 0; rotation < shape.rotationCount; rotation++) {
          shape.rotationInfo[rotation] = shapeData[index++];
        }
      }
      int cellCount = shape.width * shape.height * shape.rotationCount;
      shape.cells = new int[cellCount];
      // Cell grids of all rotations are stored one after the other, width*height cells each.
      copyIntArray(shapeData, index, shape.cells, 0, cellCount);
      pieceShapes[shape.id] = shape;
      index += cellCount;
    }
  }

  /**
   * options[7] is 1 while a saved game exists.
   */
  private static boolean hasSavedGame() {
    boolean set = false;
    if (options[7] == 1) {
      set = true;
    }
    return set;
  }

  // one piece kind with the cells of all its rotations
  static final class PieceShape {
    /**
     * Shape id, the index into pieceShapes.
     */
    public int id;
    public int width;
    public int height;
    /**
     * Cell count used for tray capacity and fill.
     */
    public int size;
    public int rotationCount;
    /**
     * First board sprite; rotation r uses frameStart + r.
     */
    public int frameStart;
    /**
     * Tray icon sprite.
     */
    public int imageIndex;
    /**
     * Per rotation, offset in cells from the cell holding the id to the grid's top-left.
     */
    public int[] anchorX;
    public int[] anchorY;
    /**
     * Plain mode only: checkerboard parity each rotation needs to be placed.
     */
    public int[] rotationInfo;
    /**
     * Width*height cells per rotation, all rotations in order; 0 is empty.
     */
    public int[] cells;
  }

    /**
     * Restores mode, difficulty, level, tools and lives from the option bytes and the score from
     * the saved-game record.
     */
    private static void loadSavedGame() {
        colorMode = (1 - (0 == options[8] ? 1 : 0)) != 0;
        cellSize = !colorMode ? 8 : 16;
        difficulty = options[9];
        level = options[10];
        boardToolCount = options[11];
        trayToolCount = options[12];
        lives = options[13];
        byte data[];
        if ((data = readRecord("MagicInlaySaveGame")) != null)
            try {
                recordStream = new ByteArrayInputStream(data);
                dataReader = new DataInputStream(recordStream);
                score = dataReader.readInt();
                recordStream = null;
                dataReader = null;
            } catch (Exception ignored) {}
    }

    private static void saveGame() {
        // When continuing, the level the save already holds is not saved again.
        if (continuingGame && options[10] == (byte) level) return;
        try {
            byte data[];
            bufferStream = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(bufferStream);
            dataWriter.writeInt(score);
            data = bufferStream.toByteArray();
            bufferStream = null;
            dataWriter = null;
            writeRecord("MagicInlaySaveGame", data);
        } catch (Exception ignored) {}

        // Option bytes record mode, difficulty, level, tools and lives; entries 0 and 1 of the
        // menu are switched so Continue shows and New game asks first.
        options[7] = 1;
        options[8] = (byte)(1 - (!colorMode ? 1 : 0));
        options[9] = (byte)difficulty;
        options[10] = (byte)level;  //  Record selected level

        options[11] = (byte)boardToolCount;
        options[12] = (byte)trayToolCount;
        options[13] = (byte)lives;
        saveOptions();
        dataTable[320] = 0;
        dataTable[323] = 1;
    }

    //  Clears the saved-game flag

    private static void clearSavedGame() {
        // Clears the saved-game flag and hides Continue, making New game run without asking.
        options[7] = 0;
        saveOptions();
        dataTable[320] = 2;
        dataTable[323] = 0;
    }

    /**
     * The record starts with an int score, which is skipped before the name.
     */
    private static void loadPlayerName() {
        byte data[];
        if ((data = readRecord("MagicInlaySaveGame")) != null)
            try {
                recordStream = new ByteArrayInputStream(data);
                dataReader = new DataInputStream(recordStream);
                dataReader.readInt();
                playerName = dataReader.readUTF();
                recordStream = null;
                dataReader = null;
            } catch (Exception ignored) {}
    }

    /**
     * Writes the score and the player name into the saved-game record.
     */
    private static void savePlayerName() {
        try {
            byte data[];
            bufferStream = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(bufferStream);
            dataWriter.writeInt(score);
            dataWriter.writeUTF(playerName);
            data = bufferStream.toByteArray();
            bufferStream = null;
            dataWriter = null;
            writeRecord("MagicInlaySaveGame", data);
        } catch (Exception e) {}
    }

    /**
     * Panels count up from zero again and the background starts unshifted.
     */
    private static void resetDisplayedCounters() {
        displayedScore = 0;
        displayedTrayToolCount = 0;
        displayedBoardToolCount = 0;
        backgroundScroll = 0;
        backgroundScrollTime = 0;
    }

    //  Header

    private static void drawHeaderBar() {
        // Tiles sprite 29 over the top 16 rows.
        setClip(0, 0, 176, 16);
        tileArea(0, 16, 0, 176, 29);
        setClip(0, 0, 176, 208);
    }

    /**
     * Eases the shown numbers toward the real ones: the score rises by a third of the gap, at
     * least 1, e.g. a gap of 90 gives 30 then 20. Returns whether the score changed, so the header
     * is redrawn.
     */
    private static boolean advanceCounters() { // displayed also in drawTopPanel
        boolean scoreChanged = false;
        int diff;
        if ((diff = score - displayedScore) > 0) {
            displayedScore += diff / 3 > 0 ? diff / 3 : 1;
            scoreChanged = true;
        }
        if ((diff = trayToolCount - displayedTrayToolCount) != 0) displayedTrayToolCount += (diff / 3 != 0) ? diff / 3 : (diff < 0) ? -1 : 1;
        if ((diff = boardToolCount - displayedBoardToolCount) != 0) displayedBoardToolCount += (diff / 3 != 0) ? diff / 3 : (diff < 0) ? -1 : 1;
        return scoreChanged;
    }

    private static void drawTopPanel() {
        // Sprite 17 while lives remain, 18 at none; then the score and the 1-based level.
        drawRotated(17 + (!(lives == 0) ? 0 : 1), 4, 4, Graphics.TOP | Graphics.LEFT, 0);

        drawRotated(22, 22, 4, Graphics.TOP | Graphics.LEFT, 0);
        drawDigits(formatWithDots(displayedScore), 35, 9, Graphics.LEFT | Graphics.VCENTER);

        drawRotated(21, 157, 4, Graphics.TOP | Graphics.RIGHT, 0);
        drawDigits((new StringBuffer()).append(level + 1).toString(), 172, 9, Graphics.RIGHT | Graphics.VCENTER);
        graphics.setColor(0);
        for (int i = 0; i < 1; i++) graphics.drawRect(i, i, 176 - 2 * i - 1, 16 - 2 * i);
    }

    /**
     * Playfield background: a six-band gradient whose two colours flash for attacks, rain,
     * completions and some states, then the scrolling tile layer. Later effects override earlier
     * ones.
     */
    private static void drawBackground() {
        int phase = -1;
        int repeating = 0;
        int direction = 0;
        int flashColor = 0;
        int darkColor = backgroundColorDark;
        int lightColor = backgroundColorLight;

        // After an attack other than rain lands, a flash plays four times as fast as its elapsed
        // time.
        if (attackType == -1 && lastAttackType != 4 && lastAttackType != -1) {
            flashColor = 0xff6600;
            repeating = 0;
            phase = (gameClock - impactTime) << 2;
            direction = (lastAttackType == 1) ? -1 : 1;
        } else if (rainTimer != 999999 && rainTimer < 8000) {
            flashColor = 0x997766;
            repeating = 0;
            phase = rainTimer;
            if (rainTimer <= 1000) {
                flashColor = 0x997766; repeating = 0;
                phase = rainTimer;
            }
            if (rainTimer >= 7000) {
                flashColor = 0x997766; repeating = 0;
                phase = 250 - (rainTimer - 7000);
            }
            direction = 1;
            if (phase > 250) phase = 250;
            if (phase < 0) phase = 0;
        }

        if (completeTime >= 0) {
            if (pictureBonuses[completedPicture] != 0) {
                flashColor = 0xaa4477;
                repeating = 0;
                phase = (gameClock - completeTime) % 1000;
                direction = 1;
            } else {
                flashColor = 0x334488;
                repeating = 0;
                phase = (gameClock - completeTime) % 1000;
                direction = 1;
            }
        }

        // States override: 7, 5 and 9 repeat their flash every second, 6 and 1 play once, and 1
        // plays at half speed.
        switch (getState()) {
            case 7:
                flashColor = 0xff0000;
                repeating = 1;
                phase = (gameClock - stateStartTime) << 1;
                direction = -1;
                break;
            case 6:
                flashColor = 0xcc0000; repeating = 0;
                phase = (gameClock - stateStartTime);
                direction = 1;
                break;
            case 5:
                flashColor = 0xff5599;
                repeating = 1;
                phase = (gameClock - stateStartTime);
                direction = -1;
                break;
            case 9:
                flashColor = 0xff7711;
                repeating = 1;
                phase = (gameClock - stateStartTime) << 1;
                direction = -1;
                break;
            case 1:
                flashColor = 0x229944;
                repeating = 0;
                phase = (gameClock - stateStartTime) >> 1;
                direction = 1;
                break;
            default:
                break;
        }

        // A one-time flash over 1000 ms is off.
        if (repeating == 0 && phase > 1000) {
            phase = -1;
        }

        if (repeating == 1) {
            phase %= 1000;
        }

        // The 1000-unit phase has four quarters, blend weight phase % 250. A positive direction
        // blends the dark colour toward the flash first, then the light, then returns both; a
        // negative one starts with the light. E.g. phase 375 with direction 1: dark is the flash
        // and light is about half blended.
        if (phase != -1) {
            int offset = phase % 250;

            if (phase < 250) {
                if (direction > 0) {
                    darkColor = blendColors(darkColor, flashColor, offset);
                } else {
                    if (direction < 0) {
                        lightColor = blendColors(lightColor, flashColor, offset);
                    } else {
                        darkColor = blendColors(darkColor, flashColor, offset);
                        lightColor = blendColors(lightColor, flashColor, offset);
                    }
                }
            } else if (phase < 500) {
                if (direction > 0) {
                    darkColor = flashColor;
                    lightColor = blendColors(lightColor, flashColor, offset);
                } else {
                    if (direction < 0) {
                        darkColor = blendColors(darkColor, flashColor, offset);
                        lightColor = flashColor;
                    } else {
                        darkColor = blendColors(flashColor, darkColor, offset);
                        lightColor = blendColors(flashColor, lightColor, offset);
                    }
                }
            } else if (phase < 750) {
                if (direction > 0) {
                    darkColor = blendColors(flashColor, darkColor, offset);
                    lightColor = flashColor;
                } else {
                    if (direction < 0) {
                        darkColor = flashColor;
                        lightColor = blendColors(flashColor, lightColor, offset);
                    } else {
                        lightColor = blendColors(lightColor, flashColor, offset);
                        darkColor = blendColors(darkColor, flashColor, offset);
                    }
                }
            } else if (phase < 1000) {
                if (direction > 0) {
                    lightColor = blendColors(flashColor, lightColor, offset);
                } else {
                    if (direction < 0) {
                        darkColor = blendColors(flashColor, darkColor, offset);
                    } else {
                        darkColor = blendColors(flashColor, darkColor, offset);
                        lightColor = blendColors(flashColor, lightColor, offset);
                    }
                }
            }
        }

        fillGradientRect(0, 16, 176, 162, lightColor, darkColor, 6);
        tileAreaShifted(16, 178, 0, 176, backgroundImage, backgroundScroll);
    }

    /**
     * Draws every active placement in view, cell by cell, then the board cursor, clipped to the
     * playfield.
     */
    private static void drawBoard() {
        setClip(0, 16, 176, 162);

        boolean small = !colorMode;
        int visibleColumns = small ? 20 : 10;

        for (int idx = 0; idx < placementCount; ++idx) {
            int pictureId = levelData[placementOffset + idx * 5];
            int pictureX = levelData[placementOffset + idx * 5 + 1];

            int pictureState = levelData[placementOffset + idx * 5 + 3];
            int pictureOffset = pictureOffsets[pictureId];
            int pictureWidth = levelData[pictureOffset + 1];

            // An entry starting left of the view may still reach into it

            if (pictureState != 0 || (pictureX < scrollColumn || pictureX > scrollColumn + visibleColumns + 2) && pictureX + pictureWidth < scrollColumn) continue;

            int cellsStart = pictureOffset + 3;
            // Cells are walked row-major; cellRow advances whenever the column returns to 0.
            int cellTotal = pictureWidth * levelData[pictureOffset + 2];
            int pictureY = levelData[placementOffset + idx * 5 + 2];
            // All cells of the just-completed placement, or every cell while a level-end scroll
            // runs, use the highlight drawing.
            boolean highlight = completeTime != -1 && completedPicture == idx ||
                    (scrollNextState == 5);

            boolean animFlag = false;
            int animOffset = 0;

            // A completed placement whose kind field is 2 makes its cells fly out along sine
            // paths, each 5 ms after the previous.
            if (highlight && levelData[placementOffset + completedPicture * 5 + 4] == 2) {
                animFlag = true;
                animOffset = gameClock - completeTime;
            }

            int lastX = 0, lastY = 0, sparkX = -1, sparkY = -1, cellRow = -1;

            for (int i = 0; i < cellTotal; ++i) {
                int cellColumn;
                int x, y;
                if ((cellColumn = i % pictureWidth) == 0) cellRow += 1;
                int worldX = pictureX + cellColumn;
                // Cell x is the board origin 8 plus its column in view times cellSize plus the
                // scroll offset; e.g. scrollColumn 3 and column 5 with 8-pixel cells gives 24.
                // Rows are 16 pixels from y 25.
                x = 8 + (worldX - scrollColumn) * cellSize + (scrollOffsetFx >> 16);
                y = 25      + pictureY * 16 + cellRow * 16;

                if (i == cellTotal - 1) {
                    lastX = 16 + x;
                    lastY = 25 + pictureY * 16;
                }

                // Cells more than four columns outside the view are skipped.
                if (worldX < scrollColumn - 4 || worldX > scrollColumn + visibleColumns + 4) continue;
                int id = levelData[cellsStart + i];

                int placed = 0;
                // The cell matching the last placement is drawn through drawPieceCells, with
                // sparks if it carried a bonus.
                if (lastPlaceX != -1 && lastPlaceY != -1) {
                    if (pictureX + cellColumn == scrollColumn + lastPlaceX && pictureY + cellRow == lastPlaceY) placed = 1;
                }

                if (animFlag && (animOffset - i * 5) > 0 && (animOffset - i * 5) < 1000) {
                    int offset = sineTable[((90 * (animOffset - i * 5)) / 1000) & 511] * 352 >> 14;
                    int index = (gameClock - animOffset + i * 139);
                    x += (cosineTable[index & 511] * offset >> 14);
                    y += (sineTable[index & 511] * offset >> 14) - (sineTable[(180 * (animOffset - i * 5) / 1000) & 511] * offset >> 14);
                }

                if (small) {
                    // Plain: 1 is an empty tile with checkerboard transform 0 or 5; values above 1
                    // hold a shape id and frame and draw the whole piece; -1 cells draw nothing.
                    if (id == 1) {
                        int g = ((cellRow & 1) == 1 ? 0 : 1);
                        int h = ((cellColumn & 1) == 1 ? 0 : 1);
                        drawRotated(95, x, y, Graphics.TOP | Graphics.LEFT, (g == h ? 0 : 5));
                    } else if (id > 1) {
                        if (placed == 1) {
                            int c  = id & 0x0F;
                            int t = (id & 0xF0) >> 4;
                            drawPieceCells(x, y, c, t, 1);
                            if (lastPlacementBonus) {
                                sparkX = x + (getFrameWidth(pieceShapes[c].frameStart + t - 1) >> 1);
                                sparkY = y + (getFrameHeight(pieceShapes[c].frameStart + t - 1) >> 1);
                            }
                        } else if (highlight && (gameClock % (i + 1) & 1) != 1) {
                            drawPieceCells(x, y, id & 0x0f, (id & 0xf0) >> 4, 2);
                        } else {
                            drawPiece(x, y, id & 0x0f, (id & 0xf0) >> 4, 1);
                        }
                    }
                } else {
                    // Colour: a tile sprite drawn by the cell's type, unless the layer is 1, then
                    // the pieces of both slots on top.
                    if (id != 0 && (id & 0xf000000) != 0x1000000) {

                        int c = id & 0xf0000000,
                            temp = encodeTypeBits(id);

                        c = (temp != 0x10000000) ? temp : c;

                        if (c == 0x10000000) {
                            drawRotated(147, x, y, Graphics.TOP | Graphics.LEFT, 0);
                        } else if (c != -1) {
                            drawRotated(148, x, y, Graphics.TOP | Graphics.LEFT, cellTransform(c));
                        }
                    }

                    if ((id & 0x0f) <= 14 && (id & 0x0f) >= 2 ||
                            ((id & 0x0f00) >> 8) <= 14 && ((id & 0x0f00) >> 8) >= 2) {

                        if ((id & 0x0f) <= 14 && (id & 0x0f) >= 2) {
                            if (placed == 1 && lastPlaceLow)
                                drawPieceCells(x, y, (id & (0x0F | 0  << 8)),  (id & (0xF0 |  0 << 12)) >> 4, 1);
                            else if (highlight) {
                                drawPieceCells(x, y, (id & (0x0F | 0 << 8)),  (id & (0xF0 |  0 << 12)) >> 4, 2);
                            } else {
                                drawPiece(x, y, (id & (0x0F |  0<< 8)),  (id & (0xF0 |  0 << 12)) >> 4, 1);
                            }
                        }

                        if (((id & 0x0f00) >> 8) <= 14 && ((id & 0x0f00) >> 8) >= 2) {
                            if (placed == 1 && !lastPlaceLow) drawPieceCells(x, y, (id & 0x0f00) >> 8,  (id & 0xf000) >> 12, 1);
                            else if (highlight)
                                drawPieceCells(x, y, (id & 0x0f00) >> 8,  (id & 0xf000) >> 12, 2);
                            else
                                drawPiece(x, y, (id & 0x0f00) >> 8,  (id & 0xf000) >> 12, 1);
                        }
                    }
                }
            }

            if (sparkX != -1) {
                drawSparks(sparkX, sparkY, lastPlaceTime);
            }

            int bonus; // bonus sign of this picture
            if ((bonus = pictureBonuses[idx]) != 0) drawBonusSign(idx, lastX, lastY, bonus);
        } // for entries

        // The board cursor shows the held piece with its bonus marker, or the armed tool, or the
        // plain pointer.
        if (cursorOnBoard) {
            int x = 8 + cursorX * cellSize - 1,
                    y = 25 + cursorY * 16 - 1;

            // While an error flashes outside the tutorial the cursor jumps 2 pixels left and right
            // every 100 ms.
            if (!tutorialActive && errorFlashTime != -1) { // wobble sideways
                x += ((gameClock - errorFlashTime) / 100 % 2 == 0 ? 2 : -2);
            }

            if (heldPiece != -1) {
                drawPiece(x, y, pieceShapes[heldPiece].id, 1 + heldRotation, 0);

                if (heldHasBonus != -1) {

                    int f = 0;
                    switch (markerFrame) {
                        case  1: f = 1; break;
                        case  2: f = 2; break;
                        case  3: f = 3; break;
                        default: break;
                    }

                    int adx = heldPieceWidth() >> 1;
                    int ady = (heldPieceHeight() >> 1) + (sineTable[(gameClock >> 1) & 0x01ff] >> 14);

                    drawRotated(13, x + (adx - (cosineTable[(gameClock >> 1) & 0x01ff] >> 14)), y + ady, Graphics.HCENTER | Graphics.VCENTER, f);
                }
            } else {
                if (toolMode == 1) {
                    drawRotated(19, x + 8, y + 8, Graphics.TOP | Graphics.LEFT, 0);
                } else if (toolMode == 2) {
                    drawRotated(20, x + 8, y + 8, Graphics.TOP | Graphics.LEFT, 0);
                } else {
                    drawRotated(9, x + 8, y + 8, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }

        setClip(0, 0, 176, 208);
    }

    /**
     * Board frame without a background fill; an error on element 7 adds a white outline.
     */
    private static void drawBoardFrame() {
        drawBorderedBox(16, 178, 0, 176, -1);
        if (errorFlashTime != -1 && errorFlashElement == 7) {
            graphics.setColor(0xffffff);
            graphics.drawRect(0, 16, 175, 161);
        }
    }

    //  Marker icon drawn beside a board entry

    private static void drawBonusSign(int picture, int x, int y, int marker) {
        // Bonus marker beside a picture: icon by bonus type, bobbing 4 pixels. Types 1..3 also get
        // a rotating ring, and the just-completed picture gets sparks instead.
        boolean animFlag = completeTime != -1 && picture == completedPicture;
        boolean allowAnimation = false;
        int iconId = 0;

        int drawX = 8 + x;
        int drawY = 16 + y + (sineTable[(realTime >> 2) & 0x01ff] * 4 >> 14);

        switch (marker) {
            case 1:
                allowAnimation = true;
                iconId = 20;
                break;
            case 2:
                allowAnimation = true;
                iconId = 19;
                break;
            case 3:
                allowAnimation = true;
                iconId = 22;
                break;
            case 4:
                iconId = 14;
                break;
            case 5:
                iconId = 15;
                break;
            case 6:
                iconId = 16;
                break;
            default:
                break;
        }

        if (animFlag) {
            drawSparks(drawX, drawY, completeTime);
        } else if (allowAnimation) {
            drawX--;
            drawY--;
            // The ring turns one degree every 4 ms and has ten 36-degree segments.
            int angle = (realTime >> 2) % 360;

            if (tutorialActive && isBonusSignFlashing() && blinkOn) {
                graphics.setColor(0xffffff);
                graphics.fillArc(drawX, drawY, 20, 20, 0, 360);
            } else {
                int step = 10;
                for (int i = 1; i <= step; i++) {
                    int mix = i * 256 / step;
                    int color;
                    if (i <= 5) {
                        color = (0xff0000 * (256 - mix) + 0xff0000 * mix) & ~0xff00ff;
                        color |= (0x00ff00 * (256 - mix) + 0) & 0xff0000;
                    } else {
                        color = (0xff0000 * (256 - mix) + 0xff0000 * mix) & ~0xff00ff;
                        color |= (0 + 0x00ff00 * mix) & 0xff0000;
                    }
                    graphics.setColor(color >> 8);
                    graphics.fillArc(drawX, drawY, 20, 20, angle, 36);
                    angle += 36;
                }
            }
        }
        drawRotated(iconId, drawX + 10, drawY + 10, Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    /**
     * Tiles the tray background, then belt segments every 8 pixels shifted left as trayClock runs;
     * e.g. beltStepTime 100 and trayClock 1250 shift them 4 pixels.
     */
    private static void drawBelt() {
        tileArea(178, 207, 15 + digitsWidth("77"), 176, 29);

        int beltX = 15 + digitsWidth("77") - trayClock % beltStepTime * 8 / beltStepTime;
        setClip(15 + digitsWidth("77"), 205, 176 - (15 + digitsWidth("77")) - 24, 29);

        do {
            drawRotated(23, beltX, 205, Graphics.TOP | Graphics.LEFT, 0);
            beltX += 8;
        } while (beltX < 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24));

        setClip(0, 0, 176, 208);
    }

    /**
     * Draws the spawned pieces on the belt; they are hidden during the first tutorial steps.
     */
    private static void drawQueue() {

        if (tutorialActive && tutorialStep < 7) return;
        setClip(15 + digitsWidth("77"), 178, 176 - (15 + digitsWidth("77")) - 24, 29);

        boolean shakeEffect = false;
        if (!tutorialActive) {
            // Above 200/256 of capacity the pieces shake on alternate half seconds.
            if (trayFillLevel() > 200 && (gameClock / 500) % 2 == 0) {
                shakeEffect = true;
            }
        }

        int xOffset = 0, yOffset = 0, x = 15 + digitsWidth("77") + 1;
        visibleSlots = 0;

        for (int i = 0; i < trayPieceCount; ++i) {
            if (shakeEffect) {
                xOffset = (((gameClock % 3) & 1) != 1 ? 1 : -1);
                yOffset = gameClock % (i + 1) == 0 ?  1 : -1;
            }

            QueueSlot slot = queue[i];
            int ix, iy, type = slot.shapeId, iconId = pieceShapes[type].imageIndex;
            if (slot.locked) {
                iconId = 11;
            }

            int w = getFrameWidth(iconId), h = getFrameHeight(iconId);
            // A piece moves from the belt's right end leftward over trayTravelTime, but never
            // overlaps the pieces ahead of it; e.g. belt 124 pixels, travel 10000, 5000 ms since
            // spawn gives 62 pixels from the right.
            ix = 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24) - (trayClock - slot.spawnTick) * (176 - (15 + digitsWidth("77")) - 24) / trayTravelTime;
            if (ix < x) ix = x;
            if (slot.burstStart <= 0) x += w;
            // The first slot still right of the belt ends the row; visibleSlots counts those
            // before it.
            if (ix > 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24)) break;

            visibleSlots = i + 1;
            iy = 205;

            // Bursting pieces are drawn by drawBursts and take no belt space.
            if (slot.burstStart <= 0) {
                if (slot.locked) {
                    drawRotated(iconId, ix + xOffset, iy + yOffset, Graphics.BOTTOM | Graphics.LEFT, 0);
                } else {
                    drawPiece(ix + xOffset, iy + yOffset, type, 1, 2);
                    if (slot.hasBonus) {
                        int j = 0;
                        switch (markerFrame) {
                            case  1: j = 1; break;
                            case  2: j = 2; break;
                            case  3: j = 3; break;
                            default: break;
                        }
                        drawRotated(13, ix + (w >> 1) + xOffset, iy - (h >> 1) + yOffset, Graphics.HCENTER | Graphics.VCENTER, j);
                    }
                }
            }
        }

        setClip(0, 0, 176, 208);
    }

    /**
     * Draws burst effects of bursting slots at their belt positions. A finished burst removes the
     * slot and shifts the queue, moving the selection back.
     */
    private static void drawBursts() {
        int stackX = 15 + digitsWidth("77") + 1;
        for (int slot = 0; slot < trayPieceCount; slot++) {
            QueueSlot entry = queue[slot];
            int piece = queue[slot].shapeId;
            int icon = pieceShapes[piece].imageIndex;
            if (entry.locked) {
                icon = 11;
            }
            int width = getFrameWidth(icon);
            if (entry.burstStart > 0) {
                int height = getFrameHeight(icon);
                int x;
                if ((x = 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24)
                        - (trayClock - entry.spawnTick) * (176 - (15 + digitsWidth("77")) - 24) / trayTravelTime) < stackX) {
                    x = stackX;
                }
                if (!drawPieceBurst(x + (width >> 1), 207 - (height >> 1), entry.burstStart, piece)) {
                    entry.burstStart = -2;
                    removeSlot(slot, true);
                    if (selectedSlot > 0) {
                        selectPreviousSlot();
                    }
                }
            }
            stackX += width;
        }
    }

    private static void drawBonusSweep() {
        // A marker crosses the left panel, belt and bin in 1000 ms and gives every slot it passes
        // a bonus.
        int markerX = (gameClock - stateStartTime) * (15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24) + 24) / 1000;
        for (int slot = 0; slot < visibleSlots; slot++) {
            if (markerX >= slotOffset(slot)) {
                queue[slot].hasBonus = true;
            }
        }
        drawRotated(13, markerX - 3, 190, Graphics.HCENTER | Graphics.VCENTER, 0);
        drawRotated(13, markerX - 3, 196, Graphics.HCENTER | Graphics.VCENTER, 0);
        drawRotated(13, markerX + 3, 190, Graphics.HCENTER | Graphics.VCENTER, 0);
        drawRotated(13, markerX + 3, 196, Graphics.HCENTER | Graphics.VCENTER, 0);
        drawRotated(13, markerX, 193, Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    /**
     * Draws the tray cursor at the selected button or slot, with the held piece or armed tool in
     * place of the pointer.
     */
    private static void drawCursor() {
        if (tutorialActive && (tutorialBoxShown || tutorialStep < 5)) {
            return;
        }
        int x = 0;
        int y = 0;
        int anchor = Graphics.BOTTOM | Graphics.LEFT;
        if (!cursorOnBoard && selectedSlot == -1) {
            x = 15 + digitsWidth("77") >> 1;
            y = 185;
        } else if (!cursorOnBoard && selectedSlot == -2) {
            x = 15 + digitsWidth("77") >> 1;
            y = 199;
        } else if (selectedSlot >= 0) {
            int icon = pieceShapes[queue[selectedSlot].shapeId].imageIndex;
            int left;
            if ((left = slotOffset(selectedSlot)) < 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24) && left != -1) {
                x = left + (getFrameWidth(icon) >> 1);
            } else {
                x = 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24);
            }
            if (toolMode == 1) {
                y = 192;
                anchor = Graphics.LEFT | Graphics.VCENTER;
            } else {
                y = 207 - (getFrameHeight(icon) >> 1);
                anchor = Graphics.BOTTOM | Graphics.LEFT;
            }
        }
        if (heldPiece != -1) {
            drawPiece(x, y, pieceShapes[heldPiece].id, 1 + heldRotation, 0);
            if (heldHasBonus != -1) {
                int transform = 0;
                switch (markerFrame) {
                    case 1:
                        transform = 1;
                        break;
                    case 2:
                        transform = 2;
                        break;
                    case 3:
                        transform = 3;
                        break;
                    default:
                        break;
                }
                drawRotated(13, x + (heldPieceWidth() >> 1), y + (heldPieceHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER, transform);
            }
            return;
        }
        if (toolMode == 1) {
            drawRotated(19, x, y, anchor, 0);
            return;
        }
        if (toolMode == 2) {
            drawRotated(20, x, y, anchor, 0);
            return;
        }
        drawRotated(9, x, y, anchor, 3);
    }

    /**
     * Outlines the tray areas and highlights one in white: the tray-tool button if flashing or
     * armed, else the board-tool button, else the bin; a belt flash replaces the belt outline.
     */
    private static void drawTrayFrames() {
        for (int inset = 0; inset < 1; inset++) {
            int selX = -1;
            int selY = 0;
            int selWidth = 0;
            int selHeight = 0;
            graphics.setColor(0);
            int leftWidth = 15 + digitsWidth("77");
            graphics.drawRect(0 + inset, 177 + inset, leftWidth - 2 * inset, 15 - 2 * inset);
            if (errorFlashTime != -1 && errorFlashElement == 4 || toolMode == 1) {
                selX = 0;
                selY = 178;
                selWidth = leftWidth;
                selHeight = 14;
            }
            graphics.drawRect(0 + inset, 192 + inset, leftWidth - 2 * inset, 14 - 2 * inset);
            if (selX == -1 && (errorFlashTime != -1 && errorFlashElement == 3 || toolMode == 2)) {
                selX = 0;
                selY = 192;
                selWidth = leftWidth;
                selHeight = 14;
            }
            graphics.drawRect(152 + inset, 177 + inset, 24 - 2 * inset - 1, 30 - 2 * inset);
            if (selX == -1 && (errorFlashTime != -1 && errorFlashElement == 1 || binPiece == -2)) {
                selX = 152;
                selY = 178;
                selWidth = 23;
                selHeight = 29;
            }
            int timelineX = 15 + digitsWidth("77");
            int timelineWidth = 176 - (15 + digitsWidth("77")) - 24;
            if (errorFlashTime != -1 && errorFlashElement == 6) {
                selX = timelineX;
                selY = 178;
                selWidth = timelineWidth;
                selHeight = 29;
            } else {
                graphics.drawRect(timelineX + inset, 177 + inset, timelineWidth - 2 * inset, 30 - 2 * inset);
            }
            if (selX != -1) {
                graphics.setColor(16777215);
                graphics.drawRect(selX + inset, selY + inset, selWidth - 2 * inset, selHeight - 2 * inset);
            }
        }
        graphics.setColor(0);
        graphics.drawLine(0, 207, 15 + digitsWidth("77"), 207);
    }

    /**
     * Left panel background behind the tool counters.
     */
    private static void drawBottomPanel() {
        setClip(0, 178, 15 + digitsWidth("77"), 29);
        tileArea(178, 207, 0, 15 + digitsWidth("77"), 30);
        setClip(0, 0, 176, 208);
    }

    private static void drawToolCounts() {
        drawRotated(19, 2, 185, Graphics.LEFT | Graphics.VCENTER, 0);
        drawRotated(20, 2, 200, Graphics.LEFT | Graphics.VCENTER, 0);
        drawDigits(new StringBuffer().append(displayedTrayToolCount).toString(), 15 + digitsWidth("77") - 2, 185, Graphics.RIGHT | Graphics.VCENTER);
        drawDigits(new StringBuffer().append(displayedBoardToolCount).toString(), 15 + digitsWidth("77") - 2, 200, Graphics.RIGHT | Graphics.VCENTER);
    }

    private static void drawRightPanel() {
        tileArea(178, 207, 152, 176, 30);
    }

    /**
     * A binned piece drops 29 pixels over binDelay.
     */
    private static void drawBinPiece() {
        if (binPiece > -1) {
            drawPiece(152, 178 + (gameClock - binStartTime) * 29 / binDelay, pieceShapes[binPiece].id, 1, 3);
        }
    }

    /**
     * Width and height of the held piece's frame in its current rotation.
     */
    private static int heldPieceWidth() {
        return getFrameWidth(pieceShapes[heldPiece].frameStart + heldRotation);
    }

    private static int heldPieceHeight() {
        return getFrameHeight(pieceShapes[heldPiece].frameStart + heldRotation);
    }

    // mode 0 wobbles, mode 1 applies the frame offsets, modes 2 and 3 use the icon images
    private static void drawPiece(int x, int y, int pieceIndex, int frame, int mode) {
        PieceShape piece = pieceShapes[pieceIndex];
        int baseImage = mode != 2 && mode != 3 ? piece.frameStart : piece.imageIndex;
        int frameIndex = frame - 1;
        int offsetX = 0;
        int offsetY = 0;
        int anchor = mode == 2 ? Graphics.BOTTOM | Graphics.LEFT : Graphics.TOP | Graphics.LEFT;
        // Rotation frames are consecutive sprites from the base, so frame 1 is the base.
        int image = baseImage + frameIndex;
        if (mode == 1) {
            offsetX = 0 + piece.anchorX[frameIndex] * cellSize;
            offsetY = 0 + piece.anchorY[frameIndex] * 16;
        }
        int wobble = 0;
        if (mode == 0) {
            wobble = 1;
        }
        if (wobble != 0) {
            // Mode 0 wobbles: sine and cosine values divided by 16384 move the piece by up to one
            // pixel.
            offsetY += sineTable[gameClock >> 1 & 0x1ff] >> 14;
            offsetX -= cosineTable[gameClock >> 1 & 0x1ff] >> 14;
        }
        drawRotated(image, x + offsetX, y + offsetY, anchor, 0);
    }

    /**
     * Draws a piece cell by cell at board position x, y. Mode 2 shows the whole sprite instead on
     * some frames: in plain mode every other 200 ms after completion, in colour mode two times in
     * three at random.
     */
    private static void drawPieceCells(int x, int y, int pieceIndex, int frame, int mode) {
        if (mode != 1 && mode == 2) {
            int blinkOn;
            if (!colorMode) {
                int phase = 0;
                if (((gameClock - completeTime) / 200 & 1) == 1) {
                    phase = 1;
                }
                blinkOn = phase;
            } else {
                int phase = 0;
                if (randomInRange(0, 2) > 0) {
                    phase = 1;
                }
                blinkOn = phase;
            }
            if (blinkOn != 0) {
                drawPiece(x, y, pieceIndex, frame, 1);
                return;
            }
        }
        PieceShape piece;
        int cellCount = (piece = pieceShapes[pieceIndex]).width * piece.height;
        int darkFirst = 0;
        int image = 0;
        if (!colorMode) {
            int even = 0;
            // Plain mode: the rotation's parity decides whether even or odd cells use transform 5.
            if (piece.rotationInfo[frame - 1] == 0) {
                even = 1;
            }
            darkFirst = even;
            image = 6;
        }
        int start = cellCount * (frame - 1);
        int offsetX = piece.anchorX[frame - 1] * cellSize;
        int offsetY = piece.anchorY[frame - 1] * 16;
        int row = -1;
        for (int cell = 0; cell < cellCount; cell++) {
            int column;
            if ((column = cell % piece.width) == 0) {
                row++;
            }
            int value;
            if ((value = piece.cells[start + cell]) != 0) {
                int transform = 0;
                if (!colorMode) {
                    // checkerboard shading
                    int evenRow = 0;
                    if ((row & 1) != 1) {
                        evenRow = 1;
                    }
                    int evenColumn = 0;
                    if ((column & 1) != 1) {
                        evenColumn = 1;
                    }
                    transform = darkFirst == (evenRow ^ evenColumn ^ 1) ? 0 : 5;
                } else {
                    int color;
                    // Colour cells use sprite 149 for type 1, otherwise sprite 150 turned by their
                    // type.
                    if ((color = 0xf0000000 & value) == 268435456) {
                        image = 149;
                    } else {
                        image = 150;
                        transform = cellTransform(color);
                    }
                }
                drawRotated(image, x + column * cellSize + offsetX, y + row * 16 + offsetY, Graphics.TOP | Graphics.LEFT, transform);
            }
        }
    }

    /**
     * Fifteen sparks on a circle growing from radius 20 to 80 over one second; returns false once
     * a second has passed.
     */
    private static boolean drawSparks(int x, int y, int startTime) {
        int elapsed;
        if ((elapsed = gameClock - startTime) > 1000) {
            return false;
        }
        int spark = elapsed * 8 / 1000;
        int radius = 20 + elapsed * 60 / 1000;
        int angle = 0;
        int count = 0;
        while (count < 15) {
            spark = (spark + count * 7) % 3;
            drawRotated(32 + spark, x + (cosineTable[angle & 0x1ff] * radius >> 14), y + (sineTable[angle & 0x1ff] * radius >> 14), Graphics.HCENTER | Graphics.VCENTER, 0);
            count++;
            angle += 34;
        }
        return true;
    }

    /**
     * Two particles per grid cell for a second each; returns false after 2000 ms, when the burst
     * is over.
     */
    private static boolean drawPieceBurst(int x, int y, int startTime, int pieceIndex) {
        PieceShape piece = pieceShapes[pieceIndex];
        drawParticles(x, y, startTime, 1000, 40, shapeBurstImages[pieceIndex], 4, piece.width * piece.height * 2);
        if (gameClock - startTime >= 2000) {
            return false;
        }
        return true;
    }

    // a negative image draws plain squares instead of sprites
    private static boolean drawParticles(int x, int y, int startTime, int duration, int spread, int image, int frames, int count) {
        // Particles start 5 ms apart and fly on angles 139 table steps apart from a seed fixed at
        // the start time, so the pattern stays stable from frame to frame.
        int elapsed = gameClock - startTime;
        int seed = gameClock - elapsed;
        for (int particle = 0; particle < count; particle++) {
            int age;
            if ((age = elapsed - particle * 5) >= 0 && age < duration) {
                // Distance follows a rising sine over the particle's life and lift adds an arc.
                int distance = sineTable[90 * age / duration & 0x1ff] * spread >> 14;
                int angle = seed + particle * 139;
                int particleX = x + (cosineTable[angle & 0x1ff] * distance >> 14);
                int lift;
                if (distance > 0) {
                    lift = sineTable[300 * age / duration & 0x1ff] * distance >> 14;
                } else {
                    lift = sineTable[300 * age / duration & 0x1ff] * distance * 3 >> 14;
                }
                int particleY = y - (sineTable[angle & 0x1ff] * distance >> 14) - lift;
                if (image >= 0) {
                    int transform = 0;
                    switch (age / 3 % frames) {
                        case 1:
                            transform = 1;
                            break;
                        case 2:
                            transform = 2;
                            break;
                        case 3:
                            transform = 3;
                            break;
                        default:
                            break;
                    }
                    drawRotated(image, particleX, particleY, Graphics.TOP | Graphics.LEFT, transform);
                } else {
                    graphics.fillRect(particleX, particleY, absValue(image), absValue(image));
                }
            }
        }
        return true;
    }

    /**
     * Up/down arrows centred on x 88 at the text box bottom: a black shadow, a coloured copy, then
     * a black outline.
     */
    private static void drawArrows(boolean up, boolean down) {
        int size = 208 - (207 - fontHeight(0)) >> 1;
        int centerY = boxY + boxHeight;
        int halfWidth = size;
        graphics.setColor(0);
        if (up) {
            fillTriangle(88 - halfWidth, centerY - 1, 88, centerY - size - 1, 88 + halfWidth, centerY - 1);
        }
        if (down) {
            fillTriangle(88 - halfWidth, centerY + 1, 88, centerY + size + 1, 88 + halfWidth, centerY + 1);
        }
        centerY--;
        int left = 89 - halfWidth;
        int right = 89 + halfWidth;
        int top = centerY - size;
        int bottom = centerY + size;
        graphics.setColor(12307524);
        if (up) {
            fillTriangle(left, centerY - 1, 89, top - 1, right, centerY - 1);
        }
        if (down) {
            fillTriangle(left, centerY + 1, 89, bottom + 1, right, centerY + 1);
        }
        graphics.setColor(0);
        if (up) {
            drawTriangle(left, centerY - 1, 89, top - 1, right, centerY - 1);
        }
        if (down) {
            drawTriangle(left, centerY + 1, 89, bottom + 1, right, centerY + 1);
        }
    }

    /**
     * Bordered box with tile 5 as background.
     */
    private static void drawBox(int top, int bottom, int left, int right) {
        drawBorderedBox(top, bottom, left, right, 5);
    }

    /**
     * Bordered box; background -1 draws no fill.
     */
    private static void drawBorderedBox(int top, int bottom, int left, int right, int background) {
        drawBox(top, bottom, left, right, background, false);
    }

    // background is a tile image, or a fill color when solid is set
    private static void drawBox(int top, int bottom, int left, int right, int background, boolean solid) {
        // Border sprite 1 is repeated every 32 pixels along each side with transforms 0..3, and
        // corner sprite 0 goes on the four corners; edges start 9 pixels inside the corners.
        if (background != -1 && !solid) {
            tileArea(top, bottom, left, right, background);
        }
        setClip(left, top, right - left, bottom - top);
        if (solid) {
            graphics.setColor(background);
            graphics.fillRect(left, top, right - left, bottom - top);
        }
        int innerTop = top + 9;
        int innerBottom = bottom - 9;
        int innerLeft = left + 9;
        int innerRight = right - 9;
        for (int edgeY = innerTop; edgeY < innerBottom; edgeY += 32) {
            drawRotated(1, left, edgeY, Graphics.TOP | Graphics.LEFT, 0);
        }
        for (int edgeX = innerLeft; edgeX < innerRight; edgeX += 32) {
            drawRotated(1, edgeX, top, Graphics.TOP | Graphics.LEFT, 1);
        }
        for (int edgeY = innerTop; edgeY < innerBottom; edgeY += 32) {
            drawRotated(1, right, edgeY, Graphics.TOP | Graphics.RIGHT, 2);
        }
        for (int edgeX = innerLeft; edgeX < innerRight; edgeX += 32) {
            drawRotated(1, edgeX, bottom, Graphics.BOTTOM | Graphics.LEFT, 3);
        }
        drawRotated(0, left, top, Graphics.TOP | Graphics.LEFT, 0);
        drawRotated(0, right, top, Graphics.TOP | Graphics.RIGHT, 1);
        drawRotated(0, right, bottom, Graphics.BOTTOM | Graphics.RIGHT, 2);
        drawRotated(0, left, bottom, Graphics.BOTTOM | Graphics.LEFT, 3);
        setClip(0, 0, 176, 208);
    }

    /**
     * Tiles an area without an offset.
     */
    private static void tileArea(int top, int bottom, int left, int right, int image) {
        tileAreaShifted(top, bottom, left, right, image, 0);
    }

    // shift is a 16.16 fixed-point horizontal offset
    private static void tileAreaShifted(int top, int bottom, int left, int right, int image, int shift) {
        setClip(left, top, right - left, bottom - top);
        int rowY = top;
        int tileWidth = getFrameWidth(image);
        int tileHeight = getFrameHeight(image);
        do {
            // Tiles start one tile left of left plus the 16.16 shift, so a negative shift slides
            // tiles in from the left; e.g. left 0, tile 32 and shift -5 pixels start at x -37.
            int tileX = (left - tileWidth << 16) + shift >> 16;
            do {
                drawRotated(image, tileX, rowY, Graphics.TOP | Graphics.LEFT, 0);
            } while ((tileX += tileWidth) < right);
        } while ((rowY += tileHeight) < bottom);
        setClip(0, 0, 176, 208);
    }

    private static void drawCornerIcon() {
        drawRotated(31, 174, 206, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    // maps the color bits of a cell to an image transform
    private static int cellTransform(int color) {
        int transform = -1;
        switch (color) {
            case 536870912:
                transform = 0;
                break;
            case 805306368:
                transform = 1;
                break;
            case 1073741824:
                transform = 2;
                break;
            case 1342177280:
                transform = 3;
                break;
            default:
                break;
        }
        return transform;
    }

    /**
     * Name entry screen drawn over the game frame: prompt, label, typed name and a blinking
     * underscore cursor below eight characters. The right soft key shows only once something is
     * typed.
     */
    private static void drawNameEntry() {
        drawHeaderBar();
        drawBackground();
        drawBelt();
        drawBottomPanel();
        drawRightPanel();
        drawTrayFrames();
        drawBoardFrame();
        drawBorderedBox(104 - (fontHeight(1024) << 1 >> 1), 104 + (fontHeight(1024) << 1 >> 1), 5, 171, 29);
        graphics.setColor(15654246);
        textOutlineColor = 0;
        drawText(1024, namePrompt, 88, 27, Graphics.TOP | Graphics.HCENTER);
        drawText(1024, labels[113], 88, 104 - (fontHeight(1024) << 1), Graphics.TOP | Graphics.HCENTER);
        String name = playerNameInput;
        int nameWidth = stringWidth(1024, name);
        int nameY = 104 - (fontHeight(1024) >> 1);
        drawText(1024, name, 88 - (nameWidth >> 1), nameY, Graphics.TOP | Graphics.LEFT);
        if (blinkOn && name.length() < 8) {
            drawText(1024, "_", 88 + (nameWidth >> 1), nameY, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(39, name.length() > 0 ? 40 : -1);
    }

    private static void resetLoading() {
        loadPhase = 0;
        stateStartTime = 0;
    }

    /**
     * A round starts in state 1 with nothing pending.
     */
    private static void resetStates() {
        transitionPending = false;
        state = 1;
        nextState = 0;
        previousState = 0;
        stateStartTime = 0;
    }

    private static int getState() {
        return state;
    }

    private static boolean isState(int candidate) {
        boolean matches = false;
        if (state == candidate) {
            matches = true;
        }
        return matches;
    }

    private static int getNextState() {
        return nextState;
    }

    private static void restartState() {
        resetStates();
    }

    private static void applyNextState() {
        state = nextState;
        nextState = 0;
    }

    /**
     * The first request of a tick wins; later requests in the same tick only restart
     * stateStartTime.
     */
    private static void requestState(int target) {
        int accept = 1;
        if (transitionPending) {
            accept = 0;
        }
        if (accept != 0) {
            previousState = getState();
            nextState = target;
        }
        stateStartTime = gameClock;
        transitionPending = true;
    }

    /**
     * Starts a loading phase and paints around the loading box.
     */
    private static void beginLoading() {
        if (loadPhase == 0) {
            loadPhase = 1;
        }
        waitForPaint();
        showScreen(1);
        waitForPaint();
    }

    private static void finishLoading() {
        loadPhase = 3;
    }

    // phases: 0 idle, 1 start, 2 loading, 3 finishing
    private static boolean stepLoading() {
        // Per-tick phase step: phase 1 shows the loading box and moves to 2, phase 3 resets the
        // clock and returns to idle. Returns true only when no loading is in progress.
        boolean done = true;
        if (loadPhase == 1) {
            showLoading();
            done = false;
            loadPhase = 2;
        } else if (loadPhase == 3) {
            resetTimer();
            loadPhase = 0;
            fullRedraw = true;
        } else if (loadPhase == 2) {
            done = false;
        }
        return done;
    }

    /**
     * Moves phase 2 to finishing; returns false that tick, so state updates wait.
     */
    private static boolean continueLoading() {
        boolean done = true;
        if (loadPhase == 2) {
            finishLoading();
            done = false;
        }
        return done;
    }

    private static boolean isLoadingDone() {
        boolean done = true;
        if (loadPhase != 0) {
            done = false;
        }
        return done;
    }

    private static void cancelTransition() {
        transitionPending = false;
    }

    /**
     * Requests target once delay ms have passed since stateStartTime.
     */
    private static void requestStateAfter(int delay, int target) {
        if (gameClock - stateStartTime >= delay) {
            requestState(target);
        }
    }

    /**
     * Entering play from get-ready hurries the next piece and drives the cannon in during the
     * attack phase.
     */
    private static void enterPlay() {
        hurryNextPiece();
        if (attackStartPicture != -1 && currentPicture >= attackStartPicture) {
            setCannonState(0);
        }
    }

    /**
     * Picture done: the tray stops, and the cannon drives in on the first attack picture.
     */
    private static void freezeGame() {
        if (attackStartPicture != -1 && currentPicture >= attackStartPicture && currentPicture == attackStartPicture) {
            setCannonState(0);
        }
        trayFrozen = true;
    }

    private static void unfreezeGame() {
        trayFrozen = false;
    }

    /**
     * Losing a life: the sound plays, the tray freezes and all spawned pieces burst.
     */
    private static void loseLife() {
        playSound(2, 1);
        trayFrozen = true;
        burstTraySlots();
        lives--;
        fullRedraw = true;
        continueRequested = false;
    }

    private static void closeLifeLost() {
        showScreen(2);
        trayFrozen = false;
    }

    // Screen switch around a stage load (1: the loading box) and at the end of the life-lost notice (2).
    private static void showScreen(int mode) {
        loadingBoxPending = mode == 1;
        fullRedraw = true;
    }

    /**
     * Easy end text: unlocks the next level and lays out labels[110] in a box aligned by bit 8.
     */
    private static void showEasyEndText() {
        stopAllSounds();
        unlockLevel(level + 1);
        layoutTextBox(1024, labels[110], 5, 25, 166,
                204 - fontHeight(0) - (2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10), 4, 4, 8, true);
    }

    /**
     * The finished game clears the save.
     */
    private static void enterGameFinished() {
        playSound(14, 1);
        clearSavedGame();
    }

    /**
     * Level end plays its sound and drives the cannon out during the attack phase.
     */
    private static void enterStageEnd() {
        playSound(1, 1);
        if (attackStartPicture != -1 && currentPicture >= attackStartPicture) {
            setCannonState(1);
        }
    }

    private static void enterGameOver() {
        if (attackStartPicture != -1 && currentPicture >= attackStartPicture) {
            setCannonState(2);
        }
        inputBlocked = true;
    }

    private static void advanceStage() {
        level++;
        setupRound(false);
        requestState(1);
        fullRedraw = true;
    }

    private static void requestExit() {
        stopAllSounds();
        leavingGame = true;
    }

    private static void confirmExit() {
        stopAllSounds();
        leavingGame = true;
    }

    /**
     * Per-tick timers: marker animation, ending flashes and placement markers, and completion
     * effects. It also plays the attack hit sound, frees the bin and scrolls the background.
     */
    private static void updateTimers() {
        markerFrame = (gameClock / 100) & 3;
        if (errorFlashTime != -1 && gameClock - errorFlashTime >= 400) {
            errorFlashTime = -1;
        }
        if (lastPlaceX != -1 && lastPlaceY != -1 && gameClock - lastPlaceTime >= 300) {
            lastPlaceX = -1;
            lastPlaceY = -1;
            lastPlacementBonus = false;
        }
        // One second after completion the bonus is spent and a placement with a non-zero kind
        // field becomes inactive.
        if (completeTime != -1) {
            if (gameClock - completeTime >= 1000) {
                completeTime = -1;
                pictureBonuses[completedPicture] = 0;
                if (levelData[placementOffset + completedPicture * 5 + 4] != 0) {
                    levelData[placementOffset + completedPicture * 5 + 3] = 1;
                }
            } else if (pictureBonuses[completedPicture] == 6) {
                // Bonus 6 sweeps the tray like drawBonusSweep and turns passed pieces into the
                // first shape.
                int progress = (gameClock - stateStartTime) * (15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24) + 24) / 1000;
                for (int i = 0; i < visibleSlots; i++) {
                    if (progress >= slotOffset(i)) {
                        queue[i].shapeId = firstShapeId;
                    }
                }
            }
        }
        if (attackStartPicture != -1 && currentPicture >= attackStartPicture) {
            playAttackHitSound();
        }
        if ((binPiece > -1 || binPiece == -2) && gameClock - binStartTime >= binDelay) {
            binPiece = -1;
        }
        // During a scroll the background follows the board one pixel a tick; in the attack phase
        // it slides two pixels a tick until the cannon stops. The offset stays within one tile
        // width.
        if ((isState(3) || attackStartPicture != -1 && currentPicture >= attackStartPicture) && gameClock - backgroundScrollTime > 0) {
            backgroundScrollTime = gameClock;
            if (!isState(3) && cannonState != 3) {
                backgroundScroll -= 131072;
            } else if (scrollTarget > scrollColumn) {
                backgroundScroll -= 65536;
            } else if (scrollTarget < scrollColumn) {
                backgroundScroll += 65536;
            }
            backgroundScroll %= getFrameWidth(backgroundImage) << 16;
        }
    }

    private static void updateGetReady() {
        if (continueRequested) {
            requestState(2);
        }
    }

    /**
     * A new piece that fills the tray costs a life, or ends the game when none remain.
     */
    private static void updatePlay() {
        if (trayOverflows()) {
            if (lives > 0) {
                burstVisibleSlots();
                requestState(6);
                return;
            }
            requestState(7);
        }
    }

    /**
     * Moves the board 2 pixels a tick, 4 when heading to level end; each full cell steps
     * scrollColumn and carries the remainder. E.g. 8-pixel cells take four ticks per column at 2
     * pixels.
     */
    private static void updateScroll() {
        if (scrollTarget == scrollColumn) {
            scrollOffsetFx = 0;
            requestState(scrollNextState);
            return;
        }
        boolean decreasing = false;
        if (scrollTarget < scrollColumn) {
            decreasing = true;
        }
        scrollOffsetFx += (decreasing ? 1 : -1) * (scrollNextState != 5 ? 131072 : 262144);
        if (absValue(scrollOffsetFx) >= cellSize << 16) {
            scrollColumn += decreasing ? -1 : 1;
            if (scrollTarget != scrollColumn) {
                scrollOffsetFx = (cellSize << 16) - absValue(scrollOffsetFx);
                if (!decreasing) {
                    scrollOffsetFx *= -1;
                }
            } else {
                scrollOffsetFx = 0;
            }
        }
    }

    /**
     * If a picture ahead was completed, play resumes at once; otherwise the view scrolls so the
     * new current picture starts three columns in, or at its own column in the attack phase.
     */
    private static void updatePictureDone() {
        if (completedPicture != previousPicture) {
            requestState(2);
            return;
        }
        int column = levelData[placementOffset + currentPicture * 5 + 1];
        if (attackStartPicture == -1 || currentPicture < attackStartPicture) {
            column = maxInt(0, column - 3);
        }
        startScroll(2, column);
    }

    /**
     * Three seconds after level completion the state returns to get ready, whose transition
     * advances the level.
     */
    private static void updateLevelComplete() {
        requestStateAfter(3000, 1);
    }

    private static void updateLifeLost() {
        if (continueRequested) {
            requestState(2);
        }
    }

    /**
     * Easy never ranks; otherwise a score that ranks asks for a name, adds it and saves it. Then
     * the game moves to state 10.
     */
    private static void finishGame() {
        highScoreTable = 1 - (!colorMode ? 1 : 0);
        if (difficulty != 0 && findRank(highScoreTable, score) != -1) {
            playerName = enterText(labels[112], playerName, 39, 8);
            rankSlot = addToHighScores();
            savePlayerName();
        } else {
            rankSlot = -1;
        }
        plainModeChosen = !colorMode;
        requestState(10);
    }

    /**
     * Four seconds after game over the game finishes.
     */
    private static void updateGameOver() {
        if (gameClock - stateStartTime >= 4000) {
            finishGame();
        }
    }

    /**
     * Easy at level 6 or more shows the end text; otherwise the game finishes after seven seconds.
     */
    private static void updateGameFinished() {
        if (difficulty == 0 && level >= 6) {
            requestState(8);
        } else if (gameClock - stateStartTime >= 7000) {
            finishGame();
        }
    }

    /**
     * Except on easy, the menu opens the page 18 after leaving; the save is cleared and the name
     * kept.
     */
    private static void updateGameLeft() {
        if (difficulty != 0) {
            plainModeChosen = !colorMode;
            canSave = true;
            setNextPage(18);
        }
        clearSavedGame();
        savePlayerName();
    }

    private static void drawPlayfield() {
        drawBackground();

        if (attackStartPicture != -1 && currentPicture >= attackStartPicture) {
            drawCannon();
        }

        drawBoard();
    }

    /**
     * The header redraws only when the score moved or a full redraw is due; other panels redraw
     * every frame. In state 8 the end text box appears after two seconds.
     */
    private static void drawPanels() {
        boolean boardDirty = advanceCounters();
        if (boardDirty || fullRedraw) {
            drawHeaderBar();
            drawTopPanel();
        }

        drawBelt();
        drawQueue();
        drawBottomPanel();
        drawToolCounts();
        drawRightPanel();
        drawBinPiece();
        drawTrayFrames();
        drawCornerIcon();
        if (attackStartPicture != -1 && currentPicture >= attackStartPicture) {
            drawAttacks();
        }
        if (rainTimer < 8000) {
            drawRain();
        }
        if (!cursorOnBoard) {
            drawCursor();
        }

        drawBursts();
        if (completeTime != -1) {
            if (completedPicture < pictureCount - 1) {
                drawMsg(106, true);
            }
            if (pictureBonuses[completedPicture] == 5) {
                drawBonusSweep();
            }
        }

        drawBoardFrame();
        if (isState(8) && gameClock - stateStartTime >= 2000) {
            drawBox(boxY, boxY + boxHeight, boxX, boxX + boxWidth);
            graphics.setColor(12307524);
            textOutlineColor = 1114112;
            drawWrappedText(textFont, textX, textY, firstLine);
            graphics.setColor(softKeyHighlight ? softKeyStyle == 0 ? 6715289 : softKeyStyle == 1 ? 5919053 : 10066227 : 12307524);
            textOutlineColor = softKeyHighlight ? softKeyStyle == 0 ? 2241331 : softKeyStyle == 1 ? 3156778 : 4482577 : 1114112;
            drawSoftKeys(43, -1);
            drawArrows(firstLine > 0, firstLine < maxFirstLine);
        }
    }

    private static void drawGetReady() {
        drawMsg(105, true);
    }

    private static void drawLevelComplete() {
        drawMsg(107, false);
    }

    private static void drawLifeLost() {
        if (gameClock - stateStartTime >= 2000) {
            drawGetReady();
        } else {
            drawMsg(108, false);
        }
    }

    private static void drawGameOver() {
        drawMsg(109, false);
    }

    private static void drawGameFinished() {
        if (gameClock - stateStartTime >= 2000) {
            drawMsg(111, false);
        }
    }

    // Draws a centred message; one too wide for the screen breaks at its first space
    private static void drawMsg(int id, boolean animated) {
        if (messageId != id) {
            messageId = id;
            messageText = labels[id];
            messageStartTime = gameClock;
            int space = messageText.indexOf(' ');
            if (stringWidth(1024, messageText) >= 176 && space != -1) {
                messageText = (new StringBuffer()).append(messageText.substring(0, space)).append('\n').append(messageText.substring(space + 1)).toString();
            }
        }
        int length = messageText.length();
        graphics.setColor(15654246);
        textOutlineColor = 0;
        int y = 97;
        if (animated) {
            y = 124 - minInt(gameClock - messageStartTime, 1000) * 40 / 1000;
        }
        int lineStart = 0;
        for (int i = 0; i < length; i++) {
            if (messageText.charAt(i) == '\n') {
                drawText(1024, messageText.substring(lineStart, i), 88, y, Graphics.BOTTOM | Graphics.HCENTER);
                lineStart = i + 1;
                y += fontHeight(1024);
            } else if (i == length - 1) {
                drawText(1024, messageText.substring(lineStart), 88, y, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

    }

    private static void freezeScreen() {
        clockPaused = true;
    }

    private static void unfreezeScreen() {
        fullRedraw = true;
        clockPaused = false;
    }

    private static void skipTransition() {
        cancelTransition();
    }

    private static void clearAttackHit() {
        attackHit = false;
        lastAttackType = -1;
    }

    private static void setCannonState(int state) {
        cannonState = state;
        if (cannonState == 0) {
            cannonX = 11534336;
            cannonY = 25 << 16;
        } else if (cannonState == 1) {
            cannonX = (!colorMode ? 85 : 56) << 16;
            cannonY = 25 << 16;
        } else if (cannonState == 2 || cannonState == 3) {
            cannonX = (!colorMode ? 85 : 56) << 16;
            cannonY = 25 << 16;
        }
        attackTargetX = -1;
        attackTargetY = -1;
        attackType = -1;
        lastAttackType = -1;
        attackTimer = 0;
        impactTime = -1;
        impactCell = -1;
        rainTimer = 999999;
        flameFrame = 0;
        flameFrameTime = 0;
        attackHit = false;
    }

    private static void playAttackHitSound() {
        if (attackHit) {
            playSound(10, 1);
            attackHit = false;
        }
    }

    private static void drawCannon() {
        if (isState(1)) {
            return;
        }
        int sprite = !colorMode ? 96 : 151;
        if (cannonState == 0 && cannonX >> 16 > (!colorMode ? 85 : 56)) {
            cannonX -= 65536;
        } else if (cannonState == 1 && cannonX >> 16 < 176) {
            cannonX += 65536;
        } else if (cannonState == 2 && cannonY >> 16 < 178) {
            cannonY += 65536;
        } else {
            cannonState = 3;
        }
        drawRotated(sprite, cannonX >> 16, cannonY >> 16, Graphics.TOP | Graphics.LEFT, 0);
        if (cannonState == 2) {
            int endX = (cannonX >> 16) + (gameClock - stateStartTime) * getFrameWidth(sprite) / 1750;
            int x;
            for (int i = 0; (x = (cannonX >> 16) + i * 7) <= endX; i++) {
                int dx = sineTable[(frameCount >> 1) + i * 7 - i % 3 * 139 & 0x1ff] * 16 >> 14;
                int dy = sineTable[(frameCount >> 1) + i * 13 - i % 7 * 23 & 0xff] * 32;
                int evenFrame = 0;
                if ((frameCount & 1) != 1) {
                    evenFrame = 1;
                }
                drawShot(x, 170, 0, dx, dy * ((i + (evenFrame + 1) & 1) != 1 ? 1 : 3) >> 14, false);
            }
        }
    }

    private static void drawAttacks() {
        if (isState(1)) {
            return;
        }
        attackTimer += clockStep;
        if (gameClock - flameFrameTime > 50) {
            flameFrame = (flameFrame + 1) % 4;
            flameFrameTime = gameClock;
        }
        if (attackTimer >= attackInterval && !isState(6) && !isState(9) && !isState(8) && cannonState == 3) {
            impactCell = -1;
            impactTime = -1;
            attackType = randomInRange(1, 4);
            if (attackType != 4) {
                lastAttackType = attackType;
            }
            if (attackType == 4 && rainTimer < 8000) {
                attackType = 2;
            }
            if (attackType == 2) {
                chooseTrayTarget();
            } else if (attackType == 1) {
                int cellsStart = pictureOffsets[levelData[placementOffset + currentPicture * 5]] + 3;
                int columns = levelData[pictureOffsets[levelData[placementOffset + currentPicture * 5]] + 1];
                int total = columns * levelData[pictureOffsets[levelData[placementOffset + currentPicture * 5]] + 2];
                int start = randomInRange(0, total - 1);
                boolean found = false;
                int value = 0;
                int checked = 0;
                int cell = start;
                while (checked < total) {
                    value = levelData[cellsStart + cell];
                    if (!colorMode ? value > 1 && value != -1
                            : (0xf & value) <= 14 && (0xf & value) >= 2 || (0xf00 & value) >> 8 <= 14 && (0xf00 & value) >> 8 >= 2) {
                        int col = cell % columns;
                        int row = cell / columns;
                        if (col != attackCol || row != attackRow) {
                            attackCol = col;
                            attackRow = row;
                            found = true;
                            break;
                        }
                    }
                    checked++;
                    cell = (cell + 1) % total;
                }

                attackTargetX = 8 + (levelData[placementOffset + currentPicture * 5 + 1] - scrollColumn) * cellSize + attackCol * cellSize;
                attackTargetY = 25 + levelData[placementOffset + currentPicture * 5 + 2] * 16 + attackRow * 16;
                if (found) {
                    PieceShape piece = pieceShapes[0xf & value];
                    int part = (0xf0 & value) >> 4;
                    attackTargetX += piece.anchorX[part - 1] * cellSize + (getFrameWidth(piece.frameStart + part - 1) >> 1);
                    attackTargetY += piece.anchorY[part - 1] * 16 + (getFrameHeight(piece.frameStart + part - 1) >> 1);
                } else {
                    attackType = 2;
                    chooseTrayTarget();
                }
            } else if (attackType == 3) {
                attackTargetX = 164;
                attackTargetY = 192;
            } else if (attackType == 4) {
                rainTimer = 0;
            }
            attackTimer = 0;
        } else if (attackTimer >= 2000) {
            if (impactTime == -1) {
                impactTime = gameClock;
            }
            switch (attackType) {
                case 1:
                    attackHit = true;
                    impactCell = removePieceAt(currentPicture, attackCol, attackRow);
                    break;

                case 2:
                    attackHit = true;
                    if (attackTargetX <= 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24)) {
                        burstSlot(attackTarget);
                        if (selectedSlot == attackTarget) {
                            selectNextSlot();
                        }
                    }
                    break;

                case 3:
                    attackHit = true;
                    binStartTime = gameClock;
                    binPiece = -2;
                    break;

                default:
                    break;
            }
            attackType = -1;
        }
        if (attackType == 2) {
            int targetX = -1;
            if (attackTarget != -1) {
                targetX = slotOffset(attackTarget);
            }
            if (targetX != -1 && targetX <= 15 + digitsWidth("77") + (176 - (15 + digitsWidth("77")) - 24)) {
                attackTargetX = targetX;
            }
        }
        if (attackType != -1 && attackTargetX != -1) {
            int dx = attackTargetX - (!colorMode ? 112 : 106);
            int dy = attackTargetY - (!colorMode ? 45 : 79);
            int x = (!colorMode ? 112 : 106) + attackTimer * dx / 2000;
            int clampedX = dx < 0 ? maxInt(x, attackTargetX) : minInt(x, attackTargetX);
            int y = (!colorMode ? 45 : 79) + attackTimer * dy / 2000;
            int clampedY = dy < 0 ? maxInt(y, attackTargetY) : minInt(y, attackTargetY);
            graphics.setColor(16711680);
            int frame = 0;
            switch (flameFrame) {
                case 1:
                    frame = 1;
                    break;
                case 2:
                    frame = 2;
                    break;
                case 3:
                    frame = 3;
                    break;
                default:
                    break;
            }
            drawShot(clampedX, clampedY, frame, dx, dy, true);
            return;
        }
        if (impactCell != -1) {
            drawPieceBurst(attackTargetX, attackTargetY, impactTime, impactCell);
        }
    }

    private static void chooseTrayTarget() {
        attackTargetY = 192;
        attackTarget = 0;
        if (visibleSlots > 0) {
            attackTarget = randomInRange(0, visibleSlots - 1);
        }
    }

    // A trail of shrinking dots, optionally with the shot sprite at its head
    private static void drawShot(int x, int y, int frame, int dx, int dy, boolean drawSprite) {
        int size = 8;
        int steps = 5 + frameCount % 6;
        if (maxInt(absValue((!colorMode ? 112 : 106) - x), absValue(y - (!colorMode ? 45 : 79))) < 16) {
            steps = 3;
        }
        for (int step = 1; step <= steps; step++) {
            int offsetX = step * dx >> 5;
            int offsetY = step * dy >> 5;
            if (size <= 0) {
                size = 1;
            }
            graphics.setColor(blendColors(16776960, 16711680, minInt(step * 30, 255)));
            graphics.fillArc(x - 1 - offsetX, y - 1 - offsetY, size, size, 0, 360);
            size--;
        }

        if (drawSprite) {
            drawRotated(12, x + 1, y + 1, Graphics.TOP | Graphics.LEFT, frame);
        }
    }

    private static void drawRain() {
        int spacing = 12;
        if (rainTimer <= 1000) {
            spacing = 12 * rainTimer / 1000;
        } else if (rainTimer >= 7000) {
            spacing = 12 * (8000 - rainTimer) / 1000;
            if (spacing <= 0) {
                rainTimer = 999999;
            }
        }
        int width = 176 - (15 + digitsWidth("77")) - 24;
        int count = width * 3 / 24;
        for (int i = 0; i < count; i++) {
            int tileY = 207;
            if ((i & 1) != 1) {
                tileY -= 8;
            }
            drawRotated(10, 0 + i * spacing, tileY, Graphics.BOTTOM | Graphics.LEFT, 0);
        }

        rainTimer += clockStep;
    }

    private static boolean isBonusSignFlashing() {
        boolean flashing = false;
        if (errorFlashTime != -1 && tutorialStep == 29) {
            flashing = true;
        }
        return flashing;
    }

    private static void resetTutorial() {
        tutorialActive = false;
        tutorialStep = -1;
        tutorialBoxShown = true;
        tutorialKeyUsed = false;
        tutorialBoxPending = false;
        lastKey = -1;
        tutorialBoxTime = -1;
        tutorialHintLabel = -1;
        trayUnlimited = true;
        skipTutorial = false;
    }

    private static void enterTutorial() {
        tutorialActive = true;
        clearTutorialStep();
        trayUnlimited = true;
        skipTutorial = false;
        tutorialKeyUsed = false;
        tutorialBoxPending = false;
        savedTrayToolCount = trayToolCount;
        savedBoardToolCount = boardToolCount;
        savedTrayTravelTime = trayTravelTime;
        savedPieceInterval = pieceInterval;
        savedDifficulty = difficulty;
        difficulty = 1;
        trayTravelTime = 100;
        pieceInterval = 100;
        trayToolCount = 99;
        boardToolCount = 99;
        selectedSlot = 0;
        cursorOnBoard = true;
        tutorialHintLabel = -1;
        dataTable[380] = 0;
        dataTable[384] = 0;
        dataTable[361] = 21;
        requestState(2);
        nextTutorialStep();
        fullRedraw = true;
    }

    private static void exitTutorial() {
        tutorialSelectedSlot = -1;
        tutorialActive = false;
        skipTutorial = true;
        lastKey = -1;

        dataTable[380] = 2;
        dataTable[384] = 2;
        dataTable[361] = 14;
        trayToolCount = savedTrayToolCount;
        boardToolCount = savedBoardToolCount;
        setupRound(true);
        resetDisplayedCounters();

        difficulty = savedDifficulty;
        trayUnlimited = difficulty == 0;
        requestState(1);

        fullRedraw = true;
    }

    // Clears what an earlier tutorial run left: its step and its text box.
    private static void clearTutorialStep() {
        tutorialStep = -1;
        tutorialBoxShown = false;
        tutorialBoxTime = -1;
        tutorialRotations = 0;
    }

    private static boolean handleTutorialKey(int keyCode) {
        if (tutorialKeyUsed) {
            return false;
        }
        if (tutorialBoxShown) {
            if (matchesKey(keyCode, 43) && tutorialStep == 23) {
                exitTutorial();
                return true;
            }
            if (!matchesKey(keyCode, 131095)) {
                if (!matchesKey(keyCode, 131097)) {
                    if ((matchesKey(keyCode, 131099) || matchesKey(keyCode, 44)) && (tutorialStep != 11 || gameClock - lastMoveTime >= 500)) {
                        tutorialBoxShown = false;
                        fullRedraw = true;
                        if (tutorialStep > 4 && (6 > tutorialStep || tutorialStep > 8) && (13 > tutorialStep || tutorialStep > 14) && (17 > tutorialStep || tutorialStep > 18)
                                && (20 > tutorialStep || tutorialStep > 21) && (23 > tutorialStep || tutorialStep >= 30)) {
                            if (tutorialStep == 12) {
                                changeTutorialStep(-1);
                                tutorialBoxShown = false;
                            } else if (tutorialStep >= 30) {
                                exitTutorial();
                            }
                        } else {
                            nextTutorialStep();
                        }
                        tutorialKeyUsed = true;
                    }
                } else {
                    scrollTextBox(1);
                    tutorialKeyUsed = true;
                }
            } else {
                scrollTextBox(3);
                tutorialKeyUsed = true;
            }
        } else if (!tutorialBoxPending) {
            if (matchesKey(keyCode, 131091)) {
                onLeft();
                tutorialKeyUsed = true;
            } else if (matchesKey(keyCode, 131093)) {
                onRight();
                tutorialKeyUsed = true;
            } else if (matchesKey(keyCode, 131095)) {
                onUp();
                tutorialKeyUsed = true;
            } else if (matchesKey(keyCode, 131097)) {
                onDown();
                tutorialKeyUsed = true;
            } else if (matchesKey(keyCode, 131099)) {
                if (tutorialStep == 9 || tutorialStep == 15 || tutorialStep == 11) {
                    boolean fired = false;
                    if ((tutorialStep != 15 || gameClock - tutorialBoxTime >= (!tutorialBoxShown
                            && (tutorialStep == 10 || tutorialStep == 11 || tutorialStep == 13 || tutorialStep == 17 || tutorialStep == 20 || tutorialStep == 23) ? 1000 : 400))
                            && (cursorOnBoard || selectedSlot != -1) && (cursorOnBoard || selectedSlot != -2)) {
                        onFire();
                        fired = true;
                    }
                    if (heldPiece == -1 || tutorialStep != 11) {
                        if (tutorialStep == 11) {
                            if (binPiece <= -1) {
                                changeTutorialStep(2);
                            }
                        } else if (tutorialStep != 11 && tutorialStep != 12 && fired) {
                            nextTutorialStep();
                        }
                    }
                } else if (tutorialStep == 22) {
                    if (toolMode != 2 && (cursorOnBoard || selectedSlot != -2)) {
                        flashElement(3);
                    } else {
                        int previousScore = boardToolCount;
                        onFire();
                        if (previousScore > boardToolCount) {
                            nextTutorialStep();
                            toolMode = 0;
                        }
                    }
                } else if (tutorialStep == 19) {
                    if (toolMode != 1 && (cursorOnBoard || selectedSlot != -1)) {
                        flashElement(4);
                    } else {
                        int previousCoins = trayToolCount;
                        onFire();
                        if (previousCoins > trayToolCount) {
                            nextTutorialStep();
                            toolMode = 0;
                        }
                    }
                } else if (tutorialStep == 5) {
                    nextTutorialStep();
                } else if (tutorialStep == 16) {
                    int previousSelection = score;
                    onFire();
                    if (heldPiece == -1 && score == previousSelection) {
                        nextTutorialStep();
                    }
                }
                tutorialKeyUsed = true;
            } else if (!matchesKey(keyCode, 44) && !matchesKey(keyCode, 131101) && !matchesKey(keyCode, 131103)) {
                if (matchesKey(keyCode, 85)) {
                    if (tutorialStep == 16) {
                        onCancel();
                        nextTutorialStep();
                    } else {
                        flashError(0);
                    }
                    tutorialKeyUsed = true;
                } else if (matchesKey(keyCode, 92)) {
                    if (tutorialStep == 22 && cursorOnBoard) {
                        int previousScore = boardToolCount;
                        onUseTool();
                        if (previousScore > boardToolCount) {
                            nextTutorialStep();
                            toolMode = 0;
                        }
                    } else if (tutorialStep == 19 && !cursorOnBoard) {
                        int previousCoins = trayToolCount;
                        onUseTool();
                        if (previousCoins > trayToolCount) {
                            nextTutorialStep();
                            toolMode = 0;
                        }
                    }
                    tutorialKeyUsed = true;
                } else if (matchesKey(keyCode, 98)) {
                    onSwitchArea();
                    tutorialKeyUsed = true;
                }
            } else {
                if (tutorialStep == 5) {
                    nextTutorialStep();
                } else if (tutorialStep != 6 || gameClock - tutorialBoxTime >= (!tutorialBoxShown
                        && (tutorialStep == 10 || tutorialStep == 11 || tutorialStep == 13 || tutorialStep == 17 || tutorialStep == 20 || tutorialStep == 23) ? 1000 : 400)) {
                    if (tutorialStep == 22 && toolMode != 2 && (cursorOnBoard || selectedSlot != -2)) {
                        flashElement(3);
                    } else if (tutorialStep != 13 && tutorialStep != 14
                            && ((tutorialStep != 9 && tutorialStep != 15) || (!cursorOnBoard && selectedSlot > -1))
                            && ((tutorialStep != 9 && tutorialStep != 15) || gameClock - tutorialBoxTime >= (!tutorialBoxShown
                            && (tutorialStep == 10 || tutorialStep == 11 || tutorialStep == 13 || tutorialStep == 17 || tutorialStep == 20 || tutorialStep == 23) ? 1000 : 400))
                            && (tutorialStep != 22 || cursorOnBoard || selectedSlot != -1)) {
                        handleFireKey(!matchesKey(keyCode, 131101));
                    }
                }
                if (tutorialStep == 10) {
                    tutorialRotations++;
                    if (tutorialRotations >= 2) {
                        nextTutorialStep();
                    }
                } else if ((tutorialStep == 15 || tutorialStep == 9) && heldPiece != -1) {
                    nextTutorialStep();
                }
                tutorialKeyUsed = true;
            }
        }
        return tutorialKeyUsed;
    }

    private static void updateTutorialBox() {
        if (tutorialBoxTime != -1) {
            if (gameClock - tutorialBoxTime >= (tutorialBoxShown || !(tutorialStep == 10 || tutorialStep == 11 || tutorialStep == 13 || tutorialStep == 17 || tutorialStep == 20 || tutorialStep == 23) ? 400 : 1000)) {
                tutorialBoxShown = true;
                tutorialBoxPending = false;
                tutorialBoxTime = -1;
            } else {
                tutorialBoxPending = true;
            }
        } else {
            tutorialBoxPending = false;
        }
        if (gameClock - tutorialBoxTime > 1500 && tutorialHintLabel != -1) {
            tutorialHintLabel = -1;
        }
        tutorialKeyUsed = false;
    }

    private static void nextTutorialStep() {
        changeTutorialStep(1);
    }

    private static void changeTutorialStep(int step) {
        tutorialStep += step;
        if (tutorialStep == 16) {
            tutorialBoxShown = false;
        } else {
            tutorialBoxTime = gameClock;
            int labelIndex = 67 + tutorialStep;
            if (tutorialStep > 16) {
                labelIndex--;
            }
            int boxTop = 8;
            if (tutorialStep == 29) {
                boxTop += 16;
            }
            layoutTextBox(1024, labels[labelIndex], 16, boxTop, 144, 162, 4, 6, 12, true);
            if (tutorialStep == 9) {
                cursorOnBoard = false;
                selectedSlot = findSlotIndex(cursorX * cellSize);
                selectedSlot = 0;
                trayFrozen = false;
            } else if (tutorialStep == 7) {
                trayTravelTime = savedTrayTravelTime;
                pieceInterval = savedPieceInterval;
                heldPiece = -1;
            } else if (tutorialStep == 15) {
                cursorOnBoard = false;
                selectedSlot = findSlotIndex(cursorX * cellSize);
                selectedSlot = 0;
            } else if (tutorialStep == 27) {
                setupTutorialSlots();
            } else if (tutorialStep < 7) {
                heldPiece = -1;
            }
        }
        setTutorialHintLabel(step);
    }

    private static void drawTutorialBox() {
        graphics.setColor(12307524);
        textOutlineColor = 1114112;
        int halfTitleWidth = stringWidth(1024, labels[20]) >> 1;
        drawBox(19 - fontHeight(1024), 27, 88 - halfTitleWidth - 9, 88 + halfTitleWidth + 9);
        drawText(1024, labels[20], 88, 19 - fontHeight(1024) + 4, Graphics.TOP | Graphics.HCENTER);
        if (tutorialBoxShown) {
            if (blinkOn) {
                flashTutorialElement();
                if (errorFlashTime != -1 && tutorialStep == 24) {
                    graphics.setColor(16777215);
                    graphics.drawRect(3, 3, 12, 12);
                } else if (errorFlashTime != -1 && tutorialStep == 25) {
                    graphics.setColor(16777215);
                    graphics.drawRect(21, 3, 48, 12);
                } else if (errorFlashTime != -1 && tutorialStep == 26) {
                    graphics.setColor(16777215);
                    graphics.drawRect(146, 3, 25, 12);
                } else if (errorFlashTime != -1 && tutorialStep == 27) {
                    graphics.setColor(16777215);
                    graphics.drawRect(slotOffset(1) - 2, 180, 18, 26);
                    graphics.setColor(16777215);
                    graphics.drawRect(slotOffset(3) - 2, 180, 18, 26);
                } else if (errorFlashTime != -1 && tutorialStep == 28) {
                    int slot = 0;
                    int offsetX = (getFrameWidth(pieceShapes[queue[slot].shapeId].imageIndex) >> 1) - 3 - 1;
                    int offsetY = (getFrameHeight(pieceShapes[queue[slot].shapeId].imageIndex) >> 1) + 3 + 1;
                    graphics.setColor(16777215);
                    graphics.drawRect(slotOffset(slot) + offsetX, 200 - offsetY, 8, 8);
                    offsetX = (getFrameWidth(pieceShapes[queue[slot + 2].shapeId].imageIndex) >> 1) - 3 - 1;
                    offsetY = (getFrameHeight(pieceShapes[queue[slot + 2].shapeId].imageIndex) >> 1) + 3 + 1;
                    graphics.setColor(16777215);
                    graphics.drawRect(slotOffset(slot + 2) + offsetX, 200 - offsetY, 8, 8);
                }
            } else {
                errorFlashTime = -1;
            }
            drawBox(boxY, boxY + boxHeight, boxX, boxX + boxWidth);
            graphics.setColor(12307524);
            textOutlineColor = 1114112;
            drawWrappedText(textFont, textX, textY, firstLine);
            int labelIndex = 41;
            int rightLabelIndex = -1;
            if (tutorialStep == 23) {
                labelIndex = 104;
                rightLabelIndex = 103;
            }
            graphics.setColor(softKeyHighlight ? (softKeyStyle == 0 ? 6715289 : (softKeyStyle == 1 ? 5919053 : 10066227)) : 12307524);
            textOutlineColor = softKeyHighlight ? (softKeyStyle == 0 ? 2241331 : (softKeyStyle == 1 ? 3156778 : 4482577)) : 1114112;
            int labelX = 0;
            if (tutorialStep == 21 || tutorialStep == 20) {
                labelX = 15 + digitsWidth("77");
            }
            drawText(1024, labels[labelIndex], labelX + 2, (207 - fontHeight(0)), Graphics.TOP | Graphics.LEFT);
            if (rightLabelIndex != -1) {
                drawText(1024, labels[rightLabelIndex], 174, (207 - fontHeight(0)), Graphics.TOP | Graphics.RIGHT);
            }
            boolean canScrollUp = false;
            if (firstLine > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (firstLine < maxFirstLine) {
                canScrollDown = true;
            }
            drawArrows(canScrollUp, canScrollDown);
            return;
        }
        if (tutorialHintLabel != -1) {
            drawMsg(tutorialHintLabel, true);
        }
        if (tutorialStep == 5) {
            drawSoftKeys(41, -1);
        }
    }

    private static void setTutorialHintLabel(int step) {
        if (tutorialStep == 10) {
            tutorialHintLabel = 97;
        } else if (tutorialStep == 11 && step > 0) {
            tutorialHintLabel = 98;
        } else if (tutorialStep == 13) {
            tutorialHintLabel = 99;
        } else if (tutorialStep == 17) {
            tutorialHintLabel = 100;
        } else if (tutorialStep == 20) {
            tutorialHintLabel = 101;
        } else if (tutorialStep == 23) {
            tutorialHintLabel = 102;
        } else {
            tutorialHintLabel = -1;
        }
    }

    private static void flashTutorialElement() {
        if (blinkOn) {
            switch (tutorialStep) {
                case 3:
                    flashElement(7);
                    return;
                case 6:
                    flashElement(6);
                    return;
                case 13:
                    flashElement(1);
                    return;
                case 17:
                    flashElement(4);
                    return;
                case 20:
                    flashElement(3);
                    return;
                default:
                    flashElement(0);
                    return;
            }
        }
    }

    private static void setupTutorialSlots() {
        queue[1].locked = true;
        queue[3].locked = true;
        queue[0].hasBonus = true;
        queue[0].locked = false;
        queue[2].hasBonus = true;
        queue[2].locked = false;
        for (int slot = 4; slot < 4 + 31; slot++) {
            queue[slot].hasBonus = false;
        }
        pictureBonuses[0] = 1;
    }

    private static void initGameState() {
        sineTable = buildSineTable(14, true);
        cosineTable = buildSineTable(14, false);
        beginFrame();
        resetRound();
        resetHighScoreTable();
        needsRedraw = true;
        pickTip();
    }

    private static void startGame() {
        beginFrame();
        loadImageGroup(2);
        loadStrings(3);
        loadSoundSection(1);
        if (continuingGame) {
            loadSavedGame();
            setupRound(false);
        } else {
            clearSavedGame();
            setupRound(true);
        }
        resetDisplayedCounters();
        if (!continuingGame && level == 0 && !skipTutorial) {
            enterTutorial();
        }
        repeatDelay = 100;
        leavingGame = false;
        fullRedraw = true;
    }

    private static void leaveGame() {
        clearRound();
        stopAllSounds();
        playSound(0, 0);
        unloadImageGroup(2);
        clearStrings(3);
        unloadSoundSection(1);
    }

    private static void requestLeaveGame() {
        leavingGame = true;
    }

    private static void handleGameKey(int keyCode) {
        if (matchesKey(keyCode, 43) && (!tutorialActive || tutorialStep != 23)) {
            resetRepeatDelay();
            pauseGame();
            return;
        }
        if (tutorialActive) {
            if (handleTutorialKey(keyCode)) {
                lastMoveTime = gameClock + 100;
                return;
            }
            resetKeys();
            return;
        }
        if (isState(1) || isState(6)) {
            continueRequested = true;
        } else if (isState(5) || scrollNextState == 5) {
            if (matchesKey(keyCode, 131099)) {
                advanceStage();
            }
        } else if (isState(8)) {
            if (matchesKey(keyCode, 131095) && firstLine > 0) {
                scrollTextBox(3);
            } else if (matchesKey(keyCode, 131097) && firstLine < maxFirstLine) {
                scrollTextBox(1);
            } else if (matchesKey(keyCode, 131099) || matchesKey(keyCode, 44)) {
                requestLeaveGame();
            }
        } else if ((isState(7) || isState(9)) && gameClock - stateStartTime >= 1000) {
            finishGame();
        } else if (matchesKey(keyCode, 131091) && !tutorialActive) {
            onLeft();
        } else if (matchesKey(keyCode, 131093) && !tutorialActive) {
            onRight();
        } else if (matchesKey(keyCode, 131095)) {
            onUp();
        } else if (matchesKey(keyCode, 131097)) {
            onDown();
        } else if (matchesKey(keyCode, 131099)) {
            onFire();
        } else if (matchesKey(keyCode, 44)) {
            handleFireKey(true);
        } else if (matchesKey(keyCode, 85)) {
            onCancel();
        } else if (matchesKey(keyCode, 92)) {
            onUseTool();
        } else if (matchesKey(keyCode, 98)) {
            onSwitchArea();
        } else if (matchesKey(keyCode, 131101)) {
            handleFireKey(false);
        } else if (matchesKey(keyCode, 131103)) {
            handleFireKey(true);
        }
        lastMoveTime = gameClock + 100;
    }

    private static void resetRepeatDelay() {
        repeatDelay = 100;
    }

    // Repeats held direction keys, speeding up the repeat while they stay held.
    private static void repeatHeldKeys() {
        if (gameClock - lastMoveTime > repeatDelay) {
            boolean moved = false;
            int repeats = 1;
            if (frameDelta > 100) {
                repeats = frameDelta / 100;
                if (repeats <= 0) {
                    repeats = 1;
                } else if (repeats > 10) {
                    repeats = 10;
                }
            }
            for (int repeat = 0; repeat < repeats; repeat++) {
                if (isKeyDown(131091) && (!tutorialActive || !tutorialBoxShown)) {
                    onLeft();
                    moved = true;
                } else if (isKeyDown(131093) && (!tutorialActive || !tutorialBoxShown)) {
                    onRight();
                    moved = true;
                } else if (isKeyDown(131095)) {
                    onUp();
                    moved = true;
                } else if (isKeyDown(131097)) {
                    onDown();
                    moved = true;
                }
            }
            if (moved) {
                lastMoveTime = gameClock;
                if (repeatDelay > 50) {
                    repeatDelay -= 12;
                }
            }
        }
    }

    private static boolean tickGame() {
        if (!leavingGame) {
            repeatHeldKeys();
            cancelTransition();
            updateFrameStep();
            if (tutorialActive) {
                updateTutorialBox();
            }
            int state = getState();
            int nextState = getNextState();
            boolean transitionDone = stepLoading();
            if (transitionDone) {
                if (nextState != 0 && state != nextState) {
                    switch (state) {
                        case 1:
                            enterPlay();
                            break;
                        case 2:
                            switch (nextState) {
                                case 4:
                                    freezeGame();
                                    break;
                                case 5:
                                    enterStageEnd();
                                    break;
                                case 6:
                                    loseLife();
                                    break;
                                case 7:
                                    enterGameOver();
                                    break;
                                case 9:
                                    enterGameFinished();
                                    break;
                            }
                            break;
                        case 4:
                            unfreezeGame();
                            break;
                        case 5:
                            advanceStage();
                            break;
                        case 6:
                            closeLifeLost();
                            break;
                        case 7:
                            requestExit();
                            break;
                        case 9:
                            switch (nextState) {
                                case 8:
                                    showEasyEndText();
                                    break;
                                case 10:
                                    confirmExit();
                                    break;
                            }
                            break;
                    }
                    applyNextState();
                }
            }
            if (continueLoading()) {
                switch (getState()) {
                    case 1:
                        updateGetReady();
                        break;
                    case 2:
                        updatePlay();
                        break;
                    case 3:
                        updateScroll();
                        break;
                    case 4:
                        updatePictureDone();
                        break;
                    case 5:
                        updateLevelComplete();
                        break;
                    case 6:
                        updateLifeLost();
                        break;
                    case 7:
                        updateGameOver();
                        break;
                    case 9:
                        updateGameFinished();
                        break;
                    case 10:
                        updateGameLeft();
                        break;
                }
            }
            updateTimers();
            repaintPending = true;
            return true;
        }
        return false;
    }

    private static void drawGame() {
        if (rankSlot != -1) {
            return;
        }

        drawPlayfield();

        if (isLoadingDone()) {
            switch (getState()) {
                case 1:
                    drawGetReady();
                    break;
                case 5:
                    drawLevelComplete();
                    break;
                case 6:
                    drawLifeLost();
                    break;
                case 7:
                    drawGameOver();
                    break;
                case 9:
                    drawGameFinished();
                    break;
            }
        }

        if (tutorialActive) {
            fullRedraw = true;
        }
        if (pendingMessage != -1) {
            fullRedraw = true;
        }
        drawPanels();
        if (tutorialActive) {
            drawTutorialBox();
        }
        fullRedraw = false;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(Scene owner) {
        super(false);
        scene = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static void setupSlots(int firstType, int[] weights, int interval, int travelTime, int lockedPercent, int bonusPercent) {
        trayClock = 0;
        lastPieceTime = 0;
        firstShapeId = firstType;
        shapeWeights = null;
        shapeWeights = weights;
        shapeTypeCount = weights.length;
        pieceInterval = interval;
        trayTravelTime = travelTime;
        beltStepTime = (8 * trayTravelTime) / ((176 - (15 + (digitsWidth("77"))) - 24));
        lockedChance = lockedPercent;
        pieceBonusChance = bonusPercent;
        trayPieceCount = 0;
        for (int i = 0; i < 35; i++) {
            queue[i].shapeId = pickSlotType();
            queue[i].spawnTick = -1;
            queue[i].locked = randomInRange(0, 100) <= lockedChance;
            queue[i].hasBonus = rollPieceBonus(queue[i].shapeId);
            queue[i].burstStart = -1;
        }
    }

    private static int removeSlot(int slot, boolean shift) {
        int type = queue[slot].shapeId;
        if (queue[slot].spawnTick != -1)
            trayPieceCount--;
        if (shift) {
            if (slot < 34)
                for (int i = slot + 1; i < 35; i++)
                    copySlot(i, i - 1);
            resetSlot(34);
        }
        if (slot == hintSlot)
            hintSlot = -1;
        return type;
    }

    private static void copySlot(int idx, int dest) {
        queue[dest].shapeId = queue[idx].shapeId;
        queue[dest].spawnTick = queue[idx].spawnTick;
        queue[dest].locked = queue[idx].locked;
        queue[dest].hasBonus = queue[idx].hasBonus;
        queue[dest].burstStart = queue[idx].burstStart;
    }

    private static void resetSlot(int idx) {
        queue[idx].shapeId = pickSlotType();
        queue[idx].spawnTick = -1;
        queue[idx].locked = randomInRange(0, 100) <= lockedChance;
        queue[idx].hasBonus = rollPieceBonus(queue[idx].shapeId);
        queue[idx].burstStart = -1;
    }

    private static boolean rollPieceBonus(int typeId) {
        boolean bonus = randomInRange(0, 100) <= pieceBonusChance;
        if (bonus) {
            if (!colorMode) {
                if (typeId == 2 || typeId == 3)
                    bonus = false;
            } else {
                if (typeId == 2 || typeId == 4 || typeId == 3)
                    bonus = false;
            }
        }
        return bonus;
    }

    private static void burstVisibleSlots() {
        burstSlots(true);
    }

    private static void burstTraySlots() {
        burstSlots(false);
    }

    private static void burstSlots(boolean includeOld) {
        int count = includeOld ? visibleSlots : trayPieceCount;
        for (int i = 0; i < count; i++)
            queue[i].burstStart = gameClock - randomInRange(0, 300);
        selectedSlot = 0;
    }

    private static void burstSlot(int index) {
        if (index >= 35 || index < 0)
            return;
        if (queue[index].burstStart == -1 || queue[index].burstStart == -2)
            queue[index].burstStart = gameClock;
    }

    private static int pickSlotType() {
        int r = randomInRange(1, 100);
        int t = 0;
        int i;
        int a = -1;
        for (i = 0; i < shapeTypeCount; i++) {
            t += shapeWeights[i];
            if (r <= t) {
                a = i + firstShapeId;
                break;
            }
        }
        if (a == -1)
            a = (shapeTypeCount - 1) + firstShapeId;
        if (tutorialActive || (!continuingGame && level == 0 && !skipTutorial))
            if (!colorMode) {
                if (a == 7)
                    a--;
            } else {
                if (a == 4 || a == 9)
                    a--;
            }
        return a;
    }

    private static void resetRound() {
        createQueue();
        resetLoading();
        playerName = "";
        lives = 0;
        score = 0;
        boardToolCount = 0;
        trayToolCount = 0;
        levelResourcesLoaded = false;
        loadPlayerName();
        rankSlot = -1;
        resetTutorial();
    }

    private static void createQueue() {
        queue = new QueueSlot[35];
        for (int i = 0; i < 35; i++)
            queue[i] = new QueueSlot();
    }

    // Tray tick: brings the next piece onto the conveyor when its time has come; true when one arrived.
    private static boolean advanceTray() {
        if (trayFrozen)
            return false;
        trayClock += clockStep;
        hurryNextPiece();
        if (trayPieceCount < 35 && trayClock - lastPieceTime >= pieceInterval) {
            queue[trayPieceCount].spawnTick = trayClock;
            trayPieceCount++;
            lastPieceTime = trayClock;
            return true;
        }
        return false;
    }

    private static void setupRound(boolean newGame) {
        if (newGame) {
            lives = 2;
            score = 0;
        }
        toolMode = 0;
        cursorOnBoard = false;
        heldPiece = -1;
        binPiece = -1;
        heldRotation = 0;
        binStartTime = 0;
        selectedSlot = 0;
        visibleSlots = 0;
        continueRequested = false;
        scrollColumn = 0;
        scrollOffsetFx = 0;
        scrollTarget = 0;
        currentPicture = 0;
        previousPicture = 0;
        completeTime = -1;
        completedPicture = -1;
        picturesAhead = 0;
        loadLevel();
        cursorX = levelData[placementOffset + 1];
        cursorY = levelData[placementOffset + 2];
        errorFlashTime = -1;
        errorFlashElement = 0;
        if (!levelResourcesLoaded) {
            if (!colorMode) {
                loadImageGroup(5);
                loadImageGroup(3);
                loadImageGroup(4);
            } else {
                loadImageGroup(8);
                loadImageGroup(6);
                loadImageGroup(7);
            }
            loadPieceShapes(true);
            levelResourcesLoaded = true;
        }
        trayUnlimited = difficulty == 0;
        inputBlocked = false;
        rainTimer = 999999;
        rankSlot = -1;
        resetStates();
        hintDelay = 999999;
    }

    private static void clearRound() {
        if (!colorMode) {
            unloadImageGroup(5);
            unloadImageGroup(3);
            unloadImageGroup(4);
        } else {
            unloadImageGroup(8);
            unloadImageGroup(6);
            unloadImageGroup(7);
        }
        levelResourcesLoaded = false;
        pieceShapes = null;
        heldPiece = -1;
        binPiece = -1;
        shapeScores = null;
        shapeBurstImages = null;
        continuingGame = false;
    }

    private static boolean trayOverflows() {
        boolean ok = false;
        if (ok = advanceTray()) {
            ok = isTrayFull();
        }
        return ok;
    }

    private static void selectPiece() {
        int slot = cursorOnBoard ? 0 : selectedSlot;
        QueueSlot selected = queue[slot];
        heldPiece = selected.shapeId;
        heldHasBonus = selected.hasBonus ? randomInRange(0, 1) : -1;
        boolean locked = selected.locked;
        removeSlot(slot, true);
        heldRotation = 0;
        cursorOnBoard = true;
        if (locked) {
            playSound(12, 1);
        } else {
            playSound(3, 1);
        }
    }

    private static boolean tryPlacePiece() {
        boolean plain = !colorMode;
        int visibleColumns = plain ? 20 : 10;
        PieceShape piece = pieceShapes[heldPiece];
        int width = piece.width;
        int height = piece.height;
        int cellCount = width * height;
        int pieceStart = cellCount * heldRotation;
        int blocked = 0;
        int fits = 0;
        for (int i = 0; i < placementCount; i++) {
            fits = 0;
            int pictureId = levelData[placementOffset + i * 5];
            int pictureX = levelData[placementOffset + i * 5 + 1];
            int pictureState = levelData[placementOffset + i * 5 + 3];
            int pictureOffset = pictureOffsets[pictureId];
            int pictureY = levelData[placementOffset + i * 5 + 2];
            int pictureWidth = levelData[pictureOffset + 1];
            int pictureHeight = levelData[pictureOffset + 2];
            int column = scrollColumn + cursorX - pictureX;
            int row = cursorY - pictureY;
            if (pictureState == 0) {
                int pictureRight = pictureX + pictureWidth - 1;
                int pictureBottom = pictureY + pictureHeight - 1;
                if (pictureRight >= scrollColumn && pictureX <= scrollColumn + visibleColumns) {
                    int pieceRight = scrollColumn + cursorX + width - 1;
                    int pieceLeft = scrollColumn + cursorX;
                    int pieceBottom = cursorY + height - 1;
                    if (pieceRight >= pictureX && pieceLeft <= pictureRight && pieceBottom >= pictureY && cursorY <= pictureBottom) {
                        int cellsStart = pictureOffset + 3;
                        int cellsEnd = cellsStart + pictureWidth * pictureHeight - 1;
                        int boardStart;
                        if (row < 0) boardStart = cellsStart + maxInt(0, column);
                        else boardStart = cellsStart + ((row * pictureWidth) + maxInt(0, column));
                        if (plain) {
                            // the checkerboard parity of the position must match the piece frame
                            int evenRow = 0;
                            if ((row & 1) != 1) evenRow = 1;
                            int evenColumn = 0;
                            if ((column & 1) != 1) evenColumn = 1;
                            int expect = 1 - (evenRow ^ evenColumn ^ 1);
                            if (expect != piece.rotationInfo[heldRotation]) {
                                if (column + width >= 0 && column <= pictureWidth && row >= 0 && row <= pictureHeight) blocked = 1;
                                continue;
                            }
                        }
                        fits = 1;
                        int pieceRow = -1;
                        int skipColumns = absValue(column);
                        int skipRows = absValue(row);
                        int skipped = 0;
                        if (row < 0) {
                            fits = 0;
                            pieceStart += width * skipRows;
                            skipped = 0 + width * skipRows;
                            pieceRow = -1 + skipRows;
                        }
                        if (column < 0) {
                            pieceStart += skipColumns;
                            skipped += skipColumns;
                            pieceRow++;
                        }
                        int cell = skipped;
                        int boardIndex = boardStart;
                        int pieceIndex = pieceStart;
                        while (cell < cellCount) {
                            int pieceColumn = cell % width;
                            if (pieceColumn == 0) {
                                pieceRow++;
                                if (column < 0) {
                                    for (int skip = 0; skip < skipColumns; skip++)
                                        if (piece.cells[pieceIndex + skip] != 0) fits = 0;
                                    pieceColumn += skipColumns;
                                    cell += skipColumns;
                                    pieceIndex += skipColumns;
                                }
                            }
                            int pieceCell = piece.cells[pieceIndex];
                            int boardCell = 0;
                            if (boardIndex <= cellsEnd) boardCell = levelData[boardIndex];
                            if (plain) {
                                if (pieceCell != 0 && boardCell != 0 && column + pieceColumn < pictureWidth) blocked = 1;
                            } else {
                                int rotatedType = rotateTypeBits(0xF0000000 & boardCell);
                                if (pieceCell != 0
                                        && ((0xF0000000 & boardCell) == 0x10000000 || rotatedType != -1 && rotatedType != (0xF0000000 & pieceCell))
                                        && column + pieceColumn < pictureWidth)
                                    blocked = 1;
                            }
                            if (column >= 0 && row >= 0 && column + pieceColumn < pictureWidth && row + pieceRow < pictureHeight || pieceCell == 0) {
                                if (plain ? pieceCell != 0 && boardCell != 1 : isTypeCompatible(pieceCell, boardCell)) fits = 0;
                            } else {
                                fits = 0;
                            }
                            if ((cell + 1) % width == 0) boardIndex += pictureWidth - width + 1;
                            else boardIndex++;
                            cell++;
                            pieceIndex++;
                        }
                        if (tutorialActive && fits != 0 && (tutorialStep == 16 || tutorialStep == 9 || tutorialStep == 10)) {
                            fits = 0;
                        }
                        if (fits != 0) {
                            int frameBits = 0;
                            switch (heldRotation) {
                                case 0:
                                    frameBits = 16;
                                    break;
                                case 1:
                                    frameBits = 32;
                                    break;
                                case 2:
                                    frameBits = 48;
                                    break;
                                case 3:
                                    frameBits = 64;
                                    break;
                                case 4:
                                    frameBits = 80;
                                    break;
                                case 5:
                                    frameBits = 96;
                                    break;
                                default:
                                    break;
                            }
                            boolean lowLayer = true;
                            int step = 0;
                            int targetIndex = boardStart;
                            int sourceIndex = pieceStart;
                            while (step < cellCount) {
                                int cellFrame = frameBits;
                                int shapeCell = piece.cells[sourceIndex];
                                if (shapeCell != 0) {
                                    if (plain) {
                                        if (shapeCell == 1) levelData[targetIndex] = -1;
                                        else levelData[targetIndex] = shapeCell | cellFrame;
                                    } else {
                                        // keep the tile's type bits and add a layer marker and the frame bits
                                        int targetCell = levelData[targetIndex];
                                        int layer = (0xF000000 & targetCell) == 0 ? (0xF0000000 & shapeCell) >> 4 : 0x1000000;
                                        int base = 0xF0FFFFFF & targetCell;
                                        int shapeBits = 0x0F & shapeCell;
                                        if (shapeBits == 0) cellFrame = 0;
                                        if ((0x0F & base) <= 14 && (0x0F & base) >= 2) {
                                            lowLayer = false;
                                            levelData[targetIndex] = base | layer | cellFrame << 8 | shapeBits << 8;
                                        } else {
                                            levelData[targetIndex] = base | layer | cellFrame | shapeBits;
                                        }
                                    }
                                }
                                if ((step + 1) % width == 0) targetIndex += pictureWidth - width + 1;
                                else targetIndex++;
                                step++;
                                sourceIndex++;
                            }
                            addScore(shapeScores[piece.id]);
                            lastPlaceTime = gameClock;
                            lastPlaceX = cursorX - pieceShapes[heldPiece].anchorX[heldRotation];
                            lastPlaceY = cursorY - pieceShapes[heldPiece].anchorY[heldRotation];
                            lastPlaceLow = lowLayer;
                            lastPlacementBonus = heldHasBonus != -1;
                            if (heldHasBonus != -1) {
                                playSound(9, 1);
                                int tools = randomInRange(1, 4);
                                if (randomInRange(0, 1) == 0) trayToolCount += tools;
                                else boardToolCount += tools;
                            } else {
                                playSound(5, 1);
                            }
                            heldPiece = -1;
                            heldRotation = 0;
                            updateFilledColumns(i, false);
                            hurryNextPiece();
                            break;
                        }
                    }
                }
            }
        }
        boolean ok = true;
        if (fits == 0) {
            if (blocked != 0) {
                flashError(2);
                ok = false;
            } else if (tutorialActive && binPiece <= -1 && binPiece != -2 && tutorialStep == 11) {
                nextTutorialStep();
                ok = false;
                cursorOnBoard = true;
            } else if (binPiece <= -1 && binPiece != -2) {
                discardPiece();
            } else {
                flashError(1);
                ok = false;
            }
        }
        return ok;
    }

    private static void discardPiece() {
        playSound(6, 1);
        binPiece = heldPiece;
        binStartTime = gameClock;
        heldPiece = -1;
        heldRotation = 0;
        heldHasBonus = -1;
        if (queue[visibleSlots].shapeId == binPiece) queue[visibleSlots].shapeId = maxInt(binPiece - 1, firstShapeId);
        hurryNextPiece();
    }

    private static boolean useBoardTool() {
        boolean success = fillCursorCell();
        if (success) {
            boardToolCount--;
            playSound(11, 1);
            toolMode = 0;
        } else flashError(2);
        return success;
    }

    private static void useTrayTool() {
        if (visibleSlots <= 0 || queue[selectedSlot].burstStart > 0) flashError(6);
        else {
            burstSlot(selectedSlot);
            trayToolCount--;
            playSound(10, 1);
            toolMode = 0;
        }
    }

    private static void stepColLeft() {
        cursorX -= 1;
        if (cursorX < 0) cursorX = !colorMode ? 19 : 9;
    }

    private static void stepColRight() {
        cursorX += 1;
        if (cursorX > (!colorMode ? 19 : 9)) cursorX = 0;
    }

    private static void stepRowUp() {
        cursorY -= 1;
        if (cursorY < 0) {
            cursorY = 0;
            if (toolMode == 2) {
                cursorOnBoard = false;
                selectedSlot = -2;
            } else {
                cursorOnBoard = false;
                selectedSlot = findSlotIndex(cursorX * cellSize);
            }
        }
    }

    private static void stepRowDown() {
        cursorY += 1;
        if (cursorY > 8) {
            cursorY = 8;
            if (toolMode == 2) {
                cursorOnBoard = false;
                selectedSlot = -2;
            } else {
                cursorOnBoard = false;
                selectedSlot = findSlotIndex(cursorX * cellSize);
            }
        }
    }

    private static void selectPreviousSlot() {
        seekPreviousSlot(false);
    }

    private static void seekPreviousSlot(boolean wrapped) {
        if (wrapped) return;
        else {
            if (toolMode == 2) {
                if (!cursorOnBoard && selectedSlot == -2) {
                    return;
                }
            }
            selectedSlot -= 1;
            if (!cursorOnBoard && selectedSlot == -2 + 1 && trayToolCount <= 0) selectedSlot--;
            if (!cursorOnBoard && selectedSlot == -2 && boardToolCount <= 0) selectedSlot--;
            if (selectedSlot < -2) {
                selectedSlot = visibleSlots - 1;
                wrapped = true;
            }
            if (selectedSlot >= 0 && queue[selectedSlot].burstStart > 0) seekPreviousSlot(wrapped);
            return;
        }
    }

    private static void selectNextSlot() {
        seekNextSlot(false);
    }

    private static void seekNextSlot(boolean wrapped) {
        if (wrapped) return;
        else {
            if (toolMode == 2 && (!cursorOnBoard && selectedSlot == -1)) return;
            selectedSlot++;
            if (!cursorOnBoard && selectedSlot == -2 && boardToolCount <= 0) selectedSlot++;
            if (!cursorOnBoard && selectedSlot == -1 && trayToolCount <= 0) selectedSlot++;
            if (selectedSlot > visibleSlots - 1) {
                selectedSlot = boardToolCount > 0 ? -2 : 0 - (0 + (trayToolCount > 0 ? 1 : 0));
                wrapped = true;
            }
            if (selectedSlot >= 0 && queue[selectedSlot].burstStart > 0) {
                if (boardToolCount <= 0 && trayToolCount <= 0 && visibleSlots <= 1) {
                    selectedSlot = -1;
                } else seekNextSlot(wrapped);
            }
            return;
        }
    }

    private static void rotatePiece(boolean cw) {
        playSound(4, 1);
        if (cw) {
            heldRotation = (heldRotation + 1) % pieceShapes[heldPiece].rotationCount;
        } else {
            heldRotation--;
            if (heldRotation < 0) heldRotation = pieceShapes[heldPiece].rotationCount - 1;
        }
    }

    // Screen x of a queue slot; a slot never sits left of the slots before it.
    private static int slotOffset(int slotIndex) {
        if (slotIndex < 0 || slotIndex > visibleSlots - 1) return -1;
        int cumX = 15 + (digitsWidth("77")) + 1;
        int result = 0;
        for (int i = 0; i <= slotIndex; i++) {
            QueueSlot slot = queue[i];
            int shape = slot.shapeId;
            int icon = pieceShapes[shape].imageIndex;
            if (slot.locked) icon = 11;
            int iconWidth = getFrameWidth(icon);
            int x = 15 + (digitsWidth("77")) + (176 - (15 + (digitsWidth("77"))) - 24);
            x -= ((trayClock - slot.spawnTick) * (176 - (15 + (digitsWidth("77"))) - 24)) / trayTravelTime;
            result = x;
            if (result < cumX) result = cumX;
            if (slot.burstStart <= 0) cumX += iconWidth;
        }
        return result;
    }

    private static int findSlotIndex(int target) {
        int bestIdx = 0;
        int bestDist = 176;
        int cumX = 15 + (digitsWidth("77")) + 1;
        for (int i = 0; i < visibleSlots; i++) {
            QueueSlot slot = queue[i];
            int shape = slot.shapeId;
            int icon = pieceShapes[shape].imageIndex;
            if (slot.locked) icon = 11;
            int iconWidth = getFrameWidth(icon);
            getFrameHeight(icon);
            int x = 15 + (digitsWidth("77")) + (176 - (15 + (digitsWidth("77"))) - 24);
            x -= ((trayClock - slot.spawnTick) * (176 - (15 + (digitsWidth("77"))) - 24)) / trayTravelTime;
            int result = x;
            if (result < cumX) result = cumX;
            if (slot.burstStart <= 0) cumX += iconWidth;
            if (result >= target) {
                bestIdx = bestDist > absValue(target - result) ? i : maxInt(0, i);
                break;
            }
            bestDist = absValue(target - result);
        }
        return bestIdx;
    }

    private static void startScroll(int mode, int column) {
        requestState(3);
        scrollOffsetFx = 0;
        scrollNextState = mode;
        scrollTarget = column;
    }

  // one slot of the conveyor queue
  static final class QueueSlot {
    public int shapeId;
    public int spawnTick;
    public boolean locked;
    public boolean hasBonus;
    public int burstStart;
  }

}

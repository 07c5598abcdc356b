import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  public static int[] cells;
  public static int lastScore;
  public static int imageCounter;
  public static int pngLength;
  public static final byte[] ihdrType = "IHDR".getBytes();
  public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
  public static final byte[] TRNS_TYPE = "tRNS".getBytes();
  public static final byte[] IEND_TYPE = "IEND".getBytes();
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static short[][] levelData;
  public static boolean palettesLoaded = false;
  public static byte[] inflateBuffer = new byte[4096];
  public static byte[] buffer18k = new byte[18205];
  public static int readPos;
  public static boolean needsRedraw2;
  public static int lineSpacing;
  public static int scrollStep;
  public static byte[] backupSpriteData = new byte[18205];
  public static int frameTimer;
  public static Image[] images = new Image[200];
  public static int[] imageIds = new int[200];
  public static int frameDelay;
  public static boolean[] sectionLoaded;
  public static VolumeControl volumeControl;
  public static Player[] players;
  public static PlayerListener playerListener = new PlayerListener()
  {
    public final void playerUpdate(Player player, String event, Object eventData) {}
  };
  public static int currentMusic;
  public static Sound[] soundClips;
  public static int currentSound;
  public static boolean soundsActive = false;
  public static Font fontSmall = Font.getFont(64, 1, 8);
  public static Font fontMedium = Font.getFont(64, 1, 0);
  public static Font fontLarge = Font.getFont(64, 1, 16);
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static int activeStyle;
  public static int lastFontFrame = -1;
  public static int lastFontChar = -1;
  public static Graphics lastGraphics = null;
  public static int fontHeight = 0;
  public static int buttonHeight = 0;
  public static int screenWidth = 176;
  public static int screenHeight = 208;
  public static int iconBaseX;
  public static int iconOffsetX;
  public static int boxHeight;
  public static int charIndex;
  public static boolean isSelecting;
  public static int edgeTop;
  public static boolean animationsEnabled;
  public static int clipH;
  public static int cursorRow3;
  public static int currentTime;
  public static int baseX;
  public static int baseY;
  public static int[] cursorPosition = new int[4];
  public static byte[] options;
  public static byte[] frameBytes;
  public static short[] commandTable;
  public static int[] dataOffsets;
  public static boolean initialized2;
  public static boolean balloonActive;
  public static byte moveDirection;
  public static boolean isActive;
  public static int gameMode;
  public static DataInputStream inputStream;
  public static String[] labels = new String[114];
  public static int[] keyQueue = new int[20];
  public static boolean[] flags = new boolean[110];
  public static boolean[] keyDown = new boolean[20];
  public static int comboCount = 0;
  public static boolean layoutDone;
  public static Graphics graphics;
  public static boolean isPaused = false;
  public static boolean canvasReady;
  public static ByteArrayOutputStream bufferStream;
  public static DataOutputStream dataWriter;
  public static ByteArrayInputStream recordStream;
  public static DataInputStream dataReader;
  public static boolean inGameSetup;
  public static boolean dirty;
  public static boolean loadingScreen;
  public static boolean hidden;
  public static boolean firstFrame;
  public static boolean needsRedraw3;
  public static Scene scene;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int lastInputMs;
  public static Object inputLock = new Object();
  public static boolean frameReady;
  public static boolean drawingList;
  public static boolean exitRequested;
  public static boolean cursorBlink;
  public static boolean showGrid;
  public static boolean blinking;
  public static int menuState;
  public static String currentText;
  public static int[] menuCounters = new int[5];
  public static int[] scrollStack = new int[5];
  public static int[] slotC = new int[6];
  public static int menuPage;
  public static int cursorFrame;
  public static int hoverIndex;
  public static int menuCursor;
  public static int hitCount;
  public static int activeIndex;
  public static int boardOffset;
  public static int cursorCol3;
  public static int buttonCount;
  public static int hoverHitX;
  public static int hoverHitY;
  public static int currentId;
  public static int[] slotWeights;
  public static String[] hintText;
  public static int spawnTotal;
  public static int itemWidth;
  public static int marginX;
  public static int boardSize;
  public static int[] columnHeights = new int[160];
  public static String[] lineText = new String[160];
  public static String[] lineSuffix = new String[160];
  public static byte[] columnFlags = new byte[160];
  public static int highlightIndex;
  public static int highlightColor;
  public static boolean wrapDone;
  public static int gameTime2;
  public static int bonusScore;
  public static int coinCount;
  public static int bestScore;
  public static int boxY;
  public static int boxWidth;
  public static int lastSoundTime;
  public static int buttonX;
  public static int barWidth;
  public static int paddingX;
  public static int paddingY;
  public static int fontStyle;
  public static int demoTimer;
  public static String playerName;
  public static String prompt;
  public static String pendingText;
  public static boolean inMenu;
  public static int bonusTimer2;
  public static int turnCounter;
  public static int charsetIndex;
  public static int animPhase;
  public static byte[] keyLetterOffsets;
  public static byte[] keyLetters;
  public static boolean finished2;
  public static Random random;
  public static int errorFlag;
  public static int errorTimer;
  public static boolean needsRedraw;
  public static int gameTime3;
  public static int introStart;
  public static int endRow;
  public static boolean inSubmenu;
  public static int endCol;
  public static int sliderY;
  public static boolean isFirstPage;
  public static int speedKey;
  public static boolean hasSave;
  public static String pageTitle;
  public static int fadeIn;
  public static int invincible;
  public static int dirY;
  public static int fleeCount;
  public static String valueText;
  public static boolean savedOption;
  public static int hitColor;
  public static int missCount;
  public static String hintLabel;
  public static String caption;
  public static boolean smallLayout;
  public static boolean flipLayout;
  public static boolean initialized;
  public static int bonusTimer;
  public static int levelTime;
  public static int cursorX;
  public static int cursorY;
  public static int buildCost;
  public static int[] pageLayout;
  public static boolean showingHelp;
  public static boolean showingMenu;
  public static int firstItemId;
  public static int optionIndex;
  public static boolean gameOverFlag;
  public static int[] bonusData;
  public static int transitionPhase;
  public static int buttonIndex;
  public static int boardOffsetY;
  public static int dragStartX;
  public static int chainCount;
  public static boolean bonusRedrawn;
  public static boolean hasPendingSound;
  public static boolean isAnimating;
  public static boolean targetLeft;
  public static Piece[] cellDefs;
  public static int[] tierCounts;
  public static int chainDir;
  public static int motionTime;
  public static int chainBase;
  public static int arcStep;
  public static int pickedCell;
  public static boolean roundOver;
  public static int cursorCol4;
  public static int cellSize;
  public static int cursorRow4;
  public static int pendingSprite;
  public static int distanceToTarget;
  public static int wavePhase;
  public static int waveTime;
  public static String alertText;
  public static int levelIndex;
  public static int bonusLevel;
  public static int playerCol;
  public static boolean scoreShown;
  public static int cursorY2;
  public static int boardOffsetX2;
  public static int spawnCount;
  public static int missedCount;
  public static int autoplayTicks;
  public static int boardOffsetX3;
  public static boolean bonusActive;
  public static boolean levelCleared;
  public static int boardOffsetY2;
  public static int colCount2;
  public static int enemyLimit;
  public static int levelIndex2;
  public static int initialEnemyCount;
  public static int baseX2;
  public static int baseY2;
  public static int arcStep2;
  public static int maxSpawnPerTier;
  public static int globalFrame;
  public static int boardStep;
  public static int gravityBase;
  public static int ballX;
  public static boolean ballLaunched;
  public static int ballY;
  public static int activeCells;
  public static int currentAngle;
  public static int currentStep;
  public static int lastCursor;
  public static int startX;
  public static int[] pathX;
  public static int startY;
  public static int errorDistance;
  public static int savedIndex;
  public static boolean hasSavedBall;
  public static int savedBallX;
  public static boolean resumePending;
  public static int savedBallY;
  public static int[] pathY;
  public static int savedBoardSpeed;
  public static int savedTickStep;
  public static int[] trailX;
  public static int savedDifficulty;
  public static int savedCell;
  public static int gameTime4;
  public static int startCell;
  public static int[] trailY;
  public static Token[] tokens;
  public static int[] scoreTable;
  public static boolean soundEnabled;
  public static boolean vibraEnabled;
  public static boolean musicEnabled;
  public static int[] highScores;
  public static int endCell;
  public static int levelCount;
  public static int entryBase;
  public static int levelCount2;
  public static int goalIndex;
  public static int hintTimer;
  public static int copyStart;
  public static int copyEnd;
  public static int dirX;
  public static int scrollTop;
  public static int cursorCol2;
  public static boolean stageComplete;
  public static int cellCount;
  public static int colCount;
  public static String text;
  public static int errorCode;
  public static int keyTimer;
  public static int cursorRow2;
  public static int keyAction;
  public static int aliveCount;
  public static int gameTime;
  public static int demoDelay;
  public static int animStep;
  public static int cursorRow;
  public static int cursorCol;
  public static int blinkStart;
  public static int buttonY;
  public static int cursorSaved;
  public static int itemHeight;
  public static int colOffset;
  public static int edgeLeft;
  public static int trayWidth;
  public static int edgeRight;
  public static boolean hintVisible;
  public static boolean comboActive;
  public static boolean timerRunning;
  public static int trayHeight;
  public static int boardOffsetX;
  public static boolean menuOpen;
  public static boolean dialogOpen;
  public static int cursorY3;
  public static boolean textReady;
  public static int averageFrameMs;
  public static int level;
  public static int frameCount;
  public static int frameStart;
  public static int tickCount;
  public static int lastTick;
  public static boolean demoMode;
  public static short[] sineTable;
  public static short[] cosTable;
  public static int scrollX;
  public static int scrollY;

  // CRC-32 lookup table for PNG chunk checksums
  private static void buildCrcTable()
  {
    cells = new int[256];
    for (int i = 0; i < 256; i++)
    {
      int j = i;
      for (int k = 0; k < 8; k++)
        if ((j & 0x1) != 0)
          j = -306674912 ^ j >>> 1;
        else
          j >>>= 1;
      cells[i] = j;
    }
  }

  private static void updateCrc(byte[] paramArrayOfByte, int paramInt)
  {
    if (cells == null)
      buildCrcTable();
    for (int i = 0; i < paramInt; i++)
      lastScore = cells[((lastScore ^ paramArrayOfByte[i]) & 0xFF)] ^ lastScore >>> 8;
  }

  private static void putChunkInt(int index, int value)
  {
    inflateBuffer[index] = ((byte)(value >>> 24));
    inflateBuffer[(index + 1)] = ((byte)(value >>> 16 & 0xFF));
    inflateBuffer[(index + 2)] = ((byte)(value >>> 8 & 0xFF));
    inflateBuffer[(index + 3)] = ((byte)(value & 0xFF));
  }

  private static void appendBytes(byte[] src, int count)
  {
    for (int i = 0; i < count; i++)
      buffer18k[(imageCounter++)] = src[i];
  }

  private static void appendInt(int value)
  {
    buffer18k[(imageCounter++)] = ((byte)(value >>> 24));
    buffer18k[(imageCounter++)] = ((byte)(value >>> 16));
    buffer18k[(imageCounter++)] = ((byte)(value >>> 8));
    buffer18k[(imageCounter++)] = ((byte)value);
  }

  private static void writeChunk(byte[] type, int length)
  {
    lastScore = -1;
    appendInt(length);
    appendBytes(type, 4);
    appendBytes(inflateBuffer, length);
    updateCrc(type, 4);
    updateCrc(inflateBuffer, length);
    appendInt(lastScore ^ 0xFFFFFFFF);
  }

  // Builds an indexed PNG at the start of buffer18k from the raw pixels at index,
  // using stored (uncompressed) deflate blocks
  private static int writePng(int index)
    throws Exception
  {
    imageCounter = 0;
    byte[] signature;
    appendBytes(signature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
    int w = needsRedraw2 ? scrollStep : lineSpacing;
    int h = needsRedraw2 ? lineSpacing : scrollStep;
    int i = readPos;
    putChunkInt(0, w);
    putChunkInt(4, h);
    inflateBuffer[8] = 8;
    inflateBuffer[9] = 3;
    inflateBuffer[10] = 0;
    inflateBuffer[11] = 0;
    inflateBuffer[12] = 0;
    writeChunk(ihdrType, 13);
    // palette entries are RGB565, expanded to 8 bits per channel
    for (int j = 1; j < levelData[i].length; j++)
    {
      short k;
      int red = (k = levelData[i][j]) >> 11 & 0x1F;
      inflateBuffer[(j * 3)] = ((byte)((red << 3) + (red >> 2)));
      int green = k >> 5 & 0x3F;
      inflateBuffer[(j * 3 + 1)] = ((byte)((green << 2) + (green >> 4)));
      int blue = k & 0x1F;
      inflateBuffer[(j * 3 + 2)] = ((byte)((blue << 3) + (blue >> 2)));
    }
    writeChunk(PLTE_CHUNK, 3 + levelData[i].length * 3);
    writeChunk(TRNS_TYPE, 1);
    frameDelay = index - frameTimer;
    inflateBuffer[0] = 120;
    inflateBuffer[1] = -38;
    writeChunk(IDAT_CHUNK, 2);
    int adler1 = 1;
    int adler2 = 0;
    int len2 = h * (w + 1);
    int offset = 0;
    do
    {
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
          value = buffer18k[index] & 0xFF;
          index++;
        }
        offset++;
        inflateBuffer[k + 5] = ((byte)value);
        adler1 += value;
        adler2 += adler1;
        adler1 %= 65521;
        adler2 %= 65521;
      }
      inflateBuffer[0] = ((byte)((len2 == 0) ? 1 : 0));
      inflateBuffer[1] = ((byte)(blockLen & 0xFF));
      inflateBuffer[2] = ((byte)(blockLen >>> 8 & 0xFF));
      inflateBuffer[3] = ((byte)((65535 - blockLen) & 0xFF));
      inflateBuffer[4] = ((byte)((65535 - blockLen) >>> 8 & 0xFF));
      writeChunk(IDAT_CHUNK, 5 + blockLen);
    }
    while (len2 > 0);
    putChunkInt(0, (adler2 << 16) + adler1);
    writeChunk(IDAT_CHUNK, 4);
    writeChunk(IEND_TYPE, 0);
    pngLength = imageCounter;
    return index;
  }

  private static void loadPaletteData()
  {
    if (palettesLoaded)
      return;
    try
    {
      openResource("p", 0L);
      int n;
      if ((n = inputStream.readByte()) < 0)
        n += 256;
      levelData = new short[n][];
      for (int i = 0; i < n; i++)
      {
        int m;
        if ((m = inputStream.readByte()) < 0)
          m += 256;
        levelData[i] = new short[m];
        for (int j = 1; j < m; j++)
          levelData[i][j] = inputStream.readShort();
      }
      palettesLoaded = true;
    }
    catch (Exception localException)
    {
    }
  }

  private static Image createImage(byte[] data, int offset, int length)
  {
    return Image.createImage(data, offset, length);
  }

  private static void copyBlock(int index, int length)
  {
    frameTimer = index;
    for (int i = 0; i < length; i++)
      backupSpriteData[i] = buffer18k[(i + index)];
  }

  private static void mirrorSprite(boolean paramBoolean1, boolean paramBoolean2)
  {
    needsRedraw2 = false;
    int k = 1;
    int m = 0;
    int n = frameTimer + frameDelay;
    int i1 = frameDelay;
    if (paramBoolean1)
    {
      k = -1;
      n += lineSpacing - 1;
      if (!paramBoolean2)
        m = lineSpacing * 2;
    }
    if (paramBoolean2)
    {
      n += lineSpacing * (scrollStep - 1);
      if (!paramBoolean1)
        m = -lineSpacing * 2;
    }
    for (int i = 0; i < scrollStep; i++)
    {
      for (int j = 0; j < lineSpacing; j++)
      {
        buffer18k[n] = backupSpriteData[i1];
        n += k;
        i1++;
      }
      n += m;
    }
  }

  private static void rotateSprite(boolean paramBoolean1, boolean paramBoolean2)
  {
    needsRedraw2 = true;
    buffer18k[frameTimer] = backupSpriteData[2];
    buffer18k[(frameTimer + 1)] = backupSpriteData[3];
    buffer18k[(frameTimer + 2)] = backupSpriteData[0];
    buffer18k[(frameTimer + 3)] = backupSpriteData[1];
    int k = scrollStep;
    int m = -lineSpacing * scrollStep + 1;
    int n = frameTimer + frameDelay;
    int i1 = frameDelay;
    if ((paramBoolean1) && (paramBoolean2))
    {
      k = -scrollStep;
      m = scrollStep * lineSpacing - 1;
      n += lineSpacing * scrollStep - 1;
    }
    else if (paramBoolean1)
    {
      m = -lineSpacing * scrollStep - 1;
      n += scrollStep - 1;
    }
    else if (paramBoolean2)
    {
      m = scrollStep * lineSpacing + 1;
      k = -scrollStep;
      n += scrollStep * (lineSpacing - 1);
    }
    for (int i = 0; i < scrollStep; i++)
    {
      for (int j = 0; j < lineSpacing; j++)
      {
        buffer18k[n] = backupSpriteData[i1];
        n += k;
        i1++;
      }
      n += m;
    }
  }

  private static void transformSprite(int mode)
    throws Exception
  {
    for (int i = 0; i < frameDelay; i++)
      buffer18k[(i + frameTimer)] = backupSpriteData[i];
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

    writePng(frameTimer);
  }

  // Image slot of a group's transformed variant; 15 in imageIds ends a group's variant list
  private static int findImageIndex(int paramInt1, int paramInt2)
  {
    int i = commandTable[48 + paramInt1];
    int j;
    if (paramInt2 != 0)
      do
      {
        if ((j = imageIds[i]) == 15)
          return i;
        i++;
      }
      while (j != paramInt2);
    return i;
  }

  private static int getFrameHeight(int paramInt)
  {
    int i = findImageIndex(paramInt, 0);
    return images[i].getHeight();
  }

  private static int getFrameWidth(int paramInt)
  {
    int i = findImageIndex(paramInt, 0);
    return images[i].getWidth();
  }

  private static void loadImageGroup(int id)
  {
    int index = commandTable[38 + id];
    loadPaletteData();
    if (images[index] != null)
      return;
    try
    {
      openResource(
        new StringBuffer().append("g").append(id).toString(),
        0L);
      for (; index < commandTable[38 + id + 1]; index = readImageEntry(index))
        updateAndRedraw(2, index);
      closeResource();
    }
    catch (Exception localException)
    {
    }
  }

  private static void unloadImageGroup(int id)
  {
    for (int i = commandTable[38 + id]; i< commandTable[38 + id + 1]; i++)
        images[i] = null;
  }

  private static int readImageEntry(int idx)
  {
    try
    {
      lineSpacing = inputStream.readUnsignedShort();
      scrollStep = inputStream.readUnsignedShort();
      readPos = inputStream.readUnsignedByte();
      int len = (readPos == 255 ? lineSpacing * 4 : lineSpacing) * scrollStep;

      int start;
      readFully(start = 18205 - len - 1, len, buffer18k);

      needsRedraw2 = false;
      copyBlock(start, len);
      writePng(start);
      images[idx] = createImage(buffer18k, 0, pngLength);

      byte flagByte;
      int count;
      if ((count = (flagByte = inputStream.readByte()) & 0xF) > 0)
      {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++)
          ids[i] = inputStream.readByte();

        for (int i = 0; i < count; i++)
        {
          transformSprite(ids[i]);
          images[(idx + 1)] = createImage(buffer18k, 0, pngLength);
          imageIds[idx] = ids[i];
          idx++;
        }

        imageIds[idx] = 15;
      }
    }
    catch (Exception localException)
    {
    }
    idx++;
    return idx;
  }

  // variants 1, 3, 6 and 7 are rotated, so width and height swap
  private static void drawRotated(int id, int x, int y, int anchor, int extraId)
  {
    int w = getFrameWidth(id);
    int h = getFrameHeight(id);

    if (extraId == 1 || extraId == 3 || extraId == 6 || extraId == 7)
    {
      int tmp = w;
      w = h;
      h = tmp;
    }

    int drawX = x - anchorWidth(anchor, w);
    int drawY = y - anchorHeight(anchor, h);

    int ix = findImageIndex(id, extraId);
    graphics.drawImage(images[ix], drawX, drawY, 0);
  }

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
    if (currentMusic != -1)
      applyVolume(v, commandTable[204 + currentMusic]);
  }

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
      catch (Exception localException)
      {
      }
    }
  }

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

  private static void loadSoundSection(int section)
  {
    if (!soundsActive)
      initSounds();
    if (sectionLoaded[section])
      return;
    short start = commandTable[202 + section];
    short count = commandTable[200 + section];

    openResource("s", dataOffsets[4 + start]);

    for (int i = start; i < start + count; i++)
    {
      updateAndRedraw(3, i);
      byte type = frameBytes[i];
      int size = dataOffsets[19 + i];
      short id = commandTable[204 + i];
      if (((type != 1) && (type != 4) && (type != 3) && (type != 9) && (type != 16) && (type != 15))
          || (players[id] == null))
        if ((type != 2) || (soundClips[id] == null))
        {
          byte[] data = new byte[size];
          try
          {
            readFully(0, size, data);
            int flag = 0;
            String mime = null;
            switch (type)
            {
            case 1:
              mime = "audio/midi";
              flag = 1;
              break;
            case 2:
              soundClips[id] = new Sound(data, 1);
              break;
            case 3:
              mime = "audio/x-wav";
              flag = 1;
              break;
            case 4:
              mime = "audio/amr";
              flag = 1;
              break;
            case 9:
              mime = "audio/mpeg";
              flag = 1;
              break;
            case 16:
              mime = "audio/mp4";
              flag = 1;
              break;
            case 15:
              mime = "audio/aac";
              flag = 1;
            }

            if (flag != 0)
            {
              players[id] =
                Manager.createPlayer(new ByteArrayInputStream(data, 0, size), mime);
              players[id].prefetch();
              players[id].addPlayerListener(playerListener);
            }
          }
          catch (Exception localException1)
          {
          }
        }
    }
    sectionLoaded[section] = true;
  }

  private static void unloadSoundSection(int section)
  {
    if (!soundsActive)
      return;
    stopSoundGroup(section);
    if (!sectionLoaded[section])
      return;
    short i = commandTable[202 + section];
    short j = commandTable[200 + section];
    for (int k = i; k < i + j; k++)
    {
      byte type;
      if (((type = frameBytes[k]) == 1) || (type == 4) || (type == 3) || (type == 9) || (type == 16) || (type == 15))
      {
        short id = commandTable[204 + k];
        if (players[id] != null)
        {
          players[id].close();
          players[id] = null;
        }
      }
      if (type == 2)
      {
        short id = commandTable[204 + k];
        soundClips[id] = null;
      }
    }
    sectionLoaded[section] = false;
  }
}

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int[] rgbPixels;
  public static int imageWidth;
  public static int imageHeight;
  public static int paletteLength;
  public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
  public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
  public static final byte[] IEND_CHUNK = "IEND".getBytes();
  public static byte[] chunkBuffer = new byte[4096];
  public static byte[] dataBuffer = new byte[18205];
  public static int dataLength;
  public static byte[] backupBuffer = new byte[18205];
  public static PlayerListener playerListener = new PlayerListener() {
    public final void playerUpdate(Player player, String s, Object o) {}
  };
  public static Font smallFont = Font.getFont(64, 1, 8);
  public static int tickCount;
  public static int keyPressed;
  public static int keyHeld;
  public static boolean paused;
  public static byte[] saveData;
  public static int[] resourceTable;
  public static DataInputStream resourceStream;
  public static boolean soundEnabled;
  public static boolean vibrationEnabled;
  public static boolean musicPlaying;
  public static boolean needsRepaint;
  public static int[] menuItems = new int[5];
  public static int[] menuValues = new int[5];
  public static int[] scoreDigits = new int[6];
  public static int menuIndex;
  public static int menuCount;
  public static int menuScroll;
  public static int menuTop;
  public static int[] menuOptions;
  public static int gameState;
  public static int nextState;
  public static int stateTimer;
  public static int animFrame;
  public static int animTimer;
  public static int screenPhase;
  public static int ticks;
  public static int scrollX;
  public static int scrollY;
  public static int textLine;
  public static int textLineCount;
  public static int textScroll;
  public static int popupX;
  public static int popupY;
  public static int popupWidth;
  public static int popupHeight;
  public static int popupTimer;
  public static int popupStyle;
  public static String popupText;
  public static int messageId;
  public static int messageTimer;
  public static String messageText;
  public static int loadingProgress;
  public static int loadingStep;
  public static TrayPiece[] trayPieces;
  public static int currentTime;
  public static int pieceInterval;
  public static int lastPieceTime;
  public static int trayPieceCount;
  public static int score;
  public static boolean cursorOnBoard;
  public static int toolMode;
  public static int heldPiece;
  public static int boardToolCount;
  public static int trayToolCount;
  public static int placeState;
  public static int levelTarget;
  public static int selectedSlot;
  public static int readyPieces;
  public static int cursorX;
  public static int cursorY;
  public static int level;
  public static int scrollColumn;
  public static int scrollTarget;
  public static int scrollMode;
  public static int currentPicture;
  public static int previousPicture;
  public static int[] filledColumns;
  public static int completeTime;
  public static int completedPicture;
  public static int picturesAhead;
  public static boolean colorMode;
  public static int difficulty;
  public static boolean trayUnlimited;
  public static int cellSize;
  public static int[] levelData;
  public static int pictureCount;
  public static int placementCount;
  public static int[] pictureOffsets;
  public static int placementOffset;
  public static int scrollLimitPicture;
  public static int timeLimit;
  public static int bonusChance;
  public static int[] pictureBonuses;
  public static PieceShape[] pieceShapes;
  public static int[] shapeColors;
  public static boolean tutorialSeen;
  public static int[] shapeImageData;
  public static int backgroundId;
  public static int backgroundColor;
  public static int backgroundShade;
  public static int hintTimer;
  public static int selectedPicture;
  public static int hintDelay;
  public static boolean tutorialActive;
  public static boolean skipTutorial;
  public static int tutorialStep;

  // counts the columns of a picture that are filled from the left
  private static void updateFilledColumns(int picture, boolean recount) {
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
    if (filled > 0) {
      int columns = start + filled;
      filledColumns[picture] = columns;
      if (columns < width) {
        if (picture == currentPicture && (scrollLimitPicture == -1 || currentPicture < scrollLimitPicture) && scrollTarget == scrollColumn) {
          startScroll(2, scrollColumn + filled);
        }
      } else {
        //picture complete: hand out its bonus
        int bonus;
        if ((bonus = pictureBonuses[picture]) != 0) {
          switch (bonus) {
            case 1:
              boardToolCount += randomBetween(5, 20);
              break;
            case 2:
              trayToolCount += randomBetween(5, 20);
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
            applySpecialBonus();
          }
        }
        if (currentPicture + picturesAhead < placementCount - 1) {
          addScore(100);
          completePicture(picture);
          setPlayState(4);
        } else if (difficulty == 0 && level >= 6) {
          completeTime = ticks;
          completedPicture = picture;
          setPlayState(9);
        } else if (level < 13) {
          addScore(250);
          completeTime = ticks;
          completedPicture = picture;
          if (scrollColumn > 0) {
            startScroll(5, 0);
          } else {
            setPlayState(5);
          }
        } else {
          completeTime = ticks;
          completedPicture = picture;
          addScore(250);
          setPlayState(9);
        }
      }
      return;
    }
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
          && (scrollColumn + cursorX >= pictureX && scrollColumn + cursorX <= pictureX + width && cursorY >= pictureY && cursorY <= pictureY + height)) {
        return picture;
      }
    }
    return -1;
  }

  // takes the piece covering the given cell off the picture, returns its shape id or -1
  private static int removePieceAt(int picture, int column, int row) {
    int cellsStart = pictureOffsets[levelData[placementOffset + picture * 5]] + 3;
    int width = levelData[pictureOffsets[levelData[placementOffset + picture * 5]] + 1];
    int cellIndex = row * width + column;
    int cell = levelData[cellsStart + cellIndex];
    if (!colorMode && (cell == 1 || cell == -1)
        || colorMode && ((0xf & cell) > 14 || (0xf & cell) < 2) && ((0xf00 & cell) >> 8 > 14 || (0xf00 & cell) >> 8 < 2)) {
      return -1;
    }
    int shapeId = !colorMode ? 0xf & cell : 0xf & cell;
    int rotation = !colorMode ? (0xf0 & cell) >> 4 : (0xf0 & cell) >> 4;
    PieceShape shape;
    int shapeSize;
    int frameStart = (shapeSize = (shape = pieceShapes[shapeId]).width * shape.height) * (rotation - 1);
    int start = cellIndex + shape.anchorX[rotation - 1] + shape.anchorY[rotation - 1] * width;
    int step = 0;
    int target = start;
    int source = frameStart;
    while (step < shapeSize) {
      int pieceCell;
      if ((pieceCell = shape.cells[source]) != 0) {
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
    int total = 0;
    for (int i = 0; i < trayPieceCount; i++) {
      total += pieceShapes[trayPieces[i].shapeId].size;
    }
    return total * 256 / (!colorMode ? (176 - (15 + stringWidth("77")) - 24) / 4 + 1 : (176 - (15 + stringWidth("77")) - 24) / 8 + 1);
  }

  private static boolean isTrayFull() {
    if (trayUnlimited) {
      return false;
    }
    int total = 0;
    int capacity = !colorMode ? (176 - (15 + stringWidth("77")) - 24) / 4 + 1 : (176 - (15 + stringWidth("77")) - 24) / 8 + 1;
    for (int i = 0; i < trayPieceCount; i++) {
      int shapeId = trayPieces[i].shapeId;
      if ((total += pieceShapes[shapeId].size) >= capacity) {
        return true;
      }
    }
    return false;
  }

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

  private static void completePicture(int picture) {
    if (picture == currentPicture) {
      previousPicture = currentPicture;
      currentPicture += picturesAhead + 1;
      picturesAhead = 0;
      levelData[placementOffset + currentPicture * 5 + 3] = 0;
    } else {
      picturesAhead++;
    }
    completeTime = ticks;
    completedPicture = picture;
    hintDelay = 999999;
  }

  private static void onLeft() {
    if (cursorOnBoard) {
      moveCursorLeft();
      return;
    }
    selectPreviousSlot();
  }

  private static void onRight() {
    if (cursorOnBoard) {
      moveCursorRight();
      return;
    }
    selectNextSlot();
  }

  private static void onUp() {
    if (cursorOnBoard) {
      if (heldPiece != -1 && cursorY == 0) {
        showMessage(5);
      } else {
        moveCursorUp();
      }
      return;
    }
    if (!cursorOnBoard && selectedSlot == -2) {
      selectNextSlot();
      return;
    }
    if (toolMode == 1) {
      showMessage(4);
      return;
    }
    //leave the tray onto the bottom row of the board
    cursorOnBoard = true;
    cursorX = (slotPosition(selectedSlot) - 8) / cellSize;
    cursorY = 8;
  }

  private static void onDown() {
    if (cursorOnBoard) {
      if (heldPiece != -1 && cursorY == 8) {
        showMessage(5);
      } else {
        moveCursorDown();
      }
      return;
    }
    if (!cursorOnBoard && selectedSlot == -1) {
      selectPreviousSlot();
    }
  }

  private static void onFire() {
    if (cursorOnBoard) {
      if (heldPiece != -1) {
        if (placeHeldPiece()) {
          cursorOnBoard = false;
          selectedSlot = slotAtPosition(cursorX * cellSize);
        }
      } else if (toolMode == 1) {
        showMessage(7);
      } else if (toolMode == 2) {
        if (boardToolCount > 0) {
          boolean used;
          if (used = useBoardTool()) {
            if (boardToolCount > 0) {
              cursorOnBoard = false;
              selectedSlot = -2;
            } else {
              cursorOnBoard = false;
              selectedSlot = slotAtPosition(cursorX * cellSize);
            }
          }
        } else {
          showMessage(3);
        }
      } else if (readyPieces > 0 && trayPieces[0].slideOffset <= 0) {
        pickSelectedPiece();
      }
      return;
    }
    if (heldPiece != -1) {
      showMessage(5);
      return;
    }
    if (!cursorOnBoard && selectedSlot == -1) {
      if (toolMode == 1) {
        toolMode = 0;
      } else if (trayToolCount > 0) {
        toolMode = 1;
        selectNextSlot();
      } else {
        showMessage(4);
      }
      return;
    }
    if (!cursorOnBoard && selectedSlot == -2) {
      if (toolMode == 2) {
        toolMode = 0;
      } else if (boardToolCount > 0) {
        toolMode = 2;
        cursorOnBoard = true;
      } else {
        showMessage(3);
      }
      return;
    }
    if (toolMode == 2) {
      showMessage(6);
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
        showMessage(4);
      }
      return;
    }
    if (trayPieces[selectedSlot].slideOffset <= 0) {
      pickSelectedPiece();
    }
  }

  private static void handleFireKey(boolean alternate) {
    if (!cursorOnBoard && heldPiece == -1) {
      //tutorial only lets the expected tool through
      if (tutorialActive) {
        if (tutorialStep == 19 && (cursorOnBoard || selectedSlot != -1) && toolMode != 1) {
          showTutorialHint(4);
          return;
        }
        if (tutorialStep == 22 && (cursorOnBoard || selectedSlot != -2) && toolMode != 2) {
          showTutorialHint(3);
          return;
        }
      }
      int toolsBefore = trayToolCount;
      onFire();
      if (tutorialActive && tutorialStep == 19 && trayToolCount < toolsBefore) {
        advanceTutorial();
      }
      return;
    }
    if (heldPiece != -1) {
      useHeldPiece(alternate);
      return;
    }
    showMessage(8);
  }

  private static void onCancel() {
    if (heldPiece != -1) {
      if (placeState <= -1 && placeState != -2) {
        returnHeldPiece();
        cursorOnBoard = false;
        selectedSlot = slotAtPosition(cursorX * cellSize);
      } else {
        showMessage(1);
      }
    }
    toolMode = 0;
  }

  private static void onUseTool() {
    if (heldPiece != -1) {
      showMessage(5);
      return;
    }
    if (!cursorOnBoard) {
      int position = slotPosition(selectedSlot);
      if (trayToolCount > 0 && !cursorOnBoard && selectedSlot > -1 && position >= 15 + stringWidth("77")
          && position < 15 + stringWidth("77") + (176 - (15 + stringWidth("77")) - 24) && trayPieces[selectedSlot].slideOffset <= 0) {
        useTrayTool();
        selectNextSlot();
      } else if (!cursorOnBoard && selectedSlot > -1) {
        showMessage(4);
      } else {
        showMessage(6);
      }
      return;
    }
    if (cursorOnBoard) {
      if (boardToolCount > 0) {
        useBoardTool();
        return;
      }
      showMessage(3);
    }
  }

  private static void onSwitchArea() {
    if (heldPiece != -1) {
      showMessage(5);
      return;
    }
    if (toolMode == 1) {
      showMessage(6);
      return;
    }
    if (toolMode == 2) {
      showMessage(7);
      return;
    }
    cursorOnBoard = !cursorOnBoard;
    selectedSlot = 0;
  }

  // brings the next piece in sooner while the tray front is out of view
  private static void hurryNextPiece() {
    int position;
    if (((position = slotPosition(0)) == -1 || position >= 15 + stringWidth("77") + (176 - (15 + stringWidth("77")) - 24)) && currentTime - lastPieceTime > pieceInterval >> 2) {
      lastPieceTime = currentTime - pieceInterval;
    }
  }

  private static void loadLevel() {
    if (!tutorialSeen && level == 0 && !skipTutorial) {
      levelData = null;
      levelData = loadIntResource(resourceTable[34 + (!colorMode ? 19 : 37) * 3], resourceTable[34 + ((!colorMode ? 19 : 37) * 3 + 1)],
          resourceTable[34 + ((!colorMode ? 19 : 37) * 3 + 2)], (int[]) null);
    } else {
      levelData = null;
      levelData = loadIntResource(resourceTable[34 + ((!colorMode ? 5 : 23) + level) * 3], resourceTable[34 + (((!colorMode ? 5 : 23) + level) * 3 + 1)],
          resourceTable[34 + (((!colorMode ? 5 : 23) + level) * 3 + 2)], (int[]) null);
    }
    int index = -1;
    int length = levelData.length;
    int colorCount;
    int[] levelColors = new int[colorCount = !colorMode ? 9 : 13];
    for (int i = 0; i < colorCount; i++) {
      levelColors[i] = levelData[++index];
    }
    int baseDelay = levelData[++index];
    int baseInterval = levelData[++index];
    levelTarget = levelData[++index];
    bonusChance = levelData[++index];
    int spawnCount = levelData[++index];
    int spawnMode = levelData[++index];
    scrollLimitPicture = levelData[++index];
    timeLimit = levelData[++index];
    //difficulty scales the timings in percent
    int intervalPercent = 0;
    int delayPercent = 0;
    int timePercent = 0;
    if (difficulty == 2) {
      intervalPercent = -30;
      delayPercent = -30;
      timePercent = -40;
    } else if (difficulty == 0) {
      intervalPercent = 30;
      delayPercent = 30;
      timePercent = 40;
    }
    if ((176 - (15 + stringWidth("77")) - 24) / 8 + 1 <= 14) {
      intervalPercent += 15;
    } else if ((176 - (15 + stringWidth("77")) - 24) / 8 + 1 >= 20) {
      intervalPercent -= 15;
    }
    int delay = baseDelay * (100 + delayPercent) / 100;
    int interval = baseInterval * (100 + intervalPercent) / 100;
    timeLimit = timeLimit * (100 + timePercent) / 100;
    int theme = levelData[++index];
    backgroundId = 24 + theme - 1;
    switch (theme) {
      case 1:
        backgroundColor = 4669548;
        backgroundShade = 2960710;
        break;
      case 2:
        backgroundColor = 5592337;
        backgroundShade = 4473873;
        break;
      case 3:
        backgroundColor = 4346223;
        backgroundShade = 3425107;
        break;
      case 4:
        backgroundColor = 4669548;
        backgroundShade = 2960710;
        break;
      case 5:
        backgroundColor = 5592337;
        backgroundShade = 4473873;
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
      if (colorMode) {
        for (int cell = 0; cell < cellCount; cell++) {
          int value = levelData[index + cell + 1];
          levelData[index + cell + 1] = value | colorFlags(value);
        }
      }
      index += cellCount;
    }
    index++;
    placementOffset = index;
    placementCount = (length - placementOffset) / 5;
    setupLevelParameters(2, levelColors, delay, interval, spawnCount, spawnMode);
    if (level > 0) {
      prepareLevelExtras();
    }
    pictureBonuses = null;
    pictureBonuses = newFilledArray(pictureCount, 0);
    for (int i = 0; i < pictureCount; i++) {
      if (randomBetween(0, 100) <= bonusChance) {
        pictureBonuses[i] = randomBetween(1, 6);
      }
    }
    int lastBonus;
    if ((lastBonus = pictureBonuses[pictureCount - 1]) == 4 || lastBonus == 5 || lastBonus == 6) {
      pictureBonuses[pictureCount - 1] = 3;
    }
    filledColumns = null;
    filledColumns = newFilledArray(pictureCount, 0);
    unlockLevel(level);
    scrollMode = 0;
    selectedPicture = -1;
  }

  private static void unlockLevel(int reached) {
    if (!colorMode && saveData[3] < reached) {
      saveData[3] = (byte) reached;
      saveData[5] = (byte) reached;
      storeSaveData();
      refreshProgress();
      return;
    }
    if (colorMode && saveData[4] < reached) {
      saveData[4] = (byte) reached;
      saveData[6] = (byte) reached;
      storeSaveData();
      refreshProgress();
    }
  }

  private static void loadPieceShapes(boolean loadColors) {
    int[] shapeData;
    int count;
    int frameStart;
    int imageStart;
    if (!colorMode) {
      shapeData = loadIntResource(3, 0, 1532, (int[]) null);
      count = 9;
      frameStart = 55;
      imageStart = 86;
      if (loadColors) {
        shapeColors = loadIntResource(2, 0, 44, (int[]) null);
      }
      shapeImageData = null;
      shapeImageData = loadIntResource(3, 19916, 44, (int[]) null);
    } else {
      shapeData = loadIntResource(5, 0, 1176, (int[]) null);
      count = 13;
      frameStart = 97;
      imageStart = 134;
      if (loadColors) {
        shapeColors = loadIntResource(4, 0, 60, (int[]) null);
      }
      shapeImageData = null;
      shapeImageData = loadIntResource(5, 16424, 60, (int[]) null);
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
      copyInts(shapeData, index, shape.cells, 0, cellCount);
      pieceShapes[shape.id] = shape;
      index += cellCount;
    }
  }

  private static boolean isFlagSet() {
    boolean set = false;
    if (saveData[7] == 1) {
      set = true;
    }
    return set;
  }

  // one piece kind with the cells of all its rotations
  static final class PieceShape {
    public int id;
    public int width;
    public int height;
    public int size;
    public int rotationCount;
    public int frameStart;
    public int imageIndex;
    public int[] anchorX;
    public int[] anchorY;
    public int[] rotationInfo;
    public int[] cells;
  }
}

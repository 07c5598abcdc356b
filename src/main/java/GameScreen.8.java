import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] paletteData;
    public static int decodeWidth;
    public static int decodeHeight;
    // PNG chunk tags
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[18205];
    public static int pngLength;
    public static byte[] pngCopyBuffer = new byte[18205];
    public static int pngCopyLength;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static int textColor;
    public static int currentSound = -1;
    public static boolean animationsEnabled;
    public static boolean soundOn;
    public static byte volumeLevel;
    public static String[] labels = new String[114];
    public static Graphics graphics;
    public static boolean soundLoaded;
    public static ByteArrayOutputStream byteStream;
    public static boolean vibrationOn;
    public static boolean needsRepaint;
    public static int lastKey;
    public static int keyRepeatCount;
    public static int keyHoldTime;
    public static int[] recordValues = new int[160];
    public static byte[] recordFlags = new byte[160];
    public static int menuTop;
    public static int menuMiddle;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static String playerName;
    public static String titleText;
    public static byte[] saveData;
    public static byte[] settingsData;
    public static int frameCounter;
    public static int scrollOffset;
    public static String messageText;
    public static int messageTimer;
    public static int[] levelScores;
    public static int levelIndex;
    public static int levelCount;
    public static int worldIndex;
    public static QueueSlot[] queue;
    public static int queueTimer;
    public static int queueDelay;
    public static int queueSpeed;
    public static int timelinePosition;
    public static boolean gameFrozen;
    public static int timelineStart;
    public static int timelineLength;
    public static int timelineStep;
    public static int timelineTarget;
    public static int queueLength;
    public static int cursorRotation;
    public static int cursorFrame;
    public static String statusText;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static boolean cursorLocked;
    public static int activeTool;
    public static int heldPiece;
    public static int heldFrame;
    public static int heldTarget;
    public static int gridColumns;
    public static int gridRows;
    public static int gridX;
    public static int gridY;
    public static int gridCursor;
    public static int nextPieceStart;
    public static int nextPiece;
    public static int nextPieceDuration;
    public static int selectedSlot;
    public static int visibleSlots;
    public static int comboCount;
    public static int comboTimer;
    public static int pressedButton;
    public static int highlightedButton;
    public static int stage;
    public static boolean stageCleared;
    public static int elapsedTurns;
    public static int blinkStart;
    public static boolean colorMode;
    public static int cellWidth;
    public static int turnLimit;
    public static int bonusCount;
    public static int bonusTimer;
    public static PieceDef[] pieces;
    public static boolean timeUp;
    public static int[] burstImages;
    public static int toolTimer;
    public static int firstToolCount;
    public static int secondToolCount;
    public static int state;
    public static int nextState;
    public static int previousState;
    public static boolean transitionPending;
    public static int stateStartTime;
    public static int loadPhase;
    public static boolean tutorialActive;
    public static int tutorialStep;
    public static boolean tutorialHidesCursor;
    public static boolean exitRequested;
    // 512-entry trigonometry tables, scaled by 1 << 14
    public static short[] sineTable;
    public static short[] cosineTable;

    private static void drawBursts() {
        int stackX = 15 + numberWidth("77") + 1;
        for (int slot = 0; slot < queueLength; slot++) {
            QueueSlot entry = queue[slot];
            int piece = queue[slot].piece;
            int icon = pieces[piece].icon;
            if (entry.locked) {
                icon = 11;
            }
            int width = imageWidth(icon);
            if (entry.burstStart > 0) {
                int height = imageHeight(icon);
                int x;
                if ((x = 15 + numberWidth("77") + (176 - (15 + numberWidth("77")) - 24)
                        - (timelinePosition - entry.time) * (176 - (15 + numberWidth("77")) - 24) / timelineLength) < stackX) {
                    x = stackX;
                }
                if (!drawPieceBurst(x + (width >> 1), 207 - (height >> 1), entry.burstStart, piece)) {
                    entry.burstStart = -2;
                    releaseSlot(slot, true);
                    if (selectedSlot > 0) {
                        shiftSelection();
                    }
                }
            }
            stackX += width;
        }
    }

    private static void drawTimelineMarker() {
        int markerX = (frameCounter - stateStartTime) * (15 + numberWidth("77") + (176 - (15 + numberWidth("77")) - 24) + 24) / 1000;
        for (int slot = 0; slot < visibleSlots; slot++) {
            if (markerX >= slotX(slot)) {
                queue[slot].reached = true;
            }
        }
        drawImage(13, markerX - 3, 190, 3, 0);
        drawImage(13, markerX - 3, 196, 3, 0);
        drawImage(13, markerX + 3, 190, 3, 0);
        drawImage(13, markerX + 3, 196, 3, 0);
        drawImage(13, markerX, 193, 3, 0);
    }

    private static void drawCursor() {
        if (tutorialActive && (tutorialHidesCursor || tutorialStep < 5)) {
            return;
        }
        int x = 0;
        int y = 0;
        int anchor = 36;
        if (!cursorLocked && selectedSlot == -1) {
            x = 15 + numberWidth("77") >> 1;
            y = 185;
        } else if (!cursorLocked && selectedSlot == -2) {
            x = 15 + numberWidth("77") >> 1;
            y = 199;
        } else if (selectedSlot >= 0) {
            int icon = pieces[queue[selectedSlot].piece].icon;
            int left;
            if ((left = slotX(selectedSlot)) < 15 + numberWidth("77") + (176 - (15 + numberWidth("77")) - 24) && left != -1) {
                x = left + (imageWidth(icon) >> 1);
            } else {
                x = 15 + numberWidth("77") + (176 - (15 + numberWidth("77")) - 24);
            }
            if (activeTool == 1) {
                y = 192;
                anchor = 6;
            } else {
                y = 207 - (imageHeight(icon) >> 1);
                anchor = 36;
            }
        }
        if (heldPiece != -1) {
            drawPiece(x, y, pieces[heldPiece].shape, 1 + heldFrame, 0);
            if (heldTarget != -1) {
                int transform = 0;
                switch (cursorRotation) {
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
                drawImage(13, x + (heldPieceWidth() >> 1), y + (heldPieceHeight() >> 1), 3, transform);
            }
            return;
        }
        if (activeTool == 1) {
            drawImage(19, x, y, anchor, 0);
            return;
        }
        if (activeTool == 2) {
            drawImage(20, x, y, anchor, 0);
            return;
        }
        drawImage(9, x, y, anchor, 3);
    }

    private static void drawButtons() {
        for (int inset = 0; inset < 1; inset++) {
            int selX = -1;
            int selY = 0;
            int selWidth = 0;
            int selHeight = 0;
            graphics.setColor(0);
            int leftWidth = 15 + numberWidth("77");
            graphics.drawRect(0 + inset, 177 + inset, leftWidth - 2 * inset, 15 - 2 * inset);
            if (pressedButton != -1 && highlightedButton == 4 || activeTool == 1) {
                selX = 0;
                selY = 178;
                selWidth = leftWidth;
                selHeight = 14;
            }
            graphics.drawRect(0 + inset, 192 + inset, leftWidth - 2 * inset, 14 - 2 * inset);
            if (selX == -1 && (pressedButton != -1 && highlightedButton == 3 || activeTool == 2)) {
                selX = 0;
                selY = 192;
                selWidth = leftWidth;
                selHeight = 14;
            }
            graphics.drawRect(152 + inset, 177 + inset, 24 - 2 * inset - 1, 30 - 2 * inset);
            if (selX == -1 && (pressedButton != -1 && highlightedButton == 1 || nextPiece == -2)) {
                selX = 152;
                selY = 178;
                selWidth = 23;
                selHeight = 29;
            }
            int timelineX = 15 + numberWidth("77");
            int timelineWidth = 176 - (15 + numberWidth("77")) - 24;
            if (pressedButton != -1 && highlightedButton == 6) {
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
        graphics.drawLine(0, 207, 15 + numberWidth("77"), 207);
    }

    private static void drawBottomPanel() {
        setClip(0, 178, 15 + numberWidth("77"), 29);
        tileArea(178, 207, 0, 15 + numberWidth("77"), 30);
        setClip(0, 0, 176, 208);
    }

    private static void drawToolCounts() {
        drawImage(19, 2, 185, 6, 0);
        drawImage(20, 2, 200, 6, 0);
        drawNumber(new StringBuffer().append(firstToolCount).toString(), 15 + numberWidth("77") - 2, 185, 10);
        drawNumber(new StringBuffer().append(secondToolCount).toString(), 15 + numberWidth("77") - 2, 200, 10);
    }

    private static void drawRightPanel() {
        tileArea(178, 207, 152, 176, 30);
    }

    private static void drawNextPiece() {
        if (nextPiece > -1) {
            drawPiece(152, 178 + (frameCounter - nextPieceStart) * 29 / nextPieceDuration, pieces[nextPiece].shape, 1, 3);
        }
    }

    private static int heldPieceWidth() {
        return imageWidth(pieces[heldPiece].firstFrame + heldFrame);
    }

    private static int heldPieceHeight() {
        return imageHeight(pieces[heldPiece].firstFrame + heldFrame);
    }

    // mode 0 wobbles, mode 1 applies the frame offsets, modes 2 and 3 use the icon images
    private static void drawPiece(int x, int y, int pieceIndex, int frame, int mode) {
        PieceDef piece = pieces[pieceIndex];
        int baseImage = mode != 2 && mode != 3 ? piece.firstFrame : piece.icon;
        int frameIndex = frame - 1;
        int offsetX = 0;
        int offsetY = 0;
        int anchor = mode == 2 ? 36 : 20;
        int image = baseImage + frameIndex;
        if (mode == 1) {
            offsetX = 0 + piece.frameOffsetX[frameIndex] * cellWidth;
            offsetY = 0 + piece.frameOffsetY[frameIndex] * 16;
        }
        int wobble = 0;
        if (mode == 0) {
            wobble = 1;
        }
        if (wobble != 0) {
            offsetY += sineTable[frameCounter >> 1 & 0x1ff] >> 14;
            offsetX -= cosineTable[frameCounter >> 1 & 0x1ff] >> 14;
        }
        drawImage(image, x + offsetX, y + offsetY, anchor, 0);
    }

    private static void drawPieceCells(int x, int y, int pieceIndex, int frame, int mode) {
        if (mode != 1 && mode == 2) {
            int blinkOn;
            if (!colorMode) {
                int phase = 0;
                if (((frameCounter - blinkStart) / 200 & 1) == 1) {
                    phase = 1;
                }
                blinkOn = phase;
            } else {
                int phase = 0;
                if (randomInt(0, 2) > 0) {
                    phase = 1;
                }
                blinkOn = phase;
            }
            if (blinkOn != 0) {
                drawPiece(x, y, pieceIndex, frame, 1);
                return;
            }
        }
        PieceDef piece;
        int cellCount = (piece = pieces[pieceIndex]).columns * piece.rows;
        int darkFirst = 0;
        int image = 0;
        if (!colorMode) {
            int even = 0;
            if (piece.checkerPhase[frame - 1] == 0) {
                even = 1;
            }
            darkFirst = even;
            image = 6;
        }
        int start = cellCount * (frame - 1);
        int offsetX = piece.frameOffsetX[frame - 1] * cellWidth;
        int offsetY = piece.frameOffsetY[frame - 1] * 16;
        int row = -1;
        for (int cell = 0; cell < cellCount; cell++) {
            int column;
            if ((column = cell % piece.columns) == 0) {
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
                    if ((color = 0xf0000000 & value) == 268435456) {
                        image = 149;
                    } else {
                        image = 150;
                        transform = cellTransform(color);
                    }
                }
                drawImage(image, x + column * cellWidth + offsetX, y + row * 16 + offsetY, 20, transform);
            }
        }
    }

    private static boolean drawSparks(int x, int y, int startTime) {
        int elapsed;
        if ((elapsed = frameCounter - startTime) > 1000) {
            return false;
        }
        int spark = elapsed * 8 / 1000;
        int radius = 20 + elapsed * 60 / 1000;
        int angle = 0;
        int count = 0;
        while (count < 15) {
            spark = (spark + count * 7) % 3;
            drawImage(32 + spark, x + (cosineTable[angle & 0x1ff] * radius >> 14), y + (sineTable[angle & 0x1ff] * radius >> 14), 3, 0);
            count++;
            angle += 34;
        }
        return true;
    }

    private static boolean drawPieceBurst(int x, int y, int startTime, int pieceIndex) {
        PieceDef piece = pieces[pieceIndex];
        drawParticles(x, y, startTime, 1000, 40, burstImages[pieceIndex], 4, piece.columns * piece.rows * 2);
        if (frameCounter - startTime >= 2000) {
            return false;
        }
        return true;
    }

    // a negative image draws plain squares instead of sprites
    private static boolean drawParticles(int x, int y, int startTime, int duration, int spread, int image, int frames, int count) {
        int elapsed = frameCounter - startTime;
        int seed = frameCounter - elapsed;
        for (int particle = 0; particle < count; particle++) {
            int age;
            if ((age = elapsed - particle * 5) >= 0 && age < duration) {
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
                    drawImage(image, particleX, particleY, 20, transform);
                } else {
                    graphics.fillRect(particleX, particleY, particleSize(image), particleSize(image));
                }
            }
        }
        return true;
    }

    private static void drawVerticalArrows(boolean up, boolean down) {
        int size = 208 - (207 - lineSpacing(0)) >> 1;
        int centerY = menuTop + menuMiddle;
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

    private static void drawFrame(int top, int bottom, int left, int right) {
        drawBorderedBox(top, bottom, left, right, 5);
    }

    private static void drawBorderedBox(int top, int bottom, int left, int right, int background) {
        drawBox(top, bottom, left, right, background, false);
    }

    // background is a tile image, or a fill color when solid is set
    private static void drawBox(int top, int bottom, int left, int right, int background, boolean solid) {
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
            drawImage(1, left, edgeY, 20, 0);
        }
        for (int edgeX = innerLeft; edgeX < innerRight; edgeX += 32) {
            drawImage(1, edgeX, top, 20, 1);
        }
        for (int edgeY = innerTop; edgeY < innerBottom; edgeY += 32) {
            drawImage(1, right, edgeY, 24, 2);
        }
        for (int edgeX = innerLeft; edgeX < innerRight; edgeX += 32) {
            drawImage(1, edgeX, bottom, 36, 3);
        }
        drawImage(0, left, top, 20, 0);
        drawImage(0, right, top, 24, 1);
        drawImage(0, right, bottom, 40, 2);
        drawImage(0, left, bottom, 36, 3);
        setClip(0, 0, 176, 208);
    }

    private static void tileArea(int top, int bottom, int left, int right, int image) {
        tileAreaShifted(top, bottom, left, right, image, 0);
    }

    // shift is a 16.16 fixed-point horizontal offset
    private static void tileAreaShifted(int top, int bottom, int left, int right, int image, int shift) {
        setClip(left, top, right - left, bottom - top);
        int rowY = top;
        int tileWidth = imageWidth(image);
        int tileHeight = imageHeight(image);
        do {
            int tileX = (left - tileWidth << 16) + shift >> 16;
            do {
                drawImage(image, tileX, rowY, 20, 0);
            } while ((tileX += tileWidth) < right);
        } while ((rowY += tileHeight) < bottom);
        setClip(0, 0, 176, 208);
    }

    private static void drawCornerIcon() {
        drawImage(31, 174, 206, 40, 0);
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

    private static void drawMainMenu() {
        drawHeaderBar();
        drawProgressBars();
        drawQueueBar();
        drawBottomPanel();
        drawRightPanel();
        drawButtons();
        drawHighlight();
        drawBorderedBox(104 - (lineSpacing(1024) << 1 >> 1), 104 + (lineSpacing(1024) << 1 >> 1), 5, 171, 29);
        graphics.setColor(15654246);
        textColor = 0;
        drawText(1024, titleText, 88, 27, 17);
        drawText(1024, labels[113], 88, 104 - (lineSpacing(1024) << 1), 17);
        String name = playerName;
        int nameWidth = stringWidth2(1024, name);
        int nameY = 104 - (lineSpacing(1024) >> 1);
        drawText(1024, name, 88 - (nameWidth >> 1), nameY, 20);
        if (animationsEnabled && name.length() < 8) {
            drawText(1024, "_", 88 + (nameWidth >> 1), nameY, 20);
        }
        drawSoftKeys(39, name.length() > 0 ? 40 : -1);
    }

    private static void resetLoading() {
        loadPhase = 0;
        stateStartTime = 0;
    }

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
        initState();
    }

    private static void applyNextState() {
        state = nextState;
        nextState = 0;
    }

    private static void requestState(int target) {
        int accept = 1;
        if (transitionPending) {
            accept = 0;
        }
        if (accept != 0) {
            previousState = getState();
            nextState = target;
        }
        stateStartTime = frameCounter;
        transitionPending = true;
    }

    private static void beginLoading() {
        if (loadPhase == 0) {
            loadPhase = 1;
        }
        flushScreen();
        showScreen(1);
        flushScreen();
    }

    private static void finishLoading() {
        loadPhase = 3;
    }

    // phases: 0 idle, 1 start, 2 loading, 3 finishing
    private static boolean stepLoading() {
        boolean done = true;
        if (loadPhase == 1) {
            startLoading();
            done = false;
            loadPhase = 2;
        } else if (loadPhase == 3) {
            completeLoading();
            loadPhase = 0;
            needsRepaint = true;
        } else if (loadPhase == 2) {
            done = false;
        }
        return done;
    }

    private static boolean continueLoading() {
        boolean done = true;
        if (loadPhase == 2) {
            loadStep();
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

    private static void requestStateAfter(int delay, int target) {
        if (frameCounter - stateStartTime >= delay) {
            requestState(target);
        }
    }

    private static void enterPlay() {
        startPlay();
        if (turnLimit != -1 && elapsedTurns >= turnLimit) {
            endByLimit(0);
        }
    }

    private static void freezeGame() {
        if (turnLimit != -1 && elapsedTurns >= turnLimit && elapsedTurns == turnLimit) {
            endByLimit(0);
        }
        gameFrozen = true;
    }

    private static void unfreezeGame() {
        gameFrozen = false;
    }

    private static void loseLife() {
        playSound(2, 1);
        gameFrozen = true;
        resetBoard();
        lives--;
        needsRepaint = true;
        stageCleared = false;
    }

    private static void closeLifeLost() {
        showScreen(2);
        gameFrozen = false;
    }

    private static void showStageIntro() {
        stopAllSounds();
        loadStage(stage + 1);
        drawWrappedText(1024, labels[110], 5, 25, 166,
                204 - lineSpacing(0) - (2 + (2 + (lineSpacing(0) * 5 >> 1) - 2 >> 1) - (lineSpacing(0) >> 1) + 4 + 35 + 10), 4, 4, 8, true);
    }

    private static void enterMenu() {
        playSound(14, 1);
        resetGame();
    }

    private static void enterStageEnd() {
        playSound(1, 1);
        if (turnLimit != -1 && elapsedTurns >= turnLimit) {
            endByLimit(1);
        }
    }

    private static void enterTimeUp() {
        if (turnLimit != -1 && elapsedTurns >= turnLimit) {
            endByLimit(2);
        }
        timeUp = true;
    }

    private static void advanceStage() {
        stage++;
        resetStage(false);
        requestState(1);
        needsRepaint = true;
    }

    private static void requestExit() {
        stopAllSounds();
        exitRequested = true;
    }

    private static void confirmExit() {
        stopAllSounds();
        exitRequested = true;
    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int cX;
    public static int cY;
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();
    public static final byte[] IEND_TYPE = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] buffer18k = new byte[18205];
    public static int bufferLength;
    public static byte[] backupSpriteData = new byte[18205];
    public static Image[] images = new Image[200];
    public static int[] imageIds = new int[200];
    public static boolean[] sectionLoaded;
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static int currentMusic;
    public static int currentSound;
    public static Font fontMedium = Font.getFont(64, 1, 0);
    public static Font fontLarge = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int selectedIndex = -1;
    public static int lastFontFrame = -1;
    public static int animPhase2 = 0;
    public static int clipY = 0;
    public static int screenWidth = 176;
    public static int currentTime;
    public static int baseY;
    public static boolean animationsEnabled;
    public static int selectionTime;
    public static int animTime;
    public static int cursorSaved;
    public static int itemHeight;
    public static int cursorY3;
    public static int averageFrameMs;
    public static byte[] options;
    public static short[] commandTable;
    public static byte defaultVolume;
    public static boolean layoutDone;
    public static int gameTime;
    public static String[] labels = new String[114];
    public static int labelIndex = 0;
    public static Graphics graphics;
    public static ByteArrayInputStream recordStream;
    public static DataInputStream dataReader;
    public static boolean inGameSetup;
    public static boolean firstFrame;
    public static int lastInputMs;
    public static boolean drawingList;
    public static boolean exitRequested;
    public static boolean autoPlay;
    public static boolean demoMode;
    public static boolean titleLoaded;
    public static boolean initialized3;
    public static int currentId;
    public static String currentText;
    public static int[] menuCounters = new int[5];
    public static int[] scrollStack = new int[5];
    public static int[] slotC = new int[6];
    public static int menuPage;
    public static int comboCount;
    public static int itemCount;
    public static int pageType;
    public static int boardOffset;
    public static int scrollTop;
    public static int cursorRow;
    public static int cursorCol2;
    public static int endY;
    public static int gridCols;
    public static int dialogScroll;
    public static int cellSize;
    public static int[] scoreValues;
    public static String[] playerNames;
    public static int rowStep;
    public static int marginX;
    public static int boardSize;
    public static String[] hintText = new String[160];
    public static int boxWidth;
    public static int boxHeight;
    public static int buttonX;
    public static int barWidth;
    public static boolean isHighlighted;
    public static int highlightStyle;

    private static void resetState3() {
        autoPlay = true;
        cursorRow = -1;
        titleLoaded = false;
        initialized3 = false;
        boardOffset = -1;
        cursorCol2 = -1;
        demoMode = false;
    }

    private static void setNextPage(int page) {
        cursorRow = page;
    }

    private static void updateFrame() {
        if (autoPlay) {
            startTransition(1);
            loadStrings(1);
            options[0] = 0;
            showDialog(9);
        } else {
            gridCols = (204 - fontHeight(0) - (2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10)) / fontHeight(1024);
            exitRequested = false;
            resetSelection2();
            if (inGameSetup) {
                if (cursorCol2 != -1) {
                    pushPage(cursorCol2);
                    cursorCol2 = -1;
                } else {
                    pushPage(2);
                }
                stopAllSounds();
            } else {
                loadStrings(2);
                if (!initialized3) {
                    resetFlags();
                    initialized3 = true;
                }
                pushPage(0);
                if (cursorRow != -1) {
                    pushPage(cursorRow);
                    cursorRow = -1;
                }
            }
        }
    }

    private static void closeText() {
        clearStrings(2);
        currentText = null;
    }

    private static boolean tickScreen() {
        if (autoPlay) {
            if (!titleLoaded && !demoMode) {
                startBonus();
                titleLoaded = true;
            }

            firstFrame = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        while (scrollTop > comboCount) {
            scrollTop--;
        }
        while (scrollTop + gridCols <= comboCount) {
            scrollTop++;
        }

        if (pageType == 0) {
            fontHeight(1024);
            fontHeight(0);
            fontHeight(0);
        }

        firstFrame = true;
        return true;
    }

    private static boolean showDialog(int id) {
        short type = commandTable[318 + (id * 4 + 1)];
        if (!demoMode && type == 1) {
            demoMode = true;
            currentId = id;
            currentText = getHint(id);
            if (currentText == null) {
                currentText = formatString(labels[3], labels[commandTable[318 + (id * 4 + 3)]], 1);
            }
            wrapText(1024, currentText, 166, 204 - fontHeight(0) - (2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10), false);
            dialogScroll = 0;

            return false;
        }

        return true;
    }

    // Each menu entry takes four shorts from offset 318: kind, value, state and label id.
    private static void runCommand(int index, int arg) {
        short kind = commandTable[318 + index * 4];
        short value = commandTable[318 + (index * 4 + 1)];
        if (kind == 1 && arg == 1) {
            pushPage(value);
        }
        if (kind == 4 && arg == 1) {
            options[value] = (byte) (1 - options[value]);
            saveOptions();

            if (value == 0) {
                stopAllSounds();
            }
        }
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
        if (kind == 2 && arg == 1 && showDialog(index)) {
            runSystemCommand(index);
        }
        if (kind == 3 && arg == 1 && showDialog(index)) {
            handleNotice(index);
        }
    }

    private static void runSystemCommand(int code) {
        if (code == 10) {
            exitRequested = true;
        }
        if (code == 5) {
            updateScene();
        }
        if (code == 12) {
            popPage();
        }
        if (code == 13) {
            runCommand(currentId, 1);
            demoMode = false;
        }
        if (code == 14) {
            demoMode = false;
        }
        if (code == 7) {
            rebuildRankTables();
        }
        if (code == 9) {
            options[1] = defaultVolume;
            if (options[1] == 0) {
                options[1] = 40;
            }
            options[0] = 1;
            applyVolume(options[1]);
        }
    }

    private static void handleKey(int key) {
        if (demoMode) {
            if (matchesKey(key, 262148)) {
                runCommand(13, 1);
            }
            if (matchesKey(key, 43)) {
                runCommand(14, 1);
            }
            if (matchesKey(key, 131072) && --dialogScroll < 0) {
                dialogScroll = 0;
            }
            if (matchesKey(key, 131074) && ++dialogScroll >= marginX - 1) {
                dialogScroll = marginX - 1;
            }
        } else if (autoPlay) {
            if (titleLoaded && matchesKey(key, 327688)) {
                autoPlay = false;
                prepareSection(1);

                clearStrings(1);
                updateFrame();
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
                    while (step != 0) {
                        animationsEnabled = true;
                        selectionTime = currentTime;
                        comboCount += step;
                        if (comboCount < 0) {
                            comboCount = itemCount - 1;
                        }

                        if (comboCount >= itemCount) {
                            comboCount = 0;
                        }
                        short flag;
                        if ((flag = commandTable[318 + (slotC[comboCount] * 4 + 2)]) == 0) {
                            step = 0;
                        }
                    }
                    int id = slotC[comboCount];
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
                        endY += rowStep;
                    }
                    if (matchesKey(key, 131072)) {
                        endY -= rowStep;
                    }

                    if (endY > boardSize) {
                        endY = boardSize;
                    }

                    if (endY < 0) {
                        endY = 0;
                    }

                    break;
                case 2:
                    handleInput(key, menuCounters[menuPage]);
                    if (matchesKey(key, 131072) || matchesKey(key, 131074)) {
                        animationsEnabled = true;
                        selectionTime = currentTime;
                    }
                    return;
            }
            if (matchesKey(key, 43)) {
                if (menuPage == 0) {
                    if (inGameSetup) {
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

    private static void resetSelection2() {
        menuPage = -1;
    }

    private static void layoutPage() {
        int value = menuCounters[menuPage];
        short id = commandTable[299 + value];
        pageType = commandTable[219 + id];
        boardOffset = commandTable[219 + (id + 1)];
        itemCount = 0;

        scrollTop = 0;
        if (pageType == 0) {
            int best = -1;
            for (int i = 3; i < commandTable[219 + (id + 2)] + 3; i++) {
                short row;
                if ((row = commandTable[219 + (id + i)]) != -1 && commandTable[318 + (row * 4 + 2)] != 2) {
                    slotC[itemCount] = row;
                    if (best == -1 && commandTable[318 + (row * 4 + 2)] == 0) {
                        best = itemCount;
                    }
                    itemCount++;
                }
            }

            if (commandTable[318 + (comboCount * 4 + 2)] != 0 && best > -1) {
                comboCount = best;
            }

        } else if (pageType == 1) {
            String text = "";
            short kind = commandTable[219 + (id + 2)];
            short arg = commandTable[219 + (id + 3)];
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
            endY = 0;
            itemCount++;
        } else if (pageType == 2) {
            updateScreen(value);
        }
    }

    private static void pushPage(int page) {
        if (menuPage >= 0) {
            scrollStack[menuPage] = comboCount;
        }
        menuPage++;
        menuCounters[menuPage] = page;
        comboCount = 0;
        layoutPage();
    }

    private static void popPage() {
        menuPage--;
        comboCount = scrollStack[menuPage];
        layoutPage();
    }

    private static void drawVerticalArrows(boolean up, boolean down) {
        if (layoutDone) {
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

    private static void drawSelectionArrows(boolean left, boolean right, int width, int centerY) {
        if (layoutDone) {
            return;
        }
        int y = centerY + (fontHeight(1024) >> 1);
        int half = fontHeight(1024) >> 1;
        int w = width >> 1;
        int x1 = 88 - w;
        int x2 = 88 + w;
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

        if (clamped == 0 || animationsEnabled) {
            graphics.setColor(12307524);
            if (left) {
                fillTriangle(x1 - 1, y - half, x1 - ext, y, x1 - 1, y + half);
            }

            if (right) {
                fillTriangle(x2 + 1, y - half, x2 + ext, y, x2 + 1, y + half);
            }
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (layoutDone) {
            return;
        }
        textColor = isHighlighted ? (highlightStyle == 0 ? 2241331 : highlightStyle == 1 ? 3156778 : 4482577) : 1114112;
        graphics.setColor(isHighlighted ? (highlightStyle == 0 ? 6715289 : highlightStyle == 1 ? 5919053 : 10066227) : 12307524);
        if (leftLabel != -1) {
            drawText(1024, labels[leftLabel], 2, 207 - fontHeight(0), 20);
        }
        if (rightLabel != -1) {
            drawText(1024, labels[rightLabel], 174, 207 - fontHeight(0), 24);
        }
    }

    private static void drawTitle() {
        textColor = 1114112;
        graphics.setColor(15654246);
        drawText(1024, labels[boardOffset], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), 17);
    }

    private static void drawScreen() {
        setClip(0, 0, 176, 208);
        if (demoMode) {
            drawHud();
            int y = 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10;
            graphics.setColor(12307524);
            drawWrappedText(1024, 5, y, dialogScroll * rowStep);
            boolean hasPrev = false;

            if (dialogScroll > 0) {
                hasPrev = true;
            }

            boolean hasNext = false;

            if (dialogScroll < marginX - 1) {
                hasNext = true;
            }

            drawVerticalArrows(hasPrev, hasNext);
            drawSoftKeys(1, 2);
        } else if (autoPlay) {
            drawBonus();

            drawSoftKeys(46, -1);
        } else {
            drawingList = true;
            drawHud();
            int y = 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10;

            drawTitle();
            int highlight = -1;
            int spare = 0;
            boolean hasPrev = false;
            boolean hasNext = false;
            int softRight;
            if (menuPage > 0) {
                softRight = 5;
            } else {
                softRight = inGameSetup ? 8 : 7;
            }
            switch (pageType) {
                case 0:
                    for (int i5 = scrollTop; i5 < itemCount && i5 - scrollTop < gridCols; i5++) {
                        int i6;
                        short kind = commandTable[318 + (i6 = slotC[i5] * 4)];
                        short value = commandTable[318 + (i6 + 1)];
                        short flags = commandTable[318 + (i6 + 2)];
                        short labelId = commandTable[318 + (i6 + 3)];
                        String s5 = labels[labelId];
                        int color = 12307524;
                        if (kind == 4) {
                            s5 = new StringBuffer().append(s5).append(" : ").toString();
                            if (options[value] == 1) {
                                s5 = new StringBuffer().append(s5).append(labels[9]).toString();
                            } else {
                                s5 = new StringBuffer().append(s5).append(labels[10]).toString();
                            }
                        }

                        int x = 88;

                        if (kind == 5) {
                            s5 = new StringBuffer().append(s5).append(" : ").toString();
                            int textWidth = stringWidth2(1024, s5);
                            int barX = 88 - (textWidth + getPanelWidth() >> 1) + textWidth;
                            x = barX - (textWidth >> 1);

                            if (value == 0) {
                                drawVolumeBars(barX, y, getPanelWidth(), fontHeight(1024), options[1]);
                            } else {
                                drawVolumeBars(barX, y, getPanelWidth(), fontHeight(1024), options[value]);
                            }
                        }

                        if (flags == 1) {
                            color = 6710835;
                        } else if (i5 == comboCount) {
                            color = 16777215;
                            if (kind == 4) {
                                highlight = 6;
                            } else if (kind == 5) {
                                if (value == 0) {
                                    int on = 0;
                                    if (options[1] != 0) {
                                        on = 1;
                                    }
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
                        textColor = 1114112;
                        graphics.setColor(color);
                        drawText(1024, s5, x, y, 17);
                        if ((kind == 5 || kind == 6) && i5 == comboCount) {
                            int textWidth = stringWidth2(1024, new StringBuffer().append(labels[commandTable[318 + ((i6 >> 2) * 4 + 3)]]).append(kind == 5 ? " : " : "").toString());
                            int pad = 1;
                            if (kind == 5) {
                                pad = getPanelWidth();
                            }
                            drawSelectionArrows(true, true, textWidth + pad + 2 + 2, y);
                        }
                        y += fontHeight(1024);
                    }

                    if (scrollTop > 0) {
                        hasPrev = true;
                    }

                    if (scrollTop < itemCount - gridCols) {
                        hasNext = true;
                    }

                    drawVerticalArrows(hasPrev, hasNext);

                    drawSoftKeys(highlight, softRight);
                    break;
                case 1:
                    graphics.setColor(12307524);
                    drawWrappedText(1024, 5, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10, endY);

                    if (endY > 0) {
                        hasPrev = true;
                    }

                    if (endY < boardSize) {
                        hasNext = true;
                    }

                    drawVerticalArrows(hasPrev, hasNext);
                    drawSoftKeys(-1, softRight);
                    break;
                case 2:
                    drawCustomPage(menuCounters[menuPage]);
                    break;
            }
        }
    }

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

                applyVolume(options[1]);
                return;
        }
    }

    private static int getPanelWidth() {
        return 44;
    }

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

    private static int findRank(int table, int score) {
        if (cellSize != table || scoreValues == null) {
            loadScores(table);
        }
        for (int i = 0; i < 10; i++) {
            if (score > scoreValues[i]) {
                return i;
            }
        }
        return -1;
    }

    private static int addScore(int table, String name, int score, int extra, int slot, String label) {
        if (cellSize != table || scoreValues == null) {
            loadScores(table);
        }
        int result = -1;
        search:
        for (int pos = 0; pos < 10; pos++) {
            if (score > scoreValues[pos]) {
                if (slot == 0) {
                    for (int i7 = 8; i7 >= pos; i7--) {
                        for (int i8 = 0; i8 < 5; i8++) {
                            scoreValues[i7 + 1 + 10 * i8] = scoreValues[i7 + 10 * i8];
                        }
                        for (int i8 = 0; i8 < 2; i8++) {
                            playerNames[i7 + 1 + 10 * i8] = playerNames[i7 + 10 * i8];
                        }
                    }
                } else {
                    int i7 = -1;
                    for (int i8 = 0; i8 < 10; i8++) {
                        if (scoreValues[i8 + 40] == slot) {
                            i7 = i8;
                        }
                    }
                    if (i7 == -1) {
                        for (int i8 = 8; i8 >= pos; i8--) {
                            for (int i9 = 0; i9 < 5; i9++) {
                                scoreValues[i8 + 1 + 10 * i9] = scoreValues[i8 + 10 * i9];
                            }
                            for (int i9 = 0; i9 < 2; i9++) {
                                playerNames[i8 + 1 + 10 * i9] = playerNames[i8 + 10 * i9];
                            }
                        }
                    } else {
                        if (i7 < pos) {
                            break search;
                        }
                        if (i7 > pos) {
                            for (int i8 = i7 - 1; i8 >= pos; i8--) {
                                for (int i9 = 0; i9 < 5; i9++) {
                                    scoreValues[i8 + 1 + 10 * i9] = scoreValues[i8 + 10 * i9];
                                }
                                for (int i9 = 0; i9 < 2; i9++) {
                                    playerNames[i8 + 1 + 10 * i9] = playerNames[i8 + 10 * i9];
                                }
                            }
                        }
                    }
                }
                scoreValues[pos] = score;
                scoreValues[pos + 10] = pos;
                scoreValues[pos + 20] = extra;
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
        int rank = 1;
        int last = -1;
        for (int i9 = 0; i9 < 10; i9++) {
            if (scoreValues[i9] == last && scoreValues[i9 + 40] != 0) {
                scoreValues[i9 + 10] = rank;
            } else {
                scoreValues[i9 + 10] = i9 + 1;
                rank = i9 + 1;
                last = scoreValues[i9];
            }
        }
        saveHighScores();
        return result;
    }

    private static boolean loadScores(int table) {
        byte[] data;
        if (scoreValues == null) {
            scoreValues = new int[50];
            playerNames = new String[20];
        }

        cellSize = table;

        if ((data = readRecord(new StringBuffer("420").append(cellSize).toString())) != null) {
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
}

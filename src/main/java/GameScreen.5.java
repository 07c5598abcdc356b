import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int currentTime;

    public static boolean inSubmenu;
    public static boolean isFirstPage;
    public static String pageTitle;
    public static boolean isLocked;
    public static boolean isBusy;
    public static int edgeTop;
    public static int edgeRight;
    public static int edgeBottom;
    public static int dirY;
    public static int dirX;
    public static String valueText;
    public static int fadeIn;
    public static int bitDepthOption;
    public static boolean hardMode;
    public static boolean blinking;
    public static boolean fireHeld;
    public static int hitCount;
    public static int missCount;
    public static String hintLabel;
    public static String hintText2;

    public static byte[] buffer18k = new byte[18205];
    public static byte[] inflateBuffer = new byte[4096];
    public static Graphics graphics;
    public static int bonusScore;
    public static int[] scoreValues;
    public static String[] playerNames;
    public static boolean layoutDone = false;
    public static String[] labels = new String[114];
    public static byte[] options;
    public static int[] dataOffsets;
    public static int[] cellValues;
    public static int itemWidth;
    public static int boardSize;
    public static boolean[] flags = new boolean[20];
    public static int edgeLeft;
    public static int menuActive = 0;
    public static int cellSize;
    public static int boardOffsetX;
    public static boolean isSelecting;
    public static int textColor;
    public static int cursorSaved;
    public static int[] cursorPosition = new int[4];
    public static int blinkStart;
    public static boolean cursorBlink;
    public static boolean pendingRedraw;
    public static int cursorRow;
    public static int cursorCol2;
    public static int scrollTop;
    public static int baseX, baseY, baseStep;
    public static int lineSpacing;
    public static int endY;
    public static int gameTime2;
    public static int tickCounter;
    public static int gridCols;
    public static int gridRows;
    public static boolean themeEnabled;
    public static int themeIndex;
    public static int selectedMode;
    public static Image[] images = new Image[200];
    public static Graphics lastGraphics = null;
    public static DataInputStream dataReader;

    private static int calcRankScore(int i, int j)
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

    private static String buildInfoText()
    {
        StringBuffer stringbuffer = new StringBuffer();
        String s = labels[61];
        int i = 10;
        for(int j = 0; j < i; j++)
        {
            String s1 = playerNames[j];
            if(s1 == null)
                s1 = labels[44];
            stringbuffer.append(formatString(s, new String[] {
                (new StringBuffer()).append(scoreValues[j + 10]).toString(), s1, formatWithDots(scoreValues[j])
            }));
        }

        String s3;
        return s3 = stringbuffer.toString();
    }

    private static int findHitIndex()
    {
        return addScore(edgeLeft, hintText2, bonusScore, 0, 0, null);
    }

    // Draws a filled triangle over a black shadow offset by one pixel.
    private static void drawBorderedRect(int x1, int y1, int x2, int y2, int x3, int y3, boolean fill)
    {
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
    private static void drawTabHeaders(int cur)
    {
        // Tab 1
        if(cur == 1) {
            drawBorderedRect(
                88 - (stringWidth2(1024, pageTitle) >> 1) - 16 - (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1) + (fontHeight(0) >> 1),
                88 - (stringWidth2(1024, pageTitle) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1),
                88 - (stringWidth2(1024, pageTitle) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1) + fontHeight(0),
                true);
            drawBorderedRect(
                88 + (stringWidth2(1024, pageTitle) >> 1) + 16 + (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1) + (fontHeight(0) >> 1),
                88 + (stringWidth2(1024, pageTitle) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1),
                88 + (stringWidth2(1024, pageTitle) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + (fontHeight(1024) >> 1)
                    - (fontHeight(0) >> 1) + fontHeight(0),
                true);
        }
        if(1 < cur) {
            graphics.setColor(0xbbcc44);
            textColor = 0x110000;
            drawText(1024, pageTitle, 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10, 17);
        } else if(1 == cur) {
            graphics.setColor(0xffffff);
            textColor = 0x110000;
            drawText(1024, pageTitle, 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10, 17);
        } else {
            graphics.setColor(0x666633);
            textColor = 0x110000;
            drawText(1024, pageTitle, 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10, 17);
        }
        // Tab 2
        if(cur == 2) {
            drawBorderedRect(
                88 - (stringWidth2(1024, labels[edgeBottom]) >> 1) - 16 - (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + (fontHeight(0) >> 1),
                88 - (stringWidth2(1024, labels[edgeBottom]) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1),
                88 - (stringWidth2(1024, labels[edgeBottom]) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + fontHeight(0),
                true);
            drawBorderedRect(
                88 + (stringWidth2(1024, labels[edgeBottom]) >> 1) + 16 + (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + (fontHeight(0) >> 1),
                88 + (stringWidth2(1024, labels[edgeBottom]) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1),
                88 + (stringWidth2(1024, labels[edgeBottom]) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + fontHeight(0),
                true);
        }
        if(2 < cur) {
            graphics.setColor(0xbbcc44);
            textColor = 0x110000;
            drawText(1024, labels[edgeBottom], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1, 17);
        } else if(2 == cur) {
            graphics.setColor(0xffffff);
            textColor = 0x110000;
            drawText(1024, labels[edgeBottom], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1, 17);
        } else {
            graphics.setColor(0x666633);
            textColor = 0x110000;
            drawText(1024, labels[edgeBottom], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1, 17);
        }
        // Tab 3
        if(cur == 3) {
            drawBorderedRect(
                88 - (stringWidth2(1024, valueText) >> 1) - 16 - (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + (fontHeight(0) >> 1),
                88 - (stringWidth2(1024, valueText) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0,
                88 - (stringWidth2(1024, valueText) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + fontHeight(0),
                true);
            drawBorderedRect(
                88 + (stringWidth2(1024, valueText) >> 1) + 16 + (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + (fontHeight(0) >> 1),
                88 + (stringWidth2(1024, valueText) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0,
                88 + (stringWidth2(1024, valueText) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + fontHeight(0),
                true);
        }
        if(3 < cur) {
            graphics.setColor(0xbbcc44);
            textColor = 0x110000;
            drawText(1024, valueText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1 + 0,
                17);
        } else if(3 == cur) {
            graphics.setColor(0xffffff);
            textColor = 0x110000;
            drawText(1024, valueText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1 + 0,
                17);
        } else {
            graphics.setColor(0x666633);
            textColor = 0x110000;
            drawText(1024, valueText, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1 + 0,
                17);
        }
        // Tab 4
        if(cur == 4) {
            drawBorderedRect(
                88 - (stringWidth2(1024, hintLabel) >> 1) - 16 - (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + (fontHeight(0) >> 1),
                88 - (stringWidth2(1024, hintLabel) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0,
                88 - (stringWidth2(1024, hintLabel) >> 1) - 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + fontHeight(0),
                true);
            drawBorderedRect(
                88 + (stringWidth2(1024, hintLabel) >> 1) + 16 + (fontHeight(1024) >> 1),
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + (fontHeight(0) >> 1),
                88 + (stringWidth2(1024, hintLabel) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0,
                88 + (stringWidth2(1024, hintLabel) >> 1) + 16,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + (fontHeight(1024) >> 1) - (fontHeight(0) >> 1) + 0 + fontHeight(0),
                true);
        }
        if(4 < cur) {
            graphics.setColor(0xbbcc44);
            textColor = 0x110000;
            drawText(1024, hintLabel, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + 0, 17);
        } else if(4 == cur) {
            graphics.setColor(0xffffff);
            textColor = 0x110000;
            drawText(1024, hintLabel, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + 0, 17);
        } else {
            graphics.setColor(0x666633);
            textColor = 0x110000;
            drawText(1024, hintLabel, 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + 0, 17);
        }
        // Tab 5
        if(5 < cur) {
            graphics.setColor(0xbbcc44);
            textColor = 0x110000;
            drawText(1024, labels[49], 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + fontHeight(0) + 1 + 0, 17);
        } else if(5 == cur) {
            graphics.setColor(0xffffff);
            textColor = 0x110000;
            drawText(1024, labels[49], 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + fontHeight(0) + 1 + 0, 17);
        } else {
            graphics.setColor(0x666633);
            textColor = 0x110000;
            drawText(1024, labels[49], 88,
                2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1) + 4 + 35 + 10 + fontHeight(0) + 1 + fontHeight(0) + 1
                    + fontHeight(0) + 1 + fontHeight(0) + 1 + 0, 17);
        }
    }

    private static void autoAdvance() {

        if(gameTime2 - edgeRight >= 100) {
            if(isKeyDown(0x20013)) {
                isSelecting = true;
            }
            edgeRight = currentTime;
            dirX--;
            if(dirX < -1)
                dirX = dirY;
            else if(isKeyDown(0x20015))
                isSelecting = false;
            edgeRight = currentTime;
            dirX++;
            if(dirX > dirY)
                dirX = -1;
        }
    }

    private static void resetSelection()
    {
        edgeLeft = -1;
    }

    private static void pickRandomLabel() {
        edgeRight = 0;
        isSelecting = false;
        edgeTop = 0;
        inSubmenu = false;
        hitCount = randomInRange(10, 20);
        missCount = randomInRange(0, 1);
        hintLabel = replaceArg(labels[65 + missCount], (new StringBuffer()).append(hitCount).toString(), 1);
    }

    private static void resetPageState() {
        edgeRight = 0;
        isSelecting = false;
        edgeTop = 0;
        isFirstPage = true;
        pageTitle = isFirstPage ? labels[37] : labels[38];
        refreshValueRange();
    }

    private static void refreshValueRange() {
        edgeRight = 0;
        isSelecting = false;
        edgeTop = 0;
        if(!blinking) {
            dirX = -1;
        } else {
            dirX = isFirstPage ? (int)options[5] : (int)options[6];
        }
        valueText = formatValue();
        dirY = isFirstPage ? (int)options[3] : (int)options[4];
        if(fadeIn == 0)
            if(dirY >= 7)
            {
                dirY = 6;
                if(dirX > dirY)
                {
                    dirX = dirY;
                    valueText = formatValue();
                }
            } else
            if(dirX > dirY)
            {
                dirX = dirY;
                valueText = formatValue();
            }
    }

    private static String formatValue() {
        if(dirX == -1)
            return labels[20];
        else
            return (new StringBuffer()).append(dirX + 1).toString();
    }

    private static void resetNavState() {
        edgeRight = 0;
        isSelecting = false;
        edgeTop = 0;
        fadeIn = 1;
        edgeBottom = 63;
        refreshValueRange();
    }

    private static void nextPage() {
        fadeIn++;
        edgeBottom++;
        if(fadeIn > 2)
        {
            fadeIn = 0;
            edgeBottom = 62;
        }
    }

    private static void previousPage() {
        fadeIn--;
        edgeBottom--;
        if(fadeIn < 0)
        {
            fadeIn = 2;
            edgeBottom = 64;
        }
    }

    private static void drawFirstTab() {
        graphics.setColor(0xeedd66);
        textColor = 0x110000;
        drawText(1024, labels[56], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), 17);
        drawTabHeaders(1);
        graphics.setColor(themeEnabled ? themeIndex == 0 ? 0x667799 : themeIndex == 1 ? 0x5a514d : 0x999933 : 0xbbcc44);
        textColor = themeEnabled ? themeIndex == 0 ? 0x223333 : themeIndex == 1 ? 0x302b2a : 0x446611 : 0x110000;
        drawSoftKeys(4, 5);
    }

    private static void drawSecondTab() {
        graphics.setColor(0xeedd66);
        textColor = 0x110000;
        drawText(1024, labels[57], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), 17);
        drawTabHeaders(2);
        graphics.setColor(themeEnabled ? themeIndex == 0 ? 0x667799 : themeIndex == 1 ? 0x5a514d : 0x999933 : 0xbbcc44);
        textColor = themeEnabled ? themeIndex == 0 ? 0x223333 : themeIndex == 1 ? 0x302b2a : 0x446611 : 0x110000;
        drawSoftKeys(4, 5);
    }

    private static void drawThirdTab() {
        graphics.setColor(0xeedd66);
        textColor = 0x110000;
        drawText(1024, labels[58], 88, 2 + (2 + (fontHeight(0) * 5 >> 1) - 2 >> 1) - (fontHeight(0) >> 1), 17);
        drawTabHeaders(3);
        graphics.setColor(themeEnabled ? themeIndex == 0 ? 0x667799 : themeIndex == 1 ? 0x5a514d : 0x999933 : 0xbbcc44);
        textColor = themeEnabled ? themeIndex == 0 ? 0x223333 : themeIndex == 1 ? 0x302b2a : 0x446611 : 0x110000;
        drawSoftKeys(4, 5);
    }

    private static void handleToggleInput(int key) {
        if(!matchesKey(key, 0x2b) && !isLocked)
        {
            if(!matchesKey(key, 0x40004) && !matchesKey(key, 0x20019) && !fireHeld)
            {
                if(!matchesKey(key, 0x20013) && !matchesKey(key, 0x20015))
                    return;
                boolean leftPressed = false;
                if(matchesKey(key, 0x20013))
                    leftPressed = true;
                isSelecting = leftPressed;
                edgeRight = currentTime;
                isFirstPage = !isFirstPage;
                pageTitle = isFirstPage ? labels[37] : labels[38];
                if(isFirstPage)
                {
                    hardMode = false;
                    bitDepthOption = 8;
                } else
                {
                    hardMode = true;
                    bitDepthOption = 16;
                }
                refreshValueRange();
                return;
            }
            pushPage(15);
            return;
        }
        runCommand(12, 1);
    }

    private static void handleNavInput(int key) {
        if(!matchesKey(key, 0x2b) && !matchesKey(key, 0x20017) && !isLocked && !isBusy)
        {
            if(!matchesKey(key, 0x40004) && !matchesKey(key, 0x20019) && !fireHeld)
            {
                if(!matchesKey(key, 0x20013))
                {
                    if(!matchesKey(key, 0x20015))
                        return;
                    isSelecting = false;
                    edgeRight = currentTime;
                    nextPage();
                    refreshValueRange();
                    return;
                }
                isSelecting = true;
                edgeRight = currentTime;
                previousPage();
                refreshValueRange();
                return;
            }
            selectedMode = fadeIn;
            pushPage(16);
            return;
        }
        runCommand(12, 1);
    }

    private static void handleValueInput(int key) {
        if(!matchesKey(key, 0x2b) && !matchesKey(key, 0x20017) && !isLocked && !isBusy)
        {
            if(!matchesKey(key, 0x40004) && !matchesKey(key, 0x20019) && !fireHeld)
            {
                if(!matchesKey(key, 0x20013) && !matchesKey(key, 0x20015))
                    return;
                if(!matchesKey(key, 0x20013))
                {
                    isSelecting = false;
                    edgeRight = currentTime;
                    dirX++;
                    if(dirX > dirY)
                        dirX = -1;
                } else
                {
                    isSelecting = true;
                    edgeRight = currentTime;
                    dirX--;
                    if(dirX < -1)
                        dirX = dirY;
                }
                valueText = formatValue();
                return;
            }
            if(!hardMode)
                options[5] = (byte)dirX;
            else
                options[6] = (byte)dirX;
            saveOptions();
            pushPage(17);
            return;
        }
        if(!hardMode)
            options[5] = (byte)dirX;
        else
            options[6] = (byte)dirX;
        saveOptions();
        runCommand(12, 1);
    }

}

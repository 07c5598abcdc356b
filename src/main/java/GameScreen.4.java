import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements Runnable
{
    public static int[] workBuffer;
    public static int animTimer;
    public static int itemHeight;
    public static final byte[] IEND_TYPE = "IEND".getBytes();
    public static int keyCode;
    public static int optionItem;
    public static int bossTimer;
    public static Image[] images = new Image[200];
    public static int stateDelay;
    public static Player[] players;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static int currentPlayer;
    public static Sound[] sounds;
    public static Font FONT_SMALL = Font.getFont(64, 1, 8);
    public static Font mediumFont = Font.getFont(64, 1, 0);
    public static Font FONT_BIG = Font.getFont(64, 1, 16);
    public static int textStyle;
    public static int screenLeft = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int frameCounter;
    public static int timeNow;
    public static int shipX;
    public static int shipY;
    public static boolean textChanged;
    public static boolean sliders;
    public static byte[] soundData;
    public static byte[] musicData;
    public static int[] offsets;
    public static boolean showFps;
    public static boolean screenMode;
    public static boolean frameLimit;
    public static String[] strings = new String[114];
    public static boolean[] stateFlags = new boolean[110];
    public static boolean framePainted;
    public static Graphics graphics;
    public static boolean paintFinished;
    public static ByteArrayOutputStream baos;
    public static DataOutputStream dos;
    public static DataInputStream dis;
    public static boolean softKeys;
    public static boolean screenReady;
    public static boolean pauseUpdate;
    public static boolean doRender;
    public static boolean needsFullRedraw;
    public static Thread thread;
    public static GameScreen gameScreen;
    public static int selY;
    public static int fFarmSize;
    public static int offY;
    public static int charPos;
    public static int flashX;
    public static int flashY;
    public static int cellSize;
    public static int[] scores;
    public static String[] names;
    public static int linesPerPage;
    public static int nLB;
    public static int pageCount;
    public static int maxScroll;
    public static int[] verticalLayout = new int[160];
    public static String[] arStringText = new String[160];
    public static String[] sStringText = new String[160];
    public static byte[] columnXStart = new byte[160];
    public static int highlightLine;
    public static int highlightColor;
    public static boolean requestRepaint;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int CRViewX;
    public static int CRViewY;
    public static int maxLineWidth;
    public static int boxFont;
    public static int scrollLine;
    public static int MAX_TEXT_W;
    public static int lastFont;
    public static int lastWidth;
    public static int lastHeight;
    public static String lastText;
    public static String playerName;
    public static String promptString;
    public static boolean readyEnterName;
    public static int maxNameLength;
    public static int lastKeyIndex;
    public static int lastKeyTime;
    public static int charCycle;
    public static byte[] letterNumsB;
    public static byte[] letterNums;
    public static boolean nameEntered;
    public static Random rndgen;
    public static int gameClock;
    public static int clockStep;
    public static boolean flash_paused;
    public static int animOffset;
    public static int counter;
    public static int spinnerWidth;
    public static boolean reDraw;
    public static int stateStartTime;
    public static int gameState;

    private static boolean saveHighScores()
    {
        String recordName;

        if(cellSize < 0)
            return false;
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for(int i = 0; i < scores.length; i++)
                dos.writeInt(scores[i]);
            for(int i = 0; i < names.length; i++)
                dos.writeUTF(names[i]);
            byte data[] = baos.toByteArray();
            baos = null;
            dos = null;

            recordName = new StringBuffer("420").append(cellSize).toString();
            return writeRecord(recordName, data);
        }catch(Exception e)
        {
            return false;
        }
    }

    private static void rebuildRankTables()
    {
        int savedTable = cellSize;
        for(int table = 0; table < 2; table++)
            fillRankTable(table);

        cellSize = savedTable;
    }

    private static void fillRankTable(int table)
    {
        if(scores == null)
        {
            scores = new int[50];
            names = new String[20];
        }
        cellSize = table;
        for(int rank = 0; rank < 10; rank++)
        {
            scores[rank + 10] = rank + 1;
            scores[rank] = calcRankScore(table, rank);
            scores[rank + 20] = getDefaultIndex();

            names[rank] = getBlankLabel();
            scores[rank + 40] = 0;
            scores[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
            names[rank + 10] = "";
        }

        saveHighScores();
    }

    private static void clearRankTables()
    {
        if(scores != null)
        {
            for(int i = 0; i < 20; i++)
                names[i] = null;
            scores = null;
            names = null;
        }
    }

    private static String buildRankText(int table)
    {
        if(cellSize != table)
            loadScores(table);
        StringBuffer stringbuffer = new StringBuffer();
        for(int rank = 0; rank < 10; rank++)
        {
            stringbuffer.append('\024');
            stringbuffer.append(scores[rank + 10]);
            stringbuffer.append(' ');
            stringbuffer.append(names[rank]);
            stringbuffer.append('\025');
            stringbuffer.append(scores[rank]);
        }

        return stringbuffer.toString();
    }

    // Breaks the text into lines of at most width pixels. '\024' starts a left-aligned line,
    // '\026' a centred one, '\025' a right-aligned part (a second column after a left-aligned label).
    private static void wrapText(int font, String text, int width, int height, boolean remember)
    {
        if(remember)
        {
            lastFont = font;
            lastText = text;
            lastWidth = width;
            lastHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = 17;
        for(int line = 0; line < 160; line++)
        {
            arStringText[line] = null;
            sStringText[line] = null;
        }

        System.gc();
        MAX_TEXT_W = width;
        linesPerPage = height / fontHeight(font);
        if(linesPerPage < 1)
            linesPerPage = 1;
        nLB = 0;
        String tabText = null;
        int tabPos = -1;
        boolean lineHasText = false;
        highlightLine = -1;
        int paragraph = 0;
        int lastTick = (int)System.currentTimeMillis();
        requestRepaint = false;
        for(; pos < text.length(); pos++)
        {
            // keep the loading screen alive during long layouts
            if((!softKeys || !screenReady && softKeys) && (int)(System.currentTimeMillis() - lastTick) > 250)
            {
                showLoading();
                lastTick = (int)System.currentTimeMillis();
            }
            boolean lineBreak = true;
            boolean backUp = false;
            int breakPos = pos;
            int nextAnchor = -1;
            char c;
            if((c = text.charAt(pos)) == '\n')
                paragraph++;
            else if(c == '\024')
                nextAnchor = 20;
            else if(c == '\026')
                nextAnchor = 17;
            else if(c == '\025')
            {
                if(anchor == 20 && tabPos < 0)
                {
                    tabText = text.substring(lineStart + 1, pos);
                    tabPos = pos;
                    lineBreak = false;
                    c = ' ';
                } else
                {
                    nextAnchor = 24;
                }
            } else
            {
                lineHasText = true;
                lineBreak = false;
            }
            if(!lineHasText && nextAnchor != -1)
            {
                anchor = nextAnchor;
                lineBreak = false;
                nextAnchor = -1;
                lineStart++;
            } else
            if(!lineBreak && stringWidth(font, text.substring(lineStart + 1, pos + 1)) >= MAX_TEXT_W)
            {
                lineBreak = true;
                if(tabPos >= 0)
                {
                    breakPos = tabPos;
                    tabPos = -1;
                    nextAnchor = 24;
                } else
                if(lastSpace != -1)
                    breakPos = lastSpace;
                else
                {
                    breakPos = pos - 1;
                    backUp = true;
                }
            }
            if(c == ' ')
                lastSpace = pos;
            if(!lineBreak && pos == text.length() - 1)
            {
                lineBreak = true;
                breakPos = text.length();
            }
            if(lineBreak)
            {
                if(tabPos >= 0)
                {
                    arStringText[nLB] = tabText;
                    sStringText[nLB] = text.substring(tabPos + 1, breakPos);
                    verticalLayout[nLB] = -65535;
                    tabPos = -1;
                } else
                {
                    arStringText[nLB] = text.substring(lineStart + 1, breakPos);
                    verticalLayout[nLB] = anchor;
                }
                lineStart = breakPos;
                pos = breakPos;
                if(backUp)
                    lineStart--;
                nLB++;
                lastSpace = -1;
                lineHasText = false;
                if(nextAnchor != -1)
                    anchor = nextAnchor;
                columnXStart[nLB] = (byte)paragraph;
                int lineWidth;
                if((lineWidth = stringWidth(font, arStringText[nLB - 1])) > maxLineWidth)
                    maxLineWidth = lineWidth;
            }
        }

        pageCount = 0;
        for(; pageCount * linesPerPage < nLB; pageCount++);
        maxScroll = nLB - linesPerPage;
        requestRepaint = true;
        frameLimit = false;
        System.gc();
    }

    private static void drawWrappedText(int font, int x, int y, int firstLine)
    {
        if(!requestRepaint)
            return;
        int color = graphics.getColor();
        for(int line = firstLine; line < firstLine + linesPerPage && line < nLB; line++)
        {
            if(line < 0 || line >= 160)
                continue;
            int anchor = verticalLayout[line];
            int lineX = x;
            boolean twoColumns = false;
            if(anchor == -65535)
            {
                anchor = 20;
                twoColumns = true;
            }
            if((anchor & 1) != 0)
                lineX = x + (MAX_TEXT_W >> 1);
            if((anchor & 8) != 0)
                lineX = x + MAX_TEXT_W;
            if(columnXStart[line] == highlightLine)
                graphics.setColor(highlightColor);
            else
                graphics.setColor(color);
            drawText(font, arStringText[line], lineX, y, anchor);
            if(twoColumns)
                drawText(font, sStringText[line], lineX + MAX_TEXT_W, y, 24);
            y += fontHeight(font);
        }

        graphics.setColor(color);
    }

    private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember)
    {
        maxLineWidth = 0;
        wrapText(font, text, width - (padX << 1), height - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        CRViewX = boxX;
        CRViewY = boxY;
        int textHeight;
        if((textHeight = nLB * fontHeight(font)) < boxHeight)
            CRViewY += (boxHeight >> 1) - (textHeight >> 1);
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
                    CRViewY = boxY + boxHeight - textHeight;
                    boxY = CRViewY;
                    boxHeight = textHeight;
                } else
                if((align & 8) != 0)
                {
                    CRViewY = boxY;
                    boxHeight = textHeight;
                }
            }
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
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxFont = font;
        scrollLine = 0;
    }

    // 1 pages down, 3 pages up; false when already at the end
    private static boolean jumpToIndex(int direction)
    {
        if(direction == 1)
        {
            scrollLine += linesPerPage;
            if(scrollLine > maxScroll + linesPerPage - 1)
            {
                scrollLine -= linesPerPage;
                return false;
            }
        }
        if(direction == 3)
        {
            scrollLine -= linesPerPage;
            if(scrollLine < 0)
            {
                scrollLine += linesPerPage;
                return false;
            }
        }
        return true;
    }

    private static String enterText(String prompt, String initial, int inputType, int maxLength)
    {
        promptString = prompt;
        letterNums = readBlock(0, 0, 51, (byte[]) null);
        letterNumsB = readBlock(0, 51, 11, (byte[]) null);
        maxNameLength = maxLength;
        if(initial == null)
            playerName = "";
        else
            playerName = initial;
        charCycle = 0;
        readyEnterName = true;
        nameEntered = false;
        lastKeyIndex = -1;
        lastKeyTime = timeNow;
        boolean flag = screenReady;
        screenReady = false;
        resetKeys();
        doRender = true;
        needsFullRedraw = true;
        while(!nameEntered && thread != null)
        {
            while(pauseUpdate)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception _ex) { }
                if(thread == null)
                    break;
            }

            updateTimer();
            processKeys();
            if(thread == null)
                break;
            gameScreen.repaintFrame();
            do
            {
                framePainted = false;
                try
                {
                    Thread.yield();
                }
                catch(Exception _ex) { }
            }while(!paintFinished || framePainted);
            doRender = false;
        }

        letterNums = null;
        letterNumsB = null;
        readyEnterName = false;
        screenReady = flag;
        return playerName;
    }

    private static void handleKeyInput(int key)
    {
        if(matchesKey(key, 46))
        {
            lastKeyIndex = -1;
            return;
        }
        int keyIndex;
        if((keyIndex = keyToDigit(key)) != -1)
        {
            // pressing the same key again within a second cycles through its letters
            if(lastKeyIndex == keyIndex && timeNow - lastKeyTime < 1000)
            {
                if(++charCycle == letterNumsB[keyIndex + 1] - letterNumsB[keyIndex])
                    charCycle = 0;
                if(playerName.length() > 0)
                    playerName = playerName.substring(0, playerName.length() - 1);
                playerName += (char)letterNums[letterNumsB[keyIndex] + charCycle];
            } else
            if(lastKeyIndex != keyIndex || timeNow - lastKeyTime >= 1000)
            {
                charCycle = 0;
                if(playerName.length() == maxNameLength)
                    playerName = playerName.substring(0, playerName.length() - 1);
                playerName += (char)letterNums[letterNumsB[keyIndex] + charCycle];
            }
            lastKeyTime = timeNow;
            lastKeyIndex = keyIndex;
            return;
        }
        if(matchesKey(key, 262148))
        {
            nameEntered = true;
            return;
        }
        if(matchesKey(key, 131089))
        {
            if(playerName.length() > 0)
            {
                playerName = playerName.substring(0, playerName.length() - 1);
                charCycle = 0;
                textChanged = true;
            }
            lastKeyTime = timeNow;
            lastKeyIndex = -1;
        }
    }

    private static int absValue(int x)
    {
        if (x < 0)
            return-x;

        return x;
    }

    private static int nextRandomNonNegative()
    {
        if (rndgen == null)
            rndgen  = new Random();

        return absValue(rndgen.nextInt());
    }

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

        for(int i = 2; i < 128; i++) {
            t3 = ((t2 * 2147321946) >> 30) - t1;

            retVal[iMul + i & 511] = (short)(t3 >> shf);

            t1 = t2;
            t2 = t3;
        }

        for (int i = 127; i >= 0; i--)
            retVal[iMul + 256 - i & 511] = (short)(-retVal[iMul + i & 511]);

        for (int i = 255; i > 0; i--)
            retVal[iMul + 256 + i & 511] = (short)(-retVal[iMul + i & 511]);

        return retVal;
    }

    private static int measureStringWidth(String s)
    {
        char c = ' ';
        boolean flag = false;
        int width = 0;
        for(int j = 0; j < s.length(); j++)
        {
            c = s.charAt(j);
            flag = false;
            if(c == ' ')
                flag = true;
            if(c >= '0' && c <= '9')
                width += glyphWidth(44 + (c - 48));
            else
            if(c == '.')
                width += 6;
            else
            if(flag)
                width += 3;
            if(!flag)
                if(j < s.length() - 1)
                    width++;
        }

        return width;
    }

    // draws digits, spaces and dots with the number glyphs
    private static void drawTextAligned(String s, int x, int y, int anchor)
    {
        y += 8;
        char c = ' ';
        int glyph = 0;
        int width = measureStringWidth(s);
        if((anchor & 8) != 0)
            x -= width;
        else
        if((anchor & 1) != 0)
            x -= width >> 1;
        if((anchor & 0x20) != 0)
            y -= 8;
        else
        if((anchor & 2) != 0)
            y -= 4;
        for(int j2 = 0; j2 < s.length(); j2++)
        {
            glyph = -1;
            c = s.charAt(j2);
            if(c >= '0' && c <= '9')
            {
                glyph = 44 + (c - 48);
                width = glyphWidth(glyph);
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
                drawGlyph(glyph, x, y, 36, 0);
                x += width + 1;
            }
        }
    }

    private static int blendColors(int from, int to, int alpha)
    {
        int j = 256 - alpha;
        from = (from & 0xff00ff) * j + (to & 0xff00ff) * alpha & 0xff00ff00 | (from & 0xff00) * j + (to & 0xff00) * alpha & 0xff0000;
        return from >> 8;
    }

    private static void fillGradientRect(int x, int y, int width, int height, int fromColor, int toColor, int steps)
    {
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
        for(int i4 = y << 8; i4 < y + height << 8; i4 += stepY)
        {
            if((i4 >> 8) >= 208)
                break;
            graphics.setColor((red << 8) & 0xff0000 | green & 0xff00 | (blue >> 8) & 0xff);
            graphics.fillRect(x, i4 >> 8, width, bandHeight);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }

    }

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

    private static void rememberState(int state) {
        stateStartTime = gameClock;
        gameState = state;
    }

    private static void changeState(int state) {
        if(state == 2 || state == 1)
            playSound(13, 1);
        rememberState(state);
    }

    // inserts a dot between each group of three digits
    private static String formatWithDots(int value)
    {
        String s = new StringBuffer().append(value).toString();
        String s1 = "";
        int length = s.length();
        for(int l1 = 0; l1 < length; l1++)
        {
            s1 = s.charAt(length - l1 - 1) + s1;
            if(l1 % 3 == 2 && l1 < length - 1)
                s1 = "." + s1;
        }

        return s1;
    }
    
    private static void copyIntArray(int[] src, int srcPos, int[] dst, int dstPos, int length)
    {
        for(int i = srcPos; i < srcPos + length; i++)
            dst[dstPos + i - srcPos] = src[i];
    }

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

    private static int[] newFilledIntArray(int length, int value) {
        int[] retVal = new int[length];

        for(int i = 0; i < retVal.length; i++) {
            retVal[i] = value;
        }

        return retVal;
    }    

    private static void beginFrame()
    {
        flash_paused = false;
        gameClock = shipX;
        clockStep = shipY;
    }

    private static void updateFrameStep()
    {
        if(!flash_paused)
        {
            clockStep = minInt(shipY, 150);
            gameClock += clockStep;
        } else
        {
            clockStep = 0;
        }
    }

    private static void updateIntroTimer() 
    {
        if ( (timeNow - counter) >= 200 ) {
            reDraw = true;
        }

        if ( (timeNow - counter) >= 100 ) {
            waitForPaint();
            counter = timeNow;
        }
    }


    private static void drawIntroScreen()
    {
        if ( screenMode && timeNow >= 1000) {
            if ( reDraw) {
                animOffset = timeNow;
                graphics.setColor(0x224411);
                graphics.fillRect(0, 0, 176, 208);
                reDraw = false;
            }
        }
        else {
            graphics.setColor(0x224411);
            graphics.fillRect(0, 0, 176, 208);
        }

        spinnerWidth = 88 * (timeNow - animOffset) / 3000;

        if ( spinnerWidth >= 88)
        {
            spinnerWidth = 0;
            animOffset = timeNow;
        }

        // draw the title
        if(screenMode)
        {
            graphics.setColor(0xBBCC44);
            textStyle = 0;
            drawText(1024, strings[18], 88, 104, 0x21);
        }

        int k = minInt(fontHeight(1024), 26);

        graphics.setColor(0x995533);
        graphics.drawRect(0 + 43, 105, 90, k);

        graphics.setColor(0);
        graphics.drawRect(44, 106, 88, k - 2);
        graphics.fillRect(44, 106, 88, k - 2);

        graphics.setColor(0xBBCC44);
        graphics.fillRect(45, 107, spinnerWidth, k - 3);
    }

}

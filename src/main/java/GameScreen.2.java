import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int crcValue;
    public static int chunkLength;
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();
    public static final byte[] IEND_TYPE = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] levelData;
    public static boolean menuActive = false;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] buffer18k = new byte[18205];
    public static boolean needsRedraw2;
    public static int lineSpacing;
    public static int scrollStep;
    public static byte[] backupSpriteData = new byte[18205];
    public static Image[] images = new Image[200];
    public static boolean[] sectionLoaded;
    public static Player[] players;
    public static int currentMusic;
    public static Sound[] soundClips;
    public static int currentSound;
    public static boolean soundsActive = false;
    public static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int outlineColor;
    public static int cachedFontStyle = -1;
    public static int lastFontFrame = -1;
    public static Graphics lastGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 208;
    public static int frameCount;
    public static int currentTime;
    public static int frameDelta;
    public static int playTime;
    public static boolean blinkOn;
    public static int blinkStart;
    public static boolean playTimePaused;
    public static int realTime;
    public static int previousTime;
    public static int sampleCount;
    public static int averageFrameMs;
    public static int startMillis;
    public static int[] frameTimes = new int[4];
    public static byte[] options;
    public static byte[] soundTypes;
    public static short[] dataTable;
    public static int[] dataOffsets;
    public static boolean initialized2;
    public static boolean isActive;
    public static byte defaultVolume;
    public static boolean loadingBoxPending;
    public static int loadingAnimStep;
    public static DataInputStream inputStream;
    public static String[] labels = new String[114];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean inputReceived;
    public static Graphics graphics;
    public static boolean paintRequested = false;
    public static boolean canvasReady;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingScreen;
    public static boolean hidden;
    public static boolean repaintPending;
    public static boolean needsRedraw3;
    public static Scene scene;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastInputMs;
    public static Object inputLock = new Object();
    public static boolean idleWaitAllowed;
    public static boolean autoPlay;
    public static boolean demoMode;
    public static int tickCounter;
    public static int stateTimer;
    public static int subState;
    public static int pendingState;
    public static int fontStyle;
    public static int paddingX;
    public static int paddingY;
    public static String pendingText;
    public static boolean inMenu;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int levelIndex;
    public static int scoreValue;
    public static int bonusValue;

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
                    preparePlayer(options[1], slot);
                    if (loops != 1) {
                        if (loops == 0) {
                            loops = -1;
                        }
                        players[slot].setLoopCount(loops);
                    }
                    players[slot].setMediaTime(0L);
                    players[slot].start();
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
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
                currentSound = index;
            }
        }
    }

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

    private static void stopSectionSounds(int section) {
        if (sectionLoaded[section]) {
            short first = dataTable[202 + section];
            short count = dataTable[200 + section];
            for (int i = first; i < first + count; i++) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        if (soundsActive) {
            for (int i = 0; i < 2; i++) {
                stopSectionSounds(i);
            }
        }
    }

    private static int alignOffsetX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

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
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth2(int style, String text) {
        Font font = fontForStyle(style);
        return font.stringWidth(text);
    }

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
        if (lastGraphics == g && lastFontFrame == frameCount && cachedFontStyle == fontStyleBits) {
            return;
        }
        lastGraphics = g;
        lastFontFrame = frameCount;
        cachedFontStyle = fontStyleBits;
        g.setFont(fontForStyle(fontStyleBits));
    }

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

        if (y3 < 0 || y1 > 208) return;

        final int dy1 = y2 - y1;
        final int dy2 = y3 - y1;
        final int dy3 = y3 - y2;

        // edge slopes in 8.8 fixed point
        int xa = 0, xb = 0, xc = 0;

        if (dy1 != 0) xa = ((x2 - x1) << 8) / dy1;
        if (dy2 != 0) xb = ((x3 - x1) << 8) / dy2;
        if (dy3 != 0) xc = ((x3 - x2) << 8) / dy3;

        x4 = 0; tmp = 0;

        for (int y = y1; y < y2; y++) {
            drawHLine(x1 + (x4 >> 8), y, x1 + (tmp >> 8));
            x4 += xa;
            tmp += xb;
        }

        x4 = 0;

        for (int y = y2; y < y3; y++) {
            drawHLine(x2 + (x4 >> 8), y, x1 + (tmp >> 8));
            x4 += xc;
            tmp += xb;
        }
    }

    private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    private static void initTimer() {
        startMillis = (int) System.currentTimeMillis();
        currentTime = 0;
        realTime = 0;
        previousTime = 0;

        resetTimer();
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        playTimePaused = false;

        currentTime = ((int) System.currentTimeMillis()) - startMillis;

        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }

        blinkOn = true;
        blinkStart = 0;
    }

    private static void updateTimer() {
        frameCount += 1;

        previousTime = currentTime;
        realTime = ((int) System.currentTimeMillis()) - startMillis;
        int jump = realTime - previousTime;

        for (int j = 0; j < 3; j++) {
            frameTimes[j] = frameTimes[j + 1];
        }

        frameTimes[3] = realTime;

        if (sampleCount < 4) {
            sampleCount += 1;
        }

        // average frame length over the last samples
        averageFrameMs = (realTime - frameTimes[4 - sampleCount]) / sampleCount;

        frameDelta = currentTime;
        currentTime += averageFrameMs;
        // drift a quarter of the way toward the real clock
        currentTime += (realTime - currentTime) >> 2;
        frameDelta = currentTime - frameDelta;

        if (jump < -1000 || jump > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) frameDelta = 0;
        if (inGame && !playTimePaused) {
            playTime += frameDelta;
        }

        if (currentTime - blinkStart > 300) {
            blinkOn = !blinkOn;
            blinkStart = currentTime;
        }
    }

    private static void loadOptions() {
        options = readRecord("ropt");

        if (options == null || options.length != 14) {
            options = new byte[14];

            for (int i = 0; i < 14; i++) {
                options[i] = 0x00;
            }

            options[0] = 1;
            options[1] = 0x00;
        }

        defaultVolume = options[1];
        options[1] = (byte) 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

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

                for (int i = 0; i < (1 + loadingAnimStep % 3); ++i) {
                    tmp = tmp + '.';
                }

                ++loadingAnimStep;

                int textWidth = stringWidth2(0, labels[18] + "...");
                int bw = textWidth + (textWidth >> 2);
                int bh = boldSmallFont.getHeight();
                int bx = 88 - (bw >> 1);
                int by = 104 - (bh >> 1) - bh;

                graphics.setColor(0x000000);
                graphics.fillRect(bx - 1, by + 2, bw, bh << 1);
                graphics.setColor(0x557711);
                graphics.fillRect(bx, by, bw, bh << 1);
                graphics.setColor(0xffffff);
                graphics.drawRect(bx, by, bw, bh << 1);

                graphics.setColor(0xffffff);
                drawText(0, tmp,
                        88 - (stringWidth2(0, labels[18] + "...") >> 1),
                        104, Graphics.BOTTOM | Graphics.LEFT);

                loadingBoxPending = false;
            } else {
                drawIntroScreen();
            }
        } else {
            if (inMenu) {
                drawMainMenu();
            } else {
                if (!inGame) {
                    drawScreen();
                } else {
                    drawGame();
                }
            }
        }
    }

    private static void updateAndRedraw(int state, int subState) {
        if (!initialized2) return;

        updateTimer();

        updateIntroTimer();

        needsRedraw3 = true;
    }

    private static void showLoading() {
        loadingBoxPending = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (autoPlay && !demoMode) {
            instance.keyPressed(dataTable[4] - 50);
        }

        needsRedraw3 = true;

        stopAllSounds();

        if (inGame) {
            pauseGame2();
        }
        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        needsRedraw3 = true;
        repaintPending = true;

        if (autoPlay && !demoMode) {
            instance.keyPressed(dataTable[4] - 50);
        }

        hidden = false;
    }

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

    private static void closeResource() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            inputStream = null;
        }
    }

    private static void openResource(String name, long pos) {
        try {
            updateAndRedraw(4, (int) pos);

            closeResource();

            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

            for (long skip = pos; skip > 0L; skip -= in.skip(skip));

            inputStream = in;
        } catch (Exception ignored) {
        }
    }

    private static void readFully(int offset, int length, byte[] data) throws IOException {
        while (length > 0) {
            int read = inputStream.read(data, offset, length);
            offset += read;
            length -= read;
        }
    }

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

    private static void clearStrings(int gr) {
        for (int i = dataTable[33 + gr]; i < dataTable[33 + (gr + 1)]; ++i) {
            labels[i] = null;
        }
    }

    private static void loadStrings(int gr) {
        if (labels[dataTable[33 + gr]] != null) return;

        try {
            openResource("l", dataOffsets[gr]);

            for (int i = dataTable[33 + gr]; i < dataTable[33 + (gr + 1)]; ++i) {
                labels[i] = inputStream.readUTF();
            }

            closeResource();
        } catch (Exception ignored) {
        }
    }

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
        for (int i = 0; i < arguments.length; ++i) {
            str = replaceArg(str, arguments[i], i + 1);
        }

        return str;
    }

    private static void resetKeys() {
        keyQueueSize = 0;

        for (int i = 0; i < 110; ++i) {
            keyDown[i] = false;
        }
    }

    public final void keyPressed(int key) {
        lastInputMs = (int) System.currentTimeMillis();

        synchronized (inputLock) {
            inputLock.notifyAll();
        }

        // key codes are stored offset by 50
        if (key + 50 >= 110 || key < -50) return;
        inputReceived = true;

        if (keyQueueSize >= 19) {
            resetKeys();
        }

        key += 50;
        keyQueue[keyQueueSize] = key;
        keyQueuePressed[keyQueueSize] = true;
        ++keyQueueSize;
    }

    public final void keyReleased(int key) {
        if (key + 50 >= 110 || key < -50) return;
        inputReceived = true;

        if (keyQueueSize >= 19) {
            resetKeys();
        }

        key += 50;
        keyQueue[keyQueueSize] = key;
        keyQueuePressed[keyQueueSize] = false;
        ++keyQueueSize;
    }

    private static void processKeys() {
        for (int i = 0; i < keyQueueSize; ++i) {
            int key = keyQueue[i];

            if (keyQueuePressed[i]) {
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
                if (keyDown[key]) {
                    keyDown[key] = false;

                    if (inGame) clearGoal();
                }
            }
        }

        keyQueueSize = 0;
    }

    // Values of 65536 and above encode (count << 16) | offset of a key list in dataTable
    private static boolean isKeyDown(int key) {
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
        int res = key - 98;
        return (res >= 0 && res <= 9) ? res : -1;
    }

    private void requestRepaint() {
        canvasReady = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        cachedFontStyle = -1;
        if (!paintRequested) return;
        paintRequested = false;
        graphics = g;
        paintScreen();
        canvasReady = true;
    }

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
        needsRedraw3 = true;
    }

    private static void initGame() {
        if (initialized2) return;

        initTimer();
        loadOptions();

        initLevel(0);

        resetState3();

        resetOptions();

        loadStrings(0);

        initialized2 = true;
        startSection(0);

        isActive = true;
    }

    public final void run() {
        initialized2 = false;

        pendingState = -1;
        canvasReady = true;

        loadResources();
        initGame();
        gameStarted = false;
        inGame = false;
        loadingScreen = false;
        repaintPending = false;
        needsRedraw3 = true;
        inMenu = false;
        loadingBoxPending = false;
        hidden = false;

        updateFrame();

        resetKeys();

        while (gameThread != null) {
            idleWaitAllowed = false;

            if (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                continue;
            }

            updateTimer();
            processKeys();

            if (gameThread == null) {
                return;
            }

            if (inMenu) {
                needsRedraw3 = false;
                repaintPending = true;
            } else {
                if (inGame) {
                    if (!tickGame()) {
                        if (gameThread == null) {
                            return;
                        }

                        resetLevel();
                        resetTimer();

                        gameStarted = false;
                        inGame = false;
                        needsRedraw3 = true;
                        repaintPending = false;

                        updateFrame();

                        resetKeys();
                    }
                } else {
                    if (!tickScreen()) {
                        if (gameThread == null) {
                            return;
                        }

                        repaintPending = false;
                        needsRedraw3 = true;

                        inGame = true;

                        if (!gameStarted) {
                            closeText();

                            resetTimer();

                            gameStarted = true;

                            beginIntro();
                        } else {
                            if (pendingText != null)
                                wrapText(fontStyle, pendingText, paddingX, paddingY, false);
                        }

                        resetKeys();
                    }
                }
            }

            if (gameThread == null) {
                return;
            }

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
            if (!inGame & idleWaitAllowed & (lastInputMs + 10000 < (int) System.currentTimeMillis())) {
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

    public static void stop2() {
        gameThread = null;

        stopAllSounds();
        saveOptions();
    }

    private static void updateScene() {
        scene.update();
    }

    private static void pauseGame2() {
        stopAllSounds();

        inGame = false;
        needsRedraw3 = true;
        updateFrame();
    }
}

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas; among other things it runs the enemy slot queue, piece selection and
// placement on the board, and cursor movement between slots.
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] cells;
    public static int frameCounter;
    public static int cursor;
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] TRNS_TYPE = "tRNS".getBytes();
    public static final byte[] IEND_TYPE = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] backupSpriteData = new byte[18205];
    public static int chunkLength;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object o) {}
    };
    public static int soundId;
    public static int soundVolume;
    public static int gameState;
    public static boolean soundOn;
    public static byte[] resourceData;
    public static boolean vibraOn;
    public static byte language;
    public static DataInputStream resourceStream;
    public static int[] stateStack = new int[20];
    public static Graphics graphics;
    public static boolean paused;
    public static boolean needsRepaint;
    public static int keyCode;
    public static int keyRepeat;
    public static int[] highScores = new int[5];
    public static int[] levelScores = new int[5];
    public static int[] options = new int[6];
    public static int menuIndex;
    public static int queuedState;
    public static String[] texts = new String[160];
    public static int fontHeight;
    public static int lineHeight;
    public static int scrollY;
    public static int scrollMax;
    public static int selectedItem;
    public static String messageText;
    public static int messageTimer;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int gameTime2;
    public static int lastFrameTime;
    public static int frameDelay;
    public static int tickCount;
    public static int startTime;
    public static String titleText;
    public static int bestDistance;
    public static int levelIndex;
    public static int saveSlot;
    public static Enemy[] enemies;
    public static int[] slotWeights;
    public static int enemiesKilled;
    public static int colCount;
    public static int enemyLimit;
    public static int bulletSpeed;
    public static int progressTicks;
    public static int boardSpeed;
    public static int boardGravity;
    public static int ballX;
    public static int activeEnemies;
    public static String hintText2;
    public static int activeIndex;
    public static int bonusScore;
    public static int coinCount;
    public static boolean inTransition;
    public static int menuState;
    public static int hoverIndex;
    public static int cursorFrame;
    public static int buildIndex;
    public static int hoverHitX;
    public static int hoverHitY;
    public static boolean flipLayout;
    public static boolean hasPending;
    public static int aimColor;
    public static int coinsA;
    public static int coinsB;
    public static int lastSoundTime;
    public static int buttonIndex;
    public static int bonusLevel;
    public static int cellCount;
    public static int playerCol;
    public static int cursorY2;
    public static int inputMode;
    public static int inputCode;
    public static int level2;
    public static boolean bulletHit;
    public static int scrollPixel;
    public static int currentAngle;
    public static int angleDelta;
    public static int modeCode;
    public static int currentStep;
    public static int lastCursor;
    public static int animStart;
    public static int currentCell;
    public static int roundStep;
    public static boolean hardMode;
    public static int bitDepthOption;
    public static boolean finished;
    public static int arcStep;
    public static int[] boardPixels;
    public static int entryCount;
    public static int[] levelOffsets;
    public static int entryBase;
    public static Piece[] cellDefs;
    public static int[] mapData;
    public static boolean loaded;
    public static boolean blockInput;
    public static boolean setupDone;
    public static int[] pixelData;
    public static int hintStep;
    public static int statusTimer;
    public static int pickedCell;
    public static int distanceToTarget;
    public static boolean canSave;
    public static boolean blinking;
    public static int autoplayTicks;

    private static void setupSlots(int firstType, int[] weights, int startTime, int endTime, int chanceA, int chanceB) {
        progressTicks = 0;
        enemyLimit = firstType;
        slotWeights = null;
        slotWeights = weights;
        bulletSpeed = weights.length;
        boardSpeed = startTime;
        boardGravity = endTime;
        ballX = (8 * boardGravity) / ((176 - (15 + (measureStringWidth("77"))) - 24));
        enemiesKilled = chanceA;
        colCount = chanceB;
        activeEnemies = 0;
        for (int i = 0; i < 35; i++) {
            enemies[i].typeId = pickSlotType();
            enemies[i].spawnTick = -1;
            enemies[i].special = randomInRange(0, 100) <= enemiesKilled ? true : false;
            enemies[i].allowed = isTypeAllowed(enemies[i].typeId);
            enemies[i].timer = -1;
        }
    }
    private static int removeSlot(int slot, boolean shift) {
        int type = enemies[slot].typeId;
        if (enemies[slot].spawnTick != -1)
            activeEnemies--;
        if (shift) {
            if (slot < 34)
                for (int i = slot + 1; i < 35; i++)
                    copySlot(i, i - 1);
            resetSlot(34);
        }
        if (slot == pickedCell)
            pickedCell = -1;
        return type;
    }
    private static void copySlot(int idx, int dest) {
        enemies[dest].typeId = enemies[idx].typeId;
        enemies[dest].spawnTick = enemies[idx].spawnTick;
        enemies[dest].special = enemies[idx].special;
        enemies[dest].allowed = enemies[idx].allowed;
        enemies[dest].timer = enemies[idx].timer;
    }
    private static void resetSlot(int idx) {
        enemies[idx].typeId = pickSlotType();
        enemies[idx].spawnTick = -1;
        enemies[idx].special = randomInRange(0, 100) <= enemiesKilled ? true : false;
        enemies[idx].allowed = isTypeAllowed(enemies[idx].typeId);
        enemies[idx].timer = -1;
    }
    private static boolean isTypeAllowed(int typeId) {
        boolean a = false;
        a = randomInRange(0, 100) <= colCount ? true : false;
        if (a) {
            if (!hardMode) {
                if (typeId == 2 || typeId == 3)
                    a = false;
            } else {
                if (typeId == 2 || typeId == 4 || typeId == 3)
                    a = false;
            }
        }
        return a;
    }
    private static void resetSlotsAll() {
        scatterTimers(true);
    }
    private static void resetSlotsPartial() {
        scatterTimers(false);
    }
    private static void scatterTimers(boolean includeOld) {
        int count = includeOld ? cellCount : 34;
        for (int i = 0; i < count; i++)
            enemies[i].timer = gameTime2 - randomInRange(0, 300);
        bonusLevel = 0;
    }
    private static void markSlotTime(int index) {
        if (index >= 35 || index < 0)
            return;
        if (enemies[index].timer == -1 || enemies[index].timer == -2)
            enemies[index].timer = gameTime2;
    }
    private static int pickSlotType() {
        int r = randomInRange(1, 100);
        int t = 0;
        int i;
        int a = -1;
        for (i = 0; i < bulletSpeed; i++) {
            t += slotWeights[i];
            if (r <= t) {
                a = i + enemyLimit;
                break;
            }
        }
        if (a == -1)
            a = (bulletSpeed - 1) + enemyLimit;
        if (canSave || (!loaded && level2 == 0 && !blinking))
            if (!hardMode) {
                if (a == 7)
                    a--;
            } else {
                if (a == 4 || a == 9)
                    a--;
            }
        return a;
    }
    private static void resetRound() {
        initSegments();
        resetTimers();
        hintText2 = "";
        coinCount = 0;
        bonusScore = 0;
        coinsA = 0;
        coinsB = 0;
        setupDone = false;
        loadSaveLabel();
        activeIndex = -1;
        clearHintState();
    }
    private static void setupRound(boolean newGame) {
        if (newGame) {
            coinCount = 2;
            bonusScore = 0;
        }
        menuState = 0;
        inTransition = false;
        hoverIndex = -1;
        buttonIndex = -1;
        cursorFrame = 0;
        lastSoundTime = 0;
        bonusLevel = 0;
        cellCount = 0;
        bulletHit = false;
        scrollPixel = 0;
        angleDelta = 0;
        currentAngle = 0;
        currentStep = 0;
        lastCursor = 0;
        animStart = -1;
        currentCell = -1;
        roundStep = 0;
        loadLevel();
        playerCol = boardPixels[entryBase + 1];
        cursorY2 = boardPixels[entryBase + 2];
        inputMode = -1;
        inputCode = 0;
        if (!setupDone) {
            if (!hardMode) {
                loadImageGroup(5);
                loadImageGroup(3);
                loadImageGroup(4);
            } else {
                loadImageGroup(8);
                loadImageGroup(6);
                loadImageGroup(7);
            }
            loadTables(true);
            setupDone = true;
        }
        finished = bitDepthOption == 0;
        blockInput = false;
        activeIndex = -1;
        resetGameState();
        distanceToTarget = 999999;
    }
    private static void clearRound() {
        if (!hardMode) {
            freeImageGroup(5);
            freeImageGroup(3);
            freeImageGroup(4);
        } else {
            freeImageGroup(8);
            freeImageGroup(6);
            freeImageGroup(7);
        }
        setupDone = false;
        cellDefs = null;
        hoverIndex = -1;
        buttonIndex = -1;
        mapData = null;
        pixelData = null;
        loaded = false;
    }
    private static boolean canSelectPiece() {
        boolean ok = false;
        if (ok = advanceSample()) {
            ok = isFillAboveThreshold();
        }
        return ok;
    }
    private static void selectPiece() {
        int slot = inTransition ? 0 : bonusLevel;
        Enemy selected = enemies[slot];
        hoverIndex = selected.typeId;
        buildIndex = selected.allowed ? randomInRange(0, 1) : -1;
        removeSlot(slot, true);
        cursorFrame = 0;
        inTransition = true;
        if (selected.special) {
            playSound(12, 1);
        } else {
            playSound(3, 1);
        }
    }
    private static boolean tryPlacePiece() {
        boolean easyCollision = !hardMode;
        int fwidth = easyCollision ? 20 : 10;
        Piece piece = cellDefs[hoverIndex];
        int width = piece.width;
        int height = piece.height;
        int sze = width * height;
        int ai = sze * cursorFrame;
        int blocked = 0;
        int fest = 0;
        for (int i = 0; i < entryCount; i++) {
            fest = 0;
            int d = boardPixels[entryBase + i * 5];
            int lx = boardPixels[entryBase + i * 5 + 1];
            int ftype = boardPixels[entryBase + i * 5 + 3];
            int fixtureBase = levelOffsets[d];
            int ly = boardPixels[entryBase + i * 5 + 2];
            int fwidth2 = boardPixels[fixtureBase + 1];
            int fheight = boardPixels[fixtureBase + 2];
            int v = scrollPixel + playerCol - lx;
            int ab = cursorY2 - ly;
            if (ftype == 0) {
                int fixRight = lx + fwidth2 - 1;
                int fixBottom = ly + fheight - 1;
                if (fixRight >= scrollPixel && lx <= scrollPixel + fwidth) {
                    int pieceRight = scrollPixel + playerCol + width - 1;
                    int pieceLeft = scrollPixel + playerCol;
                    int pieceBottom = cursorY2 + height - 1;
                    if (pieceRight >= lx && pieceLeft <= fixRight && pieceBottom >= ly && cursorY2 <= fixBottom) {
                        int tsd = fixtureBase + 3;
                        int u = tsd + fwidth2 * fheight - 1;
                        int tio;
                        if (ab < 0) tio = tsd + maxInt(0, v);
                        else tio = tsd + ((ab * fwidth2) + maxInt(0, v));
                        if (easyCollision) {
                            // the checkerboard parity of the position must match the piece frame
                            int wma = 0;
                            if ((ab & 1) != 1) wma = 1;
                            int dr = 0;
                            if ((v & 1) != 1) dr = 1;
                            int expect = 1 - (wma ^ dr ^ 1);
                            if (expect != piece.frameFlags[cursorFrame]) {
                                if (v + width >= 0 && v <= fwidth2 && ab >= 0 && ab <= fheight) blocked = 1;
                                continue;
                            }
                        }
                        fest = 1;
                        int lsx = -1;
                        int lsy = absValue(v);
                        int lsw = absValue(ab);
                        int wmo = 0;
                        if (ab < 0) {
                            fest = 0;
                            ai += width * lsw;
                            wmo = 0 + width * lsw;
                            lsx = -1 + lsw;
                        }
                        if (v < 0) {
                            ai += lsy;
                            wmo += lsy;
                            lsx++;
                        }
                        int tlc = wmo;
                        int last = tio;
                        int ax = ai;
                        while (tlc < sze) {
                            int dex = tlc % width;
                            if (dex == 0) {
                                lsx++;
                                if (v < 0) {
                                    for (int i1 = 0; i1 < lsy; i1++)
                                        if (piece.cellData[ax + i1] != 0) fest = 0;
                                    dex += lsy;
                                    tlc += lsy;
                                    ax += lsy;
                                }
                            }
                            int av = piece.cellData[ax];
                            int ftrb = 0;
                            if (last <= u) ftrb = boardPixels[last];
                            if (easyCollision) {
                                if (av != 0 && ftrb != 0 && v + dex < fwidth2) blocked = 1;
                            } else {
                                int tc = rotateTypeBits(0xF0000000 & ftrb);
                                if (av != 0
                                        && ((0xF0000000 & ftrb) == 0x10000000 || tc != -1 && tc != (0xF0000000 & av))
                                        && v + dex < fwidth2)
                                    blocked = 1;
                            }
                            if (v >= 0 && ab >= 0 && v + dex < fwidth2 && ab + lsx < fheight || av == 0) {
                                if (easyCollision ? av != 0 && ftrb != 1 : isTypeCompatible(av, ftrb)) fest = 0;
                            } else {
                                fest = 0;
                            }
                            if ((tlc + 1) % width == 0) last += fwidth2 - width + 1;
                            else last++;
                            tlc++;
                            ax++;
                        }
                        if (canSave && fest != 0 && (autoplayTicks == 16 || autoplayTicks == 9 || autoplayTicks == 10)) {
                            fest = 0;
                        }
                        if (fest != 0) {
                            int xort = 0;
                            switch (cursorFrame) {
                                case 0:
                                    xort = 16;
                                    break;
                                case 1:
                                    xort = 32;
                                    break;
                                case 2:
                                    xort = 48;
                                    break;
                                case 3:
                                    xort = 64;
                                    break;
                                case 4:
                                    xort = 80;
                                    break;
                                case 5:
                                    xort = 96;
                                    break;
                                default:
                                    break;
                            }
                            boolean fundi = true;
                            int nm = 0;
                            int msder = tio;
                            int oper = ai;
                            while (nm < sze) {
                                int fug2 = xort;
                                int fres = piece.cellData[oper];
                                if (fres != 0) {
                                    if (easyCollision) {
                                        if (fres == 1) boardPixels[msder] = -1;
                                        else boardPixels[msder] = fres | fug2;
                                    } else {
                                        // keep the tile's type bits and add a layer marker and the frame bits
                                        int fug = boardPixels[msder];
                                        int layer = (0xF000000 & fug) == 0 ? (0xF0000000 & fres) >> 4 : 0x1000000;
                                        int base = 0xF0FFFFFF & fug;
                                        int fug3 = 0x0F & fres;
                                        if (fug3 == 0) fug2 = 0;
                                        if ((0x0F & base) <= 14 && (0x0F & base) >= 2) {
                                            fundi = false;
                                            boardPixels[msder] = base | layer | fug2 << 8 | fug3 << 8;
                                        } else {
                                            boardPixels[msder] = base | layer | fug2 | fug3;
                                        }
                                    }
                                }
                                if ((nm + 1) % width == 0) msder += fwidth2 - width + 1;
                                else msder++;
                                nm++;
                                oper++;
                            }
                            addScore(mapData[piece.spriteId]);
                            aimColor = gameTime2;
                            hoverHitX = playerCol - cellDefs[hoverIndex].offsetX[cursorFrame];
                            hoverHitY = cursorY2 - cellDefs[hoverIndex].offsetY[cursorFrame];
                            flipLayout = fundi;
                            hasPending = buildIndex != -1 ? true : false;
                            if (buildIndex != -1) {
                                playSound(9, 1);
                                int y = randomInRange(1, 4);
                                if (randomInRange(0, 1) == 0) coinsB += y;
                                else coinsA += y;
                            } else {
                                playSound(5, 1);
                            }
                            hoverIndex = -1;
                            cursorFrame = 0;
                            clearMatchingTiles(i, false);
                            updateMaxDistance();
                            break;
                        }
                    }
                }
            }
        }
        boolean ok = true;
        if (fest == 0) {
            if (blocked != 0) {
                changeState(2);
                ok = false;
            } else if (canSave && buttonIndex <= -1 && buttonIndex != -2 && autoplayTicks == 11) {
                onPlacementMiss();
                ok = false;
                inTransition = true;
            } else if (buttonIndex <= -1 && buttonIndex != -2) {
                discardPiece();
            } else {
                changeState(1);
                ok = false;
            }
        }
        return ok;
    }
    private static void discardPiece() {
        playSound(6, 1);
        buttonIndex = hoverIndex;
        lastSoundTime = gameTime2;
        hoverIndex = -1;
        cursorFrame = 0;
        buildIndex = -1;
        if (enemies[cellCount].typeId == buttonIndex) enemies[cellCount].typeId = maxInt(buttonIndex - 1, enemyLimit);
        updateMaxDistance();
    }
    private static boolean tryUseCoin() {
        boolean success = tryMoveTile();
        if (success) {
            coinsA--;
            playSound(11, 1);
            menuState = 0;
        } else changeState(2);
        return success;
    }
    private static void tryClearSlot() {
        if (cellCount <= 0 || enemies[bonusLevel].timer > 0) changeState(6);
        else {
            markSlotTime(bonusLevel);
            coinsB--;
            playSound(10, 1);
            menuState = 0;
        }
    }
    private static void stepColLeft() {
        playerCol -= 1;
        if (playerCol < 0) playerCol = !hardMode ? 19 : 9;
    }
    private static void stepColRight() {
        playerCol += 1;
        if (playerCol > (!hardMode ? 19 : 9)) playerCol = 0;
    }
    private static void stepRowUp() {
        cursorY2 -= 1;
        if (cursorY2 < 0) {
            cursorY2 = 0;
            if (menuState == 2) {
                inTransition = false;
                bonusLevel = -2;
            } else {
                inTransition = false;
                bonusLevel = findSlotIndex(playerCol * arcStep);
            }
        }
    }
    private static void stepRowDown() {
        cursorY2 += 1;
        if (cursorY2 > 8) {
            cursorY2 = 8;
            if (menuState == 2) {
                inTransition = false;
                bonusLevel = -2;
            } else {
                inTransition = false;
                bonusLevel = findSlotIndex(playerCol * arcStep);
            }
        }
    }
    private static void stepBackward() {
        seekBackward(false);
    }
    private static void seekBackward(boolean b) {
        if (b) return;
        else {
            if (menuState == 2) {
                if (!inTransition && bonusLevel == -2) {
                    return;
                }
            }
            bonusLevel -= 1;
            if (!inTransition && bonusLevel == -2 + 1 && coinsB <= 0) bonusLevel--;
            if (!inTransition && bonusLevel == -2 && coinsA <= 0) bonusLevel--;
            if (bonusLevel < -2) {
                bonusLevel = cellCount - 1;
                b = true;
            }
            if (bonusLevel >= 0 && enemies[bonusLevel].timer > 0) seekBackward(b);
            return;
        }
    }
    private static void stepForward() {
        seekForward(false);
    }
    private static void seekForward(boolean b) {
        if (b) return;
        else {
            if (menuState == 2 && (!inTransition && bonusLevel == -1)) return;
            bonusLevel++;
            if (!inTransition && bonusLevel == -2 && coinsA <= 0) bonusLevel++;
            if (!inTransition && bonusLevel == -1 && coinsB <= 0) bonusLevel++;
            if (bonusLevel > cellCount - 1) {
                bonusLevel = coinsA > 0 ? -2 : 0 - (0 + (coinsB > 0 ? 1 : 0));
                b = true;
            }
            if (bonusLevel >= 0 && enemies[bonusLevel].timer > 0) {
                if (coinsA <= 0 && coinsB <= 0 && cellCount <= 1) {
                    bonusLevel = -1;
                } else seekForward(b);
            }
            return;
        }
    }
    private static void rotatePiece(boolean cw) {
        playSound(4, 1);
        if (cw) {
            cursorFrame = (cursorFrame + 1) % cellDefs[hoverIndex].frameCount;
        } else {
            cursorFrame--;
            if (cursorFrame < 0) cursorFrame = cellDefs[hoverIndex].frameCount - 1;
        }
    }
    // Screen x of a queue slot; a slot never sits left of the slots before it.
    private static int slotOffset(int slotIndex) {
        if (slotIndex < 0 || slotIndex > cellCount - 1) return -1;
        int cumX = 15 + (measureStringWidth("77")) + 1;
        int result = 0;
        for (int i = 0; i <= slotIndex; i++) {
            Enemy slot = enemies[i];
            int k = slot.typeId;
            int groupA = cellDefs[k].groupId;
            if (slot.special) groupA = 11;
            int groupB = groupWidth(groupA);
            int arc = 15 + (measureStringWidth("77")) + (176 - (15 + (measureStringWidth("77"))) - 24);
            arc -= ((progressTicks - slot.spawnTick) * (176 - (15 + (measureStringWidth("77"))) - 24)) / boardGravity;
            result = arc;
            if (result < cumX) result = cumX;
            if (slot.timer <= 0) cumX += groupB;
        }
        return result;
    }
    private static int findSlotIndex(int target) {
        int bestIdx = 0;
        int bestDist = 176;
        int cumX = 15 + (measureStringWidth("77")) + 1;
        for (int i = 0; i < cellCount; i++) {
            Enemy slot = enemies[i];
            int k = slot.typeId;
            int groupA = cellDefs[k].groupId;
            if (slot.special) groupA = 11;
            int groupB = groupWidth(groupA);
            groupHeight(groupA);
            int arc = 15 + (measureStringWidth("77")) + (176 - (15 + (measureStringWidth("77"))) - 24);
            arc -= ((progressTicks - slot.spawnTick) * (176 - (15 + (measureStringWidth("77"))) - 24)) / boardGravity;
            int result = arc;
            if (result < cumX) result = cumX;
            if (slot.timer <= 0) cumX += groupB;
            if (result >= target) {
                bestIdx = bestDist > absValue(target - result) ? i : maxInt(0, i);
                break;
            }
            bestDist = absValue(target - result);
        }
        return bestIdx;
    }
    private static void setModeAngle(int mode, int angle) {
        queueState(3);
        angleDelta = 0;
        modeCode = mode;
        currentAngle = angle;
    }
}

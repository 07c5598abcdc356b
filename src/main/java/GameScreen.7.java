import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixelData;
    public static int pixelWidth;
    public static int pixelHeight;

    // PNG chunk types
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] IEND_TYPE  = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] pngBuffer = new byte[4096];
    public static int pngBufferLength;

    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object o) {}
    };
    public static Sound[] soundClips;
    public static int tickCount;
    public static int currentTime;
    public static boolean pointerHeld;
    public static byte[] options;
    public static short[] commandTable;
    public static String[] labels = new String[114];
    public static Graphics graphics;
    public static boolean isPaused = false;

    public static ByteArrayOutputStream bufferStream;
    public static DataOutputStream dataWriter;
    public static ByteArrayInputStream recordStream;
    public static DataInputStream dataReader;

    public static boolean soundEnabled;
    public static int[] valueTable = new int[160];
    public static int gameTime2;
    public static String activeLabel;
    public static String inactiveLabel;
    public static int fontHeight;
    public static int lives;
    public static int buildCost;
    public static int firstItemId;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int aimColor;
    public static int dragStartX;
    public static int colOffset;
    public static int enemiesRequired;
    public static int enemiesToSpawnRemaining;
    public static Enemy[] enemies;
    public static int turnCounter;
    public static int entryToRotate;
    public static int progressTicks;
    public static int boardGravity;
    public static int ballX;
    public static int activeEnemies;
    public static int markerFrame;
    public static String hintText2;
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
    public static int sparkleStartTime;
    public static int coinsA;
    public static int coinsB;
    public static int cellCount;
    public static int playerCol;
    public static int cursorY2;
    public static int inputMode;
    public static int inputCode;
    public static int level2;
    public static int scrollPixel;
    public static int angleDelta;
    public static int moveCount;
    public static int[] pendingQueue;
    public static int animStart;
    public static int currentCell;
    public static boolean hardMode;
    public static int bitDepthOption;
    public static int arcStep;
    public static int[] levelData2;
    public static int entryCount;
    public static int[] levelOffsets;
    public static int entryBase;
    public static int[] cellKinds;
    public static Piece[] cellDefs;
    public static boolean loaded;
    public static int animFrame;
    public static int animY;
    public static int animX;
    public static int bottomBarColor;
    public static int colorLight;
    public static int colorDark;
    public static int fadeValue;
    public static int fadeStep;
    public static int bonusTimer;
    public static int pendingPiece;
    public static int shiftDirection;
    public static int shiftStartTime;
    public static int flashTimer;
    public static boolean canSave;
    public static int autoplayTicks;

    // Fixed-point tables scaled by 16384, indexed with & 0x1ff
    public static short[] sineTable;
    public static short[] cosTable;

    private static void loadSaveSettings() {
        hardMode = (1 - (0 == options[8] ? 1 : 0)) != 0;
        arcStep = !hardMode ? 8 : 16;
        bitDepthOption = options[9];
        level2 = options[10];
        coinsA = options[11];
        coinsB = options[12];
        coinCount = options[13];
        byte ArrayLength[];
        if ((ArrayLength = readRecord("MagicInlaySaveGame")) != null)
            try {
                recordStream = new ByteArrayInputStream(ArrayLength);
                dataReader = new DataInputStream(recordStream);
                bonusScore = dataReader.readInt();
                recordStream = null;
                dataReader = null;
            } catch (Exception var4) {}
    }

    private static void storeSaveSettings() {
        if (loaded && options[10] == (byte) level2) return;
        try {
            byte ArrayLength[];
            bufferStream = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(bufferStream);
            dataWriter.writeInt(bonusScore);
            ArrayLength = bufferStream.toByteArray();
            bufferStream = null;
            dataWriter = null;
            writeRecord("MagicInlaySaveGame", ArrayLength);
        } catch (Exception var2) {}

        options[7] = 1;
        options[8] = (byte)(1 - (!hardMode ? 1 : 0));
        options[9] = (byte)bitDepthOption;
        options[10] = (byte)level2;  //  Record selected level

        options[11] = (byte)coinsA;
        options[12] = (byte)coinsB;
        options[13] = (byte)coinCount;
        saveOptions();
        commandTable[320] = 0;
        commandTable[323] = 1;
    }

    //  Clears the saved-game flag

    private static void resetState() {
        options[7] = 0;
        saveOptions();
        commandTable[320] = 2;
        commandTable[323] = 0;
    }

    private static void loadSaveLabel() {
        byte ArrayLength[];
        if ((ArrayLength = readRecord("MagicInlaySaveGame")) != null)
            try {
                recordStream = new ByteArrayInputStream(ArrayLength);
                dataReader = new DataInputStream(recordStream);
                dataReader.readInt();
                hintText2 = dataReader.readUTF();
                recordStream = null;
                dataReader = null;
            } catch (Exception var4) {}
    }

    private static void storeSaveLabel() {
        try {
            byte ArrayLength[];
            bufferStream = new ByteArrayOutputStream();
            dataWriter = new DataOutputStream(bufferStream);
            dataWriter.writeInt(bonusScore);
            dataWriter.writeUTF(hintText2);
            ArrayLength = bufferStream.toByteArray();
            bufferStream = null;
            dataWriter = null;
            writeRecord("MagicInlaySaveGame", ArrayLength);
        } catch (Exception e) {}
    }

    private static void resetAnimation() {
        animFrame = 0;
        animY = 0;
        animX = 0;
        fadeValue = 0;
        fadeStep = 0;
    }

    //  Header

    private static void drawHeaderBar() {
        setClip(0, 0, 176, 16);
        drawTileRow(0, 16, 0, 176, 29);
        setClip(0, 0, 176, 208);
    }

    private static boolean advanceCounters() { // displayed also in drawTopPanel
        boolean timersReduced = false;
        int diff;
        if ((diff = bonusScore - animFrame) > 0) {
            animFrame += (int) (diff / 3) > 0 ? diff / 3 : 1;
            timersReduced = true;
        }
        if ((diff = coinsB - animY) != 0) animY += ((int) (diff / 3) != 0) ? diff / 3 : (diff < 0) ? -1 : 1;
        if ((diff = coinsA - animX) != 0) animX += ((int) (diff / 3) != 0) ? diff / 3 : (diff < 0) ? -1 : 1;
        return timersReduced;
    }

    private static void drawTopPanel() {
        drawIcon(17 + (!(coinCount == 0) ? 0 : 1), 4, 4, 20, 0);

        drawIcon(22, 22, 4, 20, 0);
        drawTextAligned(formatWithDots(animFrame), 35, 9, 6);

        drawIcon(21, 157, 4, 24, 0);
        drawTextAligned((new StringBuffer()).append(level2 + 1).toString(), 172, 9, 10);
        graphics.setColor(0);
        for (int i = 0; i < 1; i++) graphics.drawRect(i, i, 176 - 2 * i - 1, 16 - 2 * i);
    }

    private static void drawProgressBars() {
        int coefficient = -1;
        int enemyCounterValue = 0;
        int scoreDriftFactor = 0;
        int light = 0;
        int PL = colorDark;
        int LP = colorLight;

        if (pendingPiece == -1 && shiftDirection != 4 && shiftDirection != -1) {
            light = 0xff6600;
            enemyCounterValue = 0;
            coefficient = (gameTime2 - shiftStartTime) << 2;
            scoreDriftFactor = (shiftDirection == 1) ? -1 : 1;
        } else if (flashTimer != 999999 && flashTimer < 8000) {
            light = 0x997766;
            enemyCounterValue = 0;
            coefficient = flashTimer;
            if (flashTimer <= 1000) {
                light = 0x997766; enemyCounterValue = 0;
                coefficient = flashTimer;
            }
            if (flashTimer >= 7000) {
                light = 0x997766; enemyCounterValue = 0;
                coefficient = 250 - (flashTimer - 7000);
            }
            scoreDriftFactor = 1;
            if (coefficient > 250) coefficient = 250;
            if (coefficient < 0) coefficient = 0;
        }

        if (animStart >= 0) {
            if (cellKinds[currentCell] != 0) {
                light = 0xaa4477;
                enemyCounterValue = 0;
                coefficient = (gameTime2 - animStart) % 1000;
                scoreDriftFactor = 1;
            } else {
                light = 0x334488;
                enemyCounterValue = 0;
                coefficient = (gameTime2 - animStart) % 1000;
                scoreDriftFactor = 1;
            }
        }

        switch (getGameState()) {
            case 7:
                light = 0xff0000;
                enemyCounterValue = 1;
                coefficient = (gameTime2 - bonusTimer) << 1;
                scoreDriftFactor = -1;
                break;
            case 6:
                light = 0xcc0000; enemyCounterValue = 0;
                coefficient = (gameTime2 - bonusTimer);
                scoreDriftFactor = 1;
                break;
            case 5:
                light = 0xff5599;
                enemyCounterValue = 1;
                coefficient = (gameTime2 - bonusTimer);
                scoreDriftFactor = -1;
                break;
            case 9:
                light = 0xff7711;
                enemyCounterValue = 1;
                coefficient = (gameTime2 - bonusTimer) << 1;
                scoreDriftFactor = -1;
                break;
            case 1:
                light = 0x229944;
                enemyCounterValue = 0;
                coefficient = (gameTime2 - bonusTimer) >> 1;
                scoreDriftFactor = 1;
                break;
            default:
                break;
        }

        if (enemyCounterValue == 0 && coefficient > 1000) {
            coefficient = -1;
        }

        if (enemyCounterValue == 1) {
            coefficient %= 1000;
        }

        if (coefficient != -1) {
            int offset = coefficient % 250;

            if (coefficient < 250) {
                if (scoreDriftFactor > 0) {
                    PL = blendColors(PL, light, offset);
                } else {
                    if (scoreDriftFactor < 0) {
                        LP = blendColors(LP, light, offset);
                    } else {
                        PL = blendColors(PL, light, offset);
                        LP = blendColors(LP, light, offset);
                    }
                }
            } else if (coefficient < 500) {
                if (scoreDriftFactor > 0) {
                    PL = light;
                    LP = blendColors(LP, light, offset);
                } else {
                    if (scoreDriftFactor < 0) {
                        PL = blendColors(PL, light, offset);
                        LP = light;
                    } else {
                        PL = blendColors(light, PL, offset);
                        LP = blendColors(light, LP, offset);
                    }
                }
            } else if (coefficient < 750) {
                if (scoreDriftFactor > 0) {
                    PL = blendColors(light, PL, offset);
                    LP = light;
                } else {
                    if (scoreDriftFactor < 0) {
                        PL = light;
                        LP = blendColors(light, LP, offset);
                    } else {
                        LP = blendColors(LP, light, offset);
                        PL = blendColors(PL, light, offset);
                    }
                }
            } else if (coefficient < 1000) {
                if (scoreDriftFactor > 0) {
                    LP = blendColors(light, LP, offset);
                } else {
                    if (scoreDriftFactor < 0) {
                        PL = blendColors(light, PL, offset);
                    } else {
                        PL = blendColors(light, PL, offset);
                        LP = blendColors(light, LP, offset);
                    }
                }
            }
        }

        drawGradientRect(0, 16, 176, 162, LP, PL, 6);
        drawTiledArea(16, 178, 0, 176, bottomBarColor, fadeValue);
    }

    private static void drawBoard() {
        setClip(0, 16, 176, 162);

        boolean small = !hardMode;
        int tw = small ? 20 : 10;  // visible columns

        for (int idx = 0; idx < entryCount; ++idx) {
            int cellRef = levelData2[entryBase + idx * 5];
            int col = levelData2[entryBase + idx * 5 + 1];

            int isDead = levelData2[entryBase + idx * 5 + 3];
            int def = levelOffsets[cellRef];
            int cellW = levelData2[def + 1];

            // An entry starting left of the view may still reach into it

            if (isDead != 0 || (col < scrollPixel || col > scrollPixel + tw + 2) && col + cellW < scrollPixel) continue;

            int cells = def + 3;
            int cellTotal = cellW * levelData2[def + 2];
            int row = levelData2[entryBase + idx * 5 + 2];
            boolean highlight = animStart != -1 && currentCell == idx ||
                    (moveCount == 5);

            boolean animFlag = false;
            int animOffset = 0;

            if (highlight && levelData2[entryBase + currentCell * 5 + 4] == 2) {
                animFlag = true;
                animOffset = gameTime2 - animStart;
            }

            int lastX = 0, lastY = 0, lastS = -1, lastT = -1, lastU = -1;

            for (int i = 0; i < cellTotal; ++i) {
                int j;
                int x, y;
                if ((j = i % cellW) == 0) lastU += 1;
                int worldX = col + j;
                x = 8 + (worldX - scrollPixel) * arcStep + (angleDelta >> 16);
                y = 25      + row * 16 + lastU * 16;

                if (i == cellTotal - 1) {
                    lastX = 16 + x;
                    lastY = 25 + row * 16;
                }

                if (worldX < scrollPixel - 4 || worldX > scrollPixel + tw + 4) continue;
                int id = levelData2[cells + i];

                int s = 0;
                if (hoverHitX != -1 && hoverHitY != -1) {
                    if (col + j == scrollPixel + hoverHitX && row + lastU == hoverHitY) s = 1;
                }

                if (animFlag && (animOffset - i * 5) > 0 && (animOffset - i * 5) < 1000) {
                    int offset = sineTable[((90 * (animOffset - i * 5)) / 1000) & 511] * 352 >> 14;
                    int index = (gameTime2 - animOffset + i * 139);
                    x += (cosTable[index & 511] * offset >> 14);
                    y += (sineTable[index & 511] * offset >> 14) - (sineTable[(180 * (animOffset - i * 5) / 1000) & 511] * offset >> 14);
                }

                if (small) {
                    if (id == 1) {
                        int g = ((lastU & 1) == 1 ? 0 : 1);
                        int h = ((j & 1) == 1 ? 0 : 1);
                        drawIcon(95, x, y, 20, (g == h ? 0 : 5));
                    } else if (id > 1) {
                        if (s == 1) {
                            int c  = id & 0x0F;
                            int t = (id & 0xF0) >> 4;
                            drawSpriteTiles(x, y, c, t, 1);
                            if (hasPending) {
                                lastS = x + (pieceWidth(cellDefs[c].frameBase + t - 1) >> 1);
                                lastT = y + (pieceHeight(cellDefs[c].frameBase + t - 1) >> 1);
                            }
                        } else if (highlight && (gameTime2 % (i + 1) & 1) != 1) {
                            drawSpriteTiles(x, y, id & 0x0f, (id & 0xf0) >> 4, 2);
                        } else {
                            drawSprite(x, y, id & 0x0f, (id & 0xf0) >> 4, 1);
                        }
                    }
                } else {
                    if (id != 0 && (id & 0xf000000) != 0x1000000) {

                        int c = id & 0xf0000000,
                            temp = encodeTypeBits(id);

                        c = (temp != 0x10000000) ? temp : c;

                        if (c == 0x10000000) {
                            drawIcon(147, x, y, 20, 0);
                        } else if (c != -1) {
                            drawIcon(148, x, y, 20, getColorIndex(c));
                        }
                    }

                    if ((id & 0x0f) <= 14 && (id & 0x0f) >= 2 ||
                            ((id & 0x0f00) >> 8) <= 14 && ((id & 0x0f00) >> 8) >= 2) {

                        if ((id & 0x0f) <= 14 && (id & 0x0f) >= 2) {
                            if (s == 1 && flipLayout)
                                drawSpriteTiles(x, y, (id & (0x0F | 0  << 8)),  (id & (0xF0 |  0 << 12)) >> 4, 1);
                            else if (highlight) {
                                drawSpriteTiles(x, y, (id & (0x0F | 0 << 8)),  (id & (0xF0 |  0 << 12)) >> 4, 2);
                            } else {
                                drawSprite(x, y, (id & (0x0F |  0<< 8)),  (id & (0xF0 |  0 << 12)) >> 4, 1);
                            }
                        }

                        if (((id & 0x0f00) >> 8) <= 14 && ((id & 0x0f00) >> 8) >= 2) {
                            if (s == 1 && !flipLayout) drawSpriteTiles(x, y, (id & 0x0f00) >> 8,  (id & 0xf000) >> 12, 1);
                            else if (highlight)
                                drawSpriteTiles(x, y, (id & 0x0f00) >> 8,  (id & 0xf000) >> 12, 2);
                            else
                                drawSprite(x, y, (id & 0x0f00) >> 8,  (id & 0xf000) >> 12, 1);
                        }
                    }
                }
            }

            if (lastS != -1) {
                drawSparkles(lastS, lastT, sparkleStartTime);
            }

            int et; // marker icon of this entry
            if ((et = cellKinds[idx]) != 0) drawCellMarker(idx, lastX, lastY, et);
        } // for entries

        if (inTransition) {
            int x = 8 + playerCol * arcStep - 1,
                    y = 25 + cursorY2 * 16 - 1;

            if (!canSave && inputMode != -1) { // wobble sideways
                x += ((gameTime2 - inputMode) / 100 % 2 == 0 ? 2 : -2);
            }

            if (hoverIndex != -1) {
                drawSprite(x, y, cellDefs[hoverIndex].baseSprite, 1 + cursorFrame, 0);

                if (buildIndex != -1) {

                    int f = 0;
                    switch (markerFrame) {
                        case  1: f = 1; break;
                        case  2: f = 2; break;
                        case  3: f = 3; break;
                        default: break;
                    }

                    int adx = getSpriteWidth() >> 1;
                    int ady = (getSpriteHeight() >> 1) + (sineTable[(gameTime2 >> 1) & 0x01ff] >> 14);

                    drawIcon(13, x + (adx - (cosTable[(gameTime2 >> 1) & 0x01ff] >> 14)), y + ady, 3, f);
                }
            } else {
                if (menuState == 1) {
                    drawIcon(19, x + 8, y + 8, 20, 0);
                } else if (menuState == 2) {
                    drawIcon(20, x + 8, y + 8, 20, 0);
                } else {
                    drawIcon(9, x + 8, y + 8, 20, 0);
                }
            }
        }

        setClip(0, 0, 176, 208);
    }

    private static void drawHighlight() {
        drawBorderedBox(16, 178, 0, 176, -1);
        if (inputMode != -1 && inputCode == 7) {
            graphics.setColor(0xffffff);
            graphics.drawRect(0, 16, 175, 161);
        }
    }

    //  Marker icon drawn beside a board entry

    private static void drawCellMarker(int enemyIdx, int x, int y, int marker) {
        boolean animFlag = animStart != -1 && enemyIdx == currentCell;
        boolean allowAnimation = false;
        int iconId = 0;

        int drawX = 8 + x;
        int drawY = 16 + y + (sineTable[(currentTime >> 2) & 0x01ff] * 4 >> 14);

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
            drawSparkles(drawX, drawY, animStart);
        } else if (allowAnimation) {
            drawX--;
            drawY--;
            int angle = (currentTime >> 2) % 360;

            if (canSave && isTargetReached() && pointerHeld) {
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
        drawIcon(iconId, drawX + 10, drawY + 10, 3, 0);
    }

    private static void drawQueueBar() {
        drawTileRow(178, 207, 15 + measureStringWidth("77"), 176, 29);

        int audioCue = 15 + measureStringWidth("77") - progressTicks % ballX * 8 / ballX;
        setClip(15 + measureStringWidth("77"), 205, 176 - (15 + measureStringWidth("77")) - 24, 29);

        do {
            drawIcon(23, audioCue, 205, 20, 0);
            audioCue += 8;
        } while (audioCue < 15 + measureStringWidth("77") + (176 - (15 + measureStringWidth("77")) - 24));

        setClip(0, 0, 176, 208);
    }

    private static void drawQueue() {

        if (canSave && autoplayTicks < 7) return;
        setClip(15 + measureStringWidth("77"), 178, 176 - (15 + measureStringWidth("77")) - 24, 29);

        boolean shakeEffect = false;
        if (!canSave) {
            if (computeFillRatio() > 200 && (gameTime2 / 500) % 2 == 0) {
                shakeEffect = true;
            }
        }

        int xOffset = 0, yOffset = 0, x = 15 + measureStringWidth("77") + 1;
        cellCount = 0;

        for (int i = 0; i < activeEnemies; ++i) {
            if (shakeEffect) {
                xOffset = (((gameTime2 % 3) & 1) != 1 ? 1 : -1);
                yOffset = gameTime2 % (i + 1) == 0 ?  1 : -1;
            }

            Enemy enemy = enemies[i];
            int ix, iy, type = enemy.pieceIndex, iconId = cellDefs[type].iconSprite;
            if (enemy.isBoss) {
                iconId = 11;
            }

            int w = pieceWidth(iconId), h = pieceHeight(iconId);
            ix = 15 + measureStringWidth("77") + (176 - (15 + measureStringWidth("77")) - 24) - (progressTicks - enemy.spawnTick) * (176 - (15 + measureStringWidth("77")) - 24) / boardGravity;
            if (ix < x) ix = x;
            if (enemy.waitTicks <= 0) x += w;
            if (ix > 15 + measureStringWidth("77") + (176 - (15 + measureStringWidth("77")) - 24)) break;

            cellCount = i + 1;
            iy = 205;

            if (enemy.waitTicks <= 0) {
                if (enemy.isBoss) {
                    drawIcon(iconId, ix + xOffset, iy + yOffset, 36, 0);
                } else {
                    drawSprite(ix + xOffset, iy + yOffset, type, 1, 2);
                    if (enemy.showTimer) {
                        int j = 0;
                        switch (markerFrame) {
                            case  1: j = 1; break;
                            case  2: j = 2; break;
                            case  3: j = 3; break;
                            default: break;
                        }
                        drawIcon(13, ix + (w >> 1) + xOffset, iy - (h >> 1) + yOffset, 3, j);
                    }
                }
            }
        }

        setClip(0, 0, 176, 208);
    }

}

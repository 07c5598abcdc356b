import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Estado global del juego
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int crcValue;
    public static int chunkLength;
    public static int chunkOffset;
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] pngBuffer = new byte[4096];
    public static byte[] resourceBuffer = new byte[18205];
    public static int bufferPos;
    public static int bufferLength;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player mediaplayer, String s, Object obj) {}
    };
    public static Sound[] soundClips;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int currentSound = -1;
    public static int frameCounter;
    public static boolean soundEnabled;
    public static int[] keyStates = new int[4];
    public static short[] commandTable;
    public static boolean keyHeld;
    public static boolean keyRepeat;
    public static String[] labels = new String[114];
    public static Graphics graphics;
    public static boolean canvasReady = false;
    public static boolean running;
    public static ByteArrayOutputStream outputStream;
    public static boolean needsRedraw;
    public static int lastKeyCode;
    public static int keyRepeatCount;
    public static int keyRepeatTime;
    public static int maxScroll;
    public static String[] messageTexts = new String[160];
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxTextX;
    public static int boxTextY;
    public static int boxTextId;
    public static int scrollOffset;
    public static int lastTime;
    public static int currentTime;
    public static int deltaTime;
    public static boolean frozen;
    public static int animState;
    public static int modeIndex;
    public static boolean isFirstPage;
    public static int selectedSlot;
    public static boolean canSave;
    public static boolean highlighted;
    public static int highlightStyle;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuTimer;
    public static int menuState;
    public static Target[] targets;
    public static int levelNumber;
    public static int stageNumber;
    public static int hitStage;
    public static int hitCount;
    public static int missCount;
    public static int health;
    public static int energy;
    public static int bonusPoints;
    public static int comboCount;
    public static int bestCombo;
    public static int shotsFired;
    public static String entryName;
    public static int rankSlot;
    public static int score;
    public static int livesLeft;
    public static boolean cursorHidden;
    public static int pauseTime;
    public static int pressedRow;
    public static int pressedCol;
    public static boolean pressed;
    public static int pressTime;
    public static int gems;
    public static int gold;
    public static int effectStart;
    public static int effectId;
    public static int effectDuration;
    public static int selectedTarget;
    public static int targetCount;
    public static int keyFlashTime;
    public static int roundTime;
    public static int waveIndex;
    public static boolean readyToContinue;
    public static int scrollColumn;
    public static int targetColumn;
    // Desplazamiento en punto fijo 16.16
    public static int scrollOffsetFx;
    public static int nextState;
    public static int currentSection;
    public static int targetSlot;
    public static int[] slotValues;
    public static int slotTimer;
    public static int slotIndex;
    public static int slotScore;
    public static boolean hardMode;
    public static int storyMode;
    public static boolean freeMode;
    public static int columnWidth;
    public static int[] levelData;
    public static int slotCount;
    public static int slotOffset;
    public static int[] layoutOffsets;
    public static int sectionBase;
    public static int finalSection;
    public static int attackInterval;
    public static int attackCount;
    public static int[] slotStates;
    public static Piece[] pieces;
    public static int bgX;
    public static int bgY;
    public static int bgSpeed;
    public static int backgroundSprite;
    public static int bgLayer;
    public static int bgFrame;
    public static int backgroundScroll;
    public static int backgroundScrollTime;
    public static int bgTimer;
    public static int gameState;
    public static int stateStartTime;
    public static int messageId;
    public static String messageText;
    public static int messageStartTime;
    // Posicion del cañon en punto fijo 16.16
    public static int cannonX;
    public static int cannonY;
    public static int cannonState;
    public static int attackTargetX;
    public static int attackTargetY;
    public static int attackType;
    public static int lastAttackType;
    public static int attackTimer;
    public static int impactTime;
    public static int attackTarget;
    public static int attackCol;
    public static int attackRow;
    public static int impactCell;
    public static int rainTimer;
    public static int flameFrame;
    public static int flameFrameTime;
    public static boolean attackHit;
    public static boolean tutorialActive;
    public static boolean tutorialFinished;
    public static int lastKey;
    public static int tutorialStep;
    public static boolean tutorialPrompt;
    public static boolean tutorialStepDone;
    public static int tutorialTimer;
    public static boolean tutorialWaiting;
    public static int savedGold;
    public static int savedGems;
    public static int savedEnergy;
    public static int savedHealth;
    public static int savedStoryMode;
    public static int tutorialTarget;
    public static short[] sineTable;

    private static void popupTimeManager() {
        if (keyFlashTime != -1 && currentTime - keyFlashTime >= 400) {
            keyFlashTime = -1;
        }
        if (pressedRow != -1 && pressedCol != -1 && currentTime - pressTime >= 300) {
            pressedRow = -1;
            pressedCol = -1;
            pressed = false;
        }
        if (slotTimer != -1) {
            if (currentTime - slotTimer >= 1000) {
                slotTimer = -1;
                slotStates[slotIndex] = 0;
                if (levelData[sectionBase + slotIndex * 5 + 4] != 0) {
                    levelData[sectionBase + slotIndex * 5 + 3] = 1;
                }
            } else if (slotStates[slotIndex] == 6) {
                int progress = (currentTime - stateStartTime) * (15 + measureStringWidth("77") + (176 - (15 + measureStringWidth("77")) - 24) + 24) / 1000;
                for (int i = 0; i < targetCount; i++) {
                    if (progress >= getTargetX(i)) {
                        targets[i].stage = hitStage;
                    }
                }
            }
        }
        if (finalSection != -1 && currentSection >= finalSection) {
            flushAttackHit();
        }
        if ((effectId > -1 || effectId == -2) && currentTime - effectStart >= effectDuration) {
            effectId = -1;
        }
        if ((isState(3) || finalSection != -1 && currentSection >= finalSection) && currentTime - backgroundScrollTime > 0) {
            backgroundScrollTime = currentTime;
            if (!isState(3) && cannonState != 3) {
                backgroundScroll -= 131072;
            } else if (targetColumn > scrollColumn) {
                backgroundScroll -= 65536;
            } else if (targetColumn < scrollColumn) {
                backgroundScroll += 65536;
            }
            backgroundScroll %= spriteWidth(backgroundSprite) << 16;
        }
    }

    private static void exitPopupManager() {
        if (readyToContinue) {
            setState(2);
        }
    }

    private static void openPopupManager() {
        if (isSelectable()) {
            if (livesLeft > 0) {
                consumeLife();
                setState(6);
                return;
            }
            setState(7);
        }
    }

    private static void closePopupManager() {
        if (targetColumn == scrollColumn) {
            scrollOffsetFx = 0;
            setState(nextState);
            return;
        }
        boolean decreasing = false;
        if (targetColumn < scrollColumn) {
            decreasing = true;
        }
        scrollOffsetFx += (decreasing ? 1 : -1) * (nextState != 5 ? 131072 : 262144);
        if (absValue(scrollOffsetFx) >= columnWidth << 16) {
            scrollColumn += decreasing ? -1 : 1;
            if (targetColumn != scrollColumn) {
                scrollOffsetFx = (columnWidth << 16) - absValue(scrollOffsetFx);
                if (!decreasing) {
                    scrollOffsetFx *= -1;
                }
            } else {
                scrollOffsetFx = 0;
            }
        }
    }

    private static void actionManager() {
        if (slotIndex != targetSlot) {
            setState(2);
            return;
        }
        int column = levelData[sectionBase + currentSection * 5 + 1];
        if (finalSection == -1 || currentSection < finalSection) {
            column = maxInt(0, column - 3);
        }
        startScroll(2, column);
    }

    private static void playerControlManager() {
        setAnimAndMethod(3000, 1);
    }

    private static void controlsManager() {
        if (readyToContinue) {
            setState(2);
        }
    }

    private static void restartManager() {
        modeIndex = 1 - (!hardMode ? 1 : 0);
        if (storyMode != 0 && findHighScoreRank(modeIndex, score) != -1) {
            entryName = formatEntry(labels[112], entryName, 39, 8);
            rankSlot = getEntrySlot();
            saveRecords();
        } else {
            rankSlot = -1;
        }
        isFirstPage = !hardMode;
        setState(10);
    }

    private static void enemyKillManager() {
        if (currentTime - stateStartTime >= 4000) {
            restartManager();
        }
    }

    private static void botManager() {
        if (storyMode == 0 && waveIndex >= 6) {
            setState(8);
        } else if (currentTime - stateStartTime >= 7000) {
            restartManager();
        }
    }

    private static void stopBotManager() {
        if (storyMode != 0) {
            isFirstPage = !hardMode;
            canSave = true;
            setPendingState(18);
        }
        suppressThrottle();
        updateMode();
    }

    private static void enemySpawnManager() {
        drawBackground();

        if (finalSection != -1 && currentSection >= finalSection) {
            drawMarker();
        }

        drawForeground();
    }

    private static void rewardManager() {
        boolean boardDirty = isBoardDirty();
        if (boardDirty || needsRedraw) {
            drawOutStart();
            drawHubCard();
        }

        drawList();
        drawHubRating();
        drawHubGap();
        drawBottomMargin();
        drawHubPbValue();
        drawBottomMarginVal();
        drawTopHorizontalLine();
        drawHubBuy();
        if (finalSection != -1 && currentSection >= finalSection) {
            drawWaves();
        }
        if (rainTimer < 8000) {
            drawScrollingTiles();
        }
        if (!cursorHidden) {
            drawHubCursor();
        }

        drawTargets();
        if (slotTimer != -1) {
            if (slotIndex < slotCount - 1) {
                drawMsg(106, true);
            }
            if (slotStates[slotIndex] == 5) {
                drawExpiredMessage();
            }
        }

        drawMessagesText();
        if (isState(8) && currentTime - stateStartTime >= 2000) {
            drawBox(boxY, boxY + boxHeight, boxX, boxX + boxWidth);
            graphics.setColor(12307524);
            textColor = 1114112;
            drawWrappedText(boxTextId, boxTextX, boxTextY, scrollOffset);
            graphics.setColor(highlighted ? highlightStyle == 0 ? 6715289 : highlightStyle == 1 ? 5919053 : 10066227 : 12307524);
            textColor = highlighted ? highlightStyle == 0 ? 2241331 : highlightStyle == 1 ? 3156778 : 4482577 : 1114112;
            drawSoftKeys(43, -1);
            drawArrows(scrollOffset > 0, scrollOffset < maxScroll);
        }
    }

    private static void showStatusMessage() {
        drawMsg(105, true);
    }

    private static void showStatusRange() {
        drawMsg(107, false);
    }

    private static void showAchievement() {
        if (currentTime - stateStartTime >= 2000) {
            showStatusMessage();
        } else {
            drawMsg(108, false);
        }
    }

    private static void drawHintAchievement() {
        drawMsg(109, false);
    }

    private static void drawLateAchievement() {
        if (currentTime - stateStartTime >= 2000) {
            drawMsg(111, false);
        }
    }

    // Dibuja un mensaje centrado; si es demasiado ancho se parte en el primer espacio
    private static void drawMsg(int id, boolean animated) {
        if (messageId != id) {
            messageId = id;
            messageText = labels[id];
            messageStartTime = currentTime;
            int space = messageText.indexOf(' ');
            if (textWidth(1024, messageText) >= 176 && space != -1) {
                messageText = (new StringBuffer()).append(messageText.substring(0, space)).append('\n').append(messageText.substring(space + 1)).toString();
            }
        }
        int length = messageText.length();
        graphics.setColor(15654246);
        textColor = 0;
        int y = 97;
        if (animated) {
            y = 124 - minInt(currentTime - messageStartTime, 1000) * 40 / 1000;
        }
        int lineStart = 0;
        for (int i = 0; i < length; i++) {
            if (messageText.charAt(i) == '\n') {
                drawText(1024, messageText.substring(lineStart, i), 88, y, 33);
                lineStart = i + 1;
                y += fontHeight(1024);
            } else if (i == length - 1) {
                drawText(1024, messageText.substring(lineStart), 88, y, 33);
            }
        }

    }

    private static void freezeScreen() {
        frozen = true;
    }

    private static void unfreezeScreen() {
        needsRedraw = true;
        frozen = false;
    }

    private static void drawHintCapability() {
        cancelButtons();
    }

    private static void drawEnemiesHandler() {
        attackHit = false;
        lastAttackType = -1;
    }

    private static void setCannonState(int state) {
        cannonState = state;
        if (cannonState == 0) {
            cannonX = 11534336;
            cannonY = 25 << 16;
        } else if (cannonState == 1) {
            cannonX = (!hardMode ? 85 : 56) << 16;
            cannonY = 25 << 16;
        } else if (cannonState == 2 || cannonState == 3) {
            cannonX = (!hardMode ? 85 : 56) << 16;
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

    private static void flushAttackHit() {
        if (attackHit) {
            playEffect(10, 1);
            attackHit = false;
        }
    }

    private static void drawMarker() {
        if (isState(1)) {
            return;
        }
        int sprite = !hardMode ? 96 : 151;
        if (cannonState == 0 && cannonX >> 16 > (!hardMode ? 85 : 56)) {
            cannonX -= 65536;
        } else if (cannonState == 1 && cannonX >> 16 < 176) {
            cannonX += 65536;
        } else if (cannonState == 2 && cannonY >> 16 < 178) {
            cannonY += 65536;
        } else {
            cannonState = 3;
        }
        drawTileSprite(sprite, cannonX >> 16, cannonY >> 16, 20, 0);
        if (cannonState == 2) {
            int endX = (cannonX >> 16) + (currentTime - stateStartTime) * spriteWidth(sprite) / 1750;
            int x;
            for (int i = 0; (x = (cannonX >> 16) + i * 7) <= endX; i++) {
                int dx = sineTable[(frameCounter >> 1) + i * 7 - i % 3 * 139 & 0x1ff] * 16 >> 14;
                int dy = sineTable[(frameCounter >> 1) + i * 13 - i % 7 * 23 & 0xff] * 32;
                int evenFrame = 0;
                if ((frameCounter & 1) != 1) {
                    evenFrame = 1;
                }
                drawSpinner(x, 170, 0, dx, dy * ((i + (evenFrame + 1) & 1) != 1 ? 1 : 3) >> 14, false);
            }
        }
    }

    private static void drawWaves() {
        if (isState(1)) {
            return;
        }
        attackTimer += deltaTime;
        if (currentTime - flameFrameTime > 50) {
            flameFrame = (flameFrame + 1) % 4;
            flameFrameTime = currentTime;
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
                chooseRandomCell();
            } else if (attackType == 1) {
                int cellsStart = layoutOffsets[levelData[sectionBase + currentSection * 5]] + 3;
                int columns = levelData[layoutOffsets[levelData[sectionBase + currentSection * 5]] + 1];
                int total = columns * levelData[layoutOffsets[levelData[sectionBase + currentSection * 5]] + 2];
                int start = randomInRange(0, total - 1);
                boolean found = false;
                int value = 0;
                int checked = 0;
                int cell = start;
                while (checked < total) {
                    value = levelData[cellsStart + cell];
                    if (!hardMode ? value > 1 && value != -1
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

                attackTargetX = 8 + (levelData[sectionBase + currentSection * 5 + 1] - scrollColumn) * columnWidth + attackCol * columnWidth;
                attackTargetY = 25 + levelData[sectionBase + currentSection * 5 + 2] * 16 + attackRow * 16;
                if (found) {
                    Piece piece = pieces[0xf & value];
                    int part = (0xf0 & value) >> 4;
                    attackTargetX += piece.gridX[part - 1] * columnWidth + pieceOffset(piece.partBase + part - 1) >> 1;
                    attackTargetY += piece.gridY[part - 1] * 16 + pieceOffset(piece.partBase + part - 1) >> 1;
                } else {
                    attackType = 2;
                    chooseRandomCell();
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
                impactTime = currentTime;
            }
            switch (attackType) {
                case 1:
                    attackHit = true;
                    impactCell = cellAt(currentSection, attackCol, attackRow);
                    break;

                case 2:
                    attackHit = true;
                    if (attackTargetX <= 15 + measureStringWidth("77") + (176 - (15 + measureStringWidth("77")) - 24)) {
                        hitTarget(attackTarget);
                        if (selectedTarget == attackTarget) {
                            onSelectedTargetHit();
                        }
                    }
                    break;

                case 3:
                    attackHit = true;
                    effectStart = currentTime;
                    effectId = -2;
                    break;

                default:
                    break;
            }
            attackType = -1;
        }
        if (attackType == 2) {
            int targetX = -1;
            if (attackTarget != -1) {
                targetX = getTargetX(attackTarget);
            }
            if (targetX != -1 && targetX <= 15 + measureStringWidth("77") + (176 - (15 + measureStringWidth("77")) - 24)) {
                attackTargetX = targetX;
            }
        }
        if (attackType != -1 && attackTargetX != -1) {
            int dx = attackTargetX - (!hardMode ? 112 : 106);
            int dy = attackTargetY - (!hardMode ? 45 : 79);
            int x = (!hardMode ? 112 : 106) + attackTimer * dx / 2000;
            int clampedX = dx < 0 ? maxInt(x, attackTargetX) : minInt(x, attackTargetX);
            int y = (!hardMode ? 45 : 79) + attackTimer * dy / 2000;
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
            drawSpinner(clampedX, clampedY, frame, dx, dy, true);
            return;
        }
        if (impactCell != -1) {
            drawExplosion(attackTargetX, attackTargetY, impactTime, impactCell);
        }
    }

    private static void chooseRandomCell() {
        attackTargetY = 192;
        attackTarget = 0;
        if (targetCount > 0) {
            attackTarget = randomInRange(0, targetCount - 1);
        }
    }

    // Estela de puntos que se estrechan, opcionalmente con el sprite al final
    private static void drawSpinner(int x, int y, int frame, int dx, int dy, boolean drawSprite) {
        int size = 8;
        int steps = 5 + frameCounter % 6;
        if (maxInt(absValue((!hardMode ? 112 : 106) - x), absValue(y - (!hardMode ? 45 : 79))) < 16) {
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
            drawTileSprite(12, x + 1, y + 1, 20, frame);
        }
    }

    private static void drawScrollingTiles() {
        int spacing = 12;
        if (rainTimer <= 1000) {
            spacing = 12 * rainTimer / 1000;
        } else if (rainTimer >= 7000) {
            spacing = 12 * (8000 - rainTimer) / 1000;
            if (spacing <= 0) {
                rainTimer = 999999;
            }
        }
        int width = 176 - (15 + measureStringWidth("77")) - 24;
        int count = width * 3 / 24;
        for (int i = 0; i < count; i++) {
            int tileY = 207;
            if ((i & 1) != 1) {
                tileY -= 8;
            }
            drawTileSprite(10, 0 + i * spacing, tileY, 36, 0);
        }

        rainTimer += deltaTime;
    }

    private static boolean isTargetReached() {
        boolean flag = false;
        if (keyFlashTime != -1 && lastKey == 29) {
            flag = true;
        }
        return flag;
    }

    private static void resetTutorial() {
        tutorialActive = false;
        tutorialStep = -1;
        tutorialPrompt = true;
        tutorialStepDone = false;
        tutorialWaiting = false;
        lastKey = -1;
        tutorialTimer = -1;
        tutorialTarget = -1;
        freeMode = true;
        tutorialFinished = false;
    }

    private static void enterBonusMode() {
        tutorialActive = true;
        endActivity();
        freeMode = true;
        tutorialFinished = false;
        tutorialStepDone = false;
        tutorialWaiting = false;
        savedGold = gold;
        savedGems = gems;
        savedEnergy = energy;
        savedHealth = health;
        savedStoryMode = storyMode;
        storyMode = 1;
        energy = 100;
        health = 100;
        gold = 99;
        gems = 99;
        selectedTarget = 0;
        cursorHidden = true;
        tutorialTarget = -1;
        commandTable[380] = 0;
        commandTable[384] = 0;
        commandTable[361] = 21;
        setState(2);
        startLevel();
        needsRedraw = true;
    }

    private static void exitBonusMode() {
        selectedSlot = -1;
        tutorialActive = false;
        tutorialFinished = true;
        lastKey = -1;

        commandTable[380] = 2;
        commandTable[384] = 2;
        commandTable[361] = 14;
        gold = savedGold;
        gems = savedGems;
        restoreLevel(true);
        reloadLevel();

        storyMode = savedStoryMode;
        freeMode = storyMode == 0;
        setState(1);

        needsRedraw = true;
    }
}
